/*
 * Shows a bottom sheet where the user sets two clipper values with seek bars and then previews or
 * applies the clipper through the host activity. Seek bar drags update the fields. A button click
 * copies those fields into the activity-scoped AudioShopViewModel and calls the host's
 * startFilterProcessingTask with a preview flag. For a preview, the fragment sets mPreviewReq and
 * waits for the model's preview file LiveData, and startPreview plays each delivered file with a
 * MediaPlayer. stopPlay is the shared reset path: it clears the request flag, swaps the Preview
 * and Stop buttons back and releases the player.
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
import androidx.constraintlayout.widget.ConstraintLayout;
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

public class FilterClipper extends BottomSheetDialogFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; button clicks do nothing while it is
     * null.
     */
    private FragmentInteractionInterface mListener;
    /**
     * Created in startPreview, then released and set back to null by stopPlay or by a failed open,
     * so a non-null value means a prepared player exists.
     */
    private MediaPlayer mPreviewPlayer;
    /**
     * True from a Preview click until stopPlay runs; while false, preview files delivered by the
     * model are ignored.
     */
    private boolean mPreviewReq;
    private AudioShopViewModel mViewModel;

    //Views
    private ConstraintLayout mClipperControl;
    private TextView mClipperPreview, mClipperApply, mStopPreview;
    private SeekBar mClipperThresholdBar, mClipperMaximumBar;
    private TextView tvClipperThresholdDb, tvClipperMax;

    //Clipper filter params
    private float mClipperThreshold = 0f;
    /**
     * These defaults are what reach the model if the user never drags a bar, because only user
     * drags overwrite them.
     */
    private float mClipperMax = 1f;

    public static FilterClipper newInstance() {
        return new FilterClipper();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.filter_clipper, null);

        mClipperPreview = (TextView) rootView.findViewById(R.id.clipperPreview);
        mClipperApply = (TextView) rootView.findViewById(R.id.clipperApply);
        mClipperThresholdBar = rootView.findViewById(R.id.clipperThresholdBar);
        mClipperMaximumBar = rootView.findViewById(R.id.clipperMaximumDbBar);

        tvClipperThresholdDb = rootView.findViewById(R.id.tvClipperThresholdSelect);
        tvClipperMax = rootView.findViewById(R.id.tvClipperMaxBarSelect);
        mStopPreview = rootView.findViewById(R.id.mStopPreview);

        // All three buttons share one listener that branches on the clicked view's id.
        mClipperPreview.setOnClickListener(clipperClickListener);
        mClipperApply.setOnClickListener(clipperClickListener);
        mStopPreview.setOnClickListener(clipperClickListener);

        mClipperThresholdBar.setOnSeekBarChangeListener(clipperSeekBar);
        mClipperMaximumBar.setOnSeekBarChangeListener(clipperSeekBar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getActivity().getResources().getConfiguration();
        // In landscape on screens wider than 450dp the sheet is capped at 450dp wide with full
        // height; every other configuration keeps the dialog's default size.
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The model is scoped to the activity, so it is shared with the host. The observer is tied
        // to this fragment's view, so it goes when the sheet does.
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }

    private void startPreview(File file) {
        // LiveData hands a newly registered observer its last value, so a file can arrive with no
        // pending request; without this check a stale preview would play as soon as the sheet
        // opens.
        if (!mPreviewReq) return;

        // A file arriving while a preview is playing stops it instead of restarting it, and
        // stopPlay also clears the request.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }

        if (mPreviewPlayer != null)
            mPreviewPlayer.start();
        else {
            mPreviewPlayer = new MediaPlayer();

            try (FileInputStream fis = new FileInputStream(file)) {
                // If opening or preparing fails, the player is released and the buttons reset.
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

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here also clears the request, so a preview that finishes rendering while the
        // sheet is paused does not start playing later.
        stopPlay();
    }

    private void stopPlay() {
        mPreviewReq = false;
        // The button reset runs even with no player, so Stop restores the Preview button while
        // rendering is still pending.
        mClipperPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if (mPreviewPlayer == null) {
            return;
        }
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private View.OnClickListener clipperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener == null) return;
            // The current values are copied into the shared model before the branch, so they are
            // in place when the host's task is started.
            mViewModel.mClipperThreshold = mClipperThreshold;
            mViewModel.mClipperMax = mClipperMax;

            switch (v.getId()) {
                case R.id.clipperPreview:
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_CLIPPER, true);
                    // Stop is shown in place of Preview for the whole wait and playback, and the
                    // flag lets the next delivered file play.
                    mStopPreview.setVisibility(View.VISIBLE);
                    mClipperPreview.setVisibility(View.GONE);
                    mPreviewReq = true;
                    break;
                case R.id.clipperApply:
                    // Any running preview is stopped and the sheet closed before the host is asked
                    // for the non-preview run.
                    stopPlay();
                    dismiss();
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_CLIPPER, false);
                    break;
                case R.id.mStopPreview:
                    stopPlay();
                    break;
            }
        }
    };

    //Seekbar change listener
    private SeekBar.OnSeekBarChangeListener clipperSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the values; programmatic progress changes are ignored.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.clipperMaximumDbBar:
                        // Progress is offset by 48: progress 0 gives -48 and progress 48 gives 0,
                        // and the label shows the value truncated to an int.
                        mClipperMax = progress - 48f;
                        tvClipperMax.setText(String.format(Locale.US, "%d", (int) mClipperMax));
                        break;
                    case R.id.clipperThresholdBar:
                        // Progress is offset by 100: progress 100 gives 0 and progress 60 gives
                        // -40.
                        mClipperThreshold = progress - 100f;
                        tvClipperThresholdDb.setText(String.format(Locale.US, "%d", (int) mClipperThreshold));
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
