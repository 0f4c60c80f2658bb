package weaver.monitor.dbmanager.util.log;

import java.io.PrintStream;

/**
 * 面向用户的控制台输出；AdvancedConditionalOutput 初始化后同时把去掉颜色码的文本写入日志。
 */
public class ConsoleOutput {
    private static volatile PrintStream log;

    static void bindLog(PrintStream logStream) {
        log = logStream;
    }

    public static void print(String text) {
        System.out.print(text);
        System.out.flush();
        toLog(text);
    }

    public static void println() {
        println("");
    }

    public static void println(String text) {
        System.out.println(text);
        toLog(text + System.lineSeparator());
    }

    public static void printf(String format, Object... args) {
        print(String.format(format, args));
    }

    private static void toLog(String text) {
        PrintStream l = log;
        if (l != null && text != null) {
            l.print(text.replaceAll("\u001B\\[[;\\d]*[A-Za-z]", "").replace("\r", ""));
            l.flush();
        }
    }
}
