// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
package com.fenvevo.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TransactionInfo implements Parcelable {
    private final BigDecimal amount;
    private final String paymentType;

    public TransactionInfo(BigDecimal amount, String paymentType) { this.amount = amount; this.paymentType = paymentType; }

    protected TransactionInfo(Parcel in) {
        String a = in.readString();
        amount = a == null ? null : new BigDecimal(a);
        paymentType = in.readString();
    }

    public BigDecimal getAmount() { return amount; }

    public String getPaymentType() { return paymentType; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount == null ? null : amount.toPlainString());
        dest.writeString(paymentType);
    }

    @Override public int describeContents() { return 0; }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override public TransactionInfo createFromParcel(Parcel in) { return new TransactionInfo(in); }
        @Override public TransactionInfo[] newArray(int size) { return new TransactionInfo[size]; }
    };
}
