// Stand-in for the platform's report runtime: display style of a column.
package kd.bos.entity.report;

public class ColumnStyle {

    public void setTextAlign(String textAlign) {
    }
}
