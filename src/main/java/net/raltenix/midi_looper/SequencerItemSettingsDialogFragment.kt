/*
 * A dialog that adds, duplicates or edits one sequencer item by picking a sequence from a spinner
 * and stepping a loop count. onCreate reads the action and the item position from the arguments
 * and builds a working copy. In create and duplicate modes the inputs edit that copy until addItem
 * inserts it. In update mode each change goes straight to the project through its setter methods.
 * Views are looked up only in onStart, after onCreateDialog has inflated the layout. Holding a
 * loop button posts RptUpdater, which keeps stepping until a touch up or cancel clears the flag.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.midi_project.MidiProjectSequencerItem

class SequencerItemSettingsDialogFragment : DialogFragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    private var action = ACTION_CREATE
    /**
     * A value of -1 means no position came from the arguments; it decides newItemPosition and the
     * project entry that update mode writes to.
     */
    private var itemPosition = - 1
    private var item: MidiProjectSequencerItem? = null
    /**
     * The index where addItem inserts the item: 0 when there is no source position, otherwise one
     * past it, so a source at 3 gives 4.
     */
    private var newItemPosition = 0
    /**
     * The working copy that create and duplicate modes edit; update mode reads item instead and
     * never changes this copy.
     */
    private var newSequencerItem: MidiProjectSequencerItem? = null
    private val repeatUpdateHandler = Handler()
    /**
     * Only one of these two flags is meant to be set at a time; RptUpdater checks increment first.
     */
    private var mAutoIncrement = false
    private var mAutoDecrement = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        if (arguments != null) {
            action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
            itemPosition = arguments?.getInt(ARGS_ITEM_POSITION) ?: - 1
            item = mActivity?.midiProject?.sequencer?.getItem(itemPosition)
            // addItem passes the copy's fields to addItemAt, not the object itself.
            newSequencerItem = item?.deepClone()
            if (itemPosition >= 0) {
                newItemPosition = itemPosition + 1
            }
        }
        // Any path that finds no item still gets a fresh working copy with a loop count of 1, so
        // the inputs always have something to edit.
        if (newSequencerItem == null) newSequencerItem = MidiProjectSequencerItem(- 1, 1, null, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_sequencer_item_settings, null)
        builder.setView(mRootView)
        val dialog = builder.create()
        var title = getString(R.string.add_item)
        // Create is the default title; only update and duplicate override it.
        if (action == ACTION_UPDATE) {
            title = getString(R.string.item_settings)
        } else if (action == ACTION_DUPLICATE) {
            title = getString(R.string.duplicate_item)
        }
        dialog.setTitle(title)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the listeners and the spinner adapter are rebuilt whenever the
        // dialog starts again.
        initInputs()
    }

    override fun onDestroy() {
        // A button still held when the dialog goes would keep the updater running.
        repeatUpdateHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun addItem() {
        if (mActivity != null && mActivity!!.midiProject != null) {
            val sequencer = mActivity!!.midiProject!!.sequencer
            // The 0 and 1 fallbacks apply only if the copy is null, which onCreate prevents.
            sequencer?.addItemAt(
                newItemPosition,
                if (newSequencerItem?.sequenceId != null) newSequencerItem!!.sequenceId else 0,
                if (newSequencerItem?.numberOfLoop != null) newSequencerItem!!.numberOfLoop else 1,
                newSequencerItem?.fillBreakNumbers,
                newSequencerItem?.fillEndNumbers
            )
        }
        // The item list is found by tag; if that fragment is not attached, nothing is refreshed
        // and the dialog still closes.
        val sequencerFragment =
            activity?.supportFragmentManager?.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
        sequencerFragment?.refreshItemList()
        dismiss()
    }

    private fun initInputs() {
        val newItemButtonsLayout = mRootView?.findViewById<View>(R.id.newItemButtonsLayout)
        // Insert buttons appear only when the dialog creates an item; in update mode every change
        // has already been saved.
        if (newItemButtonsLayout != null) newItemButtonsLayout.visibility =
            if (action == ACTION_CREATE || action == ACTION_DUPLICATE) View.VISIBLE else View.GONE
        val addButton = mRootView?.findViewById<View>(R.id.addButton)
        // The add and duplicate buttons run the same addItem; the action only decides which one is
        // visible.
        if (addButton != null) addButton.setOnClickListener { addItem() }
        if (addButton != null) addButton.visibility =
            if (action == ACTION_CREATE) View.VISIBLE else View.GONE
        val duplicateButton = mRootView?.findViewById<View>(R.id.duplicateButton)
        if (duplicateButton != null) duplicateButton.setOnClickListener { addItem() }
        if (duplicateButton != null) duplicateButton.visibility =
            if (action == ACTION_DUPLICATE) View.VISIBLE else View.GONE
        initSequenceSpinner()
        initLoopInputs()
    }

    private fun initLoopInputs() {
        val itemLoopMinusButton = mRootView?.findViewById<ImageButton>(R.id.itemLoopMinusButton)
        itemLoopMinusButton?.setOnClickListener { decrementLoop() }
        itemLoopMinusButton?.setOnLongClickListener {
            mAutoDecrement = true
            repeatUpdateHandler.post(RptUpdater())
            // Returning false leaves the long press unconsumed, so the view's click handling still
            // runs when the button is released.
            false
        }
        // Returning false lets the button keep its normal handling; this listener only clears the
        // flag, and RptUpdater stops at its next run.
        itemLoopMinusButton?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (mAutoDecrement) {
                    mAutoDecrement = false
                }
            }
            false
        }
        val itemLoopPlusButton = mRootView?.findViewById<ImageButton>(R.id.itemLoopPlusButton)
        itemLoopPlusButton?.setOnClickListener { incrementLoop() }
        itemLoopPlusButton?.setOnLongClickListener {
            mAutoIncrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        }
        itemLoopPlusButton?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (mAutoIncrement) {
                    mAutoIncrement = false
                }
            }
            false
        }
        refreshLoopTextView()
    }

    // Keeps stepping the loop count while a loop button is held down
    private inner class RptUpdater : Runnable {
        /**
         * Each run posts a new updater only while a flag is still set, so clearing the flag ends
         * the chain; at 50 ms that is about 20 steps per second.
         */
        override fun run() {
            if (mAutoIncrement) {
                incrementLoop()
                repeatUpdateHandler.postDelayed(RptUpdater(), LOOP_BUTTON_DELAY)
            } else if (mAutoDecrement) {
                decrementLoop()
                repeatUpdateHandler.postDelayed(RptUpdater(), LOOP_BUTTON_DELAY)
            }
        }
    }

    private fun initSequenceSpinner() {
        val sequenceSpinner = mRootView?.findViewById<Spinner>(R.id.sequenceSpinner)
        val sequenceListItems = ArrayList<String?>()
        val sequences = mActivity?.midiProject?.sequences ?: ArrayList<MidiProjectSequence>()
        for (sequence in sequences) {
            // A null label is shown as an empty string, so spinner positions stay equal to indices
            // in sequences.
            sequenceListItems.add(if (sequence.label != null) sequence.label else "")
        }
        val dataAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, sequenceListItems)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sequenceSpinner?.adapter = dataAdapter
        sequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Guards against positions outside the list that was read when the spinner was
                // built.
                if (position >= 0 && position < sequences.size) {
                    val sequence = sequences[position]
                    val sequenceId = sequence.id
                    // Update mode saves the choice at once; the other modes keep it on the copy
                    // until addItem.
                    if (action == ACTION_UPDATE) {
                        mActivity?.midiProject?.setSequencerItemSequenceId(
                            itemPosition,
                            sequenceId
                        )
                    } else {
                        if (newSequencerItem != null) newSequencerItem!!.sequenceId = sequenceId
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        refreshSequenceSpinner()
    }

    /**
     * Update mode shows item's count, the others show the copy's count.
     */
    private fun refreshLoopTextView() {
        val itemLoopTextView = mRootView?.findViewById<TextView>(R.id.itemLoopTextView)
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            itemLoopTextView?.text = newSequencerItem?.numberOfLoop.toString()
        } else {
            itemLoopTextView?.text = item?.numberOfLoop.toString()
        }
    }

    private fun refreshSequenceSpinner() {
        // With no item, sequence id 0 is looked up; if it is not found the index is -1 and no
        // selection is made.
        val sequenceId = if (item != null) item!!.sequenceId else 0
        val sequenceIndex = mActivity?.midiProject?.getSequenceIndexById(sequenceId) ?: - 1
        if (sequenceIndex >= 0) {
            val sequenceSpinner = mRootView?.findViewById<Spinner>(R.id.sequenceSpinner)
            sequenceSpinner?.setSelection(sequenceIndex)
        }
    }

    /**
     * The single write path for loop counts, used by both the buttons and RptUpdater; it always
     * redraws the count after writing.
     */
    private fun setNumberOfLoop(numberOfLoop: Int) {
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            newSequencerItem?.numberOfLoop = numberOfLoop
        } else if (action == ACTION_UPDATE) {
            mActivity?.midiProject
                ?.setSequencerItemNumberOfLoop(itemPosition, numberOfLoop)
        }
        refreshLoopTextView()
    }

    fun decrementLoop() {
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            // Stops at 1: a count of 2 becomes 1, and a count of 1 stays 1.
            if ((newSequencerItem?.numberOfLoop ?: 1) > 1) setNumberOfLoop((newSequencerItem?.numberOfLoop ?: 1) - 1)
        } else {
            // Update mode falls back to 0 when there is no item, so decrementing does nothing.
            if ((item?.numberOfLoop ?: 0) > 1) setNumberOfLoop((item?.numberOfLoop ?: 0) - 1)
        }
    }

    fun incrementLoop() {
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            // Stops at 32: 31 becomes 32, and 32 stays 32.
            if ((newSequencerItem?.numberOfLoop ?: 1) < 32) setNumberOfLoop((newSequencerItem?.numberOfLoop ?: 1) + 1)
        } else {
            // With no item, the count is taken as 0, so one step sets the project entry at
            // itemPosition to 1.
            if ((item?.numberOfLoop ?: 0) < 32) setNumberOfLoop((item?.numberOfLoop ?: 0) + 1)
        }
    }

    companion object {
        const val ACTION_CREATE = 0
        const val ACTION_UPDATE = 1
        const val ACTION_DUPLICATE = 2
        const val ARG_ACTION = "action"
        var TAG = "sequencer_item_settings_fragment"
        /**
         * Milliseconds between automatic steps while a loop button is held.
         */
        var LOOP_BUTTON_DELAY = 50L
        var ARGS_ITEM_POSITION = "itemPosition"
        /**
         * The action and position go into the arguments so onCreate can read them when the
         * fragment is recreated. A negative position leaves newItemPosition at 0, so a created
         * item goes first.
         */
        fun newInstance(
            action: Int,
            itemPosition: Int
        ): SequencerItemSettingsDialogFragment {
            val fragment: SequencerItemSettingsDialogFragment =
                SequencerItemSettingsDialogFragment()
            val args: Bundle = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARGS_ITEM_POSITION, itemPosition)
            fragment.setArguments(args)
            return fragment
        }
    }
}
