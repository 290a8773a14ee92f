/*
 * Shows a worksheet's materials in a full-screen dialog with no title. setWorksheet must be called
 * before the view is created, or the list and total bar are skipped. The host activity must be a
 * MainActivity. Rows open MaterialDetailsActivity only while the worksheet's status is not one of
 * the four listed statuses. The total bar shows the worksheet's materialTotalPrice rounded to two
 * decimals. It is hidden when prices are turned off or the total is zero.
 */
package com.cyrebex.fragments.flowsteps.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MaterialDetailsActivity
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.MaterialsAdapter
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Worksheet
import java.io.Serializable

class MaterialsOverviewDialog : DialogFragment() {

    /**
     * Given through setWorksheet; while null, onViewCreated shows neither the list nor the total.
     */
    internal var edit: Worksheet? = null
    internal var mContext: Activity? = null
    lateinit var mActivity: MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        mContext = activity
        // The cast throws a ClassCastException if the dialog is shown from any other activity.
        mActivity = activity as MainActivity;
    }

    fun setWorksheet(worksheet: Worksheet) {
        this.edit = worksheet
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }


    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window exists by then; this makes the full-screen
        // style fill the screen.
        dialog?.let { it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_material, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        edit?.let {
            // Shows the empty-state layout when the worksheet has no materials, and hides it
            // otherwise.
            if (it.materials!!.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.materialEmptyView).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.materialEmptyView).visibility = View.GONE
            }


            initMaterialList(it.materials)
            initMaterialTotalBar()
        }

        requireView().findViewById<TextView>(R.id.materialBackBtn).setSafeOnClickListener {
            dismiss()
        }
    }

    private fun initMaterialList(materialList: List<MaterialListItem>) {
        val adapter = MaterialsAdapter(context!!, materialList, false)

        requireView().findViewById<ListView>(R.id.materialOverviewList).adapter = adapter

        // Rows stay clickable only for statuses outside the same four listed in the work-finished
        // step.
        if (edit != null && edit!!.status != "Verzonden" && edit!!.status != "Compleet" && edit!!.status != "Nog te verzenden" && edit!!.status != "Afgehandeld") {
            requireView().findViewById<ListView>(R.id.materialOverviewList).setOnItemClickListener { parent, view, position, id ->
                val item = requireView().findViewById<ListView>(R.id.materialOverviewList).getItemAtPosition(position) as MaterialListItem
                val intent = Intent(context, MaterialDetailsActivity::class.java)
                // The cast to Serializable throws unless MaterialListItem implements it; the
                // details screen gets the row under "selectedMaterial".
                intent.putExtra("selectedMaterial", item as Serializable)
                startActivity(intent)
            }
        }
    }

    private fun initMaterialTotalBar() {
        var radiusTotalPrices = 0.0
        // The total comes from the worksheet's materialTotalPrice and is only read when there is
        // at least one material; otherwise it stays 0.0.
        if (edit != null && edit!!.materials!!.size > 0) {
            for (i in 0 until edit!!.materials!!.size) {
                radiusTotalPrices = edit!!.materialTotalPrice
            }
        }

        // A missing "SHOW_PRICES" setting (null) keeps prices visible; only a stored value other
        // than "1" hides the bar.
        if (Helper.getTabletSetting(context, "SHOW_PRICES") != null && Helper.getTabletSetting(context, "SHOW_PRICES") != "1") {
            requireView().findViewById<LinearLayout>(R.id.totalContainer).visibility = View.GONE
        } else if (radiusTotalPrices == 0.0) {
            requireView().findViewById<LinearLayout>(R.id.totalContainer).visibility = View.GONE
        } else {
            // Rounds to two decimals, for example 12.345 → Math.round(1234.5) = 1235 → 12.35.
            val round = Math.round(radiusTotalPrices * 100) / 100.0
            requireView().findViewById<TextView>(R.id.materialTotal).text = "$round"
            requireView().findViewById<LinearLayout>(R.id.totalContainer).visibility = View.VISIBLE
        }
    }

}
