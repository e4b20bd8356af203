/*
 * Checks LeffMidiTools.getMidiEvent, which reads a message from raw bytes at a given offset and
 * length and returns a leff midi event at the given tick, or null for a status it does not map.
 */
package net.raltenix.midi_looper.utils

import com.leff.midi.event.Controller
import com.leff.midi.event.ExpandedEvent
import com.leff.midi.event.NoteOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LeffMidiToolsTest {

    /**
     * Builds bytes from ints so status bytes above 127 can be written plainly; toByte keeps the
     * low 8 bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun noteOnIsReadFromTheGivenOffset() {
        // Offset 1 skips the leading clock byte; 0x93 is a note-on whose low four bits give
        // channel 3.
        val event = LeffMidiTools.getMidiEvent(bytes(0xF8, 0x93, 60, 100), 1, 3, 0L) as NoteOn
        assertEquals(3, event.channel)
        assertEquals(60, event.noteValue)
        assertEquals(100, event.velocity)
        assertEquals(0L, event.tick)
    }

    @Test
    fun controllerGivesTypeAndValue() {
        val event = LeffMidiTools.getMidiEvent(bytes(0xB1, 7, 99), 0, 3, 0L) as Controller
        assertEquals(1, event.channel)
        assertEquals(7, event.controllerType)
        assertEquals(99, event.value)
    }

    @Test
    fun timingClockIsAnExpandedEventWithItsStatusAsId() {
        // A one-byte timing clock comes back as an ExpandedEvent whose id is the status byte
        // itself.
        val event = LeffMidiTools.getMidiEvent(bytes(0xF8), 0, 1, 0L) as ExpandedEvent
        assertEquals(0xF8, event.id)
    }

    @Test
    fun unknownStatusGivesNull() {
        assertNull(LeffMidiTools.getMidiEvent(bytes(0xF7), 0, 1, 0L))
    }
}
