/*
 * Runs the looper screen: a row of sequence buttons and a spinner pick the sequence being edited,
 * and one row per track holds the clear, settings, record, mute and solo controls. It also holds
 * division, forced channel and metronome buttons plus an overlay for pending record layers.
 * onResume builds every view from mainActivity.midiProject, and the click listeners send changes
 * to viewModel, to midiProject or to dialogs opened through FragmentsUtils. The public on* methods
 * then refresh only the views they affect, and most return at once while there is no view. Rows
 * are found by child position, so child i of sequencesLayout or tracksLayout must stay in step
 * with sequence or track i.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.MenuCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.LeffMidiTools
import net.raltenix.midi_looper.utils.MainActivityLayoutUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_looper.utils.NightModeUtils

class LooperFragment : Fragment() {

    /**
     * Set in onCreate from the host activity. Every use goes through safe calls, so a missing
     * activity or project gives fallback values such as -1 or 0 instead of failing.
     */
    internal var mainActivity: MainActivity? = null
    /**
     * Set in onCreateView. The spinner lookups go through this field, while the other lookups use
     * requireView().
     */
    private var rootView: View? = null
    /**
     * Row whose next-sequence progress bar is currently shown, kept so refreshNextSequence can
     * hide it before showing another. It holds -1 when none is shown.
     */
    private var lastNextSequenceIndex = 0
    /**
     * Saved in onCreateOptionsMenu. Until then refreshMenu finds no BPM item and does nothing.
     */
    private var menu: Menu? = null

    /**
     * Loads the animation resource with the activity as context and starts it on v. A null view is
     * ignored.
     */
    private fun bounce(v: View?, resId: Int) {
        val anim = AnimationUtils.loadAnimation(mainActivity, resId)
        v?.startAnimation(anim)
    }

    /**
     * Walks every sequence and selects only the row whose index matches. With 3 sequences and
     * index 1, rows 0 and 2 are cleared and row 1 is selected. An index of -1 clears all three.
     */
    private fun highlightEditSequence(sequenceIndex: Int) {
        var i = 0
        for (sequence in mainActivity?.midiProject?.sequences ?: listOf()) {
            highlightSequence(i, (i == sequenceIndex))
            i++
        }
    }

    /**
     * getChildAt returns null for a position outside the layout, so an index with no row changes
     * nothing.
     */
    private fun highlightSequence(sequenceIndex: Int, selected: Boolean) {
        val sequencesLayout = requireView().findViewById<LinearLayout>(R.id.sequencesLayout)
        val sequenceLayout = sequencesLayout?.getChildAt(sequenceIndex) as ViewGroup?
        val textButton = sequenceLayout?.findViewById<Button>(R.id.textButton)
        if (textButton != null) {
            textButton.isSelected = selected
        }
    }

    /**
     * Switches the track's midiLightView on or off. onSendMidiEvent drives it from note on and
     * note off events.
     */
    private fun highlightTrack(trackIndex: Int, selected: Boolean) {
        val tracksLayout = requireView().findViewById<LinearLayout>(R.id.tracksLayout)
        val trackLayout = tracksLayout?.getChildAt(trackIndex) as ViewGroup?
        val midiLightView = trackLayout?.findViewById<View>(R.id.midiLightView)
        if (midiLightView != null) {
            midiLightView.isSelected = selected
        }
    }

    /**
     * The click reads editSequenceIndex when it happens, not when the button is set up, so the
     * dialog always targets the sequence being edited at that moment. It passes -1 when there is
     * no project.
     */
    private fun initDivisionButton() {
        TooltipCompat.setTooltipText(requireView().findViewById<Button>(R.id.divisionButton), requireView().findViewById<Button>(R.id.divisionButton)?.getContentDescription())
        requireView().findViewById<Button>(R.id.divisionButton).setOnClickListener {
            FragmentsUtils.showSequenceDivisionDialogFragment(mainActivity,
                    mainActivity?.midiProject?.editSequenceIndex ?: -1)
        }
        refreshDivisionButton()
    }

    /**
     * Only the click handler is set here. The label and the preference-driven visibility are
     * applied right after.
     */
    private fun initForcedChannelButton() {
        TooltipCompat.setTooltipText(requireView().findViewById<Button>(R.id.forcedChannelButton), requireView().findViewById<Button>(R.id.forcedChannelButton)?.getContentDescription())
        requireView().findViewById<Button>(R.id.forcedChannelButton).setOnClickListener { FragmentsUtils.showMidiSettingsInputsChannelMappingDialogFragment(mainActivity) }
        refreshForcedChannelButton()
        refreshForcedChannelButtonVisibility()
    }

    /**
     * The tooltip text comes from the layout's content description.
     */
    private fun initMetronomeButton() {
        TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.metronomeImageButton), requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.getContentDescription())
        requireView().findViewById<ImageButton>(R.id.metronomeImageButton).setOnClickListener {
            // toggle metronome
            mainActivity?.viewModel?.let {
                // A null metronome state counts as on, so a click then sets it to false. Otherwise
                // the stored value is flipped.
                it.setMetronome(!(mainActivity?.viewModel?.getMetronome() ?: true))
            }
        }
        refreshMetronomeButton()
    }

    /**
     * Inflates one sequence row. The parent is passed only for layout params, with attach false,
     * and addView appends the row at the end. The row's position matches sequenceIndex only when
     * rows are added in order after the layout has been emptied.
     */
    private fun initSequenceLayout(sequenceIndex: Int) {
        val linearLayoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val sequenceLayout = linearLayoutInflater?.inflate(R.layout.fragment_looper_sequence, requireView().findViewById<LinearLayout?>(R.id.sequencesLayout), false) as ViewGroup?
        val textButton = sequenceLayout?.findViewById<Button>(R.id.textButton)
        if (textButton != null) {
            TooltipCompat.setTooltipText(textButton, textButton.getContentDescription())
        }
        textButton?.setOnClickListener {
            // Checked again at click time, because the project may have fewer sequences than when
            // this row was built.
            if ((sequenceIndex >= 0) && (sequenceIndex < (mainActivity?.midiProject?.sequenceCount ?: 0))) {
                mainActivity?.viewModel?.let {
                    it.setEditSequenceIndex(sequenceIndex)
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.addView(sequenceLayout)
        refreshSequenceLayout(sequenceIndex)
    }

    /**
     * A new popup is built on every click, anchored to the menu button, and its item groups are
     * split by dividers.
     */
    private fun initSequenceOptionMenuButton() {
        requireView().findViewById<ImageButton>(R.id.sequenceMenuImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The context is null once the fragment is detached, so no popup is shown then.
                if (getContext() != null) {
                    val menu = PopupMenu(mainActivity as Context, requireView().findViewById<ImageButton>(R.id.sequenceMenuImageButton))
                    menu.menuInflater.inflate(R.menu.fragment_looper_sequence, menu.menu)
                    MenuCompat.setGroupDividerEnabled(menu.menu, true)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            menu.dismiss()
                            // Read when the item is chosen. Duplicate and settings act on the
                            // sequence being edited, while add passes -1 because no sequence
                            // exists yet.
                            val sequenceIndex = mainActivity?.midiProject?.editSequenceIndex ?: -1
                            when (item.itemId) {
                                R.id.item_sequence_duplicate -> FragmentsUtils.showSequenceSettingsFragment(mainActivity, SequenceSettingsFragment.ACTION_DUPLICATE, sequenceIndex)
                                R.id.item_sequence_settings -> FragmentsUtils.showSequenceSettingsFragment(mainActivity, SequenceSettingsFragment.ACTION_UPDATE, sequenceIndex)
                                R.id.fragmentLooperAddSequence -> FragmentsUtils.showSequenceSettingsFragment(mainActivity, SequenceSettingsFragment.ACTION_CREATE, -1)
                            }
                            return true
                        }
                    })
                    menu.show()
                }
            }
        })
    }

    /**
     * Fills the spinner with one label per sequence in project order, so a spinner position equals
     * a sequence index. It then attaches the selection listener and moves the spinner to the
     * edited sequence.
     */
    private fun initSequenceSpinner() {
        val spinner = rootView?.findViewById<Spinner>(R.id.sequenceSpinner)

        var i = 0
        val spinnerArray: MutableList<String> = ArrayList()
        val sequences = mainActivity?.midiProject?.sequences ?: ArrayList()
        for (sequence in sequences) {
            var label = sequence.label
            // An unlabeled sequence gets a 1-based number, so the first sequence with an empty
            // label shows the string formatted with 1.
            if (label.isEmpty()) {
                label = getString(R.string.sequence_with_number, i + 1)
            }
            spinnerArray.add(label)
            i++
        }

        val spinnerArrayAdapter: ArrayAdapter<String?> = ArrayAdapter<String?>(requireContext(),
                android.R.layout.simple_spinner_item,
                spinnerArray)

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.setAdapter(spinnerArrayAdapter)
        spinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Compared against the list captured when the spinner was built, which matches the
                // adapter's items.
                if (position >= 0 && position < sequences.size) {
                    mainActivity?.viewModel?.let {
                        it.setEditSequenceIndex(position)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
        refreshSequenceSpinner()
    }

    /**
     * Empties the row container before rebuilding, so each row's position equals its sequence
     * index. Highlighting runs last, after every row exists.
     */
    private fun initSequencesLayout() {
        requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.removeAllViews()
        var sequenceIndex = 0
        for (sequence in mainActivity?.midiProject?.sequences ?: listOf()) {
            initSequenceLayout(sequenceIndex)
            sequenceIndex++
        }
        highlightEditSequence(mainActivity?.midiProject?.editSequenceIndex ?: -1)
    }

    private fun initTemporaryLayerButtons() {
        // The empty handler makes the overlay consume taps, so controls under it cannot be pressed
        // while it shows.
        requireView().findViewById<RelativeLayout>(R.id.temporaryLayerLayout)?.setOnClickListener { }
        // Cancel and apply both hide the overlay first. They then clear or merge the record layers
        // from 1 upward and send all notes off through viewModel.
        requireView().findViewById<Button>(R.id.temporaryLayerCancelButton)?.setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.temporaryLayerLayout)?.setVisibility(View.GONE)
            mainActivity?.midiProject?.clearRecordLayers(1)
            mainActivity?.viewModel?.allNotesOff()
        }
        requireView().findViewById<Button>(R.id.temporaryLayerApplyButton)?.setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.temporaryLayerLayout)?.setVisibility(View.GONE)
            mainActivity?.midiProject?.mergeRecordLayers(1)
            mainActivity?.viewModel?.allNotesOff()
        }
        refreshTemporaryLayerLayoutVisibility()
    }

    private fun initTrackLayout(trackIndex: Int) {
        // Read once per build, so changing the solo-button preference takes effect on the next
        // rebuild, such as the next onResume.
        val showSoloButton = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getActivity()?.getString(R.string.prefs_show_solo_buttons), false)
        val linearLayoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val trackLayout = linearLayoutInflater?.inflate(R.layout.fragment_looper_track, requireView().findViewById<LinearLayout?>(R.id.tracksLayout), false) as ViewGroup?
        val trackTextView = trackLayout?.findViewById<TextView>(R.id.trackTextView)
        val clearButton = trackLayout?.findViewById<ImageButton>(R.id.clearImageButton)
        // Content descriptions are 1-based, so the track at index 0 is described with number 1.
        clearButton?.setContentDescription(getString(R.string.clear_track__with_track_number, trackIndex + 1))
        if (clearButton != null) {
            TooltipCompat.setTooltipText(clearButton, clearButton.getContentDescription())
        }
        clearButton?.setOnClickListener {
            // Passes the track's id and the edited sequence's id, not their indexes. Each falls
            // back to 0 when it is missing.
            FragmentsUtils.showClearPatternDialogFragment(mainActivity,
                    mainActivity?.midiProject?.getTrack(trackIndex)?.id ?: 0,
                    mainActivity?.midiProject?.editSequence?.id ?: 0)
        }
        val trackSettingsButton = trackLayout?.findViewById<ImageButton>(R.id.settingsImageButton)
        trackSettingsButton?.setContentDescription(getString(R.string.track_settings__with_track_number, trackIndex + 1))
        if (trackSettingsButton != null) {
            TooltipCompat.setTooltipText(trackSettingsButton, trackSettingsButton.getContentDescription())
        }
        trackSettingsButton?.setOnClickListener { FragmentsUtils.showTrackSettingsFragment(mainActivity, TrackSettingsFragment.ACTION_UPDATE, trackIndex) }
        val recordButton = trackLayout?.findViewById<Button>(R.id.recordButton)
        recordButton?.setContentDescription(getString(R.string.track_record__with_track_number, trackIndex + 1))
        if (recordButton != null) {
            TooltipCompat.setTooltipText(recordButton, recordButton.getContentDescription())
        }
        recordButton?.setOnClickListener {
            val track = mainActivity?.midiProject?.getTrack(trackIndex)
            mainActivity?.viewModel?.let {
                // Sends the opposite of the current record flag. A missing track sends false.
                it.setMidiProjectTrackRecord(trackIndex, track != null && !track.record)
            }
        }
        val muteButton = trackLayout?.findViewById<Button>(R.id.muteButton)
        muteButton?.setContentDescription(getString(R.string.track_mute__with_track_number, trackIndex + 1))
        if (muteButton != null) {
            TooltipCompat.setTooltipText(muteButton, muteButton.getContentDescription())
        }
        muteButton?.setOnClickListener {
            val track = mainActivity?.midiProject?.getTrack(trackIndex)
            // Unlike record, mute is written straight to midiProject rather than through
            // viewModel.
            mainActivity?.midiProject?.setTrackMute(trackIndex, track != null && !track.mute)
        }
        val soloButton = trackLayout?.findViewById<Button>(R.id.soloButton)
        if (soloButton != null) {
            TooltipCompat.setTooltipText(soloButton, soloButton.getContentDescription())
        }
        // The solo button is always built, but it is hidden unless the preference is on.
        soloButton?.setVisibility(if (showSoloButton) View.VISIBLE else View.GONE)
        soloButton?.setOnClickListener { mainActivity?.midiProject?.toggleSoloTrackIndex(trackIndex) }
        requireView().findViewById<LinearLayout>(R.id.tracksLayout)?.addView(trackLayout)
        // Fills in the label plus the record and mute states. Solo states are set for all rows by
        // refreshTracksSoloButton.
        refreshTrackLayout(trackIndex)
    }

    /**
     * Rebuilds the track rows with the same clear-then-append rule as the sequence rows. Solo
     * states are refreshed last, once every row exists.
     */
    private fun initTracksLayout() {
        requireView().findViewById<LinearLayout>(R.id.tracksLayout)?.removeAllViews()
        var i = 0
        for (track in mainActivity?.midiProject?.tracks?: listOf()) {
            initTrackLayout(i)
            i++
        }
        refreshTracksSoloButton()
    }

    private fun refreshDivisionButton() {
        // Shows 0 when there is no edited sequence.
        val division = mainActivity?.midiProject?.editSequence?.division ?: 0
        requireView().findViewById<Button>(R.id.divisionButton)?.setText(getString(R.string.division_shortest_with_value, division))
    }

    private fun refreshForcedChannelButton() {
        val midiProject = mainActivity?.midiProject
        // The mapping is stored from 0 and shown from 1, so a mapping of 9 reads 10. The -1
        // fallback reads 0.
        val channel = midiProject?.midiSettings?.midiInputsChannelMapping ?: -1
        requireView().findViewById<Button>(R.id.forcedChannelButton)?.setText(getString(R.string.channel__shortest_with_number, channel + 1))
    }

    private fun refreshForcedChannelButtonVisibility() {
        // The button is hidden unless this preference is set. It defaults to false.
        val showButton = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean(getActivity()?.getString(R.string.prefs_show_midi_inputs_channel_mapping_button), false)
        requireView().findViewById<Button>(R.id.forcedChannelButton)?.setVisibility(if (showButton) View.VISIBLE else View.GONE)
    }

    private fun refreshMenu() {
        // The BPM is truncated with toInt, so 120.7 is shown as 120.
        menu?.findItem(R.id.fragmentLooperActionBpm)?.getActionView()?.findViewById<Button>(R.id.action_item_button)?.setText(getString(R.string.bpm_with_value_cr, mainActivity?.midiProject?.bpm?.toInt()))
    }

    private fun refreshMetronomeButton() {
        // Selected only when getMetronome() returns true. A null state shows as off.
        requireView().findViewById<ImageButton>(R.id.metronomeImageButton)?.setSelected(mainActivity?.viewModel?.getMetronome() == true)
    }

    /**
     * Hides the bar on the previously marked row, then shows it on the row viewModel reports and
     * remembers that index. Both indexes are checked against the current row count, so a stale
     * index left over from a rebuild is ignored, and -1 leaves every bar hidden.
     */
    private fun refreshNextSequence() {
        if (lastNextSequenceIndex >= 0 && lastNextSequenceIndex < (requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.childCount ?: 0)) {
            (requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.getChildAt(lastNextSequenceIndex) as ViewGroup?)?.findViewById<View>(R.id.nextSequenceProgressBar)?.setVisibility(View.GONE)
        }
        val nextViewIndex = mainActivity?.viewModel?.getNextPlayingSequenceIndex() ?: -1
        if (nextViewIndex >= 0 && nextViewIndex < (requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.childCount ?: 0)) {
            (requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.getChildAt(nextViewIndex) as ViewGroup?)?.findViewById<View>(R.id.nextSequenceProgressBar)?.setVisibility(View.VISIBLE)
        }
        lastNextSequenceIndex = nextViewIndex
    }

    /**
     * Falls back to a short 1-based name when the label is empty. This is a different string
     * resource from the spinner's fallback.
     */
    private fun refreshSequenceLayout(index: Int) {
        val sequence = mainActivity?.midiProject?.getSequence(index)
        (requireView().findViewById<LinearLayout>(R.id.sequencesLayout)?.getChildAt(index) as ViewGroup?)?.findViewById<Button>(R.id.textButton)?.setText(if ((sequence?.label?.length ?: 0) > 0) sequence?.label else getString(R.string.sequence__short_with_number, index + 1))
    }

    private fun refreshSequenceSpinner() {
        val position = mainActivity?.midiProject?.editSequenceIndex ?: 0
        if (position >= 0) {
            val spinner = rootView?.findViewById<Spinner>(R.id.sequenceSpinner)
            // Reports back through the listener only when the selection changes, so the refresh from
            // onEditSequenceIndexChange ends there.
            spinner?.setSelection(position, false)
        }
    }

    /**
     * Sets the percentage of the sequence already passed, counting the current division as done.
     * With 4 divisions, index 1 gives 2*100/4 = 50 and index 3 gives 100. The integer division
     * rounds down, so 3 divisions at index 0 give 33. It expects a division count above zero.
     */
    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
        view ?: return
        requireView().findViewById<ProgressBar>(R.id.sequenceDivisionProgressBar)?.progress = (sequenceDivisionIndex + 1) * 100 / sequenceNumberOfDivisions
    }

    private fun refreshTemporaryLayerLayoutVisibility() {
        // The overlay shows while any record layer above 0 exists.
        val highestLayer = mainActivity?.midiProject?.highestRecordNotesLayer ?: 0
        requireView().findViewById<RelativeLayout>(R.id.temporaryLayerLayout)?.setVisibility(if (highestLayer > 0) View.VISIBLE else View.GONE)
    }

    /**
     * Covers the label, record and mute states only. Solo state is refreshed across all rows by
     * refreshTracksSoloButton.
     */
    private fun refreshTrackLayout(trackIndex: Int) {
        val track = mainActivity?.midiProject?.getTrack(trackIndex)
        (requireView().findViewById<LinearLayout>(R.id.tracksLayout)?.getChildAt(trackIndex) as ViewGroup?)?.findViewById<TextView>(R.id.trackTextView)?.setText(if ((track?.label?.length ?: 0) > 0) track?.label else getString(R.string.track_with_value, trackIndex + 1))
        refreshTrackRecordButton(trackIndex)
        refreshTrackMuteButton(trackIndex)
    }

    private fun refreshTrackMuteButton(trackIndex: Int) {
        val track = mainActivity?.midiProject?.getTrack(trackIndex)
        (requireView().findViewById<LinearLayout>(R.id.tracksLayout)?.getChildAt(trackIndex) as ViewGroup?)?.findViewById<View?>(R.id.muteButton)?.setSelected(track != null && track.mute)
    }

    private fun refreshTrackRecordButton(trackIndex: Int) {
        val track = mainActivity?.midiProject?.getTrack(trackIndex)
        (requireView().findViewById<LinearLayout?>(R.id.tracksLayout)?.getChildAt(trackIndex) as ViewGroup?)?.findViewById<View?>(R.id.recordButton)?.setSelected(track != null && track.record)
    }

    /**
     * Selects only the row whose index equals soloTrackIndex. A null soloTrackIndex clears every
     * solo button.
     */
    private fun refreshTracksSoloButton() {
        var trackIndex = 0
        for (track in mainActivity?.midiProject?.tracks ?: listOf()) {
            (requireView().findViewById<LinearLayout>(R.id.tracksLayout)?.getChildAt(trackIndex) as ViewGroup?)?.findViewById<View?>(R.id.soloButton)?.setSelected(mainActivity?.midiProject?.soloTrackIndex != null && trackIndex == mainActivity?.midiProject?.soloTrackIndex)
            trackIndex++
        }
    }

    /**
     * Replaces whatever fragment sits in the no-connection container with a new instance each time
     * the view is created. The four animations are enter, exit, pop enter and pop exit.
     */
    private fun showNoMidiConnectionFragment(activity: FragmentActivity?) {
        val fm = activity?.supportFragmentManager
        fm?.beginTransaction()?.setCustomAnimations(R.anim.slide_in_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_bottom)?.replace(R.id.fragment_no_midi_connection, NoMidiConnectionFragment.newInstance(), "no_midi_connection_fragment")?.commit()
    }

    /**
     * Re-checks the overlay, because its visibility depends on highestRecordNotesLayer.
     */
    fun onAddCc() {
        view ?: return
        refreshTemporaryLayerLayoutVisibility()
    }

    fun onAddNote() {
        view ?: return
        refreshTemporaryLayerLayoutVisibility()
    }

    /**
     * Runs the metronome signal animation between the start and end marker views.
     */
    fun onBeat() {
        view ?: return
        // refresh signal
        MainActivityLayoutUtils.animMetronomeSignalView(mainActivity, requireView().findViewById<View>(R.id.metronomeSignalStartView), requireView().findViewById(R.id.metronomeSignalEndView))
    }

    /**
     * No view check is needed, because refreshMenu works through the saved menu rather than the
     * fragment view.
     */
    fun onBpmChange() {
        refreshMenu()
    }

    /**
     * Ignores division changes to sequences other than the one being edited, because the button
     * shows only that sequence's division.
     */
    fun onChangeSequenceDivision(sequenceIndex: Int) {
        view ?: return
        if (sequenceIndex == (mainActivity?.midiProject?.editSequenceIndex ?: -1)) {
            refreshDivisionButton()
        }
    }

    fun onChangeTrackMute(trackIndex: Int) {
        view ?: return
        refreshTrackMuteButton(trackIndex)
    }

    fun onChangeTrackRecord(trackIndex: Int) {
        view ?: return
        refreshTrackRecordButton(trackIndex)
    }

    /**
     * setHasOptionsMenu makes the toolbar call onCreateOptionsMenu for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mainActivity = getActivity() as MainActivity?
    }

    /**
     * The BPM item uses a custom action view, so its button needs its own click handler and
     * tooltip. The menu is kept for later BPM refreshes.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_looper, menu)
        super.onCreateOptionsMenu(menu, inflater)

        this.menu = menu
        val bpmItem = menu.findItem(R.id.fragmentLooperActionBpm)
        val bpmItemButton = bpmItem?.getActionView()?.findViewById<Button>(R.id.action_item_button)
        bpmItemButton?.setOnClickListener { FragmentsUtils.showProjectBpmFragment(mainActivity) }
        if (bpmItemButton != null) {
            TooltipCompat.setTooltipText(bpmItemButton, bpmItem.getTitle())
        }
        refreshMenu()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept because the spinner methods look views up through rootView.
        rootView = inflater.inflate(R.layout.fragment_looper, container, false)

        // no MIDI input or output connection fragment
        showNoMidiConnectionFragment(mainActivity)
        return rootView
    }

    /**
     * Re-highlights the rows, updates the division label and moves the spinner. The spinner's
     * listener reports back only when the selection changes.
     */
    fun onEditSequenceIndexChange(sequenceIndex: Int) {
        view ?: return
        highlightEditSequence(sequenceIndex)
        refreshDivisionButton()
        refreshSequenceSpinner()
    }

    fun onMetronomeChange() {
        view ?: return
        refreshMetronomeButton()
    }

    /**
     * Rebuilds the project-dependent views for the new project. The division, channel, metronome
     * and option-menu listeners do not depend on the project and are left as onResume set them.
     */
    fun onMidiProjectLoaded() {
        view ?: return
        initSequencesLayout()
        initTracksLayout()
        initSequenceSpinner()
        refreshMenu()
        refreshDivisionButton()
        refreshTemporaryLayerLayoutVisibility()
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.looper))
    }

    fun onMidiSettingsInputsChannelMappingChange() {
        view ?: return
        refreshForcedChannelButton()
    }

    /**
     * Moves the next-sequence marker to the row viewModel now reports.
     */
    fun onNextPlayingSequenceIndexChanged() {
        view ?: return
        refreshNextSequence()
    }

    /**
     * Returns true for each handled item. Any other item returns false and is left to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fragmentLooperActionDebugUiElements -> {
                FragmentsUtils.showDebugUiElementsFragment(mainActivity)
                true
            }
            R.id.fragmentLooperActionDrumPads -> {
                FragmentsUtils.showDrumPadsFragment(mainActivity)
                true
            }
            R.id.fragmentLooperActionMidiConnections -> {
                FragmentsUtils.showMidiConnectionsFragment(mainActivity)
                true
            }
            R.id.fragmentLooperActionMixer -> {
                FragmentsUtils.showMixerFragment(mainActivity)
                true
            }
            R.id.fragmentLooperActionPiano -> {
                FragmentsUtils.showPianoFragment(mainActivity)
                true
            }
            R.id.fragmentLooperActionSwitchNightMode -> {
                NightModeUtils.switchNightTheme(mainActivity)
                true
            }
            R.id.fragmentLooperActionTracks -> {
                FragmentsUtils.showTracksFragment(mainActivity)
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // Sets playback to sequence editing for the current edit sequence before any view is
        // built. It passes -1 when no project is loaded.
        mainActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT, mainActivity?.midiProject?.editSequenceIndex ?: -1)
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.looper))
        // Rebuilds every list and listener on each resume, so changes made on other screens are
        // picked up when returning here.
        initSequenceSpinner()
        initSequencesLayout()
        initSequenceOptionMenuButton()
        initDivisionButton()
        initForcedChannelButton()
        initMetronomeButton()
        initTracksLayout()
        initTemporaryLayerButtons()
    }

    /**
     * Parses the raw bytes into an event. A note on lights the track's light and a note off dims
     * it. Every other event type is ignored.
     */
    fun onSendMidiEvent(trackIndex: Int, data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        view ?: return
        val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (midiEvent is NoteOn) {
            highlightTrack(trackIndex, true)
        }
        else if (midiEvent is NoteOff) {
            highlightTrack(trackIndex, false)
        }
    }

    fun onSoloTrackChange() {
        view ?: return
        refreshTracksSoloButton()
    }

    /**
     * Holds the TAG string and a factory that returns a new fragment with no arguments.
     */
    companion object {
        const val TAG = "looper_fragment"
        fun newInstance(): LooperFragment {
            return LooperFragment()
        }
    }
}
