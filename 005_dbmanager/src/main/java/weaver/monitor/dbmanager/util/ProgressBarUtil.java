/*
 * Prints console progress lines built from AnsiUtil.progressBar plus counts, percentages, timings
 * or byte sizes. showTimedProgress computes elapsed and remaining time and passes them to
 * showProgress as the task text. showProgress redraws a single line with print, while
 * showEnhancedProgress and showFileProgress print a new line for each update. Each variant adds an
 * extra line break once current reaches total.
 */
package weaver.monitor.dbmanager.util;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class ProgressBarUtil {

    /**
     * 显示简单的进度条
     */
    public static void showProgress(int current, int total, int width, String task) {
        String progressBar = AnsiUtil.progressBar(current, total, width);
        // For current 3 and total 8 the percentage prints as 37.5%.
        String status = String.format("%s %d/%d (%.1f%%)",
                progressBar, current, total, (current * 100.0 / total));

        if (task != null && !task.isEmpty()) {
            status += " - " + task;
        }

        ConsoleOutput.print(AnsiUtil.clearLine() + status);

        // Only the finishing call ends the line, so later output does not land on the bar.
        if (current >= total) {
            ConsoleOutput.println(); // 完成时换行
        }
    }

    /**
     * 显示带时间的进度条
     */
    public static void showTimedProgress(int current, int total, int width, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        // Remaining time assumes a constant rate: 20000 ms elapsed at 4 of 10 gives 20000*6/4 =
        // 30000 ms, shown as 30秒. It is 0 before the first item and once the work is done.
        long eta = current > 0 && current < total ?
                (elapsed * (total - current) / current) : 0;

        String timeInfo = String.format("已用: %s, 剩余: %s",
                formatTime(elapsed), formatTime(eta));

        showProgress(current, total, width, timeInfo);
    }

    /**
     * 999 gives "999ms", 65000 gives "1分05秒", and 3725000 gives "1小时02分05秒".
     */
    private static String formatTime(long millis) {
        if (millis < 1000) return millis + "ms";

        long seconds = millis / 1000;
        if (seconds < 60) return seconds + "秒";

        long minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes < 60) return String.format("%d分%02d秒", minutes, seconds);

        long hours = minutes / 60;
        minutes = minutes % 60;
        return String.format("%d小时%02d分%02d秒", hours, minutes, seconds);
    }

    /**
     * 显示工具内部进度条
     */
    public static void showEnhancedProgress(int current, int total, int width, String task) {
        // Returns before dividing when there is nothing to count.
        if (total == 0) return;

        double percent = (current * 100.0) / total;
        String progressBar = AnsiUtil.progressBar(current, total, width);

        String status = String.format("%s %.1f%% (%d/%d)", progressBar, percent, current, total);

        if (task != null && !task.isEmpty()) {
            status += " - " + task;
        }

        ConsoleOutput.println(AnsiUtil.clearLine() + status);

        if (current >= total) {
            ConsoleOutput.println(); // 完成时换行
        }
    }

    /**
     * 文件处理进度条（适用于文件复制等操作）
     */
    public static void showFileProgress(long currentBytes, long totalBytes, int width, String fileName) {
        if (totalBytes == 0) return;

        double percent = (currentBytes * 100.0) / totalBytes;
        // Converts the byte percentage into bar cells so the bar can be drawn with width as its
        // total: 512 of 2048 bytes at width 40 is 25%, or 10 cells.
        int current = (int) (percent * width / 100);

        String progressBar = AnsiUtil.progressBar(current, width, width);
        String size = formatFileSize(currentBytes) + "/" + formatFileSize(totalBytes);

        String status = String.format("%s %.1f%% (%s)", progressBar, percent, size);

        if (fileName != null && !fileName.isEmpty()) {
            status += " - " + shortenFileName(fileName, 30);
        }

        System.out.println(AnsiUtil.clearLine() + status);

        if (currentBytes >= totalBytes) {
            System.out.println();
        }
    }

    /**
     * Thresholds step by 1024, so 1536 bytes prints as "1.5KB"; anything from 1 GB up prints in
     * GB.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
    }

    private static String shortenFileName(String fileName, int maxLength) {
        if (fileName.length() <= maxLength) return fileName;

        // With maxLength 30 each side keeps 13 characters, giving 13 + 3 + 13 = 29 characters in
        // total.
        int partLength = (maxLength - 3) / 2;

        return fileName.substring(0, partLength) + "..." +
                fileName.substring(fileName.length() - partLength);
    }
}
