/*
 * Names a free field; isRequired is a String, not a Boolean.
 */
package com.cyrebex.objects

data class WorkflowFreeField(
        val freeFieldName : String,
        val isRequired : String
)
