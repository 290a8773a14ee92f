/*
 * Shows the signed-in worker's profile on a settings screen and handles log-out, emailing the
 * shown address, opening certificates, switching administration and going back. onViewCreated
 * reads the "dualPane" and optional "fromAdministrationSwitch" arguments, reveals optional rows,
 * may show a blocking spinner, then fills the fields and wires the click handlers, in that order.
 * onResume dismisses the spinner. In dual-pane mode, navigation replaces
 * settings_fragment_container with an animation and a back-stack entry; otherwise it replaces
 * settings_activity_container with neither. Log-out first needs a connected network, then branches
 * on whether unsynced worksheets and running timers exist.
 */
package com.cyrebex.fragments.settings

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.LoginActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.SyncChangedWorksheets
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.AccountAdministration
import com.cyrebex.objects.Worker

class SettingsUserProfileFragment : Fragment() {
    /**
     * Spinner created only when arriving from an administration switch. It is kept here so
     * onResume can dismiss it, and it is also added to MainActivity.dialogs.
     */
    var progDialog: ProgressDialog? = null
    /**
     * Set from the "dualPane" argument and passed on to child fragments. It picks the fragment
     * container and decides whether the back button is shown.
     */
    private var isDualPane = false
    /**
     * Stays false when the caller did not supply the optional argument.
     */
    private var fromAdministrationSwitch = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // "dualPane" is required: requireArguments throws without a bundle, and casting a missing
        // value to Boolean throws too.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean
        val fromAdministrationArg = requireArguments().getSerializable("fromAdministrationSwitch")
        if (fromAdministrationArg != null)
            fromAdministrationSwitch = fromAdministrationArg as Boolean

        // The change-administration row is made visible only with more than one stored
        // administration, so a list of size 1 leaves its visibility untouched.
        if (MainActivity.helper?.getAccountAdministrations(context) != null && MainActivity.helper?.getAccountAdministrations(context)?.size!! > 1)
            requireView().findViewById<RelativeLayout>(R.id.settingChangeAccountAdministrationBox).visibility = View.VISIBLE

        // Only single-pane mode shows the back button.
        if (!isDualPane)
            requireView().findViewById<TextView>(R.id.worksheetBackButton).visibility = View.VISIBLE

        // Non-cancelable spinner labelled with the refreshing text. onResume dismisses it, so it
        // stays up only until the fragment resumes.
        if (fromAdministrationSwitch){
            progDialog = ProgressDialog(context)
            progDialog!!.setMessage(requireContext().getString(R.string.pull_to_refresh_refreshing_label))
            progDialog!!.isIndeterminate = false
            progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progDialog!!.setCancelable(false)
            progDialog!!.show()
            MainActivity.dialogs.add(progDialog)
        }

        // Fields are filled before the listeners are attached, so the email listener sees the
        // loaded address.
        initUserProfile()
        initOnClickListeners()
    }

    override fun onResume() {
        super.onResume()
        if (progDialog != null)
            progDialog!!.dismiss()
    }

    /**
     * The administration title is "<company name> (<number>)" for the stored entry whose
     * administrationId equals the active number, for example "<company name> (12)". With no stored
     * entries and a non-empty number, the bare number is shown. With stored entries but no match,
     * the title is left as it is.
     */
    private fun initUserProfile() {
        val worker: Worker? = MainActivity.helper?.getWorker()
        if (worker != null) {
            requireView().findViewById<TextView>(R.id.settingFirstName).text = worker?.employeeName
            requireView().findViewById<TextView>(R.id.settingLastName).text = worker?.employeeLastname
            requireView().findViewById<TextView>(R.id.settingEmployeeNumber).text = worker?.employeeNr
        }
        // Starts empty, so a null result from the helper is handled like having no stored
        // administrations.
        var accountAdministrations: List<AccountAdministration> = ArrayList<AccountAdministration>()
        val administrationNumber = MainActivity.helper?.getActiveAdministration()
        if (administrationNumber != null) {
            val storedAdministrations = MainActivity.helper?.getAccountAdministrations(context)
            if (storedAdministrations != null)
                accountAdministrations = storedAdministrations

            if (accountAdministrations.size > 0) {
                // The loop never breaks, so if several entries share the id, the last one sets the
                // title.
                for (accountAdministration in accountAdministrations) {
                    if (accountAdministration.administrationId == administrationNumber)
                        requireView().findViewById<TextView>(R.id.settingActiveAdministrationTitle).text = accountAdministration.administrationCompanyName + " (" + administrationNumber + ")"
                }
            } else if (administrationNumber != "") {
                requireView().findViewById<TextView>(R.id.settingActiveAdministrationTitle).text = administrationNumber
            }
        }

        // When the address is null the view keeps its layout text, and the email click handler
        // checks that text for emptiness.
        val email = Helper.employeeEmail(activity, null)
        if (email != null) {
            requireView().findViewById<TextView>(R.id.settingEmail).text = email
        }
    }

    private fun initOnClickListeners() {
        // Without a network the no-internet dialog appears and nothing else happens.
        requireView().findViewById<RelativeLayout>(R.id.settingLogOutBox).setOnClickListener {
            if (checkInternet(true)) {
                // A null result from checkForNotSyncedWorksheets throws here. Zero unsynced
                // worksheets lets credentials be cleared.
                if (DatabaseHelper.checkForNotSyncedWorksheets(context)!!.size == 0) {
                    // Every entry in the TIMERSHARED preferences counts as a running timer. The
                    // entry count is formatted into the warning message.
                    val sharedPrefs = this.requireContext().getSharedPreferences(Helper.TIMERSHARED, Context.MODE_PRIVATE)
                    if (sharedPrefs.all.isNotEmpty()) {
                        AlertDialog.Builder(this.requireContext())
                            .setMessage(getString(R.string.timer_still_running_logout, sharedPrefs.all.size))
                            .setCancelable(false)
                            .setPositiveButton(
                                R.string.JA
                            ) { dialog, _ ->
                                dialog.dismiss()
                                // Log-out clears the password, UDID, authenticated employee,
                                // active administration and administration list, plus the magic
                                // link if one is set. It then opens LoginActivity and finishes
                                // this activity so back cannot return to it.
                                Helper.setPassword(activity, "")
                                MainActivity.helper?.setUDID("")
                                MainActivity.helper?.setAuthEmployee(null)
                                MainActivity.helper?.setActiveAdministration("")
                                MainActivity.helper?.setAccountAdministrations(emptyList())
                                if (Helper.getMagicLink(context) != "") Helper.setMagicLink(context, "")
                                startActivity(Intent(activity, LoginActivity::class.java))
                                requireActivity().finish()
                            }
                            .setNegativeButton(
                                R.string.NEE
                            ) { dialog, _ -> dialog.dismiss() }
                            .create().show()
                    } else {
                        if (sharedPrefs.all.isNotEmpty()) {
                            AlertDialog.Builder(this.requireContext())
                                .setMessage(getString(R.string.timer_still_running_logout, sharedPrefs.all.size))
                                .setCancelable(false)
                                .setPositiveButton(
                                    R.string.JA
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                    Helper.setPassword(activity, "")
                                    MainActivity.helper?.setUDID("")
                                    MainActivity.helper?.setAuthEmployee(null)
                                    MainActivity.helper?.setActiveAdministration("")
                                    MainActivity.helper?.setAccountAdministrations(emptyList())
                                    if (Helper.getMagicLink(context) != "") Helper.setMagicLink(context, "")
                                    startActivity(Intent(activity, LoginActivity::class.java))
                                    requireActivity().finish()
                                }
                                .setNegativeButton(
                                    R.string.NEE
                                ) { dialog, _ -> dialog.dismiss() }
                                .create().show()
                        } else {
                            // No timers are stored, so the same clearing runs without asking.
                            Helper.setPassword(activity, "")
                            MainActivity.helper?.setUDID("")
                            MainActivity.helper?.setAuthEmployee(null)
                            MainActivity.helper?.setActiveAdministration("")
                            MainActivity.helper?.setAccountAdministrations(emptyList())
                            if (Helper.getMagicLink(context) != "") Helper.setMagicLink(context, "")
                            startActivity(Intent(activity, LoginActivity::class.java))
                            requireActivity().finish()
                        }
                    }
                } else {
                    // Unsynced worksheets exist: the timer count is only logged here.
                    val sharedPrefs = this.requireContext().getSharedPreferences(Helper.TIMERSHARED, Context.MODE_PRIVATE)
                    if (sharedPrefs.all.isNotEmpty()) Log.d("Aantal", "Aantal: ${sharedPrefs.all.size}")
                    // Sync starts in the background and the dialog below does not wait for it. Its
                    // button opens LoginActivity and finishes this activity without running the
                    // credential-clearing steps.
                    SyncChangedWorksheets(context).execute()
                    AlertDialog.Builder(this.requireContext())
                        .setMessage(getString(R.string.unsynced_send_message))
                        .setCancelable(false)
                        .setPositiveButton(
                            R.string.logout
                        ) { dialog, _ ->
                            dialog.dismiss()
                            startActivity(Intent(activity, LoginActivity::class.java))
                            requireActivity().finish()
                        }
                        .create().show()
                }
            }
        }

        // Tapping a non-empty address opens a chooser for a mailto: intent addressed to the
        // displayed text. Empty text does nothing.
        requireView().findViewById<TextView>(R.id.settingEmail).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.settingEmail).text.toString() != "") {
                val intent = Intent(Intent.ACTION_SENDTO)
                val uri = Uri.fromParts(
                    "mailto",
                    requireView().findViewById<TextView>(R.id.settingEmail).text.toString(),
                    null
                )
                intent.data = uri
                startActivity(Intent.createChooser(intent, "Choose an Email client :"))
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.settingCertificatesBox).setSafeOnClickListener {
            certificatesClicked()
        }

        requireView().findViewById<RelativeLayout>(R.id.settingChangeAccountAdministrationBox).setSafeOnClickListener {
            changeAccountAdministrationClicked()
        }

        // The outer box and the inner row both lead to the same handler.
        requireView().findViewById<LinearLayout>(R.id.settingChangeAccountAdministration).setSafeOnClickListener {
            changeAccountAdministrationClicked()
        }

        requireView().findViewById<TextView>(R.id.worksheetBackButton).setSafeOnClickListener {
            backButtonClicked()
        }
    }

    /**
     * Passes dualPane on to the selection fragment. In dual pane the change is animated, tagged
     * "findThisFragment" and added to the back stack so back returns here. In single pane it is a
     * plain replace with no back-stack entry.
     */
    private fun changeAccountAdministrationClicked() {
        val settingsSelectAccountAdministrationFragment = SettingsSelectAccountAdministrationsFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)
        settingsSelectAccountAdministrationFragment.arguments = args
        if (isDualPane) {
            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.settings_fragment_container, settingsSelectAccountAdministrationFragment, "findThisFragment").addToBackStack(
                null
            ).commit()
        } else {
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.settings_activity_container, settingsSelectAccountAdministrationFragment).commit()
        }
    }

    private fun backButtonClicked() {
        // Does nothing when the fragment is detached from its activity.
        activity?.onBackPressed()
    }

    /**
     * Uses the same container and back-stack rules as the administration switch. Both branches
     * build an identical argument bundle.
     */
    private fun certificatesClicked() {
        val settingsCertificatesFragment = SettingsCertificatesFragment()
        if (isDualPane) {
            val args = Bundle()
            args.putSerializable("dualPane", isDualPane)
            settingsCertificatesFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.settings_fragment_container, settingsCertificatesFragment, "findThisFragment").addToBackStack(
                null
            ).commit()
        } else {
            val args = Bundle()
            args.putSerializable("dualPane", isDualPane)
            settingsCertificatesFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.settings_activity_container, settingsCertificatesFragment).commit()
        }
    }

    /**
     * Returns true only when an active network reports itself connected. Otherwise it returns
     * false and, if dialog is true, first shows a non-cancelable no-internet message with a close
     * button. The fragment must be attached, because a null activity makes the ConnectivityManager
     * cast throw.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        //check for internet connection
        val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when the device has no default network, which counts as offline.
        val activeNetwork = cm.activeNetworkInfo

        if (activeNetwork != null && activeNetwork.isConnected) {
            return true
        } else {
            if (dialog) {
                AlertDialog.Builder(this.requireContext())
                    .setMessage(getString(R.string.no_internet_message)).setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close)) { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            }
        }
        // Reached only in the offline case, whether or not the dialog was shown.
        return false
    }
}
