/*
 * Runs the project forecast shortage report in batches over mrp_materialassshorttpl. queryBatchBy
 * applies every panel filter plus the stock-material filter and returns only row ids, in report
 * order, 200 per batch. For each batch, doQuery reloads the full rows for those ids through the
 * AlgoX JobSession held in a field. It reduces them with MaterialAssShortnRptXMapFunction, commits
 * the session and returns the output DataSet. The plan-date columns are passed along in the custom
 * parameters, and getColumns delegates column setup to ProjectQueryUtil.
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
import kd.mmc.mrp.report.ass.MaterialAssShortnRptXMapFunction;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

/**
 * @description:项目预测缺料表-MaterialAssShortnRpt
 */
public class MaterialAssShortnRptQuery extends ReportExtBaseQueryPlugin {

	private static final String ALGO_KEY = MaterialAssShortnRptQuery.class.getName();
	/**
	 * One JobSession per plugin instance, shared by queryDataset (which adds the input) and
	 * doQuery (which outputs, commits and reads back).
	 */
	JobSession session = AlgoX.createSession("MaterialAssShortnRptQuery");

	/**
	 * 设置过滤 ，显示格式化
	 *
	 * @param columns 报表列对象
	 * @return 结果列对象
	 * @throws Throwable t
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> columnList = super.getColumns(columns);
		ReportQueryParam queryParam = this.getQueryParam();


		ProjectQueryUtil.initColumnListN(columnList, queryParam, "decimal", false);

		return columnList;
	}

	public DataSet queryBatchBy(ReportQueryParam param) {
		QFilter[] filters = this.buildFilterBatch(param);
		// Only the id is selected; the sort fixes the row order, so each batch follows requireorg,
		// then product line/family/series/model descending, then material, stockmaterial and type.
		DataSet dataSet = QueryServiceHelper.queryDataSet("ProjectAssShortnRptQuery", "mrp_materialassshorttpl", "id id", filters, "requireorg,productline desc,productfamily desc,productseries desc,productmodel desc,material,stockmaterial,type");
		IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
		// Each doQuery call therefore receives at most 200 ids.
		byBatchInfo.setCountPerBatch(200);
		return dataSet;
	}



	private QFilter[] buildFilterBatch(ReportQueryParam param) {
		// Starts from the shared panel filters; the stock-material restriction is added only on
		// this batch path.
		List<QFilter> filterList = this.buildFilter(param);

		FilterInfo filter = param.getFilter();
		DynamicObjectCollection stockMaterialFilter = filter.getDynamicObjectCollection("f_stockmaterial");
		if (stockMaterialFilter != null && !stockMaterialFilter.isEmpty()) {
			// Each selected stock material becomes its id, e.g. two picks give an "in" filter with
			// two ids; a null or empty selection adds nothing.
			List<Long> stockMaterialIdList = stockMaterialFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("stockmaterial", "in", stockMaterialIdList));
		}

		return filterList.toArray(new QFilter[0]);
	}


	public DataSet doQuery(ReportQueryParam param, Object ignore) throws Throwable {

		FilterInfo filterInfo = param.getFilter();
		DynamicObject lognumber = filterInfo.getDynamicObject("f_lognumber");
		// A plan log is mandatory; without it the query stops with a localized KDBizException
		// instead of returning data.
		if (lognumber == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择“计划运算号”。", "ProjectAssShortnRptQuery_0", "mmc-mrp-report", new Object[0]));

		} else {
			// 当前批次信息
			IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
			// Rows from queryBatchBy have a single id column, so getLong(0) is the template row id.
			List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
			Set<Long> entryIds= new HashSet<>(currentBatchRows.size()) ;
			for(Row currentBatchRow : currentBatchRows){
				Long entryId = currentBatchRow.getLong(0);
				  entryIds.add(entryId);
			}

			// The log's plan date, with 18 and 90, produces the date-column map used to show
			// dates.
			Date date = lognumber.getDate("plandate");
			Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date, 18, 90);
			String showDateColumnStr = SerializationUtils.serializeToBase64(showDateColumnMap);
			// The map is serialized to Base64 so it can travel in the query's custom parameters
			// under allShowDateColumns.
			param.getCustomParam().put("allShowDateColumns", showDateColumnStr);

			List<QFilter> filterList = new ArrayList<>(1);
			// The panel filters were already applied when the ids were chosen, so filtering by id
			// alone is enough here.
			filterList.add(new QFilter("id", "in", entryIds));

			DataSetX dataSetX = this.queryDataset(filterList.toArray(new QFilter[0]));
			DataSetX dataSetXReduce = dataSetX.reduceGroup(new MaterialAssShortnRptXMapFunction());

			DataSetOutput output = new DataSetOutput(dataSetXReduce.getRowMeta());
			String outputId = output.getId();
			// The reduced result is written to an output whose id is kept, because the DataSet is
			// read back by that id after commit.
			dataSetXReduce.output(output);
			// Commit runs the queued jobs with a 30-minute limit before the output can be read.
			this.session.commit(30, TimeUnit.MINUTES);
			return this.session.readDataSet(outputId);
		}
	}

	private DataSetX queryDataset(QFilter[] filters) {
		String selectFields = this.getSelectFields();
		OrmInput input = new OrmInput(ALGO_KEY, "mrp_materialassshorttpl", selectFields, filters);
		return this.session.fromInput(input);
	}

	private String getSelectFields(){
		// The eleven fields are joined with commas, e.g.
		// "lognumber,requireorg,...,monthqtys,weekqtys".
		List<String> selectFields = new ArrayList<>(67);
		selectFields.add("lognumber");
		selectFields.add("requireorg");
		selectFields.add("productline");
		selectFields.add("productfamily");
		selectFields.add("productseries");
		selectFields.add("productmodel");
		selectFields.add("material");
		selectFields.add("stockmaterial");
		selectFields.add("type");
		selectFields.add("monthqtys");
		selectFields.add("weekqtys");
		return String.join(",", selectFields);
	}

	private List<QFilter> buildFilter(ReportQueryParam param) {
		// 组装过滤信息
		List<QFilter> filterList = new ArrayList<>();
		FilterInfo filter = param.getFilter();
		DynamicObject logNumberFilter = filter.getDynamicObject("f_lognumber");
		// Each condition is added only when its panel value is set; an unset field leaves that
		// column unrestricted.
		if (logNumberFilter != null) {
			filterList.add(new QFilter("lognumber", "=", logNumberFilter.getLong("id")));
		}

		DynamicObjectCollection orgFilter = filter.getDynamicObjectCollection("f_requireorg");
		// Multi-select base data filters map to id lists for an "in" filter; null or empty
		// selections are skipped.
		if (orgFilter != null && !orgFilter.isEmpty()) {
			List<Long> orgIdList = orgFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("requireorg", "in", orgIdList));
		}

		DynamicObjectCollection productLineFilter = filter.getDynamicObjectCollection("f_productline");
		if (productLineFilter != null && !productLineFilter.isEmpty()) {
			List<Long> productLineIdList = productLineFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("productline", "in", productLineIdList));
		}

		DynamicObjectCollection productfamilyFilter = filter.getDynamicObjectCollection("f_productfamily");
		if (productfamilyFilter != null && !productfamilyFilter.isEmpty()) {
			List<Long> productfamilyIdList = productfamilyFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("productfamily", "in", productfamilyIdList));
		}

		DynamicObjectCollection productseriesFilter = filter.getDynamicObjectCollection("f_productseries");
		if (productseriesFilter != null && !productseriesFilter.isEmpty()) {
			List<Long> productseriesIdList = productseriesFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("productseries", "in", productseriesIdList));
		}

		DynamicObjectCollection productmodelFilter = filter.getDynamicObjectCollection("f_productmodel");
		if (productmodelFilter != null && !productmodelFilter.isEmpty()) {
			List<Long> productmodelIdList = productmodelFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("productmodel", "in", productmodelIdList));
		}


		DynamicObjectCollection materialFilter = filter.getDynamicObjectCollection("f_requirematerial");
		if (materialFilter != null && !materialFilter.isEmpty()) {
			List<Long> materialIdList = materialFilter.stream().map((v) -> {
				return v.getLong("id");
			}).collect(Collectors.toList());
			filterList.add(new QFilter("material", "in", materialIdList));
		}


		String typeFilter = filter.getString("f_type");
		if (typeFilter != null) {
			// The comma-separated type string is split and blank parts dropped, e.g. "A,,B" gives
			// {A, B}; a string of only commas yields an empty set, which adds no condition.
			String[] typestr = typeFilter.split(",");
			Set<String> types = new HashSet<>(8);
			for (String str : typestr) {
				if (str != null && str.length() > 0) {
					types.add(str);
				}
			}
			if (!types.isEmpty()) {
				filterList.add(new QFilter("type", "in", types));
			}
		}

		String fsumtype = filter.getString("f_sumtype");
		if (fsumtype != null) {
			filterList.add(new QFilter("sumtype", "=", fsumtype));
		}

		String entityname = filter.getString("f_entityname");
		if (entityname != null) {
			filterList.add(new QFilter("entityname", "=", entityname));
		}

		String showdata = filter.getString("f_showdata");
		// Only the value A restricts showdata; any other value adds no condition.
		if (showdata != null && "A".equals(showdata)) {
			filterList.add(new QFilter("showdata", "=", showdata));
		}

		return filterList;
	}

}
