/*
 * Runs a shell command through /bin/sh -c on a monitored machine and returns the text it prints.
 * If the machine id for the IP is the master monitor, UtilShell runs the command locally.
 * Otherwise the command goes by HTTP POST to the remote agent, and the "data" field of the JSON
 * reply becomes the output. Both overloads turn output that contains "Permission denied" into an
 * empty string and log a warning. Only the ServerInfo overload records on the ServerInfo whether
 * the remote call answered.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.UtilShell;

public class ExecShellUtil {

    private static final Logger logger = Logger.getLogger(ExecShellUtil.class);

    /**
     * 执行指定机器的shell命令，主监控机本地执行，其他机器调用rpc执行
     *
     * @param serverInfo 服务器信息
     * @param cmd        调用命令
     */
    public static String execShell(ServerInfo serverInfo, String cmd, String mark) {
        // The default timeout of 60 * 1000 = 60000 is passed on as timeOut, which becomes the
        // local shell limit or the remote overTime field.
        return execShell(serverInfo, cmd, mark, 60 * 1000);
    }

    /**
     * Works like the ServerInfo overload but takes the IP directly, touches no status object, and
     * uses the same 60000 default.
     */
    public static String execShellByIp(String machineIp, String cmd, String mark) {
        return execShellByIp(machineIp, cmd, mark, 60 * 1000);
    }

    /**
     * Returns null when the remote call gives no reply or a reply without "data". Otherwise it
     * returns the output, or "" after a permission failure.
     */
    public static String execShell(ServerInfo serverInfo, String cmd, String mark, int timeOut) {
        String response = null;
        // The whole cmd is a single argument to sh -c, so the shell interprets any pipes,
        // redirects and quotes inside cmd.
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add(cmd);

        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
            response = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", timeOut, mark);
        } else {
            // The remote side gets the argument list as one string, with the parts separated by
            // this marker. The space before cmd becomes part of the third segment.
            String monitorSplit = "##monitor-split##";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", "/bin/sh" + monitorSplit + "-c" + monitorSplit + " " + cmd);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            paramMap.put("execPath", null);
            paramMap.put("overTime", timeOut);
            paramMap.put("mark", mark);
            // The two positional numbers go to the HTTP client and are separate from overTime,
            // which travels in the request body.
            String result = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600000, 5000);
            // A null or empty reply sets monitorstatus 0 and serverstatus 1, and response stays
            // null.
            if (StringUtils.isEmpty(result)) {
                serverInfo.setMonitorstatus(0);
                serverInfo.setServerstatus(1);
            } else {
                // Any non-empty reply marks the agent as answering, and the reply is then parsed
                // as a JSON object.
                serverInfo.setMonitorstatus(1);
                JSONObject jsonObject = JSON.parseObject(result);
                response = jsonObject.getString("data");
            }
        }
        if (!StringUtils.isEmpty(response)) {
            // A permission failure anywhere in the output turns the result into "" rather than the
            // error text, so callers cannot tell it apart from a command that printed nothing.
            if (response.contains("Permission denied")) {
                response = "";
                logger.warn("服务器账号权限不够", new Object[]{serverInfo.getMachineInfo().getIp()});
            }
        }

        return response;
    }

    public static String execShellByIp(String machineIp, String cmd, String mark, int timeOut) {
        String response = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add(cmd);

        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(machineIp))) {
            response = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", timeOut, mark);
        } else {
            String monitorSplit = "##monitor-split##";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", "/bin/sh" + monitorSplit + "-c" + monitorSplit + " " + cmd);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            paramMap.put("execPath", null);
            paramMap.put("overTime", timeOut);
            paramMap.put("mark", mark);
            String result = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineIp, paramMap, 600000, 5000);
            // Unlike the ServerInfo overload, an empty reply here changes no status and response
            // simply stays null.
            if (!StringUtils.isEmpty(result)) {
                JSONObject jsonObject = JSON.parseObject(result);
                response = jsonObject.getString("data");
            }
        }
        if (!StringUtils.isEmpty(response)) {
            if (response.contains("Permission denied")) {
                response = "";
                logger.warn("服务器账号权限不够", new Object[]{machineIp});
            }
        }

        return response;
    }

}
