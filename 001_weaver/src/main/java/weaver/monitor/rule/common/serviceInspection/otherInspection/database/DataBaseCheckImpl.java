/*
 * Supplies the 数据库检查 inspection group: config reads the configured database type from UpDBUtils,
 * asks PerformanceDatabaseDetectorFactory for the matching detector, and returns the StaticConfig
 * rows that the detector's dbCheck produces. An unrecognised type, or any exception thrown while
 * checking, is logged and produces an empty list, so callers never receive the exception.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.model.PerformanceDatabaseDetectorFactory;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

public class DataBaseCheckImpl implements Config {

    private static final Logger logger = Logger.getLogger(DataBaseCheckImpl.class);

    @Override
    public String groupName() {
        return "数据库检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        try {
            // 数据库性能
            String dbType = UpDBUtils.getCommondbOrgindbtype();
            PerformanceDatabaseDetector detector = PerformanceDatabaseDetectorFactory.createDetector(dbType);
            // The factory returns null for any type other than mysql, oracle or sqlserver,
            // including a null type, so this guard is what stops a NullPointerException.
            if (detector == null) {
                logger.error("无法识别的数据库类型！");
                return resultList;
            }
            // dbCheck either returns all its rows or throws, so the list is never left half
            // filled.
            resultList.addAll(detector.dbCheck());
        } catch (Exception e) {
            logger.error("数据库检查失败：" + e.getMessage(), e);
        }
        return resultList;
    }


}
