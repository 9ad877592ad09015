// Stand-in for the platform's report runtime: a number column with its display settings.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalReportColumn extends ReportColumn {

    private int summary;

    public void setScale(int scale) {
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setWidth(LocaleString width) {
    }

    public void setStyle(ColumnStyle style) {
    }
}
