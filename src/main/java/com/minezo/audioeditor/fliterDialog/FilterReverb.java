/*
 * Shows a bottom sheet of nine reverb presets with preview and apply actions. A preset click
 * returns every preset button to unselected at 14dip, stops any preview, marks the clicked button
 * at 17dip and writes its five reverb values into the activity's shared AudioShopViewModel.
 * Preview asks the host, through FragmentInteractionInterface, to run FILTER_REVERB as a preview
 * and raises mPreviewReq. The view model's preview file LiveData then reaches startPreview, which
 * plays that file with a MediaPlayer. Apply, stop, a preset click and onPause all go through
 * stopPlay, which drops the flag, restores the Preview button and releases the player. The view
 * model is fetched in onActivityCreated, so preset clicks rely on that step having run.
 */
package com.minezo.audioeditor.fliterDialog;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class FilterReverb extends BottomSheetDialogFragment {

    /**
     * Host activity that starts the filter tasks; set in onAttach and cleared in onDetach.
     */
    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;

    private TextView mReverbPreview;
    private TextView mStopPreview;
    /**
     * True from a Preview click until stopPlay runs; startPreview ignores preview files that
     * arrive while it is false.
     */
    private boolean mPreviewReq;

    private Button btnReverbBathroom;
    private Button btnReverbCathedral;
    private Button btnReverbVocal_I;
    private Button btnReverbVocal_II;
    private Button btnReverbSRB;
    private Button btnReverbSRD;
    private Button btnReverbCH;
    private Button btnReverbLR;
    private Button btnReverbMR;

    /**
     * Last preset values, mirrored into the view model by updateReverbConfig; all five are 0 until
     * a preset is picked.
     */
    private float mReverbRoomSize;
    private float mReverbWet;
    private float mReverbDry;
    private float mReverbDamping;
    private float mReverbWidth;



    public static FilterReverb newInstance() {
        return new FilterReverb();
    }

    /**
     * Player for the preview file; stopPlay releases it and sets it back to null, so a later
     * preview builds a new one.
     */
    private MediaPlayer mPreviewPlayer;

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated through the activity's inflater with no parent, so the layout root is returned
        // as the sheet's content.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_reverb_preset, null);

        mReverbPreview = view.findViewById(R.id.reverbPreview);
        TextView mReverbApply = view.findViewById(R.id.reverbApply);

        btnReverbVocal_I = view.findViewById(R.id.reverbV1);
        btnReverbVocal_II = view.findViewById(R.id.reverbV2);
        btnReverbBathroom = view.findViewById(R.id.reverbB);
        btnReverbSRB = view.findViewById(R.id.reverbSRB);
        btnReverbSRD = view.findViewById(R.id.reverbSRD);
        btnReverbMR = view.findViewById(R.id.reverbMR);
        btnReverbLR = view.findViewById(R.id.reverbLR);
        btnReverbCH = view.findViewById(R.id.reverbCH);
        btnReverbCathedral = view.findViewById(R.id.reverbC);
        mStopPreview = view.findViewById(R.id.mStopPreview);

        // All nine preset buttons share one listener, which tells them apart by view id.
        btnReverbVocal_I.setOnClickListener(reverbPresetClickListener);
        btnReverbVocal_II.setOnClickListener(reverbPresetClickListener);
        btnReverbSRB.setOnClickListener(reverbPresetClickListener);
        btnReverbBathroom.setOnClickListener(reverbPresetClickListener);
        btnReverbSRD.setOnClickListener(reverbPresetClickListener);
        btnReverbMR.setOnClickListener(reverbPresetClickListener);
        btnReverbLR.setOnClickListener(reverbPresetClickListener);
        btnReverbCH.setOnClickListener(reverbPresetClickListener);
        btnReverbCathedral.setOnClickListener(reverbPresetClickListener);

        // Preview, stop and apply share a second listener that also tells them apart by view id.
        mStopPreview.setOnClickListener(reverbClickListener);
        mReverbPreview.setOnClickListener(reverbClickListener);
        mReverbApply.setOnClickListener(reverbClickListener);

        return view;
    }

    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.reverbPreview:
                    // true requests a preview render; Stop then replaces Preview, and the flag
                    // lets the next preview file play.
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_REVERB, true);
                    mReverbPreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    mPreviewReq = true;
                    break;
                case R.id.reverbApply:
                    // Playback is stopped and the sheet dismissed before the host is asked for the
                    // final, non-preview reverb.
                    stopPlay();
                    dismiss();
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_REVERB, false);
                    break;
                case R.id.mStopPreview:
                    stopPlay();
                    mReverbPreview.setVisibility(View.VISIBLE);
                    mStopPreview.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private View.OnClickListener reverbPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resetting every button first leaves only the clicked preset marked, since each case
            // below selects just its own button; stopPlay ends any preview rendered with the
            // previous values.
            setPresetSelection();
            stopPlay();
            switch(view.getId()) {
                case R.id.reverbV1:
                    view.setSelected(true);
                    btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    // Arguments run roomSize, wet, dry, damping, width, so this preset stores
                    // roomSize 0.2, wet 0.1, dry 0.8, damping 1.0 and width 0.9.
                    updateReverbConfig(0.2f, 0.1f, 0.8f, 1.0f, 0.9f);
                    break;
                case R.id.reverbV2:
                    btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.5f, 0.1f, 0.5f, 0.0f, 0.7f);
                    break;
                case R.id.reverbB:
                    btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.4f, 0.5f, 0.5f, 0.9f, 0.7f);
                    break;
                case R.id.reverbSRB:
                    btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                    break;
                case R.id.reverbSRD:
                    btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                    break;
                case R.id.reverbMR:
                    btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.75f, 0.1f, 0.1f, 0.5f, 0.7f);
                    break;
                case R.id.reverbLR:
                    btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.85f, 0.2f, 0.3f, 0.5f, 0.9f);
                    break;
                case R.id.reverbCH:
                    btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    updateReverbConfig(0.9f, 0.6f, 1.0f, 0.7f, 0.1f);
                    break;
                case R.id.reverbC:
                    btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    // Sets all five values to 1.0, the largest value any preset here passes.
                    updateReverbConfig(1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
                    break;
            }


        }
    };

    /**
     * Puts all nine preset buttons back to unselected with 14dip text, undoing what a click
     * applies to one of them.
     */
    private void setPresetSelection() {
        btnReverbSRB.setSelected(false);
        btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbBathroom.setSelected(false);
        btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_I.setSelected(false);
        btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_II.setSelected(false);
        btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbSRD.setSelected(false);
        btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbMR.setSelected(false);
        btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbLR.setSelected(false);
        btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCathedral.setSelected(false);
        btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCH.setSelected(false);
        btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    /**
     * Stores the five values in this fragment and on the view model, which is scoped to the
     * activity and so keeps them after the sheet closes.
     */
    private void updateReverbConfig(float roomSize, float wet, float dry, float damping, float width) {
        mReverbRoomSize = roomSize;
        mReverbWet = wet;
        mReverbDry = dry;
        mReverbDamping = damping;
        mReverbWidth = width;

        mViewModel.mReverbRoomSize = mReverbRoomSize;
        mViewModel.mReverbDamping = mReverbDamping;
        mViewModel.mReverbWet = mReverbWet;
        mViewModel.mReverbDry = mReverbDry;
        mViewModel.mReverbWidth = mReverbWidth;

    }

    /**
     * In landscape on a screen wider than 450dp the sheet is held to 450dp, converted to pixels by
     * dpToPx, and full height; a 700dp-wide landscape screen thus gets a 450dp sheet, while
     * portrait keeps the default size.
     */
    public void onResume() {
        super.onResume();
        Configuration mConfiguration = Objects.requireNonNull(getActivity()).getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE && mConfiguration.screenWidthDp > 450) {
            Objects.requireNonNull(getDialog()).getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionInterface; any other context fails at once
        // with a RuntimeException.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The sheet opens with no preset picked, so preview and apply add no reverb until one is.
        updateReverbConfig(0, 0, 0, 0, 0);
        // The sheet's view is the lifecycle owner, so this observer goes when the sheet does.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }


    /**
     * Runs for each preview file the LiveData delivers. With a preview requested it toggles: a
     * playing player is stopped, an existing idle one is started again, and otherwise a new player
     * loads the file with a blocking prepare and starts.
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
                    // The stream closes when this block ends, after prepare and start have run; an
                    // IOException releases the half-built player and resets the buttons through
                    // stopPlay.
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
                // When playback ends on its own, stopPlay releases the player and shows Preview
                // again.
                mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
            }
    }

    /**
     * Resets the flag and buttons first, so it also works when no player exists; any player is
     * then stopped, released and cleared.
     */
    private void stopPlay() {
        mPreviewReq = false;
        mReverbPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        if(mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Moving the sheet out of the foreground ends the preview and frees the player.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the sheet keeps no reference to an activity it has left.
        mListener = null;
    }
}
