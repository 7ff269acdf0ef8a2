/*
 * Checks ValueFormatter's conversions of text and numbers: digit grouping and decimal places,
 * signed values with a suffix, counts in thousands, dates and 24-hour times, and lenient parsing
 * that falls back on bad input. The last test also covers resolveCode, which reads the static
 * fields AppSession.tradeModeIndex and lastErrorMessage. That test sets those fields, and they
 * stay set for any later test in the same JVM.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.auth.AppSession;

import org.junit.Test;

public class ValueFormatterTest {

    @Test
    public void numbersAndPricesAreFormatted() {
        // Text "1234.5" is grouped and padded to two decimals, while the double 1234.0 comes out
        // with no decimals at all.
        assertEquals("1,234.50", ValueFormatter.formatNumber("1234.5"));
        assertEquals("1,234", ValueFormatter.formatNumber(1234.0));
        assertEquals("+2.50%", ValueFormatter.formatSignedWithSuffix("2.5", true, "%"));
        assertEquals("-2.50%", ValueFormatter.formatSignedWithSuffix("-2.5", true, "%"));
        // 123456 shown in thousands comes out as "123K", so the fraction of 123.456 is dropped,
        // not rounded up.
        assertEquals("123K", ValueFormatter.formatKiloCount("123456", false, 4));
        // With true, "1234.4" rounds to a whole, grouped "1,234".
        assertEquals("1,234", ValueFormatter.formatAmount("1234.4", true));
        // Input is year, month, day packed as yyyyMMdd; output is day, short month name, year.
        assertEquals("15 Mar 2024", ValueFormatter.toDisplayDate("20240315"));
        assertEquals(2.35f, ValueFormatter.roundTo(2.345f, 2), 0.0001f);
    }

    @Test
    public void emptyZeroAndBadInput() {
        // A zero value gives back the caller's placeholder instead of a formatted "0.00".
        assertEquals("-", ValueFormatter.formatNumber("0", 2, "-"));
        assertEquals("abc", ValueFormatter.formatNumber("abc"));
        // Zero gives an empty string rather than "+0.00%", so no sign is shown for a zero change.
        assertEquals("", ValueFormatter.formatSignedWithSuffix("0", true, "%"));
        // The same text "12.9" gives 0 from toInt but 12 from toLong, so the two parse fractions
        // differently.
        assertEquals(0, ValueFormatter.toInt("12.9"));
        assertEquals(12, ValueFormatter.toLong("12.9"));
        assertEquals(0, ValueFormatter.toDouble(""), 0);
        assertTrue(ValueFormatter.isNumeric("-1.5"));
        assertFalse(ValueFormatter.isNumeric("1.5a"));
    }

    @Test
    public void timesWithAOneDigitHourAreRead() {
        // A five-digit time such as "93000" is read as a one-digit hour, and the hour is padded to
        // two digits.
        assertEquals("09:30:00", ValueFormatter.formatTime("93000"));
        assertEquals("13:05:00", ValueFormatter.toTwentyFourHour("1:05:00 PM"));
    }

    @Test
    public void nonNumericPricesTakeTheSessionLabel() {
        // With trade mode 2, an empty price and a second argument of 1, the session message picks
        // the label: "O" gives ATO and "C" gives ATC.
        AppSession.tradeModeIndex = 2;
        AppSession.lastErrorMessage = "O";
        assertEquals("ATO", ValueFormatter.resolveCode("", 1));
        AppSession.lastErrorMessage = "C";
        assertEquals("ATC", ValueFormatter.resolveCode("", 1));
        // With 0 as the second argument the empty price stays empty, and a numeric price is
        // returned unchanged.
        assertEquals("", ValueFormatter.resolveCode("", 0));
        assertEquals("10.25", ValueFormatter.resolveCode("10.25", 1));
    }
}
