/*
 * Shows a bottom-sheet five-band equalizer whose sliders and preset grid both edit one int array
 * of gains from -10 to 10, and that array is shared with the activity's view model. Slider moves
 * and preset taps both go through updateEqualizerBands, which refreshes the labels and sliders and
 * stores the array in the view model. The preview and apply buttons ask the host activity to run
 * the EQ filter. A preview result arrives as a file through the view model's live data and is
 * played with a MediaPlayer only while mPreviewReq is set. Pausing, applying, stopping or picking
 * a preset releases the player and brings back the preview button.
 */
package com.minezo.audioeditor.fliterDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.AudioShopViewModel;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.widget.VerticalSeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;

public class FilterEQ extends BottomSheetDialogFragment {

    /**
     * Slider i edits mBand[i-1]; a slider position p stands for a gain of p - 10, so position 16
     * means a gain of 6.
     */
    private VerticalSeekBar mEQBar1, mEQBar2, mEQBar3, mEQBar4, mEQBar5;
    private TextView mEQPreview, mStopPreview;
    private TextView tvEQBar1, tvEQBar2, tvEQBar3, tvEQBar4, tvEQBar5;

    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;
    private MediaPlayer mPreviewPlayer;

    /**
     * Preset gains, one per band in slider order; each lies within -10 to 10, giving slider
     * positions 0 to 20 through band + 10.
     */
    private int[] BASSBOOST = {6, 10, 6, 0, 0};
    private int[] TREBLEBOOST = {0, 0, 6, 10, 6};
    private int[] BASSCUT = {-6, -10, -6, 0, 0};
    private int[] TREBLECUT = {0, 0, -10, -10, -5};
    private int[] FLAT = {0, 0, 0, 0, 0};
    private int[] INVERSE = {10, 8, 0, -5, -10};
    private int[] POP = {-2, 2, 8, 2, -2};
    private int[] ROCK = {5, 3, 1, 4, 5};
    private int[] JAZZ = {3, 1, 2, 1, 5};
    private int[] ACCOUSTIC = {5, 3, 4, 4, 3};
    /**
     * Current gains. updateEqualizerBands copies values into this array instead of keeping a
     * preset's array, so slider edits never change a preset; the view model then holds this same
     * array object, so later edits here show up there as well.
     */
    private int[] mBand = new int[5];

    /**
     * Set by the preview button and cleared by onPause and the stop-preview button; startPreview
     * plays a published file only while it is true.
     */
    private boolean mPreviewReq;
    /**
     * Labels of the preset grid in display order; the adapter's click handler switches on these
     * strings to pick a gain array, so each name must match a case there.
     */
    private final String[] PRESET = {"Pop", "Rock", "Jazz", "Acoustic",
            "TrebleBoost", "BassBoost", "Flat", "BassCut", "TrebleCut"};


    public static FilterEQ newInstance() {
        return new FilterEQ();
    }

    public FilterEQ() {
        // Required empty public constructor
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The sheet layout is inflated without a parent; the sliders, labels, buttons and preset
        // grid are then looked up in it and wired to the shared listeners below.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.filter_equalizer, null);
        mEQBar1 = view.findViewById(R.id.EQBar1);
        mEQBar2 = view.findViewById(R.id.EQBar2);
        mEQBar3 = view.findViewById(R.id.EQBar3);
        mEQBar4 = view.findViewById(R.id.EQBar4);
        mEQBar5 = view.findViewById(R.id.EQBar5);
        tvEQBar1 = view.findViewById(R.id.tvEQSeletion1);
        tvEQBar2 = view.findViewById(R.id.tvEQSeletion2);
        tvEQBar3 = view.findViewById(R.id.tvEQSeletion3);
        tvEQBar4 = view.findViewById(R.id.tvEQSeletion4);
        tvEQBar5 = view.findViewById(R.id.tvEQSeletion5);
        mEQBar1.setOnSeekBarChangeListener(eqSeekBar);
        mEQBar2.setOnSeekBarChangeListener(eqSeekBar);
        mEQBar3.setOnSeekBarChangeListener(eqSeekBar);
        mEQBar4.setOnSeekBarChangeListener(eqSeekBar);
        mEQBar5.setOnSeekBarChangeListener(eqSeekBar);
        mEQPreview = view.findViewById(R.id.eqPreview);
        mStopPreview = view.findViewById(R.id.mStopPreview);
        View apply = view.findViewById(R.id.eqApply);
        apply.setOnClickListener(eqClickListener);
        mEQPreview.setOnClickListener(eqClickListener);
        mStopPreview.setOnClickListener(eqClickListener);
        RecyclerView presetList = view.findViewById(R.id.rvPreset);
        presetList.setHasFixedSize(true);
        // The preset list is laid out by the three-column grid manager set below.
        PresetAdapter adapter = new PresetAdapter(PRESET);
        presetList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        presetList.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        adapter.notifyDataSetChanged();
        return view;
    }

    /**
     * Takes a full set of five gains, shows each as a plain number, moves each slider to gain + 10
     * (ROCK's first gain of 5 goes to position 15), copies the gains into mBand and hands mBand to
     * the view model. Slider moves call it with mBand itself, in which case the copy changes
     * nothing.
     */
    private void updateEqualizerBands(int[] bands) {
        tvEQBar1.setText(String.format(Locale.US, "%d", bands[0]));
        tvEQBar2.setText(String.format(Locale.US, "%d", bands[1]));
        tvEQBar3.setText(String.format(Locale.US, "%d", bands[2]));
        tvEQBar4.setText(String.format(Locale.US, "%d", bands[3]));
        tvEQBar5.setText(String.format(Locale.US, "%d", bands[4]));

        mEQBar1.setProgress(bands[0] + 10);
        mEQBar2.setProgress(bands[1] + 10);
        mEQBar3.setProgress(bands[2] + 10);
        mEQBar4.setProgress(bands[3] + 10);
        mEQBar5.setProgress(bands[4] + 10);
        this.mBand[0] = bands[0];
        this.mBand[1] = bands[1];
        this.mBand[2] = bands[2];
        this.mBand[3] = bands[3];
        this.mBand[4] = bands[4];
        mViewModel.mEqualizerBands = this.mBand;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel =
                ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
        // The observer is bound to this sheet's view, so it goes when the sheet is dismissed.
        // mPreviewReq being false keeps stale callbacks from playing.
        mViewModel.getPreviewFile().observe(getViewLifecycleOwner(), this::startPreview);
    }

    /**
     * Runs each time the view model publishes a preview file. It does nothing unless a preview was
     * asked for through this dialog, because other filter dialogs share the same live data.
     */
    private void startPreview(File file) {
        if (!mPreviewReq)
            return;
        // A file that arrives while preview audio is playing stops the playback instead of playing
        // the new file.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        } else if (mPreviewPlayer != null) {
            mPreviewPlayer.start();
        } else {
            // If the file cannot be opened or prepared, the player is released and the buttons
            // are reset.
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
                return;
            }
        }
        // On completion the player is released and the preview button returns, so the next preview
        // builds a fresh player.
        mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
    }

    /**
     * Restores the preview button first, so the buttons are reset even when no player exists; the
     * player is then stopped, released and cleared.
     */
    private void stopPlay() {
        mEQPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if (mPreviewPlayer == null)
            return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape on screens wider than 450 dp, the sheet is held to 450 dp wide at full
        // height; otherwise the dialog keeps its default size.
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                configuration.screenWidthDp > 450) {
            //noinspection ConstantConditions
            getDialog().getWindow().setLayout(AudioShopUtlis.getInstance().dpToPx(450),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag before stopping means a preview file published while the sheet is
        // paused is ignored.
        mPreviewReq = false;
        stopPlay();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other host fails here at attach
        // time.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so the click listener ignores clicks once the fragment is detached.
        mListener = null;
    }

    private SeekBar.OnSeekBarChangeListener eqSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only changes flagged as coming from the user are handled, and the position is
            // clamped before use.
            if (fromUser) {

                if (progress > 20)
                    progress = 19;
                if (progress < 0)
                    progress = 0;

                switch (seekBar.getId()) {

                    case R.id.EQBar1:

                        // Position minus 10 gives the gain; for example, position 4 gives -6.
                        mBand[0] = progress - 10;
                        tvEQBar1.setText(String.format("%s dB", Integer.toString(mBand[0])));
                        updateEqualizerBands(mBand);


                        break;

                    case R.id.EQBar2:

                        // value range is [-10, 10]
                        mBand[1] = progress - 10;
                        // The dB label is written after updateEqualizerBands, so it replaces the
                        // plain number that method wrote.
                        updateEqualizerBands(mBand);
                        tvEQBar2.setText(String.format("%s dB", Integer.toString(mBand[1])));

                        break;

                    case R.id.EQBar3:
                        mBand[2] = progress - 10;
                        updateEqualizerBands(mBand);
                        tvEQBar3.setText(String.format("%s dB", Integer.toString(mBand[2])));

                        break;

                    case R.id.EQBar4:
                        mBand[3] = progress - 10;
                        updateEqualizerBands(mBand);
                        tvEQBar4.setText(String.format("%s dB", Integer.toString(mBand[3])));

                        break;

                    case R.id.EQBar5:
                        mBand[4] = progress - 10;
                        updateEqualizerBands(mBand);
                        tvEQBar5.setText(String.format("%s dB", Integer.toString(mBand[4])));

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

        }
    };

    private View.OnClickListener eqClickListener = view -> {
        // Clicks after detach do nothing, because the host callback is gone.
        if (mListener == null)
            return;
        switch (view.getId()) {
            case R.id.eqApply:
                // Final run: the current gains are handed over, any preview is stopped and the
                // sheet closes.
                mViewModel.mEqualizerBands = mBand;
                // The first argument, FILTER_EQ, selects the filter type; FilterEcho passes
                // FILTER_ECHO. The second argument is true for a preview run and false for a final
                // apply.
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_EQ, false);
                stopPlay();
                dismiss();
                break;

            case R.id.eqPreview:
                // Preview run: the buttons swap so only stop shows, and the flag lets the next
                // published file play.
                mViewModel.mEqualizerBands = mBand;
                mListener.startFilterProcessingTask(AudioShop_Constants.FILTER_EQ, true);
                mStopPreview.setVisibility(View.VISIBLE);
                mEQPreview.setVisibility(View.GONE);
                mPreviewReq = true;
                break;

            case R.id.mStopPreview:
                // The flag is cleared so a preview still being processed does not start playing
                // when it arrives.
                mPreviewReq = false;
                stopPlay();
                break;
            default:
                break;
        }
    };

    /**
     * Grid adapter for preset names; it highlights the tapped item, applies that preset's gains
     * and acts as the click listener of every item view.
     */
    public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> implements View.OnClickListener {

        class PresetViewHolder extends RecyclerView.ViewHolder {

            TextView mTextView;

            PresetViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.tv_text);
            }
        }

        private String[] mDataset;
        /**
         * Position of the highlighted preset, starting with none selected.
         */
        private int selectedPos = RecyclerView.NO_POSITION;
        int mPosition = 0;

        PresetAdapter(String[] dataSet) {
            mDataset = dataSet;
        }

        @Override
        public PresetViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_filter, parent, false);
            PresetViewHolder pvh = new PresetViewHolder(item);
            item.setOnClickListener(this);
            // The holder is stored as the tag so onClick can find the tapped position.
            item.setTag(pvh);
            return pvh;
        }

        @Override
        public void onBindViewHolder(PresetViewHolder holder, final int position) {
            holder.mTextView.setText(mDataset[position]);
            mPosition = position;
            // The selected item is drawn at 17 dip; the others are drawn black at 14 dip.
            holder.itemView.setSelected(selectedPos == position);
            if (selectedPos == position) {
                holder.mTextView.setTextSize(COMPLEX_UNIT_DIP, 17);
            } else {
                holder.mTextView.setTextColor(Color.BLACK);
                holder.mTextView.setTextSize(COMPLEX_UNIT_DIP, 14);
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.length;
        }

        @Override
        public void onClick(View v) {
            PresetViewHolder holder = (PresetViewHolder) v.getTag();

            // Both the old and the new positions are rebound so onBindViewHolder moves the
            // highlight.
            notifyItemChanged(selectedPos); // will remove highlight from old selection

            selectedPos = holder.getAdapterPosition(); // update to new selection
            notifyItemChanged(selectedPos); // will highlight new selection
            // Any running preview is stopped because it was rendered with the previous gains.
            stopPlay();
            // Each name maps to its preset array; updateEqualizerBands copies that array into
            // mBand and the view model.
            switch (PRESET[selectedPos]) {

                case "Rock":
                    updateEqualizerBands(ROCK);

                    break;

                case "Inverse":
                    updateEqualizerBands(INVERSE);

                    break;

                case "TrebleCut":
                    updateEqualizerBands(TREBLECUT);

                    break;

                case "BassCut":
                    updateEqualizerBands(BASSCUT);

                    break;

                case "Flat":
                    updateEqualizerBands(FLAT);

                    break;

                case "BassBoost":
                    updateEqualizerBands(BASSBOOST);
                    break;

                case "TrebleBoost":
                    updateEqualizerBands(TREBLEBOOST);

                    break;
                case "Acoustic":
                    updateEqualizerBands(ACCOUSTIC);
                    break;
                case "Jazz":
                    updateEqualizerBands(JAZZ);
                    break;
                case "Pop":
                    updateEqualizerBands(POP);
                    break;

            }
        }
    }
}
