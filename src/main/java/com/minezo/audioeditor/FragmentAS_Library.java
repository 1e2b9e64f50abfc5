/*
 * Lists the audio files that MediaStore indexes under a path containing "AudioShop_Library" and
 * shows details and controls for the row the user taps. A cursor loader runs the MediaStore query,
 * and its result is handed to the list adapter, which reads each row's title, artist, album and
 * cover straight from that shared cursor. Tapping a row stores the file in mSelectedFile;
 * DisplayDetails then queries MediaStore again for that single path, fills the detail panel and
 * wires its play, edit, share, delete and seek controls. Playback uses one MediaPlayer held in
 * mPlayer, and a handler loop refreshes the seek bar and time label while the view exists.
 * Deletion and session overwrite go through dialog fragments whose answers come back through
 * onActivityResult.
 */
package com.minezo.audioeditor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.dialog.DeleteFile;
import com.minezo.audioeditor.dialog.OverwriteSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own loader callback, so the cursor from the query in onCreateLoader arrives
 * in onLoadFinished and goes into the adapter.
 */
public class FragmentAS_Library extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static String TAG = "LIBRARY";

    /**
     * Loader id used both to start the MediaStore query and to restart it after a deletion.
     */
    private static final int MEDIASTORE_LOADER_ID = 0;
    private TextView mEmptyView;
    /**
     * Request codes for the target-fragment dialogs; onActivityResult tells the two answers apart
     * by these values.
     */
    private static final int DELETE_AUDIOSHOP_FILE_DIALOG = 1;
    private static final int NEW_AUDIOSHOP_SESSION_DIALOG = 2;

    private FragmentInteractionInterface mListener;
    private MediaPlayer mPlayer = null;
    /**
     * Cursor from the loader, shared by the adapter and DisplayDetails; the adapter's changeCursor
     * replaces it and closes the old one.
     */
    private Cursor mMediaStoreCursor;
    private RecyclerView mASRecyclerView;
    private MediaLibraryAdapter mASMediaStoreAdapter;
    /**
     * Delay in milliseconds between seek bar and time label refreshes while the detail view is
     * shown.
     */
    private static final int UPDATE_FREQUENCY_MS = 5;

    private ImageView m_detail_view_albumart;
    private TextView m_detail_view_title;
    private TextView m_detail_view_album;
    private TextView m_detail_view_artist;
    private TextView m_detail_view_duration;
    private SeekBar m_detail_view_seekBar;
    private ImageButton m_detail_view_play;
    private ImageButton m_detail_view_edit;
    private ImageButton m_detail_view_share;
    private ImageButton m_detail_view_del;
    private ConstraintLayout m_details_show;
    private TextView m_details_placeholder;
    /**
     * Last playback position read from the player, in milliseconds.
     */
    private double timeElapsed = 0;
    /**
     * File of the row last tapped; the detail controls, the delete result and the edit session all
     * act on it.
     */
    private File mSelectedFile = null;
    /**
     * Adapter position of the row last tapped, or -1 before any row has been tapped.
     */
    private int mPosition = -1;
    /**
     * Handler created on the thread that builds the fragment, so the position refresh runs there
     * and may touch views.
     */
    private Handler durationHandler = new Handler();

    /**
     * Reads go through getColumnIndex by column name, so the index notes here do not decide which
     * value is read.
     */
    private String[] projection = {MediaStore.Audio.Media._ID,         //0
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,         //6
            MediaStore.Audio.AlbumColumns.ALBUM_ID,         //7
            MediaStore.Audio.AudioColumns.DATE_ADDED,         //8
            MediaStore.Audio.Media.DISPLAY_NAME};
    private List<String> mLibaryList;

    public FragmentAS_Library() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.audioshop_library, container, false);
        mASRecyclerView = (RecyclerView) rootView.findViewById(R.id.asList_recycler_view);
        mEmptyView = rootView.findViewById(R.id.asListEmpty);
        mLibaryList = new ArrayList<>();

        //details view
        m_detail_view_title = rootView.findViewById(R.id.detail_title);
        m_detail_view_album = rootView.findViewById(R.id.detail_album);
        m_detail_view_artist = rootView.findViewById(R.id.detail_artist);
        m_detail_view_duration = rootView.findViewById(R.id.detail_duration);
        m_detail_view_play = rootView.findViewById(R.id.detail_play);
        m_detail_view_edit = rootView.findViewById(R.id.detail_edit);
        m_detail_view_share = rootView.findViewById(R.id.detail_share);
        m_detail_view_del = rootView.findViewById(R.id.detail_delete);
        m_detail_view_seekBar = rootView.findViewById(R.id.detail_seekbar);
        m_details_show = rootView.findViewById(R.id.detail_show);
        m_details_placeholder = rootView.findViewById(R.id.detail_placeholder);
        m_detail_view_albumart = rootView.findViewById(R.id.detailed_view_albumart);

        mASMediaStoreAdapter = new MediaLibraryAdapter();
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getActivity());
        listLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mASRecyclerView.setLayoutManager(listLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(mASRecyclerView.getContext(), listLayoutManager.getOrientation());
        mASRecyclerView.addItemDecoration(mDividerItemDecoration);
        mASRecyclerView.setAdapter(mASMediaStoreAdapter);
        // Row height does not depend on content, so RecyclerView may skip remeasuring itself when
        // the data changes.
        mASRecyclerView.setHasFixedSize(true);

        // initLoader reuses a loader already registered under this id, so recreating the view does
        // not start a second query; the cursor arrives in onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(MEDIASTORE_LOADER_ID, null, this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a player that is actually playing is released here; a paused one survives until
        // onDestroyView.
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
        }
    }

    /**
     * The position refresh and a paused player end with the fragment's views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending refresh ends the loop that updatePosition keeps posting, so it no
        // longer touches the destroyed views.
        durationHandler.removeCallbacks(updatePositionRunnable);
        if (mPlayer != null) {
            stopPlaying();
        }
    }

    /**
     * Toggles playback of one file: pauses a playing player, resumes a paused one, or builds,
     * prepares and starts a new one from the file's descriptor when none exists.
     */
    private void startPlaying(File selectedFile) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            if (mPlayer != null) {
                mPlayer.start();
            } else {
                mPlayer = new MediaPlayer();
                try {
                    FileInputStream stream = new FileInputStream(selectedFile);
                    mPlayer.setDataSource(stream.getFD());
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed" + e);
                }
            }
        }
    }

    /**
     * Callers check mPlayer for null first; after this call mPlayer is null, so the next play
     * press builds a fresh player.
     */
    private void stopPlaying() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Resumes when paused and pauses when playing; mPlayer must not be null.
     */
    private void pausePlaying() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    @Override
    public void onResume() {
        // The empty-list state is recomputed from the storage directory each time the fragment
        // becomes visible.
        updateEmplyList();
        super.onResume();
    }

    /**
     * Fills the detail panel for mSelectedFile and attaches the control listeners; each call
     * attaches fresh listeners that replace the earlier ones.
     */
    private void DisplayDetails() {
        if (getContext() == null || mSelectedFile == null)
            return;

        // A second query matches the selected path through LIKE with the full path as the pattern,
        // newest entry first, and only the first match is read.
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.DATA + " like ? ",
                new String[]{mSelectedFile.getAbsolutePath()},
                MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");

        if (cursor == null) {
            // Query failed...
            Log.e(TAG, "Failed to retrieve");
            return;
        }

        // When nothing matches, the panel keeps the text of the previous selection and no
        // listeners are attached.
        if (cursor.getCount() == 0) {
            // No matches were found....
            Log.e(TAG, "No item retrieved");
            cursor.close();
            return;
        } else {
            cursor.moveToFirst();
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            if (title != null) {
                m_detail_view_title.setText(title);
            } else {
                // The title falls back to the file name without its extension; for example
                // "take1.m4a" becomes "take1".
                String fileName = mSelectedFile.getName();
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                m_detail_view_title.setText(fileName);
            }

            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

            if (artist != null) {
                m_detail_view_artist.setText(artist);
            } else {
                m_detail_view_artist.setText("<unknown artist>");
            }

            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            if (album != null) {
                m_detail_view_album.setText(album);
            } else {
                m_detail_view_album.setText("<unknown album>");

            }

            long duartion = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            cursor.close();
            // A zero duration in MediaStore is replaced by a value measured from the file itself.
            if (0 == duartion)
                duartion = AudioShopUtlis.getInstance().getFileDuration(mSelectedFile);
            // Minutes are the whole minutes and seconds the remainder, with no zero padding; for
            // example 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:5".
            m_detail_view_duration.setText(String.format(Locale.US, "%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes(duartion),
                    TimeUnit.MILLISECONDS.toSeconds(duartion) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duartion))));

            // The stored cover index for this path picks a bundled background when it lies in 0 to
            // length - 1; for example with five backgrounds, index 5 or -1 falls through to the
            // album-art branch.
            int position = HomeActivity.mAudioShopDB.getBackgroundPosition(mSelectedFile.getAbsolutePath());
            RequestOptions myOptions = new RequestOptions().centerCrop();

            if (position < AudioShop_Constants.mAudioShopBackground.length && position >= 0) {
                Glide.with(getActivity())
                        .load(AudioShop_Constants.mAudioShopBackground[position])
                        .apply(myOptions)
                        .into(m_detail_view_albumart);
            } else {
                long albumId = mMediaStoreCursor.getLong(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID));
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            }

            m_detail_view_seekBar.setProgress(0);

            // A new selection starts with the play icon and the seek bar at zero, whatever the
            // previous file's state was.
            m_detail_view_play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
            m_detail_view_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing while playing pauses playback. Any other press releases a paused
                    // player and builds a new one from the start of the file.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        pausePlaying();
                        m_detail_view_play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                    } else {
                        if (mPlayer != null) {
                            stopPlaying();
                        }
                        // The player reads from the file descriptor of a stream that
                        // try-with-resources closes once the block ends, after prepare has
                        // finished.
                        mPlayer = new MediaPlayer();
                        try (FileInputStream stream = new FileInputStream(mSelectedFile)) {
                            mPlayer.setDataSource(stream.getFD());
                            mPlayer.prepare();
                            mPlayer.start();
                            // Seek bar units are milliseconds: its maximum is the track length,
                            // updatePosition sets progress to the current position and a drag
                            // seeks to the progress value.
                            m_detail_view_seekBar.setMax(mPlayer.getDuration());
                            m_detail_view_play.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_24dp);
                            // Starts the refresh loop; updatePosition keeps reposting itself from
                            // then on.
                            durationHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
                        } catch (IOException e) {
                            Log.e(TAG, "prepare() failed" + e);
                            // A player that failed to prepare is released and cleared, so the next
                            // press tries again from scratch.
                            mPlayer.release();
                            mPlayer = null;
                            return;
                        }
                        if (mPlayer != null) {
                            // When the track ends only the icon goes back to play; the player
                            // stays allocated, so the next press releases it and starts over.
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    m_detail_view_play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                                }
                            });
                        }
                    }
                }
            });

            m_detail_view_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    }

                    // With an edit or recording session already in progress, the user must confirm
                    // through the overwrite dialog, whose OK answer reaches
                    // recreateVoiceOverSession through onActivityResult.
                    if (AudioShopUtlis.getInstance().getAudioShopState() == AudioShop_Constants.AUDIOSHOP_STATE_EDIT || AudioShopUtlis.getInstance().getAudioShopState() == AudioShop_Constants.AUDIOSHOP_STATE_RECORD) {
                        showSesionOverwriteDialog();
                    } else {
                        recreateVoiceOverSession();
                    }
                }
            });
            m_detail_view_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    }
                    // The authority is the package name plus ".fileprovider", which must match a
                    // FileProvider declared by the app for the URI to be built.
                    Uri uri = FileProvider.getUriForFile(view.getContext(),
                            view.getContext().getPackageName() + ".fileprovider", mSelectedFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    ArrayList<Uri> audioUris = new ArrayList<Uri>();

                    audioUris.add(uri);
                    // The chooser receives the app's content URI for the file, readable by the
                    // chosen app, under the generic audio type.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("audio/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
            });

            m_detail_view_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    }
                    // Deletion waits for the confirmation dialog; the file is only removed when
                    // onActivityResult receives RESULT_OK.
                    deleteVoiceOverFile();
                }
            });

            m_detail_view_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek the player; progress set in code by
                    // updatePosition is ignored here.
                    if (mPlayer != null && fromUser) {
                        mPlayer.seekTo(progress);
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

    }

    private void updatePosition() {

        // Dropping any pending post before reposting keeps at most one refresh queued, however
        // often this runs.
        durationHandler.removeCallbacks(updatePositionRunnable);

        // With no player, the seek bar and label keep their last values while the loop goes on.
        if (mPlayer != null) {
            timeElapsed = mPlayer.getCurrentPosition();
            m_detail_view_seekBar.setProgress((int) timeElapsed);
            m_detail_view_duration.setText(String.format(Locale.US, "%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                    TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))));
        }

        // The loop reposts itself with no end condition; only onDestroyView removes it.
        durationHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
    }

    /**
     * Runnable shared by the play button and updatePosition so removeCallbacks can find the queued
     * instance.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * Builds the MediaStore album-art content URI with the album id appended as the last path
     * segment and decodes the stream into a Bitmap.
     */
    private Bitmap getArtistImage(Long id) {
        try {
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, id);

            InputStream istream = getActivity().getContentResolver()
                    .openInputStream(uri);
            // Any failure, such as an album with no art, is logged and yields null.
            return BitmapFactory.decodeStream(istream);
        } catch (Exception e) {
            Log.e(TAG, " Exception getAlbumArtByFilename " + e);

        }
        return null;
    }

    /**
     * Skipped when the fragment is not attached, since the dialog needs the fragment manager.
     */
    private void showSesionOverwriteDialog() {
        if (null == getActivity() || null == getFragmentManager())
            return;

        OverwriteSession newFragment = OverwriteSession.newInstance();
        // The target fragment and request code let the dialog send its answer to onActivityResult
        // here.
        newFragment.setTargetFragment(this, NEW_AUDIOSHOP_SESSION_DIALOG);
        newFragment.show(getFragmentManager(), "Overwrite Session");
    }

    private void deleteVoiceOverFile() {
        if (null == getActivity() || null == getFragmentManager())
            return;

        // Same pattern as the overwrite dialog, under the delete request code.
        DeleteFile newFragment = DeleteFile.newInstance("  Delete Audio?");
        newFragment.setTargetFragment(this, DELETE_AUDIOSHOP_FILE_DIALOG);
        newFragment.show(getFragmentManager(), "Delete Session");
    }

    /**
     * Receives the answers of both dialogs; any result other than RESULT_OK leaves everything as
     * it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == getActivity())
            return;

        switch (requestCode) {
            case DELETE_AUDIOSHOP_FILE_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    // The file is removed from disk, from MediaStore and from the cover table. The
                    // list is then queried again, so its cursor and rows no longer hold the file.
                    mSelectedFile.delete();
                    deleteEntryFromMediaStore(mSelectedFile);
                    HomeActivity.mAudioShopDB.removeItem(mSelectedFile.getAbsolutePath());
                    getActivity().getSupportLoaderManager().restartLoader(MEDIASTORE_LOADER_ID, null, this);
                    // The detail panel is hidden because the file it showed no longer exists.
                    m_details_show.setVisibility(View.GONE);
                    m_details_placeholder.setVisibility(View.VISIBLE);
                }
                break;
            case NEW_AUDIOSHOP_SESSION_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    recreateVoiceOverSession();
                }
                break;
            default:
                break;

        }
    }

    private void deleteEntryFromMediaStore(File audioFile) {
        // Exact path match, so only the row for this file is removed.
        String selection = MediaStore.Audio.AudioColumns.DATA + " = ? ";
        String externalPath = audioFile.getAbsolutePath();
        String[] selectionArgs = {externalPath};
        Uri mediaStoreUpdateUri = MediaStore.Audio.Media.getContentUriForPath(externalPath);
        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
        // The storage directory listing is checked again so the empty view appears once the last
        // file is gone.
        updateEmplyList();
    }

    private void updateEmplyList() {
        // The empty state comes from the files in the app's storage directory, not from the
        // MediaStore cursor.
        if (AudioShopUtlis.getInstance().getASStorageDir(getContext()).list().length == 0) {
            mASRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mASRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The selected file goes to the host activity, which begins decoding it into an editing
     * session.
     */
    private void recreateVoiceOverSession() {
        mListener.startDecoderTask(mSelectedFile);
    }

    /**
     * The uri argument is not passed on; the host receives this fragment's tag and the launch
     * action code.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, null);
        }
    }

    /**
     * The host activity must implement FragmentInteractionInterface; any other host fails here
     * with a RuntimeException.
     */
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
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        mListener = null;
    }

    /**
     * Adapter that mixes banner ads into a list of objects; rows whose position is a multiple of
     * four are ads and hold AdView objects in the list.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Object> recyclerViewItems;
        private final Context context;

        private static final int MENU_ITEM_VIEW_TYPE = 0;
        private static final int BANNER_AD_VIEW_TYPE = 1;

        public RecyclerViewAdapter(Context context, List<Object> recyclerViewItems) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0, 4, 8 and so on are banners, every other position a regular row.
            return (position % 4 == 0) ? BANNER_AD_VIEW_TYPE
                    : MENU_ITEM_VIEW_TYPE;
        }

        class AdViewHolder extends RecyclerView.ViewHolder {
            AdViewHolder(View view) {
                super(view);
            }
        }

        public class MenuItemViewHolder extends RecyclerView.ViewHolder {
            MenuItemViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            switch (viewType) {
                case MENU_ITEM_VIEW_TYPE:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_select_row, viewGroup, false);
                    viewHolder = new MenuItemViewHolder(view);
                    break;
                case BANNER_AD_VIEW_TYPE:
                default:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.scroll_list_banner, viewGroup, false);
                    viewHolder = new AdViewHolder(view);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case BANNER_AD_VIEW_TYPE:

                    AdViewHolder bannerHeaderHolder = (AdViewHolder) holder;
                    // The list entry at a banner position must be an AdView, or this cast fails.
                    AdView adView = (AdView) recyclerViewItems.get(position);
                    ViewGroup adCardView = (ViewGroup) bannerHeaderHolder.itemView;
                    // The AdViewHolder recycled by the RecyclerView may be a different
                    // instance than the one used previously for this position. Clear the
                    // AdViewHolder of any subviews in case it has a different AdView
                    // associated with it, and make sure the AdView for this position doesn't
                    // already have a parent of a different recycled AdViewHolder.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    // Add the banner ad to the ad view.
                    adCardView.addView(adView);
                    break;
                case MENU_ITEM_VIEW_TYPE:
                    MenuItemViewHolder menuItemHolder = (MenuItemViewHolder) holder;
                    // Regular rows get nothing bound here.
                    break;
            }
        }

    }

    /**
     * Binds rows straight from mMediaStoreCursor by moving it to each row's position, so the
     * cursor position is left at whichever row was bound last.
     */
    public class MediaLibraryAdapter extends RecyclerView.Adapter<MediaLibraryAdapter.LibraryViewHolder> {
        MediaLibraryAdapter() {
            super();
        }

        @Override
        public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_library, parent, false);
            return new LibraryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final LibraryViewHolder holder, final int position) {

            try {
                // Layout changes in the row during binding are animated.
                TransitionManager.beginDelayedTransition(holder.parentView);

                // A position the cursor cannot reach leaves the holder showing whatever it held
                // before.
                if (!mMediaStoreCursor.moveToPosition(position))
                    return;

                holder.file_path = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // The holder keeps the path and File so the click handler can pass them on without
                // touching the cursor again.
                if (holder.file_path != null)
                    holder.selected_file = new File(holder.file_path);
                String title = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                if (title != null) {
                    holder.title.setText(title);
                } else {
                    String fileName = holder.selected_file.getName();
                    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                    holder.title.setText(fileName);
                }

                String artist = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                if (artist != null) {
                    holder.artist.setText(artist);
                } else {
                    holder.artist.setText("<unknown artist>");
                }

                String album = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                if (album != null) {
                    holder.album.setText(album);
                } else {
                    holder.album.setText("<unknown album>");
                }

                // Same cover rule as in DisplayDetails: an index stored for this path inside the
                // bundled range picks a background.
                int backgroundPosition = HomeActivity.mAudioShopDB.getBackgroundPosition(holder.file_path);
                RequestOptions myOptions = new RequestOptions().centerCrop();

                if (backgroundPosition < AudioShop_Constants.mAudioShopBackground.length && backgroundPosition >= 0) {
                    Glide.with(getActivity())
                            .load(AudioShop_Constants.mAudioShopBackground[backgroundPosition])
                            .apply(myOptions)
                            .into(holder.albumArt);
                } else {
                    long albumId = mMediaStoreCursor.getLong(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID));
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                }

                // The listener captures this holder and position, so a tap selects the file bound
                // at this moment.
                holder.voRowFixedView.setOnClickListener(view -> {
                    // The file is set before DisplayDetails, which returns early when
                    // mSelectedFile is null.
                    mSelectedFile = holder.selected_file;
                    mPosition = position;
                    DisplayDetails();
                    m_details_placeholder.setVisibility(View.GONE);
                    m_details_show.setVisibility(View.VISIBLE);
                    // Switching rows stops a playing track and resets the seek position, so the
                    // new file starts from zero.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                        m_detail_view_seekBar.setProgress(0);
                        timeElapsed = 0;
                    }
                });
            } catch (Exception e) {
                // Any exception while binding is logged, leaving the row partly filled rather than
                // crashing the list.
                Log.e(TAG, "Exp" + e);
            }
        }

        /**
         * Holds the row views plus the path and file of the entry bound to it.
         */
        class LibraryViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView album;
            private TextView artist;
            ConstraintLayout voRowFixedView;
            File selected_file = null;
            String file_path = null;
            ImageView albumArt;
            LinearLayout parentView;

            LibraryViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.as_title);
                artist = view.findViewById(R.id.vo_artist);
                album = view.findViewById(R.id.as_file_name);
                voRowFixedView = view.findViewById(R.id.voRowfixedView);
                albumArt = view.findViewById(R.id.vo_ablum_art);
                parentView = view.findViewById(R.id.mlistVoiceOverParent);
            }
        }

        @Override
        public int getItemCount() {
            // Beyond returning the row count, this toggles between the list and the empty view; a
            // missing or closed cursor counts as zero rows.
            if (mMediaStoreCursor != null && !mMediaStoreCursor.isClosed()) {
                int count = mMediaStoreCursor.getCount();
                if (count == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mASRecyclerView.setVisibility(View.GONE);
                } else {
                    mASRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }

                return count;
            }

            return 0;
        }

        /**
         * Installs a new cursor and hands back the previous one for closing; passing the current
         * cursor returns null so it is not closed while in use.
         */
        private Cursor swapCursor(Cursor cursor) {
            if (mMediaStoreCursor == cursor) {
                return null;
            }
            Cursor oldCursor = mMediaStoreCursor;
            mMediaStoreCursor = cursor;
            // A null cursor does not trigger a refresh; getItemCount then reports zero.
            if (cursor != null) {
                notifyDataSetChanged();
            }
            return oldCursor;
        }

        /**
         * Closes whatever cursor was replaced, so the adapter owns every cursor it receives.
         */
        void changeCursor(Cursor cursor) {
            Cursor oldCursor = swapCursor(cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The LIKE pattern matches any path that contains the library folder name anywhere in it.
        String selection = MediaStore.Audio.Media.DATA + " like ? ";
        String[] selectionArgs = {"%AudioShop_Library%"};

        // Newest additions come first, ordered by MediaStore's date-added column.
        return new CursorLoader(getContext(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection, selectionArgs,
                MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Each finished query replaces the adapter's cursor and closes the old one.
        mASMediaStoreAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // On reset the adapter gives up its cursor and closes it, so no row reads from it again.
        mASMediaStoreAdapter.changeCursor(null);
    }

}
