/*
 * Presents the account administrations from MainActivity.helper as a bottom sheet list and reports
 * the administrationId the user taps to the hosting context. The sheet then dismisses itself. The
 * host must implement OnAdministrationSelectedListener or onAttach throws, and the reference is
 * dropped on detach. The sheet opens fully expanded and can be swiped away without stopping at a
 * collapsed height. A tapped entry is also kept in selectedAdministration, which onClick reports
 * in the same way.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.AccountAdministration

class SelectAdministration : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    interface OnAdministrationSelectedListener {
        fun onAdministrationSelectedListener(administrationId: String)
    }
    private var onAdministrationSelectedListener: OnAdministrationSelectedListener? = null
    private var selectedAdministration: AccountAdministration? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_select_administration, container, false)
        // The dialog and its window are nullable here, so the soft-input mode is set only when
        // both exist; ADJUST_RESIZE resizes the sheet's window rather than letting the keyboard
        // cover it.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view only exists once the dialog is shown, so its behavior is configured in
        // the show listener.
        dialog.setOnShowListener { dialogInterface: DialogInterface? ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(bottomSheet).state =
                BottomSheetBehavior.STATE_EXPANDED
            // skipCollapsed makes a downward swipe go straight from expanded to hidden, and
            // isHideable allows that hidden state.
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdministrationList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time so later callbacks never need to check the host type.
        if (context !is OnAdministrationSelectedListener) {
            throw RuntimeException("$context must implement ItemClickListener")
        }
        onAdministrationSelectedListener = context
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so no selection is delivered to a context the fragment has left.
        onAdministrationSelectedListener = null
    }

    /**
     * Reports only when a selection exists and its id is non-null, but dismisses in every case.
     */
    override fun onClick(v: View?) {
        selectedAdministration?.administrationId?.let {
            onAdministrationSelectedListener?.onAdministrationSelectedListener(
                it
            )
        }
        dismiss()
    }

    private fun initAdministrationList() {
        // Skipped entirely when the fragment has no context, leaving the list empty.
        if(context != null) {
            val administrations = MainActivity.helper.getAccountAdministrations(context)

            // Labels are built at the same indices as the administrations, so a list position maps
            // back to its administration. For example, id 12 with company name Alpha gives "12
            // Alpha", and a null entry gives "null null".
            val administrationNames = arrayOfNulls<String>(administrations.size)
            for (i in 0 until administrations.size) {
                val administration = administrations[i]
                administrationNames[i] = administration?.administrationId.toString() + " " + administration?.administrationCompanyName
            }
            val arrayAdapter: ArrayAdapter<*> = ArrayAdapter<Any?>(
                requireContext(),
                android.R.layout.simple_list_item_1,
                administrationNames
            )
            requireView().findViewById<ListView>(R.id.administrationList).adapter = arrayAdapter

            // Fast scrolling turns on above 30 rows: 30 entries scroll normally, 31 show the
            // scroll thumb.
            if (requireView().findViewById<ListView>(R.id.administrationList).count > 30) {
                requireView().findViewById<ListView>(R.id.administrationList).isFastScrollEnabled = true
                requireView().findViewById<ListView>(R.id.administrationList).isFastScrollAlwaysVisible = true
            }

            requireView().findViewById<ListView>(R.id.administrationList).setOnItemClickListener { _: AdapterView<*>?, _: View?, which: Int, _: Long ->
                selectedAdministration = administrations[which]
                selectedAdministration?.administrationId?.let {
                    onAdministrationSelectedListener?.onAdministrationSelectedListener(
                        it
                    )
                }
                dismiss()
            }
        }
    }
}
