/*
 * Lets the user choose and order the columns shown for the material list. defaultConfig derives a
 * starting selection from TableListRow.getMaterialTableList. showFilterDraggable opens a dialog
 * with a draggable, checkable list: rows from the saved configuration in MainActivity.helper come
 * first and checked, followed by the remaining available rows. Each checkbox writes straight into
 * its TableListRow through CheckChangedListener, and dragging reorders the adapter's pair list.
 * Save therefore only walks that list in its current order and passes the checked rows to
 * setDefaultMaterialConfig, while Cancel calls nothing on the helper.
 */
package com.cyrebex.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.TableListRow;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

public class MaterialColumnFilter {

    /**
     * Keeps every row of the material table list whose pretty name is non-null and not blank, in
     * source order; a name made only of spaces is dropped because trim leaves nothing.
     */
    public static List<TableListRow> defaultConfig(Context context) {
        List<TableListRow> list = TableListRow.getMaterialTableList(context), defaultList = new ArrayList<>();
        for (TableListRow row : list)
            if (row.getPrettyName() != null && !row.getPrettyName().trim().isEmpty())
                defaultList.add(row);
        return defaultList;
    }

    public static void showFilterDraggable(final AppCompatActivity context) {

        List<TableListRow> mItemArray = new ArrayList<>();

        List<TableListRow> available = TableListRow.getMaterialTableList(context);
        // The saved selection; its order becomes the starting order of the checked rows at the top
        // of the list.
        List<TableListRow> current = MainActivity.helper.getDefaultMaterialConfig(context);

        boolean[] checkedValues = new boolean[available.size()];
        List<TableListRow> values = new ArrayList<>();

        // Currently selected columns first (checked), then the remaining ones
        for (TableListRow row : current) {
            // Setting the flag here is what makes these boxes show ticked when the adapter binds
            // them.
            row.setChecked(true);
            mItemArray.add(row);
        }
        for (TableListRow row : available) {
            // List.contains compares with equals, so whether a saved row is recognised in the
            // available list, and therefore not listed twice, depends on how TableListRow defines
            // equality.
            if (!current.contains(row))
                mItemArray.add(row);
        }

        DragListView mDragListView;
        ArrayList<Pair<Long, TableListRow>> mItemPairs = new ArrayList<>();
        for (int i = 0; i < mItemArray.size(); i++) {
            // Ids are the starting positions 0, 1, 2 and so on; each pair keeps its id when
            // dragged, so getUniqueItemId stays fixed for a row while the order changes.
            Long id = (long) i;
            mItemPairs.add(new Pair<>(id, mItemArray.get(i)));
        }

        // Inflated with no parent because the view is handed to the dialog through setView.
        View v = context.getLayoutInflater().inflate(R.layout.settings_columns_dialog, null, false);

        mDragListView = v.findViewById(R.id.drag_list_view);
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {}
            @Override
            public void onItemDragging(int itemPosition, float x, float y) {}
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {}
        });
        // dragOnLongPress is false, so a drag is started from the view with id columnImage rather
        // than by a long press.
        ItemAdapter listAdapter = new ItemAdapter(mItemPairs, R.layout.column_list_item, R.id.columnImage, false);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setLayoutManager(new LinearLayoutManager(context));

        new AlertDialog.Builder(context)
                .setTitle(R.string.select_columns_to_show)
                .setView(v)
                .setPositiveButton(context.getString(R.string.opslaan), (dialog, which) -> {
                    values.clear();
                    // getItemList reflects the order after any drags, so rows A, B, C dragged to
                    // C, A, B with B unchecked are saved as C, A.
                    for (Pair<Long, TableListRow> pair : listAdapter.getItemList())
                        if (pair.second.getChecked())
                            values.add(pair.second);
                    MainActivity.helper.setDefaultMaterialConfig(values);
                })
                .setNegativeButton(context.getString(R.string.annuleren), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create()
                .show();
    }

    /**
     * Adapter over the (id, row) pairs that shows each row's pretty name and keeps its checkbox
     * and the row's checked flag in step; unchecking a box changes the row in memory even if the
     * dialog is later cancelled.
     */
    public static class ItemAdapter extends DragItemAdapter<Pair<Long, TableListRow>, ItemAdapter.ViewHolder> {

        private final int mLayoutId, mGrabHandleId;
        private final boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, TableListRow>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super();
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            TableListRow item = mItemList.get(position).second;
            holder.mText.setText(item.getPrettyName());
            // The old listener is detached first because a recycled holder still carries the
            // previous row's listener, which would otherwise receive this row's state during
            // setChecked.
            holder.mChecked.setOnCheckedChangeListener(null);
            holder.mChecked.setChecked(item.getChecked());
            holder.mChecked.setOnCheckedChangeListener(new CheckChangedListener(item));

            holder.itemView.setTag(mItemList.get(position));
        }
        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        public class CheckChangedListener implements CompoundButton.OnCheckedChangeListener {

            private final TableListRow row;
            public CheckChangedListener(TableListRow row) {
                this.row = row;
            }
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                row.setChecked(isChecked);
            }
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView mText;
            CheckBox mChecked;

            ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);
                mText = itemView.findViewById(R.id.columnText);
                mChecked = itemView.findViewById(R.id.columnChecked);
            }

            @Override
            public void onItemClicked(View view) {
                // Toggling the box fires CheckChangedListener, so a tap anywhere on the item
                // updates the row's checked flag.
                mChecked.setChecked(!mChecked.isChecked());
            }
            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }
        }
    }

}
