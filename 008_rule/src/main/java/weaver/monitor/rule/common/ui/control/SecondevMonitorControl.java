/*
 * Dispatches POST operations for Secondev file monitoring, syncing, config and comparison to
 * static or freshly created service and utility methods, chosen by exact match on the operation
 * name. Each branch reads its parameters from the request body as strings and calls one method. It
 * then returns that method's result, a fixed JSON object with status true and msg "success", or
 * true. An operation name that matches no branch yields null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevAdmittanceService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileCompareService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileMonitorService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevService;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevResult;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.util.ContainerUtil;

public class SecondevMonitorControl extends BaseControl {
    private OperatorService operatorService = new OperatorService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("switchSecondFileMonitor.json".equals(operation)) {
            // String.valueOf turns a missing "type" key into the text "null", so the length check
            // passes and that value matches neither "start" nor "stop".
            String type = String.valueOf(requestBody.get("type"));
            if (type != null && type.length()>0){
                if ("start".equals(type)) {
                    // Starting goes through a static call with no arguments, while stopping uses a
                    // new service instance and receives the whole request body.
                    return SecondevFileMonitorService.secondevFileMonitor();
                } else if ("stop".equals(type)) {
                    return new SecondevFileMonitorService().stopFunctionAPI(requestBody);
                }
            }
            // Reached for any type other than "start" or "stop", including a missing key.
            return SecondevResult.fail("参数异常");
        } else if ("secondenSyncFile.json".equals(operation)) {
            new SecondevService().syncFile();
            // The success reply is built only after syncFile returns, so a sync that throws never
            // reaches it.
            return SecondevResult.success("success");
        } else if ("restartSecondev.json".equals(operation)) {
            String target = String.valueOf(requestBody.get("name")); //要重启的服务名
            String excutor = String.valueOf(requestBody.get("ip"));  //执行的ip地址
            return SecondevResult.success("success");
        } else if ("secondevTest.json".equals(operation)){
            return new SecondevFileMonitorService().secondevTest();
        } else if ("pushSecondev.json".equals(operation)){
            String type = String.valueOf(requestBody.get("type"));
            // The reply is filled in before the push, but it is returned only if
            // pushSecondevService completes without throwing; the second argument is always an
            // empty string here.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",true);
            jsonObject.put("msg","success");
            SecondevService.pushSecondevService(type,"");
            return jsonObject;
        } else if ("clearSecBackDir.json".equals(operation)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",true);
            jsonObject.put("msg","success");
            SecondevUtil.backDirClean();
            return jsonObject;
        } else if ("secondevConfig.json".equals(operation)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",true);
            jsonObject.put("msg","success");
            // "data" carries whatever secondedConfig returns, alongside the usual status and msg
            // fields.
            jsonObject.put("data",SecondevUtil.secondedConfig());
            return jsonObject;
        } else if ("deleteConfig.json".equals(operation)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",true);
            jsonObject.put("msg","success");
            SecondevUtil.deleteConfig();
            return jsonObject;
        } else if ("delConfigByKey.json".equals(operation)){
            // A missing "type" is passed on as the key "null" rather than being rejected.
            String type = String.valueOf(requestBody.get("type"));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",true);
            jsonObject.put("msg","success");
            SecondevUtil.deleteConfigByKey(type);
            return jsonObject;
        } else if ("checkConDep.json".equals(operation)){
            boolean containerDeploy = ContainerUtil.isContainerDeploy();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",true);
            // Unlike the other branches, msg holds the boolean container-deploy flag, and status
            // is always true.
            jsonObject.put("msg",containerDeploy);
            return jsonObject;
        } else if ("updateConfig.json".equals(operation)){
            String type = String.valueOf(requestBody.get("type"));
            String types = String.valueOf(requestBody.get("types"));
            // "type" is used as the config key and "types" as the value stored under it; both
            // become "null" when absent.
            SecondevUtil.setValueByKey(type,types);
            return true;
        } else if ("xmlCoverCheck.json".equals(operation)){
            SecondevFileMonitorService.xmlCoverCheck();
            return true;
        } else if ("beforeRestartCheck.json".equals(operation)){
            String name = String.valueOf(requestBody.get("name"));
            String ip = String.valueOf(requestBody.get("ip"));
            new SecondevService();
            // beforeRestartCheck is static, so the instance created on the line above plays no
            // part in the call.
            SecondevService.beforeRestartCheck(name,ip);
            return true;
        } else if ("secServiceCompare.json".equals(operation)){
            String serviceName = String.valueOf(requestBody.get("serviceName"));
            Map<String, Object> map = SecondevFileCompareService.serviceCompare(serviceName);
            return map;
        } else if ("secServiceList.json".equals(operation)){
            return SecondevFileCompareService.getServerList();
        } else if ("secE10Version.json".equals(operation)){
            return SecondevFileCompareService.getMenuDisPlay();
        } else if ("getAdmittanceCache.json".equals(operation)) {
            String typeStr = String.valueOf(requestBody.get("typeStr"));
            String interfaceStr = String.valueOf(requestBody.get("interfaceStr"));
            // Missing page or size keys become empty strings, which the defaults below replace.
            String page = requestBody.get("page") == null ? "" : String.valueOf(requestBody.get("page"));
            String size = requestBody.get("size") == null ? "" : String.valueOf(requestBody.get("size"));
            // For example, a body with no page and a size of "50" asks for page 1 with 50 rows; a
            // non-numeric page or size makes Integer.valueOf throw NumberFormatException.
            return SecondevAdmittanceService.getAdmittanceList(typeStr, interfaceStr, StringUtils.isEmpty(page)?1:Integer.valueOf(page),
                    StringUtils.isEmpty(size)?20:Integer.valueOf(size));
        } else if ("serverCompareByIp.json".equals(operation)) {
            //传递ip地址进行校验
            String serviceName = String.valueOf(requestBody.get("serviceName"));
            //ip地址
            String ip = String.valueOf(requestBody.get("ip"));
            // The comparison result comes back as a plain string and is returned unwrapped.
            String string = SecondevFileCompareService.serverCompareByIp(serviceName,ip);
            return string;
        } else if ("addCheckWhith.json".equals(operation)){
            String fname = String.valueOf(requestBody.get("fname"));
            // The file name is passed through unchanged, and the reply is true once addCheckWhite
            // returns.
            SecondevFileCompareService.addCheckWhite(fname);
            return true;
        }
        // Unknown operation names fall through to null.
        return null;
    }
}
