// Stand-in for the platform's report runtime: a report column showing one field.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldType;
    private String measureUnitField;
    private boolean hyperlink;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
