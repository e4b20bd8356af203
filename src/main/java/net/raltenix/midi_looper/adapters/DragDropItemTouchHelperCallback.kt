/*
 * Adapts RecyclerView's ItemTouchHelper to a DragDropRecyclerListItemAdapter. Moves and selection
 * changes are forwarded to the adapter, while this callback decides which directions are allowed
 * and how a moving row is faded. A long press starts a drag, and swiping by gesture is switched
 * off. clearView restores full opacity so a row does not keep a dimmed alpha once it is released.
 */
package net.raltenix.midi_looper.adapters

import android.graphics.Canvas
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class DragDropItemTouchHelperCallback(private val mAdapter: DragDropRecyclerListItemAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // In a grid, items can move to neighbours in all four directions. In a list they move only
        // up and down, and the swipe flags take effect only if a swipe is started some other way
        // than by gesture.
        return if (recyclerView.getLayoutManager() is GridLayoutManager) {
            makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN
                            or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                    0
            )
        } else {
            makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                    ItemTouchHelper.START or ItemTouchHelper.END
            )
        }
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Rows of different view types are never swapped, and returning false leaves both in
        // place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false
        }
        // Returning true tells ItemTouchHelper that the move happened, so onItemMove is expected
        // to have reordered the data and notified the adapter.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition())

        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition())
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // The adapter hears about the start and end of a drag before the base class updates its
        // own state.
        mAdapter.onSelectedChanged(viewHolder, actionState)

        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        viewHolder.itemView.setAlpha(ALPHA_FULL)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_DRAG -> {
                // dim the item only while it is moved vertically
                val alpha = if (dY != 0f) ALPHA_DRAG_DROP else ALPHA_FULL
                viewHolder.itemView.setAlpha(alpha)
                viewHolder.itemView.setTranslationX(dX)
                viewHolder.itemView.setTranslationY(dY)
            }
            ItemTouchHelper.ACTION_STATE_SWIPE -> {
                // The row fades with horizontal distance: a row 1080 pixels wide that is swiped
                // 270 pixels gets an alpha of 1 - 270/1080 = 0.75.
                val alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.getWidth().toFloat()
                viewHolder.itemView.setAlpha(alpha)
                viewHolder.itemView.setTranslationX(dX)
            }
            else -> {
                // The idle state and any other state draw at full opacity and leave translation to
                // the default behaviour.
                viewHolder.itemView.setAlpha(ALPHA_FULL)
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
    }

    companion object {

        const val ALPHA_FULL = 1.0f
        private const val ALPHA_DRAG_DROP = 0.75f
    }
}
