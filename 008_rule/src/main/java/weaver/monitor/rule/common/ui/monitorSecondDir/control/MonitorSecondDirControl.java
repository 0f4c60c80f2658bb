/*
 * Handles the second-path monitoring endpoints by matching the operation name and passing
 * request-body values to a single MonitorSecondPathService. The service's boolean, numeric or
 * string results become JSON replies through successedFS and failedFS. Those two helpers build the
 * same shape, a "data" entry plus a "status" of 1 for success or 0 for failure. Any operation name
 * that matches no branch makes doPost return null.
 */
package weaver.monitor.rule.common.ui.monitorSecondDir.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.monitorSecondDir.services.MonitorSecondPathService;

public class MonitorSecondDirControl extends BaseControl {
    /**
     * One service instance is created per control object and shared by all of its requests.
     */
    private MonitorSecondPathService pathService = new MonitorSecondPathService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("modifyMonitorSecondPath.json".equals(operation)) {
            /**
             * 用于更新二级路径
             */
            String secnodPath = (String) requestBody.get("secondPath");
            // A missing or empty secondPath is rejected before any service call.
            if(null == secnodPath || secnodPath.length() < 1){
                return failedFS("传入的路径二级路径地址为空，更新失败");
            }
            try {
                // Only the exact string "false" selects the stop branch, and a missing type or any
                // other value falls through to the start branch below.
                if(null != requestBody.get("type") && "false".equals((String)requestBody.get("type"))){
                    //暂停
                    boolean falg = pathService.handlerSecondPathStop(secnodPath);
                    if(!falg){
                        return failedFS("处理二级路径失败，请联系管理员修复");
                    }
                    return  successedFS("二级路径更新成功");
                }
            }catch (Exception e){
                e.printStackTrace();
                return failedFS("处理二级路径失败，请联系管理员修复");
            }
            //表示开启
            boolean falg = pathService.handlerSecondPath(secnodPath);
            if(!falg){
                return failedFS("处理二级路径失败，请联系管理员修复");
            }
            return  successedFS("二级路径更新成功");
        }else if("acquireMonitorSecondPath.json".equals(operation)){
            /**
             * 用于查询当前生效的二级路径信息
             */
            Object object  = pathService.acquireEnableSecondPath();
            return HttpResponse.createInstance(object);
        }else if("stopAndStartMonitorSecodPath.json".equals(operation)){
            /**
             * 用于开启和关闭二级路径
             */
            String type = (String) requestBody.get("type");
            // Values of length 0 or 1 are rejected, so a one-character type such as "1" never
            // reaches the service.
            if(null == type || type.length() <= 1){
                return failedFS("前端入参不对，无法启停二级路径");
            }
            /**
             * 1 开启成功
             *
             * 2 失败，没有已配置的二级路径
             *
             * 3 开启失败
             *
             * 4 关闭成功
             *
             * 5 关闭失败
             */
            int res = pathService.stopAndStartSecondPath(type);
            if(res == 1){
                return successedFS("开启二级路径成功");
            }else if(res == 2){
                return failedFS("没有已配置的二级路径，不需要开启");
            }else if(res == 3){
                return failedFS("开启二级路径失败");
            }else if(res == 4){
                return successedFS("关闭二级路径成功");
            }else if(res == 5){
                return failedFS("关闭二级路径失败");
            }

            // Reached when the service returns a code outside 1 to 5.
            return failedFS("未知异常，联系管理员");
        }else if("querySecondPathStatus.json".equals(operation)){
            /**
             * 查询二级路径状态
             * "0" 表示停用，其他值表示开启
             */
            String status = pathService.querySecondPathStatus();
            // A null status is reported as a failure, "0" maps to "stop", and any other value,
            // such as "1", maps to "start".
            if(null != status ){
                if(status.equals("0")){
                    // 表示停用状态
                    return successedFS("stop");
                }
                return successedFS("start");
            }
            return failedFS("获取状态异常");
        }
        return null;
    }

    /**
     * Static synchronized, so calls are serialized across all instances. Strings are wrapped by
     * gjhStringBuilder, while other objects go through getResponseGjh, whose return value is
     * discarded, and are then stored unchanged. If that processing throws, the error is printed
     * and the reply still gets status 0.
     */
    public static synchronized JSONObject failedFS(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    /**
     * Builds the same shape as failedFS, but with status 1.
     */
    public static synchronized JSONObject successedFS(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }
}
