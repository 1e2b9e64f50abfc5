/*
 * Asks the user to confirm before the editor is reverted. Revert calls resetEditor on the hosting
 * activity, which onAttach requires to implement FragmentInteractionInterface, and Cancel only
 * closes the dialog.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

public class ResetSession  extends DialogFragment {

    //Interface listner for a callback to reset the Editor
    private FragmentInteractionInterface mListener;
    private static String TAG = "RESETSESSION";

    public static ResetSession newInstance() {

        return new ResetSession();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.revert,  (dialog, id) -> {
                        // mListener is set in onAttach, which runs before onCreateDialog, so it is
                        // present while the dialog can be clicked.
                        mListener.resetEditor();
                })
                .setNegativeButton(R.string.cancel, null);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_confirm_reset, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check fails fast when the fragment is attached, rather than on the Revert tap, if
        // the host lacks the interface.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped on detach so the fragment does not keep the old activity.
        mListener = null;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
