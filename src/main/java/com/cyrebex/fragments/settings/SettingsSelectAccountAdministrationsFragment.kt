/*
 * Shows the stored account administrations in a list and lets the user make one of them active.
 * onViewCreated fills the list, then reads the "dualPane" argument, which decides how the back
 * button returns to SettingsUserProfileFragment. The fragment passes itself to the adapter as the
 * selection listener. Picking a different administration shows a blocking progress dialog, stores
 * the new active id, starts Auth in the background and switches the database. switchDialog keeps
 * the open dialog so that a later pick or onDestroyView can close it.
 */
package com.cyrebex.fragments.settings

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.AccountAdministrationAdapter
import com.cyrebex.asynctasks.Auth
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.interfaces.OnAccountAdministrationSelectedListener
import com.cyrebex.objects.AccountAdministration

class SettingsSelectAccountAdministrationsFragment: Fragment(), OnAccountAdministrationSelectedListener {

    private var isDualPane: Boolean = false

    /**
     * Null while no switch dialog is open; otherwise it holds the dialog that is also handed to
     * Auth.
     */
    private var switchDialog: ProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_select_account_administration, container, false)
    }

    override fun onDestroyView() {
        // Closes a still-open switch dialog so it does not outlive this fragment's view.
        switchDialog?.dismiss()
        switchDialog = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before isDualPane is set, which is fine because the list does not use it;
        // requireView() works here because the view already exists.
        initAdministrationsList()

        // Throws if the fragment has no arguments or has no "dualPane" entry, since a null value
        // cannot be cast to Boolean.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        val settingBackBtn = requireView().findViewById<AppCompatImageView>(R.id.settingBackBtn)
        settingBackBtn.setSafeOnClickListener {
            val fragment = SettingsUserProfileFragment()
            val bundle = Bundle()
            bundle.putSerializable("dualPane", isDualPane)
            fragment.arguments = bundle
            if (isDualPane) {
                // In dual pane the whole back stack is cleared and then the profile screen is
                // added as a new back-stack entry; single pane only replaces the main container.
                requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                    .addToBackStack(null).commit()
            } else {
                requireActivity().supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            }

        }
    }

    private fun initAdministrationsList() {
        // Called before the null check on context, so the helper may receive null.
        val administrations = MainActivity.helper.getAccountAdministrations(context)

        val context = context
        // With no context or an empty list, the RecyclerView gets no adapter and stays blank.
        if (context != null && administrations.isNotEmpty()) {
            val adapter = AccountAdministrationAdapter(context, administrations, this@SettingsSelectAccountAdministrationsFragment)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.administrationListView)

            if (recyclerView != null) {
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                recyclerView.adapter = adapter
                recyclerView.addItemDecoration(
                    DividerItemDecoration(
                        recyclerView.context,
                        DividerItemDecoration.VERTICAL
                    )
                )
            }
        }
    }


    override fun onAdministrationSelected(administration: AccountAdministration?) {
        if (administration != null) {
            // Re-selecting the active administration only shows a toast; nothing else changes.
            if (MainActivity.helper.activeAdministration == administration.administrationId) {
                Toast.makeText(context, "DEZELFDE ADMINISTRATIE", Toast.LENGTH_LONG).show()
            } else {
                // The dialog is handed to Auth, which dismisses it when it has finished.
                switchDialog?.dismiss()
                val dialog = ProgressDialog(context)
                switchDialog = dialog
                dialog.setCanceledOnTouchOutside(false)
                dialog.isIndeterminate = true
                dialog.setMessage(getString(R.string.busy_switch_administration))
                dialog.show()
                // The new id is stored before Auth starts, and switchDatabase runs right after
                // Auth is queued, without waiting for it to finish.
                MainActivity.helper.activeAdministration = administration.administrationId
                val auth = Auth(context, dialog, true, null, activity as Activity?, false, false)
                auth.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                context?.let { DatabaseHelper.switchDatabase(it) }
            }
        }
    }
}
