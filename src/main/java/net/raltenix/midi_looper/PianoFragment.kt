/*
 * Shows an on-screen piano for one MIDI channel: touching a key sends note-on or note-off buffers
 * to the activity's view model, and note events received through onSendMidiEvent light up the
 * matching keys. In onResume the spinner and buttons are set up, then a posted runnable calls
 * setLowestHighestNote once the piano layout has a width; that call rounds the range to whole
 * octaves, computes key positions and rebuilds the keys with loadPianoLayout. Incoming notes go
 * through noteOnNoteOff or noteOff into playingNotes, and loadPlayingScales recomputes the
 * matching scales before refreshPianoPlayingNotes repaints. Key views are shared through
 * pianoNotesLayouts, indexed by MIDI note value.
 */
package net.raltenix.midi_looper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNoteLocale
import net.raltenix.androidmusicscaletool.MusicScaleToolTunedScale
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.LeffMidiTools
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_looper.utils.MidiBufferUtils
import net.raltenix.midi_looper.utils.MidiNotesPianoPositions
import net.raltenix.midi_project.MidiProjectChannel

class PianoFragment : Fragment() {

    private var rootView: View? = null
    private var mainActivity: MainActivity? = null
    private var selectedChannel = 0
    private var enumNoteLocale: MusicScaleToolEnumNoteLocale? = null
    /**
     * One slot per MIDI note 0..127, filled only for notes in the current range; every other slot
     * stays null, which is why lookups use safe calls.
     */
    private var pianoNotesLayouts = arrayOfNulls<RelativeLayout>(MAX_NOTE_VALUE + 1)
    private var notesPositions: MidiNotesPianoPositions? = null
    /**
     * When true, note lookups fold each note into slots 0..11 with a modulo instead of using the
     * note value as the index.
     */
    private var singleOctave = false
    private var numberOfNotes = 0
    private var octaveStart = 0
    private var octaveEnd = 0
    private var octaveCount = 0
    private var lowestNote = 0
    private var highestNote = MAX_NOTE_VALUE

    /**
     * Notes currently held on the selected channel. Duplicates are allowed, and remove drops only
     * the first match, so two note-ons followed by one note-off leave the note listed.
     */
    private var playingNotes = ArrayList<Int>()
    private var playingScales = ArrayList<MusicScaleToolTunedScale>()
    private var playingScale: MusicScaleToolTunedScale? = null
    /**
     * Pitch class 0..11 of the current scale's root, or -1 when there is no scale, which matches
     * no key.
     */
    private var playingScaleNote = 0

    /**
     * Makes the runnable posted in onResume set up the keyboard only once per resume.
     */
    private var pianoLayoutRefreshed = false

    /**
     * General MIDI program names, indexed by a channel's program number and loaded in onCreate.
     */
    private var programsStrings = arrayOf<String>()

    companion object {
        const val MAX_NOTE_VALUE = 127
        const val TAG = "piano_fragment"
        const val NUMBER_OF_NOTES = 12
        fun newInstance(): PianoFragment {
            return PianoFragment()
        }
    }

    /**
     * Builds 16 spinner entries labelled with a 1-based number. Channel 9 is labelled as drums,
     * and any other channel shows its program name, or nothing when the program is outside the
     * name array.
     */
    private fun initChannelSpinner() {
        if (mainActivity != null) {
            val spinnerArray: MutableList<String> = ArrayList()
            for (channelNumber in 0..15) {
                val channelName: String
                if (channelNumber == 9) {
                    channelName = getString(R.string.drums)
                } else {
                    val channel: MidiProjectChannel? = mainActivity?.midiProject?.getChannel(channelNumber)
                    // A missing project or channel is treated as program 0.
                    val channelProgram: Int = channel?.program ?: 0
                    channelName = if (channelProgram >= 0) {
                        if (channelProgram < programsStrings.size) {
                            programsStrings[channelProgram]
                        } else ""
                    } else ""
                }
                spinnerArray.add(
                    getString(
                        R.string.separator_decimal_dot_space_string, channelNumber + 1, channelName
                    )
                )
            }

            val spinnerArrayAdapter = ArrayAdapter<String>(
                mainActivity as MainActivity, android.R.layout.simple_spinner_item, spinnerArray
            )
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.channelSpinner)
                ?.setAdapter(spinnerArrayAdapter)

            requireView().findViewById<Spinner>(R.id.channelSpinner)
                ?.setSelection(selectedChannel)

            requireView().findViewById<Spinner>(R.id.channelSpinner)
                ?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>, view: View?, position: Int, id: Long
                    ) {
                        selectedChannel = position
                        // Rebuilds the keyboard for notes 24..49, which rounds to 24..59. The held
                        // notes are then cleared because they belonged to the previous channel.
                        setLowestHighestNote(24, 49)
                        allNoteOff()
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {
                    }
                })
        }
    }

    private fun initDivisionButton() {
        // The tooltip reuses the button's content description.
        TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.divisionImageButton), requireView().findViewById<ImageButton>(R.id.divisionImageButton)?.contentDescription)

        requireView().findViewById<ImageButton>(R.id.divisionImageButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Passes -1 as the sequence index when there is no project.
                FragmentsUtils.showSequenceDivisionDialogFragment(mainActivity, mainActivity?.midiProject?.editSequenceIndex ?: -1)
            }
        })
    }

    private fun initMetronomeButton() {
        TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.metronomeImageButton), requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.contentDescription)

        requireView().findViewById<ImageButton>(R.id.metronomeImageButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Flips the flag. With no view model the comparison is false, and the safe-call
                // call is skipped.
                mainActivity?.viewModel?.setMetronome(mainActivity?.viewModel?.getMetronome() == false)
                refreshMetronomeButton()
            }
        })

        refreshMetronomeButton()
    }

    /**
     * Rebuilds every key in three passes: first it inflates a layout and touch listener for each
     * note, then it adds the white keys, then the black keys. The black keys are added last so
     * that they are drawn over the white keys. This needs notesPositions, which
     * setLowestHighestNote sets just before it calls this method.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun loadPianoLayout() {
        if (requireView().findViewById<RelativeLayout>(R.id.pianoLayout) == null) {
            return
        }
        if (activity == null) {
            return
        }
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        requireView().findViewById<RelativeLayout>(R.id.pianoLayout).removeAllViews()
        pianoNotesLayouts = arrayOfNulls(MAX_NOTE_VALUE + 1)
        // Inflate one key layout per note
        run {
            var index = lowestNote
            while (index <= highestNote) {
                var pianoNoteLayout: RelativeLayout
                // Pitch classes 0, 2, 4, 5, 7, 9 and 11 get the white-key layout; the others get
                // the black-key layout.
                when (index % NUMBER_OF_NOTES) {
                    0, 2, 4, 5, 7, 9, 11 -> {
                        pianoNoteLayout =
                            inflater.inflate(R.layout.fragment_piano_white_key, requireView().findViewById<RelativeLayout>(R.id.pianoLayout), false) as RelativeLayout
                    }
                    else -> {
                        pianoNoteLayout =
                            inflater.inflate(R.layout.fragment_piano_black_key, requireView().findViewById<RelativeLayout>(R.id.pianoLayout), false) as  RelativeLayout
                    }
                }
                // The array was recreated just above, so each in-range slot is filled exactly once
                // and gets exactly one listener.
                if (index in 0..pianoNotesLayouts.size - 1 && pianoNotesLayouts[index] == null) {
                    pianoNotesLayouts[index] = pianoNoteLayout
                    // Copied into a val so that each listener sends its own note.
                    val noteValue = index
                    pianoNoteLayout.getChildAt(0).setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                            // Returning true on ACTION_DOWN is what makes Android deliver the
                            // later ACTION_UP or ACTION_CANCEL to this view. Velocity is fixed at 115.
                            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                                if (selectedChannel >= 0) {
                                    val midiBuffer =
                                        MidiBufferUtils.getNoteOnBuffer(
                                            selectedChannel, noteValue, 115
                                        )
                                    // Sends the whole buffer, from offset 0 with timestamp 0,
                                    // through the same input path as external MIDI.
                                    mainActivity?.viewModel?.receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0L)
                                }
                                view.isPressed = true
                                return true
                            }
                            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                                if (selectedChannel >= 0) {
                                    val midiBuffer =
                                        MidiBufferUtils.getNoteOffBuffer(
                                            selectedChannel, noteValue
                                        )
                                    mainActivity?.viewModel?.receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0L)
                                }
                                view.isPressed = false
                                return true
                            }
                            return false
                        }
                    })
                }
                if (index == highestNote) break
                index += 1
            }
        }
        // White keys
        run {
            var index = lowestNote
            while (index <= highestNote) {
                when (index % NUMBER_OF_NOTES) {
                    0, 2, 4, 5, 7, 9, 11 -> {
                        // A white key's left margin comes from the absolute pixel positions in
                        // xPositions. Its width is also set as the minimum width so that the key
                        // keeps that width.
                        if (index in 0..pianoNotesLayouts.size - 1) {
                            val pianoNoteLayout = pianoNotesLayouts[index]
                            requireView().findViewById<RelativeLayout>(R.id.pianoLayout)
                                .addView(pianoNoteLayout)
                            val layoutParams =
                                pianoNoteLayout!!.layoutParams as RelativeLayout.LayoutParams
                            layoutParams.setMargins(notesPositions!!.xPositions[index], 0, 0, 0)
                            layoutParams.width = notesPositions!!.whiteNoteWidth
                            pianoNoteLayout.setLayoutParams(layoutParams)
                            pianoNoteLayout.setMinimumWidth(layoutParams.width)
                        }
                    }
                }
                if (index == highestNote) break
                index += 1
            }
        }
        // Black keys
        var index = lowestNote
        while (index <= highestNote) {
            when (index % NUMBER_OF_NOTES) {
                1, 3, 6, 8, 10 -> {
                    if (index in 0..pianoNotesLayouts.size - 1) {
                        val pianoNoteLayout = pianoNotesLayouts[index]
                        requireView().findViewById<RelativeLayout>(R.id.pianoLayout).addView(pianoNoteLayout)
                        val layoutParams = pianoNoteLayout!!.layoutParams as RelativeLayout.LayoutParams
                        // A black key's left margin is its fractional position times the layout's
                        // current width. The bottom margin is 40% of the height, so the key covers
                        // only the upper part; for example, a height of 500 gives a bottom margin
                        // of 200.
                        layoutParams.setMargins((notesPositions!!.xPositionsPercent[index] * requireView().findViewById<RelativeLayout>(R.id.pianoLayout).getWidth()).toInt(),
                            0,
                            0,
                            (requireView().findViewById<RelativeLayout>(R.id.pianoLayout).getHeight() * 0.4f).toInt())
                        layoutParams.width = notesPositions!!.blackNoteWidth
                        pianoNoteLayout.setLayoutParams(layoutParams)
                        pianoNoteLayout.setMinimumWidth(layoutParams.width)
                    }
                }
            }
            if (index == highestNote) break
            index += 1
        }
    }

    private fun loadPlayingScales() {
        // Builds a 12-entry pitch-class mask that is true where any held note has that pitch
        // class. For example, held notes 60 and 64 set entries 0 and 4, and the mask is then
        // passed to getScales.
        playingScales = net.raltenix.androidmusicscaletool.MusicScaleTool.getScales(BooleanArray(NUMBER_OF_NOTES) { note -> playingNotes.any { it % NUMBER_OF_NOTES == note } })
        // playingScale changes only when at least one scale matches.
        if (playingScales.size > 0) playingScale = playingScales[0]
        playingScaleNote = playingScale?.rootNote ?: -1
        refreshPianoPlayingNotes()
    }

    private fun refreshMetronomeButton() {
        // Selected only when the view model reports the metronome as on; with no view model the
        // button shows as off.
        requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.setSelected(mainActivity?.viewModel?.getMetronome() == true)
    }

    /**
     * Only marks the held keys. Clearing keys is left to noteOff and allNoteOff. The key whose
     * pitch class equals the scale root also shows its second background.
     */
    private fun refreshPianoPlayingNotes() {
        for (noteValue in playingNotes) {
            // Skips values outside 0..127, which noteOnNoteOff can store because it checks only
            // for negative values.
            if (noteValue < 0 || noteValue >= pianoNotesLayouts.size) continue
            val index = if (singleOctave) noteValue % NUMBER_OF_NOTES else noteValue
            if (pianoNotesLayouts[index] != null) {
                pianoNotesLayouts[index]?.setSelected(true)
                if (index % NUMBER_OF_NOTES == playingScaleNote) pianoNotesLayouts[index]?.findViewById<View>(
                    R.id.secondBackgroundLayout
                )?.setVisibility(View.VISIBLE)
                else pianoNotesLayouts[index]?.findViewById<View>(R.id.secondBackgroundLayout)
                    ?.setVisibility(View.GONE)
            }
        }
    }

    private fun setLowestHighestNote(lowestNote: Int, highestNote: Int) {
        // Rounds the lowest note down to the start of its octave. Example: (24, 49) with a stored
        // highest note of 127 gives lowest 24, highest 49 + (12 - 1 - 1) = 59, so 36 notes,
        // octaves 2 to 4, octaveCount 3.
        this.lowestNote = lowestNote - lowestNote % NUMBER_OF_NOTES
        this.highestNote = if (highestNote % NUMBER_OF_NOTES != 0)
            highestNote + (NUMBER_OF_NOTES - highestNote % NUMBER_OF_NOTES - 1)
        else highestNote
        numberOfNotes = this.highestNote - this.lowestNote + 1
        octaveStart = this.lowestNote / NUMBER_OF_NOTES
        octaveEnd = this.highestNote / NUMBER_OF_NOTES
        octaveCount = octaveEnd - octaveStart + 1
        // Positions use the layout's width at call time, or 0 if there is no layout. This is why
        // onResume defers the first call until after layout.
        notesPositions = MidiNotesPianoPositions(
            octaveStart,
            octaveEnd,
            requireView().findViewById<RelativeLayout>(R.id.pianoLayout)?.width ?: 0
        )
        loadPianoLayout()
    }

    /**
     * Clears the held notes and recomputes scales from an empty mask, then unselects every key and
     * hides every root marker.
     */
    fun allNoteOff() {
        playingNotes.clear()
        loadPlayingScales()
        for (index in pianoNotesLayouts.indices) {
            pianoNotesLayouts[index]?.setSelected(false)
            pianoNotesLayouts[index]?.findViewById<View>(R.id.secondBackgroundLayout)
                ?.setVisibility(View.GONE)
        }
    }

    fun noteOff(channelNumber: Int, noteValue: Int) {
        // Ignores events from any channel other than the selected one. For example, with channel 2
        // selected, a note-off on channel 9 is dropped.
        if ((selectedChannel >= 0 || channelNumber == 9) && channelNumber != selectedChannel) return
        if (noteValue < 0 || noteValue > MAX_NOTE_VALUE) return
        playingNotes.remove(noteValue)
        loadPlayingScales()
        // The value is already checked to be within 0..127, so the index is within the array even
        // when notes are not folded.
        val index = if (singleOctave) noteValue % NUMBER_OF_NOTES else noteValue
        pianoNotesLayouts[index]?.setSelected(false)
        pianoNotesLayouts[index]?.findViewById<View>(R.id.secondBackgroundLayout)?.setVisibility(View.GONE)
    }

    /**
     * Parses the raw bytes into a MIDI event. Note-on events go to noteOnNoteOff, which also
     * handles velocity 0, and note-off events go to noteOff. All other events are ignored.
     */
    fun onSendMidiEvent(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (midiEvent is NoteOn) noteOnNoteOff(midiEvent.channel, midiEvent.noteValue, midiEvent.velocity)
        else if (midiEvent is NoteOff) noteOff(midiEvent.channel, midiEvent.noteValue)
    }

    fun noteOnNoteOff(channelNumber: Int, noteValue: Int, velocity: Int) {
        // A note-on with velocity 0 is handled as a note-off, following the MIDI convention.
        if (velocity > 0) {
            // Uses the same channel filter as noteOff.
            if ((selectedChannel >= 0 || channelNumber == 9) && channelNumber != selectedChannel) return
            if (noteValue < 0) return
            playingNotes.add(noteValue)
            loadPlayingScales()
        } else noteOff(channelNumber, noteValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be hosted by MainActivity; with any other host the cast throws.
        mainActivity = activity as MainActivity
        PreferenceManager.getDefaultSharedPreferences(mainActivity!!)
        programsStrings = resources.getStringArray(R.array.gm_program_array)
        // Uses the first declared note locale.
        enumNoteLocale = MusicScaleToolEnumNoteLocale.values()[0]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_piano, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Required for onCreateOptionsMenu to be called, so that the fragment_piano menu is
        // inflated.
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_piano, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        initChannelSpinner()
        initDivisionButton()
        initMetronomeButton()
        // The flag is reset before posting so that this resume performs the deferred setup again.
        pianoLayoutRefreshed = false
        // Posting to the layout runs the setup after the view has been measured, so that
        // setLowestHighestNote gets a real width.
        requireView().findViewById<RelativeLayout>(R.id.pianoLayout)
            .post(object : Runnable {
                override fun run() {
                    if (!pianoLayoutRefreshed) {
                        setLowestHighestNote(24, 49)
                        pianoLayoutRefreshed = true
                    }
                }
            })
        // Sets the toolbar title to the piano label together with the project name.
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.piano))
    }

    fun refreshProgressBar(
        sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int
    ) {
        // Returns when the fragment has no view, so requireView below cannot throw.
        view ?: return
        // Progress is the percentage of divisions reached, counting the current one. For example,
        // index 1 of 4 divisions gives 2 * 100 / 4 = 50, and the last index gives 100.
        if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) requireView().findViewById<ProgressBar>(
            R.id.progressBar
        ).setProgress((sequenceDivisionIndex + 1) * 100 / sequenceNumberOfDivisions)
    }
}
