/*
 * Dialog button handler that starts turn-by-turn navigation to the stored street text by firing a
 * view intent from the history fragment.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

class NavigateClickListener(
    private val straat: String,
    private val geschiedenisView: GeschiedenisView
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val gmmIntentUri = Uri.parse("google.navigation:q=$straat")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        geschiedenisView.startActivity(mapIntent)
    }
}
