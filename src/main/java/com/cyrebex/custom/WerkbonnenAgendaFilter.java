/*
 * Chooses and orders the columns for the agenda list. defaultConfig gives the default choice:
 * fields whose database name contains "work.typeOfWork", excluding the "shadowplanned" field.
 * showFilterDraggable opens a dialog with a draggable checklist: the saved columns come first and
 * checked, then the other fields, then project name and description if missing. Saving stores the
 * checked rows in their dragged order through MainActivity.helper. ItemAdapter binds each row to a
 * text and a checkbox and writes checkbox changes straight into the row's checked flag.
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

public class WerkbonnenAgendaFilter {

    public static List<TableListRow> defaultConfig(Context ctx) {

        List<TableListRow> all_fields = TableListRow.getTableList(ctx);
        List<TableListRow> selected_fields = new ArrayList<TableListRow>();

        for (TableListRow row : all_fields) {
            if (row.getDatabaseName().trim().contains("work.typeOfWork") && !row.getRawDatabaseName().equals("shadowplanned"))  {
                selected_fields.add(row);
            }
        }

        return selected_fields;
    }

    public static void showFilterDraggable(final AppCompatActivity activity) {
        final List<TableListRow> item_keys = new ArrayList<TableListRow>();
        final List<TableListRow> all_tableList_fields = TableListRow.getTableList(activity);

        // The saved columns are listed first and in saved order, so reopening the dialog shows the
        // previous arrangement.
        List<TableListRow> selected_fields = MainActivity.helper.getDefaultAgendaConfig(activity);
        boolean[] checkedItems = new boolean[all_tableList_fields.size()];
        List<TableListRow> uncheckedItems = new ArrayList<TableListRow>();

        //Build List out of checked and unchecked items (based on database)
        for (TableListRow cf : selected_fields) {
            cf.setChecked(true);
            if (!cf.getRawDatabaseName().equals("shadowplanned")) {
                item_keys.add(cf);
            }
        }

        for (TableListRow al : all_tableList_fields) {
            // Matching against the saved columns uses TableListRow's own equals.
            if (!selected_fields.contains(al)) {
                if (!al.getRawDatabaseName().equals("shadowplanned")) {
                    item_keys.add(al);
                }
            }
        }

        // Project name and description are appended last as extra choices, unless the list already
        // contains them.
        if (!containsRawName(item_keys, "projectName")) {
            item_keys.add(new TableListRow("work", "projectName", activity.getString(R.string.projectName) ));
        }
        if (!containsRawName(item_keys, "projectDescription")) {
            item_keys.add(new TableListRow("work", "projectDescription", activity.getString(R.string.project_description) ));
        }

        //Prepare FOR LOOP to build a list
        ArrayList mItemArray = new ArrayList();
        final ArrayList<Pair<Long, TableListRow>> mItems;

        // Each item's id is its starting position. Ids stay with their items while dragging,
        // because getUniqueItemId returns them. Example: the item that started at 0 keeps id 0
        // after being moved to position 3.
        for (int i = 0; i < item_keys.size(); i++) {
            mItemArray.add(new Pair<>((long) i, item_keys.get(i)));
        }
        mItems = mItemArray;

        final View dialogview  = activity.getLayoutInflater().inflate(R.layout.settings_columns_dialog, null, false);
        DragListView mDragListView = dialogview.findViewById(R.id.drag_list_view);

        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });

        // With dragOnLongPress false, dragging starts from the columnImage handle rather than from
        // a long press.
        final ItemAdapter listAdapter = new ItemAdapter(mItems, R.layout.column_list_item, R.id.columnImage, false);


        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setLayoutManager(new LinearLayoutManager(activity));

        AlertDialog w = new AlertDialog.Builder( activity )
                .setTitle( R.string.select_columns_to_show )
                .setView( dialogview )
                .setPositiveButton( activity.getString( R.string.opslaan ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Create List with only selected items in correct order.
                        List<TableListRow> output = new ArrayList<TableListRow>();

                        // The adapter's item list is in the order left by dragging, and the
                        // checked flags were set by the checkbox listeners.
                        for ( Pair<Long, TableListRow> c : listAdapter.getItemList() ) {
                            if (c.second.getChecked()) {
                                output.add(c.second);
                            }
                        }

                        MainActivity.helper.setDefaultAgendaConfig(output);

                    }
                })
                .setNegativeButton( activity.getString( R.string.annuleren ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        w.show();
    }

    /**
     * Comparing with rawName as the receiver means a row with a null raw name simply does not
     * match.
     */
    private static boolean containsRawName(List<TableListRow> rows, String rawName) {
        for (TableListRow row : rows) {
            if (rawName.equals(row.getRawDatabaseName())) {
                return true;
            }
        }
        return false;
    }

    public static class ItemAdapter extends DragItemAdapter<Pair<Long, TableListRow>, ItemAdapter.ViewHolder> {

        private final int mLayoutId;
        private final int mGrabHandleId;
        private final boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, TableListRow>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            TableListRow tableListRow = mItemList.get(position).second;
            holder.mText.setText(tableListRow.getPrettyName());
            // The old listener is removed before setChecked. Otherwise a recycled holder would
            // write this row's state into the row it showed before.
            holder.mChecked.setOnCheckedChangeListener(null);
            holder.mChecked.setChecked(tableListRow.getChecked());
            holder.mChecked.setOnCheckedChangeListener(new CheckChangedListener(tableListRow));
            holder.itemView.setTag(mItemList.get(position));

        }

        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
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
                // Toggling the checkbox fires its listener, so a tap anywhere on the item also
                // updates the row's checked flag.
                mChecked.setChecked(!mChecked.isChecked());
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true consumes the long click, which does nothing else here.
                return true;
            }
        }

        public class CheckChangedListener implements CompoundButton.OnCheckedChangeListener {

            private final TableListRow row;

            public CheckChangedListener(TableListRow _row) {
                row = _row;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                row.setChecked(b);

            }
        }


    }

}
