/*
 * Holds a fixed table of inspection rules. Each rule names a setting or probe result (the item),
 * the handler kind that compares it, the expected value, a remediation hint, a group name and a
 * category label. Callers look up one rule with get, by item compared without regard to case, or
 * collect every item of a group with getItemsByGroupName, where the group is also matched ignoring
 * case. A rule's check hands an observed string and the stored expected value to the handler of
 * its CheckHandlerType, so all comparison logic lives in that handler. Nothing changes after class
 * loading, and both lookups scan constants in declaration order.
 */
package weaver.monitor.rule.common.serviceInspection.enums;

import java.util.ArrayList;
import java.util.List;

    /**
     * Each constant takes its arguments in the order group name, category label, item, handler
     * kind, expected value, suggestion, which differs from the field order below, so keep that
     * order when adding rules. Declaration order matters because both static lookups walk values()
     * from the top.
     */
    public enum ConfigRules {
        /**
         * Nacos weaver-config
         */
        WEAVER_LOGGING_LEVEL("weaver-config","日志级别", "logging.level", CheckHandlerType.FIXED, "error",
                "logging.level 开头并且是debug或者info结尾的需要都改成error"),
        /**
         * Expected values are stored as strings even when they read as booleans or numbers, as
         * "true" does here. Check hands them to the handler unchanged, so any parsing is the
         * handler's job.
         */
        WEAVER_LIMITCURRENT_ENABLE("weaver-config","卡慢限流", "weaver.limitCurrent.enable", CheckHandlerType.FIXED, "true",
                "将配置改为false的全部去掉或者改为true"),
        WEAVER_MYBATIS_PLUS_MULTINONE_BIG_LIMIT_SQL_FLAG("weaver-config","大结果集限流", "weaver.mybatis-plus.multinone.big.limit.sql.flag", CheckHandlerType.FIXED, "true",
                "false的改为true"),
        /**
         * Two rules may share a category label, as this one does with the constant above. Only the
         * item, never the label, identifies a rule in get.
         */
        WEAVER_MYBATIS_PLUS_EXTERNAL_BIG_LIMIT_SQL_SIZE("weaver-config","大结果集限流", "weaver.mybatis-plus.external.big.limit.sql.size", CheckHandlerType.FIXED, "100000",
                "将值设置成100000"),
        WEAVER_SPRING_DATASOURCE_DRUID_REMOVEABANDONED("weaver-config","连接池是否启用废弃连接回收", "spring.datasource.druid.removeAbandoned", CheckHandlerType.FIXED, "false",
                "将值设置成false"),
        WEAVER_SPRING_DATASOURCE_DRUID_REMOVEABANDONEDTRACE("weaver-config","连接池废弃连接堆栈跟踪", "spring.datasource.druid.removeAbandonedTrace", CheckHandlerType.FIXED, "false",
                "将值设置成false"),
        /**
         * The three pool-size rules use SIMPLED, a handler kind distinct from FIXED. How it weighs
         * the observed number against the stored "30" is defined only by the handler behind
         * CheckHandlerType.
         */
        WEAVER_SPRING_DATASOURCE_DRUID_INITIALSIZE("weaver-config","连接池初始连接数", "spring.datasource.druid.initialSize", CheckHandlerType.SIMPLED, "30",
                "将值设置成false"),
        WEAVER_SPRING_DATASOURCE_DRUID_MINIDLE("weaver-config","连接池最小空闲连接数", "spring.datasource.druid.minIdle", CheckHandlerType.SIMPLED, "30",
                "将值设置成false"),
        WEAVER_SPRING_DATASOURCE_DRUID_MAXACTIVE("weaver-config","连接池最大活跃连接数", "spring.datasource.druid.maxActive", CheckHandlerType.SIMPLED, "100",
                "将值设置成false"),
        WEAVER_MYBATIS_PLUS_ENABLE_TENANTMONITOR("weaver-config","租户字段检测功能", "weaver.mybatis-plus.enable_tenantmonitor", CheckHandlerType.FIXED, "false",
                " 注释掉该配置项或者改成false"),
        /**
         * The item here is the marker "**" rather than a setting key, so getItemsByGroupName
         * reports this rule's value, a logger class name, in place of the item. Passing "**" to
         * get still returns this constant, since it is the only one with that item.
         */
        WEAVER_MYBATIS_SQLLOG("weaver-config","mybatis-sql日志", "**", CheckHandlerType.FORBID, "org.apache.ibatis.logging.stdout.StdOutImpl",
                " 注释掉该配置项"),
        /**
         * FORBID_ITEM rules, like NEED_ITEM rules further down, carry an empty expected value. The
         * rule is identified by its item alone, and check passes the empty string as the expected
         * value.
         */
        WEAVER_SPRING_APPLICAITON_NAME("weaver-config","Nacos配置项检查", "spring.applicaiton.name", CheckHandlerType.FORBID_ITEM, "",
                "禁止配置spring.applicaiton.name属性"),
        WEAVER_DUBBO_CONSUMER_TIMEOUT("weaver-config","Nacos配置项检查", "dubbo.consumer.timeout", CheckHandlerType.FORBID_ITEM, "",
                "禁止配置dubbo.consumer.timeout属性"),
        WEAVER_DUBBO_PROVIDER_DEPLAY("weaver-config","Nacos配置项检查", "dubbo.provider.deplay", CheckHandlerType.FORBID_ITEM, "",
                "禁止配置dubbo.provider.deplay属性"),
        /**
         * CONTAIN rules store a fragment, here a JDBC parameter, rather than a whole value. The
         * handler receives the observed string first and this fragment second.
         */
        WEAVER_SPRING_DATASOURCE_URL("weaver-config","数据库url", "spring.datasource.url", CheckHandlerType.CONTAIN, "autoReconnect=true",
                "spring.datasource.url需要有jdbc参数 autoReconnect=true配置"),
        /**
         * 管理节点服务启动参数
         */
        JVM_MAXMETASPACESIZE("JVM","应用启动参数", "-XX:MaxMetaspaceSize", CheckHandlerType.LOWER_LIMIT, "1000m",
                "单体建议设置3G，组合建议设置1g"),
        /**
         * The leading space makes this item differ from the one two lines up, because
         * equalsIgnoreCase does not trim. get therefore treats " -XX:MaxMetaspaceSize" and
         * "-XX:MaxMetaspaceSize" as separate keys, and both rules appear in the "JVM" group's item
         * list.
         */
        JVM_ALLINONEMAXMETASPACESIZE("JVM","应用启动参数", " -XX:MaxMetaspaceSize", CheckHandlerType.LOWER_LIMIT, "3000m",
                "单体建议设置3G，组合建议设置1g"),
        JVM_MAXDIRECTMEMORYSIZE("JVM","应用启动参数", "-XX:MaxDirectMemorySize", CheckHandlerType.LOWER_LIMIT, "1000m",
                "单体1.5g，组合1g"),
        /**
         * Within group "JVM" every item is the literal flag text. Callers of get must pass the
         * flag with its leading dash and, for -XX boolean switches, the plus sign.
         */
        JVM_USEG1GC("JVM","应用启动参数", "-XX:+UseG1GC", CheckHandlerType.NEED_ITEM, "",
                "增加参数 -XX:+UseG1GC"),
        JVM_DISABLEEXPLICITGC("JVM","应用启动参数", "-XX:+DisableExplicitGC", CheckHandlerType.NEED_ITEM, "",
                "增加参数 -XX:+DisableExplicitGC"),
        JVM_INITIALCODECACHESIZE("JVM","应用启动参数", "-XX:InitialCodeCacheSize", CheckHandlerType.FIXED, "128m",
                "标准配置 -XX:InitialCodeCacheSize=128m"),
        JVM_RESERVEDCODECACHESIZE("JVM","应用启动参数", "-XX:ReservedCodeCacheSize", CheckHandlerType.FIXED, "512m",
                "标准配置 -XX:ReservedCodeCacheSize=512m"),
        /**
         * Items may stop before an assignment. This one is the -D property name without the equals
         * sign, while the suggestion shows the full form.
         */
        JVM_WEAVER_CONFIGCENTER_ADDR("JVM", "应用启动参数", "-Dweaver.framework.configcenter.address", CheckHandlerType.NEED_ITEM, "",
                "标准配置 -Dweaver.framework.configcenter.address="),
        /**
         * Linux服务器
         */

        SERVER_HOSTNAME("Hostname", "系统设置hosts配置", "hostname", CheckHandlerType.NEED_ITEM, "", "hostname需要配置"),
        /**
         * Limits carry their units inside the string, such as "5MB/s" here or "10ms" further down.
         * Nothing in this enum normalises them, so the LOWER_LIMIT or UPPER_LIMIT handler receives
         * the text exactly as written.
         */
        SERVER_DISKSPEED("DiskSpeed", "服务器磁盘性能", "diskSpeed", CheckHandlerType.LOWER_LIMIT, "5MB/s",
                "应用/周边服务器：结果是5M以上算一般，10M以上最好"),
        SERVER_DBDISKSPEED("DiskSpeed", "数据库服务器磁盘性能", "dbDiskSpeed", CheckHandlerType.LOWER_LIMIT, "10MB/s",
                "数据库服务器：结果是10M/s以上算一般，20M以上最好"),
        SERVER_PING("ping", "应用服务器其他中间件网络检查", "ping", CheckHandlerType.UPPER_LIMIT, "10ms",
                "应用到周边服务器的网络延迟要在10ms以内"),
        SERVER_NFS("NFS", "NFS挂载盘性能检查", "nfsTarget", CheckHandlerType.LOWER_LIMIT, "5MB/s",
                "应用/周边服务器：结果是5M以上算一般，10M以上最好;数据库服务器：结果是10M以上算一般，20M以上最好"),
        /**
         * The stored limit is the bare string "85", with no percent sign, and that string is what
         * reaches the handler.
         */
        SERVER_DISKSPACE("DiskSpace", "服务器磁盘空间检查", "diskSpace", CheckHandlerType.UPPER_LIMIT, "85",
                "挂载点磁盘空间已占用超过85%，请注意及时清理冗余文件或扩容"),
        SERVER_TOO_MANY_OPEN_FILES_INSTANCES("TooManyOpenFiles", "服务器TooManyOpenFiles优化配置检查", "fs.inotify.max_user_instances", CheckHandlerType.LOWER_LIMIT, "8192",
                "要求fs.inotify.max_user_instance参数值不低于8192"),
        SERVER_TOO_MANY_OPEN_FILES_WATCHES("TooManyOpenFiles", "服务器TooManyOpenFiles优化配置检查", "fs.inotify.max_user_watches", CheckHandlerType.LOWER_LIMIT, "524288",
                "要求fs.inotify.max_user_watches参数值不低于524288"),
        SERVER_TIME_ZONE("TimeZone", "服务器时区检查", "timeZone", CheckHandlerType.CONTAIN, "+0800","要求时区为东八区"),
        SERVER_SELINUX("SELinux", "SELinux检查", "SELinux", CheckHandlerType.FIXED, "Disabled", "要求关闭SELinux"),
        /**
         * REVERSE_CONTAIN rules can store several accepted values as one comma-separated string,
         * here two locale names. The list is kept as a single string in this enum and handed to
         * the handler whole.
         */
        SERVER_LOCALE("Locale", "服务器编码检查", "locale", CheckHandlerType.REVERSE_CONTAIN, "zh_CN.UTF-8,en_US.UTF-8", "要求服务器编码为zh_CN.UTF-8或en_US.UTF-8"),
        SERVER_IPV6_DISABLED("IPv6Disabled", "服务器IPv6禁用检查", "IPv6Disabled", CheckHandlerType.FIXED, "net.ipv6.conf.all.disable_ipv6 = 1", "要求服务器禁用IPv6"),
        SERVER_JAVA_VERSION("JavaVersion", "服务JDK版本检查", "javaVersion", CheckHandlerType.LOWER_LIMIT, "180201", "要求JDK版本为1.8.0_201或更高版本，但不能超过8这个大版本"),
        SERVER_SERVICE_IPTABLES_STATUS("LinuxCheck", "SELinux检查", "service.iptables.status", CheckHandlerType.FIXED, "disabled", "要求关闭防火墙"),
        SERVER_SYSTEMCTL_STATUS_FIREWALLD("LinuxCheck", "SELinux检查", "systemctl.status.firewalld", CheckHandlerType.FIXED, "disabled", "要求关闭防火墙"),
        SERVER_SSHD_CONFIG_SSH_RSA("LinuxCheck", "SELinux检查", "sshd_config.ssh_rsa", CheckHandlerType.CONTAIN, "ssh_rsa", "要求配置ssh_rsa"),
        SERVER_UNZIP("LinuxCheck", "LinuxCheck", "unzip", CheckHandlerType.FIXED, "true", "要求安装unzip"),
        SERVER_VM_MAX_MAP_COUNT("LinuxCheck", "LinuxCheck", "vm.max_map_count", CheckHandlerType.FIXED, "262144", "建议值为：262144"),
        /**
         * 服务自启动检测
         */
        SERVER_RC_LOCAL_RABBITMQ("groupNameService", "周边服务自启动配置检查", "rc.local_rabbitmq", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入rabbitmq服务启动命令"),
        /**
         * All four auto-start rules and several later ones share group "groupNameService" although
         * they sit under different section comments. getItemsByGroupName("groupNameService")
         * therefore gathers items from across the whole enum, in declaration order.
         */
        SERVER_RC_LOCAL_NACOS("groupNameService","周边服务自启动配置检查", "rc.local_nacos", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入nacos服务启动命令"),
        SERVER_RC_LOCAL_NGINX("groupNameService","周边服务自启动配置检查", "rc.local_nginx", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入nginx服务启动命令"),
        SERVER_RC_LOCAL_EMONITOR("groupNameService","周边服务自启动配置检查", "rc.local_emonitor", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入emonitor服务启动命令"),
        /**
         * 异常进程检查
         */
        SERVER_PROCESS360("groupNameService", "异常进程检查", "360process", CheckHandlerType.FIXED, "true", "服务器禁止安装360杀毒软件"),

        /**
         * 服务器安装字体检测
         */
        SERVER_FONT_SERIF("groupNameService", "服务器安装字体检查", "server.font.Serif", CheckHandlerType.FIXED, "true", "需要安装思源宋体可变字体：SourceHanSerif-VF.ttf"),
        SERVER_FONT_SANS("groupNameService", "异常进程检查", "server.font.Sans", CheckHandlerType.FIXED, "true", "需要安装思源黑体可变字体：SourceHanSans-VF.ttf"),
        /**
         * RabbitMQ配置文件权限检查
         */
        RABBITMQ_RABBITMQ_PERMISSIONS("RabbitMQService", "RabbitMQ配置文件权限检查", "rabbitmq_permissions", CheckHandlerType.REVERSE_CONTAIN, "755", "要求/etc/rc.d/rc.local权限为755"),
        /**
         * Tomcat根目录权限检查
         */
        TOMCAT_PERMISSIONS("TomcatService", "Tomcat根目录权限检查", "tomcat_permissions", CheckHandlerType.REVERSE_CONTAIN, "755", "要求tomcat根目录权限为755"),
        /**
         * 中间件--rabbitmq检查
         */
        RABBITMQ_VM_MEMORY_HIGH_WATERMARK_ABSOLUTE("RabbitMQService", "中间件rabbitmq配置", "vm_memory_high_watermark.absolute", CheckHandlerType.LOWER_LIMIT, "2GB", "值需要大于等于2GB"),
        /**
         * The expected value contains literal braces as plain characters. Nothing in this enum
         * substitutes the placeholder, so it is passed to the handler as written.
         */
        RABBITMQ_SYS_PREFIX("RabbitMQService", "中间件rabbitmq配置", "install_dir", CheckHandlerType.FIXED, "SYS_PREFIX={{ INSTALL_DIR }}", "要求属性值：SYS_PREFIX={{ INSTALL_DIR }}"),
        /**
         * Item and expected value are the same string here, so the whole configuration line serves
         * as the lookup key.
         */
        RABBITMQ_CLUSTER_PARTITION_HANDLING("RabbitMQService", "中间件rabbitmq配置", "{cluster_partition_handling, autoheal}", CheckHandlerType.FIXED, "{cluster_partition_handling, autoheal}", "要求属性值：{cluster_partition_handling, autoheal}"),
        RABBITMQ_SSL("RabbitMQService", "中间件rabbitmq配置", "rabbitmq_ssl", CheckHandlerType.UPPER_LIMIT, "111", "要求属性值：SSL版本<=1.1.1 高版本erlang会报错"),
        /**
         * 以下为中间件rabbitmq检查
         */
        RABBITMQ_VERSION("RabbitMQService", "RabbitMQ版本检查", "rabbitmq_version", CheckHandlerType.REVERSE_CONTAIN, "3.7.27", "要求RabbitMQ版本为3.7.27"),
        RABBITMQ_PLUGIN_MANAGEMENT("RabbitMQService", "RabbitMQ插件检查", "rabbitmq.plugin.rabbitmq_management", CheckHandlerType.FIXED, "true", "需要安装此插件：rabbitmq-managment"),
        /**
         * REDIS
         */
        REDIS_SAVE("RedisService", "REDIS巡检持久化配置", "save", CheckHandlerType.FIXED, "''", "注释原来save配置并添加 save '' "),
        /**
         * maxclients is a LOWER_LIMIT on a plain integer string. maxmemory on the next line is
         * checked by FIXED rather than by a limit handler, even though its value also reads as a
         * size.
         */
        REDIS_MAXCLIENTS("RedisService", "REDIS巡检limit配置", "maxclients", CheckHandlerType.LOWER_LIMIT, "30000", "值需要大于等于30000"),
        REDIS_MAXMEMORY("RedisService", "REDIS巡检limit配置", "maxmemory", CheckHandlerType.FIXED, "4gb", "建议调整为4gb"),
        /**
         * An empty suggestion is allowed, and getSuggest then returns "" rather than null.
         */
        REDIS_MAXMEMORY_POLICY("RedisService", "REDIS巡检limit配置", "maxmemory-policy", CheckHandlerType.FIXED, "allkeys-lru", ""),

        /**
         * Items may contain spaces, as "rename-command flushdb" does, and get compares them whole.
         * The expected value is the two-character string of two single quotes, not an empty
         * string.
         */
        REDIS_REDIS_FLUSHDB("RedisService", "Redis高危命令检查", "rename-command flushdb", CheckHandlerType.FIXED, "''", "推荐配置rename-command flushdb ''"),
        REDIS_REDIS_FLUSHALL("RedisService", "Redis高危命令检查", "rename-command flushall", CheckHandlerType.FIXED, "''", ""),
        REDIS_REDIS_FLUSHKEYS("RedisService", "Redis高危命令检查", "rename-command keys", CheckHandlerType.FIXED, "''", ""),
        REDIS_MEMALLOCATOR("RedisService", "REDIS内存分配器检查", "redis-mem_allocator", CheckHandlerType.CONTAIN, "jemalloc", "Redis内存分配器标准需指定为：jemalloc"),
        /**
         * This rule sits in the Redis section but belongs to group "groupNameService", not
         * "RedisService". It is listed with the other groupNameService items.
         */
        REDIS_MAXTOTAL("groupNameService", "单体缓存配置检查", "weaver.cache.layering-cache.redis.maxTotal", CheckHandlerType.FIXED, "300", "要求属性值：weaver.cache.layering-cache.redis.maxTotal=300"),
        /**
         * 以下为微搜Elasticsearch检查
         */
        ES_XMX("ESService", "微搜ES内存配置", "ES_Xmx", CheckHandlerType.LOWER_LIMIT, "2g", "值不能低于2g"),
        /**
         * The "ESService" heap floors use a lowercase unit ("2g"), while the ELK pair further down
         * uses "4G". The case of the unit is kept in the string handed to the handler.
         */
        ES_XMS("ESService", "微搜ES内存配置", "ES_Xms", CheckHandlerType.LOWER_LIMIT, "2g", "值不能低于2g"),
        ES_HTTP_CORS_ENABLED("ESService", "微搜ES配置检查", "http.cors.enabled", CheckHandlerType.FIXED, "true", "要求属性值：http.cors.enabled: true"),
        /**
         * The stored value includes the double quotes around the asterisk, so the expected text is
         * three characters long.
         */
        ES_HTTP_CORS_ALLOWORIGIN("ESService", "微搜ES配置检查", "http.cors.allow-origin", CheckHandlerType.FIXED, "\"*\"", "要求属性值：http.cors.allow-origin: \"*\""),
        ES_XPACK_LICENSE_SELF_GENERATED_TYPE("ESService", "微搜ES配置检查", "xpack.license.self_generated.type", CheckHandlerType.FIXED, "basic", "要求属性值：xpack.license.self_generated.type: basic"),
        ES_XPACK_SECURITY_TRANSPORT_SSL_ENABLED("ESService", "微搜ES配置检查", "xpack.security.transport.ssl.enabled", CheckHandlerType.FIXED, "false", "要求属性值：xpack.security.transport.ssl.enabled: false"),
        ES_XPACK_SECURITY_ENABLED("ESService", "微搜ES配置检查", "xpack.security.enabled", CheckHandlerType.FIXED, "false", "要求属性值：xpack.security.enabled: false"),
        ES_XPACK_ML_ENABLED("ESService", "微搜ES配置检查", "xpack.ml.enabled", CheckHandlerType.FIXED, "false", "要求属性值：xpack.ml.enabled: false"),
        ES_XPACK_SECURITY_TRANSPORT_SSL_VERIFICATION_MODE("ESService", "微搜ES配置检查", "xpack.security.transport.ssl.verification_mode", CheckHandlerType.FIXED, "certificate", "要求属性值：xpack.security.transport.ssl.verification_mode: certificate"),
        ES_XPACK_SECURITY_TRANSPORT_SSL_KEY("ESService", "微搜ES配置检查", "xpack.security.transport.ssl.key", CheckHandlerType.FIXED, "certs/za-test.key", "要求属性值：xpack.security.transport.ssl.key: certs/za-test.key"),
        ES_XPACK_SECURITY_TRANSPORT_SSL_CERTIFICATE("ESService", "微搜ES配置检查", "xpack.security.transport.ssl.certificate", CheckHandlerType.FIXED, "certs/za-test.crt", "要求属性值：xpack.security.transport.ssl.certificate: certs/za-test.crt"),
        ES_XPACK_SECURITY_TRANSPORT_SSL_CERTIFICATE_AUTHORITIES("ESService", "微搜ES配置检查", "xpack.security.transport.ssl.certificate_authorities", CheckHandlerType.FIXED, "certs/ca.crt", "要求属性值：xpack.security.transport.ssl.certificate_authorities: certs/ca.crt"),
        ES_VERSION("ESService", "微搜ES配置检查", "ES_version", CheckHandlerType.FIXED, "7.17.18", "要求版本：7.17.18"),
        /**
         * These rules are split over "ESService", "ElasticsearchService" and
         * "ElasticsearchPluginService", and each group name returns only its own items. This item
         * uses dots in auto.create.index, while the suggestion shows an underscore; get matches
         * the item text only.
         */
        ES_ACTION_AUTO_CREATE_INDEX("ElasticsearchService", "ES自身配置检查", "action.auto.create.index", CheckHandlerType.FIXED, "true", "要求属性值：action.auto_create_index: true"),
        ES_CLUSTER_MAX_SHARDS_PER_NODE("ElasticsearchService", "ES自身配置检查", "cluster.max_shards_per_node", CheckHandlerType.FIXED, "5000", "要求属性值：cluster.max_shards_per_node: 5000"),
        ES_ANALYSIS_HANLP("ElasticsearchService", "ES自身配置检查", "es-grant", CheckHandlerType.FIXED, "true", "配置与标准不符，请检查"),
        /**
         * UN_FIXED is used where one value is to be ruled out, here "root" as the process user,
         * per the suggestion. EMONITOR_ROBOT_PID_USER further down pairs the same value with
         * FIXED, the opposite requirement.
         */
        ES_ESPIDUSER("ElasticsearchService", "ES自身配置检查", "es.pid.user", CheckHandlerType.UN_FIXED, "root", "es需要低权限运行,禁止使用root用户启动"),
        /**
         * 以下为微搜Elasticsearch插件检查
         */
        ES_ANALYSISHANLP("ElasticsearchPluginService", "ES插件检查", "analysis-hanlp", CheckHandlerType.FIXED, "true", "es需要安装analysis-hanlp插件"),
        ES_ANALYSISDATA("ElasticsearchPluginService", "ES插件检查", "analysis-data", CheckHandlerType.FIXED, "true", "es需要安装analysis-data插件"),
        ES_ANALYSISIK("ElasticsearchPluginService", "ES插件检查", "analysis-ik", CheckHandlerType.FIXED, "true", "es需要安装analysis-ik插件"),
        ES_ANALYSISPINYIN("ElasticsearchPluginService", "ES插件检查", "analysis-pinyin", CheckHandlerType.FIXED, "true", "es需要安装analysis-pinyin插件"),
        /*
         * ELK配置
         */
        ELK_XMX("ELKService", "ELK ES内存配置", "ELK_Xmx", CheckHandlerType.LOWER_LIMIT, "4G", "值不能低于4g"),
        ELK_XMS("ELKService", "ELK ES内存配置", "ELK_Xms", CheckHandlerType.LOWER_LIMIT, "4G", "值不能低于4g"),
        /**
         * Nginx-Cache配置检查
         */
        NGINX_CACHE("Nginx_cahe", "Nginx静态缓存配置", "map $sent_http_content_type $my_Cache_Control",
                CheckHandlerType.CONTAIN, "map $sent_http_content_type $my_Cache_Control", "增加nginx缓存配置"),
        /**
         * Nginx配置检查
         */
        NGINX_SERVER_TOKENS("NginxService", "Nginx自身配置检查", "nginx.server_tokens", CheckHandlerType.CONTAIN, "server_tokens off;", "要求配置值：server_tokens off;"),
        /**
         * Nginx rules of kind CONTAIN store a whole directive, including its trailing semicolon,
         * as the fragment passed to the handler.
         */
        NGINX_SERVER_TAG("NginxService", "Nginx自身配置检查", "nginx.server_tag", CheckHandlerType.CONTAIN, "server_tag off;", "要求配置值：server_tag off;"),
        NGINX_WORKER_CONNECTIONS("NginxService", "Nginx自身配置检查", "nginx.worker_connections", CheckHandlerType.CONTAIN, "worker_connections 65535", "要求配置值：worker_connections 65535"),
        NGINX_UPSTREAM_CHECK_MODULE_MASTER("NginxService", "Nginx自身配置检查", "nginx_upstream_check_module-master", CheckHandlerType.FIXED, "true", "要求安装模块：nginx_upstream_check_module-master"),
        NGINX_STICKY_MODULE_NG("NginxService", "Nginx自身配置检查", "nginx-sticky-module-ng", CheckHandlerType.FIXED, "true", "要求安装模块：nginx-sticky-module-ng"),
        NGINX_HTTP_UPSTREAM_SESSION_STICKY_MODULE("NginxService", "Nginx自身配置检查", "ngx_http_upstream_session_sticky_module", CheckHandlerType.FIXED, "true", "要求安装模块：ngx_http_upstream_session_sticky_module"),
        NGINX_HEADER_HOST("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header Host", CheckHandlerType.FIXED, "proxy_set_header Host $http_host;", "要求配置值：proxy_set_header Host $http_host;"),
        NGINX_HEADER_SHeader("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header S-Header", CheckHandlerType.FIXED, "proxy_set_header S-Header foreign;", "要求配置值：proxy_set_header S-Header foreign;"),
        NGINX_HEADER_XREALIP("NginxService", "Nginx自身配置检查", "nginx.pproxy_set_header X-Real-IP", CheckHandlerType.FIXED, "proxy_set_header X-Real-IP $remote_addr;", "要求配置值：proxy_set_header X-Real-IP $remote_addr;"),
        NGINX_HEADER_XFORWARDEDFOR("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header X-Forwarded-For", CheckHandlerType.FIXED, "proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;", "要求配置值：proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;"),
        NGINX_HEADER_SCHEMA("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header Scheme", CheckHandlerType.FIXED, "proxy_set_header Scheme $scheme;", "要求配置值：proxy_set_header Scheme $scheme;"),
        /**
         * The expected value keeps the run of spaces after proxy_redirect. It is stored verbatim,
         * and this enum collapses no whitespace.
         */
        NGINX_REDIRECT("NginxService", "Nginx自身配置检查", "nginx.proxy_redirect", CheckHandlerType.FIXED, "proxy_redirect     off;", "要求配置值：proxy_redirect     off;"),
        NGINX_CONNECT_TIMEOUT("NginxService", "Nginx自身配置检查", "nginx.proxy_connect_timeout", CheckHandlerType.FIXED, "proxy_connect_timeout 2s;", "要求配置值：proxy_connect_timeout 2s;"),
        NGINX_READ_TIMEOUT("NginxService", "Nginx自身配置检查", "nginx.proxy_read_timeout", CheckHandlerType.FIXED, "proxy_read_timeout 300s;", "要求配置值：proxy_read_timeout 300s;"),
        NGINX_SEND_TIMEOUT("NginxService", "Nginx自身配置检查", "nginx.proxy_send_timeout", CheckHandlerType.FIXED, "proxy_send_timeout 300s;", "要求配置值：proxy_send_timeout 300s;"),
        NGINX_BUFFER_SIZE("NginxService", "Nginx自身配置检查", "nginx.proxy_buffer_size", CheckHandlerType.FIXED, "proxy_buffer_size 64k;", "要求配置值：proxy_buffer_size 64k;"),
        NGINX_BUFFERS("NginxService", "Nginx自身配置检查", "nginx.proxy_buffers", CheckHandlerType.FIXED, "proxy_buffers 4 32k;", "要求配置值：proxy_buffers 4 32k;"),
        NGINX_BUSY_BUFFERS_SIZE("NginxService", "Nginx自身配置检查", "nginx.proxy_busy_buffers_size", CheckHandlerType.FIXED, "proxy_busy_buffers_size 64k;", "要求配置值：proxy_busy_buffers_size 64k;"),
        NGINX_TEMP_FILE_WRITE_SIZE("NginxService", "Nginx自身配置检查", "nginx.proxy_temp_file_write_size", CheckHandlerType.FIXED, "proxy_temp_file_write_size 64k;", "要求配置值：proxy_temp_file_write_size 64k;"),
        NGINX_CHECK_SHM_SIZE("NginxService", "Nginx自身配置检查", "nginx.check_shm_size", CheckHandlerType.FIXED, "check_shm_size 100M;", "要求配置值：check_shm_size 100M;"),
        NGINX_OPENSSL_VERSION("NginxService", "Nginx自身配置检查", "nginx.openssl.version", CheckHandlerType.FIXED, "1.1.1k;", "要求版本：1.1.1k"),
        NGINX_LOG_FORMAT("NginxService", "Nginx自身配置检查", "nginx_log_format", CheckHandlerType.FIXED, "true", "错误的日志格式配置，请修改"),
        /**
         * 运维平台日志存储调整
         */
        EMONITOR_THREAD_STATUS("EmonitorLogConfig", "运维平台日志收集配置", "threadStatus", CheckHandlerType.FIXED, "0", "关闭运维平台的线程日志采集功能"),
        /**
         * The log-collection switches expect "0" and "1", while jstackPeriod on the next line
         * holds a number of seconds per its suggestion. All three reach the handler as plain
         * strings.
         */
        EMONITOR_JSTACK_STATUS("EmonitorLogConfig", "运维平台日志收集配置", "jstackStatus", CheckHandlerType.FIXED, "1", "开启所有服务的jstack日志"),
        EMONITOR_JSTACK_PERIOD("EmonitorLogConfig", "运维平台日志收集配置", "jstackPeriod", CheckHandlerType.FIXED, "180", "jstack日志频率建议设置180s"),

        /**
         * 运维平台代理节点检查
         */
        EMONITOR_ROBOT_PID_USER("Emonitor-robot", "运维平台代理节点检查", "emonitor.robot.pid.user", CheckHandlerType.FIXED, "root", "运维平台代理节点在ubuntu环境下需要使用root用户启动"),
        /**
         * 以下是对Tomcat版本检查
         */
        TOMCAT_VERSION("TomcatCheck", "Tomcat版本检查", "tomcatVersion", CheckHandlerType.LOWER_LIMIT, "85650", "要求Tomcat版本为8.5.96或以上"),
        /**
         * "-1" is stored as a string with its minus sign, and TOMCAT_SHUTDOWN_PORT further down
         * uses the same value.
         */
        TOMCAT_MAX_POST_SIZE("TomcatCheck", "Tomcat上传文件大小限制检查", "tomcatMaxPostSize", CheckHandlerType.FIXED, "-1", "要求MaxPostSize值为-1（不限制上次文件大小）"),
        TOMCAT_CACHING_ALLOWED("TomcatCheck", "Tomcat缓存配置检查", "cachingAllowed", CheckHandlerType.FIXED, "true", "要求属性值：<Resources cachingAllowed=\"true\""),
        TOMCAT_CACHE_MAX_SIZE("TomcatCheck", "Tomcat缓存配置检查", "cacheMaxSize", CheckHandlerType.FIXED, "1000000", "要求属性值：cacheMaxSize=\"1000000\""),
        TOMCAT_COOKIE_CLASS_NAME("TomcatCheck", "Tomcat Cookie配置检查", "CookieProcessorClassName", CheckHandlerType.FIXED, "org.apache.tomcat.util.http.LegacyCookieProcessor", "要求属性值CookieClassName：org.apache.tomcat.util.http.LegacyCookieProcessor"),
        TOMCAT_SHUTDOWN_PORT("TomcatCheck", "Tomcat关闭Shutdown端口检查", "shutdownPort", CheckHandlerType.FIXED, "-1", "要求shutdown端口号为`-1`"),
        TOMCAT_START_UP_CMD("TomcatCheck", "Tomcat启动脚本检查", "tomcat_ulimit", CheckHandlerType.CONTAIN, "ulimit -n 65535", "要求配置：ulimit -n 65535"),
        /**
         * Group "TomcatCheck" is separate from "TomcatService", which holds only
         * TOMCAT_PERMISSIONS. The two Tomcat permission rules are therefore returned by different
         * group lookups.
         */
        TOMCAT_DIR_PERMISSIONS("TomcatCheck", "Tomcat目录权限检查", "tomcat.dir.permissions", CheckHandlerType.FIXED, "750", "要求权限配置：750"),
        /**
         * nacos
         */
        NACOS_XMX_XMS("ProjectService", "Nacos自身配置检查", "nacos.xmx.xms", CheckHandlerType.CONTAIN, "-Xms8192m -Xmx8192m", "要求Nacos堆内存配置：-Xmx8192m -Xms8192m"),
        /**
         * The Nacos rules use group name "ProjectService", so callers must ask for that name to
         * list them.
         */
        NACOS_SERVER_TOMCAT_MAXTHREADS("ProjectService", "Nacos自身配置检查", "server.tomcat.threads.max", CheckHandlerType.FIXED, "1500", "要求属性值：server.tomcat.threads.max=1500"),
        NACOS_SERVER_TOMCAT_MAXCONNECTIONS("ProjectService", "Nacos自身配置检查", "server.tomcat.max-connections", CheckHandlerType.FIXED, "3000", "要求属性值：server.tomcat.max-connections=3000"),
        NACOS_NACOS_CORE_AUTH_ENABLED("ProjectService", "Nacos自身配置检查", "nacos.core.auth.enabled", CheckHandlerType.FIXED, "true", "要求属性值：nacos.core.auth.enabled=true"),
        NACOS_SERVER_TOMCAT_ACCESSLOG_ENABLED("ProjectService", "Nacos自身配置检查", "server.tomcat.accesslog.enabled", CheckHandlerType.FIXED, "false", "要求属性值：server.tomcat.accesslog.enabled=false"),

        /**
         * Several rules in this group expect "true" as the outcome of a probe, and their
         * suggestion text describes the failing case.
         */
        NACOS_IPPORTCHECK("ProjectService", "Nacos自身配置检查", "nacos_ipportcheck", CheckHandlerType.FIXED, "true", "此服务nacos地址配置与运维平台不符"),
        NACOS_MODECHECK("ProjectService", "Nacos自身配置检查", "nacos_mode_check", CheckHandlerType.FIXED, "instance", "建议是实例模式"),
        NACOS_VERSION("ProjectService", "Nacos自身配置检查", "nacos.version", CheckHandlerType.FIXED, "2.2.0", "必须使用2.2.0版本的nacos"),
        NACOS_JAR("ProjectService", "Nacos自身配置检查", "nacos.jar", CheckHandlerType.FIXED, "true", "必须使用Acme提供的nacos jar包"),
        NACOS_CACHE_CONFIG("ProjectService", "Nacos自身配置检查", "nacos.cache.config", CheckHandlerType.FIXED, "true", "weaver-cache.properties中配置与实际redis不符，请检查"),
        NACOS_PORT("ProjectService", "Nacos自身配置检查", "nacos.port", CheckHandlerType.FIXED, "true", "nacos/conf/application.properties中配置的端口无法访问，请检查"),
        NACOS_TELNET_PORT("ProjectService", "Nacos自身配置检查", "nacos.telnet.port", CheckHandlerType.FIXED, "true", "当前服务器无法连通nacos服务端口，请检查"),
        /**
         * The rule is looked up by "nacos.ecode.logging", not by the logging key named in its
         * suggestion.
         */
        NACOS_ECODE_LOGGING("ProjectService", "Nacos-ecode日志输出检查", "nacos.ecode.logging", CheckHandlerType.UN_FIXED, "info", "logging.level.com.weaver.ecode禁止配置为info"),
        /**
         * mongodb配置检查
         */
        MONGODB_VERSION("MongodbService", "mongodb自身配置检查", "mongodb_version", CheckHandlerType.FIXED, "3.6.23", "要求版本：3.6.23"),
        MONGODB_WIREDTIGERCACHESIZEGB("MongodbService", "mongodb自身配置检查", "wiredTigerCacheSizeGB", CheckHandlerType.FIXED, "4", "要求属性值：wiredTigerCacheSizeGB=4"),
        /**
         * kafka配置检查
         */
        KAFKA_AUTO_CREATE_TOPICS_ENABLE("KafkaService", "Kafka自身配置检查", "auto.create.topics.enable", CheckHandlerType.FIXED, "true", "要求属性值：auto.create.topics.enable=true"),
        KAFKA_DELETE_TOPIC_ENABLE("KafkaService", "Kafka自身配置检查", "delete.topic.enable", CheckHandlerType.FIXED, "true", "要求属性值：delete.topic.enable=true"),
        KAFKA_QUEUED_MAX_REQUESTS("KafkaService", "Kafka自身配置检查", "queued.max.requests", CheckHandlerType.FIXED, "500", "要求属性值：queued.max.requests=500"),
        KAFKA_LOG_CLEANER_ENABLE("KafkaService", "Kafka自身配置检查", "log.cleaner.enable", CheckHandlerType.FIXED, "true", "要求属性值：log.cleaner.enable=true"),
        KAFKA_LOG_CLEANUP_POLICY("KafkaService", "Kafka自身配置检查", "log.cleanup.policy", CheckHandlerType.FIXED, "delete", "要求属性值：log.cleanup.policy=delete"),
        KAFKA_LOG_ROLL_HOURS("KafkaService", "Kafka自身配置检查", "log.roll.hours", CheckHandlerType.FIXED, "24", "要求属性值：log.roll.hours=24"),
        /**
         * Both heap flags are stored in one fragment in the order -Xmx then -Xms, whereas
         * NACOS_XMX_XMS above stores -Xms first. The order inside each string is kept as written.
         */
        KAFKA_XMX_XMS("KafkaService", "Kafka自身配置检查", "kafka.xmx.xms", CheckHandlerType.CONTAIN, "-Xmx2g -Xms2g", "要求配置值：-Xmx2g -Xms2g"),
        KAFKA_PIDUSER("KafkaService", "Kafka自身配置检查", "kafka.pid.user", CheckHandlerType.UN_FIXED, "root", "kafka需要低权限运行,禁止使用root用户启动"),
        KAFKA_ULIMIT("KafkaService", "Kafka自身配置检查", "kafka.ulimit", CheckHandlerType.FIXED, "ulimit -n 65535", "要求配置值：ulimit -n 65535"),

        /*
         * zookeeper配置
         */
        ZOOKEEPER_VERSION("ZookeeperService", "Zookeeper自身配置检查", "zookeeper_version", CheckHandlerType.CONTAIN, "3.8.0", "要求版本：3.8.0"),
        /**
         * The item includes the word export and a space, matching a shell line rather than a
         * property key.
         */
        ZOOKEEPER_EXPORT_ZK_SERVER_HEAP("ZookeeperService", "Zookeeper自身配置检查", "export ZK_SERVER_HEAP", CheckHandlerType.CONTAIN, "1G", "要求配置值：export ZK_SERVER_HEAP=1G"),
        ZOOKEEPER_ADMIN_ENABLESERVER("ZookeeperService", "Zookeeper自身配置检查", "admin.enableServer", CheckHandlerType.CONTAIN, "false", "要求配置值：admin.enableServer=false"),
        ZOOKEEPER_PIDUSER("ZookeeperService", "Zookeeper自身配置检查", "zookeeper.pid.user", CheckHandlerType.UN_FIXED, "root", "zookeeper需要低权限运行,禁止使用root用户启动"),
        ZOOKEEPER_JAVAHOME("ZookeeperService", "Zookeeper自身配置检查", "zookeeper.javahome", CheckHandlerType.CONTAIN, "jdk", "需要配置正确的jdk路径"),
        /**
         * 人员在线
         */
        ONLINE_WS_PORT("groupNameService", "人员在线功能配置", "online.ws.port", CheckHandlerType.SIMPLED, "10200", "要求配置值：online.ws.port=10200"),
        // SQL Server数据库
        SQLSERVER_DB_BACKUP("sqlserverCheck", "SqlServer 数据库备份检查", "sqlserver_db_backup", CheckHandlerType.FIXED, "检查通过", "SqlServer 数据库备份未符合要求"),
        /**
         * Most SQL Server rules expect a fixed status phrase rather than a setting value. That
         * phrase is what the handler gets as the expected value, and the suggestion text describes
         * the failure.
         */
        SQLSERVER_TRANSACTION("sqlserverCheck", "SqlServer 事务隔离级别检查", "sqlserver_transaction", CheckHandlerType.FIXED, "检查通过", "SqlServer 事务隔离级别应为 read committed snapshot"),
        /**
         * Unlike its neighbours, this rule expects an actual collation name.
         */
        SQLSERVER_SORTRULE("sqlserverCheck", "SqlServer 排序规则检查", "sqlserver_sortrule", CheckHandlerType.FIXED, "Chinese_PRC_CI_AS", "SqlServer 排序规则应为 Chinese_PRC_CI_AS"),
        SQLSERVER_TRANSACTIONLOGLENGTH("sqlserverCheck", "SqlServer 事务日志配置检查", "sqlserver_transactionloglength", CheckHandlerType.FIXED, "检查通过", "SqlServer 事务日志大小应小于30720MB"),
        SQLSERVER_LOGFILE_EXTENSION("sqlserverCheck", "SqlServer 日志文件扩展检查", "sqlserver_logfile_extension", CheckHandlerType.FIXED, "检查通过", "SqlServer 日志文件扩展设置不应为按比例扩展"),
        SQLSERVER_DATAFILE_EXTENSION("sqlserverCheck", "SqlServer 数据文件扩展检查", "sqlserver_datafile_extension", CheckHandlerType.FIXED, "检查通过", "SqlServer 数据文件扩展设置不应为按比例扩展"),
        SQLSERVER_EXPRESS("sqlserverCheck", "SqlServer EXPRESS 版本检查", "sqlserver_express", CheckHandlerType.FIXED, "检查通过", "SqlServer 数据库版本不应为 express 试用版"),

        // MySQL数据库
        MYSQL_INNODB_FLUSH_LOG_AT_TRX_COMMIT("mysqlCheck", "Mysql 日志持久化检查", "mysql_innodb_flush_log_at_trx_commit", CheckHandlerType.REVERSE_CONTAIN, "1,2", "Mysql 数据库innodb_flush_log_at_trx_commit配置应为1或2"),
        MYSQL_SYNC_BINLOG("mysqlCheck", "Mysql 日志持久化检查", "mysql_sync_binlog", CheckHandlerType.FIXED, "1", "Mysql 数据库sync_binlogp配置推荐设置为1"),

        // Oracle数据库
        ORACLE_AUTO_SPACE_ADVISOR("oracleCheck", "Oracle 定时任务检查", "oracle_auto_space_advisor", CheckHandlerType.UN_FIXED, "ENABLED", "Oracle 数据库auto space advisor定时任务推荐关闭"),
        ORACLE_SQL_TUNING_ADVISOR("oracleCheck", "Oracle 定时任务检查", "oracle_sql_tuning_advisor", CheckHandlerType.UN_FIXED, "ENABLED", "Oracle 数据库sql tuning advisor定时任务推荐关闭"),
        /**
         * This rule has the same expected value "ENABLED" as the two above but uses FIXED instead
         * of UN_FIXED. Per the suggestions, this task is to stay on while those two are to be off.
         */
        ORACLE_AUTO_OPTIMIZER_STATS_COLLECTION("oracleCheck", "Oracle 定时任务检查", "oracle_auto_optimizer_stats_collection", CheckHandlerType.FIXED, "ENABLED", "Oracle 数据库auto optimizer stats collection定时任务需要开启"),
        ORACLE_USER_EXPIRY_DATE("oracleCheck", "Oracle 用户超时检查", "oracle_user_expiry_date", CheckHandlerType.FIXED, "ECOLOGY用户没有设置过期时间", "Oracle 数据库请确认是否需要用户超时设置"),
        ORACLE_TABLE_SPACE("oracleCheck", "Oracle 表空间占用检查", "oracle_table_space", CheckHandlerType.LOWER_LIMIT, "90", "Oracle 数据库表空间使用率超过90%，需要处理。"),
        ORACLE_FRA("oracleCheck", "Oracle FRA空间占用检查", "oracle_fra", CheckHandlerType.LOWER_LIMIT, "90", "Oracle 数据库FRA空间使用率超过90%，需要处理。"),
        /**
         * UN_FIXED with "0" rules out a zero setting, which the suggestion treats as the parameter
         * not being configured.
         */
        ORACLE_SGA_TARGET("oracleCheck", "Oracle sga_target检查", "oracle_sga_target", CheckHandlerType.UN_FIXED, "0", "Oracle 数据库sga_target参数未配置，需要处理。"),
        ORACLE_PGA_AGGREGATE_TARGET("oracleCheck", "Oracle pga_aggregate_target检查", "oracle_pga_aggregate_target", CheckHandlerType.UN_FIXED, "0", "Oracle 数据库pga_aggregate_target参数未配置，需要处理。"),
        ORACLE_PROCESSES("oracleCheck", "Oracle processes检查", "oracle_processes", CheckHandlerType.LOWER_LIMIT, "5000", "Oracle 数据库processes参数配置推荐大于5000。"),
        ORACLE_OPEN_CURSORS("oracleCheck", "Oracle open_cursors检查", "oracle_open_cursors", CheckHandlerType.LOWER_LIMIT, "1000", "Oracle 数据库open_cursors参数配置推荐大于1000。"),
        ORACLE_SESSION_CACHED_CURSORS("oracleCheck", "Oracle session_cached_cursors检查", "oracle_open_cursors", CheckHandlerType.LOWER_LIMIT, "300", "Oracle 数据库session_cached_cursors参数配置推荐大于300。"),

        ORACLE_AUTO_STARTUP("oracleCheck", "Oracle 自动重启检查", "oracle_auto_startup", CheckHandlerType.FIXED, "true", "Oracle 数据库需要配置服务器重启之后自动重启数据库机制。"),
        /**
         * The lone semicolon ends the constant list. New rules go above it, each followed by a
         * comma.
         */
        ;
        /**
         * Lookup key for get. Unless it is "**", this is also the entry that getItemsByGroupName
         * reports.
         */
        private String item;
        /**
         * Selects the handler that check delegates to. Every declared constant passes a
         * CheckHandlerType constant here.
         */
        private CheckHandlerType type;
        /**
         * Expected value, passed as the second argument to the handler. It may be empty, as in the
         * NEED_ITEM and FORBID_ITEM rules, and may hold units, lists or quotes exactly as written
         * above.
         */
        private String value;
        /**
         * Remediation text for a failed rule; it may be empty.
         */
        private String suggest;
        /**
         * Group key that getItemsByGroupName matches without regard to case. Some groups are
         * spread over constants that are not adjacent.
         */
        private String groupName;
        /**
         * Category label returned by getProject; no method in this enum reads it.
         */
        private String project;

        /**
         * Assigns each argument to its field unchanged, with no trimming or validation, so a
         * leading space in an item, as in JVM_ALLINONEMAXMETASPACESIZE, stays part of the key.
         */
        ConfigRules(String groupName, String project, String item, CheckHandlerType type, String value, String suggest) {
            this.item = item;
            this.type = type;
            this.value = value;
            this.suggest = suggest;
            this.groupName = groupName;
            this.project = project;
        }

        public String getItem() {
            return item;
        }

        public CheckHandlerType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getSuggest() {
            return suggest;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getProject() {
            return project;
        }

        /**
         * Scans constants in declaration order and returns the first whose item equals the
         * argument ignoring case, so get("-xx:+useg1gc") yields JVM_USEG1GC. When two constants
         * share an item, the earlier one wins. A null or unmatched argument returns null, because
         * every item's equalsIgnoreCase is false for it, so callers must handle null.
         */
        public static ConfigRules get(String item) {
            for (ConfigRules it : values()) {
                if (it.getItem().equalsIgnoreCase(item)) {
                    return it;
                }
            }
            return null;
        }

        /**
         * Returns a new list, in declaration order, with one entry per constant whose group name
         * equals the argument ignoring case, and it keeps duplicate items. For "weaver-config" it
         * returns 15 entries: fourteen items plus the logger class name contributed by the "**"
         * rule. A null or unknown group yields an empty list, not null.
         */
        public static List<String> getItemsByGroupName(String groupName) {
            List<String> items = new ArrayList<>();
            for (ConfigRules it : values()) {
                if (it.getGroupName().equalsIgnoreCase(groupName)) {
                    // "**" marks a rule keyed by its value rather than by its item
                    if (it.getItem().equals("**")) {
                        // For WEAVER_MYBATIS_SQLLOG this adds
                        // "org.apache.ibatis.logging.stdout.StdOutImpl" instead of "**".
                        items.add(it.getValue());
                    } else {
                        items.add(it.getItem());
                    }
                }
            }
            return items;
        }

        /**
         * Delegates to the handler of this rule's type, passing the observed value first and the
         * stored expected value second. The result, and how null or empty input is treated, depend
         * only on that handler.
         */
        public boolean check(String value) {
            return type.getHandler().check(value, this.getValue());
        }
    }
