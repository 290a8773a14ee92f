/*
 * Target fragment of ProjectsDialog: it gets the project number and external number first, then
 * setProjectDescriptions.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

public interface ProjectSelectedCallback {
    void setProjectNumberFields(String nr, String externNr);
    void setProjectDescriptions();
}
