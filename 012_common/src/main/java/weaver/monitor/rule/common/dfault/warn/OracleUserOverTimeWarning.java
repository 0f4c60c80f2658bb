/*
 * Once a day, at a configured minute, turns Oracle user messages that carry a day count into
 * leveled warnings. The low threshold selects which messages OracleService returns. The high and
 * middle thresholds then decide each message's level, and the message text with its level name
 * becomes the data.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.OracleService;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class OracleUserOverTimeWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(OracleUserOverTimeWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // The thresholds come in as BigDecimal and are later cut to int by intValue, so a
        // fractional part is ignored.
        BigDecimal highLimitValue = (BigDecimal) conditions.get("highLimitValue");
        BigDecimal middleLimitValue = (BigDecimal) conditions.get("middleLimitValue");
        BigDecimal lowLimitValue = (BigDecimal) conditions.get("lowLimitValue");

        // Same property file as the tablespace check, but this one has its own key and defaults to
        // 06:00.
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.OracleUserOverTimeWarning");
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:00";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        //如果不是规定时间，直接返回null
        if (!StringUtils.equalsIgnoreCase(propTime.trim(), nowTime.trim())) {
            return null;
        }

        // Only the low threshold is handed to the service, as a whole number of days.
        List<OracleDataWaring> oracleDataWarings = OracleService.getOracleUserMessageWarings(lowLimitValue.intValue());
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();
        for (OracleDataWaring oracleDataWaring : oracleDataWarings) {
            for (String userMessage : oracleDataWaring.getUserMessages()) {
                if (StringUtils.isNotBlank(userMessage)) {
                    Integer overDay = OracleService.extractDays(userMessage);

                    String msg;
                    WarnLevel warnLevel;
                    // Fewer days means a higher level. With high 7 and middle 15, 3 days gives
                    // HIGH, 10 gives MID, and 20 gives LOW. The checks run in this order, so HIGH
                    // wins when both hold.
                    if (overDay.compareTo(highLimitValue.intValue()) < 0) {
                        msg = "高危告警";
                        warnLevel = WarnLevel.HIGH;
                    } else if (overDay.compareTo(middleLimitValue.intValue()) < 0) {
                        msg = "中危告警";
                        warnLevel = WarnLevel.MID;
                    } else {
                        msg = "低危告警";
                        warnLevel = WarnLevel.LOW;
                    }

                    // Every occurrence of the day number is removed from the message to build the
                    // key, so the same user keeps the same key as the count changes. The data is
                    // the message followed by the level text.
                    rs.addData(WarnRawData.builder().ip(oracleDataWaring.getOracleName())
                            .key(oracleDataWaring.getOracleName() + userMessage.replace(String.valueOf(overDay), ""))
                            .data(userMessage + "," + msg)
                            .warnLevel(warnLevel)
                            .build());
                }
            }

        }
        // Returned even when empty, never null, once the time gate has passed.
        return rs;
    }
}
