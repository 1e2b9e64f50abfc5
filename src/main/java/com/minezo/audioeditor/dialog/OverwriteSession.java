package com.minezo.audioeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Confirms that the current session is replaced by a new one.
 * A yes is returned to the target fragment as RESULT_OK.
 */
public class OverwriteSession extends DialogFragment {

    /**
     * The caller must set a target fragment before showing this.
     */
    public static OverwriteSession newInstance() {

        return new OverwriteSession();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dlg_overwrite_session_message)
                .setPositiveButton(R.string.dlg_overwrite, (dialog, id) ->
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null))
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
