/*
 * The sequence index travels in the arguments and is read in onCreate. onCreateDialog then uses it
 * twice: to preselect the spinner from the sequence's current division, and in the selection
 * listener that sets the new one. The close button only dismisses, leaving whatever was last
 * selected in place.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.DialogFragment

/**
 * Picks the division of one sequence from divisions_array; each pick is written straight to the
 * project.
 */
class SequenceDivisionDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "quantize_dialog_fragment"
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"

        fun newInstance(sequenceIndex: Int): SequenceDivisionDialogFragment {
            val fragment = SequenceDivisionDialogFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }

    private var mActivity: MainActivity? = null
    /**
     * Defaults to -1; onCreate keeps -1 only when there are no arguments, because Bundle.getInt
     * returns 0 for a missing key.
     */
    private var sequenceIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val rootView = View.inflate(activity, R.layout.dialog_fragment_sequence_division, null)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle("Division")

        // The int array is kept so a spinner position maps straight back to its division value.
        val divisions = resources.getIntArray(R.array.divisions_array)
        val adapter: ArrayAdapter<Int> = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            divisions.toCollection(ArrayList())
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val divisionSpinner = rootView.findViewById<Spinner>(R.id.divisionSpinner)
        divisionSpinner?.adapter = adapter
        // indexOf finds the position of the current division, using 16 when there is no project or
        // sequence; with an array 4, 8, 16, 32 and a division of 16, position 2 is selected.
        divisionSpinner?.setSelection(divisions.indexOf(mActivity?.midiProject?.getSequence(sequenceIndex)?.division ?: 16))
        divisionSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // A Spinner also reports its initial selection once laid out, which writes the
                // same division back.
                mActivity?.midiProject?.setSequenceDivision(sequenceIndex, divisions[position])
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        rootView.findViewById<View>(R.id.closeButton)?.setOnClickListener { dismiss() }
        return dialog
    }
}
