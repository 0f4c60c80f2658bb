/*
 * Routes server-inspection POST operations to two service objects. ConfigCheckService runs
 * configuration checks and reads back check history, fix history and examine rules or results.
 * FixConfigService applies configuration fixes, either to everything, by time, or as directed by
 * the request body. The Nacos IP/port alarm check is switched on and off and read through static
 * methods on NacosIpPortCheck4Alarm. Every matched branch wraps its result with
 * HttpResponse.createInstance, and an unknown operation returns null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.serviceInspection.ConfigCheckService;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosIpPortCheck4Alarm;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.FixConfigService;

public class ServerInspectionControl extends BaseControl {

    private static Logger log = Logger.getLogger(ServerInspectionControl.class);
    /**
     * Both services are static, so every controller instance and every concurrent request shares
     * the same two objects and any state they hold.
     */
    private static ConfigCheckService configCheckService  = new ConfigCheckService();
    private static FixConfigService fixConfigService = new FixConfigService();


    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("serverInspectionControlALL.json".equals(operation)) {
            return HttpResponse.createInstance(configCheckService.check());
        }else if ("serverInspectionHistoryControl.json".equals(operation)) {
            return HttpResponse.createInstance(configCheckService.queryForTimeList());
        }else if ("serverInspectionDetailControl.json".equals(operation)) {
            // The whole request body is handed over, so the query criteria come from whatever keys
            // the caller sent.
            return HttpResponse.createInstance(configCheckService.queryForList(requestBody));
        }else if ("serverInspectionConfigFixByTimeControl.json".equals(operation)) {
            return HttpResponse.createInstance(fixConfigService.fixByTime());
        }else if ("serverInspectionFixHistoryControl.json".equals(operation)) {
            return HttpResponse.createInstance(configCheckService.queryForFixHistoryTimeList());
        }else if ("serverInspectionFixHistoryDetailControl.json".equals(operation)) {
            return HttpResponse.createInstance(configCheckService.queryForFixHistoryList(requestBody));
        }else if ("serverInspectionExamineRulesControl.json".equals(operation)) {
            return HttpResponse.createInstance(configCheckService.getExamineRules());
        } else if ("serverInspectionExamineResultsControl.json".equals(operation)) {
            // The unchecked cast does not verify element types, and a missing "ids" key passes
            // null on to the service.
            List<String> ids = (List<String>)requestBody.get("ids");

            return HttpResponse.createInstance(configCheckService.getExamineResultsException(ids));
        }else if ("nacosIpPortCheckOpen.json".equals(operation)){
            // Open, close and get act on static state in NacosIpPortCheck4Alarm, so a change here
            // is seen by later "nacosIpPortCheckGet.json" requests.
            NacosIpPortCheck4Alarm.open();
            return HttpResponse.createInstance("success");
        }else if ("nacosIpPortCheckClose.json".equals(operation)){
            NacosIpPortCheck4Alarm.close();
            return HttpResponse.createInstance("success");
        }else if ("nacosIpPortCheckGet.json".equals(operation)){
            // The switch state is reported as one of two display labels, meaning enabled or
            // disabled, rather than as a boolean.
            String status = "";
            if(NacosIpPortCheck4Alarm.get()){
                status = "开启";
            }else{
                status = "关闭";
            }
            return HttpResponse.createInstance(status);
        }else if ("serverInspectionConfigFixByConfigControl.json".equals(operation)){
            // This fix variant is driven by the request body, while the next branch calls the
            // no-argument fix.
            return HttpResponse.createInstance(fixConfigService.fix(requestBody));
        }else if ("serverInspectionConfigFixControl.json".equals(operation)){
            return HttpResponse.createInstance(fixConfigService.fix());
        }
        return null;
    }
}
