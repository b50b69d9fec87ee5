// Stand-in for the platform's DynamicObject: an in-memory row of named values with an entity type.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject extends DataEntityBase {

    private final IDataEntityType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Any name is stored here, even one the entity type does not list, whereas the platform's
     * DynamicObject accepts only properties defined by its type.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** A dotted path such as "targetentity.name" goes through the referenced row. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    /** A copy that owns copies of its entry rows; referenced rows are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(dataEntityType);
        values.forEach((name, value) -> copy.set(name, value instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) value).stream().map(DynamicObject::copy)
                        .collect(Collectors.toCollection(DynamicObjectCollection::new))
                : value));
        return copy;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
