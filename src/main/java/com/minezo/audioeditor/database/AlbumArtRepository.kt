package com.minezo.audioeditor.database

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData

/**
 * Writes go through AsyncTask so Room never runs them on the main thread.
 */
class AlbumArtRepository(application: Application) {
    private val albumArtDao: AlbumArtDao
    val allNotes: LiveData<List<AlbumArtEntity>>

    init {
        val database = AlbumArtDatabase.getInstance(application.applicationContext)
        // Throws if getInstance returns null.
        albumArtDao = database!!.noteDao()
        // The same LiveData is shared by every observer of this repository and updates after each
        // insert or delete.
        allNotes = albumArtDao.getAllNotes()
    }


    fun insert(note: AlbumArtEntity) {
        InsertNoteAsyncTask(
            albumArtDao
        ).execute(note)
    }

    fun deleteAllNotes() {
        DeleteAllNotesAsyncTask(
            albumArtDao
        ).execute()
    }

    private class InsertNoteAsyncTask constructor(
        val noteDao: AlbumArtDao
    ) : AsyncTask<AlbumArtEntity, Unit, Unit>() {
        override fun doInBackground(vararg params: AlbumArtEntity?) {
            // Only the first entity passed to execute is inserted; a null one throws here.
            noteDao.insert(params[0]!!)
        }

    }

    private class DeleteAllNotesAsyncTask constructor(
        val noteDao: AlbumArtDao
    ) : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg p0: Unit) {
            noteDao.deleteAllNotes()
        }

    }

}
