package com.cyrebex.fragments.flowsteps.interfaces;

/**
 * Saves the work order under a name; portal is passed on to the implementation.
 */
public interface SaveWorkOrderCallback {
    void cyrebexBewaren(String naam, boolean portal);
    void toastMailSend();
}
