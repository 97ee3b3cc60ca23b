package com.gallatix.commons.date;

import java.time.LocalDate;
import java.time.temporal.JulianFields;

/**
 * A day given by its Julian Day Number.
 *
 */
public final class JulianDate {

    /** The Julian Day Number. */
    private final long julianDay;

    /**
     * Creates the Julian date of a day.
     *
     * @param date
     *            the day
     */
    private JulianDate(LocalDate date) {
        this.julianDay = date.getLong(JulianFields.JULIAN_DAY);
    }

    /**
     * Gets the Julian date of today, in the default time zone.
     *
     * @return today's Julian date
     */
    public static JulianDate today() {
        return new JulianDate(LocalDate.now());
    }

    /**
     * Gets the Julian Day Number.
     *
     * @return the Julian Day Number
     */
    public long getJulianDay() {
        return julianDay;
    }
}
