/*
 * Lets the user pick a time-stretch factor on a seek bar and preview or apply FILTER_TIMESTRETCH
 * through the host activity. When the user moves the bar, its progress maps to a one-decimal
 * factor shown in a label, while onActivityCreated seeds bar and label from the activity-scoped
 * view model. Preview raises mPreviewReq after asking the host for a preview render. The view
 * model's preview file LiveData then drives startPreview to play the result. stopPlay drops the
 * flag, shows Preview again and releases the MediaPlayer.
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
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

/**
 * Bottom sheet for time stretch. The chosen factor is written to the shared view model on every
 * click, before either FILTER_TIMESTRETCH task runs.
 */
public class FilterTimestretch extends BottomSheetDialogFragment {

    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;

    private TextView mStopPreview;
    /**
     * Raised by Preview and cleared by stopPlay; startPreview plays nothing while it is false.
     */
    private boolean mPreviewReq;
    private TextView mTSPreview;
    /**
     * Label for the factor; when the view model holds none, its layout text is parsed as the
     * starting factor.
     */
    private TextView tvSelection;
    private SeekBar sb;

    /**
     * Starts from the view model's factor, or the label's when the view model holds none, until
     * the seek bar is moved by the user.
     */
    private float mTimeStretchFactor = 0.0f;


    public static FilterTimestretch newInstance() {
        return new FilterTimestretch();
    }

    private MediaPlayer mPreviewPlayer;

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_timestretch, null);

        mStopPreview = view.findViewById(R.id.mStopPreview);
        tvSelection = view.findViewById(R.id.tvTimeStretch);
        sb = view.findViewById(R.id.sbTimeStretch);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 and changes made in code are skipped, so a user-set factor starts at
                // 0.6; progress 10 gives 0.5 + 1.0 = 1.5.
                if(fromUser && progress>0){
                    float factor = 0.5f + progress*0.1f;
                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                    // Rounding half up to one decimal absorbs float error, so 0.5 + 3 * 0.1 shows
                    // as 0.8.
                    df.setRoundingMode(RoundingMode.HALF_UP);
                    String fm = df.format(factor);
                    // The text is parsed back so the stored factor equals the one-decimal value
                    // shown. It is formatted with a point in every locale, so the parse succeeds.
                    try{
                        mTimeStretchFactor = Float.valueOf(fm);
                    }catch(NumberFormatException ex){
                        // If parsing fails, the label shows 0 and the factor is 0.
                        fm = "0";
                        mTimeStretchFactor = 0;
                    }
                    // Parsing the final text again keeps the stored factor equal to what the label
                    // shows, including the fallback 0.
                    mTimeStretchFactor = Float.valueOf(fm);
                    df.format(mTimeStretchFactor);
                    tvSelection.setText(fm);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mTSPreview = view.findViewById(R.id.timeStretchPreview);
        TextView mTSApply = view.findViewById(R.id.timeStretchApply);

        mStopPreview.setOnClickListener(ClickListener);
        mTSPreview.setOnClickListener(ClickListener);
        mTSApply.setOnClickListener(ClickListener);

        return view;
    }

    private View.OnClickListener ClickListener = view -> {

        // Clicks do nothing before onActivityCreated sets the view model or while no host is set.
        if (mListener == null || mViewModel == null) return;
            mViewModel.mTimeStretchFactor = mTimeStretchFactor;
                switch (view.getId()) {
                    case R.id.mStopPreview:
                        stopPlay();
                        mTSPreview.setVisibility(View.VISIBLE);
                        mStopPreview.setVisibility(View.GONE);
                        break;
                    case R.id.timeStretchPreview:
                        // FILTER_TIMESTRETCH with true asks for a preview. Playback waits for the
                        // preview file LiveData.
                        mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_TIMESTRETCH, true);
                        mTSPreview.setVisibility(View.GONE);
                        mStopPreview.setVisibility(View.VISIBLE);
                        // The flag is raised after the request, so startPreview accepts the
                        // preview files that follow.
                        mPreviewReq = true;
                        break;
                    case R.id.timeStretchApply:
                        // The sheet is dismissed before the host starts the final, non-preview
                        // time stretch.
                        dismiss();
                        mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_TIMESTRETCH, false);
                        break;
                }
    };

    /**
     * Landscape screens wider than 450dp get a sheet 450dp wide and full height; others keep the
     * default size.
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
        // A host that does not implement FragmentInteractionInterface fails at attach time with a
        // RuntimeException.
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
        mTimeStretchFactor = mViewModel.mTimeStretchFactor;
        // The bar and label show the factor that preview and apply will use. With the view
        // model's default 0, that is the layout's 1.0.
        if (mTimeStretchFactor > 0) {
            // Inverse of the seek bar mapping: a stored 1.5 gives round(15.0) - 5 = 10, the
            // progress that maps back to 1.5; Math.round absorbs float error such as 14.999.
            sb.setProgress(Math.round(mTimeStretchFactor * 10) - 5);
            tvSelection.setText(Float.toString(mTimeStretchFactor));
        } else {
            mTimeStretchFactor = Float.parseFloat(tvSelection.getText().toString());
        }
        // The live data is shared by all sheets, so emissions can arrive while no preview is
        // requested. startPreview filters them out.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), file -> startPreview(file));
    }


    /**
     * Toggles per delivered file while a preview is requested: stops a playing player, starts an
     * idle one again, or builds, prepares and starts a new one on the file.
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
                // The stream closes when this block exits; on IOException the player is released
                // and cleared, and stopPlay resets the buttons.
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
            // When playback ends on its own, stopPlay frees the player and shows Preview again.
            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
        }
    }

    /**
     * Also works with no player: flag and buttons reset first, then any player is stopped,
     * released and cleared.
     */
    private void stopPlay() {
        mPreviewReq = false;
        mTSPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the sheet ends the preview and frees the player.
        stopPlay();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detach return early.
        mListener = null;
    }
}
