/*
 * Holds default ports for the install. Most entries are a String naming a configuration key, next
 * to an Integer whose name adds _VAL and which gives that key's default number. Some keys have no
 * _VAL partner, such as INC_ADDR, IM_PC_ADDR and E10_WEAVER_FORM_COMPONENT_PORT. STARTPORT,
 * MYSQL_PORT and the IM default-port fields are numbers with no key. The numbers are boxed Integer
 * constants, so compare them with equals or after unboxing, because == on two Integer objects
 * above 127 can be false even when the values match.
 */
package weaver.monitor.rule.common.constant;

/**
 * 安装的端口
 */
public class PortConstant {

    /**
     * 微服务中默认开启的端口
     */
    public static final Integer STARTPORT = 23000;
    /**
     * MYSQL端口
     */
    public static final Integer MYSQL_PORT = 3382;
    /**
     * MYSQL端口
     */
    public static final Integer MYSQL_PORT_LINUX = 3308;
    /**
     * 证书端口
     */
    public static final String LICENSE_PORT = "29999";
    /**
     * E10_FRONT_PORT端口
     */
    public static final String E10_FRONT_PORT = "E10_FRONT_PORT";
    public static final Integer E10_FRONT_PORT_VAL = 16000;
    /**
     * E10_FRONT_TENANT_PORT端口
     */
    public static final String E10_FRONT_TENANT_PORT = "E10_FRONT_TENANT_PORT";
    public static final Integer E10_FRONT_TENANT_PORT_VAL = 10789;

    /**
     * FRONT_INSTALL_PORT端口
     */
    public static final String FRONT_INSTALL_PORT = "INSTALL_PORT";
    /**
     * The key text is INSTALL_PORT, without the FRONT_ prefix of the field name, so anything keyed
     * by this constant uses INSTALL_PORT.
     */
    public static final Integer FRONT_INSTALL_PORT_VAL = 10180;

    /**
     * FRONT_PASSPORT_PORT端口
     */
    public static final String FRONT_PASSPORT_PORT = "FRONT_PASSPORT_PORT";
    public static final Integer FRONT_PASSPORT_PORT_VAL = 10282;

    /**
     * FRONT_TENANT_PORT端口
     */
    public static final String FRONT_TENANT_PORT = "FRONT_TENANT_PORT";
    public static final Integer FRONT_TENANT_PORT_VAL = 10381;

    /**
     * Address key with no default value in this class, unlike INC_PORT below.
     */
    public static final String INC_ADDR = "INC_ADDR";

    /**
     * INC_PORT端口
     */
    public static final String INC_PORT = "INC_PORT";
    public static final Integer INC_PORT_VAL = 20700;
    /**
     * E10_SAPI_PORT端口
     */
    public static final String E10_SAPI_PORT = "E10_SAPI_PORT";
    public static final Integer E10_SAPI_PORT_VAL = 10500;
    /**
     * IM_SERVER_PORT端口
     */
    public static final String IM_SERVER_PORT = "IM_SERVER_PORT";
    public static final Integer IM_SERVER_PORT_VAL = 10484;
    /**
     * IM_SERVER_DEFAULT_PORT
     */
    public static final Integer IM_SERVER_DEFAULT_PORT = 29090;
    /**
     * A directory path rather than a port; it ends in a slash, so appending a file name needs no
     * separator.
     */
    public static final String IM_SERVER_DEFAULT_PATH = "/opt/weaver-im/";

    /**
     * IM_PC_PORT端口
     */
    public static final String IM_PC_PORT = "IM_PC_PORT";
    public static final Integer IM_PC_PORT_VAL = 37070;
    /**
     * Paired with IM_PC_PORT_VAL above: 37070 is the default for the IM_PC_PORT key and 27070 is
     * exactly 10000 lower, and the mobile pair 35222 and 25222 keeps the same gap.
     */
    public static final Integer IM_PC_DEFAULT_PORT = 27070;
    /**
     * IM_SSL_PC_PORT端口
     */
    public static final String IM_SSL_PC_PORT = "IM_SSL_PC_PORT";
    public static final Integer IM_SSL_PC_PORT_VAL = 37443;

    public static final String IM_PC_ADDR = "IM_PC_ADDR";

    /**
     * IM_MOBILE_PORT端口
     */
    public static final String IM_MOBILE_PORT = "IM_MOBILE_PORT";
    public static final Integer IM_MOBILE_PORT_VAL = 35222;
    public static final Integer IM_MOBILE_DEFAULT_PORT = 25222;
    public static final Integer IM_MOBILE_WS_DEFAULT_PORT = 27000;
    /**
     * IM_SSL_MOBILE_PORT端口
     */
    public static final String IM_SSL_MOBILE_PORT = "IM_SSL_MOBILE_PORT";
    public static final Integer IM_SSL_MOBILE_PORT_VAL = 35443;

    /**
     * IM_MOBILE_ADDR
     */
    public static final String IM_MOBILE_ADDR = "IM_MOBILE_ADDR";

    /**
     * IM_MOBILE_PORT_ADDR
     */
    public static final String IM_MOBILE_PORT_ADDR = "IM_MOBILE_PORT_ADDR";

    /**
     * E10_WEAVER_FORM_COMPONENT_PORT端口
     */
    public static final String E10_WEAVER_FORM_COMPONENT_PORT = "E10_WEAVER_FORM_COMPONENT_PORT";
    /**
     * E10_OPEN_SERVER端口
     */
    public static final String E10_OPEN_SERVER_PORT = "E10_OPEN_SERVER_PORT";
    /**
     * ServerPortEnum.OPEN_SERVER uses this same key, E10_OPEN_SERVER_PORT, with 1310, so
     * ServerPortEnum.getport returns 1310 while this field is 10793, and which default applies
     * depends on which class is read. E10_OPEN_API_PORT likewise maps to 1300 there and 10686
     * here.
     */
    public static final Integer E10_OPEN_SERVER_PORT_VAL = 10793;

    /**
     * E10_OPEN_API端口
     */
    public static final String E10_OPEN_API_PORT = "E10_OPEN_API_PORT";
    public static final Integer E10_OPEN_API_PORT_VAL = 10686;

    /**
     * ES_ELECTION_PORT端口
     */
    public static final String ES_ELECTION_PORT = "es_election_port";
    public static final Integer ES_ELECTION_PORT_VAL = 9400;

    /**
     * Zookeeper端口
      */
    public static final String ZOOKEEPER_SERVER_PORT = "zookeeper_server_port";
    /**
     * This key and the ZooKeeper, RabbitMQ, Redis sentinel, gRPC and webapp keys after it are
     * lower-case with underscores, unlike the upper-case E10 and IM keys above, and String
     * equality is case-sensitive.
     */
    public static final Integer ZOOKEEPER_SERVER_PORT_VAL = 5888;

    public static final String ZOOKEEPER_LEADER_PORT = "zookeeper_leader_port";
    public static final Integer ZOOKEEPER_LEADER_PORT_VAL = 2888;

    public static final String ZOOKEEPER_ELECTION_PORT = "zookeeper_election_port";
    public static final Integer ZOOKEEPER_ELECTION_PORT_VAL = 3888;

    /**
     * rabbitMQ端口
     */
    public static final String RABBITMQ_EPMD_PORT = "rabbitmq_epmd_port";

    public static final Integer RABBITMQ_EPMD_PORT_VAL = 4369;

    public static final String RABBITMQ_NODE_PORT = "rabbitmq_node_port";

    public static final Integer RABBITMQ_NODE_PORT_VAL = 15772;

    public static final String RABBITMQ_MANAGEMENT_PORT = "rabbitmq_management_port";

    public static final Integer RABBITMQ_MANAGEMENT_PORT_VAL = 15672;

    /**
     * redis sentinel端口
     */
    public static final String REDIS_SENTINEL_PORT= "redis_sentinel_port";

    public static final Integer REDIS_SENTINEL_PORT_VAL= 16479;

    /**
     * grpc
     */
    public static final String GRPC_PORT= "grpc_port";

    public static final Integer GRPC_PORT_VAL= 11800;

    /**
     * webapp
     */
    public static final String WEBAPP_PORT= "webapp_port";

    public static final Integer WEBAPP_PORT_VAL= 11900;

    /**
     * weaver-intunifyauth-backserver
     */
    public static final String E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT = "E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT";

    /**
     * Matches the 1330 that ServerPortEnum.WEAVER_INTUNIFYAUTH_BACKSERVER gives the same key, so
     * getport on that key and this field agree.
     */
    public static final Integer E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT_VAL= 1330;

    public static final String SSL_PORT= "SSL_PORT";

    /**
     * 443 is the standard HTTPS port.
     */
    public static final Integer SSL_PORT_VAL= 443;
}
