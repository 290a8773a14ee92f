package com.cyrebex.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.cyrebex.R
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener

/**
 * Bottom sheet with the ad hoc search radius (5 to 100 km, or unlimited when MAP_MAX_RADIUS is 0 or
 * absent; larger steps than the first one covering the maximum are left out). The choice is stored
 * as the ad hoc radius filter and sent to the host as the number of km or the "unlimited" label.
 */
class SelectDistanceFilterDialog : RoundedBottomSheetDialogFragment() {

    private var listener: OnFilterSelectedListener? = null

    interface OnFilterSelectedListener {
        fun onFilterSelectedListener(result: String)
        fun clearDistanceFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_select_distance_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val unlimited = getString(R.string.unlimited)
        val max = Helper.getTabletSetting(requireContext(), "MAP_MAX_RADIUS")?.toIntOrNull() ?: 0
        val steps = listOf(5, 10, 20, 50, 100)
        val firstCovering = steps.firstOrNull { it >= max } ?: steps.last()
        val values = ArrayList<String>()
        steps.filter { max == 0 || it <= firstCovering }.forEach { values.add(it.toString()) }
        if (max == 0) values.add(unlimited)
        val labels = values.map { if (it == unlimited) it else it + "km" }

        val list = view.findViewById<ListView>(R.id.distanceFilterList)
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, labels)
        val saved = arguments?.getString("savedRadius") ?: ""
        if (values.indexOf(saved) >= 0) list.setItemChecked(values.indexOf(saved), true)

        list.setOnItemClickListener { _, _, position, _ ->
            Helper.setAdhocRadiusFilter(requireContext(), values[position])
            listener?.onFilterSelectedListener(values[position])
            dismiss()
        }
        view.findViewById<Button>(R.id.clearDistanceFilter).setSafeOnClickListener {
            Helper.setAdhocRadiusFilter(requireContext(), "")
            listener?.clearDistanceFilter()
            listener?.onFilterSelectedListener(unlimited)
            dismiss()
        }
    }

    /**
     * The host activity must implement OnFilterSelectedListener; any other host throws here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is OnFilterSelectedListener) {
            throw RuntimeException("$context must implement OnFilterSelectedListener")
        }
        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
