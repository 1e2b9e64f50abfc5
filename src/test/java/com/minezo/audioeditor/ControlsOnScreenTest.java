/*
 * Checks on a 360x760 dp screen that each control needed while recording, paused and editing is
 * fully visible inside the window. The onScreen helpers idle the main looper, then compare each
 * view's size with its visible rectangle, so a control that is cut off or hidden fails with its
 * resource name.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A 360x760 dp phone: every control that a job needs lies wholly inside the window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ControlsOnScreenTest {

    private static void onScreen(HomeActivity home, int... ids) {
        // Idling first lets layout finish; the resource entry name labels each failure.
        AppRun.idle();
        for (int id : ids) {
            onScreen(home.getResources().getResourceEntryName(id), home.findViewById(id));
        }
    }

    private static void onScreen(String name, View view) {
        Rect shown = new Rect();
        // A clipped view has a visible rectangle smaller than itself, so the size strings differ:
        // a 48x48 button showing only 48x20 fails.
        assertTrue(name, view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        assertEquals(name, view.getWidth() + "x" + view.getHeight(), shown.width() + "x" + shown.height());
    }

    @Test
    public void theRecordersAndTheEditorsControlsLieInsideTheWindow() {
        HomeActivity home = AppRun.start();
        File take = AppRun.startRecording(home);
        onScreen(home, R.id.waveformView, R.id.record, R.id.recordPause, R.id.recordStop);
        AppRun.waitForAudio(take, 1300);
        AppRun.click(home, R.id.recordPause);
        // Pausing brings out the playback controls, which are checked in this state.
        onScreen(home, R.id.recTimeElapsed, R.id.recDuration, R.id.recordSeekBar, R.id.recordPlay, R.id.recordDelete,
                R.id.record, R.id.recordStop);

        AppRun.click(home, R.id.recordStop);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        onScreen(home, R.id.seekbar, R.id.rangebar, R.id.mTvRangeSeekbarMin, R.id.mTvRangeSeekbarMax, R.id.editor_play,
                R.id.editor_trim, R.id.editor_cut, R.id.resetMarker, R.id.editor_reset, R.id.editor_delete,
                R.id.rvEffect, R.id.save);
        // The list's own bounds do not prove a row fits, so the first effect row is checked on its
        // own.
        onScreen("first effect", ((ViewGroup) home.findViewById(R.id.rvEffect)).getChildAt(0));
    }
}
