/*
 * Lets the user browse, upload to and delete from a Google Drive or Dropbox account on one screen
 * that swaps between a provider landing page and a file list. A provider button switches the view.
 * Drive then starts Google sign-in, whose result returns through onActivityResult to build the
 * Drive helper. Dropbox uses a stored token to list files. Both providers fill the shared
 * mCloudItemList, which FilesListAdapter copies for display. The upload button opens an audio
 * picker, and the static CURRENT_PROVIDER routes its result to the matching upload, which re-lists
 * the files when it succeeds.
 */
package com.minezo.audioeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.minezo.audioeditor.cloud.CloudItem;
import com.minezo.audioeditor.cloud.drive.DriveServiceHelper;
import com.minezo.audioeditor.cloud.dropbox.DeleteFileTask;
import com.minezo.audioeditor.cloud.dropbox.DownloadFileTask;
import com.minezo.audioeditor.cloud.dropbox.DropboxClientFactory;
import com.minezo.audioeditor.cloud.dropbox.DropboxUtils;
import com.minezo.audioeditor.cloud.dropbox.ListFolderTask;
import com.minezo.audioeditor.cloud.dropbox.UploadFile;
import com.minezo.audioeditor.utility.vo_utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Fragment hosting the cloud screen. The view references are found in onCreateView, so every
 * handler here assumes that view has been created.
 */
public class vo_cloud extends Fragment {

    private  static  String TAG = "vo_Cloud";
    private static final int REQUEST_CODE_OPEN_DOCUMENT  = 2;
    private ConstraintLayout mFileListView;
    private  ConstraintLayout mLandingPage;
    /**
     * Shared by both providers and refilled by each listing. The adapter only ever sees a copy of
     * it.
     */
    private List<CloudItem> mCloudItemList;
    FilesListAdapter mFileListAdapter;
    RecyclerView rvCloud;

    public vo_cloud() {
        // Required empty public constructor
    }

    private FloatingActionButton mUpload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cloud, container, false);
        // One listener serves all four buttons and switches on the view id.
        view.findViewById(R.id.goToDrive).setOnClickListener(cloudClickListner);
        view.findViewById(R.id.goToDropbox).setOnClickListener(cloudClickListner);
        view.findViewById(R.id.go_cloud_landing).setOnClickListener(cloudClickListner);
        mUpload = view.findViewById(R.id.cloud_upload);
        mUpload.setOnClickListener(cloudClickListner);
        // Upload stays hidden until a provider is ready, since routing needs CURRENT_PROVIDER and
        // a Drive upload needs mDriveServiceHelper.
        mUpload.hide();
        mCloudItemList = new ArrayList<>();
        this.mFileListView = view.findViewById(R.id.file_list_view);
        this.mLandingPage = view.findViewById(R.id.cloud_landing_page);
        mTitleFlipper = view.findViewById(R.id.cloud_title_flipper);
        rvCloud = view.findViewById(R.id.rvCloud);
        // The adapter starts with no list, so getItemCount reports 0 until setFiles is called.
        mFileListAdapter = new FilesListAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvCloud.setLayoutManager(layoutManager);
        rvCloud.setAdapter(mFileListAdapter);
        return view;
    }

    @Override
    public  void onResume(){
        super.onResume();
    }

    /**
     * Null until handleSignInResult succeeds. uploadDrive and EnlistDriveFile both call through
     * it.
     */
    private DriveServiceHelper mDriveServiceHelper;

    /**
     * Asks for the email and the Drive app-data scope, the same scope handleSignInResult later
     * gives the credential. The intent is started from the fragment, so the result reaches this
     * fragment's onActivityResult under REQUEST_GOOGLE_LOGIN.
     */
    private void requestSignIn(Activity activity) {
        // Returns quietly when the fragment is detached, because the sign-in client needs an
        // activity.
        if (activity == null) return;
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
        Toast.makeText(getContext(), "Authenticating with Drive ...", Toast.LENGTH_SHORT).show();
        startActivityForResult(client.getSignInIntent(), AudioShop_Constants.REQUEST_GOOGLE_LOGIN);
    }

    /**
     * Lists Dropbox entries in a background ListFolderTask behind a spinner, rebuilds
     * mCloudItemList from them and hands a copy to the adapter. Runs once a token is found and
     * after each upload.
     */
    private void queryDropboxData(Context context) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so only the callbacks can close the spinner, and each of them dismisses
        // it first.
        progress.setCancelable(false);
        progress.setMessage("Fetching content  ...");
        progress.show();
        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {

                progress.dismiss();
                // Clearing first means a re-list after an upload replaces the rows instead of
                // appending duplicates.
                mCloudItemList.clear();
                for (int i = 0; i < result.getEntries().size(); i++) {
                    // Each entry is read as file metadata. Its size, name and client-modified time
                    // fill one row.
                    FileMetadata fm = (FileMetadata) result.getEntries().get(i);
                    CloudItem c = new CloudItem();
                    try {
                        // getFileSize turns the byte count into the text shown in the size column.
                        c.setSize(vo_utilities.getFileSize(fm.getSize()));
                        c.setName(fm.getName());
                        // Medium date style with short time style, in the device's default locale.
                        c.setModifiedTime(DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM, DateFormat.SHORT).format(fm.getClientModified()));
                    } catch (Exception e) {
                        Log.e(TAG, "Drop box parsing "+e);
                        // An entry that fails to convert is logged and left out, so the list can
                        // be shorter than the result.
                        continue;
                    }

                    mCloudItemList.add(c);
                }
                // setFiles copies the list, so later changes to mCloudItemList reach the screen
                // only through another setFiles call.
                mFileListAdapter.setFiles(mCloudItemList);
            }

            @Override
            public void onError(Exception e) {
                progress.dismiss();
                Toast.makeText(getContext(), "Error while fetching content", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Dropbox error "+e);
            }
        }).execute("");
    }

    /**
     * Downloads one Dropbox file in a DownloadFileTask bound to the activity. On success it names,
     * in a toast, the local File the task returns.
     */
    private void downloadFileDropbox(final FileMetadata data) {

        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage("Downloading");
        progress.show();

        new DownloadFileTask(getActivity(), DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                progress.dismiss();
                Toast.makeText(getContext(), "File downloaded " + result.getName(),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(Exception e) {
                progress.dismiss();
                Log.e(TAG, "Failed to download file.", e);
                Toast.makeText(getContext(), "An error has occurred",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }).execute(data);
    }

    /**
     * Deletes a Dropbox entry by its metadata path in a DeleteFileTask. The row itself is removed
     * by the menu handler, and this success callback only refreshes the adapter.
     */
    private void deleteFileDropbox(Metadata meta) {
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage("Deleting ...");
        progress.show();

        new DeleteFileTask(DropboxClientFactory.getClient(), new DeleteFileTask.Callback() {
            @Override
            public void onDeleteComplete(File result) {
                progress.dismiss();
                Toast.makeText(getContext(), "File deleted ",
                        Toast.LENGTH_SHORT)
                        .show();
                mFileListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                progress.dismiss();
                Log.e(TAG, "Failed to download file.", e);
                Toast.makeText(getContext(), "An error has occurred",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }).execute(meta);
    }



    /**
     * Uploads a local path to Dropbox, then re-lists the folder so the new file appears. Errors
     * close the spinner and say so.
     */
    private void uploadFileDropbox(String FileName) {

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage("Uploading");
        progress.show();

        new UploadFile(DropboxClientFactory.getClient(), new UploadFile.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                // The re-list opens its own spinner before this one closes, so the screen keeps a
                // progress indicator between the two.
                queryDropboxData(getContext());
                progress.dismiss();
            }

            @Override
            public void onError(Exception e) {
                progress.dismiss();
                Toast.makeText(getContext(), "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(FileName);
    }

    /**
     * Handles both provider buttons, upload and the back-to-landing button. The list view is shown
     * before the null-activity check, so the screen switches even when sign-in cannot start.
     */
    private View.OnClickListener cloudClickListner = view -> {

        switch (view.getId()) {
            case R.id.goToDrive:
                mLandingPage.setVisibility(View.GONE);
                mFileListView.setVisibility(View.VISIBLE);
                // FLIPPER_DRIVE serves both as the title flipper's child index and as the provider
                // id.
                this.mTitleFlipper.setDisplayedChild(FLIPPER_DRIVE);
                if (getActivity() == null)
                    break;
                requestSignIn(getActivity());
                // Set while sign-in is still pending, so a later upload result is routed to Drive.
                // uploadDrive then depends on mDriveServiceHelper, which exists only after sign-in
                // succeeds.
                CURRENT_PROVIDER = FLIPPER_DRIVE;
                break;

            case R.id.goToDropbox:
                mLandingPage.setVisibility(View.GONE);
                mFileListView.setVisibility(View.VISIBLE);
                this.mTitleFlipper.setDisplayedChild(FLIPPER_DROPBOX);
                if (getActivity() == null)
                    break;
                // With a stored token, the files are listed and upload is shown at once. Otherwise
                // the Dropbox OAuth2 flow starts, and this branch neither lists files nor shows
                // upload.
                if (DropboxUtils.hasToken(getActivity())) {
                    DropboxUtils.initAccessToken(getActivity());
                    queryDropboxData(getContext());
                    mUpload.show();
                    Toast.makeText(getContext(), "Authenticating with Dropbox...", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
                    DropboxUtils.initAccessToken(getActivity());
                }

                CURRENT_PROVIDER = FLIPPER_DROPBOX;
                break;

            case R.id.cloud_upload:
                // The picked audio file comes back under request code 13.
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                // resolveActivity avoids the ActivityNotFoundException startActivityForResult
                // would throw when no app can pick audio.
                if (getActivity() != null && pick.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivityForResult(pick, AudioShop_Constants.REQUEST_VOICEOVER_SELECTION);
                break;

            case R.id.go_cloud_landing:
                // Emptying the shared list and the adapter's copy stops the next provider from
                // showing the previous one's files. CURRENT_PROVIDER keeps its value here.
                mCloudItemList.clear();
                mFileListAdapter.setFiles(mCloudItemList);
                mFileListAdapter.notifyDataSetChanged();
                mFileListView.setVisibility(View.GONE);
                mLandingPage.setVisibility(View.VISIBLE);
                mUpload.hide();
                break;
        }
    };


    /**
     * Shows CloudItem rows from its own copy of the list. Each row has an overflow button that
     * opens a Download and Delete context menu.
     */
    public class FilesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<CloudItem> mFiles;

        /**
         * Copies the given list, so the caller can clear or refill its own without changing what
         * is displayed. For example, go_cloud_landing clears mCloudItemList and then passes it
         * here to empty the copy.
         */
        public void setFiles(List<CloudItem> files) {
            mFiles = new ArrayList<>(files);
            notifyDataSetChanged();
        }

        @Override
        public MetadataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_cloud_file, parent, false);
            return new MetadataViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MetadataViewHolder viewHolder = (MetadataViewHolder) holder;
            final CloudItem file = mFiles.get(position);
            viewHolder.mTitle.setText(file.getName());
            viewHolder.modifiedTime.setText(file.getModifiedTime());
            viewHolder.size.setText(file.getSize());
            // The overflow button sets the context menu listener, then triggers a long click so
            // that listener opens the menu.
            viewHolder.mOpenContextMenu.setOnClickListener(v -> {
                // getAdapterPosition is read at click time rather than bind time, so rows shifted
                // by an earlier delete still map to the right item.
                showContextMenu(v, viewHolder.getAdapterPosition());
                v.performLongClick();
            });


        }
        @Override
        public int getItemCount() {
            // mFiles is null until the first setFiles and counts as an empty list.
            return mFiles == null ? 0 : mFiles.size();
        }

        /**
         * Registers a context-menu builder on the clicked view. The menu is built when the
         * following long click fires, with pos fixed at that moment.
         */
        private void showContextMenu(View v, int pos) {
            v.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
                MenuItem dl = contextMenu.add("Download");
                dl.setOnMenuItemClickListener(menuItem -> {
                    return true;
                });

                MenuItem delete = contextMenu.add("Delete");
                delete.setOnMenuItemClickListener(menuItem -> {
                    // Deletes the Dropbox file at the root path the listing shows and removes its
                    // row from the adapter's copy, by the position captured when the menu was
                    // built. DriveServiceHelper has no delete, so a Drive row stays.
                    if (CURRENT_PROVIDER == FLIPPER_DROPBOX) {
                        String name = mFiles.get(pos).getName();
                        // The metadata is built from the row name alone, so a row named song.mp3
                        // is deleted at /song.mp3.
                        deleteFileDropbox(new Metadata(name, "/" + name, null, null, null));
                        // With rows a, b, c and pos 1, b is deleted remotely, mFiles becomes a, c
                        // and notifyItemRemoved(1) animates only that row. mCloudItemList still
                        // holds b until the next listing.
                        mFiles.remove(pos);
                        notifyItemRemoved(pos);
                    }
                    return true;
                });

            });
        }

        /**
         * Caches a row's four views once per inflated row, so binding only sets text. modifiedTime
         * and size are shown in the vo_album and as_artist views of list_row_cloud_file.
         */
        public class MetadataViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public TextView modifiedTime;
            public TextView size;
            public ImageButton mOpenContextMenu;

            public MetadataViewHolder(View itemView) {
                super(itemView);

                mTitle = itemView.findViewById(R.id.as_title);
                modifiedTime = itemView.findViewById(R.id.vo_album);
                size = itemView.findViewById(R.id.as_artist);
                mOpenContextMenu = itemView.findViewById(R.id.openContextMenu);
            }
        }
    }

    /**
     * Provider ids that also index the title ViewFlipper's children.
     */
    private static final int FLIPPER_DRIVE = 0;
    private static final int FLIPPER_EVERNOTE = 1;
    private static final int FLIPPER_DROPBOX = 2;
    private ViewFlipper mTitleFlipper;

    /**
     * Static, so the chosen provider is shared by every instance and outlives a re-created
     * fragment within the process. At -1 no provider is chosen, and an upload result starts no
     * upload.
     */
    private static int CURRENT_PROVIDER = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Handles the results of the two activities this fragment starts: Google sign-in and the
        // audio picker.
        switch (requestCode) {
            case AudioShop_Constants.REQUEST_GOOGLE_LOGIN:
                // A cancelled or empty sign-in result is ignored, leaving the list empty and
                // upload hidden.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;

            case AudioShop_Constants.REQUEST_VOICEOVER_SELECTION:
                if (resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        String mOpenFileName = resultData.getStringExtra("FileName");
                        // A file picked from the media store has no name extra, only its Uri.
                        if (mOpenFileName == null && resultData.getData() != null)
                            mOpenFileName = FileUtil.getRealPathFromURI(getContext(), resultData.getData());
                        // The result's provider overrides the remembered one, which a missing
                        // extra keeps.
                        CURRENT_PROVIDER = resultData.getIntExtra("Provider", CURRENT_PROVIDER);
                        // Any value other than the two provider ids, such as -1, uploads nothing.
                        if(CURRENT_PROVIDER == FLIPPER_DRIVE) {
                            uploadDrive(mOpenFileName);
                        }
                        else if (CURRENT_PROVIDER == FLIPPER_DROPBOX) {
                            uploadFileDropbox(mOpenFileName);
                        }
                    }
                }
                break;

        }
    }




    /**
     * Uploads a local file to Drive through three chained tasks: create the folder named after the
     * app, create a file entry in it, then write the file's bytes into that entry. It re-lists on
     * success and needs mDriveServiceHelper from a completed sign-in.
     */
    private void uploadDrive(String FileName){
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage("Uploading to Drive");
        progress.show();
                // createFolder gets a null parent, and the id it returns becomes the parent of the
                // new file.
                mDriveServiceHelper.createFolder(getResources().getString(R.string.app_full_name), null).
                        addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String folderId) {
                        mDriveServiceHelper.createFile(folderId, new File(FileName))
                                .addOnSuccessListener(new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(String fileId) {

                                        try {
                                            // Reads the whole file into memory before saving, so
                                            // the file must fit in the heap.
                                            byte[] content = IOUtils.toByteArray(new FileInputStream(FileName));
                                            mDriveServiceHelper.saveFile(fileId, FileName, content)
                                                    .addOnSuccessListener(new OnSuccessListener<String>() {
                                                        @Override
                                                        public void onSuccess(String savedFileId) {
                                                            progress.dismiss();
                                                            // Re-listing after the spinner closes brings the new
                                                            // file into the list.
                                                            EnlistDriveFile();
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progress.dismiss();
                                                }
                                            });
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            progress.dismiss();
                                            Toast.makeText(getContext(), "An error has occurred", Toast.LENGTH_SHORT).show();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            progress.dismiss();
                                            Toast.makeText(getContext(), "An error has occurred", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });
                    }
                });
            }

    /**
     * Turns a successful sign-in into a Drive client. A credential limited to the app-data scope
     * and bound to the chosen account is wrapped in DriveServiceHelper, then upload is shown and
     * the files are listed.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(googleAccount -> {
            Toast.makeText(getContext(), "Sign in as " + googleAccount.getEmail(), Toast.LENGTH_SHORT).show();
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getContext(), Collections.singleton(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccount(googleAccount.getAccount());
            Drive googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName(getResources().getString(R.string.app_full_name))
                            .build();
            // Replaces any earlier helper, so a second sign-in switches later uploads and listings
            // to the new account.
            mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
            mUpload.show();
            EnlistDriveFile();

        })
                .addOnFailureListener(e -> Toast.makeText(getContext(), "Unable to sing in", Toast.LENGTH_SHORT).show());
    }

    /**
     * Lists Drive files through the helper and rebuilds mCloudItemList with each file's name, id,
     * size and modified date behind a non-cancelable spinner.
     */
    private void EnlistDriveFile() {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage("Fetching content ...");
        progress.show();

        mDriveServiceHelper.queryFiles().
                addOnSuccessListener(fileList -> {
                    mCloudItemList.clear();
                    for (com.google.api.services.drive.model.File f : fileList.getFiles()) {
                        CloudItem c = new CloudItem();
                        try {
                            // Keeps only the last path segment of the stored name, so
                            // Music/take1.wav becomes take1.wav, and a plain take1.wav stays as it
                            // is.
                            String name = Uri.parse(f.getName()).getLastPathSegment();
                            c.setSize(vo_utilities.getFileSize(f.getSize()));
                            c.setName(name);
                            c.setId(f.getId());
                            // Takes the first ten characters of the RFC 3339 timestamp text, which
                            // is the yyyy-MM-dd date part.
                            c.setModifiedTime(f.getModifiedTime().toString().substring(0, 10));
                        } catch (Exception e){
                            Log.e(TAG, "Drive parsing "+e);
                        }
                        // Added even when a field failed to parse, keeping whatever was set before
                        // the failure.
                        mCloudItemList.add(c);
                    }
                    // The adapter takes a copy, and the spinner closes only after the rows are in
                    // place.
                    mFileListAdapter.setFiles(mCloudItemList);
                    progress.dismiss();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Error while fetching ..", Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                    Log.e(TAG, "Unable to query files.", e);
                });
    }




}
