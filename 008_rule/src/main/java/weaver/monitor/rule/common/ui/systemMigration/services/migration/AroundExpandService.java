/*
 * Adds machines to a containerised peripheral service (elasticsearch, rabbitmq, mongodb or redis)
 * and repoints the application configuration at every node of that service. expand drives a fixed
 * sequence of steps: memory check, optional mongodb dump, new status-0 machine rows, wipe and
 * reinstall of all status-0 nodes, mongodb restore, then download, rewrite and push of the nacos
 * or standalone config files and of the weaver-im property files. The download steps fill local
 * folders under EXPAND_PATH that the rewrite and push steps read back, so they must run in that
 * order. Progress goes through wsUtils, which only expand creates, so sendWsMsg needs expand to
 * have set it first.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import cn.hutool.json.JSONUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.vo.AroundExtendWsUtils;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.vo.NotInstallMachineInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/**
 * Holds per-run websocket state, so one instance serves one expansion at a time; the host-key
 * table is rebuilt by each new instance.
 */
public class AroundExpandService {
    /**
     * Created by expand from its targetPage; every sendWsMsg call of that run reports to this
     * page.
     */
    private AroundExtendWsUtils wsUtils;


    /**
     * Local working root; the nacos and weaver-im subfolders under it hold the downloaded config
     * files, and an earlier copy is renamed with a yyyyMMddHHmmss suffix before each new download.
     */
    public static final String EXPAND_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "expand" + File.separator;

    public static final String[] EXTENDIBLE_SERVERNAME_LIST = new String[]{"elasticsearch", "rabbitmq", "mongodb", "redis"};

    /**
     * Maps a service name to the property keys whose values list that service's hosts; only these
     * keys are rewritten, and a name that is not in the map gets null from get.
     */
    HashMap<String, List<String>> aroundKeyMap = new HashMap<>();

    /**
     * Each entry uses an anonymous ArrayList subclass whose initializer block adds the keys, so
     * the lists are filled once per instance.
     */
    public AroundExpandService() {
        aroundKeyMap.put("elasticsearch", new ArrayList<String>() {
            {
                add("weaver.common.esearch.client.elasticsearch.hosts");
                add("spring.elasticsearch.rest.uris");
            }
        });
        aroundKeyMap.put("mongodb", new ArrayList<String>() {
            {
                add("weaver.im.mongodb.ip");
                add("weaver.im.mongodb.addrs");
            }
        });
        aroundKeyMap.put("redis", new ArrayList<String>() {
            {
                add("weaver.cache.layering-cache.redis.host");
                add("cas.ticket.registry.redis.host");
                add("weaver.dbproxy.redis.ip");
                add("weaver.state.redis.addr");
                add("weaver.hook.redis.addr");
            }
        });
        aroundKeyMap.put("rabbitmq", new ArrayList<String>() {
            {
                add("spring.rabbitmq.host");
                add("weaver.rabbitmq.host");
            }
        });
    }

    /**
     * Reads aroundContainer from the install config file and allows only the exact string "1"; any
     * other value, or none, gives a 500 BaseException.
     */
    public String[] getExtendibleServerNameList() {
        String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
        if (!"1".equals(aroundContainer)) {
            throw new BaseException(500, "仅支持周边容器化环境");
        }
        // Returns the static array itself, so a caller that changes an element changes it for
        // every later caller.
        return EXTENDIBLE_SERVERNAME_LIST;
    }

    /**
     * Lists machines that could take a new node of serverName: all known machines minus those that
     * already have an enabled around_server row for it. Example: machines A, B, C with redis on A
     * gives B and C.
     */
    public ArrayList<NotInstallMachineInfo> getMachineInfoListByServerName(String serverName) {
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();
        // 过滤当前机器节点
        serverMachineList = serverMachineList.stream().filter(s -> s.getServerType().equals("around_server")).filter(s -> s.getServerName().equals(serverName)).filter(s -> s.getEnable().equals(1)).collect(Collectors.toList());
        // Without at least one existing enabled node there is nothing to expand from, so this
        // throws rather than returning an empty list.
        if (CollectionUtils.isEmpty(serverMachineList)) {
            throw new BaseException(500, "未找到" + serverName + "服务");
        }
        //已安装此服务的机器id列表
        List<String> hasInstallMachineIdList = serverMachineList.stream().map(ServerMachine::getMachineId).collect(Collectors.toList());
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        //过滤可用服务器中，已经有此服务的机器节点
        List<MachineInfo> notInstallMachineInfoList = machineInfos.stream().filter(s -> !hasInstallMachineIdList.contains(s.getId())).collect(Collectors.toList());

        // Elasticsearch can also run as an E10_ELK cluster; machines with an enabled E10_ELK
        // elasticsearch row are dropped too, so one machine never gets both.
        if ("elasticsearch".equals(serverName)) {
            //elasticSearch 中，仅过滤单节点和Es集群在用机器
            List<String> collect = ServerMachineManager.getInstance().getAllInUse().stream().filter(s -> s.getServerType().equals("E10_ELK")).filter(s -> s.getServerName().equals("elasticsearch")).filter(s -> s.getEnable().equals(1)).map(ServerMachine::getMachineId).collect(Collectors.toList());
            notInstallMachineInfoList = notInstallMachineInfoList.stream().filter(s -> !collect.contains(s.getId())).collect(Collectors.toList());
        }
        // Copies only id, ip and machine name into the view objects returned to the caller.
        ArrayList<NotInstallMachineInfo> notInstallMachineInfos = new ArrayList<>();
        for (MachineInfo machineInfo : notInstallMachineInfoList) {
            NotInstallMachineInfo notInstallMachineInfo = new NotInstallMachineInfo();
            notInstallMachineInfo.setMachineId(machineInfo.getId());
            notInstallMachineInfo.setIp(machineInfo.getIp());
            notInstallMachineInfo.setMachineName(machineInfo.getMachineName());
            notInstallMachineInfos.add(notInstallMachineInfo);
        }
        return notInstallMachineInfos;
    }

    /**
     * Type 0 is the normal message type; type 1 is used only by expand's exception handler.
     */
    public void sendWsMsg(String msg) {
        sendWsMsg(msg, 0);
    }

    public void sendWsMsg(String msg, int type) {
        // Each message goes to the "expand" log before the websocket, so the log keeps the
        // progress even if the page does not.
        LogUtil.writeLog("expand", "", msg);
        wsUtils.sendWsMessage(msg, type);
    }

    /**
     * 扩容节点
     */
    public boolean expand(String serverName, List<String> machineIds, String targetPage) {
        // The memory check and the blank-page check run before wsUtils exists; both throw
        // BaseException to the caller instead of reporting over the websocket, and checkMem is
        // outside the try block.
        checkMem(serverName, machineIds);
        if (StringUtils.isBlank(targetPage)) {
            throw new BaseException(500, "无法获取消息page");
        }
        // A fresh wsUtils per run replaces any earlier one held by this instance.
        wsUtils = new AroundExtendWsUtils(targetPage);
        //根据machineId 获取ip
        List<String> ips = machineIds.stream().map(s -> MachineInfoManager.getInstance().getMachineInfoById(s).getIp()).collect(Collectors.toList());

        // 1. 数据备份
        try {
            // Each step returns a Boolean and the first false sends its failure text and ends the
            // run with false; earlier steps are not undone, so a failure after install leaves the
            // new nodes installed but the configuration unchanged.
            Boolean succ = dumpData(serverName);
            if (!succ) {
                sendWsMsg("数据备份下载失败");
                return false;
            }
            sendWsMsg("数据备份下载成功");
            // 2. 插入数据库
            succ = insertExpandInfo(serverName, ips);
            // expandInstall below installs every status-0 row, so this step must finish first.
            if (!succ) {
                sendWsMsg("插入数据失败");
                return false;
            }
            sendWsMsg("插入数据成功");
            //3. 节点安装
            succ = expandInstall(serverName);
            if (!succ) {
                sendWsMsg("安装失败");
                return false;
            }
            sendWsMsg("安装成功");

            // 4. 数据导入
            succ = loadData(serverName);
            // Only mongodb needs a restore; the dump taken above is loaded into the newly
            // installed containers.
            if (!succ) {
                sendWsMsg("数据导入失败");
                return false;
            }
            sendWsMsg("数据导入成功");

            // 5. 备份nacos数据
            succ = downloadNacosProperties();
            // expandNacosProperties rewrites the files this step stores locally, so the download
            // has to come first.
            if (!succ) {
                sendWsMsg("下载nacos数据失败");
                return false;
            }
            sendWsMsg("下载nacos数据成功");
            // 6. 更新nacos数据
            succ = expandNacosProperties(serverName);
            if (!succ) {
                sendWsMsg("更新nacos数据失败");
                return false;
            }
            sendWsMsg("更新nacos数据成功");

            // 7. 备份im数据
            succ = downloadImProperties();
            if (!succ) {
                sendWsMsg("下载im数据失败");
                return false;
            }
            sendWsMsg("下载im数据成功");
            // 8. 更新im配置
            succ = expandImProperties(serverName);
            if (!succ) {
                sendWsMsg("更新im配置数据失败");
                return false;
            }
            sendWsMsg("更新im配置数据成功");

            // 9. 发送im配置数据
            succ = pushImProperties();
            if (!succ) {
                sendWsMsg("发送im配置数据失败");
                return false;
            }
            sendWsMsg("发送im配置数据成功");
            return true;
        } catch (Exception e) {
            // Any exception from the steps sends type 1 and writes the full exception text to the
            // log; the run then returns false.
            sendWsMsg("扩周边节点异常", 1);
            LogUtil.writeLog("expand", "", "扩节点异常:" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * Returns true or throws; it never returns false. A reference row for serverName supplies the
     * taskId that InstallAloneService.getMem uses to size one node.
     */
    public boolean checkMem(String serverName, List<String> machineIds) {
        List<ServerMachine> serverMachineList = null;
        // Tries status 4, then 0, then 5 and stops at the first status with rows, so a row with
        // status 4 takes precedence over the others.
        for (Integer integer : Arrays.asList(4, 0, 5)) {
            serverMachineList = ServerMachineManager.getInstance().getServerMachineByTypeAndServerNameAndStatus("around_server", serverName, integer);
            if (!CollectionUtils.isEmpty(serverMachineList)) {
                break;
            }
        }
        if (CollectionUtils.isEmpty(serverMachineList)) {
            throw new BaseException(500, "未查询到有当前服务" + serverName);
        }
        String taskId = serverMachineList.get(0).getTaskId();
        // 查询当前服务所需内存
        Integer needMem = new InstallAloneService().getMem(serverName, taskId);
        for (String machineId : machineIds) {
            // Each chosen machine must have at least needMem free; both values are divided by 1024
            // and shown as G in the message, so they are compared in the same unit. Example:
            // needMem 8192 and freeMem 6144 throw with "8G" and "6G".
            Long freeMem = LinuxOP.getFreeMemByMachineId(machineId);
            if (freeMem < needMem) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                // Integer division truncates the shown figures, so 1536 appears as 1G.
                throw new BaseException(500, String.format("内存不足,所需内存为%sG,所选服务器[" + machineInfo.getMachineName() + "]可用内存为%sG,请重新选择服务器", needMem / 1024, freeMem / 1024));
            }
        }
        return true;
    }

    /**
     * Only mongodb has data to dump; every other service returns true without doing anything.
     */
    public Boolean dumpData(String serverName) {
        boolean succ = true;
        if ("mongodb".equals(serverName)) {
            //执行备份数据
            succ = new MongoService().containerMongoDump("");
            sendWsMsg("mongodb数据下载结果:" + succ);
        }
        return succ;
    }

    /**
     * Mirrors dumpData: only mongodb restores, and other services count as success.
     */
    public Boolean loadData(String serverName) {
        boolean succ = true;
        if ("mongodb".equals(serverName)) {
            //执行导入数据
            succ = new MongoService().containerMongoRestore("", "");
            sendWsMsg("mongodb数据导入结果:" + succ);
        }
        return succ;
    }

    /**
     * Writes one row per new ip, using an existing row of serverName as the template so task,
     * install path and port carry over.
     */
    public Boolean insertExpandInfo(String serverName, List<String> ips) {
        // Every around_server row of serverName is set to status 0 first, so the existing nodes
        // and the new rows all end up in the set that expandInstall reinstalls.
        ServerMachineManager.getInstance().updateStatusByServerTypeAndServerName("around_server", serverName, 0);
        List<ServerMachine> serverMachineByTypeAndServerName = ServerMachineManager.getInstance().getServerMachineByTypeAndServerNameAndStatus("around_server", serverName, 0);
        if (CollectionUtils.isEmpty(serverMachineByTypeAndServerName) && CollectionUtils.isEmpty(serverMachineByTypeAndServerName)) {
            sendWsMsg("周边扩节点未查询到" + serverName + "相关信息");
            return false;
        }
        // The same template object is changed and saved again for each ip; only machine id,
        // status, enable and id differ between saves.
        ServerMachine serverMachine = serverMachineByTypeAndServerName.get(0);
        //遍历所有ip，并插入数据库 status =0 就是未安装
        for (String ip : ips) {
            // Re-read on each pass so an ip saved earlier in this loop, or in an earlier run, is
            // reported and skipped, which lets a repeated expand reuse the rows it already wrote.
            List<ServerMachine> serverMachineByTypeAndServerNameAndStatus = ServerMachineManager.getInstance().getServerMachineByTypeAndServerNameAndStatus("around_server", serverName, 0);
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            if (serverMachineByTypeAndServerNameAndStatus.stream().anyMatch(s -> s.getMachineId().equals(machineInfo.getId()))) {
                sendWsMsg(ip + "已插入成功过");
                continue;
            }
            if (ObjectUtils.isEmpty(machineInfo)) {
                sendWsMsg("周边扩节点未查询到" + ip + "相关信息");
                return false;
            }
            serverMachine.setMachineId(machineInfo.getId());
            serverMachine.setStatus(0);
            // New rows start disabled; getMachineInfoListByServerName counts only enabled rows, so
            // these machines still appear there as candidates.
            serverMachine.setEnable(0);
            // A random UUID with its dashes removed gives a 32-character id for the new row.
            serverMachine.setId(UUID.randomUUID().toString().replace("-", ""));
            boolean succ = ServerMachineManager.getInstance().saveServerMachine(serverMachine);
            if (!succ) {
                sendWsMsg("保存信息失败" + ip);
                return false;
            }
        }
        return true;
    }


    /**
     * Reinstalls the whole service: every status-0 node is stopped and emptied, then one container
     * install runs for the taskId of the first row.
     */
    public Boolean expandInstall(String serverName) {
        //拿到要安装的所有节点
        List<ServerMachine> serverMachineByTypeAndServerName = ServerMachineManager.getInstance().getServerMachineByTypeAndServerNameAndStatus("around_server", serverName, 0);
        ServerMachine serverMachine = serverMachineByTypeAndServerName.get(0);
        String machineId = serverMachine.getMachineId();
        String taskId = serverMachine.getTaskId();
        //更改状态为扩节点使用状态
        ServerMachineManager.getInstance().updateStatusByServerTypeAndServerName("around_server", serverName, 0);


        // On each node the container named serverName is removed and everything under its install
        // path is moved into a bak folder stamped with the current time, so the fresh install
        // starts on an empty path.
        for (ServerMachine machine : serverMachineByTypeAndServerName) {
            String installPath = machine.getInstallPath();
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String bak = "bak" + format;
            // 在各节点服务器上删除，并备份历史数据
            XcShellUtils.doLinuxShellRemoteWithMachineId(machine.getMachineId(), "docker rm -f " + serverName + ";" +
                    "mkdir -p " + installPath + "/" + bak + ";" +
                    "mv " + installPath + "/* " + installPath + File.separator + bak + "/");
        }

        //安装所有节点
        JsonResponse jsonResponse = new InstallAroundContainerService().installByContainer(taskId, "");
        // installByContainer returning null counts as success; any response object is serialised
        // into the message and makes this step fail.
        sendWsMsg("安装结果：" + (jsonResponse == null ? "成功" : JSONUtil.toJsonStr(jsonResponse)));
        return jsonResponse == null;
    }

    /**
     * Fetches the current application config into the local nacos folder, from the E10 install
     * directory on a standalone deployment or from the nacos server otherwise.
     */
    public Boolean downloadNacosProperties() {
        //判断单体还是微服务
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();
        //过滤当前机器节点
        serverMachineList = serverMachineList.stream().filter(s -> s.getServerType().equals("E10_MICRO")).collect(Collectors.toList());
        boolean standalone = false;
        // The deployment counts as standalone when any in-use E10_MICRO row is named "E10".
        if (serverMachineList.stream().anyMatch(s -> s.getServerName().equals("E10"))) {
            standalone = true;
        }
        if (standalone) {
            Optional<ServerMachine> e10 = serverMachineList.stream().filter(s -> s.getServerName().equals("E10")).findFirst();
            if (!e10.isPresent()) {
                sendWsMsg("未找到可用的E10节点");
                return false;
            }
            ServerMachine serverMachine = e10.get();
            String configDir = serverMachine.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            String machineId = serverMachine.getMachineId();
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfo.getIp();

            // The file names in the remote config-center folder decide which files are copied; an
            // empty listing fails the step.
            List<String> configFileList = RemoteFileUtil.fileList(configDir, machineId);
            if (CollectionUtils.isEmpty(configFileList)) {
                sendWsMsg("未查询到配置文件列表");
                return false;
            }
            sendWsMsg("配置文件列表大小：" + configFileList.size());
            String nacosDataDir = EXPAND_PATH + File.separator + "nacos" + File.separator;
            String nacosDataDirBak = EXPAND_PATH + File.separator + "nacos" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // Renaming the previous download keeps it as a timestamped backup and leaves the nacos
            // folder empty for this run.
            if (new File(nacosDataDir).exists()) {
                new File(nacosDataDir).renameTo(new File(nacosDataDirBak));
            }
            new File(nacosDataDir).mkdirs();

            // Copy results are not checked; the standalone branch returns true once the listing
            // was non-empty.
            for (String cf : configFileList) {
                // scp 文件
                XcShellUtils.getFileFromRemote(ip, configDir + File.separator + cf, nacosDataDir);
            }
            return true;
        } else {
            List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            ServerInfo nacosInfo = null;
            // The loop does not stop at a match, so when several nacos entries have status 6 the
            // last one is used.
            for (ServerInfo info : infoNacos) {
                int status = info.getServerstatus();
                if (status == 6) { //nacos节点状态是6，才是正常的
                    nacosInfo = info;
                }
            }
            if (null != infoNacos && infoNacos.size() > 0) {
                // With no status-6 entry the first nacos entry is used instead.
                if (nacosInfo == null) {
                    nacosInfo = infoNacos.get(0); // 没有在服务节点，使用第一个（不准）
                }

                String ip = nacosInfo.getMachineInfo().getIp();
                String port = nacosInfo.getServerport();
                String nacosUrl = "http://" + ip + ":" + port;
                String nacosDataDir = EXPAND_PATH + File.separator + "nacos" + File.separator;
                String nacosDataDirBak = EXPAND_PATH + File.separator + "nacos" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                if (new File(nacosDataDir).exists()) {
                    new File(nacosDataDir).renameTo(new File(nacosDataDirBak));
                }
                new File(nacosDataDir).mkdirs();
                // Downloads the configuration from the nacos HTTP address built from that entry's
                // machine ip and server port.
                boolean succ = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
                sendWsMsg("nacos备份结果：" + succ);
                return succ;
            } else {
                sendWsMsg("未找到可用的nacos信息");
                return false;
            }
        }
    }

    /**
     * Rewrites the host keys of serverName in the downloaded nacos files and sends each changed
     * file back, to every E10 node when standalone or to nacos otherwise.
     */
    public Boolean expandNacosProperties(String serverName) {
        // Reads rows of every status, so the ip list covers the old and the new nodes; the port of
        // the first row is applied to all of them.
        List<ServerMachine> serverMachineByTypeAndServerName = ServerMachineManager.getInstance().getServerMachineByTypeAndServerName("around_server", serverName);
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();
        //过滤当前机器节点
        serverMachineList = serverMachineList.stream().filter(s -> s.getServerType().equals("E10_MICRO")).collect(Collectors.toList());
        List<ServerMachine> e10StandaloneServerMachineList = serverMachineList.stream().filter(s -> s.getServerType().equals("E10_MICRO")).filter(s -> s.getServerName().equals("E10")).collect(Collectors.toList());
        boolean standalone = false;
        if (serverMachineList.stream().anyMatch(s -> s.getServerName().equals("E10"))) {
            if (CollectionUtils.isEmpty(e10StandaloneServerMachineList)) {
                sendWsMsg("扩展配置信息时未找到E10单体服务信息");
                return false;
            }
            standalone = true;
        }
        sendWsMsg(standalone ? "单体" : "微服务");
        //  获取新节点的端口
        ServerMachine serverMachine = serverMachineByTypeAndServerName.get(0);
        String port = serverMachine.getServerPort();
        //获取所有节点的IP
        List<String> ips = serverMachineByTypeAndServerName.stream().map(s -> MachineInfoManager.getInstance().getMachineInfoById(s.getMachineId()).getIp()).collect(Collectors.toList());
        // 遍历key,v,每个文件
        String nacosDataDir = EXPAND_PATH + File.separator + "nacos" + File.separator;
        File[] files;
        // For nacos, mongodb and rabbitmq only weaver-im.properties is examined; for the others
        // every downloaded file is.
        if (Arrays.asList("nacos", "mongodb", "rabbitmq").contains(serverName)) {
            files = new File(nacosDataDir).listFiles(f -> f.getName().equals("weaver-im.properties"));
        } else {
            files = new File(nacosDataDir).listFiles();
        }
        //获取当前需要更改的keys
        List<String> keys = aroundKeyMap.get(serverName);
        boolean allSucc = true;
        // Each file is handled on its own; a failed save or push clears allSucc but the loop goes
        // on with the next file.
        for (File file : files) {
            Properties properties = PropUtil.getOrderedProperties(file);
            boolean hasChange = false;
            // Only values of existing keys are replaced, so the entry set keeps its size while it
            // is iterated.
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                for (String k : keys) {
                    if (StringUtils.equals(k, key)) {
                        //修改数据列表
                        fixProperties(port, ips, properties, key);
                        hasChange = true;
                    }
                }

                //部分配成集群
                if ("redis".equals(serverName) && StringUtils.equals("weaver.cache.layering-cache.redis.deploy", key)) {
                    // For redis the layering-cache deploy mode becomes "cluster"; this is written
                    // only when the same file also had a host key that changed.
                    properties.put(key, "cluster");
                }
            }
            if (hasChange) {
                // Saves a HashMap copy of the properties back over the downloaded file before it
                // is sent anywhere.
                boolean succ = PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                sendWsMsg(file.getAbsolutePath() + "配置保存结果:" + succ);
                if (!succ) {
                    allSucc = false;
                } else {
                    // A standalone E10 reads its config from files, so the changed file is copied
                    // into each E10 node's config-center folder instead of going to nacos.
                    if (standalone) {
                        for (ServerMachine machine : e10StandaloneServerMachineList) {
                            String machineId = machine.getMachineId();
                            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                            String configDir = machine.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
                            XcShellResult result = XcShellUtils.sendFileRemoteWithResult(machineInfo.getIp(), file.getAbsolutePath(), configDir);
                            sendWsMsg(machineInfo.getIp() + "单体配置文件" + file.getAbsolutePath() + "发送结果:" + result.isSuccess());
                            if (!result.isSuccess()) {
                                allSucc = false;
                            }
                        }
                    } else {
                        //推送到nacos中
                        succ = pushNacosProperties(file.getName(), file.getAbsolutePath());
                        if (!succ) {
                            allSucc = false;
                        }
                    }
                }
            }
        }
        return allSucc;

    }

    /**
     * Publishes the file under DEFAULT_GROUP with the file name as its identifier, replacing what
     * nacos held for that name.
     */
    public Boolean pushNacosProperties(String fileName, String filePath) {
        boolean succ = NacosUtil.pushConfig("DEFAULT_GROUP", fileName, filePath);
        sendWsMsg(fileName + "推送配置结果" + succ);
        return succ;

    }

    /**
     * Copies the three weaver-im property files from the first weaver-im node; with no weaver-im
     * node there is nothing to update and the step succeeds.
     */
    public Boolean downloadImProperties() {
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();
        //过滤当前机器节点
        serverMachineList = serverMachineList.stream().filter(s -> s.getServerType().equals("E10_MICRO")).filter(s -> s.getServerName().equals("weaver-im")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(serverMachineList)) {
            sendWsMsg("未找到weaver-im节点,无需处理");
            return true;
        }
        String imDataDir = EXPAND_PATH + File.separator + "weaver-im" + File.separator;
        String imDataDirBak = EXPAND_PATH + File.separator + "weaver-im" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The previous weaver-im download is kept as a timestamped folder so each run starts from
        // an empty folder.
        if (new File(imDataDir).exists()) {
            new File(imDataDir).renameTo(new File(imDataDirBak));
        }
        new File(imDataDir).mkdirs();

        ServerMachine serverMachine = serverMachineList.get(0);
        String installPath = serverMachine.getInstallPath();
        String configDir = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
        MachineInfo imMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
        for (String prop : Arrays.asList("weaver-im-base.properties", "weaver-im-fix.properties", "weaver-im.properties")) {
            // Fetch results are only reported; the step returns true even when a file could not be
            // copied.
            XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(imMachineInfo.getIp(), configDir + prop, imDataDir);
            sendWsMsg("weaver-im" + prop + "拉取结果:" + fileFromRemote.isSuccess());
        }
        return true;
    }

    /**
     * Applies the same host-key rewrite as expandNacosProperties to the local weaver-im files,
     * saving them locally only; pushImProperties sends them afterwards.
     */
    public Boolean expandImProperties(String serverName) {
        List<ServerMachine> serverMachineByTypeAndServerName = ServerMachineManager.getInstance().getServerMachineByTypeAndServerName("around_server", serverName);
        ServerMachine serverMachine = serverMachineByTypeAndServerName.get(0);
        //  获取新节点的端口
        String port = serverMachine.getServerPort();
        //获取所有节点的IP
        List<String> ips = serverMachineByTypeAndServerName.stream().map(s -> MachineInfoManager.getInstance().getMachineInfoById(s.getMachineId()).getIp()).collect(Collectors.toList());

        // 遍历key,v,每个文件
        String imDataDir = EXPAND_PATH + File.separator + "weaver-im" + File.separator;
        File[] files = new File(imDataDir).listFiles();
        // A missing folder, as when downloadImProperties found no weaver-im node, means nothing to
        // rewrite and counts as success.
        if (files == null) {
            return true;
        }
        //获取当前需要更改的keys
        List<String> keys = aroundKeyMap.get(serverName);
        boolean allSucc = true;
        for (File file : files) {
            Properties properties = PropUtil.getOrderedProperties(file);
            boolean hasChange = false;
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                for (String k : keys) {
                    if (StringUtils.equals(k, key)) {
                        //修改数据列表
                        fixProperties(port, ips, properties, key);
                        hasChange = true;
                    }
                }

                //部分配成集群
                if ("redis".equals(serverName) && StringUtils.equals("weaver.cache.layering-cache.redis.deploy", key)) {
                    properties.put(key, "cluster");
                }
            }
            if (hasChange) {
                boolean succ = PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                sendWsMsg(file.getAbsolutePath() + "配置保存结果:" + succ);
                if (!succ) {
                    allSucc = false;
                }
            }
        }
        return allSucc;
    }

    /**
     * Joins all node ips with commas and stores the result under key. Example: ips ipA and ipB
     * with port 6379 give "ipA:6379,ipB:6379" for weaver.dbproxy.redis.ip but "ipA,ipB" for
     * weaver.cache.layering-cache.redis.host.
     */
    private void fixProperties(String port, List<String> ips, Properties properties, String key) {
        String ipsStr = ips.stream().map(i -> {
            // 这些配置项只填ip，不带端口
            if (key.equals("weaver.cache.layering-cache.redis.host") || key.equals("cas.ticket.registry.redis.host") || key.equals("spring.rabbitmq.host") || key.equals("weaver.rabbitmq.host") || key.equals("weaver.im.mongodb.ip")) {
                return i;
            }
            i = i + ":" + port;
            return i;
        }).collect(Collectors.joining(","));
        // Replaces the whole previous value, so hosts not in ips are dropped from the list.
        properties.put(key, ipsStr);
    }

    /**
     * Sends the three locally rewritten weaver-im files to every weaver-im node, not only to the
     * one they were downloaded from.
     */
    public Boolean pushImProperties() {
        List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse();
        //过滤当前机器节点
        serverMachineList = serverMachineList.stream().filter(s -> s.getServerType().equals("E10_MICRO")).filter(s -> s.getServerName().equals("weaver-im")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(serverMachineList)) {
            sendWsMsg("未找到weaver-im节点,无需处理");
            return true;
        }
        String imDataDir = EXPAND_PATH + File.separator + "weaver-im" + File.separator;

        boolean allSucc = true;
        for (ServerMachine serverMachine : serverMachineList) {
            String installPath = serverMachine.getInstallPath();
            String configDir = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
            MachineInfo imMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
            for (String prop : Arrays.asList("weaver-im-base.properties", "weaver-im-fix.properties", "weaver-im.properties")) {
                String ip = imMachineInfo.getIp();
                // A failed send clears allSucc, but the remaining files and nodes are still sent.
                XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, imDataDir + prop, configDir);
                sendWsMsg(ip + " weaver-im" + prop + "发送结果:" + result.isSuccess());
                if (!result.isSuccess()) {
                    allSucc = false;
                }
            }
        }
        return allSucc;
    }


}
