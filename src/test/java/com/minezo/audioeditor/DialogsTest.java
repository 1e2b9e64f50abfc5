/*
 * Checks the dialogs of the recorder, the editor and the success screen by driving each screen as
 * a user would. The helpers build on each other: editing() records two seconds and lands in the
 * editor, cutMiddle marks 30% to 70% of the range bar and taps cut, and waitForCut waits until no
 * progress dialog is showing. The tests then answer dialogs by tag with AppRun.press and check the
 * shown fragment, the files and the view model's state.
 */
package com.minezo.audioeditor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.minezo.audioeditor.AppRun.dialog;
import static com.minezo.audioeditor.AppRun.message;
import static com.minezo.audioeditor.AppRun.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** The dialogs of the recorder, the editor and the success screen, as their screens show them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** Records two seconds from the landing screen and stops: the editor opens (state 2). */
    private static HomeActivity editing() {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        return home;
    }

    private static void cutMiddle(HomeActivity home) {
        // Two touches set the range's start and end markers.
        AppRun.touch(home.findViewById(R.id.rangebar), 0.3f);
        AppRun.touch(home.findViewById(R.id.rangebar), 0.7f);
        AppRun.click(home, R.id.editor_cut);
    }

    private static void waitForCut() {
        // A cut runs behind a ProgressDialog, so its end is taken as the moment no progress dialog
        // is still showing.
        AppRun.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void backWhileRecordingNotifiesAndDeleteRecordingReturnsToLanding() {
        HomeActivity home = AppRun.start();
        File recording = AppRun.startRecording(home);
        home.onBackPressed();
        // Back during recording must show a NOTIFY message and leave the recorder on screen.
        assertEquals("Please stop recording", message(home, "NOTIFY"));
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Recorder);

        AppRun.click(home, R.id.recordPause);
        // More than 44 bytes means audio was written beyond the WAV header before the delete.
        assertTrue(recording.length() > 44);
        AppRun.click(home, R.id.recordDelete);
        press(home, "Delete Recording", BUTTON_POSITIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
        assertFalse(recording.exists());
        // After the delete the shared state goes back to 0.
        assertEquals(0, AudioShopUtlis.getInstance().getAudioShopState());
    }

    @Test
    public void recordingWithoutPermissionsAsksForThemThroughNotifyPermissionStatus() {
        HomeActivity home = AppRun.start();
        // Denying the basic permissions makes the record tap ask for them instead of recording.
        Shadows.shadowOf(home.getApplication()).denyPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        AppRun.click(home, R.id.Record);
        AppRun.click(home, R.id.record);
        assertFalse(FragmentAS_Recorder.isRecording());
        press(home, "Permission", BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC, request.requestCode);
        assertArrayEquals(AudioShop_Constants.PERMISSIONS_BASIC, request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Answering the request with every permission granted must finish the activity and start
        // HomeActivity again.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWhileEditingAndTheEditorsDeleteAskBeforeEndingTheSession() {
        HomeActivity home = editing();
        File recording = home.getActivityViewModel().getEditorInput();
        home.onBackPressed();
        // The negative button keeps the session: the editor stays and the recording is kept.
        press(home, "Delete Session", BUTTON_NEGATIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        assertTrue(recording.exists());

        AppRun.click(home, R.id.editor_delete);
        press(home, "Delete Session", BUTTON_POSITIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
        // Deleting the session must leave the cache directory absent or empty and clear the input
        // file.
        assertFalse(home.getCacheDir().exists() && home.getCacheDir().list().length > 0);
        assertNull(home.getActivityViewModel().getInputFile());
    }

    @Test
    public void cutPromptsUntilSkippedThenCutsWithoutPrompt() {
        HomeActivity home = editing();
        cutMiddle(home);
        // The neutral button skips the prompt; the second cut below must then run with no prompt
        // at all.
        press(home, "usage prompt", BUTTON_NEUTRAL);
        waitForCut();
        File firstCut = home.getActivityViewModel().getEditorOutput();
        assertTrue(firstCut.exists());

        cutMiddle(home);
        assertNull(dialog(home, "usage prompt"));
        waitForCut();
        // The second cut must produce a new output file, not the first one.
        assertNotEquals(firstCut, home.getActivityViewModel().getEditorOutput());
    }

    @Test
    public void successWithoutASavedFileShowsErrorRecovery() {
        HomeActivity home = AppRun.start();
        // Jumps straight to the success screen with no saved file, so its play button must show
        // the error recovery message.
        home.onFragmentInteraction("FRG_LANDING", 0, "FRG_SUCCESS");
        AppRun.idle();
        AppRun.click(home, R.id.playVoiceOver);
        assertEquals(home.getString(R.string.dlg_error_recovery_message), message(home, "voEditor Error"));
    }
}
