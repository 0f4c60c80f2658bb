/*
 * Finds the one server registered under the name "E10", copies its weaver/config directory into a
 * backup folder named by date and time under the web app root, then rewrites every .properties
 * file beneath that directory, replacing each literal occurrence of one string with another. The
 * service is a singleton reached through getInstance and keeps no mutable state between calls.
 */
package weaver.monitor.rule.common.ui.services.serverOperation;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 服务器配置修改
 */
public class ServerConfigModifyService {

    protected static final Logger logger = Logger.getLogger(ServerConfigModifyService.class);

    private ServerConfigModifyService() {
    }

    /**
     * The JVM initialises this holder only on the first getInstance call, so the single instance
     * is created lazily and once, without explicit locking.
     */
    private static class ServerConfigModifyServiceHolder {
        private final static ServerConfigModifyService HOLDER = new ServerConfigModifyService();
    }

    public static ServerConfigModifyService getInstance() {
        return ServerConfigModifyServiceHolder.HOLDER;
    }

    //批量替换单体服务下properties配置文件中的字符
    public boolean batchReplaceSimpleServerAndMachineConfig(String oldChar, String newChar) {
        List<ServerInfo> e10ServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        // Zero or several matching servers both return false before any file is touched; the new
        // RuntimeException only supplies a stack trace to the log.
        if (e10ServerInfos.size() == 0) {
            logger.error("批量替换单体服务配置错误，未找到单体服务", new RuntimeException());
            return false;
        }
        if (e10ServerInfos.size() > 1) {
            logger.error("批量替换单体服务配置错误，非单机", new RuntimeException());
            return false;
        }
        ServerInfo serverInfo = e10ServerInfos.get(0);
        String date = DateUtil.format(new Date(), DateTimeFormatter.ISO_LOCAL_DATE);
        // Colons are replaced so the time can be used as a directory name, e.g. 14:05:09 becomes
        // 14-05-09; the date and time folders together keep each backup separate.
        String time = DateUtil.format(new Date(), DateTimeFormatter.ISO_LOCAL_TIME).replace(":", "-");
        File configDir = new File(serverInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/weaver/config");
        // The whole config directory is backed up before any edit, so the originals can be
        // restored if the replacement goes wrong.
        File configBakDir = new File(RuntimeUtil.getWebAppRootPath(), "/serverConfigOp/" + date + "/" + time);
        //备份老配置
        FileUtil.copy(configDir, configBakDir, true);
        // loopFiles descends into subdirectories; only files ending in .properties are rewritten,
        // although the backup holds everything.
        List<File> configFiles = FileUtil.loopFiles(configDir, config -> config.getName().endsWith(".properties"));
        logger.info("开始修改配置文件，oldChar:{},newChar:{},configDir:{}", new Object[]{oldChar, newChar, configDir});
        for (File configFile : configFiles) {
            logger.info("配置文件{}开始修改", new Object[]{configFile.getAbsolutePath()});
            List<String> srcLines = FileUtil.readLines(configFile, "utf-8");
            // String.replace matches literally, not as a regex, and replaces every occurrence on
            // the line; writeLines then overwrites the file in UTF-8.
            List<String> targetLines = srcLines.stream().map(src -> src.replace(oldChar, newChar)).collect(Collectors.toList());
            FileUtil.writeLines(targetLines, configFile, "utf-8");
            logger.info("配置文件{}修改完成", new Object[]{configFile.getAbsolutePath()});
        }
        // Returns true even when no .properties file was found.
        return true;
    }


}
