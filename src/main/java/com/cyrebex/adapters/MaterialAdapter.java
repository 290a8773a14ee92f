/*
 * Shows worksheets as table rows whose columns come from a configurable list, through one adapter
 * shared across the process. getInstance builds the base query from the material table list and
 * creates the adapter with its first cursor only once. It also reloads the column configuration
 * that newView and bindView both read. newView adds one TextView per configured column, with its
 * id set to that column's cursor index, and bindView finds each cell by that id. bindView
 * translates status and completion values and colours the row by status. swapCyrebexCursor
 * requeries with the main helper's where and order clauses appended.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.objects.TableListRow;

import java.util.List;

public class MaterialAdapter extends CursorAdapter {

    /**
     * Created on the first getInstance call and reused afterwards, so later calls keep the first
     * cursor until swapCyrebexCursor replaces it.
     */
    private static MaterialAdapter mInstance;
    private final Context activity;
    /**
     * Static, so every view created or bound uses the configuration from the latest getInstance
     * call; getInstance must run before any row is built.
     */
    private static List<TableListRow> createdRows;
    /**
     * Static and overwritten by each adapter constructed.
     */
    private static LayoutInflater inflater = null;
    /**
     * Base query ending in WHERE conditions; swapCyrebexCursor appends more clauses directly after
     * it.
     */
    private static String selectQuery;

    /**
     * Default constructor
     *
     * @param activity - Activity to supply the context
     * @param cursor   - Cursor to bind the data to
     */
    public MaterialAdapter(Context activity, Cursor cursor) {
        super(activity, cursor, false);
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static MaterialAdapter getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.Companion.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<TableListRow> tableList = TableListRow.getMaterialTableList(context);
        String selectName = "";

        for (int i = 0; i < tableList.size(); i++) {
            // Joins the select names with commas; for example, entries a, b and c give "a,b,c"
            // with no trailing comma.
            selectName += i == tableList.size() - 1 ? tableList.get(i).getSelectName() : tableList.get(i).getSelectName() + ",";
        }

        // WORKSHEET_KLANTEN is joined twice, once per klanttype, so a worksheet appears only when
        // it has at least one entry of each type, once for every such pairing.
        selectQuery = "SELECT work._id, " + selectName + " FROM " +
                " WORKSHEETS work, WORKSHEET_KLANTEN klant, WORKSHEET_KLANTEN opdrachtgever " +
                " WHERE work._id = klant.worksheet_id AND klant.klanttype = 'klant' " +
                "AND work._id = opdrachtgever.worksheet_id  AND opdrachtgever.klanttype = 'opdrachtgever'";

        // Fetches the helper and a readable database again when the handle reports it is closed.
        if (!db.isOpen()) {
            helper = DatabaseHelper.Companion.getInstance(context);
            db = helper.getReadableDatabase();
        }
        if (mInstance == null) {
            mInstance = new MaterialAdapter(context, db.rawQuery(selectQuery, null));
        }

        // The column configuration is reloaded on every call, even when the adapter already
        // exists.
        createdRows = MainActivity.helper.getDefaultTableConfig(context);
        return mInstance;
    }

    /**
     * This method can be used to transform the contents of certain columns of the TableLayout, this for example is the work_workcompleted column and the work_status column
     *
     * @param context    - Context to get the translated values
     * @param cursor     - Cursor to get the values
     * @param columnName - Column to check for translation
     * @return - Returns the translated value
     */
    public static String performTransform(Context context, Cursor cursor, String columnName) {
        // Values other than the listed ones, and columns other than these two, come back as an
        // empty string.
        String columnValue = cursor.getString(cursor.getColumnIndex(columnName));
        String transformedValue = "";

        if (columnName.equals("work_status")) {
            switch (columnValue) {
                case "Klaargezet":
                    transformedValue = context.getString(R.string.cyrebex_adapter_status_value_klaargezet);
                    break;
                case "Verzonden":
                    transformedValue = context.getString(R.string.cyrebex_adapter_status_value_verzonden);
                    break;
                case "Bewaard":
                    transformedValue = context.getString(R.string.cyrebex_adapter_status_value_bewaard);
                    break;
            }
        }
        if (columnName.equals("work_workcompleted")) {
            switch (columnValue) {
                case "JA":
                    transformedValue = context.getString(R.string.cyrebex_adapter_completed_value_yes);
                    break;
                case "NEE":
                    transformedValue = context.getString(R.string.cyrebex_adapter_completed_value_No);
                    break;
            }
        }
        return transformedValue;
    }

    /**
     * This method is used to create a new Cursor. This is used to avoid using old information from an old cursor
     */
    public void swapCyrebexCursor() {
        // The where clause is appended right after the base conditions with no separator, and the
        // order clause follows after one space.
        swapCursor(DatabaseHelper.Companion.getInstance(activity.getApplicationContext()).getReadableDatabase().rawQuery(selectQuery + MainActivity.helper.getWhereClause() + " " + MainActivity.helper.getOrderClause(), null));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (TableListRow row : createdRows) {
            // newView set each cell's id to its cursor column index, so looking up that index
            // finds the matching cell.
            TextView column = view.findViewById(cursor.getColumnIndex(row.getCombinedName()));
            String columnValue = cursor.getString(cursor.getColumnIndex(row.getCombinedName()));

            // Check if specific column needs translation
            if (row.getCombinedName().equals("work_status") || row.getCombinedName().equals("work_workcompleted")) {
                columnValue = performTransform(view.getContext(), cursor, row.getCombinedName());
            }

            // A configured column with no matching cell is skipped.
            if (column != null) {
                column.setText(columnValue);
            }

        }

        String status = cursor.getString(cursor.getColumnIndex("work_status"));

        MyStateListDrawable mDrawable = new MyStateListDrawable();
        // Activated rows are red, otherwise the color depends on the status
        mDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_red_light, null)));

        // A null status, or one outside these three, adds no enabled state, so the row gets a
        // colour only while it is activated.
        if (status != null) {
            if (status.equals("Bewaard")) {
                mDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_orange_light, null)));
            } else if (status.equals("Klaargezet")) {
                mDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_green_light, null)));
            } else if (status.equals("Verzonden")) {
                mDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_gray_light, null)));
            }
        }

        // A new drawable on each bind keeps rows from sharing drawable state.
        view.setBackground(mDrawable);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cyrebex_row, parent, false);

        // One params object, with a weight of 1, is shared by every added column.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        for (TableListRow row : createdRows) {
            // Each column is inflated without a parent and cast to TextView, so the column
            // layout's root must be a TextView.
            TextView column = (TextView) inflater.inflate(R.layout.cyrebex_column, null, false);
            // Using the cursor column index as the view id is what lets bindView find this cell
            // again.
            column.setId(cursor.getColumnIndex(row.getCombinedName()));
            ((LinearLayout) view).addView(column, params);
        }

        // Binds immediately so the new row shows the cursor row that produced it.
        bindView(view, context, cursor);
        return view;
    }

    public class MyStateListDrawable extends StateListDrawable {
    }
}
