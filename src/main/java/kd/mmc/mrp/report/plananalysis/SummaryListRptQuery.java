/*
 * Builds the MRP calculation summary report. query reads the detail entries of one calculation log
 * from mrp_calcdetail, narrows them by the filter and by material ranges, and joins base units
 * from bd_material. mergeData then folds the rows into one row per combination of the chosen
 * showkeycols dimensions, summing supply, requirement and newly generated quantities per bill
 * type. getReturnData turns the grouped maps into a dataset whose quantity columns are created at
 * run time, and exception light counts then filter it. getColumns must run after query on the same
 * thread: it reads the column keys mergeData stored in the ThreadLocal, adds matching child
 * columns and drops unselected dimension columns. Extension plugins may rewrite the select list,
 * add filters and post-process the final dataset.
 */
package kd.mmc.mrp.report.plananalysis;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.krpc.common.json.JSONObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IaddDatasetExt;
import kd.mmc.mrp.business.custom.ext.IgetCustomFilter;
import kd.mmc.mrp.business.custom.ext.getCustomFilterImpl;
import kd.mmc.mrp.common.util.ExceptionUtils;
import kd.mmc.mrp.utils.ExtPluginUtil;

public class SummaryListRptQuery extends AbstractReportListDataPlugin {

	/**
	 * Key passed to every QueryServiceHelper and Algo call of this plugin. It is the runtime class
	 * name, so a subclass gets its own key.
	 */
	private final String algoKey = this.getClass().getName();

	/**
	 * Carries column keys from mergeData to getColumns on the same thread. It holds the supply,
	 * require and this-gen key lists as List.toString text, then the raw showkeycols string.
	 * getColumns removes it after reading.
	 */
	private static final ThreadLocal<List<String>> threadLocal = new ThreadLocal<>();
	/**
	 * Set by each query from the calshowtotal filter and read later by getColumns and addColumn to
	 * decide whether quantity columns get a summary. Like threadLocal, it holds the value written
	 * by the most recent query on the same thread.
	 */
	private static final ThreadLocal<Boolean> calshowtotal = ThreadLocal.withInitial(() -> false);

	/**
	 * Prefixes of generated quantity column names. getReturnData and addColumn both append a
	 * 1-based sequence, so the n-th non-sum key of a list maps to prefix+n in both places.
	 */
	private static final String REQUIRE_QTY_FIELD_PREFIX = "require_dynqty";
	private static final String SUPPLY_QTY_FIELD_PREFIX = "supply_dynqty";
	private static final String GEN_QTY_FIELD_PREFIX = "gen_dynqty";

	/**
	 * Dimensions handled by name in mergeData and getReturnData. Any other showkeycols entry is
	 * treated as an extended dimension and read straight from the row.
	 */
	private static final Set<String> BUILT_IN_DIMS = new HashSet<>(Arrays.asList(
			"material", "materialattr", "bomversion", "configuredcode", "tracknumber",
			"planscope", "org", "auxpty", "project", "wbs"));

	/**
	 * Column names kept after the join with bd_material. unit comes from the material side; the
	 * rest are aliases used in the select string. Extended dimensions are added to a per-query
	 * copy.
	 */
	private static final List<String> BASE_SELECT_FIELDS = Collections.unmodifiableList(Lists.newArrayList(
			"caculatelog", "material", "materialattr", "unit", "bomversion", "ishandle", "supplyqty",
			"demandqty", "exception", "sexpmsg", "demandbilltype", "supplybilltype", "operator",
			"requireorg", "supplybillf7", "supplyorg", "configuredcode", "tracknumber",
			"suptracknumber", "demandproject", "supplyproject", "demandplanscope", "supplyplanscope",
			"demandauxpty", "supplyauxpty", "demandwbs", "supplywbs",
			"exceptionnumber", "spexceptionnumber", "id"));

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		// Custom filter extensions. Their filters are ANDed into the main filter further down.
		PluginProxy<IgetCustomFilter> pluginProxy = PluginProxy.create(new getCustomFilterImpl(), IgetCustomFilter.class, "MRP_SUMMARYLIST_RPT_QFILTER", null);
		// Optional extension that may replace the select string, the post-join field list and the
		// final dataset. When it is null, the built-in lists are used as they are.
		IaddDatasetExt addDatasetExt = ExtPluginUtil.getProxyPlugin(null, IaddDatasetExt.class, "MRP_DATASET_ADD_EXT", null);
		FilterInfo filterInfo = reportQueryParam.getFilter();
		// Copied so extended dimensions can be added without touching the shared constant.
		List<String> selectFieldList = new ArrayList<>(BASE_SELECT_FIELDS);
		StringBuilder selectStr = new StringBuilder();
		// Each entry field is aliased to its bare name so later code reads row fields without the
		// entryentity prefix. Only names that also appear in BASE_SELECT_FIELDS survive the join's
		// select.
		selectStr.append("caculatelog caculatelog,");
		selectStr.append("entryentity.material material,");
		selectStr.append("entryentity.materialattr materialattr,");
		selectStr.append("entryentity.bomversion bomversion,");
		selectStr.append("entryentity.ishandle ishandle,");
		selectStr.append("entryentity.supplyqty supplyqty,");
		selectStr.append("entryentity.demandqty demandqty,");
		selectStr.append("entryentity.exception exception,");
		selectStr.append("entryentity.sexpmsg sexpmsg,");
		selectStr.append("entryentity.demandbilltype demandbilltype,");
		selectStr.append("entryentity.supplybillf7 supplybillf7,");
		selectStr.append("entryentity.supplybilltype supplybilltype,");
		selectStr.append("entryentity.requireoperator operator,");
		selectStr.append("entryentity.adjustsuggest adjustsuggest,");
		selectStr.append("entryentity.configuredcode configuredcode,");
		selectStr.append("entryentity.demandplanscope demandplanscope,");
		selectStr.append("entryentity.supplyplanscope supplyplanscope,");
		selectStr.append("entryentity.tracknumber tracknumber,");
		selectStr.append("entryentity.suptracknumber suptracknumber,");
		selectStr.append("entryentity.demandproject demandproject,");
		selectStr.append("entryentity.supplyproject supplyproject,");
		selectStr.append("entryentity.demandauxpty demandauxpty,");
		selectStr.append("entryentity.supplyauxpty supplyauxpty,");
		selectStr.append("entryentity.supplyorg supplyorg,");
		selectStr.append("entryentity.requireorg requireorg,");
		selectStr.append("entryentity.demandwbs demandwbs,");
		selectStr.append("entryentity.supplywbs supplywbs,");
		selectStr.append("entryentity.exceptionnumber exceptionnumber,");
		selectStr.append("entryentity.sexpnumber spexceptionnumber,");
		selectStr.append("entryentity.id id");

		// Comma-separated dimensions the user chose to show. They decide the grouping key in
		// mergeData and which dimension columns and sort keys remain.
		String showkeycols = filterInfo.getString("showkeycols");

		// An extended dimension is selected only when it exists as a field of the mrp_calcdetail
		// entry or header, with the entry preferred; unknown names are ignored. getExtShowkeycols
		// applies the same rule, so mergeData reads exactly the fields selected here. Example:
		// 'material,lotnumber' appends ',entryentity.lotnumber lotnumber' when lotnumber is an
		// entry field.
		if (StringUtils.isNotBlank(showkeycols)) {
			MainEntityType entityType = EntityMetadataCache
					.getDataEntityType("mrp_calcdetail");
			EntryProp entryProp = (EntryProp) entityType.findProperty("entryentity");
			Set<String> entryFields = new HashSet<>();
			Set<String> mainFields = new HashSet<>();
			if (entryProp != null) {
				entryProp.getDynamicCollectionItemPropertyType().getProperties()
						.forEach(p -> entryFields.add(p.getName()));
			}
			entityType.getProperties().forEach(p -> mainFields.add(p.getName()));

			for (String dim : showkeycols.split(",")) {
				dim = dim.trim();
				if (StringUtils.isNotBlank(dim) && !BUILT_IN_DIMS.contains(dim)) {
					if (entryFields.contains(dim) || mainFields.contains(dim)) {
						if (entryFields.contains(dim)) {
							selectStr.append(",entryentity.").append(dim).append(" ").append(dim);
						} else {
							selectStr.append(",").append(dim).append(" ").append(dim);
						}
						if (!selectFieldList.contains(dim)) {
							selectFieldList.add(dim);
						}
					}
				}
			}
		}
		// The extension receives the complete select text, and its return value replaces it
		// entirely.
		if (addDatasetExt != null) {
			String selectField = addDatasetExt.getSelectField(selectStr);
			selectStr.setLength(0);
			selectStr.append(selectField);
		}

		// Restricts rows to the chosen calculation log by its number. calclogno is dereferenced
		// directly, so it must be set.
		QFilter qFilter = new QFilter("caculatelog", "=", filterInfo.getDynamicObject("calclogno").getString("number"));
		String materialattr = filterInfo.getString("attrs");
		// Blank items are dropped before the in filter, so '1,,2,' becomes [1, 2]. attrs must be
		// present because it is split without a null check.
		String[] attrs = materialattr.split(",");
		attrs = Arrays.stream(attrs).filter(StringUtils::isNotBlank).toArray(String[]::new);
		qFilter = qFilter.and(new QFilter("entryentity.materialattr", "in",
				attrs));
		QFilter qFilterPlanScope = null;
		// Optional plan scope filter built on the demand and supply plan scope fields. Like the
		// org filter below, it is passed as its own element of the filter array.
		DynamicObject filter_planscope = filterInfo.getDynamicObject("filter_planscope");
		if (filter_planscope != null) {
			qFilterPlanScope = new QFilter("entryentity.demandplanscope", "=", filter_planscope.getPkValue());
			qFilterPlanScope.or(new QFilter("entryentity.supplyplanscope", "=", filter_planscope.getPkValue()));
		}
		DynamicObject filter_org = filterInfo.getDynamicObject("filter_org");
		QFilter qFilterOrg = null;
		if (filter_org != null) {
			qFilterOrg = new QFilter("entryentity.supplyorg", "=", filter_org.getPkValue());
			qFilterOrg.or(new QFilter("entryentity.requireorg", "=", filter_org.getPkValue()));
		}

		// Exception codes are matched with like on both exception number fields, so a code matches
		// anywhere inside the comma-separated lists.
		DynamicObject filter_exceptions = filterInfo.getDynamicObject("filter_exceptions");
		QFilter qFilterExceptions = null;
		if (filter_exceptions != null) {
			qFilterExceptions = new QFilter("entryentity.exceptionnumber", "like", "%" + filter_exceptions.getString("number") + "%").or(new QFilter("entryentity.sexpnumber", "like", "%" + filter_exceptions.getString("number") + "%"));
		}

		QFilter qFilterOperator = null;
		DynamicObjectCollection filter_operator = filterInfo.getDynamicObjectCollection("filter_operator");
		// An empty selection adds no operator filter. Otherwise the operators' primary keys form
		// an in filter.
		if (filter_operator != null && !filter_operator.isEmpty()) {
			List<Object> operators = new ArrayList<>(filter_operator.size());
			for (DynamicObject operator : filter_operator) {
				operators.add(operator.getPkValue());
			}
			qFilterOperator = new QFilter("entryentity.requireoperator", "in", operators);
		}

		// Filters supplied by custom extensions, each ANDed onto the main filter.
		List<QFilter> results = pluginProxy.callReplaceIfPresent(
				p -> p.getQFilter()
		);
		for (QFilter qf : results) {
			qFilter.and(qf);
		}

		DataSet calDataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_calcdetail", selectStr.toString(), new QFilter[]{qFilter, qFilterPlanScope, qFilterOrg,
				qFilterOperator, qFilterExceptions}, null);
		// Material ids are collected from a copy so calDataSet is not consumed and can still be
		// joined below.
		Set<Long> allMids = new HashSet<>(16);
		try (DataSet copyDataSet = calDataSet.copy()) {
			for (Row row : copyDataSet) {
				allMids.add(row.getLong("material"));
			}
		}
		// Material range filters are chained onto one QFilter. It stays null when none of the five
		// filters is set, and then no narrowing query runs.
		QFilter materialQF = null;
		materialQF = andQFilterByDynamicObject(filterInfo, "materialstandar", "id",
				materialQF, "standard.id", "=");
		materialQF = andQFilterByMultDynamicObject(filterInfo, "materialgroupbegins",
				"number", materialQF, "group.number", ">=");
		materialQF = andQFilterByDynamicObject(filterInfo, "materialgroupend",
				"number", materialQF, "group.number", "<=");
		materialQF = andQFilterByMultDynamicObject(filterInfo, "materialbegins",
				"number", materialQF, "material.number", ">=");
		materialQF = andQFilterByDynamicObject(filterInfo, "materialend",
				"number", materialQF, "material.number", "<=");
		// Keeps only materials that also match the range filters in bd_materialgroupdetail. A
		// material outside the chosen group or number range is removed from allMids.
		if (materialQF != null) {
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialgroupdetail",
					"id,material.id materialid", new QFilter[]{materialQF}, null);) {
				Set<Long> set = new HashSet<>(16);
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					set.add(row.getLong("materialid"));
				}
				allMids.retainAll(set);
			}
		}
		// Only materials left in allMids are read, so the inner join drops detail rows of excluded
		// materials. If allMids is empty, the join yields no rows.
		materialQF = new QFilter("id", "in", allMids);
		calshowtotal.set(filterInfo.getBoolean("calshowtotal"));
		DataSet materialDataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_material", "id material1,baseunit unit",
				new QFilter[]{materialQF}, null);

		// Inner join on material id, which also brings in the material's base unit as unit.
		JoinDataSet joinData = calDataSet.join(materialDataSet, JoinType.INNER);
		if (addDatasetExt != null) {
			List<String> dataSelectField = addDatasetExt.getDataSelectField(selectFieldList);
			joinData.select(dataSelectField.toArray(new String[0]));
		} else {
			joinData.select(selectFieldList.toArray(new String[0]));
		}
		calDataSet = joinData.on("material", "material1").finish();
		// Extended dimensions chosen in the filter. mergeData copies them into each group and
		// getReturnData gives them typed fields.
		List<String> extShowkeycols = getExtShowkeycols();
		DataSet dataSet = mergeRowData(calDataSet, showkeycols, addDatasetExt, extShowkeycols);
		// The light filter keeps rows with at least one exception of a chosen colour, and several
		// colours are ORed. For example, 'red,green' gives ' redlight > 0 or  greenlight > 0'.
		// Colours are matched with contains on the raw filter text.
		String filter_exceptions_light = filterInfo.getString("filter_exceptions_light");
		List<String> filterStrs = new ArrayList<>(2);
		if (StringUtils.isNotBlank(filter_exceptions_light)) {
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
		if (filterStrs.size() == 1) {
			dataSet = dataSet.filter(filterStrs.get(0));
		} else if (filterStrs.size() > 1) {
			dataSet = dataSet.filter(String.join(" or ", filterStrs));
		}
		return dataSet;
	}

	/**
	 * Adds 'property qcp value' to materialQF, or creates materialQF when it is null. A null
	 * filter value leaves it unchanged. Callers must keep the returned filter because the null
	 * case creates a new object.
	 */
	private QFilter andQFilterByDynamicObject(FilterInfo filterInfo, String propertyName,
											  String valueKey, QFilter materialQF, String property, String qcp) {
		DynamicObject data = filterInfo.getDynamicObject(propertyName);
		if (data != null) {
			if (materialQF == null) {
				materialQF = new QFilter(property, qcp, data.get(valueKey));
			} else {
				materialQF.and(new QFilter(property, qcp, data.get(valueKey)));
			}
		}
		return materialQF;
	}

	/**
	 * Multi-select variant. One selection compares its valueKey field as given. Two or more switch
	 * to an in filter over primary keys, so 'group.number >=' becomes 'group.id in [ids]'. A null
	 * or empty selection leaves materialQF unchanged.
	 */
	private QFilter andQFilterByMultDynamicObject(FilterInfo filterInfo, String propertyName,
												  String valueKey, QFilter materialQF, String property, String qcp) {
		DynamicObjectCollection data = filterInfo.getDynamicObjectCollection(propertyName);
		if (data != null && !data.isEmpty()) {
			Object value;
			if (data.size() > 1) {
				property = property.replaceAll(".number", ".id");
				qcp = "in";
				List<Object> ids = new ArrayList<>(data.size());
				for (DynamicObject d : data) {
					ids.add(d.getPkValue());
				}
				value = ids;
			} else {
				value = data.get(0).get(valueKey);
			}
			if (materialQF == null) {
				materialQF = new QFilter(property, qcp, value);
			} else {
				materialQF.and(new QFilter(property, qcp, value));
			}
		}
		return materialQF;
	}

	/**
	 * Groups the rows, builds the result dataset, then orders it by the built-in dimensions still
	 * shown. The extension may replace the ordered dataset.
	 */
	private DataSet mergeRowData(DataSet dataSet, String showkeycols, IaddDatasetExt addDatasetExt, List<String> extShowkeycols) {
		List<String> supplyList = new ArrayList<>();
		List<String> requireList = new ArrayList<>();
		List<String> thisGenList = new ArrayList<>();
		Map<String, Map<String, Object>> map = new HashMap<>(16);
		mergeData(dataSet, supplyList, requireList, thisGenList, map, showkeycols, extShowkeycols);
		DataSet res = getReturnData(supplyList, requireList, thisGenList, map, showkeycols, extShowkeycols);
		List<String> allShowkeycols = getAllShowkeycols();
		List<String> orderBys = new ArrayList<>();
		orderBys.add("material");
		orderBys.add("materialattr");
		orderBys.add("bomversion");
		orderBys.add("configuredcode");
		orderBys.add("tracknumber");
		orderBys.add("project");
		orderBys.add("planscope");
		orderBys.add("auxpty");
		orderBys.add("project");
		orderBys.add("wbs");
		for (Iterator<String> iterator = orderBys.iterator(); iterator.hasNext(); ) {
			String orderBy = iterator.next();
			// Drops sort keys for dimensions that were not chosen, since getReturnData adds those
			// fields only when chosen. The check is a substring match on the showkeycols text.
			if (allShowkeycols.contains(orderBy) && !showkeycols.contains(orderBy)) {
				iterator.remove();
			}
		}
		DataSet orderByDataset = res.orderBy(orderBys.toArray(new String[0]));
		if (addDatasetExt != null) {
			orderByDataset = addDatasetExt.getDataSet(orderByDataset);
		}
		return orderByDataset;
	}

	/**
	 * Builds the output schema and one row per group. Each value is looked up by field name, so
	 * field order only sets column positions.
	 */
	private DataSet getReturnData(List<String> supplyList, List<String> requireList, List<String> thisGenList, Map<String, Map<String, Object>> map, String showkeycols, List<String> extShowkeycols) {
		ArrayList<Field> fields = new ArrayList<>();
		fields.add(new Field("light", DataType.BooleanType, true));
		fields.add(new Field("ishandle", DataType.BooleanType, true));
		fields.add(new Field("material", DataType.LongType, true));
		fields.add(new Field("unit", DataType.LongType, true));
		fields.add(new Field("materialattr", DataType.StringType, true));
		fields.add(new Field("operator", DataType.LongType, true));
		// Optional dimensions get a field only when chosen, matching the sort keys kept in
		// mergeRowData. org, project and wbs always have a field.
		if (showkeycols.contains("bomversion"))
			fields.add(new Field("bomversion", DataType.LongType, true));
		fields.add(new Field("useqty", DataType.BigDecimalType, true));
		if (showkeycols.contains("planscope"))
			fields.add(new Field("planscope", DataType.LongType, true));
		fields.add(new Field("org", DataType.LongType, true));
		if (showkeycols.contains("configuredcode"))
			fields.add(new Field("configuredcode", DataType.LongType, true));
		if (showkeycols.contains("tracknumber"))
			fields.add(new Field("tracknumber", DataType.LongType, true));
		fields.add(new Field("project", DataType.LongType, true));
		fields.add(new Field("wbs", DataType.LongType, true));
		if (showkeycols.contains("auxpty"))
			fields.add(new Field("auxpty", DataType.LongType, true));

		// Extended dimension types come from the entry property first and then the header
		// property, mirroring how query selected them.
		MainEntityType extEntityType = EntityMetadataCache.getDataEntityType("mrp_calcdetail");
		EntryProp extEntryProp = (EntryProp) extEntityType.findProperty("entryentity");
		for (String dim : extShowkeycols) {
			if (!BUILT_IN_DIMS.contains(dim)) {
				IDataEntityProperty prop = null;
				if (extEntryProp != null) {
					for (IDataEntityProperty p : extEntryProp.getDynamicCollectionItemPropertyType().getProperties()) {
						if (p.getName().equals(dim)) {
							prop = p;
							break;
						}
					}
				}
				if (prop == null) {
					for (IDataEntityProperty p : extEntityType.getProperties()) {
						if (p.getName().equals(dim)) {
							prop = p;
							break;
						}
					}
				}
				fields.add(new Field(dim, mapToDataType(prop), true));
			}
		}

		fields.add(new Field("exceptionnumber", DataType.StringType, true));
		fields.add(new Field("exrowids", DataType.StringType, true));
		fields.add(new Field("redlight", DataType.BigDecimalType, true));
		fields.add(new Field("yellowlight", DataType.BigDecimalType, true));
		fields.add(new Field("greenlight", DataType.BigDecimalType, true));
		fields.add(new Field("group1", DataType.IntegerType, true));
		fields.add(new Field("group2", DataType.IntegerType, true));
		fields.add(new Field("group3", DataType.IntegerType, true));
		fields.add(new Field("group4", DataType.IntegerType, true));
		fields.add(new Field("group5", DataType.IntegerType, true));
		fields.add(new Field("group6", DataType.IntegerType, true));
		// Maps generated column names back to the bill type keys used in the grouped maps.
		Map<String, String> fieldName2Key = new HashMap<>(supplyList.size() + requireList.size() + thisGenList.size());

		// Sum keys keep their own name; every other key becomes prefix+seq. Example: supplyList
		// [[A], [B], sumsupply] gives supply_dynqty1 for [A], supply_dynqty2 for [B], and
		// sumsupply. getColumns parses the same list order, so captions line up with the numbered
		// fields.
		int seq = 1;
		for (String key : supplyList) {
			String fieldName;
			if ("sumsupply".equals(key)) {
				fieldName = key;
			} else {
				fieldName = SUPPLY_QTY_FIELD_PREFIX + seq;
				seq++;
			}
			fieldName2Key.put(fieldName, key);
			fields.add(new Field(fieldName, DataType.BigDecimalType, true));
		}

		seq = 1;
		for (String key : requireList) {
			String fieldName;
			if ("sumrequire".equals(key)) {
				fieldName = key;
			} else {
				fieldName = REQUIRE_QTY_FIELD_PREFIX + seq;
				seq++;
			}
			fieldName2Key.put(fieldName, key);
			fields.add(new Field(fieldName, DataType.BigDecimalType, true));
		}

		seq = 1;
		for (String key : thisGenList) {
			String fieldName;
			if ("sumgen".equals(key)) {
				fieldName = key;
			} else {
				fieldName = GEN_QTY_FIELD_PREFIX + seq;
				seq++;
			}
			fieldName2Key.put(fieldName, key);
			fields.add(new Field(fieldName, DataType.BigDecimalType, true));
		}

		fields.add(new Field("rowids", DataType.StringType, true));
		RowMeta metas = new RowMeta(fields.toArray(new Field[0]));

		Algo algo = Algo.create(algoKey);
		DataSetBuilder builder = algo.createDataSetBuilder(metas);
		// Each grouped map becomes one row. A field reads the map by its own name, or by its bill
		// type key for a generated quantity column.
		for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
			Object[] values = new Object[fields.size()];
			Map<String, Object> m = entry.getValue();
			Field[] field = metas.getFields();
			for (int i = 0; i < field.length; i++) {
				// Quantity columns default to zero when a group has no amount for that bill type.
				// Other missing values stay null.
				Object defValue = null;
				if (fieldName2Key.containsKey(field[i].getName())) {
					defValue = BigDecimal.ZERO;
				}
				values[i] = m.getOrDefault(fieldName2Key.getOrDefault(field[i].getName(), field[i].getName()), defValue);
			}

			builder.append(values);
		}
		return builder.build();
	}

	/**
	 * Reads every joined row once, groups rows by the chosen dimensions and sums quantities per
	 * bill type. The key sets collected here become the dynamic column lists.
	 */
	private void mergeData(DataSet dataSet, List<String> supplyList, List<String> requireList,
			List<String> thisGenList, Map<String, Map<String, Object>> map, String showkeycols, List<String> extShowkeycols) {
		List<String> columnList = new ArrayList<>(2);
		Set<String> supplySet = new HashSet<>(16);
		Set<String> requireSet = new HashSet<>(16);
		Set<String> thisGenSet = new HashSet<>(16);
		String[] showkeycolStrs = showkeycols.split(",");
		FilterInfo filterInfo = getQueryParam().getFilter();
		// Exception definitions are loaded for the creating org of the selected calculation log.
		DynamicObject calcLog = filterInfo.getDynamicObject("calclogno");
		Map<String, JSONObject> exceptionInfoMap = ExceptionUtils.getExceptionInfoMap(calcLog.getLong("createorg.id"));
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long tracknumber = row.getLong("tracknumber");
				// Each shared dimension uses the demand-side value unless it is 0, in which case
				// the supply-side value is used.
				Long project = row.getLong("demandproject") == 0 ? row.getLong("supplyproject") : row.getLong("demandproject");
				Long planscope = row.getLong("demandplanscope") == 0 ? row.getLong("supplyplanscope") : row.getLong("demandplanscope");
				Long org = row.getLong("requireorg") == 0 ? row.getLong("supplyorg") : row.getLong("requireorg");
				Long auxpty = row.getLong("demandauxpty") == 0 ? row.getLong("supplyauxpty") : row.getLong("demandauxpty");
				Long wbs = row.getLong("demandwbs") == 0 ? row.getLong("supplywbs") : row.getLong("demandwbs");
				StringBuilder sb = new StringBuilder();
				// The group key is the concatenated values of the chosen dimensions, in
				// showkeycols order and without separators. Rows with equal values fold into one
				// map entry.
				for (String showkeycolStr : showkeycolStrs) {
					if (StringUtils.isBlank(showkeycolStr)) {
						continue;
					} else if ("tracknumber".equals(showkeycolStr)) {
						sb.append(tracknumber);
					} else if ("org".equals(showkeycolStr)) {
						sb.append(org);
					} else if ("planscope".equals(showkeycolStr)) {
						sb.append(planscope);
					} else if ("auxpty".equals(showkeycolStr)) {
						sb.append(auxpty);
					} else if ("project".equals(showkeycolStr)) {
						sb.append(project);
					} else if ("wbs".equals(showkeycolStr)) {
						sb.append(wbs);
					} else {
						sb.append(row.get(showkeycolStr));
					}
				}
				String key = sb.toString();
				// Null quantities count as zero.
				BigDecimal supplyQty = row.get("supplyqty") == null ? BigDecimal.ZERO
						: row.getBigDecimal("supplyqty");
				BigDecimal requireQty = row.get("demandqty") == null ? BigDecimal.ZERO
						: row.getBigDecimal("demandqty");
				// 需求 <= 供应 && 需求 > 0 使用需求，否则为负，使用供应
				BigDecimal qty; // 数量展示
				// Examples: demand 5 with supply 8 gives 5; demand 10 with supply 8 gives 8;
				// demand 0 gives the supply.
				if (requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0) {
					qty = requireQty;
				} else {
					qty = supplyQty;
				}
				// Zero-quantity rows that carry an exception code are skipped entirely, including
				// their exception counts.
				if (BigDecimal.ZERO.compareTo(qty) == 0 && row.get("exceptionnumber") != null
						&& !"".equals(row.getString("exceptionnumber").trim())) {
					continue;
				}
				// Because demand is stored as a negative amount, the useqty sum below works out as
				// supply minus demand.
				requireQty = BigDecimal.ZERO.subtract(requireQty); // 求需求的相反数
				// Both bill type texts are trimmed without a null check, so both must be present.
				// An inventory-level demand type is treated as having no type.
				String demandbilltype = row.getString("demandbilltype").trim();
				if (isInvLevelEmptyRequire(demandbilltype)) {
					demandbilltype = "";
				}
				// Brackets keep the three kinds of key apart in one map: (type) for requirement,
				// [type] for supply and {type} for newly generated. getColumns strips the first
				// and last character to build the caption.
				String requireKey = getRequirePutKey(demandbilltype);
				String supplybilltype = row.getString("supplybilltype").trim();
				String supplybillf7 = row.getString("supplybillf7");
				String supplyKey = getSupplyPutKey(supplybilltype);
				boolean isThisGen = isNewPlanOrderSupply(supplybilltype, supplybillf7);
				String thisGenKey = getThisGenPutKey(supplybilltype);

				// A newly generated plan order counts only as this-gen, never as supply, so its
				// quantity goes to sumgen instead of sumsupply.
				boolean supplyTypeIsNull = StringUtils.isBlank(supplybilltype) || isThisGen;
				boolean requireTypeIsNull = StringUtils.isBlank(demandbilltype);
				if (!supplyTypeIsNull) {
					supplySet.add(supplyKey);
				}
				if (!requireTypeIsNull) {
					requireSet.add(requireKey);
				}

				if (isThisGen) {
					thisGenSet.add(thisGenKey);
				}

				// The first row of a group seeds the descriptive fields. Later rows only add
				// quantities, exception data and ids.
				if (map.get(key) == null) {
					Map<String, Object> rowMap = new HashMap<>(16);
					rowMap.put("ishandle", row.get("ishandle"));
					rowMap.put("material", row.get("material"));
					rowMap.put("unit", row.get("unit"));
					rowMap.put("materialattr", row.get("materialattr"));
					rowMap.put("operator", row.get("operator"));
					rowMap.put("bomversion", row.get("bomversion"));
					rowMap.put("planscope", planscope);
					rowMap.put("org", org);

					rowMap.put("tracknumber", tracknumber);
					rowMap.put("project", project);
					rowMap.put("wbs", wbs);
					rowMap.put("auxpty", auxpty);

					for (String dim : extShowkeycols) {
						rowMap.put(dim, row.get(dim));
					}

					rowMap.put("redlight", BigDecimal.ZERO);
					rowMap.put("yellowlight", BigDecimal.ZERO);
					rowMap.put("greenlight", BigDecimal.ZERO);
					rowMap.put("exceptionnumber", "");
					rowMap.put("exrowids", "");
					countExcepiton(row, rowMap, exceptionInfoMap, "exceptionnumber");
					countExcepiton(row, rowMap, exceptionInfoMap, "spexceptionnumber");
					rowMap.put("configuredcode", row.get("configuredcode"));
					rowMap.put("sumrequire", BigDecimal.ZERO);
					rowMap.put("sumsupply", BigDecimal.ZERO);
					rowMap.put("sumgen", BigDecimal.ZERO);
					rowMap.put("useqty", BigDecimal.ZERO);

					if (!requireTypeIsNull) {
						rowMap.put(requireKey, requireQty);
						rowMap.put("sumrequire", requireQty);
					} else {
						rowMap.put("", BigDecimal.ZERO);
						rowMap.put("sumrequire", BigDecimal.ZERO);
					}
					if (!supplyTypeIsNull) {
						rowMap.put(supplyKey, qty);
						rowMap.put("sumsupply", qty);
					} else {
						rowMap.put("", BigDecimal.ZERO);
						rowMap.put("sumsupply", BigDecimal.ZERO);
					}

					if (isThisGen) {
						rowMap.put(thisGenKey, qty);
						rowMap.put("sumgen", qty);
					} else {
						rowMap.put("", BigDecimal.ZERO);
						rowMap.put("sumgen", BigDecimal.ZERO);
					}
					// Example: a supply-type row with demand 10 and supply 8 gives sumrequire -10,
					// sumsupply 8 and useqty -2.
					rowMap.put("useqty", ((BigDecimal) rowMap.get("sumsupply"))
							.add((BigDecimal) rowMap.get("sumrequire")).add((BigDecimal) rowMap.get("sumgen")));
					rowMap.put("rowids", String.valueOf(row.get("id")));
					map.put(key, rowMap);
				} else {
					Map<String, Object> rowMap = map.get(key);
					countExcepiton(row, rowMap, exceptionInfoMap, "exceptionnumber");
					countExcepiton(row, rowMap, exceptionInfoMap, "spexceptionnumber");
					if (!requireTypeIsNull) {
						rowMap.put(requireKey,
								rowMap.get(requireKey) == null ? requireQty
										: requireQty.add((BigDecimal) rowMap.get(requireKey)));
						rowMap.put("sumrequire", ((BigDecimal) rowMap.get("sumrequire")).add(requireQty));
					}
					if (!supplyTypeIsNull) {
						rowMap.put(supplyKey,
								rowMap.get(supplyKey) == null ? qty : qty.add((BigDecimal) rowMap.get(supplyKey)));
						rowMap.put("sumsupply", ((BigDecimal) rowMap.get("sumsupply")).add(qty));
					}
					if (isThisGen) {
						rowMap.put(thisGenKey,
								rowMap.get(thisGenKey) == null ? qty : qty.add((BigDecimal) rowMap.get(thisGenKey)));
						rowMap.put("sumgen", ((BigDecimal) rowMap.get("sumgen")).add(qty));
					}
					rowMap.put("useqty", ((BigDecimal) rowMap.get("sumsupply"))
							.add((BigDecimal) rowMap.get("sumrequire")).add((BigDecimal) rowMap.get("sumgen")));
					Object ids = rowMap.get("rowids");
					// Ids are prepended, so rows with ids 1, 2 and 3 give rowids '3,2,1'.
					String rowids = row.get("id") + "," + ids;
					rowMap.put("rowids", rowids);
				}
			}
			// Sum keys go last, after the type keys in HashSet order, and only when at least one
			// type was seen.
			if (!supplySet.isEmpty()) {
				supplyList.addAll(supplySet);
				supplyList.add("sumsupply");
			}
			if (!requireSet.isEmpty()) {
				requireList.addAll(requireSet);
				requireList.add("sumrequire");
			}
			if (!thisGenSet.isEmpty()) {
				thisGenList.addAll(thisGenSet);
				thisGenList.add("sumgen");
			}
			// getColumns parses this List.toString text back, so the element order here fixes the
			// numbering of generated fields.
			columnList.add(supplyList.toString());
			columnList.add(requireList.toString());
			columnList.add(thisGenList.toString());
			columnList.add(showkeycols);
			threadLocal.set(columnList);
		} finally {
			// The joined dataset is not used after grouping, so it is closed here even when
			// grouping throws.
			dataSet.close();
		}
	}

	/**
	 * Adds one row's exception codes from field to the group. Dashes are removed and the text is
	 * split on commas, so ' E-1,E-2' becomes E1 and E2. Each known code raises the red, yellow or
	 * green count when that flag is 'true', and one code may raise several counts. Every code,
	 * known or not, is appended to exceptionnumber, and the row id to exrowids.
	 */
	private void countExcepiton(Row row, Map<String, Object> rowMap, Map<String, JSONObject> exceptionInfoMap,
			String field) {
		String exceptionnumber = row.getString(field);
		String exRowId = row.getString("id");
		if (StringUtils.isNotBlank(exceptionnumber)) {
			exceptionnumber = exceptionnumber.trim().replace("-", "");
			String[] split = exceptionnumber.split(",");
			for (String s : split) {
				JSONObject jsonObject = exceptionInfoMap.getOrDefault(s, null);
				if (jsonObject != null) {
					if (Boolean.parseBoolean(jsonObject.getString("isredlight"))) {
						rowMap.put("redlight", ((BigDecimal) rowMap.get("redlight")).add(BigDecimal.ONE));
					}
					if (Boolean.parseBoolean(jsonObject.getString("isyellowlight"))) {
						rowMap.put("yellowlight", ((BigDecimal) rowMap.get("yellowlight")).add(BigDecimal.ONE));
					}
					if (Boolean.parseBoolean(jsonObject.getString("isgreenlight"))) {
						rowMap.put("greenlight", ((BigDecimal) rowMap.get("greenlight")).add(BigDecimal.ONE));
					}
				}
			}
			if (StringUtils.isBlank(rowMap.get("exceptionnumber"))) {
				rowMap.put("exceptionnumber", String.join(",", split));
			} else {
				rowMap.put("exceptionnumber",
						rowMap.get("exceptionnumber") + "," + String.join(",", split));
			}
			if (StringUtils.isBlank(rowMap.get("exrowids"))) {
				rowMap.put("exrowids", exRowId);
			} else {
				rowMap.put("exrowids", rowMap.get("exrowids") + "," + exRowId);
			}
		}
	}

	/**
	 * True only for supply from a plan order or collaborative order form whose bill type text
	 * starts with one of two localized resource strings.
	 */
	private boolean isNewPlanOrderSupply(String supplybilltype, String supplybillf7) {
		boolean isPlanOrderForm = StringUtils.equals(supplybillf7, "mrp_planorder")
				|| StringUtils.equals(supplybillf7, "mrp_collaborativeorder");
		return isPlanOrderForm && (StringUtils.startsWith(supplybilltype, ResManager.loadKDString("新建", "SummaryListRptQuery_0", "mmc-mrp-report", new Object[0]))
				|| StringUtils.startsWith(supplybilltype, ResManager.loadKDString("新创建", "SummaryListRptQuery_1", "mmc-mrp-report", new Object[0])));
	}

	/**
	 * A requirement type equal to this localized resource string is treated as having no type, so
	 * it adds to no require column.
	 */
	private boolean isInvLevelEmptyRequire(String dType) {
		return dType.equals(ResManager.loadKDString("库存水位", "SummaryListRptQuery_3", "mmc-mrp-report", new Object[0]));
	}

	private String getRequirePutKey(String type) {
		return String.format("(%s)", type);
	}

	private String getSupplyPutKey(String type) {
		return String.format("[%s]", type);
	}

	private String getThisGenPutKey(String type) {
		return String.format("{%s}", type);
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> cols = super.getColumns(columns);
		List<String> list = threadLocal.get();
		if (list != null && list.size() > 2) {
			String supply = list.get(0);
			// Strips the List.toString brackets and splits on commas. Items keep a leading space,
			// which addColumn trims. An empty list yields one blank item, which addColumn skips.
			String[] supplyArr = supply.substring(1, supply.length() - 1).split(",");
			String require = list.get(1);
			String[] requireArr = require.substring(1, require.length() - 1).split(",");
			String thisGen = list.get(2);
			String[] thisGenArr = thisGen.substring(1, thisGen.length() - 1).split(",");
			String showkeycols = list.get(3);
			for (Iterator<AbstractReportColumn> iterator = cols.iterator(); iterator.hasNext(); ) {
				AbstractReportColumn next = iterator.next();
				if (next instanceof DecimalReportColumn) {
					DecimalReportColumn qty = (DecimalReportColumn) next;
					if (calshowtotal.get()) {
						setQtyFieldSummary(qty);
					}
				}
				if (next instanceof ReportColumnGroup) {
					ReportColumnGroup g = (ReportColumnGroup) next;
					String key = g.getFieldKey();
					// The require, supply and thisgen groups receive generated child columns;
					// other groups are left as they are.
					switch (key) {
						case "require": {
							addColumn(g, requireArr, "sumrequire", REQUIRE_QTY_FIELD_PREFIX);
							break;
						}
						case "supply": {
							addColumn(g, supplyArr, "sumsupply", SUPPLY_QTY_FIELD_PREFIX);
							break;
						}
						case "thisgen": {
							addColumn(g, thisGenArr, "sumgen", GEN_QTY_FIELD_PREFIX);
							break;
						}
						default:
							break;
					}
				} else if (next instanceof ReportColumn) {
					ReportColumn g = (ReportColumn) next;
					String key = g.getFieldKey();
					List<String> allShowkeycols = getAllShowkeycols();
					// Dimension columns that were not chosen, extended ones included, are removed.
					// This is again a substring check on the showkeycols text.
					if (allShowkeycols.contains(key) && !showkeycols.contains(key)) {
						iterator.remove();
					}
				}
			}
		}
		// Always cleared, so a later call on this thread never reads these column keys again.
		threadLocal.remove();
		return cols;
	}

	/**
	 * Every built-in dimension plus the chosen extended ones. These are the names whose sort keys
	 * and columns may be hidden when not chosen.
	 */
	private List<String> getAllShowkeycols() {
		List<String> allShowkeycols = new ArrayList<>();
		allShowkeycols.add("material");
		allShowkeycols.add("materialattr");
		allShowkeycols.add("bomversion");
		allShowkeycols.add("configuredcode");
		allShowkeycols.add("tracknumber");
		allShowkeycols.add("planscope");
		allShowkeycols.add("org");
		allShowkeycols.add("auxpty");
		allShowkeycols.add("project");
		allShowkeycols.add("wbs");
		allShowkeycols.addAll(getExtShowkeycols());
		return allShowkeycols;
	}

	/**
	 * Returns the dimensions chosen in the showkeycols filter that are not built-in
	 * dimensions but exist as fields of mrp_calcdetail or its entry.
	 * @return the list of extended dimension fields.
	 */
	private List<String> getExtShowkeycols() {
		// Reads showkeycols from the current query parameter, so it returns the same list in
		// query, getReturnData and getColumns while the filter is unchanged.
		FilterInfo filterInfo = getQueryParam().getFilter();
		String showkeycols = filterInfo.getString("showkeycols");
		if (StringUtils.isBlank(showkeycols)) {
			return Collections.emptyList();
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("mrp_calcdetail");
		EntryProp entryProp = (EntryProp) entityType.findProperty("entryentity");
		Set<String> entryFields = new HashSet<>();
		Set<String> mainFields = new HashSet<>();
		if (entryProp != null) {
			entryProp.getDynamicCollectionItemPropertyType().getProperties()
					.forEach(p -> entryFields.add(p.getName()));
		}
		entityType.getProperties().forEach(p -> mainFields.add(p.getName()));
		List<String> extDims = new ArrayList<>();
		for (String dim : showkeycols.split(",")) {
			dim = dim.trim();
			if (StringUtils.isNotBlank(dim) && !BUILT_IN_DIMS.contains(dim)
					&& (entryFields.contains(dim) || mainFields.contains(dim))) {
				extDims.add(dim);
			}
		}
		return extDims;
	}

	/**
	 * Maps a property's Java type to a dataset type. A null property (a name matched by neither
	 * entry nor header) or a DynamicObject property maps to LongType. Any other type not listed
	 * falls back to StringType.
	 */
	private DataType mapToDataType(IDataEntityProperty prop) {
		if (prop == null) {
			return DataType.LongType;
		}
		Class<?> type = prop.getPropertyType();
		if (type == String.class) {
			return DataType.StringType;
		} else if (type == BigDecimal.class) {
			return DataType.BigDecimalType;
		} else if (type == Integer.class || type == int.class) {
			return DataType.IntegerType;
		} else if (type == Boolean.class || type == boolean.class) {
			return DataType.BooleanType;
		} else if (type == Date.class) {
			return DataType.DateType;
		} else if (type == DynamicObject.class) {
			return DataType.LongType;
		}
		return DataType.StringType;
	}

	/**
	 * Adds one decimal column per non-blank key. The sum key gets the localized total caption and
	 * its own field key. Other keys use the text inside their brackets as caption and prefix+seq
	 * as field key, numbered as in getReturnData. Example: [A], [B], sumsupply with prefix
	 * supply_dynqty give captions A, B and the total caption, with keys supply_dynqty1,
	 * supply_dynqty2 and sumsupply.
	 */
	private void addColumn(ReportColumnGroup g, String[] arr, String sumKey, String prefix) {
		int seq = 1;
		for (String pk : arr) {
			if (!"".equals(pk.trim())) {
				DecimalReportColumn qty = new DecimalReportColumn();
				String key;
				if (sumKey.equals(pk.trim())) {
					qty.setCaption(new LocaleString(ResManager.loadKDString("合计", "SummaryListRptQuery_2", "mmc-mrp-report", new Object[0])));
					qty.setFieldKey(sumKey);
				} else {
					qty.setCaption(new LocaleString(pk.trim().substring(1, pk.trim().length() - 1)));
					key = prefix + seq;
					seq++;
					qty.setFieldKey(key);
				}
				qty.setWidth(new LocaleString("100px"));
				qty.setFieldType("qty");
				qty.setMeasureUnitField("unit");
				qty.setZeroShow(true);
				if (calshowtotal.get()) {
					setQtyFieldSummary(qty);
				}
				ColumnStyle c = new ColumnStyle();
				c.setTextAlign("right");
				qty.setStyle(c);
				g.getChildren().add(qty);
			}
		}
	}

	/**
	 * Sets the summary aggregation type for a quantity report column.
	 * @param qty the quantity column.
	 */
	protected void setQtyFieldSummary(DecimalReportColumn qty) {
		// Called by getColumns for existing decimal columns and by addColumn for generated ones,
		// only when calshowtotal was set.
		qty.setSummary(1);
	}
}
