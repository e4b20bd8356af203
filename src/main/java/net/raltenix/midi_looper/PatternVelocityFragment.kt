/*
 * Displays the note-on velocities of the edit pattern as bars on a time grid and lets a finger
 * drag redraw them, for every note or for one drum note picked in a spinner. Drawing waits for
 * layout: onCreateView registers a global-layout listener on the notes layout, and once that
 * layout has a size the listener computes tickWidth and draws the bars, grid lines, scroll bar and
 * scroll offset. Touch events go to slide. It turns Y into a velocity from 0 to 127 and X into a
 * tick, writes that velocity into the matching note-ons and then rebuilds every bar. tickWidth,
 * noteValue and scrollPosition are shared by all drawing methods, so calculateTickWidth has to run
 * before them, as refreshAll and the layout listener do. The zoom buttons and the scroll bar store
 * gridEditorZoom and gridEditorPositionX in the edit sequence and then redraw.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import kotlin.math.roundToInt

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_looper.utils.MyColorUtils
import net.raltenix.midi_looper.views.ScrollBarView
import net.raltenix.midi_project.MidiProjectNoteOn

/**
 * Built through newInstance, which passes the note filter and the display tick range as arguments.
 */
class PatternVelocityFragment : Fragment() {

    /**
     * Set in onCreate from the hosting activity. Every project lookup goes through its
     * midiProject, and most methods return early or only log when it or the pattern is null.
     */
    private var mActivity: MainActivity? = null

    /**
     * Inclusive tick range that gets drawn. calculateTickToDisplay replaces the values read from
     * the arguments with the whole pattern, 0 to lengthInTick - 1, whenever a pattern exists.
     */
    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    /**
     * End minus start plus one, so a range of 0..383 gives 384.
     */
    private var mDisplayTicksCount = 0

    private var rootView: View? = null
    /**
     * Holds one inflated bar per paired note. Its height spans velocities 0 to 127, and it
     * receives the touches that slide handles.
     */
    private var mNotesMainLayout: RelativeLayout? = null
    /**
     * Fraction of horizontal scroll: 0 shows the pattern start, and 1 lines the content end up
     * with the right edge of the visible area.
     */
    private var scrollPosition: Float = 0F

    /**
     * Pixels per tick, set by calculateTickWidth. It is 0 while horizontalScrollLayout has no
     * measured width, and then every bar and grid line collapses to x = 0.
     */
    private var tickWidth: Float = 0F

    /**
     * MIDI note number chosen in the spinner, or -1 for all notes. It filters both the bars that
     * get drawn and the note-ons that slide rewrites.
     */
    private var noteValue: Int = -1

    /**
     * Set to 2 in onCreateView. onGlobalLayoutListener draws only while the value is 2.
     */
    private var mObserverType: Int = 0

    private var mLastSlideX: Float = -1F

    /**
     * Tick reached by the previous slide event. It is -1 at the start of a gesture, so the first
     * event of a drag only records its tick and writes nothing.
     */
    private var mLastSlideTick: Int = -1
    private var mLastSlideValue: Int = 127

    /**
     * Cached by calculateTickWidth and used for the content width in refreshScrollBarView and
     * refreshScrollableViewsPosition. It starts at 1.
     */
    private var patternLengthInTick = 1

    /**
     * Color strings for Color.parseColor and drum names, both indexed by MIDI note number.
     * drumNotesValuesSorted gives the order of the spinner entries.
     */
    private var drumNoteColorArray: Array<String> = arrayOf()
    private var drumNotesStrings: Array<String> = arrayOf()
    private var drumNotesValuesSorted= ArrayList<Int>()

    /**
     * Sets the range to the whole edit pattern: a pattern of 384 ticks gives 0..383 and a count of
     * 384. Without an activity or a pattern the fields keep their values.
     */
    private fun calculateTickToDisplay() {
        if (null == mActivity) {
            return
        }

        val pattern = mActivity?.midiProject?.editPattern
        if (pattern != null) {
            mDisplayStartTick = 0
            mDisplayEndTick = pattern.lengthInTick - 1

            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        }
    }

    /**
     * One bar of the pattern fills the visible width at zoom 1. With a width of 960 px, zoom 1 and
     * barTickCount 96, tickWidth is 10 px, and zoom 2 makes it 20 px. An early return leaves the
     * previous tickWidth in place.
     */
    private fun calculateTickWidth() {
        if (null == mActivity) {
            return
        }
        val project = mActivity?.midiProject
        if (project == null) {
            return
        }

        val pattern = project.editPattern
        if (pattern == null) {
            return
        }

        val gridEditorZoom = mActivity?.midiProject
            ?.editSequence?.gridEditorZoom ?: 1.0f

        patternLengthInTick = pattern.lengthInTick
        // Before layout the width is 0, so tickWidth is 0 until a later call after layout.
        tickWidth = (requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout)?.width?.toFloat()
            ?: 0F) * gridEditorZoom / pattern.barTickCount
    }

    /**
     * Position 0 means all notes, and position p above 0 maps to drumNotesValuesSorted[p - 1].
     * Each entry is formatted as the note number followed by its name.
     */
    private fun initKeySpinner() {
        val spinnerNamesList = ArrayList<String>()
        spinnerNamesList.add(getString(R.string.all_notes))

        for (i in drumNotesValuesSorted.indices) {
            val noteValue = drumNotesValuesSorted[i]
            var displayedString = drumNotesStrings[noteValue]
            if (noteValue < drumNotesStrings.size) {
                displayedString = drumNotesStrings[noteValue]
            }
            spinnerNamesList.add(
                getString(
                    R.string.separator_decimal_dot_space_string,
                    noteValue,
                    displayedString
                )
            )
        }

        // The adapter is rebuilt on every onResume, and the selection is restored from noteValue.
        val adapter = ArrayAdapter(
            mActivity!!,
            android.R.layout.simple_spinner_item, spinnerNamesList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.keySpinner).adapter = adapter
        // indexOf gives -1 when noteValue is -1 or missing from the list, so adding 1 selects "all
        // notes". A note found at index 3 selects position 4.
        requireView().findViewById<Spinner>(R.id.keySpinner).setSelection(drumNotesValuesSorted.indexOf(noteValue) + 1)

        requireView().findViewById<Spinner>(R.id.keySpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long
                ) {
                    // Maps the position back to a note number, then redraws the bars under the new
                    // filter.
                    noteValue = if (position > 0) drumNotesValuesSorted[position - 1] else -1
                    initNotesLayout()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
    }

    /**
     * Pairs each note-on with a later note-off of the same note value and draws one bar per pair.
     * The first pass queues the note-ons per note value in tick order, and the second pass walks
     * the note-offs and takes the oldest queued note-on. For example, an on at tick 0 and an off
     * at tick 24 make a bar 24 ticks wide starting at x = 0.
     */
    private fun initNotesLayout() {
        val pattern = mActivity?.midiProject?.editPattern
        if (pattern == null) {
            Log.d("Volcano", "Volcano PatternVelocityFragment::refreshNotesLayout() pattern is null")
        }

        val inflater: LayoutInflater? =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
        val trackIndex = mActivity?.midiProject?.editTrackIndex ?: -1

        val track = mActivity?.midiProject?.getTrack(trackIndex)
        if (track == null) {
            Log.d("Volcano", "Volcano PatternVelocityFragment::refreshNotesLayout() track is null")
        }
        val channel = track?.channelNumber ?: -1

        // One FIFO list per MIDI note number from 0 to 127, indexed by noteOn.value.
        val tickIndexOn = ArrayList<ArrayList<MyNoteOn>>()
        for (i in 0..127) {
            tickIndexOn.add(ArrayList())
        }

        // Each call rebuilds every bar from scratch.
        mNotesMainLayout?.removeAllViews()
        var drawnBarsCount = 0
        // Appends in ascending tick order, so index 0 of each list is always the earliest pending
        // note-on.
        for (t in mDisplayStartTick..mDisplayEndTick) {
            val tick = pattern?.getTick(t)
            if (tick != null) {
                for (j in tick.notesOn.indices) {
                    val noteOn = tick.notesOn[j]
                    if (noteOn.value == noteValue || noteValue == -1) {
                        tickIndexOn[noteOn.value].add(MyNoteOn(noteOn, t))
                    }
                }
            }
        }

        // Starts one tick after the display start and runs to lengthInTick - 1. A note-off at tick
        // t closes the oldest queued on, even when that on lies after t.
        for (t in mDisplayStartTick + 1 until (pattern?.lengthInTick ?: 0)) {
            val tick = pattern?.getTick(t)
            if (tick != null) {
                for (j in tick.notesOff.indices) {
                    val noteOff = tick.notesOff[j]
                    if (noteOff.value == noteValue || noteValue == -1) {
                        // A note-off with no pending note-on of the same value draws nothing.
                        if (tickIndexOn[noteOff.value].size > 0) {
                            val onTick = tickIndexOn[noteOff.value][0].tick
                            val noteOn = tickIndexOn[noteOff.value][0].noteOn

                            val noteOnTickOnDisplay = onTick - mDisplayStartTick
                            // Negative when the paired note-on lies after t. The minimum-width
                            // rule below then sets the bar to three ticks.
                            val durationInTick = t - onTick

                            val velocityLayout = inflater?.inflate(
                                R.layout.fragment_pattern_velocity_note,
                                mNotesMainLayout,
                                false
                            ) as RelativeLayout
                            val lp = velocityLayout.layoutParams as RelativeLayout.LayoutParams
                            // The left margin places the bar at the note-on: tick 48 at 10 px
                            // gives 480 px.
                            lp.setMargins(
                                (noteOnTickOnDisplay * tickWidth).toInt(),
                                0,
                                0,
                                0
                            )
                            lp.width = (durationInTick * tickWidth).toInt()
                            // Short notes are widened to three ticks. tickWidth is truncated
                            // before the multiplication, so 2.5 px gives 6 px, not 7.5.
                            if (lp.width.toFloat() < tickWidth * 3) {
                                lp.width = tickWidth.toInt() * 3
                            }
                            velocityLayout.layoutParams = lp
                            velocityLayout.minimumWidth = lp.width
                            // Top padding leaves a colored height proportional to velocity, using
                            // integer arithmetic. At a height of 254, velocity 127 gives padding 0
                            // and velocity 64 gives 254 * 63 / 127 = 126.
                            velocityLayout.setPadding(0, mNotesMainLayout!!.height * (127 - noteOn.velocity) / 127,0, 0)

                            val velocityView = velocityLayout.findViewById<RelativeLayout>(R.id.velocityLayout)
                            // The fill color comes from the note number. A lightened copy forms
                            // the middle stop of a three-stop vertical gradient.
                            val fillColor = Color.parseColor(drumNoteColorArray[noteOn.value])
                            val strokeColor = MyColorUtils.lighten(fillColor, 0.25f)
                            // One dp rounded to pixels: a density of 2.75 gives 3.25, truncated to
                            // 3.
                            val strokeWidth = (1 * resources.displayMetrics.density + 0.5f).toInt()

                            val gd = GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                intArrayOf(fillColor, strokeColor, fillColor)
                            )
                            gd.cornerRadius = 2f
                            gd.setStroke(strokeWidth, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
                            velocityView.background = gd

                            mNotesMainLayout?.addView(velocityLayout)

                            // Removes the used note-on so the next note-off of this value pairs
                            // with the next one.
                            tickIndexOn[noteOff.value].removeAt(0)
                            drawnBarsCount++
                        }
                    }
                }
            } else {
                // Reached when getTick returns null for a tick inside the pattern length.
                Log.e(
                    "Volcano",
                    "Volcano PatternVelocityFragment::refreshNotesLayout tick IS NULL " +
                            "sequenceIndex=" + sequenceIndex + " channelIndex=" + channel + " tickIndex=" + t + ", patternTicksCount(): " + pattern?.lengthInTick
                )
            }
        }

        // drawnBarsCount counts drawn bars. When it is zero the notes layout is hidden and the "no
        // note" text is shown instead.
        mNotesMainLayout?.visibility = if (drawnBarsCount == 0) View.GONE else View.VISIBLE
        rootView?.findViewById<TextView>(R.id.noNoteTextView)?.visibility =
            if (drawnBarsCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Fills timeSignatureLayout with one marker per beat across all bars of the edit sequence.
     * Each marker that starts a bar is selected and labelled with its 1-based bar number, and the
     * other markers carry no text.
     */
    private fun refreshDenominatorLinesLayout() {
        if (null == mActivity) {
            return
        }
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            val channelIndex = mActivity?.midiProject?.editTrack?.channelNumber ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)

            // Cleared here because refreshLinesLayout clears only timeLinesLayout.
            requireView().findViewById<RelativeLayout>(R.id.timeSignatureLayout)?.removeAllViews()

            if (sequence != null) {
                val pattern = mActivity?.midiProject?.editPattern
                if (pattern != null) {
                    // For 4/4 over 2 bars this is 4 * 2 = 8 markers.
                    val denominatorTotal = sequence.numerator * sequence.numberOfBars
                    val numerator = sequence.numerator

                    // Spreads the markers evenly over the pattern's pixel width: 10 px * 768 ticks
                    // / 8 = 960 px apart.
                    val lineWidth = tickWidth * pattern.lengthInTick / denominatorTotal
                    val dimensionStart: Float = mActivity?.resources?.getDimension(R.dimen.pattern_denominator_margin_start) ?: 0f
                    // getDimension already returns pixels, and COMPLEX_UNIT_PX returns the value
                    // unchanged, so this is the start offset in pixels.
                    val dimensionStartAsPixel = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX,
                        dimensionStart,
                        mActivity!!.resources.displayMetrics
                    )

                    for (i in 0 until denominatorTotal) {
                        val denominatorMarkerLayout = inflater.inflate(
                            R.layout.fragment_grid_denominator,
                            requireView().findViewById<RelativeLayout>(R.id.timeSignatureLayout),
                            false
                        ) as TextView

                        val lp = denominatorMarkerLayout.layoutParams as RelativeLayout.LayoutParams?

                        lp?.setMargins(
                            (i * lineWidth + dimensionStartAsPixel).toInt(),
                            0,
                            0,
                            0
                        )
                        if (lp != null) {
                            denominatorMarkerLayout.layoutParams = lp
                        }

                        // Index 0 of every group of numerator markers starts a bar. With numerator
                        // 4, i = 4 is labelled "2".
                        if ((i % numerator) == 0) {
                            denominatorMarkerLayout.setSelected(true)
                            denominatorMarkerLayout.text = (1 + (i / numerator)).toString()
                        }
                        else {
                            denominatorMarkerLayout.text = null
                        }

                        requireView().findViewById<RelativeLayout>(R.id.timeSignatureLayout)
                            ?.addView(denominatorMarkerLayout)
                    }
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano PatternVelocityFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channelIndex"
                    )
                }
            } else {
                Log.d(
                    "Volcano",
                    "Volcano PatternVelocityFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=$sequenceIndex channel=$channelIndex"
                )
            }
        }
    }

    /**
     * Adds one vertical line per tick position into timeLinesLayout. It uses a bar-line layout at
     * each bar start, a beat-line layout at each beat and a plain line elsewhere. It draws only
     * when the sequence, the channel and the pattern all exist.
     */
    private fun refreshQuantizeLayout() {
        if (activity == null) {
            return
        }
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            val channelIndex = mActivity?.midiProject?.editTrack?.channelNumber ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)
            val channel = mActivity?.midiProject?.getChannel(channelIndex)
            if (sequence != null && channel != null) {
                val pattern = mActivity?.midiProject?.editPattern
                if (pattern != null) {
                    // Integer ticks per bar: division 96 in 4/4 gives 96, and in 6/8 gives 72.
                    val barTickCount = sequence.division * sequence.numerator / sequence.denominator
                    // Ticks per beat, kept at least 1 so the modulo below never divides by zero.
                    // For example, 96 / 4 = 24, while division 2 with denominator 4 gives 0,
                    // raised to 1.
                    val beatTickCount = if (sequence.division / sequence.denominator > 0) sequence.division / sequence.denominator else 1
                    // Pixel spacing of one grid tick, scaled so that the grid ticks of all bars
                    // span the pattern's pixel width.
                    val lineWidth = tickWidth * pattern.lengthInTick / (barTickCount * sequence.numberOfBars)
                    // Starts at 1 and stops before the last tick, so no line is drawn at either
                    // edge.
                    for (i in 1 until barTickCount * sequence.numberOfBars) {
                        // The bar test comes first, so a bar start that is also a beat gets the
                        // bar-line layout.
                        val lineLayout = when {
                            i % barTickCount == 0 -> {
                                inflater.inflate(
                                    R.layout.fragment_grid_division_line_bar,
                                    requireView().findViewById<RelativeLayout>(R.id.timeLinesLayout), false
                                )
                            }
                            i % beatTickCount == 0 -> {
                                inflater.inflate(
                                    R.layout.fragment_grid_division_line_beat,
                                    requireView().findViewById<RelativeLayout>(R.id.timeLinesLayout), false
                                )
                            }
                            else -> {
                                inflater.inflate(
                                    R.layout.fragment_grid_division_line,
                                    requireView().findViewById<RelativeLayout>(R.id.timeLinesLayout), false
                                )
                            }
                        }
                        val lp = lineLayout.layoutParams as RelativeLayout.LayoutParams?
                        lp?.setMargins(
                            (i * lineWidth - (lp.width / 2)).toInt(),
                            0,
                            0,
                            0
                        )
                        if (lp != null) {
                            lineLayout.layoutParams = lp
                        }

                        requireView().findViewById<RelativeLayout>(R.id.timeLinesLayout)?.addView(lineLayout)
                    }
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano PatternVelocityFragment::refreshNotesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channel"
                    )
                }
            } else {
                Log.d(
                    "Volcano",
                    "Volcano PatternVelocityFragment::refreshQuantizeLayout sequence is null sequenceIndex=$sequenceIndex channel=$channel"
                )
            }
        }
    }

    /**
     * Shows the scroll bar only when the content is wider than the visible area. Zoom 2 on a 960
     * px view gives 1920 px of content, so the bar shows.
     */
    private fun refreshScrollBarView() {
        val sequenceContentWidth = (tickWidth * patternLengthInTick).toInt()

        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.setViewsWidth(
            requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout).width,
            sequenceContentWidth
        )

        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.visibility =
            if (sequenceContentWidth > requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout).width) View.VISIBLE else View.GONE
    }

    private fun refreshScrollableViewsPosition() {
        refreshScrollableViewsPosition(scrollPosition)
    }

    /**
     * Moves the tick progress and the bars together through the same negative left padding on both
     * layouts, and stores the fraction for later redraws.
     */
    private fun refreshScrollableViewsPosition(scrollPosition: Float) {
        this.scrollPosition = scrollPosition

        val sequenceContentWidth = patternLengthInTick * tickWidth

        // Content 1920 px, visible 960 px and position 0.5 give -480. Content narrower than the
        // view gives a positive offset: 800 px at 0.5 gives +80.
        val scrollStartX =
            -(sequenceContentWidth - requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout).width) * scrollPosition

        requireView().findViewById<RelativeLayout>(R.id.progressLayout).setPadding(scrollStartX.toInt(), 0, 0, 0)
        requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout).setPadding(scrollStartX.toInt(), 0, 0, 0)
    }

    /**
     * Stretches the progress container to the whole pattern's pixel width, falling back to one
     * tick when there is no pattern.
     */
    private fun refreshTickLayout() {
        val tickProgressBarContainer = requireView().findViewById<RelativeLayout>(R.id.tickProgressBarContainer)
        tickProgressBarContainer?.layoutParams?.apply {
            width = (tickWidth * (mActivity?.midiProject?.editPattern?.lengthInTick ?: 1)).roundToInt()
        }
    }

    private fun refreshTitleViews() {
        val sequence = mActivity?.midiProject?.getSequence(mActivity?.midiProject?.editSequenceIndex ?: -1)

        // Builds "sequence label - velocity". The drum name is added only when a single note is
        // selected.
        var screenDescription = getString(R.string.separator_string_dash_string, sequence?.label ?: "", getString(R.string.velocity))
        if (noteValue >= 0) {
            val drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
            screenDescription = getString(R.string.separator_string_dash_string, screenDescription, if (noteValue in 0 until drumNotesStrings.size) drumNotesStrings[noteValue] else null)
        }
        MainActivityToolbarUtils.refreshTitle(mActivity, null, screenDescription)
    }

    /**
     * Writes dstValue into every note-on of that tick that matches the filter. With noteValue -1,
     * all notes on the tick get the same velocity. A missing pattern or tick changes nothing.
     */
    private fun setTickValue(tickIndex: Int, dstValue: Int) {
        val pattern = mActivity?.midiProject?.editPattern

        val tick = pattern?.getTick(tickIndex)
        val notesOn = tick?.notesOn ?: ArrayList()
        for (noteOn in notesOn) {
            if (noteOn.value == noteValue || noteValue == -1) {
                noteOn.velocity = dstValue
            }
        }
    }

    private fun slide(eventX: Float, eventY: Float) {
        var screenX = eventX
        // Touches within the first 1/25 of the width snap to the pattern start. That width is
        // divided as an integer, so 1000 px gives 40 px.
        if (screenX < mNotesMainLayout!!.width / 25) {
            screenX = 0F
        }
        // Top maps to 127 and bottom to 0. At a height of 254, y = 127 gives 63. The clamps handle
        // touch coordinates outside the view.
        var value = (127.0 - eventY * 127.0 / mNotesMainLayout!!.height).toInt()
        if (value < 0) value = 0
        if (value > 127) value = 127
        // At 10 px per tick, x = 255 gives tick 25.
        val tick = mDisplayStartTick + (screenX / tickWidth).toInt()

        // Every tick between the previous event and this one gets the value, in either direction,
        // so a fast drag leaves no tick unchanged.
        if (mLastSlideTick >= 0) {
            if (mLastSlideTick <= tick) {
                for (t in mLastSlideTick..tick) {
                    setTickValue(t, value)
                }
            }
            else if (mLastSlideTick >= tick){
                for (t in mLastSlideTick downTo tick) {
                    setTickValue(t, value)
                }
            }
        }
        mLastSlideTick = tick
        mLastSlideValue = value

        // Every touch event rebuilds all bars so the drawn heights follow the new velocities.
        initNotesLayout()
        mLastSlideX = screenX
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getInt returns 0 for a missing key, so noteValue becomes -1 only when it is
        // passed explicitly.
        mActivity = activity as MainActivity?
        noteValue = arguments?.getInt(ARG_NOTE_VALUE) ?: noteValue

        mDisplayStartTick = arguments?.getInt(ARG_DISPLAY_START_TICK) ?: mDisplayStartTick
        mDisplayEndTick = arguments?.getInt(ARG_DISPLAY_END_TICK) ?: mDisplayEndTick

        drumNoteColorArray = resources.getStringArray(R.array.gm_drum_note_color_array)
        drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    /**
     * Removes itself before drawing, so each registration draws once. tickWidth is computed first
     * because every drawing step below depends on it.
     */
    private var onGlobalLayoutListener =  object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (mObserverType == 2) {
                mNotesMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                calculateTickWidth()

                initNotesLayout()
                refreshLinesLayout()

                refreshScrollBarView()
                refreshScrollableViewsPosition()
            }
            else {
                Log.d("Volcano", "Volcano PatternVelocityFragment::onGlobalLayout already ended $mObserverType width=${mNotesMainLayout!!.width}, height${mNotesMainLayout!!.height}")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // calculateTickToDisplay runs right after inflation, so the argument range is already
        // replaced when a pattern exists.
        rootView = View.inflate(context, R.layout.fragment_pattern_velocity, null)

        calculateTickToDisplay()

        mNotesMainLayout = rootView?.findViewById<RelativeLayout>(R.id.notesLayout)
        // Set before the listener is added so that the first layout pass draws.
        mObserverType = 2

        mNotesMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalLayoutListener)
        // Every event, including DOWN and UP, reaches slide. Returning true keeps the later MOVE
        // and UP events coming to this view.
        mNotesMainLayout?.setOnTouchListener { v, event ->

            val eventX = event.x
            val eventY = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Start of a new slide
                    mLastSlideTick = -1
                    mLastSlideX = -1f
                }
                MotionEvent.ACTION_UP -> {
                    // Fires the view's click handling for accessibility when the finger lifts.
                    v.performClick()
                }
            }

            slide(eventX, eventY)

            true // Consume event
        }

        return rootView
    }

    /**
     * If the view is not laid out yet, tickWidth becomes 0 here and the layout listener later
     * recomputes it and redraws.
     */
    override fun onResume() {
        super.onResume()
        calculateTickWidth()
        refreshTitleViews()
        refreshScrollBarView()
        refreshScrollableViewsPosition()
        initKeySpinner()
    }

    override fun onStart() {
        super.onStart()

        val pattern = mActivity?.midiProject?.editPattern

        if (pattern != null) {
            // A negative end tick, as passed to newInstance, becomes the pattern length.
            if (mDisplayEndTick < 0) {
                mDisplayEndTick = pattern.lengthInTick
            }
        } else {
            Log.d("Volcano", "Volcano PatternVelocityFragment::onCreate() pattern IS NULL")
        }

        mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1

        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.setCaptionPosition(
            mActivity?.midiProject?.editSequence?.gridEditorPositionX ?: 0F
        )

        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.setOnChange(object  :
            ScrollBarView.OnChangeListener {
            override fun OnChange(position: Float) {
                mActivity?.midiProject?.editSequence?.gridEditorPositionX = position
                refreshScrollableViewsPosition(
                    mActivity?.midiProject?.editSequence?.gridEditorPositionX ?: 0F
                )
            }
        })

        requireView().findViewById<ImageButton>(R.id.zoomMinusImageButton)?.setOnClickListener {
            var zoom = mActivity?.midiProject?.editSequence?.gridEditorZoom ?: 1.0f
            // Above 1 the zoom steps down by 0.25, and at or below 1 it halves: 1.25 becomes 1.0,
            // then 0.5, then 0.25. There is no lower bound.
            zoom = if (zoom > 1.0f) {
                zoom - 0.25f
            } else {
                zoom / 2
            }
            mActivity?.midiProject?.editSequence?.gridEditorZoom = zoom
            refreshAll()
        }

        TooltipCompat.setTooltipText(
            requireView().findViewById<ImageButton>(R.id.zoomMinusImageButton),
            requireView().findViewById<ImageButton>(R.id.zoomMinusImageButton)?.contentDescription
        )

        requireView().findViewById<ImageButton>(R.id.zoomPlusImageButton)?.setOnClickListener {
            var zoom = mActivity?.midiProject?.editSequence?.gridEditorZoom ?: 1.0f
            // At or above 1 the zoom steps up by 0.25, and below 1 it doubles: 0.25 becomes 0.5,
            // then 1.0, then 1.25, which mirrors the minus button.
            zoom = if (zoom >= 1.0f) {
                zoom + 0.25f
            } else {
                zoom * 2
            }
            mActivity?.midiProject?.editSequence?.gridEditorZoom = zoom
            refreshAll()
        }

        TooltipCompat.setTooltipText(
            requireView().findViewById<ImageButton>(R.id.zoomPlusImageButton),
            requireView().findViewById<ImageButton>(R.id.zoomPlusImageButton)?.contentDescription
        )

        refreshTitleViews()

        // Waits until the scroll bar has a nonzero width, then sizes it once and removes itself.
        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.width != 0) {
                    requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.viewTreeObserver?.removeOnGlobalLayoutListener(
                        this
                    )
                    refreshScrollBarView()
                }
            }
        })
    }

    /**
     * Clears timeLinesLayout first because refreshQuantizeLayout only appends.
     */
    fun refreshLinesLayout() {
        requireView().findViewById<RelativeLayout>(R.id.timeLinesLayout)?.removeAllViews()
        refreshDenominatorLinesLayout()
        refreshQuantizeLayout()
    }


    /**
     * Sets the progress container to the playback position in pixels: tick 48 at 10 px gives 480
     * px. It does nothing when the view is gone.
     */
    fun refreshTickLayoutPosition(sequenceTickIndex: Int) {
        view ?: return
        val lp = requireView().findViewById<RelativeLayout>(R.id.tickProgressBarContainer)?.layoutParams as RelativeLayout.LayoutParams?
        lp?.width = (sequenceTickIndex * tickWidth).roundToInt()
        requireView().findViewById<RelativeLayout>(R.id.tickProgressBarContainer)?.layoutParams = lp
    }

    /**
     * The range and tickWidth are recomputed before any drawing, because every later step reads
     * them.
     */
    fun refreshAll() {
        view ?: return
        calculateTickToDisplay()
        calculateTickWidth()
        refreshTickLayout()
        initNotesLayout()
        refreshLinesLayout()
        refreshScrollBarView()
        refreshScrollableViewsPosition()
    }

    /**
     * Keeps the tick where a note-on was found, since the note-on alone does not carry it and the
     * bar needs it for position and duration.
     */
    inner class MyNoteOn(var noteOn: MidiProjectNoteOn, var tick: Int)
    companion object {
        const val TAG = "pattern_velocity_dialog_fragment"

        private const val ARG_NOTE_VALUE = "noteValue"
        private const val ARG_DISPLAY_START_TICK = "displayStartTick"
        private const val ARG_DISPLAY_END_TICK = "displayEndTick"

        /**
         * Pass -1 as noteValue for all notes, and a negative displayEndTick to let onStart use the
         * pattern length.
         */
        fun newInstance(noteValue: Int, displayStartTick: Int, displayEndTick: Int,
        ) = PatternVelocityFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_NOTE_VALUE, noteValue)
                putInt(ARG_DISPLAY_START_TICK, displayStartTick)
                putInt(ARG_DISPLAY_END_TICK, displayEndTick)
            }
        }
    }
}
