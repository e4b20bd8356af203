/*
 * Checks that continueClock reports true after a stop and that the tempo given to it replaces the
 * 120 BPM the clock was first started with.
 */
package net.raltenix.midi_clock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidiClockTest {

    @Test
    public void continueResumesAtTheGivenTempo() {
        MidiClock clock = new MidiClock();
        clock.start(120f, false);
        clock.stopMaster(false);

        assertTrue(clock.continueClock(90f));
        clock.stopMaster(false);

        assertEquals(90f, clock.getBpm(), 0f);
    }
}
