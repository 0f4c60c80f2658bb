/*
 * Builds and serves per-service MD5 manifests of installed files, with progress kept in a marker
 * properties file at signPath whose status key is 0 (running), 1 (done) or 2 (failed), along with
 * startTime and message. getScanResult reads the marker and, if it is absent, creates it and
 * starts startScanInstallMergeFiles1 either in the current thread or in a new one. The scan writes
 * installmd5/<service>.json for each server, checks that every merge service produced one, deletes
 * stale files, sets status 1 and moves a version snapshot into the same directory. When the
 * results are read, that snapshot is compared with a freshly exported one to detect a change in
 * service composition, and a dated backup copy of the directory is made.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.ServiceInfoVO;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 本地扫描
 */
public class ScanInstallFilesUtil {

  /**
   * Shared builder for the failed/successed JSON responses returned by getScanResult.
   */
  private static UpHelper helper = new UpHelper();
  /**
   * Directory holding one <service>.json manifest per server, plus the versionJson*.txt snapshot
   * that the read path looks for; the scan writes it and getScanResult reads it.
   */
  private static String installmd5Paht=GCONSTUClient.upgradeCenterPath +"installmd5"+ File.separator;

  /**
   * The marker's existence means a scan was started; getScanResult deletes it whenever results are
   * stale or failed so the next call starts a fresh scan.
   */
  public static final String signPath = GCONSTUClient.upgradeCenterPath + "config"+ File.separator +"mergeServiceMD5Info.properties";
  /**
   * Parses the marker's startTime; a value that does not match this pattern takes the
   * ParseException branch, which deletes the marker.
   */
  private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static Logger logger = LogManager.getLogger(ScanInstallFilesUtil.class);
  public static void main(String[] args) {

  }


  /**
   * With waitResult true, any existing marker is deleted, the scan runs in this thread and the
   * fresh status is then read. With false and no marker, a background scan starts and a "please
   * retry" failure is returned at once. With false and a marker present, the recorded status is
   * reported.
   */
  public static JSONObject getScanResult(boolean waitResult) throws IOException {
    File signFile = new File(signPath);
    //强制更新
    if (waitResult && signFile.exists()) {
      signFile.delete();
    }
    if (!signFile.exists()) {

      // The marker is created before the scan starts, so a second call during a background scan
      // finds it and reports progress instead of starting another scan.
      UpFileUtil.createNewFile(signFile);
      if (waitResult) {
        startScanInstallMergeFilesSync();
        logger.info("开始导出MD5,并等待返回结果");
      } else {

        startScanInstallMergeFilesThread();
        return helper.failed("开始生成安装md5的版本文件，请稍后再次点击按钮获取！");
      }

    }
    // The status is read back from the marker after a synchronous scan, so that path also goes
    // through the checks below.
    String status = Util.null2String(PropUtil.getProperties(signPath, "status"));
    //扫描完毕
    if ("1".equals(status)) {
      File installmd5Dir = new File(installmd5Paht);

      if (installmd5Dir.exists() && installmd5Dir.listFiles().length != 0) {
        //做一份备份
        try {
          // The whole directory is copied into a dated folder under
          // sqlExecuteRootPath/public/installmd5 and old backups are pruned; any failure here
          // escapes as a RuntimeException rather than a failed response.
          UpFileUtil.copyDirectiory(installmd5Paht,GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "installmd5" + File.separator+ Util.date(3));
          deleteInstallMd5BakFiles(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "installmd5");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        File[] filelist = installmd5Dir.listFiles();
        JSONArray array = new JSONArray();

        //------------------------版本微服务形态,强校验,下面部分-----------------------

        boolean checkInstitutionsPassed = false;
        //找到版本json文件
        try {
          // Only the first versionJson*.txt file is compared, because the loop breaks after it. If
          // exporting the current snapshot does not return status 1, checkInstitutionsPassed stays
          // false.
          for (File f : filelist) {
            String fileName = f.getName();
            if (fileName.endsWith(".txt") && fileName.startsWith("versionJson")) {
              VersionInfoComparator vic = new VersionInfoComparator();
              //获取当前版本信息
              JSONObject getVersionJsonRes = new VersionExprotUtil().exprotSysVersionSnapWithCF(null, false);
              if (getVersionJsonRes.getIntValue("status") == 1) {
                List<ServiceInfoVO> curServiceInfoVOList = vic.readServiceInfos(
                  getVersionJsonRes.getString("fullpath")
                );
                //历史存量形态版本信息
                List<ServiceInfoVO> historyServiceInfoVOList = vic.readServiceInfos(
                  f.getAbsolutePath()
                );
                // A status of 0 from checkComposition means the service composition differs from
                // the one at scan time. The marker is deleted so the next click rescans.
                JSONObject compareRes = VersionInfoComparator.checkComposition(historyServiceInfoVOList, curServiceInfoVOList);
                if (compareRes.getIntValue("status") == 0) {
                  logger.error("", compareRes.get("crossCheckInfo").toString());
                  new File(signPath).delete();
                  return helper.failed("检测到环境服务发生了形态变化，历史信息已失效，请重新导出版本文件！");
                } else {
                  logger.info("导出版本前，服务形态变化校验通过");
                  checkInstitutionsPassed = true;
                }
              }
              break;
            }
          }
        } catch (Exception e) {
          logger.error("", e);
          e.printStackTrace();
          new File(signPath).delete();
          return helper.failed("校验环境服务形态变化出现异常：" + e);
        }
        // Reached when no snapshot file exists or the current export failed; the manifests are
        // then treated as expired.
        if (!checkInstitutionsPassed) {
          new File(signPath).delete();
          return helper.failed("历史MD5已失效，请重新点击按钮生成！");
        }



        //------------------------版本形态校验结束-----------------------

        /**
         * 强制跳过导出MD5的微服务
         */
        String singleServerWithoutExportMD5 = ("," + UpSettingEnum.SINGLE_SERVER_WITHOUT_EXPORT_MD5.getPropVal("") + ",").replaceAll("\\s", "");
        // Example: a configured value of "ecode-ide, weaver-im" becomes ",ecode-ide,weaver-im,"
        // after whitespace is stripped, so weaver-im.json is left out of the response.
        for (File f : filelist) {
          JSONObject json = new JSONObject();
          String fAbsolutePath = f.getAbsolutePath();

          String str = "";
          // Only .json manifests are returned; the .txt snapshot and any other files are skipped.
          if (f.getName().endsWith(".json")) {
            try {
              str = FileUtils.readFileToString(f, "UTF-8");
            } catch (IOException e) {
              logger.error("", e);
              return helper.failed("读取组合服务md5信息异常！");
            }
            JSONArray parseArray = JSON.parseArray(str);
            // An empty manifest counts as corrupt: deleteFileWithForce is called on the whole
            // installmd5 directory and the marker is deleted, forcing a full rescan.
            if (parseArray.size() == 0) {
              UpFileUtil.deleteFileWithForce(installmd5Dir.getAbsolutePath(), false);
              new File(signPath).delete();
              return helper.failed("检测到md5内容为空,已自动清理该文件：" + fAbsolutePath);
            }
            // The skip list is wrapped in commas so that only a whole configured name matches the
            // ",name," lookup.
            if (singleServerWithoutExportMD5.toLowerCase().contains("," + f.getName().replace(".json", "").toLowerCase() + ",")) {
              logger.info("强制跳过导出MD5的单体微服务：" + f.getName().replace(".json", ""));
            } else {
              json.put(f.getName(), parseArray);
              array.add(json);
            }
          }
        }
        // Each element of data is a single-key object mapping a manifest file name to its array of
        // {filePath, md5} entries.
        JSONObject resJson = helper.successed("已完成扫描");
        resJson.put("data", array);
        return resJson;
      } else {
        // Status 1 with an empty or missing directory means the results were lost, so the marker
        // is cleared for a rescan.
        signFile.delete();
        return helper.failed("生成合并服务的md5文件失败:请重新点击按钮开始生成！");
      }

    } else if ("0".equals(status)) {
      //未完成状态
      String startTime = Util.null2String(PropUtil.getProperties(signPath, "startTime"));
      try {
        Date start = format.parse(startTime);
        Date now = new Date();
        // passHour uses integer division, so "> 2" needs at least three whole hours. Example:
        // after 2h59m, passHour is 2 and the scan is still reported as in progress.
        long timediffer = now.getTime() - start.getTime();
        long passHour = timediffer / (1000 * 60 * 60);
        //判断生成时间是否超2小时
        if (passHour > 2) {
          //超时后删除标记文件
          new File(signPath).delete();
          return helper.failed("生成时间超时，请重新点击按钮生成！");

        }
        //生成中
        return helper.failed("正在生成中，请稍后再次点击按钮获取！");
      } catch (ParseException e) {
        logger.error("", e);
        //生成失败 删除标记文件
        new File(signPath).delete();
        return helper.failed("生成失败！请重新点击按钮获取！");
      }
    } else if ("2".equals(status)) {
      //生成失败 删除标记文件
      String message = PropUtil.getProperties(signPath, "message");
      new File(signPath).delete();
      return helper.failed("生成失败！失败信息：" + message + "点击按钮重新生成！");
    } else {
      //未定义 删除标记文件
      new File(signPath).delete();
      return helper.failed("生成失败！请重新点击按钮获取！");
    }
  }

  /**
   * 同步
   */
  public static void startScanInstallMergeFilesSync() {
    startScanInstallMergeFiles1();

  }

  /**
   * 异步
   */
  public static void startScanInstallMergeFilesThread() {
    // No handle to the thread is kept; its outcome is visible only through the marker's status and
    // message.
    Thread thread = new Thread(() -> {
        startScanInstallMergeFiles1();
    });
    thread.start();
  }

  /**
   * Writes status 0 and the start time first, so readers see "in progress" while it runs. It then
   * sets status 1 on success or 2 with a message on failure; it never throws.
   */
  public static void startScanInstallMergeFiles1() {

    PropUtil.writeProperties(signPath, "startTime", Util.date(2));
    PropUtil.writeProperties(signPath, "status", "0");
    PropUtil.writeProperties(signPath, "message", "");

    // A value of "1" lets a missing installed sibling .json be restored from an existing manifest.
    // The flag is cleared after a successful scan.
    String autoRepaireInstallMd5 = UpSettingEnum.AUTO_REPAIRE_INSTALL_MD5.getPropVal("0");

    JSONObject json = new JSONObject();
    try {
      if (!new File(installmd5Paht).exists()) {
        new File(installmd5Paht).mkdirs();
      }
      // Every key here must end up with a manifest, or the whole scan fails.
      Map<String, UpMicroServer> map = UpHelper.getAllMergeService();
      List<UpServerInfo> list = new UpServerInfoManager().getE10ServerInfoList();
      Set<String> usefulJsonFile = new HashSet<>();
      for (UpServerInfo upServerInfo : list) {
        String serviceName = upServerInfo.getServerName();

        // A null merge path becomes an empty string and takes the missing-directory branch below.
        String dirPath = Util.null2String(MergeModuleManager.getInstance().getMergePathBySname(serviceName));
        try {
          String md5FilePath = installmd5Paht + serviceName + ".json";
          // The expected name is recorded for every server, even one that ends up without a
          // manifest, so the stale-file cleanup keeps whatever exists under that name.
          usefulJsonFile.add(serviceName + ".json");
          //目录扫描
          if (!new File(dirPath).exists()) {
            String sourceJsonPath = UpFileUtil.formatLinuxPath(new File(dirPath).getParent() + File.separator + upServerInfo.getServerName() + ".json");
            //在目录下面找到json文件,就默认替代上

            File sourceJsonFile = new File(sourceJsonPath);
            // A sibling file of 10 bytes or less is treated as broken and deleted, so the next
            // check falls through to repair or failure.
            if (sourceJsonFile.exists() && sourceJsonFile.length() <= 10) {
              UpFileUtil.deleteFileWithForce(sourceJsonPath, false);
              logger.info("安装目录下发现目标文件，但是长度小于10，可能存在问题，已自动清理。目标文件名：" + sourceJsonPath);
            }
            if (new File(sourceJsonPath).exists()) {
              //如果找不到对应的目录就使用一个json作为md5的对象
              UpFileUtil.copyFile(new File(sourceJsonPath), new File(md5FilePath));
              logger.info("使用路径：" + dirPath + "的替代品：" + sourceJsonPath + "作为MD5");

            } else {
              if (new File(md5FilePath).exists() && autoRepaireInstallMd5.equals("1")) {
                UpFileUtil.copyFile(new File(md5FilePath), new File(sourceJsonPath));
                logger.info("安装目录下没有目标扫描目录，也没有发现md5的json文件，并且开启了自动修复，使用路径：" + md5FilePath + "还原了安装文件：" + sourceJsonPath);
              } else {

                if (map.containsKey(serviceName)) {
                  throw new Exception("Unable to obtain merge server install path! scan merge service[" + serviceName + "]  failed! expected value:" + dirPath);
                } else {
                  //单体微服务
                  if (NacosService.isStandAlone()) {
                    // Built-in names are combined with the configured list and wrapped in commas
                    // so only whole names match.
                    String singleServerWithoutExportMD5 = (",weaver-im,weaver-im-leveldb,weaver-intunifyauth-backserver,ecode-ide,"
                      + "weaver-serverless,weaver-rule-engine,weaver-dw-ai,"
                      + UpSettingEnum.SINGLE_SERVER_WITHOUT_EXPORT_MD5.getPropVal("") + ",").replaceAll("\\s", "");
                    if (!singleServerWithoutExportMD5.toLowerCase().contains("," + serviceName.toLowerCase() + ",")) {
                      throw new Exception("Unable to obtain stand alone  server install path! scan merge service[" + serviceName + "]  failed!  expected value:" + dirPath);
                    } else {
                      logger.info("单体服务，不需要生成md5：" + serviceName);
                    }

                  }

                }
              }
            }

          } else {
            //为合并服务提供md5
            geneMd5Str(dirPath, md5FilePath, true);
          }
        } catch (IOException e) {
          // An IOException stops the whole scan with status 2. Other exceptions, such as
          // geneMd5Str rejecting a short directory, reach the outer handler, which also writes
          // status 2.
          logger.error("", e);
          PropUtil.writeProperties(signPath, "message", "Excepton during  scanning :" + dirPath);
          PropUtil.writeProperties(signPath, "status", "2");
          return;
        }
      }
      //校验必须的合并服务是否都在
      for (String md5FileName : map.keySet()) {
        // This catches merge services absent from the server list, which the loop above would
        // never have scanned.
        if (!new File(installmd5Paht + md5FileName + ".json").exists()) {
          throw new Exception("scan merge service:" + md5FileName + " failed! Expected scan results not obtained:" + installmd5Paht + md5FileName + ".json");
        }
      }
      //生成完毕后，删除没有用的json
      try {
        // Files returned by the listing whose names are not expected service manifests are
        // deleted.
        List<String> jsonFiles = UpFileUtil.getAllFilePath(installmd5Paht, null, false, true);

        jsonFiles.removeAll(usefulJsonFile);
        for (String jsonFileName : jsonFiles) {
          UpFileUtil.deleteFileWithForce(UpFileUtil.formatLinuxPath(installmd5Paht + File.separator + jsonFileName), false);
        }
      } catch (Exception e) {
        e.printStackTrace();
        throw new Exception("Exception during  delete useless json file " + e);
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("", e);
      PropUtil.writeProperties(signPath, "message", "Exception during scanning merge service:" + e);
      PropUtil.writeProperties(signPath, "status", "2");

      return;
    }
    // Status 1 is set before the snapshot is moved in. A snapshot failure is only logged, and
    // getScanResult then finds no versionJson file and reports the MD5 as expired.
    PropUtil.writeProperties(signPath, "message", "Scan complete");
    PropUtil.writeProperties(signPath, "status", "1");
    //如果存在自动修复，就删除标志
    if(autoRepaireInstallMd5.equals("1")){
      // Auto-repair applies to one successful scan only; its key is removed from the upgrade
      // settings.
      PropUtil.remove(GCONSTUClient.upgradeSettingPath,UpSettingEnum.AUTO_REPAIRE_INSTALL_MD5.getKey());
    }
    //拷贝版本json文件
    try {
      JSONObject getVersionJsonRes =  new VersionExprotUtil().exprotSysVersionSnapWithCF(null,false);
      if (getVersionJsonRes.getIntValue("status") == 1) {
        String fullpath = getVersionJsonRes.getString("fullpath");
          //把文件剪切到安装md5目录下
        UpFileUtil.moveFileToDirectory(new File(fullpath), new File(installmd5Paht),true);
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("", e);
    }


  }


  /**
   * Hashes dirPath into md5FilePath without deleting the scanned directory afterwards.
   */
  public static void geneMd5Str(String dirPath, String md5FilePath) throws Exception {
    geneMd5Str(dirPath, md5FilePath, false);
  }

  /**
   * 遍历目录下面的文件，并形成md5，放到md5FilePath目录
   *
   * @param dirPath
   * @param md5FilePath
   * @throws Exception
   */
  public static void geneMd5Str(String dirPath, String md5FilePath, boolean autoDeleteDir) throws Exception {

    // Recursive list of all files under dirPath; directories themselves are not hashed.
    List<File> fileList = FileUtil.loopFiles(dirPath);


    JSONArray jsonArray = new JSONArray();

    Map<String, String> filePathToMd5Map = new LinkedHashMap<>();
    for (File file : fileList) {
      String filePath = file.getAbsolutePath();
      // The path is made relative by cutting off dirPath's length, which assumes absolute paths
      // begin with dirPath. Example: dirPath "/opt/svc" and file "/opt/svc/lib/a.jar" give
      // "/lib/a.jar".
      String relativePath = filePath.substring(dirPath.length());
      //统一修改为Linux的操作系统的文件分隔符
      relativePath = relativePath.replace("\\", "/");
      String md5Str = geneMd5(file);
      filePathToMd5Map.put(relativePath, md5Str);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("filePath", relativePath);
      jsonObject.put("md5", md5Str);

      jsonArray.add(jsonObject);
    }
    // A directory with fewer than 30 files is treated as incomplete; the exception is thrown
    // before anything is written.
    if (jsonArray.size() < 30) {
      throw new Exception("当前目录" + dirPath + "文件不完整，无法生成MD5");
    }

    //先生成到json字符串中
    String pretty = JSONArray.toJSONString(jsonArray, true);
    //先备份原文件
    if (new File(md5FilePath).exists()) {
      // The old manifest is kept as .bak until the new one exists, then the backup is removed.
      UpFileUtil.moveFile(new File(md5FilePath), new File(md5FilePath + ".bak"));
    }
    //生成新的文件

    FileUtils.write(new File(md5FilePath), pretty, "UTF-8");
    if (new File(md5FilePath).exists()) {
      new File(md5FilePath + ".bak").delete();
    }

    //把md5文件复制为扫描目录同级的json文件
    String md5FilePath_t = UpFileUtil.formatLinuxPath(new File(dirPath).getParent() + File.separator + new File(dirPath).getName() + ".json");
    if (!UpFileUtil.formatLinuxPath(md5FilePath).equals(md5FilePath_t)) {
      try {
        UpFileUtil.copyFile(new File(md5FilePath), new File(md5FilePath_t));
        //删除扫描的目录
        if (autoDeleteDir) {
          // The directory is deleted only after the copy succeeds; a failed copy jumps to the
          // catch and the directory is kept.
          UpFileUtil.deleteFileWithForce(dirPath, true);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Returns the lowercase hex MD5 of the file's content; try-with-resources closes the stream even
   * on read errors.
   */
  public static String geneMd5(File file) throws IOException {
    try (FileInputStream inputStream = new FileInputStream(file)) {
      return DigestUtils.md5Hex(inputStream);
    }
  }


  /**
   * Prunes backup folders directly under the given path, keeping every folder whose name parses as
   * one of the 20 newest distinct timestamps. Names that do not parse are never deleted, and
   * nothing is removed while there are 20 or fewer dates.
   */
  private static void deleteInstallMd5BakFiles(String installmd5Paht){
    // 获取所有的目录列表
    List<String> directories = UpFileUtil.getDirsNameUnderDirectory(installmd5Paht, false);

    // 定义日期格式
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    // 提取出所有的日期，去重并排序（逆序，最新的在前）
    Set<String> dateSet = new HashSet<>();
    for (String directory : directories) {
      String dirName = new File(directory).getName();
      try {
        Date date = dateFormat.parse(dirName);
        dateSet.add(dateFormat.format(date));
      } catch (Exception e) {
        // 不符合日期格式的目录跳过
      }
    }

    // 转换为List并逆序排序
    List<String> sortedDates = new ArrayList<>(dateSet);
    // The pattern is fixed-width and zero-padded, so reverse string order equals newest-first time
    // order.
    Collections.sort(sortedDates, Collections.reverseOrder());

    // 如果日期数量超过20个，删除多余的日期对应的目录
    if (sortedDates.size() > 20) {
      // 仅保留最新的20个日期
      sortedDates = sortedDates.subList(0, 20);

      // 删除不在最新的20个日期内的目录
      for (String directory : directories) {
        String dirName = new File(directory).getName();
        try {
          // Parsing and reformatting turns each name into the same form stored in sortedDates, so
          // matching works on equal timestamps.
          Date date = dateFormat.parse(dirName);
          String dateStr = dateFormat.format(date);
          if (!sortedDates.contains(dateStr)) {
            // 删除该目录
            UpFileUtil.deleteFileWithForce(directory, true);
            logger.info("删除 " + directory);
          }
        } catch (Exception e) {
          // 不符合日期格式的目录跳过
        }
      }
    }

  }
}
