/*
 * Wraps one employee number, which is given to the only constructor and bound by Gson to
 * employee_nr; it is Serializable so it can be passed whole.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShadowEmployee implements Serializable {

    @SerializedName("employee_nr")
    public String employee_nr;

    public ShadowEmployee(String employee_nr) {
        this.employee_nr = employee_nr;
    }

}
