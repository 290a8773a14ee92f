/*
 * Builds the JSON record of one worked period from a UrenListItem. The constructor reads the
 * employee, hour code, date, begin and end calendars, break, remark, travel and object code from
 * the item and stores each as a string. The date becomes dd-MM-yyyy and the times become HH:mm.
 * The total is the span from begin to end minus the break. The class has no getters, and each
 * field is set once in the constructor.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import com.cyrebex.adapters.UrenListItem;

import java.util.Calendar;

@SuppressWarnings("unused")
public class WorkPeriod {
	/**
	 * rowId is public and the constructor does not set it, so it stays null unless a caller
	 * assigns it.
	 */
	@SerializedName("row_id")
	public String rowId;

	@SerializedName("wrk_per_employee_nr")
	private String wrk_per_employee_nr = "";
	@SerializedName("wrk_per_hrt_code")
	private String wrk_per_hrt_code = "";
	@SerializedName("visible")
	private String visible = "";
	@SerializedName("billable")
	private String billable = "";
	@SerializedName("WorkDate")
	private final String WorkDate;
	@SerializedName("BeginTime")
	private final String BeginTime;
	@SerializedName("EndTime")
	private final String EndTime;
	@SerializedName("WorkBreak")
	private String WorkBreak = "";
	@SerializedName("TotalTime")
	private final String TotalTime;
	@SerializedName("WorkRemark")
	private final String WorkRemark;
	@SerializedName("Travel")
	private final String Travel;
	@SerializedName("obj_code")
	private String objCode = "";

	public WorkPeriod(UrenListItem urenListItem) {

		//arbeidskracht
		wrk_per_employee_nr = urenListItem.getEmployeeNr();
		wrk_per_hrt_code = urenListItem.getCode(); // uurcode

		//datum
		String datum = urenListItem.getDatumCal().get(Calendar.DAY_OF_MONTH) < 10 ? "0" + urenListItem.getDatumCal().get(Calendar.DAY_OF_MONTH) : "" + urenListItem.getDatumCal().get(Calendar.DAY_OF_MONTH);
		datum += "-";
		datum += (urenListItem.getDatumCal().get(Calendar.MONTH) + 1) < 10 ? "0" + (urenListItem.getDatumCal().get(Calendar.MONTH) + 1) :  "" + (urenListItem.getDatumCal().get(Calendar.MONTH) + 1);
		datum += "-";
		datum += urenListItem.getDatumCal().get(Calendar.YEAR);
		this.WorkDate = datum;

		//start tijd
		String StarttijdString = "";
		// HOUR_OF_DAY gives the 24-hour clock, so a 14:07 begin stays "14:07" rather than "02:07".
		StarttijdString = urenListItem.getBeginCal().get(Calendar.HOUR_OF_DAY) < 10 ? "0" + urenListItem.getBeginCal().get(Calendar.HOUR_OF_DAY) : "" + urenListItem.getBeginCal().get(Calendar.HOUR_OF_DAY);
		StarttijdString += ":";
		StarttijdString += urenListItem.getBeginCal().get(Calendar.MINUTE) < 10 ? "0" + urenListItem.getBeginCal().get(Calendar.MINUTE) : "" + urenListItem.getBeginCal().get(Calendar.MINUTE);
		this.BeginTime = StarttijdString;

		//eind tijd
		String EindtijdString = "";
		EindtijdString = urenListItem.getEindCal().get(Calendar.HOUR_OF_DAY) < 10 ? "0" + urenListItem.getEindCal().get(Calendar.HOUR_OF_DAY) : "" + urenListItem.getEindCal().get(Calendar.HOUR_OF_DAY);
		EindtijdString += ":";
		EindtijdString += urenListItem.getEindCal().get(Calendar.MINUTE) < 10 ? "0" + urenListItem.getEindCal().get(Calendar.MINUTE) : "" + urenListItem.getEindCal().get(Calendar.MINUTE);
		this.EndTime = EindtijdString;

		// duration in milliseconds
		int durationInMillis = (int) (urenListItem.getEindCal().getTimeInMillis() - urenListItem.getBeginCal().getTimeInMillis());
		// An empty break string skips the subtraction; non-numeric text makes parseInt throw
		// NumberFormatException.
		if (!urenListItem.getBreakTime().equals(""))
			durationInMillis -= Integer.parseInt(urenListItem.getBreakTime()) * 60 * 1000;

		// For 08:00 to 16:45 with a 30-minute break, the duration is 29,700,000 ms, which gives
		// hour 8 and min 15. The % 24 wraps spans of a day or more.
		int hour = durationInMillis / (60 * 60 * 1000) % 24;
		int min = durationInMillis / (60 * 1000) % 60;

		//TOTAL TIME = END TIME - BEGIN TIME - WorkBreak
		String totalTijdString = "";
		// Each part below 10 gets a leading zero, so 8 and 15 produce "08:15".
		totalTijdString = hour < 10 ? "0" + hour : "" + hour;
		totalTijdString += ":";
		totalTijdString += min < 10 ? "0" + min : "" + min;
		this.TotalTime = totalTijdString;

		//beschrijving
		this.WorkRemark = urenListItem.getOpmerking();

		//reiskosten
		if (urenListItem.isChecked()) {
			this.Travel = "" + urenListItem.getDistanceInKm();
		}
		else {
			this.Travel = "0";
		}

		//object code
		this.objCode = urenListItem.getObjCode();

		//breaktime
		this.WorkBreak = urenListItem.getBreakTime();

		// visible and billable are copied as the item's strings without conversion.
		this.visible = urenListItem.getVisible();
		this.billable = urenListItem.getBillable();

	}
}
