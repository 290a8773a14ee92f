/*
 * Callback with no parameters, called when categories are selected; it carries no data.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

public interface OnCategoriesSelectedListener {
    void onCategoriesSelected();
}
