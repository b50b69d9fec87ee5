// Stand-in for the platform's data service: an in-memory store of rows per entity name.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private Map<Long, DynamicObject> rows() {
        return STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    /** Copies of the matching rows; a change to them reaches the store only through save. */
    public DynamicObject[] query(QFilter[] filters) {
        return rows().values().stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        DynamicObject[] rows = query(filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Writes copies of the rows; a row without an id gets a new one. */
    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0) {
                row.set("id", IDS.incrementAndGet());
            }
            rows().put(row.getLong("id"), row.copy());
        }
    }
}
