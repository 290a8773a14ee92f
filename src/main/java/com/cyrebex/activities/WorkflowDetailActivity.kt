/*
 * Shows one worksheet, held in MainActivity.edit, either as a single detail fragment or as a
 * step-by-step workflow in a pager. onCreate picks the mode from the "item" extra. Without it, the
 * pager is built from getFlow for edit's typeOfWork and opens the step given by "itemOrder". Next
 * validates the current step through BaseWorkflowFragment.verifyStep before moving on, and records
 * the highest unlocked step per worksheet_id. Previous moves back without checks. workflowId
 * follows the current page and goes back to the caller in the result, so edit must be set before
 * this activity starts.
 */
package com.cyrebex.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.activities.MainActivity.edit
import com.cyrebex.custom.CustomViewPager
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper.getFlow
import com.cyrebex.data.Helper.getUnlockedSteps
import com.cyrebex.data.Helper.setStep
import com.cyrebex.data.Helper.setUnlockedSteps
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.WorksheetClientInfoOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterieelOverviewFragment
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.fragments.flowsteps.OverviewStepFragment
import com.cyrebex.fragments.flowsteps.SendStepFragment
import com.cyrebex.fragments.flowsteps.TimerStepFragment
import com.cyrebex.fragments.flowsteps.WorkstatusStepFragment
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import kotlinx.android.synthetic.main.activity_workflow_details.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.textColor
import unnamed.WorkflowViewPagerAdapter

class WorkflowDetailActivity : AppCompatActivity() {

    /**
     * Index of the current pager page; it stays -1 in detail mode, so onBackPressed then reports
     * stepNr -1.
     */
    private var workflowId: Int = -1

    /**
     * On each page selection, only the step types checked below get reInit, so they refresh when
     * they come into view; other fragments are left untouched.
     */
    private val listener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            // Pager fragments are tagged as "android:switcher:<pagerId>:<position>"
            val fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.workflowViewPager + ":" + position)

            if(fragment is TimerStepFragment) {
                fragment.reInit()
            }

            if(fragment is WorksheetHoursOverviewFragment) {
                fragment.reInit()
            }

            if(fragment is WorksheetObjectsOverviewFragment) {
                fragment.reInit()
            }

            if(fragment is OverviewStepFragment) {
                fragment.reInit()
            }

            if(fragment is SendStepFragment) {
                fragment.reInit()
            }

            if(fragment is WorkstatusStepFragment) {
                fragment.reInit()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_details)

        // Every later path dereferences edit!!, so leaving at once here keeps them from failing.
        if (edit == null) {
            finish()
            return
        }

        if (edit != null) {
            // "item" selects detail mode, and any unknown value falls back to client info.
            intent.getStringExtra("item")?.let {
                when (it) {
                    "clientinfo" -> {
                        showClientInfo()
                    }
                    "jobdetails" -> {
                        showJobDetails()
                    }
                    "resources" -> {
                        showResourcesDetails()
                    }
                    else -> {
                        showClientInfo()
                    }
                }
            } ?: run {
                // Pager mode, used only when "item" is absent; a missing "itemOrder" opens the
                // first step (index 0).
                workflowId = intent.getIntExtra("itemOrder",0)
                workflowViewPager.disableScroll(true)
                // The flow for edit's typeOfWork decides which step fragments the pager shows;
                // initNavigationBtns reads the same flow to size the last step.
                workflowViewPager.adapter = WorkflowViewPagerAdapter(supportFragmentManager, getFlow(this, edit!!.typeOfWork), this)
                workflowViewPager.setCurrentItem(workflowId, true)

                // Posted to the main looper so the button setup runs after onCreate returns, when
                // currentItem already holds the page set just above.
                Handler(mainLooper).post{
                    initClickListeners()
                    initNavigationBtns()
                }

                // Registered after the first setCurrentItem, so opening the initial page does not
                // trigger reInit through this listener.
                workflowViewPager.addOnPageChangeListener(listener)
            }
        }

        if(intent != null) {
            Log.d("Intent","Is niet leeg?")
        }

        intent.getBooleanExtra("itemRotation", false)
    }

    /**
     * OK runs onBackPressed, so the user leaves through the same path that reports stepNr and
     * validStep. The dialog cannot be cancelled, which leaves OK as the only way out. Buttons are
     * tinted only after show(), because getButton gives null before the dialog is shown; ?. skips
     * buttons the dialog lacks.
     */
    fun showWrongTimerAlert() {
        val wrongTimerDialog = alert (message = getString(R.string.timerStepErrorDescription), title = getString(R.string.timerStepErrorTitel), init = {
            positiveButton(android.R.string.ok) { onBackPressed() }
        }).show()

        wrongTimerDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.textColor = ContextCompat.getColor(wrongTimerDialog.context, R.color.outsmart_secondary)
        wrongTimerDialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.textColor = ContextCompat.getColor(wrongTimerDialog.context, R.color.outsmart_secondary)
        wrongTimerDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.textColor = ContextCompat.getColor(wrongTimerDialog.context, R.color.outsmart_secondary)
        wrongTimerDialog.setCancelable(false)
        wrongTimerDialog.setCanceledOnTouchOutside(false)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so resources load in the locale chosen through LocaleChanger.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun showClientInfo() {
        // Each detail mode hides the pager and replaces the frame's content under the same tag, so
        // the frame holds one detail fragment at a time.
        workflow_details_frame.visibility = View.VISIBLE
        viewPagerContainer.visibility = View.GONE

        val item = WorksheetClientInfoOverviewFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.workflow_details_frame, item, "findThisFragment")
                .commit()
    }

    private fun showJobDetails() {
        workflow_details_frame.visibility = View.VISIBLE
        viewPagerContainer.visibility = View.GONE

        val item = WorksheetJobDetailsOverviewFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.workflow_details_frame, item, "findThisFragment")
                .commit()
    }

    private fun showResourcesDetails() {
        workflow_details_frame.visibility = View.VISIBLE
        viewPagerContainer.visibility = View.GONE

        val item = WorksheetMaterieelOverviewFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.workflow_details_frame, item, "findThisFragment")
                .commit()
    }

    /**
     * Reports closeOrder=true to the caller with RESULT_OK; no stepNr or validStep is sent.
     */
    fun closeWorkorder() {
        val returnIntent = Intent(this, MultiPaneWorkflowActivity::class.java)
        returnIntent.putExtra("closeOrder", true)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Always returns RESULT_OK. validStep tells the caller whether the step being left passes
     * verifyStep, even though leaving is never blocked.
     */
    override fun onBackPressed() {
        val returnIntent = Intent(this, MultiPaneWorkflowActivity::class.java)
        returnIntent.putExtra("stepNr", workflowId)

        if(validateStepData()) {
            returnIntent.putExtra("validStep", true)
        } else {
            returnIntent.putExtra("validStep", false)
        }

        setResult(Activity.RESULT_OK, returnIntent)
        super.onBackPressed()
    }

    private fun validateStepData(): Boolean {
        // The current page's fragment is found through the pager's tag scheme. When no fragment is
        // found, for example in detail mode, the step counts as valid.
        val fragment: BaseWorkflowFragment? = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.workflowViewPager + ":" + workflowViewPager.currentItem) as BaseWorkflowFragment?
        return fragment?.verifyStep() ?: true
    }

    /**
     * Offset from the current page: on page 2, getItem(+1) gives 3 and getItem(0) gives 2.
     */
    private fun getItem(i: Int): Int {
        return workflowViewPager.currentItem + i
    }

    /**
     * Does the same as the Next button, but also saves the current step through setCurrentStep as
     * a 1-based number, so moving from page 1 to page 2 stores "3".
     */
    fun showNextStep() {
        if(validateStepData()) {
            workflowViewPager.setCurrentItem(getItem(+1), true)
            // Read back after setCurrentItem, so workflowId holds the page the pager actually
            // landed on.
            workflowId = getItem(0)
            initNavigationBtns()
            setCurrentStep(workflowViewPager.currentItem + 1)

            // The unlocked step is stored as a string and only raised, never lowered. If the
            // stored value is "1" and the pager is now on 2, it becomes "2"; going back to an
            // earlier step keeps it.
            val unlockedStep = getUnlockedSteps(this, edit!!.worksheet_id)

            if(unlockedStep.toInt() < workflowViewPager.currentItem) {
                setUnlockedSteps(this, workflowViewPager.currentItem.toString(), edit!!.worksheet_id)
            }
        }
    }

    fun initClickListeners() {
        // Hides the keyboard first so it does not stay over the next step. Unlike showNextStep,
        // this path does not call setCurrentStep.
        workflowNextButton.setSafeOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            if(validateStepData()) {
                workflowViewPager.setCurrentItem(getItem(+1), true)
                workflowId = getItem(0)
                initNavigationBtns()

                val unlockedStep = getUnlockedSteps(this, edit!!.worksheet_id)

                if(unlockedStep.toInt() < workflowViewPager.currentItem) {
                    setUnlockedSteps(this, workflowViewPager.currentItem.toString(), edit!!.worksheet_id)
                }
            }
        }

        // Going back skips validation and leaves the unlocked step unchanged.
        workflowPreviousButton.setSafeOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            workflowViewPager.setCurrentItem(getItem(-1), true)
            workflowId = getItem(0)
            initNavigationBtns()
        }
    }

    private fun initNavigationBtns() {
        // Previous is disabled only on the first page, and its colour is switched to content_bg to
        // show that.
        when (workflowViewPager.currentItem) {
            0 -> {
                workflowPreviousButton.isEnabled = false
                workflowPreviousButton.textColor = ContextCompat.getColor(this, R.color.content_bg)
            }
            else -> {
                workflowPreviousButton.isEnabled = true
                workflowPreviousButton.textColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            }
        }

        // Next is disabled on the last page. With 4 steps, page 3 gives 3 + 1 = 4, which equals
        // steps.size.
        when(workflowViewPager.currentItem + 1) {
            getFlow(this , edit!!.typeOfWork).steps.size -> {
                workflowNextButton.isEnabled = false
                workflowNextButton.textColor = ContextCompat.getColor(this, R.color.content_bg)
            }
            else -> {
                workflowNextButton.isEnabled = true
                workflowNextButton.textColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            }
        }
    }

    /**
     * The step is saved under worksheet_id when there is one, otherwise under temporaryId; with
     * both empty nothing is stored.
     */
    private fun setCurrentStep(currentStep: Int) {
        if(edit!!.temporaryId != "") {
            // Within this branch, a worksheet_id that is null or empty falls back to temporaryId;
            // only this branch checks for null.
            if(edit!!.worksheet_id != null && edit!!.worksheet_id != "") {
                setStep(this, "" + currentStep, edit!!.worksheet_id)
            } else if(edit!!.temporaryId != "") {
                setStep(this, "" + currentStep, edit!!.temporaryId)
            }
        } else if (edit!!.worksheet_id != "") {
            if(edit!!.worksheet_id != "") {
                setStep(this, "" + currentStep, edit!!.worksheet_id)
            } else if(edit!!.temporaryId != "") {
                setStep(this, "" + currentStep, edit!!.temporaryId)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result goes to a new GenericSystemFilePicker, whatever the requestCode;
        // it decides whether the result is an open-document result it handles.
        val filePicker: GenericSystemFilePicker = GenericSystemFilePicker(this)
        filePicker.tryHandleOpenDocumentResult(requestCode, resultCode, data)
    }
}
