/*
 * Once per day, at a configured minute, reports the first SQL Server instance whose backup check
 * result is "0". The minute comes from warn.check.time.SqlServerBackupWarning in
 * warnCheck.properties under the monitor app conf directory and defaults to 06:05. In any other
 * minute the method returns null without querying.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.SqlServerDataDTO;
import weaver.monitor.bean.SqlServerDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.SqlServerService;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class SqlServerBackupWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(SqlServerBackupWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        //在配置文件中读取值如果跟当前时间一致，则进行后续操作
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.SqlServerBackupWarning");
        if (StringUtils.isBlank(propTime)) {
            //默认6点5分
            propTime = "06:05";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        // Only exact HH:mm text matches, so "6:05" never equals "06:05"; the property must use
        // two-digit 24-hour time.
        if (!StringUtils.equalsIgnoreCase(propTime.trim(), nowTime.trim())) {
            return null;
        }

        List<SqlServerDataWaring> sqlServerDataWarings = SqlServerService.getSqlServerDBBackWarings();
        if (sqlServerDataWarings.isEmpty()) {
            return null;
        }
        for (SqlServerDataWaring sqlServerDataWaring : sqlServerDataWarings) {
            for (SqlServerDataDTO sqlServerDataDTO : sqlServerDataWaring.getSqlServerDataDTOS()) {
                try {
                    logger.info("{}sqlServer备份查询结果:{}", sqlServerDataWaring.getSqlserverName(), sqlServerDataDTO.getBack());
                    // Only a result of "0" warns; blank or any other value is skipped.
                    if (StringUtils.isBlank(sqlServerDataDTO.getBack()) || !StringUtils.equalsIgnoreCase(sqlServerDataDTO.getBack(), "0")) {
                        continue;
                    }
                    // Every dash in the instance name becomes a colon, for example "db01-1433"
                    // becomes "db01:1433".
                    String ip = sqlServerDataWaring.getSqlserverName().replace("-", ":");
                    // Only the first offending result is returned, with the data value true.
                    return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().ip(ip).key(sqlServerDataWaring.getSqlserverName()).detail("(" + ip + ")").data(true).build());
                } catch (Exception e) {
                    // A failure on one result is logged, and the loops go on to the next.
                    logger.error("sqlserver备份检查异常", e);
                }
            }
        }
        return null;
    }
}
