// Stand-in for the device's MediaStore provider ("media" authority), backed by SQLite: audio, video,
// images and file rows in one table (audio/media, video/media, images/media, file), album art in
// another (audio/albumart), filled in from the inserted values and the file as the device does.
package com.minezo.audioeditor.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String FILES = "files";
    private static final String ALBUM_ART = "album_art";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep everything in memory, so rows last only
        // as long as this provider, unlike the device's MediaStore, which keeps them on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER,"
                        + " title TEXT, title_key TEXT, artist TEXT, album TEXT, album_id INTEGER, year INTEGER,"
                        + " duration INTEGER, date_added INTEGER, date_modified INTEGER, description TEXT,"
                        + " is_pending INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, kind INTEGER, image_id INTEGER)");
                db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table, extra selection and its arguments for a uri such as external/audio/media/5. */
    private static class Target {
        String table = FILES;
        String where;
        final List<String> args = new ArrayList<>();
        Long id;

        Target(Uri uri) {
            // The first segment, the volume name, is never read, so external and internal uris
            // share one table here, while the device keeps its volumes apart.
            List<String> segments = uri.getPathSegments();
            String kind = segments.size() > 1 ? segments.get(1) : "";
            String sub = segments.size() > 2 ? segments.get(2) : "";
            int idAt = "file".equals(kind) ? 2 : 3;
            if ("audio".equals(kind) && "albumart".equals(sub)) {
                table = ALBUM_ART;
            } else if (!"file".equals(kind)) {
                where = "media_type = ?";
                args.add(String.valueOf(mediaType(kind)));
            }
            if (segments.size() > idAt) {
                id = Long.parseLong(segments.get(idAt));
                where = DatabaseUtils.concatenateWhere(where, (table.equals(ALBUM_ART) ? "album_id" : "_id") + " = ?");
                args.add(String.valueOf(id));
            }
        }

        String selection(String selection) {
            return DatabaseUtils.concatenateWhere(where, selection);
        }

        String[] selectionArgs(String[] selectionArgs) {
            String[] own = args.toArray(new String[0]);
            return selectionArgs == null ? own : DatabaseUtils.appendSelectionArgs(own, selectionArgs);
        }
    }

    private static int mediaType(String kind) {
        switch (kind) {
            case "images": return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video": return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "audio": return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default: return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = new Target(uri);
        List<String> columns = null;
        if (projection != null) {
            columns = new ArrayList<>();
            for (String column : projection) {
                if (column != null && !column.isEmpty()) columns.add(column);
            }
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(target.table);
        // Rows with is_pending = 1 come back like any other row in this stub, whereas the device
        // leaves pending items out of a query unless it asks for them.
        Cursor cursor = builder.query(mHelper.getReadableDatabase(),
                columns == null ? null : columns.toArray(new String[0]), target.selection(selection),
                target.selectionArgs(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Target target = new Target(uri);
        // Collection uris get null here, while the device answers them with a directory type such
        // as vnd.android.cursor.dir/audio.
        if (target.id == null || !FILES.equals(target.table)) return null;
        return DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(),
                "SELECT mime_type FROM files WHERE _id = ?", new String[]{String.valueOf(target.id)});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = new Target(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (ALBUM_ART.equals(target.table)) {
            if (target.id != null) row.put("album_id", target.id);
            if (db.replace(ALBUM_ART, null, row) < 0) return null;
            notifyChange(uri);
            return target.id != null ? uri : ContentUris.withAppendedId(uri, row.getAsLong("album_id"));
        }
        int mediaType = mediaType(uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "");
        row.put("media_type", mediaType);
        if (!row.containsKey("_data") && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            String name = row.containsKey("_display_name") ? row.getAsString("_display_name") : "IMG_" + System.nanoTime();
            row.put("_data", new File(dir, name + ".jpg").getAbsolutePath());
        }
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) row.put("date_added", now);
        if (row.containsKey("_data")) {
            File file = new File(row.getAsString("_data"));
            if (!row.containsKey("_display_name")) row.put("_display_name", file.getName());
            if (!row.containsKey("_size")) row.put("_size", file.length());
            if (!row.containsKey("date_modified")) row.put("date_modified", file.lastModified() / 1000);
            if (!row.containsKey("title")) row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        }
        derive(db, row);
        long id = db.insert(FILES, null, row);
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The columns that the device computes: title_key from title, album_id from album. */
    private static void derive(SQLiteDatabase db, ContentValues row) {
        if (row.containsKey("title")) {
            String title = row.getAsString("title");
            // The device stores a collation key in title_key, not the plain lowercased title that
            // this stub writes.
            row.put("title_key", title == null ? null : title.toLowerCase());
        }
        if (row.containsKey("album")) {
            ContentValues album = new ContentValues();
            album.put("album", row.getAsString("album"));
            db.insertWithOnConflict("albums", null, album, SQLiteDatabase.CONFLICT_IGNORE);
            row.put("album_id", DatabaseUtils.longForQuery(db, "SELECT album_id FROM albums WHERE album IS ?",
                    new String[]{row.getAsString("album")}));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri);
        int count = mHelper.getWritableDatabase().delete(target.table, target.selection(selection),
                target.selectionArgs(selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (FILES.equals(target.table)) derive(db, row);
        int count = db.update(target.table, row, target.selection(selection), target.selectionArgs(selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = new Target(uri);
        if (target.id == null) throw new FileNotFoundException(uri.toString());
        String path;
        try (Cursor cursor = mHelper.getReadableDatabase().query(target.table, new String[]{"_data"},
                target.selection(null), target.selectionArgs(null), null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) throw new FileNotFoundException(uri.toString());
            path = cursor.getString(0);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
