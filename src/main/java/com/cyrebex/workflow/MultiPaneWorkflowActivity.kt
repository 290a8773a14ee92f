/*
 * Drives the step-by-step workflow screen for the worksheet held in MainActivity.edit, in one of
 * two layouts: a dual-pane layout, where a paging view shows the step fragments beside a step
 * list, or a single-pane layout, where picking a step opens WorkflowDetailActivity. onCreate loads
 * the flow for the worksheet's type of work and builds the primary menu and the step list; in dual
 * pane it also wires the pager, the Next/Previous buttons and the page listener, and onResume
 * restores the stored step. Two values are kept through Helper per worksheet: the 1-based current
 * step and the 0-based index of the highest unlocked step. Navigation updates them, and the list
 * items up to that index are then re-enabled. MainActivity.edit is shared state that is read and
 * written throughout, so onCreate must find it non-null.
 */
package com.cyrebex.workflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.franmontiel.localechanger.LocaleChanger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.NewWorkOrderDialog
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.PrimaryMenuAdapter
import com.cyrebex.asynctasks.GetShadowPlannedEmployees
import com.cyrebex.custom.CustomViewPager
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.DashboardFragment
import com.cyrebex.fragments.HoursFragment
import com.cyrebex.fragments.KlantenView
import com.cyrebex.fragments.WorksheetClientInfoOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterieelOverviewFragment
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.fragments.flowsteps.FreefieldsStepFragment
import com.cyrebex.fragments.flowsteps.OverviewStepFragment
import com.cyrebex.fragments.flowsteps.SendStepFragment
import com.cyrebex.fragments.flowsteps.SignatureStepFragment
import com.cyrebex.fragments.flowsteps.TimerStepFragment
import com.cyrebex.fragments.flowsteps.WorkFinishedStepFragment
import com.cyrebex.fragments.flowsteps.WorkstatusStepFragment
import com.cyrebex.objects.Flow
import com.cyrebex.objects.FlowStep
import org.jetbrains.anko.alert
import unnamed.WorkflowViewPagerAdapter

// Workflow.
class MultiPaneWorkflowActivity : AppCompatActivity() {
    private var closeOrder = false
    /**
     * Loaded once in onCreate from the edited worksheet's type of work. initWorkflowMenu passes
     * its steps to the list adapter, and initCurrentStepEnabled clamps the stored step against its
     * size, so both must run after onCreate has set it.
     */
    private lateinit var flow: Flow
    /**
     * Created on first use in initPrimaryMenu, which fills in its items and click callback before
     * attaching it to the RecyclerView.
     */
    private val primaryMenuAdapter: PrimaryMenuAdapter by lazy { PrimaryMenuAdapter() }
    private var recyclerView: RecyclerView? = null
    /**
     * Set in onCreate from whether the inflated layout shows the pager. Every method below uses it
     * to choose between showing fragments in place and launching WorkflowDetailActivity.
     */
    private var isDualPane = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multipane_workflow)

        // Nothing can be shown without an edited worksheet, so the activity closes before any view
        // setup reads MainActivity.edit.
        if (MainActivity.edit == null) {
            finish()
            return
        }

        // worksheet_id is used when it is non-empty, otherwise temporaryId. The row id from
        // getWorksheetById then feeds the image count.
        val worksheetId = MainActivity.edit.worksheet_id
        val temporaryId = MainActivity.edit.temporaryId
        var imageCount = 0
        var checkImagesWorksheetId = 0
        if(worksheetId != null && worksheetId != "") {
            checkImagesWorksheetId = DatabaseHelper.getWorksheetById(this, worksheetId)
            imageCount = DatabaseHelper.getImagesRows(this, checkImagesWorksheetId)
        } else if(temporaryId != null && temporaryId != ""){
            checkImagesWorksheetId = DatabaseHelper.getWorksheetById(this, temporaryId)
            imageCount = DatabaseHelper.getImagesRows(this, checkImagesWorksheetId)
        }

        // Any stored image for this worksheet marks images as changed, so onStop syncs them even
        // if nothing else was edited. For example, row id 12 with 3 image rows sets imagesChanged,
        // while a row id of 0 skips this whatever the count.
        if(checkImagesWorksheetId != 0 && imageCount > 0){
            MainActivity.edit.imagesChanged = true
        }

        flow = Helper.getFlow(this, MainActivity.edit.typeOfWork)

        checkDataExists()

        // The pager is only visible in the dual pane layout
        isDualPane = findViewById<View>(R.id.workflowViewPager)?.visibility == View.VISIBLE

        // initWorkflowMenu must run before the block below, because that block casts the list's
        // adapter to WorkflowStepsAdapter.
        if (MainActivity.edit != null) {
            initPrimaryMenu()
            initWorkflowMenu()
            if (isDualPane) {
                findViewById<CustomViewPager>(R.id.workflowViewPager).disableScroll(true)
                // With no steps, the pager is hidden and a small-text message is shown in its
                // place, but the adapter is still attached below.
                if (Helper.getFlow(this, MainActivity.edit.typeOfWork).steps.size == 0) {
                    findViewById<CustomViewPager>(R.id.workflowViewPager).visibility = View.GONE
                    findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty).text =
                            resources.getString(R.string.no_workflow_steps_message)
                    findViewById<TextView>(R.id.empty).textSize =
                            resources.getDimension(R.dimen.text_size_small)
                } else {
                    findViewById<CustomViewPager>(R.id.workflowViewPager).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty).visibility = View.GONE
                }

                findViewById<CustomViewPager>(R.id.workflowViewPager).adapter = WorkflowViewPagerAdapter(
                    supportFragmentManager,
                    Helper.getFlow(this, MainActivity.edit.typeOfWork),
                    this
                )
                // The listener refreshes each page as it becomes selected and saves the free
                // fields of its neighbours.
                findViewById<CustomViewPager>(R.id.workflowViewPager).addOnPageChangeListener(listener)

                // A non-zero selectedStep, meaning a step picked earlier, takes priority over
                // currentStep. Both are 0-based pager positions, and the list highlight is kept on
                // the same index as the pager.
                if (MainActivity.edit.selectedStep != 0) {
                    findViewById<CustomViewPager>(R.id.workflowViewPager).setCurrentItem(
                        MainActivity.edit.selectedStep,
                        true
                    )
                    (findViewById<ListView>(R.id.workflowMenu)
                            .adapter as WorkflowStepsAdapter).setSelectedIndex(
                        MainActivity.edit.selectedStep
                    )
                } else {
                    findViewById<CustomViewPager>(R.id.workflowViewPager).setCurrentItem(
                        MainActivity.edit.currentStep,
                        true
                    )
                    (findViewById<ListView>(R.id.workflowMenu)
                            .adapter as WorkflowStepsAdapter).setSelectedIndex(
                        MainActivity.edit.currentStep
                    )
                }

                // The navigation buttons are wired only in the dual-pane layout.
                // initNavigationBtns then sets their enabled state for the initial page.
                initClickListeners()
                initNavigationBtns()
            }

            // Started with worksheet_id, which may be null or empty for a worksheet that only has
            // a temporaryId.
            GetShadowPlannedEmployees(this, MainActivity.edit.worksheet_id).execute()
            // Restores the persisted step and the unlocked list items. onResume calls it again
            // each time the screen returns.
            initCurrentStepEnabled()

            val toolbarBackButton = findViewById<TextView>(R.id.workflowBackButton)
            toolbarBackButton.setSafeOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by LocaleChanger, so this activity's resources resolve in
        // the locale configured through that library.
        val context = LocaleChanger.configureBaseContext(newBase)
        super.attachBaseContext(context)
    }

    override fun onStop() {
        super.onStop()
        val worksheet = MainActivity.edit
        // Pending changes are pushed only when the activity is really finishing, not on every stop
        // such as moving to the background. Any one of the four change flags is enough to trigger
        // setChanged.
        if (worksheet != null && isFinishing) {
            if (worksheet.changed ||
                worksheet.imagesChanged ||
                worksheet.formsChanged ||
                worksheet.documentsChanged) {
                //we need to check if images changed

                // if our changes weren't synced earlier on resize, or pause - sync them here.
                MainActivity.edit.setChanged(true, true, true, applicationContext)
            }

        }

    }

    /*
    region; Touch listeners.
    */

    fun initClickListeners() {
        // The current page must pass its verifyStep check before anything moves. A failed check
        // leaves the pager, the list selection and the stored values unchanged.
        findViewById<TextView>(R.id.workflowNextButton).setSafeOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            //If current tab fulfils requirements.
            if (validateStepData()) {
                //Set new current index in pager.
                findViewById<CustomViewPager>(R.id.workflowViewPager)
                    .setCurrentItem(getItem(+1), true)

                //Set new index in steps menu
                (findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter)
                    .setSelectedIndex(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem)

                // Runs after the pager has moved, so the button states reflect the new page.
                initNavigationBtns()

                //To enable item
                val flowStep =
                    findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem) as FlowStep
                // The flag is set on the FlowStep object the list returns, so the menu click
                // handler's flowStep.isEnabled check accepts this step from now on.
                flowStep.isEnabled = true

                // The stored step is 1-based. For example, pager item 2 is saved as "3".
                setCurrentStep(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem + 1)

                val unlockedItem =
                    Helper.getUnlockedSteps(this, MainActivity.edit.worksheet_id).toInt()
                // The unlocked index only grows here: a stored 2 with new page 3 becomes "3", and
                // moving back never lowers it. toInt throws if the stored value is not numeric.
                if (unlockedItem < findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem) {
                    Helper.setUnlockedSteps(
                        this,
                        "" + findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem,
                        MainActivity.edit.worksheet_id
                    )
                }
            }
        }
        // Previous does no validation and leaves the unlocked index alone. Only the page, the list
        // selection, the stored step and the button states change.
        findViewById<TextView>(R.id.workflowPreviousButton).setSafeOnClickListener {
            KeyboardUtils.hideKeyboard(this)

            //Set new current index in pager.
            findViewById<CustomViewPager>(R.id.workflowViewPager)
                .setCurrentItem(getItem(-1), true)

            //Set new index in steps menu
            (findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter)
                .setSelectedIndex(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem)

            setCurrentStep(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem + 1)

            initNavigationBtns()
        }
    }

    override fun onResume() {
        super.onResume()
        initCurrentStepEnabled()
    }

    /**
     * Returns an offset from the pager's current page; for example, getItem(+1) on page 2 gives 3.
     * The result is not bounded here. Instead, initNavigationBtns disables Next on the last page
     * and Previous on page 0.
     */
    fun getItem(i: Int): Int {
        return findViewById<CustomViewPager>(R.id.workflowViewPager).getCurrentItem() + i
    }
    /*
    endregion
    */

    //Check if tab data fulfils requirements.'
    fun showNextStep() {
        // Public form of the Next button handler, with the same validation, paging, unlocking and
        // storage. Here the stored step is written before the new list item is enabled.
        if (validateStepData()) {
            //Set new current index in pager.
            findViewById<CustomViewPager>(R.id.workflowViewPager)
                .setCurrentItem(getItem(+1), true)

            //Set new index in steps menu
            (findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter)
                .setSelectedIndex(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem)

            initNavigationBtns()

            setCurrentStep(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem + 1)

            //To enable item
            val flowStep =
                findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem) as FlowStep
            flowStep.isEnabled = true

            val unlockedItem =
                Helper.getUnlockedSteps(this, MainActivity.edit.worksheet_id).toInt()
            if (unlockedItem < findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem) {
                Helper.setUnlockedSteps(
                    this,
                    "" + findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem,
                    MainActivity.edit.worksheet_id
                )
            }
        }
    }

    fun validateStepData(): Boolean {
        // Finds the visible page fragment by its "android:switcher:<pager id>:<position>" tag. The
        // non-null cast throws when no fragment has that tag or when that fragment is not a
        // BaseWorkflowFragment, so this needs the dual-pane pager with its current page created.
        val fragment = supportFragmentManager
            .findFragmentByTag(
                "android:switcher:${R.id.workflowViewPager}:" + findViewById<CustomViewPager>(
                    R.id.workflowViewPager
                ).currentItem
            )
                as BaseWorkflowFragment
        // The fragment's verifyStep result alone decides whether Next may advance.
        return fragment.verifyStep()
    }

    fun initNavigationBtns() {
        // Does nothing when the layout has no pager view.
        findViewById<CustomViewPager>(R.id.workflowViewPager)?.let {
            // Page 0 disables Previous and greys it with content_bg. Any other page enables it in
            // the secondary colour.
            if (it.currentItem == 0) {
                findViewById<TextView>(R.id.workflowPreviousButton).isEnabled = false
                findViewById<TextView>(R.id.workflowPreviousButton).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.content_bg
                    )
                )
            } else {
                findViewById<TextView>(R.id.workflowPreviousButton).isEnabled = true
                findViewById<TextView>(R.id.workflowPreviousButton).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.outsmart_secondary
                    )
                )
            }

            // Next is disabled on the last page: with 4 steps, page 3 gives 3 + 1 == 4. With 0
            // steps the sum is never equal, so Next stays enabled.
            if (it.currentItem + 1 == Helper.getFlow(
                    this,
                    MainActivity.edit.typeOfWork
                ).steps.size
            ) {
                findViewById<TextView>(R.id.workflowNextButton).isEnabled = false
                findViewById<TextView>(R.id.workflowNextButton).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.content_bg
                    )
                )
            } else {
                findViewById<TextView>(R.id.workflowNextButton).isEnabled = true
                findViewById<TextView>(R.id.workflowNextButton).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.outsmart_secondary
                    )
                )
            }
        }
    }

    /**
     * Reads the stored 1-based step and the unlocked index, enables the unlocked list items, then
     * selects the stored step. In dual pane the pager also moves to that step; in single pane only
     * the list highlight changes.
     */
    private fun initCurrentStepEnabled() {
        if (MainActivity.edit != null) {
            val workorderId = MainActivity.edit.worksheet_id
            val temporaryId = MainActivity.edit.temporaryId
            var currentStep = 0

            // The step is read by worksheet_id, else by temporaryId. With neither present it stays
            // 0.
            if (workorderId != null && workorderId != "") {
                currentStep = Helper.getStep(this, MainActivity.edit.worksheet_id).toInt()
            } else if(temporaryId != null && temporaryId != ""){
                currentStep = Helper.getStep(this, MainActivity.edit.temporaryId).toInt()
            }

            // Keep the stored step within the steps of the flow.
            if(currentStep > flow.steps.size){
                // For example, with 5 steps a stored "7" becomes 5, which shows page 4.
                currentStep = flow.steps.size
            }

            if (isDualPane) {
                // The unlocked index is always read by worksheet_id, even when the step above was
                // read by temporaryId.
                val unlockedItem =
                    Helper.getUnlockedSteps(this, MainActivity.edit.worksheet_id).toInt()

                // When the pager holds exactly unlockedItem + 1 pages, every step is unlocked. For
                // example, 5 pages with a stored "4" enables items 0 through 4. Any other count
                // goes through checkUnlockedSteps.
                if (findViewById<CustomViewPager>(R.id.workflowViewPager).adapter?.count ==
                    unlockedItem + 1
                ) {
                    for (i in 0..unlockedItem) {
                        //To enable item
                        (findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(
                            i
                        ) as FlowStep).isEnabled = true
                    }
                } else {
                    checkUnlockedSteps(unlockedItem)
                }

                // The 1-based stored step becomes the 0-based selection for both the list and the
                // pager, so a stored "3" selects page 2 and a stored 0 gives -1.
                MainActivity.edit.selectedStep = currentStep - 1
                (findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter).
                    setSelectedIndex(currentStep - 1)
                findViewById<CustomViewPager>(R.id.workflowViewPager).setCurrentItem(
                        currentStep - 1,
                        true
                    )
            } else {
                // Single pane runs the same unlock pass, but compares against the list adapter's
                // count because there is no pager.
                val unlockedItem =
                    Helper.getUnlockedSteps(this, MainActivity.edit.worksheet_id).toInt()
                val workFlowAdapter: ListAdapter? = findViewById<ListView>(R.id.workflowMenu).adapter
                if (workFlowAdapter?.count == unlockedItem + 1) {
                    for (i in 0..unlockedItem) {
                        //To enable item
                        (findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(
                            i
                        ) as FlowStep).isEnabled = true
                    }
                } else {
                    checkUnlockedSteps(unlockedItem)
                }

                val adapter: WorkflowStepsAdapter = findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter

                // The list highlights the stored step only when its adapter reports that position
                // as enabled.
                if (adapter.isEnabled(currentStep - 1)) {
                    adapter.setSelectedIndex(currentStep - 1)
                }
            }
        }
    }

    /**
     * Enables list items 0 through unlockedItem. If the stored index is past the last position
     * (count − 1), it is first rewritten and re-read: to "-1" when the list is empty, otherwise to
     * "0". For example, count 3 with a stored 6 leaves only item 0 enabled.
     */
    private fun checkUnlockedSteps(unlockedItem: Int) {
        var unlockedItem = unlockedItem
        // The !! requires the list adapter to be set, which initWorkflowMenu does before any
        // caller runs.
        val lastEnabledItem: Int = findViewById<ListView>(R.id.workflowMenu).adapter?.count!! - 1
        if(lastEnabledItem < unlockedItem) {
            if(lastEnabledItem == -1){
                Helper.setUnlockedSteps(this,  "" + lastEnabledItem, MainActivity.edit.worksheet_id)
            } else {
                Helper.setUnlockedSteps(this, "" + "0", MainActivity.edit.worksheet_id)
            }
            unlockedItem = Helper.getUnlockedSteps(this, MainActivity.edit.worksheet_id).toInt()
        }

        // A negative index, as stored for an empty list, enables nothing.
        if (unlockedItem >= 0) {
            for (i in 0..unlockedItem) {
                (findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(
                    i
                ) as FlowStep).isEnabled = true
            }
        }
    }

    /**
     * Only page selection is handled. The newly shown fragment is refreshed with reInit when it is
     * one of the listed types, and free-field pages next to it save their input.
     */
    private val listener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {

            val fragment = supportFragmentManager
                    .findFragmentByTag("android:switcher:${R.id.workflowViewPager}:" + position)


            if (fragment is TimerStepFragment) {
                fragment.reInit()
            }

            if (fragment is OverviewStepFragment) {
                fragment.reInit()
            }

            if (fragment is WorksheetHoursOverviewFragment) {
                fragment.reInit()
            }

            if (fragment is SendStepFragment) {
                fragment.reInit()
            }

            if (fragment is WorkstatusStepFragment) {
                fragment.reInit()
            }

            if (fragment is FreefieldsStepFragment) {
                fragment.reInit()
            }

            if (fragment is WorkFinishedStepFragment) {
                fragment.reInit()
            }

            // For a signature page, the list highlight is also moved to this position before
            // reInit.
            if (fragment is SignatureStepFragment) {
                (findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter).setSelectedIndex(position)
                fragment.reInit()
            }


            //Save the free fields of the neighbouring pages
            val prevfragment = supportFragmentManager
                    .findFragmentByTag("android:switcher:${R.id.workflowViewPager}:" + (position - 1))
            val nextfragment = supportFragmentManager
                    .findFragmentByTag("android:switcher:${R.id.workflowViewPager}:" + (position + 1))

            // Free-field pages on either side of the new page save their fields, so input survives
            // leaving them by swiping or by the buttons. Neighbours not found in the fragment
            // manager are null and are skipped.
            if (prevfragment is FreefieldsStepFragment) {
                prevfragment.saveFreeFields()

            }
            if (nextfragment is FreefieldsStepFragment) {
                nextfragment.saveFreeFields()

            }
        }
    }

    private fun checkDataExists() {
        if (MainActivity.edit == null) {
            finish()
        }
    }

    /**
     * Init click listeners of the primary menu
     */
    private fun initPrimaryMenu() {
        // The RecyclerView is kept in recyclerView so the setup further down can reach it.
        recyclerView = findViewById<RecyclerView>(R.id.primaryMenu).apply {
            layoutManager = LinearLayoutManager(MainActivity(), RecyclerView.VERTICAL, false)
        }

        //Build the menu items from the tablet settings
        val menuItems = ArrayList<String>()
        // Each entry is shown when its tablet setting is missing or exactly "1"; any other stored
        // value, such as "0", hides it. The order is fixed: customer info, job details, resources.
        if (Helper.getTabletSetting(this, "WORKFLOW_SHOW_CLIENT_DATA") != null)  {
            if (Helper.getTabletSetting(this, "WORKFLOW_SHOW_CLIENT_DATA") == "1") {
                menuItems.add(getString(R.string.primary_menu_customer_info))
            }
        } else {
            menuItems.add(getString(R.string.primary_menu_customer_info))
        }

        if (Helper.getTabletSetting(this, "WORKFLOW_SHOW_WORK_DETAILS") != null)  {
            if (Helper.getTabletSetting(this, "WORKFLOW_SHOW_WORK_DETAILS") == "1") {
                menuItems.add(getString(R.string.primary_menu_job_details))
            }
        } else {
            menuItems.add(getString(R.string.primary_menu_job_details))
        }

        if (Helper.getTabletSetting(this, "WORKFLOW_SHOW_RESOURCES") != null)  {
            if (Helper.getTabletSetting(this, "WORKFLOW_SHOW_RESOURCES") == "1") {
                menuItems.add(getString(R.string.primary_menu_resources))
            }
        } else {
            menuItems.add(getString(R.string.primary_menu_resources))
        }

        primaryMenuAdapter.menuItems = menuItems
        recyclerView?.apply {
            setHasFixedSize(true)
            // This replaces the layout manager set when the view was fetched, so the one built
            // from the RecyclerView's own context is the one in effect.
            layoutManager = LinearLayoutManager(context)
            adapter = primaryMenuAdapter
        }

        // Clicks are matched by the displayed label against the same string resources used to
        // build the list, so labels and this mapping must stay identical.
        primaryMenuAdapter.onItemClick = { value ->
            when(value) {
                resources.getString(R.string.primary_menu_customer_info) -> {
                    showClientInfo()
                }

                resources.getString(R.string.primary_menu_job_details) -> {
                    showJobDetails(false, false)
                }

                resources.getString(R.string.primary_menu_resources) -> {
                    showResources()
                }
            }
        }
    }

    /**
     * Init click listeners of the workflow menu
     */
    private fun initWorkflowMenu() {
        // If workflow fragment can't be found
        if (!isDualPane) {
            //checks if there are any steps in the new ipad flow
            if(Helper.getFlow(this, MainActivity.edit.typeOfWork).steps.size == 0) {
                //If null, show no workflow steps
                findViewById<ListView>(R.id.workflowMenu).visibility = View.GONE
                findViewById<TextView>(R.id.emptyNoMultiPane).visibility = View.VISIBLE
                findViewById<TextView>(R.id.emptyNoMultiPane).text = resources.getString(R.string.no_workflow_steps_message)
                findViewById<TextView>(R.id.emptyNoMultiPane).textSize = resources.getDimension(R.dimen.text_size_small)
            } else {
                findViewById<ListView>(R.id.workflowMenu).visibility = View.VISIBLE
                findViewById<TextView>(R.id.emptyNoMultiPane).visibility = View.GONE
            }
        } else {
            // In dual pane the empty case is handled by onCreate with the pager's own empty view,
            // so the list is always shown here.
            findViewById<ListView>(R.id.workflowMenu).visibility = View.VISIBLE
            findViewById<TextView>(R.id.emptyNoMultiPane).visibility = View.GONE
        }

        // Every later cast of getItemAtPosition to FlowStep, and of the list adapter to
        // WorkflowStepsAdapter, relies on this assignment.
        findViewById<ListView>(R.id.workflowMenu).adapter = WorkflowStepsAdapter(this, flow.steps)
        findViewById<ListView>(R.id.workflowMenu).onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    //Get flowstep order number
                    val flowStep =
                        findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(position) as FlowStep
                    //Make sure flowstep is currently enabled
                    if (flowStep.isEnabled) {
                        // Taps on steps whose FlowStep is not enabled are ignored. In dual pane,
                        // the pager container replaces any primary-menu fragment and shows page
                        // flowStep.order − 1, since order is 1-based (order 3 gives page 2). The
                        // stored step becomes position + 1.
                        if (isDualPane) {
                            val workflowStepsAdapter = findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter
                            //If tab may be clicked
                            if (workflowStepsAdapter.isEnabled(position)) {
                                //Set pager and menu to new tab.
                                workflowStepsAdapter.setSelectedIndex(position)
                                setCurrentStep(position + 1)
                                //Show workflow
                                findViewById<LinearLayout>(R.id.fragment_container).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.workflowViewPagerContainer).visibility = View.VISIBLE

                                //Show new tab
                                findViewById<CustomViewPager>(R.id.workflowViewPager).setCurrentItem(
                                    flowStep.order - 1
                                )
                                MainActivity.edit.selectedStep = flowStep.order - 1
                            }

                            //Show navigation buttons
                            if (findViewById<LinearLayout>(R.id.workflowNavContainer) != null) {
                                findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                            }
                        } else {
                            // Single pane first refreshes the unlocked items, then highlights the
                            // step and stores position + 1. It then opens WorkflowDetailActivity
                            // with itemOrder = position under request code 1, and onActivityResult
                            // handles what comes back.
                            val unlockedItem = Helper.getUnlockedSteps(
                                this@MultiPaneWorkflowActivity,
                                MainActivity.edit.worksheet_id
                            ).toInt()
                            val workFlowAdapter: ListAdapter? =
                                findViewById<ListView>(R.id.workflowMenu).adapter
                            if (workFlowAdapter?.count == unlockedItem + 1) {
                                for (i in 0..unlockedItem) {
                                    //To enable item
                                    (findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(
                                        i
                                    ) as FlowStep).isEnabled = true
                                }
                            } else {
                                checkUnlockedSteps(unlockedItem)
                            }

                            val adapter: WorkflowStepsAdapter =
                                findViewById<ListView>(R.id.workflowMenu).adapter as WorkflowStepsAdapter
                            //If the step may be clicked
                            if (adapter.isEnabled(position)) {
                                //Show step
                                adapter.setSelectedIndex(position)
                            }
                            //Show navigation buttons
                            if (findViewById<LinearLayout>(R.id.workflowNavContainer) != null) {
                                findViewById<LinearLayout>(R.id.workflowNavContainer).visibility =
                                    View.VISIBLE
                            }
                            setCurrentStep(position + 1)
                            val intent = Intent(this@MultiPaneWorkflowActivity, WorkflowDetailActivity::class.java)
                            intent.putExtra("itemOrder", position)
                            startActivityForResult(intent, 1)
                        }

                        // Runs in both layouts. Without a pager it has no effect.
                        initNavigationBtns()
                    }
                }
    }

    /**
     * Dual pane hides the pager container and puts a new client overview fragment into
     * fragment_container. Picking a workflow step later swaps the containers back. Single pane
     * opens WorkflowDetailActivity with item "clientinfo".
     */
    private fun showClientInfo() {
        if (isDualPane) {
            val fragment = WorksheetClientInfoOverviewFragment()
            findViewById<LinearLayout>(R.id.workflowViewPagerContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.fragment_container).visibility = View.VISIBLE

            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        } else {
            val intent = Intent(this, WorkflowDetailActivity::class.java)
            intent.putExtra("item", "clientinfo")
            startActivity(intent)
        }
    }

    /**
     * Same container swap as showClientInfo, with the resources overview. Single pane passes item
     * "resources".
     */
    private fun showResources() {
        if (isDualPane) {
            val fragment = WorksheetMaterieelOverviewFragment()
            findViewById<LinearLayout>(R.id.workflowViewPagerContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.fragment_container).visibility = View.VISIBLE


            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        } else {
            val intent = Intent(this, WorkflowDetailActivity::class.java)
            intent.putExtra("item", "resources")
            startActivity(intent)
        }
    }

    /**
     * Same container swap as showClientInfo, with the job details overview. Single pane passes
     * item "jobdetails".
     */
    private fun showJobDetails(openEdit: Boolean, forceLayoutRotate: Boolean) {
        if (isDualPane) {
            val fragment = WorksheetJobDetailsOverviewFragment()
            findViewById<LinearLayout>(R.id.workflowViewPagerContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.fragment_container).visibility = View.VISIBLE

            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        } else {
            val intent = Intent(this, WorkflowDetailActivity::class.java)
            intent.putExtra("item", "jobdetails")
            startActivity(intent)
        }
    }

    /**
     * Entry point without an agenda date or time. It logs a debug line, then delegates with both
     * set to null.
     */
    fun switchFragement(currPosition: Int):Boolean{
        Log.d("Break", "Break")
        return switchFragement(currPosition,null,null)
    }
    /**
     * Maps a navigation position, read from integer string resources, to a screen. Dashboard,
     * Customers and Hours replace frame_container, Work Order starts activities, and any other
     * position falls back to the dashboard. For every position except Settings, worker and company
     * data must be complete; otherwise a dialog is shown and false is returned before anything is
     * committed.
     */
    private fun switchFragement(currPosition: Int, dateClicked:String?, timeClicked:String?):Boolean {
        val transaction = supportFragmentManager.beginTransaction()
        //Determine if the worker and company data are complete
        if (currPosition != getString(R.string.layout_frame_column_position_Settings).toInt() && !MainActivity.helper.IsWorkerAndCompanyCompleted()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.main_missing_companydata))
            builder.setMessage(getString(R.string.main_missing_companydata_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.oke)) { dialog, _ ->
                    dialog.dismiss()
                }
            val alert = builder.create()
            alert.show()
            return false

        } else {

            //Determine where we are going to switch too.
            val dashboard_id =
                getString(R.string.layout_frame_column_position_help_Dashboard).toInt()
            val overview = getString(R.string.layout_frame_column_position_Overview).toInt()
            val workorder = getString(R.string.layout_frame_column_position_Work_Order).toInt()
            val customers = getString(R.string.layout_frame_column_position_Customers).toInt()
            val settings = getString(R.string.layout_frame_column_position_Settings).toInt()
            val hours = getString(R.string.layout_frame_column_position_Hours).toInt()
            val helpbutton = getString(R.string.layout_frame_column_position_Help).toInt()


            //Depending on the menu item clicked we generate that context.
            if (currPosition == dashboard_id) {
                transaction.replace(R.id.frame_container, DashboardFragment(),
                    MainActivity.DASHBOARD
                )
            } else if (currPosition == workorder) {
                try {
                    // When flows exist and the edited worksheet has a type of work, this opens a
                    // new instance of this activity if a flow is found, or MultiPaneActivity if
                    // not, and only when a customer is set. Otherwise it shows a toast. Without an
                    // edited type of work, NewWorkOrderDialog is opened with the clicked agenda
                    // date and time.
                    if(Helper.getFlowList(this).size > 0) {
                        when {
                            MainActivity.edit != null && MainActivity.edit.typeOfWork != null -> {

                                // If the workorder is not null and it has a valid worksheet_id then check if this worksheet has a flowType
                                if (Helper.getFlow(this, MainActivity.edit.typeOfWork) != null) {
                                    if (MainActivity.edit.klant != null) {
                                        //Has flow
                                        startActivity(
                                            Intent(
                                                this,
                                                MultiPaneWorkflowActivity::class.java
                                            )
                                        )
                                    } else {
                                        Toast.makeText(
                                            this,
                                            "Something went wrong",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                } else {
                                    //Has no flow
                                    if (MainActivity.edit.klant != null) {
                                        startActivity(Intent(this, MultiPaneActivity::class.java))
                                    } else {
                                        Toast.makeText(
                                            this,
                                            "Something went wrong",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                            else -> {
                                val intent = Intent(this, NewWorkOrderDialog::class.java)
                                intent.putExtra("clickedAgendaDate", dateClicked)
                                intent.putExtra("clickedAgendaWorktime", timeClicked)

                                startActivityForResult(intent, 1)
                            }
                        }

                    }else
                        if (MainActivity.edit == null &&  dateClicked != null) {
                            val intent = Intent(this, NewWorkOrderDialog::class.java)
                            intent.putExtra("clickedAgendaDate", dateClicked)
                            intent.putExtra("clickedAgendaWorktime", timeClicked)
                            startActivityForResult(intent, 1)
                        } else if(MainActivity.edit != null && MainActivity.edit.klant != null) {
                            startActivity(Intent(this, MultiPaneActivity::class.java))
                    }
                } catch (e: Exception) {
                    try {
                        // Any exception in the work-order branch is reported to Crashlytics. A
                        // failure of the reporting itself is swallowed, so the method still
                        // commits and returns true.
                        FirebaseCrashlytics.getInstance().recordException(e)
                    } catch (f: Exception) {
                    }
                }
            } else if (currPosition == customers) {
                transaction.replace(R.id.frame_container, KlantenView(),
                    MainActivity.KLANTEN
                )
            } else if (currPosition == hours) {
                transaction.replace(R.id.frame_container, HoursFragment(),
                    MainActivity.HOURS
                )

            } else  {

                transaction.replace(R.id.frame_container, DashboardFragment(),
                    MainActivity.DASHBOARD
                )
            }
        }
        // The transaction is committed even on the work-order path, where nothing was added to it.
        // commitAllowingStateLoss lets it run after the activity's state has been saved.
        transaction.commitAllowingStateLoss()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    //region; Handle result from NewWorkOrderDialog.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both extras are null only when no data Intent came back. An Intent without "stepNr"
        // gives -1, which still reaches setSelection below.
        val stepNr: Int? = data?.getIntExtra("stepNr", -1)
        val closeOrder: Boolean? = data?.getBooleanExtra("closeOrder", false)

        // Request code 1 covers both the step detail and the new work order launches. On OK, the
        // list position and the unlocked items are refreshed the same way as in
        // initCurrentStepEnabled.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            // Only (de)select when we got a stepNr result.
            if (stepNr != null) {
                findViewById<ListView>(R.id.workflowMenu).setSelection(stepNr)
            }

            val unlockedItem =
                Helper.getUnlockedSteps(this, MainActivity.edit.worksheet_id).toInt()
            val workFlowAdapter: ListAdapter? = findViewById<ListView>(R.id.workflowMenu).adapter
            if (workFlowAdapter?.count == unlockedItem + 1) {
                for (i in 0..unlockedItem) {
                    //To enable item
                    (findViewById<ListView>(R.id.workflowMenu).getItemAtPosition(
                        i
                    ) as FlowStep).isEnabled = true
                }
            } else {
                checkUnlockedSteps(unlockedItem)
            }
        }

        //request code of 4444 is used to handle results from picking documents from file system
        if (requestCode == 4444 && resultCode == Activity.RESULT_OK) {
            // Document-picker results are passed to GenericSystemFilePicker along with the
            // returned data.
            GenericSystemFilePicker(this@MultiPaneWorkflowActivity).tryHandleOpenDocumentResult(requestCode, resultCode, data)
        }

        // This is checked whatever the request and result codes, so any returning activity can
        // close this screen by sending closeOrder true.
        if (closeOrder != null) {
            if (closeOrder) {
                closeOrder()
            }
        }
    }
    //endregion


    //region; Editing - Handle save, cancel, back.

    fun closeOrder() {
        // finish marks the activity as finishing, so onStop syncs pending changes.
        // super.onBackPressed is then called directly.
        finish()
        super.onBackPressed()
    }

    private fun saveWorkOrder() {
        if (MainActivity.edit == null) {
            finish()
            return
        }

        MainActivity.edit.setChanged(true, true, false, applicationContext)
    }
    //endregion

    fun showWrongTimerAlert() {
        // Built with Anko and cast to the platform AlertDialog so its buttons can be reached.
        // Button slots that are absent are skipped through ?.. Because the dialog cannot be
        // dismissed by back or an outside tap, OK is the only way out.
        val alert = alert(getString(R.string.timerStepErrorDescription), getString(R.string.timerStepErrorTitel)){
            positiveButton(android.R.string.ok) {
                onWrongTimerPopupStop()
            }
        }.show()
        (alert as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor( alert.context, R.color.outsmart_secondary))
        alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor( alert.context, R.color.outsmart_secondary))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor( alert.context, R.color.outsmart_secondary))
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
    }

    /**
     * OK leaves the screen through the normal back path, which also runs this activity's back
     * handling.
     */
    internal fun onWrongTimerPopupStop(){
        //Execute the code when 'ok' is clicked in the popup
        onBackPressed()
    }

    /**
     * Persists the 1-based step for the worksheet, keyed by worksheet_id when it is non-empty,
     * else by temporaryId. For example, nr 3 with a worksheet_id stores "3" under it. When both
     * ids are empty strings, nothing is stored.
     */
    private fun setCurrentStep(nr: Int) {
        if (MainActivity.edit.temporaryId != "") {
            //If it already has a worksheet id, use it.
            if (MainActivity.edit.worksheet_id != null && MainActivity.edit.worksheet_id != "") {
                Helper.setStep(this, "" + nr, MainActivity.edit.worksheet_id)
            } else if(MainActivity.edit.temporaryId != ""){
                Helper.setStep(this, "" + nr, MainActivity.edit.temporaryId)
            }
        } else if (MainActivity.edit.worksheet_id != "") {
            //If it already has a worksheet id, use it.
            if (MainActivity.edit.worksheet_id != "") {
                Helper.setStep(this, "" + nr, MainActivity.edit.worksheet_id)
            } else if(MainActivity.edit.temporaryId != ""){
                Helper.setStep(this, "" + nr, MainActivity.edit.temporaryId)
            }
        }
    }
}
