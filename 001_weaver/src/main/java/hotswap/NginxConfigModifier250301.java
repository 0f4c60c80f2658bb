/*
 * Rewrites two health-check paths in the conf.d/e10.conf file of each registered Nginx server to
 * /sapi/framework/health during an upgrade hook, then restarts Nginx where the file changed.
 * triggerHook walks every Nginx ServerInfo. On the master monitor machine it edits the file
 * directly with applyHealthcheckReplacements after taking a backup. Other machines are patched
 * through an agent call, with a fallback to a shell script built by buildE10ConfPatchCommand whose
 * output marker is read by extractFirstLine. A per-server changed flag decides whether the restart
 * step at the end of the loop runs.
 */
package hotswap;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class NginxConfigModifier250301 implements UpgradeHook {

    @Override
    public void triggerHook() {
        // The whole hook does nothing on Windows or in a container deployment, so no file is read
        // and no server is restarted there.
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        if (ContainerUtil.isContainerDeploy()) {
            return;
        }
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName("nginx");
        // With no registered Nginx servers there is nothing to patch, and the method returns
        // without error.
        if (serverInfos == null || serverInfos.isEmpty()) {
            LoggerUtil.writeInfoLog("热加载执行：Nginx E10 配置修改-未找到 Nginx 服务器信息");
            return;
        }

        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        for (ServerInfo serverInfo : serverInfos) {
            String id = serverInfo.getMachineInfo().getId();
            String ip = serverInfo.getMachineInfo().getIp();
            String serverDir = serverInfo.getServerDir();
            // File.separator is '/' here because Windows has already returned.
            String confPath = SharedUtility.formatLinuxPath(serverDir) + File.separator + "conf.d";
            String e10ConfPath = confPath + File.separator + "e10.conf";

            // The flag is reset for each server and becomes true only once a write is known to
            // have modified the file; it gates the restart below.
            boolean changed = false;

            // Files on the master monitor machine are read and written locally; every other
            // machine is reached through its agent by ip.
            if (machineInfoManager.isMasterMonitor(id)) {
                if (!FileUtil.exist(e10ConfPath)) {
                    LoggerUtil.writeInfoLog("热加载执行：未找到 e10.conf，跳过修改，路径：" + e10ConfPath);
                    continue;
                }

                String existing = FileUtil.readUtf8String(e10ConfPath);
                String updated = applyHealthcheckReplacements(existing);
                // Equal content means neither path occurred, so no backup, write or restart
                // happens. A null read also lands here, because the replacement returns null for
                // null.
                if (StrUtil.equals(existing, updated)) {
                    LoggerUtil.writeInfoLog("热加载执行：e10.conf 无需修改，跳过，路径：" + e10ConfPath);
                    continue;
                }

                String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
                // The backup sits beside the original with a second-resolution timestamp, for
                // example e10.conf-<yyyyMMddHHmmss>.bak.
                String backupPath = e10ConfPath + "-" + dataStr + ".bak";
                try {
                    // The backup is copied before the overwrite so the catch block can restore it.
                    // The true flag lets the copy replace an existing backup made in the same
                    // second.
                    FileUtil.copy(e10ConfPath, backupPath, true);
                    Files.write(Paths.get(e10ConfPath), updated.getBytes(StandardCharsets.UTF_8));
                    changed = true;
                    LoggerUtil.writeInfoLog("热加载执行：e10.conf 修改完成，备份：" + backupPath);
                } catch (Exception e) {
                    // On failure the backup, if it exists, is copied back and the exception is
                    // rethrown, which ends the loop so later servers are not processed.
                    LoggerUtil.writeErrorLog(e, "热加载执行：e10.conf 写入失败，尝试回滚，备份：" + backupPath);
                    try {
                        if (FileUtil.exist(backupPath)) {
                            FileUtil.copy(backupPath, e10ConfPath, true);
                        }
                    } catch (Exception rollbackEx) {
                        LoggerUtil.writeErrorLog(rollbackEx, "热加载执行：e10.conf 回滚失败，备份：" + backupPath);
                    }
                    throw new RuntimeException("热加载执行：e10.conf 修改失败：" + e.getMessage(), e);
                }
            } else {
                if (!RemoteFileUtil.existsForMachineId(e10ConfPath, id)) {
                    LoggerUtil.writeInfoLog("热加载执行：代理节点未找到 e10.conf，跳过修改，ip：" + ip + "，路径：" + e10ConfPath);
                    continue;
                }

                // The patch request carries the same two from/to pairs as
                // applyHealthcheckReplacements, serialized as a JSON array string.
                Map<String, Object> params = new HashMap<>();
                params.put("filePath", e10ConfPath);
                params.put("skipIfUnchanged", "1");
                List<JSONObject> replacements = new ArrayList<>();
                replacements.add(buildReplacement("/actuator/health", "/sapi/framework/health"));
                replacements.add(buildReplacement("/api/ecode/serverless/schedule/health", "/sapi/framework/health"));
                params.put("replacements", JSONObject.toJSONString(replacements));

                boolean patchedByUpgradePlugin = false;
                String resp = null;
                try {
                    // Both timeouts are 60,000 ms. A blank reply or a status other than "1"
                    // becomes an exception, so the catch falls back to the shell path.
                    resp = HttpClient.doPostSecurity("patchTextFileWithBackup", "e-monitor-robot-upgrade", ip, params, 60 * 1000, 60 * 1000);
                    if (StrUtil.isBlank(resp)) {
                        throw new RuntimeException("代理" + ip + "失联");
                    }
                    JSONObject result = JSONObject.parseObject(resp);
                    if (!"1".equals(String.valueOf(result.get("status")))) {
                        throw new RuntimeException(String.valueOf(result.get("message")));
                    }
                    // The data field is itself a JSON string. Its changed flag decides the restart
                    // and reads as false when the key is absent, while a blank data field counts
                    // as changed.
                    String dataStr = result.getString("data");
                    if (StrUtil.isNotBlank(dataStr)) {
                        JSONObject data = JSONObject.parseObject(dataStr);
                        changed = data.getBooleanValue("changed");
                    } else {
                        changed = true;
                    }
                    patchedByUpgradePlugin = true;
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "热加载执行：patchTextFileWithBackup 执行失败，尝试降级为 execSystemCommand，ip：" + ip);
                }

                // Exceptions from the fallback are not caught here and propagate out of
                // triggerHook.
                if (!patchedByUpgradePlugin) {
                    changed = patchE10ConfByExecSystemCommand(ip, e10ConfPath);
                }
            }

            try {
                if (!changed) {
                    continue;
                }

                // Only the "normal" and "docker" deploy types are restarted; any other type leaves
                // Nginx running with the new file.
                String deployType = ServiceUtil.getServerDeployType(serverInfo.getServerName());
                if ("normal".equals(deployType)) {
                    Map<String, Object> requestMap = new HashMap<>();
                    requestMap.put("id", serverInfo.getId());
                    requestMap.put("serverName", serverInfo.getServerName());
                    // Stop and start use the same request map, built from the server's id and
                    // name.
                    ServerAction.getInstance().stopServer(requestMap);
                    LoggerUtil.writeInfoLog("Nginx E10 配置修改-停止 " + serverInfo.getMachineInfo().getIp() + " Nginx 成功");
                    ServerAction.getInstance().startServer(requestMap);
                    LoggerUtil.writeInfoLog("Nginx E10 配置修改-启动 " + serverInfo.getMachineInfo().getIp() + " Nginx 成功");
                } else if ("docker".equals(deployType)) {
                    String cmd = "docker restart nginx";
                    // docker restart runs locally on the master monitor and through the agent's
                    // execSystemCommand elsewhere; the agent's response is not inspected.
                    if (machineInfoManager.isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                        CommandUtil.execSystemCommand(cmd);
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("command", cmd);
                        HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), params, 60 * 1000, 60 * 1000);
                    }
                }
            } catch (Exception e) {
                // Restart failures are only logged, so the loop moves on to the next server.
                LoggerUtil.writeErrorLog(e, "重启周边失败");
            }
        }
    }

    /**
     * Builds one {from, to} object for the replacements list sent to the agent.
     */
    private static JSONObject buildReplacement(String from, String to) {
        JSONObject obj = new JSONObject();
        obj.put("from", from);
        obj.put("to", to);
        return obj;
    }

    /**
     * Replaces every occurrence of both paths; a null input gives null.
     */
    private static String applyHealthcheckReplacements(String content) {
        if (content == null) {
            return null;
        }
        String updated = content;
        updated = StrUtil.replace(updated, "/actuator/health", "/sapi/framework/health");
        updated = StrUtil.replace(updated, "/api/ecode/serverless/schedule/health", "/sapi/framework/health");
        return updated;
    }

    /**
     * Runs the grep/sed script on the agent and maps the first output line to a flag. A blank line
     * gives true, UNCHANGED gives false, CHANGED:<backup> gives true, and any other text gives
     * false. A blank reply or a status other than 1 throws.
     */
    private static boolean patchE10ConfByExecSystemCommand(String ip, String e10ConfPath) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", buildE10ConfPatchCommand(e10ConfPath));
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 60 * 1000, 60 * 1000);
        if (StrUtil.isBlank(resp)) {
            LoggerUtil.writeInfoLog("热加载执行：Nginx E10 配置修改失败，原因：代理" + ip + "失联");
            throw new RuntimeException("热加载执行：Nginx E10 配置修改失败，原因：代理" + ip + "失联");
        }
        JSONObject result = JSONObject.parseObject(resp);
        if (!"1".equals(String.valueOf(result.get("status")))) {
            LoggerUtil.writeInfoLog("热加载执行：execSystemCommand 执行失败，原因：" + result.getString("message"));
            throw new RuntimeException("热加载执行：Nginx E10 配置修改失败，原因：" + result.getString("message"));
        }

        String marker = extractFirstLine(result.get("data"));
        if (StrUtil.isBlank(marker)) {
            return true;
        }
        if (marker.startsWith("UNCHANGED")) {
            return false;
        }
        return marker.startsWith("CHANGED:");
    }

    private static String buildE10ConfPatchCommand(String e10ConfPath) {
        String file = shellQuote(e10ConfPath);
        // grep checks for either path first, so an unchanged file gets no backup. cp and sed are
        // chained with &&, so a failed backup skips the edit and prints no CHANGED line. '#' is
        // the sed delimiter because the paths contain '/'.
        return "file=" + file
                + "; if grep -qE '(/actuator/health|/api/ecode/serverless/schedule/health)' \"$file\"; then "
                + "bak=\"${file}-$(date +%Y%m%d%H%M%S).bak\"; "
                + "cp \"$file\" \"$bak\" && sed -i \"s#/actuator/health#/sapi/framework/health#g; s#/api/ecode/serverless/schedule/health#/sapi/framework/health#g\" \"$file\" && echo \"CHANGED:$bak\"; "
                + "else echo \"UNCHANGED\"; fi";
    }

    /**
     * Wraps the input in single quotes and turns each embedded ' into '"'"'. For example, a'b
     * becomes 'a'"'"'b', so the shell reads the path literally; null becomes an empty quoted
     * string.
     */
    private static String shellQuote(String input) {
        if (input == null) {
            return "''";
        }
        return "'" + input.replace("'", "'\"'\"'") + "'";
    }

    private static String extractFirstLine(Object data) {
        if (data == null) {
            return null;
        }
        // The agent may return data as an array of output lines. Only element 0 is used, and an
        // empty array gives null, which the caller counts as changed.
        if (data instanceof JSONArray) {
            JSONArray arr = (JSONArray) data;
            if (arr.isEmpty()) {
                return null;
            }
            Object first = arr.get(0);
            return first == null ? null : String.valueOf(first);
        }
        // Any other type is converted to a string whole, so multi-line text is matched only by its
        // prefix.
        return String.valueOf(data);
    }

}
