// Stand-in for the platform's report runtime: one report cell about to be shown (source = its column).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Carries a row's data; its no-merge key list is fixed, the no-link list replaceable.
 */
public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;
    private final List<String> noMergeKey = new ArrayList<>();
    private List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoMergeKey() {
        return noMergeKey;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public void setNoLinkKey(List<String> noLinkKey) {
        this.noLinkKey = noLinkKey;
    }
}
