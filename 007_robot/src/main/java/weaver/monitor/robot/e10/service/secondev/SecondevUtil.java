/*
 * Static helpers that move or copy files and directory contents on the local file system, build
 * status/msg JSON replies, and hash a file's bytes with MD5. The file helpers name each target
 * after the source file's own name and overwrite existing targets. Most of them create missing
 * target directories. They report I/O failures by returning false rather than throwing. getMd5
 * rethrows instead. The only state they share is the logger singleton.
 */
package weaver.monitor.robot.e10.service.secondev;

import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * @description: 二开服务的工具方法
 */

public class SecondevUtil {
    /**
     * Logger singleton used for progress and failure messages by every file helper except
     * copyFile.
     */
    private static SecondevLogger logger = SecondevLogger.getInstance();

    //移动文件  sourceFilePath -> targetPath    返回是否成功移动
    public static boolean moveFile(String sourceFilePath, String targetPath) {
        // A missing source returns false at once, without logging.
        File sourceFile = new File(sourceFilePath);
        if(sourceFile.exists()){//源文件存在 //目标文件夹不存在则创建 //移动文件
            try{
                Path tarPath = Paths.get(targetPath);
                Path sourcePath = Paths.get(sourceFilePath);
                // createDirectories also builds any missing parent directories of the target.
                if(!new File(targetPath).exists()){
                    Files.createDirectories(tarPath);
                }
                // targetPath is treated as a directory. For example, moving /a/x.log to /b yields
                // /b/x.log and replaces any file already named /b/x.log.
                Files.move(sourcePath, tarPath.resolve(sourcePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }catch (Exception e){
                // Any exception lands here. Both paths are logged on separate lines before
                // returning false.
                logger.info("moveFile>>>>>>>移动文件异常,源文件为"+sourceFilePath);
                logger.info("moveFile>>>>>>>移动文件异常,目标路径为"+targetPath);
                e.printStackTrace();
                return false;
            }
        }else return false;
    }
   

    // 复制文件夹下的内容到目标目录
    public static boolean copyDir(String soureDir, String targetDir) {
        try {
            // Both directories must already exist, or the method falls through to return false
            // without logging. Unlike the other helpers, it never creates the target.
            if(new File(soureDir).exists() && new File(targetDir).exists()){
                Path tarPath = Paths.get(targetDir);
                Path sourcePath = Paths.get(soureDir);
                List<Path> collect;
                // The listing is collected and its stream closed before any copy starts. Only
                // direct entries are copied: Files.copy turns a subdirectory into an empty
                // directory and does not copy its contents.
                try (Stream<Path> entries = Files.list(sourcePath)) {
                    collect = entries.collect(Collectors.toList());
                }
                for (Path path : collect) {
                    // The first failing copy ends the loop and leads to false, and files copied
                    // before it stay in place.
                    Files.copy(path, tarPath.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            }
        } catch (Exception e) {
            logger.info("copyDir>>>>>>>复制目录异常,源目录为"+soureDir);
            logger.info("copyDir>>>>>>>复制目录异常,目标路径为"+targetDir);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将指定文件复制到目标目录
     * @param sourceFile 源文件路径
     * @param targetDir 目标目录路径
     * @return 是否复制成功
     */
    public static boolean copyFileToDirectory(String sourceFile, String targetDir) {
        Path sourcePath = Paths.get(sourceFile);
        Path targetDirPath = Paths.get(targetDir);
        
        // 检查源文件是否存在且是普通文件（非文件夹）
        if (!Files.exists(sourcePath) || !Files.isRegularFile(sourcePath)) {
            logger.info("源文件不存在或不是普通文件: " + sourceFile);
            return false;
        }

        // createDirectories succeeds when the directory already exists, so no separate existence
        // check is needed. It fails if targetDir is a regular file.
        try {
            // 确保目标目录存在
            Files.createDirectories(targetDirPath);
            
            // 构建目标文件路径（保持原文件名）
            Path targetFilePath = targetDirPath.resolve(sourcePath.getFileName());
            
            // 复制文件
            Files.copy(sourcePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("文件复制成功: " + sourcePath.getFileName() + " -> " + targetDir);
            return true;
        } catch (IOException e) {
            logger.info("文件复制失败" + sourceFile);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将目录下的所有普通文件复制到目标目录
     * @param sourceDir 源目录路径
     * @param targetDir 目标目录路径
     * @return 是否复制成功（至少有一个文件复制成功即为true）
     */
    public static boolean copyFilesFromDirectory(String sourceDir, String targetDir) {
        // Only regular files directly inside sourceDir are copied, because subdirectories are
        // filtered out below.
        Path sourcePath = Paths.get(sourceDir);
        Path targetPath = Paths.get(targetDir);

        // 检查源目录是否存在
        if (!Files.exists(sourcePath) || !Files.isDirectory(sourcePath)) {
            logger.info("源目录不存在或不是目录: " + sourceDir);
            return false;
        }

        try {
            // 确保目标目录存在
            Files.createDirectories(targetPath);
            
            // 获取所有普通文件
            List<Path> files;
            try (Stream<Path> entries = Files.list(sourcePath)) {
                files = entries
                    .filter(path -> Files.isRegularFile(path))
                    .collect(Collectors.toList());
            }

            // An empty source directory counts as success. A non-empty one where every copy fails
            // returns false.
            if (files.isEmpty()) {
                logger.info("源目录下没有文件可复制: " + sourceDir);
                return true; // 空目录不影响整体结果
            }

            // Failures are caught per file, so one bad file does not stop the rest. For example, 3
            // files with 1 failure log 2/3 and return true.
            int successCount = 0;
            for (Path sourceFile : files) {
                try {
                    Path targetFile = targetPath.resolve(sourceFile.getFileName());
                    Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    successCount++;
                    logger.info("复制文件: " + sourceFile.getFileName());
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.info("复制文件失败: " + sourceFile.getFileName() + " - " + e.getMessage());
                }
            }

            logger.info("文件复制完成: " + successCount + "/" + files.size() + " 个文件成功复制");
            return successCount > 0;

        } catch (IOException e) {
            // Reached when the target directory cannot be created or the source cannot be listed.
            logger.info("复制目录失败" + sourceDir + " " + targetDir);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将指定文件移动到目标目录
     * @param sourceFile 源文件路径
     * @param targetDir 目标目录路径
     * @return 是否移动成功
     */
    public static boolean moveFileToDirectory(String sourceFile, String targetDir) {
        // Follows the same flow as copyFileToDirectory but moves the file, and it logs a missing
        // path and a non-regular path separately.
        Path sourcePath = Paths.get(sourceFile);
        Path targetDirPath = Paths.get(targetDir);

        // 检查源文件是否存在
        if (!Files.exists(sourcePath)) {
            logger.info("源文件不存在: " + sourceFile);
            return false;
        }

        // 检查源路径是否是文件（不是目录）
        if (!Files.isRegularFile(sourcePath)) {
            logger.info("源路径不是文件: " + sourceFile);
            return false;
        }

        // On success the source path no longer exists, and any same-named file in targetDir has
        // been overwritten.
        try {
            // 确保目标目录存在
            Files.createDirectories(targetDirPath);
            
            // 构建目标文件路径（保持原文件名）
            Path targetFilePath = targetDirPath.resolve(sourcePath.getFileName());
            
            // 移动文件
            Files.move(sourcePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("文件移动成功: " + sourcePath.getFileName() + " -> " + targetDir);
            return true;

        } catch (IOException e) {
            logger.info("源文件: " + sourceFile);
            e.printStackTrace();
            return false;
        }
    }   

    // 复制文件，目标路径不存在时先创建
public static boolean copyFile(String sourcePath, String destinationPath) {
        // destinationPath goes to Files.copy as given and is not resolved against the source file
        // name. Failures only print a stack trace and never reach the logger.
        try {
            Path source = Paths.get(sourcePath);
            Path destination = Paths.get(destinationPath);
            // 目标目录不存在则创建
            if(!new File(destinationPath).exists()){
                  Files.createDirectories(destination);
            }
            // 拷贝文件到目标路径 覆盖之前的文件
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    
    /**
     * Builds {status:false, msg} with no data key.
     */
    public static JSONObject fail(String msg){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status",false);
        jsonObject.put("msg",msg);
        return jsonObject;
    }

    /**
     * msg is always "success", and data is stored as passed, null included.
     */
    public static JSONObject success(Object data){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status",true);
        jsonObject.put("msg","success");
        jsonObject.put("data",data);
        return jsonObject;
    }

    // 获取文件的md5
    public static String getMd5(File file) {
        // The whole file is read into memory before hashing, so memory use grows with file size.
        byte[] content = null;
        try {
            // The hash covers the raw bytes. Read failures become unchecked exceptions.
            content = IoUtil.readBytes(Files.newInputStream(file.toPath()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Returns the digest as a 32-character lowercase hex string.
        return DigestUtil.md5Hex(content);
    }
}
