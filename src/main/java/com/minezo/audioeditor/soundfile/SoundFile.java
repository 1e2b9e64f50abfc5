package com.minezo.audioeditor.soundfile;

public class SoundFile {

    /**
     * The native decoder opens wav, mp3, flac and ogg; DecoderTask falls back to MediaCodec,
     * which also opens the AAC family (m4a, aac, 3gp) and amr.
     */
    private static final String[] SUPPORTED_EXTENSIONS = {
            "wav", "mp3", "flac", "ogg", "m4a", "aac", "3gp", "amr"};

    /**
     * Holds no state, so it is never instantiated.
     */
    private SoundFile() {
    }

    /**
     * Returns the shared array itself, so callers must not change it.
     */
    public static String[] getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }
}
