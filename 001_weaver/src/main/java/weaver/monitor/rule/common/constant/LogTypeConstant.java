/*
 * Defines the string tags that name a log type, one per installation or maintenance step, as the
 * INSTALL comment shows for logs made while installing. The steps covered include unpacking, table
 * creation, database setup, port, memory and disk checks, file transfer and Nacos reads and
 * pushes. Every member is a public static final String, so the class holds no state and is used
 * only through its constants. Where a field name and its value are spelled differently, the value
 * is the text that any String comparison sees.
 */
package weaver.monitor.rule.common.constant;

/**
 * The values follow no single style: camelCase (createTable, sqlRunner), hyphenated (e10-front,
 * weaver-im) and underscored (nacos_get, db_util, update_xc_jvms) all occur, and Java String
 * equality is case-sensitive, so checkMem does not equal checkmem. The value nacos is a prefix of
 * nacos_get, nacos_push and nacos_error, so a startsWith check on NACOS matches all four tags
 * while equals picks one. These tags are separate from the LogType enum, whose COMMAND to INFO
 * members are enum values, not strings.
 */
public class LogTypeConstant {

    /**
     * 安装过程中生成的日志
     */
    public static final  String INSTALL = "install";

    /**
     * 创建表
     */
    public static final  String CREATE_TABLE = "createTable";

    /**
     * E10_FRONT
     */
    public static final  String E10_FRONT = "e10-front";

    /**
     * IM_REPLACE
     */
    public static final  String IM_REPLACE = "im-relplace";

    /**
     * WEAVER_IM
     */
    public static final  String WEAVER_IM = "weaver-im";

    /**
     * INIT_DB
     */
    public static final  String INIT_DB = "initDB";
    /**
     * nacos
     */
    public static final  String NACOS = "nacos";
    /**
     * nacos_get
     */
    public static final  String NACOS_GET = "nacos_get";
    /**
     * nacos_push
     */
    public static final  String NACOS_PUSH = "nacos_push";
    /**
     * nacos_error
     */
    public static final  String NACOS_ERROR = "nacos_error";
    /**
     * sqlRunner
     */
    public static final  String SQLRUNNER = "sqlRunner";
    /**
     *  checkMem
     */
    public static final  String CHECK_MEM = "checkMem";
    /**
     *  checkPort
     */
    public static final  String CHECK_PORT = "checkPort";
    /**
     *  sendFile
     */
    public static final  String SEND_FILE = "sendFile";
    /**
     *  diskSpace
     */
    public static final  String DISK_SPACE = "diskSpace";
    /**
     *  db_util
     */
    public static final  String DB_UTIL = "db_util";
    /**
     * serviceMapping
     */
    public static final  String SERVICE_MAPPING = "serviceMapping";


    /**
     *  progress
     */
    public static final  String PROGRESS = "progress";

    /**
     *  checkDbProp
     */
    public static final  String CHECK_DB_PROP = "checkDbProp";

    /**
     *  ebuilder
     */
    public static final  String EBUILDER = "ebuilder";
    /**
     *  update_xc_jvms
     */
    public static final  String UPDATE_XC_JVMS = "update_xc_jvms";
    /**
     *  unzip
     */
    public static final  String UNZIP = "unzip";
    /**
     *  configPushHistory
     */
    public static final  String CONFIG_PUSH_HISTORY = "configPushHistory";
    /**
     *  configIsChanged
     */
    public static final  String CONFIG_IS_CHANGED = "configIsChanged";

    /**
     *  syncUpSqlFile
     */
    public static final  String SYNC_UP_SQLFILE = "syncUpSqlFile";

    /**
     *  right
     */
    public static final  String RIGHT = "right";

    /**
     *  installMysql
     */
    public static final  String INSTALL_MYSQL = "installMysql";

    /**
     *  dockerInstall
     */
    public static final  String DOCKER_INSTALL = "dockerInstall";

    /**
     *  checkAround
     */
    public static final  String CHECK_AROUND = "checkAround";

    /**
     *  syncMainDB
     */
    public static final  String SYNC_MAINDB = "syncMainDB";
    /**
     *  deleteFile
     */
    public static final  String DELETE_FILE = "deleteFile";
    /**
     *  frontInfo
     */
    public static final  String FRONT_INFO = "frontInfo";
    /**
     *  serverDeployType
     */
    public static final  String SERVER_DEPLOGY_TYPE = "serverDeployType";

    /**
     *  fontConfig
     */
    public static final  String FONT_CONFIG = "fontConfig";
}
