/*
 * Builds backup archive names of the form prefix_timestamp.zip. A blank timestamp is replaced by
 * the current time in minute-resolution yyyyMMddHHmm.
 */
package weaver.monitor.rule.backup;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 备份文件命名规则工具类
 */
public final class EcologyBackupNamingUtils {

    private static final String BACKUP_TIMESTAMP_PATTERN = "yyyyMMddHHmm";
    private static final String DEFAULT_SERVICE_NAME = "service";

    private EcologyBackupNamingUtils() {
    }

    public static String nowTimestamp() {
        return DateUtil.format(new Date(), BACKUP_TIMESTAMP_PATTERN);
    }

    /**
     * A generated stamp has 12 digits, which falls within the 12 to 14 that the config zip lister
     * accepts.
     */
    public static String buildConfigZipName(String timestamp) {
        return "config_" + normalizeTimestamp(timestamp) + ".zip";
    }

    /**
     * A blank service name becomes service, so a null name gives service_, then the stamp, then
     * .zip.
     */
    public static String buildServiceZipName(String serviceName, String timestamp) {
        final String safeServiceName = StringUtils.defaultIfBlank(serviceName, DEFAULT_SERVICE_NAME);
        return safeServiceName + "_" + normalizeTimestamp(timestamp) + ".zip";
    }

    private static String normalizeTimestamp(String timestamp) {
        return StringUtils.defaultIfBlank(timestamp, nowTimestamp());
    }
}
