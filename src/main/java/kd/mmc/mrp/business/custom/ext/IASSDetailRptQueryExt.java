/*
 * Extension point MRP_ASS_DETAIL_RPT_QUERY_EXT of the kitting detail report query: a registered
 * plug-in adds select fields to the sub-entry query and filters that are ANDed with the built-in
 * ones.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public interface IASSDetailRptQueryExt {

    /**
     * Extra select items ("path alias"), appended to the built-in select list; null or empty adds
     * nothing.
     */
    Set<String> getExtQueryFields(ReportQueryParam queryParam);

    /**
     * Extra filters, appended after the built-in ones; null or empty adds nothing.
     */
    List<QFilter> getExtFilters(ReportQueryParam queryParam);
}
