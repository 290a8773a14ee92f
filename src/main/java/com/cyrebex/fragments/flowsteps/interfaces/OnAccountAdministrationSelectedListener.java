/*
 * Single-method callback that receives the selected AccountAdministration.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

import com.cyrebex.objects.AccountAdministration;

public interface OnAccountAdministrationSelectedListener {
    void onAdministrationSelected(AccountAdministration administration);
}
