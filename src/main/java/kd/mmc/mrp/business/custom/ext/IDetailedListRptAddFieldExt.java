/*
 * Extension point MRP_DETAILEDLIST_RPT_ADD_FIELD_EXT of the exception detail list query: a
 * registered plug-in widens the select text, reads its own values from each source row and adds
 * the matching fields to the result layout.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;

public interface IDetailedListRptAddFieldExt {

    /**
     * Receives the complete select text and returns the text that replaces it.
     */
    String getSelectField(StringBuilder selectStr);

    /**
     * Values of the extension fields taken from one source row, keyed by result field name.
     */
    Map<String, Object> getExtFields(Row row);

    /**
     * Appends the extension fields to the result layout, after the built-in ones.
     */
    void addRowMetaFields(ArrayList<Field> fields);
}
