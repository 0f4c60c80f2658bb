package weaver.monitor.robot.server.action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;

public final class FilePermissionHelper {

    private static String robotUser = null;
    private static Logger logger = LogManager.getLogger(FilePermissionHelper.class.getName());

    /**
     * Returns null on any failure, such as a missing path or an unsupported file system.
     */
    public static String getOwnerForPath(String path) {
        try {
            Path filePath = Paths.get(path);
            UserPrincipal owner = Files.getOwner(filePath);
            return owner.getName();
        } catch (Exception e) {
            logger.error("查询目录所有者异常", e);
            return null;
        }
    }

    /**
     * Caches the user that owns this JVM process. Concurrent first calls may each query OSHI, and
     * all store the same user.
     */
    public static String getOwner() {
        if (robotUser != null) {
            return robotUser;
        }
        SystemInfo systemInfo = new SystemInfo();
        robotUser = systemInfo.getOperatingSystem().getProcess(systemInfo.getOperatingSystem().getProcessId())
                .getUser();
        return robotUser;
    }

    private FilePermissionHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
