/*
 * Shows the result screen for one encoded audio file: it plays the file, shows its MediaStore
 * title, artist, album and cover, and lets the user share, delete, re-cover or upload it to Google
 * Drive or Dropbox. The file comes from the activity-scoped AudioShopViewModel on each onResume,
 * or from setInputFile, and the click handlers check it before acting. Playback uses one
 * MediaPlayer plus voHandler, which reposts updatePositionRunnable to refresh the seek bar and
 * remaining time until stopPlay removes it. Navigation goes through the host's
 * FragmentInteractionInterface, which onAttach requires. Delete and sign-in results come back
 * through onActivityResult under the REQUEST_CODE constants.
 */
package com.minezo.audioeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.cloud.drive.DriveServiceHelper;
import com.minezo.audioeditor.cloud.dropbox.DropboxClientFactory;
import com.minezo.audioeditor.cloud.dropbox.DropboxUtils;
import com.minezo.audioeditor.cloud.dropbox.UploadFile;
import com.minezo.audioeditor.dialog.DeleteVoiceOver;
import com.minezo.audioeditor.dialog.ErrorRecovery;
import com.minezo.audioeditor.dialog.UserFeedback;
import com.minezo.audioeditor.utility.vo_mediastore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FragmentAS_Success extends Fragment {
    private static final String TAG = "Success";
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; it is the only queue that runs updatePositionRunnable.
     */
    private final Handler voHandler = new Handler();
    private RecyclerView rvAlbumart;
    /**
     * The file every action works on; onResume replaces it with the view model's file, which may
     * be null, and handlers then show the error dialog or return.
     */
    private File mEncodedFile;
    private ConstraintLayout voResultLayout;

    private ImageView mAlbumArt;
    private ImageButton voPlay;
    private ImageButton voDelete;
    private TextView voTitle;
    private TextView voArtist;
    private TextView voAlbum;
    private FragmentInteractionInterface mListener;
    private AudioShopViewModel mViewModel;
    /**
     * Playback length in milliseconds from AudioShopUtlis; it is the seek bar maximum and the base
     * for the remaining-time text.
     */
    private long mPlaybackDuration;
    /**
     * Built anew on each successful Drive sign-in in handleSignInResult and used only inside that
     * upload chain.
     */
    private DriveServiceHelper mDriveServiceHelper;

    private TextView voDuration;
    /**
     * Stays null until onCreateView, so seek bar calls assume the view exists.
     */
    private SeekBar voSeekbar = null;
    /**
     * Sets the file directly, but the next onResume overwrites it with the view model's value.
     */
    public void setInputFile(File file) {
        this.mEncodedFile = file;
    }

    /**
     * Shared by the playback, share, navigation, cover and premium buttons; it picks the action by
     * the clicked view's id.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The layout-change animation only runs above KITKAT; on older versions the same
            // changes apply without animation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(voResultLayout);
            }
            // Every branch below needs the file, so with none the error recovery dialog is shown
            // and nothing else runs.
            if( mEncodedFile == null){
                showInternalErrorDialog();
                return;
            }

            // getContext is null once the fragment is detached, and the click is then ignored.
            Context mContext =  getContext();
            if( mContext == null){
                return;
            }

            switch (v.getId()) {
                case R.id.playVoiceOver:
                    startPlay();
                    break;
                case R.id.deleteVoiceOver:
                    // Only a playing player is released here; the seek bar is reset either way
                    // before the delete prompt.
                    if (voMediaPlayer != null && voMediaPlayer.isPlaying()) {
                        stopPlay();
                    }
                    voSeekbar.setProgress(0);
                    // The user's answer arrives in onActivityResult under
                    // REQUEST_CODE_DELETE_VOICEOVER, where the file is actually deleted.
                    showDeleteVoiceOverDialog();
                    break;

                case R.id.shareVoiceOver:

                    // The app's content URI for mEncodedFile. The read-grant flag gives the chosen
                    // app read access to it.
                    Uri finalTarget = FileProvider.getUriForFile(mContext,
                            mContext.getPackageName() + ".fileprovider", mEncodedFile);
                    // The chooser lists apps that accept an audio stream; the content URI is
                    // passed as EXTRA_STREAM.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("audio/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, finalTarget);

                    startActivity(Intent.createChooser(shareIntent, "Share via"));

                    break;

                // Playback is released before the host switches to the editor, so audio does not
                // continue once this screen is left.
                case R.id.newEffect:
                    if (voMediaPlayer != null && voMediaPlayer.isPlaying()) {
                        stopPlay();
                    }
                    mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_EDITOR");
                    break;

                // Same release as above before the host opens the landing screen.
                case R.id.newVoiceOver:
                    if (voMediaPlayer != null && voMediaPlayer.isPlaying()) {
                        stopPlay();
                    }
                    mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_LANDING");
                    break;
                // Shows the cover grid; tapping one of its images hides it again in
                // AlbumartAdapter.
                case R.id.changeCover:
                    rvAlbumart.setVisibility(View.VISIBLE);
                    break;
                case R.id.goPremium:
                    mListener.onFragmentInteraction(getTag(), 0, "FRG_SETTING");
                    break;
            }
        }
    };
    /**
     * Drive starts a sign-in whose result drives the upload in handleSignInResult; Dropbox uploads
     * at once when a token is stored, otherwise it starts authentication first.
     */
    private View.OnClickListener UploadBtnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(voResultLayout);
            }
            if( mEncodedFile == null){
                showInternalErrorDialog();
                return;
            }
            if( getContext() == null || getActivity() == null){
                return;
            }

            switch (v.getId()) {
                case R.id.GoogleDrive:
                    requestSignIn(getActivity());
                    break;
                case R.id.Dropbox:
                    if (getActivity() == null) {
                        return;
                    }
                    if (DropboxUtils.hasToken(getActivity())) {
                        DropboxUtils.initAccessToken(getContext());
                        uploadFileDropbox(mEncodedFile.getAbsolutePath());
                    } else {
                        // This branch only starts authentication and does not upload; the upload
                        // happens on a later tap once DropboxUtils reports a stored token.
                        Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
                        DropboxUtils.initAccessToken(getActivity());
                    }

                    break;
            }
        }
    };

    /**
     * Held as one Runnable instance so removeCallbacks can find the exact object that postDelayed
     * queued.
     */
    private Runnable updatePositionRunnable = this::updatePosition;

    /**
     * Shows the full length as minutes and leftover seconds, for example 125000 ms gives 2 minutes
     * and 125 - 120 = 5 seconds, so "02:05"; lengths of 100 minutes or more print three minute
     * digits.
     */
    private void updateDuration() {
        if (mEncodedFile != null) {
            mPlaybackDuration = AudioShopUtlis.getInstance().getFileDuration(mEncodedFile);
            voDuration.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration),
                    TimeUnit.MILLISECONDS.toSeconds(mPlaybackDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration))
            ));
        }
    }

    /**
     * Delay in milliseconds between refreshes of the seek bar and remaining time.
     */
    private static final int UPDATE_FREQUENCY_MS = 5;
    private MediaPlayer voMediaPlayer;

    /**
     * Loads the bundled background at index as a bitmap; when it is ready, it is shown in
     * mAlbumArt and written as the file's cover through vo_mediastore.
     */
    private void updateAlbumArt(int index) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // submit() starts the load with no view target, so the image only reaches the screen
        // through onResourceReady.
        Glide.with(context).asBitmap().load(AudioShop_Constants.mAudioShopBackground[index]).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide continue its normal failure handling; the cover is
                // not changed and nothing is saved.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // mEncodedFile is read when the bitmap arrives, not when the load started, so the
                // cover goes to whichever file is current then.
                String dataPath = mEncodedFile.getAbsolutePath();

                RequestOptions options = new RequestOptions().centerCrop().skipMemoryCache(true)
                        .skipMemoryCache(true);

                //show the new cover; this listener runs on Glide's worker thread
                mAlbumArt.post(() -> Glide.with(mAlbumArt)
                        .load(resource)
                        .apply(options)
                        .into(mAlbumArt));


                //also save
                vo_mediastore.setAlubmArt(getContext(), dataPath, resource);

                // False means the listener did not consume the result, so Glide finishes the
                // request as usual.
                return false;
            }
        }).submit();

    }

    /**
     * A public no-argument constructor is required so Android can re-create the fragment; it only
     * sets the duration and the query columns.
     */
    public FragmentAS_Success() {
        mPlaybackDuration=0;
        // Columns requested by getTrackDetails; only TITLE, ARTIST and ALBUM are read from the
        // result.
        projection = new String[]{
                android.provider.MediaStore.Audio.AudioColumns.TITLE,
                android.provider.MediaStore.Audio.AudioColumns.ARTIST,
                android.provider.MediaStore.Audio.AudioColumns.ALBUM,
                android.provider.MediaStore.Audio.AudioColumns.YEAR,
                android.provider.MediaStore.Audio.AudioColumns.DATA,
                android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                android.provider.MediaStore.Audio.AudioColumns._ID
        };

    }

    /**
     * Refreshes the seek bar and remaining time, then reschedules itself, so the loop keeps
     * running while the player is paused or null until stopPlay removes it.
     */
    private void updatePosition() {
        // Removing any pending run first keeps repeated calls, such as each press of play, from
        // starting extra parallel loops.
        voHandler.removeCallbacks(updatePositionRunnable);
        if (voMediaPlayer != null) {
            int currentPosition = voMediaPlayer.getCurrentPosition();
            // Progress is in milliseconds because startPlay sets the seek bar maximum to
            // mPlaybackDuration.
            voSeekbar.setProgress( currentPosition);

            // Shows the time left, for example 125000 ms total at position 65000 leaves 60000 ms,
            // which prints "01:00".
            voDuration.setText(
                    String.format(Locale.US, "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration - currentPosition),
                            TimeUnit.MILLISECONDS.toSeconds(mPlaybackDuration - currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration - currentPosition))
                    ));
        }

        // Requeues itself every UPDATE_FREQUENCY_MS on voHandler.
        voHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_success, container, false);
        voResultLayout = view.findViewById(R.id.voCustomLayout);
        voPlay = view.findViewById(R.id.playVoiceOver);
        ImageButton voShare = view.findViewById(R.id.shareVoiceOver);
        voDelete = view.findViewById(R.id.deleteVoiceOver);
        ImageButton updateImage = view.findViewById(R.id.changeCover);
        TextView newEffect = view.findViewById(R.id.newEffect);
        TextView newRecording = view.findViewById(R.id.newVoiceOver);

        mAlbumArt = view.findViewById(R.id.albumArt);

        final ViewFlipper flipper = view.findViewById(R.id.voPromotion);
        // Starts the promotion views cycling automatically.
        flipper.startFlipping();

        voSeekbar = view.findViewById(R.id.voResultSeekbar);

        voDuration = view.findViewById(R.id.voDuration);
        voTitle = view.findViewById(R.id.voTitle);
        voArtist = view.findViewById(R.id.voArtist);
        voAlbum = view.findViewById(R.id.voAlbum);

        TextView googleDriver = view.findViewById(R.id.GoogleDrive);
        TextView dropbox = view.findViewById(R.id.Dropbox);
        // Both upload entries share UploadBtnClickHandler, which picks the service by view id.
        googleDriver.setOnClickListener(UploadBtnClickHandler);
        dropbox.setOnClickListener(UploadBtnClickHandler);

        LinearLayout voFacebook = view.findViewById(R.id.voResult_visitFB);

        LinearLayout voShareApp = view.findViewById(R.id.voResult_shareApp);
        LinearLayout voRateApp = view.findViewById(R.id.voResult_rateApp);
        LinearLayout voWebsite = view.findViewById(R.id.voVisitRVWeb);
        LinearLayout voLike = view.findViewById(R.id.voResult_likeus);
        TextView goPremium = view.findViewById(R.id.goPremium);

        // All promotion entries share promotionBtnClick, which picks the target by view id.
        voFacebook.setOnClickListener(promotionBtnClick);
        voLike.setOnClickListener(promotionBtnClick);
        voShareApp.setOnClickListener(promotionBtnClick);
        voRateApp.setOnClickListener(promotionBtnClick);
        voWebsite.setOnClickListener(promotionBtnClick);
        goPremium.setOnClickListener(btnClick);

        voPlay.setOnClickListener(btnClick);
        voShare.setOnClickListener(btnClick);
        voDelete.setOnClickListener(btnClick);
        newRecording.setOnClickListener(btnClick);
        newEffect.setOnClickListener(btnClick);
        updateImage.setOnClickListener(btnClick);
        mAlbumArt.setOnClickListener(btnClick);


        // Sets the duration text right away for a file given through setInputFile before the view
        // existed; onResume refreshes it again.
        updateDuration();

        rvAlbumart = view.findViewById(R.id.rvAlbumart);
        // Lets RecyclerView skip re-measuring itself when adapter contents change.
        rvAlbumart.setHasFixedSize(true);

        // specify an adapter
        AlbumartAdapter mAdapter = new AlbumartAdapter(AudioShop_Constants.mAudioShopBackground);
        // The adapter and updateAlbumArt index the same mAudioShopBackground array, so a tapped
        // position maps to the image that was shown.
        rvAlbumart.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Shows the covers in a grid of two columns.
        rvAlbumart.setLayoutManager( new GridLayoutManager(getActivity(), 2));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this fragment shares one view model with the activity's other
        // fragments; it is set here, before onResume reads the file from it.
        mViewModel = ViewModelProviders.of(requireActivity()).get(AudioShopViewModel.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement FragmentInteractionInterface, and attaching to any other context
        // fails at once with a RuntimeException.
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

        // Dropping the reference means the fragment no longer holds the host activity after
        // detaching.
        mListener = null;
    }

    /**
     * Handles the social page, rate, share-the-app and website entries.
     */
    private View.OnClickListener promotionBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TransitionManager.beginDelayedTransition(voResultLayout);

            Context mContext = getContext();

            if (mContext == null) {
                return;
            }
            int id = v.getId();
            switch (id) {
                case R.id.voResult_visitFB:
                case R.id.voResult_likeus:
                    // The page URL from AudioShopUtlis is tried first, then FACEBOOK_URL in any
                    // app that can view it, then a toast when nothing can.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String facebookUrl = AudioShopUtlis.getInstance().getFacebookPageURL(getActivity());
                    // Without a URL from AudioShopUtlis the click does nothing.
                    if (facebookUrl == null) {
                        return;
                    }
                    intent.setData(Uri.parse(facebookUrl));
                    PackageManager packageManager = getContext().getPackageManager();
                    // resolveActivity returns null when no installed app handles the intent, which
                    // is what sends control to the fallback.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                    } else {
                        // Fallback URL, tried the same way before giving up with a toast.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AudioShop_Constants.FACEBOOK_URL));
                        if (browserIntent.resolveActivity(packageManager) != null) {
                            startActivity(browserIntent);
                        } else {
                            Toast.makeText(getContext(),
                                    "Can't open Facebook page!", Toast.LENGTH_SHORT).show();
                        }
                    }


                    break;

                case R.id.voResult_rateApp:
                    // Asks whether the user enjoys the app, using the same three strings as the
                    // review prompt in addNewVoiceOVer.
                    UserFeedback newFragment = UserFeedback.newInstance(
                            getResources().getString(R.string.enjoying_as),
                            getResources().getString(R.string.enjoying_as_no),
                            getResources().getString(R.string.enjoying_as_yes)
                    );
                    if (getActivity() != null) {
                        newFragment.show(getActivity().getSupportFragmentManager(), "User Feedback");
                    }
                    break;

                case R.id.voResult_shareApp:

                    // Any exception from building or starting the share chooser is logged instead
                    // of crashing the screen.
                    try {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody = "VoiceOver";
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "\n Try out this application\n\nhttp://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;

                case R.id.voVisitRVWeb:
                    Uri uri = Uri.parse("https://www.audiotools.example");
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(webIntent);
                    break;

            }
        }
    };

    private String[] projection;

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path, fills the title,
     * artist and album views, and loads the cover stored for that path.
     */
    private void getTrackDetails() {
        if (mEncodedFile == null || getActivity() == null)
            return;

        String realPath = mEncodedFile.getAbsolutePath();

        // If several rows share the path, ordering by title ascending picks the first of them.
        Cursor cursor = getActivity().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                android.provider.MediaStore.Audio.AudioColumns.DATA + " = ? ", new String[]{realPath}, "title ASC");

        // A null cursor or an empty result logs and returns, leaving the previous text and cover
        // on screen.
        if (cursor == null) {
            Log.e(TAG, "Failed to retrieve");
            return;
        } else if (cursor.getCount() == 0) {
            Log.e(TAG, "Nothing to retrieve");
            cursor.close();
            return;
        }

        // The count was checked above, so the cursor has a first row.
        cursor.moveToFirst();

        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        String author = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
        cursor.close();

        //set text
        voTitle.setText(title);
        voArtist.setText(author);
        voAlbum.setText(album);

        //get album art
        Uri embeddedAlbumArt = vo_mediastore.getAlbumArtByFilename(getContext(), mEncodedFile.getAbsolutePath());
        // Skipping the memory cache makes each load read the image again rather than reuse a
        // bitmap already held in memory.
        RequestOptions options = new RequestOptions().centerCrop().skipMemoryCache(true);
        Glide.with(this).load(embeddedAlbumArt).apply(options).into(mAlbumArt);
    }

    /**
     * Opens the delete confirmation dialog on the activity's fragment manager.
     */
    private void showDeleteVoiceOverDialog() {
        if (getActivity() == null) {
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteVoiceOver deleteDialog = DeleteVoiceOver.newInstance();

        // The target fragment and request code let the dialog report back through this fragment's
        // onActivityResult.
        deleteDialog.setTargetFragment(this, REQUEST_CODE_DELETE_VOICEOVER);
        deleteDialog.show(fm, "Delete VoiceOver");
    }


    /**
     * May show the review prompt, then releases any player, paused or playing.
     */
    private void addNewVoiceOVer() {
        if (getActivity() == null) {
            return;
        }
        // shouldAskReview also records that a prompt was made, so calling it changes the stored
        // preferences.
        boolean askReview = shouldAskReview();

        if (askReview) {
            UserFeedback newFragment = UserFeedback.newInstance(
                    getResources().getString(R.string.enjoying_as),
                    getResources().getString(R.string.enjoying_as_no),
                    getResources().getString(R.string.enjoying_as_yes)
            );
            if (getFragmentManager() != null) {
                newFragment.show(getFragmentManager(), "User Feedback");
            }
        }
        // stopPlay needs a non-null player, which this check provides.
        if (voMediaPlayer != null) {
            stopPlay();
        }
    }

    /**
     * This toggles playback. A playing player is paused and a paused one resumes. When no player
     * exists, one is created from mEncodedFile and started. If prepare fails, the player is
     * released and nothing plays.
     */
    private void startPlay() {
        if( mEncodedFile == null){
            return;
        }
        if (voMediaPlayer != null && voMediaPlayer.isPlaying()) {
            voMediaPlayer.pause();
            voPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
        } else if( voMediaPlayer != null) {
            voMediaPlayer.start();
            voPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
        }else{
            //create new player
            voMediaPlayer = new MediaPlayer();
            // The stream is closed when the try block ends, after prepare;
            // MediaPlayer.setDataSource with a FileDescriptor allows the caller to close the
            // descriptor once the call returns.
            try (FileInputStream stream = new FileInputStream(mEncodedFile)) {
                voMediaPlayer.setDataSource(stream.getFD());
                voMediaPlayer.prepare();
                voMediaPlayer.start();
                voPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                // On failure the half-built player is released and cleared, so the next press
                // tries to create a new one.
                voMediaPlayer.release();
                voMediaPlayer = null;
                return;
            }
        }



        // The completion and seek bar listeners are set again on every call, replacing the
        // previous ones.
        if( voMediaPlayer != null) {
            // At the end of playback the player is released, the seek bar and button return to the
            // start state and delete is enabled again.
            voMediaPlayer.setOnCompletionListener( mp -> {
                stopPlay();
                voSeekbar.setProgress(0);
                voPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);

                voDelete.setEnabled(true);
            });

            voSeekbar.setProgress(0);
            voSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is true only for user drags, so the setProgress calls from
                    // updatePosition do not seek the player back.
                    if( fromUser == true && voMediaPlayer != null){
                        voMediaPlayer.seekTo(progress);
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

        // Milliseconds fit an int for lengths up to about 24.8 days.
        voSeekbar.setMax((int)mPlaybackDuration);
        // Starts the refresh loop, or restarts it after a pause.
        updatePosition();
    }

    /**
     * Callers first check that voMediaPlayer is non-null, because this method uses it without a
     * check.
     */
    private void stopPlay() {
        if (voMediaPlayer.isPlaying()) {
            voMediaPlayer.stop();
        }

        // Release frees the player whether or not it was playing, and the null marks that
        // startPlay must create a new one.
        voMediaPlayer.release();
        voMediaPlayer = null;


        // Ends the refresh loop started by updatePosition.
        voHandler.removeCallbacks(updatePositionRunnable);
        // Shows the full length again; the seek bar is reset by callers, not here.
        voDuration.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration),
                TimeUnit.MILLISECONDS.toSeconds(mPlaybackDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration))
        ));

    }

    /**
     * Playback is stopped when the fragment leaves the foreground. Only a playing player is
     * released here; a paused one survives until the next stopPlay or onDestroyView.
     */
    @Override
    public void onPause() {
        if (voMediaPlayer != null && voMediaPlayer.isPlaying()) {
            stopPlay();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // A paused player and its position refresh end with the fragment's views.
        if (voMediaPlayer != null) {
            stopPlay();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        //sync input file
        mEncodedFile = mViewModel.getEncodedFile();
        // With no file in the view model, the views keep what they showed before.
        if (mEncodedFile == null) {
            return;
        }

        // Each resume re-reads the title, artist, album, cover and duration for the file the view
        // model holds now.
        getTrackDetails();
        updateDuration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Sorts results by request code; only RESULT_OK leads to a delete or a sign-in follow-up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode){
            case REQUEST_CODE_OPEN_DOCUMENT: {
                if (resultCode == Activity.RESULT_OK ) {
                    Uri uri = null;
                    if (resultData != null) {
                        uri = resultData.getData();
                    }
                }

            } break;
            // Deletion confirmed by the DeleteVoiceOver dialog.
            case REQUEST_CODE_DELETE_VOICEOVER:{
                if( resultCode == Activity.RESULT_OK){
                    //delete audio file, its MediaStore row and its cover row
                    if( mEncodedFile != null){
                        // deleteQuietly does not throw if the file is missing or cannot be
                        // removed, so the MediaStore and database steps still run.
                        FileUtils.deleteQuietly(mEncodedFile);
                        // Removes the MediaStore row whose DATA matches the deleted path.
                        requireContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{mEncodedFile.getAbsolutePath()});
                        // Removes the stored cover choice that AlbumartAdapter saved under the
                        // same path.
                        HomeActivity.mAudioShopDB.removeItem(mEncodedFile.getAbsolutePath());
                    }

                    if( getActivity() == null){
                        return;
                    }

                    //go back to landing page
                    mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_LANDING");
                }
            }break;
            // Only a successful sign-in with result data starts the Drive upload.
            case REQUEST_CODE_SIGN_IN:{
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Log.e(TAG, "Got result handling request" + resultCode);
                    handleSignInResult(resultData);
                }
            }break;
        }
    }


    /**
     * On success it builds a Drive client for the signed-in account with the DRIVE_APPDATA scope,
     * then chains createFolder, createFile and saveFile, each starting only when the one before
     * succeeds.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                                          @Override
                                          public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                                              Log.e(TAG, "Signed in as " + googleSignInAccount.getEmail() + "  context" + getContext());

                                              // Use the authenticated account to sign in to the Drive service.
                                              GoogleAccountCredential credential =
                                                      GoogleAccountCredential.usingOAuth2(
                                                              getContext(), Collections.singleton(DriveScopes.DRIVE_APPDATA));
                                              // The credential acts for the account just signed in
                                              // rather than for any other account on the device.
                                              credential.setSelectedAccount(googleSignInAccount.getAccount());
                                              com.google.api.services.drive.Drive googleDriveService =
                                                      new com.google.api.services.drive.Drive.Builder(
                                                              AndroidHttp.newCompatibleTransport(),
                                                              new GsonFactory(),
                                                              credential)
                                                              .setApplicationName(getResources().getString(R.string.app_full_name))
                                                              .build();

                                              // The helper wraps the Drive client and returns the
                                              // tasks chained below.
                                              mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

                                              // create the app folder, then the file in it, then upload the audio
                                              mDriveServiceHelper.createFolder(getResources().getString(R.string.app_full_name), null)
                                                      .addOnSuccessListener(folderId -> {
                                                          // The file entry is created inside the folder whose
                                                          // id the previous task returned.
                                                          mDriveServiceHelper.createFile(folderId, mEncodedFile)
                                                                  .addOnSuccessListener(fileId -> {
                                                                      try {
                                                                          // The whole file is read into memory, so memory use
                                                                          // grows with the audio file's size.
                                                                          byte[] audioToBytes = IOUtils.toByteArray( new FileInputStream( mEncodedFile.getAbsoluteFile()));

                                                                          mDriveServiceHelper.saveFile(fileId, mEncodedFile.getName(), audioToBytes);
                                                                      } catch (IOException e) {
                                                                          e.printStackTrace();
                                                                      }
                                                                  });
                                                      });
                                          }
                                      }
                )
                .addOnFailureListener(exception -> Log.e(TAG, "Unable to sign in.", exception));
    }

    /**
     * Deletes the internal and external cache directories with their contents; any exception is
     * logged and the rest is skipped.
     */
    public void clearCache() {
        if( getActivity() == null){
            return;
        }
        // Each directory is only deleted when it exists and is a directory.
        try {
            File dir = getActivity().getCacheDir();
            if( dir!=null && dir.isDirectory())
            {
                deleteDir(dir);
            }

            // getExternalCacheDir can be null when external storage is unavailable, which the null
            // check covers.
            dir = getActivity().getExternalCacheDir();
            if( dir!=null && dir.isDirectory())
            {
                deleteDir(dir);
            }
        } catch (Exception e) {Log.e(TAG, "Clear Cache "+e);}
    }
    /**
     * Deletes depth first, for example a directory holding a.txt and sub/b.txt loses a.txt and
     * b.txt, then sub, then itself; it returns false at the first child that cannot be deleted and
     * leaves the rest.
     */
    private boolean deleteDir(File dir) {
        if (dir!= null && dir.isDirectory())
        {
            String[] children = dir.list();
            // Children are visited in the order dir.list returns them, which File.list does not
            // guarantee.
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }

        // A plain file or a now empty directory is removed here; the result reports whether that
        // removal succeeded.
        return dir!= null && dir.delete();
    }


    /**
     * Shows the error recovery dialog when there is no file to act on; it does nothing without an
     * activity.
     */
    private void showInternalErrorDialog(){
        Activity activity = getActivity();
        if( activity == null){
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ErrorRecovery error = ErrorRecovery.newInstance();
        error.show( fm, "voEditor Error");
    }

    /**
     * Shows the image at url in mAlbumArt at once, then loads it again as a bitmap to store as the
     * file's cover.
     */
    private void loadImageView(String url) {
        Context context = getContext();
        if( context == null){
            return;
        }
        // centerCrop fills the view and cuts off the parts that do not fit.
        RequestOptions options = new RequestOptions().centerCrop();
        //show user something fast
        Glide.with(context).load(url).apply(options).into(mAlbumArt);

        //save image
        Glide.with(context).asBitmap().load(url).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                String filepath = mEncodedFile.getAbsolutePath();
                vo_mediastore.setAlubmArt(getContext(), filepath, resource );
                return false;
            }
        }).submit();
    }

    /**
     * Grid adapter for the bundled covers; a tap hides the grid, applies the chosen cover and
     * records it under the file's path.
     */
    public class AlbumartAdapter extends RecyclerView.Adapter<AlbumartAdapter.AlbumArtViewHolder> {
        /**
         * Used only for the item count; images are read from
         * AudioShop_Constants.mAudioShopBackground, which onCreateView passes in here.
         */
        private int[] mDataset;
        /**
         * Holds the most recently bound position.
         */
        int mPosition = 0;



        AlbumartAdapter(int[] myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AlbumArtViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_albumart, parent, false);

            return new AlbumArtViewHolder( v );
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(AlbumArtViewHolder holder, final int position) {
            // getAdapterPosition gives the item's current position in the adapter at bind time.
            Glide.with(FragmentAS_Success.this)
                    .load(AudioShop_Constants.mAudioShopBackground[holder.getAdapterPosition()] )
                    .into(holder.mImageView);

            // Set on every bind, so it follows scrolling rather than the user's choice.
            mPosition = holder.getAdapterPosition();

            // The listener is replaced on each bind, so a recycled view acts for its new position.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the grid is the only way back from the cover choice that changeCover
                    // opened.
                    rvAlbumart.setVisibility(View.GONE);
                    updateAlbumArt(position);
                    // Saves the chosen index keyed by the file's path; onActivityResult removes
                    // this record when the file is deleted.
                    HomeActivity.mAudioShopDB.addItem(mEncodedFile.getAbsolutePath(), position);

                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.length;
        }

        // Holds the image view of one album art item
        class AlbumArtViewHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;

            AlbumArtViewHolder(View v) {
                super(v);
                mImageView = (ImageView) v.findViewById(R.id.albumArt);
            }

        }
    }

    /**
     * Shows a spinner that cannot be cancelled while UploadFile sends the file with the client
     * from DropboxClientFactory; both callbacks only dismiss it.
     */
    private void uploadFileDropbox(String filePath){
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
        // Not cancellable, so the user cannot dismiss it before the task reports completion or an
        // error.
        dialog.setCancelable(false);
        dialog.setMessage("Uploading");
        dialog.show();
        new UploadFile( DropboxClientFactory.getClient(), new UploadFile.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                dialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
            }
        }).execute( filePath );
    }


    /**
     * Distinct codes let onActivityResult tell the delete dialog, document picker and sign-in
     * results apart.
     */
    private static final int REQUEST_CODE_DELETE_VOICEOVER = 1;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;

    private static final int REQUEST_CODE_SIGN_IN = 5;


    /**
     * Decides from the stored save count whether to show the review prompt now, at most once in
     * each of two count ranges.
     */
    private boolean shouldAskReview(){
        Activity activity = getActivity();
        if( activity == null){
            return  false;
        }
        SharedPreferences settings = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        // A missing SaveCount reads as 1.
        int nCount = settings.getInt("SaveCount",1);

        // -1 turns the prompt off for good.
        if( nCount == -1){
            return false;
        }

        // From 6 to 20 saves it asks once, for example count 7 with fistRequest unset stores true
        // and returns true, and count 8 then returns false.
        if( nCount > 5 && nCount <=20){
            boolean fistRequest = settings.getBoolean("fistRequest", false);
            if( fistRequest == false){
                // apply writes asynchronously but updates the in-memory preferences at once, so
                // the next call sees the flag.
                settings.edit().putBoolean("fistRequest", true).apply();
                return true;
            }
        }else if(nCount > 40 && nCount <=100){
            boolean anotherRequest = settings.getBoolean("anotherRequest", false);
            if( anotherRequest == false){
                settings.edit().putBoolean("anotherRequest",true).apply();
                return true;
            }
        }


        return false;
    }


    /**
     * Sign-in asks for the email and the DRIVE_APPDATA scope. The result comes back through
     * onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private void requestSignIn(Activity mContext) {
        if( mContext == null){
            return;
        }
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes( new Scope( DriveScopes.DRIVE_APPDATA) )
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(mContext, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Only for URIs with an authority: decodes the image, stores a copy in MediaStore and returns
     * that copy's URI as text, otherwise null.
     */
    private String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        // Without an authority no stream is opened and the method returns null.
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // Returning inside try still runs the finally block, which closes the input
                // stream.
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream stays null when openInputStream threw before returning one.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds the bitmap to the shared MediaStore images collection and returns the new row's URI.
     */
    private Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap under the title "Title" with no description and returns
        // the new row's URI as a string.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
}
