/*
 * Shows the encode progress layout as a dialog the user cannot dismiss. newInstance marks it
 * non-cancelable, and onCreateDialog only sets the inflated view, with no buttons.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Progress shown while a file is encoded; the encode callbacks dismiss it.
 */
public class CustomProgressDialog extends DialogFragment {

    public static CustomProgressDialog newInstance() {
        CustomProgressDialog progressDialog = new CustomProgressDialog();
        // Back presses and outside taps are ignored, so the dialog stays until code dismisses it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_encode_progress, null);
        builder.setView(view);
        return builder.create();
    }
}
