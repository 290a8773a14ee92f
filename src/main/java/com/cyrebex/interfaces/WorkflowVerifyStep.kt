/*
 * Single check that a workflow step implements, returning a Boolean verdict to its caller.
 */
package com.cyrebex.interfaces

interface WorkflowVerifyStep {
    fun verifyStep(): Boolean
}
