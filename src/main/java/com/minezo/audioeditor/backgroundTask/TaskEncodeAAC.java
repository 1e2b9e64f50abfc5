/*
 * Encodes a 16-bit PCM WAV into AAC-LC inside an MPEG-4 file on the background thread.
 * doInBackground reads the WAV header, configures a MediaCodec encoder and a MediaMuxer, then runs
 * one loop. The loop feeds PCM chunks into input buffers, stamped from the frame count, and writes
 * encoded buffers to the muxer track once the codec reports its output format. It returns 0 when
 * the end-of-stream buffer comes out and -1 on any failure or cancellation; EncodeTask turns these
 * into completion or a WAV retry.
 */
package com.minezo.audioeditor.backgroundTask;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.minezo.audioeditor.HomeActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <h1>TaskEncodeAAC</h1>
 * Is an Asynchronous Android Task that encodes the editor's WAV audio
 * to AAC in an MP4 (.m4a) file using the Android MediaCodec encoder
 */

public class TaskEncodeAAC extends EncodeTask {

    public static String TAG = "ENCODER_AAC";
    /**
     * Each dequeue waits at most 10 ms, so the loop checks isCancelled regularly.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Bit rate in bits per second, passed straight to KEY_BIT_RATE.
     */
    private int mBitRate;

    // Without a working AAC encoder the host saves the audio as WAV instead.
    public TaskEncodeAAC(HomeActivity homeActivity, File inputFile, File outputFile, int bitRate) {
        super(homeActivity, inputFile, outputFile, true);
        this.mBitRate = bitRate;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        try (DataInputStream in = TaskEncodeWAV.openWav(mInputFile)) {
            TaskEncodeWAV.WavInfo info = TaskEncodeWAV.readHeader(in);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, info.sampleRate, info.channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            // Matches the 16384-byte chunk size used below.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer is created here but only started once the codec's output format is known.
            muxer = new MediaMuxer(mOutputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int frameSize = 2 * info.channels;
            // Chunk size rounded down to whole frames. Mono and stereo keep 16384, while six
            // channels with 12-byte frames give 16380.
            byte[] chunk = new byte[16384 - 16384 % frameSize];
            // Bytes of PCM still to feed to the codec.
            long left = info.dataSize;
            long frames = 0;
            int track = -1;
            boolean inputDone = false;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (!isCancelled()) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        // Takes the smallest of the chunk, the codec buffer and what is left, then
                        // trims to whole frames so no frame is split.
                        int size = (int) Math.min(Math.min(chunk.length, buffer.capacity()), left);
                        size -= size % frameSize;
                        // Timestamp from the frames already fed; for example, 44100 frames at
                        // 44100 Hz give 1000000 us.
                        long presentationUs = frames * 1000000L / info.sampleRate;
                        // With nothing left, an empty buffer flagged end-of-stream is queued,
                        // stamped after the last frame.
                        if (size <= 0) {
                            codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            in.readFully(chunk, 0, size);
                            // clear resets position and limit so the put starts at the buffer's
                            // beginning.
                            buffer.clear();
                            buffer.put(chunk, 0, size);
                            codec.queueInputBuffer(index, 0, size, presentationUs, 0);
                            left -= size;
                            frames += size / frameSize;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                // The format change arrives before any encoded data, and addTrack must come before
                // muxer.start.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer encoded = codec.getOutputBuffer(index);
                    // The codec config (the AudioSpecificConfig) reaches the muxer through the output format.
                    if (track >= 0 && bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Position and limit narrow the buffer to the valid bytes that
                        // writeSampleData reads.
                        encoded.position(bufferInfo.offset);
                        encoded.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(track, encoded, bufferInfo);
                    }
                    // Every dequeued buffer is released, written or skipped, so the codec can
                    // reuse it.
                    codec.releaseOutputBuffer(index, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Stopping the muxer finishes the MP4 file before success is returned.
                        muxer.stop();
                        return 0;
                    }
                }
            }
            // Leaving the loop only happens on cancellation, which goes down the failure path.
            throw new IOException("Cancelled");
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers codec and muxer errors such as IllegalStateException.
            Log.e(TAG, "Encoding failed " + e);
            return -1;
        } finally {
            // Releases run on every path. A muxer release error is only logged, so it can't
            // replace the returned result.
            if (codec != null) codec.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Muxer release " + e);
                }
            }
        }
    }

}
