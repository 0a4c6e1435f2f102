// Stand-in of the hosting platform: new records of an entity type, and primary keys from the store's id counter.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }

    public void setPrimaryKey(DynamicObject record) {
        record.set("id", Store.newId());
    }
}
