// Stand-in of the hosting platform: the type of a whole entity (its header); getAllFields names the
// fields of the header and of every entry level.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Property;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            Property property = (Property) p;
            if (property.isEntry()) {
                addFields(property.entryType, fields);
            } else if (!"id".equals(property.name) && !"seq".equals(property.name)) {
                fields.put(property.name, property);
            }
        }
    }
}
