/*
 * Shows eight FAQ entries and switches a ViewFlipper to the answer for whichever entry is tapped.
 * onCreateView inflates the layout, keeps the flipper, and attaches one shared click listener to
 * all eight entries; the listener chooses the child by view id. onAttach requires the host to
 * implement FragmentInteractionInterface and onDetach clears it again, which also turns off taps.
 */
package com.minezo.audioeditor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.minezo.audioeditor.asInterface.FragmentInteractionInterface;

public class FragmentAS_FAQs extends Fragment {

    private FragmentInteractionInterface mListener;

    ViewFlipper mViewFlipper;

    /**
     * Maps faq_N to flipper child N-1; for example, tapping faq_3 shows child 2. Any other id
     * falls through the switch and changes nothing.
     */
    private View.OnClickListener mClickListner =
            view -> {
                // After onDetach the host is null, so late taps are ignored, even though flipping
                // itself never calls the host.
                if (mListener == null) return;
                switch (view.getId()) {
                    case R.id.faq_1:
                        mViewFlipper.setDisplayedChild(0);
                        break;
                    case R.id.faq_2:
                        mViewFlipper.setDisplayedChild(1);
                        break;
                    case R.id.faq_3:
                        mViewFlipper.setDisplayedChild(2);
                        break;
                    case R.id.faq_4:
                        mViewFlipper.setDisplayedChild(3);
                        break;
                    case R.id.faq_5:
                        mViewFlipper.setDisplayedChild(4);
                        break;
                    case R.id.faq_6:
                        mViewFlipper.setDisplayedChild(5);
                        break;
                    case R.id.faq_7:
                        mViewFlipper.setDisplayedChild(6);
                        break;
                    case R.id.faq_8:
                        mViewFlipper.setDisplayedChild(7);
                        break;
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faqs, container, false);

        // Stored in a field because the listener reads it on every tap; it is set before any
        // listener is attached, so no click can see it null.
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.faqs_flipper);

        view.findViewById(R.id.faq_1).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_2).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_3).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_4).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_5).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_6).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_7).setOnClickListener(mClickListner);
        view.findViewById(R.id.faq_8).setOnClickListener(mClickListner);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ignores uri and sends ACTION_CODE_LAUNCH_FRAGMENT with this fragment's tag and a null
     * payload; it does nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(getTag(), AudioShop_Constants.ACTION_CODE_LAUNCH_FRAGMENT, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException when the host lacks the interface, so mListener is
        // only ever null or a real host.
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
        // Dropping the host here keeps the click listener and onButtonPressed from calling into a
        // detached activity.
        mListener = null;
    }

}
