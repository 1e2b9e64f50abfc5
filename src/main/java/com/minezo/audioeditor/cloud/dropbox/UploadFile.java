/*
 * Uploads one local file to Dropbox off the main thread and reports the stored file's metadata
 * through Callback. The local path comes as the first execute argument. doInBackground streams the
 * file to the client and keeps any failure. onPostExecute, on the main thread, then calls onError
 * when a failure was kept, else onUploadComplete.
 */
package com.minezo.audioeditor.cloud.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a local file to the Dropbox root under its own name, replacing an older copy.
 */
public class UploadFile extends AsyncTask<String, Void, FileMetadata> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    public UploadFile(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        // Only the last path part names the upload, so "/a/b/Take.wav" is stored as "/Take.wav"
        // and two local files with the same name land on the same remote file.
        File localFile = new File(params[0]);
        // The stream is closed whether the upload ends or throws. A missing or unreadable file
        // fails here as an IOException and reaches onError.
        try (InputStream inputStream = new FileInputStream(localFile)) {
            return mDbxClient.files().uploadBuilder("/" + localFile.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete(result);
        }
    }
}
