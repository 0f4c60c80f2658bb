package weaver.monitor.rule.common.ui.util;

import com.alibaba.druid.util.JdbcUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DamengUrlExtractor {

    // 达梦数据库URL正则表达式
    private static final Pattern DAMENG_URL_PATTERN = Pattern.compile(
            "^jdbc:dm://([a-zA-Z0-9.-]+)(?::(\\d+))?(?:/|\\?|$)"
    );

    private static final Pattern DAMENG_HOST_PATTERN = Pattern.compile(
            "jdbc:dm://([^:/?#]+)"
    );


    public static boolean isDamengUrl(String jdbcUrl) {
        String dbType = JdbcUtils.getDbType(jdbcUrl, null);
        return "dm".equals(dbType);
    }

    public static String extractHostWithDruid(String jdbcUrl) {
        try {
            String dbType = JdbcUtils.getDbType(jdbcUrl, null);
            if ("dm".equals(dbType)) {
                return extractHostFromDamengUrl(jdbcUrl);
            }
        } catch (Exception e) {
            // 解析失败，使用原始方法
            return extractHost(jdbcUrl);
        }
        return extractHost(jdbcUrl);
    }


    private static String extractHostFromDamengUrl(String url) {
        if (url.startsWith("jdbc:dm://")) {
            String withoutPrefix = url.substring("jdbc:dm://".length());
            String hostPart = withoutPrefix.split("[/?:]")[0];
            return hostPart.split(":")[0];
        }
        return null;
    }


    public static String extractHost(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:dm://")) {
            throw new IllegalArgumentException("不是有效的达梦数据库URL: " + jdbcUrl);
        }
        Matcher matcher = DAMENG_HOST_PATTERN.matcher(jdbcUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return extractHostWithDetail(jdbcUrl);
    }

    public static DamengConnectionInfo parseUrl(String jdbcUrl) {
        Pattern pattern = Pattern.compile("^jdbc:dm://([^:/?#]+)(?::(\\d+))?(?:/([^?#]*))?(?:\\?(.*))?$");
        Matcher matcher = pattern.matcher(jdbcUrl);
        if (matcher.matches()) {
            DamengConnectionInfo info = new DamengConnectionInfo();
            info.setHost(matcher.group(1));
            info.setPort(matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 5236);
            info.setDatabase(matcher.group(3));
            info.setOriginalUrl(jdbcUrl);
            return info;
        }
        throw new IllegalArgumentException("无法解析的达梦URL格式: " + jdbcUrl);
    }

    private static String extractHostWithDetail(String jdbcUrl) {
        String withoutPrefix = jdbcUrl.substring("jdbc:dm://".length());
        // Cuts at the first ':', else the first '/', else the first '?', checked in that order
        // rather than by position in the string.
        int endIndex = withoutPrefix.indexOf(':');
        if (endIndex == -1) {
            endIndex = withoutPrefix.indexOf('/');
        }
        if (endIndex == -1) {
            endIndex = withoutPrefix.indexOf('?');
        }
        if (endIndex == -1) {
            return withoutPrefix;
        }
        return withoutPrefix.substring(0, endIndex);
    }

    public static class DamengConnectionInfo {
        private String host;
        /**
         * This default matches the one parseUrl applies when the URL has no port.
         */
        private int port = 5236;
        private String database;
        private String originalUrl;

        // Getters and setters
        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getDatabase() {
            return database;
        }

        public void setDatabase(String database) {
            this.database = database;
        }

        public String getOriginalUrl() {
            return originalUrl;
        }

        public void setOriginalUrl(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        @Override
        public String toString() {
            return String.format(
                    "Dameng[host=%s, port=%d, database=%s]",
                    host, port, database
            );
        }
    }
}
