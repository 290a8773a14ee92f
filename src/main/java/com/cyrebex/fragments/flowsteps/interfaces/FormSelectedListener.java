/*
 * Contract for a host that holds the selected CustomForm, builds it, adds needed fields and reacts
 * to a selection.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

import com.cyrebex.custom.CustomForm;

public interface FormSelectedListener {
    void addNeededFields();
    CustomForm getSelectedForm();
    void setSelectedForm(CustomForm form);
    void onFormSelectedListener();
    void buildForm(final CustomForm form);
}
