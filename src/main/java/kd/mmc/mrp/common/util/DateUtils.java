/*
 * Date helpers of the MRP reports. The date column names of the shortage detail report are the
 * yyyy/MM/dd texts formatDate gives, and parseDate reads them back; getMondayDateOfWeek gives the
 * start of the ISO week (Monday at midnight) that weekly columns are named after.
 */
package kd.mmc.mrp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    private static final String DATE_FORMAT = "yyyy/MM/dd";

    private DateUtils() {
    }

    /**
     * Example: 5 March 2024 14:30 gives "2024/03/05".
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Reads a yyyy/MM/dd text as midnight of that day; text in any other form, or an impossible
     * day such as 2024/02/30, throws IllegalArgumentException.
     */
    public static Date parseDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a yyyy/MM/dd date: " + dateStr, e);
        }
    }

    /**
     * Midnight of the Monday of the date's week, weeks running Monday to Sunday: Wednesday 6 March
     * 2024 and Sunday 10 March 2024 both give Monday 4 March 2024 00:00.
     */
    public static Date getMondayDateOfWeek(Date date) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate monday = date.toInstant().atZone(zone).toLocalDate().with(DayOfWeek.MONDAY);
        return Date.from(monday.atStartOfDay(zone).toInstant());
    }
}
