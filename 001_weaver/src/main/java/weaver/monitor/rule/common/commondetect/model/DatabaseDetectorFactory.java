/*
 * Maps a database key to a new detector instance by checking it case-insensitively against a fixed
 * chain of names. Several keys share one implementation: goldendb uses the MySQL detector, and pg,
 * og and ogoracle all use the PostgreSQL one.
 */
package weaver.monitor.rule.common.commondetect.model;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.service.iml.DaMengDetector;
import weaver.monitor.rule.common.commondetect.service.iml.MySqlDetector;
import weaver.monitor.rule.common.commondetect.service.iml.OBDetector;
import weaver.monitor.rule.common.commondetect.service.iml.OBOracleDetector;
import weaver.monitor.rule.common.commondetect.service.iml.OracleDetector;
import weaver.monitor.rule.common.commondetect.service.iml.PostgreDetector;
import weaver.monitor.rule.common.commondetect.service.iml.ShenTongDetector;
import weaver.monitor.rule.common.commondetect.service.iml.SqlServerDetector;

@Component
public class DatabaseDetectorFactory {

    /**
     * Each call returns a fresh object, which matters because detectors such as DaMengDetector
     * collect findings in instance fields. An unlisted key or null matches nothing and yields
     * null, so callers must check the result before use.
     */
    public static DatabaseDetector createDetector(String database) {
        if ("mysql".equalsIgnoreCase(database)) {
            return new MySqlDetector();
        } else if ("oracle".equalsIgnoreCase(database)) {
            return new OracleDetector();
        } else if ("goldendb".equalsIgnoreCase(database)) {
            return new MySqlDetector();
        } else if ("sqlserver".equalsIgnoreCase(database)) {
            return new SqlServerDetector();
        } else if ("dm".equalsIgnoreCase(database)) {
            return new DaMengDetector();
        } else if ("st".equalsIgnoreCase(database)) {
            return new ShenTongDetector();
        } else if ("pg".equalsIgnoreCase(database)) {
            return new PostgreDetector();
        } else if ("og".equalsIgnoreCase(database)) {
            return new PostgreDetector();
        } else if ("ogoracle".equalsIgnoreCase(database)) {
            return new PostgreDetector();
        } else if ("ob".equalsIgnoreCase(database)) {
            return new OBDetector();
        } else if ("oboracle".equalsIgnoreCase(database)) {
            return new OBOracleDetector();
        }
        return null;
    }

}
