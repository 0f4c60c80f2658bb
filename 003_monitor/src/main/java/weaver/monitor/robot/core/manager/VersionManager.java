package weaver.monitor.robot.core.manager;

import java.io.File;
import java.util.Properties;

import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * 版本号管理类(单例)
 *
 */
public class VersionManager {

    /**
     * 单例对象
     */
    private static class VersionManagerHolder {
        private static final VersionManager VERSION_MANAGER = new VersionManager();
    }

    /**
     * 实例对象
     * @return VersionManager
     */
    public static VersionManager getInstance() {
        return VersionManagerHolder.VERSION_MANAGER;
    }
    /**
     * monitorVersion.properties 对象
     */
    public static Properties monitorVersion = null;
    /**
     * monitorPatchVersion.properties 对象
     */
    public static Properties monitorPatchVersion = null;
    /**
     * monitorPatchVersion.properties file
     */
    public static File monitorPatchVersionProp = null;
    /**
     * monitorVersion.properties file
     */
    public static File monitorVersionProp = null;
    /**
     * monitorVersion.properties名称
     */
    public static final String MONITOR_VERSION_FIlE_NAME = "monitorVersion.properties";
    /**
     * monitorPatchVersion.properties 名称
     */
    public static final String MONITOR_PATCH_VERSION_FIlE_NAME = "monitorPatchVersion.properties";
    /**
     * properties的版本号key
     */
    public static final String MONITOR_VERSION_VERSION = "version";
    /**
     * properties的更新时间key
     */
    public static final String MONITOR_VERSION_UPDATE_TIME = "updateTime";
    /**
     * properties的补丁版本号key
     */
    public static final String MONITOR_PATCH_VERSION = "patchVersion";

    /**
     * 初始化properties
     */
    static {
        // Runs at class load; if reading fails the exception is printed and the Properties fields
        // stay null.
        try {
            getProp();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新读取版本号和补丁版本号的properties文件
     */
    private static void getProp() {
        // Reads both files fresh each time; a failure part way leaves the version already reloaded
        // and the patch version as it was.
        try {
            monitorVersionProp = new File(RuntimeUtil.getAppConfPath() + File.separator + MONITOR_VERSION_FIlE_NAME);

            monitorVersion = PropUtil.getProperties(monitorVersionProp);

            monitorPatchVersionProp = new File(RuntimeUtil.getAppConfPath() + File.separator + MONITOR_PATCH_VERSION_FIlE_NAME);

            monitorPatchVersion = PropUtil.getProperties(monitorPatchVersionProp);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read version properties", e);
        }
    }

    /***
     * 获取当前版本号
     * @return String
     */
    public String getVersionNow() {
        // Re-reads the file on every call, so edits on disk show without a restart; needs at least
        // one successful read, since the field is null until then.
        getProp();
        return monitorVersion.getProperty(MONITOR_VERSION_VERSION);
    }

    /***
     * 获取当前补丁版本号
     * @return String
     */
    public String getPatchVersion() {
        getProp();
        return monitorPatchVersion.getProperty(MONITOR_PATCH_VERSION);
    }

    /**
     * 版本号写入文件即实现版本更新
     * @param upVersion String 版本号
     * @param updateTime String 更新时间
     */
    public void setMonitorVersion(String upVersion, String updateTime) {
        try {

            // Two separate writes; if the second fails, the new version is kept without its update
            // time, and the error is thrown to the caller.
            PropUtil.writeProperties(monitorVersionProp.getAbsolutePath(), MONITOR_VERSION_VERSION, upVersion);

            PropUtil.writeProperties(monitorVersionProp.getAbsolutePath(), MONITOR_VERSION_UPDATE_TIME, updateTime);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to write version properties", e);
        }
    }
    
}
