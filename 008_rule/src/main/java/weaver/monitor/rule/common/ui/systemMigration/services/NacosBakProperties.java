/*
 * Moves a migrated deployment's configuration onto new addresses: it rewrites backed-up Nacos
 * property files under the migration folder, then either pushes them to Nacos or copies them into
 * each service's config folder, and it edits startup files for new RPC and shutdown ports. Backups
 * live in ZipFolderService.MIGRATION_DIR/<migration uuid>/nacosData, or in nacosData_<server name>
 * for each service other than E10 in stand-alone installs. Most edits go through replaceFileStr, a
 * literal whole-file text swap, or through PropUtil key reads and writes, and each step re-reads
 * the file so it sees earlier edits. Services on the machine whose id equals a fixed id literal
 * are edited through the local file system; others go through an agent over HTTP. New addresses
 * come from around-server rows and server-registry lookups, the latter cached in
 * fixMissConfigKeyMap.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.entity.NacosMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.NacosMapper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class NacosBakProperties {

    /**
     * Instance mapper used only by handlerNacosMessage to list migrated servers;
     * updateConnectionDb calls the static method on the class instead.
     */
    private static MigrationServerMpper migrationServerMpper = new MigrationServerMpper();
    /**
     * Shared mapper for the nacos_message rows and for the previous nginx address that both
     * property rewriters read through getLastNginxUrl.
     */
    private static NacosMapper mapper = new NacosMapper();

    /**
     * Deletes the rows that handlerNacosMessage inserted, by delegating to the mapper.
     */
    public static void clearNacosMessage(){
        mapper.destoryNacosMessage();
    }

    /**
     * 更新connection_db表中配置的数据库地址信息
     *
     * @param dbIpMsg  新数据库地址
     * @param sourceIp 原数据库地址
     */
    public static void updateConnectionDb(String dbIpMsg, String sourceIp) {
        if (dbIpMsg.contains(":")) {
            dbIpMsg = dbIpMsg.substring(0, dbIpMsg.indexOf(":"));
        }
        if (sourceIp.contains(":")) {
            sourceIp = sourceIp.substring(0, sourceIp.indexOf(":"));
        }
        SystemMigrationLogger.info("更新connection_db表中的targetIp信息" + dbIpMsg + "///sourceIp:" + sourceIp);
        // The mapper takes the new host first and the old host second, matching this method's own
        // order; callers pass (target, source).
        MigrationServerMpper.updateConnectionDb(dbIpMsg, sourceIp);
    }

    /**
     * 更改weaver-im 的数据库地址信息
     *
     * @param sourceIp 原数据库地址
     * @param targetIp 新数据库地址
     */
    public static boolean handlerWeaverImDbMsg(String sourceIp, String targetIp) {

        String lastPort = "";
        String nowPort = "";
        if (sourceIp.contains(":") && sourceIp.split(":").length > 1) {
            lastPort = sourceIp.split(":")[1];
        }

        if (targetIp.contains(":") && targetIp.split(":").length > 1) {
            nowPort = targetIp.split(":")[1];
        }
        boolean protFlag = false;
        if (lastPort.length() > 1 && nowPort.length() > 1 && !lastPort.equals(nowPort)) {
            protFlag = true;
        }

        // The hosts are trimmed only after both ports were read, since splitting first would lose
        // them.
        if (sourceIp.contains(":")) {
            sourceIp = sourceIp.split(":")[0];
        }
        if (targetIp.contains(":")) {
            targetIp = targetIp.split(":")[0];
        }

        SystemMigrationLogger.info("处理weaver-im的数据库连接信息问题--->handlerWeaverImDbMsg" + sourceIp + "///" + targetIp);

        // Every registered weaver-im instance is handled; with none, the method returns false and
        // nothing is changed.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("weaver-im获取不到,不进行数据库信息修改替换操作**************************");
            return false;
        }

        for (ServerInfo info : infoList) {
            String weaverImPath = info.getInstallPath();

            // Both target files sit under the instance's install path: the dbproxy YAML under
            // config/etc and the properties file under the webapp's config-center classes folder.
            String dbproxMysqlYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" +
                    File.separator + "weaver_dbproxy_mysql.yml";
            String weaverProperties = weaverImPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator +
                    "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center"
                    + File.separator + "weaver-im.properties";

            // Instances on the machine with the fixed id literal are edited here through
            // java.io.File; every other instance is sent to the agent on its machine with the same
            // paths and values.
            if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                File dbproxMysqlYmlFile = new File(dbproxMysqlYmlPath);
                if (dbproxMysqlYmlFile.exists()) {
                    // replaceFileStr returns true whenever the file could be read and written,
                    // even if the old host never occurred in it, so the logged flag reports I/O
                    // success only.
                    boolean flag = replaceFileStr(dbproxMysqlYmlPath, sourceIp, targetIp);
                    if (protFlag) {
                        // The port swap is a plain text swap over the whole file, so every
                        // occurrence of the old port digits changes, not only those next to the
                        // database host.
                        replaceFileStr(dbproxMysqlYmlPath, lastPort, nowPort);
                    }
                    SystemMigrationLogger.info("修改im的dbproxy_mysql文件结果:" + flag);
                    File weaverPropertiesFile = new File(weaverProperties);
                    if (weaverPropertiesFile.exists()) {
                        flag = replaceFileStr(weaverProperties, sourceIp, targetIp);
                        if (protFlag) {
                            replaceFileStr(weaverProperties, lastPort, nowPort);
                        }
                        SystemMigrationLogger.info("修改weaver-im.properties文件结果:" + flag);
                        // Returns as soon as a local instance has both files, so instances later
                        // in the list are not visited; if the properties file is missing the loop
                        // goes on.
                        return flag;
                    }
                } else {
                    SystemMigrationLogger.info("找不到" + dbproxMysqlYmlPath + "文件");
                }
            } else {
                String ip = info.getMachineInfo().getIp();
                // Carries both trimmed hosts, both ports and both paths, so the agent can repeat
                // the same replacements the local branch performs.
                Map<String, Object> map = new HashMap<>();
                map.put("sourceIp", sourceIp);
                map.put("lastPort", lastPort);
                map.put("nowPort", nowPort);
                map.put("targetIp", targetIp);
                map.put("dbproxMysqlYmlPath", dbproxMysqlYmlPath);
                map.put("weaverProperties", weaverProperties);
                // Calls the agent action by name on the instance's machine ip; the two numeric
                // arguments evaluate to 21600000 and 15000.
                String respon = HttpClient.doPostSecurity("migrationHandlerWeaverImDbMsg", "e-monitor-robot-e10",
                        ip, map, 360 * 60 * 1000, 15 * 1000);
                SystemMigrationLogger.info("migrationHandlerWeaverImDbMsg返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // Success means a JSON reply whose status string is "1"; either outcome is only
                // logged, and the method still returns true after the loop.
                if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                    SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件成功");
                } else {
                    SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件失败");
                }

            }
        }

        // Reached for remote instances, or local ones whose YAML or properties file is missing, so
        // true does not prove any file changed.
        return true;
    }

    /**
     * 根据备份的原数据库地址自动替换为新数据库地址
     *
     * @param dbIpMsg        新数据库ip
     * @param dbPort         新数据库端口
     * @param migration_uuid 迁移任务标识
     */
    public static String autoReplaceDbMsg(String dbIpMsg, String dbPort, String migration_uuid) {
        // The original database address is read from sourceDatabaseIpMsg.txt in the migration
        // folder for this uuid; without that file nothing is replaced and a message string is
        // returned instead of a result.
        String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
        File file = new File(sourceDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("找不到sourceDatabaseIpMsg文件,停止自动替换数据库地址" + sourceDatabaseIpMsg);
            return "找不到sourceDatabaseIpMsg文件,停止自动替换数据库地址";
        }

        String sourceDBIpMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
        String nowDBIpMsg = dbIpMsg + ":" + dbPort;
        if (null != sourceDBIpMsg && sourceDBIpMsg.length() >= 1 &&
                null != nowDBIpMsg && nowDBIpMsg.length() >= 1) {

            try {
                // A failure to update the IM config text is logged and does not stop the Nacos
                // update that follows.
                MigrationE10Service service = new MigrationE10Service();
                service.updateImConfigTxt(migration_uuid, sourceDBIpMsg, nowDBIpMsg);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("updateNacosDbMsg--->更新imconfig.txt异常:" + e.toString());
            }

            // The returned string is the caller's result, describing which branch of
            // updateNacosDbMsg ran.
            String res = updateNacosDbMsg(migration_uuid, sourceDBIpMsg, nowDBIpMsg);
            SystemMigrationLogger.info("自动替换数据库地址结果updateNacosDbMsg:" + res);
            return res;
        } else {
            return "获取到的数据库地址信息为空，无法自动替换数据库地址，请走curl命令，迁移文档6.3";
        }

    }

    /**
     * 更新nacos数据库配置信息
     */
    public static String updateNacosDbMsg(String migrationUuid, String sourceStr, String targetStr) {
        // Rewrites every stored reference to the old database "ip:port" with the new one, then
        // publishes the result: stand-alone installs go through fixNacosPropertiesByStandAlone,
        // others edit nacosData and push each file to Nacos. Both arguments are expected as
        // "ip:port"; the IM config text and weaver-im files are updated first in either mode.
        try {
            MigrationE10Service service = new MigrationE10Service();
            service.updateImConfigTxt(migrationUuid, sourceStr, targetStr);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("updateNacosDbMsg--->更新imconfig.txt异常:" + e.toString());
        }

        // Runs before the mode split, so weaver-im's own files change even when the Nacos step
        // later fails.
        boolean flagIm = handlerWeaverImDbMsg(sourceStr, targetStr);
        SystemMigrationLogger.info("更新weaverIm中weaver_dbproxy_mysql.yml信息结果:" + flagIm);

        // In stand-alone mode the per-service backups are edited and copied into place, and
        // connection_db and the server machine ids are only updated when that succeeds.
        if (NacosService.isStandAlone()) {
            boolean flag = fixNacosPropertiesByStandAlone(migrationUuid, "replaceDBMsgNacos", sourceStr, targetStr);
            if (!flag) {
                return "单体更新properties数据失败";
            } else {
                updateConnectionDb(targetStr, sourceStr);
                EnvCheck.fixServerMachineDbid();
                return "单体更新properties数据完成";
            }
        }
        // Cluster mode works from the single nacosData folder; if it is missing, connection_db is
        // left unchanged.
        String nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData";
        File nacosFileDir = new File(nacosPropertiesPath);
        if (!nacosFileDir.exists() || !nacosFileDir.isDirectory()) {
            SystemMigrationLogger.info("找不到备份下来的properties文件,停止导入nacos信息");
            return "找不到备份下来的properties文件,停止导入nacos信息";
        }
        //先更新connection_db中的数据库信息
        updateConnectionDb(targetStr, sourceStr);
        // Every regular file in the folder is edited; subfolders are skipped here.
        File[] nacosArr = nacosFileDir.listFiles();
        for (File file : nacosArr) {
            if (!file.isFile()) {
                continue;
            }

            // These two files get a line-level pass first, limited to lines mentioning "database"
            // (any case) and "db_im", before the whole-file swap below.
            if (file.getName().equals("weaver-env.properties") || file.getName().equals("weaver-im.properties")) {
                try {
                    // Both strings must hold a colon; without one the index lookup throws, which
                    // is caught per file and logged, and the whole-file swap still runs.
                    String dbIp = sourceStr.split(":")[0];
                    String dbPort = sourceStr.split(":")[1];
                    String newDbIp = targetStr.split(":")[0];
                    String newDbPort = targetStr.split(":")[1];

                    SystemMigrationLogger.info("替换IM的数据库配置,原数据库地址:" + dbIp + ":" + dbPort + "///新数据库地址:" + newDbIp + ":" + newDbPort);

                    List<String> lines = FileUtil.readLines(file.getAbsolutePath(), "utf-8");
                    for (int i = 0; i < lines.size(); i++) {
                        String line = lines.get(i);
                        if (line.toLowerCase().contains("database") && line.contains("db_im")) {
                            line = line.replaceAll(dbIp, newDbIp);
                            line = line.replaceAll(dbPort, newDbPort);
                            lines.set(i, line);
                        }
                    }
                    // The edited lines are joined with "\n" and written back through
                    // RemoteFileUtil with the fixed machine id literal.
                    RemoteFileUtil.writeToFile(file.getAbsolutePath(), String.join("\n", lines), "4a2d64d6-458d-4b37-98fd-045fd4ad22a5");


                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换IM的数据库配置异常:" + e.toString());
                }
            }

            try {
                // Literal replacement of the full "ip:port" text across every file; a failure on
                // one file is logged and the loop continues.
                replaceFileStr(file.getAbsolutePath(), sourceStr, targetStr);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("批量替換文件内容异常:" + e.toString() + "///fileName:" + file.getName());
            }
        }


        // Each listed entry is pushed to the DEFAULT_GROUP with its file name as data id; a false
        // result or exception is only logged.
        for (File file : nacosArr) {
            boolean pushFlag = true;
            try {
                pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("推送nacos信息抛出异常:" + file.getName());
            }

            if (!pushFlag) {
                SystemMigrationLogger.info("推送nacos数据到新环境失败:" + file.getName());
            }
        }

        // The server machine ids are refreshed after every file has been pushed, whatever the push
        // results were.
        EnvCheck.fixServerMachineDbid();
        return "更新完成";
    }

    /**
     * 修改rpc端口
     *
     * @param startPort 起始端口
     */
    public static boolean updateRpcPortMigration(int startPort) {

        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Any exception stops the loop for all remaining services, including an unparsable agent
        // reply at JSON.parseObject. The method then returns false.
        try {
            if (null != infoList && infoList.size() > 0) {
                // Ports are handed out in list order, one per edited service. Example: startPort
                // 20000 and services A (micro), a gateway, then B (micro) give A 20000 and B
                // 20001, because skipped services never reach the increment.
                int port = startPort;
                for (ServerInfo info : infoList) {
                    String serverType = info.getServertype();
                    // Only services of type E10_MICRO are changed; the comparison ignores case.
                    if (!serverType.equalsIgnoreCase("E10_MICRO")) {
                        continue;
                    }

                    //修改rpc端口

                    String machineId = info.getMachineInfo().getId();
                    String installPath = info.getInstallPath();
                    // One trailing separator is dropped so the path below does not contain a
                    // doubled separator.
                    if (installPath.endsWith(File.separator)) {
                        installPath = installPath.substring(0, installPath.length() - 1);
                    }

                    // Gateway and weaver-im services keep their ports and do not consume a number.
                    if (info.getServerName().contains("gateway")) {
                        SystemMigrationLogger.info("网关服务不做rpc端口修改:" + info.getServerName());
                        continue;
                    }
                    if (info.getServerName().contains("weaver-im")) {
                        SystemMigrationLogger.info("weaver-im不做rpc端口修改:" + info.getServerName());
                        continue;
                    }
                    // The RPC ports live in the service's bin/catalina.sh launch script.
                    String catalina_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                    // Services on the fixed machine id are edited in place, and a missing script
                    // is silently passed over; the others are sent to the agent action
                    // MIGRATION_RPC_PORT.
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(machineId)) {
                        File file = new File(catalina_path);

                        if (file.exists()) {
                            boolean flag = replaceRpc(port, catalina_path);
                            SystemMigrationLogger.info("替换" + info.getIpPortServerName() + "对应的rpc端口:" + flag);
                        }

                    } else {
                        //通过代理节点修改
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("port", port);
                        paramMap.put("catalina_path", catalina_path);
                        // The agent reply is parsed but not inspected; only a parse failure
                        // matters, as the comment above explains.
                        String response = HttpClient.doPostSecurityByIp("MIGRATION_RPC_PORT", "e-monitor-robot-e10",
                                info.getMachineInfo().getIp(), paramMap, 120000, 5000);
                        JSON.parseObject(response);
                    }
                    // Advances even when a local script was missing, so numbering depends only on
                    // which services passed the filters.
                    port++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("整体修改rpc端口异常:" + e.toString());
            return false;
        }

        return true;
    }


    /**
     * Builds a one-entry map used as the query argument for UpDBUtils.getNacosDbConfig, e.g.
     * serverId -> id or assignDatabase -> commondb.
     */
    public static Map constMap(String key, String value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * 获取mysql用户名
     */
    public static String migrationGetMysqlUser() {
        // Collects the database user names of all micro services plus the common database and
        // returns them comma-joined with a trailing comma, e.g. users a and b give "a,b," in set
        // order; with none it returns an empty string.
        new UpDBUtils();
        String dbtype = "";
        String reaultUser = "";
        Set<String> userSet = new HashSet<>();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo info : infoList) {
            // Non-micro services are skipped; the type test upper-cases before comparing.
            if (!info.getServertype().toUpperCase().equals("E10_MICRO")) {
                continue;
            }
            try {
                // The database type is only logged and plays no part in the result; a failure here
                // does not stop the user lookup below.
                dbtype = UpDBUtils.getOrgindbtype(info.getId()).toLowerCase();
                SystemMigrationLogger.info("数据库类型为:" + dbtype);
            } catch (Exception exception) {
                exception.printStackTrace();
                SystemMigrationLogger.info("获取数据库类型抛出异常");
            }

            try {
                // Each service's Nacos database settings are read by its id; duplicates collapse
                // in the set, so a user shared by many services appears once.
                Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(constMap("serverId", info.getId()));

                String username = dbparamsMap.get("username");
                SystemMigrationLogger.info("导出mysql用户:" + username);
                userSet.add(username);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("获取该服务数据库信息异常:" + e.toString());
            }

        }

        //公共库用户名
        try {
            // The common database is looked up separately, so its user is included even if no
            // micro service uses it.
            Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(constMap("assignDatabase", "commondb"));
            String username = dbparamsMap.get("username");
            SystemMigrationLogger.info("导出mysql用户:" + username);
            userSet.add(username);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取公共库信息抛出异常:" + e.toString());
        }

        // The order of names follows HashSet iteration and is not stable between runs.
        if (userSet.size() > 0) {
            for (String username : userSet) {
                reaultUser = reaultUser + username + ",";
            }
        }

        return reaultUser;
    }

    /**
     * 修改shutdown端口
     *
     * @param startPort 起始端口
     */
    public static boolean updateShutDownPortMigration(int startPort) {
        // Gives each micro service a new server.xml shutdown port, numbered from startPort in list
        // order, locally for the fixed machine id or through the agent action
        // MIGRATION_SHUTDOWN_PORT elsewhere. Any exception stops the remaining services and
        // returns false.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        try {
            if (null != infoList && infoList.size() > 0) {
                int port = startPort;
                for (ServerInfo info : infoList) {
                    String serverType = info.getServertype();
                    if (!serverType.equalsIgnoreCase("E10_MICRO")) {
                        continue;
                    }

                    //修改shutdown端口

                    String machineId = info.getMachineInfo().getId();
                    String installPath = info.getInstallPath();
                    if (installPath.endsWith(File.separator)) {
                        installPath = installPath.substring(0, installPath.length() - 1);
                    }

                    // Only gateway services are skipped here; weaver-im is not excluded, unlike
                    // updateRpcPortMigration, so the two methods can number services differently.
                    if (info.getServerName().contains("gateway")) {
                        SystemMigrationLogger.info("网关服务不做rpc端口修改:" + info.getServerName());
                        continue;
                    }
                    // Despite its name, this path points at conf/server.xml.
                    String catalina_path = installPath + File.separator + "conf" + File.separator + "server.xml";
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equalsIgnoreCase(machineId)) {
                        File file = new File(catalina_path);

                        if (file.exists()) {
                            // Replaces the port in the Server element and also sets its shutdown
                            // command to "-1"; see replaceShutDown.
                            boolean flag = replaceShutDown(port, catalina_path);
                            SystemMigrationLogger.info("替换" + info.getIpPortServerName() + "对应的shutdown端口:" + flag);
                        }

                    } else {
                        //通过代理节点修改
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("port", port);
                        paramMap.put("catalina_path", catalina_path);
                        // The agent reply is parsed and logged, and any parse failure falls into
                        // the catch below.
                        String response = HttpClient.doPostSecurityByIp("MIGRATION_SHUTDOWN_PORT", "e-monitor-robot-e10",
                                info.getMachineInfo().getIp(), paramMap, 2 * 60 * 1000, 5000);
                        JSONObject rs = JSON.parseObject(response);
                        SystemMigrationLogger.info("对应的shutdown端口:" + rs);
                    }
                    port++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("整体修改rpc端口异常:" + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Finds each Server element of the form Server port="..." shutdown="SHUTDOWN" and rewrites it
     * as Server port="<port>" shutdown="-1". Example: Server port="8005" shutdown="SHUTDOWN" with
     * port 20100 becomes Server port="20100" shutdown="-1". Returns true when the read and any
     * replacements finished, even with no match.
     */
    public static boolean replaceShutDown(int port, String filePath) {
        try {
            String fileStr = ZookeeperService.readFileToString(filePath);

            // The lazy ".*?" does not cross line breaks, so the port and the shutdown attribute
            // must be on the same line to match.
            Pattern pattern = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN\")");
            Matcher m = pattern.matcher(fileStr);

            // Matches come from the text read once, while each replaceFileStr re-reads the file;
            // replacing the same matched text twice is harmless because the first call already
            // changed all copies.
            while (m.find()) {
                String sourceStr = m.group();

                if (null != sourceStr) {
                    String targetStr = "Server port=\"" + port + "\" shutdown=\"-1\"";
                    SystemMigrationLogger.info("开始替换shutdown端口:" + filePath);
                    replaceFileStr(filePath, sourceStr, targetStr);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("替换rpc端口失败:" + e.toString());
        }

        return false;
    }


    /**
     * Rewrites the dubbo protocol port and the registry-center RPC port in a launch script to the
     * same value. Example: "Ddubbo.protocol.port=20880
     * -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private" with port 20001
     * gets 20001 in both places. Returns true when no exception occurred, even without a match.
     */
    public static boolean replaceRpc(int port, String filePath) {
        try {
            String fileStr = ZookeeperService.readFileToString(filePath);

            // All three parts must appear in this order on one line, since ".*?" does not cross
            // line breaks; the leading "-" before Ddubbo is outside the match and is kept.
            Pattern pattern = Pattern.compile("(Ddubbo.protocol.port=).*?(weaver.framework.registrycenter.rpcport=).*?(-Dweaver.deploy=private)");
            Matcher m = pattern.matcher(fileStr);

            while (m.find()) {
                String sourceStr = m.group();

                if (null != sourceStr) {
                    // The replacement restores the separating " -" before each later option,
                    // because the matched text spanned them.
                    String targetStr = "Ddubbo.protocol.port=" + port + " -Dweaver.framework.registrycenter.rpcport=" + port + " -Dweaver.deploy=private";
                    SystemMigrationLogger.info("开始替换rpc端口:" + filePath);
                    replaceFileStr(filePath, sourceStr, targetStr);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("替换rpc端口失败:" + e.toString());
        }

        return false;
    }

    /**
     * Wraps ZipFolderService.standAloneNacosBak, which fills nacosDataDir with this service's
     * current configuration; any exception becomes false.
     */
    public static boolean packageStandAloneNacosData(ServerInfo info, String migratoon_uuid, String nacosDataDir) {
        try {
            ZipFolderService zipFolderService = new ZipFolderService();
            return zipFolderService.standAloneNacosBak(migratoon_uuid, info, nacosDataDir);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 单体环境nacos数据导入
     */
    public static boolean importStandAloneNacos(ServerInfo info, String migrationUuid) {
        // Copies a service's processed configuration files into the config-center folder of every
        // instance sharing its server name, locally or by upload to the agent. Returns false when
        // no instance exists, when E10's source folder is missing or empty, or when a copy or
        // upload fails.
        String serverName = info.getServerName();
        // Looks up by name, so one call handles every instance of that service, not only the one
        // passed in.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("importStandAloneNacos--->找不到对应的服务:" + serverName);
            return false;
        }
        boolean resultCopyFlag = true;
        for (ServerInfo serverInfo : infoList) {
            // Files land in WEB-INF/classes/weaver/config/config-center, except for
            // intunifyauth-backserver, whose files go straight into WEB-INF/classes.
            String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator
                    + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";

            if (serverInfo.getServerName().contains("intunifyauth-backserver")) {
                sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator
                        + "WEB-INF" + File.separator + "classes";
            }

            //将迁移代理节点处理后的nacos信息传输到目标原地址中
            String nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData";
            // The source folder matches where fixNacosPropertiesByStandAlone collected the backup:
            // nacosData for E10, nacosData_<server name> for all other services.
            if (!serverInfo.getServerName().equals("E10")) {
                nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData_" +
                        serverInfo.getServerName();
            }
            File handleAlreadyDir = new File(nacosPropertiesPath);
            // A missing or empty folder fails only for E10; for other services it returns true at
            // once, ending the loop over remaining instances.
            if (!handleAlreadyDir.exists() || handleAlreadyDir.listFiles().length < 1) {
                if (serverInfo.getServerName().equals("E10")) {
                    SystemMigrationLogger.info("处理后的nacos文件找不到:" + nacosPropertiesPath);
                    return false;
                } else {
                    SystemMigrationLogger.info("除了E10服务必须有配置文件，其他服务不强制要求必须有，没有则不导入。");
                    return true;
                }
            }
            // If the backup holds a non-empty config-center subfolder, its files are copied
            // instead of the folder's top level.
            File configerCenter = new File(nacosPropertiesPath + File.separator + "config-center");
            if (null != configerCenter && configerCenter.exists() && configerCenter.isDirectory() && configerCenter.listFiles().length > 0) {
                handleAlreadyDir = configerCenter;
            }

            String ip = serverInfo.getMachineInfo().getIp();

            // On the fixed machine id the target folder must already exist; each file is copied by
            // file channel and any failed copy makes the final result false while the rest still
            // copy.
            if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                File dir = new File(sourceNacosPath);
                if (!dir.exists() || !dir.isDirectory()) {
                    SystemMigrationLogger.info(sourceNacosPath + "找不到");
                    return false;
                }

                for (File fi : handleAlreadyDir.listFiles()) {
                    String fileName = fi.getName();
                    String sourceFilePath = fi.getAbsolutePath();
                    String destFilePath = sourceNacosPath + File.separator + fileName;
                    boolean copyFlag = weaver.monitor.util.FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                    if (!copyFlag) {
                        resultCopyFlag = copyFlag;
                    }
                }
            } else {
                // Remote instances receive all files in one upload, and a non-success reply ends
                // the method with false immediately.
                List<String> uploadList = new ArrayList<>();
                for (File fi : handleAlreadyDir.listFiles()) {
                    uploadList.add(fi.getAbsolutePath());
                }
                String resp = HttpClient.postUpdateSecurity(ip, false, sourceNacosPath, uploadList);
                SystemMigrationLogger.info("resp:" + resp);
                boolean flag = parseRs(resp);
                SystemMigrationLogger.info("整改后的nacos信息传输结果:" + flag);
                if (!flag) {
                    return false;
                }
            }
        }

        // True only when every local copy succeeded; remote uploads already returned false on
        // failure.
        return resultCopyFlag;

    }

    /**
     * True only for a non-null JSON reply whose integer status equals 1; a null reply, bad JSON or
     * missing status, whose unboxing throws, all yield false.
     */
    private static boolean parseRs(String resp) {
        try {
            if (resp == null) return false;
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            } else return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 从备份的weaver-common-cas-core.properties中获取原nginx地址
     */
    public static String getSourceCommonCaseCoreNginx(String migrationUuid) {

        String lastNginx = "";
        String commonCaseCoreFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData" +
                File.separator + "weaver-common-cas-core.properties";

        File file = new File(commonCaseCoreFile);

        if (!file.exists()) {
            SystemMigrationLogger.info("获取不到common-case-core文件存在:" + commonCaseCoreFile);
            return lastNginx;
        }

        Properties prop = PropUtil.getProperties(file);
        try {
            String hostUrl = prop.getProperty("weaver.cas.client.host.url");
            SystemMigrationLogger.info("hostUrl--->getSourceCommonCaseCoreNginx：" + hostUrl);

            if (null != hostUrl && hostUrl.length() > 0 && hostUrl.contains("http://")) {
                lastNginx = hostUrl.replaceAll("http://", "");
                SystemMigrationLogger.info("解析获取到的lastNginx：" + lastNginx);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取Source Nginx信息异常" + e.toString());
        }

        return lastNginx;
    }

    /**
     * Stand-alone counterpart of the cluster Nacos update, run per service in a fixed order. With
     * type "replaceDBMsgNacos" and both strings longer than one character, it swaps the database
     * address inside existing backups; otherwise it collects each service's backup, rewrites
     * addresses, sets weaver.properties host and port, and copies the files back. The result turns
     * false only when an import fails, or when a rewrite in the collect branch throws.
     */
    public static boolean fixNacosPropertiesByStandAlone(String migrationUuid, String type, String sourceStr,
            String targetStr) {


        boolean resultFlag = true;
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == serverInfoList || serverInfoList.size() < 0) {
            return false;
        }

        //先处理E10,处理队列按照第一个 E10 其他服务.....
        Set<ServerInfo> infoList = new LinkedHashSet<>();
        // The service named E10 goes first whatever its type, and the LinkedHashSet keeps that
        // insertion order.
        for (ServerInfo info : serverInfoList) {
            if (info.getServerName().equals("E10")) {
                infoList.add(info);
            }
        }
        // Then every other E10_MICRO service follows in registry order; non-micro services other
        // than E10 are left out.
        for (ServerInfo info : serverInfoList) {
            if (!info.getServertype().equalsIgnoreCase("E10_MICRO")) {
                continue;
            }
            if (info.getServerName().equals("E10")) {
                continue;
            }
            infoList.add(info);
        }


        // Database mode: connection_db is updated once up front, then every service's backup is
        // edited and re-imported.
        if (null != type && "replaceDBMsgNacos".equals(type) && null != sourceStr &&
                null != targetStr && sourceStr.length() > 1 && targetStr.length() > 1) {

            //先更新connection_db中的数据库信息
            updateConnectionDb(targetStr, sourceStr);
            Set<String> checkSet = new HashSet<>();
            for (ServerInfo info : infoList) {
                // Uses the same per-service folder naming as importStandAloneNacos, so the edited
                // files are the ones it copies.
                String nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData";
                if (!info.getServerName().equals("E10")) {
                    nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData_" +
                            info.getServerName();
                }
                File nacosFileDir = new File(nacosPropertiesPath);
                if (!nacosFileDir.exists() || !nacosFileDir.isDirectory()) {
                    SystemMigrationLogger.info("找不到备份下来的properties文件,停止导入nacos信息");
                    continue;
                }
                File[] nacosArr = nacosFileDir.listFiles();

                for (File file : nacosArr) {
                    if (!file.isFile()) {
                        continue;
                    }

                    // Same db_im line pass as in updateNacosDbMsg; both strings must contain a
                    // colon, or it throws and is caught for this file.
                    if (file.getName().equals("weaver-env.properties") || file.getName().equals("weaver-im.properties")) {
                        try {
                            String dbIp = sourceStr.split(":")[0];
                            String dbPort = sourceStr.split(":")[1];
                            String newDbIp = targetStr.split(":")[0];
                            String newDbPort = targetStr.split(":")[1];

                            SystemMigrationLogger.info("替换IM的数据库配置,原数据库地址:" + dbIp + ":" + dbPort + "///新数据库地址:" + newDbIp + ":" + newDbPort);

                            List<String> lines = FileUtil.readLines(file.getAbsolutePath(), "utf-8");
                            for (int i = 0; i < lines.size(); i++) {
                                String line = lines.get(i);
                                if (line.toLowerCase().contains("database") && line.contains("db_im")) {
                                    line = line.replaceAll(dbIp, newDbIp);
                                    line = line.replaceAll(dbPort, newDbPort);
                                    lines.set(i, line);
                                }
                            }
                            RemoteFileUtil.writeToFile(file.getAbsolutePath(), String.join("\n", lines), "4a2d64d6-458d-4b37-98fd-045fd4ad22a5");


                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("替换IM的数据库配置异常:" + e.toString());
                        }
                    }
                    // Service addresses are rewritten from the registry first, then the old
                    // "ip:port" text is swapped; both run inside one try, so a failure in the
                    // first skips the second for this file.
                    try {
                        //修正im、统一认证、es等服务地址配置
                        fixMissConfigKey(file);
                        replaceFileStr(file.getAbsolutePath(), sourceStr, targetStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("批量替換文件内容异常:" + e.toString() + "///fileName:" + file.getName());
                    }
                }


                //处理weaver.properties中的部署地址
                boolean flag = standAlondHandlerWeaverProperties(info.getMachineInfo().getIp(), info.getServerport(),
                        migrationUuid, info.getServerName());
                // A failed weaver.properties update is logged but does not fail the method, and
                // intunifyauth-backserver failures are not even logged.
                if (!flag) {
                    if (!info.getServerName().contains("intunifyauth-backserver")) {
                        SystemMigrationLogger.info("处理单体nacos的weaver.properties文件失败:" + info.getIpPortServerName());
                    }
                }

                //将迁移代理节点处理后的nacos信息传输到目标原地址中
                boolean importFlag = importStandAloneNacos(info, migrationUuid);
                // Only a failed import turns the overall result false; the loop continues with the
                // next service.
                if (!importFlag) {
                    SystemMigrationLogger.info("处理单体nacos的properties文件失败:" + info.getIpPortServerName());
                    resultFlag = false;
                }

            }


        } else {

            //第一步 获取原nacos数据，放到migration/{migrationUuid}/nacosData目录下
            for (ServerInfo info : infoList) {


                SystemMigrationLogger.info("处理单体环境naocs信息推送，第一步，打包nacos信息到nacosData路径下");


                // This folder is built from EnvCheck.emonitorRootPath, while importStandAloneNacos
                // and standAlondHandlerWeaverProperties read from ZipFolderService.MIGRATION_DIR,
                // so both roots must name the same migration folder for the later steps to find
                // these files.
                String nacosDataDir = EnvCheck.emonitorRootPath + "migration" + File.separator + migrationUuid +
                        File.separator + "nacosData";

                if (!info.getServerName().equals("E10")) {
                    nacosDataDir = EnvCheck.emonitorRootPath + "migration" + File.separator + migrationUuid +
                            File.separator + "nacosData_" + info.getServerName();
                }

                //排除leveldb-单体
                if (info.getServerName().contains("weaver-im-leveldb")) {
                    // weaver-im-leveldb services are skipped in this branch only; database mode
                    // still processes them.
                    SystemMigrationLogger.info("单体leveledb不需要处理文件");
                    continue;
                }
                //获取nacos文件
                boolean acquireNacosFileFlag = packageStandAloneNacosData(info, migrationUuid, nacosDataDir);
                // A failed collection skips this service without marking the result false.
                if (!acquireNacosFileFlag) {
                    SystemMigrationLogger.info("处理单体环境naocs第一步失败，未成功收集到nacosData数据：" + nacosDataDir);
                    continue;
                }


                //第二步 修改获取到的nacos信息
                SystemMigrationLogger.info("开始处理单体环境nacos第二步,替换其中的配置信息:" + info.getServerName());
                boolean replaceFileMsgFlag = false;
                // E10's backup gets the full rewrite in fixNacosProperties, which always reads the
                // nacosData folder; other services get standAlonePropertiesHandler on their own
                // folder.
                if (info.getServerName().equals("E10")) {
                    try {
                        //修改获取到的E10的nacos信息
                        replaceFileMsgFlag = fixNacosProperties(migrationUuid);

                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理单体环境第二步，替换配置信息报错:" + e.toString());
                        // An exception during the rewrite stops the whole method with false,
                        // leaving later services unprocessed.
                        return false;
                    }

                } else {
                    try {

                        //修改获取到的E10的微服务nacos信息
                        replaceFileMsgFlag = standAlonePropertiesHandler(nacosDataDir, migrationUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理单体环境第二步，替换配置信息报错:" + e.toString() + "nacosDataDir：" + nacosDataDir);
                        return false;
                    }
                }
                // A false rewrite result skips the import for this service without marking the
                // overall result false.
                if (!replaceFileMsgFlag) {
                    SystemMigrationLogger.info("处理单体环境第二步，替换配置信息失败nacosDataDir：" + nacosDataDir);
                    continue;
                }
                //第三步 将替换完成的nacos复制到对应E10的路径下
                SystemMigrationLogger.info("第三步单体环境把替换完成的nacos放到对应E10的路径下nacosDataDir:" + nacosDataDir);

                //处理weaver.properties中的部署地址
                boolean flag = standAlondHandlerWeaverProperties(info.getMachineInfo().getIp(), info.getServerport(),
                        migrationUuid, info.getServerName());
                // weaver.deploy.server.host and port are set to this service's current ip and port
                // before the files are copied out.
                if (!flag) {
                    SystemMigrationLogger.info("处理单体nacos的weaver.properties文件失败:" + info.getIpPortServerName() + "nacosDataDir：" + nacosDataDir);
                }


                //将迁移代理节点处理后的nacos信息传输到目标原地址中
                boolean importFlag = importStandAloneNacos(info, migrationUuid);
                // Import failures mark the result false but do not stop the loop.
                if (!importFlag) {
                    SystemMigrationLogger.info("处理单体nacos的properties文件失败:" + info.getIpPortServerName());
                    resultFlag = false;
                }

            }
        }


        // True when no import failed, including the case where every service was skipped earlier.
        return resultFlag;
    }


    /**
     * 单体环境处理weaver.properties中的部署地址
     *
     * @param ip            服务所在ip
     * @param port          服务端口
     * @param migrationUuid 迁移任务标识
     * @param servername    服务名
     */
    public static boolean standAlondHandlerWeaverProperties(String ip, String port, String migrationUuid, String servername) {

        // Sets weaver.deploy.server.host and weaver.deploy.server.port in the backed-up
        // weaver.properties of one service. A missing file counts as nothing to do and returns
        // true; otherwise the result is that of the write.
        String nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData" + File.separator + "weaver.properties";
        if (!servername.equals("E10")) {
            nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData" + "_" + servername + File.separator + "weaver.properties";
        }
        File nacosFile = new File(nacosPropertiesPath);
        // E10 uses nacosData and other services nacosData_<servername>, matching where their
        // backups were collected.
        if (!nacosFile.exists()) {
            SystemMigrationLogger.info("找不到weaver.properties文件" + ",不做处理" + nacosPropertiesPath);
            return true;
        }
        boolean flag = false;
        try {
            Properties prop = PropUtil.getProperties(nacosFile);
            // A null ip or port throws inside the try, since Properties rejects null values, and
            // the method returns false.
            prop.setProperty("weaver.deploy.server.host", ip);
            prop.setProperty("weaver.deploy.server.port", port);
            SystemMigrationLogger.info("处理weaver.properties文件中的地weaver.deploy.server.host:" + ip + "//weaver.deploy.server.port:" + port);
            // The whole property set is written back through PropUtil, not only the two changed
            // keys.
            flag = PropUtil.putSafeObjectProperties(nacosPropertiesPath, new HashMap<>(prop));
            SystemMigrationLogger.info("处理weaver.properties文件结果:" + flag);
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理weaver.properties文件异常:" + e.toString());
        }

        return flag;
    }

    /**
     * Returns the file's lines joined with no separator, so "a,b" on one line and "c" on the next
     * give "a,bc". A missing file prints a stack trace and yields an empty string.
     */
    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            // Reading stops as soon as no token remains, so trailing blank lines are left out.
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 单体安装方式处理nacos的文件
     */
    public static boolean standAlonePropertiesHandler(String nacosPropertiesPath, String migration_uuid) {


        // Rewrites one stand-alone service's backed-up files for the new environment: nginx
        // address, IM server lists, cas domains, primary domain, redis sentinel keys, and the
        // rabbitmq, mongodb, elasticsearch and redis keys. Returns false only when a prerequisite
        // is missing (old nginx address, current nginx, folder or around-service map); per-file
        // failures are logged and the method returns true.
        String lastNginxUrl = mapper.getLastNginxUrl();
        if (null == lastNginxUrl) {
            SystemMigrationLogger.info("无法获取历史nginx信息，停止导入nacos数据操作");
            return false;
        }
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        // Rows without ip or port are dropped before the emptiness check, so a table with only
        // incomplete nginx rows counts as having none.
        mapList.removeIf(map -> map.get("ip") == null || map.get("port") == null);
        if (null == mapList || mapList.size() < 1) {
            SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
            return false;
        }
        SystemMigrationLogger.info("nacosPropertiesPath：" + nacosPropertiesPath);
        // If the CAS file names the same nginx as the stored one it is cleared to null, so the
        // same text is not replaced twice.
        String commonCaseLastNginxUrl = getSourceCommonCaseCoreNginx(migration_uuid);
        if (null != commonCaseLastNginxUrl && commonCaseLastNginxUrl.length() > 0 && lastNginxUrl.length() > 0
                && lastNginxUrl.equals(commonCaseLastNginxUrl)) {
            //与lastNginxUrl相同时无需重复替换
            commonCaseLastNginxUrl = null;
        }
        String nowNginxUrl = "";
        for (Map<String, Object> map : mapList) {
            String ip = map.get("ip") + "";
            String port = map.get("port") + "";
            nowNginxUrl = ip + ":" + port;
        }

        File nacosFileDir = new File(nacosPropertiesPath);
        if (!nacosFileDir.exists() || !nacosFileDir.isDirectory()) {
            SystemMigrationLogger.info("找不到配置文件的文件夹" + nacosPropertiesPath);
            return false;
        }
        File[] nacosArr = nacosFileDir.listFiles();

        // initAroundPropMap fills the static NacosService.aroundPropMap, which is only checked for
        // emptiness here.
        NacosService service = new NacosService();
        service.initAroundPropMap();
        Map<String, String> aroundPropMap = NacosService.aroundPropMap;
        if (null == aroundPropMap || aroundPropMap.size() < 1) {
            SystemMigrationLogger.info("获取不到需要修改的周边服务信息");
            return false;
        }

        SystemMigrationLogger.info("lastNginxUrl:" + lastNginxUrl + "//nowNginxUrl:" + nowNginxUrl);
        // Steps for each file run in a fixed order, and each re-reads the file, so later steps see
        // earlier edits and the final old-nginx swap can also touch values written above.
        for (File file : nacosArr) {
            if (!file.isFile()) {
                continue;
            }

            //处理weaver-ecode-service.properties中的地址信息
            if (file.getName().contains("weaver-ecode-service.properties")) {
                // Read with the platform default charset, while replaceFileStr also uses
                // FileReader's default, so both sides see the same characters.
                String fileStr = FileUtil.readString(file, Charset.defaultCharset());

                // The match must end at a "\n", so a last line without a trailing newline is not
                // rewritten.
                Pattern pattern = Pattern.compile("(weaver.ecode.service.url=).*?(\\n)");
                Matcher m = pattern.matcher(fileStr);

                while (m.find()) {
                    String sourceStr = m.group();

                    if (null != sourceStr) {
                        boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.ecode.service.url=http://" + nowNginxUrl + "\n");
                        if (!flag) {
                            SystemMigrationLogger.info("替换weaver-ecode-service.properties新增文件内容失败");
                        }
                    }
                }
            }
            //处理weaver-common-cas-core.properties中的weaver.cas.private.single.custom.domains
            if (file.getName().contains("weaver-common-cas-core.properties")) {
                // Always sets the CAS custom domains key to the current nginx URL here, even when
                // the key was absent before.
                Properties properties = PropUtil.getProperties(file);
                String linkAddress = "http://" + nowNginxUrl;
                properties.setProperty("weaver.cas.private.single.custom.domains", linkAddress);
                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
            }

            //重写weaver.im.server.list[n]
            if (file.getName().contains("weaver-im.properties")) {
                // Only runs when at least one weaver-im entity is in
                // MigrationService.distributeEntities; with none, the original list stays as it
                // was.
                List<MigrationDistributeEntity> entityList = listEntity();
                if (null != entityList && entityList.size() > 0) {
                    SystemMigrationLogger.info("开始处理weaver.im.server.list-->" + file.getAbsolutePath());
                    // Every occurrence of the key text is prefixed with "#", turning the old list
                    // lines into comments before new indexed keys are written.
                    boolean imFlagDis = replaceFileStr(file.getAbsolutePath(), "weaver.im.server.list", "#weaver.im.server.list");
                    SystemMigrationLogger.info("注释掉原来的weaver.im.server.list信息:" + imFlagDis);
                    Map<String, Object> pushNacosPropMap = new HashMap<>();
                    int i = 0;
                    // Indexes follow entity order from zero, e.g. two entities give
                    // weaver.im.server.list[0] and [1] holding their ips.
                    for (MigrationDistributeEntity entity : entityList) {
                        pushNacosPropMap.put("weaver.im.server.list[" + i++ + "]", entity.getIp());
                    }
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), pushNacosPropMap);
                }
            }

            //重写env.weaver.im.server.list[n]
            if (file.getName().contains("weaver-env.properties")) {
                List<MigrationDistributeEntity> entityList = listEntity();
                if (null != entityList && entityList.size() > 0) {
                    SystemMigrationLogger.info("开始处理env.weaver.im.server.list-->" + file.getAbsolutePath());
                    boolean imFlagDis = replaceFileStr(file.getAbsolutePath(), "env.weaver.im.server.list", "#env.weaver.im.server.list");
                    SystemMigrationLogger.info("注释掉原来的env.weaver.im.server.list信息:" + imFlagDis);
                    Map<String, Object> pushNacosPropMap = new HashMap<>();
                    int i = 0;
                    for (MigrationDistributeEntity entity : entityList) {
                        pushNacosPropMap.put("env.weaver.im.server.list[" + i++ + "]", entity.getIp());
                    }
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), pushNacosPropMap);
                }
            }

            //处理weaver.properties中primary.domain
            if (file.getName().equals("weaver.properties")) {
                // Only the exact name weaver.properties is handled here, unlike the substring test
                // in fixNacosProperties.
                try {
                    Properties properties = PropUtil.getProperties(file);
                    String value = properties.getProperty("primary.domain");
                    // A value referencing another setting through "${" is left as it is; otherwise
                    // primary.domain and weaver.dataMap[primary.domain] lines are rewritten to the
                    // current nginx.
                    if (null != value && value.length() > 0 && value.contains("${")) {
                        SystemMigrationLogger.info("引用了其他地方不做修改");
                    } else {
                        //处理primary.domain以及weaver.dataMap[primary.domain]
                        String fileStr = FileUtil.readString(file, Charset.defaultCharset());

                        // Both patterns use the text read once before either loop; the second loop
                        // still sees the old dataMap line because the first only replaced
                        // primary.domain lines.
                        Pattern pattern = Pattern.compile("(primary.domain=).*?(\\n)");
                        Matcher m = pattern.matcher(fileStr);

                        while (m.find()) {
                            String sourceStr = m.group();

                            if (null != sourceStr) {
                                boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "primary.domain=http://" + nowNginxUrl + "\n");
                                if (!flag) {
                                    SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                                }
                            }
                        }

                        // Brackets are escaped so they match literally.
                        pattern = Pattern.compile("(weaver.dataMap\\[primary.domain\\]=).*?(\\n)");
                        m = pattern.matcher(fileStr);

                        while (m.find()) {
                            String sourceStr = m.group();

                            if (null != sourceStr) {
                                boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.dataMap[primary.domain]=http://" + nowNginxUrl + "\n");
                                if (!flag) {
                                    SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weaver.properties中weaver.dataMap[primary.domain]配置失败:" + e.toString());
                }

            }

            // Runs only when checkRedisCluster reports "sucess", its exact spelling; the sentinel
            // nodes are copied from the layering-cache cluster value and the master name is set to
            // "mymaster".
            if (file.getName().equals("weaver-cache.properties") && checkRedisCluster().equals("sucess")) {
                try {
                    SystemMigrationLogger.info("redis集群模式，新增sentinel的配置");
                    Properties properties = PropUtil.getProperties(file);
                    String value = properties.getProperty("weaver.cache.layering-cache.redis.cluster");
                    if (null != value && value.length() > 0) {
                        properties.setProperty("weaver.cache.redis.sentinel.nodes", value);
                        properties.setProperty("weaver.cache.redis.sentinel.master", "mymaster");
                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                        SystemMigrationLogger.info("集群环境，新增sentinel的配置成功---");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weaver-cache.properties中redis配置失败:" + e.toString());
                }
            }


            // Matches the file name exactly as spelled here, "weavre-im-base.properties".
            if (file.getName().equals("weavre-im-base.properties")) {

                SystemMigrationLogger.info("开始处理weavre-im-base.properties文件中HTTPS_WEAPP_ENV配置--->http://" + nowNginxUrl);
                try {
                    Properties properties = PropUtil.getProperties(file);
                    String value = properties.getProperty("HTTPS_WEAPP_ENV");
                    if (null != value && value.length() > 0 && value.contains("${")) {
                        SystemMigrationLogger.info("引用了其他地方不做修改");
                    } else {
                        // HTTPS_WEAPP_ENV is set to the current nginx URL unless it references
                        // another setting.
                        properties.setProperty("HTTPS_WEAPP_ENV", "http://" + nowNginxUrl);
                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weavre-im-base.properties中HTTPS_WEAPP_ENV配置失败:" + e.toString());
                }

            }

            //修正im、统一认证、es等服务地址配置
            fixMissConfigKey(file);

            //替换nginx地址
            boolean nginxFlag = replaceFileStr(file.getAbsolutePath(), lastNginxUrl, nowNginxUrl);
            // The CAS-derived old nginx is swapped as well when it differs from the stored one;
            // the flag then reflects only this later replacement.
            if (null != commonCaseLastNginxUrl && commonCaseLastNginxUrl.length() > 0) {
                nginxFlag = replaceFileStr(file.getAbsolutePath(), commonCaseLastNginxUrl, nowNginxUrl);
            }
            // Stand-alone installs also swap ip:80, ip:10600 and ip:20600 for each ip in
            // sourceServerIp.txt, as built by singleStandAloneNginx.
            if (NacosService.isStandAlone()) {
                Set<String> standAloneNginxSet = singleStandAloneNginx(migration_uuid);
                if (null != standAloneNginxSet && standAloneNginxSet.size() > 0) {
                    SystemMigrationLogger.info("单体单机环境，处理低版本E10存在未收敛的nginx地址问题");
                    for (String nginxUrl : standAloneNginxSet) {
                        SystemMigrationLogger.info("替换nginxUrl:" + nginxUrl + "//nowNginxUrl:" + nowNginxUrl);
                        nginxFlag = replaceFileStr(file.getAbsolutePath(), nginxUrl, nowNginxUrl);
                    }
                }
            }

            // replaceFileStr only fails on I/O errors, so this log means the file could not be
            // read or written.
            if (!nginxFlag) {
                SystemMigrationLogger.info("nginx--Url未替换成功");
            }


            // Only weaver-env.properties gets the env.* around-service rewrite.
            if (file.getName().contains("weaver-env.properties")) {
                try {
                    aroundMsgWeaverEnvProperties(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weaver-env.properties中配置失败:" + e.toString());
                }
            }


            // Each call re-reads the file and uses its type's first around-server row; kafka and
            // zookeeper keys are left untouched and their flags stay true.
            boolean rabbitmqFlag = modifyNacosConfig("rabbitmq", file);
            boolean mongodbFlag = modifyNacosConfig("mongodb", file);

            //不允许修改
            boolean kafkaFlag = true;
            //weaver.zookeeper.connect不修改
            boolean zkFlag = true;
            boolean esFlag = modifyNacosConfig("elasticsearch", file);
            boolean redisFlag = modifyNacosConfig("redis", file);

            // Failures are logged per file and do not change the method's result.
            if (!redisFlag || !mongodbFlag || !kafkaFlag || !rabbitmqFlag || !esFlag || !zkFlag) {

                SystemMigrationLogger.info("有配置修改异常:" + file.getName());
                SystemMigrationLogger.info("rabbitmqFlag:" + rabbitmqFlag + "//mongodbFlag:" + mongodbFlag + "////kafkaFlag:" + kafkaFlag +
                        "//esFlag:" + esFlag + "//zkFlag:" + zkFlag + "//redisFlag:" + redisFlag);
            }


        }

        // Reached for every file set once the prerequisites passed, so true does not mean every
        // edit succeeded.
        return true;
    }

    /**
     * Returns the weaver-im entries of the shared MigrationService.distributeEntities list in
     * their stored order; an entry with a null server name throws.
     */
    public static List<MigrationDistributeEntity> listEntity() {
        List<MigrationDistributeEntity> listEntity = new ArrayList<>();

        // Reads a static list owned by MigrationService, so results depend on what migration step
        // filled it last.
        for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
            String serverName = entity.getServerName();
            if (serverName.equals("weaver-im")) {
                listEntity.add(entity);
            }
        }

        return listEntity;
    }


    /**
     * 处理ELK相关配置，将地址改为127.0.0.1，并处理im的leveldb配置
     *
     * @param migration_uuid 迁移任务标识
     */
    public static void handleELKConfig(String migration_uuid) {
        //处理weaver-front-monitor-service.properties
        String frontMonitorProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" +
                File.separator + "weaver-front-monitor-service.properties";
        SystemMigrationLogger.info("开始处理ELK配置weaver-front-monitor-service.properties");
        File frontMonitorFile = new File(frontMonitorProp);
        if (frontMonitorFile.exists() && frontMonitorFile.isFile()) {
            Properties properties = PropUtil.getProperties(frontMonitorFile);
            String esServerIp = properties.getProperty("weaver.performance.es.server.ip");

            String frontMonitorEsServerIp = properties.getProperty("weaver.front.monitor.es.server.ip");
            SystemMigrationLogger.info("开始处理ELK配置esServerIp:" + esServerIp + "//frontMonitorEsServerIp:" + frontMonitorEsServerIp);
            // When the performance key exists, both keys are set, even if the front-monitor key
            // was absent.
            if (null != esServerIp && esServerIp.length() > 0) {
                properties.setProperty("weaver.performance.es.server.ip", "127.0.0.1");
                properties.setProperty("weaver.front.monitor.es.server.ip", "127.0.0.1");
                PropUtil.putSafeObjectProperties(frontMonitorProp, new HashMap<>(properties));
            }
            if (null != frontMonitorEsServerIp && frontMonitorEsServerIp.length() > 0) {
                properties.setProperty("weaver.front.monitor.es.server.ip", "127.0.0.1");
                PropUtil.putSafeObjectProperties(frontMonitorProp, new HashMap<>(properties));
            }
        }

        //weaver-env.properties文件中elk相关的ip配置都修改为127.0.0.1
        String envFilePath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        if (new File(envFilePath).exists() && new File(envFilePath).isFile()) {
            Properties envProperties = PropUtil.getProperties(new File(envFilePath));
            Set<String> keySet = envProperties.stringPropertyNames();
            for (String key : keySet) {
                if (null == key || key.length() <= 0 || !key.contains("elk.") || !key.contains("ip")) {
                    continue;
                }
                SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                envProperties.setProperty(key, "127.0.0.1");
            }
            PropUtil.putSafeObjectProperties(envFilePath, new HashMap<>(envProperties));
        }


        //处理weaver-architecture-service.properties
        String architectureProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" +
                File.separator + "weaver-architecture-service.properties";
        SystemMigrationLogger.info("开始处理ELK配置weaver-architecture-service.properties");
        File architectureFile = new File(architectureProp);
        // Only weaver.architecture.es.server.ip is changed in this file, and only if it has a
        // value.
        if (architectureFile.exists() && architectureFile.isFile()) {
            Properties properties = PropUtil.getProperties(architectureFile);
            String esServerIp = properties.getProperty("weaver.architecture.es.server.ip");
            SystemMigrationLogger.info("开始处理ELK配置esServerIp:" + esServerIp);
            if (null != esServerIp && esServerIp.length() > 0) {
                properties.setProperty("weaver.architecture.es.server.ip", "127.0.0.1");
                PropUtil.putSafeObjectProperties(architectureProp, new HashMap<>(properties));
            }
        }

        //处理weaver-im.properties.........
        String weaverImProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" +
                File.separator + "weaver-im.properties";
        String weaverFinxImProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" +
                File.separator + "weaver-im-fix.properties";
        SystemMigrationLogger.info("开始处理ELK配置weaver-im.properties");
        SystemMigrationLogger.info("开始处理ELK配置weaver-im-fix.properties");
        // Stand-alone installs keep weaver-im's files in nacosData_weaver-im, so both IM paths
        // switch there; the copies at the end bring the results back into nacosData.
        if (NacosService.isStandAlone()) {
            weaverImProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData_" +
                    "weaver-im" + File.separator + "weaver-im.properties";
            weaverFinxImProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData_" +
                    "weaver-im" + File.separator + "weaver-im-fix.properties";
        }
        File weaverImFile = new File(weaverImProp);
        File weaverFinxImFile = new File(weaverFinxImProp);
        if (weaverImFile.exists() && weaverImFile.isFile()) {
            Properties properties = PropUtil.getProperties(weaverImFile);
            String esAddr = properties.getProperty("weaver.im.es.addr");
            if (null != esAddr && esAddr.length() > 0) {
                properties.setProperty("weaver.im.es.addr", "127.0.0.1");
                PropUtil.putSafeObjectProperties(weaverImProp, new HashMap<>(properties));
            }
        }


        SystemMigrationLogger.info("开始处理leveldb配置weaver-im-fix.properties");
        if (weaverFinxImFile.exists() && weaverFinxImFile.isFile()) {

            // The LevelDB ip comes from the first weaver-im-leveldb server, or the first weaver-im
            // server when none exists; with neither, the method returns and skips the stand-alone
            // copies below.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
            if (null == infoList || infoList.size() < 1) {
                infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");

                if (null == infoList || infoList.size() < 1) {
                    SystemMigrationLogger.info("当前环境不存在im，无需处理leveldb配置");
                    return;
                }
            }

            // A missing ip also returns early, skipping the copies at the end.
            String leveDbIp = infoList.get(0).getMachineInfo().getIp();
            if (null == leveDbIp || leveDbIp.length() < 1) {
                SystemMigrationLogger.info("严重问题，找不到leveldb的ip地址" + leveDbIp);
                return;
            }

            try {
                // Plain text swaps over the whole file, so every "35222" becomes "25222" and every
                // "37070" becomes "27070", wherever they occur.
                replaceFileStr(weaverFinxImFile.getAbsolutePath(),"35222","25222");
                replaceFileStr(weaverFinxImFile.getAbsolutePath(),"37070","27070");
                SystemMigrationLogger.info("替换weaver-im-fix.properties中35222,37070为25222,27070");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("替换weaver-im-fix.properties中35222,37070为25222,27070配置失败:" + e.toString());
            }

            // The file is re-read after the swaps, so the writes below keep the new ports.
            Properties properties = PropUtil.getProperties(weaverFinxImFile);
            String ppcht1 = properties.getProperty("WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP");
            if (null != ppcht1 && ppcht1.length() > 0) {
                properties.setProperty("WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP", leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }

            String ppcht2 = properties.getProperty("WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP");
            if (null != ppcht2 && ppcht2.length() > 0) {
                properties.setProperty("WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP", leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }

            String master1 = properties.getProperty("WEAVER_IM_LEVELDB_GROUP1_MASTER_IP");
            if (null != master1 && master1.length() > 0) {
                properties.setProperty("WEAVER_IM_LEVELDB_GROUP1_MASTER_IP", leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }

            String master2 = properties.getProperty("WEAVER_IM_LEVELDB_GROUP2_MASTER_IP");
            if (null != master2 && master2.length() > 0) {
                properties.setProperty("WEAVER_IM_LEVELDB_GROUP2_MASTER_IP", leveDbIp);
                PropUtil.putSafeObjectProperties(weaverFinxImProp, new HashMap<>(properties));
            }
        }

        // Copies the processed weaver-im files from nacosData_weaver-im into nacosData,
        // overwriting files of the same name there.
        if (NacosService.isStandAlone()) {
            String nacosDataWeaverIm = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData_" +
                    "weaver-im" + File.separator + "weaver-im.properties";
            String nacosData = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" +
                    File.separator + "weaver-im.properties";

            if (new File(nacosDataWeaverIm).exists()) {
                weaver.monitor.util.FileUtil.copyFileUsingFileChannels(nacosDataWeaverIm, nacosData);
            }

            nacosDataWeaverIm = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData_" +
                    "weaver-im" + File.separator + "weaver-im-fix.properties";
            nacosData = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" +
                    File.separator + "weaver-im-fix.properties";

            if (new File(nacosDataWeaverIm).exists()) {
                weaver.monitor.util.FileUtil.copyFileUsingFileChannels(nacosDataWeaverIm, nacosData);
            }

        }


    }


    /**
     * 单体单机环境下，根据sourceServerIp.txt生成原环境可能使用的nginx地址
     *
     * @param migration_uuid 迁移任务标识
     */
    public static Set<String> singleStandAloneNginx(String migration_uuid) {

        File file = new File(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceServerIp.txt");
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("打包的时候未产生sourceServerIp.txt，说明不是单体单机环境，无需特殊处理");
            return null;
        }

        // readFileToString joins lines without separators, so ips must be comma-separated on one
        // line or commas must end each line.
        String sourceIps = readFileToString(file.getAbsolutePath());
        if (sourceIps.length() < 1) {
            SystemMigrationLogger.info("打包的时候产生了sourceServerIp.txt，但里面值为空，需要排查");
            return null;
        }

        Set<String> nginxSet = new HashSet<>();
        // Entries are not trimmed, so a space after a comma stays in the ip text.
        String[] ips = sourceIps.split(",");
        for (String ip : ips) {
            nginxSet.add(ip + ":80");
            nginxSet.add(ip + ":10600");
            nginxSet.add(ip + ":20600");
        }

        return nginxSet;
    }


    /**
     * 配置替换
     */
    public static boolean fixNacosProperties(String migration_uuid) {

        // Rewrites the cluster backup in nacosData for the new environment and, outside
        // stand-alone mode, pushes each file to Nacos. It checks prerequisites first, deletes six
        // metadata and service-route files so they are neither edited nor pushed, then edits each
        // file in a fixed order. Returns false only on a missing prerequisite; per-file failures
        // are logged, and push exceptions are not caught here.
        String lastNginxUrl = mapper.getLastNginxUrl();
        if (null == lastNginxUrl) {
            SystemMigrationLogger.info("无法获取历史nginx信息，停止导入nacos数据操作");
            return false;
        }
        // Cleared when equal to the stored nginx, so the same text is not replaced twice.
        String commonCaseLastNginxUrl = getSourceCommonCaseCoreNginx(migration_uuid);
        if (null != commonCaseLastNginxUrl && commonCaseLastNginxUrl.length() > 0 && lastNginxUrl.length() > 0
                && lastNginxUrl.equals(commonCaseLastNginxUrl)) {
            //与lastNginxUrl相同时无需重复替换
            commonCaseLastNginxUrl = null;
        }
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        mapList.removeIf(map -> map.get("ip") == null || map.get("port") == null);
        if (null == mapList || mapList.size() < 1) {
            SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
            return false;
        }
        // The last complete nginx row wins, as in standAlonePropertiesHandler.
        String nowNginxUrl = "";
        for (Map<String, Object> map : mapList) {
            String ip = map.get("ip") + "";
            String port = map.get("port") + "";
            nowNginxUrl = ip + ":" + port;
        }

        String nacosPropertiesPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData";
        // Deleted before listing the folder, so they are absent from the edit loop and the push
        // loop.
        File deleteFile = new File(nacosPropertiesPath + File.separator + "weaver-common-serviceroute.properties");
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }

        deleteFile = new File(nacosPropertiesPath + File.separator + "weaver-metadata-dubbo-consumer.properties");
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }

        deleteFile = new File(nacosPropertiesPath + File.separator + "weaver-metadata-dubbo-provider-full.properties");
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }

        deleteFile = new File(nacosPropertiesPath + File.separator + "weaver-metadata-dubbo-provider.properties");
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }

        deleteFile = new File(nacosPropertiesPath + File.separator + "weaver-metadata-dubbo-provider-simple.properties");
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }

        deleteFile = new File(nacosPropertiesPath + File.separator + "weaver-metadata-service-path.properties");
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }

        File nacosFileDir = new File(nacosPropertiesPath);
        if (!nacosFileDir.exists() || !nacosFileDir.isDirectory()) {
            SystemMigrationLogger.info("找不到备份下来的nacos信息,停止导入nacos信息" + nacosPropertiesPath);
            return false;
        }
        File[] nacosArr = nacosFileDir.listFiles();

        // Fills the static NacosService.aroundPropMap; an empty map stops the method before any
        // file is edited.
        NacosService service = new NacosService();
        service.initAroundPropMap();
        Map<String, String> aroundPropMap = NacosService.aroundPropMap;
        if (null == aroundPropMap || aroundPropMap.size() < 1) {
            SystemMigrationLogger.info("获取不到需要修改的周边服务信息");
            return false;
        }

        SystemMigrationLogger.info("lastNginxUrl:" + lastNginxUrl + "//nowNginxUrl:" + nowNginxUrl);
        for (File file : nacosArr) {
            if (!file.isFile()) {
                continue;
            }

            //处理weaver-ecode-service.properties中的地址信息
            if (file.getName().contains("weaver-ecode-service.properties")) {
                Properties properties = PropUtil.getProperties(file);
                String value = properties.getProperty("weaver.ecode.service.url");
                if (null != value && value.length() > 0) {
                    // The "continue" skips every later step for this file, including
                    // fixMissConfigKey, the nginx swaps and the around-service updates.
                    if (value.contains("${")) {
                        SystemMigrationLogger.info("引用其他地址${}形式，不进行替换");
                        continue;
                    }
                    String fileStr = FileUtil.readString(file, Charset.defaultCharset());

                    Pattern pattern = Pattern.compile("(weaver.ecode.service.url=).*?(\\n)");
                    Matcher m = pattern.matcher(fileStr);

                    while (m.find()) {
                        String sourceStr = m.group();
                        if (null != sourceStr) {
                            boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.ecode.service.url=http://" + nowNginxUrl + "\n");
                            if (!flag) {
                                SystemMigrationLogger.info("替换weaver-ecode-service.properties新增文件内容失败");
                            }
                        }
                    }
                }
            }
            //处理weaver-common-cas-core.properties中的weaver.cas.private.single.custom.domains
            if (file.getName().contains("weaver-common-cas-core.properties")) {
                Properties properties = PropUtil.getProperties(file);
                String linkAddress = "http://" + nowNginxUrl;
                String value = properties.getProperty("weaver.cas.private.single.custom.domains");
                // A "${" reference also skips every remaining step for this file, not just this
                // key.
                if (null != value && value.length() > 0 && value.contains("${")) {
                    SystemMigrationLogger.info("引用其他地址${}形式，不进行替换");
                    continue;
                }
                // Unlike the stand-alone version, the domains key is only written when it already
                // has a value.
                if (null != value && value.length() > 0) {
                    properties.setProperty("weaver.cas.private.single.custom.domains", linkAddress);
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                }
            }

            //重写weaver.im.server.list[n]
            if (file.getName().contains("weaver-im.properties")) {
                List<MigrationDistributeEntity> entityList = listEntity();
                if (null != entityList && entityList.size() > 0) {
                    SystemMigrationLogger.info("开始处理weaver.im.server.list-->" + file.getAbsolutePath());
                    boolean imFlagDis = replaceFileStr(file.getAbsolutePath(), "weaver.im.server.list", "#weaver.im.server.list");
                    SystemMigrationLogger.info("注释掉原来的weaver.im.server.list信息:" + imFlagDis);
                    Map<String, Object> pushNacosPropMap = new HashMap<>();
                    int i = 0;
                    for (MigrationDistributeEntity entity : entityList) {
                        pushNacosPropMap.put("weaver.im.server.list[" + i++ + "]", entity.getIp());
                    }
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), pushNacosPropMap);
                }
            }

            //重写env.weaver.im.server.list[n]
            if (file.getName().contains("weaver-env.properties")) {
                List<MigrationDistributeEntity> entityList = listEntity();
                if (null != entityList && entityList.size() > 0) {
                    SystemMigrationLogger.info("开始处理env.weaver.im.server.list-->" + file.getAbsolutePath());
                    boolean imFlagDis = replaceFileStr(file.getAbsolutePath(), "env.weaver.im.server.list", "#env.weaver.im.server.list");
                    SystemMigrationLogger.info("注释掉原来的env.weaver.im.server.list信息:" + imFlagDis);
                    Map<String, Object> pushNacosPropMap = new HashMap<>();
                    int i = 0;
                    for (MigrationDistributeEntity entity : entityList) {
                        pushNacosPropMap.put("env.weaver.im.server.list[" + i++ + "]", entity.getIp());
                    }
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), pushNacosPropMap);
                }
            }


            //处理weaver.properties中primary.domain
            if (file.getName().contains("weaver.properties")) {
                Properties properties = PropUtil.getProperties(file);
                String value = properties.getProperty("primary.domain");
                // A missing, empty or referencing primary.domain skips the rest of this file's
                // steps. The name test is a substring match, so any name ending in
                // "weaver.properties" qualifies.
                if (null == value || value.length() < 1 || value.contains("${")) {
                    SystemMigrationLogger.info("primary.domain--->" + value + "不进行替换");
                    continue;
                }
                try {
                    //处理primary.domain以及weaver.dataMap[primary.domain]
                    String fileStr = FileUtil.readString(file, Charset.defaultCharset());
                    Pattern pattern = Pattern.compile("(primary.domain=).*?(\\n)");
                    Matcher m = pattern.matcher(fileStr);

                    while (m.find()) {
                        String sourceStr = m.group();

                        if (null != sourceStr) {
                            boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "primary.domain=http://" + nowNginxUrl + "\n");
                            if (!flag) {
                                SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                            }
                        }
                    }

                    pattern = Pattern.compile("(weaver.dataMap\\[primary.domain\\]=).*?(\\n)");
                    m = pattern.matcher(fileStr);

                    while (m.find()) {
                        String sourceStr = m.group();

                        if (null != sourceStr) {
                            boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, "weaver.dataMap[primary.domain]=http://" + nowNginxUrl + "\n");
                            if (!flag) {
                                SystemMigrationLogger.info("替换weaver.properties新增文件内容失败");
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weaver.properties中weaver.dataMap[primary.domain]配置失败:" + e.toString());
                }


            }


            // Runs only in redis cluster mode, i.e. checkRedisCluster returning "sucess", and each
            // of the three files gets its own sentinel keys.
            if ((file.getName().contains("weaver-cache.properties") || file.getName().contains("weaver-im.properties") ||
                    file.getName().contains("weaver-env.properties")) && checkRedisCluster().equals("sucess")) {
                try {
                    if (file.getName().contains("weaver-cache.properties")) {
                        SystemMigrationLogger.info("redis集群模式，新增sentinel的配置");
                        Properties properties = PropUtil.getProperties(file);
                        String value = properties.getProperty("weaver.cache.layering-cache.redis.cluster");
                        if (null != value && value.length() > 0) {

                            // The nodes key keeps its current value; in effect only the master
                            // name "mymaster" is added, and a "${" reference skips both.
                            value = properties.getProperty("weaver.cache.redis.sentinel.nodes");
                            if (null != value && value.length() > 0 && !value.contains("${")) {
                                properties.setProperty("weaver.cache.redis.sentinel.nodes", value);
                                properties.setProperty("weaver.cache.redis.sentinel.master", "mymaster");
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                                SystemMigrationLogger.info("集群环境，新增sentinel的配置成功---");
                            } else {
                                SystemMigrationLogger.info("weaver.cache.redis.sentinel.nodes引用了env的配置：" + value);
                            }
                        }
                    } else if (file.getName().contains("weaver-im.properties")) {
                        // weaver-im always gets type "2" and master "mymaster" for dbproxy and
                        // state redis in cluster mode, without checking existing values.
                        Properties properties = PropUtil.getProperties(file);
                        properties.setProperty("weaver.dbproxy.redis.type", "2");
                        properties.setProperty("weaver.state.redis.type", "2");
                        properties.setProperty("weaver.dbproxy.redis.senmaster", "mymaster");
                        properties.setProperty("weaver.state.redis.senmaster", "mymaster");
                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                        SystemMigrationLogger.info("集群环境，新增weaver-im哨兵的配置成功---");
                    } else if (file.getName().contains("weaver-env.properties")) {
                        // Here the sentinel nodes value is not tested for "${" before being
                        // written back.
                        Properties properties = PropUtil.getProperties(file);
                        String value = properties.getProperty("env.weaver.cache.layering-cache.redis.cluster");
                        if (null != value && value.length() > 0) {

                            value = properties.getProperty("env.weaver.cache.redis.sentinel.nodes");
                            if (null != value && value.length() > 0) {
                                properties.setProperty("env.weaver.cache.redis.sentinel.nodes", value);
                                properties.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                                SystemMigrationLogger.info("集群环境，新增sentinel的配置成功---");
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weaver-cache.properties中redis配置失败:" + e.toString());
                }
            }

            //es密码未加引用且缺少账号时补全es账号密码
            if (file.getName().equals("weaver-esearch-search-service.properties")) {

                Properties properties = PropUtil.getProperties(file);
                String value = properties.getProperty("weaver.common.esearch.client.elasticsearch.password");
                // Only when the password is set without a reference and no account key exists; the
                // password then comes from the first elasticsearch row and the account is set to
                // "elastic".
                if (null != value && value.length() >= 1 && !value.contains("${")) {
                    if (!properties.containsKey("weaver.common.esearch.client.elasticsearch.account")) {

                        //获取es的账号信息,然后替换
                        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
                        if (null == esList || esList.size() <= 0) {
                            SystemMigrationLogger.info("替换weaver-esearch-search-service.properties新增文件内容失败，around_server中es信息为空");
                        } else {
                            // A row without a password gives the text "null", which passes the
                            // length check.
                            String password = esList.get(0).get("password") + "";

                            if (null != password && password.length() > 0) {
                                properties.setProperty("weaver.common.esearch.client.elasticsearch.account", "elastic");
                                properties.setProperty("weaver.common.esearch.client.elasticsearch.password", password);
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                                SystemMigrationLogger.info("替换weaver-esearch-search-service.properties新增文件内容成功");
                            } else {

                                SystemMigrationLogger.info("替换weaver-esearch-search-service.properties新增文件内容失败，around_server中es账号密码为空");
                            }
                        }
                    }
                } else {
                    SystemMigrationLogger.info("weaver.common.esearch.client.elasticsearch.password--->" + value + "不进行替换");
                }

            }
            //修正im、统一认证、es等服务地址配置
            fixMissConfigKey(file);

            //替换nginx地址
            boolean nginxFlag = replaceFileStr(file.getAbsolutePath(), lastNginxUrl, nowNginxUrl);
            // Same nginx swap order as in standAlonePropertiesHandler; the flag reflects only the
            // last replacement made.
            if (null != commonCaseLastNginxUrl && commonCaseLastNginxUrl.length() > 0) {
                nginxFlag = replaceFileStr(file.getAbsolutePath(), commonCaseLastNginxUrl, nowNginxUrl);
            }
            // Stand-alone installs also swap the guessed ip:port forms from sourceServerIp.txt.
            if (NacosService.isStandAlone()) {
                Set<String> standAloneNginxSet = singleStandAloneNginx(migration_uuid);
                if (null != standAloneNginxSet && standAloneNginxSet.size() > 0) {
                    SystemMigrationLogger.info("单体单机环境，处理低版本E10存在未收敛的nginx地址问题");
                    for (String nginxUrl : standAloneNginxSet) {
                        SystemMigrationLogger.info("替换nginxUrl:" + nginxUrl + "//nowNginxUrl:" + nowNginxUrl);
                        nginxFlag = replaceFileStr(file.getAbsolutePath(), nginxUrl, nowNginxUrl);
                    }
                }
            }

            if (!nginxFlag) {
                SystemMigrationLogger.info("nginx--Url未替换成功");
            }

            if (file.getName().contains("weaver-env.properties")) {
                try {
                    aroundMsgWeaverEnvProperties(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换weaver-env.properties中配置失败:" + e.toString());
                }
            }


            boolean rabbitmqFlag = modifyNacosConfig("rabbitmq", file);
            boolean mongodbFlag = modifyNacosConfig("mongodb", file);

            //不允许修改
            boolean kafkaFlag = true;
            //weaver.zookeeper.connect不修改
            boolean zkFlag = true;
            boolean esFlag = modifyNacosConfig("elasticsearch", file);
            boolean redisFlag = modifyNacosConfig("redis", file);

            if (!redisFlag || !mongodbFlag || !kafkaFlag || !rabbitmqFlag || !esFlag || !zkFlag) {

                SystemMigrationLogger.info("有配置修改异常:" + file.getName());
                SystemMigrationLogger.info("rabbitmqFlag:" + rabbitmqFlag + "//mongodbFlag:" + mongodbFlag + "////kafkaFlag:" + kafkaFlag +
                        "//esFlag:" + esFlag + "//zkFlag:" + zkFlag + "//redisFlag:" + redisFlag);
            }

        }

        //非单体环境把修改好的nacos文件推送到nacos中
        if (!NacosService.isStandAlone()) {
            // Cluster mode pushes every listed file to DEFAULT_GROUP; the two dubbo provider names
            // are skipped even though they were deleted above.
            for (File file : nacosArr) {
                if (file.getName().contains("weaver-metadata-dubbo-provider-full.properties") || file.getName().contains("weaver-metadata-dubbo-provider-simple.properties")) {
                    continue;
                }
                // An exception from the push is not caught here and ends the method; a false
                // result is only logged.
                boolean pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
                SystemMigrationLogger.info("推送:" + file.getName() + "//结果:" + pushFlag);

                if (!pushFlag) {
                    SystemMigrationLogger.info("推送nacos数据到新环境失败:" + file.getName());
                }
            }
        }

        // True once the loop and pushes finish, whatever the per-file outcomes.
        return true;
    }

    /**
     * 缓存修正配置时使用的im、统一认证、es、nginx地址
     */
    public static Map<String, String> fixMissConfigKeyMap = null;
    /**
     * Builds the address cache on first call from the registry: weaver-im ip,
     * intunifyauth-backserver http URL with port, elasticsearch ip:port and nginx ip:port, each
     * from the first matching server. Later calls reuse it; nothing in this class resets the
     * field, so registry changes after the first call are not seen.
     */
    public static Map<String, String> getFixMissConfigKeyMap() {

        // The map is created before it is filled, so a call that finds no servers still caches an
        // empty map, and fixMissConfigKey then returns false on every later call.
        if (null == fixMissConfigKeyMap) {
            fixMissConfigKeyMap = new HashMap<>();
            List<ServerInfo> infoListIm = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            if (null != infoListIm && infoListIm.size() > 0) {
                SystemMigrationLogger.info("weaverImIp:" + infoListIm.get(0).getMachineInfo().getIp());
                // Only the first instance of each service is used when several exist.
                fixMissConfigKeyMap.put("weaverImIp", infoListIm.get(0).getMachineInfo().getIp());
            }
            List<ServerInfo> infoListIntunifyauth = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
            if (null != infoListIntunifyauth && infoListIntunifyauth.size() > 0) {
                SystemMigrationLogger.info("intunifyauthIpANndPort:http://" + infoListIntunifyauth.get(0).getMachineInfo().getIp() + ":" + infoListIntunifyauth.get(0).getServerport());
                fixMissConfigKeyMap.put("intunifyauthIpANndPort", "http://" + infoListIntunifyauth.get(0).getMachineInfo().getIp() + ":" + infoListIntunifyauth.get(0).getServerport());
            }
            List<ServerInfo> infoListEs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
            if (null != infoListEs && infoListEs.size() > 0) {
                SystemMigrationLogger.info("esIpAndPort:" + infoListEs.get(0).getMachineInfo().getIp() + ":" + infoListEs.get(0).getServerport());
                fixMissConfigKeyMap.put("esIpAndPort", infoListEs.get(0).getMachineInfo().getIp() + ":" + infoListEs.get(0).getServerport());
            }
            List<ServerInfo> infoListNginx = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (null != infoListNginx && infoListNginx.size() > 0) {
                SystemMigrationLogger.info("nginxIpAndPort:" + infoListNginx.get(0).getMachineInfo().getIp() + ":" + infoListNginx.get(0).getServerport());
                fixMissConfigKeyMap.put("nginxIpAndPort", infoListNginx.get(0).getMachineInfo().getIp() + ":" + infoListNginx.get(0).getServerport());
            }

        }

        return fixMissConfigKeyMap;
    }


    /**
     * Points IM, unified-auth and elasticsearch URLs in one property file at current addresses,
     * most IM URLs built from the nginx host on port 10484. Plain keys are only changed when
     * present, not containing "null" and not referencing "${"; env.* keys skip the "${" test. The
     * file is rewritten even when nothing changed.
     */
    public static boolean fixMissConfigKey(File file) {

        Map<String, String> configMap = getFixMissConfigKeyMap();
        // Returns false without touching the file when the cache is empty.
        if (null == configMap || configMap.size() < 1) {
            SystemMigrationLogger.info("获取不到需要替换的配置信息");
            return false;
        }

        String weaverImIp = "";
        if (configMap.containsKey("weaverImIp")) {
            weaverImIp = configMap.get("weaverImIp");
        }

        String intunifyauthIpANndPort = "";
        if (configMap.containsKey("intunifyauthIpANndPort")) {
            intunifyauthIpANndPort = configMap.get("intunifyauthIpANndPort");
        }
        String esIpAndPort = "";
        if (configMap.containsKey("esIpAndPort")) {
            esIpAndPort = configMap.get("esIpAndPort");
        }
        boolean updatFlag = true;
        Properties properties = PropUtil.getProperties(file);
        String nginxIpAndPort = "";
        if (configMap.containsKey("nginxIpAndPort")) {
            nginxIpAndPort = configMap.get("nginxIpAndPort");
        }
        String nginxIp = nginxIpAndPort.contains(":") ? nginxIpAndPort.substring(0, nginxIpAndPort.lastIndexOf(":")) : nginxIpAndPort;

        String value = properties.getProperty("weaver.dataMap[im.domain]");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("weaver.dataMap[im.domain]", "http://" + nginxIp + ":10484");
        }

        value = properties.getProperty("weaver.dataMap[intunifyauth.domain]");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            // With no cached intunifyauth entry this writes an empty string.
            properties.setProperty("weaver.dataMap[intunifyauth.domain]", intunifyauthIpANndPort);
        }

        value = properties.getProperty("em.im.imApi");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("em.im.imApi", "http://" + nginxIp + ":10484/sapi/im");
        }

        value = properties.getProperty("service.im.apiconnector");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.im.apiconnector", "http://" + nginxIp + ":10484/imApi");
        }

        value = properties.getProperty("service.im.webapp");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.im.webapp", "http://" + nginxIp + ":10484");
        }

        value = properties.getProperty("spring.elasticsearch.rest.uris");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            // With no cached elasticsearch entry this writes an empty string.
            properties.setProperty("spring.elasticsearch.rest.uris", esIpAndPort);
        }

        value = properties.getProperty("service.iminvoiceurl");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.iminvoiceurl", "http://" + nginxIp + ":10484/invoiceApi/");
        }

        value = properties.getProperty("service.imh5invoiceurl");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.imh5invoiceurl", "http://" + nginxIp + ":10484/invoiceWeb/");
        }

        value = properties.getProperty("service.im.invoice");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.im.invoice", "http://" + nginxIp + ":10484");
        }

        value = properties.getProperty("service.im.apiconnector");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.im.apiconnector", "http://" + nginxIp + ":10484/imApi");
        }

        value = properties.getProperty("service.im.webapp");
        if (null != value && !value.contains("null") && !value.contains("${")) {
            properties.setProperty("service.im.webapp", "http://" + nginxIp + ":10484");
        }

        //env.weaver.dataMap[im.domain]
        if (null != properties.getProperty("env.weaver.dataMap[im.domain]") && !properties.getProperty("env.weaver.dataMap[im.domain]").contains("null")) {
            // env.* keys are rewritten even when their value references another setting, unlike
            // the plain keys above.
            properties.setProperty("env.weaver.dataMap[im.domain]", "http://" + nginxIp + ":10484");
        }

        //env.weaver.dataMap[intunifyauth.domain]
        if (null != properties.getProperty("env.weaver.dataMap[intunifyauth.domain]") && !properties.getProperty("env.weaver.dataMap[intunifyauth.domain]").contains("null")) {
            properties.setProperty("env.weaver.dataMap[intunifyauth.domain]", intunifyauthIpANndPort);
        }

        //env.em.im.imApi
        if (null != properties.getProperty("env.em.im.imApi") && !properties.getProperty("env.em.im.imApi").contains("null")) {
            properties.setProperty("env.em.im.imApi", "http://" + nginxIp + ":10484/sapi/im");
        }

        //env.service.im.apiconnector
        if (null != properties.getProperty("env.service.im.apiconnector") && !properties.getProperty("env.service.im.apiconnector").contains("null")) {
            properties.setProperty("env.service.im.apiconnector", "http://" + nginxIp + ":10484/imApi");
        }

        //env.service.im.webapp
        if (null != properties.getProperty("env.service.im.webapp") && !properties.getProperty("env.service.im.webapp").contains("null")) {
            properties.setProperty("env.service.im.webapp", "http://" + nginxIp + ":10484");
        }

        //env.weaver.dataMap[intunifyauth.domain]
        if (null != properties.getProperty("env.weaver.dataMap[intunifyauth.domain]") && !properties.getProperty("env.weaver.dataMap[intunifyauth.domain]").contains("null")) {
            // Runs after the earlier block for the same key, so
            // env.weaver.dataMap[intunifyauth.domain] ends as the nginx host on port 1330.
            properties.setProperty("env.weaver.dataMap[intunifyauth.domain]", "http://" + nginxIp + ":1330");
        }

        try {
            // All properties are written back through PropUtil; an exception returns false and is
            // only logged.
            updatFlag = PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
        } catch (Exception e) {
            SystemMigrationLogger.info("更新nacos配置文件中rabbitmq信息抛出异常:" + e.toString());
            return false;
        }
        return updatFlag;
    }

    /**
     * Fetched once from SpringContextUtil when the class is first initialised; only
     * checkRedisCluster uses it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Points the env.* redis, rabbitmq, mongodb and elasticsearch keys in weaver-env.properties at
     * the current around-server rows. Other file names return false. Each section takes the last
     * row of its query, and an ip shorter than two characters returns false before any write.
     * Returns the result of the final write.
     */
    public static boolean aroundMsgWeaverEnvProperties(File file) {

        if (!file.getName().contains("weaver-env.properties")) {
            SystemMigrationLogger.info("不是weaver-env.properties文件，不处理");
            return false;
        }


        String ip = "";
        String port = "";
        String url = "";
        String pasword = "";

        Properties properties = PropUtil.getProperties(file);
        //处理redis替换
        List<Map<String, Object>> mapListRedis = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapListRedis && mapListRedis.size() > 0) {
            // ip, port and password are shared by all sections; each loop overwrites them with its
            // last row.
            for (Map<String, Object> mapObj : mapListRedis) {
                ip = mapObj.get("ip") + "";
                port = mapObj.get("port") + "";
                pasword = mapObj.get("password") + "";
            }
        }
        SystemMigrationLogger.info("redis周边信息数量:" + mapListRedis.size());
        SystemMigrationLogger.info("redis地址信息:" + ip + ":" + port);

        // Returns before any write, so no section of the file changes if redis has no usable ip.
        if (null == ip || ip.length() < 2) {
            SystemMigrationLogger.info("没有找到redis地址信息");
            return false;
        }

        String redisValue = properties.getProperty("env.weaver.cache.layering-cache.redis.host");
        SystemMigrationLogger.info("redis地址信息:" + redisValue);
        redisValue = properties.getProperty("env.weaver.cache.layering-cache.redis.cluster");
        // The redis cluster key decides the mode: an ip list with commas selects sentinel, a
        // single ip selects standalone.
        if (null != redisValue && !redisValue.contains("null") && redisValue.length() > 1) {
            if (ip.contains(",")) {
                properties.setProperty("env.weaver.cache.layering-cache.redis.deploy", "sentinel");

                //开始拼接redis的sentinel配置地址
                String[] ips = ip.split(",");
                for (String strIp : ips) {
                    url = url + "," + strIp + ":" + port;
                }
                url = url.replaceFirst(",", "");
                SystemMigrationLogger.info("集群环境替换env.weaver.cache.layering-cache.redis.cluster对应地址信息:" + url);
                properties.setProperty("env.weaver.cache.layering-cache.redis.cluster", url);
                properties.setProperty("env.weaver.cache.redis.sentinel.nodes", url);
                properties.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
                //weaver.state.redis.addr
                if (properties.containsKey("env.weaver.state.redis.addr")) {
                    properties.setProperty("env.weaver.state.redis.addr", url);
                }
                if (properties.containsKey("env.weaver.dbproxy.redis.type")) {
                    properties.setProperty("env.weaver.dbproxy.redis.type", "2");
                }
                if (properties.containsKey("env.weaver.state.redis.type")) {
                    properties.setProperty("env.weaver.state.redis.type", "2");
                }
                if (properties.containsKey("env.weaver.dbproxy.redis.senmaster")) {
                    properties.setProperty("env.weaver.dbproxy.redis.senmaster", "mymaster");
                }
                if (properties.containsKey("env.weaver.state.redis.senmaster")) {
                    properties.setProperty("env.weaver.state.redis.senmaster", "mymaster");
                }
                if (properties.containsKey("env.weaver.hook.redis.type")) {
                    properties.setProperty("env.weaver.hook.redis.type", "2");
                }
                if (properties.containsKey("env.weaver.cache.layering-cache.redis.deploy")) {
                    properties.setProperty("env.weaver.cache.layering-cache.redis.deploy", "sentinel");
                }
                if (properties.containsKey("env.weaver.cache.redis.sentinel.nodes")) {
                    properties.setProperty("env.weaver.cache.redis.sentinel.nodes", url);
                }
                if (properties.containsKey("env.weaver.cache.redis.sentinel.master")) {
                    properties.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
                }

            } else {
                SystemMigrationLogger.info("standalone周边替换地址信息-->");
                // Standalone mode writes "ip:port" into the cluster key and, if present, the state
                // redis address.
                properties.setProperty("env.weaver.cache.layering-cache.redis.deploy", "standalone");
                properties.setProperty("env.weaver.cache.layering-cache.redis.cluster", ip + ":" + port);
                if (properties.containsKey("env.weaver.state.redis.addr")) {
                    properties.setProperty("env.weaver.state.redis.addr", ip + ":" + port);
                }
            }
        }

        // Port and password keys are only written when the old value is longer than one character,
        // so one-character values stay.
        redisValue = properties.getProperty("env.weaver.cache.layering-cache.redis.port");
        if (null != redisValue && !redisValue.contains("null") && redisValue.length() > 1) {
            properties.setProperty("env.weaver.cache.layering-cache.redis.port", port);
        }

        redisValue = properties.getProperty("env.weaver.cache.layering-cache.redis.password");
        if (null != redisValue && !redisValue.contains("null") && redisValue.length() > 1) {
            properties.setProperty("env.weaver.cache.layering-cache.redis.password", pasword);
        }


        //处理Rabbitmq替换
        List<Map<String, Object>> mapListRabbitmq = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (null != mapListRabbitmq && mapListRabbitmq.size() > 0) {
            // The rabbitmq row's values now replace the redis values in the shared variables.
            for (Map<String, Object> mapObj : mapListRabbitmq) {
                ip = mapObj.get("ip") + "";
                port = mapObj.get("port") + "";
                pasword = mapObj.get("password") + "";
            }
        }

        if (null == ip || ip.length() < 2) {
            SystemMigrationLogger.info("没有找到rabbitmq地址信息");
            return false;
        }

        // These keys are written when present and not containing "null", with no check for "${"
        // references.
        String value = properties.getProperty("env.spring.rabbitmq.host");
        if (null != value && !value.contains("null")) {
            properties.setProperty("env.spring.rabbitmq.host", ip);
        }

        value = properties.getProperty("env.spring.rabbitmq.port");
        if (null != value && !value.contains("null")) {
            properties.setProperty("env.spring.rabbitmq.port", port);
        }

        value = properties.getProperty("env.spring.rabbitmq.password");
        if (null != value && !value.contains("null")) {
            properties.setProperty("env.spring.rabbitmq.password", pasword);
        }

        value = properties.getProperty("weaver.rabbitmq.pwd");
        if (null != value && !value.contains("null")) {
            properties.setProperty("weaver.rabbitmq.pwd", pasword);
        }

        SystemMigrationLogger.info("weaver-env.properties中rabbitmq信息替换成功");

        //处理mongodb替换
        List<Map<String, Object>> mapListMomgodb = AroundServerManager.getInstance().queryByType("mongodb");
        if (null != mapListMomgodb && mapListMomgodb.size() > 0) {
            // The mongodb url is rebuilt from each row, so the last row's ip:port is kept.
            for (Map<String, Object> mapObj : mapListMomgodb) {
                ip = mapObj.get("ip") + "";
                port = mapObj.get("port") + "";
                url = ip + ":" + port;
                pasword = mapObj.get("password") + "";
            }
        }
        if (null == ip || ip.length() < 2) {
            SystemMigrationLogger.info("没有找到mongodb地址信息");
            return false;
        }

        value = properties.getProperty("env.spring.data.mongodb.addrs");
        if (null != value && value.length() > 1) {
            properties.setProperty("env.spring.data.mongodb.addrs", url);
        }

        value = properties.getProperty("env.spring.data.mongodb.host");
        if (null != value && value.length() > 1) {
            properties.setProperty("env.spring.data.mongodb.host", ip);
        }

        value = properties.getProperty("env.spring.data.mongodb.port");
        if (null != value && value.length() > 1) {
            properties.setProperty("env.spring.data.mongodb.port", port);
        }

        value = properties.getProperty("env.weaver.im.mongodb.port");
        if (null != value && value.length() > 1) {
            properties.setProperty("env.weaver.im.mongodb.port", port);
        }

        value = properties.getProperty("env.weaver.im.mongodb.ip");
        if (null != value && value.length() > 1) {
            properties.setProperty("env.weaver.im.mongodb.ip", ip);
        }

        value = properties.getProperty("env.spring.data.mongodb.password");
        if (null != value && value.length() > 1) {
            properties.setProperty("env.spring.data.mongodb.password", pasword);
        }

        SystemMigrationLogger.info("weaver-env.properties中mongodb信息替换成功");

        //处理ES替换，要考虑ES集群和单例两种情况
        List<Map<String, Object>> mapListEs = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != mapListEs && mapListEs.size() > 0) {
            for (Map<String, Object> mapObj : mapListEs) {
                ip = mapObj.get("ip") + "";
                port = mapObj.get("port") + "";
                pasword = mapObj.get("password") + "";
            }
        }


        if (null == ip || ip.length() < 2) {
            SystemMigrationLogger.info("没有找到elasticsearchb地址信息");
            return false;
        }

        // A comma in the elasticsearch ip produces a comma-joined host list with the same port on
        // each host, built as in the redis case; otherwise a single ip:port.
        if (ip.contains(",")) {
            String[] ips = ip.split(",");
            url = "";
            for (String strIp : ips) {
                url = url + "," + strIp + ":" + port;
            }
            url = url.replaceFirst(",", "");
            SystemMigrationLogger.info("集群环境替换env.weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + url);
            if (properties.containsKey("env.weaver.common.esearch.client.elasticsearch.hosts")) {
                properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", url);
            }
            if (properties.containsKey("env.weaver.dataMap[elasticsearch.rest.uris]")) {
                properties.setProperty("env.weaver.dataMap[elasticsearch.rest.uris]", url);
            }
            if (properties.containsKey("env.spring.elasticsearch.rest.uris")) {
                properties.setProperty("env.spring.elasticsearch.rest.uris", url);
            }

        } else {
            url = ip + ":" + port;
            if (properties.containsKey("env.weaver.common.esearch.client.elasticsearch.hosts")) {
                properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", url);
            }
            if (properties.containsKey("env.weaver.dataMap[elasticsearch.rest.uris]")) {
                properties.setProperty("env.weaver.dataMap[elasticsearch.rest.uris]", url);
            }
            if (properties.containsKey("env.spring.elasticsearch.rest.uris")) {
                properties.setProperty("env.spring.elasticsearch.rest.uris", url);
            }
        }

        // The account is always set to "elastic" when the key exists, and the password to the
        // elasticsearch row's password.
        if (properties.containsKey("env.weaver.common.esearch.client.elasticsearch.account")) {
            properties.setProperty("env.weaver.common.esearch.client.elasticsearch.account", "elastic");
        }

        if (properties.containsKey("env.weaver.common.esearch.client.elasticsearch.password")) {
            properties.setProperty("env.weaver.common.esearch.client.elasticsearch.password", pasword);
        }
        SystemMigrationLogger.info("weaver-env.properties中ES信息替换成功");

        // The whole property set is written back once, after all four sections.
        return PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
    }

    /**
     * Updates one around-service type's keys in a property file from the first row of that type:
     * rabbitmq, mongodb, elasticsearch or redis. Returns true after a successful write, false when
     * there are no rows or the first row's ip is shorter than two characters. Any other type goes
     * on to the next row without writing and ends false.
     */
    public static boolean modifyNacosConfig(String type, File file) {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(type);
        if (null != mapList && mapList.size() > 0) {
            // The loop returns on the first row in nearly every path, so extra rows are only
            // reached after a failed write or for an unknown type.
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";

                if (ip == null || ip.length() < 2) {
                    SystemMigrationLogger.info("modifyNacosConfig--->替换" + type + "地址信息:" + ip + ":" + port);
                    return false;
                }

                String password = mapObj.get("password") + "";
                // The file is re-read per row, so edits made by earlier steps are kept.
                Properties properties = PropUtil.getProperties(file);
                boolean updatFlag = true;
                String value = "";
                if (type.equals("rabbitmq")) {
                    value = properties.getProperty("spring.rabbitmq.host");
                    // One key per type is checked for a "${" reference; if it refers elsewhere, no
                    // key of that type changes, but the file is still rewritten below.
                    if (null != value && !value.contains("null") && value.contains("${")) {
                        SystemMigrationLogger.info("引用了其他地方的地址，不做处理:" + value);
                    } else {

                        // Each key changes only if present and not containing "null", so missing
                        // keys are never added.
                        if (null != properties.getProperty("spring.rabbitmq.host") && !properties.getProperty("spring.rabbitmq.host").contains("null")) {
                            properties.setProperty("spring.rabbitmq.host", ip);
                        }

                        if (null != properties.getProperty("weaver.rabbitmq.host") && !properties.getProperty("weaver.rabbitmq.host").contains("null")) {
                            properties.setProperty("weaver.rabbitmq.host", ip);
                        }

                        if (null != properties.getProperty("spring.rabbitmq.password") && !properties.getProperty("spring.rabbitmq.password").contains("null")) {
                            properties.setProperty("spring.rabbitmq.password", password);
                        }

                        if (null != properties.getProperty("weaver.rabbitmq.pwd") && !properties.getProperty("weaver.rabbitmq.pwd").contains("null")) {
                            properties.setProperty("weaver.rabbitmq.pwd", password);
                        }

                        if (null != properties.getProperty("spring.rabbitmq.port") && !properties.getProperty("spring.rabbitmq.port").contains("null")) {
                            properties.setProperty("spring.rabbitmq.port", port);
                        }

                        if (null != properties.getProperty("weaver.rabbitmq.port") && !properties.getProperty("weaver.rabbitmq.port").contains("null")) {
                            properties.setProperty("weaver.rabbitmq.port", port);
                        }
                    }
                } else if (type.equals("mongodb")) {

                    value = properties.getProperty("weaver.im.mongodb.ip");
                    // For mongodb the sentinel key is weaver.im.mongodb.ip.
                    if (null != value && !value.contains("null") && value.contains("${")) {
                        SystemMigrationLogger.info(file.getName() + "引用了其他地方的地址，不做处理:" + value);
                    } else {
                        if (null != properties.getProperty("weaver.im.mongodb.pwd") && !properties.getProperty("weaver.im.mongodb.pwd").contains("null")) {
                            properties.setProperty("weaver.im.mongodb.pwd", password);
                        }

                        //可能不存在这个配置
                        if (null != properties.getProperty("weaver.im.mongodb.ip") && !properties.getProperty("weaver.im.mongodb.ip").contains("null")) {
                            properties.setProperty("weaver.im.mongodb.ip", ip);
                        }
                        if (null != properties.getProperty("spring.data.mongodb.host") && !properties.getProperty("spring.data.mongodb.host").contains("null")) {
                            properties.setProperty("spring.data.mongodb.host", ip);
                        }
                        if (null != properties.getProperty("spring.data.mongodb.password") && !properties.getProperty("spring.data.mongodb.password").contains("null")) {
                            properties.setProperty("spring.data.mongodb.password", password);
                        }
                        if (null != properties.getProperty("spring.data.mongodb.port") && !properties.getProperty("spring.data.mongodb.port").contains("null")) {
                            properties.setProperty("spring.data.mongodb.port", port);
                        }
                        if (null != properties.getProperty("weaver.im.mongodb.port") && !properties.getProperty("weaver.im.mongodb.port").contains("null")) {
                            properties.setProperty("weaver.im.mongodb.port", port);
                        }
                    }

                } else if (type.equals("elasticsearch")) {
                    value = properties.getProperty("weaver.common.esearch.client.elasticsearch.hosts");
                    // For elasticsearch the sentinel key is the client hosts value, and both host
                    // keys accept comma lists.
                    if (null != value && !value.contains("null") && value.contains("${")) {
                        SystemMigrationLogger.info(file.getName() + "引用了其他地方的地址，不做处理:" + value);
                    } else {
                        if (null != properties.getProperty("weaver.common.esearch.client.elasticsearch.hosts") && !properties.getProperty("weaver.common.esearch.client.elasticsearch.hosts").contains("null")) {
                            //处理ES集群地址
                            if (ip.contains(",")) {
                                String[] ips = ip.split(",");
                                String url = "";
                                for (String strIp : ips) {
                                    url = url + "," + strIp + ":" + port;
                                }
                                url = url.replaceFirst(",", "");
                                SystemMigrationLogger.info("集群环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + url);
                                properties.setProperty("weaver.common.esearch.client.elasticsearch.hosts", url);
                            } else {
                                properties.setProperty("weaver.common.esearch.client.elasticsearch.hosts", ip + ":" + port);
                            }
                        }
                        if (null != properties.getProperty("spring.elasticsearch.rest.uris") && !properties.getProperty("spring.elasticsearch.rest.uris").contains("null")) {

                            //处理ES集群地址
                            if (ip.contains(",")) {
                                String[] ips = ip.split(",");
                                String url = "";
                                for (String strIp : ips) {
                                    url = url + "," + strIp + ":" + port;
                                }
                                url = url.replaceFirst(",", "");
                                SystemMigrationLogger.info("集群环境替换spring.elasticsearch.rest.uris对应地址信息:" + url);
                                properties.setProperty("spring.elasticsearch.rest.uris", url);
                            } else {
                                properties.setProperty("spring.elasticsearch.rest.uris", ip + ":" + port);
                            }
                        }
                    }
                } else if (type.equals("redis")) {
                    value = properties.getProperty("weaver.cache.layering-cache.redis.host");
                    // For redis the sentinel key is the layering-cache host.
                    if (null != value && !value.contains("null") && value.contains("${")) {
                        SystemMigrationLogger.info(file.getName() + "引用了其他地方的地址，不做处理:" + value);
                    } else {
                        if (null != properties.getProperty("weaver.cache.layering-cache.redis.host") && !properties.getProperty("weaver.cache.layering-cache.redis.host").contains("null")) {
                            properties.setProperty("weaver.cache.layering-cache.redis.host", ip);
                        }
                        if (null != properties.getProperty("cas.ticket.registry.redis.host") && !properties.getProperty("cas.ticket.registry.redis.host").contains("null")) {
                            properties.setProperty("cas.ticket.registry.redis.host", ip);
                        }
                        if (null != properties.getProperty("cas.ticket.registry.redis.port") && !properties.getProperty("cas.ticket.registry.redis.port").contains("null")) {
                            properties.setProperty("cas.ticket.registry.redis.port", port);
                        }
                        if (null != properties.getProperty("weaver.dbproxy.redis.ip") && !properties.getProperty("weaver.dbproxy.redis.ip").contains("null")) {
                            // Any file first gets ip:port here; files whose name contains
                            // "weaver-im" then get the comma-list form below.
                            properties.setProperty("weaver.dbproxy.redis.ip", ip + ":" + port);
                        }

                        if (file.getName().contains("weaver-im")) {
                            if (null != properties.getProperty("weaver.dbproxy.redis.ip") && !properties.getProperty("weaver.dbproxy.redis.ip").contains("null")) {
                                //处理redis集群地址
                                if (ip.contains(",")) {
                                    String[] ips = ip.split(",");
                                    String url = "";
                                    for (String strIp : ips) {
                                        url = url + "," + strIp + ":" + port;
                                    }
                                    url = url.replaceFirst(",", "");
                                    SystemMigrationLogger.info("集群环境替换weaver.dbproxy.redis.ip对应地址信息:" + url);
                                    properties.setProperty("weaver.dbproxy.redis.ip", url);
                                } else {
                                    properties.setProperty("weaver.dbproxy.redis.ip", ip + ":" + port);
                                }
                            }
                        }


                        if (null != properties.getProperty("weaver.dbproxy.redis.pwd") && !properties.getProperty("weaver.dbproxy.redis.pwd").contains("null")) {
                            properties.setProperty("weaver.dbproxy.redis.pwd", password);
                        }
                        if (null != properties.getProperty("weaver.state.redis.addr") && !properties.getProperty("weaver.state.redis.addr").contains("null")) {
                            properties.setProperty("weaver.state.redis.addr", ip + ":" + port);
                        }


                        if (file.getName().contains("weaver-im")) {
                            if (null != properties.getProperty("weaver.state.redis.addr") && !properties.getProperty("weaver.state.redis.addr").contains("null")) {
                                //处理redis集群地址
                                if (ip.contains(",")) {
                                    String[] ips = ip.split(",");
                                    String url = "";
                                    for (String strIp : ips) {
                                        url = url + "," + strIp + ":" + port;
                                    }
                                    url = url.replaceFirst(",", "");
                                    SystemMigrationLogger.info("集群环境替换weaver.state.redis.addr对应地址信息:" + url);
                                    properties.setProperty("weaver.state.redis.addr", url);
                                } else {
                                    properties.setProperty("weaver.state.redis.addr", ip + ":" + port);
                                }
                            }
                        }

                        if (null != properties.getProperty("weaver.state.redis.pwd") && !properties.getProperty("weaver.state.redis.pwd").contains("null")) {
                            properties.setProperty("weaver.state.redis.pwd", password);
                        }
                        if (null != properties.getProperty("weaver.hook.redis.addr") && !properties.getProperty("weaver.hook.redis.addr").contains("null")) {
                            properties.setProperty("weaver.hook.redis.addr", ip + ":" + port);
                        }

                        if (file.getName().contains("weaver-im")) {
                            if (null != properties.getProperty("weaver.hook.redis.addr") && !properties.getProperty("weaver.hook.redis.addr").contains("null")) {
                                //处理redis集群地址
                                if (ip.contains(",")) {
                                    String[] ips = ip.split(",");
                                    String url = "";
                                    for (String strIp : ips) {
                                        url = url + "," + strIp + ":" + port;
                                    }
                                    url = url.replaceFirst(",", "");
                                    SystemMigrationLogger.info("集群环境替换weaver.hook.redis.addr对应地址信息:" + url);
                                    properties.setProperty("weaver.hook.redis.addr", url);
                                } else {
                                    properties.setProperty("weaver.hook.redis.addr", ip + ":" + port);
                                }
                            }
                        }

                        if (null != properties.getProperty("weaver.hook.redis.pwd") && !properties.getProperty("weaver.hook.redis.pwd").contains("null")) {
                            properties.setProperty("weaver.hook.redis.pwd", password);
                        }

                        if (null != properties.getProperty("weaver.cache.layering-cache.redis.password") && !properties.getProperty("weaver.cache.layering-cache.redis.password").contains("null")) {
                            properties.setProperty("weaver.cache.layering-cache.redis.password", password);
                        }
                        if (null != properties.getProperty("weaver.cache.layering-cache.redis.port") && !properties.getProperty("weaver.cache.layering-cache.redis.port").contains("null")) {
                            properties.setProperty("weaver.cache.layering-cache.redis.port", port);
                        }

                        //处理集群模式
                        if (null != properties.getProperty("weaver.cache.layering-cache.redis.cluster") && !properties.getProperty("weaver.cache.layering-cache.redis.cluster").contains("null")) {
                            //ip中含多个地址时按哨兵模式处理，否则按单机处理
                            if (ip.contains(",")) {
                                // A comma in the ip selects sentinel deploy mode and a host list;
                                // a single ip selects standalone with "ip:port".
                                properties.setProperty("weaver.cache.layering-cache.redis.deploy", "sentinel");
                                //开始拼接redis的sentinel配置地址
                                String[] ips = ip.split(",");
                                String url = "";
                                for (String strIp : ips) {
                                    url = url + "," + strIp + ":" + port;
                                }
                                url = url.replaceFirst(",", "");
                                SystemMigrationLogger.info("集群环境替换weaver.cache.layering-cache.redis.cluster对应地址信息:" + url);
                                properties.setProperty("weaver.cache.layering-cache.redis.cluster", url);
                            } else {
                                properties.setProperty("weaver.cache.layering-cache.redis.deploy", "standalone");
                                properties.setProperty("weaver.cache.layering-cache.redis.cluster", ip + ":" + port);
                            }

                        }
                    }
                } else {
                    // Unknown types leave the flag false, so nothing is written for them.
                    updatFlag = false;
                }

                // A write exception is logged and the loop moves to the next row instead of
                // returning.
                if (updatFlag) {
                    try {

                        PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                        return true;
                    } catch (Exception e) {
                        SystemMigrationLogger.info("更新nacos配置文件中rabbitmq信息抛出异常:" + e.toString());
                    }
                }
            }
        }

        // Reached when no rows exist, when writes failed for every row, or for an unknown type.
        SystemMigrationLogger.info("替换nacos中周边服务信息失败");
        return false;
    }

    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            StringBuilder sb = new StringBuilder();
            // FileReader and FileWriter use the platform default charset, so the file is decoded
            // and re-encoded with it.
            try (FileReader fis = new FileReader(filePath)) {
                char[] data = new char[1024];
                int rn = 0;

                while ((rn=fis.read(data)) > 0) {
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
            }
            // String.replace is a literal swap with no regex, so dots and brackets in sourceStr
            // match only themselves.
            String str = sb.toString().replace(sourceStr, targetStr);
            // The file is truncated and rewritten even when the text did not change.
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 主要校验是否为集群模式
     */
    public static String checkRedisCluster() {
        // Returns "sucess", spelled this way and compared with that spelling by callers, when
        // redis counts as clustered; "failed" otherwise; or a descriptive message when no redis
        // row exists, which callers treat as not clustered.
        String res = "failed";
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null == mapList || mapList.size() < 1) {
            return "获取不到around_server表里的redis信息，安装周边异常，联系管理员";
        }

        String ip = "";
        ip = (String) mapList.get(0).get("ip");
        // Only the first redis row is checked; a comma-separated ip list there already counts as a
        // cluster.
        if (ip.contains(",")) {
            SystemMigrationLogger.info("around_server中reids为集群:" + ip);
            res = "sucess";
        } else {

            // Otherwise active redis machines are counted: status 4, not deleted and enabled.
            String sql = " select id,machine_id  from server_machine where server_name='redis' and status = 4 and deleted =0 and enable =1 ";
            List<Map<String, Object>> machineList = jdbcTemplate.queryForList(sql);
            // One or no matching machine means single-node redis; two or more count as a cluster.
            if (null == machineList || machineList.size() <= 1) {
                SystemMigrationLogger.info("当前环境为单机redis，不需要配置redis sentinel");
                res = "failed";
            } else {
                SystemMigrationLogger.info("当前环境为redis集群，需要在weaver-cache.properties中配置redis sentinel的配置信息" + machineList.toString());
                res = "sucess";
            }

        }

        return res;
    }

    /**
     * Records one nacos_message row per migrated server that has a micro-service entry, holding
     * the task id, old and new ips and the service's data id. Servers without an entry are
     * skipped; an empty list inserts nothing.
     */
    public static void handlerNacosMessage(String taskId) {
        //将迁移服务信息对应的nacos信息添加到nacos_message表中
        List<MigrationServerMessage> serverMessages = migrationServerMpper.getEntityList();
        if (null == serverMessages || serverMessages.size() <= 0) {
            return;
        }
        //获取微服务的dataId和微服务名称
        for (MigrationServerMessage message : serverMessages) {
            String serverName = message.getServerName();
            String lastIp = message.getLastIp();
            String nowIp = message.getIp();

            // A server whose name has no micro-service record is skipped with no row written.
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByName(serverName);
            if (null == map) {
                continue;
            }
            String data_id = map.get("data_id") + "";

            NacosMessage nacosMessage = new NacosMessage();
            nacosMessage.setTaskId(taskId);
            nacosMessage.setNowIp(nowIp);
            nacosMessage.setServerName(serverName);
            nacosMessage.setSourceIp(lastIp);
            nacosMessage.setData_id(data_id);
            // Each insert is separate, so rows written before a failure remain.
            mapper.insertNacosMessage(nacosMessage);
        }
    }

    /**
     * Backs up Nacos configuration by listing configs from the server's REST endpoint and writing
     * each item's content to nacosFileDir under its data id as the file name. Returns false on any
     * exception; files written before that remain.
     */
    public static boolean DownloadNacosData(String nacosUrl, String nacosFileDir) {
        //备份迁移前E10的所有nacos数据
        new RestTemplate();
        // Only page 1 with a page size of 2000 is requested, so at most 2000 configs are saved;
        // empty group and tenant parameters leave those filters unset.
        String getConfigUrl = nacosUrl + "/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=2000&tenant=&" +
                "search=accurate";
        //日志中不输出认证参数
        String logConfigUrl = getConfigUrl;
        //是否开启了权限认证
        if (NacosUtil.isAuthEnabled()) {
            // When authentication is enabled, the user name and password are appended to the
            // request URL but not to the logged copy.
            Map<String, String> map = NacosUtil.getAuthParams();
            if (null != map && map.size() > 0) {
                String username = map.get("username");
                String password = map.get("password");
                if (null != username && null != password) {
                    getConfigUrl = getConfigUrl + "&username=" + username + "&password=" + password;
                }
            }
        }
        FileWriter writer = null;
        try {
            SystemMigrationLogger.info("开始调用Nacos获取所有配置文件信息：" + logConfigUrl);
            // The response body must be JSON with a pageItems array; if it is missing, iterating
            // it throws and the method returns false.
            JSONArray array = (JSONArray) JSONObject.parseObject(HttpClient.doGetForLicense(getConfigUrl).entity).get("pageItems");
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                String content = jsonObject.getString("content");
                // The data id becomes the file name inside nacosFileDir, so a later config with
                // the same data id overwrites the earlier file.
                String dataId = nacosFileDir + File.separator + jsonObject.getString("dataId");
                writer = new FileWriter(dataId);
                writer.write(content);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份读取Nacos数据异常:" + e.toString());
            // The finally block below closes a writer left open when writing one item threw.
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
