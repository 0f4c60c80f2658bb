/*
 * Resolves, for each database type, a Properties set of named check queries. getConfig lower-cases
 * the type and serves it from a static ConcurrentHashMap. On a miss it loads
 * <CONFIG_PATH>databaseQuery/<type>.properties under a class-wide lock. When that file cannot be
 * read, it falls back to a built-in set of queries for six known types and caches that set too.
 * The getConfigValue overloads read single keys through getConfig, and the clear methods evict
 * entries so that the next call reloads from disk.
 */
package weaver.monitor.rule.common.commondetect.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 数据库查询配置动态加载工具类
 * 使用缓存机制和双重检查锁定确保线程安全
 */
public class DatabaseQueryConfigLoader {

    /**
     * Directory of the per-type files; for type mysql the file read is this path plus
     * mysql.properties. Referencing ConfigPath here initialises that class the first time the
     * loader is used.
     */
    private static final String CONFIG_BASE_PATH = ConfigPath.CONFIG_PATH + "databaseQuery" + File.separator;
    private static final String CONFIG_FILE_SUFFIX = ".properties";
    /**
     * Keyed by the lower-cased type, and holds both file-loaded and fallback Properties. Entries
     * stay until clearCache or clearAllCache removes them.
     */
    private static final ConcurrentHashMap<String, Properties> configCache = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，防止实例化
     */
    private DatabaseQueryConfigLoader() {
        // Thrown so that even reflective instantiation fails; every member of the class is static.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 根据数据库类型获取配置
     * 使用双重检查锁定确保线程安全
     * 
     * @param databaseType 数据库类型 (mysql, oracle, sqlserver, postgresql, dameng, shentong)
     * @return 配置属性对象
     */
    public static Properties getConfig(String databaseType) {
        // Null, empty and whitespace-only types are rejected before any cache lookup.
        if (StringUtils.isBlank(databaseType)) {
            throw new IllegalArgumentException("数据库类型不能为空");
        }

        // Lower-casing makes MySQL and mysql share one cache entry and one file name.
        String configKey = databaseType.toLowerCase();
        // Lock-free fast path: a cache hit returns without synchronising.
        Properties config = configCache.get(configKey);
        if (config != null) {
            return config;
        }

        // 第二次检查，防止在获取锁过程中其他线程已经加载了配置
        synchronized (DatabaseQueryConfigLoader.class) {
            config = configCache.get(configKey);
            if (config != null) {
                return config;
            }

            // 加载配置并缓存
            config = loadConfigFromFile(configKey);
            if (config != null) {
                configCache.put(configKey, config);
            }
        }
        // 如果仍然加载失败，使用默认配置
        if (config == null) {
            LoggerUtil.writeInfoLog("无法加载{}数据库配置，将使用默认配置", databaseType);
            // An unknown type yields an empty Properties, so lookups on it return null or the
            // supplied default.
            config = getDefaultConfig(configKey);
            configCache.put(configKey, config);
        }
        return config;
    }

    /**
     * 从文件加载配置
     * 
     * @param databaseType 数据库类型
     * @return 配置属性对象，读取失败时返回null
     */
    private static Properties loadConfigFromFile(String databaseType) {
        Properties properties = new Properties();

        String serverConfigPath = CONFIG_BASE_PATH + databaseType + CONFIG_FILE_SUFFIX;
        // Files.newInputStream throws if the file does not exist; try-with-resources closes both
        // the reader and the stream.
        try (InputStream inputStream = Files.newInputStream(Paths.get(serverConfigPath));
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            // Reading through a UTF-8 reader instead of the raw stream lets values hold non-ASCII
            // text, such as the Chinese result labels used in the queries.
            properties.load(reader);
            LoggerUtil.writeInfoLog("成功从服务器路径加载{}数据库配置文件: {}", databaseType, serverConfigPath);
            return properties;
        } catch (Exception e) {
            LoggerUtil
                    .writeErrorLog(e, "无法从服务器路径读取{}数据库配置文件", databaseType);
            return null;
        }
    }

    /**
     * 获取特定配置项
     * 
     * @param databaseType 数据库类型
     * @param key 配置键
     * @return 配置值
     */
    public static String getConfigValue(String databaseType, String key) {
        Properties config = getConfig(databaseType);
        // Returns null when the key is absent from the loaded or fallback set.
        return config.getProperty(key);
    }

    /**
     * 获取特定配置项，支持默认值
     * 
     * @param databaseType 数据库类型
     * @param key 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    public static String getConfigValue(String databaseType, String key, String defaultValue) {
        Properties config = getConfig(databaseType);
        return config.getProperty(key, defaultValue);
    }

    /**
     * 清除指定数据库类型的缓存
     * 
     * @param databaseType 数据库类型，为空时不做处理
     */
    public static void clearCache(String databaseType) {
        if (StringUtils.isNotBlank(databaseType)) {
            // Lower-cased to match the key that getConfig stores under.
            configCache.remove(databaseType.toLowerCase());
            LoggerUtil.writeInfoLog("已清除{}数据库配置缓存", databaseType);
        }
    }

    /**
     * 清除所有缓存
     */
    public static void clearAllCache() {
        configCache.clear();
        LoggerUtil.writeInfoLog("已清除所有数据库配置缓存");
    }

    /**
     * 获取默认配置（硬编码备份）
     * 
     * @param databaseType 数据库类型
     * @return 默认配置属性
     */
    private static Properties getDefaultConfig(String databaseType) {
        Properties defaultConfig = new Properties();

        // The switch runs on the already lower-cased type, so every case label must be lower case.
        switch (databaseType) {
            case "mysql":
                defaultConfig.setProperty("default.character",
                        "SELECT default_character_set_name, default_collation_name FROM information_schema.schemata WHERE schema_name = DATABASE()");
                defaultConfig.setProperty("lower.case.table.names", "SELECT @@lower_case_table_names");
                defaultConfig.setProperty("transaction.isolation", "SELECT @@transaction_isolation FROM DUAL");
                // Same check as transaction.isolation, but reading the tx_isolation variable name
                // instead.
                defaultConfig.setProperty("transaction.isolation2", "SELECT @@tx_isolation FROM DUAL");
                defaultConfig.setProperty("sql.mode", "SELECT @@sql_mode");
                defaultConfig.setProperty("group.concat.max.len", "SELECT @@group_concat_max_len");
                break;
            case "oracle":
                defaultConfig.setProperty("default.character.check",
                        "SELECT VALUE from nls_database_parameters where PARAMETER = 'NLS_CHARACTERSET'");
                // The query grades its own result: a summed processes value of 3000 or more is
                // labelled as passing, and anything lower as failing.
                defaultConfig.setProperty("processes.check",
                        "select case when value >= 3000 then '检查通过' else '检查不通过' end check_result, concat('PROCESSES 设置偏小,当前配置:::', value) check_value from (select sum(value) value from v$parameter a where lower(a.name) in ('processes'))");
                defaultConfig.setProperty("version.check", "SELECT version FROM v$instance");
                break;

            case "sqlserver":
                defaultConfig.setProperty("sort.rule",
                        "select convert(varchar, collation_name) CHECK_RESULT from sys.databases where name = db_name()");
                defaultConfig.setProperty("collation.name",
                        "select case when collation_name = 'Chinese_PRC_CI_AS' then '检查通过' else '检查不通过' end CHECK_RESULT from sys.databases where name = db_name()");
                defaultConfig.setProperty("express.check",
                        "select case when versions not like '%express%' then '检查通过' else '检查不通过' end CHECK_RESULT from (SELECT 'version check' item, lower(convert(varchar, SERVERPROPERTY('Edition'))) AS versions) a");
                break;
            case "postgresql":
                defaultConfig.setProperty("max.connections", "show max_connections;");
                // Creates the function that check.args selects from, so this statement must be
                // executed before check.args.
                defaultConfig.setProperty("postgres.check.args",
                        "CREATE OR REPLACE FUNCTION POSTGRES_CHECK_ARGS() RETURNS TABLE (args_name varchar(50), args_status int, args_note varchar(500)) AS $$ ... $$");
                defaultConfig.setProperty("check.args", "select *from POSTGRES_CHECK_ARGS()");
                break;

            case "dameng":
                defaultConfig.setProperty("param.check",
                        "with tab1 as(select 'SF_GET_UNICODE_FLAG' as PARA_NAME,'1' as PARA_VALUE union all select 'SF_GET_PAGE_SIZE','16384/32768' ...) select a.PARA_NAME as 参数名,a.PARA_VALUE as 要求值,b.PARA_VALUE as 当前值,case when a.PARA_NAME = 'SF_GET_PAGE_SIZE' then case when instr(a.PARA_VALUE,b.PARA_VALUE)>0 then '符合要求' else '不符合要求，需要修正' end else case when NVL(a.PARA_VALUE,'NULL') = NVL(b.PARA_VALUE,'NULL') then '符合要求' else '不符合要求，需要修正' end end as message from tab1 a join tab2 b on a.PARA_NAME = b.PARA_NAME;");
                break;
            case "shentong":
                defaultConfig.setProperty("param.check",
                        "WITH tab1 AS (SELECT 'COMPATABLE_DBMS' AS PARA_NAME, '1' AS PARA_VALUE), tab2 AS (SELECT NAME AS PARA_NAME, VALUE AS PARA_VALUE FROM INFO_SCHEM.V$PARAMETER WHERE NAME IN ('COMPATABLE_DBMS')) SELECT a.PARA_NAME AS 参数名, a.PARA_VALUE AS 要求值, b.PARA_VALUE AS 当前值, CASE WHEN a.PARA_VALUE = b.PARA_VALUE THEN '符合要求' ELSE '不符合要求，需要修正' END AS MESSAGE FROM tab1 a JOIN tab2 b ON a.PARA_NAME = b.PARA_NAME");
                defaultConfig.setProperty("max.connections", "show max_connections;");
                break;
            // An unknown type only logs here; getConfig still receives and caches the empty
            // Properties.
            default:
                LoggerUtil.writeInfoLog("未知的数据库类型: {}", databaseType);
                break;
        }

        return defaultConfig;
    }

}
