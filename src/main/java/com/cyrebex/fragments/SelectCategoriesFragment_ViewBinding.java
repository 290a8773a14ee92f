/*
 * Binds SelectCategoriesFragment's six view fields to views in an inflated layout, which
 * ButterKnife.bind does for that fragment, and clears them again. The constructor fills every
 * field from the source view, and unbind sets them all to null.
 */
package com.cyrebex.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;
import com.cyrebex.custom.EmptyRecyclerView;

public class SelectCategoriesFragment_ViewBinding implements Unbinder {
    private SelectCategoriesFragment target;

    public SelectCategoriesFragment_ViewBinding(SelectCategoriesFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is absent from the layout or the view has
        // another type; the quoted field name goes into that error message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", EmptyRecyclerView.class);
        target.textViewSelectedCategory = Utils.findRequiredViewAsType(source, R.id.text_view_selected_category, "field 'textViewSelectedCategory'", TextView.class);
        target.buttonViewProducts = Utils.findRequiredViewAsType(source, R.id.button_view_products, "field 'buttonViewProducts'", Button.class);
        target.closeCategoryDialogBtn = Utils.findRequiredViewAsType(source, R.id.close_category_dialog_btn, "field 'closeCategoryDialogBtn'", ImageView.class);
        target.emptyPlaceHolder = Utils.findRequiredViewAsType(source, R.id.empty_placeholder, "field 'emptyPlaceHolder'", CardView.class);
    }

    @Override
    public void unbind() {
        SelectCategoriesFragment target = this.target;
        // A binding can be cleared only once: target becomes null before the fields do, so a
        // second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.mRecyclerView = null;
        target.textViewSelectedCategory = null;
        target.buttonViewProducts = null;
        target.closeCategoryDialogBtn = null;
        target.emptyPlaceHolder = null;
    }
}
