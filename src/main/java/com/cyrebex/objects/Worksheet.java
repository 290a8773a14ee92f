/*
 * Holds one work order as a bean that Gson maps and Java can serialize: @SerializedName ties
 * fields to JSON keys, initializers give defaults, and many getters turn a null into "", "0" or
 * "1". setWorkdateCalendar builds a Calendar from the day-month-year workdate and hour:minute
 * worktime strings, or rewrites those strings from the current moment when they are incomplete;
 * getFormattedDateTime runs it and formats the result. The form checks walk WORKSHEET_FORM, the
 * material totals walk materials, and the multi-argument setChanged overloads persist the whole
 * object through DatabaseHelper. delayRunning, lastSave and the transient handler are shared with
 * the four save runnables in this package.
 */
package com.cyrebex.objects;

import android.content.Context;
import android.os.Handler;

import com.google.gson.annotations.SerializedName;
import com.cyrebex.adapters.MaterialListItem;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.custom.CustomForm;
import com.cyrebex.data.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A copy rebuilt through Java serialization skips this class's constructor, so init does not run
 * for it; Gson can use the no-argument constructor, so the field initializers are in place before
 * JSON values are copied over them.
 */
public class Worksheet implements Serializable {

    /**
     * Both start null: getDatabaseId returns primary_id as it is, while getExtraEmail turns a null
     * extraEmail into "".
     */
    private String primary_id, extraEmail;

    @SerializedName("MutationDate")
    private String mutationDate = "";

    /**
     * getPickupPlanning falls back to "0" on null, the same value as this initializer.
     */
    @SerializedName("pickup_planning")
    private String pickupPlanning = "0";

    /**
     * Both start as "0"; getShadowOrder also falls back to "0" on null, but getClaimed returns the
     * raw value.
     */
    private String claimed = "0";
    private String shadowOrder = "0";

    @SerializedName("currentStep")
    public int currentStep = 0;
    public int selectedStep = 0;

    @SerializedName("id")
    private String worksheet_id= "";

    private String temporaryId = "";

    @SerializedName("customerid")
    private String customerid= "";

    /**
     * Starts null; written by setChangedEmployee and by the five-argument setChanged, and
     * getChangedEmployee returns "" in place of null.
     */
    @SerializedName("ChangedEmployee")
    public String changedEmployee;

    @SerializedName("WorkorderNo")
    private String workorderNo= "";

    @SerializedName("OrderNr")
    private String ordernr= "";

    @SerializedName("ProjectNr")
    private String projectnr= "";

    @SerializedName("WorkDate")
    private String workdate = "";

    @SerializedName("WorkTime")
    private String worktime = "";
    /**
     * Derived state: null until setWorkdateCalendar or getFormattedDateTime first runs, and a
     * later setWorkDate or setWorkTime is not reflected here until one of them runs again.
     */
    private Calendar workdatecalendar;

    @SerializedName("ShadowWorkDate")
    private String shadowworkdate = "";

    @SerializedName("ShadowWorkTime")
    private String shadowworktime = "";

    @SerializedName("ExternProjectNr")
    private String externprojectnr = "";

    @SerializedName("JobNr")
    private String jobnr = "";

    @SerializedName("CustomerName")
    private String customername = "";

    @SerializedName("CustomerDebtorNr")
    private String customerdebtornr = "";

    @SerializedName("CustomerStreet")
    private String customerstreet = "";

    @SerializedName("CustomerStreetNo")
    private String customerstreetNo = "";

    @SerializedName("CustomerEmail")
    private String customeremail = "";

    @SerializedName("CustomerZIP")
    private String customerzip = "";

    @SerializedName("CustomerCity")
    private String customercity = "";

    @SerializedName("CustomerLatitude")
    private String customerlatitude = "";

    @SerializedName("CustomerLongitude")
    private String customerlongitude = "";

    @SerializedName("CustomerContactPerson")
    private String customercontactperson = "";

    @SerializedName("SignatureContactperson")
    private String signatureContactperson = "";

    @SerializedName("CustomerPhone")
    private String customerphone= "";

    @SerializedName("CustomerMobile")
    private String customerMobile= "";

    @SerializedName("CustomerMobileInvoice")
    private String customerMobileInvoice= "";


    @SerializedName("CustomerRemark")
    private String customerremark= "";

    @SerializedName("CustomerNameInvoice")
    private String customernameinvoice= "";

    @SerializedName("CustomerDebtorNrInvoice")
    private String CustomerDebtorNrInvoice= "";

    @SerializedName("CustomerStreetInvoice")
    private String customerstreetInvoice= "";

    @SerializedName("CustomerStreetNoInvoice")
    private String customerstreetNoInvoice= "";

    @SerializedName("CustomerEmailInvoice")
    private String customeremailInvoice= "";

    @SerializedName("CustomerZIPInvoice")
    private String customerzipInvoice= "";

    @SerializedName("CustomerCityInvoice")
    private String customercityInvoice = "";

    @SerializedName("CustomerContactPersonInvoice")
    private String customercontactpersonInvoice= "";

    @SerializedName("CustomerPhoneInvoice")
    private String customerphoneInvoice= "";

    @SerializedName("CustomerRemarkInvoice")
    private String customerremarkInvoice= "";

    @SerializedName("TypeOfWork")
    private String typeofwork= "";

    @SerializedName("WorkDescription")
    private String workdescription= "";

    @SerializedName("PaymentMethod")
    private String paymentmethod= "";

    @SerializedName("CreationDate")
    private String creationdate= "";

    @SerializedName("Signature")
    private String signature= "";

    @SerializedName("status")
    private  String status= "";

    @SerializedName("WorkImages")
    private List<WorksheetImage> images= new ArrayList<>();

    /**
     * Starts as an empty list; getMaterialsByType and both total methods read it, and setMaterials
     * can replace it with any list, including null.
     */
    @SerializedName("WorkMaterials")
    private List<MaterialListItem> materials= new ArrayList<>();

    /**
     * Unlike the other lists, recievers starts null and getRecievers returns it without a
     * fallback.
     */
    private List<WorksheetSendTo> recievers=null;

    @SerializedName("WorkPeriods")
    private List<UrenListItem> uren= new ArrayList<>();

    @SerializedName("cpn_code")
    private String cpnCode="";

    @SerializedName("adr_code")
    private String adrCode="";

    @SerializedName("PriorityCode")
    private String priorityCode="";

    @SerializedName("PriorityMessage")
    private String priorityMessage="";

    @SerializedName("SolutionCode")
    private String solutionCode="";

    @SerializedName("SolutionMessage")
    private String solutionMessage="";

    @SerializedName("ErrorCode")
    private String errorCode="";

    @SerializedName("ErrorMessage")
    private String errorMessage="";

    @SerializedName("Comment")
    private String comment="";

    @SerializedName("ShortWorkDescription")
    private String shortWorkDescription="";

    @SerializedName("ShadowWorkEndDate")
    private String shadowworkEndDate="";

    @SerializedName("ShadowWorkEndTime")
    private String shadowworkEndTime="";

    @SerializedName("WorkEndTime")
    private String worktimeEnd= "";

    @SerializedName("WorkEndDate")
    private String workdateEnd= "";

    /**
     * Primitive doubles, so they read 0.0 when the JSON lacks the key and can never be null.
     */
    @SerializedName("RoundingAmount")
    private double roundingAmount;

    @SerializedName("MinimumHours")
    private double minimumHours;

    /**
     * Not annotated, so it travels under its own field name; isWerkCompleet and isWorkcompleted
     * both read it.
     */
    public boolean workcompleted=false;

    /**
     * Each of these four flags is reported as "1" or "0" by its matching is...Numeric method; only
     * changed is also written by the setChanged overloads.
     */
    @SerializedName("changed")
    public boolean changed=false;
    @SerializedName("imagesChanged")
    public boolean imagesChanged=false;
    @SerializedName("formsChanged")
    public boolean formsChanged=false;
    @SerializedName("documentsChanged")
    public boolean documentsChanged=false;

    /**
     * No initializer: it stays null until getDocuments creates and stores an empty list or
     * setDocuments supplies one.
     */
    @SerializedName("documents")
    private ArrayList<Document> documents;

    @SerializedName("WORKSHEET_EMAIL_ZELF")
    public String WORKSHEET_EMAIL_ZELF="";

    @SerializedName("WORKSHEET_EMAIL_BEDRIJF")
    public String WORKSHEET_EMAIL_BEDRIJF="";

    /**
     * All four start null and their getters report null as "1", so an unset option reads as
     * checked.
     */
    private String emailCompanyChecked, emailSelfChecked, emailCustomerChecked, emailClientChecked;

    /**
     * Starts empty, as the Kotlin screens read and add to the field directly.
     */
    @SerializedName("Form")
    public List<CustomForm> WORKSHEET_FORM=new ArrayList<>();

    @SerializedName("InternalWorkdescription")
    private String internalworkdescription= "";

    /**
     * Null unless the JSON or setFreeFields supplies it; getFreeFields returns it without a
     * fallback.
     */
    @SerializedName("FreeFields")
    private WorksheetFreeField freeFields;

    /**
     * Both lists stay null until their getters create and store an empty list.
     */
    @SerializedName("WorkResources")
    private List<String> workResources;

    @SerializedName("WorkObjects")
    private List<String> workObjects;

    @SerializedName("WorkStatus")
    private String workStatus= "";

    public KtoResult ktoResult;

    /**
     * Public and also reachable through getOpdrachtgever and getKlant; both stay null unless the
     * JSON or a setter supplies them.
     */
    @SerializedName("opdrachtgever")
    public CustomerClient opdrachtgever;

    @SerializedName("klant")
    public CustomerClient klant;

    /**
     * Text form of workcompleted: "JA" when true, "NEE" otherwise.
     */
    public String isWerkCompleet(){
        String output="NEE";
        if (workcompleted) output ="JA";
        return output;
    }

    /**
     * Parses workdate as day-month-year split on '-' and worktime as hour:minute split on ':' into
     * a calendar that starts from Calendar.getInstance, so seconds and milliseconds keep their
     * current values. When either string is null or empty, or the date does not split into exactly
     * three parts, the else branch instead writes the current date and time back into both
     * strings, zero-padded as dd-MM-yyyy and HH:mm.
     */
    public void setWorkdateCalendar(){
        try {
            String[] workdayArray = null;
            String[] worktimeArray = null;
            // Both strings must be present; if only one is, the arrays stay null and the else
            // branch replaces both with the current moment.
            if (workdate != null && worktime != null && !workdate.equals("") && !worktime.equals("")) {
                workdayArray = workdate.split("-");
                worktimeArray = worktime.split(":");
            }

            workdatecalendar = Calendar.getInstance();
            // Parts are taken as [0] day, [1] month, [2] year; the month is lowered by one because
            // Calendar months start at 0, so month 3 becomes index 2. Calendar is lenient by
            // default, so month 13 becomes index 12 and rolls into January of the following year
            // instead of failing.
            if (workdayArray != null && workdayArray.length == 3) {
                try {
                    workdatecalendar.set((Integer.parseInt(workdayArray[2])), (Integer.parseInt(workdayArray[1]) - 1), Integer.parseInt(workdayArray[0]));
                } catch (NumberFormatException ex ) {
                    // An unparsable date part throws away the date and falls back to now; the time
                    // block below still runs on that fresh calendar.
                    workdatecalendar = Calendar.getInstance();
                }

                // Time is applied in its own try, so a bad hour or minute leaves the parsed date
                // with the current time of day. A worktime of "9:30" gives hour 9 and minute 30.
                try {
                    workdatecalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(worktimeArray[0]));
                    workdatecalendar.set(Calendar.MINUTE, Integer.parseInt(worktimeArray[1]));
                } catch (NumberFormatException ignored) {
                }
            } else {
                //cyrebex werk datum NIET ingevuld
                workdate = "";
                worktime = "";
                if (workdatecalendar == null) workdatecalendar = Calendar.getInstance();
                // Zero-pads each part to two digits: day 7 gives "07", day 12 stays "12"; the
                // month is first raised by one from Calendar's 0-based value.
                if (workdatecalendar.get(Calendar.DAY_OF_MONTH) < 10) {
                    workdate += ("0" + workdatecalendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    workdate += (workdatecalendar.get(Calendar.DAY_OF_MONTH));
                }
                workdate += "-";
                if ((workdatecalendar.get(Calendar.MONTH) + 1) < 10) {
                    workdate += ("0" + (workdatecalendar.get(Calendar.MONTH) + 1));
                } else {
                    workdate += (workdatecalendar.get(Calendar.MONTH) + 1);
                }
                workdate += ("-" + (workdatecalendar.get(Calendar.YEAR)));



                // HOUR_OF_DAY runs from 0 to 23, so the stored worktime is 24-hour text such as
                // "08:05".
                if (workdatecalendar.get(Calendar.HOUR_OF_DAY) < 10) {
                    worktime += ("0" + workdatecalendar.get(Calendar.HOUR_OF_DAY));
                } else {
                    worktime += (workdatecalendar.get(Calendar.HOUR_OF_DAY));
                }
                worktime += (":");
                if (workdatecalendar.get(Calendar.MINUTE) < 10) {
                    worktime += ("0" + workdatecalendar.get(Calendar.MINUTE));
                } else {
                    worktime += (workdatecalendar.get(Calendar.MINUTE));
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a worktime with no colon, which makes worktimeArray[1]
            // throw ArrayIndexOutOfBoundsException, leaves a fresh current-time calendar while
            // workdate and worktime keep whatever they held.
            workdatecalendar = Calendar.getInstance();
        }
    }

    /**
     * Creates and stores an empty list on null, so items a caller adds to the returned list stay
     * on this worksheet.
     */
    public List<Document> getDocuments() {
        if (documents == null) documents=new ArrayList<>();
        return documents;
    }

    public void setDocuments(ArrayList<Document> documentList){
        this.documents=documentList;
    }

    /**
     * Returns the stored calendar without re-deriving it, so it is null before the first
     * setWorkdateCalendar or getFormattedDateTime call.
     */
    public Calendar getWorkDateCalendar(){
        return workdatecalendar;
    }

    public Worksheet(){init();}

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread that has none; the
     * catch leaves handler null in that case, so a Worksheet can still be built off such a thread.
     */
    private void init(){
        try {
            handler = new Handler();
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-derives the calendar first, so the result follows the current strings and, as a side
     * effect, empty workdate or worktime are filled with now. Output is "dd-MM-yyyy HH:mm"; for
     * example a worktime of "7:3" parses to hour 7, minute 3 and comes back padded as "07:03".
     */
    public String getFormattedDateTime(){
        setWorkdateCalendar();

        if (workdatecalendar == null) workdatecalendar = Calendar.getInstance();

        String retour = "";
        if (workdatecalendar.get(Calendar.DAY_OF_MONTH) < 10) {
            retour += "0" + workdatecalendar.get(Calendar.DAY_OF_MONTH);
        } else {
            retour += workdatecalendar.get(Calendar.DAY_OF_MONTH);
        }
        retour += "-";
        // Calendar.MONTH is 0-based, so the value is raised by one before padding; index 0 prints
        // as "01".
        if ((workdatecalendar.get(Calendar.MONTH) + 1) < 10) {
            retour += "0" + (workdatecalendar.get(Calendar.MONTH) + 1);
        } else {
            retour += (workdatecalendar.get(Calendar.MONTH) + 1);
        }
        retour += ("-" + workdatecalendar.get(Calendar.YEAR));
        retour += " ";
        if (workdatecalendar.get(Calendar.HOUR_OF_DAY) < 10) {
            retour += "0" + workdatecalendar.get(Calendar.HOUR_OF_DAY);
        } else {
            retour += (workdatecalendar.get(Calendar.HOUR_OF_DAY));
        }
        retour += ":";
        if (workdatecalendar.get(Calendar.MINUTE) < 10) {
            retour += "0" + workdatecalendar.get(Calendar.MINUTE);
        } else {
            retour += workdatecalendar.get(Calendar.MINUTE);
        }
        return retour;
    }

    /**
     * Returns primary_id as it is, which is null until setDatabaseId is called.
     */
    public String getDatabaseId() {
        return primary_id;
    }
    public void setDatabaseId(String value) {
        this.primary_id=value;
    }

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    /**
     * Unlike the plain getters, this writes "" back into the field, so later direct reads of
     * workorderNo also see a non-null value.
     */
    public String getWorkorderNo(){
        if (workorderNo == null) workorderNo = "";
        return workorderNo;
    }

    public void setWorkorderNo(String workorderNo) {
        this.workorderNo=workorderNo;
    }

    /**
     * Creates and stores an empty list on null; setWorkResources may put null back, and the next
     * get recreates an empty list.
     */
    public List<String> getWorkResources(){
        if (workResources == null) workResources = new ArrayList<>();
        return workResources;
    }

    public void setFreeFields(WorksheetFreeField field){
        this.freeFields = field;
    }

    public WorksheetFreeField getFreeFields() {
        return freeFields;
    }

    public void setWorkResources(List<String> resources) {
        this.workResources = resources;
    }

    public List<String> getWorkObjects(){
        if (workObjects == null) workObjects = new ArrayList<>();
        return workObjects;
    }

    public void setWorkObjects(List<String> objects) {
        this.workObjects = objects;
    }

    /**
     * Writes "" back into the field on null, as getWorkStatus, getWorkEndDate and getWorkEndTime
     * also do.
     */
    public String getInternalWorkdescription() {
        if (internalworkdescription == null) internalworkdescription="";
        return internalworkdescription;
    }

    public void setInternalWorkdescription(String internalWorkdescription) {
        this.internalworkdescription = internalWorkdescription;
    }

    public String getWorkStatus() {
        if (workStatus == null) workStatus = "";
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getOrderNr() {
        return ordernr;
    }

    public void setOrderNr(String value) {
        this.ordernr = value;
    }

    public String getProjectNr() {
        return projectnr;
    }

    public void setProjectNr(String value) {
        this.projectnr = value;
    }

    public String getWorkDate() {
        return workdate;
    }

    /**
     * Does not touch workdatecalendar; call setWorkdateCalendar or getFormattedDateTime afterwards
     * to bring the calendar in line, which also holds for setWorkTime.
     */
    public void setWorkDate(String value) {
        this.workdate = value;
    }

    public String getWorkTime() {
        return worktime;
    }

    public void setWorkTime(String value) {
        this.worktime = value;
    }

    public String getWorkEndDate() {
        if (workdateEnd==null) workdateEnd="";
        return workdateEnd;
    }
    public void setWorkEndDate(String value) {
        this.workdateEnd = value;
    }

    public String getWorkEndTime() {
        if (worktimeEnd==null) worktimeEnd="";
        return worktimeEnd;
    }
    public void setWorkEndTime(String value) {
        this.worktimeEnd = value;
    }

    public String getExternProjectNr() {
        return externprojectnr;
    }

    public void setExternProjectNr(String value) {
        this.externprojectnr = value;
    }

    public String getJobNr() {
        return jobnr;
    }

    public void setJobNr(String value) {
        this.jobnr = value;
    }

    public String getCustomerName() {
        return customername;
    }

    public void setCustomerName(String value) {
        this.customername = value;
    }

    public String getCustomerStreet() {
        return customerstreet;
    }

    public void setCustomerStreet(String value) {
        this.customerstreet = value;
    }

    public String getCustomerStreetNo() {
        return customerstreetNo;
    }

    public void setCustomerStreetNo(String value) {
        this.customerstreetNo = value;
    }

    public String getCustomerEmail() {
        return customeremail;
    }

    public void setCustomerEmail(String value) {
        this.customeremail = value;
    }

    public String getCustomerZIP() {
        return customerzip;
    }

    public void setCustomerZIP(String value) {
        this.customerzip = value;
    }

    public String getCustomerCity() {
        return customercity;
    }

    public void setCustomerCity(String value) {
        this.customercity = value;
    }

    public String getCustomerLatitude() {
        return customerlatitude;
    }

    public void setCustomerLatitude(String value) {
        this.customerlatitude = value;
    }

    public String getCustomerLongitude() {
        return customerlongitude;
    }

    public void setCustomerLongitude(String value) {
        this.customerlongitude = value;
    }

    public String getCustomerContactPerson() {
        return customercontactperson;
    }

    public void setCustomerContactPerson(String value) {
        this.customercontactperson = value;
    }

    /**
     * Returns "" for a null field without storing it back.
     */
    public String getSignatureContactperson() { String value = signatureContactperson; if (value==null) value =""; return value; }
    public void setSignatureContactperson(String signatureContactperson) {
        this.signatureContactperson = signatureContactperson;
    }

    public String getCustomerPhone() {
        return customerphone;
    }

    public void setCustomerPhone(String value) {
        this.customerphone = value;
    }

    public String getCustomerRemark() {
        return customerremark;
    }

    public void setCustomerRemark(String value) {
        this.customerremark = value;
    }

    public String getCustomerNameInvoice() {
        return customernameinvoice;
    }

    public void setCustomerNameInvoice(String value) {
        this.customernameinvoice = value;
    }

    public String getCustomerStreetInvoice() {
        return customerstreetInvoice;
    }

    public void setCustomerStreetInvoice(String value) {
        this.customerstreetInvoice = value;
    }

    public String getCustomerStreetNoInvoice() {
        return customerstreetNoInvoice;
    }

    public void setCustomerStreetNoInvoice(String value) {
        this.customerstreetNoInvoice = value;
    }

    public String getCustomerEmailInvoice() {
        return customeremailInvoice;
    }

    public void setCustomerEmailInvoice(String value) {
        this.customeremailInvoice = value;
    }

    public String getCustomerZIPInvoice() {
        return customerzipInvoice;
    }

    public void setCustomerZIPInvoice(String value) {
        this.customerzipInvoice = value;
    }

    public String getCustomerCityInvoice() {
        return customercityInvoice;
    }

    public void setCustomerCityInvoice(String value) {
        this.customercityInvoice = value;
    }

    public String getCustomerContactPersonInvoice() {
        return customercontactpersonInvoice;
    }

    public void setCustomerContactPersonInvoice(String value) {
        this.customercontactpersonInvoice = value;
    }

    public String getCustomerPhoneInvoice() {
        return customerphoneInvoice;
    }

    public void setCustomerPhoneInvoice(String value) {
        this.customerphoneInvoice = value;
    }

    public String getCustomerRemarkInvoice() {
        return customerremarkInvoice;
    }

    public void setCustomerRemarkInvoice(String value) {
        this.customerremarkInvoice = value;
    }

    public String getTypeOfWork() {
        return typeofwork;
    }

    public void setTypeOfWork(String value) {
        this.typeofwork = value;
    }

    public String getWorkDescription() {
        return workdescription;
    }

    public void setWorkDescription(String value) {
        this.workdescription = value;
    }

    public String getPaymentMethod() {
        return paymentmethod;
    }

    public void setPaymentMethod(String value) {
        this.paymentmethod = value;
    }

    public String getCreationDate() {
        return creationdate;
    }

    public void setCreationDate(String value) {
        this.creationdate = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String value) {
        this.signature = value;
    }

    /**
     * Returns the live list, not a copy, so changes through it alter this worksheet; it is null
     * after setImages(null).
     */
    public List<WorksheetImage> getImages() {
        return images;
    }

    public void setImages(List<WorksheetImage> images) {this.images= images; }

    public List<MaterialListItem> getMaterials() {
        return materials;
    }
    public void setMaterials(List<MaterialListItem> materials) {this.materials= materials; }

    /**
     * With an empty type it returns the live materials list itself, so changes to the result
     * change the worksheet. Otherwise it builds a new list of items whose materialType equals the
     * argument exactly, case included: types "A", "B", "A" asked for "A" give a two-item list. The
     * argument must not be null.
     */
    public List<MaterialListItem> getMaterialsByType(String materialType){
        if (materialType.isEmpty()) {
            return this.materials;
        } else {
            List<MaterialListItem> materialList = new ArrayList<>();
            for (MaterialListItem item : this.materials) {
                if (item.materialType.equals(materialType)) materialList.add(item);
            }
            return materialList;
        }
    }

    public List<WorksheetSendTo> getRecievers() {
        return recievers;
    }

    public void setRecievers(List<WorksheetSendTo> value) {this.recievers=value;}

    public CustomerClient getKlant() {
        return klant;
    }

    public void setKlant(CustomerClient klant) {
        this.klant = klant;
    }

    public CustomerClient getOpdrachtgever() {
        return opdrachtgever;
    }

    public void setOpdrachtgever(CustomerClient opdrachtgever) {
        this.opdrachtgever = opdrachtgever;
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

    /**
     * Returns the four-character text "null" for a missing id, while getWorksheet_id returns the
     * null reference itself.
     */
    public String getWorksheetId() {
        String output = worksheet_id;
        if (output == null) output = "null";
        return output;
    }

    public void setWorksheet_id(String worksheet_id) {
        this.worksheet_id = worksheet_id;
    }

    /**
     * getTemporaryId reports a null temporaryId as "", whereas getTempId below reports it as the
     * text "null".
     */
    public String getTemporaryId() {
        String output = temporaryId;
        if (output == null) output = "";
        return output;
    }

    public String getTempId() {
        String output = temporaryId;
        if (output == null) output = "null";
        return output;
    }

    public void setTemporaryId(String value) {this.temporaryId=value;}

    public String getCustomerDebtorNr() {
        return customerdebtornr;
    }

    public void setCustomerDebtorNr(String value) {
        this.customerdebtornr = value;
    }


    public String getCustomerDebtorNrInvoice() {
        return CustomerDebtorNrInvoice;
    }

    public void setCustomerDebtorNrInvoice(String value) {
        this.CustomerDebtorNrInvoice = value;
    }

    public String getWORKSHEET_EMAIL_ZELF() {
        return WORKSHEET_EMAIL_ZELF;
    }

    public void setWORKSHEET_EMAIL_ZELF(String value) {
        this.WORKSHEET_EMAIL_ZELF = value;
    }

    public String getWORKSHEET_EMAIL_BEDRIJF() {
        return WORKSHEET_EMAIL_BEDRIJF;
    }

    public void setWORKSHEET_EMAIL_BEDRIJF(String value) {
        this.WORKSHEET_EMAIL_BEDRIJF = value;
    }

    /**
     * Walks every form in order and stops at the first failure: a form fails if validateData() is
     * false, or if objectRequired is "1" and obj_code is null or empty. An empty list passes. For
     * example, a valid form followed by one with objectRequired "1" and obj_code "" gives false.
     * Unlike the code-filtered overload, this one does not skip null entries.
     */
    public boolean worksheetFormsValidated(){
        boolean output=true;
        for (CustomForm form: WORKSHEET_FORM){
            // validateData is called before the object check, so it runs on every form up to and
            // including the first failing one.
            if (!form.validateData()) return false; else {
                if (form.objectRequired!=null) {
                    if (form.objectRequired.equals("1") && (form.obj_code==null || form.obj_code.isEmpty())) return false;
                }
            }
        }
        return output;
    }

    /**
     * Applies the same two checks only to forms whose code equals the argument; an empty code
     * selects every form, and a null code selects none, so the result is true. Null entries are
     * skipped. With forms A (invalid) and B (valid) the result is false for "A", true for "B" and
     * false for "".
     */
    public boolean worksheetFormsValidated(String code){
        boolean output=true;
        for (CustomForm form: WORKSHEET_FORM){
            if (form != null) {
                if (( (form.code != null) && form.code.equals(code)) || (code != null && code.isEmpty())) {
                    if (!form.validateData()) return false; else {
                        if (form.objectRequired!=null) {
                            if (form.objectRequired.equals("1") && (form.obj_code==null || form.obj_code.isEmpty())) return false;
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * Uses the same two checks in the same order as worksheetFormsValidated(), returning the name
     * of the first failing form, or "" when all pass or the list is empty.
     */
    public String getInvalidFormName(){
        for (CustomForm form: WORKSHEET_FORM){
            if (!form.validateData()) return form.name; else {
                if (form.objectRequired!=null) {
                    if (form.objectRequired.equals("1") && (form.obj_code==null || form.obj_code.isEmpty())) return form.name;
                }
            }
        }
        return "";
    }

    /**
     * Replaces a null list with a stored empty one, so callers can add forms to the result.
     */
    public List<CustomForm> getWORKSHEET_FORM() {
        if (WORKSHEET_FORM==null) {
            WORKSHEET_FORM=new ArrayList<>();
        }
        return WORKSHEET_FORM;
    }

    /**
     * Returns the first form whose code equals formCode, skipping null entries, or null when none
     * matches. The list is created first if null, and each non-null form's code is dereferenced,
     * so every entry needs a code.
     */
    public CustomForm getForm(String formCode){
        if (WORKSHEET_FORM==null) {
            WORKSHEET_FORM=new ArrayList<>();
        }
        for (CustomForm form: WORKSHEET_FORM) {
            if (form == null) continue;
            if (form.code.equals(formCode)) return form;
        }
        return null;
    }

    /**
     * Sets only the flag; nothing is saved.
     */
    public void setChanged(boolean changed) {
        this.changed=changed;
    }

    /**
     * When marking as changed while the status is "Klaargezet", the status becomes "Bewaard"
     * before the save, so saveWorksheet receives the new status. The save through
     * DatabaseHelper.Companion.saveWorksheet then runs even when changed is false.
     */
    public void setChanged(boolean changed, boolean mainactivity, boolean clearWorksheets, Context context) {
        this.changed=changed;
        if (changed && (getStatus() != null) && getStatus().equals("Klaargezet")) this.status="Bewaard";
        DatabaseHelper.Companion.saveWorksheet(context, getStatus(), this, false);
    }

    /**
     * Records changedEmployee along with the flag and saves; unlike the four-argument form it
     * leaves the status as it is.
     */
    public void setChanged(boolean changed, boolean mainactivity, boolean clearWorksheets, String changedEmployee, Context context) {
        this.changed=changed;
        this.changedEmployee = changedEmployee;
        DatabaseHelper.Companion.saveWorksheet(context, getStatus(), this, false);
    }

    /**
     * Sets the flag and saves with the current status; status and changedEmployee keep their
     * values here.
     */
    public void setChanged(boolean changed, boolean mainactivity, boolean clearWorksheets, String changedEmployee, String arguments, Context context) {
        this.changed=changed;
        DatabaseHelper.Companion.saveWorksheet(context, getStatus(), this, false);
    }

    /**
     * These four methods turn the flags changed, formsChanged, documentsChanged and imagesChanged
     * into "1" or "0" text.
     */
    public String isChangedNumeric() {
        String output = "0";
        if (changed) {
            output = "1";
        }
        return output;
    }

    public String isFormChangedNumeric() {
        String output = "0";
        if (formsChanged) {
            output = "1";
        }
        return output;
    }

    public String isFileChangedNumeric() {
        String output = "0";
        if (documentsChanged) {
            output = "1";
        }
        return output;
    }

    public String isImageChangedNumeric() {
        String output = "0";
        if (imagesChanged) {
            output = "1";
        }
        return output;
    }

    /**
     * Sums getAantal() times getPrijsstuk() over the items getMaterialsByType picks, so an empty
     * type totals every item. For example, 2 × 3.5 plus 1 × 10 gives 17.0. The sum is plain double
     * arithmetic, so amounts such as 0.1 carry binary rounding error.
     */
    public double getMaterialTotalPriceForType(String materialType) {
        double totalPrice = 0;
        List<MaterialListItem> list = this.getMaterialsByType(materialType);
        if (list != null) {
            for (MaterialListItem item : list) {
                totalPrice += (item.getAantal() * item.getPrijsstuk());
            }
        }
        return totalPrice;
    }

    /**
     * Same sum over the whole materials list; a null list gives 0.
     */
    public double getMaterialTotalPrice() {
        double totalPrice = 0;
        List<MaterialListItem> list = this.getMaterials();
        if (list != null) {
            for (MaterialListItem item : list) {
                totalPrice += (item.getAantal() * item.getPrijsstuk());
            }
        }
        return totalPrice;
    }

    public String getShadowOrder() {
        String finalValue = shadowOrder;
        if (finalValue == null) finalValue = "0";
        return finalValue;
    }

    public void setShadowOrder(String value) {
        this.shadowOrder = value;
    }

    @SerializedName("EmployeeNr")
    private String worksheetOwner= "";

    /**
     * Returns "" for a null owner without storing it back.
     */
    public String getWorksheetOwner() {
        String value = worksheetOwner;
        if (value == null) value = "";
        return value;
    }

    public void setWorksheetOwner(String value) {
        this.worksheetOwner = value;
    }

    public String getChangedEmployee() {
        String value = changedEmployee;
        if (value == null) value = "";
        return value;
    }

    public void setChangedEmployee(String value) {
        this.changedEmployee = value;
    }

    public String getEmailCompanyChecked() {
        String value = emailCompanyChecked;
        if (value == null) value = "1";
        return value;
    }

    public void setEmailCompanyChecked(String value) {
        this.emailCompanyChecked = value;
    }

    public String getEmailSelfChecked() {
        String value = emailSelfChecked;
        if (value == null) value = "1";
        return value;
    }

    public void setEmailSelfChecked(String value) {
        this.emailSelfChecked = value;
    }

    public String getEmailCustomerChecked() {
        String value = emailCustomerChecked;
        if (value == null) value = "1";
        return value;
    }

    public void setEmailCustomerChecked(String value) {
        this.emailCustomerChecked = value;
    }

    public String getEmailClientChecked() {
        String value = emailClientChecked;
        if (value == null) value = "1";
        return value;
    }

    public void setEmailClientChecked(String value) {
        this.emailClientChecked = value;
    }

    /**
     * Returns "" for a null mutationDate without storing it back.
     */
    public String getMutationDate() {
        String value = mutationDate;
        if (value == null) value = "";
        return value;
    }

    public void setMutationDate(String value) {
        this.mutationDate = value;
    }


    public void setPickupPlanning(String value) {
        this.pickupPlanning = value;
    }

    public String getPickupPlanning() {
        String finalValue = pickupPlanning;
        if (finalValue == null) finalValue = "0";
        return finalValue;
    }

    public void setExtraEmail(String value) {
        this.extraEmail = value;
    }

    public String getExtraEmail() {
        String finalValue = extraEmail;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public String getClaimed() {
        return claimed;
    }

    public void setClaimed(String value) {
        this.claimed = value;
    }

    public String getShadowWorkDate() {
        return shadowworkdate;
    }

    public void setShadowWorkDate(String value) {
        this.shadowworkdate = value;
    }

    public String getShadowWorkTime() {
        return shadowworktime;
    }

    public void setShadowWorkTime(String value) {
        this.shadowworktime = value;
    }

    public String getShadowWorkEndDate() {
        return shadowworkEndDate;
    }

    public void setShadowWorkEndDate(String value) {
        this.shadowworkEndDate = value;
    }

    public String getShadowWorkEndTime() {
        return shadowworkEndTime;
    }

    public void setShadowWorkEndTime(String value) {
        this.shadowworkEndTime = value;
    }

    public String getCustomerMobile() {
        return customerMobile;
    }

    public void setCustomerMobile(String value) {
        this.customerMobile = value;
    }

    public String getCustomerMobileInvoice() {
        return customerMobileInvoice;
    }

    public void setCustomerMobileInvoice(String value) {
        this.customerMobileInvoice = value;
    }

    /**
     * This getter and the text getters below it down to getCpnCode return "" for a null field
     * without writing it back, unlike getWorkorderNo and getWorkStatus, which store the
     * replacement.
     */
    public String getShortWorkDescription() {
        String finalValue = shortWorkDescription;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setShortWorkDescription(String value) {
        this.shortWorkDescription = value;
    }

    public String getComment() {
        String finalValue = comment;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public String getErrorCode() {
        String finalValue = errorCode;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setErrorCode(String value) {
        this.errorCode = value;
    }

    public String getErrorMessage() {
        String finalValue = errorMessage;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public String getSolutionCode() {
        String finalValue = solutionCode;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setSolutionCode(String value) {
        this.solutionCode = value;
    }

    public String getSolutionMessage() {
        String finalValue = solutionMessage;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setSolutionMessage(String value) {
        this.solutionMessage = value;
    }

    public double getMinimumHours() {
        return minimumHours;
    }

    public void setMinimumHours(double value) {
        this.minimumHours = value;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double value) {
        this.roundingAmount = value;
    }

    public String getPriorityCode() {
        String finalValue = priorityCode;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setPriorityCode(String value) {
        this.priorityCode = value;
    }

    public String getPriorityMessage() {
        String finalValue = priorityMessage;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setPriorityMessage(String value) {
        this.priorityMessage = value;
    }

    public String getAdrCode() {
        String finalValue = adrCode;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setAdrCode(String value) {
        this.adrCode = value;
    }

    public String getCpnCode() {
        String finalValue = cpnCode;
        if (finalValue == null) finalValue = "";
        return finalValue;
    }

    public void setCpnCode(String value) {
        this.cpnCode = value;
    }

    /**
     * Each of the four save runnables sets this back to false after posting its event.
     */
    public boolean delayRunning = false;
    /**
     * Starts at 0; the save runnables write System.currentTimeMillis() here after posting their
     * event.
     */
    public long lastSave = 0L;
    /**
     * Transient, so Java serialization skips it and Gson ignores it by default; a copy restored
     * through Serializable keeps it null because the constructor does not run. It is
     * package-private, so the runnables in this package can reach it, and it is also null when the
     * object was built on a thread with no Looper.
     */
    transient Handler handler= null;

}
