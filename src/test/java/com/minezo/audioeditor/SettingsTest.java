/*
 * Covers the Settings screen: each row flips the details panel to its own view; the choices are
 * written to the PREFERENCE shared preferences and used by a freshly started recorder, editor and
 * export; a theme choice recreates HomeActivity; the cache is cleared; and the purchase panel is
 * checked with and without a purchase. openSettings starts the app and opens Settings for each
 * test. The purchase flag set through IabHelper is reset in a finally block, so tests run after it
 * start unpaid.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.minezo.audioeditor.billing.utils.IabHelper;
import com.minezo.audioeditor.billingmodule.BillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static HomeActivity openSettings() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Settings);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Settings);
        return home;
    }

    /**
     * The preferences file that the Settings choices are written to.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    @Test
    public void eachRowShowsItsPanel() {
        HomeActivity home = openSettings();
        int[][] rows = {{R.id.output_format, R.id.formatSelectionList}, {R.id.audio_quality, R.id.audioQualityHigh},
                {R.id.audio_device_setting, R.id.audio_device_setting_details}, {R.id.select_mic_mode, R.id.channelSelectionList},
                {R.id.select_audio_source, R.id.audioSourceMic}, {R.id.change_theme, R.id.themeList},
                {R.id.clearCache, R.id.clear_cache_details}, {R.id.screen_setting, R.id.screenOnOff},
                {R.id.about, R.id.tvAppVersion}, {R.id.asInventory, R.id.payment_button_restore}};
        ViewFlipper flipper = home.findViewById(R.id.setting_details_flipper);
        // Each pair is a row and a view that its panel must contain; a failing assertion is
        // labelled with the row's resource name.
        for (int[] row : rows) {
            AppRun.click(home, row[0]);
            assertNotNull(home.getResources().getResourceEntryName(row[0]), flipper.getCurrentView().findViewById(row[1]));
        }

        AppRun.click(home, R.id.about);
        assertEquals("1.0", ((TextView) home.findViewById(R.id.tvAppVersion)).getText().toString());
    }

    @Test
    public void storedSettingsReachTheRecorderEditorAndExport() throws Exception {
        HomeActivity home = openSettings();
        int[] choices = {R.id.output_format, R.id.radioMP3, R.id.audio_quality, R.id.audioQualityHigh,
                R.id.select_mic_mode, R.id.radioMono, R.id.select_audio_source, R.id.audioSourceMic,
                R.id.screen_setting, R.id.screenOnOff};
        // The ids come in pairs: each row opens its panel, and the next id picks an option in it.
        for (int id : choices) AppRun.click(home, id);
        SharedPreferences prefs = prefs(home);
        // MP3 is stored as format 2, high quality as 256000, mono as AudioFormat.CHANNEL_IN_MONO
        // and the source as MediaRecorder.AudioSource.MIC.
        assertEquals(2, prefs.getInt("FileFormat", 0));
        assertEquals(256000, prefs.getInt("audioQuality", 0));
        assertEquals(AudioFormat.CHANNEL_IN_MONO, prefs.getInt("AudioChannel", 0));
        assertEquals(MediaRecorder.AudioSource.MIC, prefs.getInt("audioSource", -1));
        assertTrue(prefs.getBoolean("ScreenOn", false));

        // A second HomeActivity reads the settings again, so the checks below show they outlast
        // the screen that set them.
        HomeActivity app = AppRun.start();
        File recording = AppRun.startRecording(app);
        // ScreenOn keeps the screen on, both on the recorder here and in the editor below.
        assertTrue(AppRun.shown(app).getView().getKeepScreenOn());
        Object recorder = ReflectionHelpers.getStaticField(FragmentAS_Recorder.class, "mRecorder");
        AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecorder");
        // The recorder's AudioRecord, read by reflection, must use the MIC source that was chosen.
        assertEquals(MediaRecorder.AudioSource.MIC, record.getAudioSource());
        AppRun.waitForAudio(recording, 1200);
        AppRun.click(app, R.id.recordStop);
        assertTrue(AppRun.shown(app) instanceof FragmentAS_Editor);
        assertTrue(AppRun.shown(app).getView().getKeepScreenOn());

        AppRun.saveAs(app, "Take");
        AppRun.waitUntil(() -> AppRun.shown(app) instanceof FragmentAS_Success);
        File export = app.getActivityViewModel().getEncodedFile();
        assertTrue(export.getName(), export.getName().endsWith(".mp3"));
        byte[] mp3 = Files.readAllBytes(export.toPath());
        // The scan looks for the first frame sync, a 0xFF byte followed by one whose top three
        // bits are set; the bit-rate index is the high nibble of the third header byte. With no
        // sync, the scan runs off the array and the test fails with an exception.
        int at = 0;
        while ((mp3[at] & 0xFF) != 0xFF || (mp3[at + 1] & 0xE0) != 0xE0) at++;
        // MPEG-1 Layer III: bit-rate index 13 is 256 kbps
        assertEquals(13, (mp3[at + 2] & 0xF0) >> 4);
    }

    @Test
    public void themeChoiceRecreatesHomeInThatTheme() {
        HomeActivity home = openSettings();
        AppRun.click(home, R.id.change_theme);
        // Choosing Maple recreates the activity, and colorPrimary in the new instance must resolve
        // to the maple color.
        AppRun.click(home, R.id.themeMaple);
        HomeActivity recreated = AppRun.resumed();
        assertNotSame(home, recreated);
        TypedValue primary = new TypedValue();
        recreated.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(recreated, R.color.maple_primary), primary.data);
    }

    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        HomeActivity home = openSettings();
        File nested = new File(home.getCacheDir(), "session/part.wav");
        // A file inside a subdirectory shows whether the clear is recursive.
        assertTrue(nested.getParentFile().mkdirs() && nested.createNewFile());
        AppRun.click(home, R.id.clearCache);
        // The panel's details view starts the clear; the toast and the removal are checked right
        // after the click.
        AppRun.click(home, R.id.clear_cache_details);
        assertEquals("Clearing cache ...", ShadowToast.getTextOfLatestToast());
        assertFalse(nested.getParentFile().exists());
    }

    @Test
    public void inventoryShowsPricesPurchaseAnswersUnpaidAndPremiumRowOpensBilling() {
        HomeActivity home = openSettings();
        AppRun.click(home, R.id.asInventory);
        // The three purchase buttons show their prices as labels.
        assertEquals("$1.99", ((Button) home.findViewById(R.id.payment_button_remove_ads)).getText().toString());
        assertEquals("$4.99", ((Button) home.findViewById(R.id.payment_button_be_premium)).getText().toString());
        assertEquals("$9.99", ((Button) home.findViewById(R.id.payment_button_lifelong)).getText().toString());

        // Without a purchase, buying premium only shows an alert that points to Restore, and ads
        // stay on.
        AppRun.click(home, R.id.payment_button_be_premium);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Already purchased? \nPlease click Restore", Shadows.shadowOf(alert).getMessage().toString());
        assertTrue(AudioShopUtlis.getInstance().showAds(home));

        // The premium row opens BillingActivity.
        AppRun.click(home, R.id.as_inventory_premium);
        Intent shop = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), shop.getComponent().getClassName());
    }

    @Test
    public void restoreAfterPurchaseSavesMembershipAndHidesAds() {
        HomeActivity home = openSettings();
        // The banner exists before the restore, so its absence afterwards comes from the restore.
        assertNotNull(home.mInMobiBanner);
        // setBought marks the remove-ads SKU as owned for the restore to find; the finally block
        // clears it so the static flag does not carry over to other tests.
        IabHelper.setBought(FragmentAS_Settings.SKU_REMOVE_ADS, true);
        try {
            AppRun.click(home, R.id.asInventory);
            AppRun.click(home, R.id.payment_button_restore);
        } finally {
            IabHelper.setBought(FragmentAS_Settings.SKU_REMOVE_ADS, false);
        }
        // Restoring recreates the home screen; in the new instance ads are off and no banner is
        // created.
        HomeActivity recreated = AppRun.resumed();
        assertNotSame(home, recreated);
        assertFalse(AudioShopUtlis.getInstance().showAds(recreated));
        assertNull(recreated.mInMobiBanner);

        // The remove-ads row is hidden, and the gratitude view is shown instead.
        assertEquals(View.GONE, recreated.findViewById(R.id.inventory_remove_ads).getVisibility());
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.vo_inventory_gratitude).getVisibility());
    }
}
