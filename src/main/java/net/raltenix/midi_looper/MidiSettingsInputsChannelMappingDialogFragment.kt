/*
 * Shows a dialog with one button per project channel plus a "no mapping" button, and each button
 * writes the chosen channel as the MIDI inputs channel mapping and then closes the dialog.
 * onCreate stores the activity, and onCreateDialog inflates the root view and builds the buttons
 * from it, so that order is required. The current mapping is marked by selecting the matching
 * button. Each time the dialog resumes, its close button is wired.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatDialogFragment

class MidiSettingsInputsChannelMappingDialogFragment : AppCompatDialogFragment() {
    /**
     * Holds the buttons in the order they were added: index 0 is "no mapping" and then one button
     * per channel, so the selection logic depends on this order.
     */
    private var channelButtons = ArrayList<Button>()
    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var sequenceIndex = -1

    private fun initChannelsLayout() {
        // Starts a fresh list each time, so stale buttons are not counted when indexes are
        // matched.
        channelButtons = ArrayList()

        val channelsLayout = rootView?.findViewById<ViewGroup>(R.id.channelsLayout)
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        if (inflater != null) {
            val noMappingButton = inflater.inflate(R.layout.dialog_fragment_midi_settings_inputs_channel_mapping_channel, channelsLayout, false) as Button

            noMappingButton.text = getString(R.string.no_mapping)
            channelsLayout?.addView(noMappingButton)
            channelButtons.add(noMappingButton)

            // Set button actions
            noMappingButton.setOnClickListener {
                // Writing -1 selects "no mapping", which refreshSelectedChannel turns back into
                // button index 0.
                mainActivity?.midiProject?.setMidiInputsChannelMapping(-1)
                dismiss()
            }

            for (channel in mainActivity?.midiProject?.channels ?: emptyList()) {
                val channelButton = inflater.inflate(R.layout.dialog_fragment_midi_settings_inputs_channel_mapping_channel, channelsLayout, false) as Button

                channelsLayout?.addView(channelButton)
                channelButtons.add(channelButton)
                var name = channel.label

                // A channel with a null or empty label falls back to its synth preset name, which
                // can itself be null.
                if (name.isNullOrEmpty()) {
                    name = mainActivity?.fluidSynthService?.getChannelPreset(channel.number)?.name
                }

                // Passes the 1-based channel number and the name as format arguments, so channel 0
                // labelled "Piano" receives 1 and "Piano".
                val channelLabel = getString(R.string.separator_decimal_dot_space_string, channel.number + 1, name)

                channelButton.text = channelLabel

                // Set button actions
                channelButton.setOnClickListener {
                    mainActivity?.midiProject?.setMidiInputsChannelMapping(channel.number)
                    dismiss()
                }
            }
        }

        // Runs after every button is added so that the current mapping can be marked.
        refreshSelectedChannel()
    }

    private fun initInputs() {
        // The id comes from the net.raltenix.filedialog R class, and the listener is attached only
        // if the layout contains that view.
        val closeButton = rootView?.findViewById<View>(net.raltenix.filedialog.R.id.closeButton)

        closeButton?.setOnClickListener {
            dismiss()
        }
    }

    private fun refreshSelectedChannel() {
        // Button 0 is "no mapping", so channel N is at position N + 1
        val mappedChannel = (mainActivity?.midiProject?.getMidiSettings()?.midiInputsChannelMapping ?: -2) + 1

        // Clears every button first, so at most one stays selected.
        for (i in channelButtons.indices) {
            channelButtons.get(i).isSelected = false
        }

        // A mapping of -1 gives index 0, "no mapping". A missing project gives -2 + 1 = -1, which
        // fails this check, so nothing is selected.
        if (mappedChannel >= 0 && mappedChannel < channelButtons.size) {
            channelButtons.get(mappedChannel).isSelected = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sequenceIndex = arguments?.getInt("sequenceIndex") ?: -1
        // Set here because onCreate runs before onCreateDialog, which needs the activity to reach
        // the project and the inflater.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_midi_settings_inputs_channel_mapping, null)
        builder.setView(rootView)

        val dialog = builder.create()

        // Needs rootView assigned above, because the channels layout is looked up inside it.
        initChannelsLayout()

        return dialog
    }

    override fun onResume() {
        super.onResume()
        initInputs()
    }

    companion object {
        const val TAG = "midi_settings_inputs_channel_mapping_dialog_fragment"

        /**
         * The arguments bundle is left empty.
         */
        fun newInstance(): MidiSettingsInputsChannelMappingDialogFragment {
            val args = Bundle()

            val fragment = MidiSettingsInputsChannelMappingDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
