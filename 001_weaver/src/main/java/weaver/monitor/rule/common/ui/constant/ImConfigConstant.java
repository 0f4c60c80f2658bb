/*
 * Central table of configuration key names for the IM stack. Upper-case names are written like
 * environment variables, dotted names are the property keys pushed to Nacos, and a few keys carry
 * an env. prefix for Redis. Only strings are kept here. The static block fills NacosMapping once
 * at class load, so a dotted Nacos key can be turned into the matching upper-case name. A key with
 * no pairing gives null.
 */
package weaver.monitor.rule.common.ui.constant;

import java.util.HashMap;
import java.util.Map;

public class ImConfigConstant {
    /**
     * LevelDB keys: storage path, install and log directories, then one master IP each for ppchat
     * 1 and 2 and group 1 and 2; none of them appear in NacosMapping.
     */
    public static final String WEAVER_IM_LEVELDB_PATH = "WEAVER_IM_LEVELDB_PATH";
    public static final String WEAVER_IM_LEVELDB_INSTALL = "WEAVER_IM_LEVELDB_INSTALL";
    public static final String WEAVER_IM_LEVELDB_LOG = "WEAVER_IM_LEVELDB_LOG";
    public static final String WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP = "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP";
    public static final String WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP = "WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP";
    public static final String WEAVER_IM_LEVELDB_GROUP1_MASTER_IP = "WEAVER_IM_LEVELDB_GROUP1_MASTER_IP";
    public static final String WEAVER_IM_LEVELDB_GROUP2_MASTER_IP = "WEAVER_IM_LEVELDB_GROUP2_MASTER_IP";


    /**
     * RABBITMPORT has to be used exactly as spelled, since NacosMapping pairs it with
     * weaver.rabbitmq.port; the Java home key has no pairing.
     */
    public static final String WEAVER_IM_JAVA_HOME = "WEAVER_IM_JAVA_HOME";
    public static final String RABBITMQUSER = "RABBITMQUSER";
    public static final String RABBITMQPWD = "RABBITMQPWD";
    public static final String RABBITMQHOST = "RABBITMQHOST";
    public static final String RABBITMPORT = "RABBITMPORT";

    /**
     * Redis keys for three separate uses, dbproxy, state and hook; dbproxy takes an IP while state
     * and hook take an address, and each also has a password.
     */
    public static final String WEAVER_DBPROXY_REDIS_IP = "WEAVER_DBPROXY_REDIS_IP";
    public static final String WEAVER_DBPROXY_REDIS_PWD = "WEAVER_DBPROXY_REDIS_PWD";
    public static final String WEAVER_STATE_REDIS_ADDR = "WEAVER_STATE_REDIS_ADDR";
    public static final String WEAVER_STATE_REDIS_PWD = "WEAVER_STATE_REDIS_PWD";
    public static final String WEAVER_HOOK_REDIS_ADDR = "WEAVER_HOOK_REDIS_ADDR";
    public static final String WEAVER_HOOK_REDIS_PWD = "WEAVER_HOOK_REDIS_PWD";
    public static final String WEAVER_IM_MONGODB_IP = "WEAVER_IM_MONGODB_IP";
    public static final String WEAVER_IM_MONGODB_ADDRS = "WEAVER_IM_MONGODB_ADDRS";
    /**
     * The constant name drops the WEAVER_IM_ prefix, but its value keeps it, so the string to look
     * for is WEAVER_IM_MONGODB_PORT.
     */
    public static final String MONGODB_PORT = "WEAVER_IM_MONGODB_PORT";
    public static final String WEAVER_IM_MONGODB_USER = "WEAVER_IM_MONGODB_USER";
    public static final String WEAVER_IM_MONGODB_PWD = "WEAVER_IM_MONGODB_PWD";
    public static final String WEAVER_IM_MONGODB_PATH = "WEAVER_IM_MONGODB_PATH";
    /**
     * The value is spelled MONOGDB, and pushNacos_weaver_im_monogdb_usesql uses the same spelling;
     * the mapping pairs the two, so any lookup must match it exactly.
     */
    public static final String WEAVER_IM_MONOGDB_USESQL = "WEAVER_IM_MONOGDB_USESQL";




    /**
     * Keys for the SQL driver: its SQL name, class name, URL, user and password, plus the MySQL
     * database name and the team list; each has a dotted twin in NacosMapping.
     */
    public static final String WEAVER_IM_DRIVER_SQLNAME = "WEAVER_IM_DRIVER_SQLNAME";
    public static final String WEAVER_IM_DRIVER_NAME = "WEAVER_IM_DRIVER_NAME";
    public static final String WEAVER_IM_DRIVER_URL = "WEAVER_IM_DRIVER_URL";
    public static final String WEAVER_IM_DRIVER_USER= "WEAVER_IM_DRIVER_USER";
    public static final String WEAVER_IM_DRIVER_PWD = "WEAVER_IM_DRIVER_PWD";
    public static final String WEAVER_IM_MYSQLDBNAME = "WEAVER_IM_MYSQLDBNAME";
    public static final String WEAVER_IM_DBETEAMS = "WEAVER_IM_DBETEAMS"; //各个数据库对应的团队

    /**
     * DBPROXYLDLIBRARYPATH has no dotted twin and is absent from NacosMapping.
     */
    public static final String DBPROXYLDLIBRARYPATH = "DBPROXYLDLIBRARYPATH";
     /**
      * Of the driver secret, IP and port keys, only the secret is paired in NacosMapping.
      */
     public static final String WEAVER_IM_DRIVER_SECRET = "WEAVER_IM_DRIVER_SECRET";
     public static final String WEAVER_IM_DRIVER_IP = "WEAVER_IM_DRIVER_IP";
     public static final String WEAVER_IM_DRIVER_PORT= "WEAVER_IM_DRIVER_PORT";

    //http内部环境变量
    public static final String HTTP_INTERNAL_ENV= "HTTP_INTERNAL_ENV";

    //https的环境变量
    public static final String HTTPS_WEAPP_ENV= "HTTPS_WEAPP_ENV";

    //im安装目录
    public static final String WEAVER_IM_INSTALL = "WEAVER_IM_INSTALL";
    //im日志目录
    public static final String WEAVER_IM_LOG = "WEAVER_IM_LOG";

    //im用到的转发、存储、辅助器
    public static final String WEAVER_IM_GROUP1_SID = "WEAVER_IM_GROUP1_SID";
    /**
     * SID keys for the first helper, the first ppchat, and the first connect instance, once for WS
     * and once for TCP; none are mapped.
     */
    public static final String WEAVER_IM_HELPER1_SID = "WEAVER_IM_HELPER1_SID";
    public static final String WEAVER_IM_PPCHAT1_SID = "WEAVER_IM_PPCHAT1_SID";
    public static final String WEAVER_IM_CONNECT1_WS_SID = "WEAVER_IM_CONNECT1_WS_SID";
    public static final String WEAVER_IM_CONNECT1_TCP_SID = "WEAVER_IM_CONNECT1_TCP_SID";

    /**
     * Of the center token and ES address keys, only WEAVER_IM_ES_ADDR is mapped, from
     * weaver.im.es.addr.
     */
    public static final String WEAVER_IM_CENTER_TOKEN = "WEAVER_IM_CENTER_TOKEN";
     public static final String WEAVER_IM_ES_ADDR = "WEAVER_IM_ES_ADDR";

     /**
      * Key for the IM cluster IP list; nothing in NacosMapping refers to it.
      */
     public static final String WEAVER_IM_CLUSTER_IPS= "WEAVER_IM_CLUSTER_IPS";


    /**
     * 推送至nacos的key
     */
     public static final String pushNacos_weaver_im_rockermq_addr = "weaver.im.rockermq.addr";
     /**
      * Most dotted keys start with weaver., but pushNacos_weaver_im_cloud_api_host holds
      * im.cloud.api.host, so a constant's name does not reliably predict its value; always use the
      * constant.
      */
     public static final String pushNacos_weaver_rabbitmq_user = "weaver.rabbitmq.user";
     public static final String pushNacos_weaver_rabbitmq_pwd = "weaver.rabbitmq.pwd";
     public static final String pushNacos_weaver_rabbitmq_host = "weaver.rabbitmq.host";
     public static final String pushNacos_weaver_rabbitmq_port = "weaver.rabbitmq.port";
     public static final String pushNacos_weaver_im_mqtype = "weaver.im.mqtype";
     public static final String pushNacos_weaver_im_monogdb_usesql = "weaver.im.monogdb.usesql";
     public static final String pushNacos_weaver_im_es_addr = "weaver.im.es.addr";
     public static final String pushNacos_weaver_im_cloud_api_host= "im.cloud.api.host";
     public static final String pushNacos_weaver_im_driver_sqlname = "weaver.im.driver.sqlname";
     public static final String pushNacos_weaver_im_driver_name = "weaver.im.driver.name";
     public static final String pushNacos_weaver_im_driver_url = "weaver.im.driver.url";
     public static final String pushNacos_weaver_im_driver_user = "weaver.im.driver.user";
     public static final String pushNacos_weaver_im_driver_pwd = "weaver.im.driver.pwd";
     public static final String pushNacos_weaver_im_mysql_dbname = "weaver.im.mysql.dbname";
     public static final String pushNacos_weaver_im_dbeteams= "weaver.im.dbeteams";

     public static final String pushNacos_weaver_im_driver_secret = "weaver.im.driver.secret";
     public static final String pushNacos_weaver_dbproxy_redis_ip = "weaver.dbproxy.redis.ip";
     public static final String pushNacos_weaver_dbproxy_redis_pwd = "weaver.dbproxy.redis.pwd";
    /**
     * The redis type and senmaster keys for dbproxy and state have no upper-case twin, nor do
     * rockermq addr and mqtype, so NacosMapping.get returns null for them.
     */
    public static final String pushNacos_weaver_dbproxy_redis_type= "weaver.dbproxy.redis.type";

    public static final String pushNacos_weaver_dbproxy_redis_senmaster="weaver.dbproxy.redis.senmaster";
    public static final String pushNacos_weaver_state_redis_senmaster="weaver.state.redis.senmaster";
    public static final String pushNacos_weaver_state_redis_addr = "weaver.state.redis.addr";
    public static final String pushNacos_weaver_state_redis_pwd = "weaver.state.redis.pwd";
    public static final String pushNacos_weaver_state_redis_type= "weaver.state.redis.type";
    public static final String pushNacos_weaver_hook_redis_addr= "weaver.hook.redis.addr";
    public static final String pushNacos_weaver_hook_redis_pwd= "weaver.hook.redis.pwd";
    public static final String pushNacos_weaver_im_mongodb_user= "weaver.im.mongodb.user";
    public static final String pushNacos_weaver_im_mongodb_pwd= "weaver.im.mongodb.pwd";
    public static final String pushNacos_weaver_im_mongodb_ip= "weaver.im.mongodb.ip";
    public static final String pushNacos_weaver_im_mongodb_port= "weaver.im.mongodb.port";
    public static final String pushNacos_weaver_im_mongodb_name= "weaver.im.mongodb.name";
    public static final String pushNacos_weaver_im_mongodb_addrs= "weaver.im.mongodb.addrs";
    /**
     * This constant name starts with lower-case pushnacos, unlike its neighbours; the mongodb name
     * and urlParam keys are not mapped.
     */
    public static final String pushnacos_weaver_im_mongodb_urlParam= "weaver.im.mongodb.urlParam";

     /**
      * Redis address keys with an env. prefix, one each for standalone, sentinel and cluster
      * setups; they are separate from the Nacos keys above and are not in the mapping.
      */
     public static final String ENV_REDIS_STANDALONE="env.weaver.standalone.redis.addr";
     public static final String ENV_REDIS_SENTINEL = "env.weaver.cache.redis.sentinel.nodes";
     public static final String ENV_REDIS_CLUSER = "env.weaver.cache.layering-cache.redis.cluster";

     /**
      * Server list key pushed to Nacos; it is not mapped.
      */
     public static final String pushNacos_weaver_im_server_list="weaver.im.server.list";

     /**
      * Middleware name and password keys; they are dotted but have no pushNacos_ prefix.
      */
     public static final String WEAVER_MIDDLE_NAME = "weaver.middle.name";
     public static final String WEAVER_MIDDLE_PWD = "weaver.middle.pwd";

     /**
      * Maps each of 25 Nacos property keys to the upper-case name of the same setting. Example:
      * get("weaver.im.mongodb.port") returns "WEAVER_IM_MONGODB_PORT" through MONGODB_PORT, while
      * get("weaver.im.mqtype") returns null. The map is public and modifiable, so a put from any
      * class changes it for every reader.
      */
     public static final Map<String,String> NacosMapping = new HashMap<>();
     static {
        // This runs once during class initialisation, before any code can read the map; every key
        // is distinct, so insertion order has no effect on lookups.
        NacosMapping.put(pushNacos_weaver_rabbitmq_user,RABBITMQUSER);
        NacosMapping.put(pushNacos_weaver_rabbitmq_pwd,RABBITMQPWD);
        NacosMapping.put(pushNacos_weaver_rabbitmq_host,RABBITMQHOST);
        NacosMapping.put(pushNacos_weaver_rabbitmq_port,RABBITMPORT);
        NacosMapping.put(pushNacos_weaver_im_monogdb_usesql,WEAVER_IM_MONOGDB_USESQL);
        NacosMapping.put(pushNacos_weaver_im_es_addr,WEAVER_IM_ES_ADDR);
        NacosMapping.put(pushNacos_weaver_im_driver_name,WEAVER_IM_DRIVER_NAME);
        NacosMapping.put(pushNacos_weaver_im_driver_sqlname,WEAVER_IM_DRIVER_SQLNAME);
        NacosMapping.put(pushNacos_weaver_im_driver_url,WEAVER_IM_DRIVER_URL);
        NacosMapping.put(pushNacos_weaver_im_driver_user,WEAVER_IM_DRIVER_USER);
        NacosMapping.put(pushNacos_weaver_im_driver_pwd,WEAVER_IM_DRIVER_PWD);
        NacosMapping.put(pushNacos_weaver_im_mysql_dbname,WEAVER_IM_MYSQLDBNAME);
        NacosMapping.put(pushNacos_weaver_im_dbeteams,WEAVER_IM_DBETEAMS);
        NacosMapping.put(pushNacos_weaver_im_driver_secret,WEAVER_IM_DRIVER_SECRET);
        NacosMapping.put(pushNacos_weaver_dbproxy_redis_ip,WEAVER_DBPROXY_REDIS_IP);
        NacosMapping.put(pushNacos_weaver_dbproxy_redis_pwd,WEAVER_DBPROXY_REDIS_PWD);
        NacosMapping.put(pushNacos_weaver_state_redis_addr,WEAVER_STATE_REDIS_ADDR);
        NacosMapping.put(pushNacos_weaver_state_redis_pwd,WEAVER_STATE_REDIS_PWD);
        NacosMapping.put(pushNacos_weaver_hook_redis_addr,WEAVER_HOOK_REDIS_ADDR);
        NacosMapping.put(pushNacos_weaver_hook_redis_pwd,WEAVER_HOOK_REDIS_PWD);
        NacosMapping.put(pushNacos_weaver_im_mongodb_user,WEAVER_IM_MONGODB_USER);
        NacosMapping.put(pushNacos_weaver_im_mongodb_pwd,WEAVER_IM_MONGODB_PWD);
        NacosMapping.put(pushNacos_weaver_im_mongodb_ip,WEAVER_IM_MONGODB_IP);
        NacosMapping.put(pushNacos_weaver_im_mongodb_addrs,WEAVER_IM_MONGODB_ADDRS);
        NacosMapping.put(pushNacos_weaver_im_mongodb_port,MONGODB_PORT);
     }

}
