/*
 * Drives the Materials tab of an order end to end under Robolectric. Each test signs in through
 * MaterialHoursStart, opens order 9002 from Overview and taps the Materials tab. It then builds
 * the catalogue search, scan or manual add screen from the intent the tab recorded, and hands that
 * screen's result back with receiveResult. The tests check what they touch in three places:
 * MainActivity.edit's materials list, the app database through count(), and the fake server's
 * store, which one test edits to change a price. Each started screen must be built and answered in
 * the order the app asked for it, because nextStartedActivityForResult takes the next pending
 * request off Robolectric's list. The last test reaches the same Materials page through the
 * Maintenance work flow instead of the order screen.
 */
package com.cyrebex.activities

import androidx.fragment.app.FragmentActivity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MaterialHoursStart.app
import com.cyrebex.fragments.JobsStart.count
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.fragments.MaterialSearchDialog
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.fragments.SelectMaterialCategoriesDialog
import com.cyrebex.fragments.SelectWarehousesDialog
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Materials tab of an order: pick from the catalogue in a warehouse, add the line past the stock check. */
@RunWith(RobolectricTestRunner::class)
class MaterialsJobsTest {
    /**
     * Covers the stock check. The van VAN1 holds 3 of CV-001 and the test asks for 5, so the add
     * screen stores nothing until the warning dialog's positive button is pressed. After that,
     * exactly one line with warehouse VAN1 must exist, both in MainActivity.edit.materials and in
     * WORKSHEET_MATERIALEN.
     */
    @Test
    fun addCatalogueMaterialFromWarehouseWithStockCheck() {
        // The asserts on the warehouse and the stock check further down depend on the start-up
        // download having written WAREHOUSE_STOCK, so the test waits on that exact stock row
        // before opening the tab.
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan())
        // The warehouses and their stock came down at the start.
        TestBackend.idleUntil { count("SELECT COUNT(*) FROM WAREHOUSE_STOCK WHERE warehouseCode = 'VAN1' AND articleCode = 'CV-001' AND currentAmount = '3'") > 0 }
        assertTrue(count("SELECT COUNT(*) FROM WAREHOUSES WHERE warehouseCode = 'VAN1'") > 0)
        // openTab returns whichever screen shows the tab, so every view below is looked up on
        // detail rather than on order.
        val detail = MaterialHoursStart.openTab(order, R.string.secondary_menu_materials)
        // The office changes a price after the start; opening the catalogue fetches the changed materials.
        TestBackend.server.store().find("materials", "Artikelcode", "SAN-002").apply { addProperty("Stukprijs", "3.40"); addProperty("_updated", "2099-01-01 00:00:00") }
        // The floating button only opens a sub-menu; its catalogue entry starts
        // MaterialSearchDialog for a result, which the next line takes off the list of started
        // activities.
        detail.findViewById<View>(R.id.addMaterialFloatingButton).performClick()
        detail.findViewById<View>(R.id.floatingSubMenuCatalog).performClick()
        // The request is kept because receiveResult needs its intent to route the search's answer
        // back to the tab.
        val searchIntent = shadowOf(detail).nextStartedActivityForResult
        val search = Robolectric.buildActivity(MaterialSearchDialog::class.java, searchIntent.intent).setup().get()
        val list = search.findViewById<ListView>(R.id.materialList)
        // The list fills from a cursor in the background. It counts as complete once its row count
        // equals the number of distinct article codes in MATERIAAL, which is the same expression
        // the assert below repeats.
        TestBackend.idleUntil { list.adapter?.count == count("SELECT COUNT(DISTINCT artikelcode) FROM MATERIAAL") }
        assertEquals(count("SELECT COUNT(DISTINCT artikelcode) FROM MATERIAAL"), list.adapter.count)
        // The catalogue fetches changed materials only after the list shows. This waits up to 30 s
        // for SAN-002 to carry the price set on the server above, then requires exactly one such
        // row.
        TestBackend.idleUntil(30000) { count("SELECT COUNT(*) FROM MATERIAAL WHERE artikelcode = 'SAN-002' AND stukprijs = '3.40'") > 0 }
        assertEquals(1, count("SELECT COUNT(*) FROM MATERIAAL WHERE artikelcode = 'SAN-002' AND stukprijs = '3.40'"))

        // The warehouse filter keeps the van's articles only; the user taps the expansion vessel.
        search.onWareHouseSelectedListener("VAN1")
        // Each adapter item is the cursor moved to that row, so the article code is read from its
        // artikelcode column. codes keeps adapter order, so indexOf gives the list position to
        // click.
        val codes = (0 until list.adapter.count).map { (list.adapter.getItem(it) as android.database.Cursor).let { c -> c.getString(c.getColumnIndex("artikelcode")) } }
        // Keeping CV-001 and dropping CV-002 shows the VAN1 filter removed a catalogue article.
        // The list itself is the failure message.
        assertTrue(codes.toString(), "CV-001" in codes && "CV-002" !in codes)
        // The click passes a null view and uses the position as the id. The list's listener runs
        // from the position alone.
        list.performItemClick(null, codes.indexOf("CV-001"), 0)
        // The pick finishes the search screen at once. Its result code and intent are then fed
        // back to the tab as the system would deliver them.
        assertTrue(search.isFinishing)
        shadowOf(detail).receiveResult(searchIntent.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)

        // Quantity 5 while the van holds 3: the app warns, the user goes on, the line is saved.
        val addIntent = shadowOf(detail).nextStartedActivityForResult
        // Receiving the pick makes the tab start AddMaterialsActivity for a result, prefilled with
        // the picked article. That is why the description field already holds the catalogue name.
        val add = Robolectric.buildActivity(AddMaterialsActivity::class.java, addIntent.intent).setup().get()
        assertEquals("Expansion vessel 18L", add.findViewById<EditText>(R.id.materiaal).text.toString())
        add.findViewById<EditText>(R.id.aantal).setText("5")
        add.findViewById<Button>(R.id.addMaterialBtn).performClick()
        // Nothing is stored yet: the save is held back by the stock warning dialog, because 5
        // exceeds the 3 in stock.
        assertEquals(0, MainActivity.edit.materials.size)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the positive button's handler, and anything it posts, run
        // before the line is read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() throws on zero lines or on more than one, so this also fails if the first click
        // had already stored a line.
        val line = MainActivity.edit.materials.single()
        assertEquals("CV-001", line.code)
        assertEquals(5.0, line.aantal, 0.0)
        assertEquals("VAN1", line.materialWarehouseCode)
        // The bound argument is the order's local row id from getWorksheetById, turned into a
        // string for the query.
        assertEquals(1, count("SELECT COUNT(*) FROM WORKSHEET_MATERIALEN WHERE worksheet_id = ? AND code = 'CV-001' AND warehousecode = 'VAN1'",
            DatabaseHelper.getWorksheetById(app, "9002").toString()))
        // Handing the add screen's result back makes the tab rebuild its overview, whose adapter
        // then holds the one line.
        shadowOf(detail).receiveResult(addIntent.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertEquals(1, detail.findViewById<ListView>(R.id.materialOverviewList).adapter.count)
    }

    /**
     * An order whose opdrachtgever is null must still let the object picker list the order's
     * objects. The field is cleared after the add screen is built, so the null first meets the
     * picker started by the object button.
     */
    @Test
    fun aNewLineLinksAnObjectOfAnOrderWithoutPrincipal() {
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan())
        val detail = MaterialHoursStart.openTab(order, R.string.secondary_menu_materials)
        detail.findViewById<View>(R.id.addMaterialFloatingButton).performClick()
        detail.findViewById<View>(R.id.floatingSubMenuAdd).performClick()
        val add = Robolectric.buildActivity(AddMaterialsActivity::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        // the order has no principal (a new order may be saved without one)
        MainActivity.edit.opdrachtgever = null
        add.findViewById<Button>(R.id.materialObjectBtn).performClick()
        val picker = Robolectric.buildActivity(ObjectSearchDialog::class.java, shadowOf(add).nextStartedActivityForResult.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.objectList)
        // The picker's items are WorkorderObject instances; OBJ-1002 must be among them even
        // without a principal.
        assertTrue((0 until list.adapter.count).any { (list.adapter.getItem(it) as WorkorderObject).objCode == "OBJ-1002" })
    }

    /**
     * The category dialog must list the three categories in a fixed order, and choosing Heating
     * must narrow the catalogue to four articles. The codes are compared after sorting, so the
     * filtered list's own order does not matter.
     */
    @Test
    fun searchTheCatalogueByCategory() {
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan())
        val detail = MaterialHoursStart.openTab(order, R.string.secondary_menu_materials)
        detail.findViewById<View>(R.id.addMaterialFloatingButton).performClick()
        detail.findViewById<View>(R.id.floatingSubMenuCatalog).performClick()
        val search = Robolectric.buildActivity(MaterialSearchDialog::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        // The full list must be shown before the category button is used; otherwise its later load
        // could replace the filtered result.
        TestBackend.idleUntil { search.findViewById<ListView>(R.id.materialList).adapter?.count == count("SELECT COUNT(DISTINCT artikelcode) FROM MATERIAAL") }
        // the downloads the order's opening started (they refill the catalogue's categories) have finished
        TestBackend.backgroundDone()
        search.findViewById<View>(R.id.materialCategoriesBtn).performClick()
        val catIntent = shadowOf(search).nextStartedActivityForResult
        val cats = Robolectric.buildActivity(SelectMaterialCategoriesDialog::class.java, catIntent.intent).setup().get()
        val grid = cats.findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView binds no children until it is measured and laid out. The fixed 1000 by
        // 3000 box gives room for the tiles, so childCount is the number of categories bound.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 3000)
        val names = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.categoryName).text.toString() }
        assertEquals(listOf("Heating", "Electrical", "Plumbing"), names)
        // The tile is chosen by the index of its name, which works because names was read in child
        // order.
        grid.getChildAt(names.indexOf("Heating")).performClick()
        // View products finishes the category dialog. Handing its result to the search makes the
        // search reload its list with the chosen category.
        cats.findViewById<Button>(R.id.buttonViewProducts).performClick()
        shadowOf(search).receiveResult(catIntent.intent, shadowOf(cats).resultCode, shadowOf(cats).resultIntent)

        val list = search.findViewById<ListView>(R.id.materialList)
        val codes = (0 until list.adapter.count).map { (list.adapter.getItem(it) as android.database.Cursor).let { c -> c.getString(c.getColumnIndex("artikelcode")) } }
        // The set of articles expected after the Heating filter.
        assertEquals(listOf("CV-001", "CV-002", "CV-003", "PUMP-15"), codes.sorted())
    }

    /**
     * Follows one scanned line through its whole life: the barcode is resolved to CV-002, the line
     * is added with amount 2, and it is then opened and edited to 4 with a warehouse shown.
     * Finally it is deleted by a long press, which must empty both MainActivity.edit.materials and
     * WORKSHEET_MATERIALEN for the order.
     */
    @Test
    fun addAScannedMaterialThenOpenAndDeleteTheLine() {
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan())
        val detail = MaterialHoursStart.openTab(order, R.string.secondary_menu_materials)
        TestBackend.backgroundDone() // the catalogue's download has stored the material before the scan looks its barcode up
        detail.findViewById<View>(R.id.addMaterialFloatingButton).performClick()
        detail.findViewById<View>(R.id.floatingSubMenuQr).performClick()
        val scan = shadowOf(detail).nextStartedActivityForResult
        // The scan entry hands off by the intent action of an external barcode scanner. The test
        // answers that request itself with RESULT_OK and a SCAN_RESULT barcode, as a scanner app
        // would.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(detail).receiveResult(scan.intent, android.app.Activity.RESULT_OK, android.content.Intent().putExtra("SCAN_RESULT", "8712345000028"))

        val add = Robolectric.buildActivity(AddMaterialsActivity::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        // The tab looks the barcode up in the stored catalogue and starts the add screen with
        // CV-002 filled in.
        assertEquals("CV-002", add.findViewById<EditText>(R.id.materiaalcode).text.toString())
        add.findViewById<EditText>(R.id.aantal).setText("2")
        add.findViewById<Button>(R.id.addMaterialBtn).performClick()
        // Saving finishes the add screen by itself.
        assertTrue(add.isFinishing)
        // No result is handed back here. Instead the saved controller of the screen showing the
        // tab is paused and resumed, and the list count below relies on that to show the new line.
        MaterialHoursStart.orderScreen!!.pause().resume()

        val list = detail.findViewById<ListView>(R.id.materialOverviewList)
        assertEquals(1, list.adapter.count)
        // Tapping the row shows the line's details as a fragment. Pending transactions are run so
        // its views exist before they are read.
        list.performItemClick(null, 0, 0)
        (detail as FragmentActivity).supportFragmentManager.executePendingTransactions()
        assertEquals("CV-002", detail.findViewById<TextView>(R.id.materialDetailCode).text.toString())

        // editing the line, the warehouse picker lists the warehouses by code and name
        detail.findViewById<View>(R.id.materialDetailsEditBtn).performClick()
        // The edit form replaces the details view, so its transaction must be committed before its
        // field rows are inspected.
        detail.supportFragmentManager.executePendingTransactions()
        // the office's Colour field is a list to pick from: its row shows no text field or tick box of other kinds
        assertTrue(detail.findViewById<View>(R.id.val_value_1).isShown && !detail.findViewById<View>(R.id.objectFreefieldEdit).isShown &&
            !detail.findViewById<View>(R.id.objectFreeFieldCheckbox).isShown)
        detail.findViewById<View>(R.id.materialDetailWarehouse).performClick()
        // The warehouse field starts SelectWarehousesDialog for a result. It is built only to read
        // its rows and is never answered.
        val picker = Robolectric.buildActivity(SelectWarehousesDialog::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        val warehouses = picker.findViewById<ListView>(R.id.warehouseListView)
        // Each row is built through the adapter's getView and read as a single TextView, so the
        // test sees the text the user sees: code, then name.
        val rows = (0 until warehouses.adapter.count).map { (warehouses.adapter.getView(it, null, warehouses) as TextView).text.toString() }
        assertTrue(rows.toString(), "VAN1 Van Jan de Vries" in rows)

        // the form scrolls its amount into the window; the new amount is saved and shown on the line's details and in the list
        val amount = detail.findViewById<EditText>(R.id.materialDetailNumber)
        // The short passes let layout, and the scroll that focus triggers, settle.
        // getGlobalVisibleRect is true only when part of the field lies inside the window, which
        // is the scroll under test.
        TestBackend.pass(100)
        amount.requestFocus()
        TestBackend.pass(100)
        assertTrue(amount.isShown && amount.height > 0 && amount.getGlobalVisibleRect(android.graphics.Rect()))
        amount.setText("4")
        detail.findViewById<EditText>(R.id.materialDetailType).setText("Material")
        // The first back press saves the form and returns to the line's details, which must show
        // 4. The second back press closes the details and returns to the list.
        detail.findViewById<View>(R.id.materialDetailsBackButton).performClick()
        detail.supportFragmentManager.executePendingTransactions()
        assertEquals("4", detail.findViewById<TextView>(R.id.materialDetailNumber).text.toString())
        detail.findViewById<View>(R.id.materialDetailsBackButton).performClick()
        TestBackend.pass(100)
        // The list row prints the amount as a double between a comma and a space, so 4 appears as
        // ", 4.0 ".
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.materialTitleBlock).text.contains(", 4.0 "))

        // The long-click listener is called directly for position 0. It asks for confirmation in
        // an AppCompat AlertDialog, whereas the earlier stock warning is a platform AlertDialog;
        // hence the two different casts.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainActivity.edit.materials.isEmpty())
        // The delete must reach the database as well as the in-memory order: no row of this order
        // may remain.
        assertEquals(0, count("SELECT COUNT(*) FROM WORKSHEET_MATERIALEN WHERE worksheet_id = ?", DatabaseHelper.getWorksheetById(app, "9002").toString()))
    }

    /**
     * Two lines of the same article, with price 10 and amounts 2 and 7, must stay separate. The
     * row totals must be 20.00 and 70.00, and the sum bar 90.0. Deleting the second line from its
     * details must leave only the first, in memory and in WORKSHEET_MATERIALEN.
     */
    @Test
    fun twoNewLinesKeepTheirOwnValuesThroughOpenAndDelete() {
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan())
        val detail = MaterialHoursStart.openTab(order, R.string.secondary_menu_materials) as androidx.fragment.app.FragmentActivity
        for (amount in listOf("2", "7")) {
            // An idleUntil whose condition never holds serves as a plain 1.5 s wait. It lets the
            // previous add's work finish before the next button press.
            TestBackend.idleUntil(1500) { false }
            detail.findViewById<View>(R.id.addMaterialFloatingButton).performClick()
            detail.findViewById<View>(R.id.floatingSubMenuAdd).performClick()
            val addIntent = shadowOf(detail).nextStartedActivityForResult
            val add = Robolectric.buildActivity(AddMaterialsActivity::class.java, addIntent.intent).setup().get()
            add.findViewById<EditText>(R.id.materiaalcode).setText("CV-001")
            add.findViewById<EditText>(R.id.materiaal).setText("Expansion vessel 18L")
            add.findViewById<EditText>(R.id.prijsstuk).setText("10")
            add.findViewById<EditText>(R.id.aantal).setText(amount)
            add.findViewById<Button>(R.id.addMaterialBtn).performClick()
            // The result is handed back on each round, so the tab rebuilds its list before the
            // second add starts.
            shadowOf(detail).receiveResult(addIntent.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        }
        val list = detail.findViewById<ListView>(R.id.materialOverviewList)
        assertEquals(2, list.adapter.count)
        // each line shows its own total; the bar under the list the sum
        TestBackend.pass(100)
        // Row totals are price times amount with two decimals (10 x 2 = 20.00, 10 x 7 = 70.00).
        // The bar prints the sum as a plain double, 90.0. It is looked up inside totalContainer
        // because the rows use the same materialTotal id.
        assertEquals(listOf("20.00", "70.00"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.materialTotal).text.toString() })
        assertEquals("90.0", detail.findViewById<View>(R.id.totalContainer).findViewById<TextView>(R.id.materialTotal).text.toString())

        // The second line's details show its own amount; the first line keeps its own.
        list.performItemClick(null, 1, 1)
        detail.supportFragmentManager.executePendingTransactions()
        assertEquals("7", detail.findViewById<TextView>(R.id.materialDetailNumber).text.toString())
        // Opening the second line must not change the first one's amount in MainActivity.edit.
        assertEquals(listOf(2.0, 7.0), MainActivity.edit.materials.map { it.aantal })

        // Deleting the open line leaves the first one in the table.
        detail.findViewById<View>(R.id.deleteMaterialContainer).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2.0), MainActivity.edit.materials.map { it.aantal })
        // The amount is stored as the text of a double, so the remaining line matches aantal =
        // '2.0'. The next count checks that it is the only row of the order.
        assertEquals(1, count("SELECT COUNT(*) FROM WORKSHEET_MATERIALEN WHERE worksheet_id = ? AND aantal = '2.0'", DatabaseHelper.getWorksheetById(app, "9002").toString()))
        assertEquals(1, count("SELECT COUNT(*) FROM WORKSHEET_MATERIALEN WHERE worksheet_id = ?", DatabaseHelper.getWorksheetById(app, "9002").toString()))
    }

    /**
     * Reaches the Materials page through the Maintenance flow of order 9001, whose host activity
     * carries the same add button as the order tab. The amount is typed as 1,5 with a decimal
     * comma in the line's edit form, and leaving the form must store it as 1.5.
     */
    @Test
    fun aCommaAmountIsSavedInAFlowStepWithoutNegatives() {
        // The Maintenance flow's Materials step (its parameter 2 is empty, so no negatives); the user adds a line.
        val page = com.cyrebex.workflow.WorkflowSetup.page(com.cyrebex.workflow.WorkflowSetup.openFlow("9001"), "MATERIAL")
        // The flow page is a fragment, so its hosting activity is where the buttons, started
        // activities and results live.
        val host = page.requireActivity()
        host.supportFragmentManager.executePendingTransactions()
        host.findViewById<View>(R.id.addMaterialFloatingButton).performClick()
        host.findViewById<View>(R.id.floatingSubMenuAdd).performClick()
        val addIntent = shadowOf(host).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddMaterialsActivity::class.java, addIntent.intent).setup().get()
        add.findViewById<EditText>(R.id.materiaalcode).setText("CV-001")
        add.findViewById<EditText>(R.id.materiaal).setText("Expansion vessel 18L")
        add.findViewById<EditText>(R.id.prijsstuk).setText("10")
        add.findViewById<EditText>(R.id.aantal).setText("2")
        add.findViewById<Button>(R.id.addMaterialBtn).performClick()
        shadowOf(host).receiveResult(addIntent.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)

        // He opens the line, edits it and types the amount with a decimal comma; leaving the form saves it.
        host.findViewById<ListView>(R.id.materialOverviewList).performItemClick(null, 0, 0)
        host.supportFragmentManager.executePendingTransactions()
        host.findViewById<View>(R.id.materialDetailsEditBtn).performClick()
        host.supportFragmentManager.executePendingTransactions()
        // The comma is the point of the test: the saved amount must read 1,5 as one and a half.
        host.findViewById<EditText>(R.id.materialDetailNumber).setText("1,5")
        host.findViewById<EditText>(R.id.materialDetailType).setText("Material")
        host.findViewById<View>(R.id.materialDetailsBackButton).performClick()
        host.supportFragmentManager.executePendingTransactions()
        // A delta of 0.0 demands exactly 1.5.
        assertEquals(1.5, MainActivity.edit.materials.single().aantal, 0.0)
    }
}
