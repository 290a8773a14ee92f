/*
 * Shows a fullscreen two-column grid for browsing the category tree in the wba_cat_category table,
 * starting from the rows whose cat_cat_code is empty. Tapping a category pushes its code onto
 * selectedCatCode and reloads the grid with that category's children, while the toolbar's
 * backspace item climbs one level. The label shows the path as a breadcrumb and keeps the deepest
 * code in its tag. The view-products button stores that tag through Helper, notifies the target
 * fragment and closes.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyrebex.R;
import com.cyrebex.adapters.CategoriesAdapter;
import com.cyrebex.custom.EmptyRecyclerView;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.OnCategoriesSelectedListener;
import com.cyrebex.fragments.flowsteps.interfaces.OnCategorySelected;
import com.cyrebex.objects.Category;

import java.util.ArrayList;

public class SelectCategoriesFragment extends DialogFragment implements OnCategorySelected {
    private OnCategoriesSelectedListener callback;
    /**
     * Static, so the path is shared by every instance, and onCreateDialog resets it to an empty
     * list each time. The last element is the category whose children are shown.
     */
    public static ArrayList<String> selectedCatCode;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.recycler_view) EmptyRecyclerView mRecyclerView;
    @BindView(R.id.text_view_selected_category) TextView textViewSelectedCategory;
    @BindView(R.id.button_view_products) Button buttonViewProducts;
    @BindView(R.id.close_category_dialog_btn) ImageView closeCategoryDialogBtn;
    @BindView(R.id.empty_placeholder) CardView emptyPlaceHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        try {
            // A target that does not implement OnCategoriesSelectedListener fails here. A missing
            // target leaves callback null and only fails when the view-products button is pressed.
            callback = (OnCategoriesSelectedListener) getTargetFragment();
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
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        selectedCatCode = new ArrayList<>();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_categories, null, false);
        ButterKnife.bind(this, view);
        // The layout starts with SelectMaterialCategoriesDialog's label and button: this dialog shows its own instead.
        for (int id : new int[]{R.id.textViewSelectedCategory, R.id.buttonViewProducts}) view.findViewById(id).setVisibility(View.GONE);
        for (View own : new View[]{textViewSelectedCategory, buttonViewProducts, closeCategoryDialogBtn}) own.setVisibility(View.VISIBLE);

        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { getDialog().dismiss(); }});

        toolbar.inflateMenu(R.menu.menu_cyrebex_materiaal_categories);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_backspace_category);
        // selectedCatCode was just reset to empty, so the backspace item starts hidden;
        // loadCategoryAdapter updates it on every level change.
        item.setVisible(selectedCatCode != null && selectedCatCode.size() > 0);

        toolbar.setOnMenuItemClickListener(menuItem -> {
            if(menuItem.getItemId() == R.id.action_backspace_category){
                // Passing null means go up one level; exceptions from that step are swallowed.
                try{ loadCategoryAdapter(null); } catch (Exception e){ }
            }
            return true;
        });

        mRecyclerView.setEmptyView(emptyPlaceHolder);
        // Returning false leaves every touch unconsumed, so the recycler view still handles it
        // itself.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { return false; }
        });

        buttonViewProducts.setOnClickListener(new View.OnClickListener() {
            // The label's tag holds the deepest selected code, or null at the top level, and that
            // value is stored before the target fragment is told.
            @Override public void onClick(View v) {
                //stores the selected category
                Helper.setSelectedCategory(getContext(), (String)textViewSelectedCategory.getTag());

                //calls the callback method in the target fragment
                callback.onCategoriesSelected();

                // Close the dialog
                getDialog().dismiss();
            }
        });

        closeCategoryDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Close the dialog
                getDialog().dismiss();
            }
        });

        SQLiteDatabase mDb = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();
        // The initial grid lists only top-level categories, whose cat_cat_code is the empty
        // string; the adapter receives this fragment as its OnCategorySelected.
        CategoriesAdapter adapter = new CategoriesAdapter(getContext(), mDb.rawQuery("SELECT * FROM wba_cat_category WHERE cat_cat_code = '';", null), this);

        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(manager);
        // The decoration gets the same column count, 2, as the layout manager, plus 10dp of
        // spacing converted to pixels.
        mRecyclerView.addItemDecoration(new CategoriesAdapter.GridSpacingItemDecoration(2, dpToPx(10), true));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        //noinspection deprecation
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        return new AlertDialog.Builder(getActivity(), R.style.AppThemeBlackNoTitleBarFullscreen).setView(view).create();
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display; for example, 10
     * dp at density 2.0 gives 20 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void setOnCategorySelectedListener(View holder, Category category) {
        // Each bound category view gets its own listener that descends into that category when
        // tapped.
        holder.setOnClickListener( new OnCategoryClickListener(category) );
    }

    public class OnCategoryClickListener implements View.OnClickListener {
        Category category;
        public OnCategoryClickListener(Category category) { this.category = category; }
        @Override public void onClick(View view) { loadCategoryAdapter( category.getCat_code() ); }
    }

    /**
     * A non-null code descends one level by appending to the path, and null climbs one level.
     * Climbing from [A, B] drops B and reloads A's children. Climbing from [A] empties the path
     * and reloads the top level using the code ''. Null comes only from the backspace item, which
     * is visible only while the path is non-empty.
     */
    public void loadCategoryAdapter(String catCode){
        if(catCode == null) {
            if (selectedCatCode.size() == 1) {
                selectedCatCode = new ArrayList<>();
                catCode = "";
            } else {
                selectedCatCode.remove(selectedCatCode.size() - 1);
                catCode = selectedCatCode.get(selectedCatCode.size() - 1);
            }
        }else{ selectedCatCode.add(catCode); }

        if(catCode == null || catCode.isEmpty()) {
            textViewSelectedCategory.setText("");
            textViewSelectedCategory.setTag(null);
        }else {
            Category category = DatabaseHelper.Companion.getCategory(getContext(), catCode);
            textViewSelectedCategory.setText("");
            // The tag carries the deepest code for the view-products button, while the text is
            // replaced below by the whole path.
            textViewSelectedCategory.setTag(category.getCat_code());

            String categories = "";
            for (String selectedCode : selectedCatCode) {
                Category selCategory = DatabaseHelper.Companion.getCategory(getContext(), selectedCode);
                // Builds a breadcrumb such as "A > B > ". The substring below trims the final three
                // characters, leaving "A > B".
                categories += selCategory.getCat_name() + " > ";
            }
            categories = categories.substring(0, categories.length() - 3);
            textViewSelectedCategory.setText(categories);
        }

        String query = "SELECT * FROM wba_cat_category WHERE cat_cat_code = ?;";
        SQLiteDatabase mDb = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();
        // catCode is now either the empty string for the top level or the deepest path code;
        // passing it as a bound argument keeps it out of the SQL text.
        Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(catCode)});

        ((CategoriesAdapter)mRecyclerView.getAdapter()).swapCursor(cursor);

        // Recomputed after every change, so the backspace item appears once a level is selected
        // and hides again at the top level.
        MenuItem item = toolbar.getMenu().findItem(R.id.action_backspace_category);
        item.setVisible(selectedCatCode != null && selectedCatCode.size() > 0);
    }
}
