/*
 * Fixes the behaviour of TimeUtil's date-string helpers: format conversions, strict legality
 * checks, strict comparison, and a day-by-day range that includes both of its ends.
 */
package com.telvirel.license.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void convertsBetweenFormats() {
        // Each converter reads one fixed pattern and writes another; for example strDate2 reads 14
        // digits as yyyyMMddHHmmss and inserts the separators.
        assertEquals("2020年10月01日", TimeUtil.strDate("2020-10-01"));
        assertEquals("2020.10.01", TimeUtil.strDated("2020-10-01"));
        assertEquals("2008-04-30 11:15:55", TimeUtil.strDate2("20080430111555"));
        assertEquals("20080430111555", TimeUtil.strDate3("2008-04-30 11:15:55"));
        assertEquals("2008-04-30", TimeUtil.strDate4("2008-04-30 11:15:55"));
    }

    @Test
    void isLegalDateRefusesRolledOverAndShort() {
        assertTrue(TimeUtil.isLegalDate("2008-02-28 10:00:00"));
        // February 30 must be refused rather than rolled over to early March, so parsing is not
        // lenient.
        assertFalse(TimeUtil.isLegalDate("2008-02-30 10:00:00"));
        // A date with no time part is refused, so the full date-and-time pattern is required.
        assertFalse(TimeUtil.isLegalDate("2008-02-28"));
    }

    @Test
    void compareTimeIsStrict() {
        String format = "yyyy-MM-dd HH:mm:ss";
        assertTrue(TimeUtil.compareTime("2020-01-01 00:00:01", "2020-01-01 00:00:00", format));
        // Equal times give false, so compareTime is true only when the first time is strictly
        // later.
        assertFalse(TimeUtil.compareTime("2020-01-01 00:00:00", "2020-01-01 00:00:00", format));
    }

    @Test
    void collectLocalDatesIncludesBothEnds() {
        // 2020 is a leap year, so the range includes February 29, and both endpoints appear.
        assertEquals(Arrays.asList("2020-02-28", "2020-02-29", "2020-03-01"), TimeUtil.collectLocalDates("2020-02-28", "2020-03-01"));
    }
}
