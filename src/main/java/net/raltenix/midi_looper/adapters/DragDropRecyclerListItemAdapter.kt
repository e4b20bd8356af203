/*
 * Binds a list of labelled items to rows that can be reordered by dragging a handle and removed by
 * dismissal. Touches on each row's handle view become start, stop and cancel drag calls on the
 * listener. The touch-helper callbacks onItemMove and onItemDismiss notify the listener first,
 * then change the items list in place and notify the RecyclerView. The list passed to the
 * constructor is the caller's reference, so its order and size change as rows are moved or
 * dismissed.
 */
package net.raltenix.midi_looper.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Collections

import net.raltenix.midi_looper.R

class DragDropRecyclerListItemAdapter(val context: Context?, private val items: ArrayList<SequencerItemAdapterItem>?,
                                      private val listener: DragDropRecyclerListListener?):
    RecyclerView.Adapter<DragDropRecyclerListItemAdapter.ViewHolder>(), DragDropItemTouchHelperAdapter {
    class SequencerItemAdapterItem(var label: String?)
    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: SequencerItemAdapterItem? = items?.get(position)


        holder.sequencerItemLabelTextView?.text = item?.label

        holder.handleView?.tag = position
        // ACTION_DOWN and ACTION_CANCEL consume the event by returning true, while ACTION_UP and
        // every other action fall through to the final false.
        holder.handleView?.setOnTouchListener { _, event ->
            when (event.action){
                MotionEvent.ACTION_DOWN -> {
                    Log.d("Examplesoft", "Examplesoft RecyclerListAdapter::onBindViewHolder ACTION_DOWN")

                    // The drag starts on touch-down, so pressing the handle is enough to begin it.
                    listener?.onStartDrag(holder)

                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    Log.d("Examplesoft", "Examplesoft RecyclerListAdapter::onBindViewHolder ACTION_UP")

                    listener?.onStopDrag(holder)
                }
                MotionEvent.ACTION_CANCEL -> {
                    Log.d("Examplesoft", "Examplesoft RecyclerListAdapter::onBindViewHolder ACTION_CANCEL")

                    listener?.onCancelDrag(holder)

                    return@setOnTouchListener true
                }
                else -> {
                    Log.d("Examplesoft", "Examplesoft RecyclerListAdapter::onBindViewHolder event.getAction(): ${event.action}")
                }
            }

            return@setOnTouchListener false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.adapter_item_sequencer_items_order_item,
            parent, false)
        return ViewHolder(itemView, viewType)
    }

    /**
     * The listener is told before removal, so the item at position still exists when it runs;
     * after removal, later rows shift up by one.
     */
    override fun onItemDismiss(position: Int) {
        listener?.onItemDismiss(position)
        items?.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The listener hears about the move before the swap. Collections.swap exchanges only the two
     * entries, so a move from 2 to 4 in one call leaves index 3 in place. Returning true reports
     * the move as done.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        listener?.onItemMove(fromPosition, toPosition)

        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // A null holder is not forwarded, so the listener only receives changes that have a row
        // attached.
        if(viewHolder != null)
            listener?.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * Views are looked up once per holder, and each is null if the inflated layout lacks that id.
     */
    class ViewHolder(val view: View, val viewType: Int): RecyclerView.ViewHolder(view) {
        val handleView: ImageView? = view.findViewById(R.id.handleView)
        val sequencerItemLabelTextView: TextView? = view.findViewById(R.id.sequencerItemLabelTextView)
    }
}
