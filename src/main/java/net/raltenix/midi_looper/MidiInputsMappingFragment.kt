/*
 * Shows the latest MIDI input event and lets the user map a received controller number or note to
 * an action, with channel, track, sequence and behavior, written straight into the activity
 * project's input mapping. Bytes from the debug buttons, or from callers of the public
 * refreshMidiEventTextView, are parsed into a MidiEvent, logged into two text views, and
 * remembered as lastInputControllerType or lastInputNoteValue. Those two fields are the shared
 * state: each spinner listener writes into the mapping entry they name, and the refresh methods
 * read that entry back to set selections and show or hide rows. Views are bound in onCreateView,
 * while spinners get adapters and listeners only in onResume.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import com.leff.midi.event.ProgramChange
import com.leff.midi.util.VariableLengthInt

import java.io.ByteArrayInputStream
import java.io.IOException

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_looper.utils.MidiBufferUtils
import net.raltenix.midi_project.MidiProjectMidiInputsMapping

class MidiInputsMappingFragment : Fragment() {

    companion object {
        /**
         * Constant name string for this fragment; nothing in this class reads it.
         */
        const val TAG = "midi_inputs_mapping_fragment"

        /**
         * Attaches an empty Bundle, so arguments is non-null even though no values are passed.
         */
        fun newInstance(): MidiInputsMappingFragment {
            val fragment = MidiInputsMappingFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    private var rootView : View? = null

    /**
     * Set in onCreate. Every mapping read and write goes through its
     * midiProject?.midiInputsMapping, so while either is null the listeners and refreshes read or
     * write nothing.
     */
    private var mActivity : MainActivity? = null

    private var midiEventTypeTextView : TextView? = null
    private var midiEventTextView : TextView? = null
    /**
     * Controller number of the last controller event shown, or -1 when none. The controller
     * spinner listeners write into this number's mapping and do nothing while it is -1.
     */
    private var lastInputControllerType : Int = 0
    /**
     * Note number of the last note event shown, or -1 when none. It plays the same role for the
     * note spinners as lastInputControllerType does for the controller spinners.
     */
    private var lastInputNoteValue : Int = 0
    private var mControllerEventTypeSpinner : Spinner? = null
    private var controllerEventSettingsLayout : LinearLayout? = null
    private var controllerEventChannelSpinner : Spinner? = null
    private var controllerEventChannelLayout : ViewGroup? = null
    private var controllerEventTrackSpinner : Spinner? = null
    private var controllerEventTrackLayout : ViewGroup? = null
    private var controllerEventSequenceSpinner : Spinner? = null
    private var controllerEventSequenceLayout : ViewGroup? = null
    private var noteEventSettingsLayout : LinearLayout? = null
    private var noteEventTypeSpinner : Spinner? = null
    private var noteEventTrackSpinner : Spinner? = null
    private var noteEventTrackLayout : ViewGroup? = null
    private var noteEventSequenceSpinner : Spinner? = null
    private var noteEventSequenceLayout : ViewGroup? = null

    /**
     * Builds a controller message, feeds it to the view model as if it came from an external
     * input, then shows the same bytes. Offset 0 makes refreshMidiEventTextView prepend a zero
     * delta-time byte before parsing.
     */
    private fun debugSendCc(channel : Int, type : Int, value : Int, delay : Long) {
        val byteArray = MidiBufferUtils.getControllerBuffer(channel, type, value)
        mActivity?.viewModel?.receiveFromExternalInputs(byteArray, 0, byteArray.size, delay)

        refreshMidiEventTextView(byteArray, 0, byteArray.size, delay)
    }

    /**
     * Always uses channel 0. A velocity above zero builds a note-on buffer; zero or less builds a
     * note-off buffer, so one button release ends the note its press started.
     */
    private fun debugSendNote(value : Int, velocity : Int) {
        val byteArray: ByteArray
        if (velocity > 0) {
            byteArray = MidiBufferUtils.getNoteOnBuffer(0, value, velocity)
        } else {
            byteArray = MidiBufferUtils.getNoteOffBuffer(0, value)
        }
        mActivity?.viewModel?.receiveFromExternalInputs(byteArray, 0, byteArray.size, 0)

        refreshMidiEventTextView(byteArray, 0, byteArray.size, 0)
    }

    /**
     * Index i holds the display name of controller number i. Both type spinners list one entry per
     * element, and the event log indexes it by the received controller number.
     */
    private var controllersStrings: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast leaves mActivity null if the fragment is not attached to a MainActivity
        // host.
        mActivity = activity as MainActivity?

        controllersStrings = GeneralMidiStringsUtils.getArray(resources, R.array.gm_controller_array, R.array.gm_controller_array_custom)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // A newly created view starts with no controller or note chosen, so onResume has nothing
        // to restore until an event arrives.
        lastInputControllerType = -1
        lastInputNoteValue = -1
        val mBuilder = AlertDialog.Builder(this.activity)
        // Inflated without a parent and returned as the fragment's view, so rootView and view!!
        // refer to the same tree in the helpers below.
        this.rootView = View.inflate(this.activity, R.layout.fragment_midi_inputs_mapping, null)
        mBuilder.setView(this.rootView)

        // Views that are only shown, hidden or written are looked up once here. The spinners are
        // looked up again in their init methods on each resume.
        this.midiEventTypeTextView = this.rootView?.findViewById(R.id.midiEventTypeTextView)
        this.midiEventTextView = this.rootView?.findViewById(R.id.midiEventTextView)
        this.controllerEventSettingsLayout = this.rootView?.findViewById(R.id.controllerEventSettingsLayout)
        this.controllerEventChannelLayout = this.rootView?.findViewById(R.id.controllerEventChannelLayout)
        this.controllerEventTrackLayout = this.rootView?.findViewById(R.id.controllerEventTrackLayout)
        this.controllerEventSequenceLayout = this.rootView?.findViewById(R.id.controllerEventSequenceLayout)
        this.noteEventSettingsLayout = this.rootView?.findViewById(R.id.noteEventSettingsLayout)
        this.noteEventTrackLayout = this.rootView?.findViewById(R.id.noteEventTrackLayout)
        this.noteEventSequenceLayout = this.rootView?.findViewById(R.id.noteEventSequenceLayout)


        return this.rootView
    }

    /**
     * Spinners and their listeners are rebuilt on every resume. The helpers that use view!! depend
     * on onCreateView having returned rootView, which holds by the time onResume runs. A controller
     * or note still remembered from before the pause is loaded into the new spinners, so their
     * first selection writes back its stored mapping instead of "----".
     */
    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.refreshTitle(mActivity, null, getString(R.string.midi_inputs_mapping))
        initControllerEventTypeSpinner()
        initControllerEventChannelSpinner()
        initControllerEventTrackSpinner()
        initControllerEventSequenceSpinner()
        initControllerEventBehaviorSpinner()
        initNoteEventTypeSpinner()
        initNoteEventTrackSpinner()
        initNoteEventSequenceSpinner()
        initDebugButtons()
        if (lastInputControllerType >= 0) refreshControllerTypeSettings(lastInputControllerType)
        if (lastInputNoteValue >= 0) refreshNoteTypeSettings(lastInputNoteValue)
    }

    /**
     * Position 0 is "----" and means no action (-1). Position p maps to controller action p - 1,
     * labelled with its number and name from controllersStrings.
     */
    private fun initControllerEventTypeSpinner() {
        this.mControllerEventTypeSpinner = this.rootView?.findViewById(R.id.controllerEventTypeSpinner)
        val controllerEventsTypesNamesList = ArrayList<String>()
        val controllerEventsTypesList = ArrayList<Int>()
        // Parallel lists: names[p] is the label and types[p] is the stored value. With three
        // names, positions 0..3 hold -1, 0, 1 and 2.
        controllerEventsTypesNamesList.add("----")
        controllerEventsTypesList.add(-1)
        for (i in 0 until controllersStrings.size) {
            var controllerStringName = controllersStrings[i];

            if (i < controllersStrings.size)
                controllerStringName = controllersStrings[i]
            controllerEventsTypesNamesList.add(
                getString(R.string.separator_decimal_dot_space_string, i, controllerStringName))
            controllerEventsTypesList.add(i)
        }
        val dataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, controllerEventsTypesNamesList)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mControllerEventTypeSpinner?.adapter = dataAdapter
        mControllerEventTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Also fires when refreshControllerTypeSettings calls setSelection, which writes the
            // stored type back unchanged.
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val controllerType = if (position > 0) {
                    controllerEventsTypesList[position]
                } else {
                    -1
                }

                // With no controller received yet, a selection changes nothing, because no mapping
                // entry is known to edit.
                if (lastInputControllerType >= 0) {
                    if (mActivity?.midiProject?.midiInputsMapping != null) {
                        mActivity?.midiProject?.midiInputsMapping?.getControllersMapping(lastInputControllerType)
                            ?.type = controllerType

                        // Re-run after the write because the channel, track, sequence and behavior
                        // rows depend on the new type. For example, picking "----" hides the track
                        // and sequence rows.
                        refreshControllerTypeSettings(lastInputControllerType)
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Offers "----" plus 16 channels labelled 1 to 16. The stored channel is 0-based, and -1 means
     * none.
     */
    private fun initControllerEventChannelSpinner() {
        this.controllerEventChannelSpinner = this.rootView?.findViewById(R.id.controllerEventChannelSpinner)
        val channelsList = ArrayList<String>()
        channelsList.add("----")
        for (i in 0..15) {
            channelsList.add(String.format(getString(R.string.channel_with_number), i + 1))
        }
        val channelsDataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, channelsList)
        channelsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        controllerEventChannelSpinner?.adapter = channelsDataAdapter
        controllerEventChannelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Example: position 3, labelled channel 3, stores channel 2. Position 0 stores -1.
                val channel = if (position > 0) {
                    position - 1
                } else {
                    -1
                }

                // Writes only into the entry for the last received controller. Row visibility is
                // not refreshed here.
                if (lastInputControllerType >= 0) {
                    mActivity?.midiProject?.midiInputsMapping?.getControllersMapping(lastInputControllerType)
                        ?.channel = channel
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same layout as the channel spinner: "----" plus 16 tracks labelled 1 to 16, stored as
     * trackIndex 0..15 or -1.
     */
    private fun initControllerEventTrackSpinner() {
        this.controllerEventTrackSpinner = this.rootView?.findViewById(R.id.controllerEventTrackSpinner)
        val tracksList = ArrayList<String>()
        tracksList.add("----")
        for (i in 0..15) {
            tracksList.add(getString(R.string.track_with_number, i + 1))
        }
        val tracksDataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, tracksList)
        tracksDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        controllerEventTrackSpinner?.adapter = tracksDataAdapter
        controllerEventTrackSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val track = if (position > 0) {
                    position - 1
                } else {
                    -1
                }

                if (lastInputControllerType >= 0) {
                    mActivity?.midiProject?.midiInputsMapping?.getControllersMapping(lastInputControllerType)
                        ?.trackIndex = track
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * "----" plus 16 sequences labelled 1 to 16, stored as sequenceIndex 0..15 or -1.
     */
    private fun initControllerEventSequenceSpinner() {
        this.controllerEventSequenceSpinner = this.rootView?.findViewById(R.id.controllerEventSequenceSpinner)
        val sequencesList = ArrayList<String>()
        sequencesList.add("----")
        for (i in 0..15) {
            sequencesList.add(getString(R.string.sequence_with_number, i + 1))
        }
        val sequencesDataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, sequencesList)
        sequencesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        controllerEventSequenceSpinner?.adapter = sequencesDataAdapter
        controllerEventSequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val sequence = if (position > 0) {
                    position - 1
                } else {
                    -1
                }

                if (lastInputControllerType >= 0) {
                    mActivity?.midiProject?.midiInputsMapping?.getControllersMapping(lastInputControllerType)
                        ?.sequenceIndex = sequence
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * This spinner has no "----" entry. The selected position is stored directly as behavior, so
     * position 0 is the first entry of the resource array. It is not cached and is found through
     * view!! each time.
     */
    private fun initControllerEventBehaviorSpinner() {
        val behaviorStringArray = resources.getStringArray(R.array.midiInputBehaviorStringArray)
        val dataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, behaviorStringArray)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // view!! needs onCreateView to have returned rootView. This holds from onResume onwards.
        view!!.findViewById<Spinner>(R.id.controllerEventBehaviorSpinner)?.adapter = dataAdapter
        view!!.findViewById<Spinner>(R.id.controllerEventBehaviorSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                if (lastInputControllerType >= 0) {
                    mActivity?.midiProject?.midiInputsMapping?.getControllersMapping(lastInputControllerType)
                        ?.behavior = position
                }
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same list as the controller type spinner, but the choice is stored as ccType of the last
     * received note's mapping.
     */
    private fun initNoteEventTypeSpinner() {
        this.noteEventTypeSpinner = this.rootView?.findViewById(R.id.noteEventTypeSpinner)
        val ccEventsTypesNamesList = ArrayList<String>()
        val ccEventsTypesList = ArrayList<Int>()
        ccEventsTypesNamesList.add("----")
        ccEventsTypesList.add(-1)
        for (i in 0 until controllersStrings.size) {
            var controllerStringName = controllersStrings[i];

            if (i < controllersStrings.size)
                controllerStringName = controllersStrings[i]
            ccEventsTypesNamesList.add(
                getString(R.string.separator_decimal_dot_space_string, i, controllerStringName))
            ccEventsTypesList.add(i)
        }
        val dataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, ccEventsTypesNamesList)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        noteEventTypeSpinner?.adapter = dataAdapter
        noteEventTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val ccType = if (position > 0) {
                    ccEventsTypesList[position]
                } else {
                    -1
                }

                // As for controllers, nothing is written until a note has been received. The
                // refresh then updates the track and sequence rows for the new ccType.
                if (lastInputNoteValue >= 0) {
                    if (mActivity?.midiProject?.midiInputsMapping != null) {
                        mActivity?.midiProject?.midiInputsMapping?.getNoteMapping(lastInputNoteValue)
                            ?.ccType = ccType

                        refreshNoteTypeSettings(lastInputNoteValue)
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Notes have no channel spinner. Only track and sequence are stored for a note mapping.
     */
    private fun initNoteEventTrackSpinner() {
        this.noteEventTrackSpinner = this.rootView?.findViewById(R.id.noteEventTrackSpinner)
        val tracksList = ArrayList<String>()
        tracksList.add("----")
        for (i in 0..15) {
            tracksList.add(getString(R.string.track_with_number, i + 1))
        }
        val tracksDataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, tracksList)
        tracksDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        noteEventTrackSpinner?.adapter = tracksDataAdapter
        noteEventTrackSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Here the guard comes before computing the index, unlike the other listeners, but
                // the outcome is the same.
                if (lastInputNoteValue >= 0) {
                    val track = if (position > 0) {
                        position - 1
                    } else {
                        -1
                    }

                    mActivity?.midiProject?.midiInputsMapping?.getNoteMapping(lastInputNoteValue)
                        ?.trackIndex = track
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * "----" plus 16 sequences, stored as the note mapping's sequenceIndex 0..15 or -1.
     */
    private fun initNoteEventSequenceSpinner() {
        this.noteEventSequenceSpinner = this.rootView?.findViewById(R.id.noteEventSequenceSpinner)
        val sequencesList = ArrayList<String>()
        sequencesList.add("----")
        for (i in 0..15) {
            sequencesList.add(getString(R.string.sequence_with_number, i + 1))
        }
        val sequencesDataAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item, sequencesList)
        sequencesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        noteEventSequenceSpinner?.adapter = sequencesDataAdapter
        noteEventSequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val sequence = if (position > 0) {
                    position - 1
                } else {
                    -1
                }

                if (lastInputNoteValue >= 0) {
                    mActivity?.midiProject?.midiInputsMapping?.getNoteMapping(lastInputNoteValue)
                        ?.sequenceIndex = sequence
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Test controls that inject input through debugSendCc and debugSendNote, so the mapping screen
     * can be exercised without a device.
     */
    private fun initDebugButtons() {
        // Inflater from the host activity, used to build the momentary buttons added below.
        val layoutInflater = mActivity
            ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Fixed buttons each send a single value of 127 on channel 0 per click: controllers 0 to
        // 3, and 20 and 21 for start and stop.
        this.rootView?.findViewById<Button>(R.id.customButton1)
            ?.setOnClickListener { _ -> debugSendCc(0, 0, 127, 0) }
        this.rootView?.findViewById<Button>(R.id.customButton2)
            ?.setOnClickListener { _ -> debugSendCc(0, 1, 127, 0) }
        this.rootView?.findViewById<Button>(R.id.customButton3)
            ?.setOnClickListener { _ -> debugSendCc(0, 2, 127, 0) }
        this.rootView?.findViewById<Button>(R.id.customButton4)
            ?.setOnClickListener { _ -> debugSendCc(0, 3, 127, 0) }
        this.rootView?.findViewById<Button>(R.id.startButton)
            ?.setOnClickListener { _ -> debugSendCc(0, 20, 127, 0) }
        this.rootView?.findViewById<Button>(R.id.stopButton)
            ?.setOnClickListener { _ -> debugSendCc(0, 21, 127, 0) }

        // Momentary buttons for controller numbers 8..15 send 127 on press and 0 on release. Both
        // button rows are rebuilt on every resume, so the old ones are removed first.
        view!!.findViewById<LinearLayout>(R.id.debugToggleButtonsLayout)?.removeAllViews()
        view!!.findViewById<LinearLayout>(R.id.debugNoteButtonsLayout)?.removeAllViews()
        // Button i is labelled and sends controller i + 8. For example, i = 0 gives controller 8.
        for (i in 0..7) {
            val newButton =
                layoutInflater.inflate(
                    R.layout.fragment_midi_inputs_mapping_button, view!!.findViewById<LinearLayout>(R.id.debugToggleButtonsLayout), false) as Button?
            newButton?.text = (i + 8).toString()
            view!!.findViewById<LinearLayout>(R.id.debugToggleButtonsLayout)?.addView(newButton)
            // Sends 127 on ACTION_DOWN and 0 on ACTION_UP. Other actions such as MOVE or CANCEL
            // send nothing.
            newButton?.setOnTouchListener { view, motionEvent ->
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    debugSendCc(0, i + 8, 127, 0)
                } else if (motionEvent?.action == MotionEvent.ACTION_UP) {
                    debugSendCc(0, i + 8, 0, 0)
                }
                // Passes the event on to the button's own onTouchEvent so its pressed state and
                // click handling still work. It returns true only if the view is null.
                view?.onTouchEvent(motionEvent) ?: true
            }
        }

        // Note buttons 0..7 send the note number equal to their label, with velocity 127 on press
        // and a note-off on release.
        for (i in 0..7) {
            val newButton =
                layoutInflater.inflate(
                    R.layout.fragment_midi_inputs_mapping_button, view!!.findViewById<LinearLayout>(R.id.debugNoteButtonsLayout), false) as Button?
            newButton?.text = i.toString()
            view!!.findViewById<LinearLayout>(R.id.debugNoteButtonsLayout)?.addView(newButton)
            newButton?.setOnTouchListener { view, motionEvent ->
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    debugSendNote(i, 127)
                } else if (motionEvent?.action == MotionEvent.ACTION_UP) {
                    debugSendNote(i, 0)
                }
                view?.onTouchEvent(motionEvent) ?: true
            }
        }
    }

    /**
     * A null controller hides the panel only if one was previously shown (lastType >= 0). A
     * controller makes it visible only when none was shown, then loads that controller's settings.
     */
    private fun refreshControllerSettings(controller: Controller?, lastType : Int) {
        if (controller == null) {
            if (lastType >= 0) {
                this.controllerEventSettingsLayout?.visibility = View.GONE
            }
        } else {
            if (lastType < 0) {
                this.controllerEventSettingsLayout?.visibility = View.VISIBLE
            }
            refreshControllerTypeSettings(controller.controllerType)
        }
    }

    /**
     * Reads the mapping for a controller number and pushes it into the spinners. It also decides
     * which dependent rows are visible from the mapped type.
     */
    private fun refreshControllerTypeSettings(controllerType : Int) {
        val controllerMapping = if (mActivity?.midiProject?.midiInputsMapping != null)
            mActivity?.midiProject?.midiInputsMapping?.getControllersMapping(controllerType) else null

        // Defaults used when there is no mapping: no type, channel, track or sequence, and
        // behavior 0.
        var type = -1
        var channel = -1
        var trackIndex = -1
        var sequenceIndex = -1
        var behavior = 0
        if (controllerMapping != null) {
            type = controllerMapping.type
            channel = controllerMapping.channel
            trackIndex = controllerMapping.trackIndex
            sequenceIndex = controllerMapping.sequenceIndex
            behavior = controllerMapping.behavior
        }

        this.mControllerEventTypeSpinner?.setSelection(type + 1) // + 1 because the first string is "----"
        view!!.findViewById<Spinner>(R.id.controllerEventBehaviorSpinner)?.setSelection(behavior)

        // The channel row appears once a type is set, or if a channel was stored earlier. For
        // example, type -1 with channel 4 still shows it at position 5.
        if (type >= 0 || channel >= 0) {
            this.controllerEventChannelLayout?.visibility = View.VISIBLE
            this.controllerEventChannelSpinner?.setSelection(channel + 1) // + 1 because the first string is "----"
        } else {
            this.controllerEventChannelLayout?.visibility = View.GONE
        }

        // The track row appears only for types in MIDI_ACTION_WITH_TRACK. The sequence row below
        // uses MIDI_ACTION_WITH_SEQUENCE in the same way.
        if (type >= 0 && MainActivityViewModel.MIDI_ACTION_WITH_TRACK.contains(type)) {
            this.controllerEventTrackLayout?.visibility = View.VISIBLE
            this.controllerEventTrackSpinner?.setSelection(trackIndex + 1) // + 1 because the first string is "----"
        } else {
            this.controllerEventTrackLayout?.visibility = View.GONE
        }

        if (type >= 0 && MainActivityViewModel.MIDI_ACTION_WITH_SEQUENCE.contains(type)) {
            this.controllerEventSequenceLayout?.visibility = View.VISIBLE
            this.controllerEventSequenceSpinner?.setSelection(sequenceIndex + 1) // + 1 because the first string is "----"
        } else {
            this.controllerEventSequenceLayout?.visibility = View.GONE
        }

        // The behavior spinner is hidden only when no type is set and behavior is
        // BEHAVIOR_DEFAULT, so a non-default behavior stays visible even without a type.
        if (type < 0 && behavior == MidiProjectMidiInputsMapping.BEHAVIOR_DEFAULT) {
            view!!.findViewById<Spinner>(R.id.controllerEventBehaviorSpinner)?.visibility = View.GONE
        } else {
            view!!.findViewById<Spinner>(R.id.controllerEventBehaviorSpinner)?.visibility = View.VISIBLE
        }
    }

    /**
     * The same visibility rule as refreshControllerSettings, applied to the note panel and keyed
     * by note number.
     */
    private fun refreshNoteSettings(note: Int?, lastNote : Int) {
        if (note == null) {
            if (lastNote >= 0) {
                this.noteEventSettingsLayout?.visibility = View.GONE
            }
        } else {
            if (lastNote < 0) {
                this.noteEventSettingsLayout?.visibility = View.VISIBLE
            }
            refreshNoteTypeSettings(note)
        }
    }

    /**
     * With no mapping, each field, including behavior, falls back to -1, so the type spinner lands
     * on "----".
     */
    private fun refreshNoteTypeSettings(noteValue : Int) {
        val noteMapping = mActivity?.midiProject?.midiInputsMapping?.getNoteMapping(noteValue)

        val ccType = noteMapping?.ccType ?: -1
        val channel = noteMapping?.channel ?: -1
        val trackIndex = noteMapping?.trackIndex ?: -1
        val sequenceIndex = noteMapping?.sequenceIndex ?: -1
        val behavior = noteMapping?.behavior ?: -1

        this.noteEventTypeSpinner?.setSelection(ccType + 1) // + 1 because the first string is "----"
        view!!.findViewById<Spinner>(R.id.noteEventBehaviorSpinner)?.setSelection(behavior)

        // Track and sequence rows follow ccType exactly as the controller rows follow type. A note
        // has no channel row to show.
        if (ccType >= 0 && MainActivityViewModel.MIDI_ACTION_WITH_TRACK.contains(ccType)) {
            this.noteEventTrackLayout?.visibility = View.VISIBLE
            this.noteEventTrackSpinner?.setSelection(trackIndex + 1) // + 1 because the first string is "----"
        } else {
            this.noteEventTrackLayout?.visibility = View.GONE
        }

        if (ccType >= 0 && MainActivityViewModel.MIDI_ACTION_WITH_SEQUENCE.contains(ccType)) {
            this.noteEventSequenceLayout?.visibility = View.VISIBLE
            this.noteEventSequenceSpinner?.setSelection(sequenceIndex + 1) // + 1 because the first string is "----"
        } else {
            this.noteEventSequenceLayout?.visibility = View.GONE
        }

        if (ccType < 0 && behavior == MidiProjectMidiInputsMapping.BEHAVIOR_DEFAULT) {
            view!!.findViewById<Spinner>(R.id.noteEventBehaviorSpinner)?.visibility = View.GONE
        } else {
            view!!.findViewById<Spinner>(R.id.noteEventBehaviorSpinner)?.visibility = View.VISIBLE
        }

    }

    /**
     * Builds a title (eventTypeLog) and a detail text (eventLog) for the event, then updates the
     * controller and note panels to match the event type.
     */
    private fun refreshMidiEventTextView(midiEvent: MidiEvent?, array: ByteArray?, offset: Int, count: Int, delay: Long) {
        var eventLog = ""
        var eventTypeLog = "EVENT"

        // Any non-controller event hides the controller panel and forgets the controller number,
        // so the controller spinners stop writing.
        val isController = midiEvent is Controller
        if (!isController) {
            refreshControllerSettings(null, lastInputControllerType)
            lastInputControllerType = -1
        }

        val isNoteOn = midiEvent is NoteOn
        val isNoteOff = midiEvent is NoteOff
        if (!isNoteOn || !isNoteOff) {
            refreshNoteSettings(null, lastInputNoteValue)
            lastInputNoteValue = -1
        }

        // Channel events start the detail text with a 1-based channel label. For example, channel
        // 0 shows as channel 1.
        if (midiEvent is ChannelEvent) {
            eventLog += getString(R.string.channel_with_number, midiEvent.channel + 1)
            if (midiEvent is Controller) {
                val controller = midiEvent
                // The received controller number is used directly as an index into
                // controllersStrings.
                eventLog += "\nType ${controller.controllerType}: ${controllersStrings[controller.controllerType]}"
                eventLog += "\nVal ${controller.value}"

                eventTypeLog = getString(R.string.separator_string_space_string, "CONTROLLER", controller.controllerType.toString())

                // lastType keeps the previous type so refreshControllerSettings shows the panel
                // only when none was shown before. lastInputControllerType is set first because any
                // spinner listeners fired by that refresh write into the mapping it names.
                var lastType = lastInputControllerType
                lastInputControllerType = controller.controllerType
                refreshControllerSettings(controller, lastType)
            } else if (midiEvent is PitchBend) {
                val pitchBend = midiEvent
                eventTypeLog = "PITCHBEND"
                eventLog += ", BendAmount ${pitchBend.bendAmount}"
            } else if (isNoteOn) {
                val noteOn = midiEvent as NoteOn
                eventTypeLog = getString(R.string.separator_string_space_string, "NOTE ON", noteOn.noteValue.toString())
                eventLog += ", Note value ${noteOn.noteValue}, " + String.format(
                    getString(R.string.velocity_with_number), noteOn.velocity)

                // lastNote holds the value from before this event, and refreshNoteSettings uses it
                // to decide whether to show the panel.
                var lastNote = lastInputNoteValue
                lastInputNoteValue = noteOn.noteValue.toInt()
                refreshNoteSettings(lastInputNoteValue, lastNote)
            } else if (midiEvent is NoteOff) {
                val noteOff = midiEvent
                eventTypeLog = getString(R.string.separator_string_space_string, "NOTE OFF", noteOff.noteValue.toString())
                eventLog += ", Note value ${noteOff.noteValue}, " + String.format(
                    getString(R.string.velocity_with_number), noteOff.velocity)

                // Note-off events select their note the same way note-on events do, so releasing a
                // key also opens its mapping.
                var lastNote = lastInputNoteValue
                lastInputNoteValue = noteOff.noteValue.toInt()
                refreshNoteSettings(lastInputNoteValue, lastNote)
            } else if (midiEvent is ProgramChange) {
                val programChange = midiEvent
                eventTypeLog = "PROGRAM CHANGE"
                eventLog += ", Program number ${programChange.programNumber}"
            } else {
                eventTypeLog = "CHANNEL EVENT"
                eventLog += ", ${midiEvent.javaClass}"
            }
        } else if (midiEvent != null){
            eventLog += "${midiEvent.javaClass}"
        } else {
            eventLog += "is null"
        }

        // Both text views are written last, after the panels have been updated.
        midiEventTypeTextView?.text = eventTypeLog
        midiEventTextView?.text = eventLog
    }

    /**
     * Parses raw MIDI bytes into a MidiEvent with the leff MIDI library and passes the result to
     * the private overload for display.
     */
    fun refreshMidiEventTextView(bytes: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        val longOffset = 0L
        var midiEvent : MidiEvent? = null
        // With null bytes this stays empty, so the stream below has nothing to read.
        var correctedArray = ByteArray(0)
        var correctedOffset = offset

        // a buffer starting at offset 0 gets a leading zero byte, read below as the delta time
        if (bytes != null) {
            // Offset 0 example: a 3-byte message becomes 4 bytes. Index 0 keeps the array's
            // default zero, and the message sits at indices 1..3. That single zero byte is a
            // complete variable-length quantity of value 0, so parsing continues at the status
            // byte.
            if (offset == 0) {
                correctedArray = ByteArray(bytes.size + 1)
                System.arraycopy(bytes, 0, correctedArray, 1, correctedArray.size - 1)
                correctedOffset = 1
            } else {
                // For a non-zero offset, the whole array is copied. The stream still starts at
                // index 0, so its first bytes are read as the delta time.
                correctedArray = bytes.clone()
            }
        }

        try {
            val inputStream = ByteArrayInputStream(correctedArray)
            val variableLengthInt = VariableLengthInt(inputStream)
            // Tick and delta are both the decoded delta time, because longOffset is 0. The library
            // then reads the event itself from the rest of the stream.
            midiEvent = MidiEvent.parseEvent(
                variableLengthInt.value + longOffset,
                variableLengthInt.value.toLong(),
                inputStream)
        } catch (e: IOException) {
            // On a read error, midiEvent stays null. The display then shows "is null" and both
            // settings panels are hidden.
            e.printStackTrace()
        }
        // Only midiEvent is used for the display. The remaining arguments are passed along as they
        // are.
        refreshMidiEventTextView(midiEvent, correctedArray, correctedOffset, count, timestamp)
    }
}
