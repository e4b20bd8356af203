/*
 * Shows the project's sequencer items as a vertical list of sequence labels that the user reorders
 * by dragging. The fragment is both the adapter's listener and the owner of the ItemTouchHelper.
 * onViewCreated builds the labels, the adapter and the helper; after that, onStartDrag can hand a
 * row to the helper, and onItemMove applies each move to the sequencer. The host activity is
 * captured once in onCreate, and the cast there throws if the host is not MainActivity.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.raltenix.midi_looper.adapters.DragDropItemTouchHelperCallback
import net.raltenix.midi_looper.adapters.DragDropRecyclerListItemAdapter
import net.raltenix.midi_looper.adapters.DragDropRecyclerListListener
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.midi_project.MidiProjectSequencerItem

class SequencerItemsOrderFragment : Fragment(), DragDropRecyclerListListener {
    private var mActivity: MainActivity? = null
    private var mItemTouchHelper: ItemTouchHelper? = null

    override fun onCancelDrag(viewHolder: RecyclerView.ViewHolder?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Setting the title on each view creation restores it whenever the view is rebuilt, not
        // only the first time the fragment is shown.
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.song_mode_reorder_items))

        return inflater.inflate(R.layout.fragment_sequencer_items_order, container, false)
    }

    override fun onItemDismiss(position: Int) {}

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Log.d("Volcano","Volcano SequencesOrderFragment::onItemMove fromPosition: $fromPosition, toPosition: $toPosition")

        // Positions are list rows, which equal sequencer item indices because onViewCreated builds
        // the rows from index 0 upward. With no activity, project or sequencer, the call does
        // nothing.
        mActivity?.midiProject?.sequencer?.moveSequence(fromPosition, toPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {}

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // mItemTouchHelper exists only after onViewCreated, so a drag request before that, or one
        // without a view holder, is ignored.
        if ((null != viewHolder) && (null != mItemTouchHelper)) {
            mItemTouchHelper!!.startDrag(viewHolder)
        }
    }

    override fun onStopDrag(viewHolder: RecyclerView.ViewHolder?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val items: ArrayList<DragDropRecyclerListItemAdapter.SequencerItemAdapterItem> = ArrayList()
        // With no activity, project or sequencer, the count is 0 and the list stays empty.
        val itemsCount: Int = mActivity?.midiProject?.sequencer?.itemsCount ?: 0
        val sequencerItems: ArrayList<MidiProjectSequencerItem?> = ArrayList()
        for (i in 0 until itemsCount) {
            // Items are collected by index first, so row i in the list stands for sequencer item
            // i, which onItemMove relies on.
            sequencerItems.add(mActivity?.midiProject?.sequencer?.getItem(i))
        }
        var sequence: MidiProjectSequence?
        for (sequencerItem: MidiProjectSequencerItem? in sequencerItems) {
            // A null item falls back to id 0. A row is added even when no sequence comes back (its
            // label is then null), so the row count always equals itemsCount and positions stay
            // aligned.
            sequence = mActivity?.midiProject?.getSequenceById(sequencerItem?.sequenceId ?: 0)
            items.add(DragDropRecyclerListItemAdapter.SequencerItemAdapterItem(sequence?.label))
        }

        // Passing this makes the fragment the receiver of the adapter's drag and move callbacks.
        val itemAdapter = DragDropRecyclerListItemAdapter(mActivity, items, this)

        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).addItemDecoration(DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).adapter = itemAdapter
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).layoutManager = LinearLayoutManager(activity)

        // The helper is stored before onStartDrag can use it, and it is attached to the same
        // RecyclerView that shows this adapter.
        val callback: ItemTouchHelper.Callback = DragDropItemTouchHelperCallback(itemAdapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView))
    }

    companion object {
        const val TAG = "sequencer_items_order_fragment"

        /**
         * The arguments bundle is empty; nothing is read from it.
         */
        fun newInstance(): SequencerItemsOrderFragment {
            val args = Bundle()
            val fragment = SequencerItemsOrderFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
