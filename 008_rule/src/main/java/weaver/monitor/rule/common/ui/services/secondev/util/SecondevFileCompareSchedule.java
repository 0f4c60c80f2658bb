/*
 * Each scheduled run, skipped in container deployments, turns high-level warning messages from the
 * last minute into main-warning view objects, then checks every server named exactly
 * "weaver-secondev-service" whose display name has no 【 mark by comparing its files by IP. A "y"
 * result stores "y" under "sec_" plus the IP, appends a warning to the shared list and pushes that
 * whole list over websocket to each target page; any other result stores "n". The list keeps
 * growing across servers within one run, so later pushes repeat earlier warnings.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mainWarning.MainWarningHelper;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.service.WarnOptionSolutionService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileCompareService;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class SecondevFileCompareSchedule extends CronScheduleRuleTemplate {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
    private WarningMessageMapper warningMessageMapper;
    public SecondevFileCompareSchedule(){
        // The mapper is looked up from the Spring context at construction, so that context must
        // already be running when this schedule is created.
        this.warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);
    }

    @Override
    public void process() {
        boolean containerDeploy = ContainerUtil.isContainerDeploy();
        //容器化环境不执行
        if (containerDeploy){
            return;
        }
        logger.info(">>>进入二开服务检查告警提醒");
        //查询上一分钟内的高级别告警信息
        List<WarningMessage> warningMessages = warningMessageMapper.selectList(
                new LambdaQueryWrapper<WarningMessage>()
                        .eq(WarningMessage::getLevel, WarnLevel.HIGH.getLevelMark())
                        .gt(WarningMessage::getTime, DateUtils.addMinutes(new Date(),-1)
        ));
        // The query keeps level HIGH messages with a time strictly after one minute ago, so a run
        // at 10:05:00 takes those after 10:04:00; each gets contacts and a solution filled in
        // before conversion.
        List<MainWarningVO> mainWarningVOS = warningMessages.stream()
                .map(warningMessage -> WarnOptionSolutionService.getInstance().setContactsAndSolution(warningMessage))
                .map(MainWarningVO::msgToMainWarning)
                .collect(Collectors.toList());
        // The lookup may also return servers whose names only include the service name, which is
        // why the loop checks the name again.
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        for (ServerInfo serverInfo:restartServer){
            // Servers whose name is not an exact match are skipped; the rest are still checked.
            if (!"weaver-secondev-service".equals(serverInfo.getServerName())){
                continue;
            }
            String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(),serverInfo.getServerName());
            //显示名带【标记的服务器不检测
            if (serverShowName.contains("【")){
                continue;
            }
            String ip = serverInfo.getMachineInfo().getIp();
            // Only the exact string "y" takes the warning branch; null or any other result is
            // recorded as "n".
            String compareResult = SecondevFileCompareService.serverCompareByIp(serverInfo.getServerName(), ip);
            if ("y".equals(compareResult)){
                //存在非法文件添加告警
                SecondevUtil.setValueByKey("sec_" + ip,"y");
                MainWarningVO warn = MainWarningVO
                        .builder()
                        .warn_name("weaver-secondev-service 存在非法文件")
                        .EVENT_DESC("weaver-secondev-service " +
                                "在"+ip+"服务器上存在非法文件，请到【日常维护】>【系统&配置】>【业务服务非标准文件检测】查看详情，对非法文件进行处理。" +
                                "如有疑问，请联系Ecode组王小明。")
                        .IP(ip)
                        .INFO_TIME(System.currentTimeMillis())
                        .build();
                if (warn != null){
                    mainWarningVOS.add(warn);
                }
                // Each target page gets the full accumulated list, converted to maps again on
                // every send.
                for (String targetPage: MainWarningHelper.targetUser.keySet()){
                    logger.info(">>>>>targetPage "+targetPage);
                    SendWsProcessor.getInstance().sendWebsocket(targetPage,mainWarningVOS.stream().map(POJOUtil::beanToMap).collect(Collectors.toList()));
                }
            }else{
                SecondevUtil.setValueByKey("sec_" + ip,"n");
            }
        }
    }
}
