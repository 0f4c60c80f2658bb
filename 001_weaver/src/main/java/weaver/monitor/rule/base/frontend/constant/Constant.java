/*
 * Shared names for the front-end upgrade: the JSON files that record package and module versions,
 * the per-module asset manifest, two regexes for versions carried in a query parameter or a file
 * name, the list of common modules, and the .frontUpgrade folder with its deleteFiles and
 * packetVersionFiles subfolders.
 */
package weaver.monitor.rule.base.frontend.constant;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * pathVersionRegex captures the eight letters or digits between an underscore and a dot, e.g.
 * ab12cd34 in main_ab12cd34.js; paramVersionRegex captures everything after v=.
 */
public class Constant {
    /**
     * 组包版本记录json文件
     */
    public static final String PACKET_VERSION = "packetversion.json";
    /**
     * 模块版本记录json文件
     */
    public static final String MODULE_VERSION = "moduleversion.json";
    /**
     * 模块升级资源文件
     */
    public static final String ASSET_MAINFEST = "asset-manifest.json";
    /**
     * 资源路径带参版本号正则表达式
     */
    public static final String paramVersionRegex = "v=(.+)";
    /**
     * 资源带路径版本号正则表达式
     */
    public static final String pathVersionRegex = "_([a-zA-Z0-9]{8})\\.";
    /**
     * 公共模块
     */
    public static final List<String> commonModules = Arrays.asList("utils", "vendor", "passport", "ecodesdk", "ui");
    /**
     * 升级目录.frontUpgrade
     */
    public static final String upgradeFolder = ".frontUpgrade";
    /**
     * 删除文件记录 .frontUpgrade/deleteFiles
     */
    public static final String deleteFileFolder = upgradeFolder + File.separator + "deleteFiles";
    /**
     * 升级包版本记录文件夹 .frontUpgrade/packetVersionFiles
     */
    public static final String packetVersionFiles = upgradeFolder + File.separator + "packetVersionFiles";
}
