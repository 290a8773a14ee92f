/*
 * Single-method callback that receives the selected Material object.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

import com.cyrebex.objects.Material;

public interface OnMaterialSelectedListener {
    public void onMaterialSelected(Material material);
}
