/*
 * Builds the map of IM service settings for one install task from the task's server rows, the
 * external server records, the install config file and per-machine config files. setImConfig is
 * the entry point: it loads the task's weaver-im rows and runs the setters in a fixed order, each
 * writing keys into one shared HashMap that it then returns. Ports picked through getImPort are
 * kept distinct within one call by a shared used-port list, and a changed API port is written back
 * to the weaver-im rows. The install path worked out midway is passed to the database step, which
 * builds the native library path from it.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * @description: 修改properties和yml文件的抽象类
 */
public abstract class AbstractFileService extends AbstractNacosService {

    /**
     * Overrides the parent's Nacos update with an immediate return, so calling it on this type
     * writes nothing.
     */
    @Override
    public void updateNacos(String newFileName, Properties change, Properties properties) throws IOException {
        return;
    }


    /**
     * The order of steps matters: setJdkAndInstallPath must run before initDriver because its
     * return value is the base of DBPROXYLDLIBRARYPATH. A later setter can overwrite a key set by
     * an earlier one.
     */
    public Map<String, Object> setImConfig(String taskId, String configPath, String path) {

        // These rows feed both setLevelDB, which reads only the first, and setIMPort, which
        // collects every row's ip. An empty list makes setLevelDB throw on get(0).
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);

        Map<String, Object> propMap = new HashMap<>();
        // Passed the same task id as the other setters so that each of them reads the rows of this
        // install.
        setLevelDB(maps, propMap, taskId);
        // 设置私聊端口、组聊端口
        setIMPort(configPath, maps, propMap, taskId);
        // 设置安装路径
        String installPath = setJdkAndInstallPath(taskId, propMap, path);
        // 设置mq
        setRabbit(propMap);
        // 设置Redis
        setRedis(propMap);
        // 设置数据库
        initDriver(taskId, propMap, installPath);
        // 设置mongodb
        initIMMongo(taskId, propMap);
        // 设置微应用拼接host
        setIMHost(taskId, propMap);
        return propMap;
    }

    /**
     * Picks one host for all four leveldb master IP keys. The first weaver-im row's ip is used
     * when no separate leveldb row exists; otherwise the ip of the machine that leveldb was
     * installed on is used. A container install overrides both.
     */
    protected void setLevelDB(List<Map<String, Object>> maps, Map<String, Object> propMap, String taskId) {
        Map<String, Object> map = maps.get(0);
        String ip = "";
        // A non-empty result means leveldb has its own install record for this task.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-im-leveldb");
        if (ObjectUtils.isEmpty(mapList)) {
            ip = (String) map.get("ip");
        } else {
            // 如果有leveldb，从leveldb的安装数据获取其ip
            String machineId = (String) mapList.get(0).get("machine_id");
            // If no machine matches the id, ip stays empty and the four keys are written as empty
            // strings.
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isNotEmpty(machineInfoById)) {
                ip = machineInfoById.getIp();
            }
        }
        // 如果是容器的，固定写ip为weaver-im-0.weaver-im
        if (isContainer(taskId)) {
            // A container install always uses this fixed host name, whatever was found above.
            ip = "weaver-im-0.weaver-im";
        }
        propMap.put("WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP", ip);
        propMap.put("WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP", ip);
        propMap.put("WEAVER_IM_LEVELDB_GROUP1_MASTER_IP", ip);
        propMap.put("WEAVER_IM_LEVELDB_GROUP2_MASTER_IP", ip);
    }

    /**
     * 获取外部Redis信息
     *
     * @param propMap
     */
    protected void setRedis(Map<String, Object> propMap) {
        // Only the first redis record is used. If there is none, no redis keys are set at all.
        List<Map<String, Object>> redisMaps = AroundServerManager.getInstance().queryByType("redis");
        // Read before the null check because it is needed only for the multi-node type choice
        // below.
        String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");

        if (ObjectUtils.isNotEmpty(redisMaps)) {
            Map<String, Object> redisMap = redisMaps.get(0);
            String redisIps = (String) redisMap.get("ip");
            String[] split = redisIps.split(",");
            String redisPort = (String) redisMap.get("port");
            String password = (String) redisMap.get("password");
            // A blank password falls back to a fixed default. Every password is then wrapped in
            // single quotes before it is stored.
            if (StringUtils.isBlank(password)) {
                password = "weaver";
            }
            propMap.put("WEAVER_DBPROXY_REDIS_IP", getIpAndPort(redisPort, Arrays.asList(split)));
            propMap.put("WEAVER_DBPROXY_REDIS_PWD", "'" + password + "'");
            propMap.put("WEAVER_STATE_REDIS_ADDR", getIpAndPort(redisPort, Arrays.asList(split)));
            propMap.put("WEAVER_STATE_REDIS_PWD", "'" + password + "'");
            propMap.put("WEAVER_HOOK_REDIS_ADDR", getIpAndPort(redisPort, Arrays.asList(split)));
            propMap.put("WEAVER_HOOK_REDIS_PWD", "'" + password + "'");

            // 单节点为1，多节点时容器环境为2（哨兵），否则为0
            String redistype = "1";
            // One host gives type 1. Several hosts give type 2 plus a sentinel master name when
            // aroundContainer is "1", or type 0 otherwise. An initial value of "1" covers the case
            // where no branch matches.
            if (split.length == 1) {
                redistype = "1";
            } else if (split.length > 1) {
                if ("1".equals(aroundContainer)) {
                    redistype = "2";
                    propMap.put("weaver.dbproxy.redis.senmaster", "mymaster");
                    propMap.put("weaver.state.redis.senmaster", "mymaster");
                } else {
                    redistype = "0";
                }
            }

            propMap.put("weaver.dbproxy.redis.type", redistype);
            propMap.put("weaver.state.redis.type", redistype);
        }
    }

    /**
     * 获取外部MQ信息
     *
     * @param propMap
     */
    protected void setRabbit(Map<String, Object> propMap) {
        // Only the first rabbitmq record is used. With no record, none of the four MQ keys are
        // set.
        List<Map<String, Object>> rabbitMaps = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (ObjectUtils.isNotEmpty(rabbitMaps)) {
            Map<String, Object> map = rabbitMaps.get(0);
            String rabbitIp = (String) map.get("ip");
            String rabbitPort = (String) map.get("port");
            propMap.put("RABBITMQHOST", rabbitIp);
            propMap.put("RABBITMPORT", rabbitPort);
            String username = (String) map.get("username");
            String password = (String) map.get("password");
            // If either credential is blank, both are replaced by fixed defaults, so a lone
            // username is never paired with a default password.
            if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
                username = "admin";
                password = "admin";
            }
            propMap.put("RABBITMQUSER", username);
            propMap.put("RABBITMQPWD", "'" + password + "'");
        }
    }

    /**
     * Assigns a port to every WEAVER_IM_*PORT key found in the config file at configPath.
     * usedPorts lives for one call, so each port picked by getImPort is unique among the keys
     * handled so far, and which key gets a bumped port depends on the order the map yields its
     * keys.
     */
    protected void setIMPort(String configPath,
                             List<Map<String, Object>> maps, Map<String, Object> propMap, String taskId) {
        // 用于存储ip
        List<String> ips = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            ips.add((String) map.get("ip"));
        }

        // The regex is matched against the property keys, so the MongoDB port is also caught and
        // must be skipped below.
        Map<String, Object> portMap = PropUtil.getPropertiesByRegex(configPath, "WEAVER_IM_.*PORT");
        // 用于存储已有的端口号
        List<String> usedPorts = new ArrayList<>();
        for (Map.Entry<String, Object> portEntry : portMap.entrySet()) {
            String key = portEntry.getKey();
            if ("WEAVER_IM_MONGODB_PORT".equals(key)) {
                continue;
            }
            //如果im-leveldb是单独安装的，leveldb相关端口从leveldb安装目录的imConfig.txt中读取
            if (ServiceUtil.levelDBIsalone(taskId) && !configPath.contains("weaver-im-leveldb-install") && key.startsWith("WEAVER_IM_LEVELDB_")) {
                // When leveldb has no install rows, the key falls through to the normal port
                // assignment below instead of being read from the leveldb config.
                List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im-leveldb", taskId);
                if (ObjectUtils.isNotEmpty(leveldbMaps)) {
                    Map<String, Object> map = leveldbMaps.get(0);
                    String machineId = (String) map.get("machineId");
                    String installPath = (String) map.get("installPath");
                    // The leveldb config lives beside the install root. For example installPath
                    // "/opt/e10/weaver-im/weaver-im-leveldb" gives "/opt/e10/config/imConfig.txt"
                    // on Linux.
                    String filePath = installPath.replace("/weaver-im/weaver-im-leveldb", "") + File.separator + "config" + File.separator + "imConfig.txt";
                    // The file is read locally when the leveldb machine is the master monitor, and
                    // read on the remote host by its ip otherwise.
                    boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                    String leveldbPort = "";
                    if (masterMonitor) {
                        leveldbPort = PropUtil.getProperties(filePath, key);
                    } else {
                        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                        leveldbPort = RemoteFileUtil.getPropValue(filePath, key, machineInfoById.getIp());
                    }
                    LogUtil.writeLog("im-relplace", "", "读取leveldb的配置，path=" + filePath + "，key=" + key + ",value=" + leveldbPort);
                    // A blank value leaves the key unset, but the key is still skipped, so leveldb
                    // ports never enter usedPorts.
                    if (StringUtils.isNotBlank(leveldbPort)) {
                        propMap.put(key, leveldbPort);
                    }
                    continue;
                }
            }
            try {
                // Any failure from here on, such as a non-numeric value reaching Integer.parseInt,
                // is logged and only that key is skipped.
                String value = (String) portEntry.getValue();

                // 端口值为0则直接跳过
                if ("0".equals(value)) {
                    // A value of "0" leaves the key out of propMap and does not reserve a port.
                    continue;
                }
                String appPort = "";
                // The API HTTP port starts from the weaver-im row's serverPort instead of the file
                // value. If the final port differs from it, every weaver-im row of the task is
                // updated so the database matches the config.
                if ("WEAVER_IM_API1_HTTPPORT".equals(key)) {
                    // 获取im服务器的端口
                    List<Map<String, Object>> mapList = MicroServerManager.getInstance()
                            .queryByServerNameAndTid("weaver-im", taskId);

                    if (ObjectUtils.isNotEmpty(mapList)) {
                        // Only the first row's serverPort is used as the starting value, even
                        // though every row is updated.
                        appPort = (String) mapList.get(0).get("serverPort");
                        // 端口已被使用时改变端口的值，默认端口号+1
                        value = appPort;
                        // getImPort adds the chosen port to usedPorts, so later keys avoid it.
                        Integer samePort = getImPort(value, usedPorts, ips);
                        // 更新端口号
                        propMap.put(key, samePort);
                        // The new port is compared as text because serverPort is stored as a
                        // String and samePort is an Integer.
                        if (!appPort.equals(String.valueOf(samePort))) {
                            for (Map<String, Object> map : mapList) {
                                String id = (String) map.get("id");
                                // 更新到数据库
                                MicroServerManager.getInstance().updatePortById(samePort, id);
                            }
                        }
                    }
                    // Skips the generic assignment below, including when no weaver-im rows exist,
                    // in which case this key is not set.
                    continue;
                }

                // 其余端口
                Integer samePort = getImPort(value, usedPorts, ips);
                // 更新端口号
                propMap.put(key, samePort);

            } catch (Exception e) {
                // Catches the errors of both the API port path and the generic path.
                LogUtil.writeErrorLog("IM配置文件获取端口号失败，key=" + key, e);
            }
        }
    }


    /**
     * Finds the first free port by recursion. A port already in usedPorts is increased by one and
     * tried again. Otherwise getSamePort maps it using the IP list, and that result is checked the
     * same way. For example, with usedPorts ["8080"] and port "8080", the next try is 8081; if
     * getSamePort returns 8081 and it is free, 8081 is recorded and returned.
     */
    private Integer getImPort(String port, List<String> usedPorts, List<String> ips) {
        // 如果端口被使用，直接端口值+1
        if (usedPorts.contains(String.valueOf(port))) {
            // Converts to a String again because the recursion and usedPorts both work on text.
            port = Integer.parseInt(port) + 1 + "";
            return getImPort(port, usedPorts, ips);
        }
        // 几个端口中的最小值
        Integer samePort = getSamePort(Integer.parseInt(port), ips);
        // 这个最小值判断是否被使用
        if (usedPorts.contains(String.valueOf(samePort))) {
            // The mapped value is bumped and re-run through the whole check, so it is passed
            // through getSamePort again.
            samePort++;
            return getImPort(String.valueOf(samePort), usedPorts, ips);
        }
        // 如果没有被使用过，则加入，且返回该端口值
        usedPorts.add(String.valueOf(samePort));
        // Recording the port before returning is what keeps later keys from reusing it.
        return samePort;
    }

    /**
     * 设置安装路径、日志路径和leveldb路径
     *
     * @param taskId
     */
    protected String setJdkAndInstallPath(String taskId, Map<String, Object> propMap, String path) {
        new InstallBaseService();
        // Returns the IM install path with forward slashes and single slashes, and fills the
        // install, log and leveldb path keys from it.
        String installPath = "";
        // A caller path is used only when it contains "weaver-im". Otherwise the configured E10
        // install path plus "weaver-im" is used and saved back to the weaver-im rows.
        if (StringUtils.isNotBlank(path) && (path.contains("weaver-im") || path.contains("weaver-im-leveldb"))) {
            installPath = path;
        } else {
            installPath = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
            installPath = installPath + File.separator + "weaver-im";
            // Saved with forward slashes so that later reads of the row do not depend on the
            // platform separator.
            MicroServerManager.getInstance().updateInstallPath(installPath.replace("\\", "/"), "weaver-im", taskId);
        }
        //获取leveldb的安装路径
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im-leveldb", taskId);
        String leveldbPath = "";
        if (ObjectUtils.isNotEmpty(maps)) {
            // The leveldb path is built before the "weaver-im" suffix is added below, so it uses
            // the unsuffixed install path when leveldb has no row of its own.
            leveldbPath = ((String) maps.get(0).get("installPath") + File.separator + "db" + File.separator + "leveldb").replace("\\", "/");
        } else {
            leveldbPath = (installPath + File.separator + "db" + File.separator + "leveldb").replace("\\", "/");
        }
        // 安装路径不以weaver-im或weaver-im-leveldb结尾时补上weaver-im
        if (!(installPath.endsWith("weaver-im") || installPath.endsWith("weaver-im" + File.separator) || installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator))) {
            // For example "/opt/e10" becomes "/opt/e10/weaver-im". A path already ending in
            // weaver-im or weaver-im-leveldb, with or without a trailing separator, is left as it
            // is.
            installPath = installPath + File.separator + "weaver-im";
        }
        // IM安装路径
        propMap.put("WEAVER_IM_INSTALL", installPath.replace("\\", "/").replace("//", "/"));
        //im日志路径
        propMap.put("WEAVER_IM_LOG", (installPath + File.separator + "log").replace("\\", "/").replace("//", "/"));
        // leveldb安装路径
        propMap.put("WEAVER_IM_LEVELDB_PATH", leveldbPath.replace("//", "/").replace("weaver-im/weaver-im-leveldb/", ""));
        // The same normalisation as WEAVER_IM_INSTALL, so the caller gets the value that was
        // stored.
        return installPath.replace("\\", "/").replace("//", "/");
    }


    /**
     * 设置数据库属性
     */
    protected void initDriver(String taskId, Map<String, Object> propMap, String installPath) {
        // Copies the IM database fields under the config keys. A field missing from the map is
        // stored as null.
        Map<String, Object> imDbInfo = DBUtil.getIMDbInfo(taskId);
        propMap.put("WEAVER_IM_DRIVER_SQLNAME", imDbInfo.get("sqlName"));
        propMap.put("WEAVER_IM_DRIVER_URL", imDbInfo.get("url"));
        propMap.put("WEAVER_IM_DRIVER_USER", imDbInfo.get("user"));
        propMap.put("WEAVER_IM_DRIVER_PWD", imDbInfo.get("pwd"));

        propMap.put("WEAVER_IM_MYSQLDBNAME", imDbInfo.get("dbIm"));
        propMap.put("WEAVER_IM_DBETEAMS", imDbInfo.get("dbEteams"));
        propMap.put("WEAVER_IM_DRIVER_IP", imDbInfo.get("dbIp"));
        propMap.put("WEAVER_IM_DRIVER_PORT", imDbInfo.get("port"));
        propMap.put("WEAVER_IM_DRIVER_NAME", imDbInfo.get("driverName"));
        // 神通或达梦数据库时属性值为1，否则为0
        String secret = "";
        String dbType = (String) imDbInfo.get("dbType");
        // ST and DM database types set the secret flag to "1". Any other type, including null,
        // sets "0".
        if (DBTypeEnum.ST.orgindbType().equals(dbType) || DBTypeEnum.DM.orgindbType().equals(dbType)) {
            secret = "1";
        } else {
            secret = "0";
        }
        propMap.put("WEAVER_IM_DRIVER_SECRET", secret);


        // 添加服务启动依赖的so文件路径
        String libPath = "%s/bin/oracle/centos/instantclient_19_15:%s/bin/aci";
        // Both library directories are placed under installPath and joined with a colon. Windows
        // swaps in a different client directory.
        if (isWindows()) {
            libPath = libPath.replace("oracle/centos/instantclient_19_15", "oracle/windows/instantclient_21_9");
        }
        // Replacing "/" with the separator and then "\" with "/" gives forward slashes on both
        // platforms. For example installPath "/opt/e10/weaver-im" gives
        // "/opt/e10/weaver-im/bin/oracle/centos/instantclient_19_15:/opt/e10/weaver-im/bin/aci".
        propMap.put("DBPROXYLDLIBRARYPATH", String.format(libPath.replace("/", File.separator).replace("\\", "/"), installPath, installPath));
    }


    /**
     * 保存mongodb的配置
     *
     * @param taskId
     */
    public void initIMMongo(String taskId, Map<String, Object> propMap) {
        // An add-on install takes its settings from the last successful task. The replaced id is
        // then used by getMongodbAddrs.
        if (isAdd(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        // 默认值
        propMap.put("WEAVER_IM_MONOGDB_USESQL", 0);

        List<Map<String, Object>> mongoResult = AroundServerManager.getInstance().queryByType("mongodb");
        // The USESQL default is always set, but the connection keys are set only when a mongodb
        // record exists. ip and port come from the first record, while ADDRS may list every node.
        if (null != mongoResult && mongoResult.size() != 0) {
            String mongoIp = (String) mongoResult.get(0).get("ip");
            String mongoPort = (String) mongoResult.get(0).get("port");
            propMap.put("WEAVER_IM_MONGODB_IP", mongoIp);
            propMap.put("WEAVER_IM_MONGODB_ADDRS", getMongodbAddrs(taskId));
            propMap.put("WEAVER_IM_MONGODB_PORT", mongoPort);
            propMap.put("WEAVER_IM_MONGODB_USER", "imserver");
            // The user name is fixed, and the password comes from the parent's lookup by service
            // type.
            propMap.put("WEAVER_IM_MONGODB_PWD", getPassWordByType("mongodb"));
        }
    }

    /**
     * 根据taskId获取mongodb的地址，格式为ip:port，多个以逗号分隔
     *
     * @return
     */
    public String getMongodbAddrs(String taskId) {
        //判断该服务是否外部安装
        if (isServerHadInstall("mongodb")) {
            // An externally installed mongodb is read from the around-server rows of this task.
            // Its comma-separated ips share one port, so "a,b" with port "27017" gives
            // "a:27017,b:27017".
            String msg = "mongodb选择了外部安装，从around_server获取其信息";
            writeLog(msg);
            // An empty result is logged and returns "", so the caller stores an empty address
            // list.
            List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "mongodb");
            if (ObjectUtils.isEmpty(serviceByTid)) {
                writeLog("around_server中没有获取到mongodb的相关信息，taskId=" + taskId);
                return "";
            }
            Map<String, Object> map = serviceByTid.get(0);
            String ip = (String) map.get("ip");
            String port = (String) map.get("port");
            // split always yields at least one element, so a non-empty ip string always gives at
            // least one address.
            String[] split = ip.split(",");
            List<String> addrs = new ArrayList<>();
            for (String s : split) {
                addrs.add(s + ":" + port);
            }
            //返回mongodb的地址
            if (ObjectUtils.isNotEmpty(addrs)) {
                return String.join(",", addrs);
            } else {
                return "";
            }
        } else {
            // 根据taskId查询接口提供的mongodb
            List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("mongodb", taskId);

            // Without rows the method logs and returns "".
            if (ObjectUtils.isEmpty(mapList)) {
                writeLog("没有获取到mongodb的相关信息，taskId=" + taskId);
                return "";
            }
            List<String> addrs = new ArrayList<>();
            // Each row keeps its own serverPort, so nodes on different ports are listed as they
            // are.
            for (Map<String, Object> map : mapList) {
                String ip = (String) map.get("ip");
                String serverPort = (String) map.get("serverPort");
                addrs.add(ip + ":" + serverPort);
            }
            //返回mongodb的地址
            if (ObjectUtils.isNotEmpty(addrs)) {
                return String.join(",", addrs);
            } else {
                return "";
            }
        }
    }

    /**
     * HTTP_INTERNAL_ENV、HTTPS_WEAPP_ENV的拼接逻辑
     *
     * @param taskId
     */
    public void setIMHost(String taskId, Map<String, Object> propMap) {
        //判断是否安装了外部nginx
        List<Map<String, Object>> nginxMaps = AroundServerManager.getInstance().queryByType("nginx");
        // With an external nginx, both hosts point at the first nginx record. Without one, both
        // use the first E10 row's ip and server_port.
        if (null != nginxMaps && nginxMaps.size() != 0) {
            Map<String, Object> map = nginxMaps.get(0);
            String nginxIp = (String) map.get("ip");
            // 如果是windows安装，从around_server里读取端口
            String port = "";
            // On Windows the IM port is the nginx record's port. Elsewhere it is IM_SERVER_PORT
            // from the nginx playbook, or 10484 when that file is absent.
            if (isWindows()) {
                port = (String) map.get("port");
            } else {
                //从ansible-nginx/nginx.yml读取IM_SERVER_PORT，文件不存在时默认10484
                String path = InstallConstant.PACKAGE_PATH + "ansible-" + "nginx" + File.separator + "nginx" + ".yml";
                File file = new File(path);
                // If the file exists but lacks IM_SERVER_PORT, whatever PropUtil returns is used
                // as the port.
                if (file.exists()) {
                    port = PropUtil.getProperties(path, "IM_SERVER_PORT");
                } else {
                    port = "10484";
                }
            }
            //拼接IM服务地址，端口为80时省略端口
            String imServerUrl = "";
            if ("80".equals(port)) {
                imServerUrl = "http://" + nginxIp;
            } else {
                imServerUrl = "http://" + nginxIp + ":" + port;
            }
            //设置微应用、聊天、接口拼接的host
            propMap.put("HTTP_INTERNAL_ENV", imServerUrl);

            // The web host always uses the nginx record's own port, even when the IM port above
            // came from the yml file.
            String frontPort = (String) map.get("port");
            String webHost = "";
            //端口为80时省略端口
            if ("80".equals(frontPort)) {
                webHost = "http://" + nginxIp;
            } else {
                // Single quotes are stripped from the port here, but not from the IM port above.
                webHost = "http://" + nginxIp + ":" + frontPort.replace("'", "");
            }
            propMap.put("HTTPS_WEAPP_ENV", webHost);
        } else {
            // 追加安装时根据上一个成功的taskId获取需要的配置
            if (isAdd(taskId)) {
                // An add-on install reads the E10 row of the last successful task.
                taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            }
            // 没有外部的nginx服务，则直接用配置的接口的ip和serverPort
            List<Map<String, Object>> maps = MicroServerManager.getInstance()
                    .queryByTaskIdAndServerName(taskId, "E10");
            // With no E10 row, neither host key is set.
            if (null == maps || maps.size() == 0) {
                return;
            } else {
                //ip:serverPort
                Map<String, Object> map = maps.get(0);
                String ip = (String) map.get("ip");
                // This query's rows use the key "server_port", not the "serverPort" key read from
                // the other queries.
                String serverPort = (String) map.get("server_port");
                propMap.put("HTTP_INTERNAL_ENV", "http://" + ip + ":" + serverPort);
                propMap.put("HTTPS_WEAPP_ENV", "http://" + ip + ":" + serverPort);
            }
        }
    }

    /**
     * 返回形式为("ip1:port" "ip2:port")，port为空时不拼接端口
     *
     * @param port
     * @param ips
     * @return
     */
    public String getIMHost(String port, List<String> ips) {
        // Formats hosts as a space-separated, quoted list in parentheses. Port "9081" with ips [a,
        // b] gives ("a:9081" "b:9081"), an empty or null port gives ("a" "b"), and an empty list
        // gives ().
        StringBuilder hostIps = new StringBuilder();
        hostIps.append("(");
        for (int i =0;i<ips.size();i++) {
            String host = ips.get(i);
            // The port check is done for each host, so either every entry has a port or none has.
            if (StringUtils.isNotEmpty(port)) {
                host += ":" + port;
            }
            hostIps.append("\"").append(host).append("\"");
            // A space is added between entries only, never after the last one.
            if(i!=ips.size()-1){
                hostIps.append(" ");
            }
        }
        hostIps.append(")");
        return hostIps.toString();
    }


    /**
     * Appends the same port to each ip and joins the results with commas. Port "6379" with [a, b]
     * gives "a:6379,b:6379", and an empty list gives "".
     */
    public String getIpAndPort(String port, List<String> ips) {
        List<String> host = new ArrayList<>();
        for (String ip : ips) {
            // No check is made on port, so a null port produces "ip:null".
            ip += ":" + port;
            host.add(ip);
        }
        // Returns each ip with the port added, in the same order as the input list.
        return String.join(",", host);
    }

}
