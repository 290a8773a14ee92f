/*
 * Immutable value holding a secondary menu entry's icon, name and extra text.
 */
package com.cyrebex.data

data class SecondaryMenuItem(val icon: Int,val name: String,val extra : String)
