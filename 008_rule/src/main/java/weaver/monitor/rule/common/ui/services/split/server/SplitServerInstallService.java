/*
 * Drives the install stage of a server-split task. It lists the task's machines from the
 * server_machine table and runs the new-service install. updateJars puts back the higher jar
 * versions the pre-split service had on each new micro service. It also posts the chosen services,
 * merge modules and name checks to the highest-priority UI rule's custom endpoints. The instance
 * is a lazily created singleton, while updateJars is static and works only through other
 * singletons and the task passed in.
 */
package weaver.monitor.rule.common.ui.services.split.server;

import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.split.common.SplitServerHelper;
import weaver.monitor.rule.common.util.JarUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;

public class SplitServerInstallService extends SplitService {

    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);
    private SplitServerHelper splitServerHelper = SplitServerHelper.getInstance();
    /**
     * Looked up from the Spring context when the singleton is constructed, so the context must be
     * ready before the first getInstance call.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private SplitServerInstallService() {
    }

    public Object perSplitCheck() {
        return null;
    }

    /**
     * 单例持有类
     */
    private static class SplitServerServiceHolder {
        private static final SplitServerInstallService SPLITSERVERSERVICE = new SplitServerInstallService();
    }

    /**
     * 获取单例
     */
    public static SplitServerInstallService getInstance() {
        return SplitServerServiceHolder.SPLITSERVERSERVICE;
    }

    /***
     * 获取机器idList
     */
    public List<String> getMachineIds(String taskId) {
        // Grouping by machine_id returns each machine once even when several services of the task
        // are placed on it.
        return jdbcTemplate.queryForList("select machine_id from server_machine where task_id=? group by machine_id", String.class, taskId);
    }

    /***
     * 自动安装
     * @param splitServerTask
     */
    public Object autoInstall(SplitServerTaskStep splitServerTask) throws Exception {
        logger.info("【拆分】【拆分安装】开始拆分安装新服务，日志输出在安装日志install.log");
        // The response of the install is returned unchanged; the following profile step only logs
        // the target config path.
        JsonResponse rs = new InstallMicroService().splitInstall(splitServerTask.getTaskId());
        logger.info("【拆分】【拆分安装】安装新服务完成");
        batchProcessingProfiles(splitServerTask);
        logger.info("【拆分】【拆分安装】更新配置完成");
        return rs;
    }

    /**
     * 更新jar包
     *
     * @param splitServerTask
     */
    public static void updateJars(SplitServerTaskStep splitServerTask) {
        // Walks each pre-split service together with the child micro services it is split into.
        for (MergeServerVO mergeServerVO : SplitServerHelper.getInstance().getBeforeSplitServerAndInclude(splitServerTask, null)) {
            List<String> beforeMicroServers = mergeServerVO.getChildServer().stream().map(MergeServerVO::getServerName).collect(Collectors.toList());
            // The task's new service placements; each one is matched against the child names of
            // the current pre-split service.
            List<ServerMachine> serverMachines = MicroServerManager.getInstance().queryAllServerByTaskId(splitServerTask.getTaskId());
            for (ServerMachine afterServerMachine : serverMachines) {
                //当前微服务不属于老服务细分内容
                if (!beforeMicroServers.contains(afterServerMachine.getServerName())) {
                    continue;
                }
                // Every running instance of the pre-split service; one of them is chosen as the
                // source of the old jars.
                List<ServerInfo> beforeServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(mergeServerVO.getServerName());
                //查看是否存在老服务同一主机节点
                List<ServerInfo> localServerInfos = beforeServerInfos.stream().filter(serverInfo -> {
                    return serverInfo.getMachineInfo().getId().equals(afterServerMachine.getMachineId());
                }).collect(Collectors.toList());
                List<ServerInfo> masterServerInfos = beforeServerInfos.stream().filter(serverInfo -> {
                    return MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                }).collect(Collectors.toList());
                ServerInfo beforeServerInfo;
                boolean beforeInLocal = false;
                // Source preference: an old instance on the same machine as the new service, then
                // one on the master monitor, then the first listed. An empty candidate list makes
                // get(0) throw.
                if (localServerInfos.size() > 0) {
                    beforeServerInfo = localServerInfos.get(0);
                    beforeInLocal = true;
                } else if (masterServerInfos.size() > 0) {
                    beforeServerInfo = masterServerInfos.get(0);
                } else {
                    beforeServerInfo = beforeServerInfos.get(0);
                }

                //找出拆分前微服务的jar包名
                File beforeLibPath = new File(beforeServerInfo.getServerDir(), "/webapps/ROOT/WEB-INF/lib/");
                // A null listing means the old lib directory could not be read, and the whole
                // update stops with a 500 BaseException.
                List<String> oldJarNames = RemoteFileUtil.fileList(beforeLibPath.getAbsolutePath(), beforeServerInfo.getMachineInfo().getId());
                if (null == oldJarNames) {
                    throw new BaseException("500", beforeServerInfo.getServerDir() + "拆分前服务路径异常");
                }
                // 找出拆分后微服务的jar包名
                MachineInfo afterMachine = MachineInfoManager.getInstance().getMachineInfoById(afterServerMachine.getMachineId());
                File libPath = new File(afterServerMachine.getInstallPath(), "/webapps/ROOT/WEB-INF/lib/");
                List<File> listFiles;
                // On the master monitor the new lib directory is listed from the local file
                // system; on other machines it is listed remotely and the names are wrapped as
                // File objects under libPath, used only for names and paths.
                if (MachineInfoManager.getInstance().isMasterMonitor(afterServerMachine.getMachineId())) {
                    if (libPath.exists() && libPath.isDirectory() && libPath.listFiles() != null) {
                        listFiles = new ArrayList<>(Arrays.asList(libPath.listFiles()));
                    } else {
                        throw new BaseException("500", afterServerMachine.getInstallPath() + "服务路径异常");
                    }
                } else {
                    List<String> fileNames = RemoteFileUtil.fileList(libPath.getAbsolutePath(), afterMachine.getId());
                    if (null == fileNames) {
                        throw new BaseException("500", afterServerMachine.getInstallPath() + "服务路径异常");
                    }
                    listFiles = fileNames.stream().map(fileName -> new File(libPath, fileName)).collect(Collectors.toList());
                }

                // Compares every new jar with every old jar of the same SDK. When the old version
                // is higher and its exact file name is not already in the new lib, the lower new
                // jar is deleted and the old one brought in. Example: old foo-1.2.jar against new
                // foo-1.1.jar compares greater than 0, so foo-1.1.jar is removed and foo-1.2.jar
                // is copied.
                for (File jar : listFiles) {
                    for (String oldJarName : oldJarNames) {
                        if (JarUtils.isSameSdk(oldJarName, jar.getName())) {
                            if (VersionComparator.INSTANCE.compare(oldJarName, jar.getName()) > 0) {
                                if (!listFiles.stream().map(File::getName).collect(Collectors.toList()).contains(oldJarName)) {
                                    //copy
                                    boolean delStatus = RemoteFileUtil.deleteFileByMId(jar.getAbsolutePath(), afterServerMachine.getMachineId());
                                    logger.info("替换高版本，删除低版本jar{},结果{}", new Object[]{afterServerMachine.getMachineId() + "---" + jar.getAbsolutePath(), delStatus});
                                    // The old jar reaches the new lib in one of three ways. When
                                    // both services share a machine, it is copied on that machine,
                                    // remotely unless it is the master. When the old service is on
                                    // the master, the file is pushed to the new machine. Otherwise
                                    // it is first downloaded from the old machine into a task temp
                                    // folder, then pushed.
                                    if (beforeInLocal) {
                                        Object status = null;
                                        if (!MachineInfoManager.getInstance().isMasterMonitor(afterServerMachine.getMachineId())) {
                                            status = RemoteFileUtil.copyFile(new File(beforeLibPath.getAbsolutePath(), oldJarName).getAbsolutePath(), new File(libPath.getAbsolutePath(), oldJarName).getAbsolutePath(), afterMachine.getIp());
                                        } else {
                                            status = FileUtil.copy(new File(beforeLibPath.getAbsolutePath(), oldJarName), libPath, true);
                                        }
                                        logger.info("旧服务在同一服务器,拷贝{},结果{}", new Object[]{new File(beforeLibPath.getAbsolutePath(), oldJarName).getAbsolutePath(), status});
                                    } else {
                                        if (MachineInfoManager.getInstance().isMasterMonitor(beforeServerInfo.getMachineInfo().getId())) {
                                            List<String> files = new ArrayList<>();
                                            files.add(new File(beforeLibPath.getAbsolutePath(), oldJarName).getAbsolutePath());
                                            String s = HttpClient.postUpdateSecurity(afterMachine.getIp(), false, libPath.getAbsolutePath(), files);
                                            logger.info("旧服务在主节点,发送包{},结果{}", new Object[]{new File(beforeLibPath.getAbsolutePath(), oldJarName).getAbsolutePath(), s});
                                        } else {
                                            // The temp location is per task and per old server
                                            // name, so downloads from different tasks or services
                                            // do not overwrite each other.
                                            String targetPath = new File(SplitServerConstant.getServerTmpPathForTask(splitServerTask.getTaskId(), beforeServerInfo.getServerName()), oldJarName).getAbsolutePath();
                                            boolean downloadStatus = HttpClient.postDownLoadSecurity(beforeServerInfo.getMachineInfo().getIp(), new File(beforeLibPath.getAbsolutePath(), oldJarName).getAbsolutePath(), targetPath, 1800000, 5000);
                                            logger.info("旧服务在代理节点,下载包{},结果{}", new Object[]{new File(beforeLibPath.getAbsolutePath(), oldJarName).getAbsolutePath(), downloadStatus});
                                            List<String> files = new ArrayList<>();
                                            files.add(targetPath);
                                            String s = HttpClient.postUpdateSecurity(afterMachine.getIp(), false, libPath.getAbsolutePath(), files);
                                            logger.info("旧服务在代理节点,发送包{},结果{}", new Object[]{targetPath, s});
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 输出拆分任务目标配置文件路径
     *
     * @param splitServerTask
     */
    private void batchProcessingProfiles(SplitServerTaskStep splitServerTask) {
        // The target config directory is built from the Nacos file path, the task id and a target
        // folder, and is only logged here.
        File targetConfigDir = new File(InstallConstant.NACOS_FILE_PATH + splitServerTask.getTaskId() + File.separator + "target" + File.separator);
        logger.info("配置文件路径：{}", new Object[]{targetConfigDir.getAbsolutePath()});
    }
    // 保存服务名称，保存include模块


    public Object saveServerAndInclude(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTask, List<MergeServerVO> servers, List<MergeServerVO> mergeServerVOS) throws Exception {
        // Both the selected services and the merge modules are trimmed against the pre-split list
        // via removeExtraItems before anything is sent.
        List<MergeServerVO> beforeMss = splitServerHelper.getBeforeSplitServerAndInclude(splitServerTask, null);
        servers = splitServerHelper.removeExtraItems(servers, beforeMss);
        mergeServerVOS = splitServerHelper.removeExtraItems(mergeServerVOS, beforeMss);
        // 自定义请求
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        // Flattens the selection to micro service names: a service with children contributes the
        // children's names, otherwise its own name, e.g. A[x, y] and B give [x, y, B].
        List<String> serverList = new ArrayList<>();
        for (MergeServerVO mergeServerVO : servers) {
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergerServer : mergeServerVO.getChildServer()) {
                    serverList.add(childMergerServer.getServerName());
                }
            } else {
                serverList.add(mergeServerVO.getServerName());
            }
        }
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("serverList", serverList);
        requestBody.put("taskId", splitServerTask.getTaskId());
        // The rule's reply must carry data equal to true; anything else, including a missing
        // value, aborts with error 80030 and the full reply text.
        JSONObject serverSelectObj = (JSONObject) JSON.toJSON(uiRule.customPost("server_select.json", request, response, requestBody));

        if (!Boolean.TRUE.equals(serverSelectObj.getBoolean("data"))) {
            throw new BaseException("80030", "拆分服务错误，选择安装服务错误:" + serverSelectObj.toString());
        }

        List<JSONObject> rs = new ArrayList<>();
        // Sends one save_merge_info.json request per merge module, each holding a single-entry
        // mergeServiceList whose module, module_name and server_desc all use the module's server
        // name.
        for (MergeServerVO mergeServerVO : mergeServerVOS) {
            List<Map<String, Object>> mergeServiceList = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            List<String> child = new ArrayList<>();
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergerServer : mergeServerVO.getChildServer()) {
                    child.add(childMergerServer.getServerName());
                }
            } else {
                child.add(mergeServerVO.getServerName());
            }
            map.put("module", mergeServerVO.getServerName());
            map.put("module_name", mergeServerVO.getServerName());
            map.put("server_desc", mergeServerVO.getServerName());
            map.put("services", child);
            mergeServiceList.add(map);
            // The install task id is set to the split task id, so the install side records its
            // work under the same task.
            splitServerTask.setInstallTaskId(splitServerTask.getTaskId());
            Map<String, Object> rq = new HashMap<>();
            rq.put("taskId", splitServerTask.getInstallTaskId());
            rq.put("mergeServiceList", mergeServiceList);
            JSONObject installObj = (JSONObject) JSON.toJSON(uiRule.customPost("save_merge_info.json", request, response, rq));
            rs.add(installObj);
        }
        // The trimmed selection is stored as JSON under split.server.setting.<taskId> only after
        // all module requests have been sent.
        SplitConfigManager.setProp("split.server.setting." + splitServerTask.getTaskId(), JSON.toJSONString(servers));
        // One reply per merge module, in the order the modules were given.
        return rs;
    }


    /***
     * 验证服务名
     * @param splitServerTaskStep
     * @param serverName
     * @return
     * @throws Exception
     */
    public Object verifyServerName(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTaskStep, String serverName) throws Exception {
        // Sends the candidate name as module_name, server_name and server_desc together with
        // isEteams set to 1.
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("taskId", splitServerTaskStep.getTaskId());
        requestBody.put("module_name", serverName);
        requestBody.put("server_name", serverName);
        requestBody.put("server_desc", serverName);
        requestBody.put("isEteams", 1);
        JSONObject verifyObj = (JSONObject) JSON.toJSON(uiRule.customPost("verify_server_name.json", request, response, requestBody));
        // Only a null reply is treated as failure here; any other reply is returned to the caller
        // without checking its contents.
        if (verifyObj == null) {
            throw new BaseException("80019", "验证服务名错误:" + serverName);
        }
        return verifyObj;
    }
}
