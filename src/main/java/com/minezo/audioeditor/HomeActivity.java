/*
 * Runs the audio editor's single screen, swapping fragments inside R.id.fragment_holder according
 * to a state kept in AudioShopUtlis and the tags that fragments send back through
 * FragmentInteractionInterface. Work moves from decode to edit to encode. startDecoderTask writes
 * a cached WAV, and DecoderTaskCompleted stores it in the shared AudioShopViewModel and opens the
 * editor. Filter dialogs call startFilterProcessingTask, whose result goes back into the view
 * model as preview or editor output. getuserInputForEncoding picks a file name, startEncodingTask
 * writes to the storage directory, and onEncodingTaskCompleted registers the file with MediaStore
 * and shows the success screen. Background tasks get this activity and report through its
 * callbacks, so onCreate must have set mViewModel before any task runs.
 */
package com.minezo.audioeditor;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.backgroundTask.DecoderTask;
import com.minezo.audioeditor.backgroundTask.FilterProcessingTask;
import com.minezo.audioeditor.backgroundTask.TaskEncodeAAC;
import com.minezo.audioeditor.backgroundTask.TaskEncodeMP3;
import com.minezo.audioeditor.backgroundTask.TaskEncodeWAV;
import com.minezo.audioeditor.dialog.ContactUs;
import com.minezo.audioeditor.dialog.CustomProgressDialog;
import com.minezo.audioeditor.dialog.DeleteSession;
import com.minezo.audioeditor.dialog.Notification;
import com.minezo.audioeditor.fliterDialog.FilterClipper;
import com.minezo.audioeditor.fliterDialog.FilterCompressor;
import com.minezo.audioeditor.fliterDialog.FilterEQ;
import com.minezo.audioeditor.fliterDialog.FilterEcho;
import com.minezo.audioeditor.fliterDialog.FilterFlanger;
import com.minezo.audioeditor.fliterDialog.FilterGain;
import com.minezo.audioeditor.fliterDialog.FilterGate;
import com.minezo.audioeditor.fliterDialog.FilterLimiter;
import com.minezo.audioeditor.fliterDialog.FilterPitch;
import com.minezo.audioeditor.fliterDialog.FilterResampler;
import com.minezo.audioeditor.fliterDialog.FilterReverb;
import com.minezo.audioeditor.fliterDialog.FilterReverse;
import com.minezo.audioeditor.fliterDialog.FilterTimestretch;
import com.minezo.audioeditor.utility.vo_utilities;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the edit flow, the activity applies the saved theme, sets up crash reporting and InMobi
 * ads, keeps the window in immersive mode and reacts to permission results.
 */
public class HomeActivity extends AppCompatActivity implements FragmentInteractionInterface {

    private static final String TAG = "HomeActivity";
    /**
     * Static and package-visible, so other classes in the package can reach it; it is assigned in
     * onCreate and keeps its previous value (null on a first launch) when DatabaseHelper
     * construction throws.
     */
    static DatabaseHelper mAudioShopDB;
    /**
     * Static, so the interstitial timer survives activity recreation; it holds a
     * System.currentTimeMillis() value set by InterstitialTimeMachineInit and after each shown ad.
     */
    private static long TIMEMACHINE_START;
    /**
     * Written only by the static initializer below and read in onCreate to decide whether to show
     * the ContactUs dialog.
     */
    public static boolean mLoadingLibraryFailed = false;
    /*
     * Statically load Superpowered audio library and MP3 Encoder library
     *
     * SuperpoweredLibrary -> audio effect library(Pitch shifter, EQ, Reverb...)
     * mp3lame -> mp3  encoding library
     */
    static {
        // Runs once when the class is loaded, before any instance exists. Both loads share one
        // try, so a failure on the first skips the second. Only an error whose message names the
        // effects library is swallowed, so a failure loading mp3lame escapes class initialisation.
        try {
            System.loadLibrary("SuperpoweredLibrary");
            System.loadLibrary("mp3lame");
        }
        catch (UnsatisfiedLinkError exception) {

            /* A missing effects library is reported to the user on start; any other link failure is rethrown. */

            if (exception.getMessage().contains("SuperpoweredLibrary")) mLoadingLibraryFailed = true;
            else throw exception; // that's unexpected
        }
    }

    /**
     * Set when an interstitial was due but reported as not shown, forcing another attempt on the
     * next InterstitialTimeMachineShow call regardless of elapsed time.
     */
    private boolean TIMEMACHINE_SHOW = false;
    private AudioShopViewModel mViewModel;
    /**
     * Held from startEncodingTask until onEncodingTaskCompleted or onEncodingTaskFailed dismisses
     * it; a new encode replaces the reference.
     */
    private CustomProgressDialog customProgressDialog;

    //InMobi ads
    private InMobiInterstitial mInMobiIterstitialAd;
    InMobiBanner mInMobiBanner;
    RelativeLayout mAdContainer;
    /**
     * Becomes true only in the interstitial load-success callback and false on load failure;
     * showInterstitialAds checks it before calling show().
     */
    private boolean mCanShowAd;
    //InMobi ads end

    // Used to check required app permission in target SDK 23 and above
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install time, so the loop is skipped and the
        // result is true; a null context, a null array or an empty array also give true. The first
        // permission not granted returns false at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back depends on the editor state: recording is blocked with a notice, editing asks
        // through DeleteSession, and ready returns to landing and sends the task to the background
        // instead of finishing. Any other state, such as DONE after an encode, resets to READY and
        // shows landing. super.onBackPressed() is not called, so Back does not pop the fragment
        // back stack built by addToBackStack.
        switch (AudioShopUtlis.getInstance().getAudioShopState()) {
            case AudioShop_Constants.AUDIOSHOP_STATE_RECORD:
                Notification notification = Notification.newInstance("Please stop recording");
                notification.show(this.getSupportFragmentManager(), "NOTIFY");
                break;
            case AudioShop_Constants.AUDIOSHOP_STATE_EDIT:
                FragmentManager manager = getSupportFragmentManager();
                DeleteSession deleteSession = DeleteSession.newInstance();
                deleteSession.show(manager, "Delete Session");
                break;
            case AudioShop_Constants.AUDIOSHOP_STATE_READY:
                audioshop_load_fragment_by_tag("FRG_LANDING");
                moveTaskToBack(true);
                break;
            default:
                AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_READY);
                audioshop_load_fragment_by_tag("FRG_LANDING");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read and applied before setContentView so that the inflated views pick it
        // up; the static mAppCurrentTheme is what onResume later compares against.
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        AudioShopUtlis.mAppCurrentTheme = prefs.getInt("Theme", AudioShop_Constants.THEME_GALAXY);
        AudioShopUtlis.setAppTheme(this, AudioShopUtlis.mAppCurrentTheme);

        setContentView(R.layout.activity_home);

        // A recreated activity keeps the screen its fragment manager restores.
        if (savedInstanceState == null)
            audioshop_load_fragment_by_state(AudioShop_Constants.AUDIOSHOP_STATE_READY);

        //init view model
        mViewModel = ViewModelProviders.of(this).get(AudioShopViewModel.class);

        try {
            // A failure here is only logged, and startup continues without a database helper.
            mAudioShopDB = new DatabaseHelper(getApplicationContext());
        } catch (Exception e){
            Log.e("HomeActivity","AudioShop DB "+e);
        }

        // The ContactUs report dialog is shown when the effects library could not be loaded;
        // onCreate still goes on to set up the rest of the screen.
        if (HomeActivity.mLoadingLibraryFailed)
            this.performActivityCleanup();

        // An empty builder installs a VM policy with no detections enabled, so VM-level StrictMode
        // checks are off for the process from here on.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        /*
        *Fabric integration for crash report
         */
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        // The core is built with disabled(false), so crash reporting is active; Fabric.with then
        // registers the kit for this activity's app.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(core)
                .build();

        Fabric.with(this, crashlyticsKit);

        //GDPR compliance JSON object passed to InMobi SDK
        JSONObject compliance = new JSONObject();
        // JSONObject.put throws only for invalid values such as NaN, which these string and
        // boolean entries are not; any exception is just printed.
        try {
            compliance.put("gdpr_consent_available", true);
            compliance.put("gdpr", "1");
            compliance.put("gdpr_consent", "<<consent in IAB format>>");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //InMobi Ads initialization
        if (AudioShopUtlis.getInstance().showAds(this)) {

            // The SDK is initialised before any ad object is built. When showAds returns false
            // this block is skipped and the banner, interstitial and container fields stay null,
            // which is why onDestroy checks the banner for null.
            InMobiSdk.init(this,"YOUR_INMOBI_ACCOUNT_ID",compliance);

            // INMOBI API ad type initialization
            mInMobiIterstitialAd = new InMobiInterstitial(this, 1575331976255L, mInterstitialAdEventListener);
            mInMobiBanner = new InMobiBanner(this, 1576404210508L);
            mAdContainer = findViewById(R.id.ad_container);

            // The width and height are provided in terms of pixels here.
            final float scale = getResources().getDisplayMetrics().density;
            // The sizes are in dp and converted to pixels with the display density: at a density
            // of 2.0 the banner is 700 by 100 pixels, and at 3.0 it is 1050 by 150.
            int adWidth = (int) (350 * scale);
            int adHeight = (int) (50 * scale);
            RelativeLayout.LayoutParams adParams =
                    new RelativeLayout.LayoutParams(adWidth, adHeight);
            adParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mAdContainer.addView(mInMobiBanner, adParams);
            // The listener is attached just after load() starts; mBannerAdListener makes the
            // container visible once a banner arrives.
            mInMobiBanner.load();

            //Banner ads event listener
            mInMobiBanner.setListener(mBannerAdListener);
            // The interstitial only becomes showable when its load-success callback sets
            // mCanShowAd.
            mInMobiIterstitialAd.load();
        }
    }

    //recreates activity on theme change
    @Override
    protected void onResume() {
        super.onResume();
        int newTheme;
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        newTheme = prefs.getInt("Theme", AudioShop_Constants.THEME_GALAXY);
        // A theme saved elsewhere (for example from the settings screen) differs from the one
        // applied in onCreate; recreate() runs onCreate again, which reads and applies the new
        // value.
        if (AudioShopUtlis.mAppCurrentTheme != newTheme)
            recreate();
    }

    //Return application view model mViewModel
    public AudioShopViewModel getActivityViewModel() {
        //Get activity scope mViewModel
        if (mViewModel != null)
            return mViewModel;
        else
            return null;
    }

    //back ground thread to show critical error
    private void performActivityCleanup() {
        // A Looper is prepared on this new thread so the dialog can be shown from it, and
        // Looper.loop() keeps the thread running while that looper runs. setCancelable(false)
        // stops the user from dismissing the report dialog by Back or an outside touch.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                ContactUs reportDialog = ContactUs.newInstance();
                reportDialog.show(getSupportFragmentManager(), "ContactUs");
                reportDialog.setCancelable(false);
                Looper.loop();
            }
        }.start();
    }

    //This will call (AudioShop -> Record -> Editor -> Success) based on state
    private void audioshop_load_fragment_by_state(int state) {
        // ERROR falls through to READY and shows landing. DONE shows the success screen. A state
        // matching no case loads nothing.
        switch (state) {
            case AudioShop_Constants.AUDIOSHOP_STATE_ERROR:
                /*Default case*/
            case AudioShop_Constants.AUDIOSHOP_STATE_READY:
                audioshop_load_fragment_by_tag("FRG_LANDING");
                break;
            case AudioShop_Constants.AUDIOSHOP_STATE_RECORD:
                audioshop_load_fragment_by_tag("FRG_RECORD");
                break;
            case AudioShop_Constants.AUDIOSHOP_STATE_EDIT:
                audioshop_load_fragment_by_tag("FRG_EDITOR");
                break;
            case AudioShop_Constants.AUDIOSHOP_STATE_DONE:
                audioshop_load_fragment_by_tag("FRG_SUCCESS");
        }
    }

    //This will call (AudioShop, library, settings, help, faqs, record, Editor, success) based on state
    private void audioshop_load_fragment_by_tag(String fragmentTAG) {
        // Landing shares its case label with default, so any unknown tag also shows landing. Each
        // branch reuses the fragment the manager still holds under that tag (for instance one kept
        // in the back stack) or creates a new one. It then replaces the holder and pushes a back
        // stack entry, even when the same tag is loaded twice in a row.
        switch (fragmentTAG) {
            case "FRG_LANDING":
            default:
                FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
                Fragment landing_frg = getSupportFragmentManager().findFragmentByTag("FRG_LANDING");
                if (landing_frg == null) {
                    FragmentAS_Landing fragmentAS_landing = new FragmentAS_Landing();
                    fragmentTransaction1.replace(R.id.fragment_holder, fragmentAS_landing, "FRG_LANDING");
                    fragmentTransaction1.addToBackStack("FRG_LANDING");
                    // commitAllowingStateLoss lets callbacks from background tasks switch screens
                    // after onSaveInstanceState without an IllegalStateException, at the price
                    // that the change may be lost if the activity is restored.
                    fragmentTransaction1.commitAllowingStateLoss();
                } else {
                    fragmentTransaction1.replace(R.id.fragment_holder, landing_frg, "FRG_LANDING");
                    fragmentTransaction1.addToBackStack("FRG_LANDING");
                    fragmentTransaction1.commitAllowingStateLoss();
                }
                break;
            // The library screen follows the same reuse-or-create pattern as the other tags.
            case "FRG_LIBRARY":
                FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                Fragment library_frg = getSupportFragmentManager().findFragmentByTag("FRG_LIBRARY");
                if (library_frg == null) {
                    FragmentAS_Library fragmentAS_library = new FragmentAS_Library();
                    fragmentTransaction2.replace(R.id.fragment_holder, fragmentAS_library, "FRG_LIBRARY");
                    fragmentTransaction2.addToBackStack("FRG_LIBRARY");
                    fragmentTransaction2.commitAllowingStateLoss();
                } else {
                    fragmentTransaction2.replace(R.id.fragment_holder, library_frg, "FRG_LIBRARY");
                    fragmentTransaction2.addToBackStack("FRG_LIBRARY");
                    fragmentTransaction2.commitAllowingStateLoss();
                }
                break;


            case "FRG_IMPORT":
                FragmentTransaction fragmentTransaction0 = getSupportFragmentManager().beginTransaction();
                Fragment import_frg = getSupportFragmentManager().findFragmentByTag("FRG_IMPORT");
                if (import_frg == null) {
                    FragmentAS_Import fragmentAS_import = new FragmentAS_Import();
                    fragmentTransaction0.replace(R.id.fragment_holder, fragmentAS_import, "FRG_IMPORT");
                    fragmentTransaction0.addToBackStack("FRG_IMPORT");
                    fragmentTransaction0.commitAllowingStateLoss();
                } else {
                    fragmentTransaction0.replace(R.id.fragment_holder, import_frg, "FRG_IMPORT");
                    fragmentTransaction0.addToBackStack("FRG_IMPORT");
                    fragmentTransaction0.commitAllowingStateLoss();
                }
                break;

            // Reached from onEncodingTaskCompleted after the encoded file is stored in the view
            // model, so the success screen can read it.
            case "FRG_SUCCESS":
                FragmentTransaction fragmentTransaction3 = getSupportFragmentManager().beginTransaction();
                Fragment success_frg = getSupportFragmentManager().findFragmentByTag("FRG_SUCCESS");
                if (success_frg == null) {
                    FragmentAS_Success fragmentAS_success = new FragmentAS_Success();
                    fragmentTransaction3.replace(R.id.fragment_holder, fragmentAS_success, "FRG_SUCCESS");
                    fragmentTransaction3.addToBackStack("FRG_SUCCESS");
                    fragmentTransaction3.commitAllowingStateLoss();
                } else {
                    fragmentTransaction3.replace(R.id.fragment_holder, success_frg, "FRG_SUCCESS");
                    fragmentTransaction3.addToBackStack("FRG_SUCCESS");
                    fragmentTransaction3.commitAllowingStateLoss();
                }
                break;

            case "FRG_SETTING":
                FragmentTransaction fragmentTransaction4 = getSupportFragmentManager().beginTransaction();
                Fragment setting_frg = getSupportFragmentManager().findFragmentByTag("FRG_SETTING");
                if (setting_frg == null) {
                    FragmentAS_Settings fragmentAS_setting = new FragmentAS_Settings();
                    fragmentTransaction4.replace(R.id.fragment_holder, fragmentAS_setting, "FRG_SETTING");
                    fragmentTransaction4.addToBackStack("FRG_SETTING");
                    fragmentTransaction4.commitAllowingStateLoss();
                } else {
                    fragmentTransaction4.replace(R.id.fragment_holder, setting_frg, "FRG_SETTING");
                    fragmentTransaction4.addToBackStack("FRG_SETTING");
                    fragmentTransaction4.commitAllowingStateLoss();
                }
                break;
            case "FRG_HELP":
                FragmentTransaction fragmentTransaction5 = getSupportFragmentManager().beginTransaction();
                Fragment help_frg = getSupportFragmentManager().findFragmentByTag("FRG_HELP");
                if (help_frg == null) {
                    FragmentAS_Help fragmentAS_help = new FragmentAS_Help();
                    fragmentTransaction5.replace(R.id.fragment_holder, fragmentAS_help, "FRG_HELP");
                    fragmentTransaction5.addToBackStack("FRG_HELP");
                    fragmentTransaction5.commitAllowingStateLoss();
                } else {
                    fragmentTransaction5.replace(R.id.fragment_holder, help_frg, "FRG_HELP");
                    fragmentTransaction5.addToBackStack("FRG_HELP");
                    fragmentTransaction5.commitAllowingStateLoss();
                }
                break;
            case "FRG_FAQS":
                FragmentTransaction fragmentTransaction6 = getSupportFragmentManager().beginTransaction();
                Fragment faq_frg = getSupportFragmentManager().findFragmentByTag("FRG_FAQS");
                if (faq_frg == null) {
                    FragmentAS_FAQs fragmentAS_FAQ = new FragmentAS_FAQs();
                    fragmentTransaction6.replace(R.id.fragment_holder, fragmentAS_FAQ, "FRG_FAQS");
                    fragmentTransaction6.addToBackStack("FRG_FAQS");
                    fragmentTransaction6.commitAllowingStateLoss();
                } else {
                    fragmentTransaction6.replace(R.id.fragment_holder, faq_frg, "FRG_FAQS");
                    fragmentTransaction6.addToBackStack("FRG_FAQS");
                    fragmentTransaction6.commitAllowingStateLoss();
                }
                break;
            // Reached when the landing screen asks to record; onBackPressed blocks Back while
            // AudioShopUtlis reports the record state.
            case "FRG_RECORD":
                FragmentTransaction fragmentTransaction7 = getSupportFragmentManager().beginTransaction();
                Fragment record_frg = getSupportFragmentManager().findFragmentByTag("FRG_RECORD");
                if (record_frg == null) {
                    FragmentAS_Recorder fragmentAS_record = new FragmentAS_Recorder();
                    fragmentTransaction7.replace(R.id.fragment_holder, fragmentAS_record, "FRG_RECORD");
                    fragmentTransaction7.addToBackStack("FRG_RECORD");
                    fragmentTransaction7.commitAllowingStateLoss();
                } else {
                    fragmentTransaction7.replace(R.id.fragment_holder, record_frg, "FRG_RECORD");
                    fragmentTransaction7.addToBackStack("FRG_RECORD");
                    fragmentTransaction7.commitAllowingStateLoss();
                }
                break;
            // The editor is opened from DecoderTaskCompleted after the decoded input is in the
            // view model; updateEditorAudioData repeats this same transaction and then pushes a
            // waveform.
            case "FRG_EDITOR":
                FragmentTransaction fragmentTransaction8 = getSupportFragmentManager().beginTransaction();
                Fragment editor_frg = getSupportFragmentManager().findFragmentByTag("FRG_EDITOR");
                if (editor_frg == null) {
                    FragmentAS_Editor fragmentAS_editor = new FragmentAS_Editor();
                    fragmentTransaction8.replace(R.id.fragment_holder, fragmentAS_editor, "FRG_EDITOR");
                    fragmentTransaction8.addToBackStack("FRG_EDITOR");
                    fragmentTransaction8.commitAllowingStateLoss();
                } else {
                    fragmentTransaction8.replace(R.id.fragment_holder, editor_frg, "FRG_EDITOR");
                    fragmentTransaction8.addToBackStack("FRG_EDITOR");
                    fragmentTransaction8.commitAllowingStateLoss();
                }
                break;
        }
    }

    //show dialog for filter with parameters.(EQ, Echo, Gain, Pitch...)
    private void audioshop_show_dialog_by_tag(int filterID) {
        // Each filter ID opens its own dialog fragment under a distinct tag, and an ID matching no
        // case shows nothing. The dialogs later call startFilterProcessingTask with the same ID.
        switch (filterID) {
            case AudioShop_Constants.FILTER_EQ:
                FragmentManager manager0 = getSupportFragmentManager();
                FilterEQ equalizer = FilterEQ.newInstance();
                equalizer.show(manager0, "DIA_EQ");
                break;
            case AudioShop_Constants.FILTER_ECHO:
                FragmentManager manager1 = getSupportFragmentManager();
                FilterEcho echo = FilterEcho.newInstance();
                echo.show(manager1, "DIA_ECHO");
                break;
            case AudioShop_Constants.FILTER_GAIN:
                FragmentManager manager2 = getSupportFragmentManager();
                FilterGain gain = FilterGain.newInstance();
                gain.show(manager2, "DIA_GAIN");
                break;
            case AudioShop_Constants.FILTER_PITCH:
                FragmentManager manager3 = getSupportFragmentManager();
                FilterPitch pitch = FilterPitch.newInstance();
                pitch.show(manager3, "DIA_PITCH");
                break;
            case AudioShop_Constants.FILTER_REVERB:
                FragmentManager manager4 = getSupportFragmentManager();
                FilterReverb reverb = FilterReverb.newInstance();
                reverb.show(manager4, "DIA_REVERB");
                break;
            case AudioShop_Constants.FILTER_FLANGER:
                FragmentManager manager5 = getSupportFragmentManager();
                FilterFlanger flanger = FilterFlanger.newInstance();
                flanger.show(manager5, "DIA_FLAGER");
                break;
            case AudioShop_Constants.FILTER_TIMESTRETCH:
                FragmentManager manager6 = getSupportFragmentManager();
                FilterTimestretch timestretch = FilterTimestretch.newInstance();
                timestretch.show(manager6, "DIA_TIMESTRETCH");
                break;
            case AudioShop_Constants.FILTER_COMPRESSOR:
                FragmentManager manager7 = getSupportFragmentManager();
                FilterCompressor compressor = FilterCompressor.newInstance();
                compressor.show(manager7, "DIA_COMPRESSOR");
                break;
            case AudioShop_Constants.FILTER_LIMITER:
                FragmentManager manager8 = getSupportFragmentManager();
                FilterLimiter limiter = FilterLimiter.newInstance();
                limiter.show(manager8, "DIA_LIMITER");
                break;
            case AudioShop_Constants.FILTER_CLIPPER:
                FragmentManager manager9 = getSupportFragmentManager();
                FilterClipper clipper = FilterClipper.newInstance();
                clipper.show(manager9, "DIA_CLIPPER");
                break;
            case AudioShop_Constants.FILTER_GATE:
                FragmentManager manager10 = getSupportFragmentManager();
                FilterGate gate = FilterGate.newInstance();
                gate.show(manager10, "DIA_GATE");
                break;
            case AudioShop_Constants.FILTER_REVERSE:
                FragmentManager manager11 = getSupportFragmentManager();
                FilterReverse reverse = FilterReverse.newInstance();
                reverse.show(manager11, "DIA_REVERSE");
                break;
            case AudioShop_Constants.FILTER_RESAMPLER:
                FragmentManager manager12 = getSupportFragmentManager();
                FilterResampler resampler = FilterResampler.newInstance();
                resampler.show(manager12, "DIA_RESAMPLER");
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus hides the bars again; losing it, for instance when a dialog takes focus,
        // shows them so the dialog is not drawn under hidden bars.
        if (hasFocus) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        // Enables sticky immersive mode.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN

                        // System bars reappear temporarily on swipe
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Shows the system bars by removing all the flags
    // except for the ones that make the content appear under the system bars.
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    //Triggers on click of Next ->Load Record or Settings or Library fragment based on "targetTAG"
    @Override
    public void onFragmentInteraction(String sourceTAG, int mode, String targetTAG) {
        // Only the launch-fragment mode acts, and targetTAG alone chooses the screen; sourceTAG
        // plays no part. Other modes are ignored.
        if (mode == AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT)
            audioshop_load_fragment_by_tag(targetTAG);
    }

    /**
     * Only load success is handled. The container starts out hidden and becomes visible here, and
     * the listener exists only on the ads path, so mAdContainer is set when it fires.
     */
    BannerAdEventListener mBannerAdListener = new BannerAdEventListener() {
        @Override
        public void onAdLoadSucceeded(@NonNull InMobiBanner inMobiBanner) {
            mAdContainer.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onDestroy() {
        // The banner exists only when ads were enabled in onCreate, hence the null check before
        // destroy().
        super.onDestroy();
        //Remove Banner Ads (only created when ads are shown)
        if (mInMobiBanner != null)
            mInMobiBanner.destroy();
    }

    //Triggers on click of filter icon from Editor fragment to open corresponding dialog box
    @Override
    public void onDialogInteraction(int filterID) {
        audioshop_show_dialog_by_tag(filterID);
    }

    //Triggers on click of apply button from dialog fragment to initiate FilterProcessingTask
    @Override
    public void startFilterProcessingTask(int filterID, boolean isPreview) {

        // Without an editor input, nothing is started and no completion or failure callback is
        // sent; the error is only logged.
        File editorInput = mViewModel.getInputFile();
        if (editorInput == null) {
            Log.e(TAG, "FilterProcessing input is not valid");
            return;
        }

        // The name carries the current time in milliseconds, so each run gets a new file such as
        // <cache>/123456_filter_temp.wav instead of overwriting the previous preview. These files
        // stay in the cache dir until deleteEditorSession deletes it.
        File filterOutputPreview = new File(getCacheDir() + "/" + System.currentTimeMillis() + "_filter_temp" + ".wav");
        (new FilterProcessingTask(HomeActivity.this, editorInput, filterOutputPreview, filterID, isPreview)).execute();
    }

    @Override
    public void onFilterProcessingTaskCompleted(File resultPath, boolean isPreview) {
        // A preview only replaces the preview buffer. An applied filter becomes the editor output
        // and redraws the waveform, so the next filter still starts from getInputFile().
        if (isPreview) {
            //update preview buffer
            mViewModel.setPreviewOutput(resultPath);
        } else {
            //update editor media player buffer
            mViewModel.updateEditorOutput(resultPath);
            //update editor waveform
            updateEditorAudioData(resultPath);
        }
    }

    @Override
    public void onFilterProcessingTaskFailed() {

    }

    //Shows the interstitial ad if one has been loaded
    @Override
    public boolean showInterstitialAds(){
        // mCanShowAd guards the call, so show() runs only after a load succeeded. The method
        // returns true whether or not an ad was shown.
        if(mCanShowAd) mInMobiIterstitialAd.show();
        return true;
    }

    /**
     * Interstitial loads are chained through these callbacks: a failed load requests another at
     * once, and a displayed ad starts loading the next one.
     */
    InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoadSucceeded(@NonNull InMobiInterstitial inMobiInterstitial) {
            mCanShowAd = true;
        }

        @Override
        public void onAdLoadFailed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
            // The reload is requested before the flag is cleared; the flag turns true again only
            // when a later load succeeds.
            mInMobiIterstitialAd.load();
            mCanShowAd = false;
        }

        @Override
        public void onAdDisplayed(@NonNull InMobiInterstitial inMobiInterstitial) {
            mInMobiIterstitialAd.load();
        }
    };

    //Formats:-
    //startEncodingTask(0)->AAC
    //startEncodingTask(1)->WAV
    //startEncodingTask(2)->MP3
    public void startEncodingTask(int fileFormat) {

        // The output base name must already be set in mUserSelectionOutput, which
        // getuserInputForEncoding does before calling this. The bitrate preference defaults to
        // 128000 and goes only to the AAC and MP3 encoders.
        File encoderInputFile = mViewModel.getInputFile();
        String encoderOutputName = mViewModel.mUserSelectionOutput;
        int bitRate = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getInt("audioQuality", 128000);

        //Show Dialog before encoding
        customProgressDialog = CustomProgressDialog.newInstance();
        // The progress dialog goes up before the task starts and is dismissed by
        // onEncodingTaskCompleted or onEncodingTaskFailed.
        customProgressDialog.show(getSupportFragmentManager(),"CustomProgressDialog");

        // The interstitial is attempted while the progress dialog is up, so it appears during the
        // encode.
        if (AudioShopUtlis.getInstance().showAds(this) ) showInterstitialAds();

        // The output path is the storage dir plus the chosen name plus the format's extension: a
        // name of AudioShop with MP3 gives <storage>/AudioShop.mp3. For a format matching no case
        // no task starts and the progress dialog stays up.
        switch (fileFormat) {
            case AudioShop_Constants.FILE_FORMAT_WAV:
                File encoding_output = new File(AudioShopUtlis.getInstance().getASStorageDir(this) + File.separator + encoderOutputName + ".wav");
                TaskEncodeWAV taskEncodeWAV = new TaskEncodeWAV(this, encoderInputFile, encoding_output);
                taskEncodeWAV.execute();
                break;
            case AudioShop_Constants.FILE_FORMAT_AAC:
                File encodingOutput = new File(AudioShopUtlis.getInstance().getASStorageDir(this) + File.separator + encoderOutputName + ".m4a");
                TaskEncodeAAC taskEncodeAAC = new TaskEncodeAAC(HomeActivity.this, encoderInputFile, encodingOutput, bitRate);
                taskEncodeAAC.execute();
                break;
            case AudioShop_Constants.FILE_FORMAT_MP3:
                File encoding_output_mp3 = new File(AudioShopUtlis.getInstance().getASStorageDir(this) + File.separator + encoderOutputName + ".mp3");
                TaskEncodeMP3 taskEncodeMP3 = new TaskEncodeMP3(this, encoderInputFile, encoding_output_mp3, bitRate);
                taskEncodeMP3.execute();
                break;
        }
    }

    @Override
    public void onEncodingTaskCompleted(File encodedFile) {

        //When success encoded file is again loaded to audio shop need recoder session for again recording with out updating
        //session name
        AudioShopUtlis.getInstance().setEditorRecovery(this, false);
        // The state becomes DONE before the success screen loads, so Back from there resets to
        // READY through the default branch of onBackPressed.
        AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_DONE);
        // Clearing the editor output and storing the encoded file come before the screen change,
        // so the success screen finds the new file in the view model.
        mViewModel.updateEditorOutput(null);
        mViewModel.setEncodedFile(encodedFile);
        // Registers the file with MediaStore and also sets this activity's result to the new
        // content URI.
        updateDB(encodedFile.getAbsolutePath());
        audioshop_load_fragment_by_tag("FRG_SUCCESS");

        // The dialog is dismissed last, after the success screen has been committed.
        if(customProgressDialog != null)
            customProgressDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onEncodingTaskFailed(boolean retry) {
        // The old progress dialog goes first: a retry shows a new one in its place.
        if(customProgressDialog != null)
            customProgressDialog.dismissAllowingStateLoss();
        // A retry always re-encodes as WAV (format 1), whatever format was requested.
        if (retry)
            startEncodingTask(AudioShop_Constants.FILE_FORMAT_WAV);
        else {
            // Only a non-retry failure reaches the user as a notice; a retry shows no message.
            Notification notification = Notification.newInstance("Encoding failed !!");
            notification.show(this.getSupportFragmentManager(), "NOTIFY");
        }
    }

    //On click of Save and continue startDecoderTask() is called
    //DecoderTask decodes decoderInput into wav files in the cache directory
    @Override
    public void startDecoderTask(File decoderInput) {

        // Both paths are fixed names in the cache dir, so each decode overwrites the recording.wav
        // and temp.wav of the previous one. decoderInput must not be null, since its path is read
        // here.
        File decoderOutput = new File(getCacheDir() + File.separator + "recording.wav");
        File saveChlidDir = new File(getCacheDir() + File.separator + "temp.wav");
        new DecoderTask(this, decoderInput.getAbsolutePath(), decoderOutput.getAbsolutePath(), saveChlidDir.getAbsolutePath()).execute();
    }

    @Override
    public void DecoderTaskCompleted(File decoderOutput) {
        // Recovery is flagged and the state set to EDIT before the editor loads, so Back from the
        // editor opens the DeleteSession dialog.
        AudioShopUtlis.getInstance().setEditorRecovery(this, true);
        AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_EDIT);
        mViewModel.updateEditorInput(decoderOutput);
        audioshop_load_fragment_by_tag("FRG_EDITOR");
    }

    @Override
    public void DecoderTaskFailed() {
        // The state and screen are left as they were; only a notice is shown.
        Notification notification = Notification.newInstance("Decoding failed !!");
        notification.show(this.getSupportFragmentManager(), "NOTIFY");
    }

    //Undo -> Revert back to original file. Reset the editor output to null
    @Override
    public void resetEditor() {
        // Clearing the output first means later filters and playback use the original decoded
        // input again; the waveform is then redrawn from that input.
        mViewModel.updateEditorOutput(null);
        updateEditorAudioData(mViewModel.getEditorInput());
    }

    //Delete -> delete cache directory, reset the editor session and go back to landing
    @Override
    public void deleteEditorSession() {
        // Deleting the whole cache dir removes the decoded WAVs and every filter output. The state
        // is set to DONE, so Back from the landing screen afterwards goes through the default
        // branch of onBackPressed and resets to READY.
        AudioShopUtlis.getInstance().deleteDir(this.getCacheDir());
        mViewModel.resetEditorSession();
        AudioShopUtlis.getInstance().setAudioShopState(AudioShop_Constants.AUDIOSHOP_STATE_DONE);
        audioshop_load_fragment_by_tag("FRG_LANDING");
    }

    /**
     * Re-shows the editor in the same reuse-or-create way as the FRG_EDITOR branch, then passes
     * the file to the fragment object directly. The commit only schedules the transaction, so the
     * waveform call can run before the transaction itself.
     */
    public void updateEditorAudioData(File editorInput) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment editor_frg = getSupportFragmentManager().findFragmentByTag("FRG_EDITOR");
        FragmentAS_Editor fragmentAS_editor;
        if (editor_frg == null) {
            fragmentAS_editor = new FragmentAS_Editor();
            fragmentTransaction.replace(R.id.fragment_holder, fragmentAS_editor, "FRG_EDITOR");
            fragmentTransaction.addToBackStack("FRG_EDITOR");
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            // The cast holds because every fragment added under FRG_EDITOR in this class is a
            // FragmentAS_Editor.
            fragmentAS_editor = (FragmentAS_Editor) editor_frg;
            fragmentTransaction.replace(R.id.fragment_holder, fragmentAS_editor, "FRG_EDITOR");
            fragmentTransaction.addToBackStack("FRG_EDITOR");
            fragmentTransaction.commitAllowingStateLoss();
        }
        fragmentAS_editor.setEditorInputWaveform(editorInput);
    }

    //Opens Alertox to take user input
    //default text -> "AudioShop"
    @Override
    public void getuserInputForEncoding() {

        // A missing storage dir is created first; if mkdirs fails the user is told and no dialog
        // opens. A null dir skips this check entirely.
        File asStorageDir = AudioShopUtlis.getInstance().getASStorageDir(this);
        if (asStorageDir != null && !asStorageDir.exists()) {
            if (!asStorageDir.mkdirs()) {
                Notification notification = Notification.newInstance("FileSytem Error!!. \nPlease check if filesystem acceess permitted !!");
                notification.show(this.getSupportFragmentManager(), "NOTIFY");
                return;
            }
        }

        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // The suggested name is only set as the hint; it becomes the file name when the user
        // leaves the field empty.
        String defaultFileName = vo_utilities.getDefaultName(asStorageDir, "AudioShop");

        //Inflate Dialog view
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_save_as, null);
        // The format is read once when the dialog opens; the save handler and the existence check
        // both use this same value.
        int EncodingFormat = prefs.getInt("FileFormat", AudioShop_Constants.FILE_FORMAT_AAC);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        final EditText editText = dialogView.findViewById(R.id.editTextDialogUserInput);
        editText.setHint(defaultFileName);
        editText.setSelectAllOnFocus(true);

        // A name that already exists with the chosen format's extension only shows a warning, and
        // nothing is encoded. Otherwise the name is stored in the view model before
        // startEncodingTask runs, because that method reads it from there.
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.save_button, (dialog, id) -> {
            //Check for user input else default name
            String mUserInput = editText.getText().toString();
            if (mUserInput.isEmpty()) mUserInput = editText.getHint().toString();
            if (checkGivenFileExist(mUserInput, EncodingFormat)) {
                fileOverwriteWarning();
            } else {
                mViewModel.mUserSelectionOutput = mUserInput;
                dialog.cancel();
                //Start encoding in the selected format
                startEncodingTask(EncodingFormat);
            }
        }).setNegativeButton(R.string.cancel, null);

        // The dialog cannot be cancelled by Back or an outside touch; Cancel closes it without
        // starting an encode.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Uses the same format-to-extension mapping as startEncodingTask (.wav, .m4a, .mp3), so the
     * check matches the file that would be written; a format matching no case gives false.
     */
    private boolean checkGivenFileExist(String store_as, int encoding_format) {
        File asStorageDir = AudioShopUtlis.getInstance().getASStorageDir(this);
        switch (encoding_format) {
            case AudioShop_Constants.FILE_FORMAT_WAV:
                File wav_file = new File(asStorageDir, store_as + ".wav");
                if (wav_file.exists())
                    return true;
                break;
            case AudioShop_Constants.FILE_FORMAT_AAC:
                File aac_file = new File(asStorageDir, store_as + ".m4a");
                if (aac_file.exists())
                    return true;
                break;
            case AudioShop_Constants.FILE_FORMAT_MP3:
                File mp3_file = new File(asStorageDir, store_as + ".mp3");
                if (mp3_file.exists())
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    //Register the encoded file with the media store
    private void updateDB(String path) {
        try {

            // The MIME type follows the extension: .m4a gives audio/mp4a-latm, .wav gives
            // audio/wav, and anything else, including .mp3, keeps audio/mpeg.
            String mimetype = "audio/mpeg", artist = "AudioShop", album = "AudioShop";
            if (path.endsWith(".m4a"))
                mimetype = "audio/mp4a-latm";
            else if (path.endsWith(".wav"))
                mimetype = "audio/wav";
            File file = new File(path);
            // FilenameUtils.getBaseName drops the folder and the extension, so
            // /storage/AudioShop.mp3 gets the title AudioShop.
            String title = FilenameUtils.getBaseName(path);
            long size = file.length();
            // The duration is a boxed Long; a null value is stored as a null column rather than
            // failing the insert.
            Long duration = AudioShopUtlis.getInstance().getFileDuration(file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.DATA, path);
            values.put(MediaStore.Audio.AudioColumns.SIZE, size);
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mimetype);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
            values.put(MediaStore.Audio.AudioColumns.TITLE, title);
            values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
            // getContentUriForPath picks the internal or external audio table from the path, and
            // the insert goes into that table.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri newUri = getContentResolver().insert(uri, values);

            // The new row's URI becomes this activity's result; it only reaches a caller that
            // started the activity for a result.
            setResult(RESULT_OK, new Intent().setData(newUri));

        } catch (IllegalArgumentException exception) {
            // Only these two exception types are caught and logged; any other exception from the
            // insert propagates to the caller.
            Log.e(TAG, "IllegalArgumentException " + exception.getMessage());
        } catch (NullPointerException exception) {
            Log.e(TAG, "NullPointerException " + exception.getMessage());
        }
    }

    /**
     * Shown from the save dialog when the chosen name already exists for the selected format.
     */
    private void fileOverwriteWarning() {
        Notification notification = Notification.newInstance("File name already exist!");
        notification.show(this.getSupportFragmentManager(), "Notify ");
    }

    //Initialize start of time machine
    private void InterstitialTimeMachineInit(long start) {
        // Premium users never start the timer, so their start time stays at whatever value it had.
        if (AudioShopUtlis.getInstance().premiumUser(this)) return;
        TIMEMACHINE_START = start;
    }

    //Start of time machine
    //show Interstitial at most every 2 minutes
    private void InterstitialTimeMachineShow() {
        if (AudioShopUtlis.getInstance().premiumUser(this)) return;
        long end = System.currentTimeMillis();
        long diff = end - TIMEMACHINE_START;
        // Example: with a start at time T, a call at T+90000 ms gives a diff of 90000, and no ad
        // is shown. A call at T+130000 ms exceeds 120000, tries the interstitial and, on a true
        // result, restarts the timer from now.
        if (TIMEMACHINE_SHOW || diff > 120000) {
            if (showInterstitialAds()) {
                TIMEMACHINE_START = System.currentTimeMillis();
                TIMEMACHINE_SHOW = false;
            } else {
                TIMEMACHINE_SHOW = true;
            }
        }
    }

    //Creates AudioShop directory on external storage, restarts the app if it cannot be created.
    public void createAudioShopDirs(Context context) {

        // The folder sits directly under the external storage root. mkdir creates only this last
        // level and fails if the parent is missing. If the folder still does not exist after the
        // attempt, the app is restarted.
        File mRootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "AudioShop_Library");
        if (mRootDir.exists()) return;

        if (!mRootDir.exists()) mRootDir.mkdir();

        if (!mRootDir.exists())
            restartApp();

    }

    /**
     * An alarm set for the current time launches SplashActivity, then System.exit ends this
     * process. FLAG_CANCEL_CURRENT replaces any pending intent already held under the same request
     * code. If the AlarmManager is unavailable, the process exits without being relaunched.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(getApplicationContext(), com.minezo.audioeditor.SplashActivity.class);
        int mPendingIntentId = 1234;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null)
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permission request codes are handled the same way: a fresh HomeActivity is started
        // and this one finishes. grantResults is not read; storage access is checked again through
        // hasPermissions before the folders are created.
        if (requestCode == AudioShop_Constants.REQUEST_CODE_PERMISSION_ALL || requestCode == AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC) {
            startActivity(new Intent(HomeActivity.this, com.minezo.audioeditor.HomeActivity.class));
            // The folders are created between starting the new activity and finishing this one,
            // when storage was granted.
            if (hasPermissions(this, AudioShop_Constants.PERMISSIONS_FILESYSTEM))
                createAudioShopDirs(this);
            finish();
        }
    }
}
