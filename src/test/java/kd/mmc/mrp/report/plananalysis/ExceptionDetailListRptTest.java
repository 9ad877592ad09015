/*
 * Drives the exception detail list report form through the page runner against a small in-memory
 * database. setUp reloads DATA before each test: one org, unit and material, three run logs and
 * one calculation detail row. Tests open the form either bare or through open(), which passes the
 * run, material attribute, row ids and light as custom parameters. They then check the run picker,
 * the filters filled on open, the light mapping and where a search stops. tearDown clears
 * extension plugins so that a registration in one test does not reach the next.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportView;
import kd.bos.runner.PageRunner;
import kd.mmc.mrp.business.custom.ext.IDetailedListRptAddFieldExt;

class ExceptionDetailListRptTest {

    /**
     * Primary keys of run L1's log row and of material M1, as inserted by DATA.
     */
    static final long L1 = 10000000051L, M1 = 10000000041L;
    // L1 is a normal run, L2 a cleared one, L3 a simulation
    static final String DATA = """
        INSERT INTO t_bos_org (fid, fnumber) VALUES (10000000001, 'O1');
        INSERT INTO t_bd_measureunit (fid, fnumber) VALUES (10000000011, 'PCS');
        INSERT INTO t_bd_material (fid, fnumber, fbaseunit) VALUES (10000000041, 'M1', 10000000011);
        INSERT INTO t_mrp_assmaterial_log (fid, fnumber, fcreateorg, fclearstatus, foperatmodekey) VALUES
        (10000000051, 'L1', 10000000001, 'A', 'mrp_calc'), (10000000052, 'L2', 10000000001, 'B', 'mrp_calc'),
        (10000000053, 'L3', 10000000001, 'A', 'mrp_simulation');
        INSERT INTO t_mrp_calcdetail (fid, fcaculatelog) VALUES (10000000061, 'L1');
        INSERT INTO t_mrp_calcdetail_entry (fentryid, fid, fmaterial, fmaterialattr, fdemandbilltype, fdemandqty,
        forigindemanddate) VALUES (10000000091, 10000000061, 10000000041, '10070', 'SO', 10, '2024-03-06');
        """;

    @BeforeEach
    void setUp() {
        // Resetting before the script keeps the fixed ids in DATA from colliding with rows left by
        // an earlier test.
        Database.reset();
        Database.runScript(DATA);
    }

    @AfterEach
    void tearDown() {
        PluginProxy.clear();
    }

    /**
     * Opens the form with the custom parameters a caller passes to show one run's exception rows;
     * light selects the case that lightParamMapsToTheLightFilter checks.
     */
    private static PageRunner.Page open(String light) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mrp_detailedlistrpt");
        Map.of("calclogno", L1, "materialattr", ",10070,", "exrowids", "10000000091", "light", light).forEach(p::setCustomParam);
        return PageRunner.open(p);
    }

    @Test
    void calclogF7HidesClearedAndSimulationRuns() {
        List<Object> offered = new ArrayList<>();
        // Only L1 is offered, because L2 has clear status B and L3 is a simulation run.
        PageRunner.open("mrp_detailedlistrpt").f7("calclogno").forEach(o -> offered.add(o.get("number")));
        assertEquals(List.of("L1"), offered);
    }

    @Test
    void openedWithARunItFillsTheFiltersAndSearchesEachTimeWithTheRowIds() {
        PageRunner.Page page = open("redlight");
        // Opening with a run fills the panel from the custom parameters: the run becomes the
        // calclogno object, and the attribute list and row ids are copied as text.
        assertEquals("L1", ((DynamicObject) page.get("calclogno")).getString("number"));
        assertEquals(",10070,", page.get("materialattr"));
        assertEquals("10000000091", page.get("exrowids_tag"));
        // the search it started was refused for the one missing field
        assertEquals(List.of("请填写“物料编码”。"), page.notifications("tip"));
        // Changing the page's row-id tag to 1 must not change what the search filters on.
        page.set("materialnumber", M1).set("exrowids_tag", "1");
        assertThrows(IllegalArgumentException.class, page::search);
        // The query filter still holds the row ids from the open parameter rather than the tag's
        // 1, even though the search itself then threw.
        assertEquals("10000000091", ((ReportView) page.view()).getQueryParam().getFilter().getValue("exrowids"));
    }

    @Test
    void lightParamMapsToTheLightFilter() {
        assertEquals("red", open("redlight").get("filter_exceptions_light"));
        assertEquals("yellow", open("yellowlight").get("filter_exceptions_light"));
        assertEquals("green", open("greenlight").get("filter_exceptions_light"));
        // Any light value other than red or yellow, here bluelight, falls back to green.
        assertEquals("green", open("bluelight").get("filter_exceptions_light"));
    }

    @Test
    void openedWithoutARunItWaitsAndRefusesASearchWithoutRunAndMaterial() {
        PageRunner.Page page = PageRunner.open("mrp_detailedlistrpt");
        // Without a run parameter the form raises nothing on open, and the refused search names
        // both required fields in a single tip.
        assertEquals(List.of(), page.notifications());
        assertEquals(List.of("请填写“计划运算号”、“物料编码”。"), page.search().notifications("tip"));
    }

    @Test
    void searchEndsAtTheMaterialAttributeFilterWithItsHiddenOperator() {
        List<String> selects = new ArrayList<>();
        // The hook records each select string it is handed and returns it unchanged, so the query
        // proceeds as it would without the plugin.
        PluginProxy.register("MRP_DETAILEDLIST_RPT_ADD_FIELD_EXT", new IDetailedListRptAddFieldExt() {
            public String getSelectField(StringBuilder selectStr) {
                selects.add(selectStr.toString());
                return selectStr.toString();
            }
            public Map<String, Object> getExtFields(Row row) {
                return Map.of();
            }
            public void addRowMetaFields(ArrayList<Field> fields) {
            }
        });
        PageRunner.Page page = PageRunner.open("mrp_detailedlistrpt").set("calclogno", L1).set("materialnumber", M1);
        // The search gets as far as DetailedListRptQuery.query and throws there over an empty
        // compare operator; the stack-frame check pins that place.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, page::search);
        assertEquals("Unsupported compare operator ''", e.getMessage());
        assertTrue(List.of(e.getStackTrace()).stream().anyMatch(f ->
                f.getClassName().equals(DetailedListRptQuery.class.getName()) && f.getMethodName().equals("query")));
        // The select hook ran exactly once, and the select list begins with the run and material
        // fields.
        assertTrue(selects.size() == 1 && selects.get(0).startsWith("caculatelog caculatelog,entryentity.material material,"));
    }
}
