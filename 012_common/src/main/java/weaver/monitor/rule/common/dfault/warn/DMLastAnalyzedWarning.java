/*
 * Runs a DM statistics-analysis check once a day, at a configured minute, and turns per-IP
 * findings into warning records. The trigger time comes from warnCheck.properties in the monitor
 * app config directory. The day threshold comes from SystemSetting, and DMService.checkDMAnalyzed
 * does the actual check.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.DMService;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class DMLastAnalyzedWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(DMLastAnalyzedWarning.class);


    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.DMLastAnalyzedWarning");
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }

        // An exact HH:mm match, so the check fires only on runs inside that minute. For example,
        // 06:05 matches a run at 06:05:40 but not one at 06:06:00, and two runs within that minute
        // both fire.
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        if (!StringUtils.equalsIgnoreCase(propTime.trim(), nowTime.trim())) {
            return null;
        }
        String day = SystemSetting.getProperty("warn.DMLastAnalyzedWarning.params.day", "15");
        // A non-numeric day setting throws NumberFormatException here.
        Map<String, Set<String>> checkResult = DMService.checkDMAnalyzed(Integer.parseInt(day));
        if (checkResult.isEmpty())
            return null;
        final WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();
        for (final String ip : checkResult.keySet()) {
            // Keeps only non-null results other than ok that contain 统计. Each one becomes its own
            // record for that IP.
            checkResult.get(ip)
                    .stream()
                    .filter(s -> s != null && !s.trim().equals("ok") && s.contains("统计"))
                    .forEach(s -> warnRawDataList.addData(WarnRawData.builder().data(s).ip(ip).build()));
        }
        return warnRawDataList;
    }

}
