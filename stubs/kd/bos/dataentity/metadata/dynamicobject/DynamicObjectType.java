// Stand-in of the hosting platform: the type of a record or an entry row, built from the metadata
// (kd.bos.host.Metadata); it names the entity and holds its fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Property;

public class DynamicObjectType {
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The field of this name, or null. */
    public Property getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(Property property) {
        properties.put(property.name, property);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(properties.values());
        return result;
    }
}
