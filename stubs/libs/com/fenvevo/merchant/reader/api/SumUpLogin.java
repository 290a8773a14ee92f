// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
package com.fenvevo.merchant.reader.api;

public final class SumUpLogin {
    final String affiliateKey;

    private SumUpLogin(String affiliateKey) { this.affiliateKey = affiliateKey; }

    public static Builder builder(String affiliateKey) { return new Builder(affiliateKey); }

    public static final class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) { this.affiliateKey = affiliateKey; }

        public SumUpLogin build() { return new SumUpLogin(affiliateKey); }
    }
}
