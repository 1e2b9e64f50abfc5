/*
 * Asks whether to delete the current recording. Delete passes RESULT_OK with no data to the target
 * fragment, under the request code set with setTargetFragment. Cancel only dismisses, so the
 * target hears nothing when the user says no.
 */
package com.minezo.audioeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Confirms the deletion of the current recording.
 * A yes is returned to the target fragment as RESULT_OK.
 */
public class DeleteRecording extends DialogFragment {

    public static DeleteRecording newInstance() {

        return new DeleteRecording();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_delete_recording_message)
                .setPositiveButton(R.string.dlg_delete, (dialog, id) ->
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null))
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
