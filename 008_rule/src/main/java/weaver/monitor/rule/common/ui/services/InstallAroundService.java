package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;

/**
 * Install of the around services (nginx, elasticsearch, rabbitmq, redis, mongodb, zookeeper ...)
 * of an install task; InstallAroundServiceWithJar installs them with the packaged jars.
 * The config of an around service is its ansible package (package/ansible-&lt;name&gt;): the vars of
 * &lt;name&gt;.yml and the templates of weaver.&lt;name&gt;/templates; the nginx config made from them is
 * kept in package/around_config/nginx and pushed to the nginx machines.
 */
public class InstallAroundService extends InstallBaseService {

    private static final String[] ELK_SERVERS = {"zookeeper", "kafka", "elasticsearch", "logstash", "kibana"};

    public static final String NGINX_CONFIG_PATH = InstallConstant.PACKAGE_PATH + "around_config" + File.separator + "nginx" + File.separator;

    private static String ansibleRole(String serverName) {
        String role = "elasticsearch".equals(serverName) ? "weaver.elastic" : "weaver." + serverName;
        return InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + role + File.separator;
    }

    /**
     * Sends the packages of the around service (files of its ansible role) to installPath on the
     * machines at ip (comma separated); the ansible package is unpacked from toolsDir first when
     * missing.
     */
    public boolean XCTransPackage(String ip, String toolsDir, String serverName, String installPath) {
        if (!new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName).isDirectory()) {
            unzipPackageLocal(toolsDir, "ansible-" + serverName, InstallConstant.PACKAGE_PATH);
        }
        File[] files = new File(ansibleRole(serverName) + "files").listFiles(File::isFile);
        if (files == null || files.length == 0) {
            writeLog(serverName, "", serverName + "的安装包不存在");
            return false;
        }
        boolean ok = true;
        for (String host : ip.split(",")) {
            XcShellUtils.doLinuxShellRemote_Root(host, "mkdir -p '" + installPath + "'", serverName);
            for (File file : files) {
                String result = XcShellUtils.sendFileRemote(host, file.getAbsolutePath(), installPath, serverName);
                writeLog(serverName, host, "发送" + file.getName() + "到" + installPath + "：" + result);
                ok &= XcShellUtils.isRemoteFileExist(host, installPath + "/" + file.getName());
            }
        }
        return ok;
    }

    /**
     * Writes the vars of the around service (java home, install folder and port) into its
     * ansible config; the ELK services get their own vars (InstallELKService).
     */
    public void setAroundConfig(String taskId, List<String> ips, String serverName, String serverPort, String installPath) {
        InstallELKService elkService = new InstallELKService();
        if (Arrays.asList(ELK_SERVERS).contains(serverName)) {
            elkService.setAroundConfig(taskId, ips, serverName, serverPort, installPath);
            return;
        }
        LinkedHashMap<String, Object> vars = new LinkedHashMap<>();
        vars.put("JAVA_HOME", getJDKHost());
        if (StringUtils.isNotEmpty(installPath)) {
            vars.put("INSTALL_DIR", installPath);
        }
        if (StringUtils.isNotEmpty(serverPort)) {
            vars.put("INSTALL_PORT", serverPort);
        }
        String password = getPassWordByType(serverName);
        if (StringUtils.isNotBlank(password)) {
            vars.put(serverName + "_password", password);
        }
        elkService.setPropVars(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + serverName + ".yml", vars);
    }

    /**
     * Configures the around service of map (ip, install_path, server_port, machineId): its ansible
     * vars, and for nginx the config files rendered from the templates into around_config/nginx.
     */
    public boolean setAllConfig(Map<String, Object> map, String taskId, String serverName) {
        String ip = (String) map.get("ip");
        String installPath = (String) map.get("install_path");
        String serverPort = map.get("server_port") == null ? null : map.get("server_port").toString();
        if (StringUtils.isBlank(ip)) {
            writeLog(serverName, "", serverName + "没有安装机器");
            return false;
        }
        try {
            setAroundConfig(taskId, new ArrayList<>(Arrays.asList(ip.split(","))), serverName, serverPort, installPath);
            if (!"nginx".equals(serverName)) {
                return true;
            }
            File templates = new File(ansibleRole(serverName) + "templates");
            File[] list = templates.listFiles(f -> f.isFile() && f.getName().endsWith(".j2"));
            if (list == null || list.length == 0) {
                writeLog(serverName, "", templates + "下没有nginx的配置模板");
                return false;
            }
            HashMap<String, Object> vars = InstallAroundServiceWithJar.getDefaultConfig(serverName);
            vars.putAll(InstallAroundServiceWithJar.aroundConfig(serverName));
            vars.put("INSTALL_DIR", installPath);
            vars.put("INSTALL_PORT", serverPort);
            vars.put("ip", ip);
            new File(NGINX_CONFIG_PATH).mkdirs();
            for (File template : list) {
                String content = org.apache.commons.io.FileUtils.readFileToString(template, java.nio.charset.StandardCharsets.UTF_8);
                File target = new File(NGINX_CONFIG_PATH + template.getName().replace(".j2", ""));
                org.apache.commons.io.FileUtils.writeStringToFile(target, InstallAroundServiceWithJar.configTemplateWithJava(content, vars),
                        java.nio.charset.StandardCharsets.UTF_8);
            }
            return true;
        } catch (Exception e) {
            writeErrorLog(serverName, "生成" + serverName + "配置失败，原因：", e);
            return false;
        }
    }

    /**
     * Writes the upstreams of the installed micro services (one per service, named without
     * "-service", listing ip:port of its instances) to conf.d/e10.conf of the nginx config.
     */
    public boolean setNginxConfigByJava(String machineId) {
        return writeUpstreams(NGINX_CONFIG_PATH, machineId);
    }

    /**
     * Copies the nginx config of folder nginxPath to targetPath and writes there the upstreams of
     * the installed micro services (conf.d/e10.conf).
     */
    public boolean setNginxConfigByJava2(String nginxPath, String targetPath) {
        try {
            File source = new File(nginxPath);
            if (source.isDirectory()) {
                org.apache.commons.io.FileUtils.copyDirectory(source, new File(targetPath));
            }
        } catch (Exception e) {
            writeErrorLog("nginx", "复制nginx配置失败，原因：", e);
            return false;
        }
        return writeUpstreams(targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator, "");
    }

    /**
     * Merges the nginx config of file newConfigPath into the config of the installed nginx and
     * reloads it (NginxConfigSynchronizer).
     */
    public void updateNginxConfd(String newConfigPath) {
        try {
            NginxConfigSynchronizer.syncNginxConfig(org.apache.commons.io.FileUtils.readFileToString(new File(newConfigPath),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            writeErrorLog("nginx", "读取" + newConfigPath + "失败，原因：", e);
        }
    }

    private boolean writeUpstreams(String configPath, String machineId) {
        Map<String, List<String>> servers = new LinkedHashMap<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().getAllSuccess()) {
            if (!"E10_MICRO".equals(row.get("server_type")) || row.get("server_name") == null) {
                continue;
            }
            MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById((String) row.get("machine_id"));
            if (machine != null) {
                servers.computeIfAbsent(row.get("server_name").toString(), k -> new ArrayList<>()).add(machine.getIp() + ":" + row.get("server_port"));
            }
        }
        if (servers.isEmpty()) {
            writeLog("nginx", machineId, "没有已安装的服务，无法生成nginx代理配置");
            return false;
        }
        StringBuilder conf = new StringBuilder();
        servers.forEach((name, hosts) -> {
            conf.append("upstream ").append(name.replace("-service", "")).append(" {\n");
            hosts.forEach(host -> conf.append("        server  ").append(host).append(";\n"));
            if (!isWindows()) {
                conf.append("\n        check interval=1000 rise=1 fall=2 timeout=1000 type=http;\n")
                        .append("        check_http_send \"GET /sapi/framework/health HTTP/1.0\\r\\n\\r\\n\";\n")
                        .append("        check_http_expect_alive http_2xx http_3xx;\n");
            }
            conf.append("}\n\n");
        });
        try {
            File target = new File(configPath + "conf.d" + File.separator + "e10.conf");
            org.apache.commons.io.FileUtils.writeStringToFile(target, conf.toString(), java.nio.charset.StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            writeErrorLog("nginx", "生成nginx代理配置失败，原因：", e);
            return false;
        }
    }

    /**
     * The nginx folder on the machine (its nginx row of server_machine).
     */
    private String nginxInstallPath(String taskId, String machineId) {
        List<Map<String, Object>> rows = MicroServerManager.getInstance().queryByTidAndSNameAndMid(taskId, "nginx", machineId);
        if (rows.isEmpty()) {
            rows = ServerMachineManager.getInstance().getServerMachineListByMid(machineId);
            rows.removeIf(row -> !"nginx".equals(row.get("server_name")));
        }
        return rows.isEmpty() ? null : (String) rows.get(0).get("install_path");
    }

    /**
     * Writes the nginx config of around_config/nginx into the nginx folder of the machine, checks
     * it and reloads nginx; true when reloaded.
     */
    public boolean pushNginxConfAndReload(String taskId, String machineId) {
        String installPath = nginxInstallPath(taskId, machineId);
        if (StringUtils.isBlank(installPath)) {
            writeLog("nginx", machineId, "没有找到nginx的安装目录");
            return false;
        }
        File root = new File(NGINX_CONFIG_PATH);
        List<File> files = new ArrayList<>(org.apache.commons.io.FileUtils.listFiles(root, null, true));
        for (File file : files) {
            String relative = root.toPath().relativize(file.toPath()).toString();
            String target = installPath + File.separator + "conf" + File.separator + relative;
            try {
                String content = org.apache.commons.io.FileUtils.readFileToString(file, java.nio.charset.StandardCharsets.UTF_8);
                RemoteFileUtil.createDir(machineId, new File(target).getParent());
                if (!RemoteFileUtil.writeToFile(target, content, machineId)) {
                    writeLog("nginx", machineId, "写入" + target + "失败");
                    return false;
                }
            } catch (Exception e) {
                writeErrorLog("nginx", "推送nginx配置失败，原因：", e);
                return false;
            }
        }
        if (isWindows()) {
            return true;
        }
        String nginx = installPath + "/sbin/nginx";
        String output = doLinux(machineId, nginx + " -t -c " + installPath + "/conf/nginx.conf && (" + nginx + " -s reload || " + nginx + ") && echo reload_ok",
                "nginx");
        return output != null && output.contains("reload_ok");
    }

    /**
     * Makes the nginx proxy config anew on every nginx machine of the task and reloads them.
     */
    public boolean createNewNgnixConfig(String taskId) {
        List<String> machineIds = MicroServerManager.getInstance().queryAllMachine(taskId, "around_server");
        boolean ok = false;
        for (String machineId : machineIds) {
            if (StringUtils.isBlank(nginxInstallPath(taskId, machineId))) {
                continue;
            }
            ok = setNginxConfigByJava(machineId) && pushNginxConfAndReload(taskId, machineId);
            if (!ok) {
                return false;
            }
        }
        return ok;
    }

    /**
     * Puts nginx into installPath on the machine: sends the package, unpacks it and, for a source
     * package, builds it there; true when sbin/nginx is in place.
     */
    public boolean installNginx(String serverName, String machineId, String installPath) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null || !XCTransPackage(machine.getIp(), InstallConstant.ECOLOGY_TOOLS, serverName, installPath)) {
            return false;
        }
        String packageName = InstallAroundServiceWithJar.getPackageName(serverName);
        String cmd = "cd '" + installPath + "' && tar -zxf '" + packageName + "' --strip-components 1 -C '" + installPath + "'"
                + " && if [ -x ./configure ]; then ./configure --prefix='" + installPath + "' && make && make install; fi"
                + " && test -x '" + installPath + "/sbin/nginx' && echo nginx_ok";
        String output = XcShellUtils.doLinuxShellRemote_Root(machine.getIp(), cmd, serverName);
        return output != null && output.contains("nginx_ok");
    }

    /**
     * Installs the around service of map (server_name, machineId or machine_id, install_path,
     * server_port) with the packaged installers.
     */
    public boolean excuteInstallAroundServerbyJava(Map<String, Object> map, String taskId) {
        String serverName = (String) map.get("server_name");
        String machineId = (String) (map.get("machineId") != null ? map.get("machineId") : map.get("machine_id"));
        if (map.get("ip") == null && machineId != null) {
            List<String> ips = new ArrayList<>();
            for (String id : machineId.split(",")) {
                MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(id);
                if (machine != null) {
                    ips.add(machine.getIp());
                }
            }
            map.put("ip", String.join(",", ips));
        }
        InstallAroundServiceWithJar installer = new InstallAroundServiceWithJar();
        switch (serverName) {
            case "nacos":
                return InstallAroundServiceWithJar.InstallNacos(machineId, map, taskId);
            case "skywalking":
                return InstallAroundServiceWithJar.InstallSkywalking(machineId, map);
            case "zookeeper":
                return installer.InstallZookeeper(machineId, map);
            case "kafka":
                return InstallAroundServiceWithJar.InstallKafka(machineId, map);
            case "redis":
                return InstallAroundServiceWithJar.InstallRedis(machineId, map);
            case "kibana":
                return InstallAroundServiceWithJar.InstallKibana(machineId, map);
            case "elasticsearch":
                return installer.InstallElasticsearch(machineId, map);
            case "logstash":
                return installer.InstallLogstash(machineId, map);
            case "rabbitmq":
                return installer.InstallRabbitmq(machineId, map);
            case "nginx":
                return installer.InstallNginx(taskId, machineId, map);
            case "mongodb":
                return installer.InstallMongo(machineId, map);
            default:
                writeLog(serverName, "", "不支持安装的周边服务：" + serverName);
                return false;
        }
    }

    /**
     * In a container deploy the front end (build.zip) is unpacked into the folder of each
     * e10-front of the task.
     */
    public void containerFront(String taskId) {
        for (Map<String, Object> row : MicroServerManager.getInstance().queryByServerNameAndTid("e10-front", taskId)) {
            String machineId = (String) row.get("machine_id");
            String installPath = (String) row.get("install_path");
            if (StringUtils.isNotBlank(installPath)) {
                unZipPackage(InstallConstant.ECOLOGY_PROJECT + File.separator, "build.zip", installPath, machineId, "e10-front");
            }
        }
    }

    /**
     * Puts the IM proxy settings of the nginx on ip into propMap (the vars of nginx.yml): the free
     * PC/mobile ports (plain and SSL) and, when the micro install of taskId holds weaver-im nodes,
     * the cluster host and the node addresses on the default IM ports. Linux form of
     * InstallAroundWinService.setImConfig.
     */
    public void setIMconfig(String taskId, String ip, Map<String, Object> propMap) {
        propMap.put(PortConstant.IM_PC_PORT, checkPort(ip, PortConstant.IM_PC_PORT_VAL));
        propMap.put(PortConstant.IM_SSL_PC_PORT, checkPort(ip, PortConstant.IM_SSL_PC_PORT_VAL));
        Integer mobilePort = checkPort(ip, PortConstant.IM_MOBILE_PORT_VAL);
        propMap.put(PortConstant.IM_MOBILE_PORT, mobilePort);
        propMap.put(PortConstant.IM_SSL_MOBILE_PORT, checkPort(ip, PortConstant.IM_SSL_MOBILE_PORT_VAL));
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("E10_MICRO", "weaver-im", taskId);
        if (mapList == null || mapList.isEmpty()) {
            return;
        }
        String host = getHostByServerName(taskId, "weaver-im");
        if (StringUtils.isNotBlank(host)) {
            propMap.put("IM_CLUSTER_ADDR", host);
        }
        List<String> pcList = new ArrayList<>();
        List<String> mobileList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String imIp = (String) map.get("ip");
            pcList.add(imIp + ":" + PortConstant.IM_PC_DEFAULT_PORT);
            mobileList.add(imIp + ":" + PortConstant.IM_MOBILE_DEFAULT_PORT);
        }
        propMap.put(PortConstant.IM_PC_ADDR, String.join(",", pcList));
        propMap.put(PortConstant.IM_MOBILE_ADDR, String.join(",", mobileList));
        saveImMobilePort(mobilePort);
    }

    /**
     * Keeps the mobile port of IM (IM_MOBILE_PORT of install.properties).
     */
    public void saveImMobilePort(Integer port) {
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, PortConstant.IM_MOBILE_PORT, String.valueOf(port));
    }

    /**
     * Keeps the mobile port of IM for the (add) task too.
     */
    public void saveImMobilePortAdd(int port, String taskId) {
        saveImMobilePort(port);
        InstallConfigUtil.updateConfig(taskId, PortConstant.IM_MOBILE_PORT, String.valueOf(port));
    }

    /**
     * The machines (ips) of the print service of the task, which the preview middleware serves.
     */
    private List<String> printsIps(String taskId) {
        String prints = MicroServerManager.getInstance().getFinalServiceName("weaver-prints-service", taskId);
        List<String> ips = new ArrayList<>();
        for (Map<String, Object> row : MicroServerManager.getInstance().queryIpAndPort(prints, taskId)) {
            String ip = (String) row.get("ip");
            if (ip != null && !ips.contains(ip)) {
                ips.add(ip);
            }
        }
        return ips;
    }

    private boolean installPreview(String taskId, String middleware) {
        if (isWindows()) {
            return true;
        }
        List<String> ips = printsIps(taskId);
        if (ips.isEmpty()) {
            writeLog(middleware, "", "没有安装打印服务的机器，无需安装" + middleware);
            return true;
        }
        return runAnsible(middleware, ips);
    }

    /**
     * Installs libreoffice (document preview) on the machines of the print service of the task.
     */
    public boolean installLibeoffice(String taskId) {
        return installPreview(taskId, InstallConstant.LIBREOFFICE);
    }

    /**
     * Installs wkhtmltopdf on the machines of the print service of the task.
     */
    public boolean installWkhtmltopdf(String taskId) {
        return installPreview(taskId, InstallConstant.WKHTMLTOPDF);
    }

    /**
     * Puts the fonts on the machines of the task (ansible-fonts).
     */
    public boolean installFonts(String taskId) {
        List<String> ips = taskIps(taskId);
        return !ips.isEmpty() && runAnsible("fonts", ips);
    }

    /**
     * Puts chrome (page rendering) on the machines of the task (ansible-chrome).
     */
    public boolean installChrome(String taskId) {
        List<String> ips = taskIps(taskId);
        return !ips.isEmpty() && runAnsible("chrome", ips);
    }

    /**
     * The around services of the task: server name to the rows of its machines.
     */
    private Map<String, List<Map<String, Object>>> aroundPlan(String taskId) {
        Map<String, List<Map<String, Object>>> plan = new LinkedHashMap<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "around_server")) {
            plan.computeIfAbsent((String) row.get("server_name"), k -> new ArrayList<>()).add(row);
        }
        return plan;
    }

    private List<String> ipsOf(List<Map<String, Object>> rows) {
        List<String> ips = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(row.get("machine_id"));
            if (machine != null && !ips.contains(machine.getIp())) {
                ips.add(machine.getIp());
            }
        }
        return ips;
    }

    /**
     * Writes the ansible vars of every around service of the task (path and port of its first
     * machine, all its machines).
     */
    public void setAroundConfig(String taskId) {
        aroundPlan(taskId).forEach((serverName, rows) -> setAroundConfig(taskId, ipsOf(rows), serverName,
                (String) rows.get(0).get("server_port"), (String) rows.get(0).get("install_path")));
    }

    /**
     * Installs the around services of the task with the packaged installers, one service after
     * the other; true when all are installed.
     */
    public boolean installByJava(String taskId) throws InterruptedException {
        boolean ok = true;
        for (Map.Entry<String, List<Map<String, Object>>> entry : aroundPlan(taskId).entrySet()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("安装周边服务被中断");
            }
            List<Map<String, Object>> rows = entry.getValue();
            Map<String, Object> map = new HashMap<>(rows.get(0));
            List<String> machineIds = new ArrayList<>();
            rows.forEach(row -> machineIds.add((String) row.get("machine_id")));
            map.put("machineId", String.join(",", machineIds));
            map.put("ip", String.join(",", ipsOf(rows)));
            setAroundConfig(taskId, ipsOf(rows), entry.getKey(), (String) map.get("server_port"), (String) map.get("install_path"));
            boolean installed = excuteInstallAroundServerbyJava(map, taskId);
            writeLog(entry.getKey(), "", "安装" + entry.getKey() + "结果：" + installed);
            ok &= installed;
        }
        return ok;
    }

    /**
     * Installs the around services of the task with their ansible playbooks; true when all are
     * installed.
     */
    public boolean installByAnsible(String taskId) throws InterruptedException {
        boolean ok = true;
        for (Map.Entry<String, List<Map<String, Object>>> entry : aroundPlan(taskId).entrySet()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("安装周边服务被中断");
            }
            String serverName = entry.getKey();
            List<Map<String, Object>> rows = entry.getValue();
            String dir = InstallConstant.PACKAGE_PATH + "ansible-" + serverName;
            if (!new File(dir).isDirectory() && !unzipPackageLocal(InstallConstant.ECOLOGY_TOOLS, "ansible-" + serverName, InstallConstant.PACKAGE_PATH)) {
                ok = false;
                continue;
            }
            List<String> ips = ipsOf(rows);
            setAroundConfig(taskId, ips, serverName, (String) rows.get(0).get("server_port"), (String) rows.get(0).get("install_path"));
            weaver.monitor.rule.common.util.AnsibleUtil.buildMiddlewareHost(serverName, dir, ips);
            weaver.monitor.rule.common.util.AnsibleUtil.ansibleType2Default();
            String output = weaver.monitor.util.UtilShell.getInstance().doLinuxShellScrollByStrings(InstallConstant.ANSIBLE_SHELL + serverName + ".yml",
                    new File(dir), null);
            boolean installed = output != null && output.contains("PLAY RECAP") && !output.matches("(?s).*(failed|unreachable)=[1-9].*");
            writeLog(serverName, "", "安装" + serverName + "结果：" + installed);
            ok &= installed;
        }
        return ok;
    }

    /**
     * Unpacks the tool package (ansible-&lt;tool&gt;) of the tools folder into the package folder.
     */
    public boolean getTools(String packageName) {
        return unzipPackageLocal(InstallConstant.ECOLOGY_TOOLS, packageName, InstallConstant.PACKAGE_PATH);
    }

    /**
     * ip:port of the instances of the service of that project (product) name in the task.
     */
    public String getHostByPname(String taskId, String productName) {
        Map<String, Object> micro = MicroServerManager.getInstance().queryByTidAndPName(taskId, productName);
        String serverName = micro == null ? productName : (String) micro.get("server_name");
        return getHostByServerName(taskId, serverName);
    }

    /**
     * Makes and pushes the nginx proxy config of the task (installs without root).
     */
    public weaver.monitor.controller.JsonResponse createNginxConfig(String taskId) {
        return createNewNgnixConfig(taskId) ? successed(true) : failed("生成nginx配置失败");
    }

    /**
     * The around services to choose for the task (InstallAloneService lists them).
     */
    public List<Map<String, Object>> getAroundServiceList(String taskId) {
        return new InstallAloneService().getAroundServiceList(taskId);
    }

    /**
     * Saves the chosen around services of the task (aroundServerList of serverName,
     * targetMachineId, optional installPath and serverPort) as its around_server rows.
     */
    public weaver.monitor.controller.JsonResponse aroundServerSelect(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        List<Map<String, Object>> aroundServerList = (List<Map<String, Object>>) requestBody.get("aroundServerList");
        if (StringUtils.isBlank(taskId) || aroundServerList == null) {
            return failed("taskId和aroundServerList不能为空");
        }
        List<weaver.monitor.rule.common.ui.bean.ServerMachine> rows = new ArrayList<>();
        for (Map<String, Object> map : aroundServerList) {
            String serverName = (String) map.get("serverName");
            String targetMachineId = StringUtils.defaultIfBlank((String) map.get("targetMachineId"), getMasterMachineId());
            String[] machineIds = targetMachineId.split(",");
            String installPath = (String) map.get("installPath");
            if (StringUtils.isBlank(installPath)) {
                installPath = isWindows() ? weaver.monitor.rule.common.constant.AroundServerEnum.getInstallPathWin(serverName)
                        : weaver.monitor.rule.common.constant.AroundServerEnum.getInstallPath(serverName);
            }
            String port = map.get("serverPort") == null ? null : map.get("serverPort").toString();
            if (StringUtils.isBlank(port) && machineIds.length > 1) {
                Integer same = getSamePort(weaver.monitor.rule.common.constant.AroundServerEnum.getport(serverName), machineIds);
                port = same == null ? null : String.valueOf(same);
            }
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId, serverName);
            for (String machineId : machineIds) {
                weaver.monitor.rule.common.ui.bean.ServerMachine row = new weaver.monitor.rule.common.ui.bean.ServerMachine();
                row.setId(java.util.UUID.randomUUID().toString().replace("-", ""));
                row.setTaskId(taskId);
                row.setMachineId(machineId);
                row.setServerType("around_server");
                row.setServerName(serverName);
                row.setInstallPath(installPath);
                row.setServerPort(StringUtils.isNotBlank(port) ? port : new InstallAloneService().getAroundServerPort(serverName, machineId));
                row.setStatus("0");
                rows.add(row);
            }
        }
        return rows.isEmpty() || MicroServerManager.getInstance().saveServerAndMachineBatch(rows) ? successed(true) : failed("保存周边服务失败");
    }

    /**
     * The around services of the task for an install without root: each service (serverName,
     * machineId, ip, serverPort, installPath) with what is recorded for it already.
     */
    public List<Map<String, Object>> getAroundServiceListUnRoot(String taskId) {
        List<Map<String, Object>> list = new ArrayList<>();
        aroundPlan(taskId).forEach((serverName, rows) -> {
            List<Map<String, Object>> saved = weaver.monitor.rule.common.ui.manage.AroundServerManager.getInstance().queryByType(serverName);
            Map<String, Object> row = rows.get(0);
            MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(row.get("machine_id"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("serverName", serverName);
            item.put("machineId", row.get("machine_id"));
            item.put("ip", saved.isEmpty() ? (machine == null ? null : machine.getIp()) : saved.get(0).get("ip"));
            item.put("serverPort", saved.isEmpty() ? row.get("server_port") : saved.get(0).get("port"));
            item.put("installPath", row.get("install_path"));
            list.add(item);
        });
        return list;
    }

    /**
     * Records the around services installed without root (aroundServerList of serverName,
     * machineId, ip, serverPort, installPath) for the task.
     */
    public weaver.monitor.controller.JsonResponse saveUnRootAroundInfo(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        List<Map<String, Object>> aroundServerList = (List<Map<String, Object>>) requestBody.get("aroundServerList");
        if (aroundServerList == null) {
            return failed("aroundServerList不能为空");
        }
        for (Map<String, Object> map : aroundServerList) {
            String serverName = (String) map.get("serverName");
            String ip = (String) map.get("ip");
            String port = map.get("serverPort") == null ? null : map.get("serverPort").toString();
            if (StringUtils.isBlank(serverName) || checkIp(ip) != null || checkPort(port) != null) {
                return failed(serverName + "的ip或端口不正确");
            }
            weaver.monitor.rule.common.ui.manage.AroundServerManager.getInstance().deleteByType(serverName);
            saveAroundServer(serverName, ip, (String) map.get("machineId"), port, (String) map.get("installPath"), taskId);
        }
        return successed(true);
    }

    /**
     * Checks every recorded around service: success when each answers on its port,
     * else the failure naming those that don't.
     */
    public weaver.monitor.controller.JsonResponse checkAllAroundServer() {
        List<String> down = new ArrayList<>();
        for (Map<String, Object> row : weaver.monitor.rule.common.ui.manage.AroundServerManager.getInstance().queryAll()) {
            String ip = (String) row.get("ip");
            String port = row.get("port") == null ? null : row.get("port").toString();
            if (StringUtils.isBlank(ip) || checkPort(port) != null
                    || !cn.hutool.core.net.NetUtil.isOpen(new java.net.InetSocketAddress(ip, Integer.parseInt(port.trim())), 3000)) {
                down.add(row.get("type") + "(" + ip + ":" + port + ")");
            }
        }
        return down.isEmpty() ? successed(true) : failed("以下周边服务无法连接：" + String.join(",", down));
    }
}
