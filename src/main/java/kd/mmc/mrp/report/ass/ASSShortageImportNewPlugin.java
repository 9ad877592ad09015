/*
 * Imports delivery-confirmation quantities, remarks, reach dates and optional extension fields
 * from an Excel sheet into the entries of one shortage-assessment detail bill. It first rejects
 * run numbers that are not the latest and checks extension fields against entry metadata. It then
 * parses the sheet with an anonymous row handler. The header row fixes column indexes, and the
 * first matching data row loads every entry's serialized arrays. Each accepted "交期确认" row
 * recomputes that entry's confirm and shortage arrays and adds one parameter array. The arrays are
 * written with one parameterized UPDATE only after parsing ends with no message, in chunks of
 * BATCH_SIZE.
 */
package kd.mmc.mrp.report.ass;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IASSShortageImportExt;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.DoubleArrayBinarySerializer;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.report.rpt.impt.util.AbstractForecastImportPlugin;
import kd.mmc.mrp.report.rpt.impt.util.ExcelEventParser;
import kd.mmc.mrp.report.rpt.impt.util.FctSheetContentHandler;
import kd.mmc.mrp.utils.ExtPluginUtil;

/**
 * @Description 欠料评估明细导入插件
 */
public class ASSShortageImportNewPlugin extends AbstractForecastImportPlugin {

   
    /**
     * Number of parameter arrays sent per DB.executeBatch call when the update list is larger than
     * this; smaller lists go in a single call.
     */
    private static final int BATCH_SIZE = 5000;
    /**
     * Extension database column alias mapped to its column index in the sheet, filled from the
     * header row and read for every data row.
     */
    private Map<String, Integer> extIndexMap = new HashMap<>(2);
    /**
     * Extension database column alias mapped to the header text expected in the sheet; its keys
     * are also appended to the SET columns of the update statement.
     */
    private Map<String, String> extAliasMap = new HashMap<>(2);

    /**
     * Formats each entry's stored date values into the text kept in alldateFieldList, so a
     * selected date column is only found there when its name uses this same yyyy/MM/dd form.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * 获取导入的日期的字段
     *
     * @param showDateFieldMap
     *         日均、周均显示日期字段
     */
    private List<String> getDateFieldList(Map<String, List<String>> showDateFieldMap) {
        // Daily columns come first and weekly ones after, and rows apply quantities in this order,
        // so a weekly column's clearing of its following six days overwrites daily values already
        // set for those days; a missing key or empty map simply contributes nothing.
        List<String> dateFieldList = new ArrayList<>();
        if (!showDateFieldMap.isEmpty()) {
            List<String> dailyColumns = showDateFieldMap.get("showDailyColumns");
            if (dailyColumns != null && !dailyColumns.isEmpty()) {
                dateFieldList.addAll(dailyColumns);
            }
            List<String> weekColumns = showDateFieldMap.get("showWeekColumns");
            if (weekColumns != null && !weekColumns.isEmpty()) {
                dateFieldList.addAll(weekColumns);
            }
        }
        return dateFieldList;
    }

    /**
     * @param excelInputStream
     *         文件流
     * @param creatorId
     *         操作人id
     * @param message
     *         异常消息
     * @param calcNo
     *         计算号
     */
    @Override
    protected void dealData(InputStream excelInputStream, long creatorId, List<String> message, String calcNo) {
        // The parent's handling runs before the shortage-specific import below.
        super.dealData(excelInputStream, creatorId, message, calcNo);

        try {
            // The displayed date columns arrive as a Base64-serialized map keyed showDailyColumns
            // and showWeekColumns; when the parameter is blank the map stays empty and no quantity
            // column is imported.
            String showDateColumnStr = (String)this.getView().getFormShowParameter().getCustomParam("allShowDateColumns");
            Map<String, List<String>> showDateFieldMap = new HashMap<>(0);
            if (!StringUtils.isBlank(showDateColumnStr)) {
                showDateFieldMap = (Map<String, List<String>>)SerializationUtils.deSerializeFromBase64(showDateColumnStr);
            }

            List<String> dateFieldList = getDateFieldList(showDateFieldMap);
            // Filled once from the first processed entry's date array; a position in this list is
            // the same slot in every quantity array of an entry.
            List<String> alldateFieldList = new ArrayList<>(2);
            // Any run number that is not the latest is refused before metadata or the sheet is
            // read.
            boolean isLastCalcNo = ASSShortageDetailNewRptPlugin.isLastCalcNo(calcNo);
            if(!isLastCalcNo){ // 是否为最新计划运算号
                message.add(String.format(ResManager.loadKDString("运算号“%s”不是最新的计划运算号，导入失败。", "ASSShortageImportPlugin_0", "mmc-mrp-report", new Object[0]), calcNo));
                return;
            }

            // Entry id mapped to material number, filled in initData.
            Map<Long, String> entry_MaterialNumberMap = new HashMap<>(64);
            // Key is material number, demand group name and material attribute alias joined by
            // dots; a sheet row builds the same key, so it finds its entry only when all three
            // parts match.
            Map<String, Long> material_entryMap = new HashMap<>(64);
            // Ids of entries whose confirm status is B; rows that resolve to them are rejected.
            Set<Long> confirmSet = new HashSet<>(2);
            // Entry id mapped to arrays of five serialized values in the order confirm, shortage,
            // inventory, requirement, dates; only the first array for an entry is read.
            Map<Long, List<Object[]>> dataMap = new HashMap<>(1024);

            String updateSql;
            // One parameter array per accepted row, written only after the whole sheet has parsed
            // without any message.
            List<Object[]> updateValues = new ArrayList<>(64);

            // Optional extension; when none is registered only the fixed columns are updated.
            IASSShortageImportExt plugin = ExtPluginUtil.getProxyPlugin(null, IASSShortageImportExt.class, "MRP_ASS_SHORTAGE_DETAIL_IMPORT_EXT", null);
            // The set keeps insertion order, and that order fixes the SET column order each row's
            // parameter array must follow; a repeated add leaves a single entry.
            LinkedHashSet<String> changeedFields = new LinkedHashSet<>(2);
            changeedFields.add("fremark");
            changeedFields.add("freachedate"); // 预计可达成日期
            changeedFields.add("fentrymodifier");
            changeedFields.add("fentrymodifydate");
            changeedFields.add("fentrymodifydate");
            changeedFields.add("fentrymodifydate");
            changeedFields.add("fcconfirmqtytxt_tag");
            changeedFields.add("fcshortageqtytxt_tag");

            if(plugin != null){
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("mrp_assshortagedetail");
                EntryProp mainEntryProp = (EntryProp)mainEntityType.findProperty("entryentity");
                // Entry property name mapped to its alias; when two properties share a name the
                // first one is kept.
                Map<String, String> entryPropName_aliasMap = mainEntryProp.getDynamicCollectionItemPropertyType().getProperties().stream().collect(Collectors.toMap(IMetadata::getName, IMetadata::getAlias, (o1, o2) -> o1));
                Map<String, String> entryEntityFieldName_aliasMap = plugin.getExtFieldAliasMap();
                for (Map.Entry<String, String> entry : entryEntityFieldName_aliasMap.entrySet()) {
                    // Every extension field must exist on the entry, and one unknown field ends
                    // the import with a message before the sheet is read.
                    if(entryPropName_aliasMap.containsKey(entry.getKey())){
                        extAliasMap.put(entryPropName_aliasMap.get(entry.getKey()), entry.getValue());
                    }else {
                        message.add(String.format(ResManager.loadKDString( "扩展字段%s，导入失败，请检查数据库字段设置。", "ASSShortageImportPlugin_23", "mmc-mrp-report", new Object[0]), entry.getValue()));
                        return;
                    }
                }
            }
            changeedFields.addAll(extAliasMap.keySet());

            // Built once and shared by all rows, so the parameter arrays differ only in their
            // values.
            updateSql = generateUpdateSql(changeedFields);

            // Captured once so every updated entry gets the same modifier and modify time.
            Date now = new Date();
            long userId = RequestContext.get().getCurrUserId();

            final Map<String, List<String>> finalShowDateFieldMap = showDateFieldMap;

            /** 解析excel文件，跳过第一行空行 */
            new ExcelEventParser(excelInputStream).setHandler(new FctSheetContentHandler(1000) {

                // Column indexes found in the header row; -1 means that title was not present.
                private int calcLogIndex = -1; // 导入的excel计划计算号列
                private int materialIndex = -1; // 物料编码
                private int demandGroupIndex = -1; // 需求分组
                private int materialAttrIndex = -1; // 物料属性
                private int remarkIndex = -1; // 备注列
                private int reachedateIndex = -1; // 预计可达成日期列
                private int dataTypeIndex = -1; // 数据类型
                // Selected date column name mapped to its sheet column index.
                private final Map<String, Integer> dateFieldIndexMap = new HashMap<>(dateFieldList.size()); // 保存对应日期对应的qty列
                // Set after initData runs, so the entry query happens once, on the first data row
                // whose run number matches.
                private boolean isInit = false;

                /*
                 * 结束行读取，取出单行数据进行业务校验
                 */
                @Override
                protected void endRow(int rowNum) {
                    // rowNum is the Excel row number, and messages report it as the row number.
                    if (rowNum < 2) { // 第一行为空，第二行为数据表头
                        return;
                    }

                    if (rowNum == 2) {
                        initHeadRowInfo();
                        return;
                    }

                    // 跳过空行
                    if (rows.isEmpty()){
                        return;
                    }

                    // 因错误读取不再执行，但最后继续读取，以获取更多报错信息
                    if (isError){
                        // initHeadRowInfo sets isError when the header is empty or lacks required
                        // columns, and every data row is then skipped.
                        return;
                    }

                    String importCalcLogNo = rows.get(this.calcLogIndex);
                    if (!StringUtils.equalsIgnoreCase(importCalcLogNo, calcNo)) { // 校验导入计算号是否和查询计算号一致
                        message.add(String.format(ResManager.loadKDString("第%1$s行计划运算号“%2$s”与报表查询的计划运算号“%3$s”不一致，导入失败。", "ASSShortageImportPlugin_1", "mmc-mrp-report", new Object[0]), rowNum, importCalcLogNo, calcNo));
                        // A mismatch only records a message and parsing continues, so later rows
                        // are still checked; the non-empty message list then stops the update
                        // after parsing.
                        return;
                    }
                    if(!isInit){
                        initData();
                        isInit = true;
                    }

                    String dataType = rows.get(this.dataTypeIndex);
                    if (!ResManager.loadKDString("交期确认", "ASSShortageImportPlugin_2", "mmc-mrp-report", new Object[0]).equals(dataType)) { // 仅修改交期确认行
                        return;
                    }
                    List<Object> updateList = new ArrayList<>(2);

                    String materialNum = rows.get(this.materialIndex);
                    String materialAttr = rows.get(this.materialAttrIndex);
                    String demandGroup = rows.get(this.demandGroupIndex);

                    // Example: material M1, demand group G and attribute alias A give the key
                    // "M1.G.A", matching the key built in initData.
                    Long entryId = material_entryMap.get(materialNum + '.'  + demandGroup + '.' + materialAttr);

                    if(entryId == null){
                        message.add(String.format(ResManager.loadKDString("第%1$s行根据物料编码“%2$s”未找到对应的明细数据，导入失败。", "ASSShortageImportPlugin_3", "mmc-mrp-report", new Object[0]), rowNum, materialNum));
                        return;
                    }

                    // Entries recorded as confirmed in initData are never updated from the sheet.
                    if(confirmSet.contains(entryId)){
                        message.add(String.format(ResManager.loadKDString("第%1$s行根据物料编码“%2$s”数据已确认，导入失败。", "ASSShortageImportPlugin_16", "mmc-mrp-report", new Object[0]), rowNum, materialNum));
                        return;
                    }

                    String remark = rows.get(this.remarkIndex);
                    if (remark.length() > 255) { // 备注校验255长度
                        message.add(String.format(ResManager.loadKDString("第%1$s行备注超出允许最大255字符长度，导入失败。", "ASSShortageImportPlugin_18", "mmc-mrp-report", new Object[0]), rowNum));
                        return;
                    }
                    // The remark is the first parameter, matching fremark as the first SET column.
                    updateList.add(remark);

                    String reachedatestr = rows.get(this.reachedateIndex); // 预计可达成日期
                    Date reachedate = null;
                    if(StringUtils.isNotBlank(reachedatestr)){
                        // Either dash or slash form is accepted; any other non-blank text rejects
                        // the row, while a blank cell leaves the date null and stores null.
                        reachedate = isValidDate(reachedatestr);
                        if(reachedate == null){
                            message.add(String.format(ResManager.loadKDString("第%1$s行预计可达成日期格式不为‘yyyy/MM/dd’ 或 ‘yyyy-MM-dd’，导入失败。", "ASSShortageImportPlugin_28", "mmc-mrp-report", new Object[0]), rowNum,reachedatestr));
                            return;
                        }
                    }

                    updateList.add(reachedate);

                    // 修改人、修改日期
                    updateList.add(userId);
                    // Modifier and modify time follow, matching fentrymodifier and
                    // fentrymodifydate in the SET list.
                    updateList.add(now);

                    List<Object[]> odata = dataMap.get(entryId);
                    // Only the first stored array set is used; initData adds one per queried entry
                    // row.
                    Object [] oldata = odata.get(0);
                    String crequireqtytxt = (String) oldata[3];
                    String cinvqtytxt = (String)oldata[2];
                    String cshortageqtytxt = (String)oldata[1];
                    String cconfirmqtytxt = (String) oldata[0];
                    String datetxt = (String) oldata[4];

                    try {
                        // An IOException from any of these ends the whole import with a business
                        // exception rather than a row message.
                        double[] cconfirmqtys = DoubleArrayBinarySerializer.deserialize(cconfirmqtytxt);

                        double[] crequireqtys = DoubleArrayBinarySerializer.deserialize(crequireqtytxt);
                        double[] cinvqtyqtys = DoubleArrayBinarySerializer.deserialize(cinvqtytxt);
                        double[] cshortageqtys = DoubleArrayBinarySerializer.deserialize(cshortageqtytxt);
                        double[] dates = DoubleArrayBinarySerializer.deserialize(datetxt);

                        if (alldateFieldList.isEmpty()) {// 填充所有日期列
                            for (double date : dates) {
                                // Stored dates are epoch milliseconds held as doubles.
                                alldateFieldList.add(sdf.format(new Date((long) date)));
                            }
                        }

                        /** 获取导入的日期qty列 */
                        for (int i = 0; i < dateFieldList.size(); i++) {
                            String dateField = dateFieldList.get(i);
                            // 不导入表头不存在的日期列
                            int findex = alldateFieldList.indexOf(dateField);
                            // findex is this date's slot in all of the entry's arrays; dates the
                            // entry does not carry are skipped silently.
                            if(findex == -1){
                                continue;
                            }

                            Integer qtyIndex = this.dateFieldIndexMap.get(dateField);
                            // A selected date missing from the header records a message, but the
                            // row continues with its other dates; the message still blocks the
                            // final update.
                            if(qtyIndex == null){
                                message.add(String.format(ResManager.loadKDString("日期列“%s”不存在。", "ASSShortageImportPlugin_4", "mmc-mrp-report", new Object[0]), dateField));
                                continue;
                            }

                            String importConfirmQtyStr = rows.get(qtyIndex);
                            // Example: a blank cell becomes 0 and "1,234.50" becomes "1234.50";
                            // non-numeric text makes the BigDecimal constructor throw
                            // NumberFormatException.
                            importConfirmQtyStr = StringUtils.isBlank(importConfirmQtyStr) ? "0" : importConfirmQtyStr;
                            importConfirmQtyStr = importConfirmQtyStr.replace(",", "");
                            importConfirmQtyStr = importConfirmQtyStr.replace(" ", "");

                            BigDecimal importConfirmQty = new BigDecimal(importConfirmQtyStr);
                            List<String> dailyColumns = finalShowDateFieldMap.get("showDailyColumns");
                            boolean isDailyField = dailyColumns.contains(dateField);
                            // For a weekly column the six following days are zeroed and the whole
                            // typed total lands on the week's own date; a week at slot 7 puts its
                            // total in slot 7 and zeroes slots 8 to 13 where those days exist.
                            if (!isDailyField) {
                                clearWeekConfirmQty(cconfirmqtys, dateField);
                            }
                            cconfirmqtys[findex] = importConfirmQty.doubleValue();

                            // Precision counts significant digits and integer digits are precision
                            // minus scale; 12345678901234.5 has precision 15 and scale 1, giving
                            // 14 integer digits and a rejection.
                            if (importConfirmQty.precision() > 23) {
                                message.add(String.format(ResManager.loadKDString("第%1$s行数量超出允许最大位数23位，导入失败。", "ASSShortageImportPlugin_19", "mmc-mrp-report", new Object[0]), rowNum));
                                return;
                            }
                            if(importConfirmQty.precision() - importConfirmQty.scale() > 13){
                                message.add(String.format(ResManager.loadKDString("导入失败，%1$s行整数位超出允许最大位数13位。", "ASSShortageImportPlugin_21", "mmc-mrp-report", new Object[0]), rowNum));
                                return;
                            }
                            if (importConfirmQty.compareTo(BigDecimal.ZERO) < 0) {
                                message.add(String.format(ResManager.loadKDString("第%1$s行导入数量必须大于0，导入失败。", "ASSShortageImportPlugin_20", "mmc-mrp-report", new Object[0]), rowNum));
                                return;
                            }
                        }

                        // 根据是否可以达成和日期qty更新 交期确认、交期缺料
                        backwardCalculation(cconfirmqtys, cshortageqtys, crequireqtys, cinvqtyqtys, reachedate, dates);
                        // Only the confirm and shortage arrays are written back; requirement,
                        // inventory and dates stay as stored.
                        updateList.add(DoubleArrayBinarySerializer.serialize(cconfirmqtys));
                        updateList.add(DoubleArrayBinarySerializer.serialize(cshortageqtys));

                        // 扩展字段
                        if(!extIndexMap.isEmpty()){
                            // Extension values are appended after the two arrays, in this map's
                            // iteration order.
                            for (Map.Entry<String, Integer> entry : extIndexMap.entrySet()) {
                                String v = rows.get(entry.getValue());
                                if (v.length() > 50) { // 长度校验
                                    message.add(String.format(ResManager.loadKDString("第%1$s行扩展字段“%2$s”超出允许最大255字符长度，导入失败。", "ASSShortageImportPlugin_17", "mmc-mrp-report", new Object[0]), rowNum, extAliasMap.get(entry.getKey())));
                                    return;
                                }
                                updateList.add(v);
                            }
                        }

                        // The entry id comes last and binds the WHERE fentryid placeholder.
                        updateList.add(entryId);
                        updateValues.add(updateList.toArray());
                    }catch(IOException e){
                        throw new KDBizException(ResManager.loadKDString( "执行失败，请检查欠料评估汇总底表数据是否正确。", "ASSShortageImportNewPlugin_1", "mmc-mrp-report", new Object[0]));
                    }
                }

                /**
                 * 根据是否可以达成和日期qty更新 交期确认、交期缺料
                 * @param cconfirmqtys
                 * @param cshortageqtys
                 * @param crequireqtys
                 * @param cinvqtyqtys
                 * @param reachedate
                 * @param dates
                 */
                private void backwardCalculation(double[] cconfirmqtys, double[] cshortageqtys, double[] crequireqtys, double[] cinvqtyqtys, Date reachedate, double[] dates){
                    // A null date becomes 0; when the time is before the first date or after the
                    // last, shortages are a plain running sum shortage[j] = shortage[j-1] +
                    // confirm + inventory - requirement, so inventory [5,0,0] and requirement
                    // [3,4,2] with no confirms give [2,-2,-4].
                    long time = reachedate == null ? 0 : reachedate.getTime();
                    if (time < dates[0] || time > dates[dates.length - 1]) {// 预计达成日期为空，或在日期范围之外，全部按累计计算
                        for (int j = 0; j < alldateFieldList.size(); j++) {
                            double cconfirmqty = cconfirmqtys[j];
                            double crequireqty = crequireqtys[j];
                            double cinvqtyqty = cinvqtyqtys[j];
                            if (j == 0) {
                                cshortageqtys[j] = cconfirmqty + cinvqtyqty - crequireqty;
                            } else {
                                cshortageqtys[j] = cshortageqtys[j - 1] + cconfirmqty + cinvqtyqty - crequireqty;
                            }
                        }
                        return;
                    }
                    // From the reach date on, a negative running shortage is turned into confirmed
                    // quantity; with the same arrays and the reach date on the second date, slot 0
                    // is history and gives 2, slot 1 gives -2 so confirm becomes 2 and shortage 0,
                    // and slot 2 gives -2 so confirm becomes 2 and shortage 0.
                    double preRowShortageQty = 0.0;
                    for (int j = 0; j < dates.length; j++) {
                        double cconfirmqty = cconfirmqtys[j];
                        double crequireqty = crequireqtys[j];
                        double cinvqtyqty = cinvqtyqtys[j];
                        // Dates strictly earlier than the reach time keep the plain running sum;
                        // the reach date itself is adjusted.
                        if (time > dates[j]) { // 历史日期
                            if (j == 0) {
                                cshortageqtys[j] = cconfirmqty + cinvqtyqty - crequireqty;
                            } else {
                                cshortageqtys[j] = cshortageqtys[j - 1] + cconfirmqty + cinvqtyqty - crequireqty;
                            }
                            continue;
                        }

                        if (j == 0) {
                            cshortageqtys[j] = cconfirmqty + cinvqtyqty - crequireqty;
                            // No earlier slot exists, so the recomputed shortage starts from 0.
                            preRowShortageQty = 0.0;
                        } else {
                            preRowShortageQty = cshortageqtys[j - 1];
                            cshortageqtys[j] = cshortageqtys[j - 1] + cconfirmqty + cinvqtyqty - crequireqty;
                        }
                        double cshortageqty = cshortageqtys[j];
                        if (cshortageqty < 0) { // 批次缺料 < 0，将缺料转为交期确认
                            // psCal raises the confirm by exactly the shortfall, so the recomputed
                            // shortage always comes out at 0 and the next slot starts from 0.
                            double psCal = cconfirmqty - cshortageqty;
                            double reCalcShortageQty = preRowShortageQty + psCal + cinvqtyqty - crequireqty;
                            cconfirmqtys[j] = psCal;
                            cshortageqtys[j] = reCalcShortageQty;
                        }
                    }
                }

                /**
                 * 将周列日期之后六天的交期确认数量清零
                 * @param cconfirmqtys 交期确认数量
                 * @param dateField 周列日期
                 */
                private void clearWeekConfirmQty(double[] cconfirmqtys, String dateField) {
                    // A day is cleared only when DateUtils.formatDate produces the same text as
                    // the sdf-formatted entries in alldateFieldList; days outside the entry's
                    // range are left alone.
                    Date date = DateUtils.parseDate(dateField);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    for (int i = 0; i < 6; i++) {
                        calendar.add(Calendar.DATE, 1);
                        String dateStr = DateUtils.formatDate(calendar.getTime());
                        if(alldateFieldList.contains(dateStr)){
                            cconfirmqtys[alldateFieldList.indexOf(dateStr)] = 0.0;
                        }
                    }
                }

                /**
                 * 初始化数据
                 */
                private void initData() {
                    //初始化运算号数据
                    QFilter[] filters = new QFilter[] {new QFilter("billno","=",calcNo)};
                    // Loads every entry of the detail bill whose bill number equals the run
                    // number, ordered by entry id.
                    List<String> selectFields = new ArrayList<>();
                    selectFields.add("id");
                    //entryId
                    selectFields.add("entryentity.id as entryid");
                    //确认状态
                    selectFields.add("entryentity.confirmstatus as confirmstatus");
                    //物料编码
                    selectFields.add("entryentity.material.number as material");
                    //需求分组
                    selectFields.add("entryentity.demandgroup.name as demandgroup");
                    //物料属性
                    selectFields.add("entryentity.materialattr as materialattr");
                    //批次交期确认
                    selectFields.add("entryentity.cconfirmqtytxt_tag as cconfirmqtytxt");
                    //批次交期缺料
                    selectFields.add("entryentity.cshortageqtytxt_tag as cshortageqtytxt");
                    //初始库存
                    selectFields.add("entryentity.cinvqtytxt_tag as cinvqtytxt");
                    //需求qty
                    selectFields.add("entryentity.crequireqtytxt_tag as crequireqtytxt");
                    //日期
                    selectFields.add("entryentity.datetxt_tag as datetxt");
                    DataSet queryDataSet = QueryServiceHelper.queryDataSet(ASSShortageImportNewPlugin.class.getName(),"mrp_assshortagedetail", String.join(",", selectFields), filters, null);
                    queryDataSet = queryDataSet.orderBy(new String[]{"entryid"});
                    for (Row row:queryDataSet) {
                        Long entryid = row.getLong("entryid");
                        String material = row.getString("material");
                        String demandgroup = row.getString("demandgroup");
                        String materialattr = row.getString("materialattr");
                        String confirmstatus = row.getString("confirmstatus");
                        String cconfirmqtytxt = row.getString("cconfirmqtytxt");
                        String cshortageqtytxt = row.getString("cshortageqtytxt");
                        String cinvqtytxt = row.getString("cinvqtytxt");
                        String crequireqtytxt = row.getString("crequireqtytxt");
                        String datetxt = row.getString("datetxt");

                        // A null material attribute is treated as code 10070 before its alias is
                        // looked up, and the sheet row must carry that alias text to match.
                        material_entryMap.put(material + '.'  + demandgroup + '.' + MaterialAttribute.valueOf(Integer.valueOf(materialattr == null ? "10070" : materialattr)).getAlias(),entryid);

                        entry_MaterialNumberMap.put(entryid,material);
                        // Confirm status B marks an entry as confirmed.
                        if(confirmstatus.equals("B")) confirmSet.add(entryid);
                        List<Object[]> datas = dataMap.computeIfAbsent(entryid, v -> new ArrayList<>(526));
                        Object[] data = new Object[]{cconfirmqtytxt, cshortageqtytxt, cinvqtytxt, crequireqtytxt, datetxt};
                        datas.add(data);
                    }
                    queryDataSet.close();
                }

                private void initHeadRowInfo() {
                    // An empty header row sets isError, so no data row is processed.
                    if(rows.isEmpty()){
                        message.add(ResManager.loadKDString("导入文件中暂无数据，或第二行为空行。", "ASSShortageImportPlugin_5", "mmc-mrp-report", new Object[0]));
                        this.isError = true;
                        return;
                    }
                    // 初始化表头行中需要的列信息。存的是每一列的下标
                    this.colNames = new ArrayList<>(rows);
                    for (int i = 0; i < this.colNames.size(); ++i) {
                        String colName = this.colNames.get(i);
                        // The run number title is tested outside the else-if chain; the other
                        // titles are tried in chain order, so a header equal to a selected date
                        // name is never tested against the later titles or extension headers.
                        if (ResManager.loadKDString("计划运算号", "ASSShortageImportPlugin_6", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.calcLogIndex = i;
                        }
                        if (ResManager.loadKDString("物料编码", "ASSShortageImportPlugin_7", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.materialIndex = i;
                        }else if (ResManager.loadKDString("备注", "ASSShortageImportPlugin_8", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.remarkIndex = i;
                        } else if (ResManager.loadKDString("预计可达成日期", "ASSShortageImportPlugin_26", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.reachedateIndex = i;
                        }  else if (ResManager.loadKDString("数据类型", "ASSShortageImportPlugin_9", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.dataTypeIndex = i;
                        } else if (dateFieldList.contains(colName)) {
                            this.dateFieldIndexMap.put(colName, i);
                        }else if (ResManager.loadKDString("物料属性", "ASSShortageImportPlugin_22", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.materialAttrIndex = i;
                        }else if (ResManager.loadKDString("需求分组", "ASSShortageImportPlugin_24", "mmc-mrp-report", new Object[0]).equals(colName)) {
                            this.demandGroupIndex = i;
                        }else if(!extAliasMap.isEmpty()){
                            for (Map.Entry<String, String> entry : extAliasMap.entrySet()) {
                                if(entry.getValue().equals(colName)){ // 扩展字段
                                    extIndexMap.put(entry.getKey(), i);
                                }
                            }
                        }
                    }

                    // All missing required columns are reported together before isError is set.
                    if (this.calcLogIndex == -1) {
                        message.add(ResManager.loadKDString("“计划运算号”列不存在。", "ASSShortageImportPlugin_10", "mmc-mrp-report", new Object[0]));
                    }
                    if (this.materialIndex == -1) {
                        message.add(ResManager.loadKDString("“物料编码”列不存在。", "ASSShortageImportPlugin_11", "mmc-mrp-report", new Object[0]));
                    }
                    if (this.remarkIndex == -1) {
                        message.add(ResManager.loadKDString("“备注”列不存在。", "ASSShortageImportPlugin_12", "mmc-mrp-report", new Object[0]));
                    }
                    if (this.reachedateIndex == -1) {
                        message.add(ResManager.loadKDString("“预计可达成日期”列不存在。", "ASSShortageImportPlugin_27", "mmc-mrp-report", new Object[0]));
                    }
                    if (this.dataTypeIndex == -1) {
                        message.add(ResManager.loadKDString("“数据类型”列不存在。", "ASSShortageImportPlugin_13", "mmc-mrp-report", new Object[0]));
                    }
                    if(!extAliasMap.isEmpty()){
                        for (Map.Entry<String, String> entry : extAliasMap.entrySet()) {
                            if(!extIndexMap.containsKey(entry.getKey())){
                                message.add(String.format(ResManager.loadKDString("“%s”列不存在。", "ASSShortageImportPlugin_25", "mmc-mrp-report", new Object[0]), entry.getValue()));
                            }
                        }
                    }

                    if (!message.isEmpty()) {
                        this.isError = true;
                    }
                }
            }).parse();

            // 数据校验错误
            if (!message.isEmpty()) {
                // Any header or row message cancels the whole write, so a file is imported
                // entirely or not at all.
                return;
            }

            // 根据校验后的待更新数据集，分批次进行sql更新
            if (!updateValues.isEmpty()) {
                batchUpdateSql(updateSql, updateValues);
            }

            // setCompleted is reached only when the update ran without throwing.
            this.setCompleted();

        } catch (Exception e) {
            // Exceptions reaching here are passed to setExceptionStack rather than rethrown.
            this.setExceptionStack(e, true);
        }

    }

    /**
     * 生成update sql
     */
    private String generateUpdateSql(Set<String> changeedFields) {
        // Example: fields fremark and freachedate give "UPDATE t_mrp_assshortagedetaile SET
        // fremark = ?, freachedate = ? WHERE fentryid = ?;"; parameters bind by position, so the
        // entry id is always last.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE t_mrp_assshortagedetaile SET ");

        boolean firstField = true;
        for (String field : changeedFields) {
            if (!firstField) {
                sqlBuilder.append(", ");
            }
            sqlBuilder.append(field).append(" = ?");
            firstField = false;
        }
        sqlBuilder.append(" WHERE fentryid = ?;");
        return sqlBuilder.toString();
    }

    /**
     * sql 批量更新
     */
    private void batchUpdateSql(String sql, List<Object[]> updateValues) {
        int total = updateValues.size(); // 数据集长度
        this.setProgress(1);
        this.setTip(ResManager.loadKDString("正在处理...", "ASSShortageImportPlugin_14", "mmc-mrp-report", new Object[0]));
        MainEntityType dt = EntityMetadataCache.getDataEntityType("mrp_assshortagedetail");
        // The route comes from the detail entity's metadata, so the statement runs against that
        // entity's database.
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        if (total > BATCH_SIZE) {
            // Example: 12001 rows give 3 batches, covering [0,5000), [5000,10000) and
            // [10000,12001), with progress 41, 83 and 100.
            int times = calcBatchTimes(total, BATCH_SIZE); // 计算分次次数
            int proNum = 0; // 处理进度
            for (int i = 0; i < times; i++) {
                int start = i * BATCH_SIZE;
                int end = Math.min(start + BATCH_SIZE, total); // 结束下标最多不超过数据集最大下标
                proNum += end - start;
                executeBatch(dbRoute, sql, updateValues, start, end);
                this.setProgress(proNum * 100 / total);
                this.setTip(String.format(ResManager.loadKDString("导入数据中...", "ASSShortageImportPlugin_15", "mmc-mrp-report", new Object[0])));
            }
        } else {
            // Lists of up to BATCH_SIZE rows go in a single call with no intermediate progress
            // update.
            DB.executeBatch(dbRoute, sql, updateValues);
        }
    }

    /**
     *  批量执行sql
     */
    private void executeBatch(DBRoute dbRoute, String sql, List<Object[]> updateValues, int start, int end){
        // subList is a view over the range [start, end), so no rows are copied.
        DB.executeBatch(dbRoute, sql, updateValues.subList(start, end));
    }

    /**
     *  计算分批执行次数
     */
    public static int calcBatchTimes(int total, int batchSize) {
        // Rounds up: 12001 and 5000 give 2 full batches plus 1 for the remainder, while 10000
        // gives exactly 2.
        int num = total / batchSize;
        return (total % batchSize != 0) ? num + 1 : num;
    }

    /**
     * 将字符串解析为日期
     * @param dateStr 要解析的字符串
     * @return 若可以转换为日期则返回该日期，否则为null
     */
    public static Date isValidDate(String dateStr) {
        Date res = null;
        // Each pattern gets its own non-lenient formatter, so an impossible day such as 30 in
        // February is rejected rather than rolled into the next month.
        String[] formats = new String[]{"yyyy-MM-dd", "yyyy/MM/dd"};
        for (String formatStr : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            sdf.setLenient(false);  // 设置严格解析模式
            try {
                // A failed parse leaves res unchanged, so a success with the first pattern
                // survives the second attempt; null means neither pattern matched.
                res = sdf.parse(dateStr);
            } catch (ParseException e) {
                // ignore
            }
        }
        return res;
    }

}
