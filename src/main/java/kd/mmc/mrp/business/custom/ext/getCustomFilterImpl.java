/*
 * Default of the extension point MRP_SUMMARYLIST_RPT_QFILTER, used when no plug-in is registered:
 * it adds no condition.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

public class getCustomFilterImpl implements IgetCustomFilter {

    @Override
    public QFilter getQFilter() {
        return null;
    }
}
