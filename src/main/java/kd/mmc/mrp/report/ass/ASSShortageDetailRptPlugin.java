/*
 * Report form plugin that adds nothing to its base class.
 */
package kd.mmc.mrp.report.ass;

import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ASSShortageDetailRptPlugin extends AbstractReportFormPlugin {

}
