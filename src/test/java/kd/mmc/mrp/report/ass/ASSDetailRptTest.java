/*
 * Drives the mrp_assdetailrpt report end to end through PageRunner. It checks which run the report
 * preselects, how it reads before and after detail rows, how each filter and the count label
 * narrow those rows, and when the recaculate operation is enabled, asks first, refuses or saves a
 * new recalculation log. Every test starts from a reset database loaded with data() and runs as a
 * fixed user, whom assertRecalculated expects as the new log's creator. tearDown puts the user
 * back and releases any edit lock on the plan, so no test depends on another.
 */
package kd.mmc.mrp.report.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.PageRunner;
import kd.bos.servicehelper.QueryServiceHelper;

class ASSDetailRptTest {

    /**
     * Business plan id held by org O1's recalcbizplan parameter in BASE; the recalculation log
     * takes it as plangram, and the plan's edit lock is keyed on it.
     */
    private static final String PLAN = "2157497166455669760";
    /**
     * Run log ids of L1 and L2, and the id of material M2, which only entry 1 and the A
     * sub-entries use.
     */
    private static final long L1 = 10000000051L, L2 = 10000000052L, M2 = 10000000012L;
    private static final String AFTER = "mrp_materialdetail_after";
    /**
     * Tip expected whenever no run number is chosen, both on search and on recaculate.
     */
    private static final String NOT_CHOSEN = "请填写计划运算号。";

    // Two runs L1 (older) and L2 (newest) of plan PL; L3 (recalculation log) and L4 (cleared) are
    // newer but never picked. Before detail: L2 has 11 entries, L1 a header only. After detail: L2
    // recalculated, L1 not.
    private static final String BASE = """
            INSERT INTO t_bos_org (fid, fnumber) VALUES (10000000001, 'O1'), (10000000002, 'O2');
            INSERT INTO t_bd_material (fid, fnumber) VALUES (10000000011, 'M1'), (10000000012, 'M2');
            INSERT INTO t_bd_operator (fid, fnumber) VALUES (10000000021, 'P1'), (10000000022, 'P2');
            INSERT INTO t_bd_replacedata (fid, fnumber) VALUES (10000000031, 'R1');
            INSERT INTO t_mrp_materialplan (fid, fnumber, fname, fplantype) VALUES (10000000041, 'PL', 'plan', 'A');
            INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fclearstatus, fisrecalc, fstartdate, fcreateorg, fplangram, fiskeypart, fispurchaseopt) VALUES
              (10000000051, 'L1', 'ASS', 'A', 'A', FALSE, '2024-03-01', 10000000001, 10000000041, FALSE, FALSE),
              (10000000052, 'L2', 'ASS', 'A', 'A', FALSE, '2024-03-05', 10000000001, 10000000041, TRUE, FALSE),
              (10000000053, 'L3', 'ASS', 'A', 'A', TRUE, '2024-03-06', 10000000001, 10000000041, FALSE, FALSE),
              (10000000054, 'L4', 'ASS', 'A', 'B', FALSE, '2024-03-07', 10000000001, 10000000041, FALSE, FALSE);
            INSERT INTO t_bos_appparam (fid, fappid, forg, fparamkey, fparamvalue) VALUES (10000000061, '0MBBBZ1L5IAW', 10000000001, 'recalcbizplan', '{"id":2157497166455669760}');
            INSERT INTO t_bos_coderule (fid, fbizobject, forg, fprefix, fseriallength, fnextserial) VALUES (10000000071, 'mrp_assmaterial_log', 0, 'RC', 3, 7);
            INSERT INTO t_mrp_materialdetail_before (fid, frunlog) VALUES (10000000101, 10000000052), (10000000102, 10000000051);
            INSERT INTO t_mrp_materialdetail_after (fid, frunlog, fisrecalc, frecalcdate) VALUES (10000000201, 10000000052, TRUE, '2024-03-08'), (10000000202, 10000000051, FALSE, NULL);
            """;

    /**
     * Appends entry and sub-entry rows to BASE with spaced ids: before entries …1001 to …1011,
     * sub-entries …2001 to …2022, after entries …3001 and …3002, so no two rows collide.
     */
    private static String data() {
        StringBuilder s = new StringBuilder(BASE);
        // Eleven before entries go under header …101, which belongs to L2, so a search of L2 must
        // fetch a second batch after the first ten.
        for (int i = 1; i <= 11; i++) {
            entry(s, "t_mrp_materialdetailentry", "finvcpsqty", 10000000101L, 10000001000L + i, i);
            // Sub-entry i gets detail id …2000+i; only entry 1's sub-entry is kind A, so bill
            // numbers read 01A, 02B, 03B and so on.
            sub(s, "t_mrp_materialdetail_before_subentry", "fcshortageqty", 10000001000L + i, i, i == 1 ? "A" : "B");
        }
        // A second sub-entry (seq 2, bill 01B) under entry 1, so filters that match entry 1 return
        // two rows while sub-entry filters return only 01A.
        sub(s, "t_mrp_materialdetail_before_subentry", "fcshortageqty", 10000001001L, 12, "B");
        // L2's after detail: one entry with recalculated quantity 1 and one A sub-entry with
        // recalculated shortage 21, under the header marked recalculated.
        entry(s, "t_mrp_materialdetailafe", "freinvcpsqty", 10000000201L, 10000003001L, 1);
        sub(s, "t_mrp_materialdetail_after_subentry", "fcreshortageqty", 10000003001L, 21, "A");
        // L1's after detail sits under a header not marked recalculated, so its row 02B must never
        // be shown or counted.
        entry(s, "t_mrp_materialdetailafe", "freinvcpsqty", 10000000202L, 10000003002L, 2);
        sub(s, "t_mrp_materialdetail_after_subentry", "fcreshortageqty", 10000003002L, 22, "B");
        return s.toString();
    }

    /** Entry n: bill SOnn, quantity n; entry 1 has org O2, operator P2, material M2, the others O1/P1/M1. */
    private static void entry(StringBuilder s, String table, String qty, long fid, long entryId, int n) {
        // v = 2 only for entry 1 and is appended to each shared id prefix, e.g. 1000000001
        // followed by 2 gives M2's id 10000000012; the other entries get O1, P1 and M1.
        int v = n == 1 ? 2 : 1;
        // The quantity column differs by table (finvcpsqty before, freinvcpsqty after); n supplies
        // the seq, the source bill SOnn and the quantity.
        s.append(String.format("INSERT INTO %s (fentryid, fid, fseq, frequireorg, foperator, frequirematerial, freqsourcebillno, %s)"
                + " VALUES (%d, %d, %d, 1000000000%d, 1000000002%d, 1000000001%d, 'SO%02d', %d);%n", table, qty, entryId, fid, n, v, v, v, n, n));
    }

    /** Sub-entry "<entry seq><kind>"; kind A carries the second value of every sub-entry filter, B the first. */
    private static void sub(StringBuilder s, String table, String qty, long entryId, int n, String kind) {
        // Kind A gives v = 2, so every sub-entry filter value the tests use (S2, T2, K2, M2, R1,
        // CR2, top org O2, top material M2) matches only A rows; kind B leaves replace data NULL.
        int v = "A".equals(kind) ? 2 : 1;
        // The bill number is the entry id's last three digits, padded to two, plus the kind: entry
        // 10000001001 with kind A gives 01A. n = 12 is the only sub-entry given seq 2.
        s.append(String.format("INSERT INTO %s (fdetailid, fentryid, fseq, fcrequirebillno, fcsupplyeenumstype, fcshortagetype, fccpstype,"
                + " fcmaterial, fcreplacedata, fcreqsourcebillno, ftoprequireorg, ftopmaterial, %s) VALUES (%d, %d, %d, '%02d%s', 'S%d', 'T%d', 'K%d',"
                + " 1000000001%d, %s, 'CR%d', 1000000000%d, 1000000001%d, %d);%n", table, qty, 10000002000L + n, entryId, n == 12 ? 2 : 1,
                entryId % 1000, kind, v, v, v, v, v == 2 ? "10000000031" : "NULL", v, v, v, n));
    }

    /**
     * User id that was current before setUp, put back in tearDown.
     */
    private long userBefore;

    @BeforeEach
    void setUp() {
        Database.reset();
        // Resetting and reloading for each test keeps one test's script updates and deletes away
        // from the others.
        Database.runScript(data());
        userBefore = RequestContext.get().getCurrUserId();
        // This user becomes the creator of any recalculation log, which assertRecalculated checks.
        RequestContext.get().setCurrUserId(10000000091L);
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setCurrUserId(userBefore);
        // Releases the plan edit lock that some tests take, so the next test starts without it.
        MutexFactory.createDataMutex().release(PLAN, "mrp_materialplan", "edit");
    }

    private static List<Object> col(PageRunner.Page page, String key) {
        // Values of one column in row order, with null where a row lacks the key.
        return page.rows().stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    private static String caption(PageRunner.Page page, String key) {
        // Caption of the first column with that field key; orElseThrow fails the test when the
        // column is missing.
        return page.columns().stream().filter(c -> key.equals(c.getFieldKey())).map(AbstractReportColumn::getCaption)
                .findFirst().orElseThrow().toString();
    }

    private static int logCount() {
        // Number of run logs, used to show that a refused or cancelled recalculation saves none.
        return QueryServiceHelper.query("mrp_assmaterial_log", "id", null, null, -1).size();
    }

    @Test
    void openPreselectsNewestRunAndHidesCount() {
        // Opening alone preselects L2: L3 is newer but is a recalculation log, L4 is cleared, and
        // L1 is older.
        PageRunner.Page page = PageRunner.open("mrp_assdetailrpt");
        assertEquals(L2, ((DynamicObject) page.get("f_lognumber")).getLong("id"));
        // countap stays hidden until a search has run.
        assertFalse(page.isVisible("countap"));
    }

    @Test
    void searchBeforeReadsEntriesInBatchesOfTen() {
        PageRunner.Page page = PageRunner.open("mrp_assdetailrpt").search();
        // batch 1 holds entries 1-10 sorted by bill number desc then line, batch 2 entry 11
        List<Object> bills = new ArrayList<>();
        // Entries 10 down to 2 (source bills SO10 to SO02) come first, then entry 1's sub-entries
        // in seq order, 01A then 01B, then 11B alone from the second batch; ordering therefore
        // holds within each batch of ten and not across batches.
        for (int i = 10; i > 1; i--) {
            bills.add(String.format("%02dB", i));
        }
        bills.addAll(List.of("01A", "01B", "11B"));
        assertEquals(bills, col(page, "crequirebillno"));
        // The top row is entry 10, whose inventory quantity is 10.
        assertEquals(10, ((BigDecimal) page.rows().get(0).get("invcpsqty")).intValue());
        assertEquals("最早库存齐套数量", caption(page, "invcpsqty"));
        assertEquals("短缺数量", caption(page, "cshortageqty"));
        // The recalculation date column is added only for the after entity.
        assertFalse(page.columnKeys().contains("recalcdate"));
        assertTrue(page.isVisible("countap"));
    }

    @Test
    void searchAfterReadsRecalculatedRows() {
        // Only L2's after header is recalculated, so its single sub-entry 01A is the only row,
        // with quantities 1 and 21 taken from the recalculated columns.
        PageRunner.Page page = PageRunner.open("mrp_assdetailrpt").set("f_entityname", AFTER).search();
        assertEquals(List.of("01A"), col(page, "crequirebillno"));
        Map<String, Object> row = page.rows().get(0);
        assertEquals(1, ((BigDecimal) row.get("invcpsqty")).intValue());
        assertEquals(21, ((BigDecimal) row.get("cshortageqty")).intValue());
        assertEquals("2024-03-08", String.format("%tF", row.get("recalcdate")));
        // On the after detail, the quantity columns carry the recalculated captions.
        assertEquals("重算最早库存齐套数量", caption(page, "invcpsqty"));
        assertEquals("重算短缺数量", caption(page, "cshortageqty"));
        assertTrue(page.columnKeys().contains("recalcdate"));
    }

    @Test
    void searchGivesNoRowsWithoutRunDetailOrRecalculation() {
        // Clearing the run gives the tip and no rows, not an error.
        PageRunner.Page page = PageRunner.open("mrp_assdetailrpt").set("f_lognumber", null).search();
        assertEquals(List.of(NOT_CHOSEN), page.notifications("tip"));
        assertTrue(page.rows().isEmpty());
        // L1: before header without entries, after rows not recalculated
        page.set("f_lognumber", L1).search();
        assertTrue(page.rows().isEmpty());
        page.set("f_entityname", AFTER).search();
        assertTrue(page.rows().isEmpty());
    }

    @Test
    void everyFilterNarrowsEntriesAndSubEntries() {
        // Each value matches entry 1 only at entry level: org O2, material M2, operator P2 and
        // source bill SO01. Single-select and multi-select fields behave alike.
        Object[][] entryFilters = { { "f_requireorg", 10000000002L }, { "f_material", M2 }, { "f_materialmul", M2 },
                { "f_operator", 10000000022L }, { "f_operatormul", 10000000022L }, { "f_reqsourcebillno", "SO01" } };
        // Each value matches only the A sub-entry; entry 1's B sub-entry (01B) shares the entry
        // but none of these fields.
        Object[][] subFilters = { { "f_supplyeenumstype", "S2" }, { "f_shortagetype", "T2" }, { "f_cpstype", "K2" },
                { "f_childmaterial", M2 }, { "f_childmaterialmul", M2 }, { "f_replacedata", 10000000031L },
                { "f_replacedatamul", 10000000031L }, { "f_creqsourcebillno", "CR2" }, { "f_toprequireorg", 10000000002L },
                { "f_topmaterial", M2 } };
        for (Object[] f : entryFilters) {
            PageRunner.Page page = PageRunner.open("mrp_assdetailrpt").set((String) f[0], f[1]).search();
            // The filter key is passed as the message, so a failure names the field.
            assertEquals(List.of("01A", "01B"), col(page, "crequirebillno"), (String) f[0]);
        }
        for (Object[] f : subFilters) {
            PageRunner.Page page = PageRunner.open("mrp_assdetailrpt").set((String) f[0], f[1]).search();
            assertEquals(List.of("01A"), col(page, "crequirebillno"), (String) f[0]);
        }
    }

    @Test
    void countLabelCountsSubEntriesUnderTheFilters() {
        PageRunner.Page page = PageRunner.open("mrp_assdetailrpt").set("f_material", M2).search();
        // A search shows only the link that computes the count; the count itself waits for a
        // click.
        assertTrue(page.isVisible("calcamountlab"));
        assertFalse(page.isVisible("amountlab"));
        assertTrue(page.click("calcamountlab"));
        // With M2 the count is entry 1's two sub-entries, the same rows the search shows.
        assertEquals("共2条", page.controlData("amountlab"));
        assertTrue(page.isVisible("amountlab"));
        assertFalse(page.isVisible("calcamountlab"));
        // the after detail of a run that was not recalculated counts nothing
        page.set("f_material", null).set("f_lognumber", L1).set("f_entityname", AFTER).search().click("calcamountlab");
        assertEquals("共0条", page.controlData("amountlab"));
    }

    @Test
    void recaculateEnabledOnlyForAfterEntityAndNewestRunOfPlan() {
        PageRunner.Page page = PageRunner.open("mrp_assdetailrpt");
        // Opened on the before entity, the operation stays disabled even for the newest run.
        assertFalse(page.isEnabled("recaculate"));
        page.set("f_entityname", AFTER);
        assertTrue(page.isEnabled("recaculate"));
        // L1 is not the newest run of plan PL, so changing the run alone disables the operation
        // again.
        page.set("f_lognumber", L1);
        assertFalse(page.isEnabled("recaculate"));
        page.set("f_lognumber", L2);
        assertTrue(page.isEnabled("recaculate"));
        page.set("f_entityname", "mrp_materialdetail_before");
        assertFalse(page.isEnabled("recaculate"));
    }

    private static PageRunner.Page afterPage() {
        return PageRunner.open("mrp_assdetailrpt").set("f_entityname", AFTER);
    }

    private static void assertRecalculated(PageRunner.Page page) {
        // The new log is looked up by number RC007: code rule prefix RC, serial length 3 and next
        // serial 7 give RC followed by 007.
        DynamicObject log = QueryServiceHelper.queryOne("mrp_assmaterial_log", "id,srcnumber,calculatestatus,isrecalc,runtype,"
                + "createorg,useorg,plantype,plangram,programnumber,creator,operatmodekey,iskeypart,clearstatus",
                new QFilter("number", "=", "RC007").toArray());
        assertEquals("L2", log.getString("srcnumber"));
        assertEquals("A", log.getString("calculatestatus")); // saved as D, finished by the engine
        // In BASE iskeypart is TRUE only on L2, so this shows it is carried over from the source
        // run.
        assertTrue(log.getBoolean("isrecalc") && log.getBoolean("iskeypart"));
        // plangram is PLAN, the business plan from the app parameter, not L2's plan 10000000041;
        // creator is the user from setUp, and operatmodekey is the report's form id.
        assertEquals("ASS|10000000001|10000000001|ASS|" + PLAN + "|ASS-PRESET|10000000091|mrp_assdetailrpt|A",
                String.join("|", List.of("runtype", "createorg", "useorg", "plantype", "plangram", "programnumber", "creator",
                        "operatmodekey", "clearstatus").stream().map(k -> String.valueOf(log.get(k))).toList()));
        // Exactly one form is shown, the new log bill opened for editing by its id.
        assertEquals(1, page.shownForms().size());
        BillShowParameter shown = (BillShowParameter) page.shownForms().get(0);
        assertEquals("mrp_assmaterial_log", shown.getFormId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(log.getLong("id"), ((Number) shown.getPkId()).longValue());
        PageRunner.Page logPage = page.openShown(0);
        assertEquals("RC007|L2|A", logPage.get("number") + "|" + logPage.get("srcnumber") + "|" + logPage.get("calculatestatus"));
        // No lock is left on the plan once the recalculation has finished.
        assertNull(MutexFactory.createDataMutex().getLockInfo(PLAN, "mmc.mrp", "mrp_materialplan"));
    }

    @Test
    void recaculateSavesRecalcLogRunsEngineAndOpensIt() {
        // With no after header marked recalculated, the operation runs without asking.
        Database.runScript("UPDATE t_mrp_materialdetail_after SET fisrecalc = FALSE;");
        // a lock left on the plan by a recalculation that broke off is released first
        MutexFactory.createDataMutex().require(PLAN, "mrp_materialplan", "edit");
        PageRunner.Page page = afterPage();
        assertTrue(page.operate("recaculate"));
        assertRecalculated(page);
    }

    @Test
    void recaculateOfRecalculatedRunAsksFirst() {
        PageRunner.Page page = afterPage();
        // L2's after header is recalculated in BASE, so the first operate stops at a confirmation
        // and returns false.
        int logs = logCount();
        assertFalse(page.operate("recaculate"));
        assertEquals("此版本数据已齐套重算过，是否重新计算？", page.confirmMessage());
        page.answerConfirm(MessageBoxResult.No);
        // Answering No saves nothing and does not use up a serial, since the later Yes still
        // yields RC007.
        assertEquals(logs, logCount());
        page.operate("recaculate");
        page.answerConfirm(MessageBoxResult.Yes);
        assertRecalculated(page);
    }

    @Test
    void recaculateRefusedWithTip() {
        // a recalculation of L2 still running
        Database.runScript("INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fsrcnumber) VALUES (10000000055, 'RC001', 'ASS', 'D', 'L2');");
        MutexFactory.createDataMutex().require(PLAN, "mrp_materialplan", "edit");
        refused(afterPage(), "该运算号正在重算齐套，请等待运算结束或终止运算后再进行计算。");
        // The refusal leaves this test's lock in place; tearDown removes it.
        assertNotNull(MutexFactory.createDataMutex().getLockInfo(PLAN, "mmc.mrp", "mrp_materialplan"));
        // no recalculation plan for the run's org
        Database.runScript("DELETE FROM t_mrp_assmaterial_log WHERE fid = 10000000055;\nDELETE FROM t_bos_appparam;");
        refused(afterPage(), "请在“系统参数>制造云>物料需求计划”下维护重算齐套业务方案设置。");
        // no run chosen (none to preselect)
        Database.runScript("DELETE FROM t_mrp_assmaterial_log;");
        refused(PageRunner.open("mrp_assdetailrpt"), NOT_CHOSEN);
    }

    private static void refused(PageRunner.Page page, String tip) {
        // Shared check for a refusal: operate returns false, exactly one tip with the given text,
        // no confirmation and no new log.
        int logs = logCount();
        assertFalse(page.operate("recaculate"));
        assertEquals(List.of(tip), page.notifications("tip"));
        assertNull(page.confirmMessage());
        assertEquals(logs, logCount());
    }

    @Test
    void recaculateWithoutCodeRuleSavesNothing() {
        // With fisrecalc cleared no confirmation intervenes, so the missing code rule is what
        // stops the save.
        Database.runScript("UPDATE t_mrp_materialdetail_after SET fisrecalc = FALSE;\nDELETE FROM t_bos_coderule;");
        PageRunner.Page page = afterPage();
        int logs = logCount();
        page.operate("recaculate");
        assertEquals(List.of("运算日志编码规则不存在。"), page.notifications("tip"));
        assertEquals(logs, logCount());
        // No log is saved and no form is opened when no number can be generated.
        assertTrue(page.shownForms().isEmpty());
    }
}
