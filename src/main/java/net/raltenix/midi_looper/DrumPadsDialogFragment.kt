/*
 * Shows a dialog with plus and minus buttons that change the drum pad grid's width and height,
 * which are stored on the activity's MIDI project. onCreateDialog inflates the layout and keeps it
 * in mRootView. onStart runs after it, looks up the text views and wires the four buttons. Each
 * click keeps the size between 1 and 10, writes it back to drumPadsMap, updates the shown numbers
 * and calls refreshPads so the pads screen is laid out again.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment

class DrumPadsDialogFragment : AppCompatDialogFragment() {

    /**
     * Host activity, cast once in onCreate. Every later read or write of the project goes through
     * it, so with no activity the size writes and the pad refresh do nothing.
     */
    private var mActivity: MainActivity? = null

    private var mRootView: ViewGroup? = null

    /**
     * These are kept as fields because the click listeners of both dimensions update them after
     * onStart has returned.
     */
    private var mWidthTextView: TextView? = null
    private var mHeightTextView: TextView? = null

    companion object {
        const val TAG = "drum_pads_dialog_fragment"

        fun newInstance(): DrumPadsDialogFragment {
            return DrumPadsDialogFragment()
        }
    }

    /**
     * Finds the pads fragment by its tag and rebuilds its layout from the new size. If that
     * fragment is not attached, nothing happens.
     */
    private fun refreshPads() {
        val drumPadsFragment: DrumPadsFragment? = mActivity?.supportFragmentManager
            ?.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
        drumPadsFragment?.initPadsLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(context)

        mRootView = View.inflate(activity, R.layout.dialog_fragment_drum_pads, null) as ViewGroup

        alertDialogBuilder.setView(mRootView)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.setTitle(getString(R.string.drum_pads_settings))

        return alertDialog
    }

    override fun onStart() {
        super.onStart()

        // widthTextView

        mWidthTextView = mRootView?.findViewById(R.id.widthTextView)

        mWidthTextView?.text = mActivity?.midiProject?.drumPadsMap?.padsWidth.toString()

        // widthMinusImageButton

        val widthMinusImageButton = mRootView?.findViewById(
            R.id.widthMinusImageButton
        ) as ImageButton?

        widthMinusImageButton?.setOnClickListener {
            // With no project the width falls back to 0, which the lower-bound check below leaves
            // unchanged.
            var width = mActivity?.midiProject?.drumPadsMap?.padsWidth ?: 0

            // The lower bound is 1. With width 1 a click keeps 1, and with width 3 it becomes 2.
            if (width > 1) {
                width--
            }

            mActivity?.midiProject?.drumPadsMap?.padsWidth = width

            mWidthTextView?.text = width.toString()

            refreshPads()
        }

        // widthPlusImageButton

        val widthPlusImageButton = mRootView?.findViewById(
            R.id.widthPlusImageButton
        ) as ImageButton?

        widthPlusImageButton?.setOnClickListener {
            var width = mActivity?.midiProject?.drumPadsMap?.padsWidth ?: 0

            // The upper bound is 10. With width 10 a click keeps 10, and with width 4 it becomes
            // 5.
            if (width < 10) {
                width++
            }

            mActivity?.midiProject?.drumPadsMap?.padsWidth = width

            mWidthTextView?.text = mActivity?.midiProject?.drumPadsMap?.padsWidth.toString()
            // mHeightTextView is assigned further down in onStart, but this listener only runs on
            // a click after onStart has finished, so the field is set by then.
            mHeightTextView?.text = mActivity?.midiProject?.drumPadsMap?.padsHeight.toString()

            refreshPads()
        }

        // heightTextView

        mHeightTextView = mRootView?.findViewById(R.id.heightTextView)

        mHeightTextView?.text = mActivity?.midiProject?.drumPadsMap?.padsHeight.toString()

        // heightMinusImageButton

        val heightMinusImageButton = mRootView?.findViewById(
            R.id.heightMinusImageButton
        ) as ImageButton?

        heightMinusImageButton?.setOnClickListener {
            var height = mActivity?.midiProject?.drumPadsMap?.padsHeight ?: 0

            // Same lower bound as the width: height 1 stays 1.
            if (height > 1) {
                height--
            }

            mActivity?.midiProject?.drumPadsMap?.padsHeight = height

            mWidthTextView?.text = mActivity?.midiProject?.drumPadsMap?.padsWidth?.toString()
            mHeightTextView?.text = height.toString()

            refreshPads()
        }

        // heightPlusImageButton

        val heightPlusImageButton = mRootView?.findViewById(
            R.id.heightPlusImageButton
        ) as ImageButton?

        heightPlusImageButton?.setOnClickListener {
            var height = mActivity?.midiProject?.drumPadsMap?.padsHeight ?: 0

            // Same upper bound as the width: height 10 stays 10.
            if (height < 10) {
                height++
            }

            mActivity?.midiProject?.drumPadsMap?.padsHeight = height

            mHeightTextView?.text = height.toString()

            refreshPads()
        }
    }
}
