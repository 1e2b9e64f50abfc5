package com.minezo.audioeditor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** The dialogs of the recorder, the editor and the success screen, as their screens show them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void freshSession() {
        AudioShopUtlis.getInstance().setAudioShopState(0);
    }

    static DialogFragment dialog(HomeActivity home, String tag) {
        AppRun.idle();
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String message(DialogFragment dialog) {
        return Shadows.shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppRun.idle();
    }

    /** Records two seconds from the landing screen and stops: the editor opens (state 2). */
    private static HomeActivity editing() throws InterruptedException {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Record);
        AppRun.click(home, R.id.record);
        AppRun.waitUntil(FragmentAS_Recorder::isRecording);
        Thread.sleep(2000);
        AppRun.click(home, R.id.recordStop);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        return home;
    }

    /** Touches the editor's range bar at a fraction of its length: the nearer marker moves there. */
    private static void touch(HomeActivity home, float fraction) {
        View bar = home.findViewById(R.id.rangebar);
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static void cutMiddle(HomeActivity home) {
        touch(home, 0.3f);
        touch(home, 0.7f);
        AppRun.click(home, R.id.editor_cut);
    }

    private static void waitForCut() {
        AppRun.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static void save(HomeActivity home, String name) {
        AppRun.click(home, R.id.save);
        AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) saveAs.findViewById(R.id.editTextDialogUserInput)).setText(name);
        saveAs.getButton(BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    @Test
    public void backWhileRecordingNotifiesAndDeleteRecordingReturnsToLanding() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Record);
        AppRun.click(home, R.id.record);
        AppRun.waitUntil(FragmentAS_Recorder::isRecording);
        home.onBackPressed();
        assertEquals("Please stop recording", message(dialog(home, "NOTIFY")));
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Recorder);

        AppRun.click(home, R.id.recordPause);
        File recording = home.getActivityViewModel().getEditorInput();
        assertTrue(recording.length() > 44);
        AppRun.click(home, R.id.recordDelete);
        press(dialog(home, "Delete Recording"), BUTTON_POSITIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
        assertFalse(recording.exists());
        assertEquals(0, AudioShopUtlis.getInstance().getAudioShopState());
    }

    @Test
    public void recordingWithoutPermissionsAsksForThemThroughNotifyPermissionStatus() {
        HomeActivity home = AppRun.start();
        Shadows.shadowOf(home.getApplication()).denyPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        AppRun.click(home, R.id.Record);
        AppRun.click(home, R.id.record);
        assertFalse(FragmentAS_Recorder.isRecording());
        press(dialog(home, "Permission"), BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC, request.requestCode);
        assertArrayEquals(AudioShop_Constants.PERMISSIONS_BASIC, request.requestedPermissions);
        Shadows.shadowOf(home.getApplication()).grantPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(home.isFinishing());

        // The relaunched screen records.
        Intent relaunch = Shadows.shadowOf(home).getNextStartedActivity();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, relaunch).setup().get();
        AppRun.click(again, R.id.Record);
        AppRun.click(again, R.id.record);
        AppRun.waitUntil(FragmentAS_Recorder::isRecording);
        AppRun.click(again, R.id.recordStop);
        assertEquals("Please record minimum 2 secs audio.", message(dialog(again, "VoiceOver Session")));
    }

    @Test
    public void backWhileEditingAndTheEditorsDeleteAskBeforeEndingTheSession() throws Exception {
        HomeActivity home = editing();
        File recording = home.getActivityViewModel().getEditorInput();
        home.onBackPressed();
        press(dialog(home, "Delete Session"), BUTTON_NEGATIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        assertTrue(recording.exists());

        AppRun.click(home, R.id.editor_delete);
        press(dialog(home, "Delete Session"), BUTTON_POSITIVE);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
        assertFalse(home.getCacheDir().exists() && home.getCacheDir().list().length > 0);
        assertNull(home.getActivityViewModel().getInputFile());
    }

    @Test
    public void cutPromptsUntilSkippedThenCutsWithoutPrompt() throws Exception {
        HomeActivity home = editing();
        cutMiddle(home);
        press(dialog(home, "usage prompt"), BUTTON_NEUTRAL);
        waitForCut();
        File firstCut = home.getActivityViewModel().getEditorOutput();
        assertTrue(firstCut.exists());

        cutMiddle(home);
        assertNull(dialog(home, "usage prompt"));
        waitForCut();
        assertNotEquals(firstCut, home.getActivityViewModel().getEditorOutput());
    }

    @Test
    public void saveUnderATakenNameNotifiesThenSuccessDeletesTheSavedFile() throws Exception {
        HomeActivity home = editing();
        File library = AudioShopUtlis.getInstance().getASStorageDir(home);
        assertTrue(new File(library, "Taken.m4a").createNewFile());
        save(home, "Taken");
        assertEquals("File name already exist!", message(dialog(home, "Notify ")));

        save(home, "Fresh");
        AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Success);
        assertNull(dialog(home, "CustomProgressDialog"));
        File saved = new File(library, "Fresh.m4a");
        assertTrue(saved.exists());

        AppRun.click(home, R.id.deleteVoiceOver);
        press(dialog(home, "Delete VoiceOver"), BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
    }

    @Test
    public void successWithoutASavedFileShowsErrorRecovery() {
        HomeActivity home = AppRun.start();
        home.onFragmentInteraction("FRG_LANDING", 0, "FRG_SUCCESS");
        AppRun.idle();
        AppRun.click(home, R.id.playVoiceOver);
        assertEquals(home.getString(R.string.dlg_error_recovery_message), message(dialog(home, "voEditor Error")));
    }
}
