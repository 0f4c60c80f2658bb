/*
 * Builds the upgrade tool's directory layout: static fields chain paths under the robot's resin
 * home, each ending in a separator, and the per-server methods look up the server's UpProcess in
 * UpProcessManager.upProcessMap to derive paths from its UpServerInfo. A server id with no
 * registered UpProcess makes those methods throw NullPointerException. A single eagerly created
 * instance is exposed through getInstance.
 */
package weaver.monitor.robot.util;

import java.io.File;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.upgrade.microup.UpProcessManager;

public class GCONSTUClient {

    public static UpServerInfoManager upServerInfoManager = new UpServerInfoManager(); // 要升级的服务器的信息

    /**
     * Computed once at class load from HelperRobot; every other path field is concatenated from
     * this value, so they don't follow later changes to it.
     */
    public static String monitorRootPath = UpFileUtil.formatPath(HelperRobot.getInstance().getRobotResinHome()
            + File.separator);
    public static String versionupgradePath = monitorRootPath + "versionupgrade" + File.separatorChar; // 所有要升级的服务器的版本升级相关目录
    public static String uploadPackagePath = versionupgradePath + "uploadpackage" + File.separator; // 存放上传的升级包
    public static final String bakRecordPath = versionupgradePath + "bakRecord" + File.separator; // 存放每次升级备份包的记录
    public static String historyPackagePath = versionupgradePath + "historypackage" + File.separator; // 历史的升级包记录
    public static String upgradeCenterPath = monitorRootPath + "app" + File.separator + "upgradeCenter"
                    + File.separator; // 服务器版本升级相关目录
    public static String sqlExecuteRootPath = upgradeCenterPath + "sqlexecute" + File.separator;
    // 存储历史需要执行的sql脚本的json文件
    public static final String versionInfoHisPath = upgradeCenterPath
            + "sqlexecute/public/versionInfoHis/";


    private GCONSTUClient() {

    }

    private static GCONSTUClient GCONSTUClient_ins = new GCONSTUClient();

    public static GCONSTUClient getInstance() {
        return GCONSTUClient_ins;
    }


    /**
     * 获取解压后的文件夹路径
     * @param serverId
     * @return
     */
    public static String getUnzipTempPath(String serverId) {
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverId);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();

        // An e10-front server keeps its unzip area beside the install directory instead of inside
        // it: install path /opt/x/front gives /opt/x/versionupgrade/unziptemp/ before formatting.
        if("e10-front".equalsIgnoreCase(serverInfo.getServerName())){
            return UpFileUtil.formatPath(UpFileUtil.getParentPath(serverInfo.getInstallPath()) + File.separator
                    + "versionupgrade" + File.separator + "unziptemp" + File.separator); // 解压路径

        }else {
            return UpFileUtil.formatPath(serverInfo.getInstallPath() + File.separator
                    + "versionupgrade" + File.separator + "unziptemp" + File.separator); // 解压路径
        }

    }

    public static String getBakupTempPath(String serverid) {
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverid);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        // There is no e10-front case here, so the backup area always sits inside the install path.
        return UpFileUtil.formatLinuxPath(serverInfo.getInstallPath())
                + File.separator + "versionupgrade" + File.separator + "bakuptemp" + File.separator; // 备份临时路径
    }

    /**
     * 获取升级的项目根路径
     * @return
     */
    public static String getRootDir(String serverid) {
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverid);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        // Uses the server's configured root directory, not its install path.
        return UpFileUtil.formatLinuxPath(serverInfo.getRootDir()
                + File.separator);
    }

}
