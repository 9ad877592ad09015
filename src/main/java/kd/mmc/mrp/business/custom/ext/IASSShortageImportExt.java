/*
 * Extension point MRP_ASS_SHORTAGE_DETAIL_IMPORT_EXT of the shortage detail import: a registered
 * plug-in names extra entry fields the sheet may fill.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.Map;

public interface IASSShortageImportExt {

    /**
     * Entry property name mapped to the sheet header text of its column; every name must be a
     * property of mrp_assshortagedetail's entryentity.
     */
    Map<String, String> getExtFieldAliasMap();
}
