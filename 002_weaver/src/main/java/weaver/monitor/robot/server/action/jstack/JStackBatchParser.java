package weaver.monitor.robot.server.action.jstack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads jstack snapshot files laid out as <snapshotDir>/<yyyyMMdd>/thread_HHmmss.(log|zip)
 * on this robot (jstackParser, getOneStackContent), as the platform reads its own.
 */
public class JStackBatchParser {

    /**
     * Both bounds are inclusive. Folders are first filtered by date, then files by their full
     * timestamp.
     */
    public static List<ThreadDump> parse(String snapshotDirPath, LocalDateTime startTime, LocalDateTime endTime) throws IOException {
        List<ThreadDump> result = new ArrayList<>();

        // 预处理文件路径集合
        File snapshotDir = new File(snapshotDirPath);
        File[] dateDirs = snapshotDir.listFiles(f ->
            f.isDirectory() && isDateFolder(f.getName()));

        // listFiles gives null when the path is not a readable directory, so a missing snapshot
        // dir yields an empty list.
        if (dateDirs == null) return result;

        // 预处理时间边界
        LocalDate startDate = startTime.toLocalDate();
        LocalDate endDate = endTime.toLocalDate();

        // 遍历符合时间范围的文件夹
        for (File dateDir : dateDirs) {
            LocalDate date = parseDateFolder(dateDir.getName());
            if (date.isBefore(startDate) || date.isAfter(endDate)) {
                continue;
            }

            // listFiles has no fixed order, so dumps come back unsorted; the analyzer sorts them
            // by capture time.
            File[] files = dateDir.listFiles(f ->
                isThreadFile(f.getName()));

            if (files == null) continue;

            for (File file : files) {
                LocalDateTime fileTime = parseFileTime(file.getName(), date);
                // A file whose name carries no valid HHmmss is skipped rather than failing the
                // batch.
                if (fileTime == null ||
                        fileTime.isBefore(startTime) ||
                        fileTime.isAfter(endTime)) {
                    continue;
                }

                String content = readFileContent(file);
                // Null means a zip with no file entry, which is skipped.
                if (content != null) {
                    ThreadDump dump = JStackParser.parse(content, fileTime, file.getName());
                    result.add(dump);
                }
            }
        }

        return result;
    }




    /**
     * Only the date of endTime is used. The newest thread file of that day is returned, whatever
     * its time of day.
     */
    public static String getOneStackContent(String snapshotDirPath, LocalDateTime endTime) throws IOException {
        // 预处理文件路径集合
        File snapshotDir = new File(snapshotDirPath);
        File[] dateDirs = snapshotDir.listFiles(file ->
                file.isDirectory() && isDateFolder(file.getName())
        );
        if (dateDirs == null) return null;

        // 预处理时间边界
        LocalDate endDate = endTime.toLocalDate();

        // 筛选结束日期当天的文件夹
        List<File> dayFiles = Arrays.stream(dateDirs)
                .filter(file -> {
                    LocalDate dirDate = parseDateFolder(file.getName());
                    return dirDate.equals(endDate);
                }).collect(Collectors.toList());
        if(dayFiles.isEmpty()){
            return null;
        }
        // Folder names are unique and yyyyMMdd maps one-to-one to a date, so at most one folder
        // can match.
        LocalDate date = parseDateFolder(dayFiles.get(0).getName());
        List<File> sortFiles = Arrays.stream(Objects.requireNonNull(dayFiles.get(0).listFiles(
                        file -> isThreadFile(file.getName())
                                && parseFileTime(file.getName(), date) != null))).sorted((o1, o2) -> {
                    LocalDateTime fileTime1 = parseFileTime(o1.getName(), date);
                    LocalDateTime fileTime2 = parseFileTime(o2.getName(), date);
                    // Reversed comparison puts the latest capture first.
                    return fileTime2.compareTo(fileTime1);
                })
                .collect(Collectors.toList());
        if(sortFiles.isEmpty()){
            return null;
        }
        return readFileContent(sortFiles.get(0));
    }


    private static boolean isDateFolder(String name) {
        return name.matches("\\d{8}");
    }

    /**
     * BASIC_ISO_DATE, e.g. "20240131" gives 2024-01-31; an 8-digit name that is not a real date
     * throws.
     */
    private static LocalDate parseDateFolder(String name) {
        return LocalDate.parse(name, DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static boolean isThreadFile(String name) {
        return name.startsWith("thread_") &&
               (name.endsWith(".zip") || name.endsWith(".log"));
    }

    private static LocalDateTime parseFileTime(String fileName, LocalDate date) {
        try {
            // "thread_" is 7 characters, so e.g. "thread_143005.log" gives "143005", i.e. 14:30:05
            // on the folder's date.
            String timeStr = fileName.substring(7, 13); // 提取"HHmmss"
            LocalTime time = LocalTime.parse(timeStr,
                DateTimeFormatter.ofPattern("HHmmss"));
            return LocalDateTime.of(date, time);
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * A zip returns its first non-directory entry and ignores the rest. A .log is read whole. Both
     * are decoded as UTF-8, and any other name gives null.
     */
    private static String readFileContent(File file) throws IOException {
        if (file.getName().endsWith(".zip")) {
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    // 假设zip中只含有一个文件
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    return baos.toString(StandardCharsets.UTF_8.name());
                }
            }
        } else if (file.getName().endsWith(".log")) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return null;
    }

}
