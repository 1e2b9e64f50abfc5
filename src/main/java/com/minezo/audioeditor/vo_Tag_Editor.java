/*
 * Lets the user edit the title, artist and album tags of one audio file, choose its album art, and
 * save both to the media store. The file comes from setInputFile, which must be called before the
 * view is created for defaults to appear. Gallery picks pass through an optional crop activity,
 * camera shots return as a thumbnail, and sticker results arrive as a URL. Each path stores the
 * bitmap in a static field and shows a blurred copy behind it, and Done writes the edited tags and
 * that bitmap.
 */
package com.minezo.audioeditor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.minezo.audioeditor.utility.vo_mediastore;
import com.minezo.audioeditor.utility.vo_utilities;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class vo_Tag_Editor extends Fragment {

    public static final String TAG = "TAG_EDITOR";
    /**
     * Where the chosen image is read after cropping: the crop destination when a crop activity
     * exists, otherwise the picked source itself.
     */
    private Uri selectedImageUri = null;
    private Uri cameraUrl = null;
    /**
     * Static, so shared by every instance: transform writes the blurred copy of the current art
     * here, and Done saves mAlbumartBitmap.
     */
    private static Bitmap mBlurBitmap;
    private static Bitmap mAlbumartBitmap;
    /**
     * Created in onCreateView; transform needs it, so no art can be processed before the view
     * exists.
     */
    private static RenderScript mRenderScript;
    /**
     * Null leaves the fields empty and makes Done save nothing.
     */
    private File mVoiceOverFile;

    private ImageView mAlbumArt;
    private ImageView mAlbumArtHolder;
    private BottomSheetDialog mBottomSheetAlbumArt;

    private TextView tvFileName, tvLocation;
    private EditText etTitle, etArtist, etAlbum;
    /**
     * Set once any art has been chosen or loaded, so a later showDefaultMetaData does not
     * overwrite it with the album lookup.
     */
    private boolean mNewAlbumArtReady;

    public void setInputFile(File file) {
        mVoiceOverFile = file;
    }

    /**
     * Returns a fragment with an empty arguments bundle; the file to edit is supplied through
     * setInputFile.
     */
    public static vo_Tag_Editor newInstance(String param1, String param2) {
        vo_Tag_Editor fragment = new vo_Tag_Editor();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    private String[] projection = {MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID};

    /**
     * Dismissing here keeps the art picker from staying open while the gallery, camera or crop
     * activity is in front.
     */
    @Override
    public void onPause() {
        if (mBottomSheetAlbumArt != null)
            mBottomSheetAlbumArt.dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vo_tag_editor, container, false);

        // The art button, the three sheet entries and Done all share mTagEditorHandler, which
        // tells them apart by view id.
        rootView.findViewById(R.id.getAlbumArt).setOnClickListener(mTagEditorHandler);

        mAlbumArt = (ImageView) rootView.findViewById(R.id.AlbumArt);
        mAlbumArtHolder = (ImageView) rootView.findViewById(R.id.albumArtHolder);


        tvFileName = (TextView) rootView.findViewById(R.id.tagFileName);
        tvLocation = (TextView) rootView.findViewById(R.id.tagEditorcLocation);

        etTitle = (EditText) rootView.findViewById(R.id.tagEditorTitle);
        etArtist = (EditText) rootView.findViewById(R.id.tagEditorArtist);
        etAlbum = (EditText) rootView.findViewById(R.id.tagEditorAlbum);


        // Stored in a static field, so creating a new view replaces the RenderScript context any
        // other instance was using.
        mRenderScript = RenderScript.create(getActivity());

        mBottomSheetAlbumArt = new BottomSheetDialog(getActivity(), R.style.BottomSheetDialogTheme);


        // Inflated without a parent because the dialog, not the fragment layout, hosts this view.
        View bottomSheetView = inflater.inflate(R.layout.dialog_albumart_picker, null);
        mBottomSheetAlbumArt.setContentView(bottomSheetView);

        TextView tvGallery = (TextView) bottomSheetView.findViewById(R.id.gallery);
        TextView tvCamera = (TextView) bottomSheetView.findViewById(R.id.camera);
        TextView tvSticker = (TextView) bottomSheetView.findViewById(R.id.sticker);

        rootView.findViewById(R.id.btnDone).setOnClickListener(mTagEditorHandler);
        tvGallery.setOnClickListener(mTagEditorHandler);
        tvCamera.setOnClickListener(mTagEditorHandler);
        tvSticker.setOnClickListener(mTagEditorHandler);

        ((CardView) rootView.findViewById(R.id.albumartCardView)).setCardBackgroundColor(Color.TRANSPARENT);
        ((CardView) rootView.findViewById(R.id.cvTagEditor)).setCardBackgroundColor(Color.TRANSPARENT);

        etAlbum.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter looks up existing art for the typed album; returning true consumes the key
                // so no newline goes into the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String album = etAlbum.getText().toString();
                    queryAlbumart(album);
                    vo_utilities.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        // Cleared before the defaults are filled so the album lookup runs for a freshly created
        // view.
        mNewAlbumArtReady = false;
        showDefaultMetaData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the defaults only while the fields are blank, so edits survive a trip to the
        // gallery or camera.
        if (etTitle.length() == 0) showDefaultMetaData();
    }

    /**
     * Shows the file name and storage folder, and fills the title with the file's base name, so
     * take1.m4a becomes take1. Artist and album come from saved preferences or fixed defaults. It
     * then looks up art for that album unless new art is already set.
     */
    private void showDefaultMetaData() {
        if (mVoiceOverFile == null) return;
        File mClipDir = AudioShopUtlis.getInstance().getASStorageDir(getContext());


        tvFileName.setText(String.format(Locale.US, "File name : %s", mVoiceOverFile.getName()));
        tvLocation.setText(String.format(Locale.US, "Location : %s", mClipDir.getAbsolutePath()));


        String title = FilenameUtils.getBaseName(mVoiceOverFile.getName());
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        String artist = prefs.getString("DefaultTrackArtist", "VoiceOver");
        String album = prefs.getString("DefaultTrackAlbum", "My VoiceOvers");
        etTitle.setText(title);
        etAlbum.setText(album);
        etArtist.setText(artist);


        if (!mNewAlbumArtReady) {
            queryAlbumart(album);
        }
    }

    private void queryAlbumart(String albumName) {
        // A null result, meaning no art was found for the album, leaves the current image
        // unchanged.
        Uri aruri = vo_mediastore.getAlbumArtByAlbumname(getActivity(), albumName);
        if (aruri != null) {
            loadImageView(aruri);
        }
    }

    private void dispatchPickGalleryIntent() {

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // If no app handles the pick, nothing happens; request code 2 is matched by the first case
        // in onActivityResult.
        if (galleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 2);
        }
    }

    private void dispatchTakePictureIntent() {

        // No output Uri is given, so the camera returns only a small thumbnail in the data extra,
        // which onActivityResult reads.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(takePictureIntent, "Take Picture"), AudioShop_Constants.REQUEST_IMAGE_CAPTURE);
        }
    }


    /**
     * Prepares an empty image file in the public Pictures folder as the crop destination and picks
     * a Uri for the source. Any failure, including a path that cannot be resolved, is printed and
     * the pick is dropped.
     */
    private void handleGalleryResult(Intent data) {

        try {
            File temp = FileUtil.getInstance(getActivity()).createImageTempFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            Uri targetUri = Uri.fromFile(temp);

            String path = FileUtil.getRealPathFromURI(getContext(), data.getData());
            File pickedFile = new File(path);


            // When the resolved path does not exist on disk, the content Uri from the picker is
            // used as is.
            if (pickedFile.exists()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                    // A file Uri may not be handed to another app from Android 7 on.
                    cropImage(data.getData(), targetUri);
                } else {


                    cropImage(Uri.fromFile(pickedFile), targetUri);
                }

            } else {
                cropImage(data.getData(), targetUri);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends source to a crop activity and asks for a square 300 by 300 image written to dest. When
     * no activity handles the crop action, the uncropped source is shown instead, so art is set
     * either way.
     */
    private void cropImage(Uri source, Uri dest) {


        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.setType("image/*");

        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(cropIntent, 0);

        /**
         *   If no crop activity is available the picked image
         *   is taken uncropped */
        if (list.size() == 0) {

            Toast.makeText(getContext(), "Can't crop!", Toast.LENGTH_SHORT).show();

            // With no cropper the source itself is loaded as the album art.
            selectedImageUri = source;
            loadImageView(source);

        } else {
            cropIntent.setDataAndType(source, "image/*");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
            // Recorded before launching so the crop result case knows where the cropped image was
            // written.
            selectedImageUri = dest;

            Intent i = new Intent(cropIntent);
            ResolveInfo res = list.get(0);

            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            // The result arrives under REQUEST_ACTIVITY_CROP_IMAGE.
            startActivityForResult(cropIntent, AudioShop_Constants.REQUEST_ACTIVITY_CROP_IMAGE);
        }

    }

    /**
     * Loads the image as a bitmap through Glide's submit, off the main thread. On success the
     * bitmap becomes the saved art and is blurred, then it is posted to the main thread to fill
     * the sharp and blurred views. Returning false lets Glide finish its own handling. A failed
     * load changes nothing and leaves mNewAlbumArtReady as it was.
     */
    private void loadImageView(Uri uri) {

        Glide
                .with(getContext())
                .asBitmap()
                .load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        String path = mVoiceOverFile == null ? null : mVoiceOverFile.getAbsolutePath();
                        mAlbumartBitmap = bitmap;
                        transform(mAlbumartBitmap);
                        RequestOptions requestOptions = new RequestOptions()
                                .centerCrop()
                                .skipMemoryCache(true)
                                .skipMemoryCache(true);
                        // This listener runs on Glide's worker thread; views are set on the main one.
                        mAlbumArt.post(() -> {
                            Glide.with(mAlbumArt).load(mAlbumartBitmap).apply(requestOptions).into(mAlbumArt);
                            Glide.with(mAlbumArt).load(mBlurBitmap).apply(requestOptions).into(mAlbumArtHolder);
                        });

                        // Set only after a successful load, unlike the sticker case, which sets it
                        // before loading.
                        mNewAlbumArtReady = true;
                        return false;
                    }
                }).submit();

    }

    /**
     * Same flow as the Uri overload for a string location, used for the sticker URL.
     */
    private void loadImageView(String path) {

        Glide
                .with(getContext())
                .asBitmap()
                .load(path)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        mAlbumartBitmap = bitmap;
                        transform(mAlbumartBitmap);
                        RequestOptions requestOptions = new RequestOptions()
                                .centerCrop()
                                .skipMemoryCache(true)
                                .skipMemoryCache(true);
                        mAlbumArt.post(() -> {
                            Glide.with(mAlbumArt).load(mAlbumartBitmap).apply(requestOptions).into(mAlbumArt);
                            Glide.with(mAlbumArt).load(mBlurBitmap).apply(requestOptions).into(mAlbumArtHolder);
                        });

                        mNewAlbumArtReady = true;
                        return false;
                    }
                }).submit();

    }

    /**
     * Ids without a case are ignored.
     */
    private View.OnClickListener mTagEditorHandler = view -> {
        switch (view.getId()) {
            case R.id.getAlbumArt:
                mBottomSheetAlbumArt.show();
                break;
            case R.id.gallery:
                dispatchPickGalleryIntent();
                break;

            case R.id.camera:
                dispatchTakePictureIntent();
                break;

            // Writes the edited tags to the file's media store entry, then the current art bitmap;
            // without an input file nothing is saved.
            case R.id.btnDone:
                String album = etAlbum.getText().toString();
                String artist = etArtist.getText().toString();
                String title = etTitle.getText().toString();
                if (mVoiceOverFile != null) {
                    vo_mediastore.updateDB(getActivity(), mVoiceOverFile.getAbsolutePath(), title, album, artist);

                    vo_mediastore.setAlubmArt(getContext(), mVoiceOverFile.getAbsolutePath(), mAlbumartBitmap);
                }
                break;
        }
    };

    /**
     * Each request code matches one launcher above; cancelled results and missing data are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleGalleryResult(data);
                }
                break;

            case AudioShop_Constants.REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    // The thumbnail bitmap is already in memory, so it is blurred and shown
                    // straight away without a background load.
                    Bundle extras = data.getExtras();
                    if (extras != null) {

                        Bitmap imageBitmap = (Bitmap) extras.get("data");

                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .centerCrop()
                                .override(100, 100)
                                .skipMemoryCache(true);
                        mAlbumartBitmap = imageBitmap;
                        transform(mAlbumartBitmap);
                        Glide.with(getActivity()).load(mAlbumartBitmap).apply(requestOptions).into(mAlbumArt);
                        Glide.with(getActivity()).load(mBlurBitmap).apply(requestOptions).into(mAlbumArtHolder);


                        mNewAlbumArtReady = true;
                    }
                }

                break;

            case AudioShop_Constants.REQUEST_ACTIVITY_CROP_IMAGE:
                // The data Intent is not read, because the cropped image is at selectedImageUri.
                // It is shown once with a cross-fade, then loaded again through loadImageView to
                // get the bitmap for blurring and saving.
                if (resultCode == Activity.RESULT_OK) {

                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .centerCrop()
                            .override(100, 100)
                            .skipMemoryCache(true);
                    Glide.with(getActivity())
                            .load(selectedImageUri)
                            .apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(mAlbumArt);
                    mNewAlbumArtReady = true;
                    loadImageView(selectedImageUri);


                }
                break;

            case AudioShop_Constants.REQUEST_GET_STICKER:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String url = extras.getString("ImageUrl");
                        // Set before loading, so even a failed sticker load stops the default
                        // album lookup from replacing the art.
                        mNewAlbumArtReady = true;
                        loadImageView(url);


                    }
                }
                break;


        }
    }


    /**
     * Shrinks the image to 40 percent, so 500 by 500 becomes 200 by 200, then blurs it with a 10
     * pixel radius. At the smaller size the same radius covers more of the picture and costs less.
     * The result is copied back over the scaled bitmap held in mBlurBitmap.
     */
    private void transform(Bitmap image) {
        mBlurBitmap = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.4f), (int) (image.getHeight() * 0.4f), false);

        Allocation rsAlloc = Allocation.createFromBitmap(mRenderScript, mBlurBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation rsOut = Allocation.createTyped(mRenderScript, rsAlloc.getType());

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        theIntrinsic.setInput(rsAlloc);
        theIntrinsic.setRadius(10f);

        theIntrinsic.forEach(rsOut);
        rsOut.copyTo(mBlurBitmap);
    }
}
