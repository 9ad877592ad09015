// Stand-in for the platform's report runtime: the rows of a report list. Row numbers start at 1; getRowData
// gives base-data columns as the referenced objects.
package kd.bos.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractReportListModel implements IReportListModel {

    private final List<Map<String, Object>> rows;
    private final Map<String, String> columnEntities;
    private final Map<String, DynamicObject> loaded = new HashMap<>();

    protected AbstractReportListModel(List<Map<String, Object>> rows, Map<String, String> columnEntities) {
        this.rows = rows;
        this.columnEntities = columnEntities;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValue(int row, String key) {
        return rows.get(row - 1).get(key);
    }

    public DynamicObject getRowData(int row) {
        DynamicObject data = new DynamicObject();
        rows.get(row - 1).forEach((key, value) -> {
            String entity = columnEntities.get(key);
            data.set(key, entity == null || value == null ? value : load(entity, value));
        });
        return data;
    }

    DynamicObject load(String entity, Object value) {
        Object id = DataModel.toId(value);
        return loaded.computeIfAbsent(entity + "#" + id, k -> BusinessDataServiceHelper.loadSingle(id, entity));
    }
}
