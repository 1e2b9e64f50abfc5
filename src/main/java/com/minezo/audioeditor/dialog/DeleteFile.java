/*
 * Asks whether to delete a library file, using the caller's text as the title. The title travels
 * in the arguments Bundle, so it is still there when the fragment is recreated. Delete calls
 * onActivityResult on the target fragment with its request code; Cancel sends nothing.
 */
package com.minezo.audioeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

/**
 * Confirms the deletion of a library file under the caller's title. A yes is returned to the
 * target fragment as RESULT_OK.
 */
public class DeleteFile extends DialogFragment {

    private static final String ARG_TITLE = "title";

    public static DeleteFile newInstance(String title) {
        DeleteFile deleteFile = new DeleteFile();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        deleteFile.setArguments(args);
        return deleteFile;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setMessage(R.string.dlg_delete_file_message)
                .setPositiveButton(R.string.dlg_delete, (dialog, id) ->
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null))
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
