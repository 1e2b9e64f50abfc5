/*
 * Declares native methods, bound through JNI, for the editor's effects, volume change, decoding,
 * mixing, cutting, trimming and encoding. Most Filter methods take an input path, an output path,
 * start and end positions, effect parameters and a preview flag, and return an int from native
 * code. The Filter and SuperPowered methods are static, while the rest are instance methods
 * reached through the getInstance singleton.
 */
package com.minezo.audioeditor;

public class AudioShopNative {
    /**
     * Eagerly created instance; the private constructor makes it the only one, and it is needed to
     * call the non-static natives such as cutAudio or encodeFile.
     */
    private static final AudioShopNative ourInstance = new AudioShopNative();

    public static AudioShopNative getInstance() {
        return ourInstance;
    }

    private AudioShopNative() {
    }

    /**
     * JNI binds each native by package, class and method name, so renaming any of them requires
     * matching exported symbols in the native library.
     */
    public static native int FilterClipper(String input, String output, int start, int end, float threshold, float maximum, boolean preview);

    public static native int FilterCompressor(String input, String output, int start, int end, float inputGain, float outputGain, float wet, float attack, float release, float threshold, boolean preview);

    /**
     * Takes the band values as an int[]; AudioShopViewModel.mEqualizerBands holds an int[] of this
     * type, empty by default.
     */
    public static native int FilterEQ(String input, String output, int start, int end, int[] bands, boolean preview);

    public static native int FilterEcho(String input, String output, int start, int end, float delay, float decay, float bpm, boolean preview);

    public static native int FilterFlanger(String input, String output, int start, int end, float wet, float depth, float lfo, boolean preview);

    public static native int FilterGain(String input, String output, int start, int end, float gain, boolean preview);

    public static native int FilterGate(String input, String output, int start, int end, float wet, float bpm, float beat, boolean preview);

    public static native int FilterLimiter(String input, String output, int start, int end, float threshold, float ceiling, float release, boolean preview);

    public static native int FilterPitchShifting(String input, String output, int start, int end, int pitch, boolean preview);

    public static native int FilterResample(String input, String output, int start, int end, int sampleRate, boolean preview);

    public static native int FilterReverb(String input, String output, int start, int end, float dry, float wet, float roomSize, float damping, float width, boolean preview);

    public static native int FilterReverse(String input, String output, int start, int end, boolean preview);

    public static native int FilterTimeStretch(String input, String output, int start, int end, float factor, boolean preview);

    public static native int SuperPoweredChangeVolume(String input, String output, float volume);

    public static native int SuperPoweredEffectProcessStop();

    public static native int SuperPoweredWavDecder(String input, String output);

    /**
     * Unlike the static filters above, this and the methods below are instance natives, so they
     * must be called on getInstance().
     */
    public native int AutoTune(String input, String output, String extra, int start, int end, int mode, boolean preview);

    public native int SuperPoweredScoreRangeMixer(String input1, String input2, String output, String work, float level1, float level2, float level3, int start, int end, int mode, boolean flag1, boolean flag2);

    public native int cutAudio(String input, String output, int start, int end);

    public native void destroyEncoder();

    public native void encodeFile(String input, String output);

    public native void initEncoder(int channels, int sampleRate, int bitRate, int mode, int quality);

    public native int trimAudio(String input, String output, int start, int end);
}
