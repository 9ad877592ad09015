// Stand-in for the platform's entity type: one table (header, entry or sub-entry) with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IMetadata {

    private final String name;
    private final String table;
    private final String pkColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** pkColumn is fid for a header, fentryid for an entry, fdetailid for a sub-entry. */
    public DynamicObjectType(String name, String table, String pkColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The physical table. */
    @Override
    public String getAlias() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        for (IDataEntityProperty p : properties) {
            if (p.getName().equals(propertyName)) {
                return p;
            }
        }
        return null;
    }

    /** Finds a property here or in the entries below. */
    public IDataEntityProperty findProperty(String propertyName) {
        IDataEntityProperty found = getProperty(propertyName);
        for (int i = 0; found == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof EntryProp) {
                found = ((EntryProp) properties.get(i)).getDynamicCollectionItemPropertyType().findProperty(propertyName);
            }
        }
        return found;
    }
}
