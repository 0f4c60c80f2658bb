package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.CopyOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.AroundServerEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.WinRegUtil;
import weaver.monitor.vo.input.ServerConfigIptVO;

public class InstallAloneService extends InstallBaseService {

    private static MonitorAgentService server = new MonitorAgentService();


    /**
     * Returns true or throws. It never returns false.
     */
    public Boolean checkIpConn(CheckModelReq alSelectServerReq) {
        List<MachineInfoDTO> machineInfos = alSelectServerReq.getMachineInfos();
        // Only the first page of 100 monitors is loaded, and machines whose IP has no monitor in
        // it are not checked. Two monitors with the same IP make Collectors.toMap throw
        // IllegalStateException.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        List<MonitorInfo> monitors = pageMS.getContent();
        Map<String, MonitorInfo> monitorMap = monitors.stream().collect(Collectors.toMap(MonitorInfo::getIp, monitor -> monitor));
        for (MachineInfoDTO machineInfo : machineInfos) {
            if (monitorMap.containsKey(machineInfo.getIp())) {
                int stautsForGet = HttpClient.getStautsForGet("http://" + machineInfo.getIp() + ":" + monitorMap.get(machineInfo.getIp()).getPort() + "/robot/health", "utf-8");
                // Any status other than 200 stops the whole check at the first machine that fails.
                if (stautsForGet != 200) {
                    throw new BaseException("500", machineInfo.getIp() + "代理失联，请检查代理是否正常");
                }
            }
        }
        return true;
    }

    /**
     * Collects every non-loopback IPv4 address on every interface. IPv6 addresses are left out,
     * and the result is an empty list when none exist.
     */
    public static List<String> getLocalIPv4List() throws SocketException {
        List<String> ipList = new ArrayList<>();

        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    ipList.add(inetAddress.getHostAddress());
                }
            }
        }

        return ipList;
    }

    public String getAroundServerPort(String serverName, String machineId) {
        return getServerPort(serverName, AroundServerEnum.getport(serverName), machineId);
    }

    /**
     * When no port can be found, the default is returned as a string. A default of 80 that is
     * taken is not replaced by a nearby port; the search starts again from 20600.
     */
    public String getServerPort(String serverName, Integer defaultPort, String machineId) {
        Integer samePort = getSamePort(defaultPort, new String[]{machineId});
        if (samePort == null) {
            writeLog("serverName=" + serverName + ",machineId=" + machineId + ",没有获取到可用的端口号,还是使用默认的端口号：" + defaultPort);
            return String.valueOf(defaultPort);
        }

        if (defaultPort.intValue() == 80 && defaultPort.intValue() != samePort.intValue()) {
            samePort = getSamePort(20600, new String[]{machineId});
        }
        writeLog("serverName=" + serverName + ",machineId=" + machineId + ",使用的端口号为" + samePort);
        return String.valueOf(samePort);
    }

    /**
     * Moves the rows of a split or supplementary install onto the last successful task, then
     * removes the old task. The merge_module and metadata steps run only for a split.
     */
    public void SplitServerUpdateTaskId(String taskId) {
        InstallMicroService installMicroService = new InstallMicroService();
        boolean isSplit = installMicroService.isAllowAddExistServer(taskId);
        writeLog((isSplit ? "拆分" : "补充安装") + "服务结束，开始处理运维平台基础数据");
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        writeLog("安装taskId:" + successTaskId);
        ServerMachineManager serverMachineManager = ServerMachineManager.getInstance();
        // Read the rows before updateTaskId runs, because after the update they sit under
        // successTaskId and can no longer be found by the old taskId.
        List<Map<String, Object>> serverMachines = serverMachineManager.queryByTaskId(taskId);

        boolean setTaskId = serverMachineManager.updateTaskId(taskId, successTaskId);
        writeLog("修改server_machine的taskId:" + taskId + "为" + successTaskId + "," + setTaskId);
        if (isSplit) {//补充安装不需要处理merge_module
            for (Map<String, Object> serverMachine : serverMachines) {
                // Deletion uses successTaskId because the server_machine rows were moved to that
                // task just above.
                boolean deleted = MergeModuleManager.getInstance().deleteByTidAndIncludeName(successTaskId, (String) serverMachine.get("server_name"));
                writeLog("merge_module逻辑删除:" + serverMachine.get("server_name") + "," + deleted);
            }
        }
        boolean taskDeleted = ServerInstallTaskManager.getInstance().deleteTask(taskId);
        writeLog("server_install_task逻辑删除:" + taskId + "," + taskDeleted);

        List<ServerInfo> e10ServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> secondevServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        String secondevHttp = secondevServerInfos.stream().map(secondevServerInfo -> "http://" + secondevServerInfo.getMachineInfo().getIp() + ":" + secondevServerInfo.getServerport()).collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(secondevHttp)) {
            // 处理E10
            if (!PlatformConfigHelper.isTomcat() && !e10ServerInfos.isEmpty()) {
                try {
                    ServerConfigIptVO serverConfigIptVO = new ServerConfigIptVO();
                    serverConfigIptVO.setIds(e10ServerInfos.stream().map(ServerInfo::getId).collect(Collectors.toList()));
                    serverConfigIptVO.setValue("-Dweaver.remote.discovery.server-addr=" + secondevHttp);
                    List<String> strings = new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO);
                    writeLog(String.join(System.lineSeparator(), strings));
                } catch (Exception e) {
                    writeErrorLog("修改jvmargs发生异常，原因：", e);
                }
            } else {
                for (ServerInfo e10ServerInfo : e10ServerInfos) {
                    if (SystemUtils.IS_OS_LINUX) {
                        String path = new File(e10ServerInfo.getServerDir(), "bin/catalina.sh").getAbsolutePath();
                        // DateUtil.now() gives "yyyy-MM-dd HH:mm:ss". Colons are dropped and the
                        // space becomes "_", so the suffix can be used in a file name.
                        String bakPath = new File(e10ServerInfo.getServerDir(), "bin/catalina.sh_bak" + DateUtil.now().replace(":", "").replace(" ", "_")).getAbsolutePath();
                        writeLog("备份:" + path + ":" + RemoteFileUtil.copyFileForMachineId(path, bakPath, e10ServerInfo.getMachineInfo().getId()));
                        List<String> lines = RemoteFileUtil.getLineContendForMachineId(path, e10ServerInfo.getMachineInfo().getId());
                        List<String> rewritten = lines.stream().map(confLine -> {
                            // Only a JAVA_OPTS line that also sets Xmx is touched, so other
                            // JAVA_OPTS assignments in catalina.sh stay as they are.
                            if (confLine.trim().startsWith("JAVA_OPTS=") && confLine.contains("Xmx")) {
                                if (!confLine.contains("-Dweaver.remote.discovery.server-addr")) {
                                    confLine = confLine.trim();
                                    String rsLine;
                                    if (confLine.endsWith("\"")) {
                                        rsLine = confLine.substring(0, confLine.length() - 1) + " -Dweaver.remote.discovery.server-addr=" + secondevHttp + "\"";
                                    } else {
                                        rsLine = confLine + " -Dweaver.remote.discovery.server-addr=" + secondevHttp;
                                    }
                                    writeLog("修改:" + path + ":" + rsLine);
                                    return rsLine;
                                } else {
                                    return modifyJvmOption(confLine, new ArrayList<>(Arrays.asList(secondevHttp.split(","))));
                                }
                            }
                            return confLine;
                        }).collect(Collectors.toList());
                        RemoteFileUtil.writeToFile(path, String.join("\n", rewritten), e10ServerInfo.getMachineInfo().getId());
                        RemoteFileUtil.power(path, e10ServerInfo.getMachineInfo().getId());
                    } else {
                        String regeditPath = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\weaver_E10\\Parameters\\Java";
                        List<String> optionsTmp = WinRegUtil.queryVLine(regeditPath, "Options");
                        File confBackupDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + "winReg");
                        if (!confBackupDir.exists()) {
                            confBackupDir.mkdirs();
                        }
                        File confSrcBackUpFile = new File(confBackupDir.getAbsolutePath(), "Options" + DateUtil.now().replace(":", "").replace(" ", "_") + ".txt");
                        // The backup is written before any change, even when the query returned
                        // nothing.
                        cn.hutool.core.io.FileUtil.writeLines(optionsTmp, confSrcBackUpFile, "utf-8");
                        writeLog("修改注册表:" + regeditPath + " Options已备份:" + confSrcBackUpFile.getAbsolutePath());
                        if (optionsTmp.isEmpty()) {
                            writeLog("修改注册表:" + regeditPath + " Options结果:查询为空");
                        } else {
                            List<String> options = new ArrayList<>();
                            boolean existConf = false;

                            for (String option : optionsTmp) {
                                if (option.trim().startsWith("-Dweaver.remote.discovery.server-addr=")) {
                                    existConf = true;
                                    // The URLs already listed in the option are removed from the
                                    // new list, so only the missing ones are appended. For
                                    // example, with "a" present and "a,b" wanted, "b" is appended.
                                    List<String> urls = Arrays.asList(option.trim().substring("-Dweaver.remote.discovery.server-addr=".length()).split(","));
                                    List<String> secondevUrls = new ArrayList<>(Arrays.asList(secondevHttp.split(",")));
                                    secondevUrls.removeAll(urls);
                                    if (!secondevUrls.isEmpty()) {
                                        String line = option.trim() + "," + String.join(",", secondevUrls);
                                        options.add(line);
                                    }
                                } else {
                                    options.add(option);
                                }
                            }

                            // If no option carried the flag, it is added with the full URL list.
                            if (!existConf) {
                                options.add("-Dweaver.remote.discovery.server-addr=" + secondevHttp);
                            }

                            String regModifyRs = WinRegUtil.modifyMultiValue(regeditPath, "Options", options);
                            writeLog("修改注册表:" + regeditPath + " Options结果:" + regModifyRs);
                        }
                    }
                }
            }
            writeLog("修改e10启动参数:完成，请重启E10服务生效！！！");
        }

        //处理 nginx
        String weappContext = "location /api/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /papi/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /api/bs/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /api/app/bs/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /api/app/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /papi/app/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }";

        if (secondevServerInfos.size() > 0) {
            String serversContext = secondevServerInfos.stream().map(secondevServerInfo -> "    server " + secondevServerInfo.getMachineInfo().getIp() + ":" + secondevServerInfo.getServerport() + ";\n").collect(Collectors.joining());
            String e10Context = "upstream weaver-secdev {\n" +
                    serversContext +
                    "                check interval=1000 rise=1 fall=2 timeout=1000 type=http;\n" +
                    "        check_http_send \"GET /api/ecode/serverless/schedule/health HTTP/1.0\\r\\n\\r\\n\";\n" +
                    "        check_http_expect_alive http_2xx http_3xx;\n" +
                    "}";
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            for (ServerInfo serverInfo : serverInfos) {
                File weappConf = new File(serverInfo.getServerDir(), "conf.d/weapp.conf");
                File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                // On Windows the same locations and upstream live in front.conf and upstream.conf.
                if (SystemUtils.IS_OS_WINDOWS) {
                    weappConf = new File(serverInfo.getServerDir(), "conf.d/front.conf");
                    e10Conf = new File(serverInfo.getServerDir(), "conf.d/upstream.conf");
                }
                if (RemoteFileUtil.existsForMachineId(weappConf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    List<String> lines = RemoteFileUtil.getLineContendForMachineId(weappConf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                    // The block is inserted only once (the /api/secondev check), and only when the
                    // webSocket location exists to anchor it. Otherwise the file stays as it is.
                    if (lines.stream().noneMatch(confLine -> confLine.contains("/api/secondev"))) {
                        if (lines.stream().anyMatch(confLine -> confLine.contains("location /api/online/webSocket"))) {
                            int i = 0;
                            while (i < lines.size()) {//找到location /api/online/webSocket的位置
                                if (lines.get(i).contains("location /api/online/webSocket")) {
                                    break;
                                }
                                i++;
                            }
                            // anyMatch above guarantees i stops at the first webSocket location.
                            // Adding at i puts the new locations just before it, inside the same
                            // server block.
                            lines.add(i, weappContext);
                            File weappConfBak = new File(weappConf.getAbsolutePath() + "_bak" + DateUtil.now().replace(":", "").replace(" ", "_"));
                            writeLog("修改nginx配置,备份:" + weappConf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(weappConf.getAbsolutePath(), weappConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                            writeLog("修改nginx配置:" + weappConf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(weappConf.getAbsolutePath(), String.join("\n", lines), serverInfo.getMachineInfo().getId()));
                        }
                    }
                }
                if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                    File e10ConfBak = new File(e10Conf.getAbsolutePath() + "_bak" + DateUtil.now().replace(":", "").replace(" ", "_"));
                    // This backup is taken every time the file exists, before either branch below
                    // changes it.
                    writeLog("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                    if (lines.stream().noneMatch(confLine -> confLine.contains("upstream weaver-secdev"))) {
                        lines.add(e10Context);
                    } else {
                        modifyNginxUpstreamConf(serversContext, lines);
                    }
                    writeLog("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(), String.join("\n", lines), serverInfo.getMachineInfo().getId()));
                }
                // A reload command is run only when the service is not a docker deploy and is a
                // k8s deploy. In every other case a manual restart is requested.
                if (!ServiceUtil.isDockerDeploy(serverInfo.getServerName()) && ServiceUtil.isK8sDeploy(serverInfo.getServerName())) {
                    String reload = serverInfo.getServerDir() + File.separator + "sbin" + File.separator + "nginx -s reload";
                    String s = doLinux(serverInfo.getMachineInfo().getId(), reload, "");
                    writeLog("修改nginx配置,执行nginx reload结果:" + s);
                } else {
                    writeLog("修改nginx配置完成,请重启nginx服务生效！！！");
                }
            }
        }

        if (isSplit) {//补充安装不需要处理merge_module所以不需要处理元数据
            for (ServerInfo e10ServerInfo : e10ServerInfos) {
                File mergeProp = new File(e10ServerInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties");
                if (RemoteFileUtil.existsForMachineId(mergeProp.getAbsolutePath(), e10ServerInfo.getMachineInfo().getId())) {
                    String context = RemoteFileUtil.read(mergeProp.getAbsolutePath(), e10ServerInfo.getMachineInfo().getId());
                    // Only the comma-prefixed entry is removed. An entry with no leading comma
                    // stays as it is.
                    if (context.contains(",weaver-secondev-service")) {
                        context = context.replace(",weaver-secondev-service", "");
                        File mergePropBak = new File(e10ServerInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties_bak" + DateUtil.now().replace(":", "").replace(" ", "_"));
                        writeLog("修改allinone-merge-metadata.properties配置,备份:" + mergeProp.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(mergeProp.getAbsolutePath(), mergePropBak.getAbsolutePath(), e10ServerInfo.getMachineInfo().getId()));
                        writeLog("修改allinone-merge-metadata.properties配置:" + mergeProp.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(mergeProp.getAbsolutePath(), context, e10ServerInfo.getMachineInfo().getId()));
                    }
                }
            }

            String srcMergeDir = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest" + File.separator + "merge" + File.separator + taskId + File.separator + "weaver-secondev-service";
            String targetMergeDir = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest" + File.separator + "merge" + File.separator + successTaskId;

            // Copies the secondev merge output from the split task's directory into the successful
            // task's directory.
            cn.hutool.core.io.FileUtil.copy(Paths.get(srcMergeDir), Paths.get(targetMergeDir), new CopyOption[0]);

            if (secondevServerInfos.size() > 0) {
                ServerInfo srcE10;
                // The E10 on the master monitor machine is preferred as the source. Otherwise the
                // first E10 found is used.
                List<ServerInfo> localE10 = e10ServerInfos.stream().filter(e10Info -> MachineInfoManager.getInstance().isMasterMonitor(e10Info.getMachineInfo().getId())).collect(Collectors.toList());
                if (localE10.size() > 0) {
                    srcE10 = localE10.get(0);
                } else {
                    srcE10 = e10ServerInfos.get(0);
                }
                String seconDir = "webapps/ROOT/WEB-INF/lib-secondev";
                String libDir = "webapps/ROOT/WEB-INF/lib";
                String classesDir = "webapps/ROOT/WEB-INF/classes";

                // A null filter takes every file. The lib filter takes only names starting with
                // "_", and the classes filter only the *-secondev-dubbo.xml files.
                getE10SecondevFiles(srcE10, seconDir, null);

                getE10SecondevFiles(srcE10, libDir, name -> name.startsWith("_"));

                getE10SecondevFiles(srcE10, classesDir, name -> name.endsWith("-secondev-dubbo.xml"));

                // All three directories are fetched from the source E10 before any is copied to
                // the secondev servers.
                copyToSecondevServerPath(secondevServerInfos, seconDir);

                copyToSecondevServerPath(secondevServerInfos, libDir);

                copyToSecondevServerPath(secondevServerInfos, classesDir);
            }
        }
    }

    /**
     * Replaces the server entries inside every "upstream weaver-secdev" block while leaving the
     * list size unchanged. For example, server lines at indexes 2 and 3 are both blanked, and
     * index 2 then receives all of serversContext as one multi-line element. The later join with
     * "\n" turns it back into separate lines and leaves an empty line behind. A block ends only at
     * a line that is exactly "}" after trimming.
     */
    private void modifyNginxUpstreamConf(String serversContext, List<String> lines) {
        boolean inWeaverSecdev = false;
        List<Integer> serverLineIndexs = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("upstream weaver-secdev")) {
                inWeaverSecdev = true;
            } else if (inWeaverSecdev) {
                if (line.startsWith("server")) {
                    serverLineIndexs.add(i);
                }
                if (line.equals("}")) {
                    inWeaverSecdev = false;
                }
            }
        }
        if (!serverLineIndexs.isEmpty()) {
            for (Integer serverLineIndex : serverLineIndexs) {
                lines.set(serverLineIndex, "");
            }
            // If several upstream blocks exist, every old server line is blanked but the new
            // servers go only to the first one found.
            lines.set(serverLineIndexs.get(0), serversContext);
        } else {
            writeLog("修改nginx配置,执行e10.conf异常:未找到server");
        }
    }

}
