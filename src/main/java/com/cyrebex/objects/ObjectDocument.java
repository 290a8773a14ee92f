/*
 * Holds a url and two further document strings as public fields, each bound by Gson to its JSON
 * key.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class ObjectDocument {

    @SerializedName("url")
    public String url;

    @SerializedName("doc_file_ln")
    public String doc_file_ln;

    @SerializedName("doc_name_ln")
    public String doc_name_ln;
	
}
