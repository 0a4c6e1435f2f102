// Stand-in of the hosting platform: a property of an entity type; here only its name is read.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
