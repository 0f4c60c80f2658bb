/*
 * Carries out the execution steps of a remerge and reports each one to a target page. Each step
 * reads the current task step from RemergeServerTaskManager, whose beforeIds holds a
 * comma-separated list of the ids of servers to be remerged. Servers are looked up through the
 * UPGRADE instance of ServerInfoManager. Progress goes through logAndSendWs from RemergeService.
 */
package weaver.monitor.rule.common.ui.services.remerge;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.ui.conf.remerge.RemergeConfigManager;
import weaver.monitor.rule.common.ui.constant.remerge.RemergeServerConstant;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeService;
import weaver.monitor.util.ZipUtils;

public class RemergeStartService extends RemergeService {

    /**
     * Page identifier passed to every logAndSendWs call so that progress messages reach that page.
     */
    private String targetPage;

    public RemergeStartService(String targetPage) {
        this.targetPage = targetPage;
    }

    private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);


    /**
     * 停止待重组服务
     */
    public void stopRemergeServer() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        String ids = remergeServerTaskStep.getBeforeIds();
        String msg = "【重组】【执行重组】开始停止待重组服务";
        logAndSendWs(this.targetPage, msg);
        // Every id must resolve to at least one ServerInfo, otherwise get(0) throws and later ids
        // are not processed.
        for (String id : ids.split(",")) {
            ServerInfo serverInfo = serverInfoManager.getServerInfosByID(id).get(0);
            // Stops every server that shares this server's name, not only the one with this id.
            // For example, one id naming "app" stops all instances named "app".
            List<ServerInfo> serverInfoList = serverInfoManager.getServerInfosByServerName(serverInfo.getServerName());
            for (ServerInfo server : serverInfoList) {
                Map<String, Object> stopRq = new HashMap<>();
                stopRq.put("id", server.getId());
                ServerAction.getInstance().stopServer(stopRq);
                msg = "【重组】【执行重组】" + server.getIpPortServerName() + "   已停止!";
                logAndSendWs(this.targetPage, msg);
            }
        }
    }

    /**
     * 发送停止受影响服务的提示
     */
    public void stopOtherServer() {
        // Only announces the step; no server is stopped here.
        String msg = "【重组】【执行重组】开始停止受影响服务(非待重组服务，但数据库即将被重组)";
        logAndSendWs(this.targetPage, msg);
    }

    /**
     * 备份待重组服务
     */
    public void backupSrcServer() {
        // With the default "1", an unset property skips the backup. Backup runs only when the
        // property holds another value.
        if (RemergeConfigManager.getProp("remerge.backup.server", "1").equals("1")) {
            String msg = "【重组】【执行重组】默认原服务文件不动";
            logAndSendWs(this.targetPage, msg);
            return;
        }
        String msg = "【重组】【执行重组】开始处理旧服务文件夹(备份)";
        logAndSendWs(this.targetPage, msg);
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        String ids = remergeServerTaskStep.getBeforeIds();
        for (String id : ids.split(",")) {
            ServerInfo serverInfo = serverInfoManager.getServerInfosByID(id).get(0);
            File srcServerDir = new File(serverInfo.getServerDir());
            // On the master monitor machine, the directory is zipped locally as
            // serverName_millis.zip into the task's backup folder and then moved there. A failed
            // move throws and stops the loop.
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                // The backup folder must exist before packing and renaming write into it.
                if (!new File(RemergeServerConstant.getBackupPathForTask(remergeServerTaskStep.getTaskId())).exists()) {
                    new File(RemergeServerConstant.getBackupPathForTask(remergeServerTaskStep.getTaskId())).mkdirs();
                }
                ZipUtils.packDir(srcServerDir, new File(RemergeServerConstant.getBackupPathForTask(remergeServerTaskStep.getTaskId()), serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip"));
                boolean mv = srcServerDir.renameTo(new File(RemergeServerConstant.getBackupPathForTask(remergeServerTaskStep.getTaskId()), srcServerDir.getName()));
                if (!mv) {
                    throw new BaseException("11111", "备份原服务失败，无法移动源文件");
                }
            } else {
                Map<String, Object> resultChmodMap = new HashMap<>();
                resultChmodMap.put("srcPath", srcServerDir.getAbsolutePath());
                resultChmodMap.put("zipPath", "${monitor.home}/remergeServer/package/backup/" + serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
                resultChmodMap.put("targetPath", "${monitor.home}/remergeServer/package/backup");
                HttpClient.doPostSecurity("COPY_DIR", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), resultChmodMap);
            }
            // The message embeds the ServerInfo through its string form.
            msg = String.format("服务(%s)备份完成", serverInfo);
            logAndSendWs(this.targetPage, msg);

        }
    }

}
