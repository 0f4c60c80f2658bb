package weaver.monitor.rule.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries are forgotten ttl milliseconds after they were put.
 */
public class TimedCache<K, V> {

    private final long ttl;
    private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();

    private static final class Entry<V> {
        final V value;
        final long expireAt;

        Entry(V value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    public TimedCache(long ttl) {
        this.ttl = ttl;
    }

    public void put(K key, V value) {
        map.put(key, new Entry<>(value, System.currentTimeMillis() + ttl));
    }

    /**
     * The value, or null when absent or expired.
     */
    public V get(K key) {
        Entry<V> entry = map.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt < System.currentTimeMillis()) {
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }
}
