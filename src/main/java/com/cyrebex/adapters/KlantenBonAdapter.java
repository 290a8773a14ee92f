/*
 * Binds client rows from a database cursor into a three-cell row showing name, street with number,
 * and city. As in the card version, newView tags each row with a new CustomerClient, and bindView
 * refills that object from the current cursor row. The tag therefore always tracks the client that
 * is shown.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;
import com.cyrebex.objects.CustomerClient;

/**
 * Adapter that is used for the client list of a cyrebex
 */
public class KlantenBonAdapter extends CursorAdapter {
    private final FragmentActivity activity;
    /**
     * Held per instance, so each adapter uses the inflater of its own context.
     */
    private LayoutInflater inflater;

    /**
     * The inflater is taken from the activity passed in, so rows use that activity's context.
     */
    public KlantenBonAdapter(FragmentActivity fa, Cursor c, boolean autoRequery) {
        super(fa, c, autoRequery);
        activity = fa;
        inflater = (LayoutInflater) fa.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast relies on the view having come from newView, which sets this tag.
        CustomerClient client = (CustomerClient) view.getTag();

        // Columns are looked up by name, so the cursor's query must provide all thirteen of them.
        client.setId(cursor.getString(cursor.getColumnIndex("_id")));
        client.setName(cursor.getString(cursor.getColumnIndex("naam")));
        client.setStreet(cursor.getString(cursor.getColumnIndex("staat")));
        client.setStreetno(cursor.getString(cursor.getColumnIndex("straatnr")));
        client.setZip(cursor.getString(cursor.getColumnIndex("postcode")));
        client.setCity(cursor.getString(cursor.getColumnIndex("plaats")));
        client.setPhone(cursor.getString(cursor.getColumnIndex("telefoon")));
        client.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        client.setWerkbonmailto(cursor.getString(cursor.getColumnIndex("mailto")));
        client.setExtra(cursor.getString(cursor.getColumnIndex("opmerking")));
        client.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        client.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        client.setContact(cursor.getString(cursor.getColumnIndex("contactpersoon")));

        TextView name = view.findViewById(R.id.TableNaam);
        TextView adres = view.findViewById(R.id.tableAddress);
        TextView stad = view.findViewById(R.id.TablePlaats);

        name.setText(client.getName());
        // Only street and number go here; the zip code is not shown, and the city gets its own
        // cell.
        adres.setText(client.getStreet() + " " + client.getStreetno());
        stad.setText(client.getCity());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with false applies its layout params without attaching the row.
        View view = inflater.inflate(R.layout.klant_cyrebex_row, parent, false);
        view.setTag(new CustomerClient());
        // Binding right away fills the tag from the cursor row that produced this view.
        bindView(view, context, cursor);
        return view;
    }
}
