/*
 * Hourly hook for MySQL master/slave sync warnings. It proceeds only when the current minute
 * equals the configured two-digit minute, then walks the master warning records from
 * Monitoe_Mysql. The method returns null whether or not the minute matches.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MysqlDataDTO;
import weaver.monitor.bean.MysqlDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mysql.Monitoe_Mysql;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

/**
 * mysql 主从同步情况
 */
public class MysqlMasterSalveSyncWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(MysqlMasterSalveSyncWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> map) {

        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.MysqlMasterSalveSyncWarning");
        if (StringUtils.isBlank(propTime)) {
            // The value is compared against the "mm" format, so it must have two digits: "05"
            // matches at minute five of every hour, while "5" never matches.
            propTime = "00";
        }
        String nowTime = DateUtil.format(new Date(), "mm");

        if (!StringUtils.equalsIgnoreCase(propTime, nowTime.trim())) {
            return null;
        }

        List<MysqlDataWaring> mysqlDataWarings = Monitoe_Mysql.getMysqlMasterWarings();

        for (MysqlDataWaring mysqlDataWaring : mysqlDataWarings) {
            for (MysqlDataDTO mysqlData : mysqlDataWaring.getMysqlData()) {
            }
        }

        return null;
    }

}
