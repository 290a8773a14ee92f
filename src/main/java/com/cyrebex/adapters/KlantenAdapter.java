/*
 * Binds client rows from a database cursor into list rows showing name and address, with a grey
 * background for rows flagged as local contacts. newView inflates a row and tags it with a fresh
 * CustomerClient. bindView refills that same object from the current cursor row on every bind, so
 * the tag always reflects the client the row shows. Every column read by name must be present in
 * the cursor's query.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;
import com.cyrebex.objects.CustomerClient;

/**
 * A custom CursorAdapter for the DatabaseHelper. Using the parameters accessible through the fields this class will
 * bind all data from the database row into a CursorAdapter.
 */
public class KlantenAdapter extends CursorAdapter {
    private final FragmentActivity activity;
    /**
     * Held per instance, so each adapter uses the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    /**
     * The inflater comes from the activity passed in, so rows use that activity's context.
     */
    public KlantenAdapter(FragmentActivity fa, Cursor c, boolean autoRequery) {
        super(fa, c, autoRequery);
        activity = fa;
        inflater = (LayoutInflater) fa.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only views created by newView carry this tag, so bindView relies on getting those views.
        CustomerClient client = (CustomerClient) view.getTag();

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

        TextView name = view.findViewById(R.id.cardClientName);
        TextView adres = view.findViewById(R.id.cardClientAdres);

        name.setText(client.getName());
        // The address reads as street and number, a comma, then zip code and city.
        adres.setText(client.getStreet() + " " + client.getStreetno() + ", " + client.getZip() + " " + client.getCity());

        try {
            // The background is set in both branches, so a recycled row never keeps the grey of an
            // earlier local contact.
            if (cursor.getInt(cursor.getColumnIndex("local_contact")) == 1) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.holo_gray_light));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch(Exception ignored) {
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with false applies its layout params without attaching the row, as
        // adapter views require.
        View view = inflater.inflate(R.layout.client_row, parent, false);
        view.setTag(new CustomerClient());
        // Binding immediately fills the CustomerClient tag from the cursor row that produced this
        // view.
        bindView(view, context, cursor);
        return view;
    }
}
