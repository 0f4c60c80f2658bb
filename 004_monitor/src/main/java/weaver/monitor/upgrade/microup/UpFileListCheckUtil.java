/*
 * Compares the jar files listed in each upgrade package's pre_md5.txt with the jars found in each
 * matching server's WEB-INF/lib, and reports jars that the package lists but the server lacks.
 * check runs checkFileList for a task and turns the total missing count into a pass, a logged
 * low-risk skip, or a failure that needs confirmation. checkFileList walks the task's packages and
 * skips those whose code appears in the codes of a task with the upgrade-success status. For each
 * remaining package it maps every unzipped server directory to service names and gathers each
 * server's jar list, either from local disk or over HTTP. Version-differing jars are filtered
 * through JarHandler, and the first package with differences produces a table result plus one
 * saved report per affected server.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.FileMD5VO;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.util.Util;

public class UpFileListCheckUtil {

    private static final Logger logger = Logger.getLogger(UpFileListCheckUtil.class);
    private static UpgradeLogger uplogger =  new UpgradeLogger();

    public static void main(String[] args) {

    }

    /**
     * 组合服务文件列表检查
     */
    public static JSONObject check(String taskId) throws Exception {
        // Rows from checkFileList are wrapped in an array so the failure result can carry them
        // under crossCheckInfo. A null result means no package produced rows, and it falls through
        // to success.
        JSONArray crossCheckInfo = new JSONArray();
        JSONObject checkResult = checkFileList(taskId);
        if (checkResult != null) {
            crossCheckInfo.add(checkResult);
            // getIntValue yields 0 when the key is absent. A failure object from checkFileList,
            // such as the md5 read error, has no countAllFiles and so is returned as it is.
            if (!checkResult.containsKey("countAllFiles")) {
                return checkResult;
            }
            int countAllFiles = checkResult.getIntValue("countAllFiles");
            // Worked values: 40 gives 风险, 85 gives 高风险, 150 gives 超高风险. Only the failure title and
            // the low-risk log use the label.
            String level = countAllFiles <= 70 ? "风险：" : (countAllFiles > 70 && countAllFiles <= 100) ? "高风险：" : "超高风险：";
            if (countAllFiles <= 0) {//通过
                uplogger.info("【文件列表检查】通过!", true);
            } else {
                // At 71 or more the method returns a failure that asks for confirmation. At 70 or
                // fewer the mismatch is only logged and the method still returns success.
                if(countAllFiles>70) {
                    String showTitle = level + "【文件列表检查】不通过，当前环境服务JAR文件和总部备案文件不一致,共计" + countAllFiles + "个!";
                    JSONObject resJson = UpHelper.failed(showTitle);
                    resJson.put("crossCheckInfo", crossCheckInfo);
                    uplogger.info(showTitle + "风险较高，需要强制确认！", true);
                    return resJson;
                }else{
                    uplogger.info(level + "【文件列表检查】不通过，当前环境服务JAR文件和总部备案文件不一致,共计" + countAllFiles + "个，风险较低，此次自动跳过，不再强制确认！", true);
                }
            }
        }
        return UpHelper.successed("文件列表检查校验通过！");
    }

    /**
     * Returns one of four things. It returns null when no package yields rows, and a failure
     * object when a pre_md5.txt cannot be read. It throws when a service name has no server info.
     * Otherwise it returns the table object for the first package with differences.
     */
    public static JSONObject checkFileList(String taskId) throws Exception {
        JSONObject resJson = new JSONObject();
        UpHelper helper = new UpHelper();
        UpServerInfoManager usim = new UpServerInfoManager();
        UpMachineInfoManager machineInfoManager = new UpMachineInfoManager();


        // Each dataIndex matches a key written into every row below (serverName, ip,
        // upgPrivateFile), and the widths add up to 100%.
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名", "serverName", "20%"));
        columns.add(constructColumn("ip", "ip", "10%"));
        columns.add(constructColumn("当前环境缺少必要jar包", "upgPrivateFile", "70%"));

        // Stays empty when the query returns nothing or throws. In that case no package is
        // skipped.
        String pgCodes = "";
        try {
            UpTaskMapper upTaskMapper = new UpTaskMapper();
            List<UpTaskDo> upTaskDoList = upTaskMapper.queryByStatusInEm(Status.UPGRADE_SUCCESS.getKey());
            if (!Util.isEmpty(upTaskDoList)) {
                UpTaskDo uto = upTaskDoList.get(0);
                pgCodes = Util.null2String(uto.getPgCodes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The task id must resolve to a task that has a package list, since both are used
        // directly.
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        List<UpPackageFile> upgList = upTask.getUpgradePackages();//补丁包集合

        // The loop returns at the first package with differences, so the order of upgList after
        // this call decides which package is reported.
        helper.packageComparator(upgList,false);
        for (UpPackageFile upg : upgList) {
            String pgcode = upg.getPgCode();

            //验证PgCodes是否在忽略的列表中
            if (!Util.isBlank(pgCodes) && pgCodes.contains(pgcode)){
                uplogger.info("当前补丁包"+upg.getPgFileName()+"符合免校验条件，不做文件列表校验");
                continue;
            }

            // Packages that were never unzipped under unzipVersionTempPath + "ecology_" + pgcode
            // are skipped without a log entry.
            File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + pgcode + File.separator);
            if(!unzipVersionTemp.exists()){
                continue;
            }


            File[] serverDirNames=unzipVersionTemp.listFiles();
            JSONArray columnData = new JSONArray();
            for (File f : serverDirNames) {
                // Only subdirectories are examined, and each one names a server directory. Plain
                // files at the package root are ignored.
                if (!f.isFile()) {
                    String serverDir = f.getName();//xxx-service等文件名
                    Set<String> serverNames = new HashSet<>();

                    // "public" is matched case-sensitively, while "build" and "weaver-im" match in
                    // any case.
                    if (serverDir.equals("public")) {//跳过public文件夹

                        continue;
                    } else if (serverDir.equalsIgnoreCase("build")) {//build目录对应e10-front服务
                        serverNames.add("e10-front");
                    } else if (serverDir.equalsIgnoreCase("weaver-im")) {//兼容微服务im服务升级包校验
                        serverNames.add("weaver-im");
                    } else {
                        //解析微服务组合服的服务目录从而获取对应的服务名，例如一个ecology-newbase服务目录下有好几个子服务
                        serverNames = helper.findServerNameWithServerDir(serverDir);
                    }
                    // The resolution branches end here; a directory that maps to no service is
                    // logged and skipped, and the rest of the package is still checked.
                    if (Util.isEmpty(serverNames)) {
                        uplogger.info("根据" + serverDir + "解析服务名失败！", true);
                        continue;
                    } else {
                        uplogger.info("根据" + serverDir + "解析服务名成功，服务名为：" + serverNames, true);
                    }

                    // Only the first pre_md5.txt found under the server directory is read.
                    List<String> preMd5Files = UpFileUtil.getAllFilePath(f.getAbsolutePath(), "pre_md5.txt", true, false);
                    if (Util.isEmpty(preMd5Files)) {
                        continue;
                    }
                    String content = "";
                    List<String> md5Jars = new ArrayList<>();
                    try {
                        content = FileUtils.readFileToString(new File(preMd5Files.get(0)), "UTF-8");
                        // The file holds a JSON array of FileMD5VO. Only paths ending in .jar that
                        // contain "WEB-INF/lib" with forward slashes are kept, reduced to the file
                        // name: "a/WEB-INF/lib/x-1.0.jar" becomes "x-1.0.jar".
                        List<FileMD5VO> fileMD5VoList = JSONArray.parseArray(content, FileMD5VO.class);
                        for (FileMD5VO md5 : fileMD5VoList) {
                            if (md5.getFilePath().endsWith(".jar") && md5.getFilePath().contains("WEB-INF/lib")) {
                                md5Jars.add(new File(md5.getFilePath()).getName());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.error("", e);
                        // Only IOException is caught, and it ends the whole check. An exception
                        // from parseArray is not caught here and leaves checkFileList.
                        return UpHelper.failed("读取组合服务md5信息异常！");
                    }



                    for (String serverName : serverNames) {
                        // An unknown service aborts the whole check with an exception. A failure
                        // for one server, by contrast, is caught per server below.
                        List<UpServerInfo> upServerInfos = usim.getServerInfosByServerName(serverName);
                        if (Util.isEmpty(upServerInfos)) {
                            throw new Exception("解析服务失败，无法识别服务：" + serverName);
                        }
                        for (UpServerInfo usi : upServerInfos) {
                            try {
                                // Builds <installPath>/webapps/ROOT/WEB-INF/lib/ as the directory
                                // whose jars are compared.
                                String fromDir = usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
                                List<String> curJars = null;
                                // Servers on the master monitor machine are listed from local
                                // disk. The others are asked through the getFileList call on
                                // e-monitor-robot-upgrade at the machine's IP, which must answer
                                // with status 1 and a JSON string array in data.
                                if(machineInfoManager.inMasterMonitor(usi.getMachineInfo().getId())){
                                    curJars = UpFileUtil.getAllFilePath(fromDir,".jar", true, true);
                                }else{
                                    //从服务上获取文件列表
                                    Map<String, Object> requestParam = new HashMap<>();
                                    requestParam.put("taskId", taskId);
                                    requestParam.put("serverId", usi.getServerId());
                                    requestParam.put("fileType", ".jar");
                                    requestParam.put("fromDir", fromDir);

                                    String resp = HttpClient.doPostSecurity("getFileList", "e-monitor-robot-upgrade",
                                            usi.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
                                    JSONObject obj = JSON.parseObject(resp);
                                    if (obj.getIntValue("status") != 1) {
                                        // On a non-1 status only the message is logged, and
                                        // curJars stays null.
                                        uplogger.info("校验文件列表失败" + obj.get("message"));
                                    } else {
                                        curJars = JSONObject.parseArray(obj.getString("data"),String.class);
                                    }
                                }
                                // Keeps the jars the package lists but the server lacks. With
                                // md5Jars [a.jar, b.jar, c.jar] and curJars [a.jar, c.jar, d.jar]
                                // the result is [b.jar]. Extra jars present only on the server are
                                // never reported.
                                List<String> md5_privateJar = (List<String>) CollectionUtils.subtract(md5Jars, curJars);
                                if (Util.isEmpty(md5_privateJar)) {
                                    continue;
                                }

                                //处理高低版本无法识别的JAR包
                                try {
                                    // Both lists are parsed into maps keyed by jar name. A missing
                                    // jar whose key also appears among the server's jars is
                                    // dropped from the report when the server's first entry for
                                    // that key compares lower than it. For example, a missing
                                    // x-2.0.jar is dropped when the server's first x entry ranks
                                    // below it.
                                    Map<String, List<JarVersionInfo>> md5PrivateJarRss = JarHandler.checkJarWhitLocal(md5_privateJar);//md5中差集发布包jar包解析结果
                                    Map<String, List<JarVersionInfo>> jarParseRss = JarHandler.checkJarWhitLocal(curJars);//现存jar包解析结果

                                    List<String> resList = new ArrayList<>();
                                    for (String jarName : md5PrivateJarRss.keySet()) {
                                        List<JarVersionInfo> md5PrivateJarList = md5PrivateJarRss.get(jarName);
                                        for (JarVersionInfo md5PrivateJar : md5PrivateJarList) {
                                            if (!jarParseRss.containsKey(jarName)) {
                                                continue;
                                            } else {
                                                List<JarVersionInfo> jarVersionList = jarParseRss.get(jarName);
                                                // Only the first parsed entry on the server side is
                                                // compared, even when several jars share the key.
                                                if (jarVersionList.get(0).compareTo(md5PrivateJar) < 0) {
                                                    resList.add(md5PrivateJar.getJarName());
                                                }
                                            }
                                        }
                                    }
                                    if (!Util.isEmpty(resList)) {
                                        uplogger.info("过滤高低版本Jar前，文件列表检查结果(共" + md5_privateJar.size() + "个)：" + String.join(",", md5_privateJar));
                                        md5_privateJar = (List<String>) CollectionUtils.subtract(md5_privateJar, resList);
                                        uplogger.info("过滤高低版本Jar后，文件列表检查结果(共" + md5_privateJar.size() + "个)：" + String.join(",", md5_privateJar));
                                    }
                                } catch (Exception e) {
                                    uplogger.info("文件列表检查，过滤高低版本Jar出现异常，但不影响检测。异常信息：" + e.getMessage(), true);
                                    e.printStackTrace();
                                }

                                // upgPrivateFileCount is the value later summed into
                                // countAllFiles.
                                if (!Util.isEmpty(md5_privateJar)) {
                                    JSONObject record = new JSONObject();
                                    record.put("serverId", usi.getServerId());
                                    record.put("serverName", usi.getServerName());
                                    record.put("ip", usi.getMachineInfo().getIp());
                                    record.put("upgPrivateFile", String.join(",", md5_privateJar));
                                    record.put("upgPrivateFileCount", md5_privateJar.size());
                                    columnData.add(record);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                uplogger.info("对服务" + usi.getMainInfoMsg() + "文件列表检查出现异常：" + e.getMessage(), true);
                            }
                        }
                    }
                }
            }
            // When rows are found, the method returns at the end of this iteration, and later
            // packages are not reached. Otherwise the next package is examined.
            if (columnData.size() > 0) {
                // Example: two rows with 3 and 4 missing jars give a countAllFiles of 7.
                int countAllFiles = 0;
                for (Object j : columnData) {
                    JSONObject jsonObject = (JSONObject) j;
                    countAllFiles += jsonObject.getIntValue("upgPrivateFileCount");
                }
                // The 50/100 thresholds differ from check's 70/100. For example, 60 is labelled
                // 高风险 in this title, while check labels the same 60 as 風险 and skips it.
                String level = countAllFiles <= 50 ? "风险：" : (countAllFiles > 50 && countAllFiles <= 100) ? "高风险：" : "超高风险：";
                resJson.put("mainName", "文件列表校验不通过");
                resJson.put("mainDesc", "当前环境服务JAR文件和总部备案文件不一致");
                resJson.put("showTitle", level + "【文件列表检查】不通过，当前环境服务JAR文件和总部备案文件不一致,共计" + countAllFiles + "个文件！");
                resJson.put("crossCheckInfoDetailColumns", columns);
                resJson.put("crossCheckInfoDetail", columnData);
                resJson.put("id", UpBaseMapper.generateId());
                resJson.put("countAllFiles", countAllFiles);
                //尝试将告警插入到数据库
                UpgradeReportMapper upgradeReportMapper = new UpgradeReportMapper();
                for (Object j : columnData) {
                    JSONObject jsonObject = (JSONObject) j;
                    String serverId = jsonObject.getString("serverId");
                    String serverName = jsonObject.getString("serverName");
                    String upgPrivateFile = jsonObject.getString("upgPrivateFile");
                    List<String> upgPrivateFileList = Arrays.asList(upgPrivateFile.split(","));
                    if (Util.isEmpty(upgPrivateFileList)) {
                        continue;
                    }
                    JSONObject detailJson = new JSONObject();
                    detailJson.put("upgPrivateFile", upgPrivateFileList);
                    String ip = jsonObject.getString("ip");
                    int count = jsonObject.getIntValue("upgPrivateFileCount");

                    UpgradeReport upReport = new UpgradeReport();
                    upReport.setServerId(serverId);
                    upReport.setServerName(serverName);
                    upReport.setTaskId(upTask.getTaskId());
                    upReport.setReportType(UpgradeReport.ReportEnum.FILE_LIST);
                    upReport.setDetail(detailJson.toJSONString());
                    upReport.setIp(ip);
                    StringBuilder sb = new StringBuilder()
                            .append("【文件列表检查】")
                            .append("不通过，共检测到")
                            .append(count)
                            .append("个文件和总部备案文件不一致（总部备案的文件在环境中未找到）！");
                    upReport.setTitle(sb.toString());
                    upgradeReportMapper.saveOrUpgrade2Em(upReport);
                }
                return resJson;
            }
        }
        // Reached when every package was skipped, not unzipped, or free of differences.
        return null;
    }

    /**
     * Builds a column descriptor with title and dataIndex; width is added only when length is not
     * blank.
     */
    private static JSONObject constructColumn(String coloumName, String coloumField, String length) {
        JSONObject json = new JSONObject();
        json.put("title", coloumName);
        json.put("dataIndex", coloumField);
        if (!Util.isBlank(length)) {
            json.put("width", length);
        }
        return json;
    }

}
