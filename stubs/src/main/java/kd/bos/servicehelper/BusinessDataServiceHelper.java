// Stand-in for the platform's business data service: loads one entity object with its references as nested
// objects, its multi base data as collections (items hold the object under fbasedataid) and its entries.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class BusinessDataServiceHelper {

    /** References are loaded as full objects this many levels deep, below that they hold only their id. */
    private static final int REF_DEPTH = 3;

    /** The object, or null when no row has this id. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return load(EntityMetadataCache.getDataEntityType(entityName), pk, 0);
    }

    /**
     * Every call reads the database again through loadSingle, with no cache behind it, unlike the
     * platform's method, which serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    private static DynamicObject load(MainEntityType type, Object pk, int depth) {
        List<DynamicObject> rows = rows(type, type.getName(), "fid", pk, depth);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> rows(DynamicObjectType type, String entityName, String keyColumn, Object key, int depth) {
        List<DynamicObject> rows = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " = ?"
                + (keyColumn.equals(type.getPkColumn()) ? "" : " ORDER BY fseq");
        try (DataSet ds = Database.queryDataSet(BusinessDataServiceHelper.class.getName(), sql, Collections.singletonList(key), null)) {
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(entityName);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        DynamicObjectCollection entries = new DynamicObjectCollection();
                        entries.addAll(rows(((EntryProp) p).getDynamicCollectionItemPropertyType(), null, type.getPkColumn(), obj.getPkValue(), depth));
                        obj.set(p.getName(), entries);
                        continue;
                    }
                    FieldProp f = (FieldProp) p;
                    Object value = row.get(f.getAlias());
                    if ("ref".equals(f.getType())) {
                        value = reference(f.getBaseEntityId(), value, depth);
                    } else if ("mulref".equals(f.getType())) {
                        DynamicObjectCollection items = new DynamicObjectCollection();
                        for (String id : value == null ? new String[0] : value.toString().split(",")) {
                            if (!id.isBlank()) {
                                DynamicObject item = new DynamicObject();
                                item.set("fbasedataid", reference(f.getBaseEntityId(), Long.valueOf(id.trim()), depth));
                                items.add(item);
                            }
                        }
                        value = items;
                    }
                    obj.set(f.getName(), value);
                }
                rows.add(obj);
            }
        }
        return rows;
    }

    private static DynamicObject reference(String entityName, Object id, int depth) {
        if (id == null || ((Number) id).longValue() == 0) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.find(entityName);
        if (type != null && depth + 1 < REF_DEPTH) {
            return load(type, id, depth + 1);
        }
        DynamicObject obj = new DynamicObject(type == null ? null : entityName);
        obj.set("id", id);
        return obj;
    }
}
