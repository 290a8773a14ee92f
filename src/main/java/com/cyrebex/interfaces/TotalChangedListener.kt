/*
 * Callback with no arguments, fired when a total changes; it carries no value.
 */
package com.cyrebex.interfaces

interface TotalChangedListener {
    fun onChange()
}
