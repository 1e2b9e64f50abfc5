package com.minezo.audioeditor;

public final class AudioUtils {
    // Length in milliseconds of inputLength bytes of audio
    public static int calculateAudioLength(int inputLength, int sampleRateInHz, int bytesPerSample) {
        return (int) ((long) (inputLength / bytesPerSample) * 1000 / sampleRateInHz);
    }
}
