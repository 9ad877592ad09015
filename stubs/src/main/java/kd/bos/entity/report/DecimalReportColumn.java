// Stand-in for the platform's report runtime: a number column with its display settings.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalReportColumn extends ReportColumn {

    private int scale = -1;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;
    private int summary;
    private LocaleString width;
    private ColumnStyle style;

    public DecimalReportColumn() {
        setFieldType("decimal");
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
