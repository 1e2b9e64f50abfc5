/*
 * Gathers the app's shared settings in static fields: permission groups, tags that name dialogs
 * and fragments, integer codes for actions, themes, filters, formats, request results and states,
 * plus drawable ids for backgrounds. Most fields are final constants. The permission arrays,
 * FILE_FORMAT_USER_SELECTION, audioSource, audioQuality and the Facebook strings are plain
 * statics, so any class can change them and every later reader sees the new value. Several groups
 * reuse the same small integers, so a code only has meaning alongside the group it came from.
 */
package com.minezo.audioeditor;

import android.Manifest;
import android.media.MediaRecorder;

public class AudioShop_Constants {

    /**
     * Runtime permissions requested together; the array is not final, so every caller shares one
     * instance that any code may replace.
     */
    public static String[] PERMISSIONS_BASIC = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * The basic set without RECORD_AUDIO, leaving only the two storage permissions.
     */
    public static String[] PERMISSIONS_FILESYSTEM = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Read and write access to the calendar, kept apart from the audio and storage groups.
     */
    public static String[] PERMISSIONS_CALENDAR = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };


    public static final String TESTDEVICE = "EC4B6E84166615F883BE19710B182A06";
    public static final String SHARED_PREF_NAME = "PREFERENCE";
    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    public static final int DELETE_VOICEOVER_DIALOG = 1;

    /**
     * Tags for the effect dialogs; they have no public modifier, so only classes in this package
     * can read them, unlike the public fragment tags below.
     */
    static final String DIALOG_EQ = "DIA_EQ";
    static final String DIALOG_ECHO = "DIA_ECHO";
    static final String DIALOG_GAIN = "DIA_GAIN";
    static final String DIALOG_PITCH = "DIA_PITCH";
    static final String DIALOG_REVERB = "DIA_REVERB";
    static final String DIALOG_FLAGER = "DIA_FLAGER";
    static final String DIALOG_TIMESTRETCH = "DIA_TIMESTRETCH";
    static final String DIALOG_COMPRESSOR = "DIA_COMPRESSOR";
    static final String DIALOG_LIMITER = "DIA_LIMITER";
    static final String DIALOG_CLIPPER = "DIA_CLIPPER";
    static final String DIALOG_GATE = "DIA_GATE";
    static final String DIALOG_REVERSE = "DIA_REVERSE";
    static final String DIALOG_RESAMPLER = "DIA_RESAMPLER";


    /**
     * Fragment tags; FragmentAS_Help sends FRAGMENT_FAQS to its host as the payload that names the
     * screen to open.
     */
    public static final String FRAGMENT_LANDING = "FRG_LANDING";
    public static final String FRAGMENT_IMPORT = "FRG_IMPORT";
    public static final String FRAGMENT_RECORD = "FRG_RECORD";
    public static final String FRAGMENT_EDITOR = "FRG_EDITOR";
    public static final String FRAGMENT_LIBRARY = "FRG_LIBRARY";
    public static final String FRAGMENT_SETTING = "FRG_SETTING";
    public static final String FRAGMENT_SUCCESS = "FRG_SUCCESS";
    public static final String FRAGMENT_HELP = "FRG_HELP";
    public static final String FRAGMENT_FAQS = "FRG_FAQS";




    /**
     * What a fragment asks its host to do through onFragmentInteraction; both help fragments send
     * ACTION_CODE_LAUNCH_FRAGMENT.
     */
    public static final int ACTION_CODE_LAUNCH_FRAGMENT = 0;
    public static final int ACTION_CODE_LAUNCH_ACTIVITY = 1;
    public static final int ACTION_CODE_LAUNCH_DIALOG = 2;
    public static final int ACTION_CODE_PASSINFO = 3;

    /**
     * Tells a dialog's caller whether the user only previewed an effect or applied it.
     */
    public static final int DIALOG_ACTION_CODE_PREVIEW = 0;
    public static final int DIALOG_ACTION_CODE_APPLY = 1;


    /**
     * Theme ids run from 0 to 4 without gaps.
     */
    public static final int THEME_GALAXY= 0;
    public static final int THEME_MAPLE = 1;
    public static final int THEME_NOVA = 2;
    public static final int THEME_OCEAN = 3;
    public static final int THEME_ORION = 4;

    /**
     * Thirteen filter ids, contiguous from 0 to 12, one for each DIALOG_ tag above.
     */
    public static final int FILTER_EQ = 0;
    public static final int FILTER_ECHO = 1;
    public static final int FILTER_GAIN = 2;
    public static final int FILTER_PITCH = 3;
    public static final int FILTER_REVERB = 4;
    public static final int FILTER_FLANGER = 5;
    public static final int FILTER_TIMESTRETCH = 6;
    public static final int FILTER_COMPRESSOR = 7;
    public static final int FILTER_LIMITER = 8;
    public static final int FILTER_CLIPPER = 9;
    public static final int FILTER_GATE = 10;
    public static final int FILTER_REVERSE = 11;
    public static final int FILTER_RESAMPLER = 12;


    /**
     * The encoding task codes for AAC, WAV and MP3 have the same values as the matching
     * FILE_FORMAT_ codes, 0, 1 and 2.
     */
    public static final int TASK_ENCODING_FILTER = 0;
    public static final int TASK_ENCODING_AAC = 0;
    public static final int TASK_ENCODING_WAV = 1;
    public static final int TASK_ENCODING_MP3 = 2;

    public static final int FILE_FORMAT_AAC = 0;
    public static final int FILE_FORMAT_WAV = 1;
    public static final int FILE_FORMAT_MP3 = 2;
    /**
     * The format currently chosen; it is not final and starts at AAC (0), and it keeps that value
     * until some code assigns another FILE_FORMAT_ value.
     */
    public static int FILE_FORMAT_USER_SELECTION = AudioShop_Constants.FILE_FORMAT_AAC;

    public static final int ALBUMART_WIDTH = 100;
    public static final int ALBUMART_HEIGHT = 100;
    /**
     * A 5 ms period, so a loop driven by it would run up to 1000 / 5 = 200 times a second.
     */
    public static final int MEDIA_PLAYER_UPDATE_FREQUENCY_MS = 5;

    public static final short AUDIO_CHANNEL_MONO = 16;
    public static final short AUDIO_CHANNEL_STEREO = 12;

    /**
     * Recording source and quality are mutable statics that start at the platform default source
     * and 128000; a change anywhere affects every later reader.
     */
    public static int audioSource = MediaRecorder.AudioSource.DEFAULT;
    public static int audioQuality = 128000;

    /**
     * Request codes sent with permission and activity requests, then matched again when the
     * results arrive.
     */
    public static final int REQUEST_CODE_PERMISSION_ALL = 1;
    public static final int REQUEST_CODE_PERMISSION_BASIC = 2;
    public static final int REQUEST_IMAGE_CAPTURE = 3;
    public static final int REQUEST_GET_STICKER = 4;
    public static final int REQUEST_GOOGLE_LOGIN = 5;
    public static final int REQUEST_ACTIVITY_CROP_IMAGE = 9;
    public static final int REQUEST_ACTIVITY_SCORE_IMPORT = 10;
    public static final int REQUEST_LAUNCH_AUDIO_EDITOR = 11;
    public static final int REQUEST_AUDIO_SELECTION = 12;
    public static final int REQUEST_VOICEOVER_SELECTION = 13;

    /**
     * ERROR is the only negative state; the others step from READY (0) through RECORD and EDIT to
     * DONE (3).
     */
    public static final int AUDIOSHOP_STATE_ERROR = -1;
    public static final int AUDIOSHOP_STATE_READY = 0;
    public static final int AUDIOSHOP_STATE_RECORD = 1;
    public static final int AUDIOSHOP_STATE_EDIT = 2;
    public static final int AUDIOSHOP_STATE_DONE = 3;

    public static final int PROMPT_CUT_AUDIO = 0;
    public static final int PROMPT_TRIM_AUDIO = 1;
    public static final int PROMPT_SAVE_AUDIO = 2;

    public static final int PICK_ALBUM_ART = 2;  // The request code

    /**
     * Success is 0 and every failure is negative, so a caller can test result < 0 to catch any of
     * the three errors.
     */
    public static final int AUDIO_RECORD_ERROR = -1;
    public static final int AUDIO_RECORD_SUCCESS = 0;
    public static final int AUDIO_RECORD_BUSY = -2;
    public static final int AUDIO_RECORD_NOT_INITIALIZED = -3;
    /**
     * Web address FragmentAS_Help opens when nothing can handle the page address from
     * AudioShopUtlis; neither string is final.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/samplepage";
    public static String FACEBOOK_PAGE_ID = "SamplePage-000000000000000";
    //******Background Image Array********************************************************************************
    public static int[] mAudioShopBackground = {
            R.drawable.background_1,
            R.drawable.background_2,
            R.drawable.background_3,
            R.drawable.background_4,
            R.drawable.background_5,
            R.drawable.background_6,
            R.drawable.background_7,
            R.drawable.background_8,
            R.drawable.background_9,
            R.drawable.background_10,
            R.drawable.background_11,
            R.drawable.background_12,
            R.drawable.background_13,
            R.drawable.background_14,
            R.drawable.background_15,
            R.drawable.background_16,
    };

}
