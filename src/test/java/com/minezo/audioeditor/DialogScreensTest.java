package com.minezo.audioeditor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.minezo.audioeditor.DialogsTest.dialog;
import static com.minezo.audioeditor.DialogsTest.message;
import static com.minezo.audioeditor.DialogsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

/** The dialogs of the library, settings and help screens, and the critical-error notice. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

    @Before
    public void freshSession() {
        AudioShopUtlis.getInstance().setAudioShopState(0);
    }

    /** A two-second WAV in the library folder, indexed as the save does, picked in the library's list. */
    private static File pickedInLibrary(HomeActivity home) throws Exception {
        File song = AppRun.wav(new File(AudioShopUtlis.getInstance().getASStorageDir(home), "Song.wav"), 2, 44100, 2);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.DATA, song.getAbsolutePath());
        values.put(MediaStore.Audio.AudioColumns.TITLE, "Song");
        home.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        AppRun.click(home, R.id.AudioShopLibrary);
        RecyclerView list = home.findViewById(R.id.asList_recycler_view);
        AppRun.waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.voRowfixedView).performClick();
        AppRun.idle();
        return song;
    }

    private static Intent mailSent(HomeActivity home) {
        Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        return mail;
    }

    @Test
    public void libraryDeleteRemovesTheFileAndItsMediaStoreRow() throws Exception {
        HomeActivity home = AppRun.start();
        File song = pickedInLibrary(home);
        AppRun.click(home, R.id.detail_delete);
        press(dialog(home, "Delete Session"), BUTTON_POSITIVE);
        assertFalse(song.exists());
        try (Cursor rows = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{song.getAbsolutePath()}, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void reEditingWithASessionOpenAsksBeforeOverwritingIt() throws Exception {
        HomeActivity home = AppRun.start();
        pickedInLibrary(home);
        AudioShopUtlis.getInstance().setAudioShopState(2); // an editing session is open
        AppRun.click(home, R.id.detail_edit);
        press(dialog(home, "Overwrite Session"), BUTTON_NEGATIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Library);

        AppRun.click(home, R.id.detail_edit);
        press(dialog(home, "Overwrite Session"), BUTTON_POSITIVE);
        AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Editor);
        File input = home.getActivityViewModel().getEditorInput();
        assertEquals(2000, AudioShopUtlis.getInstance().getFileDuration(input), 50);
    }

    @Test
    public void audioDeviceSettingWithoutAPanelNotifies() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Settings);
        AppRun.click(home, R.id.audio_device_setting_details);
        assertEquals(home.getString(R.string.dlg_no_audio_setting), message(dialog(home, "Notify Audio Setting")));
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
    }

    private static void giveFeedback(HomeActivity home, String text) {
        AppRun.click(home, R.id.rate_audioshop);
        dialog(home, "User Feedback").getDialog().findViewById(R.id.userNegative).performClick();
        dialog(home, "User Feedback").getDialog().findViewById(R.id.userPositive).performClick();
        DialogFragment collect = dialog(home, "Collect Feedback");
        ((EditText) collect.getDialog().findViewById(R.id.dlgFeedbackText)).setText(text);
        press(collect, BUTTON_POSITIVE);
    }

    @Test
    public void feedbackAfterNotEnjoyingIsMailedAndAnEmptyOneIsNot() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Help);
        giveFeedback(home, "Cut & trim: great");
        assertTrue(Uri.decode(mailSent(home).getDataString()).endsWith("&body=Cut & trim: great"));

        giveFeedback(home, "  ");
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void effectsLibraryFailureShowsAFixedContactUsThatMailsTheMaker() {
        HomeActivity.mLoadingLibraryFailed = true;
        try {
            HomeActivity home = AppRun.start();
            AppRun.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("ContactUs") != null);
            DialogFragment contact = dialog(home, "ContactUs");
            assertFalse(contact.isCancelable());
            press(contact, BUTTON_POSITIVE);
            assertTrue(Uri.decode(mailSent(home).getDataString()).contains("failed to load"));
        } finally {
            HomeActivity.mLoadingLibraryFailed = false;
        }
    }
}
