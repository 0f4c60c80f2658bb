/*
 * Runs the pre-installation environment checks for an install task and collects the failures into
 * a map keyed by machine IP, where each value is a list of failed check records. shCheck is the
 * entry point. It runs cluster-wide gates in a fixed order (docker for coexisting installs, NFS
 * mounts, server encoding, unzip, tar, hostname mapping) and returns the first non-empty result,
 * so later checks run only when earlier ones report nothing. If every gate passes and shell checks
 * are enabled, each root machine gets its script list, run locally on the master or through an
 * HTTP call to other machines, plus a disk space check. These tasks run on a thread pool, and
 * shCheck waits up to 30 seconds for them. An empty result map means no failures were found.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.NfsCheckHelper;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.FileUtils;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.AnsibleUtil;
import weaver.monitor.rule.common.util.CodeUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

//安装环境前脚本检测类
public class InstallEnvShellCheckService {

    private static Logger logger = Logger.getLogger(InstallEnvShellCheckService.class);

    /**
     * Resolved once, when the class is initialized, and shared by every static and instance
     * method; all task and machine lookups in server_machine go through it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Creates the install_env_check table if it is absent and inserts one row per check script
     * with its description. The statements run in order inside one try, so the first one that
     * throws (for example a duplicate primary key name on a later construction) skips the rest.
     * The exception is swallowed, so construction always succeeds.
     */
    public InstallEnvShellCheckService() {
        try {
            String install_env_check_sql = "CREATE TABLE IF NOT EXISTS `install_env_check`  (\n" +
                    "  `name` varchar(255)   NOT NULL,\n" +
                    "  `desc` varchar(255)   DEFAULT NULL,\n" +
                    "  PRIMARY KEY (`name`) \n" +
                    ") ENGINE = InnoDB CHARACTER SET = utf8mb4 COLLATE = utf8mb4_bin ROW_FORMAT = Dynamic";
            // The table must exist before the inserts below; if this statement throws, none of the
            // inserts run.
            jdbcTemplate.execute(install_env_check_sql);
            jdbcTemplate.execute("INSERT INTO `install_env_check` VALUES ('CheckFirewall.sh', '服务器防火墙检测')");
            jdbcTemplate.execute("INSERT INTO `install_env_check` VALUES ('CheckOS.sh', '操作系统版本检测')");
            jdbcTemplate.execute("INSERT INTO `install_env_check` VALUES ('CheckRoot.sh', 'root用户检测')");
            jdbcTemplate.execute("INSERT INTO `install_env_check` VALUES ('CheckYum.sh', 'Yum源合规性检测')");
        }catch (Exception e){
        }
    }

    /**
     * Returns a map from IP to a List of failed InstallEvnShellCheckServicePojo records. The first
     * gate that yields a non-empty map is returned as is, so its failures hide any checks that
     * come after it.
     */
    public static ConcurrentHashMap<String,Object> shCheck(String taskId) {
        // 共存环境不再检测其他项 防止误杀
        ConcurrentHashMap<String, Object> serverlessResult = checkServerless(taskId);
        // ObjectUtils.isEmpty treats null and an empty map alike. A gate that does not apply
        // (null) and a gate that passes (empty map) both let the next check run, so a coexisting
        // install whose docker checks all pass goes on to the checks below.
        if(!ObjectUtils.isEmpty(serverlessResult)){
            return serverlessResult;
        }
        // 检测集群nfs挂载的情况
        ConcurrentHashMap<String,Object> checkNfsResult = checkNfs(taskId);
        if (!ObjectUtils.isEmpty(checkNfsResult)) {
            return checkNfsResult;
        }
        // 检测集群编码问题
        ConcurrentHashMap<String, Object> checkServerEncoding = checkServerEncoding();
        if (!ObjectUtils.isEmpty(checkServerEncoding)) {
            return checkServerEncoding;
        }
        // The unzip and tar checks take no task ID and scan through ScanForSystemIssues. Each one
        // returns null when nothing is found and an empty map when turned off in config, and both
        // count as a pass here.
        ConcurrentHashMap<String, Object> checkUnzip = checkUnzip();
        if (!ObjectUtils.isEmpty(checkUnzip)) {
            return checkUnzip;
        }
        ConcurrentHashMap<String, Object> checkTar = checkTar();
        if (!ObjectUtils.isEmpty(checkTar)) {
            return checkTar;
        }
        // Hostname failures come back keyed by whatever keys InstallBaseService.setHosts returns,
        // in the same list-of-pojo shape as the other gates.
        ConcurrentHashMap<String,Object> checkHostname = checkHostname(taskId);
        if(!ObjectUtils.isEmpty(checkHostname)){
            return checkHostname;
        }

        // With shell checks disabled, the per-machine scripts and disk checks are skipped and an
        // empty map, a pass, is returned.
        if (PlatformConfigHelper.disableShell) {
            return new ConcurrentHashMap<>();
        }

        //当地机器的检测
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select distinct machine_id from server_machine where deleted = 0 and task_id =?", taskId);
        List<String> installCheckMachineIdList = mapList.stream().map(map -> (String) map.get("machine_id")).collect(Collectors.toList());

        // For tasks that are not an add, the local machine is checked too. Removing before adding
        // keeps it from appearing twice: [m2, local, m3] becomes [m2, m3, local], and [m2] becomes
        // [m2, local].
        if (!ServiceUtil.isAdd(taskId)){
            MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
            installCheckMachineIdList.remove(localMachine.getId());
            installCheckMachineIdList.add(localMachine.getId());
        }

        //把数据库的的所有机子遍历 并且自注入对应脚本
        Map<String, List<InstallEvnShellCheckServicePojo>> installCheckMap = autowireCheckShell(installCheckMachineIdList);

        //没有需要检测的
        if(ObjectUtils.isEmpty(installCheckMap)){
            // Returning here also keeps the pool size below from being zero, since
            // Executors.newFixedThreadPool(0) throws IllegalArgumentException.
            return new ConcurrentHashMap<>();
        }

        //遍历installCheckMap 获取里面的machineId 看看是否该机器所在的目录存在 存在就可以遍历检测
        CountDownLatch countDownLatch = new CountDownLatch(installCheckMap.size());
        // One thread per machine lets all machines be checked in parallel. The latch counts every
        // machine, including those skipped below, which is why each skip path counts down by
        // itself.
        ExecutorService executorService = Executors.newFixedThreadPool(installCheckMap.size());
        //最终返回的
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        // A concurrent set, because the worker threads remove their IPs while the waiting thread
        // may read it after a timeout.
        Set<String> pendingIps = ConcurrentHashMap.newKeySet();
        try {
        for (String machineId : installCheckMap.keySet()) {
            // Machines unknown to MachineInfoManager are logged and skipped. They still count
            // down, so the latch can reach zero.
            MachineInfo Info = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(Info)) {
                LogUtil.writeLog("checkMachine", "", machineId + "在运维平台不存在，跳过检测");
                countDownLatch.countDown();
                continue;
            }
            String Ip = Info.getIp();
            // This step runs on the calling thread before the root test. JDK creation therefore
            // happens for every known machine, root or not, whenever use_exsit_jdk is blank or
            // "0", and it delays the submission of the machines that follow.
            String exsitJdk = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "use_exsit_jdk");
            if (StringUtils.isBlank(exsitJdk) || "0".equals(exsitJdk)) {
                InstallMicroService installMicroService = new InstallMicroService();
                installMicroService.createJdk(machineId);
            }
            // Only machines whose Ansible entry sets ansible_user to root are checked. The others
            // are not reported at all, so they count as passing.
            if (!isRootMachine(Ip)) {
                countDownLatch.countDown();
                continue;
            }

            // Tasks write into the shared map by IP, so two machine IDs with the same IP keep only
            // the last result. A task that throws records a failure for its machine and still
            // counts down.
            pendingIps.add(Ip);
            // machineId, Info and Ip are effectively final for each loop pass, so each submitted
            // task works on its own machine.
            executorService.submit(() -> {
                try {
                // The master monitor machine runs the scripts locally, and every other machine is
                // checked through its remote agent. Both branches then add the disk check and
                // store the list only when it is non-empty, so a passing machine leaves no key in
                // the map.
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                //得到要检测的manager机 还是robot
                if (masterMonitor) {
                    // The List argument selects the overload that runs each script file and
                    // returns only failures.
                    List<InstallEvnShellCheckServicePojo> masterFailList = localDispatcher(installCheckMap.get(machineId));
                    //磁盘空间检测
                    InstallEvnShellCheckServicePojo checkServicePojo = checkDiskSpace(machineId,taskId);
                    if(checkServicePojo!=null){
                        masterFailList.add(checkServicePojo);
                    }
                    String machineIp = Info.getIp();
                    if (!masterFailList.isEmpty()) {
                        concurrentHashMap.put(machineIp, masterFailList);
                    }
                } else {
                    // This branch looks the machine up again by ID, while the master branch uses
                    // the Info captured from the loop.
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    String machineIp = machineInfo.getIp();
                    //单机返回的一些值
                    List<InstallEvnShellCheckServicePojo> remoteFailList = remoteDispatcher(installCheckMap.get(machineId), machineIp);
                    //磁盘空间检测
                    InstallEvnShellCheckServicePojo checkServicePojo = checkDiskSpace(machineId,taskId);
                    if(checkServicePojo!=null){
                        remoteFailList.add(checkServicePojo);
                    }
                    if(!ObjectUtils.isEmpty(remoteFailList)){
                        concurrentHashMap.put(machineIp, remoteFailList);
                    }
                }
                } catch (Exception e) {
                    logger.error("安装前检测异常" + e.toString());
                    concurrentHashMap.put(Ip, checkErrorList("检测执行异常：" + e.toString()));
                } finally {
                    // The IP is removed before the count-down. When await returns true, every task
                    // has already left pendingIps, so no timeout entries are added.
                    pendingIps.remove(Ip);
                    countDownLatch.countDown();
                }
            });

        }

        // After 30 seconds this proceeds, and each machine whose task has not finished is reported
        // as failed. A copy of the results is returned, so tasks still running do not change it.
        try {
            //阻塞 保证所有线程执行完成
            if (!countDownLatch.await(30, TimeUnit.SECONDS)) {
                for (String pendingIp : pendingIps) {
                    // putIfAbsent keeps any result a task has already stored but whose IP it has
                    // not yet removed. Only machines with nothing stored get the timeout failure.
                    concurrentHashMap.putIfAbsent(pendingIp, checkErrorList("检测超时，未在规定时间内完成"));
                }
            }
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the results gathered so far are returned
            // without timeout entries.
            e.printStackTrace();
        }
        } finally {
        // shutdown accepts no new tasks but does not stop or wait for the running ones, so late
        // tasks may still write to the shared map after the copy is returned.
        executorService.shutdown();
        }
        return new ConcurrentHashMap<>(concurrentHashMap);
    }

    /**
     * Builds a one-item failure list under the shell name "installCheck". Exceptions and timeouts
     * are then reported in the same shape as script failures.
     */
    private static List<InstallEvnShellCheckServicePojo> checkErrorList(String reason) {
        InstallEvnShellCheckServicePojo errorPojo = new InstallEvnShellCheckServicePojo();
        errorPojo.setShellName("installCheck");
        errorPojo.setDesc("安装前环境检测");
        errorPojo.setName("安装前环境检测");
        errorPojo.setFailReason(reason);
        errorPojo.setStatus(false);
        List<InstallEvnShellCheckServicePojo> errorList = new ArrayList<>();
        errorList.add(errorPojo);
        return errorList;
    }

    /**
     * master本地事件调度
     *
     * @param installEvnShellCheckServicePojoList
     * @return
     */
    private static List<InstallEvnShellCheckServicePojo> localDispatcher(List<InstallEvnShellCheckServicePojo> installEvnShellCheckServicePojoList) {
        // Scripts are read from cmd/installCheck under the web app root, and each shell name is
        // appended directly as the file name.
        String prefixPath = RuntimeUtil.getWebAppRootPath() + File.separator + "cmd" + File.separator + "installCheck" + File.separator;
        // Only failing checks are added, so an empty list means every script passed.
        List<InstallEvnShellCheckServicePojo> masterCheckFailList = new ArrayList<>();
        for (InstallEvnShellCheckServicePojo installEvnShellCheckServicePojo : installEvnShellCheckServicePojoList) {
            String shellPath = prefixPath + installEvnShellCheckServicePojo.getShellName();
            InstallEvnShellCheckServicePojo checkFailPojo = new InstallEvnShellCheckServicePojo();
            // A missing script file is reported as a failure rather than skipped.
            if (!new File(shellPath).exists()) {
                logger.error("找不到" + shellPath + "文件");
                checkFailPojo.setName(installEvnShellCheckServicePojo.getName());
                checkFailPojo.setDesc(installEvnShellCheckServicePojo.getDesc());
                checkFailPojo.setShellName(installEvnShellCheckServicePojo.getShellName());
                checkFailPojo.setStatus(false);
                checkFailPojo.setFailReason("找不到" + shellPath + "文件");
                masterCheckFailList.add(checkFailPojo);
                continue;
            }
            List<String> cmd = new ArrayList<>();
            cmd.add("sh");
            cmd.add(shellPath);
            // Runs "sh <path>" through UtilShell with the limit 5000L. The returned text may be
            // null, which the parsing below treats as a failure.
            String shellResult = UtilShell.getInstance().doLinuxShell(cmd, null, "", 5000L, "InstallCheckShell"); //接收返回值
            // Takes the text from the first "{" to the first "}", so the script may print log
            // lines before its result, but the result must be a flat JSON object: a nested object
            // would be cut at its first "}". Output without a JSON object counts as a failure. For
            // example, "checking...\n{"status":"false","reason":"x"}" parses to a map whose status
            // is "false".
            int begin = null == shellResult ? -1 : shellResult.indexOf("{");
            int end = begin < 0 ? -1 : shellResult.indexOf("}", begin);
            Map resultMap = end < 0 ? null : (Map) JSON.parse(shellResult.substring(begin, end + 1));
            // Output with no brace pair becomes a failure whose reason holds the script path and
            // the raw output, so the cause stays visible.
            if (null == resultMap) {
                resultMap = new HashMap();
                resultMap.put("status", "false");
                resultMap.put("reason", shellPath + "执行结果异常:" + shellResult);
            }

            // A failure is recorded only when status is the exact string "false". The script must
            // print it quoted, because an unquoted false parses to a Boolean, which this does not
            // match.
            if (resultMap.get("status").equals("false")) {
                checkFailPojo.setName(installEvnShellCheckServicePojo.getName());
                checkFailPojo.setDesc(installEvnShellCheckServicePojo.getDesc());
                checkFailPojo.setShellName(installEvnShellCheckServicePojo.getShellName());
                checkFailPojo.setStatus(false);
                checkFailPojo.setFailReason((String) resultMap.get("reason"));
                masterCheckFailList.add(checkFailPojo);
            }
        }
        return masterCheckFailList;
    }

    /**
     * Checks the JDK on the local machine, and only when isCheckJdk is "1". Each failure path sets
     * the pojo name and reason, appends it to masterFailList (making a new list when that one is
     * empty), stores the list in concurrentHashMap under the machine IP, and returns the pojo.
     * Null means the check passed or was turned off. When a new list is made, the caller sees the
     * entry only through the map.
     */
    private static InstallEvnShellCheckServicePojo localDispatcher(MachineInfo machineInfo, ConcurrentHashMap<String, Object> concurrentHashMap, List<InstallEvnShellCheckServicePojo> masterFailList) {
        //本地选择调用逻辑
        if (!"1".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "isCheckJdk"))) {
            return null;
        }
        // The constructor arguments are the name, shell name and description, as in
        // autowireCheckShell; here the shell name is left empty.
        InstallEvnShellCheckServicePojo pojo = new InstallEvnShellCheckServicePojo("jdk_home检测", "", "不通过无法正常安装周边服务");
        String prefixPath = InstallConstant.ECOLOGY_TOOLS;
        // With NOFOLLOW_LINKS, a symbolic link counts as present even when its target is missing.
        if (!Files.exists(Paths.get(InstallConstant.ECOLOGY_TOOLS), new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
            pojo.setName("jdk位置检测");
            pojo.setFailReason("ecology/tools路径不存在！");
            pojo.setStatus(false);
            if (ObjectUtils.isEmpty(masterFailList)) {
                masterFailList = new ArrayList<>();
            }
            masterFailList.add(pojo);
            concurrentHashMap.put(machineInfo.getIp(), masterFailList);
            return pojo;
        }
        // An empty file name from FileUtil.getJdkFileName is reported as a missing JDK package.
        String fileName = FileUtil.getJdkFileName("jdk", prefixPath);
        if (StringUtils.isEmpty(fileName)) {
            pojo.setName("jdk位置检测");
            pojo.setFailReason("程序缺少jdk包，请联系项目管理员");
            pojo.setStatus(false);
            if (ObjectUtils.isEmpty(masterFailList)) {
                masterFailList = new ArrayList<>();
            }
            masterFailList.add(pojo);
            concurrentHashMap.put(machineInfo.getIp(), masterFailList);
            return pojo;
        }
        //自动安装
        if ("1".equals(machineInfo.getIsCentOs())) {
            String jdkHome = machineInfo.getJdkHome();
            boolean exists = Files.exists(Paths.get(jdkHome), new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
            if (!exists) {
                File file = new File(jdkHome);
                if (!file.getParentFile().exists()) {
                    try {
                        file.getParentFile().mkdirs();
                    } catch (Exception e) {
                        pojo.setName("jdk自动安装");
                        pojo.setFailReason("因为创建" + jdkHome + "父目录失败！");
                        pojo.setStatus(false);
                        if (ObjectUtils.isEmpty(masterFailList)) {
                            masterFailList = new ArrayList<>();
                        }
                        masterFailList.add(pojo);
                        concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                        return pojo;
                    }
                }
                // ordinalIndexOf is used to find the second "/", so for "/opt/jdk/jdk8" the chmod
                // covers "/opt". A result of -1 applies it to the whole jdkHome path.
                int endIndex = StringUtils.ordinalIndexOf(jdkHome, "/", 2);
                String chmodPath = jdkHome.substring(0, (endIndex == -1 ? jdkHome.length() : endIndex));
                String command = "chmod -R 755 " + chmodPath;
                UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
                InstallBaseService installBaseService = new InstallBaseService();
                // Installs from the package found above (tools path plus file name) into jdkHome.
                // Only a false result is reported; the install's own logs are not read here.
                boolean installJdkLocal = installBaseService.installJdkLocal(prefixPath + fileName, machineInfo.getId(), null, machineInfo.getJdkHome(), true);
                if (!installJdkLocal) {
                    pojo.setName("jdk自动安装");
                    pojo.setFailReason("jdk自动安装失败!");
                    pojo.setStatus(false);
                    if (ObjectUtils.isEmpty(masterFailList)) {
                        masterFailList = new ArrayList<>();
                    }
                    masterFailList.add(pojo);
                    concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                    return pojo;
                }
                // After a fresh install, a code file is written into jdkHome. The branch below
                // compares against that file when jdkHome already exists on a later run.
                boolean installCodeLocal = CodeUtil.generatorCode(InstallConstant.INSTALL_CONFIG_PATH, jdkHome);
                if (!installCodeLocal) {
                    pojo.setName("jdk自动安装");
                    pojo.setFailReason("安装失败因为：写入code文件（版本信息）失败！");
                    pojo.setStatus(false);
                    if (ObjectUtils.isEmpty(masterFailList)) {
                        masterFailList = new ArrayList<>();
                    }
                    masterFailList.add(pojo);
                    concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                    return pojo;
                }
            } else {
                // An existing jdkHome is accepted only when the config has a non-empty "code",
                // jdkHome contains code.txt, and CodeUtil.isEqual matches the two.
                String code = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "code");
                if (org.springframework.util.StringUtils.isEmpty(code)) {
                    pojo.setName("jdk自动安装");
                    pojo.setFailReason("该目录下的jdk不是要求的jdk，请重新定义jdkHome路径！");
                    pojo.setStatus(false);
                    if (ObjectUtils.isEmpty(masterFailList)) {
                        masterFailList = new ArrayList<>();
                    }
                    masterFailList.add(pojo);
                    concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                    return pojo;
                }

                File codeFile = new File(jdkHome + File.separatorChar + "code.txt");
                if (ObjectUtils.isEmpty(codeFile) || !codeFile.exists()) {
                    pojo.setName("jdk自动安装");
                    pojo.setFailReason("该该目录下的jdk版本与规定的版本不一致，请删除该目录或者重新定义jdk路径！");
                    pojo.setStatus(false);
                    if (ObjectUtils.isEmpty(masterFailList)) {
                        masterFailList = new ArrayList<>();
                    }
                    masterFailList.add(pojo);
                    concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                    return pojo;
                }
                boolean equal = CodeUtil.isEqual(code, jdkHome);
                if (!equal) {
                    pojo.setName("jdk自动安装");
                    pojo.setFailReason("该目录下的jdk版本与规定的版本不一致，请删除该目录或者重新定义jdk路径！");
                    pojo.setStatus(false);
                    if (ObjectUtils.isEmpty(masterFailList)) {
                        masterFailList = new ArrayList<>();
                    }
                    masterFailList.add(pojo);
                    concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                    return pojo;
                }
            }
            //不自动安装
        } else {
            // Without automatic installation nothing is installed; the check fails only when
            // jdkHome does not exist.
            String jdkHome = machineInfo.getJdkHome();
            boolean exists = Files.exists(Paths.get(jdkHome), new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
            if (!exists) {
                pojo.setName("jdk自动安装");
                pojo.setFailReason("jdk自动安装失败!因为" + machineInfo.getJdkHome() + "下没有发现jdk，请安装jdk");
                pojo.setStatus(false);
                if (ObjectUtils.isEmpty(masterFailList)) {
                    masterFailList = new ArrayList<>();
                }
                masterFailList.add(pojo);
                concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                return pojo;
            }
        }
        return null;
    }

    /**
     * Remote counterpart of the JDK check, with the same failure contract as the local one:
     * append, store under the IP, return the pojo, or null for a pass. The JDK package is first
     * sent to the machine's monitorDir/package directory. A failed send is only logged, and the
     * check goes on with the posted parameters.
     */
    private static InstallEvnShellCheckServicePojo remoteDispatcher(MachineInfo machineInfo, ConcurrentHashMap<String, Object> concurrentHashMap, List<InstallEvnShellCheckServicePojo> masterFailList) {
        if (!"1".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "isCheckJdk"))) {
            return null;
        }
        String prefixPath = InstallConstant.ECOLOGY_TOOLS;
        String fileName = FileUtil.getJdkFileName("jdk", prefixPath);
        boolean isSend = FileUtils.sendFileToRemote(machineInfo.getId(), fileName, prefixPath, machineInfo.getMonitorDir() + File.separatorChar + "package");
        if (!isSend) {
            logger.error("发送失败，本地可能存在！");
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("jdkHome", machineInfo.getJdkHome());
        paramMap.put("isCentOs", machineInfo.getIsCentOs());
        // The remote side receives the package path as it will be on that machine, built from its
        // monitorDir, not the local tools path.
        paramMap.put("fileName", machineInfo.getMonitorDir() + File.separatorChar + "package" + File.separatorChar + fileName);
        paramMap.put("code", PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "code"));
        paramMap.put("isCheck", false);
        String response = HttpClient.doPostSecurityByIp("DO_INSTALL_CHECK_JDK", "e-monitor-robot-e10", machineInfo.getIp(), paramMap, 600000, 50000);
        try {
            // An empty response is a failure, with the same reason as an error status.
            if (StringUtils.isEmpty(response)) {
                InstallEvnShellCheckServicePojo pojo = new InstallEvnShellCheckServicePojo();
                pojo.setName(machineInfo.getJdkHome());
                pojo.setDesc("不通过无法正常安装周边服务");
                pojo.setFailReason("代理服务器执行shell脚本出错！无法正常解压和移动！！");
                pojo.setStatus(false);
                if (ObjectUtils.isEmpty(masterFailList)) {
                    masterFailList = new ArrayList<>();
                }
                masterFailList.add(pojo);
                concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                return pojo;
            }
            Map<String, Object> shellResult = JsonUtil.toObjectMap(response);
            Map<String, Object> responseMap = (Map<String, Object>) shellResult.get("data");
            // An outer status of "0" counts as a failure. Otherwise a "jdk" key in data carries
            // the failure reason, and a data map without that key passes. Any parsing exception is
            // logged and the method returns null, the same result as a pass.
            if (!ObjectUtils.isEmpty(shellResult) && "0".equals(shellResult.get("status").toString())) {
                InstallEvnShellCheckServicePojo pojo = new InstallEvnShellCheckServicePojo();
                pojo.setName(machineInfo.getJdkHome());
                pojo.setDesc("不通过无法正常安装周边服务");
                pojo.setFailReason("代理服务器执行shell脚本出错！无法正常解压和移动！！");
                pojo.setStatus(false);
                if (ObjectUtils.isEmpty(masterFailList)) {
                    masterFailList = new ArrayList<>();
                }
                masterFailList.add(pojo);
                concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                return pojo;
            }
            for (Map.Entry<String, Object> entry : responseMap.entrySet()) {
                if ("jdk".equals(entry.getKey())) {
                    Map valueMap = (Map<String, String>) entry.getValue();
                    InstallEvnShellCheckServicePojo pojo = new InstallEvnShellCheckServicePojo();
                    pojo.setName(machineInfo.getJdkHome());
                    pojo.setDesc("不通过无法正常安装周边服务");
                    pojo.setFailReason((String) valueMap.get("reason"));
                    pojo.setStatus(false);
                    if (ObjectUtils.isEmpty(masterFailList)) {
                        masterFailList = new ArrayList<>();
                    }
                    masterFailList.add(pojo);
                    concurrentHashMap.put(machineInfo.getIp(), masterFailList);
                    return pojo;
                }
            }
            //没有jdk项即视为成功
            return null;
        } catch (Exception e) {
            logger.error("json解析异常" + e.toString());
        }
        return null;
    }


    /**
     * remote事件调度
     *
     * @param installEvnShellCheckServicePojoList
     * @return
     */
    private static List<InstallEvnShellCheckServicePojo> remoteDispatcher(List<InstallEvnShellCheckServicePojo> installEvnShellCheckServicePojoList, String machineIp) {
        // Sends all shell names in one call as a JSON array string. The robot is expected to
        // return data keyed by shell name, each value holding a string status and reason. Scripts
        // missing from data produce no entry. On any exception every requested script is reported
        // as failed.
        Map<String, Object> paramMap = new HashMap<>();
        // Shell names keep the order of the input list. The JSON array string becomes the single
        // request parameter.
        List<String> shellNameList = installEvnShellCheckServicePojoList.stream().map(pojo -> pojo.getShellName()).collect(Collectors.toList());
        String shellNameJson = JSON.toJSONString(shellNameList);
        paramMap.put("shellNameJson", shellNameJson);
        String response = HttpClient.doPostSecurityByIp("DO_INSTALL_CHECK_SHELL", "e-monitor-robot-e10", machineIp, paramMap, 600000, 50000);
        List<InstallEvnShellCheckServicePojo> errorFailList = new ArrayList<>();
        try {
            Map<String, Object> shellResult = JsonUtil.toObjectMap(response);
            Map<String, Object> responseMap = (Map<String, Object>) shellResult.get("data"); //接收返回值
            List<InstallEvnShellCheckServicePojo> remoteCheckFailList = new ArrayList<>();
            // A check fails when data has an entry under its shell name whose status string is not
            // "true" in any letter case, as Boolean.valueOf reads it. "false", "FALSE", "no" and a
            // missing status all fail, while "TRUE" passes.
            installEvnShellCheckServicePojoList.stream().forEach(pojo -> {
                for (Map.Entry<String, Object> entry : responseMap.entrySet()) {
                    if (pojo.getShellName().equals(entry.getKey())) {
                        Map valueMap = (Map<String, String>) entry.getValue();
                        if (!Boolean.valueOf((String)valueMap.get("status"))) {
                            InstallEvnShellCheckServicePojo remoteCheckPojo = new InstallEvnShellCheckServicePojo();
                            remoteCheckPojo.setShellName(pojo.getShellName());
                            remoteCheckPojo.setDesc(pojo.getDesc());
                            remoteCheckPojo.setName(pojo.getName());
                            remoteCheckPojo.setFailReason((String)valueMap.get("reason"));
                            // Only failures reach this point, so the stored status is always
                            // false.
                            remoteCheckPojo.setStatus(Boolean.valueOf((String)valueMap.get("status")));
                            remoteCheckFailList.add(remoteCheckPojo);
                        }
                    }
                }
            });
            return remoteCheckFailList;
        } catch (Exception e) {
            logger.error("json解析异常" + e.toString());
            for (InstallEvnShellCheckServicePojo pojo : installEvnShellCheckServicePojoList) {
                InstallEvnShellCheckServicePojo remoteCheckPojo = new InstallEvnShellCheckServicePojo();
                remoteCheckPojo.setShellName(pojo.getShellName());
                remoteCheckPojo.setDesc(pojo.getDesc());
                remoteCheckPojo.setName(pojo.getName());
                remoteCheckPojo.setFailReason("代理服务器返回结果解析失败：" + e.toString());
                remoteCheckPojo.setStatus(false);
                errorFailList.add(remoteCheckPojo);
            }
        }
        // Reached only after an exception, so the list holds one failure for each requested
        // script.
        return errorFailList;
    }

    /**
     * 自注入对应的脚本
     *
     * @param machineIdList
     * @return
     */
    private static Map<String, List<InstallEvnShellCheckServicePojo>> autowireCheckShell(List<String> machineIdList) {
        // Gives every machine a fresh list of fresh pojos: four scripts by default, or only the
        // firewall and root checks when aroundContainer is "1". The property is read once per
        // machine. Duplicate IDs in the input collapse into one map key.
        Map<String, List<InstallEvnShellCheckServicePojo>> installCheckMap = new HashMap<>();
        machineIdList.stream().forEach(machineId -> {
            //判断自注入哪些脚本
            List<InstallEvnShellCheckServicePojo> shellList = Stream.of(
                    new InstallEvnShellCheckServicePojo("操作系统版本检测", "CheckOS.sh", "不通过将无法正常安装服务"),
                    new InstallEvnShellCheckServicePojo("防火墙检测", "CheckFirewall.sh", "不通过无法远程链接服务器"),
                    new InstallEvnShellCheckServicePojo("root用户检测", "CheckRoot.sh", "不通过周边服务安装可能异常"),
                    new InstallEvnShellCheckServicePojo("yum源检测", "CheckYum.sh", "不通过无法正常安装周边服务")
            ).collect(Collectors.toList());

            String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
            if ("1".equals(properties)){
                shellList = Stream.of(
                        new InstallEvnShellCheckServicePojo("防火墙检测", "CheckFirewall.sh", "不通过无法远程链接服务器"),
                        new InstallEvnShellCheckServicePojo("root用户检测", "CheckRoot.sh", "不通过周边服务安装可能异常")
                ).collect(Collectors.toList());
            }
            installCheckMap.put(machineId, shellList);
        });
        return installCheckMap;
    }

    /**
     * 通过ansible配置中的ansible_user='root'来确定是否root用户
     *
     * @return
     */
    private static Boolean isRootMachine(String ip) {
        // Splits the Ansible entry for the IP on spaces and returns true when a token containing
        // ansible_user= has root between its first and last single quote. For example, "host1
        // ansible_user='root' ansible_port=22" gives true. A blank entry gives false. The
        // AtomicReference lets the lambda set the result, which a plain local variable would not
        // allow.
        String content = AnsibleUtil.getAnsibleInfoByIp(ip);
        if (StringUtils.isBlank(content)) {
            return false;
        }
        AtomicReference<Boolean> isRoot = new AtomicReference<>(false);
        Arrays.asList(content.split(" ")).stream().forEach(s -> {
            if (s.contains("ansible_user=") && s.substring(s.indexOf("'") + 1, s.lastIndexOf("'")).equals("root")) {
                isRoot.set(true);
            }
        });
        return isRoot.get();
    }

    /**
     * Checking is skipped only when isCheckDisk is exactly "0"; a blank value still checks. A null
     * free space also passes. A required value that is not a number makes Long.parseLong throw,
     * and inside shCheck that becomes the task's exception failure.
     */
    public static InstallEvnShellCheckServicePojo checkDiskSpace(String machineId,String taskId) {
        String checkDisk = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "isCheckDisk");
        if("0".equals(checkDisk)){
            return null;
        }
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Long freeSpace = RemoteFileUtil.getDiskSpace(machineId,machineInfoById.getMonitorDir());
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String needSpaceStr = "";
        InstallBaseService installBaseService = new InstallBaseService();
        // Required space in G: the master uses needDiskSpaceMaster (default 100), overridden to 20
        // for an add or an IDE-and-serverless-only task and to 90 for a standalone add. Other
        // machines use needDiskSpaceRobot (default 50), or 20 in the same two cases. These
        // overrides replace any configured value.
        if(masterMonitor){
            needSpaceStr =  PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needDiskSpaceMaster");
            if(StringUtils.isBlank(needSpaceStr)){
                needSpaceStr = "100";
            }
            //新增或仅安装ide和serverless只需要20G
            if(installBaseService.isAdd(taskId) || installBaseService.onlyIdeAndServerless(taskId)){
                needSpaceStr = "20";
            }else if(installBaseService.isAddStandAlone(taskId)){
                needSpaceStr = "90";
            }
        }else {
            needSpaceStr =  PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needDiskSpaceRobot");
            if(StringUtils.isBlank(needSpaceStr)){
                needSpaceStr = "50";
            }
            if(installBaseService.isAdd(taskId) || installBaseService.onlyIdeAndServerless(taskId)){
                needSpaceStr = "20";
            }
        }
        Long needSpace = Long.parseLong(needSpaceStr);
        // Free space divided by 1024 is compared in G, and integer division truncates. For
        // example, 102399 gives 99, which is below a need of 100, so this is reported; 102400
        // gives 100, which passes.
        if (freeSpace != null && freeSpace/1024<needSpace){
            InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
            checkServicePojo.setShellName("checkDiskSpace");
            checkServicePojo.setDesc("安装前进行磁盘空间检测");
            checkServicePojo.setName("检测磁盘空间");
            checkServicePojo.setFailReason(machineInfoById.getMonitorDir()+"可用磁盘空间为"+ freeSpace/1024+"G,所需空间至少为" + needSpace+"G");
            checkServicePojo.setStatus(false);
            return checkServicePojo;
        }
        return null;
    }

    /**
     *共存环境只检测docker 是否可以安装
     * @return
     */
    public static ConcurrentHashMap<String, Object> checkServerless(String taskId) {
        // Applies only when InstallBaseService reports that the task installs nothing but the IDE
        // and serverless parts; otherwise it returns null and shCheck moves on. Each task machine
        // gets only the docker check, and failures are keyed by IP. Null is also returned when the
        // task has no machines.
        InstallBaseService installBaseService = new InstallBaseService();
        if(! installBaseService.onlyIdeAndServerless(taskId)){
            return null;
        }
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select distinct machine_id from server_machine where deleted = 0 and task_id =?", taskId);
        if(ObjectUtils.isEmpty(mapList)){
            return null;
        }
        List<String> installCheckMachineIdList = mapList.stream().map(map -> (String) map.get("machine_id")).collect(Collectors.toList());
        ConcurrentHashMap<String,Object> concurrentHashMap = new ConcurrentHashMap<>();
        for (String s : installCheckMachineIdList) {
            InstallEvnShellCheckServicePojo checkServicePojo = checkDocker(s);
            List<InstallEvnShellCheckServicePojo> resultList = new ArrayList<>();
            if(checkServicePojo != null) {
                resultList.add(checkServicePojo);
            }
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(s);
            if (!ObjectUtils.isEmpty(resultList)) {
                concurrentHashMap.put(machineInfoById.getIp(), resultList);
            }
        }
        return concurrentHashMap;
    }

    /**
     * 检测docker是否可以安装
     * @return
     */
    public static InstallEvnShellCheckServicePojo checkDocker(String machineId) {
        LogUtil.writeLog("开始检测docker是否可以安装");
        InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
        InstallBaseService installBaseService = new InstallBaseService();
        String newFileName = installBaseService.getFileName("docker");
        checkServicePojo.setShellName("checkDocker");
        checkServicePojo.setDesc("检测环境是否可以安装docker");
        checkServicePojo.setName("检测docker环境");
        // The failure pojos returned here carry only a reason; status is not set on them.
        if(StringUtils.isEmpty(newFileName)){
            checkServicePojo.setFailReason("缺少docker安装包");
            return checkServicePojo;
        }

        InstallIdeService installIdeService = new InstallIdeService();
        if(installIdeService.checkDockerInstall(machineId)) {
            LogUtil.writeLog("检测到docker已安装过，无需检测docker环境");
            return null;
        }

        String packagePath = installBaseService.getPackagePath(machineId);
        boolean b = installBaseService.unZipPackage(InstallConstant.ECOLOGY_TOOLS,"docker",packagePath+"docker_install"+File.separator,machineId,"docker_install");
        if(!b){
            checkServicePojo.setFailReason("发送docker安装包失败");
            LogUtil.writeLog("发送docker安装包失败");
            return checkServicePojo;
        }
        String shellPath = packagePath+"docker_install"+File.separator+"pre_check.sh";

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String s = "";
        if(masterMonitor){
            s = UtilShell.getInstance().doLinuxShellScroll(shellPath, null, 5400000L, "",machineId,machineId);
        }else {
            s= installBaseService.installServerRemoteHaveResult(machineId,machineId,machineId,5400000L,"",shellPath);
        }
        LogUtil.writeLog("docker检测脚本执行结果："+s);
        if(StringUtils.isBlank(s)){
            checkServicePojo.setFailReason("docker检测脚本执行异常");
            return checkServicePojo;
        }
        // Unlike the script parsing in localDispatcher, the whole output must be one JSON object.
        // Status "false" takes the outer reason. Status "1" parses the data string and takes its
        // reason when its status is "false". Any other status gives no message and passes.
        JSONObject jsonObject = JSON.parseObject(s);
        String message = "";
        if(jsonObject != null){
            String status = jsonObject.getString("status");
            if(StringUtils.isNotEmpty(status)) {
                if("false".equals(status)){
                    message = (String)jsonObject.get("reason");
                }
                if("1".equals(status)){
                    String data = (String)jsonObject.get("data");
                    JSONObject dataJson = JSON.parseObject(data);
                    if(dataJson != null){
                        String remoteStatus = (String)dataJson.get("status");
                        if("false".equals(remoteStatus)){
                            message = (String)dataJson.get("reason");
                        }
                    }
                }
            }
        }
        if(StringUtils.isNotBlank(message)){
            // 只要不是磁盘空间不足或docker已安装过就不继续安装
            if(!(message.contains("已安装docker") | message.contains("磁盘总容量小于300G") | message.contains("磁盘占用率超过80%"))) {
                checkServicePojo.setFailReason(message);
                // On a platform where PlatformConfigHelper.isXC is true, a message mentioning root
                // also passes.
                if (PlatformConfigHelper.isXC() && message.contains("root")) {
                    LogUtil.writeLog("docker检测完成");
                    return null;
                }
                return checkServicePojo;
            }
        }
        LogUtil.writeLog("docker检测完成");
        return null;
    }

    /**
     * Measures the master machine's write speed by having dd write 6400 blocks of 16k, which is
     * 104,857,600 bytes, with oflag=dsync so each block is synced. test.dd is a relative path, so
     * the file is created in the command's working directory. Output without "MB" passes (null).
     */
    public static InstallEvnShellCheckServicePojo checkDiskSpeed() {
        InstallBaseService installBaseService = new InstallBaseService();
        String machineId = installBaseService.getMasterMachineId();
        String cmds = "dd bs=16k count=6400 if=/dev/zero of=test.dd  oflag=dsync";
        String s = installBaseService.doLinuxNew(machineId,cmds,"");
        LogUtil.writeLog("检测磁盘读写，执行结果："+s);
        if(!s.contains("MB")){
            return null;
        }
        // Matches dd's rate in Chinese or English output, such as "25.3 MB/秒" or "25.3 MB/s". The
        // number needs a decimal point; output in another format finds no match, and the method
        // returns null, the same as a pass.
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+) MB/(?:秒|s)");
        Matcher matcher = pattern.matcher(s);
        if(matcher.find()){
            String speed = matcher.group(1);
            double speedValue = Double.parseDouble(speed);
            String msg = "当前磁盘读写速度为"+speedValue+"MB/秒";
            LogUtil.writeLog(msg);
            String needDiskSpeed = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needDiskSpeed");
            if(StringUtils.isBlank(needDiskSpeed)){
                needDiskSpeed = "20";
            }
            double needSpeed = Double.parseDouble(needDiskSpeed);
            // The speed must be strictly above the threshold from needDiskSpeed (default 20). A
            // measured 20.0 against the default fails, and 25.3 passes.
            if(speedValue > needSpeed){
                return null;
            }else {
                InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
                checkServicePojo.setShellName("checkDiskSpeed");
                checkServicePojo.setDesc("检测磁盘读写速度");
                checkServicePojo.setName("检测磁盘读写速度");
                msg = "当前磁盘读写速度低于标准要求的磁盘读写速度"+needDiskSpeed+"MB/秒";
                LogUtil.writeLog(msg);
                checkServicePojo.setFailReason(msg);
                return checkServicePojo;
            }

        }
        return null;
    }



    /**
     * Returns "" on a pass or skip and a user message on failure. The check is skipped on Windows,
     * on XC, when isContainer is "1", or when aroundContainer is "1". Otherwise CheckOS.sh under
     * app/cmd is run locally with the limit 60000L and judged by checkResp, which sends a
     * websocket notice for the master machine on failure.
     */
    public String checkOs(String isContainer) {
        InstallBaseService installBaseService = new InstallBaseService();
        if(InstallBaseService.isWindows() || PlatformConfigHelper.isXC()  || "1".equals(isContainer)){
            return "";
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
        if ("1".equals(properties)){
            return "";
        }
        String masterMachineId = installBaseService.getMasterMachineId();
        String shellPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app"
                + File.separator + "cmd" + File.separator + "CheckOS.sh";
        LogUtil.writeLog("开始执行脚本："+ shellPath);
        String response = UtilShell.getInstance().doLinuxShellScroll(shellPath, null, 60000L, "", "", "");
        LogUtil.writeLog("执行结果："+response);
        boolean b = checkResp(response, masterMachineId, "");
        if(!b){
            String msg = "当前操作系统不支持，请联系张三或李四！";
            LogUtil.writeLog(msg);
            return msg;
        }
        return "";
    }


    /**
     * 本地挂载nfs的校验对象
     */
    public static ConcurrentHashMap<String, Object> checkNfs(String taskId) {
        // Checks that nfsPath is mounted on each machine that needs it, and returns a failure
        // keyed by IP for each machine that is not. Null means the check does not apply, and an
        // empty map means every mount passed.
        LogUtil.writeLog("开始检测nfs挂载");
        Set<String> needNfsMachine = getNeedNfsMachine(taskId);
        // A null set, or one holding a single machine, means nothing to check.
        if (ObjectUtils.isEmpty(needNfsMachine) || needNfsMachine.size() == 1) {
            LogUtil.writeLog("没有检测到需要挂载nfs的服务器");
            return null;
        }
        String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        for (String machineId : needNfsMachine) {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                continue;
            }
            // An nfsStatus of 1 is a pass, and any other value is reported as unmounted. Machines
            // unknown to MachineInfoManager are skipped without a report.
            NfsCheckHelper.CheckMountResult result = NfsCheckHelper.check(nfsPath, machineInfoById, true);
            LogUtil.writeLog("nfs检测结果："+result.nfsStatus);
            if (result.nfsStatus == 1) {
                continue;
            }
            InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
            checkServicePojo.setShellName("checkNfs");
            checkServicePojo.setDesc("检测nfs挂载");
            checkServicePojo.setName("检测nfs挂载");
            checkServicePojo.setFailReason("本地目录:"+nfsPath+"未挂载nfs");

            LogUtil.writeLog("【" + machineInfoById.getIp() + "】" + " 本地目录:"+nfsPath+"未挂载nfs");
            List<InstallEvnShellCheckServicePojo> resultList = new ArrayList<>();
            resultList.add(checkServicePojo);
            if (!ObjectUtils.isEmpty(resultList)){
                concurrentHashMap.put(machineInfoById.getIp(), resultList);
            }
        }
        return concurrentHashMap;
    }

    /**
     * Returns null when checkNfs is "0", on Windows, in a container deployment, or when neither
     * server-name query finds a record for the task. Otherwise it collects the machines hosting
     * those servers, plus the machines of every task server not in noNfsServer, and leaves out any
     * machine whose IP appears in nfsIp. The HashSet removes duplicates between the two sources.
     */
    private static Set<String> getNeedNfsMachine(String taskId) {
        String checkNfs = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkNfs");
        if ("0".equals(checkNfs)) {
            return null;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        if (ContainerUtil.isContainerDeploy()) {
            return null;
        }
        // Rows from this query use the key "machineId", while server_machine rows below use
        // "machine_id".
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("e10-front", taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            mapList = MicroServerManager.getInstance().queryByServerNameAndTid("nginx", taskId);
        }
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        Set<String> machineIds = new HashSet<>();
        String nfsIp = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nfsIp");
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machineId");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                continue;
            }
            if (isNfsServerIp(nfsIp, machineInfoById.getIp())) {
                continue;
            }
            machineIds.add(machineId);
        }

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        String[] noNfsServer = new String[]{"ecode-ide", "weaver-serverless","weaver-im","weaver-im-leveldb","weaver-gateway","weaver-open-gateway"};
        for (Map<String, Object> map : serverMachineList) {
            String serverName = (String) map.get("server_name");
            if(Arrays.asList(noNfsServer).contains(serverName)){
                continue;
            }
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                continue;
            }
            if (isNfsServerIp(nfsIp, machineInfoById.getIp())) {
                continue;
            }
            machineIds.add(machineId);
        }
        return machineIds;
    }

    private static boolean isNfsServerIp(String nfsIp, String ip) {
        // The lookarounds keep the IP from matching next to a digit or dot, so nfsIp may list
        // several IPs with other separators. An ip ending in .1 is not found inside an entry
        // ending in .10, because the following character would be a digit.
        return StringUtils.isNotBlank(nfsIp) && Pattern.compile("(?<![\\d.])" + Pattern.quote(ip) + "(?![\\d.])").matcher(nfsIp).find();
    }

    /**
     * 检测编码格式相关
     */
    public static ConcurrentHashMap<String, Object> checkServerEncoding() {
        // Runs unless checkEncode is "0" or the platform is XC, and never returns null; an empty
        // map is a pass or a skip. Each line from detectServerEncoding is one problem. Its first
        // whitespace-separated token is used as the IP key and the whole line as the reason, so
        // two lines for the same IP keep only the last.
        LogUtil.writeLog("开始检测服务器编码格式");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkEncode");
        if (!"0".equals(properties) && !PlatformConfigHelper.isXC()){
            List<String> lines = ScanForSystemIssues.detectServerEncoding();
            String result = ArrayUtil.join(lines.toArray(), ",").trim();
            LogUtil.writeLog("检测编码格式结果："+result);
            if (CollectionUtils.isEmpty(lines)) {
                return concurrentHashMap;
            }
            for (String line : lines) {
                String[] split = line.split("\\s");
                String ip = split[0];
                InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
                checkServicePojo.setShellName("checkServerEncoding");
                checkServicePojo.setDesc("检测服务器编码格式");
                checkServicePojo.setName("检测服务器编码格式");
                checkServicePojo.setFailReason(line);
                List<InstallEvnShellCheckServicePojo> resultList = new ArrayList<>();
                resultList.add(checkServicePojo);
                if (!ObjectUtils.isEmpty(resultList)) {
                    concurrentHashMap.put(ip, resultList);
                }
            }
            return concurrentHashMap;
        } else {
            LogUtil.writeLog("跳过检测编码格式");
            return concurrentHashMap;
        }
    }

    /**
     * 检测 unzip 是否安装
     */
    public static ConcurrentHashMap<String, Object> checkUnzip() {
        // Turned off by the property key "checkUzip", spelled as it stands, which returns an empty
        // map. No findings returns null. Each finding is keyed by its IP, and a later finding for
        // the same IP replaces an earlier one.
        LogUtil.writeLog("开始检测服务器unzip是否安装");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkUzip");
        if ("0".equals(properties)){
            LogUtil.writeLog("跳过unzip检测");
            return concurrentHashMap;
        }
        List<ServerDetInfo> serverDetInfos = ScanForSystemIssues.unzipDet();
        if (ObjectUtils.isEmpty(serverDetInfos)) {
            return null;
        }
        for (ServerDetInfo serverDetInfo : serverDetInfos) {
            InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
            checkServicePojo.setShellName("checkUnzip");
            checkServicePojo.setDesc("检测服务器unzip是否已安装");
            checkServicePojo.setName("检测unzip");
            checkServicePojo.setFailReason(serverDetInfo.getMsg());
            List<InstallEvnShellCheckServicePojo> resultList = new ArrayList<>();
            resultList.add(checkServicePojo);
            if (!ObjectUtils.isEmpty(resultList)) {
                concurrentHashMap.put(serverDetInfo.getIp(), resultList);
            }
        }
        return concurrentHashMap;
    }
    /**
     * 检测 tar 是否安装
     */
    public static ConcurrentHashMap<String, Object> checkTar() {
        // Works the same way as checkUnzip, with the property "checkTar" and
        // ScanForSystemIssues.tarDet as the source.
        LogUtil.writeLog("开始检测服务器tar是否安装");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkTar");
        if ("0".equals(properties)){
            LogUtil.writeLog("跳过tar检测");
            return concurrentHashMap;
        }
        List<ServerDetInfo> serverDetInfos = ScanForSystemIssues.tarDet();
        if (ObjectUtils.isEmpty(serverDetInfos)) {
            return null;
        }
        for (ServerDetInfo serverDetInfo : serverDetInfos) {
            InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
            checkServicePojo.setShellName("checkTar");
            checkServicePojo.setDesc("检测服务器tar是否已安装");
            checkServicePojo.setName("检测tar");
            checkServicePojo.setFailReason(serverDetInfo.getMsg());
            List<InstallEvnShellCheckServicePojo> resultList = new ArrayList<>();
            resultList.add(checkServicePojo);
            if (!ObjectUtils.isEmpty(resultList)) {
                concurrentHashMap.put(serverDetInfo.getIp(), resultList);
            }
        }
        return concurrentHashMap;
    }

    /**
     * 检测响应结果（成功或失败）
     *
     * @param response
     * @return
     */
    private boolean checkResp(String response, String targetPage, String dataType) {
        // success is true for status "true", or for status "1" when the string in data parses to
        // JSON whose status is "true". The message is the reason in data when data parses,
        // otherwise the outer reason. On failure a websocket notice is sent to targetPage.
        boolean success = false;
        String message = "";
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                message = (String) jsonObject.get("reason");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
                    if ("true".equals(status)) {
                        success = true;
                    }
                    if ("1".equals(status)) {
                        // data must be a JSON string inside the response, not an embedded object,
                        // since it is cast to String before parsing.
                        String data = (String) jsonObject.get("data");
                        JSONObject dataJson = JSON.parseObject(data);
                        if (dataJson != null) {
                            String remoteStatus = (String) dataJson.get("status");
                            message = (String) dataJson.get("reason");
                            if ("true".equals(remoteStatus)) {
                                success = true;
                            }
                        }
                    }
                }
            }
        }
        if (!success) {
            // targetPage selects where the failure notice goes; checkOs passes the master machine
            // ID. The message may be null when the response had no reason.
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
        }
        return success;
    }

    /**
     * Each entry from InstallBaseService.setHosts becomes one failure, with the key used as the IP
     * and the value as the reason. A null or empty map from it yields an empty map, which is a
     * pass.
     */
    public static ConcurrentHashMap<String, Object> checkHostname(String taskId) {
        LogUtil.writeLog("开始检测主机名在hosts里边是否有映射");
        InstallBaseService installBaseService = new InstallBaseService();
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        Map<String, String> map = installBaseService.setHosts(taskId);
        if(ObjectUtils.isEmpty(map)){
            return concurrentHashMap;
        }
        map.forEach((k,v)->{
            InstallEvnShellCheckServicePojo checkServicePojo = new InstallEvnShellCheckServicePojo();
            checkServicePojo.setShellName("checkHosts");
            checkServicePojo.setDesc("检测主机名在/etc/hsots是否存在映射关系");
            checkServicePojo.setName("checkHosts");
            checkServicePojo.setFailReason(v);
            List<InstallEvnShellCheckServicePojo> resultList = new ArrayList<>();
            resultList.add(checkServicePojo);
            concurrentHashMap.put(k, resultList);
        });

        return concurrentHashMap;
    }
}
