/*
 * Shows and edits the MediaStore tags of one audio file. newInstance puts the File into the
 * fragment arguments, and onCreateDialog reads it back into mFile, binds the form views and wires
 * Save and Cancel to one listener. populateData then fills the fields from the MediaStore row
 * whose DATA column equals the file's absolute path. Save runs updateDB, which builds
 * ContentValues from the file's size, its duration, a MIME type guessed from its extension and the
 * edited fields, then updates that row and closes the dialog. mFile has to be read in
 * onCreateDialog before populateData or a Save click uses it.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.R;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class TagEditor extends DialogFragment {

    /**
     * The file given to newInstance, read back from the arguments so it is kept across fragment
     * recreation.
     */
    private File mFile;
    private static String TAG = "TAGEDITOR";
    TextView etLocation;
    TextView tvFileName;
    Button tagSave;
    Button tagCancel;
    EditText etTitle;
    EditText etArtist;
    EditText etAlbum;
    EditText etGenre;
    EditText etYear;
    EditText etEncodedBy;
    EditText etTrack;
    /**
     * Both buttons share this listener and the view id picks the action; any other id is ignored.
     */
    private View.OnClickListener mTagEditorBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.tagSave:
                    updateDB(mFile.getAbsolutePath());
                    break;
                case R.id.tagCancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public static TagEditor newInstance(File file) {

        TagEditor tagEditor = new TagEditor();
        Bundle args = new Bundle();
        // File is Serializable, so it can be put into the Bundle directly.
        args.putSerializable("file", file);
        tagEditor.setArguments(args);
        return tagEditor;
    }

    /**
     * Columns read by populateData.
     */
    String projection[] = new String[] { MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns._ID};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read first, because populateData and the Save click both dereference mFile.
        mFile = (File) getArguments().getSerializable("file");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tag_editor, null);

        etTitle = view.findViewById(R.id.tagEditorTitle);
        etArtist = view.findViewById(R.id.tagEditorArtist);
        etAlbum = view.findViewById(R.id.tagEditorAlbum);
        etYear = view.findViewById(R.id.tagEditorDate);
        tvFileName = view.findViewById(R.id.tagFileName);
        etLocation = view.findViewById(R.id.tagEditorcLocation);

        tagSave = view.findViewById(R.id.tagSave);
        tagCancel = view.findViewById(R.id.tagCancel);

        tagSave.setOnClickListener(mTagEditorBtnClick);
        tagCancel.setOnClickListener(mTagEditorBtnClick);

        // Runs after the views are bound, since it writes into them.
        populateData();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        builder.setView(view);
        return builder.create();
    }

    private void populateData(){

        // The location field shows the app storage directory from AudioShopUtlis, not the
        // directory holding mFile.
        File recordDir = AudioShopUtlis.getInstance().getASStorageDir(getContext());
        etLocation.setText(recordDir.getAbsolutePath());

        Cursor musicCursor;
        try {
            String absPath = mFile.getAbsolutePath();
            // The exact absolute path is bound as a selection argument, so only rows for that path
            // match; the title sort matters only when more than one row comes back.
            String Where = MediaStore.Audio.AudioColumns.DATA + " = ? ";
            String sortOrder = MediaStore.Audio.AudioColumns.TITLE + " ASC";
            musicCursor = requireActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    Where,
                    new String[]{absPath},
                    sortOrder
            );

            // A null cursor means the query could not run, and the tag fields stay empty.
            if (musicCursor == null) {
                Log.e(TAG, "Failed to retrieve");
                return;
            }

            // With no row for this path, only the location field has been filled; the cursor is
            // still closed before returning.
            if(musicCursor.getCount() == 0) {
                Log.e(TAG, "Nothing to retrieve");
                musicCursor.close();
                return;
            }

            // When several rows match, only the first in title order is shown.
            musicCursor.moveToFirst();
            // Each column is found by name among the projection, and a null value leaves its field
            // blank.
            etTitle.setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
            etArtist.setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
            etAlbum.setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
            tvFileName.setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)));
            etYear.setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR)));
            musicCursor.close();
        }
        catch (NullPointerException npe){
            Log.e(TAG, "NPE "+ npe.getMessage());
        }
    }

    private void updateDB(String theFilePath) {
        try {
            // The MIME type follows the suffix: ".m4a" gives "audio/mp4a-latm" and ".wav" gives
            // "audio/wav"; anything else, including ".mp3", stays "audio/mpeg". endsWith is
            // case-sensitive, so "clip.WAV" gets "audio/mpeg".
            String mimeType = "audio/mpeg"; // Default mime type is mpeg

            if (theFilePath.endsWith(".m4a")) {
                mimeType = "audio/mp4a-latm";
            } else if (theFilePath.endsWith(".wav")) {
                mimeType = "audio/wav";
            }

            // Get the file, its size and duration
            File f = new File(theFilePath);
            FilenameUtils.getBaseName(theFilePath);
            // length returns 0 for a file that does not exist.
            long fileSize = f.length();
            Long durationInMs = AudioShopUtlis.getInstance().getFileDuration(f);
            // Add the file and its info to the contentProvider
            ContentValues contentValues = new ContentValues(7);
            contentValues.put(MediaStore.Audio.Media.DATA, theFilePath);
            contentValues.put(MediaStore.Audio.Media.SIZE, fileSize);
            contentValues.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.Audio.Media.ARTIST,etArtist.getText().toString());
            contentValues.put(MediaStore.Audio.Media.TITLE, etTitle.getText().toString());
            contentValues.put(MediaStore.Audio.Media.ALBUM, etAlbum.getText().toString());
            contentValues.put(MediaStore.Audio.Media.YEAR, etYear.getText().toString());
            contentValues.put(MediaStore.Audio.Media.DURATION, durationInMs);
            contentValues.put(MediaStore.Audio.Media.IS_MUSIC, true);

            // Update the existing media entry for this path
            Uri base = MediaStore.Audio.Media.getContentUriForPath(theFilePath);
            // Only existing rows whose DATA equals the path are changed and nothing is inserted;
            // the returned row count is not checked before the toast.
            requireActivity().getContentResolver().update(base, contentValues, MediaStore.Audio.Media.DATA + "=?", new String[]{theFilePath});
            Toast.makeText(getActivity(), "Media info updated!", Toast.LENGTH_LONG).show();
            dismiss();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "IllegalArgumentException "+ex.getMessage());
            dismiss();
        } catch (NullPointerException ex) {
            Log.e(TAG, "NullPointerException "+ex.getMessage());
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
