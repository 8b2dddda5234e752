/*
 * Static helpers that turn date strings and second counts into Russian display text. Both date
 * parsers print the stack trace of a ParseException and return an empty string instead of
 * throwing.
 */
package net.pellato.Helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date-Time helper for Pellato Application
 */

public class DateTime {
    public static String ISO8601(String iso){
        String dt="";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = df.parse(iso);
            // The pattern has no time fields, so the parsed Date is always local midnight; the
            // replace drops that midnight time from the default-locale text, for example
            // "2021-03-05" loses its trailing "0:00:00".
            dt = date.toLocaleString().replace("0:00:00","");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }
    public static String EPISODES_DATE(String dates){
        String dt="";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Example: "2021-03-05 14:07:00" gives "5 мар 2021 * 14:7"; the day and minutes are
            // not zero-padded.
            Date date = df.parse(dates);
            // Date.getMonth() is zero-based and Date.getYear() counts from 1900
            dt = date.getDate()+" "+MONTH_HELPER(date.getMonth() + 1)+" "+(date.getYear() + 1900)+" * "+date.getHours()+":"+date.getMinutes();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }
    private static String  MONTH_HELPER(int Month){
        // Starts as the number's own text, so a value outside 1..12 such as 13 comes back as "13".
        String returner = "" + Month;
        switch (Month){
            case 1:
                returner = "янв";
                break;
            case 2:
                returner = "фев";
                break;
            case 3:
                returner = "мар";
                break;
            case 4:
                returner = "апр";
                break;
            case 5:
                returner = "мая";
                break;
            case 6:
                returner = "июн";
                break;
            case 7:
                returner = "июл";
                break;
            case 8:
                returner = "авг";
                break;
            case 9:
                returner = "сен";
                break;
            case 10:
                returner = "окт";
                break;
            case 11:
                returner = "ноя";
                break;
            case 12:
                returner = "дек";
                break;
        }
        return returner;
    }

    public static String Seconds (String sec){
        // A non-numeric string makes parseInt throw NumberFormatException, which is not caught
        // here.
        int seconds = Integer.parseInt(sec);

        // Example: "5430" gives 1 hour and (5430 % 3600) / 60 = 30 minutes; the output shows only
        // hours and minutes.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        return String.format("%d час %d минут", hours, minutes);
    }

}
