/*
 * Lists and extracts the entries of a zip archive by directory. The two listing methods read entry
 * names with java.util.zip using GBK. If that fails, they fall back to Ant's zip reader with
 * UTF-8, then normalise each name with UpFileUtil.formatLinuxPath and filter by a directory
 * prefix. The extraction methods use zip4j, trying UTF-8 first and reopening the archive with GBK
 * for an entry that fails. extractFile gets its candidate entries from getFilesNameUnderDirectory
 * before renaming them relative to a retained directory.
 */
package weaver.monitor.robot.util;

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

public class Zip4jUtil {
    /**
     * Returns directory entries one level below fromDir, as full normalised paths or, with
     * justName, as their last name segment.
     */
    public static Set<String> getDirsNameUnderDirectory(String zipPath, String fromDir, boolean justName) throws Exception{
        Set<String> targetEntries = new HashSet<>();

        if(!new File(zipPath).exists()){
            throw new Exception("路径文件找不到："+zipPath);
        }

        String fromDirPath = UpFileUtil.formatLinuxPath(fromDir);
        Enumeration entries;
        try (ZipFile zipFile = new ZipFile(zipPath, Charset.forName("GBK"))) {
            // Collections.list copies every entry before try-with-resources closes the ZipFile, so
            // the enumeration stays usable afterwards.
            entries = Collections.enumeration(Collections.list(zipFile.entries()));
        }catch (Exception e){
            // Reached if opening or listing with GBK throws; if this UTF-8 attempt also fails, its
            // exception leaves the method.
            try (org.apache.tools.zip.ZipFile zipFile = new org.apache.tools.zip.ZipFile(new File(zipPath), "UTF-8")) {
                entries = Collections.enumeration(Collections.list(zipFile.getEntries()));
            }
            e.printStackTrace();
        }

        while (entries.hasMoreElements()){
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryPath = UpFileUtil.formatLinuxPath(entry.getName());
            if(!entry.isDirectory())continue;

            // With fromDir empty, a normalised name containing no slash counts as top-level and is
            // added as its full path, even when justName is set.
            if("".equals(fromDir) && !entryPath.contains("/")){
                targetEntries.add(entryPath);
            }

            if(entryPath.startsWith(fromDirPath + "/") ){
                // Only direct children pass: for fromDirPath "a", the name "a/b" is kept, while
                // "a/b/c" still contains a slash after the prefix is removed and is skipped.
                if(!entryPath.replace(fromDirPath + "/", "").contains("/")){
                    if(justName){
                        // File.getName keeps only the last segment, so "a/b/" yields "b".
                        targetEntries.add(new File(entry.getName()).getName());
                    }else{
                        targetEntries.add(entryPath);
                    }
                }

            }



        }

        return targetEntries;
    }

    /**
     * Returns file entries below fromDir, at any depth when containChild is true, otherwise only
     * those directly inside it.
     */
    public static Set<String> getFilesNameUnderDirectory(String zipPath, String fromDir, boolean containChild) throws Exception{
        Set<String> targetEntries = new HashSet<>();

        if(!new File(zipPath).exists()){
            throw new Exception("路径文件找不到："+zipPath);
        }

        String fromDirPath = UpFileUtil.formatLinuxPath(fromDir);

        Enumeration entries;
        try (ZipFile zipFile = new ZipFile(zipPath, Charset.forName("GBK"))) {
            entries = Collections.enumeration(Collections.list(zipFile.entries()));
        }catch (Exception e){
            try (org.apache.tools.zip.ZipFile zipFile = new org.apache.tools.zip.ZipFile(new File(zipPath), "UTF-8")) {
                entries = Collections.enumeration(Collections.list(zipFile.getEntries()));
            }
            e.printStackTrace();
        }


        while (entries.hasMoreElements()){
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryPath = UpFileUtil.formatLinuxPath(entry.getName());
            if(entry.isDirectory())continue;
            if(!entryPath.startsWith(fromDirPath + "/") ) continue;

            if(containChild) {
                targetEntries.add(entryPath);
            }else{
                // replace strips every occurrence of the prefix; for fromDirPath "a", "a/b.txt"
                // becomes "b.txt" and is kept, while "a/c/b.txt" becomes "c/b.txt" and is dropped.
                if(!entryPath.replace(fromDirPath + "/", "").contains("/")){
                    targetEntries.add(entryPath);
                }
            }

        }

        return targetEntries;
    }

    /**
     * Delegates by absolute path, so the given ZipFile's charset setting is not carried over.
     */
    public static void extractFiles(net.lingala.zip4j.ZipFile zipFile, List<String> files, String destPath) throws Exception{
        extractFiles(zipFile.getFile().getAbsolutePath(), files, destPath);

    }

    /**
     * Each entry is written to destPath under its own normalised name, so its folder structure
     * inside the zip is rebuilt below destPath.
     */
    public static void extractFiles(String zipPath, List<String> files, String destPath) throws Exception{
        net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipPath);
        zipFile.setCharset(Charset.forName("UTF-8"));
        for(String s:files){
            String filepath = UpFileUtil.formatLinuxPath(s);
            try {
                zipFile.extractFile(filepath, destPath, filepath);
            }catch (Exception e){
                // One retry on a fresh handle using GBK; if that also throws, the remaining files
                // are not extracted.
                net.lingala.zip4j.ZipFile zipFile_tmp = new net.lingala.zip4j.ZipFile(zipPath);
                zipFile_tmp.setCharset(Charset.forName("GBK"));
                zipFile_tmp.extractFile(filepath, destPath, filepath);
            }
            System.out.println(filepath);
        }
    }

    /**
     * 解压指定路径下的内容
     * fromDir 执行路径
     * ratainFromDir 保留路径
     *
     * @param zipPath
     * @param fromDir
     * @param destPath
     * @param ratainFromDir
     */
    public static void extractFile(String zipPath, String fromDir, String destPath,  String ratainFromDir) throws Exception{
        net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipPath);
        zipFile.setCharset(Charset.forName("UTF-8"));

        // The leading slash makes indexOf match the retained directory only where a slash precedes
        // it.
        ratainFromDir = UpFileUtil.formatLinuxPath("/" + ratainFromDir);
        // Takes the last segment, e.g. "/ecology/public" gives "public"; when the only slash is at
        // index 0, lastIndexOf is 0 and the whole string, slash included, is kept.
        String ratinFromDirName = ratainFromDir.lastIndexOf("/") > 0 ? ratainFromDir.substring(ratainFromDir.lastIndexOf("/") + 1) : ratainFromDir;

        // Every file at any depth below fromDir is a candidate; nothing outside fromDir is
        // extracted.
        Set<String> set = getFilesNameUnderDirectory(zipFile.getFile().getAbsolutePath(),fromDir,true);
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String filepath = UpFileUtil.formatLinuxPath(iterator.next());
            // A path that begins with the retained directory, with no slash before it, does not
            // contain ratainFromDir + "/" and is skipped.
            if(filepath.indexOf(ratainFromDir + "/") >= 0){
                // e.g. "ecology/public/config/a.xml" with ratainFromDir "/public" gives "public" +
                // "/config/a.xml", so the file lands at destPath/public/config/a.xml.
                String filename = ratinFromDirName + filepath.substring(filepath.indexOf(ratainFromDir + "/") + ratainFromDir.length());
                // A leading slash appears when ratinFromDirName kept its slash; it is dropped so
                // the name stays relative to destPath.
                filename = filename.startsWith("/") ? filename.substring(1) : filename;

                try {
                    zipFile.extractFile(filepath, destPath, filename);
                }catch (Exception e){
                    net.lingala.zip4j.ZipFile zipFile_tmp = new net.lingala.zip4j.ZipFile(zipPath);
                    zipFile_tmp.setCharset(Charset.forName("GBK"));
                    zipFile_tmp.extractFile(filepath, destPath, filename);
                }
            }
        }
    }

    /**
     * Delegates by absolute path; the archive is reopened with its own charset handling.
     */
    public static void extractFile(net.lingala.zip4j.ZipFile zipFile,  String fromDir, String destPath,  String ratainFromDir) throws Exception{
        extractFile(zipFile.getFile().getAbsolutePath(),fromDir,destPath,ratainFromDir);

    }


    /**
     * Manual run that extracts the files below ecology/public/config from a local archive,
     * renaming them relative to the public directory.
     */
    public static void main(String[] args) {
        String path = "C:\\Users\\Administrator\\Desktop\\llllllllllloooooooogggg\\E9TEST1467943ecologyX2023-03-12-00000013.zip";
        try {
            String path_sqlupgrade = "ecology" + File.separator + "public" + File.separator + "config" + File.separator;
            extractFile(path, path_sqlupgrade, "C:\\Users\\Administrator\\Desktop\\llllllllllloooooooogggg\\test\\", "public/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
