/*
 * Parses date strings by trying a fixed list of patterns in order, formats dates with a given
 * pattern, and turns a millisecond count into "mm:ss" text. Every method is static and makes a new
 * SimpleDateFormat per call, so no formatter is shared between callers.
 */
package fr.solrivo.smartguide.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class CalendarUtils {

    private static String TAG = "DateUtils";

    /**
     * Order matters, because the first pattern that parses wins. SimpleDateFormat.parse(String)
     * may stop before the end of the text, so a zone-less pattern placed earlier could read a
     * zoned string and drop its offset. The bare day-only pattern comes last for the same reason.
     */
    static final String[] dateFormats = new String[]{
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm zzzz",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz",
            "yyyy-MM-dd'T'HH:mm:sszzzz",
            "yyyy-MM-dd'T'HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssz",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HHmmss.SSSz",
            "yyyy-MM-dd"
    };

    /**
     * Logs an error and returns null when no pattern parses the string.
     */
    static public  Date parseDate(String date_string) {

        for (String s : dateFormats) {
            Date date_value = parseDate(date_string, s);
            if (date_value != null) {
                return date_value;
            }
        }

        Log.e(TAG, "date format doesn't belongs to our dateFormats");
        LoggerFactory.getLogger(CalendarUtils.class).error("date format doesn't belongs to our dateFormats");
        return null;
    }


    /**
     * A ParseException is turned into null, which lets the overload above simply try the next
     * pattern.
     */
    static public Date parseDate(String date_string, String format) {

        try {
            // Day and month names are read in English, as timestamps write them, whatever the
            // device language. Zone-less patterns are read as local time.
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
            Date date = formatter.parse(date_string);
            return date;
        } catch (ParseException pe) {
            return null;
        }
    }

    static public String getFormattedDateString(Date date, String format){

        // Uses the device's default locale, unlike parsing, so day and month names come out in the
        // device language.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    static public String getFormattedDateString(String date_string, String format) {

        // An unparseable string yields null here, and then null is returned.
        Date date = parseDate(date_string);
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        return date == null ? null : formatter.format(date);
    }

    static public String getFormattedTimeRemaining(int time){
        // time is in milliseconds. For example, 125000 gives min 2 and sec 5, so the result is
        // "02:05". Minutes are not capped at 59, so 3600000 gives "60:00".
        int min = time / 60000;
        int sec = time % 60000 / 1000;
        String minutes = min < 10 ? "0" + min : "" + min;
        String seconds = sec < 10 ? "0" + sec : "" + sec;
        return minutes + ":" + seconds;
    }

}
