/*
 * Builds the help screen, where each of six icons starts an outside action or asks the host for
 * another screen. Contact opens an email chooser through composeEmail. The Facebook, website and
 * YouTube icons fire ACTION_VIEW intents and show a toast when no app can open them. FAQ asks the
 * host to open the FAQ fragment, and rate shows a UserFeedback dialog. The host must implement
 * FragmentInteractionInterface; onAttach enforces this and onDetach clears it.
 */
package com.minezo.audioeditor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;
import com.minezo.audioeditor.dialog.UserFeedback;

import java.util.Objects;

public class FragmentAS_Help extends Fragment {
    private static String TAG = "HELP";

    private FragmentInteractionInterface mListener;
    Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vo_fragment_help, container, false);
        inflater.inflate(R.layout.fragment_faqs, container, false);
        ImageView contactUs =  (ImageView) view.findViewById(R.id.contact_us);
        ImageView visitFb =  (ImageView) view.findViewById(R.id.visitfb);
        ImageView faq =  (ImageView) view.findViewById(R.id.faq);
        ImageView visitWebsite =  (ImageView) view.findViewById(R.id.visit_website);
        ImageView visitYoutube =  (ImageView) view.findViewById(R.id.visit_youtube);
        ImageView rateUs =  (ImageView) view.findViewById(R.id.rate_audioshop);

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subject and body are fixed text, and composeEmail encodes both into the mailto
                // address.
                composeEmail("Feedback", "Thanks for sending your valuable feedback.");
            }
        });

        visitFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                // First tries the page address from AudioShopUtlis; resolveActivity checks for a
                // handler before startActivity, so this path never throws
                // ActivityNotFoundException.
                String facebookUrl = AudioShopUtlis.getInstance().getFacebookPageURL(getActivity());
                facebookIntent.setData(Uri.parse(facebookUrl));
                // requireNonNull makes a missing activity fail here with a NullPointerException
                // instead of deeper inside the intent lookup.
                PackageManager packageManager = Objects.requireNonNull(getActivity()).getPackageManager();
                if (facebookIntent.resolveActivity(packageManager) != null) {
                    startActivity(facebookIntent);
                } else {
                    // Nothing handles the first address, so it falls back to FACEBOOK_URL, and it
                    // shows a toast only if that has no handler either.
                    facebookIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(AudioShop_Constants.FACEBOOK_URL));
                    if (facebookIntent.resolveActivity(packageManager) != null) {
                        startActivity(facebookIntent);
                    } else {
                        Toast.makeText(getContext(), "Can't open Facebook page!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps after onDetach do nothing because there is no host to ask.
                if(mListener == null) return;
                // Sends its own tag as the sender and FRAGMENT_FAQS as the payload that names the
                // fragment to open.
                mListener.onFragmentInteraction(getTag(),AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT,AudioShop_Constants.FRAGMENT_FAQS);
            }
        });
        visitWebsite.setOnClickListener(v -> {
                Uri uri = Uri.parse("https://www.maker.example");
                // Unlike the Facebook path, this skips resolveActivity and catches
                // ActivityNotFoundException instead; either way the user gets a toast when no app
                // can open the link.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "Can't open website!", Toast.LENGTH_SHORT).show();
                }
        });
        visitYoutube.setOnClickListener(v -> {
              Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
              youtubeIntent.setData(Uri.parse("https://www.youtube.com/channel/SAMPLE_CHANNEL_ID"));
              // Uses the same catch-and-toast pattern as the website icon.
              try {
                  startActivity(youtubeIntent);
              } catch (ActivityNotFoundException e) {
                  Toast.makeText(getContext(), "Can't open YouTube channel!", Toast.LENGTH_SHORT).show();
              }
        });
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getResources().getString(R.string.enjoying_as);
                String negativeText = getResources().getString(R.string.enjoying_as_no);
                String positiveText = getResources().getString(R.string.enjoying_as_yes);
                // The three texts come from string resources, so they follow the device language;
                // the dialog is shown through the activity's fragment manager under the tag "User
                // Feedback".
                UserFeedback.newInstance(title, negativeText, positiveText)
                        .show(getActivity().getSupportFragmentManager(), "User Feedback");
            }
        });
        return view;
    }


    /**
     * Builds a mailto URI with subject and body as query parameters. Uri.encode percent-encodes
     * each part, so "Feedback" stays as it is while each space in the body becomes %20.
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
     */
    private void composeEmail(String subject, String message){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode("feedback@maker.example") +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(message);
        Uri uri = Uri.parse(uriText);

        intent.setData(uri);
        startActivity(Intent.createChooser(intent, "Send Feedback ..."));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ignores uri and asks the host for ACTION_CODE_LAUNCH_FRAGMENT with a null payload; it does
     * nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT,null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host lacks the interface, so the FAQ click handler can call
        // mListener without a cast check.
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
        // Clearing the host makes the FAQ handler and onButtonPressed return early after detach.
        mListener = null;
    }
}
