/*
 * Drives the native audio library under Robolectric, both directly through AudioShopNative and
 * through HomeActivity's decoder and filter tasks, and reads every result back as 16-bit
 * little-endian PCM after a 44-byte WAV header. Before each test, startApp starts the app afresh
 * and keeps its view model and cache directory. Tests write generated WAV input into the cache
 * through AppRun, set effect parameters and range markers on the shared model, start a task and
 * read its output only after settle. Stereo samples are interleaved, so frame f starts at sample 2
 * * f in every comparison.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The native library's contract, through the calls the app makes: decode, cut/trim, filters, failures. */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {

    /**
     * In samples of interleaved stereo the range runs from 2 * F0 = 22050 to 2 * F1 = 66150, which
     * is 44100 samples.
     */
    private static final int F0 = 11025, F1 = 33075; // 250..750 ms at 44100 Hz

    private HomeActivity mHome;
    private AudioShopViewModel mModel;
    private File mCache;

    @Before
    public void startApp() {
        mHome = AppRun.start();
        mModel = mHome.getActivityViewModel();
        mCache = mHome.getCacheDir();
    }

    @Test
    public void libraryLoadsAndDecodesMp3AndMonoWavToStereo44100InTheEditor() throws Exception {
        assertFalse(HomeActivity.mLoadingLibraryFailed);
        assertNull(mHome.getSupportFragmentManager().findFragmentByTag("ContactUs"));

        File mp3 = new File(mCache, "tone.mp3");
        AudioShopNative encoder = AudioShopNative.getInstance();
        // The encoder is set up, used for one file and torn down in that order, before the
        // resulting MP3 goes through the app's decoder.
        encoder.initEncoder(2, 44100, 128, 1, 2);
        encoder.encodeFile(AppRun.wav(new File(mCache, "tone.wav"), 1, 44100, 2).getAbsolutePath(), mp3.getAbsolutePath());
        encoder.destroyEncoder();

        short[] decoded = decode(mp3);
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Editor);
        // One second of stereo is 88200 samples; the tolerance of 8820, a tenth, allows the MP3
        // round trip to change the length.
        assertEquals(2 * 44100, decoded.length, 2 * 4410);
        // A 22050 Hz mono input must decode to the same 88200 samples within 200, so it is brought
        // to 44100 Hz and two channels.
        assertEquals(2 * 44100, decode(AppRun.wav(new File(mCache, "mono.wav"), 1, 22050, 1)).length, 2 * 100);
    }

    @Test
    public void cutRemovesAndTrimKeepsTheRangeClampedToTheFile() throws Exception {
        File in = AppRun.wav(new File(mCache, "in.wav"), 1, 44100, 2);
        short[] s = samples(in);
        File out = new File(mCache, "out.wav");
        AudioShopNative editor = AudioShopNative.getInstance();

        assertEquals(0, editor.cutAudio(in.getAbsolutePath(), out.getAbsolutePath(), 250, 750));
        short[] cut = samples(out);
        // Cut keeps the first F0 frames and puts everything from F1 on directly after them, so the
        // output is 22050 frames shorter.
        assertArrayEquals(Arrays.copyOfRange(s, 0, 2 * F0), Arrays.copyOfRange(cut, 0, 2 * F0));
        assertArrayEquals(Arrays.copyOfRange(s, 2 * F1, s.length), Arrays.copyOfRange(cut, 2 * F0, cut.length));

        assertEquals(0, editor.trimAudio(in.getAbsolutePath(), out.getAbsolutePath(), 250, 750));
        assertArrayEquals(Arrays.copyOfRange(s, 2 * F0, 2 * F1), samples(out));
        // An end of 5000 ms lies past the file and is clamped; the kept part runs from 500 ms
        // (frame 22050) to the last sample.
        assertEquals(0, editor.trimAudio(in.getAbsolutePath(), out.getAbsolutePath(), 500, 5000));
        assertArrayEquals(Arrays.copyOfRange(s, 2 * 22050, s.length), samples(out));
        // Markers 0 and 0 select the whole file, so trim returns the input unchanged.
        assertEquals(0, editor.trimAudio(in.getAbsolutePath(), out.getAbsolutePath(), 0, 0));
        assertArrayEquals(s, samples(out));
    }

    @Test
    public void eachFilterChangesOnlyItsRange() throws Exception {
        short[] s = decode(AppRun.wav(new File(mCache, "in.wav"), 1, 44100, 2));
        // The parameters are set once for all twelve filters; filter only resets the range and the
        // previous output.
        mModel.mEqualizerBands = new int[]{6, 10, 6, 0, 0};
        mModel.mEchoDelay = 0.1f;
        mModel.mEchoDecay = 0.5f;
        mModel.mGain = 20;
        mModel.mPitchFactor = 2;
        mModel.mReverbRoomSize = mModel.mReverbWet = mModel.mReverbDry = mModel.mReverbDamping = mModel.mReverbWidth = 0.5f;
        mModel.mTimeStretchFactor = 2;
        mModel.mCompThreshold = -30;
        mModel.mLimiterCeiling = -20;
        mModel.mLimiterThreshold = -30;
        mModel.mClipperThreshold = -20;
        mModel.mClipperMax = -6;
        mModel.mGateWet = 1;
        mModel.mGateBPM = 120;
        mModel.mGateBeat = 0.5f;
        for (int filter = 0; filter <= 11; filter++) {
            short[] out = filter(filter);
            // tail counts the input samples after the range; removing the unchanged head (2 * F0)
            // and tail from the output leaves the length of the processed part.
            int tail = s.length - 2 * F1, range = out.length - 2 * F0 - tail;
            // Each filter keeps the range at 44100 samples, except filter 6, which with
            // mTimeStretchFactor 2 doubles it to 88200, within 882 samples (10 ms of stereo).
            assertEquals("filter " + filter, filter == 6 ? 4 * (F1 - F0) : 2 * (F1 - F0), range, filter == 6 ? 2 * 441 : 0);
            assertArrayEquals(Arrays.copyOfRange(s, 0, 2 * F0), Arrays.copyOfRange(out, 0, 2 * F0));
            assertArrayEquals(Arrays.copyOfRange(s, 2 * F1, s.length), Arrays.copyOfRange(out, out.length - tail, out.length));
            assertFalse("filter " + filter, Arrays.equals(Arrays.copyOfRange(s, 2 * F0, 2 * F1), Arrays.copyOfRange(out, 2 * F0, 2 * F1)));
            for (int i = 2 * F0; i < 2 * F1; i++) {
                if (filter == 2) assertEquals(2 * s[i], out[i], 1);
                // Filter 11 reverses the frames but keeps each channel in place: i = 2 * F0, the
                // left channel of the first frame, maps to 2 * F1 - 2, the left channel of the
                // last frame, and for i = 2 * F0 + 1 the term 2 * (i % 2) raises the index to 2 *
                // F1 - 1.
                if (filter == 11) assertEquals(s[i], out[2 * (F0 + F1 - 1) - i + 2 * (i % 2)]);
            }
        }
        // With a stretch factor of 0, filter 6 must leave the whole file as it was.
        mModel.mTimeStretchFactor = 0;
        assertArrayEquals(s, filter(6));
    }

    @Test
    public void gateOfTwoBeatsAt60BpmKeepsTheFirstSecondOfEachTwoAndSilencesTheSecond() throws Exception {
        short[] s = decode(AppRun.wav(new File(mCache, "in.wav"), 4, 44100, 2));
        mModel.mGateWet = 1;
        mModel.mGateBPM = 60;
        mModel.mGateBeat = 2;
        // Markers 0 and 0 put the whole file in range, so the output has the input's length.
        mModel.setRangeSeekbarMinMarker(0);
        mModel.setRangeSeekbarMaxMarker(0);
        // Id 10 is started directly here, because filter would reset the range to 250..750 ms.
        mHome.startFilterProcessingTask(10, false);
        settle();
        short[] out = samples(mModel.getEditorOutput());
        assertEquals(s.length, out.length);
        for (int second = 0; second < 4; second++) {
            short[] got = Arrays.copyOfRange(out, second * 2 * 44100, (second + 1) * 2 * 44100);
            short[] kept = Arrays.copyOfRange(s, second * 2 * 44100, (second + 1) * 2 * 44100);
            // Even seconds must match the input sample for sample; odd seconds must be all zeros.
            assertArrayEquals("second " + second, second % 2 == 0 ? kept : new short[kept.length], got);
        }
    }

    @Test
    public void badInputPathFailsCleanly() {
        File missing = new File(mCache, "missing.mp3");
        mHome.startDecoderTask(missing);
        settle();
        assertFalse(new File(mCache, "recording.wav").exists());
        assertTrue(AppRun.shown(mHome) instanceof FragmentAS_Landing);

        // The filter task gets the same missing file; it must set no output and leave no file
        // ending in _filter_temp.wav.
        mModel.updateEditorInput(missing);
        mHome.startFilterProcessingTask(2, false);
        settle();
        assertNull(mModel.getEditorOutput());
        assertEquals(0, mCache.listFiles((dir, name) -> name.endsWith("_filter_temp.wav")).length);
    }

    /** Decodes through HomeActivity into the editor and returns the editor's samples. */
    private short[] decode(File in) throws Exception {
        mHome.startDecoderTask(in);
        settle();
        // In the WAV header the channel count is a 16-bit value at byte 22 and the sample rate a
        // 32-bit value at byte 24, both little-endian.
        File out = mModel.getEditorInput();
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(out.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        return samples(out);
    }

    /** Runs a filter on the editor's decoded audio over 250..750 ms as the effect dialogs' apply does. */
    private short[] filter(int id) throws Exception {
        // Once the output is cleared, a failed run leaves it null, and samples then throws instead
        // of returning the previous filter's result.
        mModel.updateEditorOutput(null);
        mModel.setRangeSeekbarMinMarker(250);
        mModel.setRangeSeekbarMaxMarker(750);
        mHome.startFilterProcessingTask(id, false);
        settle();
        return samples(mModel.getEditorOutput());
    }

    /** Waits for the tasks started so far: AsyncTask.execute runs them one after another. */
    private static void settle() {
        // This no-op task is queued after all the others and finishes last, so its FINISHED status
        // means every earlier task is done.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
        AppRun.waitUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * The first 44 bytes are skipped as the header; a trailing odd byte is dropped by the integer
     * division.
     */
    private static short[] samples(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        short[] s = new short[(bytes.length - 44) / 2];
        ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }
}
