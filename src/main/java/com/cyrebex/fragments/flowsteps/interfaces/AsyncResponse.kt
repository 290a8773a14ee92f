package com.cyrebex.fragments.flowsteps.interfaces

/**
 * Callback that receives the output of a finished async process
 */
interface AsyncResponse {
    /**
     * Receives the output string once the async process has finished.
     */
    fun processFinish(output: String?)
}
