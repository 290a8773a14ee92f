/*
 * Shows the customer (klant) and, when it differs, the opdrachtgever of the worksheet held in the
 * shared MainActivity `edit` object. onCreateView reads the host activity's type into the workflow
 * flags. onViewCreated fills both contact blocks through showClients, sets history and edit-button
 * visibility from tablet settings, and then wires the click handlers. The host flags and
 * isEditLocked must be set before initOnClickListener reads them. Address taps open a map app,
 * directly or through a choice dialog when coordinates exist; the edit button swaps in
 * WorksheetClientInfoEditFragment, and its SAVED result makes showClients run again.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.activities.HistoryClientOverviewActivity
import com.cyrebex.activities.MainActivity.edit
import com.cyrebex.activities.MainActivity.helper
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Read-only contact view. It also acts as MultiPaneActivity's back listener, and its onBackPressed
 * answers false in every case.
 */
class WorksheetClientInfoOverviewFragment : Fragment(),
    MultiPaneActivity.OnBackPressedListener {

    /**
     * Used only as the navigation query in onActivityResult's "address" branches.
     */
    private var street: String = ""

    // Opdrachtgever
    private var client: CustomerClient? = null

    // Check if isMultiPane or isFlowMultiPane
    private var isMultiPane = false
    /**
     * True only when hosted by MultiPaneWorkflowActivity; the edit button then replaces
     * R.id.clickedFragment instead of R.id.flowFragment.
     */
    private var isFlowMultiPane = false
    /**
     * True for either workflow host; only then do the WORKFLOW_EDIT_RELATION_DETAILS rules in
     * initOnClickListener apply.
     */
    private var isWorkFlow = false
    /**
     * Set in onViewCreated before initOnClickListener runs, so a locked worksheet keeps the edit
     * button hidden in workflow hosts.
     */
    private var isEditLocked = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // These flags are set here, before onViewCreated, because initOnClickListener and the edit
        // click handler read them.
        isWorkFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        return inflater.inflate(R.layout.fragment_omega, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The local copy lets Kotlin smart-cast the shared `edit` to non-null inside this block.
        val edit = edit
        if (edit != null) {
            showClients()
            // The client editor over this view saves on Back; show what it saved.
            parentFragmentManager.setFragmentResultListener(WorksheetClientInfoEditFragment.SAVED, viewLifecycleOwner) { _, _ -> showClients() }

            // `&&` binds tighter than `||`, so any of the four statuses locks editing, while
            // shadowOrder "1" locks it only when worksheetOwner differs from the current worker's
            // employeeNr. For example, status "Open" with shadowOrder "1" and the same owner stays
            // editable.
            if (edit.status == "Verzonden" || edit.status == "Compleet"
                || edit.status == "Nog te verzenden" || edit.status == "Afgehandeld"
                || edit.shadowOrder == "1" && edit.worksheetOwner != helper.worker.employeeNr
            ) {
                isEditLocked = true
                requireView().findViewById<TextView>(R.id.clientInfoEditBtn).visibility =
                    View.GONE
            }
        }

        // isMultiPane is only read here; the Back button is shown only when the host is neither
        // MultiPaneActivity nor MultiPaneWorkflowActivity.
        isMultiPane = activity is MultiPaneActivity
        if (isMultiPane) {
            (activity as MultiPaneActivity?)!!.onChangeTotals()
            requireView().findViewById<TextView>(R.id.clientInfoBackBtn).visibility =
                View.GONE
        } else if (isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.clientInfoBackBtn).visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.clientInfoBackBtn).visibility =
                View.VISIBLE
        }

        checkHistoryEnabled()
        initOnClickListener()
    }

    /**
     * Fills the customer block from klant and the second block from opdrachtgever, then shows the
     * second block only when the two differ in the fields isAddressTheSame compares. After it
     * returns, the `client` field holds the opdrachtgever.
     */
    private fun showClients() {
        client = edit.klant
        initDetailsVisibility(client!!)

        client = edit.opdrachtgever
        initClientInfoExtra(client!!)

        // Show or hide other client part
        if (!isAddressTheSame) requireView().findViewById<LinearLayout>(R.id.clientInfoClientBox).visibility =
            View.VISIBLE
        else requireView().findViewById<LinearLayout>(R.id.clientInfoClientBox).visibility = View.GONE
    }

    /**
     * The history row and its divider are hidden only when DISABLE_HISTORY is exactly "1"; a
     * missing setting or any other value shows them.
     */
    private fun checkHistoryEnabled() {
        if (Helper.getTabletSetting(context, "DISABLE_HISTORY") != null) {
            if (Helper.getTabletSetting(context, "DISABLE_HISTORY") == "1") {
                requireView().findViewById<LinearLayout>(R.id.clientHistoryContainer).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.clientHistoryLine).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.clientHistoryContainer).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.clientHistoryLine).visibility =
                    View.VISIBLE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientHistoryContainer).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.clientHistoryLine).visibility =
                View.VISIBLE
        }
    }

    /**
     * Each contact field follows the same pattern: a non-null, non-empty value is written to its
     * TextView and its box and divider are shown, otherwise the box and divider are hidden. The
     * debtor number goes into clientDebtorNr, yet the boxes toggled are clientDebtorNameBox and
     * clientDebtorBox, as the IDs stand.
     */
    private fun initDetailsVisibility(client: CustomerClient) {
        if (client.debtorno != null && client.debtorno.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.clientDebtorNr).text =
                client.debtorno
            requireView().findViewById<LinearLayout>(R.id.clientDebtorNameBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.lineClientDebtor).visibility =
                View.VISIBLE

            requireView().findViewById<TextView>(R.id.clientDebtorName).text =
                client.name
            requireView().findViewById<LinearLayout>(R.id.clientDebtorBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.lineClientDebtorName).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientDebtorBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.lineClientDebtor).visibility = View.GONE
        }
        // When any of street, zip or city is null, the address row's visibility is left as it was.
        // A row is hidden only when all three are empty, so a single filled part is enough to show
        // it.
        if (client.street != null && client.zip != null && client.city != null) {
            if (!(client.street.isEmpty() && client.zip.isEmpty() && client.city.isEmpty())) {
                // With `edit` null the address text and visibility are not touched, even when the
                // address is filled.
                if (edit != null) {
                    if (client.streetno != "" && client.street != null && client.streetno != null) {
                        // Keeps the number from appearing twice: street "Laan 5" with streetno "5"
                        // gives "Laan 5, 1000 Y", while street "Laan" with streetno "5" gives
                        // "Laan 5, 1000 Y" through the else branch.
                        if (client.street.endsWith(client.streetno)) {
                            requireView().findViewById<TextView>(R.id.clientAddress).text =
                                client.street + ", " + client.zip + " " + client.city
                        } else {
                            requireView().findViewById<TextView>(R.id.clientAddress).text =
                                client.street + " " + client.streetno + ", " + client.zip + " " + client.city
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.clientAddress).text =
                            client.street + ", " + client.zip + " " + client.city
                    }
                    requireView().findViewById<LinearLayout>(R.id.clientAddressBox).visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.lineClientAddress).visibility =
                        View.VISIBLE
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.clientAddressBox).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.lineClientAddress).visibility =
                    View.GONE
            }
        }
        if (client.phone != null && client.phone.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.clientPhone).text =
                client.phone
            requireView().findViewById<LinearLayout>(R.id.clientPhoneBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.lineClientPhone).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientPhoneBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.lineClientPhone).visibility = View.GONE
        }
        if (client.email != null && client.email.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.clientEmail).text =
                client.email
            requireView().findViewById<LinearLayout>(R.id.clientEmailBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.lineClientEmail).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientEmailBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.lineClientEmail).visibility = View.GONE
        }
        if (client.contact != null && client.contact.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.clientContactPerson).text =
                client.contact
            requireView().findViewById<LinearLayout>(R.id.clientContactBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.lineClientContact).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientContactBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.lineClientContact).visibility = View.GONE
        }
        if (client.extra != null && client.extra.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.clientExtraInformation).text =
                client.extra
            requireView().findViewById<LinearLayout>(R.id.clientExtraInfoBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.lineClientExtraInfo).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientExtraInfoBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.lineClientExtraInfo).visibility = View.GONE
        }
    }

    /**
     * Fills the second (opdrachtgever) block. headerClient is only ever made VISIBLE here, when
     * debtor number, address, phone or e-mail is present, and is never hidden by this method.
     * Contact person and extra info are not shown for this block.
     */
    private fun initClientInfoExtra(client: CustomerClient) {
        // debtorno is null-checked here, as in initDetailsVisibility.
        if (client.debtorno != null && client.debtorno.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.otherClientDebtorNr).text =
                client.debtorno
            requireView().findViewById<LinearLayout>(R.id.otherClientDebtorBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.otherLineClientDebtor).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.headerClient).visibility =
                View.VISIBLE

            // The opdrachtgever's name row appears only when it differs from the customer's name,
            // so a shared name is not shown twice.
            if (client.name != edit.klant.name) {
                requireView().findViewById<TextView>(R.id.customerDebtorName).text =
                    client.name
                requireView().findViewById<LinearLayout>(R.id.customerDebtorNameBox).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineCustomerDebtorName).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.customerDebtorNameBox).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.lineCustomerDebtorName).visibility =
                    View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.otherClientDebtorBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.otherLineClientDebtor).visibility =
                View.GONE
        }
        if (client.street != null && client.zip != null && client.city != null) { // not null
            // Unlike the customer block, all three parts must be non-empty. For example, street
            // "", zip "1000" and city "Y" shows ", 1000 Y" for the customer but hides the
            // opdrachtgever address. The street number is never appended here.
            if (client.street.isNotEmpty() && client.zip.isNotEmpty() && client.city.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.otherClientAddress).text =
                    client.street + ", " + client.zip + " " + client.city
                requireView().findViewById<LinearLayout>(R.id.otherClientAddressBox).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.otherLineClientAddress).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.headerClient).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.otherClientAddressBox).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.otherLineClientAddress).visibility =
                    View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.otherClientAddressBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.otherLineClientAddress).visibility =
                View.GONE
        }
        if (client.phone != null && client.phone.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.otherClientPhone).text =
                client.phone
            requireView().findViewById<LinearLayout>(R.id.otherClientPhoneBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.otherLinePhone).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.headerClient).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.otherClientPhoneBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.otherLinePhone).visibility = View.GONE
        }
        if (client.email != null && client.email.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.otherClientEmail).text =
                client.email
            requireView().findViewById<LinearLayout>(R.id.otherClientEmailBox).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.otherLineClientEmail).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.headerClient).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.otherClientEmailBox).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.otherLineClientEmail).visibility = View.GONE
        }
    }

    /**
     * Equal only when name, street, streetno, zip, city, phone and e-mail all match. Debtor
     * number, contact and extra info are not compared, so the second block stays hidden even when
     * only those differ.
     */
    private val isAddressTheSame: Boolean
        get() {
            val klant = edit.klant
            val opdrachtgever = edit.opdrachtgever
            return klant.name == opdrachtgever.name
                    && klant.street == opdrachtgever.street && klant.streetno == opdrachtgever.streetno
                    && klant.zip == opdrachtgever.zip
                    && klant.city == opdrachtgever.city
                    && klant.phone == opdrachtgever.phone
                    && klant.email == opdrachtgever.email
        }

    /**
     * Reads `edit.klant` at click time rather than the values shown, so any changes saved by the
     * editor are used without rebinding.
     */
    private fun initOnClickListener() {
        requireView().findViewById<TextView>(R.id.clientAddress).setSafeOnClickListener {
            onAddressClicked()
        }

        requireView().findViewById<TextView>(R.id.otherClientAddress)
            .setSafeOnClickListener { onOtherAddressClicked() }

        requireView().findViewById<TextView>(R.id.clientPhone).setSafeOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in. Nothing happens when
            // the SIM is not in the ready state.
            if (isTelephonyEnabled) {
                val intent =
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + edit.klant.phone))
                startActivity(intent)
            }
        }

        requireView().findViewById<TextView>(R.id.clientEmail).setSafeOnClickListener {
            // ACTION_SENDTO with a mailto: URI lets the user pick an e-mail app addressed to the
            // customer's e-mail.
            val email = Intent(
                Intent.ACTION_SENDTO, Uri.parse(
                    "mailto:" + edit.klant.email
                )
            )
            startActivity(email)
        }

        requireView().findViewById<TextView>(R.id.clientHistory).setSafeOnClickListener {
            // The history activity is started without extras, so it must take its data from shared
            // state.
            val intent = Intent(context, HistoryClientOverviewActivity::class.java)
            startActivity(intent)
        }

        // This button is visible only in single-pane hosts, where Back leaves this screen.
        requireView().findViewById<TextView>(R.id.clientInfoBackBtn).setSafeOnClickListener {
            activity?.onBackPressed()
        }

        // In workflow hosts, the edit button is shown only when DISABLE_EDIT_CLIENT_DATA exists,
        // WORKFLOW_EDIT_RELATION_DETAILS is "1" and the status check in onViewCreated did not
        // lock editing.
        if (isWorkFlow) {
            // Only the presence of DISABLE_EDIT_CLIENT_DATA is tested here; its value is checked
            // in the block after the click handler.
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_CLIENT_DATA") != null) {
                if (Helper.getTabletSetting(
                        context,
                        "WORKFLOW_EDIT_RELATION_DETAILS"
                    ) == "1" && !isEditLocked
                ) {
                    requireView().findViewById<TextView>(R.id.clientInfoEditBtn).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.clientInfoEditBtn).visibility =
                        View.GONE
                }
            } else {
                requireView().findViewById<TextView>(R.id.clientInfoEditBtn).visibility =
                    View.GONE
            }
        }

        // Edit client info
        requireView().findViewById<TextView>(R.id.clientInfoEditBtn).setSafeOnClickListener {
            // A new edit fragment is created on each tap. addToBackStack lets Back return here,
            // and the SAVED listener set in onViewCreated then refreshes the blocks.
            val fragment = WorksheetClientInfoEditFragment()
            if (isWorkFlow) {
                // Flow multi-pane and non-workflow hosts both use R.id.clickedFragment; only the
                // single-pane workflow host uses R.id.flowFragment.
                if (isFlowMultiPane) {
                    requireActivity().supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.clickedFragment, fragment, "findThisFragment")
                        .addToBackStack(null)
                        .commit()
                } else {
                    requireActivity().supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.flowFragment, fragment, "findThisFragment")
                        .addToBackStack(null)
                        .commit()
                }
            } else {
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.clickedFragment, fragment, "findThisFragment")
                    .addToBackStack(null)
                    .commit()
            }
            // Runs after the transaction is committed, so the worksheet is marked changed as soon
            // as the editor opens, whether or not anything is saved.
            edit.setChanged(true, true, false, context)
        }

        // Disable edit client info
        if (Helper.getTabletSetting(context, "DISABLE_EDIT_CLIENT_DATA") != null) {
            // Runs after the handler above is set, so a value of "1" overrides both the workflow
            // rules and the real click handler, in every host type.
            if (Helper.getTabletSetting(
                    context,
                    "DISABLE_EDIT_CLIENT_DATA"
                ) == "1"
            ) {
                requireView().findViewById<TextView>(R.id.clientInfoEditBtn).visibility =
                    View.GONE
                // The empty handler replaces the editor-opening one, so the button does nothing
                // even if something shows it again.
                requireView().findViewById<TextView>(R.id.clientInfoEditBtn)
                    .setSafeOnClickListener { }
            }
        }
    }

    /**
     * The dialog path uses the comma-formatted `straat` as a navigation query. The fallback builds
     * a plus-joined geo: query instead, for example street "Laan", streetno "5", zip "1000", city
     * "Y" gives "geo:0,0?q=Laan+5+1000+Y".
     */
    private fun onOtherAddressClicked() {
        val straat = if (edit.opdrachtgever.streetno != ""
            && edit.opdrachtgever.streetno != null
        ) {
            if (edit.opdrachtgever.street.endsWith(edit.opdrachtgever.streetno)) {
                edit.opdrachtgever.street + ", " + edit.opdrachtgever.zip + " " + edit.opdrachtgever.city
            } else {
                edit.opdrachtgever.street + " " + edit.opdrachtgever.streetno + ", " + edit.opdrachtgever.zip + " " + edit.opdrachtgever.city
            }
        } else {
            edit.opdrachtgever.street + ", " + edit.opdrachtgever.zip + " " + edit.opdrachtgever.city
        }

        // Coordinates are used only when both latitude and longitude are non-empty; otherwise the
        // map opens directly on the address query.
        if (edit.opdrachtgever.latitude.isNotEmpty() && edit.opdrachtgever.longitude.isNotEmpty() && straat != "") { // check if set
            showNavigateToOtherDialog(straat)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            // A null streetno becomes "", and endsWith("") is true, so the number is left out of
            // the query.
            val url = if (edit.opdrachtgever.street.endsWith(edit.opdrachtgever.streetno ?: "")) {
                edit.opdrachtgever.street + "+" + edit.opdrachtgever.zip + "+" + edit.opdrachtgever.city
            } else {
                edit.opdrachtgever.street + "+" + edit.opdrachtgever.streetno + "+" + edit.opdrachtgever.zip + "+" + edit.opdrachtgever.city
            }
            intent.setData(Uri.parse("geo:0,0?q=$url"))
            startActivity(intent)
        }
    }

    /**
     * Mirrors onOtherAddressClicked for the customer, but its dialog navigates with geo: URIs
     * rather than the `straat` text.
     */
    private fun onAddressClicked() {
        val straat = if (edit.klant.streetno != ""
            && edit.klant.streetno != null
        ) {
            if (edit.klant.street.endsWith(edit.klant.streetno)) {
                edit.klant.street + ", " + edit.klant.zip + " " + edit.klant.city
            } else {
                edit.klant.street + " " + edit.klant.streetno + ", " + edit.klant.zip + " " + edit.klant.city
            }
        } else {
            edit.klant.street + ", " + edit.klant.zip + " " + edit.klant.city
        }

        if (edit.klant.latitude.isNotEmpty() && edit.klant.longitude.isNotEmpty() && straat != "") { // check if set
            showNavigateToDialog(straat)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            // As in the opdrachtgever path, a null streetno becomes "", so the number is left out.
            val url = if (edit.klant.street.endsWith(edit.klant.streetno ?: "")) {
                edit.klant.street + "+" + edit.klant.zip + "+" + edit.klant.city
            } else {
                edit.klant.street + "+" + edit.klant.streetno + "+" + edit.klant.zip + "+" + edit.klant.city
            }
            intent.setData(Uri.parse("geo:0,0?q=$url"))
            startActivity(intent)
        }
    }

    /**
     * Does nothing when the fragment has no context, yet still returns true; callers ignore the
     * result. The `straat` argument is not read: the address option rebuilds its own plus-joined
     * query.
     */
    private fun showNavigateToDialog(straat: String): Boolean? {
        context?.let { buildContext ->
            val builder = AlertDialog.Builder(buildContext)
            builder.setTitle(getString(R.string.navigate_to))
            builder.setMessage(getString(R.string.navigate_choose_option_description))
                .setCancelable(true)
                .setPositiveButton(
                    getString(
                        R.string.to_geolocation
                    )
                ) { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The positive button opens a map at the customer's coordinates, for example
                    // "geo:0,0?q=52.1,5.2".
                    intent.setData(Uri.parse("geo:0,0?q=" + edit.klant.latitude + "," + edit.klant.longitude))
                    startActivity(intent)
                }
                .setNegativeButton(
                    getString(
                        R.string.to_address
                    )
                ) { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The same number-suppression rule as the direct fallback in onAddressClicked,
                    // so both paths give the same query for the same customer.
                    intent.setData(Uri.parse("geo:0,0?q=" + if (edit.klant.street.endsWith(edit.klant.streetno ?: "")) {
                        edit.klant.street + "+" + edit.klant.zip + "+" + edit.klant.city
                    } else {
                        edit.klant.street + "+" + edit.klant.streetno + "+" + edit.klant.zip + "+" + edit.klant.city
                    }))
                    startActivity(intent)
                }
            val dialog = builder.create()
            // Button colors are set in the show listener because AlertDialog creates its buttons
            // only when shown; getButton would return null before that.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(buildContext, R.color.outsmart_secondary))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(buildContext, R.color.outsmart_secondary))
            }
            dialog.show()
        }
        // Always true, including when no dialog was shown.
        return true
    }

    /**
     * Opdrachtgever variant: both buttons use the google.navigation: scheme, one with
     * "latitude,longitude" and one with the comma-formatted `straat`.
     */
    private fun showNavigateToOtherDialog(straat: String): Boolean? {
        val requireContext = requireContext()
        // requireContext throws if the fragment is detached, unlike the context?.let guard in
        // showNavigateToDialog.
        val builder = AlertDialog.Builder(requireContext)
        builder.setTitle(getString(R.string.navigate_to))
        builder.setMessage(getString(R.string.navigate_choose_option_description))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.to_geolocation)) { _, _ ->
                val geoLocation =
                    edit.opdrachtgever.latitude + "," + edit.opdrachtgever.longitude
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=$geoLocation")
                    )
                // Started through the activity here, while the address button starts from the
                // fragment; both lead to a plain ACTION_VIEW.
                requireActivity().startActivity(intent)
            }
            .setNegativeButton(getString(R.string.to_address)) { _, _ ->
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=$straat")
                    )
                startActivity(intent)
            }
        val dialog = builder.create()
        // As in showNavigateToDialog, the colors are applied once the buttons exist.
        dialog.setOnShowListener {
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.outsmart_secondary
                )
            )

            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.outsmart_secondary
                )
            )
        }
        dialog.show()
        return true
    }

    // Check if simState is ready
    private val isTelephonyEnabled: Boolean
        get() {
            // A null context or a non-TelephonyManager service ends in the exception below, which
            // propagates out of the phone click handler.
            val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE)
            if (telephonyManager is TelephonyManager) {
                // Only SIM_STATE_READY counts. Absent, locked or unknown SIM states all block
                // dialing.
                return telephonyManager.simState == TelephonyManager.SIM_STATE_READY
            } else {
                throw NullPointerException("null cannot be cast to non-null type android.telephony.TelephonyManager")
            }
        }


    // Options navigating
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled. The "button" extra picks either address navigation
        // or coordinate navigation.
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 uses the customer's coordinates and request code 2 uses the
            // opdrachtgever's. Both address branches use the `street` field as the query.
            if (requestCode == 1) {
                if (data?.getStringExtra("button") == "address") {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=$street")
                        )
                    )
                } else if (data?.getStringExtra("button") == "geolocation") {
                    val geoLocation = edit.klant.latitude + "," + edit.klant.longitude
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=$geoLocation")
                        )
                    )
                }
            }
            // Checked separately from code 1, but the codes differ, so at most one branch runs.
            // Any other "button" value, or none, starts nothing.
            if (requestCode == 2) {
                if (data?.getStringExtra("button") == "address") {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=$street")
                        )
                    )
                } else if (data?.getStringExtra("button") == "geolocation") {
                    val geoLocation =
                        edit.opdrachtgever.latitude + "," + edit.opdrachtgever.longitude
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=$geoLocation")
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns false every time; the fragment does no Back handling of its own.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
