/*
 * Shared file names, version patterns and folder locations for the front-end upgrade; folder paths
 * are relative and joined with the platform separator.
 */
package weaver.monitor.robot.upgrade.frontend.constant;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Constant {

    public static final String PACKET_VERSION = "packetversion.json";
    public static final String MODULE_VERSION = "moduleversion.json";
    public static final String ASSET_MAINFEST = "asset-manifest.json";

    /**
     * 路径中的参数版本号正则
     */
    public static final String paramVersionRegex = "v=(.+)";

    /**
     * react文件路径中的版本号正则
     */
    public static final String pathVersionRegex = "_([a-zA-Z0-9]{8})\\.";

    /**
     * 公共模块
     */
    public static final List<String> commonModules = Arrays.asList("utils","vendor","passport","ecodesdk","ui");

    /**
     * 前端升级相关文件夹
     */
    public static final String upgradeFolder = ".frontUpgrade";
    /**
     * 前端删除文件集合目录
     */
    public static final String deleteFileFolder = upgradeFolder + File.separator + "deleteFiles";

    /**
     * 前端包依赖版本文件集合目录
     */
    public static final String packetVersionFiles = upgradeFolder + File.separator + "packetVersionFiles";
}
