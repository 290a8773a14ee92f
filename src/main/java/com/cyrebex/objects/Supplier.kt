/*
 * Supplier record that gives each property the same name for its Gson JSON key and its microorm
 * column, so one object serves both API responses and database rows.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.chalup.microorm.annotations.Column

class Supplier {

    /**
     * Every property is nullable and stays null when the source lacks its key or column.
     */
    @Expose
    @Column("sup_code")
    @SerializedName("sup_code")
    var supCode: String? = null

    @Expose
    @Column("sup_image")
    @SerializedName("sup_image")
    var supImage: String? = null

    @Expose
    @Column("sup_name")
    @SerializedName("sup_name")
    var supName: String? = null

    @Expose
    @Column("sup_id")
    @SerializedName("sup_id")
    var supId: String? = null

    @Expose
    @Column("sup_cus_id")
    @SerializedName("sup_cus_id")
    var supCusId: String? = null
}
