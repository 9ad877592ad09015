/*
 * Supplies the data for the project assembly shortage report in two passes. queryBatchBy turns the
 * panel filters into conditions on mrp_projectassshorttpl and returns only the matching row ids,
 * in display order and in batches of 200. For each batch, doQuery reloads those rows with their
 * quantity fields through the shared AlgoX session, groups them with
 * ProjectAssShortnRptXMapFunction, commits the session and reads the result back. doQuery also
 * stores the date-column layout, derived from the chosen log's plan date, in the custom parameters
 * under allShowDateColumns.
 */
package kd.mmc.mrp.report.project;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.ass.ProjectAssShortnRptXMapFunction;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class ProjectAssShortnRptQuery extends ReportExtBaseQueryPlugin {
    /**
     * This key names the ORM input that queryDataset feeds into the session.
     */
    private static final String ALGO_KEY = ProjectAssShortnRptQuery.class.getName();
    /**
     * One session per plugin instance is shared by queryDataset and doQuery. Each batch builds its
     * job on it, and doQuery commits it.
     */
    JobSession session = AlgoX.createSession("ProjectAssShortnRptQuery");

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = this.getQueryParam();
        // ProjectQueryUtil extends the base columns, using decimal as the type and the current
        // query parameters as input.
        ProjectQueryUtil.initColumnListN(columnList, queryParam, "decimal", false);
        return columnList;
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam param) {
        // 1.建立过滤条件
        final QFilter[] filters = buildFilterBatch(param);
        // Only the id is selected. The sort order fixes the order in which ids reach doQuery batch
        // by batch, so changing it reorders the report.
        DataSet dataSet = QueryServiceHelper.queryDataSet("ProjectAssShortnRptQuery",
                "mrp_projectassshorttpl", "id id", filters,
                "requireorg,project desc,productline desc,requirematerial,stockmaterial,type");
        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        // Each doQuery call therefore receives at most 200 ids.
        byBatchInfo.setCountPerBatch(200);
        return dataSet;
    }

    /**
     * 建立过滤条件
     *
     * @param param
     * @return
     */
    private QFilter[] buildFilterBatch(ReportQueryParam param) {
        List<QFilter> filterList = buildFilter(param);
        FilterInfo filter = param.getFilter();
        // The stock-material condition is applied only here. doQuery filters by id alone, so it
        // relies on the batch ids already reflecting every panel filter.
        DynamicObjectCollection stockMaterialFilter = filter.getDynamicObjectCollection("f_stockmaterial");
        if (null != stockMaterialFilter && !stockMaterialFilter.isEmpty()) {
            List<Long> stockMaterialIdList = stockMaterialFilter.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("stockmaterial", "in", stockMaterialIdList));
        }
        return filterList.toArray(new QFilter[0]);
    }

    @Override
    public DataSet doQuery(ReportQueryParam param, Object extraParam) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        DynamicObject lognumber = filterInfo.getDynamicObject("f_lognumber");
        // Without a plan run log there is no plan date for the date columns, so the query stops
        // with a business error asking the user to choose one.
        if (lognumber == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“计划运算号”。", "ProjectAssShortnRptQuery_0", "mmc-mrp-report", new Object[0]));
        }
        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        Set<Long> entryIds = new HashSet<>(currentBatchRows.size());
        for (Row currentBatchRow : currentBatchRows) {
            // Column 0 is the id selected in queryBatchBy, so the set holds template row ids.
            Long entryId = currentBatchRow.getLong(0);
            entryIds.add(entryId);
        }
        // 检查lognumber的计划日期，将其的展示的时间区间暂时记录下来
        Date date = lognumber.getDate("plandate");
        // The column layout is derived from the log's plandate. It is serialized to Base64 so that
        // it can travel as a string in the custom parameters.
        Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date);
        String showDateColumnStr = SerializationUtils.serializeToBase64(showDateColumnMap);
        param.getCustomParam().put("allShowDateColumns", showDateColumnStr);
        // 2. 按当前批次的id查询数据
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(new QFilter("id", "in", entryIds));
        DataSetX dataSetX = queryDataset(filterList.toArray(new QFilter[0]));

        // 3. 分组聚合
        DataSetX dataSetXReduce = dataSetX.reduceGroup(new ProjectAssShortnRptXMapFunction());

        // 4. 输出到缓存
        final DataSetOutput output = new DataSetOutput(dataSetXReduce.getRowMeta());
        final String outputId = output.getId();
        dataSetXReduce.output(output);

        // 5. 提交，并同步等待计算完成
        session.commit(30, TimeUnit.MINUTES);

        // 6. 从缓存中读计算结果
        return session.readDataSet(outputId);
    }

    /**
     * 从DB中查询获得数据集
     */
    private DataSetX queryDataset(QFilter[] filters) {
        // 构造select子句
        String selectFields = getSelectFields();
        OrmInput input = new OrmInput(ALGO_KEY, "mrp_projectassshorttpl", selectFields, filters);
        return session.fromInput(input);
    }

    private String getSelectFields() {
        List<String> selectFields = new ArrayList<>(67);
        selectFields.add("lognumber");
        selectFields.add("requireorg");
        selectFields.add("producthierarchy");
        selectFields.add("project");
        selectFields.add("productline");
        selectFields.add("requirematerial");
        selectFields.add("stockmaterial");
        selectFields.add("type");
        selectFields.add("bomused");
        selectFields.add("monthqtys");
        selectFields.add("weekqtys");
        // Each name must be a field of mrp_projectassshorttpl, and together they form the single
        // comma-separated select clause.
        return String.join(",", selectFields);
    }

    /**
     * 建立查询条件
     */
    private List<QFilter> buildFilter(ReportQueryParam param) {
        List<QFilter> filterList = new ArrayList<>();
        FilterInfo filter = param.getFilter();
        // 计划运算号
        DynamicObject logNumberFilter = filter.getDynamicObject("f_lognumber");
        // Every condition below is added only when its panel field has a value, so an empty panel
        // yields no conditions.
        if (logNumberFilter != null) {
            filterList.add(new QFilter("lognumber", "=", logNumberFilter.getLong("id")));
        }
        // 需求组织
        DynamicObjectCollection orgFilter = filter.getDynamicObjectCollection("f_requireorg");
        if (null != orgFilter && !orgFilter.isEmpty()) {
            // For example, choosing organisations 5 and 7 gives requireorg in (5, 7).
            List<Long> orgIdList = orgFilter.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("requireorg", "in", orgIdList));
        }
        // 方案
        DynamicObjectCollection projectFilter = filter.getDynamicObjectCollection("f_project");
        if (null != projectFilter && !projectFilter.isEmpty()) {
            List<Long> projectIdList = projectFilter.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("project", "in", projectIdList));
        }
        // 项目
        DynamicObjectCollection productLineFilter = filter.getDynamicObjectCollection("f_productline");
        if (null != productLineFilter && !productLineFilter.isEmpty()) {
            List<Long> productLineIdList =
                    productLineFilter.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("productline", "in", productLineIdList));
        }
        // 需求物料
        DynamicObjectCollection materialFilter = filter.getDynamicObjectCollection("f_requirematerial");

        if (null != materialFilter && !materialFilter.isEmpty()) {
            List<Long> materialIdList = materialFilter.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("requirematerial", "in", materialIdList));
        }

        // 缺料情况类型
        String typeFilter = filter.getString("f_type");
        if (typeFilter != null) {
            // f_type holds a comma-separated multi-select value, and empty pieces are dropped, so
            // ",A,B" becomes type in {A, B}.
            String[] typestr = typeFilter.split(",");
            Set<String> types = new HashSet<>(8);
            for (String str : typestr) {
                if (str == null || str.length() <= 0) {
                    continue;
                }
                types.add(str);
            }
            if (!types.isEmpty()) {
                filterList.add(new QFilter("type", "in", types));
            }
        }
        // 汇总类型
        String fsumtype = filter.getString("f_sumtype");
        if (fsumtype != null) {
            // sumtype, and entityname below, must match the panel value exactly whenever one is
            // supplied.
            filterList.add(new QFilter("sumtype", "=", fsumtype));
        }

        // 分录类型
        String entityname = filter.getString("f_entityname");
        if (entityname != null) {
            filterList.add(new QFilter("entityname", "=", entityname));
        }

        // 展示数据筛选
        String showdata = filter.getString("f_showdata");
        // Only the value A narrows the rows; any other f_showdata value leaves them unfiltered.
        if (showdata != null && "A".equals(showdata)) {
            filterList.add(new QFilter("showdata", "=", showdata));
        }

        return filterList;
    }
}
