/*
 * Shows a fixed legal and licensing page, built as an inline HTML string, in a WebView. A floating
 * back button pops the fragment back stack to leave the page.
 */
package com.minezo.audioeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class vo_legal extends Fragment {

    public vo_legal() {
        // Required empty public constructor
    }

     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.legal,container,false );
        WebView webViewCopyrightInfo= (WebView)view.findViewById(R.id.webViewCopyrightInfo);
        FloatingActionButton back = (FloatingActionButton)view.findViewById(R.id.backfromLegal);


        // The page is a single hand-built HTML string, so any change to the legal text is made
        // here rather than in a resource.
        String legalHtml = "<html><body>" +
                "<h4>Legal and Copyright </h4>" +
                "<p> Welcome to VoiceOver!. Thank you downloading our app. We hope " +
                "you love our application. We would appreciate your feedback." +
                "<p><h4>User Permission </h4>" +
                "<p> VoiceOver need your permission to do things like audio processing " +
                "on your recording. You give us permission to our affiliate and trusted " +
                "third parties we work with</p>" +
                "<h4>Software Licenses </h4>" +
                "<p>VoiceOver is Superpowered <br> For more details, please visit <br> " +
                "http://superpowered.com " +

                "</p>" +
                "<h4> Background Score License </h4>" +
                "<p>  Kevin MacLeod (incompetech.com)<br>Licensed under Creative Commons: " +
                "By Attribution 3.0 License <br>" +
                "http://creativecommons.org/licenses/by/3.0/" +
                "</p>" +
                "</body></html>";


        // loadData takes the markup directly with its MIME type and encoding, so no file or
        // network load is involved.
        webViewCopyrightInfo.loadData(legalHtml, "text/html", "UTF-8");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the screen that added this fragment, provided
                // it was added with a back-stack entry.
                getFragmentManager().popBackStack();
            }
        });



        return view;
    }
    /**
     * Adds nothing beyond the framework's own resume handling.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
