/*
 * Shows a bottom sheet that previews or applies FILTER_REVERSE through the host activity, with no
 * settings of its own. Preview asks the host for a preview render and raises mPreviewReq. The
 * shared view model's preview file LiveData then reaches startPreview, which plays the file in a
 * MediaPlayer. stopPlay clears the flag, shows Preview again and releases the player; it runs on
 * stop, apply, the end of playback, a failed load and onPause.
 */
package com.minezo.audioeditor.fliterDialog;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Objects;

public class FilterReverse extends BottomSheetDialogFragment {

    /**
     * Host activity that runs the reverse; set in onAttach and cleared in onDetach.
     */
    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;
    private TextView mPreview;
    private TextView mStopPreview;
    /**
     * Set by Preview and cleared by stopPlay; preview files that arrive while it is false are
     * ignored.
     */
    private boolean mPreviewReq;

    public static FilterReverse newInstance() {
        return new FilterReverse();
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_reverse, null);

        mStopPreview = view.findViewById(R.id.mStopPreview);
        mPreview = view.findViewById(R.id.ReversePreview);
        TextView mReverseApply = view.findViewById(R.id.ReverseApply);

        mStopPreview.setOnClickListener(ClickListener);
        mPreview.setOnClickListener(ClickListener);
        mReverseApply.setOnClickListener(ClickListener);

        return view;
    }

    private View.OnClickListener ClickListener = view -> {

        // With no host set, as after onDetach, clicks do nothing.
        if (mListener == null) return;

        switch (view.getId()) {
            case R.id.mStopPreview:
                // stopPlay itself shows Preview and hides Stop, so this case needs no visibility
                // calls.
                stopPlay();
                break;
            case R.id.ReversePreview:
                // After the request the buttons swap so Stop can end the playback that follows,
                // and the flag lets the next preview file play.
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_REVERSE, true);
                mPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                mPreviewReq = true;
                break;
            case R.id.ReverseApply:
                // Playback stops and the sheet closes before the host runs the non-preview
                // reverse.
                stopPlay();
                dismiss();
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_REVERSE, false);
                break;
        }
    };

    public void onResume() {
        super.onResume();
        // Landscape screens wider than 450dp get a sheet 450dp wide and full height; others keep
        // the default size.
        Configuration mConfiguration = Objects.requireNonNull(getActivity()).getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE && mConfiguration.screenWidthDp > 450) {
            Objects.requireNonNull(getDialog()).getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Holds a player only while a preview is loaded; stopPlay releases it and sets it back to
     * null.
     */
    private MediaPlayer mPreviewPlayer;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The observer is bound to this fragment's view, so it goes with the sheet.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }


    /**
     * Toggles per delivered file: stops a playing player, starts an idle one again, or loads the
     * file into a new player and starts it.
     */
    private void startPreview(File inFile) {
        if (!mPreviewReq) {
            return;
        }
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();

        } else {
            if (mPreviewPlayer != null) {
                mPreviewPlayer.start();
            } else {
                mPreviewPlayer = new MediaPlayer();
                // The file is handed over by descriptor and prepared with a blocking call; on
                // IOException the player is released and cleared and the buttons reset.
                try (FileInputStream fileInputStram = new FileInputStream(inFile)) {
                    mPreviewPlayer.setDataSource(fileInputStram.getFD());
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
            // When playback ends on its own, stopPlay frees the player.
            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
        }
    }

    /**
     * Flag and buttons are reset before the null check, so a call with no player still restores
     * the Preview button.
     */
    private void stopPlay() {
        mPreviewReq = false;
        mPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the sheet ends the preview.
        stopPlay();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
