/*
 * Once per day, at the minute set by warn.check.time.SqlServerLogNumWarning in
 * warnCheck.properties (default 06:05), reports the transaction-log count of the first SQL Server
 * result that has one. The count is returned as a double. In any other minute the method returns
 * null without querying.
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

public class SqlServerLogNumWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(SqlServerLogNumWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        //在配置文件中读取值如果跟当前时间一致，则进行后续操作
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.SqlServerLogNumWarning");
        if (StringUtils.isBlank(propTime)) {
            //默认6点5分
            propTime = "06:05";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        // Exact HH:mm text match: the property must use two-digit 24-hour time such as "06:05".
        if (!StringUtils.equalsIgnoreCase(propTime.trim(), nowTime.trim())) {
            return null;
        }
        List<SqlServerDataWaring> sqlServerDataWarings = SqlServerService.getSqlServerLogNumWarings();
        if (sqlServerDataWarings.isEmpty()) {
            return null;
        }
        for (SqlServerDataWaring sqlServerDataWaring : sqlServerDataWarings) {
            for (SqlServerDataDTO sqlServerDataDTO : sqlServerDataWaring.getSqlServerDataDTOS()) {
                try {
                    logger.info("{}事务日志查询结果:{}", sqlServerDataWaring.getSqlserverName(), sqlServerDataDTO.getLognum());
                    // Null counts are skipped. Any non-null count is returned, since no threshold
                    // is applied here.
                    if (sqlServerDataDTO.getLognum() == null) {
                        continue;
                    }
                    // Dashes in the instance name become colons for the ip and detail. The count
                    // text is parsed as a double, so "12" gives 12.0, while non-numeric text
                    // throws and is caught below.
                    return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().ip(sqlServerDataWaring.getSqlserverName().replace("-", ":")).key(sqlServerDataWaring.getSqlserverName()).detail("(" + sqlServerDataWaring.getSqlserverName().replace("-", ":") + ")").data(Double.parseDouble(sqlServerDataDTO.getLognum())).build());
                } catch (Exception e) {
                    // The failure is logged and the next result is tried, so one unparsable count
                    // does not stop the search.
                    logger.error("sqlserver事务日志检查异常", e);
                }
            }
        }
        return null;
    }
}
