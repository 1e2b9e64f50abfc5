/*
 * Robolectric tests of the import screen. Audio files are placed in external storage and indexed
 * into MediaStore, then the tests check listing and search, preview through MediaPlayer, loading
 * into the editor, refusal of files that cannot be decoded, behaviour while recording, key
 * navigation, and a MediaCodec fallback. Only beat.wav is real audio from the shared setup; the
 * other seeded files are empty. Tests that change the AudioShopUtlis singleton state reset it in a
 * finally block, so the change cannot leak into later tests.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.minezo.audioeditor.dialog.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * The .wma and espeak rows are indexed exactly like the others, so their absence from the list
     * comes from the screen's filter and not from the index.
     */
    @Before
    public void deviceAudio() throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        index(AppRun.wav(new File(music, "beat.wav"), 1, 8000, 1), "Beat", "Drummer", "Rhythms");
        index(touch(new File(music, "voice.mp3")), "Voice", "Singer", "Songs");
        index(touch(new File(music, "tune.wma")), "Tune", "Player", "Other");
        File scratch = new File(Environment.getExternalStorageDirectory(), "espeak-data/scratch");
        scratch.mkdirs();
        index(touch(new File(scratch, "speak.wav")), "Speak", "Espeak", "Scratch");
    }

    /**
     * FileOutputStream creates the file or truncates it, leaving zero bytes on disk.
     */
    private static File touch(File file) throws IOException {
        new FileOutputStream(file).close();
        return file;
    }

    private static void index(File file, String title, String artist, String album) {
        AppRun.indexed(file, MediaStore.Audio.Media.TITLE, title, MediaStore.Audio.Media.ARTIST, artist,
                MediaStore.Audio.Media.ALBUM, album, MediaStore.Audio.Media.IS_MUSIC, 1);
    }

    /**
     * The list fills asynchronously, so callers would otherwise see an empty adapter.
     */
    private static ListView openImport(HomeActivity home) {
        AppRun.click(home, R.id.ImportAudio);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Import);
        ListView list = home.findViewById(R.id.medialist);
        AppRun.waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void listsSupportedAudioFiltersPlaysAndLoadsIntoTheEditor() {
        HomeActivity home = AppRun.start();
        ListView list = openImport(home);
        // Sorted by title: beat.wav and voice.mp3; the .wma and the espeak scratch file are left out.
        assertEquals(2, list.getAdapter().getCount());

        ((SearchView) home.findViewById(R.id.search)).setQuery("sing", false);
        // The lower-case query "sing" leaves only Voice, through its artist Singer, so matching
        // ignores case.
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 1);
        ((SearchView) home.findViewById(R.id.search)).setQuery("rhythm", true);
        // The count is 1 both before and after the "rhythm" query, so the wait checks for the
        // title instead; Beat matches only through its album, Rhythms.
        AppRun.waitUntil(() -> ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.row_title)).getText().toString().equals("Beat"));
        assertEquals(1, list.getAdapter().getCount());

        Button play = home.findViewById(R.id.play);
        // Play stays disabled until a row has been picked.
        assertFalse(play.isEnabled());
        AppRun.idle();
        // Idling before the click settles pending list work, and idling after it runs the posted
        // detail update.
        Shadows.shadowOf(list).performItemClick(0);
        AppRun.idle();
        assertEquals("Beat", ((TextView) home.findViewById(R.id.detail_title)).getText().toString());
        assertEquals("Drummer", ((TextView) home.findViewById(R.id.detail_artist)).getText().toString());

        List<MediaPlayer> players = AppRun.players();
        AppRun.click(home, R.id.play);
        assertEquals(home.getString(R.string.stop), play.getText().toString());
        // The newest entry is taken as the player this play click created.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(player).getState());
        // 1000 ms is the length of the one-second beat.wav.
        assertEquals(1000, player.getDuration());

        AppRun.click(home, R.id.load);
        assertEquals(home.getString(R.string.preview), play.getText().toString());
        AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Editor);
        // State 2 is the value the library test also sets for an open editing session.
        assertEquals(2, AudioShopUtlis.getInstance().getAudioShopState());
        // A WAV header is 44 bytes, so anything longer means sample data was written.
        assertTrue(new File(home.getCacheDir(), "recording.wav").length() > 44);
    }

    @Test
    public void aFileThatCannotBeDecodedIsRefusedWithANotice() throws IOException {
        byte[] noise = new byte[8192];
        // The fixed seed makes the noise identical on every run, so the failure can be reproduced.
        new Random(14).nextBytes(noise);
        File broken = new File(Environment.getExternalStorageDirectory(), "Music/broken.mp3");
        Files.write(broken.toPath(), noise);
        index(broken, "Broken", "Nobody", "Noise");
        HomeActivity home = AppRun.start();
        ListView list = openImport(home);
        // Sorted by title, the rows are Beat, Broken, Voice, so row 1 is the broken file.
        Shadows.shadowOf(list).performItemClick(1);
        AppRun.idle();
        assertEquals("Broken", ((TextView) home.findViewById(R.id.detail_title)).getText().toString());
        AppRun.click(home, R.id.load);
        AppRun.waitUntil(() -> AppRun.dialog(home, "NOTIFY") != null);
        assertEquals("Decoding failed !!", AppRun.message(home, "NOTIFY"));
        // After the failure the import screen stays; it does not move to the editor.
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Import);
    }

    @Test
    public void whileRecordingTheImportOnlyNotifies() {
        HomeActivity home = AppRun.start();
        ListView list = openImport(home);
        Shadows.shadowOf(list).performItemClick(0);
        // State 1 is the recording state this test is about; the finally block restores 0 for the
        // tests that follow.
        AudioShopUtlis.getInstance().setAudioShopState(1);
        try {
            AppRun.click(home, R.id.load);
            assertTrue(AppRun.dialog(home, "VoiceOver Session") instanceof Notification);
            assertTrue(AppRun.shown(home) instanceof FragmentAS_Import);
            // No recording.wav in the cache shows the load stopped before any decoding.
            assertFalse(new File(home.getCacheDir(), "recording.wav").exists());
        } finally {
            AudioShopUtlis.getInstance().setAudioShopState(0);
        }
    }

    private static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.detail_title)).getText().toString();
    }

    /**
     * Down and up are sent as a pair, like a real press, and idling runs the selection and scroll
     * work the keys post.
     */
    private static void key(ListView list, int code) {
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppRun.idle();
    }

    @Test
    public void aRowReachedWithTheKeysIsTheOneChosen() throws IOException {
        for (int i = 1; i <= 4; i++) {
            index(touch(new File(Environment.getExternalStorageDirectory(), "Music/take" + i + ".mp3")),
                    "Take " + i, "Singer", "Takes");
        }
        HomeActivity home = AppRun.start();
        ListView list = openImport(home);
        list.requestFocus();
        // The first key only starts key navigation at Beat at the top. The two downs then step to
        // Take 1 and Take 2, and center picks Take 2.
        key(list, KeyEvent.KEYCODE_DPAD_UP);
        // Beat, Take 1 ... Take 4, Voice: the second step scrolls, drawing Take 3 as it comes into view.
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        key(list, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Take 2", title(home));
    }

    @Test
    public void aPreviewThatCannotPlayLeavesNoPlayerAndThePreviewButton() {
        HomeActivity home = AppRun.start();
        ListView list = openImport(home);
        Shadows.shadowOf(list).performItemClick(1);
        AppRun.idle();
        // Rows are Beat then Voice, so row 1 is the empty voice.mp3.
        assertEquals("Voice", title(home)); // an empty file
        List<MediaPlayer> players = AppRun.players();
        AppRun.click(home, R.id.play);
        assertEquals(home.getString(R.string.preview), ((Button) home.findViewById(R.id.play)).getText().toString());
        // The failed prepare must still release its player to END and put the button back to
        // preview.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());
    }

    @Test
    public void aFileOnlyTheDevicesDecoderOpensIsLoadedToItsEnd() throws IOException {
        // The native decoder can't open it, so MediaCodec decodes it: here 1 s of 8 kHz mono PCM
        // that the device's decoder hands on in 4000-byte buffers.
        File clip = new File(Environment.getExternalStorageDirectory(), "Music/clip.m4a");
        // These three bytes are not a real container; only the extractor track registered below
        // makes the file decodable.
        Files.write(clip.toPath(), "m4a".getBytes());
        index(clip, "Clip", "Band", "Live");
        // 16000 bytes is 8000 samples/s × 1 channel × 2 bytes per sample, or 1 s. The decoder
        // hands this out as four 4000-byte buffers.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1), new byte[16000]);
        // The decoder copies each input buffer to its output unchanged, so the output length
        // equals the input length.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4000, 4000, (in, out) -> out.put(in)));
        HomeActivity home = AppRun.start();
        ListView list = openImport(home);
        // Rows are Beat, Clip, Voice, so row 1 is the clip.
        Shadows.shadowOf(list).performItemClick(1);
        AppRun.idle();
        assertEquals("Clip", title(home));
        AppRun.click(home, R.id.load);
        AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Editor);
        // Allowing 20 ms either side of 1000 absorbs rounding from the buffer sizes.
        assertEquals(1000, AppRun.duration(home.getActivityViewModel().getEditorInput()), 20);
    }
}
