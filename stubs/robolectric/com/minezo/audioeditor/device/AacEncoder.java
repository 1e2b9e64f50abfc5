// Stand-in for the device's AAC encoder (audio/mp4a-latm): Robolectric's ShadowMediaCodec runs it,
// handing each input buffer on unchanged (no real AAC compression); Robolectric's ShadowMediaMuxer
// then writes the samples to the output file.
package com.minezo.audioeditor.device;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

final class AacEncoder {
    private static final int BUFFER_SIZE = 16384;

    static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (ByteBuffer in, ByteBuffer out) -> out.put(in)));
    }

    private AacEncoder() {
    }
}
