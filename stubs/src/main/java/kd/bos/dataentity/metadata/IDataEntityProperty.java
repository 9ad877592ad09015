// Stand-in for the platform's entity property: name, column alias and the Java type of its value.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();
}
