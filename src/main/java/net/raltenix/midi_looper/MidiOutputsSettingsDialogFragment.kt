/*
 * Dialog with one switch that reads and writes the project's sendMidiClock setting. onCreateDialog
 * inflates the layout into rootView and wires the close button. onStart, which runs after it,
 * binds the switch, so it relies on rootView already existing.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import androidx.appcompat.app.AppCompatDialogFragment

class MidiOutputsSettingsDialogFragment : AppCompatDialogFragment() {

    companion object
    {
        const val TAG = "midi_outputs_settings_dialog_fragment"

        fun newInstance() : MidiOutputsSettingsDialogFragment {
            val fragment = MidiOutputsSettingsDialogFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    private var mainActivity : MainActivity? = null

    var rootView : View? = null

    private fun initInputs() {

        // Init MIDI clock send switch
        initSendMidiClockSwitch()
    }

    private fun initSendMidiClockSwitch() {

        val sendMidiClockSwitch = rootView?.findViewById<Switch>(R.id.sendMidiClockSwitch)

        if (sendMidiClockSwitch != null) {
            // Falls back to unchecked when there is no project or no settings. The state is set
            // before the listener is attached, so this first load is not written back.
            sendMidiClockSwitch.isChecked = mainActivity?.midiProject?.midiSettings?.sendMidiClock ?: false
        }

        // Each toggle writes straight into the project settings, with no save or cancel step.
        sendMidiClockSwitch?.setOnCheckedChangeListener { _, isChecked ->
            mainActivity?.midiProject?.midiSettings?.sendMidiClock = isChecked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireActivity())

        rootView = View.inflate(requireActivity(), R.layout.dialog_fragment_midi_outputs_settings, null)
        builder.setView(rootView)

        val dialog = builder.create()
        dialog.setTitle(getString(R.string.midi_outputs))

        // The close button id comes from the filedialog module's R class rather than this app's.
        val closeButton = rootView?.findViewById<Button>(net.raltenix.filedialog.R.id.closeButton)
        closeButton?.setOnClickListener { this.dismiss() }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the switch is reloaded from the settings each time the dialog
        // becomes visible again.
        initInputs()
    }
}
