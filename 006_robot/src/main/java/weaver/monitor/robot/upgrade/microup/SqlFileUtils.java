/*
 * Deletes every file whose path ends in ".sql" (case-insensitive) from a fixed set of directories
 * under a server install's WEB-INF/classes folder, then removes the folders this leaves empty.
 * cleanupSqlFilesForServer builds the directory list: four fixed names plus one per database-type
 * value. It walks each existing directory to collect matches and hands them to deleteSqlFileFast.
 * deleteSqlFileFast deletes in parallel batches and reports failures as one exception.
 * deleteEmptyFolders then prunes empty directories bottom-up. A failure in one directory is
 * printed and the loop moves on to the next.
 */
package weaver.monitor.robot.upgrade.microup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import weaver.monitor.robot.entity.DBTypeEnum;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

/**
 * sql文件处理工具类
 */
public class SqlFileUtils {

    /**
     * 清理sql文件，即删除所有sql脚本
     * @param upServerInfo
     */
    public void cleanupSqlFilesForServer(UpServerInfo upServerInfo) {

        String webinf_dir = upServerInfo.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/";

        List<String> deleteDirs = new ArrayList<>();
        deleteDirs.add(webinf_dir + "commondb");
        deleteDirs.add(webinf_dir + "languagepack");
        deleteDirs.add(webinf_dir + "sqlupgrade");
        deleteDirs.add(webinf_dir + "data");

        // The values of the database-type map are used directly as folder names, so each type adds
        // one more directory to scan.
        List<String> allDbTypes = DBTypeEnum.getDbTypeEnumMap().values().stream().collect(Collectors.toList());
        for (String dbType : allDbTypes) {
            deleteDirs.add(webinf_dir + dbType);
        }

        for (String deleteDir : deleteDirs) {
            deleteDir = UpFileUtil.formatLinuxPath(deleteDir);
            if (!new File(deleteDir).exists()) {
                continue;
            }

            // Files.walk recurses from the start directory itself, and try-with-resources closes
            // the walk stream even when deletion throws.
            try (Stream<Path> paths = Files.walk(Paths.get(deleteDir))){
                List<String> scannedFiles = paths
                        .filter(path -> path.toString().toLowerCase().endsWith(".sql")) // 过滤出sql文件
                        .map(Path::toString) // 映射为文件路径字符串
                        .collect(Collectors.toList());

                if (!Util.isEmpty(scannedFiles)) {
                    // If this throws, control jumps to the catch below, so the empty-folder pass
                    // is skipped for this directory.
                    deleteSqlFileFast(scannedFiles);
                }

                //删除空目录
                deleteEmptyFolders(deleteDir, true);

            } catch (Exception e) {
                // Catching per directory means one failing directory never stops the remaining
                // ones from being cleaned.
                e.printStackTrace();
            }

        }

    }


    /**
     * 删除sql文件
     *
     * @param sqls sql文件路径
     * @throws IOException IO异常
     */
    private void deleteSqlFileFast(List<String> sqls) throws IOException {
        //删除的时候可能有一些问题，只删除能删除的文件，不能删除的累计完后，做一个汇总，然后抛出一个异常
        List<IOException> exceptions = new ArrayList<>();
        // Batches run one after another, while files inside a batch are deleted in parallel; for
        // example, 2500 paths form the ranges [0,1000), [1000,2000) and [2000,2500).
        int batchSize = 1000;
        for (int i = 0; i < sqls.size(); i += batchSize) {
            int end = Math.min(i + batchSize, sqls.size());
            List<String> batch = sqls.subList(i, end);

            batch.parallelStream().forEach(filePath -> {
                try {
                    Path target = Paths.get(filePath);
                    // deleteIfExists treats an already-missing file as success, so only real I/O
                    // failures are collected.
                    Files.deleteIfExists(target);
                } catch (IOException e) {
                    // The exceptions list is a plain ArrayList shared by parallel workers, so
                    // additions must be synchronized.
                    synchronized (exceptions) {
                        exceptions.add(e);
                    }
                }
            });
        }

        if (!exceptions.isEmpty()) {
            int totalExceptions = exceptions.size();
            // With parallel deletion the insertion order is not fixed, so which five errors are
            // kept can differ between runs.
            List<IOException> subExceptions = exceptions.size() > 5 ? exceptions.subList(0, 5) : exceptions;
            // The message counts every failure while at most five are attached; for example, 8
            // failures give "Failed to delete 8 files" with 5 suppressed causes.
            IOException wrapper = new IOException("Failed to delete " + totalExceptions + " files. Top 5 errors:");
            subExceptions.forEach(wrapper::addSuppressed);
            throw wrapper;
        }
    }

    /**
     * Prunes empty subfolders and the folder itself if it ends up empty. With _self false, a
     * deleted root is recreated with mkdirs, so only its contents are pruned. The cleanup above
     * passes true, which lets the root go too.
     */
    public static void deleteEmptyFolders(String directoryPath, boolean _self) {
        File targetFile = new File(directoryPath);
        deleteEmptyFolders(targetFile);
        if(!targetFile.exists() && !_self){
            targetFile.mkdirs();
        }
    }

    /**
     * Recurses depth-first so children are handled before the parent, letting a parent that held
     * only empty folders be removed in the same pass.
     */
    private static void deleteEmptyFolders(File directory) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }

        // 递归遍历目录
        File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be read, and then there is nothing to
        // recurse into.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteEmptyFolders(file);
                }
            }
        }

        // 检查当前目录是否为空
        if (directory.listFiles() == null || directory.listFiles().length == 0) {
            // 如果目录为空且不是根目录，则删除目录
            if (!directory.equals(directory.getParentFile())) {
                // The boolean result of delete is ignored, so a folder that cannot be removed is
                // left in place silently.
                directory.delete();
            }
        }
    }
}
