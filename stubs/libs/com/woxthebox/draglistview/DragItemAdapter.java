// Stand-in for DragListView (com.woxthebox.draglistview) written from the app's calls.
package com.woxthebox.draglistview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/** A RecyclerView adapter over a list whose rows can be dragged into a new order. */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;
    ItemTouchHelper touchHelper;

    public DragItemAdapter() { setHasStableIds(true); }

    public abstract long getUniqueItemId(int position);

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() { return mItemList; }

    @Override
    public int getItemCount() { return mItemList == null ? 0 : mItemList.size(); }

    @Override
    public long getItemId(int position) { return getUniqueItemId(position); }

    @Override
    public void onBindViewHolder(VH holder, int position) { holder.adapter = this; }

    void moveItem(int from, int to) {
        if (from < to) for (int i = from; i < to; i++) Collections.swap(mItemList, i, i + 1);
        else for (int i = from; i > to; i--) Collections.swap(mItemList, i, i - 1);
        notifyItemMoved(from, to);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        DragItemAdapter<?, ?> adapter;

        @SuppressLint("ClickableViewAccessibility")
        public ViewHolder(final View itemView, int handleResId, final boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            if (handle != null && !dragOnLongPress) {
                handle.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
                    startDrag();
                    return true;
                });
            }
            itemView.setOnClickListener(this::onItemClicked);
            // With dragOnLongPress, a long press anywhere on the row starts the drag and
            // onItemLongClicked never runs, whereas the library listens for that press on the
            // handle only and sends long presses elsewhere on the row to onItemLongClicked.
            itemView.setOnLongClickListener(v -> {
                if (dragOnLongPress) return startDrag();
                return onItemLongClicked(v);
            });
        }

        private boolean startDrag() {
            if (adapter == null || adapter.touchHelper == null) return false;
            adapter.touchHelper.startDrag(this);
            return true;
        }

        public void onItemClicked(View view) {}

        public boolean onItemLongClicked(View view) { return false; }
    }
}
