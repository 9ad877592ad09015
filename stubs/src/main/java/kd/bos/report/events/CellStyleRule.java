// Stand-in for the platform's report runtime: a style rule the report list applies to cells meeting a condition.
package kd.bos.report.events;

public class CellStyleRule {

    private String fieldKey;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setForeColor(String foreColor) {
    }

    public void setBackgroundColor(String backgroundColor) {
    }

    public void setDegree(int degree) {
    }
}
