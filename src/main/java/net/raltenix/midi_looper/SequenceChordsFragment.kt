/*
 * Shows the chords of the project's edited sequence as buttons placed along a tick timeline, with
 * beat markers, division lines, a bar selector and zoom buttons, and adds a chord where the empty
 * timeline is tapped. Building the view takes two passes driven by global layout listeners. The
 * first pass, once the views have a size, computes the pixel width of a tick and builds the chord
 * buttons. The second pass draws the time lines. The visible tick range, tick width and zoom are
 * shared fields, so calculateTickToDisplay and calculateTickWidth must run before initChordsViews
 * and the line drawing. Selecting a chord loads a SequenceChordFragment into
 * chordFragmentContainer and toggles the delete menu item.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList

import kotlin.math.roundToInt

import net.raltenix.androidmusicscaletool.MusicScaleTool
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.androidmusicscaletool.MusicScaleToolTunedScale
import net.raltenix.midi_looper.utils.FragmentsUtils

/**
 * Reads the project, sequence and pattern through the hosting MainActivity's midiProject on each
 * call, so most methods return early or do nothing when the activity or the project is absent.
 */
class SequenceChordsFragment : Fragment() {
    /**
     * Fill type passed unchanged to the project's chord add, remove and position calls and to the
     * detail fragment; it comes from the arguments in onCreate or from setFillType.
     */
    @Deprecated("Will be destroyed")
    private var mFillType = 0

    /**
     * Displayed tick range with both ends inclusive, as set by calculateTickToDisplay: the whole
     * pattern when no bar is selected, otherwise one bar.
     */
    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    /**
     * Number of ticks in that range; 100 divided by it gives mTickPercent, the progress bar units
     * per tick.
     */
    private var mDisplayTicksCount = 0
    /**
     * Width in pixels of the row label column; every chord button, beat marker and division line
     * is offset by it.
     */
    private var noteLabelWidth = 0f
    private var selectedBar = 0
    /**
     * Count of chord buttons built by the last initChordsViews; zero shows the no-chord message.
     */
    private var mTotalChordsCpt = 0
    /**
     * Child index of the selected chord button inside mChordsLayout, one more than its order among
     * chords because child 0 is the row label; -1 when none.
     */
    private var mSelectedChordLayoutPosition = -1
    /**
     * Tick of the selected chord, -1 when none; it survives rebuilds and decides whether the
     * delete menu item is visible.
     */
    private var mSelectedChordTick = -1
    /**
     * Pixels per tick, set by calculateTickWidth from the scroll view width and zoom.
     */
    private var tickWidth = 0f
    private var mTickPercent = 0f
    /**
     * Multiplier on tickWidth. The zoom buttons step it by 0.25 at or above 1 and by halving or
     * doubling below 1, so the values run 0.25, 0.5, 1, 1.25, 1.5 and so on.
     */
    private var zoom = 1.0f
    /**
     * Bar shown alone, or -1 for all bars; the bar buttons set it through setSelectedBar.
     */
    private var mSelectedBarIndex = -1
    private var mActivity: MainActivity? = null
    private var mChordsMainLayout: RelativeLayout? = null
    private var mChordsLayout: RelativeLayout? = null
    private var mTimeLinesLayout: RelativeLayout? = null
    private var mTimeSignatureLayout: RelativeLayout? = null
    private var mTickProgressBar: ProgressBar? = null
    private var mNoNoteFoundButton: TextView? = null
    private var mBarsLayout: LinearLayout? = null
    private var mMenu: Menu? = null
    /**
     * State of the layout listeners: 2 waits for the first layout to build the chords, and 1 waits
     * for the next layout to draw the lines. That second listener decrements it twice, ending at
     * -1, and any other value only logs.
     */
    private var mObserverType = 0
    private var mRowsLabelsLayouts = arrayOfNulls<TextView>(0)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        if (arguments != null) {
            // Only the fill type is read from the arguments; the sequence shown comes from the
            // project's editSequenceIndex.
            mFillType = requireArguments().getInt(ARG_FILL_TYPE, 0)
        }
        // Truncated to whole pixels, so a dimension of 80.6 px becomes 80.
        noteLabelWidth =
            resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
    }

    /**
     * Keeps the menu so refreshMenu can toggle the delete item later, and sets its visibility for
     * the current selection at once.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequence_chords, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        refreshMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true)

        // Inflate the layout for this fragment
        mActivity = activity as MainActivity?
        selectedBar = -1
        // Placeholders until calculateTickWidth runs after the first layout.
        tickWidth = 1f
        mTickPercent = 1f
        mRowsLabelsLayouts = arrayOfNulls(128)
        val view = inflater.inflate(R.layout.fragment_sequence_chords, container, false)
        mChordsMainLayout = view.findViewById(R.id.chordsMainLayout)
        mChordsLayout = view.findViewById(R.id.chordsLayout)
        mTimeLinesLayout = view.findViewById(R.id.timeLinesLayout)
        mTimeSignatureLayout = view.findViewById(R.id.timeSignatureLayout)
        mTickProgressBar = view.findViewById(R.id.tickProgressBar)
        mBarsLayout = view.findViewById(R.id.barsLayout)
        mNoNoteFoundButton = view.findViewById(R.id.noNoteFoundButton)
        // Arms the first global layout listener below.
        mObserverType = 2
        if (mChordsMainLayout != null) {
            // tickWidth depends on the scroll view width, which is known only after layout. This
            // listener therefore removes itself on the first layout pass and then builds the
            // chords.
            mChordsMainLayout!!.viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    when {
                        mObserverType == 2 -> {
                            if (mChordsMainLayout != null) {
                                mChordsMainLayout!!.viewTreeObserver?.removeOnGlobalLayoutListener(
                                    this
                                )
                            }
                            initChordsMainLayout()
                        }
                        else -> {
                            Log.d(
                                "Volcano",
                                "Volcano SequenceChordsFragment::onGlobalLayout already ended $mObserverType, width: ${mChordsMainLayout?.width
                                    ?: 0}, height: ${mChordsMainLayout?.height ?: 0}"
                            )
                        }
                    }
                }
            })
        }
        // Builds the bar buttons now; this also runs setSelectedBar and calculateTickToDisplay,
        // giving a display range before the first layout.
        refreshBarsLayout()
        return view
    }

    /**
     * Deleting removes the chord at mSelectedChordTick from the project, clears the selection,
     * which hides the item, and rebuilds the buttons; the base class result is returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_delete_selected_chord) {
            if (mActivity != null) {
                val midiProject = mActivity!!.midiProject
                midiProject?.removeChord(mSelectedChordTick, mFillType)
            }
            setSelectedChord(-1, -1, mFillType)
            chordsUpdated()
            initChordsViews()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set in onStart on views found through requireView, so they are attached
        // again each time the fragment starts.
        requireView().findViewById<ImageButton>(R.id.divisionButton).setOnClickListener {
            FragmentsUtils.showSequenceDivisionDialogFragment(
                mActivity,
                mActivity?.midiProject?.editSequenceIndex ?: -1
            )
        }
        requireView().findViewById<ImageButton>(R.id.zoomMinusImageButton).setOnClickListener {
            if (zoom > 1f) {
                zoom -= 0.25f
            } else {
                zoom /= 2
            }
            // refreshAll recomputes the tick width with the new zoom and redraws chords, lines,
            // menu and bars.
            refreshAll()
        }
        requireView().findViewById<ImageButton>(R.id.zoomPlusImageButton).setOnClickListener {
            if (zoom >= 1f) {
                zoom += 0.25f
            } else {
                zoom *= 2
            }
            refreshAll()
        }
    }

    /**
     * Resolves the project's edited sequence index, -1 without a project, and hands it to the
     * overload.
     */
    private fun initChordsMainLayout() {
        if (mActivity == null) {
            return
        }
        val sequenceIndex = mActivity!!.midiProject?.editSequenceIndex ?: -1
        initChordsMainLayout(sequenceIndex)
    }

    /**
     * Builds the chord view once the layout has a size. It clears old children and stops unless
     * the sequence and the edited pattern exist. Then it computes the tick width and builds the
     * buttons, the add-on-tap handler and a second layout listener for the lines.
     */
    private fun initChordsMainLayout(sequenceIndex: Int) {
        if (mActivity == null || mChordsLayout == null) {
            return
        }
        mChordsLayout?.removeAllViews()
        mRowsLabelsLayouts = arrayOfNulls(128)
        if (mActivity == null || mActivity!!.midiProject?.getSequence(sequenceIndex) == null) {
            return
        }
        if (mActivity == null || mActivity!!.midiProject?.editPattern == null) {
            return
        }
        calculateTickWidth()
        // Uses the display range already set by calculateTickToDisplay; for example, 96 displayed
        // ticks give about 1.04 progress units per tick.
        mTickPercent = 100.0f / mDisplayTicksCount
        initChordsViews()
        // Only ACTION_UP adds a chord, at the x of the release; returning true claims every event
        // so the layout receives the whole gesture.
        mChordsLayout?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        val x = event.x.toInt()
                        addChord(x)
                        v.performClick()
                    }
                }
                return true
            }
        })

        // Message shown when there is no chord
        mNoNoteFoundButton?.visibility = if (mTotalChordsCpt == 0) View.VISIBLE else View.GONE

        // Global layout listener
        mObserverType = 1
        // The lines need mChordsLayout's measured height, so they wait for the layout pass that
        // follows the new chord buttons.
        mChordsMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mObserverType == 1) {
                    // Moves the state off 1 before drawing, so this listener's body runs only once
                    // even if drawing triggers another layout pass.
                    mObserverType--
                    if (mChordsMainLayout != null) {
                        mChordsMainLayout!!.viewTreeObserver?.removeOnGlobalLayoutListener(
                            this
                        )
                    }
                    refreshLinesLayout()
                    refreshTickLayout()
                    mObserverType--
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano SequenceChordsFragment::onGlobalLayout already ended $mObserverType, width: ${mChordsMainLayout?.width
                            ?: 0}, height: ${mChordsMainLayout?.height ?: 0}"
                    )
                }
            }
        })
    }

    /**
     * Turns a tap position into a tick, snaps it to a division, adds a default chord there and
     * selects it.
     */
    private fun addChord(x: Int) {
        val sequence = mActivity?.midiProject?.editSequence
        if (sequence != null) {

            // Calculate tick
            val xDec = x.toFloat() - noteLabelWidth
            // Example: x 330 with label width 80, tickWidth 10 and display start 192 gives 25 +
            // 192 = 217. With lengthInTick 384, 4/4, 4 bars and division 4, the snap step is
            // 384*4/4/4/4 = 24 ticks, so 217 becomes 216.
            var tick = (xDec / tickWidth).toInt() + mDisplayStartTick

            // Snap to the start of the division
            tick -= tick % (sequence.lengthInTick.toFloat() * sequence.denominator / sequence.numerator / sequence.numberOfBars / sequence.division)
                .toInt()
            // The default chord has its root at 60 plus the project's scale root note, with
            // intervals 0 and 7; the root is 60 when there is no project.
            val rootNote = 60 + (mActivity?.midiProject?.scaleRootNote ?: 0)
            mActivity?.midiProject?.addChord(
                tick,
                rootNote,
                listOf(0, 7),
                mFillType
            )
            // Plus one because child 0 of mChordsLayout is the row label; initChordsViews then
            // finds the position again from the tick.
            val position = sequence.getChordPosition(tick, mFillType) + 1
            setSelectedChord(position, tick, mFillType)
        } else {
            Log.e("Volcano", "Volcano SequenceChordsFragment::addChord Sequence is null")
        }
        // Runs even when the sequence is null, rebuilding the buttons for the current range.
        initChordsViews()
        chordsUpdated()
    }

    /**
     * Rebuilds the chord buttons for the displayed range. Each tick holding a chord gets one
     * Button, placed by its distance from the range start. Buttons are added in tick order, so a
     * child's index minus one equals its chord order.
     */
    private fun initChordsViews() {
        Log.d("Volcano", "Volcano SequenceChordsFragment::initChordsViews")
        val activity = mActivity ?: return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        mChordsLayout?.removeAllViews()
        var chordIndex = -1
        mTotalChordsCpt = 0
        // The selected chord is found again by its tick; it has no button when out of the range.
        mSelectedChordLayoutPosition = -1

        // Row label
        val rowLabel =
            inflater.inflate(R.layout.fragment_pattern_row_label, mChordsLayout, false) as TextView
        mChordsLayout?.addView(rowLabel)
        for (tickIndex in mDisplayStartTick until mDisplayEndTick) {
            val editSequence = mActivity?.midiProject?.editSequence
            val chord = editSequence?.getChord(tickIndex)

            // Skip ticks without chord
            if (chord == null) {
                continue
            }

            // Draw Chord
            val chordView = inflater.inflate(
                R.layout.fragment_sequence_chords_chord,
                mChordsLayout, false
            ) as Button
            if (chordIndex == -1) {
                chordIndex = tickIndex
            }
            // Example: tick 240 in a range starting at 192, with tickWidth 10 and label width 80,
            // sits at 48*10+80 = 560 px.
            val leftMargin = tickIndex - mDisplayStartTick
            var layoutParams = chordView.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins((leftMargin * tickWidth + noteLabelWidth).toInt(), 0, 0, 0)
            chordView.layoutParams = layoutParams

            // tick / root
            val text = getString(
                R.string.separator_string_slash_string,
                tickIndex.toString(),
                chord.root.toString()
            )
            // Provisional text; refreshChordsViewsInfo overwrites it with the note and scale name
            // below.
            chordView.text = text
            mChordsLayout?.addView(chordView)
            // Copied into a val so each click listener keeps its own index.
            val fChordIndex = mTotalChordsCpt
            if (tickIndex == mSelectedChordTick) mSelectedChordLayoutPosition = fChordIndex + 1
            chordView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    setSelectedChord(fChordIndex + 1, tickIndex, mFillType)
                }
            })
            mTotalChordsCpt++
        }
        refreshChordsViewsInfo()
        // removeAllViews dropped the selected state, so the selected tick's button is selected
        // again in the rebuilt children; this also re-creates the detail fragment.
        setSelectedChord(mSelectedChordLayoutPosition, mSelectedChordTick, mFillType)
    }

    /**
     * Relabels the chord buttons built by initChordsViews by walking the same ticks in the same
     * order, so the n-th chord maps to child n+1. It must run after the buttons exist and with the
     * same display range.
     */
    fun refreshChordsViewsInfo() {
        if (mActivity == null) {
            return
        }
        var layoutPosition = 0
        for (tickIndex in mDisplayStartTick until mDisplayEndTick) {
            val editSequence = mActivity?.midiProject?.editSequence
            val chord = editSequence?.getChord(tickIndex)

            // Skip ticks without chord
            if (chord == null) {
                continue
            }

            // Update chord label (child 0 is the row label)
            val chordView = mChordsLayout?.getChildAt(layoutPosition + 1) as Button?
            if (chordView != null) {
                // The note name comes from the root modulo 12; for example, root 62 uses entry 2
                // of MusicScaleToolEnumNote. The trailing question mark stays when no scale
                // matches the chord's intervals.
                var text: String =
                    MusicScaleToolEnumNote.values()[chord.root % 12].title + "?"
                val musicScaleToolTunedScales: ArrayList<MusicScaleToolTunedScale> =
                    MusicScaleTool.getScales(
                        chord.intervalsBoolean
                    )
                // When several scales match, only the first one's short label template is used,
                // filled with the note name.
                if (musicScaleToolTunedScales.size > 0) {
                    val scale = musicScaleToolTunedScales[0]
                    text = String.format(
                        scale.templateLabelShort,
                        MusicScaleToolEnumNote.values()[chord.root % 12].title
                    )
                }
                chordView.text = text
            }
            layoutPosition++
        }
    }

    /**
     * Derives the display range from mSelectedBarIndex and the edited pattern. Example:
     * barTickCount 96 and bar 2 give ticks 192 to 287, 96 ticks in all; with no bar selected the
     * range is 0 to tickCount - 1.
     */
    private fun calculateTickToDisplay() {
        val activity = mActivity ?: return
        val pattern = activity.midiProject?.editPattern
        if (pattern != null) {
            // An index at or past the pattern's bar count falls back to showing all bars.
            if (mSelectedBarIndex >= pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }
            if (mSelectedBarIndex == -1) {
                mDisplayStartTick = 0 // tick
                mDisplayEndTick = pattern.tickCount - 1 // tick
            } else {
                mDisplayStartTick = mSelectedBarIndex * pattern.barTickCount
                mDisplayEndTick = mDisplayStartTick + pattern.barTickCount - 1
            }
            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
            mTickPercent = 100.0f / mDisplayTicksCount
        }
    }

    /**
     * At zoom 1, one bar fills the scroll view's width after the label column. Example: width
     * 1080, label 80, zoom 1 and barTickCount 96 give 1000/96 ≈ 10.4 px per tick, and zoom 2
     * doubles it. A missing scroll view counts as width 0.
     */
    private fun calculateTickWidth() {
        if (mActivity == null) {
            return
        }
        if (mActivity!!.midiProject == null) {
            return
        }
        val pattern = mActivity!!.midiProject!!.editPattern
        if (pattern != null) {
            val widthDec = requireView().findViewById<ScrollView>(R.id.notesScrollView)?.width
                ?.toFloat() ?: 0f
            tickWidth = (widthDec - noteLabelWidth) * zoom / pattern.barTickCount
        }
    }

    private fun refreshTickLayout() {}

    /*
     * Display / refresh tick layout indicator
     */
    fun refreshTickLayoutPosition(tick: Int) {
        // Maps a playing tick onto the 0 to 100 progress bar. Example: range start 192, 96
        // displayed ticks and tick 240 give 48 * 1.0417 ≈ 50.
        val progress = ((tick - mDisplayStartTick) * mTickPercent).roundToInt()
        mTickProgressBar?.progress = progress
    }

    fun refreshLinesLayout() {
        // Clears the division lines first; refreshDenominatorLinesLayout clears its own beat
        // marker layout.
        mTimeLinesLayout?.removeAllViews()
        refreshDenominatorLinesLayout()
        refreshDivisionsLayout()
    }

    private fun refreshAll() {
        // Order matters: the display range feeds the tick width and chord positions, and
        // refreshBarsLayout re-applies the current bar selection without another rebuild.
        calculateTickToDisplay()
        calculateTickWidth()
        initChordsViews()
        refreshLinesLayout()
        refreshMenu()
        refreshBarsLayout()
    }

    /**
     * Places one marker per beat along the time signature layout, highlighting the first beat of
     * each bar.
     */
    private fun refreshDenominatorLinesLayout() {
        val activity = mActivity ?: return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        val sequenceIndex: Int = activity.midiProject?.editSequenceIndex ?: -1
        val channelNumber: Int? = activity.midiProject?.editChannelNumber
        val sequence = activity.midiProject?.getSequence(sequenceIndex)
        mTimeSignatureLayout?.removeAllViews()
        if (sequence == null) {
            Log.d(
                "Volcano",
                "Volcano SequenceChordsFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=$sequenceIndex channel=$channelNumber"
            )
            return
        }
        val pattern = activity.midiProject?.editPattern
        if (pattern == null) {
            Log.d(
                "Volcano",
                "Volcano SequenceChordsFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channelNumber"
            )
            return
        }

        // Bars denominators
        var totalBeats =
            sequence.numerator * sequence.denominator / sequence.denominator
        // The expression above reduces to the numerator for any nonzero denominator, and showing
        // all bars multiplies it by the bar count. For example, 3/4 over 4 bars gives 12 markers,
        // with beats 0, 3, 6 and 9 selected.
        if (mSelectedBarIndex < 0) {
            totalBeats *= sequence.numberOfBars
        }
        val beatsPerBar = sequence.numerator
        // A bar's pixel width split into one slice per beat.
        val beatWidth = pattern.barTickCount * tickWidth / beatsPerBar
        // getDimension already returns pixels and COMPLEX_UNIT_PX leaves the value as it is, so
        // the margin is used unchanged.
        val denominatorLineMargin =
            activity.resources.getDimension(R.dimen.pattern_denominator_margin_start)
        val denominatorLineMarginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX, denominatorLineMargin,
            activity.resources.displayMetrics
        )
        for (beat in 0 until totalBeats) {
            val denominator =
                inflater.inflate(R.layout.fragment_pattern_denominator, mTimeSignatureLayout, false)

            // Define marginStart
            val layoutParams = denominator.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins(
                (beat * beatWidth + noteLabelWidth + denominatorLineMarginPx).toInt(),
                0,
                0,
                0
            )
            denominator.layoutParams = layoutParams
            if (beat % beatsPerBar == 0) {
                denominator.isSelected = true
            }
            mTimeSignatureLayout?.addView(denominator)
        }
    }

    /**
     * Draws a vertical line for each division of every bar in the sequence, with wider lines at
     * bar starts. Example: division 4 in 3/4 gives 4*3/4 = 3 divisions per bar, so 4 bars give 12
     * lines spaced barTickCount*tickWidth/3 px apart.
     */
    private fun refreshDivisionsLayout() {
        if (activity == null) {
            return
        }
        val inflater = (requireActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                ?: return)
        val sequenceIndex: Int = mActivity?.midiProject?.editSequenceIndex
            ?: -1
        val channelNumber: Int = mActivity?.midiProject?.editChannelNumber
            ?: -1
        val sequence = mActivity?.midiProject?.editSequence
        val channel = mActivity?.midiProject?.getChannel(channelNumber)
        if (sequence == null || channel == null) {
            Log.d(
                "Volcano",
                "Volcano SequenceChordsFragment::refreshQuantizeLayout sequence is null sequenceIndex=$sequenceIndex channel=$channel"
            )
            return
        }
        val pattern = mActivity?.midiProject?.editPattern
        if (pattern == null) {
            Log.d(
                "Volcano",
                "Volcano SequenceChordsFragment::refreshNotesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channel"
            )
            return
        }

        // Division lines
        val divisionsPerBar = sequence.division * sequence.numerator / sequence.denominator
        val totalDivisions = sequence.numberOfBars * divisionsPerBar
        val divisionWidth = pattern.barTickCount * tickWidth / divisionsPerBar
        for (division in 0 until totalDivisions) {
            val divisionLine = inflater.inflate(
                R.layout.fragment_pattern_division_line,
                mTimeLinesLayout, false
            )

            // Define marginStart
            val layoutParams = divisionLine.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins(
                (division * divisionWidth + noteLabelWidth).toInt(),
                0,
                0,
                0
            )
            // Lines are 2 px wide, and lines at bar starts are 2*2+1 = 5 px.
            var width = 2
            if (division % divisionsPerBar == 0) {
                width *= 2
                width++
            }
            layoutParams.width = width
            // Height follows the chord layout, which has its size only after layout; before that
            // it is 0.
            layoutParams.height = mChordsLayout?.height ?: 0
            divisionLine.layoutParams = layoutParams
            mTimeLinesLayout?.addView(divisionLine)
        }
    }

    /**
     * Moves the selection highlight between chord buttons, records the tick, updates the delete
     * item and replaces the chord detail fragment. A position outside the current children, such
     * as -1, highlights nothing but still records the tick and loads the detail fragment.
     */
    private fun setSelectedChord(layoutPosition: Int, tick: Int, fillType: Int) {
        // Deselect previous chord
        if (mSelectedChordLayoutPosition >= 0 && mSelectedChordLayoutPosition < mChordsLayout?.childCount
                ?: 0
        ) {
            val chordLayout = mChordsLayout?.getChildAt(mSelectedChordLayoutPosition)
            chordLayout?.isSelected = false
        }

        // Select the chord
        mSelectedChordLayoutPosition = layoutPosition
        mSelectedChordTick = tick
        if (mSelectedChordLayoutPosition >= 0 && mSelectedChordLayoutPosition < mChordsLayout?.childCount
                ?: 0
        ) {
            val chordLayout = mChordsLayout?.getChildAt(mSelectedChordLayoutPosition)
            chordLayout?.isSelected = true
        }
        refreshMenu()
        // The detail fragment replaces whatever is in chordFragmentContainer, through the
        // activity's fragment manager under the tag sequence_chord_fragment. It fades in on entry
        // and fades out when popped.
        val fragmentManager = mActivity?.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(
            R.anim.fade_in, 0,
            0, R.anim.fade_out
        )
        if (fragmentTransaction != null) {
            val sequenceChordFragment: Fragment = SequenceChordFragment.newInstance(
                mActivity?.midiProject?.editSequenceIndex ?: -1, mSelectedChordTick, fillType
            )
            fragmentTransaction.replace(
                R.id.chordFragmentContainer, sequenceChordFragment,
                "sequence_chord_fragment"
            )?.commit()
        }
    }

    fun chordsUpdated() {}
    /**
     * The delete item is visible only while a chord tick is selected; before the menu exists this
     * does nothing.
     */
    private fun refreshMenu() {
        if (mMenu != null) {
            val actionRemoveChord = mMenu!!.findItem(R.id.action_delete_selected_chord)
            actionRemoveChord?.isVisible = mSelectedChordTick >= 0
        }
    }

    /**
     * Rebuilds the bar selector: child 0 is an All button and child i+1 stands for bar i, labelled
     * i+1.
     */
    private fun refreshBarsLayout() {
        if (activity == null) return
        mBarsLayout ?: return
        mBarsLayout!!.removeAllViews()
        val inflater = (requireActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                ?: return)
        val pattern = mActivity?.midiProject?.editPattern ?: return

        // "All" button
        val bar =
            inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
        val text = bar.findViewById<TextView>(R.id.text)
        text.text = getString(R.string.all)
        mBarsLayout?.addView(bar)
        for (i in 0 until pattern.numberOfBars) {
            val barLayout =
                inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
            val barText = barLayout.findViewById<TextView>(R.id.text)
            barText.text = (i + 1).toString()
            mBarsLayout?.addView(barLayout)
        }

        // Click listener
        for (childBarIndex in 0 until (mBarsLayout?.childCount ?: 0)) {
            // So child 0 maps to -1, meaning all bars, and child 3 maps to bar 2.
            val fBarIndex = childBarIndex - 1 // -1 for "All"
            mBarsLayout?.getChildAt(childBarIndex)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        setSelectedBar(fBarIndex, true)
                    }
                })
        }
        // Re-applies the stored selection without rebuilding the chords; it still recomputes the
        // display range.
        setSelectedBar(mSelectedBarIndex, false)
    }

    /**
     * Highlights the button for barIndex, with -1 meaning All at child 0, stores the index and
     * recomputes the display range; with refreshLayout set it also rebuilds chords and lines.
     */
    private fun setSelectedBar(barIndex: Int, refreshLayout: Boolean) {
        // Deselect all bars
        for (childIndex in 0 until (mBarsLayout?.childCount ?: 0)) {
            val barLayout = mBarsLayout?.getChildAt(childIndex) as ViewGroup?
            val floatingActionButton = barLayout?.findViewById<View>(R.id.floatingActionButton)
            floatingActionButton?.isSelected = false
        }

        // Select chosen bar
        if (barIndex < (mBarsLayout?.childCount ?: 0)) {
            // getChildAt returns null past the last child, so an index with no matching button
            // highlights nothing.
            val parent = mBarsLayout?.getChildAt(barIndex + 1) as ViewGroup?
            val floatingActionButton = parent?.findViewById<View>(R.id.floatingActionButton)
            floatingActionButton?.isSelected = true
        }
        val pattern = mActivity?.midiProject?.editPattern
        if (pattern != null) {
            mSelectedBarIndex = barIndex
            // Only indexes above the bar count reset here; calculateTickToDisplay also resets an
            // index equal to it.
            if (mSelectedBarIndex > pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }
            calculateTickToDisplay()
            if (refreshLayout) {
                initChordsViews()
                refreshLinesLayout()
                refreshDivisionsLayout()
            }
        }
    }

    /**
     * Changes the fill type for later chord edits and selections; it does not rebuild the views.
     */
    fun setFillType(fillType: Int) {
        mFillType = fillType
    }

    companion object {
        const val TAG = "sequence_chords_fragment"

        // the fragment initialization parameters, e.g. ARG_SEQUENCE_INDEX
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_FILL_TYPE = "fillType"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param sequenceIndex Sequence ID
         * @return A new instance of fragment SequenceChordsFragment.
         */
        fun newInstance(sequenceIndex: Int, fillType: Int): SequenceChordsFragment {
            // Both values go into the arguments bundle, which the framework keeps when it
            // re-creates the fragment.
            val fragment = SequenceChordsFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            args.putInt(ARG_FILL_TYPE, fillType)
            fragment.arguments = args
            return fragment
        }
    }
}
