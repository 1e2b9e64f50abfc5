/*
 * Shows a message chosen at run time with one OK button that only dismisses. newInstance puts the
 * text in the arguments Bundle and onCreateDialog reads it back, so the message survives
 * recreation of the fragment.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the caller's message with an OK button.
 */
public class Notification extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static Notification newInstance(String message) {
        Notification notification = new Notification();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        notification.setArguments(args);
        return notification;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(requireArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
