package weaver.monitor.rule.common.base.scan.manager.scanRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.exception.ScanRuleExceptionContent;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuler;
import weaver.monitor.rule.common.entity.ServerInfo.ServerInfoBuilder;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XPathLocator;
import weaver.monitor.rule.common.util.XmlUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

/**
 * 获取中间件的WebConf信息.
 * 流程说明: <br>
 * 根据{@link #webConfPathKey}在参数中获取值</br>
 * 根据{@link #configFileSuffix}确定配置文件格式.</br>
 * 如果是xml格式, 则调用{@link #parseXmlConf(List, String, ServerInfoBuilder)},
 * 根据{@link #xmlLabelName}判断该配置文件需要解析的标签,
 * {@link #xmlLabelParamName}确定需要获取的标签属性.
 * {@link #xmlLabelRegular} 对xml标签属性进行正则匹配
 * <p>
 * 如果是properties格式,则调用{@link #parsePropConf(ServerInfoBuilder, List, File, File)},
 * 根据{@link #propertiesKeyName}确定配置文件中用于判断中间件根路径的key值
 * {@link #propertiesRegular} 对该key所对应的value进行正则匹配出中间件的根路径
 * <p>
 * 如果是其他文件格式, 则调用{@link #parseOtherConf(List, File)}
 */
public class WebConfScanRule extends ScanRuler implements ScanRuleGui {

    private static Logger logger = LogManager.getLogger(WebConfScanRule.class);
    /**
     * 扫描规则名称
     */
    public static final String WEB_CONF_SCAN_RULE = "webConfScanRule";
    /**
     * 进程号在输出结果中的index
     */
    public static final String PID_INDEX_IN_RESULT = "pidIndexInResult";
    /**
     * 根据{@link #WEB_CONF_PATH_KEY}获取webconf 文件的绝对路径
     */
    public static final String WEB_CONF_PATH_KEY = "webConfPathKey";
    /**
     * 对{@link #WEB_CONF_PATH_KEY}所对应的value值进行正则匹配,并获取到WebConf文件的绝对路径
     */
    public static final String WEB_CONF_PATH_REGULAR = "webConfPathRegular";
    /**
     * 配置文件可能的后缀, 以逗号分隔
     */
    public static final String CONFIG_FILE_SUFFIX = "configFileSuffix";
    /**
     * xml文件中需要解析的标签
     */
    public static final String XML_LABEL_NAME = "xmlLabelName";
    /**
     * 对{@link #XML_LABEL_NAME}标签中的属性名
     */
    public static final String XML_LABEL_PARAM_NAME = "xmlLabelParamName";
    /**
     * 对{@link #XML_LABEL_NAME}所对应的标签属性值进行正则匹配,并获取到服务器的根路径(定位)
     */
    public static final String XML_LABEL_REGULAR = "xmlLabelRegular";

    /**
     * xml文件中端口对应的标签
     */
    public static final String XML_LABEL_PORT_NAME = "xmlLabelPortName";
    /**
     * 对{@link #XML_LABEL_PORT_NAME}标签中的属性名
     */
    public static final String XML_LABEL_PORT_PARAM_NAME = "xmlLabelPortParamName";
    /**
     * 对{@link #XML_LABEL_PORT_NAME}所对应的标签属性值进行正则匹配,并获取到服务器端口
     */
    public static final String XML_LABEL_PORT_REGULAR = "xmlLabelPortRegular";
    /**
     * 中间件配置文件--文件格式为xml
     */
    public static final String CONFIG_FILE_SUFFIX_XML = "xml";
    /**
     * 中间件配置文件--文件格式为config
     */
    public static final String CONFIG_FILE_SUFFIX_CONFIG = "config";
    /**
     * 中间件配置文件--文件格式为properties
     */
    public static final String CONFIG_FILE_SUFFIX_PROPERTIES = "properties";

    /**
     * 中间件配置文件--文件格式为yaml文件
     */
    public static final String CONFIG_FILE_SUFFIX_YAML = "yaml";
    public static final String CONFIG_FILE_SUFFIX_YML = "yml";

    /**
     * 中间件配置文件--其他文件格式
     */
    public static final String CONFIG_FILE_SUFFIX_OTHER = "other";

    /**
     * 属性文件中用于配置一个应用根地址的key
     */
    public static final String PROPERTIES_KEY_NAME = "propertiesKeyName";

    /**
     * 属性文件中用于配置一个SpringBoot应用名的key
     */
    public static final String PROPERTIES_SERVER_NAME_KEY_NAME = "propertiesServerNameKeyName";
    /**
     * 属性文件中配置一个数据库驱动的key
     */
    public static final String PROPERTIES_DATASOURCE_DRIVER = "propertiesDatasourceDriver";

    /**
     * 属性文件中配置一个数据库连接url的key
     */
    public static final String PROPERTIES_DATASOURCE_URL = "propertiesDatasourceUrl";

    /**
     * 属性文件中配置一个数据库密码的key
     */
    public static final String PROPERTIES_DATASOURCE_PASSWORD = "propertiesDatasourcePassword";

    /**
     * 属性文件中配置一个数据库用户名的key
     */
    public static final String PROPERTIES_DATASOURCE_USERNAME = "propertiesDatasourceUsername";
    /**
     * 正则表达式, 用于解析出SpringBoot应用名
     */
    public static final String PROPERTIES_SERVER_NAME_REGULAR = "propertiesServerNameRegular";
    /**
     * 正则表达式, 用于解析出数据库驱动
     */
    public static final String PROPERTIES_DATASOURCE_DRIVER_REGULAR = "propertiesDatasourceDriverRegular";

    /**
     * 正则表达式, 用于解析出数据库连接url
     */
    public static final String PROPERTIES_DATASOURCE_URL_REGULAR = "propertiesDatasourceUrlRegular";

    /**
     * 正则表达式, 用于解析出数据库密码
     */
    public static final String PROPERTIES_DATASOURCE_PASSWORD_REGULAR = "propertiesDatasourcePasswordRegular";
    
    /**
     * 正则表达式, 用于解析出数据库用户名
     */
    public static final String PROPERTIES_DATASOURCE_USERNAME_REGULAR = "propertiesDatasourceUsernameRegular";
    /**
     * 正则表达式, 用于获取到该字符串中的中间件部署路径
     */
    public static final String PROPERTIES_VALUE_REGULAR = "propertiesRegular";

    /**
     * 属性文件中用于配置中间件端口的key
     */
    public static final String PROPERTIES_PORT_KEY_NAME = "propertiesPortKeyName";
    /**
     * 正则表达式, 用于获取到该字符串中的中间件端口信息
     */
    public static final String PROPERTIES_PORT_REGULAR = "propertiesPortRegular";
    /**
     * 用于在其他格式的配置文件中配置中间件部署路径的上层标签(其他格式文件的标签可能没有特别规则)
     */
    public static final String OTHER_PREFIX_WORD = "otherPrefixWord";
    /**
     * 用于在其他格式的配置文件中配置中间件部署路径的下层标签(其他格式文件的标签可能没有特别规则)
     */
    public static final String OTHER_SUFFIX_WORD = "otherSuffixWord";

    /**
     * 正则表达式,用于格式化该配置的中间件根路径
     */
    public static final String OTHER_REGULAR = "otherRegular";

    /**
     * 用于在其他格式的配置文件中配置中间件端口的上层标签(其他格式文件的标签可能没有特别规则)
     */
    public static final String OTHER_PORT_PREFIX_WORD = "otherPortPrefixWord";
    /**
     * 用于在其他格式的配置文件中配置中间件端口的下层标签(其他格式文件的标签可能没有特别规则)
     */
    public static final String OTHER_PORT_SUFFIX_WORD = "otherPortSuffixWord";

    /**
     * 正则表达式,用于格式化该配置的中间件端口
     */
    public static final String OTHER_PORT_REGULAR = "otherPortRegular";

    /**
     * xml标签名的分隔符
     */
    public static final String XML_LABEL_NAME_DELIMITER = "_";

    /**
     * scanRule的名称
     */
    private String scanRuleName;

    /**
     * {@link  #WEB_CONF_PATH_KEY}
     */
    private String webConfPathKey;

    /**
     * {@link  #WEB_CONF_PATH_REGULAR}
     */
    private String webConfPathRegular;

    /**
     * {@link  #CONFIG_FILE_SUFFIX}
     */
    private String configFileSuffix;

    /**
     * {@link  #XML_LABEL_NAME}
     */
    private String xmlLabelName;

    /**
     * {@link  #XML_LABEL_PARAM_NAME}
     */
    private String xmlLabelParamName;

    /**
     * {@link  #XML_LABEL_REGULAR}
     */
    private String xmlLabelRegular;

    /**
     * {@link  #XML_LABEL_PORT_NAME}
     */
    private String xmlPortLabelName;

    /**
     * {@link  #XML_LABEL_PORT_PARAM_NAME}
     */
    private String xmlPortLabelParamName;

    /**
     * {@link  #XML_LABEL_PORT_REGULAR}
     */
    private String xmlPortLabelRegular;


    /**
     * {@link  #PROPERTIES_KEY_NAME}
     */
    private String propertiesKeyName;

    /**
     * {@link  #PROPERTIES_SERVER_NAME_KEY_NAME}
     */
    private String propertiesServerNameKeyName;

    /**
     * {@link  #PROPERTIES_VALUE_REGULAR}
     */
    private String propertiesRegular;

    /**
     * {@link  #PROPERTIES_SERVER_NAME_REGULAR}
     */
    private String propertiesServerNameRegular;
    /**
     * {@link  #PROPERTIES_DATASOURCE_DRIVER}
     */
    private String propertiesDatasourceDriver;

    /**
     * {@link  #PROPERTIES_DATASOURCE_URL}
     */
    private String propertiesDatasourceUrl;
    /**
     * {@link  #PROPERTIES_DATASOURCE_PASSWORD}
     */
    private String propertiesDatasourcePassword;

    /**
     * {@link  #PROPERTIES_DATASOURCE_USERNAME}
     */
    private String propertiesDatasourceUsername;

    /**
     * {@link  #PROPERTIES_DATASOURCE_DRIVER_REGULAR}
     */
    private String propertiesDatasourceDriverRegular;

    /**
     * {@link  #PROPERTIES_DATASOURCE_URL_REGULAR}
     */
    private String propertiesDatasourceUrlRegular;

    /**
     * {@link  #PROPERTIES_DATASOURCE_PASSWORD_REGULAR}
     */
    private String propertiesDatasourcePasswordRegular;

    /**
     * {@link  #PROPERTIES_DATASOURCE_USERNAME_REGULAR}
     */
    private String propertiesDatasourceUsernameRegular;

    /**
     * {@link  #PROPERTIES_PORT_KEY_NAME}
     */
    private String propertiesPortKeyName;

    /**
     * {@link  #PROPERTIES_PORT_REGULAR}
     */
    private String propertiesPortRegular;

    /**
     * {@link #OTHER_PREFIX_WORD}
     */
    private String otherPrefixWord;

    /**
     * {@link #OTHER_SUFFIX_WORD}
     */
    private String otherSuffixWord;


    /**
     * {@link #OTHER_REGULAR}
     */
    private String otherRegular;

    /**
     * {@link #OTHER_PORT_PREFIX_WORD}
     */
    private String otherPortPrefixWord;

    /**
     * {@link #OTHER_PORT_SUFFIX_WORD}
     */
    private String otherPortSuffixWord;


    /**
     * {@link #OTHER_PORT_REGULAR}
     */
    private String otherPortRegular;


    /**
     * 构造函数
     */
    public WebConfScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, String webConfPathKey,
                           String webConfPathRegular, String configFileSuffix,
                           String xmlLabelName, String xmlLabelParamName, String xmlLabelRegular,
                           String xmlPortLabelName, String xmlPortLabelParamName, String xmlPortLabelRegular,
                           String propertiesKeyName, String propertiesServerNameKeyName,
                           String propertiesRegular, String propertiesServerNameRegular,
                           String propertiesDatasourceDriver, String propertiesDatasourceDriverRegular,
                           String propertiesDatasourceUrl, String propertiesDatasourceUrlRegular,
                           String propertiesDatasourcePassword, String propertiesDatasourcePasswordRegular,
                           String propertiesDatasourceUsername, String propertiesDatasourceUsernameRegular,
                           String propertiesPortKeyName, String propertiesPortRegular, String otherPrefixWord,
                           String otherSuffixWord, String otherRegular, String otherPortPrefixWord,
                           String otherPortSuffixWord, String otherPortRegular) {
        this.scanRuleName = scanRuleName;
        this.scanMode = scanMode;
        this.scanAdapter = scanAdapter;
        this.webConfPathKey = webConfPathKey;
        this.webConfPathRegular = webConfPathRegular;
        this.configFileSuffix = configFileSuffix;
        this.xmlLabelName = xmlLabelName;
        this.xmlLabelParamName = xmlLabelParamName;
        this.xmlLabelRegular = xmlLabelRegular;
        this.xmlPortLabelName = xmlPortLabelName;
        this.xmlPortLabelParamName = xmlPortLabelParamName;
        this.xmlPortLabelRegular = xmlPortLabelRegular;
        this.propertiesKeyName = propertiesKeyName;
        this.propertiesServerNameKeyName = propertiesServerNameKeyName;
        this.propertiesRegular = propertiesRegular;
        this.propertiesServerNameRegular = propertiesServerNameRegular;
        this.propertiesDatasourceDriver = propertiesDatasourceDriver;
        this.propertiesDatasourceDriverRegular = propertiesDatasourceDriverRegular;
        this.propertiesDatasourceUrl = propertiesDatasourceUrl;
        this.propertiesDatasourceUrlRegular = propertiesDatasourceUrlRegular;
        this.propertiesDatasourcePassword = propertiesDatasourcePassword;
        this.propertiesDatasourcePasswordRegular = propertiesDatasourcePasswordRegular;
        this.propertiesDatasourceUsername = propertiesDatasourceUsername;
        this.propertiesDatasourceUsernameRegular = propertiesDatasourceUsernameRegular;
        this.propertiesPortKeyName = propertiesPortKeyName;
        this.propertiesPortRegular = propertiesPortRegular;
        this.otherPrefixWord = otherPrefixWord;
        this.otherSuffixWord = otherSuffixWord;
        this.otherRegular = otherRegular;
        this.otherPortPrefixWord = otherPortPrefixWord;
        this.otherPortSuffixWord = otherPortSuffixWord;
        this.otherPortRegular = otherPortRegular;
    }

    public static WebConfScanRule getWebConfScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, String webConfPathKey, String webConfPathRegular,
                                                     String configFileSuffix,
                                                     String xmlLabelName, String xmlLabelParamName,
                                                     String xmlLabelRegular, String xmlPortLabelName, String xmlPortLabelParamName, String xmlPortLabelRegular,
                                                     String propertiesKeyName, String propertiesServerNameKeyName,
                                                     String propertiesRegular, String propertiesServerNameRegular,
                                                     String propertiesDatasourceDriver, String propertiesDatasourceDriverRegular,
                                                     String propertiesDatasourceUrl, String propertiesDatasourceUrlRegular,
                                                     String propertiesDatasourcePassword, String propertiesDatasourcePasswordRegular,
                                                     String propertiesDatasourceUsername, String propertiesDatasourceUsernameRegular,
                                                     String propertiesPortKeyName, String propertiesPortRegular, String otherPrefixWord,
                                                     String otherSuffixWord, String otherRegular, String otherPortPrefixWord,
                                                     String otherPortSuffixWord, String otherPortRegular) {
        return new WebConfScanRule(scanRuleName, scanMode, scanAdapter, webConfPathKey, webConfPathRegular, configFileSuffix, xmlLabelName, xmlLabelParamName, xmlLabelRegular, xmlPortLabelName, xmlPortLabelParamName, xmlPortLabelRegular,
                propertiesKeyName, propertiesServerNameKeyName, propertiesRegular, propertiesServerNameRegular,
                propertiesDatasourceDriver, propertiesDatasourceDriverRegular, propertiesDatasourceUrl, propertiesDatasourceUrlRegular, propertiesDatasourcePassword, propertiesDatasourcePasswordRegular,
                propertiesDatasourceUsername, propertiesDatasourceUsernameRegular, propertiesPortKeyName, propertiesPortRegular, otherPrefixWord, otherSuffixWord, otherRegular, otherPortPrefixWord, otherPortSuffixWord, otherPortRegular
        );
    }


    /**
     * Returns a list that starts with the config file actually found, if any, followed by the
     * parse results in fixed order: root path, port, application name, datasource driver, url,
     * password and username. params[0] must be the output lines as a List of String and params[1]
     * the ServerInfoBuilder. The string "null" fills a slot that has no value.
     */
    @Override
    public Object scanRuleMethod(Object... params) throws ScanRuleException {

        // Unchecked casts; a wrong argument type fails here with ClassCastException.
        List<String> resultArray = (List<String>) params[0];

        ServerInfoBuilder serverInfoBuilder = (ServerInfoBuilder) params[1];

        List<String> webpaths = new ArrayList<>();

        String webConfPath = null;
        // An empty key matches no line prefix, so the whole output goes to parseParams from index
        // 0. Otherwise every line starting with the key is passed along with the value found so
        // far.
        if ("".equals(webConfPathKey)) {
            webConfPath = parseParams(resultArray, webConfPath, 0, "", webConfPathKey, webConfPathRegular);
        } else {
            for (int i = 0; i < resultArray.size(); i++) {
                String rs = resultArray.get(i);
                if (rs.startsWith(webConfPathKey)) {
                    webConfPath = parseParams(resultArray, webConfPath, i, rs, webConfPathKey, webConfPathRegular);
                }
            }
        }


        // Without a config path the rule cannot go on, so it fails instead of returning an empty
        // list.
        if (webConfPath == null) {
            throw new ScanRuleException(ScanRuleExceptionContent.exceptionMessage(WebConfScanRule.class, 1, WEB_CONF_PATH_KEY));
        }

        //替换路径中的${rootDir}占位符
        if (webConfPath.contains("${rootDir}")) {
            // String.replace throws on a null root dir. That is logged and the path keeps the
            // "${rootDir}" placeholder.
            try {
                webConfPath = webConfPath.replace("${rootDir}", serverInfoBuilder.getRootdir());
            } catch (Exception exception) {
                logger.info(serverInfoBuilder.toString());
                exception.printStackTrace();
            }
        }

        // defaultPath keeps the name without the profile, e.g. /app/conf/application, while
        // webConfPath may become /app/conf/application-dev. Both are resolved so the default file
        // can supply values the profile file lacks.
        String defaultPath = webConfPath;


        //application/bootstrap配置文件按激活的profile拼接文件名
        if ((new File(webConfPath).getName().contains("application") || new File(webConfPath).getName().contains("bootstrap"))  && serverInfoBuilder.getDev() != null && !"default".equals(serverInfoBuilder.getDev())) {
            // No profile or "default" means no suffix. Only file names containing application or
            // bootstrap get one.
            webConfPath = webConfPath + "-" + serverInfoBuilder.getDev();
        }

        //遍历所有可能的后缀来判断是否有结果
        int flag = 0;
        // Each suffix from the comma list is tried on both paths, and a hit replaces that path.
        // Later suffixes are then appended to the already extended name, so in practice the first
        // hit per path is kept. Empty files never count. Example with "properties,yml": if
        // application.properties and application-dev.yml exist, the first round sets defaultPath,
        // the second sets webConfPath, flag reaches 2 and the loop stops. With no hit a path keeps
        // no extension.
        for (String suf : configFileSuffix.split(",")) {
            String webConfCandidate = webConfPath + "." + suf;
            String defaultCandidate = defaultPath + "." + suf;
            File webConfCandidateFile = new File(webConfCandidate);
            File defaultCandidateFile = new File(defaultCandidate);
            if (webConfCandidateFile.exists() && webConfCandidateFile.length() > 0) {
                webConfPath = webConfCandidate;
                flag++;
            }

            if (defaultCandidateFile.exists() && defaultCandidateFile.length() > 0) {
                defaultPath = defaultCandidate;
                flag++;
            }
            //两个路径都已确定时停止查找
            if (flag == 2) {
                break;
            }
        }

        File webConfFile = new File(webConfPath);
        File defaultFile = new File(defaultPath);
        boolean webconfExists = false;
        //优先使用profile对应的配置文件, 不存在时使用默认配置文件
        if (webConfFile.exists()) {
            // The profile file wins. When neither file exists no file entry is added.
            webconfExists = true;
            webpaths.add(webConfPath);
        } else if (defaultFile.exists()) {
            webpaths.add(defaultPath);
        }
        // Dispatch goes by the ending of webConfPath. The properties and yaml branches also match
        // on defaultPath when the profile file is missing; the xml/config and other branches do
        // not. A path matching no branch returns only the file entry, or an empty list when no
        // file exists.
        if (webConfPath.endsWith(CONFIG_FILE_SUFFIX_XML)||webConfPath.endsWith(CONFIG_FILE_SUFFIX_CONFIG)) {
            //获取某个应用的xml文件下的值
            if (getXmlLabelName() == null && scanRuleName.equals("webConfScanRuleTas")) {
                // With the rule name "webConfScanRuleTas" and no label name configured, the files
                // under webapps are read instead of webConfPath.
                parseXmlConfWithTas(resultArray, serverInfoBuilder, webpaths, webConfPath);
            } else {
                // A label name starting with "${system:" means the values come from the scanned
                // output lines, not from the file.
                if (getXmlLabelName().startsWith("${system:")) {
                    parseInSystemProp(resultArray, serverInfoBuilder, webpaths);
                } else {
                    parseXmlConf(webpaths, webConfPath, serverInfoBuilder);
                }
            }
        } else if(webConfPath.endsWith(CONFIG_FILE_SUFFIX_PROPERTIES) || (!webconfExists && defaultPath.endsWith(CONFIG_FILE_SUFFIX_PROPERTIES))){
            parsePropConf(serverInfoBuilder, webpaths, webConfFile, defaultFile);
        }else if(webConfPath.endsWith(CONFIG_FILE_SUFFIX_YAML) || webConfPath.endsWith(CONFIG_FILE_SUFFIX_YML) || (!webconfExists && (defaultPath.endsWith(CONFIG_FILE_SUFFIX_YML) || defaultPath.endsWith(CONFIG_FILE_SUFFIX_YAML)))){
            parseYamlConf(serverInfoBuilder, webpaths, webConfFile, defaultFile);
        }else if(webConfPath.endsWith(CONFIG_FILE_SUFFIX_OTHER)){
            parseOtherConf(webpaths, webConfFile);
        }

        return webpaths;
    }

    /**
     * Reads every file directly under <base>/webapps except tas-console.xml with a fixed label, so
     * each file adds its own entry ahead of the port slot. The last five slots are always "null".
     */
    private void parseXmlConfWithTas(List<String> resultArray, ServerInfoBuilder serverInfoBuilder, List<String> webpaths, String webConfPath) throws ScanRuleException {
        String basePath = getBasePathWithTas(resultArray);
        File webappsDir = new File(basePath, "webapps");
        if (!webappsDir.exists()) {
            throw new ScanRuleException("华宇，未读取到webapps目录");
        }
        // listFiles returns null when webapps cannot be listed; then no file entries are added.
        File[] files = webappsDir.listFiles(file -> file.isFile() && !file.getName().equals("tas-console.xml"));
        if (files != null) {
            for (File file : files) {
                try {
                    parseXmlConf(webpaths, file.getAbsolutePath(), "Configure_Set:name=\"war\"", null, getXmlLabelRegular(serverInfoBuilder));
                } catch (ScanRuleException e) {
                    // A file that matches more than once makes parseXmlConf throw, and that is
                    // rethrown unchecked, which ends the whole scan.
                    throw new RuntimeException(e);
                }
            }
        }
        if (StringUtils.isNotBlank(getXmlPortLabelName(serverInfoBuilder))) {
            if (getScanRuleName().equals("webConfScanRuleApusic") || getScanRuleName().equals("webConfScanRuleApusicAllinone")) {
                webpaths.add(instanceport(webConfPath,serverInfoBuilder.getServerName()));
            }else {
                //获取某个应用的xml文件下的值
                parseXmlConf(webpaths, webConfPath, getXmlPortLabelName(serverInfoBuilder), getXmlPortLabelParamName(), getXmlPortLabelRegular(serverInfoBuilder));
            }
        } else {
            webpaths.add("null");
        }
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
    }

    /**
     * Returns the value of the first line starting with webConfPathKey, with every occurrence of
     * the key and of "=" removed and trimmed; key "home" and line "home = /opt/srv" give
     * "/opt/srv". Null when no line matches.
     */
    private String getBasePathWithTas(List<String> resultArray) {
        for (String rs : resultArray) {
            if (rs.startsWith(webConfPathKey)) {
                return rs.replace(webConfPathKey, "").trim().replace("=", "").trim();
            }
        }
        return null;
    }

    /**
     * 从启动参数中解析根路径和端口
     */
    public void  parseInSystemProp(List<String>resultArray,ServerInfoBuilder serverInfoBuilder,List<String> webpaths) {
        // Here xmlLabelParamName and xmlPortLabelParamName serve as line prefixes in the output,
        // and only the first matching line counts for each. A value not found is added as Java
        // null, not as the "null" string.
        String rootDir = null;
        String port = null;
        //解析出根路径
        for (int i = 0; i < resultArray.size(); i++) {
            String rs = resultArray.get(i);
            if (rs.startsWith(getXmlLabelParamName())) {
                rootDir = parseParams(resultArray,rootDir, i, rs, getXmlLabelParamName(), getXmlLabelRegular(serverInfoBuilder));
                break;
            }
        }
        webpaths.add(rootDir);

        //解析出端口
        for (int i = 0; i < resultArray.size(); i++) {
            String rs = resultArray.get(i);
            if (rs.startsWith(getXmlPortLabelParamName())) {
                port = parseParams(resultArray,port, i, rs, getXmlPortLabelParamName(), getXmlPortLabelRegular(serverInfoBuilder));
                break;
            }
        }
        webpaths.add(port);
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
    }


    /**
     * 解析其他格式的配置文件
     */
    private void parseOtherConf(List<String> webpaths, File webConfFile) {
        // 获取应用路径
        parseOtherConf(webpaths, webConfFile, otherPrefixWord, otherSuffixWord, otherRegular);
        //获取端口
        parseOtherConf(webpaths, webConfFile, otherPortPrefixWord, otherPortSuffixWord, otherPortRegular);

        //应用名和数据库信息不解析
        webpaths.add("null");
        // The path and port calls each add an entry only when non-blank. These five fill the name
        // and datasource slots.
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
    }

    /**
     * Yaml has no root path or port lookup, so those two slots are "null".
     */
    private void parseYamlConf(ServerInfoBuilder serverInfoBuilder, List<String> webpaths, File webConfFile, File defaultFile) {
        webpaths.add("null");
        webpaths.add("null");
        parseApplicationConf(serverInfoBuilder, webpaths, webConfFile, defaultFile);
    }

    /**
     * Path and port come only from webConfFile. The default file is consulted only for the
     * application and datasource slots.
     */
    private void parsePropConf(ServerInfoBuilder serverInfoBuilder, List<String> webpaths, File webConfFile, File defaultFile) {
        // 获取应用路径
        if (StringUtils.isNotBlank(propertiesKeyName)) {
            parsePropConf(webpaths, webConfFile, propertiesKeyName, propertiesRegular);
        } else {
            webpaths.add("null");
        }
        //获取端口
        if (StringUtils.isNotBlank(propertiesPortKeyName)) {
            parsePropConf(webpaths, webConfFile, propertiesPortKeyName, propertiesPortRegular);
        } else {
            webpaths.add("null");
        }

        //解析应用名和数据库信息
        parseApplicationConf(serverInfoBuilder, webpaths, webConfFile, defaultFile);
    }

    /**
     * Fills the name, driver, url, password and username slots. parseSpringConf appends a value
     * itself when it finds one, which is why the success branches below are empty. The default
     * file is read only when the profile file is missing or lacks the key.
     */
    private void parseApplicationConf(ServerInfoBuilder serverInfoBuilder, List<String> webpaths, File webConfFile, File defaultFile) {
        if (StringUtils.isNotBlank(propertiesServerNameKeyName)) {
            String serverName = null;
            //先从配置文件中解析, 都解析不到时从根路径推断应用名
            if (!webConfFile.exists()
                    || parseSpringConf(webpaths, webConfFile, propertiesServerNameKeyName, propertiesServerNameRegular) == null) {
                if (!defaultFile.exists()
                        || parseSpringConf(webpaths, defaultFile, propertiesServerNameKeyName, propertiesServerNameRegular) == null) {
                    if (SystemUtils.IS_OS_LINUX) {
                        // The fallback name is the directory above webapps in the root dir:
                        // /opt/apps/demo/webapps/ROOT splits to /opt/apps/demo and yields "demo".
                        String webappsParent = serverInfoBuilder.getRootdir().split(File.separator + "webapps")[0];
                        serverName = webappsParent.substring(webappsParent.lastIndexOf(File.separator) + 1);
                    } else {
                        // The split argument is a regex, so the backslash before webapps is
                        // written doubled twice.
                        String webappsParent = serverInfoBuilder.getRootdir().split("\\\\webapps")[0];
                        serverName = webappsParent.substring(webappsParent.lastIndexOf(File.separator) + 1);
                    }

                }
            }
            // serverName is set only by the root-dir fallback above.
            if (serverName != null) {
                webpaths.add(serverName);
            } else if (serverInfoBuilder.getServerName() != null){
                webpaths.add(serverInfoBuilder.getServerName());
            }
        } else {
            webpaths.add("null");
        }
        if (StringUtils.isNotBlank(propertiesDatasourceDriver)) {
            if (webConfFile.exists() && parseSpringConf(webpaths, webConfFile, propertiesDatasourceDriver, propertiesDatasourceDriverRegular) != null) {

            } else if (defaultFile.exists()) {
                if (parseSpringConf(webpaths, defaultFile, propertiesDatasourceDriver, propertiesDatasourceDriverRegular) == null) {
                    webpaths.add("null");
                }
            } else {
                webpaths.add("null");
            }
        } else {
            webpaths.add("null");
        }
        if (StringUtils.isNotBlank(propertiesDatasourceUrl)) {
            if (webConfFile.exists() && parseSpringConf(webpaths, webConfFile, propertiesDatasourceUrl, propertiesDatasourceUrlRegular) != null) {

            } else if (defaultFile.exists()) {
                if (parseSpringConf(webpaths, defaultFile, propertiesDatasourceUrl, propertiesDatasourceUrlRegular) == null) {
                    webpaths.add("null");
                }
            } else {
                webpaths.add("null");
            }
        } else {
            webpaths.add("null");
        }


        if (StringUtils.isNotBlank(propertiesDatasourcePassword)) {
            if (webConfFile.exists() && parseSpringConf(webpaths, webConfFile, propertiesDatasourcePassword, propertiesDatasourcePasswordRegular) != null) {

            } else if (defaultFile.exists()) {
                if (parseSpringConf(webpaths, defaultFile, propertiesDatasourcePassword, propertiesDatasourcePasswordRegular) == null) {
                    webpaths.add("null");
                }
            } else {
                webpaths.add("null");
            }
        } else {
            webpaths.add("null");
        }

        if (StringUtils.isNotBlank(propertiesDatasourceUsername)) {
            if (webConfFile.exists() && parseSpringConf(webpaths, webConfFile, propertiesDatasourceUsername, propertiesDatasourceUsernameRegular) != null) {

            } else if (defaultFile.exists()) {
                if (parseSpringConf(webpaths, defaultFile, propertiesDatasourceUsername, propertiesDatasourceUsernameRegular) == null) {
                    webpaths.add("null");
                }
            } else {
                webpaths.add("null");
            }
        } else {
            webpaths.add("null");
        }
    }

    /**
     * Replaces ${serverDir} with the builder's server dir and ${serverName} with its server name.
     * When the name is unset it is first taken from the last segment of the server dir and stored
     * on the builder, e.g. /opt/srv/node1 gives "node1", so later calls see that stored name.
     */
    private String parseDirectParam(String s, ServerInfoBuilder serverInfoBuilder) {
        String serverDir = "${serverDir}";
        String serverName = "${serverName}";
        //对serverDir解析
        if (s.contains(serverDir)) {
            s = s.replace(serverDir, serverInfoBuilder.getServerDir());
        }
        String rs = s;
        //添加直接指定serverName解析方法
        if (s.contains(serverName)) {
            if(serverInfoBuilder.getServerName() == null) {
                serverInfoBuilder.serverName(new File(serverInfoBuilder.getServerDir()).getName());
            }
            rs = s.replace(serverName, serverInfoBuilder.getServerName());
        }
        return rs;
    }


    /**
     * Adds the path slot from the label, or "null" when unset, then the port slot, then five
     * "null" slots for name and datasource values.
     */
    private void parseXmlConf(List<String> webpaths, String webConfPath, ServerInfoBuilder serverInfoBuilder) throws ScanRuleException {
        //获取某个应用的xml文件下的值
        if (StringUtils.isNotBlank(getXmlLabelName())) {
            parseXmlConf(webpaths, webConfPath, getXmlLabelName(), getXmlLabelParamName(), getXmlLabelRegular(serverInfoBuilder));
        } else {
            webpaths.add("null");
        }
        if (StringUtils.isNotBlank(getXmlPortLabelName(serverInfoBuilder))) {
            // For the two rule names checked here the port is read from the instance config, not
            // by label.
            if (getScanRuleName().equals("webConfScanRuleApusic") || getScanRuleName().equals("webConfScanRuleApusicAllinone")) {
                webpaths.add(instanceport(webConfPath,serverInfoBuilder.getServerName()));
            }else {
                //获取某个应用的xml文件下的值
                parseXmlConf(webpaths, webConfPath, getXmlPortLabelName(serverInfoBuilder), getXmlPortLabelParamName(), getXmlPortLabelRegular(serverInfoBuilder));
            }
        } else {
            webpaths.add("null");
        }

        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");
        webpaths.add("null");

    }

    /**
     * Reads one instance's HTTP port: the port of listener "http-listener-1" in config
     * "<serverName>-config". If that port is the ${HTTP_LISTENER_PORT} placeholder, the server's
     * own HTTP_LISTENER_PORT property wins over the config's. Any missing element throws inside
     * the try and the result stays "null".
     */
    private String instanceport(String xmlFilePath,String serverName) {
        String instanceport = "null";
        try {
            Document document = XmlUtils.getDocument(xmlFilePath);
            Element rootElement = document.getRootElement();
            //获取该实例对应的config节点
            Element container;
            container = XmlUtils.getChildElementByElement(rootElement.element("configs"), "config", "name", serverName + "-config");
                String httpport1 = XmlUtils.getChildElementByElement(container, "system-property", "name", "HTTP_LISTENER_PORT").attribute("value").getValue();
                String httpport = XmlUtils.getChildElementByElement(container.element("network-config").element("network-listeners"), "network-listener", "protocol", "http-listener-1").attribute("port").getValue();


                Element server = XmlUtils.getChildElementByElement(rootElement.element("servers"), "server", "config-ref", serverName + "-config");
                Element element = XmlUtils.getChildElementByElement(server,"system-property", "name", "HTTP_LISTENER_PORT");
                String httpport2 = "";
                if (element != null){
                    httpport2 = element.attribute("value").getValue();
                }

                if (httpport.equalsIgnoreCase("${HTTP_LISTENER_PORT}")) {
                    // httpport2 is still the "" literal only when the server defines no such
                    // property.
                    if (httpport2 == ""){
                        instanceport = httpport1;
                    }else {
                        instanceport = httpport2;
                    }
                }else{
                    instanceport = httpport;
                }

            } catch (Exception e) {
            e.printStackTrace();
        }
        return instanceport;
    }

    /**
     * Takes the text between the first otherPrefixWord and the following otherSuffixWord, then
     * applies the regex. Both words are regex patterns for String.split, and the prefix must occur
     * in the file or index 1 throws. Example: "<root>/srv/app</root>" with "<root>" and "</root>"
     * gives "/srv/app" before the regex. A blank result adds nothing.
     */
    private void parseOtherConf(List<String> webpaths, File webConfFile, String otherPrefixWord, String otherSuffixWord, String otherRegular) {
        // 获取应用路径
        String confcontent = FileUtil.getContend(webConfFile, "utf-8");
        //截取前后标签之间的内容
        String rootname = confcontent.split(otherPrefixWord)[1].split(otherSuffixWord)[0];
        //增加正则解析配置的逻辑
        rootname = matchingToString(rootname, otherRegular);
        if (StringUtils.isNotBlank(rootname)) {
            webpaths.add(rootname);
        }


    }

    /**
     * Picks the reader by file name ending. Any other ending gives null and adds nothing.
     */
    private String parseSpringConf(List<String> webpaths, File webConfFile, String propertiesKeyName, String propertiesRegular) {
        if (webConfFile.getName().endsWith("properties")) {
            return parsePropConf(webpaths, webConfFile, propertiesKeyName, propertiesRegular);
        } else if (webConfFile.getName().endsWith("yaml") || webConfFile.getName().endsWith("yml")) {
            return parseYamlConf(webpaths, webConfFile, propertiesKeyName, propertiesRegular);
        }
        return null;
    }
    /**
     * Adds and returns the regex result only when both the raw value and the result are non-blank.
     * Otherwise nothing is added and null is returned.
     */
    private String parsePropConf(List<String> webpaths, File webConfFile, String propertiesKeyName, String propertiesRegular) {
        Properties properties = PropUtil.getProperties(webConfFile);
        if(StringUtils.isNotBlank(properties.getProperty(propertiesKeyName))) {
            String rootPath = matchingToString(properties.getProperty(propertiesKeyName), propertiesRegular);
            if (StringUtils.isNotBlank(rootPath)) {
                webpaths.add(rootPath);
                return rootPath;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Walks a dotted key through nested maps, e.g. "spring.datasource.url" reads
     * map["spring"]["datasource"]["url"]. The first String met ends the walk, even before the last
     * segment. A non-String leaf such as a number fails the Map cast, is caught and gives null, as
     * does a missing segment.
     */
    private String parseYamlConf(List<String> webpaths, File webConfFile, String propertiesKeyName, String propertiesRegular) {
        //applicationName, driver, url, password, username;
        try {
            Map map = YamlUtil.getYaml(webConfFile);
            String[] pros = propertiesKeyName.split("\\.");
            String value = null;
            for (String s : pros) {
                if(map.get(s) == null){
                   return null;
                }
                if(map.get(s) instanceof String){
                    value = (String)map.get(s);
                    break;
                }
                map = (Map)map.get(s);
            }
            if(StringUtils.isNotBlank(value)) {
                String rootPath = matchingToString(value, propertiesRegular);
                if (StringUtils.isNotBlank(rootPath)) {
                    webpaths.add(rootPath);
                    return rootPath;
                }
            }
        } catch (Throwable t) {
            logger.info("parse webConfFile error!");
        }
        return null;
    }


    /**
     * A name starting with "/" is an XPath. Its value is added as found, and the param name and
     * regex are ignored. Otherwise elements are looked up by label name, and finding none adds
     * "null".
     */
    private void parseXmlConf(List<String> webpaths, String webConfPath, String xmlLabelName, String xmlLabelParamName, String xmlLabelRegular) throws ScanRuleException {
        // 判断是否是xpath
        if (StringUtils.startsWith(xmlLabelName, "/")) {
            String value;
            try {
                value = XPathLocator.findValue(cn.hutool.core.io.FileUtil.readString(webConfPath, "utf-8"), xmlLabelName);
            } catch (Exception e) {
                //使用xpath解析异常
                throw new ScanRuleException("XPath定位异常");
            }
            webpaths.add(value);
            return;
        }
        //对文件进行解析
        Document document = XmlUtils.parseXml(new File(webConfPath));

        List<Element> elements = XmlUtils.getRouterNameElement(document.getRootElement(), xmlLabelName);

        List<String> regularRootNames = new ArrayList<>();

        if (elements == null || elements.isEmpty()) {
            webpaths.add("null");
        } else {
            //对获取到的label结果进行正则解析
            parseServerRootName(webpaths, elements, regularRootNames, xmlLabelParamName, xmlLabelRegular);
        }

    }

    /**
     * 解析正则
     * @throws ScanRuleException 匹配到多个结果时抛出
     */
    private void parseServerRootName(List<String> webpaths, List<Element> elements, List<String> regularRootNames, String xmlLabelParamName, String xmlLabelRegular) throws ScanRuleException {
        // With an attribute name, the regex only tests the element's XML and the attribute value
        // is taken. Without one, the regex extracts the value from the XML itself. Elements whose
        // attribute is absent drop out before the count below.
        for (Element el : elements) {
            if (StringUtils.isNotEmpty(xmlLabelParamName)) {
                //根据正则匹配获取属性值
                if (matching(el.asXML(), xmlLabelRegular)) {
                    Attribute attribute = XmlUtils.getAttribute(el, xmlLabelParamName);
                    if (attribute != null) {
                        regularRootNames.add(attribute.getValue());
                    }
                }
            } else {
                //从xml标签中匹配服务器根路径信息
                String regularRootName = matchingToString(el.asXML(), xmlLabelRegular);
                if (StringUtils.isNotEmpty(regularRootName)) {
                    regularRootNames.add(regularRootName);
                }
            }
        }

        if (regularRootNames.isEmpty()) {
            //没有正则匹配的路径
            webpaths.add("null");
        } else if (regularRootNames.size() > 1) {
            //限制最多只能有一个正则匹配上这样才能保证扫描出来的地址是正确的
            throw new ScanRuleException(ScanRuleExceptionContent.exceptionMessage(WebConfScanRule.class, 2, XML_LABEL_REGULAR));
        } else {
            webpaths.add(regularRootNames.get(0));
        }
    }

    @Override
    public ScanMode getScanMode() {
        return scanMode;
    }

    @Override
    public ScanAdapter getScanAdapter() {
        return scanAdapter;
    }

    @Override
    public String getScanRuleName() {
        return scanRuleName;
    }

    public String getWebConfPathKey() {
        return webConfPathKey;
    }

    public String getWebConfPathRegular() {
        return webConfPathRegular;
    }

    public String getConfigFileSuffix() {
        return configFileSuffix;
    }

    public String getXmlLabelName() {
        return xmlLabelName;
    }

    public String getXmlLabelParamName() {
        return xmlLabelParamName;
    }

    /**
     * Placeholders are substituted on every call, so the result depends on the builder's state at
     * call time, and a call may set the builder's server name.
     */
    public String getXmlLabelRegular(ServerInfoBuilder serverInfoBuilder) {
        String rs = xmlLabelRegular;
        if (StringUtils.isNotBlank(xmlLabelRegular)) {
            rs = parseDirectParam(xmlLabelRegular, serverInfoBuilder);
        }
        return rs;
    }

    /**
     * Same placeholder substitution as getXmlLabelRegular.
     */
    public String getXmlPortLabelName(ServerInfoBuilder serverInfoBuilder) {
        String rs = xmlPortLabelName;
        if (StringUtils.isNotBlank(xmlPortLabelName)) {
            rs = parseDirectParam(xmlPortLabelName, serverInfoBuilder);
        }
        return rs;
    }

    public String getXmlPortLabelParamName() {
        return xmlPortLabelParamName;
    }

    /**
     * Same placeholder substitution as getXmlLabelRegular.
     */
    public String getXmlPortLabelRegular(ServerInfoBuilder serverInfoBuilder) {
        String rs = xmlPortLabelRegular;
        if (StringUtils.isNotBlank(xmlPortLabelRegular)) {
            rs = parseDirectParam(xmlPortLabelRegular, serverInfoBuilder);
        }
        return rs;
    }


    public String getPropertiesKeyName() {
        return propertiesKeyName;
    }

    public String getPropertiesRegular() {
        return propertiesRegular;
    }

    public String getPropertiesPortKeyName() {
        return propertiesPortKeyName;
    }

    public String getPropertiesPortRegular() {
        return propertiesPortRegular;
    }

    public String getOtherPrefixWord() {
        return otherPrefixWord;
    }

    public String getOtherSuffixWord() {
        return otherSuffixWord;
    }

    public String getOtherRegular() {
        return otherRegular;
    }

    public String getOtherPortPrefixWord() {
        return otherPortPrefixWord;
    }

    public String getOtherPortSuffixWord() {
        return otherPortSuffixWord;
    }

    public String getOtherPortRegular() {
        return otherPortRegular;
    }
}
