package net.raltenix.midi_looper.synth

import android.content.Intent
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.IBinder
import java.io.IOException

class MidiVirtualDeviceService : MidiDeviceService() {
    interface OnVirtualDeviceListener {
        fun onClose()
        fun onDeviceStatusChanged(status: MidiDeviceStatus)
        fun onInstanceCreated(instance: MidiVirtualDeviceService?)
        fun onSend(midiVirtualDeviceService: MidiVirtualDeviceService, data: ByteArray, offset: Int, count: Int, timestamp: Long)
    }

    companion object {
        /**
         * Set in onCreate so other code can reach the running service. The shown code never resets
         * it to null.
         */
        var instance: MidiVirtualDeviceService? = null
            private set
        /**
         * Kept in the companion, so one listener serves whichever instance is running. Register it
         * before the service is created to receive onInstanceCreated.
         */
        private var listener: OnVirtualDeviceListener? = null

        fun setOnVirtualDeviceListener(listener: OnVirtualDeviceListener?) {
            this.listener = listener
        }
    }

    private var outputReceiver: MidiReceiver? = null
    /**
     * One receiver is created per service and handed out for every input port.
     */
    private var inputReceiver: MidiReceiver? = MidiVirtualDeviceServiceInputReceiver()
    var outputConnected = false
        private set
    var inputConnected = false
        private set

    /** Receives the MIDI messages sent to the input port of our virtual device and forwards them to the listener */
    private inner class MidiVirtualDeviceServiceInputReceiver : MidiReceiver() {
        @Throws(IOException::class)
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            if (listener != null) {
                listener!!.onSend(this@MidiVirtualDeviceService, data, offset, count, timestamp)
            }
        }
    }

    //Called by system on bind
    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    //Called by system when the device is closed
    override fun onClose() {
        // The flags are cleared before the listener is told, so the listener sees both as
        // disconnected.
        super.onClose()
        outputConnected = false
        inputConnected = false
        if (listener != null) {
            listener!!.onClose()
        }
    }

    override fun onCreate() { //Called when instanciate virtual MIDI device
        super.onCreate()
        instance = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val outputReceivers = getOutputPortReceivers()
            // Only the first output port's receiver is kept. With no ports, or before API 23,
            // outputReceiver stays null and send drops data.
            if (outputReceivers.size != 0) outputReceiver = outputReceivers[0]
        }
        // Runs after outputReceiver is set, so the listener may call send at once.
        if (listener != null) listener!!.onInstanceCreated(instance)

    }

    /**
     * This will be called when the status of our virtual device has changed.
     * It could be called if the user disconnects a cable, or another user or app
     * connects or disconnects.
     * Pay particular attention to the number of output ports that are open.
     * When that number reaches zero then we are disconnected.
     */
    override fun onDeviceStatusChanged(status: MidiDeviceStatus) { //Called when user connect or disconnect from virtual device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val midiDeviceInfo: MidiDeviceInfo = status.getDeviceInfo()
            //Check output is ready
            if (midiDeviceInfo.outputPortCount > 0) {
                //Check there is an open exchange session
                outputConnected = status.getOutputPortOpenCount(0) > 0
            }
            if (midiDeviceInfo.inputPortCount > 0) {
                inputConnected = status.isInputPortOpen(0)
            }
        }
        if (listener != null) listener!!.onDeviceStatusChanged(status)
    }

    override fun onGetInputPortReceivers(): Array<MidiReceiver?> {
        // Length 1 means one input port, and every entry gets the same shared receiver.
        val receivers = arrayOfNulls<MidiReceiver>(1)
        for (i in receivers.indices) {
            receivers[i] = inputReceiver
        }
        return receivers
    }

    fun send(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // Does nothing when no output receiver was found in onCreate.
        if (outputReceiver != null) outputReceiver!!.send(data, offset, count, timestamp)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
