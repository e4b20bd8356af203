/*
 * Relays MIDI clock events to whichever screens are currently attached, so progress bars, tick
 * positions and toolbar controls follow the clock. Each callback that touches views wraps its work
 * in runOnUiThread, which runs the block at once on the main thread or posts it there from another
 * thread, because fragments and views may only be changed on the main thread. Each screen is
 * looked up by its fragment tag on every event. findFragmentByTag returns null when that fragment
 * is not added, so screens that are not showing are skipped rather than kept.
 */
package net.raltenix.midi_looper

import net.raltenix.midi_clock_service.MidiClockCalculator
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * OnMidiClockListener for the Main Activity
 */
class MainActivityMidiClockListener(private val activity: MainActivity) : MainActivityViewModel.OnMidiClockListener {
    /**
     * Only the sequence-level division count and quantize index are passed on; the bar-level
     * values and startTempo are not used here. All five screens get the same pair in one
     * main-thread block, so their progress bars stay in step.
     */
    override fun onDivision(startTempo: Boolean, barNumberOfDivisions: Int, barQuantizeIndex: Int, sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int) {
        activity.runOnUiThread {
            val sequencerFragment = activity.supportFragmentManager.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
            if (sequencerFragment != null) {
                sequencerFragment.refreshSequenceDivisionProgressBar(
                        sequenceNumberOfDivisions,
                        sequenceQuantizeIndex
                )
            }
            val looperFragment = activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
            if (looperFragment != null) {
                looperFragment.refreshSequenceDivisionProgressBar(
                        sequenceNumberOfDivisions,
                        sequenceQuantizeIndex
                )
            }
            val pianoFragment = activity.supportFragmentManager.findFragmentByTag("piano_fragment") as PianoFragment?
            if (pianoFragment != null) {
                pianoFragment.refreshProgressBar(
                        sequenceNumberOfDivisions,
                        sequenceQuantizeIndex
                )
            }
            val drumPadsFragment = activity.supportFragmentManager.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
            if (drumPadsFragment != null) {
                drumPadsFragment.refreshSequenceDivisionProgressBar(
                        sequenceNumberOfDivisions,
                        sequenceQuantizeIndex
                )
            }
            val performFragment = activity.supportFragmentManager.findFragmentByTag("perform_fragment") as PerformFragment?
            if (performFragment != null) {
                performFragment.refreshSequenceDivisionProgressBar(
                        sequenceNumberOfDivisions,
                        sequenceQuantizeIndex
                )
            }
        }
    }

    override fun onDivisionChanged(division: Int) {
        activity.runOnUiThread {
        }
    }

    override fun onBpmChanged(bpm: Float) {
    }

    /**
     * Continuing passes the same flag pair as onStart, so the toolbar ends up in the same state
     * whether playback starts fresh or resumes.
     */
    override fun onContinue(slave: Boolean) {
        activity.runOnUiThread {
            MainActivityToolbarUtils.refreshControls(activity.toolbar, false, true)
        }
    }

    override fun OnDenominatorChanged(denominator: Int) {
    }

    override fun OnNumberOfBarsChanged(numberOfBars: Int) {
    }

    /**
     * The perform screen's playing info and the toolbar are refreshed in one main-thread block, so
     * both change in the same UI pass.
     */
    override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
        activity.runOnUiThread {
            val performFragment = activity.supportFragmentManager.findFragmentByTag("perform_fragment") as PerformFragment?
            if (performFragment != null) {
                performFragment.refreshPlayingInfo()
            }
            MainActivityToolbarUtils.refreshControls(activity.toolbar, false, true)
        }
    }

    override fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int) {
        activity.runOnUiThread {
        }
    }

    override fun OnNumeratorChanged(numerator: Int) {
    }

    override fun OnResolutionChanged(resolution: Int) {
    }

    /**
     * Stop passes the flag pair reversed from onStart and onContinue. It also clears every
     * selected drum pad when the drum pads screen is attached.
     */
    override fun onStop(slave: Boolean) {
        activity.runOnUiThread {
            MainActivityToolbarUtils.refreshControls(activity.toolbar, true, false)
            val performFragment = activity.supportFragmentManager.findFragmentByTag("perform_fragment") as PerformFragment?
            if (performFragment != null) {
                performFragment.refreshPlayingInfo()
            }

            val drumPadsFragment = activity.supportFragmentManager.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
            if (drumPadsFragment != null) {
                drumPadsFragment.unSelectAllPads()
            }
        }

    }

    override fun onLengthChanged(numerator: Int, denominator: Int, resolution: Int, sequenceNumberOfBars: Int) {
        activity.runOnUiThread {
        }
    }

    /**
     * The tick position comes from sequenceClockEventsIndex. When the calculator is null, 0 is
     * sent instead, so the pattern, grid and velocity screens move to the first position. The ?.
     * on each fragment skips any screen that is not added.
     */
    override fun onClock(midiClockCalculator: MidiClockCalculator?) {
        activity.runOnUiThread{
            val patternFragment =
            activity.supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment?
            patternFragment?.refreshTickLayoutPosition(midiClockCalculator?.sequenceClockEventsIndex ?: 0)

            val gridFragment =
            activity.supportFragmentManager.findFragmentByTag("grid_fragment") as GridFragment?
            gridFragment?.refreshTickLayoutPosition(midiClockCalculator?.sequenceClockEventsIndex ?: 0)

            val patternVelocityFragment =
            activity.supportFragmentManager.findFragmentByTag("pattern_velocity_dialog_fragment") as PatternVelocityFragment?
            patternVelocityFragment?.refreshTickLayoutPosition(midiClockCalculator?.sequenceClockEventsIndex ?: 0)
        }
    }

    /**
     * The index falls back to -1 whenever the chain yields null, for example when viewModel is
     * null. The sequencer screen then gets -1 rather than being skipped.
     */
    override fun onSequence() {
        activity.runOnUiThread {
            val sequencerFragment = activity.supportFragmentManager.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
            sequencerFragment?.refreshPlayingLoopInfo(activity.viewModel?.getPlayingSequencerItemIndex() ?: -1)
        }
    }

    /**
     * Binding to the clock sets the toolbar to the same flag pair as onStop. It stays that way
     * until onStart or onContinue changes it.
     */
    override fun onClockBind() {
        activity.runOnUiThread {
            MainActivityToolbarUtils.refreshControls(activity.toolbar, true, false)
        }
    }

    /**
     * Beat handling is delegated to a Runnable built from the activity and posted to the UI
     * thread.
     */
    override fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int) {
        // A new runnable holding the activity is built on every beat. This listener passes none of
        // the beat counts or positions to it.
        activity.runOnUiThread(MainActivity.MainActivityOnBeatRunnable(activity))
    }

}
