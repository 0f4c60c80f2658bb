/*
 * Answers paged queries for server events and the request for event types by delegating to the
 * ServerEventManager singleton. The manager's result is returned as is, without the HttpResponse
 * wrapper. Other operation names return null.
 */
package weaver.monitor.rule.common.ui.control.event;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.base.scan.manager.ServerEventManager;
import weaver.monitor.rule.common.ui.BaseControl;

public class ServerEventControl extends BaseControl {
    @Override
    public Object doPost(String operation, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Map<String, Object> map) {
        if (operation.equals("getServerEvent.json")) {
            String serverId = (String)map.get("serverId");
            // The paging and time-range fields are cast directly, so each must arrive with the
            // matching boxed type or be absent; an absent field is passed on as null.
            Integer currentPage =(Integer)map.get("currentPage");
            Integer pageSize = (Integer)map.get("pageSize");
            Long startTime =(Long) map.get("startTime");
            Long endTime =(Long) map.get("endTime");
            String eventType =(String) map.get("eventType");
            return ServerEventManager.getInstance().getServerEvent(currentPage,pageSize,serverId,startTime,endTime,eventType);
        } else if (operation.equals("getServerEventEnum.json")) {
            return ServerEventManager.getInstance().getEventTypes();
        }
        return null;
    }
}
