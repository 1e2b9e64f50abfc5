/*
 * Landing menu that reports each of five buttons to the host activity as a fragment-launch
 * request. One click listener maps each button id to a target key string ("FRG_LIBRARY",
 * "FRG_RECORD", "FRG_IMPORT", "FRG_SETTING", "FRG_HELP") and calls onFragmentInteraction with
 * ACTION_CODE_LAUNCH_FRAGMENT. The listener comes from onAttach, which throws if the host does not
 * implement FragmentInteractionInterface, and is cleared in onDetach.
 */
package com.minezo.audioeditor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

/**
 * Activities that contain this fragment must implement the
 * {@link FragmentInteractionInterface} interface
 * to handle interaction events.
 */
public class FragmentAS_Landing extends Fragment {

    private FragmentInteractionInterface mListener;


    /**
     * Clicks after onDetach are ignored because mListener is null; ids not listed fall through to
     * default and do nothing.
     */
    private View.OnClickListener mClickListner = (View view)->{
        if(mListener == null)return;
        switch(view.getId()){
            case R.id.AudioShopLibrary:
                mListener.onFragmentInteraction(this.getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_LIBRARY");
                break;
            case R.id.Record:
                mListener.onFragmentInteraction(this.getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_RECORD");
                break;
            case R.id.ImportAudio:
                mListener.onFragmentInteraction(this.getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_IMPORT");
                break;
            case R.id.Settings:
                mListener.onFragmentInteraction(this.getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_SETTING");
                break;
            case R.id.Help:
                mListener.onFragmentInteraction(this.getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, "FRG_HELP");
                break;
            default:
                break;
        }
    };


    public FragmentAS_Landing() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_landing, container, false);

        // All five buttons share one listener, which tells them apart by view id.
        view.findViewById(R.id.Record).setOnClickListener(mClickListner);
        view.findViewById(R.id.ImportAudio).setOnClickListener(mClickListner);
        view.findViewById(R.id.AudioShopLibrary).setOnClickListener(mClickListner);
        view.findViewById(R.id.Settings).setOnClickListener(mClickListner);
        view.findViewById(R.id.Help).setOnClickListener(mClickListner);

        return view;
    }

    /**
     * Sends a launch action with a null target key; the uri argument is unused.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws for hosts that do not implement the interface, so mListener is non-null while
        // attached.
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
        // After detach the click listener's null check turns every click into a no-op.
        mListener = null;
    }

}
