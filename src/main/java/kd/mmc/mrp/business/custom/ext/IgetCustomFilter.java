/*
 * Extension point MRP_SUMMARYLIST_RPT_QFILTER of the summary list query: each registered plug-in
 * gives one filter that is ANDed with the query's filter.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

public interface IgetCustomFilter {

    /**
     * The extra condition, or null for none.
     */
    QFilter getQFilter();
}
