package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minezo.audioeditor.widget.VerticalSeekBar;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** A finger put down and lifted at the given fraction along the view's track. */
    private static void touch(View view, float fraction) {
        boolean vertical = view instanceof VerticalSeekBar;
        int length = (vertical ? view.getHeight() : view.getWidth()) - view.getPaddingLeft() - view.getPaddingRight();
        float along = view.getPaddingLeft() + fraction * length;
        float x = vertical ? view.getWidth() / 2f : along;
        float y = vertical ? view.getHeight() - along : view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppRun.idle();
    }

    private static long duration(File file) {
        return AudioShopUtlis.getInstance().getFileDuration(file);
    }

    private static String label(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String mmss(long ms) {
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    @Test
    public void cutAndTrimTheRangeSetOnTheBarThenRevert() {
        HomeActivity home = AppRun.start();
        File take = AppRun.record(home, 3000);
        AudioShopViewModel model = home.getActivityViewModel();
        FragmentManager fm = home.getSupportFragmentManager();
        View bar = home.findViewById(R.id.rangebar);
        long whole = duration(take);
        assertEquals(mmss(whole), label(home, R.id.mTvRangeSeekbarMax));

        // With the whole take selected nothing would be left: refused.
        AppRun.click(home, R.id.editor_cut);
        assertNotNull(fm.findFragmentByTag("Recorder busy"));
        assertNull(model.getEditorOutput());

        touch(bar, 0.25f);
        touch(bar, 0.75f);
        int min = model.getRangeSeekbarMinMarker();
        int max = model.getRangeSeekbarMaxMarker();
        assertEquals(whole / 4, min, whole / 50);
        assertEquals(whole * 3 / 4, max, whole / 50);
        assertEquals(mmss(min), label(home, R.id.mTvRangeSeekbarMin));
        AppRun.click(home, R.id.editor_cut);
        AppRun.waitUntil(() -> model.getEditorOutput() != null);
        File cut = model.getEditorOutput();
        long cutLength = duration(cut);
        assertEquals(whole - (max - min), cutLength, 2);
        assertEquals(mmss(cutLength), label(home, R.id.mTvRangeSeekbarMax));

        touch(bar, 0.3f);
        touch(bar, 0.6f);
        int from = model.getRangeSeekbarMinMarker();
        int to = model.getRangeSeekbarMaxMarker();
        AppRun.click(home, R.id.editor_trim);
        AppRun.waitUntil(() -> model.getEditorOutput() != cut);
        assertEquals(to - from, duration(model.getEditorOutput()), 2);

        AppRun.click(home, R.id.editor_reset);
        Dialog revert = ((DialogFragment) fm.findFragmentByTag("Reset Session")).requireDialog();
        ((AlertDialog) revert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertNull(model.getEditorOutput());
        assertEquals(take, model.getInputFile());
        assertEquals(mmss(whole), label(home, R.id.mTvRangeSeekbarMax));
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
    public void eachEffectIsPreviewedThenAppliedFromItsSheet() throws IOException {
        HomeActivity home = AppRun.start();
        AppRun.record(home, 2000);
        AudioShopViewModel model = home.getActivityViewModel();
        RecyclerView effects = home.findViewById(R.id.rvEffect);
        for (Object[] effect : EFFECTS) {
            String tag = (String) effect[1];
            int position = (Integer) effect[0];
            effects.scrollToPosition(position);
            AppRun.idle();
            effects.findViewHolderForAdapterPosition(position).itemView.performClick();
            AppRun.idle();
            Dialog sheet = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
            for (int i = 4; i < effect.length; i++) {
                View control = sheet.findViewById((Integer) effect[i]);
                if (control instanceof SeekBar) touch(control, 0.8f);
                else control.performClick();
            }

            File before = model.getInputFile();
            File lastPreview = model.getPreviewFile().getValue();
            sheet.findViewById((Integer) effect[2]).performClick();
            AppRun.waitUntil(() -> model.getPreviewFile().getValue() != lastPreview);
            assertTrue(tag, model.getPreviewFile().getValue().length() > 44);
            assertEquals(tag, before, model.getInputFile());

            sheet.findViewById((Integer) effect[3]).performClick();
            AppRun.waitUntil(() -> model.getInputFile() != before);
            assertFalse(tag, FileUtils.contentEquals(before, model.getInputFile()));
            assertFalse(tag, sheet.isShowing());
        }
    }
}
