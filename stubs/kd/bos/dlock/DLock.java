// Stand-in for the platform's distributed lock: an in-process lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Fails while another DLock holds the key. */
    public boolean tryLock() {
        return HOLDERS.computeIfAbsent(key, k -> this) == this;
    }

    /** Releases the key only when this lock holds it. */
    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }
}
