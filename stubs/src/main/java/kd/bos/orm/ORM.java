// Stand-in for the platform's ORM: creates entity objects and writes their header rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return new DynamicObject(entityName);
    }

    /** Inserts or updates the header row with the properties set on the object; a new object gets an id first. */
    public Object save(DynamicObject obj) {
        MainEntityType type = obj.getDataEntityType();
        if (obj.getLong("id") == 0) {
            obj.set("id", ID.genLongId());
        }
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && obj.containsProperty(p.getName())) {
                columns.add(p.getAlias());
                marks.add("?");
                values.add(column((FieldProp) p, obj.get(p.getName())));
            }
        }
        Database.executeBatch("MERGE INTO " + type.getAlias() + " (" + columns + ") KEY(fid) VALUES (" + marks + ")",
                Collections.singletonList(values.toArray()));
        return obj.getPkValue();
    }

    private static Object column(FieldProp p, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if ("mulref".equals(p.getType()) && value instanceof Collection) {
            StringJoiner ids = new StringJoiner(",");
            for (Object item : (Collection<?>) value) {
                DynamicObject o = (DynamicObject) item;
                ids.add(String.valueOf(o.containsProperty("fbasedataid") ? o.get("fbasedataid_id") : o.getPkValue()));
            }
            return ids.toString();
        }
        return value;
    }
}
