// Stand-in for the platform's field properties: a column of an entity table with its metadata type
// (string, text, long, integer, decimal, boolean, date, char, ref, mulref).
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String column;
    private final String baseEntityId;

    public FieldProp(String name, String type, String column, String baseEntityId) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column, e.g. fremark. */
    @Override
    public String getAlias() {
        return column;
    }

    /** The metadata type: string, text, long, integer, decimal, boolean, date, char, ref or mulref. */
    public String getType() {
        return type;
    }

    /** The referenced entity of a ref or mulref field, else null. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (type) {
            case "long":
                return Long.class;
            case "integer":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "ref":
                return DynamicObject.class;
            case "mulref":
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }
}
