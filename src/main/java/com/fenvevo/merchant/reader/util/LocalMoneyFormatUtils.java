package com.fenvevo.merchant.reader.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Utility class for formatting money currency
 */
public class LocalMoneyFormatUtils {

    private static final int NO_DECIMAL_PLACES = 0;
    private static final int DECIMAL_PLACES = 2;

    public static final String ISO_CODE_EUR = "EUR";
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_HUF = "HUF";
    public static final String ISO_CODE_JPY = "JPY";
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_BGN = "BGN";
    public static final String ISO_CODE_CZK = "CZK";
    public static final String ISO_CODE_DKK = "DKK";
    public static final String ISO_CODE_NOK = "NOK";
    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_RON = "RON";
    public static final String ISO_CODE_SEK = "SEK";
    public static final String ISO_CODE_KRW = "KRW";
    public static final String ISO_CODE_COP = "COP";
    public static final String ISO_CODE_BRL = "BRL";

    public static final String ISO_CODE_BIF = "BIF";
    public static final String ISO_CODE_DJF = "DJF";
    public static final String ISO_CODE_GNF = "GNF";
    public static final String ISO_CODE_KMF = "KMF";
    public static final String ISO_CODE_RWF = "RWF";
    public static final String ISO_CODE_VND = "VND";
    public static final String ISO_CODE_VUV = "VUV";
    public static final String ISO_CODE_XAF = "XAF";
    public static final String ISO_CODE_XOF = "XOF";
    public static final String ISO_CODE_XPF = "XPF";
    public static final String ISO_CODE_MGA = "MGA";
    public static final String ISO_CODE_PYG = "PYG";
    public static final String ISO_CODE_UGX = "UGX";

    public static final HashMap<String, NumberFormat> CURRENCY_MAP = new HashMap<>();

    public static NumberFormat getNumberFormat(final String currency) {
        if (currency.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }
        // The cache is keyed by the exact code string, so "eur" and "EUR" get separate entries;
        // the map is a plain HashMap with no synchronization.
        NumberFormat numberFormat = CURRENCY_MAP.get(currency);
        if (numberFormat == null) {
            // The format follows the default locale at first use; a later locale change does not
            // reach cached entries.
            numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            int decimals = DECIMAL_PLACES;
            // Only CLP, HUF, COP, JPY and KRW get zero decimals here, matched case-insensitively.
            if (currency.equalsIgnoreCase(ISO_CODE_CLP) ||
                    currency.equalsIgnoreCase(ISO_CODE_HUF) ||
                    currency.equalsIgnoreCase(ISO_CODE_COP) ||
                    currency.equalsIgnoreCase(ISO_CODE_JPY) ||
                    currency.equalsIgnoreCase(ISO_CODE_KRW)) {
                decimals = NO_DECIMAL_PLACES;
            }
            numberFormat.setMinimumFractionDigits(decimals);
            numberFormat.setMaximumFractionDigits(decimals);
            // Currency.getInstance throws IllegalArgumentException for an unknown code, so nothing
            // is cached for it; a null code fails earlier in isEmpty.
            numberFormat.setCurrency(Currency.getInstance(currency));
            CURRENCY_MAP.put(currency, numberFormat);
        }
        return numberFormat;
    }

    /**
     * Rounds a given amount to the amount of decimal places of this currency
     *
     * @param amount       the amount to be rounded, if null returns zero
     * @param currencyISO the currency ISO
     * @return the rounded amount
     */
    public static BigDecimal roundAmount(BigDecimal amount, String currencyISO) {
        return roundAmount(amount, getDecimalPlaces(currencyISO));
    }

    public static int getDecimalPlaces(String str) {
        // Reads back the digits set in getNumberFormat, so this is 0 for CLP, HUF, COP, JPY and
        // KRW and 2 for every other code.
        return getNumberFormat(str).getMinimumFractionDigits();
    }

    /**
     * Rounds the given amount to the specified decimal places
     *
     * @param bigDecimal   the amount to be rounded, if null returns zero
     * @param decimalPlace the specified decimal places
     * @return rounded amount
     */
    public static BigDecimal roundAmount(BigDecimal bigDecimal, int decimalPlace) {
        // HALF_UP rounds ties away from zero, e.g. 2.345 to 2 places gives 2.35 and -2.345 gives
        // -2.35.
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal.setScale(decimalPlace, RoundingMode.HALF_UP);
    }

    public static String getCurrencySymbol(String currencyISO) {
        String symbol = getNumberFormat(currencyISO).getCurrency().getSymbol();
        return symbol != null ? symbol : currencyISO;
    }

    public static String formatAmount(BigDecimal amount, String currencyISO) {
        double value = 0.0d;
        if (amount != null) {
            // Goes through double, so very large or very precise amounts can lose digits before
            // formatting; a null amount formats as zero.
            value = amount.doubleValue();
        }
        return formatAmount(value, currencyISO);
    }

    /**
     * Formats given currency into the default format with the current Locale.
     *
     * @param d           currency value
     * @param currencyISO ISO code, i.e. EUR, USD
     * @return Beautifully formatted string for the given Currency.
     */
    public static String formatAmount(final double d, String currencyISO) {
        NumberFormat numberFormat = getNumberFormat(currencyISO);

        String formattedAmount = numberFormat.format(d);

        // Any colon in the output is turned into a comma.
        if (formattedAmount.contains(":")) {
            formattedAmount = formattedAmount.replace(":", ",");
        }

        // A generic currency sign or the raw ISO code in the output means the locale had no
        // symbol, so a fixed one is put in its place.
        if (formattedAmount.contains("¤") || formattedAmount.contains(currencyISO)) {
            String currencySymbol = getFallbackCurrencySymbol(currencyISO, d);
            if (formattedAmount.contains("¤")) {
                formattedAmount = formattedAmount.replace("¤", currencySymbol);
            } else {
                // Only reached when no generic sign is present; the ISO code is swapped for the
                // fallback, which is the code itself for unlisted currencies.
                formattedAmount = formattedAmount.replace(currencyISO, currencySymbol);
            }
        }

        // Use the local Brazilian real symbol instead of "BR$".
        if (currencyISO.equalsIgnoreCase(ISO_CODE_BRL)) {
            formattedAmount = formattedAmount.replace("BR$", "R$");
        }

        return formattedAmount;
    }

    /**
     * Independent of getNumberFormat: this fixed list decides minor digits, so HUF and COP return
     * 2 here but format with 0.
     */
    public static int getNumberOfMinorDigits(String str) {
        switch (str) {
            case ISO_CODE_BIF:
            case ISO_CODE_CLP:
            case ISO_CODE_DJF:
            case ISO_CODE_GNF:
            case ISO_CODE_JPY:
            case ISO_CODE_KMF:
            case ISO_CODE_KRW:
            case ISO_CODE_MGA:
            case ISO_CODE_PYG:
            case ISO_CODE_RWF:
            case ISO_CODE_UGX:
            case ISO_CODE_VND:
            case ISO_CODE_VUV:
            case ISO_CODE_XAF:
            case ISO_CODE_XOF:
            case ISO_CODE_XPF:
                return 0;
            default:
                return 2;
        }
    }

    public static String formatAsNegativeAmount(double doubleValue, String currencyISO) {
        // Prefixes a Unicode minus sign and a space, not an ASCII hyphen; the amount itself is
        // expected to be positive.
        return String.format("\u2212 %s", formatAmount(doubleValue, currencyISO));
    }

    /**
     * Fallback for obtaining currency symbol.
     * Returns a fixed symbol for known currencies, otherwise the currency ISO code.
     *
     * @param currencyISO the currency ISO
     * @param amount      the amount, used to choose between singular and plural for RON
     * @return the currency symbol or if not found returns the currency ISO
     */
    private static String getFallbackCurrencySymbol(String currencyISO, final double amount) {
        switch (currencyISO) {
            case ISO_CODE_BGN:
                return "лв.";
            case ISO_CODE_BRL:
                return "R$";
            case ISO_CODE_CLP:
            case ISO_CODE_COP:
            case ISO_CODE_USD:
                return "$";
            case ISO_CODE_CZK:
                return "Kč";
            case ISO_CODE_DKK:
                return "kr.";
            case ISO_CODE_EUR:
                return "€";
            case ISO_CODE_GBP:
                return "£";
            case ISO_CODE_HUF:
                return "Ft";
            case ISO_CODE_NOK:
            case ISO_CODE_SEK:
                return "kr";
            case ISO_CODE_PLN:
                return "zł";
            case ISO_CODE_RON:
                // Only amounts above 1 get "Lei"; exactly 1, zero and negatives all get "Leu".
                if (amount > 1.0d) {
                    return "Lei";
                }
                return "Leu";
            default:
                // Unlisted codes come back unchanged, so the replacement leaves the text as it
                // was.
                return currencyISO;
        }
    }
}
