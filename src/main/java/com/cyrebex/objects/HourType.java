/*
 * Describes one hour type read from JSON, with prices, booking flags, weekday codes and an
 * optional daily time window. getStart and getEnd place the window's clock times on a given day,
 * and datesSet tells whether both times are present. Both getters return null instead of throwing
 * when a time cannot be parsed. toSpinnerString builds the label text from code, name and price.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HourType implements Serializable {
    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    @SerializedName("billable")
    private String billable;

    @SerializedName("visible")
    private String visible;

    @SerializedName("sale_booking")
    private boolean sale_booking;

    @SerializedName("cost_booking")
    private boolean cost_booking;

    @SerializedName("cost_price")
    private double cost_price;

    @SerializedName("sale_price")
    private double sale_price;

    /**
     * Only the value 1 makes isActive true.
     */
    @SerializedName("active")
    private int active;

    @SerializedName("sub_type")
    private int sub_type;

    /**
     * Day numbers are packed into one string, and getDays checks it for the digits.
     */
    @SerializedName("days")
    private String days;

    @SerializedName("start")
    private String start;

    @SerializedName("end")
    private String end;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSaleBooking() {
        return sale_booking;
    }

    public void setSaleBooking(boolean sale_booking) {
        this.sale_booking = sale_booking;
    }

    public boolean isCostBooking() {
        return cost_booking;
    }

    public void setCostBooking(boolean cost_booking) {
        this.cost_booking = cost_booking;
    }

    public double getCostPrice() {
        return cost_price;
    }

    public void setCostPrice(double cost_price) {
        this.cost_price = cost_price;
    }

    public double getSalePrice() {
        return sale_price;
    }

    public void setSalePrice(double sale_price) {
        this.sale_price = sale_price;
    }

    public boolean isActive() {
        return active == 1;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getSubType() {
        return sub_type;
    }

    public void setSubType(int sub_type) {
        this.sub_type = sub_type;
    }

    /**
     * Tests by substring, so days "135" gives true for 1, 3 and 5, and also for 13 or 35. A null
     * string gives false.
     */
    public boolean getDays(int day) {
        return days != null && days.contains("" + day);
    }

    public void setDays(String days) {
        this.days = days;
    }

    /**
     * Both times must be non-null and non-empty. It does not check that they parse.
     */
    public boolean datesSet() {
        return start != null && end != null && !start.equals("") && !end.equals("");
    }

    /**
     * Works on a clone, so the caller's calendar keeps its time. A null day, a null start or text
     * not matching HH:mm:ss is caught and yields null.
     */
    public Calendar getStart(Calendar day) {
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        try {
            Calendar newDay = (Calendar)day.clone();
            Calendar date = GregorianCalendar.getInstance();
            date.setTime(format.parse(start));

            // Only the clock fields are copied, so the date of day is kept: day 5 of the month at
            // 10:12 with start "08:30:00" gives day 5 at 08:30:00.
            newDay.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
            newDay.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
            newDay.set(Calendar.SECOND, date.get(Calendar.SECOND));
            // Clears the milliseconds left over from the cloned day, so results built this way
            // compare by whole seconds.
            newDay.set(Calendar.MILLISECOND, 0);
            return newDay;
        } catch (Exception e) {
            return null;
        }
    }

    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Follows the same steps as getStart, applied to end, with a midnight end pushed to the
     * following day.
     */
    public Calendar getEnd(Calendar day) {
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        try {
            Calendar newDay = (Calendar)day.clone();
            Calendar date = GregorianCalendar.getInstance();
            date.setTime(format.parse(end));

            newDay.set(Calendar.HOUR_OF_DAY,date.get(Calendar.HOUR_OF_DAY));
            newDay.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
            newDay.set(Calendar.SECOND, date.get(Calendar.SECOND));
            newDay.set(Calendar.MILLISECOND, 0);

            // an end of midnight belongs to the next day
            if (end.equals("00:00:00"))
                newDay.add(Calendar.DAY_OF_MONTH, 1);

            // Only the exact text "00:00:00" rolls over. "0:00:00" parses to the same time but
            // stays on the given day. Day 5 with end "00:00:00" returns day 6 at 00:00.
            return newDay;
        } catch (Exception e) {
            return null;
        }
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * Gives code, a space and name. When showPrice is true it adds the sale price in parentheses
     * plus a trailing space: "A1", "Work", 45.0 gives "A1 Work (45.0) ". A null showPrice throws
     * on unboxing.
     */
    public String toSpinnerString(Boolean showPrice) {
        String text = code + " " + name;
        if (showPrice)
            text +=" (" + sale_price + ") ";

        return text;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getBillable() {
        return billable;
    }

    public void setBillable(String billable) {
        this.billable = billable;
    }
}
