/*
 * Records the outcome of server start and stop operations on stored event rows and serves paged
 * event queries for one server. The start and stop methods re-read the server's current status
 * after the operation, write a JSON summary into the event's info and update the existing row by
 * id. insertEvent creates rows. getServerEvent reads rows back and, for start/stop events, decodes
 * that JSON into a title and HTML text for display.
 */
package weaver.monitor.rule.common.base.scan.manager;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.constant.StartStatusContext;
import weaver.monitor.rule.common.constant.event.EventType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.rule.common.entity.event.ServerEventInfo;
import weaver.monitor.rule.common.mapper.ServerEventMapper;
import weaver.monitor.util.SpringContextUtil;

public class ServerEventManager {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.EVENT_LOGGER);

    private ServerEventManager() {
    }

    /**
     * Holder class delays building the singleton, and with it the mapper lookup, until getInstance
     * is first called.
     */
    private static class ServerEventManagerHolder{
        private static final ServerEventManager HOLDER = new ServerEventManager();
    }

    public static ServerEventManager getInstance(){
        return ServerEventManagerHolder.HOLDER;
    }

    /**
     * Fetched from the Spring context when the singleton is built, so the context must be ready
     * before getInstance is first called.
     */
    private ServerEventMapper serverEventMapper = SpringContextUtil.getBean(ServerEventMapper.class);

    public void putStartServerEvent(ServerEvent serverEvent, ServerInfo serverInfo, Date startTime, Date finishTime, long runtime) {
        try {
            ServerAction serverAction =ServerAction.getInstance();
            String failedReason = null;
            // For E10_MICRO servers the failure reason is read from configuration before the
            // status refresh; for other server types the message stays null.
            if(serverInfo.getServertype().equals("E10_MICRO")){
                failedReason = StartStatusContext.getServerReasonByConfig(serverInfo);
            }
            // The status is re-read after the operation, so the recorded result reflects the
            // server's state now and not the object passed in.
            serverInfo = serverAction.getStatus(serverInfo);
            ServerEventInfo.ServerStartStopEventInfo.ServerStartStopEventInfoBuilder builder =
                    ServerEventInfo.ServerStartStopEventInfo.getNewStartEventInfoBuilder().opStartTime(startTime).opEndTime(finishTime).runTime(runtime);
            // Status 6 counts as a successful start, 5 or 7 as a failed start with the reason, and
            // 1 as a failure because no process exists. Any other status leaves info unchanged,
            // but the row is still updated.
            if (serverInfo.getServerstatus() == 6) {
                serverEvent.setInfo(JSON.toJSONString(builder.status("启动成功").build()));
            } else if (serverInfo.getServerstatus() == 5 || serverInfo.getServerstatus() == 7) {
                serverEvent.setInfo(JSON.toJSONString(builder.status("启动失败").msg(failedReason).build()));
            } else if(serverInfo.getServerstatus() == 1 ){
                serverEvent.setInfo(JSON.toJSONString(builder.status("启动失败，进程不存在").msg(failedReason).build()));
            }
            getInstance().updateEvent(serverEvent);
        } catch (Exception e) {
            logger.error("启动服务事件记录异常",e);
        }
    }

    public void putStopServerEvent(ServerEvent serverEvent, ServerInfo serverInfo, Date startTime, Date finishTime, long runtime) {

        try {
            ServerAction serverAction =ServerAction.getInstance();
            serverInfo = serverAction.getStatus(serverInfo);
            ServerEventInfo.ServerStartStopEventInfo.ServerStartStopEventInfoBuilder builder =
                    ServerEventInfo.ServerStartStopEventInfo.getNewStopEventInfoBuilder().opStartTime(startTime).opEndTime(finishTime).runTime(runtime);
            // For a stop, status 1 counts as success and 5 or 6 as failure; other statuses leave
            // info as it was before the update.
            if (serverInfo.getServerstatus() == 1) {
                serverEvent.setInfo(JSON.toJSONString(builder.status("停止成功").build()));
            } else if (serverInfo.getServerstatus() == 5 || serverInfo.getServerstatus() == 6) {
                serverEvent.setInfo(JSON.toJSONString(builder.status("停止失败").build()));
            }
            getInstance().updateEvent(serverEvent);
        } catch (Exception e) {
            logger.error("停止服务事件记录异常",e);
        }
    }

    /**
     * Returns the MyBatis-Plus page with its records filled in place; for example, currentPage 2
     * with pageSize 10 gives the 11th to 20th newest matching events.
     */
    public Object getServerEvent(Integer currentPage,Integer pageSize,String serverId,long startTime,long endTime,String eventType) {
        IPage<ServerEvent> serverEventIPage = new Page<>(currentPage, pageSize);
        // Only enabled rows (enable equal to 1) for this server within the inclusive time range
        // are returned, newest first.
        LambdaQueryWrapper<ServerEvent> wrapper = new LambdaQueryWrapper<ServerEvent>()
                .eq(ServerEvent::getServerId,serverId)
                .eq(ServerEvent::getEnable,1)
                .between(ServerEvent::getEventTime,new Date(startTime), new Date(endTime))
                .orderByDesc(ServerEvent::getEventTime);
        // A blank eventType means events of all types are returned.
        if(StringUtils.isNotBlank(eventType)){
            wrapper.eq(ServerEvent::getEventType, eventType);
        }
        IPage<ServerEvent> rs = serverEventMapper.selectPage(serverEventIPage, wrapper);
        List<ServerEvent> records = rs.getRecords();
        for (ServerEvent record : records) {
            String title = null, text = null;
            String eventTypeCN = record.getEventType().getText();
            // Only start/stop events have their info parsed. Other types keep a null title and
            // text but still get the type label.
            if (record.getEventType() == EventType.START_AND_STOP) {
                ServerEventInfo.ServerStartStopEventInfo serverStartStopEventInfo = JSON.parseObject(record.getInfo(), ServerEventInfo.ServerStartStopEventInfo.class);
                title = serverStartStopEventInfo.getOperation();
                text = serverStartStopEventInfo.toHtml();
            }
            record.setTitle(title);
            record.setText(text);
            record.setEventTypeCN(eventTypeCN);
        }
        return rs;
    }

    public Map<EventType, String> getEventTypes() {
        // Each enum constant maps to its display text, and the map's iteration order is not
        // guaranteed to follow the enum order.
        return Stream.of(EventType.values()).collect(Collectors.toMap(eventType -> eventType, EventType::getText));
    }

    public boolean insertEvent(ServerEvent serverEvent) {
        // True when at least one row was inserted.
        return serverEventMapper.insert(serverEvent)>0;
    }

    public boolean updateEvent(ServerEvent serverEvent) {
        // updateTime is cleared before the update, so the value carried by the passed entity is
        // not written back.
        serverEvent.setUpdateTime(null);
        return serverEventMapper.updateById(serverEvent)>0;
    }
}
