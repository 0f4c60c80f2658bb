/*
 * Holds shared string constants for configuration and rule handling. These cover property file
 * names, keys for rule cluster and rule properties, separators, a date pattern and a formatter
 * built from it, a package name, archive names and a session key. UTF8_CHARSET and
 * SIMPLE_DATE_FORMAT are the only objects, each derived from the string beside it.
 */
package weaver.monitor.robot.e10.util;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Const {
    /**
     * Keys under which file paths and rule details are looked up, not the paths themselves.
     */
    public static final String WEB_APP_ROOT_KEY = "webapp.root";
    public static final String CONFIG_FILE_PATH = "configFilePath";
    public static final String RULE_DATA_FILE_PATH = "ruleDataFilePath";
    public static final String UPGRADE_FILE_PATH = "upgradeFilePath";
    /**
     * Names of property files rather than full paths.
     */
    public static final String DEFAULT_CONFIG_FILE = "monitor.properties";
    public static final String RULE_RELOAD_CONFIG_FILE = "rule-reload.properties";
    public static final String JOB_RULE_INSTANCE = "ruleInstance";
    public static final String JOB_RULE_NAME = "ruleName";

    public static final String UTF8_ENCODING = "UTF-8";
    /**
     * Built from UTF8_ENCODING, so the name and the Charset always agree.
     */
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8_ENCODING);

    /**
     * Keys describing a rule cluster: id, version, status, directory and load time.
     */
    public static final String PROP_RULE_CLUSTER_ID = "id";
    public static final String PROP_RULE_CLUSTER_VERSION = "version";
    public static final String PROP_RULE_CLUSTER_STATUS = "status";
    public static final String PROP_RULE_CLUSTER_DIR_PATH = "dirPath";
    public static final String PROP_RULE_CLUSTER_LOAD_TIME = "loadTime";

    /**
     * Keys describing one rule; PROP_RULE_NAME and JOB_RULE_NAME share the value ruleName.
     */
    public static final String PROP_RULE_ID = "ruleId";
    public static final String PROP_RULE_NAME = "ruleName";
    public static final String PROP_RULE_VERSION = "ruleVersion";
    public static final String PROP_RULE_STATUS = "ruleStatus";
    public static final String PROP_RULE_DESC = "ruleDesc";
    public static final String PROP_RULE_TYPE = "ruleType";
    public static final String PROP_CONCURRENT_EXECUTION = "concurrentExecution";

    /**
     * Dotted keys for a rule's dependency, using the same dot as PROP_DOT.
     */
    public static final String PROP_RULE_DEPENDENCY_ID = "dependency.id";
    public static final String PROP_RULE_DEPENDENCY_VERSION = "dependency.version";

    /**
     * Scheduling keys for a rule, ranging from fixed intervals to a cron expression.
     */
    public static final String PROP_RULE_INTERVAL = "interval";
    public static final String PROP_RULE_TIMEOUT = "timeout";
    public static final String PROP_RULE_DELAY = "delay";
    public static final String PROP_RULE_PRIORITY = "priority";
    public static final String PROP_RULE_EXAMINETYPE = "examineType";
    public static final String PROP_RULE_CRON_EXPRESSION = "cronExpression";

    public static final String PROP_SEP = ",";
    public static final String PROP_DOT = ".";
    public static final String PROP_EQUAL = "=";
    public static final String DEFALUT_PROPERTIES_NAME = "rule.properties";
    public static final String LIB_DIR_NAME = "lib";

    /**
     * The quoted hyphens and space are literal, so the formatter prints a four-digit year, month
     * and day joined by hyphens, then 24-hour hours, minutes and seconds.
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    public static final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    public static final String MONITOR_PACKAGE = "weaver.monitor.rule";
    /** 基础规则ID .
     */
    public static final String RULE_BASE_ID = "rule-base";

    /**
     * 客户端升级压缩包名
     */
    public static final String UPGRADE_CLIENT_FILE_NAME = "client.zip";
    /**
     * 服务端升级压缩包名
     */
    public static final String UPGRADE_SERVER_FILE_NAME = "server.zip";
    /**
     * The value is used exactly as spelled; any code reading this session attribute must use the
     * same string.
     */
    public static final String SESSION_USER = "_sesseion_user";
    public static final String ENCRYPT_SALT = "ENCRYPT_SALT_PLACEHOLDER";
}
