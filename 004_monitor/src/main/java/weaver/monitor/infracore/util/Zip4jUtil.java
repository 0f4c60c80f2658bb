/*
 * Lists entries of a zip archive, extracts chosen entries to disk, and packs a folder or a single
 * file into a new zip. The two listing methods read the archive with java.util.zip using GBK names
 * and, if that throws, read it again with the Apache Ant zip reader using UTF-8. Extraction uses
 * zip4j with UTF-8 and retries each failing entry with a fresh GBK instance. The four-argument
 * extractFile first calls getFilesNameUnderDirectory to collect every file below fromDir and then
 * keeps those that contain the retained folder. Entry names and filters pass through
 * UpFileUtil.formatLinuxPath before they are compared, and no state is kept between calls.
 */
package weaver.monitor.infracore.util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.Util;

public class Zip4jUtil
{
    /**
     * Returns the directory entries that sit one level below fromDir, either as full formatted
     * paths or, with justName, only as their last name segment. The result is a set, so an entry
     * matched twice is stored once.
     */
    public static Set<String> getDirsNameUnderDirectory(String zipPath, String fromDir, boolean justName) throws Exception
    {
        Set<String> targetEntries = new HashSet<>();
        if (!new File(zipPath).exists())
        {
            throw new Exception("路径文件找不到：" + zipPath);
        }
        String fromDirPath = UpFileUtil.formatLinuxPath(fromDir);
        Enumeration entries;
        try
        {
            try (ZipFile gbkZipFile = new ZipFile(zipPath, Charset.forName("GBK")))
            {
                // The entries are copied into a list before try-with-resources closes the archive,
                // so the enumeration can still be read after the archive is closed.
                entries = Collections.enumeration(Collections.list(gbkZipFile.entries()));
            }
        }
        catch(Exception e)
        {
            // 以 GBK 打开失败时，改用 org.apache.tools.zip.ZipFile 按 UTF-8 读取
            org.apache.tools.zip.ZipFile zipFile =    new org.apache.tools.zip.ZipFile(new File(zipPath), "UTF-8");
            // The fallback copies the entries in the same way and closes the reader in finally. If
            // this UTF-8 open also fails, its exception propagates, and the earlier GBK error is
            // printed only when the fallback succeeds.
            try
            {
                entries = Collections.enumeration(Collections.list(zipFile.getEntries()));
            }
            finally
            {
                zipFile.close();
            }
            e.printStackTrace();
        }

        while (entries.hasMoreElements())
        {
            // The cast works for both readers because the Ant zip entry type extends
            // java.util.zip.ZipEntry.
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryPath = UpFileUtil.formatLinuxPath(entry.getName());
            if (!entry.isDirectory())
            {
                continue;
            }
            if ("".equals(fromDir) && !entryPath.contains("/"))
            {
                targetEntries.add(entryPath);
            }
            // Keeps direct children only. With fromDir "a/b", the entry "a/b/c" leaves "c" after
            // removing the prefix and is kept, while "a/b/c/d" leaves "c/d" and is skipped. With
            // justName, File.getName on the raw entry name yields "c".
            if (entryPath.startsWith(fromDirPath + "/") && !entryPath.replace(fromDirPath + "/", "").contains("/"))
            {
                if (justName)
                {
                    targetEntries.add(new File(entry.getName()).getName());
                }
                else
                {
                    targetEntries.add(entryPath);
                }
            }
        }

        return targetEntries;
    }

    /**
     * Returns the formatted full paths of file entries below fromDir. When containChild is false,
     * files inside its subfolders are left out, and a blank fromDir means the archive root.
     */
    public static Set<String> getFilesNameUnderDirectory(String zipPath, String fromDir,boolean containChild) throws Exception
    {
        Set<String> targetEntries = new HashSet<>();
        if (!new File(zipPath).exists())
        {
            throw new Exception("路径文件找不到：" + zipPath);
        }

        String fromDirPath = UpFileUtil.formatLinuxPath(fromDir);

        // A trailing slash is dropped so the prefix built below has a single slash: "conf/"
        // becomes "conf" and the tested prefix becomes "conf/".
        if (fromDirPath.endsWith("/")) {
            fromDirPath = fromDirPath.substring(0, fromDirPath.length() - 1);
        }

        try {
            // 尝试使用 Charset.forName("GBK")
            try (ZipFile zipFile = new ZipFile(zipPath, Charset.forName("GBK"))) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        String entryPath =  UpFileUtil.formatLinuxPath(entry.getName());
                        if (Util.isBlank(fromDirPath)) {
                            if ((!containChild) && entryPath.contains("/")) {
                                continue;
                            }
                            targetEntries.add(entryPath);
                        } else {
                            if (entryPath.startsWith(fromDirPath + "/")) {
                                // The relative part decides depth. For fromDirPath "conf", the
                                // entry "conf/sub/x.xml" gives "sub/x.xml", which is skipped
                                // unless containChild is true.
                                String relativePath = entryPath.substring((fromDirPath.length() + 1));
                                if ((!containChild) && relativePath.contains("/")) {
                                    continue;
                                }
                                targetEntries.add(entryPath);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 以 GBK 读取失败时，改用 org.apache.tools.zip.ZipFile 并设置编码为 UTF-8
            org.apache.tools.zip.ZipFile zipFile = null;
            // This runs when the GBK pass throws, even part way through. Any paths it already
            // added stay in the set, and the repeated adds collapse into them. The GBK exception
            // is dropped, and only a failure in this UTF-8 pass propagates.
            try {
                zipFile = new org.apache.tools.zip.ZipFile(new File(zipPath), "UTF-8");
                Enumeration<?> entries = zipFile.getEntries();
                while (entries.hasMoreElements()) {
                    org.apache.tools.zip.ZipEntry entry = (org.apache.tools.zip.ZipEntry) entries.nextElement();
                    if (!entry.isDirectory()) {
                        String entryPath =  UpFileUtil.formatLinuxPath(entry.getName());
                        if (Util.isBlank(fromDirPath)) {
                            if ((!containChild) && entryPath.contains("/")) {
                                continue;
                            }
                            targetEntries.add(entryPath);
                        } else {
                            if (entryPath.startsWith(fromDirPath + "/")) {
                                String relativePath = entryPath.substring((fromDirPath.length() + 1));
                                if ((!containChild) && relativePath.contains("/")) {
                                    continue;
                                }
                                targetEntries.add(entryPath);
                            }
                        }
                    }
                }
            } finally {
                if (zipFile != null) {
                    zipFile.close();
                }
            }
        }

        return targetEntries;
    }

    public static void extractFiles(net.lingala.zip4j.ZipFile zipFile, List<String> files, String destPath) throws Exception
    {
        // Only the archive's path is passed on, so extraction reopens the archive with its own
        // charset settings.
        extractFiles(zipFile.getFile().getAbsolutePath(), files, destPath);
    }

    /**
     * Each entry is written under destPath with its in-archive path kept as the output name. A
     * failure in the GBK retry propagates and stops the remaining files.
     */
    public static void extractFiles(String zipPath, List<String> files, String destPath) throws Exception
    {
        net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipPath);
        zipFile.setCharset(Charset.forName("UTF-8"));
        for (String s : files)
        {
            String filepath = UpFileUtil.formatLinuxPath(s);
            try
            {
                zipFile.extractFile(filepath, destPath, filepath);
            }
            catch (Exception e)
            {
                net.lingala.zip4j.ZipFile zipFile_tmp = new net.lingala.zip4j.ZipFile(zipPath);
                zipFile_tmp.setCharset(Charset.forName("GBK"));
                zipFile_tmp.extractFile(filepath, destPath, filepath);
            }

            System.out.println(filepath);
        }
    }

    /**
     * 将 fromDir 下路径中包含 ratainFromDir 的文件解压到 destPath，
     * 解压后的文件名从 ratainFromDir 的最后一级目录开始
     */
    public static void extractFile(String zipPath, String fromDir, String destPath, String ratainFromDir) throws Exception
    {
        // Extracts only entries whose path contains ratainFromDir followed by "/", and drops the
        // part of the path before its last folder. Example: ratainFromDir formatted to
        // "/WEB-INF/lib" and entry "ecology/WEB-INF/lib/a.jar" give ratinFromDirName "lib" and
        // target "lib/a.jar".
        net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipPath);
        zipFile.setCharset(Charset.forName("UTF-8"));
        ratainFromDir = UpFileUtil.formatLinuxPath("/" + ratainFromDir);
        String ratinFromDirName = ratainFromDir.lastIndexOf("/") > 0 ? ratainFromDir.substring(ratainFromDir.lastIndexOf("/") + 1) : ratainFromDir;
        // containChild is true so that files nested at any depth below fromDir are candidates.
        Set<String> set = getFilesNameUnderDirectory(zipFile.getFile().getAbsolutePath(), fromDir, true);
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext())
        {
            String filepath = UpFileUtil.formatLinuxPath(iterator.next());
            // The retained folder may appear anywhere in the path, and the first occurrence marks
            // where the kept part begins.
            if (filepath.indexOf(ratainFromDir + "/") >= 0)
            {
                String filename = ratinFromDirName + filepath.substring(filepath.indexOf(ratainFromDir + "/") + ratainFromDir.length());
                // Example with ratinFromDirName "/conf": the entry "x/conf/a.xml" leaves "/a.xml"
                // after the match, the name joins to "/conf/a.xml", and stripping gives
                // "conf/a.xml".
                filename = filename.startsWith("/") ? filename.substring(1) : filename;
                try
                {
                    zipFile.extractFile(filepath, destPath, filename);
                }
                catch (Exception e)
                {
                    // Each failing entry is retried with a new GBK-configured instance, and a
                    // second failure ends the whole extraction.
                    net.lingala.zip4j.ZipFile zipFile_tmp = new net.lingala.zip4j.ZipFile(zipPath);
                    zipFile_tmp.setCharset(Charset.forName("GBK"));
                    zipFile_tmp.extractFile(filepath, destPath, filename);
                }
            }
        }
    }

    public static void extractFile(net.lingala.zip4j.ZipFile zipFile, String fromDir, String destPath, String ratainFromDir) throws Exception
    {
        extractFile(zipFile.getFile().getAbsolutePath(), fromDir, destPath, ratainFromDir);

    }

    /**
     * Any existing target is deleted so zip4j writes a fresh archive instead of adding to the old
     * one, and missing parent folders are created first.
     */
    public static void zipFolder(String source,String target) throws Exception {
        File targetFile = new File(target);
        if(targetFile.exists()) {
            targetFile.delete();
        }

        File parentDir = targetFile.getParentFile();
        if(parentDir != null) {
            if(!parentDir.exists()) {
                parentDir.mkdirs();
            }
        }

        try (net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(target)) {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE); // 设置压缩方法
            parameters.setCompressionLevel(CompressionLevel.NORMAL); // 设置压缩级别
            zipFile.addFolder(new File(source), parameters);
        }
    }

    /**
     * This works like zipFolder but adds the single source file with DEFLATE at normal level.
     */
    public static void zipOneFile(String source,String target) throws Exception {
        File targetFile = new File(target);
        if(targetFile.exists()) {
            targetFile.delete();
        }

        File parentDir = targetFile.getParentFile();
        if(parentDir != null) {
            if(!parentDir.exists()) {
                parentDir.mkdirs();
            }
        }

        try (net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(target)) {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE); // 设置压缩方法
            parameters.setCompressionLevel(CompressionLevel.NORMAL); // 设置压缩级别
            zipFile.addFile(new File(source), parameters);
        }
    }

    /**
     * Runs the retained-folder extraction on a fixed local archive. The fromDir is built with
     * File.separator and passes through formatLinuxPath inside the listing.
     */
    public static void main(String[] args)
    {
        String path = "C:\\Users\\Administrator\\Desktop\\llllllllllloooooooogggg\\E9TEST1467943ecologyX2023-03-12-00000013.zip";
        try
        {
            String path_sqlupgrade = "ecology"+ File.separator+"public"+ File.separator+"config"+ File.separator;
            extractFile(path, path_sqlupgrade, "C:\\Users\\Administrator\\Desktop\\llllllllllloooooooogggg\\test\\", "public/");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
