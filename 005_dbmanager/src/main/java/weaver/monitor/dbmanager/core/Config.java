/*
 * Builds the tool's settings from the dbTools.properties resource and the surrounding e-monitor
 * install, and exposes them through Lombok-generated getters and setters. loadConfig runs these
 * steps in order: read the properties, find the e-monitor directory relative to the jar, derive
 * its file paths, and read the Spring datasource XML to choose H2 or MySQL connection values. It
 * then loads the managed table list and resolves the middleware directory from app.properties. Any
 * failure along the way throws a RuntimeException out of the constructor, so no instance is
 * created.
 */
package weaver.monitor.dbmanager.core;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.setting.dialect.PropsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.JarPathUtils;
import weaver.monitor.dbmanager.util.ResourceUtils;
import weaver.monitor.dbmanager.util.SpringConfigUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 配置管理类，用于管理应用程序的配置信息
 * 使用单例模式确保全局只有一个配置实例
 */
@Data
public class Config {
    private static final String CONFIG_FILE = "dbTools.properties";

    private Properties properties;

    private String emonitorPath;
    private boolean isXc;

    private String emonitorMiddlewarePath;

    private String emonitorDataSourceXmlPath;

    private String emonitorDbPath;

    private String dbManagerLogPath;

    private String emonitorBackupPath;


    /**
     * Replaced in loadConfig by splitting the comma-separated "tables" property, so "a,b" gives
     * [a, b]. A missing or empty property gives a one-element list holding an empty string.
     */
    private List<String> tables = new ArrayList<>();

    private boolean useH2;
    private String h2Url;
    private String h2User;
    private String h2Pass;


    private boolean useMysql;
    private String mysqlUrl;
    private String mysqlUser;
    private String mysqlPass;


    private static Config instance;

    private Config() {
        loadConfig();
    }

    /**
     * Creates the single instance on the first call, running the full load, and returns that same
     * object on every later call.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }


    private void loadConfig() {
        try {
            // The IOException is wrapped as unchecked so the private constructor can stay free of
            // a throws clause.
            properties = ResourceUtils.loadProperties(CONFIG_FILE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 确定 e-monitor 路径
        String jarDir = JarPathUtils.getJarDirectory();
        System.out.println("jarDir: " + jarDir);

        // 向上3级目录, 到 e-monitor
        File emonitorDir = new File(Paths.get(jarDir,".."
                , "..", "..").normalize().toString());

        System.out.println("emonitorDir: " + emonitorDir.getAbsolutePath());


        // 确保存在 e-monitor 文件夹
        if (!emonitorDir.exists() || !emonitorDir.getName().equals("e-monitor")) {
            ConsoleOutput.println(AnsiUtil.error("未在正确的目录下运行, 请在e-monitor目录下运行"));
            throw new RuntimeException("未在正确的目录下运行, 请在e-monitor目录下运行");
        }


        //==========================初始化必要的配置文件路径====================
        // e-monitor 路径
        emonitorPath = emonitorDir.getAbsolutePath();

        // 数据源xml路径
        emonitorDataSourceXmlPath = Paths.get(emonitorPath, "app/WEB-INF/classes/spring/core-datasource.xml").normalize().toString();

        // emonitor H2库文件路径
        emonitorDbPath  = Paths.get(emonitorPath, "db/monitordb.mv.db").normalize().toString();

        // 日志路径
        dbManagerLogPath = Paths.get(emonitorPath, "logs/dbManager.log").normalize().toString();

        // e-monitor 备份路径
        emonitorBackupPath = Paths.get(emonitorPath, "../e-monitor-backup/mybak").normalize().toString();

        //==========================分析数据源类型=============================
        Map<String , String> config = SpringConfigUtil.readDatabaseConfig(emonitorDataSourceXmlPath);

        String driver = config.get("driverClassName");
        String url = config.get("url");
        // A missing username or password becomes an empty string, so the stored credentials are
        // never null.
        String username = config.get("username")==null?"":config.get("username");
        String password = config.get("password")==null?"":config.get("password");

        // Only these two exact driver class names are accepted. For H2, the JDBC URL is built from
        // the local db/monitordb file with fixed options, and the url from the XML is ignored.
        if (driver.equals("org.h2.Driver")) {
            useH2 = true;
            useMysql = false;
            h2Url = "jdbc:h2:file:" +
                    emonitorPath + "/db/monitordb;AUTO_SERVER=FALSE;MODE=MYSQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_ON_EXIT=FALSE;AUTO_RECONNECT=TRUE;FILE_LOCK=NO;DEFRAG_ALWAYS=true";
            h2User = username;
            h2Pass = password;
        } else if (driver.equals("com.mysql.cj.jdbc.Driver")) {
            useH2 = false;
            useMysql = true;
            mysqlUrl = url;
            mysqlUser = username;
            mysqlPass = password;
        } else {
            ConsoleOutput.println(AnsiUtil.error("暂不支持的数据库类型"));
            throw new RuntimeException("暂不支持的数据库类型");
        }

        // 初始化管理表
        tables = CollectionUtil.newArrayList(properties.getProperty("tables","").split(","));


        // 初始化中间件相关配置参数
        initMiddlewareConfig();
    }
    /**
     * Returns null when the key is absent from dbTools.properties.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * 拿到配置文件
     * @return Properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * 初始中间件配置
     */
    private void initMiddlewareConfig() {
        // 判断是否是信创环境
        String appPropPath = Paths.get(getEmonitorPath(), "app.properties").normalize().toString();

        // midType comes from app.properties in the e-monitor root, not from dbTools.properties.
        String midType = PropsUtil.get(appPropPath).getStr("midType");

        if (midType == null || midType.isEmpty()) {
            ConsoleOutput.println(AnsiUtil.error("app.properties 中未配置 midType"));
            throw new RuntimeException("app.properties 中未配置 midType");
        }

        // For "tomcat", in any letter case, the middleware lives inside e-monitor itself, so its
        // path is reused.
        if (midType.equalsIgnoreCase("tomcat")){
            setEmonitorMiddlewarePath(getEmonitorPath());
            setXc(false);
        } else {
            // Any other midType must be a key of XC_MID_NAMES. Its value lists the directory names
            // to look for, matched case-insensitively.
            if (EmonitorContext.XC_MID_NAMES.get(midType) == null) {
                ConsoleOutput.println(AnsiUtil.error("app.properties 中 midType 不受支持: " + midType));
                throw new RuntimeException("app.properties 中 midType 不受支持: " + midType);
            }
            // Candidate middleware directories are searched among the siblings of e-monitor.
            String weaverPath = Paths.get(getEmonitorPath(), "../").normalize().toString();
            File file = new File(weaverPath);
            List<String> processPaths = new ArrayList<>();
            if (file.exists()) {
                // 获取目录下匹配的文件夹
                processPaths  = Arrays.stream(Objects.requireNonNull(file.listFiles()))
                        .filter(f -> f.isDirectory()
                                && EmonitorContext.XC_MID_NAMES.get(midType)
                                .stream()
                                .anyMatch(xm -> StringUtils.equalsIgnoreCase(f.getName(), xm)))
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
            }
            // The path is set and isXc becomes true only when exactly one directory matches. With
            // zero or several matches, emonitorMiddlewarePath stays unset and isXc keeps its
            // default of false.
            if (processPaths.size() == 1) {
                setEmonitorMiddlewarePath(processPaths.get(0));
                setXc(true);
            }
        }



    }


}
