/*
 * Looks up a material by code in the local MATERIAAL table and fills the material entry fields
 * with the match. The constructors pick the four EditText fields either from an Activity, using
 * different view IDs for AddMaterialsActivity, or from the sliding materials panel. onPreExecute
 * registers the task and a non-cancelable spinner dialog in MainActivity's shared lists.
 * doInBackground matches the search text against artikelcode, barcode and eancode and builds a
 * Material from the first row. onPostExecute removes both registrations, then writes the match or,
 * on a miss, puts the search text into the code field and shows a not-found toast.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.EditText;

import com.slidinglayer.SlidingLayer;
import com.cyrebex.R;
import com.cyrebex.activities.AddMaterialsActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.objects.Material;

public class SearchMaterial extends AsyncTask<String, Void, Material> {

    private final EditText prijsstuk;
    private final EditText materiaal;
    private final EditText unit;
    private final EditText materiaalcode;

    private final Context context;
    private Cursor cursor;
    private SlidingLayer slidingLayerMaterialen;

    private ProgressDialog progDialog = null;
    /**
     * search_param holds the SQL-quoted form used in the query; search_param_raw keeps the text as
     * passed in, so onPostExecute can put it back into the code field.
     */
    private String search_param = "";
    private String search_param_raw = "";
    private CyrebexView cyrebexView;

    public SearchMaterial(Activity activity, Context context) {
        this.context = context;

        // AddMaterialsActivity has its own view IDs for the same four fields; any other Activity
        // is looked up with the editText* IDs.
        if (activity instanceof AddMaterialsActivity) {
            materiaalcode = activity.findViewById(R.id.materiaalcode);
            materiaal = activity.findViewById(R.id.materiaal);
            prijsstuk = activity.findViewById(R.id.prijsstuk);
            unit = activity.findViewById(R.id.unit);
        } else {
            materiaalcode = activity.findViewById(R.id.editTextMateriaalCode);
            materiaal = activity.findViewById(R.id.editTextMateriaal);
            prijsstuk = activity.findViewById(R.id.editTextPrijsStuk);
            unit = activity.findViewById(R.id.editTextMateriaalEenheid);
        }

    }

    /**
     * Used from the sliding materials panel; keeps the CyrebexView so the price field can be
     * toggled when a match is found.
     */
    public SearchMaterial(SlidingLayer slidingLayerMaterialen, Context context, CyrebexView cyrebexView) {
        this.slidingLayerMaterialen = slidingLayerMaterialen;
        this.context = context;
        this.cyrebexView = cyrebexView;

        materiaalcode = slidingLayerMaterialen.findViewById(R.id.editTextMateriaalCode);
        materiaal = slidingLayerMaterialen.findViewById(R.id.editTextMateriaal);
        prijsstuk = slidingLayerMaterialen.findViewById(R.id.editTextPrijsStuk);
        unit = slidingLayerMaterialen.findViewById(R.id.editTextMateriaalEenheid);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The task is tracked in MainActivity's shared list for its whole run; onPostExecute
        // removes it again.
        MainActivity.asyncTasks.add(this);

        // A failure to create or show the dialog is ignored and the search still runs; the dismiss
        // in onPostExecute then throws into its own catch.
        try {
            progDialog = new ProgressDialog(context);
            progDialog.setMessage(context.getString(R.string.busy_searching));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
            MainActivity.dialogs.add(progDialog);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected Material doInBackground(String... params) {
        search_param_raw = params[0];
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so abc
        // becomes 'abc' and O'Neil becomes 'O''Neil', which lets it be concatenated into the query
        // as a literal.
        search_param = DatabaseUtils.sqlEscapeString(search_param_raw);
        DatabaseHelper databaseHelper = DatabaseHelper.Companion.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The same literal is compared with three columns, so a scanned barcode or EAN finds the
        // material as well as a typed article code.
        cursor = db.rawQuery("SELECT * FROM MATERIAAL WHERE " + "artikelcode" + " = " + search_param + " OR " + "barcode" + " = " + search_param + " OR " + "eancode" + " = " + search_param + " ", null);
        Material material = null;
        if (search_param != null && !search_param.equals("") && !search_param.equals("null")) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // When several rows match, only the first one is used.
                    cursor.moveToFirst();
                    material = new Material();
                    material.setId(cursor.getString(cursor.getColumnIndex("_id")));
                    material.setArtikelcode(cursor.getString(cursor.getColumnIndex("artikelcode")));
                    material.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                    // Description and unit price are read by position, columns 2 and 3, so this
                    // depends on the column order of MATERIAAL; the other fields are read by name.
                    material.setOmschrijving(cursor.getString(2));
                    material.setStukprijs(cursor.getString(3));
                }
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return material;
    }

    @Override
    protected void onPostExecute(Material material) {

        // Registrations are removed before the fields are written, whether or not a match was
        // found.
        try {
            progDialog.dismiss();
            MainActivity.dialogs.remove(progDialog);
            MainActivity.asyncTasks.remove(this);
        } catch (Exception ignored) {
        }

        if (material != null) {

            materiaalcode.setText(material.getArtikelcode());
            materiaal.setText(material.getOmschrijving());
            // Only the sliding-panel constructor sets cyrebexView; the price toggle runs before
            // the price is filled in.
            if (cyrebexView != null) {
                cyrebexView.togglePrice(false);
            }
            prijsstuk.setText(material.getStukprijs());
            unit.setText(material.getUnit());
            ToastHelper.makeText(context, context.getString(R.string.material_found)).show();
        } else {
            // On a miss, a search text that is neither empty nor "null" goes into the code field
            // and the not-found toast is shown; empty input leaves the fields as they are.
            if (search_param_raw != null) {
                if (!search_param_raw.equals("") && !search_param_raw.equals("null")) {
                    materiaalcode.setText(search_param_raw);
                    ToastHelper.makeText(context, context.getString(R.string.material_not_found)).show();
                }
            }

        }

    }

}
