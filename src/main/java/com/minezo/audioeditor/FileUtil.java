/*
 * Provides file helpers for the app through a single shared instance and a static method. One
 * helper makes timestamped temporary image files in a directory. The other turns a picked image
 * Uri into a file path by asking the content resolver for the media data column.
 */
package com.minezo.audioeditor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
    private static final FileUtil ourInstance = new FileUtil();

    private FileUtil() {
    }

    public static FileUtil getInstance(Context context) {
        return ourInstance;
    }

    /** Creates a new empty .jpg file in dir (the directory is made when missing). */
    public File createImageTempFile(File dir) throws IOException {
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists. Past that check, false means the directory could not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Locale.US keeps the digits ASCII on any device locale. createTempFile adds a random part
        // between prefix and suffix, so two calls in the same second still get distinct files.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
    }

    /** The file path behind a picked image Uri, or the Uri's own path when none is recorded. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // Only content Uris are queried; file Uris and other schemes fall through to their plain
        // path.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (path != null) {
                        return path;
                    }
                }
            }
        }
        // Reached when the scheme isn't content, the cursor is null or empty, or the data column
        // holds null.
        return uri.getPath();
    }
}
