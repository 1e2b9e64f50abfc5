/*
 * Drives the editor under Robolectric after AppRun.record has made a take: range marking, cut,
 * trim and reset, each effect sheet's preview and apply, what the sheets show for view-model
 * values, recovery from previews and takes that cannot be played, a comma-decimal locale, and an
 * apply that ends after the state is saved. Rows of the EFFECTS table give, for each sheet, its
 * place in the effect list, its tag, its preview and apply button ids, and the controls to set.
 * The sheet, open and apply helpers use that table, and apply waits until
 * AudioShopViewModel.getInputFile() returns a different object. Durations are in milliseconds and
 * compared with small tolerances.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private static String label(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String mmss(long ms) {
        // Formats milliseconds as minutes and seconds: 125000 gives 125000/60000 = 2 and
        // 125000/1000 % 60 = 5, so "02:05".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    @Test
    public void cutAndTrimTheRangeSetOnTheBarThenRevert() {
        HomeActivity home = AppRun.start();
        File take = AppRun.record(home, 3000);
        AudioShopViewModel model = home.getActivityViewModel();
        FragmentManager fm = home.getSupportFragmentManager();
        View bar = home.findViewById(R.id.rangebar);
        long whole = AppRun.duration(take);
        assertEquals(mmss(whole), label(home, R.id.mTvRangeSeekbarMax));

        // With the whole take selected nothing would be left: refused.
        AppRun.click(home, R.id.editor_cut);
        // The refusal shows the "Recorder busy" dialog and makes no output.
        assertNotNull(fm.findFragmentByTag("Recorder busy"));
        assertNull(model.getEditorOutput());

        AppRun.touch(bar, 0.25f);
        AppRun.touch(bar, 0.75f);
        int min = model.getRangeSeekbarMinMarker();
        int max = model.getRangeSeekbarMaxMarker();
        // Touches are placed to within 2% of the take: for a 3000 ms take, min must be 750 ± 60.
        assertEquals(whole / 4, min, whole / 50);
        assertEquals(whole * 3 / 4, max, whole / 50);
        assertEquals(mmss(min), label(home, R.id.mTvRangeSeekbarMin));
        AppRun.click(home, R.id.editor_cut);
        AppRun.waitUntil(() -> model.getEditorOutput() != null);
        File cut = model.getEditorOutput();
        long cutLength = AppRun.duration(cut);
        // A cut drops the marked range: 3000 - (2250 - 750) = 1500 ms, within 2 ms.
        assertEquals(whole - (max - min), cutLength, 2);
        assertEquals(mmss(cutLength), label(home, R.id.mTvRangeSeekbarMax));

        AppRun.touch(bar, 0.3f);
        AppRun.touch(bar, 0.6f);
        int from = model.getRangeSeekbarMinMarker();
        int to = model.getRangeSeekbarMaxMarker();
        AppRun.click(home, R.id.editor_trim);
        // The new output is detected by identity, because trim replaces the output file object.
        AppRun.waitUntil(() -> model.getEditorOutput() != cut);
        // A trim keeps only the marked range, so its length is to - from.
        assertEquals(to - from, AppRun.duration(model.getEditorOutput()), 2);

        AppRun.click(home, R.id.editor_reset);
        AppRun.press(home, "Reset Session", DialogInterface.BUTTON_POSITIVE);
        // Reset clears the output and the input goes back to the recorded take, with the full
        // length shown again.
        assertNull(model.getEditorOutput());
        assertEquals(take, model.getInputFile());
        assertEquals(mmss(whole), label(home, R.id.mTvRangeSeekbarMax));
    }

    @Test
    public void afterAnApplyTheThumbsShowTheWholeFileThatTheMarkersHold() {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        View bar = home.findViewById(R.id.rangebar);
        AppRun.touch(bar, 0.25f);
        AppRun.touch(bar, 0.75f);
        // Reverse, row 11, is applied with markers at a quarter and three quarters of the take.
        apply(home, sheet(home, EFFECTS[11]), EFFECTS[11]);

        long whole = AppRun.duration(model.getInputFile());
        // After an apply the markers span the whole new file; the bar's private mMinValue and
        // mMaxValue, read by reflection, must match them.
        assertEquals(0, model.getRangeSeekbarMinMarker());
        assertEquals(whole, model.getRangeSeekbarMaxMarker());
        assertEquals(0, (int) ReflectionHelpers.getField(bar, "mMinValue"));
        assertEquals(whole, (int) ReflectionHelpers.getField(bar, "mMaxValue"));
    }

    /** Editor list position, sheet tag, preview and apply buttons, then the controls a user sets. */
    private static final Object[][] EFFECTS = {
            {0, "DIA_EQ", R.id.eqPreview, R.id.eqApply, R.id.EQBar2},
            {1, "DIA_ECHO", R.id.echoPreview, R.id.echoApply, R.id.EchoDelayBar, R.id.EchoDecayBar},
            {2, "DIA_GAIN", R.id.gainPreview, R.id.gainApply, R.id.gain_bar},
            {3, "DIA_PITCH", R.id.pitchPreview, R.id.pitchApply, R.id.PitchShiftFactorBar},
            {4, "DIA_REVERB", R.id.reverbPreview, R.id.reverbApply, R.id.reverbC},
            {5, "DIA_FLAGER", R.id.flangerPreview, R.id.flangerApply, R.id.sbFlangerWet},
            {6, "DIA_TIMESTRETCH", R.id.timeStretchPreview, R.id.timeStretchApply, R.id.sbTimeStretch},
            {7, "DIA_COMPRESSOR", R.id.compPreview, R.id.compApply, R.id.sbInputGain},
            {8, "DIA_LIMITER", R.id.limiterPreview, R.id.limiterApply, R.id.thresholdDbBar},
            {9, "DIA_CLIPPER", R.id.clipperPreview, R.id.clipperApply, R.id.clipperThresholdBar},
            {10, "DIA_GATE", R.id.gatePreview, R.id.gateApply},
            {11, "DIA_REVERSE", R.id.ReversePreview, R.id.ReverseApply},
    };

    @Test
    public void eachEffectIsPreviewedThenAppliedFromItsSheet() throws Exception {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        for (Object[] effect : EFFECTS) {
            String tag = (String) effect[1];
            Dialog sheet = sheet(home, effect);
            // Every seek bar is set to 80% of its width; any other control is clicked.
            for (int i = 4; i < effect.length; i++) {
                View control = sheet.findViewById((Integer) effect[i]);
                if (control instanceof SeekBar) AppRun.touch(control, 0.8f);
                else control.performClick();
            }

            File before = model.getInputFile();
            // The preview must replace the preview file with one holding audio beyond the 44-byte
            // header, and leave the input unchanged.
            File lastPreview = model.getPreviewFile().getValue();
            sheet.findViewById((Integer) effect[2]).performClick();
            AppRun.waitUntil(() -> model.getPreviewFile().getValue() != lastPreview);
            assertTrue(tag, model.getPreviewFile().getValue().length() > 44);
            assertEquals(tag, before, model.getInputFile());

            apply(home, sheet, effect);
            // Apply must change the input's content and close the sheet.
            assertFalse(tag, FileUtils.contentEquals(before, model.getInputFile()));
            assertFalse(tag, sheet.isShowing());
        }
    }

    /** Opens the effect's sheet from the editor's effect list. */
    private static Dialog sheet(HomeActivity home, Object[] effect) {
        RecyclerView effects = home.findViewById(R.id.rvEffect);
        int position = (Integer) effect[0];
        // Scrolling and idling first makes the row bound, since findViewHolderForAdapterPosition
        // finds only bound rows.
        effects.scrollToPosition(position);
        AppRun.idle();
        effects.findViewHolderForAdapterPosition(position).itemView.performClick();
        return AppRun.dialog(home, (String) effect[1]).requireDialog();
    }

    /** The sheet's Apply, then waits for the filter to replace the editor's input. */
    private static void apply(HomeActivity home, Dialog sheet, Object[] effect) {
        File before = home.getActivityViewModel().getInputFile();
        sheet.findViewById((Integer) effect[3]).performClick();
        // Waits on identity, since the filter sets a new input file object.
        AppRun.waitUntil(() -> home.getActivityViewModel().getInputFile() != before);
    }

    /** The bar's progress and the label's text, as the sheet shows them. */
    private static String shows(Dialog sheet, int bar, int label) {
        // Gives the bar's progress and the label's text joined by a space, for example "5 0.5".
        return ((SeekBar) sheet.findViewById(bar)).getProgress() + " " + ((TextView) sheet.findViewById(label)).getText();
    }

    /** Editor list position, bar, label, and what they show for the view model's values set below. */
    private static final Object[][] SHOWN = {
            {1, R.id.EchoDelayBar, R.id.tvEchoDelaySelection, "175 0.3"},
            {1, R.id.EchoDecayBar, R.id.tvDecaySelection, "4 0.4"},
            {1, R.id.EchoBPMBar, R.id.tvBPMSelection, "30 90.0"},
            {2, R.id.gain_bar, R.id.gain_selection, "20 20"},
            {3, R.id.PitchShiftFactorBar, R.id.tvFactorSelection, "3 3"},
            {6, R.id.sbTimeStretch, R.id.tvTimeStretch, "7 1.2"},
            {10, R.id.wetBar, R.id.tvWetSelection, "7 0.7"},
            {10, R.id.bpmBar, R.id.tvBPMSelection, "40 80"},
            {10, R.id.beatsBar, R.id.tvBeatsSelection, "4 0.5"},
    };

    @Test
    public void sheetsShowWhatTheyApplyFirstTimeAndReopenedAndTimeStretchStepsByTenths() {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        // Echo first shows the view model's decay 0; moved to 0.5 and applied, it shows 0.5 when reopened.
        Dialog echo = sheet(home, EFFECTS[1]);
        // Echo first shows the view model's decay, 0; a touch at half the bar gives progress 5 and
        // 0.5.
        assertEquals("0 0.0", shows(echo, R.id.EchoDecayBar, R.id.tvDecaySelection));
        AppRun.touch(echo.findViewById(R.id.EchoDecayBar), 0.5f);
        apply(home, echo, EFFECTS[1]);
        assertEquals(0.5f, model.mEchoDecay, 0);
        assertEquals("5 0.5", shows(sheet(home, EFFECTS[1]), R.id.EchoDecayBar, R.id.tvDecaySelection));

        // The fields are set straight on the view model, so each sheet below is expected to show
        // them when it opens.
        model.mEchoDelay = 0.3f;
        model.mEchoDecay = 0.4f;
        model.mEchoBPM = 90;
        model.mGain = 20;
        model.mPitchFactor = 3;
        model.mTimeStretchFactor = 1.2f;
        model.mGateWet = 0.7f;
        model.mGateBPM = 80;
        model.mGateBeat = 0.5f;
        for (int position : new int[]{1, 2, 3, 6, 10}) {
            Dialog sheet = sheet(home, EFFECTS[position]);
            for (Object[] row : SHOWN) {
                if ((Integer) row[0] == position) assertEquals(row[3], shows(sheet, (Integer) row[1], (Integer) row[2]));
            }
            apply(home, sheet, EFFECTS[position]);
        }
        // Applying each sheet without touching it must leave every value as set.
        float[] kept = {model.mEchoDelay, model.mEchoDecay, model.mEchoBPM, model.mGain, model.mPitchFactor,
                model.mTimeStretchFactor, model.mGateWet, model.mGateBPM, model.mGateBeat};
        assertArrayEquals(new float[]{0.3f, 0.4f, 90, 20, 3, 1.2f, 0.7f, 80, 0.5f}, kept, 0);

        // Reverb reopens with no preset picked and then applies none.
        Dialog reverb = sheet(home, EFFECTS[4]);
        reverb.findViewById(R.id.reverbC).performClick();
        apply(home, reverb, EFFECTS[4]);
        reverb = sheet(home, EFFECTS[4]);
        assertFalse(reverb.findViewById(R.id.reverbC).isSelected());
        apply(home, reverb, EFFECTS[4]);
        // Reverb wet and dry are checked through their sum being 0.
        assertEquals(0, model.mReverbWet + model.mReverbDry, 0);

        // Time stretch: bar position 3 is 0.5 + 3 * 0.1.
        Dialog timeStretch = sheet(home, EFFECTS[6]);
        // A touch at 3/15 of the bar's width lands on position 3.
        AppRun.touch(timeStretch.findViewById(R.id.sbTimeStretch), 3 / 15f);
        assertEquals("0.8", ((TextView) timeStretch.findViewById(R.id.tvTimeStretch)).getText().toString());
        apply(home, timeStretch, EFFECTS[6]);
        assertEquals(0.8f, model.mTimeStretchFactor, 0);
        assertEquals("3 0.8", shows(sheet(home, EFFECTS[6]), R.id.sbTimeStretch, R.id.tvTimeStretch));
    }

    /** The resampler is in no list: it opens as HomeActivity opens dialog 12. */
    private static final Object[] RESAMPLER = {12, "DIA_RESAMPLER", R.id.ResamplePreview, R.id.ResampleApply};

    private static Dialog open(HomeActivity home, Object[] effect) {
        if (effect != RESAMPLER) return sheet(home, effect);
        home.onDialogInteraction(12);
        return AppRun.dialog(home, "DIA_RESAMPLER").requireDialog();
    }

    @Test
    public void aPreviewThatCannotPlayResetsTheSheetTheNextPlaysAndAClosedSheetStopsObserving() throws Exception {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        File text = new File(home.getCacheDir(), "text_filter_temp.wav");
        // Text saved as a WAV gives a preview file that no player can prepare.
        FileUtils.writeStringToFile(text, "not audio", "UTF-8");
        List<MediaPlayer> players = AppRun.players();
        // The resampler row is appended to a copy, so EFFECTS is left unchanged for the other
        // tests.
        Object[][] sheets = Arrays.copyOf(EFFECTS, EFFECTS.length + 1);
        sheets[EFFECTS.length] = RESAMPLER;
        for (Object[] effect : sheets) {
            String tag = (String) effect[1];
            Dialog sheet = open(home, effect);
            View preview = sheet.findViewById((Integer) effect[2]), stop = sheet.findViewById(R.id.mStopPreview);
            // The preview task's result arrives as a file no player can prepare, before the task's own.
            preview.performClick();
            // The bad result is delivered by hand; the sheet must put back its preview button and
            // hide stop, and the real preview result then replaces the file.
            home.onFilterProcessingTaskCompleted(text, true);
            assertEquals(tag, View.VISIBLE, preview.getVisibility());
            assertEquals(tag, View.GONE, stop.getVisibility());
            AppRun.waitUntil(() -> model.getPreviewFile().getValue() != text);
            stop.performClick();

            File last = model.getPreviewFile().getValue();
            preview.performClick();
            AppRun.waitUntil(() -> model.getPreviewFile().getValue() != last);
            // The newest player is the one the second preview made, and it must have started.
            assertEquals(tag, ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(players.size() - 1)).getState());
            stop.performClick();
            sheet.cancel();
            AppRun.idle();
            // Cancelling the sheet must remove its observer from the preview file.
            assertFalse(tag, model.getPreviewFile().hasObservers());
        }
    }

    @Test
    public void timeStretchAndTheResamplerSendWhatTheirSheetsShow() throws Exception {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        // Untouched, time stretch applies the 1.0 it shows; with a comma locale, position 3 still shows and applies 0.8.
        Dialog timeStretch = sheet(home, EFFECTS[6]);
        // Untouched, the bar sits at 5, which shows 1.0.
        assertEquals("5 1.0", shows(timeStretch, R.id.sbTimeStretch, R.id.tvTimeStretch));
        apply(home, timeStretch, EFFECTS[6]);
        assertEquals(1f, model.mTimeStretchFactor, 0);
        Locale locale = Locale.getDefault();
        // A German default locale uses a decimal comma; the sheet must still show and apply 0.8.
        // The old locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            timeStretch = sheet(home, EFFECTS[6]);
            AppRun.touch(timeStretch.findViewById(R.id.sbTimeStretch), 3 / 15f);
            assertEquals("3 0.8", shows(timeStretch, R.id.sbTimeStretch, R.id.tvTimeStretch));
            apply(home, timeStretch, EFFECTS[6]);
            assertEquals(0.8f, model.mTimeStretchFactor, 0);
        } finally {
            Locale.setDefault(locale);
        }

        // The resampler previews with the sheet left open, then applies the rate picked: 8000 Hz.
        Dialog resampler = open(home, RESAMPLER);
        // A touch at the bar's start picks the lowest rate, which the test expects to be 8000 Hz.
        AppRun.touch(resampler.findViewById(R.id.sbResampling), 0);
        File before = model.getInputFile(), lastPreview = model.getPreviewFile().getValue();
        resampler.findViewById(R.id.ResamplePreview).performClick();
        AppRun.waitUntil(() -> model.getPreviewFile().getValue() != lastPreview);
        // A preview must leave the resampler sheet open.
        assertTrue(resampler.isShowing());
        apply(home, resampler, RESAMPLER);
        assertEquals(8000, model.mResampler);
        assertFalse(FileUtils.contentEquals(before, model.getInputFile()));
    }

    @Test
    public void playOfATakeThatCannotBeOpenedStaysStoppedAndTheNextPlayPlays() throws Exception {
        HomeActivity home = AppRun.start();
        File take = AppRun.record(home, 2000);
        File audio = new File(home.getCacheDir(), "audio.wav");
        // A good copy is kept aside before the take is overwritten with text, so it can be
        // restored later.
        FileUtils.copyFile(take, audio);
        FileUtils.writeStringToFile(take, "not a WAV", "UTF-8");
        List<MediaPlayer> players = AppRun.players();
        View play = home.findViewById(R.id.editor_play);

        AppRun.click(home, R.id.editor_play);
        // A failed play keeps the duration hidden and the play icon shown.
        assertEquals(View.GONE, home.findViewById(R.id.playbackDuration).getVisibility());
        assertEquals(R.drawable.ic_play_circle_filled_black_26dp, Shadows.shadowOf(play.getBackground()).getCreatedFromResId());

        FileUtils.copyFile(audio, take);
        // With the audio restored, the next tap must play and switch to the pause icon.
        AppRun.click(home, R.id.editor_play);
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals(R.drawable.ic_pause_circle_filled_black_26dp, Shadows.shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void anApplyEndingAfterTheStateIsSavedReachesTheEditorWhichARecreateKeeps() {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        File before = model.getInputFile();
        // Apply is tapped but not awaited, so the filter is still running when the state is saved.
        sheet(home, EFFECTS[11]).findViewById(R.id.ReverseApply).performClick();
        // The app goes to the background before the filter ends.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, new Bundle());
        AppRun.waitUntil(() -> model.getInputFile() != before);

        // After recreate, the resumed activity must still show the editor with the new input's
        // length.
        home.recreate();
        HomeActivity recreated = AppRun.resumed();
        assertTrue(AppRun.shown(recreated) instanceof FragmentAS_Editor);
        assertEquals(mmss(AppRun.duration(model.getInputFile())), label(recreated, R.id.mTvRangeSeekbarMax));
    }
}
