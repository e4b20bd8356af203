/*
 * Produces MIDI clock ticks at 24 per quarter note in one of two modes. In master mode a
 * single-thread scheduler runs Player every 10 ms and sends as many ticks as the elapsed time
 * covers at the current tempo. In slave mode each slaveClock call forwards one tick. Both modes
 * pass every tick to clockListener.onClock together with the shared calculator, and start,
 * continue, stop, tempo and calculator setting changes go to the same listener. The scheduler,
 * masterStarted and slaveStarted together make up the running state: no start or continue method
 * does anything while any of them is set, so a stop is needed before switching modes.
 */
package net.raltenix.midi_clock_service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MidiClock {
	
	/**
	 * Scheduler period, and also the expected gap used to measure how late a run is.
	 */
	private static final int DEFAULT_SLEEP_TIME_MILLI = 10;
	
	/**
	 * Set in Player.start and cleared in stopMaster; isRunning and isSchedulerRunning read it.
	 */
	private ScheduledExecutorService scheduler = null;
	
	/**
	 * -1 means no run has happened yet, so the first run counts zero elapsed time.
	 */
	private long lastSystemTimeMilli;

	private int elapsedTimeMilli;

	/**
	 * Elapsed time minus the period: positive when a run is late, negative when early.
	 */
	private int delay;

	/**
	 * Length of one tick in ms, recomputed on each run so that tempo changes apply at the next
	 * run.
	 */
	private float clockDurationMilli;
	
	/**
	 * Time balance in ms. While it is non-negative a tick is sent and one tick length is
	 * subtracted; each run then adds the real time that has passed.
	 */
	private float clockMilli;

	/**
	 * Written only here and in setBpm, which keeps it above zero, so the tick-length division
	 * stays finite.
	 */
	private float bpm = 60.0f;

	public MidiClockCalculator calculator;
	
	private ClockListener clockListener;

    private boolean masterStarted;
    
	private boolean slaveStarted;


	//-----------------------------------------
	public interface ClockListener extends MidiClockCalculator.ChangeListener {
		void onStart(boolean isSlave, float tempo, boolean startTempo);
		void onContinue(boolean isSlave);
		void onStop(boolean isSlave);
		void onClock(MidiClockCalculator calculator);
		void onBpmChanged(float bpm);
	}
	//-----------------------------------------

	//-----------------------------------------
	private class Player implements Runnable {

		boolean Slave;

		/**
		 * While a scheduler exists the call does nothing and resets no state. Starting with a zero
		 * balance means the first run sends one tick at once.
		 */
		public void start(boolean isSlave) {

			if (scheduler == null) {

				Slave = isSlave;

				clockDurationMilli = 0.0f;
				clockMilli = 0;

				scheduler = Executors.newSingleThreadScheduledExecutor();	

				lastSystemTimeMilli = -1;
				elapsedTimeMilli = 0;
				delay = 0;

				// Runs begin immediately and repeat every 10 ms on the scheduler's own thread, so
				// onClock callbacks arrive on that thread.
				scheduler.scheduleAtFixedRate(this, 0, DEFAULT_SLEEP_TIME_MILLI, TimeUnit.MILLISECONDS);

			}
		}

		@Override
		public void run() {                       	                  	                           

			// Clock Phase
			if (lastSystemTimeMilli >= 0) {
				// we know previous time
				elapsedTimeMilli = (int) (System.currentTimeMillis() - lastSystemTimeMilli);
				// Example: a run 13 ms after the previous one gives a delay of 3, and the balance
				// is later credited 10 + 3 = 13 ms.
				delay = elapsedTimeMilli - DEFAULT_SLEEP_TIME_MILLI;
			} else {
				// Last system time not initialized
				// first call (only)
				elapsedTimeMilli = 0; 
				delay = 0;
			}                                

			lastSystemTimeMilli = System.currentTimeMillis ();

			
			// Play clock ticks
			if (!Slave) {

				// 24 clocks per quarter note
				clockDurationMilli = 60000f / bpm / 24f;

				// After a long stall the balance covers several tick lengths, and this loop sends
				// them in one burst to catch up.
				while (clockMilli >= 0) {
					clockMilli -= clockDurationMilli;
                    clockEventSent();
				}

				// The scheduling period plus the lateness credits the balance with the time that
				// really passed between runs.
				clockMilli += (DEFAULT_SLEEP_TIME_MILLI + delay);

			}

		}

	}
	//-----------------------------------------


	//-----------------------------------------
	public MidiClock() {
	
		calculator = new MidiClockCalculator(96, 4, 4, 4, 16);
		
		// Calculator change events are relayed to clockListener. Most callbacks read the current
		// value back from the calculator rather than using the argument; onLengthChanged forwards
		// its arguments unchanged.
		calculator.setOnChangeListener(new MidiClockCalculator.ChangeListener() {
			@Override public void OnResolutionChanged(int resolution) {
			    if (clockListener != null) { 
			        clockListener.OnResolutionChanged(calculator.getResolution());
			    }
			}
			@Override public void OnNumberOfBarsChanged(int numberOfBars) {
			    if (clockListener != null) {
			        clockListener.OnNumberOfBarsChanged(calculator.getSequenceNumberOfBars());
			    }
			}
			@Override public void OnDenominatorChanged(int denominator) {
                if (clockListener != null) { 
                    clockListener.OnDenominatorChanged(calculator.getTimeSignatureDenominator());
                }
			}
			@Override public void OnNumeratorChanged(int numerator) {
                if (clockListener != null) { 
                    clockListener.OnNumeratorChanged(calculator.getTimeSignatureNumerator());
                }
			}
			@Override public void onDivisionChanged(int division) {
                if (clockListener != null) { 
                    clockListener.onDivisionChanged(calculator.getDivision());
                }
			}
			@Override public void onLengthChanged(int timeSignatureNumerator, int timeSignatureDenominator, int resolution, int bars) {
                if (clockListener != null) { 
                    clockListener.onLengthChanged(timeSignatureNumerator, timeSignatureDenominator, resolution, bars);                	
                }
			}
		});

        // The clock starts out stopped in both modes.
        masterStarted = false;
		slaveStarted = false;

		lastSystemTimeMilli = -1;
		elapsedTimeMilli = 0;
		delay = 0;

	}

    public int getResolution() {
        return calculator.getResolution();
    }

    public int getNumberOfBars() {
        return calculator.getSequenceNumberOfBars();
    }

    public int getNumerator() {
        return calculator.getTimeSignatureNumerator();
    }

	public int getDenominator() {
		return calculator.getTimeSignatureDenominator();
	}

	public int getDivision() {
		return calculator.getDivision();
	}

	public boolean isStartTempo() {
		return calculator.getStartTempo();
	}

	//-----------------------------------------
	// seen from the master
	//-----------------------------------------

	//-----------------------------------------
	public boolean isMasterStarted() {
		return masterStarted;
	}

    //-----------------------------------------
    public float getBpm() {
        return bpm;
    }

	//-----------------------------------------
    /**
     * Set the tempo in beat per minute
     *
     * @param bpm the tempo; values not above 0 are set to 1
     */
    public void setBpm(float bpm) {
        // The listener is told the stored value, clamped to 1 where needed, even when the tempo
        // did not change.
        if (bpm > 0) {
            this.bpm = bpm;
        } else {
            this.bpm = 1;
        }
        if (clockListener != null) {
            clockListener.onBpmChanged(this.bpm);
        }
    }
	//-----------------------------------------
    public void setOnClockListener(ClockListener clockListener) {
        this.clockListener = clockListener;
    }

	//-----------------------------------------
	// master
    //-----------------------------------------
    public boolean continueClock(float bpm) {

        // Same as start except that the calculator continues instead of starting, and the listener
        // gets onContinue.
        if (!isRunning()) {

            masterStarted = true;

            // As in start, the tempo is set before the scheduler starts.
            setBpm(bpm);

			calculator.continuePlaying();
			
            // Each start creates a new Player; the timing state lives in the outer fields, which
            // Player.start resets.
            new Player().start(false);
            if (clockListener != null) {
				clockListener.onContinue(false);
			}
            return true;
        }

        return false;
    }

    //-----------------------------------------
    public boolean start(float bpm, boolean startTempo) {
        if (!isRunning()) {

            masterStarted = true;

            setBpm(bpm);

			// startTempo goes to the calculator, which isStartTempo reads, and is echoed to the
			// listener.
			calculator.start(startTempo);
			
            new Player().start(false);
            if (clockListener != null) {
				clockListener.onStart(false, getBpm(), startTempo);
			}
            return true;

        }

        return false;
    }

	//-----------------------------------------
    /**
	 * Stops the master clock and its scheduler;
	 * does nothing while a slave clock is running.
     */
	@Deprecated
    public boolean stop() {
        // Calls stopMaster(false), so it returns false and stops nothing while a slave clock runs.
        return stopMaster(false);
    }

	//-----------------------------------------
    /**
	 * If a slave clock is running, stops it only when slave is true,
	 * else stops the master clock and its scheduler.
     * 
	 * @param slave
     */
	@Deprecated
    public boolean stop(boolean slave) {
        return stopMaster(slave);
    }

	//-----------------------------------------
    /**
	 * If a slave clock is running, stops it only when slave is true,
	 * else stops the master clock and its scheduler.
     * 
	 * @param slave
     */
    public boolean stopMaster(boolean slave) {

		// The slave check comes first: while a slave runs, the master branch is not reached. The
		// method returns false when nothing matching is running.
		if (slaveStarted) {
			if (slave) {
				return slaveStop();
			}
		} else if (masterStarted) {
			if (scheduler != null) {
				// shutdown ends further periodic runs, and clearing the field lets the next start
				// create a new scheduler.
				scheduler.shutdown();
				scheduler = null;
			}
			calculator.stop();
			masterStarted = false;
	        if (clockListener != null) {
				clockListener.onStop(false);
			}
			return true;
		}
		
		return false;
    }
    
	//-----------------------------------------
	// slave

	//-----------------------------------------
	public boolean isSchedulerRunning() {
		return scheduler != null;
	}

	//-----------------------------------------
	public boolean isSlaveStarted() {
		return slaveStarted;
	}

	//-----------------------------------------
	public boolean isRunning() {
		// True if either mode is active or a scheduler still exists.
		return scheduler != null || masterStarted || slaveStarted;
	}

	//-----------------------------------------
	public boolean slaveStart() {
		// No scheduler is created in slave mode; ticks come only from slaveClock calls.
		if (!isRunning()) {												

			slaveStarted = true;

            calculator.start(false);
            
            if (this.clockListener != null) {
				this.clockListener.onStart(true, getBpm(), false);
			}
            
            return true;

		}

		return false;	
	}
	//-----------------------------------------
	public boolean slaveContinue() {
		if (!isRunning()) {

			slaveStarted = true;

            calculator.continuePlaying();
            
            if (clockListener != null) {   
				clockListener.onContinue(true);
			}

            return true;
		}

		return false;
	}
	//-----------------------------------------
	public void slaveClock() {
		// Ticks arriving when no slave clock is started are dropped.
		if (slaveStarted) {
            clockEventSent();
		}
	}
	//-----------------------------------------
	public boolean slaveStop() {
		if (slaveStarted) {

			slaveStarted = false;

            calculator.stop();
            
            if (this.clockListener != null) {
				this.clockListener.onStop(true);
			}
            
            return true;
            
		}
		return false;
	}

	//-----------------------------------------
	public void setNumberOfBars(int numberOfBars) {
        // Setters delegate to the calculator, whose change events reach clockListener through the
        // relay set up in the constructor.
        calculator.setSequenceNumberOfBars(numberOfBars);
	}

	//-----------------------------------------
	public void setNumerator(int numerator) {
		calculator.setTimeSignatureNumerator(numerator);
	}

	//-----------------------------------------
	public void setDenominator(int denominator) {
		calculator.setTimeSignatureDenominator(denominator);
	}

	//-----------------------------------------
	public void setDivision(int division) {
		calculator.setDivision(division);	
	}

	//-----------------------------------------
	public void setResolution(int resolution) {
		calculator.setResolution(resolution);	
	}

	//-----------------------------------------
	private void clockEventSent() {
		// Every tick, from either mode, passes the same shared calculator to the listener.
		if (this.clockListener != null) {
			this.clockListener.onClock(calculator);
		}
	}

}
