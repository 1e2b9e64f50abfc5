/*
 * Explains one editor action and lets the user switch that explanation off. The click code from
 * newInstance picks both the message and the preference key. OK only dismisses, while the neutral
 * button writes the encrypted key with the encrypted value into the "PREFERENCE" file.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.AudioShop_Constants;
import com.minezo.audioeditor.R;

/**
 * Explains the editor's cut (0), trim (1) or save (2). "Don't show again" stores the encrypted
 * "skip" under the encrypted key that FragmentAS_Editor.promptUsag reads.
 */
public class NotifyPrompt extends DialogFragment {

    private static final String ARG_CLICK_CODE = "clickCode";

    public static NotifyPrompt newInstance(int clickCode) {
        NotifyPrompt notifyPrompt = new NotifyPrompt();
        Bundle args = new Bundle();
        args.putInt(ARG_CLICK_CODE, clickCode);
        notifyPrompt.setArguments(args);
        return notifyPrompt;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message;
        String key;
        // Any code other than cut or trim, not only save, falls through to the save message and
        // key.
        switch (requireArguments().getInt(ARG_CLICK_CODE)) {
            case AudioShop_Constants.PROMPT_CUT_AUDIO:
                message = R.string.dlg_prompt_cut;
                key = "audioCutNotified";
                break;
            // Trace: PROMPT_TRIM_AUDIO gives dlg_prompt_trim and "audioTrimNotified", so the
            // neutral button stores encrypt("audioTrimNotified") mapped to encrypt("skip").
            case AudioShop_Constants.PROMPT_TRIM_AUDIO:
                message = R.string.dlg_prompt_trim;
                key = "audioTrimNotified";
                break;
            default:
                message = R.string.dlg_prompt_save;
                key = "audioSaveNotified";
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.dlg_dont_show_again, (dialog, id) ->
                        requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                .putString(AudioShopUtlis.getInstance().encrypt(key),
                                        AudioShopUtlis.getInstance().encrypt("skip"))
                                .apply());
        return builder.create();
    }
}
