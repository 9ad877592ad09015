// Stand-in for the platform's report runtime: the filter panel of a report; search() runs the report query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.ReportView;

public class ReportFilter extends Control {

    public void search() {
        ((ReportView) view).search();
    }
}
