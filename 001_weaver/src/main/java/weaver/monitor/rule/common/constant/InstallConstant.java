/*
 * Collects the directory layout, file names, configuration key names, component names and result
 * markers that install and deployment code refers to, plus a few shared mutable registries. Most
 * paths are joined under AnsibleConfig.E_MONITOR_ROOT_PATH with File.separator. File.separator is
 * not a compile-time constant, so these paths are computed once when the class initializes and
 * never follow later changes to their inputs. A static initializer reads app.properties under the
 * same root and asks PlatformConfigHelper for the middleware type, then sets TOMCAT, SERVERPATH
 * and SERVERPATH_LIST. Reading any field that is not a constant variable, such as TOMCAT or a
 * derived path, runs that initializer. A plain literal constant such as PACKAGE_SUFFIX is inlined
 * and does not run it.
 */
package weaver.monitor.rule.common.constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.MidType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.entity.ServerRelation;

/**
 * 安装环境常量
 */

public class InstallConstant {
    //安装包后缀
    public static final String PACKAGE_SUFFIX = ".zip";


    //工具目录生成环境
    public static final String APP_DIR = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator;
    /**
     * Unlike APP_DIR, this path has no trailing separator, so a caller appending a file name must
     * add File.separator itself. The same holds for AROUND_CONFIG_PATH, DB_MAPPING_PATH,
     * ECOLOGY_PROJECT, DOCKER_ECOLOGY and the two ECOLOGY_JARINFO_* entries.
     */
    public static final String PRE_DOWNLOAD = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "preDownload";
    /**
     * Root of the package tree: the tools, config, sql, lib, check, script, nacos, sqllog and
     * merge paths below are all built on it, so changing it moves every one of them.
     */
    public static final String PACKAGE_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator;
    public static final String CHECK_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "check" + File.separator;
    public static final String E10PACKAGE = PACKAGE_PATH + "e10package" + File.separator;
    public static final String XC_TOOLS = PACKAGE_PATH + "xc_tools" + File.separator;
    /**
     * Worked example: with a monitor root of /data/em on Linux this resolves to
     * /data/em/package/xc_tools/middleware/, and E10MONITOR_JAR resolves to
     * /data/em/package/xc_tools/middleware/E10Monitor.jar.
     */
    public static final String XC_TOOLS_MIDDLEWARE = XC_TOOLS + "middleware" + File.separator;
    public static final String XC_MIDDLEWARE_SERVICE = XC_TOOLS_MIDDLEWARE + "service" + File.separator;
    public static final String XC_TOOLS_XC = XC_TOOLS + "xc" + File.separator;
    public static final String E10MONITOR_JAR = XC_TOOLS_MIDDLEWARE + "E10Monitor.jar";
    public static final String SERVER_JAR = XC_TOOLS_MIDDLEWARE + "server.jar";
    public static final String E_MONITOR_ROBOT_JAR = XC_TOOLS_MIDDLEWARE + "e-monitor-robot.jar";

    /**
     * Both websocket support jar names carry a version inside the file name, so the file on disk
     * must have exactly that name for the path to point at it.
     */
    public static final String BES_WEBSOCKET = XC_TOOLS_MIDDLEWARE + "com.bes.spring.websocket.support-4.3.13.jar";
    public static final String infor_WEBSOCKET = XC_TOOLS_MIDDLEWARE + "inforsuite-spring-websocket-5.3.jar";

    /**
     * These three roots sit directly under the monitor root, not under PACKAGE_PATH.
     */
    public static final String TRANSFER_DIR = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "transfer" + File.separator;
    public static final String LICENSE_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "license" + File.separator;
    public static final String CLOUD_LICENSE_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "cloudlicense" + File.separator;


    /**
     * The sqllog, script, nacos and merge directories all end in a separator, ready for a file
     * name to be appended.
     */
    public static final String SQL_LOG_PATH = PACKAGE_PATH+"sqllog"+File.separator;

    public static final String SCRIPT_FILE_PATH = PACKAGE_PATH+"script" + File.separator;

    public static final String NACOS_FILE_PATH = PACKAGE_PATH+"nacos" + File.separator;
    public static final String MERGE_PATH = PACKAGE_PATH+"merge"+File.separator;
    /**
     * Built from the web application root returned by RuntimeUtil at class initialization rather
     * than from the monitor root, so it points into the deployed web app's download folder.
     */
    public static final String MERGE_UPDOWN_PATH = RuntimeUtil.getWebAppRootPath() + File.separator+ "download"+File.separator;


    /**
     * A literal path value, not a key name; compare JAVA_HOME further down, which holds the key
     * text JAVA_HOME.
     */
    public static  final String java_home = "/opt/weaver/jdk";
    /**
     * Default server directory name. The static initializer replaces it with the first trimmed
     * alias entry when app.properties has a non-empty alias. It is not final, so other code may
     * also reassign it.
     */
    public static  String SERVERPATH = "e10-server";
    /**
     * Stays null unless app.properties supplies a non-empty alias, so readers must handle null.
     * Entries are the raw split pieces; only the first is trimmed, and only in its copy in
     * SERVERPATH.
     */
    public static  String[] SERVERPATH_LIST = null;

    /**
     * Relative path with no root; it has to be joined to a server directory to reach that server's
     * library folder.
     */
    public static final String LIB_PATH = "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;

    /**
     * install.properties, migration.properties, checkDbProp.properties, db.properties and
     * hostMapping.properties all live in the same config folder under PACKAGE_PATH.
     */
    public static final String INSTALL_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "install.properties";

    public static final String MIGRATION_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "migration.properties";
    public static final String CHECK_DB_PROP_PATH = PACKAGE_PATH + "config" + File.separator + "checkDbProp.properties";

    public static final String DB_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "db.properties";

    /**
     * Unlike the .properties entries around them, these two carry neither a file extension nor a
     * trailing separator.
     */
    public static final String AROUND_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "aroundConfig";
    public static final String DB_MAPPING_PATH = PACKAGE_PATH + "config" + File.separator + "dbMapping";

    public static final String HOST_MAPPING_PATH = PACKAGE_PATH + "config" + File.separator + "hostMapping.properties";

    public static final String SQL_PATH = PACKAGE_PATH + "sql" + File.separator;

    /**
     * Upgrade area under app; UP_SQLFILE_PATH nests initsql inside it and keeps the trailing
     * separator.
     */
    public static final String UP_VERSIONUPGRADE = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "upgradeCenter" + File.separator;

    public static final String UP_SQLFILE_PATH = UP_VERSIONUPGRADE + "initsql" + File.separator;


    /**
     * Bare jar file name with its version embedded; WEAVER_EMONITOR_API_PATH joins it to the lib
     * folder under PACKAGE_PATH.
     */
    public static final String WEAVER_EMONITOR_API = "weaver-emonitor-api-2.2.14.RELEASE.jar";

    public static final String WEAVER_EMONITOR_API_PATH = PACKAGE_PATH + "lib" + File.separator + WEAVER_EMONITOR_API;

    public static final String PACKAGE_CHECK = PACKAGE_PATH + "check" + File.separator;

    /**
     * Every ECOLOGY_* path below, from ECOLOGY_INSTALL through ECOLOGY_PROJECT, is built on this
     * root.
     */
    public static final String ECOLOGY_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "ecology" + File.separator;

    public static final String ROBOT_PATH = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "e-monitor-robot" + File.separator;
    public static final String ECOLOGY_INSTALL = ECOLOGY_PATH + "install" + File.separator;

    /**
     * SERVER_INSTALL, INSTALL_VERSION, SERVER_DOMAIN and ECOLOGY_VER are full file paths, not
     * directories, so nothing is meant to be appended to them.
     */
    public static final String SERVER_INSTALL = ECOLOGY_INSTALL + "serverinstall.json";

    public static final String INSTALL_VERSION = ECOLOGY_INSTALL + "ver" + File.separator + "packageInfo.json";

    public static final String SERVER_DOMAIN = ECOLOGY_INSTALL + "serverdomain.txt";

    /**
     * 服务同步目录
     */
    public static final String ECOLOGY_SERVICE = ECOLOGY_INSTALL + "service" + File.separator;

    public static final String ECOLOGY_DATA = ECOLOGY_PATH + "data" + File.separator;
    /**
     * Resolves to exactly the same path as ECOLOGY_DATA, so both names refer to one directory.
     */
    public static final String ECOLOGY_DATA_ADD = ECOLOGY_PATH + "data" + File.separator;

    public static final String ECOLOGY_VER = ECOLOGY_INSTALL + "ver" + File.separator + "ecology.ver";

    public static final String ECOLOGY_TOOLS = ECOLOGY_PATH + "tools" + File.separator;

    public static final String ECOLOGY_JARINFO = ECOLOGY_PATH + "jarinfo" + File.separator;

    /**
     * list and jar are the two entries under the jarinfo folder, each given without a trailing
     * separator.
     */
    public final static String ECOLOGY_JARINFO_LIST = ECOLOGY_JARINFO + "list";
    public final static String ECOLOGY_JARINFO_JAR = ECOLOGY_JARINFO + "jar";
    public static final String ECOLOGY_PROJECT = ECOLOGY_PATH + "project";

    /**
     * Lives under a versionupgrade folder of the monitor root, separate from ECOLOGY_PATH, and has
     * no trailing separator.
     */
    public static final String DOCKER_ECOLOGY = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "versionupgrade"
            + File.separator + "dockerserver" + File.separator + "ecology";

    public static final String WEAVER_PASSPORT = "weaver-passport";

    public static final String WEAVER_GATEWAY = "weaver-gateway";
    public static final String WEAVER_OPEN_GATEWAY = "weaver-open-gateway";
    public static final String ETEAMS = "eteams";

    /**
     * Same text as IM_DB further down, so the two constants are interchangeable.
     */
    public static final String DB_IM = "db_im";

    public static final String ECOLOGY = "ecology";

    public static final String WEAVER_EBUILDER_INSTALLER_SERVICE = "ebuilder-installer-service";
    public static final String WEAVER_EBUILDER_RUNTIME_SERVICE = "weaver-ebuilder-runtime-service";
    /**
     * From here most values are key names rather than paths or settings. The exact text, including
     * case, is what any lookup made through these constants will match.
     */
    public static final String IS_CONFIG_DUBBO = "IS_CONFIG_DUBBO";
    public static final String INSTALL_DIR = "INSTALL_DIR";
    public static final String E10_INSTALL_PATH = "e10_install_path";
    public static final String LIBREOFFICE_INSTALL_PATH = "libreoffice_install_path";
    /**
     * The Linux default is an absolute path. The Windows default is written with an escaped
     * backslash, so at run time it contains a single backslash after the drive letter.
     */
    public static final String INSTALL_DEFAULT_DIR = "/opt/e10";
    public static final String INSTALL_DEFAULT_DIR_WIN = "D:\\WEAVER";
    public static final String INSTALL_PORT = "INSTALL_PORT";
    public static final String JAVA_HOME = "JAVA_HOME";
    public static final String Nacos_ADDRESS = "Nacos_ADDRESS";
    public static final String Nacos_Port = "Nacos_Port";
    /**
     * Note the mixed case: NACOS_PASSWORD holds Nacos_PASSWORD, while NACOS_ADDR further down
     * holds an all-caps key, so these are distinct keys.
     */
    public static final String NACOS_PASSWORD = "Nacos_PASSWORD";
    public static final String NACOS_GRPC_ADDR = "NACOS_GRPC_ADDR";

    public static final String GATEWAY_PORT = "GATEWAY_PORT";
    public static final String OPEN_GATEWAY_PORT = "WEAVER_OPEN_GATEWAY";
    public static final String NFS_DIR = "NFS_DIR";
    public static final String NFS_LOCAL ="local.rootPath";
    public static final String NFS_PATH ="nfsPath";
    public static final String NEEDCURRENTDB ="needCurrentDb";

    public static final String DMZ ="dmz";
    public static final String WAIT_TIME_OUT = "wait_timeout";
    public static final String IS_ALLINONE = "isAllinone";
    public static final String OTHER_ARGS = "Other_Args";

    public static final String JDK17_ARGS = "jdk17_Args";

    public static final String GATEWAY_ARGS = "GateWay_Args";
    public static final String TOMCAT_SHUTDOWN_PORT = "TOMCAT_SHUTDOWN_PORT";
    public static final String DUBBO_PORT = "DUBBO_PORT";
    public static final String IS_SPLIT = "IS_SPLIT";
    /**
     * The constant name and its key text differ in form (One_to_Many holds OnetoMany), so code
     * should refer to the constant rather than retype the text.
     */
    public static final String One_to_Many = "OnetoMany";
    public static final String CUSTOM_MID_PATH = "CUSTOM_MID_PATH";
    public static final String besWithPasswd = "besWithPasswd";
    public static final String newDeployType = "newDeployType";
    public static final String isContainer = "isContainer";

    public static final String XMX = "XMX";

    public static final String FRONT_PORT = "FRONT_PORT";


    //新部署内容
    public static final String IS_CONFIG_IM = "IS_CONFIG_IM";
    /**
     * The keys come in groups per component: an IS_CONFIG_* flag key, a *_LISTEN_PORT key and a
     * *_CLUSTER_ADDR key. The nacos group adds NACOS_GRPC_PORT, which is a different key from
     * NACOS_GRPC_ADDR above.
     */
    public static final String IS_INSTALL_NGINX = "IS_INSTALL_NGINX";
    public static final String IS_CONFIG_MONGO = "IS_CONFIG_MONGO";
    public static final String MONGO_LISTEN_PORT = "MONGO_LISTEN_PORT";
    public static final String MONGO_CLUSTER_ADDR = "MONGO_CLUSTER_ADDR";
    public static final String IS_CONFIG_RABBITMQ = "IS_CONFIG_RABBITMQ";
    public static final String RABBITMQ_LISTEN_PORT = "RABBITMQ_LISTEN_PORT";
    public static final String RABBITMQ_CLUSTER_ADDR = "RABBITMQ_CLUSTER_ADDR";
    public static final String IS_CONFIG_NACOS = "IS_CONFIG_NACOS";
    public static final String NACOS_LISTEN_PORT = "NACOS_LISTEN_PORT";
    public static final String NACOS_GRPC_PORT = "NACOS_GRPC_PORT";
    public static final String NACOS_CLUSTER_ADDR = "NACOS_CLUSTER_ADDR";
    public static final String IS_CONFIG_E10 = "IS_CONFIG_E10";


    /**
     * Front, passport, tenant and gateway address keys; the front passport entry alone has both a
     * PORT and an ADDR key.
     */
    public static final String E10_FRONT_ADDR = "E10_FRONT_ADDR";
    public static final String E10_FRONT_PASSPORT_PORT = "E10_FRONT_PASSPORT_PORT";
    public static final String E10_FRONT_PASSPORT_ADDR = "E10_FRONT_PASSPORT_ADDR";
    public static final String E10_FRONT_TENANT_ADDR = "E10_FRONT_TENANT_ADDR";
    public static final String E10_PASSPORT_ADDR = "E10_PASSPORT_ADDR";
    public static final String E10_TENANT_ADDR = "E10_TENANT_ADDR";
    public static final String E10_GATEWAY_ADDR = "E10_GATEWAY_ADDR";
    public static final String IM_CLUSTER_ADDR = "IM_CLUSTER_ADDR";
    public static final String E10_WEAVER_EB_MAIN_ADDR = "E10_WEAVER_EB_MAIN_ADDR";
    public static final String E10_WEAVER_OPEN_GATEWAY = "E10_WEAVER_OPEN_GATEWAY";
    public static final String WEAVER_SECONDEV = "WEAVER_SECONDEV";
    public static final String WEAVER_INC_SERVER = "WEAVER_INC_SERVER";
    public static final String IS_CONFIG_FRONT = "IS_CONFIG_FRONT";
    public static final String IS_CONFIG_OPENAPI = "IS_CONFIG_OPENAPI";
    public static final String IS_CONFIG_SECDEV = "IS_CONFIG_SECDEV";
    public static final String E10_OPEN_API_ADDR = "E10_OPEN_API_ADDR";
    public static final String E10_OPEN_SERVER_ADDR = "E10_OPEN_SERVER_ADDR";

    /**
     * 健康检查参数
     */
    public static final String IS_CONFIG_HEALTH = "IS_CONFIG_HEALTH";

    /**
     * This service has separate ADDR and PORT keys, unlike the high-privilege group below, which
     * defines only ADDR keys.
     */
    public static final String IS_CONFIG_INTUNIFYAUTH_BACKSERVER = "IS_CONFIG_INTUNIFYAUTH_BACKSERVER";
    public static final String E10_WEAVER_INTUNIFYAUTH_BACKSERVER_ADDR = "E10_WEAVER_INTUNIFYAUTH_BACKSERVER_ADDR";
    public static final String E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT = "E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT";

    /**
     * 高权限服务
     */
    public static final String E10_ETEAMS_CRM_ADDR = "E10_ETEAMS_CRM_ADDR";
    public static final String E10_WEAVER_COWORK_ADDR = "E10_WEAVER_COWORK_ADDR";
    public static final String E10_WEAVER_CALEENDAR_ADDR = "E10_WEAVER_CALEENDAR_ADDR";
    public static final String E10_WEAVER_WORKFLOW_CORE_ADDR = "E10_WEAVER_WORKFLOW_CORE_ADDR";
    public static final String E10_WEAVER_ODOC_ADDR = "E10_WEAVER_ODOC_ADDR";
    public static final String E10_WEAVER_WR_PLAN_ADDR = "E10_WEAVER_WR_PLAN_ADDR";
    public static final String E10_ETEAMS_BLOG_ADDR = "E10_ETEAMS_BLOG_ADDR";
    public static final String E10_WEAVER_ECODE_ADDR = "E10_WEAVER_ECODE_ADDR";
    public static final String E10_WEAVER_WR_GOAL_ADDR = "E10_WEAVER_WR_GOAL_ADDR";
    public static final String E10_ETEAMS_PRINT_WEB_ADDR = "E10_ETEAMS_PRINT_WEB_ADDR";
    public static final String E10_DATA_MODEL_ADDR = "E10_DATA_MODEL_ADDR";





    /**
     * 安装文件
     */

    public static final String ENV_CHECK = "pre_check.sh";
    /**
     * Install script names come in Linux shell and Windows PowerShell pairs, told apart by the
     * _WIN suffix and the .sh or .ps1 extension.
     */
    public static final String ENV_CHECK_WIN = "pre_check.ps1";
    public static final String START_SERVER = "start.sh";
    public static final String INSTALL_CONF = "install.conf";
    public static final String PORT_CHECK = "checkport.sh";
    public static final String PORT_CHECK_WIN = "CheckPort.ps1";
    public static final String NEED_PROP = "needProp.properties";

    public static final String IM_CONFIG = "config.sh";
    public static final String IM_API = "imApi";
    public static final String IM_THIRD_PART = "thirdpart";
    public static final String IM_CONNECTOR = "connector";
    /**
     * run.sh and run.bat are the Linux and Windows forms of the same launch script name.
     */
    public static final String IM_RUN = "run.sh";
    public static final String IM_RUN_WIN = "run.bat";
    public static final String IM_REDIS_IP = "redisIp";
    public static final String IM_STATE_REDIS_ADDR = "stateRedisAddr";
    public static final String IM_HOOK_REIDS_CLUSTER = "hookReidsCluster";
    /**
     * IM_ROCKETMQ_INSTALL and IM_ROCKETMQINSTALL hold the same key text, as do IM_ROCKETMQ_DATA
     * and IM_ROCKETMQDATA; each key sits next to a fixed default path constant.
     */
    public static final String IM_ROCKETMQ_INSTALL = "rocketmqInstall";
    public static final String IM_ROCKETMQ_INSTALL_PATH = "/opt/weaver/rocketmq";
    public static final String IM_ROCKETMQ_DATA = "rocketmqData";
    public static final String IM_ROCKETMQ_DATA_PATH = "/opt/weaver/mq/rocketmq/data";
    public static final String IM_RABBITMQHOST = "rabbitmqHost";
    public static final String IM_RABBITMQPORT = "rabbitmqPort";
    public static final String IM_RABBITMQUSER = "rabbitmqUser";
    public static final String IM_RABBITMQPWD = "rabbitmqPwd";
    public static final String IM_MONGODB_PATH = "mongodbPath";
    public static final String IM_MONGODB_IP = "mongodbIp";
    public static final String IM_MONGODB_PORT = "mongodbPort";
    public static final String IM_MONGODB_USER = "mongodbUser";

    public static final String IM_MONGODB_PWD = "mongodbPwd";

    public static final String IM_DB = "db_im";
    public static final String IM_REGISTERIP = "registerIp";
    public static final String IM_REGISTERPORT = "registerPort";
    public static final String IM_LISTIPS = "listIps";
    public static final String IM_NGSAPI = "ngSapi";
    public static final String IM_MYSQLHOST = "mysqlHost";
    public static final String IM_MYSQLPORT = "mysqlPort";
    public static final String IM_MYSQLPWD = "mysqlPwd";
    public static final String IM_MYSQLDB = "mysqlDb";
    public static final String IM_DRIVERURL = "driverUrl";
    public static final String IM_DRIVERTYPE = "driverType";
    public static final String IM_DRIVERDB = "driverDb";
    public static final String IM_ROCKETMQINSTALL = "rocketmqInstall";
    public static final String IM_ROCKETMQDATA = "rocketmqData";
    public static final String IM_ROCKETMQCLUSTERIPS = "rocketmqClusterIps";
    /**
     * A port number held as a String, not a key name like its neighbours.
     */
    public static final String IM_ROCKETMQCLUSTERIPS_PORT = "9876";
    public static final String IM_WEBHOST = "webHost";
    public static final String IM_HTTP_INNER = "httpInner";
    public static final String IM_HTTPS_WEAPP = "httpsWeapp";
    /**
     * Shared registry keyed by string. ConcurrentHashMap rejects null keys and null values, so a
     * put with either throws NullPointerException.
     */
    public static ConcurrentHashMap<String, ServerRelation> SERVER_MAP = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList with no locking of its own, unlike the two maps beside it, so code that
     * changes it from more than one thread must coordinate access itself.
     */
    public static List<ServerRelation> SERVER_LIST = new ArrayList<>();
    /**
     * The map is concurrent, but each List value is whatever object the caller stored. Changes
     * made inside one list are not covered by the map's thread safety.
     */
    public static ConcurrentHashMap<String, List<Integer>> usedPorts = new ConcurrentHashMap<>();

    /**
     * Seven names matching the values of NGINX, E10_FRONT, NACOS, REDIS, RABBITMQ, ELASTICSEARCH
     * and MONGO. The array reference is final, but its elements can still be reassigned by any
     * code.
     */
    public static final String[] require = {"nginx", "e10-front", "nacos", "redis", "rabbitmq", "elasticsearch", "mongodb"};
    static {
        // Runs once, when the class initializes, in textual order with the field initializers.
        // Fields declared above are already set, and fields declared below with initializers are
        // assigned after this block.
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
        Properties properties = new Properties();
        // A missing or unreadable file ends in the catch below with only a stack trace and leaves
        // properties empty. SERVERPATH then keeps its default and SERVERPATH_LIST stays null.
        // Try-with-resources closes the reader either way.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(appProperties))) { //输入缓冲流
            properties.load(bufferedReader);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //判断中间件类型
        String midType = PlatformConfigHelper.ServicesMidType();

        // StringUtils.equals is null-safe: a null middleware type fails the match and takes the
        // else branch, which yields middleware.
        if(StringUtils.equals(midType , MidType.TOMCAT.getMidType()))
        {
            // Assigning TOMCAT here is legal even though it is declared later, because a forward
            // reference is allowed on the left side of an assignment. TOMCAT has no initializer of
            // its own; adding one, even = null, would run after this block and overwrite the value
            // chosen here.
            TOMCAT = "apache-tomcat";
        }else
        {
            TOMCAT = "middleware";
        }



        // Worked example: alias=srvA, srvB gives SERVERPATH_LIST the entries "srvA" and " srvB",
        // the second keeping its leading space, and SERVERPATH "srvA" after trim.
        String alias = properties.getProperty("alias");
        // A missing alias property makes getProperty return null, which isNotEmpty rejects, so the
        // defaults stay in place.
        if(StringUtils.isNotEmpty(alias))
        {
            String[] aliases = alias.split(",");
            SERVERPATH_LIST = aliases;
            SERVERPATH = aliases[0].trim();
        }
    }
    /**
     * 一体化部署
     */
    public static final String E10_MICRO = "E10_MICRO";
  /**
   * E10_MICRO, E10_ALLINONE and E10_ELK are literal constants, so reading them does not run the
   * static initializer above.
   */
  public static final String E10_ALLINONE = "E10";

    //E10ELK服务
  public static final String E10_ELK = "E10_ELK";

    /**
     * 中间件信息
     */
    // 由上方静态块按中间件类型赋值
    public static String TOMCAT;
    /**
     * Fixed Windows name, independent of the middleware type that decides TOMCAT.
     */
    public static final String TOMCAT_WIN = "windows-tomcat";
    public static final String AROUND_SERVER = "around_server";
    public static final String E10_FRONT = "e10-front";
    /**
     * Database labels mix capitalised words (Mysql, Sqlserver, Oracle) with short upper-case
     * codes. OB and OBORACLE are separate labels.
     */
    public static final String MYSQL = "Mysql";
    public static final String SQLSERVER = "Sqlserver";
    public static final String ORACLE = "Oracle";
    public static final String DM = "DM";
    public static final String PG = "PG";
    public static final String ST = "ST";
    public static final String OB = "OB";

    public static final String OBORACLE = "OBORACLE";
    public static final String KAFKA = "kafka";

    /**
     * These component names match the entries of the require array exactly.
     */
    public static final String MONGO = "mongodb";
    public static final String ZOOKEEPER = "zookeeper";
    public static final String NACOS = "nacos";

    public static final String ELASTICSEARCH = "elasticsearch";
    public static final String RABBITMQ = "rabbitmq";
    public static final String NGINX = "nginx";
    public static final String REDIS = "redis";
    public static final String REDIS_CLUSTER = "redis_cluster";

    public static final String REDIS_MODE = "redis_mode";
    public static final String SKYWALKING = "skywalking";
    /**
     * Ends with a hyphen, so it reads as a prefix for a name appended after it.
     */
    public static final String ANSIBLE = "ansible-";


    //im包名
    public static final String IM = "weaver-im";

    public static final String IM_PROP = "weaver-im.properties";

    public static final String IM_FIX_PROP = "weaver-im-fix.properties";

    public static final String WEAVER_INTUNIFYAUTH_BACKSERVER = "weaver-intunifyauth-backserver";
    public static final String WEAVER_SECONDEV_SERVICE = "weaver-secondev-service";

    public static final String LEVELDB = "weaver-im-leveldb";

    /**
     * IM and leveldb install packages come in linux, arm and windows variants, distinguished only
     * by the name suffix.
     */
    public static final String IM_INSTALL_PACKAGE = "weaver-im-install-linux";
    public static final String IM_INSTALL_ARM_PACKAGE = "weaver-im-install-arm";

    public static final String IM_INSTALL_WINDOWS_PACKAGE = "weaver-im-install-windows";

    public static final String IM_LEVELDB_INSTALL_LINUX_PACKAGE = "weaver-im-leveldb-linux";
    public static final String IM_LEVELDB_INSTALL_ARM_PACKAGE = "weaver-im-leveldb-arm";
    public static final String IM_LEVELDB_INSTALL_WINDOWS_PACKAGE = "weaver-im-leveldb-windows";

    //e10_allinone_tools包名
    public static final String E10_ALLINONE_TOOLS = "e10-allinone-tools";
    public static final String E10_ALLINONE_TECHUPGRADE_TOOLS_REPO = "e10-allinone-techupgrade-tools-repo";

    /**
     * 授权相关包名
     */
    public static final String LICENSE_SERVER = "weaver-security-framework-service";
    /**
     * LICENSE_PRODUCT's text is a prefix of LICENSE_SERVER's, so prefix or contains matching on
     * package names would hit both.
     */
    public static final String LICENSE_PRODUCT = "weaver-security-framework";
    //同步服务
   public static final String SYNC_SERVICE = "weaver-data-sync-app";

    /**
     * 组件参数
     */
    //配置文件标签
    public static final String JDK_DIR = "jdk_dir";
    /**
     * Component parameter keys are mostly lower case with underscores; NACOS_MYSQL_HOST is the
     * dotted exception.
     */
    public static final String NACOS_CREATE_CLUSTER = "nacos_create_cluster";
    public static final String NACOS_PORT = "nacos_port";
    public static final String NACOS_DIR = "nacos_dir";
    public static final String NACOS_MYSQL_HOST = "nacos.mysql.host";
    public static final String ENABLE_NACOS_AUTH = "enable_nacos_auth";

    public static final String MONGO_CREATE_CLUSTER = "mongo_create_cluster";
    /**
     * These hold key names for passwords, not password values.
     */
    public static final String DB_DEFAULT_PASSWORD = "DB_DEFAULT_PASSWORD";
    public static final String DB_ADMIN_PASSWORD = "DB_ADMIN_PASSWORD";

    public static final String IMSERVER_PASSWORD = "IMSERVER_PASSWORD";
    public static final String WEAVER_PASSWORD = "WEAVER_PASSWORD";

    //kafka
    public static final String KAFKA_ZOOKEEPER_CONNECT = "kafka_zookeeper_connect";
    //rabbitmq
    public static final String RABBITMQ_AMQP_PORT = "rabbitmq_amqp_port";
    public static final String RABBITMQ_EPMD_PORT = "rabbitmq_epmd_port";
    public static final String RABBITMQ_CREATE_CLUSTER = "rabbitmq_create_cluster";
    /**
     * This key and the two redis keys below contain spaces, which must be kept exactly for the
     * text to match.
     */
    public static final String CONFIGURE_RABBITMQ_SLAVES = "configure rabbitmq slaves";
    public static final String RABBITMQ_CLUSTER_MASTER = "rabbitmq_cluster_master";
    public static final String RABBITMQ_USERS = "rabbitmq_users";
    //redis哨兵模式
    public static final String CONFIGURE_REDIS_SENTINEL_NODES = "configure redis sentinel nodes";
    public static final String CONFIGURE_REDIS_SLAVES = "configure redis slaves";
    public static final String REDIS_PORT = "redis_port";
    public static final String REDIS_PASSWORD = "redis_password";

    public static final String REDIS_INSTALL_DIR = "redis_install_dir";

    //从节点的参数
    public static final String REDIS_SLAVEOF = "redis_slaveof";
    //redis-sentinel的参数
    public static final String REDIS_SENTINEL_MONITORS = "redis_sentinel_monitors";
    public static final String SENTINEL_HOST = "host";
    public static final String SENTINEL_PORT = "port";
    //SkyWalking
    public static final String SKYWALKING_CREATE_CLUSTER = "skywalking_create_cluster";

    /**
     * An all-caps key distinct from both the lower-case NACOS_PORT and Nacos_ADDRESS.
     */
    public static final String NACOS_ADDR = "NACOS_ADDR";

    public static final String CLUSTER_NODES = "cluster_nodes";

    /**
     * ansible脚本参数
     */
    //执行脚本
    public static final String ANSIBLE_SHELL = "ansible-playbook -i hosts ";
    //服务重载
    public static final String ANSIBLE_RELOAD = "systemctl daemon-reload ";

    //message返回值
    public static final String MSG = "msg";
    //返回具体值
    public static final String DATA = "data";
    /**
     * END is a fixed result key alongside MSG and DATA. PROGRESS is paired with one of the three
     * markers defined below: success, error or normal.
     */
    public static final String END = "end";
    //是否执行完成
    public static final String PROGRESS = "progress";
    //标记成功
    public static final String PROGRESS_SUCCESS = "success";
    //标记失败
    public static final String PROGRESS_ERROR = "error";

    //执行中
    public static final String PROGRESS_NORMAL = "normal";
    public static final String JDBC_URL = "jdbc.url";

    /**
     * im
     */
    public static final String IM_REDIS_BATCH_SERVER = "im.redis.batch.server";
    public static final String ES_SYNC_SESSION_URL = "ES_SYNC_SESSION_URL";

    /**
     * 全文检索
     */

    public static final String FULLSEARCHURL = "fullSearchUrl";

    /**
     * 高权限URL
     */
    public final static String CRM_SALE_URL = "crm_sale_url";
    /**
     * camelCase key names, matched exactly as written, case included.
     */
    public final static String CUSTOMERIDURL = "customerIdUrl";
    public final static String HEADDOWNURL = "headDownUrl";
    public final static String HEADUPLOADURL = "headuploadUrl";
    public final static String SYNCUSERRELATIONURL = "syncUserRelationUrl";

    /**
     * 数据库执行sql脚本清除以及授权
     */
    public static final String SQL_CLEAR = "_clear.sql";
    /**
     * SQL_CLEAR and DB_SQL start with an underscore, so they are suffixes to append to a name,
     * while RIGHT_SQL and USER_SQL are complete file names.
     */
    public static final String DB_SQL = "_db.sql";
    public static final String RIGHT_SQL = "right.sql";
    public static final String USER_SQL = "user.sql";
    public static final String IGNORE_ERROR = "ignoreError";

    //allinone升级包名
    public static final String ALLINONE_PACKAGE_NAME = "e10-allinone.war";

    /**
     * 日志聚合安装参数
     */
    public static final String LOGSTASH = "logstash";
    /**
     * LOGSTASH, FILEBEAT and KIBANA are component names; the lower-case *_hosts, *_username and
     * *_password entries are parameter keys for those components.
     */
    public static final String LOGSTASH_ELASTICSEARCH_HOSTS = "logstash_elasticsearch_hosts";
    public static final String LOGSTASH_KAFKA_HOSTS = "logstash_kafka_hosts";
    public static final String LOGSTASH_ELASTICSEARCH_USERNAME = "logstash_elasticsearch_username";
    public static final String LOGSTASH_ELASTICSEARCH_PASSWORD = "logstash_elasticsearch_password";
    public static final String ELK_ES_PASSWORD = "elk_es_password";
    public static final String FILEBEAT = "filebeat";
    public static final String E10_DIR = "E10_DIR";
    public static final String KAFKA_IP = "KAFKA_IP";
    public static final String KIBANA = "kibana";
    public static final String KIBANA_ELASTICSEARCH_HOSTS = "kibana_elasticsearch_hosts";

    //预览中间件
    public static final String LIBREOFFICE = "libreoffice";
    public static final String WKHTMLTOPDF = "wkhtmltopdf";
    /**
     * The _tag suffix marks a key separate from the component name above it, here and for
     * GOOGLE_CHROME_TAG.
     */
    public static final String WKHTMLTOPDF_TAG = "wkhtmltopdf_tag";
    //chrome相关
    public static final String GOOGLE_CHROME = "google-chrome";
    public static final String CHROME = "chrome";
    public static final String GOOGLE_CHROME_TAG = "google-chrome_tag";
    public static final String MERGE_CONFIG = "merge.conf";
    public static final String FONTS = "fonts";
    //是否安装docker
    public static final String DOCKER_INSTALL = "docker_install";
    public static final String WEAVER_IDE = "ecode-ide";
    public static final String WEAVER_SERVERLESS = "weaver-serverless";
    /**
     * Both portal endpoints share a host and differ only in the last path segment. They are
     * complete addresses, not bases for further joining.
     */
    public final static String WEAVER_INSTALL_COUNT_URL_PRO = "https://portal.vendor.example/papi/secondev/cm/installCount";
    public final static String WEAVER_INSTALL_CONNECT_TEST = "https://portal.vendor.example/papi/secondev/cm/monitorConnectTest";

    //UAT环境地址
    public final static String WEAVER_INSTALL_COUNT_URL_UAT = "http://203.0.113.10:20600/papi/secondev/cm/installCount";
    public  final static  String WEAVER_DW_AI = "weaver-dw-ai";

    /**
     * Like the other service names here, this is a plain literal constant, so referring to it does
     * not run the static initializer.
     */
    public static final String WEAVER_RULE_ENGINE = "weaver-rule-engine";

}
