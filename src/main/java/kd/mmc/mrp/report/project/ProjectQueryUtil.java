/*
 * Month and week columns of the project and material shortage and kitting reports. The four
 * queries store the columns of the chosen run's plan date (getAllShowDateColumns) Base64-serialized
 * in the custom param allShowDateColumns, fill month1..monthN and week1..weekM by position through
 * their *RptXMapFunction, and add the matching columns in getColumns (initColumnListN). Month i is
 * the i-th month from the plan date's month, captioned yyyy/MM; week i is the i-th week from the
 * plan date's week, captioned with its Monday as yyyy/MM/dd. The kitting form plug-ins turn a
 * clicked monthN back into its month with generateMonths, and "date" plus that month without "/"
 * (e.g. "date202403") is the key of the row's shortagematerial map.
 */
package kd.mmc.mrp.report.project;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class ProjectQueryUtil {

    /**
     * Keys of the map getAllShowDateColumns builds: the month captions and the week captions.
     */
    static final String SHOW_MONTH_COLUMNS = "showMonthColumns";
    static final String SHOW_WEEK_COLUMNS = "showWeekColumns";

    /**
     * Month and week counts of the project reports, as their map functions fill them.
     */
    private static final int DEFAULT_MONTH_COUNT = 9;
    private static final int DEFAULT_WEEK_COUNT = 50;

    private static final String ALL_SHOW_DATE_COLUMNS = "allShowDateColumns";
    private static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM");
    private static final DateTimeFormatter WEEK_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private ProjectQueryUtil() {
    }

    /**
     * count months from the month of startDate as yyyy/MM: 20 March 2024 and 3 give 2024/03,
     * 2024/04, 2024/05.
     */
    public static List<String> generateMonths(LocalDate startDate, int count) {
        List<String> months = new ArrayList<>(count);
        LocalDate month = startDate.withDayOfMonth(1);
        for (int i = 0; i < count; i++) {
            months.add(month.plusMonths(i).format(MONTH_FORMAT));
        }
        return months;
    }

    /**
     * The 9 month and 50 week columns of the project reports.
     */
    public static Map<String, Object> getAllShowDateColumns(Date planDate) {
        return getAllShowDateColumns(planDate, DEFAULT_MONTH_COUNT, DEFAULT_WEEK_COUNT);
    }

    /**
     * Month captions under showMonthColumns and week captions under showWeekColumns, counted from
     * the plan date: with Wednesday 20 March 2024, 2 and 2 they are [2024/03, 2024/04] and
     * [2024/03/18, 2024/03/25].
     */
    public static Map<String, Object> getAllShowDateColumns(Date planDate, int monthCount, int weekCount) {
        LocalDate planDay = planDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        Map<String, Object> showDateColumnMap = new HashMap<>(4);
        showDateColumnMap.put(SHOW_MONTH_COLUMNS, generateMonths(planDay, monthCount));
        List<String> weeks = new ArrayList<>(weekCount);
        LocalDate monday = planDay.with(DayOfWeek.MONDAY);
        for (int i = 0; i < weekCount; i++) {
            weeks.add(monday.plusWeeks(i).format(WEEK_FORMAT));
        }
        showDateColumnMap.put(SHOW_WEEK_COLUMNS, weeks);
        return showDateColumnMap;
    }

    /**
     * Adds month1..monthN and then week1..weekM, captioned from the columns the query stored in
     * allShowDateColumns, with the given field type ("decimal" gives decimal columns). With
     * hyperlink the month columns are links (the kitting reports drill down by month). Nothing is
     * added while no columns are stored, i.e. before a query ran.
     */
    @SuppressWarnings("unchecked")
    public static void initColumnListN(List<AbstractReportColumn> columns, ReportQueryParam queryParam, String fieldType, boolean hyperlink) {
        String showDateColumnStr = (String) queryParam.getCustomParam().get(ALL_SHOW_DATE_COLUMNS);
        if (showDateColumnStr == null || showDateColumnStr.isEmpty()) {
            return;
        }
        Map<String, Object> showDateColumnMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(showDateColumnStr);
        List<String> months = (List<String>) showDateColumnMap.get(SHOW_MONTH_COLUMNS);
        for (int i = 0; i < months.size(); i++) {
            columns.add(createColumn("month" + (i + 1), months.get(i), fieldType, hyperlink));
        }
        List<String> weeks = (List<String>) showDateColumnMap.get(SHOW_WEEK_COLUMNS);
        for (int i = 0; i < weeks.size(); i++) {
            columns.add(createColumn("week" + (i + 1), weeks.get(i), fieldType, false));
        }
    }

    private static ReportColumn createColumn(String fieldKey, String caption, String fieldType, boolean hyperlink) {
        ReportColumn column = "decimal".equals(fieldType) ? new DecimalReportColumn() : new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setFieldType(fieldType);
        column.setHyperlink(hyperlink);
        return column;
    }
}
