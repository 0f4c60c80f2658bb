/*
 * Changes a database account's password in every service configuration file that points at that
 * database, and in the platform's own connection tables. downloadProperties gathers the config
 * files into a timestamped folder held in the static downloadPath. parseMethod scans their jdbc
 * url entries into four static maps keyed by database ip:port, and getDbUserNames,
 * getServerInfoForDB and modifyConfigPassward read those maps. All this state is static, so every
 * instance shares one download, one parse result and the modifyingFlag reported by
 * mutualExclusion. Most methods branch on NacosService.isStandAlone(): standalone files live on
 * each service host, clustered ones in Nacos.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

public  class SpecialCheckService {

    /**
     * Root of all downloads. Each downloadProperties run writes into a subfolder named by a
     * yyyyMMddHHmmss stamp, which holds a "source" folder with the fetched files and later a
     * "change" folder with the edited copies. The static block below creates the root once, when
     * the class loads.
     */
    private static String  configFileDirPrefix=EnvCheck.emonitorRootPath+"configModifyFs";
    /**
     * Folder of the current download, or empty when there is none. Only the end of a successful
     * downloadProperties sets it. It is cleared when a new call comes more than ten minutes after
     * the last one, and in the finally block of modifyConfigPassward.
     */
    private static String downloadPath="";
    static {
        File file=new File(configFileDirPrefix);
        if (!file.exists()||!file.isDirectory()){
            file.mkdirs();
        }
    }

    /**
     * Time of the latest downloadProperties call. It is refreshed on every call, cached or not, so
     * the ten-minute window runs from the previous call rather than from the download itself.
     */
    private static Long tenMinFlag=0l;
    /**
     * Time of the latest parseMethod attempt. It is stamped before parsing starts, so an attempt
     * that finds nothing still counts for the five-minute reuse check.
     */
    private static Long fiveMinFlagForParse=0l;
    /**
     * Used only by modifyConfig, to list the services merged into a combined service.
     */
    private MergeModuleManager mmm = new MergeModuleManager();
    /**
     * Filled from the Spring context when the class loads. Every SQL statement in this class goes
     * through it, so the context must be up before the class is first touched.
     */
    private static JdbcTemplate jdbcTemplate;
    static {
        jdbcTemplate= SpringContextUtil.getBean(JdbcTemplate.class);
    }
    private static Map<String,Set<String>> databaseUserNameMap=null;
    /**
     * Database "ip:port" to property key prefixes, each being a ".url" key without its last three
     * characters, such as "spring.datasource.". modifyConfigPassward appends "username" and
     * "password" to each prefix to find the pair to edit.
     */
    private static Map<String,Set<String>> databasePrefixMap=null;
    /**
     * Database "ip:port" to the bare names of the files that reference it. Paths are not kept, so
     * same-named files in different standalone service folders count as one entry.
     */
    private static Map<String,Set<String>> databasePropFileMap=null;
    /**
     * "ip:port:username" to file names, which getServerInfoForDB matches against
     * micro_server.data_id. All four maps are replaced together by parseMethod and set to null
     * together once a modifyConfigPassward run ends.
     */
    private static Map<String,Set<String>> databaseServerFileMap=null;
    /**
     * True only while modifyConfigPassward is past its precondition check; its finally block
     * resets it. mutualExclusion reads it.
     */
    private static boolean modifyingFlag=false;

    /**
     * 全局修改数据库密码，也协同修改运维平台数据库中的Mysql Orale Setting密码
     */
    public static boolean updateMonitorSetting(String oldPwd,String newPwd,String ipPort,String uesername){
        String ip="";
        if (ipPort.contains(":")){
            ip=ipPort.split(":")[0];
        }else {
            ip=ipPort;
        }
        // Both statements change a row only when its stored paw equals the old password and its
        // name equals the username. A row that already has another password is left alone.
        String updateMysql=" update mysqlseting set paw=? where paw=? and name =? and sourceIP like ? ";
        String updateOracle=" update dbseting set paw=? where paw=? and name =? and sourceIP like ? ";
        // The MySQL table is updated first. If that statement throws, the method returns false and
        // the Oracle table is never tried.
        try {
            SystemMigrationLogger.info("update1:"+updateMysql);
            jdbcTemplate.update(updateMysql,newPwd,oldPwd,uesername,"%"+ip+"%");
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("全局修改数据库密码，也协同修改运维平台数据库中的Mysql Orale Setting密码抛出异常："+e.toString());
            return false;
        }
        try {
            SystemMigrationLogger.info("update1:"+updateOracle);
            jdbcTemplate.update(updateOracle,newPwd,oldPwd,uesername,"%"+ip+"%");
            // True means both updates ran without error, even when no row changed.
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("全局修改数据库密码，也协同修改运维平台数据库中的Mysql Orale Setting密码抛出异常："+e.toString());
        }
        return false;
    }
      /**
     * 查询页面的下拉数据库列表选择用
     */
    public  Map<String,Set<String>>  getDbUserNames(){
        // Runs the download and the parse before reading, and each of them reuses a recent result.
        // The map returned is new, but its sets are the cached sets themselves. When nothing was
        // parsed the map is empty.
        Map<String,Set<String>>  rs=new HashMap<>();
        downloadProperties();
        parseMethod();
        if (null!=databaseUserNameMap&&databaseUserNameMap.size()>0){
            Set<String> keySet = databaseUserNameMap.keySet();
            for (String key:keySet) {
                Set<String> usernameSet = databaseUserNameMap.get(key);
                rs.put(key,usernameSet);
            }
        }
        return rs;
    }

    /**
     * 根据选择的下拉列表中的ip:port 和对应的user 。获取需要修改密码的services列表
     */
    public  List<Map<String,Object>> getServerInfoForDB(String ipPort,String username){
        // Neither downloads nor parses. It relies on databaseServerFileMap from an earlier
        // getDbUserNames or parse call, and it finds nothing after modifyConfigPassward has
        // cleared the maps. An empty list means bad input, no matching key, or no matching
        // service.
        List<Map<String,Object>>   rs=new ArrayList<>();
        if (null!=ipPort&&ipPort.length()>0&&null!=username&&username.length()>0&&null!=databaseServerFileMap&&databaseServerFileMap.size()>0){
            Set<String> keySet = databaseServerFileMap.keySet();
            if (null!=keySet&&keySet.size()>0){
                for (String key:keySet) {
                   // The key must equal "ip:port:username" exactly; the method returns inside the
                   // loop.
                   if (key.equals(ipPort+":"+username)){
                       Set<String> propertiesFiles = databaseServerFileMap.get(key);
                       if (null!=propertiesFiles&&propertiesFiles.size()>0){
                           // Builds a quoted SQL list. For files a.properties and b.properties the
                           // loop yields ",'a.properties','b.properties'", and replaceFirst drops
                           // the leading comma. The order follows the HashSet.
                           String  conditionDataId="";
                           for (String data_id:propertiesFiles) {
                               conditionDataId+=",'"+data_id+"'";
                           }
                           if (conditionDataId.length()>0&&conditionDataId.contains(",")){
                               Set<String>  ipportKeySet=new HashSet<>();
                               conditionDataId=conditionDataId.replaceFirst(",","");
                               // micro_server.data_id holds the same names as the config files, so
                               // this gives the services whose configuration uses the chosen
                               // account.
                               String sql="select distinct server_name from micro_server where data_id in ("+conditionDataId+")";
                               List<Map<String, Object>> resultList = jdbcTemplate.queryForList(sql);
                               if (null!=resultList&&resultList.size()>0){
                                   for (Map<String,Object> map:resultList) {
                                       String serverName= map.get("server_name")+"";
                                       // One service name can map to several running instances,
                                       // including merged services that include it, and each of
                                       // them becomes a row.
                                       List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(serverName);
                                       if (null!=infoList&&infoList.size()>0){
                                           for (ServerInfo info:infoList) {
                                               // Rows are deduplicated by instance ip, port and
                                               // name across all the service names. An instance
                                               // reached through two data ids is listed once.
                                               if (null!=ipportKeySet&&ipportKeySet.size()>0&&ipportKeySet.contains(info.getIpPortServerName())){
                                                   SystemMigrationLogger.info("已存入这个服务，不重复存入:"+info.getIpPortServerName());
                                                   continue;
                                               }
                                               ipportKeySet.add(info.getIpPortServerName());
                                               // The row keys are the fields the restart page
                                               // needs. restartServer later receives the "id"
                                               // values.
                                               Map<String,Object>  mapRs=new HashMap<>();
                                               mapRs.put("id",info.getId());
                                               mapRs.put("server_type",info.getServertype());
                                               mapRs.put("server_name",info.getServerName());
                                               mapRs.put("machine_id",info.getMachineInfo().getId());
                                               mapRs.put("deleted",info.getMachineDeleted());
                                               mapRs.put("server_port",info.getServerport());
                                               mapRs.put("install_path",info.getInstallPath());
                                               mapRs.put("ip",info.getMachineInfo().getIp());
                                               rs.add(mapRs);
                                           }
                                       }
                                   }
                               }
                           }
                       }
                       SystemMigrationLogger.info("获取受影响的服务结束:"+rs.size());
                       return rs;
                   }
                }
            }
        }else {
            SystemMigrationLogger.info("数据异常，无法计算出受影响的服务");
        }
        SystemMigrationLogger.info("未获取到受影响的服务信息");
        return rs;
    }

    /**
     * Replaces literal text inside a file. It is used where a whole file, not a property key, has
     * to change.
     */
    public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr){
        return NacosBakProperties.replaceFileStr(filePath, sourceStr, targetStr);
    }

    /**
     * 互斥判断
     */
    public  JSONObject mutualExclusion(){
        // "0" means a password change is running and the page should not start another; "1" means
        // none is running.
        JSONObject object=new JSONObject();
        if (modifyingFlag){
            object.put("flag","0");
        }else {
            object.put("flag","1");
        }
      return  object;
    }
    /**
     * Downloads and parses again, reusing recent results, and goes ahead only if ipPort is a
     * parsed database and a download folder exists. Otherwise it returns false without setting
     * modifyingFlag. Every return after that point, true or false, passes through the finally
     * block, which resets all shared state.
     */
    public boolean  modifyConfigPassward(String oldPasswad,String newPwd,String ipPort,String username){
        downloadProperties();
        parseMethod();
        if (null!=databasePropFileMap&&databasePropFileMap.containsKey(ipPort)&&null!=downloadPath&&downloadPath.length()>=1){
            // Set before the try, so the finally block always clears it, even on early returns
            // inside the try.
            modifyingFlag=true;
            try {
                // Holds every file that references this ip:port, for any username. The username
                // filter is applied later by comparing each prefix's username property.
                Set<String> fileNameSet = databasePropFileMap.get(ipPort);
                if (NacosService.isStandAlone()){
                    // A leftover change folder is renamed to change_bak first, so the new run
                    // starts from an empty folder instead of mixing in edits from an earlier run.
                    String changeFilePath = downloadPath + File.separator + "change";
                    File changeFile = new File(changeFilePath);
                    if (changeFile.exists() && changeFile.isDirectory()) {
                        SystemMigrationLogger.info("文件夹已存在" + changeFilePath);
                        changeFile.renameTo(new File(changeFile.getAbsolutePath() + "_bak"));
                    }
                    changeFile.mkdirs();
                    File sourceDir=new File(downloadPath+File.separator+"source");
                    if (null!=sourceDir&&null!=sourceDir.listFiles()&&sourceDir.listFiles().length>0){
                        for (File serverDir: sourceDir.listFiles()) {
                            SystemMigrationLogger.info("开始处理改服务下的文件:"+sourceDir.getName());
                            if (!new File(changeFilePath+File.separator+serverDir.getName()).exists()||!new File(changeFilePath+File.separator+serverDir.getName()).isDirectory()){
                                new File(changeFilePath+File.separator+serverDir.getName()).mkdirs();
                            }
                            if (serverDir.isDirectory()){
                                File[] files = serverDir.listFiles();
                                if (null!=files&&files.length>0){
                                    for (File fi:files) {
                                        if (null!=fi&&fi.isDirectory()){
                                            // Scans every subfolder of the service folder, not
                                            // only config-center, and keeps files whose names are
                                            // in fileNameSet.
                                            if (fi.listFiles().length>0){
                                                for (File propertiesFile:fi.listFiles()) {
                                                    if (fileNameSet.contains(propertiesFile.getName())){
                                                        FileUtil.copyFileUsingFileChannels(propertiesFile.getAbsolutePath(),changeFilePath+File.separator+serverDir.getName()+File.separator+propertiesFile.getName());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    File changeFileServerDir=new File(changeFilePath);
                    if (null!=changeFileServerDir&&changeFileServerDir.isDirectory()
                            &&changeFileServerDir.listFiles().length>0){
                        for (File serverDir:changeFileServerDir.listFiles()) {
                            if (null==serverDir||!serverDir.isDirectory()){
                                continue;
                            }
                            SystemMigrationLogger.info("开始修改该文件夹："+serverDir.getAbsolutePath());
                            // Edits only the copies under change; the files under source stay as
                            // downloaded.
                            for (File file:serverDir.listFiles()) {
                                if (!file.getName().endsWith("properties")){
                                    SystemMigrationLogger.info("该文件不是一个properties文件，不做修改:"+file.getAbsolutePath());
                                }else {
                                    Properties properties= PropUtil.getProperties(file);
                                    // For each prefix known for this database, the password is
                                    // replaced only when prefix+"username" equals the chosen
                                    // username and prefix+"password" equals the old password. For
                                    // example, "weaver.datasource.master." checks
                                    // "weaver.datasource.master.username". A mismatched password
                                    // is only logged.
                                    Set<String> prefixSet = databasePrefixMap.get(ipPort);
                                    for (String prefix:prefixSet) {
                                        String key=prefix+"username";
                                        if (properties.containsKey(key)&&properties.getProperty(key).equals(username)){
                                            String modifyKey=prefix+"password";
                                            if (null!=properties.getProperty(modifyKey)&&properties.getProperty(modifyKey).equals(oldPasswad)){
                                                properties.setProperty(modifyKey,newPwd);
                                            }else {
                                                SystemMigrationLogger.info("严重问题，找不到这个key对应的值:"+modifyKey);
                                            }
                                        }
                                    }
                                    // Writes the whole property set back, so each properties file
                                    // is rewritten even when nothing in it changed.
                                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(),new HashMap<>(properties));

                                }
                                // For the imapp account, weaver-im.properties also gets a plain
                                // text replacement of the old password, covering places outside
                                // the prefix pairs. The match here is exact and case-sensitive,
                                // while the imapp check further down trims and ignores case.
                                if (file.getName().equals("weaver-im.properties")&&username.equals("imapp")){
                                    boolean flag = replaceFileStr(file.getAbsolutePath(), oldPasswad, newPwd);
                                    SystemMigrationLogger.info("替换weaver-im.properties中的imapp对应的密码是否成功:"+flag);
                                }
                            }
                        }
                    }
                    SystemMigrationLogger.info("替换结束，将替换结果推送到Nacos上，并销毁类变量");
                    File pushChangeDir = new File(downloadPath + File.separator + "change");
                    if (null!=pushChangeDir&&pushChangeDir.isDirectory()&&pushChangeDir.listFiles().length>0){
                        // Each change/<serverName> folder is pushed, file by file, to the
                        // config-center folder of every instance with that service name, on that
                        // instance's machine.
                        File[] serverNameDir = pushChangeDir.listFiles();
                        for (File fileServer:serverNameDir){
                            if (null!=fileServer&&fileServer.isDirectory()&&fileServer.listFiles().length>0){
                                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(fileServer.getName());
                                if (null!=infoList&&infoList.size()>0){
                                    File[] fileArr=fileServer.listFiles();
                                    for (File file:fileArr) {
                                        for (ServerInfo info : infoList) {
                                            String propPath = info.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                                            String replace = propPath.replace("/", File.separator);
                                            NacosUtil.pushLocalConfig(info.getMachineInfo().getId(), file.getAbsolutePath(), replace);
                                        }
                                    }

                                }
                            }
                        }
                    }
                    // For the imapp account, every weaver-im instance also needs its dbproxy yml
                    // changed. This happens in place on the fixed machine id and through the
                    // remote agent everywhere else.
                    if (username.trim().equalsIgnoreCase("imapp")){
                        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
                        if (null!=infoList&&infoList.size()>0){
                            for (ServerInfo info:infoList) {
                                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                                    // imConfig.txt is optional: it is replaced only when it
                                    // exists, and its result does not affect the return value.
                                    String imconfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
                                    File imConfigFIle = new File(imconfigPath);
                                    if (null != imConfigFIle && imConfigFIle.exists() && imConfigFIle.isFile()) {
                                        boolean falg = replaceFileStr(imconfigPath, oldPasswad, newPwd);
                                        SystemMigrationLogger.info("替换" + imconfigPath + "中密码：" + falg);
                                    }
                                    String dbproxMysqlYmlPath = info.getInstallPath() + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";
                                    File ymlFile = new File(dbproxMysqlYmlPath);
                                    // A missing or unreplaceable yml file returns false from
                                    // inside the try, and the finally block still clears the
                                    // shared state.
                                    if (null == ymlFile || !ymlFile.isFile()) {
                                        SystemMigrationLogger.info("严重问题，无法找到单体环境的weaver_dbproxy_mysql.yml文件:" + dbproxMysqlYmlPath);
                                        return false;
                                    }
                                    boolean falg = replaceFileStr(dbproxMysqlYmlPath, oldPasswad, newPwd);
                                    if (!falg) {
                                        SystemMigrationLogger.info("替换weaver_dbproxy_mysql中imapp的密码失败");
                                        return falg;
                                    }
                                }else {
                                    String weaverImPath=info.getInstallPath();
                                    String dbproxMysqlYmlPath=weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";
                                    String weaverProperties=weaverImPath+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"weaver"+File.separator+"config"+File.separator+"config-center"+File.separator+"weaver-im.properties";
                                    String ip=info.getMachineInfo().getIp();
                                    Map<String,Object> map=new HashMap<>();
                                    // The agent call carries the old and new passwords under the
                                    // keys "sourceIp" and "targetIp", together with the yml and
                                    // properties paths on that host.
                                    map.put("sourceIp",oldPasswad);
                                    map.put("targetIp",newPwd);
                                    map.put("dbproxMysqlYmlPath",dbproxMysqlYmlPath);
                                    map.put("weaverProperties",weaverProperties);
                                    String respon= HttpClient.doPostSecurity("migrationHandlerWeaverImDbMsg",
                                            "e-monitor-robot-e10", ip,map, 21600000, 15000);
                                    SystemMigrationLogger.info("migrationHandlerWeaverImDbMsg返回值:"+respon);
                                    JSONObject jsonObject= JSON.parseObject(respon);
                                    // A remote failure ends the change with false.
                                    if (null==jsonObject||null==jsonObject.getString("status")||!"1".equals(jsonObject.getString("status"))){
                                        SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件失败");
                                        return false;
                                    }else {
                                        SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件成功");
                                    }
                                }
                            }
                        }
                    }

                }else {
                    // The cluster download is one flat source folder holding one file per Nacos
                    // data id. Only the listed files are copied into change.
                    String changeFilePath = downloadPath + File.separator + "change";
                    File changeFile = new File(changeFilePath);
                    if (changeFile.exists() && changeFile.isDirectory()) {
                        SystemMigrationLogger.info("文件夹已存在" + changeFilePath);
                        changeFile.renameTo(new File(changeFile.getAbsolutePath() + "_bak"));
                    }
                    changeFile.mkdirs();
                    for(String filename:fileNameSet){
                        String filePath = downloadPath + File.separator + "source" + File.separator + filename;
                        if (new File(filePath).exists()&&new File(filePath).isFile()){
                            FileUtil.copyFileUsingFileChannels(filePath,changeFilePath+File.separator+filename);
                        }
                    }
                    //中间处理替换文件逻辑
                    File[] files = changeFile.listFiles();
                    if (null!=files&&files.length>0){
                        for (File file:files) {
                            if (!file.getName().endsWith("properties")){
                                SystemMigrationLogger.info("该文件不是一个properties文件不做修改:"+file.getAbsolutePath());
                            }else {
                                // Same prefix-pair rewrite as the standalone branch, applied to
                                // the flat change folder.
                                Properties properties=PropUtil.getProperties(file);
                                Set<String> prefixSet = databasePrefixMap.get(ipPort);
                                for (String prefix:prefixSet) {
                                    String key=prefix+"username";
                                    if (properties.containsKey(key)&&properties.getProperty(key).equals(username)){
                                        String modifyKey=prefix+"password";
                                        if (null!=properties.getProperty(modifyKey)&&properties.getProperty(modifyKey).equals(oldPasswad)){
                                            properties.setProperty(modifyKey,newPwd);
                                        }else {
                                            SystemMigrationLogger.info("严重问题，找不到这个key对应的值:"+modifyKey);
                                        }
                                    }
                                }
                                PropUtil.putSafeObjectProperties(file.getAbsolutePath(),new HashMap<>(properties));
                            }
                            if (file.getName().equals("weaver-im.properties")&&username.equals("imapp")){
                                boolean flag = replaceFileStr(file.getAbsolutePath(), oldPasswad, newPwd);
                                SystemMigrationLogger.info("替换weaver-im.properties中的imapp对应的密码是否成功:"+flag);
                            }
                        }
                    }
                    SystemMigrationLogger.info("替换结束，将替换结果推送到Nacos上，并销毁类变量");
                    File pushChangeDir = new File(changeFilePath);
                    if (null!=pushChangeDir&&pushChangeDir.exists()&&pushChangeDir.exists()&&pushChangeDir.listFiles().length>0){
                        for (File file:pushChangeDir.listFiles()) {
                            if (null!=file&&file.getName().endsWith("properties")){
                                // Pushes under DEFAULT_GROUP with the file name as the data id; a
                                // failed push ends the change with false.
                                boolean pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
                               if (!pushFlag){
                                   SystemMigrationLogger.info("该配置文件推送失败:"+file.getAbsolutePath());
                                   return false;
                               }
                            }
                        }
                    }
                }
                // Once the pushes finish, the maps no longer match what the files hold, so they
                // are dropped. The next call downloads and parses again.
                SystemMigrationLogger.info("推送逻辑结束,清理历史数据");
                databaseUserNameMap=null;
                databasePrefixMap=null;
                databasePropFileMap=null;
                databaseServerFileMap=null;
            }catch (Exception e){
                // Clears the maps here as well as in finally, then reports failure as false
                // instead of rethrowing.
                databaseUserNameMap=null;
                databasePrefixMap=null;
                databasePropFileMap=null;
                databaseServerFileMap=null;
                e.printStackTrace();
                SystemMigrationLogger.info("修改抛出异常");
                return false;
            }finally {
                databaseUserNameMap=null;
                databasePrefixMap=null;
                databasePropFileMap=null;
                databaseServerFileMap=null;
                // Clearing downloadPath makes the next downloadProperties fetch fresh files,
                // whatever the ten-minute timer says.
                downloadPath="";
                modifyingFlag=false;
            }
            // True means the flow finished without an exception; in standalone mode the pushes
            // to each instance are not checked.
            return true;
        }
        SystemMigrationLogger.info("找不到解析结果包含这个"+ipPort);
        return false;
    }
    /**
     * Restarts services one at a time, each through the first ServerInfo found for its id, and
     * skips unknown ids. A failed stop throws and leaves the remaining ids untouched, while
     * services already restarted stay restarted. A failed start is only logged.
     */
    public static void restartServer(List<String> serverIdsList){
        if (null!=serverIdsList&&serverIdsList.size()>0){
            for(String serverId:serverIdsList){
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
                if (null!=infoList&&infoList.size()>0){
                    boolean flag = ServerAction.getInstance().stopServer(infoList.get(0));
                    SystemMigrationLogger.info("停服结果:"+flag);
                    if (!flag){
                        throw  new RuntimeException("停服失败，请联系张三排查改服务停服失败:"+infoList.get(0).getIpPortServerName());
                    }
                    boolean start = ServerAction.getInstance().startServer(infoList.get(0));
                    SystemMigrationLogger.info("启动服务结果:"+start);
                    SystemMigrationLogger.info("重启结束："+infoList.get(0).getIpPortServerName());
                }
            }
        }
    }

    public void parseMethod(){
        // Reuses the maps if the last attempt was under five minutes ago and the username, prefix
        // and file maps are set. The server-file map is not part of this check.
        if (System.currentTimeMillis()-fiveMinFlagForParse<5*60*1000&&null!=databaseUserNameMap&&null!=databasePrefixMap&&null!=databasePropFileMap){
            SystemMigrationLogger.info("已有近五分钟解析的结果，不重复解析");
            return;
        }
        fiveMinFlagForParse=System.currentTimeMillis();
        // A missing folder is only logged. Parsing goes on, listFiles then yields null, nothing is
        // parsed, and the maps keep whatever they held.
        if (null==downloadPath||downloadPath.length()<2||!new File(downloadPath).exists() ){
            SystemMigrationLogger.info("该路径不存在，无法解析"+downloadPath);
        }
        Long start=System.currentTimeMillis();
        String sourcePath = downloadPath+ File.separator+"source";
        File dir = new File(sourcePath);
        if (NacosService.isStandAlone()){
            //单体环境的
            Map<String,Set<String>> usernameMap=new HashMap<>();
            Map<String,Set<String>> prefixMap=new HashMap<>();
            Map<String,Set<String>> propFileMap=new HashMap<>();
            Map<String,Set<String>> serverFileMap=new HashMap<>();
            File[] standSourceDir = dir.listFiles();
            // Each service folder is scanned through its config-center subfolder. checkLocalhostDb
            // sees a folder's files before they are parsed, so its flag covers them.
            if (null!=standSourceDir&&standSourceDir.length>0){
                for (File serverDir:standSourceDir) {
                    if (serverDir.isDirectory()&&null!=serverDir.listFiles()&&serverDir.listFiles().length>0){
                        File configCenter = new File(serverDir.getAbsoluteFile() + File.separator + "config-center");
                        if (null != configCenter && configCenter.isDirectory() && configCenter.listFiles().length > 0) {
                            checkLocalhostDb(configCenter.listFiles());
                            for (File file : configCenter.listFiles()) {
                                if (file.getName().endsWith("properties")) {
                                    parseProperties(file, usernameMap, prefixMap,propFileMap,serverFileMap);
                                }
                            }
                        }
                    }
                }
                // The new maps replace the old ones only when at least one username and prefix
                // were found. An empty scan leaves the previous results in place.
                if (null!=usernameMap&&null!=prefixMap&&usernameMap.size()>0&&prefixMap.size()>0){
                    databasePrefixMap=prefixMap;
                    databaseUserNameMap=usernameMap;
                    databasePropFileMap=propFileMap;
                    databaseServerFileMap=serverFileMap;
                }
            }
        }else {
            //集群环境的
            File[] files=dir.listFiles();
            // Needs more than one file; with zero or one file the cluster branch parses nothing.
            if (null!=files&&files.length>1){
                Map<String,Set<String>> usernameMap=new HashMap<>();
                Map<String,Set<String>> prefixMap=new HashMap<>();
                Map<String,Set<String>> propFileMap=new HashMap<>();
                Map<String,Set<String>> serverFileMap=new HashMap<>();
                // The address check runs over all files first, so parseProperties already knows
                // whether any non-local database exists.
                checkLocalhostDb(files);
                for (File file:files) {
                    if (file.getName().endsWith("properties")){
                       parseProperties(file,usernameMap,prefixMap,propFileMap,serverFileMap);
                    }
                }
                if (null!=usernameMap&&null!=prefixMap&&usernameMap.size()>0&&prefixMap.size()>0){
                    databasePrefixMap=prefixMap;
                    databaseUserNameMap=usernameMap;
                    databasePropFileMap=propFileMap;
                    databaseServerFileMap=serverFileMap;
                }
                SystemMigrationLogger.info("解析结束usernameMap.size:"+usernameMap.size()+"//prefixMap："+prefixMap.size());
            }
        }
        Long end = System.currentTimeMillis();
        // Whole seconds by integer division, so 1500 ms logs as 1.
        Long time=(end-start)/1000;
        SystemMigrationLogger.info("解析耗时:"+time);
    }

    /**
     * Reads the port from the text after the first occurrence of ip. mysql: ":3306/db" gives 3306.
     * sqlserver: ":1433;databaseName=x" gives 1433. dm: ":5236" gives 5236 and needs nothing after
     * the port. oracle: ":1521:orcl" gives 1521, up to the last colon. Any other type must start
     * with ":" and is read up to "/". Any parse error returns -1.
     */
    public static int getDbPort(String url,String ip,String type){
        try {
            String afterIp = url.substring(url.indexOf(ip)+ip.length());
            // Only the sqlserver check ignores case. A sqlserver url without ";" drops to the
            // generic ":port/" rule at the end.
            if (type.equalsIgnoreCase("sqlserver")&&afterIp.contains(";")) {
                return Integer.parseInt(afterIp.substring(1,afterIp.indexOf(";")));
            }
            if (type.equals("mysql")){
                return Integer.parseInt(afterIp.substring(1,afterIp.indexOf("/")));
            }
            if (type.equals("dm")){
                return Integer.parseInt(afterIp.substring(1,afterIp.length()));
            }
            if (type.equals("oracle")){
                return Integer.parseInt(afterIp.substring(1,afterIp.lastIndexOf(":")));
            }else if (!afterIp.startsWith(":")) {
                return -1;
            }
            return  Integer.parseInt(afterIp.substring(1,afterIp.indexOf("/")));
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Set to true once any scanned jdbc url resolves to a host other than 127.0.0.1. Nothing in
     * this class sets it back to false, so it stays true for later parses.
     */
    private static boolean saveLoclhostFlag=false;
    /**
     * Stops at the first url whose resolved ip is neither empty nor 127.0.0.1. Empty and loopback
     * results are passed over. A file that cannot be read is rethrown as RuntimeException, which
     * aborts the whole parse.
     */
    public static void  checkLocalhostDb(File[] files){
        for (File file:files) {
            Properties properties=null;
            try {
                properties= PropUtil.getProperties(file);
                Enumeration<Object> keys = properties.keys();
                while (keys.hasMoreElements()){
                    String key=(String)keys.nextElement();
                    if (key.endsWith(".url")){
                        String value = properties.getProperty(key);
                        if (null!=value&&value.length()>1&&value.startsWith("jdbc")){
                            // Type detection checks a "jdbc:dm:" prefix first, then "sqlserver",
                            // then "oracle", and treats any other jdbc url as mysql.
                            String dbType="mysql";
                            if (value.toLowerCase().startsWith("jdbc:dm:")){
                                dbType="dm";
                            }else if (value.toLowerCase().contains("sqlserver")){
                                dbType="sqlserver";
                            }else if (value.toLowerCase().contains("oracle")){
                                dbType="oracle";
                            }
                            String ip= AppDbUtils.getDbIp(value,dbType);
                            if (null!=ip&&ip.length()>0){
                                if (ip.contains("127.0.0.1")){
                                    continue;
                                }
                                SystemMigrationLogger.info("并非只有127.0.0.1:"+value);
                                saveLoclhostFlag=true;
                                return;
                            }


                        }
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("解析配置文件中数据库地址信息是否只有127抛出异常:"+e.toString());
                throw new  RuntimeException(e);
            }
        }
    }
    /**
     * Fills the four maps passed in. They build up across files, so one call per file merges all
     * files into the same maps. A file that cannot be read is rethrown as RuntimeException.
     */
    public  void parseProperties(File file,Map<String,Set<String>> usernameMap
            ,Map<String,Set<String>> prefixMap,Map<String,Set<String>> propFileMap,
                                  Map<String,Set<String>> serverFileMap) {
        Properties properties=null;
        try {
            properties= PropUtil.getProperties(file);
        }catch (Exception e){
            e.printStackTrace();
            throw  new RuntimeException(e);
        }
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements()){
            String key=(String)keys.nextElement();
            if (key.endsWith(".url")){
                String value = properties.getProperty(key);
                if (null!=value&&value.length()>1&&value.startsWith("jdbc")){
                    // Cuts the three letters "url" and keeps the dot, so "spring.datasource.url"
                    // gives the prefix "spring.datasource.", whose username and password keys must
                    // both be present.
                    String prefix = key.substring(0, key.length() - 3);
                    String usernameKey=prefix+"username";
                    String passwardKey=prefix+"password";
                    if (properties.containsKey(usernameKey)&&properties.containsKey(passwardKey)){
                        String dbType="mysql";
                        if (value.toLowerCase().startsWith("jdbc:dm:")){
                            dbType="dm";
                        }else if (value.toLowerCase().contains("sqlserver")){
                            dbType="sqlserver";
                        }else if (value.toLowerCase().contains("oracle")){
                            dbType="oracle";
                        }
                        String ip= AppDbUtils.getDbIp(value,dbType);
                        if (saveLoclhostFlag){
                            //存在非127.0.0.1的地址时跳过本机地址
                            if ((null==ip||ip.length()<1||ip.contains("127.0.0.1"))&&value.contains("3306")){
                                continue;
                            }
                        }else {
                            //3306为默认mysql的端口
                            if ((null==ip||ip.length()<1)&&value.contains("3306")){
                                continue;
                            }
                        }
                        int port=getDbPort(value,ip,dbType);
                        String serIpPOrt=ip+":"+port;
                        String usernameValue=properties.getProperty(usernameKey);
                        if (null!=usernameValue&&usernameValue.length()>0){
                            Set<String>  usernameSet=null;
                            // Each map follows the same get-or-create step: reuse the set for the
                            // key or start a new one, add the value, and put it back.
                            if (null!=usernameMap&&usernameMap.size()>0&&usernameMap.containsKey(serIpPOrt)){
                                usernameSet=usernameMap.get(serIpPOrt);
                            }else {
                                usernameSet=new HashSet<>();
                            }
                            usernameSet.add(usernameValue);
                            usernameMap.put(serIpPOrt,usernameSet);
                            Set<String> prefixSet=null;
                            if (null!=prefixMap&&prefixMap.size()>0&&prefixMap.containsKey(serIpPOrt)){
                                prefixSet=prefixMap.get(serIpPOrt);
                            }else {
                                prefixSet=new HashSet<>();
                            }
                            prefixSet.add(prefix);
                            prefixMap.put(serIpPOrt,prefixSet);

                            Set<String> propFileSet=null;
                            if (null!=propFileMap&&propFileMap.size()>0&&propFileMap.containsKey(serIpPOrt)){
                                propFileSet=propFileMap.get(serIpPOrt);
                            }else {
                                propFileSet=new HashSet<>();
                            }
                            propFileSet.add(file.getName());
                            propFileMap.put(serIpPOrt,propFileSet);

                            String ipPortUserNmaeKey=serIpPOrt+":"+usernameValue;
                            Set<String> ipportFileSet=null;
                            if (null!=serverFileMap&&serverFileMap.size()>0&&serverFileMap.containsKey(ipPortUserNmaeKey)){
                                ipportFileSet=serverFileMap.get(ipPortUserNmaeKey);
                            }else {
                                ipportFileSet=new HashSet<>();
                            }
                            ipportFileSet.add(file.getName());
                            serverFileMap.put(ipPortUserNmaeKey,ipportFileSet);
                        }else {
                            SystemMigrationLogger.info("严重问题，读取不到这个key的v值"+usernameKey+"//properties"+file.getName());
                        }
                    }else {
                        SystemMigrationLogger.info("usernameKey或者passwardKey不存在:"+passwardKey+"//"+usernameKey);
                    }
                }
            }
        }
    }

    /**
     *下载Nacos中所有配置文件，
     * 分单体环境和集群环境讨论
     */
    public boolean  downloadProperties(){
        // The old download is dropped only when more than ten minutes passed since the previous
        // call; the timer is then restarted.
        if (System.currentTimeMillis() - tenMinFlag > 10 * 60 * 1000) {
            downloadPath="";
        }
        tenMinFlag=System.currentTimeMillis();
        if (null!=downloadPath&&downloadPath.length()>1){
            SystemMigrationLogger.info("已存在近10分钟内的下载结果，不做二次下载");
            return true;
        }
        // Second resolution, so two downloads in the same second share one folder.
        String  timeFlag=DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
        //下载需要修改的源文件
        if (NacosService.isStandAlone()){
            //单体环境的
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            // Only the first instance of each service name is downloaded. Servers whose type is
            // not E10_MICRO are ignored.
            Set<String> serverNameSet=new HashSet<>();
            if (null==infoList||infoList.size()<1){
                SystemMigrationLogger.info("单体环境获取不到正常服务，无法下载");
                return  false;
            }
            for (ServerInfo info:infoList) {
                if (null!=info&&info.getServertype().equalsIgnoreCase("E10_MICRO")){
                    if (null!=serverNameSet&&serverNameSet.size()>0&&serverNameSet.contains(info.getServerName())){
                        SystemMigrationLogger.info("已经下载过该服务配置信息："+info.getServerName());
                        continue;
                    }
                    SystemMigrationLogger.info("开始下载该服务配置信息:"+info.getServerName());
                    serverNameSet.add(info.getServerName());
                    String configFileDir=configFileDirPrefix+File.separator+timeFlag;
                    if (!new File(configFileDir).exists()||!new File(configFileDir).isDirectory()){
                        new File(configFileDir).mkdirs();
                    }
                    configFileDir=configFileDir+File.separator+"source"+File.separator+info.getServerName();
                    if (!new File(configFileDir).exists()||!new File(configFileDir).isDirectory()){
                        new File(configFileDir).mkdirs();
                    }
                    String pathCenter=info.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                    pathCenter=pathCenter.replace("/",File.separator);
                    // On the fixed machine id the files are copied straight from the install path,
                    // every file and not only properties. The continue skips the remote request.
                    if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                        //存在一个服务和ROBOT在同一个服务器上的直接拷贝就行了
                        File dir=new File(pathCenter);
                        if (dir.exists()&&dir.isDirectory()&&null!=dir.listFiles()&&dir.listFiles().length>0) {
                            File[] listFile = dir.listFiles();
                            if (!new File(configFileDir+File.separator+"config-center").exists()){
                                new File(configFileDir+File.separator+"config-center").mkdirs();
                            }
                            for (File fi:listFile) {
                                String filename = fi.getName();
                                FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), configFileDir+File.separator+"config-center"+File.separator+filename);
                            }
                        }
                        continue;
                    }
                    Map<String,Object> map=new HashMap<>();
                    map.put("pathCenter",pathCenter);
                    // Asks the remote agent to pack the config-center folder. A "data" value
                    // longer than two characters is the remote file name to fetch.
                    String respon= HttpClient.doPostSecurity("configModifyColectFs", "e-monitor-robot-e10", info.getMachineInfo().getIp(),map, 21600000, 15000);
                    JSONObject jsonObject= JSON.parseObject(respon);
                    SystemMigrationLogger.info("configModifyColectFs返回值:"+respon+"//ip:"+info.getIpPortServerName());
                    if (null!=jsonObject&&null!=jsonObject.getString("data")&&jsonObject.getString("data").length()>2){
                        String filename = jsonObject.getString("data");
                        SystemMigrationLogger.info("需要下载的文件路径是:"+filename+"//服务器ip是："+info.getMachineInfo().getIp());
                        String filepath=configFileDir+File.separator+"config-center.zip";
                        // A failed download is logged and that service is skipped. The method
                        // still returns true for the whole standalone run.
                        boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), filename, filepath, 21600000, 60000);
                        if (!flagBoo) {
                            SystemMigrationLogger.info("严重问题，下载文件失败:"+flagBoo);
                            continue;
                        }
                        if (new File(filepath).exists()&&new File(filepath).isFile()){
                            SystemMigrationLogger.info("下载成功，开始解压"+filepath);
                            // Unpacks into the service's source folder, where parseMethod looks
                            // for a config-center folder.
                            ZipUtils.unpack(new File(filepath), new File(configFileDir));
                        }
                    }
                }
            }
        }else {
            //集群环境的
            List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            ServerInfo nacosInfo=null;
            // Keeps the instance with status 6; if several have it, the last one in the list wins.
            for (ServerInfo info:infoNacos) {
                int status = info.getServerstatus();
                if (status==6){
                    nacosInfo=info;
                }
            }
            if (null==nacosInfo||null==nacosInfo.getMachineInfo().getIp()){
                SystemMigrationLogger.info("获取不到nacos信息，抛出异常");
                return false;
            }
            SystemMigrationLogger.info("开始获取nacos信息....");
            String ip=nacosInfo.getMachineInfo().getIp();
            String port=nacosInfo.getServerport();
            String  nacosUrl="http://"+ip+":"+port;
            String configFileDir=configFileDirPrefix+File.separator+timeFlag;
            if (!new File(configFileDir).exists()||!new File(configFileDir).isDirectory()){
                new File(configFileDir).mkdirs();
            }
            configFileDir=configFileDir+File.separator+"source";
            if (!new File(configFileDir).exists()||!new File(configFileDir).isDirectory()){
                new File(configFileDir).mkdirs();
            }
            // Exports all Nacos configuration into the source folder as the flat layout the
            // cluster branches expect.
            boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, configFileDir);
            if (bakNacosFlag){
                File file=new File(configFileDir);
                // The file count is only a logged sanity check.
                if (null!=file&&null!=file.listFiles()&&file.listFiles().length>50){
                    SystemMigrationLogger.info("下载nacos文件正常完成");
                }else {
                    SystemMigrationLogger.info("下载到的nacos文件数量不够，下载异常");
                }
            }else {
                SystemMigrationLogger.info("下载nacos文件失败");
                return false;
            }
        }
        // Set only here, so a failed cluster download leaves downloadPath empty and the next call
        // tries again.
        downloadPath=configFileDirPrefix+File.separator+timeFlag;
        return  true;
    }


    /**
     * 修改配置文件中数据库密码
     */
    public  boolean  modifyConfig( String serverId,String oldPwd,String newPwd,String username){
        // Standalone deployments go to the file-based route; clusters change keys in Nacos service
        // by service.
        if (NacosService.isStandAlone()){
            return  standAloneModifyConfig(serverId,oldPwd,newPwd,username);
        }
        List<ServerInfo>    infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (null==infoList||infoList.size()<1||null==infoList.get(0)||null==infoList.get(0).getServerName()){
            SystemMigrationLogger.info("根据serverId:"+serverId+"获取不到ServerInfo信息");
            return  false;
        }
        String serverName=infoList.get(0).getServerName();
        // A merged service has no Nacos config of its own here: each included service is handled,
        // and the first failure returns false. A merged service with no module rows returns true
        // having changed nothing.
        if (isMergeServer(serverName)){
            List<MergeModule> mergeModuleList = mmm.queryByServiceName(serverName);
            if (null!=mergeModuleList&&mergeModuleList.size()>0){
                for (MergeModule module:mergeModuleList) {
                    String includeServerName=module.getServiceInclude();
                    SystemMigrationLogger.info("组合服务处理nacos情况,合并后服务:"+serverName+"//合并前子服务:"+includeServerName);
                    if (!handlerNacos(oldPwd,newPwd,username,includeServerName)){
                        SystemMigrationLogger.info("组合服务中的子服务，修改nacos新信息失败，需排查,合并后服务:"+serverName+"//合并前子服务:"+includeServerName);
                        return  false;
                    }
                    SystemMigrationLogger.info("替换密码成功:"+serverName+"//子服务:"+includeServerName);
                }
            }
        }else {
            if (!handlerNacos(oldPwd, newPwd, username, serverName)) {
                SystemMigrationLogger.info("修改nacos失败:"+serverName);
                return false;
            }
            SystemMigrationLogger.info("替换密码成功:"+serverName);
        }

        return true;
    }
    /**
     * Pulls every micro_server data id into a new local folder, rewrites password lines for the
     * username in three key families, and pushes all properties files to each instance found for
     * serverId. A data id that fails to pull is only logged.
     */
    public static boolean standAloneModifyConfig(String serverId,String oldPwd,String newPwd,String username){
        List<ServerInfo>    infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (null==infoList||infoList.size()<1||null==infoList.get(0)||null==infoList.get(0).getServerName()){
            SystemMigrationLogger.info("根据serverId:"+serverId+"获取不到ServerInfo信息");
            return  false;
        }
        List<String> serverDataIds = MicroServerManager.getInstance().queryAllMicroDataId();
        if (null==serverDataIds||serverDataIds.size()<1){
            SystemMigrationLogger.info("单体环境基础数据异常，查不到micro_server中的data_id信息");
            return  false;
        }
        SystemMigrationLogger.info("单体环境开始处理配置文件中的账号密码信息");
        // Folder named "<serverName>_<yyyyMMddHHmmss>" under StandAloneConfig, so each run starts
        // from a fresh copy.
        String parentDir= EnvCheck.emonitorRootPath+"StandAloneConfig"+File.separator+infoList.get(0).getServerName()+"_"+DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
        for (String data_id:serverDataIds){
            try {
                NacosUtil.pullPropToLocalPath(data_id,parentDir);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("下载配置"+data_id+"文件异常:"+e.toString());
            }
        }
        // If nothing was pulled the folder may not exist, listFiles returns null, the loop throws,
        // and the catch returns false.
        File[] files = new File(parentDir).listFiles();
        try {
            for (File file:files){
                if (file.isFile()&&file.getName().endsWith("properties")){
                    String content = ZookeeperService.readFileToString(file.getAbsolutePath());
                    // A plain contains test, so a "commondb.spring.datasource.username=" line with
                    // the same user also passes here. The password pattern is anchored to the line
                    // start, so only plain spring.datasource.password lines are replaced.
                    if (content.contains("spring.datasource.username="+username)){
                        String target="spring.datasource.password="+newPwd;
                        // The first pass catches CRLF endings, the second LF endings. For
                        // "spring.datasource.password=old\r\n" the first pass sees group(2)="old"
                        // and writes "...=new\n". In the second pass the same line gives
                        // group(2)="old\r", which fails the equals test, so no line is replaced
                        // twice.
                        Pattern pattern = Pattern.compile("(?m)^(spring.datasource.password=)(.*?)(\\r\\n)");
                        Matcher m=pattern.matcher(content);
                        // Matching runs on the content read once before any change, while each
                        // replacement edits the file on disk.
                        while(m.find()) {
                            String sourceStr=m.group();
                            if (null!=sourceStr&&m.group(2).equals(oldPwd)){
                                boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target+"\n");
                                SystemMigrationLogger.info("flag:"+flag);
                            }
                        }
                        Pattern pattern2 = Pattern.compile("(?m)^(spring.datasource.password=)(.*?)(\\n)");
                        Matcher m2=pattern2.matcher(content);
                        while(m2.find()) {
                            String sourceStr=m2.group();
                            if (null!=sourceStr&&m2.group(2).equals(oldPwd)){
                                boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target+"\n");
                                SystemMigrationLogger.info("flag:"+flag);
                            }
                        }

                    }
                    if (content.contains("weaver.datasource.master.username="+username)){
                        String target="weaver.datasource.master.password="+newPwd;
                        // Unlike the spring pattern this one is not anchored, so it matches the
                        // key anywhere in a line. The same two-pass CRLF-then-LF handling applies.
                        Pattern pattern = Pattern.compile("(weaver.datasource.master.password=)(.*?)(\\r\\n)");
                        Matcher m=pattern.matcher(content);
                        while(m.find()) {
                            String sourceStr=m.group();
                            if (null!=sourceStr&&m.group(2).equals(oldPwd)){
                                boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target+"\n");
                                SystemMigrationLogger.info("flag:"+flag);
                            }
                        }
                        Pattern pattern2 = Pattern.compile("(weaver.datasource.master.password=)(.*?)(\\n)");
                        Matcher m2=pattern2.matcher(content);
                        while(m2.find()) {
                            String sourceStr=m2.group();
                            if (null!=sourceStr&&m2.group(2).equals(oldPwd)){
                                boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target+"\n");
                                SystemMigrationLogger.info("flag:"+flag);
                            }
                        }
                    }
                    if (content.contains("commondb.spring.datasource.username="+username)){
                        String target="commondb.spring.datasource.password="+newPwd;
                        // Same two passes for the commondb key family, also unanchored.
                        Pattern pattern = Pattern.compile("(commondb.spring.datasource.password=)(.*?)(\\r\\n)");
                        Matcher m=pattern.matcher(content);
                        while(m.find()) {
                            String sourceStr=m.group();
                            if (null!=sourceStr&&m.group(2).equals(oldPwd)){
                                boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target+"\n");
                                SystemMigrationLogger.info("flag:"+flag);
                            }
                        }
                        Pattern pattern2 = Pattern.compile("(commondb.spring.datasource.password=)(.*?)(\\n)");
                        Matcher m2=pattern2.matcher(content);
                        while(m2.find()) {
                            String sourceStr=m2.group();
                            if (null!=sourceStr&&m2.group(2).equals(oldPwd)){
                                boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target+"\n");
                                SystemMigrationLogger.info("flag:"+flag);
                            }
                        }
                    }
                }
            }

            // Every rewritten properties file goes to the config-center folder of each instance,
            // on that instance's machine.
            for (ServerInfo serverInfo:infoList){
                String machineId = serverInfo.getMachineInfo().getId();
                String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                String replace = propPath.replace("/", File.separator);
                for (File file:new File(parentDir).listFiles()){
                    if (file.isFile()&&file.getName().endsWith("properties")){
                        NacosUtil.pushLocalConfig(machineId,file.getAbsolutePath(),replace);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("推送异常:"+e.toString());
            return false;
        }
        SystemMigrationLogger.info("推送结束,请核查配置文件是否更改过来");
        return true;

    }

    /**
     *handler修改相关配置
     */
    private static boolean  handlerNacos(String oldPwd,String newPwd,String username,String  serverName){
        boolean    flag=true;
        String springUsername = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.username");
        String weaverUsername = NacosUtil.getSingleConfigByServerName(serverName, "weaver.datasource.master.username");
        String commondbusername=NacosUtil.getSingleConfigByServerName(serverName,"commondb.spring.datasource.username");
        if (null != commondbusername &&  username.equals(commondbusername)) {
            String commondbPwd = NacosUtil.getSingleConfigByServerName(serverName, "commondb.spring.datasource.password");
            if (null != commondbPwd && commondbPwd.equals(oldPwd)) {
                SystemMigrationLogger.info("开始替换旧密码");
                try {
                    String propPath = NacosUtil.getPropPath(serverName);
                    PropUtil.putSafeProperties(propPath, "commondb.spring.datasource.password", newPwd);
                    if (!NacosUtil.pushConfig(serverName, propPath)) {
                        SystemMigrationLogger.info("严重问题，替换密码失败,排查nacos推送日志信息");
                        return false;
                    }
                    SystemMigrationLogger.info("替换nacos密码commondb.spring.datasource.password成功:" + serverName);
                    flag=true;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换：" + serverName + "nacos信息异常,排查推送日志:" + e.toString());
                    return false;
                }
            } else {
                SystemMigrationLogger.info("严重问题，修改前commondb.spring.datasource.password密码跟页面输入的旧密码对不上");
            }
        }
        if (null != weaverUsername &&  username.equals(weaverUsername)) {
            String weaverPwd = NacosUtil.getSingleConfigByServerName(serverName, "weaver.datasource.master.password");
            if (null != weaverPwd && weaverPwd.equals(oldPwd)) {
                SystemMigrationLogger.info("开始替换旧密码");
                try {
                    String propPath = NacosUtil.getPropPath(serverName);
                    PropUtil.putSafeProperties(propPath, "weaver.datasource.master.password", newPwd);
                    if (!NacosUtil.pushConfig(serverName, propPath)) {
                        SystemMigrationLogger.info("严重问题，替换密码失败,排查nacos推送日志信息");
                        return false;
                    }
                    SystemMigrationLogger.info("替换nacos密码weaver.datasource.master.password成功:" + serverName);
                    flag=true;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换：" + serverName + "nacos信息异常,排查推送日志:" + e.toString());
                    return false;
                }
            } else {
                SystemMigrationLogger.info("严重问题，修改前weaver.datasource.master.password密码跟页面输入的旧密码对不上");
            }

        }
        // The spring block returns at once on success; reaching the end means no spring change was
        // needed.
        if (null != springUsername && username.equals(springUsername)) {
            String springPwd = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.password");
            if (null != springPwd && springPwd.equals(oldPwd)) {
                SystemMigrationLogger.info("开始替换旧密码");
                try {
                    String propPath = NacosUtil.getPropPath(serverName);
                    PropUtil.putSafeProperties(propPath, "spring.datasource.password", newPwd);
                    if (NacosUtil.pushConfig(serverName, propPath)) {
                        SystemMigrationLogger.info("替换nacos密码spring.datasource.password成功:" + serverName);
                        flag=true;
                        return  flag;
                    }
                    SystemMigrationLogger.info("严重问题，替换密码失败,排查nacos推送日志信息");
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换：" + serverName + "nacos信息异常");
                    return false;
                }
            } else {
                SystemMigrationLogger.info("严重问题，修改前spring.datasource.password密码跟页面输入的旧密码对不上");
            }
        }
        return  flag;
    }
    /**
     * 判断是否组合服务
     */
    public boolean isMergeServer(String servername) {

        String sql = "select is_merge from micro_server where server_name =? and deleted =0 ";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, servername);
            if (null != mapList && mapList.size() > 0 && null != mapList.get(0)) {
                String is_merge = mapList.get(0).get("is_merge").toString();
                SystemMigrationLogger.info("is_merge:"+is_merge);
                if (null != is_merge && is_merge.length() > 0 && "1".equals(is_merge)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取服务是否是组合抛出异常:" + e.toString());
            throw new RuntimeException("获取服务是否是组合抛出异常");

        }
        SystemMigrationLogger.info("非组合服务:" + servername);
        return false;
    }

}
