/*
 * Tests TempoTap with real time between taps: a steady tempo from four taps, and a pause past the
 * maximum delay that starts a new series. Each test sets a listener that stores the last reported
 * BPM in lastBpm.
 */
package net.raltenix.androitempotap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TempoTapTest {

    /**
     * Starts at -1, so the checks for 0 below show that the listener was in fact called with 0.
     */
    private float lastBpm = -1f;

    /**
     * TempoTap reads System.currentTimeMillis, so the taps are spaced with real sleeps.
     */
    private void tapAfter(TempoTap tempoTap, long sleepMilli) throws InterruptedException {
        Thread.sleep(sleepMilli);
        tempoTap.tap();
    }

    @Test
    public void fourTapsHalfASecondApartGive120Bpm() throws InterruptedException {
        TempoTap tempoTap = new TempoTap();
        tempoTap.setOnBpmListener(bpm -> lastBpm = bpm);

        tempoTap.tap();
        long firstTap = System.currentTimeMillis();
        tapAfter(tempoTap, 500);
        tapAfter(tempoTap, 500);
        // After three taps the default TempoTap still reports 0, so the first BPM comes with the
        // fourth tap, from three intervals.
        assertEquals(0f, lastBpm, 0f);
        tapAfter(tempoTap, 500);
        // 120 when the sleeps are exact; a busy machine oversleeps, so the span is measured.
        assertEquals(3 * 60000f / (System.currentTimeMillis() - firstTap), lastBpm, 6f);
    }

    @Test
    public void pauseLongerThanMaxDelayStartsANewSeries() throws InterruptedException {
        // With these arguments two taps already give a BPM, and the 400 ms gap that follows
        // exceeds the 300 ms limit, so the tap after it reports 0.
        TempoTap tempoTap = new TempoTap(2, 2, 300L);
        tempoTap.setOnBpmListener(bpm -> lastBpm = bpm);

        tempoTap.tap();
        tapAfter(tempoTap, 100);
        assertTrue(lastBpm > 0f);
        tapAfter(tempoTap, 400);
        assertEquals(0f, lastBpm, 0f);
    }
}
