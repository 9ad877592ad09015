/*
 * Builds the rows of an MRP calculation detail report. query reads detail lines of mrp_calcdetail
 * for one calculation log and one material, filtered by material attribute, plan scope and
 * exception number. mergeRowData then turns each source row into a demand side and a supply side
 * through PutData. putMapData folds sides that share a key by summing quantities and joining entry
 * IDs, and the result is sorted by date and given a running cumulative quantity. getReturnData
 * copies the maps into a typed DataSet. An optional extension plugin, resolved once in query and
 * passed down to each step, can replace the select list, add values per row and add output
 * columns.
 */
package kd.mmc.mrp.report.plananalysis;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.krpc.common.json.JSONObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IDetailedListRptAddFieldExt;
import kd.mmc.mrp.common.util.ExceptionUtils;
import kd.mmc.mrp.utils.ExtPluginUtil;

/**
 * 结果报表-多单据明细运算结果报表查询数据处理类
 */
public class DetailedListRptQuery extends AbstractReportListDataPlugin {

    // 生成算法ID
    private String algoKey = this.getClass().getName();
    // 日志打印器
    private static final Log logger = LogFactory.getLog(DetailedListRptQuery.class);

    /**
     * 数据集处理方法
     *
     * @param param 报表请求参数
     * @param obj   参数
     * @throws Throwable 异常
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        // 1.获取过滤条件面板值
        FilterInfo filterInfo = param.getFilter();
        // The select list is one comma-separated string of "path alias" pairs. Each alias is the
        // column name that mergeRowData later reads from Row, so renaming an alias here means
        // changing the matching getter there too.
        StringBuilder selectStr = new StringBuilder();
        selectStr.append("caculatelog caculatelog,");// MRP运算日志编号
        selectStr.append("entryentity.material material,");// 物料ID
        selectStr.append("entryentity.id entryid,");// 分录ID
        selectStr.append("entryentity.parentmaterial parentmaterial,");// 父项物料ID
        selectStr.append("entryentity.materialattr materialattr,");// 物料属性
        selectStr.append("entryentity.supplydate supplydate,");// 供给日期
        selectStr.append("entryentity.origindemanddate demanddate,");// 需求日期
        selectStr.append("entryentity.supplybillf7 supplybillf7,");// 供给单据类型标识（F7选单据时使用）
        selectStr.append("entryentity.demandbillf7 demandbillf7,");// 需求单据类型标识（F7选单据时使用）
        selectStr.append("entryentity.supplybillno supplybillno,");// 供给单据编号
        selectStr.append("entryentity.billno billno,");// 需求单据编号
        selectStr.append("entryentity.supplybillid supplybillid,");// 供给业务主表ID
        selectStr.append("entryentity.billid billid,");// 需求业务主表ID
        selectStr.append("entryentity.supplybillentryseq supplybillentryseq,");// 供给业务单据分录行号
        selectStr.append("entryentity.billentryseq billentryseq,");// 需求业务单据分录行号
        selectStr.append("entryentity.bomversion bomversion,");// 物料清单 此项引用bom单据的bom版本
        selectStr.append("entryentity.supplyqty supplyqty,");// 供给数量
        selectStr.append("entryentity.demandqty demandqty,");// 需求数量
        selectStr.append("entryentity.supplyorg supplyorg,");// 供给组织
        selectStr.append("entryentity.requireorg requireorg,");// 需求组织
        selectStr.append("entryentity.reqpriority reqpriority,");// 需求业务类型优先级
        selectStr.append("entryentity.suppriority suppriority,");// 供给业务类型优先级
        selectStr.append("entryentity.supplybilltype supplybilltype,");// 供给单据类型
        selectStr.append("entryentity.demandbilltype demandbilltype,");// 需求单据类型
        selectStr.append("entryentity.exceptionnumber exceptionnumber,");// 需求异常编号
        selectStr.append("entryentity.sexpnumber spexceptionnumber,");// 供给异常编号
        selectStr.append("entryentity.billentryid billentryid,");// 需求业务单据分录ID
        selectStr.append("entryentity.configuredcode configuredcode,");// 需求配置编码
        selectStr.append("entryentity.demandplanscope demandplanscope,");// 需求计划维度
        selectStr.append("entryentity.supplyplanscope supplyplanscope,");// 供给计划维度
        selectStr.append("entryentity.tracknumber tracknumber,");// 需求跟踪号
        selectStr.append("entryentity.suptracknumber suptracknumber,");// 供给跟踪号
        selectStr.append("entryentity.demandproject demandproject,");// 需求项目
        selectStr.append("entryentity.supplyproject supplyproject,");// 供给项目
        selectStr.append("entryentity.demandauxpty demandauxpty,");// 需求辅助属性
        selectStr.append("entryentity.supplyauxpty supplyauxpty,");// 供给辅助属性
        selectStr.append("entryentity.supplybillentryid supplybillentryid,");// 供给业务单据分录ID
        selectStr.append("entryentity.demandwbs demandwbs,");// 需求WBS
        selectStr.append("entryentity.supplywbs supplywbs,");// 供给WBS
        selectStr.append("entryentity.adjustsuggest adjustsuggest,");// 调整建议
        selectStr.append("entryentity.exception exception,");// 异常说明
        // The last entry carries no trailing comma, so any field appended after it needs its own
        // leading separator.
        selectStr.append("entryentity.sexpmsg sexpmsg");// 供给异常说明
        // 添加自定义字段
        IDetailedListRptAddFieldExt detailedListRptAddFieldExt = ExtPluginUtil.getProxyPlugin(null,
                IDetailedListRptAddFieldExt.class, "MRP_DETAILEDLIST_RPT_ADD_FIELD_EXT", null);
        // When the extension exists, the string it returns replaces the whole select list rather
        // than being appended. The extension is given the built list and must return every alias
        // that mergeRowData reads.
        if (detailedListRptAddFieldExt != null) {
            String selectField = detailedListRptAddFieldExt.getSelectField(selectStr);
            selectStr.setLength(0);
            selectStr.append(selectField);
        }
        // 2.设置查询条件
        QFilter qFilter = new QFilter("caculatelog", "=", filterInfo.getDynamicObject("calclogno").getString("number"));
        // The calculation log and material filter values are dereferenced directly, so the report
        // relies on both being filled in on the filter panel.
        qFilter.and(new QFilter("entryentity.material", "=", filterInfo.getDynamicObject("materialnumber").getPkValue()));
        String materialattr = filterInfo.getString("materialattr");
        // The attribute filter is a comma-separated value with possible empty pieces. For example
        // ",10,,20" splits into ["", "10", "", "20"], and blank removal leaves ["10", "20"].
        String[] attrs = materialattr.split(",");
        // 去掉空的物料属性
        attrs = Arrays.stream(attrs).filter(StringUtils::isNotBlank).toArray(String[]::new);
        qFilter.and(new QFilter("entryentity.materialattr", "", attrs));
        // 计划维度：需求或供给计划维度满足其一即可
        QFilter qFilterPlanScope = null;
        // Plan scope is optional. When it is chosen, a row matches if either its demand or its
        // supply plan scope equals it. When it is not chosen, qFilterPlanScope stays null in the
        // filter array.
        DynamicObject filter_planscope = filterInfo.getDynamicObject("filter_planscope");
        if (filter_planscope != null) {
            qFilterPlanScope = new QFilter("entryentity.demandplanscope", "=", filter_planscope.getPkValue());
            qFilterPlanScope.or(new QFilter("entryentity.supplyplanscope", "=", filter_planscope.getPkValue()));
        }
        // 异常
        DynamicObject filter_exceptions = filterInfo.getDynamicObject("filter_exceptions");
        QFilter qFilterExceptions = null;
        if (filter_exceptions != null) {
            // Wildcards sit on both sides, so this is a substring match on either the demand or
            // the supply exception numbers. For example "E01" also matches a stored "E010".
            qFilterExceptions = new QFilter("entryentity.exceptionnumber", "like", "%" + filter_exceptions.getString("number") + "%").or(
                    new QFilter("entryentity.sexpnumber", "like", "%" + filter_exceptions.getString("number") + "%"));
        }
        // 3.query来源数据
        DataSet calDataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_calcdetail", selectStr.toString(), new QFilter[]{qFilter, qFilterPlanScope, qFilterExceptions}, null);
        // 4.合并来源表行数据
        Object unit = filterInfo.getDynamicObject("materialnumber").getDynamicObject("baseunit").getPkValue();
        // Only one material is queried, so its base unit is the unit stamped on every output row.
        DataSet dataSet = mergeRowData(calDataSet, unit, detailedListRptAddFieldExt);
        // 合并后按异常灯过滤
        String filter_exceptions_light = filterInfo.getString("filter_exceptions_light");
        // Light filtering happens after merging because the red, yellow and green counts are not
        // source columns. They are computed in mergeRowData from the exception info map.
        List<String> filterStrs = new ArrayList<>(2);
        if (StringUtils.isNotBlank(filter_exceptions_light)) {
            // The checks use contains, so a value holding several colours, such as "red,yellow",
            // adds one condition per colour.
            if (filter_exceptions_light.contains("red")) {
                filterStrs.add(" redlight > 0");
            }
            if (filter_exceptions_light.contains("yellow")) {
                filterStrs.add(" yellowlight > 0");
            }
            if (filter_exceptions_light.contains("green")) {
                filterStrs.add(" greenlight > 0");
            }
        }
        // With exactly one colour selected, its condition is applied on its own. With none
        // selected, the merged data set is returned unfiltered.
        if (filterStrs.size() == 1) {
            dataSet = dataSet.filter(filterStrs.get(0));
        } else if (filterStrs.size() > 1) {
            dataSet = dataSet.filter(String.join("", filterStrs));
        }
        // The returned set is ordered by date, and useqty holds the running total.
        return dataSet;
    }

    /**
     * 合并来源表行数据
     *
     * @param dataSet                    来自数据库的源数据集
     * @param unitObject                 基本单位id
     * @param detailedListRptAddFieldExt 添加字段扩展类
     * @return 处理后的返回数据
     */
    private DataSet mergeRowData(DataSet dataSet, Object unitObject, IDetailedListRptAddFieldExt detailedListRptAddFieldExt) {
        // Maps a merge key to its output row map. Source rows that produce the same key share one
        // map, and their quantities accumulate in it.
        Map<String, Map<String, Object>> dataMap = new HashMap<>();
        // Formatted dates are used only inside merge keys. Two rows on the same day but at
        // different times therefore count as the same date, while the output "date" column keeps
        // the raw Date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject calcLog = filterInfo.getDynamicObject("calclogno");
        // Exception settings, keyed by exception code, are loaded for the calculation log's
        // creating organisation. They decide which light each code on a row switches on.
        Map<String, JSONObject> exceptionInfoMap = ExceptionUtils.getExceptionInfoMap(calcLog.getLong("createorg.id"));// 获取异常信息
        // The finally block closes the source data set even when processing a row throws.
        try {
            while (dataSet.hasNext()) {// 遍历数据
                Row row = dataSet.next();
                Long material = row.getLong("material");
                Long parentmaterial = row.getLong("parentmaterial");
                String requireBillType = row.getString("demandbillf7");// 需求单据标识
                String dtype = row.getString("demandbilltype");// 需求单据类型
                String requireDate = row.getDate("demanddate") != null ? sdf.format(row.getDate("demanddate")) : ""; // 需求日期
                String supplyBillType = row.getString("supplybillf7");// 供给单据标识
                String stype = row.getString("supplybilltype");// 供给单据类型
                String billentryid = row.getString("billentryid");
                String billid = row.getString("billid");
                Long demandWbs = row.getLong("demandwbs");
                String supplybillentryid = row.getString("supplybillentryid");
                String supplybillid = row.getString("supplybillid");
                String supplyDate = row.getDate("supplydate") != null ? sdf.format(row.getDate("supplydate")) : null; // 供给日期
                Long supplyWbs = row.getLong("supplywbs");
                String exception = row.getString("exception");// 异常字符串
                String exceptionnumber = row.getString("exceptionnumber");// 异常编码，分割字符串
                // Only non-blank codes are normalised. A null code stays null and later yields an
                // empty code array, so no lights are counted.
                if (StringUtils.isNotBlank(exceptionnumber)) {
                    exceptionnumber = exceptionnumber.trim().replace("-", "").replace("", ",");
                }
                // 调整建议
                String adjustsuggest = ResManager.loadKDString("", "DetailedListRptQuery_1", "", new Object[0]).equals(row.getString("adjustsuggest")) ? "" : row.getString("adjustsuggest");
                // 供给异常
                String sexpmsg = row.getString("sexpmsg");// 供给异常字符串
                String spexceptionnumber = row.getString("spexceptionnumber");// 异常编码，分割字符串
                if (StringUtils.isNotBlank(spexceptionnumber)) {
                    spexceptionnumber = spexceptionnumber.trim().replace("-", "").replace("", ",");
                }
                // 需要处理库存数据
                boolean isRequireInv = isInvData(requireBillType);
                if (isRequireInv) {
                    billid = row.get("requireorg") + "" + row.get("materialattr") + "" + row.get("configuredcode");
                    billentryid = row.get("tracknumber") + "" + row.get("demandauxpty") + "" + row.get("demandproject") + "" + row.get("demandplanscope") + "" + demandWbs;
                }
                // The same inventory regrouping is applied to the supply side, using the
                // supply-side dimension columns.
                boolean isSupplyInv = isInvData(supplyBillType);
                if (isSupplyInv) {
                    supplybillid = row.get("supplyorg") + "" + row.get("materialattr") + "" + row.get("configuredcode");
                    supplybillentryid = row.get("suptracknumber") + "" + row.get("supplyauxpty") + "" + row.get("supplyproject") + "" + row.get("supplyplanscope") + "" + supplyWbs;
                }
                // 按单据类型、日期、单据及分录生成合并用的key
                String requireKey = String.format("", dtype, requireDate, billid, billentryid);// 需求单据key
                String supplyKey = String.format("", stype, supplyDate, supplybillid, supplybillentryid);// 供给单据key
                // Null quantities are read as zero, so the comparisons below never meet a null.
                BigDecimal supplyQty = row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
                BigDecimal requireQty = row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");
                BigDecimal qty;
                // The supply side takes the demand quantity when it is positive and no larger than
                // the supply quantity, and otherwise the supply quantity. Demand 30 with supply 50
                // gives 30. Demand 0 with supply 50 gives 50. Demand 60 with supply 50 gives 50.
                if (requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0) {
                    qty = requireQty;//同时存在的情况下,使用剩余小的值 剩余大于0
                } else {
                    qty = supplyQty;
                }
                // 数量为0且存在异常的数据忽略
                if (BigDecimal.ZERO.compareTo(qty) == 0 && row.get("exceptionnumber") != null && !"".equals(row.getString("exceptionnumber").trim())) {
                    continue;
                }
                // 需求放在前面
                if (!"tmp_safe_inv".equals(requireBillType) && !isInvLevelEmptyRequire(dtype)) {
                    PutData putData = new PutData();
                    putData.key = requireKey;
                    putData.entryid = row.getString("entryid");
                    putData.date = row.getDate("demanddate");
                    putData.type = "";
                    putData.priority = row.getString("reqpriority");
                    putData.billType = dtype;
                    putData.billno = row.getString("billno");
                    putData.entryseq = row.getString("billentryseq");
                    putData.bomversion = row.get("bomversion");
                    // The demand side always carries the full demand quantity, not the reduced qty
                    // chosen above.
                    putData.qty = requireQty;
                    putData.org = row.get("requireorg");
                    putData.unit = unitObject;
                    putData.material = material;
                    putData.parentmaterial = parentmaterial;
                    putData.attr = row.get("materialattr");
                    putData.planscope = row.get("demandplanscope");
                    putData.tracknumber = row.get("tracknumber");
                    putData.project = row.get("demandproject");
                    putData.configuredcode = row.get("configuredcode");
                    putData.auxpty = row.get("demandauxpty");
                    // The displayed bill ID is the raw column value, even for inventory rows whose
                    // key part was rebuilt above.
                    putData.billid = row.get("billid");
                    putData.billentity = requireBillType; // 需求单据标识
                    putData.wbs = demandWbs;
                    putData.exception = exception;
                    putData.exceptionnumber = exceptionnumber;
                    // Each code found in the exception info map increments every light whose flag
                    // parses as true. Boolean.parseBoolean accepts only "true" in any case, so
                    // missing flags count nothing. Codes A and B, where A is red and B is red and
                    // yellow, give red 2 and yellow 1.
                    String[] split = exceptionnumber == null ? new String[0] : exceptionnumber.split(",");
                    for (int i = 0; i < split.length; i++) { // 添加异常灯
                        JSONObject jsonObject = exceptionInfoMap.getOrDefault(split[i], null);
                        if (jsonObject != null) {
                            putData.redlight = Boolean.parseBoolean(jsonObject.getString("isredlight")) ? ++putData.redlight : putData.redlight;
                            putData.yellowlight = Boolean.parseBoolean(jsonObject.getString("isyellowlight")) ? ++putData.yellowlight : putData.yellowlight;
                            putData.greenlight = Boolean.parseBoolean(jsonObject.getString("isgreenlight")) ? ++putData.greenlight : putData.greenlight;
                        }
                    }
                    putData.adjustsuggest = adjustsuggest;
                    // Extension values are read per source row, but putMapData keeps them only
                    // when it creates a new key.
                    Map<String, Object> extFields = new HashMap<>();
                    if (detailedListRptAddFieldExt != null) {
                        extFields.putAll(detailedListRptAddFieldExt.getExtFields(row));
                    }
                    this.putMapData(putData, dataMap, extFields);
                }
                // 供给
                if (!"tmp_safe_inv".equals(supplyBillType)) {
                    PutData putData = new PutData();
                    putData.key = supplyKey;
                    putData.entryid = row.getString("entryid");
                    putData.date = row.getDate("supplydate");
                    putData.type = "";
                    putData.priority = row.getString("suppriority");
                    putData.billType = stype;
                    putData.billno = row.getString("supplybillno");
                    putData.entryseq = row.getString("supplybillentryseq");
                    putData.bomversion = row.get("bomversion");
                    // Here the supply side uses the reduced qty computed above.
                    putData.qty = qty;
                    putData.org = row.get("supplyorg");
                    putData.unit = unitObject;
                    putData.material = material;
                    putData.parentmaterial = parentmaterial;
                    putData.attr = row.get("materialattr");
                    putData.planscope = row.get("supplyplanscope");
                    putData.tracknumber = row.get("suptracknumber");
                    putData.project = row.get("supplyproject");
                    putData.configuredcode = row.get("configuredcode");
                    putData.auxpty = row.get("supplyauxpty");
                    putData.billid = row.get("supplybillid");
                    putData.billentity = supplyBillType; // 供给单据标识
                    putData.wbs = supplyWbs;
                    putData.exception = sexpmsg;
                    putData.exceptionnumber = spexceptionnumber;
                    // 添加异常灯
                    String[] split = spexceptionnumber == null ? new String[0] : spexceptionnumber.split(",");
                    for (int i = 0; i < split.length; i++) {
                        JSONObject jsonObject = exceptionInfoMap.getOrDefault(split[i], null);
                        if (jsonObject != null) {
                            putData.redlight = Boolean.parseBoolean(jsonObject.getString("isredlight")) ? ++putData.redlight : putData.redlight;
                            putData.yellowlight = Boolean.parseBoolean(jsonObject.getString("isyellowlight")) ? ++putData.yellowlight : putData.yellowlight;
                            putData.greenlight = Boolean.parseBoolean(jsonObject.getString("isgreenlight")) ? ++putData.greenlight : putData.greenlight;
                        }
                    }
                    putData.adjustsuggest = adjustsuggest;
                    Map<String, Object> extFields = new HashMap<>();
                    if (detailedListRptAddFieldExt != null) {
                        extFields.putAll(detailedListRptAddFieldExt.getExtFields(row));
                    }
                    this.putMapData(putData, dataMap, extFields);
                }
            }
        } finally {
            // The source set is consumed once by the loop above and closed here.
            dataSet.close();
        }
        // 转为列表以便排序
        List<Map<String, Object>> list = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            list.add(entry.getValue());
        }
        // Rows are ordered by ascending date. Dates are never null here, because putMapData
        // refuses entries without a date.
        list.sort((map1, map2) -> {
            Date date1 = (Date) map1.get("date");
            Date date2 = (Date) map2.get("date");
            String type1 = (String) map1.get("type");
            String type2 = (String) map2.get("type");
            if (date1.after(date2)) {
                return 1;
            } else if (date1.before(date2)) {
                return -1;
            }
            if (StringUtils.equals(type1, type2)) {
                return 0;
            }
            // 同日按需求、供给排序
            if (StringUtils.equals("", type1)) {
                return 1;
            }
            return -1;
        });
        // 计算使用量
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            if (i == 0) {
                map.put("useqty", map.get("qty"));
            } else {
                BigDecimal qty = ((BigDecimal) list.get(i - 1).get("useqty")).add((BigDecimal) map.get("qty"));
                map.put("useqty", qty);
            }
        }
        // Map keys become output columns by name in getReturnData.
        return this.getReturnData(list, detailedListRptAddFieldExt);
    }

    /**
     * 是否即时库存数据
     *
     * @param billType 需求单据或供给单据
     * @return 是/否
     */
    private boolean isInvData(String billType) {
        // equalsIgnoreCase returns false for a null bill type, so rows without a bill identifier
        // are not treated as inventory.
        return "im_inv_realbalance".equalsIgnoreCase(billType);
    }

    /**
     * 需求单据类型是否为库存级空需求
     *
     * @param dType 需求单据类型
     * @return 是/否
     */
    private boolean isInvLevelEmptyRequire(String dType) {
        // The match compares display text from the resource file. It therefore depends on the
        // demand type column holding that same localized text.
        return dType.equals(ResManager.loadKDString("", "DetailedListRptQuery_0", "", new Object[0]));
    }

    /**
     * 报表行数据载体类
     */
    private static class PutData {
        /**
         * The merge key. Sides whose keys are equal are combined into one output row.
         */
        public String key;
        /**
         * The source detail entry ID. Merged rows join these with commas.
         */
        public String entryid;
        public Date date;
        public String type;
        public String priority;
        public String billType;
        public String billno;
        public String entryseq;
        public Object bomversion;
        /**
         * The unsigned quantity as read. putMapData may negate it before storing.
         */
        public BigDecimal qty;
        public Object org;
        public Object unit;
        public Object material;
        public Object parentmaterial;
        public Object attr;
        public Object planscope;
        public Object tracknumber;
        public Object project;
        public Object configuredcode;
        public Object auxpty;
        public Object billid;
        public Object billentity;
        public Object wbs;
        public Object exception;
        public Object adjustsuggest;
        public Object exceptionnumber;
        /**
         * Counts of exception codes on this side flagged for each light colour.
         */
        public int redlight = 0;
        public int yellowlight = 0;
        public int greenlight = 0;
    }

    /**
     * 合并行数据到Map中
     *
     * @param putData   要合并的数据
     * @param dataMap   原数据
     * @param extFields 扩展添加的字段数据
     */
    private void putMapData(PutData putData, Map<String, Map<String, Object>> dataMap, Map<String, Object> extFields) {
        // A side without a date is silently dropped, so nothing with a null date ever reaches the
        // date sort.
        if (null == putData || null == putData.date) {
            return;
        }
        // map is null for the first side with this key, which decides between create and merge
        // below.
        Map<String, Object> map = dataMap.get(putData.key);
        boolean isRequire = "".equals(putData.type);
        // 需求，数量需转负值
        if (isRequire) {
            // Negation happens before both the create and the merge branch. The stored sum
            // therefore adds signed values.
            putData.qty = BigDecimal.ZERO.subtract(putData.qty);
        }
        // source falls back to the bare bill number, which may be null, whenever the entry
        // sequence or the bill number is blank.
        String source = putData.billno;
        if (StringUtils.isNotBlank(putData.entryseq) && StringUtils.isNotBlank(putData.billno)) {
            source = String.format("", putData.billno, putData.entryseq);
        }
        // The first side with a key fixes every descriptive field. Later sides only add their
        // quantity and append their entry ID, so their priority, bill number, lights and extension
        // values are discarded. Entry 11 with qty 5 and entry 12 with qty 3 under one key give qty
        // 8 and entryid "11,12".
        if (null == map) {// 为空时新建；不为空时仅需合并数量
            // The capacity of 13 is only a sizing hint. The map holds more entries than that and
            // grows as needed.
            map = new HashMap<>(13);
            // The value must stay a Date, because the sort comparator casts it to Date.
            map.put("date", putData.date);// 此处需存Date类型
            map.put("entryid", putData.entryid);
            map.put("type", putData.type);
            map.put("priority", putData.priority);
            map.put("billtype", putData.billType);
            map.put("billno", putData.billno);
            map.put("entryseq", putData.entryseq);
            map.put("bomversion", putData.bomversion);
            map.put("qty", putData.qty);
            // This zero is a placeholder that the running-total loop in mergeRowData overwrites.
            map.put("useqty", BigDecimal.ZERO);
            map.put("org", putData.org);
            map.put("unit", putData.unit);
            map.put("material", putData.material);
            map.put("parentmaterial", putData.parentmaterial);
            map.put("source", source);
            map.put("materialattribute", putData.attr);
            map.put("planscope", putData.planscope);
            map.put("configuredcode", putData.configuredcode);
            map.put("tracknumber", putData.tracknumber);
            map.put("project", putData.project);
            map.put("auxpty", putData.auxpty);
            map.put("billid", putData.billid);
            map.put("billentity", putData.billentity);
            map.put("", putData.wbs);
            map.put("exception", putData.exception);// 异常字符串
            map.put("exceptionnumber", putData.exceptionnumber);// 异常编码，分割字符串
            map.put("redlight", putData.redlight); // 异常灯
            map.put("yellowlight", putData.yellowlight);// 异常灯
            map.put("greenlight", putData.greenlight); // 异常灯
            map.put("adjustsuggest", putData.adjustsuggest);// 调整建议
            // Extension values are put last, so an extension key that equals a standard column
            // name replaces that column's value.
            if (extFields != null && !extFields.isEmpty()) {
                map.putAll(extFields);
            }
            dataMap.put(putData.key, map);
        } else {
            map.put("qty", putData.qty.add(((BigDecimal) map.get("qty"))));// 合并数量
            map.put("entryid", map.get("entryid") + "," + putData.entryid); // 拼接分录ID
        }
    }

    /**
     * 结果处理
     *
     * @param list                       返回数据
     * @param detailedListRptAddFieldExt 添加字段扩展
     * @return 处理后的返回数据
     */
    private DataSet getReturnData(List<Map<String, Object>> list, IDetailedListRptAddFieldExt detailedListRptAddFieldExt) {
        // The field list fixes the column order. Values are later fetched from each map by field
        // name, so map keys without a Field are dropped and Fields without a map key become null.
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("date", DataType.DateType, true));
        fields.add(new Field("type", DataType.StringType, true));
        fields.add(new Field("entryid", DataType.StringType, true));
        fields.add(new Field("priority", DataType.StringType, true));
        fields.add(new Field("billtype", DataType.StringType, true));
        fields.add(new Field("billno", DataType.StringType, true));
        fields.add(new Field("entryseq", DataType.StringType, true));
        fields.add(new Field("bomversion", DataType.LongType, true));
        fields.add(new Field("unit", DataType.LongType, true));// 基本单位
        fields.add(new Field("qty", DataType.BigDecimalType, true));
        fields.add(new Field("useqty", DataType.BigDecimalType, true));
        fields.add(new Field("org", DataType.LongType, true));
        fields.add(new Field("material", DataType.LongType, true));
        fields.add(new Field("parentmaterial", DataType.LongType, true));
        fields.add(new Field("source", DataType.StringType, true));
        fields.add(new Field("materialattribute", DataType.StringType, true));// 物料属性
        fields.add(new Field("planscope", DataType.LongType, true));// 计划维度
        fields.add(new Field("configuredcode", DataType.LongType, true));// 配置编码
        fields.add(new Field("tracknumber", DataType.LongType, true));// 跟踪号
        fields.add(new Field("project", DataType.LongType, true));// 项目
        fields.add(new Field("auxpty", DataType.LongType, true));// 辅助属性
        fields.add(new Field("billid", DataType.StringType, true));// 单据id
        fields.add(new Field("billentity", DataType.StringType, true));// 单据标识
        fields.add(new Field("", DataType.LongType, true));// WBS
        fields.add(new Field("exception", DataType.StringType, true));// 异常说明
        fields.add(new Field("exceptionnumber", DataType.StringType, true));// 异常编号
        fields.add(new Field("redlight", DataType.IntegerType, true));// 红灯
        fields.add(new Field("yellowlight", DataType.IntegerType, true));// 黄灯
        fields.add(new Field("greenlight", DataType.IntegerType, true));// 绿灯
        fields.add(new Field("adjustsuggest", DataType.StringType, true));// 调整建议
        // 自定义添加字段，若扩展类不为空则调用该方法
        if (detailedListRptAddFieldExt != null) {
            // The extension's columns are added before RowMeta is built. Their values must already
            // be in the maps through getExtFields.
            detailedListRptAddFieldExt.addRowMetaFields(fields);
        }
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        // Uses the same algorithm key as the query in query.
        Algo algo = Algo.create(algoKey);
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String, Object> entry : list) {
            // Each row array is sized to the full field list, extension columns included, and
            // filled in field order.
            Object[] values = new Object[fields.size()];
            Field[] field = metas.getFields();
            for (int i = 0; i < field.length; i++) {
                values[i] = entry.get(field[i].getName());
            }
            builder.append(values);
        }
        // The built set holds one row per merged key, in the sorted list order.
        return builder.build();
    }
}
