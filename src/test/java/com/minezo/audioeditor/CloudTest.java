/*
 * Exercises the app's cloud features under Robolectric against a local cloud: the home screen's
 * Google Drive and Dropbox uploads, the vo_cloud fragment's per-provider lists, uploads, row
 * delete and upload errors, and the Dropbox task classes called directly. Drive contents are read
 * back through a Drive client built on LocalCloud.driveTransport(), and Dropbox contents through
 * the client that DropboxClientFactory returns after init. Background work is awaited with
 * AppRun.waitUntil, and the Result helper records whichever task callback fires so a test can
 * block on it. Several tests read listFolder("") and assert exact counts or take entry 0, so each
 * test expects the Dropbox store to hold only what it uploaded.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.minezo.audioeditor.cloud.dropbox.DeleteFileTask;
import com.minezo.audioeditor.cloud.dropbox.DownloadFileTask;
import com.minezo.audioeditor.cloud.dropbox.DropboxClientFactory;
import com.minezo.audioeditor.cloud.dropbox.DropboxUtils;
import com.minezo.audioeditor.cloud.dropbox.ListFolderTask;
import com.minezo.audioeditor.cloud.dropbox.UploadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localcloud.LocalCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Test
    public void successGoogleDriveSignsInAndUploadsIntoTheAudioShopFolder() throws Exception {
        HomeActivity home = AppRun.start();
        File saved = AppRun.saved(home, 0.01);
        AppRun.click(home, R.id.GoogleDrive);
        signInGoogle(home);
        // The upload runs in the background, so the test waits for a Drive file matching both the
        // saved file's name and its byte length, not just the name.
        AppRun.waitUntil(() -> driveFiles().stream().anyMatch(f -> f.getName().equals(saved.getName())
                && f.getSize() == saved.length()));
        List<com.google.api.services.drive.model.File> files = driveFiles();
        // The parent id of the uploaded file must be the id of a file named AudioShop, which
        // proves the upload went into that folder and not the root.
        String folder = files.stream().filter(f -> f.getName().equals(saved.getName())).findFirst().get()
                .getParents().get(0);
        assertTrue(files.stream().anyMatch(f -> f.getId().equals(folder) && f.getName().equals("AudioShop")));
    }

    @Test
    public void successDropboxSignsInOnTheFirstTapAndUploadsOnTheNext() throws Exception {
        HomeActivity home = AppRun.start();
        File saved = AppRun.saved(home, 0.01);
        AppRun.click(home, R.id.Dropbox);
        // The first tap only stores a Dropbox token: no dialog is shown yet, so nothing is
        // uploaded.
        assertTrue(DropboxUtils.hasToken(home));
        assertNull(ShadowDialog.getLatestDialog());
        AppRun.click(home, R.id.Dropbox);
        // The second tap uploads; the latest dialog closing is taken as the end of the upload.
        AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Entry 0 is the upload because the store holds only this file.
        FileMetadata up = (FileMetadata) client().files().listFolder("").getEntries().get(0);
        assertEquals(saved.getName(), up.getName());
        assertEquals(saved.length(), up.getSize());
    }

    @Test
    public void voCloudListsWhatEachProviderHoldsAndReturnsToTheChoice() throws Exception {
        HomeActivity home = AppRun.start();
        vo_cloud cloud = new vo_cloud();
        // commitNow attaches the fragment's views right away, so findViewById and the clicks below
        // find them.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, cloud).commitNow();
        File wav = AppRun.wav(new File(home.getExternalFilesDir(null), "Song.wav"), 0.01, 8000, 1);
        RecyclerView rv = home.findViewById(R.id.rvCloud);

        // Opens Dropbox, goes back to the choice and opens it again, so the upload result below
        // reaches a list opened on a second visit.
        AppRun.click(home, R.id.goToDropbox);
        AppRun.click(home, R.id.go_cloud_landing);
        AppRun.click(home, R.id.goToDropbox);
        // The upload result is delivered straight to the fragment with request code 13 and the
        // extras upload() builds; provider 2 is sent while the Dropbox list is shown.
        cloud.onActivityResult(13, Activity.RESULT_OK, upload(wav, 2));
        AppRun.waitUntil(() -> rows(rv).size() == 1);
        FileMetadata entry = (FileMetadata) client().files().listFolder("").getEntries().get(0);
        // A row reads name|size|date; the date is the entry's client-modified time in MEDIUM date
        // and SHORT time format, and 204 is the byte length expected for the 0.01 s, 8000 Hz, mono
        // WAV written above.
        assertEquals("Song.wav|204 Bytes|" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(entry.getClientModified()), rows(rv).get(0));
        AppRun.click(home, R.id.go_cloud_landing);

        AppRun.click(home, R.id.goToDrive);
        signInGoogle(home);
        // Provider 0 is sent while the Drive list is shown.
        cloud.onActivityResult(13, Activity.RESULT_OK, upload(wav, 0));
        AppRun.waitUntil(() -> rows(rv).size() == 2);
        // The Drive date is compared as the first ten characters of the modified time's string,
        // and contains is used because the row's position is not asserted.
        String date = driveFiles().stream().filter(f -> f.getName().endsWith("Song.wav")).findFirst().get()
                .getModifiedTime().toString().substring(0, 10);
        assertTrue(rows(rv).toString(), rows(rv).contains("Song.wav|204 Bytes|" + date));

        AppRun.click(home, R.id.go_cloud_landing);
        // Going back to the choice must show the landing page, hide the list and leave the adapter
        // empty.
        assertEquals(View.VISIBLE, home.findViewById(R.id.cloud_landing_page).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.file_list_view).getVisibility());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void dropboxTasksListDownloadAndDelete() throws Exception {
        // The task classes need only a context, the client and a callback, so no activity is
        // started here.
        File wav = AppRun.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Take.wav"), 0.01, 8000, 1);
        Result up = new Result();
        new UploadFile(client(), up).execute(wav.getPath());
        up.await();

        Result list = new Result();
        new ListFolderTask(client(), list).execute("");
        List<Metadata> entries = ((ListFolderResult) list.await().value).getEntries();
        assertEquals(1, entries.size());
        assertEquals("Take.wav", entries.get(0).getName());

        Result down = new Result();
        new DownloadFileTask(RuntimeEnvironment.getApplication(), client(), down).execute((FileMetadata) entries.get(0));
        // The downloaded copy must match the uploaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(((File) down.await().value).toPath()));

        Result delete = new Result();
        new DeleteFileTask(client(), delete).execute(entries.get(0));
        // The delete callback reports a File built from the Dropbox path, here "/Take.wav".
        assertEquals(new File("/Take.wav"), delete.await().value);
        assertTrue(client().files().listFolder("").getEntries().isEmpty());
    }

    @Test
    public void uploadOfAMissingFileFailsThroughOnError() {
        Result up = new Result();
        new UploadFile(client(), up).execute("/no/such/Take.wav");
        // A local path that does not exist must end in onError with a FileNotFoundException, never
        // in onUploadComplete.
        assertTrue(up.await().error instanceof FileNotFoundException);
    }

    @Test
    public void voCloudRowMenuDeletesTheDropboxFileOnTheFirstTap() throws Exception {
        HomeActivity home = AppRun.start();
        // Two files are put into Dropbox directly with the client before the fragment opens, so
        // the list starts with two rows.
        for (String name : new String[]{"A.wav", "B.wav"}) {
            try (FileInputStream in = new FileInputStream(AppRun.wav(new File(home.getCacheDir(), name), 0.01, 8000, 1))) {
                client().files().uploadBuilder("/" + name).uploadAndFinish(in);
            }
        }
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new vo_cloud()).commitNow();
        AppRun.click(home, R.id.goToDropbox);
        AppRun.click(home, R.id.goToDropbox);
        RecyclerView rv = home.findViewById(R.id.rvCloud);
        AppRun.waitUntil(() -> rows(rv).size() == 2);
        // Row 1 is expected to survive deleting row 0.
        String kept = rows(rv).get(1);

        // The row's menu button opens an alert dialog; idling lets it show before item 1 is
        // chosen.
        rv.getChildAt(0).findViewById(R.id.openContextMenu).performClick();
        AppRun.idle();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Advancing the main looper one second lets work posted after the dialog closes run before
        // the rows are read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList(kept), rows(rv));
        List<Metadata> left = client().files().listFolder("").getEntries();
        assertEquals(1, left.size());
        // The surviving row's name must match the one entry left in Dropbox.
        assertTrue(kept.startsWith(left.get(0).getName() + "|"));
    }

    @Test
    public void voCloudUploadButtonUploadsTheAudioPicked() throws Exception {
        HomeActivity home = AppRun.start();
        File wav = AppRun.wav(new File(AudioShopUtlis.getInstance().getASStorageDir(home), "Song.wav"), 0.01, 8000, 1);
        ContentValues row = new ContentValues();
        // The MediaStore row's DATA column holds the file path, so the Uri the picker returns
        // leads back to this file.
        row.put(MediaStore.Audio.Media.DATA, wav.getAbsolutePath());
        Uri song = home.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        ResolveInfo music = new ResolveInfo();
        music.activityInfo = new ActivityInfo();
        music.activityInfo.packageName = "music";
        music.activityInfo.name = "music.Pick";
        // A resolver for ACTION_PICK on audio is registered so the upload button's pick intent
        // finds an activity to start.
        Shadows.shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), music);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new vo_cloud()).commitNow();
        AppRun.click(home, R.id.goToDropbox);
        AppRun.click(home, R.id.goToDropbox);

        AppRun.click(home, R.id.cloud_upload);
        ShadowActivity shadow = Shadows.shadowOf(home);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult hands the picked Uri back as though the picker had returned it.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        RecyclerView rv = home.findViewById(R.id.rvCloud);
        AppRun.waitUntil(() -> rows(rv).size() == 1);
        assertTrue(rows(rv).get(0).startsWith("Song.wav|204 Bytes|"));
    }

    @Test
    public void voCloudUploadOfAMissingFileClosesTheSpinnerAndSaysSo() {
        HomeActivity home = AppRun.start();
        vo_cloud cloud = new vo_cloud();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, cloud).commitNow();
        // The file is never created, so each upload must fail.
        File missing = new File(home.getCacheDir(), "Gone.wav");
        AppRun.click(home, R.id.goToDrive);
        signInGoogle(home);
        // Provider 0 is tried while Drive's list is shown; after the error the test returns to the
        // choice and opens Dropbox twice, so provider 2 runs with the Dropbox list shown.
        for (int provider : new int[]{0, 2}) {
            AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Resetting toasts ensures the asserted text comes from this round's upload.
            ShadowToast.reset();
            cloud.onActivityResult(13, Activity.RESULT_OK, upload(missing, provider));
            AppRun.waitUntil(() -> "An error has occurred".equals(ShadowToast.getTextOfLatestToast()));
            // On failure the spinner must be closed as well as the toast shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            AppRun.click(home, R.id.go_cloud_landing);
            AppRun.click(home, R.id.goToDropbox);
            AppRun.click(home, R.id.goToDropbox);
        }
    }

    /** Answers the Google sign-in activity that was started, as the user signing in. */
    private static void signInGoogle(HomeActivity home) {
        ShadowActivity shadow = Shadows.shadowOf(home);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        // The sign-in intent is sent back as its own result data with RESULT_OK; idling lets the
        // app handle it.
        shadow.receiveResult(signIn, Activity.RESULT_OK, signIn);
        AppRun.idle();
    }

    private static Intent upload(File file, int provider) {
        // Builds the result intent the fragment reads: the local path under FileName and the
        // provider number under Provider.
        return new Intent().putExtra("FileName", file.getPath()).putExtra("Provider", provider);
    }

    private static DbxClientV2 client() {
        // init runs before every getClient, always with the same value, so any test can call
        // client() first.
        DropboxClientFactory.init("local-test");
        return DropboxClientFactory.getClient();
    }

    private static List<com.google.api.services.drive.model.File> driveFiles() {
        try {
            // Lists the appDataFolder space through the local Drive transport, with a fixed bearer
            // header on each request.
            return new Drive.Builder(LocalCloud.driveTransport(), new GsonFactory(),
                    r -> r.getHeaders().setAuthorization("Bearer test")).build()
                    .files().list().setSpaces("appDataFolder").execute().getFiles();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so driveFiles() can be called inside
            // waitUntil lambdas.
            throw new RuntimeException(e);
        }
    }

    /** The shown rows of the cloud list, each as name|size|date. */
    private static List<String> rows(RecyclerView rv) {
        List<String> rows = new ArrayList<>();
        // Only the children laid out by the RecyclerView are read, not every adapter item.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.as_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.as_artist)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.vo_album)).getText());
        }
        return rows;
    }

    /**
     * One object serves all four Dropbox task callbacks: a result goes to value, a failure to
     * error, and either sets done, which await polls.
     */
    private static final class Result implements ListFolderTask.Callback, DownloadFileTask.Callback,
            DeleteFileTask.Callback, UploadFile.Callback {
        Object value;
        Exception error;
        boolean done;

        public void onDataLoaded(ListFolderResult result) {
            end(result);
        }

        public void onDownloadComplete(File result) {
            end(result);
        }

        public void onDeleteComplete(File result) {
            end(result);
        }

        public void onUploadComplete(FileMetadata result) {
            end(result);
        }

        public void onError(Exception e) {
            error = e;
            done = true;
        }

        private void end(Object result) {
            value = result;
            done = true;
        }

        Result await() {
            // Returns this so a caller can chain .value or .error straight after waiting.
            AppRun.waitUntil(() -> done);
            return this;
        }
    }
}
