/*
 * Reads and writes Android MediaStore rows for audio and video files, keyed by file path or album
 * name. Each lookup queries the external audio or video table with one equality selection, takes
 * the first row in title order and reads a column from it. Writes go through the same
 * ContentResolver: they update a title, insert a row for an edited output file, or replace the
 * album art row for an album id. The album art helpers build URIs by appending the album id to the
 * shared albumart base URI, and setAlubmArt also writes a JPEG into the directory from
 * vo_utilities.getVOAlbumArtDir before it inserts its row.
 */
package com.minezo.audioeditor.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class vo_mediastore {
    public static String TAG = "vo_mediastore";

    /**
     * Column list for video queries; getVideoDuration finds DURATION by name, so the column order
     * here does not matter.
     */
    private static String[] VideoDataProjection = {MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DISPLAY_NAME, ""};

    /**
     * Column list shared by every audio query in this class; ALBUM_ID must stay in it because the
     * album art methods read it with getColumnIndexOrThrow, which throws if the column is absent.
     */
    private static String[] AudioDataProjection = {MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM, ""};

    /**
     * Returns the MediaStore DURATION in milliseconds for the video whose DATA column equals
     * filePath, or 0 when an argument is null, the query fails, no row matches or the column is
     * empty; for example a stored "185000" becomes 185000L.
     */
    public static Long getVideoDuration(Context context, String filePath) {
        Long duration = 0L; // initialize default value to zero
        if (context == null || filePath == null)
            return duration;
        ContentResolver crVideo = context.getContentResolver();
        Cursor cursorVideo = crVideo.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoDataProjection,
                MediaStore.Video.Media.DATA + " = ? ", new String[]{filePath},
                MediaStore.Video.Media.TITLE + " ASC");
        if (cursorVideo == null) {
            Log.e(vo_utilities.TAG, "Failed to retrieve");
            return duration;
        }

        // An empty result closes the cursor and keeps the default of 0.
        if (cursorVideo.getCount() == 0) {
            Log.e(vo_utilities.TAG, "No item retrieved");
            cursorVideo.close();
            return duration;
        }

        cursorVideo.moveToFirst();
        int index = cursorVideo.getColumnIndex(MediaStore.Video.Media.DURATION);
        String duration_s = cursorVideo.getString(index);
        // A null or empty string keeps 0, while a non-numeric value makes Long.parseLong throw
        // NumberFormatException to the caller.
        if (duration_s != null && !duration_s.equals("") && !duration_s.isEmpty()) {
            duration = Long.parseLong(duration_s);
        }
        return duration;
    }


    /**
     * Sets TITLE on every audio row whose DATA equals filePath; getContentUriForPath chooses the
     * internal or external audio table from the path, so the update goes to the table that holds
     * the file.
     */
    public static void updateAudioFileDisplayName(Context context, String filePath, String newTitle) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, filePath);
        values.put(MediaStore.Audio.Media.TITLE, newTitle);

        Uri file_uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
        context.getContentResolver().update(file_uri, values, MediaStore.Audio.Media.DATA + " = ?", new String[]{filePath});
    }

    // update the mediastore database content to reflect the changes
    public static void updateDB(Activity activity, String out_file_path, String newTitle, String newAlbum, String newArtist) {
        // audio/mpeg is only the starting value; the extension checks that follow may replace it.
        String tmp_mime_type = "audio/mpeg";    // default mime type
        if (out_file_path.endsWith(""))
            tmp_mime_type = "audio/mp4a-latm";
        else if (out_file_path.endsWith(".wav"))
            tmp_mime_type = "audio/wav";

        // update audio meta data of the output file
        File output_file = new File(out_file_path);
        String title = FilenameUtils.getBaseName(out_file_path);
        // File.length gives 0 when the file does not exist, so SIZE is then stored as 0.
        long fSize = output_file.length();
        Long fDuration = AudioShopUtlis.getInstance().getFileDuration(output_file);

        // insert filename into media store
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, out_file_path);
        values.put(MediaStore.Audio.Media.SIZE, fSize);
        values.put(MediaStore.Audio.Media.MIME_TYPE, tmp_mime_type);
        values.put(MediaStore.Audio.Media.ARTIST, newArtist);
        values.put(MediaStore.Audio.Media.TITLE, newTitle);
        values.put(MediaStore.Audio.Media.ALBUM, newAlbum);

        Calendar newDate = Calendar.getInstance();
        int theYear = newDate.get(Calendar.YEAR);

        // YEAR holds the current year as text, not the file's recording year.
        values.put(MediaStore.Audio.Media.YEAR, Integer.toString(theYear));
        // DATE_ADDED is stored in seconds, so the millisecond time is divided by 1000, for example
        // 12345678 ms becomes 12345 s.
        values.put(MediaStore.Audio.Media.DATE_ADDED, newDate.getTimeInMillis() / 1000);
        values.put(MediaStore.Audio.Media.DURATION, fDuration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        Uri file_uri = MediaStore.Audio.Media.getContentUriForPath(out_file_path);
        // insert returns the new row's URI, or null if the provider rejects the row.
        Uri newUri = activity.getContentResolver().insert(file_uri, values);
        // The caller activity's result is RESULT_OK with the new URI as data, even when the insert
        // returned null.
        activity.setResult(Activity.RESULT_OK, new Intent().setData(newUri));
    }


    /**
     * Reads the date tag embedded in the media file itself, not the MediaStore row, parses it and
     * returns it as day-month-year; any exception, including a file with no date tag where parse
     * receives null, gives null.
     */
    public static String getFileDateAdded(File fileName) {
        Long fDateAdded = 0L;
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        String lastModified = "";
        try {
            FileInputStream inputStream = new FileInputStream(fileName.getAbsolutePath());
            metaRetriver.setDataSource(inputStream.getFD());

            // get lastModified field in form of string
            lastModified = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

            SimpleDateFormat format = new SimpleDateFormat("", Locale.ENGLISH);
            // Convert string into date object
            Date date = format.parse(lastModified);

            Calendar newDate = Calendar.getInstance();
            newDate.setTime(date);
            // Date added in form of Day-Month-Year
            lastModified = ""+newDate.get(Calendar.DATE) +"-"+ newDate.get(Calendar.MONTH) +"-"+ newDate.get(Calendar.YEAR);
            metaRetriver.release();
        } catch (IOException e) {
            e.printStackTrace();
            lastModified = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            lastModified = null;
        }
        return lastModified;
    }

    /**
     * Returns the TITLE of the first audio row whose DATA equals filePath, or null on a null
     * argument, a failed query, no match or an empty title.
     */
    public static String getAudioFileDisplayName(Context context, String filePath) {
        if (context == null || filePath == null)
            return null;
        ContentResolver crAudio = context.getContentResolver();
        Cursor cursorAudio = crAudio.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                MediaStore.Audio.Media.DATA + " = ? ", new String[]{filePath},
                MediaStore.Video.Media.TITLE + " ASC");
        if (cursorAudio == null) {
            Log.e(vo_utilities.TAG, "Failed to retrieve");
            return null;
        }

        if (cursorAudio.getCount() == 0) {
            Log.e(vo_utilities.TAG, "No item retrieved");
            cursorAudio.close();
            return null;
        }

        cursorAudio.moveToFirst();
        int index = cursorAudio.getColumnIndex(MediaStore.Audio.Media.TITLE);
        String displayName = cursorAudio.getString(index);
        if (displayName == null || displayName.equals("") || displayName.isEmpty()) {
            displayName = null;
        }
        return displayName;
    }


    /**
     * Looks up the ALBUM_ID of the audio row for media_file_path, then points that album's art at
     * img_file_name; nothing changes if the file has no MediaStore row.
     */
    public static void updateAlbumArt(Context app_context, String media_file_path, String img_file_name) {
        if (app_context == null || media_file_path == null || img_file_name == null)
            return;

        ContentResolver crAudio = app_context.getContentResolver();
        Cursor cursorAudio = crAudio.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                MediaStore.Audio.Media.DATA + " = ? ", new String[]{media_file_path},
                MediaStore.Video.Media.TITLE + " ASC");
        if (cursorAudio == null) {
            Log.e(TAG, "Failed to retrieve");
            return;
        }

        if (cursorAudio.getCount() == 0) {
            Log.e(TAG, "Nothing to retrieve");
            cursorAudio.close();
            return;
        }

        cursorAudio.moveToFirst();
        String albumID = cursorAudio.getString(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        // The old albumart row is deleted before the insert so the album ends up with one art
        // entry, the one inserted here.
        app_context.getContentResolver().delete(ContentUris.withAppendedId(sArtworkUri,
                Long.parseLong(albumID)), null, null);

        // update album art
        ContentValues values = new ContentValues();
        values.put("album_id", albumID);
        values.put("_data", img_file_name);
        app_context.getContentResolver().insert(sArtworkUri, values);
    }

    /* store bitmap as album art */
    public static void setAlubmArt(Context camshop_context, String audioFilePath, Bitmap album_art_bitmap) {
        // Find album art uri using ALBUM_ID
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        // Without a context or path nothing is written; a null bitmap is replaced by the bundled
        // default image below, so the album still gets art.
        if (camshop_context == null || audioFilePath == null) {
            Log.e(TAG, "Album art not set");
            return;
        }

        if (album_art_bitmap == null) {
            // use default
            album_art_bitmap = BitmapFactory.decodeResource(camshop_context.getResources(), R.drawable.default_albumart);
        }

        ContentResolver crAudio = camshop_context.getContentResolver();
        Cursor cursorAudio = crAudio.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                MediaStore.Audio.Media.DATA + " = ? ", new String[]{audioFilePath},
                MediaStore.Video.Media.TITLE + " ASC");
        if (cursorAudio == null) {
            Log.e(TAG, "Failed to retrieve");
            return;
        }
        if (cursorAudio.getCount() == 0) {
            Log.e(TAG, "No entry found ");
            cursorAudio.close();
            return;
        }
        cursorAudio.moveToFirst();
        Long albumId = cursorAudio.getLong(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        String albumName = cursorAudio.getString(cursorAudio.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        // The image path is the album art directory plus the album name, for example album "Live"
        // gives Live_albumart.jpeg there; albums with the same name share one file.
        String imageFileName = vo_utilities.getVOAlbumArtDir(camshop_context).getAbsolutePath() + File.separator + albumName + "_albumart.jpeg";
        // delete album art if image file exist
        File imgFile = new File(imageFileName);
        // An existing image is removed first so the JPEG written below starts from an empty file.
        if (imgFile.exists()) {
            imgFile.delete();
        }

        ContentResolver mContentResolver = camshop_context.getContentResolver();
        // Removing the existing albumart row for this id lets the insert below register the new
        // image path in its place.
        mContentResolver.delete(ContentUris.withAppendedId(sArtworkUri, albumId), null, null);

        Uri insertUri = ContentUris.withAppendedId(sArtworkUri, albumId);
        if (insertUri == null) return;

        try {
            OutputStream os = new FileOutputStream(imageFileName);

            // A bitmap whose config is unknown is copied to RGB_565 before compressing; if that
            // copy returns null the method stops.
            if (album_art_bitmap.getConfig() == null)
                album_art_bitmap = album_art_bitmap.copy(Bitmap.Config.RGB_565, false);

            if (album_art_bitmap == null) return;

            // JPEG at quality 95; compress returns whether the image was fully written to the
            // stream.
            boolean written = album_art_bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.close();

            // The albumart row is inserted only after a successful write, so the row never points
            // at a half-written file.
            if (written) {
                ContentValues values = new ContentValues();
                values.put("album_id", albumId);
                values.put("_data", imageFileName);
                Uri result = mContentResolver.insert(sArtworkUri, values);
                if (result == null) {
                    // if we failed to create a new entry, we should delete the image file.
                    written = false;
                }
            }

            // A failed write or a rejected insert deletes the image so no file is left without a
            // row.
            if (!written) {
                File f = new File(imageFileName);
                f.delete();
            }
        } catch (FileNotFoundException e) {
            // File and stream errors are logged only; the caller gets no signal of failure.
            Log.e(TAG, "error creating file", e);
        } catch (IOException e) {
            Log.e(TAG, "error creating file", e);
        }
    }

    public static Uri getAlbumArtByFilename(Context context, String myFilePath) {
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        if (context == null || myFilePath == null)
            return null;

        ContentResolver crAudio = context.getContentResolver();
        Cursor cursorAudio = crAudio.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                MediaStore.Audio.Media.DATA + " = ? ", new String[]{myFilePath},
                MediaStore.Video.Media.TITLE + " ASC");
        if (cursorAudio == null) {
            Log.e(TAG, "Failed to retrieve");
            return null;
        }

        if (cursorAudio.getCount() == 0) {
            Log.e(TAG, "Nothing to retrieve");
            cursorAudio.close();
            return null;
        }

        cursorAudio.moveToFirst();
        Long albumID = cursorAudio.getLong(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

        Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumID);
        if (albumUri == null) return null;
        return albumUri;
    }


    /**
     * Same as getAlbumArtByFilename but matches on the ALBUM column, so when several albums share
     * a name the first row in title order decides the id.
     */
    public static Uri getAlbumArtByAlbumname(Context context, String album_name) {
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        if (context == null || album_name == null)
            return null;

        ContentResolver crAudio = context.getContentResolver();
        Cursor cursorAudio = crAudio.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                MediaStore.Audio.Media.ALBUM + " = ? ", new String[]{album_name},
                MediaStore.Video.Media.TITLE + " ASC");
        if (cursorAudio == null) {
            Log.e(TAG, "Failed to retrieve");
            return null;
        }

        if (cursorAudio.getCount() == 0) {
            Log.e(TAG, "Nothing to retrieve");
            cursorAudio.close();
            return null;
        }

        cursorAudio.moveToFirst();
        Long albumID = cursorAudio.getLong(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

        Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumID);
        if (albumUri == null) return null;
        return albumUri;
    }
}
