/*
 * Settings screen that shows one detail panel at a time in a ViewFlipper and saves recording and
 * display choices in the "PREFERENCE" SharedPreferences file: output format, input channel, theme,
 * audio source, quality value and the ScreenOn flag. onCreateView restores each control from those
 * preferences before attaching the listener that writes changes back, so restoring a value never
 * counts as a change. It also handles in-app purchases through an IabHelper that onResume rebuilds
 * to show prices, that the purchase buttons use to start purchase flows, and that restorePurchase
 * replaces to re-read owned items. Purchase results go through saveMembership under encrypted
 * keys, which removeAds, premiumUser and audioShopPartner read when the view is built to choose
 * which inventory cards are visible. The host activity must implement
 * FragmentInteractionInterface, and onDestroy disposes the helper so that late billing callbacks
 * are ignored.
 */
package com.minezo.audioeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.billing.utils.IabHelper;
import com.minezo.audioeditor.billing.utils.IabResult;
import com.minezo.audioeditor.billing.utils.Inventory;
import com.minezo.audioeditor.billing.utils.Purchase;
import com.minezo.audioeditor.billing.utils.SkuDetails;
import com.minezo.audioeditor.billingmodule.BillingActivity;
import com.minezo.audioeditor.dialog.NotifyAudioSetting;

import java.io.File;

/**
 * View fields are assigned in onCreateView and are read afterwards by the click listeners and the
 * billing callbacks declared as fields further down.
 */
public class FragmentAS_Settings extends Fragment {

    private static final String TAG = "SETTINGS";
    /**
     * Set in onAttach and cleared in onDetach; mClickListner ignores clicks while it is null, and
     * the payment OK button reports to it.
     */
    private FragmentInteractionInterface mListener;
    private ViewFlipper mDetailsFlipper;
    /**
     * Inventory cards whose visibility reflects what the user owns; removeAds, premiumUser,
     * audioShopPartner and mRestoreInventoryListener each switch them on or off.
     */
    private CardView vo_inventory_as_partner, vo_inventory_gratitude, vo_inventory_remove_ads, vo_inventory_introduction,
            vo_inventory_be_premium, vo_inventory_restore;
    private Button payment_button_ok, payment_button_remove_ads, payment_button_be_premium,
            payment_button_restore, payment_button_as_partner;

    private LinearLayout audioQualityHigh, audioQualityMedium,
    audioQualityBasic, audioSourceDefault, audioSourceMic, audioSourceCamcorder,
            audioSourceVoiceRecognition;

    /**
     * Product ids compared with purchase.getSku() and looked up in the inventory; saveMembership
     * also encrypts them to use as preference keys, and the three card-setup methods read those
     * keys back.
     */
    static final String SKU_BE_PREMIUM = "audiohshop_premium";
    static final String SKU_REMOVE_ADS = "audioshop_remove_ads";
    static final String SKU_JOURNEY_PARTNER = "audioshop_active_development";
    // request code for the purchase flow
    private static final int RC_REQUEST = 10111;
    private TextView mAppVersion;
    /**
     * Rebuilt on every onResume and again by restorePurchase, so the newest instance is the one
     * purchaseItem uses; onDestroy disposes and nulls it, and every billing listener returns at
     * once when it is null.
     */
    private IabHelper mHelper;

    public FragmentAS_Settings() {
        // Required empty public constructor
    }

    /**
     * Indices into the children of setting_details_flipper, passed to setDisplayedChild; they must
     * match the order of the child panels in the layout, or a menu row opens the wrong panel.
     */
    private final int FLIPPER_VIEW_INVENTORY = 0;
    private final int FLIPPER_VIEW_FILE_FORMAT = 1;
    private final int FLIPPER_VIEW_AUDIO_QUALITY = 2;
    private final int FLIPPER_VIEW_DEVICE_SETTINGS = 3;
    private final int FLIPPER_VIEW_MIC_MODE = 4;
    private final int FLIPPER_VIEW_AUDIO_SOURCE = 5;
    private final int FLIPPER_VIEW_THEME = 6;
    private final int FLIPPER_VIEW_CLEAR_CACHE = 7;
    private final int FLIPPER_VIEW_SCREEN_SETTING = 8;
    private final int FLIPPER_VIEW_ABOUT = 9;

    /**
     * Given to every IabHelper this fragment creates, in both setupIabHelper and restorePurchase.
     */
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    Boolean isAdsDisabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Every menu row and the premium shop entry share mClickListner, which picks the action by
        // view id.
        fragmentView.findViewById(R.id.asInventory).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.output_format).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.audio_quality).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.audio_device_setting).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.select_mic_mode).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.select_audio_source).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.change_theme).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.clearCache).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.screen_setting).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.about).setOnClickListener(mClickListner);
        fragmentView.findViewById(R.id.as_inventory_premium).setOnClickListener(mClickListner);

        mDetailsFlipper = (ViewFlipper) fragmentView.findViewById(R.id.setting_details_flipper);
        RadioGroup selectFileFormat = (RadioGroup) fragmentView.findViewById(R.id.formatSelectionList);
        RadioGroup selectAudioChannel = (RadioGroup) fragmentView.findViewById(R.id.channelSelectionList);
        RadioGroup selectTheme = (RadioGroup) fragmentView.findViewById(R.id.themeList);

        RadioButton formatAAC = (RadioButton) fragmentView.findViewById(R.id.radioAAC);/*default*/
        RadioButton formatWav = (RadioButton) fragmentView.findViewById(R.id.radioWav);
        RadioButton formatMP3 = (RadioButton) fragmentView.findViewById(R.id.radioMP3);


        RadioButton channelMono = (RadioButton) fragmentView.findViewById(R.id.radioMono);
        RadioButton channelSterio = (RadioButton) fragmentView.findViewById(R.id.radioStereo);/*default*/

        RadioButton themeGalaxy = (RadioButton) fragmentView.findViewById(R.id.themeGalaxy);
        RadioButton themeMaple = (RadioButton) fragmentView.findViewById(R.id.themeMaple);
        RadioButton themeNova = (RadioButton) fragmentView.findViewById(R.id.themeNova);
        RadioButton themeYellowLeaf = (RadioButton) fragmentView.findViewById(R.id.themeYellowLeaf);
        RadioButton themeUniCorn = (RadioButton) fragmentView.findViewById(R.id.themeFlyingUnicorn);
        payment_button_ok = (Button) fragmentView.findViewById(R.id.payment_button_ok);
        payment_button_restore = (Button) fragmentView.findViewById(R.id.payment_button_restore);
        payment_button_remove_ads = (Button) fragmentView.findViewById(R.id.payment_button_remove_ads);
        payment_button_be_premium = (Button) fragmentView.findViewById(R.id.payment_button_be_premium);
        payment_button_as_partner = (Button) fragmentView.findViewById(R.id.payment_button_lifelong);

        vo_inventory_gratitude = (CardView) fragmentView.findViewById(R.id.vo_inventory_gratitude);
        vo_inventory_introduction = (CardView) fragmentView.findViewById(R.id.vo_inventory_introduction);
        vo_inventory_remove_ads = (CardView) fragmentView.findViewById(R.id.inventory_remove_ads);
        vo_inventory_be_premium = (CardView) fragmentView.findViewById(R.id.inventory_be_premium);
        vo_inventory_as_partner = (CardView) fragmentView.findViewById(R.id.vo_inventory_lifelong);
        vo_inventory_restore = (CardView) fragmentView.findViewById(R.id.vo_inventory_restore);

        // The five purchase-related buttons share inventoryClickListener, which also dispatches by
        // view id.
        payment_button_ok.setOnClickListener(inventoryClickListener);
        payment_button_restore.setOnClickListener(inventoryClickListener);
        payment_button_remove_ads.setOnClickListener(inventoryClickListener);
        payment_button_be_premium.setOnClickListener(inventoryClickListener);
        payment_button_as_partner.setOnClickListener(inventoryClickListener);

        mAppVersion = (TextView) fragmentView.findViewById(R.id.tvAppVersion);
        //Load selected output format
        SharedPreferences sharedPrefs = getActivity().
                getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // With no stored value this reads FILE_FORMAT_AAC, and the default branch below also maps
        // any unknown stored value to the AAC button.
        int selectedOutputPosition = sharedPrefs.
                getInt("FileFormat", AudioShop_Constants.FILE_FORMAT_AAC);/*load default file format*/
        switch (selectedOutputPosition) {
            case AudioShop_Constants.FILE_FORMAT_AAC:
                formatAAC.setChecked(true);
                break;
            case AudioShop_Constants.FILE_FORMAT_WAV:
                formatWav.setChecked(true);
                break;
            case AudioShop_Constants.FILE_FORMAT_MP3:
                formatMP3.setChecked(true);
                break;
            default:
                formatAAC.setChecked(true);
        }

        // Attached only after the saved format has been checked, so restoring the saved state does
        // not write it back.
        selectFileFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // The editor is created once, when the listener is built, and reused; each apply in
            // the switch commits that single change.
            SharedPreferences.Editor openEditor = getActivity().
                    getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radioAAC:
                        openEditor.putInt("FileFormat", AudioShop_Constants.FILE_FORMAT_AAC);
                        openEditor.apply();
                        break;
                    case R.id.radioWav:
                        openEditor.putInt("FileFormat", AudioShop_Constants.FILE_FORMAT_WAV);
                        openEditor.apply();
                        break;
                    case R.id.radioMP3:
                        openEditor.putInt("FileFormat", AudioShop_Constants.FILE_FORMAT_MP3);
                        openEditor.apply();
                        break;
                }
            }
        });

        // The fallback 2 equals neither CHANNEL_IN_STEREO nor CHANNEL_IN_MONO, so with no stored
        // value the switch takes its default branch and checks stereo.
        int loadChannel = sharedPrefs.getInt("AudioChannel", 2);
        switch (loadChannel) {
            case AudioFormat.CHANNEL_IN_STEREO:
                channelSterio.setChecked(true);
                break;
            case AudioFormat.CHANNEL_IN_MONO:
                channelMono.setChecked(true);
                break;
            default:
                channelSterio.setChecked(true);
        }
        // Stores the AudioFormat channel constant itself rather than a button index, so any reader
        // of "AudioChannel" gets a value it can use directly.
        selectAudioChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor openEditor = getActivity().
                    getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radioStereo:
                        openEditor.putInt("AudioChannel", AudioFormat.CHANNEL_IN_STEREO);
                        openEditor.apply();
                        break;
                    case R.id.radioMono:
                        openEditor.putInt("AudioChannel", AudioFormat.CHANNEL_IN_MONO);
                        openEditor.apply();
                        break;
                }
            }
        });
        SharedPreferences prefs = getActivity().
                getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // The button for each theme constant must stay in step with the listener below:
        // themeYellowLeaf pairs with THEME_OCEAN and themeUniCorn with THEME_ORION, while a
        // missing or unknown value falls back to Galaxy.
        int loadTheme = prefs.getInt("Theme", AudioShop_Constants.THEME_GALAXY);
        switch (loadTheme) {
            case AudioShop_Constants.THEME_MAPLE:
                themeMaple.setChecked(true);
                break;
            case AudioShop_Constants.THEME_NOVA:
                themeNova.setChecked(true);
                break;
            case AudioShop_Constants.THEME_OCEAN:
                themeYellowLeaf.setChecked(true);
                break;
            case AudioShop_Constants.THEME_ORION:
                themeUniCorn.setChecked(true);
                break;
            case AudioShop_Constants.THEME_GALAXY:
                themeGalaxy.setChecked(true);
                break;
            default:
                themeGalaxy.setChecked(true);
        }
        // Attached only after the saved theme has been checked; attaching it earlier would make
        // the restore itself call recreate and rebuild the activity every time this view is
        // created.
        selectTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor openEditor = getActivity().
                    getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.themeGalaxy:
                        openEditor.putInt("Theme", AudioShop_Constants.THEME_GALAXY);
                        openEditor.apply();
                        break;
                    case R.id.themeMaple:
                        openEditor.putInt("Theme", AudioShop_Constants.THEME_MAPLE);
                        openEditor.apply();
                        break;
                    case R.id.themeNova:
                        openEditor.putInt("Theme", AudioShop_Constants.THEME_NOVA);
                        openEditor.apply();
                        break;
                    case R.id.themeYellowLeaf:
                        openEditor.putInt("Theme", AudioShop_Constants.THEME_OCEAN);
                        openEditor.apply();
                        break;
                    case R.id.themeFlyingUnicorn:
                        openEditor.putInt("Theme", AudioShop_Constants.THEME_ORION);
                        openEditor.apply();
                        break;
                }
                // Runs after apply, which updates the in-memory preferences at once, so the
                // recreated activity already sees the new theme; it runs for any checked change in
                // this group.
                getActivity().recreate();//recreates main activity, set theme as descired
            }
        });

        // These rows act as buttons; the selected one is marked by giving it the selected_view
        // background.
        audioQualityHigh = (LinearLayout) fragmentView.findViewById(R.id.audioQualityHigh);
        audioQualityMedium = (LinearLayout) fragmentView.findViewById(R.id.audioQualityMedium);
        audioQualityBasic = (LinearLayout) fragmentView.findViewById(R.id.audioQualityBasic);

        //load audio source
        audioSourceDefault = (LinearLayout) fragmentView.findViewById(R.id.audioSourceDefault);
        audioSourceMic = (LinearLayout) fragmentView.findViewById(R.id.audioSourceMic);
        audioSourceCamcorder = (LinearLayout) fragmentView.findViewById(R.id.audioSourceCamcorder);
        audioSourceVoiceRecognition = (LinearLayout) fragmentView.findViewById(R.id.audioSourceVoiceRecognition);

        //set audio quality
        audioQualityHigh.setOnClickListener(mQualityListener);
        audioQualityMedium.setOnClickListener(mQualityListener);
        audioQualityBasic.setOnClickListener(mQualityListener);
        //set audio source listeners
        audioSourceDefault.setOnClickListener(mAudioSourceListener);
        audioSourceMic.setOnClickListener(mAudioSourceListener);
        audioSourceCamcorder.setOnClickListener(mAudioSourceListener);
        audioSourceVoiceRecognition.setOnClickListener(mAudioSourceListener);

        Switch isScreenOn = (Switch) fragmentView.findViewById(R.id.screenOnOff);
        // Restored before the listener is attached, so the initial setChecked is not saved back.
        isScreenOn.setChecked(prefs.getBoolean("ScreenOn", false));
        isScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            SharedPreferences.Editor openEditor = getActivity().
                    getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    openEditor.putBoolean("ScreenOn", true);
                    openEditor.apply();
                    // Setting a CompoundButton to the state it already has does not call its
                    // listener again, so this does not loop.
                    compoundButton.setChecked(true);
                } else {
                    openEditor.putBoolean("ScreenOn", false);
                    openEditor.apply();
                    compoundButton.setChecked(false);
                }
            }
        });

        //Audio device setting
        fragmentView.findViewById(R.id.audio_device_setting_details).setOnClickListener(view -> {
            // Asks the system for an app that shows the audio-effect control panel.
            Intent openAudioService = new Intent();
            openAudioService.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // resolveActivity returns null when no installed app handles the action; in that case
            // the NotifyAudioSetting dialog is shown instead of starting an activity that could
            // not be found.
            if (openAudioService.resolveActivity(getActivity().getPackageManager()) != null) {
                // Request code 10 belongs to this panel only and is separate from RC_REQUEST.
                startActivityForResult(openAudioService, 10);
            } else {
                //handle when device is unable to provide audio setting
                FragmentManager fm = getActivity().getSupportFragmentManager();
                NotifyAudioSetting notifyAudioSetting = NotifyAudioSetting.newInstance();
                notifyAudioSetting.show(fm, "Notify Audio Setting");
            }
        });

        fragmentView.findViewById(R.id.clear_cache_details).setOnClickListener(view -> {
            clearCache();
        });

        // Order matters: each call overwrites the card visibility set by the one before, so for an
        // owner of both remove-ads and the partner item, audioShopPartner runs last and leaves
        // only the gratitude card showing.
        removeAds(getContext());
        premiumUser(getContext());
        audioShopPartner(getContext());
        return fragmentView;
    }

    /**
     * Called before a new source is highlighted, so that exactly one source row is shown as
     * selected.
     */
    private void resetBackgroundAudioSource(){
        audioSourceDefault.setBackgroundResource(R.drawable.button_background);
        audioSourceMic.setBackgroundResource(R.drawable.button_background);
        audioSourceCamcorder.setBackgroundResource(R.drawable.button_background);
        audioSourceVoiceRecognition.setBackgroundResource(R.drawable.button_background);
    }

    private void resetBackgroundAudioQuality(){
        audioQualityHigh.setBackgroundResource(R.drawable.button_background);
        audioQualityMedium.setBackgroundResource(R.drawable.button_background);
        audioQualityBasic.setBackgroundResource(R.drawable.button_background);
    }

    //latest audio source
    private void loadSelectedAudioSource(){
        // Returns when detached, because getActivity is then null. The stored "audioSource" value,
        // or MediaRecorder.AudioSource.DEFAULT when none is stored, picks the row to highlight,
        // and a value other than the four listed highlights none. The method only adds the
        // highlight and clears no other row.
        if(getActivity() == null){return;};
        SharedPreferences sharedPrefs = getActivity().
                getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        int selectedAudioSource = sharedPrefs.getInt("audioSource", MediaRecorder.AudioSource.DEFAULT);
        switch (selectedAudioSource){
            case MediaRecorder.AudioSource.DEFAULT:
                audioSourceDefault.setBackgroundResource(R.drawable.selected_view);
                break;
            case MediaRecorder.AudioSource.MIC:
                audioSourceMic.setBackgroundResource(R.drawable.selected_view);
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                audioSourceCamcorder.setBackgroundResource(R.drawable.selected_view);
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                audioSourceVoiceRecognition.setBackgroundResource(R.drawable.selected_view);
                break;
        }

    }

    private void loadSelectedAudioQuality(){
        // Works like loadSelectedAudioSource for "audioQuality": 64000 selects basic, 128000 (also
        // the fallback when nothing is stored) selects medium and 256000 selects high, and any
        // other value leaves every row plain.
        if(getActivity() == null){return;};
        SharedPreferences sharedPrefs = getActivity().
                getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        int audioQuality = sharedPrefs.getInt("audioQuality", 128000);
        switch (audioQuality){
            case 64000:
                audioQualityBasic.setBackgroundResource(R.drawable.selected_view);
                break;
            case 128000:
                audioQualityMedium.setBackgroundResource(R.drawable.selected_view);
                break;
            case 256000:
                audioQualityHigh.setBackgroundResource(R.drawable.selected_view);
                break;
        }
    }

    /**
     * Returns an empty string when there is no context or when the package lookup fails; otherwise
     * it returns the versionName from the PackageManager with its letters and hyphens removed.
     */
    private static String getAppVersion(Context context) {
        if(context == null) { return ""; }
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Strips every ASCII letter and every hyphen, so "2.1.0-beta" becomes "2.1.0".
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * FragmentInteractionInterface, because the click handlers report to mListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling after dispose is what the mHelper == null checks in setup and in the billing
        // listeners test, so callbacks that arrive after destruction do nothing.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached host; mClickListner checks this field
        // before acting.
        mListener = null;
    }

    /**
     * Purchase buttons start a flow for their SKU, restore re-reads owned items, and OK asks the
     * host, through mListener, to launch "FRG_SETTING".
     */
    private View.OnClickListener inventoryClickListener = (v) -> {
        switch (v.getId()) {
            case R.id.payment_button_remove_ads:
               purchaseItem(SKU_REMOVE_ADS);
                break;
            case R.id.payment_button_ok:
                mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_SETTING");
                break;
            case R.id.payment_button_restore:
                restorePurchase(getContext());
                break;
            case R.id.payment_button_be_premium:
                purchaseItem(SKU_BE_PREMIUM);
                break;
            case R.id.payment_button_lifelong:
                purchaseItem(SKU_JOURNEY_PARTNER);
                break;
        }
    };

    /**
     * Returns when there is no context. It deletes the internal cache directory, then the external
     * one if present; any exception is logged and not rethrown, so a failure part-way leaves the
     * rest in place.
     */
    private void clearCache() {
        if(getContext() == null){ return; }
        Toast.makeText(getContext(),"Clearing cache ...",Toast.LENGTH_SHORT).show();
        try {
            File cacheDir = getContext().getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
            // getExternalCacheDir can return null, for example when shared storage is not
            // available, hence the null check.
            File extCacheDir = getContext().getExternalCacheDir();
            if (extCacheDir != null && extCacheDir.isDirectory()) {
                deleteDir(extCacheDir);
            }
        } catch(Exception e) {
            Log.e(TAG, "Clear Cache " + e);
        }

    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false; a plain file
     * is just deleted.
     */
    private boolean deleteDir(File dir) {
        if(dir == null) return false;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // Also deletes the directory that was passed in once its children are gone, so clearCache
        // removes the cache directories themselves and not only their contents.
        return dir.delete();
    }

    /**
     * Developer payload sent with every purchase flow started by purchaseItem.
     */
    String payload = "AUDIOSHOP_PAYLOAD";

    /**
     * Returns when detached; otherwise it starts the flow on the UI thread with the helper built
     * by the latest onResume or restorePurchase, and the result arrives in
     * mPurchaseFinishedListener.
     */
    private void purchaseItem(String purchaseItem) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            mHelper.launchPurchaseFlow(getActivity(), purchaseItem, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new helper is built on every resume, so prices are loaded again each time the screen
        // comes back.
        setupIabHelper(getContext());
    }

    private void restorePurchase(Context context) {
        // Replaces the helper from onResume with a new one whose inventory result goes to
        // mRestoreInventoryListener instead of the price listener.
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                return;
            }
            // Setup completes asynchronously; the fragment may have been destroyed in the
            // meantime, which nulls mHelper.
            if (mHelper == null) return;
            try {
                // IllegalStateException from queryInventoryAsync is logged and swallowed, so the
                // restore simply does nothing.
                mHelper.queryInventoryAsync(mRestoreInventoryListener);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Got queryInventoryAsync IllegalStateException: " + e.getMessage());
            }
        });
    }

    private void setupIabHelper(Context context) {
        // Same setup sequence as restorePurchase, but the inventory result goes to
        // mGotInventoryListener, which only fills in the prices.
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                return;
            }
            if (mHelper == null) return;
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Got queryInventoryAsync IllegalStateException: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the encrypted SKU_REMOVE_ADS key; a missing key falls back to the encrypted "no", so
     * the cards change only when the stored value decrypts to "yes". That state hides the
     * remove-ads, introduction and restore cards and shows the other upgrades.
     */
    private void removeAds(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "PREFERENCE", Context.MODE_PRIVATE);
        try {
            String result = prefs.getString(AudioShopUtlis.getInstance().encrypt(SKU_REMOVE_ADS),
                    AudioShopUtlis.getInstance().encrypt("no"));
            if (AudioShopUtlis.getInstance().decrypt(result).equals("yes")) {
                //remove ads
                vo_inventory_gratitude.setVisibility(View.VISIBLE);
                vo_inventory_remove_ads.setVisibility(View.GONE);
                vo_inventory_be_premium.setVisibility(View.VISIBLE);
                vo_inventory_as_partner.setVisibility(View.VISIBLE);
                vo_inventory_introduction.setVisibility(View.GONE);
                vo_inventory_restore.setVisibility(View.GONE);
                Log.e(TAG, "Premium user ");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same check for the premium SKU key; it does not touch the be-premium card, so that card
     * keeps whatever visibility it already had.
     */
    private void premiumUser(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "PREFERENCE", Context.MODE_PRIVATE);
        try {
            String result = prefs.getString(AudioShopUtlis.getInstance().encrypt("audiohshop_premium"),
                    AudioShopUtlis.getInstance().encrypt("no"));
            if (AudioShopUtlis.getInstance().decrypt(result).equals("yes")) {
                //remove ads
                vo_inventory_gratitude.setVisibility(View.VISIBLE);
                vo_inventory_remove_ads.setVisibility(View.GONE);
                vo_inventory_as_partner.setVisibility(View.VISIBLE);
                vo_inventory_introduction.setVisibility(View.GONE);
                vo_inventory_restore.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * For the partner SKU every card except gratitude is hidden, the most complete state, and it
     * runs last in onCreateView.
     */
    private void audioShopPartner(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "PREFERENCE", Context.MODE_PRIVATE);
        try {
            String result = prefs.getString(AudioShopUtlis.getInstance().encrypt("audioshop_active_development"),
                    AudioShopUtlis.getInstance().encrypt("no"));
            if (AudioShopUtlis.getInstance().decrypt(result).equals("yes")) {

                vo_inventory_gratitude.setVisibility(View.VISIBLE);
                vo_inventory_remove_ads.setVisibility(View.GONE);
                vo_inventory_be_premium.setVisibility(View.GONE);
                vo_inventory_as_partner.setVisibility(View.GONE);
                vo_inventory_introduction.setVisibility(View.GONE);
                vo_inventory_restore.setVisibility(View.GONE);
                Log.e(TAG, "lifelong user " + false);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each menu row shows its panel in the flipper; the quality and source panels also
     * re-highlight the saved choice, About fills in the version text, and the premium entry opens
     * BillingActivity instead of switching panels.
     */
    private LinearLayout.OnClickListener mClickListner = view -> {
        if (mListener == null) return;
        switch (view.getId()) {
            case R.id.asInventory:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_INVENTORY);
                break;
            case R.id.as_inventory_premium:
                Intent shop = new Intent(getActivity(), BillingActivity.class);
                startActivity(shop);
                break;
            case R.id.output_format:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_FILE_FORMAT);
                break;
            case R.id.audio_quality:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_AUDIO_QUALITY);
                loadSelectedAudioQuality();
                break;
            case R.id.audio_device_setting:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_DEVICE_SETTINGS);
                break;
            case R.id.select_mic_mode:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_MIC_MODE);
                break;
            case R.id.select_audio_source:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_AUDIO_SOURCE);
                loadSelectedAudioSource();
                break;
            case R.id.change_theme:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_THEME);
                break;
            case R.id.clearCache:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_CLEAR_CACHE);
                break;
            case R.id.screen_setting:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_SCREEN_SETTING);
                break;
            case R.id.about:
                mDetailsFlipper.setDisplayedChild(FLIPPER_VIEW_ABOUT);
                mAppVersion.setText(getAppVersion(getContext()));
                break;
        }
    };

    /**
     * Clears all four source rows, highlights the one that was clicked and saves its
     * MediaRecorder.AudioSource constant under "audioSource", which loadSelectedAudioSource reads.
     */
    private LinearLayout.OnClickListener mAudioSourceListener = new LinearLayout.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getActivity() == null){ return; }
            resetBackgroundAudioSource();
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            switch (view.getId()) {
                case R.id.audioSourceDefault:
                    audioSourceDefault.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioSource", MediaRecorder.AudioSource.DEFAULT).apply();
                    break;
                case R.id.audioSourceMic:
                    audioSourceMic.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioSource", MediaRecorder.AudioSource.MIC).apply();
                    break;
                case R.id.audioSourceCamcorder:
                    audioSourceCamcorder.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioSource", MediaRecorder.AudioSource.CAMCORDER).apply();
                    break;
                case R.id.audioSourceVoiceRecognition:
                    audioSourceVoiceRecognition.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioSource", MediaRecorder.AudioSource.VOICE_RECOGNITION).apply();
                    break;
            }
        }
    };

    /**
     * Same pattern for quality: High saves 256000, Medium 128000 and Basic 64000 under
     * "audioQuality", which are the values loadSelectedAudioQuality maps back to rows.
     */
    private LinearLayout.OnClickListener mQualityListener = new LinearLayout.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getActivity() == null){ return; }
            resetBackgroundAudioQuality();
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            switch (view.getId()) {
                case R.id.audioQualityHigh:
                    audioQualityHigh.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioQuality", 256000).apply();
                    break;
                case R.id.audioQualityMedium:
                    audioQualityMedium.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioQuality", 128000).apply();
                    break;
                case R.id.audioQualityBasic:
                    audioQualityBasic.setBackgroundResource(R.drawable.selected_view);
                    prefs.edit().putInt("audioQuality", 64000).apply();
                    break;
            }
        }
    };

    /**
     * Builds a one-button dialog on the UI thread; the OK button has no listener and only
     * dismisses it. It returns when detached.
     */
    private void alert(final String message) {
        if(getActivity() == null){ return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(FragmentAS_Settings.this.getContext());
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                bld.create().show();
            }
        });
    }

    /**
     * Premium and partner both store the "i_am_premium" and "please_no_ads" flags, while
     * remove-ads stores only "please_no_ads"; each key and value is passed through encrypt before
     * storage.
     */
    private void saveMembership(String skuPurchased) {
        if (getActivity() == null) return;
        SharedPreferences.Editor spe = getActivity().getSharedPreferences("PREFERENCE",
                Context.MODE_PRIVATE).edit();
        switch (skuPurchased) {
            case SKU_BE_PREMIUM:
                spe.putString(AudioShopUtlis.getInstance().encrypt("i_am_premium"),
                        AudioShopUtlis.getInstance().encrypt("yes"));
                spe.putString(AudioShopUtlis.getInstance().encrypt("please_no_ads"),
                        AudioShopUtlis.getInstance().encrypt("yes"));
                break;
            case SKU_REMOVE_ADS:
                spe.putString(AudioShopUtlis.getInstance().encrypt("please_no_ads"),
                        AudioShopUtlis.getInstance().encrypt("yes"));
                break;
            case SKU_JOURNEY_PARTNER:
                spe.putString(AudioShopUtlis.getInstance().encrypt("i_am_premium"),
                        AudioShopUtlis.getInstance().encrypt("yes"));
                spe.putString(AudioShopUtlis.getInstance().encrypt("please_no_ads"),
                        AudioShopUtlis.getInstance().encrypt("yes"));
                break;
        }
        // Written for every SKU, listed or not; this is the key that removeAds, premiumUser and
        // audioShopPartner read.
        spe.putString(AudioShopUtlis.getInstance().encrypt(skuPurchased),
                AudioShopUtlis.getInstance().encrypt("yes"));
        spe.apply();
    }

    /**
     * Any failure shows a prompt to use Restore and stops. On success the purchased SKU is saved;
     * the visible cards are not updated here.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                // Handle error
                alert("Already purchased? \nPlease click Restore");
                return;
            }
            switch (purchase.getSku()) {
                case SKU_BE_PREMIUM:
                    saveMembership(SKU_BE_PREMIUM);
                    break;
                case SKU_REMOVE_ADS:
                    saveMembership(SKU_REMOVE_ADS);
                    break;
                case SKU_JOURNEY_PARTNER:
                    saveMembership(SKU_JOURNEY_PARTNER);
                    break;
            }
        }
    };

    /**
     * Only sets the store price text on the three purchase buttons; a SKU missing from the
     * inventory leaves its button text unchanged, and a failed query changes nothing.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                return;
            }
            // Show the store prices on the purchase buttons
            SkuDetails premiumLevelSku = inventory.getSkuDetails(SKU_BE_PREMIUM);
            SkuDetails noAdsLevelSku = inventory.getSkuDetails(SKU_REMOVE_ADS);
            SkuDetails noAdsDiamond = inventory.getSkuDetails(SKU_JOURNEY_PARTNER);

            if (premiumLevelSku != null) {
                payment_button_be_premium.setText(premiumLevelSku.getPrice());
                Log.e(TAG, "");
            }

            if (noAdsLevelSku != null) {
                payment_button_remove_ads.setText(noAdsLevelSku.getPrice());
            }

            if (noAdsDiamond != null) {
                payment_button_as_partner.setText(noAdsDiamond.getPrice());
            }
        }
    };

    /**
     * Checks owned items from highest to lowest tier (partner, then premium, then remove-ads) and
     * handles only the first one found, so someone who owns both premium and remove-ads is
     * restored as premium.
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                return;
            }
            Purchase diamond = inventory.getPurchase(SKU_JOURNEY_PARTNER);
            if (diamond != null) {
                //remove ads
                vo_inventory_gratitude.setVisibility(View.VISIBLE);
                vo_inventory_remove_ads.setVisibility(View.GONE);
                vo_inventory_be_premium.setVisibility(View.GONE);
                vo_inventory_as_partner.setVisibility(View.GONE);
                vo_inventory_introduction.setVisibility(View.GONE);
                vo_inventory_restore.setVisibility(View.GONE);

                // The membership is saved before recreate, so the rebuilt activity reads the
                // restored state.
                saveMembership(SKU_JOURNEY_PARTNER);
                if(getActivity() != null) {
                    getActivity().recreate();
                }
                return;
            }

            Purchase gold = inventory.getPurchase(SKU_BE_PREMIUM);
            if (gold != null) {
                //remove ads
                vo_inventory_gratitude.setVisibility(View.VISIBLE);
                vo_inventory_remove_ads.setVisibility(View.GONE);
                vo_inventory_as_partner.setVisibility(View.VISIBLE);
                vo_inventory_introduction.setVisibility(View.GONE);
                vo_inventory_restore.setVisibility(View.GONE);

                saveMembership(SKU_BE_PREMIUM);
                if(getActivity() != null) {
                    getActivity().recreate();
                }
                return;
            }

            Purchase noAdsLevelSku = inventory.getPurchase(SKU_REMOVE_ADS);
            if (noAdsLevelSku != null) {
                vo_inventory_gratitude.setVisibility(View.VISIBLE);
                vo_inventory_remove_ads.setVisibility(View.GONE);
                vo_inventory_be_premium.setVisibility(View.VISIBLE);
                vo_inventory_as_partner.setVisibility(View.VISIBLE);
                vo_inventory_introduction.setVisibility(View.GONE);
                vo_inventory_restore.setVisibility(View.GONE);

                saveMembership(SKU_REMOVE_ADS);
                if(getActivity() != null) {
                    getActivity().recreate();
                }
            }
        }
    };
}
