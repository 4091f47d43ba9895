/*
 * Base for the app's screen fragments: it gives them their hosting MainActivity, lets them toggle
 * its back arrow, and tells whether two fragments are the same screen by their class.
 */
package com.pelrivo.mobile.android.uil.fragment.base;

import android.app.Fragment;
import android.view.View;

import com.pelrivo.mobile.android.uil.activity.MainActivity;

/**
 * Base of the app's screens.
 */
public class FragmentBase extends Fragment {

    protected View mView;

    public MainActivity getMainActivity() {
        // The cast assumes a MainActivity host; getActivity returns null while the fragment is
        // detached.
        return (MainActivity) getActivity();
    }

    public void toggleBackArrow(boolean show) {
        if (getMainActivity() != null) {
            getMainActivity().toggleBackArrow(show);
        }
    }

    /** The same screen: of the same class. */
    public boolean equalsFragment(FragmentBase other) {
        // Two separate instances of one class count as the same screen.
        return other != null && getClass().equals(other.getClass());
    }
}
