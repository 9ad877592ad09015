/*
 * Runs the material supply assessment report against seeded orgs, materials, a plan outlook, runs,
 * MPS schemes and calc logs, adding entries per test with entry(). Opened with a parent MPS query
 * page id, the report either copies the parent's filters and queues an auto search callback, or
 * leaves one local storage message naming the first missing item. Opened alone, it preselects the
 * newest finished run. Tests then check period columns and sums, ranking of rows by product group,
 * the only-shortage filter and the statistic cards.
 */
package kd.mmc.mrp.report.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.form.FormShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.runner.PageRunner;
import kd.bos.runner.PageRunner.Page;

/** Material supply assessment report: opening from an MPS page, the search and the statistic cards. */
class MPSSupplyAssRptTest {

    // orgs O1 ..01, O2 ..02; materials P1 ..11, P2 ..12, M1 ..21, M2 ..22, M3 ..23; outlook ..31 (plan date
    // 2024-03-04: 03-04, 03-05 by end, 03-06~03-10 by total, two weeks by end); runs R1 (A), R2 (A, older),
    // R3 (D, newest); R1's result ..51; schemes S0 (no assessment), S1; calc logs C0 (no run), C1 -> R3, C2 -> R1.
    private static final String BASE = """
            INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (10000000001, 'O1', 'Org 1'), (10000000002, 'O2', 'Org 2');
            INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (10000000011, 'P1', 'Product 1'), (10000000012, 'P2', 'Product 2'),
             (10000000021, 'M1', 'Material 1'), (10000000022, 'M2', 'Material 2'), (10000000023, 'M3', 'Material 3');
            INSERT INTO t_mpscmm_planoutlook (fid, fnumber, fname) VALUES (10000000031, 'OL', 'OL');
            INSERT INTO t_mpscmm_planoutlook_entry (fentryid, fid, fseq, fperiodtype, fperiodcount, fshowtype) VALUES
             (10000000032, 10000000031, 1, 'D', 2, 'B'), (10000000033, 10000000031, 2, 'W', 1, 'A'),
             (10000000034, 10000000031, 3, 'W', 2, 'B');
            INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fcalculatestatus, fcreatetime) VALUES
             (10000000041, 'R1', 'A', '2024-03-04 09:00:00'), (10000000042, 'R2', 'A', '2024-03-01 09:00:00'),
             (10000000043, 'R3', 'D', '2024-03-05 09:00:00');
            INSERT INTO t_mrp_mpssupplyass (fid, frunlog) VALUES (10000000051, 10000000041);
            INSERT INTO t_mpscmm_mpsplanscheme (fid, fnumber, fissupply_assessment) VALUES
             (10000000061, 'S0', FALSE), (10000000062, 'S1', TRUE);
            INSERT INTO t_mpscmm_mpscalclog (fid, fnumber, fsupply_asslog) VALUES (10000000071, 'C0', NULL),
             (10000000072, 'C1', 10000000043), (10000000073, 'C2', 10000000041);
            """;
    private static final long O1 = 10000000001L, O2 = 10000000002L, P1 = 10000000011L, P2 = 10000000012L,
            M1 = 10000000021L, M2 = 10000000022L, M3 = 10000000023L, OUTLOOK = 10000000031L, R1 = 10000000041L;
    // one entry whose days cover the period rules
    private static final String DAYS = "[[2,\"2024-03-05\",10,4,-6],[3,\"2024-03-06\",5,8,-3],[5,\"2024-03-08\",0,2,-1],"
            + "[9,\"2024-03-12\",4,0,-5],[8,\"2024-03-11\",0,0,-1]]";

    private final List<Page> pages = new ArrayList<>();

    @BeforeEach
    void setUp() {
        Database.reset();
        Database.runScript(BASE);
    }

    @AfterEach
    void closePages() {
        pages.forEach(Page::close);
    }

    /**
     * Adds one entry under result 51 (run R1) for a product with its demand org and a material
     * with its org. days is the daily JSON.
     */
    private static void entry(long id, long product, long porg, long material, long org, String days) {
        Database.runScript(String.format("INSERT INTO t_mrp_mpssupplyass_entry (fentryid, fid, fproduct, fprequireorg, "
                + "fmaterial, frequireorg, fmaterialattr, fdailydata_tag) VALUES (%d, 10000000051, %d, %d, %d, %d, '10070', '%s');",
                id, product, porg, material, org, days));
    }

    /**
     * parentpageid ties the report to an open MPS query page whose filters it reads.
     */
    private Page open(String formId, String parentPageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (parentPageId != null) {
            p.setCustomParam("parentpageid", parentPageId);
        }
        Page page = PageRunner.open(p);
        pages.add(page);
        return page;
    }

    private Page parent(long scheme, long calcLog) {
        return open("mpscmm_mpsplanquery", null).set("mpsschemefilter", scheme).set("mpscalclogfilter", calcLog)
                .set("outlookfilter", OUTLOOK).set("datefilter", "2024-03-04");
    }

    /**
     * Report opened alone with run, outlook and plan date set, ready to search.
     */
    private Page report() {
        return open("mrp_mpssupplyassrpt", null).set("f_runlog", R1).set("f_outlook", OUTLOOK).set("f_plandate", "2024-03-04");
    }

    /** The message the report page opened from the parent left in the client's local storage; no search queued. */
    private String drawerMessage(Page parent) {
        // Opening from a parent with something missing yields exactly one client call:
        // setClientLocalStorage under mps_drawer_result, with the message as its third argument.
        List<Object[]> calls = open("mrp_mpssupplyassrpt", parent.pageId()).clientCalls();
        assertEquals(1, calls.size());
        assertEquals(Arrays.asList("setClientLocalStorage", "mps_drawer_result"), Arrays.asList(calls.get(0)).subList(0, 2));
        return (String) calls.get(0)[2];
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        List<Object> values = new ArrayList<>();
        // Decimals become doubles so the lists compare with double literals; ids and texts pass
        // through unchanged.
        rows.forEach(r -> values.add(r.get(key) instanceof BigDecimal ? ((BigDecimal) r.get(key)).doubleValue() : r.get(key)));
        return values;
    }

    private static List<Object> periods(Map<String, Object> row) {
        List<Object> values = new ArrayList<>();
        for (String key : new String[] {"total", "period_1", "period_2", "period_3", "period_4", "period_5"}) {
            values.add(((BigDecimal) row.get(key)).doubleValue());
        }
        return values;
    }

    @Test
    void openFromParentSetsFiltersAndSearchesOpenedAlonePicksNewestFinishedRun() {
        entry(10000000101L, P1, O1, M1, O1, DAYS);
        // S1 has supply assessment on and C2 points to R1, so the report takes R1, the outlook and
        // the date from the parent.
        Page page = open("mrp_mpssupplyassrpt", parent(10000000062L, 10000000073L).pageId());
        assertEquals(R1, ((DynamicObject) page.get("f_runlog")).getLong("id"));
        assertEquals(OUTLOOK, ((DynamicObject) page.get("f_outlook")).getLong("id"));
        assertEquals("2024-03-04", new SimpleDateFormat("yyyy-MM-dd").format(page.get("f_plandate")));
        for (String key : new String[] {"f_runlog", "f_outlook", "f_plandate", "reportfilterap", "statisticinfoap"}) {
            assertFalse(page.isVisible(key), key);
        }
        // Rather than searching at once, the report queues one client callback, and rows appear
        // only after it fires.
        Object[] call = page.clientCalls().get(0);
        assertEquals(1, page.clientCalls().size());
        assertEquals("addClientCallBack", call[1]);
        assertEquals("autoSearchCallback", ((Map<?, ?>) call[2]).get("name"));
        assertTrue(page.rows().isEmpty());
        page.clientCallBack("autoSearchCallback");
        assertEquals(Arrays.asList("A", "B", "C"), column(page.rows(), "type"));

        // Alone, R1 is picked: R3 is newer but unfinished, and R2 is older. There is no outlook,
        // no callback and no rows.
        Page alone = open("mrp_mpssupplyassrpt", null);
        assertEquals(R1, ((DynamicObject) alone.get("f_runlog")).getLong("id"));
        assertNull(alone.get("f_outlook"));
        assertTrue(alone.clientCalls().isEmpty());
        assertTrue(alone.rows().isEmpty());
    }

    @Test
    void openFromParentReportsTheFirstMissingItemInOrder() {
        Page parent = open("mpscmm_mpsplanquery", null);
        // Each step fills one more parent filter, so each message names the first item still
        // missing: scheme, calc log, outlook, date. After those, S0 lacks supply assessment and C0
        // has no run.
        assertEquals("请先选择MPS计划方案。", drawerMessage(parent));
        parent.set("mpsschemefilter", 10000000061L);
        assertEquals("请先选择MPS计划运算号。", drawerMessage(parent));
        parent.set("mpscalclogfilter", 10000000071L);
        assertEquals("请先选择计划展示期。", drawerMessage(parent));
        parent.set("outlookfilter", OUTLOOK);
        assertEquals("请先选择计划日期。", drawerMessage(parent));
        parent.set("datefilter", "2024-03-04");
        assertEquals("MPS计划方案未设置物料供应评估，请先进行设置。", drawerMessage(parent));
        parent.set("mpsschemefilter", 10000000062L);
        String noRun = "未找到物料评估方案对应的运算记录，请先点击物料供应评估重算。";
        assertEquals(noRun, drawerMessage(parent));
        // C1 points to R3, whose status D is reported as still running.
        parent.set("mpscalclogfilter", 10000000072L);
        assertEquals("物料供应评估运算（R3）尚未正常结束（当前状态：运算中），请稍后查看或重新运算。", drawerMessage(parent));
        // the parent still holds run R1 after it was deleted
        parent.set("mpscalclogfilter", 10000000073L);
        // With the run row deleted, the lookup finds nothing and falls back to the no-run message.
        Database.runScript("DELETE FROM t_mrp_assmaterial_log WHERE fid = 10000000041;");
        assertEquals(noRun, drawerMessage(parent));
    }

    @Test
    void searchNeedsRunOutlookAndDateThenShowsThreeRowsPerEntryWithPeriodColumns() {
        entry(10000000101L, P1, O1, M1, O1, DAYS);
        // With every run unfinished, the page opened alone preselects none, and each chained
        // search lacks one more item: run, outlook, date.
        Database.runScript("UPDATE t_mrp_assmaterial_log SET fcalculatestatus = 'B';");
        Page page = open("mrp_mpssupplyassrpt", null);
        page.search().set("f_runlog", R1).search().set("f_outlook", OUTLOOK).search();
        assertEquals(Arrays.asList("请先选择计划运算号。", "请先选择计划展示期。", "请先选择计划日期。"), page.notifications("tip"));
        assertTrue(page.rows().isEmpty());

        page.set("f_plandate", "2024-03-04").search();
        List<String> keys = page.columnKeys();
        assertEquals(Arrays.asList("total", "period_1", "period_2", "period_3", "period_4", "period_5"),
                keys.subList(keys.indexOf("total"), keys.size()));
        List<String> captions = new ArrayList<>();
        page.columns().subList(page.columns().size() - 5, page.columns().size()).forEach(c -> captions.add(c.getCaption().toString()));
        // Captions follow the outlook from 2024-03-04: two single days, a total period to the
        // week's end on 03-10, then two full weeks.
        assertEquals(Arrays.asList("2024-03-04", "2024-03-05", "2024-03-06~2024-03-10", "2024-03-11~2024-03-17",
                "2024-03-18~2024-03-24"), captions);
        assertEquals(Arrays.asList("A", "B", "C"), column(page.rows(), "type"));
        // Three rows per entry: A demand, B supply and C gap.
        assertEquals(Arrays.asList(P1, P1, P1), column(page.rows(), "product"));
        assertEquals(Arrays.asList(M1, M1, M1), column(page.rows(), "material"));
        assertEquals(Arrays.asList("Product 1", "Org 1", "Org 1", "Material 1"), Stream.of("productname", "prequireorgname",
                "requireorgname", "materialname").map(key -> page.rows().get(2).get(key)).toList());
        // Style rules flag negative total and period cells in C rows.
        List<String> rules = new ArrayList<>();
        for (CellStyleRule r : page.cellStyleRules()) {
            rules.add(r.getFieldKey() + ": " + r.getCondition());
        }
        assertTrue(rules.containsAll(Arrays.asList("period_1: period_1 < 0 and type = \"C\"",
                "period_5: period_5 < 0 and type = \"C\"", "total: total < 0 and type = \"C\"")), rules.toString());
        assertTrue(page.isVisible("statisticinfoap"));
    }

    @Test
    void periodsSumDemandAndSupplyTotalTypeGapIsSupplyMinusDemandOthersCarryLastShortage() {
        entry(10000000101L, P1, O1, M1, O1, DAYS);
        // Totals are demand 10 + 5 + 0 + 4 + 0 = 19 and supply 4 + 8 + 2 + 0 + 0 = 14, so the gap
        // is 14 - 19 = -5. Period 3 is a total period with demand 5, supply 8 + 2 = 10 and gap 10
        // - 5 = 5. Period 5 has no days, so A and B are 0 while C carries -5.
        List<Map<String, Object>> rows = report().search().rows();
        // periods: before any data 0, 03-05 ends at -6, 03-06~03-10 totals 10 - 5, the week ending at seq 9, then carried
        assertEquals(Arrays.asList(19.0, 0.0, 10.0, 5.0, 4.0, 0.0), periods(rows.get(0)));
        assertEquals(Arrays.asList(14.0, 0.0, 4.0, 10.0, 0.0, 0.0), periods(rows.get(1)));
        assertEquals(Arrays.asList(-5.0, 0.0, -6.0, 5.0, -5.0, -5.0), periods(rows.get(2)));
        // a by-end period after a total-type one carries the last day's shortage, seen in the total period
        Database.runScript("UPDATE t_mrp_mpssupplyass_entry SET fdailydata_tag = "
                + "'[[2,\"2024-03-05\",10,4,-6],[5,\"2024-03-08\",0,2,-1]]';");
        // Here period 3's gap is 2 - 0 = 2 and the total is 6 - 10 = -4. Periods 4 and 5 have no
        // days and take -1, the 03-08 shortage.
        assertEquals(Arrays.asList(-4.0, 0.0, -6.0, 2.0, -1.0, -1.0), periods(report().search().rows().get(2)));
    }

    @Test
    void entriesRankByProductGroupShortageOwnRowFirstThenOwnShortageAcrossBatches() {
        entry(10000000101L, P1, O1, M1, O1, "[[1,\"2024-03-04\",5,2,-3]]");
        entry(10000000102L, P1, O1, P1, O1, "[[1,\"2024-03-04\",1,0,-1]]");
        entry(10000000103L, P1, O1, M2, O1, "[[1,\"2024-03-04\",6,0,-6]]");
        entry(10000000104L, P2, O1, M3, O1, "[[1,\"2024-03-04\",0,5,5]]");
        entry(10000000105L, P2, O1, M1, O1, "[[1,\"2024-03-04\",15,0,-15]]");
        // same material as the product but another org: not the product's own row
        entry(10000000106L, P1, O1, P1, O2, "[[1,\"2024-03-04\",2,0,-2]]");
        // 96 filler entries for product M3 have no daily data, making 102 entries and 306 rows.
        // They rank after both short groups, so the last row is theirs.
        Database.runScript("INSERT INTO t_mrp_mpssupplyass_entry (fentryid, fid, fproduct, fprequireorg, fmaterial, frequireorg) "
                + "SELECT 10000001000 + X, 10000000051, 10000000023, 10000000001, 10000000022, 10000000002 FROM SYSTEM_RANGE(1, 96);");
        List<Map<String, Object>> rows = report().search().rows();
        assertEquals(306, rows.size());
        List<Object> materials = new ArrayList<>();
        List<Object> orgs = new ArrayList<>();
        // Every third row starts an entry, and the first six entries are the ones added above.
        for (int i = 0; i < 18; i += 3) {
            materials.add(rows.get(i).get("material"));
            orgs.add(rows.get(i).get("requireorg"));
        }
        // P2 group (15) before P1 (3 + 1 + 6 + 2); in P1 its own row, then 6, 3, 2
        assertEquals(Arrays.asList(M1, M3, P1, M2, M1, P1), materials);
        assertEquals(Arrays.asList(O1, O1, O1, O1, O1, O2), orgs);
        assertEquals(M3, rows.get(305).get("product"));
    }

    @Test
    void onlyShortageKeepsEntriesWithANegativeDay() {
        // M1 has a negative day; M2 has none.
        entry(10000000101L, P1, O1, M1, O1, "[[1,\"2024-03-04\",5,0,-5],[2,\"2024-03-05\",0,10,5]]");
        entry(10000000102L, P1, O1, M2, O1, "[[1,\"2024-03-04\",5,0,0]]");
        Page page = report().search();
        assertEquals(Arrays.asList(M2, M2, M2, M1, M1, M1), column(page.rows(), "material"));
        // Show data A keeps only entries with a negative day.
        page.set("f_showdata", "A").search();
        assertEquals(Arrays.asList(M1, M1, M1), column(page.rows(), "material"));
    }

    @Test
    void cardsCountProductsAndMaterialsPerOrgWithAShortDay() {
        // Only M1 under P1 is short (-3); the other entries end at 0.
        entry(10000000101L, P1, O1, M1, O1, "[[1,\"2024-03-04\",5,2,-3]]");
        entry(10000000102L, P1, O1, P1, O1, "[[1,\"2024-03-04\",1,1,0]]");
        entry(10000000103L, P2, O1, M1, O1, "[[1,\"2024-03-04\",1,1,0]]");
        entry(10000000104L, P2, O1, M3, O1, "[[1,\"2024-03-04\",5,0,0]]");
        Page page = report().search();
        JSONArray cards = ((JSONObject) page.controlData("mpsassstatistic")).getJSONArray("cards");
        JSONObject mps = cards.getJSONObject(0), mat = cards.getJSONObject(1);
        assertEquals("mpskittingcard", mps.getString("id"));
        // P1 is short through its M1 entry and P2 is not, so 1 of 2 shows as 50% with segments 1
        // and 1.
        assertEquals("共2个MPS件 | 50%", mps.getString("totalText"));
        assertEquals(Arrays.asList(1, 1), segmentValues(mps));
        assertEquals("1个MPS件短缺", mps.getJSONObject("alert").getString("message"));
        assertEquals("matsatisfycard", mat.getString("id"));
        // Child materials are counted per material and org: M1, P1 and M3, all in O1. M1 is short
        // in one entry, so 2 of 3 satisfied shows as 66%, cut rather than rounded, with segments 2
        // and 1.
        assertEquals("共3个子项物料 | 66%", mat.getString("totalText"));
        assertEquals(Arrays.asList(2, 1), segmentValues(mat));
        assertEquals("1个物料不满足", mat.getJSONObject("alert").getString("message"));

        // Filtering on P2 leaves one product that is not short, so 100% and no alert.
        page.set("f_product", P2).search();
        mps = ((JSONObject) page.controlData("mpsassstatistic")).getJSONArray("cards").getJSONObject(0);
        assertEquals("共1个MPS件 | 100%", mps.getString("totalText"));
        assertNull(mps.get("alert"));
    }

    private static List<Integer> segmentValues(JSONObject card) {
        List<Integer> values = new ArrayList<>();
        card.getJSONArray("segments").forEach(s -> values.add(((JSONObject) s).getInteger("value")));
        return values;
    }
}
