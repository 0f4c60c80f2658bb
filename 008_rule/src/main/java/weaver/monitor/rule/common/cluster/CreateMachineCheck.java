package weaver.monitor.rule.common.cluster;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ConnResult;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * The checks before a machine is added to the resource center: it is not a machine of the
 * platform yet, and it can be reached: a Linux machine by ssh with the given account
 * (ip, port, account, password), a Windows machine through its agent, which is installed there by
 * hand and answers on robotPort (default 7070).
 */
public class CreateMachineCheck {

    static final String DEFAULT_ROBOT_PORT = "7070";

    /**
     * success, and msg with the reason when it fails.
     */
    public Map<String, Object> CreateSingleMachineCheck(Map<String, Object> requestBody, String token) {
        String ip = str(requestBody.get("ip"));
        if (StringUtils.isBlank(ip)) {
            return result(false, "未传入服务器IP");
        }
        MachineInfo exist = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (exist != null && !Integer.valueOf(1).equals(exist.getDeleted())) {
            return result(false, "该服务器已存在:" + ip);
        }
        if ("windows".equalsIgnoreCase(str(requestBody.get("type")))) {
            return checkWindowsRobot(ip, str(requestBody.get("robotPort")));
        }
        String port = StringUtils.defaultIfBlank(str(requestBody.get("port")), "22");
        ConnResult login = XcShellUtils.loginAccount(ip, str(requestBody.get("account")), Integer.valueOf(port),
                str(requestBody.get("password")));
        return result(login.isSuccess(), login.isSuccess() ? "" : login.getErrmsg());
    }

    /**
     * The agent of a Windows machine answers its health page.
     */
    static Map<String, Object> checkWindowsRobot(String ip, String robotPort) {
        String port = StringUtils.defaultIfBlank(robotPort, DEFAULT_ROBOT_PORT);
        int status = HttpClient.getStautsForGet("http://" + ip + ":" + port + "/robot/health", "utf-8");
        return result(status == 200, status == 200 ? "" : "代理未启动或无法访问，请先在该服务器安装并启动代理:" + ip + ":" + port);
    }

    static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> rs = new HashMap<>();
        rs.put("success", success);
        rs.put("msg", msg);
        return rs;
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
