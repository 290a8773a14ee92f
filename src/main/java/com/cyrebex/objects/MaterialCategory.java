/*
 * Holds one material code and one category code as a pair, which Gson binds to the mct_mat_code
 * and mct_cat_code keys; the no-argument constructor leaves both null until JSON or the setters
 * fill them.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MaterialCategory {

    @SerializedName("mct_mat_code")
    private String mct_mat_code;
    @SerializedName("mct_cat_code")
    private String mct_cat_code;

    public MaterialCategory() {
    }

    public String getMct_mat_code() {
        return mct_mat_code;
    }

    public void setMct_mat_code(String mct_mat_code) {
        this.mct_mat_code = mct_mat_code;
    }

    public String getMct_cat_code() {
        return mct_cat_code;
    }

    public void setMct_cat_code(String mct_cat_code) {
        this.mct_cat_code = mct_cat_code;
    }
}
