/*
 * Shows a fixed error message from resources with a single OK button that only dismisses it.
 * Nothing is reported back to the caller, and no arguments are read.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Tells the user that an internal error stopped the editor.
 */
public class ErrorRecovery extends DialogFragment {

    public static ErrorRecovery newInstance() {

        return new ErrorRecovery();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_error_recovery_message)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
