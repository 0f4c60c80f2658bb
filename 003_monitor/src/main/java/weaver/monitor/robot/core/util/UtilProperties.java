/*
 * Keeps robot.properties from <resinHome>/app/conf in one static Properties object shared by every
 * caller, and reconciles single keys with a companion robot-per.properties file. The holder-based
 * singleton runs init on the first getInstance call, using MonitroConfig's resinHome. init can
 * also be called directly; it loads into the same object and overwrites any keys it redefines. The
 * static path set by init is where store and saveProp write, so they target whichever file init
 * loaded last.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class UtilProperties {
    public static final String WEAVER_MONITOR_ROBOT_SALT = "weaver.monitor.robot.salt";
    public static final String WEAVER_MONITOR_ROBOT_IP = "weaver.monitor.robot.ip";
    public static final String WEAVER_MONITOR_MASTER_IPS = "weaver.monitor.robot.master.ips";
    public static final String WEAVER_MONITOR_ROBOT_JDKPATH = "weaver.monitor.robot.jdkpath";
    // 中间件类型
    public static final String WEAVER_MONITOR_ROBOT_MIDTYPE = "weaver.monitor.robot.midtype";

    public static final String WEAVER_MONITOR_NEW_DEPLOY_TYPE = "weaver.monitor.robot.newDeployType";

    public static final String WEAVER_MONITOR_MACHINE_KEY = "weaver.monitor.robot.machine.key";

    public static final String ROBOT_PER_PROP = "robot-per.properties";

    public static UtilProperties getInstance() {
        return PropertiesUtilHolder.instance;
    }

    public Object get(String key) {
        return getForPath(key, MonitroConfig.init().resinHome);
    }

    public Object get(String key, String defaultValue) {
        Object val = getForPath(key, MonitroConfig.init().resinHome);
        // The default applies only when neither file supplies the key.
        return (val == null ? defaultValue : val);
    }

    /**
     * Reads the static properties, which are filled only after init or getInstance has run.
     * robot.properties wins: its value is copied into the per file whenever that file lacks it or
     * holds a different value. A key found only in the per file is copied back into
     * robot.properties through saveProp, and a key in neither file returns null.
     */
    public static Object getForPath(String key, String path) {
        if (WEAVER_MONITOR_ROBOT_SALT.equals(key)) {
            String keystore = (String) properties.get(key);
            // The salt bypasses the per file and keeps only its last 16 characters, so the stored
            // value must have at least 16. For a 20-character value this returns characters 5
            // through 20.
            keystore = keystore.substring(keystore.length() - 16);
            return keystore;
        } else {
            // 获取robot.properties里面的属性key
            String value = properties.getProperty(key);
            // 获取持久化配置文件robot-per.properties
            File perFile = new File(path + File.separator + "app"
                    + File.separator + "conf" + File.separator + ROBOT_PER_PROP);
            String keyPerpetual = null;
            if (perFile.exists()) {
                keyPerpetual = PropUtil.getProperties(perFile.getAbsolutePath(), key);
            } else {
                try {
                    // A missing per file is created empty and any failure is ignored, so this
                    // lookup then relies on robot.properties alone.
                    perFile.createNewFile();
                } catch (Exception e) {
                }
            }
            // 加载配置文件后
            // 如果两个地方都没有，就返回默认值，null
            // 如果持久文件中有了，那就用持久文件中的
            // 如果都有，就比对是否一致，不一致就覆盖
            if (value == null) {
                if (keyPerpetual != null) {
                    try {
                        properties.setProperty(key, keyPerpetual);
                        saveProp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return keyPerpetual;
                }
                return value;
            } else {
                if (keyPerpetual == null || !keyPerpetual.equals(value))
                    PropUtil.writeProperties(perFile.getAbsolutePath(), key, value);
                return value;
            }
        }
    }

    /**
     * Sets the key in memory, then rewrites the whole file at path with every loaded property. An
     * IOException comes out as an Exception with a fixed message.
     */
    public void store(String key, String value) throws Exception {
        properties.setProperty(key, value);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(path);
            // 调用 Properties 的 store() 方法把信息保存到 fileWriter 输出流中。
            properties.store(fileWriter, "持久化配置文件");
        } catch (IOException e) {
            throw new Exception("store robot properties error");
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Properties properties = new Properties();

    private UtilProperties() {
        String path = MonitroConfig.init().resinHome;
        init(path);
    }

    private static class PropertiesUtilHolder {
        private static final UtilProperties instance = new UtilProperties();
    }

    private static File robotFile = null;
    private static String path;

    public static void init(String resinHome) {
        path = resinHome + File.separator + "app" + File.separator + "conf"
                + File.separator + "robot.properties";
        robotFile = new File(path);
        InputStream in = null;
        try {
            in = new FileInputStream(robotFile);
            // Load errors, including a missing file, are only printed, and properties is left as
            // it was.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Write errors are ignored here, so callers cannot tell whether the file changed.
     */
    public static void saveProp() {
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
            properties.store(outputStreamWriter,
                    "GENERATED BY MONITOR WEB " + StandardCharsets.UTF_8);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(outputStreamWriter);
        }
    }

    public long getPropertiesFileTime() {
        // Returns 0 when robot.properties does not exist, as File.lastModified does.
        return robotFile.lastModified();
    }

    public String getPath() {
        return path;
    }
}
