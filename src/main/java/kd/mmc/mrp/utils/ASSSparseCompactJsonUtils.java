/*
 * Reads the per-period quantities a supply capability assessment run stores for an entry in its
 * *data_tag fields (daily, weekly, monthly). The text is a JSON array with one array per period
 * that has data; periods without data are left out:
 *   [seq, "yyyy-MM-dd", demand, supply, shortage]                 daily data
 *   [seq, "yyyy-MM-dd", demand, supply, shortage, "yyyy-MM-dd"]   periods with an end date
 * seq is the period's number from 1 and the first date its start, as ASSDatePeriodCalculator
 * gives them; the second date is the period's last day. A quantity may be null. Example of weekly
 * data: [[1,"2024-03-04",10,8,-2,"2024-03-10"],[3,"2024-03-18",0,5,3,"2024-03-24"]].
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class ASSSparseCompactJsonUtils {

    private ASSSparseCompactJsonUtils() {
    }

    /**
     * The periods of the text keyed by seq, in the order stored. Null or blank text has no
     * periods; text that is not in the form above throws a RuntimeException.
     */
    public static Map<Integer, PeriodData> decompress(String text, boolean hasEndDate) {
        Map<Integer, PeriodData> periods = new LinkedHashMap<>();
        if (text == null || text.trim().isEmpty()) {
            return periods;
        }
        JSONArray items = JSON.parseArray(text);
        int width = hasEndDate ? 6 : 5;
        for (int i = 0; i < items.size(); i++) {
            JSONArray item = items.getJSONArray(i);
            if (item == null || item.size() != width) {
                throw new IllegalArgumentException("Period " + i + " does not have " + width + " values");
            }
            PeriodData period = new PeriodData(item.getInteger(0), checkDate(item.getString(1)), item.getBigDecimal(2),
                    item.getBigDecimal(3), item.getBigDecimal(4));
            periods.put(period.getSeq(), period);
        }
        return periods;
    }

    /**
     * The periods whose seq lies from startSeq to endSeq, both included.
     */
    public static Map<Integer, PeriodData> getDataRange(String text, boolean hasEndDate, int startSeq, int endSeq) {
        Map<Integer, PeriodData> periods = decompress(text, hasEndDate);
        periods.keySet().removeIf(seq -> seq < startSeq || seq > endSeq);
        return periods;
    }

    /**
     * Returns the text when it is a yyyy-MM-dd date and throws otherwise.
     */
    private static String checkDate(String date) {
        LocalDate.parse(date);
        return date;
    }

    /**
     * One period of the stored data.
     */
    public static class PeriodData {

        private final int seq;
        private final String date;
        private final BigDecimal demand;
        private final BigDecimal supply;
        private final BigDecimal shortage;

        private PeriodData(int seq, String date, BigDecimal demand, BigDecimal supply, BigDecimal shortage) {
            this.seq = seq;
            this.date = date;
            this.demand = demand;
            this.supply = supply;
            this.shortage = shortage;
        }

        public int getSeq() {
            return seq;
        }

        /**
         * First day of the period, yyyy-MM-dd.
         */
        public String getDate() {
            return date;
        }

        public BigDecimal getDemand() {
            return demand;
        }

        public BigDecimal getSupply() {
            return supply;
        }

        /**
         * Shortage at the end of the period; negative when demand is not covered.
         */
        public BigDecimal getShortage() {
            return shortage;
        }
    }
}
