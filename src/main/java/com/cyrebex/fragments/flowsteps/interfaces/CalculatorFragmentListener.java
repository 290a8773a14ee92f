/*
 * Callback that passes a material description with an id, or an id alone for setAantal, back to
 * the listener.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

public interface CalculatorFragmentListener {
    void setMaterialDescription(String description, String id);
    void setAantal(String id);
}
