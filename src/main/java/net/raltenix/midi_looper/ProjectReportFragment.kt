/*
 * Shows a text report of the project's sequences, their linked patterns and their chord pattern,
 * with time signature, bar count and length in ticks. The report is rebuilt from
 * mainActivity.midiProject on every start. An options menu action resets the CC values of every
 * channel, then sends the channel settings to the synth service, the MIDI connector and the
 * virtual device.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import net.raltenix.midi_looper.model.MainActivityViewModelMidiSendUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChannel

class ProjectReportFragment : androidx.fragment.app.Fragment() {
    
    companion object {

        var TAG = "ProjectReportFragment"

        fun newInstance(): ProjectReportFragment = ProjectReportFragment()
    }

    // ROOT VIEW
    private var rootView: View? = null
    private var mainActivity: MainActivity? = null
    private var menu: Menu? = null

    /**
     * One line per sequence, followed by one indented line per pattern link and a chord pattern
     * line. Indexes and bar counts are zero-padded to two digits, so sequence 3 with 4 bars reads
     * "03" and "04". A pattern id with no match prints "null" in its fields.
     */
    private fun refreshSequencesPatternLengthInTickViews(bpm: Float?) {
        val midiProject: MidiProject? = mainActivity?.midiProject
        var sequencesPatternLengthInTickViews = ""
        // A null project or sequence list gives an empty report.
        for ((sequenceIndex, sequence) in midiProject?.sequences?.withIndex()?: emptyList()) {
            sequencesPatternLengthInTickViews += "- Sequence  ${sequenceIndex.toString().padStart(2, '0')}    - ${sequence.numerator}/${sequence.denominator} - ${sequence.numberOfBars.toString().padStart(2, '0')} - ${sequence.lengthInTick} (${sequence.label})\n"
            for((patternIndex, link) in (sequence.trackPatternLinks?: emptyList()).withIndex()) {
                val midiProjectPattern = midiProject?.getPatternById(link.patternId)
                sequencesPatternLengthInTickViews += "  - Pattern ${patternIndex.toString().padStart(2, '0')}    - ${midiProjectPattern?.numerator}/${midiProjectPattern?.denominator} - ${midiProjectPattern?.numberOfBars.toString().padStart(2, '0')} - ${midiProjectPattern?.lengthInTick}\n"
            }
            sequencesPatternLengthInTickViews += "  - Chord pattern            - ${sequence.chordsPattern?.lengthInTick}\n"
        }
        requireView().findViewById<TextView>(R.id.sequencesPatternLengthInTickTextView).text = sequencesPatternLengthInTickViews
    }

    private fun refreshViews() {
        // refresh UI
        refreshSequencesPatternLengthInTickViews(mainActivity?.midiProject?.bpm)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_project_report, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // init menu
        setHasOptionsMenu(true)

        // init view
        rootView = inflater.inflate(R.layout.fragment_project_report, container, false)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.actionInitCc -> {
                val midiProject: MidiProject? = mainActivity?.midiProject
                // A null project gives a count of 0, so no channel is reset.
                var channelCount: Int = midiProject?.channelCount ?: 0
                for (i in 0 until channelCount) {
                    // The project is read again from the activity for each channel, not from the
                    // local variable.
                    val channel: MidiProjectChannel? = mainActivity?.midiProject?.getChannel(i)
                    channel?.initCc()
                }
                // The synth and the outputs get the reset values too.
                MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(
                    midiProject, mainActivity?.fluidSynthService, mainActivity?.midiConnectorService,
                    mainActivity?.midiVirtualDeviceService, MainActivityInitUtils.getDefaultSoundFontPath(mainActivity)
                )
                Toast.makeText(mainActivity, "CC reset", Toast.LENGTH_LONG).show()
            }
        }
        // The super result is returned for every item, including the one handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Refreshing in onStart rebuilds the report each time the screen becomes visible again.
        refreshViews()
    }

}
