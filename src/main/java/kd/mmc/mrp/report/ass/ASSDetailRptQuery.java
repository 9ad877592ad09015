/*
 * Feeds a material detail report for one chosen run log, reading the data in two phases.
 * queryBatchBy first checks that the chosen log has data, and, for the after entity, that rows
 * flagged isrecalc exist. It then returns the distinct matching entry ids and asks for batches of
 * ten. query then runs once per batch: it takes those entry ids from the current batch rows,
 * applies the same getQFilter conditions again, selects the columns from getSelectFields and sorts
 * them. getSelectFields and getColumns both branch on whether f_entityname is
 * mrp_materialdetail_before, and an extension plugin under the key MRP_ASS_DETAIL_RPT_QUERY_EXT
 * can add fields and filters.
 */
package kd.mmc.mrp.report.ass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IASSDetailRptQueryExt;
import kd.mmc.mrp.utils.ExtPluginUtil;

public class ASSDetailRptQuery extends AbstractReportListDataPlugin {

	/**
	 * Number of entry ids per batch given to query; the entry id set in query uses the same value
	 * as its initial capacity.
	 */
	private static final int BATCH_SIZE = 10;

	@Override
	public DataSet queryBatchBy(ReportQueryParam param) {
		// 如果重算浏览没数据，那直接返回空
		FilterInfo filter = param.getFilter();
		// Names the entity that is read, and is passed straight in as the query entity; elsewhere
		// only mrp_materialdetail_before is treated specially, and any other value is read as the
		// after entity.
		String entityNameFilter = filter.getString("f_entityname");

		// 查重算，判断是否有重算数据，没数据也应该返回空
		boolean isQueryReCalc = "mrp_materialdetail_after".equals(entityNameFilter);
		// Runs for both entities against the after entity, but its result only counts when
		// isQueryReCalc is true.
		boolean existReCalcData = existReCalcData(param);

		// 根据运算日志过滤
		boolean existEntryData = existEntryData(param);
		QFilter[] qFilter;
		// The real filters are used only when entries exist and, for the after entity, isrecalc
		// rows also exist; for example, the after entity with entries but no isrecalc rows gives
		// true && (false || false), which falls through to the empty filter.
		if (existEntryData && (!isQueryReCalc || existReCalcData)) {
			qFilter = getQFilter(param);
		} else {
			// A condition that is always false yields an empty dataset that still has the entryid
			// column, so the batching step and query keep working without special cases.
			qFilter = new QFilter("1", "!=", 1).toArray();
		}

		// Only the entry id is selected, but the filters can reach subentry fields, so one entry
		// can come back once per matching subentry row; the distinct on the next line keeps each
		// entry in a single batch.
		String selectFields = "entryentity.id entryid";
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNameFilter, selectFields, qFilter, null);
		ds = ds.distinct();

		IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
		// Must be set on the batch info before returning, because the batches handed to query are
		// cut from the returned dataset.
		byBatchInfo.setCountPerBatch(BATCH_SIZE);

		return ds;
	}

	@Override
	public DataSet query(ReportQueryParam param, Object o) throws Throwable {
		IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
		// These rows come from the dataset returned by queryBatchBy, which is why the entryid
		// alias is read here.
		List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
		Set<Long> entryIdSet = new HashSet<>(BATCH_SIZE);
		for (Row row : currentBatchRows) {
			entryIdSet.add(row.getLong("entryid"));
		}

		List<QFilter> filters = new ArrayList<>(2);
		FilterInfo filterInfo = param.getFilter();
		DynamicObject logFilter = filterInfo.getDynamicObject("f_lognumber");
		// getQFilter calls getPkValue on f_lognumber without a null check, so a missing log must
		// be handled here; an empty batch also yields no rows through the same always-false
		// filter.
		if (logFilter == null || entryIdSet.isEmpty()) {
			filters.add(new QFilter("1", "!=", 1));
		} else {
			// The batch ids limit which entries are read, and applying the getQFilter conditions
			// again removes the subentry rows inside those entries that fail the child-level
			// filters, such as child material or shortage type.
			filters.add(new QFilter("entryentity.id", "in", entryIdSet));
			// 在filters里增加过滤条件
			filters.addAll(Arrays.asList(getQFilter(param)));
		}

		String entityNameFilter = filterInfo.getString("f_entityname");
		// The select list is a HashSet joined by commas, so column order is not fixed; columns are
		// reached by their aliases, not by position.
		Set<String> selectFields = getSelectFields(entityNameFilter);
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNameFilter, String.join(",", selectFields),
				filters.toArray(new QFilter[0]), null);
		// 按需求来源单号降序、行号升序排序
		return ds.orderBy(new String[] { "reqsourcebillno desc", "detailseq asc" });
	}

	// 判断是否存在重算数据
	private boolean existReCalcData(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		DynamicObject logFilter = filter.getDynamicObject("f_lognumber");
		if (logFilter == null) {
			return false;
		}
		QFilter[] filters = new QFilter[] { new QFilter("runlog", "=", logFilter.getPkValue()),
				new QFilter("isrecalc", "=", Boolean.TRUE) };
		// Both conditions must hold on the same row: it belongs to the chosen log and has isrecalc
		// set to true.
		return QueryServiceHelper.exists("mrp_materialdetail_after", filters);
	}

	// 判断是否存在运算数据
	private boolean existEntryData(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		DynamicObject logFilter = filter.getDynamicObject("f_lognumber");
		if (logFilter == null) {
			return false;
		}
		String entityName = filter.getString("f_entityname");
		// Only the single header returned by queryOne is checked; no header for the log means no
		// data.
		DynamicObject detail = QueryServiceHelper.queryOne(entityName, "id", new QFilter("runlog", "=", logFilter.getPkValue()).toArray());
		if (detail == null) {
			return false;
		}

		// 查entry数据，存在就返回true
		String entryTable = "mrp_materialdetail_before".equals(entityName) ? "t_mrp_materialdetailentry" : "t_mrp_materialdetailafe";
		SqlBuilder sql = new SqlBuilder();
		// The table name can only be one of the two constants above, and the header id is passed
		// as a bound parameter.
		sql.append("select fid from " + entryTable + " where fid = ?;", detail.getLong("id"));
		// Goes through the scm route; try-with-resources closes the dataset once the check is
		// done, and a single row is enough to return true.
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), sql)) {
			return dataSet.hasNext();
		}
	}

	/**
	 * 报表所需字段
	 */
	private Set<String> getSelectFields(String entityNameFilter) {
		// Any entity name other than mrp_materialdetail_before, including null, takes the
		// after-entity fields.
		boolean isBefore = "mrp_materialdetail_before".equals(entityNameFilter);

		// Each entry is "path alias", and the alias is the column key that the report columns and
		// the sort use. Paired fields keep the same alias for both entities, so one set of column
		// definitions works for either.
		Set<String> fields = new HashSet<>(128);
		fields.add("runlog runlog");
		fields.add("entryentity.requireorg requireorg");
		fields.add("entryentity.operator operator");
		fields.add("entryentity.requiretype requiretype");
		fields.add("entryentity.reqsourcebillno reqsourcebillno");
		fields.add("entryentity.reqpriority reqpriority");
		fields.add("entryentity.requirematerial requirematerial");
		fields.add("entryentity.requirematerial.baseunit requirematerialunit");
		fields.add("entryentity.subentryentity.crequirebillno crequirebillno");
		fields.add("entryentity.subentryentity.crequireseq crequireseq");
		fields.add("entryentity.requireqty requireqty");
		fields.add("entryentity.requiredate requiredate");
		// For example, the before entity yields "entryentity.invcpsqty invcpsqty" and the after
		// entity yields "entryentity.reinvcpsqty invcpsqty"; both end up in the same column.
		String fieldKey = isBefore ? "entryentity.invcpsqty" : "entryentity.reinvcpsqty";
		fields.add(fieldKey + " invcpsqty");
		fieldKey = isBefore ? "entryentity.onwaycpsqty" : "entryentity.reonwaycpsqty";
		fields.add(fieldKey + " onwaycpsqty");
		fieldKey = isBefore ? "entryentity.totalcpsqty" : "entryentity.recpsqty";
		fields.add(fieldKey + " totalcpsqty");
		fieldKey = isBefore ? "entryentity.cpsdate" : "entryentity.recpsdate";
		fields.add(fieldKey + " cpsdate");
		fields.add("entryentity.subentryentity.clevel clevel");
		fields.add("entryentity.subentryentity.cmaterial cmaterial");
		fields.add("entryentity.subentryentity.cmaterialgroup cmaterialgroup");
		fields.add("entryentity.subentryentity.cmaterialattr cmaterialattr");
		fields.add("entryentity.subentryentity.crequiredate crequiredate");
		fields.add("entryentity.subentryentity.crequireqty crequireqty");
		fields.add("entryentity.subentryentity.csupplydate csupplydate");
		fields.add("entryentity.subentryentity.csupplyqty csupplyqty");
		fields.add("entryentity.subentryentity.csupplytype csupplytype");
		fields.add("entryentity.subentryentity.csupplyeenumstype csupplyeenumstype");
		fields.add("entryentity.subentryentity.csupplybillno csupplybillno");
		fields.add("entryentity.subentryentity.csupplybillseq csupplybillseq");
		fields.add("entryentity.subentryentity.csupplydetail csupplydetail");
		fields.add("entryentity.subentryentity.csupplyorg csupplyorg");
		fields.add("entryentity.subentryentity.cisshortage cisshortage");
		fields.add("entryentity.subentryentity.cshortagetype cshortagetype");
		fieldKey = isBefore ? "entryentity.subentryentity.cshortageqty" : "entryentity.subentryentity.creshortageqty";
		fields.add(fieldKey + " cshortageqty");
		fields.add("entryentity.subentryentity.cleadtime cleadtime");
		fields.add("entryentity.subentryentity.ccpstype ccpstype");
		fields.add("entryentity.subentryentity.creplacedata creplacedata");
		fields.add("entryentity.subentryentity.creplacepriority creplacepriority");
		fieldKey = isBefore ? "entryentity.subentryentity.crequirecpsqty" : "entryentity.subentryentity.crerequirecpsqty";
		fields.add(fieldKey + " crequirecpsqty");
		fieldKey = isBefore ? "entryentity.subentryentity.ccpsqty" : "entryentity.subentryentity.crecpsqty";
		fields.add(fieldKey + " ccpsqty");
		fieldKey = isBefore ? "entryentity.subentryentity.ccpsdate" : "entryentity.subentryentity.crecpsdate";
		fields.add(fieldKey + " ccpsdate");
		fields.add("entryentity.subentryentity.creqpriority creqpriority");
		fields.add("entryentity.subentryentity.cllc cllc");
		fields.add("entryentity.subentryentity.cbomid cbomid");
		fields.add("entryentity.subentryentity.cparentbomid cparentbomid");
		fields.add("entryentity.subentryentity.cusage cusage");
		fields.add("entryentity.subentryentity.ciskeypart ciskeypart");
		fields.add("entryentity.isincrement isincrement");
		fields.add("entryentity.leadtime leadtime");
		fields.add("entryentity.subentryentity.crequireorg crequireorg");
		// The suffixes do not follow the alias: the before entity reads invcpsqty1 and the after
		// entity reads invcpsqty2, both under the alias invcpsqty1, and the two lines below do the
		// same.
		fieldKey = isBefore ? "entryentity.invcpsqty1" : "entryentity.invcpsqty2";
		fields.add(fieldKey + " invcpsqty1");
		fieldKey = isBefore ? "entryentity.onwaycpsqty1" : "entryentity.onwaycpsqty2";
		fields.add(fieldKey + " onwaycpsqty1");
		fieldKey = isBefore ? "entryentity.totalcpsqty1" : "entryentity.totalcpsqty2";
		fields.add(fieldKey + " totalcpsqty1");
		fields.add("entryentity.subentryentity.cadjustsourcebillno cadjustsourcebillno");
		fields.add("entryentity.subentryentity.csupadjustsourcebillno csupadjustsourcebillno");
		fields.add("entryentity.subentryentity.creqsourcebillno creqsourcebillno");
		fields.add("entryentity.subentryentity.cdemandgroup cdemandgroup");
		fields.add("entryentity.independrequire independrequire");
		fields.add("entryentity.requirebilltype requirebilltype");
		fields.add("entryentity.subentryentity.crequirebilltype crequirebilltype");
		fields.add("entryentity.subentryentity.csupplytypef7 csupplytypef7");
		fields.add("entryentity.subentryentity.cisincreq cisincreq");
		fields.add("entryentity.demandcategory demandcategory");
		fields.add("entryentity.subentryentity.ptodependsourceno ptodependsourceno");
		fields.add("entryentity.subentryentity.dependsourceno dependsourceno");
		fields.add("entryentity.subentryentity.cmaterial.baseunit cusageunit");// cusageunit
		fields.add("entryentity.subentryentity.seq detailseq");// 行号
		fields.add("entryentity.subentryentity.cexistkeypart cexistkeypart");// 关键件短缺标识
		fields.add("entryentity.subentryentity.cpurshortage cpurshortage");// 采购短缺标识
		fields.add("entryentity.subentryentity.toprequireorg toprequireorg");// 需求BOM归属组织
		fields.add("entryentity.subentryentity.topmaterial topmaterial");// 需求BOM的物料
		fields.add("entryentity.subentryentity.topdemanddate topdemanddate");// 需求BOM的需求日期
		fields.add("entryentity.subentryentity.pcpsdate pcpsdate");// 父项最早齐套日期
		fields.add("entryentity.subentryentity.pcpscalc pcpscalc");// 父项计算齐套标识
		// 需求产品线、需求产品族、需求产品系列、需求产品型号
		fields.add("entryentity.productline productline");
		fields.add("entryentity.productfamily productfamily");
		fields.add("entryentity.productseries productseries");
		fields.add("entryentity.productmodel productmodel");
		fields.add("entryentity.configuredcode configuredcode");
		fields.add("entryentity.demandauxpty demandauxpty");
		fields.add("entryentity.tracknumber tracknumber");
		fields.add("entryentity.demandproject demandproject");
		// 子项相关字段
		fields.add("entryentity.subentryentity.cconfiguredcode cconfiguredcode");
		fields.add("entryentity.subentryentity.cdemandauxpty cdemandauxpty");
		fields.add("entryentity.subentryentity.ctracknumber ctracknumber");
		fields.add("entryentity.subentryentity.csuptracknumber csuptracknumber");
		fields.add("entryentity.subentryentity.cdemandproject cdemandproject");
		fields.add("entryentity.subentryentity.csupplyproject csupplyproject");
		fields.add("entryentity.subentryentity.cdemandauxptyplan cdemandauxptyplan");

		// 插件扩展
		IASSDetailRptQueryExt plugin = ExtPluginUtil.getProxyPlugin(null, IASSDetailRptQueryExt.class, "MRP_ASS_DETAIL_RPT_QUERY_EXT", null);
		if (plugin != null) {
			// The query param comes from this.getQueryParam(), because this method has no param
			// argument.
			Set<String> extQueryFields = plugin.getExtQueryFields(this.getQueryParam());
			if (extQueryFields != null && !extQueryFields.isEmpty()) {
				fields.addAll(extQueryFields);
			}
		}

		// recalcdate is a header field that only the after entity reads; getColumns hides its
		// column for the before entity.
		if (!isBefore) {
			fields.add("recalcdate");
		}

		return fields;
	}

	/**
	 * Shared by queryBatchBy and query so that the entry batches and the detail rows are cut by
	 * the same conditions. f_lognumber must be set, otherwise getPkValue is called on null. The
	 * query ANDs all returned filters together.
	 */
	static QFilter[] getQFilter(ReportQueryParam param) {
		List<QFilter> list = new ArrayList<>(16);
		FilterInfo filter = param.getFilter();
		QFilter qf = new QFilter("runlog", "=", filter.getDynamicObject("f_lognumber").getPkValue());
		list.add(qf);
		// Multi-select filters apply only when the collection is non-null and non-empty, and they
		// use "in" over the primary keys, with duplicates merged by the HashSet.
		if (filter.getDynamicObjectCollection("f_requireorg") != null && !filter.getDynamicObjectCollection("f_requireorg").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_requireorg");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.requireorg", "in", ids);
			list.add(qf1);
		}
		// The single-select and multi-select filters on the same field both apply when both are
		// set, so their values intersect: material A with the multi-select {A, B} matches only A.
		if (filter.getDynamicObject("f_material") != null) {
			QFilter qf1 = new QFilter("entryentity.requirematerial", "=", filter.getDynamicObject("f_material").getPkValue());
			list.add(qf1);
		}
		if (filter.getDynamicObjectCollection("f_materialmul") != null && !filter.getDynamicObjectCollection("f_materialmul").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_materialmul");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.requirematerial", "in", ids);
			list.add(qf1);
		}
		if (filter.getDynamicObject("f_operator") != null) {
			QFilter qf1 = new QFilter("entryentity.operator", "=", filter.getDynamicObject("f_operator").getPkValue());
			list.add(qf1);
		}
		if (filter.getDynamicObjectCollection("f_operatormul") != null && !filter.getDynamicObjectCollection("f_operatormul").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_operatormul");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.operator", "in", ids);
			list.add(qf1);
		}
		// 供应类型
		if (StringUtils.isNotBlank(filter.getString("f_supplyeenumstype"))) {
			QFilter qf1 = new QFilter("entryentity.subentryentity.csupplyeenumstype", "=", filter.getString("f_supplyeenumstype"));
			list.add(qf1);
		}
		if (StringUtils.isNotBlank(filter.getString("f_shortagetype"))) {
			QFilter qf1 = new QFilter("entryentity.subentryentity.cshortagetype", "=", filter.getString("f_shortagetype"));
			list.add(qf1);
		}
		if (StringUtils.isNotBlank(filter.getString("f_cpstype"))) {
			QFilter qf1 = new QFilter("entryentity.subentryentity.ccpstype", "=", filter.getString("f_cpstype"));
			list.add(qf1);
		}
		// Child filters act on subentry rows, so they narrow the rows inside an entry as well as
		// which entries qualify.
		if (filter.getDynamicObject("f_childmaterial") != null) {
			QFilter qf1 = new QFilter("entryentity.subentryentity.cmaterial", "=", filter.getDynamicObject("f_childmaterial").getPkValue());
			list.add(qf1);
		}
		if (filter.getDynamicObjectCollection("f_childmaterialmul") != null && !filter.getDynamicObjectCollection("f_childmaterialmul").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_childmaterialmul");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.subentryentity.cmaterial", "in", ids);
			list.add(qf1);
		}
		if (filter.getDynamicObject("f_replacedata") != null) {
			QFilter qf1 = new QFilter("entryentity.subentryentity.creplacedata", "=", filter.getDynamicObject("f_replacedata").getPkValue());
			list.add(qf1);
		}
		if (filter.getDynamicObjectCollection("f_replacedatamul") != null && !filter.getDynamicObjectCollection("f_replacedatamul").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_replacedatamul");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.subentryentity.creplacedata", "in", ids);
			list.add(qf1);
		}
		if (StringUtils.isNotBlank(filter.getString("f_creqsourcebillno"))) {
			QFilter qf1 = new QFilter("entryentity.subentryentity.creqsourcebillno", "=", filter.getString("f_creqsourcebillno"));
			list.add(qf1);
		}
		if (StringUtils.isNotBlank(filter.getString("f_reqsourcebillno"))) {
			QFilter qf1 = new QFilter("entryentity.reqsourcebillno", "=", filter.getString("f_reqsourcebillno"));
			list.add(qf1);
		}
		// These two filters act on the subentry's top-level organization and material, not on the
		// entry's require organization or material.
		if (filter.getDynamicObjectCollection("f_toprequireorg") != null && !filter.getDynamicObjectCollection("f_toprequireorg").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_toprequireorg");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.subentryentity.toprequireorg", "in", ids);
			list.add(qf1);
		}
		if (filter.getDynamicObjectCollection("f_topmaterial") != null && !filter.getDynamicObjectCollection("f_topmaterial").isEmpty()) {
			DynamicObjectCollection col = filter.getDynamicObjectCollection("f_topmaterial");
			Set<Object> ids = new HashSet<>(16);
			col.forEach(obj -> ids.add(obj.getPkValue()));
			QFilter qf1 = new QFilter("entryentity.subentryentity.topmaterial", "in", ids);
			list.add(qf1);
		}

		// Extension filters are added after the built-in ones and combine with them by AND; the
		// plugin is looked up again on every call.
		IASSDetailRptQueryExt plugin = ExtPluginUtil.getProxyPlugin(null, IASSDetailRptQueryExt.class, "MRP_ASS_DETAIL_RPT_QUERY_EXT", null);
		if (plugin != null) {
			List<QFilter> extFilters = plugin.getExtFilters(param);
			if (extFilters != null && !extFilters.isEmpty()) {
				list.addAll(extFilters);
			}
		}

		return list.toArray(new QFilter[0]);
	}

	/**
	 * 动态列
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Maps a column field key to two captions: index 0 is used for the before entity, index 1
		// for any other entity.
		Map<String, LocaleString[]> captionMap = new HashMap<String, LocaleString[]>();
		captionMap.put("invcpsqty1", new LocaleString[] {
				ResManager.getLocaleString("库存齐套数量", "ASSDetailRptQuery_0", "mmc-mrp-report"),
				ResManager.getLocaleString("重算库存齐套数量", "ASSDetailRptQuery_1", "mmc-mrp-report") });
		captionMap.put("onwaycpsqty1", new LocaleString[] {
				ResManager.getLocaleString("在途齐套数量", "ASSDetailRptQuery_2", "mmc-mrp-report"),
				ResManager.getLocaleString("重算在途齐套数量", "ASSDetailRptQuery_3", "mmc-mrp-report") });
		captionMap.put("totalcpsqty1", new LocaleString[] {
				ResManager.getLocaleString("总齐套数量", "ASSDetailRptQuery_4", "mmc-mrp-report"),
				ResManager.getLocaleString("重算总齐套数量", "ASSDetailRptQuery_5", "mmc-mrp-report") });
		captionMap.put("invcpsqty", new LocaleString[] {
				ResManager.getLocaleString("最早库存齐套数量", "ASSDetailRptQuery_6", "mmc-mrp-report"),
				ResManager.getLocaleString("重算最早库存齐套数量", "ASSDetailRptQuery_7", "mmc-mrp-report") });
		captionMap.put("onwaycpsqty", new LocaleString[] {
				ResManager.getLocaleString("最早在途齐套数量", "ASSDetailRptQuery_8", "mmc-mrp-report"),
				ResManager.getLocaleString("重算最早在途齐套数量", "ASSDetailRptQuery_9", "mmc-mrp-report") });
		captionMap.put("totalcpsqty", new LocaleString[] {
				ResManager.getLocaleString("最早总齐套数量", "ASSDetailRptQuery_10", "mmc-mrp-report"),
				ResManager.getLocaleString("重算最早总齐套数量", "ASSDetailRptQuery_11", "mmc-mrp-report") });
		captionMap.put("cpsdate", new LocaleString[] {
				ResManager.getLocaleString("最早齐套日期", "ASSDetailRptQuery_12", "mmc-mrp-report"),
				ResManager.getLocaleString("重算最早齐套日期", "ASSDetailRptQuery_13", "mmc-mrp-report") });
		captionMap.put("crequirecpsqty", new LocaleString[] {
				ResManager.getLocaleString("子项齐套数量", "ASSDetailRptQuery_14", "mmc-mrp-report"),
				ResManager.getLocaleString("重算子项齐套数量", "ASSDetailRptQuery_15", "mmc-mrp-report") });
		captionMap.put("ccpsqty", new LocaleString[] {
				ResManager.getLocaleString("子项最早齐套数量", "ASSDetailRptQuery_16", "mmc-mrp-report"),
				ResManager.getLocaleString("重算子项最早齐套数量", "ASSDetailRptQuery_17", "mmc-mrp-report") });
		captionMap.put("ccpsdate", new LocaleString[] {
				ResManager.getLocaleString("子项最早齐套日期", "ASSDetailRptQuery_18", "mmc-mrp-report"),
				ResManager.getLocaleString("重算子项最早齐套日期", "ASSDetailRptQuery_19", "mmc-mrp-report") });
		captionMap.put("cshortageqty", new LocaleString[] {
				ResManager.getLocaleString("短缺数量", "ASSDetailRptQuery_20", "mmc-mrp-report"),
				ResManager.getLocaleString("重算短缺数量", "ASSDetailRptQuery_21", "mmc-mrp-report") });

		// 改列头，根据实体名称区分生效数据和重算数据的 显示字段名称
		ReportQueryParam params = this.getQueryParam();
		// Uses the same before/after rule as getSelectFields, so the captions match the fields
		// that were actually selected.
		String entity = params.getFilter().getString("f_entityname");

		boolean isBefore = "mrp_materialdetail_before".equals(entity);

		for (AbstractReportColumn column : columns) {
			// Every column is cast to ReportColumn; a column of another subtype would throw
			// ClassCastException here.
			ReportColumn c = (ReportColumn) column;
			String fieldKey = c.getFieldKey();
			if (captionMap.containsKey(fieldKey)) {
				LocaleString[] captionArr = captionMap.get(fieldKey);
				// For example, with field key cpsdate and the entity mrp_materialdetail_after,
				// isBefore is false, so captionArr[1] is used.
				LocaleString caption = isBefore ? captionArr[0] : captionArr[1];
				c.setCaption(caption);
			}
			// The recalcdate column is shown only for the after entity, which is the only case
			// where getSelectFields selects it.
			if ("recalcdate".equals(fieldKey)) {
				// 生效数据隐藏重算日期
				c.setHide(isBefore);
			}
		}
		// The columns are changed in place, and the same list that was passed in is returned.
		return columns;
	}
}
