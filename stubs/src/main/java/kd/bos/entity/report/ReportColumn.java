// Stand-in for the platform's report runtime: a report column showing one field.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private boolean hyperlink;

    public void setFieldType(String fieldType) {
    }

    public void setMeasureUnitField(String measureUnitField) {
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
