/*
 * Shows a bottom sheet where the user sets a limiter's threshold, ceiling and release with three
 * seek bars, then previews or applies the filter. Moving a bar updates local fields and labels.
 * Any button click copies those fields into the activity-scoped AudioShopViewModel; for preview or
 * apply it then asks the host activity, through FragmentInteractionInterface, to run
 * FILTER_LIMITER. A preview result comes back as a file on the view model's preview live data,
 * which startPreview plays with a MediaPlayer. stopPlay releases that player and resets the
 * preview buttons, and runs on stop, apply, completion and pause.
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

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class FilterLimiter extends BottomSheetDialogFragment {

    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;
    private MediaPlayer mPreviewPlayer;
    private TextView mLimiterPreview;
    private TextView mStopPreview;
    private boolean mPreviewReq;
    /**
     * These defaults are used if a bar is never moved; the 0.1 s release equals release bar
     * progress 50, since 50 + 50 = 100 ms.
     */
    private float mLimiterThreshold = 0, mLimiterCeiling = 0, mLimiterRelease = 0.1f;
    private TextView tvLimiterCeiling;
    private TextView tvLimiterThreshold;
    private TextView tvLimiterRelease;


    public FilterLimiter() {

    }

    public static FilterLimiter newInstance() {
        return new FilterLimiter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_limiter, null);
        mLimiterPreview = view.findViewById(R.id.limiterPreview);
        TextView mLimiterApply = view.findViewById(R.id.limiterApply);
        SeekBar mLimiterThresholdBar = view.findViewById(R.id.thresholdDbBar);
        SeekBar mLimiterCeilingBar = view.findViewById(R.id.ceilingDbBar);
        SeekBar mLimiterReleaseBar = view.findViewById(R.id.releaseSecBar);
        tvLimiterCeiling = view.findViewById(R.id.tvCeilingDbSelection);
        tvLimiterThreshold = view.findViewById(R.id.tvThresholdDbSelection);
        tvLimiterRelease = view.findViewById(R.id.tvReleaseSecSelection);
        mStopPreview = view.findViewById(R.id.mStopPreview);
        // The three buttons share one click listener and the three bars share one change listener,
        // and each listener branches on the view id.
        mStopPreview.setOnClickListener(limiterClickListener);
        mLimiterPreview.setOnClickListener(limiterClickListener);
        mLimiterApply.setOnClickListener(limiterClickListener);
        mLimiterThresholdBar.setOnSeekBarChangeListener(limiterSeekBar);
        mLimiterCeilingBar.setOnSeekBarChangeListener(limiterSeekBar);
        mLimiterReleaseBar.setOnSeekBarChangeListener(limiterSeekBar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape on screens wider than 450 dp, the sheet window is set to dpToPx(450) wide
        // and full height; otherwise the default sheet layout stays. This runs on every resume, so
        // it is applied again after the app comes back.
        Configuration newConfig = getActivity().getResources().getConfiguration();
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            if (newConfig.screenWidthDp > 450)
                getDialog().getWindow().setLayout(
                        AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface; any other host fails at
        // attach with a RuntimeException.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so this sheet writes to the same instance the
        // host reads when it runs the filter.
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The observer is tied to this sheet's view. mPreviewReq keeps it inert unless a preview
        // was asked for.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), this::startPreview);
    }

    private SeekBar.OnSeekBarChangeListener limiterSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count, so programmatic setProgress calls leave the fields and labels
            // untouched.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.thresholdDbBar: {
                        // Progress is offset by 40: progress 30 gives -10, and progress 0 gives
                        // -40.
                        mLimiterThreshold = (progress - 40f);
                        tvLimiterThreshold.setText(String.format(Locale.US, "%d", (int) mLimiterThreshold));
                    }
                    break;
                    case R.id.ceilingDbBar: {
                        mLimiterCeiling = (progress - 40f);
                        tvLimiterCeiling.setText(String.format(Locale.US, "%d", (int) mLimiterCeiling));
                    }
                    break;
                    case R.id.releaseSecBar: {
                        // release is shown in milliseconds, stored in seconds
                        progress = progress + 50;
                        // Example: progress 150 becomes 200, which is shown as 200 and stored as
                        // 0.2.
                        mLimiterRelease = (progress / 1000f);
                        tvLimiterRelease.setText(String.format(Locale.US, "%d", progress));
                    }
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

    private View.OnClickListener limiterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored once detached, because onDetach clears the listener.
            if (mListener == null) return;
            // The values are copied on every click, stop included, so any task started below reads
            // the latest bar settings from the view model.
            mViewModel.mLimiterCeiling = mLimiterCeiling;
            mViewModel.mLimiterRelease = mLimiterRelease;
            mViewModel.mLimiterThreshold = mLimiterThreshold;
            switch (v.getId()) {
                case R.id.limiterApply: {
                    // Playback is released before the sheet closes, and the task then runs with
                    // the preview flag false.
                    stopPlay();
                    dismiss();

                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_LIMITER, false);
                }
                break;
                case R.id.limiterPreview: {
                    mLimiterPreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    // Setting this makes the next file on the preview live data play instead of
                    // being ignored.
                    mPreviewReq = true;
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_LIMITER, true);
                }
                break;
                case R.id.mStopPreview: {
                    stopPlay();
                }
                break;
            }
        }
    };

    /**
     * Toggles playback when a preview file arrives. If the player is already playing, it stops. If
     * a player exists, it resumes. Otherwise a new player prepares the file and starts. On an
     * IOException the player is released and the buttons reset.
     */
    private void startPreview(File file) {
        // Files posted while no preview is pending, such as after stopPlay, are dropped here.
        if (!mPreviewReq) return;
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            if (mPreviewPlayer != null) {
                mPreviewPlayer.start();
            } else {
                mPreviewPlayer = new MediaPlayer();
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    mPreviewPlayer.setDataSource(fileInputStream.getFD());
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
            // The listener is set on both the resume path and the new-player path, so reaching the
            // end releases the player and shows Preview again.
            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
        }
    }


    private void stopPlay() {
        // Clearing the flag means later preview files are ignored until Preview is clicked again.
        mPreviewReq = false;
        mLimiterPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        // The buttons are reset even when no player exists, so onPause and apply can call this at
        // any time.
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback ends whenever the sheet leaves the foreground.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
