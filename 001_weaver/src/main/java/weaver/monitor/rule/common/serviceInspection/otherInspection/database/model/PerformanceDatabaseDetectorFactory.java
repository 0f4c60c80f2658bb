/*
 * Maps a database type name to a new detector instance, so each call gets a fresh object rather
 * than a shared one.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.model;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl.PerformanceMySqlDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl.PerformanceOracleDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl.PerformanceSqlServerDetector;

@Component
public class PerformanceDatabaseDetectorFactory {
    public static PerformanceDatabaseDetector createDetector(String database) {
        // Matching ignores case, so "MySQL" and "ORACLE" are accepted. The constant comes first in
        // each test, so a null argument falls through to the final null instead of throwing.
        if ("mysql".equalsIgnoreCase(database)) {
            return new PerformanceMySqlDetector();
        } else if ("oracle".equalsIgnoreCase(database)) {
            return new PerformanceOracleDetector();
        } else if("sqlserver".equalsIgnoreCase(database))
        {
            return new PerformanceSqlServerDetector();
        }
        return null;
    }
}
