/*
 * Shows a bottom-sheet echo editor with three sliders for decay, delay and beats per minute, each
 * mapped from slider position to a float value. Values start from the activity's view model and
 * are copied back to it when a slider is released or a button is tapped. The preview and apply
 * buttons ask the host activity to run the echo filter. A preview result arrives as a file through
 * the view model's live data and plays through a MediaPlayer only while mPreviewReq is set;
 * pausing, applying or stopping releases the player and brings back the preview button.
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

public class FilterEcho extends BottomSheetDialogFragment {

    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;

    /**
     * Working values shown by the sliders; the view model gets them only on slider release or a
     * button tap.
     */
    private float mEchoDecay, mEchoDelay, mEchoBPM;

    private TextView mEchoPreview, mStopPreview;
    private TextView tvEchoDecay, tvEchoDelay, tvEchoBMP;
    private SeekBar mEchoDecayBar, mEchoDelayBar, mEchoBMPBar;
    /**
     * True from a preview tap until stop, pause or a failed playback; startPreview ignores files
     * while it is false.
     */
    private boolean mPreviewReq;
    private MediaPlayer mPreviewPlayer;


    public static FilterEcho newInstance() {
        return new FilterEcho();
    }

    public FilterEcho() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the three sliders share echoSeekBar and the three buttons
        // share echoClickListener.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_echo, null);
        TextView apply = view.findViewById(R.id.echoApply);
        mEchoPreview = view.findViewById(R.id.echoPreview);
        mEchoDecayBar = view.findViewById(R.id.EchoDecayBar);
        mEchoDelayBar = view.findViewById(R.id.EchoDelayBar);
        mEchoBMPBar = view.findViewById(R.id.EchoBPMBar);
        tvEchoDecay = view.findViewById(R.id.tvDecaySelection);
        tvEchoDelay = view.findViewById(R.id.tvEchoDelaySelection);
        tvEchoBMP = view.findViewById(R.id.tvBPMSelection);
        mStopPreview = view.findViewById(R.id.mStopPreview);

        mEchoDecayBar.setOnSeekBarChangeListener(echoSeekBar);
        mEchoDelayBar.setOnSeekBarChangeListener(echoSeekBar);
        mEchoBMPBar.setOnSeekBarChangeListener(echoSeekBar);
        mEchoPreview.setOnClickListener(echoClickListener);
        apply.setOnClickListener(echoClickListener);
        mStopPreview.setOnClickListener(echoClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape on screens wider than 450 dp, the sheet is limited to 450 dp wide at full
        // height.
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface fail at attach time.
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
        mViewModel =
                ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // Slider positions invert the mappings in echoSeekBar: a decay of 0.5 gives position 5, a
        // delay of 0.5 gives 500 - 125 = 375, and 120 BPM gives 60.
        mEchoDecay = mViewModel.mEchoDecay;
        mEchoDelay = mViewModel.mEchoDelay;
        mEchoBPM = mViewModel.mEchoBPM;
        // The bars and labels show the values that preview and apply will use.
        mEchoDecayBar.setProgress(Math.round(mEchoDecay * 10));
        mEchoDelayBar.setProgress(Math.round(mEchoDelay * 1000 - 125));
        mEchoBMPBar.setProgress(Math.round(mEchoBPM - 60));
        tvEchoDecay.setText(Float.toString(mEchoDecay));
        tvEchoDelay.setText(Float.toString(mEchoDelay));
        tvEchoBMP.setText(Float.toString(mEchoBPM));
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), this::startPreview);
    }

    /**
     * Runs on each published preview file and plays it only after a preview tap here. A file that
     * arrives while audio plays stops the playback, and a file that cannot be opened or prepared
     * releases the player and clears the request.
     */
    private void startPreview(File file) {
        if (!mPreviewReq)
            return;
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        } else if (mPreviewPlayer != null) {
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
                mPreviewReq = false;
                return;
            }
        }
        // On completion the player is released and the preview button returns.
        mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
    }

    /**
     * Resets the buttons even when no player exists, then stops, releases and clears the player.
     */
    private void stopPlay() {
        mEchoPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if (mPreviewPlayer == null)
            return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the request first keeps a file published during the pause from playing.
        mPreviewReq = false;
        stopPlay();
    }

    public void onDetach() {
        super.onDetach();
        // Null makes the click listener ignore further clicks.
        mListener = null;

    }

    private SeekBar.OnSeekBarChangeListener echoSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the working values; the view model is left untouched until
            // the slider is released.
            if (fromUser) {

                switch (seekBar.getId()) {

                    case R.id.EchoDecayBar:

                        // Position 5 gives a decay of 0.5.
                        mEchoDecay = progress / 10f;
                        tvEchoDecay.setText(String.format(Locale.US, "%s", Float.toString(mEchoDecay)));
                        break;

                    case R.id.EchoDelayBar:

                        // Position 375 gives (125 + 375) / 1000 = 0.5; position 0 gives the
                        // smallest delay, 0.125.
                        mEchoDelay = (125f + progress) / 1000;
                        tvEchoDelay.setText(String.format(Locale.US, "%s", Float.toString(mEchoDelay)));
                        break;

                    case R.id.EchoBPMBar:

                        // Position 60 gives 120 BPM.
                        mEchoBPM = 60f + progress;
                        tvEchoBMP.setText(String.format(Locale.US, "%s", Float.toString(mEchoBPM)));
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // On release, only the moved slider's value is written to the view model.
            switch (seekBar.getId()) {

                case R.id.EchoDecayBar:
                    mViewModel.mEchoDecay = mEchoDecay;
                    break;

                case R.id.EchoDelayBar:
                    mViewModel.mEchoDelay = mEchoDelay;
                    break;

                case R.id.EchoBPMBar:
                    mViewModel.mEchoBPM = mEchoBPM;
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * All three values are pushed before dispatching. A slider that was never moved keeps the
     * view model's value.
     */
    private View.OnClickListener echoClickListener = view -> {
        if (mListener == null)
            return;
        mViewModel.mEchoDecay = mEchoDecay;
        mViewModel.mEchoDelay = mEchoDelay;
        mViewModel.mEchoBPM = mEchoBPM;
        switch (view.getId()) {
            // Final run: the sheet closes, preview playback stops and the host runs the echo
            // filter without preview.
            case R.id.echoApply:
                dismiss();
                stopPlay();
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_ECHO, false);
                break;

            case R.id.echoPreview:
                // Preview run: the stop button replaces the preview button, and the request flag
                // lets the next published file play.
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_ECHO, true);
                mStopPreview.setVisibility(View.VISIBLE);
                mEchoPreview.setVisibility(View.GONE);
                mPreviewReq = true;
                break;

            case R.id.mStopPreview:
                // Stops playback and clears the flag so a preview still being processed is ignored
                // when it arrives.
                stopPlay();
                mPreviewReq = false;
                break;

            default:
                break;
        }
    };
}
