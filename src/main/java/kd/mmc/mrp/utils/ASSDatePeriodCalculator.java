/*
 * Dates of the planning periods of a supply capability assessment run, counted from the run's
 * plan date. Period 1 is the period holding the plan date: for type D the plan date itself, for W
 * the Monday of its week, for M the first day of its month; period N lies N - 1 days, weeks or
 * months after it. These are the sequences and dates stored in the run's per-period data (see
 * ASSSparseCompactJsonUtils).
 */
package kd.mmc.mrp.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class ASSDatePeriodCalculator {

    private ASSDatePeriodCalculator() {
    }

    /**
     * Midnight of the first day of period seq. Any type other than D or M is weekly. Example with
     * plan date Wednesday 6 March 2024 and seq 2: D gives 7 March, W gives Monday 11 March, M
     * gives 1 April.
     */
    public static Date getPeriodDate(Date planDate, String periodType, int seq) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate planDay = planDate.toInstant().atZone(zone).toLocalDate();
        LocalDate periodDay;
        if ("D".equals(periodType)) {
            periodDay = planDay.plusDays(seq - 1L);
        } else if ("M".equals(periodType)) {
            periodDay = planDay.withDayOfMonth(1).plusMonths(seq - 1L);
        } else {
            periodDay = planDay.with(DayOfWeek.MONDAY).plusWeeks(seq - 1L);
        }
        return Date.from(periodDay.atStartOfDay(zone).toInstant());
    }
}
