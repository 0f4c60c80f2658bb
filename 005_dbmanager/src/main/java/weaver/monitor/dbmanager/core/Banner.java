/*
 * Prints the startup banner to the console: ASCII-art title lines in cyan, then the toolkit name
 * and the detected e-monitor path in blue, with blank lines before and after.
 */
package weaver.monitor.dbmanager.core;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 欢迎界面类，负责显示启动画面
 */

public class Banner {
    /**
     * 打印程序启动横幅
     */
    public static void print() {
        ConsoleOutput.println("");
        ConsoleOutput.println(AnsiUtil.cyan("  _____  ____   _______          _      _  "));
        ConsoleOutput.println(AnsiUtil.cyan(" |  __ \\|  _ \\ |__   __|        | |    | | "));
        ConsoleOutput.println(AnsiUtil.cyan(" | |  | | |_) |   | | ___   ___| |___ | |_ ___"));
        ConsoleOutput.println(AnsiUtil.cyan(" | |  | |  _ <    | |/ _ \\ / _ \\ / __|| __/ __|"));
        ConsoleOutput.println(AnsiUtil.cyan(" | |__| | |_) |   | | (_) | (_) | \\__ \\| |_\\__ \\"));
        ConsoleOutput.println(AnsiUtil.cyan(" |_____/|____/    |_|\\___/ \\___/|_|___/ \\__|___/"));
        ConsoleOutput.println("");
        ConsoleOutput.println(AnsiUtil.blue("Database Management Toolkit v1.0"));
        ConsoleOutput.println(AnsiUtil.blue("运维平台数据库管理工具 v1.0"));
        // Config.getInstance() builds the configuration on first use, so printing the banner can
        // throw if the tool is not run from inside an e-monitor directory.
        ConsoleOutput.println(AnsiUtil.blue("by " + Config.getInstance().getEmonitorPath()));
        ConsoleOutput.println("");
    }
}
