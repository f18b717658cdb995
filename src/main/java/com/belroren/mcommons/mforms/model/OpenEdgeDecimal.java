package com.belroren.mcommons.mforms.model;

import java.math.BigDecimal;

/**
 * Decimal values as the back end sends them: plain decimal text such as "12", "-0.5" or "3.250".
 */
public final class OpenEdgeDecimal {

    private OpenEdgeDecimal() {
    }

    /**
     * Parses the trimmed text into a decimal without trailing zeros, so "3.250" and "3.25" give
     * the same value and "100.00" gives 100.
     *
     * @throws NumberFormatException when the text is not a decimal number
     * @throws NullPointerException when the text is null
     */
    public static Number parse(String text) {
        BigDecimal value = new BigDecimal(text.trim()).stripTrailingZeros();
        if (value.scale() < 0) {
            value = value.setScale(0);
        }
        return value;
    }
}
