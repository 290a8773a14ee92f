/*
 * Shows the KLANTEN table as a list that is requeried on every change of the search field, sorted
 * by name without regard to case. Each query swaps a new cursor into one adapter that is created
 * on first use. A tap reads the row's debtor number, loads that client through DatabaseHelper and
 * opens ClientDetailActivity with it. The companion's clause builders are static, so other screens
 * can build the same filters without this fragment.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.ClientDetailActivity
import com.cyrebex.adapters.KlantenAdapter
import com.cyrebex.data.DatabaseHelper

/**
 * Clients list (KLANTEN) with a search field; a tap opens the client's details. Also builds the
 * search clauses the client and work-address pickers use.
 */
class KlantenView : Fragment() {

    /**
     * Created on the first query and kept; later searches only swap its cursor.
     */
    private var klantenAdapter: KlantenAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_klanten, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An empty term gives the plain ordered clause, so the first list holds every client.
        initList("")
        view.findViewById<EditText>(R.id.klantenSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Runs on every edit with the full current text, so each keystroke is a new query.
                initList(s.toString())
            }
        })
        view.findViewById<ListView>(R.id.KlantenListPanel).setOnItemClickListener { _, _, position, _ ->
            val cursor = klantenAdapter?.getItem(position) as Cursor? ?: return@setOnItemClickListener
            val client = DatabaseHelper.getCustomerClient(context, cursor.getString(cursor.getColumnIndexOrThrow("debtorno")))
            // A debtor number with no matching client opens nothing.
            if (client != null) {
                val intent = Intent(context, ClientDetailActivity::class.java)
                intent.putExtra("item", "clientinfo")
                intent.putExtra("selectedClient", client)
                startActivity(intent)
            }
        }
    }

    private fun initList(searchTerm: String) {
        // With no search term there is no WHERE, so all rows come back.
        var clause = " ORDER BY naam COLLATE NOCASE ASC"
        if (!TextUtils.isEmpty(searchTerm)) {
            clause = generateWhereClause(searchTerm)
        }
        // When DatabaseHelper gives no instance or database, the cursor is null and is handed on
        // as is.
        val cursor = DatabaseHelper.getInstance(context)?.readableDatabase?.rawQuery("SELECT * FROM KLANTEN $clause", null)
        if (klantenAdapter == null) {
            klantenAdapter = KlantenAdapter(requireActivity(), cursor, true)
            requireView().findViewById<ListView>(R.id.KlantenListPanel).adapter = klantenAdapter
        } else {
            klantenAdapter!!.changeCursor(cursor)
            val list = requireView().findViewById<ListView>(R.id.KlantenListPanel)
            // A recreated view has a fresh ListView with no adapter, so the kept adapter is
            // attached again.
            if (list.adapter !== klantenAdapter) list.adapter = klantenAdapter
        }
    }

    companion object {
        /**
         * Clause for "SELECT * FROM KLANTEN": rows whose name, debtor number, address, phone or
         * e-mail contain the search term, ending with the order by name. The term is quoted here.
         */
        @JvmStatic
        fun generateWhereClause(searchTerm: String): String {
            // For "  jan " the trimmed term becomes the quoted literal '%jan%', which matches any
            // column containing "jan" anywhere.
            val like = DatabaseUtils.sqlEscapeString("%" + searchTerm.trim() + "%")
            return " WHERE (naam LIKE $like OR debtorno LIKE $like OR staat LIKE $like OR straatnr LIKE $like" +
                    " OR postcode LIKE $like OR plaats LIKE $like OR telefoon LIKE $like OR email LIKE $like" +
                    " OR contactpersoon LIKE $like) ORDER BY naam COLLATE NOCASE ASC"
        }

        /**
         * Clause for "SELECT * FROM KLANT_ADDRESSES": addresses whose name, street, postcode, city
         * or code contain the search term, limited to the debtor when one is given.
         */
        @JvmStatic
        fun generateWorkAddressWhereClause(searchTerm: String?, debtorNr: String?): String {
            val like = DatabaseUtils.sqlEscapeString("%" + (searchTerm ?: "").trim() + "%")
            // The OR group is in parentheses so that the debtor condition added below, joined with
            // AND, limits every match and not only the last one.
            var clause = " WHERE (name LIKE $like OR line LIKE $like OR postcode LIKE $like OR plaats LIKE $like OR code LIKE $like)"
            if (!TextUtils.isEmpty(debtorNr)) {
                // Blank or null debtor numbers add no filter, so addresses of all debtors match.
                clause += " AND debtorno = " + DatabaseUtils.sqlEscapeString(debtorNr)
            }
            return "$clause ORDER BY name COLLATE NOCASE ASC"
        }
    }
}
