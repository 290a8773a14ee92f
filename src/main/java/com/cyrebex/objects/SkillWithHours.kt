/*
 * Groups one skill code with its hour types and its employees.
 */
package com.cyrebex.objects

class SkillWithHours(var skillCode: String, var skillHourList: List<HourType>, var skillEmployeeList: List<Employee>)
