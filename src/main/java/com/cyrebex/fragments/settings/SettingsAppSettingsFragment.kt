/*
 * Builds the app settings screen and keeps each control in step with a stored preference. The
 * "dualPane" argument read in onViewCreated decides whether the back button is shown and where the
 * five field-setting screens open: inside the settings container with a back stack entry, or over
 * the whole cyrebex container without one. Each spinner and switch is first set from the stored
 * value through Helper or MainActivity.helper, and then writes every later change back through the
 * matching setter. onViewCreated must run before any of the init or click methods, since they all
 * look up views through requireView().
 */
package com.cyrebex.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.franmontiel.localechanger.utils.ActivityRecreationHelper
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.IntervalAdapter
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener

/**
 * Fragment for app settings.
 */
class SettingsAppSettingsFragment : Fragment() {

    /**
     * Stays false until onViewCreated reads the argument. Every navigation method reads it, and
     * those can only run from click listeners that are set up after that read.
     */
    private var isDualPane = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.settings_app_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Hands the host activity to the locale library's recreation helper on every resume. The
        // onDestroy call below is its paired hook.
        ActivityRecreationHelper.onResume(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the onResume call above; both receive the same activity reference, which may
        // be null if the fragment is already detached.
        ActivityRecreationHelper.onDestroy(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument is required. A missing bundle makes requireArguments throw, and a missing
        // or non-Boolean "dualPane" value makes the cast throw, so every caller must put this
        // Boolean into the arguments.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        // Back button
        if (!isDualPane) {
            // The back button is shown only in single pane, where this fragment fills the whole
            // cyrebex container.
            requireView().findViewById<TextView>(R.id.worksheetBackButton).visibility = View.VISIBLE
        }

        // The init calls all need the inflated view, so they run here and not in onCreateView.
        // Their order does not matter, because each one touches only its own views and
        // preferences.
        initClickListeners()
        initIntervalSpinner()
        initServiceExecuteSpinner()
        initTestoSpinner()
        initCheckboxes()
    }

    /**
     * Wires the five setting rows and the back button. The five row handlers differ only in which
     * settings fragment they open.
     */
    private fun initClickListeners() {
        requireView().findViewById<LinearLayout>(R.id.settingOverviewWorkorderFieldsBox)
            .setSafeOnClickListener {
                workorderOverviewFieldsClicked()
            }

        requireView().findViewById<LinearLayout>(R.id.settingCalenderColumnsBox)
            .setSafeOnClickListener {
                calenderColumnsClicked()
            }

        requireView().findViewById<LinearLayout>(R.id.settingMaterialBox)
            .setSafeOnClickListener {
                materialColumnsClicked()
            }

        requireView().findViewById<LinearLayout>(R.id.settingResourcesBox)
            .setSafeOnClickListener {
                resourceColumnsClicked()
            }

        requireView().findViewById<LinearLayout>(R.id.settingObjectBox)
            .setSafeOnClickListener {
                objectColumnsClicked()
            }


        // The listener is attached in both modes, but the button can only be tapped in single
        // pane, because onViewCreated makes it visible only there.
        requireView().findViewById<TextView>(R.id.worksheetBackButton).setSafeOnClickListener {
            backButtonClicked()
        }
    }

    /**
     * Opens the workorder overview fields screen. The child gets the same "dualPane" flag, so it
     * can make the same single or dual pane choices this fragment makes.
     */
    private fun workorderOverviewFieldsClicked() {
        val fragment = SettingsWorkorderFieldsFragment()
        val bundle = Bundle()
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle
        // In dual pane the child replaces only the settings container and goes on the back stack,
        // so back returns here. In single pane it replaces the whole cyrebex container without a
        // back stack entry.
        if (isDualPane) {
            // All five navigation methods give the fragment the same tag, so after several visits
            // a lookup by that tag cannot tell which settings screen it found.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                .addToBackStack(null).commit()
        } else {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.cyrebex_fragment_container, fragment).commit()
        }
    }

    /**
     * Same navigation as workorderOverviewFieldsClicked, but it opens the calendar fields screen.
     */
    private fun calenderColumnsClicked() {
        val fragment = SettingsCalendarFieldsFragment()
        val bundle = Bundle()
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle
        if (isDualPane) {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                .addToBackStack(null).commit()
        } else {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.cyrebex_fragment_container, fragment).commit()
        }
    }

    /**
     * Same navigation as workorderOverviewFieldsClicked, but it opens the materials fields screen.
     */
    private fun materialColumnsClicked() {
        val fragment = SettingsMaterialsFieldsFragment()
        val bundle = Bundle()
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle
        if (isDualPane) {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                .addToBackStack(null).commit()
        } else {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.cyrebex_fragment_container, fragment).commit()
        }
    }

    /**
     * Same navigation as workorderOverviewFieldsClicked, but it opens the resources fields screen.
     */
    private fun resourceColumnsClicked() {
        val fragment = SettingsResourcesFieldsFragment()
        val bundle = Bundle()
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle
        if (isDualPane) {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                .addToBackStack(null).commit()
        } else {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.cyrebex_fragment_container, fragment).commit()
        }
    }

    /**
     * Same navigation as workorderOverviewFieldsClicked, but it opens the object fields screen.
     */
    private fun objectColumnsClicked() {
        val fragment = SettingsObjectFieldsFragment()
        val bundle = Bundle()
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle
        if (isDualPane) {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                .addToBackStack(null).commit()
        } else {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.cyrebex_fragment_container, fragment).commit()
        }
    }

    private fun backButtonClicked() {
        // Defers to the activity's normal back handling. In single pane the child screens are
        // added without a back stack entry, so what back does here depends on the activity. The
        // call does nothing if the fragment is detached.
        activity?.onBackPressed()
    }

    /**
     * Uses the same Helper.timeInterval call in two ways: here with -1, to get the amount passed
     * to setSelectionByAmount for the initial selection, and in the listener with the number the
     * user picked.
     */
    private fun initIntervalSpinner() {
        // Select the stored interval
        requireView().findViewById<Spinner>(R.id.spinnerInterval).adapter =
            IntervalAdapter(activity, requireView().findViewById(R.id.spinnerInterval))
        (requireView().findViewById<Spinner>(R.id.spinnerInterval).adapter as IntervalAdapter).setSelectionByAmount(
            Helper.timeInterval(activity, -1)
        )

        // On Item Select listener
        requireView().findViewById<Spinner>(R.id.spinnerInterval).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    arg0: AdapterView<*>, arg1: View?, arg2: Int, arg3: Long,
                ) {
                    val item = arg0.getItemAtPosition(arg2) as String
                    // Each interval entry must be a whole-number string, such as "15", which
                    // becomes 15. Any other text makes toInt throw a NumberFormatException.
                    Helper.timeInterval(activity, item.toInt())
                }

                override fun onNothingSelected(arg0: AdapterView<*>?) {}
            }
    }

    /**
     * The first option is a prompt, and the other two are the values that can be stored. The
     * listener is set before the default selection loop, and Android also reports the first layout
     * selection through onItemSelected, so the listener can run once without a user tap.
     */
    private fun initServiceExecuteSpinner() {
        //default spinner
        val options = ArrayList<String>()
        val select_workstatus = getString(R.string.select_workstatus)
        options.add(select_workstatus)
        val werkGereed = getString(R.string.werkGereed)
        options.add(werkGereed)
        val work_not_done = getString(R.string.work_not_done)
        options.add(work_not_done)

        // The collapsed spinner uses the app's right-aligned item layout, and the dropdown uses
        // the platform's standard layout.
        val dataAdapter = ArrayAdapter(requireActivity(), R.layout.spinner_item_right, options)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerWorkorderDoneSelection).adapter = dataAdapter

        // On Item Select listener
        requireView().findViewById<Spinner>(R.id.spinnerWorkorderDoneSelection).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    arg0: AdapterView<*>,
                    arg1: View?,
                    arg2: Int,
                    arg3: Long,
                ) {
                    // Get the selected value as a string
                    val item = arg0.getItemAtPosition(arg2) as String

                    // Set selected string as default service execute name
                    Helper.predefindWorkGereed(activity, item)
                }

                override fun onNothingSelected(arg0: AdapterView<*>?) {
                }
            }

        // Set default for spinner
        for (i in 0 until options.size) {
            // Compares each option with the stored text and selects the match. For example, if
            // werkGereed is stored, position 1 is selected. If nothing matches, including when the
            // stored text is empty, the spinner stays on the prompt at position 0. The stored
            // value is read again on each pass of the loop.
            if (options[i] == Helper.predefindWorkGereed(context, "")) {
                requireView().findViewById<Spinner>(R.id.spinnerWorkorderDoneSelection)
                    .setSelection(i)
            }
        }
    }

    /**
     * Built the same way as the service execute spinner, but it stores a Testo device name. The
     * whole Testo block is only made visible when the tablet setting allows it.
     */
    private fun initTestoSpinner() {
        //default spinner
        val options = ArrayList<String>()
        val select_testo_device = getString(R.string.select_testo_device)
        options.add(select_testo_device)
        // These device names are saved exactly as they are written here. The default selection
        // loop below only finds a match if the stored text is identical, so changing a label stops
        // a saved choice from being shown as selected.
        options.add("Testo 320/330 LX")
        options.add("Testo 330i LX")
        options.add("Testo 300")

        val dataAdapter = ArrayAdapter(requireActivity(), R.layout.spinner_item_right, options)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerTestoSelection).adapter = dataAdapter

        // On Item Select listener
        requireView().findViewById<Spinner>(R.id.spinnerTestoSelection).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    arg0: AdapterView<*>,
                    arg1: View?,
                    arg2: Int,
                    arg3: Long,
                ) {
                    // Get the selected value as a string
                    val item = arg0.getItemAtPosition(arg2) as String

                    // Set selected string as testo device type
                    Helper.testoDeviceType(activity, item)
                }

                override fun onNothingSelected(arg0: AdapterView<*>?) {
                }
            }

        // Set default for spinner
        for (i in 0 until options.size) {
            // Works like the workorder status loop: an exact string match selects that position,
            // and no match leaves the prompt at position 0.
            if (options[i] == Helper.testoDeviceType(context, "")) {
                requireView().findViewById<Spinner>(R.id.spinnerTestoSelection).setSelection(i)
            }
        }

        // Show testo settings when enabled
        if (Helper.getTabletSetting(activity, "TESTO_ENABLED"
            ) != null && Helper.getTabletSetting(activity, "TESTO_ENABLED") == "1"
        ) {
            // Only the exact string "1" turns the box on. A null or any other value leaves the
            // visibility set by the layout.
            requireView().findViewById<RelativeLayout>(R.id.settingTestoBox).visibility =
                View.VISIBLE
        }
    }

    /**
     * Each switch is handled in two steps: its checked state is set from the stored value, and
     * only then is its listener attached. Setting isChecked while a listener is attached would
     * fire that listener and write the same value straight back.
     */
    private fun initCheckboxes() {
        //Automatically show warehouse
        requireView().findViewById<SwitchCompat>(R.id.settingAutoWarehouseToggle).isChecked =
            MainActivity.helper.showAutomaticWarehouse()
        // From here on, every toggle is saved at once through MainActivity.helper, with no confirm
        // step.
        requireView().findViewById<SwitchCompat>(R.id.settingAutoWarehouseToggle)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                MainActivity.helper.setAutomaticWarehouse(
                    isChecked
                )
            }

        //Auto preselect shadow employees
        requireView().findViewById<SwitchCompat>(R.id.settingAddAutoShadowToggle).isChecked =
            MainActivity.helper.preselectShadowEmployees()
        requireView().findViewById<SwitchCompat>(R.id.settingAddAutoShadowToggle)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                MainActivity.helper.setpreselectShadowEmployees(
                    isChecked
                )
            }

        //Auto checkbox refresh
        requireView().findViewById<SwitchCompat>(R.id.settingAutoSyncWorkorderToggle).isChecked =
            MainActivity.helper.checkBoxAutoRefresh()
        requireView().findViewById<SwitchCompat>(R.id.settingAutoSyncWorkorderToggle)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                MainActivity.helper.setCheckBoxAutoRefresh(
                    isChecked
                )
            }

        //Show timer in object overview
        requireView().findViewById<SwitchCompat>(R.id.settingObjectTimerToggle).isChecked =
            MainActivity.helper.timerObjectShow()
        requireView().findViewById<SwitchCompat>(R.id.settingObjectTimerToggle)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                MainActivity.helper.setTimerObjectShow(
                    isChecked
                )
            }

        //Use object customField as form title
        requireView().findViewById<SwitchCompat>(R.id.settingObjectToFormToggle).isChecked =
            (Helper.objectToFormTitle(activity) == "1")
        // Unlike the other switches, this one is stored as the string "1" or "0". When the screen
        // loads, it shows as checked only for an exact "1"; any other stored text shows it as
        // unchecked.
        requireView().findViewById<SwitchCompat>(R.id.settingObjectToFormToggle)
            .setOnCheckedChangeListener { compoundButton: CompoundButton?, b: Boolean ->
                if (!b) {
                    // Writes "0" when switched off and "1" when switched on, which are the two
                    // values the initial isChecked comparison above expects.
                    Helper.setObjectToFormTitle(activity, "0")
                } else {
                    Helper.setObjectToFormTitle(activity, "1")
                }
            }

        //Save interim to backoffice
        requireView().findViewById<SwitchCompat>(R.id.settingSaveInterimToggle).isChecked =
            MainActivity.helper.saveToBackoffice()
        // Same pattern as the other helper-backed switches: the state is read first, then the
        // listener is attached, so later toggles are saved without firing for the initial value.
        requireView().findViewById<SwitchCompat>(R.id.settingSaveInterimToggle)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                MainActivity.helper.setSaveToBackoffice(
                    isChecked
                )
            }
    }
}
