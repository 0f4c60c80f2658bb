package weaver.monitor.config;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Locations of the migration script kits: the zip and its unpacked folder on this server
 * (e-monitor/script/migration) and the folder the kit is sent to on an agent machine.
 */
public class MigrationConfig {

    public static final String e10migrateZip = "e10migrate.zip";

    public static final String e10SimpleMigrateZip = "e10simplemigrate.zip";

    private static final String LOCAL_MIGRATION_DIR = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "script"
            + File.separator + "migration";

    public static final String SERVER_MIGRATION_LOCAL_ZIP_PATH = LOCAL_MIGRATION_DIR + File.separator + e10migrateZip;

    public static final String SERVER_MIGRATION_LOCAL_SCRIPT_PATH = LOCAL_MIGRATION_DIR + File.separator + "e10migrate";

    public static final String SERVER_SIMP_MIGRATION_LOCAL_ZIP_PATH = LOCAL_MIGRATION_DIR + File.separator + e10SimpleMigrateZip;

    public static final String SERVER_SIMP_MIGRATION_LOCAL_SCRIPT_PATH = LOCAL_MIGRATION_DIR + File.separator + "e10simplemigrate";

    /** Folder of the kit on the agent; the robot reads destscript/install.conf there. */
    public static final String SERVER_MIGRATION_REMOTE_PATH = "/usr/e-monitor-robot/script/migration";

    public static final String SERVER_SIMP_MIGRATION_REMOTE_PATH = "/usr/e-monitor-robot/script/simplemigration";

    /**
     * Unpacks a script kit into the folder named after it (e10migrate.zip gives e10migrate) and makes
     * its scripts executable.
     */
    public void microScript(File zipFile) {
        File parent = zipFile.getAbsoluteFile().getParentFile();
        String name = zipFile.getName().replaceAll("\\.zip$", "");
        File target = new File(parent, name);
        // a kit whose entries already start with its own folder is unpacked beside the zip
        ZipUtils.unpack(zipFile, ZipUtils.containsEntry(zipFile, name + "/") ? parent : target);
        setExecutable(target);
    }

    private static void setExecutable(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    setExecutable(child);
                }
            }
        } else if (file.getName().endsWith(".sh")) {
            file.setExecutable(true, false);
        }
    }
}
