package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class MigrationE10Service {

    protected MigrationWsUtil wsUtil=null;


    String queryLastMachineSql="select ip from machine_info_migration where id !='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";

    /**
     * Resolved once when the class is initialised and shared by all instances.
     */
    protected static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * 替换catalina.sh中allinone配置中心地址
     *
     * @param catalinaFilePath catalinaFilePath
     * @param url              替换的中心地址
     * @return 替换结果
     */
    public boolean allinoneConfigCenterAddress(String catalinaFilePath, String url) {
        try {
            if (new File(catalinaFilePath).exists() && new File(catalinaFilePath).isFile()) {
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                // The lazy match ends at the first space, so only a value followed by a space is
                // found. A value at the end of a line without a trailing space is not matched, and
                // the method returns false.
                Pattern pattern = Pattern.compile("weaver.allinone.configcenter.address=.*? ");
                Matcher m = pattern.matcher(fileStr);
                // Only the first match is used: the method returns from inside the loop after one
                // replacement, whatever its result.
                while (m.find()) {
                    String sourceStr = m.group();
                    if (null != sourceStr) {
                        String targetStr = "weaver.allinone.configcenter.address=" + url + " ";
                        SystemMigrationLogger.info("替换后的configcenter也就是E10访问地址信息为:" +targetStr);
                        boolean flag = replaceFileStr(catalinaFilePath, sourceStr, targetStr);
                        SystemMigrationLogger.info("替换结果:" + flag);
                        return flag;
                    }
                }
                return false;
            } else {
                SystemMigrationLogger.info("未找到" + catalinaFilePath + "文件，修改catalina.sh配置失败，请联系张三，李四协助修改");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:" + catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常：" + e.toString());
            return false;
        }
    }


    /**
     * 检查catlina.sh中是否还存在源环境IP配置
     * @param ipList 源环境IP列表
     * @param infoList 服务信息列表
     */
    private void checkCatalinaSh(List<String> ipList, List<ServerInfo> infoList) {
        for (ServerInfo info : infoList) {
            // Only E10_MICRO services are checked, and weaver-im is always skipped. wsUtil must
            // already be set, because it is called here without a null check.
            if (info.getServertype().equals("E10_MICRO") && !info.getServerName().contains("weaver-im")) {
                SystemMigrationLogger.info("开始检测:" + info.getServerName() + "的中间件配置是否正常");
                // Services on the machine whose id is excluded by queryLastMachineSql have their
                // scripts read directly from this process's file system. Services on every other
                // machine are checked by that machine's agent node below.
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    // Gateway services are checked in regist.sh and start.sh instead of
                    // catalina.sh. The continue keeps them out of the catalina.sh check.
                    if (info.getServerName().contains("gateway")) {
                        String registerSh = info.getInstallPath() + File.separator + "regist.sh";
                        String contentStr = NacosBakProperties.readFileToString(registerSh);
                        for (String ip : ipList) {
                            if (contentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + ",regist.sh中存在源环境IP" + ip + "配置，联系张三或李四确认是否要调整", 0);
                            }
                        }
                        String startSh = info.getInstallPath() + File.separator + "start.sh";
                        String gatewayContentStr = NacosBakProperties.readFileToString(startSh);
                        for (String ip : ipList) {
                            if (gatewayContentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + ",start.sh中存在源环境IP" + ip + "配置，联系张三或李四确认是否要调整", 0);
                            }
                        }
                        continue;
                    }
                    String catalinaSh = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    File file = new File(catalinaSh);
                    if (file.exists() && file.isFile()) {
                        String contentStr = NacosBakProperties.readFileToString(catalinaSh);
                        for (String ip : ipList) {
                            if (contentStr.contains(ip)) {
                                wsUtil.sendWsMessage("该服务:" + info.getIpPortServerName() + "的catalina.sh中存在源环境IP配置" + ip + "，联系张三或李四确认是否要调整", 0);
                            }
                        }
                    }
                    continue;
                }

                //其他机器上的服务交由该机器的代理节点检测
                String serverName = info.getServerName();
                String installPath = info.getInstallPath();
                String ips = "";
                for (String ip : ipList) {
                    ips += "," + ip;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("serverName", serverName);
                map.put("installPath", installPath);
                map.put("ips", ips);
                try {

                    String respon = HttpClient.doPostSecurity("checkSourceIpExistNowEnv", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                    SystemMigrationLogger.info("代理节点"+info.getIpPortServerName()+"检测结果："+respon);
                    JSONObject jsonObject = JSON.parseObject(respon);

                    // Only a status of "1" forwards the agent's msg to the page. Any other reply
                    // is only logged.
                    if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                        String msg = jsonObject.getString("msg");
                        wsUtil.sendWsMessage(msg,0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("checkSourceIpExistNowEnv解析代理节点返回值异常:" + e.toString());
                }
            }
        }
    }


    /**
     * 检测nacosData生成的配置文件中是否还存在源IP环境初始配置信息
     *
     * @param ipList 源环境IP列表
     * @param dir 包含nacosData目录的目录
     */
    private void checkNacosData(List<String> ipList, File dir) {
        try {
            for (File fi : dir.listFiles()) {
                if (fi.isDirectory() && fi.getName().startsWith("nacosData")) {
                    SystemMigrationLogger.info("开始解析处理当前"+fi.getAbsolutePath()+"配置文件是否还包含历史IP");
                    File[] nacosFiles = fi.listFiles();
                    if (null != nacosFiles && nacosFiles.length > 0) {
                        for (File file : nacosFiles) {
                            Properties prop = PropUtil.getProperties(file);
                            Set<Object> keySet = prop.keySet();
                            if (null != keySet && keySet.size() > 0) {
                                for (Object key : keySet) {

                                    // Keys containing weaver.eteams.internal.url are never
                                    // reported, even if their value holds a source IP.
                                    if(null != key && key.toString().contains("weaver.eteams.internal.url")){
                                        continue;
                                    }

                                    String value = prop.get(key).toString();
                                    for (String ip : ipList) {
                                        // Values mentioning jdbc, database in any case, or elk.,
                                        // and values starting with #, are ignored. Everything else
                                        // is matched by plain substring against each source IP.
                                        if ((value.contains(ip))
                                                && !value.contains("jdbc") && !value.toLowerCase().contains("database")
                                                && !value.startsWith("#") && !value.contains("elk.")
                                        ) {
                                            wsUtil.sendWsMessage("配置文件" + file.getAbsolutePath() + "//中存在源环境的IP："+ip+"//对应key为："+key+"请联系张三或李四确认修复", 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测nacosData配置文件中是否存在源环境IP信息失败:" + e.toString());
        }

    }

    /**
     * Appends to the caller's list rather than replacing it. Rows with an empty ip are skipped.
     */
    private void getSourceMachineIp(List<String> ipList) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(queryLastMachineSql);
        if (null != list && list.size() > 0) {
            for (Map<String, Object> map : list) {
                String ip = map.get("ip").toString();
                if (null != ip && ip.length() > 0) {
                    ipList.add(ip);
                }
            }
        }
    }

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    protected void showMsg(String msg) {
        showMsg(msg, 0);
    }

    /**
     * Nothing is logged or sent when wsUtil is null. The type argument is not passed on; every
     * message goes out with type 0.
     */
    protected void showMsg(String msg, Integer type) {
        if (wsUtil != null) {
            SystemMigrationLogger.info(msg);
            wsUtil.sendWsMessage(msg,0);
            LogUtil.writeLog("xcMigation", "", msg);
        }
    }

    /**
     * 根据分发节点保存服务与机器的对应关系
     *
     * @return 始终返回true
     */
    public boolean insertServerMachine() {
        if (null != MigrationService.distributeEntities && MigrationService.distributeEntities.size() > 0) {
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                ServerMachine serverMachine = new ServerMachine();
                // The id is a random UUID with its hyphens removed, leaving 32 hex characters.
                serverMachine.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                serverMachine.setTaskId(entity.getTaskId());
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setServerName(entity.getServerName());
                serverMachine.setMachineId(entity.getMachineId());
                // weaver-im keeps its previous port and install path. Every other service gets the
                // newly distributed ones.
                if (entity.getServerName().equals("weaver-im")) {
                    serverMachine.setServerPort(entity.getLastPort());
                    serverMachine.setInstallPath(entity.getLastInstallPath());
                    SystemMigrationLogger.info("weaver-im:installPath:" + entity.getLastInstallPath());
                } else {
                    serverMachine.setServerPort(entity.getPort());
                    serverMachine.setInstallPath(entity.getInstallPath());
                }
                String productName = MicroServerManager.getInstance().getProductByServerName(entity.getServerName());
                SystemMigrationLogger.info("根据serverName:" + entity.getServerName() + "//找对应的productName:" + productName);
                serverMachine.setProductName(productName);
                MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
            }
        }
        return true;
    }

    /**
     * 检测执行结果是否OK
     *
     * @param str 入参
     * @return true成功/false失败
     */
    public boolean checkResult(String str) {
        // Stays false when the string cannot be parsed.
        Boolean status = false;
        try {
            str = XcUtils.getJsonStr(str);
            status = JSON.parseObject(str).getBoolean("status");
        } catch (Exception e) {
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
        }
        return status;
    }

    /**
     * 准备安装包
     *
     * @return true成功/false失败
     */
    public synchronized boolean prepareInstallPacket() {
        return MiddlewareContext.prepareInstallPacket();
    }

    /**
     * Rewrites install.conf under doInstallPath on the machine with this IP. The monitor master
     * edits the file directly; other machines go through RemoteFileUtil. All existing keys are
     * written back with the changed Other_Args.
     */
    public boolean updateRegisterMode(String ip, String doInstallPath) {
        String mode = "";
        try {
            try {
                mode = XcUtils.readContent2String(ZipFolderService.REGISTER_MODE).trim();
            } catch (Exception e) {
                // If the register mode file cannot be read, the mode falls back to "instance".
                mode = "instance";
            }
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry :
                        properties.entrySet()) {
                    propMap.put(entry.getKey() + "", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if (ObjectUtils.isEmpty(propAll)) {
                    showMsg("未获取到" + installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry :
                        propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (ObjectUtils.isEmpty(propMap.get("Other_Args"))) {
                showMsg("未获取到Other_Args");
                return false;
            }

            boolean succ = false;
            String otherArgs = propMap.get("Other_Args").toString();
            if (ObjectUtils.isEmpty(otherArgs)) {
                showMsg("未获取到" + installConfPath);
                return false;
            }
            // Only an empty or literal "null" registermode followed by a space is replaced. A mode
            // that is already set is kept.
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode= ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ")
                    .replace("-Dweaver.framework.registrycenter.registermode=null ", "-Dweaver.framework.registrycenter.registermode=" + mode + " ");
            if (otherArgs.contains("-Dweaver.allinone.configcenter.address= ")) {
                List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllByServerName("nginx");
                if (!CollectionUtils.isEmpty(mapList)) {
                    Map<String, Object> objectMap = mapList.get(0);
                    String nginx_ip = (String) objectMap.get("ip");
                    String nginx_serverPort = (String) objectMap.get("server_port");
                    if (StringUtils.isNotBlank(nginx_ip) && StringUtils.isNotBlank(nginx_serverPort)) {
                        otherArgs = otherArgs.replace("-Dweaver.allinone.configcenter.address= ", "-Dweaver.allinone.configcenter.address=" + "http://" + nginx_ip + ":" + nginx_serverPort);
                    }
                }
            }
            propMap.put("Other_Args", otherArgs);

            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }

            return succ;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "updateRegisterMode异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * Reads install.conf under doInstallPath and writes all of its keys back, locally for the
     * monitor master and through RemoteFileUtil otherwise.
     */
    public boolean addXmsXmX(String ip, String doInstallPath) {

        try {

            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    showMsg("未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry :
                        properties.entrySet()) {
                    propMap.put(entry.getKey() + "", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if (ObjectUtils.isEmpty(propAll)) {
                    showMsg("未获取到" + installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry :
                        propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }

            boolean succ = false;

            // putIfAbsent keeps any XMS or XMX already present. Only missing keys get 1024 and
            // 2048.
            propMap.putIfAbsent("XMS", "1024");
            propMap.putIfAbsent("XMX", "2048");

            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
            }

            return succ;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "addXmsXmX异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }
}
