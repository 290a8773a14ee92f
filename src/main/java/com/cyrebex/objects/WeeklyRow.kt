/*
 * Plain immutable row of an id, a work date, a work time and an address, all Strings.
 */
package com.cyrebex.objects

data class WeeklyRow(
        val databaseId: String,
        val workDate: String,
        val worktime: String,
        val street: String,
        val streetno: String,
        val zip: String,
        val city: String
)
