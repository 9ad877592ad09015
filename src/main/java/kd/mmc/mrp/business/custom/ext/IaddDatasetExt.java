/*
 * Extension point MRP_DATASET_ADD_EXT of the summary list query: a registered plug-in may replace
 * the select text, the field list kept after the material join and the final data set.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.List;

import kd.bos.algo.DataSet;

public interface IaddDatasetExt {

    /**
     * Receives the complete select text and returns the text that replaces it.
     */
    String getSelectField(StringBuilder selectStr);

    /**
     * Receives the built-in field list of the join and returns the list selected instead.
     */
    List<String> getDataSelectField(List<String> selectFields);

    /**
     * Receives the ordered result and returns the data set the report shows.
     */
    DataSet getDataSet(DataSet dataSet);
}
