package weaver.monitor.dbmanager.util;

import cn.hutool.core.text.CharSequenceUtil;

import java.nio.charset.Charset;

/**
 * ANSI颜色与控制序列工具类，表格、表单工具类在此基础上扩展
 */
public class AnsiUtil {
    private static final String ESC = "\u001B[";
    private static final String RESET = ESC + "0m";

    public static String error(String text) {
        return applyColor("[ERROR] " + text, "boldRed");
    }

    public static String warning(String text) {
        return applyColor("[WARN] " + text, "yellow");
    }

    public static String info(String text) {
        return applyColor("[INFO] " + text, "white");
    }

    public static String success(String text) {
        return applyColor("[SUCCESS] " + text, "green");
    }

    public static String blue(String text) {
        return applyColor(text, "blue");
    }

    public static String cyan(String text) {
        return applyColor(text, "cyan");
    }

    /**
     * 带边框的标题，宽度不足minWidth时按minWidth补齐（按GBK字节计宽，中文占两列）
     */
    public static String borderedTitle(String title, int minWidth) {
        int width = Math.max(CharSequenceUtil.byteLength(title, Charset.forName("GBK")), minWidth) + 2;
        int padding = width - 2 - CharSequenceUtil.byteLength(title, Charset.forName("GBK"));
        return applyColor("┌" + repeat("─", width) + "┐", "cyan") + "\n"
                + applyColor("│", "cyan") + " " + applyColor(title, "boldYellow") + repeat(" ", padding + 1) + applyColor("│", "cyan") + "\n"
                + applyColor("└" + repeat("─", width) + "┘", "cyan");
    }

    /**
     * 回到行首并清除当前行
     */
    public static String clearLine() {
        return "\r" + ESC + "2K";
    }

    /**
     * 进度条，例如 current 1、total 4、width 8 得到 [██░░░░░░]
     */
    public static String progressBar(int current, int total, int width) {
        int filled = total <= 0 ? width : (int) Math.min(width, Math.max(0, (long) current * width / total));
        return "[" + applyColor(repeat("█", filled), "green") + repeat("░", width - filled) + "]";
    }

    /**
     * 按颜色名上色，颜色名为 black/red/green/yellow/blue/purple/cyan/white，可加 bold 前缀（如 boldCyan）；
     * 未知颜色名原样返回文本
     */
    protected static String applyColor(String text, String color) {
        if (text == null || color == null) {
            return text;
        }
        boolean bold = color.startsWith("bold");
        String base = (bold ? color.substring(4) : color).toLowerCase();
        int code;
        switch (base) {
            case "black": code = 30; break;
            case "red": code = 31; break;
            case "green": code = 32; break;
            case "yellow": code = 33; break;
            case "blue": code = 34; break;
            case "purple": code = 35; break;
            case "cyan": code = 36; break;
            case "white": code = 37; break;
            default: return text;
        }
        return ESC + (bold ? "1;" : "") + code + "m" + text + RESET;
    }

    protected static String repeat(String s, int count) {
        return count <= 0 ? "" : s.repeat(count);
    }
}
