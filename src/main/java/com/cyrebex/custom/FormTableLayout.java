/*
 * Builds an editable grid of EditText cells from a form field's options and writes every edit back
 * into those options' value lists. In horizontal mode each option is a column under a bold header
 * row, with one data row per value of the first option. In vertical mode each option is a row that
 * starts with a bold header cell, followed by one cell per value of the first option. Every cell
 * is tagged "cid_valueIndex_optionIndex", and the inner text watcher parses that tag to update the
 * matching list entry, then calls the builder's saveTables. The add and delete methods keep
 * rowCount or verticalRowCount in step with those lists.
 */
package com.cyrebex.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.cyrebex.R;

import java.util.ArrayList;
import java.util.List;

public class FormTableLayout extends TableLayout {

    private final Context mContext;
    private final int mTextColor;
    @SuppressLint("ResourceType")
    private final int mBorderColor ;
    /**
     * The outer border is twice a cell border's width, and the same width is used as padding so
     * the cells sit inside the outer stroke.
     */
    private final int mTableBorderWidth ;
    private final int mTextViewBorderWidth ;
    private String[][] mTableContent;
    /**
     * Rows built during setup, in display order, with the header row first in horizontal mode. The
     * vertical add and delete methods index options by position in this list. Rows made by
     * addNewRow are never added here.
     */
    ArrayList<TableRow> allRows = new ArrayList<>();
    final private CustomViewBuilder.Field tableData;
    /**
     * Scratch references reused while building views; after any build step they point at the last
     * view created.
     */
    EditText editText;
    TableRow tableRow;
    TextView textView;
    Boolean isHorizontal = false;
    /**
     * Data rows in horizontal mode; verticalRowCount is the number of value cells per row in
     * vertical mode. Only the counter for the active mode is ever set from the data.
     */
    Integer rowCount = 0;
    Integer verticalRowCount = 0;
    /**
     * Receives saveTables after every change to the option values.
     */
    CustomViewBuilder build;

    public FormTableLayout(Context context, CustomViewBuilder.Field _tableData, CustomViewBuilder get_build) {
        super(context);
        this.mContext = context;
        this.mTextColor = 0xff111111;
        this.mBorderColor = 0xaa444444;
        this.mTextViewBorderWidth = 2;
        this.mTableBorderWidth = 2 * 2;
        this.tableData = _tableData;
        // A field without options or without an orientation value is laid out vertically.
        isHorizontal = (_tableData.field_options != null) && "horizontal".equals(_tableData.field_options.value);
        build = get_build;
        // Both counts come from the first option's values alone. Example: if the first option
        // holds 3 values and the second holds 5, three rows (or three cells per row) are built. If
        // the first option has no values, the count stays 0 whatever the others hold.
        if ((tableData.field_options != null) && (tableData.field_options.options != null) && (tableData.field_options.options.size() > 0) && (tableData.field_options.options.get(0).values != null) && (tableData.field_options.options.get(0).values.size() > 0)){
            if (isHorizontal) { rowCount = tableData.field_options.options.get(0).values.size(); } else { verticalRowCount = tableData.field_options.options.get(0).values.size();}
        }

        // Setup runs once, here; nothing else rebuilds the table from scratch.
        if (isHorizontal) {setupTable();} else { setupVerticalTable();}

    }

    private void setupTable() {
        this.setStretchAllColumns(true);
        this.setBackground(borderDrawable(mTableBorderWidth));
        this.setPadding(mTableBorderWidth, mTableBorderWidth, mTableBorderWidth, mTableBorderWidth);
        // A null or empty option list gives a bordered table with neither a header nor data rows.
        final List<CustomViewBuilder.Option> optionsList = ((tableData.field_options != null) ? tableData.field_options.options : null);
        // headers
        if ((optionsList != null) && (!optionsList.isEmpty())) {
            tableRow = new TableRow(mContext);
            for (int index = 0; index < optionsList.size(); ++index) {
                final CustomViewBuilder.Option option = optionsList.get(index);
                textView = new TextView(mContext);
                textView.setTextColor(mTextColor);
                textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.content_gray_bg));
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, 6, 0, 6);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                // A null option still gets an empty header cell, so the column positions stay
                // aligned with the option indices.
                if (option != null) {
                    textView.setText(option.label);
                }
                tableRow.addView(textView);
            }
            this.addView(tableRow);
            allRows.add(tableRow);
        }
        // content
        if (rowCount != 0) {
            // Cell (r, c) shows value r of option c. Example: options A=["1","2"] and B=["x"] give
            // rowCount 2, and row 1 under B is shown empty.
            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                tableRow = new TableRow(mContext);
                if ((optionsList != null) && (!optionsList.isEmpty())) {
                    for (int cellIndex = 0; cellIndex < optionsList.size(); ++cellIndex) {
                        final CustomViewBuilder.Option cellContent = optionsList.get(cellIndex);
                        editText = new EditText(mContext);
                        editText.setTextColor(mTextColor);
                        // The tag is read back by the text watcher: the middle part is the value
                        // index and the last part is the option index.
                        editText.setTag(tableData.cid + "_" + rowIndex + "_" + cellIndex);
                        editText.setBackground(borderDrawable(mTextViewBorderWidth));
                        editText.setGravity(Gravity.CENTER);
                        editText.setPadding(0, 6, 0, 6);
                        // The listener is attached before setText, so setting each initial value
                        // already runs the watcher. That writes the value back, pads a shorter
                        // option list with empty strings up to this row, and calls saveTables for
                        // every cell.
                        editText.addTextChangedListener(new addListenerOnTextChange(getContext(), editText));
                        if ((cellContent != null) && (cellContent.values != null)) {
                            if (rowIndex < cellContent.values.size()) {
                                editText.setText(cellContent.values.get(rowIndex));
                            } else {
                                editText.setText("");
                            }
                        } else {
                            editText.setText("");
                        }
                        tableRow.addView(editText);
                    }
                }
                this.addView(tableRow);
                allRows.add(tableRow);
            }
        }
    }

    private void setupVerticalTable() {

        this.setStretchAllColumns(true);
        this.setBackground(borderDrawable(mTableBorderWidth));
        this.setPadding(mTableBorderWidth, mTableBorderWidth, mTableBorderWidth, mTableBorderWidth);

        // Each option becomes one row here, so allRows index equals option index.
        final List<CustomViewBuilder.Option> optionsList = ((tableData.field_options != null) && (tableData.field_options.options != null)) ? tableData.field_options.options : null ;
        // content
        if ((optionsList != null) && (!optionsList.isEmpty())) {
            for (int rowIndex = 0; rowIndex < tableData.field_options.options.size(); ++rowIndex) {
                tableRow = new TableRow(mContext);

                // The bold header cell is always the row's first child; the delete logic depends
                // on that.
                textView = new TextView(mContext);
                textView.setTextColor(mTextColor);
                textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.content_gray_bg));
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, 12, 0, 12);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                tableRow.addView(textView);

                if (rowIndex < tableData.field_options.options.size()) {
                    textView.setText(tableData.field_options.options.get(rowIndex).label);
                    if (verticalRowCount != 0) {
                        List<String> optionValuesList = tableData.field_options.options.get(rowIndex).values ;

                        // Options with fewer values, or none, still get verticalRowCount cells;
                        // the missing ones start empty.
                        for (int cellIndex = 0; cellIndex < verticalRowCount; ++cellIndex) {
                            editText = new EditText(mContext);
                            if ((optionValuesList != null) && (cellIndex < optionValuesList.size()))
                            {
                                // Unlike horizontal mode, the text is set before the watcher is
                                // attached, so building the table writes nothing back.
                                editText.setText(optionValuesList.get(cellIndex));
                            }
                            editText.setTextColor(mTextColor);
                            editText.setBackground(borderDrawable(mTextViewBorderWidth));
                            editText.setGravity(Gravity.CENTER);
                            editText.setPadding(0, 12, 0, 12);
                            // The indices are swapped compared with the loop variables so that, as
                            // in horizontal mode, the tag reads cid_valueIndex_optionIndex.
                            editText.setTag(tableData.cid + "_" + cellIndex + "_" + rowIndex);
                            editText.addTextChangedListener(new FormTableLayout.addListenerOnTextChange(getContext(), editText));
                            tableRow.setTag("vertRow_" + cellIndex + "_" + rowIndex);
                            tableRow.addView(editText);
                        }
                    }
                }
                this.addView(tableRow);
                allRows.add(tableRow);
            }
        }
    }

    /**
     * Horizontal mode only. It expects field_options and its options list to be non-null, because
     * both are dereferenced without checks.
     */
    public void addNewRow() {
        tableRow = new TableRow(mContext);
                for (int cellIndex = 0; cellIndex < tableData.field_options.options.size(); ++cellIndex) {
                    editText = new EditText(mContext);
                    editText.setTextColor(mTextColor);
                    editText.setBackground(borderDrawable(mTextViewBorderWidth));
                    editText.setGravity(Gravity.CENTER);
                    // The new cells take value index rowCount, which is the next free index.
                    // Example: with rowCount 2 the cells are tagged cid_2_0, cid_2_1 and so on,
                    // and rowCount then becomes 3.
                    editText.setTag(tableData.cid + "_" + rowCount + "_" + cellIndex);
                    editText.setPadding(0, 12, 0, 12);
                    editText.addTextChangedListener(new FormTableLayout.addListenerOnTextChange(getContext(), editText));
                    tableRow.addView(editText);
                }

        rowCount++;

        // Datafield toevoegen aan tableData datafield
        for (int rijc = 0; rijc < tableData.field_options.options.size(); rijc++) {
            if (tableData.field_options.options.get(rijc).values != null) {
                tableData.field_options.options.get(rijc).values.add("");
                Log.d("LogTabelA", "rij " + rijc);
            }
            else {
                tableData.field_options.options.get(rijc).values = new ArrayList<String>();
                tableData.field_options.options.get(rijc).values.add("");
                Log.d("LogTabelB", "rij " + rijc);
            }
            Log.d("LogTabelC", "aantal kolommen " + tableData.field_options.options.get(rijc).values.size());
        }
        // The row is appended to the view but not to allRows.
        this.addView(tableRow);
        build.saveTables();
    }

    public void addNewVerticalRow() {
        // All rows are detached first and then re-added one by one, each after it has received its
        // new cell.
        this.removeAllViews();
            for (int rowIndex = 0; rowIndex < allRows.size(); ++rowIndex) {
                 tableRow = allRows.get(rowIndex);

                editText = new EditText(mContext);
                editText.setTextColor(mTextColor);
                editText.setBackground(borderDrawable(mTextViewBorderWidth));
                editText.setGravity(Gravity.CENTER);
                editText.setPadding(0, 12, 0, 12);
                // The new cell's value index is the current verticalRowCount and its option index
                // is the row's position in allRows.
                editText.setTag(tableData.cid + "_" + verticalRowCount + "_" + rowIndex);
                tableRow.addView(editText);
                editText.addTextChangedListener(new FormTableLayout.addListenerOnTextChange(getContext(), editText));
                this.addView(tableRow);
            }

        verticalRowCount++;
        // Datafield toevoegen aan tableData datafield

        for (int rijc = 0; rijc < allRows.size(); rijc++) {
            if (tableData.field_options.options.get(rijc).values != null) {
                tableData.field_options.options.get(rijc).values.add("");
            }
            else
            {
                tableData.field_options.options.get(rijc).values = new ArrayList<String>();
                tableData.field_options.options.get(rijc).values.add("");
            }
        }
        build.saveTables();
    }

    /**
     * Horizontal mode only. It drops value index rowCount-1 from every option list that is long
     * enough, then removes the last child view.
     */
    public void deleteLastRow() {
        Integer vaste_rij = tableData.field_options.options.size();
        for (int rijc = 0; rijc < tableData.field_options.options.size(); rijc++) {
            if (tableData.field_options.options.get(rijc).values != null) {
                Integer total_rijen = tableData.field_options.options.get(rijc).values.size();
                // Example: rowCount 3 and list sizes 3 and 2. The first list loses index 2; the
                // second is left as is because it is shorter than rowCount.
                if ((rowCount > 0) && (total_rijen >= rowCount)) {
                    tableData.field_options.options.get(rijc).values.remove( rowCount - 1 );
                }
            }
        }
        // The condition stops the sole remaining child, the header row, from being removed.
        if (getChildCount() > 1) {
            this.removeViewAt(getChildCount() - 1);
        }
        // The counter is re-read from the first option's list, which must be non-null here.
        rowCount = tableData.field_options.options.get(0).values.size(); //aantal rijen
        build.saveTables();
    }

    public Boolean showDeleteBtn() {
        // True only when the first option holds at least one value, i.e. there is a data row to
        // delete.
        if (tableData.field_options.options.size() > 0) {
            if (tableData.field_options.options.get(0).values != null) {
                if (tableData.field_options.options.get(0).values.size() != 0) {
                    return true;
                } else {return false; }
            } else {return false; }
        } else {return false; }
    }

    public void deleteLastVerticalRow() {
        // Values are removed before the cells, because the value index is derived from each row's
        // current child count.
        for (int rowIndex = 0; rowIndex < allRows.size(); ++rowIndex) {
            if (tableData.field_options.options.get(rowIndex).values != null) {
                tableRow = allRows.get(rowIndex);

                Integer vaste_rij = tableData.field_options.options.get(rowIndex).values.size();
                // the first child of a row is the header cell, so the last value sits at childCount - 2
                if (tableRow.getChildCount() - 2 < vaste_rij) {
                    tableData.field_options.options.get(rowIndex).values.remove( tableRow.getChildCount() - 2 );
                }
            }
        }
        // Every row loses its last child. showDeleteVerticalBtn is what keeps the header cell from
        // being the one removed.
        for (int rowIndex = 0; rowIndex < allRows.size(); ++rowIndex) {
            tableRow = allRows.get(rowIndex);
            tableRow.removeViewAt(tableRow.getChildCount() - 1);
        }
        // The first option's list must be non-null here; the new count is its size after the
        // removal.
        verticalRowCount = tableData.field_options.options.get(0).values.size(); //aantal kolommen
        build.saveTables();
    }

    public Boolean showDeleteVerticalBtn() {
        // Only the first row is inspected. A child count of 1 means just the header cell is left.
        if (allRows.size() > 0) {
            tableRow = allRows.get(0);
            if (tableRow.getChildCount() != 1 ) {
                return true;
            }
            else{return false;}
        }
        else {return false; }
    }

    /**
     * Only a stroke is set on the drawable, giving a bordered frame around the view it backs.
     */
    private GradientDrawable borderDrawable(int width) {
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(width, mBorderColor);
        return gd;
    }

    /**
     * Keeps the option values in sync with one EditText by parsing that EditText's tag on each
     * text change.
     */
    public class addListenerOnTextChange implements TextWatcher {
        private final Context mContext;
        EditText mEdittextview;
        public addListenerOnTextChange(Context _mContext, EditText _editext)
        {
            mContext = _mContext;
            mEdittextview = _editext;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The tag splits into cid, value index and option index. Example: "c5_3_1" updates
                // value 3 of option 1.
                final String[] eTags = mEdittextview.getTag().toString().split("_");
                final String cid = eTags[0];
                Integer row = Integer.parseInt(eTags[1]);
                Integer col = Integer.parseInt(eTags[2]);
                // A missing list is started with one empty entry.
                if (tableData.field_options.options.get(col).values == null) { tableData.field_options.options.get(col).values = new ArrayList<String>() ; tableData.field_options.options.get(col).values.add("") ; }
                // Pads with empty strings until the value index exists. Example: ["a"] with value
                // index 3 becomes ["a","","",""] before the set.
                while (row > tableData.field_options.options.get(col).values.size() - 1) { tableData.field_options.options.get(col).values.add("") ; }
                tableData.field_options.options.get(col).values.set(row, mEdittextview.getText().toString());
                build.saveTables();
            } catch(Exception e) {
                // Any failure shows a generic error toast and leaves the values as they were: a
                // tag that does not parse, an option index out of range, or an error from
                // saveTables.
                Toast.makeText(getContext(), getResources().getString(R.string.settings_error_something_wrong), Toast.LENGTH_LONG).show();
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public class Field {
        @SerializedName("label")
        public String label;
        @SerializedName("cid")
        public String cid;
        @SerializedName("field_type")
        public String field_type;
        @SerializedName("required")
        public boolean required;
        @SerializedName("field_options")
        public CustomViewBuilder.Options field_options;
    }
    public class Options {
        @SerializedName("value")
        public String value;
        @SerializedName("description")
        public String description;
        @SerializedName("options")
        public List<CustomViewBuilder.Option> options;
        @SerializedName("multiline")
        public Boolean multiline;
        @SerializedName("url")
        public String url;

        @Since(1.0) // gets included only if "excludeFieldsWithoutExpose" is disabled
        public String data;
    }

    public class Option {
        @SerializedName("label")
        public String label;
        @SerializedName("values")
        public List<String> values = null ;
        @SerializedName("checked")
        public boolean checked;
    }
}
