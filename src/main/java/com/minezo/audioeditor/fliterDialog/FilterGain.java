/*
 * Shows a bottom sheet with one gain bar and preview, stop and apply buttons, and asks the host
 * activity to run FILTER_GAIN through startFilterProcessingTask. The bar value is held in mGain
 * and copied into the activity-scoped AudioShopViewModel when a drag ends and on every button
 * click. onResume reads the shared value back into the label, the bar and mGain, so a reopened
 * sheet starts from it. A preview result arrives as a File on the view model's preview LiveData
 * and is played only while mPreviewReq, set by this sheet's preview click, is true. stopPlay
 * clears the flag, restores the preview button and releases the MediaPlayer.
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

/**  This class is use to apply gain change */

public class FilterGain extends BottomSheetDialogFragment {

    //view model for shared data
    private AudioShopViewModel mViewModel;
    //listener interface
    private FragmentInteractionInterface mListener;
    //Media player for preview
    private MediaPlayer mPreviewPlayer;
    private TextView mGainPreview, mStopPreview, mTVGain;
    //set when a preview request is sent from this filter
    private boolean mPreviewReq;
    /**
     * This default holds until onResume loads the view model's gain; after that only positive bar
     * values replace it.
     */
    private int mGain = 10;
    private SeekBar mSBGainBar;


    public FilterGain() {
        // Required empty public constructor
    }

    public static FilterGain newInstance() {
        return new FilterGain();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = requireActivity().getLayoutInflater().inflate(R.layout.filter_gain, null);
        // initialize all UI variable
        mStopPreview = mView.findViewById(R.id.mStopPreview);
        mTVGain = mView.findViewById(R.id.gain_selection);
        mSBGainBar = mView.findViewById(R.id.gain_bar);
        mSBGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is ignored, so dragging to the left end keeps the last positive value
                // in both mGain and the label; for example, a 3 stays 3.
                if (fromUser && progress > 0) {
                    mTVGain.setText(String.format(Locale.US, "%d", progress));
                    mGain = progress;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Guarded because the view model is only set in onActivityCreated, and this push
                // saves the gain as soon as a drag ends.
                if (mViewModel != null) {
                    mViewModel.mGain = mGain;
                }
            }
        });
        mGainPreview = mView.findViewById(R.id.gainPreview);

        // setup event listeners for all event
        mStopPreview.setOnClickListener(gainClickListener);
        mGainPreview.setOnClickListener(gainClickListener);
        View gainApply = mView.findViewById(R.id.gainApply);
        // The apply button is looked up with a null check; if the layout has none, only preview
        // and stop are wired.
        if (gainApply != null) gainApply.setOnClickListener(gainClickListener);
        return mView;
    }

    //set dialog width
    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Runs after onActivityCreated, so mViewModel is set here, and the label, bar and mGain
        // all match the shared value each time the sheet resumes.
        mTVGain.setText(String.format(Locale.US, "%d", mViewModel.mGain));
        mSBGainBar.setProgress(mViewModel.mGain);
        mGain = mViewModel.mGain;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // Bound to the view lifecycle; every emitted file goes to startPreview, which ignores it
        // unless this sheet asked for a preview.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }

    private void startPreview(File fileToPlay) {
        if (!mPreviewReq) return;
        // A delivery while playing stops playback. Otherwise a new player is loaded from the file,
        // or an existing idle player is resumed without rereading the file.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            if (mPreviewPlayer == null) {
                mPreviewPlayer = new MediaPlayer();
                try (FileInputStream fileInputStream = new FileInputStream(fileToPlay)) {
                    mPreviewPlayer.setDataSource(fileInputStream.getFD());
                    mPreviewPlayer.prepare();
                    mPreviewPlayer.start();
                } catch (IOException e) {
                    // On failure the player is released and the flag and buttons are reset, so the
                    // next preview click starts over.
                    e.printStackTrace();
                    mPreviewPlayer.release();
                    mPreviewPlayer = null;
                    stopPlay();
                    return;
                }

            } else {
                mPreviewPlayer.start();
            }
            // The end of playback runs the same reset as the stop button.
            mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
        }
    }

    private void stopPlay() {
        mPreviewReq = false;//set request flag to false
        mGainPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);//stop preview
        // The flag and buttons are reset even with no player, which covers a stop pressed before
        // the preview file arrives.
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always ends the preview and frees the player.
        stopPlay();
    }

    private View.OnClickListener gainClickListener = view -> {
        if (mListener == null || mViewModel == null) return;
        // Copied for every button, so the processing task sees the current gain.
        mViewModel.mGain = mGain;
        switch (view.getId()) {
            case R.id.gainApply:
                // FILTER_GAIN with preview false means the final processing. Playback stops and
                // the sheet closes afterwards.
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_GAIN, false);
                stopPlay();
                dismiss();
                break;
            case R.id.gainPreview:
                // The preview file comes back later on the LiveData; the flag set below lets
                // startPreview accept it.
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_GAIN, true);
                mGainPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                mPreviewReq = true;
                break;
            // stopPlay already swaps the buttons back, so the two visibility lines after it leave
            // the same state.
            case R.id.mStopPreview:
                stopPlay();
                mGainPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);
                break;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
