/*
 * A pattern settings screen opened in one of three modes, create, update or duplicate, passed with
 * a pattern index through the arguments. onCreate reads both values, and a negative index forces
 * create mode. The mode then picks the toolbar title in onResume, which of the two menu actions is
 * visible, and, in onStart, whether the close button is hidden. refreshMenu runs from
 * onCreateOptionsMenu, so it sees the mode already set in onCreate.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class PatternSettingsFragment : Fragment() {
    companion object {
        const val TAG = "pattern_settings_fragment"
        const val ARG_ACTION = "action"
        const val ACTION_CREATE = 0
        const val ACTION_UPDATE = 1
        const val ACTION_DUPLICATE = 2
        const val ARG_PATTERN_INDEX = "patternIndex"

        /**
         * action should be one of the ACTION_ constants; patternIndex may be negative to mean no
         * existing pattern.
         */
        fun newInstance(action: Int, patternIndex: Int): PatternSettingsFragment {
            val fragment = PatternSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARG_PATTERN_INDEX, patternIndex)
            fragment.arguments = args
            return fragment
        }
    }

    private var rootView: View? = null
    private var mainActivity: MainActivity? = null
    private var menu: Menu? = null
    private var action = ACTION_CREATE
    /**
     * Stays -1 only when the fragment has no arguments at all.
     */
    private var patternIndex: Int = -1


//  MENU

    private fun refreshMenu() {
        // Nothing to update until onCreateOptionsMenu has stored the menu.
        menu?: return
        val duplicate = menu?.findItem(R.id.fragmentSequenceSettingsActionDuplicate)
        // Duplicate is shown only in duplicate mode and add only in create mode, so update mode
        // shows neither.
        duplicate?.isVisible = action == ACTION_DUPLICATE
        val duplicateView = duplicate?.actionView
        val duplicateButton = duplicateView?.findViewById<Button>(R.id.action_item_button)
        duplicateButton?.text = getString(R.string.duplicate)

        val addSequence = menu?.findItem(R.id.fragmentSequenceSettingsActionAddSequence)
        addSequence?.isVisible = action == ACTION_CREATE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequence_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fragmentSequenceSettingsActionAddSequence -> true
            R.id.fragmentSequenceSettingsActionDuplicate -> true
            else -> false
        }
    }


// LIFECYCLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Bundle.getInt returns 0 for a missing key, which equals ACTION_CREATE, so a bundle
        // without an action also falls back to create.
        action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
        // A bundle without the index key yields 0, not -1, so such a fragment is not forced into
        // create mode.
        patternIndex = arguments?.getInt(ARG_PATTERN_INDEX) ?: -1

        // An update or duplicate with index -1 has no pattern to work on, so it is treated as
        // create.
        if (patternIndex < 0) {
            action = ACTION_CREATE
        }

        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_pattern_settings, container, false)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        var title = getString(R.string.add_sequence)
        // The title reads the project's edit sequence, not the pattern at patternIndex.
        val pattern = mainActivity?.midiProject?.editSequence
        if (action == ACTION_UPDATE) {
            // Joins the sequence label and the word for pattern through the
            // separator_string_dash_string format; a missing project gives a null label.
            title = getString(R.string.separator_string_dash_string, pattern?.label, getString(R.string.pattern))
        } else if (action == ACTION_DUPLICATE) {
            title = getString(R.string.duplicate_sequence)
        }
        // Passes null as the second argument and only the chosen title string.
        MainActivityToolbarUtils.refreshTitle(mainActivity, null, title)
    }

    override fun onStart() {
        super.onStart()

        // The id comes from the filedialog module's R class, not this app's.
        val closeButton = rootView?.findViewById<Button>(net.raltenix.filedialog.R.id.closeButton)
        // Only create mode keeps the close button visible.
        if (action != ACTION_CREATE && closeButton != null) {
            closeButton.visibility = View.GONE
        }
    }
}
