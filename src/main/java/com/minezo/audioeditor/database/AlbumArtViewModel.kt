package com.minezo.audioeditor.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

/**
 * Survives configuration changes, so observers reattach to the same allNotes without re-querying.
 */
class AlbumArtViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: AlbumArtRepository = AlbumArtRepository(
        application
    )
    val allNotes: LiveData<List<AlbumArtEntity>>

    init {
        allNotes = repository.allNotes
    }

    /**
     * Returns before the row is written; the change shows up later through allNotes.
     */
    fun insert(note: AlbumArtEntity) {
        repository.insert(note)
    }

    fun deleteAllNotes() {
        repository.deleteAllNotes()
    }
}
