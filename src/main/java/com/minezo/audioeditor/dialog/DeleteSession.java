/*
 * Asks whether to delete the editing session and, on Delete, calls deleteEditorSession on the host
 * activity. onAttach takes the host as the listener and onDetach drops it, so the button reaches
 * the host only while the dialog is attached.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

/**
 * Confirms the deletion of the editing session and forwards it to the hosting activity.
 */
public class DeleteSession extends DialogFragment {

    private FragmentInteractionInterface mListener;

    public static DeleteSession newInstance() {

        return new DeleteSession();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_delete_session_message)
                .setPositiveButton(R.string.dlg_delete, (dialog, id) -> mListener.deleteEditorSession())
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without FragmentInteractionInterface fails as soon as the dialog attaches, not
        // later when Delete is pressed.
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
        // Cleared so the dialog keeps no reference to an activity that is going away.
        mListener = null;
    }
}
