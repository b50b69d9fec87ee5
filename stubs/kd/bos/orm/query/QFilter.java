// Stand-in for the platform's query filter: evaluates "=" and "in" on an in-memory row.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A field holding a referenced row is compared by that row's id; values by their text. */
    public boolean test(DynamicObject row) {
        Object field = row.get(property);
        Object actual = field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : field;
        if ("=".equals(cp)) {
            return matches(actual, Collections.singleton(value));
        } else if ("in".equals(cp)) {
            return matches(actual, (Collection<?>) value);
        }
        throw new UnsupportedOperationException(cp);
    }

    private static boolean matches(Object actual, Collection<?> values) {
        return actual != null && values.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(actual)));
    }
}
