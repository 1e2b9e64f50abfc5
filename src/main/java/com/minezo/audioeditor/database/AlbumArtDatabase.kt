/*
 * Room database holding the AlbumArtEntity table at schema version 1, reached through one shared
 * instance. getInstance builds it from the application context on first use and returns that same
 * object afterwards; albumArtDao hands out the queries.
 */
package com.minezo.audioeditor.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AlbumArtEntity::class], version = 1, exportSchema = false)
abstract class AlbumArtDatabase : RoomDatabase() {

    abstract fun albumArtDao(): AlbumArtDao

    companion object {
        private var instance: AlbumArtDatabase? = null

        /**
         * Synchronized so two threads calling this for the first time at once cannot build two
         * databases on the same file.
         */
        @Synchronized
        fun getInstance(context: Context): AlbumArtDatabase? {
            if (instance == null) {
                instance = Room.databaseBuilder(context.applicationContext,
                        AlbumArtDatabase::class.java, "album_art_database").build()
            }
            return instance
        }
    }
}
