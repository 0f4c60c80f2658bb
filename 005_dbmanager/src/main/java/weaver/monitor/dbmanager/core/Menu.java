/*
 * Runs an interactive numbered menu. Commands are registered under integer keys, then show()
 * loops: it prints them sorted by key, reads a choice, runs the matching command and waits for
 * Enter, until the user enters 0. Command failures are caught and printed, so the loop keeps
 * running.
 */
package weaver.monitor.dbmanager.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 菜单
 */
public class Menu {
    /**
     * The key is the number the user types. 0 is taken by exit, so a command registered under 0 is
     * never run.
     */
    private Map<Integer, Command> commands = new LinkedHashMap<>();
    private Scanner scanner = new Scanner(System.in);

    // 注册命令
    public void registerCommand(int key, Command command) {
        commands.put(key, command);
    }

    /**
     * 显示菜单并处理用户选择
     */
    public void show() {
        while (true) {
            printMenu();
            //todo 这里这个0-commands.size()可以自动获取吗？
            int choice = InputUtil.getIntInput("请选择操作: ", 0, commands.size());

            if (choice == 0) {
                ConsoleOutput.println(AnsiUtil.cyan("感谢使用，再见！"));
                break;
            }

            Command command = commands.get(choice);
            if (command != null) {
                executeCommand(command);
            } else {
                ConsoleOutput.println(AnsiUtil.error("无效的选择，请重新输入"));
            }

            ConsoleOutput.println("");
            InputUtil.waitForEnter("按回车键继续...");
        }
    }

    private void printMenu() {
        ConsoleOutput.println(AnsiUtil.blue("主菜单:"));

        // 按键值排序打印菜单项
        commands.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> ConsoleOutput.printf("%d. %s - %s%n",
                        entry.getKey(),
                        entry.getValue().getName(),
                        entry.getValue().getDescription()));

        ConsoleOutput.println("0. 退出");
        ConsoleOutput.println("");
    }

    /**
     * The exception message, any cause message and the stack trace are printed, then control
     * returns to the menu loop.
     */
    private void executeCommand(Command command) {
        try {
            ConsoleOutput.println(AnsiUtil.blue("执行: " + command.getName()));
            command.execute();
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("执行失败: " + e.getMessage()));
            if (e.getCause() != null) {
                ConsoleOutput.println(AnsiUtil.error("原因: " + e.getCause().getMessage()));
            }
            e.printStackTrace();
        }
    }
}
