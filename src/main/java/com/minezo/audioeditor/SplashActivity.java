/*
 * Shows the splash layout, asks for the basic permissions when any is missing, and on the first
 * run records that fact in preferences and creates the private RECDIR directory. Below Android M
 * it also makes the AudioShop_Library folder on external storage and goes straight to
 * HomeActivity. From M on it moves ahead at once only if every basic permission is already held;
 * otherwise onRequestPermissionsResult opens the home screen once the user answers. Crashlytics is
 * started through Fabric after this routing.
 */
package com.minezo.audioeditor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    public static String TAG = "Splash Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences pref = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        if (!hasPermissions(getApplicationContext(), AudioShop_Constants.PERMISSIONS_BASIC)) {
            ActivityCompat.requestPermissions(this, AudioShop_Constants.PERMISSIONS_BASIC, AudioShop_Constants.REQUEST_CODE_PERMISSION_ALL);
        }

        // The flag defaults to true, so a fresh install or cleared data counts as a first run
        // until it is written back as false below.
        boolean isFirstRun = pref.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            // From M on, external storage needs a runtime grant, so folder creation waits for
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                createAudioShopDirs(this);
            }

            //setup local directories
            getDir("RECDIR", Context.MODE_PRIVATE);

            //save settings of this first run
            SharedPreferences.Editor editor = getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit();
            editor.putBoolean("isFirstRun", false).apply();
        }
        // When neither branch runs, the activity stays open on the splash layout until the
        // permission dialog is answered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
            finish();
        } else if (hasPermissions(getApplicationContext(), AudioShop_Constants.PERMISSIONS_BASIC)) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
            finish();
        }

        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Returns true below M, for a null context or permission list, or for an empty list; otherwise
     * false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void createAudioShopDirs(Context context) {
        // mkdir makes only the last folder, so this relies on the external storage root already
        // existing.
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioShop_Library");
        if (!f.exists())
            f.mkdir();
        // If the folder still does not exist, the app restarts rather than carrying on without it.
        if (!f.exists())
            restartApp();
    }

    private void restartApp() {
        Intent i = new Intent(getApplicationContext(), com.minezo.audioeditor.SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1234, i, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at the current time, relaunching SplashActivity through the pending
        // intent after System.exit ends this process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Opens the home screen whatever the grant results are, and makes the folder only after
        // that, when storage was granted.
        if (requestCode == AudioShop_Constants.REQUEST_CODE_PERMISSION_ALL || requestCode == AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
            if (hasPermissions(this, AudioShop_Constants.PERMISSIONS_FILESYSTEM))
                createAudioShopDirs(this);
            finish();
        }
    }
}
