package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Upgrade steps for a single-instance install: reinstall the E10 war and the front-end build on
 * each machine, and seed the service tables from serverinstall.json. Machines where
 * isMasterMonitor is true are handled with local file calls; all others go through RemoteFileUtil
 * by ip.
 */
public class InstallAloneService extends InstallBaseService {

    /**
     * Returns null when everything succeeded or there was nothing to do. Otherwise returns
     * failed(...) at the first error, and the remaining machines are not processed.
     */
    public JsonResponse increamentMicroServer(String taskId) {
        // 单体升级时，补充安装微服务
        if (onlySpecial(taskId)) {
            return null;
        }
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        // The E10 machines come from the last successful task, not from taskId.
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByTaskIdAndServerName(successTaskId, "E10");
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        for (Map<String, Object> map : mapList) {
            String id = (String) map.get("id");
            String machineId = (String) map.get("machine_id");
            if (checkSkip("install_micro", taskId, machineId)) {
                return null;
            }

            Map<String, Object> stopPar = new HashMap<>();
            stopPar.put("id", id);
            writeLog("停止E10服务");
            // The same id map is passed to startServer later, so the server that gets restarted is
            // the one stopped here.
            boolean stopped = ServerAction.getInstance().stopServer(stopPar);
            if (!stopped) {
                writeLog("停止E10服务失败");
                updateFailStep("install_micro", taskId, machineId);
                return failed("停止E10服务失败");
            } else {
                writeLog("E10服务停止完成：" + stopped);
            }
            // 备份ROOT目录
            writeLog("开始备份ROOT目录");
            String installPath = (String) map.get("install_path");
            // 先备份配置文件
            String backupXml = backupXml(installPath, taskId, machineId);
            String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
            // Example: installPath /opt/e10/tomcat gives /opt/e10/backup/<taskId>/ROOT.zip, a
            // sibling of the install directory keyed by task.
            String backupPath = new File(installPath).getParent() + File.separator + "backup"
                    + File.separator + taskId + File.separator + "ROOT.zip";
            String ip = (String) map.get("ip");
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            // A zip for this task means an earlier run already backed up ROOT. Zipping again would
            // overwrite it with whatever ROOT holds now, so ROOT is only cleared.
            if (RemoteFileUtil.exists(backupPath, ip)) {
                writeLog("同一个任务已备份过ROOT，无需备份，清理ROOT目录");
                if (masterMonitor) {
                    cn.hutool.core.io.FileUtil.del(rootPath);
                } else {
                    boolean deleteResult = RemoteFileUtil.deleteFile(rootPath, ip);
                    writeLog("ROOT清理结果：" + deleteResult);
                    if (!deleteResult) return failed("ROOT清理失败");
                }
                writeLog("ROOT清理完成");
            } else if (masterMonitor) {
                File file = new File(rootPath);
                if (file.exists()) {
                    try {
                        File parent = new File(backupPath).getParentFile();
                        // packDir writes into backup/<taskId>, which may not exist yet on a first
                        // run.
                        if (!parent.exists()) parent.mkdirs();
                        ZipUtils.packDir(file, new File(backupPath));
                        File zipFile = new File(backupPath);
                        // The presence of the zip is the only success test for the local backup.
                        if (!zipFile.exists()) return failed("备份ROOT失败");
                    } catch (Exception e) {
                        writeErrorLog("备份ROOT失败，原因：", e);
                        return failed("备份ROOT失败");
                    }
                    writeLog("备份ROOT目录完成");
                    // 清理ROOT目录
                    writeLog("开始清理ROOT目录");
                    // ROOT is deleted only after its zip exists, so the old contents can still be
                    // recovered.
                    boolean del = cn.hutool.core.io.FileUtil.del(new File(rootPath));
                    writeLog("清理ROOT目录结果：" + del);
                    if (!del) return failed("清理ROOT目录失败");
                    writeLog("清理ROOT目录完成");
                }
            } else {
                // 判断目录是否存在
                boolean exists = RemoteFileUtil.exists(rootPath, ip);
                if (exists) {
                    boolean zipResult = RemoteFileUtil.zipRemoteFile(machineId, rootPath, backupPath);
                    if (!zipResult) {
                        writeLog("备份ROOT失败，ip=" + ip + ",路径=" + rootPath);
                        updateFailStep("install_micro", taskId, machineId);
                        return failed("备份ROOT失败");
                    }
                    writeLog("备份ROOT目录完成");
                    // 清理ROOT目录
                    writeLog("开始清理ROOT目录");
                    boolean deleteResult = RemoteFileUtil.deleteFile(rootPath, ip);
                    if (!deleteResult) return failed("清理ROOT目录失败");
                    writeLog("ROOT清理结果：" + deleteResult);
                    writeLog("清理ROOT目录完成");
                }
            }
            // 解压war
            String warPath = InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" +
                    File.separator + "E10.war";
            LogUtil.writeLog("【补充安装】解压新的war,ip:" + ip);
            try {
                if (masterMonitor) {
                    ZipUtil.unzip(warPath, rootPath + File.separator);
                } else {
                    unzipPackageRemote(InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" +
                            File.separator, "E10.war", rootPath, machineId, machineId);
                }

                // 还原配置文件
                if (StringUtils.isNotBlank(backupXml)) {
                    // Runs after the unzip so the backed-up web.xml replaces the copy that came in
                    // the new war.
                    revertXml(backupXml, installPath, machineId, taskId);
                }
                // 解压完成
                LogUtil.writeLog("【补充安装】war文件解压完成,ip:" + ip);
            } catch (Exception e) {
                writeErrorLog("war包解压失败，原因：", e);
                updateFailStep("install_micro", taskId, machineId);
                return failed("war包解压失败");
            }

            // 启动服务
            writeLog("开始启动服务");
            boolean startResult = ServerAction.getInstance().startServer(stopPar);
            writeLog("启动服务完成：" + startResult);
            updateSuccessStep("install_micro", taskId, machineId);
        }
        return null;
    }

    /**
     * Copies the server-specific web.xml to backup/<taskId>/<name>. Returns that path, or "" if no
     * file applies, the copy fails or it throws.
     */
    public String backupXml(String installPath, String taskId, String machineId) {
        writeLog("开始备份web.xml文件");
        String webXml = getWebXmlName();
        if (StringUtils.isBlank(webXml)) {
            writeLog("不需要备份web.xml");
            return "";
        }
        String webXmlPath = installPath + "/webapps/ROOT/WEB-INF/" + webXml;
        String backupPath = new File(installPath).getParent() + File.separator + "backup"
                + File.separator + taskId + File.separator + webXml;
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        boolean copyResult = false;
        try {
            if (masterMonitor) {
                FileUtils.copyFile(new File(webXmlPath), new File(backupPath));
                copyResult = new File(backupPath).exists();
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                copyResult = RemoteFileUtil.copyFile(webXmlPath, backupPath, machineInfoById.getIp());
            }
        } catch (Exception e) {
            writeErrorLog("复制文件失败，原因：", e);
            return "";
        }
        writeLog("备份web.xml结果：" + copyResult);
        if (!copyResult)
            backupPath = "";
        return backupPath;
    }

    /**
     * Returns true without copying when no server-specific web.xml applies.
     */
    public boolean revertXml(String xmlPath, String installPath, String machineId, String taskId) {
        writeLog("开始还原web.xml文件");
        String webXml = getWebXmlName();
        if (StringUtils.isBlank(webXml)) {
            writeLog("不需要还原web.xml");
            return true;
        }
        String webXmlPath = installPath + "/webapps/ROOT/WEB-INF/" + webXml;
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        boolean copyResult = false;
        try {
            if (masterMonitor) {
                FileUtils.copyFile(new File(xmlPath), new File(webXmlPath));
                copyResult = new File(webXmlPath).exists();
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                copyResult = RemoteFileUtil.copyFile(xmlPath, webXmlPath, machineInfoById.getIp());
            }
        } catch (Exception e) {
            writeErrorLog("还原文件失败，原因：", e);
            return false;
        }
        writeLog("还原web.xml结果：" + copyResult);
        return copyResult;
    }

    /**
     * Returns "" when neither server type is configured. If both checks are true, the apusic name
     * wins because it is checked second.
     */
    public String getWebXmlName() {
        String xml = "";
        if (PlatformConfigHelper.isServicesBes()) {
            xml = "bes-web.xml";
        }
        if (PlatformConfigHelper.isServicesAasV10()) {
            xml = "apusic-web.xml";
        }
        return xml;
    }

    /**
     * Returns null on success or when there is nothing to install, and failed(...) on a local
     * backup error. Machines already marked by checkSkip are passed over.
     */
    public JsonResponse incrementFront(String taskId) {
        // 单体升级时，补充安装前端资源
        if (onlySpecial(taskId)) {
            return null;
        }
        writeLog("【补充安装】开始安装前端");
        String buildPath = InstallConstant.ECOLOGY_PROJECT + File.separator + "build_add.zip";
        File file = new File(buildPath);
        // When build_add.zip is absent there are no new front-end files to install.
        if (!file.exists()) {
            LogUtil.writeLog("【补充安装】没有新增的前端文件，无需补充安装前端");
            return null;
        }
        List<Map<String, Object>> maps = ServerMachineManager.getInstance().getInstalledByServerName("e10-front");
        if (ObjectUtils.isEmpty(maps)) {
            return null;
        }
        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String ip = (String) map.get("ip");
            if (checkSkip("install_front", taskId, machineId)) {
                continue;
            }
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                // 备份build文件
                String source = installPath + File.separator + "nginx" + File.separator + "build";
                String backup = source + ".bak";
                File sourceFile = new File(source);
                File backupFile = new File(backup);
                try {
                    // A leftover build.bak is removed first because copyDirectory merges into an
                    // existing target. That would mix an older backup with the current build.
                    if (sourceFile.exists() && backupFile.exists()) {
                        cn.hutool.core.io.FileUtil.del(backup);
                    }
                    LogUtil.writeLog("【补充安装】开始备份之前的build文件,ip:" + ip);
                    // If nginx/build is missing, copyDirectory throws, and the step is marked
                    // failed.
                    FileUtils.copyDirectory(sourceFile, backupFile);
                    LogUtil.writeLog("【补充安装】build文件备份完成,ip:" + ip);

                } catch (IOException e) {
                    LogUtil.writeErrorLog("【补充安装】备份前端文件失败,ip:" + ip + "，原因：", e);
                    updateFailStep("install_front", taskId, machineId);
                    return failed("【补充安装】备份前端文件失败");
                }

                // 解压新的build包
                LogUtil.writeLog("【补充安装】解压新的build文件,ip:" + ip);
                // The build directory is not cleared first, so files absent from build_add.zip
                // stay in place.
                cn.hutool.core.util.ZipUtil.unzip(buildPath, installPath + File.separator + "nginx" + File.separator,
                        Charset.forName("utf-8"));
                LogUtil.writeLog("【补充安装】build文件解压完成,ip:" + ip);
            } else {
                // 备份build文件
                String source = installPath + File.separator + "nginx" + File.separator + "build";
                String backup = source + ".bak";
                boolean sourceExists = RemoteFileUtil.exists(source, ip);
                boolean backipExists = RemoteFileUtil.exists(backup, ip);
                if (sourceExists && backipExists) RemoteFileUtil.deleteFile(backup, ip);
                LogUtil.writeLog("【补充安装】开始备份之前的build文件,ip:"+ip);
                RemoteFileUtil.copyDirectory(source, backup, ip);
                LogUtil.writeLog("【补充安装】build文件备份完成,ip:"+ip);
                // 解压新的build包
                LogUtil.writeLog("【补充安装】解压新的build文件,ip:"+ip);
                unzipPackageRemote(InstallConstant.ECOLOGY_PROJECT + File.separator, "build_add.zip",
                        installPath + File.separator + "nginx", machineId, machineId);
                LogUtil.writeLog("【补充安装】build文件备份完成,ip:"+ip);
                // 删除压缩包
                RemoteFileUtil.deleteFile(getPackagePath(machineId) + "build_add.zip", ip);
            }
            updateSuccessStep("install_front", taskId, machineId);
        }
        writeLog("【补充安装】前端安装完成");
        return null;
    }

    /**
     * 单体升级插入基础数据逻辑
     */
    public boolean insertAloneAddServiceInfo(String sourceEcologyPath) {
        try {
            String filePath = sourceEcologyPath + "/public/install/serverinstall.json";
            if (!new File(filePath).exists()) {
                LogUtil.writeLog(filePath + ":不存在，无法解析插入基础数据");
                return false;
            }
            Map<String, ServerRelation> map = InstallUtil.parseServer(filePath);
            if (map == null || map.size() == 0) {
                LogUtil.writeLog(filePath + ":内容为空");
                return false;
            }
            LogUtil.writeLog("【单体升级插入基础数据】：插入基础数据开始");
            Set<String> keySet = map.keySet();
            int index = 0;
            // For each service, old rows are tombstoned before inserting, so a rerun does not
            // leave duplicate live rows.
            for (String key : keySet) {
                ServerRelation sr = map.get(key);
                LogUtil.writeLog("【第(" + (++index) + ")个服务：" + key + "】");

                MicroServerManager.getInstance().tombstoneMicroServerByName(key);
                // Wraps the single service in a one-element list for the batch call.
                boolean saved = MicroServerManager.getInstance().saveMicroServerBatch(new ArrayList<ServerRelation>() {
                    {
                        add(sr);
                    }
                });

                LogUtil.writeLog("========单体升级插入基础数据(1/3)：insert into micro_server   [ " + key + " ]：" + saved);
                if (!saved) return false;
                // The lookup runs for each service, so every service gets the task id current at
                // that moment.
                String taskId = MicroServerManager.getInstance().selectAloneTaskIdForUp();
                List<String> mainDBName = sr.getMainDBName();
                // Only an exact first entry "eteams" gives "eteams". For example, ["eteams_x"]
                // gives "ecology". An empty list throws here, and the catch then returns false.
                String dbname = "eteams".equals(sr.getMainDBName().get(0)) ? "eteams" : "ecology";
                // A server_install row is reused when it already exists for this server and task.
                if (!MicroServerManager.getInstance().HashAddServerInstallInfo(sr.getServerName(), taskId)) {
                    // Dashes are stripped, giving a 32-character hex id.
                    String id = UUID.randomUUID().toString().replace("-", "");
                    saved = MicroServerManager.getInstance().saveAddServerInstallInfo(id, sr.getServerName(), taskId);
                    LogUtil.writeLog("========单体升级插入基础数据(2/3)：insert into server_install [ " + key + " ]：" + saved);
                    if (!saved) return false;
                } else {
                    LogUtil.writeLog("========单体升级插入基础数据(2/3)：insert into server_install [ " + key + " ]：记录已存在不执行插入动作");
                }

                // Tombstoning is scoped to this task, so merge_module rows of other tasks are
                // kept.
                MicroServerManager.getInstance().tombstoneMergeModuleByNameAndTaskId(key, taskId);
                saved = MicroServerManager.getInstance().saveAddMergeModule(taskId, sr.getModuleName(), key, dbname, mainDBName.get(0));
                LogUtil.writeLog("========单体升级插入基础数据(3/3)：insert into merge_module   [ " + key + " ]：" + saved);
                if (!saved) return false;
            }
            LogUtil.writeLog("【单体升级插入基础数据】：插入基础数据完成");
            return true;
        } catch (Exception e) {
            LogUtil.writeErrorLog("【单体升级插入基础数据】：开始插入基础数据异常：", e);
            return false;
        }
    }


}
