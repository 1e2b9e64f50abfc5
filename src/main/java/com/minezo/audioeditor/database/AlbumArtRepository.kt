/*
 * Repository that exposes the DAO's observed row list directly and runs each insert or delete-all
 * on an AsyncTask, off the calling thread. The database and query are obtained once, at
 * construction.
 */
package com.minezo.audioeditor.database

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData

class AlbumArtRepository(application: Application) {
    private val albumArtDao: AlbumArtDao
    val allAlbumArt: LiveData<List<AlbumArtEntity>>

    init {
        val database = AlbumArtDatabase.getInstance(application.applicationContext)
        albumArtDao = database!!.albumArtDao()
        // The query is built once, and every caller shares this same LiveData.
        allAlbumArt = albumArtDao.getAllAlbumArt()
    }


    fun insert(albumArt: AlbumArtEntity) {
        InsertAlbumArtAsyncTask(
            albumArtDao
        ).execute(albumArt)
    }

    fun deleteAllAlbumArt() {
        DeleteAllAlbumArtAsyncTask(
            albumArtDao
        ).execute()
    }

    /**
     * This is a nested class, not an inner one, so it holds only the DAO and keeps no reference to
     * the repository.
     */
    private class InsertAlbumArtAsyncTask constructor(
        val albumArtDao: AlbumArtDao
    ) : AsyncTask<AlbumArtEntity, Unit, Unit>() {
        override fun doInBackground(vararg params: AlbumArtEntity?) {
            // Only the first argument is used, and insert passes exactly one.
            albumArtDao.insert(params[0]!!)
        }

    }

    private class DeleteAllAlbumArtAsyncTask constructor(
        val albumArtDao: AlbumArtDao
    ) : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit) {
            albumArtDao.deleteAllAlbumArt()
        }

    }

}
