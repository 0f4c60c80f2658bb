/*
 * Once a day, at a configured minute, reports tablespace usage for each Oracle instance that
 * OracleService returns. Each tablespace becomes one raw data item whose value is its used
 * percentage, keyed by instance name plus tablespace name.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.OracleDataDTO;
import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.OracleService;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class OracleTableSpaceUsedWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(OracleTableSpaceUsedWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // The run time is read from warnCheck.properties in the monitor app conf directory, under
        // a key of its own for this check.
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.OracleTableSpaceUsedWarning");
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        //如果不是规定时间，直接返回null
        if (!StringUtils.equalsIgnoreCase(propTime.trim(), nowTime.trim())) {
            return null;
        }

        List<OracleDataWaring> oracleDataWarings = OracleService.getOracleTableWarings();
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();
        for (OracleDataWaring oracleDataWaring : oracleDataWarings) {
            for (OracleDataDTO oracleDatum : oracleDataWaring.getOracleData()) {
                try {
                    logger.info("{}表空间查询结果:{}", oracleDataWaring.getOracleName() + oracleDatum.getEcology(), oracleDatum);
                    if (oracleDatum != null && oracleDatum.getUserpr() != null) {
                        // In the instance name, dashes become colons for the ip, so "host-1521"
                        // reads "host:1521". Adding the tablespace name to the key keeps the
                        // tablespaces of one instance apart.
                        rs.addData(WarnRawData.builder().ip(oracleDataWaring.getOracleName().replace("-", ":"))
                                .key(oracleDataWaring.getOracleName() + oracleDatum.getEcology())
                                .detail("（表空间名:" + oracleDatum.getEcology() + "）")
                                .data(Double.parseDouble(oracleDatum.getUserpr()))
                                .build());
                    }
                } catch (Exception e) {
                    // A failure on one tablespace, such as non-numeric usage text, is logged and
                    // skipped, so the others are still reported.
                    logger.error("检查oracle表空间异常" + oracleDataWaring, e);
                }
            }
        }
        // After the time gate the list is returned even when empty, never null.
        return rs;
    }
}
