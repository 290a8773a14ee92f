// Stand-in for DragListView (com.woxthebox.draglistview) written from the app's calls.
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** A FrameLayout around a RecyclerView whose rows are dragged by their handle (or a long press). */
public class DragListView extends FrameLayout {
    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    private final RecyclerView recyclerView;
    private DragListListener listener;
    private boolean canDragHorizontally = true;
    private int dragFrom = -1;
    /**
     * The library drags a separate floating copy of the row over the list; this stub moves the
     * row's own view with ItemTouchHelper and reorders the adapter on each onMove.
     */
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
            int dirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (canDragHorizontally) dirs |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dirs, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            ((DragItemAdapter<?, ?>) rv.getAdapter()).moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {}

        @Override
        public boolean isLongPressDragEnabled() { return false; }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
            super.onSelectedChanged(vh, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && vh != null) {
                dragFrom = vh.getAdapterPosition();
                if (listener != null) listener.onItemDragStarted(dragFrom);
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh,
                                float dX, float dY, int actionState, boolean active) {
            super.onChildDraw(c, rv, vh, dX, dY, actionState, active);
            if (active && listener != null) listener.onItemDragging(vh.getAdapterPosition(), vh.itemView.getX(), vh.itemView.getY());
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
            super.clearView(rv, vh);
            if (dragFrom >= 0 && listener != null) listener.onItemDragEnded(dragFrom, vh.getAdapterPosition());
            dragFrom = -1;
        }
    });

    public DragListView(Context context) { this(context, null); }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(recyclerView);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public RecyclerView getRecyclerView() { return recyclerView; }

    public void setDragListListener(DragListListener listener) { this.listener = listener; }

    public void setLayoutManager(RecyclerView.LayoutManager layout) { recyclerView.setLayoutManager(layout); }

    public void setCanDragHorizontally(boolean canDragHorizontally) { this.canDragHorizontally = canDragHorizontally; }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        adapter.touchHelper = touchHelper;
        recyclerView.setHasFixedSize(hasFixedItemSize);
        recyclerView.setAdapter(adapter);
    }
}
