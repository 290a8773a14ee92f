/*
 * Holds the title, description, location and status of one calendar row; the constructor sets them
 * once, and the class has no getters.
 */
package com.cyrebex.objects;

public class WorksheetCalendarRow {
	private final String status;
	private final String description;
	private final String location;
	private final String title;
    
	/**
	 * The arguments come in the order title, description, location, status, which differs from the
	 * field order.
	 */
	public WorksheetCalendarRow(String title, String description, String locatie, String status) {
		this.status = status;
		this.description = description;
		this.location = locatie;
		this.title = title;
	}

}
