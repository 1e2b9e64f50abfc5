/*
 * Records 16-bit PCM at 44100 Hz from the chosen audio source into a WAV file, optionally playing
 * a background track through MediaPlayer meanwhile. getInstanse builds the recorder, and
 * setOutputFile and prepare() open the file, write a 44-byte header and size the read buffer.
 * start() launches a worker thread that reads each buffer, applies any mic gain, appends it and
 * hands the samples to a waveform listener. pause() and stop() end that thread through
 * mShouldContinue before patching the header, and resume() appends after the existing data. The
 * worker thread, the stop listener and the background flags are static, so instances share them.
 */
package com.minezo.audioeditor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.util.Log;

import com.minezo.audioeditor.asInterface.vo_Recorder_Interface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records stereo or mono (as the channel mask asks) 16-bit PCM into a WAV file. The header is
 * written with zero sizes in prepare() and the real sizes are filled in on pause() and stop().
 */
public class WavAudioRecorder {
    /**
     * Only one rate is listed, so the loop in getInstanse builds exactly one recorder.
     */
    private final static int[] sampleRates = new int[]{44100};
    public static Handler mHandler = new Handler();
    /**
     * Set to AudioRecorder by getInstanse; the worker forwards samples to the waveform listener
     * only while it holds that value.
     */
    public static int mRecorderType;
    public static Runnable mSelfDestroyRunnable;
    static float MAX_VOLUME = 1.1f;
    private static int AudioRecorder = 0, OverDubRecorder = 1;
    private static vo_Recorder_Interface voRecordListner;
    private static String TAG = "WavAudioRecorder";
    private static boolean mBackgroundEnabled;
    private static boolean mBackgroundPlaybackPaused;
    private static float mBackgroundVolume = 0.5f;
    private static Thread mThread;
    private static final int TIMER_INTERVAL = 60;
    /**
     * Cleared by stop() and pause() before they join the worker, so its loop exits after the
     * buffer it is on; atomic because the worker thread reads it.
     */
    private final AtomicBoolean mShouldContinue = new AtomicBoolean(false);
    private boolean mStopOnCompletion = false;
    private boolean mSetLoop = false;
    private AudioDataReceivedListener mListener;
    private State state;
    private AudioRecord audioRecorder = null;
    private File recordfile = null;
    private short bSamples = 16;
    private short nChannels = 2;
    private int sRate;
    private int mAudioSource;
    private int mAudioFormat;
    private int mChannelConfig;
    private int mPeriodInFrames;
    private int mBufferSize;
    /**
     * Sized in prepare() to one period of frames; each worker pass reads, writes and reports
     * exactly this many bytes.
     */
    private byte[] buffer;
    /**
     * Count of audio bytes written after the 44-byte header; it feeds the two size fields that
     * pause() and stop() patch.
     */
    private int payloadSize;
    private MediaPlayer mPlayer;
    private File mBackgroundFile;
    /**
     * Playback position saved by pauseBackgroundMusic, so resumeBackgroundMusic can continue the
     * track where it stopped.
     */
    private int mResumeFrom;
    private RandomAccessFile randomAccessWriter;
    /**
     * Gain factor from setMicGain; 0 means samples are written unchanged, and stop() resets it to
     * 0.
     */
    float mMicGain;

    private WavAudioRecorder(int sampleRate, int channelConfig, int audioFormat) {
        // Only these four sources are taken from the shared setting; any other value falls back to
        // DEFAULT.
        if (AudioShop_Constants.audioSource == MediaRecorder.AudioSource.DEFAULT ||
                AudioShop_Constants.audioSource == MediaRecorder.AudioSource.MIC ||
                AudioShop_Constants.audioSource == MediaRecorder.AudioSource.CAMCORDER ||
                AudioShop_Constants.audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION) {
            mAudioSource = AudioShop_Constants.audioSource;
        } else {
            mAudioSource = MediaRecorder.AudioSource.DEFAULT;
        }

        this.sRate = sampleRate;
        this.mAudioFormat = audioFormat;
        this.mChannelConfig = channelConfig;
        // CHANNEL_IN_MONO gives one channel; every other mask is treated as two.
        nChannels = (short) (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
        // Frames per 60 ms period: 44100 * 60 / 1000 = 2646.
        mPeriodInFrames = sampleRate * TIMER_INTERVAL / 1000;
        // For stereo this is 2646 * 2 * 2 * 16 / 8 = 21168 bytes, twice one period of 16-bit
        // frames; mono gives 10584.
        mBufferSize = mPeriodInFrames * 2 * nChannels * bSamples / 8;
        // When the platform minimum is larger, the buffer is raised to it and the period is
        // recomputed from it, e.g. a stereo minimum of 32000 bytes gives 32000 / 8 = 4000 frames.
        if (mBufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                audioFormat)) {
            // Check to make sure buffer size is not smaller than the smallest
            // allowed one
            mBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                    audioFormat);
            // Set frame period and timer interval accordingly
            mPeriodInFrames = mBufferSize / (2 * bSamples * nChannels / 8);
        }
        state = State.REC_INITIALIZED;
    }

    /**
     * Builds a recorder for the given channel mask, resets the background-track settings and
     * stores the listener that is called when the track ends. The constructor leaves the state at
     * REC_INITIALIZED, so the loop ends only when sampleRates runs out, here after one pass.
     */
    public static WavAudioRecorder getInstanse(FragmentAS_Recorder listner, int channelConfig) {
        WavAudioRecorder result = null;
        int i = 0;
        int moreSampleRates = 0;
        mBackgroundEnabled = false;
        mBackgroundPlaybackPaused = false;
        mBackgroundVolume = 0.5f;
        do {
            result = new WavAudioRecorder(sampleRates[i], channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            i++;
            moreSampleRates = (i < sampleRates.length) ? 1 : 0;
        }
        while ((result.getState() != State.REC_PREPARED) & (moreSampleRates != 0));
        voRecordListner = listner;
        mRecorderType = AudioRecorder;

        return result;
    }

    public State getState() {
        return state;
    }

    public void EnableBackgroundFile(boolean b) {
        mBackgroundEnabled = b;
    }

    /**
     * Stores the track and its settings for the next start(); the track plays only if
     * EnableBackgroundFile(true) was also called.
     */
    public void setBackgroundFile(File f, float volume, boolean loop, boolean stopOnComplete, boolean overWriteEnable) {
        this.mBackgroundFile = f;
        this.mBackgroundVolume = volume;
        this.mStopOnCompletion = stopOnComplete;
        this.mSetLoop = loop;
    }


    public void setOutputFile(File argPath) {
        try {
            // The path is taken only in REC_INITIALIZED; in any other state the call is ignored
            // and the state is left unchanged.
            if (state == State.REC_INITIALIZED) {
                recordfile = argPath;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "Unknown error occurred while setting mEditorOutput path");
            }
            state = State.REC_ERROR;
        }
    }

    public void setMicGain(float progress) {
        // Maps a progress value to a gain factor, e.g. 25 becomes 2.5 and 10 becomes 1.0.
        mMicGain = progress / (10.0f);
    }

    public void setRecordWaveformListner(AudioDataReceivedListener listener) {
        this.mListener = listener;
    }

    /**
     * @return returns the following status codes: 0 for successful preparation,
     * -1 for unknown error, -2 if the microphone is not available, -3 for AudioRecord
     * not initialized
     */
    public int prepare() {
        // The real recorder is built before the availability probe, which opens its own
        // short-lived AudioRecord on the same source.
        audioRecorder = new AudioRecord(mAudioSource, sRate, mChannelConfig,
                mAudioFormat, mBufferSize);

        if (!validateMicAvailability())
            return AudioShop_Constants.AUDIO_RECORD_BUSY;

        // If the constructor could not claim the source, prepare stops here and no file is
        // touched.
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord initialization failed");
            return AudioShop_Constants.AUDIO_RECORD_NOT_INITIALIZED;
        }

        // Only the presence of the effect is checked and logged; recording goes on either way.
        if (NoiseSuppressor.create(audioRecorder.getAudioSessionId()) == null) {
            Log.e(TAG, " NoiseSuppressor not present");
        }
        else
        {
            Log.e(TAG, "NoiseSuppressor enabled!");
        }

        try {
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED && recordfile != null) {
                // RandomAccessFile writes numbers big-endian, so each numeric field below is
                // byte-reversed to give the little-endian values WAV needs.
                randomAccessWriter = new RandomAccessFile(recordfile, "rw");
                randomAccessWriter.setLength(0); // Set file length to
                // 0, to prevent unexpected
                // behavior in case the file
                // already existed
                randomAccessWriter.writeBytes("RIFF");
                randomAccessWriter.writeInt(0); // Final file size not known
                // yet, write 0
                randomAccessWriter.writeBytes("WAVE");
                randomAccessWriter.writeBytes("fmt ");
                randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk
                // size,
                // 16
                // for
                // PCM
                randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
                // 1
                // for
                // PCM
                randomAccessWriter.writeShort(Short.reverseBytes(nChannels));// Number
                // of
                // channels,
                // 1
                // for
                // mono,
                // 2
                // for
                // stereo
                randomAccessWriter.writeInt(Integer.reverseBytes(sRate)); // Sample
                // rate
                randomAccessWriter.writeInt(Integer.reverseBytes(sRate * nChannels
                        * bSamples / 8)); // Byte rate,
                // SampleRate*NumberOfChannels*BitsPerSample/8
                randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels
                        * bSamples / 8))); // Block align,
                // NumberOfChannels*BitsPerSample/8
                randomAccessWriter.writeShort(Short.reverseBytes(bSamples)); // Bits
                // per
                // sample
                randomAccessWriter.writeBytes("data");
                // The header ends at byte 44; the RIFF size sits at offset 4 and this data size at
                // offset 40, the offsets pause() and stop() seek to.
                randomAccessWriter.writeInt(0); // Data chunk size not known
                // yet, write 0
                buffer = new byte[mPeriodInFrames * bSamples / 8 * nChannels];

                // For stereo at 2646 frames the buffer above is 2646 * 16 / 8 * 2 = 10584 bytes,
                // half of mBufferSize.
                payloadSize = 0;
            } else {
                Log.e(TAG, "prepare() method called on illegal state");
                release();
                state = State.REC_ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "Unknown error occured in prepare()");
            }
            state = State.REC_ERROR;
            return AudioShop_Constants.AUDIO_RECORD_ERROR;
        }
        state = State.REC_PREPARED;
        return AudioShop_Constants.AUDIO_RECORD_SUCCESS;
    }

    /**
     * Probes the source with a throwaway stereo recorder: the source counts as unavailable if the
     * probe is not stopped on creation, fails to initialize, or does not enter RECORDING after
     * startRecording(). The probe is released in finally so it does not keep the source.
     */
    private boolean validateMicAvailability() {
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(mAudioSource, sRate, AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        try {

            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;

            }
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                    available = false;

                }
                recorder.stop();
            } else
                available = false;
        } finally {
            recorder.release();
        }
        return available;
    }

    /**
     * Releases the resources associated with this class
     */
    public void release() {
        // The file and AudioRecord are closed in every state but RECORDING, whose worker still
        // uses them.
        if (state != State.REC_RECORDING) {
            try {
                if (randomAccessWriter != null)
                    randomAccessWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing Recorder file");
            }
            if (audioRecorder != null) {
                audioRecorder.release();
                audioRecorder = null;
            }
        }
        // The state becomes REC_RELEASED even when RECORDING kept the file and AudioRecord open.
        state = State.REC_RELEASED;
    }

    /**
     * Resets the recorder to the INITIALIZED state, unless it is in the
     * ERROR state. In case of exceptions the class is set to the ERROR state.
     */
    public void reset() {
        try {
            // Only the state changes; the open file and AudioRecord are left as they are.
            if (state != State.REC_ERROR) {
                state = State.REC_INITIALIZED;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            state = State.REC_ERROR;
        }
    }

    /**
     * Starts the recording, and sets the state to RECORDING. Call after
     * prepare().
     */
    public void start() {
        if (state != State.REC_PREPARED) {
            Log.e(TAG, "start() called on illegal state");
            state = State.REC_ERROR;
        } else {
            // Set before the worker runs, so a stop() or pause() right after start() ends it.
            state = State.REC_RECORDING;
            mShouldContinue.set(true);
            // While recording, the worker uses audioRecorder and randomAccessWriter; pause() and
            // stop() touch them only after endThread() has joined it.
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Recording begins on the worker thread, so start() returns without waiting
                    // for the first buffer.
                    audioRecorder.startRecording();
                    try {
                        while (mShouldContinue.get()) {

                            audioRecorder.read(buffer, 0, buffer.length); // Fill
                            // buffer
                            if (mMicGain != 0) {
                                // With a gain set, a scaled copy is written; the unscaled buffer
                                // still goes to the waveform listener below.
                                randomAccessWriter.write(adjustVolume(buffer, mMicGain));
                            } else {
                                randomAccessWriter.write(buffer); // Write buffer to file
                            }
                            // The full buffer length is counted on each pass.
                            payloadSize += buffer.length;
                            // Reads the bytes as little-endian 16-bit samples, two bytes each, for
                            // the waveform listener; stereo frames arrive interleaved.
                            short buffReadable[] = new short[buffer.length / 2];
                            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffReadable);
                            if (mRecorderType == AudioRecorder && mListener != null) {
                                mListener.onAudioDataReceived(buffReadable);
                            }

                        }
                    } catch (IOException e) {
                        // An I/O failure ends the worker while the state stays REC_RECORDING, so
                        // stop() or pause() is still accepted.
                        Log.e(TAG, "Error occurred. Recording is aborted");
                        e.printStackTrace();
                    }
                }
            });
            mThread.start();
            // The background track starts on the caller's thread, after the worker has been
            // launched.
            if (mBackgroundEnabled) {
                startBackgroundMusic(mBackgroundFile);
            }
        }
    }

    /**
     * The loop ends through mShouldContinue; the header is patched and the file closed only once
     * the worker has written its last buffer.
     */
    private static void endThread() {
        // mThread is static, so this joins the worker of the most recent start() on any instance.
        if (mThread == null) return;
        mThread.interrupt();
        try {
            // Blocks the caller until the worker finishes its current read and write and sees
            // mShouldContinue cleared.
            mThread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread can still see it.
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    public boolean validateRecordedFile() {
        // A file that holds only the 44-byte header also passes, since its length is above zero.
        return recordfile.exists() && recordfile.length() > 0;
    }

    /**
     * Scales each little-endian 16-bit sample by volume and clamps the result to the short range.
     */
    private byte[] adjustVolume(byte[] audioSamples, float volume) {
        byte[] array = new byte[audioSamples.length];
        for (int i = 0; i < array.length; i += 2) {
            // convert byte pair to int
            short buf1 = audioSamples[i + 1];
            short buf2 = audioSamples[i];

            buf1 = (short) ((buf1 & 0xff) << 8);
            buf2 = (short) (buf2 & 0xff);

            // Casting through short makes the pair signed: bytes 0x00, 0xC0 give -16384.
            int res = (short) (buf1 | buf2);
            // Truncates toward zero; e.g. 16384 at volume 2.5 gives 40960, which the next step
            // clamps to 32767.
            res = (int) (res * volume);

            // convert back
            if (res > Short.MAX_VALUE)
                res = Short.MAX_VALUE;
            else if (res < Short.MIN_VALUE)
                res = Short.MIN_VALUE;

            // Low byte first, then high byte, keeping the little-endian order of the input.
            array[i] = (byte) res;
            array[i + 1] = (byte) (res >> 8);

        }
        return array;
    }

    /**
     * Stops the recording, and sets the state to STOPPED. In case of further
     * usage, a reset is needed. Also finalizes the sizes in the wave header.
     */
    public void stop() {
        // Cleared before the state check, so the worker is told to end even when stop() is called
        // in another state.
        mShouldContinue.set(false);
        if (state == State.REC_RECORDING) {
            endThread();
            // AudioRecord is stopped only after the worker has joined, since the worker reads from
            // it until then.
            audioRecorder.stop();
            mMicGain = 0;
            if (mBackgroundEnabled) {
                stopBackgroundMusic();
                mBackgroundPlaybackPaused = false;
            }

            try {
                // e.g. 10584 bytes of audio give a RIFF size of 36 + 10584 = 10620.
                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));

                randomAccessWriter.seek(40); // Write size to Subchunk2Size
                // field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
                state = State.REC_ERROR;
            }

            state = State.REC_STOPPED;
        } else {
            Log.e(TAG, "stop() called on illegal state");
            state = State.REC_ERROR;
        }
    }

    /**
     * Ends the worker like stop() but keeps mMicGain, and pauses the background track at its
     * position so resume() can continue both.
     */
    public void pause() {
        mShouldContinue.set(false);
        if (state == State.REC_RECORDING) {
            endThread();
            audioRecorder.stop();

            if (mBackgroundEnabled) {
                pauseBackgroundMusic();
                mBackgroundPlaybackPaused = true;
            }

            // Sizes are patched on every pause, so the header matches everything recorded so far.
            try {
                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));

                randomAccessWriter.seek(40); // Write size to Subchunk2Size
                // field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
                state = State.REC_ERROR;
            }

            state = State.REC_PAUSED;
        } else {
            Log.e(TAG, "stop() called on illegal state");
            state = State.REC_ERROR;
        }
    }

    /**
     * Moves back to REC_PREPARED so start() accepts it, reusing the open file, AudioRecord and
     * buffer from prepare().
     */
    public void resume() {
        if (state == State.REC_PAUSED) {

            state = State.REC_PREPARED;
            try {
                // Patching the header left the pointer at byte 44, so it is moved to the end;
                // otherwise new audio would overwrite the start of the recording.
                randomAccessWriter.seek(randomAccessWriter.length());
            } catch (IOException e) {
                e.printStackTrace();
            }

            start();
            // The track resumes only if pause() paused it; stop() clears this flag.
            if (mBackgroundEnabled && mBackgroundPlaybackPaused) {
                resumeBackgroundMusic();
            }

        } else {
            Log.e(TAG, "Resume() called on illegal state");
            state = State.REC_ERROR;
        }
    }

    public enum State {
        REC_INITIALIZED, REC_PREPARED, REC_READY, REC_RECORDING, REC_PAUSED, REC_ERROR, REC_STOPPED, REC_RELEASED
    }

    /**
     * Plays the file through a new MediaPlayer at a level derived from mBackgroundVolume; with
     * mStopOnCompletion set, the end of the track asks the listener from getInstanse to stop the
     * recorder.
     */
    private void startBackgroundMusic(File file) {
        if (file == null)
            return;
        mPlayer = new MediaPlayer();
        try {
            FileInputStream fs = new FileInputStream(file);
            mPlayer.setDataSource(fs.getFD());
            mPlayer.prepare();
            mPlayer.setLooping(mSetLoop);
            // The level is mapped logarithmically: a setting of 0.1 gives ln(1.0) = 0, so the
            // player volume is 1 - 0 = 1.
            final float log1 =
                    (float) (Math.log(MAX_VOLUME - mBackgroundVolume) / Math.log(MAX_VOLUME));
            mPlayer.setVolume(1 - log1, 1 - log1);
            mPlayer.start();
        } catch (IOException e) {
            // A failed prepare is only logged; the completion listener below is still attached.
            Log.e(TAG, "prepare() failed");
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mStopOnCompletion) {
                    voRecordListner.stopRecorderRemote();
                }
            }
        });
    }

    private void pauseBackgroundMusic() {
        if ((mPlayer != null) && (mPlayer.isPlaying())) {
            mPlayer.pause();
            // The position is saved only when the track was actually playing.
            mResumeFrom = mPlayer.getCurrentPosition();
        }
    }

    private void resumeBackgroundMusic() {
        if ((mPlayer != null) && (!mPlayer.isPlaying())) {
            // Seeks back to the saved position and applies the same level as at start.
            mPlayer.seekTo(mResumeFrom);
            // logarithmic volume scaling of the background volume
            final float log1 =
                    (float) (Math.log(MAX_VOLUME - mBackgroundVolume) / Math.log(MAX_VOLUME));
            mPlayer.setVolume(1 - log1, 1 - log1);
            mPlayer.start();
        }
    }

    /**
     * The player is released and dropped, so a later pause or resume finds no track until start()
     * builds a new one.
     */
    private void stopBackgroundMusic() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
    }
}
