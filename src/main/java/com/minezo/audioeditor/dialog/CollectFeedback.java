/*
 * Shows a feedback dialog with a text field and turns a non-empty entry into an e-mail draft.
 * onCreateDialog inflates the layout and wires Send to composeEmail. composeEmail, which ContactUs
 * also calls, builds a mailto URI and starts a chooser from the given fragment.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.minezo.audioeditor.R;

/**
 * Takes the user's feedback and sends it by e-mail; an empty text sends nothing.
 */
public class CollectFeedback extends DialogFragment {

    public static CollectFeedback newInstance() {

        return new CollectFeedback();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // No parent is passed because the AlertDialog supplies the container once setView is
        // called.
        View view = inflater.inflate(R.layout.dialog_collect_feedback, null);
        EditText etFeedback = view.findViewById(R.id.dlgFeedbackText);

        builder.setTitle(R.string.dlg_feedback_title)
                .setView(view)
                .setPositiveButton(R.string.dlg_send, (dialog, id) -> {
                    // Trimmed first, so text of only spaces or newlines counts as empty and no
                    // draft opens.
                    String feedback = etFeedback.getText().toString().trim();
                    if (!feedback.isEmpty())
                        composeEmail(this, "Feedback", feedback);
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    // As FragmentAS_Help.composeEmail: a mailto chooser addressed to the maker.
    static void composeEmail(Fragment fragment, String subject, String message) {
        // ACTION_SENDTO with a mailto URI matches mail apps rather than every share target.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Each part is percent-encoded, so a body such as "a & b" becomes "a%20%26%20b" and cannot
        // end the body early or start a new query field.
        String uriText = "mailto:" + Uri.encode("feedback@maker.example") +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(message);
        intent.setData(Uri.parse(uriText));
        fragment.startActivity(Intent.createChooser(intent, "Send Feedback ..."));
    }
}
