/*
 * Orders HourType values by their code, using Kotlin's compareValues natural ordering.
 */
package com.cyrebex.activities

import com.cyrebex.objects.HourType

import java.util.Comparator

class AddHoursTempHourCodeComparator : Comparator<HourType> {
    override fun compare(o1: HourType, o2: HourType): Int = compareValues(o1.code, o2.code)
}
