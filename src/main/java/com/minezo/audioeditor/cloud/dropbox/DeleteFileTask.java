/*
 * Deletes one Dropbox entry on a background thread and reports back on the UI thread through
 * Callback. doInBackground deletes by the entry's lower-case path and returns a File built from
 * the deleted entry's display path. A DbxException is stored, and onPostExecute then calls onError
 * instead of onDeleteComplete.
 */
package com.minezo.audioeditor.cloud.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;

/**
 * Deletes one Dropbox entry in the background and reports the remote path that was removed.
 */
public class DeleteFileTask extends AsyncTask<Metadata, Void, File> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the worker thread and read in onPostExecute; non-null means the delete failed.
     */
    private Exception mException;

    public interface Callback {
        void onDeleteComplete(File result);

        void onError(Exception e);
    }

    public DeleteFileTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected File doInBackground(Metadata... params) {
        try {
            // Only the first Metadata argument is used; the lower-case path addresses the entry.
            Metadata deleted = mDbxClient.files().deleteV2(params[0].getPathLower()).getMetadata();
            return new File(deleted.getPathDisplay());
        } catch (DbxException e) {
            mException = e;
        }
        // Null reaches onPostExecute only together with a stored exception.
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDeleteComplete(result);
        }
    }
}
