/*
 * Exercises the screen HomeActivity shows after a WAV save: its tags and duration, playback,
 * sharing, deletion, cover picking, onward navigation, promotion links and the release of media
 * players. Each test begins from the state setUp builds, with the app on its landing screen and
 * then a WAV saved. The activity and the saved file are kept in fields for the test to use.
 * Results are read through Robolectric shadows of the activity, media players, toasts and package
 * manager, and through the activity's ContentResolver.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.minezo.audioeditor.dialog.DeleteVoiceOver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class SuccessTest {

    /**
     * Rebuilt by setUp before every test, so no test sees another test's screen or file.
     */
    private HomeActivity mHome;
    private File mSaved;

    /** The app from its landing screen, then a WAV save completing as TaskEncodeWAV ends it. */
    @Before
    public void saveAWav() throws IOException {
        mHome = AppRun.start();
        // The 2 passed here is the length the first test reads back, as "00:02" on screen and 2000
        // ms from the player.
        mSaved = AppRun.saved(mHome, 2);
    }

    private String text(int id) {
        return ((TextView) mHome.findViewById(id)).getText().toString();
    }

    /**
     * Counts rows for a where clause with one argument. Try-with-resources closes the cursor after
     * the count is taken.
     */
    private int rows(Uri uri, String where, String arg) {
        try (Cursor cursor = mHome.getContentResolver().query(uri, null, where, new String[]{arg}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void showsPlaysSharesAndDeletesTheSavedFile() throws IOException {
        assertEquals("Take", text(R.id.voTitle));
        assertEquals("AudioShop", text(R.id.voArtist));
        assertEquals("00:02", text(R.id.voDuration));

        // The list is fetched before the click, and its last entry is read after it, so that entry
        // is the player the play button created.
        List<MediaPlayer> players = AppRun.players();
        AppRun.click(mHome, R.id.playVoiceOver);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(player).getState());
        assertEquals(2000, player.getDuration());

        AppRun.click(mHome, R.id.shareVoiceOver);
        // The share button starts a chooser, and the real send intent is wrapped under
        // EXTRA_INTENT.
        Intent share = Shadows.shadowOf(mHome).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A content URI that the chosen app is granted to read, and reads the file through.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the shared URI must return the saved file's bytes unchanged.
        try (InputStream in = mHome.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(mSaved.toPath()), IOUtils.toByteArray(in));
        }

        // A cover row is added for the file first, so the delete can be checked for removing it as
        // well.
        HomeActivity.mAudioShopDB.addItem(mSaved.getAbsolutePath(), 3);
        AppRun.click(mHome, R.id.deleteVoiceOver);
        // The player is already released when the delete button is pressed, before the dialog is
        // answered.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
        assertTrue(mHome.getSupportFragmentManager().findFragmentByTag("Delete VoiceOver") instanceof DeleteVoiceOver);
        AppRun.press(mHome, "Delete VoiceOver", DialogInterface.BUTTON_POSITIVE);
        assertFalse(mSaved.exists());
        // Its MediaStore row and its cover row go too, so the Library no longer lists it.
        assertEquals(0, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?",
                mSaved.getAbsolutePath()));
        assertFalse(HomeActivity.mAudioShopDB.isItemPresent(mSaved.getAbsolutePath()));
        // After the delete, the landing screen is shown again.
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Landing);
    }

    @Test
    public void aPickedCoverIsStoredAndTheLibraryShowsTheLatestChoice() {
        RecyclerView grid = mHome.findViewById(R.id.rvAlbumart);
        // The cover is also written as the MediaStore album art of the file's album, once per pick.
        Uri art = Uri.parse("content://media/external/audio/albumart");
        // Two picks, at positions 4 and then 7, so the library must end up showing the later one.
        for (int position : new int[]{4, 7}) {
            AppRun.click(mHome, R.id.changeCover);
            assertEquals(View.VISIBLE, grid.getVisibility());
            grid.scrollToPosition(position);
            // The holder exists only after the scroll is laid out, so the test waits for it before
            // clicking.
            AppRun.waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
            grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.albumArt).performClick();
            AppRun.idle();
            assertEquals(View.GONE, grid.getVisibility());
            // The count must be exactly 1 after the first pick and again after the second, so a
            // second pick does not add a second row.
            AppRun.waitUntil(() -> rows(art, "_data like ?", "%AudioShop_albumart.jpeg") == 1);
        }
        // The cover ImageView is read by field name from the shown fragment. Its Glide model turns
        // into a Bitmap once the picked cover has loaded.
        ImageView cover = ReflectionHelpers.getField(AppRun.shown(mHome), "mAlbumArt");
        AppRun.waitUntil(() -> AppRun.glideModel(cover) instanceof Bitmap);

        AppRun.click(mHome, R.id.newVoiceOver);
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Landing);
        AppRun.click(mHome, R.id.AudioShopLibrary);
        RecyclerView list = mHome.findViewById(R.id.asList_recycler_view);
        AppRun.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The library's first row must use background 7, the second pick, not 4.
        assertEquals(AudioShop_Constants.mAudioShopBackground[7],
                AppRun.glideModel(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vo_ablum_art)));
    }

    @Test
    public void newEffectAndPremiumLeadToTheirScreens() {
        AppRun.click(mHome, R.id.newEffect);
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Editor);
        // The encode result goes back to the success screen, so its premium button is there to
        // click.
        mHome.onEncodingTaskCompleted(mSaved);
        AppRun.idle();
        AppRun.click(mHome, R.id.goPremium);
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Settings);
    }

    @Test
    public void promotionLinksStartTheirIntents() {
        // With no app resolving the page, the click only shows this toast.
        AppRun.click(mHome, R.id.voResult_visitFB);
        assertEquals("Can't open Facebook page!", ShadowToast.getTextOfLatestToast());
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Once a browser resolves that exact page intent, the like-us button starts it.
        Shadows.shadowOf(mHome.getPackageManager()).addResolveInfoForIntent(page, browser);
        AppRun.click(mHome, R.id.voResult_likeus);
        assertEquals(page.getData(), Shadows.shadowOf(mHome).getNextStartedActivity().getData());

        AppRun.click(mHome, R.id.voResult_shareApp);
        Intent share = Shadows.shadowOf(mHome).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text must end with the app's store details path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.minezo.audioeditor"));

        AppRun.click(mHome, R.id.voVisitRVWeb);
        assertEquals("https://www.audiotools.example", Shadows.shadowOf(mHome).getNextStartedActivity().getDataString());

        // Rate: "Yes!" then "Ok, sure" opens the store page.
        AppRun.click(mHome, R.id.voResult_rateApp);
        // The same dialog tag is pressed twice, because the first positive answer leads to a
        // second question in the same dialog.
        AppRun.press(mHome, "User Feedback", R.id.userPositive);
        AppRun.press(mHome, "User Feedback", R.id.userPositive);
        assertEquals("market://details?id=com.minezo.audioeditor",
                Shadows.shadowOf(mHome).getNextStartedActivity().getDataString());
        // SaveCount is read with a default of 1, so -1 shows that the rate flow wrote the value.
        assertEquals(-1, mHome.getSharedPreferences("PREFERENCE", 0).getInt("SaveCount", 1));
    }

    @Test
    public void noPlayerOutlivesAFailedPlayOrTheScreen() throws IOException {
        Fragment success = AppRun.shown(mHome);
        List<MediaPlayer> players = AppRun.players();
        // The WAV bytes are kept so the file can be overwritten with non-audio text and then
        // restored.
        byte[] wav = Files.readAllBytes(mSaved.toPath());
        Files.write(mSaved.toPath(), "no audio".getBytes());
        AppRun.click(mHome, R.id.playVoiceOver);
        // The first player, which got the broken file, must be released rather than left open.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());

        Files.write(mSaved.toPath(), wav);
        AppRun.click(mHome, R.id.playVoiceOver);
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(1)).getState());
        AppRun.click(mHome, R.id.playVoiceOver); // pause, then leave
        mHome.onBackPressed();
        AppRun.idle();
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Landing);
        // Leaving the screen must also release the paused second player.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(1)).getState());
        Handler refresh = ReflectionHelpers.getField(success, "voHandler");
        // The refresh handler must hold no pending position-update runnable, or it would keep
        // touching a screen that is gone.
        assertFalse(refresh.hasCallbacks(ReflectionHelpers.getField(success, "updatePositionRunnable")));
    }
}
