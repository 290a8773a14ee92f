/*
 * Runs the worksheet step where a "klant" and an "opdrachtgever" are chosen for the worksheet held
 * in MainActivity.edit, which every method here reads and writes directly. onCreateView binds the
 * views, locks them for sent worksheets and for shadow worksheets owned by another employee, and
 * fills them from the model. The text fields cannot take focus, so a tap opens a full-screen
 * searchable list backed by a cursor over the KLANTEN table; the map menu action can also return a
 * debtor number. A chosen record is copied into the model, and updateKlantVelden then rebuilds the
 * address and contact pickers, whose item listeners write the picked entry back. verifyStep keeps
 * the stepper from moving on until both records are set.
 */
package com.cyrebex.fragments.flowsteps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.stepstone.stepper.VerificationError;
import com.cyrebex.R;
import com.cyrebex.activities.CustomerMapActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.KlantenBonAdapter;
import com.cyrebex.custom.InstantAutoComplete;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.ClientFragment;
import com.cyrebex.fragments.KlantenView;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.objects.CustomerAddress;
import com.cyrebex.objects.CustomerClient;
import com.cyrebex.objects.CustomerContact;
import com.cyrebex.objects.Worksheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerStepFragment extends BaseStepFragment implements View.OnClickListener {

    /**
     * Built anew on each call to showCustomersPopup; the list's item listener reads this field
     * when a row is clicked, so it must be assigned before the dialog is shown.
     */
    AlertDialog dialogSelectProject = null;
    /**
     * Cursor from the latest KLANTEN query; initializeClientList replaces it on every search edit.
     */
    Cursor klantcursor;
    KlantenBonAdapter klanten_adapter;
    Menu menu;

    @BindView(R.id.editTextKlant)
    EditText klant;
    @BindView(R.id.editTextOpdrachtgever)
    EditText opdrachtgever;
    @BindView(R.id.editTextCyrebexPlaats)
    EditText plaats;
    @BindView(R.id.editTextCyrebexPostcode)
    EditText postcode;
    @BindView(R.id.editTextTelefoon)
    EditText telefoon;
    @BindView(R.id.addressSpinner)
    InstantAutoComplete address;
    ArrayAdapter<CustomerAddress> addressadapter;
    @BindView(R.id.contactSpinner)
    InstantAutoComplete mainContact;
    @BindView(R.id.buttonClientInfo)
    ImageButton buttonClientInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_customer, container, false);
        ButterKnife.bind(this, view);

        // The shared worksheet being edited; every field below is read from and written back to
        // this object, not kept locally.
        Worksheet currentTicket = MainActivity.edit;

        if (
                currentTicket.getStatus().equals("Verzonden")
                || (!currentTicket.getShadowOrder().equals("0") && !currentTicket.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))
            ) {
            // If order is verzonden OR if it is a shadow order not owned by the current user, we need to disable all fields
            disableFields();
        }

        // Filling happens after the possible disableFields call; setText still works on disabled
        // views, so locked worksheets still show their data.
        updateKlantVelden();
        updateOpdrachtgeverVelden();

        // Always applied, even to unlocked worksheets: the fields become non-focusable click
        // targets that open the picker. When disableFields has run, the disabled views get no
        // clicks, so the picker cannot open.
        disabledEditing();

        return view;
    }

    @Override
    public void onSelected() {
        // Refreshes the fields each time the step becomes active, because other steps or the
        // client dialog may have changed MainActivity.edit in the meantime.
        super.onSelected();
        updateKlantVelden();
        updateOpdrachtgeverVelden();

        buttonClientInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientFragment clientFragment = new ClientFragment();
                // Hands the dialog a reference back to this step, so it can call the public update
                // methods of this fragment.
                clientFragment.setCustomerStepFragment(CustomerStepFragment.this);
                clientFragment.show(getFragmentManager(), "clientFragment");
            }
        });
    }

    public void disableFields() {
        opdrachtgever.setEnabled(false);
        klant.setEnabled(false);
        plaats.setEnabled(false);
        postcode.setEnabled(false);
        telefoon.setEnabled(false);
        address.setEnabled(false);
        mainContact.setEnabled(false);
    }

    public void disabledEditing() {
        // A null key listener stops typing in the two auto-complete pickers but leaves their
        // drop-down usable.
        address.setKeyListener(null);
        mainContact.setKeyListener(null);

        disableInputField(opdrachtgever);
        disableInputField(klant);
        disableInputField(plaats);
        disableInputField(postcode);
        disableInputField(telefoon);
    }

    public void disableInputField(View view) {
        view.setFocusable(false);
        // Non-focusable but clickable, so a tap reaches onClick (this fragment) instead of opening
        // the keyboard.
        view.setClickable(true);
        view.setOnClickListener(this);
    }

    public void updateKlantVelden() {
        // Does nothing when no klant is set, leaving the previous texts in place.
        if (MainActivity.edit.getKlant() != null) {
            klant.setText(MainActivity.edit.getKlant().getName());
            // The pickers are rebuilt from the current klant, so any change of klant must go
            // through this method to keep them in step.
            initializeAddressSpinner();
            initializeContactSpinner();
            plaats.setText(MainActivity.edit.getKlant().getCity());
            postcode.setText(MainActivity.edit.getKlant().getZip());
            telefoon.setText(MainActivity.edit.getKlant().getPhone());
        }
    }

    public void updateOpdrachtgeverVelden() {
        if (MainActivity.edit.getOpdrachtgever() != null) {
            opdrachtgever.setText(MainActivity.edit.getOpdrachtgever().getName());
        }
    }

    private void initializeContactSpinner() {
        // Builds a list only if the database has extra contacts for the debtor or the klant
        // carries its own non-empty contact name; otherwise the picker is cleared.
        if (
            DatabaseHelper.Companion.getContactCount(mActivity, MainActivity.edit.getKlant().getDebtorno()) > 0 ||
                (
                    MainActivity.edit.getKlant().getContact() != null &&
                    !MainActivity.edit.getKlant().getContact().equals("")
                )
            ) {
            ArrayList<CustomerContact> contactAdapterList;

            // Check if klant has his own contactpersoon
            CustomerContact originContact = null;
            if (
                MainActivity.edit.getKlant().getContact() != null &&
                MainActivity.edit.getKlant().getContact().length() > 0
                )
            {
                // The klant's own contact has no code (second argument null), and its phone and
                // email come from the klant record.
                originContact = new CustomerContact(
                    MainActivity.edit.getKlant().getDebtorno(),
                    null,
                    MainActivity.edit.getKlant().getContact(),
                    MainActivity.edit.getKlant().getPhone(),
                    MainActivity.edit.getKlant().getEmail()
                );
            }

            // Sized for every database contact plus the klant's own contact. The database count is
            // queried again at each of its three uses here.
            contactAdapterList = new ArrayList<>(DatabaseHelper.Companion.getContactCount(mActivity, MainActivity.edit.getKlant().getDebtorno()) + 1);

            // First add origin contact if found
            if (originContact != null) {
                // Order matters for the click listener: with an own contact and 2 database
                // contacts the list has 3 entries and position 0 is the klant's own.
                contactAdapterList.add(originContact);
            }

            // Then add all contacts from the extra table
            if (DatabaseHelper.Companion.getContactCount(mActivity, MainActivity.edit.getKlant().getDebtorno()) > 0) {
                contactAdapterList.addAll(DatabaseHelper.Companion.getContacts(mActivity, MainActivity.edit.getKlant().getDebtorno()));
            }

            ArrayAdapter<CustomerContact> mainAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, contactAdapterList);
            mainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mainContact.setAdapter(mainAdapter);
            // The listener keeps its own reference to this list and maps click positions straight
            // onto it.
            mainContact.setOnItemClickListener(new MyContactClickedListener(contactAdapterList));
            // Shows the stored contact name as text, not a selected list position.
            mainContact.setText(MainActivity.edit.getKlant().getContact());
        } else {
            mainContact.setAdapter(null);
            mainContact.setText(null);
        }
    }

    /**
     * Only afterTextChanged acts: each edit of the search box re-runs the KLANTEN query with the
     * full current text.
     */
    public TextWatcher klant_zoek_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            initializeClientList(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public void setMenu(Menu menu)
    {
        this.menu = menu;
    }

    @Override
    public void onStepOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_customer_map) {
            Intent intent = new Intent(mActivity, CustomerMapActivity.class);
            // The same request code 848 is matched in onActivityResult.
            startActivityForResult(intent, 848);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent)
    {
        // Results with other request codes are ignored.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case 848:
                if (resultCode == Activity.RESULT_OK) {
                    // The lookup runs 200 ms later on the main thread instead of straight away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The returned data URI, turned into a string, is used as the debtor
                            // number for both klant and opdrachtgever.
                            setProjectCustomerAndClient(true, true, imageReturnedIntent.getData().toString());
                        }
                    }, 200);
                }
                break;
        }
    }

    /**
     * A null debtor number or one not found in the database leaves the model unchanged. The local
     * klant here is the looked-up record and hides the klant text field.
     */
    public void setProjectCustomerAndClient(boolean setKlant, boolean setOpdrachtgever, String clean_debtorno)
    {
        if (clean_debtorno != null) {
            CustomerClient klant = DatabaseHelper.Companion.getCustomerClient(getContext(), clean_debtorno);
            if (setKlant && klant != null) {
                // Worksheet objects are cleared only when an existing klant is replaced by one
                // with another debtor number; choosing the same debtor again keeps them.
                if (MainActivity.edit.getKlant() != null && !MainActivity.edit.getKlant().getDebtorno().equals(klant.getDebtorno())) {
                    MainActivity.edit.setWorkObjects(null);
                }
                MainActivity.edit.setKlant(klant);
                updateKlantVelden();
            }
            if (setOpdrachtgever && klant != null) {
                // Looked up a second time, so the opdrachtgever gets its own object rather than
                // sharing the klant instance. It only runs when that lookup already found a
                // record.
                MainActivity.edit.setOpdrachtgever(DatabaseHelper.Companion.getCustomerClient(getContext(), clean_debtorno));
                updateOpdrachtgeverVelden();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the klant and opdrachtgever fields open the picker; the true/false argument picks
        // which model slot the chosen row fills.
        switch (view.getId()) {
            case R.id.editTextKlant:
                showCustomersPopup(true);
                break;
            case R.id.editTextOpdrachtgever:
                showCustomersPopup(false);
                break;
        }
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        // Needs both the model object and non-empty shown text. The klant is checked first, so
        // only one error message is returned at a time.
        if (MainActivity.edit.getKlant() == null || klant.getText().toString().isEmpty()) {
            return new VerificationError("Selecteer een klant!");
        } else if (MainActivity.edit.getOpdrachtgever() == null || opdrachtgever.getText().toString().isEmpty()) {
            return new VerificationError("Selecteer een opdrachtgever!");
        }
        return null;
    }

    private void showCustomersPopup(final boolean selecteerklant) {

        // Drops the reference to any earlier dialog before the new one is built.
        dialogSelectProject = null;

        // Styles om deze naar full screen te steken
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppThemeBlackNoTitleBarFullscreen);

        View view = getLayoutInflater().inflate(R.layout.dialog_step_customers, null, false);

        // Tekst zoekbox meegeven
        TextView zoek_text_veld = view.findViewById(R.id.textViewZoekKlant);

        // Textbox om te zoeken
        TextView zoek_veld = view.findViewById(R.id.editTextZoekKlant);
        zoek_veld.addTextChangedListener(klant_zoek_watcher);

        // List met klanten
        ListView klantenlist = view.findViewById(R.id.KlantenListPanel);
        // Asks the parents not to intercept touches so the list keeps its own scroll gestures;
        // returning false lets the list handle the event normally.
        klantenlist.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Initialize de klant lijst
        initializeClientList(null);

        // Adapter voor klanten, gebasseerd op selectie van project
        klanten_adapter = new KlantenBonAdapter(mActivity, klantcursor, true);

        klantenlist.setAdapter(klanten_adapter);

        // Enable fast scroll omdat deze lijst lang kan zijn
        if (klantenlist.getCount() > 30) {
            klantenlist.setFastScrollEnabled(true);
            klantenlist.setFastScrollAlwaysVisible(true);
        }

        // Klik op klant selecteert bon klant of opdrachtgever
        klantenlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // If we selected "Klant"
                if (selecteerklant) {
                    // The adapter item is the cursor moved to the clicked row, so the column reads
                    // below come from that row.
                    Cursor klant = (Cursor) klanten_adapter.getItem(position);

                    // Check if we need to clear worksheet objects, because they are now linked to an invalid client
                    if (MainActivity.edit.getKlant() != null && !MainActivity.edit.getKlant().getDebtorno().equals(klant.getString(klant.getColumnIndex("debtorno")))) {
                        MainActivity.edit.setWorkObjects(null);
                    }

                    // A fresh object replaces the old klant entirely, so fields not copied below
                    // are left at their defaults.
                    MainActivity.edit.setKlant(new CustomerClient());

                    MainActivity.edit.getKlant().setId(klant.getString(klant.getColumnIndex("_id")));
                    MainActivity.edit.getKlant().setName(klant.getString(klant.getColumnIndex("naam")));
                    MainActivity.edit.getKlant().setStreet(klant.getString(klant.getColumnIndex("staat")));
                    MainActivity.edit.getKlant().setDebtorno(klant.getString(klant.getColumnIndex("debtorno")));
                    MainActivity.edit.getKlant().setStreetno(klant.getString(klant.getColumnIndex("straatnr")));
                    MainActivity.edit.getKlant().setZip(klant.getString(klant.getColumnIndex("postcode")));
                    MainActivity.edit.getKlant().setCity(klant.getString(klant.getColumnIndex("plaats")));
                    MainActivity.edit.getKlant().setPhone(klant.getString(klant.getColumnIndex("telefoon")));
                    MainActivity.edit.getKlant().setEmail(klant.getString(klant.getColumnIndex("email")));
                    MainActivity.edit.getKlant().setWerkbonmailto(klant.getString(klant.getColumnIndex("mailto")));
                    MainActivity.edit.getKlant().setContact(klant.getString(klant.getColumnIndex("contactpersoon")));
                    MainActivity.edit.getKlant().setExtra(klant.getString(klant.getColumnIndex("opmerking")));
                    MainActivity.edit.getKlant().setLatitude(klant.getString(klant.getColumnIndex("latitude")));
                    MainActivity.edit.getKlant().setLongitude(klant.getString(klant.getColumnIndex("longitude")));

                    // Rebuilds the address and contact pickers for the new klant.
                    updateKlantVelden();

                    ToastHelper.makeText(mActivity, getString(R.string.klant_selected, MainActivity.edit.getKlant().getName())).show();

                }
                // Als we selecteerklant niet setten, nemen we deze als Opdrachtgever van de bon
                else if (!selecteerklant) {
                    // The opdrachtgever branch copies the same columns but never clears the
                    // worksheet objects.
                    MainActivity.edit.setOpdrachtgever(new CustomerClient());
                    Cursor klant = (Cursor) klanten_adapter.getItem(position);
                    MainActivity.edit.getOpdrachtgever().setId(klant.getString(klant.getColumnIndex("_id")));
                    MainActivity.edit.getOpdrachtgever().setName(klant.getString(klant.getColumnIndex("naam")));
                    MainActivity.edit.getOpdrachtgever().setDebtorno(klant.getString(klant.getColumnIndex("debtorno")));
                    MainActivity.edit.getOpdrachtgever().setStreet(klant.getString(klant.getColumnIndex("staat")));
                    MainActivity.edit.getOpdrachtgever().setStreetno(klant.getString(klant.getColumnIndex("straatnr")));
                    MainActivity.edit.getOpdrachtgever().setZip(klant.getString(klant.getColumnIndex("postcode")));
                    MainActivity.edit.getOpdrachtgever().setCity(klant.getString(klant.getColumnIndex("plaats")));
                    MainActivity.edit.getOpdrachtgever().setPhone(klant.getString(klant.getColumnIndex("telefoon")));
                    MainActivity.edit.getOpdrachtgever().setEmail(klant.getString(klant.getColumnIndex("email")));
                    MainActivity.edit.getOpdrachtgever().setWerkbonmailto(klant.getString(klant.getColumnIndex("mailto")));
                    MainActivity.edit.getOpdrachtgever().setContact(klant.getString(klant.getColumnIndex("contactpersoon")));
                    MainActivity.edit.getOpdrachtgever().setExtra(klant.getString(klant.getColumnIndex("opmerking")));
                    MainActivity.edit.getOpdrachtgever().setLatitude(klant.getString(klant.getColumnIndex("latitude")));
                    MainActivity.edit.getOpdrachtgever().setLongitude(klant.getString(klant.getColumnIndex("longitude")));

                    updateOpdrachtgeverVelden();

                    ToastHelper.makeText(mActivity, getString(R.string.cyrebex_client_is, MainActivity.edit.getOpdrachtgever().getName())).show();

                }
                // Closes the dialog after either choice; this fires the dismiss listener below.
                dialogSelectProject.dismiss();

            }
        });

        // Table header
        Button TableHeaderKlant = view.findViewById(R.id.TableHeaderKlant);
        Button TableHeaderStad = view.findViewById(R.id.TableHeaderStad);

        builder.setView(view);
        dialogSelectProject = builder.create();
        // On every close, also by back press, the adapter gets a null cursor, so the dialog's list
        // no longer holds the last query.
        dialogSelectProject.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                klanten_adapter.changeCursor(null);
            }
        });

        dialogSelectProject.show();
    }

    private void initializeAddressSpinner() {
        // Without a street nothing is rebuilt, and the picker keeps whatever adapter and text it
        // had before.
        if (
            MainActivity.edit.getKlant() != null &&
            MainActivity.edit.getKlant().getStreet() != null
        ) {
            ArrayList<CustomerAddress> adapterAdressen;

            // If there are multiple extra adresses, add them all
            if (DatabaseHelper.Companion.getAddressCount(mActivity, MainActivity.edit.getKlant().getDebtorno()) > 0) {
                adapterAdressen = new ArrayList<>(DatabaseHelper.Companion.getAddressCount(mActivity, MainActivity.edit.getKlant().getDebtorno()) + 1);
                ArrayList<CustomerAddress> extraAdresses = DatabaseHelper.Companion.getAdresses(mActivity, MainActivity.edit.getKlant().getDebtorno());
                // The klant's own address always comes first and has no code; street and number
                // are joined with a space, for example street "Main" and number "5" give "Main 5",
                // or just the street when the number is null.
                adapterAdressen.add(new CustomerAddress(
                    MainActivity.edit.getKlant().getDebtorno(),
                    null,
                    MainActivity.edit.getKlant().getName(),
                    MainActivity.edit.getKlant().getStreetno() != null ? MainActivity.edit.getKlant().getStreet() + " " + MainActivity.edit.getKlant().getStreetno() : MainActivity.edit.getKlant().getStreet(),
                    MainActivity.edit.getKlant().getZip(),
                    MainActivity.edit.getKlant().getCity(),
                    null,
                    null,
                    MainActivity.edit.getKlant().getLatitude(),
                    MainActivity.edit.getKlant().getLongitude()
                ));
                // Database addresses follow the klant's own, so position 0 in the listener is
                // always that first entry.
                adapterAdressen.addAll(extraAdresses);
            } else {
                adapterAdressen = new ArrayList<>(1);
                adapterAdressen.add(new CustomerAddress(
                    MainActivity.edit.getKlant().getDebtorno(),
                    null,
                    MainActivity.edit.getKlant().getName(),
                    MainActivity.edit.getKlant().getStreetno() != null ? MainActivity.edit.getKlant().getStreet() + " " + MainActivity.edit.getKlant().getStreetno() : MainActivity.edit.getKlant().getStreet(),
                    MainActivity.edit.getKlant().getZip(),
                    MainActivity.edit.getKlant().getCity(),
                    null,
                    null,
                    MainActivity.edit.getKlant().getLatitude(),
                    MainActivity.edit.getKlant().getLongitude()
                ));
            }

            addressadapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, adapterAdressen);
            addressadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            address.setAdapter(addressadapter);

            // Shows the same joined text as the first list entry.
            if (MainActivity.edit.getKlant().getStreetno() != null) {
                address.setText(MainActivity.edit.getKlant().getStreet() + " " + MainActivity.edit.getKlant().getStreetno());
            } else {
                address.setText(MainActivity.edit.getKlant().getStreet());
            }

            // The listener keeps this list and looks up clicked positions directly in it.
            address.setOnItemClickListener(new MyAddressClickedListener(adapterAdressen));
        }
    }

    private void initializeClientList(String zoek) {
        // Connect to DB
        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();

        // Default clause
        String clause = "";
        // An empty or null search leaves clause empty, so all rows are listed, subject only to the
        // project filter below.
        if (!TextUtils.isEmpty(zoek)) {
            if (zoek.contains("'")) {
                // Single quotes are doubled before the search text is placed into the SQL clause.
                zoek = zoek.replace("'", "''");
            }
            clause = KlantenView.generateWhereClause(zoek);
        }

        // Add Project no to filter properly
        String[] debtorArgs = null;
        // With a project number, rows are limited to that project's debtors; if it has none, no
        // project filter is added.
        if (!MainActivity.edit.getProjectNr().isEmpty()) {
            List<String> debtors = Helper.getDebtorsForProject(getContext(), MainActivity.edit.getProjectNr().trim());
            if (debtors != null && debtors.size() > 0) {
                // One placeholder per debtor, for example 3 debtors give "?,?,?" bound by
                // debtorArgs. When clause is not empty the filter is joined with AND, so the query
                // only parses if the search clause already opens its own WHERE.
                String placeholders = TextUtils.join(",", Collections.nCopies(debtors.size(), "?"));
                clause += (clause.isEmpty() ? " WHERE " : " AND ") + "debtorno in ( " + placeholders + " ) ";
                debtorArgs = debtors.toArray(new String[0]);
            }
        }

        klantcursor = db.rawQuery("SELECT * FROM KLANTEN " + clause, debtorArgs);

        // Null on the first query from showCustomersPopup, where the adapter is built afterwards
        // on klantcursor; later searches swap the cursor into the existing adapter.
        if (klanten_adapter != null) {
            klanten_adapter.changeCursor(klantcursor);
            klanten_adapter.notifyDataSetChanged();
        }

    }

    /**
     * Writes the picked address into the current klant and the worksheet.
     */
    private class MyAddressClickedListener implements AdapterView.OnItemClickListener {

        ArrayList<CustomerAddress> addressList;

        public MyAddressClickedListener(ArrayList<CustomerAddress> addresses) {
            addressList = addresses;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CustomerAddress selectedItem = addressList.get(position);
            // An entry with an empty name keeps the klant's current name and text field.
            if (!selectedItem.getName().isEmpty()) {
                MainActivity.edit.getKlant().setName(selectedItem.getName());
                klant.setText(selectedItem.getName());
            }
            // The street is set to the combined "street number" text, and the separate street
            // number is cleared.
            MainActivity.edit.getKlant().setStreet(selectedItem.getAddress());
            MainActivity.edit.getKlant().setStreetno("");
            MainActivity.edit.getKlant().setCity(selectedItem.getCity());
            MainActivity.edit.getKlant().setZip(selectedItem.getZipcode());
            // The address's remark and code are stored on the worksheet itself, not on the klant.
            MainActivity.edit.setCustomerRemark(selectedItem.getRemark());

            plaats.setText(selectedItem.getCity());
            postcode.setText(selectedItem.getZipcode());

            MainActivity.edit.setAdrCode(selectedItem.getCode());
        }
    }

    /**
     * Writes the picked contact's name, email and phone into the current klant, and its code onto
     * the worksheet.
     */
    private class MyContactClickedListener implements AdapterView.OnItemClickListener {

        ArrayList<CustomerContact> contactList;

        public MyContactClickedListener(ArrayList<CustomerContact> contacts) {
            contactList = contacts;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CustomerContact selectedItem = contactList.get(position);
            MainActivity.edit.getKlant().setContact(selectedItem.getName());
            // The contact's email replaces the klant's mailto address, not the klant's email
            // field.
            MainActivity.edit.getKlant().setWerkbonmailto(selectedItem.getEmail());
            MainActivity.edit.getKlant().setPhone(selectedItem.getPhone());
            telefoon.setText(selectedItem.getPhone());
            MainActivity.edit.setCpnCode(selectedItem.getCode());
        }
    }
}
