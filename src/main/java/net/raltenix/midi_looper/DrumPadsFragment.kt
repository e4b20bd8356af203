/*
 * Shows a grid of drum pads for the project's current edit sequence, plays their notes on touch,
 * opens a pad-assignment dialog for each pad in edit mode, and highlights pads as note events
 * arrive. initPadsLayout rebuilds the grid from the project's pad map and fills padsLayouts, a
 * note-number index that onSendMidiEvent and setSelectedNote use to light the matching pad.
 * Touches turn into note-on and note-off buffers on channel 9 that go to the view model. editMode
 * and the saved options menu are shared state: setEditMode rebuilds the pads and refreshMenu swaps
 * which menu items are visible. onResume wires the buttons, spinner and pads each time the
 * fragment resumes, and onStop turns recording and the metronome off.
 */
package net.raltenix.midi_looper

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
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.MenuCompat
import androidx.fragment.app.Fragment

import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.LeffMidiTools
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_looper.utils.MidiBufferUtils
import net.raltenix.midi_project.MidiProjectDrumPadsMap
import net.raltenix.midi_project.MidiProjectSequence

class DrumPadsFragment : Fragment() {

    /**
     * Loaded from resources in onCreate and indexed by MIDI note number when pad labels are built.
     */
    private lateinit var drumNoteLabels: Array<String>
    private lateinit var drumNoteInitials: Array<String>

    /**
     * Set in onCreate from the hosting activity; nearly every action goes through its project and
     * view model.
     */
    var mActivity: MainActivity? = null
    /**
     * Inflated in onCreateView; initPadsLayout builds the grid inside it and returns it.
     */
    internal var mRootView: View? = null
    /**
     * Kept from onCreateOptionsMenu; until then it is null and refreshMenu and onBpmChange change
     * nothing.
     */
    private var menu: Menu? = null
    /**
     * One slot per MIDI note number 0..127, holding the first pad view that plays that note, so an
     * incoming note can find its pad in one lookup.
     */
    private var padsLayouts = arrayOfNulls<ViewGroup>(128)
    /**
     * When true, tapping a pad opens its assignment dialog instead of playing it, and the menu
     * shows only the close-edit item.
     */
    private var editMode = false
    /**
     * Drum icon resource ids indexed by note number, filled in onCreate.
     */
    private var imageResourcesIds = ArrayList<Int>()

    /**
     * Sets tooltips from each button's content description and attaches click listeners; runs from
     * onResume, so the listeners are replaced on every resume.
     */
    private fun initInputs() {

        TooltipCompat.setTooltipText(
            requireView().findViewById<ImageButton>(R.id.clearImageButton),
            requireView().findViewById<ImageButton>(R.id.clearImageButton)?.contentDescription
        )

        requireView().findViewById<ImageButton>(R.id.clearImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Falls back to id 0 for both track and sequence when the project or its edit
                // track or sequence is missing.
                val trackId = mActivity?.midiProject?.editTrack?.id ?: 0
                val sequenceId = mActivity?.midiProject?.editSequence?.id ?: 0
                FragmentsUtils.showClearPatternDialogFragment(mActivity, trackId, sequenceId)
            }
        })

        TooltipCompat.setTooltipText(
            requireView().findViewById<ImageButton>(R.id.divisionImageButton),
            requireView().findViewById<ImageButton>(R.id.divisionImageButton)?.contentDescription
        )

        requireView().findViewById<ImageButton>(R.id.divisionImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceDivisionDialogFragment(mActivity, sequenceIndex)
            }
        })

        TooltipCompat.setTooltipText(
            requireView().findViewById<ImageButton>(R.id.metronomeImageButton),
            requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.contentDescription
        )

        requireView().findViewById<ImageButton>(R.id.metronomeImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mActivity?.viewModel?.let {
                    // Only flips the view model's flag; the button's selected state is updated by
                    // refreshMetronomeButton, through onMetronomeChange or onResume.
                    it.setMetronome(!it.getMetronome())
                }
            }
        })

    }

    /**
     * Opens a popup anchored to the sequence menu button whose two items open the sequence
     * settings screen, in duplicate or update mode, for the current edit sequence.
     */
    private fun initSequenceOptionMenuButton() {

        requireView().findViewById<ImageButton>(R.id.sequenceMenuImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Runs only while the fragment has a context, so a tap after detaching does
                // nothing.
                context?.let {
                    //creating a popup menu
                    val popup = PopupMenu(mActivity as Context, requireView().findViewById(R.id.sequenceMenuImageButton))
                    //inflating menu from xml resource
                    popup.menuInflater.inflate(R.menu.item_sequence, popup.menu)

                    MenuCompat.setGroupDividerEnabled(popup.menu, true)

                    //adding click listener
                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            popup.dismiss()
                            // Read at click time so the action targets the sequence being edited
                            // now, with -1 when there is no project.
                            val editSequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                            when (item.itemId) {
                                R.id.item_sequence_duplicate -> {
                                    FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_DUPLICATE, editSequenceIndex)
                                }
                                R.id.item_sequence_settings -> {
                                    FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_UPDATE, editSequenceIndex)
                                }
                            }
                            // Returns true for every item, including ids not handled above.
                            return true
                        }
                    })

                    //displaying the popup
                    popup.show()
                }
            }
        })

    }

    /**
     * Fills the spinner with one label per project sequence, showing an empty string for a null
     * label, in the same order as the sequence list so a position is also a sequence index.
     */
    private fun initSequenceSpinner() {

        var spinner: Spinner? = mRootView?.findViewById(R.id.sequenceSpinner)
        val sequenceLabels = ArrayList<String>()

        val sequences = mActivity?.midiProject?.sequences ?: ArrayList<MidiProjectSequence>()

        for (sequence in sequences) {
            sequenceLabels.add(sequence.label ?: "")
        }

        var arrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, sequenceLabels)

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner?.adapter = arrayAdapter

        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Checks the position against the list captured when the spinner was built before
                // storing it as the edit sequence index.
                if (position >= 0 && position < sequences.size) {
                    mActivity?.viewModel?.setEditSequenceIndex(position)
                    // Highlights from the previous sequence no longer apply, so every pad is
                    // cleared.
                    unSelectAllPads()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        refreshSequenceSpinner()

    }

    private fun refreshMetronomeButton() {
        // Reads false when there is no view model, so the button then shows as off.
        requireView().findViewById<ImageButton>(R.id.metronomeImageButton).isSelected = mActivity?.viewModel?.getMetronome() ?: false
    }

    private fun refreshSequenceSpinner() {
        // Defaults to index 0 without a project; a negative index leaves the spinner's selection
        // alone.
        val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: 0
        if (sequenceIndex >= 0) {
            var spinner: Spinner? = mRootView?.findViewById(R.id.sequenceSpinner)
            spinner?.setSelection(sequenceIndex)
        }
    }

    /**
     * The pads are rebuilt because their listeners depend on editMode, then the menu is refreshed
     * to match.
     */
    private fun setEditMode(enable: Boolean) {

        editMode = enable

        initPadsLayout()

        refreshMenu()

    }

    private fun setSelectedNote(channel: Int, note: Int, isSelected: Boolean) {

        // -1 when there is no project, which matches no channel, so nothing is highlighted.
        val editChannelNumber = mActivity?.midiProject?.editChannelNumber ?: -1

        if (channel != editChannelNumber) return

        // Only notes 0..127 that some pad plays have a view to highlight; any other note is
        // ignored.
        if (note >= 0 && note < padsLayouts.size && padsLayouts[note] != null) {
            padsLayouts[note]?.isSelected = isSelected
        }

    }

    /**
     * Builds padsHeight rows of padsWidth pads, 2 by 4 when the project has no pad map, and wires
     * each pad either to play its notes or, in edit mode, to open its assignment dialog.
     */
    fun initPadsLayout(): View? {

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val rows = mActivity?.midiProject?.drumPadsMap?.padsHeight ?: 2
        val columns = mActivity?.midiProject?.drumPadsMap?.padsWidth ?: 4

        /**
         * Layout
         */
        requireView().findViewById<LinearLayout>(R.id.drumPadsLayout)?.removeAllViews()
        // A fresh array drops references to pads from the previous grid, which were just removed
        // from the layout.
        padsLayouts = arrayOfNulls<ViewGroup>(128)

        for (row in (1..rows)) {
            val drumPadsRow = inflater.inflate(
                R.layout.fragment_drum_pads_row,
                requireView().findViewById(R.id.drumPadsLayout), false
            ) as LinearLayout

            // Height 0 with weight 1.0 makes all rows share the available height equally.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0f
            )
            requireView().findViewById<LinearLayout>(R.id.drumPadsLayout)?.addView(drumPadsRow, params)

            for (col in (1..columns)) {
                val drumPad = inflater.inflate(R.layout.fragment_drum_pads_pad, drumPadsRow, false) as ViewGroup
                val imageView = drumPad.findViewById<ImageView>(R.id.iconImageView)
                val textView = drumPad.findViewById<TextView>(R.id.valueTextView)
                // Loop counters start at 1, so the map is read with 0-based row and column.
                val entry = mActivity?.midiProject?.drumPadsMap?.getEntry(row - 1, col - 1)
                val notes: List<MidiProjectDrumPadsMap.ProjectDrumPadsMapEntryNote> = entry?.notes ?: emptyList()
                val sb = StringBuilder()
                // Joins the initials of the pad's notes with "+", so a pad with two notes shows
                // two initials; the icon is set on each pass, so the last note's image stays.
                for (noteIndex in notes.indices) {
                    val note: MidiProjectDrumPadsMap.ProjectDrumPadsMapEntryNote? = notes[noteIndex]
                    val noteValue = note?.noteValue ?: -1
                    if (noteIndex > 0) {
                        sb.append("+")
                    }
                    sb.append(drumNoteInitials[noteValue])
                    imageView.setImageResource(imageResourcesIds[noteValue])
                    // Pads are visited row by row, left to right, so when two pads share a note,
                    // only the first one is lighted by incoming events.
                    if (noteValue >= 0 && padsLayouts[noteValue] == null) {
                        padsLayouts[noteValue] = drumPad
                    }
                }
                textView.setText(sb.toString())
                drumPadsRow.addView(drumPad)

                val editImageView = drumPad.findViewById<ImageView>(R.id.editImageView)

                if (editMode) {

                    editImageView.visibility = View.VISIBLE
                    drumPad.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            row.let {
                                col.let {
                                    // Passes the pad's 0-based row and column so the dialog edits
                                    // this map entry.
                                    FragmentsUtils.showDrumPadDialogFragment(mActivity, row - 1, col - 1)
                                }
                            }
                        }
                    })

                } else {

                    // Pads always play on MIDI channel 9 (percussion)
                    drumPad.setOnTouchListener(object : View.OnTouchListener {

                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                for (note in notes) {
                                    val noteValue = note.noteValue
                                    val velocity = note.velocity
                                    // Each note of the pad is sent with its own stored velocity,
                                    // so a pad with several notes sounds them together.
                                    val midiBuffer = MidiBufferUtils.getNoteOnBuffer(9, noteValue, velocity)
                                    mActivity?.viewModel?.receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                                    v.isPressed = true
                                }
                                // Consuming ACTION_DOWN is what makes the view receive the
                                // matching ACTION_UP or ACTION_CANCEL; returning false here would
                                // leave notes sounding.
                                return true
                            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                for (note in notes) {
                                    val noteValue = note.noteValue
                                    // Releases every note the pad started when the finger lifts or
                                    // the gesture is cancelled.
                                    val midiBuffer = MidiBufferUtils.getNoteOffBuffer(9, noteValue)
                                    mActivity?.viewModel?.receiveFromUiInputs(midiBuffer, 0, midiBuffer.size, 0)
                                    v.isPressed = false
                                }
                                return true
                            }
                            // Other actions, such as moves, are not consumed.
                            return false
                        }
                    })

                }

            }
        }

        return mRootView

    }

    /**
     * Hides the BPM item in edit mode and writes the project's bpm, converted with toInt, into the
     * button of the item's action view.
     */
    fun onBpmChange() {
        val item = menu?.findItem(R.id.fragmentDrumPadsActionBpm)
        item?.isVisible = !editMode
        val bpmItemButton = item?.actionView?.findViewById<Button>(R.id.action_item_button)
        bpmItemButton?.text = getString(R.string.bpm_with_value_cr, mActivity?.midiProject?.bpm?.toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)

        mActivity = activity as MainActivity?
        drumNoteLabels = resources.getStringArray(R.array.gm_drum_note_array)
        drumNoteInitials = resources.getStringArray(R.array.gm_drum_note_initials_array)
        // These arrays must be loaded before initPadsLayout runs, since it indexes them by note
        // number.
        imageResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_drum_pads, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Stored so later mode, record and BPM changes can find the items again.
        this.menu = menu

        // The BPM item uses an action view whose button opens the project BPM screen; its tooltip
        // is the item's title.
        val bpmItem = menu.findItem(R.id.fragmentDrumPadsActionBpm)
        val bpmItemButton = bpmItem?.actionView?.findViewById<Button>(R.id.action_item_button)
        bpmItemButton?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    FragmentsUtils.showProjectBpmFragment(mActivity)
                }
            }
        )
        bpmItemButton?.let {
            TooltipCompat.setTooltipText(
                it,
                bpmItem?.title
            )
        }
        // Applies the current editMode to the freshly inflated items.
        refreshMenu()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only inflates; the widgets are wired in onResume, which needs requireView.
        mRootView = inflater.inflate(R.layout.fragment_drum_pads, container, false)
        return mRootView
    }

    fun onMetronomeChange() {
        // Returns early when the view does not exist yet or has been destroyed, since the refresh
        // looks up a view.
        view ?: return
        refreshMetronomeButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every handled item opens a dialog or toggles edit mode; only the percussion mixer item
        // reports the event as consumed.
        return when (item.itemId) {
            R.id.action_drum_pads_settings -> {
                FragmentsUtils.showDrumPadsDialogFragment(mActivity)
                false
            }
            // Both the assign item and the close item flip editMode, and only one of them is
            // visible at a time.
            R.id.action_drum_pads_assign, R.id.action_drum_pads_close_edit_mode -> {
                setEditMode(!editMode)
                false
            }
            R.id.action_clear -> {
                val trackId = mActivity?.midiProject?.editTrack?.id ?: 0
                val sequenceId = mActivity?.midiProject?.editSequence?.id ?: 0
                FragmentsUtils.showClearPatternDialogFragment(mActivity, trackId, sequenceId)
                false
            }
            R.id.action_velocity -> {
                val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                // The edit channel number is passed as the track index, with -1 when there is no
                // project.
                val trackIndex = mActivity?.midiProject?.editChannelNumber ?: -1
                FragmentsUtils.showPatternVelocityFragment(mActivity, sequenceIndex, trackIndex, -1)
                false
            }
            R.id.fragmentDrumPadsActionMixerPercussions -> {
                FragmentsUtils.showMixerPercussionFragment(mActivity)
                true
            }
            R.id.action_fill_drum_pattern -> {
                FragmentsUtils.showFillDrumPatternFragment(mActivity)
                false
            }
            else -> {
                false
            }
        }
    }

    /**
     * Recording state changes only affect which menu items are shown.
     */
    fun onRecordChange() {
        refreshMenu()
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.pads))
        // Puts playback into sequence-edit mode for the current edit sequence before the screen is
        // rebuilt.
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT, mActivity?.midiProject?.editSequenceIndex ?: -1)
        initInputs()
        initSequenceSpinner()
        initSequenceOptionMenuButton()
        // The grid is rebuilt on every resume, so changes to the project's pad map show up then.
        initPadsLayout()
        refreshMetronomeButton()
    }

    /**
     * Parses raw MIDI bytes into an event and lights or clears the matching pad.
     */
    fun onSendMidiEvent(data: ByteArray?, start: Int, count: Int, timestamp: Long) {
        data?.let {

            val midiEvent = LeffMidiTools.getMidiEvent(data, start, count, timestamp)

            midiEvent?.let {

                if (midiEvent is NoteOn) {
                    // A NoteOn with velocity 0 is treated as a release, so the pad is cleared in
                    // that case too.
                    setSelectedNote(midiEvent.getChannel(), midiEvent.getNoteValue(), midiEvent.getVelocity() > 0)
                } else if (midiEvent is NoteOff) {
                    setSelectedNote(midiEvent.getChannel(), midiEvent.getNoteValue(), false)
                }
            }
        }

    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen stops recording and the metronome so they do not keep running.
        mActivity?.viewModel?.setRecord(false)
        mActivity?.viewModel?.setMetronome(false)
    }

    /**
     * The BPM, velocity, percussion mixer, pad settings and assign items show only outside edit
     * mode; the close-edit item shows only in it.
     */
    fun refreshMenu() {
        menu?.findItem(R.id.fragmentDrumPadsActionBpm)?.setVisible(!editMode)
        menu?.findItem(R.id.action_velocity)?.setVisible(!editMode)
        menu?.findItem(R.id.fragmentDrumPadsActionMixerPercussions)?.setVisible(!editMode)
        menu?.findItem(R.id.action_drum_pads_settings)?.setVisible(!editMode)
        menu?.findItem(R.id.action_drum_pads_assign)?.setVisible(!editMode)
        menu?.findItem(R.id.action_drum_pads_close_edit_mode)?.setVisible(editMode)
        onBpmChange()
    }

    fun refreshSequenceDivisionProgressBar(number: Int, index: Int) {
        view ?: return
        // Integer percent of divisions reached; with number 4 and index 1 this gives (1 + 1) * 100
        // / 4 = 50, and index 3 gives 100.
        requireView().findViewById<ProgressBar>(R.id.sequenceDivisionProgressBar)?.progress = (index + 1) * 100 / number
    }

    /**
     * Clears the highlight on every pad in the current grid.
     */
    fun unSelectAllPads() {
        padsLayouts.forEach {
            it?.isSelected = false
        }
    }

    companion object {

        /**
         * Identifies this fragment, for example when it is added or looked up.
         */
        var TAG = "drum_pads_fragment"

        fun newInstance(): DrumPadsFragment {
            return DrumPadsFragment()
        }
    }
}
