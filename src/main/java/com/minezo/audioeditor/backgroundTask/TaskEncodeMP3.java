package com.minezo.audioeditor.backgroundTask;

import android.os.AsyncTask;
import android.util.Log;

import com.minezo.audioeditor.AudioShopNative;
import com.minezo.audioeditor.HomeActivity;

import org.apache.commons.io.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * <h1>TaskEncodeMP3</h1>
 * Is an Asynchronous Android Task that encodes the editor's WAV audio
 * to MP3 using the native LAME encoder
 */

public class TaskEncodeMP3 extends AsyncTask<Void, Void, Integer> {

    public static String TAG = "ENCODER_MP3";
    // LAME's modes and its quality scale, 0 best to 9 fastest
    private static final int MODE_JOINT_STEREO = 1;
    private static final int MODE_MONO = 3;
    private static final int QUALITY = 2;

    private File mInputFile;
    private File mOutputFile;
    private int mBitRate;

    public TaskEncodeMP3(HomeActivity homeActivity, File inputFile, File outputFile, int bitRate) {
        super();
        this.homeActivityWeakReference = new WeakReference<>(homeActivity);
        this.mInputFile = inputFile;
        this.mOutputFile = outputFile;
        this.mBitRate = bitRate;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        TaskEncodeWAV.WavInfo info;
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

    @Override
    protected void onPostExecute(Integer result) {
        HomeActivity homeActivity = homeActivityWeakReference.get();
        if (homeActivity == null || homeActivity.isFinishing()) {
            return;
        }
        if (result == 0 && mOutputFile.length() > 0) {
            homeActivity.onEncodingTaskCompleted(mOutputFile);
        } else {
            // Without a working MP3 encoder the host saves the audio as WAV instead.
            FileUtils.deleteQuietly(mOutputFile);
            homeActivity.onEncodingTaskFailed(true);
        }
    }

    private WeakReference<HomeActivity> homeActivityWeakReference;
}
