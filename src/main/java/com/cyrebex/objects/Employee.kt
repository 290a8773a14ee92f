/*
 * Describes an employee that Gson can read and that can be passed around as Serializable. Equality
 * depends only on first name, last name and number.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Employee(
    @SerializedName("firstname")
    var firstname: String = "",
    @SerializedName("lastname")
    var lastname: String = "",
    @SerializedName("number")
    var number: String = "",
    @SerializedName("active")
    private var active: Int = 0,
    @SerializedName("skills")
    var skills: List<String> = emptyList()
) : Serializable {
    /**
     * A value of 1 marks the employee as selected, and any other value counts as not selected.
     */
    var selected: Int = 0

    val isSelected: Boolean
        get() = selected == 1

    override fun toString(): String {
        return "$firstname $lastname ($number)"
    }

    /**
     * Active, skills and selected are ignored, so two employees match when only those differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Employee) return false

        if (firstname != other.firstname) return false
        if (lastname != other.lastname) return false
        if (number != other.number) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, so equal employees get equal hashes.
     */
    override fun hashCode(): Int {
        var result = firstname.hashCode()
        result = 31 * result + lastname.hashCode()
        result = 31 * result + number.hashCode()
        return result
    }
}
