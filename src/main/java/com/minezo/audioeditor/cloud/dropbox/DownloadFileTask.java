/*
 * Downloads one Dropbox file into the app's external Downloads directory on a background thread.
 * doInBackground opens a local file named after the remote entry, streams the download into it and
 * returns it. A Dropbox or I/O error is kept in mException, so onPostExecute calls onError rather
 * than onDownloadComplete.
 */
package com.minezo.audioeditor.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one Dropbox file into the app's Downloads folder in the background.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the worker thread and read in onPostExecute; non-null means the download failed.
     */
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        // A local file with the same name is truncated and overwritten by the FileOutputStream.
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), metadata.getName());
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // The lower-case path addresses the file. try-with-resources closes the output stream
            // even when the download throws.
            mDbxClient.files().download(metadata.getPathLower()).download(outputStream);
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        // The error check comes first, so a stored exception always wins over the null result.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }
}
