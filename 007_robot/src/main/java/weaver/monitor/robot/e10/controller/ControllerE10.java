/*
 * Runs remote commands on the agent. `execute` reads the plain "action" field and decrypts it with
 * the salt from `getSalt`. It then tests the result against a long chain of action names and
 * returns from the first branch that matches. Most branches decrypt their own fields the same way,
 * check them for null or emptiness, call a migration, license, monitoring, front-end or
 * secondary-development service, and wrap the outcome with `buildResult` as a map of status, msg
 * and data. Other branches pass the raw `JSONObject` to `ActionECology` or `ActionEMonitor` and
 * return that map unchanged. A few write static fields on services, which persist beyond the
 * request.
 */
package weaver.monitor.robot.e10.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.ObjectUtils;

import weaver.monitor.netty.util.JNotifyCoreService;
import weaver.monitor.netty.util.WatchFileChangeUtil;
import weaver.monitor.robot.core.base.entity.BaseException;
import weaver.monitor.robot.core.base.scan.SyncServerId;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.ModifyConfigUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.e10.action.ActionECology;
import weaver.monitor.robot.e10.action.ActionEMonitor;
import weaver.monitor.robot.e10.constant.ConstantECologyCmd;
import weaver.monitor.robot.e10.entity.AsyncIptVO;
import weaver.monitor.robot.e10.entity.FileMonitorDetail;
import weaver.monitor.robot.e10.service.CommCacheService;
import weaver.monitor.robot.e10.service.DelLogService;
import weaver.monitor.robot.e10.service.FileMonitorService;
import weaver.monitor.robot.e10.service.JNotifyService;
import weaver.monitor.robot.e10.service.LicenseService;
import weaver.monitor.robot.e10.service.PathFileWatchServiceUtil;
import weaver.monitor.robot.e10.service.RuntimeFileMonitorService;
import weaver.monitor.robot.e10.service.TomcatUpgradeService;
import weaver.monitor.robot.e10.service.frontEle.FrontEleService;
import weaver.monitor.robot.e10.service.secondev.SecondevFileCompareService;
import weaver.monitor.robot.e10.service.secondev.SecondevRobotFileMonitorService;
import weaver.monitor.robot.e10.service.secondev.SecondevRobotService;
import weaver.monitor.robot.e10.service.secondev.SecondevUtil;
import weaver.monitor.robot.e10.systemMigration.service.CheckPortDistinctService;
import weaver.monitor.robot.e10.systemMigration.service.ElasticSearchService;
import weaver.monitor.robot.e10.systemMigration.service.HttpsConfigService;
import weaver.monitor.robot.e10.systemMigration.service.MigratonE10Service;
import weaver.monitor.robot.e10.systemMigration.service.MongoService;
import weaver.monitor.robot.e10.systemMigration.service.MoveServerInsatllPathService;
import weaver.monitor.robot.e10.systemMigration.service.NodeCopyService;
import weaver.monitor.robot.e10.systemMigration.service.SingleMulityChangeIpService;
import weaver.monitor.robot.e10.systemMigration.service.ZipFolderService;
import weaver.monitor.robot.e10.systemMigration.service.ZookeeperService;
import weaver.monitor.robot.e10.util.BakupSystemLogger;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * E10 模块下的 Controller
 */

public class ControllerE10 implements PluginController {
    /**
     * Reads the salt from `UtilProperties` on every call instead of caching it, so each
     * `AESCoder.decrypt` in this class uses whatever value the properties hold at that moment. The
     * value is cast straight to `String`, so a property of another type would fail with a
     * `ClassCastException` here.
     */
    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    private static Logger logger = LogManager.getLogger(ControllerE10.class.getName());
    /**
     * Shared `ActionEMonitor` singleton used only by the COLLECTSELF, COLLECTSELFLOAD and
     * COLLECTSELFLOADFORCOPY branches, which collect data about the agent itself rather than about
     * an E10 server.
     */
    private static ActionEMonitor actionEMonitor = ActionEMonitor.getInstance();

    /**
     * One `LicenseService` per controller instance. Every license branch and
     * `transferMultilanguageCache` go through this same object instead of creating a new one per
     * request.
     */
    private LicenseService licenseService = new LicenseService();

    /**
     * Kept as a field because `migrationZipByIp` calls `zipFileByIp` and then reads
     * `zip_robot_path` from the same object to learn where the archive went. Both steps must use
     * this one instance. Other packing branches create a fresh `ZipFolderService` each time.
     */
    private ZipFolderService zipFolderService = new ZipFolderService();

    /**
     * The argument must be a fastjson `JSONObject`, or the cast below throws `ClassCastException`.
     * Every field except "action" in the health test arrives AES-encrypted and is decrypted per
     * branch. The returned map is either built by `buildResult` or comes unchanged from the action
     * and service objects.
     */
    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject jsonObject = (JSONObject) object;
        String action = jsonObject.getString("action");
        // Checked before any decryption, so a caller can confirm the HTTP path works by sending
        // this name in plain text, without knowing the salt.
        if("robotHttpHealthTest".equals(action)){
            return buildResult(1,"http接口正常",null);
        }
        try {
            // From here on every comparison uses the decrypted name. A value that fails to decrypt
            // ends the request with status 0, so unencrypted action names other than the health
            // test are never dispatched.
            action = AESCoder.decrypt(action, getSalt());
        }catch (Exception e){
            logger.error("AESCoder.decrypt action error ",e);
            return buildResult(0,"AESCoder.decrypt action error",null);
        }
        logger.debug("ECology-APi:"+action);
        // Guards against a decrypt that yields nothing usable. Without this check the string
        // comparisons below would all miss, and the request would fall through to the final "not
        // supported" answer.
        if (UtilString.isEmpty(action)) {
            return buildResult(0, "Please set the action parameter", null);
        }
        // Zookeeper check for one address. The encrypted ip is decrypted, must not be null, and is
        // handed to `ZookeeperService.testZookpeer`. Any non-null string it returns counts as
        // success and is passed back as data.
        if("testZookpeerBak".equals(action)){
            String ip = jsonObject.getString("ip");
            try{
                ip = AESCoder.decrypt(ip, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            if(null == ip){
                SystemMigrationLogger.info("ip，入参不对");
                return buildResult(0,"ip",null);
            }
            String res = ZookeeperService.testZookpeer(ip);
            if(null != res){
                return buildResult(1,"导入esdump镜像完成",res);
            }
            return buildResult(0,"ip",null);
        }
        // Elasticsearch docker handling needs both migration_uuid and url. They are decrypted in
        // one try block, so a failure in either aborts with status 0. The returned download path
        // must be longer than one character to count as success; null, "" or a single character
        // gives status 0 with empty data.
        if("handerDockerES".equals(action)){
            String migration_uuid = jsonObject.getString("migration_uuid");
            String url = jsonObject.getString("url");
            try{
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                url = AESCoder.decrypt(url, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            if(null == migration_uuid || null == url){
                SystemMigrationLogger.info("导出ESdata和Mapping数据，入参不对");
                return buildResult(0,"导出ESdata和Mapping数据",null);
            }
            String downloadFile = ElasticSearchService.handlerDocker(migration_uuid,url);
            if(null != downloadFile && downloadFile.length() > 1){
                return buildResult(1,"导入esdump镜像完成",downloadFile);
            }
            return buildResult(0,"导入esdump镜像失败","");
        }
        // Reports only whether the decrypted path exists, returning the string "true" as data on
        // success. `File.exists` is also true for directories, so a folder at that path passes
        // too.
        if("checkZipFileExist".equals(action)){
            String checkFilePath = jsonObject.getString("checkFilePath");
            try{
                checkFilePath = AESCoder.decrypt(checkFilePath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            if(null == checkFilePath){
                SystemMigrationLogger.info("检查文件是否存在，入参不对");
                return buildResult(0,"检查文件是否存在，入参不对",null);
            }
            if (new File(checkFilePath).exists()) {
                return buildResult(1,"文件存在","true");
            }
            return buildResult(0,"文件不存在",null);
        }
        // Each IM config file is looked for under the robot resin home in app/importantConfig
        // first. It falls back to package/weaver-im-install/config independently of the other
        // file, so the two may be found in different places. Status 1 needs both to exist after
        // that fallback.
        if ("checkImMigrationMethod".equals(action)) {
            String imconfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            String fileConfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            if(!new File(imconfigPath).exists()){
                imconfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
            }
            if(!new File(fileConfigPath).exists()){
                fileConfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
            }
            try{
                // Old migration folders are cleared as a side effect of this check. A failure
                // there is only logged, so the existence test below still runs and its answer is
                // returned.
                MigratonE10Service.clearMigrationFile();
            }catch (Exception e){
                SystemMigrationLogger.info("清理历史迁移文件夹抛出异常:"+e.toString());
                e.printStackTrace();
            }
            SystemMigrationLogger.info("imconfigPath:"+imconfigPath+"///fileConfigPath:"+fileConfigPath);
            if(new File(imconfigPath).exists() && new File(fileConfigPath).exists()){
                return buildResult(1,"文件存在","文件存在");
            }
            return buildResult(0,"文件不存在","文件不存在");
        }
        // No null check follows the decrypt. The service's path is returned as both msg and data
        // when longer than one character; otherwise status 0 comes back with empty strings.
        if("collectNacosConfigStandAnlone".equals(action)){
            String sourcePath = jsonObject.getString("sourcePath");
            try{
                sourcePath = AESCoder.decrypt(sourcePath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            String path = new ZipFolderService().collectNacosConfigStandAnlone(sourcePath);
            if(null != path && path.length() > 1){
                return buildResult(1,path,path);
            }
            return buildResult(0,"","");
        }
        // Decides whether nginx and the front end are already merged from the shape of the build
        // directory alone. No service is called and nothing is changed on disk.
        if("mergeNginxAndFrontFlag".equals(action)){
            String buildPath = jsonObject.getString("buildPath");
            try{
                buildPath = AESCoder.decrypt(buildPath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            File buildFile = new File(buildPath);
            // A directory with two or more entries counts as merged. One entry, an empty
            // directory, a missing path or a regular file all give status 0. For example, a build
            // folder holding only index.html is treated as not merged.
            if(buildFile.exists() && buildFile.isDirectory() && (buildFile.listFiles().length>1)){
                SystemMigrationLogger.info("当前环境nginx和e10-front已合并");
                return buildResult(1,"当前环境nginx和e10-front已合并","当前环境nginx和e10-front已合并");
            }
            return buildResult(0,"AESCoder.decrypt ip error",null);
        }
        // Packs an nginx config directory for one migration run. Both migration_uuid and
        // nginxConfigDir must decrypt to non-null values. A returned archive path longer than one
        // character is passed back as data; any failure returns an empty string instead of null.
        if("packageNginxConfigDir".equals(action)){
            String migration_uuid = jsonObject.getString("migration_uuid");
            String nginxConfigDir = jsonObject.getString("nginxConfigDir");
            try{
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                nginxConfigDir = AESCoder.decrypt(nginxConfigDir, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error","");
            }
            if(null == migration_uuid || null == nginxConfigDir){
                SystemMigrationLogger.info("打包nginx/conf.d，入参不对");
                return buildResult(0,"打包nginx/conf.d，入参不对","");
            }
            String downloadFile = new ZipFolderService().packageNginxConfigDir(nginxConfigDir,migration_uuid);
            if(null != downloadFile && downloadFile.length() > 1){
                return buildResult(1,"j打包nginx/conf.d成功",downloadFile);
            }
            return buildResult(0,"打包nginx/conf.d失败","");
        }
        // Same pattern as the nginx packing branch, but for a JDK directory. The service gets the
        // path first and the migration id second, and its result path must be longer than one
        // character.
        if("packageJDK17".equals(action)){
            String migration_uuid = jsonObject.getString("migration_uuid");
            String jdk17Path = jsonObject.getString("jdk17Path");
            try{
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                jdk17Path = AESCoder.decrypt(jdk17Path, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error","");
            }
            if(null == migration_uuid || null == jdk17Path){
                SystemMigrationLogger.info("打包jdk17，入参不对");
                return buildResult(0,"打包jdk17","");
            }
            String downloadFile = new ZipFolderService().packageJDK17(jdk17Path,migration_uuid);
            if(null != downloadFile && downloadFile.length() > 1){
                return buildResult(1,"jdk17打包成功",downloadFile);
            }
            return buildResult(0,"jdk17打包失败","");
        }
        // Collects imConfig.txt and fileConfig.properties into robot
        // root/migration/<migration_uuid>. The returned data is that directory, not a single file.
        if("collectImConfig".equals(action)){
            String migration_uuid = jsonObject.getString("migration_uuid");
            try{
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            String imconfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            String fileConfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            // Unlike the check branch above, the fallback here switches both paths together, and
            // only when imConfig.txt is missing from app/importantConfig. fileConfig.properties is
            // therefore always taken from the same folder as imConfig.txt.
            if(!new File(imconfigPath).exists()){
                imconfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
                fileConfigPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
            }
            File imConfigFile = new File(imconfigPath);
            // Only imConfig.txt is required to exist. fileConfig.properties is not checked before
            // copying, and a failed copy of it does not change the result.
            if(!imConfigFile.exists()){
                SystemMigrationLogger.info("搜集异常，找不到改文件:"+imconfigPath);
                return buildResult(0,"文件不存在","");
            }
            // Destination files are named after their sources inside the per-migration folder. For
            // migration_uuid "m1" the IM file goes to <robot root>/migration/m1/imConfig.txt.
            String destImConfigPath = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" + File.separator + migration_uuid + File.separator + "imConfig.txt";
            String destFileConfigPath = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" + File.separator + migration_uuid + File.separator + "fileConfig.properties";
            try{
                SystemMigrationLogger.info("需要拷贝的文件为:"+imConfigFile);
                boolean flag = FileUtil.copyFileUsingFileChannels(imconfigPath,destImConfigPath);
                SystemMigrationLogger.info("拷贝imconfigPath文件:"+flag);
                // When the channel copy reports false, a shell cp into the migration folder is
                // tried. Its result is not checked, so the branch still reports success
                // afterwards.
                if(!flag){
                    String cmd = "cp "+imConfigFile+" "+HelperRobot.getInstance().getRobotRootPath()+File.separator+"migration"+File.separator+migration_uuid;
                    SystemMigrationLogger.info("走shell命令拷贝imConfig.txt文件:"+cmd);
                    UtilShell.doLinuxShellByJava(cmd);
                }
                SystemMigrationLogger.info("需要拷贝的文件为:"+fileConfigPath);
                flag = FileUtil.copyFileUsingFileChannels(fileConfigPath,destFileConfigPath);
                // Same fallback for fileConfig.properties. The flag logged after it is the
                // channel-copy result only, not the outcome of the shell copy.
                if(!flag){
                    String cmd = "cp "+fileConfigPath+" "+HelperRobot.getInstance().getRobotRootPath()+File.separator+"migration"+File.separator+migration_uuid;
                    SystemMigrationLogger.info("走shell命令拷贝fileConfigPath文件:"+cmd);
                    UtilShell.doLinuxShellByJava(cmd);
                }
                SystemMigrationLogger.info("拷贝fileConfigPath文件:"+flag);
                String dataPath = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" + File.separator + migration_uuid;
                return buildResult(1,"收集IM配置文件结束",dataPath);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("搜集IM配置文件出现异常:"+e.toString());
                return buildResult(0,"搜集IM配置文件出现异常","");
            }
        }
        // All three fields must decrypt to non-null values before `nginxPackageLogic` runs. Its
        // archive path counts as success only when it is longer than one character.
        if("nginxPackageLogic".equals(action)){
            String migration_uuid = jsonObject.getString("migration_uuid");
            String installPath = jsonObject.getString("installPath");
            String nginxZipName = jsonObject.getString("nginxZipName");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                nginxZipName = AESCoder.decrypt(nginxZipName, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            if(null == installPath || null == migration_uuid || null == nginxZipName){
                SystemMigrationLogger.info("nginx打包服务异常，入参不对");
                return buildResult(0,"nginx打包失败",null);
            }
            String nginxPackagePath = new ZipFolderService().nginxPackageLogic(installPath,migration_uuid,nginxZipName);
            if(null != nginxPackagePath && nginxPackagePath.length() > 1){
                SystemMigrationLogger.info("nginx文件打包备份成功");
                return buildResult(1,"nginx文件打包备份成功",nginxPackagePath);
            }
            return buildResult(0,"nginx文件打包备份失败","");
        }
        // Stores a packed-server marker as static state on `ZipFolderService`. Type "1" stores the
        // decrypted alreadyPackServer value; any other type resets it to "0". Both fields must be
        // non-null or nothing is changed and status 0 is returned.
        if ("alreadyPackServer".equals(action)) {
            String type = jsonObject.getString("type");
            String alreadyPackServer = jsonObject.getString("alreadyPackServer");
            try{
                type = AESCoder.decrypt(type, getSalt());
                alreadyPackServer = AESCoder.decrypt(alreadyPackServer, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt type error ",e);
                return buildResult(0,"AESCoder.decrypt type error",null);
            }
            if(null != type && null != alreadyPackServer){
                if("1".equals(type)){
                    ZipFolderService.setAlreadyPackServer(alreadyPackServer);
                }else{
                    ZipFolderService.setAlreadyPackServer("0");
                }
                return buildResult(1,"alreadyPackServer同步已经打包的数据成功","alreadyPackServer同步已经打包的数据成功");
            }
            return buildResult(0,"alreadyPackServer同步已经打包的数据失败","alreadyPackServer同步已经打包的数据失败");
        }
        // The action name is matched ignoring case. The result archive is written next to the
        // folder: for pathCenter /opt/app/config-center it is /opt/app/config-center.zip.
        if ("configModifyColectFs".equalsIgnoreCase(action)) {
            String pathCenter = jsonObject.getString("pathCenter");
            try{
                pathCenter = AESCoder.decrypt(pathCenter, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt pathCenter error ",e);
                return buildResult(0,"AESCoder.decrypt pathCenter error",null);
            }
            File pathDir = new File(pathCenter);
            // Packing only runs for an existing directory that lists at least one entry. A
            // missing, empty or unreadable folder skips straight to the failure answer.
            if (pathDir.exists() && pathDir.isDirectory() && null != pathDir.listFiles() && pathDir.listFiles().length > 0) {
                String filename = pathDir.getParent() + File.separator + "config-center.zip";
                if (new File(filename).exists() && new File(filename).isFile()) {
                    // A leftover archive from an earlier run is deleted first, so the new zip does
                    // not carry stale entries or fail on an existing file.
                    new File(filename).delete();
                }
                boolean flag = new ZipFolderService().zipForMigration(pathCenter, filename, pathCenter);
                logger.info("打包配置文件flag:"+flag);
                if(flag){
                    return buildResult(1, "打包文件成功", filename);
                }
            }
            // This failure answer still carries status 1. Callers must look at the message or the
            // empty data to tell it apart from the success case, which returns the archive path.
            return buildResult(1, "打包文件失败", "");
        }

        // Full-migration packing for one host. ip and migration_uuid are required;
        // xc_robot_serverInstallStr and IMMigraitonFlag are passed on as decrypted, even if null.
        if ("migrationZipByIp".equals(action)) {
            String migration_uuid = jsonObject.getString("migration_uuid");
            String ip = jsonObject.getString("ip");
            String xc_robot_serverInstallStr = jsonObject.getString("xc_robot_serverInstallStr");
            String IMMigraitonFlag = jsonObject.getString("IMMigraitonFlag");
            try{
                IMMigraitonFlag = AESCoder.decrypt(IMMigraitonFlag, getSalt());
                ip = AESCoder.decrypt(ip, getSalt());
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                xc_robot_serverInstallStr = AESCoder.decrypt(xc_robot_serverInstallStr, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            if(null == ip || null == migration_uuid){
                SystemMigrationLogger.info("全系统迁移打包服务异常，入参不对");
                return buildResult(0,"打包失败",null);
            }
            boolean flag = false;
            try{
                // Runs on the shared field so the archive location set by `zipFileByIp` can be
                // read back below. An exception here is logged and leaves flag false, which yields
                // status 0.
                flag = zipFolderService.zipFileByIp(ip, migration_uuid, xc_robot_serverInstallStr,IMMigraitonFlag);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("打包过程抛出异常:"+e.toString());
            }
            if(flag){
                // Read only after a successful pack. It is the field value on the shared service
                // at this moment, not a return value of the call.
                String zipAbsPath = zipFolderService.zip_robot_path;
                return buildResult(1,"打包文件成功",zipAbsPath);
            }
            return buildResult(0,"打包失败",null);
        }
        // The decrypted text is a command that `MongoService` uses to find the mongo primary. Any
        // non-null answer is returned as the address, and null means failure.
        if ("acquireMongoMasterShell".equalsIgnoreCase(action)) {
            String powerShell = jsonObject.getString("powerShell");
            try{
                powerShell = AESCoder.decrypt(powerShell, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt powerShell error",null);
            }
            if(null == powerShell){
                SystemMigrationLogger.info("集群环境获取mongo主节点地址，入参不对");
                return buildResult(0,"打包失败",null);
            }
            String mongoMatserIp = MongoService.acquireMongoMasterShell(powerShell);
            if(null != mongoMatserIp){
                return buildResult(1,"获取monngo主节点信息成功",mongoMatserIp);
            }
            return buildResult(0,"获取monngo主节点信息失败",null);
        }
        // Three separate null checks, so the status 0 message names the field that was missing.
        // The data path is where the zookeeper snapshot is read from, and installPath is the
        // zookeeper install location.
        if ("importZkData".equalsIgnoreCase(action)) {
            String installPath = jsonObject.getString("installPath");//zk初装路径
            String myidStr = jsonObject.getString("myidStr");
            String robotZkDataPath = jsonObject.getString("robotZkDataPath");//zk快照路径
            try {
                installPath = AESCoder.decrypt(installPath, getSalt());
                myidStr = AESCoder.decrypt(myidStr, getSalt());
                robotZkDataPath = AESCoder.decrypt(robotZkDataPath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt powerShell error",null);
            }
            if(null == myidStr){
                SystemMigrationLogger.info("导入zk数据,myidStr数据，入参不对");
                return buildResult(0,"导入zk数据,myidStr数据,入参不对",null);
            }
            if(null == installPath){
                SystemMigrationLogger.info("导入zk数据,installPath数据，入参不对");
                return buildResult(0,"导入zk数据,installPath数据,入参不对",null);
            }
            if(null == robotZkDataPath){
                SystemMigrationLogger.info("导入zk数据,robotZkDataPath数据，入参不对");
                return buildResult(0,"导入zk数据,robotZkDataPath数据,入参不对",null);
            }
            boolean flag = ZookeeperService.importData(installPath,myidStr,robotZkDataPath);
            if(flag){
                return buildResult(1,"导入zk数据正常","");
            }
            return buildResult(0,"导入zk数据失败",null);
        }
        // Both the import command and the absolute mongo dump file are required. The boolean from
        // `importMongoDbData` alone decides the status.
        if("importMongoData".equalsIgnoreCase(action)){
            String importShell = jsonObject.getString("importShell");
            String mongodbFileAbs = jsonObject.getString("mongodbFileAbs");
            try{
                importShell = AESCoder.decrypt(importShell, getSalt());
                mongodbFileAbs = AESCoder.decrypt(mongodbFileAbs, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt powerShell error",null);
            }
            if(null == importShell){
                SystemMigrationLogger.info("导入importMongoData数据，入参不对");
                return buildResult(0,"导入importMongoData数据",null);
            }
            if(null == mongodbFileAbs){
                SystemMigrationLogger.info("导入importMongoData数据，入参不对");
                return buildResult(0,"导入importMongoData数据",null);
            }
            boolean flag = MongoService.importMongoDbData(importShell,mongodbFileAbs);
            if(flag){
                return buildResult(1,"导入mongo数据正常","");
            }
            return buildResult(0,"导入mongo数据失败",null);
        }
        // Requires an install path of at least two characters. Once that holds, status 1 is
        // returned with whatever `dockerMongoUnzip` gave back, including null.
        if ("dockerMongoUnzip".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            if(null != installPath && installPath.length() > 1){
                String res = MongoService.dockerMongoUnzip(installPath);
                return buildResult(1,"处理mongo数据完成",res);
            }
            return buildResult(0,"处理mongo数据失败",null);
        }
        // No null check follows the decrypt here. The zip name from `dockerMongoDataHandler` must
        // be longer than one character to be reported as success.
        if ("dockerMongoDataHandler".equalsIgnoreCase(action)) {
            String migration_uuid = jsonObject.getString("migration_uuid");
            String ip = jsonObject.getString("ip");
            String installPath = jsonObject.getString("installPath");
            try{
                ip = AESCoder.decrypt(ip, getSalt());
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                installPath = AESCoder.decrypt(installPath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            String zipName = MongoService.dockerMongoDataHandler(installPath,migration_uuid);
            if(null != zipName && zipName.length() > 1){
                return buildResult(1,"打包mongodb文件成功",zipName);
            }
            return buildResult(0,"打包失败",null);
        }
        if ("mongoDataBak".equalsIgnoreCase(action)) {
            String migration_uuid = jsonObject.getString("migration_uuid");
            String ip = jsonObject.getString("ip");
            String shellPower = jsonObject.getString("shellPower");
            try{
                ip = AESCoder.decrypt(ip, getSalt());
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                shellPower = AESCoder.decrypt(shellPower, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            // All three fields are required, although only shellPower and migration_uuid go to
            // `mongodbBak`.
            if (null == shellPower || null == migration_uuid || null == ip) {
                SystemMigrationLogger.info("全系统迁移打包mongodb数据服务异常，入参不对");
                return buildResult(0, "打包失败", null);
            }
            String zipName = MongoService.mongodbBak(shellPower, migration_uuid);
            if (null != zipName && zipName.length() > 1) {
                return buildResult(1, "打包mongodb文件成功", zipName);
            }
            return buildResult(0, "打包失败", null);
        }
        if("migrationPortCheck".equals(action)){
            String installPath = jsonObject.getString("installPath");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            // Status is always 1 once the path decrypts. Port conflicts, if any, are reported
            // inside the returned map, so callers must inspect the data rather than the status.
            Map<String,String> res = CheckPortDistinctService.checkPortDistinct(installPath);

            return buildResult(1,"打包文件成功",res);
        }
        if ("frontVersionFileWatch".equals(action)) {
            String buildPath = jsonObject.getString("buildPath");
            try{
                buildPath = AESCoder.decrypt(buildPath, getSalt());
            }catch (Exception e){
                // On a failed decrypt the field still holds its encrypted value, so that is what
                // gets logged.
                SystemMigrationLogger.info("buildPath:"+buildPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error","");
            }
            // The decrypted build path must exist before the watch is registered. A missing path
            // gives status 0 without calling the watch utility.
            if(!new File(buildPath).exists()){
                return buildResult(0,"前端版本信息文件变动监控,传入路径不对","");
            }
            boolean packFlag = new PathFileWatchServiceUtil().frontVersionFileWatch(buildPath);
            if(packFlag){
               return buildResult(1,"前端版本信息文件变动监成功","");
            }
            return buildResult(0,"前端版本信息文件变动监失败","");
        }
        if ("bakupReplaceConfig".equals(action)) {
            String servername = jsonObject.getString("serverName");
            String installPath = jsonObject.getString("installPath");
            String dataStr = jsonObject.getString("dataStr");
            try{
                servername = AESCoder.decrypt(servername, getSalt());
                installPath = AESCoder.decrypt(installPath, getSalt());
                dataStr = AESCoder.decrypt(dataStr, getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("//servername:"+servername+"//installPath:"+installPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error","");
            }
            if(!new File(installPath).exists()){
                return buildResult(0,"单体环境处理naocs失败,传入路径不对","");
            }
            // The archive path is computed here rather than returned by the service. For dataStr
            // "d1" and serverName "cas" it is BAK_DB_IP_BAK/d1/source/cas.zip.
            String reultPath = ZipFolderService.BAK_DB_IP_BAK+File.separator+dataStr+File.separator+"source"+File.separator+servername+".zip";
            // Only the boolean from `bakupReplaceConfig` decides the status. The precomputed path
            // is returned as data only when that boolean is true.
            boolean packFlag = new ZipFolderService().bakupReplaceConfig(installPath,servername,dataStr);
            if(packFlag){
                return buildResult(1,"单体环境打包nacos成功"+servername,reultPath);
            }
            return buildResult(0,"单体环境打包nacos失败","");
        }
        if ("checkJDKVersion".equals(action)) {
            String javaVersionShell = jsonObject.getString("javaVersionShell");
            try{
                javaVersionShell = AESCoder.decrypt(javaVersionShell, getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("//javaVersionShell:"+javaVersionShell);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error","");
            }
            // The decrypted text is executed as a shell command. Null or empty input is rejected
            // first, and output of at most one character counts as failure.
            if(null == javaVersionShell || javaVersionShell.length() < 1){
                SystemMigrationLogger.info("获取JDK版本，入参不对");
                return buildResult(0,"获取JDK版本，入参不对",null);
            }
            String shellExeRes = UtilShell.doLinuxShellByJava(javaVersionShell);
            SystemMigrationLogger.info("shellExeRes:"+shellExeRes);
            if(null != shellExeRes && shellExeRes.length() > 1){
                return buildResult(1,"获取JDK版本成功",shellExeRes);
            }
            return buildResult(0,"获取JDK版本失败",null);
        }
        // Node copy on the target agent. Eight fields are decrypted in one try, so any single
        // decrypt failure returns status 0 with the Boolean false as data.
        if ("robotCopyNodeHandle".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            String zipFileName = jsonObject.getString("zipFileName");
            String serverPort = jsonObject.getString("serverPort");
            String javaPath = jsonObject.getString("javaPath");
            String serverName = jsonObject.getString("serverName");
            String soucePort = jsonObject.getString("soucePort");
            String sourceInstallPath = jsonObject.getString("sourceInstallPath");
            String sourceIp = jsonObject.getString("sourceIp");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                zipFileName = AESCoder.decrypt(zipFileName, getSalt());
                serverPort = AESCoder.decrypt(serverPort, getSalt());
                javaPath = AESCoder.decrypt(javaPath, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
                soucePort = AESCoder.decrypt(soucePort, getSalt());
                sourceInstallPath = AESCoder.decrypt(sourceInstallPath, getSalt());
                sourceIp = AESCoder.decrypt(sourceIp, getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("//installPath:"+installPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",false);
            }
            // Six checks in a row, each requiring a non-empty value and giving the same message.
            // sourceInstallPath and sourceIp are not checked and may reach the service as null.
            if(null == installPath || installPath.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            if(null == zipFileName || zipFileName.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            if(null == serverPort || serverPort.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            if(null == javaPath || javaPath.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            if(null == serverName || serverName.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            if(null == soucePort || soucePort.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            String res = new NodeCopyService().robotNodeCopyHandler(installPath,zipFileName,serverPort, javaPath, serverName, soucePort,sourceInstallPath,sourceIp);
            // Only the exact string "success" gives status 1. Any other text from the service is
            // echoed back as both msg and data with status 0.
            if(null != res && res.length() > 1 && res.equals("success")){
                return buildResult(1,res,res);
            }
            return buildResult(0,res,res);
        }
        if ("checkEnvNodeCopy".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("//installPath:"+installPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",false);
            }
            if(null == installPath || installPath.length() < 1){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }


            // The boolean from `checkEnv` decides the outcome. The failure answer carries the
            // Boolean false as data, while success carries a message string.
            boolean flag = new NodeCopyService().checkEnv(installPath);
            if(flag){
                return buildResult(1,"创建成功","创建成功");
            }

           return buildResult(0,"创建失败",false);
        }
        // Moves installPath into a sibling backup folder two levels up instead of renaming it in
        // place. Both fields must be non-null and non-empty; otherwise status 0 comes back with
        // the Boolean false as data.
        if ("renameServerInstallPath".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            String dataStr = jsonObject.getString("dataStr");
            try {
                dataStr = AESCoder.decrypt(dataStr, getSalt());
                installPath = AESCoder.decrypt(installPath,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("installPath:"+installPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",false);
            }
            SystemMigrationLogger.info("installPath:"+installPath+"//dataStr:"+dataStr);
            if(null == dataStr || null == installPath){
                SystemMigrationLogger.info("renameServerInstallPath接口，入参不对");
                return buildResult(0,"renameServerInstallPath接口，入参不对",false);
            }
            if(dataStr.length() >= 1 && installPath.length() >= 1){
                try{
                    SystemMigrationLogger.info("把备份文件夹移动到上一层，躲避赵六的基础公共检测");
                    // Two levels above the install path. For /data/weaver/node1/server the parent
                    // file is /data/weaver/node1, so parentDir is /data/weaver. A path with no
                    // parent throws a `NullPointerException` and lands in the outer catch.
                    String parentDir = new File(installPath).getParentFile().getParent();
                    // Rejects null, the single-character root and the literal text "null", so the
                    // backup folder is never created directly under the filesystem root.
                    if(null != parentDir && parentDir.length() > 1 && !"null".equals(parentDir)){
                        String newBakDir = parentDir+ File.separator+"bak_bak_nodePathChange";
                        if(!new File(newBakDir).exists()){
                            new File(newBakDir).mkdirs();
                        }
                        // A plain mv of the whole install directory into the backup folder. For
                        // the example above the command becomes "mv /data/weaver/node1/server
                        // /data/weaver/bak_bak_nodePathChange".
                        String commnd = "mv "+installPath+"  "+newBakDir;
                        try{
                            UtilShell.doLinuxShellByJava(commnd);
                            SystemMigrationLogger.info("执行"+commnd+"完成");
                        }catch (Exception e){
                            e.printStackTrace();
                            SystemMigrationLogger.info("执行"+commnd+"抛出异常");
                        }

                    }else{
                        SystemMigrationLogger.info("严重问题parentDir地址异常"+parentDir+"///installPath:"+installPath);
                    }
                    // Returned even when the mv threw or parentDir was rejected, because both of
                    // those cases are only logged. Status 0 comes only from an exception outside
                    // the inner try.
                    return buildResult(1,"重命名文件夹成功","重命名文件夹成功");
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("重命名文件夹抛出异常:"+e.toString());
                }
                return buildResult(0,"重命名文件夹抛出失败，请排查代理节点日志",false);
            }
            SystemMigrationLogger.info("renameServerInstallPath接口，入参不对");
            return buildResult(0,"renameServerInstallPath接口，入参不对",false);
        }
        if ("nodeCopyClearBeforeTrans".equals(action)) {
            String checkFile = jsonObject.getString("checkFilePath");
            try {
                checkFile = AESCoder.decrypt(checkFile, getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("checkFile:"+checkFile+"serverName");
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",false);
            }
            if(null == checkFile){
                SystemMigrationLogger.info("nodeCopyClearBeforeTrans节点复制打包文件，入参不对");
                return buildResult(0,"nodeCopyClearBeforeTrans节点复制打包文件，入参不对",false);
            }
            SystemMigrationLogger.info("nodeCopyClearBeforeTrans-->checkFile:"+checkFile);
            // Deletes the file only when it is a regular file. A missing path or a directory is
            // left alone, and status 1 is returned in every case once the field decrypts.
            if(new File(checkFile).exists() && new File(checkFile).isFile()){
                new File(checkFile).delete();
            }
            return buildResult(1,"清理完成","清理完成");
        }
        if ("nodeCopyMethod".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            String serverName = jsonObject.getString("serverName");
            String nodeCopyFileDir = jsonObject.getString("nodeCopyFileDir");
            String serverPort = jsonObject.getString("serverPort");
            try {
                nodeCopyFileDir = AESCoder.decrypt(nodeCopyFileDir, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
                installPath = AESCoder.decrypt(installPath, getSalt());
                serverPort = AESCoder.decrypt(serverPort, getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("nodeCopyFileDir:"+nodeCopyFileDir+"serverName"+serverName+"//installPath:"+installPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",false);
            }
            // serverPort is decrypted but not checked, so it may reach `packageNode` as null.
            if(null == serverName || null == installPath || null == nodeCopyFileDir){
                SystemMigrationLogger.info("节点复制打包文件，入参不对");
                return buildResult(0,"节点复制打包文件，入参不对",false);
            }
            String res = new NodeCopyService().packageNode(installPath,serverName,nodeCopyFileDir,serverPort);
            // The service signals failure with the text "faild". Any other string longer than one
            // character is treated as the package result and echoed as msg and data.
            if(null != res && res.length() > 1 && !res.equals("faild")){
                return buildResult(1,res,res);
            }
            return buildResult(0,"节点复制打包文件失败",false);
        }
        if ("migrationStandAloneNacos".equals(action)) {
            String sourceNacosPath = jsonObject.getString("sourceNacosPath");
            String migration_uuid = jsonObject.getString("migration_uuid");
            String servername = jsonObject.getString("servername");
            String installPath = jsonObject.getString("installPath");
            try {
                sourceNacosPath = AESCoder.decrypt(sourceNacosPath, getSalt());
                migration_uuid = AESCoder.decrypt(migration_uuid, getSalt());
                servername = AESCoder.decrypt(servername,getSalt());
                installPath = AESCoder.decrypt(installPath,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("sourceNacosPath:"+sourceNacosPath+"//migration_uuid:"+migration_uuid+"//servername:"+servername+"//installPath:"+installPath);
                e.printStackTrace();
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",false);
            }
            // installPath is not required here, because it is only used in the backserver special
            // case below.
            if (null == sourceNacosPath || null == migration_uuid || null == servername) {
                SystemMigrationLogger.info("单体环境处理naocs，入参不对");
                return buildResult(0, "单体环境处理naocs失败", false);
            }
            if(!new File(sourceNacosPath).exists()){
                SystemMigrationLogger.info("sourceNacosPath路径异常，不是一个文件夹:"+sourceNacosPath);
                return buildResult(0,"单体环境处理naocs失败,传入路径不对",false);
            }
            // For the backserver service the nacos source folder also receives
            // application.properties from installPath/webapps/ROOT/WEB-INF/classes before packing.
            // The copy result is only logged and does not stop the zip step.
            if(sourceNacosPath.contains("intunifyauth-backserver")){//拷贝intunifyauth-backserver中的application.properties文件
                if(!new File(sourceNacosPath).exists()){
                    new File(sourceNacosPath).mkdirs();
                }
                String appliacationProperties = installPath+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"application.properties";
                if(new File(appliacationProperties).exists() && new File(appliacationProperties).isFile()){
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(appliacationProperties,sourceNacosPath+File.separator+"application.properties");
                    SystemMigrationLogger.info("拷贝intunifyauth-backserver中的application.properties文件:"+copyFlag);
                }
            }
            boolean flag = new ZipFolderService().zipStandAloneMethod(sourceNacosPath, migration_uuid, servername);
            if (flag) {
                // The archive name depends on the server name. "E10" gives
                // MIGRATION_DIR/<uuid>/nacosData.zip, while a servername such as "cas" gives
                // MIGRATION_DIR/<uuid>/nacosData_cas.zip. The name is built here, not returned by
                // the service.
                String zipName = ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+"nacosData.zip";
                if(!servername.equals("E10")){
                    zipName = ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+"nacosData_"+servername+".zip";
                }
                return buildResult(1, "单体环境打包nacos成功", zipName);
            }
            return buildResult(0, "单体环境打包nacos失败", flag);
        }
        // Runs a decrypted uninstall command. An exception is only logged and nothing is returned,
        // so control passes on through the later checks to the final "not supported" answer.
        if ("unInstallAround".equals(action)) {
            String uninstallShell = jsonObject.getString("uninstallShell");
            try {
                uninstallShell = AESCoder.decrypt(uninstallShell,getSalt());
                if(null == uninstallShell){
                    SystemMigrationLogger.info("入参不对无法执行卸载脚本");
                    return buildResult(0,"入参不对无法执行卸载脚本"+uninstallShell,"入参不对无法执行卸载脚本"+uninstallShell);
                }
                String shellExeRes = UtilShell.doLinuxShellByJava(uninstallShell);
                SystemMigrationLogger.info("执行"+uninstallShell+"//返回值:"+shellExeRes);
                // A command naming redis20100 is run a second time with every occurrence replaced
                // by redis20101. Only the second run's output is returned in that case.
                if(uninstallShell.contains("redis20100")){//redis20100 对应的 redis20101 也一并执行
                    uninstallShell = uninstallShell.replaceAll("redis20100","redis20101");
                    shellExeRes = UtilShell.doLinuxShellByJava(uninstallShell);
                    SystemMigrationLogger.info("执行"+uninstallShell+"//返回值:"+shellExeRes);
                }
                return buildResult(1,"shellExeRes:"+shellExeRes,"shellExeRes:"+shellExeRes);
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("检查安装目录下是否有周边服务，未传入正确入参:"+e.toString());
            }
        }
        // No disk space is measured here. The directory is created when missing, and status 1
        // follows without checking the `mkdirs` result. A decrypt failure is logged and falls
        // through to the final "not supported" answer.
        if ("checkInstallPathDiskSpace".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            try {
                installPath = AESCoder.decrypt(installPath,getSalt());
                if(null == installPath){
                    SystemMigrationLogger.info("检测周边服务安装路径下磁盘是否充足，入参不对");
                    return buildResult(0,"检查安装目录下是否有周边服务，入参不对","检查安装目录下是否有周边服务，入参不对");
                }
                File dir = new File(installPath);
                if(!dir.exists()){
                    dir.mkdirs();
                }
                return buildResult(1,"完成创建","完成创建");
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("检查安装目录下是否有周边服务，未传入正确入参:"+e.toString());
            }
        }
        // Returns the service's text as msg and data with status 1. An exception is only logged
        // and falls through to the final "not supported" answer.
        if("checkAroudClear".equals(action)){
            String aroundInstallPath = jsonObject.getString("aroundInstallPath");
            try {
                aroundInstallPath = AESCoder.decrypt(aroundInstallPath,getSalt());
                if(null == aroundInstallPath){
                    SystemMigrationLogger.info("检查安装目录下是否有周边服务，入参不对");
                    return buildResult(0,"检查安装目录下是否有周边服务，入参不对","检查安装目录下是否有周边服务，入参不对");
                }
                String res = MigratonE10Service.checkAroudClear(aroundInstallPath);
                SystemMigrationLogger.info("周边服务检查结果:"+res);
                return buildResult(1,res,res);
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("检查安装目录下是否有周边服务，未传入正确入参:"+e.toString());
            }
        }
        // Both JNotify services are closed in one step. An exception from either gives status 0,
        // and the second is not closed if the first throws.
        if("stopJNotifyWatch".equals(action)){
            try {
                JNotifyCoreService.closeJNotify();
                JNotifyService.closeJNotify();
                return buildResult(1,"关闭WINDOWS文件JNotify监控完成",null);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("关闭WINDOWS文件JNotify监控异常"+e.toString());
                return buildResult(0,"关闭WINDOWS文件JNotify监控异常",null);
            }
        }
        if("startJNotifyWatch".equals(action)){
            // The OS test comes before any decryption, so on Windows this branch always answers
            // status 0 and never starts a watch.
            if(SystemUtils.IS_OS_WINDOWS){
                SystemMigrationLogger.info("windows环境不进行文件监控，2025.11.05在群里，李四，王五要求关闭windows环境的文件监控功能");
                return buildResult(0,"windows环境不进行文件监控，2025.11.05在群里，李四，王五要求关闭windows环境的文件监控功能",null);
            }
            String installPaths = jsonObject.getString("installPaths");
            try {
                // A failed decrypt is only logged, so the field keeps its encrypted text. The null
                // check below therefore stops only a missing field.
                installPaths = AESCoder.decrypt(installPaths, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理WINDOWS环境开启JNotify监控，未传入正确入参:"+e.toString());
            }
            if(null == installPaths){
                SystemMigrationLogger.info("处理WINDOWS环境开启JNotify监控，入参不对");
                return buildResult(0,"处理WINDOWS环境开启JNotify监控",null);
            }
            // The native library must be copied into place before any watch is added. If the copy
            // reports false, nothing is closed or started.
            boolean copyFlag = WatchFileChangeUtil.copyJNotifyDllLib();
            if(!copyFlag){
                SystemMigrationLogger.info("JNotify拷贝类库失败");
                return buildResult(0,"JNotify拷贝类库失败","");
            }
            try{
                // Existing watches are closed before new ones are added, so each call starts from
                // closed watchers. The decrypted value is comma-separated: "/a,/b" adds two
                // watches.
                JNotifyCoreService.closeJNotify();
                JNotifyService.closeJNotify();
                String[] arrInstallPath = installPaths.split(",");
                for(String installPath:arrInstallPath){
                    SystemMigrationLogger.info("对"+installPath+"路径纳入WINDOWS文件监控JNotify");
                    JNotifyService.addWatchMethod(installPath);
                }
                return buildResult(1,"处理WINDOWS环境开启JNotify监控完成",null);
            }catch (Exception e){
                SystemMigrationLogger.info("开启WINDOWS环境文件监控抛出异常:"+e.toString());
                e.printStackTrace();
                return buildResult(0,"开启WINDOWS环境文件监控抛出异常","");
            }
        }
        if("getSourceIpByConfig".equals(action)){
            String type = jsonObject.getString("type");
            String path = jsonObject.getString("path");
            try {
                type = AESCoder.decrypt(type,getSalt());
                path = AESCoder.decrypt(path,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("changeIpCheckRobotStatus，未传入正确入参:"+e.toString());
                e.printStackTrace();
                return buildResult(0,"changeIpCheckRobotStatus，未传入正确入参",null);
            }
            Set<String> ipSet = SingleMulityChangeIpService.getSourceIpByConfig(type,path);
            if(null != ipSet && ipSet.size() > 0){
                String ipStr = "";
                for(String ip:ipSet){
                    ipStr += (ip+",");
                }
                ipStr = ipStr.substring(0,ipStr.length() - 1);
                return buildResult(1,"获取源环境IP成功",ipStr);
            }
            return buildResult(0,"获取源环境IP失败",null);
        }
        if ("bakUpAllConfig".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            String serverName = jsonObject.getString("serverName");
            try{
                installPath = AESCoder.decrypt(installPath,getSalt());
                serverName = AESCoder.decrypt(serverName,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("bakUpAllConfig，未传入正确入参:"+e.toString());
                e.printStackTrace();
                return buildResult(0,"bakUpAllConfig，未传入正确入参",null);
            }
            // Both values must be non-null and non-empty, and the install path must exist. Only
            // then is the backup started, and its boolean alone decides the status.
            if(null == installPath || null == serverName || installPath.length() < 1 || serverName.length() < 1){
                return buildResult(0,"bakUpAllConfig入参不对",null);
            }
            if(!new File(installPath).exists()){
                return buildResult(0,"bakUpAllConfig路径异常，不是一个文件夹:"+installPath,null);
            }
            boolean flag = new SingleMulityChangeIpService().bakUpAllConfig(installPath,serverName);
            SystemMigrationLogger.info("更换IP的备份配置文件是否成功:"+flag);
            if(flag){
                return buildResult(1,"success","success");
            }
            return buildResult(0,"备份配置文件失败",null);
        }
        if ("singleMulityChangeIp".equals(action)) {
            String configCenterPath = jsonObject.getString("configCenterPath");
            String serverName = jsonObject.getString("serverName");
            String sourceIp = jsonObject.getString("sourceIp");
            String targetIp = jsonObject.getString("targetIp");
            String installPath = jsonObject.getString("installPath");
            try{
                configCenterPath = AESCoder.decrypt(configCenterPath,getSalt());
                serverName = AESCoder.decrypt(serverName,getSalt());
                sourceIp = AESCoder.decrypt(sourceIp,getSalt());
                targetIp = AESCoder.decrypt(targetIp,getSalt());
                installPath = AESCoder.decrypt(installPath,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("bakUpAllConfig，未传入正确入参:"+e.toString());
                e.printStackTrace();
                return buildResult(0,"bakUpAllConfig，未传入正确入参",null);
            }
            // Expects the four values to be non-null; length is read directly on each. installPath
            // is passed to `changeIp` without any check.
            if(configCenterPath.length() < 1|| serverName.length() < 1 || sourceIp.length() < 1 || targetIp.length() < 1){
                return buildResult(0,"singleMulityChangeIp入参不对",null);
            }
            boolean flag = new SingleMulityChangeIpService().changeIp(configCenterPath,serverName,sourceIp,targetIp,installPath);
            if(flag){
                return buildResult(1,"success","");
            }
            return buildResult(0,"修改IP失败","");
        }
        if ("changeIpCheckRobotStatus".equals(action)) {
            String masterIp = jsonObject.getString("masterIp");
            try{
                masterIp = AESCoder.decrypt(masterIp,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("changeIpCheckRobotStatus，未传入正确入参:"+e.toString());
                e.printStackTrace();
                return buildResult(0,"changeIpCheckRobotStatus，未传入正确入参",null);
            }
            if(null == masterIp || masterIp.length() < 1){
                SystemMigrationLogger.info("changeIpCheckRobotStatus，入参不对");
                return buildResult(0,"changeIpCheckRobotStatus，入参不对",null);
            }
            String res = SingleMulityChangeIpService.checkNettyAndRobotProperties(masterIp);
            // Only the exact text "success" counts. Any other text from the service is returned
            // with status 0 as both msg and data.
            if(res.equals("success")){
                return buildResult(1,"changeIpCheckRobotStatus，修改成功","");
            }
            return buildResult(0,res,res);
        }

        if ("changeServerIPRobot".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            String serverName = jsonObject.getString("serverName");
            String ip = jsonObject.getString("ip");
            String changeIpMapStr = jsonObject.getString("changeIpMap");
            try{
                installPath = AESCoder.decrypt(installPath,getSalt());
                serverName = AESCoder.decrypt(serverName,getSalt());
                ip = AESCoder.decrypt(ip,getSalt());
                changeIpMapStr = AESCoder.decrypt(changeIpMapStr,getSalt());
            }catch (Exception e){
                SystemMigrationLogger.info("changeServerIPRobot，未传入正确入参:"+e.toString());
                e.printStackTrace();
                return buildResult(0,"changeServerIPRobot，未传入正确入参",null);
            }
            if(null == installPath || null == serverName || null == ip || null == changeIpMapStr){
                SystemMigrationLogger.info("changeServerIPRobot，入参不对");
                return buildResult(0,"changeServerIPRobot，入参不对",null);
            }
            Map<String,String> changeIpMapStrMap = new HashMap<>();
            String[] changeIpMapStrArr = changeIpMapStr.split(",");
            for(String changeIpMapStrItem:changeIpMapStrArr){
                String[] changeIpMapArr = changeIpMapStrItem.split(":");
                if(changeIpMapArr.length == 2){
                    changeIpMapStrMap.put(changeIpMapArr[0],changeIpMapArr[1]);
                }
            }
            SystemMigrationLogger.info("changeServerIPRobot，installPath:"+installPath+"//serverName:"+serverName+"//ip:"+ip+"//changeIpMapStr:"+changeIpMapStr);
           String res =  SingleMulityChangeIpService.changeMethodEntry(serverName,ip,installPath,changeIpMapStrMap);
            // Success needs the service to return exactly "success". The answer carries no data in
            // either case.
            if(res.equals("success")){
                return buildResult(1,"changeServerIPRobot，修改成功",null);
            }
            return buildResult(0,"changeServerIPRobot，修改失败",null);
        }
        // The status is inverted here: 0 means the catalina file enables nacos authentication, and
        // 1 means it does not. Decrypt failures, an empty path, a missing file and read errors all
        // report 1.
        if("checkNacosAuthMigration".equals(action)){
            String catalinaFilePath = jsonObject.getString("catalinaFilePath");
            try {
                catalinaFilePath = AESCoder.decrypt(catalinaFilePath,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理checkNacosAuthMigration，naocs未开启鉴权:"+e.toString());
                return buildResult(1,"处理checkNacosAuthMigration，naocs未开启鉴权",null);
            }
            if(null == catalinaFilePath || catalinaFilePath.length() < 1){
                SystemMigrationLogger.info("处理checkNacosAuthMigration，naocs未开启鉴权:");
                return buildResult(1,"处理checkNacosAuthMigration，naocs未开启鉴权",null);
            }
            try{
                if(new File(catalinaFilePath).exists() && new File(catalinaFilePath).isFile()){
                    String content = ZookeeperService.readFileToString(catalinaFilePath);
                    // Authentication counts as enabled only when the file contains the
                    // configcenter username system property. Other forms of credentials are not
                    // detected.
                    if(null != content && content.length() > 0 && content.contains("Dweaver.framework.configcenter.username")){
                        return buildResult(0,"naocs开启鉴权","naocs开启鉴权");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return buildResult(1,"naocs未开启鉴权",null);
        }
        // The status is inverted as well: 0 is returned when the catalina.sh rewrite succeeds, and
        // 1 for failure or bad input. Callers must read status 0 as success here.
        if("replaceCatalinaShConfigAddress".equals(action)){
            String catalinaFilePath = jsonObject.getString("catalinaFilePath");
            String url = jsonObject.getString("url");
            try {
                catalinaFilePath = AESCoder.decrypt(catalinaFilePath,getSalt());
                url = AESCoder.decrypt(url,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理replaceCatalinaShConfigAddress，未传入正确入参:"+e.toString());
                return buildResult(1,"处理replaceCatalinaShConfigAddress，未传入正确入参",null);
            }
            if(null == catalinaFilePath || null == url){
                SystemMigrationLogger.info("处理replaceCatalinaShConfigAddress，未传入正确入参:");
                return buildResult(1,"处理replaceCatalinaShConfigAddress，未传入正确入参",null);
            }
            boolean flag = new MigratonE10Service().replaceCatalinaShConfigAddress(catalinaFilePath,url);
            if(flag){
                return buildResult(0,"处理catalina.sh中的configcenter信息完成","处理catalina.sh中的remote信息完成");
            }
            return buildResult(1,"处理catalina.sh中的configcenter信息失败，请检查代理节点的处理replaceCatalinaShConfigAddress方法","处理catalina.sh中的configcenter信息失败，请检查代理节点的fixCatalinaShRemoteConfig方法");
        }
        if("fixCatalinaShRemoteConfig".equals(action)){
            String catalinaFilePath = jsonObject.getString("catalinaFilePath");
            String url = jsonObject.getString("url");
            try {
                catalinaFilePath = AESCoder.decrypt(catalinaFilePath,getSalt());
                url = AESCoder.decrypt(url,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理fixCatalinaShRemoteConfig，未传入正确入参:"+e.toString());
                return buildResult(1,"处理fixCatalinaShRemoteConfig，未传入正确入参",null);
            }
            // Uses the same inverted convention as the previous branch: 0 after a successful
            // rewrite, and 1 for failure, decrypt errors or missing fields.
            if(null != catalinaFilePath && null != url){
                boolean flag = new MigratonE10Service().fixCatalinaShRemoteConfig(catalinaFilePath,url);
                if(flag){
                    return buildResult(0,"处理catalina.sh中的remote信息完成","处理catalina.sh中的remote信息完成");
                }
                return buildResult(1,"处理catalina.sh中的remote信息失败，请检查代理节点的fixCatalinaShRemoteConfig方法","处理catalina.sh中的remote信息失败，请检查代理节点的fixCatalinaShRemoteConfig方法");
            }
            SystemMigrationLogger.info("处理fixCatalinaShRemoteConfig，未传入正确入参:");
            return buildResult(1,"处理fixCatalinaShRemoteConfig，未传入正确入参",null);
        }
        if ("handlerBackServerApplication".equals(action)) {//处理backserver的application.properties中的redis地址和端口
            String appProFilePath = jsonObject.getString("appProFilePath");
            String redisHost = jsonObject.getString("redisHost");
            String redisPort = jsonObject.getString("redisPort");
            try {
                appProFilePath = AESCoder.decrypt(appProFilePath,getSalt());
                redisHost = AESCoder.decrypt(redisHost,getSalt());
                redisPort = AESCoder.decrypt(redisPort,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("handlerBackServerApplication，未传入正确入参:"+e.toString());
                return buildResult(1,"handlerBackServerApplication，未传入正确入参",null);
            }
            // Both outcomes below return status 0, a missing file and a finished rewrite alike.
            // Callers distinguish them only by the message text.
            File file = new File(appProFilePath);
            if(!file.exists()){
                SystemMigrationLogger.info("找不到application.properties文件，不需要处理");
                return buildResult(0,"找不到application.properties文件，不需要处理","找不到application.properties文件，不需要处理");
            }
            SystemMigrationLogger.info("redisHost:"+redisHost+"//redisPort:"+redisPort);
            // redisHost and redisPort must be non-null, since `Properties.setProperty` rejects
            // null values. Only the two cas ticket registry keys are changed; every other entry is
            // written back as read.
            Properties properties = PropUtil.getProperties(file);
            properties.setProperty("cas.ticket.registry.redis.host",redisHost);
            properties.setProperty("cas.ticket.registry.redis.port",redisPort);
            SystemMigrationLogger.info("处理"+appProFilePath+"文件中cas.ticket.registry.redis.host和cas.ticket.registry.redis.port完成");
            // The properties are copied into a plain `HashMap` for `PropUtil` to write to the
            // file's absolute path. The boolean result is ignored.
            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
            SystemMigrationLogger.info("处理"+appProFilePath+"文件中redis地址和端口完成");
            return buildResult(0,"处理文件中redis地址和端口完成","处理文件中redis地址和端口完成");
        }
        if("checkSourceIpExistNowEnv".equals(action)){
            String installPath = jsonObject.getString("installPath");
            String serverName = jsonObject.getString("serverName");
            String ips = jsonObject.getString("ips");
            try{
                installPath = AESCoder.decrypt(installPath,getSalt());
                serverName = AESCoder.decrypt(serverName,getSalt());
                ips = AESCoder.decrypt(ips,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理checkSourceIpExistNowEnv，未传入正确入参:"+e.toString());
                return buildResult(1,"处理checkSourceIpExistNowEnv，未传入正确入参",null);
            }
            if(null == installPath || null == serverName || null == ips){
                SystemMigrationLogger.info("处理checkSourceIpExistNowEnv，未传入正确入参");
                return buildResult(1,"处理checkSourceIpExistNowEnv，未传入正确入参",null);
            }
            // Inverted meaning again: a non-empty report means source IPs were found and comes
            // back with status 1. An empty or null report gives status 0 with a message that the
            // check is clean. Bad input also returns status 1.
            String res = new MigratonE10Service().checkSourceIpExistNowEnv(ips,serverName,installPath);
            if(null != res && res.length() > 1){
                return buildResult(1,res,res);
            }
            return buildResult(0,"检测结果正常，不包含源环境ip信息","检测结果正常，不包含源环境ip信息");
        }
        if("e10frontBuildHandler".equals(action)){
            String installPath = jsonObject.getString("installPath");
            String ip = jsonObject.getString("ip");
            String sourceFileName = jsonObject.getString("sourceFileName");
            String mergeNginxFront = jsonObject.getString("mergeNginxFront");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                sourceFileName = AESCoder.decrypt(sourceFileName, getSalt());
                mergeNginxFront = AESCoder.decrypt(mergeNginxFront, getSalt());
                // A decrypt failure is only logged. Fields decrypted before it keep their new
                // values, and later ones stay encrypted. The null check then only stops missing
                // fields.
                ip = AESCoder.decrypt(ip, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理e10-front的build目录覆盖问题，未传入正确入参:"+e.toString());
            }
            if(null == installPath || null == sourceFileName || null == ip || null == installPath || null == mergeNginxFront){
                SystemMigrationLogger.info("处理e10-front的build目录覆盖问题，入参不对");
                return buildResult(0,"处理e10-front的build目录覆盖问题失败",null);
            }
            boolean e10frontFlag = new MigratonE10Service().e10frontBuildHandler(sourceFileName, installPath, mergeNginxFront);
            if(e10frontFlag){
                return buildResult(1,"处理e10-front的build目录覆盖问题成功",null);
            }
            return buildResult(0,"处理e10-front的build目录覆盖问题失败",null);
        }
        if("migrationHandlerWeaverImDbMsg".equals(action)){
            String sourceIp = jsonObject.getString("sourceIp");
            String targetIp = jsonObject.getString("targetIp");
            String dbproxMysqlYmlPath = jsonObject.getString("dbproxMysqlYmlPath");
            String weaverProperties = jsonObject.getString("weaverProperties");
            String lastPort = jsonObject.getString("lastPort");
            String nowPort = jsonObject.getString("nowPort");
            try{
                sourceIp = AESCoder.decrypt(sourceIp,getSalt());
                targetIp = AESCoder.decrypt(targetIp,getSalt());
                dbproxMysqlYmlPath = AESCoder.decrypt(dbproxMysqlYmlPath,getSalt());
                weaverProperties = AESCoder.decrypt(weaverProperties,getSalt());
                lastPort = AESCoder.decrypt(lastPort,getSalt());
                nowPort = AESCoder.decrypt(nowPort,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("解析加密传输报错:"+e.toString());
            }
            if(null == sourceIp || null == targetIp || null == dbproxMysqlYmlPath || null == weaverProperties){
                SystemMigrationLogger.info("更新weaver-im服务数据库信息，入参不对");
                return buildResult(0,"更新weaver-im服务数据库信息",null);
            }
            // Called inside the log statement, so the imConfig.txt password update runs before the
            // database handler. Its result is only logged and never affects the status.
            SystemMigrationLogger.info("替换imConfig.txt中密码:"+new MigratonE10Service().imConfigTxtUpdatePwd(sourceIp,targetIp,lastPort,nowPort));
            // lastPort and nowPort are not null-checked and may be passed to both calls as null.
            boolean flag = new MigratonE10Service().handlerWeaverImDbMsg(sourceIp,targetIp,dbproxMysqlYmlPath,weaverProperties,lastPort,nowPort);
            if(flag){
                return buildResult(1,"IM修改成功",null);
            }
            return buildResult(0,"IM修改失败",null);
        }
        if("handlerLeveldbCfg".equals(action)){
            String ip = jsonObject.getString("ip");
            String ppchatCfgSlavePath1 = jsonObject.getString("ppchatCfgSlavePath1");
            String ppchatCfgSlavePath2 = jsonObject.getString("ppchatCfgSlavePath2");
            String graoupCfgSlavePath1 = jsonObject.getString("graoupCfgSlavePath1");
            String graoupCfgSlavePath2 = jsonObject.getString("graoupCfgSlavePath2");
            try{
                ip = AESCoder.decrypt(ip,getSalt());
                ppchatCfgSlavePath1 = AESCoder.decrypt(ppchatCfgSlavePath1,getSalt());
                ppchatCfgSlavePath2 = AESCoder.decrypt(ppchatCfgSlavePath2,getSalt());
                graoupCfgSlavePath1 = AESCoder.decrypt(graoupCfgSlavePath1,getSalt());
                graoupCfgSlavePath2 = AESCoder.decrypt(graoupCfgSlavePath2,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("handlerLeveldbCfg解密传输报错:"+e.toString());
                return buildResult(0,"handlerLeveldbCfg修改失败",null);
            }
            boolean flag = true;
            // The four config files are each processed even when an earlier one fails. flag only
            // records that at least one failed, and the log names each failing path.
            if(!MigratonE10Service.replaceCfgSlave(ppchatCfgSlavePath1,ip)){
                SystemMigrationLogger.info("修改"+ppchatCfgSlavePath1+"中IP地址失败");
                flag = false;
            }
            if(!MigratonE10Service.replaceCfgSlave(ppchatCfgSlavePath2,ip)){
                SystemMigrationLogger.info("修改"+ppchatCfgSlavePath2+"中IP地址失败");
                flag = false;
            }
            if(!MigratonE10Service.replaceCfgSlave(graoupCfgSlavePath1,ip)){
                SystemMigrationLogger.info("修改"+graoupCfgSlavePath1+"中IP地址失败");
                flag = false;
            }
            if(!MigratonE10Service.replaceCfgSlave(graoupCfgSlavePath2,ip)){
                SystemMigrationLogger.info("修改"+graoupCfgSlavePath2+"中IP地址失败");
                flag = false;
            }
            if(flag){
                return buildResult(1,"leveldb中cfg修改成功",null);
            }
            return buildResult(0,"leveldb中cfg修改失败",null);
        }
        if("migrationEndHandlerLevelDb".equals(action)){
            String ip = jsonObject.getString("ip");
            String installPath = jsonObject.getString("installPath");
            try{
                ip = AESCoder.decrypt(ip,getSalt());
                installPath = AESCoder.decrypt(installPath,getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("migrationEndHandlerLevelDb解密传输报错:"+e.toString());
                return buildResult(0,"migrationEndHandlerLevelDb修改失败",null);
            }
            SystemMigrationLogger.info("ip:"+ip+"//installpath:"+installPath);
            // Both values must be non-empty; otherwise, or when `levelDbModify` returns false,
            // status 0 is returned.
            if(null != ip && ip.length() > 0 && null != installPath && installPath.length() > 0){
                boolean flag = new MigratonE10Service().levelDbModify(installPath,ip);
                if(flag){
                    return buildResult(1,"leveldv修改成功",null);
                }
            }
            return buildResult(0,"leveldb修改失败",null);
        }
        if("migrationE10MicroServer".equals(action)){//微服务逻辑
            String installPath = jsonObject.getString("installPath");
            String sourceFileName = jsonObject.getString("sourceFileName");
            String serverDirName = jsonObject.getString("serverDirName");
            String lastIp = jsonObject.getString("lastIp");
            String ip = jsonObject.getString("ip");
            String sourceNameSpace = jsonObject.getString("sourceNameSpace");
            String newNameSpace = jsonObject.getString("newNameSpace");
            String standAlone = jsonObject.getString("standAlone");
            String lastInstallPath = jsonObject.getString("lastInstallPath");
            String lastNacosUrl = jsonObject.getString("lastNacosUrl");
            String nowNacosUrl = jsonObject.getString("nowNacosUrl");
            String lastPort = jsonObject.getString("lastPort");
            String nowPort = jsonObject.getString("nowPort");
            String jdkPath = jsonObject.getString("jdkPath");
            String lastNginxUrl = jsonObject.getString("lastNginxUrl");
            String nowNginxUrl = jsonObject.getString("nowNginxUrl");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                sourceFileName = AESCoder.decrypt(sourceFileName, getSalt());
                serverDirName = AESCoder.decrypt(serverDirName, getSalt());
                lastIp = AESCoder.decrypt(lastIp, getSalt());
                ip = AESCoder.decrypt(ip, getSalt());
                lastNginxUrl = AESCoder.decrypt(lastNginxUrl, getSalt());
                nowNginxUrl = AESCoder.decrypt(nowNginxUrl, getSalt());
                standAlone = AESCoder.decrypt(standAlone, getSalt());
                lastInstallPath = AESCoder.decrypt(lastInstallPath, getSalt());
                lastNacosUrl = AESCoder.decrypt(lastNacosUrl, getSalt());
                nowNacosUrl = AESCoder.decrypt(nowNacosUrl, getSalt());
                lastPort = AESCoder.decrypt(lastPort, getSalt());
                nowPort = AESCoder.decrypt(nowPort, getSalt());
                jdkPath = AESCoder.decrypt(jdkPath, getSalt());
                // The source and target nacos URLs are stored as static fields on
                // `MigratonE10Service` only when longer than one character. A shorter value leaves
                // whatever an earlier request stored.
                if(null != lastNacosUrl && lastNacosUrl.length() > 1){
                    MigratonE10Service.lastNacosUrl = lastNacosUrl;
                }
                if(null != nowNacosUrl && nowNacosUrl.length() > 1){
                    MigratonE10Service.nowNacosUrl = nowNacosUrl;
                }
                sourceNameSpace = AESCoder.decrypt(sourceNameSpace, getSalt());
                newNameSpace = AESCoder.decrypt(newNameSpace, getSalt());
            }catch (Exception e){
                // A failed decrypt is only logged. Fields after the failing one keep their
                // encrypted text, and the static URLs may already be set by then.
                e.printStackTrace();
                SystemMigrationLogger.info("代理节点迁移E10服务失败，未传入正确入参:"+e.toString());
            }
            if(null == installPath || null == sourceFileName || null == serverDirName || null == lastIp || null == lastInstallPath){
                SystemMigrationLogger.info("代理节点迁移E10服务失败，入参不对");
                return buildResult(0,"代理节点迁移E10服务失败",null);
            }
            // This branch only ever sets the static flag to true. A later request without "true"
            // leaves an earlier true in place for the next migration.
            if(null != standAlone && standAlone.contains("true")){
                MigratonE10Service.standAlone = true;
            }
            boolean flag =  new MigratonE10Service().migrationServer(installPath, lastIp, sourceFileName, serverDirName, ip, lastInstallPath,lastPort,nowPort,sourceNameSpace,newNameSpace,jdkPath,lastNginxUrl,nowNginxUrl);
            if(flag){
                return buildResult(1,"迁移操作成功",null);
            }
            return buildResult(0,"迁移操作失败",null);
        }
        if("migrationWindowsToLinux".equals(action)){//Windows迁移到Linux
            String installPath = jsonObject.getString("installPath");
            String sourceFileName = jsonObject.getString("sourceFileName");
            String serverDirName = jsonObject.getString("serverDirName");
            String standAlone = jsonObject.getString("standAlone");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                sourceFileName = AESCoder.decrypt(sourceFileName, getSalt());
                serverDirName = AESCoder.decrypt(serverDirName, getSalt());
                standAlone = AESCoder.decrypt(standAlone, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("代理节点迁移E10服务失败，未传入正确入参:"+e.toString());
            }
            if(null == installPath || null == sourceFileName || null == serverDirName){
                SystemMigrationLogger.info("代理节点迁移E10服务失败，入参不对");
                return buildResult(0,"代理节点迁移E10服务失败",null);
            }
            // Same one-way static flag as in the micro-service migration. The Windows-to-Linux
            // path then needs only the install path, source file name and server folder name.
            if(null != standAlone && standAlone.contains("true")){
                MigratonE10Service.standAlone = true;
            }
            boolean flag =  new MigratonE10Service().migrationServerWindowsToLinux(installPath, sourceFileName, serverDirName);
            if(flag){
                return buildResult(1,"迁移操作成功",null);
            }
            return buildResult(0,"迁移操作失败",null);
        }
        if("fixCatalinaShForRobotService".equals(action)){//处理catalina.sh中的信息
            String e10AddressUrl = jsonObject.getString("e10AddressUrl");
            String nowNginxUrl = jsonObject.getString("nowNginxUrl");
            String otherAddressUrl = jsonObject.getString("otherAddressUrl");
            String catalinaSh = jsonObject.getString("catalinaSh");
            String serverXml = jsonObject.getString("serverXml");
            String serverPort = jsonObject.getString("serverPort");
            String serverName = jsonObject.getString("serverName");
            String jdkPath = jsonObject.getString("jdkPath");
            try{
                e10AddressUrl = AESCoder.decrypt(e10AddressUrl, getSalt());
                nowNginxUrl = AESCoder.decrypt(nowNginxUrl, getSalt());
                otherAddressUrl = AESCoder.decrypt(otherAddressUrl, getSalt());
                catalinaSh = AESCoder.decrypt(catalinaSh, getSalt());
                serverXml = AESCoder.decrypt(serverXml, getSalt());
                serverPort = AESCoder.decrypt(serverPort, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
                jdkPath = AESCoder.decrypt(jdkPath, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("调用代理节点修改catlinaash，未传入正确入参:"+e.toString());
            }
            // Four of the eight fields are required. otherAddressUrl, serverPort, serverName and
            // jdkPath may reach the service as null or still encrypted.
            if(null == serverXml || null == catalinaSh || null == nowNginxUrl || null == e10AddressUrl){
                SystemMigrationLogger.info("调用代理节点修改catlinaSh，入参不对");
                return buildResult(0,"调用代理节点修改catlinaSh",null);
            }

            boolean flag =  new MigratonE10Service().fixCatalinaShForRobotService(e10AddressUrl, nowNginxUrl, otherAddressUrl, catalinaSh, serverXml,serverPort,serverName, jdkPath);
            if(flag){
                return buildResult(1,"迁移操作成功",null);
            }

            return buildResult(0,"迁移操作失败",null);
        }


        if ("parseInstallPathFroTomcat".equals(action)) {
            String catalinaPath = jsonObject.getString("catalinaPath");
            String versionSh = jsonObject.getString("versionSh");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath,getSalt());
                versionSh = AESCoder.decrypt(versionSh,getSalt());
                // The check sits inside the try, so it only applies when both decrypts succeed.
                // After a decrypt failure the code continues with whatever values the fields hold.
                if(null == versionSh || versionSh.length() < 1 || null == catalinaPath || catalinaPath.length() < 1){
                    BakupSystemLogger.info("Tomcat升级，入参不对");
                    return buildResult(0,"Tomcat升级，入参不对",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("Tomcat升级，未传入正确入参:"+e.toString());
            }
            String result = new TomcatUpgradeService().parseInstallPathFroTomcat(catalinaPath,versionSh);
            if(!"success".equals(result)){
                return buildResult(0,result,"");
            }
            // Reads the version from a static field that `parseInstallPathFroTomcat` is expected
            // to have set. It is returned only when the parse result is exactly "success".
            return buildResult(1,result,TomcatUpgradeService.tomcatVersion);//获取版本号结果
        }
        if("tomcatUpgradeStart".equals(action)){
            String installPath = jsonObject.getString("installPath");
            String dataStr = jsonObject.getString("dataStr");
            try{
                installPath = AESCoder.decrypt(installPath,getSalt());
                dataStr = AESCoder.decrypt(dataStr,getSalt());
                if(null == installPath || installPath.length() < 1 || null == dataStr || dataStr.length() < 1){
                    BakupSystemLogger.info("Tomcat升级，入参不对");
                    return buildResult(0,"Tomcat升级，入参不对",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("Tomcat升级，未传入正确入参:"+e.toString());
            }
            // Any result other than "success" is shown as the status 0 message, so the service's
            // text reaches the caller directly.
            String result = new TomcatUpgradeService().startUpgrade(installPath,dataStr);
            if(!"success".equals(result)){
                return buildResult(0,result,"");
            }
            return buildResult(1,result,"Tomcat升级完成");
        }
        if("changeInstallPathOneMachine".equals(action)){
            String serverDir = jsonObject.getString("serverDir");
            String movePath = jsonObject.getString("movePath");
            String fileName = jsonObject.getString("fileName");
            try{
                serverDir = AESCoder.decrypt(serverDir,getSalt());
                movePath = AESCoder.decrypt(movePath,getSalt());
                fileName = AESCoder.decrypt(fileName,getSalt());
                // All three values must be non-empty, but only when decryption succeeded. After a
                // decrypt exception the move still runs with the fields as they stand.
                if(null == serverDir || serverDir.length() < 1 || null == fileName || fileName.length() < 1 || null == movePath || movePath.length() < 1){
                    SystemMigrationLogger.info("changeInstallPathOneMachine，入参不对");
                    return buildResult(0,"changeInstallPathOneMachine，入参不对",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("changeInstallPathOneMachine，未传入正确入参:"+e.toString());
            }
            String res = new MoveServerInsatllPathService().moveServerInstallPath(serverDir,movePath,fileName);
            if("success".equals(res)){
                return buildResult(1,"代理节点处理文件路径更换成功",null);
            }
            return buildResult(0,"changeInstallPathOneMachine，失败",null);
        }
        if("checkPortUsed".equals(action)){
            String port = jsonObject.getString("port");
            try{
                port = AESCoder.decrypt(port,getSalt());
                if(null == port || port.length() < 1 ){
                    SystemMigrationLogger.info("Https配置管理，入参不对");
                    return buildResult(0,"Https配置管理，入参不对",null);
                }
                int httpsPort = 0;
                try{
                    // A non-numeric value such as "84a3" returns status 0 before any socket is
                    // opened.
                    httpsPort = Integer.parseInt(port);
                }catch (Exception e){
                    BakupSystemLogger.info("输入的端口不是数字,请重新输入端口:" + port);
                    e.printStackTrace();
                    return buildResult(0,"输入的端口不是数字，请重新输入端口",null);
                }
                // Binding a `ServerSocket` tests the port, and try-with-resources frees it at
                // once. For "8443", a successful bind reports it free and an `IOException` reports
                // it taken.
                try (ServerSocket serverSocket = new ServerSocket(httpsPort)) {
                    return buildResult(1,httpsPort+"端口未被占用",null);
                } catch (IOException e) {
                    return buildResult(0,httpsPort+"端口被占用",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("Https配置管理checkPortUsed，未传入正确入参:"+e.toString());
            }
        }

        if("httpsConfigServer".equals(action)){
            String installPath = jsonObject.getString("installPath");
            String bakFilePath = jsonObject.getString("bakFilePath");
            String port = jsonObject.getString("port");
            String currentTime = jsonObject.getString("currentTime");
            try{
                installPath = AESCoder.decrypt(installPath,getSalt());
                bakFilePath = AESCoder.decrypt(bakFilePath,getSalt());
                currentTime = AESCoder.decrypt(currentTime,getSalt());
                port = AESCoder.decrypt(port,getSalt());
                // currentTime is not checked, and port only for null. Validation applies only
                // after all four decrypts succeed.
                if(null == installPath || installPath.length() < 1 || null == bakFilePath || bakFilePath.length() < 1 || null == port ){
                    SystemMigrationLogger.info("Https配置管理，入参不对");
                    return buildResult(0,"Https配置管理，入参不对",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("Https配置管理，未传入正确入参:"+e.toString());
            }
            boolean flag = new HttpsConfigService().modifySlbWeappConfigFile(installPath,bakFilePath,port,currentTime);

            if(flag){
                return buildResult(1,"Https修改weapp.conf逻辑完成",null);
            }
            return buildResult(0,"Https修改weapp.conf逻辑失败，请排查日志",null);
        }

        if("httpsConfigFaildRookBak".equals(action)){
            String installPath = jsonObject.getString("installPath");
            String currentTime = jsonObject.getString("currentTime");
            try{
                installPath = AESCoder.decrypt(installPath,getSalt());
                currentTime = AESCoder.decrypt(currentTime,getSalt());
                // Both the install path and the time stamp of the backup to restore must be
                // non-empty. The service's boolean then decides the status.
                if(null == installPath || installPath.length() < 1 || null == currentTime || currentTime.length() < 1){
                    SystemMigrationLogger.info("Https配置管理，入参不对");
                    return buildResult(0,"Https配置管理，入参不对",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("Https配置管理，未传入正确入参:"+e.toString());
            }
            boolean flag = new HttpsConfigService().httpsConfigFaildRookBak(currentTime,installPath);

            if(flag){
                return buildResult(1,"Https配置管理，回滚操作完成",null);
            }
            return buildResult(0,"Https配置管理，回滚操作失败，请排查日志",null);
        }
        if("httpsModifyE10CasCoreConfig".equals(action)){
            BakupSystemLogger.info("Https配置功能，修改E10单体环境cas-core中配置文件，新增https外网访问地址");
            String sourceNacosPath = jsonObject.getString("sourceNacosPath");
            String value = jsonObject.getString("value");
            try{
                sourceNacosPath = AESCoder.decrypt(sourceNacosPath,getSalt());
                value = AESCoder.decrypt(value,getSalt());
                // Both the nacos source path and the value to add must be non-empty before
                // `httpsModifyE10CasCoreConfig` runs.
                if(null == sourceNacosPath || sourceNacosPath.length() < 1 || null == value || value.length() < 1){
                    SystemMigrationLogger.info("Https配置管理，入参不对");
                    return buildResult(0,"Https配置管理，入参不对",null);
                }
            }catch (Exception e){
                e.printStackTrace();
                BakupSystemLogger.info("Https配置管理，未传入正确入参:"+e.toString());
            }
            boolean flag = new HttpsConfigService().httpsModifyE10CasCoreConfig(sourceNacosPath,value);

            if(flag){
                return buildResult(1,"Https配置管理，修改E10单体环境cas-core中配置文件，新增https外网访问地址完成",null);
            }
            return buildResult(0,"Https配置管理，修改E10单体环境cas-core中配置文件，新增https外网访问地址失败",null);
        }
        if("watchFileMonitor".equals(action)){
            String ip = jsonObject.getString("ip");
            try {
                ip = AESCoder.decrypt(ip, getSalt());
                logger.info("watchFileMonitor--->ip:"+ip);
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            logger.info("调用代理节点开启文件实时变动监控");
            // Status 1 is returned unconditionally after the call, so the answer confirms only
            // that the request was decrypted and handed over.
            RuntimeFileMonitorService.watchFileChange(ip);
            return buildResult(1,"开启文件变动功能成功","开启文件变动功能完成");
        }
        if("destoryWatchFileMonitorThread".equals(action)){
            String ip = jsonObject.getString("ip");
            try {
                ip = AESCoder.decrypt(ip, getSalt());
                logger.info("destoryWatchFileMonitorThread--->ip:"+ip);
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            logger.info("调用代理节点关闭文件实时变动监控");
            // Like the start branches, this reports success regardless of what
            // `destoryWatchFileMonitorThread` did.
            RuntimeFileMonitorService.destoryWatchFileMonitorThread(ip);
            return buildResult(1,"关闭文件变动功能成功","关闭文件变动功能完成");
        }
        if("startWatchFileMonitorThread".equals(action)){
            String ip = jsonObject.getString("ip");
            try {
                ip = AESCoder.decrypt(ip, getSalt());
                logger.info("startWatchFileMonitorThread--->ip:"+ip);
            }catch (Exception e){
                logger.error("AESCoder.decrypt ip error ",e);
                return buildResult(0,"AESCoder.decrypt ip error",null);
            }
            logger.info("定时任务代理节点开启文件实时变动监控");
            RuntimeFileMonitorService.startWatchFileMonitorThread(ip);
            return buildResult(1,"开启文件变动功能成功","开启文件变动功能完成");
        }
        if("getFileMonitorMd5".equals(action)){
            String installPath = jsonObject.getString("installPath");
            try {
                installPath = AESCoder.decrypt(installPath, getSalt());
                logger.info("getFileMonitorMd5--->installPath:"+installPath);
            }catch (Exception e){
                logger.error("AESCoder.decrypt installPath error ",e);
                return buildResult(0,"AESCoder.decrypt installPath error",null);
            }
            // An empty list gives status 0. An `IOException` from the scan is rethrown as
            // `RuntimeException`, so it leaves `execute` instead of becoming a result map.
            ArrayList<FileMonitorDetail> details = new ArrayList<>();
            try {
                details = new FileMonitorService().scannedMd5WebConf(installPath);
                logger.info("getFileMonitorMd5--->details.size:"+details.size());
                if(details.size() > 0){
                    return buildResult(1,"获取Md5成功结束",details);
                }

                return buildResult(0,"获取Md5失败,获取数据量为空","");
            } catch (IOException e) {
                logger.info("获取服务Md5抛出异常:"+e.toString()+"//installPath:"+installPath);
                throw new RuntimeException(e);
            }
        }
        /**
         * 调用License的API接口获取 licenseCode 信息
         */
        if("getLicenseCodeByService".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("---getLicenseCodeByService未传入正确的URL参数");
                return buildResult(0,"getLicenseCodeByService未传入正确的URL参数",null);
            }
            // Status 1 is returned whatever the license service gives back. Failures show up only
            // in the data.
            return buildResult(1, "调用License结束", licenseService.getLicenseCodeByService(urlLicense));
        }

        /**
         * 调用License的API完成License重新加载
         */
        if("reloadLicense".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("reloadLicense未传入正确的URL参数");
                return buildResult(0,"reloadLicense未传入正确的URL参数",null);
            }
            // Same shape as the license code call: the url is validated, then the service result
            // goes out as data with status 1.
            return buildResult(1, "调用License结束", licenseService.reloadLicense(urlLicense));
        }
        /**
         * 回滚License文件
         */
        if("cancleReloadLicense".equals(action)){
            String  absLicensePath= jsonObject.getString("absLicensePath");
            try {
                absLicensePath = AESCoder.decrypt(absLicensePath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt absLicensePath error ",e);
                return buildResult(0,"AESCoder.decrypt absLicensePath error",null);
            }
            if(null == absLicensePath || absLicensePath.length()<1){
                logger.info("bakupLicenseFile 未传入正确的 absLicensePath 参数");
                return buildResult(0,"bakupLicenseFile 未传入正确的URL参数",null);
            }
            // The file at the decrypted absolute path is restored by the license service. Its
            // boolean maps to status 1 with "success" or status 0 with "failed".
            if(licenseService.cancleReloadLicense(absLicensePath)){
                return buildResult(1,"回滚成功","success");
            }else{
                return buildResult(0,"回滚失败","failed");
            }
        }
        /**
         * 调用License的API重新加载License
         */
        if("reloadLicenseChange".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("reloadLicenseChange 未传入正确的URL参数");
                return buildResult(0,"reloadLicense未传入正确的URL参数",null);
            }
            // The service's own map is returned directly, so its status and message conventions
            // apply rather than the wrapping used by the neighbouring license branches.
            return licenseService.reloadLicenseChange(urlLicense);
        }
        /**
         * 调用License的API接口获取 License 校验信息
         */
        if("getLicenseCheck".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("getLicenseInfoMsg 未传入正确的URL参数");
                return buildResult(0,"getLicenseInfoMsg 未传入正确的URL参数",null);
            }
            // The license check result is passed through as data with status 1 once the url is
            // non-empty.
            return buildResult(1, "调用License结束", licenseService.getLicenseCheck(urlLicense));
        }
        /**
         * 获取授权的模块列表
         */
        if("getAvailableModuleList".equals(action)){
            String port = jsonObject.getString("port");
            try {
                port = AESCoder.decrypt(port, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt port error ",e);
                return buildResult(0,"AESCoder.decrypt port error",null);
            }
            if(null == port || port.length()<1){
                logger.info("getAvailableModuleList 未传入正确的 port 参数");
                return buildResult(0,"getAvailableModuleList 未传入正确的URL参数",null);
            }
            // Takes a port rather than a url. The module list from the service is returned as data
            // with status 1.
            return buildResult(1, "调用License结束", licenseService.getAvailableModuleList(port));
        }
        /**
         * 备份License文件
         */
        if("bakupLicenseFile".equals(action)){
            String  absLicensePath= jsonObject.getString("absLicensePath");
            try {
                absLicensePath = AESCoder.decrypt(absLicensePath, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt absLicensePath error ",e);
                return buildResult(0,"AESCoder.decrypt absLicensePath error",null);
            }
            if(null == absLicensePath || absLicensePath.length()<1){
                logger.info("bakupLicenseFile 未传入正确的 absLicensePath 参数");
                return buildResult(0,"bakupLicenseFile 未传入正确的URL参数",null);
            }
            // Backs up the license file at the decrypted absolute path. The boolean becomes
            // "success" or "fail" in the data.
            if(licenseService.bakupLicenseFile(absLicensePath)){
                return buildResult(1,"备份文件成功","success");
            }else{
                return buildResult(0,"备份文件失败","fail");
            }
        }
        /**
         * 调用License的API接口获取 专项标识 信息
         */
        if("zxbsMsg".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("zxbsMsg 未传入正确的URL参数");
                return buildResult(0,"zxbsMsg 未传入正确的URL参数",null);
            }
            // Once the url is valid, status 1 is returned with whatever `getZxbsMsg` gives back.
            return buildResult(1, "获取专项标识完成", licenseService.getZxbsMsg(urlLicense));
        }
        /**
         * 调用License的API接口获取 License 信息
         */
        if("getLicenseInfoMsg".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("getLicenseInfoMsg 未传入正确的URL参数");
                return buildResult(0,"getLicenseInfoMsg 未传入正确的URL参数",null);
            }
            // Plain license information, passed through as data with status 1.
            return buildResult(1, "调用License结束", licenseService.getLicenseInfoMsg(urlLicense));
        }

        /**
         * 调用License的API接口获取 License 告警信息
         */
        if("getLicenseInfoMsgForWarring".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("getLicenseInfoMsg 未传入正确的URL参数");
                return buildResult(0,"getLicenseInfoMsg 未传入正确的URL参数",null);
            }
            // Warning-oriented variant of the license information call, with the same validation
            // and wrapping.
            return buildResult(1, "调用License结束", licenseService.getLicenseInfoMsgForWarring(urlLicense));
        }

        /**
         * 调用License的API接口更新 version 信息
         */
        if("updateVersion".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("getLicenseInfoMsg 未传入正确的URL参数");
                return buildResult(0,"getLicenseInfoMsg 未传入正确的URL参数",null);
            }
            // The version is read and decrypted only after the url passes its check. A bad url
            // therefore fails before the version field is even looked at.
            String version = jsonObject.getString("version");
            try {
                version = AESCoder.decrypt(version, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt version error ",e);
                return buildResult(0,"AESCoder.decrypt version error",null);
            }
            if(null == version || version.length()<1){
                logger.info("getLicenseInfoMsg 未传入正确的version参数");
                return buildResult(0,"getLicenseInfoMsg 未传入正确的version参数",null);
            }
            return buildResult(1, "调用License结束", licenseService.updateVersion(urlLicense,version));
        }

        /**
         * 调用License的API接口更新 devOpsUrl 信息
         */
        if("updateDevOpsUrl".equals(action)){
            String urlLicense = jsonObject.getString("url");
            try {
                urlLicense = AESCoder.decrypt(urlLicense, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt urlLicense error ",e);
                return buildResult(0,"AESCoder.decrypt url error",null);
            }
            if(null == urlLicense || urlLicense.length()<1){
                logger.info("urlLicense 未传入正确的URL参数");
                return buildResult(0,"urlLicense 未传入正确的URL参数",null);
            }
            // Same two-stage validation as the version update: url first, then devOpsUrl, each
            // with its own status 0 answer.
            String devOpsUrl = jsonObject.getString("devOpsUrl");
            try {
                devOpsUrl = AESCoder.decrypt(devOpsUrl, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt devOpsUrl error ",e);
                return buildResult(0,"AESCoder.decrypt devOpsUrl error",null);
            }
            if(null == devOpsUrl || devOpsUrl.length()<1){
                logger.info("updateDevOpsUrl 未传入正确的vdevOpsUrl参数");
                return buildResult(0,"updateDevOpsUrl 未传入正确的version参数",null);
            }
            return buildResult(1, "调用License结束", licenseService.updateDevOpsUrl(urlLicense,devOpsUrl));
        }

        // Fetched only at this point, because none of the branches above use it.
        ActionECology actionECology = ActionECology.getInstance();
        /**
         * start 服务启动
         */
        if (ConstantECologyCmd.START.getName().equalsIgnoreCase(action)) {
            // The `ConstantECologyCmd` names up to UPDATE_LOG are compared ignoring case. From
            // UPDATE_LOG onward `equals` is used, so those names must match exactly.
            return actionECology.start(jsonObject);
        }
        /**
         * stop：服务停止
         */
        if (ConstantECologyCmd.STOP.getName().equalsIgnoreCase(action)) {
            return actionECology.stop(jsonObject);
        }
        /**
         * info: 获取系统指标信息
         */
        if (ConstantECologyCmd.INFO.getName().equalsIgnoreCase(action)) {
            // Unlike most `ActionECology` calls, info takes no parameters, so the request body
            // beyond the action is ignored.
            return actionECology.info();
        }
        /**
         * status: 获取服务状态信息
         */
        if (ConstantECologyCmd.STATUS.getName().equalsIgnoreCase(action)) {
            return actionECology.status(jsonObject);
        }
        // The raw `JSONObject` is passed on, so any decryption of its fields is left to
        // `ActionECology`.
        if("ServerRunningState".equalsIgnoreCase(action)){
            return actionECology.serverRunningState(jsonObject);
        }
        if("getAccessException".equalsIgnoreCase(action)){
            return actionECology.getAccessException(jsonObject);
        }
        // The ACCESS command maps to `canAccess`, not to a method named after the command.
        if (ConstantECologyCmd.ACCESS.getName().equalsIgnoreCase(action)) {
            return actionECology.canAccess(jsonObject);
        }
        if ("modifyRobotServerId".equalsIgnoreCase(action)) {
            return actionECology.modifyRobotServerId(jsonObject);
        }
        if ("SyncServerId".equalsIgnoreCase(action)) {
            String ipPortServerNameServerPath = jsonObject.getString("ipPortServerNameServerPath");
            String serverId = jsonObject.getString("serverId");
            try {
                ipPortServerNameServerPath = AESCoder.decrypt(ipPortServerNameServerPath, getSalt());
                serverId = AESCoder.decrypt(serverId, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt EXP error ",e);
                return buildResult(0,"SyncServerId error",false);
            }
            // Both fields are decrypted first. Status 1 is then returned with whatever
            // `putInstalledServerId` yields as data.
            return buildResult(1,"SyncServerId success",SyncServerId.getInstance().putInstalledServerId(ipPortServerNameServerPath, serverId));
        }
        /**
         * weaverProp：E10 环境变量信息
         */
        if (ConstantECologyCmd.WEAVERPROP.getName().equalsIgnoreCase(action)) {
            return actionECology.weaverProp();
        }
        /**
         * mem: 获取 E10 内存指标信息
         */
        if (ConstantECologyCmd.MEM.getName().equalsIgnoreCase(action)) {
            return actionECology.mem(jsonObject);
        }
        /**
         * pool: 获取 E10 连接池指标信息
         */
        if (ConstantECologyCmd.POOL.getName().equalsIgnoreCase(action)) {
            return actionECology.pool();
        }
        /**
         * conn: 获取 E10 并发指标信息
         */
        if (ConstantECologyCmd.CONN.getName().equalsIgnoreCase(action)) {
            return actionECology.getConcurrentInfo(jsonObject);
        }
        /**
         * accesslog: 获取访问日志
         */
        if (ConstantECologyCmd.ACCESSLOG.getName().equalsIgnoreCase(action)) {
            return actionECology.accesslog();
        }
        /**
         * exp: 获取 E10 异常信息
         */
        if (ConstantECologyCmd.EXP.getName().equalsIgnoreCase(action)) {
            String url = jsonObject.getString("url");
            try {
                url = AESCoder.decrypt(url, getSalt());
            }catch (Exception e){
                logger.error("AESCoder.decrypt EXP error ",e);
                return buildResult(0,"decrypt EXP params error",null);
            }
            // The url is the only decrypted field. The exception data comes back in
            // `ActionECology`'s own map.
            return actionECology.exp(url);
        }
        /**
         * diskInfo: 获取磁盘信息
         */
        if (ConstantECologyCmd.DISKINFO.getName().equalsIgnoreCase(action)) {
            // The disk information is wrapped with status 1 and an empty message, since `diskInfo`
            // returns raw data rather than a result map.
            return buildResult(1, "", actionECology.diskInfo());
        }

        /**
         * 检查文件是否存在
         */
        if ("FILE_EXISTS_CHECK".equals(action)) {
            String fileFullPath = jsonObject.getString("fileFullPath");
            try {
                fileFullPath = AESCoder.decrypt(fileFullPath, getSalt());
                // Decrypting and checking share one try, so a decrypt failure returns status 0
                // with the exception message as data. The exists result is a Boolean, true for
                // directories as well.
                boolean success = new File(fileFullPath).exists();
                return buildResult(1, "", success);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGS params error ",e);
                return buildResult(0,"decrypt LOGS params error",e.getMessage());
            }
        }
        if ("DIR_EMPTY_CHECK".equals(action)) {
            String dirPath = jsonObject.getString("dirPath");
            Boolean success = false;
            try {
                dirPath = AESCoder.decrypt(dirPath, getSalt());
                File file = new File(dirPath);
                // A missing path counts as empty and a regular file as not empty. A directory is
                // empty only when it lists zero entries. An unreadable directory gives null from
                // `listFiles`, which throws and becomes status 0.
                if(!file.exists()) {
                    success = true;
                    return buildResult(1, "", success);
                }
                if(file.isFile()){
                    success = false;
                    return buildResult(1, "", success);
                }
                success = file.listFiles().length == 0;
                return buildResult(1, "", success);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGS params error ",e);
                return buildResult(0,"decrypt LOGS params error",e.getMessage());
            }
        }
        if("SET_XML_CONFIG".equals(action)){
            String fullPath = jsonObject.getString("fullPath");
            String configMatch = jsonObject.getString("configMatch");
            String value = jsonObject.getString("value");
            try {
                fullPath = AESCoder.decrypt(fullPath, getSalt());
                configMatch = AESCoder.decrypt(configMatch, getSalt());
                value = AESCoder.decrypt(value, getSalt());
                // The decrypted file path, match expression and new value go to
                // `ModifyConfigUtil`. Its boolean is returned as data with status 1.
                boolean success = ModifyConfigUtil.setXmlConfigValue(fullPath, configMatch, value);
                return buildResult(1, "", success);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGS params error ",e);
                return buildResult(0,"decrypt LOGS params error",e.getMessage());
            }
        }
        /**
         * replaceRpc: 服务迁移替换rpc端口
         */
        if ("MIGRATION_RPC_PORT".equals(action)) {
            String catalina_path = jsonObject.getString("catalina_path");
            String port = jsonObject.getString("port");
            try {
                catalina_path = AESCoder.decrypt(catalina_path, getSalt());
                port = AESCoder.decrypt(port, getSalt());
                // The port is parsed after decryption. A non-numeric value throws
                // `NumberFormatException` and returns status 0 with the exception message as data.
                boolean success = ZipFolderService.replaceRpc(Integer.parseInt(port), catalina_path);
                return buildResult(1, "", success);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGS params error ",e);
                return buildResult(0,"decrypt LOGS params error",e.getMessage());
            }
        }
        /**
         * shutdown: 服务迁移替换shutdown端口
         */
        if ("MIGRATION_SHUTDOWN_PORT".equals(action)) {
            String catalina_path = jsonObject.getString("catalina_path");
            String port = jsonObject.getString("port");
            String pidFile = jsonObject.getString("pidFile");
            try {
                catalina_path = AESCoder.decrypt(catalina_path, getSalt());
                port = AESCoder.decrypt(port, getSalt());
                pidFile = AESCoder.decrypt(pidFile, getSalt());
                boolean success = ZipFolderService.replaceShutDown(Integer.parseInt(port), catalina_path);
                // The pid file is deleted after the shutdown port is replaced, whatever the
                // boolean result, but only when it is a regular file.
                if(new File(pidFile).exists() && new File(pidFile).isFile()){
                    new File(pidFile).delete();
                }
                return buildResult(1, "", success);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGS params error ",e);
                return buildResult(0,"decrypt LOGS params error",e.getMessage());
            }
        }

        /**
         * logs: 查看或删除日志
         */
        if (ConstantECologyCmd.LOGS.getName().equalsIgnoreCase(action)) {
            String desc = jsonObject.getString("desc");
            String start = jsonObject.getString("start");
            String end = jsonObject.getString("end");
            String type = jsonObject.getString("type");
            // These two use `get` plus "", so a missing key becomes the text "null" rather than
            // null before it is decrypted.
            String logPath = jsonObject.get("logPath") + "";
            String fileName = jsonObject.get("fileName") + "";
            try{
                desc = AESCoder.decrypt(desc, getSalt());
                start = AESCoder.decrypt(start, getSalt());
                end = AESCoder.decrypt(end, getSalt());
                type = AESCoder.decrypt(type, getSalt());
                logPath = AESCoder.decrypt(logPath, getSalt());
                fileName = AESCoder.decrypt(fileName, getSalt());
                // A type of "delete" in any letter case deletes logs. Any other type views them,
                // with start and end converted by `UtilString.toInt`.
                if("delete".equalsIgnoreCase(type)){
                    return actionECology.logsDeleteE10(logPath,fileName);
                }
                return actionECology.logsE10(desc, UtilString.toInt(start), UtilString.toInt(end), type, logPath, fileName);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGS params error ",e);
                return buildResult(0,"decrypt LOGS params error",null);
            }
        }
        /**
         * logsDelete: 删除日志
         */
        if (ConstantECologyCmd.LOGSDELETE.getName().equalsIgnoreCase(action)) {
            String logName = jsonObject.getString("logName");
            String type = jsonObject.getString("type");
            try {
                logName = AESCoder.decrypt(logName, getSalt());
                type = AESCoder.decrypt(type, getSalt());
                // Both fields are decrypted inside the try, so a failure in either returns status
                // 0 without deleting anything.
                return actionECology.logsDelete(logName, type);
            }catch (Exception e){
                logger.error("AESCoder.decrypt LOGSDELETE params error ",e);
                return buildResult(0,"decrypt LOGSDELETE params error",null);
            }
        }
        /**
         * DUMP ASMAgent Dump功能开启
         */
        if (ConstantECologyCmd.DUMP.getName().equalsIgnoreCase(action)) {
            return actionECology.dump(jsonObject);
        }
        if ("STOPDUMP".equalsIgnoreCase(action)) {
            // Wrapped with status 1 because `stopDump` returns data rather than a result map.
            return buildResult(1, "STOPDUMP", actionECology.stopDump(jsonObject));
        }
        /**
         * dumpload ASMAgent Dump文件结果获取
         */
        if (ConstantECologyCmd.DUMPLOAD.getName().equalsIgnoreCase(action)) {
            String fileName = jsonObject.getString("fileName");
            try{
                fileName = AESCoder.decrypt(fileName, getSalt());
                // A decrypt failure returns status 0. Otherwise the dump result map for that file
                // is returned as built by `ActionECology`.
                return actionECology.dumpload(fileName);
            }catch (Exception e){
                logger.error("AESCoder.decrypt DUMPLOAD params error ",e);
                return buildResult(0,"decrypt DUMPLOAD params error",null);
            }

        }

        if (ConstantECologyCmd.COLLECT.getName().equalsIgnoreCase(action)) {
            try {
                return actionECology.collect(jsonObject);
            } catch (Exception e) {
                // A `BaseException` passes its own message to the caller. Any other exception is
                // reported with a fixed message.
                if (e instanceof BaseException) {
                    e.printStackTrace();
                    return buildResult(0, e.getMessage(), null);
                } else {
                    e.printStackTrace();
                    return buildResult(0, "decrypt COLLECT params type error", null);
                }

            }
        }
        /**
         * getFileList 获取服务目录文件列表
         */
        if (ConstantECologyCmd.GETDISHLIST.getName().equalsIgnoreCase(action)) {
            // GETDISHLIST maps to `getFileList` and GETFILELIST to `getFileListForAsp`. The
            // constant names and the methods they reach do not line up by name.
            String installPath = jsonObject.getString("installPath");
            String ip = jsonObject.getString("ip");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                ip = AESCoder.decrypt(ip, getSalt());
                return actionECology.getFileList(installPath, ip);
            }catch (Exception e){
                logger.error("AESCoder.decrypt DUMPLOAD params error ",e);
                return buildResult(0,"decrypt DUMPLOAD params error",null);
            }
        }
        /**
         * getFileListForAsp 获取asp.prof文件列表
         */
        if (ConstantECologyCmd.GETFILELIST.getName().equalsIgnoreCase(action)) {
            String installPath = jsonObject.getString("installPath");
            String ip = jsonObject.getString("ip");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                ip = AESCoder.decrypt(ip, getSalt());
                return actionECology.getFileListForAsp(installPath, ip);
            }catch (Exception e){
                logger.error("AESCoder.decrypt DUMPLOAD params error ",e);
                return buildResult(0,"decrypt DUMPLOAD params error",null);
            }
        }
        /**
         * analySeasprofLog 分析asp.prof日志
         */
        if (ConstantECologyCmd.ANALYSEASPROFLOG.getName().equalsIgnoreCase(action)) {
            String installPath = jsonObject.getString("installPath");
            String ip = jsonObject.getString("ip");
            String asyncIptVO = jsonObject.getString("asyncIptVO");
            try{
                installPath = AESCoder.decrypt(installPath, getSalt());
                ip = AESCoder.decrypt(ip, getSalt());
                asyncIptVO = AESCoder.decrypt(asyncIptVO, getSalt());
                // The third field carries JSON that fastjson binds to `AsyncIptVO` after
                // decryption. A parse failure is caught and reported as status 0.
                return actionECology.analySeasprofLog(installPath, ip, JSONObject.parseObject(asyncIptVO, AsyncIptVO.class));
            }catch (Exception e){
                logger.error("AESCoder.decrypt DUMPLOAD params error ",e);
                return buildResult(0,"decrypt DUMPLOAD params error",null);
            }
        }
        if (ConstantECologyCmd.CHECKFILE.getName().equalsIgnoreCase(action)) {
            String fileName = jsonObject.getString("fileName");
            String type = jsonObject.getString("type");
            String delete = jsonObject.getString("delete");
            try {
                fileName = AESCoder.decrypt(fileName, getSalt());
                type = AESCoder.decrypt(type, getSalt());
                // delete is optional. It is decrypted only when present and non-empty, so an
                // absent field reaches `checkFile` as null.
                if(!StringUtils.isEmpty(delete)){
                    delete = AESCoder.decrypt(delete, getSalt());
                }
                return actionECology.checkFile(fileName, type, delete);
            } catch (Exception e) {
                if (e instanceof BaseException) {
                    e.printStackTrace();
                    return buildResult(0, e.getMessage(), null);
                } else {
                    e.printStackTrace();
                    return buildResult(0, "decrypt COLLECT params type error", null);
                }

            }
        }

        /**
         * attach ASMAgent加入 监控
         */
        if (ConstantECologyCmd.ATTACH.getName().equalsIgnoreCase(action)) {
            // Attaching the agent and reading the start time both get the raw request, so their
            // fields are decrypted, if at all, inside `ActionECology`.
            return actionECology.attachASMAgent(jsonObject);
        }
        /**
         * startTime 获取服务启动时间
         */
        if (ConstantECologyCmd.GETSTARTTIME.getName().equalsIgnoreCase(action)) {
            return actionECology.getstarttime(jsonObject);
        }
        /**
         * freeme: 获取 E10 可用内存指标信息
         */
        if (ConstantECologyCmd.GETFREEMEM.getName().equalsIgnoreCase(action)) {
            return actionECology.getFreeMem();
        }

        /**
         * 获取日志或者修改日志配置
         */
        if (ConstantECologyCmd.UPDATE_LOG.getName().equals(action)) {
            // From here the names are compared with `equals`, so a request must match the
            // constant's exact case.
            return actionECology.updateLog(jsonObject);
        }

        /**
         * 服务重启状态
         */
        if (ConstantECologyCmd.RESTART_STATUS.getName().equals(action)) {
            return actionECology.restartStatus(jsonObject);
        }
        /**
         * 生成jstack日志
         */
        if (ConstantECologyCmd.CREATE_JSTACK.getName().equals(action)) {
            String serverId = jsonObject.getString("serverId");
            try {
                // A decrypt failure is only printed, and the jstack request proceeds with the raw
                // field value.
                serverId = AESCoder.decrypt(serverId, getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }
            return actionECology.createJstack(serverId);
        }

        /**
         * 获取nginx状态
         */
        if (ConstantECologyCmd.NGINXSTATUS.getName().equals(action)) {
            String url = jsonObject.getString("url");
            try {
                // Same lenient handling: an undecryptable url is passed to `nginxStatus` as sent.
                url = AESCoder.decrypt(url, getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }
            return actionECology.nginxStatus(url);
        }


        /**
         * 检查文件大小
         */
        if (ConstantECologyCmd.CHECK_SIZEFILE.getName().equals(action)) {

            // The request field is "fileName" although the local variable carries another name.
            // The decrypted value is what `checkSIZEFile` receives.
            String serverName = jsonObject.getString("fileName");
            try {
                serverName = AESCoder.decrypt(serverName, getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }
            return actionECology.checkSIZEFile(serverName);
        }

        /**
         * 删除进程
         */
        if (ConstantECologyCmd.DELETE_OS.getName().equals(action)) {
            return actionECology.deleteOs();
        }

        /**
         * 生成Linux脚本
         */
        if (ConstantECologyCmd.CREATE_LINUXSH.getName().equals(action)) {
            return actionECology.createLinuxSH(jsonObject);
        }

        /**
         * 执行配置文件
         */
        if (ConstantECologyCmd.DO_fILE.getName().equals(action)) {
            return actionECology.doingConfigFile(jsonObject);
        }

        /**
         * 执行脚本
         */
        if (ConstantECologyCmd.DO_LINUXSH.getName().equals(action)) {
            return actionECology.doLinuxSh(jsonObject);
        }

        /**
         * 获取jdk
         */
        if (ConstantECologyCmd.GET_JDK.getName().equals(action)) {
            String filePath = jsonObject.getString("filePath");
            // A decrypt failure is only printed, and `getJdk` gets the field as sent.
            try {
                filePath = AESCoder.decrypt(filePath, getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }

            return actionECology.getJdk(filePath);
        }

        /**
         * 执行shell
         */
        if (ConstantECologyCmd.DO_LINUXSHELL.getName().equals(action)) {
            String shell =  jsonObject.getString("shell");
            try{
                // The decrypted text is handed to `doLinuxShell` as a command. A decrypt failure
                // returns status 0 before anything runs.
                shell = AESCoder.decrypt(shell, getSalt());
                return actionECology.doLinuxShell(shell);
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTLOAD params error",null);
            }
        }

        /**
         * 清理log日志
         */
        if (ConstantECologyCmd.CLEAR_LOG.getName().equals(action)) {
            String path =  jsonObject.getString("path");
            String delete = jsonObject.getString("delete");
            try{
                path = AESCoder.decrypt(path, getSalt());
                // Both the path and the delete flag must decrypt. Otherwise nothing is cleared and
                // status 0 is returned.
                delete = AESCoder.decrypt(delete, getSalt());
                return actionECology.clearLog(path,delete);
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTLOAD params error",null);
            }
        }
        /**
         * 执行df命令
         */
        if (ConstantECologyCmd.DO_LINUXByDF.getName().equals(action)) {
            try{
                return actionECology.doLinuxForDF();
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTLOAD params error",null);
            }
        }
        /**
         * 执行cpu top命令
         */
        if (ConstantECologyCmd.DO_LINUXCPUTOP.getName().equals(action)) {
            try{
                return actionECology.doLinuxForCPUTop();
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTLOAD params error",null);
            }
        }

        // Explicitly refused with the same message as an unknown action, so it cannot reach any
        // later branch.
        if ("TOOLUPGRADE".equals(action)) {
            return buildResult(0, "The Action : " + action + " is not supported", null);
        }

        if ("COLLECTSELF".equalsIgnoreCase(action)) {
            // Collects data about the agent itself through `ActionEMonitor` rather than
            // `ActionECology`.
            return actionEMonitor.collect(jsonObject);
        }

        /**
         * collectLoad
         */
        if (ConstantECologyCmd.COLLECTLOAD.getName().equalsIgnoreCase(action)) {
            // The request field is "filePath", unlike the self-collection loads below, which read
            // "fileName".
            String fileName = jsonObject.getString("filePath");
            try{
                fileName = AESCoder.decrypt(fileName, getSalt());
                return actionECology.collectLoad(fileName);
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTLOAD params error",null);
            }

        }

        if ("COLLECTSELFLOAD".equalsIgnoreCase(action)) {
            String fileName = jsonObject.getString("fileName");
            try{
                fileName = AESCoder.decrypt(fileName, getSalt());
                return actionEMonitor.collectLoad(fileName);
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTSELFLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTSELFLOAD params error",null);
            }

        }
        if ("COLLECTSELFLOADFORCOPY".equalsIgnoreCase(action)) {
            String fileName = jsonObject.getString("fileName");
            try{
                fileName = AESCoder.decrypt(fileName, getSalt());
                // Same decryption as COLLECTSELFLOAD, but routed to the copy variant of the load.
                return actionEMonitor.collectLoadForCopy(fileName);
            }catch (Exception e){
                logger.error("AESCoder.decrypt COLLECTSELFLOAD params error ",e);
                return buildResult(0,"decrypt COLLECTSELFLOAD params error",null);
            }
        }
        if (ConstantECologyCmd.CPU.getName().equalsIgnoreCase(action)) {
            String minRatio = jsonObject.getString("minRatio");
            try{
                minRatio = AESCoder.decrypt(minRatio, getSalt());
                // The minimum ratio is decrypted and converted with `UtilString.toFloat` before
                // the CPU query.
                return actionECology.cpu(UtilString.toFloat(minRatio));
            }catch (Exception e){
                logger.error("AESCoder.decrypt CPU params error ",e);
                return buildResult(0,"decrypt CPU params error",null);
            }
        }
        if (ConstantECologyCmd.KILLTHREADS.getName().equalsIgnoreCase(action)) {
            String urls = jsonObject.getString("urls");
            try{
                urls = AESCoder.decrypt(urls, getSalt());
                // The decrypted url list goes to `killThreads` as one string. Splitting, if any,
                // happens there.
                return actionECology.killThreads(urls);
            }catch (Exception e){
                logger.error("AESCoder.decrypt KILLTHREADS params error ",e);
                return buildResult(0,"decrypt KILLTHREADS params error",null);
            }
        }
        // Cache, web.xml and disk checks take no parameters and return `ActionECology`'s maps
        // directly.
        if (ConstantECologyCmd.COMMCACHE.getName().equalsIgnoreCase(action)) {
            return actionECology.commcache();
        }
        if (ConstantECologyCmd.WEBXMLCHECK.getName().equalsIgnoreCase(action)) {
            return actionECology.webxmlcheck();
        }
        if (ConstantECologyCmd.DISKCHECK.getName().equalsIgnoreCase(action)) {
            return actionECology.diskCheck();
        }

        /**
         * 保存 URL 保护状态
         */
        if (ConstantECologyCmd.saveURLProtectStatus.getName().equals(action)) {
            String status = jsonObject.getString("status");
            String commonCount = jsonObject.getString("commonCount");
            String autoStatus = jsonObject.getString("autoStatus");
            String autoNum = jsonObject.getString("autoNum");
            try {
                status = AESCoder.decrypt(status, getSalt());
                commonCount = AESCoder.decrypt(commonCount, getSalt());
                autoStatus = AESCoder.decrypt(autoStatus, getSalt());
                autoNum = AESCoder.decrypt(autoNum, getSalt());
                // All four fields must decrypt, though only status and commonCount are passed on.
                // A bad autoStatus or autoNum still fails the request.
                return actionECology.saveURLProtectStatus(status, commonCount);
            }catch (Exception e){
                logger.error("AESCoder.decrypt saveURLProtectStatus params error ",e);
                return buildResult(0,"decrypt saveURLProtectStatus params error",null);
            }
        }
        /**
         * delURLProtect:删除URL保护对象
         */
        if (ConstantECologyCmd.delURLProtect.getName().equals(action)) {
            String url = jsonObject.getString("url");
            try{
                url = AESCoder.decrypt(url, getSalt());
                // Removes protection for one decrypted url. Decrypt failures return status 0
                // without calling the action.
                return actionECology.delURLProtect(url);
            }catch (Exception e){
                logger.error("AESCoder.decrypt delURLProtect params error ",e);
                return buildResult(0,"decrypt delURLProtect params error",null);
            }

        }
        /**
         * saveURLProtect:保存URL保护对象
         */
        if (ConstantECologyCmd.saveURLProtect.getName().equals(action)) {
            String url = jsonObject.getString("url");
            String count = jsonObject.getString("count");
            try{
                url = AESCoder.decrypt(url, getSalt());
                count = AESCoder.decrypt(count, getSalt());
                // Both the url and its count are decrypted before saving. Either failing aborts
                // the save.
                return actionECology.saveURLProtect(url, count);
            }catch (Exception e){
                logger.error("AESCoder.decrypt saveURLProtect params error ",e);
                return buildResult(0,"decrypt saveURLProtect params error",null);
            }

        }
        /**
         * getURlProtect:获取URL保护详情
         */
        if (ConstantECologyCmd.getURlProtect.getName().equals(action)) {
            return actionECology.getURlProtect();
        }
        /**
         * getURlProtectList:获取URL保护列表
         */
        if (ConstantECologyCmd.getURlProtectList.getName().equals(action)) {
            return actionECology.getURlProtectList();
        }

        if (ConstantECologyCmd.HttpUrl.getName().equals(action)) {
            try {
                // Any exception from `HttpUrl` becomes a status 0 answer instead of escaping
                // `execute`.
                return actionECology.HttpUrl(jsonObject);
            } catch (Exception e) {
                return buildResult(0, "decrypt HttpUrl params error", null);
            }
        }
        if(ConstantECologyCmd.getApmMonitorList.getName().equals(action)) {
            String days = jsonObject.getString("days");
            String name = jsonObject.getString("name");
            String startTimes = jsonObject.getString("startTimes");
            String endTimes = jsonObject.getString("endTimes");
            String menus = jsonObject.getString("menus");
            String start = jsonObject.getString("start");
            String sortProp = jsonObject.getString("sortProp");
            String sort = jsonObject.getString("sort");
            String keys = jsonObject.getString("keys");
            try{
                days = AESCoder.decrypt(days, getSalt());
                name = AESCoder.decrypt(name, getSalt());
                startTimes = AESCoder.decrypt(startTimes, getSalt());
                endTimes = AESCoder.decrypt(endTimes, getSalt());
                menus = AESCoder.decrypt(menus, getSalt());
                start = AESCoder.decrypt(start, getSalt());
                sortProp = AESCoder.decrypt(sortProp, getSalt());
                sort = AESCoder.decrypt(sort, getSalt());
                keys = AESCoder.decrypt(keys, getSalt());
                // All nine filters are decrypted in this order and passed positionally. One
                // undecryptable field aborts the whole query.
                return actionECology.getApmMonitorList(days,name,startTimes,endTimes,menus,start,sortProp,sort,keys);
            }catch (Exception e){
                logger.error("AESCoder.decrypt getApmMonitorList params error ",e);
                return buildResult(0,"decrypt getApmMonitorList params error",null);
            }
        }
        if(ConstantECologyCmd.getSqlList.getName().equals(action)){
            String days = jsonObject.getString("days");
            String fileName = jsonObject.getString("fileName");
            try{
                days  = AESCoder.decrypt(days, getSalt());
                fileName = AESCoder.decrypt(fileName, getSalt());
                return actionECology.getSqlList(days,fileName);
            }catch (Exception e){
                logger.error("AESCoder.decrypt getSqlList params error ",e);
                return buildResult(0,"decrypt getSqlList params error",null);
            }
        }
        if(ConstantECologyCmd.interceptMonitor.getName().equals(action)){
            return actionECology.interceptMonitor(jsonObject);
        }
        if(ConstantECologyCmd.getCodePath.getName().equals(action)){
            return actionECology.getCodePath(jsonObject);
        }
        if(ConstantECologyCmd.getCodeInfo.getName().equals(action)){
            return actionECology.getCodeInfo(jsonObject);
        }
        if(ConstantECologyCmd.getShowLogPath.getName().equals(action)){
            return actionECology.getShowLogPath(jsonObject);
        }
        if(ConstantECologyCmd.getLogInfo.getName().equals(action)){
            try{
                // Exceptions from reading log information are logged and turned into a status 0
                // answer.
                Map<String,Object> codeMap = actionECology.getLogInfo(jsonObject);
                return codeMap;
            }catch (Exception e){
                logger.error("getLogInfo error",e);
                return buildResult(0,"getLogInfo error",null);
            }

        }

        if(ConstantECologyCmd.joinCluster.getName().equals(action)){
            return actionECology.joinCluster(jsonObject);
        }
        if(ConstantECologyCmd.syncEcologyClusterState_queryLocalRealTime.getName().equals(action)){
            return actionECology.syncEcologyClusterState_queryLocalRealTime(jsonObject);
        }
        if(ConstantECologyCmd.getResinPid.getName().equals(action)){
            return actionECology.getResinPid();
        }
        if(ConstantECologyCmd.DELOG.getName().equals(action)){
            // The log-deletion service receives both the request and the `ActionECology`
            // singleton.
            return DelLogService.delLog(jsonObject,actionECology);
        }
        if(ConstantECologyCmd.SQLCache.getName().equals(action)){
            return CommCacheService.getCommCache();
        }
        if(ConstantECologyCmd.SQLCacheSet.getName().equals(action)){
            String isOpen = jsonObject.getString("isOpen");
            try {
                isOpen =  AESCoder.decrypt(isOpen,getSalt());
                // The decrypted switch value goes to `CommCacheService`, whose map is returned as
                // is.
                return CommCacheService.changeCommCache(isOpen);
            }catch (Exception e){
                logger.error("AESCoder.decrypt action error ",e);
                return buildResult(0,"AESCoder.decrypt action error",null);
            }
        }

        if("robotHttpHealth".equals(action)){
            String test = jsonObject.getString("test");
            try{
                // Echoes the decrypted test value. A successful round trip shows that caller and
                // agent share the same salt, which the plain health test above does not.
                test = AESCoder.decrypt(test,getSalt());
                return  buildResult(1,"http接口正常",test);
            }catch (Exception e){
                e.printStackTrace();
                logger.error("代理http接口检查错误",e);
                return buildResult(0,"http接口错误",null);
            }
        }

        if("deleteServer".equals(action)){
            String serverId = jsonObject.getString("serverId");
            try {
                serverId = AESCoder.decrypt(serverId,getSalt());
                // Removes the server record with the decrypted id. The removal result is returned
                // as data with status 1.
                return buildResult(1,"",ServerInfoManager.getInstance().removeServerInfo(serverId));
            }catch (Exception e){
                logger.error("AESCoder.decrypt action error ",e);
                return buildResult(0,"AESCoder.decrypt action error",null);
            }
        }

        if ("DO_INSTALL_CHECK_SHELL".equals(action)) {
            String encryptShellNameJson = jsonObject.getString("shellNameJson");
            String shellNameJson = null;
            try {
                shellNameJson = AESCoder.decrypt(encryptShellNameJson,getSalt());
            }catch (Exception e){
                logger.error(e.toString()+"解密失败");
                return buildResult(0, null, null);
            }
            // The decrypted value is a JSON array of script names. Each is run from the
            // installCheck folder under the command path, and the result map is keyed by script
            // name.
            List shellNameList = JSON.parseArray(shellNameJson);
            ConcurrentHashMap<String, Object> robotResultMap = new ConcurrentHashMap();
            String prefixPath = RuntimeUtil.getCmdPath()+
                    File.separator+"installCheck"+File.separator;

            // Starts true and is set false by any missing script, unparsable output or status
            // "false". It is reported alongside the per-script entries under "machineEnvCheck".
            AtomicBoolean machineEnvCheck = new AtomicBoolean(true);
            for(Object shellNameObject: shellNameList){
                String shellName = (String)shellNameObject;
                String shellPath = prefixPath+shellName;
                if(!new File(shellPath).exists()){
                    logger.error("找不到"+shellPath+"文件");
                    Map map = new HashMap();
                    map.put("status","false");
                    map.put("reason","找不到"+shellPath+"文件");
                    machineEnvCheck.set(false);
                    robotResultMap.put(shellName,map);
                }else{
                    List<String> cmd = new ArrayList<>();
                    cmd.add("sh");
                    cmd.add(shellPath);
                    // Each script runs as "sh <path>" through `UtilShell`, with 5000L and the tag
                    // InstallCheckShell as the further arguments.
                    String shellResult = UtilShell.getInstance().doLinuxShell(cmd,null,"",5000L,"InstallCheckShell");
                    // Only the first brace-delimited span is parsed. For output
                    // "checking\n{"status":"true"}" the substring {"status":"true"} is read. A
                    // nested object would be cut at its first closing brace.
                    int begin = null == shellResult ? -1 : shellResult.indexOf("{");
                    int end = begin < 0 ? -1 : shellResult.indexOf("}", begin);
                    Map resultMap = end < 0 ? null : (Map) JSON.parse(shellResult.substring(begin,end+1));
                    // No braces, or null output, yields a substitute entry with status "false" and
                    // the raw output as the reason.
                    if(null == resultMap){
                        resultMap = new HashMap();
                        resultMap.put("status","false");
                        resultMap.put("reason",shellPath+"执行结果异常:"+shellResult);
                    }
                    // Compared as a string, so each script's JSON must contain a status key whose
                    // value is "false" for a failed check. A missing key throws here.
                    if(resultMap.get("status").equals("false")){
                        machineEnvCheck.set(false);
                    }
                    robotResultMap.put(shellName,resultMap);
                }

            }
            robotResultMap.put("machineEnvCheck",machineEnvCheck.get());
            return buildResult(1,"",robotResultMap);
        }
        if ("DO_INSTALL_CHECK_JDK".equals(action)) {

            String encryptJdkHome = jsonObject.getString("jdkHome");
            String encryptIsCentOs = jsonObject.getString("isCentOs");
            String encryptFilePath = jsonObject.getString("fileName");
            String encryptCode = jsonObject.getString("code");
            String encryptIsCheck = jsonObject.getString("isCheck");
            String jdkHome = null;
            String isCentOs = null;
            String filePath = null;
            String isCheck = null;
            String code = null;
            try {
                jdkHome = AESCoder.decrypt(encryptJdkHome,getSalt());
                isCentOs = AESCoder.decrypt(encryptIsCentOs,getSalt());
                filePath = AESCoder.decrypt(encryptFilePath,getSalt());
                code = AESCoder.decrypt(encryptCode,getSalt());
                isCheck = AESCoder.decrypt(encryptIsCheck,getSalt());
            }catch (Exception e){
                logger.error(e.toString()+"解密失败");
                return buildResult(0, null, null);
            }
            ConcurrentHashMap<String, Object> robotResultMap = new ConcurrentHashMap();
            AtomicBoolean machineEnvCheck = new AtomicBoolean(true);


            // Verify-only mode for CentOS: nothing is unpacked. If jdkHome exists, its code.txt
            // must match the expected code, ignoring case and surrounding spaces. A missing
            // jdkHome records no failure in this mode.
            if("true".equalsIgnoreCase(isCheck) && "1".equals(isCentOs)){
                if(Files.exists(Paths.get(jdkHome), LinkOption.NOFOLLOW_LINKS)){
                    File file = new File(jdkHome+File.separatorChar+"code.txt");
                    if(file.exists()){
                        String context = FileUtil.read(file.getAbsolutePath());
                        // An empty code.txt fails the check, as does any mismatch. For code "ABC"
                        // a file holding " abc " passes.
                        if(StringUtil.isEmpty(context) || !context.trim().equalsIgnoreCase(code.trim())){
                            Map map = new HashMap();
                            map.put("status","false");
                            map.put("reason","该目录下的jdk不是要求的jdk，请重新定义jdkHome路径！");
                            machineEnvCheck.set(false);
                            robotResultMap.put("jdk",map);
                        }
                    }else{
                        Map map = new HashMap();
                        map.put("status","false");
                        map.put("reason","该目录下的jdk不是要求的jdk，请重新定义jdkHome路径！");
                        machineEnvCheck.set(false);
                        robotResultMap.put("jdk",map);
                    }
                }
            }else{
                // 源文件不存在
                if (!Files.exists(Paths.get(filePath), LinkOption.NOFOLLOW_LINKS)) {
                    // No JDK archive at filePath means nothing can be installed. The jdk entry
                    // records the missing file, and the overall check is false.
                    logger.error("找不到"+filePath+"文件");
                    Map map = new HashMap();
                    map.put("status","false");
                    map.put("reason","找不到"+filePath+"文件");
                    machineEnvCheck.set(false);
                    robotResultMap.put("jdk",map);
                }
                //centos环境，解压到jdkHome目录，并生成code.txt文件
                else if("1".equals(isCentOs)){
                    logger.info("路径是 : " + filePath);
                    String path = "";
                    // The archive's folder is everything before the last slash.
                    // "/opt/pkg/jdk.tar.gz" gives "/opt/pkg", and a name with no slash gives an
                    // empty path, which fails at once.
                    if (filePath.lastIndexOf("/") != -1) {
                        path = filePath.substring(0, filePath.lastIndexOf("/"));
                    }
                    if (StringUtil.isEmpty(path)) {
                        Map map = new HashMap();
                        map.put("status","false");
                        map.put("reason",filePath+"文件路径有误，请重新传");
                        machineEnvCheck.set(false);
                        robotResultMap.put("jdk",map);
                        robotResultMap.put("machineEnvCheck",machineEnvCheck.get());
                        return buildResult(1,"",robotResultMap);
                    }
                    File tools = new File(path);
                    if (!Files.exists(Paths.get(jdkHome), LinkOption.NOFOLLOW_LINKS)) {
                        // Unpacks into the archive's own folder with an extra leading slash. For
                        // the example above the command is "tar -zxvf /opt/pkg/jdk.tar.gz -C
                        // //opt/pkg".
                        boolean tar = UtilShell.getInstance().installJdk("tar -zxvf " + filePath + " -C  /" + path, null);
                        File file = new File(jdkHome);
                        // jdkHome's parent is created so the later mv has a place to land.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        String dirName = "";
                        File[] list = tools.listFiles();
                        String newFileName = "jdk";
                        // Takes the first directory in the archive folder whose name contains
                        // "jdk", such as "jdk-17". If none is found, dirName stays empty and mv
                        // receives the folder path followed by a slash.
                        for (File srcFile : null == list ? new File[0] : list) {
                            if ((srcFile.getName().equals(newFileName) ||
                                    srcFile.getName().contains(newFileName)) && srcFile.isDirectory()) {
                                dirName = srcFile.getName();
                                break;
                            }
                        }
                        // Moves the unpacked folder to jdkHome. A null listing skips the mv and
                        // counts as a failed move.
                        boolean move = null != list && UtilShell.getInstance().installJdk("mv " + path + "/" + dirName + " " + jdkHome, null);
                        String chmodPath = jdkHome;
                        String command = "chmod -R 755 " + chmodPath;
                        // Permissions are opened recursively on jdkHome whatever the tar and move
                        // results were.
                        UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
                        // code.txt records the expected code so a later verify-only call can
                        // recognise this JDK.
                        boolean write = FileUtil.write(jdkHome + File.separatorChar + "code.txt", code);

                        // Any of unpack, move or code file failing marks the jdk entry as failed.
                        // Here the status is the Boolean false, not the string "false" used
                        // elsewhere.
                        if (!tar || !move || !write) {
                            Map map = new HashMap();
                            map.put("status",false);
                            map.put("reason","代理节点安装jdk失败，因为jdk或者code.text移动至"+jdkHome+"失败");
                            machineEnvCheck.set(false);
                            robotResultMap.put("jdk",map);
                        }
                    }else {
                        // jdkHome already exists, so nothing is unpacked. The existing install
                        // must carry a code.txt matching the requested code.
                        File file = new File(jdkHome + File.separatorChar + "code.txt");

                        if (!ObjectUtils.isEmpty(file) && file.exists()) {
                            String content = FileUtil.read(file.getAbsolutePath());
                            // Both the requested code and the file content must be non-empty and
                            // equal ignoring case and surrounding spaces. Otherwise the jdk entry
                            // fails.
                            if(!StringUtil.isEmpty(code) && !StringUtil.isEmpty(content)) {
                                if (!code.trim().equalsIgnoreCase(content.trim())) {
                                    Map map = new HashMap();
                                    map.put("status",false);
                                    map.put("reason","该目录下的jdk不是要求的jdk，请重新定义jdkHome路径！");
                                    machineEnvCheck.set(false);
                                    robotResultMap.put("jdk",map);
                                }
                            }else {
                                Map map = new HashMap();
                                map.put("status",false);
                                map.put("reason","该目录下的jdk不是要求的jdk，请重新定义jdkHome路径！");
                                machineEnvCheck.set(false);
                                robotResultMap.put("jdk",map);
                            }
                        }else {
                            Map map = new HashMap();
                            map.put("status",false);
                            map.put("reason","代理节点安装jdk失败，因为创建"+file.getAbsolutePath()+"文件不存在");
                            machineEnvCheck.set(false);
                            robotResultMap.put("jdk",map);
                        }
                    }
                    //非centos环境，检查jdkHome目录是否存在
                }
                else if (!Files.exists(Paths.get(jdkHome), LinkOption.NOFOLLOW_LINKS)){
                    // Non-CentOS installs are not unpacked. The check only requires jdkHome to
                    // exist.
                    Map map = new HashMap();
                    map.put("status", "false");
                    map.put("reason",jdkHome+"下面没有jdk目录");
                    machineEnvCheck.set(false);
                    robotResultMap.put("jdk",map);
                }
            }

            // The answer is always status 1 for this action once decryption succeeds. Pass or fail
            // is carried by machineEnvCheck and the optional jdk entry.
            robotResultMap.put("machineEnvCheck",machineEnvCheck.get());
            return buildResult(1,"",robotResultMap);
        }
        // Every triggerEle variant shares this decryption step. Only fields that arrive non-empty
        // or non-blank are decrypted and put into configParams under their own names.
        if (action.startsWith("triggerEle")) {
            logger.info(">>>>>>>>>> 进入到triggerEle ");
            JSONObject configParams = new JSONObject();
            // Read once and reused for all the fields, so every decrypt in this branch uses the
            // same salt.
            String salt = getSalt();
            String basePath = jsonObject.getString("basePath");
            String publicUrlstatic = jsonObject.getString("publicUrlstatic");
            String enableWx = jsonObject.getString("enableWx");
            String wxScript = jsonObject.getString("wxScript");
            String wxScriptOld = jsonObject.getString("wxScriptOld");
            String title = jsonObject.getString("title");
            String fileTypes = jsonObject.getString("fileTypes");
            String baseProjectPath = jsonObject.getString("baseProjectPath");
            String publicUrlapi = jsonObject.getString("publicUrlapi");
            String publicUrlfileSource = jsonObject.getString("publicUrlfileSource");
            String moduleKey = jsonObject.getString("moduleKey");
            String publicDomainstatic = jsonObject.getString("publicDomainstatic");
            String publicDomainapi = jsonObject.getString("publicDomainapi");
            String nodeip = jsonObject.getString("nodeip");
            String taskid = jsonObject.getString("taskid");
            String module = jsonObject.getString("module");
            String moduleData = jsonObject.getString("moduleData");
            String multiPathFlag = jsonObject.getString("multiPathFlag");
            String moduleList = jsonObject.getString("moduleList");
            String srcPath = jsonObject.getString("srcPath");
            String tarDir = jsonObject.getString("tarDir");
            String buildPath = jsonObject.getString("buildPath");
            String installPath = jsonObject.getString("installPath");
            String backDir = jsonObject.getString("backDir");
            String publicDomainfileEcode = jsonObject.getString("publicDomainfileEcode");
            String publicDomainfileLocale = jsonObject.getString("publicDomainfileLocale");
            String publicDomainfileSource = jsonObject.getString("publicDomainfileSource");
            try {
                if(StringUtils.isNotEmpty(nodeip)){
                    nodeip = AESCoder.decrypt(nodeip, salt);
                    configParams.put("nodeip",nodeip);
                }
                if(StringUtils.isNotEmpty(moduleList)){
                    moduleList = AESCoder.decrypt(moduleList, salt);
                    configParams.put("moduleList",moduleList);
                }
                if(StringUtils.isNotEmpty(taskid)){
                    taskid = AESCoder.decrypt(taskid, salt);
                    configParams.put("taskid",taskid);
                }
                if(StringUtils.isNotEmpty(module)){
                    module = AESCoder.decrypt(module, salt);
                    configParams.put("module",module);
                }
                if(StringUtils.isNotEmpty(moduleData)){
                    moduleData = AESCoder.decrypt(moduleData, salt);
                    // moduleData is a JSON list of maps. Each map is stored under its own "module"
                    // value: [{"module":"hrm"}] puts that map under "hrm". A map without "module"
                    // throws and ends in the failure answer below.
                    List<Map<String, Object>> list = JSONObject.parseObject(moduleData, List.class);
                    for (Map<String, Object> map : list) {
                        configParams.put(map.get("module").toString(), map);
                    }
                }
                // These fields use `isNotBlank`, while nodeip, moduleList, taskid, module,
                // moduleData, multiPathFlag and basePath use `isNotEmpty`. Whitespace-only values
                // in the latter group are still decrypted.
                if(StringUtils.isNotBlank(publicDomainfileEcode)){
                    publicDomainfileEcode = AESCoder.decrypt(publicDomainfileEcode, salt);
                    configParams.put("publicDomainfileEcode",publicDomainfileEcode);
                }
                if(StringUtils.isNotBlank(publicDomainfileLocale)){
                    publicDomainfileLocale = AESCoder.decrypt(publicDomainfileLocale, salt);
                    configParams.put("publicDomainfileLocale",publicDomainfileLocale);
                }
                if(StringUtils.isNotBlank(publicDomainfileSource)){
                    publicDomainfileSource = AESCoder.decrypt(publicDomainfileSource, salt);
                    configParams.put("publicDomainfileSource",publicDomainfileSource);
                }
                if(StringUtils.isNotEmpty(multiPathFlag)) {
                    multiPathFlag = AESCoder.decrypt(multiPathFlag, salt);
                    configParams.put("multiPathFlag",multiPathFlag);
                }
                if(StringUtils.isNotEmpty(basePath)) {
                    basePath = AESCoder.decrypt(basePath, salt);
                    configParams.put("basePath",basePath);
                }
                if(StringUtils.isNotBlank(publicUrlstatic)){
                    publicUrlstatic = AESCoder.decrypt(publicUrlstatic, salt);
                    configParams.put("publicUrlstatic",publicUrlstatic);
                }
                if(StringUtils.isNotBlank(enableWx)){
                    enableWx = AESCoder.decrypt(enableWx, salt);
                    configParams.put("enableWx",enableWx);
                }
                if (StringUtils.isNotBlank(title)) {
                    title = AESCoder.decrypt(title, salt);
                    configParams.put("title",title);
                }
                if(StringUtils.isNotBlank(fileTypes)){
                    fileTypes = AESCoder.decrypt(fileTypes, salt);
                    configParams.put("fileTypes",fileTypes);
                }
                if(StringUtils.isNotBlank(baseProjectPath)){
                    baseProjectPath = AESCoder.decrypt(baseProjectPath, salt);
                    configParams.put("baseProjectPath",baseProjectPath);
                }
                if(StringUtils.isNotBlank(publicUrlapi)){
                    publicUrlapi = AESCoder.decrypt(publicUrlapi, salt);
                    configParams.put("publicUrlapi",publicUrlapi);
                }
                if(StringUtils.isNotBlank(publicUrlfileSource)){
                    publicUrlfileSource = AESCoder.decrypt(publicUrlfileSource, salt);
                    configParams.put("publicUrlfileSource",publicUrlfileSource);
                }
                if(StringUtils.isNotBlank(wxScript)){
                    wxScript = AESCoder.decrypt(wxScript, salt);
                    configParams.put("wxScript",wxScript);
                }
                if(StringUtils.isNotBlank(wxScriptOld)){
                    wxScriptOld = AESCoder.decrypt(wxScriptOld, salt);
                    configParams.put("wxScriptOld",wxScriptOld);
                }
                if(StringUtils.isNotBlank(moduleKey)){
                    moduleKey = AESCoder.decrypt(moduleKey, salt);
                    configParams.put("moduleKey",moduleKey);
                }
                if(StringUtils.isNotBlank(publicDomainstatic)){
                    publicDomainstatic = AESCoder.decrypt(publicDomainstatic, salt);
                    configParams.put("publicDomainstatic",publicDomainstatic);
                }
                if(StringUtils.isNotBlank(publicDomainapi)){
                    publicDomainapi = AESCoder.decrypt(publicDomainapi, salt);
                    configParams.put("publicDomainapi",publicDomainapi);
                }
                if(StringUtils.isNotBlank(srcPath)){
                    srcPath = AESCoder.decrypt(srcPath, salt);
                    configParams.put("srcPath",srcPath);
                }
                if(StringUtils.isNotBlank(tarDir)){
                    tarDir = AESCoder.decrypt(tarDir, salt);
                    configParams.put("tarDir",tarDir);
                }
                if(StringUtils.isNotBlank(backDir)){
                    backDir = AESCoder.decrypt(backDir, salt);
                    configParams.put("backDir",backDir);
                }
                if(StringUtils.isNotBlank(buildPath)){
                    buildPath = AESCoder.decrypt(buildPath, salt);
                    configParams.put("buildPath",buildPath);
                }
                if(StringUtils.isNotBlank(installPath)){
                    installPath = AESCoder.decrypt(installPath, salt);
                    configParams.put("installPath",installPath);
                }
                logger.info(">>>>>> params " + configParams.toJSONString());
            }catch (Exception e){
                e.printStackTrace();
                logger.error("triggerTask method error ",e);
                // One undecryptable field aborts the whole trigger with status 0. The exception
                // text is appended to the message.
                return buildResult(0, "触发器参数解密失败，" + e, null);
            }
            // Dispatch is by exact name after the shared decryption. A triggerEle name with no
            // match skips the remaining chain and ends at the final "not supported" answer.
            if ("triggerEleHtml".equals(action)) {
                FrontEleService frontEleService = new FrontEleService();
                return frontEleService.triggerEleHtml(configParams);
            }
            if ("triggerEleByGlobal".equals(action)) {
                FrontEleService frontEleService = new FrontEleService();
                return frontEleService.triggerEleByGlobal(configParams);
            }
            if ("triggerEleByModule".equals(action)) {
                FrontEleService frontEleService = new FrontEleService();
                return frontEleService.triggerEleByModule(configParams);
            }
            if ("triggerElerollback".equals(action)) {
                FrontEleService frontEleService = new FrontEleService();
                return frontEleService.rollbackEleConfig(configParams);
            }
            if("triggerEleDirList".equals(action)){
                FrontEleService frontEleService = new FrontEleService();
                return frontEleService.triggerEleDirList(configParams);
            }
            if("triggerEleBackFileByModule".equals(action)){
                FrontEleService frontEleService = new FrontEleService();
                // Uses only the srcPath and tarDir locals. These are decrypted above only when
                // non-blank, so a blank value is passed as sent.
                return frontEleService.backFileByModule(srcPath,tarDir);
            }
        } else if ("startFileMonitor".equals(action)) {
            try {
                String sharePath = jsonObject.getString("sharePath");
                String serverId = jsonObject.getString("serverId");
                String serverName = jsonObject.getString("serverName");
                String serverIp = jsonObject.getString("serverIp");
                sharePath = AESCoder.decrypt(sharePath, getSalt());
                serverId = AESCoder.decrypt(serverId, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
                serverIp = AESCoder.decrypt(serverIp, getSalt());
                // An instance is constructed before the static start call, so its constructor runs
                // each time. An exception is only logged and leads to the final "not supported"
                // answer.
                new SecondevRobotFileMonitorService();
                return SecondevRobotFileMonitorService.startFunctionAPI(sharePath, serverId, serverName, serverIp);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.toString() + "startFileMonitor解密失败");
            }
        } else if ("closeFileMonitor".equals(action)) {
            SecondevRobotFileMonitorService monitorService = new SecondevRobotFileMonitorService();
            // Needs no parameters. The stop result map comes back directly from the service.
            return monitorService.stopFunctionAPI();
        } else if ("removeSecondevFile".equals(action)) {
            String filePath = jsonObject.getString("filePath");
            List<String> list = new ArrayList<>();
            try {
                filePath = AESCoder.decrypt(filePath, getSalt());
                // The decrypted value is a JSON array of file paths, which fastjson turns into a
                // `List`. Any failure returns status 0 before anything is removed.
                list = JSONObject.parseObject(filePath, List.class);
            } catch (Exception e) {
                logger.error(">>>>>>removeSecondevFile params fail");
                return buildResult(0, "AESCoder.decrypt ip error", null);
            }
            return new SecondevRobotService().removeSecondevFile(list);
        } else if ("operateFileBeforeRestart".equals(action)) {
            String inastallPath = jsonObject.getString("inastallPath");
            String serverName = jsonObject.getString("serverName");
            String delFileStr = jsonObject.getString("delFileList");
            String dirName = jsonObject.getString("dirName");
            String monitorDir = jsonObject.getString("monitorDir");
            try {
                // Each field is decrypted only when present. A decrypt failure is printed, and the
                // remaining fields keep their values as sent.
                if (StringUtils.isNotEmpty(inastallPath)) {
                    inastallPath = AESCoder.decrypt(inastallPath, getSalt());
                }
                if (StringUtils.isNotEmpty(serverName)) {
                    serverName = AESCoder.decrypt(serverName, getSalt());
                }
                if (StringUtils.isNotEmpty(delFileStr)) {
                    delFileStr = AESCoder.decrypt(delFileStr, getSalt());
                }
                if (StringUtils.isNotEmpty(dirName)) {
                    dirName = AESCoder.decrypt(dirName, getSalt());
                }
                if (StringUtils.isNotEmpty(monitorDir)) {
                    monitorDir = AESCoder.decrypt(monitorDir, getSalt());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            List<String> delFileList = new ArrayList<>();
            // Parsed outside the try, so malformed JSON in delFileList throws out of `execute`. An
            // absent field leaves an empty list.
            if (StringUtils.isNotEmpty(delFileStr)) {
                delFileList = JSONObject.parseObject(delFileStr, List.class);
            }
            return new SecondevRobotService().operateFileBeforeRestart(inastallPath, serverName,
                    delFileList , dirName , monitorDir);
        } else if ("historyLibHander".equals(action)) {
            String inastallPath = jsonObject.getString("inastallPath");
            String serverName = jsonObject.getString("serverName");
            try {
                inastallPath = AESCoder.decrypt(inastallPath, getSalt());
                serverName = AESCoder.decrypt(serverName,getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }
            // The service method is named for jars while the action name differs. Install path and
            // server name are its only inputs.
            return new SecondevRobotService().historyJarHander(inastallPath,serverName);
        } else if ("getSecondevFilesInfo".equals(action)) {
            String sharePath = jsonObject.getString("sharePath");
            String serverIp = jsonObject.getString("serverIp");
            String serverName = jsonObject.getString("serverName");
            try {
                sharePath = AESCoder.decrypt(sharePath, getSalt());
                serverIp = AESCoder.decrypt(serverIp, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Decrypt failures are only printed, so the file info query can run with fields still
            // encrypted.
            return new SecondevRobotService().getSecondevFileInfos(sharePath,serverIp,serverName);
        } else if ("getSecondevDelInfo".equals(action)){
            String sharePath = jsonObject.getString("sharePath");
            try {
                sharePath = AESCoder.decrypt(sharePath, getSalt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new SecondevRobotService().getSecondevDelInfo(sharePath);

        } else if ("isMountPoint".equals(action)) {
            String sharePath = jsonObject.getString("sharePath");
            try {
                sharePath = AESCoder.decrypt(sharePath, getSalt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The mount-point answer is wrapped by `SecondevUtil.success`, so its result format
            // comes from `SecondevUtil` rather than `buildResult`.
            return SecondevUtil.success(SecondevRobotService.isMountPoint(sharePath));
        } else if ("getEcodeSecFile".equals(action)) {
            String sharePath = jsonObject.getString("sharePath");
            String delFileList = jsonObject.getString("delFileList");
            List<String> list = new ArrayList<>();
            try {
                sharePath = AESCoder.decrypt(sharePath, getSalt());
                // delFileList is optional. When absent, an empty list is passed along with the
                // share path.
                if (StringUtils.isNotEmpty(delFileList)){
                    delFileList = AESCoder.decrypt(delFileList, getSalt());
                    list = JSONObject.parseObject(delFileList, List.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return SecondevUtil.success(new SecondevRobotService().getEcodeSecFileList(sharePath,list));
        } else if ("zipSecDevFile".equals(action)) {
            String sharePath = jsonObject.getString("sharePath");
            try {
                sharePath = AESCoder.decrypt(sharePath, getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }
            return SecondevUtil.success(new SecondevRobotService().zipSecDevFile(sharePath));
        } else if ("zipSecDevFileByList".equals(action)){
            String sharePath = jsonObject.getString("sharePath");
            try {
                sharePath = AESCoder.decrypt(sharePath, getSalt());
            }catch (Exception e){
                e.printStackTrace();
            }
            // Calls the three-argument overload with null for both extra arguments. The other zip
            // branch calls the single-argument form.
            return SecondevUtil.success(new SecondevRobotService().zipSecDevFile(sharePath, null, null));
        } else if ("backDirClean".equals(action)) {
            String serverName = jsonObject.getString("serverName");
            String reserveTime = jsonObject.getString("reserveTime");
            try {
                serverName = AESCoder.decrypt(serverName, getSalt());
                reserveTime = AESCoder.decrypt(reserveTime, getSalt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The decrypted server name and retention value go to the static `dirClean`, whose
            // result is wrapped by `SecondevUtil.success`.
            return SecondevUtil.success(SecondevRobotService.dirClean(serverName,reserveTime));
        } else if ("serviceCompare".equals(action)) {
            String rootPath = jsonObject.getString("rootPath");
            String installPath = jsonObject.getString("installPath");
            String serverName = jsonObject.getString("serverName");
            String suffixList = jsonObject.getString("suffixList");
            try {
                rootPath = AESCoder.decrypt(rootPath, getSalt());
                installPath = AESCoder.decrypt(installPath, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
                suffixList = AESCoder.decrypt(suffixList, getSalt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Compares a service against the root path, limited by the decrypted suffix list.
            // Decrypt failures are only printed.
            return SecondevFileCompareService.serviceCompare(rootPath, installPath, serverName, suffixList);
        } else if ("scanServerLib".equals(action)) {
            String installPath = jsonObject.getString("installPath");
            // The request field is "serverIp" while the local is named ip. Its decrypted value is
            // the second argument to `scanServerLibDir`.
            String ip = jsonObject.getString("serverIp");
            String serverId = jsonObject.getString("serverId");
            String serverName = jsonObject.getString("serverName");
            try {
                installPath = AESCoder.decrypt(installPath, getSalt());
                ip = AESCoder.decrypt(ip, getSalt());
                serverId = AESCoder.decrypt(serverId, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return SecondevFileCompareService.scanServerLibDir(installPath, ip, serverId, serverName);
        }

        if ("closeNacosAuthByMigration".equals(action)) {
            // as the platform does for its own nacos; the platform restarts nacos afterwards
            File appProFile = new File(decrypted(jsonObject, "appProFilePath"));
            if (!appProFile.exists()) {
                // The path comes from the lenient helper. A missing field yields null, and `new
                // File(null)` throws `NullPointerException`, so the field is required.
                return buildResult(0, "nacos application.properties not found: " + appProFile, null);
            }
            // Both nacos auth switches are set to "false" and every other key is kept. The save
            // result decides both the status and the Boolean data.
            Properties properties = PropUtil.getProperties(appProFile);
            properties.setProperty("nacos.core.auth.caching.enabled", "false");
            properties.setProperty("nacos.core.auth.enabled", "false");
            boolean saved = PropUtil.putSafeObjectProperties(appProFile.getAbsolutePath(), new HashMap<>(properties));
            return buildResult(saved ? 1 : 0, saved ? "nacos auth closed" : "nacos auth not closed", saved);
        }
        if ("transferMultilanguageCache".equals(action)) {
            // Both fields go through the lenient helper, so values sent unencrypted are passed to
            // the license service as they are.
            return buildResult(1, "transfer multilanguage cache end",
                    licenseService.transferMultilanguageCache(decrypted(jsonObject, "url"), decrypted(jsonObject, "labelInfo")));
        }
        if ("getTomcatXmlAttribute".equals(action)) {
            String xml = decrypted(jsonObject, "contextXmlPath");
            // The tag is looked up only when the decrypted path is a regular file. A missing file
            // or missing tag both give status 0 naming the path.
            org.dom4j.Element tag = new File(xml).isFile() ? XmlUtils.getTag(xml, decrypted(jsonObject, "tagName"), null, null) : null;
            if (tag == null) {
                return buildResult(0, "tag not found: " + xml, null);
            }
            // The attribute value may be null when the tag lacks that attribute. It is still
            // returned with status 1.
            return buildResult(1, "获取成功", tag.attributeValue(decrypted(jsonObject, "attributeName")));
        }
        if ("triggerTaskStateInit".equals(action)) {
            // the front multi-path tasks are the upgrade plug-in's: handed on to it as sent
            Map<String, Object> result = LoaderRobotClassLoaderContainer.getInstance().executePluginMethod("e-monitor-robot-upgrade", jsonObject);
            // A null from the plugin container is answered with status 0 stating that the plugin
            // is not loaded.
            return result != null ? result : buildResult(0, "e-monitor-robot-upgrade is not loaded", null);
        }

        // Reached by any action no branch returned for, including branches above that caught an
        // exception without returning.
        return buildResult(0, "The Action : " + action + " is not supported", null);
    }

    /** The parameter decrypted with the robot salt, or as sent when it is not encrypted. */
    private static String decrypted(JSONObject jsonObject, String key) {
        // Returns null for a missing key without calling the decoder.
        String value = jsonObject.getString(key);
        try {
            return value == null ? null : AESCoder.decrypt(value, getSalt());
        } catch (Exception e) {
            // Any decrypt failure returns the field as sent. Branches using this helper therefore
            // accept plain values, unlike the branches above, which answer status 0 on a failed
            // decrypt.
            return value;
        }
    }

    /**
     * Builds a fresh `HashMap` per call with keys status, msg and data. In this class status is 1
     * or 0, and msg and data may be null.
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
