/*
 * Adds a location block for /mobile/analyze to the nginx front.conf of each server named
 * e10-front, but only when the auto-add setting is on. Each front server is edited on this node
 * when its machine is in the master monitor; otherwise the edit is requested from that machine
 * over HTTP and the JSON status is checked. After a successful edit, nginx is restarted through
 * UpHelper only for tasks that run without a container. The local edit skips files that already
 * hold the route, makes a backup, and inserts the block after the last closed location block.
 */
package weaver.monitor.upgrade.microup.hook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

public class AutoAddNginxConfig implements BeforeRestartServerHook {
    public UpgradeLogger uplogger = new UpgradeLogger();
    public static volatile boolean executeSuccess = false;

    @Override
    public void execute(HttpServletRequest request) throws Exception {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        // The task must still be registered with TaskManager, so a missing task fails the hook
        // before any config is touched.
        if(upTask == null) throw new Exception("后台未找到本次升级的进程,请重新升级!");
        // The setting falls back to "0" when absent, so the feature runs only when it is set to
        // "1".
        if (!UpSettingEnum.OPEN_AUTO_ADD_NGINX_CONFIG.getPropVal("0").equals("1")) {
            uplogger.info("未开启自动添加nginx配置功能，不执行自动添加nginx配置！");
            return;
        }
        uplogger.info("autoAddNginxConfig start");
        UpServerInfoManager usim = new UpServerInfoManager();
        UpMachineInfoManager machineInfoManager = new UpMachineInfoManager();
        List<UpServerInfo> e10ServerInfoList = usim.getAllServerInfos();
        List<UpServerInfo> e10FrontServerInfoList = new ArrayList<>();
        for (UpServerInfo e10ServerInfo : e10ServerInfoList) {
            // The match ignores case, so E10-FRONT also counts; several front servers may match
            // and each is handled in turn.
            if (e10ServerInfo.getServerName().equalsIgnoreCase("e10-front"))
                e10FrontServerInfoList.add(e10ServerInfo);
        }
        // With the feature on, finding no front server is an error, not a no-op.
        if (Util.isEmpty(e10FrontServerInfoList))
            throw new Exception("未找到前端服务，无法添加nginx配置！");
        for (UpServerInfo usi : e10FrontServerInfoList) {
            Map<String, Object> params = new HashMap<>();
            params.put("upServerInfo", usi.toJSONObject());
            params.put("taskId", taskId);
            params.put("serverId", usi.getServerId());
            // Decides where the file edit happens: here for machines in the master monitor,
            // otherwise on the remote machine through the addNginxConfig call with the same
            // params.
            int inMonitorMaster = machineInfoManager.inMasterMonitor(usi.getMachineInfo().getId()) ? 1 : 0;
            if (1 == inMonitorMaster) {
                addNginxConfig(params);
            } else {
                String resp = HttpClient.doPostSecurity("addNginxConfig",
                        "e-monitor-robot-upgrade",
                        usi.getMachineInfo().getIp(),
                        params, 889032704, 24 * 60 * 60 * 1000);
                JSONObject obj = JSON.parseObject(resp);
                // Only status 1 counts as success; any other value throws and ends the loop, so
                // front servers later in the list are left unchanged.
                if (obj.getIntValue("status") != 1) {
                    String message = usi.getMainInfoMsg() + "自动添加nginx配置失败，原因：" + obj.get("message");
                    uplogger.info(message);
                    throw new Exception(message);
                } else {
                    uplogger.info(usi.getMainInfoMsg() + "自动添加nginx配置成功！");
                }
            }

            //如果是非容器环境，就重启一次nginx
            if(ContainerTypeEnum.NO_CONTAINER != upTask.getContainerType()){
                // In any container mode the loop moves on to the next server without a restart.
                uplogger.info("容器环境不做重启nginx动作");
                continue;
            }

            // Only non-container tasks reach this point; the server id and name are handed to
            // UpHelper.restart4Thread.
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("id", usi.getServerId());
            requestMap.put("serverName", usi.getServerName());
            uplogger.info(usi.getMainInfoMsg() + "正在重启nginx...",true);
            UpHelper.restart4Thread(requestMap);
        }
        uplogger.info("autoAddNginxConfig方法执行成功！(taskId=" + taskId + ")");
    }

    /**
     * 备份并修改nginx配置文件
     */
    public boolean addNginxConfig(Map<String, Object> params) throws Exception {//TODO 是否需要将这部分代码作为一个主步骤来统一升级
        // Looks the server up again by id instead of reading the upServerInfo entry in params, and
        // uses the first match.
        String serverId = (String) params.get("serverId");
        UpServerInfoManager usim = new UpServerInfoManager();
        List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
        if (Util.isEmpty(usiList)) throw new Exception("未找到前端ngixn配置所需的服务信息,无法自动配置nginx！");
        UpServerInfo usi = usiList.get(0);
        String installPath = UpFileUtil.formatLinuxPath(usi.getInstallPath());
        // front.conf is expected in conf.d beside the install directory: for install path
        // /opt/front the file is /opt/conf.d/front.conf.
        File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/front.conf");
        if (!frontConfigF.exists()) {
            throw new Exception(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "不存在！无法自动配置nginx！");
        }
        // The block serves /mobile/analyze from the cusapp folder under the install path and falls
        // back to index.html when the URI is not found.
        String newConfigBlock = "\n" +
                "    #weapp-cusapp special route \n" +
                "    location /mobile/analyze {\n" +
                "        root " + installPath + "/cusapp;\n" +
                "        try_files /$uri /index.html break;\n" +
                "    }\n";

        List<String> lines = Files.readAllLines(Paths.get(frontConfigF.getAbsolutePath()));
        boolean needAddNginxConfig = true;

        // Any line holding this text, even a commented one, counts as configured, so the method
        // returns true with no backup and no write.
        for (String line : lines) {
            if (line.contains("location /mobile/analyze")) {
                uplogger.info(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "已经配置过nginx，不再重复配置！本次不对配置文件做任何改动", true);
                needAddNginxConfig = false;
                break;
            }
        }
        if (!needAddNginxConfig) return true;

        // The backup name ends with a suffix from Util.date(4); Files.copy without options throws
        // if a file with that name already exists.
        File backupFile = new File(frontConfigF.getAbsolutePath() + ".bak_" + Util.date(4));
        Files.copy(Paths.get(frontConfigF.getAbsolutePath()), Paths.get(backupFile.getAbsolutePath()));
        uplogger.info(usi.getMainInfoMsg() + "前端配置文件" + frontConfigF.getAbsolutePath() + "备份成功（文件名：" + backupFile + "）！", true);
        try {
            uplogger.info(usi.getMainInfoMsg() + "开始更新Nginx配置文件...", true);
            // Example: for lines "location / {", "  root x;", "}", "}" the result is 2, so the
            // block is inserted at 3, just before the final brace. It goes in as one list element
            // with embedded newlines, and Files.write then ends each element with a line
            // separator.
            int insertIndex = findLastLocationEndIndex(lines);
            if (insertIndex == -1) {
                throw new Exception(usi.getMainInfoMsg() + "未能找到 location 块！无法自动配置nginx！");
            }

            // 在找到的插入位置添加新内容
            lines.add(insertIndex + 1, newConfigBlock);

            // 将修改后的内容写回文件
            Files.write(Paths.get(frontConfigF.getAbsolutePath()), lines);
            uplogger.info(usi.getMainInfoMsg() + "Nginx 配置文件更新成功！");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info(usi.getMainInfoMsg() + "Nginx 配置文件更新失败，已自动还原！" + e);
            // Any failure, including a missing location block, is rethrown as a new exception
            // whose message carries the original's text.
            throw new Exception("Nginx 配置文件更新出现异常" + e);
        }
    }

    /**
     * @description 找到最后一个location的结束位置（即最后一个闭合的 "}"）
     */
    private static int findLastLocationEndIndex(List<String> lines) {
        int lastBraceIndex = -1;
        boolean insideLocationBlock = false;  // 标志是否在 location 块中

        // A brace counts only when it stands alone on its trimmed line and follows a line starting
        // with location; nested braces are not tracked, and -1 means no location block was closed.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Lines are trimmed first, so indented location lines match, while commented lines
            // starting with # do not.
            if (line.startsWith("location")) {
                insideLocationBlock = true;  // 进入 location 块
            }
            if (insideLocationBlock && line.equals("}")) {
                lastBraceIndex = i;  // 更新最后一个 "}" 的位置
                insideLocationBlock = false;  // 退出当前 location 块
            }
        }

        return lastBraceIndex != -1 ? lastBraceIndex : -1;  // 返回最后一个 "}" 的位置
    }
}
