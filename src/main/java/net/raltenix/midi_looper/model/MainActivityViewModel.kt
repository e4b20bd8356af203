/*
 * Links the looper project to its MIDI services: it binds a clock service and a synth service,
 * binds a connector service where MIDI is supported, and listens to a virtual device service,
 * publishing each through LiveData. On each clock tick it picks the sequence for the current play
 * mode and sends every linked pattern's notes and controllers for that tick through send. send
 * writes to all outputs and reports to the playback listener. Input from devices or the UI runs
 * through receiveFromExternalInputs, then receive, then send and recordEvent, where mappings
 * become transport and track actions and held notes are recorded. Service connections re-apply
 * project state, because binding finishes after init has loaded a project.
 */
package net.raltenix.midi_looper.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.ExpandedEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.ProgramChange

import java.io.File
import java.util.ArrayList

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.fluidsynth.SoundFont
import net.raltenix.midi_clock_service.MidiClockCalculator
import net.raltenix.midi_clock_service.MidiClockService
import net.raltenix.midi_looper.R
import net.raltenix.midi_looper.synth.MidiVirtualDeviceService
import net.raltenix.midi_looper.utils.LeffMidiTools
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MidiBufferUtils
import net.raltenix.midi_looper.utils.MidiConnectorUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectMidiInputsMapping
import net.raltenix.midi_project.MidiProjectTrack
import net.raltenix.midi_counter.MidiCounter
import net.raltenix.midi_counter.MidiCounterNoteOn
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.midiconnector.miditools.MidiPortWrapper

/**
 * Holds the play mode, playback position, record flags and the loaded project for the view model's
 * lifetime. onCleared unbinds the services and auto-saves the project.
 */
class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Play modes, and controller numbers for transport and track actions. receive compares an
     * incoming controller's number with these action values on any channel, so a controller with
     * one of these numbers triggers the action instead of being treated as a plain control change.
     */
    companion object {
        var PLAYING_TYPE_SEQUENCES = 0
        var PLAYING_TYPE_SEQUENCE_EDIT = 1
        var PLAYING_TYPE_SEQUENCER = 2
        var PLAYING_TYPE_SEQUENCE = 3
        var MIDI_ACTION_START = 20
        var MIDI_ACTION_STOP = 21
        var MIDI_ACTION_CONTINUE = 22
        var MIDI_ACTION_BPM = 23
        var MIDI_ACTION_SELECT_SEQUENCE = 25
        var MIDI_ACTION_SELECT_NEXT_SEQUENCE = 26
        var MIDI_ACTION_TRACK_TOGGLE_RECORD = 28
        var MIDI_ACTION_TRACK_TOGGLE_SOLO = 29
        var MIDI_ACTION_TRACK_TOGGLE_MUTE = 30
        /**
         * Actions whose controller value carries a track index plus one. receiveFromExternalInputs
         * writes index + 1 and receive subtracts 1, so mapped track 0 travels as value 1 and comes
         * back as 0.
         */
        val MIDI_ACTION_WITH_TRACK: ArrayList<Int> = arrayListOf(
            MIDI_ACTION_TRACK_TOGGLE_RECORD,
            MIDI_ACTION_TRACK_TOGGLE_SOLO,
            MIDI_ACTION_TRACK_TOGGLE_MUTE
        )
        /**
         * Actions whose value carries a sequence index plus one. The mappings fill in that index
         * only when the triggering velocity or controller value is 64 or more.
         */
        val MIDI_ACTION_WITH_SEQUENCE: ArrayList<Int> = arrayListOf(
            MIDI_ACTION_SELECT_SEQUENCE, MIDI_ACTION_SELECT_NEXT_SEQUENCE
        )
    }

    /**
     * The bound flags decide what onCleared unbinds; the synth flag is also required by
     * loadProjectSoundFonts before it touches any fonts.
     */
    private var isFluidSynthServiceBound = false
    private var fluidSynthService: FluidSynthService? = null
    /**
     * Forward listeners are optional UI hooks. Each callback below calls its hook after doing its
     * own work, and skips the call when the hook is null.
     */
    private var fluidSynthListenerForward: OnLoadSoundFontListener? = null

    private var midiClockService: MidiClockService? = null
    private var midiClockServiceBound: Boolean = false
    private var midiClockServiceListenerForward: OnMidiClockListener? = null

    private var isMidiConnectorServiceBound = false
    private var midiConnectorService: MidiConnectorService? = null
    private var midiConnectorServiceListenerForward: MidiConnectorService.MidiConnectorListener? =
        null

    /**
     * Taken from the static instance in init, or later from onInstanceCreated. It stays null below
     * API 23, where no virtual device listener is registered.
     */
    private var midiVirtualDeviceService: MidiVirtualDeviceService? = null
    private var midiVirtualDeviceServiceForward: MidiVirtualDeviceService.OnVirtualDeviceListener? = null

    /**
     * Assigned only by loadProject. Several methods dereference it with !!, so they require a
     * project to have been loaded.
     */
    private var midiProject: MidiProject? = null
    private var midiProjectListenerForward: OnMidiProjectUpdateListener? = null
    /**
     * Path the project was loaded from, or saved to as the current edit project; null for new and
     * default projects. auto-save receives it, and getProjectUserFileName trims it to a file name.
     */
    private var projectUserFilePath: String? = null
    private var playbackListener: OnPlaybackListener? = null

    /**
     * Index of the sequence being played. It is changed only through setPlayingSequenceIndex,
     * which also retunes the clock and silences notes.
     */
    private var playingSequenceIndex = 0
    /**
     * Sequence queued to take over at the next sequence change, in sequence and edit modes; -1
     * means nothing is queued.
     */
    private var nextPlayingSequenceIndex = -1
    /**
     * Sequencer item being played. setPlayingSequencerItemIndex wraps out-of-range values to 0.
     */
    private var playingSequencerItemIndex = 0
    private var startSequencerItemIndex = 0 /* playing item index on start */
    /**
     * Number of loops already completed for the current sequencer item. startPlaying and every
     * item change reset it to 0.
     */
    private var playingSequenceLoopCpt = 0

    /* console projectChannels midi settings send */
    private var sendingProjectChannelsMidiSettings = true

    /* metronome */
    private var metronome = true

    /* record */
    private var record = false
    /**
     * Holds the notes currently pressed on the inputs, each with the clock tick it started on. A
     * later note off reads its start tick and velocity from here. setRecord(false) empties it.
     */
    private var recordCounter: MidiCounter = MidiCounter()
    /**
     * Read from preferences in init. When on, a project solo track silences every other track
     * during playback.
     */
    private var soloModeEnable = false
    /**
     * Read from preferences in init. When off, arming one track for recording disarms all the
     * others.
     */
    private var recordMultiTrack = false

    /* notifications */
    private var notificationManager: NotificationManagerCompat? = null

    /* live datas */
    private val midiClockServiceServiceLiveData: MutableLiveData<MidiClockService?> =
        MutableLiveData<MidiClockService?>()
    /**
     * The clock and synth LiveData receive the instance when their connection arrives, and receive
     * null in onCleared.
     */
    private val fluidSynthServiceLiveData: MutableLiveData<FluidSynthService?> =
        MutableLiveData<FluidSynthService?>()
    private val midiConnectorServiceLiveData: MutableLiveData<MidiConnectorService?> =
        MutableLiveData<MidiConnectorService?>()
    private val midiVirtualDeviceServiceLiveData: MutableLiveData<MidiVirtualDeviceService?> =
        MutableLiveData<MidiVirtualDeviceService?>()
    /**
     * Posted in init, on every loadProject, and with null in onCleared.
     */
    private val midiProjectLiveData: MutableLiveData<MidiProject?> = MutableLiveData<MidiProject?>()

    /* play mode */
    private var playingType = PLAYING_TYPE_SEQUENCES

    /**
     * Runs after init has returned, because binding is asynchronous. It seeds the clock with the
     * division of the sequence loadProject already chose, and uses 16 when there is no project or
     * no such sequence.
     */
    private val midiClockServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MidiClockService.MidiClockServiceBinder
            midiClockService = binder.getService()
            midiClockServiceBound = true

            val quantizeDivisionNumber =
                midiProject?.getSequence(playingSequenceIndex)?.division ?: 16
            midiClockService?.setDivision(quantizeDivisionNumber)

            // Installs the listener below, which drives all playback. No tick reaches this view
            // model before this line runs.
            midiClockService?.setOnClockListener(midiClockServiceListener)
            midiClockServiceListenerForward?.onClockBind()

            /* posting to live data */
            midiClockServiceServiceLiveData.postValue(midiClockService)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }

    /**
     * Turns clock callbacks into MIDI: clicks, clock messages in master mode, sequence changes and
     * per-tick pattern playback. Callbacks with no work of their own only forward to
     * midiClockServiceListenerForward.
     */
    private val midiClockServiceListener: MidiClockService.OnClockListener =
        object : MidiClockService.OnClockListener {
            override fun OnDenominatorChanged(denominator: Int) {
                midiClockServiceListenerForward?.OnDenominatorChanged(denominator)
            }

            override fun OnNumberOfBarsChanged(numberOfBars: Int) {
                midiClockServiceListenerForward?.OnNumberOfBarsChanged(numberOfBars)
            }

            override fun OnNumeratorChanged(numerator: Int) {
                midiClockServiceListenerForward?.OnNumeratorChanged(numerator)
            }

            override fun OnResolutionChanged(resolution: Int) {
                midiClockServiceListenerForward?.OnResolutionChanged(resolution)
            }

            override fun onBeat(
                startTempo: Boolean,
                barBeatCount: Int,
                barBeatPosition: Int,
                sequenceBeatCount: Int,
                sequenceBeatPosition: Int
            ) {
                // During the start-tempo count-in a click is sent even with the metronome off.
                // Clicks go straight to the outputs, skipping send(), so playbackListener.onSend never
                // sees them.
                if (startTempo) {
                    val buffer = MidiBufferUtils.getNoteOnBuffer(9, 75, 127)
                    MainActivityViewModelMidiSendUtils.send(
                        fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                        buffer, 0, buffer.size
                    )
                } else if (getMetronome()) {
                    val buffer = MidiBufferUtils.getNoteOnBuffer(9, 75, 127)
                    MainActivityViewModelMidiSendUtils.send(
                        fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                        buffer, 0, buffer.size
                    )
                }

                // The UI hears of the beat only after the click has been sent.
                midiClockServiceListenerForward?.onBeat(
                    startTempo, barBeatCount, barBeatPosition, sequenceBeatCount,
                    sequenceBeatPosition
                )
            }

            override fun onBpmChanged(bpm: Float) {
                midiClockServiceListenerForward?.onBpmChanged(bpm)
            }

            // Runs once per clock. It sends the clock message in master mode, advances the
            // sequence when the calculator allows it, then plays the current tick of every pattern
            // linked to the playing sequence. A null calculator skips all of this except the
            // forward.
            override fun onClock(midiClockCalculator: MidiClockCalculator?) {
                /* waiting loop for sendProjectChannelsMidiSettings */
                if (sendingProjectChannelsMidiSettings) {
                    // Waits while onStart is still sending channel settings, so pattern notes are
                    // not mixed into them. The flag starts true and is first cleared by onStart.
                    // The wait is at most 1000 steps of 5 ms, about 5 seconds, after which
                    // playback continues anyway.
                    var cpt = 0
                    while (sendingProjectChannelsMidiSettings && cpt < 1000) {
                        SystemClock.sleep(5)
                        Log.d("Volcano", "Volcano MainActivityViewModel::onClock() cpt: $cpt")
                        cpt++
                    }
                }

                if (midiClockCalculator != null) {

                    /* master mode forwarding MIDI clock */
                    if (midiClockService == null || !midiClockService!!.isSlaveStarted()) {
                        val expandedBuffer = MidiBufferUtils.getExpandedClockClock()
                        send(-1, expandedBuffer, 0, expandedBuffer.size, 0)
                    }

                    var update = true

                    // The mode branches below choose what plays next before this tick is played,
                    // so the tick is taken from the new sequence.
                    if (midiClockCalculator.canChangeSequence) {

                        /* sequences mode */
                        if (getPlayingType() == PLAYING_TYPE_SEQUENCES) {
                            // Sequences mode cycles through every sequence: with 3 sequences the
                            // index runs 0, 1, 2, 0.
                            setPlayingSequenceIndex(getPlayingSequenceIndex() + 1)
                            if (getPlayingSequenceIndex() >= midiProject!!.sequenceCount) {
                                setPlayingSequenceIndex(0)
                            }
                        } /* sequencer mode */
                        else if (getPlayingType() == PLAYING_TYPE_SEQUENCER) {
                            // With numberOfLoop 3 the counter goes from 0 to 1, then from 1 to 2.
                            // At 2 playback moves to the next item, which resets the counter, so
                            // the item plays three times. After the last item, playback wraps to
                            // item 0.
                            val item = midiProject!!.sequencer!!.items[getPlayingSequencerItemIndex()]
                            val numberOfLoop = item.numberOfLoop
                            val numberOfLoopDone = getPlayingSequenceLoopCpt()
                            if (numberOfLoopDone >= numberOfLoop - 1) {
                                setPlayingSequencerItemIndex(getPlayingSequencerItemIndex() + 1)
                            } else {
                                playingSequenceLoopCpt = getPlayingSequenceLoopCpt() + 1
                            }
                        } /* sequence mode */
                        else if (getPlayingType() == PLAYING_TYPE_SEQUENCE) {
                            val playingSequence =
                                midiProject!!.getSequence(getPlayingSequenceIndex())
                            // An outro sequence stops playback when it ends instead of repeating.
                            // Setting update to false keeps this tick silent.
                            if (playingSequence != null && playingSequence.isOutro) {
                                stopPlaying()
                                update = false
                            } else {
                                // Otherwise a sequence queued by the select-next action takes
                                // over. With nothing queued, the same sequence loops.
                                if (getNextPlayingSequenceIndex() >= 0) {
                                    setPlayingSequenceIndex(getNextPlayingSequenceIndex())
                                    setNextPlayingSequenceIndex(-1)
                                }
                            }
                        } /* sequence edit mode */ else if (getPlayingType() == PLAYING_TYPE_SEQUENCE_EDIT) {
                            // Edit mode moves both the edit sequence and the playing sequence to
                            // the queued one.
                            if (getNextPlayingSequenceIndex() >= 0) {
                                setEditSequenceIndex(getNextPlayingSequenceIndex())
                                setNextPlayingSequenceIndex(-1)
                            }
                            update = true
                        }
                    }

                    if (update) {
                        // Plays tick sequenceClockEventsIndex of each track/pattern link. A link
                        // is skipped when its track or pattern cannot be found, or when its
                        // pattern has no event at this tick.
                        val sequence = midiProject?.getSequence(getPlayingSequenceIndex())
                        if (sequence != null) {
                            for (linkIndex in 0 until sequence.trackPatternLinkCount) {
                                val link = sequence.getTrackPatternLink(linkIndex) ?: continue
                                val linkTrackIndex = midiProject?.getTrackIndex(link.trackId) ?: -1
                                val track = midiProject?.getTrack(linkTrackIndex)
                                if (track != null) {
                                    val pattern =
                                        midiProject?.getPatternById(link.patternId)
                                    if (pattern != null) {
                                        // The same clock index is used for every pattern, so all
                                        // linked patterns stay aligned to the sequence position.
                                        val tickNumber = midiClockCalculator.sequenceClockEventsIndex
                                        val tick = pattern.getTick(tickNumber) ?: continue
                                        var buffer: ByteArray
                                        var i = 0

                                        /* note off */
                                        var noteOffCount = tick.notesOffCount
                                        // Note offs go out before note ons, so a note that ends
                                        // and restarts on the same tick is struck again rather
                                        // than cut. Every message carries the link's track index,
                                        // so the playback listener can tell the tracks apart.
                                        while (i < noteOffCount) {
                                            val noteOff = tick.getNoteOff(i)
                                            buffer = MidiBufferUtils.getNoteOffBuffer(
                                                noteOff.channel,
                                                noteOff.value
                                            )
                                            send(linkTrackIndex, buffer, 0, buffer.size, 0)
                                            i++
                                        }

                                        /* note on */
                                        i = 0
                                        val noteOnCount = tick.notesOnCount
                                        while (i < noteOnCount) {
                                            val noteOn = tick.getNoteOn(i)
                                            // A note starts out muted when its track or its
                                            // channel is muted.
                                            var noteMute = track.mute || midiProject?.getChannel(noteOn.channel)?.mute == true
                                            var noteVelocity = noteOn.velocity

                                            /* drum rack  */
                                            if (noteMute == false && noteOn.channel == 9) {
                                                noteVelocity = ((noteOn.velocity *
                                                        midiProject!!.getDrum(noteOn.value)
                                                    .volumePercent).toInt())
                                                noteMute = midiProject?.getDrum(noteOn.value)?.mute == true
                                            }

                                            /* solo mode (SOLO IS NOT MUTE !*/
                                            if (getSoloModeEnable()) {
                                                // With solo on and a solo track set, the mute
                                                // decision is replaced entirely. The solo track
                                                // sounds even if it is muted, and every other track
                                                // is silent.
                                                val soloTrackIndex = midiProject?.soloTrackIndex ?: -1
                                                if (soloTrackIndex >= 0) {
                                                    noteMute = linkTrackIndex != midiProject?.soloTrackIndex
                                                }
                                            }

                                            // Muted note ons are dropped, but the note offs above
                                            // are sent for every track.
                                            if (noteMute != true) {
                                                buffer = MidiBufferUtils.getNoteOnBuffer(
                                                    noteOn.channel,
                                                    noteOn.value, noteVelocity
                                                )
                                                send(linkTrackIndex, buffer, 0, buffer.size, 0)
                                            }
                                            i++
                                        }

                                        /* cc */
                                        i = 0
                                        // Controllers are sent whatever the mute or solo state.
                                        val ccCount = tick.ccCount
                                        while (i < ccCount) {
                                            val cc = tick.getCc(i)
                                            buffer = MidiBufferUtils.getControllerBuffer(
                                                cc.channel,
                                                cc.type, cc.value
                                            )
                                            send(linkTrackIndex, buffer, 0, buffer.size, 0)
                                            i++
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d(
                                "Volcano",
                                "Volcano MainActivityViewModel::onClock sequence " + getPlayingSequenceIndex() + " NOT FOUND " + "getSequenceCount: " + midiProject?.sequenceCount
                            )
                        }
                    }
                }

                // The UI hears of the clock after this tick's events have gone out.
                midiClockServiceListenerForward?.onClock(midiClockCalculator)
            }

            override fun onContinue(slave: Boolean) {
                midiClockServiceListenerForward?.onContinue(slave)
            }

            override fun onDivision(
                startTempo: Boolean,
                barNumberOfDivisions: Int,
                barQuantizeIndex: Int,
                sequenceNumberOfDivisions: Int,
                sequenceQuantizeIndex: Int
            ) {
                midiClockServiceListenerForward?.onDivision(
                    startTempo, barNumberOfDivisions, barQuantizeIndex, sequenceNumberOfDivisions,
                    sequenceQuantizeIndex
                )
            }

            override fun onDivisionChanged(division: Int) {
                midiClockServiceListenerForward?.onDivisionChanged(division)
            }

            override fun onLengthChanged(
                numerator: Int,
                denominator: Int,
                resolution: Int,
                sequenceNumberOfBars: Int
            ) {
                midiClockServiceListenerForward?.onLengthChanged(
                    numerator, denominator, resolution,
                    sequenceNumberOfBars
                )
            }

            // Runs when a sequence begins. With the metronome on, it plays a different drum note
            // than the beat click. Unlike onBeat, there is no count-in exception here.
            override fun onSequence() {
                if (getMetronome()) {
                    val buffer = MidiBufferUtils.getNoteOnBuffer(9, 54, 127)
                    MainActivityViewModelMidiSendUtils.send(
                        fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                        buffer, 0, buffer.size
                    )
                }

                midiClockServiceListenerForward?.onSequence()
            }

            // Sends every channel's settings before the first tick, with the flag raised that
            // onClock waits on. In sequences mode, playback always restarts at sequence 0.
            override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
                /* send midi settings to outputs */
                sendingProjectChannelsMidiSettings = true
                MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(
                    midiProject,
                    fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
                )
                sendingProjectChannelsMidiSettings = false

                /* if sequences mode */
                if (getPlayingType() == PLAYING_TYPE_SEQUENCES) {
                    setPlayingSequenceIndex(0)
                }

                // The clock takes the time signature and length of the playing sequence, or 4/4
                // and 2 bars when there is none.
                val sequence =
                    midiProject?.getSequence(getPlayingSequenceIndex())

                midiClockService?.setNumerator(
                    sequence?.numerator ?: 4
                )
                midiClockService?.setDenominator(
                    sequence?.denominator ?: 4
                )
                midiClockService?.setNumberOfBars(sequence?.numberOfBars ?: 2)

                /* master mode dispatching MIDI clock */
                if (!slave) {
                    val expandedBuffer = MidiBufferUtils.getExpandedClockStart()
                    send(-1, expandedBuffer, 0, expandedBuffer.size, 0)
                }

                midiClockServiceListenerForward?.onStart(slave, bpm, startTempo)
            }

            override fun onStartTempoClock(
                startTempo: Boolean,
                startTempoClockIndex: Int,
                startTempoNumberOfClocks: Int
            ) {
                midiClockServiceListenerForward?.onStartTempoClock(
                    startTempo, startTempoClockIndex,
                    startTempoNumberOfClocks
                )
            }

            // In sequencer mode, stopping rewinds to the item set by setStartSequencerItemIndex;
            // other modes keep their position. The UI hears of the stop before the stop message is
            // sent, and all notes are silenced last.
            override fun onStop(slave: Boolean) {

                /* if sequencer mode */
                if (getPlayingType() == PLAYING_TYPE_SEQUENCER) {
                    setPlayingSequencerItemIndex(startSequencerItemIndex)
                }

                midiClockServiceListenerForward?.onStop(slave)

                /* master mode dispatching MIDI clock */
                if (!slave) {
                    val expandedBuffer = MidiBufferUtils.getExpandedClockStop()
                    send(-1, expandedBuffer, 0, expandedBuffer.size, 0)
                }

                /* note off all notes after stopping */
                allNotesOff()
            }
        }

    /**
     * On connection, the project's synth settings, channel settings and sound fonts are applied to
     * the new synth. The channel settings go only to the synth here, because the other outputs are
     * passed as null.
     */
    private val fluidSynthServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            val binder =
                service as FluidSynthService.LocalBinder
            fluidSynthService = binder.service
            isFluidSynthServiceBound = true

            MainActivityViewModelProjectFluidSynthSettingsUtils.setFluidSynthSettings(
                getApplication<Application>(), midiProject, fluidSynthService
            )

            /* posting to live data */
            fluidSynthServiceLiveData.postValue(fluidSynthService)

            // Installed before loadProjectSoundFonts runs below, so the load it starts reports to
            // this listener.
            fluidSynthService?.setOnLoadSoundFontListener(
                fluidSynthServiceOnLoadSoundFontListener
            )

            /* send midi settings to the synth */
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(
                midiProject,
                fluidSynthService, null, null,
                MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
            )

            /* load project sound fonts */
            loadProjectSoundFonts()
        }

        // Only clears the flag; the service field keeps its last value.
        override fun onServiceDisconnected(componentName: ComponentName) {
            isFluidSynthServiceBound = false
        }
    }

    /**
     * A var, so setMidiConnectorServiceListener can replace it. The replacement reaches the
     * service only on a later onServiceConnected, because that is where this field is handed to
     * the service.
     */
    private var midiConnectorServiceListener: MidiConnectorService.MidiConnectorListener =
        object : MidiConnectorService.MidiConnectorListener {
            override fun onDeviceAdded(device: MidiDeviceInfo) {
                // A newly added device triggers auto-connection of ports (API 23 and up only)
                // before the UI is told about it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MidiConnectorUtils.autoConnectMidiPorts(
                        getApplication<Application>()
                            .applicationContext, midiConnectorService
                    )
                }
                midiConnectorServiceListenerForward?.onDeviceAdded(device)
            }

            override fun onDeviceOpenFailed(device: MidiDeviceInfo) {
                midiConnectorServiceListenerForward?.onDeviceOpenFailed(device)
            }

            override fun onDeviceRemoved(device: MidiDeviceInfo) {
                midiConnectorServiceListenerForward?.onDeviceRemoved(device)
            }

            override fun onInputPortConnected(inputPort: MidiPortWrapper) {
                midiConnectorServiceListenerForward?.onInputPortConnected(inputPort)
            }

            override fun onInputPortConnectionFailed(inputPort: MidiPortWrapper) {
                midiConnectorServiceListenerForward?.onInputPortConnectionFailed(inputPort)
            }

            override fun onOutputPortConnected(outputPort: MidiPortWrapper) {
                midiConnectorServiceListenerForward?.onOutputPortConnected(outputPort)
            }

            override fun onOutputPortConnectionFailed(outputPort: MidiPortWrapper) {
                midiConnectorServiceListenerForward?.onOutputPortConnectionFailed(outputPort)
            }

            // Input bytes go through mapping, actions and recording before the UI sees them.
            // receiveFromExternalInputs works on a copy, so data is still the original bytes when
            // it is forwarded here.
            override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
                receiveFromExternalInputs(data, offset, count, timestamp)
                midiConnectorServiceListenerForward?.onSend(data, offset, count, timestamp)
            }
        }

    /**
     * Registers the listener and auto-connects ports right away, so devices that are already
     * attached get connected without waiting for onDeviceAdded.
     */
    private val midiConnectorServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MidiConnectorService.LocalBinder
            midiConnectorService = binder.service
            isMidiConnectorServiceBound = true

            /* posting to live data */
            midiConnectorServiceLiveData.postValue(midiConnectorService)


            midiConnectorService?.setListener(midiConnectorServiceListener)
            MidiConnectorUtils.autoConnectMidiPorts(
                getApplication<Application>().applicationContext,
                midiConnectorService
            )
        }

        override fun onServiceDisconnected(name: ComponentName) {
            midiConnectorService = null
            isMidiConnectorServiceBound = false
        }
    }

    /**
     * After every completed font load, the synth settings and channel settings are applied again,
     * so channel programs are set against the fonts that were just loaded.
     */
    private val fluidSynthServiceOnLoadSoundFontListener: FluidSynthService.OnLoadSoundFontListener =
        object : FluidSynthService.OnLoadSoundFontListener {
            override fun onError() {
                Log.i("Volcano", "Volcano MainActivityViewModel::fluidSynthServiceOnLoadSoundFontListener::onError()")
                fluidSynthListenerForward?.onError()
            }

            override fun onLoaded() {
                Log.i("Volcano", "Volcano MainActivityViewModel::fluidSynthServiceOnLoadSoundFontListener::onLoaded()")
                MainActivityViewModelProjectFluidSynthSettingsUtils.setFluidSynthSettings(
                    getApplication<Application>(),
                    midiProject,
                    fluidSynthService
                )
                /* send midi settings to the synth */
                MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(
                    midiProject, fluidSynthService, null, null,
                    MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
                )

                fluidSynthListenerForward?.onLoaded()
            }
        }

    /**
     * Searches the loaded fonts in order for one whose name equals path. Returns the first match,
     * or null. Needs fluidSynthService to be set.
     */
    private fun getSoundFontByPath(path: String?): SoundFont? {
        for (i in 0 until fluidSynthService!!.soundFontCount) {
            val font: SoundFont? = fluidSynthService!!.getSoundFont(i)
            if (font != null && font.name == path) {
                return font
            }
        }
        return null
    }

    /**
     * Handles the notification buttons. Play starts only when the playing sequence exists, and
     * uses the start-tempo preference, which defaults to off. Stop calls stopPlaying. Intents
     * without extras, and any other id, are ignored.
     */
    private val notificationBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null) {
                /* 1: play, 0: stop */
                val actionId =
                    intent.extras!!.getInt(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_ID)
                if (actionId == MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_PLAY) {
                    val sequence =
                        midiProject!!.getSequence(getPlayingSequenceIndex())
                    if (sequence != null) {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                        val tempoStartEnable = prefs.getBoolean(
                            context.getString(R.string.prefs_start_tempo), false
                        )
                        startPlaying(tempoStartEnable, false)
                    }
                } else if (actionId == MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_STOP) {
                    stopPlaying()
                }
            }
        }
    }

    /**
     * Reads preferences, starts binding the services, then loads a project. Binding completes
     * later, so loadInitProject runs while the bound service fields are still null. Each
     * onServiceConnected then re-applies the project state it needs.
     */
    init {
        /* settings */
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            application.applicationContext
        )
        soloModeEnable = prefs.getBoolean(
            application
                .applicationContext.getString(R.string.prefs_show_solo_buttons), false
        )
        recordMultiTrack = prefs.getBoolean(
            application
                .applicationContext.getString(R.string.prefs_record_multi_track), false
        )

        /* services */
        var serviceIntent: Intent
        // Clock and synth are always bound; only the connector depends on the API level and the
        // MIDI feature.
        serviceIntent = Intent(application, MidiClockService::class.java)
        application.bindService(
            serviceIntent,
            midiClockServiceConnection,
            Context.BIND_AUTO_CREATE
        )

        serviceIntent = Intent(application, FluidSynthService::class.java)
        application.bindService(
            serviceIntent,
            fluidSynthServiceConnection,
            Context.BIND_AUTO_CREATE
        )

        // The connector service is bound only on API 23+ devices that report the MIDI feature;
        // otherwise midiConnectorService stays null.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
            application.packageManager
                .hasSystemFeature(PackageManager.FEATURE_MIDI)
        ) {
            serviceIntent = Intent(application, MidiConnectorService::class.java)
            application.bindService(
                serviceIntent,
                midiConnectorServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }

        // instance may be null until the service exists; onInstanceCreated fills the field
        // in later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            midiVirtualDeviceService = MidiVirtualDeviceService.instance
            // The listener is static on the service class and refers to this view model, so
            // onCleared has to remove it. Input from the virtual device takes the same path as
            // connector input.
            MidiVirtualDeviceService.setOnVirtualDeviceListener(object :
                MidiVirtualDeviceService.OnVirtualDeviceListener {
                override fun onClose() {
                    midiVirtualDeviceServiceForward?.onClose()
                }

                override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
                    midiVirtualDeviceServiceForward?.onDeviceStatusChanged(status)
                }

                override fun onInstanceCreated(serviceInstance: MidiVirtualDeviceService?) {
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityViewModel::MidiVirtualDeviceService::onInstanceCreated()"
                    )
                    midiVirtualDeviceService = serviceInstance
                    midiVirtualDeviceServiceLiveData.postValue(midiVirtualDeviceService)
                    midiVirtualDeviceServiceForward?.onInstanceCreated(serviceInstance)
                }

                override fun onSend(
                    service: MidiVirtualDeviceService,
                    data: ByteArray,
                    offset: Int,
                    count: Int,
                    timestamp: Long
                ) {
                    receiveFromExternalInputs(data, offset, count, timestamp)
                    midiVirtualDeviceServiceForward?.onSend(service, data, offset, count, timestamp)
                }
            })

            // Posts the instance even when it is null, so observers always get a first value.
            midiVirtualDeviceServiceLiveData.postValue(midiVirtualDeviceService)
            if (midiVirtualDeviceService == null) {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModel::MainActivityViewModel() midiVirtualDeviceService " + "is null"
                )
            }
        }

        /* load project */
        loadInitProject()

        /* init notification*/

        initNotification(getApplication<Application>().applicationContext)

        /* posting to live data */
        midiProjectLiveData.postValue(midiProject)
    }

    /**
     * Registers for the notification's button broadcasts before the notification is created.
     * onCleared unregisters the receiver.
     */
    private fun initNotification(context: Context) {
        context.registerReceiver(
            notificationBroadcastReceiver,
            IntentFilter(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_INTENT_ACTION)
        )

        notificationManager = NotificationManagerCompat.from(context)

        MainActivityViewModelNotificationUtils.initNotification(
            context,
            notificationManager!!
        )
    }

    /**
     * Tries the last opened project, then the default project, then a new one. The user path is
     * kept only for the last opened project. fromUser is false, so the last-loaded preference is
     * left as it is.
     */
    private fun loadInitProject(): Boolean {
        var userFilePath: String? = null
        var project = MainActivityViewModelProjectUtils.getLastOpenedProject(
            getApplication<Application>().applicationContext
        )

        /* if loading last showed project */
        if (project != null) {
            userFilePath = MainActivityViewModelProjectUtils.getLastOpenedProjectUserFilePath(
                getApplication<Application>().applicationContext
            )
        } else {
            Log.d("Volcano", "Volcano MainActivityViewModel::loadInitProject not loaded from last")
        }

        /* if NOT loaded from last showed project */
        if (project == null) {
            project = MainActivityViewModelProjectUtils.getDefaultProject(
                getApplication<Application>().applicationContext
            )
        }

        /* if NOT loaded from default project */
        if (project == null) {
            Log.d(
                "Volcano",
                "Volcano MainActivityViewModel::loadInitProject not loaded from default"
            )
        }

        /* if NOT loaded from default project, creating a new one */
        if (project == null) {
            project = MainActivityViewModelProjectUtils.getNewProject(
                getApplication<Application>().applicationContext
            )
        }

        Log.d("Volcano", "Volcano MainActivityViewModel::loadInitProject userFilePath: $userFilePath")
        return loadProject(project, userFilePath, false)
    }

    /**
     * Replaces every loaded font with the project's fonts: all fonts are unloaded, then one path
     * per project font is handed to the synth in project order. A font with no path stands for the
     * default font, or for null when external storage is unavailable. Does nothing until the synth
     * is bound and a project exists.
     */
    private fun loadProjectSoundFonts() {
        if (fluidSynthService != null && isFluidSynthServiceBound && midiProject != null) {
            fluidSynthService!!.unloadAllSoundFonts()

            // The array is sized by getSoundFontsCount while the loop walks getSoundFonts, so the
            // two must agree.
            val soundFontPaths: Array<String?> =
                arrayOfNulls<String>(midiProject?.getSoundFontsCount() ?: 0)
            var cpt = 0
            for (soundFont in midiProject?.getSoundFonts() ?: listOf()) {
                val path = soundFont.getPath()
                soundFontPaths[cpt] = path ?: if (getApplication<Application>()
                        .applicationContext.getExternalFilesDir(null) != null
                ) {
                    MainActivityInitUtils.getDefaultSoundFontPath(
                        getApplication()
                    )
                } else {
                    /* device storage is not mounted */
                    null
                }
                cpt++
            }

            fluidSynthService?.addSoundFonts(soundFontPaths)
        }
    }

    /* MIDI DATA RECEIVE METHODS */

    private fun receive(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // Applies the input settings to one message, in place. Clock messages can drive the clock,
        // and some controllers become actions. The message is then forwarded to every output and
        // to recording. The bytes of data are rewritten, so the caller's array changes.
        val event: MidiEvent? =
            LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (event != null) {
            /* clock */
            if (event is ExpandedEvent) {
                // External clock messages drive the clock service only when the project listens to
                // MIDI clock. 248, 250, 252 and 251 are the MIDI timing clock, start, stop and
                // continue status bytes.
                if (midiProject != null && midiProject?.getMidiSettings() != null &&
                    midiProject?.getMidiSettings()?.listenMidiClock == true
                ) {
                    when (event.id) {
                        248 -> midiClockService?.slaveClock()
                        250 -> midiClockService?.start(0f, false, true)
                        252 -> midiClockService?.stop(true, false)
                        251 -> midiClockService?.slaveContinue()
                    }
                }
            } /* channel events */
            else if (event is ChannelEvent) {
                /* note on */
                if (event is NoteOn) {
                    // Transposes by the inputs pitch, so note 60 with pitch 12 becomes 72. Then,
                    // except on channel 9, a channel mapping of 0 or more rewrites the status to a
                    // note on for that channel: mapping 2 gives 144 + 2 = 146.
                    data[offset + 1] =
                        (data[offset + 1] + (midiProject?.getMidiSettings()?.getMidiInputsPitch() ?: 0)).toByte()
                    var force: Int
                    force =
                        if (event.channel == 9) {
                            -1
                        } else {
                            midiProject?.getMidiSettings()
                                ?.getMidiInputsChannelMapping() ?: -1
                        }
                    if (force >= 0) {
                        data[offset] = (144 + force).toByte()
                    }
                }
                /* note off */
                else if (event is NoteOff) {
                    // Note offs get the same transpose and channel remap, with 128 as the status
                    // base.
                    data[offset + 1] =
                        (data[offset + 1] + (midiProject?.getMidiSettings()?.getMidiInputsPitch() ?: 0)).toByte()
                    var force: Int
                    force =
                        if (event.channel == 9) {
                            -1
                        } else {
                            midiProject?.getMidiSettings()
                                ?.getMidiInputsChannelMapping() ?: -1
                        }
                    if (force >= 0) {
                        data[offset] = (128 + force).toByte()
                    }
                }
                /* controllers */
                else if (event is Controller) {
                    val ctrl = event
                    // Transport actions fire only for values of 64 and up, so a button sending 127
                    // on press and 0 on release acts once.
                    if (ctrl.controllerType == MIDI_ACTION_START) {
                        if (ctrl.value >= 64) {
                            Log.d(
                                "Volcano ",
                                "Volcano MainActivity::MidiConnectorListener::receive() " +
                                        "MIDI_ACTION_START, isRunning: " + midiClockService?.isRunning()
                            )
                            // Starts as master, with the project bpm (or 60) and no count-in.
                            if (midiClockService != null) {
                                midiClockService!!.start(
                                    midiProject?.getBpm() ?: 60f, false, false
                                )
                            }
                        }
                    } else if (ctrl.controllerType == MIDI_ACTION_CONTINUE) {
                        if (ctrl.value >= 64) {
                            midiClockService?.continuePlaying()
                        }
                    } else if (ctrl.controllerType == MIDI_ACTION_STOP) {
                        if (ctrl.value >= 64) {
                            midiClockService?.stop(false, false)
                        }
                    } else if (ctrl.controllerType == MIDI_ACTION_BPM) {
                        // BPM is 60 plus the value, so values 0 to 127 give 60 to 187.
                        midiProject?.setBpm(60f + ctrl.value)
                    } else if (ctrl.controllerType == MIDI_ACTION_SELECT_SEQUENCE) {
                        // The value is the sequence number plus one. Value 0 gives -1, which
                        // setPlayingSequenceIndex ignores. In sequence modes, a stopped clock is
                        // started right away.
                        if (playingType == PLAYING_TYPE_SEQUENCE || playingType == PLAYING_TYPE_SEQUENCES) {
                            setPlayingSequenceIndex(ctrl.value - 1)
                            if (!clockIsRunning()) {
                                startPlaying(false, false)
                            }
                        } else if (playingType == PLAYING_TYPE_SEQUENCE_EDIT) {
                            setEditSequenceIndex(ctrl.value - 1)
                        }
                    } else if (ctrl.controllerType == MIDI_ACTION_SELECT_NEXT_SEQUENCE) {
                        // While the clock runs, the choice is queued for the next sequence change
                        // in onClock. When it is stopped, the choice is applied at once and
                        // playback starts. Value 0 is ignored.
                        if (ctrl.value > 0 && (playingType == PLAYING_TYPE_SEQUENCE || playingType == PLAYING_TYPE_SEQUENCE_EDIT)) {
                            if (clockIsRunning()) {
                                setNextPlayingSequenceIndex(ctrl.value - 1)
                            } else {
                                if (playingType == PLAYING_TYPE_SEQUENCE) {
                                    setPlayingSequenceIndex(ctrl.value - 1)
                                } else if (playingType == PLAYING_TYPE_SEQUENCE_EDIT) {
                                    setEditSequenceIndex(ctrl.value - 1)
                                }
                                startPlaying(false, false)
                            }
                        }
                    } else if (ctrl.controllerType == MIDI_ACTION_TRACK_TOGGLE_RECORD) {
                        // Toggles recording: a recording track is disarmed and any other track is
                        // armed. An unknown index gives false. setMidiProjectTrackRecord enforces
                        // single-track recording.
                        val trackIndex = ctrl.value - 1
                        val track: MidiProjectTrack? = midiProject?.getTrack(trackIndex)
                        val record = !(track == null || track.getRecord())
                        setMidiProjectTrackRecord(trackIndex, record)
                    } else if (ctrl.controllerType == MIDI_ACTION_TRACK_TOGGLE_SOLO) {
                        midiProject?.toggleSoloTrackIndex(ctrl.value - 1)
                    } else if (ctrl.controllerType == MIDI_ACTION_TRACK_TOGGLE_MUTE) {
                        // Toggles mute the same way, and an unknown index gives false.
                        val trackIndex = ctrl.value - 1
                        val track: MidiProjectTrack? = midiProject?.getTrack(trackIndex)
                        val mute = !(track == null || track.getMute())
                        midiProject?.setTrackMute(trackIndex, mute)
                    } else {
                        // Any other controller is moved to the mapped channel by rewriting its
                        // status to 176 + channel, so mapping 3 gives 179. The controller number
                        // and value are kept.
                        var mappingChannel: Int =
                            midiProject?.getMidiSettings()?.getMidiInputsChannelMapping() ?: -1
                        if (mappingChannel >= 0) {
                            mappingChannel += 176
                            data[offset] = mappingChannel.toByte()
                        }
                    }
                }
                /* program change */
                else if (event is ProgramChange) {
                    // Program changes are moved to the mapped channel (status 192 + channel). The
                    // program is also stored for that channel, or for the incoming channel when
                    // there is no mapping.
                    var channel: Int =
                        midiProject?.getMidiSettings()
                            ?.getMidiInputsChannelMapping() ?: -1
                    if (channel >= 0) {
                        data[offset] = (192 + channel).toByte()
                    }
                    if (channel < 0) {
                        channel = event.channel
                    }
                    midiProject?.setChannelProgram(
                        channel, null, -1, 0,
                        event.programNumber
                    )
                }
            }
        }
        // Every message is then sent on with track -1 and offered to recording, including messages
        // handled above as actions or clock.
        send(-1, data, offset, count, 0)

        recordEvent(data, offset, count, timestamp)
    }

    /**
     * Records notes and controllers while the clock runs, using the clock's current sequence tick.
     * Note ons wait in recordCounter until their note off writes a complete note. Controllers can
     * also update the project's channel state, as described further down.
     */
    private fun recordEvent(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val event: MidiEvent? =
            LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        val tick = if (midiClockService != null) midiClockService!!.getSequenceClockIndex() else -1
        if (tick >= 0 && midiClockService != null && midiClockService!!.isRunning()) {
            if (event is NoteOn) {
                /* note on with velocity 0 is a note off */
                if (event.velocity <= 0) {
                    // The zero-velocity note on is rebuilt as a note off and passed back through
                    // this method, so it closes the held note.
                    val noteOffBuffer = MidiBufferUtils.getNoteOffBuffer(event.channel, event.noteValue)
                    recordEvent(noteOffBuffer, 0, noteOffBuffer.size, timestamp)
                    return
                }
                recordCounter.noteOn(event.channel, event.noteValue, event.velocity, tick)
            } else if (event is NoteOff) {
                // The held note on has to be read before noteOff clears it. Without a held note,
                // nothing is written.
                val heldNoteOn: MidiCounterNoteOn? = recordCounter.getChannelNoteOn(
                    event.channel, event.noteValue
                )
                recordCounter.noteOff(event.channel, event.noteValue)
                if (heldNoteOn != null) {
                    val divisionNumberOfClocks = midiClockService?.getDivisionNumberOfClocks() ?: 1
                    val sequenceMaxNumberOfClock = midiClockService?.getSequenceNumberOfClock() ?: 1
                    var quantizedTickBegin = heldNoteOn.tick
                    var quantizedTickEnd = tick

                    /* moving a note starting near the sequence end to tick 0 */
                    if (quantizedTickBegin > (sequenceMaxNumberOfClock - (divisionNumberOfClocks / 2))) {
                        if (tick > quantizedTickBegin) {
                            quantizedTickEnd -= quantizedTickBegin
                        }
                        quantizedTickBegin = 0
                    }

                    /* quantization */
                    if (midiProject != null && midiProject!!.getQuantize()) {
                        val quantization = quantizedTickBegin % divisionNumberOfClocks
                        if (quantization > (divisionNumberOfClocks / 2)) {
                            quantizedTickBegin += divisionNumberOfClocks
                            quantizedTickEnd += divisionNumberOfClocks
                        }
                        quantizedTickBegin -= quantization
                    }

                    /* quantized tickEnd limit */
                    if (quantizedTickEnd >= sequenceMaxNumberOfClock) {
                        quantizedTickEnd = sequenceMaxNumberOfClock - 1
                    }

                    /* forcing note duration */
                    if (quantizedTickEnd <= quantizedTickBegin) {
                        quantizedTickEnd = quantizedTickBegin + 1
                    }

                    /* notes events */
                    if (midiProject?.getRecordSettings()?.recordNotesEvents == true) {
                        var trackIndex = 0
                        for (track in midiProject?.tracks ?: listOf()) {
                            if (track.getRecord() &&
                                (track.getMidiInputChannelNumber() < 0 || event.channel == track.getMidiInputChannelNumber())
                            ) {
                                midiProject?.addNote(
                                    midiProject!!.getEditSequenceIndex(), trackIndex, 0,
                                    quantizedTickBegin, event.channel, event.noteValue,
                                    heldNoteOn.velocity, quantizedTickEnd
                                )
                            }
                            trackIndex++
                        }
                    }
                }
            } else if (event is Controller) {
                /* cc events */
                if (midiProject?.getRecordSettings()?.recordCcsEvents == true) {
                    // Controllers are recorded at the raw tick, without quantization, using the
                    // same track and channel selection as notes.
                    var trackIndex = 0
                    for (track in midiProject?.tracks ?: listOf()) {
                        if (track.getRecord() == true && (track.getMidiInputChannelNumber() < 0 || event.channel == track.getMidiInputChannelNumber())) {
                            midiProject?.addCc(
                                midiProject!!.getEditSequenceIndex(), trackIndex, tick, event.channel,
                                event.controllerType, event.value
                            )
                        }
                        trackIndex++
                    }
                }
            }
        }

        /* controller from external device */
        if (event is Controller) {
            // Applies even when the clock is stopped. The controller becomes the channel's current
            // value, unless there is no project, or a track is armed while controller recording is
            // on or the record settings are missing.
            if (midiProject == null || midiProject!!.hasTrackRecording()) {
                val recordSettings = midiProject?.getRecordSettings()
                if (recordSettings == null || recordSettings.recordCcsEvents) {
                    return
                }
            }
            midiProject?.setChannelCc(
                event.channel, event.controllerType,
                event.value, 0
            )
        }
    }

    /**
     * Sends all-notes-off to the synth and both outputs. Stop, every sequence change, and several
     * project edits call it.
     */
    fun allNotesOff() {
        MainActivityViewModelMidiSendUtils.sendAllNotesOff(
            fluidSynthService,
            midiConnectorService,
            midiVirtualDeviceService
        )
    }

    /**
     * Saves to the current user path, which is null for unsaved projects. Called after every load
     * and in onCleared.
     */
    fun autoSaveActiveProject(): Boolean {
        return MainActivityViewModelProjectUtils.autoSaveActiveProject(
            getApplication<Application>().applicationContext, midiProject,
            projectUserFilePath, false
        )
    }

    /**
     * False while the clock service is not yet bound.
     */
    fun clockIsRunning(): Boolean {
        return midiClockService != null && midiClockService!!.isRunning()
    }

    fun continuePlaying() {
        if (midiClockService != null) {
            midiClockService!!.continuePlaying()
        }
    }

    fun createProject(): Boolean {
        val newProject = MainActivityViewModelProjectUtils.getNewProject(
            getApplication<Application>().applicationContext
        )
        return loadProject(newProject, null, false)
    }

    fun fluidSynthServiceLiveData(): MutableLiveData<FluidSynthService?> {
        return fluidSynthServiceLiveData
    }

    /**
     * These clock getters return 4 while the clock service is not bound.
     */
    fun getClockDenominator(): Int {
        return if (midiClockService != null) {
            midiClockService!!.getDenominator()
        } else {
            4
        }
    }

    fun getClockNumberOfBars(): Int {
        return if (midiClockService != null) {
            midiClockService!!.getNumberOfBars()
        } else {
            4
        }
    }

    fun getClockNumerator(): Int {
        return if (midiClockService != null) {
            midiClockService!!.getNumerator()
        } else {
            4
        }
    }

    fun getMetronome(): Boolean {
        return metronome
    }

    fun getMidiConnectorServiceListener(): MidiConnectorService.MidiConnectorListener {
        return midiConnectorServiceListener
    }

    fun getNextPlayingSequenceIndex(): Int {
        return nextPlayingSequenceIndex
    }

    fun getPlayingSequenceIndex(): Int {
        return playingSequenceIndex
    }

    fun getPlayingSequenceLoopCpt(): Int {
        return playingSequenceLoopCpt
    }

    fun getPlayingSequencerItemIndex(): Int {
        return playingSequencerItemIndex
    }

    fun getPlayingType(): Int {
        return playingType
    }

    /**
     * Returns the part after the last slash, so a/b/song.mid gives song.mid. A path without a
     * slash, or null, comes back unchanged.
     */
    fun getProjectUserFileName(): String? {
        if (projectUserFilePath != null && projectUserFilePath!!.contains("/")) {
            return projectUserFilePath!!.substring(projectUserFilePath!!.lastIndexOf("/") + 1)
        }
        return projectUserFilePath
    }

    fun getRecord(): Boolean {
        return record
    }

    fun getRecordMultiTrack(): Boolean {
        return recordMultiTrack
    }

    fun getSoloModeEnable(): Boolean {
        return soloModeEnable
    }

    /**
     * Makes project the current one and pushes it everywhere: its listener, LiveData, preferences
     * when user-loaded, synth settings and fonts, channel settings on all outputs, bpm, the
     * playing sequence (its edit sequence) and the division. It then auto-saves. Returns true even
     * for a null project.
     */
    fun loadProject(
        project: MidiProject?, projectUserFilePath: String?,
        fromUser: Boolean
    ): Boolean {
        if (project == null) {
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModel::loadProject() _project IS NULL"
            )
        }

        /* check project version */
        project?.checkVersion()

        /* current project */
        midiProject = project
        // Turns project edits into output. Bpm and division changes reach the clock, channel
        // controllers and programs are sent, font changes load or unload fonts, and clears or
        // input-setting changes silence notes. Each callback then forwards to
        // midiProjectListenerForward.
        midiProject?.setListener(object : MidiProject.OnUpdateListener {
            override fun onAddCc() {
                midiProjectListenerForward?.onAddCc()
            }

            override fun onAddNote() {
                midiProjectListenerForward?.onAddNote()
            }

            override fun onBpmChange(bpm: Float) {
                midiClockService?.setBpm(bpm)
                midiProjectListenerForward?.onBpmChange(bpm)
            }

            override fun onChangeChannelCc(channelIndex: Int, controllerType: Int, value: Int, inputId: Int) {
                // Channel controller changes go straight to all outputs rather than through send,
                // so playbackListener never sees them.
                val buffer = MidiBufferUtils.getControllerBuffer(channelIndex, controllerType, value)
                MainActivityViewModelMidiSendUtils.send(
                    fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    buffer, 0, buffer.size
                )
                midiProjectListenerForward?.onChangeChannelCc(channelIndex, controllerType, value, inputId)
            }

            override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
                midiProjectListenerForward?.onChangeChannelMute(channelIndex, mute)
            }

            override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, banknum: Int, num: Int) {
                // The program change is built for the edited channel and sent together with the
                // font id and bank.
                MainActivityViewModelMidiSendUtils.sendProgramChange(
                    fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    soundfontId, banknum, ProgramChange(0, 0, channelIndex, num)
                )
                midiProjectListenerForward?.onChangeChannelProgram(
                    channelIndex, soundfontId, banknum,
                    num
                )
            }

            override fun onChangeChordSequenceChord(sequenceIndex: Int, fillType: Int, tick: Int, rootNote: Int) {
                midiProjectListenerForward?.onChangeChordSequenceChord(
                    sequenceIndex, fillType, tick, rootNote
                )
            }

            // Only a division change on the playing sequence reaches the clock.
            override fun onChangeSequenceDivision(sequenceIndex: Int, division: Int) {
                if (sequenceIndex == getPlayingSequenceIndex()) {
                    midiClockService?.setDivision(division)
                }
                midiProjectListenerForward?.onChangeSequenceDivision(sequenceIndex, division)
            }

            override fun onChangeSequencerItemNumberOfLoop(itemIndex: Int, numberOfLoop: Int) {
                midiProjectListenerForward?.onChangeSequencerItemNumberOfLoop(itemIndex, numberOfLoop)
            }

            override fun onChangeSequencerItemSequenceId(itemIndex: Int, sequenceId: Int) {
                midiProjectListenerForward?.onChangeSequencerItemSequenceId(itemIndex, sequenceId)
            }

            override fun onChangeTrackMute(trackIndex: Int, mute: Boolean) {
                midiProjectListenerForward?.onChangeTrackMute(trackIndex, mute)
            }

            override fun onChangeTrackRecord(trackIndex: Int, record: Boolean) {
                midiProjectListenerForward?.onChangeTrackRecord(trackIndex, record)
            }

            override fun onChangeTracksMidiInputChannelNumber(trackIndex: Int, channelNumber: Int) {
                midiProjectListenerForward?.onChangeTracksMidiInputChannelNumber(trackIndex, channelNumber)
            }

            // Clearing notes silences every output, so no note started from the cleared data keeps
            // sounding.
            override fun onClearPattern(patternId: Int, channel: Int) {
                allNotesOff()
                midiProjectListenerForward?.onClearPattern(patternId, channel)
            }

            // Clearing controllers resends the channel settings, so the outputs go back to the
            // stored channel values.
            override fun onClearPatternCcs(patternId: Int, channel: Int, controllerType: Int) {
                /* send midi settings to outputs */
                MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(
                    midiProject, fluidSynthService, midiConnectorService,
                    midiVirtualDeviceService, MainActivityInitUtils.getDefaultSoundFontPath(
                        getApplication()
                    )
                )
                midiProjectListenerForward?.onClearPatternCcs(patternId, channel, controllerType)
            }

            override fun onClearPatternNotes(patternId: Int, channel: Int, noteValue: Int) {
                allNotesOff()
                midiProjectListenerForward?.onClearPatternNotes(patternId, channel, noteValue)
            }

            override fun onEditPatternFillModeChange(editPatternFillMode: Int) {
                midiProjectListenerForward?.onEditPatternFillModeChange(editPatternFillMode)
            }

            override fun onEditSequenceIndexChange(sequenceIndex: Int) {
                midiProjectListenerForward?.onEditSequenceIndexChange(sequenceIndex)
            }

            override fun onFluidSynthSettingsIntChanged(index: String, value: Int, inputId: Int) {
                fluidSynthService?.settingsSetInt(index, value)
                midiProjectListenerForward?.onFluidSynthSettingsIntChanged(index, value, inputId)
            }

            override fun onFluidSynthSettingsNumChanged(index: String, value: Double, inputId: Int) {
                fluidSynthService?.settingsSetNum(index, value)
                midiProjectListenerForward?.onFluidSynthSettingsNumChanged(index, value, inputId)
            }

            override fun onImportPattern(srcPatternId: Int, dstPatternId: Int) {
                midiProjectListenerForward?.onImportPattern(srcPatternId, dstPatternId)
            }

            // Changing the input mapping or pitch silences notes, because later note offs would
            // arrive on a different channel or note than their note ons.
            override fun onMidiSettingsInputsChannelMappingChange(channel: Int) {
                allNotesOff()
                midiProjectListenerForward?.onMidiSettingsInputsChannelMappingChange(
                    channel
                )
            }

            override fun onMidiSettingsInputsPitchChange(pitch: Int) {
                allNotesOff()
                midiProjectListenerForward?.onMidiSettingsInputsPitchChange(pitch)
            }

            override fun onSoloTrackChange(trackIndex: Int) {
                midiProjectListenerForward?.onSoloTrackChange(trackIndex)
            }

            // A null path adds the default font, as loadProjectSoundFonts does. The forward still
            // receives the original null.
            override fun onSoundFontAdded(soundfontPath: String?) {
                val path = soundfontPath
                    ?: MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>().applicationContext)
                fluidSynthService?.addSoundFont(path)
                midiProjectListenerForward?.onSoundFontAdded(soundfontPath)
            }

            // The font is found by a name equal to the path and unloaded by its id. Nothing
            // happens when no loaded font matches.
            override fun onSoundFontRemoved(soundfontPath: String?) {
                if (fluidSynthService != null) {
                    val font: SoundFont? = getSoundFontByPath(soundfontPath)
                    if (font != null) {
                        fluidSynthService!!.unloadSoundFont(font.id)
                    }
                }
                midiProjectListenerForward?.onSoundFontRemoved(soundfontPath)
            }

            override fun onSoundFontUpdated(soundfontPath: String?) {
                midiProjectListenerForward?.onSoundFontUpdated(soundfontPath)
            }
        })

        /* user path */
        this.projectUserFilePath = projectUserFilePath

        /* posting to live data */
        midiProjectLiveData.postValue(midiProject)

        /* if loading from user  */
        if (fromUser) {
            // Only loads made by the user update the last-loaded path preference.
            val prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplication()
            )
            prefs.edit().putString(
                getApplication<Application>().applicationContext
                    .getString(R.string.prefs_last_loaded_project_path),
                projectUserFilePath
            ).apply()
        }

        /* fluidsynth settings */
        MainActivityViewModelProjectFluidSynthSettingsUtils.setFluidSynthSettings(
            getApplication<Application>(),
            midiProject,
            fluidSynthService
        )

        /* load project sound fonts */
        loadProjectSoundFonts()

        /* send midi settings to outputs */
        MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(
            midiProject, fluidSynthService, midiConnectorService,
            midiVirtualDeviceService,
            MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
        )

        /* midi clock service */ if (midiClockService != null) {
            midiClockService!!.setBpm(midiProject!!.getBpm())
        }

        /* default on editing sequence */
        setPlayingSequenceIndex(midiProject?.getEditSequenceIndex() ?: 0)
        // setPlayingSequenceIndex above falls back to 0 when the edit sequence is missing. The
        // division is then set again from the resulting sequence, or 16.
        val sequenceTmp =
            midiProject?.getSequence(getPlayingSequenceIndex())
        val quantizeDivisionNumber = sequenceTmp?.division ?: 16
        midiClockService?.setDivision(quantizeDivisionNumber)

        /* auto save */
        autoSaveActiveProject()

        midiProjectListenerForward?.onProjectLoaded(midiProject, projectUserFilePath)
        return true
    }

    fun midiClockServiceLiveData(): MutableLiveData<MidiClockService?> {
        return midiClockServiceServiceLiveData
    }

    fun midiConnectorLiveData(): MutableLiveData<MidiConnectorService?> {
        return midiConnectorServiceLiveData
    }

    fun midiProjectLiveData(): MutableLiveData<MidiProject?> {
        return midiProjectLiveData
    }

    fun midiVirtualDeviceServiceLiveData(): MutableLiveData<MidiVirtualDeviceService?> {
        return midiVirtualDeviceServiceLiveData
    }

    /**
     * Tears down in this order: receiver and notifications, then the static virtual device
     * listener, then the bound services and LiveData, and finally an auto-save of the project.
     */
    override fun onCleared() {
        Log.d("Volcano", "Volcano MainActivityViewModel::onCleared()")

        /* unregister notification action broadcast */getApplication<Application>().applicationContext
            .unregisterReceiver(notificationBroadcastReceiver)
        notificationManager?.cancel("TAG", 1)
        notificationManager?.cancelAll()

        /* the static listener set in init refers to this view model */
        MidiVirtualDeviceService.setOnVirtualDeviceListener(null)

        super.onCleared()

        if (midiClockServiceBound) {
            getApplication<Application>().unbindService(midiClockServiceConnection)
            midiClockServiceBound = false

            /* posting to live data */midiClockServiceServiceLiveData.postValue(null)
        }

        if (isFluidSynthServiceBound) {
            getApplication<Application>().unbindService(fluidSynthServiceConnection)
            isFluidSynthServiceBound = false

            /* posting to live data */
            fluidSynthServiceLiveData.postValue(null)
        }

        if (isMidiConnectorServiceBound) {
            getApplication<Application>().unbindService(midiConnectorServiceConnection)
        }

        /* posting to live data */midiProjectLiveData.postValue(null)

        /* auto save */
        autoSaveActiveProject()
    }

    /* MIDI DATA UI/EXTERNAL INPUTS METHODS */

    fun receiveFromExternalInputs(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // Entry point for data from connected devices and the virtual device. Note and controller
        // mappings can replace the message with an action controller before receive runs, and a
        // momentary mapping with value 0 is dropped.
        var offset = offset
        var count = count
        var data = data

        /* true when the event must not be forwarded */
        var consume = false

        /* moving data from inputs into a new buffer at index 1 */
        val newData = ByteArray(count + 1)
        // Working on a copy means the later in-place edits in receive leave the caller's array
        // untouched. The copy starts at index 1, so offset becomes 1.
        System.arraycopy(data, offset, newData, 1, count)
        newData[0] = 0
        data = newData
        offset = 1

        /* finding MIDI event */
        val event: MidiEvent? =
            LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (event != null) {
            /* note on */
            if (event is NoteOn) {
                var type: Int
                // Drum notes are only scaled by the drum's volume (100 × 0.5 = 50, or unchanged
                // without a project) and are never mapped. Note offs are not mapped either.
                if (event.channel == 9) {
                    /* volume */
                    data[offset + 2] = (event.velocity * (midiProject?.getDrum(event.noteValue)
                        ?.volumePercent ?: 1f)).toInt().toByte()
                } else {
                    type = -1
                    var channel = -1
                    var trackIndex = -1
                    var sequenceIndex = -1

                    /* note mapping */
                    val noteMapping =
                        midiProject?.getMidiInputsMapping()
                            ?.getNoteMapping(event.noteValue)
                    // A mapped note with ccType 0 or more becomes a controller, on the mapping's
                    // channel or on the note's own channel when that is negative. The value is
                    // track index + 1 for track actions, sequence index + 1 for sequence actions
                    // pressed with velocity 64 or more, and the velocity otherwise. Track 2 sends
                    // 3, and receive turns it back into 2.
                    if (noteMapping != null) {
                        type = noteMapping.ccType
                        channel = noteMapping.channel

                        /* note mapped to a controller */
                        if (type >= 0) {
                            /* track index */
                            if (MIDI_ACTION_WITH_TRACK.contains(type)) {
                                trackIndex = noteMapping.trackIndex
                            }

                            /* sequence */
                            if (MIDI_ACTION_WITH_SEQUENCE.contains(type) && event.velocity >= 64) {
                                sequenceIndex = noteMapping.sequenceIndex
                            }

                            /* behavior, not used for notes */
                            noteMapping.behavior

                            data = MidiBufferUtils.getControllerBuffer(
                                if (channel < 0) event.channel else channel,
                                type,
                                if (trackIndex >= 0) trackIndex + 1
                                else if (sequenceIndex >= 0) sequenceIndex + 1
                                else event.velocity
                            )
                            offset = 0
                            count = data.size
                        }
                    }
                }
            }
            /* on controller */
            else if (event is Controller) {
                // A controller mapping applies when either its type or its channel is set; the
                // part left unset keeps the incoming controller number or channel. Values follow
                // the same index + 1 rule as note mappings.
                val ctrlMapping = midiProject!!.getMidiInputsMapping().getControllersMapping(
                    event.controllerType
                )
                if (ctrlMapping != null) {
                    var type = ctrlMapping.type
                    var channel = ctrlMapping.channel
                    var trackIndex = -1
                    var sequenceIndex = -1
                    val behavior = ctrlMapping.behavior
                    if (type >= 0 || channel >= 0) {
                        /* track index (MIDI_ACTION_TRACK_TOGGLE_RECORD, MIDI_ACTION_TRACK_TOGGLE_SOLO...) */
                        if (MIDI_ACTION_WITH_TRACK.contains(type)) {
                            trackIndex = ctrlMapping.trackIndex
                        }

                        /* sequence (MIDI_ACTION_SELECT_SEQUENCE) */
                        if (MIDI_ACTION_WITH_SEQUENCE.contains(type) && event.value >= 64) {
                            sequenceIndex = ctrlMapping.sequenceIndex
                        }

                        /* keeping the incoming type and channel when not mapped */
                        if (ctrlMapping.type < 0) {
                            type = event.controllerType
                        }
                        if (ctrlMapping.channel < 0) {
                            channel = event.channel
                        }

                        /* track/sequence actions send the index + 1 as value */data =
                            MidiBufferUtils.getControllerBuffer(
                                channel, type,
                                if (trackIndex >= 0) trackIndex + 1
                                else if (sequenceIndex >= 0) sequenceIndex + 1
                                else event.value
                            )
                        offset = 0
                        count = data.size

                        /* do not forward value 0 */
                        if (behavior == MidiProjectMidiInputsMapping.BEHAVIOR_MOMENTARY &&
                            event.value == 0
                        ) {
                            consume = true
                        }
                    }
                }
            }
        }
        // Consumed messages skip receive entirely, so they are neither sent nor recorded.
        if (!consume) {
            receive(data, offset, count, timestamp)
        }
    }

    /* midi data coming from views inputs */
    fun receiveFromUiInputs(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // UI data goes straight to receive without any mapping, and receive edits its array in
        // place.
        receive(data, offset, count, timestamp)
    }

    /**
     * Only a successful save with setAsCurrentEditProject keeps the file's path. A successful save
     * without it clears the user path, and a failed save leaves the path unchanged.
     */
    fun saveProject(file: File, setAsCurrentEditProject: Boolean): Boolean {
        val projectSaved: Boolean = MainActivityViewModelProjectUtils.saveProject(
            getApplication<Application>().applicationContext, midiProject, file,
            setAsCurrentEditProject, true
        )
        Log.d(
            "Volcano",
            "Volcano MainActivityViewModel::saveProject projectSaved: $projectSaved"
        )

        /* output project path */
        if (projectSaved) {
            projectUserFilePath =
                if (setAsCurrentEditProject) file.path else null
            Log.d(
                "Volcano",
                "Volcano MainActivityViewModel::saveProject midiProjectUserFilePath: $projectUserFilePath"
            )
        }

        return projectSaved
    }

    /**
     * Null data is ignored. Clock events are dropped when there is no project or its sendMidiClock
     * is false; missing MIDI settings let them through. Everything else goes to all outputs, then
     * to playbackListener.onSend with trackIndex, which is -1 for data not played from a track.
     */
    fun send(trackIndex: Int, data: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        if (data == null) {
            return
        }

        var forward = true

        val event: MidiEvent? =
            LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (event != null) {
            /* clock */
            if (event is ExpandedEvent) {
                if (midiProject == null || midiProject?.getMidiSettings()?.sendMidiClock == false) {
                    forward = false
                }
            }
        }


        /* forwarding event */
        if (forward) {
            MainActivityViewModelMidiSendUtils.send(
                fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                data, offset, count
            )
            playbackListener?.onSend(trackIndex, data, offset, count, timestamp)
        }
    }

    /**
     * Changes the edit sequence and plays it, which retunes the clock and silences notes.
     */
    fun setEditSequenceIndex(sequenceIndex: Int) {
        midiProject?.setEditSequenceIndex(sequenceIndex)
        setPlayingSequenceIndex(sequenceIndex)
    }

    fun setFluidSynthListenerForward(listener: OnLoadSoundFontListener?) {
        fluidSynthListenerForward = listener
    }

    /**
     * The listener is told only about real changes.
     */
    fun setMetronome(enable: Boolean) {
        if (metronome != enable) {
            metronome = enable
            playbackListener?.onMetronomeChange(metronome)
        }
    }

    fun setMidiClockServiceListenerForward(listener: OnMidiClockListener?) {
        midiClockServiceListenerForward = listener
    }

    fun setMidiConnectorServiceListener(listener: MidiConnectorService.MidiConnectorListener) {
        this.midiConnectorServiceListener = listener
    }

    fun setMidiConnectorServiceListenerForward(listener: MidiConnectorService.MidiConnectorListener?) {
        this.midiConnectorServiceListenerForward = listener
    }

    fun setMidiProjectListenerForward(listener: OnMidiProjectUpdateListener?) {
        midiProjectListenerForward = listener
    }

    /**
     * With multi-track recording off, arming a track first disarms every other track. Disarming
     * affects only the given track.
     */
    fun setMidiProjectTrackRecord(trackIndex: Int, record: Boolean) {
        /* uncheck other tracks when multi track recording is disabled */
        if (record && !recordMultiTrack) {
            var index = 0
            for (track in midiProject?.tracks ?: listOf()) {
                if (index != trackIndex) {
                    if (track.getRecord()) {
                        midiProject?.setTrackRecord(index, false)
                    }
                }
                index++
            }
        }

        /* setting the track record value */
        midiProject?.setTrackRecord(trackIndex, record)
    }

    fun setMidiVirtualDeviceServiceForward(listener: MidiVirtualDeviceService.OnVirtualDeviceListener?) {
        midiVirtualDeviceServiceForward = listener
    }

    /**
     * Notifies the listener every time, even when the value has not changed.
     */
    fun setNextPlayingSequenceIndex(index: Int) {
        nextPlayingSequenceIndex = index
        if (playbackListener != null) {
            playbackListener!!.onNextPlayingSequenceIndexChanged(nextPlayingSequenceIndex)
        }
    }

    fun setOnPlaybackListener(listener: OnPlaybackListener?) {
        playbackListener = listener
    }

    /**
     * A negative index is ignored with no effect at all. Otherwise the clock takes the sequence's
     * signature, bars, bpm (its own when useBpm, else the project's, else 60) and division. A
     * missing sequence resets the index to 0 without retuning the clock. Notes are silenced before
     * the listener is told.
     */
    fun setPlayingSequenceIndex(index: Int) {
        if (index >= 0) {
            playingSequenceIndex = index
            val sequence = midiProject!!.getSequence(playingSequenceIndex)
            if (sequence != null) {
                midiClockService?.setNumerator(sequence.numerator)
                midiClockService?.setDenominator(sequence.denominator)
                midiClockService?.setNumberOfBars(sequence.numberOfBars)
                midiClockService?.setBpm(
                    if (sequence.useBpm())
                        sequence.bpm
                    else midiProject?.getBpm() ?: 60f
                )
                midiClockService?.setDivision(sequence.division)
            } else {
                /* sequence not found */
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModel::onClock sequence IS NULL playingSequenceIndex: $playingSequenceIndex"
                )
                playingSequenceIndex = 0
            }

            allNotesOff()

            if (playbackListener != null) {
                playbackListener!!.onPlayingSequenceIndexChanged(playingSequenceIndex)
            }
        }
    }

    /**
     * Out-of-range items wrap to 0, so index 4 with 4 items gives 0. The loop counter resets, and
     * the item's sequence, looked up by its id, becomes the playing sequence.
     */
    fun setPlayingSequencerItemIndex(index: Int) {
        playingSequencerItemIndex =
            if (index < 0 || index >= ((midiProject?.getSequencer()?.itemsCount ?: 0)))
                0
            else index

        /* reset loop counter */
        playingSequenceLoopCpt = 0

        if (playbackListener != null) {
            playbackListener!!.onPlayingSequencerItemIndexChanged(playingSequencerItemIndex)
        }

        /* playing the sequence of the item */
        val sequencerItem =
            midiProject?.getSequencer()?.getItem(playingSequencerItemIndex)
        if (sequencerItem != null) {
            setPlayingSequenceIndex(
                midiProject?.getSequenceIndexById(sequencerItem.getSequenceId()) ?: 0
            )
        }
    }

    /**
     * Does nothing unless the type actually changes. sequenceIndex is used only when switching to
     * edit mode.
     */
    fun setPlayingType(playingType: Int, sequenceIndex: Int) {
        if (playingType != this.playingType) {
            this.playingType = playingType
            if (this.playingType == PLAYING_TYPE_SEQUENCE_EDIT) {
                setPlayingSequenceIndex(sequenceIndex)
            }
            if (playbackListener != null) {
                playbackListener!!.onPlayingTypeChanged(playingType)
            }
        }
    }

    /**
     * Turning recording off forgets the held notes, so a late note off finds nothing and writes no
     * note.
     */
    fun setRecord(enable: Boolean) {
        if (record != enable) {
            record = enable
            playbackListener?.onRecordChange(record)
            if (!record) {
                recordCounter.allNotesOff()
            }
        }
    }

    fun setRecordMultiTrack(recordMultiTrack: Boolean) {
        this.recordMultiTrack = recordMultiTrack
    }

    fun setSoloModeEnable(soloModeEnable: Boolean) {
        this.soloModeEnable = soloModeEnable
    }

    /**
     * The item that onStop rewinds to in sequencer mode.
     */
    fun setStartSequencerItemIndex(itemIndex: Int) {
        startSequencerItemIndex = itemIndex
    }

    /**
     * Uses the sequence's bpm when it has its own, else the project's, else 60. The clock
     * listener's onStart applies the rest of the sequence settings.
     */
    fun startPlaying(startTempo: Boolean, slave: Boolean) {
        /* reset loop counter */
        playingSequenceLoopCpt = 0

        val sequence =
            midiProject!!.getSequence(playingSequenceIndex)
        midiClockService?.start(
            if (sequence != null && sequence.useBpm())
                sequence.bpm
            else (midiProject?.getBpm() ?: 60f), startTempo, slave
        )
    }

    fun stopPlaying() {
        midiClockService?.stop()
    }

    /**
     * Same callbacks as the synth's font listener; stored as fluidSynthListenerForward and called
     * after this view model's own handling.
     */
    interface OnLoadSoundFontListener : FluidSynthService.OnLoadSoundFontListener

    /**
     * Receives position, mode, metronome and record changes from the matching setters. onSend
     * receives every message that send passes on.
     */
    interface OnPlaybackListener {
        /**
         * Triggered on send
         */
        fun onSend(trackIndex: Int, data: ByteArray, offset: Int, count: Int, timestamp: Long)

        fun onNextPlayingSequenceIndexChanged(nextPlayingSequenceIndex: Int)

        fun onMetronomeChange(enable: Boolean)

        fun onPlayingSequenceIndexChanged(playingSequenceIndex: Int)

        fun onPlayingSequencerItemIndexChanged(playingSequencerItemIndex: Int)

        fun onPlayingTypeChanged(playingType: Int)

        fun onRecordChange(enable: Boolean)
    }

    /**
     * onClockBind fires once the clock service has connected and its listener has been set.
     */
    interface OnMidiClockListener : MidiClockService.OnClockListener {
        fun onClockBind()
    }

    /**
     * onProjectLoaded ends every loadProject call, after the auto-save.
     */
    interface OnMidiProjectUpdateListener : MidiProject.OnUpdateListener {
        fun onProjectLoaded(midiProject: MidiProject?, filePath: String?)
    }
}
