/*
 * Shows a bottom sheet with one seek bar that picks a pitch shift factor, plus buttons to preview,
 * stop or apply it. The factor starts from the activity-scoped AudioShopViewModel and changes as
 * the user drags. Every click writes it back before FILTER_PITCH is started through the host's
 * FragmentInteractionInterface. A preview request later delivers a file on the view model's
 * preview live data, which startPreview plays while mPreviewReq is set. stopPlay releases the
 * player and restores the buttons.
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
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class FilterPitch extends BottomSheetDialogFragment {
    private AudioShopViewModel mViewModel;
    private MediaPlayer mPreviewPlayer;
    private TextView mPitchPreview;
    private TextView mStopPreview;
    private boolean mPreviewReq;
    private FragmentInteractionInterface mListener;
    /**
     * This stays zero until onActivityCreated loads the stored factor from the view model.
     */
    private int mPitchFactor = 0;
    private SeekBar mPitchShifter;
    private TextView tvFactor;

    public FilterPitch() {
    }

    public static FilterPitch newInstance() {
        return new FilterPitch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_pitch, null);
        mPitchShifter = view.findViewById(R.id.PitchShiftFactorBar);
        tvFactor = view.findViewById(R.id.tvFactorSelection);
        mStopPreview = view.findViewById(R.id.mStopPreview);
        mPitchShifter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is ignored, so the factor keeps its last nonzero value, or the view
                // model's if the bar was never moved above 0.
                if (fromUser && progress > 0) {
                    tvFactor.setText(String.format(Locale.US, "%d", progress));
                    mPitchFactor = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mPitchPreview = view.findViewById(R.id.pitchPreview);
        View pitchApply = view.findViewById(R.id.pitchApply);
        mStopPreview.setOnClickListener(ClickListener);
        mPitchPreview.setOnClickListener(ClickListener);
        pitchApply.setOnClickListener(ClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same landscape rule as the other filter sheets: on screens wider than 450 dp the width
        // is set to dpToPx(450) and the height to full.
        Configuration newConfig = getActivity().getResources().getConfiguration();
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            if (newConfig.screenWidthDp > 450) {
                getDialog().getWindow().setLayout(
                        AudioShopUtlis.getInstance().dpToPx(450),
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface; any other host throws a
        // RuntimeException here.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // This runs after onCreateView, so mPitchShifter and tvFactor already exist. setProgress
        // fires onProgressChanged with fromUser false, which the bar listener ignores, so the
        // loaded value is put into the field and label directly.
        mPitchFactor = mViewModel.mPitchFactor;
        mPitchShifter.setProgress(mPitchFactor);
        tvFactor.setText(String.format(Locale.US, "%d", mPitchFactor));
        // All sheets share the preview live data, so mPreviewReq gates playback to previews this
        // sheet requested.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), this::startPreview);
    }

    private View.OnClickListener ClickListener = v -> {
        // Nothing happens if the sheet is detached or clicked before onActivityCreated has fetched
        // the view model.
        if (mListener == null) return;
        if (mViewModel == null) return;
        // The factor is written on every click, so the task started below reads the current value.
        mViewModel.mPitchFactor = mPitchFactor;
        switch (v.getId()) {
            case R.id.pitchApply:
                // The sheet closes first, and then the task runs with the preview flag false.
                dismiss();
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_PITCH, false);
                break;
            case R.id.pitchPreview:
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_PITCH, true);
                mPitchPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                // This arms startPreview to play the next preview file.
                mPreviewReq = true;
                break;
            case R.id.mStopPreview:
                stopPlay();
                mPitchPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);
                break;
        }
    };

    private void startPreview(File file) {
        // Files are ignored unless a preview was requested; a file that arrives while playing
        // stops playback instead of restarting it.
        if (!mPreviewReq) return;
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            if (mPreviewPlayer != null) {
                mPreviewPlayer.start();
            } else {
                mPreviewPlayer = new MediaPlayer();
                // The stream closes when the block ends, after prepare and start. On an
                // IOException the half-built player is released and stopPlay resets the buttons.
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
            // When playback reaches the end, stopPlay releases the player and shows Preview again.
            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
        }
    }

    private void stopPlay() {
        // Clearing the flag makes later preview files ignored until Preview is clicked again.
        mPreviewReq = false;
        mPitchPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        // The buttons are reset even when no player exists, so onPause can call this at any time.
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
