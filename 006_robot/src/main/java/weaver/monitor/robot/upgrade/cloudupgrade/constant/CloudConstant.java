/*
 * Works out the directory paths used by cloud version upgrades. Loading the class creates the
 * eager singleton, and its static block calls initParam, which fills the shared static path fields
 * from the robot's Resin home given by HelperRobot. The two static methods instead build
 * per-server temp paths from the install path of the first ServerInfo returned for a server ID.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.constant;

import java.io.File;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.robot.util.UpFileUtil;

public class CloudConstant {

    HelperRobot runtimeUtil = HelperRobot.getInstance();

    public static String appRootPath;//应用根目录

    public static String monitorRootPath;
    public static String upgradeRootPath;
    public static String uploadPackagePath;
    public static String historyPackagePath;

    /**
     * 定义Java自饿汉式单例模式
     */
    private static CloudConstant CloudConstant_ins = new CloudConstant();

    static{
        try {
            // If initParam throws, the stack trace is printed and any path field not yet assigned
            // stays null.
            CloudConstant_ins.initParam();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static CloudConstant getInstance() {
        return CloudConstant_ins;
    }

    public void initParam(){

        appRootPath = runtimeUtil.getRobotResinHome() + "app" + File.separatorChar;

        monitorRootPath = runtimeUtil.getRobotResinHome();
        // If getRobotResinHome returns "/opt/resin/" on Linux, the result is
        // "/opt/resin/cloudversionupgrade/".
        upgradeRootPath = monitorRootPath + "cloudversionupgrade" + File.separatorChar;
        uploadPackagePath = monitorRootPath + File.separatorChar
                + "cloudversionupgrade" + File.separatorChar + "uploadpackage" + File.separator;
        historyPackagePath = monitorRootPath + File.separatorChar
                + "cloudversionupgrade" + File.separatorChar + "historypackage" + File.separator;
    }

    /**
     * 根据服务器ID获取临时备份目录
     * @param serverid 服务器ID
     * @return 临时备份目录
     */
    public static String getBakupTempPath(String serverid) {
        // Nothing is caught here, so an ID with no matching server makes get(0) throw to the
        // caller.
        ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(serverid).get(0);
        return UpFileUtil.formatLinuxPath(serverInfo.getInstallPath())
                + File.separator + "cloudversionupgrade" + File.separator +
                "cloudbakuptemp" + File.separator;
    }

    /**
     * 根据服务器ID获取临时解压目录
     * @param serverId 服务器ID
     * @return 临时解压目录，获取失败时返回null
     */
    public static String getUnzipTempPath(String serverId) {
        try {
            ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
            return UpFileUtil.formatPath(serverInfo.getInstallPath()
                    + File.separator + "cloudversionupgrade" + File.separator +
                    "unziptemp" + File.separator);
        } catch (Exception e) {
            // Any exception, including an empty server list, is logged with the ID, and null is
            // returned, so callers must check for null.
            CloudUpgradeLogger.info("--返回文件备份路径信息异常= ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0)-->失败serverId:"+serverId);
            return null;
        }
    }
}
