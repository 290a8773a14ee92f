/*
 * Builds the dashboard screen from state held statically on MainActivity and from local database
 * queries. Once the view exists, onViewCreated wires the click handlers and then fills in today's
 * planning, the account connection panels, this week's work orders, the hour totals and the worker
 * and company profile. Most data comes from MainActivity.helper and MainActivity.edit, and from
 * DatabaseHelper calls given the fragment's context. Tapping a week row stores the chosen
 * worksheet in MainActivity.edit and then asks the activity to switch fragments. Repeated taps on
 * the employee photo step a click counter in UrlManager that ends in toggling debug mode.
 */
package com.cyrebex.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.franmontiel.localechanger.utils.ActivityRecreationHelper
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WeeklyRowAdapter
import com.cyrebex.asynctasks.ConnectToWebsiteAsync
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.Base64WorkerTask
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.OnItemClickListener
import com.cyrebex.extensions.addOnItemClickListener
import com.cyrebex.objects.WeeklyRow
import com.cyrebex.objects.WorksheetHistoryRow

import de.hdodenhof.circleimageview.CircleImageView

class DashboardFragment : Fragment() {
    /**
     * Created on first use in setupWeekplanning. The same instance is kept across view recreations
     * and only gets a new item list and RecyclerView there.
     */
    private val weeklyRowAdapter: WeeklyRowAdapter by lazy { WeeklyRowAdapter() }
    /**
     * Backs the adapter: setupWeekplanning assigns this list as weeklyRowItems. openWorkOrder
     * indexes it by adapter position, so its order must match the rows shown.
     */
    private val listItems: MutableList<WeeklyRow> = mutableListOf()


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).setActionBarTitle("Dashboard")

        // All setup steps share this one try block. An exception in any step skips every later
        // step, including marking menu entry 0 as checked.
        try {
            // Listeners go first so the buttons and rows respond even if a later step fills in
            // nothing.
            initClickListeners()

            // setupAccountStatus and isWorkerAndCompanyCompleted both set the same three account
            // views. Whichever finishes last decides what is shown.
            setupPlanningToday()
            setupAccountStatus()
            setupWeekplanning()
            setupHours()
            isWorkerAndCompanyCompleted()
            setupCompanyInfo()
            (activity as MainActivity).menu.listView.setItemChecked(0, true)
        } catch (e: Exception) {

        }
    }

    private fun initClickListeners() {
        // Both the connected and the connect panel lead to the same settings position. That
        // position is read from a string resource and parsed to an Int.
        requireView().findViewById<Button>(R.id.dashboardAccountStatusConnectedButton).setOnClickListener {
            (activity as MainActivity).switchFragement(resources.getString(R.string.layout_frame_column_position_Settings).toInt())
        }
        requireView().findViewById<Button>(R.id.dashboardAccountStatusConnectButton).setOnClickListener {
            (activity as MainActivity).switchFragement(resources.getString(R.string.layout_frame_column_position_Settings).toInt())
        }

        val weekPlanningListView = requireView().findViewById<RecyclerView>(R.id.dashboardWeekPlanningList)
        // The clicked adapter position is passed on unchanged and used as an index into listItems.
        weekPlanningListView.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                openWorkOrder(position)
            }
        })

        // The safe call skips the listener if the layout has no employee photo view.
        requireView().findViewById<CircleImageView>(R.id.dashboardCompanyInfoEmployeePhoto)?.setOnClickListener {
            onDashboardPhotoClicked()
        }
    }

    /**
     * Steps a counter in UrlManager that lives beyond this fragment. Below MINIMAL_CLICKS nothing
     * is shown. At exactly REQUIRED_CLICKS debug mode is acted on. Any other count shows how many
     * clicks remain.
     */
    private fun onDashboardPhotoClicked() {
        // Empty branch: early clicks only reach the increment at the end of the method.
        if (UrlManager.DEBUG_CLICKS < UrlManager.MINIMAL_CLICKS) {
        }
        else {
            if (UrlManager.DEBUG_CLICKS == UrlManager.REQUIRED_CLICKS) {
                // If debug is already on, it is switched off at once without a dialog, and the
                // activity is closed.
                if (UrlManager.isDebugEnabled(activity as MainActivity)) {
                    UrlManager.setDebugMode(activity as MainActivity, !UrlManager.isDebugEnabled(activity as MainActivity))
                    UrlManager.DEBUG_CLICKS = 0

                    // Close activity
                    (activity as MainActivity).finish()
                } else {
                    // Reset before the dialog opens. The increment at the end of this method then
                    // leaves the counter at 1 until a dialog button sets it back to 0.
                    UrlManager.DEBUG_CLICKS = 0

                    val builder = AlertDialog.Builder(activity as MainActivity)
                    with(builder)
                    {
                        setTitle(R.string.fragment_dashboard_warning_enabling_debug)
                        setMessage(getString(R.string.fragment_dashboard_warning_enabling_debug_message))
                        setCancelable(true)
                        // Runs later, when the button is tapped. It toggles debug, shows the new
                        // state, then recreates the activity so the changed mode takes effect in a
                        // fresh activity.
                        setPositiveButton("Inschakelen") { dialogInterface, _ ->
                            UrlManager.setDebugMode(activity as MainActivity, !UrlManager.isDebugEnabled(activity as MainActivity))
                            UrlManager.DEBUG_CLICKS = 0
                            ToastHelper.makeText(activity as MainActivity, "Debug is ${if (UrlManager.isDebugEnabled(activity as MainActivity)) "ingeschakeld!" else "uitgeschakeld!"}").show()
                            dialogInterface.dismiss()

                            ActivityRecreationHelper.recreate(activity as MainActivity, false)
                        }
                        setNegativeButton(getString(R.string.fragment_dashboard_set_canceled_button)) {
                                dialogInterface, _ ->
                            UrlManager.DEBUG_CLICKS = 0
                            dialogInterface.dismiss()
                        }
                        // This later call overrides setCancelable(true) above, so the dialog can
                        // only be closed with one of its buttons.
                        setCancelable(false)
                        create().show()
                    }
                }
            }
            else {
                // The remaining count is REQUIRED_CLICKS minus the counter before this click is
                // added. For example, with REQUIRED_CLICKS at 7 and the counter at 5, the toast
                // asks for 2 more clicks.
                ToastHelper.makeText(activity as MainActivity, "Klik nog ${UrlManager.REQUIRED_CLICKS - UrlManager.DEBUG_CLICKS} keer om debug ${if (UrlManager.isDebugEnabled(activity as MainActivity)) "uit" else "in"} te schakelen!").show()
            }
        }
        // Runs on every path, including right after the counter was reset to 0 above.
        UrlManager.DEBUG_CLICKS++
    }

    /**
     * Looks up the stored worksheet by the row's databaseId, converted to Int. The result is
     * placed in MainActivity.edit before the switch, so it is already set when the work order
     * position is shown.
     */
    private fun openWorkOrder(position: Int) {
        // Get worksheet
        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, listItems[position].databaseId.toInt())

        // Switch to work-order form
        (activity as MainActivity).switchFragement(getString(R.string.layout_frame_column_position_Work_Order).toInt())
    }

    /**
     * Fills the name fields only when a worker is set, and the company fields only when a customer
     * is set. Fields are left as the layout has them otherwise.
     */
    private fun setupCompanyInfo() {
        // Load worker profile information
        val worker = MainActivity.helper.worker
        if (worker != null) {
            requireView().findViewById<TextView>(R.id.dashboardCompanyInfoEmployeeName).text = worker.employeeName
            requireView().findViewById<TextView>(R.id.dashboardCompanyInfoEmployeeLastname).text = worker.employeeLastname
            requireView().findViewById<TextView>(R.id.dashboardCompanyInfoEmployeeCount).text = worker.employeeNr
        }

        // Load company profile information
        val customer = MainActivity.helper.customer
        if (customer != null) {
            requireView().findViewById<TextView>(R.id.dashboardCompanyInfoName).text = customer.company
            // An empty logosrc means there is no logo, so Picasso is not asked to load anything.
            if (customer.logosrc != "") {
                Picasso.get().load(customer.logosrc).into(requireView().findViewById<AppCompatImageView>(R.id.dashboardCompanyInfoPhoto))
            }

            // The worker photo is only loaded inside the customer check. It is handed to
            // Base64WorkerTask together with the image view that task fills.
            if (MainActivity.helper.workerImage != "") {
                val asyncTask = Base64WorkerTask(requireView().findViewById<CircleImageView>(R.id.dashboardCompanyInfoEmployeePhoto))
                asyncTask.execute(MainActivity.helper.workerImage)
            }
        }
    }

    private fun setupHours() {
        // Without a worker there is no employee number to total hours for, so both hour fields
        // keep their layout text.
        if (MainActivity.helper.worker == null) return
        requireView().findViewById<TextView>(
            R.id.dashboardHoursLastWeekHours
        ).text = DatabaseHelper.getHoursLastWeek(context, MainActivity.helper.worker.employeeNr)
        requireView().findViewById<TextView>(
            R.id.dashboardHoursCurrentWeekHours
        ).text = DatabaseHelper.getHoursThisWeek(context, MainActivity.helper.worker.employeeNr)
    }

    private fun setupPlanningToday() {
        // Shows the date and time of the worksheet in MainActivity.edit, or a placeholder text
        // when none is selected.
        requireView().findViewById<TextView>(R.id.dashboardPlanningCurrentStarttime).text = if (MainActivity.edit != null) "${MainActivity.edit!!.workDate} ${MainActivity.edit!!.workTime}" else getString(R.string.fragment_dashboard_no_order_selected)

        // May return null when no row is found. The else branch hides the location line and shows
        // the unknown text as the start time.
        val closesWork = DatabaseHelper.databaseToClosesWorksheetRow(context)
        if (closesWork != null) {
            requireView().findViewById<TextView>(R.id.dashboardPlanningNextLocation).text = "${closesWork.street} ${closesWork.streetno} ${closesWork.zip} ${closesWork.city}"
            requireView().findViewById<TextView>(R.id.dashboardPlanningNextStarttime).text = "${closesWork.workDate} ${closesWork.workTime}"
            requireView().findViewById<TextView>(R.id.dashboardPlanningNextLocation).visibility = TextView.VISIBLE
        }
        else {
            requireView().findViewById<TextView>(R.id.dashboardPlanningNextLocation).text = ""
            requireView().findViewById<TextView>(R.id.dashboardPlanningNextLocation).visibility = TextView.GONE
            requireView().findViewById<TextView>(R.id.dashboardPlanningNextStarttime).text = getString(R.string.fragment_dashboard_popup_unknown)
        }
    }

    private fun setupWeekplanning() {
        // listItems is a field that outlives the view, so it is cleared before the rows are added
        // again.
        val rows = DatabaseHelper.thisWeekRows(context)
        listItems.clear()

        // With at least one row, each history row is copied into a WeeklyRow with the same id,
        // date, time and address fields, in the order returned.
        if (rows != null && rows.size > 0) {
            for (i in 0 until rows.size) {
                val row: WorksheetHistoryRow = rows[i]
                listItems.add(WeeklyRow(row.databaseId, row.workDate, row.workTime, row.street, row.streetno, row.zip, row.city))
            }
            weeklyRowAdapter.weeklyRowItems = listItems
            val weekplanList: RecyclerView = requireView().findViewById(R.id.dashboardWeekPlanningList)
            weekplanList.layoutManager = LinearLayoutManager(weekplanList.context, RecyclerView.VERTICAL, false)
            weekplanList.adapter = weeklyRowAdapter
            weekplanList.addItemDecoration(DividerItemDecoration(weekplanList.context, DividerItemDecoration.VERTICAL))

            requireView().findViewById<RecyclerView>(R.id.dashboardWeekPlanningList).adapter = weeklyRowAdapter
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.dashboardWeekPlanningList).visibility = RecyclerView.GONE
            requireView().findViewById<TextView>(R.id.dashboardWeekPlanningEmpty).visibility = TextView.VISIBLE
        }
    }

    /**
     * activeNetworkInfo can be null when no network is active. The safe call turns that case into
     * false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork?.isConnected == true
    }

    /**
     * Picks one of three states: details complete and online starts ConnectToWebsiteAsync with the
     * three account views; details complete but offline shows the connected panel; details missing
     * shows the connect panel. The spinner is hidden in both offline and missing cases.
     */
    private fun setupAccountStatus() {
        // Check account status
        if (MainActivity.helper != null) {
            val helper = MainActivity.helper
            if (helper.IsWorkerAndCompanyCompleted()) {
                if (isNetworkAvailable()) {
                    val asyncTask = ConnectToWebsiteAsync(activity, requireView().findViewById(
                        R.id.dashboardAccountStatusConnect
                    ), requireView().findViewById(
                        R.id.dashboardAccountStatusConnected
                    ), requireView().findViewById(
                        R.id.dashboardAccountStatusConnectLoadingSpinner
                    ))
                    // The task receives the company id, employee number, first name and last name
                    // in that order.
                    asyncTask.execute(MainActivity.helper.bedrijfsID, MainActivity.helper.worker.employeeNr,
                        MainActivity.helper.worker.employeeName, MainActivity.helper.worker.employeeLastname)
                }
                else {
                    requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnected).visibility = LinearLayout.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnect).visibility = LinearLayout.GONE
                    requireView().findViewById<ProgressBar>(R.id.dashboardAccountStatusConnectLoadingSpinner).visibility = ProgressBar.GONE
                }
            } else { // Bedrijfsgegevens nog niet ingevuld.
                // Show bedrijfsgegevens instellen screen
                requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnected).visibility = LinearLayout.GONE
                requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnect).visibility = LinearLayout.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.dashboardAccountStatusConnectLoadingSpinner).visibility = ProgressBar.GONE
            }
        }
    }

    /**
     * Returns nothing and makes the same three-way choice as setupAccountStatus. It reads
     * MainActivity.helper without a null check and passes the activity cast to MainActivity.
     */
    private fun isWorkerAndCompanyCompleted() {
        // Check if worker and company data are filled out.
        if (MainActivity.helper.IsWorkerAndCompanyCompleted()) {
            if (isNetworkAvailable()) {
                val asyncTask = ConnectToWebsiteAsync(activity as MainActivity, requireView().findViewById(
                    R.id.dashboardAccountStatusConnect
                ), requireView().findViewById(
                    R.id.dashboardAccountStatusConnected
                ), requireView().findViewById(
                    R.id.dashboardAccountStatusConnectLoadingSpinner
                ))
                // A second ConnectToWebsiteAsync is started here with the same views and arguments
                // as in setupAccountStatus.
                asyncTask.execute(MainActivity.helper.bedrijfsID, MainActivity.helper.worker.employeeNr,
                    MainActivity.helper.worker.employeeName, MainActivity.helper.worker.employeeLastname)
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnected).visibility = LinearLayout.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnect).visibility = LinearLayout.GONE
                requireView().findViewById<ProgressBar>(R.id.dashboardAccountStatusConnectLoadingSpinner).visibility = ProgressBar.GONE
            }
        }
        else {
            // Show bedrijfsgegevens instellen screen
            requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnected).visibility = LinearLayout.GONE
            requireView().findViewById<LinearLayout>(R.id.dashboardAccountStatusConnect).visibility = LinearLayout.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.dashboardAccountStatusConnectLoadingSpinner).visibility = ProgressBar.GONE
        }
    }
}
