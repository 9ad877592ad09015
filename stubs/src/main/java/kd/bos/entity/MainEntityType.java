// Stand-in for the platform's main entity type: the header table of an entity, with entries among its properties.
package kd.bos.entity;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }

    /** All entities live in the one database; the route key only names it. */
    public String getDBRouteKey() {
        return "scm";
    }
}
