/*
 * Explains missing permissions and asks for them when the user presses OK. newInstance stores the
 * message and the permission names in the arguments. onCreateDialog reads them back and, on OK,
 * passes the stored array to ActivityCompat.requestPermissions for the hosting activity.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.AudioShop_Constants;

/**
 * Tells the user which permissions are missing; OK requests them for the activity, whose
 * onRequestPermissionsResult receives REQUEST_CODE_PERMISSION_BASIC.
 */
public class NotifyPermissionStatus extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";

    public static NotifyPermissionStatus newInstance(String message, String[] permissions) {
        NotifyPermissionStatus notifyPermissionStatus = new NotifyPermissionStatus();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        notifyPermissionStatus.setArguments(args);
        return notifyPermissionStatus;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once here, and the OK lambda uses this same Bundle, so the permissions requested
        // are exactly those given to newInstance.
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, id) ->
                        ActivityCompat.requestPermissions(requireActivity(),
                                args.getStringArray(ARG_PERMISSIONS), AudioShop_Constants.REQUEST_CODE_PERMISSION_BASIC));
        return builder.create();
    }
}
