/*
 * Completion callback that prints the output, which may be null, then runs the given finish
 * action.
 */
package com.cyrebex.fragments

import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse

class SyncAllFinishResponse(private val onFinish: () -> Unit) : AsyncResponse {
    override fun processFinish(output: String?) {
        print("GetFlows processFinish $output")
        onFinish()
    }
}
