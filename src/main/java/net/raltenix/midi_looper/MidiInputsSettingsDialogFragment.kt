/*
 * Shows a dialog that toggles whether the MIDI clock is listened to and shifts an input pitch
 * offset between -32 and 32, writing each change to the activity's project. onCreateDialog
 * inflates the view, and onStart wires the controls later, so rootView must exist before
 * initInputs runs. A tap on a pitch button moves the pitch one step. Holding a button sets a flag
 * and starts a chain of RptUpdater runs, which stops once touch release clears the flag. The pitch
 * label is read back from the project settings rather than stored here.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

class MidiInputsSettingsDialogFragment : AppCompatDialogFragment() {
    private var mainActivity: MainActivity? = null
    /**
     * A long press sets these flags and a touch release or cancel clears them. RptUpdater checks
     * them on each run to decide whether to step again.
     */
    private var autoIncrement = false
    private var autoDecrement = false
    /**
     * Posted RptUpdater runs execute on the thread that built the fragment, one after another.
     */
    private val pitchUpdateHandler = Handler()
    var rootView: View? = null

    companion object {
        const val TAG = "midi_inputs_settings_dialog_fragment"

        fun newInstance() = MidiInputsSettingsDialogFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no activity this stays null. Later accesses go through safe calls, so reads
        // fall back to defaults and writes are skipped.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        // Kept in a field because onStart looks up the switch, buttons and pitch label from it.
        rootView = View.inflate(activity as Context, R.layout.dialog_fragment_midi_inputs_settings, null)
        builder.setView(rootView)

        val dialog: AlertDialog = builder.create()

        dialog.setTitle(getString(R.string.midi_inputs))

        val closeButton = rootView?.findViewById<Button>(net.raltenix.filedialog.R.id.closeButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        return dialog
    }

    private fun initInputs() {
        initListenMidiClockSwitch()
        initPitchInputs()
    }

    private fun initListenMidiClockSwitch() {
        val listenMidiClockSwitch = rootView?.findViewById<Switch>(R.id.listenMidiClockSwitch)
        // With no project or settings, the switch starts unchecked.
        listenMidiClockSwitch?.isChecked = mainActivity?.midiProject?.midiSettings?.listenMidiClock ?: false

        listenMidiClockSwitch?.setOnCheckedChangeListener { _, isChecked ->
            mainActivity?.midiProject?.midiSettings?.listenMidiClock = isChecked
        }
    }

    private fun initPitchInputs() {
        val decreaseButton = rootView?.findViewById<ImageButton>(R.id.pitchDecreaseButton)
        decreaseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                decrementPitch()
            }
        })

        decreaseButton?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                autoDecrement = true
                // Starts the repeat at once, so the first run steps the pitch before any delay.
                pitchUpdateHandler.post(RptUpdater())
                // Consumed, so the release does not also click one more step.
                return true
            }
        })

        decreaseButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (autoDecrement) {
                        autoDecrement = false
                    }
                }
                // Returning false lets the click and long-click listeners still receive the event.
                return false
            }
        })

        val increaseButton = rootView?.findViewById<ImageButton>(R.id.pitchIncreaseButton)
        increaseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                incrementPitch()
            }
        })

        increaseButton?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                autoIncrement = true
                pitchUpdateHandler.post(RptUpdater())
                return true
            }
        })

        increaseButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (autoIncrement) {
                        autoIncrement = false
                    }
                }
                return false
            }
        })

        // Shows the current pitch once at start. Later updates depend on
        // onMidiSettingsInputsPitchChange.
        refreshPitchTextView()
    }

    private fun refreshPitchTextView() {
        val pitchTextView = rootView?.findViewById<TextView>(R.id.pitchTextView)
        // If there are no settings, the safe-call chain yields null and the label shows "null".
        pitchTextView?.text = mainActivity?.midiProject?.midiSettings?.midiInputsPitch.toString()
    }

    fun decrementPitch() {
        // A missing value counts as 0. The step happens only while the pitch is above -32, so -31
        // becomes -32 and -32 stays put.
        if ((mainActivity?.midiProject?.midiSettings?.midiInputsPitch ?: 0) > -32) {
            mainActivity?.midiProject?.setMidiInputsPitch((mainActivity?.midiProject?.midiSettings?.midiInputsPitch ?: 0) - 1)
        }
    }

    fun incrementPitch() {
        // At 31 the pitch becomes 32, and at 32 nothing changes. A held button therefore stops
        // moving at the limit while the repeat chain keeps running.
        if ((mainActivity?.midiProject?.midiSettings?.midiInputsPitch ?: 0) < 32) {
            mainActivity?.midiProject?.setMidiInputsPitch((mainActivity?.midiProject?.midiSettings?.midiInputsPitch ?: 0) + 1)
        }
    }

    // Keeps changing the pitch while a pitch button is held down
    private inner class RptUpdater : Runnable {
        /**
         * If both flags are set, increment is chosen. Once both are false, no new run is posted
         * and the chain ends at its next run.
         */
        override fun run() {
            if (autoIncrement) {
                incrementPitch()
                // Posts a fresh instance each time, so a chain has one pending run. The step rate
                // is one per LOOP_BUTTON_DELAY from SequencerItemSettingsDialogFragment.
                pitchUpdateHandler.postDelayed(RptUpdater(), SequencerItemSettingsDialogFragment.LOOP_BUTTON_DELAY)
            } else if (autoDecrement) {
                decrementPitch()
                pitchUpdateHandler.postDelayed(RptUpdater(), SequencerItemSettingsDialogFragment.LOOP_BUTTON_DELAY)
            }
        }
    }

    /**
     * Re-reads the pitch from the project settings, so the label shows the stored value.
     */
    fun onMidiSettingsInputsPitchChange() {
        refreshPitchTextView()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, reapplying the current settings to the controls and setting their
        // listeners again.
        initInputs()
    }

}
