/*
 * Finds the database name behind a JDBC connection. It tries the catalog, then the schema, then
 * the connection URL, and returns the first non-blank value. URL parsing picks a pattern by
 * database type. Successful parses are cached in a shared map keyed by the full URL.
 */
package weaver.monitor.rule.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据库名称工具类
 * 提供数据库名称获取功能，支持多种获取方式，包含性能优化和参数校验
 * 
 */
public final class DbNameUtil {
    
    private static final Logger logger = Logger.getLogger(DbNameUtil.class.getName());
    
    // 预编译正则表达式，避免重复编译开销
    private static final Pattern SQL_SERVER_PATTERN = 
        Pattern.compile("(?i)(?:;|\\?)databaseName=([^;?&]+)");
    private static final Pattern ORACLE_SERVICE_PATTERN = 
        Pattern.compile("/([^/?]+)(?:\\?|$)"); // Oracle 使用最后一个 / 后的部分作为数据库名
    private static final Pattern ORACLE_SID_PATTERN = 
        Pattern.compile(":([^:/?]+)$"); // Oracle SID 模式
    private static final Pattern GENERAL_DB_PATTERN = 
        Pattern.compile("/([^/?]+)(?:\\?|$)"); // 大多数数据库使用最后一个 / 后的部分
    
    // 缓存已解析的URL，提升性能（使用线程安全的ConcurrentHashMap）
    private static final ConcurrentHashMap<String, String> URL_CACHE = new ConcurrentHashMap<>();
    
    // 缓存大小限制，防止内存泄漏
    private static final int MAX_CACHE_SIZE = 1000;
    
    // 私有构造函数，防止实例化
    private DbNameUtil() {
        // 工具类不允许实例化
    }
    
    /**
     * 获取数据库名称
     * 
     * @param conn 数据库连接（不能为null）
     * @return 数据库名称，如果无法获取则返回null
     * @throws SQLException 当操作数据库时发生SQL异常
     * @throws IllegalArgumentException 当conn参数为null时抛出
     */
    public static String getDatabaseName(Connection conn) throws SQLException {
        if (conn == null) {
            throw new IllegalArgumentException("数据库连接不能为null");
        }
        
        try {
            // 方法1: 从 catalog 获取数据库名
            String name = getNonEmptyString(conn.getCatalog());
            if (name != null) {
                logger.fine("通过catalog获取数据库名: " + name);
                return name;
            }
            
            // 方法2: 从 schema 获取数据库名（兼容更多数据库）
            name = getSchemaName(conn);
            if (name != null) {
                logger.fine("通过schema获取数据库名: " + name);
                return name;
            }
            
            // 方法3: 从 JDBC URL 解析数据库名
            String url = conn.getMetaData().getURL();
            name = parseNameFromUrl(url);
            if (name != null) {
                logger.fine("通过URL解析获取数据库名: " + name);
                return name;
            }
            
            logger.warning("无法获取数据库名，所有方法均失败");
            return null;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "获取数据库名时发生SQL异常", e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "获取数据库名时发生未知异常", e);
            throw new SQLException("获取数据库名失败", e);
        }
    }
    
    /**
     * 安全获取schema名称
     * 
     * @param conn 数据库连接
     * @return schema名称，如果无法获取则返回null
     */
    private static String getSchemaName(Connection conn) {
        try {
            // AbstractMethodError is an Error, not an Exception, so it needs its own catch here to
            // keep the fallback to URL parsing going.
            return getNonEmptyString(conn.getSchema());
        } catch (AbstractMethodError e) {
            // JDBC 驱动不支持 getSchema 方法
            logger.fine("当前JDBC驱动不支持getSchema方法");
            return null;
        } catch (SQLFeatureNotSupportedException e) {
            // 数据库不支持 schema 概念
            logger.fine("当前数据库不支持schema概念");
            return null;
        } catch (SQLException e) {
            logger.log(Level.WARNING, "获取schema时发生SQL异常", e);
            return null;
        }
    }
    
    /**
     * 从 JDBC URL 中解析数据库名（带缓存优化）
     * 
     * @param url JDBC连接URL
     * @return 数据库名称，如果解析失败则返回null
     */
    private static String parseNameFromUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        
        // 检查缓存（线程安全的ConcurrentHashMap，无需同步）
        String cached = URL_CACHE.get(url);
        if (cached != null) {
            return cached;
        }
        
        // 解析URL并缓存结果
        String result = extractDatabaseName(url);
        // A null result is never cached, so an unparseable URL is parsed again on every call.
        if (result != null && URL_CACHE.size() < MAX_CACHE_SIZE) {
            URL_CACHE.put(url, result);
        }
        
        return result;
    }
    
    /**
     * 提取数据库名称的核心逻辑
     * 
     * @param url JDBC连接URL
     * @return 数据库名称
     */
    private static String extractDatabaseName(String url) {
        String lowerUrl = url.toLowerCase();
        
        // SQL Server 特殊处理
        if (lowerUrl.contains("sqlserver")) {
            Matcher matcher = SQL_SERVER_PATTERN.matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        
        // Oracle 数据库的特殊处理
        if (lowerUrl.startsWith("jdbc:oracle")) {
            return parseOracleDbName(url);
        }
        
        // 通用处理（覆盖多数数据库）
        return parseGeneralDbName(url);
    }
    
    /**
     * 解析 Oracle 数据库名
     * 支持 Service Name 和 SID 两种格式
     */
    private static String parseOracleDbName(String url) {
        // 首先尝试匹配 Service Name（通常在 / 后面）
        Matcher serviceMatcher = ORACLE_SERVICE_PATTERN.matcher(url);
        String lastMatch = null;
        // Every match is walked and the last one kept, so for "jdbc:oracle:thin:@//h:1521/orcl"
        // the service name "orcl" wins.
        while (serviceMatcher.find()) {
            lastMatch = serviceMatcher.group(1);
        }
        if (lastMatch != null) {
            return lastMatch;
        }
        
        // 如果没有 Service Name，尝试匹配 SID（通常在 : 后面）
        Matcher sidMatcher = ORACLE_SID_PATTERN.matcher(url);
        if (sidMatcher.find()) {
            return sidMatcher.group(1);
        }
        
        return null;
    }
    
    /**
     * 解析通用数据库名（MySQL, PostgreSQL, etc.）
     */
    private static String parseGeneralDbName(String url) {
        Matcher matcher = GENERAL_DB_PATTERN.matcher(url);
        String candidate = null;
        // Keeps the last match, so with several slash segments the one nearest the end is
        // returned; no match gives null.
        while (matcher.find()) {
            candidate = matcher.group(1);
        }
        return candidate;
    }
    
    /**
     * 获取非空字符串，处理null和空字符串
     * 
     * @param str 待检查的字符串
     * @return 如果字符串去除首尾空白后非空则返回去除后的字符串，否则返回null
     */
    private static String getNonEmptyString(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
    
    /**
     * 清理URL缓存
     * 线程安全的操作，无需外部同步
     */
    public static void clearCache() {
        URL_CACHE.clear();
        logger.info("URL缓存已清理");
    }
    
    /**
     * 获取当前缓存大小
     * 
     * @return 缓存条目数量
     */
    public static int getCacheSize() {
        return URL_CACHE.size();
    }
}
