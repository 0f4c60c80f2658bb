/*
 * Reads and validates console answers for the tool's interactive prompts. Each getter prints its
 * prompt through ConsoleOutput, reads one line from a single shared Scanner on standard input, and
 * repeats with an error message until the line passes its check. The boolean and path getters
 * build on getStringInput, so their input is trimmed the same way.
 */
package weaver.monitor.dbmanager.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 用户输入工具类
 */
public class InputUtil {

    /**
     * Every method here reads from this one Scanner, so prompts and waitForEnter consume lines
     * from the same stream in the order they are called.
     */
    private static final Scanner scanner = new Scanner(System.in);

    /**
     * 获取字符串输入（允许为空）
     */
    public static String getStringInput(String prompt) {
        return getStringInput(prompt, false);
    }

    /**
     * 获取字符串输入
     */
    public static String getStringInput(String prompt, boolean required) {
        while (true) {
            ConsoleOutput.print(prompt);

            // Trimmed, so "  abc " returns "abc" and a line of only spaces counts as empty.
            String input = scanner.nextLine().trim();
            if (!required || !input.isEmpty()) {
                return input;
            }
            ConsoleOutput.println(AnsiUtil.error("输入不能为空，请重新输入"));
        }
    }

    /**
     * 获取整数输入
     */
    public static int getIntInput(String prompt, int min, int max) {
        while (true) {
            try {
                ConsoleOutput.print(prompt);
                String input = scanner.nextLine().trim();
                int value = Integer.parseInt(input);
                // Both bounds are inclusive: with min 1 and max 5, both 1 and 5 are accepted.
                if (value >= min && value <= max) {
                    return value;
                }
                ConsoleOutput.println(AnsiUtil.error("请输入 " + min + " 到 " + max + " 之间的数字"));
            } catch (NumberFormatException e) {
                ConsoleOutput.println(AnsiUtil.error("请输入有效的数字"));
            }
        }
    }

    /**
     * 获取布尔输入 (y/n)
     */
    public static boolean getBoolInput(String prompt) {
        while (true) {
            // Lowercased first, so "Y" and "YES" count as yes; an empty line matches neither
            // answer and the prompt is shown again.
            String input = getStringInput(prompt + " (y/n): ").toLowerCase();
            if (input.equals("y") || input.equals("yes")) {
                return true;
            } else if (input.equals("n") || input.equals("no")) {
                return false;
            }
            ConsoleOutput.println(AnsiUtil.error("请输入 y 或 n"));
        }
    }

    /**
     * 获取文件路径输入
     */
    public static String getPathInput(String prompt) {
        while (true) {
            String input = getStringInput(prompt);
            // Any existing path passes, whether it is a file or a directory.
            if (Files.exists(Paths.get(input))) {
                return input;
            }
            ConsoleOutput.println(AnsiUtil.error("文件路径不存在，请重新输入"));
        }
    }

    /**
     * 等待用户按回车
     */
    public static void waitForEnter(String prompt) {
        ConsoleOutput.println(prompt);
        // The content of the line is discarded.
        scanner.nextLine();
    }

}
