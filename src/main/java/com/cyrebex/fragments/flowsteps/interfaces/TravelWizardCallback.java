/*
 * Callback that receives the two time strings vrTime and naTime for the travel values.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

public interface TravelWizardCallback {
    void setReisTijdValues(String vrTime, String naTime);
}
