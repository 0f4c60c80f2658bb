package weaver.monitor.robot.server.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

public class LinuxOP {

    private static final Logger logger = LogManager.getLogger(LinuxOP.class);

    /**
     * Deletes .jar and .war files directly inside destDir, not in subdirectories. True means the
     * loop finished, not that every delete succeeded; a path that is not a directory ends in the
     * catch and returns false.
     */
    public static boolean deleteJarWar(String destDir){
        boolean success = false;
        try {
            File file = new File(destDir);
            if (!file.exists()) {
                logger.warn("文件不存在！目录：{}", destDir);
                return false;

            }
            File[] itemFiles = file.listFiles();

            for (File itemFile : itemFiles) {
                if (itemFile.isFile() && (itemFile.getName().endsWith(".war") || itemFile.getName().endsWith(".jar") )) {
                    itemFile.delete();
                }
            }
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at deleteJarWar of LinuxOP, cause: ", e);
        }
        return success;
    }

    public static Long getMachineFreeMem(){
        SystemInfo systemInfo = new SystemInfo();
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        // Whole MiB, rounded down; 3,221,225,472 bytes gives 3072.
        return memory.getAvailable() / 1048576;
    }

}
