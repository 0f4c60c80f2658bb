/*
 * Gathers the installer's configuration in one place: file paths under the package's config
 * directory and the key strings used in install.properties. getValue reads one key from
 * install.properties through PropUtil, and both putVaue overloads write there. The single-key
 * overload routes through the map overload, so all writes share one path. Every path is built by
 * appending "config" straight onto InstallConstant.PACKAGE_PATH, so the paths are right only when
 * PACKAGE_PATH ends in a separator.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;

public class InstallConfigConstant {
    /**
     * These paths are computed once, when the class initialises, so a later change to PACKAGE_PATH
     * does not reach them. Only this first file is read or written by the methods below.
     */
    public static final String INSTALL_CONFIG_PATH = InstallConstant.PACKAGE_PATH + "config" + File.separator + "install.properties";
    public static final String INSTALL_ADD_CONFIG = InstallConstant.PACKAGE_PATH + "config" + File.separator + "add.properties";
    public static final String AROUND_DEPLOY_CONFIG_PATH = InstallConstant.PACKAGE_PATH + "config" + File.separator + "aroundDeploy.properties";
    public static final String SERVER_DEPLOY_CONFIG_PATH = InstallConstant.PACKAGE_PATH + "config" + File.separator + "serverDeploy.properties";
    public static final String SERVER_MEMORY_CONFIG_PATH = InstallConstant.PACKAGE_PATH + "config" + File.separator + "serverMemory.properties";
    public static final String IP_MAPPING = InstallConstant.PACKAGE_PATH + "config" + File.separator + "ipMapping.properties";
	public static final String IP_V6_MAPPING = InstallConstant.PACKAGE_PATH + "config" + File.separator + "ipv6Mapping.properties";
	public static final String UPDATE_IPV6 = InstallConstant.PACKAGE_PATH + "config" + File.separator + "updateIpv6.properties";
    public static final String EB_MAPPING = InstallConstant.PACKAGE_PATH + "config" + File.separator + "ebMapping.properties";
    public static final String JDK17_JVM_ARGS = InstallConstant.PACKAGE_PATH + "config" + File.separator + "jdk17_Jvm_Args.txt";
    public static final String DBTYPE_INFO_PATH = InstallConstant.PACKAGE_PATH + "config" + File.separator + "dbTypeInfo.json";

    /**
     * Each constant's string value, not its Java name, is the key stored in the properties file.
     * Editing a value such as "intall.type" leaves entries already written under the old text
     * unreachable.
     */
    public static final String INSTALL_TYPE = "intall.type";
    public static final String DEPLOY = "deploy";
    public static final String INSTALL_SERVER_NAME = "installServerName";

    public static final String IS_CONTAINER = "isContainer";
    public static final String CHECKELK = "checkELK";
    public static final String E10_INSTALL_PATH = "e10_install_path";
    public static final String NFSPATH = "nfsPath";
    public static final String NEEDCURRENTDB = "needCurrentDb";
    public static final String NACOS_MYSQL_HOST = "nacos.mysql.host";
    public static final String TENANTKEY = "tenantKey";
    public static final String IGNOREERROR = "ignoreError";
    public static final String STOPONERROR = "stopOnError";
    public static final String CHECK_CONN = "checkConn";
    public static final String FULLSCRIPT = "fullScript";
    public static final String MASTER_DBID = "master.dbId";
    public static final String USE_EXSIT_JDK = "use_exsit_jdk";
    public static final String IS_CHECK_JDK = "is_check_jdk";
    public static final String CHECKMEM = "checkMem";

    public static final String IS_CHECK_DISK = "isCheckDisk";

    public static final String NEED_DISK_SPACE_MASTER = "needDiskSpaceMaster";
    public static final String NEED_DISK_SPACE_ROBOT = "needDiskSpaceRobot";
    public static final String NEED_STRENGTH_PASSWORD = "needStrengthPassword";
    public static final String LOCAL_PUSH = "local.push";
    /**
     * Its value "nacos.push" differs from InstallStepConstant.NACOS_PUSH, which is "nacos_push",
     * so using the other class's constant names a different key.
     */
    public static final String NACOS_PUSH = "nacos.push";

    /**
     * Properties keys are case-sensitive, so this upper-case key, like CHECK_MONITOR_VERSION, must
     * keep its exact spelling.
     */
    public static final String WEAVER_IM_DRIVER_SECRET = "WEAVER_IM_DRIVER_SECRET";
    public static final String IS_CLEAR_MERGE = "isClearMerge";
    public static final String SKIP_MERGE = "skipMerge";
    public static final String NEED_TOTAL_MEM = "needTotalMem";
    public static final String E10_MIN_MEM = "minMem";
    public static final String USE_AUTO_MYSQL = "useAutoMysql";
    public static final String EXCUTE_AUTO_MYSQL = "excuteAutoMysql";
    public static final String CHECK_DB_PROP = "checkDbProp";
    public static final String OPEN_QUICK = "openQuick";
    public static final String DB_TYPE = "dbType";
    public static final String CHECK_NACOS = "checkNacos";
    public static final String CHECK_MONITOR_VERSION = "CHECK_MONITOR_VERSION";

    public static final String OS = "os";

    public static final String CONFIG_CENTER = "configCenter";
    public static final String REGISTER_CENTER = "registerCenter";
    public static final String FRAMEWORK = "framework";


    public static final String SQL_THREADS = "sqlThreads";
    public static final String DB_MODE = "dbMode";
    public static final String DB_IP = "dbIp";
    public static final String DB_PORT = "dbPort";
    public static final String DB_SERVICE = "dbService";
    public static final String DB_INFO = "dbInfo";
    public static final String SERVER_INFO = "serverInfo";
    public static final String SERVER_START_ALL = "serverStartAll";
    public static final String NEW_INSTALL = "newInstall";
    public static final String OPEN_OTHER_MODE = "openOtherInstallMode";
    public final static String PROTOCOL_AND_IP = "protocolAndIp";
    public final static String HOST = "host";

    public static final String MYSQL_IP = "mysqlIp";
    public static final String MYSQL_INSTALL_PATH = "mysqlInstallPath";

    public static final String ALLOW_ADD_INSTALL_EXIST_SERVER = "allowAddInstallExistServer";
    public static final String AROUND_CONTAINER = "aroundContainer";
    public static final String CLEAN_FILES = "cleanFiles";
    public static final String NACOS_NAMESPACE = "nacos_namespace";

    public static final String AUTO_INSTALL = "autoInstall";
    public static final String SYSTEMADM_ININIT = "systemAdminInit";
    public static final String INIT_TENANTUSER = "initTenantUser";
    public static final String CHECK_ENCODE = "checkEncode";
    public static final String CHECK_UNZIP = "checkUzip";
    public static final String CHECK_TAR = "checkTar";
    public static final String CHECK_TIMEZONE = "checkTimezone";
    public static final String CHECK_ELK_MACHINE = "checkELKMachine";

    /**
     * Returns whatever PropUtil yields for the key in install.properties; this class adds no
     * default and no conversion.
     */
    public static String getValue(String key) {
        return PropUtil.getProperties(INSTALL_CONFIG_PATH, key);
    }

    /**
     * A null value is logged under "installConfig" and rejected with false before any file access.
     * Otherwise the pair is wrapped in a one-entry map so both overloads write through the same
     * call. Example: putVaue("dbType", null) returns false and leaves the file as it was.
     */
    public static boolean putVaue(String key, Object value){
        if (value == null) {
            LogUtil.writeLog("installConfig", "", key + "的值为null，跳过设置");
            return false;
        }
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return putVaue(map);
    }

    /**
     * Passes the whole map to PropUtil in one call and returns its result; unlike the single-key
     * overload, this one does no null check of its own.
     */
    public static boolean putVaue(Map<String, Object> map){
        return PropUtil.putSafeObjectProperties(INSTALL_CONFIG_PATH, map);
    }
}
