/*
 * Watches the secondary-development registration directory on the nodes of the ecode service and
 * keeps related flags in the config store. When the class loads, it tries to create four tables,
 * prepares the static monitor list and points at a properties file under the web root. The start
 * and stop entry points flip the "monitorSwitch" key. For each ecode node, they either run a
 * commons-io FileAlterationMonitor in this process, when the node's machine is the master monitor,
 * or post a request to the robot service at that node's IP. addFileMonintor fills the two static
 * collections, secondevAlterationList and secondevFileMonitorThreadList, and killThread stops and
 * empties them. secondevFileMonitor chooses between directory watching and process-file mode from
 * the deploy type and mount state, and xmlCoverCheck pushes each service's -secondev-dubbo.xml
 * files into the share directory.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.fileMonitor.SecondevFileAlterationListener;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevResult;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.rule.common.util.ThreadUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class SecondevFileMonitorService {
    /**
     * Fetched from the Spring context during class initialisation; the static block below uses it
     * at once, so the context must be ready before this class is first touched.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
    // 文件监控线程容器
    public static Set<Long> secondevFileMonitorThreadList = new HashSet<Long>();
    // 监听开关
    private static volatile boolean secondevWatchFlag = true;
    // 多目录文件监控
    public static List<FileAlterationMonitor> secondevAlterationList = null;
    /**
     * Target of modifSecondedvFile; it sits in the weaSecondev folder under the web app root.
     */
    private static File secondevPropFile;

    static {
        // Any exception from the DDL is printed and swallowed, so class loading continues and the
        // list and file below are still initialised.
        try {
            jdbcTemplate.execute(
                    "CREATE TABLE secondev_config (id bigint NOT NULL,datakey varchar(100) DEFAULT NULL,datavalue varchar(100) DEFAULT NULL ,PRIMARY KEY (id))");
            jdbcTemplate.execute(
                    "CREATE TABLE secondev_file_log (id bigint NOT NULL,name varchar(500) DEFAULT NULL,install_path varchar(800) DEFAULT NULL ,service_name varchar(100) DEFAULT NULL,server_ip varchar(100) DEFAULT NULL,md5sum varchar(100) DEFAULT NULL,op_type varchar(10) DEFAULT NULL,create_time varchar(100) DEFAULT NULL,PRIMARY KEY (id))");
            jdbcTemplate.execute(
                    "CREATE TABLE secondev_file_info (id bigint NOT NULL,name varchar(500) DEFAULT NULL,install_path varchar(800) DEFAULT NULL ,md5sum varchar(100) DEFAULT NULL,create_time varchar(100) DEFAULT NULL,PRIMARY KEY (id))");
            jdbcTemplate.execute(
                    "CREATE TABLE secondev_init (id bigint NOT NULL,name varchar(500) DEFAULT NULL,server_ip varchar(100) DEFAULT NULL,init_flag varchar(100) DEFAULT NULL,create_time varchar(100) DEFAULT NULL,PRIMARY KEY (id))");
        } catch (Exception e) {
            e.printStackTrace();
        }
        secondevAlterationList = new ArrayList<FileAlterationMonitor>();
        secondevPropFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev" + File.separator + "secondevProp.properties");
    }

    /**
     * @Description 测试是否联通
     * @return JSONObject
     */
    public JSONObject secondevTest() {
        // Fixed success reply with no checks, so it only proves the service can be reached.
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("msg", "success");
        return result;
    }

    /**
     * @Description 开始文件监控
     * @param requestParams null
     * @return JSONObject
     */
    public JSONObject startFunctionAPI(Map<String, Object> requestParams) {
        try {
            // An empty value or "n" counts as off; only then are monitors started and the switch
            // turned on.
            String valueByKey = SecondevUtil.getValueByKey("monitorSwitch");
            if (StringUtils.isEmpty(valueByKey) || "n".equals(valueByKey)) {
                // The JSONObject returned here is not inspected, so the switch becomes "y"
                // whenever the call returns without throwing, even with a fail result such as an
                // empty sharePath.
                startWatchFileMonitorThread();
                SecondevUtil.setValueByKey("monitorSwitch", "y");
                return SecondevResult.success("success");
            }
            // Any other stored value, for example "y", is answered with the "already on" message
            // and nothing is started.
            return SecondevResult.success("已经开启了");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("startFunctionAPI 异常" + e.getMessage());
            return SecondevResult.fail("出现异常");
        }
    }

    /**
     * @Description 停止文件监控以及二开文件检查
     * @param requestParams null
     * @return JSONObject
     */
    public JSONObject stopFunctionAPI(Map<String, Object> requestParams) {
        try {
            // Runs before any monitor is stopped; if it throws, no monitor is stopped and the
            // switch keeps its old value.
            SecondevUtil.setEcodeStatus();
            // 移除监控线程
            destoryWatchFileMonitorThread();
            SecondevUtil.setValueByKey("monitorSwitch", "n");
            return SecondevResult.success("success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("stopFunctionAPI 异常" + e.getMessage());
            return SecondevResult.fail("出现异常");
        }
    }

    /**
     * @Description 销毁监控线程
     */
    public static void destoryWatchFileMonitorThread() {
        // 获取ecode的所有节点
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        // For each ecode node, local ones are stopped in this process and remote ones through the
        // robot's closeFileMonitor action. Several local nodes call killThread repeatedly, and
        // later calls find both collections empty.
        if (serverInfoList != null && serverInfoList.size() > 0) {
            for (ServerInfo serverInfo : serverInfoList) {
                MachineInfo machineInfo = serverInfo.getMachineInfo();
                boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
                if (moniFlag) {
                    // 本地执行
                    killThread();
                } else {
                    // 远程执行
                    Map<String, Object> map = new HashMap<>();
                    // The response is only logged; a failed remote stop does not stop the loop or
                    // change the result.
                    String respon = HttpClient.doPostSecurity("closeFileMonitor", "e-monitor-robot-e10", machineInfo.getIp(), map, 21600000, 15000);
                    logger.info(">>>destoryWatchFileMonitorThread 监控节点返回值 " + respon);
                }
            }
        }
    }

    /**
     * @Description 修改二开文件内容
     * @param flag null
     * @return boolean
     */
    public static boolean modifSecondedvFile(String flag) {
        try {
            // Creates the file so that PropUtil can load it. If the weaSecondev folder does not
            // exist, createNewFile throws IOException and the method returns false.
            if (!secondevPropFile.exists()) {
                secondevPropFile.createNewFile();
            }
            Properties properties = PropUtil.getProperties(secondevPropFile);
            // Only watchFlag changes; store rewrites the whole file with every loaded property,
            // the "Update key" comment and a timestamp line.
            properties.setProperty("watchFlag", flag);
            try (FileOutputStream fos = new FileOutputStream(secondevPropFile)) {
                properties.store(fos, "Update key");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @Description 启动文件监控线程
     * @return JSONObject
     */
    public static JSONObject startWatchFileMonitorThread() {
        // 获取ecode的所有节点
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        logger.info(">>>>>startWatchFileMonitorThread  serverInfoList " + serverInfoList.size());
        // Resolved from the first node that yields a non-empty path and then reused for every
        // later node.
        String sharePath = "";
        if (serverInfoList != null && serverInfoList.size() > 0) {
            for (ServerInfo serverInfo : serverInfoList) {
                // 获取二开注册目录
                if (StringUtils.isEmpty(sharePath)) {
                    sharePath = SecondevUtil.getSharePath(serverInfo.getId());
                }
                if (StringUtils.isEmpty(sharePath)) {
                    // Returns early, so nodes already handled in earlier iterations keep the
                    // monitors or remote requests they were given.
                    return SecondevResult.fail(">>>sharePath开启文件监控参数无效");
                }
                MachineInfo machineInfo = serverInfo.getMachineInfo();
                // 判断服务是否在当前监控机器 true 存在 false 不存在
                boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
                if (moniFlag) {
                    // Created so that the observer has an existing directory to snapshot when the
                    // monitor starts.
                    File file = new File(sharePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // 修改二开文件监控
                    if (null != secondevAlterationList && secondevAlterationList.size() > 0 && null != secondevFileMonitorThreadList && secondevFileMonitorThreadList.size() > 0) {
                        FileAlterationMonitor fileAlterationMonitor = secondevAlterationList.get(0);
                        Iterable<FileAlterationObserver> observers = fileAlterationMonitor.getObservers();
                        int i = 0;
                        String dirName = "";
                        for (FileAlterationObserver observer : observers) {
                            i += 1;
                            dirName = observer.getDirectory().getPath();
                        }
                        logger.info(">>>>>>dirName " + i + "  " + dirName);
                        // 当前目录已经存在监控
                        if (i == 1 && file.getPath().equals(dirName)) {
                            logger.info("secondedv上一次的监控线程还存活，不重复监控启用监控");
                            // Skips to the next node and leaves the live monitor and its recorded
                            // thread untouched.
                            continue;
                        } else {
                            killThread();
                            addFileMonintor(sharePath, serverInfo, machineInfo);
                            logger.info("secondedv监控目录变动，重新生成监控线程");
                            continue;
                        }
                    } else {
                        // With nothing recorded, killThread still runs first, which clears a
                        // monitor left in the list without a thread id before a new one is added.
                        killThread();
                        addFileMonintor(sharePath, serverInfo, machineInfo);
                        continue;
                    }
                } else {
                    // 其他远程节点处理 监控主机
                    Map<String, Object> map = new HashMap<>();
                    // These four values are what the remote robot's startFileMonitor action
                    // receives to build its own monitor.
                    map.put("sharePath", sharePath);
                    map.put("serverId", serverInfo.getId());
                    map.put("serverName", serverInfo.getServerName());
                    map.put("serverIp", machineInfo.getIp());
                    // The reply is only logged; the method still returns success at the end even
                    // if remote nodes failed.
                    String respon = HttpClient.doPostSecurity("startFileMonitor", "e-monitor-robot-e10", machineInfo.getIp(), map, 21600000, 15000);
                    logger.info(">>>startFileMonitor 监控节点返回值 " + respon);
                }

            }
        }

        // Reached after all nodes are handled; only an empty sharePath produces a fail result.
        return SecondevResult.success("");
    }

    /**
     * 添加监控
     * @param sharePath 注册目录
     * @param serverInfo ecode服务信息
     * @param machineInfo ecode ip信息
     */
    public static void addFileMonintor(String sharePath, ServerInfo serverInfo, MachineInfo machineInfo) {
        // 监控目录
        FileAlterationObserver[] observerArr = new FileAlterationObserver[1];
        // A single observer on the whole share directory; commons-io walks its subdirectories on
        // each poll.
        FileAlterationObserver observer = new FileAlterationObserver(sharePath);
        // The listener is constructed with the node's server id, server name and machine IP.
        observer.addListener(new SecondevFileAlterationListener(serverInfo.getId(), serverInfo.getServerName(), machineInfo.getIp()));
        observerArr[0] = observer;
        // 20 * 1000 gives a poll interval of 20000 ms, so the directory is compared with its last
        // snapshot every 20 seconds.
        FileAlterationMonitor monitor = new FileAlterationMonitor(Integer.valueOf(20) * 1000, observerArr);
        // 将监控的轮询线程id存起来方便停止
        monitor.setThreadFactory(r -> {
            Thread thread = new Thread(r);
            secondevFileMonitorThreadList.add(thread.getId());
            return thread;
        });
        // A failure to start is only logged. The monitor stays recorded, so killThread still
        // stops it.
        try {
            //多目录监控
            secondevAlterationList.add(monitor);
            // start snapshots the directory first, so files already present are not reported as
            // created. It throws IllegalStateException if this monitor is already running.
            monitor.start();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("实时文件变动监控抛出异常:" + e.toString());
        }
    }

    /**
     * @Description 关闭监控线程
     * @return void
     */
    public static void killThread() {
        /*关闭监控线程*/
        try {
            // Each of the two clean-up steps has its own try, so a failure while killing threads
            // still lets the monitors be stopped.
            if (secondevFileMonitorThreadList.size() > 0) {
                for (Long monitorThreadId : secondevFileMonitorThreadList) {
                    long threadId = monitorThreadId;
                    ThreadUtils.killThread(threadId);
                }
                // Cleared only after every id was passed on, so a throw inside the loop leaves the
                // set as it was.
                secondevFileMonitorThreadList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("》》》》》》》》停止监控文件线程异常");
        }
        /*关闭observers监控对象*/
        try {
            if (secondevAlterationList.size() > 0) {
                // stop ends the polling loop and destroys the observers; a monitor that is not
                // running makes stop throw, which is caught below.
                for (FileAlterationMonitor monitor : secondevAlterationList) {
                    monitor.stop();
                }
                secondevAlterationList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("》》》》》》》》停止监控文件线程异常");
        }
        secondevWatchFlag = true;
    }

    /**
     * @Description 获取所有目录路径
     * @param dirPath 起始目录
     * @return java.util.List
     */
    public static List<String> getDirPath(String dirPath) {
        // Collects absolute paths of the start directory and all its subdirectories in depth-first
        // pre-order. Example: /a holding file x and folder b, which holds folder c, gives [/a,
        // /a/b, /a/b/c]; a missing path or a plain file gives an empty list.
        List<String> dirpathList = new ArrayList<String>();
        //从当前扫描目录下开始扫描所有的文件夹路径
        recursionGetDir(dirPath, dirpathList);
        return dirpathList;
    }

    private static void recursionGetDir(String dirPath, List<String> listPath) {
        File fileEnter = new File(dirPath);
        if (null == fileEnter || !fileEnter.exists()) {
            return;
        }
        // Plain files are recursed into but add nothing, because only directories are recorded.
        if (fileEnter.isDirectory()) {
            //先找到里面所有的文件夹
            listPath.add(fileEnter.getAbsolutePath());
            // listFiles returns null when the directory cannot be read; that branch simply adds no
            // children.
            File[] files = fileEnter.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    String newJCPath = file.getAbsolutePath();
                    recursionGetDir(newJCPath, listPath);
                }
            }
        }
    }

    /**
     * @Description 核心检查
     * @return boolean
     */
    public static boolean secondevFileMonitor() {
        try {
            // 获取ecode的所有节点
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = "";
            // ecode模式部署方式 共享or普通
            String deployType = "";
            if (serverInfoList != null && serverInfoList.size() > 0) {
                for (ServerInfo serverInfo : serverInfoList) {
                    // 获取二开部署方式
                    if (StringUtils.isEmpty(deployType)) {
                        deployType = SecondevUtil.getDeployType(serverInfo.getId());
                    }
                    if (StringUtils.isEmpty(deployType)) {
                        // Returns without setting secondevInit, so the next run repeats the whole
                        // check.
                        return false;
                    }
                    // 获取二开注册目录
                    if (StringUtils.isEmpty(sharePath)) {
                        sharePath = SecondevUtil.getSharePath(serverInfo.getId());
                    }
                    if (StringUtils.isEmpty(sharePath)) {
                        return false;
                    }
                    // Reset for every node, so the empty check below always passes and each node
                    // is probed afresh.
                    String mountPoint = "";
                    if ("local".equals(deployType)) {
                        // 判断服务证是否在可用的挂载点 n 非挂载 y 挂载中
                        if (StringUtils.isEmpty(mountPoint)) {
                            // 当前服务所在监控机
                            boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                            if (moniFlag) {
                                // Only the first two path levels are tested. Example: sharePath
                                // /data/ecode/share is probed as /data/ecode, which must itself
                                // appear as a mount point in /proc/mounts.
                                boolean mounted = isMountPoint(new File(reducePath(sharePath)));
                                if (mounted) {
                                    mountPoint = "y";
                                } else {
                                    mountPoint = "n";
                                }
                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("sharePath", reducePath(sharePath));
                                // The robot answers "y" or "n" in the data field; a reply without
                                // data leaves mountPoint empty, so the method returns false just
                                // below.
                                String respon = HttpClient.doPostSecurity("isMountPoint", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 21600000, 15000);
                                JSONObject jsonObject = JSONObject.parseObject(respon);
                                logger.info(">>>>>>> isMountPoint" + respon);
                                String mountResult = jsonObject.getString("data");
                                mountPoint = mountResult;
                            }
                        }
                        if (StringUtils.isEmpty(mountPoint)) {
                            return false;
                        }
                        // A mounted directory means process-file mode is used and the directory
                        // watcher flag is set to "0".
                        if ("y".equals(mountPoint)) {
                            SecondevUtil.setValueByKey("processFile", "y");
                            SecondevUtil.setValueByKey("fileMonitor", "0");
                        } else {
                            // 启动文件监控
                            startWatchFileMonitorThread();
                            SecondevUtil.setValueByKey("fileMonitor", "y");
                            SecondevUtil.setValueByKey("processFile", "0");
                        }
                    } else if ("share".equals(deployType)) {
                        SecondevUtil.setValueByKey("processFile", "y");
                        SecondevUtil.setValueByKey("fileMonitor", "0");
                    }
                }
                // Marked only after every node was processed; an empty node list returns true
                // without setting it.
                SecondevUtil.setValueByKey("secondevInit", "y");
                return true;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed remote parse, reports failure and leaves
            // secondevInit unset.
            return false;
        }
    }

    /**
     * @Description 判断目录是否是挂载点
     * @param dir 文件目录
     * @return boolean
     */
    public static boolean isMountPoint(File dir) {
        // On Windows the answer depends on the file store type name: any name containing nfs or
        // ntfs, for example NTFS, gives true.
        if (SystemUtils.IS_OS_WINDOWS) {
            if (!dir.exists()) {
                logger.info(">>>>>>> dirpath not exist " + dir.getAbsolutePath());
                return false;
            }
            try {
                Path path = Paths.get(dir.getAbsolutePath());
                FileStore fileStore = FileSystems.getDefault().provider().getFileStore(path);
                String typeName = fileStore.type().toString();
                logger.info(">>>>isMountPoint windows " + typeName);
                return typeName.toLowerCase().contains("nfs") || typeName.toLowerCase().contains("ntfs");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                // Each line of /proc/mounts is split on runs of spaces into device, mount point,
                // type and options. Only an exact match of the second field counts. Example:
                // "srv:/export /data/ecode nfs rw 0 0" matches /data/ecode, but not
                // /data/ecode/share.
                Process process = Runtime.getRuntime().exec("cat /proc/mounts");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split(" +");
                        if (parts.length >= 3 && dir.getAbsolutePath().equals(parts[1])) {
                            logger.info(">>>>>当前目录有共享挂载 " + parts[1]);
                            return true;
                        }
                    }
                } finally {
                    // The finally block ends the cat process even when a match returns early.
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on no match or on any error, which the caller reads as "not mounted".
            return false;
        }
    }

    /**
     * @Description 截取路径的前两级目录
     * @param path 文件目录
     * @return String
     */
    public static String reducePath(String path) {
        // Windows paths are returned unchanged.
        if (SystemUtils.IS_OS_WINDOWS) {
            return path;
        }
        // An absolute path splits with an empty first element. Example: "/data/ecode/share/x"
        // gives ["", "data", "ecode", "share", "x"] and returns "/data/ecode"; "/data" has only
        // two parts and is returned as is; the relative "a/b/c" gives "/b/c".
        String[] parts = path.split("/");
        if (parts.length > 2) {
            return "/" + parts[1] + "/" + parts[2];
        }
        return path;
    }

    /**
     * @Description 覆盖xml文件
     * @return void
     */
    public static void xmlCoverCheck() {
        // Names of services already handled, so each server name is copied only once even if
        // several lookups return it.
        List<String> hasCoverList = new ArrayList<String>();
        // 获取ecode的所有节点
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                .getServerInfoByServerNameOrServerInclude("weaver-ecode-service");

        if (serverInfoList != null && serverInfoList.size() > 0) {
            // Both the share path and the list of service names are taken from the first ecode
            // node only.
            ServerInfo serverInfo = serverInfoList.get(0);
            String sharePath = SecondevUtil.getSharePath(serverInfo.getId());
            List<String> serverNameList = SecondevUtil.getServerNameList(serverInfo.getId());
            logger.info(">>> serverNameList " + JSONObject.toJSONString(serverNameList));
            for (String serverName : serverNameList) {
                // 所有节点ip
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE)
                        .getServerInfoByServerNameOrServerInclude(serverName);
                if (serverInfos != null && serverInfos.size() > 0) {
                    for (ServerInfo info : serverInfos) {
                        if (hasCoverList.contains(info.getServerName())) {
                            continue;
                        }
                        hasCoverList.add(info.getServerName());
                        // 共享覆盖
                        String targetDir = sharePath + File.separator + info.getServerName() + File.separator + "WEB-INF" + File.separator + "classes";
                        String path = info.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
                        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId());
                        logger.info(">>>>> serverName " + info.getServerName() + " path" + path + " masterMonitor" + masterMonitor);
                        // 服务器在监控机器上直接覆盖文件
                        if (masterMonitor) {
                            File file = new File(path);
                            if (file.exists()) {
                                // 获取到所有的文件
                                File[] files = file.listFiles();
                                for (File f : files) {
                                    if (f.isFile()) {
                                        logger.info(">>>> xmlCoverCheck f : " + f.getName());
                                        // 找到-secondev的文件
                                        if (f.getName().endsWith("-secondev-dubbo.xml") && !"applicationContext-secondev-dubbo.xml".equals(f.getName())) {
                                            // Every ecode node gets the file: local nodes by a
                                            // direct copy and remote ones by a push. Several local
                                            // ecode nodes repeat the same copy.
                                            for (ServerInfo ecodeS : serverInfoList) {
                                                boolean ecodeM = MachineInfoManager.getInstance().isMasterMonitor(ecodeS.getMachineInfo().getId());
                                                logger.info(">>>>> src " + f.getAbsolutePath() + " tar " + targetDir + File.separator + f.getName() + " " + ecodeM);
                                                if (ecodeM) {
                                                    // 拷贝到共享
                                                    SecondevUtil.copyFile(f.getAbsolutePath(), targetDir + File.separator + f.getName());
                                                } else {
                                                    // 通知推送共享
                                                    List<String> list = new ArrayList<String>();
                                                    list.add(f.getAbsolutePath());
                                                    // The push result is not read in this branch; the
                                                    // remote branch below logs it.
                                                    HttpClient.postUpdateSecurity(ecodeS.getMachineInfo().getIp(), false, targetDir, list);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Map<String, Object> maps = new HashMap<>();
                            maps.put("sharePath", path);
                            // The remote robot lists the files under the instance's classes path,
                            // and the list is read from the data field.
                            String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", info.getMachineInfo().getIp(), maps, 21600000, 15000);
                            logger.info(">>>>>>获取指定服务下的文件为： " + respon);
                            JSONObject jsonObject = JSONObject.parseObject(respon);
                            List<String> data = jsonObject == null ? null : (List<String>) jsonObject.getObject("data", List.class);
                            if (Objects.nonNull(data) && data.size() > 0) {
                                for (String dataPath : data) {
                                    logger.info(">>>>>> dataPath " + dataPath);
                                    // Same selection as the local branch, written as a skip
                                    // condition.
                                    if (dataPath.endsWith("applicationContext-secondev-dubbo.xml") || !dataPath.endsWith("-secondev-dubbo.xml")) {
                                        continue;
                                    }
                                    // The local copy path is the web root's dubboxmlback folder
                                    // plus the text after the first "classes" in the remote path.
                                    // Example: .../WEB-INF/classes/order-secondev-dubbo.xml
                                    // becomes <root>/dubboxmlback/order-secondev-dubbo.xml.
                                    String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + "dubboxmlback" + dataPath.split("classes")[1];
                                    logger.info(">>>>> masterBackPath xml  " + masterBackPath);
                                    HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), dataPath, masterBackPath, 180000, 5000);
                                    // The copy is distributed only if the download left a file at
                                    // masterBackPath.
                                    File file = new File(masterBackPath);
                                    if (file.exists()) {
                                        for (ServerInfo ecodeS : serverInfoList) {
                                            boolean ecodeM = MachineInfoManager.getInstance().isMasterMonitor(ecodeS.getMachineInfo().getId());
                                            if (ecodeM) {
                                                // 拷贝到共享
                                                SecondevUtil.copyFile(file.getAbsolutePath(), targetDir + File.separator + file.getName());
                                            } else {
                                                // 通知推送共享
                                                List<String> list = new ArrayList<String>();
                                                list.add(file.getAbsolutePath());
                                                String copyResult = HttpClient.postUpdateSecurity(ecodeS.getMachineInfo().getIp(), false, targetDir, list);
                                                logger.info(">>>>>> 推送文件返回 " + copyResult);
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
    }

    /**
     * @Description 校验目录是否存在
     * @param serverName 服务名
     * @return void
     */
    public void checkDirExist(String serverName) {
        try {
            SecondevService secondevService =
                    new SecondevService();
            // One backup folder per service name under the web root; once it exists, later calls
            // do nothing.
            String backPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
            String serDirPath = backPath + File.separator + serverName;
            File serDir = new File(serDirPath);
            logger.info(">>>>checkDirExist serDirPath" + serDirPath);
            if (!serDir.exists()) {
                // 只能在第一台机器操作
                List<String> deployServer = SecondevUtil.getDeployServer();
                logger.info(">>>>>deployServer " + JSONObject.toJSONString(deployServer));
                if (deployServer != null && deployServer.size() > 0) {
                    for (String name : deployServer) {
                        // 所有节点ip
                        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                                .getServerInfoByServerNameOrServerInclude(name);
                        if (serverInfoList != null && serverInfoList.size() > 0) {
                            String firstServerName = serverInfoList.get(0).getServerName();
                            if (serverName.equals(firstServerName)) {
                                // Created before syncing, so a later call skips this even if the
                                // sync or the monitor start fails.
                                serDir.mkdirs();
                                // 文件同步一遍
                                secondevService.syncFileByServerName(serverName);
                                startWatchFileMonitorThread();
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no result and the folder may already exist.
            logger.info(">>>>checkDirExist error" + e.getMessage());
            e.printStackTrace();
        }
    }
}
