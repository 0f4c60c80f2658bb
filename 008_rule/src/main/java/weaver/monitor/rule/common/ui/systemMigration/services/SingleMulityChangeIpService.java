/*
 * Applies an old-to-new IP mapping across a migrated deployment, with the mapping read from a
 * dated ChangeIp.properties file by getChangeIpMap. changeIpMasterNodeIp first copies four
 * database tables to timestamped backup tables and then rewrites their ip columns.
 * mulityModifyServerConfig rewrites the configuration files of five named services: services on
 * the machine with a fixed id are edited in place, and for every other host the mapping is posted
 * to that host's agent. Both methods store the mapping in the static changeIpMap. Each failing
 * step writes its message to the static showErrorMsg and returns it, while full success returns
 * "success". Rows and files go through a placeholder stage, so swapped addresses are not rewritten
 * twice.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * All members are static, so the mapping and the last error message are shared by every caller in
 * the process.
 */
public class SingleMulityChangeIpService {
    
    /**
     * Message of the latest failure. Each failing step overwrites it and also returns it, and
     * success paths leave any earlier value in place.
     */
    public static String showErrorMsg = "";
    /**
     * Resolved from the Spring context once, when the class is first loaded.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Old-to-new IP mapping shared by the two top-level methods. Each reloads it through
     * getChangeIpMap, and only a fully successful mulityModifyServerConfig resets it to null.
     */
    public static Map<String, String> changeIpMap = null;
    /**
     * Gives the backup-table suffix: the current time as year, month, day, hour, minute and second
     * digits, so backups made in different seconds get different names.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    
    /**
     * 修改主节点数据库中的IP信息 包括 机器列表、周边服务、代理信息、数据库连接
     *
     * @return 成功时候就是success
     */
    public static String changeIpMasterNodeIp() {
        changeIpMap = SingleMulityChangeIpService.getChangeIpMap();
        // A null mapping means getChangeIpMap has already put the reason in showErrorMsg, which is
        // returned unchanged.
        if (changeIpMap == null) {
            return showErrorMsg;
        }
        String sqlCheckIp = "select ip from machine_info ";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sqlCheckIp);
        // An empty machine_info table ends the run before any backup or update is made.
        if (list == null || list.size() < 1) {
            SystemMigrationLogger.err("数据库中没有机器信息", "SingleMulityChangeIpService.changeIpMasterNodeIp");
            showErrorMsg = "数据库中没有机器信息";
            return showErrorMsg;
        }
        Set<String> machineIpSet = new HashSet<String>();
        for (Map<String, Object> map : list) {
            String ip = (String) map.get("ip");
            machineIpSet.add(ip);
        }
    
        try {
            // One shared suffix ties the four backups of a run together. A failed backup is only
            // logged, and the updates below still run.
            String endPrefix = sdf.format(new Date());
            jdbcTemplate.execute("create table machine_info_changeIpBakup_" + endPrefix + "  as select * from machine_info");
            jdbcTemplate.execute("create table around_server_changeIpBakup_" + endPrefix + " as select * from around_server");
            jdbcTemplate.execute("create table monitoragent_changeIpBakup_" + endPrefix + " as select * from monitoragent");
            jdbcTemplate.execute("create table connection_db_changeIpBakup_" + endPrefix + " as select * from connection_db");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份失败,不影响主体逻辑运行：" + e.toString() + "SingleMulityChangeIpService.changeIpMasterNodeIp");
        }
    
        // The same old-to-new pair is applied to all four tables, so they stay consistent with
        // each other.
        String sql = "update machine_info set ip = ? where ip = ?";
        String sql2 = "update around_server set ip = ? where ip = ?";
        String sql3 = "update monitoragent set ip = ? where ip = ?";
        String sql4 = "update connection_db set ip = ? where ip = ?";
        // Every old IP is first set to "#" + old IP, which no IP equals, and the loop below sets
        // that to the new IP, so a new IP that is also an old one (two hosts swapped) is not
        // changed a second time.
        for (String key : changeIpMap.keySet()) {
            try {
                // A failure in this marking pass returns at once, before the second pass runs.
                for (String s : new String[]{sql, sql2, sql3, sql4}) {
                    jdbcTemplate.update(s, new Object[]{"#" + key, key});
                }
            } catch (Exception e) {
                e.printStackTrace();
                showErrorMsg = "变更IP失败：" + e.toString();
                SystemMigrationLogger.info("SingleMulityChangeIpService.changeIpMasterNodeIp变更IP失败：" + e.toString());
                return showErrorMsg;
            }
        }
        for (String key : changeIpMap.keySet()) {
            try {
                // The new IP is bound first and the marked old IP second, matching "set ip = ?
                // where ip = ?".
                jdbcTemplate.update(sql, new Object[]{changeIpMap.get(key), "#" + key});
                SystemMigrationLogger.info("变更IP成功：" + sql + changeIpMap.get(key) + "////" + key);
                jdbcTemplate.update(sql2, new Object[]{changeIpMap.get(key), "#" + key});
                SystemMigrationLogger.info("变更IP成功：" + sql2 + changeIpMap.get(key) + "////" + key);
                jdbcTemplate.update(sql3, new Object[]{changeIpMap.get(key), "#" + key});
                SystemMigrationLogger.info("变更IP成功：" + sql3 + changeIpMap.get(key) + "////" + key);
                jdbcTemplate.update(sql4, new Object[]{changeIpMap.get(key), "#" + key});
                SystemMigrationLogger.info("变更IP成功：" + sql4 + changeIpMap.get(key) + "////" + key);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorMsg = "变更IP失败：" + e.toString();
                SystemMigrationLogger.info("SingleMulityChangeIpService.changeIpMasterNodeIp变更IP失败：" + e.toString());
                return showErrorMsg;
            }
            // After each key's four updates, all rows of dbsetting and then server_info_databases
            // are deleted. A failure of either delete is only logged, so the method can still
            // return success.
            String deleteSql = "delete from server_info_databases where 1=1";
            String deleteSql2 = "delete from dbsetting where 1=1";
            try {
                jdbcTemplate.execute(deleteSql2);
                SystemMigrationLogger.info("删除dbsetting成功：" + deleteSql2);
    
                jdbcTemplate.execute(deleteSql);
                SystemMigrationLogger.info("删除server_info_databases成功：" + deleteSql);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.err("删除server_info_databases,dbsetting失败：" + e.toString(), "SingleMulityChangeIpService.changeIpMasterNodeIp");
            }
        }
        // Reached only when every update in both passes succeeded.
        return "success";
    }
    
    
    //修改代理节点配置信息
    public static String mulityModifyServerConfig() {
        changeIpMap = SingleMulityChangeIpService.getChangeIpMap();
        // Unlike changeIpMasterNodeIp, a null mapping here replaces getChangeIpMap's message with
        // a general one.
        if (changeIpMap == null) {
            showErrorMsg = "变更IP失败：未获取到IP变更信息";
            return showErrorMsg;
        }
    
        //先校验代理节点联通性
        if (!EnvCheck.checkRobotStatus()) {
            SystemMigrationLogger.info("代理节点联通性检测不通过，请参考手册是否修改并重启了代理节点服务 https://manual.example/s/migration");
            showErrorMsg = "代理节点联通性检测不通过，请检查机器列表是否正确，检查代理节点是否配置好参数，手册链接: https://manual.example/s/migration";
            return showErrorMsg;
        }
    
        SystemMigrationLogger.info("开始处理各个代理节点相关IP，处理config-center,catalina.sh,conf.d");
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("ServerInfo中获取不到信息");
            showErrorMsg = "ServerInfo中获取不到信息";
            return showErrorMsg;
        }
        for (ServerInfo serverInfo : infoList) {
            String serverName = serverInfo.getServerName();
            
            //需要处理的服务有    E10   weaver-im  weaver-secondev-service  weaver-intunifyauth-backserver nginx
            if (!serverName.equals("E10") && !serverName.equals("weaver-im") && !serverName.equals("weaver-secondev-service")
                    && !serverName.equals("weaver-intunifyauth-backserver") && !serverName.equals("nginx")) {
                continue;
            }
            // Address of the machine hosting this service; for services on other hosts, it is
            // where the remote request is sent.
            String ip = serverInfo.getMachineInfo().getIp();

            SystemMigrationLogger.info("开始修改配置文件：" + serverName);
            //处理config-center文件
            String configCenterPath;
            // Directory whose direct files are rewritten for E10, weaver-im and
            // weaver-secondev-service.
            configCenterPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
            
            //处理catalina.sh文件
            String catalinaPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
            // On Windows the batch start script is edited instead of catalina.sh.
            if (SystemUtils.IS_OS_WINDOWS) {
                catalinaPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.bat";
            }
            
            //处理nginx的配置
            String nginxPath = serverInfo.getInstallPath() + File.separator + "conf.d";
            
            
            // Services on the machine whose id equals this fixed id, the same id checkRobotStatus
            // uses to find masterIp, are edited locally. Services on every other machine go
            // through that machine's agent.
            if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {//如果是主节点上面的ip
                if (serverName.equals("E10")) {
                    //处理config-center文件
                    String res = masterChangeServerConfigIp(configCenterPath, changeIpMap);
                    SystemMigrationLogger.info(serverName + "修改配置文件结果：" + res);
                    if (!res.equals("success")) {
                        return res;
                    }
                    //处理catalina.sh文件
                    res = masterChangeServerFileIp(catalinaPath, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                } else if (serverName.equals("weaver-im")) {
                    
                    //处理config-center文件
                    String res = masterChangeServerConfigIp(configCenterPath, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                    //config路径下的etc路径下的配置文件
                    String configEtc = serverInfo.getInstallPath() + File.separator + "config" + File.separator + "etc";
                    res = masterChangeServerConfigIp(configEtc, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                } else if (serverName.equals("weaver-secondev-service")) {
                    String res = masterChangeServerConfigIp(configCenterPath, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                    res = masterChangeServerFileIp(catalinaPath, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                } else if (serverName.equals("weaver-intunifyauth-backserver")) {
                    // weaver-intunifyauth-backserver only has its start script changed.
                    String res = masterChangeServerFileIp(catalinaPath, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                } else if (serverName.equals("nginx")) {
                    String res = masterChangeServerConfigIp(nginxPath, changeIpMap);
                    if (!res.equals("success")) {
                        return res;
                    }
                }
                SystemMigrationLogger.info(serverName + "修改配置文件成功");
                
            } else { //如果是非主节点上面的ip
    
                //远程修改代理节点配置信息
                Map<String, Object> map = new HashMap<>();
                map.put("installPath", serverInfo.getInstallPath());
                map.put("serverName", serverName);
                map.put("ip", ip);
                // The mapping is sent as "old:new" pairs joined by commas. For {a=c, b=d} the loop
                // builds ",a:c,b:d", and replaceFirst drops the leading comma to give "a:c,b:d".
                String str = "";//转成string发过去
                for (String key : changeIpMap.keySet()) {
                    str = str + "," + key + ":" + changeIpMap.get(key);
                }
                if (str.length() > 1) {
                    str = str.replaceFirst(",", "");
                }
                map.put("changeIpMap", str);
                
                try {//远程修改代理节点配置信息
                    // The whole parameter map, including the install path and service name, is
                    // posted to the agent at the service's host.
                    String respon = HttpClient.doPostSecurity("changeServerIPRobot", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // Only a JSON reply whose status is "1" counts as success. A status of "0",
                    // any other status, a missing status or a reply that is not a JSON object all
                    // stop the run, with the reply as the message.
                    if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                        SystemMigrationLogger.info("修改成功：" + respon);
    
                    } else if (null != jsonObject && null != jsonObject.getString("status") && "0".equals(jsonObject.getString("status"))) {
                        SystemMigrationLogger.info("修改失败：" + respon);
                        showErrorMsg = "修改失败：" + respon;
                        return showErrorMsg;
                    } else {
                        SystemMigrationLogger.info("修改失败：" + respon);
                        showErrorMsg = "修改失败：" + respon;
                        return showErrorMsg;
                    }
    
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMsg = "修改失败：" + ip + "////" + e.toString();
                    SystemMigrationLogger.info(showErrorMsg);
                    return showErrorMsg;
                }
                
            }
        }
        
        // Cleared only here, so after any failure the mapping stays in the static field until the
        // next reload.
        changeIpMap = null;
        return "success";
    }
    
    
    /**
     * Asks the agent on each enabled machine, other than the master monitor, to check itself
     * against masterIp. It stops at the first failure with a message naming that host, and returns
     * "success" when all pass or when no machine is enabled.
     */
    public static String checkRobotStatus() {
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        // Looked up by the same fixed id that mulityModifyServerConfig uses to pick local edits.
        String masterIp = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();
        
        if (null != machineInfos && machineInfos.size() > 0) {
            for (MachineInfo info : machineInfos) {
                String ip = info.getIp();
                if (MachineInfoManager.getInstance().isMasterMonitor(info.getId())) {
                    SystemMigrationLogger.info("主节点不测试联通性");
                    continue;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("masterIp", masterIp);
                
                
                String resp = HttpClient.doPostSecurity("changeIpCheckRobotStatus", "e-monitor-robot-e10", ip, params, 889032704, 86400000);
                SystemMigrationLogger.info("联通性检测结果：" + resp);
                // A blank reply counts as a failed check.
                if (Util.isBlank(resp)) {
                    SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，请按手册配置代理节点e-monitor-robot信息,手册链接：https://manual.example/s/migration");
                    return "代理节点:" + ip + "联通新检测不通过，请按手册配置代理节点e-monitor-robot信息,手册链接：https://manual.example/s/migration";
                }
                try {
                    JSONObject json = JSON.parseObject(resp);
                    // A missing status or msg field throws inside the try block and is reported as
                    // a failed check for this host.
                    String status = json.getString("status").toString();
                    String message = json.getString("msg").toString();
                    SystemMigrationLogger.info("联通性检测结果：" + status + "////" + message);
                    if ("1".equals(status)) {
                        continue;
                    } else {
                        return ip + "节点检测不通过：" + message;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，请联系李明协助");
                    return "代理节点:" + ip + "联通新检测不通过，请联系李明协助";
                }
                
                
            }
        }
        return "success";
    }
    
    
    //把服务的装有ip的配置文件整个串都根据changeMap进行修改
    public static String masterChangeServerConfigIp(String dirPath, Map<String, String> changeIpMap) {
        // Only direct files of dirPath are edited, in the order listFiles returns them.
        // Subdirectories are logged and skipped, and the first failing file ends the walk with its
        // message.
        File dir = new File(dirPath);
        if (!dir.exists()) {
            SystemMigrationLogger.err("目录不存在：" + dirPath, "SingleMulityChangeIpService.masterChangeServerConfigIp");
            showErrorMsg = "目录不存在：" + dirPath;
            return showErrorMsg;
        }
        //遍历这个目录下面所有的文件,读出来，修改，放回去
        File[] files = dir.listFiles();
        // An existing but empty directory fails here. So does a path that is a plain file, because
        // listFiles returns null for it.
        if (files == null || files.length < 1) {
            SystemMigrationLogger.err("目录下没有文件：" + dirPath, "SingleMulityChangeIpService.masterChangeServerConfigIp");
            showErrorMsg = "目录下没有文件：" + dirPath;
            return showErrorMsg;
        }
        for (File file : files) {
            if (file.isFile()) {
                String res = masterChangeServerFileIp(file.getAbsolutePath(), changeIpMap);
                if (!res.equals("success")) {
                    return res;
                }
            } else {
                SystemMigrationLogger.info("该路径不是文件，不进行修改：" + file.getAbsolutePath());
            }
        }
        return "success";
    }
    
    
    /**
     * Replaces every old IP with its new IP in a single file. An empty map returns "success" without
     * touching the file.
     */
    public static String masterChangeServerFileIp(String filePath, Map<String, String> changeIpMap) {
        try {
            //本机对本机的配置文件进行修改
            String sourceStr = "";
            String targetStr = "";
            //逐组处理所有IP映射，没有映射时不修改
            Iterator<String> iterator = changeIpMap.keySet().iterator();
            if (!iterator.hasNext()) {
                return "success";
            }
            // Every old IP is first replaced by a marker holding its place in the map, and the loop
            // below replaces that marker by the new IP, so a new IP that is also an old one (two
            // hosts swapped) is not replaced a second time.
            int n = 0;
            for (String key : changeIpMap.keySet()) {
                // Example with {A=B, B=A}, A visited first: a file holding "A B" becomes
                // "#changeIp0# #changeIp1#" and then "B A". The closing "#" keeps "#changeIp1#"
                // from matching inside "#changeIp10#".
                if (!MigrationE10Service.replaceFileStr(filePath, key, "#changeIp" + n++ + "#")) {
                    showErrorMsg = "文件修改失败：" + filePath + "////" + key;
                    return showErrorMsg;
                }
            }
            n = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                sourceStr = key;
                targetStr = changeIpMap.get(key);
                boolean flag = MigrationE10Service.replaceFileStr(filePath, "#changeIp" + n++ + "#", targetStr);
                // Each replacement is logged with its file, old IP and new IP.
                if (flag) {
                    SystemMigrationLogger.info("文件修改成功：" + filePath + "////" + sourceStr + "////" + targetStr);
                } else {
                    SystemMigrationLogger.err("文件修改失败：" + filePath + "////" + sourceStr + "////" + targetStr, "SingleMulityChangeIpService.masterChangeServerFileIp");
                    showErrorMsg = "文件修改失败：" + filePath + "////" + sourceStr + "////" + targetStr;
                    return showErrorMsg;
                }
            }
    
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.err("文件修改失败：" + filePath, "SingleMulityChangeIpService.masterChangeServerFileIp");
            showErrorMsg = "文件修改失败：" + filePath;
            return showErrorMsg;
        }
        
        return "success";
        
    }
    
    /**
     * Builds the mapping from today's ChangeIp.properties. It returns null with showErrorMsg set
     * when any check below fails.
     */
    public static Map<String, String> getChangeIpMap() {
        
        // Only the file under today's date folder is read, so a file placed in another day's
        // folder is reported as missing.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMdd");
        String filePath = ZipFolderService.MIGRATION_DIR + File.separator + dataStr + File.separator + "ChangeIp.properties";
        if (!new File(filePath).exists()) {
            SystemMigrationLogger.info("文件不存在：" + filePath + "SingleMulityChangeIpService.getChangeIpMap");
            showErrorMsg = "文件不存在：" + filePath;
            return null;
        }
        try {
            Properties properties = PropUtil.getProperties(new File(filePath));
            String switchStr = properties.getProperty("switch");
            // Any value other than exactly "true", including a missing key, rejects the file.
            if (switchStr == null || !switchStr.equals("true")) {
                showErrorMsg = "请配置正确的ChangeIp.properties文件，文件switch值为false：" + filePath;
                return null;
            }
            
            
            String sourceIp = properties.getProperty("sourceIp");
            String targetIp = properties.getProperty("targetIp");
            if (sourceIp == null || targetIp == null || sourceIp.length() < 1 || targetIp.length() < 1) {
                SystemMigrationLogger.info("文件sourceIp或targetIp为空：" + filePath + "SingleMulityChangeIpService.getChangeIpMap");
                showErrorMsg = "文件sourceIp或targetIp为空：" + filePath;
                return null;
            }
            
            // A value without a comma is rejected here, so a single pair such as sourceIp=a,
            // targetIp=b never forms a mapping.
            if (!sourceIp.contains(",") || !targetIp.contains(",")) {
                showErrorMsg = "文件sourceIp和targetIp格式不正确：" + sourceIp + "////" + targetIp;
                SystemMigrationLogger.info("文件sourceIp和targetIp格式不正确：" + sourceIp + "////" + targetIp + "SingleMulityChangeIpService.getChangeIpMap");
                return null;
            }
            
            
            String[] sourceIps = sourceIp.split(",");
            String[] targetIps = targetIp.split(",");
            if (sourceIps.length != targetIps.length) {
                SystemMigrationLogger.info("文件sourceIp和targetIp长度不一致：" + targetIp + "////" + sourceIp + "SingleMulityChangeIpService.getChangeIpMap");
                showErrorMsg = "文件sourceIp和targetIp长度不一致：" + targetIp + "////" + sourceIp;
                return null;
            }
            // String.split drops trailing empty strings, so "a," contains a comma yet splits into
            // one entry and is rejected here.
            if (targetIps.length < 2 || sourceIps.length < 2) {
                SystemMigrationLogger.info("文件sourceIp和targetIp长度小于2：" + targetIp + "////" + sourceIp + "SingleMulityChangeIpService.getChangeIpMap");
                showErrorMsg = "文件sourceIp和targetIp长度小于2：" + targetIp + "////" + sourceIp;
                return null;
            }
            // A source IP listed twice keeps only its last target; for example, sourceIp=a,a with
            // targetIp=b,c gives {a=c}.
            Map<String, String> changeIpMap = new HashMap<String, String>();
            for (int i = 0; i < sourceIps.length; i++) {
                changeIpMap.put(sourceIps[i], targetIps[i]);
            }
    
            //校验当前节点 服务器的 ip有没有在新的ipmap中，
            //先获取当前节点服务的所有ip，然后判断是否在ipmap中
            List<String> realIps = IPUtil.getInnerIps();
            if (null == realIps || realIps.size() < 1) {
                SystemMigrationLogger.info("当前节点服务器的innerIp为空：" + realIps + "SingleMulityChangeIpService.getChangeIpMap");
                showErrorMsg = "当前节点服务器的innerIp为空：" + realIps;
                return null;
            }
            //判断这个ip是否在ipmap中
            boolean flag = false;
            for (String ip : realIps) {
                if (ip.contains("127.0.0.1")) {
                    continue;
                }
                // The match is an exact comparison against the split entries of targetIp.
                if (Arrays.asList(targetIps).contains(ip)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                showErrorMsg = "当前节点服务器的innerIp不在targetIps中,客户提供的IP变更名单不对：" + realIps + "////" + targetIp;
                SystemMigrationLogger.info("当前节点服务器的innerIp不在targetIps中,客户提供的IP变更名单不对：" + realIps + "////" + targetIp + "SingleMulityChangeIpService.getChangeIpMap");
                return null;
            }
            //把文件的switch改成false
            MigrationE10Service.replaceFileStr(filePath, "true", "false");
            SystemMigrationLogger.info("文件解析成功：" + filePath + "////" + changeIpMap);
            return changeIpMap;
            
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMsg = "文件解析异常：" + e.toString();
            SystemMigrationLogger.info("文件解析异常：" + filePath + "SingleMulityChangeIpService.getChangeIpMap");
            return null;
        }
    }
}
