/*
 * Runs a cloud version upgrade for a set of microservices in two phases. The first phase turns the
 * page's product and version choice into a package request, downloads and decrypts the package,
 * and extracts its SQL scripts into per-service folders. The second phase unzips the package, runs
 * the scripts, repacks each service folder and hands it to per-service file-upgrade threads.
 * startUpgrade is polled repeatedly and moves the static startUpgradeStep from 0 to 4 through
 * commbineBasicData, downloadWar and parseSqlMethod; autoUpgrade and autoUpgradeByCurl then run
 * the second phase in one blocking call. Progress lives in static fields and in the CloudMessage
 * and CloudTaskManager counters, so every request works on one shared flow, and checkTaskIdFlag
 * gates each entry point on the task row's step and cancel status.
 */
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
import weaver.monitor.cloudupgrade.mappertable.entity.CloudHuaWeiYun;
import weaver.monitor.cloudupgrade.util.CloudUnzipUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import com.alibaba.fastjson.JSONArray;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUPProcessMapper;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUtilShell;
import weaver.monitor.util.ZipUtils;
import java.io.FileFilter;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import java.util.Date;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Upgrade progress is kept in static fields, so every instance and request sees and changes the
 * same flow.
 *
 * @ClassName: CloudUpgradeService
 * @Description:服务升级主流程调用方法
 *
 * Drives one automatic cloud upgrade from start to finish. Most of its state is static (task id,
 * chosen services, cancel flag, thread ids), so every instance shares it and only one upgrade
 * should run at a time.
 *
 * Drives one cloud upgrade task end to end: unzip, nacos files, SQL scripts, repacking,
 * per-service file-upgrade threads, weaver-im restarts, then step bookkeeping. Static fields are
 * shared by every call.
 */
public class CloudUpgradeService {

    //下载流程开始时为false,抽取脚本结束后为true
    private static volatile boolean downloadFlag = true;

    /**
	 * 制作包接口返回的轮询UUID
	 */
    private static String pollingUUID = "";
    //华为云升级
    private static CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    //华为云升级状态数据
    private static CloudHuaWeiYunMapper huaWeiYunMapper = new CloudHuaWeiYunMapper();
    private AcquireApiHandle acquireApiHandle = new AcquireApiHandle();
    private CloudServiceProcessMapper serviceProcessMapper = new CloudServiceProcessMapper();
    //sql执行异常数据
    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();

    /**
     * 是否结束整个升级流程
     */
    // 用户可以开始下一步升级操作的标记，标志为true才能够开始下一步的操作
    public static volatile boolean finshedUpgradeFlag = true;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    // 本次选择升级的服务集合
    public static Set<String> chooseServiceSet;

    /**
     * Treats the host as a cloud environment only when the marker file cloudFlag.properties exists
     * in the config folder of cloudversionupgrade under the e-monitor root; the file's content is
     * never read. Any exception while building or checking the path is logged and printed, and the
     * method then returns false rather than throwing.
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
        // Parses comma-separated name:version pairs into a map, so "hrm:1.2,doc:1.3" gives
        // {hrm=1.2, doc=1.3}. Null or empty input falls through to the final log and returns null.
        // A single pair without a colon also returns null for the whole input, so a caller never
        // gets a partial map.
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
                    // The -1 limit keeps a trailing empty part, so "hrm:" maps hrm to an empty
                    // version. Only the first two parts are used, so "hrm:1:2" maps hrm to 1. A
                    // name that appears twice keeps the version seen last.
                    String[] serverArr = serverNameArr.split(":", -1);
                    serverMap.put(serverArr[0], serverArr[1]);
                }
            } else {
                //输入的格式不满足要求
                if (!inputMsg.contains(":")) {
                    CloudUpgradeLogger.info("输入的服务2" + inputMsg + "不包含版本信息不符合格式要求：");
                    return null;
                }
                String[] arr = inputMsg.split(":", -1);
                serverMap.put(arr[0], arr[1]);
            }
            // Input made only of commas splits into no pairs at all, leaves the map empty and
            // falls through to the null result below.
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
        // Starting a new input resets the shared preparation state: the step counter, the package
        // object, the download flag and the download sub-step in AcquireApiHandle. A following
        // startUpgrade therefore begins again at step 0.
        startUpgradeStep = 0;
        upPackage = new CloudUpPackage();
        downloadFlag = true;
        AcquireApiHandle.downloadStep = 0;

        String inputProductNames = (String) request.getAttribute("inputMsg");
        // This check runs on the raw text, before spaces and line breaks are removed, so its
        // length limit counts those characters as well.
        if (inputProductNames.contains("weaver-im") && inputProductNames.length() > 10) {
            return failed("weaver-im必须单独升级，本次升级暂停");
        }
        // One pass removes line breaks and spaces and turns each ",," into ","; for example
        // "hrm:1.2 ,\ndoc:1.3," becomes "hrm:1.2,doc:1.3,", and the trailing comma is cut off
        // below. A run of three commas only shrinks to two, and getInputMsgMap then rejects the
        // empty pair between them.
        inputProductNames = inputProductNames.replaceAll("\n", "").replaceAll(" ", "").replaceAll(",,", ",");
        if (inputProductNames.endsWith(",")) {
            inputProductNames = inputProductNames.substring(0, inputProductNames.length() - 1);
        }
        CloudUpgradeLogger.info("inputProductNames:" + inputProductNames);
        // A null map means at least one pair was malformed or the text was empty, and the step
        // ends with a failure reply.
        Map<String, String> serverMap = getInputMsgMap(inputProductNames);
        if (null != serverMap && serverMap.size() > 0) {
            Set<String> upgradeSet = serverMap.keySet();
            // A new AcquireApiHandle performs the lookup with the service names and their
            // versions, and its JSON result goes back to the page unchanged.
            return new AcquireApiHandle().getAvailPackage(upgradeSet, serverMap);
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
        // Reads one service name per line. Each line is trimmed and kept only when at least two
        // characters remain, and the set drops repeats. If reading fails, the names gathered so
        // far are returned and the reader is still closed in finally. Only a failing close reaches
        // the caller as an IOException.
        Set<String> uploadUpgradeServerSet = new HashSet<>();
        BufferedReader in = null;
        String lineString;
        try {
            in = new BufferedReader(new FileReader(file));
            while ((lineString = in.readLine()) != null) {
                String triml = lineString.trim();
                if (null != triml && triml.length() > 1) {
                    CloudUpgradeLogger.info("--txt中需要升级的服务名为:" + triml);
                    uploadUpgradeServerSet.add(triml);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("读取文件异常readUploadUpgradeTxt" + e.toString());
            return uploadUpgradeServerSet;
        } finally {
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
        // Marks uploaded script records by their ids. Both taskId and signedRecord must be
        // non-empty, otherwise the input failure is returned; taskId is only checked and is not
        // passed on to the repository.
        String taskId = (String) request.getAttribute("taskId");
        String signedRecord = (String) request.getAttribute("signedRecord");
        CloudUpgradeLogger.info("---需要标记的信息为signedRecord：" + signedRecord);
        if (null != taskId && null != signedRecord && taskId.length() >= 1 && signedRecord.length() >= 1) {
            Set<String> signedRecordSet = new HashSet<>();
            // signedRecord holds one id or a comma-separated list. The set removes repeats, so
            // each id is marked once and named at most once in a failure message.
            if (signedRecord.contains(",")) {
                signedRecordSet = new HashSet<String>(Arrays.asList(signedRecord.split(",")));
            } else {
                signedRecordSet.add(signedRecord);
            }
            CloudUpgradeLogger.info("开始保存脚本标记，需要标记的脚本集合长度:" + signedRecordSet.size());
            Set<String> failedRecord = new HashSet<>();
            SqlFileMatchRepository sqlFileMatchRepository = new SqlFileMatchRepositoryImpl();
            try {
                // Each id is marked on its own, and ids whose update returns false are collected,
                // so one bad id does not stop the others. An exception, however, ends the loop at
                // once and returns a generic failure without naming any id. For example, "11,12"
                // with 12 failing gives a failure message that ends with 12.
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

    /**
     * Runs the parsing step without the download. It extracts scripts from the fixed package
     * ecologyCloudTest.zip in the download folder and parses them for the services named in the
     * request. The task must first pass checkTaskIdFlag, and a missing services value ends in a
     * failure reply.
     */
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
                // Rebuilds the shared chooseServiceSet from the comma list. Any name containing
                // weapp-build is stored as e10-front instead. A single name with no comma is
                // stored exactly as given, without that mapping.
                chooseServiceSet = new HashSet<>();
                if (services.contains(",")) {
                    String[] servernameArr = services.split(",");
                    for (String serverName : servernameArr) {
                        CloudUpgradeLogger.info("---需要升级的服务" + serverName);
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
            // extractSql pulls each service's sqlupgrade folder, the public scripts and the
            // commondb scripts out of the zip into the sqlexecute folders. Folders are renamed and
            // services are listed only after it succeeds.
            if (extractSql(upPackage, taskId)) {
                body.setStep("解析");
                body.setContent("对" + upPackage.getPackageName() + "包抽取脚本成功");
                new WebSocketSender().send(body, targetPage);
                body.setStep("解析");
                body.setContent("抽取脚本全部结束，开始解析脚本");
                new WebSocketSender().send(body, targetPage);
                CloudUpgradeLogger.info("抽取脚本全部结束，开始解析脚本");

                String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator + upPackage.getRootDir();
                // Folders under sqlexecute/ecology are switched from package names to service
                // names before they are listed, so the listed names can be compared with
                // chooseServiceSet.
                boolean changeNameFlag = changePackToServerName(extractSqlPath);
                if (!changeNameFlag) {
                    CloudUpgradeLogger.info("---将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
                    return failed("将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
                }
                //获取升级包中需要升级的服务
                Map<String, String> upgradeServiceMap = getServiceName(taskId, upPackage.getRootDir());
                // The keys are folder names under sqlexecute/ecology, without public and efront.
                // Only names that are also in chooseServiceSet are parsed; the others are passed
                // over without a message.
                Set<String> serviceNameSet = upgradeServiceMap.keySet();
                if (null != serviceNameSet && serviceNameSet.size() >= 1) {
                    JSONObject obj = new JSONObject();
                    // booflag is never set back to true, so after the first failed service every
                    // later progress message also reports a failure. The returned status does not
                    // depend on it.
                    boolean booflag = true;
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
                    // The reply stays a success unless loading the stored matches throws. If it
                    // does, the reply becomes a failure that carries continue and retry prompts
                    // for the page.
                    JSONObject resJson = successed("解析脚本文件成功！");
                    //<editor-fold desc="封装解析后的脚本数据，包括重复脚本">
                    SqlFileMatchRepository repo = new SqlFileMatchRepositoryImpl();
                    List<SqlFileMatch> matchList = null;
                    try {
                        matchList = new ArrayList<>();
                        // If the query throws, matchList keeps the empty list created just before,
                        // so parseResult is still put with zero entries. Only a null returned by
                        // the repository leads to the no-script log.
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
                // An extraction failure builds its reply by hand, with status as the text "0"
                // rather than through failed(), and a fixed download-failure message.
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
    // 当前升级执行到的步骤,3表示开始解析脚本,4表示脚本解析结束
    /**
	 * 表示升级执行到的步骤
	 */
    protected static volatile int startUpgradeStep = 0;//0-初始化（默认为第0步）1-获取下载连接 2-开始下载更新包 3-解析更新包 4代表解析脚本结束了
    // 用来存放被选中的服务,多个服务以逗号分隔
    /**
	 * 本次升级包所对应的需要升级的服务名称
	 */
    private static String services = "";
    /**
	 * 需要升级的产品名与版本范围的映射
	 */
    private static Map<String, String> availPackageMap = null;

    // 本次升级包的信息
    public static CloudUpPackage upPackage = new CloudUpPackage();//控制流程全局变量
    // 存放下载请求返回结果Map
    private static Map<String, String> downloadResponseMap = null;//下载包的返回值请求结果
    // 用于存放下载文件等线程ID的集合
    public static List<Long> currentLongThreadIdList = new ArrayList<>();

    /**
     * 总升级流程
     *
     * @param request
     * @return
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        // finshedUpgradeFlag is cleared on every poll and set again only by parseSqlMethod when
        // parsing completes, so it reads false during steps 0 to 3.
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
        // Each polling request adds its thread id to the shared list. The list is cleared only at
        // the end of autoUpgrade and autoUpgradeByCurl, so it grows with every poll until then.
        long currentLongThreadId = Thread.currentThread().getId();
        currentLongThreadIdList.add(currentLongThreadId);
        // The steps form a fall-through chain within one call: step 0 prepares and moves to 1, a
        // successful poll moves to 2, and downloadWar moves to 3 once extraction is done. Each
        // waiting branch returns poolingRes and the page calls again. Example: the first call goes
        // 0 to 1, finds no link yet and returns data=false; the second call goes 1 to 2, starts
        // the download and again returns data=false.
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
            // A null map means the package is not ready yet. Once a map arrives it is kept in a
            // static field, because downloadWar reads its downloadUrl, encryptFileTmpurl and
            // packageName keys on the following polls.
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
            // downloadWar answers in three ways: status 0 on failure, status 1 while the
            // background download runs, and null once download, decryption, unzip and extraction
            // are finished and the step has become 3.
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
        // Reached only when the stored step is none of the values handled above.
        CloudUpgradeLogger.info("脚本数据异常,startUpgradeStep字段值异常startUpgradeStep：" + startUpgradeStep);
        return failed("解析失败");
    }

    /**
     * 解析脚本
     */
    private JSONObject parseSqlMethod(String taskId, String targetPage, WebSocketBody body) {
        // 重命名文件夹
        boolean changeNameFlag = changeSqlExecuteDir(chooseServiceSet);
        if (!changeNameFlag) {
            CloudUpgradeLogger.info("---将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
            return failed("将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
        }
        // 拿到Map集合数据
        Map<String, String> upgradeServiceMap = getServiceName(taskId, upPackage.getRootDir());
        // 拿到所有的keyset名
        Set<String> serviceNameSet = upgradeServiceMap.keySet();
        // 集合不为空才能解析
        if (null != serviceNameSet && serviceNameSet.size() >= 1) {
            JSONObject obj = new JSONObject();
            boolean booflag = true;
            for (String serverName : serviceNameSet) {
                // 只解析页面勾选的服务
                if (null != chooseServiceSet && chooseServiceSet.size() > 0) {
                    if (chooseServiceSet.contains(serverName)) {
                        CloudUpgradeLogger.info("---开始解析serverName：" + serverName + "服务对应的升级包中的脚本");
                        // 全量升级的服务不解析脚本
                        Boolean fullUpgradeBoo = isFullUpgradeFlag(taskId, serverName);
                        if (fullUpgradeBoo) {
                            body.setStep("解析");
                            body.setContent(serverName + "是全量升级不解析脚本");
                            new WebSocketSender().send(body, targetPage);
                            continue;
                        }
                        //在解析之前先看看当前服务有没有对应的数据库
                        try {
                            String dbname = new UpMicroServerManager().getDbNameByServerName(serverName);
                            if (null == dbname || dbname.length() < 1) {
                                body.setStep("解析");
                                body.setContent(serverName + "没有数据库，不进行脚本解析");
                                new WebSocketSender().send(body, targetPage);
                                continue;
                            }
                        } catch (Exception exception) {
                            CloudUpgradeLogger.info("--获取是否有数据库抛出异常");
                            exception.printStackTrace();
                        }

                        // 解析当前服务的脚本
                        try {
                            CloudUpgradeLogger.info("--开始解析脚本serverName:"+serverName+"//taskId:"+taskId);
                            obj = startParse(taskId, targetPage, body, upgradeServiceMap, serverName);
                            CloudUpgradeLogger.info("obj.toJSONString():" + obj.toJSONString());
                        } catch (Exception e) {
                            obj = failed("解析脚本文件出错!");
                        }
                        //当前服务解析失败时记录失败,继续解析其他服务
                        if ((obj).getIntValue("status") != 1) {
                            CloudUpgradeLogger.info("---当前服务解析脚本失败serverName:" + serverName);
                            booflag = false;
                        }
                        body.setStep("解析");
                        body.setContent("解析服务【" + serverName + "】升级包中脚本" + (booflag == true ? "成功" : "失败") + ",继续解析其他服务");
                        new WebSocketSender().send(body, targetPage);
                    }
                } else {
                    if (null == chooseServiceSet) {
                        //页面没有传递选中的服务,就不对服务解析,进行提示即可
                        CloudUpgradeLogger.info("页面没有勾选升级服务信息,不对服务做解析");
                    }
                }
            } //--foreach
            JSONObject resJson = successed("解析脚本文件成功！");
            SqlFileMatchRepository repo = new SqlFileMatchRepositoryImpl();
            List<SqlFileMatch> matchList = null;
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
                CloudUpgradeLogger.info("未解析到符合要求的脚本");
            }
            // Setting finshedUpgradeFlag and step 4 here is what lets startUpgrade see that
            // parsing is done and reset the flow.
            finshedUpgradeFlag = true;
            startUpgradeStep = 4;
            return resJson;
        } else {
            body.setStep("解析");
            body.setContent("本次升级没有需要解析脚本的服务");
            new WebSocketSender().send(body, targetPage);
            return successed("本次升级没有需要解析脚本的服务");
        }
    }

    /**
     * 下载云空间升级包
     */
    private static JSONObject downloadWar(String taskId, JSONObject object, String targetPage, WebSocketBody body, Map<String, String> downloadResponseMap) {
        // Marks the download phase as running. downloadFlag returns to true only after extraction
        // succeeds below. Every early return therefore leaves it false until pageInputServer or
        // startUpgrade resets it.
        downloadFlag = false;
        body.setStep("下载");
        body.setContent("获取下载ID成功,开始下载操作");
        new WebSocketSender().send(body, targetPage);
        // 设置本次需要升级的服务名集合
        if (null != services && services.length() > 0) {
            chooseServiceSet = new HashSet<>();
            if (services.contains(",")) {
                String[] servernameArr = services.split(",");
                for (String serverName : servernameArr) {
                    CloudUpgradeLogger.info("---需要升级的服务" + serverName);
                    chooseServiceSet.add(serverName);
                }
            } else {
                chooseServiceSet.add(services);
            }
        }
        // The three values are read by fixed keys. The cloud record built from them gets the task
        // id, the package name, the download id and a creation time, and it is inserted after the
        // download state has been checked.
        String downloadId = downloadResponseMap.get("downloadUrl");
        String encryptFileTmpurl = downloadResponseMap.get("encryptFileTmpurl");
        CloudUpgradeLogger.info("获取到的encryptFileTmpurl：" + encryptFileTmpurl);
        String packageName = downloadResponseMap.get("packageName");
        CloudHuaWeiYun huaWeiYun = new CloudHuaWeiYun();
        huaWeiYun.setTaskId(taskId);
        huaWeiYun.setServer_name(packageName);
        huaWeiYun.setDownloadId(downloadId);
        huaWeiYun.setCreate_time(TimeUtil.getCurrentTimeString());
        // 开始进行下载并且保存
        String wesPackageName = "";
        try {
            body.setStep("下载");
            body.setContent("正在调用配置管理部接口,下载本次升级包,请等待接口响应....");
            new WebSocketSender().send(body, targetPage);
            // 下载文件：
            if (AcquireApiHandle.downloadStep == 0) {
                AcquireApiHandle.downloadStep = 1;
                //开启一个新的线程执行下载，不阻塞当前流程
                Thread thread = new Thread(() -> {
                    try {
                        //下载文件的线程Id
                        long downloadThread = Thread.currentThread().getId();
                        CloudUpgradeLogger.info("下载文件线程ID:" + downloadThread);
                        // The download thread adds its own id to the shared id list, next to the
                        // ids of the request threads.
                        currentLongThreadIdList.add(downloadThread);
                        AcquireApiHandle.huaWeiYunDownLoad(downloadId, packageName, targetPage, encryptFileTmpurl);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
                thread.start();
            }
            // While the download runs, a status-1 reply is returned before the record insert. The
            // cloud record is therefore written only by a poll that sees a state other than 1.
            if (AcquireApiHandle.downloadStep == 1) {
                return successed("正在下载中,请等待...");
            } else if (AcquireApiHandle.downloadStep == 2) {
                // Only a finished download fills the shared upPackage with the package name,
                // download id, full path and root folder, and marks the record with download flag
                // 1. In every other case wesPackageName stays empty.
                wesPackageName = packageName;
                // 这里给公共属性upPackage升级包对象赋值
                upPackage.setPackageName(packageName);
                upPackage.setDownloadId(downloadId);
                upPackage.setPackageFullPath((CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + packageName));
                upPackage.setRootDir("ecology");
                // 这里只有当下载成功了,再设置下载的flag
                huaWeiYun.setDownloadFlag("1");
            }
            huaWeiYunMapper.insertIntoTableEMonitor(huaWeiYun);
        } catch (Exception e) {
            CloudUpgradeLogger.info("下载升级包异常:" + e.toString());
            return failed("下载升级包异常");
        }
        CloudUpgradeLogger.info("升级包下载完成，升级包下载全路径为：" + upPackage.getPackageFullPath());
        body.setStep("下载");
        body.setContent("升级包下载成功");
        new WebSocketSender().send(body, targetPage);
        body.setStep("解析");
        body.setContent("开始对wes包进行解密");
        new WebSocketSender().send(body, targetPage);
        // 解密wes文件---
        String prefix = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH;
        String filePathWes = prefix + File.separator + wesPackageName;
        File fileWes = new File(filePathWes);
        //  开始进行解密操作
        if (fileWes.exists() && fileWes.getName().endsWith("wes")) {
            CloudUpgradeLogger.info("---开始对wes包进行解密操作获取zip----" + filePathWes);
            boolean wesFlag = CloudUnzipUtil.cloudDecryptWes(filePathWes);
            if (!wesFlag) {
                body.setStep("解析");
                body.setContent("解密wes文件失败,未形成解密后的zip");
                new WebSocketSender().send(body, targetPage);
                return failed("解密wes文件失败,未形成解密后的zip");
            }
            // 设置upPackage的相关属性
            upPackage.setDecryptPackageFullPath(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator
                    + wesPackageName.replace(".wes", ".zip"));
            CloudUpgradeLogger.info("-----解密后的文件路径：" + upPackage.getDecryptPackageFullPath());
        }
        CloudUpgradeLogger.info("解密wes文件成功，开始抽取脚本操作");
        body.setStep("解析");
        body.setContent("解密wes文件成功，开始抽取脚本操作");
        new WebSocketSender().send(body, targetPage);
        upPackage.setRootDir("ecology");
        //  获取解密后zip文件本机路径
        String zipFileName = huaWeiYun.getServer_name().replace(".wes", ".zip");
        String downloadZipName = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + zipFileName;
        //  获取解压文件本机路径:
        String unzipFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId;
        //  解压目录已存在时不再重复解压
        File zippath = new File(unzipFilePath);
        // An existing task folder is treated as already unzipped and renamed, so a repeated poll
        // neither unzips nor renames again.
        if (zippath.exists()) {
            CloudUpgradeLogger.info("--本次升级已经解压过文件，无需重复解压");
        } else {
            // 进行解压操作
            CloudUpgradeLogger.info("---开始对downloadZipName" + downloadZipName + "进行解压");
            boolean unzipFlag = CloudUnzipUtil.unzipCloudPackage(downloadZipName, unzipFilePath, "");
            if (!unzipFlag) {
                CloudUpgradeLogger.info("解压升级包失败,停止升级");
                body.setContent("解压升级包失败,停止升级");
                new WebSocketSender().send(body, targetPage);
                return failed("解压升级包失败,停止升级");
            }
            // Renaming right after the unzip turns package-named folders into service names.
            // autoUpgrade relies on this when it builds per-service paths inside the same task
            // folder.
            boolean changeFileNameFlag = changePackToServerName(unzipFilePath + File.separator + "ecology");
            if (!changeFileNameFlag) {
                CloudUpgradeLogger.info("---根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                body.setContent("根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                new WebSocketSender().send(body, targetPage);
                return failed("根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
            }
        }
        // extractSql works from upPackage's decrypted zip path. On success the shared step moves
        // to 3, so the next startUpgrade call parses scripts, and the null return tells
        // startUpgrade that this step is complete.
        if (extractSql(upPackage, taskId)) {
            body.setStep("解析");
            body.setContent("对" + upPackage.getPackageName() + "包抽取脚本成功");
            new WebSocketSender().send(body, targetPage);
            new WebSocketSender().send(body, targetPage);
            body.setStep("解析");
            body.setContent("抽取脚本全部结束，开始解析脚本");
            new WebSocketSender().send(body, targetPage);
            CloudUpgradeLogger.info("抽取脚本全部结束，开始解析脚本");
            // 设置startUpgradeStep值为3,-解析脚本步骤
            startUpgradeStep = 3;
            // 下载流程结束
            downloadFlag = true;
        } else {
            body.setStep("解析");
            body.setContent("对" + upPackage.getPackageName() + "包服务抽取脚本失败");
            new WebSocketSender().send(body, targetPage);
            return failed("对" + upPackage.getPackageName() + "包服务抽取脚本失败");
        }
        return null;
    }


	/**
	 * 获取升级任务的基本参数
	 */
	private static boolean commbineBasicData(HttpServletRequest request, String taskId, String targetPage, WebSocketBody body) {
		// Resets the product-to-range map and the services string, then rebuilds both from the
		// page's choice. Each product maps to "startVersion,targetVersion", and each non-weapp
		// product adds its service name to services. The start versions fetched earlier into
		// AcquireApiHandle.startVersionMap must be present.
		availPackageMap = new HashMap<String, String>();
		services = "";

		Map<String, String> startVersionMap = AcquireApiHandle.startVersionMap;
		//判断当前升级任务中的初始版本获取结果是否符合要求
		if (null == startVersionMap || startVersionMap.size() < 1) {
			CloudUpgradeLogger.info("--获取初始版本异常---请核查初始版本信息");
			body.setContent("获取初始版本信息异常");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

		Map<String, String> upgradeJson = null;
		//从前端获取升级信息
		if( null != request.getAttribute("upgradeChooseMsg") ){
			// upgradeChooseMsg is read as a map from product name to target version. A missing or
			// empty map stops the step and tells the page.
			upgradeJson = (Map<String, String>) request.getAttribute("upgradeChooseMsg");
		}


		Set<String> serverNameSet = null;
		//请求正常
		if (null != upgradeJson && upgradeJson.size() > 0) {
			serverNameSet = upgradeJson.keySet();
		}
		if (null == serverNameSet || serverNameSet.size() < 1) {
			CloudUpgradeLogger.info("前端页面未传入升级信息");
			body.setContent("升级失败,前端页面未传入升级信息");
			new WebSocketSender().send(body, targetPage);
			return false;
		}


		boolean weappFlag = false;
		for (String productName : serverNameSet) {
			String rangeVersion = "0";
			//微应用特殊处理
			if(productName.startsWith("weapp") ){
				weappFlag = true;
				rangeVersion = rangeVersion + "," + upgradeJson.get(productName);
			}else{
				if( !startVersionMap.containsKey(productName) ){
					body.setStep("检测");
					body.setContent("页面传入的服务名跟上一步获取到可升级的服务名不一致，停止升级");
					new WebSocketSender().send(body, targetPage);
					CloudUpgradeLogger.info("当前服务在startVersionMap中获取不到，检查参数getAvailPackage方法：");
					return false;
				}

				//版本范围：去掉逗号的起始版本 + 前端传入的目标版本
				rangeVersion = startVersionMap.get(productName).replaceAll(",","") + "," + upgradeJson.get(productName);

				// Each non-weapp product must resolve to a service name through recordSet. The
				// first product that does not resolve stops the whole step and leaves services
				// partly built.
				String server_name = recordSet.getServerNameByProductName( productName );
				if(null == server_name ){
					CloudUpgradeLogger.info("---根据productName无法查询到服务名信息，暂停升级"+ productName );
					body.setStep("检测");
					body.setContent("升级失败，根据productName无法查询到服务名信息,检查micro_server表数据是否异常");
					new WebSocketSender().send(body, targetPage);
					return false;
				}else{
					// services is built with a leading comma, for example ",hrm,doc". The
					// replaceFirst below removes only that first comma, which gives "hrm,doc".
					services = services + "," + server_name;
				}

			}

			CloudUpgradeLogger.info("需要升级的服务:" + productName + "//初始版本和需要升级到的版本信息:" + rangeVersion);
			availPackageMap.put(productName, rangeVersion);
		}
		//微应用需要追加weapp-build服务
		if(weappFlag){
			services = services + "," + "weapp-build";
		}

		//去掉开头的逗号
		if( services.contains(",") ){
			services = services.replaceFirst(",","");
		}
		CloudUpgradeLogger.info("重装services后:" + services);

		//更新cloud_upgrade表中需要升级的服务
		try {
			CloudUpgradeLogger.info("开始组装CloudUpgade");
			// The chosen services are written to the task's cloud_upgrade row. Any failure here,
			// including a missing row, is only logged and the step carries on.
			CloudUpgrade upgrade = cloudupgradeMapper.queryCloudUpgradeByTaskId(taskId);
			upgrade.setUpgrade_service_name(services);
			CloudUpgradeLogger.info("--组装服务成功");
			cloudupgradeMapper.updateTableEMonitor(upgrade, taskId);
			CloudUpgradeLogger.info("更新cloud_upgrade成功----");
		} catch (Exception es) {
			CloudUpgradeLogger.info("向Cloud_upgrade表插入正在升级的服务异常" + es.toString());
		}

		/*
		 * 调用配置管理部制作包接口
		 */
		if (null != services && services.length() >= 1) {
			body.setStep("下载");
			body.setContent("正在调用配置管理部制作包接口获取华为云下载ID,请等待接口响应返回值...");
			new WebSocketSender().send(body, targetPage);


			// The package-building call receives the product-to-range map and returns the UUID
			// that step 1 polls with. The value is not checked before the step is set to 1.
			pollingUUID = AcquireApiHandle.buildUpgradePackByProjectName(targetPage, availPackageMap);

			CloudUpgradeLogger.info("获取制作包接口返回的查询UUID:"+ pollingUUID);
			body.setContent("接口获取轮询UUID成功..");
			new WebSocketSender().send(body, targetPage);

			startUpgradeStep = 1;
			return true;
		} else {
			body.setContent("升级失败，未传入需要升级的服务");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

	}

	/**
	 * 继续执行失败的脚本
	 */
	public JSONObject continueExecuteSql(HttpServletRequest request) {
		// Re-runs one service's scripts after an error and waits for the outcome. The service must
		// have a status registered in CloudTaskManager, and it must not already be listed as
		// stopped for the task.
		String taskId = (String) request.getAttribute("taskId");
		JSONObject json = new JSONObject();
		String targetPage = Util.null2String(request.getAttribute("targetPage"));
		String operationType = Util.null2String(request.getAttribute("operationType"));
		String serverId = Util.null2String(request.getAttribute("serverId"));
		String servername = Util.null2String(request.getAttribute("serverName"));


		CloudSqlUpgradeStatus upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, servername);
		/**
		 * 检查1： CloudTaskManager中是否存在当前服务的升级状态
		 * 检查2： 当前服务是否已异常中断
		 */
		if (null != upgradeStatus && null != upgradeStatus.servername) {
			List<CloudSqlExecuteStop> executeStopServerList = exceptionMapper.queryCloudUpgradeByTaskId(taskId);
			if (null != executeStopServerList && executeStopServerList.size() > 0) {
				for (CloudSqlExecuteStop executeStop : executeStopServerList) {
					CloudUpgradeLogger.info("本次升级脚本执行异常中断服务名为:" + executeStop.getServerName() + "///需要重试的服务为:" + servername);
					// Stopped services are matched without regard to case, so a server recorded as
					// HRM also blocks a retry for hrm.
					if (null != executeStop && null != executeStop.getServerName() && executeStop.getServerName().equalsIgnoreCase(servername)) {
						return failed("服务升级异常中断,重试无效!,请排查中断原因");
					}
				}
			}


			Map<String, Object> params = new HashMap<>();
			params.put("taskId", taskId);
			params.put("targetPage", targetPage);
			params.put("serverId", serverId);
			params.put("operationType", operationType);
			params.put("servername", servername);

			try {
				CloudExecuteSql executesql = new CloudExecuteSql(params);
				Thread executesqlThread = new Thread(executesql);
				executesqlThread.start();
				// join makes this call block until CloudExecuteSql finishes. The status read below
				// therefore reflects the finished run, and the page gets its answer only after all
				// of the service's scripts were attempted.
				executesqlThread.join();

				// 获取脚本执行后的升级状态
				CloudSqlUpgradeStatus status = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, servername);
				// The status is read again after the run. If the upgrade is finished the reply is
				// a success with the server id and name; otherwise the run's error buffer is
				// returned as errorSqlMsg.
				if (status.getUpgradeFinished()) {
					json = successed("当前服务升级完成");
					json.put("serverId", serverId);
					json.put("servername", servername);

				} else {
					CloudUpgradeLogger.info(" 脚本执行报错，请处理！", true);

					json = failed("执行脚本报错，请处理！");
					json.put("errorSqlMsg", Util.null2String(status.getErrorbuffer().toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();

				json = failed("执行脚本出现异常，请处理！");
			}

		} else {
			// Without a registered status the retry is refused before the stop table is even read.
			CloudUpgradeLogger.info("----未注入CloudSqlUpgradeStatus到CloudTaskManager,停止该服务执行脚本");
			json = failed("CloudTaskManager中无法获取当前服务升级状态");
		}
		return json;
	}

	private CloudUPProcessMapper processMapper = new CloudUPProcessMapper();

	/**
	 * 包名与服务名的映射关系
	 */
	public static Map<String, String> packageNameMatchServerNameMap;

	private static CloudMonitorRecordSet recordSet = new CloudMonitorRecordSet();

	/**
	 * Fetches the package-to-service name map from the database on every call and keeps it in the
	 * static field. When the query returns null or nothing, the previous copy is returned instead,
	 * and that copy is an empty map at first. synchronized means concurrent callers take turns
	 * replacing the field.
	 */
	public static synchronized Map<String, String> getNameMatch() {
		if (null == packageNameMatchServerNameMap) {
			packageNameMatchServerNameMap = new HashMap<String, String>();
		}
		Map<String, String> map = recordSet.acquirePackageServerName();
		if (null != map && map.size() > 0) {
			packageNameMatchServerNameMap = map;
		}
		return packageNameMatchServerNameMap;
	}

	/**
	 * test测试
	 * 1.测试对目录下多个文件执行脚本
	 */
	public void testExetractSql() {
		//1.先重命名目录
		String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator + "ecology";
		// Runs the rename, listing and parse chain against sqlexecute/ecology with the fixed task
		// id TEST0504 and the page name sss. At the end it logs how many matches the repository
		// holds for that id.
		boolean changeNameFlag = changePackToServerName(extractSqlPath);

		if (!changeNameFlag) {
			CloudUpgradeLogger.info("---将升级包中的文件夹名称修改为以对应micro_server中的服务名重命名失败");
		}
		//2.获取该升级包中的节点服务名
		Map<String, String> upgradeServiceMap = getServiceName("TEST0504", "ecology");
		Set<String> serviceNameSet = upgradeServiceMap.keySet();
		if (null != serviceNameSet && serviceNameSet.size() >= 1) {
		} else {
			CloudUpgradeLogger.info("---");
			return;
		}

		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject item = new JSONObject();
		boolean booflag = true;
		WebSocketBody body = new WebSocketBody();
		for (String serverName : serviceNameSet) {
			try {
				CloudUpgradeLogger.info("开始对" + serverName + "执行脚本");
				obj = startParse("TEST0504", "sss", body, upgradeServiceMap, serverName);
			} catch (Exception e) {
				obj = failed("解析脚本文件出错!");
			}
		}

		//查询解析成功的脚本
		SqlFileMatchRepository repo = new SqlFileMatchRepositoryImpl();
		List<SqlFileMatch> matchList = null;
		try {
			matchList = repo.queryByTaskIdInEm("TEST0504");
		} catch (Exception e) {
			e.printStackTrace();
		}
		CloudUpgradeLogger.info("返回给前端的解析成功的脚本数量为:" + matchList.size());
	}

	/**
	 * Looked up once when the class loads, so the Spring context must exist before this class is
	 * first used.
	 */
	//从Spring容器中获取的JdbcTemplate对象
	//jdbc
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * 前端返回升级执行成功的服务器列表
	 */
	public JSONObject successMsg(String type, String taskId) {
		// Type "1" asks for the nodes that succeeded, type "0" for the service names that
		// succeeded, and any other type fails. The in-memory sets from CloudMessage are used when
		// they hold anything; otherwise the task's cloud_up_process rows with upgradeFlag '0' are
		// read.
		if ("1".equals(type)) { // 升级成功的ip:port:server_name
			Set<String> successNode = CloudMessage.getSuccessNodeMap();
			if (null == successNode || successNode.size() < 1) {
				successNode = new HashSet<>();
				CloudUpgradeLogger.info("---内存中获取失败，开始查询数据库获取本次升级成功的节点:" + taskId);
				String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '0' and taskId= ?";
				// The task id is bound as a query parameter and is not concatenated into the SQL
				// text.
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							// Concatenating with "" turns a null column value into the text null
							// instead of throwing.
							String server_name = nameMap.get("server_name") + "";
							// Each succeeded service name expands to all of its registered nodes,
							// so a service with three nodes adds three entries. A name with no
							// registered node is only logged.
							List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(server_name);
							if (null != serverInfoList && serverInfoList.size() > 0) {
								for (ServerInfo info : serverInfoList) {
									String msg = info.getIpPortServerName();
									CloudUpgradeLogger.info("数据库中获取到本次升级成功的节点信息:" + msg);
									successNode.add(msg);
								}
							} else {
								CloudUpgradeLogger.info("无法通过serverName获取serverInfo:" + server_name);
							}
						}
					}
				}
			}
			CloudUpgradeLogger.info("successNode.size:" + successNode.size() + "//" + successNode.toString());
			JSONObject res = successed("获取数据成功");
			res.put("successNode", successNode);
			return res;
		} else if ("0".equals(type)) { // 升级成功的server_name
			Set<String> successServer = CloudMessage.getSuccessServerMap();
			if (null == successServer || successServer.size() < 1) {
				successServer = new HashSet<>();
				String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '0' and taskId=?";
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							String server_name = nameMap.get("server_name") + "";
							successServer.add(server_name);
						}
					}
				}
			}
			CloudUpgradeLogger.info("successServer.size:" + successServer.size() + "//" + successServer.toString());
			JSONObject res = successed("获取数据成功");
			res.put("successServer", successServer);

			return res;
		}
		return failed("获取数据失败");
	}

	/**
	 * 失败的服务
	 */
	public JSONObject failedMsg(String type, String taskId) {
		// Has the same shape as successMsg, but reads cloud_up_process rows with upgradeFlag '1'.
		// Rows whose failNodeMsg equals the fixed cancellation text are left out of both lists.
		if ("1".equals(type)) { // 失败的ip:port:server_name
			Set<String> failNode = CloudMessage.getFailedNodeMap();
			if (null == failNode || failNode.size() < 1) {
				failNode = new HashSet<>();
				String query_Sql = "select failNodeMsg from cloud_up_process where upgradeFlag = '1'  " +
						" and failNodeMsg !='取消升级' "+
						" and taskId= ?";
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							// For nodes, the stored failNodeMsg text is returned as it is.
							// successMsg, by contrast, expands service names into nodes through
							// ServerInfoManager.
							String failNodeMsg = nameMap.get("failNodeMsg") + "";
							failNode.add(failNodeMsg);
						}
					}
				}
			}
			CloudUpgradeLogger.info("failNode.size:" + failNode.size() + "//" + failNode.toString());
			JSONObject res = successed("获取数据成功");
			res.put("failedNode", failNode);
			return res;
		} else if ("0".equals(type)) {//失败的server_name
			Set<String> failServer = CloudMessage.getFailedServerMap();
			if (null == failServer || failServer.size() < 1) {
				failServer = new HashSet<>();
				String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '1'" +
						" and failNodeMsg !='取消升级' "+
						" and taskId= ?  "
						;
				List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId.toString()});
				if (null != mapList && mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) {
						Map<String, Object> nameMap = mapList.get(i);
						if (null != nameMap && nameMap.size() > 0) {
							String server_name = nameMap.get("server_name") + "";
							failServer.add(server_name);
						}
					}
				}
			}
			CloudUpgradeLogger.info("failServer.size:" + failServer.size() + "//" + failServer.toString());

			JSONObject res = successed("获取数据成功");
			res.put("failedServer", failServer);

			return res;

		}
		return failed("获取数据失败");
	}


    /**
     * 如果数据库SQL执行报错，选择继续后调用的接口：校验参数后在新线程中继续执行SQL升级
     */
    public JSONObject continueSqlExecute(HttpServletRequest request) {
        // Restarts the script run of one service after an error. Unlike continueExecuteSql, it
        // starts the run in a background thread and returns at once. All four request values must
        // be non-empty.
        String taskId = (String) request.getAttribute("taskId");
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String serverName = Util.null2String(request.getAttribute("serverName"));

        if (null == taskId || taskId.length() < 1) {
            CloudUpgradeLogger.info("未传入taskId");
            return failed("未传入taskId,停止升级");
        }
        if (null == targetPage || targetPage.length() < 1) {
            CloudUpgradeLogger.info("未传入 targetPage");
            return failed("未传入 targetPage,停止升级");
        }
        if (null == operationType || operationType.length() < 1) {
            CloudUpgradeLogger.info("未传入 operationType");
            return failed("未传入operationType,停止升级");
        }
        if (null == serverName || serverName.length() < 1) {
            CloudUpgradeLogger.info("未传入 serverName");
            return failed("未传入 serverName,停止升级");
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("taskId", taskId);
            params.put("targetPage", targetPage);
            params.put("operationType", operationType);
            params.put("servername", serverName);
            // serverId
            ServerInfo info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName).get(0);
            params.put("serverId", info.getId());
            JSONObject messageObj = new JSONObject();
            // The current CloudMessage counters are copied into messageObj, so the background run
            // starts from the totals the page currently shows.
            messageObj.put("totalServer", CloudMessage.getTotalServer()); // 服务-需要升级，总服务列表
            messageObj.put("totalNode", CloudMessage.getTotalNode()); // 节点-需要升级-总数
            messageObj.put("upgradeingServer", CloudMessage.getUpgradeingServer()); // 服务-升级中
            messageObj.put("upgradeingNode", CloudMessage.getUpgradeingNode()); // 节点-升级中
            messageObj.put("waitServer", CloudMessage.getWaitServer()); // 服务-待升级
            messageObj.put("waitNode", CloudMessage.getWaitNode()); // 节点-待升级
            messageObj.put("successServer", CloudMessage.getSuccessServer()); // 服务-升级成功
            messageObj.put("successNode", CloudMessage.getSuccessNode()); // 节点-升级成功
            messageObj.put("failedServer", CloudMessage.getFailedServer()); // 服务-升级失败
            messageObj.put("failedNode", CloudMessage.getFailedNode()); // 节点-升级失败
            // Whether the service is a full package is decided now from the unzipped folders and
            // handed to the run.
            boolean isFullUpgradeFlag = isFullUpgradeFlag(taskId, serverName);
            CloudExecuteSql executesql = new CloudExecuteSql(params, messageObj, isFullUpgradeFlag);
            Thread executesqlThread = new Thread(executesql);
            // The thread is not joined, so a success reply here only means the run was started.
            executesqlThread.start();
            return successed("调用重试接口成功");
        } catch (Exception e) {
            CloudUpgradeLogger.info("脚本报错后，调用忽略方法继续升级失败抛出异常" + e.getMessage() + "//serverName:" + serverName);
            try {
                // If starting the retry fails, the service is marked finished, recorded in
                // CLOUD_SQLEXECUTE_STOP and its status is updated. autoUpgrade's stop list and
                // continueExecuteSql both then treat it as stopped. Errors during this cleanup are
                // only logged.
                CloudSqlUpgradeStatus upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, serverName);
                upgradeStatus.setUpgradeFinished(true);
                insertSqlExecuteStopRecord(taskId, serverName, "报错后的重试调用失败");
                CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, serverName, upgradeStatus); //流程结束
            } catch (Exception es) {
                CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
            }
        }
        return failed("操作失败，暂停本次服务升级");
    }


    /**
     * 按type设置升级进度状态：2设置SQL执行状态，3设置流程状态
     */
    public void updateUpProcess(int type, String servername, String taskId) {
        CloudUPProcess process = new CloudUPProcess();
        if (2 == type) {
            process.setSqlexecute_status("2");
        } else if (3 == type) {
            process.setProcess_status("3");
        }
    }


    /**
     * CLOUD_SQLEXECUTE_STOP 数据插入
     */
    private void insertSqlExecuteStopRecord(String taskId, String servername, String error) {
        // Rows written here are read back by task id in two places. continueExecuteSql refuses
        // retries for them, and autoUpgrade drops their services from the file phase.
        CloudSqlExecuteStop executeStop = new CloudSqlExecuteStop();
        executeStop.setCreate_time(TimeUtil.getCurrentTimeString());
        executeStop.setTaskId(taskId);
        executeStop.setServerName(servername);
        executeStop.setExceptionError(error);
        exceptionMapper.insertIntoTableEMonitor(executeStop);
    }


    /**
     * nacos更新服务升级方法
     */
    public void upgradeNacosFile(String nacosFileDir) {
        // 在传入的目录后拼接 ecology/public/config
        if (nacosFileDir.endsWith(File.separator)) {
            // The config folder is always taken relative to the given root, with or without a
            // trailing separator; for example /x/T1 gives /x/T1/ecology/public/config. If that
            // folder is missing, the method ends with only a log line.
            nacosFileDir = nacosFileDir + "ecology" + File.separator + "public" + File.separator + "config";
        } else {
            nacosFileDir = nacosFileDir + File.separator + "ecology" + File.separator + "public" + File.separator + "config";
        }
        if (!new File(nacosFileDir).exists()) {
            CloudUpgradeLogger.info("该路径不存在，不进行配置文件处理:" + nacosFileDir);
            return;
        }
        // 首先判断该路径下是否就一个文件夹
        File[] files = new File(nacosFileDir).listFiles();
        String configHandlerPath = "";
        String packageNode = "";
        CloudUpgradeLogger.info("nacosFileDir:" + nacosFileDir);
        // Exactly one entry must sit in the config folder. It is handed to ConfigProcess, and its
        // name is used later to check the backup. Zero or several entries, or a folder that cannot
        // be listed, only log an error.
        if (null != files && files.length == 1) {
            configHandlerPath = files[0].getAbsolutePath();
            packageNode = files[0].getName();
            SystemMigrationLogger.info("调用王伟配置文件处理的入参路径configHandlerPath:" + configHandlerPath);
            CloudUpgradeLogger.info("----------调用王伟配置文件处理方案需要处理的配置文件路径是nacosFileDir:" + nacosFileDir);
            try {
                ConfigProcess configProcess = ConfigProcess.getInstance();
                // Only status 1 from ConfigProcess counts as success. Any other status is logged,
                // and no backup is made.
                JSONObject configRes = configProcess.upgrade(configHandlerPath);
                if (configRes.getIntValue("status") == 1) {
                    CloudUpgradeLogger.info("配置文件处理成功:" + nacosFileDir);
                    String dataStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
                    // Backups go into a folder named after the current day in yyyyMMdd form inside
                    // the cloudversionupgrade config folder, which is created on first use. A
                    // second run on the same day copies into the same folder.
                    String copySourcePath = "/opt/e-monitor/cloudversionupgrade/config/" + dataStr;
                    File backupDir = new File(copySourcePath);
                    if (!backupDir.exists()) {
                        backupDir.mkdirs();
                    }
                    // 拷贝config目录下的所有内容
                    String command = "cp  -r " + shellQuote(nacosFileDir) + "/*  " + copySourcePath + "/";
                    CloudUpgradeLogger.info("执行的拷贝文件夹命令为:" + command);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(command, 0L, null, null);
                    File targetNacosFile = new File(copySourcePath + File.separator + packageNode);
                    CloudUpgradeLogger.info("拷贝文件夹命令执行完成，检查是否拷贝完成对应文件:" + copySourcePath + File.separator + packageNode + "///是否有:" + targetNacosFile.exists());
                    if (targetNacosFile.exists()) {
                        CloudUpgradeLogger.info("配置文件处理调用成功");
                    }
                } else {
                    CloudUpgradeLogger.info("配置文件处理失败:" + nacosFileDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloudUpgradeLogger.info("调用王伟配置文件处理抛出异常:" + e.toString());
            }
        } else {
            CloudUpgradeLogger.info("该路径下文件信息不对，请核查:" + nacosFileDir + ",本次配置文件修改失败");
        }
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each quote inside it into '\'' (close,
        // escaped quote, reopen), so the shell reads the whole value as one literal word. For
        // example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 通过curl方式传入的taskId
     */
    public static String taskIdFromCurl = "";

    public String betaUpgradeCurl() {
        String operationType = "";
        CloudUpgradeLogger.info("betaUpgradeCurl开始调用" + operationType);
        // Needs taskIdFromCurl to be set beforehand. It then runs autoUpgradeByCurl on a new
        // thread with an empty operation type and a fixed page name, and returns a text reply at
        // once without waiting for the upgrade.
        if (taskIdFromCurl.length()<1){
            return "未获取到taskId，curl调用继续往下逻辑暂停";
        }
        Thread thread = new Thread(() -> autoUpgradeByCurl(operationType, "11111"));
        thread.start();
        return "调用成功，具体升级信息，请查看升级日志/opt/e-monitor/app/log/upgrade/cloud_当前年月日.log";
    }

    /**
     * 自动升级
     * 主入口,出错时返回失败信息供外部调用者进行解析
     * CloudUpgradeLogger 记录
     */
    public JSONObject autoUpgradeByCurl(String operationType,String targetPage) {
        // Runs the same execution phase as autoUpgrade, but takes the task id from the static
        // taskIdFromCurl. When it is started from betaUpgradeCurl, the returned object is
        // discarded, so its outcome shows only in the logs.
        String taskId = taskIdFromCurl;
        JSONObject object = new JSONObject();
        long currentLongThreadId = Thread.currentThread().getId();
        currentLongThreadIdList.add(currentLongThreadId);
        if (null == taskIdFromCurl || taskIdFromCurl.length() < 1) {
            CloudUpgradeLogger.info("\u672a\u4f20\u5165taskId");
            return failed("\u672a\u4f20\u5165taskId,\u505c\u6b62\u5347\u7ea7");
        }
        if (!checkTaskIdFlag(taskId)) {
            CloudUpgradeLogger.info("---\u4f20\u5165\u7684taskId\u72b6\u6001\u5f02\u5e38,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u5347\u7ea7\u72b6\u6001:"+taskId);
            return failed("\u4f20\u5165\u7684taskId\u72b6\u6001\u5f02\u5e38,\u505c\u6b62\u5347\u7ea7"+taskId);
        }
        WebSocketBody body = new WebSocketBody();
        body.setStep("\u81ea\u52a8\u5347\u7ea7");
        //清空上次缓存信息
        AcquireApiHandle.allServerVersionMap = null;
        autoUpgradeExecute = true;
        //获取需要执行脚本的服务
        Map<String, String> serviceMap = getServiceName(taskId, "ecology");
        CloudUpgradeLogger.info("\u83b7\u53d6\u811a\u672c\u62bd\u53d6\u76ee\u5f55\u4e0b\uff0c\u9700\u8981\u6267\u884c\u811a\u672c\u7684\u670d\u52a1\u6570\u91cf\uff1a" + serviceMap.size());
        if (null == serviceMap || serviceMap.size() < 1) {
            CloudUpgradeLogger.info("----\u672c\u6b21\u5347\u7ea7\u6ca1\u6709\u9700\u8981\u6267\u884c\u811a\u672c\u7684\u670d\u52a1");
        }
        CloudHuaWeiYun huaWeiYun = huaWeiYunMapper.queryCloudUpgradeByTaskId(taskId);
        if (null == huaWeiYun || null == huaWeiYun.getServer_name()) {
            CloudUpgradeLogger.info("\u534e\u4e3a\u4e91\u4e0b\u8f7d\u6587\u4ef6\u540d\u83b7\u53d6\u5f02\u5e38,\u8bf7\u6392\u67e5\u5347\u7ea7\u8fc7\u7a0b\u4e2d\u7684\u4e0b\u8f7d");
            return failed("\u534e\u4e3a\u4e91\u4e0b\u8f7d\u6587\u4ef6\u540d\u83b7\u53d6\u5f02\u5e38,\u8bf7\u6392\u67e5\u5347\u7ea7\u8fc7\u7a0b\u4e2d\u7684\u4e0b\u8f7d");
        }
        // replaceAll takes a regular expression, so the dot in ".wes" matches any character. For
        // names ending in .wes the result is the same as with replace.
        String zipFileName = huaWeiYun.getServer_name().replaceAll(".wes", ".zip");
        String downloadZipName = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + zipFileName;
        String unzipFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId;
        File copyFile = new File(unzipFilePath);
        //解压目录已存在时不重复解压
        if (copyFile.exists()) {
            CloudUpgradeLogger.info("--\u672c\u6b21\u5347\u7ea7\u5df2\u7ecf\u89e3\u538b\u8fc7\u6587\u4ef6\uff0c\u65e0\u9700\u91cd\u590d\u89e3\u538b");
        } else {
            CloudUpgradeLogger.info("---\u5f00\u59cb\u5bf9downloadZipName" + downloadZipName + "\u8fdb\u884c\u89e3\u538b");
            boolean unzipFlag = CloudUnzipUtil.unzipCloudPackage(downloadZipName, unzipFilePath, "");
            if (!unzipFlag) {
                CloudUpgradeLogger.info("\u89e3\u538b\u5347\u7ea7\u5305\u5931\u8d25,\u505c\u6b62\u5347\u7ea7");
                return failed("\u89e3\u538b\u5347\u7ea7\u5305\u5931\u8d25,\u505c\u6b62\u5347\u7ea7");
            }
            //解压完成后,修改包的文件夹名称
            boolean changeFileNameFlag = changePackToServerName(unzipFilePath + File.separator + "ecology");
            if (!changeFileNameFlag) {
                CloudUpgradeLogger.info("---\u6839\u636emicro_server\u4e2d\u7ef4\u62a4\u7684\u5305\u540d\u548c\u670d\u52a1\u540d\u5173\u7cfb\uff0c\u4fee\u6539\u5305\u6587\u4ef6\u5939\u540d\u79f0\u4e3a\u670d\u52a1\u540d\u547d\u540d\u5931\u8d25\uff0c\u6682\u505c\u5347\u7ea7");
                return failed("\u6839\u636emicro_server\u4e2d\u7ef4\u62a4\u7684\u5305\u540d\u548c\u670d\u52a1\u540d\u5173\u7cfb\uff0c\u4fee\u6539\u5305\u6587\u4ef6\u5939\u540d\u79f0\u4e3a\u670d\u52a1\u540d\u547d\u540d\u5931\u8d25\uff0c\u6682\u505c\u5347\u7ea7");
            }
        }
        //获取本次升级所有servername
        Set<String> upgradeServerSet = CloudUnzipUtil.getZipPackUpgradeServer(unzipFilePath + File.separator + "ecology");
        if (null == upgradeServerSet || upgradeServerSet.size() < 1) {
            CloudUpgradeLogger.info("\u65e0\u6cd5\u83b7\u53d6\u89e3\u538b\u540e\u6587\u4ef6\u5305\u4e2d\u7684\u670d\u52a1,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u4e0b\u8f7d\u5305\u662f\u5426\u6b63\u5e38");
            return failed("\u65e0\u6cd5\u83b7\u53d6\u89e3\u538b\u540e\u6587\u4ef6\u5305\u4e2d\u7684\u670d\u52a1,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u4e0b\u8f7d\u5305\u662f\u5426\u6b63\u5e38");
        }
        CloudUpgradeLogger.info("---\u83b7\u53d6\u672c\u6b21\u5347\u7ea7\u6240\u6709\u6587\u4ef6\u5939\u540d\u79f0(\u6210\u529f)upgradeServerSet.size:" + upgradeServerSet.size());
        CloudMessage.cleanMemValue();
        int totalServer = upgradeServerSet.size();
        // getAllNodeNumber returns 0 both for services without nodes and when any lookup throws,
        // and either case stops the run here.
        int totalNode = getAllNodeNumber(upgradeServerSet);
        if (totalNode == 0) {
            CloudUpgradeLogger.info("\u83b7\u53d6\u8282\u70b9\u603b\u6570\u62a5\u9519\u5f02\u5e38\u963b\u65ad,AutoUpgrade\u9700\u6392\u67e5getAllNodeNumber\u4e2d\u62a5\u9519\u4fe1\u606f");
            return failed("\u83b7\u53d6\u8282\u70b9\u603b\u6570\u62a5\u9519\u5f02\u5e38\u963b\u65ad");
        }
        //nacos配置信息文件升级
        CloudUpgradeLogger.info("\u5904\u7406nacos\u914d\u7f6e\u6587\u4ef6\u5f00\u59cb***************unzipFilePath:"+unzipFilePath);
        // The nacos config from the unzipped package is applied before any script runs. Its
        // outcome is only logged, so a config failure does not stop the upgrade.
        upgradeNacosFile(unzipFilePath);
        int upgradeingServer = totalServer;
        int upgradeingNode = 0;
        int waitServer = 0;
        int waitNode = totalNode;
        int successServer = 0;
        int successNode = 0;
        int failedServer = 0;
        int failedNode = 0;
        JSONObject messageObj = new JSONObject();
        messageObj.put("totalServer", totalServer);
        messageObj.put("totalNode", totalNode);
        messageObj.put("upgradeingServer", upgradeingServer);
        messageObj.put("upgradeingNode", upgradeingNode);
        messageObj.put("waitServer", waitServer);
        messageObj.put("waitNode", waitNode);
        messageObj.put("successServer", successServer);
        messageObj.put("successNode", successNode);
        messageObj.put("failedServer", failedServer);
        messageObj.put("failedNode", failedNode);
        //内存变量信息更新(CloudMessage)
        CloudMessage.setTotalServerSet(upgradeServerSet);
        CloudMessage.setTotalServer(totalServer);
        CloudMessage.setTotalNode(totalNode);
        CloudMessage.setUpgradeingServer(upgradeingServer);
        CloudMessage.setUpgradeingNode(upgradeingNode);
        CloudMessage.setWaitServer(waitServer);
        CloudMessage.setWaitNode(waitNode);
        CloudMessage.setSuccessServer(successServer);
        CloudMessage.setSuccessNode(successNode);
        CloudMessage.setFailedServer(failedServer);
        CloudMessage.setFailedNode(failedNode);
        CloudUpgradeLogger.info("---\u5f00\u59cb\u811a\u672c\u6267\u884c\u7ebf\u7a0b---");
        //执行脚本
        if (null != serviceMap && serviceMap.size() > 0) {
            // sqlupgradeMap receives the script folder path from serviceMap for each chosen
            // service that has scripts and a database.
            Map<String, String> sqlupgradeMap = new HashMap<>();
            if(null ==  CloudUpgradeService.chooseServiceSet || CloudUpgradeService.chooseServiceSet.size()<=0){
                CloudUpgradeLogger.info("--\u9875\u9762\u672a\u9009\u62e9\u4efb\u4f55\u670d\u52a1\uff0c\u6216\u8005\u6ce8\u5165chooseServiceSet\u5f02\u5e38\uff0c\u6682\u505c\u5347\u7ea7");
                return failed(object.getString("message"));
            }
            for(String chooseName :chooseServiceSet){
                CloudUpgradeLogger.info("---\u9009\u4e2d\u8981\u5347\u7ea7\u7684\u670d\u52a1\u4e3a:"+ chooseName);
                if(serviceMap.containsKey(chooseName)){
                    UpMicroServerManager microServerManager = new UpMicroServerManager();
                    String dbname = null;
                    dbname = microServerManager.getDbNameByServerName(chooseName);
                    // A chosen service gets its scripts run only if its database name is non-empty
                    // and contains neither null nor NULL. A chosen service with scripts but no
                    // such name is passed to CloudExecuteSql.executeE10FrontSql instead.
                    if(null != dbname && dbname.length()>=1 && !dbname.contains("null") && !dbname.contains("NULL")){
                        sqlupgradeMap.put(chooseName,serviceMap.get(chooseName));
                    }else{
                        CloudUpgradeLogger.info("\u6ca1\u6709\u6570\u636e\u5e93\uff0c\u4e0d\u8fdb\u884c\u811a\u672c\u6267\u884c:"+chooseName);
                        //顺带处理E10前端的脚本
                        CloudExecuteSql.executeE10FrontSql(chooseName);
                    }
                }else{
                    CloudUpgradeLogger.info("--serviceMap\u4e2d\u6ca1\u6709\u9875\u9762\u9009\u4e2d\u7684\u670d\u52a1\uff0c\u53ef\u80fd\u662f\u8be5\u670d\u52a1\u6ca1\u6709\u5347\u7ea7\u811a\u672c\u9700\u8981\u6267\u884c-chooseName:"+chooseName);
                }
            }
            CloudExecuteSqlState executeSqlState = new CloudExecuteSqlState(messageObj);
            // A status of "0" from the script phase ends the run before any file is touched. Any
            // other status continues, and the services listed in CLOUD_SQLEXECUTE_STOP for the
            // task are dropped below.
            object = executeSqlState.executeSql(sqlupgradeMap, taskId,targetPage,operationType);
            String status = object.getString("status");
            if ("0".equals(status)) {
                CloudUpgradeLogger.info("---\u5347\u7ea7\u5931\u8d25");
                return failed(object.getString("message"));
            }
        }else{
            CloudUpgradeLogger.info("--\u6ca1\u6709\u9700\u8981\u6267\u884c\u811a\u672c\u7684\u670d\u52a1");
        }
        CloudUpgradeLogger.info("---\u811a\u672c\u6267\u884c\u7ebf\u7a0b\u7ed3\u675f,\u5f00\u59cb\u6587\u4ef6\u5347\u7ea7\u64cd\u4f5c");
        //判断升级是否被取消
        if(autoUpgradeExecute == false){
            return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
        }
        //获取脚本线程中，失败的服务列表
        List<CloudSqlExecuteStop> listStopServer  = exceptionMapper.queryCloudUpgradeByTaskId(taskId);
        //从升级中的服务数里扣除脚本失败的服务
        upgradeingServer = upgradeingServer - listStopServer.size();
        CloudUpgradeLogger.info("failedServer = listStopServer.size():"+listStopServer.size());
        failedServer = failedServer + listStopServer.size();
        messageObj.put("upgradeingServer",upgradeingServer);
        messageObj.put("failedServer",failedServer);
        Set<String> failedServerNameSet = new HashSet<>();
        if (null != listStopServer && listStopServer.size()>0){
            CloudUpgradeLogger.info("--\u811a\u672c\u6267\u884c\u8fc7\u7a0b\u629b\u51fa\u5f02\u5e38\uff0c\u5220\u9664\u5f02\u5e38\u7684\u670d\u52a1\uff0c\u4e0d\u5bf9\u8fd9\u4e9b\u670d\u52a1\u8fdb\u884c\u5347\u7ea7");
            String failServerNames = "";
            for(CloudSqlExecuteStop executeStop :listStopServer){
                if(null != executeStop.getServerName() && executeStop.getServerName().length()>1){
                    failServerNames = failServerNames+executeStop.getServerName()+",";
                    failedServerNameSet.add(executeStop.getServerName());

                    // Stopped services are removed from the set, so they are neither repacked nor
                    // given a file-upgrade thread.
                    if(upgradeServerSet.contains(executeStop.getServerName())){
                        upgradeServerSet.remove(executeStop.getServerName());
                    }
                }
            }
            // failedNode is counted from the stopped names alone, and waitNode is the total minus
            // those nodes. Successful nodes are still 0 at this point.
            failedNode = getAllNodeNumber(failedServerNameSet);
            waitNode = totalNode - failedNode;
            CloudUpgradeLogger.info("\u811a\u672c\u6267\u884c\u8fc7\u7a0b\uff0c\u5f02\u5e38\u7ec8\u6b62\u5347\u7ea7\u7684\u670d\u52a1\u4e3a:"+failServerNames+"///\u5931\u8d25\u8282\u70b9\u6570"+failedNode+"//\u5f85\u5347\u7ea7\u8282\u70b9\u6570:"+waitNode);
            messageObj.put("failedNode",failedNode);
            messageObj.put("upgradeingNode",0);
            messageObj.put("waitNode",waitNode);
        }
        // 到现在为止，还需要处理文件升级的服务数量为0，则失败
        if (null == upgradeServerSet || upgradeServerSet.size()< 1 ){
            CloudUpgradeLogger.info("\u9700\u8981\u8fdb\u884c\u6587\u4ef6\u5347\u7ea7\u7684\u670d\u52a1\u6570\u91cf\u4e3a\u7a7a\uff0c\u505c\u6b62\u5347\u7ea7");
            return failed("\u5347\u7ea7\u5931\u8d25");
        }
        //升级取消判断
        if(autoUpgradeExecute == false){
            return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
        }
        //message推送
        Set<String> failedNodeMap = getFailedNodeSet(failedServerNameSet);
        CloudMessage.setFailedNodeMap(failedNodeMap);
        CloudMessage.setFailedServerMap(failedServerNameSet);
        CloudMessage.setFailedServer(failedServer);
        CloudMessage.setFailedNode(failedNode);
        CloudMessage.setSuccessNode(successNode);
        CloudMessage.setSuccessServer(successServer);
        CloudMessage.setTotalServer(totalServer);
        CloudMessage.setTotalNode(totalNode);
        CloudMessage.setUpgradeingNode(upgradeingNode);
        CloudMessage.setUpgradeingServer(upgradeingServer);
        CloudMessage.setWaitServer(waitServer);
        CloudMessage.setWaitNode(waitNode);
        body.setStep("4");
        JSONObject data = new JSONObject();
        data.put("messageObj", messageObj);
        body.setData(data);
        new WebSocketSender().send(body,targetPage);
        //整体文件升级
        CloudUpgradeLogger.info("---\u5f00\u59cb\u8fdb\u5165\u6587\u4ef6\u5347\u7ea7----");
        //需要特殊处理的服务
        String changeFileName = "weaver-im";
        CloudUpgradeLogger.info("--\u56e0\u4e3a\u4e0a\u4e00\u6b65\u5df2\u7ecf\u6267\u884c\u8fc7\u811a\u672c\uff0c\u6b64\u65f6\u76f4\u63a5\u5bf9sqlupgrade\u6587\u4ef6\u5939\u91cd\u547d\u540d\u4e3adata");
        //执行取消判断
        if(autoUpgradeExecute == false){
            return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
        }
        //脚本：sqlupgrade 变更为文件data
        for (String serverName : upgradeServerSet) {
            // The scripts have already run, so each remaining service's WEB-INF/classes/sqlupgrade
            // folder in the unzipped package is renamed to data before repacking. renameTo's
            // result is not checked, so a service without that folder simply keeps its layout.
            String sqlupgradePath = unzipFilePath + File.separator + "ecology" + File.separator + serverName + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade";
            String renameDataPath = unzipFilePath + File.separator + "ecology" + File.separator + serverName + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "data";
            File sqlupgradeFile = new File(sqlupgradePath);
            sqlupgradeFile.renameTo(new File(renameDataPath));
        }
        //开始对各服务文件夹执行打包操作
        CloudUpgradeLogger.info("\u5f00\u59cb\u5bf9\u5404\u4e2a\u670d\u52a1\u8fdb\u884c\u6253\u5305,\u6587\u4ef6\u5347\u7ea7\u524d\u51c6\u5907\u5de5\u4f5c");
        for (String serverName : upgradeServerSet) {
            //重新打包路径
            String serverNameDir = unzipFilePath + File.separator + "ecology" + File.separator + serverName;
            //IM 特殊处理
            if (serverName.equals(changeFileName)) {
                CloudUpgradeLogger.info("\u5f00\u59cb\u5bf9weaver-im\u89e3\u538b\u540e\u6587\u4ef6\u8fdb\u884c\u5904\u7406");
                String changeImPath = "/opt/e-monitor" + File.separatorChar + "cloudversionupgrade" + File.separator + "changeIm.sh";
                File changeIMFileSource = new File(changeImPath);
                if (!changeIMFileSource.exists()) {
                    CloudUpgradeLogger.info("\u627e\u4e0d\u5230changeIMFileSource\u6587\u4ef6:" + changeImPath + "//wevaer-im\u5347\u7ea7\u5931\u8d25");
                    return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
                }
                //复制changeIm.sh 到服务目录
                String copyFileShell = " cp " + changeImPath + " " + serverNameDir;
                CloudUpgradeLogger.info("\u5f00\u59cb\u6267\u884ccopyFileShell:" + copyFileShell);
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(copyFileShell, 0L, null, null);
                File changeIMFileTarget = new File(serverNameDir + File.separator + "changeIm.sh");
                if (!changeIMFileTarget.exists()) {
                    CloudUpgradeLogger.info("\u627e\u4e0d\u5230changeIMFileTarget\u6587\u4ef6:" + changeIMFileTarget.getAbsolutePath() + "//wevaer-im\u5347\u7ea7\u5931\u8d25");
                    return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
                }
                String command = "chmod  755 " + changeIMFileTarget.getAbsolutePath();
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(command, 0L, null, null);
                CloudUpgradeLogger.info("\u8d4b\u6743\u7ed3\u675f,\u5f00\u59cb\u6267\u884cshell\u811a\u672c");
                String cmd = "bash " + changeIMFileTarget.getAbsolutePath();
                CloudUpgradeLogger.info("cmd:" + cmd + "//direction:" + serverNameDir);
                // executeCmd is given the service folder along with the bash command. Its output
                // is only logged, so a failing script does not stop the packing.
                String responses = ToolUtilShell.executeCmd(cmd, serverNameDir);
                CloudUpgradeLogger.info("\u8c03\u7528IM\u63d0\u4f9b\u7684changeIm.sh\u811a\u672c\u6267\u884c\u8fd4\u56de\u7ed3\u679c:" + responses);
            }
            //更新完成后打包
            File serverDirFile = new File(serverNameDir);
            String packFileName = unzipFilePath + File.separator + "ecology" + File.separator + serverName + ".zip";
            File packFile = new File(packFileName);
            // Each service folder is packed into a zip of the same name beside it, so ecology/hrm
            // becomes ecology/hrm.zip.
            ZipUtils.packDir(serverDirFile, packFile);
        }
        CloudUpgradeLogger.info("----\u5bf9\u5404\u670d\u52a1\u91cd\u65b0\u6253\u5305\u6210\u529f---");
        //获取各服务的节点信息
        Map<String, List<ServerInfo>> allServerMap = getAllServiceNodeInfo(upgradeServerSet, taskId);
        //为每个已注册状态的服务启动文件升级线程
        Set<String> fialedFileUpgradeSet = new HashSet<String>();
        for (String serverName : allServerMap.keySet()) {
            CloudServerUpgradeFileStatus serverStatus = CloudTaskManager.getCloudServerStatusMap().get(serverName);
            // Services without a registered status are collected and skipped, not started.
            if (null == CloudTaskManager.getCloudServerStatusMap() || null == CloudTaskManager.getCloudServerStatusMap().get(serverName)) {
                CloudUpgradeLogger.info("---\u5185\u5b58\u4e2d\u5bf9\u6587\u4ef6\u5347\u7ea7\u670d\u52a1\u72b6\u6001\u672a\u6ce8\u518c,\u505c\u6b62\u672c\u670d\u52a1\u7684\u5347\u7ea7,\u4e25\u91cd\u95ee\u9898\uff01\uff01\uff01\uff01");
                fialedFileUpgradeSet.add(serverName);
                continue;
            }
            //是否整服务升级标识
            Boolean isFullUpgardeFlag = isFullUpgradeFlag(taskId, serverName);
            // Each file-upgrade thread receives the task, the service, the page, its status object
            // and the full-package flag. The main thread does not join these threads; it waits on
            // the status map instead.
            ServeFileUpgradeThread fileUpgradeThread = new ServeFileUpgradeThread(taskId, serverName,targetPage,serverStatus,isFullUpgardeFlag);
            Thread thread = new Thread(fileUpgradeThread);
            thread.start();
        }
        //升级失败状态汇总
        updateCloudMessageByFailed(fialedFileUpgradeSet);
        Set<String> upprocessUpdateSet = new HashSet<>();
        boolean blockFlag = true;
        // Polls the shared status map every 3 seconds until every service reports its file upgrade
        // finished. A service seen finished for the first time triggers one progress push, and
        // upprocessUpdateSet keeps that push from repeating. weaver-im is only recorded there,
        // since its restart follows after the loop.
        while (blockFlag) {
            //取决于状态是否执行完成
            Map<String, CloudServerUpgradeFileStatus> cloudServerMap = CloudTaskManager.getCloudServerStatusMap();
            if (null == cloudServerMap || cloudServerMap.size() < 1) {
                CloudUpgradeLogger.info("\u5347\u7ea7\u5f02\u5e38\u7ed3\u675f,cloudServerMap\u4e3a\u7a7a\uff0c\u6587\u4ef6\u5347\u7ea7\u72b6\u6001\u5f02\u5e38");
                return failed("\u5347\u7ea7\u5f02\u5e38\u7ed3\u675f,cloudServerMap\u4e3a\u7a7a\uff0c\u6587\u4ef6\u5347\u7ea7\u72b6\u6001\u5f02\u5e38\u3002");
            }
            Set<String> serverNameSetStatus = cloudServerMap.keySet();
            boolean switchFlag = true;
            //全部执行完成，退出阻塞循环，不完成继续执行
            for (String key : serverNameSetStatus) {
                CloudServerUpgradeFileStatus fileStatus = cloudServerMap.get(key);
                //准备websocket推送数据
                if (fileStatus.isUpgradeFinshed() == false) {
                    CloudUpgradeLogger.info("\u8be5\u670d\u52a1\u5347\u7ea7\u7ebf\u7a0b\u672a\u7ed3\u675f:" + fileStatus.getServerName());
                    switchFlag = false;
                }
                if (fileStatus.isUpgradeFinshed() == true && !upprocessUpdateSet.contains(fileStatus.getServerName())) {
                    upprocessUpdateSet.add(fileStatus.getServerName());
                    body.setStep("4");
                    JSONObject msgData = new JSONObject();
                    //weaver-im 在此只做文件升级,启停在全部服务完成后处理
                    if(fileStatus.getServerName().contains("weaver-im")){
                        CloudUpgradeLogger.info("weaver-im\u6587\u4ef6\u64cd\u4f5c\u7ed3\u675f\uff0c\u542f\u505c\u64cd\u4f5c\u5c1a\u672a\u8fdb\u884c\uff0c\u7b49\u5230\u5904\u7406");
                        continue;
                    }
                    msgData.put("messageObj", getWsMessageObj());
                    body.setData(msgData);
                    CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
                    new WebSocketSender().send(body,targetPage);
                }
            }
            if (switchFlag) {
                blockFlag = false;
            }
            if (blockFlag) {
                //循环隔3秒醒来询问一次
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //weaver-im的处理,所有服务首先都要处理完成以后再进行此操作
        if (allServerMap.keySet().contains("weaver-im")) {
            CloudUpgradeLogger.info("\u5f00\u59cb\u4f9d\u6b21\u91cd\u542fweaver-im\u670d\u52a1");
            List<ServerInfo> infoListIM = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
            CloudUpgradeLogger.info("weaver-im\u4e00\u5171\uff1a"+infoListIM.size());
            for (ServerInfo info : infoListIM) {
                boolean stopFlag = stopUpgradeServer(info);
                if (stopFlag == false) {
                    //服务停止失败
                    CloudUpgradeLogger.info("\u505c\u670d\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                    body.setStep("4");
                    JSONObject msgData = new JSONObject();
                    msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                    body.setData(msgData);
                    CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
                    // With the in-memory success set empty, successMsg with type 0 falls back to
                    // the database rows for the task.
                    CloudMessage.setSuccessServerMap(new HashSet<String>());
                    return failed("\u505c\u670d\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                } else {
                    CloudUpgradeLogger.info("\u505c\u670d\u6210\u529f," + info.getIpPortServerName() + "\u5f00\u59cb\u542f\u52a8weaver-im" + info.getIpPortServerName());
                    Map<String, Object> startPar = new HashMap<String, Object>();
                    startPar.put("id", info.getId());
                    boolean startFlag = restart(startPar);
                    if (startFlag == false) {
                        CloudUpgradeLogger.info("\u542f\u52a8weaver-im\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                        body.setStep("4");
                        JSONObject msgData = new JSONObject();
                        msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                        body.setData(msgData);
                        CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
                        CloudMessage.setSuccessServerMap(new HashSet<String>());
                        return failed("\u542f\u52a8weaver-im\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                    } else {
                        CloudUpgradeLogger.info("\u542f\u52a8IM\u6210\u529f:" + info.getIpPortServerName());
                    }
                }
            }
            body.setStep("4");
            JSONObject msgData = new JSONObject();
            msgData.put("messageObj", getWsMessageObj());
            body.setData(msgData);
            CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
            new WebSocketSender().send(body,targetPage);
        }
        //服务成功列表
        Set<String> successServerForNacos = new HashSet<String>();
        //查询本次升级成功的服务
        String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '0' and taskId= ?";
        CloudUpgradeLogger.info("\u67e5\u8be2\u83b7\u53d6\u672c\u6b21\u5347\u7ea7\u6210\u529f\u7684\u670d\u52a1query_Sql:"+query_Sql);
        // Succeeded services are read from cloud_up_process rows with upgradeFlag '0' for the
        // task. The set only removes repeats; the contains check just decides which line is
        // logged.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, taskIdFromCurl.toString());
        if (null != mapList && mapList.size() > 0) {
            Map<String, Object> nameMap = null;
            for (int i = 0; i < mapList.size(); i++) {
                nameMap = mapList.get(i);
                if (null == nameMap || nameMap.size() <= 0) {
                    continue;
                }
                String server_name = nameMap.get("server_name") + "";
                if (null != successServerForNacos && successServerForNacos.size() > 0 && successServerForNacos.contains(server_name)) {
                    CloudUpgradeLogger.info("successServerForNacos\u4e2d\u5df2\u8bb0\u5f55\u8be5\u670d\u52a1");
                } else {
                    CloudUpgradeLogger.info("");
                    successServerForNacos.add(server_name);
                }
            }
        }
        // Setting upgrade_step to 2 closes the task. checkTaskIdFlag accepts only step 1, so later
        // calls with this task id are refused.
        CloudUpgrade upgrade = new CloudUpgrade();
        upgrade.setTaskId(taskId);
        upgrade.setUpgrade_step("2");
        //更新表E_Monitor,升级步骤置为2
        cloudupgradeMapper.updateTableEMonitor(upgrade, taskId);
        try {
            Thread.sleep(800);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Clearing the list drops the ids of every thread registered during preparation and during
        // this run.
        currentLongThreadIdList.clear();
        return successed("\u5347\u7ea7\u7ed3\u675f");
    }

    /**
     * Cancel switch for the execution phase. autoUpgrade and autoUpgradeByCurl set it to true at
     * their start and return a failure at each checkpoint where it is false. The checkpoints sit
     * between phases, so a script run or file threads that have already started are not
     * interrupted by it.
     */
    public static boolean autoUpgradeExecute = true;
    /**
     * 升级总入口
     * @param request
     * @return
     */
    public JSONObject autoUpgrade(HttpServletRequest request) {
        //获取taskid
        String taskId = (String)request.getAttribute("taskId") ;
        // Main execution phase for a task whose preparation has finished. It unzips the downloaded
        // package if needed, runs the chosen services' scripts, repacks the remaining services and
        // runs one file-upgrade thread per service. It waits for all of them before restarting
        // weaver-im and closing the task, so the request blocks until the end.
        JSONObject object = new JSONObject();
        //获取目标页面
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        //升级类型
        String operationType = Util.null2String(request.getAttribute("operationType"));

        long currentLongThreadId=Thread.currentThread().getId();
        currentLongThreadIdList.add(currentLongThreadId);

        // Without a task id the call fails at once. With one, the task must still be at step 1 and
        // must not be cancelled.
        if(null != taskId && taskId.length() >= 1){


            //检测taskid是否复合升级规定的状态
            boolean checkTaskFlag = checkTaskIdFlag(taskId);

            if(!checkTaskFlag){
                CloudUpgradeLogger.info("---传入的taskId状态异常,请联系管理员检查升级状态:" + taskId);
                return failed("传入的taskId状态异常,停止升级" + taskId);
            }

            //websocket推送消息
            WebSocketBody body = new WebSocketBody();

            body.setStep("自动升级");

            //第一步解压,获取需要升级的服务
            AcquireApiHandle.allServerVersionMap = null ;
            autoUpgradeExecute = true ;
            //获取自动化升级目录下需要执行脚本的服务
            Map<String, String> serviceMap = getServiceName(taskId, "ecology");
            CloudUpgradeLogger.info("获取脚本抽取目录下，需要执行脚本的服务数量：" + serviceMap.size());
            if(null == serviceMap || serviceMap.size() < 1){
                //serviceMap为空，不影响后续的文件升级操作，只是跳过脚本执行步骤
                CloudUpgradeLogger.info("----本次升级没有需要执行脚本的服务");
            }

            /**
             * 获取华为云升级信息
             */
            CloudHuaWeiYun huaWeiYun = huaWeiYunMapper.queryCloudUpgradeByTaskId(taskId);
            if(null != huaWeiYun && null != huaWeiYun.getServer_name()){
                String zipFileName = huaWeiYun.getServer_name().replaceAll(".wes", ".zip");
                // 升级包所在路径
                String downloadZipName = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + zipFileName;

                String unzipFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId;
                //解压目录已存在则不进行文件解压
                File file = new File(unzipFilePath);
                // An existing task folder under the unzip path is reused, so the unzip and rename
                // run at most once per task.
                if(file.exists()){
                    CloudUpgradeLogger.info("--本次升级已经解压过文件，无需重复解压");
                }else{
                    CloudUpgradeLogger.info("---开始对downloadZipName" + downloadZipName + "进行解压");
                    //将整个zip包解压到指定目录
                    boolean unzipFlag = CloudUnzipUtil.unzipCloudPackage(downloadZipName, unzipFilePath, "");
                    if(!unzipFlag){
                        CloudUpgradeLogger.info("解压升级包失败,停止升级");
                        return failed("解压升级包失败,停止升级");
                    }
                    
                    //升级包修改为服务正式名称
                    boolean changeFileNameFlag = changePackToServerName(unzipFilePath + File.separator + "ecology");
                    if(!changeFileNameFlag){
                        CloudUpgradeLogger.info("---根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                        return failed("根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                    }
                }

                //获取本次升级涉及的所有的服务
                Set<String> upgradeServerSet = CloudUnzipUtil.getZipPackUpgradeServer(unzipFilePath + File.separator + "ecology");

                if(null != upgradeServerSet && upgradeServerSet.size() >= 1){
                    CloudUpgradeLogger.info("---获取本次升级所有文件夹名称(成功)upgradeServerSet.size:" + upgradeServerSet.size());

                    //初始化升级页面信息
                    CloudMessage.cleanMemValue();


                    //upgradeServerSet本次所有服务的总数
                    int totalServer = upgradeServerSet.size();
                    //服务所有的节点数量
                    int totalNode = getAllNodeNumber(upgradeServerSet);

                    // A node count of zero stops the run before nacos or any script is touched.
                    if(totalNode == 0){
                        CloudUpgradeLogger.info("获取节点总数报错异常阻断,AutoUpgrade需排查getAllNodeNumber中报错信息");
                        return failed("获取节点总数报错异常阻断");
                    }


                    //升级前配置nacos配置文件
                    CloudUpgradeLogger.info("处理nacos配置文件开始***************unzipFilePath:" + unzipFilePath);
                    // The nacos config is processed before scripts and files. Only its log
                    // reflects the outcome.
                    upgradeNacosFile(unzipFilePath);
                    //正在升级的服务
                    int upgradeingServer = totalServer;
                    //正在升级的节点数量
                    int upgradeingNode = 0;
                    //等待升级的服务
                    int waitServer = 0;
                    //等待的节点数量
                    int waitNode = totalNode;
                    //升级成功的服务
                    int successServer = 0;
                    //升级成功的节点数量
                    int successNode = 0;
                    //升级失败的服务
                    int failedServer = 0;
                    //升级失败的节点数
                    int failedNode = 0;

                    //用于给页面展示 totalServer&totalNode
                    JSONObject messageObj = new JSONObject();
                    // At the start every service counts as upgrading and every node as waiting.
                    // messageObj is the first snapshot for the page, and it is also passed to
                    // CloudExecuteSqlState for the script phase.
                    messageObj.put("totalServer",totalServer);
                    messageObj.put("totalNode",totalNode);
                    messageObj.put("upgradeingServer",upgradeingServer);
                    messageObj.put("upgradeingNode",upgradeingNode);
                    messageObj.put("waitServer",waitServer);
                    messageObj.put("waitNode",waitNode);
                    messageObj.put("successServer",successServer);
                    messageObj.put("successNode",successNode);
                    messageObj.put("failedServer",failedServer);
                    messageObj.put("failedNode",failedNode);

                    //内存写入数据status
                    CloudMessage.setTotalServerSet(upgradeServerSet);
                    CloudMessage.setTotalServer(totalServer);
                    CloudMessage.setTotalNode(totalNode);
                    CloudMessage.setUpgradeingServer(upgradeingServer);
                    CloudMessage.setUpgradeingNode(upgradeingNode);
                    CloudMessage.setWaitServer(waitServer);
                    CloudMessage.setWaitNode(waitNode);
                    CloudMessage.setSuccessServer(successServer);
                    CloudMessage.setSuccessNode(successNode);
                    CloudMessage.setFailedServer(failedServer);
                    CloudMessage.setFailedNode(failedNode);

                    //第二步 执行sql脚本
                    Map<String, String> sqlupgradeMap;
                    CloudUpgradeLogger.info("---开始脚本执行线程---");
                    // Only services that are both chosen on the page and have a script folder are
                    // considered. A chosen service without scripts is only logged, and its files
                    // are still upgraded if it is in the unzipped package.
                    if (null != serviceMap && serviceMap.size() > 0) {
                        sqlupgradeMap = new HashMap<>();
                        if (null == chooseServiceSet || chooseServiceSet.size() <= 0) {
                            CloudUpgradeLogger.info("--页面未选择任何服务，或者注入chooseServiceSet异常，暂停升级");
                            return failed(object.getString("message"));
                        }

                        //根据选中升级的服务获取到对应路径的sql脚本文件
                        for (String chooseName : chooseServiceSet) {
                            CloudUpgradeLogger.info("---选中要升级的服务为:" + chooseName);
                            if(serviceMap.containsKey(chooseName)){
                                //判断当前服务是否存在DB配置
                                String dbname =
                                        new UpMicroServerManager().getDbNameByServerName(chooseName);
                                // An empty database name, or one containing null or NULL, counts
                                // as no database.
                                if(null != dbname && dbname.length() >= 1 &&
                                        !dbname.contains("null") && !dbname.contains("NULL")){
                                    sqlupgradeMap.put(chooseName, serviceMap.get(chooseName));
                                }else{
                                    CloudUpgradeLogger.info("没有数据库，不进行脚本执行:" + chooseName);

                                    // Chosen services that have scripts but no database still go
                                    // through executeE10FrontSql.
                                    CloudExecuteSql.executeE10FrontSql(chooseName);

                                }
                            }else{
                                CloudUpgradeLogger.info(
                                        "--serviceMap中没有页面选中的服务，可能是该服务没有升级脚本需要执行-chooseName:" + chooseName);
                            }
                        }

                        //执行脚本操作
                        CloudExecuteSqlState executeSqlState = new CloudExecuteSqlState(messageObj);
                        // A status of "0" ends the run before any file is touched. Any other
                        // status continues, even if some services stopped on errors.
                        object = executeSqlState.executeSql(sqlupgradeMap,taskId,targetPage,operationType);
                        String status = object.getString("status");
                        if ("0".equals(status)) {
                            //执行脚本失败，直接退出
                            CloudUpgradeLogger.info("---升级失败");
                            return failed(object.getString("message"));
                        }
                    } else {
                        CloudUpgradeLogger.info("--没有需要执行脚本的服务");
                    }

                    CloudUpgradeLogger.info("---脚本执行线程结束,开始文件升级操作");

                    //升级被取消则停止
                    if(!autoUpgradeExecute){return failed("升级被取消");}

                    /**
                     * 获取脚本执行异常停止的服务
                     */
                    List<CloudSqlExecuteStop> listStopServer =
                            exceptionMapper.queryCloudUpgradeByTaskId(taskId);
                    // failedServer is set to the stop count here, while autoUpgradeByCurl adds the
                    // count to it. Both start from 0, so the result is the same.
                    upgradeingServer = upgradeingServer - listStopServer.size();
                    CloudUpgradeLogger.info("failedServer = listStopServer.size():" + listStopServer.size());
                    failedServer = listStopServer.size();
                    messageObj.put("upgradeingServer",upgradeingServer);
                    messageObj.put("failedServer",failedServer);

                    Set<String> failedServerNameSet = new HashSet<>();
                    //判断是否存在脚本执行异常停止的服务
                    if(null != listStopServer && listStopServer.size() > 0){
                        CloudUpgradeLogger.info("--脚本执行过程抛出异常，删除异常的服务，不对这些服务进行升级");
                        String failServerNames = "";

                        //对异常停止的服务剔除,不对这些服务进行升级
                        for (CloudSqlExecuteStop executeStop: listStopServer) {
                            if(null != executeStop.getServerName() && executeStop.getServerName().length() > 1){
                                failServerNames = failServerNames + executeStop.getServerName() + ",";
                                failedServerNameSet.add(executeStop.getServerName());
                                // Removing the stopped services keeps them out of the rename, the
                                // repacking and the file threads.
                                if(upgradeServerSet.contains(executeStop.getServerName())){
                                    //剔除执行异常的服务
                                    upgradeServerSet.remove(executeStop.getServerName());
                                }
                            }
                        }

                        // Failed nodes are counted over every stopped service, including ones that
                        // are not in the unzipped set.
                        failedNode = getAllNodeNumber(failedServerNameSet);
                        //等待的节点数量
                        waitNode = totalNode - failedNode;

                        CloudUpgradeLogger.info(
                                "脚本执行过程，异常终止升级的服务为:" + failServerNames + "///失败节点数" + failedNode
                                        + "//待升级节点数:" + waitNode);
                        messageObj.put("failedNode",failedNode);
                        //正在升级的节点数量为0
                        messageObj.put("upgradeingNode",0);
                        messageObj.put("waitNode",waitNode);
                    }

                    // If every service stopped during the scripts, no files are left to upgrade
                    // and the run fails.
                    if(null == upgradeServerSet || upgradeServerSet.size() < 1){
                        CloudUpgradeLogger.info("需要进行文件升级的服务数量为空，停止升级");
                        return failed("升级失败");
                    }

                    //升级被取消则停止
                    if(!autoUpgradeExecute){return failed("升级被取消");}

                    //获取失败服务的节点
                    Set<String> failedNodeMap = getFailedNodeSet(failedServerNameSet);
                    //初始化所有内存属性
                    CloudMessage.setFailedNodeMap(failedNodeMap);
                    // From here on CloudMessage holds this run's counters. The later pushes and
                    // successMsg and failedMsg read them.
                    CloudMessage.setFailedServerMap(failedServerNameSet);
                    CloudMessage.setFailedServer(failedServer);
                    CloudMessage.setFailedNode(failedNode);
                    CloudMessage.setSuccessNode(successNode);
                    CloudMessage.setSuccessServer(successServer);
                    CloudMessage.setTotalServer(totalServer);
                    CloudMessage.setTotalNode(totalNode);
                    CloudMessage.setUpgradeingNode(upgradeingNode);
                    CloudMessage.setUpgradeingServer(upgradeingServer);
                    CloudMessage.setWaitServer(waitServer);
                    CloudMessage.setWaitNode(waitNode);

                    body.setStep("4");
                    //页面初次进入正常升级的状态信息
                    JSONObject data = new JSONObject();
                    data.put("messageObj", messageObj);
                    body.setData(data);
                    WebSocketSender webSocketSender = new WebSocketSender();
                    //发送ws消息
                    webSocketSender.send(body, targetPage);
                    CloudUpgradeLogger.info("---开始进入文件升级----");

                    /**
                     * 遍历各服务,此时unzipFilePath路径包含sqlupgrade
                     */
                    CloudUpgradeLogger.info("--因为上一步已经执行过脚本，此时直接对sqlupgrade文件夹重命名为data");
                    if(!autoUpgradeExecute){return failed("升级被取消");}
                    for(String serverName : upgradeServerSet){
                        //sqlupgrade目录重命名为data
                        String sqlupgradePath = unzipFilePath + File.separator + "ecology" + File.separator + serverName +File.separator+ "webapps" + File.separator +"ROOT" +File.separator + "WEB-INF" + File.separator +"classes" + File.separator + "sqlupgrade";
                        // The sqlupgrade folder becomes data only in the unzipped copy that is
                        // packed next. The scripts themselves ran from the sqlexecute folders.
                        String renameDataPath = unzipFilePath + File.separator + "ecology" + File.separator + serverName +File.separator+ "webapps" + File.separator +"ROOT" +File.separator + "WEB-INF" + File.separator +"classes" + File.separator + "data";
                        File sqlupgradeFile =new File(sqlupgradePath);
                        sqlupgradeFile.renameTo(new File(renameDataPath));
                    }
                    CloudUpgradeLogger.info("开始对各个服务进行打包,文件升级前准备工作");
                    for(String serverName : upgradeServerSet){
                        //获取服务文件夹所在目录
                        String serverNameDir = unzipFilePath + File.separator + "ecology"+File.separator+serverName;

                        // weaver-im is the only service that gets its changeIm.sh step before
                        // packing.
                        if(serverName.equals("weaver-im")){
                            CloudUpgradeLogger.info("开始对weaver-im解压后文件进行处理");
                            //如果是IM，需要执行shell脚本
                            //判断/opt/e-monitor/cloudversionupgrade/changeIm.sh文件是否存在
                            String changeImPath = "/opt/e-monitor" + File.separatorChar + "cloudversionupgrade" + File.separator + "changeIm.sh";
                            File changeIMFileSource = new File(changeImPath);
                            if(!changeIMFileSource.exists()){
                                CloudUpgradeLogger.info("找不到changeIMFileSource文件:" + changeImPath +"//wevaer-im升级失败");
                                return failed("升级被取消");
                            }else{
                                //复制changeIm.sh到服务目录并赋予执行权限
                                String copyFileShell = " cp " +changeImPath + " " + serverNameDir;
                                CloudUpgradeLogger.info("开始执行copyFileShell:" + copyFileShell);

                                UtilShell.getInstance();
                                UtilShell.doLinuxShellByJava(copyFileShell, 0L, null, null);

                                File changeIMFileTarget =new File(serverNameDir + File.separator + "changeIm.sh");
                                if(!changeIMFileTarget.exists()){
                                    CloudUpgradeLogger.info("找不到changeIMFileTarget文件:" + changeIMFileTarget.getAbsolutePath() +"//wevaer-im升级失败");
                                    return failed("升级被取消");
                                }
                                // The cp and chmod commands run through UtilShell without their
                                // output being checked. Only the presence of the copied script is
                                // verified.
                                String  command = "chmod " + " 755 " + changeIMFileTarget.getAbsolutePath();
                                UtilShell.getInstance();
                                UtilShell.doLinuxShellByJava(command, 0L, null, null);

                                CloudUpgradeLogger.info("赋权结束,开始执行shell脚本");
                                String cmd = "bash "+ changeIMFileTarget.getAbsolutePath();
                                CloudUpgradeLogger.info("cmd:"+ cmd + "//direction:" + serverNameDir);

                                String responses = ToolUtilShell.executeCmd(cmd, serverNameDir);
                                CloudUpgradeLogger.info("调用IM提供的changeIm.sh脚本执行返回结果:" + responses);
                            }
                        }

                        File serverDirFile = new File(serverNameDir);
                        String packFileName = unzipFilePath+ File.separator + "ecology"+File.separator + serverName+".zip";
                        File packFile = new File(packFileName);

                        // Every remaining service, weaver-im included, ends up as a zip beside its
                        // folder.
                        ZipUtils.packDir(serverDirFile, packFile);
                    }
                    CloudUpgradeLogger.info("----对各服务重新打包成功---");


                    //开启每个服务的线程
                    Map<String, List<ServerInfo>> allServerMap = getAllServiceNodeInfo(upgradeServerSet, taskId);

                    //判断服务是否已在内存中注册文件升级状态
                    Set<String> fialedFileUpgradeSet = new HashSet<>();
                    // Only services with registered nodes appear in allServerMap, so a service
                    // without nodes gets no thread.
                    for(String serverName : allServerMap.keySet()){
                        CloudServerUpgradeFileStatus serverStatus =
                                CloudTaskManager.getCloudServerStatusMap().get(serverName);
                        // A service with no status in CloudTaskManager is counted as failed and
                        // skipped, not started.
                        if(null == CloudTaskManager.getCloudServerStatusMap() || null == CloudTaskManager.getCloudServerStatusMap().get(serverName)){
                            CloudUpgradeLogger.info("---内存中对文件升级服务状态未注册,停止本服务的升级,严重问题！！！！");
                            fialedFileUpgradeSet.add(serverName);
                            continue;
                        }
                        //是否全量升级
                        Boolean isFullUpgardeFlag = isFullUpgradeFlag(taskId, serverName);
                        //开启文件升级线程
                        ServeFileUpgradeThread fileUpgradeThread = new ServeFileUpgradeThread(taskId, serverName, targetPage, serverStatus,isFullUpgardeFlag);
                        // The threads run unjoined. Their progress is seen only through the status
                        // objects polled below.
                        Thread thread = new Thread(fileUpgradeThread);
                        thread.start();
                    }

                    //按失败服务更新升级信息
                    updateCloudMessageByFailed(fialedFileUpgradeSet);

                    //已推送完成消息的服务集合
                    Set<String> upprocessUpdateSet = new HashSet<>();
                    //等待所有文件升级线程结束
                    boolean blockFlag = true;

                    // The loop has no time limit. It ends only when every status in the map
                    // reports finished, or fails when the map is missing or empty.
                    while (blockFlag){
                        Map<String, CloudServerUpgradeFileStatus> cloudServerMap = CloudTaskManager.getCloudServerStatusMap();
                        if(null == cloudServerMap || cloudServerMap.size() < 1){
                            CloudUpgradeLogger.info("升级异常结束,cloudServerMap为空，文件升级状态异常");
                            return failed("升级异常结束,cloudServerMap为空，文件升级状态异常。");
                        }
                        Set<String> serverNameSetStatus = cloudServerMap.keySet();
                        //开关
                        boolean switchFlag = true ;
                        for(String key : serverNameSetStatus){
                            CloudServerUpgradeFileStatus fileStatus = cloudServerMap.get(key);
                            if(fileStatus.isUpgradeFinshed() == false){
                                CloudUpgradeLogger
                                        .info("该服务升级线程未结束:" +fileStatus.getServerName());
                                switchFlag = false ;
                            }
                            // A service that is finished for the first time is recorded, so its
                            // push happens only once.
                            if(fileStatus.isUpgradeFinshed() == true && !upprocessUpdateSet.contains(fileStatus.getServerName())){
                                upprocessUpdateSet.add(fileStatus.getServerName());
                                body.setStep("4");
                                JSONObject msgData = new JSONObject();
                                // weaver-im gets no push here, because its nodes are still to be
                                // stopped and started.
                                if(fileStatus.getServerName().contains("weaver-im")){
                                    //IM需等待后续启停操作
                                    CloudUpgradeLogger.info("weaver-im文件操作结束，启停操作尚未进行，等到处理");
                                }else{
                                    msgData.put("messageObj", getWsMessageObj());
                                    body.setData(msgData);

                                    CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                                    webSocketSender = new WebSocketSender();
                                    //发送ws消息
                                    webSocketSender.send(body, targetPage);
                                }

                            }
                        }
                        if(switchFlag){
                            //阻塞完成
                            blockFlag = false ;
                        }
                        //睡眠3s
                        if(blockFlag){
                            try {
                                Thread.sleep(3000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //升级服务中包含weaver-im时依次重启
                    if(allServerMap.keySet().contains("weaver-im")){
                        // weaver-im nodes are restarted one after another, each stopped and then
                        // started, and only after every file thread has finished. A stop or start
                        // failure returns at once and leaves the later nodes untouched.
                        CloudUpgradeLogger.info("开始依次重启weaver-im服务");
                        List<ServerInfo> infoListIM=  ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
                        CloudUpgradeLogger.info("weaver-im一共：" + infoListIM.size());
                        for(ServerInfo info:infoListIM){
                            // stopUpgradeServer counts an exception while stopping weaver-im as a
                            // successful stop, so the start is still attempted.
                            boolean stopFlag = this.stopUpgradeServer(info);
                            if(!stopFlag){
                                CloudUpgradeLogger.info("停服失败，本次weaver-im升级失败");
                                body.setStep("4");
                                JSONObject msgData = new JSONObject();
                                msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                                body.setData(msgData);
                                CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                                CloudMessage.setSuccessServerMap(new HashSet<>());
                                return failed("停服失败，本次weaver-im升级失败");
                            }
                            CloudUpgradeLogger.info("停服成功,"+info.getIpPortServerName()+"开始启动weaver-im"+info.getIpPortServerName());
                            Map<String,Object> startPar=new HashMap<>();
                            startPar.put("id",info.getId());
                            // The start call receives only the node id, under the key id.
                            boolean startFlag   = this.restart(startPar);
                            if(!startFlag){
                                CloudUpgradeLogger.info("启动weaver-im失败，本次weaver-im升级失败");
                                body.setStep("4");
                                JSONObject msgData = new JSONObject();
                                msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                                body.setData(msgData);
                                CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                                CloudMessage.setSuccessServerMap(new HashSet<>());
                                return failed("启动weaver-im失败，本次weaver-im升级失败");
                            }
                            CloudUpgradeLogger.info("启动IM成功:"+info.getIpPortServerName());
                        }
                        //websocket推送消息
                        body.setStep("4");
                        // After all weaver-im nodes have restarted, one snapshot with the current
                        // counters is pushed.
                        JSONObject msgData = new JSONObject();
                        msgData.put("messageObj", getWsMessageObj());
                        body.setData(msgData);
                        CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                        webSocketSender = new WebSocketSender();
                        //发送ws消息
                        webSocketSender.send(body, targetPage);
                    }

                    Set<String> successServerForNacos = new HashSet<>();
                    //获取本次升级成功的服务
                    String query_Sql =
                            "select server_name from cloud_up_process where upgradeFlag = '0' and taskId=?";
                    CloudUpgradeLogger.info("查询获取本次升级成功的服务query_Sql:" + query_Sql);
                    // Unlike autoUpgradeByCurl, this query binds the task id from the request.
                    List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId});
                    if(null != mapList && mapList.size() > 0){
                        for(int i = 0 ; i < mapList.size();i++){
                            Map<String, Object> nameMap = mapList.get(i);
                            if(null != nameMap && nameMap.size()>0){
                                String server_name = nameMap.get("server_name") + "";
                                // The set removes repeats by itself; the contains check only picks
                                // which line is logged.
                                if(null==successServerForNacos || successServerForNacos.size() < 1 || !successServerForNacos.contains(server_name)){
                                    CloudUpgradeLogger.info("");
                                    successServerForNacos.add(server_name);
                                }else{
                                    CloudUpgradeLogger.info("successServerForNacos中已记录该服务");
                                }
                            }
                        }
                    }

                    //更新升级步骤
                    CloudUpgrade upgrade = new CloudUpgrade();
                    // upgrade_step 2 closes the task, and checkTaskIdFlag then refuses this task
                    // id.
                    upgrade.setTaskId(taskId);
                    upgrade.setUpgrade_step("2");
                    cloudupgradeMapper.updateTableEMonitor(upgrade, taskId);
                    try {
                        //稍作等待
                        Thread.sleep(800L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //清空currentLongThreadIdList
                    currentLongThreadIdList.clear();
                    // Success only means the file threads have ended. Per-service results are kept
                    // in cloud_up_process and CloudMessage.
                    return   successed("升级结束");
                }else{
                    CloudUpgradeLogger.info("无法获取解压后文件包中的服务,请联系管理员检查下载包是否正常");
                    return failed("无法获取解压后文件包中的服务,请联系管理员检查下载包是否正常");
                }
            }else{
                CloudUpgradeLogger.info("华为云下载文件名获取异常,请排查升级过程中的下载");
                return failed("华为云下载文件名获取异常,请排查升级过程中的下载");
            }
        }else {
            CloudUpgradeLogger.info("未传入taskId");
            return failed("未传入taskId,停止升级");
        }
    }

    /**
     * ServerAction singleton used by restart. stopUpgradeServer fetches the same singleton through
     * getInstance.
     */
    public ServerAction action= ServerAction.getInstance();


    /**
     * 启动服务，返回是否启动成功
     */
    public boolean restart(Map<String, Object> requestMap){
        // requestMap carries the node id under the key id. An exception from startServer is
        // printed and reported as a failed start.
        boolean startFlag=false;
        try {
            startFlag=action.startServer(requestMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startFlag;
    }
    /**
     * 升级前停止服务，前端服务直接跳过
     * 停服异常时，IM服务视为停服成功
     *
     * @param nodeStatus
     * @return
     */
    public boolean stopUpgradeServer(ServerInfo nodeStatus) {
        // The node is looked up again by its id, and the first match is used. e10-front counts as
        // stopped without any call, and other services report the result of stopServer.
        Map<String, Object> params = new HashMap<>();
        boolean stopFlag = false;
        String serverId=nodeStatus.getId();
        CloudUpgradeLogger.info("开始停服操作:"+nodeStatus.getServerName()+"//serevrId:"+nodeStatus.getId());
        ServerInfo serverInfo=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
        try {
            boolean res = true;
            /**
             * 升级过程中不用停止e10-front服务
             */
            if("e10-front".equalsIgnoreCase(serverInfo.getServerName())){
                // The front-end service keeps running during the upgrade, and true lets callers
                // carry on as if it had stopped.
                CloudUpgradeLogger.info("升级前停止服务,前端服务无需停止，已跳过");
                return true;
            }else{
                CloudUpgradeLogger.info("---开始停服");
                Map<String, Object> stopPar = new HashMap<>();
                stopPar.put("id", serverInfo.getId());
                res = ServerAction.getInstance().stopServer(stopPar);
                CloudUpgradeLogger.info("停服返回值信息res:"+res);
                if(res){
                    stopFlag=true;
                }
            }
            return stopFlag;
        } catch (Exception e) {
            e.printStackTrace();

            CloudUpgradeLogger.info("---停止服务出现异常:"+e.getMessage());
            // When stopping throws, IM and weaver-im, compared without regard to case, still count
            // as stopped; any other service counts as not stopped.
            if("IM".equalsIgnoreCase(serverInfo.getServerName()) || "weaver-im".equalsIgnoreCase(serverInfo.getServerName())){
               return true;
            }
            return false;
        }
    }




    public void ModifyNacosConfig(String targetPage,String taskId,Set<String> successServerForNacos) {
        return;
    }



    /**
     * Decides whether a service ships as a full package. gateway, e10-front and weaver-im, matched
     * as substrings, never do, and neither does a service with no folder in the task's unzipped
     * ecology folder. Otherwise a missing change-info folder means full: ecology/hrm with
     * change-info gives false, without it true.
     */
    public static boolean isFullUpgradeFlag(String taskId, String serverName){
        CloudUpgradeLogger.info("根据传入的taskId:"+taskId+"和serverName:"+serverName+"获取是否是全量包升级");

        if(serverName.contains("gateway") || serverName.contains("e10-front") || serverName.contains("weaver-im")){
            CloudUpgradeLogger.info("--当前服务没有全量升级逻辑:"+serverName);
            return false;
        }else{
            String serverNameUnzipPath=CloudConstant.CLOUD_UPGRADE_UNZIP_PATH+File.separator+taskId+File.separator+"ecology"+File.separator+serverName;
            File unzipChangeInfoDir=new File(serverNameUnzipPath);
            if(!unzipChangeInfoDir.exists()){
                CloudUpgradeLogger.info("--当前路径不存在解压文件包信息:" + serverNameUnzipPath);
                return false;
            }else{
                File changeInfoDir=new File(serverNameUnzipPath+File.separator+"change-info");
                if(changeInfoDir.exists()){
                    CloudUpgradeLogger.info("当前服务"+serverName+"非全量升级----");
                    return false;
                }else{
                    CloudUpgradeLogger.info(serverNameUnzipPath+"下不存在change-info目录，默认是全量升级");
                    return true;
                }
            }
        }
    }

    /**
     * Builds the page snapshot from the current CloudMessage counters each time it is called, so
     * every push shows whatever CloudMessage holds at that moment.
     */
    public JSONObject getWsMessageObj(){
        JSONObject messageObj=new JSONObject();
        messageObj.put("totalServer", CloudMessage.getTotalServer());
        messageObj.put("totalNode",CloudMessage.getTotalNode());
        messageObj.put("waitServer",CloudMessage.getWaitServer());
        messageObj.put("waitNode",CloudMessage.getWaitNode());
        messageObj.put("upgradeingServer",CloudMessage.getUpgradeingServer());
        messageObj.put("upgradeingNode",CloudMessage.getUpgradeingNode());
        messageObj.put("successServer",CloudMessage.getSuccessServer());
        messageObj.put("successNode",CloudMessage.getSuccessNode());
        messageObj.put("failedServer",CloudMessage.getFailedServer());
        messageObj.put("failedNode",CloudMessage.getFailedNode());
        return messageObj;
    }

    /**
     * Same snapshot, except that successServer is forced to 0 and failedServer to 1. It is used
     * only when a weaver-im node fails to stop or start.
     */
    public JSONObject getWsMessageObjFailWeaverIm() {
        JSONObject messageObj = new JSONObject();
        messageObj.put("totalServer", CloudMessage.getTotalServer());
        messageObj.put("totalNode", CloudMessage.getTotalNode());
        messageObj.put("waitServer", CloudMessage.getWaitServer());
        messageObj.put("waitNode", CloudMessage.getWaitNode());
        messageObj.put("upgradeingServer", CloudMessage.getUpgradeingServer());
        messageObj.put("upgradeingNode", CloudMessage.getUpgradeingNode());
        messageObj.put("successServer", 0);
        messageObj.put("successNode", CloudMessage.getSuccessNode());
        messageObj.put("failedServer", 1);
        messageObj.put("failedNode", CloudMessage.getFailedNode());
        return messageObj;
    }

    private void updateUpprocessStatus(String process_status,String taskId,String servername){
        CloudUPProcess process = new CloudUPProcess();
        process.setProcess_status(process_status);
    }
    /**
     * Adds the given services and their nodes to the failed counters and recomputes the upgrading
     * service count and the waiting node count. It does nothing when the totals were never set or
     * the set is empty.
     */
    public void updateCloudMessageByFailed(Set<String> faileServerSet) {
        if(null == CloudMessage.getTotalNode() || null == CloudMessage.getTotalServer()){
            CloudUpgradeLogger.info("---无法获取内存中维护的升级推送消息列表updateCloudMessageByFailed");
            return ;
        }
        if(null != faileServerSet && faileServerSet.size()>=1){
            // Example: totals of 5 services and 12 nodes, 2 services and 3 nodes already failed,
            // and one new service with 2 nodes give failedServer 3, failedNode 5, upgradeingServer
            // 5-3-0=2 and waitNode 12-5-0-0=7.
            int failServerNumber = faileServerSet.size() + CloudMessage.getFailedServer();
            int failNodeNumber = getAllNodeNumber(faileServerSet) + CloudMessage.getFailedNode();
            CloudUpgradeLogger.info("failServerNumber:--> faileServerSet.size():"+faileServerSet.size()+"///CloudMessage.getFailedServer():"+CloudMessage.getFailedServer());
            CloudMessage.setFailedServer(failServerNumber);

            CloudUpgradeLogger.info("getAllNodeNumber(faileServerSet) :"+getAllNodeNumber(faileServerSet)+"//CloudMessage.getFailedNode():"+CloudMessage.getFailedNode());
            CloudMessage.setFailedNode(failNodeNumber);


            int upgradeingServer = CloudMessage.getTotalServer() - failServerNumber - CloudMessage.getSuccessServer();
            CloudMessage.setUpgradeingServer(upgradeingServer);


            int waitNode = CloudMessage.getTotalNode() - failNodeNumber - CloudMessage.getSuccessNode() - CloudMessage.getUpgradeingNode();
            CloudMessage.setWaitNode(waitNode);
        }else{
            CloudUpgradeLogger.info("--没有对服务迭代开启文件升级线程失败的情况，比如内存中没有找到该服务的CloudServerUpgradeFileStatus无需继续更新失败节点信息-");
        }

    }

    /**
     * Adds up the registered nodes of each service, so hrm with 2 nodes and doc with 3 give 5. An
     * empty set gives 0. An exception for any single service makes the whole result 0, so callers
     * cannot tell a lookup error from services without nodes.
     */
    public int getAllNodeNumber(Set<String> servernameList){
        int nodeNumber=0;
        for(String serverName:servernameList){
            try {
                CloudUpgradeLogger.info("getAllNodeNumber--->serverName:"+serverName);
                List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                if(null == serverInfoList || serverInfoList.size()==0){
                    // A name with no nodes is treated as a package name: "<name>.war" is mapped to
                    // a service name, and that service's nodes are counted instead.
                    serverName=recordSet.getServerNameByPackageName(serverName+".war");
                    serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                    ToolUpgradeLogger.info("包名和服务名差异过大：serverInfoList.size:"+serverInfoList.size());
                }
                nodeNumber+=serverInfoList.size();
            } catch (Exception e) {
                CloudUpgradeLogger.info("getAllNodeNumber获取服务节点数异常，异常服务名为serverName:"+serverName+"///e.getMessage:"+e.getMessage());
                return 0;
            }
        }
        return nodeNumber;
    }

    /**
     * Collects the node strings of every given service. A service whose lookup throws is logged
     * and left out, and the others are still collected.
     */
    public Set<String> getFailedNodeSet(Set<String> servernameList){
        Set<String> falidSetNode = new HashSet<>();

        for(String serverName:servernameList){
            try {
                List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                for (ServerInfo info : serverInfoList) {
                    String setValue = info.getIpPortServerName();
                    falidSetNode.add(setValue);
                }
            } catch (Exception e) {
                CloudUpgradeLogger.info("getAllNodeNumber获取服务节点数异常，异常服务名为serverName:"+serverName+"///e.getMessage:"+e.getMessage());
            }
        }
        return falidSetNode;
    }


    /**
     * Builds a fresh file-upgrade status per service, with a node status per node id, and
     * registers them with CloudTaskManager. It returns the node lists of the services that have
     * nodes.
     */
    public Map<String,List<ServerInfo>> getAllServiceNodeInfo(Set<String> upgradeServerSet,String taskId){
        Map<String,List<ServerInfo>> allServerMap=new HashMap<>();
        Map<String,CloudServerUpgradeFileStatus> cloudServerStatusMap=new HashMap<>();
        CloudUpgradeLogger.info("组装CloudServerUpgradeFileStatus开始，写入CloudTaskManager");
        for(String serverName:upgradeServerSet){
            try {
                CloudServerUpgradeFileStatus serverStatus=new CloudServerUpgradeFileStatus(taskId,serverName);
                List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                if(null != serverInfoList && serverInfoList.size()>0){
                    Map<String,CloudNodeUpgradeFileStatus> cloudNodeStatusMap=new HashMap<>();
                    allServerMap.put(serverName,serverInfoList);
                    for(ServerInfo info:serverInfoList){
                        CloudUpgradeLogger.info("组装CloudNodeUpgradeFileStatus:"+info.getId()+"//"+serverName+"//info.getservername"+info.getServerName()+"//taskId:"+taskId);
                        CloudNodeUpgradeFileStatus nodeStatus=new CloudNodeUpgradeFileStatus(info.getId(),serverName,taskId);
                        cloudNodeStatusMap.put(info.getId(),nodeStatus);
                    }
                    serverStatus.setServerNodeStatusMap(cloudNodeStatusMap);
                }
                // Every service gets a status entry, but its node map is set only when nodes were
                // found; only services with nodes enter the returned map.
                cloudServerStatusMap.put(serverName,serverStatus);
            } catch (Exception e) {
                CloudUpgradeLogger.info("--getAllServiceNodeInfo根据升级包文件夹名称获取所有升级节点信息失败serverName："+serverName);
                e.printStackTrace();
            }
        }
        if(cloudServerStatusMap.size()>0){
            CloudUpgradeLogger.info("---初始化CloudTaskManager中各个服务文件升级状态成功cloudServerStatusMap.size:"+cloudServerStatusMap.size());
            // CloudTaskManager gets this run's statuses only if at least one service was processed
            // without an exception.
            CloudTaskManager.setCloudServerStatusMap(cloudServerStatusMap);
        }else{
            CloudUpgradeLogger.info("---初始化TaskManager异常");
        }
        // null rather than an empty map is returned when no service has nodes.
        if(allServerMap.size()>0){
            return allServerMap;
        }else{
            return null;
        }
    }

    /**
     * Script parsing is reduced to a log line and a status-1 reply, and the arguments are not
     * read. The parse result the callers return therefore comes only from what the repository
     * already holds for the task.
     */
    private JSONObject startParse(String taskId, String targetPage, WebSocketBody body, Map<String, String> upgradeServiceMap, String serverName) {
        SystemMigrationLogger.info("不再解析脚本，直接返回正常");
        return successed("脚本解析正常");
    }




    /**
     * Every reply in this class has this shape: status 1 with a message means success, and status
     * 0 with a message means failure.
     */
    public synchronized static  JSONObject failed(String message){
        JSONObject resObj= new JSONObject();
        resObj.put("status",0);
        resObj.put("message",message);
        return resObj;
    }

    /**
     * The polling reply carries only data "false" and no status. startUpgrade returns it while a
     * step is still waiting, and the page calls again.
     */
    public synchronized static   JSONObject poolingRes(){
        JSONObject resObj= new JSONObject();
        resObj.put("data","false");
        return resObj;
    }

    public synchronized static  JSONObject successed(String message){
        JSONObject resObj= new JSONObject();
        resObj.put("status",1);
        resObj.put("message",message);
        return resObj;
    }



    /**
     * 将目录下以包名命名的文件夹重命名为服务名，build文件夹重命名为e10-front
     * @param absDirPath
     */
    public static boolean changePackToServerName(String absDirPath){
        // Renames the top-level folders of absDirPath from package names to service names using
        // the micro_server mapping from getNameMatch. A folder named build becomes e10-front. An
        // empty mapping returns false before anything is renamed.
        Map<String,String> pack_server_NameMap = getNameMatch();
        Set<String> allServerPackageName=pack_server_NameMap.keySet();
        CloudUpgradeLogger.info("开始对该目录下的文件夹名称重命名为服务名absDirPath:"+absDirPath+"///micro_server中获取到的映射关系数量为："+allServerPackageName.size());
        if(null != pack_server_NameMap && pack_server_NameMap.size()>=1){
            File serviceParentDir = new File(absDirPath);
            // Entries whose name contains public are left alone. The filter does not check for
            // folders, so plain files with a mapped name would be renamed too.
            File[] serviceFiles= serviceParentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if(pathname.getName().contains("public")){
                        return false;
                    }
                    return true;
                }
            });

            for (File file : serviceFiles) {
                String dirName = file.getName();
                // An existing e10-front folder is deleted first so that build can take its name. A
                // failed delete is only logged, and the rename that follows is attempted anyway.
                if("build".equalsIgnoreCase(dirName)){
                    String e10_front_path=file.getParent()+File.separator+"e10-front";
                    File e10frontFile=new File(e10_front_path);
                    if(e10frontFile.exists() && e10frontFile.isDirectory()){
                        try {
                            FileUtils.deleteDirectory(e10frontFile);
                        } catch (IOException e) {
                            CloudUpgradeLogger.info("--删除已存在的e10-front文件夹报错"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    file.renameTo(new File(file.getParent()+File.separator+"e10-front"));
                }else{
                    // A folder whose name is a key of the mapping is renamed to its mapped value,
                    // and other names are left as they are. renameTo's result is not checked, so a
                    // failed rename still leads to true.
                    if(allServerPackageName.contains(dirName)){//文件夹名称为包名
                        String serverName=pack_server_NameMap.get(dirName);
                        CloudUpgradeLogger.info("---将文件夹："+dirName+"//修改为："+serverName);
                        file.renameTo(new File(file.getParent()+File.separator+serverName));
                    }
                }
            }
        }else{
            CloudUpgradeLogger.info("----无法从micro_server中获取升级包名和服务名的对应关系,暂停升级");
            return false;
        }
        return true;
    }

    /**
     * 将/sqlexecute/ecology/下这个目录下的包名文件夹重命名为服务名。
     * 服务名文件夹已存在时，将包名目录的文件拷贝到服务名目录下并删除包名目录
     *
     * @param chooseServiceSet
     * @return
     */
    public static boolean changeSqlExecuteDir(Set<String> chooseServiceSet){
        // Renames, inside sqlexecute/ecology, each chosen service's package-named folder to its
        // service name. Front-end services and services whose package name is missing or equal to
        // the service name are skipped.
        CloudUpgradeLogger.info("---开始修改sqlexecute/ecology/下本次升级的服务。");
        String sqlExecutePath=CloudConstant.sqlExecuteRootPath+ File.separator+"ecology";
        for(String server_name:chooseServiceSet){
            // Names containing e10-front or weapp-build are skipped, because no scripts are
            // extracted for front-end services.
            if(server_name.contains("e10-front") || server_name.contains("weapp-build")){
                CloudUpgradeLogger.info("--前端服务不抽取脚本，跳过对该服务的重命名sqlexecute");
                continue;
            }
            // recordSet maps the service back to its package name, and that name is the folder
            // extractSql created.
            String packageName=recordSet.getPackageNameByServerName(server_name);
            if (null == packageName || packageName.length()<1){
                CloudUpgradeLogger.info("--该服务"+server_name+"获取包名异常packageName:"+packageName);
                continue;
            }
            // If the package and service names match, the folder already has the right name.
            if(packageName.equals(server_name)){//包名与服务名一致时不需要修改该文件夹
                CloudUpgradeLogger.info("包名和服务名一致，这种情况不需要更改抽取脚本文件夹名称");
                continue;
            }
            CloudUpgradeLogger.info("changeSqlExecuteDir---->packageName:"+packageName+"////server_name:"+server_name);
            File packageDirFile=new File(sqlExecutePath+File.separator+packageName);
            File serverDirFile=new File(sqlExecutePath+File.separator+server_name);
            try {
                if(!packageDirFile.exists() || !packageDirFile.isDirectory()){
                    CloudUpgradeLogger.info(sqlExecutePath+File.separator+packageName+"//不存在，或者不是一个文件夹");
                }else{
                    if(!serverDirFile.exists() || !serverDirFile.isDirectory()){
                        CloudUpgradeLogger.info("--对包名文件夹重命名为服务名");
                        // If the service folder does not exist yet, the package folder is simply
                        // renamed. If it does exist, the package folder's content is copied into
                        // it and the package folder is deleted, so scripts from both end up under
                        // the service name.
                        packageDirFile.renameTo(new File(packageDirFile.getParent()+File.separator+server_name));
                    }else {
                        CloudUpgradeLogger.info("--服务名文件夹已存在,将包名下的文件拷贝到服务名下，拷贝成功后删除包名文件夹");
                        FileUtils.copyDirectory(packageDirFile,serverDirFile);
                        CloudUpgradeLogger.info("---将包名文件夹中的文件拷贝到服务名文件夹下，并删除包名文件夹");
                        FileUtils.deleteDirectory(packageDirFile);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                CloudUpgradeLogger.info("--对sqlexecute/ecology下的升级包重命名为服务名抛出异常"+e.toString());
                // The first exception returns false, and the services after it are not renamed.
                return false;
            }
        }
       return true;
    }

    /**
     * Maps each entry under sqlexecute/<rootDir> to its absolute path, leaving out names
     * containing public or efront. taskId does not affect the result. A missing folder gives an
     * empty map, because listFiles then returns null.
     */
    public Map<String, String> getServiceName(String taskId, String rootDir) {
        String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator;
        Map<String, String> seviceNameAndPathMap = new HashMap<>();
        File serviceParentDir = new File(extractSqlPath + rootDir); // extractSqlPath/ecology下的服务名的多个目录serviceName
        File[] serviceFiles = serviceParentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The filter looks only at names, so plain files under the folder are listed
                // alongside service folders.
                if (pathname.getName().contains("public") || pathname.getName().contains("efront")) { //排除ecology下的public和efront目录
                    return false;
                }
                return true;
            }
        });

        if (null != serviceFiles && serviceFiles.length > 0) {
            for (File file : serviceFiles) {
                String dirName = file.getName(); // serviceName服务名
                seviceNameAndPathMap.put(dirName, file.getAbsolutePath());
            }
        }
        return seviceNameAndPathMap;
    }

    /**
     * 根据eteams的服务目录名，获取页面配置的服务名
     */
    public String findServerNameWithServerDir(String dirName) {
        // Finds the configured service whose serverDir ends in the given folder name, compared
        // without regard to case. For example, a serverDir of /data/svc/hrm matches "hrm". It
        // returns null when nothing matches or when listing the servers throws.
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        try {
            List<ServerInfo> serverList = serverInfoManager.getAllServerInfos();
            for (ServerInfo serverInfo : serverList) {
                String serverDir = UpFileUtil.formatLinuxPath(Util.null2String(serverInfo.getServerDir()));
                if (Util.isBlank(serverDir)) {
                    continue;
                } else {
                    // Only the part after the last slash is compared, so with a trailing slash
                    // that part is empty and matches nothing.
                    serverDir = serverDir.substring(serverDir.lastIndexOf("/") + 1);
                    if (serverDir.equalsIgnoreCase(dirName)) {
                        return serverInfo.getServerName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * 抽取各服务commondb下的脚本，并打包放到app/download/下
     */
    private static boolean commondbExecuteSql(CloudUpPackage upPackage, String taskId) {
        // Extracts each service's commondb scripts from the zip into
        // commondbExecuteRootPath/<taskId>/<rootDir>/<service> and packs that task folder into
        // download/commonsql_<taskId>.zip under the web app root. The zip always exists
        // afterwards, as an empty placeholder when something failed, so the page can always
        // download it.
        CloudUpgradeLogger.info("--开始抽取commondb下的脚本信息");
        try {
            Set<String> serverDirs = Zip4jUtil.getDirsNameUnderDirectory(upPackage.getDecryptPackageFullPath(),
                    upPackage.getRootDir() + File.separator, true);//eteams下的服务目录(ecology / services)
            CloudUpgradeLogger.info("开始抽取commondb下的脚本信息serverDirs.size:" + serverDirs.size());
            if (null != serverDirs && serverDirs.size() > 0) {
                for (String serverDir : serverDirs) {//循环目录处理
                    // i18n-service and i18n-upgrade-service are skipped, and no commondb scripts
                    // are extracted for them.
                    if (serverDir.contains("i18n-service") || serverDir.contains("i18n-upgrade-service")) {
                        CloudUpgradeLogger.info("---i18n-service和i18n-upgrade-service 的服务李四说不执行commondb脚本,跳过i18n");
                        continue;
                    }
                    CloudUpgradeLogger.info("开始抽取" + serverDir + "下commondb文件夹下的内容");
                    String destPath = CloudConstant.commondbExecuteRootPath + File.separator + taskId + File.separator + upPackage.getRootDir() + File.separator + serverDir;//文件解压路径
                    // The path inside the zip always starts with ecology, while the target folder
                    // uses the package root folder. The two agree because every caller in this
                    // class sets the root folder to ecology.
                    String path_sqlupgrade = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "commondb" + File.separator;//解压的文件路径
                    CloudUpgradeLogger.info("开始抽取:" + destPath + "///" + "下的脚本");
                    Zip4jUtil.extractFile(upPackage.getDecryptPackageFullPath(), path_sqlupgrade, destPath, "commondb");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("抽取commondb数据异常，在app/download下形成一个下载文件，防止前端下载报错");
            // On an extraction error, an empty placeholder zip is created if none exists yet, and
            // false is returned without packing.
            String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "commonsql_" + taskId + ".zip";//下载文件名称
            File file = new File(fileName);
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);//创建一个空文件
                } catch (Exception ioException) {
                    ioException.printStackTrace();
                }
            }
            return false;
        }

        //通用包脚本抽取完成以后，应该把这个目录打包下载到上传文件夹中app/download/下，给前端页面提供下载(params的sql日志名称)
        CloudUpgradeLogger.info("---commondb抽取完成，抽取后的路径是:" + CloudConstant.commondbExecuteRootPath + taskId + File.separator + upPackage.getRootDir() + "///" + "开始压缩文件，并把文件放到app/download/下");
        // The task folder is created if missing, so packDir always has a folder to pack, even when
        // nothing was extracted.
        File sourceDir = new File(CloudConstant.commondbExecuteRootPath + File.separator + taskId);//CommonDB总目录
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {// 目录不存在时先创建，保证能打出zip包
            sourceDir.mkdirs();
        }
        String zipName = "commonsql_" + taskId + ".zip";
        try {
            CloudUpgradeLogger.info("---开始对抽取目录打包，打包后的文件名为：" + RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + zipName);
            // A packing error also leaves an empty placeholder, but the method still returns true.
            ZipUtils.packDir(sourceDir, new File(RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + zipName));//打包后的文件路径
            CloudUpgradeLogger.info("公共包sql打包后的文件是否存在:" + (new File(RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + zipName).exists()));
            CloudUpgradeLogger.info("--commondb公共包sql打包成功");
        } catch (Exception e) {
            CloudUpgradeLogger.info("--commondb公共包sql打包异常，新增一个文件，防止前端下载异常");
            String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "commonsql_" + taskId + ".zip";//下载文件名称
            File file = new File(fileName);
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);//创建一个空文件
                } catch (Exception ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 取消升级，把已经下载过来的sqlupgrade下的文件移动走
     */
    public static boolean clearTaskMoveSqlupgradeFile() {
        // Moves scripts that were not run out of the sqlexecute folders when an upgrade is
        // cancelled. Each plain file in a service's sqlupgrade/Mysql2023 and sqlupgrade/Mysql2024
        // folders is copied under uploadtxt and then deleted. It returns true unless an exception
        // occurs, even when there was nothing to move.
        CloudUpgradeLogger.info("取消升级时开始剪切走未执行的脚本文件");
        //找到sqlexecute下所有的mysql/sqlupgrade文件 -- 每个文件下的全部内容都移除走,需要以服务为单位来存放，记住服务名
        //1:找ecology路径下所有文件夹，记住文件夹名称，文件夹名称是服务名

        File sqlupgradeDir = new File("/opt/e-monitor/cloudversionupgrade/sqlexecute" + "/ecology");
        try {
            // If the ecology folder is missing, nothing is moved and the method still returns
            // true.
            if (sqlupgradeDir.isDirectory()) {// ecology下服务名文件夹
                File[] filesServerNameDir = sqlupgradeDir.listFiles();
                for (File file : filesServerNameDir) {
                    // Only these two year folders are handled, and only their plain files.
                    // Subfolders and other script folders stay where they are.
                    String dirMysqlDir2023 = file.getAbsolutePath() + File.separator + "sqlupgrade" + File.separator + "Mysql2023";
                    String dirMysqlDir2024 = file.getAbsolutePath() + File.separator + "sqlupgrade" + File.separator + "Mysql2024";
                    if ((new File(dirMysqlDir2023)).exists() && (new File(dirMysqlDir2023)).isDirectory()) {
                        File[] clearFileArr = (new File(dirMysqlDir2023)).listFiles();
                        if (null != clearFileArr && clearFileArr.length > 0) {
                            for (File fi : clearFileArr) {
                                if (fi.isFile()) {
                                    String absPath = fi.getAbsolutePath();
                                    CloudUpgradeLogger.info("开始清理该路径下未执行完成的脚本fi:" + absPath);
                                    // The target keeps the file's whole absolute path under
                                    // uploadtxt/<service>, so x.sql from service hrm ends up at
                                    // uploadtxt/hrm/<its absolute path>. Files from different
                                    // folders therefore do not overwrite each other.
                                    String targetName = "/opt/e-monitor/cloudversionupgrade/uploadtxt" + File.separator + file.getName() + File.separator + absPath;
                                    CloudUpgradeLogger.info("将文件放到targetName:" + targetName);
                                    PropUtil.copy(absPath, targetName);//放到uploadtxt目录下
                                    fi.delete();
                                }
                            }
                        }
                    }
                    if ((new File(dirMysqlDir2024)).exists() && (new File(dirMysqlDir2024)).isDirectory()) {
                        File[] clearFileArr = (new File(dirMysqlDir2024)).listFiles();
                        if (null != clearFileArr && clearFileArr.length > 0) {
                            for (File fi : clearFileArr) {
                                if (fi.isFile()) {
                                    String absPath = fi.getAbsolutePath();
                                    CloudUpgradeLogger.info("开始清理该路径下未执行完成的脚本fi:" + absPath);
                                    String targetName = "/opt/e-monitor/cloudversionupgrade/uploadtxt" + File.separator + file.getName() + File.separator + absPath;
                                    CloudUpgradeLogger.info("将文件放到targetName:" + targetName);
                                    PropUtil.copy(absPath, targetName);//放到uploadtxt目录下
                                    fi.delete();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("取消升级时开始剪切走未执行的脚本文件出现异常:" + e);
        }
        return false;
    }//clearTaskMoveSqlupgradeFile

    private static boolean extractSql(CloudUpPackage upPackage, String taskId) {
        String extractSqlPath = CloudConstant.sqlExecuteRootPath + File.separator;
        CloudUpgradeLogger.info("每次升级独立抽取脚本的目录");
        // Extracts the scripts of one package into sqlexecute/<rootDir>. It deletes the previous
        // public folder, packs the commondb scripts, extracts each service's sqlupgrade folder and
        // the public scripts, copies public scripts to the services named in their file names,
        // then renames folders and moves the commondb scripts in.
        File lastExecuteDir = new File(extractSqlPath + "ecology" + File.separator + "public");//和services同级别的目录每次
        // 如果该目录存在，说明上次升级抽取过public，先删除再重新抽取
        if (lastExecuteDir.exists() && lastExecuteDir.isDirectory()) {
            CloudUpgradeLogger.info("--开始删除public目录");
            try {
                // A failed delete is only printed, so old public scripts can remain and be
                // extracted over.
                FileUtils.deleteDirectory(lastExecuteDir);//会把publc下的文件全部删除
                CloudUpgradeLogger.info("--删除上次升级的抽取的public目录成功-");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        CloudUpgradeLogger.info("--脚本抽取前，先对公共包脚本抽取打包放到app/download/目录下");
        // A commondb failure is only logged, and service script extraction goes on.
        boolean flag = commondbExecuteSql(upPackage, taskId);//对公共包脚本抽取并打包
        if (!flag) {
            CloudUpgradeLogger.info("--公共包脚本抽取失败");
        }
        try {
            // Lists the service folders directly under the root folder inside the zip. With no
            // folders at all, the extraction counts as failed.
            Set<String> serverDirs = Zip4jUtil.getDirsNameUnderDirectory(upPackage.getDecryptPackageFullPath(),
                    upPackage.getRootDir() + File.separator, true);//eteams下的服务目录(ecology / services)
            CloudUpgradeLogger.info("serverDirs.size:" + serverDirs.size());
            if (null == serverDirs || serverDirs.size() <= 0) {
                return false;
            }
            for (String serverDir : serverDirs) {//ecology,services服务分别抽取到不同的目录下
                CloudUpgradeLogger.info("serverDir----:" + serverDir);
                // Each service's sqlupgrade content lands in sqlexecute/<rootDir>/<serverDir>
                // under the package folder name, which changeSqlExecuteDir later turns into the
                // service name.
                String destPath = extractSqlPath + upPackage.getRootDir() + File.separator + serverDir;//文件解压路径
                String path_sqlupgrade = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator;//解压的文件路径
                CloudUpgradeLogger.info("开始抽取:" + destPath + "///" + "下的脚本");
                Zip4jUtil.extractFile(upPackage.getDecryptPackageFullPath(), path_sqlupgrade, destPath, "sqlupgrade");
                CloudUpgradeLogger.info("---该文件夹抽取结束");
            }
            String destPublicPath = extractSqlPath + upPackage.getRootDir() + File.separator + "public";//文件解压后存放的路径
            File serviceParentDir = new File(extractSqlPath + upPackage.getRootDir()); // extractSqlPath/ecology下的服务名的目录
            CloudUpgradeLogger.info("抽取ecology/public下脚本放入  extractSqlPath/ecology/servicename/public下serviceParentDir:" + serviceParentDir);
            // The service folders are listed after the per-service extraction and before public is
            // extracted, and the filter drops public anyway.
            File[] serviceFiles = serviceParentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().contains("public")) {
                        return false;
                    }
                    return true;
                }
            });
            String path_sql = "ecology" + File.separator + "public";//解压的文件路径
            CloudUpgradeLogger.info("---抽取public脚本开始");
            // The whole ecology/public part of the zip goes into the public folder, and the
            // sqlupgrade argument is handed to Zip4jUtil.extractFile along with it.
            Zip4jUtil.extractFile(upPackage.getDecryptPackageFullPath(), path_sql, destPublicPath, "sqlupgrade");
            CloudUpgradeLogger.info("---抽取public脚本结束");

            //===============public下的脚本根据名称放到对应服务名下
            String publicFilePath = destPublicPath;
            List<File> publicSqlList = new ArrayList<>();//存放public下抽取出的脚本文件
            CloudUnzipUtil.filePublicSqlList(publicFilePath, publicSqlList);
            CloudUpgradeLogger.info("---获取destPublicPath下脚本数量为publicSqlList.size():" + publicSqlList.size());
            // With no public script found, the method returns true at once, and the renaming and
            // commondb steps below do not run.
            if (publicSqlList.size() < 1) {
                CloudUpgradeLogger.info("--未解析到public下脚本,返回抽取失败");
                return true;
            }
            // 根据文件名称将public的脚本copy放到与标签名称相同的serviceParentDir服务名下
            if (null != serviceFiles && serviceFiles.length > 0) {
                for (File sqlFile : publicSqlList) {//public脚本循环
                    for (File serDirFile : serviceFiles) {//serviceName服务名循环
                        String serviceName = serDirFile.getName();
                        if (sqlFile.getName().contains(serviceName)) {//文件名包含服务名时，把文件放到该服务目录下
                            // A public script is copied to every service whose folder name appears
                            // in its file name. For example,
                            // .../public/sqlupgrade/Mysql/v1/hrm_init.sql goes to <hrm
                            // folder>/sqlupgrade/Mysql/v1/hrm_init.sql. A name that contains
                            // several folder names, such as hrm and hrm-base, is copied to each of
                            // them.
                            UpFileUtil.copyFile(sqlFile, new File(serDirFile.getAbsolutePath() + File.separator + sqlFile.getAbsolutePath().substring(sqlFile.getAbsolutePath().indexOf("sqlupgrade"))));//文件放到对应的服务名下
                        }
                    }
                }
            }
            CloudUpgradeLogger.info("--抽取脚本成功结束");
            // The results of the rename and of the commondb move are not checked, so extraction
            // still reports success when either of them fails.
            changeSqlExecuteDir(CloudUpgradeService.chooseServiceSet);
            moveRenameCommonDbSql(taskId);//把commondb脚本重命名后放到对应服务的执行目录下
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将抽取的公共脚本移动并重命名，放到对应的服务下
     */
    public static boolean moveRenameCommonDbSql(String taskId) {
        // Copies the extracted commondb scripts into each service's script folder under
        // sqlexecute/ecology with a _commondb suffix. A missing commondb folder for the task
        // returns true.
        File commdbTaskDir = new File(CloudConstant.commondbExecuteRootPath + File.separator + taskId + File.separator + "ecology");//首先需要判断有没有抽取到的commondb目录
        if (null != commdbTaskDir && commdbTaskDir.isDirectory()) {
            File[] listPackageNameDir = commdbTaskDir.listFiles();
            if (null != listPackageNameDir && listPackageNameDir.length > 0) {
                for (File packageNameFile : listPackageNameDir) {//循环与包名相同的目录
                    // Extracted folders carry package names, and the service is looked up through
                    // "<folder>.war".
                    String packageName = packageNameFile.getName() + ".war";
                    String serverName = recordSet.getServerNameByPackageName(packageName);//根据包名获取服务名
                    if (null != serverName && serverName.length() > 0) {
                        CloudUpgradeLogger.info("---moveRenameCommonDbSql开始对该服务commdb文件转移：" + serverName);
                        String common_db_dir = packageNameFile.getAbsolutePath() + File.separator + "commondb" + File.separator + "sqlupgrade" + File.separator + "Mysql";//commondb下的Mysql脚本目录
                        CloudUpgradeLogger.info("--开始操作commondb下的脚本common_db_dir：" + common_db_dir);

                        String sqlExecutePath = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName;//该服务的脚本执行目录
                        if (!(new File(sqlExecutePath)).exists()) {
                            CloudUpgradeLogger.info("sqlexecute/ecology/下没有当前服务的文件夹:" + sqlExecutePath);
                            // A service without a script folder under sqlexecute/ecology stops the
                            // whole move with false, and the remaining packages are left
                            // unprocessed.
                            return false;
                        }
                        File fileDir = new File(common_db_dir);
                        if (fileDir.exists() && fileDir.isDirectory()) {
                            CloudUpgradeLogger.info("---存在commobdb文件,开始给脚本打上标识");
                            File[] dateFiles = fileDir.listFiles();
                            if (null != dateFiles && dateFiles.length > 0) {
                                for (File dateDir : dateFiles) {//循环时间目录，里面才是sql文件
                                    if (dateDir.isDirectory()) {
                                        File[] sqlFiles = dateDir.listFiles();
                                        if (null != sqlFiles && sqlFiles.length > 0) {
                                            for (File sql : sqlFiles) {
                                                // Every file whose name contains .sql is copied;
                                                // anything else in the version folders is left where
                                                // it is.
                                                if (sql.getName().contains(".sql")) {
                                                    String absPath = sql.getAbsolutePath();
                                                    String fileName = absPath.substring(absPath.lastIndexOf(File.separator) + 1);
                                                    String endingPrefix = absPath.substring(absPath.indexOf("sqlupgrade"), absPath.lastIndexOf(File.separator));//sqlupgrade/Mysql/时间目录
                                                    String targetName = sqlExecutePath + File.separator + endingPrefix + File.separator + fileName.substring(0, fileName.indexOf(".sql")) + "_commondb.sql";
                                                    CloudUpgradeLogger.info("将文件放到targetName:" + targetName);
                                                    PropUtil.copy(absPath, targetName);//放到sqlExecutePath 中
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            CloudUpgradeLogger.info("该服务本次升级不存在commdb文件");
                        }
                    } else {
                        CloudUpgradeLogger.info("---moveRenameCommonDbSql 根据包名无法获取服务名，包名为:" + packageName);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 将app/download/里面的文件全部放到任务升级的目录中
     */
    public static void moveDownLoadFileToTaskId(String taskId) {
        String downloadPtah = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH;
        // Moves every plain file in the download folder into a new folder named after the current
        // date and the task id inside it. Each file is copied and then deleted, and a failure on
        // one file is printed while the others continue. Subfolders, including earlier task
        // folders, are left alone.
        String taskDir = downloadPtah + File.separator + TimeUtil.getDateString(new Date()) + "_" + taskId;
        File taskFile = new File(taskDir);
        if (!taskFile.exists()) {
            taskFile.mkdirs();
        }
        File downDir = new File(downloadPtah);
        if (downDir.isDirectory()) {
            File[] files = downDir.listFiles();
            if (null != files && files.length > 0) {
                for (File fi : files) {
                    if (fi.isFile()) {
                        try {
                            UpFileUtil.copyFile(fi, new File(taskDir + File.separator + fi.getName()));
                            fi.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static boolean checkTaskIdFlag(String taskId) {
        // A task may run only if its cloud_upgrade row exists, its upgrade_step is "1" and its
        // cancel status is not "1". autoUpgrade sets the step to 2 when it ends, so this check
        // refuses the same task afterwards.
        CloudUpgrade upgrade = cloudupgradeMapper.queryCloudUpgradeByTaskId(taskId);
        if (null != upgrade && upgrade.getUpgrade_step().equals("1") && !upgrade.getCancleStatus().equals("1")) {
            return true;
        }
        return false;
    }
}
