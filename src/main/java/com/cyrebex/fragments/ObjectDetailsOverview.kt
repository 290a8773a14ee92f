/*
 * Shows one work-order object's overview (image, description, supplier), lets the user mark it as
 * inspected or delete it from the current edit, and opens six detail sub-screens. onCreate takes
 * the object from the arguments, onViewCreated wires the navigation rows, the inspection switch
 * and delete, and onResume reloads the object from the local database and reapplies the switch
 * state. The inspection switch works through switchChanged: the user turning it on sets the flag,
 * and checkChangedInspection writes today's date once and clears it. checkChangedInspection runs
 * before every navigation, on back, on stop and after each switch refresh. Inside one of the two
 * workflow activities the fragment hides their navigation bar while shown, restores it on leaving,
 * and reports changes through DataChangeListener.
 */
package com.cyrebex.fragments

import android.app.AlertDialog as AndroidAlertDialog
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.asynctasks.UpdateObjectField
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.droidparts.concurrent.task.AsyncTask
import org.jetbrains.anko.alert

/**
 * Reads and changes the shared MainActivity.edit; if that is null when the view is created, the
 * host activity is finished instead of showing anything.
 */
class ObjectDetailsOverview : Fragment(), MultiPaneActivity.OnBackPressedListener {
    /**
     * Set in onViewCreated to whether the host activity is a MultiPaneActivity.
     */
    var isMultiPane: Boolean = false
    /**
     * The object on screen: taken from the arguments, then replaced by a fresh database copy in
     * onResume. While null, the detail fields stay empty and no inspection date is written.
     */
    var selectedItem: WorkorderObject? = null
    private var dataChangeListener: DataChangeListener? = null
    /**
     * True when hosted by MultiPaneWorkflowActivity or WorkflowDetailActivity. It picks which
     * frame the sub-screens replace and whether dataChangeListener is told about changes.
     */
    var isFlow = false
    /**
     * Formats today's date as day-month-four-digit-year for the last-inspection value that
     * checkChangedInspection writes.
     */
    var originalDateFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
    /**
     * Read from the "negative" argument and only passed on to the sub-screens in the shared
     * bundle.
     */
    var negativeAllowed: Boolean = false
    /**
     * Allowed number of days since the last inspection, from a tablet setting. It stays "" when
     * the setting is missing, and then initInspectionSwitchState leaves the switch untouched.
     */
    var inspectionRange: String = ""
    /**
     * Pending-save flag: set when the switch is turned on, cleared by checkChangedInspection once
     * the date is written.
     */
    var switchChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            requireArguments().getSerializable("selectedItem")?.let {
                selectedItem = it as WorkorderObject
            }
            // Read after "selectedItem", so when both keys are present the updated object wins.
            requireArguments().getSerializable("updatedSelectedItem")?.let {
                selectedItem = it as WorkorderObject
            }
            negativeAllowed = requireArguments().getBoolean("negative")
        }
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }


    /**
     * Returns false in every case, leaving back handling to the caller; a pending inspection date
     * is still saved in onStop.
     */
    override fun onBackPressed(): Boolean {
        return false
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_object_details, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both calls use requireView, so they run here, once the layout is inflated, rather than
        // in onCreate.
        initClickListener()
        initObjDetail()

        // Workflow hosts lose their navigation bar while this screen shows; onStop, the back
        // button and delete make it visible again.
        if (activity is MultiPaneWorkflowActivity)
            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        if (activity is WorkflowDetailActivity)
            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE

        // One bundle is shared by all six sub-screens and holds the selectedItem reference as it
        // was at view creation.
        val bundle = Bundle()
        bundle.putSerializable("selectedItem", selectedItem)
        bundle.putBoolean("negative", negativeAllowed)

        // Each row first saves a pending inspection date, then replaces the host frame and adds to
        // the back stack, so back returns to this overview.
        requireView().findViewById<LinearLayout>(R.id.checkObjectDetails).setSafeOnClickListener {
            val nextFrag = ObjectDetailsInfo()
            checkChangedInspection()
            // Workflow hosts use object_root_frame; other hosts use obj_details_root_frame.
            if (isFlow) {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.object_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            } else {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.obj_details_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            }
        }

        // Go to subobjects
        requireView().findViewById<LinearLayout>(R.id.subObjects).setSafeOnClickListener {
            // Same save-then-navigate pattern as the details row, opening the sub-objects screen.
            val nextFrag = ObjectDetailsSubObjects()
            checkChangedInspection()
            if (isFlow) {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.object_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            } else {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.obj_details_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            }
        }

        // History
        requireView().findViewById<LinearLayout>(R.id.objectHistory).setSafeOnClickListener {
            val nextFrag = ObjectDetailsHistory()
            checkChangedInspection()
            if (isFlow) {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.object_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            } else {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.obj_details_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            }
        }

        // Parts
        requireView().findViewById<LinearLayout>(R.id.objectParts).setSafeOnClickListener {
            // Same pattern for the parts screen; the "findThisFragment" tag is reused by every
            // row.
            val nextFrag = ObjectDetailsParts()
            checkChangedInspection()
            if (isFlow) {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.object_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            } else {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.obj_details_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            }
        }

        // Notes
        requireView().findViewById<LinearLayout>(R.id.objectNotes).setSafeOnClickListener {
            val nextFrag = ObjectDetailsNotes()
            checkChangedInspection()
            if (isFlow) {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.object_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            } else {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.obj_details_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            }
        }

        // Documents
        requireView().findViewById<LinearLayout>(R.id.objectDocuments).setSafeOnClickListener {
            val nextFrag = ObjectDetailsDocuments()
            checkChangedInspection()
            if (isFlow) {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.object_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            } else {
                nextFrag.arguments = bundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.obj_details_root_frame, nextFrag, "findThisFragment").addToBackStack(null).commit()
            }
        }

        // Hides delete when the edit is a shadow order ("1", with null counted as "0") owned by
        // another employee, or when its status is one of the four listed. The edit != null check
        // guards the whole or-chain.
        if (MainActivity.edit != null && ((MainActivity.edit.shadowOrder ?: "0") == "1" && MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr
                || MainActivity.edit.status == "Verzonden" || MainActivity.edit.status == "Compleet"
                || MainActivity.edit.status == "Nog te verzenden" || MainActivity.edit.status == "Afgehandeld")) {
            requireView().findViewById<LinearLayout>(R.id.deleteObjectContainer).visibility = View.GONE
        }

        // This handler is registered again at the end of this method with deleteObject. That
        // later call is skipped when the early return below is taken.
        requireView().findViewById<LinearLayout>(R.id.deleteObjectContainer).setSafeOnClickListener {
            // With no object loaded, the click does nothing.
            if (selectedItem != null) {
                val builder = AlertDialog.Builder(activity!!)
                builder.setTitle(getString(R.string.cyrebex_delete_object))
                builder.setMessage(getString(R.string.cyrebex_delete_object_are_you_sure))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cyrebex_delete)) { dialog, _ ->
                            MainActivity.edit.workObjects.remove(selectedItem?.objCode)
                            // Marks the edit as changed and saves it.
                            MainActivity.edit.setChanged(true, true, false, context)
                            if (activity is MultiPaneWorkflowActivity)
                                (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                            if (activity is WorkflowDetailActivity)
                                (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                            // Unlike deleteObject, this path neither notifies dataChangeListener
                            // nor goes back.
                            dialog.dismiss()
                        }
                        .setNegativeButton(getString(R.string.cyrebex_cancel)) { dialog,  _ ->
                            dialog.dismiss()
                        }

                val alert = builder.create()
                alert.show()
            }
        }

        if (MainActivity.edit != null) {

            // On first creation inspectionRange is still "" here, because it is read further down.
            // initInspectionSwitchState therefore only runs the save check, and onResume, which
            // follows, applies the range.
            if (selectedItem != null) {
                if (!selectedItem!!.objDateLastInspection.isNullOrEmpty()) {
                    val inspectionDate = reformatDateToRead(selectedItem!!.objDateLastInspection)
                    initInspectionSwitchState(inspectionDate)
                } else {
                    // No recorded inspection: the switch is unchecked and the hint shown. The
                    // listener below is not yet attached to this view, so this does not trigger
                    // it.
                    requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).isChecked = false
                    requireView().findViewById<TextView>(R.id.inspectionText).visibility = View.VISIBLE
                }
            }

            // Turning the switch on marks a pending save. Turning it off shows the hint and leaves
            // switchChanged as it is, which writes nothing because the save also needs the switch
            // checked. In workflow hosts either change is reported.
            requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    requireView().findViewById<TextView>(R.id.inspectionText).visibility = View.GONE
                    switchChanged = true
                    if (isFlow) {
                        dataChangeListener?.onDataChange()
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.inspectionText).visibility = View.VISIBLE
                    if (isFlow) {
                        dataChangeListener?.onDataChange()
                    }
                }
            }

            // The setting must be present and non-empty for the inspection row to show. Its text
            // must parse as an integer later, or initInspectionSwitchState shows an error toast.
            if (Helper.getTabletSetting(context, "OBJECT_MAINTENANCE_PERFORMED_DAYS") != "" && Helper.getTabletSetting(context, "OBJECT_MAINTENANCE_PERFORMED_DAYS") != null) {
                requireView().findViewById<LinearLayout>(R.id.objectInspection).visibility = View.VISIBLE
                inspectionRange = Helper.getTabletSetting(context, "OBJECT_MAINTENANCE_PERFORMED_DAYS")
            } else {
                requireView().findViewById<LinearLayout>(R.id.objectInspection).visibility = View.GONE
            }

            isMultiPane = activity is MultiPaneActivity

        } else {
            // Without an edit there is nothing to change, so the host closes and the rest of the
            // setup is skipped.
            activity?.finish()
            return
        }

        // deleteObject confirms, removes the object, notifies the flow and goes back.
        requireView().findViewById<LinearLayout>(R.id.deleteObjectContainer).setSafeOnClickListener {
            deleteObject()
        }
    }


    private fun initClickListener() {
        // make back-button act like system back
        requireView().findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
            // Saves any pending inspection first, then restores the workflow nav bar and hands off
            // to the activity's back handling.
            checkChangedInspection()
            if (activity is MultiPaneWorkflowActivity)
                (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
            if (activity is WorkflowDetailActivity)
                (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
            activity?.onBackPressed()
        }

        // view full image on view click
        requireView().findViewById<ImageView>(R.id.objectImageBlock).setOnClickListener {
            // show the image full screen
            FullScreenImage(context, requireView().findViewById<ImageView>(R.id.objectImageBlock)).onClick(requireView().findViewById<ImageView>(R.id.objectImageBlock))
        }
    }


    override fun onResume() {
        super.onResume()

        // Refresh data when resuming
        if (selectedItem != null && selectedItem!!.objCode != "") {
            // The database result replaces selectedItem. If it is null, initObjDetail does nothing
            // and the switch block below is skipped.
            selectedItem = DatabaseHelper.getObjectByCode(selectedItem!!.objCode, context)
            initObjDetail()

            // By now inspectionRange is set, so the range check applies. Changing the switch here
            // can fire its listener, which initInspectionSwitchState guards against.
            if (selectedItem != null) {
                // Like onViewCreated, this treats both null and "" as no inspection.
                if (!selectedItem!!.objDateLastInspection.isNullOrEmpty()) {
                    val inspectionDate = reformatDateToRead(selectedItem!!.objDateLastInspection)
                    initInspectionSwitchState(inspectionDate)
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).isChecked = false
                    requireView().findViewById<TextView>(R.id.inspectionText).visibility = View.VISIBLE
                }
            }

        }

    }

    override fun onStop() {
        super.onStop()
        // Runs whenever the fragment stops, including when a sub-screen replaces it, so the nav
        // bar is restored and no turned-on switch goes unsaved.
        if (activity is MultiPaneWorkflowActivity)
            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
        if (activity is WorkflowDetailActivity)
            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE

        // The view still exists at onStop, which checkChangedInspection needs for requireView.
        checkChangedInspection()
    }


    // initialize the overall object information
    private fun initObjDetail() {
        // load the data into the fields
        if (selectedItem != null) {

            val image = selectedItem!!.objImage
            // load a remote or a local image
            if (image != null) {
                // A value starting with http loads as a URL, anything else as a local file path; a
                // null image leaves the view as it was.
                if (image.startsWith("http")) {
                    Picasso.get().load(image).into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                } else {
                    Picasso.get().load("file://$image").into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                }
            }

            requireView().findViewById<TextView>(R.id.objectDescription).text = selectedItem!!.objDescription

            val supplier = selectedItem!!.supplier
            // Without a supplier name, the supplier text keeps its previous content.
            if (supplier?.supName != null)
                requireView().findViewById<TextView>(R.id.objectSupplier).text = supplier.supName
        }
    }


    /**
     * Set by the host; the listener is only invoked when isFlow is true.
     */
    fun setDataChangeListener(listener: DataChangeListener) {
        dataChangeListener = listener
    }

    /**
     * Called with no arguments when the inspection switch changes or the object is deleted inside
     * a workflow host.
     */
    interface DataChangeListener {
        fun onDataChange()
    }


    /**
     * Confirm-then-delete, used by the delete row once onViewCreated completes. On yes it removes
     * the object's code from the edit, marks the edit changed, restores the nav bar, notifies
     * workflow hosts and goes back.
     */
    private fun deleteObject() {
        (requireActivity().alert(getString(R.string.cyrebex_delete_object_are_you_sure), getString(R.string.cyrebex_delete_object)) {

            positiveButton(android.R.string.yes) {
                MainActivity.edit.workObjects.remove(selectedItem?.objCode)

                MainActivity.edit.setChanged(true, true, false, context)
                if (activity is MultiPaneWorkflowActivity)
                    (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                if (activity is WorkflowDetailActivity)
                    (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                if (isFlow) {
                    dataChangeListener?.onDataChange()
                }

                activity?.onBackPressed()
            }

            negativeButton(android.R.string.no) {
                it.dismiss()
            }

        }.show() as AndroidAlertDialog).apply {
            // Dialog buttons only exist after show, so the shown dialog is cast to the platform
            // type and coloured afterwards; the safe calls skip any missing button.
            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
            getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
        }
    }


    /**
     * Compares the day distance from the parsed dd-MM-yyyy date to inspectionRange. Example: with
     * range "30", an inspection 10 days ago gives 10 <= 30, so the switch is checked and locked;
     * 45 days gives unchecked with the hint. A parse failure or a non-numeric range lands in the
     * catch and shows a toast; that includes the "" that reformatDateToRead returns for bad input.
     */
    private fun initInspectionSwitchState(inspectionDate: String) {
        try {
            val inspectionDateComp = SimpleDateFormat("dd-MM-yyy").parse(inspectionDate) // returns a Date
            val date1 = Calendar.getInstance()
            date1.time = inspectionDateComp

            val currentDate = Date(System.currentTimeMillis())
            val date2 = Calendar.getInstance()
            date2.time = currentDate

            val days = daysBetween(date1, date2)
            // only set the switch state when an inspection range is configured
            if (inspectionRange != "") {
                if (days <= Integer.parseInt(inspectionRange)) {
                    // Checked here in code, not by the user, so the listener's switchChanged is undone.
                    val userSwitchedOn = switchChanged
                    requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).isChecked = true
                    switchChanged = userSwitchedOn
                    // Disabled so the user cannot turn off an inspection that is still within
                    // range.
                    requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).isEnabled = false
                    requireView().findViewById<TextView>(R.id.inspectionText).visibility = View.GONE
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).isChecked = false
                    requireView().findViewById<TextView>(R.id.inspectionText).visibility = View.VISIBLE
                }
            }

            // Saves if the user had turned the switch on before this refresh; that flag was kept
            // through the programmatic check above.
            checkChangedInspection()
        } catch(e: Exception) {
            Toast.makeText(context, "DateFormat Inspection Error: " + e.message , Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Uses the absolute difference, so a future date counts as well, and truncates to whole days:
     * 36 hours gives 1.
     */
    private fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start))
    }


    /**
     * Brings a stored date to dd-MM-yyyy. Example: "2023-03-05" or "2023/03/05" becomes
     * "05-03-2023". "05-03-2023" starts with "05-0", which is not an integer, so it is returned
     * unchanged. A year-first value matching neither pattern shows a toast and returns "".
     */
    private fun reformatDateToRead(date: String): String {
        if (date != "") {
            val substring = date.take(4)
            if (substring.intOrNull() is Int) {
                // try yyyy-MM-dd format
                try {
                    // convert the date into a more readable format
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    val readDate = inputFormat.parse(date)  // returns a Date
                    return SimpleDateFormat("dd-MM-yyy").format(readDate.time)
                } catch (ee: Exception) {
                    // try yyyy/MM/dd format
                    try {
                        // convert the date into a more readable format
                        val inputFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
                        val readDate = inputFormat.parse(date)  // returns a Date
                        return SimpleDateFormat("dd-MM-yyy").format(readDate.time)
                    } catch (ee: Exception) {
                        Toast.makeText(context, "Date format invalid", Toast.LENGTH_LONG).show()
                        return ""
                    }
                }
            }

            return date
        }

        return ""
    }

    /**
     * Null when the text is not an integer; reformatDateToRead uses it to detect a four-digit year
     * prefix.
     */
    fun String.intOrNull() = this.toIntOrNull() ?: null

    /**
     * Writes today's date as the last inspection only when the user turned the switch on and it is
     * still checked. It then clears switchChanged, so later calls from navigation, back or onStop
     * do not write again.
     */
    fun checkChangedInspection() {
        if (switchChanged && requireView().findViewById<SwitchCompat>(R.id.objectInspectSwitch).isChecked) {
            // update the last inspection date
            if (selectedItem != null) {
                // update DB
                val currentDate = Date(System.currentTimeMillis())
                val date1 = Calendar.getInstance()
                date1.time = currentDate

                // Passes field name, value and object code to UpdateObjectField on the thread-pool
                // executor. The dd-MM-yyyy text, e.g. "05-03-2023", goes through
                // reformatDateToRead and comes back unchanged.
                UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_last_inspection", reformatDateToRead(originalDateFormat.format(date1.time)), selectedItem!!.objCode)

                val dbHelper = DatabaseHelper.getInstance(context)
                val db: SQLiteDatabase? = dbHelper?.readableDatabase
                // Writes the same value through DatabaseHelper on the readable database handle; a
                // null helper or database skips this write.
                db?.let { DatabaseHelper.updateObjectValue(it, selectedItem!!.objCode, "obj_date_last_inspection", reformatDateToRead(originalDateFormat.format(date1.time))) }

                // Cleared only inside the null check, so while no object is loaded the flag stays
                // set.
                switchChanged = false
            }
        }
    }
}
