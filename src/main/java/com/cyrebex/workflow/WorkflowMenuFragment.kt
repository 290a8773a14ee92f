/*
 * Declares the empty class WorkflowMenuFragment, which has no members or behavior.
 */
package com.cyrebex.workflow

class WorkflowMenuFragment
