/*
 * Routes two event-list operations to the shared EventInfoServer, passing the request body through
 * unchanged and wrapping each result in an HttpResponse; any other operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.EventInfoServer;

public class EventContorl extends BaseControl {

    /**
     * Obtained once when the class loads and shared by every instance of this controller.
     */
    private static EventInfoServer eventInfoServer= EventInfoServer.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getEventInfo.json".equals(operation)) {
            Object obj = eventInfoServer.getList(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("getEventInfoForMachine.json".equals(operation)) {
            Object obj = eventInfoServer.getListForMahine(requestBody);
            return HttpResponse.createInstance(obj);
        }
        return null;
    }
}
