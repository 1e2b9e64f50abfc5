/*
 * Asks the user what to do with an editor session left for recovery, whose paths sit under
 * "recovery_editor_base_input" and "recovery_editor_input" in the private "PREFERENCE" store. Edit
 * runs reoverEditor, which checks that both stored paths are set and that both files exist.
 * Discard clears the recovery flag through AudioShopUtlis and blanks the stored entries. Save
 * reads the stored input path into fileToSave. newInstance keeps its argument in a static field
 * rather than in fragment arguments, so the value is shared by every instance and has to be set
 * before the dialog is shown.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.AudioShopUtlis;
import com.minezo.audioeditor.R;
import com.minezo.audioeditor.asInterface.vo_Main_Activity_Interface;

import java.io.File;

public class RecoverSession extends DialogFragment {

    private static vo_Main_Activity_Interface voListner;
    private static String TAG = "RECOVERSESSION";
    private static int mSession;

    /**
     * The session number goes into a static field, so a later call overwrites it for any instance
     * already showing.
     */
    public static RecoverSession newInstance(int session) {
        mSession = session;
        return new RecoverSession();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        reoverEditor();
                    }
                })
                .setNeutralButton("Discard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Discard resets state in order: the recovery flag first, then both stored
                        // paths and the headset flag; apply writes asynchronously, so the dialog
                        // closes without waiting for the disk.
                        AudioShopUtlis.getInstance().setEditorRecovery(getActivity(), false);
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sEditor = sharedPreferences.edit();
                        // In SharedPreferences a null value removes the key, so later reads get
                        // their default of null.
                        sEditor.putString("recovery_editor_base_input", null);
                        sEditor.putString("recovery_editor_input", null);
                        sEditor.putBoolean("background_record_Headset", false);
                        sEditor.apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        // Only the edited input path is read here; the base input entry is left in
                        // preferences.
                        fileToSave = sharedPreferences.getString("recovery_editor_input", null);
                        dialog.dismiss();
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_confirm_recover, null);
        builder.setView(view);
        return builder.create();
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

    String fileToSave;

    /**
     * Recovery fails, with a toast and a dismiss, when either path is missing from preferences or
     * either file is gone from disk; when both files exist the method returns without further
     * action.
     */
    private void reoverEditor() {
        String baseInput;
        String input;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        baseInput = sharedPreferences.getString("recovery_editor_base_input", null);
        input = sharedPreferences.getString("recovery_editor_input", null);
        // The null checks come first because new File(null) throws a NullPointerException.
        if (input != null && baseInput != null) {
            if (!new File(input).exists()
                    || !new File(baseInput).exists()) {
                Toast.makeText(getContext(), "Session recovery failed!"
                        , Toast.LENGTH_SHORT).show();
                dismiss();
            }
        } else {
            Toast.makeText(getContext(), "Session recovery failed!"
                    , Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
