/*
 * Drives the plan summary list report form through the page runner against the rows seeded by
 * DATA. Before each test the data is reset and a page is opened with run L1 already set as
 * calclogno. The tests check that a search sums the run's calculation detail rows per dimension
 * group into quantity column groups whose children are bill types. The helpers flatten a result
 * for comparison: rows() prints each result row as text, and group() reads one column group of one
 * row. The tests vary the dimensions, panel filters, material standard, group and number ranges,
 * light filter and total switch; plugins registered by a test are cleared after it.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.PageRunner;
import kd.mmc.mrp.business.custom.ext.IgetCustomFilter;

class SummaryListRptTest {

    /**
     * Ids of materials M1 and M2, which rows() uses to label each result row.
     */
    static final long M1 = 10000000041L, M2 = 10000000042L;
    // M1 (group G1): r1 sales demand 10 (org O1, operator OP1), r2 purchase supply 8 with E-1 (red) and E2
    // (yellow), r3 new plan order 5 in org O2; M2 (group G2): r4 demand 4 against stock 6, plan scope PS1, E3
    // (green for the run's org O1); r5 belongs to another run.
    static final String DATA = """
        INSERT INTO t_bos_org (fid, fnumber) VALUES (10000000001, 'O1'), (10000000002, 'O2');
        INSERT INTO t_bd_measureunit (fid, fnumber) VALUES (10000000011, 'PCS');
        INSERT INTO t_bd_operator (fid, fnumber) VALUES (10000000012, 'OP1');
        INSERT INTO t_bd_planscope (fid, fnumber) VALUES (10000000013, 'PS1');
        INSERT INTO t_bd_materialgroupstandard (fid, fnumber) VALUES (10000000021, 'S1'), (10000000022, 'S2');
        INSERT INTO t_bd_materialgroup (fid, fnumber) VALUES (10000000031, 'G1'), (10000000032, 'G2');
        INSERT INTO t_bd_material (fid, fnumber, fbaseunit) VALUES (10000000041, 'M1', 10000000011), (10000000042, 'M2', 10000000011);
        INSERT INTO t_bd_materialgroupdetail (fid, fstandard, fgroup, fmaterial) VALUES
        (10000000071, 10000000021, 10000000031, 10000000041), (10000000072, 10000000021, 10000000032, 10000000042);
        INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fcreateorg) VALUES (10000000051, 'L1', 10000000001);
        INSERT INTO t_mrp_exceptiondef (fid, fnumber, fcreateorg, fisredlight, fisyellowlight, fisgreenlight) VALUES
        (10000000081, 'E1', 10000000001, TRUE, FALSE, FALSE), (10000000082, 'E2', 10000000001, FALSE, TRUE, FALSE),
        (10000000083, 'E3', 10000000001, FALSE, FALSE, TRUE), (10000000084, 'E3', 10000000002, TRUE, FALSE, FALSE);
        INSERT INTO t_mrp_calcdetail (fid, fcaculatelog) VALUES (10000000061, 'L1'), (10000000062, 'L2');
        INSERT INTO t_mrp_calcdetail_entry (fentryid, fid, fmaterial, fmaterialattr, frequireorg, freqpriority,
        frequireoperator, fdemandplanscope, fdemandbilltype, fsupplybilltype, fsupplybillf7, fdemandqty, fsupplyqty,
        fexceptionnumber, fsexpnumber) VALUES
        (10000000091, 10000000061, 10000000041, '10070', 10000000001, '1', 10000000012, 0, '销售订单', ' ', ' ', 10, 0, ' ', ' '),
        (10000000092, 10000000061, 10000000041, '10070', 10000000001, '2', 0, 0, ' ', '采购订单', 'pm_purorderbill', 0, 8, 'E-1', 'E2'),
        (10000000093, 10000000061, 10000000041, '10070', 10000000002, '2', 0, 0, ' ', '新建计划订单', 'mrp_planorder', 0, 5, ' ', ' '),
        (10000000094, 10000000061, 10000000042, '10020', 10000000001, '1', 0, 10000000013, '销售订单', '库存', 'im_inv_realbalance', 4, 6, ' ', 'E3'),
        (10000000095, 10000000062, 10000000042, '10020', 10000000001, '1', 0, 0, '销售订单', ' ', ' ', 7, 0, ' ', ' ');
        """;

    /**
     * Page shared by the tests; it is opened fresh in setUp, so every test starts from run L1 with
     * no other filter set.
     */
    PageRunner.Page page;

    @BeforeEach
    void setUp() {
        Database.reset();
        Database.runScript(DATA);
        // With the run fixed to L1, r5 of run L2 stays out of the sums below.
        page = PageRunner.open("mrp_summarylistrpt").set("calclogno", 10000000051L);
    }

    @AfterEach
    void tearDown() {
        PluginProxy.clear();
    }

    /** Per row: material number and the given fields. */
    private List<String> rows(String... fields) {
        List<String> result = new ArrayList<>();
        for (Map<String, Object> row : page.search().rows()) {
            // Any material other than M1 is labelled M2, which holds because DATA seeds only these
            // two.
            StringBuilder sb = new StringBuilder(M1 == ((Number) row.get("material")).longValue() ? "M1" : "M2");
            for (String f : fields) {
                Object v = row.get(f);
                // BigDecimal values lose trailing zeros, so 5.0000 prints as 5 and -2.00 as -2;
                // any other value prints with toString.
                sb.append(' ').append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            result.add(sb.toString());
        }
        return result;
    }

    /** Caption -> value of the children of a column group in one row. */
    private Map<String, String> group(String key, int row) {
        Map<String, String> values = new LinkedHashMap<>();
        for (AbstractReportColumn c : page.columns()) {
            if (key.equals(c.getFieldKey())) {
                for (AbstractReportColumn child : ((ReportColumnGroup) c).getChildren()) {
                    Object v = page.rows().get(row - 1).get(child.getFieldKey());
                    // Every child value is cast to BigDecimal, so the group must hold only decimal
                    // columns.
                    values.put(child.getCaption().toString(), ((BigDecimal) v).stripTrailingZeros().toPlainString());
                }
            }
        }
        return values;
    }

    @Test
    void searchSumsEachBillTypeOfTheRunPerDimensionGroup() {
        // Default dimensions split M1 by org: in O1, supply 8 minus demand 10 nets -2, and O2 has
        // the plan order of 5. M2 nets demand 4 against stock to 0.
        assertEquals(List.of("M1 10000000001 10000000011 -2", "M1 10000000002 10000000011 5", "M2 10000000001 10000000011 0"),
                rows("org", "unit", "useqty"));
        // Demand shows as a negative amount, -10 for the sales order, and each group ends with its
        // total column.
        assertEquals(Map.of("销售订单", "-10", "合计", "-10"), group("require", 1));
        assertEquals(Map.of("采购订单", "8", "库存", "0", "合计", "8"), group("supply", 1));
        assertEquals(Map.of("新建计划订单", "0", "合计", "0"), group("thisgen", 1));
        assertEquals(Map.of("新建计划订单", "5", "合计", "5"), group("thisgen", 2));
        // For M2 the stock column reads 4 while the detail row holds 6, which equals the row's
        // demand.
        assertEquals(Map.of("采购订单", "0", "库存", "4", "合计", "4"), group("supply", 3));
    }

    @Test
    void chosenDimensionsDecideGroupsAndColumns() {
        // Grouping by material alone merges M1's three rows, giving -10 + 8 + 5 = 3, and rowids
        // joins their entry ids.
        page.set("showkeycols", ",material,");
        assertEquals(List.of("M1 3 10000000093,10000000092,10000000091", "M2 0 10000000094"), rows("useqty", "rowids"));
        assertEquals(Map.of("新建计划订单", "5", "合计", "5"), group("thisgen", 1));
        List<String> keys = page.columnKeys();
        // The unit column stays although unit is not chosen, while every other standard dimension
        // is hidden.
        assertTrue(keys.contains("material") && keys.contains("unit"));
        for (String dim : List.of("materialattr", "org", "bomversion", "planscope", "configuredcode", "tracknumber", "project", "wbs", "auxpty")) {
            assertFalse(keys.contains(dim), dim);
        }
        // reqpriority: an extended dimension, a field of the calculation detail entry
        page.set("showkeycols", ",material,reqpriority,");
        // Adding reqpriority splits M1 into priority 1 (r1) and priority 2 (r3 and r2).
        assertEquals(List.of("M1 1 10000000091", "M1 2 10000000093,10000000092", "M2 1 10000000094"), rows("reqpriority", "rowids"));
    }

    @Test
    void filtersNarrowTheDetailRows() {
        page.set("showkeycols", ",material,");
        // Each filter below is set alone, with the previous one cleared to null, so each assertion
        // shows one filter's effect.
        page.set("filter_planscope", 10000000013L);
        assertEquals(List.of("M2 10000000094"), rows("rowids"));
        page.set("filter_planscope", null).set("filter_org", 10000000002L);
        assertEquals(List.of("M1 10000000093"), rows("rowids"));
        // The operator filter takes the id as text and matches only r1, the one row with an
        // operator.
        page.set("filter_org", null).set("filter_operator", "10000000012");
        assertEquals(List.of("M1 10000000091"), rows("rowids"));
        // Exception definition E2 matches r2 through its fsexpnumber.
        page.set("filter_operator", null).set("filter_exceptions", 10000000082L);
        assertEquals(List.of("M1 10000000092"), rows("rowids"));
        page.set("filter_exceptions", null).set("attrs", ",10020,");
        assertEquals(List.of("M2 10000000094"), rows("rowids"));
        page.set("attrs", ",10020,10070,");
        // The plugin's QFilter applies on top of the panel filters: with both attributes allowed,
        // only the priority 2 rows r3 and r2 remain.
        PluginProxy.register("MRP_SUMMARYLIST_RPT_QFILTER", (IgetCustomFilter) () -> new QFilter("entryentity.reqpriority", "=", "2"));
        assertEquals(List.of("M1 10000000093,10000000092"), rows("rowids"));
    }

    @Test
    void materialStandardGroupAndNumberRanges() {
        page.set("showkeycols", ",material,");
        // Standard S2 has no group detail rows, so no material falls under it and the result is
        // empty.
        page.set("materialstandar", 10000000022L);
        assertEquals(List.of(), rows());
        page.set("materialstandar", 10000000021L).set("materialgroupbegins", "10000000032");
        assertEquals(List.of("M2"), rows());
        // materialgroupbegins takes a comma-separated id list; adding materialgroupend G1 then
        // keeps only M1.
        page.set("materialgroupbegins", "10000000031,10000000032");
        assertEquals(List.of("M1", "M2"), rows());
        page.set("materialgroupend", 10000000031L);
        assertEquals(List.of("M1"), rows());
        // materialbegins is set as a string id and materialend as a long; each keeps the material
        // on its side of the bound.
        page.set("materialgroupbegins", null).set("materialgroupend", null).set("materialbegins", String.valueOf(M2));
        assertEquals(List.of("M2"), rows());
        page.set("materialbegins", null).set("materialend", M1);
        assertEquals(List.of("M1"), rows());
    }

    @Test
    void lightsCountTheRunOrgsDefinitionsAndFilterRows() {
        page.set("showkeycols", ",material,");
        // r2 carries red E1 and yellow E2. E3 is green for O1 and red for O2, and M2 counts only
        // green, so only the definition of the run's org O1 counts.
        assertEquals(List.of("M1 1 1 0 E1,E2", "M2 0 0 1 E3"), rows("redlight", "yellowlight", "greenlight", "exceptionnumber"));
        page.set("filter_exceptions_light", ",red,");
        assertEquals(List.of("M1"), rows());
        page.set("filter_exceptions_light", ",green,");
        assertEquals(List.of("M2"), rows());
        // A filter with several lights keeps every row that has any of them.
        page.set("filter_exceptions_light", ",red,green,");
        assertEquals(List.of("M1", "M2"), rows());
    }

    @Test
    void calshowtotalPutsSummariesOnQuantityColumns() {
        page.set("calshowtotal", true).search();
        List<Integer> on = summaries();
        page.set("calshowtotal", false).search();
        List<Integer> off = summaries();
        // There are eight decimal leaf columns; with calshowtotal each has summary 1, and without
        // it each has 0.
        assertEquals(8, on.size());
        assertTrue(on.stream().allMatch(s -> s == 1) && off.stream().allMatch(s -> s == 0), on + " " + off);
    }

    /**
     * Collects the summary setting of each DecimalReportColumn among the leaf columns, in column
     * order.
     */
    private List<Integer> summaries() {
        List<Integer> result = new ArrayList<>();
        kd.bos.report.ReportView.leaves(page.columns()).forEach(c -> {
            if (c instanceof DecimalReportColumn) {
                result.add(((DecimalReportColumn) c).getSummary());
            }
        });
        return result;
    }
}
