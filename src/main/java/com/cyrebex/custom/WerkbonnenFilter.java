/*
 * Chooses which work-order list columns are shown and in what order. defaultConfig picks a fixed
 * starter set from the full column list. showFilterDraggable opens a dialog that lists the saved
 * columns first and then the rest, each with a checkbox and a drag handle. ItemAdapter binds each
 * row and writes checkbox changes straight into its TableListRow. When Save is pressed, the
 * adapter's current order and checked flags are enough to build the new configuration, which goes
 * to MainActivity.helper.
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

public class WerkbonnenFilter {
    /**
     * Matching is by substring on the trimmed database name, so any name that contains one of the
     * six keys is also picked, such as a name like work.workDateEnd. The result keeps the order
     * returned by TableListRow.getTableList, not the order in which the keys are written here.
     */
    public static List<TableListRow> defaultConfig(Context context){
        List<TableListRow> allColumns = TableListRow.getTableList(context);
        List<TableListRow> defaults = new ArrayList<TableListRow>();

        for (TableListRow column : allColumns){
        if(column.getDatabaseName().trim().contains("klant.naam") || column.getDatabaseName().trim().contains("klant.plaats") || column.getDatabaseName().trim().contains("work.workTime") || column.getDatabaseName().trim().contains("work.workDate") || column.getDatabaseName().trim().contains("work.workcompleted") || column.getDatabaseName().trim().contains("work.status")){
            defaults.add(column);
        }
        }
        return defaults;
    }

    public static void showFilterDraggable(AppCompatActivity activity){
        boolean exists;

        List<TableListRow> allColumns = new ArrayList<TableListRow>();
        List<TableListRow> tableColumns = TableListRow.getTableList(activity);
        // The saved configuration sets both the starting order of the list and which boxes start
        // ticked.
        List<TableListRow> selectedColumns = MainActivity.helper.getDefaultTableConfig(activity);
        boolean[] values = new boolean[tableColumns.size()];

        List<String> columns = new ArrayList<>();

        // Saved columns go first, in their saved order, and each is forced to checked. The
        // shadowplanned column is never offered in the dialog, so it is also absent from whatever
        // Save writes back.
        for (TableListRow column : selectedColumns){
        column.setChecked(true);
        if(!column.getRawDatabaseName().equals("shadowplanned")){
        allColumns.add(column);
        }
        }

        for (TableListRow column : tableColumns){

        // The remaining table columns follow. The contains check relies on TableListRow equality
        // to skip columns already added, and their checked flag is left as getTableList returned
        // it.
        if(!selectedColumns.contains(column)){
        if(!column.getRawDatabaseName().equals("shadowplanned")) {
                allColumns.add(column);
            }

        }
        }
        // projectName and projectDescription are appended at the end when the saved configuration
        // lacks them. The check compares full database names such as work.projectName.
        exists = false;
        for(int i = 0; i < selectedColumns.size(); i++){
        if(selectedColumns.get(i).getDatabaseName().equals("work.projectName")){
        exists = true;
        }
        }
        if(exists == false){
        allColumns.add(new TableListRow("work","projectName",activity.getString(R.string.projectName)));
        }
        exists = false;
        for(int i = 0; i < selectedColumns.size(); i++){
        if(selectedColumns.get(i).getDatabaseName().equals("work.projectDescription")){
        exists = true;
        }
        }
        if(exists == false){
        allColumns.add(new TableListRow("work","projectDescription",activity.getString(R.string.project_description)));

        }
        ArrayList<Pair<Long, TableListRow>> mItemArray = new ArrayList<>();

        // Each row is paired with its starting index, which getUniqueItemId returns as a stable id
        // so the drag list can follow rows as they move. For example, the third row keeps id 2
        // after being dragged to the top.
        for(int i = 0; i < allColumns.size(); i++) {
            mItemArray.add(new Pair<>(Long.valueOf(i), allColumns.get(i)));
        }

        final View dragListFragment = activity.getLayoutInflater().inflate(R.layout.settings_columns_dialog, null, false);
        DragListView mDragListView = dragListFragment.findViewById(R.id.drag_list_view);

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


        // The grab handle is R.id.columnImage and drag on long press is off, so a drag starts from
        // the handle.
        final ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.column_list_item, R.id.columnImage, false);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);

        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setLayoutManager(new LinearLayoutManager(activity));





        AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.select_columns_to_show)
        .setView(dragListFragment)
        .setPositiveButton(activity.getString(R.string.opslaan), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        List<TableListRow> columns = new ArrayList<>();
        // getItemList reflects the order after any dragging, so the saved list keeps the user's
        // order and holds only the ticked rows.
        for (Pair column : listAdapter.getItemList()) {
        if (((TableListRow) column.second).getChecked() == true) {
        columns.add((TableListRow) column.second);
        }
        }

        MainActivity.helper.setDefaultTableConfig(columns);
        }
        }).setNegativeButton(activity.getString(R.string.annuleren), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {


        }
        }).create();

        dialog.show();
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
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final TableListRow column = mItemList.get(position).second;
            holder.mText.setText(column.getPrettyName());
            // The listener is cleared before setChecked, so a recycled holder's old listener
            // cannot copy this row's value into the row it was bound to before.
            holder.mChecked.setOnCheckedChangeListener(null);
            holder.mChecked.setChecked(column.getChecked());


            // A fresh listener tied to this row keeps the row's checked flag in step with the box,
            // and that flag is what Save reads.
            holder.mChecked.setOnCheckedChangeListener(new CheckChangedListener(column));
            holder.itemView.setTag(mItemList.get(position));
        }

        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        public class CheckChangedListener implements CheckBox.OnCheckedChangeListener{
            private final TableListRow row;

            public CheckChangedListener(TableListRow row){
                this.row = row;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                row.setChecked(b);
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

            /**
             * A tap anywhere on the row toggles the box, which fires CheckChangedListener and so
             * updates the row as well.
             */
            @Override
            public void onItemClicked(View view) {
                mChecked.setChecked(!mChecked.isChecked());
            }

            /**
             * Returning true consumes the long press.
             */
            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }
        }
    }

}
