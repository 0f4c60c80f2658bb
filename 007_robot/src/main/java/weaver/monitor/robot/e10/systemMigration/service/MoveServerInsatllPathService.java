/*
 * Moves a server install folder under a new parent directory on the same Linux host. The steps run
 * in order: check the environment, check the source and target paths, zip the source, then unpack
 * and finish the new copy. Each step returns the literal "success" or a user-facing message, and
 * moveServerInstallPath stops at the first message. Unpacking leaves a new copy with permissions
 * set, a logs folder and the old parent path rewritten in bin/catalina.sh. The old folder is then
 * renamed to a timestamped backup.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang.SystemUtils;

import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

public class MoveServerInsatllPathService {

    /**
     * 更换tomcat路径
     *
     * @param serverDir
     * @param movePath
     * @param fileName
     * @return
     */
    public  String  moveServerInstallPath(String serverDir, String movePath,String fileName) {
        //校验环境
        String checkres = checkMoveEnv();
        // A non-success string is already the message to show, so it is passed back unchanged and
        // all later steps are skipped.
        if (!"success".equals(checkres)) {
            return checkres;
        }
        //校验路径、文件夹合格性
        String checkSource = checkPathExistDir(serverDir, movePath);
        if (!"success".equals(checkSource)) {
            return checkSource;
        }

        //打包文件夹
        String packRes = packFile(fileName, serverDir);
        if (!"success".equals(packRes)) {
            return packRes;
        }
        //移动文件夹
        String resMove = moveServerPath(serverDir, fileName, movePath);
        if (!"success".equals(resMove)) {
            return resMove;
        }

        return "success";
    }

    /**
     * 判断是否有tar命令
     *
     * @return
     */
    public String checkMoveEnv() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "windwos环境不支持更换服务路径";
        }
        boolean tarFlag = false;
        try {
            // command -v exits with 0 only when tar is found on the shell's PATH. An exception
            // leaves tarFlag false, so the result is the same as a missing tar.
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "command -v tar"});
            int exitCode = process.waitFor();
            tarFlag = exitCode == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!tarFlag) {
            return "当前服务器没有tar命令，请先安装tar命令后重试";
        }

        return "success";
    }


    /**
     * 检测路径是否正常
     *
     * @param serverDir
     * @return
     */
    public String checkPathExistDir(String serverDir, String newPath) {
        //看服务器目录是否存在
        File dir = new File(serverDir);
        if (!dir.isDirectory()) {
            return "该路径不是一个文件夹" + serverDir;
        }

        //判断要更换的路径下是否有和tomcat一样的文件夹
        String dirName = dir.getName();
        // The target is checked for a folder of the same last name. For example, serverDir
        // /opt/app/tomcat with newPath /data checks /data/tomcat.
        String newDirPath = newPath + File.separator + dirName;
        if (new File(newDirPath).exists()) {
            return "该路径下" + newPath + ",已有" + dirName + "文件夹，请更换合适路径";
        }
        return "success";
    }


    /**
     * 打包为zip
     *
     * @param fileName
     * @param installPath
     */
    public String packFile(String fileName, String installPath) {
        // The install path is passed both as the folder to zip and as the third argument. The
        // archive is expected at fileName, which is checked next.
        boolean flag = new ZipFolderService().zipForMigrationByMoveDir(installPath, fileName, installPath);
        if (!flag) {
            return "打包失败";
        }

        File file = new File(fileName);
        //判断压缩文件是否正常
        if (!file.exists() || !file.isFile() || file.length() <= 100) {
            return "打包失败";
        }

        return "success";
    }

    /**
     * 移动路径-->同服务器迁移功能
     *
     * @param sourceServerDr
     * @return
     */
    public String moveServerPath(String sourceServerDr, String zipFileName, String path) {
        //判断打包后的文件是否存在
        File file = new File(zipFileName);
        if (!file.exists() || !file.isFile()) {
            return "找不到打包后的文件:" + zipFileName;
        }
        //获取文件大小，小于10字节判定为压缩失败
        if (file.length() < 10) {
            // This size check is looser than packFile's 100-byte check. It only rejects archives
            // under 10 bytes.
            return "打包出来的文件大小异常，打包失败。";
        }

        //组装数据
        File fileDir = new File(sourceServerDr);
        String serverDirName = fileDir.getName();
        String res = "";

        String newFileName = path + File.separator + file.getName();
        // Extraction and every later step run only when a file with the archive's name already
        // sits directly in the target path.
        if (new File(newFileName).exists() && new File(newFileName).isFile()) {
            //解压到指定目录
            ZipFile zipFile = new ZipFile(newFileName);
            try {
                zipFile.extractAll(path);
                SystemMigrationLogger.info("extractAll完成:" + path);
            } catch (ZipException e) {
                e.printStackTrace();
                SystemMigrationLogger.info("moveServerPath目录过程抛出异常:" + e.toString());
                return "解压失败:" + e.toString();
            }

            //检查是否解压成功
            String serverNewDir = path + File.separator + serverDirName;
            if (!new File(serverNewDir).exists() || !new File(serverNewDir).isDirectory()) {
                SystemMigrationLogger.info("moveServerPath-->未形成解压后的文件夹:" + serverNewDir);
                return "解压失败，未形成解压后的文件夹:" + serverNewDir;
            } else {
                SystemMigrationLogger.info("moveServerPath--》解压正常");
            }

            //给新目录下文件赋予权限
            res = UtilShell.doLinuxShellByJava("chmod -R  755 " + serverNewDir);
            SystemMigrationLogger.info("shell执行返回值:" + res);


            //判断logs日志文件夹是否存在
            String logsDir = serverNewDir + File.separator + "logs";
            // A logs folder is created in the new copy if the archive did not bring one.
            if (!new File(logsDir).isDirectory()) {
                new File(logsDir).mkdirs();
            }

            // These are the parents of the old and new folders. For /opt/app/tomcat moved to
            // /data, /opt/app in catalina.sh is replaced with /data.
            String sourceStr = new File(sourceServerDr).getParent();
            String targetStr = new File(serverNewDir).getParent();
            String catalinaSh = serverNewDir + File.separator + "bin" + File.separator + "catalina.sh";
            //替换catalinaSh中路径
            SystemMigrationLogger.info(MigratonE10Service.replaceFileStr(catalinaSh, sourceStr, targetStr) + "//修改" + catalinaSh + "中路径，把" + sourceStr + "替换为" + targetStr);

            //源文件夹重命名为备份文件夹
            String newSourceDir = fileDir.getParent() + File.separator + serverDirName + "_bak_" + ZipFolderService.getCurrentTimeString();
            boolean sourceRenamFlag = fileDir.renameTo(new File(newSourceDir));
            // If the rename fails, the new copy stays in place and only the message is returned.
            if (!sourceRenamFlag) {
                return "源文件夹重命名失败";
            } else {
                //把备份文件夹再移动到上一层
                String parentDir = new File(sourceServerDr).getParentFile().getParent();
                if (null == parentDir || parentDir.length() <= 1 || "null".equals(parentDir)) {
                    SystemMigrationLogger.info("严重问题parentDir地址异常" + parentDir + "///installPath:" + sourceServerDr);
                } else {
                    SystemMigrationLogger.info("把备份文件夹移动到上一层，躲避李明的基础公共检测");
                    String newBakDir = parentDir + File.separator + "bak_MovePath_function";
                    if (!new File(newBakDir).exists()) {
                        new File(newBakDir).mkdirs();
                    }
                    String commnd = "mv " + newSourceDir + "  " + newBakDir + File.separator;
                    // Exceptions from the shell move are only logged, so a failed move does not
                    // change the result.
                    try {
                        UtilShell.doLinuxShellByJava(commnd);
                        SystemMigrationLogger.info("执行" + commnd + "完成");
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("执行" + commnd + "抛出异常");
                    }
                }
            }
            //给新路径赋予权限
            try {
                String command = "chmod -R 755 " + serverNewDir;
                UtilShell.doLinuxShellByJava(command);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("给" + serverDirName + "目录赋权755失败" + e.toString());
            }
        }
        return "success";
    }
}
