package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private static File startTake(HomeActivity home) {
        AppRun.click(home, R.id.Record);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Recorder);
        AppRun.click(home, R.id.record);
        File take = new File(home.getCacheDir(), "recording.wav");
        AppRun.waitUntil(() -> take.length() > 44);
        assertEquals(1, AudioShopUtlis.getInstance().getAudioShopState());
        return take;
    }

    private static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppRun.waitUntil(() -> System.currentTimeMillis() >= end);
    }

    private static long duration(File file) {
        return AudioShopUtlis.getInstance().getFileDuration(file);
    }

    @Test
    public void recordPauseResumeAndStopOpenTheTakeInTheEditor() throws IOException {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        pass(1300);

        AppRun.click(home, R.id.recordPause);
        long paused = duration(take);
        assertTrue(paused >= 1000);
        assertEquals(String.format("%d:%02d", paused / 60000, paused / 1000 % 60),
                ((TextView) home.findViewById(R.id.recDuration)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.grpPauseControl).getVisibility());
        long length = take.length();
        pass(200);
        assertEquals(length, take.length());

        AppRun.click(home, R.id.record);
        AppRun.waitUntil(() -> take.length() > length);
        pass(300);
        AppRun.click(home, R.id.recordStop);

        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        assertEquals(2, AudioShopUtlis.getInstance().getAudioShopState());
        assertEquals(take, home.getActivityViewModel().getInputFile());
        assertTrue(duration(take) > paused);
        try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
            wav.seek(40);
            assertEquals(take.length() - 44, Integer.reverseBytes(wav.readInt()));
        }
    }

    @Test
    public void aTakeUnderTwoSecondsIsRefused() {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        AppRun.click(home, R.id.recordStop);

        assertTrue(AppRun.shown(home) instanceof FragmentAS_Recorder);
        assertFalse(take.exists());
        assertEquals(0, AudioShopUtlis.getInstance().getAudioShopState());
        DialogFragment notice = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("VoiceOver Session");
        assertEquals("Please record minimum 2 secs audio.",
                Shadows.shadowOf((AlertDialog) notice.requireDialog()).getMessage().toString());
    }
}
