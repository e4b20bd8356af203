/*
 * Shows one fader column for each percussion note used on MIDI channel 10 of the current project,
 * where the user can set each drum's volume and toggle its mute, and lights a marker on a column
 * while a note event for it is playing. Each onResume runs three steps in order: setNotesToDisplay
 * fills a 128-slot flag array from the project's used notes, refreshNoDrumNoteTextView shows a
 * placeholder when no note is used, and loadFaders rebuilds every column. displayedNotesValues is
 * the shared state that links a note to its view: a note's position in it is also the child index
 * of its column in fadersLayout. setNoteMute and highlightNote depend on that index, and
 * onSendMidiEvent decodes raw bytes and routes note on and note off events to highlightNote.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.LeffMidiTools
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class MixerPercussionFragment : Fragment() {
    companion object {
        const val TAG = "mixer_percussion_fragment"

        /**
         * Attaches an empty argument bundle, so arguments is never null for fragments made here.
         */
        fun newInstance() : MixerPercussionFragment {
            val fragment = MixerPercussionFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Set in onCreate by casting the host activity; it is null while the fragment is not attached.
     */
    private var mainActivity: MainActivity? = null
    private var menu: Menu? = null
    private var fadersLayout: LinearLayout? = null
    /**
     * Indexed directly by MIDI note value, so it covers note values 0 to 127.
     */
    private var notesToDisplay =  BooleanArray(128)
    /**
     * Number of true entries in notesToDisplay; zero makes refreshNoDrumNoteTextView show the
     * placeholder.
     */
    private var notesToDisplayCount = 0

    /**
     * Note values in column order; entry i belongs to child i of fadersLayout once loadFaders has
     * run.
     */
    private var displayedNotesValues = arrayListOf<Int>()
    /**
     * Loaded once in onCreate; loadFaders walks it to decide the left-to-right order of the
     * columns.
     */
    private var drumNotesValuesSorted = arrayListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

// MIDI EVENTS

    fun onSendMidiEvent(data: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        // Bytes that LeffMidiTools cannot turn into an event give null and are ignored; data
        // itself must not be null.
        val leffMidiEvent = LeffMidiTools.getMidiEvent(data!!, offset, count, timestamp) ?: return
        if (leffMidiEvent is NoteOn) {
            // A NoteOn with velocity 0 counts as a note off, so its marker is hidden.
            highlightNote(leffMidiEvent.noteValue, leffMidiEvent.velocity > 0)
        } else if (leffMidiEvent is NoteOff) {
            highlightNote(leffMidiEvent.noteValue, false)
        }
    }

    private fun setNoteMute(noteValue: Int, mute: Boolean) {
        // Returns quietly when the note has no column or the layout is not built yet.
        val noteIndex = displayedNotesValues.indexOf(noteValue)
        if (noteIndex < 0) return
        if (fadersLayout == null) return
        // Guards against a stale index after the layout has lost children.
        if (noteIndex >= fadersLayout!!.childCount) return
        val noteOutput = fadersLayout!!.getChildAt(noteIndex) ?: return
        val buttonMute = noteOutput.findViewById<View>(R.id.muteButton) ?: return
        buttonMute.isSelected = mute
    }

    private fun refreshNoDrumNoteTextView() {
        val noDrumNoteText = requireView().findViewById<TextView>(R.id.noDrumNoteTextView)
        noDrumNoteText.visibility = if (notesToDisplayCount <= 0) View.VISIBLE else View.GONE
    }

    private fun highlightNote(noteValue: Int, isNoteOn: Boolean) {
        // A note with no column gives index -1, for which ViewGroup.getChildAt returns null, so
        // the method returns at the next step.
        val noteIndex = displayedNotesValues.indexOf(noteValue)
        if (fadersLayout == null) return
        val noteOutput = fadersLayout!!.getChildAt(noteIndex) ?: return
        val imageView = noteOutput.findViewById<ImageView>(R.id.noteOnImageView) ?: return
        // INVISIBLE rather than GONE keeps the marker's space, so the column does not change size
        // as notes play.
        imageView.visibility = if (isNoteOn) View.VISIBLE else View.INVISIBLE
    }

    private fun setNotesToDisplay() {
        // A fresh array clears the flags of notes that the project no longer uses.
        notesToDisplay = BooleanArray(128)
        // MIDI channel 10 (index 9) is the percussion channel
        val usedNotes = mainActivity?.midiProject?.getChannelUsedNotes(9).orEmpty()
        // A note listed twice sets the same flag and is counted once below.
        for (note in usedNotes) {
            notesToDisplay[note] = true
        }

        notesToDisplayCount = 0
        for (i in notesToDisplay.indices) {
            if (notesToDisplay[i]) {
                notesToDisplayCount++
            }
        }
    }

//  FADERS

    private fun loadFaders() {
        // Before onCreateView there is no layout to fill.
        fadersLayout?: return
        fadersLayout!!.removeAllViews()
        // Both string arrays and the drawable list are indexed by note value, not by column.
        val notesNames = resources.getStringArray(R.array.gm_drum_note_array)
        val notesInitials = resources.getStringArray(R.array.gm_drum_note_initials_array)
        val drumPictoDrawables = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)

        displayedNotesValues = arrayListOf()
        // Only flagged notes are kept, in the order of the sorted list; for example, used notes
        // {38, 36} come out in whatever order that list gives them, not in the order they were
        // found.
        for (i in drumNotesValuesSorted) {
            if (notesToDisplay[i]) {
                displayedNotesValues.add(i)
            }
        }

        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (noteValue in displayedNotesValues) {
            // Not attached on inflation; the column is added at the end of the loop body.
            val fader = inflater.inflate(
                    R.layout.fragment_mixer_percussions_percussion,
                    fadersLayout,
                    false) as LinearLayout

            fader.findViewById<TextView>(R.id.noteTitleTextView)
                    ?.text = notesInitials[noteValue]

            val iconImageView = fader.findViewById<ImageView>(R.id.iconImageView)
            // For note value 36 this label ends in "(36)", and it is reused for the tooltip and
            // all three content descriptions.
            val noteStringWithValue = "${notesNames[noteValue]} ($noteValue)"
            iconImageView?.contentDescription = getString(
                    R.string.separator_string_dash_string,
                    getString(R.string.pictogram),
                    noteStringWithValue)

            val drum = ContextCompat.getDrawable(
                    mainActivity!!,
                    drumPictoDrawables[noteValue])
            if (drum != null && iconImageView != null) {
                iconImageView.setImageDrawable(drum)
            }
            if (iconImageView != null) {
                TooltipCompat.setTooltipText(iconImageView, noteStringWithValue)
            }

//          Expression

            val projectDrum = mainActivity?.midiProject?.getDrum(noteValue)

            val seekBar = fader.findViewById<VerticalSeekBar>(R.id.expressionSeekbar)
            seekBar?.contentDescription = getString(
                    R.string.separator_string_dash_string,
                    getString(R.string.volume),
                    noteStringWithValue)
            // The stored volume is a fraction, so 0.75 becomes progress 75; a note with no drum in
            // the project starts at 100.
            seekBar?.progress = ((projectDrum?.volumePercent ?: 1f) * 100).toInt()
            // The listener is set after the initial progress, so loading the columns does not
            // write the volume back.
            seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress 75 is stored as 0.75; changes made in code also land here, since
                    // fromUser is not checked.
                    projectDrum?.volumePercent = progress.toFloat() / 100
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

//          Mute

            val buttonMute = fader.findViewById<Button>(R.id.muteButton)
            buttonMute?.contentDescription = getString(
                    R.string.separator_string_dash_string,
                    getString(R.string.mute),
                    noteStringWithValue)
            (buttonMute as View).setOnTouchListener(object : View.OnTouchListener {
                // Mute toggles on ACTION_DOWN, and returning true consumes every event, so the
                // button never runs a normal click.
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (projectDrum != null) {
                                val mute = !projectDrum.mute
                                projectDrum.mute = mute
                                setNoteMute(noteValue, mute)
                            }
                        }
                        MotionEvent.ACTION_UP -> {}
                        else -> {}
                    }
                    return true
                }
            })

            // The column must be in fadersLayout before setNoteMute, which finds it by child
            // index.
            fadersLayout?.addView(fader)


            // Shows the stored mute state on the new button; a note with no drum keeps the
            // unselected state.
            projectDrum?.let { setNoteMute(noteValue, it.mute) }
        }
    }

// MENU

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_mixer_percussions, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentMixerPercussionsActionProgram -> {
                // Opens the program settings for channel index 9, the percussion channel.
                FragmentsUtils.showChannelProgramFragment(mainActivity, 9)
            }

        }
        return super.onOptionsItemSelected(item)
    }


// LIFECYCLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the options menu callbacks below are not invoked.
        setHasOptionsMenu(true)

        val rootView = inflater.inflate(R.layout.fragment_mixer_percussions, container, false)

        fadersLayout = rootView.findViewById(R.id.faders_layout)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.percussions_mixer))
        // setNotesToDisplay must run first, since the placeholder and the columns both read the
        // flags it builds.
        setNotesToDisplay()
        refreshNoDrumNoteTextView()
        loadFaders()
    }
}
