/*
 * Shows a bottom sheet with three bars for flanger wet, depth and LFO, and lets the user preview
 * or apply the effect through the host activity. Dragging a bar updates a local int and its label.
 * Any button click first copies those ints into the activity-scoped AudioShopViewModel, then calls
 * the host's startFilterProcessingTask for FILTER_FLANGER with preview true or false. A preview
 * result comes back as a File on the view model's preview LiveData, and startPreview plays it only
 * while mPreviewReq, set by this sheet's preview click, is true. stopPlay clears that flag,
 * restores the preview button and releases the MediaPlayer; pause, playback completion, the stop
 * button and apply all run it.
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
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**  This class is use to apply all changes(wet, depth and lfo) to Flanger*/

public class FilterFlanger extends BottomSheetDialogFragment {

    //listener interface
    private FragmentInteractionInterface mListener;
    //Model object for shared data(filter variables)
    private AudioShopViewModel mViewModel;
    //set when a preview request is sent from this filter
    private boolean mPreviewReq;

    /**
     * Values are kept in bar units and copied into the view model on any click; wet and depth are
     * labelled at a tenth of the number and LFO at a hundredth. The sheet never reads them back
     * from the view model, so each new instance starts from these.
     */
    private int mFlangerWet = 5;
    private int mFlangerDepth = 2;
    private int mFlangerLFO = 2;
    //UI Variables
    private SeekBar mFlangerWetSeekBar, mFlangerDepthSeekBar, mFlangerLFOSeekBar;
    //Media player for preview
    private MediaPlayer mPreviewPlayer;
    /**
     * mFlangerPreview and mStopPreview are shown one at a time; the click handler and stopPlay
     * swap their visibility.
     */
    private TextView tvFlangerWet, tvFlangerDepth, tvFlangerLFO, mFlangerPreview, mStopPreview;


    public FilterFlanger() {
        // Required empty public constructor
    }

    public static FilterFlanger newInstance() {
        return new FilterFlanger();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's inflater with no parent; the container argument is not
        // used.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_flanger, null);
        //initalize UI variables
        tvFlangerWet = view.findViewById(R.id.tvFlangerWet);
        tvFlangerDepth = view.findViewById(R.id.tvFlangerDepth);
        tvFlangerLFO = view.findViewById(R.id.tvFlangerLFO);
        mFlangerPreview = view.findViewById(R.id.flangerPreview);
        mFlangerWetSeekBar = view.findViewById(R.id.sbFlangerWet);
        mFlangerDepthSeekBar = view.findViewById(R.id.sbFlangerDepth);
        mFlangerLFOSeekBar = view.findViewById(R.id.sbFlangerLFO);
        mStopPreview = view.findViewById(R.id.mStopPreview);

        // One shared listener serves all three bars and tells them apart by view id.
        mFlangerWetSeekBar.setOnSeekBarChangeListener(flangerSeekBar);
        mFlangerDepthSeekBar.setOnSeekBarChangeListener(flangerSeekBar);
        mFlangerLFOSeekBar.setOnSeekBarChangeListener(flangerSeekBar);
        mStopPreview.setOnClickListener(ClickListener);
        mFlangerPreview.setOnClickListener(ClickListener);
        // All three buttons share ClickListener, which switches on the clicked view's id.
        View button = view.findViewById(R.id.flangerApply);
        button.setOnClickListener(ClickListener);
        return view;
    }

    //set dialog width
    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // In landscape on screens wider than 450dp the sheet is set to 450dp wide (converted by
        // dpToPx) and full height; otherwise the default layout is kept.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface because it runs the
        // processing task; any other host makes attach fail with a RuntimeException.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the click handler's null check keeps it from calling a detached host.
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so this sheet shares filter values and the
        // preview LiveData with the host and the other filter sheets.
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The observer is bound to the view lifecycle, so it is removed with the view; every
        // emitted file goes to startPreview, which drops it unless mPreviewReq is set.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }

    private void startPreview(File file) {
        //only react if request is send from this filter
        if (!mPreviewReq) return;
        // A delivery while playing acts as a toggle and stops playback instead of restarting it.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            // Only a new player is loaded from the file; an existing player that is not playing is
            // resumed without reading the new file.
            if (mPreviewPlayer == null) {
                mPreviewPlayer = new MediaPlayer();
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    mPreviewPlayer.setDataSource(fileInputStream.getFD());
                    mPreviewPlayer.prepare();
                    mPreviewPlayer.start();
                } catch (IOException e) {
                    // If reading or preparing fails, the half set-up player is released and the
                    // flag and buttons are reset, so the next preview click starts over.
                    e.printStackTrace();
                    mPreviewPlayer.release();
                    mPreviewPlayer = null;
                    stopPlay();
                    return;
                }

            } else {
                mPreviewPlayer.start();
            }
            // When playback ends, stopPlay resets the buttons, clears the flag and releases the
            // player.
            mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
        }

    }

    private void stopPlay() {
        // Clearing the flag means later files on the shared LiveData are ignored until the next
        // preview click, including the last value that LiveData hands to a new observer.
        mPreviewReq = false;
        mFlangerPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);//stop preview icon
        // The buttons are reset even when there is no player, so stop and apply also restore them
        // before any preview file has arrived.
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always ends the preview and frees the player.
        stopPlay();
    }

    private View.OnClickListener ClickListener = view -> {
        if (mListener == null || mViewModel == null) return;
        // Values are copied for every button, so the processing task reads the current bar values
        // whether previewing or applying.
        mViewModel.mFlangerDepth = mFlangerDepth;
        mViewModel.mFlangerLFO = mFlangerLFO;
        mViewModel.mFlangerWet = mFlangerWet;
        switch (view.getId()) {
            case R.id.mStopPreview:
                mStopPreview.setVisibility(View.GONE);
                mFlangerPreview.setVisibility(View.VISIBLE);
                stopPlay();
                break;
            case R.id.flangerPreview:
                // The file does not come from this call; it arrives later on the view model's
                // LiveData, and the flag set below lets startPreview accept it.
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_FLANGER, true);
                mStopPreview.setVisibility(View.VISIBLE);
                mFlangerPreview.setVisibility(View.GONE);
                mPreviewReq = true; // request is send from this filter
                break;
            case R.id.flangerApply:
                // The sheet is dismissed and playback stopped before FILTER_FLANGER runs with
                // preview false for the final result.
                dismiss();
                stopPlay();
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_FLANGER, false);
                break;
        }
    };

    //listen to flanger change
    private SeekBar.OnSeekBarChangeListener flangerSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count; programmatic progress changes leave the values alone.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.sbFlangerWet:
                        mFlangerWet = progress;
                        // Wet progress 7 gives the label 0.7; depth uses the same tenth scale.
                        tvFlangerWet.setText(String.format(Locale.US, "%.1f", mFlangerWet / 10f));
                        break;
                    case R.id.sbFlangerDepth:
                        mFlangerDepth = progress;
                        tvFlangerDepth.setText(String.format(Locale.US, "%.1f", mFlangerDepth / 10f));
                        break;

                    case R.id.sbFlangerLFO:
                        // LFO is offset by 25 before scaling, so progress 0 gives 25 and the label
                        // 0.25, and progress 75 gives 100 and the label 1.00.
                        mFlangerLFO = progress + 25;
                        tvFlangerLFO.setText(String.format(Locale.US, "%.2f", mFlangerLFO / 100f));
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
