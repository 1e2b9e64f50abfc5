/*
 * Shows a fixed critical-error notice. Its Write button opens an e-mail draft through
 * CollectFeedback.composeEmail with a set subject and body, so the user only picks a mail app and
 * sends; Close just dismisses.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Critical-error notice shown when the effects library failed to load; offers to write to the
 * maker by e-mail.
 */
public class ContactUs extends DialogFragment {

    public static ContactUs newInstance() {

        return new ContactUs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No arguments or listener are used, because the text comes from resources and the draft
        // is fixed, so a recreated dialog loses nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_contact_us_title)
                .setMessage(R.string.dlg_contact_us_message)
                .setPositiveButton(R.string.dlg_contact_us_write, (dialog, id) ->
                        CollectFeedback.composeEmail(this, "Critical error",
                                "The audio effects library failed to load on my device."))
                .setNegativeButton(R.string.dlg_close, null);
        return builder.create();
    }
}
