/*
 * Renders label/value pairs as aligned, coloured terminal text, optionally framed by a box.
 * printForm right-aligns each label, wraps long values with wrapText and indents continuation
 * lines under the value column. It then pads every line to the widest one, measured after colour
 * codes are stripped, so the right border lines up. FormConfig carries the layout and colour
 * settings through chained setters. The create*Form helpers fill fixed labels and presets and then
 * call printForm. Alignment, colouring and width measurement come from inherited AnsiTableUtil
 * helpers.
 */
package weaver.monitor.dbmanager.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * ANSI表单打印工具类
 * 专门用于打印键值对格式的表单信息，支持颜色输出
 */
public class AnsiFormUtil extends AnsiTableUtil {

    /**
     * 表单配置类
     */
    public static class FormConfig {
        /**
         * Also drives the wrap width and the continuation indent: with the defaults, values wrap
         * at 80 - 15 - 2 = 63 columns, and continuation lines start after 15 + 1 + 2 = 18 spaces.
         */
        private int labelWidth = 15;           // 标签宽度
        /**
         * Colour names are plain strings handed to applyColor; the separator is coloured with the
         * label colour.
         */
        private String labelColor = "boldCyan"; // 标签颜色
        private String valueColor = "white";    // 值颜色
        private String separator = ":";         // 分隔符
        private boolean showBorder = false;     // 是否显示边框
        private String borderColor = "cyan";    // 边框颜色
        private int maxLineWidth = 80;          // 最大行宽
        private boolean wrapLongValues = true;  // 是否换行长值
        private int valueIndent = 2;            // 值缩进

        // 建造者模式，方便链式调用
        public FormConfig labelWidth(int labelWidth) {
            // Each setter returns this so calls chain, as the create*Form helpers do.
            this.labelWidth = labelWidth;
            return this;
        }

        public FormConfig labelColor(String labelColor) {
            this.labelColor = labelColor;
            return this;
        }

        public FormConfig valueColor(String valueColor) {
            this.valueColor = valueColor;
            return this;
        }

        public FormConfig separator(String separator) {
            this.separator = separator;
            return this;
        }

        public FormConfig showBorder(boolean showBorder) {
            this.showBorder = showBorder;
            return this;
        }

        public FormConfig borderColor(String borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public FormConfig maxLineWidth(int maxLineWidth) {
            this.maxLineWidth = maxLineWidth;
            return this;
        }

        public FormConfig wrapLongValues(boolean wrapLongValues) {
            this.wrapLongValues = wrapLongValues;
            return this;
        }

        public FormConfig valueIndent(int valueIndent) {
            this.valueIndent = valueIndent;
            return this;
        }
    }

    /**
     * 打印表单
     * @param formData 表单数据，每项为[标签, 值]
     * @param config 配置对象
     * @return 格式化后的表单字符串
     */
    public static String printForm(String[][] formData, FormConfig config) {
        // Null or empty data yields an empty string; a null config falls back to all the default
        // settings.
        if (formData == null || formData.length == 0) {
            return "";
        }

        if (config == null) {
            config = new FormConfig();
        }

        StringBuilder form = new StringBuilder();
        List<String> lines = new ArrayList<>();

        // 构建表单行
        for (String[] item : formData) {
            // Rows with fewer than two cells are skipped; cells beyond the second are ignored.
            if (item.length < 2) continue;

            String label = item[0];
            String value = item[1];

            // 处理标签（带颜色和对齐）
            String formattedLabel = alignText(label, config.labelWidth, "right");
            String coloredLabel = applyColor(formattedLabel, config.labelColor);
            String coloredSeparator = applyColor(config.separator, config.labelColor);

            // 处理值（带颜色和可能的换行）
            List<String> valueLines = wrapText(value, config.maxLineWidth - config.labelWidth - 2,
                    config.wrapLongValues);

            for (int i = 0; i < valueLines.size(); i++) {
                String valueLine = valueLines.get(i);
                String coloredValue = applyColor(valueLine, config.valueColor);

                if (i == 0) {
                    // 第一行包含标签
                    lines.add(coloredLabel + coloredSeparator + coloredValue);
                } else {
                    // 后续行只有值，需要缩进
                    String indent = repeat(" ", config.labelWidth + config.separator.length() + config.valueIndent);
                    lines.add(indent + coloredValue);
                }
            }
        }

        // 计算表单总宽度（忽略颜色代码的影响）
        int maxLineLength = 0;
        for (String line : lines) {
            // 移除颜色代码后计算实际宽度
            String cleanLine = removeColorCodes(line);
            int lineLength = getDisplayLength(cleanLine);
            if (lineLength > maxLineLength) {
                maxLineLength = lineLength;
            }
        }

        // 构建最终表单
        if (config.showBorder) {
            // 上边框
            form.append(applyColor("┌" + repeat("─", maxLineLength) + "┐\n", config.borderColor));
        }

        // The top border string already ends with a newline; lines are joined with newlines, and
        // the result has no trailing newline because the bottom border is preceded by one.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            if (config.showBorder) {
                form.append(applyColor("│", config.borderColor));
            }

            form.append(line);

            // 填充空格以对齐边框
            String cleanLine = removeColorCodes(line);
            int currentLength = getDisplayLength(cleanLine);
            // Pads shorter lines to maxLineLength even without a border; for example, a 20-column
            // line in a 30-column form gets 10 spaces.
            if (currentLength < maxLineLength) {
                form.append(repeat(" ", maxLineLength - currentLength));
            }

            if (config.showBorder) {
                form.append(applyColor("│", config.borderColor));
            }

            if (i < lines.size() - 1) {
                form.append("\n");
            }
        }

        if (config.showBorder) {
            // 下边框
            form.append("\n").append(applyColor("└" + repeat("─", maxLineLength) + "┘", config.borderColor));
        }

        return form.toString();
    }

    /**
     * 文本换行处理
     */
    private static List<String> wrapText(String text, int maxWidth, boolean wrapEnabled) {
        List<String> lines = new ArrayList<>();

        // When wrapping is disabled or there is no text, the result is a single line, with null
        // turned into an empty string.
        if (!wrapEnabled || text == null || text.isEmpty()) {
            lines.add(text != null ? text : "");
            return lines;
        }

        // 如果文本宽度小于等于最大宽度，直接返回
        if (getDisplayLength(text) <= maxWidth) {
            lines.add(text);
            return lines;
        }

        // 按单词分割进行换行
        StringBuilder currentLine = new StringBuilder();
        // Runs of whitespace collapse to single spaces in the wrapped output.
        String[] words = text.split("\\s+"); // 按空白分割，保留单词完整性

        for (String word : words) {
            int wordLength = getDisplayLength(word);
            int currentLength = getDisplayLength(currentLine.toString());

            // 检查是否需要换行
            if (currentLength + wordLength + 1 > maxWidth) {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }

                // 如果单个单词就超过最大宽度，需要折断
                if (wordLength > maxWidth) {
                    int startIndex = 0;
                    while (startIndex < word.length()) {
                        int endIndex = Math.min(startIndex + maxWidth, word.length());
                        String part = word.substring(startIndex, endIndex);
                        lines.add(part);
                        startIndex = endIndex;
                    }
                } else {
                    currentLine.append(word);
                }
            } else {
                // 添加空格分隔（除了第一个单词）
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            }
        }

        // 添加最后一行
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * 快速创建数据库连接信息表单
     */
    public static String createConnectionForm(String host, int port, String database,
                                              String user, String status) {
        // The database type label is fixed to MySQL whatever the host, and the port is shown as
        // text.
        String[][] formData = {
                {"数据库类型", "MySQL"},
                {"主机地址", host},
                {"端口", String.valueOf(port)},
                {"数据库名", database},
                {"用户名", user},
                {"连接状态", status}
        };

        // A label width of 12 with the default 80-column maximum makes values wrap at 66 columns.
        FormConfig config = new FormConfig()
                .labelWidth(12)
                .labelColor("boldGreen")
                .valueColor("cyan")
                .showBorder(true);

        return printForm(formData, config);
    }

    /**
     * 快速创建备份信息表单
     */
    public static String createBackupForm(String database, String filePath, String size,
                                          String time, String status) {
        String[][] formData = {
                {"数据库", database},
                {"备份文件", filePath},
                {"文件大小", size},
                {"备份时间", time},
                {"备份状态", status}
        };

        // A label width of 10 gives 68 columns for values, which leaves room for long backup file
        // paths.
        FormConfig config = new FormConfig()
                .labelWidth(10)
                .labelColor("boldYellow")
                .valueColor("white")
                .showBorder(true);

        return printForm(formData, config);
    }

    /**
     * 快速创建系统信息表单
     */
    public static String createSystemInfoForm() {
        // Values are read from JVM system properties and the default time zone each time the form
        // is built.
        String[][] formData = {
                {"系统版本", System.getProperty("os.name") + " " + System.getProperty("os.version")},
                {"Java版本", System.getProperty("java.version")},
                {"工作目录", System.getProperty("user.dir")},
                {"时区", TimeZone.getDefault().getID()},
                {"字符编码", System.getProperty("file.encoding")}
        };

        // Without a border, lines are still padded to the width of the longest line.
        FormConfig config = new FormConfig()
                .labelWidth(12)
                .labelColor("boldBlue")
                .valueColor("white")
                .showBorder(false);

        return printForm(formData, config);
    }


}
