/*
 * Drives the recording screen end to end under Robolectric: starting, pausing, resuming and
 * stopping a take, then checking the WAV it writes, the state held by AudioShopUtlis, the messages
 * shown and the recorder's resources. Tests press the real views through AppRun. The state they
 * expect is 1 while recording, 2 once the editor opens a take and 0 after a take is refused or
 * fails. Where no view shows it, reflection reads the static mRecorder of FragmentAS_Recorder to
 * get its AudioRecord and file.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Starts a take and requires the recorder on screen with state 1 before a test goes on.
     */
    private static File startTake(HomeActivity home) {
        File take = AppRun.startRecording(home);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Recorder);
        assertEquals(1, AudioShopUtlis.getInstance().getAudioShopState());
        return take;
    }

    @Test
    public void recordPauseResumeAndStopOpenTheTakeInTheEditor() throws Exception {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        AppRun.waitForAudio(take, 1300);

        AppRun.click(home, R.id.recordPause);
        long paused = AppRun.duration(take);
        assertTrue(paused >= 1000);
        // The label shows the paused length as m:ss; 1350 ms, for example, reads 0:01.
        assertEquals(String.format("%d:%02d", paused / 60000, paused / 1000 % 60),
                ((TextView) home.findViewById(R.id.recDuration)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.grpPauseControl).getVisibility());
        // While paused the file must not grow; this is checked across two seconds, with the main
        // looper run in between.
        long length = take.length();
        Thread.sleep(2000);
        AppRun.idle();
        assertEquals(length, take.length());

        long resumed = System.currentTimeMillis();
        AppRun.click(home, R.id.record);
        AppRun.waitForAudio(take, paused + 300);
        Thread.sleep(500);
        AppRun.click(home, R.id.recordStop);
        // recorded adds the wall time since resuming to the paused length, an upper bound on what
        // the take can hold.
        long recorded = paused + System.currentTimeMillis() - resumed;

        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        assertEquals(2, AudioShopUtlis.getInstance().getAudioShopState());
        assertEquals(take, home.getActivityViewModel().getInputFile());
        // The take is the time recorded, without the 2 s paused.
        long duration = AppRun.duration(take);
        // Over paused + 250 shows the resumed audio was kept, and under recorded + 250 shows the
        // pause added nothing.
        assertTrue(duration + " ms, recorded " + recorded, duration > paused + 250 && duration < recorded + 250);
        try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
            // Byte 40 holds the data chunk size in little-endian; reverseBytes converts
            // RandomAccessFile's big-endian read, and the size must equal everything after the
            // 44-byte header.
            wav.seek(40);
            assertEquals(take.length() - 44, Integer.reverseBytes(wav.readInt()));
        }
    }

    @Test
    public void monoChosenInSettingsRecordsAOneChannelTakeThatTheEditorOpensAndSaves() throws Exception {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Settings);
        AppRun.click(home, R.id.select_mic_mode);
        // Mono is picked in Settings, and back returns home before the take is recorded.
        AppRun.click(home, R.id.radioMono);
        home.onBackPressed();
        AppRun.idle();
        File take = AppRun.record(home, 1200);

        try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
            wav.seek(22);
            // Skipping the four-byte sample rate reaches the byte rate at 28, which for one
            // channel of 16-bit samples at 44100 Hz is 88200.
            assertEquals(1, Short.reverseBytes(wav.readShort()));
            wav.skipBytes(4);
            assertEquals(44100 * 2, Integer.reverseBytes(wav.readInt()));
        }
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);

        AppRun.saveAs(home, "Mono");
        AppRun.waitUntil(() -> AppRun.shown(home) instanceof FragmentAS_Success);
        // The mono take must also save to a non-empty file.
        assertTrue(home.getActivityViewModel().getEncodedFile().length() > 0);
    }

    @Test
    public void aTakeUnderTwoSecondsIsRefused() {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        // Stopping at once leaves the take far under two seconds: the take is deleted, the
        // recorder stays up and the state returns to 0.
        AppRun.click(home, R.id.recordStop);

        assertTrue(AppRun.shown(home) instanceof FragmentAS_Recorder);
        assertFalse(take.exists());
        assertEquals(0, AudioShopUtlis.getInstance().getAudioShopState());
        assertEquals("Please record minimum 2 secs audio.", AppRun.message(home, "VoiceOver Session"));
    }

    @Test
    public void theWaveformSpansTheViewsWidthAndStaysInsideIt() {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        AppRun.waitForAudio(take, 500);
        View waveform = home.findViewById(R.id.waveformView);
        float[] right = {0};
        waveform.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, Paint paint) {
                // drawLines takes x, y pairs, so the even indices hold the x coordinates.
                for (int i = 0; i < points.length; i += 2) right[0] = Math.max(right[0], points[i]);
            }
        });
        AppRun.click(home, R.id.recordStop);
        assertTrue(waveform.getWidth() > 0);
        // The rightmost point must sit on the last pixel column, width - 1, so the waveform
        // reaches the edge and goes no further.
        assertEquals(waveform.getWidth() - 1, right[0], 0);
    }

    @Test
    public void aTakeThatCannotBeWrittenIsReportedAndNothingShowsAsRecording() throws Exception {
        HomeActivity home = AppRun.start();
        File cache = home.getCacheDir();
        // With the cache directory replaced by a plain file, the recorder has nowhere to write its
        // take.
        FileUtils.deleteDirectory(cache);
        assertTrue(cache.createNewFile());
        AppRun.click(home, R.id.Record);
        // A second press must behave like the first: error reported, state 0 and pause disabled.
        for (int press = 0; press < 2; press++) {
            AppRun.click(home, R.id.record);
            assertEquals("Audio recorder error.", AppRun.message(home, "Recorder Error"));
            assertEquals(0, AudioShopUtlis.getInstance().getAudioShopState());
            assertFalse(home.findViewById(R.id.recordPause).isEnabled());
        }
    }

    @Test
    public void aTakeGoesOnThroughARecreatedScreen() {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        assertTrue(take.delete()); // the take is no longer valid when the check comes
        home.recreate();
        HomeActivity again = AppRun.resumed();
        // The take survives recreation, since the state is still 1 in the new activity.
        assertEquals(1, AudioShopUtlis.getInstance().getAudioShopState());
        // After 2400 ms of main-looper time on the new screen, back is still refused while
        // recording.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        again.onBackPressed();
        assertEquals("Please stop recording", AppRun.message(again, "NOTIFY"));

        AppRun.click(again, R.id.recordStop);
        // Stopping the deleted take brings the state back to 0.
        assertEquals(0, AudioShopUtlis.getInstance().getAudioShopState());
    }

    @Test
    public void aPausedTakeStoppedLetsGoOfTheMicrophoneAndTheFile() throws Exception {
        HomeActivity home = AppRun.start();
        File take = startTake(home);
        AppRun.waitForAudio(take, 1100);
        AppRun.click(home, R.id.recordPause);
        // The microphone and the file are taken by reflection before the stop, so the same objects
        // can be checked afterwards.
        Object recorder = ReflectionHelpers.getStaticField(FragmentAS_Recorder.class, "mRecorder");
        AudioRecord mic = ReflectionHelpers.getField(recorder, "audioRecorder");
        RandomAccessFile file = ReflectionHelpers.getField(recorder, "randomAccessWriter");
        AppRun.click(home, R.id.recordStop);

        assertTrue(AppRun.shown(home) instanceof FragmentAS_Editor);
        // STATE_UNINITIALIZED shows the AudioRecord was released, and an invalid descriptor shows
        // the file was closed.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
        assertFalse(file.getFD().valid());
    }
}
