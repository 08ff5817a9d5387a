package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;

/**
 * Fragment providers are used by the fragment utils in order to provide a standard
 * way of creating fragments
 */
public interface FragmentProvider {
    /**
     * Returns the fragment tag that can be used to identify this fragment in the
     * fragment manager.
     */
    String getFragmentTag(int id);

    /**
     * Creates a fragment
     */
    Fragment createFragment(int id);
}
