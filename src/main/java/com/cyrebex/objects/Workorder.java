package com.cyrebex.objects;

/**
 * Gson nests the WorksheetPost under the key "workorder", taken from the field name.
 */
public class Workorder {

	private WorksheetPost workorder;

	/**
	 * 
	 * @return
	 *     The workorder
	 */
	public WorksheetPost getWorkorder() {
		return workorder;
	}

	/**
	 * 
	 * @param workorder
	 *     The workorder
	 */
	public void setWorkorder(WorksheetPost workorder) {
		this.workorder = workorder;
	}

}
