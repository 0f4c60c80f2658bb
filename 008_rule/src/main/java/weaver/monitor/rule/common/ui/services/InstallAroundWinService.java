/*
 * Installs Windows peripheral ("around_server") services for an install task. It reads the task's
 * server rows from MicroServerManager, writes each service's install_conf.ps1 variables, then runs
 * that service's PowerShell install script on the target machine. autoInstall writes all configs
 * first through setAroundConfig, then runs startInstall, which executes the scripts and records
 * each status, and finally installs libreoffice and wkhtmltopdf on the master machine. setConfig
 * unpacks the service package, fills a map of $-prefixed script variables with service-specific
 * branches (nginx pulls in gateway, port, storage and IM settings), and writes the map through
 * putProperties. The config file and the Install.ps1 script share one unpacked directory, so the
 * config must be written before the script runs.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallWinConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.util.WindowsOP;
import weaver.monitor.util.PropUtil;

public class InstallAroundWinService extends InstallBaseService {


    /**
     * Convenience overload: an empty name means every around_server row of the task is handled.
     */
    public boolean autoInstall(String taskId) {

        return autoInstall(taskId, "");
    }

    /**
     * Returns true when the task has no rows, otherwise the result of startInstall; the two tool
     * installs afterwards can only log a failure and never change the returned value.
     */
    public boolean autoInstall(String taskId, String name) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "around_server");
        if (maps == null || maps.size() == 0) {
            writeLog("没有查到要安装的周边服务，taskId=" + taskId);
            return true;
        }
        // Configs for all selected services are written before any script runs, because
        // startInstall executes the Install.ps1 that sits beside the install_conf.ps1 written
        // here.
        setAroundConfig(taskId,name);
        boolean installResult = startInstall(taskId, name);
        try {
            // Both tools target the master machine whatever machines the rows name; the
            // JsonResponse returned is ignored, so only thrown exceptions reach the catch below.
            installNoConfigServer("libreoffice", getMasterMachineId(), taskId);
            installNoConfigServer("wkhtmltopdf", getMasterMachineId(), taskId);
        } catch (Exception e) {
            writeErrorLog("installNoConfigServer发生异常，原因：", e);
        }
        return installResult;
    }

    /**
     * 开始安装
     *
     * @param taskId
     * @param name
     * @return
     */
    public boolean startInstall(String taskId, String name) {
        // The rows are queried again rather than passed in, so startInstall can also be called on
        // its own.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "around_server");
        if (maps == null || maps.size() == 0) {
            writeLog("没有查到要安装的周边服务，taskId=" + taskId);
            return true;
        }


        // One failed service makes the overall result false, but the loop still goes on with the
        // remaining services.
        boolean installResult = true;
        for (Map<String, Object> map : maps) {
            String serverName = (String) map.get("server_name");
            // A non-empty name restricts the loop to that single server; e10-front is always
            // skipped because its status is copied from nginx further down.
            if ((StringUtils.isNotEmpty(name) && !name.equals(serverName)) //如果是单独安装这个服务：
                    || "e10-front".equals(serverName)) {
                continue;
            }

            String machineId = (String) map.get("machineid");
            writeLog("开始安装" + serverName);


            boolean b = installByPowershell(serverName, machineId);

            writeLog(serverName + "安装结果：" + b);
            Integer status = null;
            if (!b) {
                installResult = false;
                status = InstallStatus.FAIL.getStatus();
            } else {
                status = InstallStatus.STARTED.getStatus();
                // Only successfully installed services are recorded through saveAroundServer,
                // using the row's ip, port and path.
                String ip = (String) map.get("ip");
                String installPath = (String) map.get("install_path");
                String serverPort = (String) map.get("server_port");
                //写入中间表
                saveAroundServer(serverName, ip, machineId, serverPort, installPath, taskId);
            }
            //更新中间表
            MicroServerManager.getInstance().updateStatusByServerName(status, serverName, taskId, "around_server");
            // e10-front gets exactly nginx's status, e.g. an nginx FAIL also marks e10-front as
            // FAIL for this task.
            if ("nginx".equals(serverName)) {
                //前端服务根据Ngnix状态
                MicroServerManager.getInstance().updateStatusByServerName(status, "e10-front", taskId, "around_server");
            }
            //更新状态
            new InstallMicroService().getServersStatus(taskId, 3);
        }
        writeLog("周边服务安装完成，最终结果：" + installResult);
        return installResult;
    }

    /**
     * 设置周边服务配置
     *
     * @param taskId
     * @param name
     * @return
     */
    private List<Map<String, Object>> setAroundConfig(String taskId, String name) {
        // Returns null when the task has no rows, otherwise the full unfiltered row list;
        // autoInstall does not use the returned list.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "around_server");
        if (maps == null || maps.size() == 0) {
            return null;
        }
        for (Map<String, Object> map : maps) {
            String serverName = (String) map.get("server_name");
            // Same filter as in startInstall, so configs and installs cover the same set of
            // servers.
            if ((StringUtils.isNotEmpty(name) && !name.equals(serverName)) //如果是单独安装这个服务：
                    || "e10-front".equals(serverName)) {
                continue;
            }

            String installPath = (String) map.get("install_path");
            String serverPort = (String) map.get("server_port");
            String machineId = (String) map.get("machineid");
            setConfig(serverName, installPath, serverPort, machineId, taskId);
        }
        return maps;
    }

    /**
     * Runs the whole sequence for one row: refresh the machine's status, mark the server INTSALL,
     * write its config, save its record, then run its script.
     */
    private boolean installServer(String taskId, Map<String, Object> map) {
        String serverName = (String) map.get("server_name");
        String installPath = (String) map.get("install_path");
        String serverPort = (String) map.get("server_port");
        String machineId = (String) map.get("machineid");
        String ips = (String) map.get("ip");
        getServersStatus(taskId, machineId, 3);

        logger.error("正在安装服务 {} ", serverName);
        MicroServerManager.getInstance().updateStatusByServerName(InstallStatus.INTSALL.getStatus(), serverName, taskId, "around_server");
        setConfig(serverName, installPath, serverPort, machineId, taskId);
        saveAroundServer(serverName, ips, machineId, serverPort, installPath, taskId);
        if (installByPowershell(serverName, machineId)) {
            return false;
        }
        return true;

    }

    /**
     * 通过PowerShell脚本安装
     *
     * @param serverName
     * @param machineId
     * @return
     */
    private boolean installByPowershell(String serverName, String machineId) {
        // Only the first character is upper-cased, e.g. "redis" becomes "Redis", giving
        // windows-redis/RedisInstall.ps1 under the package path; serverName must therefore be
        // non-empty.
        String repalceServerName = serverName.substring(0, 1).toUpperCase() + serverName.substring(1);
        String shellPath = getPackagePath(machineId) + "windows-" + serverName + File.separator + repalceServerName + "Install.ps1";
        boolean b = excutePowerShell(machineId, shellPath, machineId);
        if (!b) {
            return false;
        }
        return true;
    }

    /**
     * 设置配置文件内容
     *
     * @param serverName
     * @param installPath
     * @param port
     * @param machineId
     * @param taskId
     */
    public void setConfig(String serverName, String installPath, String port, String machineId, String taskId) {

        //解压文件
        unZipPackage(InstallConstant.ECOLOGY_TOOLS, "windows-" + serverName, getPackagePath(machineId) + "windows-" + serverName + File.separator, machineId, machineId);


        String configPath = getPackagePath(machineId) + "windows-" + serverName + File.separator + "install_conf.ps1";
        Map<String, Object> propMap = new HashMap<>();

        // Doubled backslashes are collapsed first, e.g. D:\\weaver becomes D:\weaver; every
        // service except rabbitmq then gets forward slashes, D:/weaver, while rabbitmq keeps
        // Windows backslashes.
        installPath = installPath.replace("\\\\", "\\");
        if (!"rabbitmq".equals(serverName)) {
            installPath = installPath.replace("\\", "/");
        }
        //设置公共参数
        propMap.put("$INSTALL_DIR", "\"" + installPath + "\"");
        // The port goes in unquoted, whereas string values are wrapped in double quotes so the
        // .ps1 file receives PowerShell string literals.
        propMap.put("$INSTALL_PORT", port);
        //设置私有配置
        switch (serverName) {
            case "redis":
                propMap.put("$INSTALL_PASSWORD", "\"" + getPassWordByType(serverName) + "\"");
                break;
            case "elasticsearch":
                // Elasticsearch is given the target machine's own IP, looked up by machineId, as
                // $DefaultIP.
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                writeLog("设置es的ip为"+machineInfoById.getIp());
                propMap.put("$DefaultIP", "\"" + machineInfoById.getIp() + "\"");
                break;
            case "mongodb":
                propMap.put("$IMSERVER_PASSWORD", "\"" + getPassWordByType(serverName) + "\"");
                // Both mongodb passwords receive the same value from getPassWordByType("mongodb").
                propMap.put("$WEAVER_PASSWORD", "\"" + getPassWordByType(serverName) + "\"");
                break;
            case "rabbitmq":
                Integer managePort = InstallWinConstant.RABBITMQ_MANAGE_PORT_VAL;
                MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                //检查管理端口在目标机器上是否可用，取检查后的端口
                Integer checkPort = checkPort(targetMachine.getIp(), managePort);
                // checkPort is given the default management port and the target machine's IP;
                // whatever port it returns, which may differ from the default, is written.
                propMap.put("$RABBITMQ_MANAGE_PORT", String.valueOf(checkPort));
                propMap.put("$Default_PASSWORD", "\"" + getPassWordByType("rabbitmq") + "\"");
                break;
            case "zookeeper":
                // zookeeper, kafka and nacos all receive the same JDK path from getJDKHost.
                propMap.put("$JAVA_HOME", "\"" + getJDKHost() + "\"");
                break;
            case "kafka":
                propMap.put("$JAVA_HOME", "\"" + getJDKHost() + "\"");
                // When no zookeeper host is found, $ZOOKEEPER_ADDR is simply left out of the map.
                setKafkaZkHost(taskId, propMap, machineId);
                break;
            case "nacos":
                //jdk路径
                propMap.put("$JAVA_HOME", "\"" + getJDKHost() + "\"");
                break;
            case "nginx":
                // nginx receives the already normalised installPath, which setNgnixConfig also
                // uses as the target folder for the build package.
                setNgnixConfig(taskId, propMap, machineId, installPath);
                break;
            default:
                break;
        }
        InstallAloneService installAloneService = new InstallAloneService();
        // A null memory value from getMem leaves $XMX unset, so the script's own value stays in
        // force.
        Integer initMemory = installAloneService.getMem(serverName,taskId);
        if (initMemory != null) {
            if ("mongodb".equals(serverName)) {
                //mongodb比较特殊，内存的单位是g
                double result = initMemory / 1024.0;
                double finalResult = Math.ceil(result * 2) / 2.0;
                propMap.put("$XMX", finalResult);
            } else {
                propMap.put("$XMX", "'" + initMemory + "m'");
            }
        }

        // All collected variables are written into the service's install_conf.ps1 on the target
        // machine.
        putProperties(machineId, configPath, propMap);
    }

    /**
     * Only the host column of the first zookeeper row is used.
     */
    boolean setKafkaZkHost(String taskId, Map<String, Object> propMap, String machineId) {
        List<Map<String, Object>> result = MicroServerManager.getInstance().queryHostByServerNameAndType("zookeeper", taskId, "around_server");
        if (result == null || result.size() == 0) {
            return false;
        }
        Map<String, Object> zookeeperMap = result.get(0);
        if (zookeeperMap == null || zookeeperMap.size() == 0) {
            return false;
        }
        String host = (String) zookeeperMap.get("host");
        if (StringUtils.isNotEmpty(host)) {
            propMap.put("$ZOOKEEPER_ADDR", "\"" + host + "\"");
        }
        return true;
    }


    boolean setNgnixConfig(String taskId, Map<String, Object> propMap, String machineId, String installPath) {
        //后端网关服务地址
        NacosService nacosService = new NacosService();
        // The gateway ip and port come from NacosService; ip is used for the port lookups and
        // addresses below even when it is empty.
        String ip = nacosService.getE10Host(taskId);
        String port = nacosService.getE10Port(taskId);
        if (StringUtils.isNotEmpty(ip) && StringUtils.isNotEmpty(port)) {
            propMap.put("$WEAVER_GATEWAY_ADDR", "\"" + ip + ":" + port + "\"");
        }

        // $SSL_PORT is set only when getAvailablePort returns a port; otherwise the key is absent.
        Integer sslPort = WindowsOP.getAvailablePort(ip, PortConstant.SSL_PORT_VAL);
        if (sslPort != null) {
            propMap.put("$SSL_PORT", sslPort);
        }


        //周边服务 在线服务
        Integer availablePort = WindowsOP.getAvailablePort(ip, 10200);
        String propPath = InstallConstant.ECOLOGY_SERVICE + "weaver-basic-online-web-service.properties";
        // Falls back to 10200 when no port is returned; when a port is found, the variables
        // collected so far are also written to the online web service properties file.
        if (availablePort == null) {
            availablePort = 10200;
        } else {
            PropUtil.putSafeObjectProperties(propPath, propMap);
        }
        propMap.put("$WEAVER_BASIC_ONLINE_WEB", "\"" + ip + ":" + availablePort + "\"");

        //nfs服务
        String config = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        // E.g. an E10 path D:\weaver becomes D:\weaver\nfs and then D:/weaver/nfs.
        String nfsPath = config + "\\nfs";
        nfsPath = nfsPath.replace("\\\\", "\\").replace("\\", "/");
        propMap.put("$STORAGE_DIR", "\"" + nfsPath + "\"");


        String secondevHost = getSecondevHost(taskId);
        // Without a secondev host, the gateway ip:port is used instead.
        if (StringUtils.isEmpty(secondevHost)) {
            secondevHost = ip + ":" + port;
        }
        propMap.put("$WEAVER_SECONDEV", "\"" + secondevHost + "\"");


        //im设置
        setImConfig(taskId, ip, propMap);

        //发送build文件夹
        boolean b = unZipPackage(InstallConstant.ECOLOGY_PROJECT + File.separator, "build.zip", installPath, machineId, machineId);
        writeLog("build文件发送结果：" + b);
        // On a failed build upload the method returns before $BUILD_DIR is set, and setConfig
        // still writes the config without it.
        if (!b) {
            return false;
        }
        propMap.put("$BUILD_DIR", "\"" + installPath + "\"");
        return true;
    }

    /**
     * Chooses between two IM layouts depending on whether weaver-im hosts exist among the task's
     * E10_MICRO servers.
     */
    public void setImConfig(String taskId, String ip, Map<String, Object> propMap) {
        //如果微服务安装的时候，没有安装weaver-im组件，才需要把weaver-im的相关属性安装到nginx中。
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("E10_MICRO", "weaver-im", taskId);
        // Without weaver-im hosts, only the four local IM listen ports are set, each checked
        // against ip.
        if (ObjectUtils.isEmpty(mapList)) {
            Integer pcPort = checkPort(ip, PortConstant.IM_PC_PORT_VAL);
            propMap.put("$IM_PC_PORT", pcPort);
            Integer pcSslPort = checkPort(ip, PortConstant.IM_SSL_PC_PORT_VAL);
            propMap.put("$IM_SSL_PC_PORT", pcSslPort);
            Integer mobilePort = checkPort(ip, PortConstant.IM_MOBILE_PORT_VAL);
            propMap.put("$IM_MOBILE_PORT", mobilePort);
            Integer mobileSslPort = checkPort(ip, PortConstant.IM_SSL_MOBILE_PORT_VAL);
            propMap.put("$IM_SSL_MOBILE_PORT", mobileSslPort);
            return;
        }

        //前置服务保存im 推送服务的信息
        InstallAroundService installAroundService = new InstallAroundService();
        String host = installAroundService.getHostByServerName(taskId, "weaver-im");
        if (StringUtils.isNotBlank(host)) {
            propMap.put("$IM_CLUSTER_ADDR", "\"" + host + "\"");
        }
        //PC端 端口
        Integer pcPort = checkPort(ip, PortConstant.IM_PC_PORT_VAL);
        propMap.put("$IM_PC_PORT", pcPort);
        Integer pcSslPort = checkPort(ip, PortConstant.IM_SSL_PC_PORT_VAL);
        propMap.put("$IM_SSL_PC_PORT", pcSslPort);
        List<String> pcList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String imIp = (String) map.get("ip");
            // Each IM host is paired with the fixed default PC port, e.g. two hosts give
            // "ip1:port,ip2:port".
            pcList.add(imIp + ":" + PortConstant.IM_PC_DEFAULT_PORT);
        }
        propMap.put("$IM_PC_ADDR", "\"" + String.join(",", pcList) + "\"");


        //移动端端口
        Integer mobilePort = checkPort(ip, PortConstant.IM_MOBILE_PORT_VAL);
        propMap.put("$IM_MOBILE_PORT", mobilePort);

        Integer mobileSslPort = checkPort(ip, PortConstant.IM_SSL_MOBILE_PORT_VAL);
        propMap.put("$IM_SSL_MOBILE_PORT", mobileSslPort);


        // The checked mobile port is persisted through saveImMobilePort as well as being written
        // into the map.
        installAroundService.saveImMobilePort(mobilePort);


        //移动端地址
        List<String> mobileList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String imIp = (String) map.get("ip");
            mobileList.add(imIp + ":" + PortConstant.IM_MOBILE_DEFAULT_PORT);
        }
        propMap.put("$IM_MOBILE_ADDR", "\"" + String.join(",", mobileList) + "\"");


    }


    /**
     * 安装一些不需要配置信息的小工具
     *
     * @param serverName
     * @param machineId
     * @param taskId
     * @return
     */
    public JsonResponse installNoConfigServer(String serverName, String machineId, String taskId) {
        writeLog("开始安装无配置的服务，服务名：" + serverName);
        // When checkSkip reports the step as skippable, success is returned without unpacking or
        // running anything.
        if (checkSkip(serverName, taskId)) {
            return successed(true);
        }

        unZipPackage(InstallConstant.ECOLOGY_TOOLS, "windows-" + serverName, getPackagePath(machineId) + "windows-" + serverName + File.separator, machineId, machineId);
        String configPath = getPackagePath(machineId) + "windows-" + serverName + File.separator + "install_conf.ps1";
        Map<String, Object> propMap = new HashMap<>();
        //安装路径放在E10安装目录下面
        String e10InstallPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        // The tool is installed in a folder named after it under the task's E10 install path.
        String installPath = e10InstallPath + File.separator + serverName;
        // Unlike setConfig, backslashes are kept here and not turned into forward slashes.
        installPath = installPath.replace("\\\\", "\\");
        //设置公共参数
        propMap.put("$INSTALL_DIR", "\"" + installPath + "\"");
        // The config is written to the master machine while unpacking and the script use
        // machineId; autoInstall passes the master id for both.
        putProperties(getMasterMachineId(), configPath, propMap);
        boolean b = installByPowershell(serverName, machineId);
        writeLog("服务名：" + serverName + ",安装完成，结果：" + b);
        // The step result is recorded as success or failure before the matching response is
        // returned.
        if (b) {
            updateSuccessStep(serverName, taskId);
            return successed(true);
        }
        updateFailStep(serverName, taskId);
        return failed(serverName + "安装失败");

    }

}
