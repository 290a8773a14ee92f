/*
 * Carries a worksheet's id, order number, customer, and start and end date and time, plus a shadow
 * set of those four values and the customer address. Every field is a public string that defaults
 * to "", and Gson keeps that default for absent keys.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class WorksheetCheckChanged {
	
	@SerializedName("id")
	public String worksheet_id = "";
	/**
	 * tempId has no annotation, so Gson maps it under the key tempId, apart from the id key used
	 * by worksheet_id.
	 */
	public String tempId = "";
	
	@SerializedName("OrderNr")
	public String orderNr = "";
	@SerializedName("customerid")
	public String customerid = "";
	@SerializedName("WorkDate")
	public String workDate = "";
	@SerializedName("WorkTime")
	public String workTime = "";
	@SerializedName("WorkEndDate")
	public String workEndDate = "";
	@SerializedName("WorkEndTime")
	public String workEndTime = "";
	
	/**
	 * The Shadow fields sit under their own keys beside the work date and time fields, so both
	 * sets travel in one object.
	 */
	@SerializedName("ShadowWorkDate")
	public String shadowWorkDate = "";
	@SerializedName("ShadowWorkTime")
	public String shadowWorkTime = "";
	@SerializedName("ShadowWorkEndDate")
	public String shadowWorkEndDate = "";
	@SerializedName("ShadowWorkEndTime")
	public String shadowWorkEndTime = "";
	
	@SerializedName("CustomerStreet")
	public String customerStreet = "";
	@SerializedName("CustomerStreetNo")
	public String customerStreetNo = "";
	@SerializedName("CustomerStreetNoAddition")
	public String customerStreetNoAddition = "";
	@SerializedName("CustomerCity")
	public String customerCity = "";
}
