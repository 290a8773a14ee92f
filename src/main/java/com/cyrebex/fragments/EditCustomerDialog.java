/*
 * Builds a form dialog for editing the klant or opdrachtgever record held on the shared
 * MainActivity.edit object. The form has twelve text fields, a button that fills the coordinates
 * from the device location, and Use, Save and Cancel buttons. showPopUp inflates the form, binds
 * its views to this instance's fields, fills them from a given CustomerClient or clears them, and
 * returns an AlertDialog that the caller must show. The isklant flag picks the title and which of
 * the two slots on MainActivity.edit gets written. Use copies the fields into that slot and
 * refreshes wbView; Save does the same and also inserts a row into the KLANTEN table.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.LocationHelper;
import com.cyrebex.objects.CustomerClient;

/**
 * The Dialog base class supplies the getContext() used for the location lookup; the dialog the
 * user actually sees is the separate AlertDialog that showPopUp returns, not this instance.
 */
public class EditCustomerDialog extends Dialog {

    MainActivity mainActivity;
    /**
     * View that gets updateKlantVelden or updateOpdrachtgeverVelden called on it after the form
     * has been copied into MainActivity.edit.
     */
    CyrebexView wbView;

    /**
     * Form views, reassigned from a freshly inflated layout on every showPopUp call, so they refer
     * to the most recently built dialog and are null until the first call.
     */
    EditText pop_naam, pop_debtorno, pop_adres, pop_postcode, pop_plaats, pop_telefoon, pop_email, pop_mailto, pop_opmerking, pop_contactpersoon,
            pop_latitude, pop_longitude;
    ImageButton buttonFetchGeo;

    /**
     * Passes the activity to Dialog as its context, so getContext() returns that same activity.
     */
    public EditCustomerDialog(MainActivity mainActivity, CyrebexView wbView) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.wbView = wbView;
    }

    /**
     * Builds the dialog but does not show it; the caller must call show() on the result. client
     * may be null to get an empty form. isklant true targets the klant slot and false the
     * opdrachtgever slot, for the title and for both write-back buttons.
     */
    public Dialog showPopUp(final CustomerClient client, final boolean isklant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        if (isklant) {
            builder.setTitle(mainActivity.getString(R.string.cyrebex_submit_customer_data));
        } else {
            builder.setTitle(mainActivity.getString(R.string.cyrebex_submit_client_data));
        }

        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the custom layout/view
        final View customView = inflater.inflate(R.layout.klantinfo_popup_layout, null);


        // Each id must exist in klantinfo_popup_layout; a missing id leaves the field null and the
        // setText calls below would throw.
        pop_naam = customView.findViewById(R.id.editTextNaam);
        pop_debtorno = customView.findViewById(R.id.editTextDebtornr);
        pop_adres = customView.findViewById(R.id.editTextAdres);
        pop_postcode = customView.findViewById(R.id.editTextPostcode);
        pop_plaats = customView.findViewById(R.id.editTextPlaats);
        pop_telefoon = customView.findViewById(R.id.editTextTelefoon);
        pop_email = customView.findViewById(R.id.editTextEmail);
        pop_mailto = customView.findViewById(R.id.editTextMailenNaar);
        pop_opmerking = customView.findViewById(R.id.editTextOpmerking);
        pop_contactpersoon = customView.findViewById(R.id.editTextContactpersoon);
        pop_latitude = customView.findViewById(R.id.editTextLatitude);
        pop_longitude = customView.findViewById(R.id.editTextLongitude);
        buttonFetchGeo = customView.findViewById(R.id.buttonFetchGeo);

        // The button is locked and shows a searching icon while a lookup runs, so repeated taps
        // cannot start overlapping requests; onSimpleLocationFinished restores it.
        buttonFetchGeo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonFetchGeo.setEnabled(false);
                buttonFetchGeo.setImageResource(R.drawable.ic_location_searching_white_24dp);
                LocationHelper.getLocation(getContext(), new LocationHelper.SimpleLocationListener() {
                    @Override
                    public void onSimpleLocationChanged(Location location) {
                        // A null location leaves both fields untouched. Coordinates are written as
                        // Double.toString text, e.g. latitude 52.0907 becomes "52.0907"; the
                        // buttons later read them back only as strings.
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            pop_latitude.setText(Double.toString(latitude));
                            pop_longitude.setText(Double.toString(longitude));
                        }
                    }

                    @Override
                    public void onSimpleLocationFinished(boolean success) {
                        // On failure a toast is shown, and the fields keep whatever values they
                        // already held.
                        if (!success) {
                            ToastHelper.makeText(mainActivity, mainActivity.getString(R.string.error_Location_not_found));
                        }
                        // The button is restored 2000 ms after the lookup ends, whatever the
                        // outcome, and a new lookup is possible only from then on. The no-argument
                        // Handler posts to the looper of the thread running this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                buttonFetchGeo.setImageResource(R.drawable.ic_add_location_white_24dp);
                                buttonFetchGeo.setEnabled(true);
                            }
                        }, 2000);
                    }
                });
            }
        });


        // With no client the fields are cleared explicitly, which overrides any text the layout
        // may preset; otherwise each field takes the value of the matching getter.
        if (client == null) {
            veldenPopUpLeegmaken();
        } else {

            pop_naam.setText(client.getName());
            pop_debtorno.setText(client.getDebtorno());
            pop_adres.setText(client.getStreet());
            pop_postcode.setText(client.getZip());
            pop_plaats.setText(client.getCity());
            pop_telefoon.setText(client.getPhone());
            pop_email.setText(client.getEmail());
            pop_mailto.setText(client.getWerkbonmailto());
            pop_opmerking.setText(client.getExtra());
            pop_contactpersoon.setText(client.getContact());
            pop_latitude.setText(client.getLatitude());
            pop_longitude.setText(client.getLongitude());

        }

        builder.setView(customView);

        // Use writes the form into MainActivity.edit without touching the database. AlertDialog
        // closes the dialog after any of its three button listeners returns.
        builder.setPositiveButton(mainActivity.getString(R.string.cyrebex_use), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (isklant) {
                    // A missing slot is filled with a new CustomerClient first so the setters
                    // below never run on null; an existing object is updated in place, so anything
                    // else holding it sees the change.
                    if (MainActivity.edit.getKlant() == null) {
                        MainActivity.edit.setKlant(new CustomerClient());
                    }
                    // Every field is copied as its current text, empty strings included, so
                    // clearing a field in the form clears that value in the record as well.
                    MainActivity.edit.getKlant().setName(pop_naam.getText().toString());
                    MainActivity.edit.getKlant().setDebtorno(pop_debtorno.getText().toString());
                    MainActivity.edit.getKlant().setStreet(pop_adres.getText().toString());
                    MainActivity.edit.getKlant().setZip(pop_postcode.getText().toString());
                    MainActivity.edit.getKlant().setCity(pop_plaats.getText().toString());
                    MainActivity.edit.getKlant().setPhone(pop_telefoon.getText().toString());
                    MainActivity.edit.getKlant().setEmail(pop_email.getText().toString());
                    MainActivity.edit.getKlant().setWerkbonmailto(pop_mailto.getText().toString());
                    MainActivity.edit.getKlant().setExtra(pop_opmerking.getText().toString());
                    MainActivity.edit.getKlant().setContact(pop_contactpersoon.getText().toString());
                    MainActivity.edit.getKlant().setLatitude(pop_latitude.getText().toString());
                    MainActivity.edit.getKlant().setLongitude(pop_longitude.getText().toString());
                    // The refresh comes after all twelve setters so the view reads the complete
                    // record.
                    wbView.updateKlantVelden();
                } else {
                    // Same steps as the klant branch, aimed at the opdrachtgever slot and its own
                    // refresh method.
                    if (MainActivity.edit.getOpdrachtgever() == null) {
                        MainActivity.edit.setOpdrachtgever(new CustomerClient());
                    }
                    MainActivity.edit.getOpdrachtgever().setName(pop_naam.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setDebtorno(pop_debtorno.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setStreet(pop_adres.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setZip(pop_postcode.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setCity(pop_plaats.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setPhone(pop_telefoon.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setEmail(pop_email.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setWerkbonmailto(pop_mailto.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setExtra(pop_opmerking.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setContact(pop_contactpersoon.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setLatitude(pop_latitude.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setLongitude(pop_longitude.getText().toString());
                    wbView.updateOpdrachtgeverVelden();
                }


            }
        });

        // Save updates MainActivity.edit exactly as Use does, then inserts the form as a new
        // KLANTEN row. Each press adds another row; nothing here looks for an existing one.
        builder.setNeutralButton(mainActivity.getString(R.string.cyrebex_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(mainActivity).getWritableDatabase();

                if (isklant) {
                    if (MainActivity.edit.getKlant() == null) {
                        MainActivity.edit.setKlant(new CustomerClient());
                    }
                    MainActivity.edit.getKlant().setName(pop_naam.getText().toString());
                    MainActivity.edit.getKlant().setDebtorno(pop_debtorno.getText().toString());
                    MainActivity.edit.getKlant().setStreet(pop_adres.getText().toString());
                    MainActivity.edit.getKlant().setZip(pop_postcode.getText().toString());
                    MainActivity.edit.getKlant().setCity(pop_plaats.getText().toString());
                    MainActivity.edit.getKlant().setPhone(pop_telefoon.getText().toString());
                    MainActivity.edit.getKlant().setEmail(pop_email.getText().toString());
                    MainActivity.edit.getKlant().setWerkbonmailto(pop_mailto.getText().toString());
                    MainActivity.edit.getKlant().setExtra(pop_opmerking.getText().toString());
                    MainActivity.edit.getKlant().setContact(pop_contactpersoon.getText().toString());
                    MainActivity.edit.getKlant().setLatitude(pop_latitude.getText().toString());
                    MainActivity.edit.getKlant().setLongitude(pop_longitude.getText().toString());
                    wbView.updateKlantVelden();

                    db = DatabaseHelper.Companion.getInstance(mainActivity).getReadableDatabase();
                    // Each value goes through DatabaseUtils.sqlEscapeString, which wraps it in
                    // single quotes and doubles inner quotes, e.g. it's becomes 'it''s', so the
                    // text stays a literal. The address text goes to the staat column, straatnr
                    // gets an empty string, and local_contact is set to 1. execSQL throws on an
                    // SQL error, and by then MainActivity.edit has already been changed.
                    db.execSQL("INSERT INTO KLANTEN (" +
                            "naam, " +
                            "debtorno, " +
                            "staat, " +
                            "straatnr, " +
                            "postcode, " +
                            "plaats, " +
                            "telefoon, " +
                            "email, " +
                            "mailto, " +
                            "opmerking, " +
                            "contactpersoon, " +
                            "latitude, " +
                            "longitude, " +
                            "local_contact" +
                            ") VALUES (" +
                            DatabaseUtils.sqlEscapeString(pop_naam.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_debtorno.getText().toString()) + "," +
                            DatabaseUtils.sqlEscapeString(pop_adres.getText().toString()) + ",'', " +
                            DatabaseUtils.sqlEscapeString(pop_postcode.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_plaats.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_telefoon.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_email.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_mailto.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_opmerking.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_contactpersoon.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_latitude.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_longitude.getText().toString()) + ", " +
                            "1)" );
                } else {
                    // Same update as the klant branch, for the opdrachtgever slot; the insert
                    // below uses the same KLANTEN table and columns, so both roles are saved as
                    // identical kinds of row.
                    if (MainActivity.edit.getOpdrachtgever() == null) {
                        MainActivity.edit.setOpdrachtgever(new CustomerClient());
                    }
                    MainActivity.edit.getOpdrachtgever().setName(pop_naam.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setDebtorno(pop_debtorno.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setStreet(pop_adres.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setZip(pop_postcode.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setCity(pop_plaats.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setPhone(pop_telefoon.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setEmail(pop_email.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setWerkbonmailto(pop_mailto.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setExtra(pop_opmerking.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setContact(pop_contactpersoon.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setLatitude(pop_latitude.getText().toString());
                    MainActivity.edit.getOpdrachtgever().setLongitude(pop_longitude.getText().toString());
                    wbView.updateOpdrachtgeverVelden();

                    db = DatabaseHelper.Companion.getInstance(mainActivity).getReadableDatabase();
                    db.execSQL("INSERT INTO KLANTEN (" +
                            "naam, " +
                            "debtorno, " +
                            "staat, " +
                            "straatnr, " +
                            "postcode, " +
                            "plaats, " +
                            "telefoon, " +
                            "email, " +
                            "mailto, " +
                            "opmerking, " +
                            "contactpersoon, " +
                            "latitude, " +
                            "longitude, " +
                            "local_contact" +
                            ") VALUES (" +
                            DatabaseUtils.sqlEscapeString(pop_naam.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_debtorno.getText().toString()) + "," +
                            DatabaseUtils.sqlEscapeString(pop_adres.getText().toString()) + ",'', " +
                            DatabaseUtils.sqlEscapeString(pop_postcode.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_plaats.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_telefoon.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_email.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_mailto.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_opmerking.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_contactpersoon.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_latitude.getText().toString()) + ", " +
                            DatabaseUtils.sqlEscapeString(pop_longitude.getText().toString()) + ", " +
                            "1)" );
                }


            }
        });

        // Cancel has an empty listener, so closing the dialog discards the form and leaves
        // MainActivity.edit and the database as they were.
        builder.setNegativeButton(mainActivity.getString(R.string.cyrebex_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The button listeners read the fields only when clicked, so they take the text as edited
        // rather than as first filled in.
        return builder.create();

    }

    /**
     * Empties all twelve fields. Needs showPopUp to have run first, because the fields are null
     * before that, and it acts on the views of the dialog built most recently.
     */
    public void veldenPopUpLeegmaken() {
        pop_naam.setText("");
        pop_debtorno.setText("");
        pop_adres.setText("");
        pop_postcode.setText("");
        pop_plaats.setText("");
        pop_telefoon.setText("");
        pop_email.setText("");
        pop_mailto.setText("");
        pop_opmerking.setText("");
        pop_contactpersoon.setText("");
        pop_latitude.setText("");
        pop_longitude.setText("");
    }




}
