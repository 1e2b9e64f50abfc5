/*
 * Checks saving a recorded take from the editor into the AudioShop_Library folder on external
 * storage: the format chosen in Settings, the saved file and its MIME type in the media store, the
 * progress dialog shown during the encode, a name that already exists and encoder failures. Each
 * test records a take through AppRun, saves it under a name and waits for the success screen or a
 * notify dialog. progressShown attaches its listener before any save so that it counts each
 * progress dialog started while the editor is still on screen.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.minezo.audioeditor.dialog.CustomProgressDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    private static File library(String name) {
        return new File(Environment.getExternalStorageDirectory(), "AudioShop_Library/" + name);
    }

    /**
     * The file is looked up by its path in the media store; if moveToFirst fails, the save was
     * never registered, and the row's only column is the MIME type.
     */
    private static String mimeType(HomeActivity home, File file) {
        try (Cursor row = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.MIME_TYPE}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /** The progress dialogs shown from now on while the editor is still on screen, i.e. before an encode ends. */
    private static List<Dialog> progressShown(HomeActivity home) {
        List<Dialog> shown = new ArrayList<>();
        // false limits the callbacks to fragments of the activity's own manager, not nested ones;
        // the list fills as dialogs start, so callers compare its size before and after a save.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof CustomProgressDialog && ((DialogFragment) f).requireDialog().isShowing()
                        && AppRun.shown(home) instanceof FragmentAS_Editor) {
                    shown.add(((DialogFragment) f).requireDialog());
                }
            }
        }, false);
        return shown;
    }

    @Test
    public void savesAsAacWavAndMp3ChosenInSettingsIntoTheLibraryBehindAProgressDialog() throws IOException {
        HomeActivity home = AppRun.start();
        List<Dialog> progress = progressShown(home);
        // Format (radio button in Settings, none for the default AAC), file, MIME type.
        Object[][] formats = {
                {0, "Take.m4a", "audio/mp4a-latm"},
                {R.id.radioWav, "Take.wav", "audio/wav"},
                {R.id.radioMP3, "Take.mp3", "audio/mpeg"},
        };
        for (Object[] format : formats) {
            // Entry 0 keeps the default AAC; each other entry goes back from the editor to home
            // and picks its format in Settings before a new take is recorded.
            if ((Integer) format[0] != 0) {
                home.onBackPressed();
                AppRun.idle();
                AppRun.click(home, R.id.Settings);
                AppRun.click(home, R.id.output_format);
                AppRun.click(home, (Integer) format[0]);
                home.onBackPressed();
                AppRun.idle();
            }
            File take = AppRun.record(home, 1500);
            int shown = progress.size();
            AppRun.saveAs(home, "Take");
            AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Success);
            // Each save shows exactly one progress dialog, and by the time of the success screen
            // it must be closed and its fragment removed.
            assertEquals(shown + 1, progress.size());
            assertFalse(progress.get(shown).isShowing());
            assertNull(home.getSupportFragmentManager().findFragmentByTag("CustomProgressDialog"));

            File saved = library((String) format[1]);
            assertEquals(saved, home.getActivityViewModel().getEncodedFile());
            // Robolectric's MediaMuxer writes the raw samples, not an MP4: only the length is checked.
            assertTrue(saved.length() > 0);
            assertEquals(format[2], mimeType(home, saved));
            // State 3 marks a finished save.
            assertEquals(3, AudioShopUtlis.getInstance().getAudioShopState());
            // A WAV save copies the take byte for byte.
            if (saved.getName().endsWith(".wav")) assertTrue(FileUtils.contentEquals(take, saved));
        }
    }

    @Test
    public void aNameAlreadyInTheLibraryIsRefused() throws IOException {
        HomeActivity home = AppRun.start();
        File existing = library("Mine.m4a");
        // An m4a file with the chosen name is put in the library before saving.
        FileUtils.writeStringToFile(existing, "earlier take", "UTF-8");
        AppRun.record(home, 1200);

        AppRun.saveAs(home, "Mine");

        assertEquals("File name already exist!", AppRun.message(home, "Notify "));
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        // The clash is refused without overwriting the earlier file and without a WAV fallback.
        assertEquals("earlier take", FileUtils.readFileToString(existing, "UTF-8"));
        assertFalse(library("Mine.wav").exists());
    }

    @Test
    public void aFailedAacEncodeIsRetriedAsWavAndAFailedWavNotifies() throws IOException {
        HomeActivity home = AppRun.start();
        File take = AppRun.record(home, 1200);
        // The good take is copied to audio.wav for later; the take itself is then overwritten with
        // text that is not audio.
        File audio = new File(home.getCacheDir(), "audio.wav");
        FileUtils.copyFile(take, audio);
        FileUtils.writeStringToFile(take, "not a WAV", "UTF-8");
        AppRun.saveAs(home, "Broken");
        // With a broken take, both the AAC encode and the WAV retry fail: a notify dialog appears,
        // no file reaches the library and the progress dialog is closed.
        AppRun.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("NOTIFY") != null);
        assertEquals("Encoding failed !!", AppRun.message(home, "NOTIFY"));
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        assertFalse(library("Broken.m4a").exists());
        assertFalse(library("Broken.wav").exists());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("CustomProgressDialog"));

        // The device's AAC encoder breaks: the take is saved as WAV instead.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> {
                    throw new IllegalStateException("encoder broke");
                }));
        // With the take restored, only the AAC encoder fails, so the WAV retry succeeds and gives
        // an exact copy.
        FileUtils.copyFile(audio, take);
        AppRun.saveAs(home, "Take");
        AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Success);
        assertEquals(library("Take.wav"), home.getActivityViewModel().getEncodedFile());
        assertTrue(FileUtils.contentEquals(audio, library("Take.wav")));
        assertFalse(library("Take.m4a").exists());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("CustomProgressDialog"));
    }
}
