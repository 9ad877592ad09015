// Stand-in for the platform's report runtime: display style of a column.
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
