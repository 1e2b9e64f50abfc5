// Stand-in for the device's microphone behind AudioRecord (in place of Robolectric's
// ShadowAudioRecord, whose minimum buffer size is no whole number of stereo frames): a minimum
// buffer of 20 ms, and reads that carry a plain 440 Hz test tone as 16-bit PCM, paced at the
// recording's real rate from each start, in the channels the AudioRecord asks for.
package com.minezo.audioeditor.device;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    @RealObject
    private AudioRecord mRecord;
    private long mStartMs = -1;
    private long mFrames;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return sampleRateInHz / 50 * channelCount * 2;
    }

    @Implementation
    protected synchronized int native_start(int syncEvent, int sessionId) {
        // A microphone delivers only while it records: the pacing starts again with each start.
        mStartMs = -1;
        mFrames = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected synchronized int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                                         boolean isBlocking) {
        int channels = mRecord.getChannelCount();
        int rate = mRecord.getSampleRate();
        int frames = sizeInBytes / (2 * channels);
        if (mStartMs < 0) mStartMs = System.currentTimeMillis();
        for (int i = 0; i < frames; i++, mFrames++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * mFrames / rate));
            for (int c = 0; c < channels; c++) {
                int at = offsetInBytes + (i * channels + c) * 2;
                audioData[at] = (byte) sample;
                audioData[at + 1] = (byte) (sample >> 8);
            }
        }
        // The recorder thread is a real one: wait until the delivered sound has had its real time.
        long due = mStartMs + mFrames * 1000 / rate - System.currentTimeMillis();
        if (due > 0) {
            try {
                Thread.sleep(due);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return frames * 2 * channels;
    }
}
