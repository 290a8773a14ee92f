// Stand-in for Anko (org.jetbrains.anko.support.v4), written from the app's calls; takes androidx Fragments.
package org.jetbrains.anko.support.v4

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert

fun Fragment.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog> = requireActivity().alert(message, title, init)
