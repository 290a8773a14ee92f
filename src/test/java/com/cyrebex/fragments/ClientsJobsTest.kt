/*
 * Walks the client screens as a user does under Robolectric, through JobsStart. A logged-in main
 * screen opens the clients overview or one tab of a client's details. Buttons are clicked, dialogs
 * are found by fragment tag and filled, and results are checked both in the local KLANTEN,
 * KLANT_ADDRESSES and KLANT_CONTACT tables and in the backend's store. Each read of a list, dialog
 * or upload result comes after a TestBackend.idleUntil wait, because lists load and saves are sent
 * asynchronously. Offline cases clear the active network on the ConnectivityManager shadow, then
 * expect rows kept locally with local_contact = 1.
 */
package com.cyrebex.fragments

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.objects.CustomerContact
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The clients screens, from jan's start in the app. */
@RunWith(RobolectricTestRunner::class)
class ClientsJobsTest {
    @Test
    fun browseAndSearchClients() {
        val main = JobsStart.loggedInMain()
        val overview = JobsStart.open(main, R.string.layout_frame_column_position_Customers) as ClientsOverview
        val list = overview.requireView().findViewById<ListView>(R.id.clientList)
        // The expected row count comes from the local KLANTEN table, so the list is checked
        // against whatever clients the database holds, not a fixed number.
        val all = JobsStart.count("SELECT count(*) FROM KLANTEN")
        // The safe call on adapter keeps the wait from failing while the list has no adapter yet.
        TestBackend.idleUntil { list.adapter?.count == all }
        assertEquals(all, list.adapter.count)
        // Typing into the search field filters the list; exactly one seeded client matches the
        // text, so the wait is for a count of 1.
        overview.requireView().findViewById<EditText>(R.id.clientSearch).setText("Harbour")
        TestBackend.idleUntil { list.adapter.count == 1 }
        assertEquals(1, list.adapter.count)
        // The click uses a fresh row view from the adapter at position 0, the only match left
        // after filtering.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val screen = JobsStart.started(com.cyrebex.activities.ClientDetailActivity::class.java)
        assertEquals("Harbour Offices BV", screen.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.fragment_container) is ClientDetailsFragment)
    }

    @Test
    fun addClientOnlineAndOfflineAndEditIt() {
        val main = JobsStart.loggedInMain()
        val overview = JobsStart.open(main, R.string.layout_frame_column_position_Customers) as ClientsOverview
        // add opens the add-client dialog by its tag, fills name, postcode and city, and saves; it
        // is used once online and once offline, so both paths share the same steps.
        fun add(name: String) {
            overview.requireView().findViewById<View>(R.id.addNewClientButton).performClick()
            // The dialog's view exists only after the fragment transaction runs, so the wait is on
            // its view rather than on the fragment alone.
            TestBackend.idleUntil { overview.childFragmentManager.findFragmentByTag("AddClientInfoDialog")?.view != null }
            val dialog = overview.childFragmentManager.findFragmentByTag("AddClientInfoDialog") as ClientInfoAddDialog
            JobsStart.fill(dialog.requireView(), R.id.clientInfoAddCustomerName to name, R.id.clientInfoAddZip to "3011 AA",
                R.id.clientInfoAddCity to "Rotterdam")
            dialog.requireView().findViewById<View>(R.id.saveBtn).performClick()
        }
        add("Quay Bakery")
        TestBackend.idleUntil { TestBackend.server.store().clients().any { it.get("name")?.asString == "Quay Bakery" } }
        assertTrue(TestBackend.server.store().clients().any { it.get("name")?.asString == "Quay Bakery" })
        // jan goes on once the app has the office's answer, which gives the local row its debtor number
        TestBackend.idleUntil { JobsStart.count("SELECT count(*) FROM KLANTEN WHERE naam = ? AND local_contact = 0", "Quay Bakery") == 1 }
        // an edit of the client just added is saved and sent
        val list = overview.requireView().findViewById<ListView>(R.id.clientList)
        overview.requireView().findViewById<EditText>(R.id.clientSearch).setText("Quay Bakery")
        TestBackend.idleUntil { list.adapter.count == 1 }
        // Drains every activity start recorded so far, so the started lookup after the click finds
        // the detail screen this click opens.
        while (shadowOf(main).nextStartedActivity != null) Unit
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // a phone shows the client on a screen of its own
        val screen = JobsStart.started(com.cyrebex.activities.ClientDetailActivity::class.java)
        // The detail fragment and its child info fragment are reached only after the container's
        // fragment has a view.
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.fragment_container)?.view != null }
        val info = JobsStart.child<ClientDetailsInfoFragment>(screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as ClientDetailsFragment)
        info.requireView().findViewById<View>(R.id.editClientFloatingBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientInfoDialog")?.view != null }
        val edit = info.childFragmentManager.findFragmentByTag("EditClientInfoDialog")!!.requireView()
        JobsStart.fill(edit, R.id.clientInfoEditPhone to "010-4444444")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        TestBackend.idleUntil { TestBackend.server.store().clients().any { it.get("phone")?.asString == "010-4444444" } }
        // The edit is checked on both sides: the local KLANTEN row under the client's name, and
        // the matching record in the store.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANTEN WHERE naam = 'Quay Bakery' AND telefoon = ?", "010-4444444"))
        assertTrue(TestBackend.server.store().clients().any { it.get("name")?.asString == "Quay Bakery" && it.get("phone")?.asString == "010-4444444" })

        // A null active network makes the device look offline; pass(1500) then lets time run
        // before the second add starts.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        TestBackend.pass(1500)
        add("Dock Cafe")
        TestBackend.idleUntil { JobsStart.count("SELECT count(*) FROM KLANTEN WHERE naam = ?", "Dock Cafe") > 0 }
        // Offline, the client stays local: its row is flagged local_contact = 1 and its debtorno
        // matches the RAND_ pattern instead of one from the office.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANTEN WHERE naam = ? AND debtorno LIKE 'RAND_%' AND local_contact = 1", "Dock Cafe"))
    }

    @Test
    fun viewAndEditClientData() {
        val details = JobsStart.openClient(JobsStart.loggedInMain(), "Harbour")
        val info = JobsStart.child<ClientDetailsInfoFragment>(details)
        // The seeded client opened by search text carries debtor number 10001, which the store
        // lookups below use as their key.
        assertEquals("10001", info.requireView().findViewById<TextView>(R.id.clientInfoDebtorNr).text.toString())
        info.requireView().findViewById<View>(R.id.editClientFloatingBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientInfoDialog")?.view != null }
        val edit = info.childFragmentManager.findFragmentByTag("EditClientInfoDialog")!!.requireView()
        // the app takes top-level domains of 2-6 letters only, so the seeded ".example" addresses are typed anew
        JobsStart.fill(edit, R.id.clientInfoEditPhone to "010-9999999", R.id.clientInfoEditMail to "facility@harbour.nl",
            R.id.clientInfoEditWorkorderMail to "orders@harbour.nl", R.id.clientInfoEditMobilePhone to "06-31313131")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        // The store's client record is found by debtorno and polled until the new phone arrives,
        // before the field-by-field checks.
        TestBackend.idleUntil { TestBackend.server.store().find("clients", "debtorno", "10001")?.get("phone")?.asString == "010-9999999" }
        assertEquals("010-9999999", TestBackend.server.store().find("clients", "debtorno", "10001").get("phone").asString)
        assertEquals("06-31313131", TestBackend.server.store().find("clients", "debtorno", "10001").get("mobile").asString)
        // The local KLANTEN row must hold the same phone as the store, so the save wrote both
        // sides.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANTEN WHERE debtorno = '10001' AND telefoon = ?", "010-9999999"))
    }

    @Test
    fun clientWorkAddresses() {
        val main = JobsStart.loggedInMain()
        // Index 1 opens the client's addresses tab, so the detail screen's activity is taken to
        // reach the address container.
        val screen = JobsStart.openClient(main, "Harbour", 1).requireActivity()
        val addresses = JobsStart.count("SELECT count(*) FROM KLANT_ADDRESSES WHERE debtorno = '10001'")
        // The -1 fallback keeps the wait from passing early when the list does not yet exist and
        // the client happens to have no addresses.
        TestBackend.idleUntil { (screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer)?.view
            ?.findViewById<ListView>(R.id.clientAddressesList)?.adapter?.count ?: -1) == addresses }
        val overview = screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer) as ClientDetailsAddressesOverviewFragment
        val list = overview.requireView().findViewById<ListView>(R.id.clientAddressesList)
        assertEquals(addresses, list.adapter.count)
        overview.requireView().findViewById<View>(R.id.addAddressFloatingBtn).performClick()
        TestBackend.idleUntil { overview.childFragmentManager.findFragmentByTag("AddClientAddressDialog")?.view != null }
        val add = overview.childFragmentManager.findFragmentByTag("AddClientAddressDialog")!!
        // jan fills the sheet as he sees it: the first field shown under each label
        fillShown(add.requireView(), "Name" to "Harbour Offices - Depot", "Street" to "Kade 7", "Postcode" to "3072 AB", "City" to "Rotterdam")
        add.requireView().findViewById<View>(R.id.saveBtn).performClick()
        TestBackend.idleUntil { TestBackend.server.store().addresses().any { it.get("address")?.asString == "Kade 7" } }
        assertTrue(TestBackend.server.store().addresses().any { it.get("address")?.asString == "Kade 7" && it.get("city")?.asString == "Rotterdam" })
        TestBackend.backgroundDone() // the addresses the app downloads after the add
        // The first row is opened without a new search; the name asserted below shows it is the
        // seeded address, not the one just added.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer) is ClientDetailAddressInfoFragment }
        val address = screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer)!!
        assertEquals("Harbour Offices - Warehouse", address.requireView().findViewById<TextView>(R.id.clientAddressInfoName).text.toString())

        // the user edits that work address's street; it is saved and reaches the stand-in
        address.requireView().findViewById<View>(R.id.editAddressFloatingBtn).performClick()
        TestBackend.idleUntil { address.childFragmentManager.findFragmentByTag("EditClientAddressDialog")?.view != null }
        val edit = address.childFragmentManager.findFragmentByTag("EditClientAddressDialog")!!
        JobsStart.fill(edit.requireView(), R.id.clientAddressEditAddressStreet to "Kade 9")
        edit.requireView().findViewById<View>(R.id.saveBtn).performClick()
        TestBackend.idleUntil { TestBackend.server.store().addresses().any { it.get("address")?.asString == "Kade 9" } }
        // The local KLANT_ADDRESSES row for 10001 must now hold the new street in line, matching
        // the record checked in the store after it.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANT_ADDRESSES WHERE debtorno = '10001' AND line = 'Kade 9'"))
        assertTrue(TestBackend.server.store().addresses().any { it.get("address")?.asString == "Kade 9" && it.get("debtorNo")?.asString == "10001" })
    }

    @Test
    fun anAddressListLeftRightAfterAnAddStaysUsable() {
        val screen = JobsStart.openClient(JobsStart.loggedInMain(), "Harbour", 1).requireActivity()
        TestBackend.idleUntil { (screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer)?.view
            ?.findViewById<ListView>(R.id.clientAddressesList)?.adapter?.count ?: 0) > 0 }
        val overview = screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer) as ClientDetailsAddressesOverviewFragment
        val list = overview.requireView().findViewById<ListView>(R.id.clientAddressesList)
        overview.requireView().findViewById<View>(R.id.addAddressFloatingBtn).performClick()
        TestBackend.idleUntil { overview.childFragmentManager.findFragmentByTag("AddClientAddressDialog")?.view != null }
        val add = overview.childFragmentManager.findFragmentByTag("AddClientAddressDialog")!!
        fillShown(add.requireView(), "Street" to "Kade 7", "City" to "Rotterdam")
        add.requireView().findViewById<View>(R.id.saveBtn).performClick()
        // jan opens an address of the list at once, before the list's reload
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer) is ClientDetailAddressInfoFragment }
        // Time is let pass and background work drained, so any late reload of the list has run
        // before the container is checked again.
        TestBackend.pass(3000)
        TestBackend.backgroundDone()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.clientAddressRootContainer) is ClientDetailAddressInfoFragment)
    }

    /** Types each text into the first field of [root] shown under its label, top down, as a user finds it. */
    private fun fillShown(root: View, vararg values: Pair<String, String>) {
        val shown = mutableListOf<EditText>()
        // walk descends only into shown views, so a hidden group and every field inside it are
        // skipped; EditTexts are collected in tree order.
        fun walk(v: View) { if (v.isShown) { if (v is EditText) shown += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) } }
        walk(root)
        // A field's label is the hint of the TextInputLayout two parents up when there is one,
        // otherwise the field's own hint.
        fun label(e: EditText) = ((e.parent?.parent as? TextInputLayout)?.hint ?: e.hint).toString()
        // Fields are sorted by their y position on screen: with fields at y 120 and y 40, the one
        // at 40 is filled first when both share a label.
        val topDown = shown.sortedBy { field -> IntArray(2).also { field.getLocationOnScreen(it) }[1] }
        // first throws when no shown field has the label, so a misnamed label fails the test
        // instead of being skipped.
        for ((name, text) in values) topDown.first { label(it) == name }.setText(text)
    }

    @Test
    fun clientContactPersons() {
        val main = JobsStart.loggedInMain()
        // Index 2 opens the contacts tab; the list must have at least one row before the seeded
        // contact's presence is checked.
        val screen = JobsStart.openClient(main, "Harbour", 2).requireActivity()
        TestBackend.idleUntil { (screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)?.view
            ?.findViewById<ListView>(R.id.clientContactList)?.adapter?.count ?: 0) > 0 }
        val contacts = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer) as ClientDetailsContactpersonsFragment
        val list = contacts.requireView().findViewById<ListView>(R.id.clientContactList)
        assertTrue((0 until list.adapter.count).any { (list.adapter.getItem(it) as CustomerContact).name == "Ahmed Yilmaz" })
        contacts.requireView().findViewById<View>(R.id.addNewContactPersonFloatingBtn).performClick()
        TestBackend.idleUntil { contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog")?.view != null }
        val add = contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog")!!
        JobsStart.fill(add.requireView(), R.id.clientAddContactpersonName to "Lotte Smit", R.id.clientAddContactpersonPhone to "06-30000009")
        add.requireView().findViewById<View>(R.id.saveBtn).performClick()
        // The local KLANT_CONTACT row is polled first; then the store and the row's debtor number
        // 10001 are checked.
        TestBackend.idleUntil { JobsStart.count("SELECT count(*) FROM KLANT_CONTACT WHERE naame = 'Lotte Smit'") > 0 }
        assertTrue(TestBackend.server.store().contacts().any { it.get("cpn_name")?.asString == "Lotte Smit" })
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANT_CONTACT WHERE naame = 'Lotte Smit' AND debtorno = '10001'"))

        // jan opens Ahmed and changes his phone: at the back office the contact is still Harbour's
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CustomerContact).code == "C2" }
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer) is ClientDetailContactpersonInfoFragment }
        val info = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)!!
        info.requireView().findViewById<View>(R.id.editContactPersonFloatingBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditContactperonDialog")?.view != null }
        val edit = info.childFragmentManager.findFragmentByTag("EditContactperonDialog")!!.requireView()
        JobsStart.fill(edit, R.id.clientEditContactpersonPhone to "06-30000022")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        // The contact record is looked up once by cpn_code; the wait then rereads its cpn_phone.
        // The last check requires cpn_debtor_nr to stay 10001 after the edit.
        val ahmed = TestBackend.server.store().find("contacts", "cpn_code", "C2")
        TestBackend.idleUntil { ahmed.get("cpn_phone").asString == "06-30000022" }
        assertEquals("06-30000022", ahmed.get("cpn_phone").asString)
        assertEquals("10001", ahmed.get("cpn_debtor_nr").asString)
    }

    @Test
    fun offlineEditOfTheClientsOwnContactIsSaved() {
        val screen = JobsStart.openClient(JobsStart.loggedInMain(), "Harbour", 2).requireActivity()
        // list is a function, not a value, so each call looks up the fragment and list anew after
        // the container's content changes.
        fun list() = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)!!.requireView().findViewById<ListView>(R.id.clientContactList)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)?.view != null && list().adapter != null }
        // The network is cleared before the contact is opened, so the edit below is made offline.
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        TestBackend.pass(1500)
        // the contact stored on the client itself, listed right after "no contact person"
        list().performItemClick(list().adapter.getView(1, null, list()), 1, 0)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer) is ClientDetailContactpersonInfoFragment }
        val info = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)!!
        info.requireView().findViewById<View>(R.id.editContactPersonFloatingBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditContactperonDialog")?.view != null }
        val edit = info.childFragmentManager.findFragmentByTag("EditContactperonDialog")!!.requireView()
        JobsStart.fill(edit, R.id.clientEditContactpersonPhone to "010-7777777")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        // The contact at index 1 is stored on the client itself, so the offline edit is expected
        // as the phone of the KLANTEN row for 10001, not in KLANT_CONTACT.
        TestBackend.idleUntil { JobsStart.count("SELECT count(*) FROM KLANTEN WHERE debtorno = '10001' AND telefoon = ?", "010-7777777") > 0 }
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANTEN WHERE debtorno = '10001' AND telefoon = ?", "010-7777777"))
    }

    @Test
    fun offlineAddOfAContactPersonIsSavedAndClosesTheSheet() {
        val screen = JobsStart.openClient(JobsStart.loggedInMain(), "Harbour", 2).requireActivity()
        fun list() = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)!!.requireView().findViewById<ListView>(R.id.clientContactList)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)?.view != null && list().adapter != null }
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val contacts = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer) as ClientDetailsContactpersonsFragment
        contacts.requireView().findViewById<View>(R.id.addNewContactPersonFloatingBtn).performClick()
        TestBackend.idleUntil { contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog")?.view != null }
        val add = contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog")!!
        JobsStart.fill(add.requireView(), R.id.clientAddContactpersonName to "Noor de Wit")
        add.requireView().findViewById<View>(R.id.saveBtn).performClick()
        // The sheet counts as closed once no fragment under its tag is left in the child fragment
        // manager.
        TestBackend.idleUntil { contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog") == null }
        // The offline add is kept as a KLANT_CONTACT row for 10001 with local_contact = 1.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM KLANT_CONTACT WHERE naame = 'Noor de Wit' AND debtorno = '10001' AND local_contact = 1"))
    }

    @Test
    fun contactWithoutPhoneShowsNoOtherContactsPhone() {
        val screen = JobsStart.openClient(JobsStart.loggedInMain(), "Harbour", 2).requireActivity()
        fun list() = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)!!.requireView().findViewById<ListView>(R.id.clientContactList)
        fun at(name: String) = (0 until list().adapter.count).firstOrNull { (list().adapter.getItem(it) as CustomerContact).name == name }
        // The wait needs the seeded contact in the list as well, so at gives a position for it
        // below.
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer)?.view != null && list().adapter != null && at("Ahmed Yilmaz") != null }
        val contacts = screen.supportFragmentManager.findFragmentById(R.id.clientContactsRootContainer) as ClientDetailsContactpersonsFragment
        contacts.requireView().findViewById<View>(R.id.addNewContactPersonFloatingBtn).performClick()
        TestBackend.idleUntil { contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog")?.view != null }
        val add = contacts.childFragmentManager.findFragmentByTag("EditContactperonDialog")!!
        JobsStart.fill(add.requireView(), R.id.clientAddContactpersonName to "Femke Bos")
        add.requireView().findViewById<View>(R.id.saveBtn).performClick()
        // The new contact has no phone, since only a name was filled.
        TestBackend.idleUntil { at("Femke Bos") != null }
        // the row that showed Ahmed is reused for Femke, as scrolling does
        val row = list().adapter.getView(at("Ahmed Yilmaz")!!, null, list())
        // Passing the earlier row as convertView makes the adapter reuse it; the phone field must
        // come back empty, not keep the other contact's number.
        val reused = list().adapter.getView(at("Femke Bos")!!, row, list())
        assertEquals("Femke Bos", reused.findViewById<TextView>(R.id.contactpersonName).text.toString())
        assertEquals("", reused.findViewById<TextView>(R.id.contactpersonPhone).text.toString())
    }

    @Test
    fun clientHistory() {
        val details = JobsStart.openClient(JobsStart.loggedInMain(), "Harbour")
        val info = JobsStart.child<ClientDetailsInfoFragment>(details)
        // The history dialog is opened from the info tab and found by its tag.
        info.requireView().findViewById<View>(R.id.clientInfoHistoryBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("ShowClientHistoryDialog")?.view != null }
        val history = info.childFragmentManager.findFragmentByTag("ShowClientHistoryDialog")!!
        val list = history.requireView().findViewById<ListView>(R.id.historyList)
        // adapter is checked for null before count, so the wait does not fail while the list is
        // still unset.
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        assertTrue(list.adapter.count > 0)
    }
}
