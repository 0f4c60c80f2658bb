/*
 * Finds database connections for microservices and for one shared-config instance on each database
 * host, and caches the results for an hour. getAllDatabaseInfos keeps E10_MICRO services that have
 * a main_db, reads each one's Nacos DB config, skips repeated URLs and opens one connection per
 * distinct URL. getAllDataBaseIpAddress turns that list into distinct host:port addresses once and
 * keeps them in a static field. getInstanceConnections swaps each address into the commondb URL
 * and connects. A cached list is reused only while every connection in it passes isValid;
 * otherwise its connections are closed and the list is rebuilt.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.LoggerUtil;

public class DatabaseDetUtil {
    private static final Logger logger = Logger.getLogger(DatabaseDetUtil.class);
    private static final UpDBUtils dbUtils = new UpDBUtils();
    private static final String URL_REGEX = "(?:://|@)([^:/]+)(?::(\\d+))?";
    /**
     * Filled lazily by getAllDataBaseIpAddress and never expired; once non-empty it is reused for
     * the life of the class.
     */
    private static List<String> ipAndPort;
    // 缓存集合
    private static final Map<String, CacheEntry<?>> databaseInfoCache = new ConcurrentHashMap<>();
    // 缓存过期时间（60分钟）
    private static final long CACHE_EXPIRATION_TIME = TimeUnit.MINUTES.toMillis(60);

    /**
     * Pairs a cached value with an absolute expiry time in epoch milliseconds.
     */
    private static class CacheEntry<T> {
        final T value;
        final long expirationTime;

        CacheEntry(T value, long expirationTime) {
            this.value = value;
            this.expirationTime = expirationTime;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expirationTime;
        }
    }

    /**
     * 获取缓存值
     * @param key 缓存键
     *
     * @return 缓存结果，如果缓存不存在或已过期则返回null
     */
    private static <T> T getCachedValue(String key) {
        CacheEntry<?> entry = databaseInfoCache.get(key);
        if (entry != null && !entry.isExpired()) {
            // Unchecked cast: the caller's expected type decides T, so a mismatch surfaces as a
            // ClassCastException where the caller uses the value. Expired entries are not removed
            // here; they stay in the map until they are overwritten or closeCachedConnections
            // removes them.
            return (T) entry.value;
        }
        return null;
    }

    /**
     * 设置缓存值
     * @param key 缓存键
     * @param value 要缓存的值
     */
    private static <T> void setCachedValue(String key, T value) {
        // An entry stored at time t stays valid until t + 3,600,000 ms.
        long expirationTime = System.currentTimeMillis() + CACHE_EXPIRATION_TIME;
        databaseInfoCache.put(key, new CacheEntry<>(value, expirationTime));
    }

    /**
     * 移除缓存并关闭其中的数据库连接
     * @param key 缓存键
     */
    private static void closeCachedConnections(String key) {
        CacheEntry<?> entry = databaseInfoCache.remove(key);
        // The entry is removed whatever its type, but only list values are scanned for connections
        // to close.
        if (entry == null || !(entry.value instanceof List)) {
            return;
        }
        for (Object item : (List<?>) entry.value) {
            // Items are expected to be maps with a "connection" key, the shape built by both
            // loaders.
            Object connection = item instanceof Map ? ((Map<?, ?>) item).get("connection") : null;
            if (connection instanceof Connection) {
                try {
                    ((Connection) connection).close();
                } catch (Exception e) {
                    logger.error("关闭缓存的数据库连接失败: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * 获取全部e10库信息，包括连接、ip和库名
     * @return 返回包含所有数据库信息的Map列表，每个Map包含address(ip:第一个端口), serverId(微服务id), dbName(库名)和connection(连接)
     */
    public static List<Map<String, Object>> getAllDatabaseInfos() {
        String cacheKey = "allDatabaseInfos";
        List<Map<String, Object>> cachedResult = getCachedValue(cacheKey);
        // A hit needs a non-empty list whose connections are all valid. An empty result, such as
        // one where every connection failed, is never served from the cache, so each call retries
        // discovery.
        if (!CollectionUtils.isEmpty(cachedResult) && checkConnectionAvailability(cachedResult)) {
            return cachedResult;
        }
        // Closes the stale list's connections before new ones are opened, so a rebuilt cache does
        // not leave the old ones open.
        closeCachedConnections(cacheKey);
        List<Map<String, Object>> normalDatabaseInfos = new ArrayList<>();
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
        // removeIf inside this call prunes the list returned by getAllServerInfos in place.
        List<String> serverIds = removeWithoutDbServer(allServerInfos);
        logger.info("需要检测的数据库数: {}", serverIds.size());
        // 用于存储已处理过的数据库地址，避免重复连接相同的数据库
        Set<String> processedUrls = new HashSet<>();
        // The stream is parallel, but processDatabaseInfo is static synchronized, so its bodies
        // run one at a time. That lock is what guards the plain ArrayList and HashSet.
        serverIds.parallelStream().forEach(serverId -> processDatabaseInfo(serverId, normalDatabaseInfos, processedUrls));
        logger.info("实际检测的数据库数: {}", normalDatabaseInfos.size());
        // Servers that failed are simply absent from the cached list.
        setCachedValue(cacheKey, normalDatabaseInfos);
        return normalDatabaseInfos;
    }

    /**
     * 处理数据库信息，如果遇到重复的数据库地址则跳过
     * @param serverId 微服务id
     * @param normalDatabaseInfos 存储正常的数据库信息的列表
     * @param processedUrls 用于记录已处理过的数据库地址的集合
     */
    private static synchronized void processDatabaseInfo(String serverId, List<Map<String, Object>> normalDatabaseInfos, Set<String> processedUrls) {
        try {
            Map<String, String> nacosMap = UpDBUtils.getNacosDbConfig(MapUtil.of("serverId", serverId));
            // The URL is lowercased before the duplicate check, so URLs differing only in case
            // count as one database. A missing "url" key throws here and is caught below, which
            // skips the server.
            String url = StrUtil.emptyToDefault(nacosMap.get("url").toLowerCase(), "");
            // Which server claims a shared URL depends on parallel scheduling. The URL is recorded
            // before the connection attempt, so if that attempt fails, no other server sharing the
            // URL retries it.
            if (!processedUrls.add(url)) {
                // 如果url已处理过，则跳过
                return;
            }
            logger.info("数据库链接为: {}", url);
            String username = StrUtil.emptyToDefault(nacosMap.get("username").toLowerCase().trim(), "");
            String dbName = DBUtil.getDBNameByUrl(UpDBUtils.getOrgindbtype(serverId), username, url);
            Connection connection = dbUtils.getConnection(nacosMap, serverId);
            Map<String, Object> databaseMap = new HashMap<>();
            String address = extractUrlHostPort(url);
            logger.info("数据库ip:port为: {}", address);
            databaseMap.put("address", address);
            databaseMap.put("serverId", serverId);
            databaseMap.put("dbName", dbName);
            databaseMap.put("connection", connection);
            normalDatabaseInfos.add(databaseMap);
        } catch (Exception e) {
            // Any failure is logged, and that server is left out of the result rather than
            // aborting the whole scan.
            logger.error("获取E10数据库连接失败: {}", e.getMessage());
        }
    }

    /**
     * 获取eteams库的连接信息
     * @return 返回包含所有eteams数据库信息的Map列表
     */
    public static List<Map<String, Object>> getInstanceConnections() {
        String cacheKey = "instanceConnections";
        List<Map<String, Object>> cachedResult = getCachedValue(cacheKey);
        if (!CollectionUtils.isEmpty(cachedResult) && checkConnectionAvailability(cachedResult)) {
            return cachedResult;
        }
        closeCachedConnections(cacheKey);
        List<Map<String, Object>> eteamsDatabaseInfos = new ArrayList<>();
        // The commondb config serves as a template; only its host:port part changes per address.
        Map<String, String> constMap = MapUtil.of("assignDatabase", "commondb");
        try {
            // On first use this may run the full getAllDatabaseInfos scan.
            List<String> commandDbIpAddress = getAllDataBaseIpAddress();
            Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(constMap);
            String baseUrl = dbparamsMap.get("url");
            String replace = extractUrlHostPort(baseUrl);
            commandDbIpAddress.parallelStream().forEach(element -> {
                try {
                    String url = baseUrl.replace(replace, element);
                    // Each task gets its own copy, so parallel tasks do not overwrite each other's
                    // "url".
                    Map<String, String> currentDbParams = new HashMap<>(dbparamsMap);
                    currentDbParams.put("url", url);
                    Connection connection = UpDBHelper.getConnection(currentDbParams);
                    Map<String, Object> databaseMap = new HashMap<>();
                    databaseMap.put("address", element);
                    databaseMap.put("connection", connection);
                    // 并行流中写入共享列表需加锁
                    synchronized (eteamsDatabaseInfos) {
                        eteamsDatabaseInfos.add(databaseMap);
                    }
                } catch (Exception e) {
                    logger.error("获取eteams数据库连接失败: {}", e.getMessage());
                    // 继续处理其他元素
                }
            });
        } catch (Exception e) {
            // If this outer step fails, an empty list is cached and returned, and the next call
            // rebuilds it because empty lists are never served.
            logger.error("获取命令数据库连接时发生错误: {}", e.getMessage());
        }
        setCachedValue(cacheKey, eteamsDatabaseInfos);
        return eteamsDatabaseInfos;
    }

    /**
     * 获取所有数据库IP地址
     *
     * @return List<String> 返回所有数据库的IP地址列表
     */
    public static List<String> getAllDataBaseIpAddress() {
        // Recomputed only while the list is null or empty, not when the connection cache expires.
        if (CollectionUtils.isEmpty(ipAndPort)) {
            List<Map<String, Object>> databaseInfos = getAllDatabaseInfos();
            ipAndPort = databaseInfos.stream()
                    .map(element -> (String) element.get("address"))
                    .distinct()
                    .collect(Collectors.toList());
        }
        // Returns a copy, so callers cannot change the shared list.
        return new ArrayList<>(ipAndPort);
    }

    /**
     * Drops the port: "dbhost:3306" becomes "dbhost". The result is not deduplicated, so one host
     * with two ports appears twice.
     */
    public static List<String> getDataBaseIp() {
        return getAllDataBaseIpAddress().stream()
                .map(address -> address.split(":")[0])
                .collect(Collectors.toList());
    }

    /**
     * 过滤掉没有数据库的微服务，返回剩余微服务的id
     * @param serverInfos 微服务信息
     * @return 返回微服务id
     */
    public static List<String> removeWithoutDbServer(List<ServerInfo> serverInfos) {
        // Keeps servers of type E10_MICRO whose name maps to a non-blank main_db, except
        // weaver-im. This changes the caller's list in place.
        serverInfos.removeIf(serverInfo -> !"E10_MICRO".equals(serverInfo.getServertype()) || !judgeHasDb(serverInfo.getServerName()) || "weaver-im".equals(serverInfo.getServerName()));
        return serverInfos.stream().map(ServerInfo::getId).collect(Collectors.toList());
    }

    /**
     * 通过名字判断微服务是否有数据库
     */
    private static boolean judgeHasDb(String serverName) {
        MicroServerManager microServerManager = MicroServerManager.getInstance();
        Map<String, Object> map = microServerManager.queryMicroByServerName(serverName);
        // An unknown service name counts as having no database.
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        String mainDb = (String) map.get("main_db");
        return StrUtil.isNotBlank(mainDb);
    }

    /**
     * Returns "host:port", just "host" when the URL has no port, or "" when nothing matches. The
     * pattern is compiled again on each call.
     */
    public static String extractUrlHostPort(String url) {
        Pattern pattern = Pattern.compile(URL_REGEX);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            String host = matcher.group(1);
            String port = matcher.group(2);
            return port != null ? host + ":" + port : host;
        }
        return "";
    }

    /**
     * 检查缓存的数据库连接信息是否可用
     * @param cachedResult 缓存的数据库连接信息列表
     * @return boolean 如果所有连接都可用则返回true，否则返回false
     */
    private static boolean checkConnectionAvailability(List<Map<String, Object>> cachedResult) {
        if (cachedResult == null || cachedResult.isEmpty()) {
            return false;
        }

        try {
            for (Map<String, Object> map : cachedResult) {
                Connection connection = (Connection)map.get("connection");
                // Each check waits up to 10 seconds, so a list of n dead connections can take up
                // to 10·n seconds before the first one fails. The loop stops at the first
                // connection that is null or invalid.
                if (connection == null || !connection.isValid(10)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "检查数据库连接可用性时发生错误: {}", e.getMessage());
            return false;
        }
    }
}
