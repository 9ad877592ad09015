/*
 * Feeds the kitting report in batches. An id-only query, ordered by organization, product
 * hierarchy, material and type, defines the batches. Each batch is then reloaded with full fields
 * and folded by a reduce function in a distributed job on a shared session. The filter panel
 * values become QFilters in one method that feeds the id query. The plan run's date is serialized
 * into the custom parameters so later stages can build the same date columns the form plugin
 * relies on.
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
import kd.mmc.mrp.report.ass.MaterialKittingnRptXMapFunction;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class MaterialKittingRptQuery extends ReportExtBaseQueryPlugin {
    /**
     * Used as the algorithm key of the ORM input that loads a batch's full rows.
     */
    private static final String ALGO_KEY = MaterialKittingRptQuery.class.getName();

    /**
     * One job session per plugin instance; queryDataset registers its input here and doQuery
     * commits and reads back through the same session.
     */
    JobSession session = AlgoX.createSession("MaterialKittingRptQuery");

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = getQueryParam();
        // Date and quantity columns are added to the base columns by the shared project utility,
        // using the same query parameters the data query sees.
        ProjectQueryUtil.initColumnListN(columnList, queryParam, "text", true);
        return columnList;
    }

    public DataSet queryBatchBy(ReportQueryParam param) {
        QFilter[] filters = buildFilter(param);  //根据过滤条件生成过滤器
        // Only ids are selected, so this query stays light. The sort order fixes how rows fall
        // into batches, and each batch holds 200 rows, whose ids doQuery then reloads in full.
        DataSet dataSet = QueryServiceHelper.queryDataSet("ProjectAssShortnRptQuery",
                "mrp_materialkittingrpt", "id id",
                filters, "requireorg,productline desc,productfamily desc,productseries desc,productmodel desc,material,type");
        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        byBatchInfo.setCountPerBatch(200);
        return dataSet;
    }

    public DataSet doQuery(ReportQueryParam param, Object extraParam) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        DynamicObject lognumber = filterInfo.getDynamicObject("f_lognumber");   //计划运算号
        // Without a plan run there is no plan date to build columns from, so the query stops with
        // a message asking the user to pick one.
        if (lognumber == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“计划运算号”。", "ProjectKittingnRptQuery_0", "mmc-mrp-report"));
        }

        //第一步：筛选出跑批的数据
        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        // Column 0 of each batch row is the id selected by queryBatchBy.
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        Set<Long> entryIds = new HashSet<>(currentBatchRows.size());//当前批次的行id
        for (Row currentBatchRow : currentBatchRows){
            Long entryId = currentBatchRow.getLong(0);
            entryIds.add(entryId);
        }

        //第二步：将时间以序列化的形式写入参数中
        Date date = lognumber.getDate("plandate");  //计划日期
        // Builds the date columns from the plan date with the values 18 and 90 and stores them
        // Base64-serialized under allShowDateColumns, where later stages can read them.
        Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date, 18, 90);
        String showDateColumnStr = SerializationUtils.serializeToBase64(showDateColumnMap);
        param.getCustomParam().put("allShowDateColumns", showDateColumnStr);   //将时间写入参数中

        //第三步：获取需要计算的数据集
        List<QFilter> filterList = new ArrayList<>(1);
        // Restricts the full reload to the ids of the current batch only.
        filterList.add(new QFilter("id", "in", entryIds));
        DataSetX dataSetX = queryDataset(filterList.toArray(new QFilter[0]));
        // Rows are grouped and folded by the reduce function into report rows.
        DataSetX  dataSetXReduce = dataSetX.reduceGroup(new  MaterialKittingnRptXMapFunction());

        // 第四步：构建输出，并获取结果集
        DataSetOutput output = new DataSetOutput(dataSetXReduce.getRowMeta());
        String outputId = output.getId();
        dataSetXReduce.output(output);  // 写入输出配置
        session.commit(30, TimeUnit.MINUTES);

        // 从输出ID读取数据集
        return session.readDataSet(outputId);
    }

    /**
     * 查询DataSetX
     *
     * @param filters
     * @return DataSetX
     */
    private DataSetX queryDataset(QFilter[] filters) {
        String selectFields = getSelectFields();
        OrmInput input = new OrmInput(ALGO_KEY, "mrp_materialkittingrpt", selectFields, filters);
        return session.fromInput(input);
    }


    /**
     * 获取查询字段
     *
     * @return 字段选择逻辑表达式
     */
    private String getSelectFields() {
        // The grouping and display fields come first, followed by the per-period quantity fields
        // that the reduce function spreads over the date columns.
        List<String> selectFields = new ArrayList<>(64);
        //状态，分组字段，展示字段
        selectFields.add("lognumber");
        selectFields.add("requireorg");
        selectFields.add("productline");
        selectFields.add("productfamily");
        selectFields.add("productseries");
        selectFields.add("productmodel");
        selectFields.add("material");
        selectFields.add("inventory");
        // The alias exposes this field as shortagematerial, the name the form plugin reads when a
        // month cell is clicked.
        selectFields.add("shortagematerial_tag shortagematerial");
        selectFields.add("type");

        //日期类型
        selectFields.add("monthqtys");
        selectFields.add("weekqtys");
        return String.join(",", selectFields);
    }

    /*
     * 根据查询的定的过滤条件构建过滤器
     * */
    private QFilter[] buildFilter(ReportQueryParam param) {
        // Each condition is added only when its filter value is present. Multi-select fields
        // become an in-list of their ids, so an empty selection means no restriction on that
        // dimension.
        List<QFilter> filterList = new ArrayList<>();
        FilterInfo filter = param.getFilter();   //过滤器信息

        DynamicObject logNumberFilter = filter.getDynamicObject("f_lognumber");   //计划运算号
        if (logNumberFilter != null) {
            filterList.add(new QFilter("lognumber", "=", logNumberFilter.getLong("id")));
        }

        DynamicObjectCollection orgFilter = filter.getDynamicObjectCollection("f_requireorg");  //需求公司
        if (orgFilter != null && !orgFilter.isEmpty()) {
            List<Long> orgIdList = orgFilter.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("requireorg", "in", orgIdList));
        }

        DynamicObjectCollection productLineFilter = filter.getDynamicObjectCollection("f_productline");  //产品线
        if (productLineFilter != null && !productLineFilter.isEmpty()) {
            List<Long> productLineIdList = productLineFilter.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("productline", "in", productLineIdList));
        }

        DynamicObjectCollection productfamilyFilter = filter.getDynamicObjectCollection("f_productfamily");  //产品系列
        if (productfamilyFilter != null && !productfamilyFilter.isEmpty()) {
            List<Long> productfamilyIdList = productfamilyFilter.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("productfamily", "in", productfamilyIdList));
        }

        DynamicObjectCollection productseriesFilter = filter.getDynamicObjectCollection("f_productseries");  //产品族
        if (productseriesFilter != null && !productseriesFilter.isEmpty()) {
            List<Long> productseriesIdList = productseriesFilter.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("productseries", "in", productseriesIdList));
        }

        DynamicObjectCollection productmodelFilter = filter.getDynamicObjectCollection("f_productmodel");  //产品型号
        if (productmodelFilter != null && !productmodelFilter.isEmpty()) {
            List<Long> productmodelIdList = productmodelFilter.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("productmodel", "in", productmodelIdList));
        }

        DynamicObjectCollection materialFilter = filter.getDynamicObjectCollection("f_requirematerial");  //物料
        if (materialFilter != null && !materialFilter.isEmpty()) {
            List<Long> materialIdList = materialFilter.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter("material", "in", materialIdList));
        }
        // Splits on commas and keeps only non-empty pieces, so ",A,B,C,D,E," gives the set {A, B,
        // C, D, E}. An empty string gives an empty set, which adds no condition.
        String typeFilter = filter.getString("f_type");  //类型
        if (typeFilter!=null) {
            String [] typestr = typeFilter.split(",");
            Set<String> types = new HashSet<>(8);
            for (String str : typestr){
                if(str!=null && str.length() > 0){
                    types.add(str);
                }
            }
            if (!types.isEmpty()) {
                filterList.add(new QFilter("type", "in", types));
            }
        }

        // 求和方式
        String fsumtype = filter.getString("f_sumtype");
        if (fsumtype != null) {
            filterList.add(new QFilter("sumtype", "=", fsumtype));
        }

        // 数据版本
        String entityname = filter.getString("f_entityname");
        if (entityname != null) {
            filterList.add(new QFilter("entityname", "=", entityname));
        }
        return filterList.toArray(new QFilter[0]);
    }

}
