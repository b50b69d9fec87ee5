// Stand-in for the platform's entity type of a DynamicObject, made from a name and property names.
package kd.bos.dataentity.metadata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final Map<String, String> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        propertyNames.forEach(propertyName -> properties.put(propertyName, propertyName));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }
}
