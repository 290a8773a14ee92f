/*
 * Holds one snippet record mapped by Gson. Each field is bound to a JSON key with the sni_ prefix
 * and marked @Expose, so the field is still included when a Gson instance is built to serialize
 * only exposed fields. Plain getters and setters give access to the values. toString returns only
 * the name, which is what a list or adapter that renders the object through toString will show.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Snippet {
	/**
	 * Every field stays null until Gson or a setter fills it.
	 */
	@Expose @SerializedName("sni_id") private String sniId;
	@Expose @SerializedName("sni_cus_id") private String sniCusId;
	@Expose @SerializedName("sni_lang") private String sniLang;
	@Expose @SerializedName("sni_category") private String sniCategory;
	@Expose @SerializedName("sni_name") private String sniName;
	@Expose @SerializedName("sni_content") private String sniContent;
	@Expose @SerializedName("sni_type") private String sniType;
	
	public String getSniId() {
		return sniId;
	}
	public void setSniId(String sniId) {
		this.sniId = sniId;
	}
	public String getSniCusId() {
		return sniCusId;
	}
	public void setSniCusId(String sniCusId) {
		this.sniCusId = sniCusId;
	}
	public String getSniLang() {
		return sniLang;
	}
	public void setSniLang(String sniLang) {
		this.sniLang = sniLang;
	}
	public String getSniCategory() {
		return sniCategory;
	}
	public void setSniCategory(String sniCategory) {
		this.sniCategory = sniCategory;
	}
	public String getSniName() {
		return sniName;
	}
	public void setSniName(String sniName) {
		this.sniName = sniName;
	}
	public String getSniContent() {
		return sniContent;
	}
	public void setSniContent(String sniContent) {
		this.sniContent = sniContent;
	}
	public String getSniType() {
		return sniType;
	}
	public void setSniType(String sniType) {
		this.sniType = sniType;
	}
	
	@Override
	public String toString() {
		return this.sniName;
	}
}
