/*
 * Builds a dialog that lists what one pattern, picked by track id and sequence id, still holds,
 * and lets the user clear parts of it. onCreate reads the ids and the drum lookup tables,
 * onCreateDialog inflates the root view, and onResume fills every section. Note rows are grouped
 * by channel and by drum note on channel 9. CC rows are grouped by channel and by CC type, and a
 * click on a row clears that subset in the project. The row listeners only change the project; the
 * public onClearPattern methods rebuild the affected sections and close the dialog once the
 * pattern is empty. Each method that needs the pattern fetches it again from the project rather
 * than holding it.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.TooltipCompat
import androidx.core.graphics.drawable.DrawableCompat

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_project.MidiProjectCc
import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.midi_project.MidiProjectPattern
import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.midi_project.MidiProjectTick
import net.raltenix.midi_project.MidiProjectTrack

class ClearPatternDialogFragment : AppCompatDialogFragment() {

    // Class properties ------------------------------------------------------------------------

    private var mainActivity: MainActivity? = null
    /**
     * Set only in onCreateDialog, and every view lookup goes through it, so before the dialog
     * exists the null-safe lookups find nothing and change nothing.
     */
    private var rootView: View? = null

    /**
     * The drum tables are filled once in onCreate and indexed by MIDI note number;
     * drumNotesValuesSorted gives the order in which drum rows are listed.
     */
    private var gmDrumNoteNames: Array<String> = arrayOf()
    private var drumNotesValuesSorted: ArrayList<Int> = arrayListOf()
    private var drumImageResourcesIds: ArrayList<Int> = arrayListOf()
    private var gmDrumNoteColorArray: Array<String> = arrayOf()

    /**
     * Both ids identify the pattern, resolved through getPatternById or getPatternIdById on each
     * use; both stay 0 when no arguments were given.
     */
    private var trackId: Int = 0
    private var sequenceId: Int = 0

    /**
     * Holds each CC type found in the pattern once, in the order first met while scanning ticks;
     * it decides the CC type rows and whether both CC sections are shown.
     */
    private var patternUsedCcTypes: MutableList<Int> = mutableListOf()

    // Class companion object ------------------------------------------------------------------

    companion object {
        const val TAG: String = "clear_pattern_dialog_fragment"

        const val ARG_TRACK_ID: String = "trackId"
        const val ARG_SEQUENCE_ID: String = "sequenceId"

        // The ids travel in the arguments bundle, which the framework keeps when it recreates the
        // fragment, so onCreate can read them back.
        fun newInstance(trackId: Int, sequenceId: Int): ClearPatternDialogFragment {
            val dialog = ClearPatternDialogFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_TRACK_ID, trackId)
            bundle.putInt(ARG_SEQUENCE_ID, sequenceId)
            dialog.arguments = bundle
            return dialog
        }
    }

    // Private methods -------------------------------------------------------------------------

    private fun dismissIfEmptyPattern() {
        // Closes only when a pattern is found and has neither notes nor CCs left; if no pattern is
        // found the dialog stays open.
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(trackId, sequenceId)
        if ((pattern != null) && (pattern.notesOnCount <= 0) && (pattern.ccsCount <= 0))
            dismiss()
    }

    private fun initCcsChannelsLayout() {
        val channelsLayout: ViewGroup? = rootView?.findViewById(R.id.ccsChannelsView)
        // Old rows are removed first, so rebuilding after each clear does not stack duplicate
        // rows.
        channelsLayout?.removeAllViews()

        val inflater: LayoutInflater = mainActivity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val channelsList = mainActivity?.midiProject?.channels.orEmpty()
        // The channel is the zero-based index into the project's channel list; it is shown as
        // channel + 1 but passed unchanged to the synth and to the clear call.
        channelsList.forEachIndexed { channel, midiChannel ->
            // Check if this pattern has CCs on this channel
            val ccCount: Int = pattern?.getCcsCount(channel, -1) ?: -1
            // With no pattern the count is -1, so the channel is skipped just like one without
            // CCs.
            if (ccCount <= 0)
                return@forEachIndexed

            val channelsRelativeLayout: ViewGroup? = inflater.inflate(
                    R.layout.dialog_fragment_clear_pattern_cc, channelsLayout, false) as ViewGroup?

            val imageView: ImageView? = channelsRelativeLayout?.findViewById(R.id.imageView)
            // Channel type 1 is a drum channel
            if ((midiChannel.type == MidiProjectChannel.TYPE_DRUMS) && (imageView != null))
                imageView.setImageResource(R.drawable.icon_drum_kit_ffffff)

            channelsRelativeLayout?.findViewById<TextView>(R.id.titleTextView)?.text =
                    getString(R.string.channel__shorter_with_number, channel + 1)
            channelsRelativeLayout?.findViewById<TextView>(R.id.countView)?.text =
                    ccCount.toString()

            val presetName: String? = mainActivity?.fluidSynthService?.getChannelPreset(
                    channel)?.name
            channelsRelativeLayout?.findViewById<TextView>(R.id.subTitleTextView)?.text = presetName

            // The click changes only the project; the row stays until initCcsLayouts runs again.
            channelsRelativeLayout?.setOnClickListener {
                val patternId: Int = mainActivity?.midiProject?.getPatternIdById(
                        trackId, sequenceId) ?: -1
                mainActivity?.midiProject?.clearPatternCcs(patternId, channel, -1)
            }

            channelsLayout?.addView(channelsRelativeLayout)
        }
    }

    /**
     * Order matters: initUsedCcTypes must refill patternUsedCcTypes before the type list and the
     * visibility test read it.
     */
    private fun initCcsLayouts() {
        initUsedCcTypes()
        initCcsChannelsLayout()
        initCcsTypesLayout()
        rootView?.findViewById<ViewGroup>(R.id.ccsMainView)?.visibility =
                if (patternUsedCcTypes.size > 0) View.VISIBLE else View.GONE
    }

    private fun initCcsTypesLayout() {
        rootView?.findViewById<ViewGroup>(R.id.ccsTypesMainView)?.visibility =
                if (patternUsedCcTypes.size > 0) View.VISIBLE else View.GONE
        val typesLayout: ViewGroup? = rootView?.findViewById(R.id.ccTypesLayout)
        typesLayout?.removeAllViews()

        val inflater: LayoutInflater = mainActivity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val gmControllersNames: Array<String> = resources.getStringArray(
                R.array.gm_controller_short_array)
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val countCcTypesUsed = patternUsedCcTypes.size
        for (ccTypeIndex in 0 until countCcTypesUsed) {
            val ccTypeUsed = patternUsedCcTypes[ccTypeIndex]
            // Example: type 7 shows gmControllersNames[7] when that array has more than 7 entries,
            // a type past the end of the array shows its own number such as "120", and a negative
            // type shows "All CC".
            var ccName: String = if (ccTypeUsed >= 0) ccTypeUsed.toString() else "All CC"
            if ((ccTypeUsed >= 0) && (ccTypeUsed < gmControllersNames.size))
                ccName = gmControllersNames[ccTypeUsed]
            val ccCount: Int = pattern?.getCcsCount(-1, ccTypeUsed) ?: -1
            val typesRelativeLayout: ViewGroup = inflater.inflate(
                    R.layout.dialog_fragment_clear_pattern_cc, typesLayout, false) as ViewGroup

            val ccTypeString: String = getString(R.string.control_change__shortest_with_type_value, ccTypeUsed)
            // The type label and name are put into the erase string, which becomes both the
            // content description and the tooltip, so the row says what a tap removes.
            val contentDescription: String =
                    getString(R.string.erase__with_string,
                            getString(R.string.separator_string_dash_string,
                                    ccTypeString, ccName))
            typesRelativeLayout.contentDescription = contentDescription
            TooltipCompat.setTooltipText(typesRelativeLayout, typesRelativeLayout.contentDescription)

            // The lambda captures ccTypeUsed, so each row clears the type it was built for,
            // looking the pattern id up again at click time.
            typesRelativeLayout.setOnClickListener {
                val patternId: Int = mainActivity?.midiProject?.getPatternIdById(
                        trackId, sequenceId) ?: -1
                mainActivity?.midiProject?.clearPatternCcs(patternId, -1, ccTypeUsed)
            }

            typesRelativeLayout?.findViewById<TextView>(
                    R.id.titleTextView)?.text =
                    getString(R.string.control_change__shortest_with_type_value, ccTypeUsed)

            val ccCountString = ccCount.toString()
            typesRelativeLayout?.findViewById<TextView>(R.id.countView)?.text = ccCountString

            typesRelativeLayout?.findViewById<TextView>(R.id.subTitleTextView)?.text = ccName

            typesLayout?.addView(typesRelativeLayout)
        }
    }

    private fun initClearPatternButton() {
        val clearButton: Button? = rootView?.findViewById(R.id.clearWholePatternButton)
        clearButton?.setOnClickListener {
            val patternId: Int = mainActivity?.midiProject?.getPatternIdById(
                    trackId, sequenceId) ?: -1
            // Clears through the project first, then clears the in-memory pattern object as well,
            // and then asks the pattern and grid fragments, found by tag, to redraw; a fragment
            // that is not found is skipped by the null-safe calls.
            mainActivity?.midiProject?.clearPattern(patternId, -1)
            val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                    trackId, sequenceId)
            pattern?.clear()

            val patternFragment: PatternFragment? = mainActivity?.supportFragmentManager
                    ?.findFragmentByTag("pattern_fragment") as PatternFragment?
            patternFragment?.refreshNotesLayout()

            val gridFragment: GridFragment? = mainActivity?.supportFragmentManager
                    ?.findFragmentByTag("grid_fragment") as GridFragment?
            gridFragment?.refreshNotesLayout()

            val toastMessage: String = getString(R.string.pattern_cleared)
            Toast.makeText(activity,
                    toastMessage, Toast.LENGTH_LONG).show()

            // The dialog closes right away, so unlike the row clears this path rebuilds no lists.
            dismiss()
        }
    }

    private fun initCloseButton() {
        val closeButton: ImageButton? = rootView?.findViewById(R.id.topLayoutCloseButton)
        closeButton?.setOnClickListener {
            dismiss()
        }
    }

    private fun initNotesChannelsLayout() {
        val channelsLayout: ViewGroup? = rootView?.findViewById(R.id.channelsView)
        channelsLayout?.removeAllViews()

        val inflater: LayoutInflater = mainActivity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val channelsList = mainActivity?.midiProject?.channels.orEmpty()
        channelsList.forEachIndexed { channel, _ ->
            // Check if this pattern has notes on this channel
            val notesCount = pattern?.getNotesOnCount(channel) ?: -1
            if (notesCount <= 0)
                return@forEachIndexed

            val channelsRelativeLayout: ViewGroup? = inflater.inflate(
                    R.layout.dialog_fragment_clear_pattern_channel, channelsLayout, false) as ViewGroup?

            val textView: TextView? = channelsRelativeLayout?.findViewById(R.id.channelNumberTextView)
            textView?.text = getString(R.string.channel__shorter_with_number, channel + 1)

            channelsRelativeLayout?.findViewById<TextView>(R.id.countView)?.text =
                    notesCount.toString()

            val presetName: String? = mainActivity?.fluidSynthService?.getChannelPreset(
                    channel)?.name
            channelsRelativeLayout?.findViewById<TextView>(R.id.programTextView)?.text = presetName

            channelsRelativeLayout?.setOnClickListener {
                // Uses the id of the pattern fetched when the list was built, while the CC rows
                // look the id up again when clicked.
                mainActivity?.midiProject?.clearPatternNotes(pattern?.id ?: -1, channel, -1)
            }

            channelsLayout?.addView(channelsRelativeLayout)
        }

        // This section's visibility follows the pattern's total note count, not the number of rows
        // added.
        refreshNotesChannelsLayoutVisibility()
    }

    private fun initNotesDrumLayout() {
        val drumLayout: ViewGroup? = rootView?.findViewById(R.id.drumNotesLayout)
        drumLayout?.removeAllViews()

        val drumLayoutMain: ViewGroup? = rootView?.findViewById(R.id.drumNotesMainView)
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        // Index 9 is the General MIDI percussion channel, channel 10 when counted from one. No
        // pattern counts as 0, which hides the whole drum section.
        val notesCount: Int = pattern?.getNotesOnCount(9) ?: 0
        if (notesCount > 0) {
            val inflater: LayoutInflater = mainActivity?.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The counts are indexed by note number; each value in drumNotesValuesSorted is used
            // as an index into this array and into the three drum tables.
            val channel9NotesCount: IntArray = pattern?.getNotesOnCounts(9) ?: intArrayOf()

            drumLayoutMain?.visibility = if (notesCount > 0) View.VISIBLE else View.GONE
            // Example: if note 36 has a count of 3, its row shows gmDrumNoteNames[36], the text
            // "3", the image drumImageResourcesIds[36] and a tint from gmDrumNoteColorArray[36];
            // notes with a count of 0 get no row.
            for (note in drumNotesValuesSorted) {
                val noteName = gmDrumNoteNames[note]
                val countOfNotesOnThisNoteValue: Int = channel9NotesCount[note]

                if (countOfNotesOnThisNoteValue > 0) {
                    val relativeLayout = inflater.inflate(
                            R.layout.dialog_fragment_clear_pattern_note, drumLayout, false) as RelativeLayout?

                    relativeLayout?.setOnClickListener {
                        val patternId: Int = pattern?.id ?: -1
                        mainActivity?.midiProject?.clearPatternNotes(patternId, 9, note)
                    }

                    val textView: TextView? = relativeLayout?.findViewById(R.id.textView)
                    textView?.text = noteName

                    val countString = countOfNotesOnThisNoteValue.toString()
                    relativeLayout?.findViewById<TextView>(R.id.countView)?.text = countString

                    val imageView: ImageView? = relativeLayout?.findViewById(R.id.imageView)
                    imageView?.setImageResource(drumImageResourcesIds[note])

                    val drumBackgroundColor: String = gmDrumNoteColorArray[note]
                    val unwrappedBackground: Drawable? = relativeLayout?.background
                    // Wrapping lets DrawableCompat tint the background on older platform versions.
                    // Color.parseColor throws on a malformed color string.
                    val background: Drawable? = unwrappedBackground?.let {
                        DrawableCompat.wrap(it)
                    }
                    background?.let {
                        DrawableCompat.setTint(it, Color.parseColor(drumBackgroundColor))
                        relativeLayout?.background = it
                    }

                    drumLayout?.addView(relativeLayout)
                }
            }
        } else {
            drumLayoutMain?.visibility = View.GONE
        }
    }

    /**
     * Builds channel rows, then drum rows, then sets the visibility of the whole notes section.
     */
    private fun initNotesLayout() {
        initNotesChannelsLayout()
        initNotesDrumLayout()
        refreshNotesLayoutVisibility()
    }

    private fun initUsedCcTypes() {
        // A fresh list is built on each call, so a type removed by a clear drops out on the next
        // scan.
        patternUsedCcTypes = mutableListOf()

        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)
        val tickCount = pattern?.tickCount ?: 0
        for (tickId in 0 until tickCount) {
            val tick: MidiProjectTick? = pattern?.getTick(tickId)
            tick?.let {
                val ccCount = tick.ccCount
                // Each CC of each tick is read, and the contains check keeps one entry per type.
                for (ccId in 0 until ccCount) {
                    val cc: MidiProjectCc = tick.getCc(ccId)
                    val ccType = cc.type
                    if (!patternUsedCcTypes.contains(ccType))
                        patternUsedCcTypes.add(ccType)
                }
            }
        }
    }

    private fun refreshNoNoteFoundTextView() {
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val noNoteFoundTextView: View? = rootView?.findViewById(R.id.noNoteFoundTextView)
        // Shown when no pattern is found or the pattern has neither notes nor CCs, the reverse of
        // wholePatternLayout.
        noNoteFoundTextView?.visibility =
                if (((pattern?.notesOnCount ?: 0) > 0) || ((pattern?.ccsCount ?: 0) > 0))
                    View.GONE
                else
                    View.VISIBLE
    }

    private fun refreshNotesChannelsLayoutVisibility() {
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val notesChannelsMainLayout: View? = rootView?.findViewById(R.id.notesChannelsMainLayout)
        notesChannelsMainLayout?.visibility =
                if ((pattern?.notesOnCount ?: 0) > 0) View.VISIBLE else View.GONE
    }

    private fun refreshNotesLayoutVisibility() {
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val notesMainView: View? = rootView?.findViewById(R.id.notesMainView)
        notesMainView?.visibility =
                if ((pattern?.notesOnCount ?: 0) > 0) View.VISIBLE else View.GONE
    }

    private fun refreshSubTitleTextView() {
        // A missing track gives index -1, so its default name uses -1 + 1 = 0; a track at index 2
        // with no label is named with 3. A label replaces the default only when it is not empty.
        val trackIndex = mainActivity?.midiProject?.getTrackIndex(trackId) ?: -1
        val track: MidiProjectTrack? = mainActivity?.midiProject?.getTrack(trackIndex)
        var trackName: String = getString(R.string.track_with_value, trackIndex + 1)
        if ((track != null) && (track.label != null) && (track.label!!.isNotEmpty()))
            trackName = track.label ?: trackName

        val sequenceIndex = mainActivity?.midiProject?.getSequenceIndexById(sequenceId) ?: -1
        val sequence: MidiProjectSequence? = mainActivity?.midiProject?.getSequence(sequenceIndex)
        var sequenceName: String = getString(R.string.sequence_with_number, sequenceIndex + 1)
        if ((sequence != null) && (sequence.label != null) && (sequence.label!!.isNotEmpty()))
            sequenceName = sequence.label ?: sequenceName

        // The sequence name comes first and the track name second, joined by the dash separator
        // string.
        rootView?.findViewById<TextView>(
                R.id.subTitleTextView)?.text = getString(
                R.string.separator_string_dash_string, sequenceName, trackName)
    }

    private fun refreshWholePatternLayout() {
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.getPatternById(
                trackId, sequenceId)

        val wholePatternLayout: View? = rootView?.findViewById(R.id.wholePatternLayout)
        wholePatternLayout?.visibility =
                if (((pattern?.notesOnCount ?: 0) > 0) || ((pattern?.ccsCount ?: 0) > 0))
                    View.VISIBLE
                else
                    View.GONE
    }

    // Class public methods --------------------------------------------------------------------

    fun onClearPattern() {
        // Rebuilds both notes and CC sections and then closes the dialog if the pattern is empty.
        initNotesLayout()
        initCcsLayouts()
        dismissIfEmptyPattern()
    }

    fun onClearPatternCcs() {
        // Rebuilds only the CC sections; the notes sections keep their rows.
        initCcsLayouts()
        dismissIfEmptyPattern()
    }

    fun onClearPatternNotes() {
        // Rebuilds only the notes sections; the CC sections keep their rows.
        initNotesLayout()
        dismissIfEmptyPattern()
    }

    // Overridden methods -----------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the arguments are missing, both ids fall back to 0.
        trackId = arguments?.getInt(ARG_TRACK_ID) ?: 0
        sequenceId = arguments?.getInt(ARG_SEQUENCE_ID) ?: 0

        // The host activity gives access to the project and the synth service for every later
        // lookup.
        mainActivity = (activity as MainActivity?)
        gmDrumNoteColorArray = resources.getStringArray(R.array.gm_drum_note_color_array)
        drumImageResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
        gmDrumNoteNames = resources.getStringArray(R.array.gm_drum_note_initials_array)
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        // Inflated without a parent because the AlertDialog supplies the container; every init and
        // refresh method searches this view.
        rootView = View.inflate(activity, R.layout.dialog_fragment_clear_pattern, null)
        builder.setView(rootView)
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onResume() {
        // Runs after onCreateDialog, so rootView is set. Each resume rebuilds every section from
        // the current project, and setOnClickListener replaces earlier listeners, so repeated
        // resumes do not stack handlers.
        super.onResume()
        refreshSubTitleTextView()
        refreshWholePatternLayout()
        refreshNoNoteFoundTextView()
        initCloseButton()
        initClearPatternButton()
        initNotesLayout()
        initCcsLayouts()
    }
}
