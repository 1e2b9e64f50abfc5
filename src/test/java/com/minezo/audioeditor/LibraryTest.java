/*
 * Robolectric tests of the library screen. The list shows only files in the AudioShop storage
 * directory. The tests open each file's detail panel and check cover art, duration, playback,
 * sharing through a content URI, deletion, and re-editing with an overwrite confirmation. Setup
 * indexes three WAVs with no duration, so the screen has to measure the files itself. mFirst is
 * the file the tests cover, rewrite and delete. The last test checks that each MediaPlayer is
 * released and the position-update callback is removed when the screen is left.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.minezo.audioeditor.dialog.DeleteFile;
import com.minezo.audioeditor.dialog.OverwriteSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Kept so tests can give it a cover entry, corrupt it, restore it or delete it.
     */
    private File mFirst;

    @Before
    public void libraryFiles() throws IOException {
        File library = AudioShopUtlis.getInstance().getASStorageDir(RuntimeEnvironment.getApplication());
        // DATE_ADDED 100 against 200 orders newest first, giving Second at row 0 and First at row
        // 1. Elsewhere, at 300, would be first but lies outside the library.
        mFirst = index(AppRun.wav(new File(library, "first.wav"), 2, 8000, 1), "First", 100);
        index(AppRun.wav(new File(library, "second.wav"), 1, 8000, 1), "Second", 200);
        index(AppRun.wav(new File(Environment.getExternalStorageDirectory(), "elsewhere.wav"), 1, 8000, 1),
                "Elsewhere", 300);
    }

    /** A MediaStore row as the device scanner leaves it, but with no duration recorded. */
    private static File index(File file, String title, long dateAdded) {
        return AppRun.indexed(file, MediaStore.Audio.Media.TITLE, title, MediaStore.Audio.Media.ARTIST, "AudioShop",
                MediaStore.Audio.Media.DATE_ADDED, dateAdded);
    }

    /**
     * The wait needs both the adapter count and the laid-out children, because row lookups need
     * view holders, and those exist only after layout.
     */
    private static RecyclerView openLibrary(HomeActivity home) {
        AppRun.click(home, R.id.AudioShopLibrary);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Library);
        RecyclerView list = home.findViewById(R.id.asList_recycler_view);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out;
     * openLibrary's wait makes both rows available.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheLibraryWithCoverAndDurationPlaysSharesAndDeletes() throws IOException {
        HomeActivity home = AppRun.start();
        // Stored before the list opens, so First's row uses cover index 5 while Second, with no
        // entry, gets index 0.
        HomeActivity.mAudioShopDB.addItem(mFirst.getAbsolutePath(), 5);
        RecyclerView list = openLibrary(home);
        // Newest first; the file outside AudioShop_Library is not listed.
        assertEquals("Second", ((TextView) row(list, 0).findViewById(R.id.as_title)).getText().toString());
        // The album column was never set, so the placeholder text appears.
        assertEquals("<unknown album>", ((TextView) row(list, 0).findViewById(R.id.as_file_name)).getText().toString());
        assertEquals(AudioShop_Constants.mAudioShopBackground[0],
                AppRun.glideModel(row(list, 0).findViewById(R.id.vo_ablum_art)));
        assertEquals(AudioShop_Constants.mAudioShopBackground[5],
                AppRun.glideModel(row(list, 1).findViewById(R.id.vo_ablum_art)));

        row(list, 1).findViewById(R.id.voRowfixedView).performClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.detail_show).getVisibility());
        assertEquals("First", ((TextView) home.findViewById(R.id.detail_title)).getText().toString());
        // No duration in MediaStore: the file itself is measured.
        assertEquals("0:2", ((TextView) home.findViewById(R.id.detail_duration)).getText().toString());
        assertEquals(AudioShop_Constants.mAudioShopBackground[5],
                AppRun.glideModel((ImageView) home.findViewById(R.id.detailed_view_albumart)));

        List<MediaPlayer> players = AppRun.players();
        AppRun.click(home, R.id.detail_play);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(player).getState());
        assertEquals(2000, player.getDuration());

        AppRun.click(home, R.id.detail_share);
        // Sharing stops the playing preview and releases its player.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
        Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A content URI that the chosen app is granted to read, and reads the file through.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver proves the URI serves the same bytes as the file.
        try (InputStream in = home.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(mFirst.toPath()), IOUtils.toByteArray(in));
        }

        AppRun.click(home, R.id.detail_delete);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("Delete Session") instanceof DeleteFile);
        // Confirming removes the file and its MediaStore row, and hides the detail panel.
        AppRun.press(home, "Delete Session", DialogInterface.BUTTON_POSITIVE);
        assertFalse(mFirst.exists());
        assertEquals(View.GONE, home.findViewById(R.id.detail_show).getVisibility());
        try (Cursor rows = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DATA + " = ?", new String[]{mFirst.getAbsolutePath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        // Its cover row goes too, so a later file of that name starts from the default cover.
        assertFalse(HomeActivity.mAudioShopDB.isItemPresent(mFirst.getAbsolutePath()));
        // The list refreshes asynchronously after the delete.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void reEditAsksBeforeReplacingAnOpenSessionAndOnOkDecodesIntoTheEditor() {
        HomeActivity home = AppRun.start();
        RecyclerView list = openLibrary(home);
        row(list, 0).findViewById(R.id.voRowfixedView).performClick();
        AppRun.idle();
        // The finally block restores state 0 so no later test starts inside a session.
        AudioShopUtlis.getInstance().setAudioShopState(2); // an editing session is open
        try {
            AppRun.click(home, R.id.detail_edit);
            assertTrue(AppRun.dialog(home, "Overwrite Session") instanceof OverwriteSession);
            // Cancelling leaves the library showing and the session untouched.
            AppRun.press(home, "Overwrite Session", DialogInterface.BUTTON_NEGATIVE);
            assertTrue(AppRun.shown(home) instanceof FragmentAS_Library);

            AppRun.click(home, R.id.detail_edit);
            AppRun.press(home, "Overwrite Session", DialogInterface.BUTTON_POSITIVE);
            AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Editor);
            // Row 0 is the one-second second.wav, and 50 ms either way absorbs decoding rounding.
            assertEquals(1000, AppRun.duration(home.getActivityViewModel().getEditorInput()), 50);
        } finally {
            AudioShopUtlis.getInstance().setAudioShopState(0);
        }
    }

    @Test
    public void noPlayerOutlivesAFailedPlayAReplayOrTheScreen() throws IOException {
        HomeActivity home = AppRun.start();
        RecyclerView list = openLibrary(home);
        // Kept so its private fields can still be read after the screen has gone.
        Fragment library = AppRun.shown(home);
        row(list, 1).findViewById(R.id.voRowfixedView).performClick();
        AppRun.idle();
        List<MediaPlayer> players = AppRun.players();
        byte[] wav = Files.readAllBytes(mFirst.toPath());
        // Non-audio bytes make prepare fail, and that player must still end in END; the real bytes
        // are written back right after.
        Files.write(mFirst.toPath(), "no audio".getBytes());
        AppRun.click(home, R.id.detail_play);
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());

        Files.write(mFirst.toPath(), wav);
        AppRun.click(home, R.id.detail_play);
        AppRun.click(home, R.id.detail_play); // pause
        // Play after pause builds a new player and releases the paused one, which is why playback
        // restarts from zero.
        AppRun.click(home, R.id.detail_play); // plays from the start again
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(1)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(2)).getState());

        AppRun.click(home, R.id.detail_play); // pause, then leave
        // Leaving must release the paused player and remove the position-update callback, so
        // nothing keeps posting for a screen that is gone.
        home.onBackPressed();
        AppRun.idle();
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(2)).getState());
        // Read by reflection, so these strings must match the fragment's private field names.
        Handler refresh = ReflectionHelpers.getField(library, "durationHandler");
        assertFalse(refresh.hasCallbacks(ReflectionHelpers.getField(library, "updatePositionRunnable")));
    }
}
