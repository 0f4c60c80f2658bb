/*
 * Decides whether the monitoring agent on a machine counts as lost. It first checks the agent
 * entry that MonitorAgentManager holds for the machine's IP, then confirms with a health POST to
 * the robotHttpHealth service on that IP, retrying once after 500 ms when the reply is empty.
 */
package weaver.monitor.rule.common.serverOperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.connect.HttpClient;

public class MonitorAgentStatusHelper {

    public static boolean checkAgentLose(MachineInfo machineInfo) {
        //检测app依赖的monitoragent实例是否运行
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(machineInfo.getIp());
        // Concatenating with "" turns a missing status into the text "null", so an entry without
        // monitorstatus counts as lost.
        if (!("" + agent.get("monitorstatus")).equals("1")) {
            return true;
        }

        //二次确认,避免误判
        Map<String, Object> rq = new HashMap<String, Object>();
        rq.put("test", "yes");
        String response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", machineInfo.getIp(), rq, 1800000, 60000);
        if (response == null || response.length() == 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", machineInfo.getIp(), rq, 1800000, 60000);
            if (response == null || response.length() == 0) {
                return true;
            }
        }
        JSONObject jsonObject = JSON.parseObject(response);
        Integer status = jsonObject.getInteger("status");
        String data = jsonObject.getString("data");
        // Only a non-zero status with data exactly "yes" means alive: {"status":1,"data":"yes"}
        // returns false, while {"status":0,"data":"yes"} returns true.
        if (status != null && status != 0) {
            if (data != null && data.equals("yes")) {
                return false;
            }
            return true;
        }
        return true;
    }

}
