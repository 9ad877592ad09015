/*
 * Checks the run log query behind isLastCalcNo, the report's filters, and what unconfirm writes.
 * openReport() seeds units, materials, demand groups, a user, two runs and four entries, then
 * opens the report on run R1 without searching. Each test sets filters, searches and reads rows
 * back keyed by entry id and data type. Opened pages are recorded so closePages can close them.
 */
package kd.mmc.mrp.report.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.runner.PageRunner;

/** The data layer under the shortage detail report: run log lookups, filters over header, entry and reference paths, raw SQL writes. */
class DataLayerTest {

    /**
     * Entry insert prefix. The value rows in openReport each end with Q and a shortage text.
     */
    private static final String E = "INSERT INTO t_mrp_assshortagedetaile (fentryid, fid, fseq, fmaterial, fdemandgroup, fconfirmstatus,"
            + " fconfirmuser, fiskeypart, fdatetxt_tag, fcrequireqtytxt_tag, fcincreqtytxt_tag, fcconfirmqtytxt_tag, fcshortageqtytxt_tag) VALUES ";
    // one date, 2024-03-06 12:00 UTC: requirement 10, increase 0, confirmed 0, shortage as given
    private static final String Q = ", '1.7097264E12', '10.0', '0.0', '0.0', ";

    private final List<PageRunner.Page> pages = new ArrayList<>();

    @BeforeEach
    void setUp() {
        Database.reset();
    }

    @AfterEach
    void closePages() {
        pages.forEach(PageRunner.Page::close);
    }

    private PageRunner.Page openReport() {
        // R1 (701) and R0 (702) are runs of plan 7, with R1 newer. Entries 811 to 813 belong to
        // R1's header 801 and 814 to R0's. 811 and 813 differ only by demand group. 812 is
        // confirmed by U1, is not a key part and has a positive shortage.
        Database.runScript(String.join("\n",
                "INSERT INTO t_bd_measureunit (fid, fnumber) VALUES (10000000101, 'PCS');",
                "INSERT INTO t_bd_material (fid, fnumber, fbaseunit) VALUES (10000000301, 'M1', 10000000101), (10000000302, 'M2', 10000000101);",
                "INSERT INTO t_bd_demandgroup (fid, fnumber) VALUES (10000000401, 'D1'), (10000000402, 'D2');",
                "INSERT INTO t_bos_user (fid, fnumber) VALUES (10000000501, 'U1');",
                "INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fplangram, fstartdate, fplandate) VALUES"
                        + " (10000000701, 'R1', 'ASS', 'A', 7, '2024-03-06 08:00:00', '2024-03-06 00:00:00'),"
                        + " (10000000702, 'R0', 'ASS', 'A', 7, '2024-03-01 08:00:00', '2024-03-06 00:00:00');",
                "INSERT INTO t_mrp_assshortagedetail (fid, frunlog, ffields_tag) VALUES (10000000801, 10000000701, '[{\"fielddate\":1709726400000}]'),"
                        + " (10000000802, 10000000702, '[{\"fielddate\":1709726400000}]');",
                E + "(10000000811, 10000000801, 1, 10000000301, 10000000401, 'A', 0, '1'" + Q + "'-5.0'),",
                "(10000000812, 10000000801, 2, 10000000302, 10000000401, 'B', 10000000501, '0'" + Q + "'5.0'),",
                "(10000000813, 10000000801, 3, 10000000301, 10000000402, 'A', 0, '1'" + Q + "'-5.0'),",
                "(10000000814, 10000000802, 1, 10000000301, 10000000401, 'A', 0, '1'" + Q + "'-5.0');"));
        PageRunner.Page page = PageRunner.open("mrp_assshortagedetailrpt");
        pages.add(page);
        // Searching is left to each test.
        return page.set("asslogfilter", 10000000701L);
    }

    private static List<String> entryTypes(PageRunner.Page page) {
        List<String> keys = new ArrayList<>();
        // Key is the entry id followed by the data type, for example 10000000811A.
        page.rows().forEach(r -> keys.add(r.get("assentryid") + r.get("datatype").toString()));
        return keys;
    }

    @Test
    void lastCalcNoIsTheNewestFinishedAssRunOfItsPlan() {
        // R4 is newer but unfinished and R5 is an MRP run, so R2 is plan 7's newest. R3 is plan
        // 8's only run and counts as its newest.
        Database.runScript("INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fplangram, fstartdate) VALUES"
                + " (10000000701, 'R1', 'ASS', 'A', 7, '2024-03-01 08:00:00'), (10000000702, 'R2', 'ASS', 'A', 7, '2024-03-05 08:00:00'),"
                + " (10000000703, 'R3', 'ASS', 'A', 8, '2024-03-09 08:00:00'), (10000000704, 'R4', 'ASS', 'B', 7, '2024-03-10 08:00:00'),"
                + " (10000000705, 'R5', 'MRP', 'A', 7, '2024-03-11 08:00:00');");
        assertTrue(ASSShortageDetailNewRptPlugin.isLastCalcNo("R2"));
        assertFalse(ASSShortageDetailNewRptPlugin.isLastCalcNo("R1"));
        // An unknown run number gives false rather than an error.
        assertFalse(ASSShortageDetailNewRptPlugin.isLastCalcNo("NONE"));
        assertFalse(ASSShortageDetailNewRptPlugin.isLastCalcNo("R4"));
        assertTrue(ASSShortageDetailNewRptPlugin.isLastCalcNo("R3"));
    }

    @Test
    void filtersOnHeaderEntryAndReferencePathsGiveRowsPerEntryAndDataType() {
        // 813 fails the demand group filter and 814 belongs to run R0, leaving 811 and 812.
        PageRunner.Page page = openReport().set("materialfilter", "10000000301,10000000302").set("demandgroupfilter", "10000000401").search();
        assertEquals(List.of("10000000811A", "10000000811B", "10000000811C", "10000000811D",
                "10000000812A", "10000000812B", "10000000812C", "10000000812D"), entryTypes(page));
        // Row 3 is 811's D row. It carries its header's run log, the material's base unit and
        // shortage -5 in the 2024/03/06 column.
        Map<String, Object> shortage = page.rows().get(3);
        assertEquals(10000000701L, shortage.get("runlog"));
        assertEquals(10000000101L, shortage.get("baseunit"));
        assertEquals(0, new BigDecimal("-5").compareTo((BigDecimal) shortage.get("date20240306")));
        // rowData counts from 1, so row 4 is still 811 and resolves to material M1.
        assertEquals("M1", page.rowData(4).getDynamicObject("material").getString("number"));
        assertTrue(page.click("calcamountlab"));
        assertEquals("共8条", page.controlData("amountlab"));

        // Only 812 is both confirmed and not a key part.
        page.set("confirmstatusfilter", "B").set("keypartfilter", "0").search();
        assertEquals(List.of("10000000812A", "10000000812B", "10000000812C", "10000000812D"), entryTypes(page));
    }

    @Test
    void unconfirmRawSqlChangesWhatTheReportReadsNext() {
        // Only 811 and 813 are unconfirmed, giving 8 rows.
        PageRunner.Page page = openReport().set("confirmstatusfilter", "A").search();
        assertEquals(8, page.rows().size());
        // An empty status filter shows all three entries; row 5 is 812's first row.
        page.set("confirmstatusfilter", "").search().select(5);
        assertEquals("U1", page.rowData(5).getDynamicObject("confirmuser").getString("number"));
        assertTrue(page.operate("unconfirm"));
        assertEquals(List.of("取消确认操作成功，请刷新数据。"), page.notifications("success"));

        page.set("confirmstatusfilter", "A").search();
        // After unconfirm, 812 also passes the A filter, giving 12 rows, and its confirm user no
        // longer resolves to a user.
        assertEquals(12, page.rows().size());
        assertEquals("A", page.rows().get(4).get("confirmstatus"));
        assertNull(page.rowData(5).getDynamicObject("confirmuser"));
    }
}
