/*
 * Shows and edits project-wide settings: two switches for recording note and CC events, and a
 * spinner that picks the intro sequence for perform mode. Each control writes straight into the
 * project held by MainActivity. onCreate caches the activity, onCreateView inflates the layout
 * into rootView, and onResume sets the toolbar title and then builds the views. Each init method
 * attaches its listener first and then calls its refresh method to load the project's current
 * value into the widget.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Switch

import androidx.fragment.app.Fragment

import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectSequence

class ProjectSettingsFragment : Fragment() {
    private var rootView: View? = null
    private var mainActivity: MainActivity? = null

    companion object {
        var TAG = "ProjectSettingsFragment"

        fun newInstance(): ProjectSettingsFragment {
            return ProjectSettingsFragment()
        }
    }

    private fun initViews() {
        initRecordNotesLayout()
        initRecordCcsLayout()
        initPerformStartSequenceSpinner()
    }

    private fun initPerformStartSequenceSpinner() {
        val performStartSequenceSpinner = rootView?.findViewById<Spinner>(R.id.performModeIntroSequenceSpinner)
        val spinnerArrayList: MutableList<String> = ArrayList()

        // With no activity or project the list is empty, so the spinner offers only the "---"
        // entry.
        val sequences: MutableList<MidiProjectSequence> = mainActivity?.midiProject?.sequences ?: ArrayList()

        // Position 0 stands for "no intro sequence"
        spinnerArrayList.add("---")
        for (sequence in sequences) {
            // A null label still adds an empty entry, which keeps spinner position n tied to
            // sequence index n-1.
            spinnerArrayList.add(sequence.label ?: "")
        }

        val spinnerArrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, spinnerArrayList)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        performStartSequenceSpinner?.adapter = spinnerArrayAdapter

        performStartSequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Id 0 means no intro sequence. It is used for position 0 and whenever the lookup
                // fails. For example, position 3 reads getSequence(2) and stores that sequence's
                // id.
                var sequenceId = 0
                if (position > 0) {
                    sequenceId = mainActivity?.midiProject?.getSequence(position - 1)?.id ?: 0
                }

                // setSelection from the refresh step can report the id that is already stored, and
                // this check leaves the project unchanged in that case.
                if (sequenceId != mainActivity?.midiProject?.performModeIntroSequenceId) {
                    mainActivity?.midiProject?.performModeIntroSequenceId = sequenceId
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Runs after the adapter and listener are set, so the stored intro sequence becomes the
        // visible selection.
        refreshPerformStartSequenceSpinner()
    }

    private fun initRecordCcsLayout() {
        val recordCcsSwitch = requireView().findViewById<Switch>(R.id.recordCcsSwitch)
        recordCcsSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton?, value: Boolean ->
            mainActivity?.midiProject?.recordSettings?.recordCcsEvents = value
        }
        // Runs after the listener is attached, so the switch shows the project's stored value.
        refreshRecordCcsLayout()
    }

    private fun initRecordNotesLayout() {
        val recordNotesSwitch = requireView().findViewById<Switch>(R.id.recordNotesSwitch)
        recordNotesSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton?, value: Boolean ->
            mainActivity?.midiProject?.recordSettings?.recordNotesEvents = value
        }
        refreshRecordNotesLayout()
    }

    private fun refreshPerformStartSequenceSpinner() {
        val performModeIntroSequenceId = mainActivity?.midiProject?.performModeIntroSequenceId ?: 0
        // Shifted by one because of the leading "---" entry
        val selectedIndex = (mainActivity?.midiProject?.getSequenceIndexById(performModeIntroSequenceId)
                ?: -1) + 1

        // Skipped only when the lookup returns a value below -1.
        if (selectedIndex >= 0) {
            val performStartSequenceSpinner = requireView().findViewById<Spinner>(R.id.performModeIntroSequenceSpinner)
            performStartSequenceSpinner?.setSelection(selectedIndex)
        }
    }

    private fun refreshRecordCcsLayout() {
        val recordCcsSwitch = requireView().findViewById<Switch>(R.id.recordCcsSwitch)
        // Comparing with true turns a missing project or missing settings into an unchecked
        // switch.
        recordCcsSwitch?.isChecked = mainActivity?.midiProject?.recordSettings?.recordCcsEvents == true
    }

    private fun refreshRecordNotesLayout() {
        val recordNotesSwitch = requireView().findViewById<Switch>(R.id.recordNotesSwitch)
        recordNotesSwitch?.isChecked = mainActivity?.midiProject?.recordSettings?.recordNotesEvents == true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when no activity is attached. Every later access goes through safe calls on this
        // field.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_project_settings, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.project_settings))

        // Runs on every resume once the view exists, so requireView succeeds. The adapter and
        // listeners are replaced each time and the values are reloaded from the project.
        initViews()
    }
}
