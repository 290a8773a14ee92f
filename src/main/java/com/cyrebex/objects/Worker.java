/*
 * Holds one worker read from JSON: user id, employee number, first and last name, a list of skills
 * and a device id. It also holds a warehouse, which has no @SerializedName, so Gson maps it under
 * its own field name. Getters and setters expose each field, and getEmployeeFullName joins the
 * first and last name.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Worker {

	@SerializedName("usr_id")
    private String usrId;
	@SerializedName("employeeNr")
    private String employeeNr;
	@SerializedName("employeeName")
    private String employeeName;
	@SerializedName("employeeLastname")
    private String employeeLastname;
	/**
	 * skills starts null and stays null when the JSON has no skills key. getSkills returns the
	 * stored list itself, not a copy.
	 */
	@SerializedName("skills")
    private List<String> skills = null;
	@SerializedName("deviceid")
    private String deviceid;
    private String warehouse;

	/**
	 * Returns the device id set by Gson or by setDeviceid; the getter's name ends in "idd".
	 */
	public String getDeviceidd() {
		return deviceid;
	}

	public void setDeviceid(String deviceid){
        this.deviceid = deviceid;
    }
    
    /**
     * 
     * @return
     *     The employeeNr
     */
    public String getEmployeeNr() {
        return employeeNr;
    }

    /**
     * 
     * @param employeeNr
     *     The employeeNr
     */
    public void setEmployeeNr(String employeeNr) {
        this.employeeNr = employeeNr;
    }

    /**
     * 
     * @return
     *     The employeeName
     */
    public String getEmployeeName() {
        return employeeName;
    }

    /**
     * 
     * @param employeeName
     *     The employeeName
     */
    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }
    
    /**
     * @return the full employee name
     */
    public String getEmployeeFullName() {
    	// Joins the names with one space. A null part appears as the text "null": first name "X"
    	// and no last name gives "X null".
    	return employeeName + " " + employeeLastname;
    }

    /**
     * 
     * @return
     *     The employeeLastname
     */
    public String getEmployeeLastname() {
        return employeeLastname;
    }

    /**
     * 
     * @param employeeLastname
     *     The employeeLastname
     */
    public void setEmployeeLastname(String employeeLastname) {
        this.employeeLastname = employeeLastname;
    }

    /**
     * 
     * @return
     *     The skills
     */
    public List<String> getSkills() {
        return skills;
    }

    /**
     * 
     * @param skills
     *     The skills
     */
    public void setSkills(List<String> skills) {
        this.skills = skills;
    }

    /**
     * 
     * @return
     *     The warehouse
     */
    public String getWarehouse() {
        return warehouse;
    }

    /**
     * 
     * @param warehouse
     *     The warehouse
     */
    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

	/**
	 * usrId comes from the usr_id key and is kept apart from employeeNr.
	 */
	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

}
