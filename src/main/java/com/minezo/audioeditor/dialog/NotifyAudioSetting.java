/*
 * Shows a fixed resource message with one OK button that only dismisses. No arguments are read and
 * nothing is reported back, so deciding when to show it is left to the caller.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Tells the user that the device has no audio-effects panel.
 */
public class NotifyAudioSetting extends DialogFragment {

    public static NotifyAudioSetting newInstance() {

        return new NotifyAudioSetting();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_no_audio_setting)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
