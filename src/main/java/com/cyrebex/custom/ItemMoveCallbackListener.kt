/*
 * Lets the user reorder the photo rows by long-press dragging them up or down, and passes each
 * step to the Listener. onRowMoved gets the two adapter positions of every swap, onRowSelected
 * gets a photo row when it is picked up, and onRowClear gets it once ItemTouchHelper has finished
 * with it.
 */
package com.cyrebex.custom

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.adapters.PhotosPageAdapter

/**
 * ItemTouchHelper callback for reordering the photo list by dragging (long press), no swiping.
 */
class ItemMoveCallbackListener(private val adapter: Listener) : ItemTouchHelper.Callback() {

    interface Listener {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onRowSelected(itemViewHolder: PhotosPageAdapter.PhotoListHolder)
        fun onRowClear(itemViewHolder: PhotosPageAdapter.PhotoListHolder)
    }

    override fun isLongPressDragEnabled() = true

    override fun isItemViewSwipeEnabled() = false

    /**
     * Only vertical drag directions are allowed, and the swipe flags are zero.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the move was done, so the dragged row keeps
        // following the finger.
        adapter.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // At the end of a drag this is called with a null holder and the idle state, which the
        // check skips; rows that are not photo holders are never passed on.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is PhotosPageAdapter.PhotoListHolder) {
            adapter.onRowSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // The base call first restores the row's drawn state, and only then is the listener told.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is PhotosPageAdapter.PhotoListHolder) adapter.onRowClear(viewHolder)
    }
}
