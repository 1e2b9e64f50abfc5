/*
 * Shared helpers for the editor's activities: theme selection, runtime permission checks, the
 * external storage folder, preference flags stored under Base64-encoded keys and values, media
 * duration lookup, a page deep link, file deletion and dp-to-pixel conversion. All fields are
 * static, so the getInstance singleton carries no state of its own and AUDIOSHOP_STATE is shared
 * process-wide. The flag readers use the private "PREFERENCE" file and compare decoded values with
 * "yes".
 */
package com.minezo.audioeditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AudioShopUtlis {
    private static final AudioShopUtlis ourInstance = new AudioShopUtlis();
    public static int mAppCurrentTheme;
    /**
     * Starts at the READY constant and changes only through setAudioShopState; being static, every
     * caller sees one value.
     */
    private static int AUDIOSHOP_STATE = AudioShop_Constants.AUDIOSHOP_STATE_READY;

    private AudioShopUtlis() {
    }

    public static AudioShopUtlis getInstance() {
        return ourInstance;
    }

    /**
     * Must run before the activity inflates its views, since setTheme only affects views created
     * afterwards; any unrecognised value falls back to the Galaxy theme, the same as THEME_GALAXY.
     */
    public static void setAppTheme(Activity activity, int theme) {
        switch (theme) {
            case AudioShop_Constants.THEME_GALAXY:
                activity.setTheme(R.style.Theme_App_Galaxy);
                return;
            case AudioShop_Constants.THEME_MAPLE:
                activity.setTheme(R.style.Theme_App_Maple);
                return;
            case AudioShop_Constants.THEME_NOVA:
                activity.setTheme(R.style.Theme_App_Nova);
                return;
            case AudioShop_Constants.THEME_OCEAN:
                activity.setTheme(R.style.Theme_App_Ocean);
                return;
            case AudioShop_Constants.THEME_ORION:
                activity.setTheme(R.style.Theme_App_Orion);
                return;
            default:
                activity.setTheme(R.style.Theme_App_Galaxy);
                return;
        }
    }

    /**
     * Returns true without checking below Android 6.0, when context or perms is null, or when no
     * permissions are passed; otherwise returns false at the first permission not granted.
     */
    public boolean hasBasicPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && perms != null) {
            for (String perm : perms) {
                if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public File getASStorageDir(Context context) {
        if (context == null) {
            return null;
        }
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The results of these checks are not used
            for (String perm : permissions) {
                ActivityCompat.checkSelfPermission(context, perm);
            }
        }
        // The folder sits directly under the external storage root; mkdir creates only this last
        // level and its result is not checked, so the returned File may name a folder that does
        // not exist.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioShop_Library");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public boolean premiumUser(Context mContext) {
        try {
            // Key and default are both encoded before lookup, so a missing key decodes the encoded
            // "no" back to "no" and yields false.
            return decrypt(mContext.getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getString(encrypt("premiumuser"), encrypt("no"))).equals("yes");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setEditorRecovery(Context mContext, boolean enableRecovery) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor editor = mContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("editor_recovery", enableRecovery);
        editor.apply();
    }

    public String encrypt(String strToEncrypt) {
        // Flag 0 is Base64.DEFAULT, so the output ends in a line break; readers encode each key
        // the same way every time, so stored key strings still match.
        return Base64.encodeToString(strToEncrypt.getBytes(), 0);
    }

    public String decrypt(String strToDecrypt) {
        return new String(Base64.decode(strToDecrypt, 0));
    }

    public Long getFileDuration(File file) {
        if (file == null) {
            return 0L;
        }
        // Reads the file through a FileInputStream's descriptor; any exception while opening it or
        // setting the source returns 0.
        MediaMetadataRetriever myRetriever = new MediaMetadataRetriever();
        try (FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath())) {
            myRetriever.setDataSource(fileInputStream.getFD());
        } catch (IOException e) {
            e.printStackTrace();
            return 0L;
        } catch (Exception e2) {
            e2.printStackTrace();
            return 0L;
        }
        String time = myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Duration metadata is in milliseconds; null or empty becomes 0, so "183500" yields
        // 183500L.
        Long duration = (time == null || time.equals("") || time.isEmpty()) ? 0L : Long.parseLong(time);
        try { myRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        return duration;
    }

    String getFacebookPageURL(Context context) {
        if (context == null) {
            return null;
        }
        String FACEBOOK_URL = "https://www.facebook.com/examplepage/";
        // When the package named below is not installed, getPackageInfo throws
        // NameNotFoundException and the plain web address is returned instead of an app link.
        PackageManager packageManager = context.getPackageManager();
        try {
            // Newer Facebook app versions open pages through the facewebmodal link
            if (packageManager.getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            }
            return "fb://page/" + "0000000000000000";
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    int getAudioShopState() {
        return AUDIOSHOP_STATE;
    }

    public void setAudioShopState(int state) {
        AUDIOSHOP_STATE = state;
    }

    public void clearProcessingCache(File cacheDirectory) {
        // Only the final name is compared, so a file or directory called recording.wav is kept
        // wherever it sits; deleteQuietly removes anything else recursively and ignores failures.
        if (!cacheDirectory.getName().equals("recording.wav")) {
            FileUtils.deleteQuietly(cacheDirectory);
        }
    }

    public boolean deleteDir(File fileOrDir) {
        try {
            // Returns false only when Commons IO reports an IOException; the failure is printed,
            // not rethrown.
            FileUtils.deleteDirectory(fileOrDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    boolean showAds(Context context) {
        if (context == null) {
            return false;
        }
        // Ads are shown unless the decoded please_no_ads value is exactly "yes"; a null context
        // returns false.
        return !getInstance().decrypt(context.getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getString(getInstance().encrypt("please_no_ads"), getInstance().encrypt("no"))).equals("yes");
    }

    boolean unlockFeature(Context context) {
        if (context == null) {
            return false;
        }
        return !getInstance().decrypt(context.getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getString(getInstance().encrypt("i_am_premium"), getInstance().encrypt("no"))).equals("yes");
    }

    public int dpToPx(int dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px. Uses the system display metrics, not a context's.
        return (int) (0.5f + (dp * Resources.getSystem().getDisplayMetrics().density));
    }
}
