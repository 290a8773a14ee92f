/*
 * Carries a worksheet update read from JSON: the worksheet and customer ids, the debtor numbers,
 * the work address, the new start and end date and time, and a changes array of strings.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class UpdateWorksheetDateOrTime {
	/**
	 * Codes one to eight name kinds of change; nothing in this class ties them to the strings in
	 * changes.
	 */
	public static int TABLET_CHANGED = 1;
	public static int DATE_CHANGED = 2;
	public static int TIME_CHANGED = 3;
	public static int ALREADY_COMPLETED = 4;
	public static int ENDDATE_CHANGED = 5;
	public static int ENDTIME_CHANGED = 6;
	public static int DEBTOR_NUMBER_CHANGED = 7;
	public static int DEBTOR_INVOICE_CHANGED = 8;
	
	@SerializedName("worksheetid")
	public String worksheetid;
	@SerializedName("customerid")
	public String customerid;
	@SerializedName("CustomerDebtorNr")
	public String CustomerDebtorNr;
	@SerializedName("CustomerDebtorNrInvoice")
	public String CustomerDebtorNrInvoice;
	@SerializedName("WorkAddress")
	public String WorkAddress;
	@SerializedName("WorkDate")
	public String WorkDate;
	@SerializedName("WorkTime")
	public String WorkTime;
	@SerializedName("WorkEndDate")
	public String WorkEndDate;
	@SerializedName("WorkEndTime")
	public String WorkEndTime;
	/**
	 * Stays null when the JSON has no changes key.
	 */
	@SerializedName("changes")
	public String[] changes;
}
