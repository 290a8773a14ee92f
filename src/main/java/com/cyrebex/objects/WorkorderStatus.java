package com.cyrebex.objects;

/**
 * Gson nests the WorksheetStatusPost under the key "workorder", taken from the field name.
 */
public class WorkorderStatus {

	private WorksheetStatusPost workorder;

	/**
	 * 
	 * @return
	 *     The workorder
	 */
	public WorksheetStatusPost getWorkorder() {
		return workorder;
	}

	/**
	 * 
	 * @param workorder
	 *     The workorder
	 */
	public void setWorkorder(WorksheetStatusPost workorder) {
		this.workorder = workorder;
	}

}
