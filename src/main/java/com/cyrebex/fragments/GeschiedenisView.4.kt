package com.cyrebex.fragments

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.NewWorkOrderDialog
import com.cyrebex.asynctasks.GetClients
import com.cyrebex.asynctasks.GetMaterial
import com.cyrebex.asynctasks.GetTasksNotes
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.Helper
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.Employee
import java.util.Calendar

class GeschiedenisView : Fragment(),
    CalendarPickerController,
    AgendaRefreshListener,
    SelectAdministration.OnAdministrationSelectedListener {
    private var clicked = false

    private var loggedInEmployee: Employee? = null

    private var floatingSubMenuObjectScan: FloatingActionButton? = null
    private var floatingSubMenuNewWorkorder: FloatingActionButton? = null
    private var objectScanHintText: TextView? = null
    private var newWorkorderHintText: TextView? = null
    private var toBottom: Animation? = null
    private var fromBottom: Animation? = null

    private fun onFloatingMenuBtnClicked(){
        setVisibility(clicked)
        setAnimation(clicked)
        setClickable(clicked)
        // The flag is flipped after the three helpers run, so they receive the state before the
        // click: false means the menu is being opened, true means it is being closed.
        clicked = !clicked
    }

    private fun setVisibility(clicked: Boolean){
        if (!clicked){
            objectScanHintText!!.visibility = View.VISIBLE
            // A missing setting counts as enabled here, so the new-workorder button shows unless
            // the setting is exactly "0".
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == null || Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                newWorkorderHintText!!.visibility = View.VISIBLE
                floatingSubMenuNewWorkorder!!.visibility = View.VISIBLE
            } else {
                newWorkorderHintText!!.visibility = View.GONE
                floatingSubMenuNewWorkorder!!.visibility = View.GONE
            }
            floatingSubMenuObjectScan!!.visibility = View.VISIBLE
        } else{
            objectScanHintText!!.visibility = View.INVISIBLE
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == null || Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                newWorkorderHintText!!.visibility = View.INVISIBLE
                floatingSubMenuNewWorkorder!!.visibility = View.INVISIBLE
            } else {
                newWorkorderHintText!!.visibility = View.GONE
                floatingSubMenuNewWorkorder!!.visibility = View.GONE
            }

            floatingSubMenuObjectScan!!.visibility = View.INVISIBLE
        }
    }

    private fun setAnimation(clicked: Boolean){
        if (!clicked){
            floatingSubMenuObjectScan!!.startAnimation(fromBottom)
            objectScanHintText!!.startAnimation(fromBottom)
            // Unlike setVisibility, a missing setting skips the animation, so with no setting the
            // button appears without animating.
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                newWorkorderHintText!!.startAnimation(fromBottom)
                floatingSubMenuNewWorkorder!!.startAnimation(fromBottom)
            }
        } else{
            floatingSubMenuObjectScan!!.startAnimation(toBottom)
            objectScanHintText!!.startAnimation(toBottom)
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                floatingSubMenuNewWorkorder!!.startAnimation(toBottom)
                newWorkorderHintText!!.startAnimation(toBottom)
            }
        }
    }

    private fun setClickable(clicked: Boolean){
        if(!clicked){

            objectScanHintText!!.isClickable = true
            floatingSubMenuObjectScan!!.isClickable = true
            // Clickability needs the setting to be exactly "1", so a missing value or any value
            // other than "0" and "1" shows the button without making it clickable.
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == "1") {
                newWorkorderHintText!!.isClickable = true
                floatingSubMenuNewWorkorder!!.isClickable = true
            }
        } else{

            objectScanHintText!!.isClickable = false
            floatingSubMenuObjectScan!!.isClickable = false
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == "1") {
                newWorkorderHintText!!.isClickable = false
                floatingSubMenuNewWorkorder!!.isClickable = false
            }
        }
    }

    private fun openCamera(): Boolean {
        // Up to Android 9 the scan also needs storage write access; on later versions only the
        // camera permission is checked and requested.
        val cameraGranted = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        if (cameraGranted) {
            val intent = Intent("com.google.zxing.client.android.SCAN")
            intent.putExtra("setToday", true)
            // Request code 2 marks a scan result; code 1 is used for the new workorder dialog, so
            // onActivityResult can tell them apart.
            startActivityForResult(intent, 2)
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Nammu.askForPermission(
                    mActivity, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            intent.putExtra("setToday", true)
                            startActivityForResult(intent, 2)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(context, getString(R.string.camera_permission_refused)).show()
                        }
                    })
            } else {
                Nammu.askForPermission(
                    mActivity, arrayOf(
                        Manifest.permission.CAMERA
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            intent.putExtra("setToday", true)
                            startActivityForResult(intent, 2)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(context, getString(R.string.camera_permission_refused)).show()
                        }
                    })
            }
        }
        // Always true, whether the scanner started or a permission request is still pending.
        return true
    }

    private fun onWorksheetItemClicked(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {

        // The list position is shifted down by one, so position 0 gives -1 in selected.
        selected = position - 1

        if (MainActivity.helper.showWorksheetPopup()) showWorksheetDialog()
        else openWorksheet()
    }

    private fun onPullToRefresh(refreshView: PullToRefreshBase<*>?) {
        // Pull to refresh passes false for setRefreshing, whereas the no-argument fetchOrders
        // passes true.
        fetchOrders(setRefreshing = false, showMessages = true)
    }

    private val generalMessageLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {

                val data: Intent? = result.data

                val extras: Bundle? = data?.extras

                // Both a missing extras bundle and a missing key count as the dialog not shown, so
                // only an explicit true records it.
                val dialogShown = extras?.getBoolean("dialogShown", false) ?: false

                if (dialogShown) {
                    Helper.setUpdateMultiAdminDialogShown(context)

                }

            }

        }

    companion object {
        /**
         * These live in the companion object, so the agenda range and selection are shared by
         * every instance of this fragment and survive recreation; reInitAgenda throws if they are
         * read before being assigned.
         */
        private lateinit var minDate: Calendar
        private lateinit var maxDate: Calendar
        private lateinit var selectedCalendar: Calendar
    }

    private var mActivity: MainActivity? = null
    private var actionMode: ActionMode? = null

    private var selected = 0

    private var adminTest: TextView? = null



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Check the connection shortly after start if the user has enabled auto refresh
        if (MainActivity.helper.checkBoxAutoRefresh()) {
            // The 300 ms delay gives the activity time to finish starting before the connection
            // check; mActivity must be set by then or the !! throws.
            Handler().postDelayed({
                mActivity!!.checkInternet(false)
            }, 300)
        }

        // The auto-refresh check above already reads MainActivity.helper, so this null check does
        // not guard that earlier call.
        if (MainActivity.helper != null) {
            val worker = MainActivity.helper.worker
            loggedInEmployee = Employee(
                worker.employeeName,
                worker.employeeLastname,
                worker.employeeNr,
                1,
                worker.skills
            )
        }

        val progressDialog = ProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.busy_loading))
            setCancelable(false)
        }

        // The dialog is created non-cancelable so the user cannot dismiss it while loading runs.
        setLoading(progressDialog)

        // Initialize the agenda
        refreshAgenda()
    }

    fun showAdministrationDialog(): Boolean {
        val mSelectWarehouse = SelectAdministration()
        mSelectWarehouse.show(childFragmentManager, "SelectWarehouseDialog")
        return true

    }

    fun fetchOrders() {

        // Orders are fetched first; client and material syncs follow unless each is switched off
        // by its own setting equal to "1".
        fetchOrders(true, true)

        // Automatic syncing of clients and materials can be turned off by tablet settings

        if(Helper.getTabletSetting(context, "DISABLE_AUTO_CLIENTS_SYNC") != null && Helper.getTabletSetting(context, "DISABLE_AUTO_CLIENTS_SYNC") == "1") {
            Log.d("INFORMATION", "SYNC NOTHING")
        } else {
            syncLastClients()
            Log.d("INFORMATION", "SYNC LAST CLIENTS")
        }

        if(Helper.getTabletSetting(context, "DISABLE_AUTO_MATERIALS_SYNC") != null && Helper.getTabletSetting(context, "DISABLE_AUTO_MATERIALS_SYNC") == "1") {
            Log.d("INFORMATION", "SYNC NOTHING")
        } else {
            syncLastMaterials()
            Log.d("INFORMATION", "SYNC LAST MATERIALS")
        }


    }

    fun fetchNotes() {
        // Skips the fetch if the fragment is detached or the activity is closing; mActivity must
        // still be non-null or the !! throws.
        if (isAdded && !mActivity!!.isFinishing) {
            GetTasksNotes(mActivity!!, null, null, null, null).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        }
    }



    fun fetchOrders(setRefreshing: Boolean, showMessages: Boolean) {

        FetchOrdersTask(this, setRefreshing, showMessages, mActivity, mActivity).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )

        // The label keeps its previous text when the active administration is null or empty.
        if (MainActivity.helper.activeAdministration != null) {
            if(MainActivity.helper.activeAdministration != "") {
                adminTest!!.text = MainActivity.helper.activeAdministration
            }
        }

    }

    fun fetchOrderWithShadow(setRefreshing: Boolean, showMessages: Boolean) {

        FetchOrderWithShadowTask(this, setRefreshing, showMessages, mActivity, mActivity
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        if (MainActivity.helper.activeAdministration != null) {
            if(MainActivity.helper.activeAdministration != "") {
                adminTest!!.text = MainActivity.helper.activeAdministration
            }
        }

    }

    fun syncLastClients() {
        GetClients(requireActivity(), null, null, null, true, null)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun syncLastMaterials() {
        GetMaterial(requireActivity(), null, null, null, true, null)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // The parameter passed to startActivityForResult will be used as requestCode in onActivityResult.
    // Only the first 16 bites will be used. Do not put OR bits higher than 15!!!!
    fun showNewWorkorder() {
        MainActivity.edit = null
        val intent = Intent(mActivity, NewWorkOrderDialog::class.java)
        intent.putExtra("setToday", true)
        startActivityForResult(intent, 1)
        // Any open action mode is closed before the menu is toggled.
        actionMode?.finish()

        // This toggles the floating menu rather than closing it, so calling it while the menu is
        // already closed opens it again.
        onFloatingMenuBtnClicked()

    }

    fun showNewWorkorder(workDate: String?, workTime: String?) {
        MainActivity.edit = null
        val intent = Intent(mActivity, NewWorkOrderDialog::class.java)
        // The agenda-click variant passes the clicked date and time instead of setToday.
        intent.putExtra("clickedAgendaDate", workDate)
        intent.putExtra("clickedAgendaWorktime", workTime)
        startActivityForResult(intent, 1)
        actionMode?.finish()

        onFloatingMenuBtnClicked()
    }

    
    fun reInitAgenda() {
        // Working on clones keeps minDate and maxDate untouched unless the range is actually
        // rebuilt; add() on the originals would shift the stored range on every call.
        val safeMaxDate = maxDate.clone() as Calendar
        safeMaxDate.add(Calendar.DATE, -7)
        val safeMinDate = minDate.clone() as Calendar
        // The agenda range is treated as safe only while the selected date sits more than 7 days
        // inside both ends; outside that band the range is rebuilt.
        safeMinDate.add(Calendar.DATE, 7)

        // If the selected date is within a week of either end, move the range around it and reload the agenda
        if (selectedCalendar.after(safeMaxDate) || selectedCalendar.before(safeMinDate)) {
            // The new range runs from one month before to two months after the selected date, e.g.
            // a selection of 15 March gives 15 February to 15 May, so selections ahead of today
            // keep more room than those behind.
            minDate = selectedCalendar.clone() as Calendar
            minDate.add(Calendar.MONTH, -1)
            maxDate = selectedCalendar.clone() as Calendar
            maxDate.add(Calendar.MONTH, 2)
            initAgenda()
        }
    }


}
