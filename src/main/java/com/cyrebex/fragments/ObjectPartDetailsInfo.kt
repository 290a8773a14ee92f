/*
 * Shows one ObjectPart, taken from the fragment arguments under "selectedItem", as read-only text.
 * It fills fixed fields, reformats its timestamps and appends a row for each non-empty free field
 * configured for "OBJECT_PART". onCreate reads the item and whether the host is a workflow
 * activity; onViewCreated then fills the views and wires an edit button that swaps in
 * ObjectPartDetailsEdit with the same item. The button's visibility is decided from
 * MainActivity.edit's status and the EDIT_OBJECTS_ENABLED tablet setting. Free field values come
 * from reflective calls to getValValue<order> getters, and row ids from reflection on R.id.
 */
package com.cyrebex.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Field
import com.cyrebex.objects.ObjectPart
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.text.ParseException
import java.text.SimpleDateFormat

class ObjectPartDetailsInfo : Fragment(), MultiPaneActivity.OnBackPressedListener {

	var isFlow = false
	var isMultiPane = false
	var selectedItem: ObjectPart? = null
	var negativeAllowed = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			if (it.getSerializable("selectedItem") != null)
				selectedItem = it.getSerializable("selectedItem") as ObjectPart?
		}
		// Decides which container the edit fragment replaces: object_root_frame inside workflow
		// activities, job_root_frame otherwise.
		isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_object_part_info, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initClickListener()

		initFreefields()

		if (selectedItem != null) {
			requireView().findViewById<TextView>(R.id.objectCode).text = selectedItem!!.oprObjCode
			requireView().findViewById<TextView>(R.id.objectPartCode).text =
				selectedItem!!.oprPrtCode
			requireView().findViewById<TextView>(R.id.objectPartSerial).text =
				selectedItem!!.oprSerialNumber
			requireView().findViewById<TextView>(R.id.objectPartAmount).text = selectedItem!!.oprAmount
			requireView().findViewById<TextView>(R.id.objectPartInstallationDate).text =
				getFormattedDate(selectedItem!!.oprTimestampInstallation)
			requireView().findViewById<TextView>(R.id.objectPartModifiedDate).text =
				getFormattedDate(selectedItem!!.oprTimestampMutate)
			requireView().findViewById<TextView>(R.id.objectPartWarrantyMonths).text =
				selectedItem!!.oprWarrantyMonths
			requireView().findViewById<TextView>(R.id.objectPartWarrantyDate).text =
				getFormattedDate(selectedItem!!.oprTimestampWarrantyExpires)
			requireView().findViewById<TextView>(R.id.objectPartCreationDate).text =
				getFormattedDate(selectedItem!!.oprTimestampCreate)
		}

		val bundle = Bundle()
		// Built before the listener so the edit fragment receives the same item, which may be
		// null.
		bundle.putSerializable("selectedItem", selectedItem)

		requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).setSafeOnClickListener {
			val fragment: Fragment = ObjectPartDetailsEdit()
			if (isFlow) {
				fragment.arguments = bundle
				activity!!.supportFragmentManager.beginTransaction()
					.replace(R.id.object_root_frame, fragment, "findThisFragment")
					.addToBackStack(null)
					.commit()
			} else {
				fragment.arguments = bundle
				activity!!.supportFragmentManager.beginTransaction()
					.replace(R.id.job_root_frame, fragment, "findThisFragment")
					.addToBackStack(null)
					.commit()
			}
		}

		// Without MainActivity.edit the host is finished and the visibility rules and isMultiPane
		// below are skipped; the edit listener is already attached by then.
		if (MainActivity.edit == null) {
			activity?.finish()
			return
		}

		val status = MainActivity.edit.status
		// Any of these four status strings hides the edit button.
		if (status == "Verzonden" || status == "Compleet" || status == "Nog te verzenden" || status == "Afgehandeld") {
			requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).visibility = View.GONE
		}

		// When the setting exists it overrides the status rule: "1" shows the button even for
		// those statuses, and any other value hides it. When the setting is absent, the status
		// rule stands.
		if (Helper.getTabletSetting(context, "EDIT_OBJECTS_ENABLED") != null) {
			if (Helper.getTabletSetting(context, "EDIT_OBJECTS_ENABLED") != null && Helper.getTabletSetting(context, "EDIT_OBJECTS_ENABLED") == "1") {
				requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).visibility = View.VISIBLE
			} else {
				requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).visibility = View.GONE
			}
		}

		// Stays false when the early return above was taken.
		isMultiPane = activity is MultiPaneActivity
	}

	private fun initClickListener() {
		requireView().findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
			activity?.onBackPressed()
		}
	}

	private fun initFreefields() {
		val freefields = Helper.getFieldsForType(context, "OBJECT_PART")

		try {
			// One exception, such as a missing getter for a field's order or a null selectedItem,
			// ends the whole loop; rows added before it stay visible.
			for (field in freefields) {
				// Each free field value is read through the getValValue<order> getter of ObjectPart
				val value = ObjectPart::class.java.getMethod("getValValue" + field.order)
					.invoke(selectedItem)
				// Non-String results count as absent, so only a non-empty string adds a row.
				val finalValue = if (value is String) value else null
				if (finalValue != null && finalValue != "") {
					// The id resolved by getResId is passed along, but addFreefieldDetail does not
					// set it on the row.
					requireView().findViewById<LinearLayout>(R.id.objectFreefields)
						.addView(
							addFreefieldDetail(
								requireView(),
								field.name,
								getResId("val_value_" + field.order, R.id::class.java),
								finalValue,
								field.type,
								field.values
							)
						)
				}
			}
		} catch (e: Exception) {
			Log.d("ObjPartError", e.message.toString())
		}
	}

	private fun addFreefieldDetail(
		container: View,
		title: String?,
		id: Int,
		value: String?,
		type: String?,
		values: String?
	): View {
		// The row is inflated without a parent and is attached later by the caller's addView.
		val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(R.layout.object_freefield_details_row, null)
		val titleTv: TextView = view.findViewById(R.id.objectFreeFieldTitle)
		val valueTv: TextView = view.findViewById(R.id.objectFreeField)

		titleTv.text = title
		// For CHECKBOX fields, "1" shows the yes string; any other value, null included, shows the
		// no string.
		if (type == "CHECKBOX") {
			valueTv.text =
				if (value == "1") resources.getString(R.string.provider_settings_yes) else resources.getString(
					R.string.provider_settings_no
				)
		} else {
			valueTv.text = value
		}

		return view
	}

	/**
	 * Always returns false to MultiPaneActivity's listener; this fragment does nothing of its own
	 * on back.
	 */
	override fun onBackPressed(): Boolean {
		return false
	}

	/**
	 * Reads the static int field named resName from class c, so "val_value_3" with R.id yields
	 * R.id.val_value_3. A null name or a missing field is caught and gives -1.
	 */
	fun getResId(resName: String?, c: Class<*>): Int {
		return try {
			val idField = resName?.let { c.getDeclaredField(it) }
			idField!!.getInt(idField)
		} catch (e: Exception) {
			e.printStackTrace()
			-1
		}
	}

	var originalDateFormatWithTime = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")

	/**
	 * The input pattern is chosen by length: strings longer than 10 characters are parsed with a
	 * time, while shorter ones are parsed as dates only and come out with 00:00:00. Null gives "",
	 * and an unparseable string is returned unchanged.
	 */
	private fun getFormattedDate(date: String?): String {
		if (date == null) return ""
		val originalFormat = if (date.length > 10) SimpleDateFormat("yyyy-MM-dd HH:mm:ss") else SimpleDateFormat("yyyy-MM-dd")
		var out = date

		try {
			out = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(originalFormat.parse(date))
			Log.d("FormattedDate", out)
		} catch (e: ParseException) {
			e.printStackTrace()
		}

		return out
	}
}
