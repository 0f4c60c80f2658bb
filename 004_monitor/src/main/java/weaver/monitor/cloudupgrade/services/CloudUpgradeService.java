package weaver.monitor.cloudupgrade.services;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpPackage;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudHuaWeiYunMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudServiceProcessMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExceptionMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.SqlFileMatch;
import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Upgrade progress is kept in static fields, so every instance and request sees and changes the
 * same flow.
 */
public class CloudUpgradeService {

    private static volatile boolean downloadFlag = true;

    private static String pollingUUID = "";
    private static CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    private static CloudHuaWeiYunMapper huaWeiYunMapper = new CloudHuaWeiYunMapper();
    private AcquireApiHandle acquireApiHandle = new AcquireApiHandle();
    private CloudServiceProcessMapper serviceProcessMapper = new CloudServiceProcessMapper();
    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();

    /**
     * 是否结束整个升级流程
     */
    public static volatile boolean finshedUpgradeFlag = true;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    public static Set<String> chooseServiceSet;

    /**
     * The environment counts as cloud only if cloudFlag.properties exists. Any exception is
     * treated as not cloud.
     */
    public boolean checkEnvironmentCloud(){
        try {
            //判断依据为是否存在cloudFlag.properties文件
            File cloudFlag=new File(RuntimeUtil.E_MONITOR_ROOT_PATH+ File.separatorChar+"cloudversionupgrade"+File.separator+"config"+ File.separator+"cloudFlag.properties");

            if (!cloudFlag.exists()){
                return false;
            }
            return true;
        }catch (Exception e){
            ToolUpgradeLogger.info("获取是否云端环境抛出异常:"+e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 切割输入的产品，并将服务名与版本信息放入集合
     *
     * @param inputMsg 输入的需要升级的产品，包含版本信息
     * @return
     */
    public Map<String, String> getInputMsgMap(String inputMsg) {
        // Every entry must contain ':'. A single entry without it rejects the whole input with
        // null. For a repeated service name the later entry wins. In "a:1:2" only "1" is kept as
        // the version.
        if (null != inputMsg && inputMsg.length() > 0) {
            Map<String, String> serverMap = new HashMap<>();
            if (inputMsg.contains(",")) {
                String[] arr = inputMsg.split(",");
                for (String serverNameArr : arr) {
                    //输入的格式不满足要求
                    if (!serverNameArr.contains(":")) {
                        CloudUpgradeLogger.info("输入的服务1" + serverNameArr + "不包含版本信息不符合格式要求：" + inputMsg);
                        return null;
                    }
                    String[] serverArr = serverNameArr.split(":");
                    serverMap.put(serverArr[0], serverArr[1]);
                }
            } else {
                //输入的格式不满足要求
                if (!inputMsg.contains(":")) {
                    CloudUpgradeLogger.info("输入的服务2" + inputMsg + "不包含版本信息不符合格式要求：");
                    return null;
                }
                String[] arr = inputMsg.split(":");
                serverMap.put(arr[0], arr[1]);
            }
            if (null != serverMap && serverMap.size() > 0) {
                return serverMap;
            }
        }
        CloudUpgradeLogger.info("输入的信息解析异常，请按照约定格式输入:" + inputMsg);
        return null;
    }

    /**
     * 输入server名称之后点击下一步
     *
     * @return
     */
    public JSONObject pageInputServer(HttpServletRequest request) {
        // Starting a new input resets the shared flow and download step, so any previous upgrade
        // state is discarded.
        startUpgradeStep = 0;
        upPackage = new CloudUpPackage();
        downloadFlag = true;
        // The download step kept by AcquireApiHandle is reset together with this flow.
        AcquireApiHandle.downloadStep = 0;

        String inputProductNames = (String) request.getAttribute("inputMsg");
        // This check runs on the raw input, before spaces and newlines are stripped, so they count
        // toward the length.
        if (inputProductNames.contains("weaver-im") && inputProductNames.length() > 10) {
            return failed("weaver-im必须单独升级，本次升级暂停");
        }
        // Each ",," is replaced once per match, so ",,," becomes ",,". Example: "a:1,\n b:2,"
        // becomes "a:1,b:2," and then "a:1,b:2" after the trailing comma is cut.
        inputProductNames = inputProductNames.replaceAll("\n", "").replaceAll(" ", "").replaceAll(",,", ",");
        // Only one trailing comma is removed.
        if (inputProductNames.endsWith(",")) {
            inputProductNames = inputProductNames.substring(0, inputProductNames.length() - 1);
        }
        CloudUpgradeLogger.info("inputProductNames:" + inputProductNames);
        Map<String, String> serverMap = getInputMsgMap(inputProductNames);
        if (null != serverMap && serverMap.size() > 0) {
            Set<String> upgradeSet = serverMap.keySet();
            JSONObject object = new AcquireApiHandle().getAvailPackage(upgradeSet, serverMap);
            return object;
        }
        failed("输入的升级信息不符合格式要求，请重新输入");
        return failed("获取升级信息失败，暂停升级");
    }

    /**
     * 读取上传的txt文档，返回其中的服务名集合
     *
     * @param file 上传的txt
     * @return 上传txt文档中的服务集合
     */
    public Set<String> readUploadUpgradeTxt(File file) throws IOException {
        Set<String> uploadUpgradeServerSet = new HashSet<>();
        BufferedReader in = null;
        String lineString;
        try {
            in = new BufferedReader(new FileReader(file));
            while ((lineString = in.readLine()) != null) {
                String triml = lineString.trim();
                // Blank lines and lines of a single character are skipped. Duplicate names
                // collapse in the set.
                if (null != triml && triml.length() > 1) {
                    CloudUpgradeLogger.info("--txt中需要升级的服务名为:" + triml);
                    uploadUpgradeServerSet.add(triml);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("读取文件异常readUploadUpgradeTxt" + e.toString());
            // On a read error, the names read so far are returned.
            return uploadUpgradeServerSet;
        } finally {
            // The reader is closed on every path. An IOException from close is passed to the
            // caller.
            if (in != null) {
                in.close();
            }
        }
        return uploadUpgradeServerSet;
    }

    /**
     * 保存脚本标记
     *
     * @param request
     * @return
     */
    public JSONObject saveSignedRecord(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String signedRecord = (String) request.getAttribute("signedRecord");
        CloudUpgradeLogger.info("---需要标记的信息为signedRecord：" + signedRecord);
        // Both taskId and signedRecord must be non-empty. Duplicate ids in the comma list collapse
        // in the set.
        if (null != taskId && null != signedRecord && taskId.length() >= 1 && signedRecord.length() >= 1) {
            Set<String> signedRecordSet = new HashSet<>();
            if (signedRecord.contains(",")) {
                signedRecordSet = new HashSet<String>(Arrays.asList(signedRecord.split(",")));
            } else {
                signedRecordSet.add(signedRecord);
            }
            CloudUpgradeLogger.info("开始保存脚本标记，需要标记的脚本集合长度:" + signedRecordSet.size());
            Set<String> failedRecord = new HashSet<>();
            SqlFileMatchRepository sqlFileMatchRepository = new SqlFileMatchRepositoryImpl();
            try {
                if (!Util.isBlank(signedRecord)) {
                    //逐条更新脚本标记
                    for (String upSqlFileBeanId : signedRecordSet) {
                        boolean saveResult = sqlFileMatchRepository.signedRecord(upSqlFileBeanId);
                        if (!saveResult) {
                            failedRecord.add(upSqlFileBeanId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("保存标记记录出现异常！");
            }

            if (failedRecord.size() > 0) {
                return failed("保存标记记录出现异常！异常表id：" + String.join(",", failedRecord));
            }
            return successed("标记脚本成功");
        }
        return failed("标记失败,入参异常导致");
    }

    public JSONObject performancestartUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        JSONObject object = new JSONObject();
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        //检查taskId消息
        if (!checkTaskIdFlag(taskId)) {
            object.put("message", "当前taskId状态异常");
            object.put("status", "0");
            return object;
        }
        String services = Util.null2String(request.getAttribute("services"));
        CloudUpgradeLogger.info("services:" + services);
        if (null != services && services.length() >= 1) {
            WebSocketBody body = new WebSocketBody();
            if (null != services && services.length() > 0) {
                // Static, so it always holds the selection of the most recent call.
                chooseServiceSet = new HashSet<>();
                if (services.contains(",")) {
                    String[] servernameArr = services.split(",");
                    for (String serverName : servernameArr) {
                        CloudUpgradeLogger.info("---需要升级的服务" + serverName);
                        // Any name containing weapp-build is upgraded as e10-front. This mapping
                        // only applies when several services are given.
                        if (serverName.contains("weapp-build")) {
                            chooseServiceSet.add("e10-front");
                        } else {
                            CloudUpgradeLogger.info("chooseServiceSet.add:" + serverName);
                            chooseServiceSet.add(serverName);
                        }
                    }
                } else {
                    chooseServiceSet.add(services);
                }
            }
            //拆分后的包路径
            CloudUpPackage upPackage = new CloudUpPackage();
            //CLOUD_UPGRADE_DOWNLOAD_PATH云端升级包下载路径,ecologyCloudTest.zip

            upPackage.setDecryptPackageFullPath(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + "ecologyCloudTest.zip");
            upPackage.setRootDir("ecology");
            if (extractSql(upPackage, taskId)) {
                body.setStep("解析");
                body.setContent("对" + upPackage.getPackageName() + "包抽取脚本成功");
                new WebSocketSender().send(body, targetPage);
                body.setStep("解析");
                body.setContent("抽取脚本全部结束，开始解析脚本");
                new WebSocketSender().send(body, targetPage);
                CloudUpgradeLogger.info("抽取脚本全部结束，开始解析脚本");

                String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator + upPackage.getRootDir();
                // Folders are renamed before the service names are collected. If renaming fails,
                // the flow stops before any script is parsed.
                boolean changeNameFlag = changePackToServerName(extractSqlPath);
                if (!changeNameFlag) {
                    CloudUpgradeLogger.info("---将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
                    return failed("将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
                }
                //获取升级包中需要升级的服务
                Map<String, String> upgradeServiceMap = getServiceName(taskId, upPackage.getRootDir());
                Set<String> serviceNameSet = upgradeServiceMap.keySet();
                if (null != serviceNameSet && serviceNameSet.size() >= 1) {
                    JSONObject obj = new JSONObject();
                    boolean booflag = true;
                    // Parsing continues with the remaining services after one of them fails. Each
                    // outcome is only reported over WebSocket.
                    for (String serverName : serviceNameSet) {
                        CloudUpgradeLogger.info("----serverName:" + serverName + "////chooseServiceSet.size:" + chooseServiceSet.size() + "///chooseServiceSet.contain:" + chooseServiceSet.contains(serverName));
                        if (null != chooseServiceSet && chooseServiceSet.size() > 0 && chooseServiceSet.contains(serverName)) {
                            CloudUpgradeLogger.info("---开始解析serverName：" + serverName + "服务对应的升级包中的脚本");
                            try {
                                CloudUpgradeLogger.info("--开始解析脚本serverName:" + serverName + "//taskId:" + taskId);
                                obj = startParse(taskId, targetPage, body, upgradeServiceMap, serverName);
                            } catch (Exception e) {
                                obj = failed("解析脚本文件出错!");
                            }
                            if (obj.getIntValue("status") != 1) {
                                CloudUpgradeLogger.info("---当前服务解析脚本失败serverName:" + serverName);
                                booflag = false;
                            }
                            body.setStep("解析");
                            body.setContent("解析服务【" + serverName + "】升级包中脚本" + (booflag ? "成功" : "失败") + ",继续解析其他服务");
                            new WebSocketSender().send(body, targetPage);
                        } else if (null == chooseServiceSet) {
                            CloudUpgradeLogger.info("页面没有勾选升级服务信息,不对服务做解析");
                        }
                    }
                    JSONObject resJson = successed("解析脚本文件成功！");
                    //<editor-fold desc="封装解析后的脚本数据，包括重复脚本">
                    SqlFileMatchRepository repo = new SqlFileMatchRepositoryImpl();
                    List<SqlFileMatch> matchList = null;
                    // The empty list is assigned first, so if the query throws, parseResult is
                    // sent as an empty list together with the failure status.
                    try {
                        matchList = new ArrayList<>();
                        matchList = repo.queryByTaskIdInEm(taskId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resJson = failed("解析脚本文件失败！");
                        resJson.put("continue", "选择继续,系统将尝试再次重新解压升级包中的脚本文件");
                        resJson.put("retry", "选择重试,系统将尝试再次重新解压升级包中的脚本文件");
                    }
                    if (null != matchList) {
                        CloudUpgradeLogger.info("解析出的脚本数量为matchList:" + matchList.size());
                        resJson.put("parseResult", matchList);
                    } else {
                        // If the query returns null, parseResult is left out of the response.
                        CloudUpgradeLogger.info("未解析到符合要求的脚本");
                    }
                    return resJson;
                    //</editor-fold>
                } else {
                    body.setStep("解析");
                    body.setContent("本次升级没有需要解析脚本的服务");
                    new WebSocketSender().send(body, targetPage);
                    return successed("本次升级没有需要解析脚本的服务");
                }
            } else {
                body.setStep("解析");
                body.setContent("对" + upPackage.getPackageName() + "包服务抽取脚本失败");
                new WebSocketSender().send(body, targetPage);
                object.put("message", "下载失败");
                object.put("status", "0");
                return object;
            }
        } else {
            return failed("升级失败，未传入需要升级的服务");
        }
    }

    /**
     * Upgrade step shared by every request: 0 initial, 1 polling for the download link, 2
     * downloading, 3 parsing scripts, 4 parsing finished. startUpgrade is called repeatedly and
     * resumes from this value, so it must only move forward until the flow resets it to 0.
     */
    protected static volatile int startUpgradeStep = 0;//0-初始化（默认为第0步）1-获取下载连接 2-开始下载更新包 3-解析更新包 4代表解析脚本结束了
    private static String services = "";
    private static Map<String, String> availPackageMap = null;

    public static CloudUpPackage upPackage = new CloudUpPackage();//控制流程全局变量
    private static Map<String, String> downloadResponseMap = null;//下载包的返回值请求结果
    public static List<Long> currentLongThreadIdList = new ArrayList<>();

    /**
     * 总升级流程
     *
     * @param request
     * @return
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        // Marks the whole upgrade as in progress.
        finshedUpgradeFlag = false;
        String taskId = (String) request.getAttribute("taskId");
        JSONObject object = new JSONObject();
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        //检查taskId消息
        if (!checkTaskIdFlag(taskId)) {
            object.put("message", "当前taskId状态异常");
            object.put("status", "0");
            return object;
        }
        WebSocketBody body = new WebSocketBody();
        long currentLongThreadId = Thread.currentThread().getId();
        // Thread ids accumulate across calls in this static list. Every call adds one, including
        // polling calls.
        currentLongThreadIdList.add(currentLongThreadId);
        // These blocks are plain ifs, not else-ifs, so one call can pass through several steps
        // when an earlier step advances startUpgradeStep.
        if (startUpgradeStep == 0) {
            //获取通用基本数据
            boolean uuidFlag = commbineBasicData(request, taskId, targetPage, body);
            if (!uuidFlag) {
                CloudUpgradeLogger.info("无法获取接口下载UUID信息,返回失败信息给前端");
                return failed("获取UUID信息失败");
            }
        }
        //轮询使用UUID获取下载连接信息
        if (startUpgradeStep == 1) {
            // A null map means the link is not ready yet. The caller gets a polling response and
            // retries later with the same pollingUUID.
            downloadResponseMap = AcquireApiHandle.pollingGetDownloadId(targetPage, pollingUUID);
            if (null == downloadResponseMap) {//如果为null代表还未获取到连接
                body.setContent("未轮循获取到下载连接,请等待一分钟后轮循结果");
                new WebSocketSender().send(body, targetPage);
                return poolingRes();
            } else {//连接获取成功
                CloudUpgradeLogger.info("获取下载连接成功:" + pollingUUID);
                startUpgradeStep = 2;
            }
        }
        if (startUpgradeStep == 2) {
            // Status "0" means the download failed and "1" means it is still running. Any other
            // result falls through to the step check below.
            JSONObject downloadRes = downloadWar(taskId, object, targetPage, body, downloadResponseMap);
            //如果为null或者status说明为下载失败或者下载还在进行中
            if (null != downloadRes && null != downloadRes.get("status")) {
                if (downloadRes.get("status").toString().equals("0")) {
                    //下载失败,直接返回
                    return downloadRes;
                } else if (downloadRes.get("status").toString().equals("1")) {
                    //下载进行中
                    body.setContent("正在下载升级包,请等待...");
                    new WebSocketSender().send(body, targetPage);
                    return poolingRes();
                }
            }
            // Parsing may start in this same call only once the download has moved the step to 3.
            if (startUpgradeStep != 3) {
                //下载尚未完成,继续轮询
                body.setContent("正在下载升级包,请等待...");
                new WebSocketSender().send(body, targetPage);
                return poolingRes();
            }
        }
        if (startUpgradeStep == 3) {
            //开始解析脚本
            JSONObject parseResultObj = parseSqlMethod(taskId, targetPage, body);
            // Only a finished parse resets the shared state, so the next upgrade starts again from
            // step 0 with a fresh package and download flag.
            if (startUpgradeStep == 4) {
                startUpgradeStep = 0;
                upPackage = new CloudUpPackage();
                downloadFlag = true;
                currentLongThreadId = 0;
                return parseResultObj;
            }
            body.setContent("正在解析脚本,请等待解析完成...");
            new WebSocketSender().send(body, targetPage);
            return poolingRes();
        }
        // Also reached when step 0 succeeds but leaves startUpgradeStep at 0, since none of the
        // later blocks then run.
        CloudUpgradeLogger.info("脚本数据异常,startUpgradeStep字段值异常startUpgradeStep：" + startUpgradeStep);
        return failed("解析失败");
    }
}
