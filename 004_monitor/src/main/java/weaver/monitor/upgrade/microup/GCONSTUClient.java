/*
 * Holds the fixed file-system locations used by the upgrade center client, all derived from the
 * monitor root path, and resolves the per-server unzip folder. The path constants are built once,
 * in declaration order, when the class loads, each appending to a base declared above it, and most
 * end in a separator so further names can be appended directly. getUnzipTempPath looks up the
 * server record and picks the install folder or its parent path based on the server name.
 */
package weaver.monitor.upgrade.microup;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

/**
 * @Description upgradeCenter客户端自用！！！
 **/
public class GCONSTUClient {

    /**
     * Root for every path below; the trailing separator lets later constants append folder names
     * without adding one.
     */
    public static final String emonitorRootPath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);

    public static final String e10_SysVersionPath = emonitorRootPath + "ecology" + File.separator + "install" + File.separator + "ver" + File.separator + "ecology.ver";

    public static final String versionupgradePath = emonitorRootPath + "versionupgrade" + File.separator;//版本升级的根目录
    public static final String uploadPackage_master = versionupgradePath + "uploadpackage" + File.separator;//主控中浏览器上传的升级包文件夹
    public static final String historyPackage_master = versionupgradePath + "historypackage" + File.separator;//主控中用于备份整体升级包文件夹
    public static final String localPackage_master = versionupgradePath + "localpackage" + File.separator;//从共享路径、主控下载路径服务下载到主控上的升级包文件夹
    public static final String unzipVersionTempPath = versionupgradePath + "unzipVersionTempPath" + File.separator;//版本解压
    public static final String jarupgradePackage_master = versionupgradePath + "jarupgradePackage" + File.separator;//独立jar包升级相关文件夹
    public static final String bakRecordPath = versionupgradePath + "bakRecord" + File.separator;//根据备份记录恢复备份关闭时，存放那个备份记录文件

    public static final String upgradeCenterPath = emonitorRootPath + "app" + File.separator + "upgradeCenter" + File.separator; //升级中心的根目录
    public static final String upgradeSettingPath = upgradeCenterPath + "config" + File.separator + "upgradeSetting.properties";
    public static final String upgradeMaintenanceNoticePath = upgradeCenterPath + "config" + File.separator + "upMaintenanceNotice.properties";
    public static final String versionJsonPath = versionupgradePath + "versionJsonPath" + File.separator; // 上传版本包扫描后其升级影响面json的存放目录
    public static final String initsqlRootPath = upgradeCenterPath + "initsql" + File.separator;
    public static final String sqlExecuteRootPath = upgradeCenterPath + "sqlexecute" + File.separator;
    public static final String sysupgradeLogRootPath = upgradeCenterPath + "sysupgradelog" + File.separator;
    /**
     * These three add slash-separated segments as literal text rather than File.separator.
     */
    public static final String allinoneToolsPath = upgradeCenterPath + "sqlexecute/public/allinoneTools/";
    public static final String emonitorPackagePath = upgradeCenterPath + "sqlexecute/public/emonitorPackage/";
    public static final String versionInfoHisPath = upgradeCenterPath + "sqlexecute/public/versionInfoHis/";
    public static final String e10AllinoneToolsLatestPath = upgradeCenterPath + "e10-allinone-tools-latest" + File.separator;
    public static final String e10AllinoneToolsLatestVerPropPath = e10AllinoneToolsLatestPath + "conf" + File.separator + "e10-allinone-tools_version.properties";

    public static final String dockerTemp = versionupgradePath + "dockertemp" + File.separator;//放置公共pkg升级私有化，私有pkg后存放解压文件的文件夹
    public static final String dockerServer = versionupgradePath + "dockerserver" + File.separator+"ecology"+File.separator;//放置主控公共pkg文件的文件夹
    public static final String dockerImage = versionupgradePath + "dockerimage" + File.separator;//放置私有化镜像的文件夹
    public static final String dockerUrl =  versionupgradePath+"dockerurl" + File.separator;//存放私有化文件将要替换的路径
    public static final String dockerSettingPath = upgradeCenterPath +"config"+ File.separator + "dockerSetting.properties";


    /**
     * Unlike the other paths this field is not final, so it can be reassigned while the program
     * runs.
     */
    public static String hotfixUpgradeAfterInstallConfig = upgradeCenterPath +"config"+ File.separator + "hotfixUpgradeAfterInstall.properties";

    public static final String downloadPath = emonitorRootPath + "app" + File.separator + "download" + File.separator;//需要分发到其它服务器下载的资源文件根目录
    public static final String fileChangeLogPath = emonitorRootPath + "app" + File.separator + "log" + File.separator + "filechange" + File.separator;//版本包实际文件变化情况清单（修改、新增、删除）
    public static final String upTablesCsvPath = emonitorRootPath + "app" + File.separator + "log" + File.separator + "upTablesCsv"+ File.separator;//修改的表

    /**
     * Shared by all static lookups in this class.
     */
    private static UpServerInfoManager upServerInfoManager = new UpServerInfoManager();

    private GCONSTUClient() {
    }

    /**
     * Eager single instance behind the private constructor; all members are static, so the
     * instance carries no state of its own.
     */
    private static GCONSTUClient GCONSTUClient_ins = new GCONSTUClient();

    public static GCONSTUClient getInstance() {
        return GCONSTUClient_ins;
    }

    /**
     * 获取客户端解压临时目录的绝对路径
     */
    public static String getUnzipTempPath(String serverId) throws Exception {
        // Uses the first record for the ID; an ID with no records makes get(0) throw
        // IndexOutOfBoundsException to the caller.
        UpServerInfo serverInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
        // The name match ignores case, so E10-FRONT also takes this branch, placing unzip temp
        // under the path UpFileUtil.getParentPath gives for the install folder instead of inside
        // it.
        if ("e10-front".equalsIgnoreCase(serverInfo.getServerName())){
            return UpFileUtil.formatPath(UpFileUtil.getParentPath(serverInfo.getInstallPath()) + File.separator + "versionupgrade" + File.separator + "unziptemp" + File.separator);
        }
        // For an install path of /data/server this formats /data/server/versionupgrade/unziptemp/
        // with its trailing separator.
        return UpFileUtil.formatPath(serverInfo.getInstallPath() + File.separator + "versionupgrade" + File.separator + "unziptemp" + File.separator);
    }
}
