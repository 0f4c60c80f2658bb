/*
 * Holds the monitor's file-system locations, each built by string concatenation from one root
 * directory: config files, upgrade-center folders, docker settings, logs and temporary folders.
 * Most are final constants fixed when the class is initialised. DOCKER_IMAGE_PATH, MOUNT_FILE_PATH
 * and COMMAND_STANDARD_OUTPUT are non-final and depend on settings or the clock at that moment.
 * Static fields initialise in textual order, so each may only rely on constants declared above it,
 * as the static block at the end does with PARAM_PATH.
 */
package weaver.monitor.rule.common.commondetect.constant;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.util.FileUtil;

public class ConfigPath {
  /**
   * Private constructor, since only the static fields are used.
   */
  private ConfigPath() {}

  /**
   * The root gets a trailing separator so every path below can append folder names directly.
   */
  public  static final String EMONITOR_ROOT_PATH = 
      FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);


  /**
   * Base folder for settings files, including the databaseQuery folder read by
   * DatabaseQueryConfigLoader.
   */
  public static final String CONFIG_PATH = 
      EMONITOR_ROOT_PATH + "app" + File.separator + "config" + File.separator;

  public static final String DAILY_TASK_PATH = 
      EMONITOR_ROOT_PATH + "app" + File.separator + "dailyTask" + File.separator;

  public static final String TOOL_PATH = 
      EMONITOR_ROOT_PATH + "app" + File.separator + "tools" + File.separator;

  public static final String COMMON_DET_CONFIG = CONFIG_PATH + "commonDet.properties";

  public  static final String VERSIONUPGRADE_PATH = 
      EMONITOR_ROOT_PATH + "versionupgrade" + File.separator;

  /**
   * 升级中心路径
   */
  public static final String UPGRADE_CENTER_PATH = 
      EMONITOR_ROOT_PATH + "app" + File.separator + "upgradeCenter" + File.separator;
  /**
   * jdk中jar命令路径
   */
  public static final String JDK_JAR_PATH = 
      EMONITOR_ROOT_PATH + "jdk" + File.separator + "bin" + File.separator + "jar";


  public  static final String HISTORY_CONFIG_PATH = 
      UPGRADE_CENTER_PATH + "sqlexecute" + File.separator
      + "public" + File.separator + "configed" + File.separator;

  public static final String UPGRADE_SETTING = 
      UPGRADE_CENTER_PATH + File.separator + "config" + File.separator + "upgradeSetting.properties" + File.separator;

  public static final String DOCKER_CONFIG_PATH = 
      UPGRADE_CENTER_PATH + "config" + File.separator + "dockerConfig.setting";

  public  static final String DOCKER_FILE_PATH = 
      VERSIONUPGRADE_PATH + "dockerfile" + File.separator;

  /**
   * Assigned only in the static block at the end of the class, which runs after PARAM_PATH has
   * been set.
   */
  public static String DOCKER_IMAGE_PATH;

  public  static final String FILE_UPLOAD_PATH = 
      VERSIONUPGRADE_PATH + "fileUpload" + File.separator;

  public  static final String IMAGE_INFOS_PATH = 
      UPGRADE_CENTER_PATH + "config" + File.separator + "imageInfos.setting";

  public  static final String IMAGE_TAGS_PATH = 
      UPGRADE_CENTER_PATH + "config" + File.separator + "imageTags.setting";

  /**
   * Lives under the JVM user's home directory rather than under the monitor root.
   */
  public  static final String CONFIG_CENTER_SYSTEM_FILE = 
      System.getProperty("user.home") + File.separator + "weaver" 
              + File.separator + "config" + File.separator + "weaver-framework.properties";
 
  public static final String GIT_PUSH = 
      EMONITOR_ROOT_PATH + "versionupgrade" + File.separator + "gitPush" + File.separator;

  public static final String TEMP_DIR_PATH = EMONITOR_ROOT_PATH + "tempDir" + File.separator;
  /**
   * 客户端存放ecology镜像根路径
   */
  public  static final String DOCKER_SERVER_PATH = 
      EMONITOR_ROOT_PATH + "versionupgrade" + File.separator + "dockerserver" + File.separator + "ecology" + File.separator;

  public  static final String DOCKER_URL_PATH = 
      EMONITOR_ROOT_PATH + "versionupgrade" + File.separator + "dockerurl" + File.separator;

  public  static final String RESTORE_LOG_PATH = UPGRADE_CENTER_PATH + "restoreLog" + File.separator;


  public static final String PARAM_PATH = ConfigPath.CONFIG_PATH + "paramConfig.properties";

  public static final String ECOLOGY_BACKUP_PATH = ConfigPath.CONFIG_PATH + "ecologyBackup.properties";

  public static final String BIZ_LOG = 
      EMONITOR_ROOT_PATH + "app" + File.separator + "log" + File.separator;

  /**
   * 命令日志标准输出路径,按月分割日志
   */
  public static String COMMAND_STANDARD_OUTPUT = 
      BIZ_LOG
          + "command" + File.separator + "standard-output_"
          + DateUtil.format(new Date(), "yyyy-MM") + ".log";

  public static final String POST_UPGRADE_CONFIGURATION_FILE = 
      VERSIONUPGRADE_PATH + "postUpgradeConfiguration" + File.separator;

  /**
   * 升级中心附加内容根路径
   */
  public static final String EXTRA_PATH =
      EMONITOR_ROOT_PATH + "app" + File.separator + "upgradeCenter" + File.separator + "extra" + File.separator;
  /**
   * 存放待导入nacos的文件
   */
  public static final String IMPORT_NACOS_PATH = EMONITOR_ROOT_PATH + "versionupgrade" + File.separator + "importNacos" + File.separator;
  /**
   * 容器镜像包所在路径
   */
  public static final String IMAGE_TAR_PATH = EXTRA_PATH + "image" + File.separator;

  /**
   * 热修复路径
   */
  public static final String HOT_SWAP_PATH = EXTRA_PATH + "hotswap" + File.separator;


  // 文件未配置容器映射路径，默认不映射
  public static String MOUNT_FILE_PATH = StrUtil.emptyToDefault(SharedUtility.getSetting(DOCKER_CONFIG_PATH, "mountFilePath"), "");

  static {
    // An imagePath setting in paramConfig.properties overrides the default tempDir/dockerImage
    // folder; an empty or absent value keeps the default.
    String IMAGE_PATH = SharedUtility.getSetting(PARAM_PATH, "imagePath");
    DOCKER_IMAGE_PATH = StrUtil.isEmpty(IMAGE_PATH) ? 
        EMONITOR_ROOT_PATH + "tempDir" + File.separator + "dockerImage" + File.separator : IMAGE_PATH;
  }
}
