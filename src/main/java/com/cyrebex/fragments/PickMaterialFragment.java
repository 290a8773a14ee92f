/*
 * Shows a full-screen dialog that lists materials from the local SQLite database, lets the user
 * narrow them by category and by typed search words, and hands the tapped material back to the
 * target fragment. onCreateDialog inflates and binds the layout, runs a first query for the
 * selected category, and wires up the toolbar, the list and the search box. The search watcher and
 * onCategoriesSelected each build a fresh query and swap a new cursor into the shared adapter.
 * onDestroy closes whichever cursor is current. The target fragment must be set before the dialog
 * is created, because onCreate takes it as the selection listener.
 */
package com.cyrebex.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyrebex.R;
import com.cyrebex.adapters.MaterialenSelecterenAdapter;
import com.cyrebex.asynctasks.GetCategories;
import com.cyrebex.asynctasks.GetMaterial;
import com.cyrebex.asynctasks.GetMaterialCategories;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.OnCategoriesSelectedListener;
import com.cyrebex.fragments.flowsteps.interfaces.OnMaterialSelectedListener;
import com.cyrebex.objects.Material;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnCategoriesSelectedListener so that a category picker opened with this fragment as
 * its target can trigger a reload of the list.
 */
public class PickMaterialFragment extends DialogFragment implements OnCategoriesSelectedListener {
    @BindView(R.id.editTextZoekMaterial)
    EditText editTextZoekMateriaal;

    @BindView(R.id.MateriaalListPanel)
    ListView materialen_list;

    @BindView(R.id.toolbarFilterFragment)
    Toolbar toolbar;

    /**
     * The cursor currently behind the list adapter; each new query replaces it, and onDestroy
     * closes it.
     */
    Cursor materialen_cursor;
    MaterialenSelecterenAdapter materialen_list_adapter;
    private OnMaterialSelectedListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Uses the no-title style with a full-screen theme so the dialog covers the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        try {

            // The listener is the target fragment, and onItemClick calls it later; a target of any
            // other type makes this cast throw, and the exception is rethrown with a message.
            callback = (OnMaterialSelectedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Earlier cursors were handed to the adapter and replaced there, so only the current one
        // is closed here.
        if (materialen_cursor != null)
            materialen_cursor.close();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogLayout = inflater.inflate(R.layout.dialog_pick_materiaal, null, false);

        // Binding must come first, because the toolbar, list and search field stay null until it
        // fills them.
        ButterKnife.bind(this, dialogLayout);

        toolbar.inflateMenu(R.menu.menu_cyrebex_materiaal_select);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    // Refresh starts three background tasks in a row without waiting for any of
                    // them; the material task receives the list's current adapter.
                    case R.id.action_refresh_material:

                        // Voer de update uit
                        GetMaterial getMaterialAsyncTask = new GetMaterial(getActivity(), (CursorAdapter) materialen_list.getAdapter(), null, null, true, null);
                        getMaterialAsyncTask.execute();

                        // Voer de update uit
                        GetCategories getCategoriesAsyncTask = new GetCategories(getActivity(), null);
                        getCategoriesAsyncTask.execute();

                        // Voer de update uit
                        GetMaterialCategories getMaterialCategories = new GetMaterialCategories(getActivity());
                        getMaterialCategories.execute();

                        break;

                    case R.id.action_search_category:

                        SelectCategoriesFragment selectCategoriesFragment = new SelectCategoriesFragment();
                        // Sets this fragment as the target with request code 37329 so the category
                        // picker can report back through onCategoriesSelected.
                        selectCategoriesFragment.setTargetFragment(PickMaterialFragment.this, 37329);
                        selectCategoriesFragment.show(getFragmentManager(), "sSelectCategoriesFragment");

                        break;
                }

                // Returning true marks every menu click as handled, including ids that match
                // neither case above.
                return true;
            }
        });

        // Start database verbinding
        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();

        // SQL Query voor de materialen
        String sqlQuery;

        // Picks the first query: with a selected category, it is limited to the category list that
        // getAllCategories returns for that category; otherwise it covers all materials.
        try {

            // Als er geen categorie is geselecteerd, val terug op alle materialen
            if (Helper.getSelectedCategory(getContext()) == null) {
                // The thrown exception only jumps to the catch below, which queries all materials;
                // any failure in the category lookup ends up on that same path.
                throw new Exception("test");

            }

            // Eerst verkrijgen de parent categorieën
            List<String> parent_categorien = DatabaseHelper.Companion.getAllCategories(getContext(), Helper.getSelectedCategory(getContext()));

            // Haal de materialen op adhv de categorieen
            sqlQuery = DatabaseHelper.Companion.getMaterialQuery(parent_categorien);

        } catch (Exception exception){
            // Haal alle materialen op
            sqlQuery = DatabaseHelper.Companion.getMaterialQuery(null);
        }

        // Pas nu de query uit
        materialen_cursor = db.rawQuery(sqlQuery, null);

        // ListView met de materialen
        materialen_list_adapter = new MaterialenSelecterenAdapter(getActivity(), materialen_cursor, true, "");

        // The adapter keeps the first cursor and an empty string argument; later queries only swap
        // its cursor, so the same adapter serves the whole dialog.
        materialen_list.setAdapter(materialen_list_adapter);

        // Fast scroll is turned on, always visible, only when more than 30 rows load at creation;
        // later searches never change this setting.
        if (materialen_list.getCount() > 30) {
            materialen_list.setFastScrollEnabled(true);
            materialen_list.setFastScrollAlwaysVisible(true);

        }

        materialen_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // getItem returns the adapter's cursor positioned at row i, so every read below
                // comes from that row, and every column named here must be present in the material
                // query.
                Cursor mcursor = (Cursor) materialen_list_adapter.getItem(i);

                Material selectedMaterial = new Material();
                selectedMaterial.setId(mcursor.getString(mcursor.getColumnIndex("_id")));
                selectedMaterial.setArtikelcode(mcursor.getString(mcursor.getColumnIndex("artikelcode")));
                selectedMaterial.setUnit(mcursor.getString(mcursor.getColumnIndex("unit")));
                selectedMaterial.setOmschrijving(mcursor.getString(mcursor.getColumnIndex("omschrijving")));
                selectedMaterial.setStukprijs(mcursor.getString(mcursor.getColumnIndex("stukprijs")));

                // Free Fields
                selectedMaterial.freeField1 = mcursor.getString(mcursor.getColumnIndex("freefield1"));
                selectedMaterial.freeField2 = mcursor.getString(mcursor.getColumnIndex("freefield2"));
                selectedMaterial.freeField3 = mcursor.getString(mcursor.getColumnIndex("freefield3"));
                selectedMaterial.freeField4 = mcursor.getString(mcursor.getColumnIndex("freefield4"));
                selectedMaterial.freeField5 = mcursor.getString(mcursor.getColumnIndex("freefield5"));

                // Stuur het object terug
                callback.onMaterialSelected(selectedMaterial);

                // Sluit het dialoogvenster
                getDialog().dismiss();
            }
        });

        editTextZoekMateriaal.addTextChangedListener(material_zoek_watcher);

        return new AlertDialog.Builder(getActivity(), R.style.AppThemeBlackNoTitleBarFullscreen)
                .setView(dialogLayout)
                .create();
    }


    // Zoeken van materiaal
    public TextWatcher material_zoek_watcher = new TextWatcher() {



        // Each edit re-reads the selected category and starts again from the base query, so search
        // words never pile up across edits. Text shorter than two characters shows the unfiltered
        // category list. Example: typing 'ab cd' appends one LIKE group per word, joined by AND,
        // so both words must match in the description, article code, barcode or EAN code.
        @Override
        public void afterTextChanged(Editable s) {

            // Start database verbinding
            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();

            // Haal de materialen op
            String sqlQuery = "";

            // Eerst verkrijgen de parent categorieën
            List<String> parent_categorien = new ArrayList<>();
            // Without a selected category the list stays empty; unlike onCreateDialog, this passes
            // an empty list instead of null to getMaterialQuery.
            if (Helper.getSelectedCategory(getContext()) != null)
                parent_categorien = DatabaseHelper.Companion.getAllCategories(getContext(), Helper.getSelectedCategory(getContext()));

            // Haal de materialen op adhv de categorieen
            sqlQuery = DatabaseHelper.Companion.getMaterialQuery(parent_categorien);

            // Zoek pas vanaf twee tekens
            if (s.length() >= 2) {

                if (s.toString().contains(" ")) {
                    // Splitting on single spaces leaves empty strings where spaces repeat; these
                    // are set to null and skipped below. Example: 'ab  cd' splits into 'ab', '',
                    // 'cd' and gives two LIKE groups.
                    String[] zoek_woorden = s.toString().split(" ");

                    for (int i = 0; i < zoek_woorden.length; i++) {
                        if (zoek_woorden[i].equals(""))
                            zoek_woorden[i] = null;
                    }

                    // Input made only of spaces, such as '  ', splits into an empty array because
                    // split drops trailing empty strings, so no WHERE or AND is added and the
                    // query stays unfiltered.
                    if (zoek_woorden.length > 0) {
                        // When the base query ends with MATERIAAL it carries no condition yet, so
                        // WHERE opens one; otherwise AND joins onto the existing condition.
                        if (sqlQuery.endsWith("MATERIAAL"))
                            sqlQuery += " WHERE ";
                        else
                            sqlQuery += " AND ";
                    }

                    for (int i = 0; i < zoek_woorden.length; i++) {
                        if (zoek_woorden[i] != null) {
                            // Escape enkele aanhalingstekens voor de SQL-query
                            zoek_woorden[i] = zoek_woorden[i].replace("'", "''");

                            sqlQuery += "  (omschrijving LIKE '%" + zoek_woorden[i] + "%'" + " OR artikelcode LIKE '%" + zoek_woorden[i] + "%'  OR barcode LIKE '%" + zoek_woorden[i] + "%'  OR eancode LIKE '%" + zoek_woorden[i] + "%' ) AND ";
                        }
                    }

                    // Each group ends in ' AND ', so the last one is cut off; removing four
                    // characters leaves a single trailing space before the query runs.
                    if (sqlQuery.endsWith(" AND ")) {
                        sqlQuery= sqlQuery.substring(0, sqlQuery.length() - 4);
                    }

                } else {
                    // Escape enkele aanhalingstekens voor de SQL-query
                    String zoekwoord = s.toString().replace("'", "''");

                    // Single-word search: the same choice between WHERE and AND, then one LIKE
                    // group over the four columns.
                    if (sqlQuery.endsWith("MATERIAAL"))
                        sqlQuery += " WHERE ";
                    else
                        sqlQuery += " AND ";

                    sqlQuery += "(omschrijving LIKE '%" + zoekwoord + "%'" + " OR artikelcode LIKE '%" + zoekwoord + "%'  OR barcode LIKE '%" + zoekwoord + "%'  OR eancode LIKE '%" + zoekwoord + "%') ";
                }


            }

            // Pas nu de query uit
            materialen_cursor = db.rawQuery(sqlQuery, null);
            // changeCursor closes the previous cursor after replacing it.
            materialen_list_adapter.changeCursor(materialen_cursor);
            materialen_list_adapter.notifyDataSetChanged();

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    };

    /**
     * Runs after categories are chosen in the picker; it queries the newly selected category but
     * does not reapply any text still in the search field.
     */
    @Override
    public void onCategoriesSelected() {

        // Eerst verkrijgen de parent categorieën
        List<String> parent_categorien = DatabaseHelper.Companion.getAllCategories(getContext(), Helper.getSelectedCategory(getContext()));

        // Haal de materialen op adhv de categorieen
        String sqlQuery = DatabaseHelper.Companion.getMaterialQuery(parent_categorien);

        // Pas nu de query uit
        materialen_cursor = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase().rawQuery(sqlQuery, null);
        materialen_list_adapter.changeCursor(materialen_cursor);
    }

}
