package net.raltenix.midi_looper.utils

import com.leff.midi.event.MidiEvent
import com.leff.midi.util.VariableLengthInt
import java.io.ByteArrayInputStream
import java.io.InputStream

object LeffMidiTools {
    /**
     * A port message has no delta-time, but parseEvent expects one. So 0x00 is prepended: 90 3C 64
     * becomes 00 90 3C 64.
     */
    fun getMidiEvent(bytes: ByteArray, offset: Int, count: Int, timestamp: Long): MidiEvent? {
        // These bytes will be the statusByte and the 2 or 1 bytes of data following.
        // But we must also add a deltaTime byte of 0x00
        val bytesAndOneExtra = ByteArray(count + 1)
        // So copy everything and prepend the 0x00 deltaTime
        System.arraycopy(bytes, offset, bytesAndOneExtra, 1, count)

        // The leading deltaTime is read first, the event is parsed from the rest
        val `is`: InputStream = ByteArrayInputStream(bytesAndOneExtra)
        // Consumes the leading 0x00, giving value 0.
        val vli = VariableLengthInt(`is`)

        // Tick and delta both come out as 0; the event is read from the remaining bytes.
        return MidiEvent.parseEvent(vli.value + 0L, vli.value.toLong(), `is`)
    }
}
