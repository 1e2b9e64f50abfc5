/*
 * Shows a bottom sheet with bars for gate wet, BPM and beats, and lets the user preview or apply
 * FILTER_GATE through the host activity's startFilterProcessingTask. onActivityCreated loads the
 * three floats from the activity-scoped AudioShopViewModel and sets the bars and labels from them.
 * Bar drags then update the floats and labels, and each button click copies the floats back into
 * the view model before acting. A preview file comes back on the view model's preview LiveData and
 * is played only while mPreviewReq, set by this sheet's preview click, is true. stopPlay clears
 * the flag, restores the preview button and releases the MediaPlayer.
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

/** Filter Gate is used to set gate values (wet, bpm, beats) and to preview or apply them */

public class FilterGate extends BottomSheetDialogFragment {

    /**
     * Set in onAttach from the host activity and cleared in onDetach; clicks do nothing while it
     * is null.
     */
    private FragmentInteractionInterface mListener;// Fragment inter-face
    /**
     * Replaced by the view model's values in onActivityCreated, before any bar is moved.
     */
    private float mGateWet = 0; //Wet level
    private float mGateBPM = 0; // bpm
    /**
     * Beats are stored in display units, and 0.1 is the lowest value the beats bar can produce.
     */
    private float mGateBeats = 1 / 10f; // beats
    private TextView mGatePreview, mStopPreview, tvGateWet, tvGateBPM, tvGateBeat;
    private SeekBar wetBar, bpmBar, beatsBar;
    /**
     * Set by the preview click and cleared by stopPlay; startPreview plays files only while it is
     * true.
     */
    private boolean mPreviewReq;
    private MediaPlayer mPreviewPlayer;
    private AudioShopViewModel mViewModel;

    //Gate seekBar Listener

    private SeekBar.OnSeekBarChangeListener GateSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.wetBar:
                        // Wet is progress divided by 10, so progress 7 gives 0.7.
                        mGateWet = progress / 10f;
                        tvGateWet.setText(String.format(Locale.US,"%.1f",mGateWet));
                        break;

                    case R.id.bpmBar:
                        // BPM is offset by 40, so progress 0 gives 40 and progress 80 gives 120.
                        mGateBPM = 40 + progress;
                        tvGateBPM.setText(String.format(Locale.US,"%d",(int)mGateBPM));
                        break;

                    case R.id.beatsBar:
                        // Beats is (progress + 1) / 10, so progress 0 gives 0.1. It never reaches 0.
                        mGateBeats = (progress + 1) / 10f;
                        tvGateBeat.setText(String.format(Locale.US,"%.1f",mGateBeats));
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

    private View.OnClickListener GateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The values are copied below for every button, so processing reads the current gate
            // settings.
            if (mListener == null) return;

            mViewModel.mGateWet = mGateWet;
            mViewModel.mGateBPM = mGateBPM;
            mViewModel.mGateBeat = mGateBeats;
            switch (view.getId()) {
                case R.id.gatePreview:
                    // FILTER_GATE with preview true. The file is delivered later through the
                    // shared LiveData.
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_GATE, true);
                    mGatePreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    mPreviewReq = true;
                    break;

                // stopPlay on its own swaps the buttons back and frees the player.
                case R.id.mStopPreview:
                    stopPlay();
                    break;

                // Playback stops and the sheet closes before the final pass runs with preview
                // false.
                case R.id.gateApply:
                    stopPlay();
                    dismiss();
                    mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_GATE, false);
                    break;
            }
        }
    };

    public FilterGate() {
        // Required empty public constructor
    }


    public static FilterGate newInstance() {
        return new FilterGate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_gate, null);
        mGatePreview = view.findViewById(R.id.gatePreview);
        TextView gateApply = view.findViewById(R.id.gateApply);
        wetBar = view.findViewById(R.id.wetBar);
        bpmBar = view.findViewById(R.id.bpmBar);
        beatsBar = view.findViewById(R.id.beatsBar);
        tvGateWet = view.findViewById(R.id.tvWetSelection);
        tvGateBPM = view.findViewById(R.id.tvBPMSelection);
        tvGateBeat = view.findViewById(R.id.tvBeatsSelection);
        mStopPreview = view.findViewById(R.id.mStopPreview);

        mStopPreview.setOnClickListener(GateClickListener);
        mGatePreview.setOnClickListener(GateClickListener);
        gateApply.setOnClickListener(GateClickListener);
        wetBar.setOnSeekBarChangeListener(GateSeekBar);
        bpmBar.setOnSeekBarChangeListener(GateSeekBar);
        beatsBar.setOnSeekBarChangeListener(GateSeekBar);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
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
        // Observes with this sheet's view as owner, so the observer goes when the sheet is
        // dismissed.
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The floats come from the shared model, so a reopened sheet keeps the values last sent by
        // a click.
        mGateWet = mViewModel.mGateWet;
        mGateBPM = mViewModel.mGateBPM;
        mGateBeats = mViewModel.mGateBeat;
        // The bars and labels show the values that preview and apply will use.
        wetBar.setProgress(Math.round(mGateWet * 10));
        // The 40 offset is taken back off, so BPM 120 gives progress 80.
        bpmBar.setProgress(Math.round(mGateBPM - 40));
        // Beats 0.3 gives round(3.0) - 1 = 2, which maps back to (2 + 1) / 10 = 0.3 in the bar
        // listener.
        beatsBar.setProgress(Math.round(mGateBeats * 10) - 1);
        tvGateWet.setText(String.format(Locale.US, "%.1f", mGateWet));
        tvGateBPM.setText(String.format(Locale.US, "%d", (int) mGateBPM));
        tvGateBeat.setText(String.format(Locale.US, "%.1f", mGateBeats));
        // Bound to the view lifecycle; each emitted file goes to startPreview, which ignores it
        // unless this sheet asked for a preview.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));

    }

    private void startPreview(File file) {
        //only react if request is send from this filter
        if (!mPreviewReq) return;
        // A delivery while playing stops playback instead of restarting it.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            // Only a new player reads the file; an existing idle player is resumed without loading
            // the new file.
            if (mPreviewPlayer == null) {
                mPreviewPlayer = new MediaPlayer();
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    mPreviewPlayer.setDataSource(fileInputStream.getFD());
                    mPreviewPlayer.prepare();
                    mPreviewPlayer.start();
                } catch (IOException e) {
                    // On failure the half set-up player is released and the flag and buttons are
                    // reset, so the next preview click starts over.
                    e.printStackTrace();
                    mPreviewPlayer.release();
                    mPreviewPlayer = null;
                    stopPlay();
                    return;
                }

            } else {
                mPreviewPlayer.start();
            }
            // The end of playback runs stopPlay, so the buttons swap back and the player is freed.
            mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
        }

    }

    private void stopPlay() {
        // Clearing the flag means later files on the shared LiveData are ignored until the next
        // preview click, including the one LiveData replays to a new observer.
        mPreviewReq = false;
        mGatePreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        // The reset above runs even without a player, which covers a stop pressed before the
        // preview file arrives.
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing ends any preview and frees the player.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Null makes the click handler return early after detach.
        mListener = null;
    }


}
