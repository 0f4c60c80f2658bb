package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * One check result of an upgrade task for one server (a row of UP_UPGRADE_REPORT).
 */
@Data
public class UpgradeReport {
    private String id;
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private String title;
    private ReportEnum reportType;
    private String detail;
    private String recordTime;

    /**
     * The kinds of report; the key is what report_type stores.
     */
    public enum ReportEnum {
        FILE_CHANGE("fileChange", "文件变动检测"),
        FILE_LIST("fileList", "文件列表检查"),
        JAR_DUPLICATE("jarDuplicate", "Jar包冲突检测");

        private final String key;
        private final String name;

        ReportEnum(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        /** The kind stored under a key, or null for an unknown key. */
        public static ReportEnum keyOf(String key) {
            for (ReportEnum value : values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return null;
        }
    }
}
