// Stand-in of the hosting platform: the rows of an entry (or the rows of a query); addNew appends a
// row of the entry's type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
