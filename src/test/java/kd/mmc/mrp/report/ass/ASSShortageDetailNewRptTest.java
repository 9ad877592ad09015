/*
 * Drives the shortage detail report page against a database that is reset and seeded before each
 * test. It covers opening and the default run, the material group lookup, search with the data
 * type and shortage filters, and the row count label. It also covers the satisfy, confirm,
 * unconfirm and import operations, export, and the rows cached per page. Pages come from open() or
 * openImport(), which record them so tearDown can close them in reverse order and restore the user
 * id that the lock tests change. Results are checked on the page and by reading entry columns back
 * with col().
 */
package kd.mmc.mrp.report.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.Database;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.runner.PageRunner;

/**
 * Shortage detail report mrp_assshortagedetailrpt. Run R1 (plan date Wed 2024-03-06) has entries E1, E2 (confirmed)
 * and E3 (no shortage) over the dates of D (E2: 04-10 in place of Monday 04-08); daily columns run 2024/03/04..2024/04/07,
 * then one week column 2024/04/08.
 */
class ASSShortageDetailNewRptTest {

    /**
     * R0 is an older finished run of the same plan gram 9 as R1, used to show that operations are
     * enabled only for the newest run. E1 to E3 are the entry ids read back by col().
     */
    static final long R0 = 10000000100L, R1 = 10000000101L, E1 = 10000000301L, E2 = 10000000302L, E3 = 10000000303L;
    /**
     * The last three dates, from 2024-04-08 on, fall in the week column, and the first three are
     * daily columns. Index 3 is the date swapped out for E2, and indexes 0 and 5 become the
     * header's field dates.
     */
    static final String[] D = {"2024-03-04", "2024-03-05", "2024-03-06", "2024-04-08", "2024-04-09", "2024-04-11"};
    /**
     * setUp fills the placeholders: #D and #E become the entries' date lists, and #0 and #5 become
     * the header's first and last field dates. Quantity texts are comma lists aligned with the six
     * dates. The four runs started after R1 carry a recalc flag, clear status B, calc status B or
     * run type MRP, and R1 being preselected shows none of them is the default. Only O1 has a
     * material group standard parameter.
     */
    static final String SQL = """
            INSERT INTO t_bos_org (fid, fnumber) VALUES (10000000001, 'O1'), (10000000002, 'O2');
            INSERT INTO t_bos_appparam (fid, fappid, forg, fparamkey, fparamvalue) VALUES (10000000011, '0MBBBZ1L5IAW', 10000000001, 'materialgroupstandard', '{"id":10000000021}');
            INSERT INTO t_bd_materialgroup (fid, fnumber, fstandard) VALUES (10000000031, 'MG1', 10000000021), (10000000032, 'MG2', 10000000022);
            INSERT INTO t_bd_material (fid, fnumber) VALUES (10000000051, 'M1'), (10000000052, 'M2'), (10000000053, 'M3');
            INSERT INTO t_bd_demandgroup (fid, fnumber, fname) VALUES (10000000061, 'G1', 'G1');
            INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fclearstatus, fisrecalc, fstartdate, fplandate, fcreateorg, fplangram) VALUES
            (10000000100, 'R0', 'ASS', 'A', 'A', FALSE, '2024-03-05 08:00:00', '2024-03-05', 10000000001, 9),
            (10000000101, 'R1', 'ASS', 'A', 'A', FALSE, '2024-03-06 08:00:00', '2024-03-06', 10000000001, 9),
            (10000000102, 'RC', 'ASS', 'A', 'A', TRUE, '2024-03-07 08:00:00', '2024-03-07', NULL, 8),
            (10000000103, 'RB', 'ASS', 'A', 'B', FALSE, '2024-03-07 08:00:00', '2024-03-07', 10000000002, 8),
            (10000000104, 'RN', 'ASS', 'B', 'A', FALSE, '2024-03-07 08:00:00', '2024-03-07', 10000000001, 8),
            (10000000105, 'RX', 'MRP', 'A', 'A', FALSE, '2024-03-07 08:00:00', '2024-03-07', 10000000001, 8);
            INSERT INTO t_mrp_assshortagedetail (fid, fbillno, frunlog, ffields_tag) VALUES (10000000201, 'R1', 10000000101, '[{"fielddate":#0},{"fielddate":#5}]');
            INSERT INTO t_mrp_assshortagedetaile (fentryid, fid, fseq, fmaterial, fmaterialattr, fconfirmstatus, fdemandgroup, fdatetxt_tag,
              fcrequireqtytxt_tag, fcincreqtytxt_tag, fcinvqtytxt_tag, fcconfirmqtytxt_tag, fcshortageqtytxt_tag) VALUES
            (10000000301, 10000000201, 1, 10000000051, '10070', 'A', 10000000061, '#D', '0,150,30,0,5,3', '0,0,0,1,1,1', '0,0,0,110,0,0', '0,0,0,0,0,0', '100,-50,-80,30,25,22'),
            (10000000302, 10000000201, 2, 10000000052, '10050', 'B', 10000000061, '#E', '1,0,0,0,0,0', '0,0,0,0,0,0', '0,0,0,0,0,0', '0,0,0,0,0,0', '-1,-1,-1,-1,-1,-1'),
            (10000000303, 10000000201, 3, 10000000053, NULL, 'A', 10000000061, '#D', '0,0,0,0,0,0', '0,0,0,0,0,0', '1,0,0,0,0,0', '0,0,0,0,2,1', '1,1,1,1,3,4');
            """;

    /**
     * Pages opened during a test, in opening order.
     */
    final List<PageRunner.Page> pages = new ArrayList<>();
    /**
     * User id current at setUp, restored after tests that switch users to hold a lock as someone
     * else.
     */
    long user;

    /**
     * Epoch milliseconds of local midnight on the given day, the form in which the seed stores
     * entry and field dates.
     */
    static long ms(String day) {
        return LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @BeforeEach
    void setUp() {
        // The reset comes first so the ids fixed in the seed SQL don't meet rows left by an
        // earlier test.
        Database.reset();
        List<String> dates = new ArrayList<>();
        for (String day : D) {
            dates.add(String.valueOf(ms(day)));
        }
        // E2's list is E1's with 2024-04-08 replaced by 2024-04-10, so E2 still lands in the week
        // column but not on its first day.
        String e2 = String.join(",", dates).replace(dates.get(3), String.valueOf(ms("2024-04-10")));
        Database.runScript(SQL.replace("#D", String.join(",", dates)).replace("#E", e2).replace("#0", dates.get(0)).replace("#5", dates.get(5)));
        user = RequestContext.get().getCurrUserId();
    }

    @AfterEach
    void tearDown() {
        // Closing last to first closes an import form before the report that showed it.
        for (int i = pages.size() - 1; i >= 0; i--) {
            pages.get(i).close();
        }
        RequestContext.get().setCurrUserId(user);
    }

    /**
     * Every page goes through here or openImport so that it is closed after the test.
     */
    PageRunner.Page open() {
        PageRunner.Page page = PageRunner.open("mrp_assshortagedetailrpt");
        pages.add(page);
        return page;
    }

    PageRunner.Page search() {
        return open().search();
    }

    /** Column of an entry row in t_mrp_assshortagedetaile, as text. */
    static String col(long entryId, String column) throws Exception {
        // Reads the table directly, bypassing the report, so tests see exactly the text an
        // operation wrote, for example 0.0,50.0,30.0.
        try (Statement st = Database.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT " + column + " FROM t_mrp_assshortagedetaile WHERE fentryid = " + entryId)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * List control of the report view, used to check which rows are selected.
     */
    static ReportList list(PageRunner.Page page) {
        return ((ReportView) page.view()).getReportList();
    }

    @Test
    void openPreselectsNewestFinishedAssRunAndHidesCountPanel() {
        // Opening preselects R1 and hides the count panel. All four operations stay disabled until
        // a search; the second map searches the same page first.
        PageRunner.Page page = open();
        assertEquals(R1, ((kd.bos.dataentity.entity.DynamicObject) page.get("asslogfilter")).getLong("id"));
        assertFalse(page.isVisible("countap"));
        List<String> ops = List.of("satisfy", "import", "confirm", "unconfirm");
        assertEquals(List.of(false, false, false, false), ops.stream().map(page::isEnabled).toList());
        assertEquals(List.of(true, true, true, true), ops.stream().map(page.search()::isEnabled).toList());
    }

    @Test
    void materialGroupF7OffersGroupsOfTheOrgStandardOrTipsWhyNot() {
        PageRunner.Page page = open();
        // Only MG1 is offered, because its standard is the one named in O1's parameter and MG2 has
        // another.
        assertEquals(List.of(10000000031L), page.f7("matgroupfilter").stream().map(o -> o.getLong("id")).toList());
        // RC has no planning org, RB's org O2 has no standard parameter, and null is no run. Each
        // case gives no list and one tip, in the order asserted below.
        page.set("asslogfilter", 10000000102L);
        assertNull(page.f7("matgroupfilter"));
        page.set("asslogfilter", 10000000103L);
        assertNull(page.f7("matgroupfilter"));
        page.set("asslogfilter", null);
        assertNull(page.f7("matgroupfilter"));
        assertEquals(List.of("“计划运算号”数据异常，计划组织为空。", "请在“系统参数>制造云>物料需求计划”下维护物料供应评估方案物料分类标准设置。",
                "请先选择“计划运算号”。"), page.notifications("tip"));
    }

    /** Week column 2024/04/08 per row (A, B, C sum the week, D keeps its last value), rows by entry then type. */
    static List<String> weekColumn(PageRunner.Page page) {
        // Rows come in entry order and, within each entry, data types A to D. Trailing zeros are
        // stripped so a value reads as 8, not 8.00.
        return page.rows().stream().map(r -> r.get("datatype") + ":" + ((BigDecimal) r.get("date20240408")).stripTrailingZeros().toPlainString()).toList();
    }

    @Test
    void searchShowsFourDataTypeRowsPerEntryOverDailyThenWeeklyColumns() {
        PageRunner.Page page = search();
        List<String> keys = page.columnKeys();
        // The last 36 keys are dates: 35 daily columns from 2024/03/04 to 2024/04/07, then the
        // week column. datatype comes just before them.
        assertEquals("datatype", keys.get(keys.size() - 37));
        assertEquals(List.of("date20240304", "date20240407", "date20240408"), List.of(keys.get(keys.size() - 36), keys.get(keys.size() - 2), keys.get(keys.size() - 1)));
        // two entries in one reduce batch: E2 and E3 get their own week sums, none of E1's
        assertEquals(List.of("A:8", "B:3", "C:0", "D:22", "A:0", "B:0", "C:0", "D:-1", "A:0", "B:0", "C:3", "D:4"), weekColumn(page));
        Map<String, Object> e1a = page.rows().get(0);
        // Row 0 is E1's A row, with requirements 150 and 30 on 03-05 and 03-06. 03-07 is no entry
        // date, so that cell stays null rather than 0.
        assertEquals(List.of(E1, 150.0, 30.0), List.of(e1a.get("assentryid"), ((BigDecimal) e1a.get("date20240305")).doubleValue(),
                ((BigDecimal) e1a.get("date20240306")).doubleValue()));
        assertNull(e1a.get("date20240307"));
        // Row 3 is E1's D row: shortage -50 on 03-05.
        assertEquals(-50.0, ((BigDecimal) page.rows().get(3).get("date20240305")).doubleValue());
        // The shown rows are cached as a JSON array under the page id, one map per row. isShortage
        // is true for E1 and E2, which have negative shortages, and false for E3, whose shortages
        // are all positive.
        String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("assreport-pagecache", null).get(page.pageId());
        List<Map> cache = com.alibaba.fastjson.JSON.parseArray(cached, Map.class);
        assertEquals(12, cache.size());
        assertEquals(List.of(E1, "A", true, E2, "B", true, E3, "A", false), List.of(cache.get(0).get("assentryid"), cache.get(0).get("confirmstatus"),
                cache.get(0).get("isShortage"), cache.get(4).get("assentryid"), cache.get(7).get("confirmstatus"), cache.get(7).get("isShortage"),
                cache.get(11).get("assentryid"), cache.get(8).get("confirmstatus"), cache.get(11).get("isShortage")));
    }

    @Test
    void dataTypeAndOnlyShortageFiltersNarrowRowsAndMissingRunIsAnError() {
        // The data type filter is a comma-wrapped list of codes. With only shortage on, E3 drops
        // out because none of its shortages is negative.
        PageRunner.Page page = open().set("datatypefilter", ",A,D,").set("onlyshortagefilter", true).search();
        assertEquals(List.of("A:8", "D:22", "A:0", "D:-1"), weekColumn(page));
        // Searching with no run gives an error instead of rows.
        page.set("datatypefilter", null).set("onlyshortagefilter", false).set("asslogfilter", null).search();
        assertEquals(List.of("请先选择“计划运算号”。"), page.notifications("error"));
        // An unparsable requirement text makes the search fail with a general error. Notifications
        // accumulate, so the earlier message is still listed first.
        Database.runScript("UPDATE t_mrp_assshortagedetaile SET fcrequireqtytxt_tag = 'x';");
        page.set("asslogfilter", R1).search();
        assertEquals(List.of("请先选择“计划运算号”。", "执行失败，请检查欠料评估汇总底表数据是否正确。"), page.notifications("error"));
    }

    @Test
    void countLabelShowsTotalAndToolbarSelectsAllOrNone() {
        PageRunner.Page page = search();
        assertTrue(page.isVisible("countap"));
        // The total is counted only when the calc label is clicked, which swaps it for the amount
        // label. A new search swaps them back.
        assertTrue(page.click("calcamountlab"));
        assertEquals("共12条", page.controlData("amountlab"));
        assertTrue(page.isVisible("amountlab"));
        assertFalse(page.isVisible("calcamountlab"));
        page.itemClick("toolbarap", "selectall");
        assertTrue(list(page).getEntryState().isSelectAllRows());
        assertFalse(page.operate("confirm")); // all rows include confirmed E2
        page.itemClick("toolbarap", "cancleall");
        assertFalse(list(page).getEntryState().isSelectAllRows());
        assertEquals(0, list(page).getEntryState().getSelectedRows().length);
        page.search();
        assertFalse(page.isVisible("amountlab"));
        assertTrue(page.isVisible("calcamountlab"));
    }

    @Test
    void satisfyRecomputesConfirmAndShortageOfSelectedEntryByTheWorkedExample() throws Exception {
        // Rows count from 1. Rows 2 and 3 are E1's B and C rows, and satisfy acts on E1 itself.
        PageRunner.Page page = search().select(2, 3);
        assertTrue(page.operate("satisfy"));
        assertEquals(List.of("默认满足操作成功，请刷新数据。"), page.notifications("success"));
        // Worked example: E1's shortage moves each day by inventory plus confirmed minus
        // requirement (100, -50, -80, 30, 25, 22). Confirming 50 on 03-05 raises -50 to 0, and 30
        // on 03-06 covers that day's requirement. 04-08, the first day whose shortage was not
        // negative, takes -80, minus the sum of those confirmations. So the shortages from 04-08
        // on stay 30, 25 and 22.
        assertEquals("0.0,50.0,30.0,-80.0,0.0,0.0", col(E1, "fcconfirmqtytxt_tag"));
        assertEquals("100.0,0.0,0.0,30.0,25.0,22.0", col(E1, "fcshortageqtytxt_tag"));
        // Satisfy also stamps the entry's modifier with the current user and sets a modify date.
        assertEquals(String.valueOf(user), col(E1, "fentrymodifier"));
        assertTrue(col(E1, "fentrymodifydate") != null);
        // E2 is confirmed and not selected, so its values stay as seeded.
        assertEquals("-1,-1,-1,-1,-1,-1", col(E2, "fcshortageqtytxt_tag"));
    }

    @Test
    void satisfyIsRefusedWithoutSelectionForConfirmedOrNonShortRowsAndUnderAnotherUsersLock() throws Exception {
        PageRunner.Page page = search();
        // Refused with a tip when nothing is selected, for row 5 of confirmed E2, and for row 9 of
        // E3, which has no negative shortage.
        assertFalse(page.operate("satisfy"));
        assertFalse(page.select(5).operate("satisfy"));
        assertFalse(page.select(9).operate("satisfy"));
        // The lock is taken while another user id is current, so someone else holds it; the test
        // user is restored before operating.
        RequestContext.get().setCurrUserId(10000000072L);
        DLock other = DLock.create("mmc/mrp/assshortagerpt/satisfy/" + R1);
        assertTrue(other.tryLock());
        try {
            RequestContext.get().setCurrUserId(user);
            // The call returns true but posts the busy tip and writes nothing, as the final check
            // of E1's confirm text shows.
            assertTrue(page.select(1).operate("satisfy"));
        } finally {
            other.unlock();
        }
        // An unparsable inventory text makes satisfy fail with an error.
        Database.runScript("UPDATE t_mrp_assshortagedetaile SET fcinvqtytxt_tag = 'x';");
        assertFalse(page.select(1).operate("satisfy"));
        assertEquals(List.of("执行失败，请检查欠料评估汇总底表数据是否正确。"), page.notifications("error"));
        assertEquals(List.of("请先选择数据。", "第5行确认状态=“已确认”，不允许默认满足。", "选定行日期列不存在供需缺口小于0的数据，请重新选择。",
                "该运算号其他用户正在进行“默认满足”操作，请稍后再试。"), page.notifications("tip"));
        assertEquals("0,0,0,0,0,0", col(E1, "fcconfirmqtytxt_tag"));
    }

    @Test
    void confirmSetsStatusBWithCurrentUserAndUnconfirmSetsABackWithUserZero() throws Exception {
        RequestContext.get().setCurrUserId(10000000072L);
        // Rows 1 and 2 are both E1's and row 9 is E3's, so two entries get status B and user
        // 10000000072 as confirm user.
        PageRunner.Page page = search().select(1, 2, 9);
        assertTrue(page.operate("confirm"));
        assertEquals(List.of("B", "10000000072", "B", "10000000072"), List.of(col(E1, "fconfirmstatus"), col(E1, "fconfirmuser"),
                col(E3, "fconfirmstatus"), col(E3, "fconfirmuser")));
        // Row 4 is E1's D row. Unconfirm resets E1 alone, writes user 0 rather than null, and
        // leaves E3 confirmed.
        assertTrue(page.search().select(4).operate("unconfirm"));
        assertEquals(List.of("A", "0", "B"), List.of(col(E1, "fconfirmstatus"), col(E1, "fconfirmuser"), col(E3, "fconfirmstatus")));
        assertEquals(List.of("确认操作成功，请刷新数据。", "取消确认操作成功，请刷新数据。"), page.notifications("success"));
    }

    @Test
    void confirmAndUnconfirmRefusalsLockAndEnablingOnlyForNewestRunOfPlan() throws Exception {
        // R0 is an older run of R1's plan, so all four operations stay disabled after its search;
        // R1 is the newest and enables them.
        PageRunner.Page page = open().set("asslogfilter", R0).search();
        for (String op : new String[]{"satisfy", "import", "confirm", "unconfirm"}) {
            assertFalse(page.isEnabled(op));
        }
        page.set("asslogfilter", R1).search();
        for (String op : new String[]{"satisfy", "import", "confirm", "unconfirm"}) {
            assertTrue(page.isEnabled(op));
        }
        // Each refusal returns false with a tip: no selection, a confirmed row for confirm, and an
        // unconfirmed row for unconfirm.
        assertFalse(page.operate("confirm"));
        assertFalse(page.select(5).operate("confirm"));
        assertFalse(page.select(1).operate("unconfirm"));
        RequestContext.get().setCurrUserId(10000000072L);
        // Confirm and unconfirm share this per-run lock key, which differs from the satisfy key.
        // Held by another user, it makes confirm post the busy tip and leaves E1 at A.
        DLock other = DLock.create("mmc/mrp/assshortagerpt/confirm/" + R1);
        assertTrue(other.tryLock());
        try {
            RequestContext.get().setCurrUserId(user);
            assertTrue(page.select(1).operate("confirm"));
        } finally {
            other.unlock();
        }
        assertEquals(List.of("请先选择数据。", "选定行不存在未确认的数据，请重新选择。", "选定行不存在已确认的数据，请重新选择。",
                "该运算号其他用户正在进行“确认”或“取消确认”操作，请稍后再试。"), page.notifications("tip"));
        assertEquals("A", col(E1, "fconfirmstatus"));
    }

    @Test
    void exportKeepsSelectedRowsAndClosingDropsCachedRows() {
        PageRunner.Page page = search();
        // With nothing selected, export gives all 12 rows; with a selection, only the selected
        // rows. The exported fseq is the report row number: rows 2 and 7 belong to E1 and E2,
        // whose entry seqs are 1 and 2.
        assertEquals(12, page.export().size());
        assertEquals(List.of(2, 7), page.select(2, 7).export().stream().map(r -> r.get("fseq")).toList());
        // Closing the page drops its cached rows.
        page.close();
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("assreport-pagecache", null).get(page.pageId()));
    }

    /**
     * Import header: fixed columns, then date captions in yyyy/MM/dd naming some of the report's
     * columns, including the week column 2024/04/08.
     */
    static final String[] HEAD = {"计划运算号", "物料编码", "需求分组", "物料属性", "数据类型", "备注", "预计可达成日期", "2024/03/04", "2024/03/05", "2024/03/06", "2024/04/08"};

    @TempDir
    Path dir;

    /** An .xlsx whose first row is empty, then the given rows (header first); number-like texts up to 15 characters become numeric cells. */
    Path xlsx(String[]... rows) throws Exception {
        // nanoTime keeps file names apart when one test uploads more than once.
        Path file = dir.resolve("import" + System.nanoTime() + ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                // Sheet row 0 stays empty, so the header is Excel row 2 and data starts at Excel
                // row 3, the numbering the import messages use.
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    String v = rows[r][c];
                    // Texts longer than 15 characters stay strings, so the 25-character decimal in
                    // the refusal test keeps all its digits. Empty strings leave no cell at all.
                    if (v.matches("-?\\d+(\\.\\d+)?") && v.length() <= 15) {
                        row.createCell(c).setCellValue(Double.parseDouble(v));
                    } else if (!v.isEmpty()) {
                        row.createCell(c).setCellValue(v);
                    }
                }
            }
            book.write(out);
        }
        return file;
    }

    /** Searches R1, runs the import operation and opens the import form it shows. */
    PageRunner.Page openImport(PageRunner.Page report) {
        report.search();
        assertTrue(report.operate("import"));
        // The import form is the most recently shown one. Recording it lets tearDown close it
        // before its report.
        PageRunner.Page form = report.openShown(report.shownForms().size() - 1);
        pages.add(form);
        return form;
    }

    @Test
    void importWritesDeliveryConfirmRowsBackCalculatesAndReportsSuccess() throws Exception {
        PageRunner.Page report = open();
        PageRunner.Page form = openImport(report);
        FormShowParameter shown = report.shownForms().get(0);
        // The import form receives the run number and the date columns the report shows.
        assertEquals(List.of("mrp_prod_fctimport", "R1"), List.of(shown.getFormId(), shown.getCustomParam("calcNo")));
        assertTrue(shown.getCustomParam("allShowDateColumns") != null);
        // Only 交期确认 rows are written. The third row, a 需求 row with a bad date and a negative
        // quantity, is passed over without an error, as the single success message shows.
        form.upload("upload", xlsx(HEAD,
                new String[]{"R1", "M1", "G1", "外购件", "交期确认", "r1", "2024/03/05", "", "", "", ""},
                new String[]{"R1", "M3", "G1", "外购件", "交期确认", "r3", "", "", "4", "", "9"},
                new String[]{"R1", "M1", "G1", "外购件", "需求", "x", "bad", "-5", "", "", ""}));
        assertEquals(List.of("导入成功，请刷新数据。"), report.notifications("success"));
        // E1: reach date on the 2nd date turns each later negative running shortage into confirmed quantity
        assertEquals(List.of("r1", "0.0,150.0,30.0,0.0,0.0,0.0", "0.0,0.0,0.0,110.0,105.0,102.0", String.valueOf(user)),
                List.of(col(E1, "fremark"), col(E1, "fcconfirmqtytxt_tag"), col(E1, "fcshortageqtytxt_tag"), col(E1, "fentrymodifier")));
        // E1 is rebuilt from inventory plus confirmed minus requirement rather than from its
        // stored shortage. 03-04 gives 0. From the reach date 03-05, the -150 is confirmed up to
        // 0, and so is 03-06's -30. Then 04-08 adds 110, and requirements 5 and 3 leave 105 and
        // 102. Increases play no part.
        assertTrue(col(E1, "freachedate").startsWith("2024-03-05"));
        // E3 (no attribute = 外购件): week 2024/04/08 takes 9 and clears the week's later days; no reach date = plain running sum
        assertEquals(List.of("r3", "0.0,4.0,0.0,9.0,0.0,0.0", "1.0,5.0,5.0,14.0,14.0,14.0"),
                List.of(col(E3, "fremark"), col(E3, "fcconfirmqtytxt_tag"), col(E3, "fcshortageqtytxt_tag")));
        // E3 runs 1 of inventory, plus 4 on 03-05, plus 9 on 04-08, giving 1, 5, 5, 14, 14, 14.
        // Its earlier 2 and 1 on 04-09 and 04-11 were cleared, and with no reach date freachedate
        // stays null.
        assertNull(col(E3, "freachedate"));
    }

    @Test
    void importRefusesBadRowsWithTheirExcelRowNumbersAndWritesNothing() throws Exception {
        PageRunner.Page report = open();
        PageRunner.Page form = openImport(report);
        // Each row below breaks one rule. The final ok row passes them all but is not written
        // either, because the bad rows stop the whole import.
        String ok = "R1,M1,G1,外购件,交期确认,,,0,0,0,0";
        form.upload("upload", xlsx(HEAD,
                "RX,M1,G1,外购件,交期确认,,,0,0,0,0".split(",", -1),
                "R1,M9,G1,外购件,交期确认,,,0,0,0,0".split(",", -1),
                "R1,M2,G1,内协件,交期确认,,,0,0,0,0".split(",", -1),
                ok.replace("交期确认,", "交期确认," + "x".repeat(256)).split(",", -1),
                ok.replace("交期确认,,", "交期确认,,2024/02/30").split(",", -1),
                "R1,M3,G1,外购件,交期确认,,,-1,0,0,0".split(",", -1),
                "R1,M3,G1,外购件,交期确认,,,0,0,12345678901234,0".split(",", -1),
                "R1,M3,G1,外购件,交期确认,,,0,1.00000000000000000000001,0,0".split(",", -1),
                ok.split(",", -1)));
        // All messages are joined into one tip, for Excel rows 3 to 10 in order: run mismatch,
        // unknown material, confirmed E2, remark over 255 characters, impossible date, negative
        // quantity, 14 integer digits against 13, and 25 digits against 23.
        assertEquals(List.of(String.join("\n", "第3行计划运算号“RX”与报表查询的计划运算号“R1”不一致，导入失败。",
                "第4行根据物料编码“M9”未找到对应的明细数据，导入失败。", "第5行根据物料编码“M2”数据已确认，导入失败。",
                "第6行备注超出允许最大255字符长度，导入失败。", "第7行预计可达成日期格式不为‘yyyy/MM/dd’ 或 ‘yyyy-MM-dd’，导入失败。",
                "第8行导入数量必须大于0，导入失败。", "导入失败，9行整数位超出允许最大位数13位。", "第10行数量超出允许最大位数23位，导入失败。")),
                form.notifications("tip"));
        assertTrue(report.notifications("success").isEmpty());
        // Confirm texts and the modify date are as seeded.
        assertEquals(List.of("0,0,0,0,0,0", "0,0,0,0,2,1"), List.of(col(E1, "fcconfirmqtytxt_tag"), col(E3, "fcconfirmqtytxt_tag")));
        assertNull(col(E1, "fentrymodifydate"));
    }

    @Test
    void importStopsOnMissingColumnOrWhenTheRunIsNoLongerTheNewest() throws Exception {
        PageRunner.Page form = openImport(open());
        String[] head = HEAD.clone();
        // Renaming the remark header stops the upload with a missing column tip.
        head[5] = "说明";
        form.upload("upload", xlsx(head, "R1,M1,G1,外购件,交期确认,,,0,0,0,0".split(",", -1)));
        // A newer finished run of plan 9 makes R1 stale between opening the form and uploading,
        // and the upload is refused.
        Database.runScript("INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fclearstatus, fisrecalc, fstartdate, fplangram)"
                + " VALUES (10000000106, 'R2', 'ASS', 'A', 'A', FALSE, '2024-03-08 08:00:00', 9);");
        form.upload("upload", xlsx(HEAD, "R1,M1,G1,外购件,交期确认,a,,0,0,0,0".split(",", -1)));
        assertEquals(List.of("“备注”列不存在。", "运算号“R1”不是最新的计划运算号，导入失败。"), form.notifications("tip"));
        // Neither upload wrote the remark.
        assertNull(col(E1, "fremark"));
    }
}
