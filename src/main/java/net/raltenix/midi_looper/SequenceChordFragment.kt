/*
 * Shows and edits one chord of a sequence, chosen by a sequence index and a tick passed as
 * fragment arguments. onCreate looks the chord up in the main activity's project, and each onStart
 * rebuilds four groups of controls: octave buttons, twelve root-note buttons, twelve interval
 * toggles, and buttons for the chords found in the project scale. Every click handler changes the
 * chord, refreshes the affected labels and selection states here, then finds the chord list
 * fragment by its tag and tells it the chords changed. The refresh methods expect the layouts to
 * have been filled by the matching init method first.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import net.raltenix.androidmusicscaletool.MusicScaleTool
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumModes
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.midi_project.MidiProjectChord

class SequenceChordFragment : Fragment() {

    // Essentielle

    private var mainActivity : MainActivity? = null

    /**
     * Stays -1 only when no arguments bundle exists; with a bundle lacking the key, getInt gives
     * 0.
     */
    private var sequenceIndex: Int = -1
    /**
     * A negative tick hides the whole view in initViews.
     */
    private var mTick: Int = -1

    private var mRootView : View? = null

    /**
     * Stays null when the sequence index is negative or the lookup fails, and every init and
     * refresh step then does nothing for the chord controls.
     */
    private var mChord : MidiProjectChord? = null

    /**
     * Folds any intervals into a 12-slot pitch-class mask: -3 is raised to 9, 14 becomes 2, and
     * duplicates simply set the same slot again. An empty array gives all false.
     */
    private fun getIntervalsBoolean(intervals : IntArray) : BooleanArray {
        val intervalsBooleans = BooleanArray(12)
        for (i in intervals.indices) {
            var interval = intervals[i]
            while (interval < 0) {
                interval += 12
            }
            interval %= 12
            intervalsBooleans[interval] = true
        }
        return intervalsBooleans
    }

    // Views manipulation

    private fun initInputsViews() {
        // Each click moves the root by one octave (12 semitones), so a root of 60 becomes 48 and
        // the octave label drops from 5 to 4.
        requireView().findViewById<AppCompatImageButton>(R.id.rootNoteOctaveMinusButton)?.setOnClickListener {
            if (mChord != null) {
                mChord?.root = mChord!!.root - 12
                refreshRootNoteOctaveView()

                // If the chord list fragment is not currently attached under this tag, the cast
                // yields null and it is not notified.
                val sequenceChordsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                sequenceChordsFragment?.chordsUpdated()
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.rootNoteOctavePlusButton)?.setOnClickListener {
            if (mChord != null) {
                mChord?.root = mChord!!.root + 12
                refreshRootNoteOctaveView()

                val sequenceChordsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                sequenceChordsFragment?.chordsUpdated()
            }
        }

        // Init refresh
        refreshRootNoteOctaveView()
    }

    private fun initIntervalsViews() {
        // Cleared first because onStart runs again after the fragment returns to the foreground,
        // and buttons would otherwise pile up.
        requireView().findViewById<LinearLayout>(R.id.intervalsLayout)?.removeAllViews()
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (mChord != null) {
            for (i in 0..11) {
                val button = inflater.inflate(R.layout.fragment_sequence_chord_interval, requireView().findViewById<LinearLayout>(R.id.intervalsLayout), false)

                requireView().findViewById<LinearLayout>(R.id.intervalsLayout)?.addView(button)

                // The index i captured here is the interval in semitones that this button toggles,
                // matching the order refreshIntervalsViews labels them in.
                button.setOnClickListener {
                    mChord?.toggleInterval(i)

                    refreshIntervalsViews()

                    val sequenceChordsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                    sequenceChordsFragment?.refreshChordsViewsInfo()
                    sequenceChordsFragment?.chordsUpdated()
                }
            }

            // Init refresh
            refreshIntervalsViews()
        }
    }

    private fun initProjectScaleChordsViews() {
        // Calcul de toutes les chords contenues dans la scale
        val scaleRootNote = mainActivity?.midiProject?.scaleRootNote ?: 0
        // Each scale interval is shifted by the project root note so the mask built below holds
        // absolute pitch classes rather than offsets from the root.
        val scaleIntervals = (mainActivity?.midiProject?.scaleIntervals?.toIntArray() ?: IntArray(0))
        for (i in scaleIntervals.indices) {
            scaleIntervals[i] += scaleRootNote
        }
        // Asks the scale tool for every scale whose notes fit inside the project scale; only those
        // flagged as chords get a button.
        val projectScaleChords = MusicScaleTool.getScalesContainedInNotes(getIntervalsBoolean(scaleIntervals))

        // Views creation
        requireView().findViewById<LinearLayout>(R.id.projectScaleChordsLayout)?.removeAllViews()
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (mChord != null) {
            for (chord in projectScaleChords) {
                if(chord.isChord) {
                    val button = inflater.inflate(
                        R.layout.fragment_sequence_chord_scale_chord,
                        requireView().findViewById<LinearLayout>(R.id.projectScaleChordsLayout),
                        false
                    ) as Button
                    requireView().findViewById<LinearLayout>(R.id.projectScaleChordsLayout)
                        ?.addView(button)
                    // The chord's short label template is filled with the name of its root pitch
                    // class.
                    button.text = String.format(
                        chord.templateLabelShort,
                        MusicScaleToolEnumNote.values()[chord.rootNote % 12].title
                    )

                    // Copied into locals so each click handler keeps the values of its own chord.
                    val rootNoteValue = chord.rootNote % 12
                    val chordIntervals = chord.intervals
                    button.setOnClickListener {
                        // Keeps the current octave and swaps only the pitch class: a root of 50
                        // with rootNoteValue 7 gives 50 - 2 + 7 = 55.
                        mChord?.root = mChord!!.root - mChord!!.root % 12 + rootNoteValue
                        mChord?.setIntervals(chordIntervals)

                        refreshRootNoteViews()
                        refreshRootNoteOctaveView()

                        val sequenceChordsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                        sequenceChordsFragment?.refreshChordsViewsInfo()
                        sequenceChordsFragment?.chordsUpdated()
                    }
                }
            }

            // Init refresh
            refreshProjectScaleChordsViews()
        }
    }

    private fun initRootNoteViews() {
        requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)?.removeAllViews()
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (mChord != null) {
            for (i in 0..11) {
                val button = inflater.inflate(R.layout.fragment_sequence_chord_note, requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout), false)

                requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)?.addView(button)

                button.setOnClickListener {
                    // Unlike the other handlers, the new root is written through the project by
                    // tick; it keeps the octave of the current root and sets its pitch class to i.
                    mainActivity?.midiProject?.setChordSequenceChordRoot(
                        mTick,
                        mChord!!.root - mChord!!.root % 12 + i
                    )
                    refreshRootNoteViews()
                    refreshRootNoteOctaveView()

                    val sequenceChordsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                    sequenceChordsFragment?.refreshChordsViewsInfo()
                    sequenceChordsFragment?.chordsUpdated()
                }
            }

            // Init refresh
            refreshRootNoteViews()
        }
    }

    /**
     * Order matters only in that each init clears and refills its own layout before its first
     * refresh.
     */
    private fun initViews() {
        // Visibility
        mRootView?.visibility = if(mTick >= 0) View.VISIBLE else View.GONE

        initInputsViews()
        initRootNoteViews()
        initIntervalsViews()
        initProjectScaleChordsViews()
    }

    private fun refreshRootNoteViews() {
        if (mChord != null) {
            // childIndex follows i one to one; the bound check skips labels when the layout holds
            // fewer than twelve children.
            var childIndex = 0
            for(i in 0..11) {
                if (childIndex < requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)!!.childCount) {
                    // The cast requires the inflated note layout to be a Button.
                    val child = requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)?.getChildAt(childIndex) as Button
                    child.text = MusicScaleToolEnumNote.values()[i % 12].title
                    // Exactly one button is selected, the one whose pitch class equals the root's.
                    child.isSelected = (i % 12) == (mChord!!.root % 12)
                }
                childIndex++
            }
        }
    }

    private fun refreshRootNoteOctaveView() {
        if (mChord != null) {
            val child = requireView().findViewById<TextView>(R.id.rootNoteOctaveTextView)
            // Integer division gives the octave number, for example 64 / 12 = 5.
            child?.text = (mChord!!.root / 12).toString()
        }
    }

    private fun refreshIntervalsViews() {
        if (mChord != null) {
            var childIndex = 0
            for(i in 0..11) {
                if (childIndex < requireView().findViewById<LinearLayout>(R.id.intervalsLayout)!!.childCount) {
                    val child = requireView().findViewById<LinearLayout>(R.id.intervalsLayout)?.getChildAt(childIndex) as Button
                    // Interval i gets the roman-numeral title at position i of the modes enum, so
                    // that enum needs at least twelve entries.
                    child.text = MusicScaleToolEnumModes.values()[i].titleRoman
                    // Selection mirrors whether the chord currently holds that interval.
                    child.isSelected = mChord!!.intervals.contains(i)
                }
                childIndex++
            }
        }
    }

    private fun refreshProjectScaleChordsViews() {

    }

    // Activity lifecycle events

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails if this fragment is attached to any other activity type.
        mainActivity = activity as MainActivity

        // Get arguments
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        mTick = arguments?.getInt(ARG_TICK)?: -1

        if(sequenceIndex >= 0) {
            // The tick is passed straight to getChord; the chord edited here is whatever that call
            // returns.
            mChord = mainActivity?.midiProject?.getSequence(sequenceIndex)?.getChord(mTick)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so initViews can toggle the visibility of the whole layout.
        mRootView = inflater.inflate(R.layout.fragment_sequence_chord, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not once, so the controls always reflect the current project state.
        initViews()
    }

    companion object {
        const val TAG = "sequence_chord_fragment"

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_TICK = "tick"
        private const val ARG_FILL_TYPE = "fillType"

        /**
         * Packs the three values into the arguments bundle so they are available again when the
         * fragment is recreated.
         */
        fun newInstance(sequenceIndex : Int, tick : Int, fillType: Int) =
            SequenceChordFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
                    putInt(ARG_TICK, tick)
                    putInt(ARG_FILL_TYPE, fillType)
                }
            }
    }

}
