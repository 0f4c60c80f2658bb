/*
 * Runs a fixed set of configuration and environment checkers and turns their findings into records
 * for display. During class loading the checkers are placed both in an ordered list and in a map
 * keyed by rule id. check() hands the whole list to ConfigCheckImpl. getExamineRules() builds the
 * menu of rule ids a caller may pick, and getExamineResults* look those ids up in the map, run
 * each checker through checkAct and reshape the rows via praseCheckResultAsExamineResult. The
 * query methods read stored runs and fix history through a new CheckResultDao on each call.
 */
package weaver.monitor.rule.common.serviceInspection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.check.ConfigCheckImpl;
import weaver.monitor.rule.common.serviceInspection.config.ElasticsearchConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.ElasticsearchLocalConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.EmonitorLogConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.JvmConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.KafkaConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.LocalConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.MongodbLocalConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.NacosConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.NginxConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.RabbitMqConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.RedisConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.ServerHostConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.WeaverConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.ZookeeperConfigImpl;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigFixHistory;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.DataBaseCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.model.PerformanceDatabaseDetectorFactory;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.gateway.GateWayJvmArgsCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosIpPortCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosModeCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nginx.NginxLogFormatCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.redis.RedisMemAllocatorCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.DiskCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.DiskSpaceCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.IPv6CheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.JavaVersionCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.LocaleCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.SELinuxCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.ServerFontCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.ServerNetWorkCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.ServerProcessCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.TimeZoneCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.TooManyOpenFilesCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.UbuntuCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.YumCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatCacheCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatCookieCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatDirPermissionsCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatMaxPostSizeCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatShutdownCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatVersionCheckImpl;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

public class ConfigCheckService {
    /**
     * Logs under the NginxConfigImpl class name rather than this class, so log output from this
     * service is filed under that logger's name and level settings.
     */
    private static Logger logger = LogManager.getLogger(NginxConfigImpl.class.getName());
    /**
     * Every checker below is a single static instance shared by all callers and threads of this
     * class, and each is built once when the class loads.
     */
    private static LocalConfigImpl localConfigImpl = new LocalConfigImpl();
    /**
     * Holds a WeaverConfigImpl and is registered under the key "nacosConfig", but only when
     * NacosService reports the deployment is not standalone.
     */
    private static WeaverConfigImpl nacosConfigImpl = new WeaverConfigImpl();
    private static NacosConfigImpl nacosLocalConfigImpl = new NacosConfigImpl();
    private static RabbitMqConfigImpl rabbitMqConfigImpl = new RabbitMqConfigImpl();
    private static JvmConfigImpl jvmConfigImpl = new JvmConfigImpl();
    private static EmonitorLogConfigImpl emonitorLogConfigImpl = new EmonitorLogConfigImpl();
    private static ServerHostConfigImpl serverHostConfigImpl = new ServerHostConfigImpl();
    private static DiskCheckImpl diskCheckImpl = new DiskCheckImpl();
    private static RedisConfigImpl redisConfigImpl = new RedisConfigImpl();
    private static NginxConfigImpl nginxConfigImpl = new NginxConfigImpl();
    /**
     * The runner that executes checkers. It is not itself placed in cfs or configMap, so it can
     * never be selected as a rule.
     */
    private static ConfigCheckImpl configCheckImpl = new ConfigCheckImpl();
    private static ServerNetWorkCheckImpl serverNetWorkCheckImpl = new ServerNetWorkCheckImpl();
    private static DiskSpaceCheckImpl diskSpaceCheckImpl = new DiskSpaceCheckImpl();
    private static TooManyOpenFilesCheckImpl tooManyOpenFilesConfigImpl = new TooManyOpenFilesCheckImpl();
    private static TimeZoneCheckImpl timeZoneCheckImpl = new TimeZoneCheckImpl();
    private static SELinuxCheckImpl seLinuxCheckImpl = new SELinuxCheckImpl();
    private static LocaleCheckImpl localeCheckImpl = new LocaleCheckImpl();
    private static IPv6CheckImpl ipv6CheckImpl = new IPv6CheckImpl();
    private static JavaVersionCheckImpl javaVersionCheckImpl = new JavaVersionCheckImpl();
    private static TomcatVersionCheckImpl tomcatVersionCheckImpl = new TomcatVersionCheckImpl();
    private static TomcatMaxPostSizeCheckImpl tomcatMaxPostSizeCheckImpl = new TomcatMaxPostSizeCheckImpl();
    private static TomcatCacheCheckImpl tomcatCacheCheckImpl = new TomcatCacheCheckImpl();
    private static TomcatCookieCheckImpl tomcatCookieCheckImpl = new TomcatCookieCheckImpl();
    private static TomcatShutdownCheckImpl tomcatShutdownCheckImpl = new TomcatShutdownCheckImpl();
    private static ElasticsearchConfigImpl elasticsearchConfigImpl = new ElasticsearchConfigImpl();
    private static ElasticsearchLocalConfigImpl elasticsearchLocalConfigImpl = new ElasticsearchLocalConfigImpl();
    private static MongodbLocalConfigImpl mongodbLocalConfigImpl = new MongodbLocalConfigImpl();
    private static ServerProcessCheckImpl serverProcessCheckImpl = new ServerProcessCheckImpl();
    private static NacosIpPortCheckImpl nacosIpPortCheckImpl = new NacosIpPortCheckImpl();
    private static RedisMemAllocatorCheckImpl redisMemAllocatorCheckImpl = new RedisMemAllocatorCheckImpl();
    private static NacosModeCheckImpl nacosModeCheckImpl = new NacosModeCheckImpl();
    private static ServerFontCheckImpl serverFontCheck = new ServerFontCheckImpl();
    private static KafkaConfigImpl kafkaConfigImpl = new KafkaConfigImpl();
    private static ZookeeperConfigImpl zookeeperConfig = new ZookeeperConfigImpl();
    private static GateWayJvmArgsCheckImpl gateWayJvmArgsCheck = new GateWayJvmArgsCheckImpl();
    private static NginxLogFormatCheckImpl nginxLogFormatCheck = new NginxLogFormatCheckImpl();
    private static UbuntuCheckImpl ubuntuCheck = new UbuntuCheckImpl();
    private static YumCheckImpl yumCheck = new YumCheckImpl();
    private static TomcatDirPermissionsCheckImpl tomcatDirPermissionsCheck = new TomcatDirPermissionsCheckImpl();
    private static DataBaseCheckImpl dataBaseCheck = new DataBaseCheckImpl();

    /**
     * Ordered list passed whole to check(). Its order is the order in which the static block adds
     * entries, and it holds every registered checker, including ones getExamineRules never offers.
     */
    private static List<Config> cfs = new ArrayList<>();
    /**
     * Maps rule id to checker. Lookups are exact and case-sensitive, so the ids handed out by
     * getExamineRules must match these keys character for character, for example "SELinux" and
     * "kafkaConfigImpl".
     */
    private static Map<String, Config> configMap = new HashMap<>();

    static {
        // Runs once, at class initialisation. The standalone test here is fixed for the life of
        // the class, whereas getExamineRules asks NacosService again on every call.
        cfs.add(redisConfigImpl);
        configMap.put("redisConfig", redisConfigImpl);
        cfs.add(jvmConfigImpl);
        configMap.put("jvmConfig", jvmConfigImpl);
        cfs.add(nginxConfigImpl);
        configMap.put("nginxConfig", nginxConfigImpl);
        // In standalone mode only the local config checker joins; the three nacos-related checkers
        // below join only in the other mode.
        if (NacosService.isStandAlone()) {
            cfs.add(localConfigImpl);
            configMap.put("localConfig", localConfigImpl);
        }

        if (!NacosService.isStandAlone()) {
            cfs.add(nacosConfigImpl);
            configMap.put("nacosConfig", nacosConfigImpl);
            cfs.add(nacosLocalConfigImpl);
            configMap.put("nacosLocalConfig", nacosLocalConfigImpl);
            cfs.add(nacosModeCheckImpl);
            configMap.put("nacosModeCheck", nacosModeCheckImpl);
        }

        cfs.add(emonitorLogConfigImpl);
        configMap.put("emonitorLogConfig", emonitorLogConfigImpl);
        cfs.add(serverHostConfigImpl);
        configMap.put("serverHostConfig", serverHostConfigImpl);
        // Registered whatever the nacos mode. getExamineRules offers no rule with this id, so it
        // runs only through check() or when a caller passes the id directly.
        cfs.add(nacosIpPortCheckImpl);
        configMap.put("nacosIpPortCheck", nacosIpPortCheckImpl);
        cfs.add(redisMemAllocatorCheckImpl);
        configMap.put("redisMemAllocatorCheck", redisMemAllocatorCheckImpl);
        cfs.add(tooManyOpenFilesConfigImpl);
        configMap.put("tooManyOpenFilesConfig", tooManyOpenFilesConfigImpl);



        // Like nacosIpPortCheck, "elasticsearchConfig" has no entry in getExamineRules. Only the
        // local Elasticsearch checker is offered for selection.
        cfs.add(elasticsearchConfigImpl);
        configMap.put("elasticsearchConfig", elasticsearchConfigImpl);
        cfs.add(elasticsearchLocalConfigImpl);
        configMap.put("elasticsearchLocalConfig", elasticsearchLocalConfigImpl);
        cfs.add(serverProcessCheckImpl);
        configMap.put("serverProcessCheck", serverProcessCheckImpl);
        // diskCheck and diskSpaceCheck are separate entries under separate ids, and
        // getExamineRules lists both.
        cfs.add(diskCheckImpl);
        configMap.put("diskCheck", diskCheckImpl);
        cfs.add(rabbitMqConfigImpl);
        configMap.put("rabbitMqConfig", rabbitMqConfigImpl);

        cfs.add(mongodbLocalConfigImpl);
        configMap.put("mongodbLocalConfig", mongodbLocalConfigImpl);

        cfs.add(diskSpaceCheckImpl);
        configMap.put("diskSpaceCheck", diskSpaceCheckImpl);
        cfs.add(serverNetWorkCheckImpl);
        configMap.put("serverNetWorkCheck", serverNetWorkCheckImpl);

        cfs.add(timeZoneCheckImpl);
        configMap.put("timeZoneCheck", timeZoneCheckImpl);
        cfs.add(seLinuxCheckImpl);
        // Note the key style: this id is "SELinux", not a camel-case "...Check" form, and
        // getExamineRules uses the same literal.
        configMap.put("SELinux", seLinuxCheckImpl);
        cfs.add(localeCheckImpl);
        configMap.put("localeCheck", localeCheckImpl);
        cfs.add(ipv6CheckImpl);
        configMap.put("ipv6Check", ipv6CheckImpl);

        cfs.add(javaVersionCheckImpl);
        configMap.put("javaVersionCheck", javaVersionCheckImpl);
        // The Tomcat checkers are registered unconditionally. Only their appearance in
        // getExamineRules depends on PlatformConfigHelper.isServicesTomcat().
        cfs.add(tomcatVersionCheckImpl);
        configMap.put("tomcatVersionCheck", tomcatVersionCheckImpl);
        cfs.add(tomcatMaxPostSizeCheckImpl);
        configMap.put("tomcatMaxPostSizeCheck", tomcatMaxPostSizeCheckImpl);
        cfs.add(tomcatCacheCheckImpl);
        configMap.put("tomcatCacheCheck", tomcatCacheCheckImpl);
        cfs.add(tomcatCookieCheckImpl);
        configMap.put("tomcatCookieCheck", tomcatCookieCheckImpl);
        cfs.add(tomcatShutdownCheckImpl);
        configMap.put("tomcatShutdownCheck", tomcatShutdownCheckImpl);
        cfs.add(serverFontCheck);
        configMap.put("serverFontCheck", serverFontCheck);
        // Always registered. getExamineRules offers "kafkaConfigImpl" only when a kafka server
        // record exists; the same holds for zookeeper below.
        cfs.add(kafkaConfigImpl);
        configMap.put("kafkaConfigImpl", kafkaConfigImpl);
        cfs.add(zookeeperConfig);
        configMap.put("zookeeperConfig", zookeeperConfig);
        cfs.add(gateWayJvmArgsCheck);
        configMap.put("gateWayJvmArgsCheck", gateWayJvmArgsCheck);
        cfs.add(nginxLogFormatCheck);
        configMap.put("nginxLogFormatCheck", nginxLogFormatCheck);

        cfs.add(ubuntuCheck);
        configMap.put("ubuntuCheck", ubuntuCheck);
        // "yumCheck" is registered but getExamineRules never lists it, so it runs only as part of
        // check() or by direct id.
        cfs.add(yumCheck);
        configMap.put("yumCheck", yumCheck);
        cfs.add(tomcatDirPermissionsCheck);
        configMap.put("tomcatDirPermissionsCheck", tomcatDirPermissionsCheck);
        // Registered regardless of database type. Its rule is offered only when a performance
        // detector exists for the configured database.
        cfs.add(dataBaseCheck);
        configMap.put("dataBaseCheck", dataBaseCheck);

    }

    /**
     * Runs every registered checker in cfs order. The shape of the returned map is decided
     * entirely by ConfigCheckImpl.check.
     */
    public Map<String, Object> check() {
        //整体服务检测开始
        return configCheckImpl.check(cfs);
    }

    /**
     * Each query method makes a fresh CheckResultDao and returns its result unchanged, so this
     * class keeps no query state between calls.
     */
    public List<Map<String, Object>> queryForTimeList() {
        List<Map<String, Object>> listTimeMap = new CheckResultDao().queryForTimeList();
        return listTimeMap;
    }

    public List<Map<String, Object>> queryForFixHistoryTimeList() {
        List<Map<String, Object>> listTimeMap = new CheckResultDao().queryForFixHistoryTimeList();
        return listTimeMap;
    }

    /**
     * create_time is passed through as-is to choose which stored run to read; any format rules
     * belong to the DAO.
     */
    public List<ConfigCheckResult> queryForDetailList(String create_time) {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailList(create_time);
        return configCheckResultList;
    }

    /**
     * Uses the DAO's queryForDetailFixList. The variant below calls a different DAO query,
     * queryForDetailFixList2, with no parameters.
     */
    public List<ConfigCheckResult> queryForDetailNeedFixList() {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailFixList();
        return configCheckResultList;
    }

    public List<ConfigCheckResult> queryForDetailNeedFixList2() {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailFixList2();
        return configCheckResultList;
    }

    /**
     * Same DAO method name as queryForFixHistoryList below, but this overload takes a single
     * creation time rather than the request body.
     */
    public List<ConfigFixHistory> fixHistory(String create_time) {
        List<ConfigFixHistory> configCheckResultList = new CheckResultDao().queryForFixHistoryList(create_time);
        return configCheckResultList;
    }

    /**
     * The DAO returns a raw Map, which is handed back unchecked as Map<String, Object>.
     */
    public Map<String, Object> queryForList(Map<String, Object> requestBody) {
        Map resultMap = new CheckResultDao().queryForList(requestBody);
        return resultMap;
    }

    public List<ConfigFixHistory> queryForFixHistoryList(Map<String, Object> requestBody) {
        List<ConfigFixHistory> fixHistoryList = new CheckResultDao().queryForFixHistoryList(requestBody);
        return fixHistoryList;
    }


    /**
     * Builds a new list on every call. Each entry has four keys, with ruleDesc and ruleName always
     * equal, and a ruleId that getExamineResults looks up in configMap. Conditional groups depend
     * on nacos mode, the Tomcat platform flag, a database detector, and kafka or zookeeper server
     * records, so the list length varies with the environment.
     */
    public List<Map<String, String>> getExamineRules() {
        List<Map<String, String>> examineRules = new ArrayList<>();
        // Each entry uses double-brace initialisation, which makes an anonymous HashMap subclass
        // whose instance initialiser performs the puts.
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查Redis[mem_allocator]配置");
                put("ruleName", "检查Redis[mem_allocator]配置");
                put("examineType", "Redis[mem_allocator]配置");
                put("ruleId", "redisMemAllocatorCheck");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查Redis本地配置");
                put("ruleName", "检查Redis本地配置");
                put("examineType", "Redis服务配置");
                put("ruleId", "redisConfig");
            }
        });
        // Re-reads the standalone flag at call time. The nacos trio is listed only in the
        // non-standalone case, matching the static block's registration when the mode has not
        // changed since class load.
        if (!NacosService.isStandAlone()) {
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "检查nacos配置中心配置");
                    put("ruleName", "检查nacos配置中心配置");
                    put("examineType", "应用服务配置");
                    put("ruleId", "nacosConfig");
                }
            });
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "检查nacos服务自身配置");
                    put("ruleName", "检查nacos服务自身配置");
                    put("examineType", "应用服务配置");
                    put("ruleId", "nacosLocalConfig");
                }
            });
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "检查nacos模式配置");
                    put("ruleName", "检查nacos模式配置");
                    put("examineType", "nacos服务配置");
                    put("ruleId", "nacosModeCheck");
                }
            });
        }
        // The local application config rule is the standalone counterpart of the nacos entries
        // above.
        if (NacosService.isStandAlone()) {
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "检查应用本地配置");
                    put("ruleName", "检查应用本地配置");
                    put("examineType", "应用服务配置");
                    put("ruleId", "localConfig");
                }
            });
        }

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查Nginx静态缓存配置");
                put("ruleName", "检查Nginx静态缓存配置");
                put("examineType", "Nginx服务");
                put("ruleId", "nginxConfig");
            }
        });

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "nginx日志格式检查");
                put("ruleName", "nginx日志格式检查");
                put("examineType", "nginx服务");
                put("ruleId", "nginxLogFormatCheck");
            }
        });

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "服务Jvm启动参数配置");
                put("ruleName", "服务Jvm启动参数配置");
                put("examineType", "Jvm启动参数");
                put("ruleId", "jvmConfig");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查应用服务启动日志收集配置");
                put("ruleName", "检查应用服务启动日志收集配置");
                put("examineType", "运维平台服务");
                put("ruleId", "emonitorLogConfig");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查应用服务器Hostname配置");
                put("ruleName", "检查应用服务器Hostname配置");
                put("examineType", "应用服务器");
                put("ruleId", "serverHostConfig");
            }
        });

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "服务器TooManyOpenFiles问题参数检查");
                put("ruleName", "服务器TooManyOpenFiles问题参数检查");
                put("examineType", "所有服务器");
                put("ruleId", "tooManyOpenFilesConfig");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查ES服务自身配置");
                put("ruleName", "检查ES服务自身配置");
                put("examineType", "ES服务服务配置");
                put("ruleId", "elasticsearchLocalConfig");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "应用服务器进程检查");
                put("ruleName", "应用服务器进程检查");
                put("examineType", "应用服务器");
                put("ruleId", "serverProcessCheck");
            }
        });

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查rabbitMq");
                put("ruleName", "检查rabbitMq");
                put("examineType", "rabbitMq服务");
                put("ruleId", "rabbitMqConfig");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查Mongodb配置");
                put("ruleName", "检查Mongodb配置");
                put("examineType", "Mongodb服务");
                put("ruleId", "mongodbLocalConfig");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查服务器磁盘空间");
                put("ruleName", "检查服务器磁盘空间");
                put("examineType", "所有服务器");
                put("ruleId", "diskSpaceCheck");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "服务器时区检查");
                put("ruleName", "服务器时区检查");
                put("examineType", "所有服务器");
                put("ruleId", "timeZoneCheck");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "服务器编码检查");
                put("ruleName", "服务器编码检查");
                put("examineType", "所有服务器");
                put("ruleId", "localeCheck");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "IPv6禁用检查");
                put("ruleName", "IPv6禁用检查");
                put("examineType", "所有服务器");
                put("ruleId", "ipv6Check");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "服务器SELinux检查");
                put("ruleName", "服务器SELinux检查");
                put("examineType", "所有服务器");
                put("ruleId", "SELinux");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "JavaVersion检查");
                put("ruleName", "JavaVersion检查");
                put("examineType", "所有服务器");
                put("ruleId", "javaVersionCheck");
            }
        });

        // All six Tomcat rules, directory permissions included, appear only when the platform
        // reports Tomcat-based services.
        if (PlatformConfigHelper.isServicesTomcat()) {
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "Tomcat版本检查");
                    put("ruleName", "Tomcat版本检查");
                    put("examineType", "应用服务器");
                    put("ruleId", "tomcatVersionCheck");
                }
            });

            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "Tomcat上传文件大小限制检查");
                    put("ruleName", "Tomcat上传文件大小限制检查");
                    put("examineType", "应用服务器");
                    put("ruleId", "tomcatMaxPostSizeCheck");
                }
            });
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "Tomcat缓存配置检查");
                    put("ruleName", "Tomcat缓存配置检查");
                    put("examineType", "应用服务器");
                    put("ruleId", "tomcatCacheCheck");
                }
            });
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "Tomcat Cookie配置检查");
                    put("ruleName", "Tomcat Cookie配置检查");
                    put("examineType", "应用服务器");
                    put("ruleId", "tomcatCookieCheck");
                }
            });
            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "Tomcat关闭Shutdown端口检查");
                    put("ruleName", "Tomcat关闭Shutdown端口检查");
                    put("examineType", "应用服务器");
                    put("ruleId", "tomcatShutdownCheck");
                }
            });

            examineRules.add(new HashMap<String, String>() {
                {
                    put("ruleDesc", "Tomcat文件夹权限检查");
                    put("ruleName", "Tomcat文件夹权限检查");
                    put("examineType", "tomcat");
                    put("ruleId", "tomcatDirPermissionsCheck");
                }
            });
        }

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "检查服务器磁盘性能");
                put("ruleName", "检查服务器磁盘性能");
                put("examineType", "所有服务器");
                put("ruleId", "diskCheck");
            }
        });
        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "服务器字体检查");
                put("ruleName", "服务器字体检查");
                put("examineType", "应用服务器");
                put("ruleId", "serverFontCheck");
            }
        });

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "网关服务检查");
                put("ruleName", "网关服务检查");
                put("examineType", "gateway服务");
                put("ruleId", "gateWayJvmArgsCheck");
            }
        });

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "乌班图服务器检查");
                put("ruleName", "乌班图服务器检查");
                put("examineType", "乌班图服务器");
                put("ruleId", "ubuntuCheck");
            }
        });

        // Any failure while reading the database type is rethrown as a RuntimeException, so the
        // whole call fails and none of the rules built so far are returned.
        String dbType = null;
        try {
            dbType = UpDBUtils.getCommondbOrgindbtype();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A null detector means no performance checks are supported for that database type, and
        // then the dataBaseCheck rule is left out of the list.
        PerformanceDatabaseDetector detector = PerformanceDatabaseDetectorFactory.createDetector(dbType);
        if (detector != null) {
            examineRules.add(new HashMap<String, String>() {{
                put("ruleDesc", "数据库检查");
                put("ruleName", "数据库检查");
                put("examineType", "数据库");
                put("ruleId", "dataBaseCheck");
            }});
        }

        examineRules.add(new HashMap<String, String>() {
            {
                put("ruleDesc", "应用服务器其他中间件网络检查");
                put("ruleName", "应用服务器其他中间件网络检查");
                put("examineType", "应用服务器其他中间件网络检查");
                put("ruleId", "serverNetWorkCheck");
            }
        });

        // Scans every server record from the OTHER-action manager and adds one kafka entry per
        // matching record. Two kafka servers therefore give two identical entries with the same
        // ruleId. A record whose server type is null makes equals throw a NullPointerException.
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("kafka")) {
                examineRules.add(new HashMap<String, String>() {
                    {
                        put("ruleDesc", "kafka配置检查");
                        put("ruleName", "kafka配置检查");
                        put("examineType", "kafka服务");
                        put("ruleId", "kafkaConfigImpl");
                    }
                });
            }
        }

        // A second, separate pass over the server records, fetched again from the manager, adds
        // one zookeeper entry per matching around_server record.
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("zookeeper")) {
                examineRules.add(new HashMap<String, String>() {
                    {
                        put("ruleDesc", "zookeeper配置检查");
                        put("ruleName", "zookeeper配置检查");
                        put("examineType", "zookeeper服务");
                        put("ruleId", "zookeeperConfig");
                    }
                });
            }
        }

        return examineRules;
    }

    /**
     * Returns one ExamineResult per id, in the order of ids. Any exception from a checker
     * propagates and aborts the whole batch; getExamineResultsException is the variant that keeps
     * going.
     */
    public List<ExamineResult> getExamineResults(List<String> ids) {
        List<ExamineResult> examineResults = new ArrayList<>();
        for (String id : ids) {
            // An id that is not a key in configMap yields null here, which is passed straight to
            // checkAct.
            Config cf = configMap.get(id);
            List<ConfigCheckResult> results = configCheckImpl.checkAct(cf);
            for (ConfigCheckResult cr : results) {
                StaticConfig sc = cr.getStaticConfig();
                // Wraps each item value in place in a coloured HTML span, for example color "red"
                // and value "512" give <span style="color:red;">512</span>. The StaticConfig
                // objects in results hold the markup from then on.
                sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">" + sc.getItemValue() + "</span>");
            }
            // Each id's rows are folded into a single ExamineResult, so one id maps to one result
            // however many rows its checker returned.
            examineResults.add(praseCheckResultAsExamineResult(results));
        }
        return examineResults;
    }

    /**
     * Same pipeline as getExamineResults, but each id runs in its own try block, so a failing
     * checker adds an error entry and the rest still run. The output therefore always has exactly
     * one result per id.
     */
    public List<ExamineResult> getExamineResultsException(List<String> ids) {
        List<ExamineResult> examineResults = new ArrayList<>();
        for (String id : ids) {
            Config cf = configMap.get(id);
            try {
                // Rows are only wrapped and converted after checkAct returns, so a failure inside
                // checkAct leaves no partial rows for that id.
                List<ConfigCheckResult> results = configCheckImpl.checkAct(cf);
                for (ConfigCheckResult cr : results) {
                    StaticConfig sc = cr.getStaticConfig();
                    sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">" + sc.getItemValue() + "</span>");
                }
                examineResults.add(praseCheckResultAsExamineResult(results));
            } catch (Exception e) {
                // The entry added for a failed id holds a single error marker row flagged "wrong",
                // so it has warning true.
                logger.error(e.getMessage(), e);
                // The marker row sets only the item value and the flag. In the converted map,
                // group, project, ip, serverName, fileName, itemName, recommendedValue and msg are
                // therefore null.
                List<ConfigCheckResult> results = new ArrayList<>();
                ConfigCheckResult configCheckResult = new ConfigCheckResult();
                StaticConfig sc = new StaticConfig();
                sc.setItemValue("<span style=\"color:3346ff;\">检测报错</span>");
                configCheckResult.setStaticConfig(sc);
                // The flag must be set here because praseCheckResultAsExamineResult calls
                // getFlag().equals on every row and would throw on a null flag.
                configCheckResult.setFlag("wrong");
                results.add(configCheckResult);
                examineResults.add(praseCheckResultAsExamineResult(results));
            }
        }
        return examineResults;
    }

    /**
     * Returns the checker's raw rows for one id, with no HTML wrapping and no conversion to
     * ExamineResult.
     */
    public List<ConfigCheckResult> getExamineResults4Alarm(String id) {
        Config cf = configMap.get(id);
        List<ConfigCheckResult> results = configCheckImpl.checkAct(cf);
        return results;
    }

    /**
     * Sets warning to true if any row's flag equals "wrong" exactly, a case-sensitive match; a row
     * with a null flag throws. Repair type is always GENERAL. An empty input gives warning false
     * and empty data. Example: two rows, one flagged "wrong", give warning true and a data list of
     * two maps.
     */
    public ExamineResult praseCheckResultAsExamineResult(List<ConfigCheckResult> results) {
        ExamineResult result = new ExamineResult();
        result.setWarning(false);
        // Only whether the filtered list is empty matters; its contents are not used after this
        // check.
        List wrongList = results.stream().filter((u) -> u.getFlag().equals("wrong")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(wrongList)) {
            result.setWarning(true);
        }
        result.setRepairActionType(RepairActionType.GENERAL);
        // Raw list of maps, one per input row in input order, each with the same ten string keys.
        List resultList = new ArrayList();
        for (ConfigCheckResult ccr : results) {
            StaticConfig sc = ccr.getStaticConfig();
            // The double-brace map captures ccr and sc and copies their current values at build
            // time, including any span markup already applied to the item value.
            resultList.add(new HashMap<String, String>() {
                {
                    put("group", ccr.getGroup());
                    put("project", ccr.getProject());
                    put("ip", sc.getIp());
                    put("serverName", sc.getServerName());
                    put("fileName", sc.getFileName());
                    put("itemName", sc.getItemName());
                    put("itemValue", sc.getItemValue());
                    put("recommendedValue", ccr.getRecommendedValue());
                    put("msg", ccr.getMsg());
                    put("flag", ccr.getFlag());
                }
            });
        }
        // Data is the raw list of row maps; callers read fields by the key names put above.
        result.setData(resultList);
        return result;
    }

}
