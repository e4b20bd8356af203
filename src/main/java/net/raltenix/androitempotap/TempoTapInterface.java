package net.raltenix.androitempotap;

/**
 * A tap tempo counter that reports the tapped BPM to its listener.
 */
public interface TempoTapInterface {

    void setOnBpmListener(TempoTapInterfaceBpmListener tempoTapInterfaceBpmListener);

    void tap();

    interface TempoTapInterfaceBpmListener {
        void onBpm(float bpm);
    }
}
