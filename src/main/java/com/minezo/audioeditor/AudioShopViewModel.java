/*
 * Holds one editor session's state in a ViewModel so it survives configuration changes: the
 * current input and output files, the selected range markers, the last encoded file, a preview
 * file exposed as LiveData, and the parameter values for each effect. Files chain through
 * getInputFile, which prefers the last output so each operation works on the previous result;
 * resetEditorSession clears both ends.
 */
package com.minezo.audioeditor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AudioShopViewModel extends ViewModel {
    private int RangeSeekbarMaxMarker;
    private int RangeSeekbarMinMarker;
    /**
     * Effect parameters start at these defaults; the reverb and time-stretch fields have none and
     * start at 0.
     */
    public float mCompAttack = 3.0E-3f;
    public float mCompInputGain = 0.0f;
    public float mCompOutputGain = 0.0f;
    public float mCompRelease = 0.3f;
    public float mCompThreshold = 0.0f;
    public float mCompWet = 1.0f;
    public float mClipperMax = 1.0f;
    public float mClipperThreshold = 0.0f;
    public float mEchoBPM = 60.0f;
    public float mEchoDecay = 0.0f;
    public float mEchoDelay = 0.125f;
    /**
     * Starts as an empty array, not null, so callers can read its length before any bands are set.
     */
    public int[] mEqualizerBands = new int[0];
    public int mFlangerDepth = 2;
    public int mFlangerLFO = 2;
    public int mFlangerWet = 5;
    public float mGateBPM = 40.0f;
    public float mGateBeat = 0.1f;
    public int mGain = 10;
    public float mGateWet = 0.5f;
    public float mLimiterCeiling = 0.0f;
    public float mLimiterRelease = 0.1f;
    public float mLimiterThreshold = 0.0f;
    public int mPitchFactor = 1;
    public float mReverbDamping;
    public float mReverbDry;
    public float mReverbRoomSize;
    public float mReverbWet;
    public float mReverbWidth;
    public float mTimeStretchFactor;
    public int mResampler = 44100;
    private File mEditorInput = null;
    private File mEditorOutput = null;
    private MutableLiveData<File> mPreviewOutput = new MutableLiveData<>();
    private File mEncodedFile = null;
    public String mUserSelectionOutput = null;

    public File getInputFile() {
        // Once an output exists it wins, so each processing step reads the previous step's result;
        // with neither file set this returns null.
        return this.mEditorOutput == null ? this.mEditorInput : this.mEditorOutput;
    }

    void updateEditorOutput(File editorOutput) {
        this.mEditorOutput = editorOutput;
    }

    void updateEditorInput(File editorInput) {
        this.mEditorInput = editorInput;
    }

    File getEditorOutput() {
        return this.mEditorOutput;
    }

    File getEditorInput() {
        return this.mEditorInput;
    }

    void clearProcessingCache(File cacheDirectory) {
        // Keeps any file named rec_vocal.wav, a different name from the one
        // AudioShopUtlis.clearProcessingCache keeps; everything else is deleted quietly.
        if (!cacheDirectory.getName().equals("rec_vocal.wav")) {
            FileUtils.deleteQuietly(cacheDirectory);
        }
    }

    public void resetEditorSession() {
        this.mEditorOutput = null;
        this.mEditorInput = null;
    }

    public int getRangeSeekbarMaxMarker() {
        return this.RangeSeekbarMaxMarker;
    }

    void setRangeSeekbarMaxMarker(int value) {
        this.RangeSeekbarMaxMarker = value;
    }

    public void setRangeSeekbarMinMarker(int value) {
        this.RangeSeekbarMinMarker = value;
    }

    public int getRangeSeekbarMinMarker() {
        return this.RangeSeekbarMinMarker;
    }

    void setEncodedFile(File encodedFile) {
        this.mEncodedFile = encodedFile;
    }

    File getEncodedFile() {
        return this.mEncodedFile;
    }

    public LiveData<File> getPreviewFile() {
        return this.mPreviewOutput;
    }

    public void setPreviewOutput(File file) {
        // LiveData.setValue must be called on the main thread; observers of getPreviewFile then
        // receive the new file.
        this.mPreviewOutput.setValue(file);
    }
}
