package com.minezo.audioeditor.backgroundTask;

import android.util.Log;

import com.minezo.audioeditor.AudioShopNative;
import com.minezo.audioeditor.HomeActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * <h1>TaskEncodeMP3</h1>
 * Is an Asynchronous Android Task that encodes the editor's WAV audio
 * to MP3 using the native LAME encoder
 */

public class TaskEncodeMP3 extends EncodeTask {

    public static String TAG = "ENCODER_MP3";
    // LAME's modes and its quality scale, 0 best to 9 fastest
    private static final int MODE_JOINT_STEREO = 1;
    private static final int MODE_MONO = 3;
    private static final int QUALITY = 2;

    private int mBitRate;

    // Without a working MP3 encoder the host saves the audio as WAV instead.
    public TaskEncodeMP3(HomeActivity homeActivity, File inputFile, File outputFile, int bitRate) {
        super(homeActivity, inputFile, outputFile, true);
        this.mBitRate = bitRate;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        TaskEncodeWAV.WavInfo info;
        // The stream is read only for the format; the encoder is given the file path itself.
        try (DataInputStream in = TaskEncodeWAV.openWav(mInputFile)) {
            info = TaskEncodeWAV.readHeader(in);
        } catch (IOException e) {
            Log.e(TAG, "Encoding failed " + e);
            return -1;
        }
        AudioShopNative encoder = AudioShopNative.getInstance();
        try {
            // The encoder takes its bit rate in kbps.
            encoder.initEncoder(info.channels, info.sampleRate, mBitRate / 1000,
                    info.channels == 1 ? MODE_MONO : MODE_JOINT_STEREO, QUALITY);
            try {
                encoder.encodeFile(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath());
            } finally {
                encoder.destroyEncoder();
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "MP3 encoder not loaded " + e);
            return -1;
        }
        return 0;
    }

}
