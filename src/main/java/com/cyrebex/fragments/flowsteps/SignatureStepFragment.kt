/*
 * Shows and validates the signature step of a workflow: the stored signature image, a
 * contact-person field and a work-status spinner, all reading and writing the worksheet held in
 * MainActivity.edit. onViewCreated wires things in a fixed order: click listeners and contact
 * person first, then the optional title, then the lock check that detaches those listeners and
 * disables inputs, then the spinner, whose restore logic depends on the lock flag. Tapping any
 * signature view starts SignatureActivity with request code 1, and a RESULT_OK return redraws the
 * image from edit.signature. The host calls verifyStep before leaving the step and may call reInit
 * to rebuild the spinner.
 */
package com.cyrebex.fragments.flowsteps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.snackbar.Snackbar
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.SignatureActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class SignatureStepFragment : BaseWorkflowFragment() {
    /**
     * True when hosted by MultiPaneWorkflowActivity; when false, onViewCreated shows this
     * fragment's own back button.
     */
    private var isFlowMultiPane = false
    /**
     * Status text from Helper.predefindWorkGereed, used to preselect the spinner when no saved
     * choice exists for the worksheet.
     */
    lateinit var predefinedWorkStatus: String

    lateinit var editor: SharedPreferences.Editor
    /**
     * Preferences file "workflowSignatureStep"; the spinner restore reads keys of the form
     * worksheet_id + "_spinner" from it.
     */
    lateinit var sharedPrefs: SharedPreferences

    private var stepTitle: String = ""
    /**
     * Cleared by the lock check in onViewCreated; decides whether the spinner restores a saved
     * choice or mirrors edit.isWorkcompleted.
     */
    private var changesEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read before the view exists so that onViewCreated can decide whether to show the back
        // button.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        return inflater.inflate(R.layout.fragment_step_signature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before initTypeOfWorkSelection below reads it.
        predefinedWorkStatus = Helper.predefindWorkGereed(context, "")
        sharedPrefs = requireContext().getSharedPreferences("workflowSignatureStep", Context.MODE_PRIVATE)
        editor = sharedPrefs.edit()

        // Listeners are attached before the lock check so that, for a locked worksheet, the check
        // can detach them again.
        initClickListeners()
        initContactPerson()

        // A missing or empty flowStepTitle argument leaves the layout's own toolbar title in
        // place.
        arguments?.getString("flowStepTitle")?.let {
            stepTitle = it
        }

        if (stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }


        // Lock the step once the worksheet is finalised, or when it is a shadow order owned by another worker.
        if ((MainActivity.edit!!.status == "Verzonden" ||
                    MainActivity.edit!!.status == "Compleet" ||
                    MainActivity.edit!!.status == "Nog te verzenden" ||
                    MainActivity.edit!!.status == "Afgehandeld") ||
            (MainActivity.edit!!.shadowOrder == "1" &&
                    MainActivity.edit!!.worksheetOwner !=
                    MainActivity.helper.worker!!.employeeNr)
        ) {
            // Besides detaching the tap listeners, this flag makes initTypeOfWorkSelection show
            // the stored completion state instead of a saved spinner choice.
            changesEnabled = false
            requireView().findViewById<TextView>(R.id.signatureClientBtn).setOnClickListener(null)
            requireView().findViewById<ImageView>(R.id.signatureImage).setOnClickListener(null)
            requireView().findViewById<AppCompatImageView>(R.id.signBtn).setOnClickListener(null)
            requireView().findViewById<LinearLayout>(R.id.signatureStepContainer)
                .setOnClickListener(null)
            requireView().findViewById<ClearableEditText>(R.id.editTextVerzContact).isEnabled = false
            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).isEnabled = false
        }

        // Runs only after changesEnabled is final, since the restore branch depends on it.
        initTypeOfWorkSelection()

        if (!isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.signatureBackButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.signatureBackButton).setSafeOnClickListener {
                this@SignatureStepFragment.activity?.onBackPressed()
            }
        }

        // Any focus change, gained or lost, marks the worksheet as changed.
        requireView().findViewById<ClearableEditText>(R.id.editTextVerzContact).onFocusChangeListener =
            View.OnFocusChangeListener { _: View?, _: Boolean ->
                Helper.setChanged(context, "1")
                MainActivity.edit!!.setChanged(
                    true,
                    true,
                    true,
                    context
                )
            }

        // Shows an existing signature right away; the same call runs again after SignatureActivity
        // returns OK.
        setSignatureImage()
    }

    /**
     * Rebuilds the spinner adapter and listener; it needs the view to exist, since it calls
     * requireView.
     */
    fun reInit() {
        initTypeOfWorkSelection()
    }

    /**
     * Returns true only when the signature check passes and a work status other than the
     * placeholder is chosen; otherwise it shows a Snackbar for the first check that fails.
     */
    override fun verifyStep(): Boolean {
        var signatureRequired = false

        // showSnack is true only when setting SIGNATURE_REQUIRED is "1" and edit.signature is null
        // or empty; signatureRequired then becomes its inverse, so true means the signature check
        // passed.
        val showSnack =
            Helper.getTabletSetting(context, "SIGNATURE_REQUIRED") != null
                    && Helper.getTabletSetting(context, "SIGNATURE_REQUIRED") == "1"
                    && (MainActivity.edit!!.signature == null || MainActivity.edit!!.signature == "")

        if (showSnack) {
            signatureRequired = false
        } else signatureRequired = true

        // Compares the displayed item with the placeholder string, so index 0 fails the check;
        // with werkGereed selected this is true.
        var workCompletedSelectedValue =
            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).selectedItem !=
                    getString(R.string.select_workstatus)

        // The signature check is tested first, so when both are missing only the signature message
        // is shown.
        return if (!signatureRequired) {
            view?.let {
                Snackbar.make(it, getString(R.string.signature_required), Snackbar.LENGTH_LONG)
                    .apply { show() }
                    .show()
            }
            false
        } else if (!workCompletedSelectedValue) {
            view?.let {
                Snackbar.make(
                    it,
                    getString(R.string.cyrebex_missing_werkzaamheid_gereed),
                    Snackbar.LENGTH_LONG
                ).apply { show() }
                    .show()
            }
            false
        } else true
    }

    /**
     * Index 0 is a placeholder, index 1 means done and index 2 not done; the restore loop below
     * selects by index into this list.
     */
    private fun initTypeOfWorkSelection() {
        val workStatus = listOf(
            getString(R.string.select_workstatus), getString(R.string.werkGereed),
            getString(R.string.work_not_done)
        )

        // With no context the adapter is null and the spinner is left without entries.
        val adapter = context?.let {
            ArrayAdapter(
                it,
                android.R.layout.simple_spinner_item,
                workStatus
            )
        }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).adapter = adapter
        // Without a loaded worksheet the spinner gets entries but no listener and no preselection.
        if (MainActivity.edit != null) {
            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View?,
                    position: Int, id: Long
                ) {
                    // Both the placeholder and work_not_done map to workcompleted false; only
                    // werkGereed sets true.
                    val selectedItem = adapter?.getItem(position)
                    when (selectedItem) {
                        getString(R.string.select_workstatus) -> {
                            MainActivity.edit!!.setWorkcompleted(false)
                        }

                        getString(R.string.werkGereed) -> {
                            MainActivity.edit!!.setWorkcompleted(true)
                        }

                        getString(R.string.work_not_done) -> {
                            MainActivity.edit!!.setWorkcompleted(false)
                        }
                    }
                    // A worksheet whose worksheet_id is null or empty has its status stored under
                    // temporaryId instead.
                    if (MainActivity.edit!!.worksheet_id.isNullOrEmpty()) {
                        Helper.setWorkStatusValue(
                            context,
                            MainActivity.edit!!.temporaryId,
                            selectedItem
                        )
                    } else {
                        Helper.setWorkStatusValue(
                            context,
                            MainActivity.edit!!.worksheetId,
                            selectedItem
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            // fill dropdown data
            for (i in workStatus.indices) {
                // On an editable sheet a saved value under worksheet_id + "_spinner" wins over
                // predefinedWorkStatus; a saved text equal to work_not_done selects index 2, and a
                // value matching no entry leaves the first item. The listener is already attached,
                // so selections made here reach onItemSelected just as a user's choice would.
                if (changesEnabled) {
                    if (sharedPrefs.getString(
                            MainActivity.edit!!.worksheet_id + "_spinner",
                            ""
                        ) != ""
                    ) {
                        if (workStatus[i] == sharedPrefs.getString(
                                MainActivity.edit!!.worksheet_id + "_spinner",
                                ""
                            )
                        )
                            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
                                .setSelection(i)
                    } else {
                        if (workStatus[i] == predefinedWorkStatus) {
                            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
                                .setSelection(i)
                        }
                    }
                } else {
                    // On a locked sheet there is no placeholder choice: not completed is always
                    // shown as work_not_done.
                    if (MainActivity.edit!!.isWorkcompleted) {
                        adapter?.getPosition(getString(R.string.werkGereed))?.let {
                            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
                                .setSelection(it)
                        }
                    } else {
                        adapter?.getPosition(getString(R.string.work_not_done))?.let {
                            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
                                .setSelection(it)
                        }
                    }
                }
            }
        }
    }

    private fun initContactPerson() {
        if (MainActivity.edit != null) {
            // An empty contact person falls back to the client's contact. A null value is not
            // replaced.
            if ("" == MainActivity.edit!!.signatureContactperson) MainActivity.edit!!.setSignatureContactperson(
                MainActivity.edit!!.klant.contact
            )
            // Prefills the field only when REQUIRE_MANUAL_SIGNATURECONTACTPERSON is present and
            // not "1"; when the setting is absent, neither this block nor the next one runs.
            if (Helper.getTabletSetting(
                    context,
                    "REQUIRE_MANUAL_SIGNATURECONTACTPERSON"
                ) != null && Helper.getTabletSetting(
                    context,
                    "REQUIRE_MANUAL_SIGNATURECONTACTPERSON"
                ) != "1"
            ) requireView().findViewById<ClearableEditText>(R.id.editTextVerzContact)
                .setText(MainActivity.edit!!.signatureContactperson)

            // When the setting is present and not "0", such as "1", the field is filled only if
            // the stored marker for this worksheet equals "true", which the watcher below writes
            // once a name is typed.
            if (Helper.getTabletSetting(
                    context,
                    "REQUIRE_MANUAL_SIGNATURECONTACTPERSON"
                ) != null && Helper.getTabletSetting(
                    context,
                    "REQUIRE_MANUAL_SIGNATURECONTACTPERSON"
                ) != "0"
            ) {
                val persons = Helper.getContactPersonName(
                    context
                )
                val contactPersonName: String?
                contactPersonName =
                    if (MainActivity.edit!!.temporaryId != null && persons.containsKey(MainActivity.edit!!.temporaryId)) {
                        // A missing key gives null, and toString turns it into the text "null",
                        // which fails the "true" check.
                        persons[MainActivity.edit!!.temporaryId].toString()
                    } else {
                        persons[MainActivity.edit!!.worksheetId].toString()
                    }
                if (contactPersonName == "true") requireView().findViewById<ClearableEditText>(
                    R.id.editTextVerzContact
                )
                    .setText(MainActivity.edit!!.signatureContactperson)
            }

            if (MainActivity.edit != null) {
                requireView().findViewById<ClearableEditText>(R.id.editTextVerzContact)
                    .addTextChangedListener(object : TextWatcher {
                        // Each edit copies the text into edit.signatureContactperson; the setText
                        // calls above ran before this watcher was added, so they do not trigger
                        // it.
                        override fun afterTextChanged(s: Editable) {
                            MainActivity.edit!!.setSignatureContactperson(s.toString())
                            // Under the manual-entry setting, records "true" for this worksheet so
                            // a later opening refills the field; the key choice follows the same
                            // temporaryId/worksheetId rule as the spinner.
                            if (Helper.getTabletSetting(
                                    context,
                                    "REQUIRE_MANUAL_SIGNATURECONTACTPERSON"
                                ) != null && Helper.getTabletSetting(
                                    context,
                                    "REQUIRE_MANUAL_SIGNATURECONTACTPERSON"
                                ) != "0"
                            ) {
                                if (MainActivity.edit!!.worksheet_id.isNullOrEmpty()) {
                                    Helper.setContactPersonName(
                                        context,
                                        MainActivity.edit!!.temporaryId,
                                        "true"
                                    )
                                } else {
                                    Helper.setContactPersonName(
                                        context,
                                        MainActivity.edit!!.worksheetId,
                                        "true"
                                    )
                                }
                            }
                        }

                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                        }
                    })
            }
        }
    }

    /**
     * All four views open the same screen; the lock check in onViewCreated detaches every one of
     * them.
     */
    private fun initClickListeners() {
        requireView().findViewById<LinearLayout>(R.id.signatureStepContainer)
            .setSafeOnClickListener {
                openSignature()
            }
        requireView().findViewById<TextView>(R.id.signatureClientBtn)
            .setSafeOnClickListener {
                openSignature()

            }
        requireView().findViewById<ImageView>(R.id.signatureImage)
            .setSafeOnClickListener {
                openSignature()
            }
        requireView().findViewById<AppCompatImageView>(R.id.signBtn)
            .setSafeOnClickListener {
                openSignature()
            }
    }

    private fun openSignature() {
        // The sheet is marked changed as soon as signing starts, even if SignatureActivity then
        // returns without OK.
        Helper.setChanged(context, "1")
        val i = Intent(context, SignatureActivity::class.java)
        // Request code 1 must match the branch in onActivityResult.
        startActivityForResult(i, 1)
    }

    private fun setSignatureImage() {
        // Skips null, empty and the literal text "null".
        if (MainActivity.edit!!.signature != null && MainActivity.edit!!.signature != "" && MainActivity.edit!!.signature != "null") {
            val imageBytes = Base64.decode(
                MainActivity.edit!!.signature,
                Base64.DEFAULT
            )
            // Bytes that do not form an image give a null bitmap, and then the view is left
            // unchanged.
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val d = BitmapDrawable(resources, bmp)
            if (bmp != null) {
                requireView().findViewById<ImageView>(R.id.signatureImage)
                    .setImageBitmap(bmp)

                // The sign button becomes visible only once an image is shown.
                requireView().findViewById<AppCompatImageView>(R.id.signBtn).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * The signature is not read from data; setSignatureImage re-reads edit.signature, so the image
     * reflects whatever that field holds on return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    setSignatureImage()
                }

                else -> {}
            }
            else -> {}
        }
    }
}
