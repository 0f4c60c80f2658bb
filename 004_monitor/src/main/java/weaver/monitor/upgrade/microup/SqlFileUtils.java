/*
 * Removes .sql files from fixed resource folders of a service's deployed web application, then
 * prunes the folders left empty. cleanupSqlFilesForServer builds the folder list, including one
 * folder per database type name. For each folder it collects the .sql paths, passes them to
 * deleteSqlFileFast, and then calls deleteEmptyFolders on that folder.
 */
package weaver.monitor.upgrade.microup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.util.Util;

public class SqlFileUtils {
    /**
     * 删除sql文件
     */
    public void cleanupSqlFilesForServer(UpServerInfo upServerInfo) {
        String webinf_dir = upServerInfo.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/";
        List<String> deleteDirs = new ArrayList<>();
        deleteDirs.add(webinf_dir + "commondb");
        deleteDirs.add(webinf_dir + "languagepack");
        deleteDirs.add(webinf_dir + "sqlupgrade");
        deleteDirs.add(webinf_dir + "data");
        // Adds one folder for each value in the database type map, so the SQL folder of every
        // listed type is also cleaned.
        List<String> allDbTypes = (List) DBTypeEnum.getDbTypeEnumMap().values().stream().collect(Collectors.toList());
        for (String dbType : allDbTypes) {
            deleteDirs.add(webinf_dir + dbType);
        }


        for (String deleteDir : deleteDirs) {
            // Missing folders are skipped. An error in one folder is printed and the loop moves on
            // to the next folder.
            if (!new File(deleteDir).exists()) continue;
            try (Stream<Path> paths = Files.walk(Paths.get(deleteDir))) {
                // 获取所有.sql文件
                List<String> scannedFiles = paths
                        .filter(path -> path.toString().toLowerCase().endsWith(".sql"))
                        .map(Path::toString)
                        .collect(Collectors.toList());

                if (!Util.isEmpty(scannedFiles)) {
                    deleteSqlFileFast(scannedFiles);
                }
                // Passing true lets the folder itself be removed when nothing remains in it.
                deleteEmptyFolders(deleteDir, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes in batches of 1000 paths, running each batch in parallel; 2500 paths run as 0–999,
     * 1000–1999 and 2000–2499. Failures are gathered under a lock and, once all batches finish,
     * thrown as one IOException that counts them all and attaches at most five as suppressed.
     */
    private void deleteSqlFileFast(List<String> sqls) throws IOException {
        List<IOException> exceptions = new ArrayList<>();
        int batchSize = 1000;
        for (int i = 0; i < sqls.size(); i += batchSize) {
            int end = Math.min(i + batchSize, sqls.size());
            List<String> batch = sqls.subList(i, end);
            // 并行处理当前batch
            batch.parallelStream().forEach(filePath -> {
                try {
                    Path target = Paths.get(filePath);
                    Files.deleteIfExists(target);
                } catch (IOException e) {
                    synchronized (exceptions) {
                        exceptions.add(e);
                    }
                }
            });
        }

        if (!exceptions.isEmpty()) {
            int totalExceptions = exceptions.size();
            List<IOException> subExceptions = exceptions.size() > 5 ?
                    exceptions.subList(0, 5) :
                    exceptions;
            IOException wrapper = new IOException(
                    "Failed to delete " + totalExceptions + " files. Top 5 errors:");
            subExceptions.forEach(wrapper::addSuppressed);
            throw wrapper;
        }
    }


    /**
     * 递归删除空文件夹
     */
    public static void deleteEmptyFolders(String directoryPath, boolean _self) {
        File targetFile = new File(directoryPath);
        deleteEmptyFolders(targetFile);
        if (!targetFile.exists() && !_self) {
            targetFile.mkdirs();
        }
    }

    /**
     * Works post-order: subfolders are pruned first, so a parent emptied by that recursion is
     * deleted in the same pass. A folder that still holds files is left in place.
     */
    private static void deleteEmptyFolders(File directory) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteEmptyFolders(file);
                }
            }
        }
        // 如果文件夹为空，则删除它
        if (directory.listFiles() == null || directory.listFiles().length == 0) {
            if (!directory.equals(directory.getParentFile())) {
                directory.delete();
            }
        }
    }
}
