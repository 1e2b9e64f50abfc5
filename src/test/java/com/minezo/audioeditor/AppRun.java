package com.minezo.audioeditor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does and drives it: the tests' shared steps. */
public final class AppRun {

    private AppRun() {
    }

    /** SplashActivity with the permissions granted, then the HomeActivity it starts. */
    public static HomeActivity start() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle();
        return home;
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; background tasks run on real threads. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    public static void click(HomeActivity home, int id) {
        View view = home.findViewById(id);
        view.performClick();
        idle();
    }

    /** A 16-bit PCM WAV with a 44-byte header holding a 440 Hz tone. */
    public static File wav(File file, double seconds, int rate, int channels) throws IOException {
        int frames = (int) (seconds * rate);
        int data = frames * channels * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            for (int i = 0; i < frames; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
                for (int c = 0; c < channels; c++) {
                    out.writeShort(Short.reverseBytes(sample));
                }
            }
        }
        return file;
    }

    /** The HomeActivity resumed now, such as the one a recreate() made. */
    public static HomeActivity resumed() {
        idle();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof HomeActivity) return (HomeActivity) activity;
        }
        return null;
    }

    /** Landing's Record, the recorder's record, then stop after about the given time: the take goes on to the editor. */
    public static File record(HomeActivity home, long millis) {
        click(home, R.id.Record);
        click(home, R.id.record);
        File take = new File(home.getCacheDir(), "recording.wav");
        waitUntil(() -> take.length() > 44);
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
        click(home, R.id.recordStop);
        return take;
    }

    /** What Glide was last asked to show in the view (a drawable id, Uri, ...). */
    public static Object glideModel(ImageView view) {
        Request request = new DrawableImageViewTarget(view).getRequest();
        return request == null ? null : ReflectionHelpers.getField(request, "model");
    }
}
