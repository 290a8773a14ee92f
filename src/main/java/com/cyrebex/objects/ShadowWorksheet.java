/*
 * Holds one worksheet record as a mutable bean that Gson reads and writes under the keys in its
 * SerializedName annotations; fields without an annotation and not marked transient go under their
 * own field names. Field initializers give most strings an empty value and most lists an empty
 * ArrayList, and several getters turn a stored null back into an empty string or a new list.
 * setWorkdateCalendar keeps the workDate and workTime strings and the workdatecalendar field in
 * step: it parses the strings into the calendar, or writes the current moment back into them when
 * either is blank or the date does not split into three parts. getFormattedDateTime runs it before
 * each format. Material totals build on getMaterialsByType, and the form checks run each
 * CustomForm's validateData in list order.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import com.cyrebex.adapters.MaterialListItem;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.custom.CustomForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Gson builds instances through the implicit no-argument constructor, so a key missing from the
 * JSON leaves that field at its initializer value. An explicit JSON null overwrites an object
 * field with null, and the null guards in several getters map such a null back to an empty value.
 */
public class ShadowWorksheet {
    //class status
    @SerializedName("currentStep")
    public int currentStep = 0;

    //booleans
    private boolean workcompleted = false;
    @SerializedName("changed")
    private boolean changed = false;

    //worksheet data
    @SerializedName("id")
    private String worksheet_id = "";
    @SerializedName("customerid")
    private String customerid = "";
    @SerializedName("WorkorderNo")
    private String workorderNo = "";
    @SerializedName("OrderNr")
    private String orderNr = "";
    @SerializedName("ProjectNr")
    private String projectNr = "";
    @SerializedName("WorkDate")
    private String workDate = "";
    /**
     * Derived from workDate and workTime by setWorkdateCalendar, and null until that method or
     * getFormattedDateTime has run. getWorkDateCalendar returns it as it is, so read it after one
     * of those calls.
     */
    private Calendar workdatecalendar;
    @SerializedName("documents")
    private ArrayList<Document> documents;
    @SerializedName("WorkTime")
    private String workTime = "";
    @SerializedName("WorkEndDate")
    private String workEndDate = "";
    @SerializedName("WorkEndTime")
    private String workEndTime = "";
    @SerializedName("ExternProjectNr")
    private String externProjectNr = "";
    @SerializedName("JobNr")
    private String jobNr = "";
    @SerializedName("CustomerName")
    private String customerName = "";
    @SerializedName("CustomerDebtorNr")
    private String customerDebtorNr = "";
    @SerializedName("CustomerStreet")
    private String customerStreet = "";
    @SerializedName("CustomerStreetNo")
    private String customerStreetNo = "";
    @SerializedName("CustomerEmail")
    private String customerEmail = "";
    @SerializedName("CustomerZIP")
    private String customerZIP = "";
    @SerializedName("CustomerCity")
    private String customerCity = "";
    @SerializedName("CustomerLatitude")
    private String customerLatitude = "";
    @SerializedName("CustomerLongitude")
    private String customerLongitude = "";
    @SerializedName("CustomerContactPerson")
    private String customerContactPerson = "";
    @SerializedName("SignatureContactperson")
    private String signatureContactperson = "";
    @SerializedName("CustomerPhone")
    private String customerPhone = "";
    @SerializedName("CustomerRemark")
    private String customerRemark = "";
    /**
     * A second set of customer fields mirroring those above, mapped to the JSON keys ending in
     * Invoice. Their getters return them unguarded, so they can be null after a JSON null or a
     * null setter call.
     */
    @SerializedName("CustomerNameInvoice")
    private String customerNameInvoice = "";
    @SerializedName("CustomerDebtorNrInvoice")
    private String CustomerDebtorNrInvoice = "";
    @SerializedName("CustomerStreetInvoice")
    private String customerStreetInvoice = "";
    @SerializedName("CustomerStreetNoInvoice")
    private String customerStreetNoInvoice = "";
    @SerializedName("CustomerEmailInvoice")
    private String customerEmailInvoice = "";
    @SerializedName("CustomerZIPInvoice")
    private String customerZIPInvoice = "";
    @SerializedName("CustomerCityInvoice")
    private String customerCityInvoice = "";
    @SerializedName("CustomerContactPersonInvoice")
    private String customerContactPersonInvoice = "";
    @SerializedName("CustomerPhoneInvoice")
    private String customerPhoneInvoice = "";
    @SerializedName("CustomerRemarkInvoice")
    private String customerRemarkInvoice = "";
    @SerializedName("TypeOfWork")
    private String typeOfWork = "";
    @SerializedName("WorkDescription")
    private String workDescription = "";
    @SerializedName("PaymentMethod")
    private String paymentMethod = "";
    @SerializedName("CreationDate")
    private String creationDate = "";
    @SerializedName("Signature")
    private String signature = "";
    @SerializedName("status")
    private String status = "";
    @SerializedName("WorkImages")
    private List<WorksheetImage> images = new ArrayList<>();
    @SerializedName("WorkMaterials")
    private List<MaterialListItem> materials = new ArrayList<>();
    /**
     * Not annotated, so Gson uses the field name recievers, spelled as it stands, as the JSON key.
     */
    private List<WorksheetSendTo> recievers = new ArrayList<>();
    @SerializedName("WorkPeriods")
    private List<UrenListItem> uren = new ArrayList<>();
    @SerializedName("WORKSHEET_EMAIL_ZELF")
    private String WORKSHEET_EMAIL_ZELF = "";//sending option
    @SerializedName("WORKSHEET_EMAIL_BEDRIJF")
    private String WORKSHEET_EMAIL_BEDRIJF = "";//sending option
    @SerializedName("Form")
    private List<CustomForm> WORKSHEET_FORM = null;
    @SerializedName("InternalWorkdescription")
    private String internalWorkdescription = "";
    @SerializedName("WorkStatus")
    private String workStatus = "";
    @SerializedName("WorkObjects")
    private List<String> workObjects;
    @SerializedName("opdrachtgever")
    private CustomerClient opdrachtgever;
    @SerializedName("klant")
    private CustomerClient klant;
    @SerializedName("ShortWorkDescription")
    private String shortWorkDescription = "";
    @SerializedName("Comment")
    private String comment = "";
    @SerializedName("ErrorCode")
    private String errorCode = "";
    @SerializedName("ErrorMessage")
    private String errorMessage = "";
    @SerializedName("SolutionCode")
    private String solutionCode = "";
    @SerializedName("SolutionMessage")
    private String solutionMessage = "";
    @SerializedName("PriorityCode")
    private String priorityCode = "";
    @SerializedName("PriorityMessage")
    private String priorityMessage = "";

    @SerializedName("cpn_code")
    private String cpnCode = "";
    @SerializedName("adr_code")
    private String adrCode = "";

    @SerializedName("MinimumHours")
    private double minimumHours;
    @SerializedName("RoundingAmount")
    private double roundingAmount;



    //id for the local database
    private String primary_id;

    /**
     * Returns an empty string for a null field without storing it, so the field itself stays null.
     * The other getters written with the same ternary behave the same way.
     */
    public String getShortWorkDescription() {
        return shortWorkDescription == null ? "" : shortWorkDescription;
    }

    public void setShortWorkDescription(String shortWorkDescription) {
        this.shortWorkDescription = shortWorkDescription;
    }

    public String getComment() {
        return comment == null ? "" : comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getErrorCode() {
        return errorCode == null ? "" : errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage == null ? "" : errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSolutionCode() {
        return solutionCode == null ? "" : solutionCode;
    }

    public void setSolutionCode(String solutionCode) {
        this.solutionCode = solutionCode;
    }

    public String getSolutionMessage() {
        return solutionMessage == null ? "" : solutionMessage;
    }

    public void setSolutionMessage(String solutionMessage) {
        this.solutionMessage = solutionMessage;
    }

    public double getMinimumHours() {
        return minimumHours;
    }

    public void setMinimumHours(double minimumHours) {
        this.minimumHours = minimumHours;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public String getPriorityCode() {
        return priorityCode == null ? "" : priorityCode;
    }

    public void setPriorityCode(String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public String getPriorityMessage() {
        return priorityMessage == null ? "" : priorityMessage;
    }

    public void setPriorityMessage(String priorityMessage) {
        this.priorityMessage = priorityMessage;
    }

    public String getAdrCode() {
        return adrCode == null ? "" : adrCode;
    }

    public void setAdrCode(String adrCode) {
        this.adrCode = adrCode;
    }

    public String getCpnCode() {
        return cpnCode == null ? "" : cpnCode;
    }

    public void setCpnCode(String cpnCode) {
        this.cpnCode = cpnCode;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String isChangedNumeric() {
        if (changed) {
            return "1";
        }
        return "0";
    }

    public CustomerClient getOpdrachtgever() {
        return opdrachtgever;
    }

    public void setOpdrachtgever(CustomerClient opdrachtgever) {
        this.opdrachtgever = opdrachtgever;
    }

    public CustomerClient getKlant() {
        return klant;
    }

    public void setKlant(CustomerClient klant) {
        this.klant = klant;
    }

    public String isWerkCompleet() {
        if (workcompleted) {
            return "JA";
        }
        return "NEE";
    }

    /**
     * Parses workDate as day, month and year split on dashes, and workTime as hour and minute
     * split on a colon, into a fresh Calendar. For example, 05-03-2024 and 14:07 give 5 March 2024
     * at 14:07, with the month lowered by one because Calendar months start at zero. Seconds and
     * milliseconds keep the values of the moment the Calendar was created.
     */
    public void setWorkdateCalendar() {
        try {
            String[] date = null;
            String[] time = null;
            // Both strings must be non-empty for any parsing to happen. If either is null or
            // empty, date stays null and the else branch overwrites both strings, so a date with
            // no time is replaced by the current date and time.
            if (workDate != null && workTime != null && !workDate.equals("") && !workTime.equals("")) {
                date = workDate.split("-");
                time = workTime.split(":");
            }
            // A new Calendar holding the current moment is created on each call, which discards
            // any earlier workdatecalendar.
            workdatecalendar = Calendar.getInstance();
            // Year : date[2]
            // Month : date[1]
            // Day: date[0]
            // Hour: time[0]
            // Minute: time[1]
            if (date != null && date.length == 3) {
                // Reached only when the date split into exactly three parts. Calendar is lenient
                // by default, so out-of-range parts roll over: 32-13-2024 sets month 12 and day 32
                // of 2024, which becomes 1 February 2025.
                try {
                    workdatecalendar.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
                } catch (NumberFormatException ignored) {
                    // A non-numeric date part drops the date and falls back to today, while the
                    // time below is still applied to it.
                    workdatecalendar = Calendar.getInstance();
                }
                // A non-numeric hour or minute is ignored. The calendar keeps the current clock
                // time, or the parsed hour when only the minute fails. A time without a colon
                // makes time[1] throw ArrayIndexOutOfBoundsException, which this catch does not
                // cover, so the outer catch resets the whole calendar to now and the strings keep
                // their text.
                try {
                    workdatecalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                    workdatecalendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                } catch (NumberFormatException ignored) {

                }
            } else {
                // Rebuilds both strings from the current moment in the same day-month-year and
                // hour:minute layout the parser reads, zero-padding day, month, hour and minute.
                // At 7 January 2025, 09:05 this gives 07-01-2025 and 09:05, which the next call
                // parses back to the same minute.
                workDate = "";
                workTime = "";
                if (workdatecalendar == null) {
                    workdatecalendar = Calendar.getInstance();
                }
                if (workdatecalendar.get(Calendar.DAY_OF_MONTH) < 10) {
                    workDate += "0" + workdatecalendar.get(Calendar.DAY_OF_MONTH);
                } else {
                    workDate += workdatecalendar.get(Calendar.DAY_OF_MONTH);
                }

                workDate += "-";

                // MONTH runs from 0 to 11, so one is added before padding; January is month 0 and
                // is written as 01.
                if (workdatecalendar.get(Calendar.MONTH) + 1 < 10) {
                    workDate += "0" + (workdatecalendar.get(Calendar.MONTH) + 1);
                } else {
                    workDate += (workdatecalendar.get(Calendar.MONTH) + 1);
                }

                workDate += "-";

                workDate += workdatecalendar.get(Calendar.YEAR);

                if (workdatecalendar.get(Calendar.HOUR_OF_DAY) < 10) {
                    workTime += "0" + workdatecalendar.get(Calendar.HOUR_OF_DAY);
                } else {
                    workTime += workdatecalendar.get(Calendar.HOUR_OF_DAY);
                }

                workTime += ":";

                if (workdatecalendar.get(Calendar.MINUTE) < 10) {
                    workTime += "0" + workdatecalendar.get(Calendar.MINUTE);
                } else {
                    workTime += workdatecalendar.get(Calendar.MINUTE);
                }
            }
        } catch (Exception e) {
            // Any other exception resets the calendar to the current moment and leaves workDate
            // and workTime as they stood at that point.
            workdatecalendar = Calendar.getInstance();
        }
    }

    /**
     * Stores the list it creates, so items a caller adds to the returned list stay on the
     * worksheet.
     */
    public List<Document> getDocuments() {
        if (documents == null) {
            documents = new ArrayList<>();
        }
        return documents;
    }

    /**
     * Takes an ArrayList while the getter returns a List. Passing null makes the next getDocuments
     * call create a fresh empty list.
     */
    public void setDocuments(ArrayList<Document> documents) {
        this.documents = documents;
    }

    public Calendar getWorkDateCalendar() {
        return workdatecalendar;
    }

    /**
     * Calls setWorkdateCalendar first, so each call re-parses the strings and rewrites workDate
     * and workTime to now when either is blank. The result joins date and time with a space, e.g.
     * 05-03-2024 14:07, and the year is written without padding.
     */
    public String getFormattedDateTime() {
        setWorkdateCalendar();
        if (workdatecalendar == null) {
            workdatecalendar = Calendar.getInstance();
        }
        String dateAndTime = "";
        int dagvdmaand = workdatecalendar.get(Calendar.DAY_OF_MONTH);
        if (dagvdmaand < 10) {
            dateAndTime += "0" + dagvdmaand;
        } else {
            dateAndTime += dagvdmaand;
        }

        dateAndTime += "-";

        // One is added to the zero-based month before padding, so March, month 2, is written as
        // 03.
        if (workdatecalendar.get(Calendar.MONTH) + 1 < 10) {
            dateAndTime += "0" + (workdatecalendar.get(Calendar.MONTH) + 1);
        } else {
            dateAndTime += (workdatecalendar.get(Calendar.MONTH) + 1);
        }

        dateAndTime += "-";

        dateAndTime += workdatecalendar.get(Calendar.YEAR);

        dateAndTime += " ";

        if (workdatecalendar.get(Calendar.HOUR_OF_DAY) < 10) {
            dateAndTime += "0" + workdatecalendar.get(Calendar.HOUR_OF_DAY);
        } else {
            dateAndTime += workdatecalendar.get(Calendar.HOUR_OF_DAY);
        }

        dateAndTime += ":";

        if (workdatecalendar.get(Calendar.MINUTE) < 10) {
            dateAndTime += "0" + workdatecalendar.get(Calendar.MINUTE);
        } else {
            dateAndTime += workdatecalendar.get(Calendar.MINUTE);
        }

        return dateAndTime;
    }

    /**
     * The local database key has no annotation, so Gson also carries it under primary_id; only
     * this getter and its setter touch it.
     */
    public String getDatabaseId() {
        return primary_id;
    }

    public void setDatabaseId(String databaseId) {
        primary_id = databaseId;
    }

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    /**
     * Unlike the ternary getters, this one and the later getters that test for null write the
     * empty string back into the field, so later direct reads of the field see it as well.
     */
    public String getWorkorderNo() {
        if (workorderNo == null) {
            workorderNo = "";
        }
        return workorderNo;
    }

    public void setWorkorderNo(String workorderNo) {
        this.workorderNo = workorderNo;
    }

    public List<String> getWorkObjects() {
        if (workObjects == null) {
            workObjects = new ArrayList<>();
        }
        return workObjects;
    }

    public void setWorkObjects(List<String> workObjects) {
        this.workObjects = workObjects;
    }

    public String getInternalWorkdescription() {
        if (internalWorkdescription == null) {
            internalWorkdescription = "";
        }
        return internalWorkdescription;
    }

    public void setInternalWorkdescription(String internalWorkdescription) {
        this.internalWorkdescription = internalWorkdescription;
    }

    public String getWorkStatus() {
        if (workStatus == null) {
            workStatus = "";
        }
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getOrderNr() {
        return orderNr;
    }

    public void setOrderNr(String orderNr) {
        this.orderNr = orderNr;
    }

    public String getProjectNr() {
        return projectNr;
    }

    public void setProjectNr(String projectNr) {
        this.projectNr = projectNr;
    }

    /**
     * Setting workDate or workTime does not update workdatecalendar. The calendar changes only on
     * the next setWorkdateCalendar or getFormattedDateTime call.
     */
    public String getWorkDate() {
        return workDate;
    }

    public void setWorkDate(String workDate) {
        this.workDate = workDate;
    }

    public String getWorkTime() {
        return workTime;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    public String getWorkEndDate() {
        if (workEndDate == null) {
            workEndDate = "";
        }
        return workEndDate;
    }

    public void setWorkEndDate(String workEndDate) {
        this.workEndDate = workEndDate;
    }

    public String getWorkEndTime() {
        if (workEndTime == null) {
            workEndTime = "";
        }
        return workEndTime;
    }

    public void setWorkEndTime(String workEndTime) {
        this.workEndTime = workEndTime;
    }

    public String getExternProjectNr() {
        return externProjectNr;
    }

    public void setExternProjectNr(String externProjectNr) {
        this.externProjectNr = externProjectNr;
    }

    public String getJobNr() {
        return jobNr;
    }

    public void setJobNr(String jobNr) {
        this.jobNr = jobNr;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerStreet() {
        return customerStreet;
    }

    public void setCustomerStreet(String customerStreet) {
        this.customerStreet = customerStreet;
    }

    public String getCustomerStreetNo() {
        return customerStreetNo;
    }

    public void setCustomerStreetNo(String customerStreetNo) {
        this.customerStreetNo = customerStreetNo;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerZIP() {
        return customerZIP;
    }

    public void setCustomerZIP(String customerZIP) {
        this.customerZIP = customerZIP;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getCustomerLatitude() {
        return customerLatitude;
    }

    public void setCustomerLatitude(String customerLatitude) {
        this.customerLatitude = customerLatitude;
    }

    public String getCustomerLongitude() {
        return customerLongitude;
    }

    public void setCustomerLongitude(String customerLongitude) {
        this.customerLongitude = customerLongitude;
    }

    public String getCustomerContactPerson() {
        return customerContactPerson;
    }

    public void setCustomerContactPerson(String customerContactPerson) {
        this.customerContactPerson = customerContactPerson;
    }

    public String getSignatureContactperson() {
        return signatureContactperson == null ? "" : signatureContactperson;
    }

    public void setSignatureContactperson(String signatureContactperson) {
        this.signatureContactperson = signatureContactperson;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerRemark() {
        return customerRemark;
    }

    public void setCustomerRemark(String customerRemark) {
        this.customerRemark = customerRemark;
    }

    public String getCustomerNameInvoice() {
        return customerNameInvoice;
    }

    public void setCustomerNameInvoice(String customerNameInvoice) {
        this.customerNameInvoice = customerNameInvoice;
    }

    public String getCustomerStreetInvoice() {
        return customerStreetInvoice;
    }

    public void setCustomerStreetInvoice(String customerStreetInvoice) {
        this.customerStreetInvoice = customerStreetInvoice;
    }

    public String getCustomerStreetNoInvoice() {
        return customerStreetNoInvoice;
    }

    public void setCustomerStreetNoInvoice(String customerStreetNoInvoice) {
        this.customerStreetNoInvoice = customerStreetNoInvoice;
    }

    public String getCustomerEmailInvoice() {
        return customerEmailInvoice;
    }

    public void setCustomerEmailInvoice(String customerEmailInvoice) {
        this.customerEmailInvoice = customerEmailInvoice;
    }

    public String getCustomerZIPInvoice() {
        return customerZIPInvoice;
    }

    public void setCustomerZIPInvoice(String customerZIPInvoice) {
        this.customerZIPInvoice = customerZIPInvoice;
    }

    public String getCustomerCityInvoice() {
        return customerCityInvoice;
    }

    public void setCustomerCityInvoice(String customerCityInvoice) {
        this.customerCityInvoice = customerCityInvoice;
    }

    public String getCustomerContactPersonInvoice() {
        return customerContactPersonInvoice;
    }

    public void setCustomerContactPersonInvoice(String customerContactPersonInvoice) {
        this.customerContactPersonInvoice = customerContactPersonInvoice;
    }

    public String getCustomerPhoneInvoice() {
        return customerPhoneInvoice;
    }

    public void setCustomerPhoneInvoice(String customerPhoneInvoice) {
        this.customerPhoneInvoice = customerPhoneInvoice;
    }

    public String getCustomerRemarkInvoice() {
        return customerRemarkInvoice;
    }

    public void setCustomerRemarkInvoice(String customerRemarkInvoice) {
        this.customerRemarkInvoice = customerRemarkInvoice;
    }

    public String getTypeOfWork() {
        return typeOfWork;
    }

    public void setTypeOfWork(String typeOfWork) {
        this.typeOfWork = typeOfWork;
    }

    public String getWorkDescription() {
        return workDescription;
    }

    public void setWorkDescription(String workDescription) {
        this.workDescription = workDescription;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public List<WorksheetImage> getImages() {
        return images;
    }

    public void setImages(List<WorksheetImage> images) {
        this.images = images;
    }

    public List<MaterialListItem> getMaterials() {
        return materials;
    }

    public void setMaterials(List<MaterialListItem> materials) {
        this.materials = materials;
    }

    /**
     * An empty type returns the stored materials list itself, so changes to the result change the
     * worksheet. Any other type builds a new list of the items whose materialType equals it
     * exactly, case and spaces included. A null type fails on isEmpty, and an item with a null
     * materialType fails on equals.
     */
    public List<MaterialListItem> getMaterialsByType(String Materialtype) {
        if (Materialtype.isEmpty()) {
            return materials;
        } else {
            List<MaterialListItem> returnList = new ArrayList<>();
            for (MaterialListItem matItem : materials) {
                if (matItem.materialType.equals(Materialtype)) {
                    returnList.add(matItem);
                }
            }
            return returnList;
        }
    }

    public List<WorksheetSendTo> getRecievers() {
        return recievers;
    }

    public void setRecievers(List<WorksheetSendTo> recievers) {
        this.recievers = recievers;
    }

    public boolean isWorkcompleted() {
        return workcompleted;
    }

    public void setWorkcompleted(boolean workcompleted) {
        this.workcompleted = workcompleted;
    }

    public List<UrenListItem> getUren() {
        return uren;
    }

    public void setUren(List<UrenListItem> uren) {
        this.uren = uren;
    }

    public String getWorksheet_id() {
        return worksheet_id;
    }

    public void setWorksheet_id(String worksheet_id) {
        this.worksheet_id = worksheet_id;
    }

    public String getCustomerDebtorNr() {
        return customerDebtorNr;
    }

    public void setCustomerDebtorNr(String customerDebtorNr) {
        this.customerDebtorNr = customerDebtorNr;
    }

    public String getCustomerDebtorNrInvoice() {
        return CustomerDebtorNrInvoice;
    }

    public void setCustomerDebtorNrInvoice(String customerDebtorNrInvoice) {
        CustomerDebtorNrInvoice = customerDebtorNrInvoice;
    }

    public String getWORKSHEET_EMAIL_ZELF() {
        return WORKSHEET_EMAIL_ZELF;
    }

    public void setWORKSHEET_EMAIL_ZELF(String WORKSHEET_EMAIL_ZELF) {
        this.WORKSHEET_EMAIL_ZELF = WORKSHEET_EMAIL_ZELF;
    }

    public String getWORKSHEET_EMAIL_BEDRIJF() {
        return WORKSHEET_EMAIL_BEDRIJF;
    }

    public void setWORKSHEET_EMAIL_BEDRIJF(String WORKSHEET_EMAIL_BEDRIJF) {
        this.WORKSHEET_EMAIL_BEDRIJF = WORKSHEET_EMAIL_BEDRIJF;
    }

    /**
     * Returns true for an empty or missing form list, since the loop never runs. It stops at the
     * first form whose validateData returns false.
     */
    public boolean worksheetFormsValidated() {
        boolean validData = true;
        for (CustomForm f : getWORKSHEET_FORM()) {
            if(!f.validateData()){
                validData = false;
                break;
            }
        }
        return validData;
    }

    /**
     * Runs validateData again in the same list order and returns the name of the first failing
     * form, or an empty string when every form passes. Calling it after worksheetFormsValidated
     * runs validateData a second time on each form it reaches.
     */
    public String getInvalidFormName(){
        String invalidFormName = "";
        for (CustomForm f : getWORKSHEET_FORM()) {
            if(!f.validateData()){
                invalidFormName = f.name;
                break;
            }
        }
        return invalidFormName;
    }

    public List<CustomForm> getWORKSHEET_FORM() {
        if (WORKSHEET_FORM == null) {
            WORKSHEET_FORM = new ArrayList<>();
        }
        return WORKSHEET_FORM;
    }

    /**
     * Returns the first non-null form whose code equals the given code, so with duplicate codes
     * the later forms are never returned; it returns null when none matches. A form whose own code
     * is null fails on equals.
     */
    public CustomForm getForm(String code) {
        if (WORKSHEET_FORM == null) {
            WORKSHEET_FORM = new ArrayList<>();
        }
        for (CustomForm custForm : WORKSHEET_FORM) {
            if(custForm!=null && custForm.code.equals(code)) {
                return custForm;
            }
        }
        return null;
    }

    /**
     * Sums getAantal() times getPrijsstuk() over the items getMaterialsByType returns. Items of 2
     * × 3.50 and 1 × 10.00 give 17.0. An empty type covers every material, matching
     * getMaterialTotalPrice, and an empty list gives 0.
     */
    public double getMaterialTotalPriceForType(String Materialtype){
        List<MaterialListItem> li = getMaterialsByType(Materialtype);
        double cost = 0;
        // The null check matters only for an empty type, where the stored materials list itself
        // comes back and may be null after setMaterials(null). With any other type,
        // getMaterialsByType has already iterated materials, so a null list fails there.
        if(li!= null){
            for(MaterialListItem item: li){
                cost = cost +(item.getAantal()*item.getPrijsstuk());
            }
        }
        return cost;
    }

    /**
     * The same sum over every stored material, without filtering; a null list, possible after
     * setMaterials(null), yields 0.
     */
    public double getMaterialTotalPrice(){
        List<MaterialListItem> li = getMaterials();
        double cost = 0;
        if(li!= null){
            for(MaterialListItem item: li){
                cost = cost +(item.getAantal()*item.getPrijsstuk());
            }
        }
        return cost;
    }
}
