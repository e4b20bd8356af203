/*
 * Callbacks that a RecyclerView adapter implements to react to drag moves, swipe dismissals and
 * changes in touch state.
 */
package net.raltenix.midi_looper.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface DragDropItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);

}
