/*
 * Receives the virtual MIDI device service's callbacks for a MainActivity, logging each one and
 * handing close and status-change events to the UI thread as runnables that act on the activity.
 */
package net.raltenix.midi_looper

import android.media.midi.MidiDeviceStatus
import android.os.Build
import android.util.Log
import net.raltenix.midi_looper.synth.MidiVirtualDeviceService

class VirtualDeviceListener(private val activity: MainActivity) : MidiVirtualDeviceService.OnVirtualDeviceListener {

    override fun onClose() {
        Log.d("Volcano", "Volcano MainActivity::MidiVirtualDeviceService onClose()")
        // Those runnables are only posted on API level 23 (M) or newer, where android.media.midi
        // exists; on older devices the event is only logged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.runOnUiThread(MainActivityMidiConnectionsOnClose(activity))
        }
    }

    override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
        Log.d("Volcano", "Volcano MainActivity::MidiVirtualDeviceService onDeviceStatusChanged()")
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.runOnUiThread(MainActivityMidiConnectionsOnDeviceStatusChanged(activity))
        }
    }

    override fun onInstanceCreated(service: MidiVirtualDeviceService?) {
        Log.d("Volcano", "Volcano MainActivity::MidiVirtualDeviceService onInstanceCreated()")
    }

    /**
     * Outgoing data from the service is ignored.
     */
    override fun onSend(
        service: MidiVirtualDeviceService,
        data: ByteArray,
        offset: Int,
        count: Int,
        timestamp: Long
    ) {
    }

}
