/*
 * Wraps a lambda in the matching Safe*ClickListener and installs it as the click listener of a
 * view, the item listener of an adapter view or the menu listener of a toolbar, replacing whatever
 * was set before.
 */
package com.cyrebex.extensions

import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.Toolbar
import com.cyrebex.custom.SafeClickListener
import com.cyrebex.custom.SafeItemClickListener
import com.cyrebex.custom.SafeMenuClickListener

/** Click listeners that ignore a repeated tap within a second (see the Safe*ClickListener classes). */
fun View.setSafeOnClickListener(block: (View) -> Unit) {
    setOnClickListener(SafeClickListener(onSafeCLick = block))
}

fun AdapterView<*>.setSafeItemOnClickListener(block: (parent: AdapterView<*>, view: View, position: Int, id: Long) -> Unit) {
    onItemClickListener = SafeItemClickListener(onSafeCLick = block)
}

fun Toolbar.setSafeMenuOnClickListener(block: (MenuItem) -> Unit) {
    setOnMenuItemClickListener(SafeMenuClickListener(onSafeCLick = block))
}
