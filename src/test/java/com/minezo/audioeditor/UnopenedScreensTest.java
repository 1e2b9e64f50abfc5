/*
 * Opens screens that no code of the app navigates to, each in a way the app itself would use:
 * pushed into fragment_holder, shown as a dialog, or launched as an activity. The helpers build
 * the inputs: a WAV in the app's storage folder indexed in MediaStore with the AudioShop artist
 * and album, a red JPEG, a gallery image row, and resolvable fake apps. The tag editor tests run a
 * gallery pick through the activity's result path, with no cropper, with a cropper, and after
 * recreation without a file. The other tests cover the dialog tag editor, the session recovery
 * preferences, the legal page and the splash video.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.minezo.audioeditor.dialog.RecoverSession;
import com.minezo.audioeditor.dialog.TagEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/** Screens that no code of the app opens, shown by a caller as the app would. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

    /**
     * Replace and addToBackStack put the screen above landing, so back or the screen's own back
     * button returns there.
     */
    private static void push(HomeActivity home, Fragment screen) {
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, screen)
                .addToBackStack(null).commit();
        AppRun.idle();
    }

    private static File saved(HomeActivity home) throws IOException {
        // The result is named take.wav, which is where the later "take" titles come from.
        File file = AppRun.wav(new File(AudioShopUtlis.getInstance().getASStorageDir(home), "take.wav"), 1, 8000, 1);
        // The AudioShop album set here is what the album art lookup in the later test matches by
        // name.
        return AppRun.indexed(file, MediaStore.Audio.Media.ARTIST, "AudioShop", MediaStore.Audio.Media.ALBUM, "AudioShop");
    }

    /**
     * Sorting by _id DESC and moving to the first row leaves the newest matching row ready to
     * read. Callers close the cursor.
     */
    private static Cursor audio(HomeActivity home, File file) {
        Cursor cursor = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}, "_id DESC");
        cursor.moveToFirst();
        return cursor;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** A red 40x30 JPEG written to the file. */
    private static File jpeg(File file) throws IOException {
        // The 40x30 size is what the album art check decodes later, so it tells this picture apart
        // from any other image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * A package name plus an activity name of name + ".Pick" gives the package manager an app to
     * resolve an intent to.
     */
    private static ResolveInfo app(String name) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = name;
        app.activityInfo.name = name + ".Pick";
        return app;
    }

    /** A picture the gallery holds, a gallery app, and the editor's gallery entry tapped: the picture's Uri. */
    private static Uri pickFromGallery(HomeActivity home) throws IOException {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "cover");
        // The insert makes the provider pick the file path. The JPEG is then written to that path,
        // so the picked Uri leads to real image data.
        Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (Cursor row = home.getContentResolver().query(picked, null, null, null, null)) {
            row.moveToFirst();
            jpeg(new File(text(row, MediaStore.Images.Media.DATA)));
        }
        // A gallery app has to resolve ACTION_PICK on images for the editor's gallery entry to
        // start anything.
        Shadows.shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("gallery"));
        AppRun.click(home, R.id.getAlbumArt);
        // The gallery entry starts the pick for a result, which callers read back with
        // getNextStartedActivityForResult.
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        return picked;
    }

    @Test
    public void tagEditorFragmentSavesTagsAndTheGalleryPickAsAlbumArt() throws IOException {
        HomeActivity home = AppRun.start();
        File take = saved(home);
        // Built with null arguments, the editor gets its file from setInputFile before it is
        // shown.
        vo_Tag_Editor editor = vo_Tag_Editor.newInstance(null, null);
        editor.setInputFile(take);
        push(home, editor);
        assertEquals("File name : take.wav", ((TextView) home.findViewById(R.id.tagFileName)).getText().toString());
        EditText title = home.findViewById(R.id.tagEditorTitle);
        // The title defaults to the file name without its extension.
        assertEquals("take", title.getText().toString());

        // Typed before the gallery opens; the gallery pauses the app until it answers.
        title.setText("Intro");
        Uri picked = pickFromGallery(home);
        // Capping the fragment at STARTED pauses it, as the gallery would, so the result arrives
        // while the fragment is not resumed.
        home.getSupportFragmentManager().beginTransaction().setMaxLifecycle(editor, Lifecycle.State.STARTED).commitNow();
        // No cropper on this device, so starting one would throw: the picture itself is taken.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowActivity shadow = Shadows.shadowOf(home);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        // Resuming afterwards shows that the result was applied while paused and that the typed
        // title survived the pause.
        home.getSupportFragmentManager().beginTransaction().setMaxLifecycle(editor, Lifecycle.State.RESUMED).commitNow();
        assertEquals("Can't crop!", ShadowToast.getTextOfLatestToast());
        ImageView backdrop = home.findViewById(R.id.albumArtHolder);
        AppRun.waitUntil(() -> AppRun.glideModel(backdrop) instanceof Bitmap);
        assertEquals("Intro", title.getText().toString());

        AppRun.click(home, R.id.btnDone);
        try (Cursor row = audio(home, take)) {
            assertEquals("Intro", text(row, MediaStore.Audio.Media.TITLE));
            assertEquals("VoiceOver", text(row, MediaStore.Audio.Media.ARTIST));
            assertEquals("My VoiceOvers", text(row, MediaStore.Audio.Media.ALBUM));
            assertEquals(Calendar.getInstance().get(Calendar.YEAR), row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
            // DATE_ADDED is in seconds and is accepted within 60 seconds of now.
            assertEquals(System.currentTimeMillis() / 1000, row.getLong(row.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)), 60);
            // The art is looked up by the row's ALBUM_ID. A 40x30 decode shows the gallery picture
            // itself was stored.
            Uri art = Uri.parse("content://media/external/audio/albumart/" + text(row, MediaStore.Audio.Media.ALBUM_ID));
            try (Cursor artRow = home.getContentResolver().query(art, null, null, null, null)) {
                assertTrue(artRow.moveToFirst());
                Bitmap stored = BitmapFactory.decodeFile(text(artRow, "_data"));
                assertEquals(40, stored.getWidth());
                assertEquals(30, stored.getHeight());
            }
        }
    }

    @Test
    public void tagEditorDialogUpdatesTheMediaStoreRow() throws IOException {
        HomeActivity home = AppRun.start();
        File take = saved(home);
        TagEditor.newInstance(take).show(home.getSupportFragmentManager(), "Tag Editor");
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Tag Editor");
        EditText title = dialog.getDialog().findViewById(R.id.tagEditorTitle);
        assertEquals("take", title.getText().toString());
        title.setText("Intro");
        ((EditText) dialog.getDialog().findViewById(R.id.tagEditorArtist)).setText("Narrator");
        dialog.getDialog().findViewById(R.id.tagSave).performClick();
        AppRun.idle();
        try (Cursor row = audio(home, take)) {
            // A single row shows that saving updated the existing entry instead of inserting
            // another.
            assertEquals(1, row.getCount());
            assertEquals("Intro", text(row, MediaStore.Audio.Media.TITLE));
            assertEquals("Narrator", text(row, MediaStore.Audio.Media.ARTIST));
            assertEquals("audio/wav", text(row, MediaStore.Audio.Media.MIME_TYPE));
        }
        assertEquals("Media info updated!", ShadowToast.getTextOfLatestToast());
        // After a successful save the dialog is gone.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Tag Editor"));
    }

    @Test
    public void recoverSessionDiscardClearsTheRecoveryKeysAndEditNeedsTheirFiles() {
        HomeActivity home = AppRun.start();
        SharedPreferences prefs = home.getSharedPreferences("PREFERENCE", 0);
        // The recovery keys point at files that do not exist.
        prefs.edit().putBoolean("editor_recovery", true).putString("recovery_editor_input", "/gone/a.wav")
                .putString("recovery_editor_base_input", "/gone/b.wav").apply();

        RecoverSession.newInstance(2).show(home.getSupportFragmentManager(), "Recover");
        AppRun.idle();
        // With the files missing, the positive answer fails with a toast and closes the dialog.
        AppRun.press(home, "Recover", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Session recovery failed!", ShadowToast.getTextOfLatestToast());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Recover"));

        RecoverSession.newInstance(2).show(home.getSupportFragmentManager(), "Recover");
        AppRun.idle();
        // The neutral answer discards the session: the flag becomes false and both path keys are
        // removed.
        AppRun.press(home, "Recover", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("editor_recovery", true));
        assertFalse(prefs.contains("recovery_editor_input"));
        assertFalse(prefs.contains("recovery_editor_base_input"));
    }

    @Test
    public void legalShowsItsHtmlAndBackPops() {
        HomeActivity home = AppRun.start();
        push(home, new vo_legal());
        WebView web = home.findViewById(R.id.webViewCopyrightInfo);
        // The page is loaded as HTML data, not from a URL, so the last loaded data holds the
        // heading.
        assertTrue(Shadows.shadowOf(web).getLastLoadData().data.contains("<h4>Legal and Copyright </h4>"));
        AppRun.click(home, R.id.backfromLegal);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Landing);
    }

    @Test
    public void splashScreenMovesOnToHomeWhenItsVideoEnds() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AudioShop_Constants.PERMISSIONS_BASIC);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(splash);
        VideoView video = (VideoView) ((LinearLayout) shadow.getContentView()).getChildAt(0);
        // The video URI is built from the app's package and the raw resource id.
        assertEquals("android.resource://com.minezo.audioeditor/" + R.raw.aa1, Shadows.shadowOf(video).getVideoURIString());
        // Nothing may start while the video is still playing.
        assertNull(shadow.getNextStartedActivity());

        Shadows.shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // isFirstRun is read with a default of true, so false shows the splash wrote it.
        assertFalse(splash.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", true));
    }

    @Test
    public void tagEditorFragmentHandsTheCropperTheGallerysOwnUri() throws IOException {
        HomeActivity home = AppRun.start();
        vo_Tag_Editor editor = vo_Tag_Editor.newInstance(null, null);
        editor.setInputFile(saved(home));
        push(home, editor);
        Shadows.shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), app("cropper"));
        Uri picked = pickFromGallery(home);
        ShadowActivity shadow = Shadows.shadowOf(home);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        // From Android 7 on, a file Uri handed to another app throws.
        assertEquals(picked, shadow.getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void tagEditorFragmentWithoutItsFileStillShowsTheArtOfTheAlbumTyped() throws IOException {
        HomeActivity home = AppRun.start();
        ContentValues art = new ContentValues();
        try (Cursor row = audio(home, saved(home))) {
            // The art row is keyed by the saved file's album id and points at a JPEG in the cache
            // dir.
            art.put("album_id", row.getLong(row.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
        }
        art.put("_data", jpeg(new File(home.getCacheDir(), "cover.jpg")).getPath());
        home.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
        // As the system makes it again after the process ended: no file set.
        push(home, vo_Tag_Editor.newInstance(null, null));
        EditText album = home.findViewById(R.id.tagEditorAlbum);
        album.setText("AudioShop");
        // Enter in the album field makes the editor look up art for the typed album, with no file
        // to read tags from.
        album.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ImageView backdrop = home.findViewById(R.id.albumArtHolder);
        AppRun.waitUntil(() -> AppRun.glideModel(backdrop) instanceof Bitmap);
    }

    @Test
    public void tagEditorDialogKeepsTheStoredYear() throws IOException {
        HomeActivity home = AppRun.start();
        File take = AppRun.indexed(AppRun.wav(new File(AudioShopUtlis.getInstance().getASStorageDir(home), "take.wav"),
                1, 8000, 1), MediaStore.Audio.Media.YEAR, 1999);
        TagEditor.newInstance(take).show(home.getSupportFragmentManager(), "Tag Editor");
        // Saving untouched must leave 1999 in place and not put the current year there.
        AppRun.press(home, "Tag Editor", R.id.tagSave);
        try (Cursor row = audio(home, take)) {
            assertEquals(1999, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
        }
    }
}
