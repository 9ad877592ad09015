/*
 * Drives four reports through the page runner: material and project shortage reports and material
 * and project kitting reports, each backed by the table that table() names. BASE, plus the product
 * tables added in setUp, seeds orgs, runs, product levels, materials and projects. Tests then add
 * report rows with insert() and variants(), which fill the month and week quantity arrays to the
 * form's column counts. The tests cover the run chosen on open, the choices each picker offers,
 * that every panel filter drops its one mismatching row, captions counted from the run's plan
 * date, sort order across batches of 200, and kitting month links that open the matching shortage
 * report.
 */
package kd.mmc.mrp.report.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.runner.PageRunner;
import kd.bos.runner.PageRunner.Page;

/** The project and material shortage and kitting reports (mrp_materialassshortrtp, mrp_materialkittingrptn,
 *  mrp_projectassshorttpln, mrp_projectkittingrptn) driven through the page runner. */
class ShortageKittingRptTest {

    // ids: orgs 1x, runs 2x, product line/family/series/model 3x..6x, materials 7x, projects 8x, hierarchies 9x.
    // Run R1 (plan date Sunday 2024-12-29, org O1) is the newest finished ASS run; R2-R5 are newer but recalculated,
    // cleared, not calculated or not ASS; R6 is an older run of O2.
    static final long O1 = 10000000011L, O2 = 10000000012L, L1 = 10000000021L, L6 = 10000000026L;
    /**
     * Ids of the seeded records. PL2 equals PL1 + 1, the enabled product line of O2, and PM2 is
     * likewise O2's product model.
     */
    static final long PL1 = 10000000031L, PL2 = 10000000032L, PF1 = 10000000041L, PS1 = 10000000051L,
            PM1 = 10000000061L, PM2 = 10000000062L, M1 = 10000000071L, M2 = 10000000072L, M3 = 10000000073L,
            M4 = 10000000074L, P1 = 10000000081L, P2 = 10000000082L, H1 = 10000000091L;
    /**
     * Form ids under test. Ids starting with mrp_material are the material forms and ids ending
     * with kittingrptn are the kitting forms, which months(), weeks() and filters() rely on.
     */
    static final String MS = "mrp_materialassshortrtp", MK = "mrp_materialkittingrptn",
            PS = "mrp_projectassshorttpln", PK = "mrp_projectkittingrptn";

    /**
     * O1 to O3 share one structure view value and O4 has another; O3 is not a control unit. Among
     * the materials, M2 has another status, M3 belongs to O2 and M4 is disabled.
     */
    static final String BASE = """
            INSERT INTO t_bos_org (fid, fnumber) VALUES (10000000011, 'O1'), (10000000012, 'O2'), (10000000013, 'O3'), (10000000014, 'O4');
            INSERT INTO t_bos_org_structure (fid, forg, fview, fisctrlunit) VALUES (10000000015, 10000000011, 914427355726916608, TRUE),
             (10000000016, 10000000012, 914427355726916608, TRUE), (10000000017, 10000000013, 914427355726916608, FALSE), (10000000018, 10000000014, 1, TRUE);
            INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fruntype, fcalculatestatus, fclearstatus, fisrecalc, fstartdate, fplandate, fcreateorg) VALUES
             (10000000021, 'R1', 'ASS', 'A', 'A', FALSE, '2024-12-29 08:00:00', '2024-12-29 00:00:00', 10000000011),
             (10000000022, 'R2', 'ASS', 'A', 'A', TRUE, '2024-12-30 08:00:00', '2024-12-30 00:00:00', 10000000012),
             (10000000023, 'R3', 'ASS', 'A', 'B', FALSE, '2024-12-30 08:00:00', '2024-12-30 00:00:00', 10000000012),
             (10000000024, 'R4', 'ASS', 'B', 'A', FALSE, '2024-12-30 08:00:00', '2024-12-30 00:00:00', 10000000012),
             (10000000025, 'R5', 'MRP', 'A', 'A', FALSE, '2024-12-30 08:00:00', '2024-12-30 00:00:00', 10000000012),
             (10000000026, 'R6', 'ASS', 'A', 'A', FALSE, '2024-12-01 08:00:00', '2024-12-01 00:00:00', 10000000012);
            INSERT INTO t_bd_productdefinition (fid, fname) VALUES (10000000001, '可售卖单元'), (10000000002, '整机');
            INSERT INTO t_bd_project (fid, fnumber) VALUES (10000000081, 'P1'), (10000000082, 'P2'), (10000000083, 'P3');
            INSERT INTO t_bd_producthierarchy (fid, fproductdefinition, fdji_project) VALUES (10000000091, 10000000001, 10000000081),
             (10000000092, 10000000001, 10000000082), (10000000093, 10000000002, 10000000083);
            INSERT INTO t_bd_material (fid, fnumber, fcreateorg, fenable, fstatus, fproductline) VALUES (10000000071, 'M1', 10000000011, '1', 'C', 10000000031),
             (10000000072, 'M2', 10000000011, '1', 'A', 10000000031), (10000000073, 'M3', 10000000012, '1', 'C', 10000000032),
             (10000000074, 'M4', 10000000011, '0', 'C', 10000000032);
            """;

    @BeforeEach
    void setUp() {
        Database.reset();
        StringBuilder sql = new StringBuilder(BASE);
        // per product level: 1 = the run's org and enabled, 2 = other org, 3 = disabled; product line n -> hierarchy n
        long id = PL1;
        for (String t : new String[]{"productline", "productfamily", "productseries", "productmodel"}) {
            sql.append(String.format("INSERT INTO t_bd_%s (fid, fcreateorg, fenable) VALUES (%d, %d, '1'), (%d, %d, '1'), (%d, %d, '0');%n",
                    t, id, O1, id + 1, O2, id + 2, O1));
            id += 10;
        }
        // fid + 60 links product line PL1 to hierarchy H1 (project P1), PL1 + 1 to the hierarchy
        // of P2, and PL1 + 2 to the hierarchy of P3, which has the other product definition.
        sql.append("UPDATE t_bd_productline SET fproducthierarchy = fid + 60;\n");
        Database.runScript(sql.toString());
    }

    @Test
    void openPreselectsNewestFinishedAssRun() {
        for (String form : List.of(MS, MK, PS, PK)) {
            assertEquals(L1, ((DynamicObject) PageRunner.open(form).get("f_lognumber")).getPkValue(), form);
        }
    }

    @Test
    void materialFormPickersOfferControlUnitsAndEnabledRecordsOfTheRunOrg() {
        for (String form : List.of(MS, MK)) {
            Page page = PageRunner.open(form);
            // Only O1 and O2 appear: O3 is not a control unit and O4 is in the other structure
            // view.
            assertEquals(Set.of(O1, O2), ids(page.f7("f_requireorg")), form);
            // Each product level offers only the enabled record of R1's org O1.
            assertEquals(Set.of(PL1), ids(page.f7("f_productline")), form);
            assertEquals(Set.of(PF1), ids(page.f7("f_productfamily")), form);
            assertEquals(Set.of(PS1), ids(page.f7("f_productseries")), form);
            assertEquals(Set.of(PM1), ids(page.f7("f_productmodel")), form);
            // M1 is the only material of O1 that is enabled with status C.
            assertEquals(Set.of(M1), ids(page.f7("f_requirematerial")), form);
            // Switching to R6, a run of O2, moves the product line picker to O2's enabled line.
            page.set("f_lognumber", L6);
            assertEquals(Set.of(PL1 + 1), ids(page.f7("f_productline")), form);
            page.set("f_lognumber", null);
            // With no run, both run-dependent pickers return null and each raises the same tip,
            // which is why there are two tips.
            assertNull(page.f7("f_productline"), form);
            assertNull(page.f7("f_requirematerial"), form);
            assertEquals(List.of("请先选择“计划运算号”。", "请先选择“计划运算号”。"), page.notifications("tip"), form);
        }
    }

    @Test
    void projectFormPickersChainProjectsProductLinesAndMaterials() {
        for (String form : List.of(PS, PK)) {
            Page page = PageRunner.open(form);
            assertEquals(Set.of(O1, O2), ids(page.f7("f_requireorg")), form);
            // P3, whose hierarchy has the other product definition, is not offered.
            assertEquals(Set.of(P1, P2), ids(page.f7("f_project")), form);
            // Unlike the material forms, both enabled lines are offered here whatever their org.
            assertEquals(Set.of(PL1, PL1 + 1), ids(page.f7("f_productline")), form);
            page.set("f_project", List.of(P1));
            // Choosing P1 narrows the lines to PL1, the line linked to P1's hierarchy H1.
            assertEquals(Set.of(PL1), ids(page.f7("f_productline")), form);
            // All four materials are offered here regardless of org, status or enable flag until a
            // product line is chosen; after that only PL1's M1 and M2 are offered.
            assertEquals(Set.of(M1, M2, M3, M4), ids(page.f7("f_requirematerial")), form);
            page.set("f_productline", List.of(PL1));
            assertEquals(Set.of(M1, M2), ids(page.f7("f_requirematerial")), form);
        }
    }

    /** Per form: filter key, column, value set on the page, column value of the matching row, of a row it drops. */
    static Object[][] filters(String form) {
        // Every form has these six filters. Material forms add family, series, model and
        // fmaterial, project forms add fproject and frequirematerial, and shortage forms add stock
        // material and showdata. f_type takes a comma-wrapped list, so ",A,C," keeps type A and
        // drops B.
        List<Object[]> f = new ArrayList<>(List.of(new Object[][]{
                {"f_lognumber", "flognumber", L1, L1, L6}, {"f_requireorg", "frequireorg", O1, O1, O2},
                {"f_productline", "fproductline", PL1, PL1, PL2}, {"f_type", "ftype", ",A,C,", "A", "B"},
                {"f_sumtype", "fsumtype", "A", "A", "B"}, {"f_entityname", "fentityname", "E1", "E1", "E2"}}));
        if (form.startsWith("mrp_material")) {
            f.addAll(List.of(new Object[][]{{"f_productfamily", "fproductfamily", PF1, PF1, PF1 + 1},
                    {"f_productseries", "fproductseries", PS1, PS1, PS1 + 1}, {"f_productmodel", "fproductmodel", PM1, PM1, PM2},
                    {"f_requirematerial", "fmaterial", M1, M1, M3}}));
        } else {
            f.addAll(List.of(new Object[][]{{"f_project", "fproject", P1, P1, P2}, {"f_requirematerial", "frequirematerial", M1, M1, M3}}));
        }
        if (!form.endsWith("kittingrptn")) {
            f.addAll(List.of(new Object[][]{{"f_stockmaterial", "fstockmaterial", M2, M2, M3}, {"f_showdata", "fshowdata", "A", "A", "B"}}));
        }
        return f.toArray(new Object[0][]);
    }

    /**
     * Maps each form id to its backing table; any other id yields null.
     */
    static String table(String form) {
        return Map.of(MS, "t_mrp_materialassshorttpl", MK, "t_mrp_materialkittingrpt", PS, "t_mrp_projectassshorttpl",
                PK, "t_mrp_projectkittingtpl").get(form);
    }

    /**
     * Month column count per form: 18 for the material forms and 9 for the project forms; weeks()
     * gives 90 and 50.
     */
    static int months(String form) {
        return form.startsWith("mrp_material") ? 18 : 9;
    }

    static int weeks(String form) {
        return form.startsWith("mrp_material") ? 90 : 50;
    }

    /** "[\"from\",\"from+1\",...]" with n texts. */
    static String qtys(int from, int n) {
        List<String> v = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            v.add("\"" + (from + i) + "\"");
        }
        return "[" + String.join(",", v) + "]";
    }

    /**
     * Builds one INSERT with fid, months(form) month quantities counting from 1 and weeks(form)
     * week quantities counting from 101, then cols in map order. String values are wrapped in
     * single quotes as they are; other values are written bare.
     */
    static String insert(String table, long id, String form, Map<String, Object> cols) {
        StringBuilder names = new StringBuilder("fid, fmonthqtys, fweekqtys");
        StringBuilder values = new StringBuilder(id + ", '" + qtys(1, months(form)) + "', '" + qtys(101, weeks(form)) + "'");
        cols.forEach((k, v) -> {
            names.append(", ").append(k);
            values.append(", ").append(v instanceof String ? "'" + v + "'" : v);
        });
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ");\n";
    }

    @Test
    void searchAppliesEveryPanelFilterAndSpreadsQuantitiesOverThePlanDateColumns() {
        // Each form's rows start 100 ids later, more than the 13 rows at most that one form
        // inserts.
        long id = 10000001000L;
        for (String form : List.of(MS, MK, PS, PK)) {
            Object[][] filters = filters(form);
            StringBuilder sql = new StringBuilder();
            // drop -1 writes the row that matches every filter, and drop i writes a row that
            // differs only in filter i's column. So 10000001000 is the full match and 10000001001
            // mismatches the run.
            for (int drop = -1; drop < filters.length; drop++) {
                Map<String, Object> cols = new LinkedHashMap<>();
                for (int i = 0; i < filters.length; i++) {
                    cols.put((String) filters[i][1], filters[i][i == drop ? 4 : 3]);
                }
                sql.append(insert(table(form), id + drop + 1, form, cols));
            }
            Database.runScript(sql.toString());
            Page page = PageRunner.open(form);
            for (Object[] f : filters) {
                // Long ids other than the run go in as one-element lists, as multi-select filters;
                // the run and string values are set as they are.
                page.set((String) f[0], f[2] instanceof Long && !"f_lognumber".equals(f[0]) ? List.of(f[2]) : f[2]);
            }
            page.search();
            // Only the full match survives, which shows that every filter took effect.
            assertEquals(1, page.rows().size(), form);
            Map<String, Object> row = page.rows().get(0);
            int months = months(form), weeks = weeks(form);
            // month1 holds the first text, 1, and the last month column holds the count, for
            // example 18. Week texts start at 101, so week90 reads 190.
            assertEquals("1", row.get("month1"), form);
            assertEquals(String.valueOf(months), row.get("month" + months), form);
            assertEquals("101", row.get("week1"), form);
            assertEquals(String.valueOf(100 + weeks), row.get("week" + weeks), form);
            Map<String, String> captions = page.columns().stream()
                    .collect(Collectors.toMap(AbstractReportColumn::getFieldKey, c -> c.getCaption().toString()));
            // Captions are counted from R1's plan date, and there is no column beyond the form's
            // count.
            assertEquals("2024/12", captions.get("month1"), form);
            assertEquals("2025/01", captions.get("month2"), form);
            assertEquals(months == 18 ? "2026/05" : "2025/08", captions.get("month" + months), form);
            assertEquals("2024/12/23", captions.get("week1"), form);
            assertEquals(weeks == 90 ? "2026/09/07" : "2025/12/01", captions.get("week" + weeks), form);
            assertFalse(captions.containsKey("month" + (months + 1)) || captions.containsKey("week" + (weeks + 1)), form);

            // Clearing f_type also keeps the type B row, giving two rows.
            page.set("f_type", "").search();
            assertEquals(2, page.rows().size(), form);
            // Without a run, the search is refused with an error notification rather than a tip.
            page.set("f_lognumber", null).search();
            assertEquals(List.of("请先选择“计划运算号”。"), page.notifications("error"), form);
            id += 100;
        }
    }

    @Test
    void batchesOf200FollowTheSortOrder() {
        for (String form : List.of(MS, MK, PS, PK)) {
            // product line descending is the first sort key that differs: the row with the lowest id
            // (X = 1) sorts last and lands alone in the second batch
            Database.runScript("INSERT INTO " + table(form) + " (fid, flognumber, frequireorg, fproductline, ftype, fmonthqtys, fweekqtys) "
                    + "SELECT 10000002000 + X, " + L1 + ", " + O1 + ", 20000000000 + X, 'A', '" + qtys(1, months(form)) + "', '"
                    + qtys(1, weeks(form)) + "' FROM SYSTEM_RANGE(1, 201);");
            // 201 rows force a second batch of 200; row 201 must be the row that sorts last, not
            // the row inserted last.
            List<Map<String, Object>> rows = PageRunner.open(form).search().rows();
            assertEquals(201, rows.size(), form);
            assertEquals(20000000001L, rows.get(200).get("productline"), form);
            Set<Object> first = rows.subList(0, 200).stream().map(r -> r.get("productline")).collect(Collectors.toSet());
            assertFalse(first.contains(20000000001L), form);
            Database.runScript("DELETE FROM " + table(form) + ";");
        }
    }

    @Test
    void materialKittingMonthLinkOpensShortageReportOfTheRowAndMonth() {
        // Base row with every key column that the kitting search and link use, matching the
        // filters set on the page below.
        Map<String, Object> row = new LinkedHashMap<>(Map.of("flognumber", L1, "frequireorg", O1,
                "fproductline", PL1, "fproductfamily", PF1, "fproductseries", PS1, "fproductmodel", PM1, "fmaterial", M1,
                "fsumtype", "A", "fentityname", "E1"));
        // The type G row carries the shortage tag, a JSON map from month key to stock material
        // ids; the type A copy inserted next carries the same tag.
        row.put("ftype", "G");
        row.put("fshortagematerial_tag", "{\"date202501\":[" + M3 + "],\"date202601\":[" + M2 + "," + M4 + "]}");
        StringBuilder sql = new StringBuilder(insert(table(MK), 10000003001L, MK, row));
        row.put("ftype", "A");
        sql.append(insert(table(MK), 10000003002L, MK, row));
        // The tag is removed before the shortage variants are built from the same map, so those
        // rows do not carry it.
        row.remove("fshortagematerial_tag");
        // drilled rows: stock M2 and M4 of type A-E and shown; dropped: other month, model, sum type, type, showdata
        Object[][] shortage = {{"fstockmaterial", M2}, {"fstockmaterial", M4, "ftype", "E"}, {"fstockmaterial", M3},
                {"fstockmaterial", M2, "fproductmodel", PM2}, {"fstockmaterial", M2, "fsumtype", "B"},
                {"fstockmaterial", M2, "ftype", "F"}, {"fstockmaterial", M2, "fshowdata", "B"}};
        row.putAll(Map.of("ftype", "A", "fshowdata", "A"));
        // Shortage rows start at 10000003101, one per change list.
        variants(sql, MS, 10000003101L, row, shortage);
        Database.runScript(sql.toString());
        Page page = PageRunner.open(MK).set("f_sumtype", "A").set("f_entityname", "E1").search();

        // Neither row 2's month link nor a week link opens anything; only row 1's month14 cell
        // shows the material shortage report.
        assertFalse(page.linkClick(2, "month14"));
        assertFalse(page.linkClick(1, "week2"));
        assertTrue(page.linkClick(1, "month14"));
        assertEquals(MS, page.shownForms().get(0).getFormId());
        Page detail = page.openShown(0);
        // The opened report filters types A to E, so the type F variant drops while M4's type E
        // row stays.
        assertEquals(",A,B,C,D,E,", detail.get("f_type"));
        assertEquals(2, detail.search().rows().size());
        // Only M2 and M4 come back, the ids listed under the clicked month's key; M3 is under the
        // other key.
        assertEquals(Set.of(M2, M4), stockMaterials(detail));
    }

    @Test
    void projectKittingMonthLinkOpensProjectShortageReportOfTheRowAndMonth() {
        Map<String, Object> row = new LinkedHashMap<>(Map.of("flognumber", L1, "frequireorg", O1,
                "fproducthierarchy", H1, "fproject", P1, "fproductline", PL1, "frequirematerial", M1, "fsumtype", "C"));
        row.put("ftype", "G");
        row.put("fshortagematerial_tag", "{\"date202412\":[" + M3 + "],\"date202501\":[" + M2 + "]}");
        StringBuilder sql = new StringBuilder(insert(table(PK), 10000004001L, PK, row));
        row.put("ftype", "B");
        sql.append(insert(table(PK), 10000004002L, PK, row));
        row.remove("fshortagematerial_tag");
        // drilled: stock M2 (showdata B is kept); dropped: other month, project, required material (sum type C)
        Object[][] shortage = {{"fstockmaterial", M2}, {"fstockmaterial", M3}, {"fstockmaterial", M2, "fproject", P2},
                {"fstockmaterial", M2, "frequirematerial", M3}};
        row.putAll(Map.of("ftype", "A", "fshowdata", "B"));
        variants(sql, PS, 10000004101L, row, shortage);
        Database.runScript(sql.toString());
        Page page = PageRunner.open(PK).set("f_sumtype", "C").search();

        // month2 is the second of the project form's nine month columns; only row 1's link opens
        // the project shortage report.
        assertFalse(page.linkClick(2, "month2"));
        assertTrue(page.linkClick(1, "month2"));
        assertEquals(PS, page.shownForms().get(0).getFormId());
        Page detail = page.openShown(0);
        // Only the M2 row that matches month, project and required material is returned.
        assertEquals(1, detail.search().rows().size());
        assertEquals(Set.of(M2), stockMaterials(detail));
    }

    /** One row of the form's table per change list {column, value, ...} applied to the base row. */
    static void variants(StringBuilder sql, String form, long id, Map<String, Object> base, Object[][] changes) {
        // ids rise by one per change list, and each change list's pairs override base columns in
        // order; for example, {fstockmaterial, M2, ftype, F} changes two columns.
        for (Object[] change : changes) {
            Map<String, Object> cols = new LinkedHashMap<>(base);
            for (int k = 0; k < change.length; k += 2) {
                cols.put((String) change[k], change[k + 1]);
            }
            sql.append(insert(table(form), id++, form, cols));
        }
    }

    /**
     * Distinct stock material ids of the current result rows; order and duplicates are not kept.
     */
    static Set<Object> stockMaterials(Page page) {
        return page.rows().stream().map(r -> r.get("stockmaterial")).collect(Collectors.toSet());
    }

    /**
     * Reads each offered record's id as a long so that the sets compare directly with the id
     * constants.
     */
    static Set<Object> ids(Collection<DynamicObject> objects) {
        Set<Object> ids = new HashSet<>();
        objects.forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }
}
