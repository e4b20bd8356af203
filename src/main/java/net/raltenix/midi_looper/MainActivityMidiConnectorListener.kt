/*
 * Turns MIDI connector service events into UI updates. An added device shows a snackbar and
 * refreshes the device lists. A removed device or a connected port refreshes the connections
 * screen and the no-connection screen. Each incoming message goes to the inputs viewer and the
 * mapping screen. Handlers that touch views run through runOnUiThread, because service callbacks
 * may come from other threads. Screens are found by tag on each event and skipped when not
 * attached.
 */
package net.raltenix.midi_looper

import android.graphics.Color
import android.media.midi.MidiDeviceInfo
import android.view.View
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar

import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.midiconnector.miditools.MidiPortWrapper

/**
 * MidiConnectorListener for the Main Activity
 */
class MainActivityMidiConnectorListener(private val activity: MainActivity) : MidiConnectorService.MidiConnectorListener {
    /**
     * Called when a device has been added
     * @param deviceInfo The device add to the system
     */
    override fun onDeviceAdded(deviceInfo: MidiDeviceInfo) {
        activity.runOnUiThread {

            val fragmentContainer = activity.findViewById<View>(R.id.fragment_container)

            val snackBar = Snackbar.make(
                    fragmentContainer,
                    activity.getString(R.string.midi_device_added),
                    Snackbar.LENGTH_LONG
            )
            // Snackbar reads a positive duration as milliseconds, so this replaces LENGTH_LONG
            // with five seconds.
            snackBar.duration = 5000
            val view = snackBar.view
            // The text view is found by the Material library's own snackbar_text id so its color
            // can be set to white.
            val textView = view.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            // The action opens the MIDI connections screen and then dismisses the snackbar.
            // setAction returns the snackbar, so show() is chained on it.
            snackBar.setAction(activity.getString(R.string.manage)) {
                FragmentsUtils.showMidiConnectionsFragment(activity)
                snackBar.dismiss()
            }.show()

            // If the connections screen is already open, both its input and output lists are
            // reloaded so the new device appears there.
            val midiConnectionsFragment =
                activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
            midiConnectionsFragment?.refreshInputsDevices()
            midiConnectionsFragment?.refreshOutputDevices()


        }
    }

    /**
     * Unlike onDeviceAdded, removal also refreshes the no-connection screen when it is attached.
     */
    override fun onDeviceRemoved(deviceInfo: MidiDeviceInfo) {
        activity.runOnUiThread {
            val midiConnectionsFragment =
                activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
            midiConnectionsFragment?.refreshInputsDevices()
            midiConnectionsFragment?.refreshOutputDevices()

            val fragment =
                activity.supportFragmentManager.findFragmentByTag("no_midi_connection_fragment") as NoMidiConnectionFragment?
            fragment?.refreshView()
        }
    }

    public override fun onDeviceOpenFailed(deviceInfo: MidiDeviceInfo) {}

    /**
     * Each MIDI message received
     * @param bytes The bytes raw MIDI message
     * @param offset The offset
     * @param count The number of MIDI values
     * @param timestamp The timestamp value
     */
    public override fun onSend(bytes: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // The lambda captures the array reference; MidiFramer gives each message an array of its
        // own, so both screens read the same values from offset when the UI thread runs it.
        activity.runOnUiThread {
            // The same bytes, offset, count and timestamp go to both screens, and a screen that is
            // not attached is skipped.
            val midiInputsViewerFragment =
                activity.supportFragmentManager.findFragmentByTag("midi_inputs_viewer_dialog_fragment") as MidiInputsViewerFragment?
            midiInputsViewerFragment?.addEvent(bytes, offset, count, timestamp)


            // Input mapping
            val midiInputsMappingFragment =
                activity.supportFragmentManager.findFragmentByTag("midi_inputs_mapping_fragment") as MidiInputsMappingFragment?
            midiInputsMappingFragment?.refreshMidiEventTextView(bytes, offset, count, timestamp)
        }
    }

    /**
     * Input and output port connections are handled the same way. The connections screen is told
     * which port connected, then the no-connection screen refreshes its view.
     */
    override fun onInputPortConnected(midiPortWrapper: MidiPortWrapper) {
        activity.runOnUiThread {
            val midiConnectionsFragment =
                activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
            midiConnectionsFragment?.onInputPortConnected(midiPortWrapper)

            val fragment =
                activity.supportFragmentManager.findFragmentByTag("no_midi_connection_fragment") as NoMidiConnectionFragment?
            fragment?.refreshView()
        }
    }

    override fun onInputPortConnectionFailed(midiPortWrapper: MidiPortWrapper) {}

    override fun onOutputPortConnected(midiPortWrapper: MidiPortWrapper) {
        activity.runOnUiThread {
            val midiConnectionsFragment =
                activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
            midiConnectionsFragment?.onOutputPortConnected(midiPortWrapper)

            val fragment =
                activity.supportFragmentManager.findFragmentByTag("no_midi_connection_fragment") as NoMidiConnectionFragment?
            fragment?.refreshView()
        }
    }

    override fun onOutputPortConnectionFailed(midiPortWrapper: MidiPortWrapper) {}
}
