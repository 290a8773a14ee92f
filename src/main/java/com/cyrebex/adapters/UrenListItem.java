/*
 * Holds one hour entry: its date, begin and end times, break minutes, distance, hour-type and
 * employee codes and flags. The SerializedName keys define its Gson form. It derives the "HH:MM"
 * total from begin, end and break. The constructor and setBreakTime recompute that total, choosing
 * calculateTotaalTemp or calculateTotaal by MainActivity.helper.showOldHours(), so that helper
 * must be set before either is used. setBegin and setEind do not recompute, so callers that change
 * the times must call a calculate method afterwards. The nested Comparators order entries by date
 * and start, by start, by end or by total, and compareTo uses the date order.
 */
package com.cyrebex.adapters;

import com.google.gson.annotations.SerializedName;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.HourType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class UrenListItem implements Comparable<UrenListItem>, Serializable {

    @SerializedName("datum")
    private Calendar datum;
    @SerializedName("begin")
    private Calendar begin;
    @SerializedName("eind")
    private Calendar eind;
    @SerializedName("totaal")
    private String totaal;
    @SerializedName("opmerking")
    private String opmerking;
    @SerializedName("id")
    private int id;
    /**
     * The JSON key "checked" maps to the distance text; isChecked derives its boolean from this
     * value.
     */
    @SerializedName("checked")
    private String distanceInKm = "";
    @SerializedName("visible")
    private String visible = "";
    @SerializedName("billable")
    private String billable = "";
    @SerializedName("wrk_per_employee_nr")
    private String wrk_per_employee_nr = "";
    @SerializedName("wrk_per_hrt_code")
    private String wrk_per_hrt_code = "";
    @SerializedName("break_time")
    private String break_time = "";
    @SerializedName("skill")
    private String skill = "";
    @SerializedName("hourType")
    private HourType hourType = null;
    @SerializedName("obj_code")
    private String objCode = null;
    @SerializedName("row_id")
    private String rowId = null;

    /**
     * Leaves totaal null until setTotaal, setBreakTime or a calculate method assigns it.
     */
    public UrenListItem() {
    }

    public UrenListItem(int i, Calendar date, Calendar begin, Calendar eind, String opm, String distanceInKm, String object) {
        setId(i);
        datum = date;
        this.begin = begin;
        this.eind = eind;
        opmerking = opm;
        this.distanceInKm = distanceInKm;
        objCode = object;

        if (MainActivity.helper.showOldHours()) {
            calculateTotaalTemp();
        } else {
            calculateTotaal();
        }
    }

    public String getEmployeeNr() {
        // These getters replace a null with "" and keep it, so later reads and serialization see
        // "".
        if (wrk_per_employee_nr == null) {
            wrk_per_employee_nr = "";
        }
        return wrk_per_employee_nr;
    }

    public void setEmployeeNr(String wrk_per_employee_nr) {
        this.wrk_per_employee_nr = wrk_per_employee_nr;
    }

    public String getCode() {
        if (wrk_per_hrt_code == null) {
            wrk_per_hrt_code = "";
        }
        return wrk_per_hrt_code;
    }

    public void setCode(String wrk_per_hrt_code) {
        this.wrk_per_hrt_code = wrk_per_hrt_code;
    }

    public String getBreakTime() {
        if (break_time == null) {
            break_time = "";
        }
        return break_time;
    }

    public void setBreakTime(String break_time) {
        this.break_time = break_time;
        if (MainActivity.helper.showOldHours()) {
            calculateTotaalTemp();
        } else {
            calculateTotaal();
        }
    }

    /**
     * Subtracts begin from end in milliseconds, narrowed to int, then subtracts the break minutes.
     * It takes whole hours modulo 24 and minutes modulo 60 and pads each to two digits. Example:
     * 08:00 to 16:30 with break "30" gives 30,600,000 − 1,800,000 = 28,800,000 ms, so "08:00". A
     * span of 25 hours wraps to "01:00". A break that is not an integer throws
     * NumberFormatException. When begin or eind is null, totaal is left unchanged.
     */
    public void calculateTotaal() {
        if (eind != null && begin != null) {
            long difference = eind.getTimeInMillis() - begin.getTimeInMillis();
            int duration = (int) difference;
            if (getBreakTime() != null && !getBreakTime().equals("")) {
                duration -= (Integer.parseInt(getBreakTime()) * 60 * 1000);
            }
            int hours = (duration / (1000 * 60 * 60)) % 24;
            int minutes = (duration / (1000 * 60)) % 60;
            String xMin = "";
            if (minutes < 10) {
                xMin += "0" + minutes;
            } else {
                xMin += minutes;
            }
            String xHours = "";
            if (hours < 10) {
                xHours += "0" + hours;
            } else {
                xHours += hours;
            }
            totaal = xHours + ":" + xMin;
        }
    }

    /**
     * Like calculateTotaal but computed in long, and an end at exactly 00:00:00 counts as midnight
     * of the next day by adding 86,400,000 ms. Example: begin 22:00 and end 00:00 on the same date
     * give −79,200,000 + 86,400,000 = 7,200,000 ms, so "02:00".
     */
    public void calculateTotaalTemp() {
        if (eind != null && begin != null) {
            long difference = eind.getTimeInMillis() - begin.getTimeInMillis();
            if (getBreakTime() != null && !getBreakTime().equals("")) {
                difference -= (long) (Integer.parseInt(getBreakTime()) * 60 * 1000);
            }
            if(eind.get(Calendar.HOUR_OF_DAY) == 0 && eind.get(Calendar.MINUTE) == 0 && eind.get(Calendar.SECOND) == 0) {
                difference += 86400000;
            }
            int duration = (int) difference;
            int hours = (duration / (1000 * 60 * 60)) % 24;
            int minutes = (duration / (1000 * 60)) % 60;
            String xMin = "";
            if (minutes < 10) {
                xMin += "0" + minutes;
            } else {
                xMin += minutes;
            }
            String xHours = "";
            if (hours < 10) {
                xHours += "0" + hours;
            } else {
                xHours += hours;
            }
            totaal = xHours + ":" + xMin;
            // A result of "00:00" with begin and end on different days of the month is reported as
            // a full day. Example: begin day 1 at 00:00 and end day 2 at 00:00 give 86,400,000 +
            // 86,400,000 ms, which is 48 hours; that wraps to "00:00" and becomes "24:00".
            if(totaal.equals("00:00")) {
                if(begin.get(Calendar.DAY_OF_MONTH) != eind.get(Calendar.DAY_OF_MONTH)) {
                    totaal = "24:00";
                }
            }
        }
    }

    public String getTotaal() {

        return totaal;
    }

    public void setTotaal(String totaal) {
        this.totaal = totaal;
    }

    public String getOpmerking() {
        return opmerking;
    }

    public void setOpmerking(String opmerking) {
        this.opmerking = opmerking;
    }

    public int getIdd() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * True only when the distance parses as an integer above zero; "" gives false, and text that
     * is not a number throws NumberFormatException.
     */
    public boolean isChecked() {
        if (distanceInKm.equals("")) {
            return false;
        }

        if (Integer.parseInt(distanceInKm) > 0) {
            return true;
        }

        return false;
    }

    public String getDistanceInKm() {
        return distanceInKm;
    }

    public void setDistanceInKm(String length) {
        distanceInKm = length;
    }

    public void setDatum(Calendar datum) {

        this.datum = datum;
    }

    public void setBegin(Calendar begin) {
        this.begin = begin;
    }

    public void setEind(Calendar eind) {
        this.eind = eind;
    }

    public Calendar getDatumCal() {
        return datum;
    }

    /**
     * Builds day-month-year with day and month padded to two digits and the year unpadded; for
     * example, day 5 in month index 2 starts the text with "05-03-".
     */
    public String getDatumCalField() {
        String dayField = "";
        String field = "";
        if (datum.get(Calendar.DAY_OF_MONTH) < 10) {
            dayField = "0" + datum.get(Calendar.DAY_OF_MONTH);
        } else {
            dayField = "" + datum.get(Calendar.DAY_OF_MONTH);
        }
        field = dayField + "-";
        int month = datum.get(Calendar.MONTH) + 1;// Need to add 1, because apparently January starts at 0

        if (month < 10) {
            field += "0" + month;
        } else {
            field += month;
        }

        field += "-" + datum.get(Calendar.YEAR);
        return field;
    }

    public Calendar getBeginCal() {

        return begin;
    }

    /**
     * When begin is null the preset fields give the fixed text "01:23"; otherwise the begin time
     * is returned as zero-padded HH:MM.
     */
    public String getBeginCalField() {
        String hourField = "01";
        String minuteField = "23";
        if (begin != null) {
            if (begin.get(Calendar.HOUR_OF_DAY) < 10) {
                hourField = "0" + begin.get(Calendar.HOUR_OF_DAY);
            } else {
                hourField = "" + begin.get(Calendar.HOUR_OF_DAY);
            }
            hourField += ":";

            if (begin.get(Calendar.MINUTE) < 10) {
                minuteField = "0" + begin.get(Calendar.MINUTE);
            } else {
                minuteField = "" + begin.get(Calendar.MINUTE);
            }
            return hourField + minuteField;
        } else {
            return hourField + ":" + minuteField;
        }
    }

    public Calendar getEindCal() {

        return eind;
    }

    /**
     * Formats eind as zero-padded HH:MM, e.g. 7:05 becomes "07:05".
     */
    public String getEindCalField() {
        String hourField = "";
        String minuteField = "";
        if (eind.get(Calendar.HOUR_OF_DAY) < 10) {
            hourField = "0" + eind.get(Calendar.HOUR_OF_DAY);
        } else {
            hourField = "" + eind.get(Calendar.HOUR_OF_DAY);
        }
        hourField += ":";

        if (eind.get(Calendar.MINUTE) < 10) {
            minuteField = "0" + eind.get(Calendar.MINUTE);
        } else {
            minuteField = "" + eind.get(Calendar.MINUTE);
        }
        return hourField + minuteField;
    }

    /**
     * Returns eind unchanged; it takes no argument and sets nothing.
     */
    public Calendar setEindCal() {

        return eind;
    }

    /**
     * Combines datum's date with begin's time as "dd-MM-yyyy HH:mm"; both must be non-null.
     */
    public String getBeginDateTimeCalField() {
        String dayField = "";
        String field = "";
        if (datum.get(Calendar.DAY_OF_MONTH) < 10) {
            dayField = "0" + datum.get(Calendar.DAY_OF_MONTH);
        } else {
            dayField = "" + datum.get(Calendar.DAY_OF_MONTH);
        }
        field = dayField + "-";
        int month = datum.get(Calendar.MONTH) + 1;// Need to add 1, because apparently January starts at 0

        if (month < 10) {
            field += "0" + month;
        } else {
            field += month;
        }

        field += "-" + datum.get(Calendar.YEAR);

        field += " ";

        if (begin.get(Calendar.HOUR_OF_DAY) < 10) {
            field += "0" + begin.get(Calendar.HOUR_OF_DAY);
        } else {
            field += begin.get(Calendar.HOUR_OF_DAY);
        }
        field += ":";

        if (begin.get(Calendar.MINUTE) < 10) {
            field += "0" + begin.get(Calendar.MINUTE);
        } else {
            field += "" + begin.get(Calendar.MINUTE);
        }
        return field;
    }

    public String getEindDateTimeCalField() {
        Calendar datumCal, eindCal;
        datumCal = datum;
        eindCal = eind;
        // An end at exactly midnight is shown on the following day. Only clones are advanced, so
        // datum and eind themselves stay unchanged; for example, datum on day 14 with eind
        // 00:00:00 is shown as day 15 at 00:00.
        if(eindCal.get(Calendar.HOUR_OF_DAY) == 0 && eindCal.get(Calendar.MINUTE) == 0 && eindCal.get(Calendar.SECOND) == 0) {
            eindCal = (Calendar) eindCal.clone();
            eindCal.add(Calendar.DATE, 1);
            datumCal = (Calendar) datumCal.clone();
            datumCal.add(Calendar.DATE, 1);
        }

        String dayField = "";
        String field = "";
        if (datumCal.get(Calendar.DAY_OF_MONTH) < 10) {
            dayField = "0" + datumCal.get(Calendar.DAY_OF_MONTH);
        } else {
            dayField = "" + datumCal.get(Calendar.DAY_OF_MONTH);
        }
        field = dayField + "-";
        int month = datumCal.get(Calendar.MONTH) + 1;// Need to add 1, because apparently January starts at 0

        if (month < 10) {
            field += "0" + month;
        } else {
            field += month;
        }

        field += "-" + datumCal.get(Calendar.YEAR);

        field += " ";

        // Reads the original eind; its hour and minute match the clone, because only the date was
        // moved.
        if (eind.get(Calendar.HOUR_OF_DAY) < 10) {
            field += "0" + eind.get(Calendar.HOUR_OF_DAY);
        } else {
            field += eind.get(Calendar.HOUR_OF_DAY);
        }
        field += ":";

        if (eind.get(Calendar.MINUTE) < 10) {
            field += "0" + eind.get(Calendar.MINUTE);
        } else {
            field += "" + eind.get(Calendar.MINUTE);
        }
        return field;
    }

    @Override
    public int compareTo(UrenListItem urenListItem) {

        // Sorting UrenListItem lists without a comparator therefore orders them by date, then by
        // start time.
        return Comparators.DATE.compare(this, urenListItem);

    }

    public static class Comparators {
        public static Comparator<UrenListItem> DATE = new Comparator<UrenListItem>() {
            @Override
            public int compare(UrenListItem uren1, UrenListItem uren2) {
                // Compares year, month and day of datum, then begin's hour and minute. Seconds are
                // ignored, so entries on the same date starting in the same minute compare as
                // equal.
                if (uren1.datum.get(Calendar.YEAR) != uren2.datum.get(Calendar.YEAR)) {
                    return uren1.datum.get(Calendar.YEAR) - uren2.datum.get(Calendar.YEAR);
                }
                if (uren1.datum.get(Calendar.MONTH) != uren2.datum.get(Calendar.MONTH)) {
                    return uren1.datum.get(Calendar.MONTH) - uren2.datum.get(Calendar.MONTH);
                }
                if (uren1.datum.get(Calendar.DAY_OF_MONTH) != uren2.datum.get(Calendar.DAY_OF_MONTH)) {
                    return uren1.datum.get(Calendar.DAY_OF_MONTH) - uren2.datum.get(Calendar.DAY_OF_MONTH);
                }
                if (uren1.begin.get(Calendar.HOUR_OF_DAY) != uren2.begin.get(Calendar.HOUR_OF_DAY)) {
                    return uren1.begin.get(Calendar.HOUR_OF_DAY) - uren2.begin.get(Calendar.HOUR_OF_DAY);
                }
                return uren1.begin.get(Calendar.MINUTE) - uren2.begin.get(Calendar.MINUTE);
            }
        };

        /**
         * Ignores the date, so entries on different days that start at the same hour and minute
         * compare as equal.
         */
        public static Comparator<UrenListItem> START = new Comparator<UrenListItem>() {
            public int compare(UrenListItem uren1, UrenListItem uren2) {

                if (uren1.begin.get(Calendar.HOUR_OF_DAY) != uren2.begin.get(Calendar.HOUR_OF_DAY)) {
                    return uren1.begin.get(Calendar.HOUR_OF_DAY) - uren2.begin.get(Calendar.HOUR_OF_DAY);
                }
                return uren1.begin.get(Calendar.MINUTE) - uren2.begin.get(Calendar.MINUTE);
            }
        };

        /**
         * Compares end times by hour and then minute.
         */
        public static Comparator<UrenListItem> EIND = new Comparator<UrenListItem>() {
            public int compare(UrenListItem uren1, UrenListItem uren2) {

                if (uren1.eind.get(Calendar.HOUR_OF_DAY) != uren2.eind.get(Calendar.HOUR_OF_DAY)) {
                    return uren1.eind.get(Calendar.HOUR_OF_DAY) - uren2.eind.get(Calendar.HOUR_OF_DAY);
                }
                return uren1.eind.get(Calendar.MINUTE) - uren2.eind.get(Calendar.MINUTE);
            }
        };

        public static Comparator<UrenListItem> TOTAAL = new Comparator<UrenListItem>() {
            public int compare(UrenListItem uren1, UrenListItem uren2) {
                // Both totals must be set as "hours:minutes" with numeric parts, or parsing
                // throws; "24:00" sorts above "23:59".
                String[] totaal1 = uren1.totaal.split(":");
                String[] totaal2 = uren2.totaal.split(":");

                int hours1 = Integer.parseInt(totaal1[0]);
                int minutes1 = Integer.parseInt(totaal1[1]);

                int hours2 = Integer.parseInt(totaal2[0]);
                int minutes2 = Integer.parseInt(totaal2[1]);

                if (hours1 != hours2) {
                    return hours1 - hours2;
                }
                return minutes1 - minutes2;
            }
        };
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public HourType getHourType() {
        return this.hourType;
    }

    public void setHourType(HourType hrt) {
        this.hourType = hrt;
    }

    /**
     * Replaces a null object code with "" and keeps it.
     */
    public String getObjCode() {
        if(objCode == null ) {
            objCode = "";
        }
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) { this.visible = visible; }

    public String getBillable() {
        return billable;
    }

    public void setBillable(String billable) { this.billable = billable; }
}
