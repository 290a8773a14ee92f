package com.cyrebex.fragments.flowsteps.interfaces;

/**
 * Saves the work order with the given status; changePage is passed on to the implementation.
 */
public interface SaveWorkOrderCallback {
    void cyrebexBewaren(String status, boolean changePage);
    void toastMailSend();
}
