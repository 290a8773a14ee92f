/*
 * Opens turn-by-turn navigation to the worksheet customer's latitude and longitude by sending an
 * ACTION_VIEW intent with a google.navigation URI. For example, 52.1 and 5.2 give
 * "google.navigation:q=52.1,5.2". It needs the fragment to still be attached, because activity is
 * read with !!.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.cyrebex.objects.Worksheet

/**
 * Listener that starts navigation to the coordinates of the customer of the worksheet.
 */
class NavigateToClickListener(private val worksheet: Worksheet, private val geschiedenisView: GeschiedenisView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        val lat = worksheet.klant.latitude
        val lng = worksheet.klant.longitude
        val coordinate = "$lat,$lng"
        val gmmIntentUri = Uri.parse("google.navigation:q=$coordinate")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        geschiedenisView.activity!!.startActivity(mapIntent)
    }
}
