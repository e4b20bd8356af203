/*
 * Lets the user fill the edited drum pattern on MIDI channel 9, the General MIDI percussion
 * channel, with one drum note repeated at a regular step interval across chosen bars, or clear
 * that note. onResume derives the bar and step sizes from the edit sequence (refreshVars), then
 * builds one tile per drum note and one row of step cells per bar. The step-start and
 * step-interval buttons, together with each bar's check box, change shared state that the
 * highlighted cells mirror. A tap on a tile writes notes with that same rule, a long press removes
 * the note, and both restart playback afterwards.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import java.util.ArrayList

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectPattern
import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.midi_project.MidiProjectTrack

/**
 * Dialog fragment whose state lives in the fields below, and the views are rebuilt from that state
 * on each resume.
 */
class FillDrumPatternFragment : AppCompatDialogFragment() {
    private var mainActivity: MainActivity? = null
    private var rootView: ViewGroup? = null

    /**
     * Ticks per bar, computed as resolution × numerator / denominator, so 96 in 3/4 gives 72.
     */
    private var barTicksCount: Int = 0
    private var division: Int = 0
    /**
     * Ticks per step, resolution / division with integer division, so 96 / 16 gives 6.
     */
    private var divisionStepTicksCount: Int = 0
    /**
     * Step cells per bar, possibly fractional: 72 / 6 gives 12.
     */
    private var barDivisionBeatsCount: Float = 0f
    /**
     * Steps per time-signature beat: 12 steps over a numerator of 3 gives 4.
     */
    private var mTimeSignatureBeatDivisionBeatsCount: Float = 0f
    /**
     * True only when both step counts above are whole numbers; beat labels and the warning depend
     * on it.
     */
    private var divisionCompatible: Boolean = false

    /**
     * One flag per bar of the edit sequence, where true means the bar is filled; refreshVars
     * recreates it with every bar set to true.
     */
    private var mBarsToFill: ArrayList<Boolean> = ArrayList()

    /**
     * Interval between filled steps. It is used as a modulo divisor, so onCreateView starts it at
     * 1 and the minus button never lowers it below 1.
     */
    private var steps: Int = 0
    /**
     * Zero-based index of the first filled step in each bar; it is shown to the user one-based.
     */
    private var stepStart: Int = 0

    /**
     * Shows the warning with the division and time signature when divisionCompatible is false and
     * hides it otherwise, so refreshVars must set that flag first.
     */
    private fun checkDivisionIsCompatible() {
        val midiProject = mainActivity?.midiProject
        val sequence = midiProject?.editSequence

        val divisionNotCompatibleTextView: TextView? = rootView?.findViewById(R.id.divisionNotCompatibleTextView)
        divisionNotCompatibleTextView?.text = getString(
                R.string.division_not_compatible_with_time_signature,
                this.division,
                sequence?.numerator,
                sequence?.denominator)
        divisionNotCompatibleTextView?.visibility = if (this.divisionCompatible) View.GONE else View.VISIBLE
    }

    /**
     * Removes every occurrence of the note on channel 9 from the edit pattern, redraws that row in
     * the pattern and grid fragments if they are attached, and shows a toast.
     */
    private fun clearPatternNote(noteValue :Int) {
        val midiProject = mainActivity?.midiProject
        val pattern = midiProject?.editPattern
        if (pattern != null) {
            pattern.clearNote(9, noteValue)
            val patternFragment: PatternFragment? = mainActivity?.supportFragmentManager?.findFragmentByTag("pattern_fragment") as PatternFragment?
            patternFragment?.refreshRowNotes(noteValue)
            val gridFragment: GridFragment? = mainActivity?.supportFragmentManager?.findFragmentByTag("grid_fragment") as GridFragment?
            gridFragment?.refreshRowNotes(noteValue)

            val toast = Toast.makeText(activity, getString(R.string.note_removed_from_pattern), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP or Gravity.START, 0, 0)
            toast.show()
        }

        // Playback restarts even when no pattern is being edited.
        mainActivity?.viewModel?.startPlaying(false, false)
    }

    /**
     * Rebuilds the step cells of one bar row, finding the row by child index, so the row must
     * already be added at position barIndex.
     */
    private fun createBarBeatsViews(barIndex: Int) {
        val inflater: LayoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val barLayout: ViewGroup? = rootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)?.getChildAt(barIndex) as ViewGroup?
        val beatsLayout: ViewGroup? = barLayout?.findViewById(R.id.beatsLayout)
        beatsLayout?.removeAllViews()
        // Gaps of 1 dp between cells and 5 dp before each beat, converted to pixels.
        val beatMargin: Int = ((1) * resources.displayMetrics.density).toInt()
        val beatFirstMargin: Int = ((5) * resources.displayMetrics.density).toInt()
        var beatNumber = 0
        // The beats count may be fractional, so the last partial beat gets a view too
        var i = 0
        while (i < barDivisionBeatsCount) {
            val beatTextView = inflater.inflate(R.layout.fragment_fill_drum_pattern_beat, beatsLayout, false) as TextView
            beatsLayout?.addView(beatTextView)
            // The i >= stepStart test is needed because Kotlin's % keeps the sign: with i 0,
            // stepStart 3 and steps 3, the expression (0-3)%3 is 0.
            if ((i-stepStart)%steps == 0 && i >= stepStart && mBarsToFill[barIndex]) {
                beatTextView.isSelected = true
            }
            val layoutParams: LinearLayout.LayoutParams = beatTextView.layoutParams as LinearLayout.LayoutParams
            layoutParams.marginStart = beatMargin
            // In 4/4 with division 16, cells 0, 4, 8 and 12 get the labels 1 to 4, and all but the
            // first of them get the wider gap.
            if (i%mTimeSignatureBeatDivisionBeatsCount == 0.0f && this.divisionCompatible) {
                beatNumber++
                beatTextView.text = beatNumber.toString()
                if (i > 0)
                    layoutParams.marginStart = beatFirstMargin
            }
            beatTextView.layoutParams = layoutParams
            i++
        }

        refreshBarBeatsInfo(barIndex)
    }

    /**
     * Inflates one bar row and binds its check box to the bar's flag, so toggling it changes that
     * flag and re-highlights only that bar.
     */
    private fun createBarLayout(barIndex: Int) {
        val inflater: LayoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val barsContainerLayout: ViewGroup? = rootView?.findViewById(R.id.barsRowsLayout)
        val barView: View = inflater.inflate(R.layout.fragment_fill_drum_pattern_bar_row, barsContainerLayout, false) as ViewGroup
        val checkBox: CheckBox = barView.findViewById(R.id.enableCheckBox)
        if (mBarsToFill[barIndex])
            checkBox.isChecked = true
        checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mBarsToFill[barIndex] = isChecked
                refreshBarBeatsInfo(barIndex)
            }
        })
        // The row is added before its cells are built because createBarBeatsViews looks it up with
        // getChildAt(barIndex).
        barsContainerLayout?.addView(barView)
        createBarBeatsViews(barIndex)
    }

    /**
     * Builds a tile for each drum note, group by group. The colour and image arrays are indexed by
     * MIDI note value, so they must cover every note value the groups return.
     */
    private fun createNotesViews() {
        val notesLayout: ViewGroup? = rootView?.findViewById(R.id.notesLayout)
        notesLayout?.removeAllViews()
        val notesColorArray: Array<String> = resources.getStringArray(R.array.gm_drum_note_color_array)
        val gmDrumNotesImagesIds: ArrayList<Int> = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
        val inflater: LayoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val groupsArray: Array<String> = resources.getStringArray(R.array.gm_drum_group_array)
        for (i in 0 until groupsArray.size) {
            for (drumNote in GeneralMidiStringsUtils.getDrumGroupNotes(resources, i)) {
                val view: View = inflater.inflate(R.layout.fragment_fill_drum_pattern_note, notesLayout, false)
                // The SRC filter mode replaces the background's pixels with the note's colour.
                view.background?.setColorFilter(Color.parseColor(notesColorArray[drumNote.noteValue]), PorterDuff.Mode.SRC)
                val textView: TextView? = view.findViewById(R.id.textView)
                textView?.text = drumNote.noteNameInitials
                val imageView: ImageView? = view.findViewById(R.id.imageView)
                imageView?.setImageResource(gmDrumNotesImagesIds[drumNote.noteValue])
                notesLayout?.addView(view)

                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        fill(drumNote.noteValue)
                    }
                })
                view.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        clearPatternNote(drumNote.noteValue)
                        return true
                    }
                })
            }
        }
    }

    /**
     * Walks every tick of the edit pattern and adds a one-step note at each selected step of each
     * flagged bar, then redraws that row in the pattern and grid views.
     */
    private fun fill(noteValue: Int) {
        val track: MidiProjectTrack? = mainActivity?.midiProject?.editTrack
        val pattern: MidiProjectPattern? = mainActivity?.midiProject?.editPattern
        if (track != null && pattern != null) {
            // Bar length here comes from the pattern rather than from barTicksCount: a 192-tick
            // pattern with 2 bars gives 96.
            val barTicks: Int = pattern.lengthInTick/pattern.numberOfBars
            var barIndex = 0
            var barBeatTick = 0
            for (tick in 0 until pattern.lengthInTick) {
                // Skipping tick 0 keeps the first bar at index 0, and with 96-tick bars, tick 96
                // moves to bar 1 and restarts the in-bar count.
                if (tick > 0 && (tick % barTicks) == 0) {
                    barIndex++
                    barBeatTick = 0
                }
                // Each pattern bar reads its flag by index from mBarsToFill, which refreshVars
                // sizes to the sequence's bar count.
                if (mBarsToFill[barIndex]) {
                    if (barBeatTick % divisionStepTicksCount == 0) {
                        val i: Int = tick/divisionStepTicksCount
                        val j: Int = barBeatTick/divisionStepTicksCount
                        // i counts steps from the pattern start and j counts them from the bar
                        // start, as the shown selection does, so the first stepStart steps of every
                        // bar are skipped. With 6-tick steps, steps 2 and stepStart 1, notes land
                        // on ticks 6, 18, 30, and so on.
                        if (j >= stepStart && (j-stepStart)%steps == 0) {
                            // The note uses the track's default velocity and ends one step later.
                            pattern.addNote(tick, 9, noteValue, track.defaultVelocity, tick + divisionStepTicksCount, 0)
                        }
                    }
                }
                barBeatTick++
            }

            val patternFragment = mainActivity?.supportFragmentManager?.findFragmentByTag("pattern_fragment") as PatternFragment?
            patternFragment?.refreshRowNotes(noteValue)
            val gridFragment: GridFragment? = mainActivity?.supportFragmentManager?.findFragmentByTag("grid_fragment") as GridFragment?
            gridFragment?.refreshRowNotes(noteValue)
        }
        mainActivity?.viewModel?.startPlaying(false, false)
    }

    /**
     * Wires the four step buttons. Calling setOnClickListener again on a later resume replaces the
     * earlier listeners.
     */
    private fun initInputsViews() {
        rootView?.findViewById<ImageButton>(R.id.stepStartMinusButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // stepStart stops at 0, while the plus buttons have no upper limit.
                if (stepStart > 0)
                    stepStart--

                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        rootView?.findViewById<ImageButton>(R.id.stepStartPlusButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stepStart++

                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        rootView?.findViewById<ImageButton>(R.id.stepMinusButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (steps > 1)
                    steps--

                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        rootView?.findViewById<ImageButton>(R.id.stepPlusButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                steps++

                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
    }

    /**
     * Re-applies the selection rule to the existing cells of one bar without rebuilding them, for
     * example with stepStart 1 and steps 3 the cells 1, 4, 7 and 10 are lit.
     */
    private fun refreshBarBeatsInfo(barIndex: Int) {
        val barLayout: ViewGroup? = rootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)?.getChildAt(barIndex) as ViewGroup?
        val beatsLayout: ViewGroup? = barLayout?.findViewById(R.id.beatsLayout)

        var i = 0
        while (i < barDivisionBeatsCount) {
            // getChildAt returns null for a missing cell, which the safe call skips.
            val beatView = beatsLayout?.getChildAt(i)
            val isSelected = (i-stepStart)%steps == 0 && i >= stepStart && mBarsToFill[barIndex]
            beatView?.isSelected = isSelected
            i++
        }
    }

    /**
     * Re-highlights every bar of the edit sequence after a change to stepStart or steps.
     */
    private fun refreshBarsBeatsInfo() {
        val midiProject = mainActivity?.midiProject
        val sequence = midiProject?.editSequence
        for (barIndex in 0 until (sequence?.numberOfBars ?: 0)) {
            refreshBarBeatsInfo(barIndex)
        }
    }

    private fun refreshSubtitleTextView() {
        val midiProject = mainActivity?.midiProject
        val sequence = midiProject?.editSequence
        // Without a label, the sequence is named by its one-based position, and a missing index
        // falls back to -1 and shows as 0.
        val sequenceLabel: String? = if (sequence?.label.isNullOrEmpty())
            getString(R.string.sequence_with_number, (mainActivity?.midiProject?.editSequenceIndex ?: -1) +1)
        else
            sequence?.label

        val subtitleTextView: TextView? = rootView?.findViewById(R.id.subtitleTextView)
        subtitleTextView?.text = sequenceLabel
    }

    private fun refreshTextViewsTexts() {
        rootView?.findViewById<TextView>(R.id.stepStartTextView)?.text = (stepStart + 1).toString()
        rootView?.findViewById<TextView>(R.id.stepTextView)?.text = steps.toString()
    }

    /**
     * Derives all timing fields from the edit sequence and resets the bar flags, so every caller
     * loses earlier check-box choices.
     */
    private fun refreshVars() {
        val midiProject: MidiProject? = mainActivity?.midiProject
        val sequence: MidiProjectSequence? = midiProject?.editSequence
        mBarsToFill = ArrayList()

        if (sequence != null) {
            while (mBarsToFill.size > sequence.numberOfBars)
                mBarsToFill.removeAt(mBarsToFill.size-1)
        }

        if (sequence != null) {
            // Adds one true flag per sequence bar to the new list.
            while (mBarsToFill.size < sequence.numberOfBars)
                mBarsToFill.add(true)
        }

        // Without a project, a resolution of 96 is assumed here and again on the step-size line
        // below.
        val resolution: Int = mainActivity?.midiProject?.resolution ?: 96

        barTicksCount = resolution * (sequence?.numerator ?: 1) / (sequence?.denominator ?: 1)
        division = sequence?.division ?: 16
        divisionStepTicksCount = (mainActivity?.midiProject?.resolution ?: 96) / (division)
        barDivisionBeatsCount = barTicksCount.toFloat()/divisionStepTicksCount.toFloat()
        mTimeSignatureBeatDivisionBeatsCount = barDivisionBeatsCount / (sequence?.numerator ?: 1)
        // With resolution 96, 4/4 and division 5, steps are 19 ticks and 96 / 19 is not whole, so
        // this flag becomes false.
        divisionCompatible = (barDivisionBeatsCount%1.0f == 0.0f && mTimeSignatureBeatDivisionBeatsCount%1.0f == 0.0f)

        checkDivisionIsCompatible()
    }

    // barsRowsLayout
    fun createBarsViews() {
        refreshVars()

        val barsContainerLayout: LinearLayout? = rootView?.findViewById(R.id.barsRowsLayout)
        barsContainerLayout?.removeAllViews()
        val midiProject: MidiProject? = mainActivity?.midiProject
        val sequence: MidiProjectSequence? = midiProject?.editSequence
        for (barIndex in 0 until (sequence?.numberOfBars ?: 0)) {
            createBarLayout(barIndex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's menu, with its division item, would not be shown.
        setHasOptionsMenu(true)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_fill_drum_pattern, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without a parent, and its root is kept for every later
        // findViewById.
        rootView = View.inflate(activity, R.layout.fragment_fill_drum_pattern, null) as ViewGroup

        // Each new view starts at the first step with an interval of 1, which fills every step.
        stepStart = 0
        steps = 1

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the division dialog for the edit sequence, passing -1 when no index is known.
            R.id.fragmentFillDrumPatternActionDivision -> {
                FragmentsUtils.showSequenceDivisionDialogFragment(mainActivity, mainActivity?.midiProject?.editSequenceIndex ?: -1)
                return true
            }
            else -> return false
        }
    }

    override fun onResume() {
        super.onResume()
        val title = getString(R.string.fill__verb)
        MainActivityToolbarUtils.refreshTitle(mainActivity, null, title)

        // The timing fields must be set before the labels and rows below are built;
        // createBarsViews recomputes them again.
        refreshVars()
        refreshSubtitleTextView()

        refreshTextViewsTexts()
        initInputsViews()

        createNotesViews()

        createBarsViews()
    }

    companion object {
        /**
         * String tag for this fragment, exposed as a static field to Java callers.
         */
        @JvmField val TAG = "fill_drum_pattern_fragment"

        fun newInstance(): FillDrumPatternFragment {
            return FillDrumPatternFragment()
        }
    }
}
