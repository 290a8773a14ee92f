/*
 * Declares a DialogFragment subclass with no behaviour beyond the framework defaults.
 */
package com.cyrebex.fragments

import androidx.fragment.app.DialogFragment

class AddObjectToFormTitleDialog: DialogFragment() {
}
