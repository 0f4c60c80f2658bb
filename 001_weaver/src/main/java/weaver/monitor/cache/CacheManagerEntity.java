package weaver.monitor.cache;

/**
 * A cached value and when it was put.
 */
public class CacheManagerEntity {

    private final Object datas;
    private final long time;

    public CacheManagerEntity(Object datas) {
        this.datas = datas;
        this.time = System.currentTimeMillis();
    }

    public Object getDatas() {
        return datas;
    }

    public long getTime() {
        return time;
    }
}
