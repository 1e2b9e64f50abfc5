/*
 * Shows a bottom sheet where a seek bar picks an output sample rate from a fixed list, with
 * buttons to preview, stop, apply or dismiss. The chosen rate is stored in the activity-scoped
 * AudioShopViewModel only when Preview or Apply is clicked. The host activity, reached through
 * FragmentInteractionInterface, then runs FILTER_RESAMPLER. Preview results arrive as files on the
 * view model's preview live data and are played by startPreview. stopPlay releases the player and
 * restores the Preview button, and runs on stop, completion and pause.
 */
package com.minezo.audioeditor.fliterDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class FilterResampler extends BottomSheetDialogFragment {

    private AudioShopViewModel mViewModel;
    private MediaPlayer mPreviewPlayer;
    private boolean mPreviewReq;
    private Button mResamplingPreview;
    private Button mResamplingApply;
    /**
     * The stop control is a clickable ProgressBar, shown in place of Preview while a preview is
     * pending or playing.
     */
    private ProgressBar mStopPreview;
    private TextView mResamplingRate;
    private SeekBar mResampleBar;
    /**
     * This default rate equals SAMPLINGRATE index 4 and is used if the bar is never moved.
     */
    private int mSamplingRate = 44100;

    private FragmentInteractionInterface mListener;

    public FilterResampler() {
    }


    public static FilterResampler newInstance() {
        return new FilterResampler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_resampler, null);
        mResamplingRate = view.findViewById(R.id.resamplingRate);
        mResampleBar = view.findViewById(R.id.sbResampling);
        mResamplingPreview = view.findViewById(R.id.ResamplePreview);
        mResamplingApply = view.findViewById(R.id.ResampleApply);
        mStopPreview = view.findViewById(R.id.mStopPreview);
        mResampleBar.setOnSeekBarChangeListener(resampleSeekBar);
        mStopPreview.setOnClickListener(resamplerClickListener);
        mResamplingPreview.setOnClickListener(resamplerClickListener);
        mResamplingApply.setOnClickListener(resamplerClickListener);
        // The dismiss control shares the same click listener, which closes the sheet for it.
        View dismiss = view.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(resamplerClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape on screens wider than 450 dp, the window width is set to dpToPx(450) and
        // the height to full.
        Configuration newConfig = getActivity().getResources().getConfiguration();
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            if (newConfig.screenWidthDp > 450) {
                getDialog().getWindow().setLayout(
                        AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface; any other host throws a
        // RuntimeException at attach.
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
        // The observer follows the view's lifecycle, so it stops receiving files once the sheet's
        // view is destroyed.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), this::startPreview);
    }

    private View.OnClickListener resamplerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Preview and apply pass the chosen rate on through the view model, as FILTER_RESAMPLER.
            switch (v.getId()) {
                case R.id.ResamplePreview:
                    mViewModel.mResampler = mSamplingRate;
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_RESAMPLER, true);
                    mResamplingPreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    // This arms startPreview to play the next preview file.
                    mPreviewReq = true;
                    break;
                case R.id.dismiss:
                    dismiss();
                    break;
                case R.id.mStopPreview:
                    // The flag is cleared here because stopPlay in this class leaves mPreviewReq
                    // unchanged.
                    mPreviewReq = false;
                    stopPlay();
                    break;
                case R.id.ResampleApply:
                    // Apply hides Preview, saves the rate and closes the sheet, then starts the
                    // task with the preview flag false.
                    mResamplingPreview.setVisibility(View.GONE);
                    mViewModel.mResampler = mSamplingRate;
                    dismiss();
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_RESAMPLER, false);
                    break;
            }
        }
    };

    // selectable rates, indexed by the seek bar progress
    private static int[] SAMPLINGRATE = {8000, 11025, 22050, 32000, 44100, 48000, 64000, 88200, 96000};
    private SeekBar.OnSeekBarChangeListener resampleSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Progress indexes SAMPLINGRATE directly, so the bar range has to stay within 0 to
                // 8, the array's nine indices. For example, progress 5 selects 48000.
                mResamplingRate.setText(String.format(Locale.US, "%d", SAMPLINGRATE[progress]));
                mSamplingRate = SAMPLINGRATE[progress];
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Playback only happens while mPreviewReq is true, which a preview click sets.
     */
    private void startPreview(File file) {
        // A file that arrives while playing stops playback rather than restarting it.
        if (!mPreviewReq) return;
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            if (mPreviewPlayer != null) {
                mPreviewPlayer.start();
            } else {
                mPreviewPlayer = new MediaPlayer();
                // The stream closes when the block ends. On an IOException the half-built player
                // is released and stopPlay resets the buttons.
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
            // Reaching the end calls stopPlay, which resets the buttons but leaves mPreviewReq as
            // it was.
            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
        }
    }


    private void stopPlay() {
        // The buttons are reset even without a player, so onPause can call this at any time.
        mResamplingPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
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
