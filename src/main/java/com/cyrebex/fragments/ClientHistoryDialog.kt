/*
 * Shows a customer's history, or the history of one of its addresses, in a bottom sheet.
 * onCreateDialog makes the sheet open fully expanded and fixed in place. onViewCreated reads the
 * customer, the fromAddress flag and an optional address code from the arguments, then picks one
 * of two init paths. Both paths build a type list, show a type spinner only when that list has
 * more than one entry, and start GetHistoryClient for the first type. Only the address path passes
 * the address code.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cyrebex.R
import com.cyrebex.asynctasks.GetHistoryClient
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient

class ClientHistoryDialog:RoundedBottomSheetDialogFragment() {
    private var selectedClient: CustomerClient? = null
    private var fromAddress:Boolean = false
    /**
     * This keeps its default unless the arguments carry an address code.
     */
    private var addressCode:String = ""
    private var activeFilter:Boolean = false
    private var fromContactPerson:Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_client_history, container, false)
        // Lets the soft keyboard resize the window instead of covering the sheet.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet's container can be looked up once the dialog is shown, so the behavior is
        // configured in the show listener.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            // design_bottom_sheet is the Material container that holds this fragment's view, and
            // its BottomSheetBehavior controls the sheet.
            val bottomSheetInternal = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            // The sheet opens fully expanded, skips the collapsed state when hidden, and cannot be
            // dragged, so closeBtn is the shown way to close it.
            BottomSheetBehavior.from<View>(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from<View>(bottomSheetInternal).skipCollapsed = true
            BottomSheetBehavior.from<View>(bottomSheetInternal).isHideable = true
            BottomSheetBehavior.from<View>(bottomSheetInternal).isDraggable = false
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()

        // The selectedCustomer key must be set by the caller, because the non-null cast throws if
        // it is missing.
        selectedClient = args.getSerializable("selectedCustomer") as CustomerClient
        fromAddress = args.getBoolean("fromAddress")
        args.getString("addressCode")?.let {
            addressCode = it
        }

        if (fromAddress) {
            initAddressHistory(addressCode)
        } else {
            initHistory()
        }


        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setSafeOnClickListener {
            dismiss()
        }
    }

    private fun initHistory(){
        // Splitting a literal with no comma gives one entry, ["history_customer"], so the size is
        // 1 and the spinner branch below is skipped.
        val historyTypeList = "history_customer".split(",").toTypedArray()

        val translatedHistoryTypeList = getHistoryTypeTranslateList(historyTypeList)
        if (historyTypeList.size > 1) {
            val spinnerHistoryType = requireView().findViewById<Spinner>(R.id.spinnerHistoryType)
            spinnerHistoryType.visibility = View.VISIBLE
            // The labels keep the order of historyTypeList, so spinner position n matches entry n.
            val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_expandable_list_item_1, translatedHistoryTypeList)

            spinnerHistoryType.adapter = adapter
        }

        selectedClient?.let {
            val context = requireContext()
            val historyList = requireView().findViewById<ListView>(R.id.historyList)
            // Only the first type is loaded. trim drops the spaces that a list such as "a, b"
            // would leave after splitting.
            val type = historyTypeList[0].trim()
            // Nulls fill the unused filters, and debtorno must be non-null. The last argument is
            // empty here, while initAddressHistory passes its address code.
            GetHistoryClient(context, historyList, null, type, null, null, null, it.debtorno!!, "").execute()
        }
    }

    /**
     * Follows initHistory, but with the address type, and it hands addrCode to the loader.
     */
    private fun initAddressHistory(addrCode:String){
        val historyTypeList = "history_address".split(",").toTypedArray()

        val translatedHistoryTypeList = getHistoryTypeTranslateList(historyTypeList)
        if (historyTypeList.size > 1) {
            val spinnerHistoryType = requireView().findViewById<Spinner>(R.id.spinnerHistoryType)
            spinnerHistoryType.visibility = View.VISIBLE
            val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_expandable_list_item_1, translatedHistoryTypeList)

            spinnerHistoryType.adapter = adapter
        }

        selectedClient?.let {
            val context = requireContext()
            val historyList = requireView().findViewById<ListView>(R.id.historyList)
            val type = historyTypeList[0].trim()
            GetHistoryClient(context, historyList, null, type, null, null, null, it.debtorno!!, addrCode).execute()
        }
    }

    /**
     * The output keeps the input order, so each label lines up with its key.
     */
    private fun getHistoryTypeTranslateList(historyTypeList:Array<String>):List<String>{
        val list:ArrayList<String> = arrayListOf()

        for (item in historyTypeList){
            list.add(getTranslatedHistoryType(item))
        }

        return list
    }

    private fun getTranslatedHistoryType(item:String):String{
        // Keys are trimmed before matching, so " history_address" still maps to the address label.
        // Any key not listed gets the generic unknown label.
        return when (item.trim()) {
            "history_project" -> getString(R.string.project)
            "history_object" -> getString(R.string.opr_obj_code)
            "history_invoice" -> getString(R.string.opdrachtgever)
            "history_customer" -> getString(R.string.customer_relation)
            "history_external_project" -> getString(R.string.external_project)
            "history_address" -> getString(R.string.adres)
            else -> getString(R.string.cyrebex_unknown)
        }
    }
}
