/*
 * Unzips one server's upgrade package for a task into that server's temporary unzip directory,
 * after first moving aside any folder left by an earlier unzip; cleanUnzipTempDir only builds a
 * path and returns false.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.util.CloudUnzipUtil;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;

public class CloudUnzipService {

  /**
   * Both are set once by the constructor: serverName names the package file "<serverName>.zip" and
   * the unzipped folder, while serverId selects the temp directory through
   * CloudConstant.getUnzipTempPath.
   */
  private String serverName = "";
  private String serverId = "";

  public CloudUnzipService(String serverId, String serverName) {
    this.serverName = serverName;
    this.serverId = serverId;
  }

  /**
   * 解压zip文件；解压前将上次解压的文件夹重命名
   *
   * @param taskId 任务号
   * @return true成功，否则失败，或者中断升级
   */
  public boolean unzipFileToTemp(String taskId) {
    try {
      String unzipTempPath = CloudConstant.getUnzipTempPath(serverId);
      //[解压根目录]/[taskId]/ecology/[serverName].zip
      String zipFileAbsPath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId + File.separator + "ecology" + File.separator + this.serverName + ".zip";
      File file = new File(zipFileAbsPath);
      // A missing package returns false before the temp directory is touched.
      if(!file.exists()) {
          CloudUpgradeLogger.info("传入的需要解压的文件路径异常:" + zipFileAbsPath);
          return false;
      }
      CloudUpgradeLogger.info("--开始解压文件，源文件目录：" + zipFileAbsPath+"//需要解压到："+unzipTempPath);
      /**
       * 上次解压的文件夹重命名，再次解压
       */
      String lastUnzipDir = unzipTempPath + this.serverName;
      File lastUnzipFile = new File(lastUnzipDir);
      if (lastUnzipFile.exists() && lastUnzipFile.isDirectory()) {
        CloudUpgradeLogger.info("--上次解压的文件夹存在，则重命名");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The old folder keeps its path with a 14-digit yyyyMMddHHmmss stamp appended, so earlier
        // unzips survive under distinct names as long as runs are at least a second apart.
        String targetDir = lastUnzipDir + sdf.format(new Date());
        File targetFile = new File(targetDir);
        lastUnzipFile.renameTo(targetFile);
        // renameTo reports failure only through its return value. This check logs it and
        // stops the step before anything is unzipped into the existing folder.
        if(new File(lastUnzipDir).exists()){
            CloudUpgradeLogger.info("--严重问题重命名上次解压的文件失败--");
            return false;
        }
      }
        //解压
       CloudUnzipUtil.unzipCloudPackage(zipFileAbsPath, unzipTempPath, this.serverName);
      // Only an unzip call that returns without throwing counts as success.
      return true;
    } catch (Exception e) {
      //异常时，任务为中断，可以重试
      CloudUpgradeLogger.info("解压文件到临时目录失败:" + e.getMessage());
      return false;
    }
  }

  /**
   * 清理解压目录，目前未做任何处理，始终返回false
   * @return
   */
  public boolean cleanUnzipTempDir() throws Exception{
      String cleanDir = CloudConstant.getUnzipTempPath(serverId) + File.separator + serverName;
        return false;
  }
}
