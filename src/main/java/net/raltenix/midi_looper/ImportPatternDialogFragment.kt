/*
 * Dialog that copies one pattern of the current track into the pattern being edited. newInstance
 * stores the edited sequence, track, pattern and fill mode as arguments, and onCreate reads them
 * back. onCreateDialog inflates the layout into rootView, and onStart fills the sequence spinner
 * and wires the buttons. On import, the chosen source sequence and fill mode are read from the
 * spinners, both patterns are looked up in the activity's midiProject and passed to importPattern,
 * and the dialog closes.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment

class ImportPatternDialogFragment : AppCompatDialogFragment() {

    /**
     * The -1 defaults and the -1 fallbacks in onCreate only survive when there is no arguments
     * bundle at all.
     */
    private var sequenceIndex = -1
    private var trackIndex = -1
    private var patternIndex = -1
    private var fillMode = 0

    private var mainActivity: MainActivity? = null

    private var divisionStrings = ArrayList<String>()

    private var rootView: View? = null

    private fun import() {

        // views
        val sequenceSpinner = rootView?.findViewById<Spinner>(R.id.srcSequenceSpinner)
        val fillModeSpinner = rootView?.findViewById<Spinner>(R.id.srcFillModeSpinner)
        val clearPatternBeforeImportSwitch = rootView?.findViewById<Switch>(R.id.clearPatternBeforeImportSwitch)

        // get values, fill mode spinner positions are offset by one
        val srcSequenceIndex = sequenceSpinner?.selectedItemPosition ?: 0
        // Spinner position p becomes pattern index p - 1, so position 0 gives -1, position 1 gives
        // 0, and so on; this value is used as the source pattern index.
        val srcFillMode = (fillModeSpinner?.selectedItemPosition ?: 0) - 1
        val clearPatternBeforeImport = clearPatternBeforeImportSwitch?.isChecked ?: false

        // get source and edited patterns
        val srcPattern = mainActivity?.midiProject?.getPattern(srcSequenceIndex, trackIndex, srcFillMode)
        val dstPattern = mainActivity?.midiProject?.getPattern(sequenceIndex, trackIndex, patternIndex)

        // Kotlin == calls equals, and two null lookups (for example with no midiProject) also
        // compare equal, so that case shows the toast instead of importing.
        if (srcPattern == dstPattern) {
            // don't use same pattern
            Toast.makeText(context, "Don't use same pattern", Toast.LENGTH_SHORT).show()
        } else {
            // The last argument clears the edited pattern before the import.
            mainActivity?.midiProject?.importPattern(srcPattern, dstPattern, clearPatternBeforeImport)
            // The dialog closes only on this branch; on the same-pattern branch it stays open so
            // another source can be picked.
            dismiss()
        }
    }

    private fun setupSequencesSpinner() {

        // views
        val sequenceSpinner = rootView?.findViewById<Spinner>(R.id.srcSequenceSpinner)

        // get sequence names
        val sequenceStrings = ArrayList<String>()
        // One entry per sequence, with an empty label for a null one, so a spinner position is
        // also the sequence's index in sequences.
        for (sequence in mainActivity?.midiProject?.sequences ?: ArrayList()) {
            sequenceStrings.add(sequence.label ?: "")
        }

        // create adapter
        val spinnerArrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, sequenceStrings)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sequenceSpinner?.adapter = spinnerArrayAdapter

        // apply value
        if (sequenceIndex >= 0 && fillMode != 0) {
            sequenceSpinner?.setSelection(sequenceIndex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get bundle arguments
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        trackIndex = arguments?.getInt(ARG_TRACK_INDEX) ?: -1
        patternIndex = arguments?.getInt(ARG_PATTERN_INDEX) ?: -1
        fillMode = arguments?.getInt(ARG_FILL_MODE) ?: -1

        // get activity
        mainActivity = activity as MainActivity?

        // get division strings
        divisionStrings = ArrayList()
        val defaultDivisions = resources.getIntArray(R.array.divisions_array)
        for (division in defaultDivisions) {
            divisionStrings.add("" + division.toString())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // create dialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        // inflate and set the layout for the dialog
        rootView = View.inflate(activity, R.layout.dialog_fragment_import_pattern, null)
        // rootView is kept so setupSequencesSpinner and import can find their views later; all of
        // them use safe calls in case it is null.
        builder.setView(rootView)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the sequence list and its adapter are rebuilt each time the
        // dialog becomes visible.
        setupSequencesSpinner()

        // setup close button
        rootView?.findViewById<Button>(net.raltenix.filedialog.R.id.closeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // setup ok button
        rootView?.findViewById<Button>(R.id.importButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                import()
            }
        })
    }

    companion object {

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_TRACK_INDEX = "trackIndex"
        private const val ARG_PATTERN_INDEX = "patternIndex"
        private const val ARG_FILL_MODE = "fillMode"

        const val TAG = "import_pattern_dialog_fragment"

        /**
         * A null parameter is not written to the bundle, so onCreate later reads 0 for that key.
         */
        fun newInstance(sequenceIndex: Int?, trackIndex: Int?, patternIndex: Int?, fillMode: Int?): ImportPatternDialogFragment {
            val fragment = ImportPatternDialogFragment()
            val args = Bundle()
            sequenceIndex?.let { args.putInt(ARG_SEQUENCE_INDEX, it) }
            trackIndex?.let { args.putInt(ARG_TRACK_INDEX, it) }
            patternIndex?.let { args.putInt(ARG_PATTERN_INDEX, it) }
            fillMode?.let { args.putInt(ARG_FILL_MODE, it) }
            fragment.arguments = args
            return fragment
        }
    }
}
