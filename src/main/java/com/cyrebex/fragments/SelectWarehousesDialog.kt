/*
 * Shows a pick list of warehouses and hands the tapped one back to the caller as the
 * "selectedWarehouse" extra with RESULT_OK. Which warehouses appear depends on two tablet settings
 * and the current worker's warehouse: the list is every stored warehouse, the chain above the
 * worker's warehouse, or that warehouse with those below it. Parent links are stored only as
 * codes, so the helpers rebuild the tree by repeated lookups, each re-reading every warehouse
 * through DatabaseHelper.getAllWarehouses.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.Warehouse
import org.chalup.microorm.MicroOrm

class SelectWarehousesDialog : AppCompatActivity(){

    lateinit var warehouseList: List<Warehouse>
    var currentWarehouse = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_warehouses)

        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            finish()
        }

        initWarehouses()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate as well, so on first start the list is built twice; each return to
        // this screen reloads it from the database.
        initWarehouses()
    }

    private fun initWarehouses(){
        val warehouseList = listWarehousesWithPermission()

        // With an empty result no adapter is set, and the list view keeps whatever it showed
        // before.
        if(warehouseList.isNotEmpty()){

            val dataAdapter = ArrayAdapter(this,
                    android.R.layout.simple_list_item_1, warehouseList)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)

            val listView = findViewById<ListView>(R.id.warehouseListView)
            listView.setAdapter(dataAdapter)

            findViewById<ListView>(R.id.warehouseListView).setOnItemClickListener { adapterView, view, i, l ->
                val intent = Intent()
                val wh = findViewById<ListView>(R.id.warehouseListView).getItemAtPosition(
                        i
                ) as Warehouse
                intent.putExtra("selectedWarehouse", wh)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Linear scan; with duplicate codes the last match wins, and an unknown code gives null.
     */
    private fun getWarehouse(warehouseCode: String) : Warehouse?{
        var warehouse : Warehouse? = null
        DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm()).forEach {
            if(it.code == warehouseCode){
                warehouse = it
            }
        }

        return warehouse
    }

    /**
     * Returns the warehouses above warehouseCode, topmost first; the warehouse itself is included
     * only when it has no parent. The code must exist, since the lookup is dereferenced with !!.
     * Example: A under B under C, start at A: the loop adds B, then C, then stops on C's empty
     * parent code, giving [C, B].
     */
    private fun getAllWarehousesParent(warehouseCode: String) : List<Warehouse>{
        var warehouse = getWarehouse(warehouseCode)

        val warehouseList = mutableListOf<Warehouse>()

        if(!warehouse!!.parentWarehouseCode.isNullOrEmpty()){
            val listAll = DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())

            // The loop runs at most once per stored warehouse, which bounds the walk; listAll is
            // only used for that bound.
            for (whl in listAll){
                if(!warehouse!!.parentWarehouseCode.isNullOrEmpty()){
                    warehouse = getWarehouse(warehouse!!.parentWarehouseCode) ?: break
                    warehouseList.add(warehouse!!)
                }else{
                    break
                }
            }

        }else{
            warehouseList.add(warehouse!!)
        }

        return warehouseList.asReversed()
    }

    /**
     * Walks from the warehouse up to its root and reverses, so the root's description comes first;
     * null descriptions are skipped but the walk goes on through them. An unknown code gives an
     * empty list.
     */
    private fun getAllWarehousesParentDescription(warehouseCode: String) : List<String>{
        var warehouse = getWarehouse(warehouseCode)

        val warehouseList: MutableList<String> = ArrayList()

        while (warehouse != null) {
            warehouse.description?.let { warehouseList.add(it) }
            if (warehouse.parentWarehouseCode.isNullOrEmpty()) {
                break
            } else {
                warehouse = getWarehouse(warehouse.parentWarehouseCode)
            }
        }

        return warehouseList.asReversed()
    }

    /**
     * One description chain per warehouse, in getAllWarehouses order, which getAllSubWarehouses
     * relies on.
     */
    private fun getAllParents() : List<MutableList<String>> {
        val list = mutableListOf<MutableList<String>>()
        DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm()).forEach {
            list.add(getAllWarehousesParentDescription(it.code).toMutableList())
        }
        return list
    }

    /**
     * Keeps each warehouse whose description chain contains the target's description, which is the
     * target and everything below it. Example: with A under B under C and target B, the chains
     * [C,B,A], [C,B], [C] pick A and B. When nothing matches the target alone is returned; an
     * unknown code gives an empty list.
     */
    private fun getAllSubWarehouses(warehouseCode: String) : List<Warehouse>{
        val warehouse = getWarehouse(warehouseCode)
        val list = getAllParents()
        val whlst = DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
        val subwhlst = mutableListOf<Warehouse>()

        // Parent chains share their index with the warehouse they were built for
        list.forEachIndexed { i, it ->
            if(warehouse != null && it.contains(warehouse.description)){
                whlst[i]?.let { it1 -> subwhlst.add(it1) }
            }
        }

        if(subwhlst.isEmpty()){
            warehouse?.let { subwhlst.add(it) }
        }

        return subwhlst.toList()
    }

    /**
     * FORCE_EMPLOYEE_WAREHOUSE "0" with FORCE_EMPLOYEE_PARENT_WAREHOUSE "1" gives the chain above
     * the worker's warehouse; "1" with "0" gives that warehouse and those below it; every other
     * combination, including missing settings, gives all warehouses, as does a null or empty
     * worker warehouse.
     */
    private fun listWarehousesWithPermission() : List<Warehouse> {
        return if(Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_WAREHOUSE") == "1" &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "1"){
                if(MainActivity.helper.worker.warehouse.isNullOrEmpty()){
                    DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
                }else{
                    DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
                }
        }else if(Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_WAREHOUSE") == "0" &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "1"){
                if(MainActivity.helper.worker.warehouse.isNullOrEmpty()){
                    DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
                }else{
                    getAllWarehousesParent(MainActivity.helper.worker.warehouse)
                }
        } else if(Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_WAREHOUSE") == "1" &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null &&
            Helper.getTabletSetting(applicationContext, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "0"){
                if(MainActivity.helper.worker.warehouse.isNullOrEmpty()){
                    DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
                }else{
                    getAllSubWarehouses(MainActivity.helper.worker.warehouse)
                }
        }else{
                if(MainActivity.helper.worker.warehouse.isNullOrEmpty()){
                    DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
                }else{
                    DatabaseHelper.getAllWarehouses(applicationContext, MicroOrm())
                }
        }
    }
}
