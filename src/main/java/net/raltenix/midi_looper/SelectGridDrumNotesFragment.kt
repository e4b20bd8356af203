/*
 * Builds a screen of switches, one per General MIDI drum note, grouped under headings and laid out
 * in rows of a fixed column count, and keeps each switch in step with the edit sequence's
 * collection of grid editor drum notes. onCreate reads the column count and drum image ids, and
 * onCreateView inflates the root. Every onResume clears and rebuilds the whole tree through
 * loadDrumNotes and loadDrumNotesGroup, then refreshDrumNotesSelection sets each switch from the
 * project. Toggling a switch edits that same collection on the host MainActivity, so the views and
 * the sequence read and write one shared list of notes.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class SelectGridDrumNotesFragment : Fragment() {

    companion object {
        const val START_NOTE = 27
        const val TAG = "SelectGridDrumNotesFragment"

        /**
         * The arguments are an empty Bundle, so the fragment carries no state of its own through
         * recreation.
         */
        fun newInstance(): SelectGridDrumNotesFragment {
            val fragment = SelectGridDrumNotesFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate by casting the host activity, so a host of another type makes the cast
     * throw. While it is null, icons stay unset and switches change nothing.
     */
    private var mainActivity: MainActivity? = null
    private var rootView : ViewGroup? = null

    private var drumNotesStrings = arrayOf<String>()
    /**
     * Read from resources in onCreate. loadDrumNotesGroup uses it as a modulus, so it must be
     * above zero.
     */
    private var numberOfColumns = 1
    /**
     * Indexed directly by MIDI note value, not by a note's position within its group.
     */
    private var imageResourcesIds = ArrayList<Int?>()

    private fun loadDrumNotes()
    {
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val drumGroupsContainer = rootView?.findViewById<LinearLayout>(R.id.drumGroupsLayout)
        // onResume calls this every time, so without clearing first each resume would append
        // another full copy of the groups.
        drumGroupsContainer?.removeAllViews()

        val drumGroupViews = ArrayList<ViewGroup>()

        val drumGroupNames = resources.getStringArray(R.array.gm_drum_group_array)
        for(i in drumGroupNames.indices)
        {
            val drumGroupName = drumGroupNames[i]

            // Inflating against the container without attaching gives the group the container's
            // layout params. The groups are attached together after the loop.
            drumGroupViews.add(inflater.inflate(R.layout.fragment_select_grid_drum_notes_group, drumGroupsContainer, false) as ViewGroup)

            val groupTextView = drumGroupViews.last().findViewById<TextView?>(R.id.groupTextView)
            groupTextView?.text = drumGroupName

            // The index i selects which notes GeneralMidiStringsUtils returns, so the heading
            // order must line up with the note groups.
            loadDrumNotesGroup(i, drumGroupViews.last())
        }

        for(groupView in drumGroupViews)
        {
            drumGroupsContainer?.addView(groupView)
        }

        // Runs only after all groups are attached, since it finds the switches by walking the
        // container's children.
        refreshDrumNotesSelection()
    }

    private fun loadDrumNotesGroup(groupIndex: Int, groupView: View?)
    {
        val mainActivity = mainActivity
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        val notesContainer = groupView?.findViewById<LinearLayout>(R.id.notesLayout)

        val rowsView = ArrayList<LinearLayout?>()

        val drumNotes = GeneralMidiStringsUtils.getDrumGroupNotes(resources, groupIndex)
        for(i in drumNotes.indices)
        {
            val drumNote = drumNotes[i]
            // Start a new row every numberOfColumns notes
            if(((i % numberOfColumns)) == 0)
            {
                // With 4 columns and 6 notes, rows start at i = 0 and i = 4, giving one row of 4
                // and one of 2.
                rowsView.add(
                    inflater?.inflate(
                        R.layout.fragment_select_grid_drum_notes_row,
                        notesContainer,
                        false
                    ) as LinearLayout?
                )
            }
            // Each note goes into the newest row, which exists because i = 0 always starts one.
            val noteView = inflater?.inflate(
                R.layout.fragment_select_grid_drum_notes_note,
                rowsView.last(),
                false) as ViewGroup?

            val enableSwitch = noteView?.findViewById<Switch?>(R.id.enableSwitch)
            val iconImageView = noteView?.findViewById<ImageView?>(R.id.iconImageView)
            val noteNameTextView = noteView?.findViewById<TextView?>(R.id.noteNameTextView)

            // This tag is how refreshDrumNotesSelection later maps a switch back to its note.
            enableSwitch?.tag = drumNote.noteValue

            val tooltipText = getString(R.string.separator_decimal_dot_space_string, drumNote.noteValue, drumNote.noteName)
            noteNameTextView?.text = tooltipText

            if(mainActivity != null)
            {
                // Looks up the icon by note value in the id list loaded in onCreate.
                val drawable = ContextCompat.getDrawable(mainActivity, imageResourcesIds[drumNote.noteValue]!!)

                if(drawable != null && iconImageView != null)
                {
                    iconImageView.setImageDrawable(drawable)
                }
            }

            iconImageView?.let { TooltipCompat.setTooltipText(it, tooltipText) }

            // Removing before the conditional add means a check leaves the value in the collection
            // from this listener without adding it a second time. An uncheck takes it out. With no
            // project or sequence, nothing changes.
            enableSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
                Log.d("Volcano", "Volcano SelectGridDrumNotesFragment::loadDrumNotesGroup() checked: $isChecked")
                val gridEditorDrumNotes = mainActivity?.midiProject?.editSequence?.gridEditorDrumNotes
                gridEditorDrumNotes?.remove(drumNote.noteValue)
                if (isChecked) gridEditorDrumNotes?.add(drumNote.noteValue)
            }

            rowsView.last()?.addView(noteView)
        }

        for(rowView in rowsView)
        {
            notesContainer?.addView(rowView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = (activity as MainActivity?)

        // These loads happen in onCreate so they are ready before onResume builds the views.
        numberOfColumns = resources.getInteger(R.integer.select_percussions_number_of_columns)
        drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)

        // Load drum images
        imageResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?)
    : View? {
        // Inflated with no parent, so the container passed in supplies no layout params.
        rootView = View.inflate(requireContext(), R.layout.fragment_select_grid_drum_notes, null) as ViewGroup
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.refreshTitle(mainActivity,
            null,
            getString(R.string.select_percussions))

        // Because the views are rebuilt and refreshed on each resume, the switch states match the
        // collection as it stands at that moment.
        loadDrumNotes()
    }

    fun refreshDrumNotesSelection()
    {
        val drumGroupsContainer = rootView?.findViewById<LinearLayout>(R.id.drumGroupsLayout)

        // Walks the groups, then each group's rows, then each row's note views, matching the
        // nesting that loadDrumNotes builds.
        for(i in 0 until (drumGroupsContainer?.childCount ?: 0))
        {
            val drumGroupView = drumGroupsContainer?.getChildAt(i) as ViewGroup?
            val drumNotesContainer = drumGroupView?.findViewById<ViewGroup?>(R.id.notesLayout)
            for(j in 0 until (drumNotesContainer?.childCount ?: 0))
            {
                val drumRowView = drumNotesContainer?.getChildAt(j) as ViewGroup?
                for(k in 0 until (drumRowView?.childCount ?: 0))
                {
                    val drumNoteView = drumRowView?.getChildAt(k) as ViewGroup?
                    val noteSwitch = drumNoteView?.findViewById<Switch?>(R.id.enableSwitch)

                    // Reads back the Int stored as the tag through its string form.
                    val drumNote = noteSwitch?.tag?.toString()?.toInt()
                    // Setting isChecked fires the listener when the state flips, but the listener
                    // only removes or re-adds the value just read from the same collection. A
                    // missing project leaves the switch unchecked.
                    noteSwitch?.isChecked = mainActivity?.midiProject?.editSequence?.gridEditorDrumNotes?.contains(drumNote) == true
                }
            }
        }
    }
}
