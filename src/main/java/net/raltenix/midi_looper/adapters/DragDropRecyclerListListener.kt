/*
 * Callbacks an owner implements to follow handle drags, selection changes and row moves or
 * removals reported by the drag-drop list adapter.
 */
package net.raltenix.midi_looper.adapters

import androidx.recyclerview.widget.RecyclerView

interface DragDropRecyclerListListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
    fun onStopDrag(viewHolder: RecyclerView.ViewHolder?)
    fun onCancelDrag(viewHolder: RecyclerView.ViewHolder?)
    fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int)
    fun onItemDismiss(position: Int)
    fun onItemMove(fromPosition:Int, toPosition:Int)
}
