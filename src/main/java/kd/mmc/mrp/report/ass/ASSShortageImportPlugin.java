/*
 * Import plugin that adds nothing to its base forecast import class.
 */
package kd.mmc.mrp.report.ass;

import kd.mmc.mrp.report.rpt.impt.util.AbstractForecastImportPlugin;

public class ASSShortageImportPlugin extends AbstractForecastImportPlugin {

}
