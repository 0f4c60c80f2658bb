/*
 * Walks every server record held by the ServerInfoManager singleton and acts only on nginx
 * entries, returning at once on Windows. Nothing is truncated or removed, so each run zips the
 * whole current log again. An IOException on one server ends the loop and reaches the caller.
 */
package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;

/**
 * Archives the access log of each nginx (server type "around_server", name "nginx") known to this
 * robot: <serverDir>/logs/access.log is zipped into
 * <serverDir>/logs/nginx-access-log-<yyyyMMddHHmmss>.zip. The log itself is left in place.
 */
public class NginxLogArchiver {

    private static Logger logger = LogManager.getLogger(NginxLogArchiver.class.getName());

    public static void archiveNginxLog() throws IOException {
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos();
        for (ServerInfo serverInfo : serverInfos) {
            if ("around_server".equals(serverInfo.getServertype()) && "nginx".equals(serverInfo.getServerName())) {
                File logFile = new File(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "access.log");
                // Missing, non-regular or zero-length logs are skipped, so no empty archive is
                // written.
                if (!logFile.isFile() || logFile.length() == 0) {
                    continue;
                }
                String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                File zipFile = new File(logFile.getParentFile(), "nginx-access-log-" + stamp + ".zip");
                // Closing the stream, done here by try-with-resources, writes the zip's central
                // directory, and the archive cannot be read without it.
                try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
                    zos.putNextEntry(new ZipEntry("access-" + stamp + ".log"));
                    // The log is streamed into the open entry rather than read into memory.
                    Files.copy(logFile.toPath(), zos);
                    zos.closeEntry();
                }
                logger.info("nginx access log archived to {}", zipFile.getAbsolutePath());
            }
        }
    }
}
