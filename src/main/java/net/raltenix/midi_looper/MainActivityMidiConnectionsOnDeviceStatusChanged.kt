/*
 * A runnable that, when run, has the MIDI connections screen reload its virtual devices if
 * attached.
 */
package net.raltenix.midi_looper

class MainActivityMidiConnectionsOnDeviceStatusChanged (private val activity: MainActivity) : Runnable {
    override fun run() {
        val fragment =
            activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
        fragment?.refreshVirtualDevices()
    }
}
