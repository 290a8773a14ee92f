/*
 * Holds one material category as Gson reads it from its JSON keys; the getters and setters only
 * pass the four strings through. Categories form a tree, with cat_cat_code naming the parent's
 * cat_code, and being Serializable lets a category be put whole into a Bundle.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/** A material category from CATEGORIES / table wba_cat_category; cat_cat_code is the parent category. */
public class Category implements Serializable {
    @SerializedName("cat_code")
    private String cat_code;
    @SerializedName("cat_name")
    private String cat_name;
    @SerializedName("cat_image")
    private String cat_image;
    @SerializedName("cat_cat_code")
    private String cat_cat_code;

    public String getCat_code() { return cat_code; }
    public void setCat_code(String cat_code) { this.cat_code = cat_code; }
    public String getCat_name() { return cat_name; }
    public void setCat_name(String cat_name) { this.cat_name = cat_name; }
    public String getCat_image() { return cat_image; }
    public void setCat_image(String cat_image) { this.cat_image = cat_image; }
    public String getCat_cat_code() { return cat_cat_code; }
    public void setCat_cat_code(String cat_cat_code) { this.cat_cat_code = cat_cat_code; }
}
