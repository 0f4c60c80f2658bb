/*
 * Contract for a per-engine check that returns StaticConfig rows describing database settings.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service;

import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public interface PerformanceDatabaseDetector {
    /**
     * 重要参数检查
     */
    List<StaticConfig> dbCheck();
}
