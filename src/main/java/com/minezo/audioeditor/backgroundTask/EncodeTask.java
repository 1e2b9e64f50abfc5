package com.minezo.audioeditor.backgroundTask;

import android.os.AsyncTask;

import com.minezo.audioeditor.HomeActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The encode tasks' common end: a non-empty output completes the save, anything else is deleted
 * and reported, with a retry as WAV when the format asks for one.
 */
abstract class EncodeTask extends AsyncTask<Void, Void, Integer> {

    protected File mInputFile;
    protected File mOutputFile;
    private final boolean mRetryAsWav;

    EncodeTask(HomeActivity homeActivity, File inputFile, File outputFile, boolean retryAsWav) {
        super();
        this.homeActivityWeakReference = new WeakReference<>(homeActivity);
        this.mInputFile = inputFile;
        this.mOutputFile = outputFile;
        this.mRetryAsWav = retryAsWav;
    }

    @Override
    protected void onPostExecute(Integer result) {
        HomeActivity homeActivity = homeActivityWeakReference.get();
        // Nothing is reported once the activity is gone or finishing.
        if (homeActivity == null || homeActivity.isFinishing()) {
            return;
        }
        // An empty output counts as failure even when the task returned 0.
        if (result == 0 && mOutputFile.length() > 0) {
            homeActivity.onEncodingTaskCompleted(mOutputFile);
        } else {
            // Removes the partial output so a failed save leaves no file behind.
            FileUtils.deleteQuietly(mOutputFile);
            homeActivity.onEncodingTaskFailed(mRetryAsWav);
        }
    }

    /**
     * Weak, so a running task does not keep a destroyed activity alive.
     */
    private WeakReference<HomeActivity> homeActivityWeakReference;
}
