/*
 * The app's settings screen: a list of rows that either open a detail section or hand off to other
 * apps through intents. If the layout has a visible settings_fragment_container (dual pane), a row
 * click resets every row's look, tints the chosen row and swaps the matching settings fragment
 * into that container; otherwise it starts SettingDetailActivity with an "item" extra naming the
 * section. If MainActivity.triggerConnect is set when the view is created, a batch of download
 * tasks is started and the flag is cleared. A long press on the version label copies the active
 * database file into app-specific external storage and offers it for sending by email through a
 * FileProvider uri.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.franmontiel.localechanger.utils.ActivityRecreationHelper
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.SettingDetailActivity
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.GetAdhocWorkorders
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
import com.cyrebex.asynctasks.GetVat
import com.cyrebex.asynctasks.GetWarehouses
import com.cyrebex.asynctasks.GetWorkStatus
import com.cyrebex.asynctasks.GetWorkTypes
import com.cyrebex.custom.BottomSheetWebView
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.settings.SettingsAppSettingsFragment
import com.cyrebex.fragments.settings.SettingsCompanyProfileFragment
import com.cyrebex.fragments.settings.SettingsCurrentAccountTypeFragment
import com.cyrebex.fragments.settings.SettingsHelpFragment
import com.cyrebex.fragments.settings.SettingsSyncFragment
import com.cyrebex.fragments.settings.SettingsUserProfileFragment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

class SettingsFragment : Fragment() {
    /**
     * SystemClock.elapsedRealtime() value of the last accepted syncFirstTime call, used as a 2000
     * ms guard. Example: accepted at 50000, called again at 51500 gives 1500 < 2000, so the second
     * call returns without doing anything.
     */
    private var mLastClickTime: Long = 0
    /**
     * Set in onViewCreated and read by every show* method. It is false when the container view is
     * missing, because the null from findViewById never equals View.VISIBLE.
     */
    private var isDualPane = false
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is created. The callback gets a permission-to-granted map. all{} is true for an
     * empty map, so an empty request would go straight to sending. A partial denial reopens the
     * explanation dialog with the same keys, so the user can loop until choosing Cancel.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) {
            // All permissions granted
            sendEmailWithDatabase()
        } else {
            // Not all permissions were granted, show explanation *within the app*
            showPermissionExplanationDialog(permissions.keys.toTypedArray())
        }
    }

    /**
     * Acts only on RESULT_OK. A null result intent or a missing "referralLink" extra both end up
     * as "", and that opens nothing. The web view is shown only while the fragment is still
     * attached to an activity.
     */
    private val referralLinkLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val referralUrl = data?.getStringExtra("referralLink") ?: ""
            activity?.let {
                if (referralUrl != "")
                    BottomSheetWebView(it).showWithUrl(referralUrl)// Open the URL in a bottom sheet web view
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Whether the screen runs dual pane depends only on this inflated layout: specifically, on
        // whether it contains a visible settings_fragment_container.
        return inflater.inflate(R.layout.settings_multipane, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the onDestroy call below so the locale library's recreation helper sees this
        // activity's lifecycle.
        ActivityRecreationHelper.onResume(activity);
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityRecreationHelper.onDestroy(activity);
    }

    /**
     * Order matters: isDualPane must be known before showCurrentPlan runs, which preselects the
     * first section in dual pane. The cast to MainActivity throws if the fragment is hosted by any
     * other activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).setActionBarTitle(getString(R.string.instellingen))
        initClickListener()
        isDualPane = view.findViewById<View>(R.id.settings_fragment_container)
            ?.visibility == View.VISIBLE
        if (MainActivity.triggerConnect) {
            syncFirstTime()
        }
        if (isDualPane) showCurrentPlan()
        initAppVersion()
    }

    /**
     * Referral, general info and rate-us behave the same in both layouts. The other rows branch on
     * isDualPane inside their handlers.
     */
    private fun initClickListener() {
        requireView().findViewById<RelativeLayout>(R.id.currentPlanBtn).setSafeOnClickListener {
            showCurrentPlan()
        }
        requireView().findViewById<RelativeLayout>(R.id.userProfileBtn).setSafeOnClickListener {
            showUserProfile()
        }
        requireView().findViewById<RelativeLayout>(R.id.companyProfileBtn).setSafeOnClickListener {
            showCompanyProfile()
        }
        requireView().findViewById<RelativeLayout>(R.id.synchronizeBtn).setSafeOnClickListener {
            showSync()
        }
        requireView().findViewById<RelativeLayout>(R.id.referralBtn).setSafeOnClickListener {
            showReferral()
        }
        requireView().findViewById<RelativeLayout>(R.id.appSettingsBtn).setSafeOnClickListener {
            showAppSettings()
        }
        requireView().findViewById<RelativeLayout>(R.id.helpBtn).setSafeOnClickListener {
            showHelp()
        }
        requireView().findViewById<RelativeLayout>(R.id.generalInfoBtn).setSafeOnClickListener {
            showGeneralInfo()
        }
        requireView().findViewById<RelativeLayout>(R.id.rateUsBtn).setSafeOnClickListener {
            rateUsInStore()
        }

    }

    /**
     * Grant relaunches the same permission request, which feeds back into
     * requestPermissionLauncher's callback. Cancel only shows a toast, and no backup is sent.
     */
    private fun showPermissionExplanationDialog(permissions: Array<String>) {
        AlertDialog.Builder(requireContext())
            .setTitle("Permission Required")
            .setMessage("This app needs storage permissions to send the database backup. Please grant the necessary permissions.")
            .setPositiveButton("Grant") { _, _ ->
                requestPermissionLauncher.launch(permissions)
            }
            .setNegativeButton("Cancel") { _, _ ->
                Toast.makeText(context, "Permission refused", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Every failure along the way (missing helper instance via !!, copy I/O errors, a FileProvider
     * path or authority that doesn't match the manifest configuration) is caught below and shown
     * as a toast with the exception message. Nothing is rethrown.
     */
    private fun sendEmailWithDatabase() {
        try {
            val context: Context = requireActivity()
            // The file of the database the app has open: each administration has its own file and
            // only the active one is sent.
            val database = context.getDatabasePath(DatabaseHelper.getInstance(context)!!.databaseName)
            // A plain File built from the resolved path, used as the copy source.
            val databaseFile = File(database.absolutePath)
            val externalFilesDir = requireActivity().getExternalFilesDir(null)
            // Named by the active administration, for example administration 3 gives
            // backup_database_3.db. A later backup of the same administration overwrites the
            // earlier file.
            val path = File(externalFilesDir, "backup_database_" + MainActivity.helper.activeAdministration + ".db")

            // Copy the database file to the external storage directory
            copyDatabase(databaseFile, path)

            // Use FileProvider to get a content Uri for the file
            val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", path)

            // Create an intent to send the file via email
            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                setType("application/octet-stream") // Use a generic binary file type for the database
                putExtra(Intent.EXTRA_EMAIL, arrayOf("tech@vendor.example"))
                putExtra(Intent.EXTRA_SUBJECT, "Backup of database from client ${MainActivity.helper.bedrijfsID}")
                putExtra(Intent.EXTRA_TEXT, "Here is the backup of my database.\n\n Kind regards,\n${MainActivity.helper.customer.company}")
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets whichever app the user picks read the content uri; without the grant, that
                // app could not open the attachment.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser lets the user pick the sending app. If no app can handle ACTION_SEND,
            // the resulting exception is caught above.
            startActivity(Intent.createChooser(emailIntent, "Send email..."))

        } catch (e: Exception) {
            // Handle any errors
            Toast.makeText(context, "Failed to send email: " + e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates the parent folders and the target file if needed. Opening FileOutputStream truncates
     * any old backup, so the destination ends up holding only the bytes copied from the source.
     */
    private fun copyDatabase(sourceFile: File, destFile: File) {
        if (!destFile.parentFile.exists()) {
            destFile.parentFile.mkdirs()
        }
        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        // Opened before the try, so a missing source file throws straight to the caller. Once
        // opened, it is closed in finally even if opening the destination fails.
        val src = FileInputStream(sourceFile).channel
        var dst: FileChannel? = null
        try {
            dst = FileOutputStream(destFile).channel

            // Copies src.size() bytes starting at destination position 0, read from the source
            // channel's current position, which is 0 for a freshly opened stream.
            dst.transferFrom(src, 0, src.size())
        } finally {
            src.close()
            dst?.close()
        }
    }

    /**
     * Sets the label text from the version string resource plus fixed text. It also makes the
     * label the hidden entry point for the database backup.
     */
    private fun initAppVersion() {
        requireView().findViewById<TextView>(R.id.appVersion).text =
            getString(R.string.version) + ": 2.6.5 (1007)"

        requireView().findViewById<TextView>(R.id.appVersion).setOnLongClickListener {
            checkPermissionsAndSendEmail()
            // Returning true consumes the long press, so no ordinary click is also delivered to
            // the label.
            true
        }
    }

    /**
     * Calls sendEmailWithDatabase directly. The permission launcher is reached only from the
     * explanation dialog's Grant button.
     */
    private fun checkPermissionsAndSendEmail() {
        sendEmailWithDatabase()
    }
    /**
     * Runs at most once per 2000 ms and only when online; when offline, checkInternet shows its
     * dialog. triggerConnect stays true unless every task below was started, so a later
     * onViewCreated tries again.
     */
    private fun syncFirstTime() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (checkInternet(true)) {
            try {
                Log.d("FIRSTIME", "SYNC")
                // Started with execute(), which uses AsyncTask's default serial executor. The
                // others use THREAD_POOL_EXECUTOR, so nothing orders them against Auth or against
                // each other.
                Auth(activity, null, false, null, null, false, false).execute()
                // The device udid from MainActivity.helper is passed as the task parameter.
                GetInfo(activity, true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    MainActivity.helper.udid
                )
                GetCategories(activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Skipped silently when the fragment has no activity. By contrast, the tasks given
                // a bare `activity` receive whatever it is, including null.
                activity?.let {
                    GetMaterial(it, null, null, null, null, null).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                    )
                }
                GetObjects(activity, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                activity?.let {
                    GetClients(it, null, null, null, null, null).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                    )
                }
                GetTabletDataMessage(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // requireActivity() throws IllegalStateException when detached. The catch below
                // swallows it, the remaining tasks are not started, and triggerConnect stays true.
                GetSkills(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetAdhocWorkorders(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWarehouses(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFlows(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetForms(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetClientAddresses(activity, true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
                GetContacts(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // The "general" and "object" sync times are recorded by GetObjects once its
                // download has arrived and been stored.
                MainActivity.triggerConnect = false
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Dual-pane pattern shared by the section methods: clear every row's highlight, tint this row
     * gray_selected, then replace the container's content with a new fragment carrying
     * dualPane=true. The transaction goes through the activity's fragment manager, and commit()
     * applies it asynchronously.
     */
    private fun showCurrentPlan() {
        if (isDualPane) {
            deselectSettingItems()
            requireView().findViewById<RelativeLayout>(R.id.currentPlanBtn)
                .setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.gray_selected)))

            var currentAccountTypeFragment = SettingsCurrentAccountTypeFragment()
            var args = Bundle()
            args.putBoolean("dualPane", isDualPane);
            currentAccountTypeFragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, currentAccountTypeFragment)
                .commit()

        } else {
            // Single pane: SettingDetailActivity picks the section from the "item" extra
            // ("accountType" here). This is the only section that also passes the dualPane flag,
            // which is false on this path.
            var intent = Intent(context, SettingDetailActivity::class.java)
            intent.putExtra("item", "accountType")
            intent.putExtra("dualPane", isDualPane)
            startActivity(intent);
        }
    }

    /**
     * Same pattern as showCurrentPlan, with SettingsUserProfileFragment and item "userProfile"; no
     * dualPane extra in single pane.
     */
    private fun showUserProfile() {
        if (isDualPane) {
            deselectSettingItems()
            requireView().findViewById<RelativeLayout>(R.id.userProfileBtn)
                .setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.gray_selected)))

            var userProfileFragment = SettingsUserProfileFragment()
            var args = Bundle()
            args.putBoolean("dualPane", isDualPane);
            userProfileFragment.arguments = args

            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, userProfileFragment)
                .commit()
        } else {
            var intent = Intent(context, SettingDetailActivity::class.java)
            intent.putExtra("item", "userProfile")
            startActivity(intent);
        }
    }

    /**
     * Same pattern, with SettingsCompanyProfileFragment and item "companyProfile".
     */
    private fun showCompanyProfile() {
        if (isDualPane) {
            deselectSettingItems()
            requireView().findViewById<RelativeLayout>(R.id.companyProfileBtn)
                .setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.gray_selected)))

            var companyProfileFragment = SettingsCompanyProfileFragment()
            var args = Bundle()
            args.putBoolean("dualPane", isDualPane);
            companyProfileFragment.arguments = args

            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, companyProfileFragment)
                .commit()
        } else {
            var intent = Intent(context, SettingDetailActivity::class.java)
            intent.putExtra("item", "companyProfile")
            startActivity(intent);
        }
    }

    /**
     * Same pattern, with SettingsSyncFragment and item "sync".
     */
    private fun showSync() {
        if (isDualPane) {
            deselectSettingItems()
            requireView().findViewById<RelativeLayout>(R.id.synchronizeBtn)
                .setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.gray_selected)))

            var syncFragment = SettingsSyncFragment()
            var args = Bundle()
            args.putBoolean("dualPane", isDualPane);
            syncFragment.arguments = args

            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, syncFragment)
                .commit()
        } else {
            var intent = Intent(context, SettingDetailActivity::class.java)
            intent.putExtra("item", "sync")
            startActivity(intent);
        }
    }

    /**
     * Ignores isDualPane and always opens a bottom-sheet web view. Helper.employeeEmail's null
     * result is turned into "" before it is encoded.
     */
    private fun showReferral() {
        val employeeEmail = Helper.employeeEmail(requireContext(), null) ?: ""
        // The employee email is URL-encoded into the query string; a null email
        // becomes an empty parameter.
        val referralProgramUrl = "https://vendor.example/nl/referral-programma?referrer_id=${MainActivity.helper.worker.usrId}&referrer_emailadres=${Uri.encode(employeeEmail, "@")}"
        BottomSheetWebView(requireContext()).showWithUrl(referralProgramUrl)
    }

    /**
     * Same pattern, with SettingsAppSettingsFragment and item "appSettings".
     */
    private fun showAppSettings() {
        if (isDualPane) {
            deselectSettingItems()
            requireView().findViewById<RelativeLayout>(R.id.appSettingsBtn)
                .setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.gray_selected)))

            var appSettingsFragment = SettingsAppSettingsFragment()
            var args = Bundle()
            args.putBoolean("dualPane", isDualPane);
            appSettingsFragment.arguments = args

            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, appSettingsFragment)
                .commit()
        } else {
            var intent = Intent(context, SettingDetailActivity::class.java)
            intent.putExtra("item", "appSettings")
            startActivity(intent);
        }
    }

    /**
     * Same pattern, with SettingsHelpFragment and item "help".
     */
    private fun showHelp() {
        if (isDualPane) {
            deselectSettingItems()
            requireView().findViewById<RelativeLayout>(R.id.helpBtn)
                .setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.gray_selected)))

            var helpFragment = SettingsHelpFragment()
            var args = Bundle()
            args.putBoolean("dualPane", isDualPane);
            helpFragment.arguments = args

            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, helpFragment)
                .commit()
        } else {
            var intent = Intent(context, SettingDetailActivity::class.java)
            intent.putExtra("item", "help")
            startActivity(intent);
        }
    }

    /**
     * Hands a fixed https address to whichever app handles ACTION_VIEW. It is the same in both
     * layouts and changes no row highlight.
     */
    private fun showGeneralInfo() {
        val openURL = Intent(Intent.ACTION_VIEW)
        openURL.data = Uri.parse("https://vendor.example/")
        startActivity(openURL)
    }

    private fun rateUsInStore() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.cyrebex")
            startActivity(intent)
        } catch (e1: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.cyrebex")
            startActivity(intent)
        }
    }

    /**
     * Puts each row back to its own border drawable (top, top-and-bottom or bottom, as listed) and
     * clears any tint the show* methods set. Replacing the drawable and nulling the tint together
     * makes sure the gray highlight is gone. Every listed id, chatHelpdeskBtn included, must exist
     * in the layout, or the property access on the null view throws.
     */
    private fun deselectSettingItems() {
        requireView().findViewById<RelativeLayout>(R.id.currentPlanBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_and_bottom_border)
        requireView().findViewById<RelativeLayout>(R.id.currentPlanBtn).setBackgroundTintList(null)
        requireView().findViewById<RelativeLayout>(R.id.userProfileBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_border)
        requireView().findViewById<RelativeLayout>(R.id.userProfileBtn).setBackgroundTintList(null)
        requireView().findViewById<RelativeLayout>(R.id.companyProfileBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_and_bottom_border)
        requireView().findViewById<RelativeLayout>(R.id.companyProfileBtn).setBackgroundTintList(null)

        requireView().findViewById<RelativeLayout>(R.id.appSettingsBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_border)
        requireView().findViewById<RelativeLayout>(R.id.appSettingsBtn).setBackgroundTintList(null)
        requireView().findViewById<RelativeLayout>(R.id.synchronizeBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_and_bottom_border)
        requireView().findViewById<RelativeLayout>(R.id.synchronizeBtn).setBackgroundTintList(null)

        requireView().findViewById<RelativeLayout>(R.id.helpBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_and_bottom_border)
        requireView().findViewById<RelativeLayout>(R.id.helpBtn).setBackgroundTintList(null)
        requireView().findViewById<RelativeLayout>(R.id.chatHelpdeskBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_border)
        requireView().findViewById<RelativeLayout>(R.id.chatHelpdeskBtn).setBackgroundTintList(null)
        requireView().findViewById<RelativeLayout>(R.id.generalInfoBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.top_and_bottom_border)
        requireView().findViewById<RelativeLayout>(R.id.generalInfoBtn).setBackgroundTintList(null)
        requireView().findViewById<RelativeLayout>(R.id.rateUsBtn).background = ContextCompat.getDrawable(requireContext(), R.drawable.bottom_border)
        requireView().findViewById<RelativeLayout>(R.id.rateUsBtn).setBackgroundTintList(null)

    }

    /**
     * Treats a null active network as offline. With dialog=true, an offline state also shows a
     * non-cancelable message that only its close button dismisses. The cast needs an attached
     * activity: a null service result makes the `as` cast throw.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        val cm =
            activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = activeNetwork != null && activeNetwork.isConnected

        if (!isConnected) {
            if (dialog) {
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.main_close)) { dialogInterface, i -> dialogInterface.dismiss() }
                        .create()
                        .show()
                }
            }
        }
        return isConnected
    }
}
