package com.minezo.audioeditor.backgroundTask;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;

import com.minezo.audioeditor.AudioShopNative;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.HomeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.commons.io.FileUtils;

/**
 * <h1> DecoderTask </h1>
 * Is an Asynchronous Native Android Task that run on Android Background Processor
 * to decode the selected input audio from media picker
 * using the SuperPowered decoder, falling back to the Android MediaCodec decoder
 */

public class DecoderTask extends AsyncTask<String, Integer, String> {

    public static String TAG = "DECODER";


    private String inputFile;
    private String tmpFile;
    private String outputFile;
    private RandomAccessFile randomAccessWriter;


    /**
     * Only a weak reference to the activity is kept, so a running task does not hold a finished
     * activity in memory.
     */
    public DecoderTask(HomeActivity homeActivity, String inputFile, String outputFile, String tmpFile) {
        super();
        this.homeActivityWeakReference = new WeakReference<>(homeActivity);
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.tmpFile = tmpFile;


    }
    @Override
    protected void onPreExecute() {

        HomeActivity mHomeActivity = homeActivityWeakReference.get();
        // Returns early when the activity is gone or finishing; doInBackground still runs
        // afterwards.
        if (mHomeActivity == null || mHomeActivity.isFinishing()) {
            return;
        }
        AudioShopViewModel model =  mHomeActivity.getActivityViewModel();
        if ( model == null) { return; }
        super.onPreExecute();
    }


    @Override
    public String doInBackground(String... param) {

        // The native call returns -1 on failure; any other value is treated as success.
        int successCheck = loadWorkspaceSuperPowered(inputFile, outputFile);

        if (isCancelled()) {
            return null;
        }

        // Cancellation is checked between every long step so a cancelled task returns null and
        // onCancelled cleans up instead of onPostExecute.
        if (successCheck == -1) {
            // SuperPowered decoder failed: decode to a temporary wav with MediaCodec
            // and run SuperPowered on that file

            successCheck = loadWorkspaceMediaFw(tmpFile);
            if (successCheck == -1) {
                return null;
            }

            if (isCancelled()) {
                return null;
            }
            // The second native pass must succeed too, or onPostExecute reports the failure.
            if (loadWorkspaceSuperPowered(tmpFile, outputFile) == -1) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }
        }
        return "Done";
    }



    /**
     * Decodes the first audio track of inputFile into a 16-bit PCM wav at wavFile. Returns -1 when
     * no audio track is found or on an I/O error, which is logged.
     */
    private int loadWorkspaceMediaFw(String wavFile) {
        int totalByteRead = 0;
        int inputIndex = -1;
        byte[] chunk;

        MediaFormat format = null;
        MediaCodec mediaDecoder = null;
        MediaExtractor mediaExtractor = null;
        ByteBuffer[] mRawInputBuffers;
        ByteBuffer[] mRawOutputBuffers;
        boolean readyForInput = true;
        boolean inputDone = false;

        MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(inputFile);

            int trackCount = mediaExtractor.getTrackCount();

            int mAudioTrackIndex;
            for (mAudioTrackIndex = 0; mAudioTrackIndex < trackCount; ++mAudioTrackIndex) {
                format = mediaExtractor.getTrackFormat(mAudioTrackIndex);

                // Only the first track whose MIME type starts with "audio/" is selected.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    mediaExtractor.selectTrack(mAudioTrackIndex);
                    break;
                }
            }

            if (format == null) {
                Log.e(TAG, "Can not detect format");
                return -1;
            }

            // The loop ran to the end without a match, so no audio track was selected.
            if (mAudioTrackIndex == trackCount) {
                Log.e(TAG, "No audio track found in " + inputFile);
                return -1;
            }

            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int samplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            mediaDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            mediaDecoder.configure(format, null, null, 0);
            mediaDecoder.start();
            mRawInputBuffers = mediaDecoder.getInputBuffers();
            mRawOutputBuffers = mediaDecoder.getOutputBuffers();

            randomAccessWriter = new RandomAccessFile(wavFile, "rw");
            // The header is written with zero sizes first; the real sizes are patched in once the
            // data length is known.
            wavHeaderWriter( randomAccessWriter, (short)channelCount, samplingRate );

            while (!isCancelled()) {

                // Both dequeue calls wait at most 10000 microseconds (10 ms), so the loop keeps
                // rechecking isCancelled. Once end of stream is queued, only output is dequeued.
                inputIndex = inputDone ? -1 : mediaDecoder.dequeueInputBuffer(10000L);
                if (inputIndex >= 0) {
                    int inputSize = mediaExtractor.readSampleData(mRawInputBuffers[inputIndex], 0);
                    // skip the 2-byte AAC codec config sample at the start
                    if (readyForInput && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm") && inputSize == 2) {
                        // This sample is skipped without queueing it, and the input buffer index
                        // just obtained is not returned to the codec.
                        mediaExtractor.advance();
                    } else if (inputSize < 0) {
                        // A negative size means the extractor has no more samples, so end of
                        // stream is signalled; the loop goes on draining the decoder's output
                        // until the buffer that carries the end-of-stream flag.
                        mediaDecoder.queueInputBuffer(inputIndex, 0, 0, -1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        mediaDecoder.queueInputBuffer(inputIndex, 0, inputSize, mediaExtractor.getSampleTime(), 0);
                        mediaExtractor.advance();
                    }

                    readyForInput = false;
                }
                int outIndex = mediaDecoder.dequeueOutputBuffer(mInfo, 10000L);
                // A new array is allocated each pass, sized from the last BufferInfo, even when no
                // output is ready.
                chunk = new byte[mInfo.size];
                if (outIndex >= 0) {
                    ByteBuffer buffer = mRawOutputBuffers[outIndex];
                    buffer.get(chunk);
                    ((Buffer) buffer).clear();

                    totalByteRead += chunk.length;
                    randomAccessWriter.write(chunk, 0, chunk.length);

                    mediaDecoder.releaseOutputBuffer(outIndex, false);

                    if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;

                } else {
                    // The cached output buffer array must be refreshed before it is indexed again.
                    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        mRawOutputBuffers = mediaDecoder.getOutputBuffers();
                    }
                }
            }
            // RIFF size is the data length plus the 36 header bytes after this field, e.g. 1000
            // data bytes give 1036. WAV fields are little-endian, hence reverseBytes.
            randomAccessWriter.seek(4); // Write size to RIFF header
            randomAccessWriter.writeInt(Integer.reverseBytes(36+totalByteRead));

            // Offset 40 is the data chunk size in the 44-byte header laid out by wavHeaderWriter.
            randomAccessWriter.seek(40); // Write size to Data Chunks
            randomAccessWriter.writeInt(Integer.reverseBytes(totalByteRead));

            // release everything
            randomAccessWriter.close();
            mediaExtractor.release();
            mediaDecoder.stop();
            mediaDecoder.release();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    private int loadWorkspaceSuperPowered(String inputFile, String outputFile) {
        return AudioShopNative.SuperPoweredWavDecder(inputFile, outputFile);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Partial files are deleted only when the MediaCodec path had opened the writer.
        if (randomAccessWriter != null) {
            try {
                randomAccessWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtils.deleteQuietly(new File(tmpFile));
            FileUtils.deleteQuietly(new File(outputFile));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The temporary wav is deleted on every completion, even when the activity is gone.
        FileUtils.deleteQuietly(new File(tmpFile)); // delete Input tmp file

        HomeActivity homeActivity = homeActivityWeakReference.get();
        if (homeActivity == null || homeActivity.isFinishing()) {
            return;
        }
        if (result == null) {
            homeActivity.DecoderTaskFailed();
            return;
        }
        // Success is decided by the output path being non-empty, not by whether the file exists.
        if (outputFile != null && outputFile.length() > 0) {
            homeActivity.DecoderTaskCompleted(new File(outputFile));
        } else {
            homeActivity.DecoderTaskFailed();
        }
    }

    /**
     * Writes a 44-byte canonical PCM header. Size fields stay 0 until patched. Example: stereo
     * 44100 Hz gives byte rate 44100*2*2 = 176400 and block align 4.
     */
    private void wavHeaderWriter( RandomAccessFile rawFile, short channels, int sampleRate ) {
        try {
            // Truncates any earlier content so a reused temporary file does not keep stale bytes.
            rawFile.setLength(0);

            rawFile.writeBytes("RIFF");
            rawFile.writeInt(0);
            rawFile.writeBytes("WAVE");

            rawFile.writeBytes("fmt ");
            rawFile.writeInt(Integer.reverseBytes(16));               // Chunk size
            rawFile.writeShort(Short.reverseBytes((short) 1));        // Format Type to PCM
            rawFile.writeShort(Short.reverseBytes(channels)); // Number of channels
            rawFile.writeInt(Integer.reverseBytes(sampleRate));       // Sample rate
            rawFile.writeInt(Integer.reverseBytes(sampleRate * channels * 16/8));    // Byte rate
            rawFile.writeShort(Short.reverseBytes((short)(channels * 16/8)));             // Block align
            rawFile.writeShort(Short.reverseBytes((short) 16));       // BPS

            rawFile.writeBytes("data");
            rawFile.writeInt(0);


        }
        catch (Exception e)
        {
            Log.e(TAG, "WaveHeaderWriter " + e);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    private WeakReference<HomeActivity> homeActivityWeakReference ;

}
