package com.minezo.audioeditor.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

/**
 * Survives configuration changes, so observers reattach to the same allAlbumArt without re-querying.
 */
class AlbumArtViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: AlbumArtRepository = AlbumArtRepository(
        application
    )
    val allAlbumArt: LiveData<List<AlbumArtEntity>>

    init {
        allAlbumArt = repository.allAlbumArt
    }

    /**
     * Returns before the row is written; the change shows up later through allAlbumArt.
     */
    fun insert(albumArt: AlbumArtEntity) {
        repository.insert(albumArt)
    }

    fun deleteAllAlbumArt() {
        repository.deleteAllAlbumArt()
    }
}
