/*
 * Runs a live performance screen: a grid with one button per project sequence plus a stop button,
 * and a list of per-track mute and solo buttons. onResume rebuilds both from the activity's
 * project; the grid's shape is computed first, then rows are inflated and buttons are placed row
 * by row. A sequence click either queues that sequence or sets it playing and starts the clock,
 * going through the view model. The public refresh and on* methods only restyle existing views
 * from current project and view-model state. Two remembered indices let each refresh clear just
 * the previously highlighted button before marking the new one.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectTrack

class PerformFragment : Fragment() {

    internal var menu: Menu? = null
    /**
     * BPM item whose title shows the tempo; it is null until the options menu exists, and until
     * then refreshMenuBpmValue does nothing.
     */
    private var menuItemBpm: MenuItem? = null
    private var rootView: ViewGroup? = null
    private var mainActivity: MainActivity? = null

    /**
     * Stays null if no row was available for the stop button; refreshStopLayout then has nothing
     * to update.
     */
    private var stopLayout: ViewGroup? = null
    /**
     * Element i is the button for sequence i, because buttons are appended in index order; every
     * refresh method indexes this list directly by sequence index.
     */
    private var sequencesLayouts: MutableList<ViewGroup> = mutableListOf()
    /**
     * Reset to -1 in onCreate, meaning no button is highlighted; -1 and other out-of-range values
     * are skipped by the refresh methods.
     */
    private var lastPlayingSequenceIndex: Int = 0
    private var lastNextSequenceIndex: Int = 0
    private var buttonsCpt: Int = 0      //number of buttons for sequences and stop

    /**
     * Both grid sizes are overwritten by refreshRowsColsNumber before each rebuild, so these
     * defaults are not used for layout.
     */
    private var rowsNumber: Int = 4    //number of rows in grid
    private var columnsNumber: Int = 4 //number of columns in grid


    companion object {
        const val TAG = "perform_fragment"

        fun newInstance(): PerformFragment {
            return PerformFragment()
        }
    }

    /**
     * Inflates one sequence button, appends it to the given row and to sequencesLayouts, and wires
     * its click; a null row adds nothing.
     */
    private fun initSequenceLayout(sequenceIndex: Int, rowLayout: ViewGroup?) {

        if (rowLayout == null) {
            return
        }

        val li = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
        val sequenceLayout = li.inflate(R.layout.fragment_perform_sequence, rowLayout, false) as ViewGroup
        rowLayout.addView(sequenceLayout)
        sequencesLayouts.add(sequenceLayout)

        // While the clock runs, a click only queues the sequence. When stopped, a positive intro
        // id plays the intro first with the clicked sequence queued. For example, intro at index 0
        // and a click on index 3 set playing 0 and next 3. If the intro id does not resolve, only
        // the next index is set before starting.
        sequenceLayout.setOnClickListener {
            if (mainActivity?.viewModel?.clockIsRunning() == true) {
                mainActivity?.viewModel?.setNextPlayingSequenceIndex(sequenceIndex)
                refreshNextSequence()
            } else {
                val introSequenceId: Int = mainActivity?.midiProject?.performModeIntroSequenceId ?: 0
                if (introSequenceId > 0) {
                    val introSequenceIndex = mainActivity?.midiProject?.getSequenceIndexById(introSequenceId) ?: -1
                    if (introSequenceIndex >= 0) {
                        mainActivity?.viewModel?.setPlayingSequenceIndex(introSequenceIndex)
                    }
                    mainActivity?.viewModel?.setNextPlayingSequenceIndex(sequenceIndex)
                } else {
                    mainActivity?.viewModel?.setPlayingSequenceIndex(sequenceIndex)
                }
                mainActivity?.viewModel?.startPlaying(false, false)
            }
        }

        // Runs after the add so the bounds check in refreshSequenceInfo finds this layout.
        refreshSequenceInfo(sequenceIndex)
    }

    /**
     * Clears the container, inflates rowsNumber empty rows, then puts sequence i in row i /
     * columnsNumber and the stop button after the last sequence. Example: portrait with 5
     * sequences gives 6 buttons and a 4x2 grid. Sequences go to rows 0,0,1,1,2, the stop button
     * (buttonsCpt 5) goes to row 2, and row 3 stays empty.
     */
    private fun initSequencesLayout() {

        // Must run before the rows are inflated, since rowsNumber and columnsNumber decide both
        // the row count and each button's row.
        refreshRowsColsNumber()
        val li = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //fill layout with rows
        if (rootView != null && rootView?.findViewById<LinearLayout>(R.id.sequencesLayout) != null) {
            rootView?.findViewById<LinearLayout>(R.id.sequencesLayout)?.removeAllViews()
            for (rowIndex in 0 until rowsNumber) {
                val rowLayout: ViewGroup = li.inflate(R.layout.fragment_perform_row, rootView?.findViewById<LinearLayout>(R.id.sequencesLayout), false) as ViewGroup
                rootView?.findViewById<LinearLayout>(R.id.sequencesLayout)?.addView(rowLayout)
            }

            //add sequence layouts
            sequencesLayouts = mutableListOf()
            // Restarts counting so the stop button's row is derived from the sequence count of
            // this build only.
            buttonsCpt = 0
            val sequencesNumber = mainActivity?.midiProject?.sequenceCount ?: 0
            for (sequenceIndex in 0 until sequencesNumber) {
                initSequenceLayout(sequenceIndex, rootView?.findViewById<LinearLayout>(R.id.sequencesLayout)?.getChildAt(sequenceIndex / columnsNumber) as ViewGroup?)
                buttonsCpt++
            }

            //add stop layout
            initStopLayout(rootView?.findViewById<LinearLayout>(R.id.sequencesLayout)?.getChildAt(buttonsCpt / columnsNumber) as ViewGroup?)
            buttonsCpt++
        }

        // Reapplies selection, next-sequence bar and stop icon to the freshly built buttons.
        this.refreshPlayingInfo()
    }

    /**
     * Inflates the stop button into the given row, labels it and makes a click stop playback; the
     * refresh at the end runs even when no button was added.
     */
    private fun initStopLayout(rowLayout: ViewGroup?) {

        val li = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (rootView != null && rootView?.findViewById<LinearLayout>(R.id.sequencesLayout) != null && rowLayout != null) {
            stopLayout = li.inflate(R.layout.fragment_perform_stop, rowLayout, false) as ViewGroup
            rowLayout.addView(stopLayout)

            val nameTextView = stopLayout?.findViewById<TextView>(R.id.nameTextView)
            nameTextView?.setText(R.string.stop)

            stopLayout?.setOnClickListener { mainActivity?.viewModel?.stopPlaying() }
        }

        refreshStopLayout()
    }

    /**
     * Builds one track row whose mute button toggles that track and whose solo button, shown only
     * when the preference is on, toggles solo through the project.
     */
    private fun initTrackLayout(trackIndex: Int) {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val showSoloButtons = sharedPref.getBoolean(activity?.getString(R.string.prefs_show_solo_buttons), false)

        val li = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (li != null) {
            // Uses rootView with !!, so this may only run after onCreateView has set it.
            val trackLayout = li.inflate(R.layout.fragment_perform_track, rootView!!.findViewById<LinearLayout>(R.id.sequencesLayout), false) as ViewGroup

            trackLayout.findViewById<Button>(R.id.muteButton)?.contentDescription =
                getString(R.string.track_mute__with_track_number, trackIndex + 1)
            trackLayout.findViewById<Button>(R.id.muteButton)?.let {
                TooltipCompat.setTooltipText(it, it.contentDescription)
            }
            trackLayout.findViewById<Button>(R.id.muteButton)?.setOnClickListener {
                val midiProjectTrack = mainActivity?.midiProject?.getTrack(trackIndex)
                // Passes true when the track is currently unmuted, flipping its state; a missing
                // track compares as not false, so mute is set to false.
                mainActivity?.midiProject?.setTrackMute(trackIndex, midiProjectTrack?.mute == false)
            }

            trackLayout.findViewById<Button>(R.id.soloButton)?.let {
                TooltipCompat.setTooltipText(it, it.contentDescription)
                it.visibility = if (showSoloButtons) View.VISIBLE else View.GONE
                it.setOnClickListener { mainActivity?.midiProject?.toggleSoloTrackIndex(trackIndex) }
            }

            // Rows are appended in track order, so child i of tracksLayout is track i; the refresh
            // methods rely on this.
            val tracksLayout = rootView!!.findViewById<LinearLayout>(R.id.tracksLayout)
            tracksLayout?.addView(trackLayout)
        }

        // Runs after the add so getChildAt(trackIndex) finds the new row.
        refreshTrackLayout(trackIndex)
    }

    private fun initTracksLayout() {
        // Removes old rows first so each resume rebuilds the list instead of appending duplicates.
        rootView?.findViewById<LinearLayout>(R.id.tracksLayout)?.removeAllViews()
        val tracks = mainActivity?.midiProject?.tracks ?: emptyList<MidiProjectTrack>()
        for (trackIndex in tracks.indices) {
            initTrackLayout(trackIndex)
        }
        refreshTracksSoloButton()
    }

    fun onBpmChange() {
        this.refreshMenuBpmValue()
    }

    fun onChangeTrackMute(trackIndex: Int) {
        refreshTrackMuteButton(trackIndex)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
        this.lastPlayingSequenceIndex = -1
        // -1 marks that no sequence button is highlighted yet.
        this.lastNextSequenceIndex = -1
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_perform, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        this.menuItemBpm = this.menu?.findItem(R.id.fragmentPerformActionBpm)
        // Sets the BPM title as soon as the menu item exists.
        refreshMenu()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        mainActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE, 1)
        setHasOptionsMenu(true)
        this.refreshProjectInfo()
        rootView = inflater.inflate(R.layout.fragment_perform, container, false) as ViewGroup
        return rootView
    }

    /**
     * Each item only opens another screen; the return value always comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_open_project -> {
                FragmentsUtils.showProjectsFragment(mainActivity)
            }
            R.id.action_project_settings -> {
                FragmentsUtils.showProjectSettingsFragment(mainActivity)
            }

            R.id.fragmentPerformActionBpm -> {
                FragmentsUtils.showProjectBpmFragment(mainActivity)
            }

            R.id.fragmentPerformActionMidi -> {
                FragmentsUtils.showMidiConnectionsFragment(mainActivity)
            }

            R.id.fragmentPerformActionMixer -> {
                FragmentsUtils.showMixerFragment(mainActivity)
            }

            R.id.fragmentPerformActionProgram -> {
                FragmentsUtils.showChannelProgramFragment(mainActivity, 9)
            }

            R.id.fragmentPerformActionReorder -> {
                FragmentsUtils.showSequencesOrderFragment(mainActivity)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.perform))
        // Both rebuilds run on every resume, so buttons reflect the project as it is at that
        // moment.
        this.initSequencesLayout()
        this.initTracksLayout()
    }

    private fun refreshMenu() {
        this.refreshMenuBpmValue()
    }

    private fun refreshMenuBpmValue() {
        this.menuItemBpm?.let {
            // The tempo is truncated, so 120.7 shows as 120; with no project the value is null.
            val bpmValue = mainActivity?.midiProject?.bpm?.toInt()
            it.setTitle(getString(R.string.bpm_with_value_cr, bpmValue))
        }
    }

    fun onSoloTrackChange() {
        refreshTracksSoloButton()
    }

    /**
     * Updates the queued bar, the selected sequence and the stop icon together, each clearing its
     * own previous state.
     */
    fun refreshPlayingInfo() {
        this.refreshNextSequence()
        this.refreshPlayingSequence()
        this.refreshStopLayout()
    }

    /**
     * Hides only the bar shown last time, then shows the one for the current next index; -1 or an
     * index past the list shows nothing.
     */
    private fun refreshNextSequence() {
        //hide progress bar of previous next sequence
        if (lastNextSequenceIndex >= 0 && lastNextSequenceIndex < sequencesLayouts.size) {
            sequencesLayouts[lastNextSequenceIndex].findViewById<View>(R.id.nextSequenceProgressBar).visibility = View.GONE
        }

        //show progress bar of next sequence
        val nextPlayingSequenceIndex: Int = mainActivity?.viewModel?.getNextPlayingSequenceIndex() ?: -1
        if (nextPlayingSequenceIndex >= 0 && nextPlayingSequenceIndex < sequencesLayouts.size) {
            sequencesLayouts[nextPlayingSequenceIndex].findViewById<View>(R.id.nextSequenceProgressBar).visibility = View.VISIBLE
        }

        this.lastNextSequenceIndex = nextPlayingSequenceIndex
    }

    /**
     * Deselects the previously playing button and selects the current one; a button is changed
     * only if the project returns a sequence at that index.
     */
    private fun refreshPlayingSequence() {
        //change color of last clicked button
        if (lastPlayingSequenceIndex >= 0 && lastPlayingSequenceIndex < sequencesLayouts.size) {
            val button: ViewGroup = sequencesLayouts[lastPlayingSequenceIndex]
            val sequence = mainActivity?.midiProject?.getSequence(lastPlayingSequenceIndex)
            if (sequence != null) {
                button.isSelected = false
            }
        }

        //change color of clicked button
        val playingSequenceIndex: Int = mainActivity?.viewModel?.getPlayingSequenceIndex() ?: -1
        if (playingSequenceIndex >= 0 && playingSequenceIndex < sequencesLayouts.size) {
            val button: ViewGroup = sequencesLayouts[playingSequenceIndex]
            val sequence = mainActivity?.midiProject?.getSequence(playingSequenceIndex)
            if (sequence != null) {
                button.isSelected = true
            }
        }

        this.lastPlayingSequenceIndex = playingSequenceIndex
    }

    /**
     * Clears the action bar title and subtitle; onResume later sets the title with the project
     * name.
     */
    private fun refreshProjectInfo() {
        val activity = mainActivity ?: return
        val actionBar = activity.supportActionBar
        actionBar?.title = null
        actionBar?.subtitle = null
    }

    private fun refreshRowsColsNumber() {
        val sequencesNumber = mainActivity?.midiProject?.sequenceCount ?: 0
        // Adds one slot for the stop button.
        refreshRowsColsNumber(sequencesNumber + 1)
    }

    /**
     * Landscape: up to 4 buttons share one row, otherwise start at 2x4 and alternately add a
     * column then a row until everything fits. Example: 11 buttons go 2x4 (8), 2x5 (10), then 3x5
     * (15), which stops.
     */
    private fun refreshRowsColsNumber(buttonsNumber: Int) {
        val orientation = mainActivity?.resources?.configuration?.orientation
        if (orientation != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (buttonsNumber <= 4) {
                rowsNumber = 1
                columnsNumber = buttonsNumber
            } else {
                rowsNumber = 2
                columnsNumber = 4
                // grow columns and rows alternately until all buttons fit
                while (rowsNumber * columnsNumber < buttonsNumber) {
                    for (cols in 0..1) {
                        // Checked inside the pair so growth stops right after the column step when
                        // that already fits.
                        if (rowsNumber * columnsNumber >= buttonsNumber) {
                            break
                        }
                        if (cols != 0) {
                            rowsNumber++
                        } else {
                            columnsNumber++
                        }
                    }
                }
            }
        } else {
            // Portrait: up to 4 buttons use one column, up to 8 use 4x2, up to 10 use 5x2. Larger
            // counts start at 5x2 and grow the same way, for example 13 buttons become 5x3.
            if (buttonsNumber <= 4) {
                rowsNumber = buttonsNumber
                columnsNumber = 1
            } else if (buttonsNumber <= 8) {
                rowsNumber = 4
                columnsNumber = 2
            } else if (buttonsNumber <= 10) {
                rowsNumber = 5
                columnsNumber = 2
            } else {
                rowsNumber = 5
                columnsNumber = 2
                // grow columns and rows alternately until all buttons fit
                while (rowsNumber * columnsNumber < buttonsNumber) {
                    for (cols in 0..1) {
                        if (rowsNumber * columnsNumber >= buttonsNumber) {
                            break
                        }
                        if (cols != 0) {
                            rowsNumber++
                        } else {
                            columnsNumber++
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress is an integer percent of divisions done, counting the current one: 4 divisions at
     * index 1 give 100*2/4 = 50. sequenceNumberOfDivisions must not be zero.
     */
    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
        val sequenceDivisionProgressBar = rootView!!.findViewById<ProgressBar>(R.id.sequenceDivisionProgressBar)
        sequenceDivisionProgressBar?.progress = (100 * (sequenceDivisionIndex + 1)) / sequenceNumberOfDivisions
    }

    /**
     * Labels the button with the sequence's label, or with its 1-based position when the label is
     * null or empty.
     */
    private fun refreshSequenceInfo(sequenceIndex: Int) {
        if (sequenceIndex < 0 || sequenceIndex >= sequencesLayouts.size) {
            return
        }

        val midiProjectSequence = mainActivity?.midiProject?.getSequence(sequenceIndex)
        var sequenceName = midiProjectSequence?.label
        if (sequenceName.isNullOrEmpty()) {
            sequenceName = (sequenceIndex + 1).toString()
        }

        sequencesLayouts[sequenceIndex].findViewById<TextView>(R.id.nameTextView).text = sequenceName
    }

    private fun refreshStopLayout() {
        val iconDisableImageView = stopLayout?.findViewById<ImageView>(R.id.iconDisableImageView)
        // The disabled icon is shown whenever the clock is not running.
        iconDisableImageView?.visibility = if (mainActivity?.viewModel?.clockIsRunning() == true) View.GONE else View.VISIBLE
    }

    /**
     * Sets the track name, falling back to a numbered track string when the label is empty, then
     * syncs the mute button.
     */
    private fun refreshTrackLayout(trackIndex: Int) {
        val midiProjectTrack = mainActivity?.midiProject?.getTrack(trackIndex)

        val trackLayout = rootView!!.findViewById<LinearLayout>(R.id.tracksLayout)?.getChildAt(trackIndex) as ViewGroup?
        trackLayout?.findViewById<TextView>(R.id.trackTextView)?.let {
            val trackName = if ((midiProjectTrack?.label?.length ?: 0) > 0) midiProjectTrack?.label else getString(R.string.track_with_value, trackIndex + 1)
            it.text = trackName
        }

        refreshTrackMuteButton(trackIndex)
    }

    private fun refreshTrackMuteButton(trackIndex: Int) {
        val midiProjectTrack = mainActivity?.midiProject?.getTrack(trackIndex)

        val trackLayout = rootView!!.findViewById<LinearLayout>(R.id.tracksLayout)?.getChildAt(trackIndex) as ViewGroup?
        trackLayout?.findViewById<View>(R.id.muteButton)?.let {
            // A missing track leaves the mute button unselected.
            it.isSelected = midiProjectTrack?.mute ?: false
        }
    }

    /**
     * Selects only the solo button of soloTrackIndex and clears all others, so at most one appears
     * selected.
     */
    private fun refreshTracksSoloButton() {
        val tracks = mainActivity?.midiProject?.tracks ?: emptyList<MidiProjectTrack>()
        for (trackIndex in tracks.indices) {
            val trackLayout = rootView!!.findViewById<LinearLayout>(R.id.tracksLayout)?.getChildAt(trackIndex)
            trackLayout?.findViewById<View>(R.id.soloButton)?.let {
                val isSolo = (mainActivity?.midiProject?.soloTrackIndex == trackIndex)
                it.isSelected = isSolo
            }
        }
    }
}
