/*
 * Single-method callback that receives the MapItem that was clicked.
 */
package com.cyrebex.interfaces

import com.cyrebex.activities.MapItem

interface MapItemOnClick {
    fun onClick(item: MapItem)
}
