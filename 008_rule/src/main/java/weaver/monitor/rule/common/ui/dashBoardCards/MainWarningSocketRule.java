/*
 * Runs on a cron schedule and pushes home-page warnings to every cached WebSocket page. Each run
 * loads high-level, non-whitelisted warning messages from the last minute, shortens some titles
 * and converts them to view objects with contacts and solutions. It then adds LibreOffice and
 * license detections and a monitor-port check. Each page's copy is filtered by that user's delay
 * settings before sending. The static methods fill the shared page-to-user and per-user delay maps
 * in MainWarningHelper, and the scheduled run reads those maps.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mainWarning.MainWarnigMonitorPortHelper;
import weaver.monitor.rule.common.mainWarning.MainWarningHelper;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.service.WarnOptionSolutionService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

/**
 * 首页预警消息 定时推送-检测-推送
 */
public class MainWarningSocketRule extends CronScheduleRuleTemplate {

    /**
     * Shared by all instances; null means the LibreOffice detection has not run yet, and it holds
     * the time of the last attempt in epoch milliseconds.
     */
    private static Long lastWarningLibreofficeTime=null;
    /**首页预警消息推送-消息获取*/
    private static WarningMessageMapper warningMessageMapper= SpringContextUtil.getBean(WarningMessageMapper.class);

    /**
     * 首页预警消息推送-消息推送
     */
    @Override
    public void process() {
        // Catches everything so a failure in one run is printed and the next scheduled run still
        // happens.
        try{

        // 获取高优且不在白名单中的1分钟内的消息
        List<WarningMessage> warningMessages = warningMessageMapper.selectList(new LambdaQueryWrapper<WarningMessage>()
                .eq(WarningMessage::getLevel,WarnLevel.HIGH.getLevelMark())        // 告警级别为高优
                .and(w->{
                            // The wrapper w is changed in place, so the null-or-zero whitelist
                            // condition is added as one bracketed group that is ANDed with the
                            // level and time filters.
                            LambdaQueryWrapper<WarningMessage> wrapper = w.isNull(WarningMessage::getInWhiteList).or().eq(WarningMessage::getInWhiteList,0);        // 未检验白名单或不在白名单中
                        }
                ) // 不在白名单中
                .gt(WarningMessage::getTime, DateUtils.addMinutes(new Date(),-1)));                   // 消息时间为1min内

        //特殊处理：指定告警类型的标题去掉错误详情
        warningMessages.forEach(warningMessage -> {
            // For this one message type, a title like "A，错误B" becomes "A。", so the error detail
            // after the first marker is dropped.
            if(warningMessage.getMsgType().equals("a09a3bbd-d375-baa0-39ff-10251e6291ac") && warningMessage.getTitle().contains("，错误")){
                warningMessage.setTitle(warningMessage.getTitle().split("，错误")[0]+"。");
            }
        });

        //数据转换
        List<MainWarningVO> mainWarningVOS = warningMessages.stream().filter(warningMessage->!SentMessage.checkWhiteList(warningMessage.getIp(), warningMessage.getTitle(), warningMessage.getMsgType())).map(warningMessage ->
                //查找对应联系人和解决方案列表
                WarnOptionSolutionService.getInstance().setContactsAndSolution(warningMessage)

        ).map(MainWarningVO::msgToMainWarning).collect(Collectors.toList());
            // Stays null unless a detection adds something, and the send check further down tests
            // for null as well as empty.
            List<ServerDetInfo> serverDetInfos =null;
            // Taken once, so the throttle check and every per-user delay comparison in this run
            // use the same instant.
            Long now = System.currentTimeMillis();
            //libreoffice数据获取 ---强提醒
            if(!SystemSetting.getRealProperty("main.warning.libreoffice.check","1").equals("0")
            && (lastWarningLibreofficeTime==null || now - lastWarningLibreofficeTime >60*1000)){
                // A failed detection is only logged, and the throttle time below is still updated.
                try{
                    serverDetInfos=ScanForSystemIssues.libreofficeDet();
                }catch (Exception e){
                    logger.error("libreoffice检测异常error",e);
                }
                // Set whether or not detection succeeded: with the last attempt at 0 and now at
                // 61000, 61000 > 60000, so it runs again; at 59000 it is skipped.
                lastWarningLibreofficeTime=now;
            }
            //许可证告警
            try {
                // Checked on every run with no throttle, and a non-null result joins the same list
                // as the LibreOffice findings.
                LicenseService licenseService = new LicenseService();
                ServerDetInfo dataInfoWarr = licenseService.licenseWarringMessage();
                if ( null != dataInfoWarr) {
                    if(serverDetInfos==null){
                        serverDetInfos=new ArrayList<>();
                    }
                    serverDetInfos.add(dataInfoWarr);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            //运维平台40003端口检测
            if(!SystemSetting.getRealProperty("main.warning.monitorPort.check","1").equals("0")){
                try{
                    MainWarningVO monitorPortCheck = MainWarnigMonitorPortHelper.check();
                    if(monitorPortCheck!=null){
                        mainWarningVOS.add(monitorPortCheck);
                    }
                }catch (Exception e){
                    logger.error("运维平台40003端口检测异常error",e);
                }

            }

            //获取ws的推送信息
            if(mainWarningVOS.size()>0 || (serverDetInfos!=null && serverDetInfos.size()>0)){
                for(String targetPage:MainWarningHelper.targetUser.keySet()){
                    // A fresh copy per page, so one user's filtering and the appended detection
                    // entries never change another page's list.
                    List<MainWarningVO> mainWarningVOSTmp = new ArrayList<>(mainWarningVOS);
                    //若推送消息一小时内被用户点击取消所有推送消息（不限定消息是什么）
                    String user = MainWarningHelper.targetUser.get(targetPage);
                    if(MainWarningHelper.userDelayAll.containsKey(user)){
                        Long startTime = MainWarningHelper.userDelayAll.get(user);
                        // Example: a delay set at 1,000,000 ms and now at 4,600,000 gives exactly
                        // 3,600,000, which is not less than the limit, so pushing resumes for this
                        // page.
                        if(now - startTime<60*60*1000){
                            continue;
                        }
                    }
                    //若用户在某个消息点击推送（如果相同消息的推送距离上次推送消息时间>60min，避免打扰）
                    if(MainWarningHelper.userDelayOne.containsKey(user)){
                        Map<String, Long> warnTimeMap = MainWarningHelper.userDelayOne.get(user);
                        // Keeps a view object unless its OPTION_ID is in the user's map with a
                        // timestamp less than 60 minutes old.
                        mainWarningVOSTmp = mainWarningVOSTmp.stream().filter(mainWarningVO ->(!warnTimeMap.containsKey(mainWarningVO.getOPTION_ID()) || ((warnTimeMap.containsKey(mainWarningVO.getOPTION_ID())) && ((now - warnTimeMap.get(mainWarningVO.getOPTION_ID()))>=60*60*1000))) ).collect(Collectors.toList());
                    }

                    try{
                        // 用户心跳检测
                        if(!WebSocketServer.checkOnline(targetPage)){
                            // An offline page is dropped from the cache, so later runs stop trying
                            // it until addTargetPage registers it again.
                            MainWarningHelper.targetUser.remove(targetPage);
                            continue;
                        }
                        try{
                            // libreoffice强提醒部分：直接转成预警实体
                            if(serverDetInfos!=null && serverDetInfos.size()>0 ){
                                for (ServerDetInfo serverDetInfo : serverDetInfos) {
                                        MainWarningVO.MainWarningVOBuilder warningVOBuilder = MainWarningVO.builder();
                                        warningVOBuilder.IP(serverDetInfo.getIp()).warn_name(serverDetInfo.getMsg());
                                        // Messages containing this phrase show only the server
                                        // name as the description; all others show the server name
                                        // followed by the message.
                                        if(serverDetInfo.getMsg().contains("前端服务的版")){
                                            warningVOBuilder.EVENT_DESC(serverDetInfo.getServerName());
                                        }else{
                                            warningVOBuilder.EVENT_DESC(serverDetInfo.getServerName()+serverDetInfo.getMsg());
                                        }
                                        // The detections have no stored event time, so the build
                                        // time is used.
                                        warningVOBuilder.INFO_TIME(System.currentTimeMillis());
                                            mainWarningVOSTmp.add(warningVOBuilder.build());
                                    }
                            }
                        }catch (Exception e){
                            logger.error("libreoffice 强提醒检测错误",e);
                        }

                        // 通过ws推送消息
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, mainWarningVOSTmp.stream().map(POJOUtil::beanToMap).collect(Collectors.toList()));
                    }catch (Exception e){
                        // 推送失败，记录后继续
                        logger.error("首页预警消息推送失败 targetPage:"+targetPage,e);
                    }
                }
            }
    }catch (Exception e){
            e.printStackTrace();
    }
}
    /**
     * 缓存目标推送地址
     * @param targetPage
     */
    public static void addTargetPage(String targetPage){
        // Needs an authenticated Spring Security context on the calling thread; the page is then
        // tied to that user name for the delay lookups.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        MainWarningHelper.targetUser.put(targetPage,username);
    }

    /**
     * 用户点击消息推送，同类消息60m内不再推送
     * @param id
     */
    public static void delayPushOne(String id){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        // Used only when the user has no entry yet; an existing map is reused and updated in
        // place.
        Map<String,Long> map = Collections.synchronizedMap(new HashMap<>());
        if(MainWarningHelper.userDelayOne.containsKey(username)){
            map = MainWarningHelper.userDelayOne.get(username);
        }
        //同类消息在60分钟内不再推送（所以需要将MsgType赋值过来）
        WarningMessage warningMessage = warningMessageMapper.selectById(id);
        // The id must match an existing record, because the lookup result is used without a null
        // check; the map key is that record's message type.
        map.put(warningMessage.getMsgType(),System.currentTimeMillis());
        MainWarningHelper.userDelayOne.put(username,map);
    }

    /**
     * 若用户点击消息推送，则接下来60min内不再进行推送
     */
    public static void delayPushAll(){
        // A later call overwrites the earlier time, so the one-hour silence restarts from the most
        // recent call.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        MainWarningHelper.userDelayAll.put(username,System.currentTimeMillis());
    }

    /**
     * 清除延迟推送记录
     */
    public static void clearDelayPushCache(){
        // New empty maps replace the old ones, so every per-user delay is dropped and the next run
        // pushes to all pages again.
        MainWarningHelper.userDelayAll=new ConcurrentHashMap<>();
        MainWarningHelper.userDelayOne=new ConcurrentHashMap<>();
    }


}
