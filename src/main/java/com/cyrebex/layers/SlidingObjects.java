/*
 * Shows a sliding side panel for the objects of the work order in MainActivity.edit, and holds the
 * static helpers that filter those objects. The panel has two modes in one layout: showCurrentList
 * shows a RecyclerView of the static rawObjects cache, and showListToAdd rebuilds a container with
 * an add button, a search header and a ListView of filtered objects to pick from. rawObjects is
 * loaded from the database by setRawObjects. It is also changed by two EventBus handlers: one
 * appends a newly created object and one reloads after a GetObjects task. The constructor
 * registers on the bus and close unregisters, so open registers again before the layer is shown.
 */
package com.cyrebex.layers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.readystatesoftware.viewbadger.BadgeView;
import com.slidinglayer.SlidingLayer;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.CategoriesAdapter;
import com.cyrebex.adapters.ObjectsAdapter;
import com.cyrebex.adapters.SubObjectsAdapter;
import com.cyrebex.asynctasks.GetObjects;
import com.cyrebex.custom.CustomForm;
import com.cyrebex.custom.EmptyRecyclerView;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.NewObjectFragment;
import com.cyrebex.fragments.ObjectFilterDialog;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.objects.WorkorderObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chalup.microorm.MicroOrm;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlidingObjects {

    WorkorderObject selectedObject = null;
    /**
     * Static, so it is shared by every instance and by the static helpers. It is replaced only
     * when setRawObjects finds a work order with a getKlant value, otherwise it keeps the previous
     * list, which may be null.
     */
    public static List<WorkorderObject> rawObjects;

    public AppCompatActivity activity;
    public CyrebexView fragment;

    /**
     * Adapter of the pick list; showListToAdd replaces it each time it rebuilds the container.
     */
    SubObjectsAdapter objectsAdapter;

    /**
     * A new ListView is built on each showListToAdd call; the filter dialog's dismiss handler sets
     * its adapter through this field.
     */
    public ListView list;
    public LayoutInflater inflater;
    View slidingLayerObjectsView;


    /**
     * Both views are created in showListToAdd; badge may also be created lazily by
     * setObjectFilterBadge.
     */
    ImageButton buttonToggleFilter;
    BadgeView badge;

    // Boolean specific
    private boolean mShowOffset;
    /**
     * mShowOffset is not assigned in this class, so it keeps Java's default false; mShowShadow is
     * set to true in initExtraElementenLayer.
     */
    private boolean mShowShadow;

    // Objects
    private SlidingLayer mSlidingLayerObjectsElementen;
    /**
     * Both views come from the inflated layout in initExtraElementenLayer. They must be set before
     * showCurrentList runs, because that method touches both.
     */
    EmptyRecyclerView mRecyclerView;
    /**
     * Holds the pick mode views in this order: add button (when present), search header, then the
     * list.
     */
    LinearLayout container;


    /**
     * Linear scan that returns the first object whose code equals code, or null when none does. A
     * null code never equals a value, so it also yields null.
     */
    public static WorkorderObject getObjectFromList(List<WorkorderObject> objects, String code){

        for(WorkorderObject object : objects){
            if(object.getObjCode().equals(code)){
                return object;
            }
        }

        return null;
    }

    /**
     * Same as the six argument version with no model, so the saved filters and filterText are
     * applied.
     */
    public static List<WorkorderObject> filterObjects(Context context, List<WorkorderObject> objects, String object_debtor, String object_project,
                                                      String filterText) {

        return filterObjects(context,objects, object_debtor, object_project, filterText, null);
    }

    /**
     * Builds a new list, so the input is never changed. An object must have a debtor number equal
     * to object_debtor or object_project. If object_model is given, only an exact getObjObjCode
     * match is kept, and the saved filters and filterText are skipped. Otherwise it must pass
     * every saved filter and, when filterText is non-null, contain it. In all paths getIsMaterieel
     * must not be "1". A null objects list gives an empty result.
     */
    public static List<WorkorderObject> filterObjects(Context context, List<WorkorderObject> objects, String object_debtor, String object_project,
                                                      String filterText, String object_model) {
        List<WorkorderObject> filteredList = new ArrayList<>();

        // The saved filter values are read once per call, not once per object.
        HashMap<String, String> filterValues = Helper.getObjectFilterValues(context);

        if(objects != null) {
            for (WorkorderObject object : objects) {
                // Objects without a debtor number are always dropped, whatever the other arguments
                // are.
                if(object.getObjDebiteurNummer() != null) {
                    if (object.getObjDebiteurNummer().equals(object_debtor) || object.getObjDebiteurNummer().equals(object_project)) {
                        if(object_model != null){
                            if(object.getObjObjCode() != null && object.getObjObjCode().equals(object_model)) {
                                if(!object.getIsMaterieel().equals("1")) {
                                    filteredList.add(object);
                                }
                            }
                        } else if(matchObjectFilters(object, filterValues)){
                            // Case-insensitive substring match on the object's whole toString. For
                            // example, filterText "Pump" keeps an object whose text is "PUMP-12
                            // basement". The empty string a cleared search box gives is contained
                            // in every string, so it keeps all objects that pass the other checks.
                            if (filterText != null) {

                                // In this branch and the next, a null getIsMaterieel drops the
                                // object, just as "1" does.
                                if (object.toString().toLowerCase().contains(filterText.toLowerCase())) {
                                    if(object.getIsMaterieel() != null) {
                                        if (!object.getIsMaterieel().equals("1")) {
                                            filteredList.add(object);
                                        }
                                    }
                                }
                            } else {
                                if(object.getIsMaterieel() != null) {
                                    if (!object.getIsMaterieel().equals("1")) {
                                        filteredList.add(object);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return filteredList;
    }

    /**
     * All filters must match. An object passes only when every entry scores 1. Example: three
     * saved filters where two match gives count 2 against size 3, so the result is false. An empty
     * map gives 0 == 0, so every object passes.
     */
    public static boolean matchObjectFilters(WorkorderObject object, HashMap<String, String> filters) {
        boolean result = false;
        int size = filters.size();
        int count = 0;

        for (Map.Entry<String, String> entry : filters.entrySet()) {
            try {
                // An exception from compareObject, for example when a compared field is null, adds
                // nothing to count. That entry then counts as not matching, so the object fails.
                count += compareObject(entry, object);
            } catch(Exception e){

            }
        }


        // Keys are unique in a map and each entry adds at most 1, so count can only reach size
        // when all entries match.
        if(size ==  count){
            result = true;
        }

        return result;
    }

    /**
     * Scores one filter entry against an object: 1 for a match, 0 for no match. For every key
     * except obj_adr_code, the object's field must contain the stored value, ignoring case.
     * Example: value "ab" against code "XAB-1" lowercases both and finds "ab" in "xab-1", so it
     * scores 1. Because this is a substring test, an empty value matches any non-null field.
     */
    public static int compareObject(Map.Entry<String, String> entry, WorkorderObject object) {
        if (entry.getKey().equals("obj_adr_code")) {
            // The address filter ignores the stored value and compares with the address code of
            // the work order being edited. If that code is absent or empty the entry always scores
            // 1. The codes are compared ignoring case.
            if (MainActivity.edit != null && MainActivity.edit.getAdrCode() != null && !MainActivity.edit.getAdrCode().isEmpty() && object.getObjAdrCode().toLowerCase().equalsIgnoreCase(MainActivity.edit.getAdrCode()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_code")) {
            // Each branch returns 0 only when the test fails. A passing test falls through to the
            // shared return 1 at the end.
            if (object.getObjCode().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_description")) {
            if (object.getObjDescription().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_type")) {
            if (object.getObjType().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_model")) {
            if (object.getObjModel().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_brand")) {
            if (object.getObjBrand().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_serialnumber")) {
            if (object.getObjSerialnumber().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_created")) {
            if (object.getObjCreated().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_modified")) {
            if (object.getObjModified().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_date_installation")) {
            if (object.getObjDateInstallation().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_date_last_inspection")) {
            if (object.getObjDateLastInspection().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_date_warranty_expires")) {
            if (object.getObjDateWarrantyExpires().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_floor_level")) {
            if (object.getObjFloorLevel().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_location")) {
            if (object.getObjLocation().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_price")) {
            if (object.getObjPrice().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_type")) {
            if (object.getObjType().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_1")) {
            if (object.getObjFreefield1().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_2")) {
            if (object.getObjFreefield2().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_3")) {
            if (object.getObjFreefield3().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_4")) {
            if (object.getObjFreefield4().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_5")) {
            if (object.getObjFreefield5().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_6")) {
            if (object.getObjFreefield6().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_7")) {
            if (object.getObjFreefield7().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_8")) {
            if (object.getObjFreefield8().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_9")) {
            if (object.getObjFreefield9().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_10")) {
            if (object.getObjFreefield10().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_11")) {
            if (object.getObjFreefield11().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_12")) {
            if (object.getObjFreefield12().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_13")) {
            if (object.getObjFreefield13().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_14")) {
            if (object.getObjFreefield14().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_15")) {
            if (object.getObjFreefield15().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_16")) {
            if (object.getObjFreefield16().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_17")) {
            if (object.getObjFreefield17().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_18")) {
            if (object.getObjFreefield18().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_19")) {
            if (object.getObjFreefield19().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else if (entry.getKey().equals("obj_freefield_20")) {
            if (object.getObjFreefield20().toLowerCase().contains(entry.getValue().toLowerCase()) == false) {
                return 0;
            }
        } else {
            // Unknown filter keys never match
            return 0;
        }

        // Reached when the key is known and its test passed, or when the address check was
        // skipped.
        return 1;
    }

    public boolean isOpen() {
        // True while the sliding layer is open; callers can use it to choose between opening and
        // closing.
        return mSlidingLayerObjectsElementen.isOpened();
    }

    /**
     * The order matters: inflater must be set before initExtraElementenLayer inflates the layout.
     * That init also fills the list through addNeededFields, so MainActivity.edit must already
     * exist when it runs.
     */
    public SlidingObjects(final AppCompatActivity activity, RelativeLayout relativeLayout, CyrebexView fragment) {
        this.activity = activity;
        this.fragment = fragment;

        inflater = activity.getLayoutInflater();

        // Registers for the two @Subscribe handlers below; close removes the registration.
        EventBus.getDefault().register(this);

        // Creates the views and fills the current list before the panel is added to
        // relativeLayout.
        initExtraElementenLayer();

        // Attach the sliding drawer layer to the view
        relativeLayout.addView(slidingLayerObjectsView);
    }

    public SlidingLayer getLayer() {
        return mSlidingLayerObjectsElementen;
    }

    /**
     * Dereferences MainActivity.edit without a null check, so a work order must be loaded before
     * this is called.
     */
    public void open() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The layer opens only when the work order has a getKlant value with a debtor number,
        // because the objects are loaded by that number. Otherwise only the no_customer_selected
        // toast is shown.
        if(MainActivity.edit.getKlant() != null && MainActivity.edit.getKlant().getDebtorno() != null){
            CyrebexView.openLayer(mSlidingLayerObjectsElementen);
            setRawObjects();
        } else {
            ToastHelper.makeText(activity, activity.getString(R.string.no_customer_selected)).show();
        }
    }

    /**
     * Loads every object for the work order's debtor number into the static cache. It is a no-op,
     * leaving the old cache, when there is no work order or getKlant is null.
     */
    public void setRawObjects(){
        SQLiteDatabase database = DatabaseHelper.Companion.getInstance(activity).getReadableDatabase();

        if (MainActivity.edit != null && MainActivity.edit.getKlant() != null) {
            rawObjects = DatabaseHelper.Companion.getObjects(database, new MicroOrm(), MainActivity.edit.getKlant().getDebtorno());
        }
    }

    public void close() {
        // Closes with animation, then unregisters, so events posted while closed are not delivered
        // until open registers again.
        mSlidingLayerObjectsElementen.closeLayer(true);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called for a newly created object. It is stored first, then the new object is appended to a
     * copy of the cached list, so the list shows it without another database read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WorkorderObject myObject) {
        SQLiteDatabase database = DatabaseHelper.Companion.getInstance(activity.getApplicationContext()).getReadableDatabase();


        DatabaseHelper.Companion.addObject(database, myObject);

        List<WorkorderObject> filteredList = rawObjects != null ? new ArrayList<>(rawObjects) : new ArrayList<>();

        filteredList.add(myObject);
        // rawObjects now holds the full list plus the new object until setRawObjects reloads it.
        rawObjects = filteredList;


        // Rebuilds the pick list without fetching. The layer stays open after a selection, which
        // adds the object to the work order.
        showListToAdd(false, false);
    }

    /**
     * Runs on the main thread because it rebuilds views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GetObjects.GetObjectsEvent getObjectsEvent) {
        // Reloads the cache from the database so objects written by the finished task appear.
        setRawObjects();
        // fetchIfEmpty is false, so an empty result here does not start another GetObjects task.
        showListToAdd(false, false);
    }

    public void resetLayerFields() {
        showCurrentList();
    }

    /**
     * Switches the panel back to list mode: the container is hidden and emptied, and the
     * RecyclerView shows the work order's objects from a freshly loaded cache.
     */
    public void showCurrentList() {
        container.setVisibility(View.GONE);
        slidingLayerObjectsView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);


        // Emptying the container drops the pick list, header and badge views built by
        // showListToAdd. They are rebuilt the next time showListToAdd runs.
        container.removeAllViews();

        DatabaseHelper.Companion.getInstance(activity).getReadableDatabase();

        // Reloads the cache before building the adapter, so the list reflects the database and not
        // objects only appended in memory.
        this.setRawObjects();

        if(rawObjects != null) {
            // The adapter gets the full cache plus MainActivity.edit.getWorkObjects(), the codes
            // already on the work order. This line needs a non-null MainActivity.edit.
            ObjectsAdapter adapter = new ObjectsAdapter(this.activity, rawObjects, MainActivity.edit.getWorkObjects(), this.fragment, null);
            mRecyclerView.setAdapter(adapter);
        } else {
            mRecyclerView.removeAllViews();
            mRecyclerView.setAdapter(null);
        }

        // Turns off nested scrolling so the RecyclerView does not pass its scroll to a scrolling
        // parent.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest value. Example:
     * 2 dp at density 1.75 gives 3.5, which rounds to 4 px; at density 2.0 it gives exactly 4.
     */
    private int dpToPx(int dp) {
        Resources r = activity.getResources();
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, r.getDisplayMetrics()));
    }

    /**
     * Initialize the Sliding Drawer Elementen Layer
     */
    private void initExtraElementenLayer() {
        // Inflate the sliding drawer
        slidingLayerObjectsView = inflater.inflate(R.layout.slidinglayer_objects, null);

        // The layout is inflated with no parent, so the panel is attached later by the
        // constructor.
        mSlidingLayerObjectsElementen = slidingLayerObjectsView.findViewById(R.id.slidingLayerCustom);

        // The cast requires the sliding layer's parent in the layout to be a RelativeLayout; it is
        // the only layout params type that accepts ALIGN_PARENT_RIGHT.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSlidingLayerObjectsElementen.getLayoutParams();

        // Pins the layer to the right edge of its parent.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mSlidingLayerObjectsElementen.setClickable(false);
        mSlidingLayerObjectsElementen.setLayoutParams(layoutParams);

        // Raises the layer above its siblings in its parent so it is not drawn underneath them.
        mSlidingLayerObjectsElementen.bringToFront();


        // Set just before the check below, so the shadow branch is always the one taken.
        mShowShadow = true;

        mRecyclerView = slidingLayerObjectsView.findViewById(R.id.objectsGrid);

        // One column, so the grid works like a vertical list while still using the grid spacing
        // decoration.
        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);


        int spanCount = 1;
        // Example: 2 dp becomes 4 px on a density 2.0 screen. With includeEdge true, the spacing
        // is also applied at the outer edges.
        int spacing = dpToPx(2);
        boolean includeEdge = true;
        mRecyclerView.addItemDecoration(new CategoriesAdapter.GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mRecyclerView.setEmptyView(slidingLayerObjectsView.findViewById(R.id.empty_view));


        // Returning false means the listener never consumes a touch, so the list still scrolls and
        // handles clicks as usual.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        if (mShowShadow) {
            mSlidingLayerObjectsElementen.setShadowWidthRes(R.dimen.shadow_width);
            mSlidingLayerObjectsElementen.setShadowDrawable(R.drawable.sidebar_shadow);
        } else {
            mSlidingLayerObjectsElementen.setShadowWidth(0);
            mSlidingLayerObjectsElementen.setShadowDrawable(null);
        }

        // mShowOffset is false here, so the offset width is set to 0.
        if (mShowOffset) {
            mSlidingLayerObjectsElementen.setOffsetWidth(
                    activity.getResources().getDimensionPixelOffset(R.dimen.offset_width));
        } else {
            mSlidingLayerObjectsElementen.setOffsetWidth(0);
        }

        // Must be found before addNeededFields, because showCurrentList calls setVisibility and
        // removeAllViews on it.
        container = mSlidingLayerObjectsElementen.findViewById(R.id.container);


        // Fills the RecyclerView once at construction time.
        addNeededFields();
    }

    /**
     * Switches the panel to pick mode and rebuilds the container from scratch. closeLayerOnSelect
     * chooses what a tap does: false adds the object to the work order and returns to the current
     * list, true hands it to the fragment. fetchIfEmpty starts a GetObjects download when no
     * object passes the filters.
     */
    public void showListToAdd(boolean closeLayerOnSelect, boolean fetchIfEmpty) {
        slidingLayerObjectsView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        // Inflate the "Add new object" button view
        View addButtonView = fragment.getLayoutInflater().inflate(R.layout.obj_add_button, null, false);
        // The button is found even when its view is not added to the container below.
        Button newObjectButton = addButtonView.findViewById(R.id.btnNewObject);

        // Clears the previous header and list, so repeated calls do not stack views.
        container.removeAllViews();

        // The button view is added only when a debtor number exists. The click handler checks
        // again at click time, because the work order's getKlant can change while the panel is
        // shown.
        if (MainActivity.edit.getKlant() != null) {
            if (MainActivity.edit.getKlant().getDebtorno() != null) {
                container.addView(addButtonView);
            }

            // Opens NewObjectFragment. The object it creates comes back through the
            // WorkorderObject event handler, which stores it and rebuilds this list.
            newObjectButton.setOnClickListener(v -> {
                if (MainActivity.edit.getKlant() != null && MainActivity.edit.getKlant().getDebtorno() != null) {
                    NewObjectFragment
                            .newInstance("Some Title")
                            .show(fragment.getFragmentManager(), "new_object");
                } else {
                    ToastHelper.makeText(activity, activity.getString(R.string.no_customer_selected)).show();
                }
            });
        }


        // List of objects to choose from
        list = new ListView(fragment.getContext());

        // Inflate the header view
        View headerView = fragment.getLayoutInflater().inflate(R.layout.object_search_header, null, false);

        // Header title
        TextView headerTitle = headerView.findViewById(R.id.extraElementTitel);
        // The search header is built anew each time, so any text typed earlier is gone after a
        // rebuild.
        headerTitle.setText(fragment.getString(R.string.object_search_title));

        // Text field on header view
        EditText textField = headerView.findViewById(R.id.extraElementEditText);

        // Attach listener to text field
        textField.addTextChangedListener(new ObjectSearchListener(list));

        // Clear search text
        headerView.findViewById(R.id.buttonClearTitle).setOnClickListener(new SearchClearClickListener(headerView.findViewById(R.id.extraElementEditText)));

        // A failure while setting up the filter button or badge is only printed. The header and
        // list are still added.
        try {
            buttonToggleFilter = headerView.findViewById(R.id.buttonToggleFilter);
            buttonToggleFilter.setOnClickListener(new ToggleFilterListener());

            badge = new BadgeView(activity, buttonToggleFilter);

            setObjectFilterBadge();
        } catch (Exception e) {
            e.printStackTrace();
        }

        container.addView(headerView);
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setBackgroundColor(Color.WHITE);

        try {
            // The same debtor number is passed as both the debtor and the project value, and there
            // is no search text, so only the saved filters narrow the list.
            List<WorkorderObject> filteredObjects = filterObjects(activity,rawObjects, MainActivity.edit.getKlant().getDebtorno(),
                    MainActivity.edit.getKlant().getDebtorno(), null);

            // The fetch starts only when the caller asks for it and nothing passed the filters.
            // Its completion event then rebuilds this list with fetchIfEmpty false.
            if (fetchIfEmpty && filteredObjects.size() == 0) {
                new GetObjects(container.getContext(), true, false)
                        .execute("debtor", MainActivity.edit.getKlant().getDebtorno());
            }

            // If filtering threw, for example with no getKlant value, this is skipped and the list
            // is left without an adapter.
            objectsAdapter = new SubObjectsAdapter(fragment.getContext(), filteredObjects);
            list.setAdapter(objectsAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // This choice is made once per rebuild. Every row in this list uses the same tap
        // behaviour.
        if (!closeLayerOnSelect) {
            // Adds the code to the work order's object list and switches back to the current list.
            // Exceptions are swallowed, so a failed tap just does nothing.
            list.setOnItemClickListener((adapterView, view, i, l) -> {
                try {
                    WorkorderObject selectedObject = (WorkorderObject) adapterView.getItemAtPosition(i);
                    MainActivity.edit.getWorkObjects().add(selectedObject.getObjCode());

                    showCurrentList();
                } catch (Exception ee){

                }
            });
        } else {
            // The fragment receives the object itself; what it does with it, such as closing the
            // layer, is left to it.
            list.setOnItemClickListener((adapterView, view, i, l) -> {
                try {
                    WorkorderObject selectedObject = (WorkorderObject) adapterView.getItemAtPosition(i);
                    fragment.closeObjectLayerAfterSelection(selectedObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        container.addView(list);
    }

    /**
     * Shows the number of active saved object filters on the filter button and hides the badge
     * when there are none. Example: three active filters show "3". Any exception is swallowed,
     * leaving the badge as it was.
     */
    public void setObjectFilterBadge() {
        // Created lazily, because this can be called before showListToAdd has made the badge.
        if (badge == null){
            badge = new BadgeView(activity, buttonToggleFilter);
        }

        try {
            int totalActiveFilters = Helper.getObjectFilterValueCount(activity);

            // The count is read from Helper each time, so the badge follows filter changes made in
            // the dialog.
            if (totalActiveFilters > 0) {
                badge.setText(Integer.toString(totalActiveFilters));

                if (!badge.isShown()) {
                    badge.show();
                }
            } else {
                if (badge.isShown()) {
                    badge.hide();
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Asks for confirmation on a long press, then removes the given form from the work order's
     * form list and refreshes the current list.
     */
    public class NewFormOnLongClickListener implements View.OnLongClickListener {
        CustomForm form;

        public NewFormOnLongClickListener(CustomForm form) {
            this.form = form;
        }

        @Override
        public boolean onLongClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.form_popup_delete_title));

            // Not cancelable, so the back key and outside taps do not dismiss it. Only one of the
            // two buttons closes it.
            builder.setMessage(activity.getString(R.string.form_popup_delete_text))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.form_popup_delete_button_confirm), (dialogInterface, i) -> {
                        try {
                            // Removal matches the form through List.remove(Object), so it relies
                            // on the form's equals. Exceptions are swallowed and the list is not
                            // refreshed then.
                            MainActivity.edit.getWORKSHEET_FORM().remove(form);
                            showCurrentList();
                        } catch (Exception ex) {

                        }
                    })
                    .setNegativeButton(activity.getString(R.string.form_popup_delete_button_cancel), (dialog, i) -> {
                        try {
                            dialog.dismiss();
                        } catch (Exception ee) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    }

    /**
     * Clears the search field it was given; the field's TextWatcher then refilters the list.
     */
    public class SearchClearClickListener implements View.OnClickListener {
        private final EditText textField;

        public SearchClearClickListener(EditText textField) {
            this.textField = textField;
        }

        @Override
        public void onClick(View view) {
            // Setting "" fires ObjectSearchListener.afterTextChanged, and an empty filter text
            // keeps all objects that pass the saved filters.
            textField.setText("");
        }
    }

    /**
     * Opens the object filter dialog, and reapplies the filters when it is dismissed.
     */
    public class ToggleFilterListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ObjectFilterDialog dialog = ObjectFilterDialog.newInstance();
            dialog.show(activity.getSupportFragmentManager(), "FilterDialog");
            // show commits the fragment transaction later. Running the pending transactions now
            // creates the dialog, so getDialog on the next line does not return null.
            activity.getSupportFragmentManager().executePendingTransactions();

            // After the filter dialog closes, the badge and list are refreshed with the new filter
            // values. The current search text is applied again.
            dialog.getDialog().setOnDismissListener(dialogInterface -> {
                // Replacing the dialog's dismiss listener stops the DialogFragment from being
                // notified, so the fragment is dismissed here. The state-loss variant avoids an
                // exception if the activity state was already saved.
                dialog.dismissAllowingStateLoss();

                setObjectFilterBadge();

                // Reads the text currently in the search header, so the rebuilt list keeps both
                // the new saved filters and the typed search.
                EditText searchField = container.findViewById(R.id.extraElementEditText);
                String searchText = searchField != null ? searchField.getText().toString() : null;

                // A new adapter is built from the current cache; unlike the search listener, an
                // exception here is not caught.
                List<WorkorderObject> filteredObjects = filterObjects(activity,rawObjects, MainActivity.edit.getKlant().getDebtorno(),
                        MainActivity.edit.getKlant().getDebtorno(), searchText);

                list.setAdapter(new SubObjectsAdapter(fragment.getContext(), filteredObjects));
            });

        }
    }

    /**
     * Refilters the pick list on every edit of the search field, using the saved filters plus the
     * typed text. Only afterTextChanged does work; the other two callbacks are left empty.
     */
    public class ObjectSearchListener implements TextWatcher {
        private final ListView listView;

        public ObjectSearchListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Make a new adapter with filtered objects
            try {
                // Each change builds a new adapter from the whole cache, not from the previous
                // result. Deleting characters therefore widens the list again. If filtering
                // throws, the old adapter stays.
                List<WorkorderObject> filteredObjects = filterObjects(activity,rawObjects, MainActivity.edit.getKlant().getDebtorno(),
                        MainActivity.edit.getKlant().getDebtorno(), s.toString());
                listView.setAdapter(new SubObjectsAdapter(fragment.getContext(), filteredObjects));
            } catch (Exception e) {

            }

        }
    }

    /*
     * Add basic fields to the side drawer layout
     */
    public void addNeededFields() {
        // Called once from initExtraElementenLayer, after the container and RecyclerView exist, to
        // fill the panel in list mode.
        showCurrentList();
    }
}
