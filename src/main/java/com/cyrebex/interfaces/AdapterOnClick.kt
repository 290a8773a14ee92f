/*
 * Single-method callback that lets a caller react when a WorkorderObject is clicked.
 */
package com.cyrebex.interfaces

import com.cyrebex.objects.WorkorderObject

interface AdapterOnClick {
    fun onClick(item: WorkorderObject)
}
