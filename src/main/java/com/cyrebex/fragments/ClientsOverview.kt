package com.cyrebex.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.EditText
import android.widget.FilterQueryProvider
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.ClientDetailActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.KlantenAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient

/**
 * Lists clients from the KLANTEN table, filters them as the user types, and opens a client's
 * details either in the right pane or in a separate activity. It listens for edits and additions
 * so it can reload the list.
 */
class ClientsOverview : Fragment(), ClientDetailsFragment.OnCustomerEditListener,
    ClientInfoAddDialog.OnCustomerAddedListener {

    /**
     * Set in onViewCreated from whether clientFragContainer exists and is visible.
     * showClientDetails reads it to decide between a fragment transaction and an activity start.
     */
    private var isDualPane: Boolean = false
    private var clientAdapter: KlantenAdapter? = null
    private var selectedClient: CustomerClient? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_client_multipane, container, false)
    }

    /**
     * The same view IDs are looked up several times in this method and its helpers, which is why
     * the lint check is suppressed.
     */
    @SuppressLint("CutPasteId")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).setActionBarTitle(getString(R.string.menu_klanten))

        /* ===================== R1
           Initialize variables
         */
        // Check if the device is running in dual-pane mode
        // to adjust the UI accordingly
        val clientFragContainer: LinearLayout? =
            requireView().findViewById(R.id.clientFragContainer)
        isDualPane = clientFragContainer != null && clientFragContainer.visibility == View.VISIBLE


        /* ===================== R2
           Initialize list of clients
         */
        // we initialize the client list
        initClientList()


        /* ===================== R3
           Initialize click listener
         */
        // we need to be able to click the client list item
        // we need an option to add clients
        initClickListeners()


        /* ===================== R4
           Initialize search listener
         */
        // requires R2
        initSearchListener()


        /* ===================== search
           FILTER ON TEXT CHANGE
         */
        requireView().findViewById<EditText>(R.id.clientSearch).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Two more watchers are registered on this field in initSearchListener, so one
                    // keystroke triggers up to three filter requests.
                    clientAdapter?.filter?.filter(s.toString())
                    clientAdapter?.notifyDataSetChanged()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
        )
    }

    private fun initClientList() {
        val cursor: Cursor?
        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper?.readableDatabase
        // Runs before the adapter exists, so the first call creates the adapter with this cursor.
        // Later calls swap the new cursor into the existing adapter.
        cursor = db?.rawQuery("SELECT * FROM KLANTEN ORDER BY naam ASC", null)
        if (clientAdapter == null) {
            clientAdapter = KlantenAdapter(activity, cursor, true)
        } else {
            // swapCursor hands back the old cursor rather than closing it, so it is closed here.
            clientAdapter!!.swapCursor(cursor)?.close()
            clientAdapter!!.notifyDataSetChanged()
        }
        // Initialize client list view
        requireView().findViewById<ListView>(R.id.clientList).adapter = clientAdapter
        requireView().findViewById<ListView>(R.id.clientList).isTextFilterEnabled = true
        // The filter ignores the constraint it receives and reads the search field directly, so
        // every call searches with the field's current text. The same %text% pattern is bound to
        // all five columns. An empty field gives "%%", which matches every row with a non-null
        // value in one of those columns.
        clientAdapter!!.filterQueryProvider = FilterQueryProvider { constraint: CharSequence? ->
            val pattern = "%" + requireView().findViewById<EditText>(R.id.clientSearch).text + "%"
            db?.rawQuery(
                "SELECT * FROM KLANTEN" +
                        " where naam like ?" +
                        " OR staat like ?" +
                        " OR postcode like ?" +
                        " OR plaats like ?" +
                        " OR debtorno like ?" +
                        " ORDER BY naam ASC",
                arrayOf(pattern, pattern, pattern, pattern, pattern)
            )
        }
    }

    private fun initClickListeners() {
        /* ===================== Click listener
           CLIENT LIST
         */
        // Handle click event for the list layout
        // first we need to select the right client from the database
        requireView().findViewById<ListView>(R.id.clientList).onItemClickListener = OnItemClickListener { parent, view, position, id ->
            val cursor = clientAdapter!!.getItem(position) as Cursor?
            selectedClient = DatabaseHelper.getCustomerClient(
                context,
                cursor!!.getString(cursor.getColumnIndex("debtorno"))
            )
            // check if we have selected the client
            if (selectedClient != null) {
                // go to detailview
                showClientDetails(selectedClient!!)
            }
            // Check the selected item
            requireView().findViewById<ListView>(R.id.clientList).setItemChecked(position, true)
        }


        /* ===================== hide/show
           Floating button according to setting
         */
        if (Helper.getTabletSetting(requireContext(), "CREATE_RELATIONS_ENABLED") != null) {
            // If the setting is absent, the button keeps the visibility it has in the layout. It
            // is forced visible only when the value is exactly "1".
            if (Helper.getTabletSetting(requireContext(), "CREATE_RELATIONS_ENABLED") == "1") {
                requireView().findViewById<FloatingActionButton>(R.id.addNewClientButton).isVisible = true
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.addNewClientButton).isVisible = false
            }
        }

        /* ===================== Click listener
           fab button
         */
        // add button
        requireView().findViewById<FloatingActionButton>(R.id.addNewClientButton).setSafeOnClickListener {
            addClient()
        }
    }

    private fun addClient() {
        val clientInfoAddDialog = ClientInfoAddDialog()
        clientInfoAddDialog.setListener(this)
        clientInfoAddDialog.show(childFragmentManager, "AddClientInfoDialog")
    }

    private fun initSearchListener() {
        // Set up search listener
        requireView().findViewById<EditText>(R.id.clientSearch).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            // The Range suppressions have no effect here, since neither method reads a cursor
            // column.
            @SuppressLint("Range")
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filter adapter based on search query
                clientAdapter?.filter?.filter(s)
            }

            @SuppressLint("Range")
            override fun afterTextChanged(s: Editable) {
                clientAdapter?.filter?.filter(s)
            }
        })
    }

    @SuppressLint("CommitTransaction")
    private fun showClientDetails(clientDetailsModel: CustomerClient) {
        // If we're in dual-pane mode,
        // replace the right-pane fragment with the selected client's details fragment
        if (isDualPane) {
            // Create a new ClientDetailsFragment to show the client details
            val clientDetailsFragment = ClientDetailsFragment()
            // The details fragment reports edits back through onCustomerEdit, which reloads the
            // list.
            clientDetailsFragment.setListener(this)
            // Apply arguments to fragment
            // End the transaction
            val args = Bundle()
            // Passes the field selectedClient, not the clientDetailsModel parameter. The two are
            // the same only because the click handler sets the field before calling this method.
            args.putSerializable("selectedClient", selectedClient)
            clientDetailsFragment.arguments = args
            // Using replace means only one details fragment sits in the pane, so each click swaps
            // out the previous client.
            childFragmentManager.beginTransaction()
                .replace(R.id.clientFragContainer, clientDetailsFragment, "clientDetailsInfo")
                .commit()
        } else {
            // Otherwise, start the ClientDetailActivity
            val intent = Intent(context, ClientDetailActivity::class.java)
            intent.putExtra("item", "clientinfo")
            intent.putExtra("selectedClient", selectedClient)
            startActivity(intent)
        }
    }

    /**
     * With an empty search term the list is ordered by local_contact only. Otherwise local_contact
     * is appended as a second sort key after the clause from KlantenView.generateWhereClause, so
     * that clause has to end with an ORDER BY. This method only swaps the cursor and never sets
     * the list's adapter or filter provider.
     */
    fun resetList(searchTerm: String) {
        var extra = "ORDER BY local_contact DESC"
        if (!TextUtils.isEmpty(searchTerm)) {
            extra = KlantenView.generateWhereClause(searchTerm) + ", local_contact DESC"
        }
        val sql = "SELECT * FROM KLANTEN $extra"
        val cursor: Cursor?
        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper?.readableDatabase
        cursor = db?.rawQuery(sql, null)

        if (clientAdapter == null) {
            clientAdapter = KlantenAdapter(activity, cursor, true)
        } else {
            clientAdapter!!.swapCursor(cursor)?.close()
            clientAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCustomerEdit() {
        // Refresh the client list after an edit
        initClientList()
    }

    override fun onCustomerAdded(client: CustomerClient) {
        // Reloads the list 3000 ms after a client is added, on the main thread. The Runnable
        // captures this fragment, and initClientList calls requireView, so the reload is skipped
        // if the view has been destroyed by then.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                if (view != null) {
                    initClientList()
                }
            }
        }, 3000)
    }
}
