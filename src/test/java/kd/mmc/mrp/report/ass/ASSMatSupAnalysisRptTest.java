/*
 * Drives the mrp_matsupanalysisrpt report through PageRunner. It checks the report's defaults and
 * period combos, the three rows it shows for each analysis entry, its period, attribute and other
 * filters, the statistic ring and cards, and its refusals and read errors. setUp runs under org O1
 * and loads three run logs, of which L1 is the one preselected; L2 is newer but has status B. L1's
 * entries store period data as JSON arrays of period number, start, demand, supply, cumulative gap
 * and (except in daily data) end. The helpers read the rows as A/B/C triples, so each test can
 * compare just the material ids shown.
 */
package kd.mmc.mrp.report.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportView;
import kd.bos.runner.PageRunner;

/** Supply and demand analysis report (mrp_matsupanalysisrpt); plan date Wed 2024-03-06: W1 = 03-04, M1 = 03-01. */
class ASSMatSupAnalysisRptTest {

    /**
     * O1 and O2 are the two requiring orgs; RUN is L1, the run preselected on open.
     */
    private static final long O1 = 10000000001L, O2 = 10000000002L, RUN = 10000000301L;
    /**
     * Card selection payload that picks only the collstatistic card, which covers the 10050
     * entries.
     */
    private static final String COLL_CARD = "[{\"selectedIds\":[\"collstatistic\"]}]";

    /**
     * Org that was current before setUp, restored in tearDown.
     */
    private long savedOrg;

    @BeforeEach
    void setUp() {
        Database.reset();
        savedOrg = RequestContext.get().getOrgId();
        // The default requiring org on open comes from this current org.
        RequestContext.get().setOrgId(O1);
        // Entry 504 belongs to O2 and entry 506 to L0's analysis, so default searches never show
        // them; materials 104 and 105 have no material rows.
        Database.runScript("""
                INSERT INTO t_bos_org (fid, fnumber) VALUES (10000000001, 'O1'), (10000000002, 'O2');
                INSERT INTO t_bd_configuredcode (fid, fnumber) VALUES (10000000201, 'C1'), (10000000202, 'C2');
                INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (10000000101, 'M1', 'Material 1'), (10000000102, 'M2', NULL), (10000000103, 'M3', NULL);
                INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fcalculatestatus, fcreatetime, fplandate) VALUES
                (10000000301, 'L1', 'A', '2024-03-06 08:00:00', '2024-03-06 00:00:00'),
                (10000000302, 'L0', 'A', '2024-03-01 08:00:00', '2024-03-01 00:00:00'),
                (10000000303, 'L2', 'B', '2024-03-07 08:00:00', '2024-03-07 00:00:00');
                INSERT INTO t_mrp_matsupanalysis (fid, frunlog) VALUES (10000000401, 10000000301), (10000000402, 10000000302);
                INSERT INTO t_mrp_matsupanalysis_entry (fentryid, fid, fseq, freqorg, fmaterial, fconfiguredcode, fmaterialattr,
                fweeklydata_tag, fdailydata_tag, fmonthlydata_tag) VALUES
                (10000000501, 10000000401, 1, 10000000001, 10000000101, 10000000201, '10070',
                 '[[1,"2024-03-04",10,8,-2,"2024-03-10"],[3,"2024-03-18",0,5,3,"2024-03-24"]]',
                 '[[2,"2024-03-07",10,8,-2]]', '[[1,"2024-03-01",10,13,3,"2024-03-31"]]'),
                (10000000502, 10000000401, 2, 10000000001, 10000000102, NULL, '10050',
                 '[[2,"2024-03-11",5,5,0,"2024-03-17"],[60,"2025-04-21",4,0,-4,"2025-04-27"]]', NULL, NULL),
                (10000000503, 10000000401, 3, 10000000001, 10000000103, 10000000202, '10050',
                 '[[5,"2024-04-01",6,5,-1,"2024-04-07"]]', NULL, NULL),
                (10000000504, 10000000401, 4, 10000000002, 10000000104, NULL, '10070', '[[1,"2024-03-04",3,1,-2,"2024-03-10"]]', NULL, NULL),
                (10000000505, 10000000401, 5, 10000000001, 10000000105, NULL, '10070', '[[1,"2024-03-04",1,1,0,"2024-03-10"]]', NULL, NULL),
                (10000000506, 10000000402, 1, 10000000001, 10000000101, NULL, '10070', '[[1,"2024-02-26",9,0,-9,"2024-03-03"]]', NULL, NULL);
                """);
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setOrgId(savedOrg);
    }

    /** Material ids of the entries shown (one per A/B/C triple), checking the triples' order. */
    private static List<Object> entries(PageRunner.Page page) {
        List<Object> materials = new ArrayList<>();
        List<Map<String, Object>> rows = page.rows();
        for (int i = 0; i < rows.size(); i++) {
            // Rows must come as A, B, C for each entry, each triple sharing the material of its
            // first row; i - i % 3 is the index of that first row.
            assertEquals("ABC".substring(i % 3, i % 3 + 1), rows.get(i).get("type"));
            assertEquals(rows.get(i - i % 3).get("material"), rows.get(i).get("material"));
            if (i % 3 == 0) {
                // One material id per triple, in display order.
                materials.add(rows.get(i).get("material"));
            }
        }
        return materials;
    }

    private static List<Object> ids(long... ids) {
        List<Object> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    private static int num(PageRunner.Page page, int row, String key) {
        // row is 1-based; intValueExact fails the test on a fractional value.
        return ((BigDecimal) page.rows().get(row - 1).get(key)).intValueExact();
    }

    private static String caption(PageRunner.Page page, String key) {
        // Only the leaf columns returned by ReportView.leaves are searched; the result is null
        // when no column has the key.
        for (AbstractReportColumn c : ReportView.leaves(page.columns())) {
            if (c.getFieldKey().equals(key)) {
                return c.getCaption().toString();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void assertCombos(PageRunner.Page page, String type, int count, String end) {
        // The start and end combos both list type+1 to type+count, so both are checked.
        for (String key : new String[]{"f_periodstart", "f_periodend"}) {
            List<ComboItem> items = (List<ComboItem>) page.controlData(key);
            assertEquals(count, items.size());
            assertEquals(type + "1", items.get(0).getValue());
            assertEquals(type + count, items.get(count - 1).getValue());
        }
        assertEquals(type + "1", page.get("f_periodstart"));
        assertEquals(end, page.get("f_periodend"));
    }

    private static JSONObject card(PageRunner.Page page, int index) {
        // Index 0 is the purstatistic card and index 1 the collstatistic card in these tests.
        return ((JSONObject) page.controlData("matattrstatistic")).getJSONArray("cards").getJSONObject(index);
    }

    @Test
    void openSetsDefaultsAndPeriodTypeRebuildsCombos() {
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt");
        assertEquals(O1, ((DynamicObject) page.get("f_requireorg")).getPkValue());
        assertEquals(RUN, ((DynamicObject) page.get("f_runlog")).getPkValue());
        assertEquals("W", page.get("f_periodtype"));
        assertEquals("A", page.get("f_showdata"));
        // Weekly combos run from W1 to W105, with the end defaulting to W52. Changing the type
        // rebuilds both combos and resets the range: 365 days ending at D182, or 24 months ending
        // at M12.
        assertCombos(page, "W", 105, "W52");
        // The statistic panel stays hidden until a search has run.
        assertFalse(page.isVisible("statisticinfoap"));
        page.set("f_periodtype", "D");
        assertCombos(page, "D", 365, "D182");
        page.set("f_periodtype", "M");
        assertCombos(page, "M", 24, "M12");
    }

    @Test
    void searchGivesDemandSupplyGapRowsPerShortEntry() {
        // Show data A keeps only O1 entries whose gap goes negative within W1 to W52: M1 (−2 in
        // W1) and M3 (−1 in W5). M2's −4 falls in W60, and entry 505 never drops below 0.
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt").search();
        assertEquals(ids(10000000101L, 10000000103L), entries(page));
        // Row totals: A sums demand, 10 + 0 = 10; B sums supply, 8 + 5 = 13. C's total of 3 equals
        // supply minus demand (13 − 10), not the sum of the gaps shown (−2 + 3 = 1).
        assertEquals(10, num(page, 1, "total"));
        assertEquals(13, num(page, 2, "total"));
        assertEquals(-2, num(page, 3, "period_1"));
        // M1 has no W2 data, so that gap cell is 0.
        assertEquals(0, num(page, 3, "period_2"));
        assertEquals(3, num(page, 3, "period_3"));
        assertEquals(3, num(page, 3, "total"));
        // Row 4 is the A row of the second entry, M3.
        assertEquals("10050", page.rows().get(3).get("materialattr"));
        assertEquals("Material 1", page.rows().get(2).get("materialname"));
        List<String> keys = page.columnKeys();
        // Seven fixed columns plus one for each week from W1 to W52.
        assertEquals(7 + 52, keys.size());
        assertEquals("period_52", keys.get(keys.size() - 1));
        // A caption joins the period code and its start date as yy/MM/dd.
        assertEquals("W1_24/03/04", caption(page, "period_1"));
        assertEquals("W52_25/02/24", caption(page, "period_52"));
        // One style rule per period column plus one for the total, each marking negative values on
        // C rows only.
        assertEquals(53, page.cellStyleRules().size());
        assertEquals("period_1 < 0 and type = \"C\"", page.cellStyleRules().get(0).getCondition());
        assertEquals("total < 0 and type = \"C\"", page.cellStyleRules().get(52).getCondition());
        assertTrue(page.noMerges(1).contains("material"));
        assertTrue(page.noMerges(2).isEmpty());
        assertTrue(page.isVisible("statisticinfoap"));
    }

    @Test
    void cardsGetTotalsAndCardClickSearchesThatAttributeOnly() {
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt").search();
        // The ring title counts the four O1 entries; its center value and second slice count the
        // two short ones.
        JSONObject ring = (JSONObject) page.controlData("totalstatistic");
        assertEquals("共4种物料", ring.getString("title"));
        assertEquals(2, ring.getIntValue("centerValue"));
        JSONArray slices = ring.getJSONArray("data");
        assertEquals(2, slices.getJSONObject(1).getIntValue("value"));
        for (int i = 0; i < 2; i++) {
            // The cards split the same entries by attribute: purstatistic covers 10070 (501 and
            // 505, one short) and collstatistic covers 10050 (502 and 503, one short).
            assertEquals(i == 0 ? "purstatistic" : "collstatistic", card(page, i).getString("id"));
            assertEquals("共2种物料", card(page, i).getString("totalText"));
            assertEquals(1, card(page, i).getJSONArray("segments").getJSONObject(1).getIntValue("value"));
            assertEquals(i == 0 ? "1种外购件不满足" : "1种内协件不满足", card(page, i).getJSONObject("alert").getString("message"));
        }
        Object cards = page.controlData("matattrstatistic");
        // Selecting a card narrows the rows to 10050 entries without rebuilding the card data,
        // which stays the same object.
        page.customEvent("matattrstatistic", "onCardSelectChange", COLL_CARD);
        assertEquals(ids(10000000103L), entries(page));
        assertSame(cards, page.controlData("matattrstatistic"));
        // An empty selection brings back every short entry.
        page.customEvent("matattrstatistic", "onCardSelectChange", "[{\"selectedIds\":[]}]");
        assertEquals(ids(10000000101L, 10000000103L), entries(page));
        assertSame(cards, page.controlData("matattrstatistic"));
        // A new search does rebuild the card data.
        page.search();
        assertEquals(ids(10000000101L, 10000000103L), entries(page));
        assertNotSame(cards, page.controlData("matattrstatistic"));
        assertTrue(page.notifications().isEmpty());
    }

    @Test
    void periodTypePicksItsDataAndCaptions() {
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt");
        // Only M1 has daily data, at D2, so the range D2 to D3 shows M1 alone, with two period
        // columns after the seven fixed ones.
        page.set("f_periodtype", "D").set("f_periodstart", "D2").set("f_periodend", "D3").search();
        assertEquals(ids(10000000101L), entries(page));
        assertEquals(List.of("period_2", "period_3"), page.columnKeys().subList(7, 9));
        // D1 is the plan date, so D2 is the next day.
        assertEquals("D2_24/03/07", caption(page, "period_2"));
        assertEquals("D3_24/03/08", caption(page, "period_3"));
        assertEquals(-2, num(page, 3, "period_2"));
        // Monthly with show data B shows every O1 entry of L1, short or not; entries without
        // monthly data get zero totals, as row 5 (M2's B row) shows.
        page.set("f_periodtype", "M").set("f_periodend", "M2").set("f_showdata", "B").search();
        assertEquals(ids(10000000101L, 10000000102L, 10000000103L, 10000000105L), entries(page));
        // M1 is the month of the plan date.
        assertEquals("M1_24/03/01", caption(page, "period_1"));
        assertEquals("M2_24/04/01", caption(page, "period_2"));
        // Row 2 is M1's B row, carrying monthly supply 13.
        assertEquals(13, num(page, 2, "period_1"));
        assertEquals(0, num(page, 5, "total"));
    }

    @Test
    void onlyShortageLooksAtPeriodsInRange() {
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt");
        // Range W2 to W60 drops M1's only shortage (W1) and brings in M2's −4 in W60; the range
        // may reach past the default W52.
        page.set("f_periodstart", "W2").set("f_periodend", "W60").search();
        assertEquals(ids(10000000102L, 10000000103L), entries(page));
        assertEquals("W60_25/04/21", caption(page, "period_60"));
        assertEquals(-4, num(page, 3, "total"));
        // Both 10050 entries are now short.
        assertEquals(2, card(page, 1).getJSONArray("segments").getJSONObject(1).getIntValue("value"));
        page.set("f_periodstart", "W1").set("f_periodend", "W52").set("f_showdata", "B").search();
        assertEquals(ids(10000000101L, 10000000102L, 10000000103L, 10000000105L), entries(page));
        // Row 6 is M2's C row: demand 5 and supply 5 within W1 to W52 leave a total of 0.
        assertEquals(0, num(page, 6, "total"));
    }

    @Test
    void filtersNarrowTheEntriesAndTheCards() {
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt").set("f_showdata", "B");
        // f_material takes comma-separated ids.
        page.set("f_material", "10000000101,10000000102").search();
        assertEquals(ids(10000000101L, 10000000102L), entries(page));
        page.set("f_material", null).set("f_configuredcode", "10000000202").search();
        assertEquals(ids(10000000103L), entries(page));
        page.set("f_configuredcode", null).set("f_materialattr", "10050").search();
        assertEquals(ids(10000000102L, 10000000103L), entries(page));
        // Filters narrow the ring and cards too: two 10050 materials, and none for the 10070 card.
        assertEquals("共2种物料", ((JSONObject) page.controlData("totalstatistic")).getString("title"));
        assertEquals("共0种物料", card(page, 0).getString("totalText"));
        // An empty attribute clears that filter; O2 shows entry 504 even though material 104 has
        // no material row.
        page.set("f_materialattr", "").set("f_requireorg", O2).search();
        assertEquals(ids(10000000104L), entries(page));
        // Without an org filter all five L1 entries are shown; 506 belongs to L0 and stays out.
        page.set("f_requireorg", null).search();
        assertEquals(ids(10000000101L, 10000000102L, 10000000103L, 10000000104L, 10000000105L), entries(page));
    }

    @Test
    void searchIsRefusedWithoutRunOrWithStartNotBeforeEnd() {
        // With org 0 and no run of status A, nothing is preselected.
        RequestContext.get().setOrgId(0L);
        Database.runScript("UPDATE t_mrp_assmaterial_log SET fcalculatestatus = 'B';");
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt");
        assertNull(page.get("f_requireorg"));
        assertNull(page.get("f_runlog"));
        page.search();
        assertEquals(List.of("请先选择计划运算号。"), page.notifications("tip"));
        // An equal start and end is refused just as an end before the start is, each search giving
        // its own tip.
        page.set("f_runlog", RUN).set("f_periodstart", "W10").set("f_periodend", "W10").search();
        page.set("f_periodend", "W5").search();
        assertEquals(2, page.notifications("tip").stream().filter(m -> m.startsWith("开始周期必须小于结束周期")).count());
        // Refused searches show no rows and keep the panel hidden.
        assertTrue(page.rows().isEmpty());
        assertFalse(page.isVisible("statisticinfoap"));
    }

    @Test
    void badPeriodTextAndUnreadableDataGiveErrors() {
        // A period code that cannot be parsed gives the range error.
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt").set("f_periodstart", "Wx").search();
        assertEquals(List.of("周期范围解析异常，请检查开始周期和结束周期设置。"), page.notifications("error"));
        // Each text is unreadable in its own way: not JSON, a weekly item without its end, a date
        // in another format, and a non-numeric quantity.
        String[] bad = {"not json", "[[1,\"2024-03-04\",1,1,0]]", "[[1,\"2024/03/04\",1,1,0,\"2024-03-10\"]]",
            "[[1,\"2024-03-04\",\"x\",1,0,\"2024-03-10\"]]"};
        page.set("f_periodstart", "W1");
        for (String text : bad) {
            // Only entry 505 is broken, and each search reports one unpack error for it.
            Database.runScript("UPDATE t_mrp_matsupanalysis_entry SET fweeklydata_tag = '" + text + "' WHERE fentryid = 10000000505;");
            page.search();
        }
        assertEquals(bad.length, page.notifications("error").stream().filter("数据解压异常，建议重新运算。"::equals).count());
    }

    @Test
    void entriesGoToTheQueryInBatchesOfHundred() {
        // Adds 101 entries with gap −1 in W1 to L1's analysis, making 103 short entries in all.
        Database.runScript("INSERT INTO t_mrp_matsupanalysis_entry (fentryid, fid, fseq, freqorg, fmaterialattr, fweeklydata_tag)"
                + " SELECT 10000001000 + X, 10000000401, X, 10000000001, '10070', '[[1,\"2024-03-04\",1,0,-1,\"2024-03-10\"]]'"
                + " FROM SYSTEM_RANGE(1, 101);");
        PageRunner.Page page = PageRunner.open("mrp_matsupanalysisrpt").search();
        // Entries reach the query 100 per batch, so the 103 entries need two batches, yet all of
        // them are shown.
        assertEquals(100, ((ReportView) page.view()).getQueryParam().getCountPerBatch());
        assertEquals(103, entries(page).size());
        // The ring counts 105 materials: the four original O1 entries plus the 101 new ones.
        assertEquals("共105种物料", ((JSONObject) page.controlData("totalstatistic")).getString("title"));
    }
}
