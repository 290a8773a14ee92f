/*
 * Holds an employee label and a selection flag, with alternate accessors for each.
 */
package com.cyrebex.objects

class FilteredHourItem {
    var employee: String? = null
    var isSelected = false
    /**
     * The getter returns the text "null" while employee is null.
     */
    var employees: String
        get() = employee.toString()
        set(employee) {
            this.employee = employee
        }
    var selecteds: Boolean
        get() = isSelected
        set(selected) {
            isSelected = selected
        }
}
