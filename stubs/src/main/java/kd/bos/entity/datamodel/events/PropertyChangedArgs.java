// Stand-in for the platform's data model: a field value changed.
package kd.bos.entity.datamodel.events;

import kd.bos.form.meta.FormMeta;

public class PropertyChangedArgs {

    private final FormMeta.Field property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(FormMeta.Field property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    /**
     * The platform's event gives the changed field as an IDataEntityProperty, while this stub
     * gives the form's field description.
     */
    public FormMeta.Field getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
