package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

/** A payment method from PAYMENTMETHODS; data is the text shown and stored on the work order. */
public class PaymentMethod {
    @SerializedName("data")
    private String data;
    @SerializedName("value")
    private String value;

    public String getData() { return data; }
    public String getValue() { return value; }
}
