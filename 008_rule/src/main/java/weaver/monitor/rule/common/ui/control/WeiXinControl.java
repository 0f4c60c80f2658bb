/*
 * Forwards each matched WeiXin operation name to the shared WeiXinService and wraps its result in
 * an HttpResponse. The info and message-count reads take no input, while updates, tests and token
 * creation pass the raw request body on. getIps.json instead returns the IP keys known to
 * ServerInfoManager.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.common.ActionType;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.WeiXinService;

public class WeiXinControl extends BaseControl {

    /**
     * Static, so every WeiXinControl instance shares the one object returned by
     * WeiXinService.getInstance().
     */
    private static WeiXinService weiXinService = WeiXinService.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getWeiXinInfo.json".equals(operation)) {
            Object obj = weiXinService.getWeiXinInfo();
            return HttpResponse.createInstance(obj);
        }
        if ("updateWeiXinInfo.json".equals(operation)) {
            Object obj = weiXinService.updatWeiXinInfo(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("updateWeiXinStatus.json".equals(operation)) {
            Object obj = weiXinService.updateWeiXinStatus(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("testWeiXinInfo.json".equals(operation)) {
            Object obj = weiXinService.testWeiXinInfo(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("createWeiXinToken.json".equals(operation)) {
            Object obj = weiXinService.createWeiXinToken(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("testMessage.json".equals(operation)) {
            Object obj = weiXinService.testMessage(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("getMsgCount.json".equals(operation)) {
            Object obj = weiXinService.getMsgCount();
            return HttpResponse.createInstance(obj);
        }
        if ("getIps.json".equals(operation)) {
            // Only the key set of the IP map is returned, not its values; ActionType.OTHER is the
            // type passed to obtain the manager instance.
            return HttpResponse.createInstance(ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().keySet());
        }

        return null;
    }
}
