package weaver.monitor.rule.common.backup;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

/**
 * The settings of the platform's own backup, config/emonitorBackup.properties: the machine that
 * keeps the off-machine copy (backup.other.machine.ip, "auto" to let the platform choose) and
 * whether the off-machine backup is offered at all (backup.other.machine.enable, default true).
 */
public class EmonitorBackupCommon {

    public static final String backupConfig = ConfigPath.CONFIG_PATH + "emonitorBackup.properties";

    /** loaded by getBackupProp; the settings pages update it together with the file */
    public static volatile Properties backupProp;

    public static volatile boolean backupOtherMachineEnable = true;

    /**
     * Reads the settings file again (an empty file is created when there is none).
     */
    public static synchronized Properties getBackupProp() {
        File file = new File(backupConfig);
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("无法创建备份配置文件:" + backupConfig, e);
            }
        }
        Properties prop = PropUtil.getProperties(file);
        backupOtherMachineEnable = !"false".equalsIgnoreCase(prop.getProperty("backup.other.machine.enable"));
        backupProp = prop;
        return prop;
    }
}
