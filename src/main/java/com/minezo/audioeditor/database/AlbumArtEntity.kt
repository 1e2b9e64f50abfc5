/*
 * Room row type for album_art_public, holding a title and description.
 */
package com.minezo.audioeditor.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "album_art_public")
data class AlbumArtEntity(
    var title: String,
    var description: String) {
    /**
     * Left at 0 so Room assigns a fresh id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
