package com.minezo.audioeditor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            LinearLayout ll = new LinearLayout(this);
            ll.setBackgroundColor(Color.rgb(149, 213, 243));
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.setWeightSum(6);
            VideoView myvideo = new VideoView(this);
            ll.addView(myvideo);

            setContentView(ll);

            // Plays the bundled raw resource; the next screen is reached only through jump() when
            // playback completes or setup throws.
            myvideo.setVideoURI(Uri.parse("android.resource://"
                    + getPackageName() +"/" +R.raw.aa1));

            myvideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    jump();
                }
            });
            myvideo.start();

        } catch (Exception e) {
            // Any setup failure skips the video and goes straight to jump().
            jump();

        }
    }

    private void jump() {
        // jump() can be reached from both the completion listener and the catch block; this stops
        // a second launch once finish() has run.
        if (isFinishing())
            return;

        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        // The request is asynchronous, so execution continues below; when permissions are missing,
        // neither branch starts HomeActivity and onRequestPermissionsResult takes over.
        if (!hasPermissions(getApplicationContext(), AudioShop_Constants.PERMISSIONS_BASIC)) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(SplashScreen.this, AudioShop_Constants.PERMISSIONS_BASIC, AudioShop_Constants.REQUEST_CODE_PERMISSION_ALL);
        }
        // The default of true makes a missing key count as a first run; the flag is cleared after
        // the directory setup so this block runs once per install.
        if (sharedPreferences.getBoolean("isFirstRun", true)) {
            // From API 23 on, the external directory is created in onRequestPermissionsResult
            // after the prompt instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                createAudioShopDirs(SplashScreen.this);
            }

            getDir("RECDIR", MODE_PRIVATE);
            SharedPreferences.Editor editor = getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit();
            editor.putBoolean("isFirstRun", false).apply();
        }
        // below sdk 23 permissions are not checked dynamically
        // dynamically check for permissions for sdk 23 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install, so HomeActivity is started without
            // checking.
            startActivity(new Intent(SplashScreen.this, HomeActivity.class));
            finish();
        } else if (hasPermissions(getApplicationContext(), AudioShop_Constants.PERMISSIONS_BASIC)) {
            startActivity(new Intent(SplashScreen.this, HomeActivity.class));
            finish();
        }
    }

    /**
     * Returns true if all the given permissions are granted (always true below sdk 23)
     *
     * @param context  {@link Context} to talk to Package Manager
     * @param allPermissions 1 or many permissions
     */
    public static boolean hasPermissions(Context context, String... allPermissions) {
        // A null context or a null array is treated as all granted, as is any API level below 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && allPermissions != null) {
            for (String permission : allPermissions) {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, permission))
                    return false;
            }
        }
        return true;
    }

    /**
     * Creates the AudioShop_Library directory on external storage,
     * restarting the app if it could not be created
     */
    public void createAudioShopDirs(Context context) {
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioShop_Library");
        if (!f.exists())
            f.mkdir();
        // restart the app if the directory could not be created
        if (!f.exists()) {
            // Schedules this activity to start again after the process is killed below;
            // FLAG_CANCEL_CURRENT replaces any pending intent with the same id.
            Intent mStartActivity = new Intent(getApplicationContext(), SplashActivity.class);
            int mPendingIntentId = 1234;
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
            // Ends the process immediately, so no code after this call runs.
            System.exit(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case AudioShop_Constants.REQUEST_CODE_PERMISSION_ALL:
            // Request code 1 is the one used in jump(); HomeActivity starts whether the
            // permissions were granted or denied.
            case AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC:
                // lets start the app - home activity
                startActivity(new Intent(SplashScreen.this, HomeActivity.class));
                // create missing audioshop directories when storage was granted
                if (hasPermissions(this, AudioShop_Constants.PERMISSIONS_FILESYSTEM))
                    createAudioShopDirs(SplashScreen.this);
                finish();
                break;
        }
    }
}
