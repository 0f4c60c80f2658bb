/*
 * Determines a monitored machine's operating system family, and whether it is ARM, from its
 * os.name and os.arch properties. getProp reads these from this JVM when the machine is the master
 * monitor; otherwise it asks the robot server at that machine's IP over HTTP. getOs maps the pair
 * to win64, win32, arm or linux, and isArm checks for arm.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * @Description: 系统级别工具类
 */
public class SystemUtil {

    /**
     * 获取当前机器是否是arm机器
     */
    public static boolean isArm() {
        // The no-argument form finds the current machine through its local intranet IP from the
        // cluster config.
        String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(masterIp);
        return isArm(machineInfoByIp.getId());
    }

    /**
     * 获取是否是arm机器
     */
    public static boolean isArm(String machineId) {
        String os = getOs(machineId);
        if ("arm".equals(os)) {
            return true;
        }
        return false;
    }


    /**
     * 获取对应机器的操作系统
     */
    public static String getOs(String machineId) {
        String name = getProp("os.name", machineId);
        String arch = getProp("os.arch", machineId);
        if (StringUtils.isEmpty(arch) || StringUtils.isEmpty(name)) {
            return "";
        }
        String os = "";
        // Windows is detected by a case-insensitive substring of os.name, e.g. "Windows 10" with
        // arch "amd64" gives win64 and arch "x86" gives win32.
        if (name.toLowerCase().contains("windows")) {
            // arch : amd64 位数比较全
            if (arch.endsWith("64")) {
                os = "win64";
            } else {
                os = "win32";
            }
        } else if ("aarch64".equals(arch)) {
            os = "arm";
        } else {
            // Every non-Windows system whose arch is not exactly aarch64 is reported as linux.
            os = "linux";
        }
        return os;
    }

    /**
     * 获取对应机器的系统属性
     */
    public static String getProp(String key, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String value = "";
        if (masterMonitor) {
            value = System.getProperty(key);
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                return "";
            }
            String ip = machineInfoById.getIp();
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("key", key);
            String response = "";
            try {
                // A failure is logged and leaves response empty, so the method returns the empty
                // string.
                response = HttpClient.doPostSecurity("systemProp", "e-monitor-robot-server", ip, paramMap, 30 * 60 * 1000, 15 * 1000);
            } catch (Exception e) {
                LogUtil.writeErrorLog("获取系统属性异常，ip:" + ip + "，原因：", e);
            }
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                // Only status 1 in the JSON reply counts as success, and in that case its data
                // field is the property value.
                if (status != null && status == 1) {
                    value = (String) result.get("data");
                }
            }
        }
        return value;
    }


}
