/*
 * Keeps one shared set of JDBC parameters (driver class names, URL, user, password) for the
 * application database and opens connections with them. On first use, the singleton loads the
 * stored parameters through BaseDbService. It then copies JDBC driver jars found in the server and
 * application lib directories into the latest "rule-base" rule path. Next it tests the stored
 * parameters, and it re-reads weaver.properties when the test fails or the file's modification
 * time differs from the stored one. Each successful test saves the parameters back through
 * BaseDbService. getConnection, executeQuery and executeUpdate hold off for a short time after a
 * failed connect, and the getters derive the type, host, IP and database name from the driver
 * names and URL.
 */
package weaver.monitor.rule.common.db;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.util.AESCoder;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Built only through getInstance. Instance fields hold the working parameters; the static driver
 * flags, lastTime and lastmodified are shared by every caller in the JVM.
 */
public class AppDbService {

    private static final Logger logger = Logger.getLogger(AppDbService.class);

    /**
     * Reads and writes the stored copy of the parameters under the CONFIG_* keys and
     * PROP_LASTMODIFIED.
     */
    private static final BaseDbService baseDbService = BaseDbService.getInstance();

    // ecology应用根目录
    private static final String ecologyRoot = (String) MonitorConfig.getProperty("ecologyRootDirectory");

    /**
     * Resolves to ecologyRoot/WEB-INF/prop/weaver.properties; its lastModified value, as a decimal
     * string of milliseconds, is compared with the stored lastmodified.
     */
    private static final File weaverPropFile = new File(ecologyRoot, "WEB-INF" + File.separator + "prop"
            + File.separator + "weaver.properties");

    /**
     * Shared across calls; parseAppDbConfig loads the file into it each time before reading the
     * four keys.
     */
    private static final Properties weaverProp = new Properties();

    /**
     * Keys read from weaver.properties; DriverClasses may list several class names separated by
     * spaces.
     */
    public static final String PROP_DRIVER_CLASSES = "DriverClasses";

    public static final String PROP_URL = "ecology.url";

    public static final String PROP_USER = "ecology.user";

    public static final String PROP_PASSWORD = "ecology.password";

    public static final String PROP_LASTMODIFIED = "ecology.lastmodified";

    /**
     * Keys under which saveInitProp stores the parameters and readInitProp reads them back; driver
     * names are joined with single spaces.
     */
    public static final String CONFIG_DRIVER_CLASSES = "dbDriverClasses";

    public static final String CONFIG_URL = "dbEcologyUrl";

    public static final String CONFIG_USER = "dbEcologyUser";

    public static final String CONFIG_PASSWORD = "dbEcologyPassword";

    // 数据库类型：1=sqlserver，2=oracle，3=mysql，4=db2，5=dm，6=jc，7=st，8=nt，9=gs，10=ob，11=pg，12=hg，13=og
    public static final int DB_TYPE_UNKONW = -1;
    /**
     * Numeric codes returned by parseDbType and held in dbType; getDbTypeString maps each code to
     * one of the two string tables below.
     */
    public static final int DB_TYPE_SQLSERVER = 1;
    public static final int DB_TYPE_ORACLE = 2;
    public static final int DB_TYPE_MYSQL = 3;
    public static final int DB_TYPE_DB2 = 4;
    public static final int DB_TYPE_DM = 5; //达梦
    public static final int DB_TYPE_JC = 6; //人大金仓
    public static final int DB_TYPE_ST = 7; //神通
    public static final int DB_TYPE_NT = 8;
    public static final int DB_TYPE_GS = 9;
    public static final int DB_TYPE_OB = 10; //OceanBase
    public static final int DB_TYPE_PG = 11;
    public static final int DB_TYPE_HG = 12;
    public static final int DB_TYPE_OG = 13;

    // 数据库类型字符串
    public static final String DB_TYPE_STR_SQLSERVER = "SQLSERVER";
    /**
     * Family names returned by getDbTypeString(false): several types share a family, e.g.
     * DB_TYPE_DM gives "ORACLE" and DB_TYPE_OB gives "MYSQL".
     */
    public static final String DB_TYPE_STR_ORACLE = "ORACLE";
    public static final String DB_TYPE_STR_MYSQL = "MYSQL";
    public static final String DB_TYPE_STR_DB2 = "DB2";
    public static final String DB_TYPE_STR_DM = "ORACLE"; //按ORACLE处理
    public static final String DB_TYPE_STR_JC = "ORACLE"; //按ORACLE处理
    public static final String DB_TYPE_STR_ST = "ORACLE"; //按ORACLE处理
    public static final String DB_TYPE_STR_NT = "MYSQL";  //gbase 8T
    public static final String DB_TYPE_STR_GS = "ORACLE"; //gaussdb
    public static final String DB_TYPE_STR_OB = "MYSQL";  //OceanBase
    public static final String DB_TYPE_STR_PG = "POSTGRESQL";  //PG
    public static final String DB_TYPE_STR_HG = "POSTGRESQL";  //HG
    public static final String DB_TYPE_STR_OG = "POSTGRESQL";  //OG

    /**
     * Names returned by getOrgindbtypeString, one distinct value per type code, e.g. DB_TYPE_DM
     * gives "DM".
     */
    public static final String ORGIN_DB_TYPE_STR_SQLSERVER = "SQLSERVER";
    public static final String ORGIN_DB_TYPE_STR_ORACLE = "ORACLE";
    public static final String ORGIN_DB_TYPE_STR_MYSQL = "MYSQL";
    public static final String ORGIN_DB_TYPE_STR_DB2 = "DB2";
    public static final String ORGIN_DB_TYPE_STR_DM = "DM"; //达梦
    public static final String ORGIN_DB_TYPE_STR_JC = "JC"; //人大金仓
    public static final String ORGIN_DB_TYPE_STR_ST = "ST"; //神通
    public static final String ORGIN_DB_TYPE_STR_NT = "NT"; //gbase 8T
    public static final String ORGIN_DB_TYPE_STR_GS = "GS";//gaussdb
    public static final String ORGIN_DB_TYPE_STR_OB = "OB";//OceanBase
    public static final String ORGIN_DB_TYPE_STR_PG = "PG";//PG
    public static final String ORGIN_DB_TYPE_STR_HG = "HG";//HG
    public static final String ORGIN_DB_TYPE_STR_OG = "OG";//OG

    /**
     * Run by the no-argument testConnection; it succeeds only when the connection opens and the
     * license table can be queried.
     */
    public static final String DEFAULT_TEST_SQL = "select 1 from license";

    /**
     * Class names handed to Class.forName, and turned into jar entry paths such as
     * "oracle/jdbc/OracleDriver.class" by checkToCopyDriverJars.
     */
    public static final String DRIVER_SQL_SERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public static final String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";

    public static final String DRIVER_DB2 = "COM.ibm.db2.jdbc.net.DB2Driver";

    public static final String DRIVER_DM = "dm.jdbc.driver.DmDriver"; //达梦

    public static final String DRIVER_JC = "com.kingbase8.Driver"; //人大金仓

    public static final String DRIVER_ST = "com.oscar.Driver"; //神通

    public static final String DRIVER_NT = "com.gbase.jdbc.Driver";//gbase 8T

    public static final String DRIVER_GS = "com.huawei.gauss.jdbc.ZenithDriver"; //gaussdb

    public static final String DRIVER_OB = "com.mysql.cj.jdbc.Driver"; //OceanBase

    public static final String DRIVER_PG = "org.postgresql.Driver";//PG

    public static final String DRIVER_HG = "com.highgo.jdbc.Driver";//HG

    public static final String DRIVER_OG = "com.huawei.gauss200.jdbc.Driver";//OG

    /**
     * Set by checkToCopyDriverJars once a jar in the oriServerHome lib directory holds the
     * matching driver class; each flag stops further jars of that type from being picked.
     */
    public static boolean resinHasSqlDriver = false;

    public static boolean resinHasOracleDriver = false;

    public static boolean resinHasDB2Driver = false;

    public static boolean resinHasDMDriver = false;

    public static boolean resinHasJCDriver = false;

    public static boolean resinHasSTDriver = false;

    public static boolean resinHasNTDriver = false;

    public static boolean resinHasGSDriver = false;

    public static boolean resinHasOBDriver = false;

    public static boolean resinHasPGDriver = false;

    public static boolean resinHasHGDriver = false;

    public static boolean resinHasOGDriver = false;

    /**
     * Set when the application lib directory supplies a driver type that the server lib did not;
     * appHasMysqlDriver is never set, because mysql jars are picked by name without a flag.
     */
    public static boolean appHasSqlDriver = false;

    public static boolean appHasOracleDriver = false;

    public static boolean appHasMysqlDriver = false;

    public static boolean appHasDB2Driver = false;

    public static boolean appHasDMDriver = false;

    public static boolean appHasJCDriver = false;

    public static boolean appHasSTDriver = false;

    public static boolean appHasNTDriver = false;

    public static boolean appHasGSDriver = false;

    public static boolean appHasOBDriver = false;

    public static boolean appHasPGDriver = false;

    public static boolean appHasHGDriver = false;

    public static boolean appHasOGDriver = false;

    private String[] driverClasses = null;

    private String url = null;

    private String user = null;

    private String password = null;
    
    /**
     * Modification time of weaver.properties as last stored, read back by readInitProp;
     * getConnection and the constructor compare it with the file's current lastModified.
     */
    public static String lastmodified = "";

    /**
     * 是否初始化数据库参数成功
     */
    private boolean initParamSuccess = false;

    /**
     * 数据库类型：2=oracle、1=sqlserver、3=mysql、5=dm
     */
    private int dbType = DB_TYPE_UNKONW;

    /**
     * 原始数据库类型
     */
    private int dbOrginType = DB_TYPE_UNKONW;

    /**
     * Fetched from the Spring context when the class is initialised, so that context has to be
     * available before getInstance is first called.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        // Runs once per class load; any failure, including a missing JdbcTemplate bean, is caught
        // and ignored, so startup continues.
        try {
            jdbcTemplate.update("alter table CLIENT_CONFIG modify  CONFIG_VALUE VARCHAR(200)");
        } catch (Exception ee) {

        }
    
    }
    private AppDbService() {
        try {
            // Order matters: the stored parameters must be in the fields before testConnection
            // uses them, and the driver jars are copied before the first connect attempt.
            this.readInitProp();
            this.checkToCopyDriverJars();
            // && binds tighter than ||. The file is parsed when the stored parameters fail the
            // test query, or when the file exists and its modification time no longer equals the
            // stored lastmodified. testConnection also stores the parameters when it succeeds.
            if (!this.testConnection() || weaverPropFile.exists()
                && !String.valueOf(weaverPropFile.lastModified()).equals(lastmodified)) {
                this.parseAppDbConfig();
            }
        } catch (Exception e) {
            // Any failure leaves the singleton built with whatever fields were set so far; callers
            // see it through isInitParamSuccess and failing connections.
            logger.info("初始化数据库配置失败：" + driverClasses + ";" + url + ";" + user);
        }
    }

    /**
     * The JVM runs this holder's initializer once, on the first getInstance call, so the
     * constructor and its file and database work run exactly one time.
     */
    private static class AppDbServiceHolder {
        private static final AppDbService appDbService = new AppDbService();
    }

    public static AppDbService getInstance() {
        return AppDbServiceHolder.appDbService;
    }

    @SuppressWarnings("unused")
    private void parseAppDbConfig() {
        if (weaverPropFile.isFile() && weaverPropFile.length() > 0) {
            FileInputStream fileInput = null;
            try {
                fileInput = new FileInputStream(weaverPropFile);
                weaverProp.load(fileInput);

                String driverClassesStr = weaverProp.getProperty(PROP_DRIVER_CLASSES, "");
                // Splitting on single spaces leaves empty pieces for repeated spaces; the blank
                // check drops them, so "a  b" gives ["a", "b"].
                String[] classNames = driverClassesStr.split(" ");
                List<String> cs = new ArrayList<String>();
                for (String className : classNames) {
                    if (StringUtils.isNotBlank(className)) {
                        cs.add(className);
                    }
                }

                String user_f = weaverProp.getProperty(PROP_USER, "");
                String password_f = weaverProp.getProperty(PROP_PASSWORD, "");
                String url_f = weaverProp.getProperty(PROP_URL);

                // Tests the current fields, not the file values. When it succeeds, the url, user
                // and password fields are non-blank, so the equals calls below cannot hit null.
                boolean testRes = this.testConnection();
                // Returns early only when the working parameters connect and match the file
                // exactly; in every other case the file values replace the fields.
                if (testRes && this.url.equals(url_f) && this.user.equals(user_f) && this.password.equals(password_f)) {
                    return;
                }

                logger.info(testRes ? ("使用旧的数据库密码，无法连接数据库：" + driverClasses + ";" + url + ";" + user) : "数据库配置文件发生了变化,重新载入");

                this.url = url_f;
                this.user = user_f;
                this.password = password_f;
                this.driverClasses = cs.toArray(new String[0]);
                // dbType is recomputed from the new driver list, but initParamSuccess is not
                // touched here.
                this.dbType = parseDbType(driverClasses);

                String url = null;
                // Stores the file values together with the file's current modification time before
                // any remote lookup, so that lookup failing still leaves them saved.
                saveInitProp(this.driverClasses, this.url, this.user, this.password,  String.valueOf(weaverPropFile.lastModified()));
                // A user value longer than 10 characters makes the real user and password come
                // from the application over HTTP: the response body is trimmed, passed to
                // AESCoder.decrypt and parsed as JSON, reading the keys "user" and "pasword".
                if (user.length() > 10) {
                    url = "/join/monitorXOperation.jsp?op=getSecPaw&dataType=obj";
                    String encrypted = AppHttpClient.getInstance().httpGet(url);
                    encrypted = encrypted.trim();
                    String result = AESCoder.decrypt(encrypted);
                    JSONObject rs = new JSONObject(result);
                    this.user = rs.optString("user");
                    this.password = rs.optString("pasword");

                    logger.info("开始远程解析数据库信息" + this.driverClasses + ";" + url + ";" + this.user);
                }
                // Saves again so the stored user and password match the values fetched remotely;
                // when no fetch ran it repeats the first save.
                saveInitProp(this.driverClasses, this.url, this.user, this.password,  String.valueOf(weaverPropFile.lastModified()));
            } catch (Throwable t) {
                logger.error("load weaver.properties fail !!!", t);
            } finally {
                IOUtils.closeQuietly(fileInput);
            }
        }
    }

    /**
     * Copies the stored parameters into the fields and the static lastmodified. Every error is
     * swallowed, so a missing entry leaves later fields unset; a failure before the first
     * assignment leaves all of them null.
     */
    private void readInitProp() {
        try {
            String driverClassesStr = baseDbService.queryConfigValue(CONFIG_DRIVER_CLASSES, "");
            String[] classNames = driverClassesStr.split(" ");
            List<String> cs = new ArrayList<String>();
            for (String className : classNames) {
                if (StringUtils.isNotBlank(className)) {
                    cs.add(className);
                }
            }

            this.driverClasses = cs.toArray(new String[0]);
            this.url = baseDbService.queryConfigValue(CONFIG_URL);
            this.dbType = parseDbType(driverClasses);
            this.user = baseDbService.queryConfigValue(CONFIG_USER);
            this.password = baseDbService.queryConfigValue(CONFIG_PASSWORD);
            lastmodified= baseDbService.queryConfigValue(PROP_LASTMODIFIED);
        } catch (Throwable t) {
        }
    }

    /**
     * Replaces the working parameters in memory only, without saving or testing them; callers must
     * run testConnection afterwards to mark them usable and store them.
     */
    public void resetProp(String[] driverClasses, String url, String user, String password) {
        this.driverClasses = driverClasses;
        this.url = url;
        this.user = user;
        this.password = password;
        this.initParamSuccess = false;
        this.dbType = DB_TYPE_UNKONW;
    }

    /**
     * Writes all five entries one after another; a failure part-way is logged, and the entries
     * written before it stay in place.
     */
    private void saveInitProp(String[] driverClasses, String url, String user, String password,String lastmodified) {
        try {

            logger.info("saveInitProp  driverClasses,url,user" + driverClasses + "," + url + "," + user);

            baseDbService.updateConfigValue(CONFIG_DRIVER_CLASSES, StringUtils.join(driverClasses, " "));
            baseDbService.updateConfigValue(CONFIG_URL, url);
            baseDbService.updateConfigValue(CONFIG_USER, user);
            baseDbService.updateConfigValue(CONFIG_PASSWORD, password);
            baseDbService.updateConfigValue(PROP_LASTMODIFIED, lastmodified);
        } catch (Throwable t) {
            logger.error("saveInitProp fail !!!", t);
        }
    }

    /**
     * Collects at most one jar per driver type, besides mysql jars, checking the server lib before
     * the application lib, then copies them into the latest "rule-base" rule path. With no such
     * rule or path it returns at once. A missing lib directory makes listFiles return null; the
     * loop then throws, the outer catch logs it, and nothing is copied.
     */
    private void checkToCopyDriverJars() {

        try {
            RuleClusterInfo info = RuleRecorder.getInstance().getLatestRule("rule-base");
            if (info == null || info.getRulePath() == null) {
                return;
            }
            // 过滤jar：大于50KB且名称包含驱动关键字的jar/zip包
            FileFilter jdbcJarFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName().toLowerCase();
                    // A file qualifies only when it is over 51200 bytes, ends in .jar or .zip, and
                    // matches one of the name keywords. "jdbc" and "ora" match anywhere, while the
                    // keywords tested with "> 0" match only past the first character.
                    if (file.length() > 50 * 1024 && name != null && (name.endsWith(".jar") || name.endsWith(".zip")) && (name.indexOf("jdbc") >= 0 || name.indexOf("ora") >= 0 || (name.indexOf("mysql-connector") != -1 && file.length() > 10 * 1024) || name.indexOf("gbase")>0||name.indexOf("dm7jdbc")>0
                    || name.indexOf("oscarjdbc")>0 ||name.indexOf("hgdb")>0 ||name.indexOf("db2java")>0 || name.indexOf("zenith")>0 || name.indexOf("oceanbase")>0 || name.indexOf("postgresql")>0)) {
                        try {
                            // Opening the file as a JarFile rejects files whose name fits but
                            // whose content is not a readable archive.
                            new JarFile(file).close();
                            return true;
                        } catch (Exception e) {
                            // 解析出错说明不是正常的jar
                        }
                    }
                    return false;
                }
            };

            List<File> toCopyFiles = new ArrayList<File>();
            // sql server驱动
            String sqlServerClass = DRIVER_SQL_SERVER.replace(".", "/") + ".class";
            // oracle驱动
            String oracleClass = DRIVER_ORACLE.replace(".", "/") + ".class";

            String dmClass = DRIVER_DM.replace(".", "/") + ".class"; //DM driver class

            String jcClass = DRIVER_JC.replace(".", "/") + ".class"; //JC driver class

            String stClass = DRIVER_ST.replace(".", "/") + ".class";  //ST driver class

            String db2Class = DRIVER_DB2.replace(".", "/") + ".class";  //DB2 driver class

            String ntClass = DRIVER_NT.replace(".", "/") + ".class";

            String gsClass = DRIVER_GS.replace(".", "/") + ".class";

            String obClass = DRIVER_OB.replace(".", "/") + ".class";

            String pgClass = DRIVER_PG.replace(".", "/") + ".class";

            String hgClass = DRIVER_HG.replace(".", "/") + ".class";

            String ogClass = DRIVER_OG.replace(".", "/") + ".class";


            File resinLibDir = new File((String) MonitorConfig.getProperty("oriServerHome"), "lib");
            File appLibDir = new File(ecologyRoot, "WEB-INF" + File.separator +  "lib");

            File[] resinJdbcs = resinLibDir.listFiles(jdbcJarFilter);
            for (File jar : resinJdbcs) {
                logger.info("初始化jar:" + jar.getName());
                // The branches run in order and a jar counts for the first type it matches, so a
                // jar holding two driver classes is added once; later jars for a type already
                // found are skipped.
                if (!resinHasSqlDriver && ZipUtils.containsEntry(jar, sqlServerClass)) {
                    resinHasSqlDriver = true;
                    toCopyFiles.add(jar);
                }else if (!resinHasOracleDriver && ZipUtils.containsEntry(jar, oracleClass)) {
                    resinHasOracleDriver = true;
                    toCopyFiles.add(jar);
                } else if (jar.getName().indexOf("mysql") != -1) {
                    // mysql驱动不做去重判断，直接复制
                    toCopyFiles.add(jar);
                } else if(!resinHasDB2Driver && ZipUtils.containsEntry(jar, db2Class)){
                    resinHasDB2Driver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasDMDriver && ZipUtils.containsEntry(jar, dmClass)){
                    resinHasDMDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasJCDriver && ZipUtils.containsEntry(jar, jcClass)){
                    resinHasJCDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasSTDriver && ZipUtils.containsEntry(jar, stClass)){
                    resinHasSTDriver = true;
                    toCopyFiles.add(jar);
                }  else if(!resinHasNTDriver && ZipUtils.containsEntry(jar, ntClass)){
                    resinHasNTDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasGSDriver && ZipUtils.containsEntry(jar, gsClass)){
                    resinHasGSDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasOBDriver && ZipUtils.containsEntry(jar, obClass)){
                    resinHasOBDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasPGDriver && ZipUtils.containsEntry(jar, pgClass)){
                    resinHasPGDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasHGDriver && ZipUtils.containsEntry(jar, hgClass)){
                    resinHasHGDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasOGDriver && ZipUtils.containsEntry(jar, ogClass)){
                    resinHasOGDriver = true;
                    toCopyFiles.add(jar);
                }
            }

            File[] appJdbcs = appLibDir.listFiles(jdbcJarFilter);
            for (File jar : appJdbcs) {
                // A jar from the application lib is taken only when neither lib directory has
                // already supplied that driver type.
                if (!resinHasSqlDriver && !appHasSqlDriver && ZipUtils.containsEntry(jar, sqlServerClass)) {
                    appHasSqlDriver = true;
                    toCopyFiles.add(jar);
                } else if (!resinHasOracleDriver && !appHasOracleDriver && ZipUtils.containsEntry(jar, oracleClass)) {
                    appHasOracleDriver = true;
                    toCopyFiles.add(jar);
                } else if (jar.getName().indexOf("mysql") != -1) {
                    // mysql驱动不做去重判断，直接复制
                    toCopyFiles.add(jar);
                } else  if(!resinHasDB2Driver && !appHasDB2Driver && ZipUtils.containsEntry(jar, db2Class)){
                    appHasDB2Driver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasDMDriver && !appHasDMDriver && ZipUtils.containsEntry(jar, dmClass)){
                    appHasDMDriver = true;
                    toCopyFiles.add(jar);
                }  else if(!resinHasJCDriver && !appHasJCDriver && ZipUtils.containsEntry(jar, jcClass)){
                    appHasJCDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasSTDriver && !appHasSTDriver && ZipUtils.containsEntry(jar, stClass)){
                    appHasSTDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasNTDriver && !appHasNTDriver && ZipUtils.containsEntry(jar, ntClass)){
                    appHasNTDriver = true;
                    toCopyFiles.add(jar);
                }  else if(!resinHasGSDriver && !appHasGSDriver && ZipUtils.containsEntry(jar, gsClass)){
                    appHasGSDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasOBDriver && !appHasOBDriver && ZipUtils.containsEntry(jar, obClass)){
                    appHasOBDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasPGDriver && !appHasPGDriver && ZipUtils.containsEntry(jar, pgClass)){
                    appHasPGDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasHGDriver && !appHasHGDriver && ZipUtils.containsEntry(jar, hgClass)){
                    appHasHGDriver = true;
                    toCopyFiles.add(jar);
                } else if(!resinHasOGDriver && !appHasOGDriver && ZipUtils.containsEntry(jar, ogClass)){
                    appHasOGDriver = true;
                    toCopyFiles.add(jar);
                }
            }

            File curBaseRuleLibDir = new File(info.getRulePath());

            // Copying happens only after both directories have been scanned, so the list holds
            // every picked jar from both.
            copyFilesToDirectoryQuietly(toCopyFiles, curBaseRuleLibDir);
        } catch (Throwable t) {
            logger.error("checkToCopyDriverJars fail !!!,{}", new Object[]{t.getMessage()});
        }
    }

    /**
     * Copies each file into dir, skipping any file that fails. A non-.jar file is renamed to its
     * lowercased base name plus ".jar", e.g. "Ojdbc.ZIP" becomes "ojdbc.jar". A .jar keeps its
     * original name.
     */
    private void copyFilesToDirectoryQuietly(List<File> fs, File dir) {
        if (fs == null || dir == null) {
            return;
        }

        for (File f : fs) {
            try {
                String name = f.getName().toLowerCase();
                if (!name.endsWith(".jar")) {
                    File destFile = new File(dir, name.substring(0, name.lastIndexOf(".")) + ".jar");
                    FileUtils.copyFile(f, destFile);
                } else {
                    FileUtils.copyFileToDirectory(f, dir);
                }
             } catch (Throwable t) {

             }
        }
    }

    /**
     * Case-sensitive substring test across the array, skipping null entries; an empty array gives
     * false, and a null array throws.
     */
    private static boolean hasStr(String[] source, String key) {
        for (String s : source) {
            if (s != null && s.indexOf(key) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loading each class lets a JDBC driver register itself with DriverManager before
     * getConnection is called. A class that cannot be loaded is printed and skipped, so the other
     * names are still tried.
     */
    private static void initDrivers(String[] driverClasses) {
        try {
            for (String driverClassName : driverClasses) {
                try {
                    Class.forName(driverClassName);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Time of the last failed connect in milliseconds, shared by all callers; 0 means the last
     * attempt succeeded or none has failed yet.
     */
    static Long lastTime = 0l;

    public Connection getConnection() throws SQLException {
        // 上次连接失败后的一段时间内不再尝试连接
        if ((System.currentTimeMillis() - lastTime) < 2 * 10 * 3600) {
            return null;
        } else {
            // Re-reads weaver.properties when a failure wait has just ended, when the file is
            // missing, or when its modification time differs from lastmodified.
            if (lastTime != 0l || !weaverPropFile.exists()
                || !String.valueOf(weaverPropFile.lastModified()).equals(lastmodified)) {
                parseAppDbConfig();
            }
        }

        Connection conn = null;
        try {
            initDrivers(this.driverClasses);
            // Uses the fields as they stand after any re-read; a success clears lastTime, and a
            // failure records the time before rethrowing.
            conn = DriverManager.getConnection(url, user, password);
            lastTime = 0l;
        } catch (SQLException e) {
            lastTime = System.currentTimeMillis();
            logger.error("连接app数据库失败");
            e.printStackTrace();
            throw e;
        }

        return conn;
    }

    /**
     * Connects with the given parameters without touching the stored fields or lastTime, so it
     * never waits after a failure and never records one.
     */
    public Connection getConnection(String[] driverClasses, String url, String user, String password)
        throws SQLException {
        Connection conn = null;
        try {
            initDrivers(driverClasses);
            conn = DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            logger.error("连接app数据库失败", e);
            throw e;
        }

        return conn;
    }

    /**
     * Returns null when getConnection declines to connect during the wait window. The rows are
     * read into a disconnected CachedRowSet, so the statement and the connection are closed here.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        Connection con = getConnection();
        if (con != null) {
            Statement stmt = null;
            try {
                stmt = con.createStatement();
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                rs.populate(stmt.executeQuery(sql));
                return rs;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ignore) {

                    }
                }
                try {
                    con.close();
                } catch (Exception ignore) {

                }
            }
        }
        return null;
    }

    /**
     * Returns -1 without running the SQL when getConnection returns null during the wait window;
     * otherwise it returns the update count and closes the statement and connection.
     */
    public int executeUpdate(String sql) throws SQLException {
        Connection con = getConnection();
        if (con != null) {
            Statement stmt = null;
            try {
                stmt = con.createStatement();
                return stmt.executeUpdate(sql);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ignore) {

                    }
                }
                try {
                    con.close();
                } catch (Exception ignore) {

                }
            }
        }
        return -1;
    }

    /**
     * Tests the working fields with DEFAULT_TEST_SQL; on success the parameters are marked usable
     * and saved.
     */
    public boolean testConnection() {
        return this.testConnection(DEFAULT_TEST_SQL);
    }

    /**
     * Turns every error, including SQLException from the connect or the query, into false after
     * logging it.
     */
    public boolean testConnection(String testSql) {
        try {
            return this.testConnAndSetParamIfSuccess(this.driverClasses, this.url, this.user, this.password, testSql);
        } catch (Throwable t) {
            logger.error("testConnection fail !!!", t);
            return false;
        }
    }

    /**
     * Only a test that passes replaces the fields and saves them. The save reuses the static
     * lastmodified, so the stored file time is kept as it was.
     */
    public boolean testConnAndSetParamIfSuccess(String[] driverClasses, String url, String user, String password,
        String testSql) throws SQLException {
        if (testConnection(driverClasses, url, user, password, testSql)) {
            this.driverClasses = driverClasses;
            this.url = url;
            this.user = user;
            this.password = password;
            this.dbType = parseDbType(driverClasses);
            this.initParamSuccess = true;
            saveInitProp(driverClasses, url, user, password,  lastmodified);
            return true;
        }

        return false;
    }

    /**
     * Keywords are checked in this order with case-sensitive substring matches, and the first hit
     * wins. For example, DRIVER_OB "com.mysql.cj.jdbc.Driver" contains "mysql" and gives
     * DB_TYPE_MYSQL. Any class name containing "dm" that misses the earlier keywords gives
     * DB_TYPE_DM.
     */
    private int parseDbType(String[] driverClasses) {
        if (hasStr(driverClasses, "sqlserver")) {
            return DB_TYPE_SQLSERVER;
        } else if (hasStr(driverClasses, "oracle")) {
            return DB_TYPE_ORACLE;
        } else if (hasStr(driverClasses, "mysql")) {
            return DB_TYPE_MYSQL;
        } else if (hasStr(driverClasses, "db2")) {
            return DB_TYPE_DB2;
        } else if (hasStr(driverClasses, "dm")) {
            return DB_TYPE_DM;
        } else if (hasStr(driverClasses, "oscar")) {
            return DB_TYPE_ST;
        } else if (hasStr(driverClasses, "kingbase")) {
            return DB_TYPE_JC;
        } else if (hasStr(driverClasses, "gbase")) {
            return DB_TYPE_NT;
        } else if (hasStr(driverClasses, "zenith") || hasStr(driverClasses, "Zenith")) {
            return DB_TYPE_GS;
        } else if (hasStr(driverClasses, "oceanbase")) {
            return DB_TYPE_OB;
        } else if (hasStr(driverClasses, "postgresql")) {
            return DB_TYPE_PG;
        } else if (hasStr(driverClasses, "highgo")) {
            return DB_TYPE_HG;
        } else if (hasStr(driverClasses, "gaussdb") || hasStr(driverClasses, "gauss200")) {
            return DB_TYPE_OG;
        }

        return DB_TYPE_UNKONW;
    }

    /**
     * Returns false without connecting when any parameter is blank or the driver type is unknown.
     * It throws SQLException when the connect or the query fails, and returns true once the query
     * runs; rows are not read.
     */
    public boolean testConnection(String[] driverClasses, String url, String user, String password, String testSql)
        throws SQLException {
        if (driverClasses == null || driverClasses.length == 0 || StringUtils.isBlank(url) || StringUtils.isBlank(user)
            || StringUtils.isBlank(password)) {
            return false;
        }

        if (parseDbType(driverClasses) == DB_TYPE_UNKONW) {
            return false;
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            initDrivers(driverClasses);
            con = DriverManager.getConnection(url, user, password);
            stmt = con.createStatement();
            rs = stmt.executeQuery(testSql);
            return true;
        } finally {
            // Closes the result set, statement and connection in reverse order of opening,
            // ignoring close errors, so a failed close does not hide the test's result or
            // exception.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {

                }

            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignore) {

                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (Exception ignore) {

                }
            }
        }
    }

    public String getDbIp() {
        if (StringUtils.isBlank(url)) {
            return "";
        }

        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(0);
        } else {
            // 只匹配IPv4地址，匹配不到时按域名解析成IP地址
            String domainName = getDbDomainName();
            if (StringUtils.isNotBlank(domainName)) {
                InetAddress address;
                try {
                    address = InetAddress.getByName(domainName);
                    String ip = address.getHostAddress().toString();
                    return ip;
                } catch (UnknownHostException e) {
                    logger.error("域名[" + domainName + "]解析ip失败", e);
                }
            }
            return "";
        }
    }

    /**
     * Requires a non-null url, because the matcher is built outside the try. Only SQL Server,
     * Oracle and MySQL types yield a host; other types, and any parsing error, give "".
     */
    public String getDbDomainName() {
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return "";//已经是IP了，不需要解析域名
        } else {
            String domainName = "";
            try {
                if (this.dbType == DB_TYPE_SQLSERVER) {
                    int domainBegin = "jdbc:sqlserver://".length();
                    int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                    domainName = url.substring(domainBegin, dbNameBegin);
                } else if (this.dbType == DB_TYPE_ORACLE) {
                    if (StringUtils.containsIgnoreCase(url, "DESCRIPTION")) {
                        List<String> domainList = new ArrayList<String>();
                        int hostBegin = 0;
                        int hostEnd = 0;
                        do {
                            // Each case-insensitive "host" found is read up to the next ")" and
                            // split on "=", so "(HOST=dbhost)(PORT=1521)" adds "dbhost". Only the
                            // first host found is returned, and a missing ")" throws into the
                            // catch, leaving "".
                            hostBegin = StringUtils.indexOfIgnoreCase(url, "host", hostBegin);
                            if (hostBegin >= 0) {
                                hostEnd = url.indexOf(")", hostBegin);
                                String host = url.substring(hostBegin, hostEnd);
                                hostBegin = hostEnd;
                                String domainTemp = host.split("=")[1].trim();
                                domainList.add(domainTemp);
                            }
                        } while (hostBegin >= 0 && hostEnd >= 0);
                        if (!domainList.isEmpty()) {
                            domainName = domainList.get(0);
                        }
                        return domainName;
                    } else {
                        // The host is the text between "@" and the last "/", with any slashes
                        // and port removed. It stays empty when no such span exists.
                        int begin = url.indexOf("@");
                        // Example: "jdbc:oracle:thin:@//dbhost:1521/orcl" gives "//dbhost:1521",
                        // which becomes "dbhost" once slashes and the port are stripped.
                        int end = url.lastIndexOf("/");
                        if (end > begin + 1) {
                            domainName = url.substring(begin + 1, end).replace("/", "").replace("\\", "");
                            if (domainName.indexOf(":") >= 0) {
                                domainName = domainName.substring(0, domainName.indexOf(":"));
                            }
                        }
                    }
                } else if (this.dbType == DB_TYPE_MYSQL) {
                    int domainBegin = "jdbc:mysql://".length();
                    int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                    domainName = url.substring(domainBegin, dbNameBegin);
                }
            } catch (Exception e) {
            }

            return domainName;
        }
    }

    /**
     * Picks the database name by type; parse errors in the SQL Server and MySQL branches are not
     * caught and reach the caller.
     */
    public String getDbName() {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        if (this.dbType == DB_TYPE_SQLSERVER) {
            String databaseName = url.split("=")[1];
            return databaseName;
        } else if (this.dbType == DB_TYPE_MYSQL) {
            String databaseNameTmp = StringUtils.substringBefore(url, "?");
            String databaseName = databaseNameTmp.substring(databaseNameTmp.lastIndexOf("/") + 1, databaseNameTmp.length());
            System.out.println("databaseName:" + databaseName);
            return databaseName;
        } else if (StringUtils.containsIgnoreCase(url, "DESCRIPTION")) {
            // Reads the service_name entry of a descriptor URL up to its ")"; without that entry
            // the method falls through and returns "".
            int begin = StringUtils.indexOfIgnoreCase(url, "service_name");
            if (begin >= 0) {
                int end = url.indexOf(")", begin);
                String dbNameTemp = url.substring(begin, end);
                String dbName = dbNameTemp.split("=")[1].trim();
                return dbName;
            }
        } else {
            // 其他类型取url最后一段作为库名
            String[] urlSplit = url.split("/");
            if (urlSplit.length > 1) {
                String dbName = urlSplit[urlSplit.length - 1];
                return dbName;
            }
            // With no "/" the last colon-separated part is used, e.g.
            // "jdbc:oracle:thin:@h:1521:orcl" gives "orcl".
            urlSplit = url.split(":");
            if (urlSplit.length > 1) {
                String dbName = urlSplit[urlSplit.length - 1];
                return dbName;
            }
        }
        return "";
    }

    public boolean isInitParamSuccess() {
        return initParamSuccess;
    }

    public String[] getDriverClasses() {
        return driverClasses;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public int getDbType() {
        return dbType;
    }

    public String getOrgindbtypeString() {
        return getDbTypeString(true);
    }

    public String getDbTypeString() {
        return getDbTypeString(false);
    }

    /**
     * Chooses the name from dbType: true gives the per-type name, false the family name, e.g.
     * DB_TYPE_DM gives "DM" or "ORACLE". DB_TYPE_UNKONW and any other code give "".
     */
    public String getDbTypeString(boolean isOrgindbtype) {
        if (this.dbType == DB_TYPE_SQLSERVER) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_SQLSERVER : DB_TYPE_STR_SQLSERVER;
        } else if (this.dbType == DB_TYPE_ORACLE) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_ORACLE : DB_TYPE_STR_ORACLE;
        } else if (this.dbType == DB_TYPE_MYSQL) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_MYSQL : DB_TYPE_STR_MYSQL;
        } else if (this.dbType == DB_TYPE_DM) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_DM : DB_TYPE_STR_DM;
        } else if (this.dbType == DB_TYPE_JC) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_JC : DB_TYPE_STR_JC;
        } else if (this.dbType == DB_TYPE_ST) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_ST : DB_TYPE_STR_ST;
        } else if (this.dbType == DB_TYPE_DB2) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_DB2 : DB_TYPE_STR_DB2;
        } else if (this.dbType == DB_TYPE_NT) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_NT : DB_TYPE_STR_NT;
        } else if (this.dbType == DB_TYPE_GS) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_GS : DB_TYPE_STR_GS;
        } else if (this.dbType == DB_TYPE_OB) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_OB : DB_TYPE_STR_OB;
        } else if (this.dbType == DB_TYPE_PG) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_PG : DB_TYPE_STR_PG;
        } else if (this.dbType == DB_TYPE_HG) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_HG : DB_TYPE_STR_HG;
        } else if (this.dbType == DB_TYPE_OG) {
            return isOrgindbtype ? ORGIN_DB_TYPE_STR_OG : DB_TYPE_STR_OG;
        }

        return "";
    }

}
