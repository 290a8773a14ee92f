/*
 * Callback that receives a Category together with the View it belongs to.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

import android.view.View;

import com.cyrebex.objects.Category;

public interface OnCategorySelected {
    void setOnCategorySelectedListener(View view, Category category);
}
