/*
 * Keeps the action bar's drawer indicator in step with the fragment back stack. setupBackStack
 * refreshes it once right away and then registers a listener that refreshes it on every back stack
 * change, and each call adds one more listener.
 */
package net.raltenix.midi_looper.utils

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.FragmentManager
import net.raltenix.midi_looper.MainActivity

object MainActivityBackStackUtils  {

    // Refresh the state of the drawer indicator, it should be enable only if back stack is empty
    internal fun refreshDrawerIcon(activity: MainActivity?, actionBarDrawerToggle: ActionBarDrawerToggle?) {
        // A null activity counts as an empty back stack.
        val backStackEntryCount = activity?.supportFragmentManager?.backStackEntryCount ?: 0
        // Both branches enable home-as-up and only the drawer indicator differs; turning it off
        // lets the toggle show the up arrow instead of the drawer icon.
        if (backStackEntryCount == 0) {
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            actionBarDrawerToggle?.isDrawerIndicatorEnabled = true
        } else {
            actionBarDrawerToggle?.isDrawerIndicatorEnabled = false
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupBackStack(activity: MainActivity?, actionBarDrawerToggle: ActionBarDrawerToggle?) {
        refreshDrawerIcon(activity, actionBarDrawerToggle)
        activity?.supportFragmentManager?.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                refreshDrawerIcon(activity, actionBarDrawerToggle)
            }
        })
    }
}
