/*
 * Checks the dialogs on the settings and help screens and the notice shown when the effects
 * library fails to load. Dialogs are found and answered through AppRun's dialog, message and press
 * helpers by tag, and mailSent unwraps the chooser an activity started to check the mail intent
 * inside. The library test sets the static HomeActivity.mLoadingLibraryFailed before start and
 * restores it afterwards.
 */
package com.minezo.audioeditor;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.minezo.audioeditor.AppRun.dialog;
import static com.minezo.audioeditor.AppRun.message;
import static com.minezo.audioeditor.AppRun.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The dialogs of the library, settings and help screens, and the critical-error notice. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

    private static Intent mailSent(HomeActivity home) {
        // The next started activity must be a chooser whose wrapped intent is an ACTION_SENDTO
        // with a mailto Uri; the inner intent is returned for its text.
        Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        return mail;
    }

    @Test
    public void audioDeviceSettingWithoutAPanelNotifies() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Settings);
        AppRun.click(home, R.id.audio_device_setting_details);
        assertEquals(home.getString(R.string.dlg_no_audio_setting), message(home, "Notify Audio Setting"));
        // Only the dialog is expected: no settings activity may be started.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
    }

    private static void giveFeedback(HomeActivity home, String text) {
        AppRun.click(home, R.id.rate_audioshop);
        // The User Feedback dialog is answered twice, first with userNegative and then with
        // userPositive, before the text goes into Collect Feedback.
        press(home, "User Feedback", R.id.userNegative);
        press(home, "User Feedback", R.id.userPositive);
        ((EditText) dialog(home, "Collect Feedback").requireDialog().findViewById(R.id.dlgFeedbackText)).setText(text);
        press(home, "Collect Feedback", BUTTON_POSITIVE);
    }

    @Test
    public void feedbackAfterNotEnjoyingIsMailedAndAnEmptyOneIsNot() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Help);
        giveFeedback(home, "Cut & trim: great");
        // Uri.decode turns the encoded text back into what was typed, so the body can be compared
        // as plain text.
        assertTrue(Uri.decode(mailSent(home).getDataString()).endsWith("&body=Cut & trim: great"));

        giveFeedback(home, "  ");
        // Feedback of only spaces must not start any activity.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void effectsLibraryFailureShowsAFixedContactUsThatMailsTheMaker() {
        // The flag is static and lives on across tests, so it is saved here and restored in
        // finally even if an assertion fails.
        boolean loadingFailed = HomeActivity.mLoadingLibraryFailed;
        HomeActivity.mLoadingLibraryFailed = true;
        try {
            HomeActivity home = AppRun.start();
            // The ContactUs fragment shows up after start, so the test waits for it instead of
            // checking once.
            AppRun.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("ContactUs") != null);
            // The notice must not be cancelable, so the user can only answer it with its button.
            assertFalse(dialog(home, "ContactUs").isCancelable());
            press(home, "ContactUs", BUTTON_POSITIVE);
            assertTrue(Uri.decode(mailSent(home).getDataString()).contains("failed to load"));
        } finally {
            HomeActivity.mLoadingLibraryFailed = loadingFailed;
        }
    }
}
