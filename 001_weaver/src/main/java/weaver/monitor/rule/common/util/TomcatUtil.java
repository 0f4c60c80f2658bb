/*
 * Changes a Tomcat shutdown port or HTTP connector port on a monitored machine and reports success
 * as a boolean. Each public update method picks one of four paths from two checks: whether the
 * machine is the master monitor and whether the platform is services Tomcat. Services Tomcat edits
 * the XML config, either directly or through a remote SET_XML_CONFIG HTTP call. Otherwise the code
 * runs a port-update shell script from MiddlewareContext and reads a "status" flag from the JSON
 * that getJsonStr cuts out of the script output. Any exception is logged and turns into false.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.robot.core.util.ModifyConfigUtil;

public class TomcatUtil {

    private static final Logger logger = Logger.getLogger(TomcatUtil.class);

    private TomcatUtil(){}

    // 更改服务的shutdown端口
    public static boolean updateTomctaShutdownPort(String machineId, String fullPath,int newPort, String serverName){
        // Stays false unless a branch sets it, so an exception caught below makes the method
        // return false.
        boolean success = false;
        // The same match string is used for the local XML edit and as the remote "configMatch"
        // parameter, so both paths target the same setting.
        String configMatch = "Server:shutdown=\"SHUTDOWN\":port";
        try {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (isMaster) {
                if(PlatformConfigHelper.isServicesTomcat()){
                    success = ModifyConfigUtil.setXmlConfigValue(fullPath, configMatch, newPort+"");
                    return success;
                }
                String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(fullPath);
                // The master runs the script locally, while other machines run it remotely by
                // machine id; neither path retries on empty output.
                String updatePort = XcShellUtils.doLinuxShellLocal(MiddlewareContext.getServerUpdatePortSh(e10ServerInstallPath, serverName,newPort), "updatePort");
                updatePort = getJsonStr(updatePort);
                // If the output holds no JSON or no "status" key, parsing or unboxing throws, and
                // the catch block turns that into false.
                return JSON.parseObject(updatePort).getBoolean("status");
            } else {
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("fullPath",fullPath);
                paramMap.put("configMatch",configMatch);
                paramMap.put("value",newPort+"");
                if(PlatformConfigHelper.isServicesTomcat()){
                    // 通过http远程
                    String response = HttpClient.doPostSecurityByIp("SET_XML_CONFIG", "e-monitor-robot-e10", ip, paramMap, 120000, 5000);
                    JSONObject jsonObject = JSON.parseObject(response);
                    // A missing "data" field unboxes null and throws, which also ends in false.
                    success = jsonObject.getBoolean("data");
                    return success;
                }
                String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(fullPath);
                String updatePort = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, MiddlewareContext.getServerUpdatePortSh(e10ServerInstallPath, serverName,newPort), "updatePort");
                updatePort = getJsonStr(updatePort);
                return JSON.parseObject(updatePort).getBoolean("status");
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at updateTomcatPort of TomcatUtil, cause: ", e);
        }
        return success;
    }

    /**
     * 更改服务的webport
     */
    public static boolean updateTomcatPort(String machineId, String fullPath,int newPort, String serverName){
        boolean success = false;
        String configMatch = "Server_Service_Connector:protocol=\"HTTP/1.1\":port";
        try {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (isMaster) {
                if(PlatformConfigHelper.isServicesTomcat()){
                    success = ModifyConfigUtil.setXmlConfigValue(fullPath, configMatch, newPort+"");
                    return success;
                }
                String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(fullPath);
                // Unlike the shutdown-port method, this path goes through updatePort, which
                // retries on empty output and runs the script by machine id even for the master.
                return updatePort(machineId, e10ServerInstallPath, serverName, newPort);
            } else {
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("fullPath",fullPath);
                paramMap.put("configMatch",configMatch);
                paramMap.put("value",newPort+"");
                if(PlatformConfigHelper.isServicesTomcat()){
                    // 通过http远程
                    String response = HttpClient.doPostSecurityByIp("SET_XML_CONFIG", "e-monitor-robot-e10", ip, paramMap, 120000, 5000);
                    JSONObject jsonObject = JSON.parseObject(response);
                    success = jsonObject.getBoolean("data");
                    return success;
                }
                String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(fullPath);
                return updatePort(machineId, e10ServerInstallPath, serverName, newPort);
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at updateTomcatPort of TomcatUtil, cause: ", e);
        }
        return success;
    }

    /**
     * Runs the port-update script on the machine and falls back step by step when the output is
     * empty. An empty first run is followed by a run without "|tail -1", which keeps the full
     * output. Then up to five plain retries follow, stopping at the first non-blank result. The
     * full output is used only if all five retries are blank.
     */
    private static boolean updatePort(String machineId, String e10ServerInstallPath, String serverName, Integer newPort) {
        String serverUpdatePortSh = MiddlewareContext.getServerUpdatePortSh(e10ServerInstallPath, serverName, newPort);
        String updatePort = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, serverUpdatePortSh, "updatePort");
        if (StringUtils.isEmpty(updatePort)) {
            // The untrimmed output is kept as a last resort, because the full output may still
            // contain the JSON line when the tailed result is empty.
            String fallbackOutput = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, serverUpdatePortSh.replace("|tail -1", ""), "updatePort2");
            for (int i = 0; i < 5; i++) {
                updatePort = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, serverUpdatePortSh, "updatePortRetry");
                if (StringUtils.isNotBlank(updatePort)) {
                    break;
                }
            }
            if (StringUtils.isBlank(updatePort)) {
                updatePort = fallbackOutput;
            }
        }
        // A result still empty or without braces is passed on unchanged, so the parse below fails
        // and the caller's catch returns false.
        updatePort = getJsonStr(updatePort);
        return JSON.parseObject(updatePort).getBoolean("status");
    }

    /**
     * 从脚本执行结果中获取json部分
     */
    public static String getJsonStr(String str) {
        if(StringUtils.isEmpty(str)){
            return str;
        }
        // The greedy group spans from the first "{" to the last "}" on one line, because "." does
        // not cross newlines. For example, "done\n{\"status\":true}" gives {"status":true}.
        String regex = "\\{(.*)\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        // 查找匹配部分
        if (matcher.find()) {
            String jsonText = matcher.group();
            return jsonText;
        }
        // Without a match the input comes back unchanged.
        return str;
    }
}
