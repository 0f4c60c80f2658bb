/*
 * Prepares the monitor platform for an upgrade. beforeMethod runs a long, fixed sequence of steps:
 * platform setting changes, remote Nginx log cleanup, a Nacos property push, JVM start-option
 * updates for E10 microservices, menu SQL seeding, start-script fixes, log collector config
 * generation and, for four listed versions, a push of a new agent package to the listed agents. It
 * returns null to let the upgrade go on, or a message string that ends the current attempt. Many
 * steps write a marker into SystemSetting when they finish, so a repeated call skips the finished
 * steps and reaches the next check. Remote work goes through HttpClient and the shared
 * taskExecutor, whose tasks are joined before the method moves on, and builderSH supplies the
 * catalina.sh that the agent push copies to agents lacking one.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.ui.dto.ElkInfoDto;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.ApplogService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.services.performance.NginxLogArchiver;
import weaver.monitor.rule.common.ui.util.FilebeatUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CheckNacosPropertiesUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.HttpDownloadUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * Implements both hooks of MonitorRuleInterface, with all real work in beforeMethod. Instance
 * fields are filled each time an instance is built, and the code itself builds extra instances for
 * filebeatDoing and builderSH, so those repeat the Spring lookups and path building.
 */
public class MonitorRuleService implements MonitorRuleInterface {
    /**
     * Static lookups run once, when the class initialises, so the Spring context must already be
     * available the first time this class is touched.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    /**
     * Gives getMasterInfo and the agent page used by batchUpdateAgent; each per-agent task there
     * builds its own MonitorAgentService instead of sharing this one.
     */
    private MonitorAgentService server = new MonitorAgentService();
    /**
     * Backs every E10_MICRO, E10_ELK and around_server lookup in beforeMethod and filebeatDoing.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * Executes the seeded menu and role-menu SQL one line at a time in beforeMethod.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Queried only by forGateway, to find the machines where a server was installed successfully.
     */
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);

    /**
     * Used once, to read every user row so that users other than ids 1 and 2 can be named in the
     * final notice.
     */
    private MonitorUserMapper monitorUserMapper = SpringContextUtil.getBean(MonitorUserMapper.class);
    /**
     * Named Spring executor that runs the per-server start-option updates and the per-agent
     * upgrade tasks; both callers block on join until every submitted task has ended.
     */
    private static Executor taskExecutor = SpringContextUtil.getBean("taskExecutor", Executor.class);
    /**
     * Ends with the separator, like the path below, so a file name can follow it directly;
     * batchUpdateAgent opens its permissions and uploads from it.
     */
    private String robotPackagePath = RuntimeUtil.getWebAppRootPath() +
            File.separator + "updateAgent" + File.separator;

    /**
     * Searched for the newest e-monitor-update archive, which is unpacked in place;
     * batchUpdateAgent appends file names directly, so a name X becomes the web app root, then
     * updateMasterAndAgent, then X.
     */
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() +
            File.separator + "updateMasterAndAgent" + File.separator;

    /**
     * Runs the pre-upgrade steps in a fixed order. A returned message ends only this attempt:
     * markers written by steps that already finished stay set, so the next call skips them and
     * reaches the next check. Failures from the version query, the compareVersion parse or the
     * start.sh and stop.sh reads are not caught and leave the method as exceptions.
     */
    @Override
    public String beforeMethod() {
        System.out.println("升级前逻辑");
        // 新状态更新
        if (!PlatformConfigHelper.isTomcat()) {
            // On every non-Tomcat platform these two settings are rewritten on each call without a
            // marker, so a value set elsewhere between upgrades is overwritten here.
            SystemSetting.setProperty("ansibleToHttp", "0");
            SystemSetting.setProperty("agentUpgrade", "ansible");
        }

        // tomcat升级相关开关设置
        if(!"5".equals(SystemSetting.getProperty("tomcatUpgradeOpen"))){
            // tomcatUpgradeOpen is its own marker: once it reads 5, tomcatUpgrade3 is no longer
            // reset to 0 on later calls.
            SystemSetting.setProperty("tomcatUpgrade3", "0");
            SystemSetting.setProperty("tomcatUpgradeOpen", "5");
        }

        // 自动升级关闭
        SystemSetting.setProperty("autoUpgrade", "");

        // 清理nginx脏日志
        if (!"1".equals(SystemSetting.getProperty("clearDirtyNginxDir"))) {
            // 清理本机脏日志
            new NginxLogArchiver().clearDirtyDir();

            // 清理所有机器脏日志
            List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
            // A null or empty machine list skips the remote pass, but the marker below is still
            // written, so the remote cleanup is not tried again.
            if (null != machineInfoList && machineInfoList.size() > 0) {
                for (MachineInfo info : machineInfoList) {
                    String machineName = info.getMachineName();
                    String ip = info.getIp();
                    Map<String, Object> map = new HashMap<>();
                    // Entries whose name contains the master-node label are skipped, because the
                    // local directory was cleared just above; every other enabled machine gets the
                    // request at its own IP.
                    if (!machineName.contains("运维平台主节点")) {
                        try {
                            map.put("ip", ip);
                            // Each request is wrapped on its own, so an unreachable machine only
                            // prints a stack trace and the loop goes on. Failures are not
                            // recorded, and the completion marker is written anyway.
                            HttpClient.doPostSecurityByIp("clearDirtyNginxDir", "e-monitor-robot-server",
                                    ip, map, 10 * 60 * 1000, 5 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // 清理完成标志
            SystemSetting.setProperty("clearDirtyNginxDir", "1");
        }

        // 升级前置验证安装状态
        boolean openMonitorUpgrade = true;
        try {
            // If the check itself throws, openMonitorUpgrade keeps its initial true and the
            // upgrade proceeds; only an explicit false returns the message below.
            openMonitorUpgrade = ServiceUtil.isOpenMonitorUpgrade();
            if (!openMonitorUpgrade) {
                // Returned before the Nacos push, the start-option changes and the SQL run, so
                // none of those have happened yet; the settings changes and the Nginx cleanup
                // above already have.
                return "暂不支持运维平台升级，请先安装好E10###1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 升级前重置分析开关
        SystemSetting.setProperty("redis-bigKey", "0");

        // 获取运维节点
        MonitorInfo masterMonitor = server.getMasterInfo();

        // 信创前置操作
        if (PlatformConfigHelper.isXC()) {
            // On XC platforms the robot entry under ROBOT_PATH is deleted on every call where it
            // exists, through XcUtils.
            if (new File(InstallConstant.ROBOT_PATH + "robot").exists()) {
                XcUtils.deleteFile(InstallConstant.ROBOT_PATH + "robot");
            }
        }

        // 特殊处理
        try {
            // TongWeb 环境将 WebModuleOnly 设置为 true
            if(PlatformConfigHelper.isTongWeb()){
                //获取external.vmoptions文件路径
                String externalvmoptions = PlatformConfigHelper.monitorMidPath + File.separator + "bin" + File.separator + "external.vmoptions";
                // A missing external.vmoptions leaves TongWeb unchanged. Any line holding both
                // WebModuleOnly and false counts as a match and sets flag, even if its text
                // differs from the exact WebModuleOnly=false that replace looks for; the file is
                // then still rewritten, only trimmed.
                if(new File(externalvmoptions).exists()) {
                    List<String> lines = XcUtils.getListByLine(externalvmoptions);
                    ArrayList<String> newLines = new ArrayList<>();
                    boolean flag = false;
                    for(String line : lines) {
                        if(line.contains("WebModuleOnly") && line.contains("false")) {
                            newLines.add(line.replace("WebModuleOnly=false", "WebModuleOnly=true").trim());
                            flag = true;
                        }else {
                            // Every kept line is trimmed, so a rewrite also drops leading and
                            // trailing spaces from all lines.
                            newLines.add(line.trim());
                        }
                    }
                    // 如果发生更改
                    if(flag){
                        // The backup is taken before the write and only when something matched; a
                        // later run finds WebModuleOnly=true, matches nothing and leaves both
                        // files alone.
                        XcUtils.copyFile(externalvmoptions, externalvmoptions+".bak");
                        XcUtils.writeContent2File(externalvmoptions, newLines);
                    }

                }
            }
        } catch (Exception e) {
            // Any failure in the TongWeb edit is printed and the upgrade continues, with the file
            // unchanged or with only the backup written.
            e.printStackTrace();
        }

        // 推动nacos配置
        String x = pushNacosWeaver();
        // A non-null result from pushNacosWeaver becomes this method's message; while the Nacos
        // marker is unset, the next call tries the push again.
        if (x != null) {
            return x;
        }

        // 业务代码
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        // orderByDesc on update_time puts the most recent MASTER_ROBOT row first, and that row's
        // version counts as the running version.
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        // With no MASTER_ROBOT row, get(0) throws IndexOutOfBoundsException, which nothing in this
        // method catches.
        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);
        String version = monitorVersionLog.getVersion();
        System.out.println("升级前版本" + version);
        // 根据不同版本，做相关的跨版本的数据补齐工作
        if (compareVersion(version, "V5.0.9.920251012-RC") < 0) {
            // 小于此版本
            LogUtil.writeLog("upgradeMonitor", "", "当前版本低于V5.0.9.920251012-RC，当前版本：" + version);
            try {
                String serverBatchConfig = SystemSetting.getProperty("serverBatchConfig");
                if (!"1".equals(serverBatchConfig)) {
                    // Each E10_MICRO server gets its own batchConfigUpdate call with a single id.
                    // An exception from any call leaves the loop before the marker, so the next
                    // call starts again from the first server, including servers already updated.
                    List<ServerInfo> serverInfos = serverInfoMapper.getServerInfosByType("E10_MICRO");
                    for (ServerInfo serverInfo : serverInfos) {
                        ServerConfigIptVO serverConfigIptVO = new ServerConfigIptVO();
                        serverConfigIptVO.setIds(Arrays.asList(serverInfo.getId()));
                        serverConfigIptVO.setValue("-DisUseAsyncFinishRefresh=false");
                        new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO);
                    }
                    // 添加完成标志
                    SystemSetting.setProperty("serverBatchConfig", "1");
                }
            } catch (Exception e) {
                // Printed and skipped; serverBatchConfig stays unset.
                e.printStackTrace();
            }
        }
        try {
            // 检查当前版本的 JDK 是否被 E10 服务占用
            if (PlatformConfigHelper.isTomcat() && !SystemUtils.IS_OS_WINDOWS) {
                // Runs through /bin/sh so the pipe works. awk keeps the second column, which in ps
                // -ef output is the PID, so the output holds one PID per line for each process
                // whose command line contains e-monitor/bin, the grep itself included.
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add("ps -ef|grep e-monitor/bin|awk '{print $2}'");
                // Runs in the master monitor directory fetched earlier; the newline argument is
                // the separator that the split below relies on.
                String output = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "\n", 60000, "");
                String[] split = output.split("\n");
                List<String> pidList = Arrays.asList(split.clone()); // 拷贝数组以避免修改原数组
                List<ServerInfo> localE10ServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalE10ServerInfos();
                for (ServerInfo serverInfo : localE10ServerInfos) {
                    // A match means a local E10 service runs from a process started out of
                    // e-monitor/bin, and the upgrade stops with a warning; servers without a PID
                    // are skipped.
                    if (serverInfo.getPid() != null && pidList.contains(serverInfo.getPid())) {
                        // 只有在 pid 存在且在列表中时才返回警告信息
                        return "E10服务与运维平台可能共用JDK，建议联系运维平台-陈明协助处理";
                    }
                }
            }
        }catch (Exception e){
            // A failing ps call or lookup is printed and handled as no match, so the upgrade goes
            // on.
            e.printStackTrace();
        }

        // 批量修改启动项
        try {
            String serverBatchConfigStart = SystemSetting.getProperty("serverBatchConfigStart");
            // Runs once: the marker is written only after every task below has been joined without
            // error.
            if (!"1".equals(serverBatchConfigStart)) {
                List<ServerInfo> serverInfos = serverInfoMapper.getServerInfosByType("E10_MICRO");
                List<CompletableFuture<MonitorInfo>> result = new ArrayList<>();
                for (ServerInfo serverInfo : serverInfos) {
                    // One async task per E10_MICRO server on taskExecutor. The task sets the
                    // preload start option unless the name is one of the five excluded services,
                    // and always yields null.
                    CompletableFuture<MonitorInfo> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                                // getServerName is dereferenced directly, so a server with a null
                                // name fails its task; join then throws, and the outer catch skips
                                // the marker.
                                if (!serverInfo.getServerName().equals("weaver-gateway") && !serverInfo.getServerName().equals("weaver-open-gateway")&& !serverInfo.getServerName().equals("weaver-im")
                                        &&!serverInfo.getServerName().equals("weaver-im-leveldb")&& !serverInfo.getServerName().equals("weaver-intunifyauth-backserver")) {
                                    ServerConfigIptVO serverConfigIptVO = new ServerConfigIptVO();
                                    serverConfigIptVO.setIds(Arrays.asList(serverInfo.getId()));
                                    serverConfigIptVO.setValue("-DisOpenPreloadResources=false");
                                    new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO);
                                }
                                return null;
                            }
                            , taskExecutor);
                    result.add(objectCompletableFuture);
                }
                // join waits for every task and rethrows a task failure as CompletionException.
                // The collected list holds nothing, because every task yields null, so it is
                // discarded; the call is there to wait.
                result.stream().map(CompletableFuture::join)
                        .filter(Objects::nonNull).collect(Collectors.toList());
                // 记录此次批量修改开关
                SystemSetting.setProperty("serverBatchConfigStart", "1");
            }
        } catch (Exception e) {
            // A CompletionException from join or a query failure lands here;
            // serverBatchConfigStart stays unset, so every server is updated again on the next
            // call.
            e.printStackTrace();
        }

        // 添加角色-菜单配置数据
        List<String> initSqls = new ArrayList<>();
        // 记录权限被修改的用户
        List<String> useNameList = new ArrayList<>();
        try {
            String menuSqlInit = SystemSetting.getProperty("menuSqlInit");
            if (!"1".equals(menuSqlInit)) {
                // selectList(null) reads all users with no condition. Ids 1 and 2 are left out of
                // the report; every other name is listed, whatever the SQL below does.
                List<MonitorUser> monitorUsers = monitorUserMapper.selectList(null);
                for (MonitorUser monitorUser : monitorUsers) {
                    Integer id = monitorUser.getId();
                    if (1 != id && 2 != id) {
                        // useNameList is filled only in the call that performs the seeding. Once
                        // menuSqlInit is 1 it stays empty, so the permission notice at the end is
                        // returned in that one call at most.
                        useNameList.add(monitorUser.getUserName());
                    }
                }

                // Menu lines are queued before role-menu lines and run in that order. Each line of
                // a file goes to execute as a whole statement, so a statement spread over several
                // lines is sent in pieces.
                initSqls.addAll(initSqlFile("monitor_menu.sql"));
                initSqls.addAll(initSqlFile("monitor_role_menu.sql"));

                for (String sql : initSqls) {
                    System.out.println("升级前sql执行逻辑"+ sql);
                    try {
                        jdbcTemplate.execute(sql);
                    } catch (Exception t) {
                        // A failing line only prints its stack trace, so the loop always reaches
                        // the marker; the seeding runs once whatever each statement does.
                        t.printStackTrace();
                    }
                }
                // 标志修改完成
                SystemSetting.setProperty("menuSqlInit", "1");
            }
        } catch (Exception e) {
            // A failure reading users or the SQL resources lands here, and menuSqlInit stays
            // unset; names already added to useNameList are still reported at the end.
            e.printStackTrace();
        }
        // 确保启停脚本首行为bash解释器声明
        if (PlatformConfigHelper.isTomcat() && SystemUtils.IS_OS_LINUX) {
            // Only for Tomcat on Linux. Both scripts are read whole; an empty file makes get(0)
            // throw IndexOutOfBoundsException, which is not caught here.
            File start = new File(RuntimeUtil.getMonitorPath(), "start.sh");
            File stop = new File(RuntimeUtil.getMonitorPath(), "stop.sh");
            List<String> startLine = FileUtil.readLines(start, "utf-8");
            List<String> stopLine = FileUtil.readLines(stop, "utf-8");
            // The check is a substring test on the first line, so a first line such as #!/bin/bash
            // -e counts as present. Otherwise the line is prepended, the file is rewritten as
            // UTF-8 and then passed to the project FileUtil.power.
            if (!startLine.get(0).contains("#!/bin/bash")) {
                startLine.add(0, "#!/bin/bash");
                FileUtil.writeLines(startLine, start, "utf-8");
                weaver.monitor.util.FileUtil.power(start);
            }
            if (!stopLine.get(0).contains("#!/bin/bash")) {
                stopLine.add(0, "#!/bin/bash");
                FileUtil.writeLines(stopLine, stop, "utf-8");
                weaver.monitor.util.FileUtil.power(stop);
            }
        }

        // 生成filebeat配置
        try {
            String fileBeatInit = SystemSetting.getProperty("fileBeatInit");
            // The marker is inverted here: the step runs whenever fileBeatInit is anything but 0,
            // unset included, and writes 0 when done; an exception from filebeatDoing skips that
            // write.
            if(!"0".equals(fileBeatInit)) {
                // A fresh instance is used, so its mapper fields are fetched from Spring again;
                // the returned list is ignored.
                MonitorRuleService monitorRuleService = new MonitorRuleService();
                monitorRuleService.filebeatDoing();
                // 添加完成标志
                SystemSetting.setProperty("fileBeatInit", "0");
            }
        } catch (Exception e) {
            // Config generation failures are printed, and the upgrade goes on without the marker.
            e.printStackTrace();
        }

        // First page of 999 E10_MICRO servers, with no keyword or status filter; servers beyond
        // the 999th are not reached by the log task update below.
        Page<ServerInfo> serverInfoPage = new Page<>(1, 999);
        IPage<ServerInfo> e10_micro = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "E10_MICRO",
                null, new ArrayList<>(), 0, null,
                null, null);
        List<ServerInfo> records = e10_micro.getRecords();

        Map<String, Object> requestBody = new HashMap<>();
        try {
            // Runs on every call, without a marker. A new map is built for each server; one
            // failure ends the loop, so later servers keep their old log task settings until the
            // next call.
            for (ServerInfo record : records) {
                requestBody = new HashMap<>();
                requestBody.put("intervalTime", 5);
                requestBody.put("logType", 1);
                requestBody.put("open", 1);
                requestBody.put("status", 2);
                requestBody.put("serverIds", Arrays.asList(record.getId()));
                new ApplogService().updateTaskSetting(requestBody);

            }
        } catch (Exception e) {
            // A failing update is printed, and the rest of the method still runs.
            e.printStackTrace();
        }


        if (PlatformConfigHelper.isTomcat() && !SystemUtils.IS_OS_WINDOWS) {
            System.out.println("升级前版本" + version);
            // Only the four listed stored versions on non-Windows Tomcat get the agent push. The
            // fixed 60 s wait follows even when batchUpdateAgent threw, and the list of per-agent
            // failures it returns is not inspected here.
            if ("V5.0.9.320240808-RC".equals(version) || "V5.0.9.320240814-RC".equals(version) || "V5.0.9.320240813-RC".equals(version) || "V5.0.9.320240809-RC".equals(version)) {
                try {
                    batchUpdateAgent();
                } catch (Exception e) {
                    System.out.println("升级前置失败");
                    e.printStackTrace();
                }
                LogUtil.writeLog("upgradeMonitor", "", "升级前等待");
                try {
                    // InterruptedException is printed and swallowed, so the thread's interrupt
                    // status stays cleared and the method goes on to the notices.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // 提示需要重启Nginx服务
        try {
            // The marker is set before the message is returned. When users need their permissions
            // reconfigured, that notice is returned first and this one follows on the next attempt.
            // Otherwise the first attempt on a non-Windows host stops here with the Nginx restart
            // notice, and the next attempt runs past it to the steps below.
            if (!"2".equals(SystemSetting.getProperty("nginxDockerShow")) && !SystemUtils.IS_OS_WINDOWS && useNameList.isEmpty()) {
                SystemSetting.setProperty("nginxDockerShow", "2");
                return "本次升级需要重启Nginx服务。</br>\n" +
                        "影响：可能会导致E10服务中断5S左右，但不排除个别无法成功启动Nginx的情况。</br>\n" +
                        "建议：建议您选择合适的时机进行升级。如升级启动异常，请联系-运维平台陈明。</br>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 提示权限需要重新配置的用户
        if (!useNameList.isEmpty()) {
            // List.toString gives the bracketed form: users a and b appear as [a, b] inside the
            // message.
            String userNames = useNameList.toString();
            return "由于运维平台新界面上线，本次升级后 用户" + userNames +
                    "的权限在升级后需重新配置才可正常使用，请升级后联系运维平台-陈明协助处理";
        }

        // null means no step stopped the upgrade and no notice is pending.
        return null;
    }

    /**
     * Static, so it runs without an instance. Returns null when the push already happened or when
     * the deployment is not a container one; any other result is a message for the user. In a
     * container deployment it sets weaver.installed.enable to false in the local copy of
     * weaver.properties for Nacos, pushes that file to DEFAULT_GROUP and then writes the marker.
     */
    public static String pushNacosWeaver() {
        if ("1".equals(SystemSetting.getProperty("nacosAddValue"))) {
            return null;
        }

        if (ContainerUtil.isContainerDeploy()) {
            // A missing or empty disableNacos setting becomes empty text. Only 1 stops here, and
            // no marker is written, so every call returns this message until the setting changes.
            String disableNacos = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableNacos"), "");
            if ("1".equals(disableNacos)) {
                System.out.println("发现nacos无法联通，请手动将nacos中weaver.properties中weaver.installed.enable配置项的值改为false");
                return "发现nacos无法联通，请手动将nacos中weaver.properties中weaver.installed.enable配置项的值改为false";
            }
            try {
                if (!"1".equals(SystemSetting.getProperty("nacosAddValue"))) {
                    File file = CheckNacosPropertiesUtils.getLocalNacosFile("20240430", "weaver.properties");
                    // The property is written only when it is not already false; the push below
                    // happens either way.
                    String value = PropUtil.getProperties(file.getPath(), "weaver.installed.enable");
                    if (!Objects.equals("false", value)) {
                        PropUtil.putSafeProperties(file.getPath(), "weaver.installed.enable", "false");
                    }
                    // The marker follows a successful push only. Any exception while reading,
                    // editing or pushing returns the failure message and leaves it unset, so the
                    // next call tries again.
                    NacosUtil.pushConfig("DEFAULT_GROUP", "weaver.properties", file.getPath());
                    // 添加完成标志
                    SystemSetting.setProperty("nacosAddValue", "1");
                }
            } catch (Exception e) {
                System.out.println("nacos修改错误");
                e.printStackTrace();
                return "升级前推送nacos配置失败，请先检查nacos服务连接状态，之后再一次升级运维平台版本！";
            }

        }
        return null;
    }

    /**
     * Rewrites regist.sh on each machine where serverName was installed by the latest successful
     * task. It reads the existing script for its Java path and config-centre credential tokens,
     * then fills a fixed launch template with those values, the service's heap size and package
     * name, the machine's port and install path and the first Nacos around-server address. Finally
     * it backs up the old script, writes the new one and makes it executable on that machine.
     */
    private void forGateway(String serverName) {
        // Id of the latest successful install task; rows from other tasks are not touched.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        //先进行网关处理，修复

        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("deleted", "0");
        queryMap.put("status", "4");//安装成功状态
        queryMap.put("task_id", successTaskId);
        queryMap.put("server_name", serverName);
        // selectByMap uses the map keys as column names, so the keys must be spelled as the
        // database columns.
        List<ServerMachine> serverMachines = serverMachineMapper.selectByMap(queryMap);
        //先模版
        for (ServerMachine serverMachine : serverMachines) {
            // The placeholders ${XMS}, ${XMX}, $DEPLOY_DIR, ${USE_PORT}, ${RUN_ENV},
            // ${Nacos_ADDRESS}, ${Nacos_Port}, $JAVA_HOME and $APP_NAME are replaced below by
            // plain string substitution before the script is written, not by the shell.
            String str = "#!/bin/bash\n" +
                    "ulimit -n 65535 2>&1 >/dev/null\n" +
                    "JVM_NACOS=\"-DXms${XMS}m -DXmx${XMX}m -Dlog.path=\"$DEPLOY_DIR\"/logs -Djava.security.egd=file:/dev/./urandom -Dserver.port=${USE_PORT} -Dspring.profiles.active=${RUN_ENV} -Denv=${RUN_ENV} " +
                    " -Dspring.cloud.nacos.discovery.server-addr=${Nacos_ADDRESS}:${Nacos_Port} -Dspring.cloud.nacos.config.server-addr=${Nacos_ADDRESS}:${Nacos_Port} \"\n" +
                    "$JAVA_HOME/bin/java  $JVM_NACOS -jar " +
                    " $DEPLOY_DIR/$APP_NAME.jar >> \"$DEPLOY_DIR\"/$APP_NAME.log 2>&1 >/dev/null\n";
            //拿数据库的数据
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryAllByServerName(serverName);

            //机器id
            String machineId = serverMachine.getMachineId();
            // Looked up by the row's machine id; a null result fails at getId just below.
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            //获取记录的java_home

            String configcenterUser = null;
            String configcenterPassword = null;
            String javaHome = null;
            // Non-master machines are read remotely by IP through RemoteFileUtil, and the master
            // node reads the file locally; both branches run the same token scan.
            if (!MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
                //读取逐行   -Dweaver.framework.configcenter.username    $JAVA_HOME/bin/java 之间的内容
                List<String> lineContend = RemoteFileUtil.getLineContend(serverMachine.getInstallPath() + "/regist.sh", machineInfo.getIp());
                //拿到了第一行命令，里面有数据，但是不是干净的
                for (String line : lineContend) {
                    //需要在line中找到以 bin/java结尾的字符串
                    if (line.contains("bin/java")) {
                        // Splits on single spaces and keeps the last token that contains bin/java,
                        // cut at lastIndex - 4 to drop the final /bin/java. For /opt/jdk/bin/java
                        // the last slash is at index 12, so substring(0, 8) gives /opt/jdk.
                        String[] s = line.split(" ");
                        for (String path : s) {
                            if (path.contains("bin/java")) {
                                int lastIndex = path.lastIndexOf('/');

                                String newPath = (lastIndex != -1) ? path.substring(0, lastIndex - 4) : path;
                                javaHome = newPath;
                            }
                        }
                    }
                    // Whole tokens such as -Dweaver.framework.configcenter.username=u are kept, so
                    // they can go into the template unchanged. The password token is only looked
                    // for on a line that also carries the username option.
                    if (line.contains("-Dweaver.framework.configcenter.username")) {
                        String[] s = line.split(" ");
                        for (String path : s) {
                            if (path.contains("-Dweaver.framework.configcenter.username")) {

                                configcenterUser = path;
                            }
                            if (path.contains("-Dweaver.framework.configcenter.password")) {

                                configcenterPassword = path;
                            }
                        }
                    }
                }
            } else {
                // 直接读取文件获取javahome
                try {
                    // The same scan on the local file. An IOException is printed, and the method
                    // goes on with whatever values were found before it.
                    BufferedReader reader = new BufferedReader(new FileReader(serverMachine.getInstallPath() + "/regist.sh"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("bin/java")) {
                            String[] s = line.split(" ");
                            for (String path : s) {
                                if (path.contains("bin/java")) {
                                    int lastIndex = path.lastIndexOf('/');

                                    String newPath = (lastIndex != -1) ? path.substring(0, lastIndex - 4) : path;
                                    javaHome = newPath;
                                }
                            }
                        }
                        if (line.contains("-Dweaver.framework.configcenter.username")) {
                            String[] s = line.split(" ");
                            for (String path : s) {
                                if (path.contains("-Dweaver.framework.configcenter.username")) {

                                    configcenterUser = path;
                                }
                                if (path.contains("-Dweaver.framework.configcenter.password")) {

                                    configcenterPassword = path;
                                }
                            }
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //带上配置中心账号密码
            if (configcenterUser != null) {
                // Chosen only when a username token was found; both tokens are placed between the
                // port option and the profile options.
                str = "#!/bin/bash\n" +
                        "ulimit -n 65535 2>&1 >/dev/null\n" +
                        "JVM_NACOS=\"-DXms${XMS}m -DXmx${XMX}m -Dlog.path=\"$DEPLOY_DIR\"/logs -Djava.security.egd=file:/dev/./urandom -Dserver.port=${USE_PORT} " + configcenterUser + " " + configcenterPassword + " -Dspring.profiles.active=${RUN_ENV} -Denv=${RUN_ENV} " +
                        " -Dspring.cloud.nacos.discovery.server-addr=${Nacos_ADDRESS}:${Nacos_Port} -Dspring.cloud.nacos.config.server-addr=${Nacos_ADDRESS}:${Nacos_Port} \"\n" +
                        "$JAVA_HOME/bin/java  $JVM_NACOS -jar " +
                        " $DEPLOY_DIR/$APP_NAME.jar >> \"$DEPLOY_DIR\"/$APP_NAME.log 2>&1 >/dev/null\n";
            }

            Long xms = null;
            Long xmx = null;
            String packageName = null;
            // Each row of the service overwrites the previous values, so the last row decides.
            // split takes a regular expression in which the dot matches any character; for
            // weaver-gateway.jar the only match is the ending, so weaver-gateway is kept.
            for (Map<String, Object> map : maps) {
                xms = (Long) map.get("init_xmx");

                packageName = (String) map.get("package_name");
                String[] split = packageName.split(".jar");
                packageName = split[0];

            }
            // Both heap values come from init_xmx, so an init_xmx of 512 gives -DXms512m and
            // -DXmx512m in the script.
            xmx = xms;
            str = str.replace("${XMS}", xms + "");
            str = str.replace("${XMX}", xmx + "");
            //安装路径
            str = str.replace("$DEPLOY_DIR", serverMachine.getInstallPath());
            //端口
            str = str.replace("${USE_PORT}", serverMachine.getServerPort());
            //环境
            str = str.replace("${RUN_ENV}", "txproduction");
            //nacos
            List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nacos");
            // The first row of the nacos around servers supplies address and port; with none,
            // get(0) throws and no later machine is processed.
            Map<String, Object> map = mapList.get(0);
            String ip = ((String) map.get("ip"));
            String port = ((String) map.get("port"));
            str = str.replace("${Nacos_ADDRESS}", ip);
            str = str.replace("${Nacos_Port}", port);
            //JAVA_HOME
            str = str.replace("$JAVA_HOME", javaHome);

            // $JAVA_HOME and $APP_NAME are substituted last. String.replace throws
            // NullPointerException for a null replacement, so a script with no bin/java token, or
            // a service with no rows, stops the method here.
            str = str.replace("$APP_NAME", packageName);


            // 日志中隐藏配置中心密码
            String logStr = configcenterPassword != null
                    ? str.replace(configcenterPassword, "-Dweaver.framework.configcenter.password=******") : str;
            LogUtil.writeLog("gateway", "", "返回结果：" + logStr);

            InstallBaseService installBaseService = new InstallBaseService();
            String file = serverMachine.getInstallPath() + "/regist.sh";
            //先备份
            String shell = "mv " + file + " " + file + (new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss").format(new Date()));
            // The old script is moved aside with a timestamp in dd-MM-yyyy-HH:mm:ss form appended
            // straight to its name, before the new text is written to the same path.
            installBaseService.doLinux(machineId, shell, null);
            //写入新脚本到指定位置
            RemoteFileUtil.writeToFile(serverMachine.getInstallPath() + "/regist.sh", str, machineId);

            // chmod follows the write, so the new script is executable; on a single file -R has no
            // further effect.
            shell = "chmod -R 755  " + serverMachine.getInstallPath() + "/regist.sh";
            installBaseService.doLinux(machineId, shell, null);


        }
    }

    /**
     * Regenerates Logstash and Filebeat configuration from the stored server list and returns the
     * E10_MICRO servers it used. Logstash configs are written only when at least one kafka server
     * exists, each pointing at all kafka addresses and at the first elasticsearch server. Filebeat
     * configs are written for every filebeat server either way, each listing the E10 services on
     * the same IP.
     */
    public List<ServerInfo> filebeatDoing() {
        // 获取所有的E10_ELK里面的filebeat
        Page<ServerInfo> serverInfoPage = new Page<>(1, 999);
        // The same Page instance, first page with size 999, goes to every query here; each
        // result's records are read right after its own query.
        IPage<ServerInfo> e10_micro_result = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "E10_MICRO",
                null, new ArrayList<>(), 0, null,
                null, null);
        List<ServerInfo> e10_micro = e10_micro_result.getRecords();
        IPage<ServerInfo> e10_around_result = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "around_server",
                null, new ArrayList<>(), 0, null, null, null);

        e10_around_result.getRecords();

        IPage<ServerInfo> e10_elk_result = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "E10_ELK",
                null, new ArrayList<>(), 0, null,
                null, null);
        List<ServerInfo> recordsElk = e10_elk_result.getRecords();
        // Servers are sorted into roles by exact service name; every E10_ELK record needs a
        // non-null name, or these streams throw.
        List<ServerInfo> elasticsearchs = recordsElk.stream().filter(x -> x.getServerName().equals("elasticsearch")).collect(Collectors.toList());
        List<ServerInfo> logstash = recordsElk.stream().filter(x -> x.getServerName().equals("logstash")).collect(Collectors.toList());
        List<ServerInfo> kafkas = recordsElk.stream().filter(x -> x.getServerName().equals("kafka")).collect(Collectors.toList());
        StringBuilder kafkaIpPorts = new StringBuilder();
        if (!kafkas.isEmpty()) {
            // Addresses are joined by commas with no trailing comma: kafka servers A and B give
            // A,B, and a single one gives A. With no kafka the text stays empty and is still
            // passed to every Filebeat config below.
            for (int i = 0; i <kafkas.size() ; i++) {
                if(i<kafkas.size()-1){
                    kafkaIpPorts.append(kafkas.get(i).getIpPortServer()).append(",");
                }else{
                    kafkaIpPorts.append(kafkas.get(i).getIpPortServer());
                }

            }

            for (ServerInfo logstash2 : logstash) {
                // elasticsearchs.get(0) needs an elasticsearch record whenever kafka exists;
                // otherwise it throws before any Filebeat config is written.
                FilebeatUtil.generateLogstashConfig(logstash2.getId(), logstash2.getMachineInfo().getIp(), logstash2.getInstallPath(), kafkaIpPorts.toString(), elasticsearchs.get(0).getIpPortServer());
            }
        }

         //无论elk是否安装，都进行filebeat配置信息生成
        List<ServerInfo> filebeat = recordsElk.stream().filter(x -> x.getServerName().equals("filebeat")).collect(Collectors.toList());
        // ip comes from the filebeat server's machine, while hostName takes that server's
        // getIpPortServer value.
        for (ServerInfo serverInfo : filebeat) {
            ElkInfoDto elkInfoDto = new ElkInfoDto();
            elkInfoDto.setIp(serverInfo.getMachineInfo().getIp());
            elkInfoDto.setHostName(serverInfo.getIpPortServer());
            Set<ElkInfoDto.ApplicationInfo> apps = new HashSet<>();
            // 过滤相同ip的e10

            List<ServerInfo> collect = e10_micro.stream().filter(x ->
                    serverInfo.getMachineInfo().getIp().equals(x.getMachineInfo().getIp())
            ).collect(Collectors.toList());

            // Only E10 services whose machine IP equals the filebeat machine's IP get an entry,
            // each with the service name and install path.
            for (ServerInfo info : collect) {
                ElkInfoDto.ApplicationInfo applicationInfo = new ElkInfoDto.ApplicationInfo();
                applicationInfo.setServiceName(info.getServerName());
                applicationInfo.setServicePath(info.getInstallPath());
                apps.add(applicationInfo);
            }
            elkInfoDto.setApplicationInfos(apps);
            elkInfoDto.setFilebeatConfigPath(serverInfo.getInstallPath());
            FilebeatUtil.generateFilebeatConfig(serverInfo.getId(), elkInfoDto,kafkaIpPorts.toString());
        }
        // Returns the E10_MICRO records from the first query, not the generated configs.
        return e10_micro;
    }

    /**
     * No work is done after the upgrade; always returns null.
     */
    @Override
    public String afterMethod() {
        return null;
    }

    /**
     * Reads a classpath resource resolved against the package of BaseDbService, one list entry per
     * line. A read failure (UncheckedIOException) leaves the list empty, so the caller executes nothing for that file.
     */
    private List<String> initSqlFile(String sqlName) {
        List<String> rs = new ArrayList<>();
        try {
            rs = IOUtils.readLines(BaseDbService.class.getResourceAsStream(sqlName), "utf-8");
        } catch (java.io.UncheckedIOException e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * 代理批量升级
     */
    public List<MonitorInfo> batchUpdateAgent() {
        // 代理包名称
        String fileName = "";

        // Picks the newest file, by lastModified, whose name contains e-monitor-update. If there
        // is none, or listFiles returns null, fileName stays empty and dest below names the
        // directory itself.
        File folder = new File(masterAndAgentPackagePath);
        File[] files = folder.listFiles();

        // 更新agent包
        if (files != null && files.length > 0) {
            File latestFile = Arrays.stream(files)
                    .filter(File::isFile)
                    .filter(file -> file.getName().contains("e-monitor-update"))
                    .max((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()))
                    .orElse(null);

            if (latestFile != null) {
                fileName = latestFile.getName();
            }
        }

        File dest = new File(masterAndAgentPackagePath + fileName);
        // Unpacks the archive into its own directory, then lists the directory again so the
        // extracted files are seen.
        ZipUtils.unpack(dest, new File(masterAndAgentPackagePath));
        files = folder.listFiles();

        // The newest file whose name contains robot becomes fileName. If there is none, the
        // archive name from above is kept, and that file is what gets moved and uploaded.
        File latestFile = Arrays.stream(files)
                .filter(File::isFile)
                .filter(file -> file.getName().contains("robot"))
                .max((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()))
                .orElse(null);

        if (latestFile != null) {
            fileName = latestFile.getName();
        }

        // 记录日志
        LogUtil.writeLog("upgradeMonitor", "", "resultRobot" + fileName);

        List<String> cmdParam = new ArrayList<>();
        MonitorInfo masterMonitor = server.getMasterInfo();

        // 防止权限不足
        cmdParam = new ArrayList<>();
        // The agent package directory is opened to all users, recursively, before anything is
        // moved into it; the command runs from the master monitor directory.
        cmdParam.add("chmod");
        cmdParam.add("777");
        cmdParam.add("-R");
        cmdParam.add(robotPackagePath);
        UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000, "");

        // 转移代理升级包
        cmdParam = new ArrayList<>();
        // The paths are relative to the master monitor directory given as working directory, so
        // app/updateMasterAndAgent and app/updateAgent must sit under it; the command output is
        // only written to the upgrade log.
        cmdParam.add("mv");
        cmdParam.add("app/" + "updateMasterAndAgent" + "/" +
                fileName);
        cmdParam.add("app/" + "updateAgent");
        String output = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000, "");
        LogUtil.writeLog("upgradeMonitor", "", "转移代理升级包" + output);

        List<CompletableFuture<MonitorInfo>> result = new ArrayList<>();

        // Only the first page of 100 agents is processed, each in its own task on taskExecutor.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        List<MonitorInfo> content = pageMS.getContent();


        for (MonitorInfo monitorInfo : content) {
            String finalFileName1 = fileName;
            CompletableFuture<MonitorInfo> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                String ip = monitorInfo.getIp();
                MonitorAgentService service = new MonitorAgentService();
                Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
                // The probe is a plain GET to /robot/health on the agent's port. Any status but
                // 200 ends this agent's task with a lost-agent message.
                int stautsForGet = HttpClient.getStautsForGet("http://" + ip + ":" + monitoragent.get("port") + "/robot/health", "utf-8");
                // An agent that fails the health check or the package upload comes back as a
                // MonitorInfo with a message. Every other path returns null, so the list this
                // method returns holds only those agents.
                if (stautsForGet != 200) {
                    return MonitorInfo.builder().ip(ip).message("代理失联，请检查代理是否正常").build();
                }
                try {
                    Map<String, Object> req = new HashMap<>();
                    // Runs find on the agent's catalina.sh and treats output holding either the
                    // Chinese or the English no-such-file text as absent; any other output counts
                    // as present.
                    req.put("shell", " find  " + monitorInfo.getMonitorDir() + "/bin/catalina.sh");
                    String do_linuxshell = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                    if (do_linuxshell.contains("没有那个文件") || do_linuxshell.contains("No such file")) {
                        //取出来catalina到本地
                        //替换catalina.sh并下传到目标机器上
                        synchronized (MonitorRuleService.class) {
                        // The class-level lock lets only one task at a time write the shared
                        // cmd/catalina.sh and transfer it. builderSH runs twice here, on this
                        // instance and on a fresh one, both writing the same path with the same
                        // agent's directory.
                        builderSH(monitorInfo);
                        MonitorRuleService monitorRuleService = new MonitorRuleService();
                        monitorRuleService.builderSH(monitorInfo);
                        String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "catalina.sh");
                        String param = String.format("src=%s dest=%s owner=root group=root mode=0755", filePath, monitorInfo.getMonitorDir() + "/bin/catalina.sh");
                        // Copies the local file to bin/catalina.sh on the agent as root with mode
                        // 0755; the chmod after it runs outside the lock as a separate remote
                        // shell call.
                        new CreateServerService().remoteTransFile(ip, "root", RuntimeUtil.getWebAppRootPath() + File.separator + "cmd", param, monitorInfo.getMonitorDir() + "/bin/");
                        }
                        CreateServerService.remoteExeShell(ip, "chmod 755 " + monitorInfo.getMonitorDir() + "/bin/catalina.sh", "catalinaLog");
                    }
                }catch (Exception e){
                    // Errors in the check or the transfer are printed, and the task goes on to the
                    // backup and the upload.
                    e.printStackTrace();
                }
                try {
                    //无论有没有都做备份操作
                    Map<String, Object> req = new HashMap<>();
                    // Runs on every agent, so catalina.sh_back is overwritten on each push with
                    // whatever catalina.sh exists after the step above.
                    req.put("shell", " cp " + monitorInfo.getMonitorDir() + "/bin/catalina.sh  " + monitorInfo.getMonitorDir() + "/bin/catalina.sh_back");
                    HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 6000000, 60000);
                }catch (Exception e){
                    e.printStackTrace();
                }

                String finalFileName = finalFileName1;
                // 推送代理更新包
                try {
                    // An upload failure is the second case that yields a MonitorInfo; that agent
                    // then gets no update command.
                    HttpDownloadUtil.uploadFile(ip, robotPackagePath, finalFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    return MonitorInfo.builder().ip(ip).message("代理升级包推送失败，请检查代理是否正常").build();
                }

                // 执行代理更新操作
                Map<String, Object> req = new HashMap<>();
                String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                String monitorInstall = null;
                if (!PlatformConfigHelper.isTomcat()) {
                    // On non-Tomcat platforms monitorInstall is the monitor directory passed
                    // through XcUtils.transToDomainsPath; on Tomcat it stays null, and both keys
                    // are sent either way.
                    monitorInstall = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
                }
                req.put("monitorInstall", monitorInstall);
                req.put("monitorDir", monitorDir);
                req.put("isTomcat", PlatformConfigHelper.isTomcat());
                req.put("fileName", finalFileName);
                // CREATE_LINUXSH is sent first and DO_LINUXSH after it, with the same map. An
                // exception from CREATE_LINUXSH is not caught, so it fails the task and the join
                // below, and batchUpdateAgent throws; a DO_LINUXSH exception is ignored, and the
                // agent counts as done.
                HttpClient.doPostSecurityByIp("CREATE_LINUXSH", ip, req, 6000000, 60000);
                try {
                    HttpClient.doPostSecurityByIp("DO_LINUXSH", ip, req, 6000000, 60000);
                } catch (Exception e) {
                }

                return null;
            }, taskExecutor);
            result.add(objectCompletableFuture);
        }

        // join blocks until every task has ended. Only agents that failed the health check or the
        // upload remain, so an empty list means neither failure happened.
        List<MonitorInfo> collect = result.stream().map(CompletableFuture::join)
                .filter(Objects::nonNull).collect(Collectors.toList());
        return collect;
    }

    /**
     * Writes a whole Tomcat control script to cmd/catalina.sh under the web app root, replacing
     * any existing file. Only the JAVA_HOME line, set from the agent's monitor directory, differs
     * between calls; the rest, the CATALINA_OPTS line included, is fixed text.
     */
    public void builderSH(MonitorInfo monitorInfo) throws IOException {
        BufferedWriter bw = null;
        // The same path batchUpdateAgent transfers to agents, so the two must stay in step.
        String filePath = String.format("%s%s%s%s%s",RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "catalina.sh");
        File shell = new File(filePath);
        // FileWriter truncates an existing file; if the cmd directory does not exist, the
        // constructor throws IOException to the caller.
        bw = new BufferedWriter(new FileWriter(shell));
        // JAVA_HOME is built from getMonitorDir as given, so /opt/monitor becomes
        // JAVA_HOME=/opt/monitor/jdk. CATALINA_OPTS is single-quoted, so the shell keeps its
        // options as literal text.
        bw.write("#!/bin/sh\n" +
                "# Licensed to the Apache Software Foundation (ASF) under one or more\n" +
                "# contributor license agreements.  See the NOTICE file distributed with\n" +
                "# this work for additional information regarding copyright ownership.\n" +
                "# The ASF licenses this file to You under the Apache License, Version 2.0\n" +
                "# (the \"License\"); you may not use this file except in compliance with\n" +
                "# the License.  You may obtain a copy of the License at\n" +
                "#\n" +
                "#     http://www.apache.org/licenses/LICENSE-2.0\n" +
                "#\n" +
                "# Unless required by applicable law or agreed to in writing, software\n" +
                "# distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                "# WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                "# See the License for the specific language governing permissions and\n" +
                "# limitations under the License.\n" +
                "\n" +
                "# -----------------------------------------------------------------------------\n" +
                "# Control Script for the CATALINA Server\n" +
                "#\n" +
                "# For supported commands call \"catalina.sh help\" or see the usage section at\n" +
                "# the end of this file.\n" +
                "#\n" +
                "# Environment Variable Prerequisites\n" +
                "#\n" +
                "#   Do not set the variables in this script. Instead put them into a script\n" +
                "#   setenv.sh in CATALINA_BASE/bin to keep your customizations separate.\n" +
                "#\n" +
                "#   CATALINA_HOME   May point at your Catalina \"build\" directory.\n" +
                "#\n" +
                "#   CATALINA_BASE   (Optional) Base directory for resolving dynamic portions\n" +
                "#                   of a Catalina installation.  If not present, resolves to\n" +
                "#                   the same directory that CATALINA_HOME points to.\n" +
                "#\n" +
                "#   CATALINA_OUT    (Optional) Full path to a file where stdout and stderr\n" +
                "#                   will be redirected.\n" +
                "#                   Default is $CATALINA_BASE/logs/catalina.out\n" +
                "#\n" +
                "#   CATALINA_OUT_CMD (Optional) Command which will be executed and receive\n" +
                "#                   as its stdin the stdout and stderr from the Tomcat java\n" +
                "#                   process. If CATALINA_OUT_CMD is set, the value of\n" +
                "#                   CATALINA_OUT will be used as a named pipe.\n" +
                "#                   No default.\n" +
                "#                   Example (all one line)\n" +
                "#                   CATALINA_OUT_CMD=\"/usr/bin/rotatelogs -f $CATALINA_BASE/logs/catalina.out.%Y-%m-%d.log 86400\"\n" +
                "#\n" +
                "#   CATALINA_OPTS   (Optional) Java runtime options used when the \"start\",\n" +
                "#                   \"run\" or \"debug\" command is executed.\n" +
                "#                   Include here and not in JAVA_OPTS all options, that should\n" +
                "#                   only be used by Tomcat itself, not by the stop process,\n" +
                "#                   the version command etc.\n" +
                "#                   Examples are heap size, GC logging, JMX ports etc.\n" +
                "#\n" +
                "#   CATALINA_TMPDIR (Optional) Directory path location of temporary directory\n" +
                "#                   the JVM should use (java.io.tmpdir).  Defaults to\n" +
                "#                   $CATALINA_BASE/temp.\n" +
                "#\n" +
                "#   JAVA_HOME       Must point at your Java Development Kit installation.\n" +
                "#                   Required to run the with the \"debug\" argument.\n" +
                "#\n" +
                "#   JRE_HOME        Must point at your Java Runtime installation.\n" +
                "#                   Defaults to JAVA_HOME if empty. If JRE_HOME and JAVA_HOME\n" +
                "#                   are both set, JRE_HOME is used.\n" +
                "#\n" +
                "#   JAVA_OPTS       (Optional) Java runtime options used when any command\n" +
                "#                   is executed.\n" +
                "#                   Include here and not in CATALINA_OPTS all options, that\n" +
                "#                   should be used by Tomcat and also by the stop process,\n" +
                "#                   the version command etc.\n" +
                "#                   Most options should go into CATALINA_OPTS.\n" +
                "#\n" +
                "#   JAVA_ENDORSED_DIRS (Optional) Lists of of colon separated directories\n" +
                "#                   containing some jars in order to allow replacement of APIs\n" +
                "#                   created outside of the JCP (i.e. DOM and SAX from W3C).\n" +
                "#                   It can also be used to update the XML parser implementation.\n" +
                "#                   This is only supported for Java <= 8.\n" +
                "#                   Defaults to $CATALINA_HOME/endorsed.\n" +
                "#\n" +
                "#   JPDA_TRANSPORT  (Optional) JPDA transport used when the \"jpda start\"\n" +
                "#                   command is executed. The default is \"dt_socket\".\n" +
                "#\n" +
                "#   JPDA_ADDRESS    (Optional) Java runtime options used when the \"jpda start\"\n" +
                "#                   command is executed. The default is localhost:8000.\n" +
                "#\n" +
                "#   JPDA_SUSPEND    (Optional) Java runtime options used when the \"jpda start\"\n" +
                "#                   command is executed. Specifies whether JVM should suspend\n" +
                "#                   execution immediately after startup. Default is \"n\".\n" +
                "#\n" +
                "#   JPDA_OPTS       (Optional) Java runtime options used when the \"jpda start\"\n" +
                "#                   command is executed. If used, JPDA_TRANSPORT, JPDA_ADDRESS,\n" +
                "#                   and JPDA_SUSPEND are ignored. Thus, all required jpda\n" +
                "#                   options MUST be specified. The default is:\n" +
                "#\n" +
                "#                   -agentlib:jdwp=transport=$JPDA_TRANSPORT,\n" +
                "#                       address=$JPDA_ADDRESS,server=y,suspend=$JPDA_SUSPEND\n" +
                "#\n" +
                "#   JSSE_OPTS       (Optional) Java runtime options used to control the TLS\n" +
                "#                   implementation when JSSE is used. Default is:\n" +
                "#                   \"-Djdk.tls.ephemeralDHKeySize=2048\"\n" +
                "#\n" +
                "#   CATALINA_PID    (Optional) Path of the file which should contains the pid\n" +
                "#                   of the catalina startup java process, when start (fork) is\n" +
                "#                   used\n" +
                "#\n" +
                "#   CATALINA_LOGGING_CONFIG (Optional) Override Tomcat's logging config file\n" +
                "#                   Example (all one line)\n" +
                "#                   CATALINA_LOGGING_CONFIG=\"-Djava.util.logging.config.file=$CATALINA_BASE/conf/logging.properties\"\n" +
                "#\n" +
                "#   LOGGING_CONFIG  Deprecated\n" +
                "#                   Use CATALINA_LOGGING_CONFIG\n" +
                "#                   This is only used if CATALINA_LOGGING_CONFIG is not set\n" +
                "#                   and LOGGING_CONFIG starts with \"-D...\"\n" +
                "#\n" +
                "#   LOGGING_MANAGER (Optional) Override Tomcat's logging manager\n" +
                "#                   Example (all one line)\n" +
                "#                   LOGGING_MANAGER=\"-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager\"\n" +
                "#\n" +
                "#   UMASK           (Optional) Override Tomcat's default UMASK of 0027\n" +
                "#\n" +
                "#   USE_NOHUP       (Optional) If set to the string true the start command will\n" +
                "#                   use nohup so that the Tomcat process will ignore any hangup\n" +
                "#                   signals. Default is \"false\" unless running on HP-UX in which\n" +
                "#                   case the default is \"true\"\n" +
                "# -----------------------------------------------------------------------------\n" +
                "\n" +
                "JAVA_HOME=" + monitorInfo.getMonitorDir() + "/jdk\n" +
                "\n" +
                "\n" +
                "CATALINA_OPTS='-Xmx380m -Xms128m -Xss256k -XX:PermSize=100m -XX:MaxPermSize=384m -XX:ParallelGCThreads=20 -XX:+UseConcMarkSweepGC -XX:+UseParNewGC -XX:+DisableExplicitGC -Dfile.encoding=utf-8 '\n" +
                "\n" +
                "# OS specific support.  $var _must_ be set to either true or false.\n" +
                "cygwin=false\n" +
                "darwin=false\n" +
                "os400=false\n" +
                "hpux=false\n" +
                "case \"`uname`\" in\n" +
                "CYGWIN*) cygwin=true;;\n" +
                "Darwin*) darwin=true;;\n" +
                "OS400*) os400=true;;\n" +
                "HP-UX*) hpux=true;;\n" +
                "esac\n" +
                "\n" +
                "# resolve links - $0 may be a softlink\n" +
                "PRG=\"$0\"\n" +
                "\n" +
                "while [ -h \"$PRG\" ]; do\n" +
                "  ls=`ls -ld \"$PRG\"`\n" +
                "  link=`expr \"$ls\" : '.*-> \\(.*\\)$'`\n" +
                "  if expr \"$link\" : '/.*' > /dev/null; then\n" +
                "    PRG=\"$link\"\n" +
                "  else\n" +
                "    PRG=`dirname \"$PRG\"`/\"$link\"\n" +
                "  fi\n" +
                "done\n" +
                "\n" +
                "# Get standard environment variables\n" +
                "PRGDIR=`dirname \"$PRG\"`\n" +
                "\n" +
                "# Only set CATALINA_HOME if not already set\n" +
                "[ -z \"$CATALINA_HOME\" ] && CATALINA_HOME=`cd \"$PRGDIR/..\" >/dev/null; pwd`\n" +
                "\n" +
                "# Copy CATALINA_BASE from CATALINA_HOME if not already set\n" +
                "[ -z \"$CATALINA_BASE\" ] && CATALINA_BASE=\"$CATALINA_HOME\"\n" +
                "\n" +
                "# Ensure that any user defined CLASSPATH variables are not used on startup,\n" +
                "# but allow them to be specified in setenv.sh, in rare case when it is needed.\n" +
                "CLASSPATH=\n" +
                "\n" +
                "if [ -r \"$CATALINA_BASE/bin/setenv.sh\" ]; then\n" +
                "  . \"$CATALINA_BASE/bin/setenv.sh\"\n" +
                "elif [ -r \"$CATALINA_HOME/bin/setenv.sh\" ]; then\n" +
                "  . \"$CATALINA_HOME/bin/setenv.sh\"\n" +
                "fi\n" +
                "\n" +
                "# For Cygwin, ensure paths are in UNIX format before anything is touched\n" +
                "if $cygwin; then\n" +
                "  [ -n \"$JAVA_HOME\" ] && JAVA_HOME=`cygpath --unix \"$JAVA_HOME\"`\n" +
                "  [ -n \"$JRE_HOME\" ] && JRE_HOME=`cygpath --unix \"$JRE_HOME\"`\n" +
                "  [ -n \"$CATALINA_HOME\" ] && CATALINA_HOME=`cygpath --unix \"$CATALINA_HOME\"`\n" +
                "  [ -n \"$CATALINA_BASE\" ] && CATALINA_BASE=`cygpath --unix \"$CATALINA_BASE\"`\n" +
                "  [ -n \"$CLASSPATH\" ] && CLASSPATH=`cygpath --path --unix \"$CLASSPATH\"`\n" +
                "fi\n" +
                "\n" +
                "# Ensure that neither CATALINA_HOME nor CATALINA_BASE contains a colon\n" +
                "# as this is used as the separator in the classpath and Java provides no\n" +
                "# mechanism for escaping if the same character appears in the path.\n" +
                "case $CATALINA_HOME in\n" +
                "  *:*) echo \"Using CATALINA_HOME:   $CATALINA_HOME\";\n" +
                "       echo \"Unable to start as CATALINA_HOME contains a colon (:) character\";\n" +
                "       exit 1;\n" +
                "esac\n" +
                "case $CATALINA_BASE in\n" +
                "  *:*) echo \"Using CATALINA_BASE:   $CATALINA_BASE\";\n" +
                "       echo \"Unable to start as CATALINA_BASE contains a colon (:) character\";\n" +
                "       exit 1;\n" +
                "esac\n" +
                "\n" +
                "# For OS400\n" +
                "if $os400; then\n" +
                "  # Set job priority to standard for interactive (interactive - 6) by using\n" +
                "  # the interactive priority - 6, the helper threads that respond to requests\n" +
                "  # will be running at the same priority as interactive jobs.\n" +
                "  COMMAND='chgjob job('$JOBNAME') runpty(6)'\n" +
                "  system $COMMAND\n" +
                "\n" +
                "  # Enable multi threading\n" +
                "  export QIBM_MULTI_THREADED=Y\n" +
                "fi\n" +
                "\n" +
                "# Get standard Java environment variables\n" +
                "if $os400; then\n" +
                "  # -r will Only work on the os400 if the files are:\n" +
                "  # 1. owned by the user\n" +
                "  # 2. owned by the PRIMARY group of the user\n" +
                "  # this will not work if the user belongs in secondary groups\n" +
                "  . \"$CATALINA_HOME\"/bin/setclasspath.sh\n" +
                "else\n" +
                "  if [ -r \"$CATALINA_HOME\"/bin/setclasspath.sh ]; then\n" +
                "    . \"$CATALINA_HOME\"/bin/setclasspath.sh\n" +
                "  else\n" +
                "    echo \"Cannot find $CATALINA_HOME/bin/setclasspath.sh\"\n" +
                "    echo \"This file is needed to run this program\"\n" +
                "    exit 1\n" +
                "  fi\n" +
                "fi\n" +
                "\n" +
                "# Add on extra jar files to CLASSPATH\n" +
                "if [ ! -z \"$CLASSPATH\" ] ; then\n" +
                "  CLASSPATH=\"$CLASSPATH\":\n" +
                "fi\n" +
                "CLASSPATH=\"$CLASSPATH\"\"$CATALINA_HOME\"/bin/bootstrap.jar\n" +
                "\n" +
                "if [ -z \"$CATALINA_OUT\" ] ; then\n" +
                "  CATALINA_OUT=\"$CATALINA_BASE\"/logs/catalina.out\n" +
                "fi\n" +
                "\n" +
                "if [ -z \"$CATALINA_TMPDIR\" ] ; then\n" +
                "  # Define the java.io.tmpdir to use for Catalina\n" +
                "  CATALINA_TMPDIR=\"$CATALINA_BASE\"/temp\n" +
                "fi\n" +
                "\n" +
                "# Add tomcat-juli.jar to classpath\n" +
                "# tomcat-juli.jar can be over-ridden per instance\n" +
                "if [ -r \"$CATALINA_BASE/bin/tomcat-juli.jar\" ] ; then\n" +
                "  CLASSPATH=$CLASSPATH:$CATALINA_BASE/bin/tomcat-juli.jar\n" +
                "else\n" +
                "  CLASSPATH=$CLASSPATH:$CATALINA_HOME/bin/tomcat-juli.jar\n" +
                "fi\n" +
                "\n" +
                "# Bugzilla 37848: When no TTY is available, don't output to console\n" +
                "have_tty=0\n" +
                "if [ -t 0 ]; then\n" +
                "    have_tty=1\n" +
                "fi\n" +
                "\n" +
                "# For Cygwin, switch paths to Windows format before running java\n" +
                "if $cygwin; then\n" +
                "  JAVA_HOME=`cygpath --absolute --windows \"$JAVA_HOME\"`\n" +
                "  JRE_HOME=`cygpath --absolute --windows \"$JRE_HOME\"`\n" +
                "  CATALINA_HOME=`cygpath --absolute --windows \"$CATALINA_HOME\"`\n" +
                "  CATALINA_BASE=`cygpath --absolute --windows \"$CATALINA_BASE\"`\n" +
                "  CATALINA_TMPDIR=`cygpath --absolute --windows \"$CATALINA_TMPDIR\"`\n" +
                "  CLASSPATH=`cygpath --path --windows \"$CLASSPATH\"`\n" +
                "  [ -n \"$JAVA_ENDORSED_DIRS\" ] && JAVA_ENDORSED_DIRS=`cygpath --path --windows \"$JAVA_ENDORSED_DIRS\"`\n" +
                "fi\n" +
                "\n" +
                "if [ -z \"$JSSE_OPTS\" ] ; then\n" +
                "  JSSE_OPTS=\"-Djdk.tls.ephemeralDHKeySize=2048\"\n" +
                "fi\n" +
                "JAVA_OPTS=\"$JAVA_OPTS $JSSE_OPTS\"\n" +
                "\n" +
                "# Register custom URL handlers\n" +
                "# Do this here so custom URL handles (specifically 'war:...') can be used in the security policy\n" +
                "JAVA_OPTS=\"$JAVA_OPTS -Djava.protocol.handler.pkgs=org.apache.catalina.webresources\"\n" +
                "\n" +
                "# Check for the deprecated LOGGING_CONFIG\n" +
                "# Only use it if CATALINA_LOGGING_CONFIG is not set and LOGGING_CONFIG starts with \"-D...\"\n" +
                "if [ -z \"$CATALINA_LOGGING_CONFIG\" ]; then\n" +
                "  case $LOGGING_CONFIG in\n" +
                "    -D*) CATALINA_LOGGING_CONFIG=\"$LOGGING_CONFIG\"\n" +
                "  esac\n" +
                "fi\n" +
                "\n" +
                "# Set juli LogManager config file if it is present and an override has not been issued\n" +
                "if [ -z \"$CATALINA_LOGGING_CONFIG\" ]; then\n" +
                "  if [ -r \"$CATALINA_BASE\"/conf/logging.properties ]; then\n" +
                "    CATALINA_LOGGING_CONFIG=\"-Djava.util.logging.config.file=$CATALINA_BASE/conf/logging.properties\"\n" +
                "  else\n" +
                "    # Bugzilla 45585\n" +
                "    CATALINA_LOGGING_CONFIG=\"-Dnop\"\n" +
                "  fi\n" +
                "fi\n" +
                "\n" +
                "if [ -z \"$LOGGING_MANAGER\" ]; then\n" +
                "  LOGGING_MANAGER=\"-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager\"\n" +
                "fi\n" +
                "\n" +
                "# Set UMASK unless it has been overridden\n" +
                "if [ -z \"$UMASK\" ]; then\n" +
                "    UMASK=\"0027\"\n" +
                "fi\n" +
                "umask $UMASK\n" +
                "\n" +
                "# Java 9 no longer supports the java.endorsed.dirs\n" +
                "# system property. Only try to use it if\n" +
                "# JAVA_ENDORSED_DIRS was explicitly set\n" +
                "# or CATALINA_HOME/endorsed exists.\n" +
                "ENDORSED_PROP=ignore.endorsed.dirs\n" +
                "if [ -n \"$JAVA_ENDORSED_DIRS\" ]; then\n" +
                "    ENDORSED_PROP=java.endorsed.dirs\n" +
                "fi\n" +
                "if [ -d \"$CATALINA_HOME/endorsed\" ]; then\n" +
                "    ENDORSED_PROP=java.endorsed.dirs\n" +
                "fi\n" +
                "\n" +
                "# Make the umask available when using the org.apache.catalina.security.SecurityListener\n" +
                "JAVA_OPTS=\"$JAVA_OPTS -Dorg.apache.catalina.security.SecurityListener.UMASK=`umask`\"\n" +
                "\n" +
                "if [ -z \"$USE_NOHUP\" ]; then\n" +
                "    if $hpux; then\n" +
                "        USE_NOHUP=\"true\"\n" +
                "    else\n" +
                "        USE_NOHUP=\"false\"\n" +
                "    fi\n" +
                "fi\n" +
                "unset _NOHUP\n" +
                "if [ \"$USE_NOHUP\" = \"true\" ]; then\n" +
                "    _NOHUP=\"nohup\"\n" +
                "fi\n" +
                "\n" +
                "# Add the JAVA 9 specific start-up parameters required by Tomcat\n" +
                "JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang=ALL-UNNAMED\"\n" +
                "JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.io=ALL-UNNAMED\"\n" +
                "JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.util=ALL-UNNAMED\"\n" +
                "JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.util.concurrent=ALL-UNNAMED\"\n" +
                "JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED\"\n" +
                "export JDK_JAVA_OPTIONS\n" +
                "\n" +
                "# ----- Execute The Requested Command -----------------------------------------\n" +
                "\n" +
                "# Bugzilla 37848: only output this if we have a TTY\n" +
                "if [ $have_tty -eq 1 ]; then\n" +
                "  echo \"Using CATALINA_BASE:   $CATALINA_BASE\"\n" +
                "  echo \"Using CATALINA_HOME:   $CATALINA_HOME\"\n" +
                "  echo \"Using CATALINA_TMPDIR: $CATALINA_TMPDIR\"\n" +
                "  if [ \"$1\" = \"debug\" ] ; then\n" +
                "    echo \"Using JAVA_HOME:       $JAVA_HOME\"\n" +
                "  else\n" +
                "    echo \"Using JRE_HOME:        $JRE_HOME\"\n" +
                "  fi\n" +
                "  echo \"Using CLASSPATH:       $CLASSPATH\"\n" +
                "  echo \"Using CATALINA_OPTS:   $CATALINA_OPTS\"\n" +
                "  if [ ! -z \"$CATALINA_PID\" ]; then\n" +
                "    echo \"Using CATALINA_PID:    $CATALINA_PID\"\n" +
                "  fi\n" +
                "fi\n" +
                "\n" +
                "if [ \"$1\" = \"jpda\" ] ; then\n" +
                "  if [ -z \"$JPDA_TRANSPORT\" ]; then\n" +
                "    JPDA_TRANSPORT=\"dt_socket\"\n" +
                "  fi\n" +
                "  if [ -z \"$JPDA_ADDRESS\" ]; then\n" +
                "    JPDA_ADDRESS=\"localhost:8000\"\n" +
                "  fi\n" +
                "  if [ -z \"$JPDA_SUSPEND\" ]; then\n" +
                "    JPDA_SUSPEND=\"n\"\n" +
                "  fi\n" +
                "  if [ -z \"$JPDA_OPTS\" ]; then\n" +
                "    JPDA_OPTS=\"-agentlib:jdwp=transport=$JPDA_TRANSPORT,address=$JPDA_ADDRESS,server=y,suspend=$JPDA_SUSPEND\"\n" +
                "  fi\n" +
                "  CATALINA_OPTS=\"$JPDA_OPTS $CATALINA_OPTS\"\n" +
                "  shift\n" +
                "fi\n" +
                "\n" +
                "if [ \"$1\" = \"debug\" ] ; then\n" +
                "  if $os400; then\n" +
                "    echo \"Debug command not available on OS400\"\n" +
                "    exit 1\n" +
                "  else\n" +
                "    shift\n" +
                "    if [ \"$1\" = \"-security\" ] ; then\n" +
                "      if [ $have_tty -eq 1 ]; then\n" +
                "        echo \"Using Security Manager\"\n" +
                "      fi\n" +
                "      shift\n" +
                "      eval exec \"\\\"$_RUNJDB\\\"\" \"\\\"$CATALINA_LOGGING_CONFIG\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \"$CATALINA_OPTS\" \\\n" +
                "        -D$ENDORSED_PROP=\"$JAVA_ENDORSED_DIRS\" \\\n" +
                "        -classpath \"$CLASSPATH\" \\\n" +
                "        -sourcepath \"$CATALINA_HOME\"/../../java \\\n" +
                "        -Djava.security.manager \\\n" +
                "        -Djava.security.policy==\"$CATALINA_BASE\"/conf/catalina.policy \\\n" +
                "        -Dcatalina.base=\"$CATALINA_BASE\" \\\n" +
                "        -Dcatalina.home=\"$CATALINA_HOME\" \\\n" +
                "        -Djava.io.tmpdir=\"$CATALINA_TMPDIR\" \\\n" +
                "        org.apache.catalina.startup.Bootstrap \"$@\" start\n" +
                "    else\n" +
                "      eval exec \"\\\"$_RUNJDB\\\"\" \"\\\"$CATALINA_LOGGING_CONFIG\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \"$CATALINA_OPTS\" \\\n" +
                "        -D$ENDORSED_PROP=\"$JAVA_ENDORSED_DIRS\" \\\n" +
                "        -classpath \"$CLASSPATH\" \\\n" +
                "        -sourcepath \"$CATALINA_HOME\"/../../java \\\n" +
                "        -Dcatalina.base=\"$CATALINA_BASE\" \\\n" +
                "        -Dcatalina.home=\"$CATALINA_HOME\" \\\n" +
                "        -Djava.io.tmpdir=\"$CATALINA_TMPDIR\" \\\n" +
                "        org.apache.catalina.startup.Bootstrap \"$@\" start\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "elif [ \"$1\" = \"run\" ]; then\n" +
                "\n" +
                "  shift\n" +
                "  if [ \"$1\" = \"-security\" ] ; then\n" +
                "    if [ $have_tty -eq 1 ]; then\n" +
                "      echo \"Using Security Manager\"\n" +
                "    fi\n" +
                "    shift\n" +
                "    eval exec \"\\\"$_RUNJAVA\\\"\" \"\\\"$CATALINA_LOGGING_CONFIG\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \"$CATALINA_OPTS\" \\\n" +
                "      -D$ENDORSED_PROP=\"\\\"$JAVA_ENDORSED_DIRS\\\"\" \\\n" +
                "      -classpath \"\\\"$CLASSPATH\\\"\" \\\n" +
                "      -Djava.security.manager \\\n" +
                "      -Djava.security.policy==\"\\\"$CATALINA_BASE/conf/catalina.policy\\\"\" \\\n" +
                "      -Dcatalina.base=\"\\\"$CATALINA_BASE\\\"\" \\\n" +
                "      -Dcatalina.home=\"\\\"$CATALINA_HOME\\\"\" \\\n" +
                "      -Djava.io.tmpdir=\"\\\"$CATALINA_TMPDIR\\\"\" \\\n" +
                "      org.apache.catalina.startup.Bootstrap \"$@\" start\n" +
                "  else\n" +
                "    eval exec \"\\\"$_RUNJAVA\\\"\" \"\\\"$CATALINA_LOGGING_CONFIG\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \"$CATALINA_OPTS\" \\\n" +
                "      -D$ENDORSED_PROP=\"\\\"$JAVA_ENDORSED_DIRS\\\"\" \\\n" +
                "      -classpath \"\\\"$CLASSPATH\\\"\" \\\n" +
                "      -Dcatalina.base=\"\\\"$CATALINA_BASE\\\"\" \\\n" +
                "      -Dcatalina.home=\"\\\"$CATALINA_HOME\\\"\" \\\n" +
                "      -Djava.io.tmpdir=\"\\\"$CATALINA_TMPDIR\\\"\" \\\n" +
                "      org.apache.catalina.startup.Bootstrap \"$@\" start\n" +
                "  fi\n" +
                "\n" +
                "elif [ \"$1\" = \"start\" ] ; then\n" +
                "\n" +
                "  if [ ! -z \"$CATALINA_PID\" ]; then\n" +
                "    if [ -f \"$CATALINA_PID\" ]; then\n" +
                "      if [ -s \"$CATALINA_PID\" ]; then\n" +
                "        echo \"Existing PID file found during start.\"\n" +
                "        if [ -r \"$CATALINA_PID\" ]; then\n" +
                "          PID=`cat \"$CATALINA_PID\"`\n" +
                "          ps -p $PID >/dev/null 2>&1\n" +
                "          if [ $? -eq 0 ] ; then\n" +
                "            echo \"Tomcat appears to still be running with PID $PID. Start aborted.\"\n" +
                "            echo \"If the following process is not a Tomcat process, remove the PID file and try again:\"\n" +
                "            ps -f -p $PID\n" +
                "            exit 1\n" +
                "          else\n" +
                "            echo \"Removing/clearing stale PID file.\"\n" +
                "            rm -f \"$CATALINA_PID\" >/dev/null 2>&1\n" +
                "            if [ $? != 0 ]; then\n" +
                "              if [ -w \"$CATALINA_PID\" ]; then\n" +
                "                cat /dev/null > \"$CATALINA_PID\"\n" +
                "              else\n" +
                "                echo \"Unable to remove or clear stale PID file. Start aborted.\"\n" +
                "                exit 1\n" +
                "              fi\n" +
                "            fi\n" +
                "          fi\n" +
                "        else\n" +
                "          echo \"Unable to read PID file. Start aborted.\"\n" +
                "          exit 1\n" +
                "        fi\n" +
                "      else\n" +
                "        rm -f \"$CATALINA_PID\" >/dev/null 2>&1\n" +
                "        if [ $? != 0 ]; then\n" +
                "          if [ ! -w \"$CATALINA_PID\" ]; then\n" +
                "            echo \"Unable to remove or write to empty PID file. Start aborted.\"\n" +
                "            exit 1\n" +
                "          fi\n" +
                "        fi\n" +
                "      fi\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "  shift\n" +
                "  if [ -z \"$CATALINA_OUT_CMD\" ] ; then\n" +
                "    touch \"$CATALINA_OUT\"\n" +
                "  else\n" +
                "    if [ ! -e \"$CATALINA_OUT\" ]; then\n" +
                "      if ! mkfifo \"$CATALINA_OUT\"; then\n" +
                "        echo \"cannot create named pipe $CATALINA_OUT. Start aborted.\"\n" +
                "        exit 1\n" +
                "      fi\n" +
                "    elif [ ! -p \"$CATALINA_OUT\" ]; then\n" +
                "      echo \"$CATALINA_OUT exists and is not a named pipe. Start aborted.\"\n" +
                "      exit 1\n" +
                "    fi\n" +
                "    $CATALINA_OUT_CMD <\"$CATALINA_OUT\" &\n" +
                "  fi\n" +
                "  if [ \"$1\" = \"-security\" ] ; then\n" +
                "    if [ $have_tty -eq 1 ]; then\n" +
                "      echo \"Using Security Manager\"\n" +
                "    fi\n" +
                "    shift\n" +
                "    eval $_NOHUP \"\\\"$_RUNJAVA\\\"\" \"\\\"$CATALINA_LOGGING_CONFIG\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \"$CATALINA_OPTS\" \\\n" +
                "      -D$ENDORSED_PROP=\"\\\"$JAVA_ENDORSED_DIRS\\\"\" \\\n" +
                "      -classpath \"\\\"$CLASSPATH\\\"\" \\\n" +
                "      -Djava.security.manager \\\n" +
                "      -Djava.security.policy==\"\\\"$CATALINA_BASE/conf/catalina.policy\\\"\" \\\n" +
                "      -Dcatalina.base=\"\\\"$CATALINA_BASE\\\"\" \\\n" +
                "      -Dcatalina.home=\"\\\"$CATALINA_HOME\\\"\" \\\n" +
                "      -Djava.io.tmpdir=\"\\\"$CATALINA_TMPDIR\\\"\" \\\n" +
                "      org.apache.catalina.startup.Bootstrap \"$@\" start \\\n" +
                "      >> \"$CATALINA_OUT\" 2>&1 \"&\"\n" +
                "\n" +
                "  else\n" +
                "    eval $_NOHUP \"\\\"$_RUNJAVA\\\"\" \"\\\"$CATALINA_LOGGING_CONFIG\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \"$CATALINA_OPTS\" \\\n" +
                "      -D$ENDORSED_PROP=\"\\\"$JAVA_ENDORSED_DIRS\\\"\" \\\n" +
                "      -classpath \"\\\"$CLASSPATH\\\"\" \\\n" +
                "      -Dcatalina.base=\"\\\"$CATALINA_BASE\\\"\" \\\n" +
                "      -Dcatalina.home=\"\\\"$CATALINA_HOME\\\"\" \\\n" +
                "      -Djava.io.tmpdir=\"\\\"$CATALINA_TMPDIR\\\"\" \\\n" +
                "      org.apache.catalina.startup.Bootstrap \"$@\" start \\\n" +
                "      >> \"$CATALINA_OUT\" 2>&1 \"&\"\n" +
                "\n" +
                "  fi\n" +
                "\n" +
                "  if [ ! -z \"$CATALINA_PID\" ]; then\n" +
                "    echo $! > \"$CATALINA_PID\"\n" +
                "  fi\n" +
                "\n" +
                "  echo \"Tomcat started.\"\n" +
                "\n" +
                "elif [ \"$1\" = \"stop\" ] ; then\n" +
                "\n" +
                "  shift\n" +
                "\n" +
                "  SLEEP=5\n" +
                "  if [ ! -z \"$1\" ]; then\n" +
                "    echo $1 | grep \"[^0-9]\" >/dev/null 2>&1\n" +
                "    if [ $? -gt 0 ]; then\n" +
                "      SLEEP=$1\n" +
                "      shift\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "  FORCE=0\n" +
                "  if [ \"$1\" = \"-force\" ]; then\n" +
                "    shift\n" +
                "    FORCE=1\n" +
                "  fi\n" +
                "\n" +
                "  if [ ! -z \"$CATALINA_PID\" ]; then\n" +
                "    if [ -f \"$CATALINA_PID\" ]; then\n" +
                "      if [ -s \"$CATALINA_PID\" ]; then\n" +
                "        kill -0 `cat \"$CATALINA_PID\"` >/dev/null 2>&1\n" +
                "        if [ $? -gt 0 ]; then\n" +
                "          echo \"PID file found but either no matching process was found or the current user does not have permission to stop the process. Stop aborted.\"\n" +
                "          exit 1\n" +
                "        fi\n" +
                "      else\n" +
                "        echo \"PID file is empty and has been ignored.\"\n" +
                "      fi\n" +
                "    else\n" +
                "      echo \"\\$CATALINA_PID was set but the specified file does not exist. Is Tomcat running? Stop aborted.\"\n" +
                "      exit 1\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "  eval \"\\\"$_RUNJAVA\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \\\n" +
                "    -D$ENDORSED_PROP=\"\\\"$JAVA_ENDORSED_DIRS\\\"\" \\\n" +
                "    -classpath \"\\\"$CLASSPATH\\\"\" \\\n" +
                "    -Dcatalina.base=\"\\\"$CATALINA_BASE\\\"\" \\\n" +
                "    -Dcatalina.home=\"\\\"$CATALINA_HOME\\\"\" \\\n" +
                "    -Djava.io.tmpdir=\"\\\"$CATALINA_TMPDIR\\\"\" \\\n" +
                "    org.apache.catalina.startup.Bootstrap \"$@\" stop\n" +
                "\n" +
                "  # stop failed. Shutdown port disabled? Try a normal kill.\n" +
                "  if [ $? != 0 ]; then\n" +
                "    if [ ! -z \"$CATALINA_PID\" ]; then\n" +
                "      echo \"The stop command failed. Attempting to signal the process to stop through OS signal.\"\n" +
                "      kill -15 `cat \"$CATALINA_PID\"` >/dev/null 2>&1\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "  if [ ! -z \"$CATALINA_PID\" ]; then\n" +
                "    if [ -f \"$CATALINA_PID\" ]; then\n" +
                "      while [ $SLEEP -ge 0 ]; do\n" +
                "        kill -0 `cat \"$CATALINA_PID\"` >/dev/null 2>&1\n" +
                "        if [ $? -gt 0 ]; then\n" +
                "          rm -f \"$CATALINA_PID\" >/dev/null 2>&1\n" +
                "          if [ $? != 0 ]; then\n" +
                "            if [ -w \"$CATALINA_PID\" ]; then\n" +
                "              cat /dev/null > \"$CATALINA_PID\"\n" +
                "              # If Tomcat has stopped don't try and force a stop with an empty PID file\n" +
                "              FORCE=0\n" +
                "            else\n" +
                "              echo \"The PID file could not be removed or cleared.\"\n" +
                "            fi\n" +
                "          fi\n" +
                "          echo \"Tomcat stopped.\"\n" +
                "          break\n" +
                "        fi\n" +
                "        if [ $SLEEP -gt 0 ]; then\n" +
                "          sleep 1\n" +
                "        fi\n" +
                "        if [ $SLEEP -eq 0 ]; then\n" +
                "          echo \"Tomcat did not stop in time.\"\n" +
                "          if [ $FORCE -eq 0 ]; then\n" +
                "            echo \"PID file was not removed.\"\n" +
                "          fi\n" +
                "          echo \"To aid diagnostics a thread dump has been written to standard out.\"\n" +
                "          kill -3 `cat \"$CATALINA_PID\"`\n" +
                "        fi\n" +
                "        SLEEP=`expr $SLEEP - 1 `\n" +
                "      done\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "  KILL_SLEEP_INTERVAL=5\n" +
                "  if [ $FORCE -eq 1 ]; then\n" +
                "    if [ -z \"$CATALINA_PID\" ]; then\n" +
                "      echo \"Kill failed: \\$CATALINA_PID not set\"\n" +
                "    else\n" +
                "      if [ -f \"$CATALINA_PID\" ]; then\n" +
                "        PID=`cat \"$CATALINA_PID\"`\n" +
                "        echo \"Killing Tomcat with the PID: $PID\"\n" +
                "        kill -9 $PID\n" +
                "        while [ $KILL_SLEEP_INTERVAL -ge 0 ]; do\n" +
                "            kill -0 `cat \"$CATALINA_PID\"` >/dev/null 2>&1\n" +
                "            if [ $? -gt 0 ]; then\n" +
                "                rm -f \"$CATALINA_PID\" >/dev/null 2>&1\n" +
                "                if [ $? != 0 ]; then\n" +
                "                    if [ -w \"$CATALINA_PID\" ]; then\n" +
                "                        cat /dev/null > \"$CATALINA_PID\"\n" +
                "                    else\n" +
                "                        echo \"The PID file could not be removed.\"\n" +
                "                    fi\n" +
                "                fi\n" +
                "                echo \"The Tomcat process has been killed.\"\n" +
                "                break\n" +
                "            fi\n" +
                "            if [ $KILL_SLEEP_INTERVAL -gt 0 ]; then\n" +
                "                sleep 1\n" +
                "            fi\n" +
                "            KILL_SLEEP_INTERVAL=`expr $KILL_SLEEP_INTERVAL - 1 `\n" +
                "        done\n" +
                "        if [ $KILL_SLEEP_INTERVAL -lt 0 ]; then\n" +
                "            echo \"Tomcat has not been killed completely yet. The process might be waiting on some system call or might be UNINTERRUPTIBLE.\"\n" +
                "        fi\n" +
                "      fi\n" +
                "    fi\n" +
                "  fi\n" +
                "\n" +
                "elif [ \"$1\" = \"configtest\" ] ; then\n" +
                "\n" +
                "    eval \"\\\"$_RUNJAVA\\\"\" $LOGGING_MANAGER \"$JAVA_OPTS\" \\\n" +
                "      -D$ENDORSED_PROP=\"\\\"$JAVA_ENDORSED_DIRS\\\"\" \\\n" +
                "      -classpath \"\\\"$CLASSPATH\\\"\" \\\n" +
                "      -Dcatalina.base=\"\\\"$CATALINA_BASE\\\"\" \\\n" +
                "      -Dcatalina.home=\"\\\"$CATALINA_HOME\\\"\" \\\n" +
                "      -Djava.io.tmpdir=\"\\\"$CATALINA_TMPDIR\\\"\" \\\n" +
                "      org.apache.catalina.startup.Bootstrap configtest\n" +
                "    result=$?\n" +
                "    if [ $result -ne 0 ]; then\n" +
                "        echo \"Configuration error detected!\"\n" +
                "    fi\n" +
                "    exit $result\n" +
                "\n" +
                "elif [ \"$1\" = \"version\" ] ; then\n" +
                "\n" +
                "    \"$_RUNJAVA\"   \\\n" +
                "      -classpath \"$CATALINA_HOME/lib/catalina.jar\" \\\n" +
                "      org.apache.catalina.util.ServerInfo\n" +
                "\n" +
                "else\n" +
                "\n" +
                "  echo \"Usage: catalina.sh ( commands ... )\"\n" +
                "  echo \"commands:\"\n" +
                "  if $os400; then\n" +
                "    echo \"  debug             Start Catalina in a debugger (not available on OS400)\"\n" +
                "    echo \"  debug -security   Debug Catalina with a security manager (not available on OS400)\"\n" +
                "  else\n" +
                "    echo \"  debug             Start Catalina in a debugger\"\n" +
                "    echo \"  debug -security   Debug Catalina with a security manager\"\n" +
                "  fi\n" +
                "  echo \"  jpda start        Start Catalina under JPDA debugger\"\n" +
                "  echo \"  run               Start Catalina in the current window\"\n" +
                "  echo \"  run -security     Start in the current window with security manager\"\n" +
                "  echo \"  start             Start Catalina in a separate window\"\n" +
                "  echo \"  start -security   Start in a separate window with security manager\"\n" +
                "  echo \"  stop              Stop Catalina, waiting up to 5 seconds for the process to end\"\n" +
                "  echo \"  stop n            Stop Catalina, waiting up to n seconds for the process to end\"\n" +
                "  echo \"  stop -force       Stop Catalina, wait up to 5 seconds and then use kill -KILL if still running\"\n" +
                "  echo \"  stop n -force     Stop Catalina, wait up to n seconds and then use kill -KILL if still running\"\n" +
                "  echo \"  configtest        Run a basic syntax check on server.xml - check exit code for result\"\n" +
                "  echo \"  version           What version of tomcat are you running?\"\n" +
                "  echo \"Note: Waiting for the process to end and use of the -force option require that \\$CATALINA_PID is defined\"\n" +
                "  exit 1\n" +
                "\n" +
                "fi\n");
        // The writer is released only here; an IOException during the write leaves the method
        // before this point.
        bw.flush();
        bw.close();
    }

    /**
     * Makes sure two lines are in a text file by rewriting it through tempfile.tmp in the working
     * directory. A line counts as present when any existing line contains it. Missing lines are
     * written just before the existing line at 1-based position lineNumber, line1 first: for lines
     * A, B, C with lineNumber 2 and neither present, the result is A, line1, line2, B, C.
     * IOExceptions are printed and swallowed.
     */
    public static void insertLinesAfter(String filePath, String line1, String line2, int lineNumber) {
        try {
            File inputFile = new File(filePath);
            File tempFile = new File("tempfile.tmp");

            BufferedReader reader = new BufferedReader(new FileReader(inputFile));
            // The writer opens before the check, so tempfile.tmp is created even when nothing is
            // to be inserted; that branch deletes it again.
            BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));

            int lineCounter = 1;
            String currentLine;
            boolean line1Exists = false;
            boolean line2Exists = false;

            // First pass to check if lines already exist
            while ((currentLine = reader.readLine()) != null) {
                // Check if the current line contains either line1 or line2
                if (currentLine.contains(line1)) {
                    line1Exists = true;
                }
                if (currentLine.contains(line2)) {
                    line2Exists = true;
                }
                // The count from this pass is not used; it is reset before the second pass.
                lineCounter++;
            }
            reader.close();

            // If both lines already exist, no need to insert them
            if (line1Exists && line2Exists) {
                writer.close();
                tempFile.delete();
                System.out.println("Both lines already exist. No insertion needed.");
                return;
            }

            // Reset reader for the second pass
            reader = new BufferedReader(new FileReader(inputFile));
            // The file is read again from the start, and only this pass writes.
            lineCounter = 1;

            // Second pass to insert lines if they do not exist
            while ((currentLine = reader.readLine()) != null) {
                // If we reach the specified line number and the lines do not exist, insert them
                if (!line1Exists && lineCounter == lineNumber && !currentLine.contains(line1)) {
                    // Written before currentLine, so the new line takes position lineNumber and
                    // the old line moves down.
                    writer.write(line1 + System.lineSeparator());
                    line1Exists = true;
                }
                // line2 follows line1 in the same slot when both are missing; when only one is
                // missing, only that one is written. If lineNumber is past the last line, nothing
                // is inserted, but the file is still rewritten.
                if (!line2Exists && lineCounter == lineNumber && !currentLine.contains(line2)) {
                    writer.write(line2 + System.lineSeparator());
                    line2Exists = true;
                }
                // Every line gets System.lineSeparator(), so line endings become the platform's
                // own, and a last line without one gains one.
                writer.write(currentLine + System.lineSeparator());
                lineCounter++;
            }

            reader.close();
            writer.close();

            // Replace the original file with the updated file
            if (inputFile.delete()) {
                // The original is deleted before the rename; each failure only prints a message,
                // and no exception is raised.
                if (!tempFile.renameTo(inputFile)) {
                    System.out.println("Could not rename temp file to original file name.");
                }
            } else {
                System.out.println("Could not delete original file.");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated numeric parts from left to right, after
     * removing every V and every -RC. Missing trailing parts count as 0, so 5.1 equals 5.1.0, and
     * a null argument gives 0. A part that is not a plain integer, or is above Integer.MAX_VALUE,
     * makes parseInt throw NumberFormatException to the caller.
     */
    private int compareVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return 0;
        }
        String v1 = version1.replace("V", "").replace("-RC", "");
        String v2 = version2.replace("V", "").replace("-RC", "");
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (num1 < num2) {
                return -1;
            }
            if (num1 > num2) {
                return 1;
            }
        }
        // Reached only when every part matched, missing parts counted as 0.
        return 0;
    }

}
