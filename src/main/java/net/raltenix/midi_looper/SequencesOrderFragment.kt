/*
 * Shows the project's sequences as a vertical list that the user can reorder by dragging, and
 * applies each move to the project on the host activity. onViewCreated builds one adapter item per
 * sequence, in project order, and attaches an ItemTouchHelper. The fragment then acts as the
 * adapter's listener, so drags are started through onStartDrag and moves are forwarded through
 * onItemMove.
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
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import net.raltenix.midi_looper.adapters.DragDropItemTouchHelperCallback
import net.raltenix.midi_looper.adapters.DragDropRecyclerListItemAdapter
import net.raltenix.midi_looper.adapters.DragDropRecyclerListItemAdapter.SequencerItemAdapterItem
import net.raltenix.midi_looper.adapters.DragDropRecyclerListListener
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class SequencesOrderFragment : Fragment(), DragDropRecyclerListListener {
    private var mActivity: MainActivity? = null
    /**
     * Stays null until onViewCreated attaches it to the list, so drag requests that arrive earlier
     * are ignored.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    override fun onCancelDrag(viewHolder: ViewHolder?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity, because the cast throws if the activity is of another
        // type or is null.
        mActivity = activity as MainActivity
    }

    override fun onItemDismiss(position: Int) {
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Log.d("Volcano", "Volcano SequencesOrderFragment::onItemMove fromPosition: $fromPosition, toPosition: $toPosition")
        // The positions are passed unchanged as project indices, which works because the list is
        // built in project order. If the activity or project is null, the move only reaches the
        // list and the project keeps its old order.
        mActivity?.midiProject?.moveSequence(fromPosition, toPosition)
    }

    override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
    }

    override fun onStartDrag(viewHolder: ViewHolder?) {
        if (viewHolder != null && mItemTouchHelper != null) {
            mItemTouchHelper?.startDrag(viewHolder)
        }
    }

    override fun onStopDrag(viewHolder: ViewHolder?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title is reset every time the view is recreated, not only on the first creation.
        MainActivityToolbarUtils.refreshTitle(mActivity, null, getString(R.string.reorder_sequences))
        return inflater.inflate(R.layout.fragment_sequencer_items_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemList: ArrayList<SequencerItemAdapterItem> = ArrayList<SequencerItemAdapterItem>()
        // With no activity or project the count falls back to 0, so the list is empty. For
        // example, a count of 3 adds items for indices 0, 1 and 2. A missing sequence gives an
        // item with a null label.
        for (i: Int in 0 until (mActivity?.midiProject?.sequenceCount ?: 0)) {
            itemList.add(SequencerItemAdapterItem(mActivity?.midiProject?.getSequence(i)?.label))
        }
        val adapter = DragDropRecyclerListItemAdapter(mActivity, itemList, this)
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).addItemDecoration(
            DividerItemDecoration(
                mActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).setAdapter(adapter)
        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView)
            .setLayoutManager(LinearLayoutManager(activity))
        val callback: ItemTouchHelper.Callback = DragDropItemTouchHelperCallback(adapter)
        // The helper is stored so that onStartDrag can hand it view holders from the adapter.
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView))
    }

    companion object {
        const val TAG: String = "sequences_order_fragment"

        fun newInstance(): SequencesOrderFragment {
            val fragment = SequencesOrderFragment()
            // The fragment gets an empty arguments bundle, so it needs no parameters.
            fragment.setArguments(Bundle())
            return fragment
        }
    }
}
