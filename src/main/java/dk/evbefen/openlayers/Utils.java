/*
 * Small static helpers for formatting and parsing timestamps as year-month-day hour:minute:second
 * in the default time zone, plus verbose logging under one fixed tag.
 */
package dk.evbefen.openlayers;

import android.util.Log;

import java.util.Calendar;

public class Utils {
    /**
     * Calendar.MONTH is zero-based, so one is added; for example, the month index 6 is printed as
     * "07".
     */
    public static String getCurrentTime() {
        Calendar c = Calendar.getInstance();

        return c.get(Calendar.YEAR) + "-" + addZero(c.get(Calendar.MONTH) + 1) +
                "-" + addZero(c.get(Calendar.DATE)) + " " +
                addZero(c.get(Calendar.HOUR_OF_DAY)) + ":" +
                addZero(c.get(Calendar.MINUTE)) + ":" +
                addZero(c.get(Calendar.SECOND));
    }

    public static String getCurrentTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        return c.get(Calendar.YEAR) + "-" + addZero(c.get(Calendar.MONTH) + 1) +
                "-" + addZero(c.get(Calendar.DATE)) + " " +
                addZero(c.get(Calendar.HOUR_OF_DAY)) + ":" +
                addZero(c.get(Calendar.MINUTE)) + ":" +
                addZero(c.get(Calendar.SECOND));
    }


    /**
     * Pads values of a single digit with one zero, so 5 becomes "05" and 12 stays "12".
     */
    private static String addZero(int number) {
        String strNumber = "" + number;
        if (strNumber.length() != 2) {
            strNumber = "0" + strNumber;
        }
        return strNumber;
    }

    public static void log(String text) {
        Log.v("LE34", text);
    }

    /**
     * Reads fields at fixed character positions, so the input must have at least 19 characters
     * with digits at those places. Otherwise substring or parseInt throws.
     */
    public static Calendar parseToCalendar(String time) {

        // 2013-07-28 00:00:00.000
        int year = 1900;
        int month = 1;
        int day = 1;
        int hours = 1;
        int minutes = 0;
        int seconds = 0;

        // This all-zero value is treated as "no time" and yields the defaults above: year 1900,
        // January 1st at 01:00:00.
        if (!time.equals("0000-00-00 00:00:00")) {
            year = Integer.parseInt(time.substring(0, 4));
            month = Integer.parseInt(time.substring(5, 7));
            day = Integer.parseInt(time.substring(8, 10));

            hours = Integer.parseInt(time.substring(11, 13));
            minutes = Integer.parseInt(time.substring(14, 16));
            seconds = Integer.parseInt(time.substring(17, 19));
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // The parsed month runs from 1 to 12, and Calendar stores it as 0 to 11.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);

        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

}
