/*
 * Reads the tail of the server's jvm, stdout and ecology log files, renders it as HTML fragments,
 * and derives a one-line startup failure diagnosis from known error markers. getEcologyStartLog
 * calls the readers in a fixed order. Each reader highlights matching lines in red and may
 * overwrite the shared analysis text. Static per-file timestamps carry the newest parsed log time
 * across calls and gate when a diagnosis may be set.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.util.AppFileUtils;

public class StartLogService {

    private static ServerOperationRule serverOperationRule = ServerOperationRule.getInstance();
    private static Logger logger = Logger.getLogger(StartLogService.class);

    private static class StartLogServiceHolder {
        private final static StartLogService startLogService = new StartLogService();
    }

    public static StartLogService getInstance() {
        return StartLogService.StartLogServiceHolder.startLogService;
    }

    /**
     * Order matters: getJvmLog sets jvmLog, which getStdLog checks, and later readers can
     * overwrite analysis. getStdLog's HTML is discarded; it runs only for its effect on analysis
     * and stdoutlogTime. analysis is not cleared first, so an earlier call's diagnosis stays
     * unless overwritten.
     */
    public Object getEcologyStartLog() {
        Map<String, String> map = new HashMap<>();
        map.put("autoJstack", getMainThread());
        map.put("jvm", getJvmLog());
        map.put("ecology", getEcologyLog());
        getStdLog();
        map.put("analysis", analysis);
        return map;
    }

    /**
     * Instance state on the singleton, shared by every call; it holds the latest diagnosis.
     */
    private String analysis = "";
    /**
     * The lookbehind captures the text after the first '[' up to, but not including, the next ']'.
     */
    Pattern pattern = Pattern.compile("(?<=\\[)[^\\]]+");
    /**
     * Static, so each file's newest seen timestamp persists across all calls.
     */
    private static Long jvmlogTime = 0L;
    private static Long stdoutlogTime = 0L;
    private static Long ecologylogTime = 0L;

    /**
     * Strips dots, colons and spaces from the bracketed text and parses it as a number;
     * "[12:34:56.789]" gives 123456789. A missing bracket or any other character, such as a
     * hyphen, gives 0.
     */
    private Long getTimeLog(String text) {
        Matcher matcher = pattern.matcher(text);
        Long logTime = 0L;
        if (matcher.find()) {
            String timestr = matcher.group();
            try {
                logTime = Long.parseLong(timestr.replaceAll("\\.", "").replaceAll(":", "").replaceAll(" ", ""));
            } catch (Exception e) {
            }
        }
        return logTime;
    }

    /**
     * 查看oa日志
     *
     * @return
     */
    private String getEcologyLog() {
        StringBuilder line = new StringBuilder("");
        // Reads the last 20 lines of <ecologyRootDirectory>/log/ecology.
        File ecologyOutFile = new File((String) MonitorConfig.getProperty("ecologyRootDirectory"), "log" + File.separator + "ecology");
        if (ecologyOutFile.exists()) {
            StringWriter writer = new StringWriter();
            AppFileUtils.readLastLines(ecologyOutFile, 20, writer, (String) MonitorConfig.getProperty("ecologyFileEncoding"));
            String[] strs = writer.toString().split(System.getProperty("line.separator"));
            // This stays true until the first line in this pass carries a newer timestamp than the
            // stored one. After that, no later line in the pass sets analysis, though red
            // highlighting still applies.
            boolean isOldLog = true;
            long timelog = 0L;
            for (String str : strs) {
                //判断日志时间是否大于上一次的;
                timelog = getTimeLog(str);
                // Lines without a parsable timestamp give 0, so they never advance the stored
                // time.
                if (timelog > ecologylogTime) {
                    isOldLog = false;
                    ecologylogTime = timelog;
                }
                if (str.indexOf("SQLException") != -1 && mainLog) {
                    line.append("<span style='color:red'>").append(str).append("</span><br/>");
                    if (isOldLog) {
                        analysis = "OA连接数据库报错！";
                    }
                } else if (str.indexOf("No space") != -1) {
                    line.append("<span style='color:red'>").append(str).append("</span><br/>");
                    if (isOldLog) {
                        analysis = "OA服务器磁盘空间不足！";
                    }
                } else {
                    line.append(str).append("<br/>");
                }
            }
        }
        return line.toString();
    }

    /**
     * 查看jvm日志
     *
     * @return
     */
    private String getJvmLog() {
        // Reads the last 15 lines of <oriServerHome>/log/jvm-default.log.
        File jvmOutFile = new File((String) MonitorConfig.getProperty("oriServerHome"), "log" + File.separator + "jvm-default.log");
        StringBuilder line = new StringBuilder("");
        if (jvmOutFile.exists()) {
            StringWriter writer = new StringWriter();
            AppFileUtils.readLastLines(jvmOutFile, 15, writer, (String) MonitorConfig.getProperty("ecologyFileEncoding"));
            String[] strs = writer.toString().split(System.getProperty("line.separator"));
            boolean isOldLog = true;
            for (String str : strs) {
                long timelog = getTimeLog(str);
                if (timelog > jvmlogTime) {
                    isOldLog = false;
                    jvmlogTime = timelog;
                }
                if (str.indexOf("use: JVM_Bind") != -1 && mainLog) {
                    line.append("<span style='color:red'>").append(str).append("</span><br/>");
                    if (isOldLog) {
                        analysis = "oa端口冲突！";
                    }
                    // jvmLog is an instance field, so it stays set across calls until a "Resin
                    // started in" line appears.
                    jvmLog = true;
                } else {
                    line.append(str).append("<br/>");
                }
                //包含字段则代表启动成功
                if (jvmLog && str.indexOf("Resin started in") != -1) {
                    analysis = "";
                    jvmLog = false;
                }
            }
        }
        return line.toString();
    }

    /**
     * 查看stdout日志
     *
     * @return
     */
    private String getStdLog() {
        // Reads the last 15 lines of <oriServerHome>/log/stdout.log.
        File stdoutFile = new File((String) MonitorConfig.getProperty("oriServerHome"), "log" + File.separator + "stdout.log");
        StringBuilder line = new StringBuilder("");
        if (stdoutFile.exists()) {
            StringWriter writer = new StringWriter();
            AppFileUtils.readLastLines(stdoutFile, 15, writer, (String) MonitorConfig.getProperty("ecologyFileEncoding"));
            String[] strs = writer.toString().split(System.getProperty("line.separator"));
            boolean isOldLog = true;
            long timelog = 0L;
            for (String str : strs) {
                timelog = getTimeLog(str);
                if (timelog > stdoutlogTime) {
                    isOldLog = false;
                    stdoutlogTime = timelog;
                }
                if (str.indexOf("WEB-INF/web.xml") != -1) {
                    line.append("<span style='color:red'>").append(str).append("</span><br/>");
                    if (isOldLog) {
                        analysis = "oa启动失败，ecology/WEB-INF/web.xml配置错误！";
                    }
                } else {
                    line.append(str).append("<br/>");
                }
                // This clears any diagnosis, including one set by getEcologyLog, but does not
                // reset jvmLog the way getJvmLog does.
                if (jvmLog && str.indexOf("Resin started in") != -1) {
                    analysis = "";
                }
            }
        }
        return line.toString();
    }

    /**
     * mainLog gates the SQLException and JVM_Bind branches; while it is false, those lines fall
     * through to the other checks.
     */
    private boolean mainLog = false;
    private boolean jvmLog = false;

    private String getMainThread() {
        return null;
    }


}
