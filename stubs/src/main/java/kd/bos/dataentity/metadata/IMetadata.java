// Stand-in for the platform's metadata element: a name and an alias (for fields, the column name).
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();

    String getAlias();
}
