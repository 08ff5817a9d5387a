package app.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Fragment transactions the screens share.
 */
object FragmentHelper {

    /**
     * Adds the fragment into the container view and commits at once.
     */
    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        fragmentManager.beginTransaction()
            .add(containerId, fragment)
            .commit()
    }
}
