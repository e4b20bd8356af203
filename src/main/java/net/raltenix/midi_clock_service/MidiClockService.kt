/*
 * Wraps a single MidiClock in a bound Android service. A client binds, gets the service through
 * the binder, registers a listener, and then drives the clock through start, stop, continue and
 * setter calls. Most MidiClock callbacks are passed straight on to the listener. On each clock
 * tick the service first advances the calculator, then works out start, start-tempo, sequence,
 * beat and division notifications from the calculator's state. Unbinding stops the master clock.
 */
package net.raltenix.midi_clock_service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.lang.ref.WeakReference

class MidiClockService() : Service() {
    private val binder: IBinder = MidiClockServiceBinder()
    private var midiClock: MidiClock? = null
    /**
     * The listener is held weakly, so the service does not keep it alive. Every relay goes through
     * ?.get(), so events are silently dropped once no listener is set or it has been collected.
     */
    private var clockListenerRef: WeakReference<OnClockListener>? = null

    /**
     * Runs at construction, before onCreate, so the clock and its listener already exist when the
     * first client binds.
     */
    init {
        Log.d(TAG, "$TAG MidiClockService::MidiClockService()")
        setupClock()
    }

    private fun setupClock() {
        midiClock = MidiClock()
        // Translates MidiClock events for the registered OnClockListener. All callbacks except
        // onClock are passed on unchanged.
        midiClock!!.setOnClockListener(object : MidiClock.ClockListener {
            override fun OnDenominatorChanged(denominator: Int) {
                clockListenerRef?.get()?.OnDenominatorChanged(denominator)
            }

            override fun OnNumberOfBarsChanged(numberOfBars: Int) {
                clockListenerRef?.get()?.OnNumberOfBarsChanged(numberOfBars)
            }

            override fun OnNumeratorChanged(numerator: Int) {
                clockListenerRef?.get()?.OnNumeratorChanged(numerator)
            }

            override fun OnResolutionChanged(resolution: Int) {
                clockListenerRef?.get()?.OnResolutionChanged(resolution)
            }

            override fun onBpmChanged(bpm: Float) {
                clockListenerRef?.get()?.onBpmChanged(bpm)
            }

            override fun onClock(calculator: MidiClockCalculator?) {
                // The start-tempo flag is captured before nextClock() advances the calculator, so
                // the tick on which it changes can be detected. Example: true before the advance
                // and false after it produces a single onStart call on that tick.
                val startTempo = midiClock?.calculator?.startTempo ?: false
                midiClock?.calculator?.nextClock()

                // The clock that ends the start-tempo phase is reported as a regular start
                if (startTempo) {
                    if (!(midiClock?.calculator?.startTempo ?: false)) {
                        clockListenerRef?.get()?.onStart(
                            midiClock?.isSlaveStarted ?: false,
                            midiClock?.bpm ?: 60.0f,
                            false
                        )
                    }
                }

                // This is checked after the advance. While start tempo is still active, the
                // listener gets onStartTempoClock with the tick index and tick count (fallbacks 0
                // and 1) instead of onClock.
                if (midiClock?.calculator?.startTempo == true) {
                    clockListenerRef?.get()?.onStartTempoClock(
                        true,
                        midiClock?.calculator?.startTempoClockIndex ?: 0,
                        midiClock?.calculator?.startTempoNumberOfClocks ?: 1
                    )
                } else {
                    clockListenerRef?.get()?.onClock(midiClock?.calculator)
                }

                // An index of 0 after the advance marks the first tick of a new sequence, beat or
                // division. These three checks are independent, so one tick can fire several of
                // them, including during start tempo.
                if (midiClock?.calculator?.sequenceClockEventsIndex == 0) {
                    clockListenerRef?.get()?.onSequence()
                }
                if (midiClock?.calculator?.beatClockEventsIndex == 0) {
                    // The startTempo flag is forwarded so the listener can tell count-in beats
                    // from played beats. The counts fall back to 1 and the positions to 0 when no
                    // calculator exists.
                    clockListenerRef?.get()?.onBeat(
                        midiClock?.calculator?.startTempo ?: false,
                        midiClock?.calculator?.barNumberOfBeats ?: 1,
                        midiClock?.calculator?.barBeatIndex ?: 0,
                        midiClock?.calculator?.sequenceNumberOfBeats ?: 1,
                        midiClock?.calculator?.sequenceBeatIndex ?: 0
                    )
                }
                if (midiClock?.calculator?.divisionClockEventsIndex == 0) {
                    // The same pattern as onBeat, at division granularity, with every fallback set
                    // to 0.
                    clockListenerRef?.get()?.onDivision(
                        midiClock?.calculator?.startTempo ?: false,
                        midiClock?.calculator?.barNumberOfQuantizes ?: 0,
                        midiClock?.calculator?.barQuantizeIndex ?: 0,
                        midiClock?.calculator?.sequenceNumberOfDivision ?: 0,
                        midiClock?.calculator?.sequenceQuantizeIndex ?: 0
                    )
                }
            }

            override fun onContinue(slave: Boolean) {
                clockListenerRef?.get()?.onContinue(slave)
            }

            override fun onDivisionChanged(division: Int) {
                clockListenerRef?.get()?.onDivisionChanged(division)
            }

            override fun onLengthChanged(
                numerator: Int,
                denominator: Int,
                resolution: Int,
                sequenceNumberOfBars: Int
            ) {
                clockListenerRef?.get()
                    ?.onLengthChanged(numerator, denominator, resolution, sequenceNumberOfBars)
            }

            override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
                clockListenerRef?.get()?.onStart(slave, bpm, startTempo)
            }

            override fun onStop(slave: Boolean) {
                clockListenerRef?.get()?.onStop(slave)
            }
        })
    }

    fun continuePlaying(): Boolean {
        // Resumes at the clock's current bpm. Returns false when there is no clock.
        return if (midiClock != null) midiClock!!.continueClock(midiClock!!.bpm) else false
    }

    /**
     * This getter and the ones that follow return fixed fallbacks when the clock or calculator is
     * null, for example 60 bpm, 4/4 time, division 16 and resolution 96.
     */
    fun getBeatNumberOfClocks(): Int {
        return midiClock?.calculator?.beatNumberOfClocks ?: 0
    }

    fun getBpm(): Float {
        return midiClock?.bpm ?: 60.0f
    }

    fun setBpm(bpm: Float) {
        midiClock?.bpm = bpm
    }

    fun getCalculator(): MidiClockCalculator? {
        return midiClock?.calculator
    }

    fun setDenominator(denominator: Int) {
        midiClock?.calculator?.timeSignatureDenominator = denominator
    }

    fun getDenominator(): Int {
        return midiClock?.calculator?.timeSignatureDenominator ?: 4
    }

    fun getDivision(): Int {
        return midiClock?.division ?: 16
    }

    fun setDivision(division: Int) {
        midiClock?.division = division
    }

    fun getDivisionNumberOfClocks(): Int {
        return midiClock?.calculator?.divisionNumberOfClocks ?: 96
    }

    fun setNumberOfBars(numberOfBars: Int) {
        midiClock?.calculator?.sequenceNumberOfBars = numberOfBars
    }

    fun getNumberOfBars(): Int {
        return midiClock?.calculator?.sequenceNumberOfBars ?: 0
    }

    fun setNumerator(numerator: Int) {
        midiClock?.calculator?.timeSignatureNumerator = numerator
    }

    fun getNumerator(): Int {
        return midiClock?.calculator?.timeSignatureNumerator ?: 4
    }

    /**
     * Unlike numerator and denominator, which write calculator fields directly, resolution goes
     * through MidiClock.setResolution.
     */
    fun setResolution(resolution: Int) {
        midiClock?.setResolution(resolution)
    }

    fun getResolution(): Int {
        return midiClock?.calculator?.resolution ?: 96
    }

    fun getSequenceClockIndex(): Int {
        return midiClock?.calculator?.sequenceClockEventsIndex ?: 0
    }

    fun getSequenceNumberOfClock(): Int {
        return midiClock?.calculator?.sequenceNumberOfClock ?: 0
    }

    fun isMasterStarted(): Boolean {
        return midiClock?.isMasterStarted ?: false
    }

    fun isRunning(): Boolean {
        return midiClock?.isRunning ?: false
    }

    fun isSlaveStarted(): Boolean {
        return midiClock?.isSlaveStarted ?: false
    }

    fun isStartTempo(): Boolean {
        return midiClock?.isStartTempo ?: false
    }

    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "$TAG MidiClockService::onBind()")
        return this.binder
    }

    override fun onCreate() {
        Log.d(TAG, "$TAG MidiClockService::onCreate()")
    }

    override fun onDestroy() {
    }

    override fun onRebind(intent: Intent?) {
        Log.d(TAG, "$TAG MidiClockService::onRebind()")
        super.onRebind(intent)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(TAG, "$TAG MidiClockService::onStartCommand() flags: $flags")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Calls the non-forced master stop, so a clock running as slave is not stopped through
        // this path.
        stop()
        return super.onUnbind(intent)
    }

    fun setOnClockListener(listener: OnClockListener?) {
        // Passing null clears the reference, so later events reach no one.
        clockListenerRef = if (listener != null) WeakReference(listener) else null
    }

    fun slaveClock() {
        midiClock?.slaveClock()
    }

    fun slaveContinue(): Boolean {
        return if (midiClock != null) midiClock!!.slaveContinue() else false
    }

    /**
     * Starts only when a clock exists and is not running. If it is already running, the call
     * returns false. On the slave path the bpm and startTempo arguments are not used.
     */
    fun start(bpm: Float, startTempo: Boolean, slave: Boolean): Boolean {
        var started = false
        if ((midiClock != null) && !midiClock!!.isRunning) {
            if (slave) {
                started = midiClock?.slaveStart() ?: false
            } else {
                started = midiClock?.start(bpm, startTempo) ?: false
            }
        }
        // Logs when the clock's bpm differs from the requested value, such as after a slave start
        // or when the clock was already running.
        if ((midiClock == null) || midiClock!!.bpm != bpm) {
            Log.d(TAG, "$TAG MidiClockService::start() midiClock.bpm: ${midiClock?.bpm}")
        }
        return started
    }

    fun stop(): Boolean {
        return stop(false, false)
    }

    fun stop(slave: Boolean, force: Boolean): Boolean {
        // The slave flag selects slaveStop, otherwise stopMaster with the force flag. The result
        // is false when there is no clock.
        return if (slave) midiClock?.slaveStop() ?: false else midiClock?.stopMaster(force) ?: false
    }

    /**
     * Adds four events that MidiClock does not send itself. The service derives them in onClock
     * from the calculator's indices.
     */
    interface OnClockListener : MidiClock.ClockListener {
        fun onBeat(
            startTempo: Boolean,
            barBeatCount: Int,
            barBeatPosition: Int,
            sequenceBeatCount: Int,
            sequenceBeatPosition: Int
        )

        fun onDivision(
            startTempo: Boolean,
            barNumberOfDivisions: Int,
            barQuantizeIndex: Int,
            sequenceNumberOfDivisions: Int,
            sequenceQuantizeIndex: Int
        )

        fun onSequence()

        fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int)
    }

    inner class MidiClockServiceBinder : Binder() {
        /**
         * Returns the service object itself, which lets a client in the same process call its
         * methods directly.
         */
        fun getService(): MidiClockService {
            return this@MidiClockService
        }
    }

    companion object {
        /**
         * Prefix for the debug log messages.
         */
        private const val TAG = "Volcano"
    }
}
