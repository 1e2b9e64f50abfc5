/*
 * Wraps blocking Drive API calls in Tasks run on one background thread, so callers get results
 * through Task listeners. Folders are created under a given parent or in the app-data space. Files
 * are made as empty entries by createFile and then filled with bytes by saveFile using the
 * returned id. queryFiles lists that space with each file's id, name, size and modified time.
 */
package com.minezo.audioeditor.cloud.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.net.URLConnection;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the Drive REST calls on a background executor and hands back their results as Tasks. The
 * sign-in asks only for the app-data scope, so every file lives in the appDataFolder space.
 */
public class DriveServiceHelper {

    private static final String SPACE = "appDataFolder";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    /**
     * One thread runs the calls one at a time, in the order they were submitted.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    public Task<String> createFolder(String folderName, String parentId) {
        // A null parent places the folder at the top of the app-data space.
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(parentId == null ? SPACE : parentId))
                    .setMimeType(FOLDER_TYPE)
                    .setName(folderName);
            // Only the id field is asked for, and it becomes the Task's result.
            return mDriveService.files().create(metadata).setFields("id").execute().getId();
        });
    }

    /**
     * Creates an empty file entry named after the local file in the folder; saveFile writes its
     * content.
     */
    public Task<String> createFile(String folderId, java.io.File file) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType(mimeType(file.getName()))
                    .setName(file.getName());
            // The entry has metadata but no content until saveFile is called with this id.
            return mDriveService.files().create(metadata).setFields("id").execute().getId();
        });
    }

    public Task<String> saveFile(String fileId, String name, byte[] content) {
        return Tasks.call(mExecutor, () -> {
            // Only the name is set in the metadata; the content's MIME type is guessed from the
            // same name.
            File metadata = new File().setName(name);
            Drive.Files.Update update = mDriveService.files()
                    .update(fileId, metadata, new ByteArrayContent(mimeType(name), content));
            // Direct upload sends the whole byte array in one request rather than in resumable
            // chunks.
            update.getMediaHttpUploader().setDirectUploadEnabled(true);
            return update.execute().getId();
        });
    }

    public Task<FileList> queryFiles() {
        // Asks for only these four fields of each file, in the app-data space.
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setSpaces(SPACE)
                .setFields("files(id,name,size,modifiedTime)")
                .execute());
    }

    private static String mimeType(String name) {
        // Guessed from the name's extension; unknown names fall back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }
}
