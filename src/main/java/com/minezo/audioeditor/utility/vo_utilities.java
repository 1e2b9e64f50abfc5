/*
 * Static helpers for UI, files and device state. Keyboard helpers hide the soft input for the
 * focused window, and setupUI walks a view tree recursively so that touching any view other than
 * an EditText hides the keyboard. File helpers choose an unused name in a directory, search a
 * directory tree by name, create the album art directory on external storage and turn byte counts
 * into display strings. The remaining methods report a URI's MIME type, whether a network is
 * active, and a multi-line summary of Build fields.
 */
package com.minezo.audioeditor.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class vo_utilities {

    /**
     * Also used as the log tag by the MediaStore lookups in vo_mediastore.
     */
    public static String TAG = "vo_utilities";

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null)
            return;

        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token, so the keyboard is left as it is.
        if (activity.getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        try {
            // content URIs ask the resolver; anything else maps the lowercased URL extension
            // through MimeTypeMap, so "song.MP3" is looked up as "mp3".
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver cr = context.getContentResolver();
                mimeType = cr.getType(uri);
            } else {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                        .toString());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }
        } catch (Exception e) {
            // Any exception, such as a URI with no scheme, is logged and null is returned.
            Log.e(TAG, "getMimeType exception :" + e);
        }
        return mimeType;
    }

    public static void setupUI(View view, final Activity activity) {
        if (view == null || activity == null)
            return;

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view still handles it as
                    // usual.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion reaches every descendant, so only the EditTexts themselves are skipped
            // while their parents still get the listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView, activity);
            }
        }
    }

    /**
     * Returns name when none of its candidate files exist in dir; otherwise each i from 1 to 9999
     * is formatted into fmt and the first result with no existing candidate file wins, and after
     * that the current date is used.
     */
    public static String getDefaultName(File dir, String name) {
        File fn1 = new File(dir, name + ".wav");
        File fn2 = new File(dir, name + "");
        File fn3 = new File(dir, name + "");
        if (!fn1.exists() && !fn2.exists() && !fn3.exists())
            return name;
        String fmt = name + "";

        for (int i = 1; i < 10000; i++) {
            String num = String.format(fmt, i);
            fn1 = new File(dir, num + ".wav");
            fn2 = new File(dir, num + "");
            fn3 = new File(dir, num + "");

            if (!fn1.exists() && !fn2.exists() && !fn3.exists())
                return num;
        }

        // fall back to a name built from the current date
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);
        return sdf.format(now);
    }

    /**
     * Depth-first, case-insensitive search that returns the first matching entry, which may be a
     * directory whose name matches; null is returned when nothing matches.
     */
    public static File findFile(File aFile, String aFileName) {
        File visitedFile = null;

        // listFiles returns null for a non-directory or an I/O error, which ends this branch with
        // null.
        if (aFile.listFiles() == null)
            return null;

        for (File child : aFile.listFiles()) {
            if (child.getName().equalsIgnoreCase(aFileName)) {
                visitedFile = child;
                break;
            }
            if (child.isDirectory()) {
                visitedFile = findFile(child, aFileName);
                if (visitedFile != null)
                    break;
            }
        }
        return visitedFile;
    }

    /**
     * Creates the app folder on external storage and an album art directory inside it, and returns
     * that File whether or not creation succeeded; a null context gives null.
     */
    public static File getVOAlbumArtDir(Context context) {
        if (context == null)
            return null;

        File appFile = new File(Environment.getExternalStorageDirectory() + File.separator + "VoiceOver_File");
        if (!appFile.exists()) appFile.mkdir();

        File albumArtDir = new File(appFile, File.separator + "");
        if (!albumArtDir.exists()) albumArtDir.mkdirs();
        return albumArtDir;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // true for an active network that is connected or still connecting; a missing service or
        // no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /* Make the system information */
    public static String getSystemInformation() {

        // Builds newline-separated "LABEL: value" lines from android.os.Build fields, with no
        // trailing newline.
        String systemInfomation = "SERIAL: " + Build.SERIAL;

        systemInfomation += "\nMODEL: " + Build.MODEL + "" + Build.ID;
        systemInfomation += "\nManufacture: " + Build.MANUFACTURER;
        systemInfomation += "\nBrand: " + Build.BRAND;
        systemInfomation += "\nType: " + Build.TYPE;
        systemInfomation += "\nUser: " + Build.USER;
        systemInfomation += "\nBASE: 1";
        systemInfomation += "\nINCREMENTAL: " + Build.VERSION.INCREMENTAL;
        systemInfomation += "\nSDK:  " + Build.VERSION.SDK_INT;
        systemInfomation += "\nBOARD: " + Build.BOARD + "" + Build.CPU_ABI + "" + Build.CPU_ABI2;
        systemInfomation += "\nBRAND: " + Build.BRAND;
        systemInfomation += "\nHOST: " + Build.HOST;
        systemInfomation += "\nFINGERPRINT: " + Build.FINGERPRINT;
        systemInfomation += "\nVersion Code: " + Build.VERSION.RELEASE;

        return systemInfomation;
    }

    /* force closing the keyboard */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view a new View is used, so hideSoftInputFromWindow is still called with
        // that view's window token.
        if (view == null)
            view = new View(activity);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getFileSize(File fn) {
        // A missing file has length 0 and so reports "0 Bytes".
        return getFileSize(fn.length());
    }

    public static String getFileSize(long l) {
        // Up to 1024 bytes inclusive the count is shown in bytes, for example 1024 gives "1024
        // Bytes"; above that it is divided by 1024, and again if still over 1024, with integer
        // division, so 3000000 becomes 2929 and then 2.
        if (l > 1024) {
            l = l / 1024L;
            if (l > 1024)
                return String.format(Locale.US, "", l / 1024);
            else
                return String.format(Locale.US, "", l);
        } else
            return String.format(Locale.US, "%d Bytes", l);
    }
}
