/*
 * Writes a DBTools start script for the current OS once, when the class is loaded, by filling a
 * template from the command directory with the resolved JDK path; the process step itself does
 * nothing. A background thread does the work, so class loading does not wait on the file reads and
 * writes, and any failure is only logged.
 */
package weaver.monitor.rule.common.base.dbTools;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.Util;

public class CreateDBToolsScriptRule extends CronScheduleRuleTemplate {
    private static Logger logger = Logger.getLogger(CreateDBToolsScriptRule.class);

    @Override
    public void process() {
    }

    // 加载类时，另开一个线程，根据JDK路径生成DBTools启动脚本
    static{
        new Thread(()->{
            try {
                // Linux gets the .sh script and its template; every other OS, macOS included, gets
                // the .bat script and the Windows template.
                String targetScript = SystemUtils.IS_OS_LINUX ? "start-DBtools.sh" : "start-DBtools.bat";
                String tempScript = SystemUtils.IS_OS_LINUX ? "start-DBtools.temp" : "start-DBtools.win.temp";
                Path scriptPath = Paths.get(RuntimeUtil.getMonitorPath(), targetScript);
                String jdkPath = new File(getJdkPath()).getAbsolutePath();
                String templateContent = FileUtil.readString(new File(RuntimeUtil.getCmdPath(), tempScript), StandardCharsets.UTF_8);
                // Every {java_home} placeholder in the template becomes the absolute JDK path, for
                // example /opt/jdk1.8, before the result is written over the target script.
                String modifiedContent = templateContent.replace("{java_home}", jdkPath);
                FileUtil.writeString(modifiedContent, scriptPath.toAbsolutePath().toString(), StandardCharsets.UTF_8);
                weaver.monitor.util.FileUtil.power(scriptPath.toFile());
            } catch (Exception e) {
                logger.error("创建DBTools脚本失败！", e);
            }
        }).start();
    }

    /**
     * 获取JavaHome
     */
    private static String getJdkPath() {
        // Default used when no JDK is found: the jdk folder under the monitor path.
        String jdkPath = new File(RuntimeUtil.getMonitorPath(), "jdk").getAbsolutePath();
        try {
            String javaHomeEnv = System.getenv("JAVA_HOME");
            // JAVA_HOME is taken only when it contains "jdk" in any letter case; otherwise
            // java.home is tried instead.
            if (Util.isNotBlank(javaHomeEnv) && javaHomeEnv.toLowerCase().contains("jdk")) {
                jdkPath = javaHomeEnv;
            } else {
                String javaHome = UpFileUtil.formatLinuxPath(Util.null2String(System.getProperty("java.home")));
                if (Util.isNotBlank(javaHome)) {
                    // A JRE nested in a JDK is lifted to its parent by cutting at the last '/', so
                    // /opt/jdk1.8/jre becomes /opt/jdk1.8, which then passes the jdk check.
                    if (javaHome.toLowerCase().endsWith("jre")) {
                        javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));
                    }
                    if (javaHome.toLowerCase().contains("jdk")) {
                        jdkPath = javaHome;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取JAVA_HOME失败！", e);
        }
        logger.info("获取JAVA_HOME成功！" + "jdkPath=" + jdkPath);
        return UpFileUtil.formatLinuxPath(jdkPath);
    }
}
