package com.minezo.audioeditor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.minezo.audioeditor.widget.VerticalSeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does and drives it: the tests' shared steps. */
public final class AppRun {

    private AppRun() {
    }

    /** SplashActivity with the permissions granted, then the HomeActivity it starts, in a fresh process's state. */
    public static HomeActivity start() {
        // Static state outlives a test. It is reset so that each run starts as a fresh process
        // would.
        AudioShopUtlis.getInstance().setAudioShopState(0);
        ReflectionHelpers.setStaticField(FragmentAS_Recorder.class, "mRecorder", null);
        // FileProvider caches its path roots statically, and a cache left from an earlier test
        // would point at that test's directories.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Granted before the splash starts, so it goes straight on to HomeActivity and does not
        // ask for permissions.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // HomeActivity is built from the splash's own intent, so it gets the same extras as in the
        // app.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle();
        return home;
    }

    public static void idle() {
        // Runs the work waiting on the paused main looper, including posted fragment transactions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; background tasks run on real threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 600 rounds of 20 ms, about 12 s. A condition that already holds returns without
        // sleeping or idling.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Idled after each sleep so that results posted from background threads are delivered.
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    public static void click(HomeActivity home, int id) {
        View view = home.findViewById(id);
        // Idled afterwards so that the click's posted work has run before the caller checks
        // anything.
        view.performClick();
        idle();
    }

    /** A 16-bit PCM WAV with a 44-byte header holding a 440 Hz tone. */
    public static File wav(File file, double seconds, int rate, int channels) throws IOException {
        // Example: 1 s at 8000 Hz mono gives 8000 frames and 16000 data bytes, a RIFF size of
        // 16036, a byte rate of 16000 and a block align of 2.
        int frames = (int) (seconds * rate);
        int data = frames * channels * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, and WAV fields are little-endian, hence
            // reverseBytes on every number.
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 is PCM, with a 16-byte fmt chunk.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            for (int i = 0; i < frames; i++) {
                // An amplitude of 8000 stays well inside the 16-bit range. The same sample is
                // written to every channel.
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
        // Returns null when no HomeActivity is resumed.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof HomeActivity) return (HomeActivity) activity;
        }
        return null;
    }

    /** Landing's Record then the recorder's record: the take being written. */
    public static File startRecording(HomeActivity home) {
        click(home, R.id.Record);
        click(home, R.id.record);
        File take = new File(home.getCacheDir(), "recording.wav");
        // Longer than the 44-byte header means audio data has begun.
        waitUntil(() -> take.length() > 44);
        return take;
    }

    /** Waits until the take holds the given time of audio, at the byte rate its header gives (offset 28). */
    public static void waitForAudio(File take, long millis) {
        waitUntil(() -> {
            try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
                wav.seek(28);
                // Offset 28 holds the byte rate. Example: 16000 bytes/s and 500 ms need 44 + 8000
                // bytes.
                return wav.length() >= 44 + millis * Integer.reverseBytes(wav.readInt()) / 1000;
            } catch (IOException e) {
                // A read that fails mid-write counts as not yet, and the wait goes on.
                return false;
            }
        });
    }

    /** Records the given time of audio and stops: the take goes on to the editor. */
    public static File record(HomeActivity home, long millis) {
        File take = startRecording(home);
        waitForAudio(take, millis);
        click(home, R.id.recordStop);
        return take;
    }

    /** What Glide was last asked to show in the view (a drawable id, Uri, ...). */
    public static Object glideModel(ImageView view) {
        Request request = new DrawableImageViewTarget(view).getRequest();
        // Reads Glide's private "model" field by reflection. Null when no request was made.
        return request == null ? null : ReflectionHelpers.getField(request, "model");
    }

    public static DialogFragment dialog(HomeActivity home, String tag) {
        // Idled first, so a dialog shown by a pending transaction can be found.
        idle();
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static String message(HomeActivity home, String tag) {
        // The dialog must be an AlertDialog with a message, or this throws.
        return Shadows.shadowOf((AlertDialog) dialog(home, tag).requireDialog()).getMessage().toString();
    }

    /** Presses the dialog's button: an AlertDialog's BUTTON_POSITIVE..., else the view of that id. */
    public static void press(HomeActivity home, String tag, int button) {
        Dialog dialog = dialog(home, tag).requireDialog();
        // getButton gives null for an id that is not a dialog button, and the id is then looked up
        // as a view.
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : null;
        (view != null ? view : dialog.findViewById(button)).performClick();
        idle();
    }

    /** A finger put down and lifted at the given fraction along the bar's track. */
    public static void touch(View bar, float fraction) {
        boolean vertical = bar instanceof VerticalSeekBar;
        int length = (vertical ? bar.getHeight() : bar.getWidth()) - bar.getPaddingLeft() - bar.getPaddingRight();
        // For the vertical bar this is the distance from the bottom. Together with y below it
        // gives trackTouch's fromBottom = fraction * length, so 0.5 lands at half of max.
        float along = bar.getPaddingLeft() + fraction * length;
        float x = vertical ? bar.getWidth() / 2f : along;
        float y = vertical ? bar.getHeight() - along : bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at one point, so the progress comes from this position alone.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The editor's Save, then the save-as dialog's Save with the name typed. */
    public static void saveAs(HomeActivity home, String name) {
        click(home, R.id.save);
        // Relies on the save-as dialog being the latest AlertDialog shown.
        AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) saveAs.findViewById(R.id.editTextDialogUserInput)).setText(name);
        saveAs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The file's MediaStore audio row as the device's scanner leaves it, with the given column, value pairs. */
    public static File indexed(File file, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // The arguments come in column, value pairs, so their count must be even. A value that is
        // neither a Number nor a String throws.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // Every number is stored as a long, whatever type was passed.
            if (value instanceof Number) values.put((String) columnsAndValues[i], ((Number) value).longValue());
            else values.put((String) columnsAndValues[i], (String) value);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    public static long duration(File file) {
        return AudioShopUtlis.getInstance().getFileDuration(file);
    }

    /** A WAV of the given length in AudioShop_Library, handed to HomeActivity as the encoder does: Success shows it. */
    public static File saved(HomeActivity home, double seconds) throws IOException {
        // Always named "Take.wav", 8000 Hz mono, so a second call in a test replaces the first
        // file.
        File file = wav(new File(AudioShopUtlis.getInstance().getASStorageDir(home), "Take.wav"), seconds, 8000, 1);
        home.onEncodingTaskCompleted(file);
        idle();
        assertTrue(shown(home) instanceof FragmentAS_Success);
        return file;
    }

    /** The MediaPlayers the app creates from now on, newest last. */
    public static List<MediaPlayer> players() {
        List<MediaPlayer> players = new ArrayList<>();
        // Replaces any earlier create listener. The list fills only with players created after
        // this call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }
}
