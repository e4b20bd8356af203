/*
 * A dialog that edits the notes mapped to one drum pad, chosen by the row and column passed as
 * arguments. onCreate reads that position and the drum note name tables, onCreateDialog inflates
 * the layout, and onStart wires the buttons and builds one editor row per note of the pad's entry
 * in the activity's project. The spinner, velocity slider and delete button in each row write
 * straight into that entry. Adding or deleting a note rebuilds the rows and asks the pads fragment
 * to redraw, and the test button plays the entry's notes while it is held.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.utils.MidiBufferUtils

import androidx.appcompat.app.AppCompatDialogFragment

class DrumPadDialogFragment : AppCompatDialogFragment() {

    private var row: Int = 1
    private var column: Int = 1
    private var mainActivity: MainActivity? = null
    private var rootView: ViewGroup? = null
    private var notesLayout: ViewGroup? = null
    private var drumNotesStrings: Array<String> = arrayOf()
    private var drumNotesValuesSorted: ArrayList<Int> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to 1 when the fragment has no arguments bundle.
        row = arguments?.getInt(ARG_ROW) ?: 1
        column = arguments?.getInt(ARG_COLUMN) ?: 1
        mainActivity = activity as MainActivity?
        drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
        // These sorted note values are used as indexes into drumNotesStrings when the spinner
        // labels are built, so each value must be a valid index into that array.
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity as Context)
        rootView = View.inflate(activity as Context, R.layout.dialog_fragment_drum_pad, null) as ViewGroup
        dialogBuilder.setView(rootView)
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The views are looked up here rather than in onCreate because rootView only exists after
        // onCreateDialog. initMapEntries clears the layout first, so onStart can run again without
        // duplicating rows.
        notesLayout = rootView?.findViewById(R.id.notesLayout)
        initInputs()
        initMapEntries()
    }

    private fun initInputs() {
        rootView?.findViewById<ImageButton>(R.id.testButton)?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // The entry is fetched on every touch, so edits made in the dialog are played
                // right away.
                val entry = mainActivity?.midiProject?.drumPadsMap?.getEntry(row, column)
                val notes = entry?.notes ?: listOf()
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    notes.forEach { note ->
                        val channel = mainActivity?.midiProject?.editChannelNumber ?: -1
                        val buffer = MidiBufferUtils.getNoteOnBuffer(channel, note.noteValue, note.velocity)
                        mainActivity?.viewModel?.send(
                                -1,
                                buffer, 0, buffer.size, 0
                        )
                        view.isPressed = true
                    }
                    // Consuming ACTION_DOWN is what makes the view receive the later ACTION_UP for
                    // the same gesture.
                    return true
                } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                    notes.forEach { note ->
                        val channel = mainActivity?.midiProject?.editChannelNumber ?: -1
                        val buffer = MidiBufferUtils.getNoteOffBuffer(channel, note.noteValue)
                        mainActivity?.viewModel?.send(
                                -1,
                                buffer, 0, buffer.size, 0
                        )
                        view.isPressed = false
                    }
                    return true
                }
                // Other actions, such as moves, are not consumed and send nothing.
                return false
            }
        })
        rootView?.findViewById<ImageButton>(R.id.addNoteButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val entry = mainActivity?.midiProject?.drumPadsMap?.getEntry(row, column)
                // Adds note 36 at full velocity, then rebuilds every row so the new note gets its
                // own editor.
                entry?.addNote(36, 127)
                initMapEntries()
                refreshPads()
            }
        })
    }

    private fun initMapEntries() {
        notesLayout?.removeAllViews()
        val mapEntry = mainActivity?.midiProject?.drumPadsMap?.getEntry(row, column)
        // An empty entry gets a default note (36, velocity 100), so the dialog always shows at
        // least one row, even after the last note is deleted. With no entry, the comparison is
        // false and the loop below runs zero times.
        if (mapEntry?.notesCount == 0)
            mapEntry.addNote(36, 100)
        for (i in 0 until (mapEntry?.notesCount ?: 0)) {
            initMapEntry(i)
        }
    }

    private fun initMapEntry(noteIndex: Int) {
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val drumPadsMap = mainActivity?.midiProject?.drumPadsMap
        val entry = drumPadsMap?.getEntry(row, column)
        // A missing entry or note falls back to value 0 and velocity 0.
        val noteValue = entry?.notes?.get(noteIndex)?.noteValue ?: 0
        val velocity = entry?.notes?.get(noteIndex)?.velocity ?: 0
        // The row is inflated against notesLayout so that the parent's layout params apply, but it
        // is not attached here; addView attaches it on the next line.
        val entryView = inflater.inflate(R.layout.dialog_fragment_drum_pad_note, notesLayout, false) as ViewGroup
        notesLayout?.addView(entryView)
        val spinner = entryView.findViewById<Spinner>(R.id.notesSpinner)
        val notesList = ArrayList<String>()
        for (j in 0 until drumNotesValuesSorted.size) {
            val jNoteValue: Int = drumNotesValuesSorted[j]
            val jNoteString = drumNotesStrings[jNoteValue]
            // Each label combines the note number and its name, formatted by the separator string
            // resource.
            notesList.add(getString(R.string.separator_decimal_dot_space_string, jNoteValue, jNoteString))
        }
        val spinnerAdapter = ArrayAdapter(
                mainActivity as Context,
                android.R.layout.simple_spinner_item,
                notesList
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter
        // Spinner positions match indexes in drumNotesValuesSorted, so the stored value is found
        // by indexOf and a selected position maps back through the same list.
        spinner.setSelection(drumNotesValuesSorted.indexOf(noteValue))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // Looks the entry up again from the map instead of reusing the captured entry.
                drumPadsMap?.getEntry(row, column)?.setNoteValue(noteIndex, drumNotesValuesSorted[position])
                refreshPads()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        val velocitySeekBar = entryView.findViewById<SeekBar>(R.id.velocitySeekBar)
        // Velocity (0..127) is shown as a 0..100 progress value
        velocitySeekBar.progress = velocity * 100 / 127
        velocitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Converts progress back to velocity with integer division. For example, velocity
                // 100 shows as 78, and 78 turns back into 99, while progress 100 gives 127.
                entry?.setNoteVelocity(
                        noteIndex, progress * 127 / 100
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        entryView.findViewById<ImageButton>(R.id.deleteButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // noteIndex was captured when this row was built. Rebuilding all rows right away
                // keeps each row's index in step with the entry's notes after the removal.
                entry?.removeNote(noteIndex)
                initMapEntries()
                refreshPads()
            }
        })
    }

    /**
     * Does nothing when no fragment with the pads tag is attached to the activity.
     */
    private fun refreshPads() {
        val fragment = mainActivity?.supportFragmentManager?.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
        fragment?.initPadsLayout()
    }

    companion object {
        const val TAG = "drum_pad_dialog_fragment"
        const val ARG_ROW = "row"
        const val ARG_COLUMN = "column"

        /**
         * Stores row and column in the arguments bundle, which onCreate reads back.
         */
        fun newInstance(row: Int, column: Int): DrumPadDialogFragment {
            val dialog = DrumPadDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ROW, row)
            args.putInt(ARG_COLUMN, column)
            dialog.arguments = args
            return dialog
        }
    }
}
