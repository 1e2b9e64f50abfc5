package com.minezo.audioeditor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "audioshop.db"; // the name of our database
    public static final int DATABASE_VERSION = 1; // the version of the database
    public static final String TABLE_NAME = "audioshop_image_table";
    /**
     * The trailing space in the column names is there so concatenated SQL keeps its tokens apart.
     */
    static final String COLUMN_FILENAME = "FILENAME ";
    static final String COLUMN_POSITION = "POSITION ";
    /**
     * These indexes rely on SELECT * returning the columns in the order CREATE TABLE declares
     * them.
     */
    static final int COLUMN_FILENAME_INDEX = 0;
    static final int COLUMN_POSITION_INDEX = 1;
    private static final String TAG = "DATBASEHELPER";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here makes onCreate or onUpgrade run at construction instead of on
        // first use.
        this.getWritableDatabase();
    }

    // this is called the first time a database is accessed. There should be code in here to
    // create a new database
    @Override
    public void onCreate(SQLiteDatabase db) {
        // FILENAME is the primary key, so a filename can have only one row.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_FILENAME + " TEXT PRIMARY KEY ," + COLUMN_POSITION + " INTEGER )");
    }

    // this is called if the database version number changes. It prevents previous users apps from breaking when you change the database design.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade throws away all stored rows and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.TABLE_NAME);
        onCreate(db);
    }

    public void addItem(String filename, int position) {
        // This writes through the HomeActivity.mAudioShopDB instance, not this one, and closes
        // that instance's database afterwards.
        SQLiteDatabase database = HomeActivity.mAudioShopDB.getWritableDatabase();
        ContentValues cv = new ContentValues();// column/value pairs for the new row
        cv.put(DatabaseHelper.COLUMN_FILENAME, filename);
        cv.put(DatabaseHelper.COLUMN_POSITION, position);
        // a file that already has a row gets its position replaced
        database.insertWithOnConflict(DatabaseHelper.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
    }

    /**
     * Returns 0 both when there is no row and for a stored 0, so callers cannot tell the two
     * apart.
     */
    public int getBackgroundPosition(String filename) {
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_FILENAME + " = ?", new String[]{filename});
        if (cursor.getCount() <= 0) {
            cursor.close();
            database.close();
            return 0;
        }

        int position = 0;
        if (cursor.moveToNext()) {
            position = cursor.getInt(COLUMN_POSITION_INDEX);
        }
        cursor.close();
        database.close();
        return position;
    }

    public void removeItem(String filename) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(TABLE_NAME, COLUMN_FILENAME + " = ?", new String[]{filename});
        database.close();
    }

    /**
     * Row order follows SQLite's own return order, since the query has no ORDER BY.
     */
    public ArrayList<String> getList() {
        ArrayList<String> filenames = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_NAME, null);
        while (cursor.moveToNext()) {
            filenames.add(cursor.getString(DatabaseHelper.COLUMN_FILENAME_INDEX));
        }
        cursor.close();
        database.close();
        return filenames;
    }

    public boolean isItemPresent(String filename) {
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_FILENAME + " = ?", new String[]{filename});
        boolean present = cursor.getCount() > 0;
        cursor.close();
        database.close();
        return present;
    }
}
