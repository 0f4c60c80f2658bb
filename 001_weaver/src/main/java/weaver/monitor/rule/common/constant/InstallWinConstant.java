/*
 * Holds fixed strings for a Windows install: two PowerShell script names, a default JDK path and
 * many placeholder names that start with a dollar sign, which is PowerShell's variable form and
 * which the field comments call script parameters. All members are static final constants, so the
 * class keeps no state. Java string matching is case-sensitive, so mixed forms such as
 * $ServiceName and $Default_USER must be kept exactly as written.
 */
package weaver.monitor.rule.common.constant;

public class InstallWinConstant {
    //操作系统
    public static final String WINDOWS = "windows-";
    /**
     * Like INSTALL, this is a bare .ps1 file name with no directory part.
     */
    public static final String CONFIG = "install_conf.ps1";
    public static final String INSTALL = "Install.ps1";

    //安装目录
    public static final String INSTALL_DIR = "$INSTALL_DIR";
    //服务的端口
    public static final String INSTALL_PORT = "$INSTALL_PORT";
    public static final String INSTALL_PASSWORD = "$INSTALL_PASSWORD";
    //脚本里面JAVAHOME_PARAM
    public static final String JAVA_HOME = "$JAVA_HOME";
    //脚本中的服务名名称参数
    public static final String SERVICENAME = "$ServiceName";
    //通用JAVA的路径
    public static final String JAVA_HOME_PATH = "D:\\WEAVER\\JDK";
    //脚本中参数 JAVA启动的最大内存
    public static final String XMX = "$XMX";
    //脚本中参数 JAVA启动的最小内存
    public static final String XMS = "$XMS";
    //脚本中参数 JAVA启动的参数
    public static final String JVM_ARGS = "$JVM_ARGS";
    //脚本中默认IP参数
    public static final String DEFAULT_IP = "$DefaultIP";
    //是否配置了 DUBBO
    public static final String IS_CONFIG_DUBBO="$IS_CONFIG_DUBBO";
    public static final String DB_ADMIN_USER = "$DB_ADMIN_USER";
    public static final String DB_ADMIN_PASSWORD = "$DB_ADMIN_PASSWORD";
    public static final String WEAVER_PASSWORD = "$WEAVER_PASSWORD";
    public static final String IMSERVER_PASSWORD = "$IMSERVER_PASSWORD";
    public static final String RABBITMQ_MANAGE_PORT = "$RABBITMQ_MANAGE_PORT";
    /**
     * A boxed Integer holding 15672, the same number as PortConstant.RABBITMQ_MANAGEMENT_PORT_VAL;
     * they are separate fields, so editing one leaves the other unchanged.
     */
    public static final Integer RABBITMQ_MANAGE_PORT_VAL = 15672;
    public static final String DEFAULT_USER = "$Default_USER";
    public static final String DEFAULT_PASSWORD = "$Default_PASSWORD";
    public static final String NACOS_ADDR = "$Nacos_ADDRESS";
    public static final String NACOS_PORT = "$Nacos_Port";
    public static final String ZOOKEEPER_ADDR =  "$ZOOKEEPER_ADDR";
    public static final String WEAVER_GATEWAY_ADDR =  "$WEAVER_GATEWAY_ADDR";
    public static final String WEAVER_BASIC_ONLINE_WEB = "$WEAVER_BASIC_ONLINE_WEB";
    public static final String STORAGE_DIR = "$STORAGE_DIR" ;
    public static final String WEAVER_SECONDEV = "$WEAVER_SECONDEV";
    public static final String BUILD_DIR = "$BUILD_DIR";
    public static final String SSL_PORT = "$SSL_PORT";
    public static final String IM_CLUSTER_ADDR = "$IM_CLUSTER_ADDR";
    /**
     * Carries the leading dollar sign, whereas PortConstant.IM_PC_PORT is the bare text
     * IM_PC_PORT; the other IM_ names here differ from PortConstant's in the same way.
     */
    public static final String IM_PC_PORT = "$IM_PC_PORT";
    public static final String IM_SSL_PC_PORT = "$IM_SSL_PC_PORT";
    public static final String IM_PC_ADDR = "$IM_PC_ADDR";
    public static final String IM_MOBILE_PORT = "$IM_MOBILE_PORT";
    public static final String IM_SSL_MOBILE_PORT = "$IM_SSL_MOBILE_PORT";
    public static final String IM_MOBILE_ADDR = "$IM_MOBILE_ADDR";


}
