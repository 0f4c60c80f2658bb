/*
 * Holds one shared Guava cache from string keys to string lists whose entries expire forty minutes
 * after being written.
 */
package weaver.monitor.rule.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class CacheManager {

    public static Cache<String, List<String>> commonDetCache = CacheBuilder.newBuilder().expireAfterWrite(40,
            TimeUnit.MINUTES).build();

}
