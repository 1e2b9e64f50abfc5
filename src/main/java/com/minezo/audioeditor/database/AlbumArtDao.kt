/*
 * Room data-access interface for album_art_public: insert one row, delete all rows, or observe
 * every row.
 */
package com.minezo.audioeditor.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AlbumArtDao {

    @Insert
    fun insert(albumArt: AlbumArtEntity)

    @Query("DELETE FROM album_art_public")
    fun deleteAllAlbumArt()

    /**
     * Room re-runs this query and notifies observers whenever the table changes.
     */
    @Query("SELECT * FROM album_art_public")
    fun getAllAlbumArt(): LiveData<List<AlbumArtEntity>>

}
