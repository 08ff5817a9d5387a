package com.gallavio.android.activities;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gallavio.zefiro.R;

/**
 * Utility methods to manage fragments that are attached, added, removed or shown/hidden
 */
public class FragmentUtils {
    /**
     * Commits the change to the activity
     */
    private static void commitTransaction(FragmentTransaction transaction) {
        transaction.commit();
    }

    /**
     * Finds the fragment with the provided tag.
     *
     * @param activity
     * @param tag
     */
    public static Fragment findFragment(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        return findFragmentByTag(fm, tag);
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    /**
     * Removes a fragment
     * @param activity
     * @param fragment
     */
    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        commitTransaction(transaction);
    }



    /**
     * Removes the fragment that has the provided tag in the fragment manager, if any
     * @param fragmentManager
     * @param transaction
     * @param tag The tag the fragment is identified with
     */
    private static void removeFragmentByTag(FragmentManager fragmentManager, FragmentTransaction transaction, String tag) {
        // Does nothing when no fragment has the tag.
        Fragment fragment = findFragmentByTag(fragmentManager, tag);
        if (fragment != null) {
            transaction.remove(fragment);
        }
    }
    
    /**
     * Attaches a fragment
     * @param activity
     * @param fragment
     */
    public static void attachFragment(FragmentActivity activity, Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.attach(fragment);
        commitTransaction(transaction);
    }

    /**
     * Reuses the fragment registered under the provider tag if there is one. Otherwise it creates
     * it and adds it to common_fragmentcontainer under that tag. A is applied in both cases.
     */
    public static Fragment showFragment(int id, FragmentProvider provider, FragmentActivity parent) {
        // Get the tag of the new fragment in order to find it in the fragment manager
        String newFragmentTag = provider.getFragmentTag(id);
        // Check if the fragment is available
        Fragment newFragment = findFragment(parent, newFragmentTag);
        // Get fragment manager and begin transaction
        FragmentManager fragmentManager = parent.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (newFragment == null) {
            newFragment = provider.createFragment(id);
            fragmentTransaction.add(R.id.common_fragmentcontainer, newFragment, newFragmentTag);
        }

        fragmentTransaction.show(newFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitTransaction(fragmentTransaction);
        return newFragment;
    }

    /**
     * Starts a fragment transaction to switch a fragment
     * @return The fragment that is now the content fragment
     */
    public static Fragment switchFragment(FragmentProvider provider, FragmentActivity parent, Fragment contentFragment,
                                          int active, boolean addToBackStack) {
        // Get the tag of the content fragment that should be active and create if
        // it doesnt already exist
        String contentFragmentTag = provider.getFragmentTag(active);

        // If the current fragment already has the target tag, no transaction is made and that
        // fragment is returned.
        String previousContent = null;
        if (contentFragment != null) {
            previousContent = contentFragment.getTag();
            if (previousContent != null && previousContent.equals(contentFragmentTag)) {
                return contentFragment;
            }
        }

        // Look for a new content fragment in the support fragment manager
        contentFragment = findFragment(parent, contentFragmentTag);
        // Captured before creation, because contentFragment is non-null afterwards.
        final boolean fragmentCreated = (contentFragment == null); // flag to indicate whether we have to create the content fragment
        if (contentFragment == null) {
            contentFragment = provider.createFragment(active);
        }

        // Get the fragment manager of the support package
        FragmentManager fragmentManager = parent.getSupportFragmentManager();

        // add transition
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Remove the previous content fragment
        if (!TextUtils.isEmpty(previousContent)) {
            removeFragmentByTag(fragmentManager, fragmentTransaction, previousContent);
        }

        if (fragmentCreated) {
            // New fragments are added under the provider tag so later calls find and reuse them.
            fragmentTransaction.add(R.id.common_fragmentcontainer, contentFragment, contentFragmentTag);
        } else {
            fragmentTransaction.show(contentFragment);
        }

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            // The back stack entry has no name.
            fragmentTransaction.addToBackStack(null);
        }
        commitTransaction(fragmentTransaction);
        // Execute the pending transactions immediately
        fragmentManager.executePendingTransactions();
        // The returned fragment becomes the caller's new contentFragment.
        return contentFragment;
    }
}
