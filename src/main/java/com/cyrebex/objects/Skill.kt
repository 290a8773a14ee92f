/*
 * Gson fills this from the JSON keys ski_code, ski_name and ski_hourtypes, and the defaults stay
 * when a key is missing.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

class Skill {

    @SerializedName("ski_code")
    var skillCode: String = ""

    @SerializedName("ski_name")
    var skillName: String = ""

    @SerializedName("ski_hourtypes")
    var skillHourTypeList: List<String> = emptyList()
}
