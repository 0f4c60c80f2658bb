/*
 * Lombok generates accessors, equals, hashCode, toString and both constructors for the outer class
 * and the nested entry. With the no-argument constructor all three lists start as null.
 */
package weaver.monitor.rule.common.ui.services.performance;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Logs of one request found in ES, split by level.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorTomcatLogList {
    private List<MonitorTomcatLogInfo> infoList;
    private List<MonitorTomcatLogInfo> errorList;
    private List<MonitorTomcatLogInfo> exceptionList;

    /**
     * Static nested class, so entries are built without an outer instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MonitorTomcatLogInfo {
        private int id;
        private String appName;
        private String wid;
        private String ip;
        private String requestTime;
        private String sortId;
        private String sonId;
        private String content;
        private String type;
    }
}
