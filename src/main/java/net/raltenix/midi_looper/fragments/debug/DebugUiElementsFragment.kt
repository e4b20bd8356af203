/*
 * Shows a debug screen of the app's button and image-button styles, with some views forced into
 * pressed or selected state so those looks can be compared side by side. onCreate stores the host
 * activity and turns on the options menu, and onCreateView inflates the layout. onStart then calls
 * initUi, but only once the activity reference is set. initUi makes each section title collapse or
 * expand its layout and forces the view states, and the menu item switches night mode through
 * NightModeUtils.
 */
package net.raltenix.midi_looper.fragments.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R
import net.raltenix.midi_looper.utils.NightModeUtils

class DebugUiElementsFragment : Fragment() {

    companion object {
        var TAG: String = "debug_ui_elements_fragment"

        /**
         * Takes no arguments, so the new fragment carries no arguments Bundle.
         */
        fun newInstance(): DebugUiElementsFragment {
            return DebugUiElementsFragment()
        }
    }

    /**
     * Set in onCreate by a nullable cast: it is null when no activity is attached, and a host of
     * another type throws ClassCastException. onStart skips initUi while it is null.
     */
    private var mActivity: MainActivity? = null

    /**
     * Kept from onCreateView, but initUi reaches the layout through requireView() instead.
     */
    private var mRootView: View? = null

    /**
     * Runs from onStart, which comes after onCreateView, so requireView() returns the inflated
     * layout. onStart can run again when the fragment returns to the foreground. Each run replaces
     * the click listeners rather than adding more, and forces the states again.
     */
    private fun initUi() {
        // Title listener for buttons
        requireView().findViewById<TextView>(R.id.buttonsTitle).setOnClickListener {
            // The layout is looked up when the click happens, not when the listener is created.
            toggleLayoutVisibility(requireView().findViewById<LinearLayout>(R.id.buttonsLayout))
        }
        // Title listener for image buttons
        requireView().findViewById<TextView>(R.id.imagesButtonsTitle).setOnClickListener {
            toggleLayoutVisibility(requireView().findViewById<LinearLayout>(R.id.imageButtonsLayout))
        }
        // Title listener for fragments toolbar
        requireView().findViewById<TextView>(R.id.fragmentsToolbarTitle).setOnClickListener {
            toggleLayoutVisibility(requireView().findViewById<LinearLayout>(R.id.fragmentsToolbarLayout))
        }
        // Buttons: force pressed and selected states
        requireView().findViewById<Button>(R.id.buttonPressed)?.isPressed = true
        // The safe calls skip any id that is not in the inflated layout instead of throwing. These
        // states are only a starting point: touching a clickable view that was forced pressed
        // clears its pressed state when the finger is lifted.
        requireView().findViewById<Button>(R.id.buttonSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonDefaultPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonDefaultSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonAccentPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonAccentSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonDangerPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonDangerSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonWarningPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonWarningSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonLinkPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonLinkSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonLinkAccentPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonLinkAccentSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonPillPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonPillSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonPillWarningPressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonPillWarningSelected)?.isSelected = true
        requireView().findViewById<Button>(R.id.buttonOutlinePressed)?.isPressed = true
        requireView().findViewById<Button>(R.id.buttonOutlineSelected)?.isSelected = true
        // These two ImageButtons belong to the fragments toolbar section but are set together with
        // the buttons.
        requireView().findViewById<ImageButton>(R.id.fragmentsToolbarImageButtonLinkPressed)?.isPressed = true
        requireView().findViewById<ImageButton>(R.id.fragmentsToolbarImageButtonLinkSelected)?.isSelected = true
        // Image buttons: force pressed and selected states
        requireView().findViewById<ImageButton>(R.id.imageButtonPressed)?.isPressed = true
        requireView().findViewById<ImageButton>(R.id.imageButtonSelected)?.isSelected = true
        requireView().findViewById<ImageButton>(R.id.imageButtonLinkPressed)?.isPressed = true
        requireView().findViewById<ImageButton>(R.id.imageButtonLinkSelected)?.isSelected = true
        requireView().findViewById<ImageButton>(R.id.imageButtonLinkAccentPressed)?.isPressed = true
        requireView().findViewById<ImageButton>(R.id.imageButtonLinkAccentSelected)?.isSelected = true
    }

    /**
     * Flips only between GONE and VISIBLE. A layout that starts INVISIBLE becomes GONE on the
     * first click and VISIBLE on the second. A null layout is ignored.
     */
    private fun toggleLayoutVisibility(layout: View?) {
        layout?.let {
            it.visibility = if (it.visibility == View.GONE) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the night-mode item would never appear.
        setHasOptionsMenu(true)

        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_debug_ui_elements, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_debug_ui_elements, container, false)
        return mRootView
    }

    /**
     * Returns false in every case, including after the night-mode item is handled, so the
     * selection is never reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentDebugUiElementsActionSwitchNightMode -> {
                NightModeUtils.switchNightTheme(mActivity)
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        // Without a MainActivity host the titles are not wired and the buttons keep their default
        // states.
        if (mActivity == null) return

        initUi()
    }

}
