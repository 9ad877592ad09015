/*
 * Supplies data for the long-term project kitting report in batches, and the base class drives the
 * calls. queryBatchBy returns the ordered ids of the mrp_projectkittingtpl rows that match the
 * report filters and sets 200 ids per batch. doQuery then takes one batch of those ids and loads
 * the full rows into the shared AlgoX session. It groups and reduces them with
 * ProjectKittingnRptXMapFunction, commits the job and reads the result back as a DataSet. It also
 * stores the date columns worked out from the log's plan date in the query's custom parameters.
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
import kd.mmc.mrp.report.ass.ProjectKittingnRptXMapFunction;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class ProjectKittingnRptQuery extends ReportExtBaseQueryPlugin {
	// algo的key
	private static final String ALGO_KEY = ProjectKittingnRptQuery.class.getName();
	// 计算会话
	JobSession session = AlgoX.createSession("ProjectKittingnRptQuery");

	/**
	 * 初始化报表列
	 * @param columns
	 * @return
	 * @throws Throwable
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> columnList = super.getColumns(columns);
		ReportQueryParam queryParam = getQueryParam();
		// Column building is handed to ProjectQueryUtil, with the current query parameters and the
		// "text" type flag.
		ProjectQueryUtil.initColumnListN(columnList, queryParam, "text", true);
		return columnList;
	}
	/**
	 * 批量拉取
	 * @param param
	 * @return
	 */
	public DataSet queryBatchBy(ReportQueryParam param) {
		QFilter[] filters = buildFilter(param);
		// Only the id is selected, so each batch row holds its id in column 0, which is where
		// doQuery reads it.
		DataSet dataSet = QueryServiceHelper.queryDataSet("ProjectAssShortnRptQuery", "mrp_projectkittingtpl", "id id",
				filters, "requireorg,project desc,productline desc,requirematerial,type");
		IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
		byBatchInfo.setCountPerBatch(200);
		return dataSet;
	}
	/**
	 * 数据查询 返回DataSet。按当前批次的id查询并汇总
	 * @param param
	 * @param obj
	 * @return
	 * @throws Throwable
	 */
	public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {
		FilterInfo filterInfo = param.getFilter();
		DynamicObject lognumber = filterInfo.getDynamicObject("f_lognumber");
		// buildFilter lets a missing log pass, but the detail query stops here with a message
		// asking the user to pick a calculation log first.
		if(lognumber == null) { 
			throw new KDBizException(ResManager.loadKDString("请先选择“计划运算号”。","ProjectKittingnRptQuery_0", "mmc-mrp-report", new Object[0]));
		}
		IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
		// The batch rows are the ids chosen by queryBatchBy for the current batch; a set drops any
		// repeated ids.
		List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
		Set<Long> entryIds = new HashSet<>(currentBatchRows.size());
		for (Row currentBatchRow : currentBatchRows) {
			// 获取 id
			Long entryId = currentBatchRow.getLong(0);
			entryIds.add(entryId);
		}
		// 将可展示的日期列存入自定义参数中
		Date date = lognumber.getDate("plandate");
		// The date columns come from the log's plan date and are serialized to Base64 under
		// allShowDateColumns, so the rest of the query can read them as a single string.
		Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date);
		String showDateColumnStr = SerializationUtils.serializeToBase64(showDateColumnMap);
		param.getCustomParam().put("allShowDateColumns",showDateColumnStr);
		
		List<QFilter> filterList = new ArrayList<>(1);
		filterList.add(new QFilter("id", "in", entryIds));
		DataSetX dataSetX = queryDataset(filterList.toArray(new QFilter[0]));
		// The full rows of this batch are grouped and reduced into report rows by the map function
		// before they are written to an output.
		DataSetX dataSetXReduce = dataSetX.reduceGroup(new ProjectKittingnRptXMapFunction());
		DataSetOutput output = new DataSetOutput(dataSetXReduce.getRowMeta());
		String outputId = output.getId();
		dataSetXReduce.output(output);
		// Runs the job with a 30-minute limit; the result is then read back by the output id taken
		// before the commit.
		session.commit(30, TimeUnit.MINUTES);
		return session.readDataSet(outputId);
	}
	private DataSetX queryDataset(QFilter[] filters) {
		String selectFields = getSelectFields();
		OrmInput input = new OrmInput(ALGO_KEY, "mrp_projectkittingtpl", selectFields, filters);
		return session.fromInput(input);
	}

	private String getSelectFields() {
		// 查询字段
		List<String> selectFields = new ArrayList<>(64);
		selectFields.add("lognumber");
		selectFields.add("requireorg");
		selectFields.add("producthierarchy");
		selectFields.add("project");
		selectFields.add("productline");
		selectFields.add("requirematerial");
		selectFields.add("inventory");
		selectFields.add("shortagematerial_tag shortagematerial");
		selectFields.add("type");
		selectFields.add("incrementtype");
		selectFields.add("monthqtys");
		selectFields.add("weekqtys");
		return String.join(",", selectFields);
	}
	/**
	 * 过滤条件
	 */
	private QFilter[] buildFilter(ReportQueryParam param) {
		// Every filter is optional, and each one that is set adds a condition. The multi-select
		// fields supply id lists for "in" conditions.
		List<QFilter> filterList = new ArrayList<>();
		FilterInfo filter = param.getFilter();
		DynamicObject logNumberFilter = filter.getDynamicObject("f_lognumber");
		if (logNumberFilter != null) {
			filterList.add(new QFilter("lognumber", "=", logNumberFilter.getLong("id")));
		}
		DynamicObjectCollection orgFilter = filter.getDynamicObjectCollection("f_requireorg");
		if (orgFilter != null && !orgFilter.isEmpty()) {
			List<Long> orgIdList = orgFilter.stream().map(v -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("requireorg", "in", orgIdList));
		}
		DynamicObjectCollection projectFilter = filter.getDynamicObjectCollection("f_project");
		if (projectFilter != null && !projectFilter.isEmpty()) {
			List<Long> projectIdList = projectFilter.stream().map(v -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("project", "in", projectIdList));
		}
		DynamicObjectCollection productLineFilter = filter.getDynamicObjectCollection("f_productline");
		if (productLineFilter != null && !productLineFilter.isEmpty()) {
			List<Long> productLineIdList = productLineFilter.stream().map(v -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("productline", "in", productLineIdList));
		}
		DynamicObjectCollection materialFilter = filter.getDynamicObjectCollection("f_requirematerial");
		if (materialFilter != null && !materialFilter.isEmpty()) {
			List<Long> materialIdList = materialFilter.stream().map(v -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("requirematerial", "in", materialIdList));
		}
		String typeFilter = filter.getString("f_type");
		if (typeFilter != null) {
			// A comma list with leading and trailing commas splits into empty parts, which are
			// skipped; ",A,B,C,D,E," gives the set {A,B,C,D,E}.
			String[] typestr = typeFilter.split(",");
			Set<String> types=new HashSet<>(8);
			for(String str: typestr) {
				if(str!=null&&str.length()>0)types.add(str);
			}
			if (!types.isEmpty()) {
				filterList.add(new QFilter("type", "in", types));
			}
		}
		String fsumtype = filter.getString("f_sumtype");
		// Summary type and entity name become equality conditions only when they are set.
		if(fsumtype!=null) {
			filterList.add(new QFilter("sumtype", "=", fsumtype));
		}
		String entityname = filter.getString("f_entityname");
		if(entityname!=null) {
			filterList.add(new QFilter("entityname", "=", entityname));
		}
		return filterList.toArray(new QFilter[0]);
	}
}
