package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Rewrites the Nacos property files unpacked under ZipFolderService.MIGRATION_DIR/<migrationUUid>
 * so that Redis, IM and MongoDB settings fit the target environment.
 */
public class StartMigrationService {

    /**
     * Must be assigned by the caller before handlerRedisConfig runs, because progress and error
     * messages go through it on every path.
     */
    public MigrationWsUtil wsUtil = null;

    /**
     * 处理Redis配置
     */
    public boolean handlerRedisConfig(String migrationUUid) throws IOException {
        // Only "0" or "1" is assigned here. A comma in the Redis URL means several nodes, which is
        // treated as sentinel.
        String installType = "0"; //0主从  1哨兵  2集群
        String redisUrl = getUrlForCluster("redis");
        SystemMigrationLogger.info("handlerRedisConfig--->redisUrl:" + redisUrl);
        if (redisUrl.contains(",")) {
            installType = "1";
        }
        // The Elasticsearch, backServerApplication and weaver.properties steps are each caught on
        // their own, so a failure in one is logged and the Redis handling still runs.
        try {
            hadleEsearchNeedModify(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理elasticsearch配置文件失败");
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系李明处理", 0);
        }
        try {
            handlerBackServerApplication();
        } catch (Exception e) {
            SystemMigrationLogger.info("处理backServerApplication配置文件失败");
            e.printStackTrace();
        }
        try {
            handlerWeaverProperties(migrationUUid);
        } catch (Exception e) {
            SystemMigrationLogger.info("处理weaver.im.driver.url和spring.rabbitmq.host配置问题");
            e.printStackTrace();
        }
        String cachePath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-cache.properties";
        File cacheFile = new File(cachePath);
        if (cacheFile.exists() && cacheFile.isFile()) {
            SystemMigrationLogger.info("开始处理weaver-cache.properties文件");
            // The cache file keeps only ${env...} placeholders. The real values go into
            // weaver-env.properties below, so both files must be written and copied together.
            Properties cachePro = PropUtil.getProperties(cacheFile);
            cachePro.setProperty("weaver.cache.layering-cache.redis.deploy", "${env.weaver.cache.layering-cache.redis.deploy}");
            cachePro.setProperty("weaver.standalone.redis.addr", "${env.weaver.standalone.redis.addr}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.cluster", "${env.weaver.cache.layering-cache.redis.cluster}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.database", "${env.weaver.cache.layering-cache.redis.database}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.host", "${env.weaver.cache.layering-cache.redis.host}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.port", "${env.weaver.cache.layering-cache.redis.port}");
            cachePro.setProperty("weaver.cache.layering-cache.redis.password", "${env.weaver.cache.layering-cache.redis.password}");
            if ("1".equals(installType)) {
                cachePro.setProperty("weaver.cache.redis.sentinel.nodes", "${env.weaver.cache.redis.sentinel.nodes}");
                cachePro.setProperty("weaver.cache.redis.sentinel.master", "${env.weaver.cache.redis.sentinel.master}");
            }
            SystemMigrationLogger.info("installType:===" + installType);
            // In master-slave mode any leftover sentinel keys are removed from both the loaded
            // properties and the file on disk.
            if ("0".equals(installType)) {
                if (cachePro.containsKey("weaver.cache.redis.sentinel.nodes")) {
                    cachePro.remove("weaver.cache.redis.sentinel.nodes");
                    PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.nodes");
                }
                if (cachePro.containsKey("weaver.cache.redis.sentinel.master")) {
                    cachePro.remove("weaver.cache.redis.sentinel.master");
                    PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.master");
                }
            }
            PropUtil.putSafeObjectProperties(cacheFile.getAbsolutePath(), new HashMap<>(cachePro));

            SystemMigrationLogger.info("weaver-cache.properties文件处理完成,开始处理weaver-env.properties文件");
            wsUtil.sendWsMessage("weaver-cache.properties文件中Redis信息处理完成", 0);
            String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
            File envFile = new File(envPath);
            // An empty env file is created when none exists, so loading it below starts from no
            // keys.
            if (!envFile.exists() || !envFile.isFile()) {
                envFile.createNewFile();
            }
            Properties envPro = PropUtil.getProperties(envFile);

            String redisPassword = getRedistPassword();
            SystemMigrationLogger.info("redisUrl:" + redisUrl);
            // Only a mask is logged, so the Redis password never reaches the log.
            SystemMigrationLogger.info("redisPassword:" + (redisPassword == null || redisPassword.isEmpty() ? "" : "******"));
            SystemMigrationLogger.info("env.weaver.cache.layering-cache.redis.cluster的值修改为" + redisUrl);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.cluster", redisUrl);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.database", "0");

            // Ports are stripped from every node. "h1:6379,h2:6380" first builds ",h1,h2", and
            // replaceFirst drops the leading comma to give "h1,h2". A single "h1:6379" gives "h1".
            String redisHost = "";
            if (redisUrl.contains(",")) {
                String[] redisUrls = redisUrl.split(",");
                for (String url : redisUrls) {
                    redisHost = redisHost + "," + url.split(":")[0];
                }
                redisHost = redisHost.replaceFirst(",", "");
            } else {
                redisHost = redisUrl.split(":")[0];
            }
            SystemMigrationLogger.info("redisHost:" + redisHost);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.host", redisHost);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.port", getRedisPort());
            envPro.setProperty("env.weaver.cache.layering-cache.redis.password", redisPassword);

            if ("1".equals(installType)) {
                // The sentinel master name is fixed as "mymaster". The IM settings below use the
                // same literal, so the two must change together.
                envPro.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
                //如果是哨兵 需要设置env.weaver.cache.redis.sentinel.nodes的值
                envPro.setProperty("env.weaver.cache.redis.sentinel.nodes", redisUrl);
                envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "sentinel");
            }

            if ("0".equals(installType)) {
                //如果是主从 需要设置env.weaver.standalone.redis.addr的值
                envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "standalone");
                envPro.setProperty("env.weaver.standalone.redis.addr", redisUrl);
                if (envPro.containsKey("env.weaver.cache.redis.sentinel.nodes")) {
                    envPro.remove("env.weaver.cache.redis.sentinel.nodes");
                    PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.nodes");
                    SystemMigrationLogger.info("删除了env.weaver.cache.redis.sentinel.nodes");
                }

                if (envPro.containsKey("env.weaver.cache.redis.sentinel.master")) {
                    PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.master");
                    envPro.remove("env.weaver.cache.redis.sentinel.master");
                }
            }

            if ("2".equals(installType)) {
                envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "cluster");
            }
            PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));

            SystemMigrationLogger.info("weaver-env.properties文件处理完成,开始处理weaver-im文件");
            wsUtil.sendWsMessage("weaver-env.properties文件中Redis信息处理完成", 0);

            String imPath = "";
            // This runs after the env file has been written because it re-reads the file from
            // disk. If it ran earlier, the write above would overwrite its MongoDB changes.
            handlerLessIMForMongoConfig(envFile.getAbsolutePath(), migrationUUid);
            String imDirPath;
            // In standalone mode the IM settings live in a separate nacosData_weaver-im directory,
            // and in microservice mode they live in nacosData.
            if (NacosService.isStandAlone()) {
                imDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im";
                // With no IM directory, IM handling is skipped. The secondev-service directory
                // still gets copies of the finished env and cache files before the method returns.
                if (!new File(imDirPath).exists()) {
                    SystemMigrationLogger.info("没有" + imDirPath + "目录，不需要进行IM相关配置处理");
                    String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
                    if (new File(secondEnvPath).exists()) {
                        String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                        boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                        String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                        boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                        SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                        SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                    }
                    return true;
                }
                imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-im.properties";
                File imFile = new File(imPath);
                // The IM directory exists without weaver-im.properties, so the user is warned and
                // the method returns true without touching IM settings.
                if (!imFile.exists() || !imFile.isFile()) {
                    SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                    wsUtil.sendWsMessage("存在" + imDirPath + "目录，但没有weaver-im.properties文件，请联系李明检查", 0);
                    return true;
                }
            } else {
                imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
                File imFile = new File(imPath);
                if (!imFile.exists() || !imFile.isFile()) {
                    SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                    return true;
                }
            }

            SystemMigrationLogger.info("开始处理weaver-im.properties文件");
            Properties imPro = PropUtil.getProperties(new File(imPath));
            // IM Redis type is "1" for master-slave and "0" for sentinel or cluster. Only sentinel
            // sets senmaster, so master-slave drops the state senmaster key.
            if ("0".equals(installType)) {
                imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.standalone.redis.addr}");
                imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.dbproxy.redis.type", "1");
                imPro.setProperty("weaver.state.redis.addr", "${env.weaver.standalone.redis.addr}");
                imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.state.redis.type", "1");
                if (imPro.containsKey("weaver.state.redis.senmaster")) {
                    PropUtil.remove(imPath, "weaver.state.redis.senmaster");
                    imPro.remove("weaver.state.redis.senmaster");
                }
            }
            if ("1".equals(installType)) {
                imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.redis.sentinel.nodes}");
                imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.dbproxy.redis.type", "0");
                imPro.setProperty("weaver.dbproxy.redis.senmaster", "mymaster");
                imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.redis.sentinel.nodes}");
                imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.state.redis.type", "0");
                imPro.setProperty("weaver.state.redis.senmaster", "mymaster");
            }
            if ("2".equals(installType)) {
                imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.layering-cache.redis.cluster}");
                imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.dbproxy.redis.type", "0");
                imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.layering-cache.redis.cluster}");
                imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
                imPro.setProperty("weaver.state.redis.type", "0");
            }
            SystemMigrationLogger.info("weaver-im.properties文件处理完成,开始拷贝env和cache以及weaver-im文件到对应目录");

            PropUtil.putSafeObjectProperties(imPath, new HashMap<>(imPro));

            wsUtil.sendWsMessage("weaver-im.properties文件中Redis信息处理完成", 0);
            // As with the env file, the MongoDB pass must come after the IM file is written, since
            // it reads its input back from disk.
            handlerLessIMForMongoConfig(imPath, migrationUUid);

            // The edited IM file is copied back into nacosData. Services that have their own
            // directory, secondev-service and weaver-im, get copies of the final env and cache
            // files.
            if (NacosService.isStandAlone()) {
                String imDestPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
                // This guard prevents copying a file onto itself.
                if (!imPath.equals(imDestPath)) {
                    boolean transferFlag = FileUtil.copyFileUsingFileChannels(imPath, imDestPath);
                    SystemMigrationLogger.info("复制weaver-im.properties文件到" + imDestPath + "目录成功:" + transferFlag);
                    // Only a failed IM copy is reported to the user. Failed env or cache copies
                    // are only logged.
                    if (!transferFlag) {
                        wsUtil.sendWsMessage("复制weaver-im.properties文件到" + imDestPath + "目录失败，请联系李明处理", 0);
                    }
                }
                String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
                if (new File(secondEnvPath).exists()) {
                    String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                    boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                    String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                    boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                    SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                    SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                }

                String imDestDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im";
                if (new File(imDestDirPath).exists()) {
                    String destEnvPath = imDestDirPath + File.separator + "weaver-env.properties";
                    boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                    String destCachePath = imDestDirPath + File.separator + "weaver-cache.properties";
                    boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                    SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                    SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                }
                SystemMigrationLogger.info("处理E10单体环境Redishe配置完成");
                wsUtil.sendWsMessage("elasticsearch和Redis配置处理完成,正在推送到各个节点服务上请等待...", 0);
            } else {
                SystemMigrationLogger.info("微服务环境Redis配置处理完成");
                wsUtil.sendWsMessage("elasticsearch和Redis配置处理完成,正在推送到nacos上请等待...", 0);
            }
            return true;
        } else {
            wsUtil.sendWsMessage("找不到" + cachePath + "文件，请联系李明处理", 0);
        }
        return false;
    }

    /**
     * Sets MongoDB host and address keys in the given file to a local endpoint. It always returns
     * true, and errors are only logged.
     */
    public boolean handlerLessIMForMongoConfig(String fileAbsPath, String migrationUUid) {
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "uuidFileWindowsToLinux.txt";
        // This runs only when the marker path exists and is not a regular file, and the
        // environment is standalone.
        if (new File(windowsToLinuxFile).exists() && !new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()) { //说明是windows迁移linux环境
            try {
                // 先获取windows节点中是否存在im服务，如果存在则不需要进行此配置处理
                List<ServerInfo> infoList = ServerInfoManager.getInstance(
                        ActionType.OTHER).getServerInfosByServerName("weaver-im");
                // If any node reports a weaver-im service, the MongoDB settings are left as they
                // are.
                if (null != infoList && infoList.size() > 0) {
                    SystemMigrationLogger.info("存在IM服务，不需要进行mongodb配置处理");
                    return true;
                }
                Properties fileProp = PropUtil.getProperties(new File(fileAbsPath));
                Set<String> keySet = fileProp.stringPropertyNames();
                for (String key : keySet) {
                    // Only keys containing "mongodb." together with "host" or "addrs" are changed.
                    // A key that matches both tests is set twice to the same value.
                    if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("host")) {
                        SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                        fileProp.setProperty(key, "127.0.0.1:20500");
                    }
                    if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("addrs")) {
                        SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                        fileProp.setProperty(key, "127.0.0.1:20500");
                    }
                }
                PropUtil.putSafeObjectProperties(fileAbsPath, new HashMap<>(fileProp));
                SystemMigrationLogger.info("windwos迁移Linux，并且不存在IM的情况，进行mongodb配置处理完成：" + fileAbsPath);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("handlerLessIMForMongoConfig处理异常，请联系管理员:" + e.toString());
            }
            return true;
        } else {
            SystemMigrationLogger.info("非windows迁移linux环境，不进行IM的mongdob配置检测处理");
            return true;
        }
    }

}
