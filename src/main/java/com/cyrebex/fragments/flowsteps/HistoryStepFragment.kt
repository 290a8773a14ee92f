/*
 * Shows history records of one selected type, lets the user switch type with a spinner, and opens
 * a record's PDF when it is tapped. onCreateView reads the step arguments (a comma-separated list
 * of type keys, a title and an isFlow flag) and records whether the host is a
 * MultiPaneWorkflowActivity. onViewCreated uses that state to set up the back button, title and
 * spinner, then starts a GetHistory load of the first type into historyOverviewList. Choosing a
 * spinner entry passes its translated label to initHistoryList, which maps it back to a type key
 * and loads again. That round trip works only because getTranslatedHistoryType and initHistoryList
 * use the same string resources.
 */
package com.cyrebex.fragments.flowsteps

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.adapters.HistoryAdapter
import com.cyrebex.asynctasks.GetHistory
import com.cyrebex.objects.History
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class HistoryStepFragment : BaseWorkflowFragment() {
    private var adapter: HistoryAdapter? = null
    /**
     * Set from the "isFlow" argument; together with isFlowMultiPane it decides whether the back
     * button is shown.
     */
    private var isFlow = false
    /**
     * True when the host activity is a MultiPaneWorkflowActivity; in that case the back button
     * stays hidden.
     */
    private var isFlowMultiPane = false
    /**
     * Comma-separated type keys from "flowStepParameter1", for example
     * "history_invoice,history_address"; left blank, it is filled with all six keys in
     * onViewCreated.
     */
    private var historyType = ""
    /**
     * Title from "flowStepTitle"; while it is blank, the toolbar keeps the title set in the
     * layout.
     */
    private var stepTitle = ""

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        // The let block runs only when the argument is present, so a missing value keeps the empty
        // default.
        arguments?.getString("flowStepParameter1")?.let {
            historyType = arguments?.getString("flowStepParameter1").toString()
        }
        arguments?.getString("flowStepTitle")?.let {
            stepTitle = arguments?.getString("flowStepTitle").toString()
        }
        // Throws if the fragment has no arguments; a missing "isFlow" key reads as false.
        isFlow = arguments!!.getBoolean("isFlow")

        val view: View? = inflater.inflate(
                R.layout.fragment_step_history,
                container,
                false
        )
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        return view
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The back button appears only inside a flow with a single-pane host, and it hands off to
        // the activity's back handling.
        if (isFlow && !isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.historyBackButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.historyBackButton).setOnClickListener {
                requireActivity().onBackPressed()
            }
        }


        if (stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        // An empty parameter becomes all six keys in this order, so the first load is
        // history_customer.
        if (historyType == "") {
            historyType = "history_customer,history_invoice,history_address,history_object,history_project,history_external_project"
        }

        if (historyType != "") {
            // The split keeps surrounding spaces, and every later use trims them, so
            // "history_invoice, history_address" still matches both keys.
            val historyTypeList = historyType.split(",")
                    .toTypedArray()

            val historyTypeTranslateList = getHistoryTypeTranslateList(historyTypeList)

            // With a single type the spinner is neither made visible nor given an adapter, so only
            // the initial load below runs.
            if (historyTypeList.size > 1) {
                requireView().findViewById<Spinner>(R.id.spinnerHistoryType).visibility = View.VISIBLE

                requireView().findViewById<Spinner>(R.id.spinnerHistoryType).adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_item,
                        historyTypeTranslateList
                )
            }

            // Loads the first listed type right away; the requireView calls inside are safe to
            // make here because onViewCreated runs with the view already in place.
            context?.let {
                GetHistory(
                        it,
                        requireView().findViewById(R.id.historyOverviewList),
                        null,
                        historyTypeList[0].trim(),
                        null,
                        null,
                        null
                ).execute()
            }
        } else {
            //Show Empty view
            showEmptyView()
        }

        // The listeners are attached after the initial load has started.
        initClickListener()

        initSpinnerChangeListener()
    }

    /**
     * Keeps the order of historyTypeList, so spinner position n shows the label for key n.
     */
    private fun getHistoryTypeTranslateList(historyTypeList: Array<String>): List<String> {
        val historyTypeTranslateList: MutableList<String> = mutableListOf()
        for (item in historyTypeList) {
            historyTypeTranslateList.add(getTranslatedHistoryType(item))
        }
        return historyTypeTranslateList
    }

    /**
     * Unrecognised keys get the unknown label, and initHistoryList has no branch for that label,
     * so selecting it loads nothing.
     */
    private fun getTranslatedHistoryType(item: String): String {
        return when (item.trim()) {
            "history_customer" -> requireContext().getString(R.string.customer_relation)
            "history_invoice" -> requireContext().getString(R.string.opdrachtgever)
            "history_address" -> requireContext().getString(R.string.adres)
            "history_project" -> requireContext().getString(R.string.project)
            "history_object" -> requireContext().getString(R.string.opr_obj_code)
            "history_external_project" -> requireContext().getString(R.string.external_project)
            else -> requireContext().getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * Reads the list's adapter at tap time instead of caching it, so a tap uses whichever adapter
     * the latest load left on the list.
     */
    private fun initClickListener() {
        requireView().findViewById<ListView>(R.id.historyOverviewList).onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val listAdapter: ListAdapter? = requireView().findViewById<ListView>(R.id.historyOverviewList).adapter
                    listAdapter?.let {
                        // Every list item is cast to History; an item of any other type throws
                        // ClassCastException.
                        val history = listAdapter.getItem(position) as History
                        val url = history.pdfUrl
                        if (url != null) {
                            // Only URLs that start with "http" are opened, which also covers
                            // "https"; a null URL or any other scheme is ignored.
                            if (url.startsWith("http")) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                // Giving the PDF MIME type limits the match to apps that declare
                                // they can view PDFs.
                                intent.setDataAndType(Uri.parse(url), "application/pdf")
                                // Without an installed app that can view PDFs the tap does
                                // nothing.
                                try {
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                }
                            }
                        }
                    }
                }
    }

    private fun initSpinnerChangeListener() {
        // The object also implements OnItemClickListener, but it is assigned only as the spinner's
        // onItemSelectedListener, so onItemSelected is the callback that matters.
        requireView().findViewById<Spinner>(R.id.spinnerHistoryType).onItemSelectedListener =
                object : AdapterView.OnItemClickListener,
                        AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        // Passes the displayed, translated label rather than the type key;
                        // initHistoryList maps it back.
                        initHistoryList(
                                requireView().findViewById<Spinner>(R.id.spinnerHistoryType)
                                        .getItemAtPosition(position).toString()
                        )
                    }

                    override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
    }

    /**
     * Matches against the current locale's strings in branch order, so if two resources translate
     * to the same text, the first branch wins; a label that matches nothing starts no load.
     */
    private fun initHistoryList(historyType: String) {
        when (historyType.trim()) {
            requireContext().getString(R.string.customer_relation) -> GetHistory(
                    requireContext(),
                    requireView().findViewById(R.id.historyOverviewList),
                    null,
                    "history_customer",
                    null,
                    null,
                    null
            ).execute()
            requireContext().getString(R.string.opdrachtgever) -> GetHistory(
                    requireContext(),
                    requireView().findViewById(R.id.historyOverviewList),
                    null,
                    "history_invoice",
                    null,
                    null,
                    null
            ).execute()
            requireContext().getString(R.string.adres) -> GetHistory(
                    requireContext(),
                    requireView().findViewById(R.id.historyOverviewList),
                    null,
                    "history_address",
                    null,
                    null,
                    null
            ).execute()
            requireContext().getString(R.string.project) -> GetHistory(
                    requireContext(),
                    requireView().findViewById(R.id.historyOverviewList),
                    null,
                    "history_project",
                    null,
                    null,
                    null
            ).execute()
            requireContext().getString(R.string.external_project) -> GetHistory(
                requireContext(),
                requireView().findViewById(R.id.historyOverviewList),
                null,
                "history_external_project",
                null,
                null,
                null
            ).execute()
            requireContext().getString(R.string.opr_obj_code) -> GetHistory(

                requireContext(),
                requireView().findViewById(R.id.historyOverviewList),
                null,
                "history_object",
                null,
                null,
                null
            ).execute()
        }
    }

    /**
     * Hides the list container and header and shows the empty-state layout in their place.
     */
    private fun showEmptyView() {
        requireView().findViewById<LinearLayout>(R.id.overviewHistoryContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.historyEmptyView).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.historyHeader).visibility = View.GONE
    }
}
