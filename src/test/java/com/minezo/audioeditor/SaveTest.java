package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    private static File library(String name) {
        return new File(Environment.getExternalStorageDirectory(), "AudioShop_Library/" + name);
    }

    private static void saveAs(HomeActivity home, String name) {
        AppRun.click(home, R.id.save);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static String mimeType(HomeActivity home, File file) {
        try (Cursor row = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.MIME_TYPE}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    @Test
    public void savesAsAacWavAndMp3ChosenInSettingsIntoTheLibrary() throws IOException {
        HomeActivity home = AppRun.start();
        // Format (radio button in Settings, none for the default AAC), file, MIME type.
        Object[][] formats = {
                {0, "Take.m4a", "audio/mp4a-latm"},
                {R.id.radioWav, "Take.wav", "audio/wav"},
                {R.id.radioMP3, "Take.mp3", "audio/mpeg"},
        };
        for (Object[] format : formats) {
            if ((Integer) format[0] != 0) {
                home.onBackPressed();
                AppRun.idle();
                AppRun.click(home, R.id.Settings);
                AppRun.click(home, R.id.output_format);
                AppRun.click(home, (Integer) format[0]);
                AppRun.click(home, R.id.audio_quality);
                AppRun.click(home, R.id.audioQualityHigh);
                home.onBackPressed();
                AppRun.idle();
            }
            File take = AppRun.record(home, 1500);
            saveAs(home, "Take");
            AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Success);

            File saved = library((String) format[1]);
            assertEquals(saved, home.getActivityViewModel().getEncodedFile());
            assertTrue(saved.length() > 0);
            assertEquals(format[2], mimeType(home, saved));
            assertEquals(3, AudioShopUtlis.getInstance().getAudioShopState());
            if (saved.getName().endsWith(".wav")) assertTrue(FileUtils.contentEquals(take, saved));
        }

        // The MP3 took the "audioQuality" Settings wrote (High): its first frame says MPEG-1 Layer III
        // at 256 kbps (bit-rate index 13).
        byte[] header = new byte[4];
        try (InputStream mp3 = new FileInputStream(library("Take.mp3"))) {
            assertEquals(4, mp3.read(header));
        }
        assertEquals(0xFF, header[0] & 0xFF);
        assertEquals(0xFA, header[1] & 0xFE);
        assertEquals(13, (header[2] >> 4) & 15);
    }

    @Test
    public void aNameAlreadyInTheLibraryIsRefused() throws IOException {
        HomeActivity home = AppRun.start();
        File existing = library("Mine.m4a");
        FileUtils.writeStringToFile(existing, "earlier take", "UTF-8");
        AppRun.record(home, 1200);

        saveAs(home, "Mine");

        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("Notify "));
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        assertEquals("earlier take", FileUtils.readFileToString(existing, "UTF-8"));
        assertFalse(library("Mine.wav").exists());
    }
}
