/*
 * Lists audio files from the device's external media store, lets the user pick one, preview it and
 * hand it to the host activity for decoding. A CursorLoader builds a query limited to the
 * extensions SoundFile supports plus optional search text, and onLoadFinished swaps the result
 * into the list adapter. A row click stores the track's path in mSelectedFile, fills the detail
 * panel and enables the play and load buttons, which then act on that file. mSelectedItem drives
 * the row highlight, and mPlayer is null whenever no preview player exists. The host activity must
 * implement FragmentInteractionInterface, or onAttach throws.
 */
package com.minezo.audioeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.dialog.Notification;
import com.minezo.audioeditor.soundfile.SoundFile;
import com.minezo.audioeditor.utility.vo_utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activities that contain this fragment must implement the
 * {@link FragmentInteractionInterface} interface
 * to handle interaction events.
 *
 */
public class FragmentAS_Import extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Log tag used for loader, permission and playback errors.
     */
    private static String TAG = "AudioPicker";

    /**
     * Loader projection: DATA gives the file path, the IS_* flags pick the row icon, and ALBUM_ID
     * locates album art. The last entry is the external content URI string wrapped in double
     * quotes.
     */
    private static final String[] EXTERNAL_COLUMNS =
            {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.ALBUM_ID,
                    "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""};

    /**
     * Search box; its query text is passed to the loader as the "filter" argument on every
     * restart.
     */
    private SearchView mFilter;
    /**
     * Only loader id used; onCreateLoader and onLoadFinished ignore any other id.
     */
    private static final int EXTERNAL_CURSOR_ID = 0;

    private SimpleCursorAdapter mAdapter;

    private Cursor mExternalCursor;

    /**
     * Path of the clicked row, taken from the DATA column; the play and load buttons both act on
     * it.
     */
    private File mSelectedFile = null;
    private FragmentInteractionInterface mListener;

    /**
     * Preview player; stopPlaying releases it and sets it to null, so null means nothing is
     * loaded.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Adapter position highlighted by getView; -1 means no row is highlighted.
     */
    private int mSelectedItem = -1;


    private TextView selectedTrackTitle;
    private TextView selectedTrackArtist;
    private TextView selectedTrackAlbum;
    private ImageView AlbumArt;


    private Button load;
    private Button play;
    private ConstraintLayout mMediaPickerControl;

    /**
     * Shared handler for the play and load buttons, told apart by view id.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // While the shared AudioShop state is recording, both buttons only show a notice and
            // do nothing else.
            if(AudioShopUtlis.getInstance().getAudioShopState() == AudioShop_Constants.AUDIOSHOP_STATE_RECORD){
                //Voice over in progress
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Notification.newInstance("VoiceOver recording is still going on.\nPlease stop it to continue")
                        .show(fm, "VoiceOver Session");
                return;
            }
            switch (view.getId()) {
                case R.id.play:
                    // Play toggles: a running preview is released, otherwise startPlaying opens
                    // the file. The label changes to stop only if startPlaying left a player,
                    // because it sets mPlayer to null when the file fails to open.
                    if(mPlayer != null && mPlayer.isPlaying()){
                        stopPlaying();
                        play.setText(R.string.preview);
                    }else{
                        startPlaying(mSelectedFile);
                        if (mPlayer != null) play.setText(R.string.stop);
                    }
                    break;
                case R.id.load:
                    // Any running preview is released before the host's decoder task receives
                    // mSelectedFile.
                    if(mPlayer != null && mPlayer.isPlaying()){
                        stopPlaying();
                        play.setText(R.string.preview);
                    }

                    mListener.startDecoderTask(mSelectedFile);
                    break;
            }
        }
    };


    /**
     * Required empty public constructor
     */
    public FragmentAS_Import() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.vo_fragment_media, container, false);

        ConstraintLayout parent = (ConstraintLayout) view.findViewById(R.id.media_select);
        // Keyboard-hiding touch listeners are attached before the permission check, so they apply
        // even when the method returns early.
        setupUI(parent);

        // Without basic permissions the view is returned bare: no adapter, no loader, no button
        // listeners, and the view fields stay null.
        if (!AudioShopUtlis.getInstance().hasBasicPermissions(getActivity(), AudioShop_Constants.PERMISSIONS_BASIC)) {
            return view;
        }

        mSelectedItem = -1;

        ListView mediaList = (ListView) view.findViewById(R.id.medialist);

        selectedTrackTitle = (TextView) view.findViewById(R.id.detail_title);
        selectedTrackArtist = (TextView) view.findViewById(R.id.detail_artist);
        selectedTrackAlbum = (TextView) view.findViewById(R.id.detail_album);
        play = (Button) view.findViewById(R.id.play);
        load = (Button) view.findViewById(R.id.load);
        AlbumArt = (ImageView) view.findViewById(R.id.AlbumArt);
        mMediaPickerControl = (ConstraintLayout) view.findViewById(R.id.MediaPickerContol);


        try {
            // The adapter starts with no cursor; onLoadFinished supplies it. ALBUM_ID maps to
            // row_icon, which the ViewBinder below draws itself.
            mAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.media_select_row,
                    null,
                    new String[] {MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID},
                    new int[] {R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon}, 0){
                // Rows are recycled, so every row's background is set here: the highlight drawable
                // at mSelectedItem and white everywhere else.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View rowView = super.getView(position, convertView, parent);
                    if(position == mSelectedItem){
                        rowView.setBackgroundResource(R.drawable.layout_media_selected);
                    }else{
                        rowView.setBackgroundResource(R.color.white);
                    }
                    return rowView;
                }
            };

            // Start listening for clicks.
            mediaList.setAdapter(mAdapter);
            mediaList.setItemsCanFocus(true);
            // A click stops any preview, loads that row's details, then stores the position and
            // notifies the adapter so the highlight moves.
            mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View view, int position, long id) {

                    if(mPlayer != null && mPlayer.isPlaying()){
                        stopPlaying();
                        play.setText(R.string.play);
                    }
                    updateUserSelection(position);

                    mSelectedItem = position;
                    mAdapter.notifyDataSetChanged();
                }
            });

            // Cleared until onLoadFinished delivers a new cursor.
            mExternalCursor = null;
            // The first load passes no args, so onCreateLoader applies no text filter.
            getLoaderManager().initLoader(EXTERNAL_CURSOR_ID, null, this);
        } catch (SecurityException e) {
            // No permission to retrieve audio?
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            // No permission to retrieve audio?
            Log.e(TAG, e.toString());
        }

        // row_icon is drawn by setSoundIconFromCursor instead of being bound as text; returning
        // false leaves every other view to the adapter's default binding.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int i) {
                if (view.getId() == R.id.row_icon) {
                    ImageView iv = (ImageView) view;
                    setSoundIconFromCursor(iv, c);
                    return true;
                }
                return false;
            }
        });

        mFilter = (SearchView) view.findViewById(R.id.search);

        mFilter.setQueryHint("Search library...");

        // Every keystroke and every submit restart the loader with the current query; submit also
        // drops focus from the search box.
        if (mFilter != null) {
            mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    refreshListView();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    refreshListView();
                    mFilter.clearFocus();
                    return true;
                }
            });
        }

        play.setOnClickListener(btnClick);
        load.setOnClickListener(btnClick);

        // Both buttons stay disabled until updateUserSelection runs for a clicked row.
        play.setEnabled(false);
        load.setEnabled(false);

        vo_utilities.hideKeyboard(getActivity());
        return view;

    }


    /**
     * Reads the row at position through the adapter's cursor and copies its path, title, artist
     * and album into the detail panel.
     */
    private void updateUserSelection(int position) {
        Cursor c = (Cursor) mAdapter.getItem(position);

        String fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        String album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

        // Album art is decoded here on the calling thread; a null result falls back to the general
        // album art drawable below.
        Bitmap albumArt = getArtistImage(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));

        if(albumArt != null) {

            RequestOptions myOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .skipMemoryCache(true);

            Glide.with(getActivity())
                    .load(albumArt)
                    .apply(myOptions)
                    .into(AlbumArt);
        }else{
            RequestOptions myOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .skipMemoryCache(true);

            Glide.with(getActivity())
                    .load(R.drawable.general_albumart)
                    .apply(myOptions)
                    .into(AlbumArt);
        }

        // The detail panel becomes visible on the first selection and is hidden again by onDelete.
        mMediaPickerControl.setVisibility(View.VISIBLE);
        mSelectedFile = new File(fileName);
        selectedTrackTitle.setText(title);
        selectedTrackArtist.setText(artist);
        selectedTrackAlbum.setText(album);

        play.setEnabled(true);
        load.setEnabled(true);
    }


    /**
     * Appends the album id to the media store album art URI and decodes the stream; any exception
     * on the way returns null.
     */
    private Bitmap getArtistImage(long albumID){
        try{
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumID);
            InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;

        }catch(Exception e){
            //do nothing
        }
        return null;
    }

    /** Called by our ListView to set the row icon from the cursor's columns.
     */
    private void setSoundIconFromCursor(ImageView iv, Cursor c) {
        // The first set flag wins, in the order ringtone, alarm, notification, music; for example
        // a row with both IS_RINGTONE and IS_MUSIC set shows the ringtone icon.
        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            iv.setImageResource(R.drawable.ic_type_ringtone);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            iv.setImageResource(R.drawable.ic_type_alarm);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            iv.setImageResource(R.drawable.ic_type_notification);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {

            // Album Art
            long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            // Glide loads this art URI into the row icon, showing the placeholder chosen below
            // until the load finishes.
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

            //Identify VoiceOver by the default voice artist name
            String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            CharSequence VOContent = getResources().getText(R.string.artist_name);
            RequestOptions myOptions = null;

            // Rows whose artist exactly matches the artist_name string get the default album art
            // placeholder; all other rows get the general one.
            if(artist != null && artist.contentEquals(VOContent)){
                myOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.default_albumart);
            }else {
                myOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.general_albumart);
            }

            Glide.with(getActivity())
                    .load(uri)
                    .apply(myOptions)
                    .into(iv);
        }
    }

    /**
     * Shows a non-cancelable error dialog whose OK button only dismisses it.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        }).setCancelable(false)
                .show();
    }

    /**
     * restartLoader discards the current loader, so onCreateLoader runs again with the current
     * query under the "filter" key.
     */
    private void refreshListView() {

        mExternalCursor = null;
        Bundle args = new Bundle();
        args.putString("filter", mFilter.getQuery().toString());

        getLoaderManager().restartLoader(EXTERNAL_CURSOR_ID, args, this);

    }


    /**
     * Builds the WHERE clause and its ? arguments in the same order: one extension pattern per
     * supported extension, then the scratch exclusion, then the text filter three times.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String[] projection;
        ArrayList<String> selectionArgs = new ArrayList<String>();
        String selection;

        switch (id) {
            case EXTERNAL_CURSOR_ID:
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = EXTERNAL_COLUMNS;

                String [] extensions = SoundFile.getSupportedExtensions();
                selection = "(";
                // If the extensions were mp3 and wav, the loop yields "((_DATA LIKE ?) OR (_DATA
                // LIKE ?)" with args "%.mp3" and "%.wav", and the closing parenthesis follows.
                for (int i = 0; i < extensions.length; i++) {
                    selectionArgs.add("%." + extensions[i]);
                    // While selection is still just "(", the first term gets no leading " OR ".
                    if (selection.length() > 1)
                        selection += " OR ";
                    selection += "(_DATA LIKE ?)";
                }
                selection += ")";

                // Exclude espeak scratch files
                selection = "(" + selection + ") AND (_DATA NOT LIKE ?)";
                // This argument must be added right after the extension patterns so it lines up
                // with the NOT LIKE placeholder.
                selectionArgs.add("%espeak-data/scratch%");
                break;
            default:
                return null;
        }

        // A null args bundle or an empty query means no title, artist or album filter.
        String filterText = (args != null) ? args.getString("filter") : null;
        if (filterText != null && filterText.length() > 0) {
            // The query is wrapped in % so it matches anywhere; for example "rock" becomes
            // "%rock%", and that value fills all three LIKE placeholders.
            filterText = "%" + filterText + "%";
            selection = "(" +
                    selection + " AND " +
                    "((TITLE LIKE ?) OR " +
                    "(ARTIST LIKE ?) OR " +
                    "(ALBUM LIKE ?))" +
                    ")";
            selectionArgs.add(filterText);
            selectionArgs.add(filterText);
            selectionArgs.add(filterText);
        }

        // Rows are sorted by the media store's title_key column.
        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgsArray = selectionArgs.toArray(selectionArgsArray);
        // The CursorLoader runs the query off the main thread and delivers the cursor to
        // onLoadFinished.
        return new CursorLoader(
                getContext(),
                baseUri,
                projection,
                selection,
                selectionArgsArray,
                MediaStore.Audio.Media.TITLE + "_key");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the external loader's cursor is kept; a null or closed cursor leaves the adapter
        // unchanged.
        switch (loader.getId()) {
            case EXTERNAL_CURSOR_ID:
                mExternalCursor = data;
                break;
            default:
                return;
        }

        if(mExternalCursor == null) return;

        if (!mExternalCursor.isClosed()) {
            mAdapter.swapCursor(mExternalCursor);
        }
    }

    /**
     * Detaches the cursor so the adapter stops reading it once the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Shows an indeterminate spinner with a loading message.
     */
    private void showLoadingDialog(){
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading file. Please wait...");
        dialog.show();
    }

    /**
     * Requires a non-null mPlayer; after release the field is set to null so later checks treat
     * preview as stopped.
     */
    private void stopPlaying() {
        play.setText(R.string.preview);
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Three cases: a playing player is paused, an existing idle player is started again, and with
     * no player a new one is prepared synchronously from the file's descriptor and started.
     */
    private void startPlaying(File oFile) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }else if(mPlayer != null){
            mPlayer.start();
        }else{
            mPlayer = new MediaPlayer();
            // try-with-resources closes the stream when the block exits; on IOException the player
            // is released and left null.
            try (FileInputStream stream = new FileInputStream(oFile)) {
                mPlayer.setDataSource(stream.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                mPlayer.release();
                mPlayer = null;
                return;
            }
        }

        // When the track ends, the player is rewound and then released through stopPlaying, which
        // also resets the label to preview.
        if(mPlayer != null) {
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mPlayer.seekTo(0);
                    stopPlaying();
                }
            });
        }
    }


    /**
     * Solution to hide keyboard when EditText loses focus
     * @param view
     */
    public void setupUI(View view) {

        // Each view other than an EditText gets a touch listener that hides the soft keyboard;
        // returning false lets the touch continue to the view's own handling. Any earlier touch
        // listener on that view is replaced.
        if(!(view instanceof EditText)){
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View viewReceivingTouch, MotionEvent motionEvent) {
                    vo_utilities.hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //set up all the inner layouts
        if (view instanceof ViewGroup) {
            // Recurses through every child so the whole layout tree gets the listener.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public void onResume() {
        mSelectedItem = -1;
        super.onResume();
    }

    @Override
    public void onPause() {
        mSelectedItem = -1;
        // Leaving the screen releases any running preview and restores the button label.
        if(mPlayer != null && mPlayer.isPlaying()){
            stopPlaying();
            play.setText(R.string.preview);
        }
        super.onPause();
    }

    private void confirmDelete() {

        String artist = null;
        try {
            // Reads the artist at the adapter cursor's current position; any exception here is
            // printed and no dialog is shown.
            Cursor c = mAdapter.getCursor();
            artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        CharSequence title;

        // A case-insensitive match with artist_name selects the voice-over delete message; any
        // other artist gets the general one.
        if(artist.equalsIgnoreCase(getResources().getString(R.string.artist_name))){
            // VoiceOver editing
            title = getResources().getText(R.string.confirm_delete_voiceover);
        }else{
            title = getResources().getText(R.string.confirm_delete_non_voiceover);
        }


        new AlertDialog.Builder(getContext())
                .setMessage(title)
                .setPositiveButton(R.string.delete_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Only the OK button deletes; cancel and back just dismiss the
                                // dialog.
                                onDelete();
                            }
                        }

                )
                .setNegativeButton(R.string.delete_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Click cancel? Do nothing.
                            }
                        }

                )
                .setCancelable(true)
                .show();
    }

    // Called by confirmDelete if the user clicks "OK" button
    private void onDelete() {

        Cursor c = mAdapter.getCursor();
        // fileName comes from the cursor's current row and is used only in the failure log.
        final String fileName =
                c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        if(mSelectedFile != null && !mSelectedFile.exists()){
            showFinalAlert(getResources().getText(R.string.delete_failed));
            Log.e(TAG, "Delete failed " + fileName);
            return;
        }else{
            // Deletes the file from disk, then the media store row whose DATA column equals its
            // absolute path.
            mSelectedFile.delete();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(mSelectedFile.getAbsolutePath());

            getContext().getContentResolver()
                    .delete(uri, MediaStore.MediaColumns.DATA
                            + "=?", new String[]{mSelectedFile.getAbsolutePath()});

            // Clears the highlight and hides the detail panel, since the selected track is gone.
            mSelectedItem = -1;
            mAdapter.notifyDataSetChanged();
            mAdapter.changeCursor(mAdapter.getCursor());
            mMediaPickerControl.setVisibility(View.GONE);

            return;
        }
    }

    /**
     * Deletes media store Files entries whose DATA equals the file's path, tries once more if the
     * file still exists, and returns true only if the file no longer exists.
     */
    public static boolean delete(Context context, File file) {
        String where = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[] {
                file.getAbsolutePath()
        };
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        // Delete the entry from the media database.
        contentResolver.delete(filesUri, where, selectionArgs);
        // If the file still exists, try once more.
        if (file.exists()) {
            contentResolver.delete(filesUri, where, selectionArgs);
        }
        return !file.exists();
    }

    /**
     * Reports a launch action with no target to the host; the uri argument is not used.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; the load button calls startDecoderTask through
        // it.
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
        // Cleared so no listener is kept for a detached host.
        mListener = null;
    }


}
