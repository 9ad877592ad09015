/*
 * Extension point MRP_ASS_SHORTAGE_DETAIL_RPT_QUERY_EXT of the shortage detail report query: a
 * registered plug-in adds entry filters and entry select fields.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public interface IASSShortageDetailRptQueryExt {

    /**
     * Extra filters, appended after the built-in ones; null or empty adds nothing.
     */
    List<QFilter> getExtFilter(ReportQueryParam queryParam);

    /**
     * Extra select items of the entry query; null or empty adds nothing.
     */
    Set<String> getExtSelectFields();
}
