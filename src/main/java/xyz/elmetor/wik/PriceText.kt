/*
 * Turns a BigDecimal, or an unscaled BigInteger with a decimal count, into display text. The value
 * is first rounded by rounded(), then stripped of trailing zeros and written without exponent.
 * Last, the locale's decimal separator replaces the dot. The shownNow overloads only supply
 * WikStrings.textLocale() as the locale.
 */
package xyz.elmetor.wik

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * How a numeric value is shown as text.
 *
 * Two-tier rule, decided by the magnitude:
 *  - **Large** (|v| ≥ 1): [DECIMALS] fractional decimals.
 *  - **Small** (|v| < 1): [SIGNIFICANT] significant digits, so leading zeros don't eat the space.
 *
 * Rounding is HALF_UP in both branches. Zero shows as a bare `0`; trailing zeros are stripped.
 *
 * The value computes with `.`; if the given locale's decimal separator differs, it is swapped into the
 * rendered string by [shown].
 */
internal object PriceText {

    /** Fixed fractional decimals for the LARGE branch (|v| ≥ 1). */
    const val DECIMALS = 5

    /** Significant digits for the SMALL branch (|v| < 1). */
    const val SIGNIFICANT = 5

    /**
     * [v] → the shown string under [locale]'s separator, per the two-tier rule. Zero → "0". A non-`.`
     * decimal separator ([DecimalFormatSymbols.getDecimalSeparator]) is swapped in for display.
     */
    fun shown(v: BigDecimal, locale: Locale): String {
        // Rounding happens before stripping, so the text always shows what rounded() returns; e.g.
        // 0.000123456 rounds to 0.00012346.
        val r = rounded(v)
        // toPlainString avoids exponent form after stripping, e.g. 100.00000 strips to 1E+2 but
        // prints as 100.
        val plain = if (r.signum() == 0) "0" else r.stripTrailingZeros().toPlainString()
        val sep = DecimalFormatSymbols.getInstance(locale).decimalSeparator
        // The plain string has at most one dot, so a comma locale turns 2.5 into 2,5, and a minus
        // sign is left as is.
        return if (sep == '.') plain else plain.replace('.', sep)
    }

    /** [base] × 10^-[decimals] → the shown string under [locale]'s separator. */
    fun shown(base: BigInteger, decimals: Int, locale: Locale): String =
        shown(BigDecimal(base, decimals), locale)

    /**
     * The two-tier rounded core for [v]: LARGE (|v| ≥ 1) → [DECIMALS] fractional places (HALF_UP);
     * SMALL (|v| < 1) → [SIGNIFICANT] significant digits (HALF_UP). Zero stays 0.
     */
    fun rounded(v: BigDecimal): BigDecimal =
        if (v.signum() == 0) BigDecimal.ZERO
        else if (v.abs().compareTo(BigDecimal.ONE) >= 0)
            /**
             * HALF_UP acts on the sixth decimal, e.g. 1.234565 becomes 1.23457.
             */
            v.setScale(DECIMALS, RoundingMode.HALF_UP)                  // large: 5 fractional decimals
        else v.round(MathContext(SIGNIFICANT, RoundingMode.HALF_UP))    // small: 5 significant digits

    /** [base] × 10^-[decimals] → shown under the current text locale. */
    fun shownNow(base: BigInteger, decimals: Int): String =
        shown(base, decimals, WikStrings.textLocale())
    /** [v] → shown under the current text locale. */
    fun shownNow(v: BigDecimal): String = shown(v, WikStrings.textLocale())
}
