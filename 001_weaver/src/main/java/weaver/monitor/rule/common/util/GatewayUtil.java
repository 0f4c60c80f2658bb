/*
 * Runs a gateway-generation shell script once for one machine, then records that it ran. It scans
 * the enabled machines for the given id and treats a non-empty "gateway"+id system setting as a
 * done-flag. It picks genergateway.sh when the platform is Tomcat and xcgenergateway.sh otherwise.
 * The script runs in-process through UtilShell for the machine named as the master node; for any
 * other machine it goes to that machine's agent as a DO_LINUXSHELL HTTP request, after a chmod
 * request. Every exception is printed and swallowed, so callers never see a failure.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.UtilShell;

public class GatewayUtil {
    private MonitorAgentService server = new MonitorAgentService();

    /**
     * A machineId that matches no enabled machine leaves everything unchanged, including the flag.
     */
    public static void doingGatewaySh(String machineId) {
        try {
            // Only enabled machines are searched, so a disabled machine's id is a silent no-op.
            List<MachineInfo> listMachine = MachineInfoManager.getInstance().getEnableMachineInfo();
            LogUtil.writeLog("doingGatewaySh", "", "返回结果：" + machineId);
            for (MachineInfo machineInfo : listMachine) {
                // The scan continues after a match, so every enabled machine that reports the same
                // id is processed in turn.
                if (!machineInfo.getId().equals(machineId)) {
                    continue;
                }
                // The flag key is built from the id: for id "7" the key is "gateway7", which is
                // the key set to "1" at the end of this loop body.
                String gateway = SystemSetting.getProperty("gateway" + machineInfo.getId());
                // Any non-empty value counts as done, not just "1", and the return also skips any
                // later machines in the list.
                if (!StringUtils.isEmpty(gateway)) {
                    LogUtil.writeLog("doingGatewaySh", "", "未删除gateway配置");
                    return;
                }
                if (PlatformConfigHelper.isTomcat()) {
                    // Matching on the exact machine name routes the master node to a local run,
                    // with the monitor directory as working directory and a 60000 ms limit; the
                    // output is only logged, so the flag is set whatever the script printed.
                    if ("运维平台主节点".equals(machineInfo.getMachineName())) {
                        LogUtil.writeLog("doingGatewaySh", "", "脚本路径" + machineInfo.getMonitorDir() + "/app/cmd/genergateway.sh");
                        String genergateway = UtilShell.getInstance().doLinuxShell(machineInfo.getMonitorDir() + "/app/cmd/genergateway.sh", new File(machineInfo.getMonitorDir()), "", 60000L, "genergateway");
                        LogUtil.writeLog("doingGatewaySh", "", "运维平台主节点脚本返回结果" + genergateway);
                    } else {
                        String shell = machineInfo.getMonitorDir() + "/app/cmd/genergateway.sh";
                        LogUtil.writeLog("doingGatewaySh", "", "脚本路径" + shell);
                        try {
                            Map<String, Object> req = new HashMap<>();
                            // The remote chmod is sent first so the script is executable on the
                            // agent; its failure is only printed and the run request is still
                            // sent.
                            req.put("shell", "chmod 777 " + machineInfo.getMonitorDir() + "/app/cmd/genergateway.sh");
                            HttpClient.doPostSecurityByIp("DO_LINUXSHELL", machineInfo.getIp(), req, 6000000, 60000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Map<String, Object> req = new HashMap<>();
                            req.put("shell", shell);
                            String do_linuxshell = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", machineInfo.getIp(), req, 6000000, 60000);
                            LogUtil.writeLog("doingGatewaySh", "", "shell脚本返回结果" + do_linuxshell);
                            // A null reply is treated as failure and returns from the whole
                            // method, not just this machine, before the flag is written.
                            if (do_linuxshell == null) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } else {
                    // This branch mirrors the Tomcat branch step for step, with xcgenergateway.sh
                    // and the same null-reply and exception handling.
                    if ("运维平台主节点".equals(machineInfo.getMachineName())) {
                        LogUtil.writeLog("doingGatewaySh", "", "脚本路径" + machineInfo.getMonitorDir() + "/app/cmd/xcgenergateway.sh");
                        String xcgenergateway = UtilShell.getInstance().doLinuxShell(machineInfo.getMonitorDir() + "/app/cmd/xcgenergateway.sh", new File(machineInfo.getMonitorDir()), "", 60000L, "xcgenergateway");
                        LogUtil.writeLog("doingGatewaySh", "", "运维平台主节点脚本返回结果" + xcgenergateway);
                    } else {
                        String shell = machineInfo.getMonitorDir() + "/app/cmd/xcgenergateway.sh";
                        LogUtil.writeLog("doingGatewaySh", "", "脚本路径" + shell);

                        try {
                            Map<String, Object> req = new HashMap<>();
                            req.put("shell", "chmod 777 " + machineInfo.getMonitorDir() + "/app/cmd/xcgenergateway.sh");
                            HttpClient.doPostSecurityByIp("DO_LINUXSHELL", machineInfo.getIp(), req, 6000000, 60000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Map<String, Object> req = new HashMap<>();
                            req.put("shell", shell);
                            String do_linuxshell = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", machineInfo.getIp(), req, 6000000, 60000);
                            LogUtil.writeLog("doingGatewaySh", "", "shell脚本返回结果" + do_linuxshell);
                            if (do_linuxshell == null) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Not reached when the agent's run call threw or gave no reply (network or server
                // error), nor when a local run threw (outer catch): that machine stays unflagged
                // and the script runs again on the next call. A failed chmod call does not stop it.
                SystemSetting.setProperty("gateway" + machineInfo.getId(), "1");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
