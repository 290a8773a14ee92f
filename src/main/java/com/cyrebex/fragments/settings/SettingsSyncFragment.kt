/*
 * Shows the sync settings screen: five labels give the time since each kind of data was last
 * synced, and buttons start background fetch tasks. onViewCreated reads the "dualPane" argument,
 * wires the buttons and fills the labels. Each button first checks the network through
 * checkInternet. The main sync button starts every fetch at once. The archive, object, material
 * and client buttons first ask for confirmation in a dialog and then start only their own tasks.
 * The labels read sync times that Helper stores per category key and per active administration,
 * and mLastClickTime throttles the main button.
 */
package com.cyrebex.fragments.settings

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.GetAdhocWorkorders
import com.cyrebex.asynctasks.GetArchivedSendWerkbonnen
import com.cyrebex.asynctasks.GetArchivedWerkbonnen
import com.cyrebex.asynctasks.GetCategories
import com.cyrebex.asynctasks.GetClientAddresses
import com.cyrebex.asynctasks.GetClients
import com.cyrebex.asynctasks.GetContacts
import com.cyrebex.asynctasks.GetCustomFields
import com.cyrebex.asynctasks.GetEmployees
import com.cyrebex.asynctasks.GetErrors
import com.cyrebex.asynctasks.GetFields
import com.cyrebex.asynctasks.GetFlows
import com.cyrebex.asynctasks.GetForms
import com.cyrebex.asynctasks.GetHourSettings
import com.cyrebex.asynctasks.GetHourTypes
import com.cyrebex.asynctasks.GetInfo
import com.cyrebex.asynctasks.GetInvoiceTransactionTypes
import com.cyrebex.asynctasks.GetMaterial
import com.cyrebex.asynctasks.GetMaterialCategories
import com.cyrebex.asynctasks.GetMaterialTypes
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.asynctasks.GetPaymentMethods
import com.cyrebex.asynctasks.GetPriorities
import com.cyrebex.asynctasks.GetProjects
import com.cyrebex.asynctasks.GetSkills
import com.cyrebex.asynctasks.GetSnippets
import com.cyrebex.asynctasks.GetSolutions
import com.cyrebex.asynctasks.GetTabletDataMessage
import com.cyrebex.asynctasks.GetTabletSettings
import com.cyrebex.asynctasks.GetTasksNotes
import com.cyrebex.asynctasks.GetVat
import com.cyrebex.asynctasks.GetWarehouses
import com.cyrebex.asynctasks.GetWorkStatus
import com.cyrebex.asynctasks.GetWorkTypes
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The view is inflated in onCreateView, and every other method reaches it through requireView, so
 * none of them may run before the view exists or after it is destroyed.
 */
class SettingsSyncFragment : Fragment() {

    /**
     * Set once from the "dualPane" argument in onViewCreated. When it is false the back button is
     * shown; when it is true that button keeps its layout visibility.
     */
    private var isDualPane: Boolean = false
    /**
     * Holds the elapsedRealtime value of the last accepted tap on the main sync button, starting
     * at 0. For example, a tap at 10000 ms is accepted and stored, a tap at 11500 ms is ignored
     * (1500 < 2000), and a tap at 12100 ms is accepted.
     */
    private var mLastClickTime: Long = 0

    /**
     * Inflates without attaching, because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_sync, container, false)
    }

    /**
     * The helpers called below all use requireView, which is why they run here and not in
     * onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment was created without arguments. The cast also
        // throws if "dualPane" is missing or is not a Boolean, so whoever creates this fragment
        // must always supply it.
        this.isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        if (!isDualPane) {
            // Show back button if in single-pane mode
            requireView().findViewById<TextView>(R.id.worksheetBackButton).visibility = View.VISIBLE
        }

        // Listeners are wired before the labels are filled. Both steps only need the view, so
        // their order is not significant.
        initSyncBtn()
        initOnClickListeners()
        initAllSyncDates()
    }

    /**
     * Rereads all five stored times into their labels. It runs on view creation and right after
     * each button starts its tasks. Because the tasks run in the background, a category whose time
     * is written by a task still shows its old value at that moment.
     */
    private fun initAllSyncDates(){
        initGeneralSyncDate()
        initArchiveSyncDate()
        initObjectSyncDate()
        initClientsSyncDate()
        initMaterialsSyncDate()
    }

    /**
     * Shows the last "general" sync as relative text, such as "5 minutes ago". A null stored value
     * shows cyrebex_unknown. An empty string returns early and keeps whatever text the label has.
     * A stored value in any other format makes parse throw.
     */
    private fun initGeneralSyncDate (){
        val administrationCodeName = MainActivity.helper.getActiveAdministration()
        // This parser uses the default locale, as does the formatter that writes the time, so a
        // value written on this device parses back with the same 24-hour pattern.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val previousSyncTime = Helper.getSuccesfullSyncTime(context, "general", administrationCodeName);
        var parsedDate:Date? = null
        var previousSyncDateTime:String? = null

        // A null value skips both branches, leaves parsedDate null and falls through to the
        // unknown text.
        if (previousSyncTime != null && previousSyncTime != "") {
            parsedDate = formatter.parse(previousSyncTime)
        }
        else if (previousSyncTime == "") {
            // An empty stored sync time leaves the label as it is
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            formatter.parse(currentTime)
            return
        }

        if (parsedDate != null) {
            // The span is measured against the current wall clock with one-second resolution. For
            // example, a stored time 300000 ms before now becomes "5 minutes ago" in English, and
            // a stored time later than now is shown as a future span.
            previousSyncDateTime = DateUtils.getRelativeTimeSpanString(parsedDate.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            requireView().findViewById<TextView>(R.id.settingSyncDateTime).text = previousSyncDateTime
        }
        else {
            requireView().findViewById<TextView>(R.id.settingSyncDateTime).text = getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * This button uses a plain click listener with its own 2000 ms check, while the other buttons
     * use setSafeOnClickListener.
     */
    private fun initSyncBtn(){
        requireView().findViewById<RelativeLayout>(R.id.settingSyncBtn).setOnClickListener{
            // mis-clicking prevention, using threshold of 2000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            // When offline, checkInternet shows its message and nothing is started or written.
            if (checkInternet(true)) {
                // An exception from any step ends the handler at that step: the tasks after it are
                // not started and the general time is not written.
                try {
                    // Auth is started with execute(), while every fetch below goes to
                    // THREAD_POOL_EXECUTOR. Nothing here waits for Auth to finish, so the fetches
                    // run in parallel with it and with each other, in no guaranteed order.
                    Auth(activity as Context?, null, false, null, null, false, false).execute()

                    // GetInfo is the only task in this handler that receives the device UDID as
                    // its execute parameter.
                    GetInfo(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID())
                    GetTabletDataMessage(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    // requireActivity throws if the fragment is detached. The tasks that take the
                    // nullable activity receive null in that case instead.
                    GetClients(requireActivity(), null, null, null, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetClientAddresses(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetMaterial(requireActivity(), null, null, null, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetCategories(activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetContacts(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetSkills(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetAdhocWorkorders(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetWarehouses(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetFlows(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetHourSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetForms(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    // GetTasksNotes gets the fragment's context instead of its activity.
                    GetTasksNotes(requireContext(), null, null, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    // GetObjects receives this fragment as one of its arguments.
                    GetObjects(activity, false, true, this, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                    // The "general" time is written as soon as the tasks are started, not when
                    // they finish. A fetch that fails later still leaves the label showing a fresh
                    // sync time.
                    val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                    // The time is stored under the active administration, so switching
                    // administration shows that administration's own times.
                    Helper.setSuccesfullSyncTime(activity, currentTime, "general", MainActivity.helper.getActiveAdministration())

                    // GetObjects, GetClients and GetMaterial record the "object", "clients" and
                    // "materials" times themselves once their downloads have been stored.

                    initAllSyncDates()
                    // The string just formatted is parsed back with the same pattern and default
                    // locale. Formatting drops the milliseconds, so the span is under one second
                    // and shows as zero seconds.
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val previousSyncDateTime = DateUtils.getRelativeTimeSpanString(formatter.parse(currentTime).time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()

                    // This overwrites the general label that initAllSyncDates filled from the same
                    // stored value a moment earlier.
                    requireView().findViewById<TextView>(R.id.settingSyncDateTime).text = previousSyncDateTime
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Works the same way as initGeneralSyncDate, but reads the "archive" key into the archive
     * label. That key is written by the archive dialog's confirm button.
     */
    private fun initArchiveSyncDate (){
        val administrationCodeName = MainActivity.helper.getActiveAdministration()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val previousSyncTime = Helper.getSuccesfullSyncTime(context, "archive", administrationCodeName);
        var parsedDate:Date? = null
        var previousSyncDateTime:String? = null

        // A null value leads to the unknown text below.
        if (previousSyncTime != null && previousSyncTime != "") {
            // Throws if the stored text does not match the pattern. Nothing in this method catches
            // that, so the exception reaches onViewCreated or the click handler that called
            // initAllSyncDates.
            parsedDate = formatter.parse(previousSyncTime)
        }
        else if (previousSyncTime == "") {
            // An empty stored sync time leaves the label as it is
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            formatter.parse(currentTime)
            return
        }

        if (parsedDate != null) {
            previousSyncDateTime = DateUtils.getRelativeTimeSpanString(parsedDate.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            requireView().findViewById<TextView>(R.id.settingArchiveSyncDateTime).text = previousSyncDateTime
        }
        else {
            requireView().findViewById<TextView>(R.id.settingArchiveSyncDateTime).text = getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * Works the same way as initGeneralSyncDate, but reads the "object" key into the object label.
     * No line in this fragment writes that key.
     */
    private fun initObjectSyncDate (){
        val administrationCodeName = MainActivity.helper.getActiveAdministration()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val previousSyncTime = Helper.getSuccesfullSyncTime(context, "object", administrationCodeName);
        var parsedDate:Date? = null
        var previousSyncDateTime:String? = null

        // Both conditions are needed: null leads to the unknown text, and an empty value returns
        // early.
        if (previousSyncTime != null && previousSyncTime != "") {
            parsedDate = formatter.parse(previousSyncTime)
        }
        else if (previousSyncTime == "") {
            // An empty stored sync time leaves the label as it is
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            formatter.parse(currentTime)
            return
        }

        if (parsedDate != null) {
            previousSyncDateTime = DateUtils.getRelativeTimeSpanString(parsedDate.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            requireView().findViewById<TextView>(R.id.settingObjectSyncDateTime).text = previousSyncDateTime
        }
        else {
            requireView().findViewById<TextView>(R.id.settingObjectSyncDateTime).text = getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * Works the same way as initGeneralSyncDate, but reads the "clients" key into the clients
     * label.
     */
    private fun initClientsSyncDate (){
        val administrationCodeName = MainActivity.helper.getActiveAdministration()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val previousSyncTime = Helper.getSuccesfullSyncTime(context, "clients", administrationCodeName);
        var parsedDate:Date? = null
        var previousSyncDateTime:String? = null

        if (previousSyncTime != null && previousSyncTime != "") {
            parsedDate = formatter.parse(previousSyncTime)
        }
        else if (previousSyncTime == "") {
            // An empty stored sync time leaves the label as it is
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            formatter.parse(currentTime)
            return
        }

        // Only a parsed date produces relative text; a null value shows the unknown string.
        if (parsedDate != null) {
            previousSyncDateTime = DateUtils.getRelativeTimeSpanString(parsedDate.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            requireView().findViewById<TextView>(R.id.settingClientsSyncDateTime).text = previousSyncDateTime
        }
        else {
            requireView().findViewById<TextView>(R.id.settingClientsSyncDateTime).text = getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * Works the same way as initGeneralSyncDate, but reads the "materials" key into the material
     * label.
     */
    private fun initMaterialsSyncDate (){
        val administrationCodeName = MainActivity.helper.getActiveAdministration()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val previousSyncTime = Helper.getSuccesfullSyncTime(context, "materials", administrationCodeName);
        var parsedDate:Date? = null
        var previousSyncDateTime:String? = null

        if (previousSyncTime != null && previousSyncTime != "") {
            parsedDate = formatter.parse(previousSyncTime)
        }
        else if (previousSyncTime == "") {
            // An empty stored sync time leaves the label as it is
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            formatter.parse(currentTime)
            return
        }

        // The label id here differs in form from the key name, so keep the two in step when
        // renaming.
        if (parsedDate != null) {
            previousSyncDateTime = DateUtils.getRelativeTimeSpanString(parsedDate.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            requireView().findViewById<TextView>(R.id.settingMaterialSyncDateTime).text = previousSyncDateTime
        }
        else {
            requireView().findViewById<TextView>(R.id.settingMaterialSyncDateTime).text = getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * Wires the back button and the four confirmation-dialog buttons. Each dialog button checks
     * the network first, then asks for confirmation, and starts its tasks only when the user
     * confirms.
     */
    private fun initOnClickListeners() {
        requireView().findViewById<TextView>(R.id.worksheetBackButton).setSafeOnClickListener {
            backButtonClicked()
        }

        //retrieve archived orders
        requireView().findViewById<RelativeLayout>(R.id.archiveSyncBtn).setSafeOnClickListener {
            // Offline, only the no-internet message appears and the confirmation dialog is never
            // built.
            if (checkInternet(true)) {
                // The cast throws if the fragment has no activity when the button is tapped.
                val alertLayout = AlertDialog.Builder((activity as Activity))
                alertLayout.setTitle(getString(R.string.retrieve_archived_orders_alert_title))
                alertLayout.setMessage(getString(R.string.retrieve_archived_orders_alert_text))
                    .setCancelable(false)
                    ?.setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, _ ->
                        this.activity?.let { GetArchivedWerkbonnen(it, null, null, null, true, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID()) }
                        this.activity?.let { GetArchivedSendWerkbonnen(it, null, null, null, true, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID()) }

                        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                        // As in the main sync, the archive time is written as soon as the tasks
                        // start, not when they finish.
                        Helper.setSuccesfullSyncTime(this.activity, currentTime, "archive", MainActivity.helper.getActiveAdministration())

                        // Reloading the labels right away makes the archive label show the time
                        // just written.
                        initAllSyncDates()
                        dialog.dismiss()
                    }
                    ?.setNegativeButton(getString(R.string.provider_settings_no)) { dialog, _ ->
                        dialog.dismiss()
                    }

                // setCancelable(false) means that only the two buttons close the dialog.
                val alert = alertLayout.create()
                alert.show()
            }
        }

        //retrieve all objects
        requireView().findViewById<RelativeLayout>(R.id.objectSyncBtn).setSafeOnClickListener {
            if (checkInternet(true)) {
                val alertLayout = AlertDialog.Builder((activity as Activity))

                alertLayout.setTitle(getString(R.string.object_settings_sync))
                alertLayout.setMessage(getString(R.string.object_settings_sync_dialog_content))
                    .setCancelable(false)
                    ?.setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, _ ->
                        GetObjects(this.activity, false, true, this, false, false).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR)

                        // GetObjects is still running here, so the object label shows whatever
                        // time was stored before this tap.
                        initAllSyncDates()
                        dialog.dismiss()
                    }
                    ?.setNegativeButton(getString(R.string.provider_settings_no)) { dialog, _ ->
                        dialog.dismiss()
                    }

                val alert = alertLayout.create()
                alert.show()
            }
        }

        //retrieve all materials
        requireView().findViewById<RelativeLayout>(R.id.materialSyncBtn).setSafeOnClickListener {
            if (checkInternet(true)) {
                val alertLayout = AlertDialog.Builder((activity as Activity))

                alertLayout.setTitle(getString(R.string.materials_settings_sync))
                alertLayout.setMessage(getString(R.string.material_settings_sync_dialog_content))
                    .setCancelable(false)
                    ?.setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, _ ->
                        GetMaterial(requireActivity(), null, null, null, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        // The three category and type fetches run in parallel with GetMaterial,
                        // with no order between them.
                        GetCategories(this.activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        GetMaterialTypes(this.activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        GetMaterialCategories(this.activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                        // The labels are reread while the material tasks are still running.
                        initAllSyncDates()
                        dialog.dismiss()
                    }
                    ?.setNegativeButton(getString(R.string.provider_settings_no)) { dialog, _ ->
                        dialog.dismiss()
                    }

                val alert = alertLayout.create()
                alert.show()
            }
        }

        //retrieve all clients
        requireView().findViewById<RelativeLayout>(R.id.clientsSyncBtn).setSafeOnClickListener {
            if (checkInternet(true)) {
                val alertLayout = AlertDialog.Builder((activity as Activity))

                alertLayout.setTitle(getString(R.string.clients_settings_sync))
                alertLayout.setMessage(getString(R.string.client_settings_sync_dialog_content))
                    .setCancelable(false)
                    ?.setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, _ ->
                        GetClients(requireActivity(), null, null, null, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        GetClientAddresses(this.activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        GetContacts(this.activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                        // Reread immediately, so the clients label keeps its previous value until
                        // it is reloaded later.
                        initAllSyncDates()
                        dialog.dismiss()
                    }
                    ?.setNegativeButton(getString(R.string.provider_settings_no)) { dialog, _ ->
                        dialog.dismiss()
                    }

                val alert = alertLayout.create()
                alert.show()
            }
        }
    }

    /**
     * Hands the back action to the host activity and does nothing if the fragment is detached.
     */
    private fun backButtonClicked() {
        activity?.onBackPressed()
    }

    /**
     * Returns true only when there is an active network that reports itself connected. If the
     * fragment is detached, activity is null and the cast to ConnectivityManager throws.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // No active network gives null here, which compares unequal to true and so counts as
        // offline.
        val isConnected: Boolean = activeNetwork?.isConnected == true

        if (isConnected) return true
        else {
            // Every call in this fragment passes true, so being offline always shows the message.
            if (dialog) {
                // run returns the dialog made by create(), which is then shown. The lambda's
                // dialog parameter shadows the Boolean parameter of the same name.
                AlertDialog.Builder(requireContext()).run {
                    setMessage(getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.main_close)) { dialog, _ ->
                            dialog.dismiss()
                        }
                    create()
                }.show()
            }
            // Returns false whether or not the message was shown; callers use this to skip all
            // tasks.
            return false
        }
    }
}
