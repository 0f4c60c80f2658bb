package weaver.monitor.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import weaver.monitor.core.MonitorConfig;

/**
 * Paths of the running platform server. The e-monitor root is the Tomcat home of the server: the
 * system property "emonitor.home" when set, else "catalina.base" (set by Tomcat), else the working
 * directory. The webapp is its "app" folder.
 */
public class RuntimeUtil {

    public static final String E_MONITOR_ROOT_PATH = resolveRootPath();

    private static volatile String scanJavaCmdInfo;

    private RuntimeUtil() {
    }

    private static String resolveRootPath() {
        String root = System.getProperty("emonitor.home");
        if (root == null || root.trim().isEmpty()) {
            root = System.getProperty("catalina.base");
        }
        if (root == null || root.trim().isEmpty()) {
            root = System.getProperty("user.dir");
        }
        return new File(root.trim()).getAbsolutePath();
    }

    /** The e-monitor root (Tomcat home; start.sh, stop.sh and jdk live here). */
    public static String getMonitorPath() {
        return E_MONITOR_ROOT_PATH;
    }

    /** The webapp docBase, e-monitor/app. */
    public static String getWebAppRootPath() {
        return E_MONITOR_ROOT_PATH + File.separator + "app";
    }

    /** Monitor configuration folder of the webapp (rule groups, scan modes, warn settings). */
    public static String getMonitorAppConf() {
        return getWebAppRootPath() + File.separator + "conf";
    }

    public static String getMonitorConf() {
        return getMonitorAppConf();
    }

    /** Settings written at run time (env.properties, rule-reload.properties, manualEnv...). */
    public static String getExtConfigFilePath() {
        String path = getWebAppRootPath() + File.separator + "extConfig";
        new File(path).mkdirs();
        return path;
    }

    public static String getAnsibleConfPath() {
        return getMonitorAppConf() + File.separator + "ansible";
    }

    /** Files offered for download by /cd/downloadFile. */
    public static String getAppDownLoadPath() {
        String path = getWebAppRootPath() + File.separator + "download";
        new File(path).mkdirs();
        return path;
    }

    public static String getAppDataPath() {
        String path = getWebAppRootPath() + File.separator + "data";
        new File(path).mkdirs();
        return path;
    }

    /** Shell and batch templates of the webapp. */
    public static String getCmdPath() {
        return getWebAppRootPath() + File.separator + "shell";
    }

    public static String getDumpDirPath() {
        String path = getWebAppRootPath() + File.separator + "dump";
        new File(path).mkdirs();
        return path;
    }

    public static String getSplitServerPath() {
        String path = getWebAppRootPath() + File.separator + "splitServer";
        new File(path).mkdirs();
        return path;
    }

    /**
     * True when the managed application runs on Resin 2, judged from the server version the
     * application reported (ecologyServerVersion).
     */
    public static boolean isResin2() {
        Object version = MonitorConfig.getProperty("ecologyServerVersion");
        if (version == null) {
            return false;
        }
        String v = version.toString().trim().toLowerCase();
        if (v.startsWith("resin")) {
            v = v.substring("resin".length()).replaceFirst("^[\\s\\-/]+", "");
        }
        return v.startsWith("2.") || v.equals("2");
    }

    public static void setScanJavaCmdInfo(String info) {
        scanJavaCmdInfo = info;
    }

    /**
     * Command lines of the Java processes of this machine ("jps -mlv"), one per line. A value set
     * through setScanJavaCmdInfo is returned as is.
     */
    public static String getScanJavaCmdInfo() {
        if (scanJavaCmdInfo != null) {
            return scanJavaCmdInfo;
        }
        StringBuilder result = new StringBuilder();
        File javaHome = new File(System.getProperty("java.home"));
        File jps = new File(javaHome, "bin" + File.separator + "jps");
        if (!jps.exists() && !new File(jps.getPath() + ".exe").exists()) {
            jps = new File(javaHome.getParentFile(), "bin" + File.separator + "jps");
        }
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(jps.getPath(), "-mlv");
            builder.redirectErrorStream(true);
            process = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append(System.lineSeparator());
                }
            }
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // no jps on this machine: no Java process is reported
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result.toString();
    }
}
