/*
 * Holds one row of worksheet history: the ids, the work start and end date and time, status, a
 * completed flag, and order, project and job numbers. It also holds two blocks of name, debtor,
 * address and contact fields: a plain one and one whose names end in _invoice. Most members are
 * plain getters and setters. isWerkCompleet turns the flag into text, and getWidgetDescription and
 * toString build one-line summaries from the plain address block. No field carries a serialization
 * annotation.
 */
package com.cyrebex.objects;

public class WorksheetHistoryRow{
	/**
	 * primary_id backs both getDatabaseId and getPrimary_id, so either setter changes the value
	 * that both getters return.
	 */
	private String primary_id;
	private String worksheet_id;
	private String workDate;
	private String workTime;
	private String workEndDate;
	private String workEndTime;
	private String street;
	private String streetno;
	private String status;
	/**
	 * worksheetTempId is kept apart from worksheet_id; each has its own getter and setter, and
	 * nothing here copies one into the other.
	 */
	private String worksheetTempId;
    /**
     * Neither the plain fields nor the _invoice fields have an initializer, so each stays null
     * until its setter runs.
     */
    private String name;
    private String debtorno;
    private String zip;
    private String city;
    private String contact;
    private String phone;
    private String email;
    private String werkbonmailto;
    private String extra;
    private String name_invoice;
    private String debtorno_invoice;
    private String street_invoice;
    private String streetno_invoice;
    private String zip_invoice;
    private String city_invoice;
    private String contact_invoice;
    private String phone_invoice;
    private String email_invoice;
    private String werkbonmailto_invoice;
    private String extra_invoice;
    /**
     * These four numbers start as "" rather than null, unlike the other string fields.
     */
    private String orderNr = "";
    private String projectNr = "";
    private String externProjectNr = "";
    private String jobNr = "";
    /**
     * workcompleted is false until setWorkcompleted is called.
     */
    private boolean workcompleted = false;

	/**
	 * Sets nothing, so every field without an initializer stays null.
	 */
	public WorksheetHistoryRow(){
        super();
    }

	/**
	 * Returns "JA" for true and "NEE" for false as a String; isWorkcompleted returns the flag
	 * itself.
	 */
	public String isWerkCompleet() {
		return workcompleted ? "JA" : "NEE";
	}
    
    public String getDatabaseId(){
    	return primary_id; 
    }

    /**
     * Writes the same field as setPrimary_id; the two setters can be used interchangeably.
     */
    public void setDatabaseId(String databaseId){
    	this.primary_id = databaseId;
    }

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
		return workEndDate;
	}

	public void setWorkEndDate(String workEndDate) {
		this.workEndDate = workEndDate;
	}
	
	public String getWorkEndTime() {
		return workEndTime;
	}

	public void setWorkEndTime(String workEndTime) {
		this.workEndTime = workEndTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public boolean isWorkcompleted() { return workcompleted; }

	public void setWorkcompleted(boolean workcompleted) { this.workcompleted = workcompleted; }

	public String getWorksheet_id() {
		return worksheet_id;
	}

	public void setWorksheet_id(String worksheet_id) {
		this.worksheet_id = worksheet_id;
	}
	
	public String getWorksheetTempId() {
		return worksheetTempId;
	}
	
	public void setWorksheetTempId(String worksheetTempId) {
		this.worksheetTempId = worksheetTempId;
	}

	public String getPrimary_id() {
		return primary_id;
	}

	public void setPrimary_id(String primary_id) {
		this.primary_id = primary_id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDebtorno() {
        return debtorno;
    }

    public void setDebtorno(String debtorno) {
        this.debtorno = debtorno;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetno() {
        return streetno;
    }

    public void setStreetno(String streetno) {
        this.streetno = streetno;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWerkbonmailto() {
        return werkbonmailto;
    }

    public void setWerkbonmailto(String werkbonmailto) {
        this.werkbonmailto = werkbonmailto;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getName_invoice() {
        return name_invoice;
    }

    public void setName_invoice(String name_invoice) {
        this.name_invoice = name_invoice;
    }

    public String getDebtorno_invoice() {
        return debtorno_invoice;
    }

    public void setDebtorno_invoice(String debtorno_invoice) {
        this.debtorno_invoice = debtorno_invoice;
    }

    public String getStreet_invoice() {
        return street_invoice;
    }

    public void setStreet_invoice(String street_invoice) {
        this.street_invoice = street_invoice;
    }

    public String getStreetno_invoice() {
        return streetno_invoice;
    }

    public void setStreetno_invoice(String streetno_invoice) {
        this.streetno_invoice = streetno_invoice;
    }

    public String getZip_invoice() {
        return zip_invoice;
    }

    public void setZip_invoice(String zip_invoice) {
        this.zip_invoice = zip_invoice;
    }

    public String getCity_invoice() {
        return city_invoice;
    }

    public void setCity_invoice(String city_invoice) {
        this.city_invoice = city_invoice;
    }

    public String getContact_invoice() {
        return contact_invoice;
    }

    public void setContact_invoice(String contact_invoice) {
        this.contact_invoice = contact_invoice;
    }

    public String getPhone_invoice() {
        return phone_invoice;
    }

    public void setPhone_invoice(String phone_invoice) {
        this.phone_invoice = phone_invoice;
    }

    public String getEmail_invoice() {
        return email_invoice;
    }

    public void setEmail_invoice(String email_invoice) {
        this.email_invoice = email_invoice;
    }

    public String getWerkbonmailto_invoice() {
        return werkbonmailto_invoice;
    }

    public void setWerkbonmailto_invoice(String werkbonmailto_invoice) {
        this.werkbonmailto_invoice = werkbonmailto_invoice;
    }

    public String getExtra_invoice() {
        return extra_invoice;
    }

    public void setExtra_invoice(String extra_invoice) {
        this.extra_invoice = extra_invoice;
    }

    /**
     * Puts workDate and workTime in front of the same address text that toString builds. A null
     * date or time shows as "null" in the text.
     */
    public String getWidgetDescription() {
        return workDate + " " + workTime + " " + (getStreet() + " " + getStreetno()).trim() + " " + getZip() + " " + getCity();
    }

    @Override
    public String toString(){
        // For street "S", number "", zip "Z" and city "C", the trim drops the space left by the
        // empty number and the result is "S Z C". The trim covers only the street and number part,
        // so an empty zip or city still leaves its spaces, and a null part shows as "null".
        return (getStreet() + " " + getStreetno()).trim() + " " + getZip() + " " + getCity();
    }

}
