/*
 * Applies one audio effect, chosen by a filter code, to the selected range of an input file and
 * writes the result to an output file through native calls. The constructor stores the files, the
 * code and the preview flag. onPreExecute runs on the UI thread and copies the range markers and
 * that effect's settings from the activity's view model into fields, showing a wait dialog unless
 * previewing. doInBackground switches on the same code to one Apply method, which hands those
 * fields to the native filter. onPostExecute dismisses the dialog and reports success or failure
 * to the activity, which is held through a weak reference.
 */
package com.minezo.audioeditor.backgroundTask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.minezo.audioeditor.AudioShopNative;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.HomeActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * <h1>FilterProcessingTask</h1>
 * <p>
 * Is an Asynchronous Native Android Task that run on Android Background Processor
 * to processing the selected effect on the selected range on the file
 * using Super Powered APIs
 */

public class FilterProcessingTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Every native call receives both files as absolute paths, and the output file's length alone
     * decides success in onPostExecute.
     */
    private File mInputFile;
    private File mOutputFile;
    /**
     * Filled from the view model in onPreExecute and passed to every native call as the range
     * bounds; both stay 0 if onPreExecute returns early.
     */
    private int mRangeMinMarker;
    private int mRangeMaxMarker;
    /**
     * Starts empty and is replaced only for FILTER_EQ, by the model's own array reference rather
     * than a copy, so changes to that array's contents are visible to this task.
     */
    private int[] mEqualizerBands = new int[0];
    /**
     * Read by both switches; a code that neither switch matches makes doInBackground return -1 and
     * copies no settings.
     */
    private int FILTER;
    private boolean mPreview;
    /**
     * Holds tenths of a gain factor: ApplyGain divides by 10, so the default 10 becomes 1.0 and 15
     * becomes 1.5.
     */
    private int mGain = 10;
    private float mEchoDelay = 0.125f;
    private float mEchoDecay = 0.f;
    private float mEchoBPM = 60.f;
    private int mPitchFactor = 1;

    /**
     * No initializers, so these reach the native reverb call as 0 unless the FILTER_REVERB case
     * copies them.
     */
    private float mReverbRoomSize;
    private float mReverbWet;
    private float mReverbDry;
    private float mReverbDamping;
    private float mReverbWidth;
    /**
     * Integers scaled in ApplyFlangerFilter: wet and depth are divided by 10 and the LFO by 100,
     * so the defaults 5, 2 and 2 arrive as 0.5, 0.2 and 0.02.
     */
    private int mFlangerWet = 5;
    private int mFlangerDepth = 2;
    private int mFlangerLFO = 2;
    private float mTimeStretchFactor = 0.f;
    /**
     * Set only for FILTER_RESAMPLER and passed unchanged to the native resampler; otherwise it
     * stays 0.
     */
    private int mSamplingRate;
    private float mCompInputGain = 0.f;
    private float mCompOutputGain = 0.f;
    private float mCompWet = 1.f;
    /**
     * The float divisor keeps these fractional: 3 / 1000.f gives 0.003 and 300 / 1000.f gives 0.3,
     * whereas integer division would give 0.
     */
    private float mCompAttack = 3 / 1000.f;
    private float mCompRelease = 300 / 1000.f;
    private float mCompThreshold = 0.f;

    private float mLimiterThreshold = 0.f;
    private float mLimiterCeiling = 0.f;
    /**
     * Evaluates to 0.1 through float division.
     */
    private float mLimiterRelease = 100 / 1000.f;

    private float mClipperThreshold = 0.f;
    private float mClipperMax = 1.f;

    private float mGateWet = 0.5f;
    private float mGateBPM = 40.f;
    /**
     * Evaluates to 0.1, again through float division.
     */
    private float mGateBeat = 1 / 10.f;


    /**
     * The activity is held only weakly, so a running task does not keep it alive. The
     * ProgressDialog is built here with the activity as its context, before any null check is
     * possible.
     */
    public FilterProcessingTask(HomeActivity homeActivity, File inputFile, File outFile, int FILTER, boolean mPreview) {

        super();
        this.homeActivityWeakReference = new WeakReference<>(homeActivity);
        this.dialog = new ProgressDialog(homeActivity);

        this.FILTER = FILTER;
        this.mInputFile = inputFile;
        this.mOutputFile = outFile;
        this.mPreview = mPreview;
    }

    @Override
    protected void onPreExecute() {
        // If the activity is gone, finishing or without a view model, this returns before reading
        // anything. doInBackground still runs, but with zero range markers and the default
        // settings.
        HomeActivity mHomeActivity = homeActivityWeakReference.get();
        if (mHomeActivity == null || mHomeActivity.isFinishing()) {
            return;
        }
        AudioShopViewModel model = mHomeActivity.getActivityViewModel();
        if (model == null) {
            return;
        }

        // The markers are captured once, so moving the range seekbar after the task starts does
        // not affect this run.
        mRangeMinMarker = model.getRangeSeekbarMinMarker();
        mRangeMaxMarker = model.getRangeSeekbarMaxMarker();


        // The FILTER codes must match those in doInBackground; FILTER_REVERSE copies nothing.
        switch (FILTER) {
            case AudioShop_Constants.FILTER_EQ: {
                mEqualizerBands = model.mEqualizerBands;
                break;
            }
            case AudioShop_Constants.FILTER_ECHO:
                mEchoDelay = model.mEchoDelay;
                mEchoDecay = model.mEchoDecay;
                mEchoBPM = model.mEchoBPM;
                break;

            case AudioShop_Constants.FILTER_GAIN:
                mGain = model.mGain;
                break;

            case AudioShop_Constants.FILTER_PITCH:
                mPitchFactor = model.mPitchFactor;
                break;

            case AudioShop_Constants.FILTER_TIMESTRETCH:
                mTimeStretchFactor = model.mTimeStretchFactor;
                break;

            case AudioShop_Constants.FILTER_REVERB:
                mReverbRoomSize = model.mReverbRoomSize;
                mReverbWet = model.mReverbWet;
                mReverbDry = model.mReverbDry;
                mReverbDamping = model.mReverbDamping;
                mReverbWidth = model.mReverbWidth;
                break;

            case AudioShop_Constants.FILTER_FLANGER:
                mFlangerWet = model.mFlangerWet;
                mFlangerDepth = model.mFlangerDepth;
                mFlangerLFO = model.mFlangerLFO;
                break;

            case AudioShop_Constants.FILTER_COMPRESSOR:
                mCompInputGain = model.mCompInputGain;
                mCompOutputGain = model.mCompOutputGain;
                mCompWet = model.mCompWet;
                mCompAttack = model.mCompAttack;
                mCompRelease = model.mCompRelease;
                mCompThreshold = model.mCompThreshold;
                break;

            case AudioShop_Constants.FILTER_LIMITER:
                mLimiterThreshold = model.mLimiterThreshold;
                mLimiterCeiling = model.mLimiterCeiling;
                mLimiterRelease = model.mLimiterRelease;
                break;

            case AudioShop_Constants.FILTER_CLIPPER:
                mClipperThreshold = model.mClipperThreshold;
                mClipperMax = model.mClipperMax;
                break;

            case AudioShop_Constants.FILTER_GATE:
                mGateWet = model.mGateWet;
                mGateBPM = model.mGateBPM;
                mGateBeat = model.mGateBeat;
                break;

            case AudioShop_Constants.FILTER_RESAMPLER:
                mSamplingRate = model.mResampler;
                break;
        }

        // Previews run without the wait dialog; the same flag decides in onPostExecute whether to
        // dismiss it.
        if (!mPreview) {
            dialog.setMessage("Please wait...");
            dialog.show();
        }
    }


    /**
     * Runs on a worker thread. Each case calls the Apply method that reads only the fields its
     * matching case in onPreExecute filled.
     */
    @Override
    protected Integer doInBackground(Void... voids) {

        int result;

        switch (FILTER) {
            case AudioShop_Constants.FILTER_GAIN:
                result = ApplyGain();
                break;
            case AudioShop_Constants.FILTER_ECHO:
                result = ApplyEchoFilter();
                break;
            case AudioShop_Constants.FILTER_EQ:
                result = ApplyEQFilter();
                break;
            case AudioShop_Constants.FILTER_PITCH:
                result = ApplyPitchShiftFilter();
                break;
            case AudioShop_Constants.FILTER_TIMESTRETCH:
                result = ApplyTimeStretchingFilter();
                break;
            case AudioShop_Constants.FILTER_REVERB:
                result = ApplyReverbFilter();
                break;
            case AudioShop_Constants.FILTER_FLANGER:
                result = ApplyFlangerFilter();
                break;
            case AudioShop_Constants.FILTER_COMPRESSOR:
                result = ApplyCompressorFilter();
                break;
            case AudioShop_Constants.FILTER_RESAMPLER:
                result = ApplyResamplerFilter();
                break;
            case AudioShop_Constants.FILTER_LIMITER:
                result = ApplyLimiterFilter();
                break;
            case AudioShop_Constants.FILTER_CLIPPER:
                result = ApplyClipperFilter();
                break;
            case AudioShop_Constants.FILTER_GATE:
                result = ApplyGateFilter();
                break;
            case AudioShop_Constants.FILTER_REVERSE:
                result = ApplyReverseFilter();
                break;

            // An unmatched code returns -1 and never calls a native filter.
            default:
                result = -1;
        }

        return result;
    }

    /**
     * Runs on the UI thread. The Integer result is not read: success means mOutputFile exists with
     * a nonzero length, so output that was already at that path before the run also counts as
     * success.
     */
    @Override
    protected void onPostExecute(Integer result) {

        // When the activity has been collected or is finishing, nothing is reported and the dialog
        // is not dismissed.
        HomeActivity homeActivity = homeActivityWeakReference.get();
        if (homeActivity == null || homeActivity.isFinishing()) {
            return;
        }


        if (!mPreview) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        if (mOutputFile != null && mOutputFile.length() > 0) {
            homeActivity.onFilterProcessingTaskCompleted(mOutputFile, mPreview);
        } else {
            homeActivity.onFilterProcessingTaskFailed();
        }
    }


    /**
     * The native call takes BPM, delay, decay in that order, unlike the field order. Like every
     * Apply method, this returns 0 whatever the native call does.
     */
    private int ApplyEchoFilter() {
        AudioShopNative.FilterEcho(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mEchoBPM, mEchoDelay, mEchoDecay, mPreview);
        return 0;
    }

    private int ApplyEQFilter() {
        AudioShopNative.FilterEQ(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mEqualizerBands, mPreview);
        return 0;
    }

    private int ApplyGain() {
        // Example: mGain of 7 gives 0.7 and 20 gives 2.0; float division keeps the tenths.
        float gain = mGain / 10.f;
        AudioShopNative.FilterGain(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, gain, mPreview);
        return 0;
    }

    private int ApplyPitchShiftFilter() {
        AudioShopNative.FilterPitchShifting(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mPitchFactor, mPreview);
        return 0;
    }

    private int ApplyReverbFilter() {
        AudioShopNative.FilterReverb(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mReverbRoomSize, mReverbWet, mReverbDry, mReverbDamping, mReverbWidth, mPreview);
        return 0;
    }

    private int ApplyFlangerFilter() {
        // The scaling is done here, so the fields keep the model's integer values unchanged.
        AudioShopNative.FilterFlanger(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mFlangerWet / 10.f, mFlangerDepth / 10.f, mFlangerLFO / 100.f, mPreview);
        return 0;
    }

    private int ApplyTimeStretchingFilter() {
        AudioShopNative.FilterTimeStretch(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mTimeStretchFactor, mPreview);
        return 0;
    }

    private int ApplyResamplerFilter() {
        AudioShopNative.FilterResample(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mSamplingRate, mPreview);
        return 0;
    }

    private int ApplyCompressorFilter() {
        AudioShopNative.FilterCompressor(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mCompInputGain, mCompOutputGain, mCompWet, mCompAttack, mCompRelease, mCompThreshold, mPreview);
        return 0;
    }

    private int ApplyLimiterFilter() {
        // The ceiling is passed before the threshold, the reverse of the field order, so a change
        // to the native signature must keep this order in step.
        AudioShopNative.FilterLimiter(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mLimiterCeiling, mLimiterThreshold, mLimiterRelease, mPreview);
        return 0;
    }

    private int ApplyClipperFilter() {
        AudioShopNative.FilterClipper(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mClipperThreshold, mClipperMax, mPreview);
        return 0;
    }

    private int ApplyGateFilter() {
        AudioShopNative.FilterGate(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mGateWet, mGateBPM, mGateBeat, mPreview);
        return 0;
    }

    /**
     * Takes no effect settings, only the range markers and the preview flag.
     */
    private int ApplyReverseFilter() {
        AudioShopNative.FilterReverse(mInputFile.getAbsolutePath(), mOutputFile.getAbsolutePath(), mRangeMinMarker, mRangeMaxMarker, mPreview);
        return 0;
    }

    /**
     * Created in the constructor; it is shown and dismissed only when mPreview is false.
     */
    private ProgressDialog dialog;
    /**
     * Each lifecycle callback calls get() and checks for null and isFinishing before it touches
     * the activity.
     */
    private WeakReference<HomeActivity> homeActivityWeakReference;
}
