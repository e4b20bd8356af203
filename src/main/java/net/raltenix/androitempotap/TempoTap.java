package net.raltenix.androitempotap;

import java.util.ArrayList;

/**
 * To handle Tempo (BPM) tap calculation from added tap
 */
public class TempoTap implements TempoTapInterface {

    // Default tap option
    private static int defaultMinTap = 4;
    /**
     * Used when the constructor receives a max below the effective min.
     */
    private static int defaultMaxTap = 6;
    private static Long defaultMaxDelayMilli = 3000L;

    // BPM Listener
    private TempoTapInterfaceBpmListener bpmListener = null;

    // Min ammount of tap required to evaluate BPM
    private int minTap;
    // Max ammount of tap allowed
    private int maxTap;
    // Max delay between tap before reset taps
    private Long maxDelayMilli;

    // Tap Counter
    private int tapCpt = 0;

    // Tap times timeline array
    private ArrayList<Long> tapTimes = new ArrayList<>();

    /**
     * Constructor with default option
     */
    public TempoTap() {
        // Default option constructor
        this(defaultMinTap, defaultMaxTap, defaultMaxDelayMilli);
    }

    /**
     * @param minTap:        Min ammount of tap
     * @param maxTap:        Max ammount of tap
     * @param maxDelayMilli: Max internal delay allowed, reset all tap if exceed
     */
    public TempoTap(int minTap, int maxTap, Long maxDelayMilli) {
        // Ensure min is higher than 1
        this.minTap = (minTap <= 1) ? defaultMinTap : minTap;
        // Ensure max is above or equal to min
        this.maxTap = (maxTap >= this.minTap) ? maxTap : this.minTap;
        // Delay cannot be negative
        this.maxDelayMilli = (maxDelayMilli < 0) ? defaultMaxDelayMilli : maxDelayMilli;
    }

    /**
     * @param tempoTapInterfaceBpmListener: BPM Listener to notify
     */
    @Override
    public void setOnBpmListener(TempoTapInterfaceBpmListener tempoTapInterfaceBpmListener) {
        // Passing null stops notifications; taps are still recorded.
        bpmListener = tempoTapInterfaceBpmListener;
    }


    /**
     * tapTimes keeps the newest tap at index 0 and holds at most maxTap entries. A gap longer than
     * maxDelayMilli since the newest tap drops the history, so this tap starts a new series. BPM
     * is (taps - 1) * 60000 / span. Example: 4 taps 500 ms apart give a span of 1500, and 3 *
     * 60000 / 1500 = 120.
     */
    @Override
    public void tap() {

        // Check tap delay
        // If has at least one tap and
        // if current time minus most recent tap exceed max delay
        if (tapTimes.size() > 0 &&
                (System.currentTimeMillis() - tapTimes.get(0) > maxDelayMilli)) {
            // Reset the taps
            tapTimes = new ArrayList<>();
            // The counter is set again from tapTimes after the new tap is added.
            tapCpt = tapTimes.size();
        }

        // Add new tap at first index as most recent
        tapTimes.add(0, System.currentTimeMillis());

        // If more tap than max
        if (tapTimes.size() > maxTap) {
            // Remove oldest
            tapTimes.remove(tapTimes.size() - 1);
        }

        // Refresh tap counter
        tapCpt = tapTimes.size();

        // fp: The BPM value calculated
        float fp = 0f;
        // Has enough BPM tap
        if (tapCpt >= minTap) {
            // Calculate the differences between first and last stored tap
            float d = (tapTimes.get(0) - tapTimes.get(tapTimes.size() - 1));
            // Milliseconds per minute divided by the whole tapped span
            float bpm = 60000 / d;
            // Multiplied by the number of intervals between taps
            // -1 due to getting intervals not count size (3 taps have 2 intervals)
            fp = (tapCpt - 1) * bpm;
            // Ensure positive bpm at least 1
            fp = (fp <= 0) ? 1f : fp;
        }

        // Notify bpmListener if it exists
        if (bpmListener != null) {
            // Called on every tap; the value is 0 while fewer than minTap taps are stored.
            bpmListener.onBpm(fp);
        }
    }

}
