package weaver.monitor.dbmanager.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import weaver.monitor.dbmanager.util.JarPathUtils;

/**
 * 输出初始化：ConsoleOutput 的提示照常显示在控制台；在能找到 e-monitor 目录时另写一份到
 * e-monitor/logs/dbManager.log（去掉颜色码），找不到时只输出到控制台。
 */
public class AdvancedConditionalOutput {
    private static boolean initialized;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // 与 Config 相同：jar 所在目录向上3级为 e-monitor
        File emonitorDir = Paths.get(JarPathUtils.getJarDirectory(), "..", "..", "..").normalize().toFile();
        File logDir = new File(emonitorDir, "logs");
        if (!emonitorDir.getName().equals("e-monitor") || !(logDir.isDirectory() || logDir.mkdirs())) {
            return;
        }
        try {
            ConsoleOutput.bindLog(new PrintStream(new FileOutputStream(new File(logDir, "dbManager.log"), true), true, StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            // 日志文件打不开时只输出到控制台
            ConsoleOutput.bindLog(null);
        }
    }
}
