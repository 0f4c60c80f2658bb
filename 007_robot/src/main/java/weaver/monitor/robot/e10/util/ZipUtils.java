/*
 * Copies log files into a ZipOutputStream the caller has already opened, optionally limited to a
 * time window. compressbyType sorts each path: a path with '*' goes to compressFuzzy, a directory
 * to compressDir, and a file to compressFile, where all three paths end. When needCheck is true
 * and key is "Resin", a file not ending in log.gz or out.gz is expanded by
 * UncompressFileGZIP.doUncompressFile into a temporary copy, and GetLogFileUtils writes only the
 * part inside the window. A log.gz or out.gz file is copied whole when its modification time falls
 * in the window. addZip is a separate path that builds a new archive from whole folders and files.
 * The static fields are shared by all calls and never reset here.
 */
package weaver.monitor.robot.e10.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilString;

/**
 * 日志下载工具类
 */
public class ZipUtils {
    /**
     * Collects the names of .log files that were cut down to their tail, each name preceded by
     * "、"; this file only appends to it.
     */
    private static StringBuilder messageStr = new StringBuilder();
    private static Logger logger = LogManager.getLogger(ZipUtils.class);
    /**
     * Names of weaver-im files already seen by compressbyType; when a name repeats, it is passed
     * to compressFile as oldFile.
     */
    public static Set<String> logString = new HashSet<>();
    private static Boolean merge = false;


    /*
     *  Describe: 文件下载,分割下载
     *  Param:needCheck 是否按时间范围筛选
     *  Param:file 下载的文件
     *  Param:zos ZipOutputStream
     *  Param:baseDir 文件夹名称
     *  Param:startStr  开始时间
     *  Param:endStr  结束时间
     *
     */
    public static void compressFile(String oldFile, List<String> fs, Boolean needCheck, File file, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws IOException {
        if (!file.exists()) {
            return;
        }

        logger.info("日志下载:downloadFileName:" + file.getPath() + " " + file.getName());


        // Used only for the whole-file branch, so startStr and endStr must follow "yyyy-MM-dd
        // HH:mm:ss" there; a parse error in that branch skips the file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ZipEntry entry = null;
        // The window logic runs only when needCheck is true and key is exactly "Resin"; needCheck
        // is unboxed, so it must not be null, and key must not be null when needCheck is true.
        if (needCheck && key.equals("Resin")) {
            if (!file.getName().endsWith("log.gz") && !file.getName().endsWith("out.gz")) {
                String oldFileName = file.getName();
                // Writes a uniquely named .log copy next to the original. When the result is
                // empty, the original file is read directly and its entry keeps its own name.
                String newFile = UncompressFileGZIP.doUncompressFile(file.getPath(), file.getParentFile() + File.separator + UUID.randomUUID().toString() + ".log");
                if (!StringUtils.isEmpty(newFile)) {
                    file = new File(newFile);
                    if (fs != null) {
                        StringBuilder fileNames = new StringBuilder();
                        // For a fuzzy match the entry name joins piece 0, the digit 1 and piece 1
                        // minus its last three characters, e.g. pieces "stdout" and ".log.gz" give
                        // "stdout1.log".
                        fileNames.append(fs.get(0));
                        fileNames.append(1);
                        fileNames.append(fs.get(1).substring(0, fs.get(1).length() - 3));
                        // oldFile is what compressFuzzy leaves after trimming the pattern pieces.
                        // "stdout1.log.gz" leaves "1" and keeps its own name minus ".gz";
                        // "stdout2.log.gz" leaves "2" and gets the joined name above.
                        if (!"1".equals(oldFile)) {
                            entry = new ZipEntry(baseDir + fileNames.toString());
                        } else {
                            entry = new ZipEntry(baseDir + oldFileName.substring(0, oldFileName.length() - 3));
                        }
                    } else {
                        // Cutting the last three characters removes a ".gz" suffix, e.g.
                        // "a.log.gz" becomes "a.log".
                        entry = new ZipEntry(baseDir + oldFileName.substring(0, oldFileName.length() - 3));
                    }
                } else {
                    entry = new ZipEntry(baseDir + oldFileName);
                }


                try {

                    Long indexStartTime = GetLogFileUtils.getIndexFindTime(startStr, endStr, file, "");
                    logger.info("日志下载:获取到insexStartTime" + indexStartTime);
                    if (fs == null && indexStartTime == -1L) {
                    }
                    // For a direct call with a tar.gz name, where oldFile is null, the entry name
                    // drops the last 20 characters of the original name.
                    if (oldFile == null && oldFileName.contains("tar.gz")) {

                        String oldFileNameSub = oldFileName.substring(0, oldFileName.length() - 20);
                        entry = new ZipEntry(baseDir + oldFileNameSub);
                    }
                    // When getIndexFindTime returns -1, the method returns before opening any
                    // entry, so nothing is written for this file; the finally block still deletes
                    // the temporary copy.
                    if (indexStartTime == -1) {
                        return;
                    }
                    zos.putNextEntry(entry);
                    // The level applies to entries written from here on, and the stream is shared,
                    // so later files in the same archive also use level 1.
                    zos.setLevel(1);
                    if (indexStartTime.longValue() == -1) {
                        GetLogFileUtils.getIndexListByKeys(0L, endStr, file, zos, startStr);
                    } else {
                        // The entry is left open; the next putNextEntry or the closing of the
                        // stream finishes it.
                        GetLogFileUtils.getIndexListByKeys(indexStartTime, endStr, file, zos, startStr);
                    }
                    logger.info("日志下载:getListindex" + indexStartTime);

                    return;
                } catch (Exception e) {
                    logger.info("日志下载:downloadFileName:" + e);
                    // The error is logged and rethrown, so the caller's whole archive write fails.
                    throw e;
                } finally {
                    // The temporary uncompressed copy is removed on every path.
                    if (!StringUtils.isEmpty(newFile)) {
                        file.delete();
                    }
                }
            } else {
                //获取文件最后修改时间
                long creationTime = file.lastModified();
                Date date = new Date(creationTime);
                boolean entryOpened = false;
                try {
                    int startResult = date.compareTo(dateFormat.parse(startStr));
                    int endResult = date.compareTo(dateFormat.parse(endStr));
                    // The file is copied whole when its last-modified time lies strictly between
                    // the two bounds, in either order. A time equal to a bound is excluded. Errors
                    // skip the file, unless the entry is already open; then they are rethrown.
                    if ((startResult > 0 && endResult < 0) || (startResult < 0 && endResult > 0)) {
                        try (FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath())) {
                        zos.putNextEntry(new ZipEntry(baseDir + file.getName()));
                        entryOpened = true;
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = fileInputStream.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        }
                        zos.closeEntry();
                    }
                } catch (Exception e) {
                    if (entryOpened) {
                        throw new IOException(e);
                    }
                }

                return;
            }

        }
        // Reached when needCheck is false or key is not "Resin". The entry is not closed here; the
        // next putNextEntry or the closing of the stream finishes it.
        RandomAccessFile fileRead = null;
        boolean entryWritten = false;
        try {
            fileRead = new RandomAccessFile(file, "r");
            long fileLength = fileRead.length();
            // A .log file longer than 0x3FFFFFFC (1073741820) bytes keeps only its last 1073741820
            // bytes, e.g. a file of 0x40000000 bytes is read from offset 4.
            if (file.getName().endsWith(".log") && fileLength > 0x3FFFFFFCL) {
                messageStr.append("、").append(file.getName());
                fileRead.seek(fileLength - 0x3FFFFFFCL);
            } else {
                fileRead.seek(0);
            }
            ZipEntry zipentry = new ZipEntry(baseDir + file.getName());
            zos.putNextEntry(zipentry);
            entryWritten = true;
            byte[] buf = new byte[1024];
            int hasRead;
            while ((hasRead = fileRead.read(buf)) != -1) {
                zos.write(buf, 0, hasRead);
            }
        } catch (Exception e) {
            //条目打开前的报错不需要处理
            if (entryWritten) {
                throw new IOException(e);
            }
        } finally {
            try {
                if (fileRead != null) {
                    fileRead.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Describe: 目录压缩，查找目录下的所有文件，交给 compressFile进行压缩
     * Param:needCheck 是否按时间范围筛选
     * Param:dir 源文件目录
     * Param:zos ZipOutputStream
     * Param:baseDir 文件夹名称
     * Param:startStr  开始时间
     *
     */
    public static void compressDir(Boolean needCheck, File dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws IOException {
        // Visits only the direct children of dir, without recursing, and passes each one to
        // compressFile with dir's name added to baseDir.
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            compressFile(null, null, needCheck, file, zos, baseDir + dir.getName() + File.separator, startStr, endStr, key);
        }
    }


    public static void compressFuzzy(Boolean needCheck, String dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws IOException {

        // dir is "<folder>/<pattern>", split at the last '/', and the pattern is split on '*',
        // e.g. "/logs/stdout*.log.gz" gives folder /logs and pieces ["stdout", ".log.gz"]. There
        // must be text after a '*', because piece 1 is read below.
        File file = new File(dir.substring(0, dir.lastIndexOf("/")));
        String filesname = dir.substring(dir.lastIndexOf("/") + 1);
        List<String> fS = Arrays.asList(filesname.split("\\*"));
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        // Sorts the files by File.compareTo, so entries are added in path order.
        ZipUtils.paiXu1(files);
        String oldFile = null;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean flag = true;
            oldFile = f.getName();
            // A file matches only if it contains every piece and ends with piece 1, e.g.
            // "stdout3.log.gz" matches, while "stdout3.log" does not.
            for (String s : fS) {
                if (!f.getName().contains(s)) {
                    flag = false;
                    break;
                } else {
                    if (!f.getName().endsWith(fS.get(1))) {
                        flag = false;
                        break;
                    }


                }

            }

            if (flag) {
                merge = true;

                //裁剪字符串
                for (String s : fS) {
                    // Removes each piece from the name to leave the part that varies, e.g.
                    // "stdout1.log.gz" becomes "1" after "stdout" and then ".log.gz" are trimmed.
                    oldFile = trimStr(oldFile, s);
                }


                if (filesname.contains(".gz")) {
                    // Matched files go into a folder inside baseDir named after the whole pattern.
                    compressFile(oldFile, fS, needCheck, f, zos, baseDir + filesname + File.separator, startStr, endStr, key);
                } else {
                    compressFile(oldFile, fS, needCheck, f, zos, baseDir + filesname + File.separator, startStr, endStr, key);

                }
            }
        }

    }

    /**
     * Sorts the array in place, ascending by File.compareTo, using pairwise swaps; the cost grows
     * with the square of the number of files.
     */
    public static void paiXu1(File[] ll) {
        for (int i = 0; i < ll.length; i++) {
            for (int j = i + 1; j < ll.length; j++) {
                if (ll[i].compareTo(ll[j]) > 0) {
                    File fe = ll[i];
                    ll[i] = ll[j];
                    ll[j] = fe;
                }
            }
        }
    }


    /**
     * 裁剪字符
     *
     * @param str
     * @param indexStr
     * @return
     */
    public static String trimStr(String str, String indexStr) {
        if (str == null)
            return null;

        StringBuilder newStr = new StringBuilder(str);
        // Acts on the first occurrence of indexStr. At the start it drops only that prefix; at the
        // very end it drops only that suffix; in the middle it drops everything from there on,
        // e.g. trimStr("ab-cd", "-") gives "ab". When indexStr is absent, str comes back
        // unchanged.
        if (newStr.indexOf(indexStr) < 0) {
            //如果没有找到，不裁剪
            return newStr.toString();
        } else if (newStr.indexOf(indexStr) == 0) {
            //如果在头部
            newStr = new StringBuilder(newStr.substring(indexStr.length()));
        } else if (newStr.indexOf(indexStr) == (newStr.length() - indexStr.length())) {
            //如果在尾部
            newStr = new StringBuilder(newStr.substring(0, newStr.lastIndexOf(indexStr)));
        } else if (newStr.indexOf(indexStr) < (newStr.length() - indexStr.length())) {
            //如果在中间
            newStr = new StringBuilder(newStr.substring(0, newStr.indexOf(indexStr)));
        }
        return newStr.toString();
    }

    /*
     * Describe: 根据类型判断是目录还是文件
     * Param:needCheck 是否按时间范围筛选
     * Param:src 源文件路径
     * Param:zos ZipOutputStream
     * Param:baseDir 压缩包中的文件夹名
     * Param:startStr  开始时间
     */

    public static void compressbyType(Boolean needCheck, String src, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws Exception {
        if (UtilString.isEmpty(src)) {
            return;
        }

        // After compressFuzzy returns, the method goes on and treats the same string as a plain
        // path.
        if (src.contains("*")) {
            ZipUtils.compressFuzzy(needCheck, src, zos, baseDir, startStr, endStr, key);
        }

        File srcFile = new File(src);
        if (!srcFile.exists()) {
            return;
        }
        if (srcFile.isFile()) {
            // For paths containing "weaver-im", logString records each name, with a tar.gz name
            // losing its last 20 characters. The first time a name is seen, oldFile is null; every
            // later time, oldFile is the name.
            if (src.contains("weaver-im")) {
                if (srcFile.getName().endsWith("tar.gz")) {
                    String substring = srcFile.getName().substring(0, srcFile.getName().length() - 20);
                    if (logString.contains(substring)) {
                        compressFile(substring, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    } else {
                        logString.add(substring);
                        ZipUtils.compressFile(null, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    }
                } else {

                    if (logString.contains(srcFile.getName())) {
                        compressFile(srcFile.getName(), null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    } else {
                        logString.add(srcFile.getName());
                        ZipUtils.compressFile(null, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    }


                }
            } else {
                ZipUtils.compressFile(null, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
            }


        } else if (srcFile.isDirectory()) {
            ZipUtils.compressDir(needCheck, srcFile, zos, baseDir, startStr, endStr, key);
        }
    }

    /**
     * Builds a new archive at zipFile. Directories are added recursively under their own names,
     * and other paths become single entries with a leading "/", e.g. "/a.txt". On IOException the
     * partial archive is deleted and the error printed; nothing is rethrown.
     */
    public static void addZip(List<String> sourceFolders, String zipFile) {
        try {
            // 创建父目录（如果不存在）
            createParentDirectory(zipFile);

            // 创建 ZIP 文件输出流. Closing the zip stream writes the archive directory; fos is
            // closed after it.
            try (FileOutputStream fos = new FileOutputStream(zipFile);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (String folderPath : sourceFolders) {
                File file = new File(folderPath);
                if (file.isDirectory()) {
                    addFolderToZip(file, file.getName(), zos);
                } else {
                    // Non-directory paths, including ones that do not exist, go here; a
                    // FileInputStream failure aborts the whole archive through the catch above.
                    addFileToZip(file, "", zos);
                }
            }
            }

            System.out.println("ZIP 文件创建成功！");
        } catch (IOException e) {
            new File(zipFile).delete();
            e.printStackTrace();
        }
    }

    // 递归将目录添加到 ZIP
    private static void addFolderToZip(File folder, String parentFolder, ZipOutputStream zos) throws IOException {
        // Entry names use '/', e.g. folder logs containing sub/a.txt gives the entry
        // logs/sub/a.txt.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addFolderToZip(file, parentFolder + "/" + file.getName(), zos);
            } else {
                addFileToZip(file, parentFolder, zos);
            }
        }
    }

    // 将文件添加到 ZIP
    private static void addFileToZip(File file, String parentFolder, ZipOutputStream zos) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        ZipEntry zipEntry = new ZipEntry(parentFolder + "/" + file.getName());
        zos.putNextEntry(zipEntry);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = fis.read(buffer)) > 0) {
            zos.write(buffer, 0, length);
        }
        zos.closeEntry();
        fis.close();
    }

    // 创建父目录
    private static void createParentDirectory(String filePath) throws IOException {
        File file = new File(filePath);
        // getParentFile returns null for a bare file name, so zipFile needs a directory part.
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
    }
}
