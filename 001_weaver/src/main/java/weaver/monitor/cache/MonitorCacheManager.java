package weaver.monitor.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches of the platform server: plain entries by key, and named caches whose entries
 * expire a set time after they were put.
 */
public class MonitorCacheManager {

    private static final MonitorCacheManager INSTANCE = new MonitorCacheManager();

    private final Map<String, CacheManagerEntity> caches = new ConcurrentHashMap<>();

    /** Named expiring caches: name -> (key -> entry), with the lifetime of each name. */
    private final Map<String, Map<String, CacheManagerEntity>> timeCaches = new ConcurrentHashMap<>();
    private final Map<String, Long> lifetimes = new ConcurrentHashMap<>();

    private MonitorCacheManager() {
    }

    public static MonitorCacheManager getInstance() {
        return INSTANCE;
    }

    public boolean isContains(String key) {
        return caches.containsKey(key);
    }

    public CacheManagerEntity getCacheByKey(String key) {
        return caches.get(key);
    }

    public void putCache(String key, CacheManagerEntity entity) {
        caches.put(key, entity);
    }

    /** Registers a named cache whose entries live lifetimeMillis after being put. */
    public void initTimeCache(String name, long lifetimeMillis) {
        lifetimes.put(name, lifetimeMillis);
        timeCaches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    /** The value under the key of a named cache, or null when absent or expired. */
    public Object getCache(String name, String key) {
        Map<String, CacheManagerEntity> cache = timeCaches.get(name);
        if (cache == null || key == null) {
            return null;
        }
        CacheManagerEntity entity = cache.get(key);
        if (entity == null) {
            return null;
        }
        Long lifetime = lifetimes.get(name);
        if (lifetime != null && System.currentTimeMillis() - entity.getTime() > lifetime) {
            cache.remove(key, entity);
            return null;
        }
        return entity.getDatas();
    }

    public void putCache(String name, String key, Object value) {
        if (key == null) {
            return;
        }
        timeCaches.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).put(key, new CacheManagerEntity(value));
    }
}
