/*
 * Builds the dialog in which the user picks and orders the columns of the hour table.
 * defaultConfig keeps only those hour-table columns whose database name contains one of six fixed
 * substrings. showFilterDraggable lists the currently configured columns first, marked checked,
 * followed by every remaining hour-table column. It shows them in a draggable, checkable list and,
 * on save, stores the checked rows in their on-screen order through MainActivity.helper. The
 * checked state lives on the TableListRow objects themselves: ItemAdapter's checkbox listener
 * writes to them and the save handler reads them back.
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

public class HourColumnFilter
{
    //lijst van de standaardkolommen
    public static List<TableListRow> defaultConfig(Context context)
    {
        List<TableListRow> configuration = TableListRow.getHourTableList(context);
        List<TableListRow> listOfStandardCols = new ArrayList<>();

        for (TableListRow config : configuration)
        {
            // Each name is trimmed and then matched as a case-sensitive substring, so a name such
            // as "employeenr2" also matches "employeenr". The result keeps the order of
            // getHourTableList.
            if
            (
                config.getDatabaseName().trim().contains("WorkRemark") ||
                config.getDatabaseName().trim().contains("ReisTijd") ||
                config.getDatabaseName().trim().contains("hourtype") ||
                config.getDatabaseName().trim().contains("employeenr") ||
                config.getDatabaseName().trim().contains("pauze") ||
                config.getDatabaseName().trim().contains("objectCode")
            )
            {
                listOfStandardCols.add(config);
            }
        }
        return listOfStandardCols;
    }

    public static void showFilterDraggable(AppCompatActivity activity)
    {
        List<TableListRow> viewConfig = new ArrayList<>();
        List<TableListRow> listOfTables = TableListRow.getHourTableList(activity);
        List<TableListRow> currentConfig = MainActivity.helper.getDefaultHourConfig(activity);
        boolean[] newChecked = new boolean[listOfTables.size()];

        //Run de currentconfig en zet de checked = true
        for(TableListRow currConfig : currentConfig)
        {
            // This marks the row objects returned by getDefaultHourConfig themselves, so the
            // dialog and the adapter share and change those same objects.
            currConfig.setChecked(true);
            viewConfig.add(currConfig);
        }

        //Run de listOfTables, daarbij wordt rekening gehouden met het currentconfig (welke dus alle true zijn)
        for(TableListRow table : listOfTables)
        {
            // Which rows count as already present depends on TableListRow's equality. Rows that
            // are not present are appended after the configured ones and keep whatever checked
            // state they already carry.
            if(!currentConfig.contains(table))
            {
                viewConfig.add(table);
            }
        }

        final ArrayList<Pair<Long, TableListRow>> mItemArray = new ArrayList<>();
        for(int i = 0; i < viewConfig.size(); i++)
        {
            // The id is the row's starting position, so ids run 0..n-1 and are unique.
            // getUniqueItemId hands the id back, and it stays with its row while the row is
            // dragged to another place.
            mItemArray.add(new Pair<>((long) i, viewConfig.get(i)));
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.settings_columns_dialog, null, false);
        DragListView mDragListView = view.findViewById(R.id.drag_list_view);

        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }
        });

        // R.id.columnImage is the grab handle. Because dragOnLongPress is false, a long press on
        // the row does not start a drag.
        ItemAdapter mItemAdapter = new ItemAdapter(mItemArray, R.layout.column_list_item, R.id.columnImage, false);
        mDragListView.setAdapter(mItemAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setLayoutManager(new LinearLayoutManager(activity));

        AlertDialog waybillDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.select_columns_to_show)
                .setView(view)
                .setPositiveButton(activity.getString(R.string.opslaan), (dialog, which) -> {
                    List<TableListRow> listOfNewChecked = new ArrayList<>();
                    // The adapter's own list is read, so the saved order is the order left by any
                    // drags. For example, if the second item was dragged to the top, it is saved
                    // first.
                    List<Pair<Long, TableListRow>> listOfChecked = mItemAdapter.getItemList();
                    for(Pair<Long, TableListRow> row: listOfChecked){
                        // Checkbox changes have already been written to each row by
                        // CheckChangedListener, and they stay on the rows even if Cancel is
                        // chosen.
                        if(row.second.getChecked()){
                            listOfNewChecked.add(row.second);
                        }
                    }
                    MainActivity.helper.setDefaultHourConfig(listOfNewChecked);

                })
                .setNegativeButton(activity.getString(R.string.annuleren), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        waybillDialog.show();
    }

    public static class ItemAdapter extends DragItemAdapter<Pair<Long, TableListRow>, ItemAdapter.ViewHolder>
    {
        /**
         * These layout ids are fixed when the adapter is built and are used for every row it
         * creates.
         */
        private final int mLayoutId;
        private final int mGrabHandleId;
        private final boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, TableListRow>> list, int layoutId, int grabHandleId, boolean dragOnLongPress)
        {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutId, parent, false);
            return new ItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);
            // Binding uses the position in the current, possibly reordered, list rather than the
            // original index.
            TableListRow row = mItemList.get(position).second;
            holder.mText.setText(row.getPrettyName());
            // The old listener is removed first, because a recycled holder still points at the
            // previous row. Without this step, setChecked would write this row's state into that
            // previous row.
            holder.mChecked.setOnCheckedChangeListener(null);
            holder.mChecked.setChecked(row.getChecked());
            holder.mChecked.setOnCheckedChangeListener(new ItemAdapter.CheckChangedListener(row));
            // The whole pair is kept as the view's tag, so code holding only the view can find
            // both the id and the row.
            holder.itemView.setTag(mItemList.get(position));
        }

        @Override
        public long getUniqueItemId(int position)
        {
            return mItemList.get(position).first;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder
        {
            TextView mText;
            CheckBox mChecked;

            ViewHolder(final View itemView)
            {
                super(itemView, mGrabHandleId, mDragOnLongPress);
                mText = itemView.findViewById(R.id.columnText);
                mChecked = itemView.findViewById(R.id.columnChecked);
            }

            @Override
            public void onItemClicked(View view)
            {
                // Tapping anywhere on the row toggles the checkbox, which fires
                // CheckChangedListener and updates the row.
                mChecked.setChecked(!mChecked.isChecked());
            }

            @Override
            public boolean onItemLongClicked(View view)
            {
                // Returning true consumes the long press, so it causes no further action.
                return true;
            }
        }

        public class CheckChangedListener implements CompoundButton.OnCheckedChangeListener
        {
            private final TableListRow row;

            public CheckChangedListener(TableListRow row)
            {
                this.row = row;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // This writes straight into the TableListRow that the item list shares, and that
                // is where the save handler reads the choice.
                this.row.setChecked(b);
            }
        }
    }
}
