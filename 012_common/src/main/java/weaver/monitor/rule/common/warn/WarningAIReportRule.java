/*
 * Scheduled rule that runs only when AI warning content and its down-log option are both enabled.
 * It then asks WarnAIService for today's report for every server by id, and after that for every
 * machine by IP. The date string is today's date as yyyy-MM-dd, computed again for each call.
 */
package weaver.monitor.rule.common.warn;

import cn.hutool.core.date.DateUtil;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.warn.WarnAIService;
import weaver.monitor.rule.common.warn.content.WarnAIContent;

/**
 * 生成告警的ai报告
 *
 */

public class WarningAIReportRule extends CronScheduleRuleTemplate {

    public void process() {
        if (!WarnAIContent.isEnable() || !WarnAIContent.isEnableForDownlog()) {
            return;
        }
        logger.info("定时生成告警报告");
        WarnAIService warnAIService = WarnAIService.getInstance();

        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : serverInfos) {
            // Server reports pass the server id with a null IP; machine reports below pass a null
            // id with the machine's IP.
            warnAIService.generateTodayReport(DateUtil.format(new Date(), DateTimeFormatter.ofPattern("yyyy-MM-dd")), serverInfo.getId(), null);
        }

        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        for (MachineInfo machineInfo : machineInfos) {
            warnAIService.generateTodayReport(DateUtil.format(new Date(), DateTimeFormatter.ofPattern("yyyy-MM-dd")), null, machineInfo.getIp());
        }
    }

}
