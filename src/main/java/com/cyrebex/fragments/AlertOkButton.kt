/*
 * Supplies an Anko alert-builder block that adds an OK positive button, which closes the dialog
 * through DismissDialog.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object AlertOkButton : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.apply {
            positiveButton(android.R.string.ok, DismissDialog)
        }
    }
}
