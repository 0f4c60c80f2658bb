/*
 * Raises a MySQL binary-log warning once a day at a configured HH:mm time. It reads the trigger
 * time from warnCheck.properties and compares it with the current minute. On a match it scans the
 * binlog records gathered by Monitoe_Mysql and reports true as soon as any instance shows log_bin
 * as off.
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
 * mysql binLog情况自动采集并告警
 */
public class MysqlBinLogWarning implements  WarnData {

    private static final Logger logger = Logger.getLogger(MysqlBinLogWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> map) {

        // The key warn.check.time.MysqlBinLogWarning holds the trigger time, and a blank or
        // missing value falls back to 06:05.
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.MysqlBinLogWarning");

        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");

        // This is an exact string match on the minute, so the check fires only on a call made
        // inside that minute: with 06:05, calls from 06:05:00 through 06:05:59 proceed and a call
        // at 06:06 reports false.
        if (!StringUtils.equalsIgnoreCase(propTime, nowTime.trim())) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        List<MysqlDataWaring> mysqlDataWarings = Monitoe_Mysql.getMysqlBinLogWaring();

        for (MysqlDataWaring mysqlDataWaring : mysqlDataWarings) {
            for (MysqlDataDTO mysqlDatum : mysqlDataWaring.getMysqlData()) {
                if (StringUtils.equalsIgnoreCase(mysqlDatum.getLogBin(), "off")) {
                    return WarnRawDataList.newWarnRawDataList(true);
                }
            }
        }

        return WarnRawDataList.newWarnRawDataList(false);
    }

}
