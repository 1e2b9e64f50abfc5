/*
 * Runs a short chain of rating prompts, each a new UserFeedback whose question and two button
 * labels come from newInstance. The click listener picks the next step by comparing the stored
 * label text. The resource "enjoying" labels lead on to a rating prompt or a feedback prompt. "Ok,
 * sure" opens the store listing, "Ok, why not" opens CollectFeedback, and "No, thanks" or "Not
 * now" just close. The labels live in static fields, so all instances share them and only the
 * latest newInstance call counts.
 */
package com.minezo.audioeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.minezo.audioeditor.R;

public class UserFeedback extends DialogFragment {

    private static String TAG = "UserFeedback";

    TextView tvFeedback;
    Button btnNegative;
    Button btnPositive;
    /**
     * The texts are static and start as empty strings, so a dialog created without newInstance
     * shows blank text and matches no branch in the listener.
     */
    private static String mFeedBack = "";
    private static String mNegative = "";
    private static String mPositive = "";

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch dismisses this dialog before showing the next, and the next newInstance
            // call overwrites the static labels this instance also reads.
            switch (v.getId()) {
                case R.id.userNegative:
                    // equalsIgnoreCase lets the label passed to newInstance differ from the
                    // resource string in case only.
                    if (mNegative.equalsIgnoreCase(getResources().getString(R.string.enjoying_as_no))) {
                        dismiss();
                        // Example: a no to "enjoying" stores "Not now" and "Ok, why not", so the
                        // next positive tap reaches the CollectFeedback branch and the next
                        // negative tap just closes.
                        UserFeedback.newInstance("Would you mind giving us some feedback?"
                                ,"Not now", "Ok, why not")
                                .show(getFragmentManager(), "User Feedback");
                    }
                    else if (mNegative.equalsIgnoreCase("No, thanks")) {
                        dismiss();
                    }
                    else if (mNegative.equalsIgnoreCase("Not now")) {
                        dismiss();
                    }
                    break;
                case R.id.userPositive:
                    if (mPositive.equalsIgnoreCase(getResources().getString(R.string.enjoying_as_yes))) {
                        dismiss();
                        // Example: a yes to "enjoying" stores "No, thanks" and "Ok, sure", so the
                        // next positive tap reaches rateVoiceOver.
                        UserFeedback.newInstance("How about a rating on the Play Store, then?"
                                ,"No, thanks", "Ok, sure")
                                .show(getFragmentManager(), "User Feedback");
                    }
                    else if (mPositive.equalsIgnoreCase("Ok, sure")) {
                        dismiss();
                        rateVoiceOver();
                    }
                    else if (mPositive.equalsIgnoreCase("Ok, why not")) {
                        dismiss();
                        CollectFeedback.newInstance().show(getFragmentManager(), "Collect Feedback");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static UserFeedback newInstance(String feedback, String negative, String positive) {

        mFeedBack = feedback;
        mNegative = negative;
        mPositive = positive;
        return new UserFeedback();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_user_feedback, null);

        tvFeedback = view.findViewById(R.id.inputFeedback);
        btnNegative = view.findViewById(R.id.userNegative);
        btnPositive = view.findViewById(R.id.userPositive);

        tvFeedback.setText(mFeedBack);
        btnNegative.setText(mNegative);
        btnPositive.setText(mPositive);

        btnNegative.setOnClickListener(btnListener);
        btnPositive.setOnClickListener(btnListener);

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

    public void rateVoiceOver() {
        // The market: scheme is tried first, and the two flags open the store in a separate
        // document task.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        goToMarket.addFlags(flags);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no app handles market: links, the web listing for the same package id is opened
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        // Reached only after one of the two startActivity calls returns without throwing.
        appReviewDone();
    }

    /**
     * Marks the review as done by storing -1 under "SaveCount"; apply writes it asynchronously.
     */
    private void appReviewDone() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sEditor  = sharedPreferences.edit();
        sEditor.putInt("SaveCount",-1);
        sEditor.apply();
    }
}
