/*
 * Shows a bottom sheet where the user sets six compressor values with seek bars and then previews
 * or applies the compressor through the host activity. Each drag maps the bar's progress to a
 * float field and updates its label. A button click copies all six fields into the activity-scoped
 * AudioShopViewModel and calls the host's startFilterProcessingTask with a preview flag. For a
 * preview, mPreviewReq is set and startPreview plays the next file delivered by the model's
 * preview LiveData with a MediaPlayer. stopPlay resets everything: it clears the request flag,
 * shows Preview instead of Stop and releases the player.
 */
package com.minezo.audioeditor.fliterDialog;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class FilterCompressor extends BottomSheetDialogFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; clicks are ignored while it is null.
     */
    private FragmentInteractionInterface mListener;
    /**
     * Exists only between a successful open in startPreview and the next stopPlay or failed open,
     * which release it and set it to null.
     */
    private MediaPlayer mPreviewPlayer;
    /**
     * Set by a Preview click and cleared by stopPlay; delivered preview files are played only
     * while it is true.
     */
    private boolean mPreviewReq;
    private AudioShopViewModel mViewModel;

    //Views
    private TextView mCompPreview, mCompApply, mStopPreview;
    private SeekBar mSBCompInputGain, mSBCompOutputGain, mSBCompThreshold, mSBCompWet, mSBCompAttack, mSBCompRelease;
    private TextView tvCompInputGain, tvCompOutputGain, tvCompThreshold, tvCompWet, tvCompAttack, tvCompRelease;

    //Compressor filter params
    private float mCompInputGain = 0.f;
    private float mCompOutputGain = 0f;
    /**
     * Wet defaults to 1, the same value the wet bar yields at progress 9.
     */
    private float mCompWet = 1f;

    /**
     * Attack and release are stored at a thousandth of the number shown in their labels; the
     * defaults 0.003 and 0.3 match attack progress 2 and release progress 200.
     */
    private float mCompAttack = 0.003f;
    private float mCompRelease = 0.3f;
    private float mCompThreshold = 0f;

    public static FilterCompressor newInstance() {
        return new FilterCompressor();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.filter_compressor, null);

        mCompPreview = (TextView) rootView.findViewById(R.id.compPreview);
        mCompApply = (TextView) rootView.findViewById(R.id.compApply);
        mStopPreview = rootView.findViewById(R.id.mStopPreview);

        // The three buttons share one listener that branches on the view id.
        mCompPreview.setOnClickListener(compClickListener);
        mCompApply.setOnClickListener(compClickListener);
        mStopPreview.setOnClickListener(compClickListener);

        mSBCompInputGain = rootView.findViewById(R.id.sbInputGain);
        mSBCompOutputGain = rootView.findViewById(R.id.sbOuptputGain);
        mSBCompWet = rootView.findViewById(R.id.sbWet);

        mSBCompAttack = rootView.findViewById(R.id.sbAttack);
        mSBCompRelease = rootView.findViewById(R.id.sbRelease);
        mSBCompThreshold = rootView.findViewById(R.id.sbThreshold);

        tvCompInputGain = rootView.findViewById(R.id.tvInputGain);
        tvCompOutputGain = rootView.findViewById(R.id.tvOutputGain);
        tvCompWet = rootView.findViewById(R.id.tvWet);

        tvCompAttack = rootView.findViewById(R.id.tvAttack);
        tvCompRelease = rootView.findViewById(R.id.tvRelease);
        tvCompThreshold = rootView.findViewById(R.id.tvThreshold);

        mSBCompInputGain.setOnSeekBarChangeListener(compSeekBar);
        mSBCompOutputGain.setOnSeekBarChangeListener(compSeekBar);
        mSBCompWet.setOnSeekBarChangeListener(compSeekBar);
        mSBCompAttack.setOnSeekBarChangeListener(compSeekBar);
        mSBCompRelease.setOnSeekBarChangeListener(compSeekBar);
        mSBCompThreshold.setOnSeekBarChangeListener(compSeekBar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getActivity().getResources().getConfiguration();
        // In landscape on screens wider than 450dp the sheet is capped at 450dp wide with full
        // height; other configurations keep the default size.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            // A host without the interface fails at attach time instead of on the first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping also clears the request, so a preview rendered while the sheet is paused is not
        // played on return.
        stopPlay();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The model is scoped to the activity and shared with the host; the observer follows this
        // fragment's view and goes with it.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }

    private void startPreview(File file) {
        // A newly registered LiveData observer receives the last value, so this check keeps an old
        // preview file from playing when no preview was asked for.
        if (!mPreviewReq) return;

        // A file arriving during playback stops the preview rather than restarting it.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }

        if (mPreviewPlayer != null)
            mPreviewPlayer.start();
        else {
            mPreviewPlayer = new MediaPlayer();
            try (FileInputStream fis = new FileInputStream(file)) {
                // On an IO failure the player is released and the buttons reset.
                mPreviewPlayer.setDataSource(fis.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }
        // When the clip ends, stopPlay reverts the buttons and releases the player.
        mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
    }

    private void stopPlay() {
        mPreviewReq = false;
        // The buttons are reset even when no player exists, so Stop works while the host is still
        // rendering.
        mCompPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        if (mPreviewPlayer == null) {
            return;
        }

        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    //Click listener
    private View.OnClickListener compClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener == null) return;

            // All six values are copied for every button before the branch, so the model holds
            // them when the host's task starts.
            mViewModel.mCompAttack = mCompAttack;
            mViewModel.mCompInputGain = mCompInputGain;
            mViewModel.mCompOutputGain = mCompOutputGain;
            mViewModel.mCompRelease = mCompRelease;
            mViewModel.mCompWet = mCompWet;

            mViewModel.mCompThreshold = mCompThreshold;

            switch (v.getId()) {
                case R.id.compPreview:
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_COMPRESSOR, true);
                    // Stop replaces Preview until stopPlay runs, and the flag lets the next
                    // delivered file play.
                    mStopPreview.setVisibility(View.VISIBLE);
                    mCompPreview.setVisibility(View.GONE);
                    mPreviewReq = true;
                    break;
                case R.id.compApply:
                    // Any preview is stopped and the sheet dismissed before the host is asked for
                    // the non-preview run.
                    stopPlay();
                    dismiss();
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_COMPRESSOR, false);
                    break;
                case R.id.mStopPreview:
                    stopPlay();
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener compSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress changes are ignored; only user drags update values and labels.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.sbInputGain:
                        // Offset by 24: progress 0 gives -24 and progress 24 gives 0; the label
                        // shows the truncated int.
                        mCompInputGain = progress - 24f;
                        tvCompInputGain.setText(String.format(Locale.US, "%d", (int) mCompInputGain));
                        break;
                    case R.id.sbOuptputGain:
                        // Same mapping as input gain: progress 30 gives 6.
                        mCompOutputGain = progress - 24f;
                        tvCompOutputGain.setText(String.format(Locale.US, "%d", (int) mCompOutputGain));
                        break;
                    case R.id.sbWet:
                        // The +1 keeps wet above zero: progress 0 gives 0.1 and progress 9 gives
                        // 1.0, shown with one decimal.
                        mCompWet = (progress + 1.f) / 10f;
                        tvCompWet.setText(String.format(Locale.US, "%.1f", mCompWet));
                        break;
                    case R.id.sbAttack:
                        // The label shows progress + 1 while the stored value is that number over
                        // 1000: progress 2 shows 3 and stores 0.003.
                        mCompAttack = (progress + 1.f) / 1000f;
                        tvCompAttack.setText(String.format(Locale.US, "%d", progress + 1));
                        break;
                    case R.id.sbRelease:
                        // The +100 offset sets the smallest release at 0.1: progress 0 shows 100
                        // and stores 0.1, progress 200 shows 300 and stores 0.3.
                        mCompRelease = (progress + 100.f) / 1000f;
                        tvCompRelease.setText(String.format(Locale.US, "%d", progress + 100));
                        break;
                    case R.id.sbThreshold:
                        // Offset by 40: progress 0 gives -40 and progress 40 gives 0.
                        mCompThreshold = progress - 40f;
                        tvCompThreshold.setText(String.format(Locale.US, "%d", (int) mCompThreshold));
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

}
