// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
package com.fenvevo.merchant.reader.api;

import java.math.BigDecimal;

public final class SumUpPayment {
    public enum Currency { DKK, BGN, BRL, CHF, CZK, CLP, GBP, EUR, HUF, NOK, PLN, RON, SEK, USD }

    final BigDecimal total;
    final Currency currency;
    final String title, receiptEmail, foreignTransactionId;

    private SumUpPayment(Builder b) {
        total = b.total; currency = b.currency; title = b.title; receiptEmail = b.receiptEmail; foreignTransactionId = b.foreignTransactionId;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title, receiptEmail, foreignTransactionId;

        public Builder total(BigDecimal total) { this.total = total; return this; }
        public Builder currency(Currency currency) { this.currency = currency; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder receiptEmail(String receiptEmail) { this.receiptEmail = receiptEmail; return this; }
        public Builder foreignTransactionId(String id) { this.foreignTransactionId = id; return this; }

        public SumUpPayment build() {
            if (total == null || total.signum() <= 0) throw new IllegalArgumentException("total must be greater than zero");
            if (currency == null) throw new IllegalArgumentException("currency is required");
            return new SumUpPayment(this);
        }
    }
}
