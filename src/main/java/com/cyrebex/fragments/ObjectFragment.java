/*
 * Shows one workorder object full screen as a tabbed dialog with editable detail rows, child
 * objects, parts, supplier, history, notes and documents, and lets the user replace the object's
 * photo. The object sits in a static field that setWorkorderObject fills with its parts and
 * supplier from the local database, and it must be set before onCreateView reads it. A saved
 * detail edit is written to the local database and passed to UpdateObjectField; a new photo is
 * Base64-encoded onto the object and passed to UpdateObjectField too. History, documents and notes
 * load when their tab is selected, and notes arrive through EventBus, which the fragment registers
 * for while a notes load or a new note is pending. On pause the opening worksheet fragment is
 * refreshed, and on destroy the multi-pane totals are.
 */
package com.cyrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.activities.MultiPaneActivity;
import com.cyrebex.activities.ObjectHistoryFilterActivity;
import com.cyrebex.adapters.NotesAdapter;
import com.cyrebex.asynctasks.GetHistory;
import com.cyrebex.asynctasks.GetNotes;
import com.cyrebex.asynctasks.GetObjectDocuments;
import com.cyrebex.asynctasks.UpdateObjectField;
import com.cyrebex.custom.NewObjectOnClickListener;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.custom.permission.Nammu;
import com.cyrebex.custom.permission.PermissionCallback;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.extensions.StorageUtilKt;
import com.cyrebex.layers.SlidingObjects;
import com.cyrebex.objects.History;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.Note;
import com.cyrebex.objects.ObjectPart;
import com.cyrebex.objects.WorkorderObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.chalup.microorm.MicroOrm;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

public class ObjectFragment extends DialogFragment {

    /**
     * Tab ids are "tag0" to "tag6", built in onCreateView in the order of the tabViews array;
     * onTabChanged picks what to load by these ids.
     */
    TabHost tabs;
    private EasyImage easyImage;
    /**
     * Static, so every instance of this fragment shares one object, and the latest call to
     * setWorkorderObject decides what any open instance shows, edits and uploads.
     */
    private static WorkorderObject obj;
    private ImageView objImgView;
    private ListView historyOverviewList;
    /**
     * Shared by the pickers of all date rows, so a picker opens on the last day chosen in any row;
     * only year, month and day are ever set, so the time of day stays the one from when the
     * fragment was created.
     */
    private final Calendar vanafcal = Calendar.getInstance();
    private LinearLayout noteContainer;
    private final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    private Button addNote;
    private DatePickerDialog.OnDateSetListener vanafdate;
    private NotesAdapter notesAdapter;
    private ListView notesListView;
    /**
     * Placeholder note put at the top of the notes list by AddNoteListener. While it is set, a new
     * note is waiting for its saved copy and further add clicks do nothing; it is cleared when the
     * save arrives and on any tab change.
     */
    private Note tempNote;

    /**
     * The fragment that opened this dialog. onPause refreshes it only when it is a
     * WorksheetObjectsOverviewFragment, so a null opener just skips the refresh.
     */
    private final Fragment frag;
    /**
     * History filter flags. Both start false, are sent to ObjectHistoryFilterActivity by
     * showFilter and are passed to every GetHistory load.
     */
    private boolean showWorkorderObject;
    private boolean showFormObject;
    /**
     * Host activity, captured in onCreate. It is the context for database, dialog and task calls,
     * and pickPhoto and onDestroy check its state and type.
     */
    Activity mContext;

    /**
     * The opener is kept only for the refresh in onPause.
     */
    public ObjectFragment(Fragment frag) {
        this.frag = frag;
    }

    /**
     * The system recreates the dialog through this one, without an opener to refresh.
     */
    public ObjectFragment() {
        this(null);
    }

    /**
     * Looks up the object's parts by its code and its supplier by its supplier code in the
     * readable database, attaches both to the object and stores it in the shared static field. The
     * database comes from getContext() at the time of the call.
     */
    public void setWorkorderObject(WorkorderObject workorderObject) {
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();
        MicroOrm microOrm = new MicroOrm();
        workorderObject.setParts(DatabaseHelper.Companion.getObjectParts(sqLiteDatabase, microOrm, workorderObject.getObjCode()));
        workorderObject.setSupplier(DatabaseHelper.Companion.getSupplier(sqLiteDatabase, microOrm, workorderObject.getObjSupCode()));
        obj = workorderObject;
    }

    public WorkorderObject getObject() {
        return obj;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Each time the dialog pauses, the opening worksheet list is refreshed so that edits made here
     * show there.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (frag instanceof WorksheetObjectsOverviewFragment) {
            ((WorksheetObjectsOverviewFragment) frag).refreshObjects();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mContext = getActivity();
        // Rebuilds the host's options menu, and setHasOptionsMenu lets this fragment add its own
        // items to it.
        getActivity().supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);
        
        // One picker is built per fragment and reused for camera, gallery and documents. Because
        // allowMultiple is on, onActivityResult can receive several files, and it handles each in
        // turn.
        easyImage = new EasyImage.Builder(requireActivity())
                .setCopyImagesToPublicGalleryFolder(StorageUtilKt.getImageCopyToExternalStorage())
                .setFolderName(StorageUtilKt.getImageStorageDir())
                .allowMultiple(true)
                .build();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, which is
        // why it is done here, right after the dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // full-screen sizing applies only in dialog mode.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroy() {
        // A notes load that never answered leaves the fragment registered, so it is unregistered
        // here. The check avoids unregistering a subscriber that is not registered.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // The multi-pane host recalculates its totals once the dialog is gone.
        if (mContext instanceof MultiPaneActivity) {
            ((MultiPaneActivity) mContext).onChangeTotals();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; onStart then sizes the dialog window to fill the screen.
        View mView = inflater.inflate(R.layout.object_detail_frame, null, false);
        noteContainer = mView.findViewById(R.id.view5);
        ((TextView) mView.findViewById(R.id.objectTitle)).setText(obj.getObjCode() + " " + obj.getObjDescription());
        objImgView = mView.findViewById(R.id.objectImage);
        historyOverviewList = mView.findViewById(R.id.historyoverviewlist);

        SQLiteDatabase sqLiteDatabase = DatabaseHelper.Companion.getInstance(getContext()).getWritableDatabase();
        // Get all objects that are related to this debtorno
        MicroOrm microOrm = new MicroOrm();
        // Every object of the current customer is cached in the static SlidingObjects.rawObjects,
        // which the child-object filter further down reads. The customer comes from
        // MainActivity.edit, which must already hold one.
        SlidingObjects.rawObjects = DatabaseHelper.Companion.getObjects(sqLiteDatabase, microOrm, MainActivity.edit.getKlant().getDebtorno());

        // Image loading and the click listeners are wrapped so that a failing load does not stop
        // the rest of the view from being built.
        try {
            Picasso.get().load(obj.getObjImage()).fit().centerInside().into(objImgView);
            objImgView.setOnClickListener(new ImageViewClickListener());
            objImgView.setOnLongClickListener(new ImageViewLongClickListener());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null supplier throws inside this block. The supplier image, its click listener and the
        // name row are then skipped together, and the exception is printed.
        try {
            Picasso.get().load(obj.getSupplier().getSupImage()).fit().centerInside().into(((ImageView) mView.findViewById(R.id.supplierImage)));
            mView.findViewById(R.id.supplierImage).setOnClickListener(new ImageViewClickListener());
            addObjectDetail((ViewGroup) mView.findViewById(R.id.supplierDetails), inflater, "sup_name", getString(R.string.sup_name), obj.getSupplier().getSupName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabs = mView.findViewById(R.id.tabhost);
        tabs.setup();

        // Every tab change drops the pending placeholder note and the notes adapter, so notes
        // state never carries over from one visit to the next.
        this.tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                tempNote = null;
                notesAdapter = null;
                // "tag2" is the history tab (view1). It wires the filter button, starts a
                // GetHistory load with the current filter flags, and lets rows open their PDF.
                if (tabId.equals("tag2")) {
                    // History loads only when the history container already has children.
                    if (getView() == null || (getView() != null && ((ViewGroup) getView().findViewById(R.id.view1)).getChildCount() != 0)) {

                        final Button button = getView().findViewById(R.id.objFilterHistory);
                        button.setOnClickListener(view -> showFilter());
                        GetHistory getHistory = new GetHistory(mContext, getView().findViewById(R.id.historyoverviewlist), null, "history_object", obj.getObjCode(), showWorkorderObject, showFormObject);
                        getHistory.execute();
                        initClickListener();
                    }
                } else if (tabId.equals("tag6")) {
                    // "tag6" is the documents tab (view6). Documents load only while its container
                    // is still empty, behind a progress dialog that is handed to
                    // GetObjectDocuments.
                    if (getView() == null || (getView() != null && ((ViewGroup) getView().findViewById(R.id.view6)).getChildCount() == 0)) {
                        ProgressDialog progressDialog = new ProgressDialog(mContext);
                        progressDialog.setMessage(getString(R.string.busy_loading));
                        progressDialog.show();
                        GetObjectDocuments loadDocuments = new GetObjectDocuments(mContext, progressDialog, getView().findViewById(R.id.view6), null);
                        loadDocuments.execute(obj.getObjCode());
                    }
                } else if (tabId.equals("tag5")) {
                    noteContainer.removeAllViews();
                    View mView = inflater.inflate(R.layout.note_container, null);
                    notesListView = mView.findViewById(R.id.notes_listview);
                    addNote = mView.findViewById(R.id.add_note_button);
                    addNote.setOnClickListener(new AddNoteListener());

                    noteContainer.addView(mView);

                    if (obj != null) {
                        Note note = new Note(obj);
                        GetNotes loadNotes = new GetNotes(note);
                        loadNotes.execute();
                        // Registration is guarded because AddNoteListener may already have
                        // registered the fragment, and EventBus rejects a second registration of
                        // the same subscriber.
                        if (!EventBus.getDefault().isRegistered(ObjectFragment.this))
                            EventBus.getDefault().register(ObjectFragment.this);
                    }
                }
            }
        });
        // Tab i gets the id "tag"+i, the content tabViews[i] and the title tabMessages[i], so the
        // two arrays must stay the same length and in step. For example, index 2 pairs view1 with
        // the history title, which gives the "tag2" that onTabChanged loads history for.
        int[] tabViews = {R.id.view4, R.id.view0, R.id.view1, R.id.view2, R.id.view3, R.id.view5, R.id.view6};
        String[] tabMessages = {getString(R.string.object_tab_details), getString(R.string.object_tab_objects), getString(R.string.object_tab_history),
                getString(R.string.object_tab_parts), getString(R.string.object_tab_suppliers), getString(R.string.client_frame_tab_notes), getString(R.string.documenten)};
        for (int x = 0; x < tabViews.length; x++) {
            TabHost.TabSpec spec = tabs.newTabSpec("tag" + x);
            spec.setContent(tabViews[x]);
            spec.setIndicator(tabMessages[x]);
            tabs.addTab(spec);
        }

        // Parts are drawn from the parts list that setWorkorderObject attached to obj.
        reloadParts(mView);
        // A new part opens ObjectPartFragment on a blank part tied to this object's code. The
        // dialog cannot be cancelled and targets this fragment with request code 202.
        mView.findViewById(R.id.addPartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectPartFragment objectPartFragment = ObjectPartFragment.newInstance("new_object_part");
                ObjectPart part = new ObjectPart();
                part.setOprObjCode(obj.getObjCode());
                objectPartFragment.setObjectPart(part);
                objectPartFragment.setCancelable(false);
                objectPartFragment.setTargetFragment(ObjectFragment.this, 202);
                objectPartFragment.show(getFragmentManager(), "new_object_part");
            }
        });
        addObjectDetails(mView, inflater);
        // The cached customer objects are filtered by the customer number and this object's code.
        // The result is the list of child objects shown on the objects tab.
        List<WorkorderObject> filteredObjects = SlidingObjects.filterObjects(mContext, SlidingObjects.rawObjects, MainActivity.edit.getKlant().getDebtorno(), MainActivity.edit.getKlant().getDebtorno(), null, obj.getObjCode());
        for (WorkorderObject childObject : filteredObjects) {
            View objView = inflater.inflate(R.layout.parts_row, null);
            try {
                Picasso.get().load(childObject.getObjImage()).fit().centerInside().into(((ImageView) objView.findViewById(R.id.column1)));
                objView.findViewById(R.id.column1).setOnClickListener(new ImageViewClickListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) objView.findViewById(R.id.column2)).setText(childObject.getObjCode());
            ((TextView) objView.findViewById(R.id.column3)).setText(childObject.getObjDescription());
            // Child rows reuse the parts_row layout with its last two columns hidden, which leaves
            // the image, the code and the description.
            objView.findViewById(R.id.column4).setVisibility(View.GONE);
            objView.findViewById(R.id.column5).setVisibility(View.GONE);
            // Tapping a child row hands the child object and this fragment to
            // NewObjectOnClickListener.
            objView.setOnClickListener(new NewObjectOnClickListener(childObject, this));
            ((ViewGroup) mView.findViewById(R.id.objectChilds)).addView(objView);
        }

        return mView;
    }

    /**
     * Request code 2 is the one that onActivityResult treats as the filter result. The current
     * flags go out under "workorderFilter" and "formFilter", and the reply is read back under
     * "workOrderSelected" and "formSelected". Returns true in every case.
     */
    private boolean showFilter() {
        Intent myIntent = new Intent(mContext, ObjectHistoryFilterActivity.class);
        myIntent.putExtra("workorderFilter", showWorkorderObject);
        myIntent.putExtra("formFilter", showFormObject);
        startActivityForResult(myIntent, 2);
        return true;
    }

    /**
     * Rebuilds the parts tab from obj's current parts list without querying the database, so a
     * caller that changed the parts must update obj first. With a null view it uses getView(), so
     * such a call must come after onCreateView has returned.
     */
    public void reloadParts(View mView) {
        if (mView != null) {
            ((ViewGroup) mView.findViewById(R.id.partsList)).removeAllViews();
        } else {
            ((ViewGroup) getView().findViewById(R.id.partsList)).removeAllViews();
        }

        if (obj.getParts() != null) {
            for (ObjectPart part : obj.getParts()) {
                // A part with a deletion timestamp is left out; a null or empty timestamp keeps
                // it. For example, with three parts of which one has a delete timestamp, two rows
                // are drawn.
                if (part.getOprTimestampDelete() == null || part.getOprTimestampDelete().isEmpty()) {
                    View partView = getLayoutInflater().inflate(R.layout.parts_row, null);
                    try {
                        partView.findViewById(R.id.column1).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The part's code is looked up as a material so its description can be
                        // shown. Any failure, including no matching material, leaves the column
                        // blank instead of stopping the list.
                        Material material = DatabaseHelper.Companion.getMaterialByCode(mContext, part.getOprPrtCode());
                        ((TextView) partView.findViewById(R.id.column2)).setText(material.getOmschrijving());
                    } catch (Exception e) {
                        ((TextView) partView.findViewById(R.id.column2)).setText("");
                    }
                    try {
                        ((TextView) partView.findViewById(R.id.column3)).setText(part.getOprSerialNumber());
                    } catch (Exception e) {
                        ((TextView) partView.findViewById(R.id.column3)).setText("");
                    }

                    ((TextView) partView.findViewById(R.id.column4)).setText(part.getOprAmount());
                    ((TextView) partView.findViewById(R.id.column5)).setText(part.getOprTimestampCreate());

                    // Each row opens the editor for its own part.
                    partView.setOnClickListener(new ObjectPartClickListener(part));

                    if (mView != null) {
                        ((ViewGroup) mView.findViewById(R.id.partsList)).addView(partView);
                    } else {
                        ((ViewGroup) getView().findViewById(R.id.partsList)).addView(partView);
                    }
                }
            }
        }
    }

    /**
     * Receives the saved copy of a new note. A note with an id replaces the placeholder at the top
     * of the list and ends the subscription. A note without an id counts as a failed save: a toast
     * is shown, and the placeholder and subscription stay. This relies on the notesAdapter that
     * AddNoteListener set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Note event) {
        if (event.getId() != null) {
            ArrayList<Note> notes = notesAdapter.getNotes();
            notes.remove(tempNote);
            notes.add(0, event);
            notesAdapter = new NotesAdapter(getContext(), R.layout.note_card, notes);
            notesListView.setAdapter(notesAdapter);
            tempNote = null;
            EventBus.getDefault().unregister(this);
        } else
            ToastHelper.makeText(getContext(), getString(R.string.save_note_failed)).show();
    }

    /**
     * Receives the result of GetNotes. The loaded list becomes the adapter's content, and the
     * fragment unregisters because the load is done.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArrayList<Note> event) {
        notesAdapter = new NotesAdapter(getContext(), R.layout.note_card, event);
        notesListView.setAdapter(notesAdapter);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adds a blank note at the top of the list for the user to fill in. It reuses the current
     * notes if they are loaded and otherwise starts a one-item list. Only one placeholder can
     * exist at a time, and the fragment registers for the saved note that onMessageEvent(Note)
     * then receives.
     */
    private class AddNoteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (obj != null) {
                if (tempNote == null) {
                    ArrayList<Note> notes;
                    if (notesAdapter != null)
                        notes = notesAdapter.getNotes();
                    else
                        notes = new ArrayList<>(1);

                    tempNote = new Note(obj);
                    notes.add(0, tempNote);
                    notesAdapter = new NotesAdapter(getContext(), R.layout.note_card, notes);
                    notesListView.setAdapter(notesAdapter);
                    if (!EventBus.getDefault().isRegistered(ObjectFragment.this))
                        EventBus.getDefault().register(ObjectFragment.this);
                }
            }
            else
            {
                // Without an object there is nothing to attach a note to.
                ToastHelper.makeText(getContext(), getString(R.string.no_customer_selected)).show();
            }
        }
    }

    /**
     * Builds the details tab in a fixed order. The first string of each row is passed unchanged as
     * the field name when the row is saved, both to UpdateObjectField and to the local database.
     * The creation date is read-only, four other dates use the date picker, and free fields 1 to
     * 20 take their titles from Helper.getCustomField.
     */
    public void addObjectDetails(View mView, LayoutInflater inflater) {
        ViewGroup group = mView.findViewById(R.id.objectParameters);
        addObjectDetail(group, inflater, "obj_description", getString(R.string.obj_description), obj.getObjDescription());
        addObjectDetail(group, inflater, "obj_brand", getString(R.string.obj_brand), obj.getObjBrand());
        addObjectDetail(group, inflater, "obj_model", getString(R.string.obj_model), obj.getObjModel());
        addObjectDetail(group, inflater, "obj_serialnumber", getString(R.string.obj_serialnumber), obj.getObjSerialnumber());
        addObjectDetail(group, inflater, "obj_created", getString(R.string.obj_created), obj.getObjCreated(), false, "dateCreated");
        addObjectDetail(group, inflater, "obj_modified", getString(R.string.obj_modified), obj.getObjModified(), true, "date");
        addObjectDetail(group, inflater, "obj_date_installation", getString(R.string.obj_date_installation), obj.getObjDateInstallation(), true, "date");
        addObjectDetail(group, inflater, "obj_date_last_inspection", getString(R.string.obj_date_last_inspection), obj.getObjDateLastInspection(), true, "date");
        addObjectDetail(group, inflater, "obj_date_warranty_expires", getString(R.string.obj_date_warranty_expires), obj.getObjDateWarrantyExpires(), true, "date");
        addObjectDetail(group, inflater, "obj_floor_level", getString(R.string.obj_floor_level), obj.getObjFloorLevel());
        addObjectDetail(group, inflater, "obj_location", getString(R.string.obj_location), obj.getObjLocation());
        addObjectDetail(group, inflater, "obj_price", getString(R.string.obj_price), obj.getObjPrice());
        addObjectDetail(group, inflater, "obj_type", getString(R.string.obj_type), obj.getObjType());
        addObjectDetail(group, inflater, "obj_latitude", getString(R.string.latitude), obj.getObjectLatitude());
        addObjectDetail(group, inflater, "obj_longitude", getString(R.string.longitude), obj.getObjectLongitude());
        addObjectDetail(group, inflater, "obj_freefield_1", Helper.getCustomField(mView.getContext(), "obj_freefield_1"), obj.getObjFreefield1());
        addObjectDetail(group, inflater, "obj_freefield_2", Helper.getCustomField(mView.getContext(), "obj_freefield_2"), obj.getObjFreefield2());
        addObjectDetail(group, inflater, "obj_freefield_3", Helper.getCustomField(mView.getContext(), "obj_freefield_3"), obj.getObjFreefield3());
        addObjectDetail(group, inflater, "obj_freefield_4", Helper.getCustomField(mView.getContext(), "obj_freefield_4"), obj.getObjFreefield4());
        addObjectDetail(group, inflater, "obj_freefield_5", Helper.getCustomField(mView.getContext(), "obj_freefield_5"), obj.getObjFreefield5());
        addObjectDetail(group, inflater, "obj_freefield_6", Helper.getCustomField(mView.getContext(), "obj_freefield_6"), obj.getObjFreefield6());
        addObjectDetail(group, inflater, "obj_freefield_7", Helper.getCustomField(mView.getContext(), "obj_freefield_7"), obj.getObjFreefield7());
        addObjectDetail(group, inflater, "obj_freefield_8", Helper.getCustomField(mView.getContext(), "obj_freefield_8"), obj.getObjFreefield8());
        addObjectDetail(group, inflater, "obj_freefield_9", Helper.getCustomField(mView.getContext(), "obj_freefield_9"), obj.getObjFreefield9());
        addObjectDetail(group, inflater, "obj_freefield_10", Helper.getCustomField(mView.getContext(), "obj_freefield_10"), obj.getObjFreefield10());
        addObjectDetail(group, inflater, "obj_freefield_11", Helper.getCustomField(mView.getContext(), "obj_freefield_11"), obj.getObjFreefield11());
        addObjectDetail(group, inflater, "obj_freefield_12", Helper.getCustomField(mView.getContext(), "obj_freefield_12"), obj.getObjFreefield12());
        addObjectDetail(group, inflater, "obj_freefield_13", Helper.getCustomField(mView.getContext(), "obj_freefield_13"), obj.getObjFreefield13());
        addObjectDetail(group, inflater, "obj_freefield_14", Helper.getCustomField(mView.getContext(), "obj_freefield_14"), obj.getObjFreefield14());
        addObjectDetail(group, inflater, "obj_freefield_15", Helper.getCustomField(mView.getContext(), "obj_freefield_15"), obj.getObjFreefield15());
        addObjectDetail(group, inflater, "obj_freefield_16", Helper.getCustomField(mView.getContext(), "obj_freefield_16"), obj.getObjFreefield16());
        addObjectDetail(group, inflater, "obj_freefield_17", Helper.getCustomField(mView.getContext(), "obj_freefield_17"), obj.getObjFreefield17());
        addObjectDetail(group, inflater, "obj_freefield_18", Helper.getCustomField(mView.getContext(), "obj_freefield_18"), obj.getObjFreefield18());
        addObjectDetail(group, inflater, "obj_freefield_19", Helper.getCustomField(mView.getContext(), "obj_freefield_19"), obj.getObjFreefield19());
        addObjectDetail(group, inflater, "obj_freefield_20", Helper.getCustomField(mView.getContext(), "obj_freefield_20"), obj.getObjFreefield20());
    }

    /**
     * Shorthand for an editable plain-text row.
     */
    public void addObjectDetail(ViewGroup mViewGroup, LayoutInflater inflater, String objectType, String title, String value) {
        addObjectDetail(mViewGroup, inflater, objectType, title, value, true, "");
    }

    /**
     * Each row holds a title, a text view and an edit text, both seeded with the value, and a save
     * button. An editable row switches to its editor on a long click and saves with the button. A
     * fieldType of "date" turns the editor into a date picker, and any other type behaves as plain
     * text. A read-only row gets no listener, except "dateCreated", which shows a toast on a long
     * click.
     */
    public void addObjectDetail(ViewGroup mViewGroup, LayoutInflater inflater, String objectType, String title, String value, boolean canEdit, String fieldType) {
        View objectView = inflater.inflate(R.layout.object_detail_row, null);
        ((TextView) objectView.findViewById(R.id.object_title)).setText(title);
        TextView textView = objectView.findViewById(R.id.object_textview);
        textView.setText(value);
        EditText editText = objectView.findViewById(R.id.object_edittext);
        editText.setText(value);
        ImageButton button = objectView.findViewById(R.id.object_save);
        // Only editable fields get a save action and a long-click editor
        if (canEdit) {
            button.setOnClickListener(new SaveValueClickListener(objectType, textView, editText));

            if (!fieldType.equals("")) {
                textView.setOnLongClickListener(new EditValueLongClickListener(button, textView, editText, fieldType));
            }
            else {
                textView.setOnLongClickListener(new EditValueLongClickListener(button, textView, editText, null));
            }
        } else {
            if (!fieldType.equals("")) {
                if (fieldType.equals("dateCreated")) {
                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Toast.makeText(getContext(), "Creation date cannot be edited", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    });
                }
            }
        }

        mViewGroup.addView(objectView);
    }

    /**
     * Opens the part editor on the tapped part. The dialog targets this fragment with request code
     * 202 and cannot be cancelled.
     */
    public class ObjectPartClickListener implements View.OnClickListener {
        private final ObjectPart part;

        public ObjectPartClickListener(ObjectPart part) {
            this.part = part;
        }

        @Override
        public void onClick(View view) {
            ObjectPartFragment objectPartFragment = ObjectPartFragment.newInstance("new_object_part");
            objectPartFragment.setObjectPart(part);
            objectPartFragment.setTargetFragment(ObjectFragment.this, 202);
            objectPartFragment.setCancelable(false);
            objectPartFragment.show(getFragmentManager(), "new_object_part");
        }
    }

    /**
     * Long-pressing the object image opens the photo source dialog. Returning false leaves the
     * long click unconsumed.
     */
    public class ImageViewLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            pickPhoto();
            return false;
        }
    }

    /**
     * Shows the tapped image full screen in a plain dialog. It reuses the drawable already in the
     * view, so nothing is loaded again.
     */
    public class ImageViewClickListener implements View.OnClickListener {
        boolean isImageFitToScreen;

        @Override
        public void onClick(View view) {
            viewImage((ImageView) view);
        }

        private void viewImage(ImageView imgView) {
            // custom dialog
            final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            ImageView image = new ImageView(getContext());
            image.setImageDrawable(imgView.getDrawable());
            image.setAdjustViewBounds(true);
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

            dialog.setCancelable(true);
            dialog.setContentView(image);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.show();
        }
    }


    /**
     * Saves one detail field. The new text is passed to UpdateObjectField and written to the local
     * database under the same field name and object code, and the row then goes back to display
     * mode. The clicked view is the save button itself, so the button hides itself.
     */
    public class SaveValueClickListener implements View.OnClickListener {
        String objectType;
        TextView textView;
        EditText editText;

        public SaveValueClickListener(String objectType, TextView textView, EditText editText) {
            this.objectType = objectType;
            this.textView = textView;
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            UpdateObjectField backgroundUpdate = new UpdateObjectField(getContext());
            backgroundUpdate.execute(objectType, editText.getText().toString(), obj.getObjCode());
            textView.setText(editText.getText().toString());
            SQLiteDatabase sqLiteDatabase = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();
            DatabaseHelper.Companion.updateObjectValue(sqLiteDatabase, obj.getObjCode(), objectType, editText.getText().toString());
            textView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Switches a detail row into edit mode by showing the edit text and the save button in place
     * of the text.
     */
    public class EditValueLongClickListener implements View.OnLongClickListener {
        ImageButton saveButton;
        TextView textView;
        EditText editText;
        String type;

        public EditValueLongClickListener(ImageButton saveButton, TextView textView, EditText editText, String type) {
            this.saveButton = saveButton;
            this.textView = textView;
            this.editText = editText;
            this.type = type;
        }

        @Override
        public boolean onLongClick(View view) {
            textView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            // If type is date then open a calendar
            if (!(type == null) && type.equals("date")) {
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerDialog dpd = DatePickerDialog.newInstance(
                                vanafdate,
                                vanafcal.get(Calendar.YEAR),
                                vanafcal.get(Calendar.MONTH),
                                vanafcal.get(Calendar.DAY_OF_MONTH)
                        );

                        // The picker is shown with the activity's framework fragment manager. The
                        // listener set right after it is the one that writes the chosen day into
                        // vanafcal and the edit text.
                        dpd.show(getActivity().getFragmentManager(), FRAG_TAG_DATE_PICKER);
                        dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                vanafcal.set(Calendar.YEAR, year);
                                vanafcal.set(Calendar.MONTH, monthOfYear);
                                vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                updateLabel();
                            }
                        });
                    }
                });
            }
            return false;
        }

        /**
         * Formats the shared calendar as year/month/day with 24-hour time. Locale.US keeps the
         * output independent of the device language.
         */
        private void updateLabel() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            editText.setText(sdf.format(vanafcal.getTime()));
        }
    }

    /**
     * Offers camera, gallery, documents and cancel, and the tapped index picks the action. Index 3
     * (cancel) matches no case, so the dialog just closes.
     */
    public void pickPhoto() {
        CharSequence items[] = new CharSequence[]{getString(R.string.picture_camera), getString(R.string.picture_gallery), getString(R.string.picture_documents), getString(R.string.obj_img_edit_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog ad = builder.setTitle(getString(R.string.obj_edit_image)).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on items[which]
                switch (which) {
                    case 0:
                        onTakePhotoClicked();
                        break;
                    case 1:
                        onPickFromGaleryClicked();
                        break;
                    case 2:
                        onPickFromDocumentsClicked();
                        break;
                }
            }
        }).create();
        ad.setCancelable(true);
        // The dialog is not shown while the host activity is finishing.
        if (!mContext.isFinishing()) {
            ad.show();
        }
    }

    protected void onPickFromDocumentsClicked() {
        easyImage.openDocuments(ObjectFragment.this);
    }

    protected void onPickFromGaleryClicked() {
        easyImage.openGallery(ObjectFragment.this);
    }

    /**
     * Opens the camera if the needed permissions are already held. Otherwise it asks through
     * Nammu, opens the camera from the granted callback, and shows a toast if permission is
     * refused.
     */
    public void onTakePhotoClicked() {
        // Camera permission is always needed; up to Android P storage permission as well
        boolean permPictureGranted;
        // Above P means Android 10 and later, where only the camera permission is checked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            permPictureGranted = (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        } else {
            permPictureGranted = (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mContext,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }

        // Permission Granted
        if (permPictureGranted) {
            easyImage.openCameraForImage(ObjectFragment.this);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // Ask for permission
                Nammu.askForPermission(getActivity(), new String[]{
                        android.Manifest.permission.CAMERA
                }, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        easyImage.openCameraForImage(ObjectFragment.this);
                    }

                    @Override
                    public void permissionRefused() {
                        ToastHelper.makeText(getContext(), getString(R.string.camera_permission_refused)).show();
                    }
                });
            } else {
                // Ask for permission
                Nammu.askForPermission(getActivity(), new String[]{
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, new PermissionCallback() {

                    @Override
                    public void permissionGranted() {
                        easyImage.openCameraForImage(ObjectFragment.this);
                    }

                    @Override
                    public void permissionRefused() {
                        ToastHelper.makeText(getContext(), getString(R.string.camera_permission_refused)).show();
                    }
                });
            }
        }
    }

    /**
     * Called after each GetHistory start. Each tapped row is read from the list's adapter as a
     * History, so that adapter must hold History items.
     */
    public void initClickListener() {
        //listen for the user clicking on an item:
        historyOverviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only entries whose PDF URL starts with "http" open a viewer. Other entries
                // ignore the tap, as does a device without a PDF viewer.
                History entry = (History) historyOverviewList.getAdapter().getItem(position);
                if (entry.getPdfUrl() != null && entry.getPdfUrl().startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(entry.getPdfUrl()), "application/pdf");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
    }

    /**
     * Request code 2 is the history filter result. New flags are read when data came back, and a
     * missing extra counts as false. With no data the old flags stay. History is reloaded either
     * way. Every result is then also handed to EasyImage, which handles its own picker results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (data != null) {
                showWorkorderObject = data.getBooleanExtra("workOrderSelected", false);
                showFormObject = data.getBooleanExtra("formSelected", false);
            }
            GetHistory getHistory = new GetHistory(mContext, getView().findViewById(R.id.historyoverviewlist), null, "history_object", obj.getObjCode(), showWorkorderObject, showFormObject);
            getHistory.execute();
            initClickListener();
        }
        easyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {
                // With multiple selection each picked file goes through onPhotoReturned in turn,
                // so the last file ends up as the object's image.
                for (MediaFile piece : imageFiles) {
                    onPhotoReturned(piece.getFile(), objImgView);
                }
            }

            @Override
            public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source) {
                Log.e("Error", "Image picker error", error);
                ToastHelper.makeText(getContext(), error.toString()).show();
            }
        });
    }

    /**
     * After any permission answer the photo check runs again: it opens the camera if permission is
     * now held and asks again otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onTakePhotoClicked();
    }

    /**
     * Shows the photo in the image view, then makes two copies from the file. The larger one is
     * saved as JPEG at quality 80 and the small one as PNG, where the quality value has no effect
     * because PNG is lossless. Both are Base64-encoded onto the object, but only the full image is
     * passed to UpdateObjectField, as "obj_image".
     */
    private void onPhotoReturned(File photo, ImageView imagePhoto) {
        Picasso.get()
                .load(photo)
                .fit()
                .centerCrop()
                .into(imagePhoto);

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        ByteArrayOutputStream imgBlob = new ByteArrayOutputStream();

        Bitmap newPicture = CyrebexView.decodeSampledBitmapFromResource(photo.getAbsolutePath(), 900);

        Bitmap thumbnail = CyrebexView.decodeSampledBitmapFromResource(photo.getAbsolutePath(), 125);
        // A bitmap that failed to decode is skipped, and its stream stays empty.
        if (newPicture != null) {
            newPicture.compress(Bitmap.CompressFormat.JPEG, 80, imgBlob);
        }
        if (thumbnail != null) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 90, blob);
        }

        byte[] imgByteArray = imgBlob.toByteArray();
        byte[] entry = blob.toByteArray();

        // Base64.DEFAULT breaks the encoded text into lines, so the stored string contains
        // newlines.
        obj.setObjImage(Base64.encodeToString(imgByteArray, Base64.DEFAULT));
        obj.setObjThumbString(Base64.encodeToString(entry, Base64.DEFAULT));

        new UpdateObjectField(getContext()).execute("obj_image", obj.getObjImage(), obj.getObjCode());
    }

    /**
     * Looks up a string resource by its name in this app's package. getIdentifier returns 0 for an
     * unknown name, and getString then throws Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }
}
