/*
 * Pushes data collected by the monitoring platform into the databases of other services: host,
 * referer, IP and installed-service whitelists plus a devops address for the security framework
 * service; node and merge data for the ecode service; per-service versions for the ebuilder
 * packing service; and per-service database connection details for the data model service. Every
 * push resolves a target service id, builds literal SQL strings, and runs them through
 * handlerExecueSql, which picks sharded or plain execution. Static volatile flags act as busy
 * markers, so a push that is already running makes a second caller return early. Each push is
 * started from initStartMonitor, submitLicneseEndPush or endUpgradePushForEbuilder. Three
 * different container checks (isDockerEnv, dockerEnvFlag, ContainerUtil) decide which branch runs.
 * When the container side has already written rows marked docker_flag='1', isDockerOutSide stops
 * the outside side from overwriting them.
 */
package weaver.monitor.rule.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.api.Util.APIConstant;
import weaver.monitor.rule.api.sharding.ShardingManager;
import weaver.monitor.rule.api.sharding.ShardingResult;
import weaver.monitor.rule.api.sharding.ShardingSqlResult;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;

/**
 * @Description 给安全服务、云商店、合同管理、数据仓库等模块对外推送的数据
 */
public class OutputMessageService {

    /**
     * Shared agent client, used only by acquireAllServiceMsg to run websocket checks against
     * non-master machines when dockerEnv is "1".
     */
    private static MonitorAgentService server = new MonitorAgentService();

    /**
     * 升级完成后的回调方法
     */
    public static void endUpgradePushForEbuilder() {
        // Catches every exception so that an upgrade callback never fails because of this push.
        // Failures are only logged, and the stack trace is printed.
        try {
            ToolUpgradeLogger.info("升级后调用，更新王磊需要的数据");
            ebuilderServiceData();
            ToolUpgradeLogger.info("王磊需要的数据更新完成");
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("给迁入迁出模块更新数据抛出异常" + e.toString());
        }
    }

    /**
     * 判断是否当前环境是docker环境
     *
     * @return
     */
    public static boolean isDockerEnv() {
        // Reads dockerFlag from manualEnv.properties in the external config directory. This check
        // is separate from dockerEnvFlag, which reads SystemSetting, and from
        // ContainerUtil.isContainerDeploy, which is used by reflashSecurityAPI.
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) return false;
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String dockerFlag = properties.getProperty("dockerFlag");
            ToolUpgradeLogger.info("dockerFlag:" + dockerFlag);
            // A missing or empty flag means not docker. Otherwise the trimmed value must equal
            // "true" exactly, case included, so " true " counts as docker and "TRUE" does not. Any
            // read failure also returns false.
            if (null == dockerFlag || dockerFlag.length() <= 0) return false;
            if ("true".equals(dockerFlag.trim())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("获取是否是docker环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One-shot guard for initStartMonitor. It is public and volatile, so other code can read it or
     * reset it to allow another start-up push.
     */
    public static volatile boolean initFlag = true;

    /**
     * 提交证书后推送安全服务相关数据
     */
    public static void submitLicneseEndPush() {
        // Runs the same three security pushes as start-up, in the same order: service list, then
        // ec_version, then the host and referer whitelist. The docker checks are left to each push
        // method. The whole group is skipped when checkSecurityStatus fails.
        try {
            if (checkSecurityStatus()) {
                ToolUpgradeLogger.info("开始更新安全服务serverList信息");
                securityServerList();
                ToolUpgradeLogger.info("开始更新安全服务ec_versioanquan相关信息");
                writerEcversionData();
                ToolUpgradeLogger.info("开始更新安全服务白名单相关信息");
                writerSecuritHostAndRefList();
            } else {
                ToolUpgradeLogger.info("安全服务状态异常，不进行数据操作");
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("初始化安全服务对外接口数据异常:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 当前监控系统启动的时候调用，只调一次
     */
    public static synchronized void initStartMonitor() {
        // The docker check runs before initFlag is consumed. In a docker environment the flag
        // therefore stays true and nothing is pushed, however many times this is called.
        if (isDockerEnv()) {
            ToolUpgradeLogger.info("docker环境不做数据推送处理.....");
            return;
        }
        // The flag is cleared before any work starts and is never set back here. A failure in a
        // later push does not cause a retry on the next call.
        if (initFlag) {
            initFlag = false;
            // First group: the security pushes, gated on checkSecurityStatus, then the ebuilder
            // push. An exception stops the rest of this group only.
            try {
                //启动时做一次
                if (checkSecurityStatus()) {
                    ToolUpgradeLogger.info("开始更新安全服务serverList信息");
                    securityServerList();
                    ToolUpgradeLogger.info("开始更新安全服务ec_version相关信息");
                    writerEcversionData();
                    ToolUpgradeLogger.info("开始更新安全服务白名单相关信息");
                    writerSecuritHostAndRefList();
                } else {
                    ToolUpgradeLogger.info("安全服务状态异常，不进行数据操作");
                }
                ToolUpgradeLogger.info("开始给合同管理模块更新数据");
                ebuilderServiceData();
                ToolUpgradeLogger.info("合同管理数据初始化完成");
            } catch (Exception e) {
                ToolUpgradeLogger.info("初始化对外接口数据异常:" + e.toString());
            }

            // Second group, in its own try so that a failure in the first group cannot skip it:
            // the data model push first, then the ecode push.
            try {
                ToolUpgradeLogger.info("刚启动运维平台自动加载更新一次数据");
                //启动时做一次
                ToolUpgradeLogger.info("开始给数据仓库更新数据");
                AllServerNacosMsgToDataModel();
                ToolUpgradeLogger.info("开始给云商店更新数据");
                getEcodeServiceNeedData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //启动时做一次修复
            try {
                // Third independent step. Its boolean result is only logged, so a false return
                // does not change the start-up flow.
                boolean falg = EnvCheck.fixServerMachineDbid();
                SystemMigrationLogger.info("修复db_id返回结果:" + falg);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * 数据仓库推送数据锁
     */
    private static volatile boolean dataModeFlag = true;

    /**
     * 配置文件路径
     */
    private static String configFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties";


    /**
     * 查看是否开启第二个数据库
     *
     * @return
     */
    public String querySecondPathStatus() {
        // Returns "0" when manualEnv.properties does not exist. Otherwise it returns the raw
        // monitorSecondStatus value, which is null when the key is absent, or null on a read
        // error.
        File manualEnvFile = new File(configFilePath);
        if (!manualEnvFile.exists()) return "0";
        try {
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String value = properties.getProperty("monitorSecondStatus");
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 是否需要关闭安全接口对外地址的推送
     */
    public static boolean closePushByConfig() {
        // True only when the closePush property contains the substring "security". For example,
        // "ecode,security" turns the security pushes off, while an unrelated value leaves them on.
        // A missing file or a read error keeps pushing on.
        File manualEnvFile = new File(configFilePath);
        if (!manualEnvFile.exists()) {
            ToolUpgradeLogger.info("找不到" + configFilePath + "文件，推送默认开启");
            return false;
        }
        try {
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String value = properties.getProperty("closePush");
            if (!value.contains("security")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("获取是否关闭推送抛出异常:" + e.toString());
            return false;
        }
    }


    /**
     * 只有存在状态为6的安全服务才可以推送
     *
     * @return
     */
    public static boolean checkSecurityStatus() {
        //首先，配置文件表明关闭安全数据推送的情况
        if (closePushByConfig()) {
            ToolUpgradeLogger.info("已开启关闭安全接口推送功能，不再推送");
            return false;
        }
        // True only when the config switch allows pushing and at least one instance of the
        // resolved security service reports server status 6. An empty lookup or an exception both
        // give false.
        boolean isHad = false;
        try {
            // The security service name passes through LicenseUtil.getFinalSecurityServiceName
            // first, so the lookup uses the resolved name rather than the literal one.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service"));
            if (null == infoList || infoList.size() < 1) {
                return isHad;
            }
            for (ServerInfo info : infoList) {
                int status = info.getServerstatus();
                // The loop stops at the first matching instance. One qualifying instance among
                // several is enough.
                if (6 == status) {
                    isHad = true;
                    break;
                }
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("获取安全服务信息失败:" + e.toString());
        }
        return isHad;
    }

    /**
     * 获取docker环境安全服务相关信息
     *
     * @return
     */
    public static Map<String, String> getDockerLicneseMsg() {
        // Returns the security service address from dockerLicense.properties as a map with
        // securityIP, securityPort and, when set, url. It returns null if either IP or port is
        // blank, if the file is missing, or if the path exists but is not a regular file.
        File file = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "dockerLicense.properties");
        if (file.exists() && file.isFile()) {
            Properties properties = PropUtil.getProperties(file);
            try {
                String securityIP = properties.getProperty("securityIP");
                String securityPort = properties.getProperty("securityPort");
                // Both IP and port must be non-empty. A half-filled file behaves like an
                // unconfigured one.
                if (null == securityIP || securityIP.length() <= 0 || null == securityPort || securityPort.length() <= 0) {
                    return null;
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("securityIP", securityIP);
                    map.put("securityPort", securityPort);
                    //可以在文件中添加url地址，不添加不影响原逻辑
                    try {
                        // url is optional. An empty value is left out of the map, so callers fall
                        // back to building the address from IP and port.
                        String url = properties.getProperty("url");
                        if (null != url && url.length() > 0) {
                            map.put("url", url);
                        }
                    } catch (Exception es) {
                        es.printStackTrace();
                        ToolUpgradeLogger.info("当前环境dockerLicense.properties中未配置url参数");
                    }
                    return map;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info(e.getMessage());
                return null;
            }
        } else {
            // The first call on a host with no file creates a template with empty securityIP,
            // securityPort and url keys and returns null. Later calls then read the template and
            // also return null until someone fills it in.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("创建dockerLicense.properties失败");
                    return null;
                }
                try {
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("securityIP", "");
                    properties.setProperty("securityPort", "");
                    properties.setProperty("url", "");
                    // The Properties content is copied into a HashMap before PropUtil writes it
                    // back to the file's absolute path.
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * 调用安全接口，刷新内容（type:hostList,serviceList,devOpsUrl）
     *
     * @return
     */
    public static boolean reflashSecurityAPI(String type) {
        // Tells the security service to reload one kind of data; callers pass hostList,
        // serviceList or devOpsUrl. It returns false only when no target address can be found.
        // Once a URL exists it returns true, even if the HTTP call throws.
        ToolUpgradeLogger.info("开始调用安全服务刷新接口==reflashSecurityAPI=" + type);
        //先查询出当前部署的安全服务信息
        String reflash_url = "";
        // Outside container deployment, the address comes from the first instance of the resolved
        // security service with status 6. Inside a container, it comes from
        // dockerLicense.properties through getDockerLicneseMsg.
        if (!ContainerUtil.isContainerDeploy()) {
            try {
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service"));
                if (null == infoList || infoList.size() < 1) {
                    return false;
                }
                for (ServerInfo info : infoList) {
                    int status = info.getServerstatus();
                    if (6 == status) {
                        String ip = info.getMachineInfo().getIp();
                        String port = info.getServerport();
                        reflash_url = "http://" + ip + ":" + port + "/sapi/bs/license/notifyServiceChange";
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("严重异常，获取不到安全服务信息reflashSecurityAPI:" + e.toString());
            }
        } else {
            //容器化环境部署
            ToolUpgradeLogger.info("容器环境的License检测走配置文件");
            // In container mode the configuration file is the only source. A missing or empty map
            // ends the call with false.
            Map<String, String> map = getDockerLicneseMsg();
            if (null == map || map.size() < 1) {
                //此时，当前环境未配置正常可用的机器
                ToolUpgradeLogger.info("容器环境License功能异常，未配置Licnese信息，请联系赵刚配置dockerLicense.properties");
                return false;
            } else {
                String ip = map.get("securityIP");
                String port = map.get("securityPort");
                String securityUrl = "http://" + ip + ":" + port;
                //配置了url时优先使用url
                if (map.containsKey("url") && map.get("url").length() > 1) {
                    // A configured url longer than one character replaces the IP and port base
                    // entirely, and the notifyServiceChange path is then added to it.
                    securityUrl = map.get("url");
                }
                reflash_url = securityUrl + "/sapi/bs/license/notifyServiceChange";
            }
        }
        // An empty URL here means no instance had status 6, or the lookup threw. No request is
        // sent.
        if (reflash_url.length() < 1) {
            //此时当前运维获取不到安全服务的ip，port
            ToolUpgradeLogger.info("无法获取到正常状态的安全服务，不进行刷新操作");
            return false;
        }
        // For example, a type of serviceList produces the URL base +
        // "/sapi/bs/license/notifyServiceChange?type=serviceList".
        reflash_url = reflash_url + "?type=" + type;
        try {
            //调用安全服务刷新数据
            String resMsg = HttpClient.doGetForLicense(reflash_url).entity;
            // The response body (entity) is only logged. Its content does not affect the returned
            // value.
            ToolUpgradeLogger.info(reflash_url + "调用安全服务刷新接口返回值:" + resMsg);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info(reflash_url + "调用安全刷新接口抛出异常:" + e.toString());
        }

        // Reached even after an HTTP exception, so a true result means an address was found, not
        // that the refresh succeeded.
        return true;
    }


    /**
     * 根据服务名获取该服务的id
     *
     * @param serverName
     * @return
     */
    private static String getServerIdByServerName(String serverName) {
        // Returns the id of the first ServerInfo for the resolved service name, looked up with
        // ActionType.UPGRADE. It returns null when the name cannot be resolved or no instance
        // exists.
        String finalServerName = LicenseUtil.getFinalSecurityServiceName(serverName);
        if (null != finalServerName) {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(finalServerName);
            if (null != infoList && infoList.size() > 0) {
                return infoList.get(0).getId();
            }
        }
        return null;
    }


    /**
     * 给security_server_list（白名单表）写入ip值
     *
     * @return
     */
    public static boolean writerIpList() {
        // Rebuilds security_server_list from the enabled machines, one row per machine IP with no
        // port.
        try {
            String serverName = "weaver-security-framework-service";
            String serverId = getServerIdByServerName(serverName);
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            if (null == machineInfos || machineInfos.size() < 1) {
                ToolUpgradeLogger.info("获取不到MachineInfo信息");
            }
            String del_sql_prefix = "delete from security_server_list ";
            String insert_sql_prefix = " insert into security_server_list (id,server_ip,tenant_key,delete_type) values";
            // Each IP goes through delete-then-insert. Repeated runs therefore leave exactly one
            // row per IP, with a fresh generated id, tenant_key 'all_teams' and delete_type 0.
            for (MachineInfo info : machineInfos) {
                String ip = info.getIp();
                String del_sql = del_sql_prefix + " where server_ip ='" + ip + "'";
                //执行删除语句
                handlerExecueSql(serverName, serverId, del_sql);
                //执行后续insert语句
                String insert_sql = insert_sql_prefix + " (" + generateId() + ",'" + ip + "','all_teams'," + 0 + ")";
                ToolUpgradeLogger.info("writerIpList-->insert_sql:" + insert_sql);
                handlerExecueSql(serverName, serverId, insert_sql);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("向security_server_list表插入数据飘出异常:" + e.toString());
        }
        // Returns true whether or not the loop completed. Exceptions are only logged.
        return true;
    }

    /**
     * 查询数据库中当前字段是否存在
     *
     * @param serverName
     * @param serverId
     * @return
     */
    public static boolean checkExistServiceList(String serverName, String serverId) {
        // Answers whether security_service_name already holds a row for this service name,
        // counting a row only when its id is non-empty. The query runs against the database of the
        // service identified by serverId.
        try {
            String sql = "select id from  security_service_name where service_name ='" + serverName + "' ";
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                String id = dbUtils.getString("id");
                if (null != id && id.length() > 0) {
                    return true;
                }
            }
            ToolUpgradeLogger.info("原来数据库中不包含:" + serverName);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询是否存在：" + serverName + "脚本抛出异常" + e.toString());
            //处理异常，防止出现重复插入的情况,不插入
            return true;
        }
        return false;
    }

    /**
     * 通用sql执行方法
     *
     * @param serverName 服务名
     * @param serverId   服务id
     * @param sql
     * @return
     */
    public static boolean handlerExecueSql(String serverName, String serverId, String sql) {
        // Central executor for every push statement. It resolves the service to its final name,
        // asks ShardingManager for that service's sharding type, and returns whether the SQL
        // succeeded.
        int shardingType = -1;
        //先转换传入的服务名必须为真名
        String finalName = LicenseUtil.getFinalSecurityServiceName(serverName);
        // If the name cannot be resolved, the original name is kept and a warning is logged.
        // Execution still continues with that name.
        if (null != finalName && finalName.length() > 0) {
            //获取该服务的真名进行操作,执行脚本的如果此处传入的是组合服务名的话，后续逻辑会出现问题
            serverName = finalName;
        } else {
            //获取不到真名，需要特别提示
            ToolUpgradeLogger.info("严重异常，无法根据:" + serverName + "//获取真实组合服务名:" + finalName + "//检查 ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude(serverName)");
        }
        try {
            // A failure while fetching the sharding type leaves shardingType at -1. The statement
            // then takes the plain, unsharded path instead of being dropped.
            shardingType = shardingManager.getShardingInfo(serverName);
        } catch (Exception exception) {
            exception.printStackTrace();
            ToolUpgradeLogger.info("--获取shardingType抛出异常，请关注异常信息，异常抛出后有继续写入推送数据逻辑:" + exception.toString());
        }
        // Types 1, 2 and 3 go through ShardingManager.executeShardingSql with false as the third
        // argument. Every other value goes through UpDBUtils.executeSqlNew.
        if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
            //开启了分库/分表操作
            try {
                ShardingResult shardingResult = shardingManager.executeShardingSql(sql, serverName, false);
                if (shardingResult.isSuccess()) {
                    return true;
                } else {
                    String sqlExecuteErrorMsg = "";
                    List<ShardingSqlResult> shardingSqlResults = shardingResult.getShardingSqlResultList();
                    // Builds the error text only from the shard results that failed, joining
                    // message, SQL and data-source info for each one.
                    for (ShardingSqlResult uss : shardingSqlResults) {
                        if (!uss.isSuccess()) {
                            sqlExecuteErrorMsg += uss.getMsg() + uss.getShardingSql() + uss.getDataSourceInfo();
                        }
                    }
                    ToolUpgradeLogger.info("分库语句执行失败:" + sqlExecuteErrorMsg);
                    return false;
                }
            } catch (Exception e) {
                ToolUpgradeLogger.info("分库语句执行失败:" + e.toString());
                return false;
            }
        } else {
            //未开启分库操作
            UpDBUtils dbUtilsE10 = new UpDBUtils();
            // The boolean result from executeSqlNew is returned unchanged to the caller.
            boolean executeFlag = dbUtilsE10.executeSqlNew(serverId, sql, false, null);
            return executeFlag;
        }
    }

    /**
     * Busy marker shared by both host and referer push paths. It is cleared while their loops run
     * and restored in finally.
     */
    private static volatile boolean host_ref_flag = true;

    /**
     * 查询数据库中当前字段是否存在
     *
     * @param serverId
     * @return
     */
    public static boolean checkSecurityHostFlag(String serverId, String host_addr) {
        // True when security_host holds a row with exactly this host_addr and a non-empty id. A
        // query exception also returns true, so a failed check never leads to an insert.
        try {
            String sql = "select id from  security_host where host_addr ='" + host_addr + "' ";
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                String id = dbUtils.getString("id");
                if (null != id && id.length() > 0) {
                    return true;
                }
            }
            ToolUpgradeLogger.info("原来数据库security_host中不包含:" + host_addr);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询是否存在：" + host_addr + "脚本抛出异常" + e.toString());
            //处理异常，防止出现重复插入的情况,不插入
            return true;
        }
        return false;
    }

    /**
     * 查询数据库中当前字段是否存在
     *
     * @param serverId
     * @return
     */
    public static boolean checksScurityReferer(String serverId, String ref_url) {
        // Same pattern as checkSecurityHostFlag, but against security_referer_list.referer_url.
        try {
            String sql = "select id from  security_referer_list where referer_url ='" + ref_url + "' ";
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                String id = dbUtils.getString("id");
                if (null != id && id.length() > 0) {
                    return true;
                }
            }
            ToolUpgradeLogger.info("原来数据库security_referer_list中不包含:" + ref_url);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询是否存在：" + ref_url + "脚本抛出异常" + e.toString());
            //处理异常，防止出现重复插入的情况,不插入
            return true;
        }
        return false;
    }

    /**
     * 给security_host表和security_referer_list表插入ip+端口/  和ip/ 的值
     *
     * @return
     */
    public static synchronized boolean writerSecuritHostAndRefList() {
        // Returns false at once while host_ref_flag is cleared. That happens when
        // writerSecuritHostAndRefListReal, which is not synchronized, is running from another
        // caller. Otherwise the branch depends on dockerEnvFlag.
        if (!host_ref_flag) {
            ToolUpgradeLogger.info("上次数据未更新完,不重复处理");
            return false;
        }
        String serverName = "weaver-security-framework-service";
        // Inside a container (dockerEnv "1"), this method pushes the IP rows itself. Outside,
        // isDockerOutSide decides whether writerSecuritHostAndRefListReal runs.
        if (dockerEnvFlag()) {
            ToolUpgradeLogger.info("容器内环境推送IP相关的数据");
            long start = System.currentTimeMillis();
            //当前环境是容器内安装的地址，需要推送安全服务相关的IP信息
            String serverId = getServerIdByServerName(serverName);
            List<UpServerInfo> infoList = null;
            try {
                infoList = new UpServerInfoManager().getAllServerInfos();
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("请关注获取所有服务失败，抛出异常，检查 new UpServerInfoManager().getAllServerInfos()");
            }
            if (null != infoList && infoList.size() > 0) {
                //插入ip+"/"   ip：端口+"/"
                // 单独处理端口是80和443的端口，需要在白名单中额外添加ip+"/"
                //给security_server_list写值的时候，只用写IP，不写IP:port
                String host_del_sql_prefix = "delete from security_host where host_addr  ";
                // These statement prefixes are completed per server below. Every inserted row
                // carries tenant_key 'all_teams', delete_type 0 and docker_flag '1'.
                String host_insert_sql_prefix = "insert into security_host (id,host_addr,is_enable,tenant_key,delete_type,docker_flag) values";
                String refer_del_sql_prefix = " delete from security_referer_list where referer_url  ";
                String refer_insert_sql_prefix = " insert into security_referer_list (id ,referer_url,is_enable,tenant_key,delete_type,docker_flag) values";
                try {
                    // The flag is cleared before the loop and restored in finally, so an exception
                    // cannot leave host pushes blocked.
                    host_ref_flag = false;
                    boolean reflashFlag = false;
                    for (UpServerInfo info : infoList) {
                        String ip = info.getMachineInfo().getIp();
                        String port = info.getServerPort();
                        if (port.equals("80") || port.equals("443")) {
                            //端口是80或443时，同时添加ip/和ip:端口/
                            String host1 = ip + "/";
                            String host2 = ip + ":" + port + "/";
                            String security_host = ip + ":" + port;
                            String host_del_sql1 = host_del_sql_prefix + " ='" + host1 + "'";
                            String host_del_sql2 = host_del_sql_prefix + " like '" + security_host + "%'";
                            // In this container branch both host deletes run before the existence
                            // checks. The first removes "A/"; the second, using LIKE "A:80%",
                            // removes every host_addr that starts with ip:port.
                            handlerExecueSql(serverName, serverId, host_del_sql1);
                            handlerExecueSql(serverName, serverId, host_del_sql2);
                            if (!checkSecurityHostFlag(serverId, host1)) {
                                // An insert happens only when the check finds no row. Any insert
                                // sets reflashFlag, which later triggers a hostList refresh.
                                String host_insert_sql1 = host_insert_sql_prefix + "(" + generateId() + "," + "'" + host1 + "'" + "," + "'" + 1 + "'" + ",'all_teams'," + 0 + ",'1')";
                                handlerExecueSql(serverName, serverId, host_insert_sql1);
                                reflashFlag = true;
                            }
                            if (!checkSecurityHostFlag(serverId, host2)) {
                                String host_insert_sql2 = host_insert_sql_prefix + "(" + generateId() + "," + "'" + security_host + "'" + "," + "'" + 1 + "'" + ",'all_teams'," + 0 + ",'1')";
                                handlerExecueSql(serverName, serverId, host_insert_sql2);
                                reflashFlag = true;
                            }
                            // Referer rows are checked first. A missing one is deleted by exact
                            // match and inserted again, so no duplicates pile up.
                            String referUrl1 = "http://" + host1;
                            String referUrl2 = "http://" + host2;
                            if (!checksScurityReferer(serverId, referUrl1)) {
                                String refer_del_sql1 = refer_del_sql_prefix + " ='" + referUrl1 + "'";
                                handlerExecueSql(serverName, serverId, refer_del_sql1);
                                String refer_insert_sql1 = refer_insert_sql_prefix + "(" + generateId() + "," + "'" + referUrl1 + "'" + "," + 1 + ",'all_teams'," + 0 + ",'1')";
                                handlerExecueSql(serverName, serverId, refer_insert_sql1);
                                reflashFlag = true;
                            }
                            if (!checksScurityReferer(serverId, referUrl2)) {
                                String refer_del_sql2 = refer_del_sql_prefix + "='" + referUrl2 + "'";
                                handlerExecueSql(serverName, serverId, refer_del_sql2);
                                String refer_insert_sql2 = refer_insert_sql_prefix + "(" + generateId() + "," + "'" + referUrl2 + "'" + "," + 1 + ",'all_teams'," + 0 + ",'1')";
                                handlerExecueSql(serverName, serverId, refer_insert_sql2);
                                reflashFlag = true;
                            }
                        } else {
                            //端口非80和443
                            String host = ip + ":" + port + "/";
                            String security_host = ip + ":" + port;
                            if (!checkSecurityHostFlag(serverId, security_host)) {
                                String host_del_sql = host_del_sql_prefix + " like  '" + security_host + "%'";
                                handlerExecueSql(serverName, serverId, host_del_sql);
                                String host_insert_sql = host_insert_sql_prefix + "(" + "'" + generateId() + "'" + "," + "'" + security_host + "'" + "," + 1 + ",'all_teams'," + "'" + 0 + "'" + ",'1')";
                                handlerExecueSql(serverName, serverId, host_insert_sql);
                                reflashFlag = true;
                            }
                            String refUrl = "http://" + host;
                            if (!checksScurityReferer(serverId, refUrl)) {
                                String ref_del_sql = refer_del_sql_prefix + " = '" + refUrl + "'";
                                handlerExecueSql(serverName, serverId, ref_del_sql);
                                String ref_insert_sql = refer_insert_sql_prefix + "(" + generateId() + "," + "'" + refUrl + "'" + "," + 1 + ",'all_teams'," + 0 + ",'1')";
                                handlerExecueSql(serverName, serverId, ref_insert_sql);
                                reflashFlag = true;
                            }
                        }
                    }
                    //此处写IP的地址存储，不用写ip+端口
                    writerIpList();
                    //插入成功后，刷新数据
                    if (reflashFlag) {
                        // The refresh is requested only when at least one host or referer row was
                        // inserted. writerIpList always runs just before, whatever the outcome.
                        reflashSecurityAPI("hostList");
                    }
                } catch (Exception e) {
                    ToolUpgradeLogger.info("向安全服务security_referer_list security_host表插入数据抛出异常:" + e.toString());
                } finally {
                    // Restores the marker so that the next push can run.
                    host_ref_flag = true;
                }

            }
            long end = (System.currentTimeMillis() - start) / 1000;
            ToolUpgradeLogger.info("writerSecuritHostAndRefList完成，耗时:" + end + "秒");
            return true;
        } else {
            // Outside the container, if the security database already holds container-written
            // data, this side writes nothing and reports success.
            if (isDockerOutSide(serverName)) {
                ToolUpgradeLogger.info("容器环境，容器外不推送IP类数据");
                return true;
            }
        }
        // Reached when no container is detected and isDockerOutSide is false.
        return writerSecuritHostAndRefListReal(serverName);
    }

    /**
     * The non-container variant. Unlike the container branch, it deletes a host or referer row
     * only after the existence check has found it missing, then inserts it.
     */
    public static boolean writerSecuritHostAndRefListReal(String serverName) {
        long start = System.currentTimeMillis();
        String serverId = getServerIdByServerName(serverName);
        List<UpServerInfo> infoList = null;
        try {
            infoList = new UpServerInfoManager().getAllServerInfos();
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("请关注获取所有服务失败，抛出异常，检查 new UpServerInfoManager().getAllServerInfos()");
        }
        if (null != infoList && infoList.size() > 0) {
            //插入ip+"/"   ip：端口+"/"
            //给security_server_list写值的时候，只用写IP，不写IP:port
            String host_del_sql_prefix = "delete from security_host where host_addr  ";
            String host_insert_sql_prefix = "insert into security_host (id,host_addr,is_enable,tenant_key,delete_type,docker_flag) values";
            String refer_del_sql_prefix = " delete from security_referer_list where referer_url  ";
            String refer_insert_sql_prefix = " insert into security_referer_list (id ,referer_url,is_enable,tenant_key,delete_type,docker_flag) values";
            try {
                boolean reflashFlag = false;
                // Clears the same busy marker that the synchronized entry point checks, so
                // concurrent entries back off while this loop runs.
                host_ref_flag = false;
                for (UpServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    String port = info.getServerPort();
                    if (port.equals("80") || port.equals("443")) {
                        String host1 = ip + "/";
                        String host2 = ip + ":" + port + "/";
                        String security_host = ip + ":" + port;
                        //端口是80或443时，同时添加ip/和ip:端口/
                        if (!checkSecurityHostFlag(serverId, host1)) {
                            // When "A/" is missing, the exact-match delete runs just before the
                            // insert.
                            String host_del_sql1 = host_del_sql_prefix + " ='" + host1 + "'";
                            handlerExecueSql(serverName, serverId, host_del_sql1);
                            String host_insert_sql1 = host_insert_sql_prefix + "(" + generateId() + "," + "'" + host1 + "'" + "," + "'" + 1 + "'" + ",'all_teams'," + 0 + ",'1')";
                            handlerExecueSql(serverName, serverId, host_insert_sql1);
                            reflashFlag = true;
                        }
                        //判断是否存在 存在不处理，不存在才删除并插入
                        if (!checkSecurityHostFlag(serverId, host2)) {
                            // Checks "A:80/" but deletes with LIKE "A:80%" and then inserts
                            // host_addr "A:80".
                            String host_del_sql2 = host_del_sql_prefix + " like '" + security_host + "%'";
                            handlerExecueSql(serverName, serverId, host_del_sql2);
                            String host_insert_sql2 = host_insert_sql_prefix + "(" + generateId() + "," + "'" + security_host + "'" + "," + "'" + 1 + "'" + ",'all_teams'," + 0 + ",'1')";
                            handlerExecueSql(serverName, serverId, host_insert_sql2);
                            reflashFlag = true;
                        }
                        String referUrl1 = "http://" + host1;
                        String referUrl2 = "http://" + host2;
                        if (!checksScurityReferer(serverId, referUrl1)) {
                            String refer_del_sql1 = refer_del_sql_prefix + " ='" + referUrl1 + "'";
                            handlerExecueSql(serverName, serverId, refer_del_sql1);
                            String refer_insert_sql1 = refer_insert_sql_prefix + "(" + generateId() + "," + "'" + referUrl1 + "'" + "," + 1 + ",'all_teams'," + 0 + ",'1')";
                            handlerExecueSql(serverName, serverId, refer_insert_sql1);
                            reflashFlag = true;
                        }
                        if (!checksScurityReferer(serverId, referUrl2)) {
                            String refer_del_sql2 = refer_del_sql_prefix + "='" + referUrl2 + "'";
                            handlerExecueSql(serverName, serverId, refer_del_sql2);
                            String refer_insert_sql2 = refer_insert_sql_prefix + "(" + generateId() + "," + "'" + referUrl2 + "'" + "," + 1 + ",'all_teams'," + 0 + ",'1')";
                            handlerExecueSql(serverName, serverId, refer_insert_sql2);
                            reflashFlag = true;
                        }
                    } else {
                        // The same per-port forms as the container branch for ports other than 80
                        // and 443.
                        String host = ip + ":" + port + "/";
                        String security_host = ip + ":" + port;
                        if (!checkSecurityHostFlag(serverId, security_host)) {
                            String host_del_sql = host_del_sql_prefix + " like  '" + security_host + "%'";
                            handlerExecueSql(serverName, serverId, host_del_sql);
                            String host_insert_sql = host_insert_sql_prefix + "(" + "'" + generateId() + "'" + "," + "'" + security_host + "'" + "," + 1 + ",'all_teams'," + "'" + 0 + "'" + ",'1')";
                            handlerExecueSql(serverName, serverId, host_insert_sql);
                            reflashFlag = true;
                        }

                        String refUrl = "http://" + host;
                        if (!checksScurityReferer(serverId, refUrl)) {
                            String ref_del_sql = refer_del_sql_prefix + " = '" + refUrl + "'";
                            handlerExecueSql(serverName, serverId, ref_del_sql);
                            String ref_insert_sql = refer_insert_sql_prefix + "(" + generateId() + "," + "'" + refUrl + "'" + "," + 1 + ",'all_teams'," + 0 + ",'1')";
                            handlerExecueSql(serverName, serverId, ref_insert_sql);
                            reflashFlag = true;
                        }
                    }
                }
                // The IP-only whitelist is rewritten on every run, and the hostList refresh
                // follows only if a host or referer row changed.
                writerIpList();
                if (reflashFlag) {
                    reflashSecurityAPI("hostList");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("向安全服务security_referer_list security_host表插入数据抛出异常:" + e.toString());
            } finally {
                // The finally block runs even when the loop throws, so the marker is always reset.
                host_ref_flag = true;
            }
        }
        long end = (System.currentTimeMillis() - start) / 1000;
        ToolUpgradeLogger.info("writerSecuritHostAndRefList完成，耗时:" + end + "秒");
        return true;
    }

    /**
     * 查询ec_version表中对应的数据
     *
     * @param serverId
     * @return
     */
    public static boolean checkEcVersionData(String serverId, String devOps) {
        // True when ec_version holds the given dev_ops_url for tenant 'all_teams'. A query
        // exception also returns true, which prevents the update from running.
        try {
            String sql = "select dev_ops_url from  ec_version where dev_ops_url ='" + devOps + "' and tenant_key = 'all_teams'  ";
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                String id = dbUtils.getString("dev_ops_url");
                if (null != id && id.length() > 0) {
                    ToolUpgradeLogger.info("已存在devOps:" + devOps);
                    return true;
                }
            }
            ToolUpgradeLogger.info("原来数据库ec_version中不包含:" + devOps);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询是否存在：" + devOps + "脚本抛出异常" + e.toString());
            //处理异常，防止出现重复插入的情况,不插入
            return true;
        }
        return false;
    }


    /**
     * 针对ec_version表写入数据
     */
    public static boolean writerEcversionData() {
        // Writes this monitor's own devops address into ec_version. Unlike the host push, the
        // container check here is isDockerEnv (manualEnv.properties), not dockerEnvFlag.
        String serverName = "weaver-security-framework-service";
        // The container branch also sets docker_flag '1'. That marker is what lets a non-container
        // side detect that the container side is already pushing.
        if (isDockerEnv()) {
            ToolUpgradeLogger.info("容器内环境，涉及IP相关的由容器内推送");
            String serverId = getServerIdByServerName(serverName);
            String finalServerName = LicenseUtil.getFinalSecurityServiceName(serverName);
            UpDBUtils dbUtilsE10 = new UpDBUtils();
            try {
                String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                String dev_ops_url = "http://" + ip + ":9081";
                int shardingType = -1;
                try {
                    shardingType = shardingManager.getShardingInfo(finalServerName);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ToolUpgradeLogger.info("--获取shardingType抛出异常:" + exception.toString());
                }
                boolean reflashFlag = false;
                // The UPDATE has no id filter, so it changes every 'all_teams' row in ec_version.
                String updateSql = "update ec_version set dev_ops_url = '" + dev_ops_url + "' " + ",docker_flag = '1'   where tenant_key = 'all_teams' ";
                // Skipped when the same URL is already stored, so an unchanged address causes no
                // write and no refresh call.
                if (!checkEcVersionData(serverId, dev_ops_url)) {
                    //执行具体sql
                    //只考虑sharding分库分表都是通用的
                    if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
                        //开启了分库/分表操作
                        ShardingResult shardingResult = shardingManager.executeShardingSql(updateSql, "weaver-security-framework-service", true);
                        // The sharded path is called here directly, with true as the third
                        // argument, rather than through handlerExecueSql. Only a successful result
                        // sets reflashFlag.
                        if (!shardingResult.isSuccess()) {
                            String sqlExecuteErrorMsg = "";
                            List<ShardingSqlResult> shardingSqlResults = shardingResult.getShardingSqlResultList();
                            for (ShardingSqlResult uss : shardingSqlResults) {
                                if (!uss.isSuccess()) {
                                    sqlExecuteErrorMsg += uss.getMsg() + uss.getShardingSql() + uss.getDataSourceInfo();
                                }
                            }
                            ToolUpgradeLogger.info("分库服务语句执行失败" + sqlExecuteErrorMsg);
                        } else {
                            ToolUpgradeLogger.info("分库服务执行脚本完成:" + updateSql);
                            reflashFlag = true;
                        }
                    } else {
                        //没有开启分库/分表操作
                        boolean flag = dbUtilsE10.executeSqlNew(serverId, updateSql, false, null);
                        // In the plain path, the success of executeSqlNew decides whether a
                        // refresh happens.
                        reflashFlag = flag;
                    }
                }

                // devOpsUrl is refreshed only after a write that succeeded.
                if (reflashFlag) {
                    reflashSecurityAPI("devOpsUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("向Ec_version表更新数据异常:" + e.toString());
                return false;
            }
            return true;
        } else {
            // Outside the container, container-written rows in the target service's table stop
            // this push, and the method returns true.
            if (isDockerOutSide(serverName)) {
                ToolUpgradeLogger.info("//容器外环境，数据推送停止" + serverName);
                return true;
            }
        }
        return writerEcversionDataReal(serverName);
    }

    /**
     * 正常环境的推送
     *
     * @param serverName
     * @return
     */
    public static boolean writerEcversionDataReal(String serverName) {
        // Same logic as the container branch of writerEcversionData, except that the UPDATE leaves
        // docker_flag untouched.
        String serverId = getServerIdByServerName(serverName);
        UpDBUtils dbUtilsE10 = new UpDBUtils();
        try {
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            String dev_ops_url = "http://" + ip + ":9081";
            String finalServerName = LicenseUtil.getFinalSecurityServiceName(serverName);
            int shardingType = -1;
            try {
                shardingType = shardingManager.getShardingInfo(finalServerName);
            } catch (Exception exception) {
                exception.printStackTrace();
                ToolUpgradeLogger.info("--获取shardingType抛出异常:" + exception.toString());
            }
            boolean reflashFlag = false;
            // Applies to every 'all_teams' row, and only when checkEcVersionData finds the URL
            // missing.
            String updateSql = "update ec_version set dev_ops_url = '" + dev_ops_url + "'  where tenant_key = 'all_teams' ";
            if (!checkEcVersionData(serverId, dev_ops_url)) {
                //执行具体sql
                //只考虑sharding分库分表都是通用的
                if (shardingType == 1 || shardingType == 2 || shardingType == 3) {
                    //开启了分库/分表操作
                    ShardingResult shardingResult = shardingManager.executeShardingSql(updateSql, "weaver-security-framework-service", true);
                    if (!shardingResult.isSuccess()) {
                        String sqlExecuteErrorMsg = "";
                        List<ShardingSqlResult> shardingSqlResults = shardingResult.getShardingSqlResultList();
                        for (ShardingSqlResult uss : shardingSqlResults) {
                            if (!uss.isSuccess()) {
                                sqlExecuteErrorMsg += uss.getMsg() + uss.getShardingSql() + uss.getDataSourceInfo();
                            }
                        }
                        ToolUpgradeLogger.info("分库服务语句执行失败" + sqlExecuteErrorMsg);
                    } else {
                        ToolUpgradeLogger.info("分库服务执行脚本完成:" + updateSql);
                        reflashFlag = true;
                    }
                } else {
                    //没有开启分库/分表操作
                    boolean flag = dbUtilsE10.executeSqlNew(serverId, updateSql, false, null);
                    reflashFlag = flag;
                }
            }

            if (reflashFlag) {
                reflashSecurityAPI("devOpsUrl");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("向Ec_version表更新数据异常:" + e.toString());
            return false;
        }
        return true;

    }

    /**
     * Busy marker for securityServerList. It is cleared at the start and restored on both the
     * early-exit path and in finally.
     */
    private static volatile boolean securityListFlag = true;

    /**
     * 根据数据库类型生成带创建时间的security_service_name插入语句
     */
    public static String getSecurityServiceInsertSql(String id, String serverName) {
        // Builds an INSERT for security_service_name that also fills create_time, using now() on
        // MySQL, sysdate on Oracle and GETDATE() on SQL Server. Any other or unknown database
        // type, or an exception, yields "". Callers treat "" as the signal to use the INSERT
        // without create_time.
        new UpDBUtils();
        try {
            String dbType = UpDBUtils.getCommondbOrgindbtype();
            if (null == dbType || dbType.length() <= 0) {
                return "";
            }
            String insert_sql_prefix = " insert into security_service_name(id,create_time,service_name,is_installed,tenant_key,delete_type) values (  ";
            // The type comes from UpDBUtils.getCommondbOrgindbtype and is compared ignoring case,
            // so "MySQL" and "mysql" both match.
            if (dbType.equalsIgnoreCase("mysql")) {
                //当前基准数据库为mysql数据库
                return insert_sql_prefix + "" + id + ",now(),'" + serverName + "'," + 1 + ",'all_teams'," + 0 + ")";
            } else if (dbType.equalsIgnoreCase("oracle")) {
                return insert_sql_prefix + "" + id + ",sysdate,'" + serverName + "'," + 1 + ",'all_teams'," + 0 + ")";
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                //当前环境数据库为sqlserver
                return insert_sql_prefix + "" + id + ",GETDATE(),'" + serverName + "'," + 1 + ",'all_teams'," + 0 + ")";
            } else {
                //数据库为其他类型
                ToolUpgradeLogger.info("未获取到当前数据库类型dbType：" + dbType);
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("获取E10服务的数据库类型抛出异常:" + e.toString());
            return "";
        }
    }

    /**
     * 获取证书升级后需要更新给安全服务的数据信息
     */
    public static boolean securityServerList() {
        // Registers every installed service name in the security service's security_service_name
        // table. It then asks the security service to reload its serviceList when at least one
        // insert succeeded.
        if (!securityListFlag) {
            ToolUpgradeLogger.info("上次处理未完成，不重复处理");
            return false;
        }
        ToolUpgradeLogger.info("开始处理安全服务安装服务信息插入");
        // Cleared before the early returns below. The return at 989 sits outside the try, which is
        // why it resets the flag itself.
        securityListFlag = false;
        long start = System.currentTimeMillis();
        //插入security_service_name 表中
        Set<String> serverNameSet = new ToolUpgradeServices().getAllInstallServerName();
        if (null == serverNameSet || serverNameSet.size() < 1) {
            ToolUpgradeLogger.info("无法获取业务服务");
            securityListFlag = true;
            return false;
        }
        //去重，插入前，先删除一次
        Set<String> serverSet = new HashSet<String>();
        String insert_sql_prefix = " insert into security_service_name(id,service_name,is_installed,tenant_key,delete_type) values ( ";
        boolean notifyFlag = false;
        try {
            String serverId = getServerIdByServerName("weaver-security-framework-service");
            // This return is inside the try, so the finally block restores securityListFlag.
            if (null == serverId || serverId.length() < 1) {
                ToolUpgradeLogger.info("获取不到安全服务id");
                return false;
            }
            // serverSet records names already handled in this run. Names that
            // checkExistServiceList finds in the table are left untouched, so existing rows keep
            // their ids.
            for (String serverName : serverNameSet) {
                if (null != serverSet && serverSet.size() > 0 && serverSet.contains(serverName)) {
                    ToolUpgradeLogger.info("该服务已记录数据" + serverName);
                    continue;
                } else {
                    serverSet.add(serverName);
                }
                String id = generateId();
                int is_installed = 1;
                int delete_type = 0;
                // Two statement forms are prepared. insert_sql omits create_time and is used when
                // the dated form is empty or when the dated insert fails.
                String insert_sql = insert_sql_prefix + "" + id + ",'" + serverName + "'," + is_installed + ",'all_teams'," + delete_type + ")";
                //获取当前数据库类型，使用不同的insert逻辑
                String insert_sql_prefix_create_date = getSecurityServiceInsertSql(id, serverName);
                //检查该服务是否已存在记录
                if (!checkExistServiceList(serverName, serverId)) {
                    // When a dated statement exists, any row with this service_name is deleted
                    // first, then the dated insert runs. If that insert fails, the plain insert is
                    // tried.
                    if (null != insert_sql_prefix_create_date && insert_sql_prefix_create_date.length() > 1) {
                        String deleteSql = "delete from security_service_name where service_name='" + serverName + "' ";
                        //先删除
                        boolean flagDel = handlerExecueSql("weaver-security-framework-service", serverId, deleteSql);
                        ToolUpgradeLogger.info("执行deleteSql：" + deleteSql + "///结果:" + flagDel);
                        boolean insertFlag = handlerExecueSql("weaver-security-framework-service", serverId, insert_sql_prefix_create_date);
                        ToolUpgradeLogger.info(insert_sql_prefix_create_date + "//执行结果:" + insertFlag);
                        // notifyFlag is set when the dated insert succeeds, or, in the branch
                        // without a dated statement, when the plain insert succeeds.
                        if (!insertFlag) {
                            insertFlag = handlerExecueSql("weaver-security-framework-service", serverId, insert_sql);
                            ToolUpgradeLogger.info("执行带有日期的报错，更换执行原始不带日期的语句：" + insertFlag + "//执行结果:" + insertFlag);
                        } else {
                            notifyFlag = true;
                        }
                    } else {
                        boolean insertFlag = handlerExecueSql("weaver-security-framework-service", serverId, insert_sql);
                        if (insertFlag) {
                            notifyFlag = true;
                        }
                        ToolUpgradeLogger.info(insert_sql + "//执行结果:" + insertFlag);
                    }
                }
            }
            // One serviceList refresh is sent per run, not one per inserted service.
            if (notifyFlag) {
                //提示安全服务更新最新数据
                ToolUpgradeLogger.info("对外接口security_service_name表有数据变动，开始调用刷新接口+/sapi/bs/license/notifyServiceChange?type=serviceList");
                reflashSecurityAPI("serviceList");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新数据执行脚本过程抛出异常:" + e.toString());
            return false;
        } finally {
            // The marker is reset here on success, on exception and on the early return for a
            // missing service id.
            securityListFlag = true;
        }
        long end = System.currentTimeMillis() - start;
        ToolUpgradeLogger.info("更新安全服务数据库securityList数据耗时:" + end / 1000 + "秒");
        return true;
    }


    /**
     * Single shared ShardingManager, used for every sharding-type lookup and every sharded
     * execution in this class.
     */
    private static ShardingManager shardingManager = new ShardingManager();

    /**
     * ecode需要服务的数据
     */
    private static volatile boolean ecodeMsgFlag = true;

    /**
     * 查询各表docker_flag字段的语句
     */
    private static String ecode_docker_flag_sql = "select count(*) as totalNum from ecod_devops_config where docker_flag='1' ";
    /**
     * Counts rows flagged docker_flag='1' in the ebuilder packing service's eb_special_service_kb
     * table. isDockerOutSide uses the count.
     */
    private static String ebuilder_docker_flag_sql = "select count(*) as totalNum from eb_special_service_kb where docker_flag='1' ";
    /**
     * Counts rows flagged docker_flag='1' in the data model service's local_table_message table.
     */
    private static String dataModel_docker_flag_sql = "select count(*) as totalNum from local_table_message where docker_flag='1' ";
    /**
     * A single UpDBUtils cursor shared by every isDockerOutSide call, so concurrent calls use the
     * same result state.
     */
    private static UpDBUtils rs = new UpDBUtils();

    /**
     * 判断当前环境是不是在容器外环境
     * 默认为非容器外环境，可以进行操作
     */
    public static Boolean isDockerOutSide(String serverName) {
        // True when the target service's own table already holds docker_flag='1' rows, meaning the
        // container side has pushed there. Only the ecode, ebuilder packing and data model service
        // names are checked. Any other name, or an exception, gives false.
        String serverId = getServerIdByServerName(serverName);
        try {
            //检查各自的数据库中，是否已经存在容器内推送的数据
            if (serverName.equals("weaver-ecode-service")) {
                // A count greater than zero, for example totalNum "2", returns true at once. A
                // count of "0" falls through to the false result.
                rs.executeSqlNew(serverId, ecode_docker_flag_sql, true);
                while (rs.next()) {
                    String totalNum = rs.getString("totalNum");
                    if (null != totalNum && Integer.parseInt(totalNum) > 0) {
                        ToolUpgradeLogger.info("ecode服务ecod_devops_config表中字段docker_flag有值");
                        return true;
                    }
                }
            }
            if (serverName.equals("ebuilder-packing-service")) {
                rs.executeSqlNew(serverId, ebuilder_docker_flag_sql, true);
                while (rs.next()) {
                    String totalNum = rs.getString("totalNum");
                    if (null != totalNum && Integer.parseInt(totalNum) > 0) {
                        ToolUpgradeLogger.info("ebuilder服务eb_special_service_kb表中字段docker_flag有值");
                        return true;
                    }
                }
            }
            if (serverName.equals("weaver-data-model-service")) {
                rs.executeSqlNew(serverId, dataModel_docker_flag_sql, true);
                while (rs.next()) {
                    String totalNum = rs.getString("totalNum");
                    if (null != totalNum && Integer.parseInt(totalNum) > 0) {
                        ToolUpgradeLogger.info("data-model服务local_table_message表中字段docker_flag有值");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("对外接口判断容器外环境抛出异常:" + e.toString());
        }
        // Every path that does not find container rows ends here with false, which lets the caller
        // go on and push.
        ToolUpgradeLogger.info("非容器环境");
        return false;
    }

    /**
     * 专门处理oracle环境中merge_modules字段超4000的情况
     *
     * @param bigSqlMap
     * @param serverName_code
     * @param serverId
     * @return
     */
    public static boolean handleClobFiledUpdate(Map<String, String> bigSqlMap, String serverName_code, String serverId) {
        // Writes long merge_modules text in slices of at most 4000 characters for each id in the
        // map. The first slice assigns the column and later slices append to it with ||. It
        // returns false as soon as a slice throws.
        Set<String> keySet = bigSqlMap.keySet();
        String updateSql = "";
        for (String idStr : keySet) {
            updateSql = "";
            String sqlStr = bigSqlMap.get(idStr);
            //先计算拆分批次
            int arr = sqlStr.length() / 4000 + 1;
            int start = 0;
            ToolUpgradeLogger.info("sqlStr:" + sqlStr);
            ToolUpgradeLogger.info("需要分割次数:" + arr);
            // For example, length 9000 gives 9000/4000+1 = 3 passes, covering [0,4000),
            // [4000,8000) and [8000,9000). Length 8000 also gives 3 passes, and the empty third
            // slice is skipped.
            for (int i = 0; i < arr; i++) {
                int end = start + 4000;
                if (end > sqlStr.length()) {
                    end = sqlStr.length();
                }
                try {
                    ToolUpgradeLogger.info("切割start:" + start + "//end:" + end);
                    String splitSql = sqlStr.substring(start, end);
                    // An empty slice writes nothing. This covers the extra pass that the division
                    // adds when the length is an exact multiple of 4000.
                    if (null != splitSql && splitSql.length() > 0) {
                        if (i != 0) {
                            //非首段追加写入
                            updateSql = "update ecod_devops_config set merge_modules =merge_modules || '" + splitSql + "' where id ='" + idStr + "'";
                        } else {
                            updateSql = "update ecod_devops_config set merge_modules ='" + splitSql + "' where id ='" + idStr + "'";
                        }
                        ToolUpgradeLogger.info("开始执行:" + updateSql);
                        handlerExecueSql(serverName_code, serverId, updateSql);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("切割大sql抛出异常:" + e.toString());
                    return false;
                }
                // Moves to the next 4000-character window. end was already capped at the string
                // length, so start never passes it.
                start = end;
            }
        }
        return true;
    }

    /**
     * 获取对外接口给ecode需要的数据，写入ecod_devops_config表
     */
    public static void getEcodeServiceNeedData() {
        // Fully replaces ecod_devops_config in the ecode service's database with the current node
        // list from acquireAllServiceMsg. Inside a container (dockerEnv "1") the rows are marked
        // docker_flag '1'. Otherwise the push goes through isDockerOutSide and then
        // getEcodeServiceNeedDataReal.
        long start = System.currentTimeMillis();
        if (!ecodeMsgFlag) {
            ToolUpgradeLogger.info("上次获取信息未处理完,暂停获取");
            return;
        }
        String serverName_code = "weaver-ecode-service";
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        ToolUpgradeLogger.info("判定是否是容器内环境:" + dockerEnv);
        // The same rule as dockerEnvFlag, written inline: only the exact value "1" counts as a
        // container.
        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {

            try {
                //进行对ecode服务库数据的插入操作/更新操作
                String serverId = getServerIdByServerName("weaver-ecode-service");
                // The marker is cleared inside the try, so the early return for empty data still
                // reaches the finally block that resets it.
                ecodeMsgFlag = false;
                List<JSONObject> resObj = acquireAllServiceMsg();
                if (null == resObj || resObj.size() < 1) {
                    ToolUpgradeLogger.info("获取ecode所需数据为空，严重异常:");
                    return;
                }
                String dbtype = "";
                new UpDBUtils();
                try {
                    // If the lookup throws, dbtype stays "". The Oracle slicing path is then never
                    // chosen and merge text is inserted inline.
                    dbtype = UpDBUtils.getOrgindbtype(serverId).toLowerCase();
                    ToolUpgradeLogger.info("数据库类型为:" + dbtype);
                }catch (Exception exception){
                    exception.printStackTrace();
                    ToolUpgradeLogger.info("获取数据库类型抛出异常");
                }
                String insertSql = " insert into ecod_devops_config (id,install_path,node_port,node_ip ,node_server_name ,is_merge,merge_modules,docker_flag) values";
                //先删除全部数据
                String deleteSql = " delete from ecod_devops_config where 1=1";
                // Every existing row is deleted before any insert. If all later inserts fail, the
                // table is left empty.
                handlerExecueSql(serverName_code, serverId, deleteSql);
                //新增一个map集合(ID,sql)
                Map<String, String> bigSqlMap = new HashMap<String, String>();
                for (JSONObject jsonObject : resObj) {
                    String ip = jsonObject.getString("ip");
                    String id = generateId();
                    String serverName = jsonObject.getString("serverName");
                    String port = jsonObject.getString("port");
                    String installPath = jsonObject.getString("installPath");
                    String isMerge = jsonObject.getString("isMerge");
                    String mergeJson = jsonObject.getString("mergeJson");
                    // A node is written only when IP, server name and install path are all
                    // non-empty. Otherwise it is logged and skipped.
                    if (null != ip && ip.length() >= 1 && null != serverName && serverName.length() >= 1 && null != installPath && installPath.length() >= 1) {
                        // On Oracle, merge text longer than 4000 characters is held back by row id
                        // and inserted as "". handleClobFiledUpdate fills it in after all rows
                        // exist.
                        if (null != mergeJson && mergeJson.length() > 4000 && dbtype.equals("oracle")) {
                            //oracle处理
                            bigSqlMap.put(id, mergeJson);
                            mergeJson = "";
                        }
                        // The port value is inserted unquoted. The new id comes from generateId,
                        // and it is also the key used for the later slice updates.
                        String insert_sql = insertSql + "(" + id + ",'" + installPath + "'," + port + ",'" + ip + "','" + serverName + "','" + isMerge + "','" + mergeJson + "' ,'1')";
                        handlerExecueSql(serverName_code, serverId, insert_sql);
                    } else {
                        ToolUpgradeLogger.info("严重问题，获取到的数据异常ip:" + ip + "//serverName:" + serverName + "//installPath:" + installPath + "//isMerge:" + isMerge + "//json:" + mergeJson);
                    }
                }
                //oracle处理
                if (null != bigSqlMap && bigSqlMap.size() > 0) {
                    // Runs only after every row has been inserted, because the slice UPDATEs find
                    // their rows by the generated id.
                    boolean bigFieldSqlFlag = handleClobFiledUpdate(bigSqlMap, serverName_code, serverId);
                    ToolUpgradeLogger.info("Oracle环境中merge_modules字段长度超长处理插入结果:" + bigFieldSqlFlag);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("更新云商店数据抛出异常:" + e.toString());
            } finally {
                // Reset in finally so that a failed sync does not block the next one.
                ecodeMsgFlag = true;
            }
            long end = (System.currentTimeMillis() - start) / 1000;
            ToolUpgradeLogger.info("云商店数据同步完成，耗时：" + end + "秒");
        } else {
            // Outside the container, rows the container side has already written stop this push.
            if (isDockerOutSide(serverName_code)) {
                ToolUpgradeLogger.info("容器情况，容器外数据不再推送:" + serverName_code);
                return;
            }
            getEcodeServiceNeedDataReal(serverName_code, start);
        }

    }


    /**
     * 非容器环境的推送
     *
     * @param serverName_code
     * @param start
     */
    public static void getEcodeServiceNeedDataReal(String serverName_code, long start) {
        // Non-container variant. It has the same delete, insert and slicing steps, but no
        // docker_flag column. start is passed in from getEcodeServiceNeedData so the logged
        // duration covers the whole call.
        String serverId = getServerIdByServerName("weaver-ecode-service");
        try {
            //进行对ecode服务库数据的插入操作/更新操作
            ecodeMsgFlag = false;
            List<JSONObject> resObj = acquireAllServiceMsg();
            if (null == resObj || resObj.size() < 1) {
                ToolUpgradeLogger.info("获取ecode所需数据为空，严重异常:");
                return;
            }
            String dbtype = "";
            new UpDBUtils();
            try {
                dbtype = UpDBUtils.getOrgindbtype(serverId).toLowerCase();
                ToolUpgradeLogger.info("数据库类型为:" + dbtype);
            }catch (Exception exception){
                exception.printStackTrace();
                ToolUpgradeLogger.info("获取数据库类型抛出异常");
            }
            // This column list has no docker_flag, so the rows written here are never counted by
            // isDockerOutSide.
            String insertSql = " insert into ecod_devops_config (id,install_path,node_port,node_ip ,node_server_name ,is_merge,merge_modules) values";
            //先删除全部数据
            String deleteSql = "delete from ecod_devops_config ";
            handlerExecueSql(serverName_code, serverId, deleteSql);
            //新增一个map集合(ID,sql)
            Map<String, String> bigSqlMap = new HashMap<String, String>();
            for (JSONObject jsonObject : resObj) {
                String ip = jsonObject.getString("ip");
                String id = generateId();
                String serverName = jsonObject.getString("serverName");
                String port = jsonObject.getString("port");
                String installPath = jsonObject.getString("installPath");
                String isMerge = jsonObject.getString("isMerge");
                String mergeJson = jsonObject.getString("mergeJson");
                if (null != ip && ip.length() >= 1 && null != serverName && serverName.length() >= 1 && null != installPath && installPath.length() >= 1) {
                    if (null != mergeJson && mergeJson.length() > 4000 && dbtype.equals("oracle")) {
                        //oracle处理
                        bigSqlMap.put(id, mergeJson);
                        mergeJson = "";
                    }
                    // Same value order as the container insert, without the trailing '1' flag.
                    String insert_sql = insertSql + "(" + id + ",'" + installPath + "'," + port + ",'" + ip + "','" + serverName + "','" + isMerge + "','" + mergeJson + "')";
                    handlerExecueSql(serverName_code, serverId, insert_sql);
                } else {
                    ToolUpgradeLogger.info("严重问题，获取到的数据异常ip:" + ip + "//serverName:" + serverName + "//installPath:" + installPath + "//isMerge:" + isMerge + "//json:" + mergeJson);
                }
            }
            //oracle处理
            if (null != bigSqlMap && bigSqlMap.size() > 0) {
                boolean bigFieldSqlFlag = handleClobFiledUpdate(bigSqlMap, serverName_code, serverId);
                ToolUpgradeLogger.info("Oracle环境中merge_modules字段长度超长处理插入结果:" + bigFieldSqlFlag);
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("更新云商店数据抛出异常:" + e.toString());
        } finally {
            ecodeMsgFlag = true;
        }
        long end = (System.currentTimeMillis() - start) / 1000;
        ToolUpgradeLogger.info("云商店数据同步完成，耗时：" + end + "秒");
    }

    /**
     * 组合服务模块查询
     */
    private static MergeModuleManager mmm = new MergeModuleManager();
    /**
     * 专门对外提供的对外服务
     */
    public static List<JSONObject> acquireJsonList = null;
    /**
     * 当前上次查询时间
     */
    private static Long queryTime = 0L;

    /**
     * 获取所有服务的信息
     *
     * @return
     */
    public static synchronized List<JSONObject> acquireAllServiceMsg() {
        // Returns one JSON object per distinct ip-port-serverName with port, installPath, isMerge
        // and, for merged services, a mergeJson array of included module names. Results are cached
        // in acquireJsonList for 20 minutes (1,200,000 ms), measured from queryTime.
        List<UpServerInfo> list = null;
        try {
            list = new UpServerInfoManager().getAllServerInfos();
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("请关注获取所有服务失败，抛出异常，检查 new UpServerInfoManager().getAllServerInfos()");
        }
        ToolUpgradeLogger.info("list.size:" + (null == list ? 0 : list.size()));
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // In a container (dockerEnv "1"), every call runs a websocket check for each listed server
        // whose machine is not the master monitor. This happens before the cache test, so the
        // checks run even when cached data is returned.
        if (null != list && !org.apache.commons.lang3.StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
            for (UpServerInfo serverInfo : list) {
                //更新机器websocket实时信息
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                if (masterMonitor) {
                    continue;
                }
                server.checkWebsocket(MonitorInfo.builder().ip(serverInfo.getMachineInfo().getIp()).build());
            }
        }
        // A cached list newer than 20 minutes is returned as is. For example, a call 5 minutes
        // after the last rebuild does not query again.
        if (null != acquireJsonList && System.currentTimeMillis() < queryTime + 20 * 60 * 1000) {
            //缓存20分钟
            return acquireJsonList;
        }
        // The shared list is replaced by a new empty one before it is filled, and a new queryTime
        // is stored at the end.
        acquireJsonList = new ArrayList<JSONObject>();
        //去重
        Set<String> distinctSet = new HashSet<String>();
        if (null != list && list.size() > 0) {
            for (UpServerInfo info : list) {
                ToolUpgradeLogger.info("servername:" + info.getServerName());
                // Services whose type contains "around" or "_elk", in any case, are dropped before
                // the duplicate check.
                JSONObject acquireJson = new JSONObject();
                //过滤掉around和_elk类型的服务
                if (info.getServerType().toLowerCase().contains("around") || info.getServerType().toLowerCase().contains("_elk")) {
                    continue;
                }
                //ip
                String ip = info.getMachineInfo().getIp();
                acquireJson.put("ip", ip);
                //port
                String port = info.getServerPort();
                acquireJson.put("port", port);
                //serverName
                String serverName = info.getServerName();
                acquireJson.put("serverName", serverName);
                //拼接上述三个，去重使用
                String ipPortName = info.getMachineInfo().getIp() + "-" + info.getServerPort() + "-" + info.getServerName();
                // The key is ip + "-" + port + "-" + serverName. A second server with the same
                // three values is skipped, so only the first one is kept.
                if (null != distinctSet && distinctSet.size() > 0 && distinctSet.contains(ipPortName)) {
                    //如果去重的时候有重复数据，跳过不处理
                    continue;
                } else {
                    //没重复的存入进去
                    distinctSet.add(ipPortName);
                }
                //安装路径
                String installPath = info.getInstallPath();
                acquireJson.put("installPath", installPath);
                //是否合并
                String isMerge = "0";
                Map<String, Object> microMap = null;
                try {
                    // isMerge defaults to "0" and takes the is_merge value of the first
                    // micro-server record found for this name. A lookup exception leaves it at
                    // "0".
                    if (null != MicroServerManager.getInstance().getMicroByNames(serverName) && MicroServerManager.getInstance().getMicroByNames(serverName).size() > 0) {
                        microMap = MicroServerManager.getInstance().getMicroByNames(serverName).get(0);
                    }
                } catch (Exception e) {
                    ToolUpgradeLogger.info("对外接口云商店，查看服务是否组合抛出异常:" + e.toString() + "//服务名：" + serverName);
                }
                if (null != microMap && microMap.size() > 0) {
                    isMerge = microMap.get("is_merge") + "";
                }
                // Only "1" triggers the merge-module lookup. mergeJson is added only when at least
                // one module exists.
                if ("1".equals(isMerge)) {
                    //该服务为组合服务
                    List<MergeModule> mergeModuleList = mmm.queryByServiceName(serverName);
                    if (null != mergeModuleList && mergeModuleList.size() > 0) {
                        JSONArray array = new JSONArray();
                        for (MergeModule module : mergeModuleList) {
                            String single_service_name = module.getServiceInclude();
                            JSONObject mergeJson = new JSONObject();
                            mergeJson.put("serverName", single_service_name);
                            array.add(mergeJson);
                        }
                        acquireJson.put("mergeJson", array);
                    }
                }
                acquireJson.put("isMerge", isMerge);
                acquireJsonList.add(acquireJson);
            }

        }
        // The timestamp is taken after the rebuild, so the 20-minute window counts from when the
        // list was completed.
        queryTime = System.currentTimeMillis();
        return acquireJsonList;
    }

    /**
     * Returns IdGenerator.generate() as a decimal string. The method is synchronized, so callers
     * in this class get their ids one at a time.
     */
    public synchronized static String generateId() {
        return IdGenerator.generate() + "";
    }

    /**
     * ebuilder需要的数据
     */
    private static volatile boolean ebuliderFlag = true;

    /**
     * Name of the ebuilder packing service. ebuilderServiceDataReal resolves it before looking up
     * the target server and running SQL.
     */
    private static String ebuilderName = "ebuilder-packing-service";

    /**
     * Returns false while a previous push is still running. In a container (dockerEnv "1") it
     * returns true without pushing, leaving the work to the non-container side.
     */
    public static synchronized boolean ebuilderServiceData() {
        if (!ebuliderFlag) {
            ToolUpgradeLogger.info("上一次给合同模块吐数据任务尚未完成，暂停本次操作");
            return false;
        }
        if (dockerEnvFlag()) {
            ToolUpgradeLogger.info("合同管理需要的是升级后的服务信息，在容器内无升级信息，不做推送，在容器外推送");
            return true;
        }
        return ebuilderServiceDataReal();
    }

    /**
     * 真实推送的地方
     *
     * @return
     */
    public static synchronized boolean ebuilderServiceDataReal() {
        // Rewrites eb_special_service_kb with one row per micro service in up_microserviceversion:
        // the service name, its highest version and its latest operation_time. It returns false
        // when the target service or the version data is missing.
        try {
            ebuliderFlag = false;
            String insert_sql = " insert into eb_special_service_kb (id,service_name,version_no ,version_update_time) values  ";
            //获取ebuilder服务信息，写数据给eb_special_service_kb表
            String real_security_name = LicenseUtil.getFinalSecurityServiceName(ebuilderName);
            // The target server id is taken from the first ServerInfo found for the resolved
            // ebuilder name.
            List<UpServerInfo> ebuilderServerInfoList = null;
            try {
                ebuilderServerInfoList = new UpServerInfoManager().getServerInfosByServerName(real_security_name);
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("请关注获取所有服务失败，抛出异常，检查 new UpServerInfoManager().getAllServerInfos()");
            }
            if (null == ebuilderServerInfoList || ebuilderServerInfoList.size() < 1) {
                ToolUpgradeLogger.info("获取不到ebuilder-packing-service模块服务信息");
                return false;
            }
            String serverId = ebuilderServerInfoList.get(0).getServerId();
            //查询当前service_name和version_update_time(需要去重)
            Map<String, String> microVersionNameMap = microServerVersionList();
            // With no version history at all, nothing is deleted or inserted.
            if (null == microVersionNameMap || microVersionNameMap.size() < 1) {
                ToolUpgradeLogger.info("up_microserviceversion表获取不到数据");
                return false;
            }
            // Each service's existing rows are deleted and then one row is inserted, so repeated
            // pushes keep one row per service name.
            for (String microName : microVersionNameMap.keySet()) {
                String del_sql = "delete from eb_special_service_kb where service_name ='" + microName + "'";
                //执行删除语句
                handlerExecueSql(real_security_name, serverId, del_sql);
                // The version is recomputed per service with VersionUtil.getMaxVersion over every
                // recorded version. With no records, a fixed message string is used in its place.
                String version = getSingleMaxVersionByServerName(microName);
                String updateTime = microVersionNameMap.get(microName);
                if (null == updateTime || updateTime.length() < 1) {
                    updateTime = "";
                }
                // updateTime comes from microServerVersionList as text. The row id is taken
                // straight from IdGenerator.generate(), without going through generateId.
                String insertSqlNow = insert_sql + "('" + IdGenerator.generate() + "','" + microName + "','" + version + "','" + updateTime + "')";
                //执行入库操作
                handlerExecueSql(real_security_name, serverId, insertSqlNow);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("给合同模块推送数据抛出异常:" + e.toString());
            return false;
        } finally {
            // The busy marker is restored on success, on failure and on the early returns inside
            // the try.
            ebuliderFlag = true;
        }
        return true;
    }

    /**
     * Spring JdbcTemplate looked up once when the class is initialized. The monitor's own
     * up_microserviceversion, cloudup_ecologyuplist, cloud_up_sqlfileloginfo and micro_server
     * queries all use it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 查询各服务及其最近升级时间
     *
     * @return
     */
    private static Map<String, String> microServerVersionList() {
        // Maps each single_service_name to its latest operation_time, grouped per service. It
        // returns null for an empty result or on any query error.
        try {
            String queryName = " select distinct single_service_name,max(operation_time) as updateTime from up_microserviceversion group by single_service_name  ";
            List<Map<String, Object>> listNameMap = jdbcTemplate.queryForList(queryName);
            if (null != listNameMap && listNameMap.size() < 1) {
                return null;
            }
            Map<String, String> micorMap = new HashMap<String, String>();
            for (Map<String, Object> map : listNameMap) {
                // Values become text by string concatenation, so a null updateTime is stored as
                // the text "null".
                String single_service_name = map.get("single_service_name") + "";
                String time = map.get("updateTime") + "";
                micorMap.put(single_service_name, time);
            }
            return micorMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据服务名查询版本，字段返回最大版本号
     *
     * @param serverName
     * @return
     */
    public static String getSingleMaxVersionByServerName(String serverName) {
        // Uses a bound parameter for the service name and returns the largest version according to
        // VersionUtil.getMaxVersion.
        String sql = "select " + "single_service_version" + "   from up_microserviceversion where   single_service_name=?";
        List<String> versionList = jdbcTemplate.queryForList(sql, new Object[]{serverName}, String.class);
        if (versionList.size() == 0) return "没有升级记录";
        String serviceVersion = VersionUtil.getMaxVersion(versionList);
        return serviceVersion;
    }

    /**
     * 是否是容器化环境的
     *
     * @return
     */
    public static boolean dockerEnvFlag() {
        // True only when the SystemSetting dockerEnv value is exactly "1". An empty value, any
        // other value or an exception gives false.
        try {
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            ToolUpgradeLogger.info("判断是否是容器化环境取值:" + dockerEnv);
            if (StringUtils.isEmpty(dockerEnv) || !"1".equals(dockerEnv)) {
                //不是容器化环境
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("判断是否是容器化环境报错:" + e.toString());

        }
        return false;
    }


    /**
     * 将所有服务的nacos数据库配置信息写入数据仓库服务
     *
     * @return
     */
    public static synchronized void AllServerNacosMsgToDataModel() {
        // Busy-guarded entry for the data model push. Inside a container it returns without
        // pushing, because the source data lives outside it.
        String serverName = "weaver-data-model-service";
        if (!dataModeFlag) {
            ToolUpgradeLogger.info("有未完成的数据同步任务，等待完成再调用");
            return;
        }
        //判断是否是容器内环境
        if (dockerEnvFlag()) {
            //容器内不推送
            ToolUpgradeLogger.info("数据仓库需要的信息都在容器外环境，容器内不做推送");
            return;
        } else {
            AllServerNacosMsgToDataModelReal(serverName);
        }
    }

    /**
     * Writes one local_table_message row per distinct micro-service name, holding its database
     * names and the connection settings read through NacosUtil. Existing rows for that service
     * name are deleted first.
     */
    public static synchronized void AllServerNacosMsgToDataModelReal(String serverName) {
        dataModeFlag = false;
        try {
            long start = System.currentTimeMillis();
            String serverId = getServerIdByServerName(serverName);
            // This return is inside the try, so the finally block reopens dataModeFlag.
            if (null == serverId || serverId.length() < 1) {
                ToolUpgradeLogger.info("严重异常，找不到数据仓库" + serverName + "服务对应的ServerInfo");
                return;
            }
            List<ServerRelation> relationList = MicroServerManager.getInstance().getAll();
            //针对该集合进行插入操作
            if (null != relationList && relationList.size() > 0) {
                Set<String> serverKeySet = new HashSet<String>();
                String insertSql = "insert into  local_table_message(id,servers_name,db_name,db_url,db_username,db_password,db_driver,db_type) values ";

                for (ServerRelation info : relationList) {
                    String serverKey = info.getServerName();
                    // Relations can repeat a server name. Only the first relation per name is
                    // written.
                    if (null != serverKeySet && serverKeySet.size() > 0 && serverKeySet.contains(serverKey)) {
                        //已经存储过的，不进行插入
                        continue;
                    } else {
                        serverKeySet.add(serverKey);
                    }
                    String db_name = "";
                    // Several main database names are joined with commas, so ["a","b"] becomes
                    // "a,b". With none, the value is "".
                    if (null != info.getMainDBName() && info.getMainDBName().size() > 0) {
                        db_name = StringUtils.join(info.getMainDBName(), ",");
                    }
                    //通过serverKey在nacos上查询数据库配置
                    Map<String, String> map = getNacosMapByServerName(serverKey);
                    // Services without complete connection settings are logged and skipped. Their
                    // old rows are not deleted.
                    if (null == map || map.size() < 1) {
                        ToolUpgradeLogger.info("严重问题，NacosUtil获取不到该服务配置:" + serverKey);
                    } else {
                        String db_url = map.get("db_url");
                        String db_username = map.get("db_username");
                        String db_password = map.get("db_password");
                        String db_driver = map.get("db_driver");
                        String db_type = map.get("db_type");
                        String id = generateId();
                        //先删除掉之前的这个服务名的记录
                        String deleteRecordSql = " delete from local_table_message where servers_name ='" + serverKey + "'";
                        //最终拼接sql
                        String sqlAdd = insertSql + "(" + id + ",'" + serverKey + "','" + db_name + "','" + db_url + "','" + db_username + "','" + db_password + "','" + db_driver + "','" + db_type + "')";


                        //执行sql操作（删除语句，添加语句）
                        try {
                            // A failed delete is logged and the insert still runs.
                            handlerExecueSql(serverName, serverId, deleteRecordSql);
                        } catch (Exception e) {
                            ToolUpgradeLogger.info("删除语句报错:" + e.toString() + "//sql:" + deleteRecordSql);
                        }
                        // A failed insert skips to the next service without stopping the loop.
                        try {
                            handlerExecueSql(serverName, serverId, sqlAdd);
                        } catch (Exception e) {
                            //不影响后续执行
                            continue;
                        }
                    }
                }
            }
            // Duration is logged in whole seconds from integer division, so 1999 ms shows as 1.
            long end = (System.currentTimeMillis() - start) / 1000;
            ToolUpgradeLogger.info("对数据仓库服务插入数据耗时:" + end + "秒");
        } catch (Exception e) {
            ToolUpgradeLogger.info("数据仓库插入数据报错:" + e.toString());
        } finally {
            //打开锁，方便下一个调用
            dataModeFlag = true;
        }
    }

    /**
     * For the ebuilder form service only: when weaver.shardingspare.enabled is "true", returns the
     * JDBC URL of the configured slave data source. It returns "" otherwise or on error.
     */
    public static String getEBuilderForm() {
        //单独处理ebuilder-form服务的数据库地址问题
        String serverName = "weaver-ebuilder-form-service";
        String finalname = LicenseUtil.getFinalSecurityServiceName(serverName);
        String shardingFlag = NacosUtil.getSingleConfigByServerName(finalname, "weaver.shardingspare.enabled");
        ToolUpgradeLogger.info("weaver.shardingspare.enabled:" + shardingFlag);
        // Only the exact text "true" enables the slave lookup. A missing value or any other value
        // returns "".
        if (null != shardingFlag && shardingFlag.equals("true")) {
            //有主从
            try {
                String slaveNode1 = NacosUtil.getSingleConfigByServerName(finalname, "weaver.sharding.master-slave-rules.masterSlave0.slaveDataSourceNames");
                ToolUpgradeLogger.info("slaveNode1:" + slaveNode1);
                if (null == slaveNode1) {
                    return "";
                }
                // The slave name is placed into the key. For example, slave name s1 reads
                // weaver.datasource.s1.url.
                String db_url = NacosUtil.getSingleConfigByServerName(finalname,"weaver.datasource."+slaveNode1+".url");
                if (null == db_url || db_url.length() <= 0) {
                    return "";
                } else {
                    return db_url;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("对外接口数据仓库获取服务eb地址:" + e.toString());
                return "";
            }
        } else {
            //没有主从
            return "";
        }
    }

    /**
     * 给数据仓库写入数据需要的关键值
     *
     * @param serverName 服务名
     * @return
     */
    public static Map<String, String> getNacosMapByServerName(String serverName) {
        // Collects db_url, db_username, db_password, db_driver and db_type for a service from
        // NacosUtil, trying several config keys in turn. It returns null unless URL, username and
        // driver are all non-empty. Password may be empty.
        String finalname = LicenseUtil.getFinalSecurityServiceName(serverName);

        //driver
        String dbDriver = NacosUtil.getSingleConfigByServerName(finalname, "spring.datasource.driver-class-name");
        // Driver keys are tried in order: spring.datasource.driver-class-name, then
        // spring.datasource.driver, then weaver.datasource.master.driver-class-name.
        if (null == dbDriver || dbDriver.length() < 1) {
            dbDriver = NacosUtil.getSingleConfigByServerName(finalname, "spring.datasource.driver");
        }
        if (null == dbDriver || dbDriver.length() < 1) {
            dbDriver = NacosUtil.getSingleConfigByServerName(finalname, "weaver.datasource.master.driver-class-name");
        }
        //url
        String url = "";
        // The ebuilder form service tries its slave URL first. An empty result falls back to the
        // same spring.datasource.url, then weaver.datasource.master.url chain that other services
        // use.
        if (serverName.equals("weaver-ebuilder-form-service")) {
            url = getEBuilderForm();
            ToolUpgradeLogger.info("对外接口数据仓库，对eb-from做特殊处理获取结果:" + url);
            if (null == url || url.length() < 1) {
                //当前非从库
                url = NacosUtil.getSingleConfigByServerName(finalname, "spring.datasource.url");
                if (null == url || url.length() < 1) {
                    url = NacosUtil.getSingleConfigByServerName(finalname, "weaver.datasource.master.url");
                }
            }
        } else {
            url = NacosUtil.getSingleConfigByServerName(finalname, "spring.datasource.url");
            if (null == url || url.length() < 1) {
                url = NacosUtil.getSingleConfigByServerName(finalname, "weaver.datasource.master.url");
            }
        }
        //username
        String dbUsername = NacosUtil.getSingleConfigByServerName(finalname, "spring.datasource.username");
        if (null == dbUsername || dbUsername.length() < 1) {
            dbUsername = NacosUtil.getSingleConfigByServerName(finalname, "weaver.datasource.master.username");
        }
        //password
        String dbPassword = NacosUtil.getSingleConfigByServerName(finalname, "spring.datasource.password");
        if (null == dbPassword || dbPassword.length() < 1) {
            dbPassword = NacosUtil.getSingleConfigByServerName(finalname, "weaver.datasource.master.password");
        }
        // The password is not part of this check, so a null or empty password still produces a
        // map.
        if (null != url && url.length() >= 1 && null != dbUsername && dbUsername.length() >= 1 && null != dbDriver && dbDriver.length() >= 1) {
            //去掉url中的参数部分
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            Map<String, String> mapRes = new HashMap<String, String>();
            mapRes.put("db_url", url);
            mapRes.put("db_username", dbUsername);
            mapRes.put("db_password", dbPassword);
            mapRes.put("db_driver", dbDriver);
            //添加type转换
            String db_type = APIConstant.parseDbType(dbDriver);
            // db_type is derived from the driver class name by APIConstant.parseDbType.
            mapRes.put("db_type", db_type);
            return mapRes;
        } else {
            ToolUpgradeLogger.info("getNacosMapByServerName--->当前服务" + finalname + "查询不到数据库信息，不做返回" + url + "user:" + dbUsername + "driver:" + dbDriver);
            return null;
        }
    }


    /**
     * 回滚版本的 sql语句
     */
    public static String rookBackQuerySql = "select versionNo from cloudup_ecologyuplist where projectName = (select substr(package_name,1,LOCATE('.',package_name)-1 ) as projectName from micro_server where deleted = 0 and  product_name = ?)";


    /**
     * 根据产品名进行回退版本的操作，删除cloudup_ecologyuplist和cloud_up_sqlfileloginfo表中的对应记录
     * 再把data/Mysql目录下的脚本进行删除
     *
     * @param productName
     * @param roolbackVersion
     * @return
     */
    public String roolBackVersion(String productName, String roolbackVersion) {
        // Removes the version records for a product and the matching SQL script files, returning a
        // status message in every case instead of throwing. The steps run in order: find versions,
        // pick the ones to delete, resolve the server name, delete cloud_up_sqlfileloginfo rows,
        // delete cloudup_ecologyuplist rows, then delete files.
        if (null == productName || productName.length() < 1 || null == roolbackVersion || roolbackVersion.length() < 1) {
            return "回退版本入参不对，请传入正确入参";
        }
        List<String> list = null;

        try {
            // The query maps the product to a projectName, which is the package_name up to its
            // first "." (for example "abc.zip" gives "abc"), and returns the versionNo values for
            // that project.
            list = jdbcTemplate.queryForList(rookBackQuerySql, new Object[]{productName}, String.class);
            if (null == list || list.size() < 1) {
                return "根据传入的productName，在cloudup_ecologyuplist表中找不到版本记录，无法回滚";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "根据传入的prodctName找不到服务，请检查入参是否正确";
        }
        List<String> deleteVersionList = new ArrayList<>();
        try {
            for (String version : list) {
                // A version is chosen for deletion when
                // VersionUtil.compareVersion(roolbackVersion, version) returns a negative value.
                int res = VersionUtil.compareVersion(roolbackVersion, version);
                if (res < 0) {
                    //此时证明要删除的版本
                    ToolUpgradeLogger.info("需要删除的服务版本:" + version);
                    deleteVersionList.add(version);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "获取需要删除的信息异常，请联系管理员";
        }
        if (deleteVersionList.size() < 1) {
            return "获取不到比入参版本小的记录，不进行删除";
        }
        //拿serverName
        String serverName = getServerNameByProductName(productName);
        // The server name is needed for both the server id filter and the script directory path.
        // Without it, nothing is deleted.
        if (null == serverName || serverName.length() < 1) {
            return "根据传入的productName获取不到服务名信息，不进行删除";
        }
        // The IN list is built as "(" + ",'v1'" + ",'v2'".
        String ecologyuplist_delete_con = "(";
        for (String versionNo : deleteVersionList) {
            ecologyuplist_delete_con += ",'" + versionNo + "'";
        }
        // Removing the first comma and closing the bracket turns "(,'v1','v2'" into "('v1','v2')".
        ecologyuplist_delete_con = ecologyuplist_delete_con.replaceFirst(",", "") + ")";
        // The product name stays a bound parameter, while the version list is placed into the
        // text.
        String sqlDeleteUplist = " delete from cloudup_ecologyuplist where  projectName = (select substr(package_name,1,LOCATE('.',package_name)-1 ) as projectName from micro_server where deleted = 0 and  product_name = ?) and versionNo in " + ecologyuplist_delete_con;

        //准备两个删除的条件 1，serverId  2，版本号
        List<UpServerInfo> infoList = null;
        try {
            infoList = new UpServerInfoManager().getServerInfosByServerName(serverName);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("请关注获取所有服务失败，抛出异常，检查 new UpServerInfoManager().getAllServerInfos()");
        }

        //serverIdCon
        String serverIdCon = "(";
        // Only server ids longer than one character are added. With none, the list becomes "()".
        if (null != infoList && infoList.size() > 0) {
            for (UpServerInfo info : infoList) {
                String serverId = info.getServerId();
                if (null != serverId && serverId.length() > 1) {
                    serverIdCon += ",'" + serverId + "'";
                }
            }
        }
        // The same first-comma removal as for the version list. When no id was added there is no
        // comma, and the text stays "()".
        serverIdCon = serverIdCon.replaceFirst(",", "") + ")";

        ToolUpgradeLogger.info("删除条件：" + serverIdCon);
        try {
            // Script log rows are removed per version by substring match on sqlfilename, for
            // example LIKE '%5625%', limited to this service's server ids.
            for (String version : deleteVersionList) {
                String deleteSql = "delete from cloud_up_sqlfileloginfo where server_Id in " + serverIdCon + " and sqlfilename like  '%" + version + "%'";
                ToolUpgradeLogger.info("删除cloud_up_sqlfileloginfo表中的脚本信息sql:" + deleteSql);
                //执行sql
                jdbcTemplate.execute(deleteSql);
            }
            ToolUpgradeLogger.info("开始删除uplist中信息:" + sqlDeleteUplist);
            // The version list rows go only after all script log deletes have run without an
            // exception.
            jdbcTemplate.update(sqlDeleteUplist, productName);
            boolean deleteFlag = true;
            // File deletion is tried for every version even after one fails, and any failure
            // changes only the returned message.
            for (String version : deleteVersionList) {
                //删除路径
                //  /opt/e-monitor/cloudversionupgrade/sqlexecute/ecology/weaver-driver-server/data/Mysql
                if (!deleteVersionNumer(version, serverName)) {
                    deleteFlag = false;
                    ToolUpgradeLogger.info("删除data/目录下的这个" + version + "文件失败，请联系管理员");
                }
            }
            // By this point the database rows are already gone. A false deleteFlag only reports
            // that the file step failed.
            if (deleteFlag) {
                return "回滚版本完成";
            }else{
                return "删除data/目录下的脚本信息失败，请联系管理员";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "回退版本过程报错，请联系管理员";
        }
    }


    /**
     * 根据productName取服务名的方法
     *
     * @param productName
     * @return 服务名
     */
    public String getServerNameByProductName(String productName) {
        //开始进行查询操作
        String sql = "select server_name,package_name from micro_server where product_name=? ";
        // Returns server_name from the first micro_server row with this product_name. It returns
        // null for no rows or on a query error.
        try {
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, productName);
            if (null == packageNameList || packageNameList.size() <= 0) {
                return null;
            } else {
                //有数据，取第一条
                Map<String, Object> mapMicro = packageNameList.get(0);
                // Only the first row is used when several share the product name.
                if (null == mapMicro || mapMicro.size() <= 0) {
                    return null;
                } else {
                    String server_name = mapMicro.get("server_name") + "";
                    ToolUpgradeLogger.info("---通过服务名获取包名，服务名:" + server_name + "///包名为:" + productName);
                    if (null == server_name || server_name.length() <= 0) {
                        return null;
                    } else {
                        return server_name;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("--通过productName获取服务名失败");
            return null;
        }
    }


    /**
     * Root folder for the per-service script directories. deleteVersionNumer appends the service
     * name plus data and Mysql to it.
     */
    private static String prefixPath = "/opt/e-monitor/cloudversionupgrade/sqlexecute/ecology";

    /**
     * 删除/opt/e-monitor/cloudversionupgrade/sqlexecute/ecology/{服务名}/data/Mysql下各目录中
     * 包含该版本号的文件
     *
     * @param version
     */
    public static boolean deleteVersionNumer(String version, String serverName) {
        // Deletes the script files for one version from each direct subfolder of the service's
        // data/Mysql folder. Files directly in Mysql and deeper folders are not touched.
        try {
            String parentPath = prefixPath + File.separator + serverName + File.separator + "data" + File.separator + "Mysql";
            File parentFile = new File(parentPath);
            if (parentFile.exists() && parentFile.isDirectory()) {
                File[] files = parentFile.listFiles();
                if (null != files && files.length > 0) {
                    //判断是文件还是文件夹
                    for (File file : files) {
                        // Only subfolders are scanned. Each behaves like removing files that match
                        // *version* inside it.
                        if (file.isDirectory()) {
                            //如果是文件夹的话，删除其中文件名包含版本号的文件
                            //相当于 rm -f /01/02/*5625*
                            ToolUpgradeLogger.info("开始删除" + file.getAbsolutePath() + "下包含" + version + "的文件");
                            File[] versionFiles = file.listFiles();
                            if (null != versionFiles) {
                                for (File versionFile : versionFiles) {
                                    String name = versionFile.getName();
                                    // A file is deleted only when it is not a folder, its name
                                    // does not start with ".", and its name contains the version
                                    // text.
                                    if (!versionFile.isDirectory() && !name.startsWith(".") && name.contains(version)) {
                                        versionFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The return value of File.delete() is not checked, so true means no exception was
            // thrown, not that every file was removed. A missing folder also returns true.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info(e.toString());
            ToolUpgradeLogger.info("删除data/下的版本文件失败，请联系管理员");
            return false;
        }
    }

}
