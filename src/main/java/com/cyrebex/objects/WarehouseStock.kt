/*
 * Gson-mapped stock line linking an article to a warehouse, with optimal, current, maximum and
 * order amounts.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class WarehouseStock : Serializable{

    @SerializedName("wsa_id")
    var stockId: String? = null

    @SerializedName("wsa_cus_id")
    var stockCusId: String? = null

    @SerializedName("wsa_article_code")
    var articleCode: String? = null

    @SerializedName("wsa_article_description")
    var articleDescription: String? = null

    @SerializedName("wsa_wse_code")
    var warehouseCode: String? = null

    @SerializedName("wsa_wse_description")
    var warehouseDescription: String? = null

    /**
     * All four amounts are nullable Strings, so comparing them needs parsing first and must handle
     * null.
     */
    @SerializedName("wsa_optimal_amount")
    var optimalAmount: String? = null

    @SerializedName("wsa_current_amount")
    var currentAmount: String? = null

    @SerializedName("wsa_maximum_amount")
    var maximumAmount: String? = null

    @SerializedName("wsa_order_amount")
    var orderAmount: String? = null
}
