/*
 * Drives a recording screen: its buttons start, pause, resume and stop a WAV capture through one
 * static WavAudioRecorder, and play back the partial file with a MediaPlayer tied to a seek bar.
 * The output file lives in the activity-scoped view model, so other screens of the same activity
 * see the same file. A global state held by AudioShopUtlis tells them whether a recording is
 * running or finished. Every click first calls createRecorder and then branches on the recorder
 * state; stopping checks the duration and either returns to READY or moves to EDIT and opens the
 * editor. Handler callbacks refresh the seek bar during playback and check the file shortly after
 * recording starts.
 */
package com.minezo.audioeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.asInterface.vo_Recorder_Interface;
import com.minezo.audioeditor.dialog.DeleteRecording;
import com.minezo.audioeditor.dialog.Notification;
import com.minezo.audioeditor.dialog.NotifyPermissionStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class FragmentAS_Recorder extends Fragment implements vo_Recorder_Interface {

    private static String TAG = "RECORDER";
    /**
     * Static so the recorder and its state outlive this fragment instance; onCreateView, onResume
     * and isRecording read it to rebuild the screen around a recording already under way. It is
     * set to null after a stop or a confirmed delete, and the next click builds a new one.
     */
    private static WavAudioRecorder mRecorder;
    /**
     * Request code given to the DeleteRecording dialog; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int DELETE_RECORDING_DIALOG = 1;
    ////////////////////////////////////////////////////////////////////////
    //                          UI Vars                                   //
    ///////////////////////////////////////////////////////////////////////
    private ImageButton btnPlay;
    private ImageButton btnRecord;
    private ImageButton btnStop;
    private ImageButton btnPause;
    private SeekBar recordSeekBar;
    private ConstraintLayout mainRecorderLayout;
    private Group grpPauseControl;
    private Group grpRecordingControl;
    private Chronometer mChronometer;
    /**
     * Chronometer base minus elapsedRealtime at the last pause, so zero or negative. Adding it to
     * elapsedRealtime on resume moves the base back by the time already recorded. It is reset to
     * zero after a stop or a delete.
     */
    private long timeWhenStopped = 0;
    private WaveformView mRealtimeWaveformView;
    private FragmentInteractionInterface mListener;
    byte[] mBuffer;
    /**
     * Length in milliseconds of the recorded file, read from AudioShopUtlis on pause and on stop.
     */
    private long mRecordedFileduration = 0;
    private TextView recTimeElapsed, recDuration;
    /**
     * Separate handler used only by updateSeekBarTime to repost itself while the player runs.
     */
    private Handler durationHandler = new Handler();

    ////////////////////////////////////////////////////////////////////////
    //                         Life Cycle                                //
    ///////////////////////////////////////////////////////////////////////
    private AudioShopViewModel mViewModel;

    public FragmentAS_Recorder() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_as_recorder, container, false);
        /*Initialise UI*/
        mainRecorderLayout =  view.findViewById(R.id.mainRecorderLayout);
        btnRecord = view.findViewById(R.id.record);
        btnPlay = view.findViewById(R.id.recordPlay);
        btnStop = view.findViewById(R.id.recordStop);
        btnPause = view.findViewById(R.id.recordPause);
        ImageButton btnDelete = view.findViewById(R.id.recordDelete);
        grpPauseControl = view.findViewById(R.id.grpPauseControl);
        grpRecordingControl = view.findViewById(R.id.grpRecordingControl);
        recordSeekBar = view.findViewById(R.id.recordSeekBar);
        recTimeElapsed = view.findViewById(R.id.recTimeElapsed);
        recDuration = view.findViewById(R.id.recDuration);


        btnRecord.setOnClickListener(recorderBtnClick);
        btnPlay.setOnClickListener(recorderBtnClick);
        btnStop.setOnClickListener(recorderBtnClick);
        btnPause.setOnClickListener(recorderBtnClick);
        btnDelete.setOnClickListener(recorderBtnClick);
        // Stop and pause stay disabled until a session starts; startRecordigSession enables them
        // and stopRecordingSession disables them again.
        btnStop.setEnabled(false);
        btnPause.setEnabled(false);
        // The saved "ScreenOn" preference, false when absent, keeps the display awake while this
        // view is shown.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean keepScreenOn = sharedPreferences.getBoolean("ScreenOn", false);
        view.setKeepScreenOn(keepScreenOn);

        mRealtimeWaveformView = view.findViewById(R.id.waveformView);
        mChronometer = view.findViewById(R.id.chronometer);

        // Only user drags move the player. The periodic setProgress() calls from the updaters pass
        // fromUser false, so they do not seek back into the player.
        recordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(mPlayer != null && fromUser)
                    mPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Shared state 0 means idle. 1 marks a recording in progress, and 2 marks a finished
        // recording waiting in the cache. A kept recorder still recording or paused keeps state 1.
        if (!isRecording() && (mRecorder == null || mRecorder.getState() != WavAudioRecorder.State.REC_PAUSED))
            AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_READY);
        return view;
    }

    @Override
    public void onDestroyView() {
        /**
         * Clear out view references
         */
        btnPlay = null;
        btnRecord = null;
        btnStop = null;
        btnPause = null;
        mainRecorderLayout = null;
        grpPauseControl = null;
        grpRecordingControl = null;
        // Cancels the pending validity check so it cannot call stopRecordingSession, which uses
        // the buttons, after they have been set to null above.
        handler.removeCallbacks(checkRecordedFileValidity);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so the editor input file set here is the same object other
        // fragments of this activity read.
        mViewModel  = ViewModelProviders.of(getActivity()).get(AudioShopViewModel.class);
    }

    /**
     * Asks the host to launch a fragment with a null target name.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface; any other context makes
        // attachment fail with a RuntimeException.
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
        mListener = null;
    }

    /**
     * Copies the saved audio source and quality into static fields of AudioShop_Constants, falling
     * back to the default source and 128000 when nothing is saved. It returns early when the
     * fragment is not attached.
     */
    private void loadPreferredRecordingParam(){
        if(getContext() == null)
            return;

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE",
                Context.MODE_PRIVATE);

        int audiosource = sharedPreferences.getInt("audioSource",
                                    MediaRecorder.AudioSource.DEFAULT);
        int quality = sharedPreferences.getInt("audioQuality",
                                    128000);
        AudioShop_Constants.audioSource = audiosource;
        AudioShop_Constants.audioQuality = quality;
    }



    ////////////////////////////////////////////////////////////////////////
    //                      Recorder Fragment Life Cycle                  //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Cache may be cleared unless a recording is in progress or just finished
     * @return true if the cache can be cleared
     */
    public boolean canClearCache(){
        return (AudioShopUtlis.getInstance().getAudioShopState() != AudioShop_Constants.AUDIOSHOP_STATE_RECORD &&
                AudioShopUtlis.getInstance().getAudioShopState() != AudioShop_Constants.AUDIOSHOP_STATE_EDIT);
    }

    /**
     * Only a recorder in REC_RECORDING is stopped and released here; otherwise, when the shared
     * state is EDIT, the finished recording in the cache is deleted.
     */
    public void exitAppSafely(){
        if(mRecorder != null && mRecorder.getState() == WavAudioRecorder.State.REC_RECORDING){
            mRecorder.stop();
            mRecorder.release();
        }
        else if(AudioShopUtlis.getInstance().getAudioShopState() == AudioShop_Constants.AUDIOSHOP_STATE_EDIT){
            /*Delete the cached recording*/
            FileUtils.deleteQuietly(mViewModel.getEditorInput());
        }

    }

    /**
     * Makes sure there is an output file and a recorder before any button acts. If the view model
     * has no file, or the file is gone, it points to recording.wav in the app cache. A recorder is
     * built only when none exists, using the "AudioChannel" preference (stereo by default) and
     * this fragment as its vo_Recorder_Interface.
     */
    private void createRecorder(){
        if(mViewModel.getEditorInput() == null || !mViewModel.getEditorInput().exists()) {
            mViewModel.updateEditorInput(new File(getActivity().getCacheDir() + "/recording.wav"));
        }
        if(mRecorder == null){
            mRecorder = WavAudioRecorder.getInstanse(this, getActivity().getSharedPreferences("PREFERENCE",
                    Context.MODE_PRIVATE).getInt("AudioChannel", AudioFormat.CHANNEL_IN_STEREO));
        }

        // Rebound on each call so a kept recorder sends its samples to the waveform view of the
        // current layout and not to a destroyed one.
        mRecorder.setRecordWaveformListner(samples -> mRealtimeWaveformView.setSamples(samples));
    }

    /**
     * A paused recorder counts as not recording; onCreateView checks REC_PAUSED separately for
     * that reason.
     */
    public static boolean isRecording(){
        if (mRecorder != null && mRecorder.getState() ==   WavAudioRecorder.State.REC_RECORDING )
            return true;
        return false;
    }


    /*Player*/
    private MediaPlayer mPlayer = null;
    /**
     * A player that already exists is resumed where it stopped; otherwise a new one is built from
     * the file descriptor and prepared synchronously before starting.
     */
    private void startPlaying(File inputFile) {
        if(mPlayer != null){
            mPlayer.start();
        }
        else {
            mPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(inputFile);
                mPlayer.setDataSource(fis.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
            }
        }
        if(mPlayer == null){
            return;
        }

        // Minutes and leftover seconds come from the millisecond values: 129000 ms gives 2 minutes
        // and 129 - 120 = 9 seconds, shown as "2:09".
        double finalTime = mPlayer.getDuration(); /*In milliseconds */
        double startTime = mPlayer.getCurrentPosition(); /*In milliseconds */

        /*In min sec format 2:09*/
        recDuration.setText(String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)
                        )));
        recTimeElapsed.setText(String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)
                        )));

        // At the end of playback the player is rewound, then released by stopPlaying, so the next
        // press of play builds a fresh player from the file.
        mPlayer.setOnCompletionListener(mp -> {
            mPlayer.seekTo(0);
            stopPlaying();
            recordSeekBar.setProgress(0);
        });
        // The bar range is the duration in milliseconds, so progress and player position use the
        // same unit and onProgressChanged can pass progress straight to seekTo.
        recordSeekBar.setMax(mPlayer.getDuration());
        // Removing any queued update first keeps a second press of play from starting a second
        // refresh loop.
        handler.removeCallbacks(updateSeekBarTime);
        handler.postDelayed(updateSeekBarTime, 0);
    }

    /**
     * Dereferences mPlayer without a check, so callers must make sure a player exists; the click
     * handler, onPause and the completion listener all check first.
     */
    private void stopPlaying() {

        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_36dp);
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        recordSeekBar.setProgress(0);
        // Resets the elapsed label to "0:00" with the same minute and second split as the other
        // labels.
        recTimeElapsed.setText(String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(0),
                TimeUnit.MILLISECONDS.toSeconds(0) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(0)
                        ))
        );

    }
    /**
     * Main handler for the seek bar refresh and the delayed validity check; onDestroyView removes
     * the validity check from it.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and elapsed label to the player position, formatted with two-digit
     * minutes, then schedules updateSeekBarTime 50 ms later.
     */
    private  void updatePosition(){
        if(mPlayer != null) {
            int currentPosition = mPlayer.getCurrentPosition();
            recordSeekBar.setProgress(currentPosition);
            recTimeElapsed.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)
                            ))
            );
        }
        handler.postDelayed(updateSeekBarTime, 50);
    }

    /**
     * Runs once, 2400 ms after recording starts. It acts only if a recorder exists and the shared
     * state is still RECORD; if the recorder rejects its file, the session is stopped and an error
     * notification is shown.
     */
    private Runnable checkRecordedFileValidity = new Runnable() {
        @Override
        public void run() {
            /*
                    Check shortly after recording starts whether the
                    recorded file is valid, otherwise stop the session
                 */
            if(mRecorder != null && AudioShopUtlis.getInstance().getAudioShopState() == AudioShop_Constants.AUDIOSHOP_STATE_RECORD){
                if(!mRecorder.validateRecordedFile()){
                    stopRecordingSession();
                    Notification.newInstance("Ooops ! Something went wrong.")
                            .show(getActivity().getSupportFragmentManager(), "Notification");

                }
            }
        }
    };

    /**
     * Each run copies the player position into the seek bar and elapsed label and reposts itself
     * on durationHandler at MEDIA_PLAYER_UPDATE_FREQUENCY_MS. Once the player is null or not
     * playing it does not repost, which ends the loop.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            //get current position
            if(mPlayer != null && mPlayer.isPlaying()) {
                double timeElapsed = mPlayer.getCurrentPosition();
                //set seekbar progress
                recordSeekBar.setProgress((int) timeElapsed);
                //schedule next update
                durationHandler.postDelayed(this, AudioShop_Constants.MEDIA_PLAYER_UPDATE_FREQUENCY_MS);

                recTimeElapsed.setText(String.format(Locale.US, "%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                        TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed)
                                )));
            }
            else{
                handler.removeCallbacks(updateSeekBarTime);
            }
        }
    };

    ///////////////////////
    /*Click listener*/
    ///////////////////////

    private View.OnClickListener recorderBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The recorder is null after a stop or a delete, so any button press recreates it
            // first; a recorder kept from an earlier screen gets this screen's file and view.
            createRecorder();
            // Animates the visibility and enabled changes each branch below makes to the layout.
            TransitionManager.beginDelayedTransition(mainRecorderLayout);
            switch (view.getId()) {
                case R.id.record:
                        switch (mRecorder.getState()){
                            // Only REC_ERROR (after a release and reset) and REC_INITIALIZED
                            // continue to the permission check and a new session. The other states
                            // return from here.
                            case REC_ERROR:
                                // An errored recorder is released and reset before it joins the
                                // REC_INITIALIZED path to a new session.
                                mRecorder.release();
                                mRecorder.reset();
                                break;
                            case REC_INITIALIZED:
                                break;
                            // A released recorder is reset and a session started at once, without
                            // the permission check or a new setOutputFile call.
                            case REC_RELEASED:
                                mRecorder.reset();
                                startRecordigSession();
                                return;
                            case REC_PAUSED:
                                if(mPlayer != null && mPlayer.isPlaying()){
                                    stopPlaying();
                                }
                                /*Resume Recording*/
                                mRecorder.resume();
                                // Example: pausing after 5 s left timeWhenStopped at -5000, so the
                                // base becomes now minus 5000 ms and the chronometer carries on
                                // from 0:05.
                                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                                mChronometer.start();
                                btnStop.setEnabled(true);
                                btnPause.setEnabled(true);
                                grpPauseControl.setVisibility(View.GONE);
                                return;
                            default:
                                return;
                        }
                    /*Check if required permission is granted*/
                    if(!AudioShopUtlis.getInstance().hasBasicPermissions(getActivity(), AudioShop_Constants.PERMISSIONS_BASIC)){
                        if(getActivity() == null) return;
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        NotifyPermissionStatus.newInstance("AudioShop need permission to record and file write to work properly. Allow AudioShop permission",
                                            AudioShop_Constants.PERMISSIONS_BASIC)
                                            .show(fragmentManager, "Permission");
                        return;
                    }
                    /*permission granted go ahead*/
                    mRecorder.setOutputFile(mViewModel.getEditorInput());

                    if(startRecordigSession() != AudioShop_Constants.AUDIO_RECORD_SUCCESS){
                    }
                    break;
                case R.id.recordPlay:
                        // Play toggles: a running player is stopped and released, anything else
                        // starts or resumes playback of the current file.
                        if(mPlayer != null && mPlayer.isPlaying()){
                            stopPlaying();
                            // Set after stopPlaying, so this icon replaces the one stopPlaying
                            // chose.
                            btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_36dp);
                        }
                        else {
                            startPlaying(mViewModel.getEditorInput());
                            btnPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_36dp);
                        }
                    break;

                case R.id.recordStop:
                        // After this call mRecorder is null and the stop and pause buttons are
                        // disabled, whatever the duration check decides next.
                        stopRecordingSession();
                        // A file under one second is deleted by checkDurationValidity and the
                        // screen returns to READY; a longer file moves the state to EDIT and asks
                        // the host to open "FRG_EDITOR".
                        if (!checkDurationValidity()) {
                            showInvalidDurationDialog();
                            AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_READY);
                        } else {
                            /*Recording success goto player now*/
                            AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_EDIT);
                            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_EDITOR");
                        }
                    break;
                case R.id.recordPause:
                    if(mRecorder.getState() == WavAudioRecorder.State.REC_RECORDING) {
                        mRecorder.pause();
                        btnRecord.clearAnimation();
                        // Example: a base set 5000 ms before now gives timeWhenStopped = -5000,
                        // which the resume path adds back.
                        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
                        mChronometer.stop();
                        btnStop.setEnabled(true);
                        btnPause.setEnabled(true);
                        grpPauseControl.setVisibility(View.VISIBLE);
                        /*Get recorded file length*/
                        mRecordedFileduration = AudioShopUtlis.getInstance().getFileDuration(mViewModel.getEditorInput());
                        // Shows the length of what has been written so far, read from the file
                        // itself, in the same "m:ss" format as playback.
                        recDuration.setText(String.format(Locale.US, "%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration),
                                TimeUnit.MILLISECONDS.toSeconds(mRecordedFileduration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration)
                                        )));
                    }
                    break;
                case R.id.recordDelete:
                    if(mPlayer != null && mPlayer.isPlaying()){
                        stopPlaying();
                        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_36dp);
                    }
                    // The delete itself waits for the dialog; its result comes back through
                    // onActivityResult with DELETE_RECORDING_DIALOG.
                    showRecordDeleteDialog();
                    break;
            }
        }
    };

    /*To save currentState*/
    private long recorderStartTime = 0;
    @Override
    public void onResume() {
        // The screen is restored to the kept recorder state first; the preferred source and
        // quality are then reloaded into the shared constants for the next session.
        resumeRecording();
        loadPreferredRecordingParam();
        super.onResume();
    }

    /**
     * Rebuilds controls for a recorder kept in the static field: a running one gets its
     * chronometer and stop button back, a paused one shows the pause controls, a released one is
     * reset. With no recorder nothing changes.
     */
    private void resumeRecording() {
        if(mRecorder == null) return;

        if( WavAudioRecorder.State.REC_RECORDING  == mRecorder.getState()){
            mChronometer.stop();
            // lastRecorderSavePoint is now minus recorderStartTime, so the new base equals
            // recorderStartTime: a session begun 30 s ago shows 0:30 again.
            long lastRecorderSavePoint = SystemClock.elapsedRealtime() - recorderStartTime;
            mChronometer.setBase(SystemClock.elapsedRealtime() - lastRecorderSavePoint);
            mChronometer.start();
            btnStop.setVisibility(View.VISIBLE);
            grpPauseControl.setVisibility(View.GONE);
            btnStop.setEnabled(true);
        }
        else if( WavAudioRecorder.State.REC_PAUSED  == mRecorder.getState()){
            // Base set as in the resume branch of the click handler so the stopped chronometer
            // shows the paused time without starting.
            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            btnStop.setEnabled(true);
            grpPauseControl.setVisibility(View.VISIBLE);
            grpRecordingControl.setVisibility(View.VISIBLE);
        }
        else if( WavAudioRecorder.State.REC_RELEASED  == mRecorder.getState()){
            // A released recorder is reset so the next press of record can use it.
            mRecorder.reset();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops and the player is released whenever the screen leaves the foreground.
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
        }
    }

    /**
     * Starts a session and marks the shared state as RECORD. A prepare failure shows a
     * notification and returns its error code without touching the chronometer or the state; every
     * other path returns AUDIO_RECORD_SUCCESS. When the recorder is not in REC_INITIALIZED,
     * prepare and start are skipped but the chronometer, buttons and state still change.
     */
    private int startRecordigSession() {
        if(mViewModel.getEditorInput() != null){
            // Removes the previous capture so nothing from an earlier take stays in the output
            // file.
            FileUtils.deleteQuietly(mViewModel.getEditorInput()); /*Clean up the last recording*/
        }
        try {
            if(WavAudioRecorder.State.REC_INITIALIZED == mRecorder.getState()){
                // prepare() runs only from REC_INITIALIZED. A failure (-1, -3, or -2 microphone
                // busy) returns without touching the chronometer or the state. A value of 0 starts
                // recording and schedules the validity check.
                int err = mRecorder.prepare();
                switch (err){
                    case AudioShop_Constants.AUDIO_RECORD_NOT_INITIALIZED:
                        if(getActivity() == null) return err;
                        Notification.newInstance("Audio recorder init failed.")
                                .show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                        return err;
                    case AudioShop_Constants.AUDIO_RECORD_ERROR:
                        if(getActivity() == null) return err;
                        Notification.newInstance("Audio recorder error.")
                                .show(getActivity().getSupportFragmentManager(), "Recorder Error");
                        return err;
                    case AudioShop_Constants.AUDIO_RECORD_BUSY:
                        if(getActivity() == null) break;
                        Notification.newInstance("It seem microphone is used by other app")
                            .show(getActivity().getSupportFragmentManager(), "Recorder busy");
                        return err;
                    case AudioShop_Constants.AUDIO_RECORD_SUCCESS:
                        /*then we have valid state*/
                        mRecorder.start();
                        // Gives the recorder time to write data before checkRecordedFileValidity
                        // inspects the file.
                        handler.postDelayed(checkRecordedFileValidity, 2400);
                        break;
                }
            }
            // After a stop or delete timeWhenStopped is zero, so the chronometer starts from 0:00;
            // recorderStartTime is kept for resumeRecording.
            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            mChronometer.start();
            recorderStartTime = SystemClock.elapsedRealtime();
            btnStop.setEnabled(true);
            btnPause.setEnabled(true);
        }catch (NullPointerException NPE){
            // A NullPointerException in the block above is logged and the method goes on to hide
            // the pause controls and set the RECORD state.
            Log.e(TAG , "AnimationUtils NullPtr Exception " +NPE.getMessage());
        }
        /*Hide puase button*/
        grpPauseControl.setVisibility(View.GONE);
        /*Show recording animation*/
        TransitionManager.beginDelayedTransition(mainRecorderLayout);
        grpPauseControl.setVisibility(View.GONE);
        // From here canClearCache returns false and onCreateView keeps the state instead of
        // resetting it to READY.
        AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_RECORD);
        return AudioShop_Constants.AUDIO_RECORD_SUCCESS;
    }

    /**
     * Tears the recorder down fully and drops the static reference, so the next click builds a new
     * recorder with current preferences. It does not change the shared state; the callers set
     * READY or EDIT.
     */
    private void stopRecordingSession() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder.reset();
        mRecorder = null;
        /*Update button states*/
        btnStop.setEnabled(false);
        btnPause.setEnabled(false);
        mChronometer.stop();
        // Resetting the base and timeWhenStopped means the next session counts from zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
    }

    /**
     * A recording shorter than 1000 ms fails: for example an 800 ms file is deleted and false is
     * returned; 1000 ms or more keeps the file and returns true.
     */
    private boolean checkDurationValidity() {
        File recordedFile = mViewModel.getEditorInput();
        mRecordedFileduration = AudioShopUtlis.getInstance().getFileDuration(recordedFile);
        if(mRecordedFileduration < 1000) {
            FileUtils.deleteQuietly(recordedFile);
            return false;
        }
        return true;
    }

    private void showInvalidDurationDialog() {
        if (getActivity() == null) return;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Shown only when the fragment is attached; the caller sets the READY state either way.
        Notification.newInstance("Please record minimum 2 secs audio.")
                        .show(fragmentManager, "VoiceOver Session");
    }

    private void showRecordDeleteDialog(){
        if(getActivity() == null) return;
        // The host shows an interstitial ad before the confirmation dialog appears.
        mListener.showInterstitialAds();
        DeleteRecording deleteRecording = DeleteRecording.newInstance();
        // Registering this fragment as target routes the dialog result to onActivityResult with
        // request code 1.
        deleteRecording.setTargetFragment(this, DELETE_RECORDING_DIALOG);
        if(getFragmentManager() != null) {
            deleteRecording.show(getFragmentManager(), "Delete Recording");
        }
    }
    /**
     * Only a confirmed delete acts: the recorder is released, reset and dropped, the output file
     * removed, the controls and chronometer reset, the state set to READY, and the host asked to
     * open "FRG_LANDING".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*Delete recording*/
        if(requestCode == DELETE_RECORDING_DIALOG && resultCode == Activity.RESULT_OK){
            /*Clean everything and go back to the landing screen*/
            if(mRecorder != null){
                mRecorder.release();
                mRecorder.reset();
            }
            mRecorder = null; /*Clean old memory*/
            /*Delete last Recording*/
            File outputFile = mViewModel.getEditorInput();
            // The file is removed only when the view model holds one.
            if(outputFile != null)
                outputFile.delete();

            mChronometer.setBase(SystemClock.elapsedRealtime());
            btnStop.setEnabled(false);
            btnPause.setEnabled(false);
            grpPauseControl.setVisibility(View.GONE);
            AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_READY);
            // The host switches to the landing screen, and another interstitial ad follows.
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_LANDING");
            timeWhenStopped = 0;
            mListener.showInterstitialAds();
        }
    }

    @Override
    public void stopRecorderRemote() {
        // A stop asked for through vo_Recorder_Interface goes through the same click path as the
        // stop button, duration check and navigation included, so it needs this fragment's view to
        // exist.
        btnStop.performClick();
    }
}
