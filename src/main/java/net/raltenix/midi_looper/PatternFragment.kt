/*
 * Draws an editable piano-roll grid for the pattern being edited in the host MainActivity's
 * midiProject. Each note value that has a note-on anywhere in the pattern gets one row, holding
 * note bars placed by tick, beside beat labels, grid lines and a playback progress bar. A bar
 * selector narrows the displayed tick range to one bar or to the whole pattern:
 * calculateTickToDisplay sets that range, and the refresh methods read it to turn ticks into
 * pixels. Sizes exist only after a layout pass, so onStart chains two global-layout listeners: the
 * first draws rows once the main layout has a width, the second draws lines once those rows have a
 * height. Tapping a row adds a snapped one-step note, tapping a note bar deletes it and
 * long-pressing shows its details; each edit redraws only that row.
 */
package net.raltenix.midi_looper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import kotlin.math.roundToInt

import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MyColorUtils

class PatternFragment : Fragment() {
    /**
     * Set in both onCreate and onCreateView. Every access to the project goes through it with safe
     * calls, so a detached fragment does nothing.
     */
    private var mActivity: MainActivity? = null
    private var mMenu: Menu? = null
    /**
     * Row views are added here in ascending note value order. Its height after layout becomes the
     * height of every grid line.
     */
    private var mNotesRowsLayout: LinearLayout? = null
    /**
     * Holds the vertical grid lines. refreshLinesLayout clears it; refreshQuantizeLayout adds
     * lines to it.
     */
    private var mTimeLinesLayout: RelativeLayout? = null
    /**
     * Holds the beat labels drawn by refreshDenominatorLinesLayout, which clears it on each
     * redraw.
     */
    private var mTimeSignatureLayout: RelativeLayout? = null
    private var mTickProgressBar: ProgressBar? = null
    private var mFillDisableZoneView: View? = null
    /**
     * Indexed by MIDI note value, 0 to 127. A slot holds the row view for that note, or null when
     * the pattern has no note-on with that value.
     */
    private var mRowsLayouts = Array<ViewGroup?>(128) { null }
    private var mBarsLayout: LinearLayout? = null
    private var mNoNoteFoundButton: TextView? = null
    /**
     * X offset, in pixels, where tick mDisplayStartTick begins inside a row. Every tick-to-pixel
     * conversion adds it.
     */
    private var mNoteLabelWidth = 0f // will be calculated on onCreate()
    /**
     * Pixels per displayed tick. refreshNotesLayout sets it; with a 1080 px layout, a 120 px label
     * and 1536 displayed ticks it is 960 / 1536 = 0.625.
     */
    private var mTickWidth = 0f
    /**
     * Progress-bar percent per displayed tick, 100 / mDisplayTicksCount.
     */
    private var mTickPercent = 0f
    /**
     * mDisplayStartTick..mDisplayEndTick is an inclusive range, so the count is end - start + 1.
     */
    private var mDisplayTicksCount = 0
    private var mDisplayEndTick = 0
    private var mDisplayStartTick = 0
    /**
     * -1 shows every bar. Any other value is a zero-based bar index that limits the display to
     * that bar's ticks.
     */
    private var mSelectedBarIndex = -1 // default

    /**
     * Converts a touch x inside a row into a tick, snaps it to the grid step and asks the project
     * to add a one-step note with the track's default velocity, then redraws the row.
     */
    private fun addNote(
        noteValue: Int,
        x: Int,
    ) {
        // A tap on the row label lies before the first displayed tick and adds no note.
        if (x < mNoteLabelWidth) return
        // A missing sequence or track only logs and returns. A missing edit pattern skips the add
        // but still redraws the row.
        mActivity?.midiProject?.editSequence?.let { sequence ->
            mActivity?.midiProject?.editTrack?.let { track ->
                mActivity?.midiProject?.editPattern?.run {
                    // Pixel to tick relative to the displayed range. With x 370, label 120 and
                    // tick width 2.5 this gives 100. If bar 1 is selected with 384 ticks per bar,
                    // adding mDisplayStartTick 384 gives 484.
                    val startTick = ((x - mNoteLabelWidth) / mTickWidth).toInt() + mDisplayStartTick
                    // Ticks per grid step. With lengthInTick 1536, 4/4, 4 bars and division 4:
                    // 1536*4/4/4/4 = 96 ticks. The result is truncated to an int and is used as a
                    // modulo divisor below.
                    val stepTicks =
                        ((lengthInTick * denominator).toFloat() / numerator / numberOfBars / sequence.division).toInt() // ticks per grid step, used to snap the new note
                    // Snaps the touched tick down to the start of its grid step, and the new note
                    // lasts exactly one step. With stepTicks 96, tick 250 becomes 192..288.
                    val noteStartTick = startTick - (startTick % stepTicks)
                    // stepTicks must be at least 1, since a zero would throw ArithmeticException
                    // in the modulo above.
                    val noteEndTick = noteStartTick + stepTicks
                    mActivity?.midiProject?.addNote(
                        noteStartTick,
                        0,
                        noteValue,
                        track.defaultVelocity,
                        noteEndTick,
                    )
                }
                // The row already exists because the touch came from it, so refreshRowNotes only
                // redraws that row and does not rebuild the whole grid.
                refreshRowNotes(noteValue) // display note create by user
            } ?: run {
                Log.d(
                    "Volcano",
                    "Volcano PatternFragment::addNote noteValue: $noteValue, x: $x. Track IS NULL",
                )
                return
            }
        } ?: run {
            Log.d(
                "Volcano",
                "Volcano PatternFragment::addNote noteValue: $noteValue, x: $x. Sequence IS NULL",
            )
            return
        }
    }

    /**
     * Sets the inclusive displayed tick range and its count from mSelectedBarIndex. With
     * lengthInTick 1536 and barTickCount 384, bar 2 gives 768..1151 (384 ticks) and -1 gives
     * 0..1535 (1536 ticks). The tick and percent widths in refreshNotesLayout divide by this
     * count, so it must run first.
     */
    private fun calculateTickToDisplay() {
        mActivity?.midiProject?.editPattern?.let { pattern ->
            if (mSelectedBarIndex >= pattern.numberOfBars) {
                // Without this reset, a shorter pattern would start the range past its end.
                mSelectedBarIndex = -1 // if number of bars has decreased -> display all notes
            }
            if (mSelectedBarIndex == -1) { // all bar selected
                mDisplayStartTick = 0
                mDisplayEndTick = pattern.lengthInTick - 1
            } else {
                mDisplayStartTick = mSelectedBarIndex * pattern.barTickCount
                mDisplayEndTick = mDisplayStartTick + pattern.barTickCount - 1
            }
            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        }
    }

    /**
     * Runs the same zeroing as refreshFillDisableZone when onStart begins.
     */
    private fun initFillDisableZone() {
        refreshFillDisableZone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Truncated to whole pixels first, so the label offset added to every margin is an integer
        // value.
        mNoteLabelWidth = resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
        mActivity = activity as MainActivity?
    }

    /**
     * Inflates the pattern menu and keeps a reference for refreshMenu.
     */
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.fragment_pattern, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        refreshMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Required on this Fragment API for onCreateOptionsMenu and onOptionsItemSelected to be
        // called.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
        mTickWidth = 1f
        // Placeholder widths until refreshNotesLayout measures the real layout.
        // refreshTickLayoutPosition uses them if it runs before that.
        mTickPercent = 1f
        // A new view hierarchy is being built, so row views from an earlier one must not be
        // reused.
        mRowsLayouts = Array(128) { null }
        val rootView = inflater.inflate(R.layout.fragment_pattern, container, false)
        mNotesRowsLayout = rootView.findViewById(R.id.notesRowsLayout)
        mTimeLinesLayout = rootView.findViewById(R.id.timeLinesLayout)
        mTimeSignatureLayout = rootView.findViewById(R.id.timeSignatureLayout)
        mTickProgressBar = rootView.findViewById(R.id.tickProgressBar)
        mFillDisableZoneView = rootView.findViewById(R.id.fillDisableZoneView)
        mBarsLayout = rootView.findViewById(R.id.barsLayout)
        mNoNoteFoundButton = rootView.findViewById(R.id.noNoteFoundButton)
        mNoNoteFoundButton?.setOnClickListener {
        }
        return rootView
    }

    /**
     * Opens the dialog or fragment for the chosen menu item, passing the edit channel, sequence
     * index or track and sequence ids. When nothing is being edited it passes -1 or 0. The super
     * result is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentPatternActionProgram -> {
                val channelNumber = mActivity?.midiProject?.editChannelNumber ?: -1
                FragmentsUtils.showChannelProgramFragment(mActivity, channelNumber)
            }

            R.id.fragmentPatternActionMixer -> FragmentsUtils.showMixerFragment(mActivity)
            R.id.fragmentPatternActionChords -> {
                val sequenceIndexChords = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceChordsFragment(mActivity, sequenceIndexChords, 0)
            }

            R.id.fragmentPatternActionSelectPercussions ->
                FragmentsUtils.showSelectGridDrumNotesFragment(mActivity)

            R.id.fragmentPatternActionSequenceSettings -> {
                val sequenceIndexSettings = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_UPDATE, sequenceIndexSettings)
            }

            R.id.fragmentPatternActionSequenceDivision -> {
                val sequenceIndexDivision = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceDivisionDialogFragment(mActivity, sequenceIndexDivision)
            }

            R.id.pattern_action_fill_drum_pattern -> FragmentsUtils.showFillDrumPatternFragment(mActivity)

            R.id.action_clear -> {
                val trackId = mActivity?.midiProject?.editTrack?.id ?: 0
                val sequenceId = mActivity?.midiProject?.editSequence?.id ?: 0
                FragmentsUtils.showClearPatternDialogFragment(mActivity, trackId, sequenceId)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Drives the two-step layout wait in onStart: 2 means waiting for a pass with a width, and 1
     * means rows are drawn and the lines are due on the next pass.
     */
    var mObserverType = 0

    /**
     * Starts the layout chain that draws rows and then lines. It also builds the bar selector,
     * zeroes the fill zone and puts the view model in sequence-edit playing mode for the edit
     * sequence.
     */
    override fun onStart() {
        super.onStart()
        mObserverType = 2
        // initialize tickWidth and tickPercent after layout has been rendered
        val layout: RelativeLayout? = requireView().findViewById(R.id.notesMainLayout)
        layout?.let { l ->
            val vto = l.viewTreeObserver
            vto?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A pass with zero width cannot give a tick width, so this listener stays
                        // registered until a pass reports a positive width.
                        if (mObserverType == 2 && (requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.width ?: 0) > 0) {
                            // Removed first so that the layout changes made by refreshNotesLayout
                            // cannot run this branch again.
                            requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            refreshNotesLayout()
                        } else {
                            Log.d(
                                "Volcano",
                                "Volcano PatternFragment::onGlobalLayout already ended mObserverType: $mObserverType" +
                                    ", width: ${requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.width ?: 0}" +
                                    ", height: ${requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.height ?: 0}",
                            )
                            return // keeps waiting for a pass with a width
                        }
                        // Set once the notes are drawn. The lines are drawn on the next pass,
                        // after the rows added by refreshNotesLayout have a height, since line
                        // heights come from mNotesRowsLayout.
                        mObserverType = 1
                        requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.viewTreeObserver?.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                @SuppressLint("NewApi")
                                override fun onGlobalLayout() {
                                    // This waits for the pass after the rows were added.
                                    // refreshLinesLayout reads mNotesRowsLayout.height for line
                                    // heights, and that height is only valid then.
                                    if (mObserverType == 1) {
                                        mObserverType--
                                        requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                                        refreshLinesLayout()
                                        refreshFillDisableZone()
                                        mObserverType--
                                    } else {
                                        Log.d(
                                            "Volcano",
                                            "Volcano PatternFragment::onGlobalLayout already ended mObserverType: $mObserverType" +
                                                ", width: ${requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.width ?: 0}" +
                                                ", height: ${requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.height ?: 0}",
                                        )
                                    }
                                }
                            },
                        )
                    }
                },
            )
        }

        // Any click listener on this view consumes taps, so touches over it do not reach the rows
        // underneath.
        mFillDisableZoneView?.setOnClickListener {
        }
        // Runs synchronously before any layout callback. Through setSelectedBar it calls
        // calculateTickToDisplay, so the displayed range is set before refreshNotesLayout divides
        // by mDisplayTicksCount.
        refreshBarsLayout()
        initFillDisableZone()
        mActivity?.viewModel?.setPlayingType(
            MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT,
            mActivity?.midiProject?.editSequenceIndex ?: -1,
        )
    }

    /**
     * Rebuilds the bar selector as one "all" button followed by one numbered button per bar, then
     * reapplies the current selection without redrawing the grid.
     */
    private fun refreshBarsLayout() {
        if (activity == null) {
            return  // fragment not attached to an activity.
        }
        if (mBarsLayout == null) {
            return
        }
        // Cleared first so that a change in the number of bars leaves no stale buttons.
        mBarsLayout?.removeAllViews()
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.let { inf ->
            mActivity?.midiProject?.editPattern?.let { pattern ->
                // first : all view
                val allLayoutElement = inf.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
                val allTextView: TextView = allLayoutElement.findViewById(R.id.text)
                allTextView.text = getString(R.string.all)
                mBarsLayout?.addView(allLayoutElement)
                for (i in 0 until pattern.numberOfBars) {
                    val barLayout = inf.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
                    val nameTextView: TextView = barLayout.findViewById(R.id.text)
                    nameTextView.text = "${i + 1}"
                    mBarsLayout?.addView(barLayout)
                }
                for (i in 0 until (mBarsLayout?.childCount ?: 0)) {
                    // Child 0 is the "all" button and maps to -1; child i maps to bar i - 1. With
                    // 4 bars there are 5 children mapping to -1, 0, 1, 2, 3.
                    val index = i - 1
                    val floatingActionButton: View? = mBarsLayout?.getChildAt(i)?.findViewById(R.id.floatingActionButton)
                    floatingActionButton?.setOnClickListener {
                        setSelectedBar(index, true)
                    }
                }
                // false here because this method also runs from refreshAll and onStart, which draw
                // the grid themselves.
                setSelectedBar(mSelectedBarIndex, false)
            }
        }
    }

    /**
     * Highlights the button for barIndex, stores the index, recomputes the displayed range and
     * optionally redraws rows and lines. barIndex is offset by one to reach its child, so -1
     * highlights the "all" button.
     */
    private fun setSelectedBar(
        barIndex: Int,
        refreshLayouts: Boolean,
    ) {
        for (i in 0 until (mBarsLayout?.childCount ?: 0)) {
            val floatingActionButton: View? =
                (mBarsLayout?.getChildAt(i) as ViewGroup?)?.findViewById(R.id.floatingActionButton)
            // All buttons are cleared first so that only one stays selected.
            floatingActionButton?.isSelected = false
        }
        if (barIndex < (mBarsLayout?.childCount ?: 0)) {
            val floatingActionButton: View? =
                (mBarsLayout?.getChildAt(barIndex + 1) as ViewGroup?)?.findViewById(R.id.floatingActionButton)
            floatingActionButton?.isSelected = true
        }
        mActivity?.midiProject?.editPattern?.let { pattern ->
            mSelectedBarIndex = barIndex
            if (mSelectedBarIndex > pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }
            // The new range must be set before the redraws below, which convert ticks with it.
            calculateTickToDisplay()
            if (refreshLayouts) {
                refreshNotesLayout()
                refreshLinesLayout()
                refreshQuantizeLayout()
            }
        }
    }

    /**
     * Recomputes the range, rebuilds the rows, menu and bar selector, and resets the fill zone. It
     * returns early when the view is gone, because the refreshes look up views in it.
     */
    fun refreshAll() { // refresh layout after notes has been add, removed, etc...
        view ?: return
        calculateTickToDisplay()
        refreshNotesLayout()
        refreshMenu()
        refreshBarsLayout()
        refreshFillDisableZone()
    }

    /**
     * Sets the fill-disable view to zero by zero pixels. Nothing changes if it has no
     * RelativeLayout params.
     */
    internal fun refreshFillDisableZone() {
        val lp = mFillDisableZoneView?.layoutParams as RelativeLayout.LayoutParams?
        lp?.width = 0
        lp?.height = 0
        mFillDisableZoneView?.layoutParams = lp
    }

    /**
     * Clears the grid lines and redraws the beat labels and grid lines. It needs the view and
     * measured widths, so it runs after layout.
     */
    fun refreshLinesLayout() {
        view ?: return
        mTimeLinesLayout?.removeAllViews()
        refreshDenominatorLinesLayout()
        refreshQuantizeLayout()
    }

    /**
     * Draws one vertical line per grid step across the displayed range. Steps per bar are division
     * * numerator / denominator, so division 4 in 4/4 gives 4 per bar, or 16 over 4 bars when all
     * bars show. Every line at a bar start is 5 px wide and the others are 2 px.
     */
    private fun refreshQuantizeLayout() {
        if (activity == null) {
            return  // fragment not attached to an activity.
        }
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.let { inf ->
            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            val channel = mActivity?.midiProject?.editTrack?.channelNumber ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)
            val currentChannel = mActivity?.midiProject?.getChannel(channel)
            if (sequence == null || currentChannel == null) {
                Log.d(
                    "Volcano",
                    "Volcano PatternFragment::refreshQuantizeLayout sequence is null sequenceIndex=$sequenceIndex channel=$currentChannel",
                )
                return
            }
            mActivity?.midiProject?.editPattern?.let { pattern ->
                var barQuantize = sequence.division * sequence.numerator / sequence.denominator // quantize steps for one bar
                if (mSelectedBarIndex < 0) {
                    barQuantize *= sequence.numberOfBars
                }
                val layout: RelativeLayout? = requireView().findViewById(R.id.notesMainLayout)
                // A local pixel width per grid step, kept apart from mTickWidth, which is per
                // tick. With width 1080, label 120 and 16 steps it is 60 px.
                val tickWidth: Float = ((layout?.width?.toFloat() ?: 0f) - mNoteLabelWidth) / barQuantize
                for (i in 0 until barQuantize) {
                    val view = inf.inflate(R.layout.fragment_pattern_division_line, mTimeLinesLayout, false)
                    val lp = view.layoutParams as RelativeLayout.LayoutParams
                    lp.setMargins((i * tickWidth + mNoteLabelWidth).toInt(), 0, 0, 0)
                    lp.width = 2
                    val quantize = sequence.division * sequence.numerator / sequence.denominator
                    if (i % quantize == 0) {
                        lp.width = 5
                    }
                    // Lines are as tall as all the rows together, which is why this waits for the
                    // pass after the rows are added.
                    lp.height = mNotesRowsLayout?.height ?: 0
                    view.layoutParams = lp
                    mTimeLinesLayout?.addView(view)
                }
            } ?: run {
                Log.d(
                    "Volcano",
                    "Volcano PatternFragment::refreshNotesLayout pattern is null sequenceIndex=$sequenceIndex channel=$currentChannel",
                )
            }
        }
    }

    /**
     * Places one beat label per numerator unit across the displayed range, and marks every label
     * that starts a bar as selected.
     */
    private fun refreshDenominatorLinesLayout() {
        mActivity?.let { activity ->
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            inflater?.let { inf ->
                val sequenceIndex = activity.midiProject?.editSequenceIndex ?: -1
                val channel = activity.midiProject?.editTrack?.channelNumber ?: -1
                val sequence = activity.midiProject?.getSequence(sequenceIndex)
                mTimeSignatureLayout?.removeAllViews()
                if (sequence == null) {
                    Log.d(
                        "Volcano",
                        "Volcano PatternFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=$sequenceIndex channel=$channel",
                    )
                } else {
                    activity.midiProject?.editPattern?.let { pattern ->
                        var denominatorDivision = sequence.numerator * sequence.denominator / sequence.denominator
                        if (mSelectedBarIndex < 0) { // all bar selected
                            denominatorDivision *= sequence.numberOfBars
                        }
                        val numberOfDenominatorsPerBar = sequence.numerator
                        val notesMainLayout: RelativeLayout? = requireView().findViewById(R.id.notesMainLayout)
                        // With width 1080, label 120 and 16 labels each label is 60 px apart, plus
                        // the dimen margin added below.
                        val denominatorWidth: Float = ((notesMainLayout?.width ?: 0) - mNoteLabelWidth) / denominatorDivision
                        val marginStartPx = mActivity?.resources?.getDimension(R.dimen.pattern_denominator_margin_start) ?: 0f
                        for (i in 0 until denominatorDivision) {
                            val view = inf.inflate(R.layout.fragment_pattern_denominator, mTimeSignatureLayout, false)
                            val lp = view.layoutParams as RelativeLayout.LayoutParams
                            lp.setMargins((i * denominatorWidth + mNoteLabelWidth + marginStartPx).toInt(), 0, 0, 0)
                            view.layoutParams = lp
                            // In 4/4, labels 0, 4, 8 and 12 are bar starts and get the selected
                            // state.
                            if (i % numberOfDenominatorsPerBar == 0) {
                                view.isSelected = true
                            }
                            mTimeSignatureLayout?.addView(view)
                        }
                    } ?: run {
                        Log.d(
                            "Volcano",
                            "Volcano PatternFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channel",
                        )
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every row. It measures tick width and percent from the layout width and the
     * displayed count, creates rows for notes anywhere in the pattern, attaches touch handlers and
     * draws each row's notes. mDisplayTicksCount must already be set, and the layout should have a
     * width.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun refreshNotesLayout() {
        mActivity?.let { activity ->
            if (mNotesRowsLayout == null) {
                return
            }
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)?.run {
                val inflater = this as LayoutInflater?
                mNotesRowsLayout?.removeAllViews()
                // Fresh slots so that a note value no longer in the pattern loses its row.
                mRowsLayouts = Array<ViewGroup?>(128) { null }
                activity.midiProject?.editPattern?.let { pattern ->
                    Log.d(
                        "Volcano",
                        "Volcano PatternFragment::refreshRowNotes mActivity.midiProject mNotesMainLayout?.width: ${requireView().findViewById<RelativeLayout>(R.id.notesMainLayout)?.width}",
                    )
                    val tickWidthResolution = requireView().findViewById<RelativeLayout?>(R.id.notesMainLayout)?.width?.toFloat() ?: 0f
                    mTickWidth =
                        (
                            tickWidthResolution -
                                mNoteLabelWidth
                        ) /
                        mDisplayTicksCount
                    // With 1536 displayed ticks each tick moves the progress bar by about 0.065
                    // percent.
                    mTickPercent = 100f / mDisplayTicksCount
                    // Scans the whole pattern, not just the displayed bar, so a row can show only
                    // its label when its notes lie in other bars.
                    for (tickIndex in 0..pattern.tickCount) {
                        pattern.getTick(tickIndex)?.let { tick ->
                            tick.notesOn.forEach { midiProjectEventNoteOn ->
                                if (midiProjectEventNoteOn.value >= 0 && midiProjectEventNoteOn.value < mRowsLayouts.size) { // display only the row where notes are present
                                    if (mRowsLayouts[midiProjectEventNoteOn.value] == null) {
                                        inflater?.inflate(R.layout.fragment_pattern_row, mNotesRowsLayout, false)?.run {
                                            val layout = this as ViewGroup
                                            mRowsLayouts[midiProjectEventNoteOn.value] = layout
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reset here because each refreshRowNotes call below adds to it the notes it
                    // finds in the displayed range.
                    mTotalNotesCpt = 0

                    for (noteValue in 0..<mRowsLayouts.size) {
                        if (mRowsLayouts[noteValue] != null) {
                            mNotesRowsLayout?.addView(mRowsLayouts[noteValue])
                            // Only ACTION_UP adds a note, so a drag adds at most one note at the
                            // point of release. Returning true consumes every touch event on the
                            // row.
                            mRowsLayouts[noteValue]?.setOnTouchListener { view: View, motionEvent: MotionEvent ->
                                if (motionEvent.action == MotionEvent.ACTION_UP) {
                                    val x: Int = motionEvent.x.toInt()
                                    addNote(noteValue, x)
                                    view.performClick()
                                }
                                true
                            }
                            refreshRowNotes(noteValue)
                        }
                    }
                    // The counter covers only the displayed range, so selecting an empty bar shows
                    // the no-note button even when other bars have notes.
                    mNoNoteFoundButton?.visibility = if (mTotalNotesCpt != 0) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * Count of notes drawn in the displayed range across the rows refreshed since
     * refreshNotesLayout last reset it.
     */
    private var mTotalNotesCpt = 0

    @SuppressLint("ClickableViewAccessibility")
    fun refreshRowNotes(noteValue: Int) {
        view ?: return
        val activity = mActivity ?: run {
            Log.d(
                "Volcano",
                "Volcano PatternFragment::refreshRowNotes mActivity IS NULL",
            )
            return
        }
        activity.midiProject ?: run {
            Log.d(
                "Volcano",
                "Volcano PatternFragment::refreshRowNotes mActivity.midiProject IS NULL",
            )
            return
        }

        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)?.run {
            val inflater = this as LayoutInflater?

            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            activity.midiProject?.run {
                getSequence(sequenceIndex) ?: return
                val pattern = mActivity?.midiProject?.editPattern ?: run {
                    Log.d(
                        "Volcano",
                        "Volcano PatternFragment::refreshRowNotes pattern IS NULL",
                    )
                    return
                }
                pattern.let { pattern ->

                    // store all note on for each rows
                    val rowsNotesOn: MutableList<MutableList<Int>> = ArrayList()
                    // Indexed by note value, like mRowsLayouts, but only the list for noteValue is
                    // filled. It holds note-on ticks in ascending order.
                    repeat(128) {
                        rowsNotesOn.add(ArrayList())
                    }
                    if (noteValue < 0) {
                        return
                    }
                    // The note value has no row yet, so the whole grid is rebuilt. That rebuild
                    // calls this method again for each row, including this one.
                    var layout = mRowsLayouts[noteValue] ?: run { // view not exist because we had add notes. Refresh all and return.
                        refreshNotesLayout()
                        return
                    }
                    // Clears the old label and note bars before they are drawn again.
                    layout.removeAllViews()

                    // inflate row label
                    val labelLayoutElement = inflater?.inflate(R.layout.fragment_pattern_row_label, layout, false) as TextView

                    // set label name
                    val noteNameStringsArray = resources.getStringArray(R.array.gm_drum_note_array)
                    noteNameStringsArray?.let {
                        labelLayoutElement.text = it[noteValue]
                    }

                    // set note color
                    val noteColorStringArray = resources.getStringArray(R.array.gm_drum_note_color_array)
                    var noteColor = 0
                    noteColorStringArray?.let {
                        if (noteValue >= 0 && noteValue < it.size) {
                            // Color.parseColor throws IllegalArgumentException on a string it
                            // cannot parse. Forcing alpha to 255 makes every parsed color
                            // non-zero.
                            noteColor = Color.parseColor(it[noteValue])
                            noteColor = ColorUtils.setAlphaComponent(noteColor, 255)
                        } else {
                            Log.d(
                                "Volcano",
                                "Volcano PatternFragment::refreshRowNotes NO COLOR for noteValue: $noteValue",
                            )
                        }
                    }
                    // 0 means no color was found, and the label then keeps its layout background.
                    if (noteColor != 0) {
                        val lighterNoteColor: Int = MyColorUtils.lighten(noteColor, 0.25f)
                        val strokeWidth: Int =
                            (1 * activity.resources.displayMetrics.density + 0.5f).toInt()
                        val labelDrawable = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(noteColor, lighterNoteColor, noteColor),
                        )
                        labelDrawable.apply {
                            cornerRadius = 2f
                            setStroke(strokeWidth, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
                        }
                        labelLayoutElement.background = labelDrawable
                    }
                    layout.addView(labelLayoutElement)

                    // collect the note on ticks of this row in the current editing track
                    var firstNoteOnTickIndex = -1
                    // Collects the note ons in mDisplayStartTick up to and including
                    // mDisplayEndTick.
                    for (tickIndex in mDisplayStartTick..mDisplayEndTick) {
                        pattern.getTick(tickIndex)?.run {
                            notesOn.forEach { tickNoteOn ->
                                if (tickNoteOn.value == noteValue) {
                                    // Ticks are added in increasing order, so index 0 is always
                                    // the oldest unpaired note-on.
                                    rowsNotesOn[tickNoteOn.value].add(tickIndex)
                                    if (firstNoteOnTickIndex == -1) {
                                        firstNoteOnTickIndex = tickIndex
                                    }
                                    mTotalNotesCpt++
                                }
                            }
                        }
                    }

                    // inflate
                    for (tickIndex in mDisplayStartTick + 1 until pattern.tickCount) {
                        if (tickIndex > firstNoteOnTickIndex) { // current tick is after the first note on tick
                            pattern.getTick(tickIndex)?.run {
                                notesOff.forEach { tickNoteOff ->
                                    val tickNoteOffValue = tickNoteOff?.value ?: -1
                                    // Only offs of this row's value with a pending on are used, so
                                    // an off that precedes every displayed on is ignored.
                                    if (tickNoteOffValue == noteValue && tickNoteOffValue >= 0 && (tickNoteOffValue < rowsNotesOn.size && rowsNotesOn[tickNoteOffValue].size > 0)) {
                                        val tickNoteOnIndex = rowsNotesOn[tickNoteOffValue][0] // current displayed sequence minimum tick  -> it's ALWAYS the first existing tick in tickNoteOnTicks because we always delete the first tick of tickNoteOnTicks
                                        // Ticks from the left edge of the displayed range. With
                                        // the on at 192 and all bars shown this is 192, giving a
                                        // margin of 192 * 2.5 + 120 = 600 px.
                                        val leftDrawableTicksCount = tickNoteOnIndex - mDisplayStartTick
                                        val layoutRelative = inflater?.inflate(R.layout.fragment_pattern_note_on, layout, false) as RelativeLayout
                                        var noteOnColor: Int = ContextCompat.getColor(requireContext(), R.color.textDefault)
                                        noteColorStringArray?.let {
                                            if (noteValue >= 0 && noteValue < it.size) {
                                                noteOnColor =
                                                    ColorUtils.setAlphaComponent(
                                                        Color.parseColor(it[noteValue]),
                                                        255,
                                                    )
                                            } else {
                                                Log.d(
                                                    "Volcano",
                                                    "Volcano PatternFragment::refreshRowNotes NO COLOR for noteValue: $noteValue",
                                                )
                                            }
                                        }
                                        val lighterNoteColor = MyColorUtils.lighten(noteOnColor, 0.25f)
                                        val strokeWidth: Int =
                                            (1 * activity.resources.displayMetrics.density + 0.5f).toInt()
                                        val labelDrawable = GradientDrawable(
                                            GradientDrawable.Orientation.TOP_BOTTOM,
                                            intArrayOf(noteOnColor, lighterNoteColor, noteOnColor),
                                        )
                                        labelDrawable.apply {
                                            cornerRadius = 2f
                                            setStroke(strokeWidth, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
                                        }
                                        layoutRelative.background = labelDrawable
                                        // With the on at 192 and the off at 288, the duration is
                                        // 96 ticks, or 240 px at 2.5 px per tick.
                                        val durationTick = tickIndex - tickNoteOnIndex
                                        var lp = layoutRelative.layoutParams as RelativeLayout.LayoutParams
                                        lp.setMargins(
                                            (leftDrawableTicksCount * mTickWidth + mNoteLabelWidth).toInt(),
                                            0,
                                            0,
                                            0,
                                        )
                                        lp.width = (durationTick * mTickWidth).toInt()
                                        val minimumWidth = 3
                                        // Short notes are widened to three ticks, using the
                                        // integer part of mTickWidth. At 2.5 px per tick, a 1-tick
                                        // note drawn at 2 px becomes 2 * 3 = 6 px.
                                        if (lp.width < minimumWidth * mTickWidth) {
                                            lp.width = mTickWidth.toInt() * minimumWidth
                                        }
                                        layoutRelative.layoutParams = lp
                                        layoutRelative.minimumWidth = lp.width
                                        layout.addView(layoutRelative)
                                        // Pairs note-ons with note-offs in first-in, first-out
                                        // order. Ons at 0 and 96 with offs at 96 and 192 pair as 0
                                        // to 96 and 96 to 192.
                                        rowsNotesOn[tickNoteOffValue].removeAt(0)
                                        layoutRelative.contentDescription = "Note"
                                        // Deletes by note-on tick and note value captured from
                                        // this pass, then redraws only this row.
                                        layoutRelative.setOnClickListener {
                                            mActivity?.midiProject?.apply {
                                                deleteNote(
                                                    tickNoteOnIndex, // note on tick index
                                                    tickNoteOffValue,
                                                ) // note value
                                            }
                                            refreshRowNotes(tickNoteOffValue)
                                        }
                                        // Looked up only for the velocity in the long-press text;
                                        // the text shows "---" when no note-on event is found.
                                        val tickNoteOn = pattern.getTick(tickNoteOnIndex)?.getNoteOnEventByNoteValue(tickNoteOffValue)
                                        val desc: String =
                                            StringBuilder("tick on: $tickNoteOnIndex\n")
                                                .append("value: ${tickNoteOff?.value ?: -1}\n")
                                                .append("velocity: ${tickNoteOn?.velocity ?: "---"}\n\n")
                                                .append("tick off: $tickIndex\n\n")
                                                .append("duration: $durationTick ticks\n")
                                                .toString()
                                        // Returning true consumes the long press, so it does not
                                        // also trigger the delete click.
                                        layoutRelative.setOnLongClickListener {
                                            val builder = AlertDialog.Builder(mActivity as Context)
                                            builder.setTitle("AppCompatDialog")
                                            builder.setTitle("desc")
                                            builder.setMessage(desc)
                                            builder.setNegativeButton("Ok", null)
                                            builder.show()
                                            true
                                        }
                                    }
                                }
                            } ?: run {
                                Log.d(
                                    "Volcano",
                                    "Volcano PatternFragment::refreshNotesLayout tick is null sequenceIndex=$sequenceIndex getEditChannelIndex=${mActivity?.midiProject?.editTrack?.channelNumber ?: -1} tickIndex=$tickIndex",
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the playback progress bar to a sequence tick relative to the displayed range. With 384
     * ticks per bar and bar 1 shown (start 384, percent 100/384), tick 576 gives 192 * 100/384 =
     * 50.
     */
    fun refreshTickLayoutPosition(sequenceTickIndex: Int) {
        mTickProgressBar?.progress = ((sequenceTickIndex - mDisplayStartTick) * mTickPercent).roundToInt()
    }

    private fun refreshMenu() {}

    companion object {
        const val TAG: String = "pattern_fragment"

        const val PADS_TYPE_DRUM: Int = 0

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): PatternFragment {
            val fragmentPattern = PatternFragment()
            val args = Bundle()
            fragmentPattern.arguments = args
            return fragmentPattern
        }
    }
}
