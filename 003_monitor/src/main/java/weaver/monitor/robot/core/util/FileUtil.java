/*
 * Static file helpers: recursive searches by name suffix, running a command and capturing its
 * output, MD5 hashes of strings or line ranges, reading files into lists, strings or line-number
 * maps, writing line lists in several overwrite modes, copying, creating directories, and counting
 * newline bytes either serially or across a thread pool. The methods share no state besides the
 * logger. The write methods rely on createParentPath, and readLineCountFast relies on
 * countLinesInRange. Many methods catch their own exceptions and return an empty, partial, null or
 * false result. The write methods that declare IOException pass write failures to the caller.
 */
package weaver.monitor.robot.core.util;

import cn.hutool.system.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;

public class FileUtil {

    private static final Logger logger = LogManager.getLogger(FileUtil.class);

    /**
     * Does nothing if the file exists; otherwise it creates any missing parent directories, then
     * the empty file. Failures are only printed, so the caller cannot tell whether the file was
     * created.
     */
    public static void createNewFile(File file) {
        if (file.exists())
            return;
        try {
            File fileParent = file.getParentFile();
            if (fileParent != null && !fileParent.exists()) fileParent.mkdirs();
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds to reuslt the absolute path of filepath, or of every file below it, whose name ends
     * with fileType. Matching is a plain suffix test, so "log" also matches "catalog". The list is
     * appended to and never cleared.
     */
    public static void readfile(String filepath, String fileType, List<String> reuslt) {
        try {
            File file = new File(filepath);
            if (!file.isDirectory() && file.getName().endsWith(fileType)) {
                reuslt.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                File[] filelist = file.listFiles();
                // listFiles returns null for an unreadable directory. The resulting
                // NullPointerException is caught in the call that handles that directory, so only
                // its subtree is skipped.
                for (File f : filelist) {
                    if (!f.isDirectory() && f.getName().endsWith(fileType)) {
                        reuslt.add(f.getAbsolutePath());
                    } else if (f.isDirectory()) {
                        readfile(f.getAbsolutePath(), fileType, reuslt);
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("readfile()   Exception:" + e.getMessage());
        }
    }


    /**
     * 执行命令并返回其输出（GBK编码读取）
     *
     * @param cmd 要执行的命令
     * @return 命令输出内容
     */
    public static String getCmdStr(String cmd) {
        String resultCmd = "";
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            UtilShell.startDrain(p.getErrorStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
            String line = null;
            while ((line = br.readLine()) != null) {
                resultCmd += line;
            }
            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultCmd;
    }

    /**
     * Same walk as the single-suffix readfile, but a file matches if its name ends with any of the
     * fileTypes.
     */
    public static void readfile(String filepath, String[] fileTypes, List<String> reuslt) {
        try {
            File file = new File(filepath);
            if (!file.isDirectory()) {
                for (String fileType : fileTypes) {
                    if (file.getName().endsWith(fileType)) {
                        reuslt.add(file.getAbsolutePath());
                        return;
                    }
                }

            } else if (file.isDirectory()) {
                File[] filelist = file.listFiles();
                for (File f : filelist) {
                    if (!f.isDirectory()) {
                        for (String fileType : fileTypes) {
                            if (f.getName().endsWith(fileType)) {
                                reuslt.add(f.getAbsolutePath());
                                // break stops at the first matching suffix, so a file that matches
                                // several types, such as "a.log" with {".log", "log"}, is added
                                // only once.
                                break;
                            }
                        }
                    } else if (f.isDirectory()) {
                        readfile(f.getAbsolutePath(), fileTypes, reuslt);
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("readfile()   Exception:" + e.getMessage());
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the MD5 digest as hex
     * text.
     */
    public static String getMD5(String src) {
        return DigestUtils.md5DigestAsHex(src.getBytes());
    }

    /**
     * Hashes lines start to end, 1-based and inclusive, after removing all whitespace, so
     * reformatting inside the range does not change the result. Example: start 2 and end 3 over
     * lines "x", "a b", "c" hash "abc". A range beyond the file, or one with start greater than
     * end, hashes empty input. An IOException hashes whatever was read before it.
     */
    public static String getMD5InLine(File file, int start, int end) {
        String text = "";
        List<String> list = new ArrayList<>();
        try {
            int i = 0;
            FileReader fr = new FileReader(file);
            BufferedReader bf = new BufferedReader(fr);
            String line = null;
            while ((line = bf.readLine()) != null) {
                i++;
                if (i >= start && i <= end) {
                    text += line;
                }
                // Reading stops at the first line past end, so the rest of a large file is never
                // read.
                if (i > end) {
                    break;
                }
            }
            bf.close();
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        text = text.replaceAll("(\\s+)", "");
        return DigestUtils.md5DigestAsHex(text.getBytes());
    }

    /**
     * 根据一个文件地址读取里面的每一行数据
     *
     * @return 每一行内容的list
     */
    public static List<String> getLineContend(File file, String chart) {
        List<String> list = new ArrayList<>();
        try {
            try {
                // Decodes with the given charset; without one, with the platform default.
                InputStreamReader fr = chart == null ? new FileReader(file) : new InputStreamReader(new FileInputStream(file), chart);
                BufferedReader bf = new BufferedReader(fr);
                String line = null;
                while ((line = bf.readLine()) != null) {
                    list.add(line);
                }
                bf.close();
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * @description：按指定编码逐行读取文件。若是中文，需要指定正确的编码格式。
     * @returns: 每一行内容的list
     **/
    public static List<String> getLineContendByChart(File file, String chart) {
        List<String> list = new ArrayList<>();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, chart);
                br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    list.add(line);
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } finally {
            // br is closed first, which also closes the streams it wraps.
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }

    /**
     * 根据一个文件地址读取全部内容，并按指定编码转换
     *
     * @return 文件内容，每行以系统换行符结尾
     */
    public static String getContend(File file, String chart) {
        List<String> list = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        String converted = "";
        try {
            RandomAccessFile rf = new RandomAccessFile(file, "r");
            int i = 0;
            String line = null;
            while ((line = rf.readLine()) != null) {
                i++;
                converted = new String(line.getBytes("ISO-8859-1"), chart);
                result.append(converted).append(System.lineSeparator());

            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Any failure, such as a missing file or an unknown charset, returns the content built
            // so far.
            e.printStackTrace();
        }
        return result.toString();
    }


    /**
     * Maps each requested 1-based line number to its line, decoded as UTF-8 with the same
     * byte-restoring step as getContend. Numbers past the end of the file are absent from the map.
     * The whole file is read even after every wanted line is found, and any exception returns
     * null.
     */
    public static Map<Integer, String> readFileByLine(String file, List<Integer> lines) {
        try {
            Map<Integer, String> map = new HashMap<>();
            RandomAccessFile rf = new RandomAccessFile(file, "r");
            String result = "";
            String converted = "";
            int i = 0;
            String line = null;
            boolean status = false;
            while ((line = rf.readLine()) != null) {
                i++;
                converted = new String(line.getBytes("ISO-8859-1"), "utf-8");
                if (lines.contains(i)) {
                    map.put(i, converted);
                }
            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return map;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 将内容写入本地文件，文件已存在时先删除
     */
    public static void writeListToFile(List<String> context, List<String> total, String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            createParentPath(file);
            file.createNewFile();
        } else {
            // 如果文件已经存在,现在的做法是，覆盖之前的文件
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file, total);
        org.apache.commons.io.FileUtils.writeLines(file, context, true);
    }

    /**
     * 创建文件并将List数据写入文本
     *
     * @param fullpath 路径全称，包含文件名
     * @param contexts 写入的内容
     */
    public static void writeToFile(String fullpath, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        if (!file.exists()) {
            createParentPath(file); // 首先需要创建父文件层级目录
            file.createNewFile();
        } else {
            // 如果文件已经存在,现在的做法是，覆盖之前的文件
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file, contexts);

    }


    /**
     * Same as writeToFile, with chart naming the encoding used for the lines.
     */
    public static void writeToFileByChart(String fullpath, String chart, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        if (!file.exists()) {
            createParentPath(file); // 首先需要创建父文件层级目录
            file.createNewFile();
        } else {
            // 如果文件已经存在,现在的做法是，覆盖之前的文件
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file, chart, contexts);

    }

    /**
     * 写入文件时保持原有文件权限不变
     *
     * @param fullpath 文件完整路径
     * @param chart    字符编码
     * @param contexts 要写入的内容列表
     * @throws IOException IO异常
     */
    public static void writeToFilePreservePermissions(String fullpath, String chart, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        Set<PosixFilePermission> originalPermissions = null;

        // 如果文件存在且不是Windows系统，获取原有权限
        if (file.exists() && !SystemUtil.getOsInfo().isWindows()) {
            try {
                originalPermissions = java.nio.file.Files.getPosixFilePermissions(file.toPath());
            } catch (Exception e) {
                logger.warn("无法获取文件权限，使用默认方式: " + e.getMessage());
            }
        }

        // 如果文件不存在，创建父目录
        if (!file.exists()) {
            createParentPath(file);
        }

        // 写入文件内容
        org.apache.commons.io.FileUtils.writeLines(file, chart, contexts);

        // 如果不是Windows系统且有原始权限信息，恢复原有权限
        if (!CollectionUtils.isEmpty(originalPermissions) && !SystemUtil.getOsInfo().isWindows()) {
            // An empty or absent permission set skips the restore, so a file created by this call
            // keeps its default permissions.
            try {
                java.nio.file.Files.setPosixFilePermissions(file.toPath(), originalPermissions);
            } catch (Exception e) {
                logger.warn("恢复文件权限失败: " + e.getMessage());
            }
        }
    }


    /**
     * 创建文件并以追加方式写入List数据，文件已存在时先删除
     *
     * @param fullpath 路径全称，包含文件名
     * @param contexts 写入的内容
     * @throws IOException
     */
    public static void writeAppendToFile(String fullpath, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        if (!file.exists()) {
            createParentPath(file); // 首先需要创建父文件层级目录
            file.createNewFile();
        } else {
            // 如果文件已经存在,现在的做法是，覆盖之前的文件
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file, contexts, true);

    }

    /**
     * 递归创建文件的所有父层级目录
     */
    public static void createParentPath(File file) {
        File parentFile = file.getParentFile();
        if (null != parentFile && !parentFile.exists()) {
            parentFile.mkdirs();
            createParentPath(parentFile);
        }
    }


    /**
     * Copies source over dest, truncating dest if it already exists. Returns true once
     * transferFrom returns without an exception; any error is logged and gives false.
     */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        boolean isCopy = false;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            isCopy = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at copyFileUsingFileChannels of FileUtil, cause: ", e);
        } finally {
            // Each channel is closed in its own try, so a failure closing the output still lets
            // the input be closed. Closing a channel also closes the stream it came from.
            try {
                if (outputChannel != null)
                    outputChannel.close();
            } catch (IOException e) {
                logger.error("close outputChannel excepion at copyFileUsingFileChannels of FileUtil, cause: ", e);
            }
            try {
                if (inputChannel != null)
                    inputChannel.close();
            } catch (IOException e) {
                logger.error("close inputChannel excepion at copyFileUsingFileChannels of FileUtil, cause: ", e);
            }
        }
        return isCopy;
    }


    /**
     * Creates path and any missing parents. An existing path is left as it is, and a failure is
     * not reported.
     */
    public static void createDirs(String path) {
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Turns on write, read and execute for the file's owner only, as the one-argument File setters
     * do. Their results are ignored, so a failure is silent.
     */
    public static void power(File file) {
        file.setWritable(true);
        file.setReadable(true);
        file.setExecutable(true);
    }

    /**
     * 根据文件路径读取文件的内容
     *
     * @param filename 文件路径
     * @return 文件的内容
     */
    public static String read(String filename) {
        if (StringUtils.isBlank(filename))
            return "";
        File file = new File(filename);
        if (!file.exists())
            return "";
        byte[] b = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new String(b);
    }

    /**
     * Overwrites fullPath with content in the platform default charset, creating parent
     * directories first. Returns true only when both writing and closing succeed.
     */
    public static boolean write(String fullPath, String content) {
        boolean success = false;
        try {
            File file = new File(fullPath);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(fullPath, false);
            fos.write(content.getBytes());
            fos.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 快速统计文件的行数
     *
     * @param filePath 文件路径
     * @return 文件的行数
     */
    public static long readLineCount(String filePath) {
        long lineCount = 0;
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            long fileLength = file.length();
            for (long position = fileLength - 1; position >= 0; position--) {
                file.seek(position);
                byte b = file.readByte();
                if (b == '\n') {
                    lineCount++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lineCount;
    }

    /**
     * 采用多线程并发统计大文件行数
     *
     * @param filePath 文件路径
     * @return 统计出的行数
     */
    public static long readLineCountFast(String filePath) {
        int numThreads = Runtime.getRuntime().availableProcessors();
        AtomicLong lineCount = new AtomicLong(0);

        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            long fileLength = file.length();
            long chunkSize = fileLength / numThreads;

            ExecutorService executor = Executors.newFixedThreadPool(numThreads);

            for (int i = 0; i < numThreads; i++) {
                long start = i * chunkSize;
                // Ranges are inclusive and the last one runs to the end, taking the remainder:
                // length 10 with 4 threads gives chunkSize 2 and ranges 0-1, 2-3, 4-5 and 6-9. If
                // the file is shorter than the thread count, chunkSize is 0. Every range but the
                // last is then 0 to -1 and counts nothing, and the last range covers the whole
                // file.
                final long end = (i == numThreads - 1) ? (fileLength - 1) : (start + chunkSize - 1);

                executor.execute(() -> {
                    try (RandomAccessFile rangeFile = new RandomAccessFile(filePath, "r")) {
                        long localLineCount = countLinesInRange(rangeFile, start, end);
                        lineCount.addAndGet(localLineCount);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }

            // A fixed pool of numThreads starts a new worker for each of the numThreads tasks, so
            // none are waiting in the queue when shutdownNow runs. The loop then busy-waits until
            // every task has ended.
            executor.shutdownNow();
            while (!executor.isTerminated()) {
                // Wait for all threads to finish
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lineCount.get();
    }

    /**
     * Counts every '\n' byte in the range. For bytes "\n\nx\n" it returns 3.
     */
    private static long countLinesInRange(RandomAccessFile file, long start, long end) throws IOException {
        file.seek(start);
        long lineCount = 0;
        boolean isNewLine = true;

        // The range includes end, so start 4 and end 5 read bytes 4 and 5. The only caller keeps
        // end at or below the last byte, so readByte never reaches end of file.
        while (file.getFilePointer() <= end) {
            int byteValue = file.readByte();
            if (byteValue == '\n') {
                lineCount++;
            }
            isNewLine = (byteValue == '\n');
        }

        return lineCount;
    }

}
