/*
 * Renders a header array and a list of string rows as one multi-line string framed with
 * double-line box characters, with colors added through the inherited applyColor. A TableConfig
 * built by chained setters chooses header, border, row numbers, colors, widths and alignments.
 * printTable first fixes every column's width from headers, data and config, then emits the top
 * border, header row, middle border, data rows and bottom border in that order, each cell padded
 * by alignText. Widths count GBK bytes, so a Chinese character counts as two columns.
 */
package weaver.monitor.dbmanager.util;

import cn.hutool.core.text.CharSequenceUtil;

import java.nio.charset.Charset;
import java.util.List;

public class AnsiTableUtil extends AnsiUtil {


    /**
     * 表格样式配置
     */
    public static class TableConfig {
        protected boolean showHeader = true;
        protected boolean showBorder = true;
        protected boolean showRowNumbers = false;
        protected int maxWidth = 120;
        protected String headerColor = "boldCyan";
        protected String borderColor = "cyan";
        /**
         * columnColors, columnWidths and alignments are indexed by data column, starting at 0 for
         * the first header; the row-number column is never counted, and a null array, a short
         * array or a null entry falls back to a default.
         */
        protected String[] columnColors = null;
        protected int[] columnWidths = null;
        protected String[] alignments = null; // left, center, right

        /**
         * Each setter returns this so calls can be chained, as createDatabaseTable and
         * createBackupTable do.
         */
        public TableConfig showHeader(boolean showHeader) {
            this.showHeader = showHeader;
            return this;
        }

        public TableConfig showBorder(boolean showBorder) {
            this.showBorder = showBorder;
            return this;
        }

        public TableConfig showRowNumbers(boolean showRowNumbers) {
            this.showRowNumbers = showRowNumbers;
            return this;
        }

        public TableConfig maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public TableConfig headerColor(String headerColor) {
            this.headerColor = headerColor;
            return this;
        }

        public TableConfig borderColor(String borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public TableConfig columnColors(String... colors) {
            this.columnColors = colors;
            return this;
        }

        public TableConfig columnWidths(int... widths) {
            this.columnWidths = widths;
            return this;
        }

        public TableConfig alignments(String... alignments) {
            this.alignments = alignments;
            return this;
        }
    }

    /**
     * 打印彩色表格
     */
    public static String printTable(String[] headers, List<String[]> data, TableConfig config) {
        // Headers are required because they fix the column count; data rows never add columns.
        if (headers == null || headers.length == 0) {
            throw new IllegalArgumentException("表头不能为空");
        }

        // A null config means all defaults: header and border shown, no row numbers.
        if (config == null) {
            config = new TableConfig();
        }

        StringBuilder table = new StringBuilder();
        int colCount = headers.length;
        if (config.showRowNumbers) {
            colCount++;
        }

        // 计算列宽
        int[] columnWidths = calculateColumnWidths(headers, data, config);

        // 创建边框
        if (config.showBorder) {
            // Every border and row uses this one width array, so the box lines up; with row
            // numbers on, index 0 is the number column.
            table.append(createBorder(columnWidths, "top", config.borderColor)).append("\n");
        }

        // 创建表头
        if (config.showHeader) {
            String headerRow = createHeaderRow(headers, columnWidths, config);
            table.append(headerRow).append("\n");

            if (config.showBorder) {
                table.append(createBorder(columnWidths, "middle", config.borderColor)).append("\n");
            }
        }

        // 创建数据行
        for (int i = 0; i < data.size(); i++) {
            String dataRow = createDataRow(data.get(i), i, columnWidths, config);
            table.append(dataRow);
            // No newline follows the last row; the bottom border below adds its own separator.
            if (i < data.size() - 1) {
                table.append("\n");
            }
        }

        // 创建底部边框
        if (config.showBorder) {
            // With no rows, the header separator or top border already ended in a newline, so
            // adding another would leave a blank line before the bottom border.
            if (!data.isEmpty()) {
                table.append("\n");
            }
            table.append(createBorder(columnWidths, "bottom", config.borderColor));
        }

        return table.toString();
    }

    /**
     * 计算列宽
     */
    protected static int[] calculateColumnWidths(String[] headers, List<String[]> data, TableConfig config) {
        int colCount = headers.length;
        int[] widths = new int[colCount];

        // 从表头开始计算
        for (int i = 0; i < colCount; i++) {
            // Starting from the header widths keeps a column at least as wide as its title, unless
            // a custom width below overrides it.
            widths[i] = getDisplayLength(headers[i]);
        }

        // 检查数据行的宽度
        for (String[] row : data) {
            // Only the first colCount cells of a row count; extra cells and null cells do not
            // widen any column.
            for (int i = 0; i < Math.min(colCount, row.length); i++) {
                if (row[i] != null) {
                    int length = getDisplayLength(row[i]);
                    if (length > widths[i]) {
                        widths[i] = length;
                    }
                }
            }
        }

        // 应用自定义列宽
        if (config.columnWidths != null) {
            for (int i = 0; i < Math.min(colCount, config.columnWidths.length); i++) {
                // A positive custom width replaces the measured one outright, even when smaller,
                // so longer cells are then printed past it; zero or negative entries keep the
                // measured width.
                if (config.columnWidths[i] > 0) {
                    widths[i] = config.columnWidths[i];
                }
            }
        }

        // 添加边距
        for (int i = 0; i < colCount; i++) {
            widths[i] += 2;
        }

        // 序号列占第一列
        if (config.showRowNumbers) {
            int[] withRowNumbers = new int[colCount + 1];
            // The number column fits both its title and the largest row number: 序号 measures 4, so
            // 25 rows give max(4, 2) + 2 = 6 and 12345 rows give max(4, 5) + 2 = 7.
            withRowNumbers[0] = Math.max(getDisplayLength("序号"), String.valueOf(data.size()).length()) + 2;
            System.arraycopy(widths, 0, withRowNumbers, 1, colCount);
            widths = withRowNumbers;
        }

        return widths;
    }

    /**
     * 获取显示长度（考虑中文字符宽度）
     */
    protected static int getDisplayLength(String text) {
        if (text == null) {
            return 0;
        }
        // GBK encodes ASCII in one byte and Chinese characters in two, which matches how many
        // terminal columns each usually takes; for example ID主机 measures 2 + 4 = 6.
        return CharSequenceUtil.byteLength(text, Charset.forName("GBK"));
    }

    /**
     * 创建边框
     */
    protected static String createBorder(int[] columnWidths, String position, String borderColor) {
        StringBuilder border = new StringBuilder();
        String left, middle, right, line;

        // top, middle and bottom pick the matching corner and tee characters; any other position
        // yields a blank line framed by vertical bars.
        switch (position) {
            case "top":
                left = "╔";
                middle = "╦";
                right = "╗";
                line = "═";
                break;
            case "middle":
                left = "╠";
                middle = "╬";
                right = "╣";
                line = "═";
                break;
            case "bottom":
                left = "╚";
                middle = "╩";
                right = "╝";
                line = "═";
                break;
            default:
                left = "║";
                middle = "║";
                right = "║";
                line = " ";
                break;
        }

        border.append(applyColor(left, borderColor));

        // A separator follows each column's run of line characters, except after the last, where
        // the right corner closes the line.
        for (int i = 0; i < columnWidths.length; i++) {
            border.append(repeat(line, columnWidths[i]));
            if (i < columnWidths.length - 1) {
                border.append(applyColor(middle, borderColor));
            }
        }

        border.append(applyColor(right, borderColor));
        return border.toString();
    }

    /**
     * 创建表头行
     */
    protected static String createHeaderRow(String[] headers, int[] columnWidths, TableConfig config) {
        StringBuilder row = new StringBuilder();
        // The colored bar is built once and reused as the left edge and after every cell.
        String borderColor = applyColor("║", config.borderColor);

        row.append(borderColor);

        int startCol = 0;
        if (config.showRowNumbers) {
            String rowHeader = applyColor(" 序号 ", config.headerColor);
            // The title is colored before padding, so the padding spaces sit outside the colored
            // text.
            row.append(alignText(rowHeader, columnWidths[0], "center"));
            row.append(borderColor);
            startCol = 1;
        }

        for (int i = 0; i < headers.length; i++) {
            String header = applyColor(" " + headers[i] + " ", config.headerColor);
            // Header alignment defaults to center but reads the same per-column alignments entry
            // as the data cells.
            String alignment = getAlignment(config.alignments, i, "center");
            row.append(alignText(header, columnWidths[startCol + i], alignment));
            row.append(borderColor);
        }

        return row.toString();
    }

    /**
     * 创建数据行
     */
    protected static String createDataRow(String[] rowData, int rowIndex, int[] columnWidths, TableConfig config) {
        StringBuilder row = new StringBuilder();
        String borderColor = applyColor("║", config.borderColor);

        row.append(borderColor);

        int startCol = 0;
        if (config.showRowNumbers) {
            // Row numbers are 1-based and always cyan, independent of headerColor and
            // columnColors.
            String rowNum = applyColor(" " + (rowIndex + 1) + " ", "cyan");
            row.append(alignText(rowNum, columnWidths[0], "center"));
            row.append(borderColor);
            startCol = 1;
        }

        // The cell count follows the row itself, not the headers; data column i is padded to
        // columnWidths[startCol + i].
        for (int i = 0; i < rowData.length; i++) {
            // A null cell prints as two spaces; cells default to white text and left alignment.
            String cell = " " + (rowData[i] != null ? rowData[i] : "") + " ";
            String color = getColumnColor(config.columnColors, i, "white");
            String alignment = getAlignment(config.alignments, i, "left");

            String coloredCell = applyColor(cell, color);
            row.append(alignText(coloredCell, columnWidths[startCol + i], alignment));
            row.append(borderColor);
        }

        return row.toString();
    }

    /**
     * 文本对齐
     */
    protected static String alignText(String text, int width, String alignment) {
        // 移除颜色代码计算纯文本长度
        String plainText = removeColorCodes(text);
        // Measuring the stripped text keeps escape codes from counting as width, so colored and
        // plain cells pad alike.
        int textLength = getDisplayLength(plainText);

        // Text already as wide as the column is returned unchanged, never truncated.
        if (textLength >= width) {
            return text;
        }

        int padding = width - textLength;

        switch (alignment.toLowerCase()) {
            case "left":
                return text + repeat(" ", padding);
            case "right":
                return repeat(" ", padding) + text;
            case "center":
                // Odd padding puts the extra space on the right: 5 spaces split as 2 left and 3
                // right.
                int leftPadding = padding / 2;
                int rightPadding = padding - leftPadding;
                return repeat(" ", leftPadding) + text + repeat(" ", rightPadding);
            // Matching ignores case, and any unknown alignment name falls back to left.
            default:
                return text + repeat(" ", padding);
        }
    }

    /**
     * 移除颜色代码
     */
    protected static String removeColorCodes(String text) {
        // The pattern matches ANSI SGR sequences: ESC, [, any digits and semicolons, then m.
        return text.replaceAll("\\u001B\\[[;\\d]*m", "");
    }

    /**
     * 获取列颜色
     */
    protected static String getColumnColor(String[] colors, int index, String defaultColor) {
        // Falls back when no colors were set, the array is shorter than the column count, or the
        // entry is null.
        if (colors == null || index >= colors.length || colors[index] == null) {
            return defaultColor;
        }
        return colors[index];
    }

    /**
     * 获取对齐方式
     */
    protected static String getAlignment(String[] alignments, int index, String defaultAlignment) {
        if (alignments == null || index >= alignments.length || alignments[index] == null) {
            return defaultAlignment;
        }
        return alignments[index];
    }

    /**
     * 快速创建简单表格
     */
    public static String printSimpleTable(String[] headers, List<String[]> data) {
        return printTable(headers, data, new TableConfig());
    }


    public static String createDatabaseTable(List<String[]> databaseInfo) {
        String[] headers = {"数据库类型", "主机", "端口", "状态", "大小", "最后备份"};

        // The six colors and alignments line up with the six headers; alignments also apply to the
        // header row, so 端口 and 状态 are centered and 大小 right-aligned in both.
        TableConfig config = new TableConfig()
                .columnColors("cyan", "blue", "green", "yellow", "white", "purple")
                .alignments("left", "left", "center", "center", "right", "left")
                .showRowNumbers(true);

        return printTable(headers, databaseInfo, config);
    }

    public static String createBackupTable(List<String[]> backupInfo) {
        String[] headers = {"备份文件", "数据库", "大小", "时间", "状态"};

        // Five colors and alignments match the five headers; row numbers are added as an extra
        // first column.
        TableConfig config = new TableConfig()
                .columnColors("blue", "cyan", "green", "yellow", "green")
                .alignments("left", "left", "right", "center", "center")
                .showRowNumbers(true);

        return printTable(headers, backupInfo, config);
    }
}
