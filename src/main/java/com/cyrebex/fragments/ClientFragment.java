/*
 * Shows a full-screen dialog for viewing and editing the customer held in MainActivity.edit, with
 * tabs for details, history and notes. On creation the detail fields are filled from that shared
 * customer. Use writes the fields back into it and asks wbView, or else customerStepFragment, to
 * refresh; Save does the same and also inserts a KLANTEN row. The history tab loads through
 * GetClientInfo into view1. The notes tab starts GetNotes and registers the fragment on the
 * default EventBus, and each onMessageEvent handler rebuilds the list adapter on the main thread
 * and unregisters again.
 */
package com.cyrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.NotesAdapter;
import com.cyrebex.asynctasks.GetClientInfo;
import com.cyrebex.asynctasks.GetNotes;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.LocationHelper;
import com.cyrebex.fragments.flowsteps.CustomerStepFragment;
import com.cyrebex.objects.CustomerClient;
import com.cyrebex.objects.Note;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClientFragment extends DialogFragment {

  /**
   * The pop_ fields map one to one onto customer properties; onCreateView fills them and both the
   * Use and Save handlers read them back in the same order.
   */
  EditText pop_naam, pop_debtorno, pop_adres, pop_postcode, pop_plaats, pop_telefoon;
  EditText pop_email, pop_mailto, pop_opmerking, pop_contactpersoon, pop_latitude, pop_longitude;
  Button useButton, saveButton, cancelButton, addNote;
  ImageButton buttonFetchGeo;
  /**
   * Taken from getActivity in onCreate and used for the progress dialog, toasts and the database
   * helper.
   */
  Activity mContext;
  CyrebexView wbView;
  CustomerStepFragment customerStepFragment;
  /**
   * Stays null when no customer is selected, in which case the detail fields are left empty.
   */
  CustomerClient client = null;
  TabHost tabs;
  LinearLayout noteContainer;
  ListView notesListView;
  NotesAdapter notesAdapter;
  private ImageView objImgView;
  /**
   * Placeholder shown at the top of the notes list while a note is being added; while it is
   * non-null AddNoteListener adds no second one, until a saved Note event or a tab change clears
   * it.
   */
  private Note tempNote;

  public ClientFragment() {
    //Empty constructor is required for DialogFragment
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getActivity();
    setHasOptionsMenu(true);
  }

  @Override
  public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Window features must be requested before the dialog gets content, so the title bar is
    // removed here before the dialog is returned.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // safety check
    Dialog dialog = getDialog();
    // getDialog returns null when the fragment is shown embedded rather than as a dialog, so there
    // is no window to size.
    if (dialog != null) {
      dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
  }

  @Override
  public void onDestroy() {
    // Registration happens only when the notes tab opens or a note is added, and the handlers
    // unregister after each result, so the fragment may or may not be registered here.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    super.onDestroy();
  }

  public void setCyrebexView(CyrebexView wbView) {
    this.wbView = wbView;
  }

  public void setCustomerStepFragment(CustomerStepFragment customerStepFragment) {
    this.customerStepFragment = customerStepFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      Bundle b) {
    // TabHost found by id needs setup before any tab is added, which the next lines rely on.
    View v = inflater.inflate(R.layout.client_detail_frame, null, false);

    // Setup the tabs
    tabs = v.findViewById(R.id.tabhost);
    tabs.setup();
    tabs.setOnTabChangedListener(new OnTabChangeListener() {

      @Override
      public void onTabChanged(String tabId) {
        // Reset notes when tab is changed
        tempNote = null;
        // Dropping the adapter means a note added before the new list arrives starts from an empty
        // list.
        notesAdapter = null;
        // Tag ids come from the "tag" + i loop below, so "tag1" is the history tab and "tag2" the
        // notes tab.
        if (tabId.equals("tag1")) {
          if (MainActivity.edit != null && MainActivity.edit.getKlant() != null
              && MainActivity.edit.getKlant().getDebtorno() != null) {
            // View too is null and view was not inflated yet
            // View is not null but has no child views (indication that previous data load failed)
            if (getView() == null ||
                getView() != null && ((ViewGroup) getView().findViewById(R.id.view1)).getChildCount() == 0) {
              // History is only loaded while view1 has no children, so a tab revisit after a
              // successful load does not fetch it again, while an empty view1 is retried.
              ProgressDialog pd = new ProgressDialog(mContext);
              pd.setMessage(getString(R.string.busy_loading));
              pd.show();

              new GetClientInfo(mContext, pd,
                  (LinearLayout) getView().findViewById(R.id.view1))
                  .execute(MainActivity.edit.getKlant().getDebtorno());
            }
          }
        } else if (tabId.equals("tag2")) {
          // Clear current view
          noteContainer.removeAllViews();

          // Inflate notes container
          LayoutInflater li = getLayoutInflater();
          // Each visit to the notes tab inflates a fresh container, so notesListView and addNote
          // are replaced and the old list is discarded.
          View notes = li.inflate(R.layout.note_container, null);
          addNote = notes.findViewById(R.id.add_note_button);
          addNote.setOnClickListener(new AddNoteListener());

          // Find list view in container
          notesListView = notes.findViewById(R.id.notes_listview);

          // Add container to view
          noteContainer.addView(notes);

          if (MainActivity.edit != null && MainActivity.edit.getKlant() != null) {
            // The fragment is registered after the task is started so onMessageEvent(ArrayList)
            // can take the loaded notes posted on the default bus.
            new GetNotes(new Note(MainActivity.edit.getKlant())).execute();
            // Register listener on event bus
            if (!EventBus.getDefault().isRegistered(ClientFragment.this)) {
              EventBus.getDefault().register(ClientFragment.this);
            }
          }
        }
      }

    });

    // Index i ties together a content view, its label and the tag "tag" + i, so the three arrays
    // must stay the same length and order.
    int[] tabContentIds = {R.id.view0, R.id.view1, R.id.view2};
    String[] tabNames = {getString(R.string.client_tab_details), getString(R.string.client_tab_history),
        getString(R.string.client_frame_tab_notes)};
    for (int i = 0; i < tabContentIds.length; i++) {
      TabSpec tabSpec = tabs.newTabSpec("tag" + i);
      tabSpec.setContent(tabContentIds[i]);
      tabSpec.setIndicator(tabNames[i]);
      tabs.addTab(tabSpec);
    }

    noteContainer = v.findViewById(R.id.view2);
    useButton = v.findViewById(R.id.useButton);
    saveButton = v.findViewById(R.id.saveButton);
    cancelButton = v.findViewById(R.id.cancelButton);
    pop_naam = v.findViewById(R.id.editTextNaam);
    pop_debtorno = v.findViewById(R.id.editTextDebtornr);
    pop_adres = v.findViewById(R.id.editTextAdres);
    pop_postcode = v.findViewById(R.id.editTextPostcode);
    pop_plaats = v.findViewById(R.id.editTextPlaats);
    pop_telefoon = v.findViewById(R.id.editTextTelefoon);
    pop_email = v.findViewById(R.id.editTextEmail);
    pop_mailto = v.findViewById(R.id.editTextMailenNaar);
    pop_opmerking = v.findViewById(R.id.editTextOpmerking);
    pop_contactpersoon = v.findViewById(R.id.editTextContactpersoon);
    pop_latitude = v.findViewById(R.id.editTextLatitude);
    pop_longitude = v.findViewById(R.id.editTextLongitude);
    buttonFetchGeo = v.findViewById(R.id.buttonFetchGeo);
    buttonFetchGeo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The button stays disabled while a location lookup runs, so a second lookup cannot start
        // on top of it.
        buttonFetchGeo.setEnabled(false);
        buttonFetchGeo.setImageResource(R.drawable.ic_location_searching_white_24dp);
        LocationHelper.getLocation(getContext(), new LocationHelper.SimpleLocationListener() {
          @Override
          public void onSimpleLocationChanged(Location location) {
            // A null location leaves the coordinate fields unchanged; otherwise Double.toString
            // writes, for example, 52.09 as "52.09".
            if (location != null) {
              double latitude = location.getLatitude();
              double longitude = location.getLongitude();
              pop_latitude.setText(Double.toString(latitude));
              pop_longitude.setText(Double.toString(longitude));
            }
          }

          @Override
          public void onSimpleLocationFinished(boolean success) {
            if (!success) {
              // Show error message
              ToastHelper.makeText(mContext, getString(R.string.error_Location_not_found)).show();
            }
            // Reset button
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

    // Customer has been selected
    if (MainActivity.edit != null && MainActivity.edit.getKlant() != null) {
      client = MainActivity.edit.getKlant();
    }

    if (client != null) {
      pop_naam.setText(client.getName());
      pop_debtorno.setText(client.getDebtorno());
      if (client.getStreetno() != null) {
        // Street and number are joined with a space, for example "Kerkstraat" and "12" become
        // "Kerkstraat 12"; on Use or Save the whole text goes back into street and streetno is set
        // to null.
        pop_adres.setText(client.getStreet() + " " + client.getStreetno());
      } else {
        pop_adres.setText(client.getStreet());
      }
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

    setButtons();
    return v;
  }

  public void setButtons() {
    useButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {

        // Expects MainActivity.edit to be non-null and creates an empty customer when none is
        // attached yet.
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
        // The address field already holds street plus number, so the separate number is cleared to
        // avoid repeating it.
        MainActivity.edit.getKlant().setStreetno(null);
        // Only one owner is refreshed: wbView when set, otherwise customerStepFragment; with
        // neither set the shared customer still changes but no screen is told.
        if (wbView != null) {
          wbView.updateKlantVelden();
        } else if (customerStepFragment != null) {
          customerStepFragment.updateKlantVelden();
        }

        getDialog().dismiss();
      }
    });
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {

        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(mContext).getWritableDatabase();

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
        MainActivity.edit.getKlant().setStreetno(null);

        if (wbView != null) {
          wbView.updateKlantVelden();
        } else if (customerStepFragment != null) {
          customerStepFragment.updateKlantVelden();
        }

        // Each value is quoted by sqlEscapeString, which wraps it in single quotes and doubles
        // inner quotes; the value list follows the column order, straatnr gets an empty string
        // because the number is in staat, and local_contact is 1.
        DatabaseHelper.Companion.getInstance(mContext).getReadableDatabase().execSQL("INSERT INTO KLANTEN" + " (naam, debtorno, staat, straatnr, postcode, plaats, telefoon, email, mailto, opmerking, contactpersoon, latitude, longitude, local_contact) VALUES (" +
            DatabaseUtils.sqlEscapeString(pop_naam.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_debtorno.getText().toString()) + ","
            + DatabaseUtils.sqlEscapeString(pop_adres.getText().toString()) + ",'', "
            + DatabaseUtils.sqlEscapeString(pop_postcode.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_plaats.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_telefoon.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_email.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_mailto.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_opmerking.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_contactpersoon.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_latitude.getText().toString()) + ", "
            + DatabaseUtils.sqlEscapeString(pop_longitude.getText().toString()) + ", 1)");

        getDialog().dismiss();
      }
    });
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        getDialog().dismiss();
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(ArrayList<Note> notes) {
    // The loaded list replaces any adapter, and unregistering means later events are ignored until
    // the notes tab or AddNoteListener registers again.
    notesAdapter = new NotesAdapter(getContext(), R.layout.note_card, notes);
    notesListView.setAdapter(notesAdapter);
    // Unregister listener from event bus
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Note note) {
    // A note without an id is taken as a failed save: a toast is shown, the fragment stays
    // registered and tempNote stays set, so no new placeholder can be added until a tab change.
    if (note.getId() != null) {
      // Starts from an empty list when no adapter is set, for example after a tab change.
      ArrayList<Note> noteList = notesAdapter != null ? notesAdapter.getNotes() : new ArrayList<Note>();
      // Remove the temporary one
      noteList.remove(tempNote);
      // Add the returned notes at the top of the list
      noteList.add(0, note);
      notesAdapter = new NotesAdapter(getContext(), R.layout.note_card, noteList);
      notesListView.setAdapter(notesAdapter);
      // Clearing the placeholder lets AddNoteListener add another note.
      tempNote = null;
      // Unregister listener from event bus
      EventBus.getDefault().unregister(this);
    } else {
      ToastHelper.makeText(getContext(), getString(R.string.save_note_failed)).show();
    }
  }

  /**
   * Adds one editable placeholder note for the current customer to the top of the list and
   * registers for the Note event that reports its save.
   */
  private class AddNoteListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      // Expects MainActivity.edit to be non-null; without a customer only a toast is shown.
      if (MainActivity.edit.getKlant() != null) {
        if (tempNote == null) {
          ArrayList<Note> notes;
          if (notesAdapter != null) {
            // Reuses the adapter's own list, so the placeholder is added to the notes already
            // shown.
            notes = notesAdapter.getNotes();
          } else {
            notes = new ArrayList<>(1);
          }
          tempNote = new Note(MainActivity.edit.getKlant());
          // Index 0 puts the placeholder first, the same place onMessageEvent(Note) puts the saved
          // note after removing it.
          notes.add(0, tempNote);
          notesAdapter = new NotesAdapter(getContext(), R.layout.note_card, notes);
          notesListView.setAdapter(notesAdapter);
          // Registration is checked first because the notes tab may already have registered while
          // its load is pending.
          if (!EventBus.getDefault().isRegistered(ClientFragment.this)) {
            EventBus.getDefault().register(ClientFragment.this);
          }
        }
      } else {
        ToastHelper.makeText(getContext(), getString(R.string.no_customer_selected)).show();
      }
    }
  }

}
