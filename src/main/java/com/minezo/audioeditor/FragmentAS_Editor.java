/*
 * Hosts the audio editor screen. It draws the current file's waveform on a range bar whose two
 * thumbs mark a start and an end in milliseconds, plays the file with a progress bar, and runs cut
 * or trim on the marked span. Files and markers are shared through an activity-scoped
 * AudioShopViewModel, and onResume loads the editor input, then resets the markers against the
 * input file. A horizontal list of effect names sends the chosen effect, and any save request, to
 * the host activity through FragmentInteractionInterface. Cut and trim run in an AsyncTask that
 * writes a WAV to the cache directory; on success it becomes the editor output, and the waveform
 * and markers are rebuilt from it.
 */
package com.minezo.audioeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.dialog.DeleteSession;
import com.minezo.audioeditor.dialog.ErrorRecovery;
import com.minezo.audioeditor.dialog.Notification;
import com.minezo.audioeditor.dialog.NotifyPrompt;
import com.minezo.audioeditor.dialog.ResetSession;
import com.minezo.audioeditor.utility.vo_utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class FragmentAS_Editor extends Fragment {

    public static final String TAG = "EDITOR";
    /**
     * Action codes used in three places: the button handler, promptUsag's preference lookup and
     * BackgroundTask's choice of native call.
     */
    private static final int EDITOR_CUT = 0;


    private static final int EDITOR_TRIM = 1;
    private SeekBar mEditorSeekBar;
    private RangeSeekBar mEditorRangeSeekBar;
    private MediaPlayer mEditorMediaPlayer;
    private AudioShopViewModel mViewModel;
    private final Handler handler = new Handler();
    /**
     * Duration of the loaded audio in milliseconds, as the TimeUnit.MILLISECONDS formatting
     * assumes. It is recomputed by setEditorInputWaveform, setAudioWaveform and resetEditorMarket,
     * so the most recent of those calls decides which file it describes.
     */
    private long mRecordedFileduration = 0;
    private FragmentInteractionInterface mListener;
    /**
     * Start and end markers in milliseconds. The range-bar listener updates them while dragging,
     * and they are only written to the ViewModel by initRangeSeekBar and when a drag stops.
     */
    private int RangeSeekbarMinMarker;
    private ImageButton mEditorPlay;
    private int RangeSeekbarMaxMarker;
    private TextView mTvRangeSeekbarMin;
    private TextView mTvRangeSeekbarMax;
    private TextView mPlaybackDuration;

    public FragmentAS_Editor() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.vo_fragment_editor, container, false);
        mPlaybackDuration =  view.findViewById(R.id.playbackDuration);
        Button mEditorSave = view.findViewById(R.id.save);
        mEditorPlay = view.findViewById(R.id.editor_play);
        ImageButton mEditorDelete = view.findViewById(R.id.editor_delete);
        ImageButton mEditorReset = view.findViewById(R.id.editor_reset);
        ImageButton mEditorTrim = view.findViewById(R.id.editor_trim);
        ImageButton mResetMarker = view.findViewById(R.id.resetMarker);
        View mEditorCut = view.findViewById(R.id.editor_cut);
        mEditorSeekBar = view.findViewById(R.id.seekbar);
        mEditorRangeSeekBar = view.findViewById(R.id.rangebar);
        mTvRangeSeekbarMin = view.findViewById(R.id.mTvRangeSeekbarMin);
        mTvRangeSeekbarMax = view.findViewById(R.id.mTvRangeSeekbarMax);
        // Every editor button shares mEditorBtnClick, which dispatches on the view id, so a new
        // button needs a matching case there.
        mEditorRangeSeekBar.setSeekBarChangeListener(mRangeSeekbarListner);
        //Set Editor Button listener
        mEditorPlay.setOnClickListener(mEditorBtnClick);
        mEditorDelete.setOnClickListener(mEditorBtnClick);
        mEditorReset.setOnClickListener(mEditorBtnClick);
        mEditorTrim.setOnClickListener(mEditorBtnClick);
        mResetMarker.setOnClickListener(mEditorBtnClick);
        mEditorCut.setOnClickListener(mEditorBtnClick);
        // The keep-screen-on setting is read from the preferences Settings writes and defaults to
        // off.
        boolean keepOn = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("ScreenOn", false);
        view.setKeepScreenOn(keepOn);

        //Init effect recyclerView
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rvEffect);
        // The effect list scrolls horizontally, slides in from the right and is filled from the
        // fixed Filters array, whose index order must match the switch in EffectAdapter.onClick.
        mRecyclerView.setHasFixedSize(true);
        EffectAdapter mAdapter = new EffectAdapter(Filters);
        mRecyclerView.setAdapter(mAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(llm);
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_slide_from_right);
        mRecyclerView.setLayoutAnimation(animationController);
        mAdapter.notifyDataSetChanged();
        mEditorSave.setOnClickListener(mEditorBtnClick);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoping the ViewModel to the activity lets this fragment share files and markers with
        // other fragments of the same activity. It is assigned here, so it is null before the
        // activity is created, and onResume relies on it already being set.
        mViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(AudioShopViewModel.class);
    }

    /**
     * Init Interface for interaction between activity and Fragment
     *
     * @param context activity reference activity
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface. Any other host fails fast
        // with a RuntimeException, because effect clicks and save call mListener without a null
        // check.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    /**
     * Puts the markers around the whole file (0 to mRecordedFileduration) and publishes them to
     * the ViewModel. Labels use mm:ss: for 125000 ms, minutes = 2 and seconds = 125 - 120 = 5,
     * giving "02:05". Minutes are not capped at 59, so 3700000 ms shows "61:40".
     */
    private void initRangeSeekBar() {

        RangeSeekbarMinMarker = 0;
        RangeSeekbarMaxMarker = (int) mRecordedFileduration;
        mTvRangeSeekbarMin.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(RangeSeekbarMinMarker),
                TimeUnit.MILLISECONDS.toSeconds(RangeSeekbarMinMarker) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(RangeSeekbarMinMarker))
        ));
        mTvRangeSeekbarMax.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration),
                TimeUnit.MILLISECONDS.toSeconds(mRecordedFileduration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration))
        ));
        mViewModel.setRangeSeekbarMinMarker(RangeSeekbarMinMarker);
        mViewModel.setRangeSeekbarMaxMarker(RangeSeekbarMaxMarker);


    }

    @Override
    public void onPause() {
        super.onPause();
        stopEditorPlayer();

    }

    /**
     * A null or empty file is ignored, leaving the previous waveform and markers in place.
     * Otherwise the duration is read, the markers are reset and published, and then the waveform
     * is drawn, in that order, because setAudioWaveform reads the markers just set.
     */
    void setEditorInputWaveform(File audioFile) {

        //Check for file validity
        if (audioFile == null) return;
        if (audioFile.length() <= 0) return;

        mRecordedFileduration = AudioShopUtlis.getInstance().getFileDuration(audioFile);
        initRangeSeekBar();
        setAudioWaveform(audioFile);
    }

    /**
     * Streams the file into the range bar and sizes it to the duration. The start thumb takes the
     * min marker. The end thumb keeps the max marker only when it lies strictly between 0 and the
     * duration; otherwise it goes to the full length. With a duration of 8000, a marker of 5000 is
     * kept, while 0 or 8000 give 8000. Read or null failures are only logged.
     */
    private void setAudioWaveform(File audioFile) {
        try {
            mRecordedFileduration = AudioShopUtlis.getInstance().getFileDuration(audioFile);
            mEditorRangeSeekBar.setAudio(new FileInputStream(audioFile));
            mEditorRangeSeekBar.setMax((int) mRecordedFileduration);
            mEditorRangeSeekBar.start();
            //set range seekbar view
            mEditorRangeSeekBar.setMinThumbValue(RangeSeekbarMinMarker);
            if (RangeSeekbarMaxMarker > 0 && RangeSeekbarMaxMarker < mRecordedFileduration) {
                mEditorRangeSeekBar.setMaxThumbValue(RangeSeekbarMaxMarker);
            } else {
                mEditorRangeSeekBar.setMaxThumbValue((int) mRecordedFileduration);
            }
        } catch (IOException|NullPointerException e) {
            e.printStackTrace();
        }


    }


    /**
     * Create and show an alert dialog on Editor error
     */
    public void showInternalErrorDialog() {
        if (getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ErrorRecovery errorRecovery = ErrorRecovery.newInstance();
        errorRecovery.show(fm, "voEditor Error");
    }

    /**
     * Removing pending callbacks first keeps at most one position update queued. The method
     * reposts itself every MEDIA_PLAYER_UPDATE_FREQUENCY_MS, even when no player exists, so the
     * loop only ends when stopEditorPlayer removes the callback.
     */
    private void updatePosition() {
        handler.removeCallbacks(updatePositionRunnable);
        if (mEditorMediaPlayer != null) {
            int position = mEditorMediaPlayer.getCurrentPosition();
            mEditorSeekBar.setProgress(position);
            setDurationElapsed(position);
        }
        handler.postDelayed(updatePositionRunnable, AudioShop_Constants.MEDIA_PLAYER_UPDATE_FREQUENCY_MS);
    }

    private void setDurationElapsed(long milliSeconds) {
        mPlaybackDuration.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        ));
    }

    /**
     * Reposted by updatePosition and removed by stopEditorPlayer through this same instance, so
     * the two must keep referring to this field.
     */
    private final Runnable updatePositionRunnable = this::updatePosition;

    /**
     * Acts as a toggle: a player that is already playing is stopped and released, which ends
     * playback. A new player is prepared synchronously from the file descriptor, then seeks to the
     * start marker when it lies strictly inside the file; a marker of 0 just starts from the
     * beginning. If preparation fails, the player is released and the method returns before any
     * listener or UI change.
     */
    private void startPlay(File editorInput) {
        if (mEditorMediaPlayer != null) {
            if(mEditorMediaPlayer.isPlaying()) {
                stopEditorPlayer();
                return;
            }
        }

        if (mEditorMediaPlayer != null) {
            mEditorMediaPlayer.start();

        } else {
            mEditorMediaPlayer = new MediaPlayer();
            try (FileInputStream fileInputStream = new FileInputStream(editorInput)) {
                mEditorMediaPlayer.setDataSource(fileInputStream.getFD());
                mEditorMediaPlayer.prepare();

                if (RangeSeekbarMinMarker > 0 && RangeSeekbarMinMarker < mRecordedFileduration) {
                    mEditorMediaPlayer.seekTo(RangeSeekbarMinMarker);
                }
                mEditorMediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mEditorMediaPlayer.release();
                mEditorMediaPlayer = null;
                stopEditorPlayer();
                return;
            }

        }
        mPlaybackDuration.setVisibility(View.VISIBLE);
        if (mEditorMediaPlayer != null) {
            // On natural completion the player is released and the button shows play again, so the
            // next tap builds a fresh player.
            mEditorMediaPlayer.setOnCompletionListener(mp -> {
                stopEditorPlayer();
                mEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
            });
            mEditorSeekBar.setProgress(RangeSeekbarMinMarker);
            mEditorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress updates from updatePosition are ignored, so only user
                    // drags seek the player.
                    if (!fromUser) return;
                    if (mEditorMediaPlayer != null) {
                        mEditorMediaPlayer.seekTo(progress);
                        mPlaybackDuration.setVisibility(View.VISIBLE);
                        setDurationElapsed(mEditorMediaPlayer.getCurrentPosition());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        mEditorPlay.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_26dp);
        // stopEditorPlayer sets the max to 0, so it must be restored to the duration on every
        // start. updatePosition then writes the real position right away.
        mEditorSeekBar.setMax((int) mRecordedFileduration);
        updatePosition();

    }

    /**
     * Safe to call with no player. The player is released and nulled so the next play builds a new
     * one, and the progress bar is cleared to 0/0 in every case.
     */
    private void stopEditorPlayer() {
        if (mEditorMediaPlayer != null) {

            mEditorMediaPlayer.stop();
            mEditorMediaPlayer.release();
            handler.removeCallbacks(updatePositionRunnable);
            mPlaybackDuration.setVisibility(View.GONE);
            mEditorMediaPlayer = null;
            mEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
        }

        if (mEditorSeekBar != null) {
            mEditorSeekBar.setProgress(0);
            mEditorSeekBar.setMax(0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from an effect dialog reloads the current files. The
        // waveform comes from the editor input, while the markers and duration are then reset from
        // the input file.
        AudioShopUtlis.getInstance().setEditorRecovery(getActivity(), true);
        setEditorInputWaveform(mViewModel.getEditorInput());
        resetEditorMarket(mViewModel.getInputFile());
        mEditorRangeSeekBar.showStartMarkerOnly(false);
        vo_utilities.hideSoftKeyboard(getActivity());


    }

    /**
     * Validate marker min max duration selected by user
     *
     * @return return true for invalid Input marker selection
     */
    private boolean InvalidEditorMarkerSelection() {
        // With no activity this reports a valid selection, and the caller goes on with the action.
        if (getActivity() == null) {
            return false;
        }

        // Spans under 200 ms are rejected.
        if ((RangeSeekbarMaxMarker - RangeSeekbarMinMarker) < 200) {
            String message = "Too little samples to process. Please change editor markers";
            Notification.newInstance(message).show(getActivity().getSupportFragmentManager(), "Recorder busy");
            return true;
        }

        // Spans longer than the duration minus 500 ms are also rejected. For a 10000 ms file,
        // markers 0..9600 give 9600 > 9500 and fail, while 0..9500 pass.
        if ((RangeSeekbarMaxMarker - RangeSeekbarMinMarker) > (mRecordedFileduration - 500)) {
            String message = "Too little samples to process. Please change editor markers";
            Notification.newInstance(message).show(getActivity().getSupportFragmentManager(), "Recorder busy");

            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {

        // Releases the player directly, without stopEditorPlayer's view updates, since the views
        // may already be gone.
        if (mEditorMediaPlayer != null) {
            if (mEditorMediaPlayer.isPlaying()) {
                mEditorMediaPlayer.stop();
            }
            mEditorMediaPlayer.release();
            mEditorMediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * A stored "skip" value for the action's key returns early and no prompt is shown. Keys and
     * values are stored encrypted, so the lookup key and default are encrypted the same way before
     * comparing.
     */
    private void promptUsag(int clickCode) {
        if (getContext() == null) return;
        NotifyPrompt notifyPrompt;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        // A click code not listed here always shows the prompt. In the listed cases, a
        // NullPointerException during the lookup is logged and the prompt is still shown.
        switch (clickCode) {

            case EDITOR_CUT:
                try {
                    String skipCut = sharedPreferences.getString(AudioShopUtlis.getInstance().encrypt("audioCutNotified"),
                            AudioShopUtlis.getInstance().encrypt("show"));
                    if (AudioShopUtlis.getInstance().decrypt(skipCut).equals("skip"))
                        return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;

            case EDITOR_TRIM:
                try {
                    String skipTrim = sharedPreferences.getString(AudioShopUtlis.getInstance().encrypt("audioTrimNotified"),
                            AudioShopUtlis.getInstance().encrypt("show"));
                    if (AudioShopUtlis.getInstance().decrypt(skipTrim).equals("skip"))
                        return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;

            case AudioShop_Constants.PROMPT_SAVE_AUDIO:
                try {
                    String skipSave = sharedPreferences.getString(AudioShopUtlis.getInstance().encrypt("audioSaveNotified"),
                            AudioShopUtlis.getInstance().encrypt("show"));
                    if (AudioShopUtlis.getInstance().decrypt(skipSave).equals("skip"))
                        return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;

        }

        if (getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        notifyPrompt = NotifyPrompt.newInstance(clickCode);
        notifyPrompt.show(fm, "usage prompt");
    }

    /**
     * Stops playback and puts both thumbs and both labels back to the full length of dataSource.
     * Unlike initRangeSeekBar, it does not write the markers to the ViewModel.
     */
    private void resetEditorMarket(File dataSource) {
        mRecordedFileduration = AudioShopUtlis.getInstance().getFileDuration(dataSource);
        mEditorRangeSeekBar.setMinThumbValue(0);
        mEditorRangeSeekBar.setMaxThumbValue((int) mRecordedFileduration);
        stopEditorPlayer();
        mEditorSeekBar.setProgress(0);
        RangeSeekbarMinMarker = 0;
        RangeSeekbarMaxMarker = (int) mRecordedFileduration;
        mTvRangeSeekbarMin.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(0),
                TimeUnit.MILLISECONDS.toSeconds(0) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(0))
        ));
        mTvRangeSeekbarMax.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration),
                TimeUnit.MILLISECONDS.toSeconds(mRecordedFileduration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration))
        ));
    }


    private String[] Filters = {
        " Equalizer",
        "Echo",
        "Gain",
        " Pitch ",
        " Reverb ",
        " Flanger ",
        " TimeStretch ",
        " Compressor ",
        " Limiter ",
        "Clipper",
        " Gate",
        " Reverse "
    };

    public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> implements View.OnClickListener {
        private String[] mDataset;
        /**
         * Index of the highlighted row. NO_POSITION means nothing is highlighted until the first
         * tap.
         */
        private int selectedPos = RecyclerView.NO_POSITION;
        int mPosition = 0;

        EffectAdapter(String[] myDataset) {
            mDataset = myDataset;
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_filter, parent, false);
            EffectViewHolder vh = new EffectViewHolder(v);
            // The holder is stored as the view's tag so the adapter-wide click listener can
            // recover the row position.
            v.setOnClickListener(this);
            v.setTag(vh);
            return vh;
        }


        @Override
        public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
            holder.mTextView.setText(mDataset[position]);
            mPosition = position;
            // The selected row is shown in white at 17dp and every other row in black at 14dp;
            // rebinding is what moves the highlight.
            holder.itemView.setSelected(selectedPos == position);
            if (selectedPos == position) {
                holder.mTextView.setTextColor(Color.WHITE);
                holder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            } else {
                holder.mTextView.setTextColor(Color.BLACK);
                holder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }


        @Override
        public int getItemCount() {
            return mDataset.length;
        }

        @Override
        public void onClick(View v) {
            EffectViewHolder viewHolder = (EffectViewHolder) v.getTag();
            // Notifying both the old and the new position makes both rows rebind, which clears the
            // previous highlight and draws the new one.
            notifyItemChanged(selectedPos);
            selectedPos = viewHolder.getAdapterPosition();
            notifyItemChanged(selectedPos);
            // Playback is stopped before the host opens the effect dialog.
            stopEditorPlayer();

            switch (viewHolder.getAdapterPosition()) {
                case 0:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_EQ);
                    break;
                case 1:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_ECHO);
                    break;
                case 2:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_GAIN);
                    break;
                case 3:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_PITCH);
                    break;
                case 4:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_REVERB);
                    break;
                case 5:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_FLANGER);
                    break;
                case 6:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_TIMESTRETCH);
                    break;
                case 7:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_COMPRESSOR);
                    break;
                case 8:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_LIMITER);
                    break;
                case 9:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_CLIPPER);
                    break;
                case 10:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_GATE);
                    break;
                case 11:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_REVERSE);
                    break;
                case 12:
                    mListener.onDialogInteraction(AudioShop_Constants.FILTER_RESAMPLER);
                    break;

            }

        }

        class EffectViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;

            EffectViewHolder(View v) {
                super(v);
                mTextView = v.findViewById(R.id.tv_text);
            }


        }
    }

    private View.OnClickListener mEditorBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            switch (v.getId()) {
                // Cut and trim share one path: stop playback, reject a bad marker span, possibly
                // show the usage prompt, then start the background task. The task starts whether
                // or not the prompt is shown.
                case R.id.editor_cut:
                    stopEditorPlayer();
                    if (InvalidEditorMarkerSelection()) {
                        return;
                    }
                    promptUsag(EDITOR_CUT);
                    new BackgroundTask(EDITOR_CUT).execute();
                    break;

                case R.id.editor_delete:
                    stopEditorPlayer();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    DeleteSession deleteSession = DeleteSession.newInstance();
                    deleteSession.show(fm, "Delete Session");
                    break;

                case R.id.editor_reset:
                    stopEditorPlayer();
                    fm = getActivity().getSupportFragmentManager();
                    ResetSession resetSession = ResetSession.newInstance();
                    resetSession.show(fm, "Reset Session");
                    break;

                case R.id.editor_trim:
                    stopEditorPlayer();
                    if (InvalidEditorMarkerSelection()) {
                        return;
                    }
                    promptUsag(EDITOR_TRIM);
                    new BackgroundTask(EDITOR_TRIM).execute();
                    break;

                case R.id.editor_play:
                    // Play always uses the ViewModel's input file, not the editor input drawn in
                    // the waveform.
                    startPlay(mViewModel.getInputFile());
                    break;

                case R.id.resetMarker:
                    stopEditorPlayer();
                    resetEditorMarket(mViewModel.getInputFile());
                    break;

                case R.id.save:
                    stopEditorPlayer();
                    // Saving is handed to the host activity, which collects the encoding input.
                    mListener.getuserInputForEncoding();
                    break;

            }
        }
    };

    private RangeSeekBar.SeekBarChangeListener mRangeSeekbarListner = new RangeSeekBar.SeekBarChangeListener() {
        @Override
        public void onValueChanged(int minValue, int maxValue) {
            RangeSeekbarMinMarker = minValue;
            RangeSeekbarMaxMarker = maxValue;
            mTvRangeSeekbarMin.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(minValue),
                    TimeUnit.MILLISECONDS.toSeconds(minValue) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(minValue))
            ));
            mTvRangeSeekbarMax.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(maxValue),
                    TimeUnit.MILLISECONDS.toSeconds(maxValue) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(maxValue))
            ));

        }

        @Override
        public void onStartedSeeking() {

        }

        @Override
        public void onStoppedSeeking() {
            mViewModel.setRangeSeekbarMinMarker(RangeSeekbarMinMarker);
            mViewModel.setRangeSeekbarMaxMarker(RangeSeekbarMaxMarker);
        }
    };

    /**
     * Runs one cut or trim from the marker fields. onPreExecute and onPostExecute run on the main
     * thread and doInBackground on a worker thread.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {

        private File inputFile;
        private File outputFile;
        /**
         * Stays at -1 when the effect code matches neither case, so no output is stored.
         */
        private int status = -1;
        private ProgressDialog dialog;
        private int effect;

        BackgroundTask(int effect) {
            dialog = new ProgressDialog(getActivity());
            this.effect = effect;
        }

        @Override
        protected void onPreExecute() {
            inputFile = mViewModel.getInputFile();
            // The current time in milliseconds makes each output name distinct from earlier runs
            // in the cache directory.
            outputFile = new File(getActivity().getCacheDir() + "/" + System.currentTimeMillis() + "_cut_version_.wav");
            dialog.setMessage("Please wait...");
            dialog.show();

        }

        @Override

        protected void onPostExecute(Void result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Markers and waveform are rebuilt from the editor output whatever the status.
            // setEditorInputWaveform skips the redraw if that file is null or empty.
            resetEditorMarket(mViewModel.getEditorOutput());
            setEditorInputWaveform(mViewModel.getEditorOutput());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            switch (effect) {
                case EDITOR_CUT:
                    status = AudioShopNative.getInstance().cutAudio(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                            RangeSeekbarMinMarker, RangeSeekbarMaxMarker);
                    break;

                case EDITOR_TRIM:
                    status = AudioShopNative.getInstance().trimAudio(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                            RangeSeekbarMinMarker, RangeSeekbarMaxMarker);
                    break;
            }

            // A native return of 0 is treated as success, and only then does the new file become
            // the editor output.
            if (status == 0){
                mViewModel.updateEditorOutput(outputFile);
            }

            return null;
        }
    }
}
