/*
 * Builds a snapshot of the installed system's versions and writes it to the web app's download
 * folder as pretty-printed JSON text, with a zip copy beside it. getSysVersionSnap puts together
 * environment info, optional encrypted license info, and the service list from getServiceInfos.
 * Depending on the scan mode, it also adds a per-service MD5 list from one of two scanners, then
 * passes everything to writeFile. getServiceInfos sorts server records into a front-end entry,
 * merged services (with their included services nested) and single services, then adds OS,
 * middleware and Java version to each entry. It saves the OS info it resolved to upOsInfo.json,
 * which getLocalUpOsInfoMap reads back as a fallback on the next export. A static initializer runs
 * init once at class load to prepare the front-end folder in container setups.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.ContainerServerInfoHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.JdkVersionQueryService;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.vo.JdkServiceVersionVO;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.EcologyUpListRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.MicroserviceVersionRepositoryImpl;
import weaver.monitor.upgrade.domain.UpOsInfo;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.domain.repository.EcologyUpListRepository;
import weaver.monitor.upgrade.domain.repository.MicroserviceVersionRepository;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * Each instance holds its own managers and repositories, but the date format and file paths are
 * static and shared by every instance.
 */
public class VersionExprotUtil {

    private static Logger logger = LogManager.getLogger(VersionExprotUtil.class);

    private UpDBUtils rs = new UpDBUtils();


    /**
     * Builds the status-coded result objects; callers in this class treat status 0 as failure and
     * continue on any other status.
     */
    private UpHelper helper = new UpHelper();

    /**
     * Supplies the micro server records and details that getServiceInfos indexes by server name,
     * and the lookup of included services in getIncluedService.
     */
    private UpMicroServerManager umsm = new UpMicroServerManager();

    /**
     * Supplies one server info record per deployed server; getServiceInfos walks this list to
     * decide what is exported.
     */
    private UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * Maps a merged service name to the modules it includes; getIncluedService uses it to build
     * the nested includeService list.
     */
    private MergeModuleManager mmm = new MergeModuleManager();

    /**
     * Gives the version reported for each merged service in getServiceInfos.
     */
    private EcologyUpListRepository ecologyUpListRepository = new EcologyUpListRepositoryImpl();

    /**
     * Gives the version reported for each single service, both top-level and nested inside a
     * merged service.
     */
    private MicroserviceVersionRepository microserviceVersionRepository = new MicroserviceVersionRepositoryImpl();

    /**
     * Directory emptied after a successful real-time scan export, unless the keep-history setting
     * is something other than "0".
     */
    private static final String realTimemd5Path = GCONSTUClient.upgradeCenterPath + "realTimemd5";

    /**
     * Marker file that is force-deleted after the real-time scan result has been taken into the
     * snapshot.
     */
    private static String signPath = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "mergeRealTimeMD5Info.properties";

    /**
     * Cache of per-machine OS info; getServiceInfos writes it at the end of each run, and
     * getLocalUpOsInfoMap reads it at the start of the next.
     */
    private static String upOsInfoPath = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "upOsInfo.json";


    static {
        // Runs once when the class is loaded, so the folder move and path registration happen
        // before any export method runs.
        init();
    }

    /**
     * Public, so it can be run again later. A second call can register the front path that a first
     * call only moved into place.
     */
    public static void init() {
        // An absent setting defaults to "0", which matches neither container type, so on a plain
        // install both branches below are skipped.
        String containerType = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "containerType"), "0");
        boolean isContainerEnv = StrUtil.equalsAnyIgnoreCase(containerType, "k8s", "docker");
        // Both existence checks are taken before any move. A call that moves build therefore still
        // sees frontExist as false, and registering the path waits for a later call.
        boolean buildExist = new File(GCONSTUClient.dockerServer + "build").exists();
        boolean frontExist = new File(GCONSTUClient.dockerServer + "front").exists();
        if (isContainerEnv && buildExist && !frontExist) {
            // 将build目录移动到front/nginx下
            FileUtil.mkdir(GCONSTUClient.dockerServer + "front" + File.separator + "nginx");
            // Runs only when the build folder exists and the front folder does not, so an existing
            // front layout is never overwritten by this step.
            FileUtil.move(new File(GCONSTUClient.dockerServer + "build"),
                    new File(GCONSTUClient.dockerServer + "front" + File.separator + "nginx"), true);
        }
        if (isContainerEnv && frontExist) {
            // The key is the same service name that getServiceInfos matches, case-insensitively,
            // to detect the front-end record.
            Map<String, Object> installPathInfos = new HashMap<>();
            installPathInfos.put("e10-front", GCONSTUClient.dockerServer + "front");
            // 为容器化环境补充前端服务的路径配置
            ContainerServerInfoHelper.getInstance().formatServerData(installPathInfos);
        }
    }

    /**
     * Gives file names second precision. Two exports of the same mode within one second get the
     * same name, and the later write replaces the earlier content.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");


    /**
     * 导出系统当前的版本信息
     */
    public JSONObject exprotSysVersionSnap(){
        // No serverIds key is set, so every server is exported and writeFile later consumes the
        // stored scan-mode setting.
        Map<String, Object> params = new HashMap<>();
        String dontScanMergeServiceMD5 = UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0");
        params.put(UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getKey(), dontScanMergeServiceMD5);
        // 在此处需要将获取license信息
        params.put("exportLicenseInfo", "1");
        return getSysVersionSnap(params);
    }

    /**
     * 在cf模式下导出系统版本信息
     * @param serverIds 集群Id
     * @param needExportMD5 是否需要导出MD5信息
     */
    public JSONObject exprotSysVersionSnapWithCF(List<String> serverIds, boolean needExportMD5){
        Map<String, Object> params = new HashMap<>();
        // The key is present even if the list is null or empty. That alone makes getSysVersionSnap
        // call writeFile with consumeSetting false, so the stored scan-mode setting is left
        // untouched.
        params.put("serverIds", serverIds);
        // "0" runs the install-file MD5 scan; "1" matches neither scan branch, so the snapshot has
        // no MD5 section and the file gets the plain .txt suffix.
        params.put("dontScanMergeServiceMD5", needExportMD5 ? "0" : "1");
        // Read by getSysVersionSnap and passed to ScanInstallFilesUtil.getScanResult as its wait
        // flag; the other entry points leave it unset, which counts as false.
        params.put("waitResult", "1");
        return getSysVersionSnap(params);
    }

    /**
     * 导出系统当前的版本信息  并将文件拷贝至版本文件目录
     */
    public JSONObject exprotSysVersionSnapAfterUpgradeFinish() {
        Map<String, Object> params = new HashMap<>();
        String dontScanMergeServiceMD5 = UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0");
        params.put(UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getKey(), dontScanMergeServiceMD5);
        // Any exception from the delete, export or copy turns into a failed result instead of
        // being thrown.
        try {
            // 重新导出版本文件时 先删掉之前存在的文件
            if (new File(GCONSTUClient.versionJsonPath).exists()) {
                UpFileUtil.deleteFileWithForce(GCONSTUClient.versionJsonPath, true);
            }
            JSONObject result = getSysVersionSnap(params);
            // A failed export is returned unchanged, and nothing is copied.
            if (result.getIntValue("status") == 0) {
                return result;
            }
            String fullpath = result.getString("fullpath");
            File source = new File(fullpath);
            // The path is built by plain string concatenation, so versionJsonPath is expected to
            // end with a separator. The .txt snapshot is copied, not the zip.
            File target = new File(GCONSTUClient.versionJsonPath + source.getName());
            // 直接将生成的文件拷贝至版本文件目录下
            UpFileUtil.copyFile(source, target);
            JSONObject resJson = UpHelper.successed("升级后自动导出版本文件信息完成");
            // The returned fullpath points at the copy in the version file folder, not at the
            // download-folder original.
            resJson.put("fullpath", target.getAbsolutePath());
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("导出版本信息文件异常：" + e);
        }
    }

    /**
     * Reads the params keys exportLicenseInfo, serverIds, dontScanMergeServiceMD5 and waitResult,
     * all optional. Environment, license, sync check, service list and MD5 steps run in that
     * order, and any step that fails returns its failure without writing a file. The license and
     * install-tag steps only log their errors, so the export can go on without those fields.
     */
    public JSONObject getSysVersionSnap(Map<String,Object> params) {
        try {
            JSONObject data = new JSONObject();
            try {
                // Reloads environment info before it is read, so the snapshot reflects the current
                // state. Any failure here aborts the export with a hint to check the license.
                TaskManager.reloadEnvInfo(true);
                // 补充是否为xc环境的字段
                data.put("envInfo", JSONObject.toJSON(TaskManager.envInfo));
                data.getJSONObject("envInfo").put("isXc", PlatformConfigHelper.withJar);
            } catch (Exception e) {
                return helper.failed("获取环境信息出现异常，请检查license信息是否正常" + e);
            }

            /**
             * 新增升级后安装版本文件唯一标识
             */
            try {
                // A non-numeric maxLabel makes Integer.valueOf throw; the catch below only prints
                // the error, so the export continues without the install tag.
                String maxLabel = TaskManager.envInfo.getMaxLabel();
                if (!Util.isBlank(maxLabel) && Integer.valueOf(maxLabel) == 1) {
                    UpgradeAfterInstall upgradeAfterInstall = UpgradeAfterInstall.getInstance();
                    UpgradeAfterInstall.UpgradeAfterInstallJson luaiJson = upgradeAfterInstall.loadUpgradeAfterInstallJson();
                    // When maxLabel is 1, a missing config or a blank tag stops the whole export.
                    // The tag is written only when a pgCode or taskId is present.
                    if (luaiJson == null || Util.isBlank(luaiJson.getUpgradeAfterInstallTag())) {
                        return UpHelper.failed("升级后安装配置文件不存在，需要排查环境是否正常！");
                    } else {
                        //如果有taskid等信息才写入标识
                        if (!Util.isBlank(luaiJson.getPgCode()) || !Util.isBlank(luaiJson.getTaskId()))
                            data.getJSONObject("envInfo").put("upgradeAfterInstallTag", luaiJson.getUpgradeAfterInstallTag());
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            /**
             * 添加license信息
             */
            try {
                //判断是否带有导出license信息的标识
                if ("1".equals(Util.null2String(params.get("exportLicenseInfo")))) {
                    JSONObject licenseInfo = new LicenseService().exportLicenseMsgForWec();
                    // On status 1, the inner licenseInfo object is serialized and encrypted into
                    // one string field. On any other status, only its message is stored under
                    // licenseInfoMsg.
                    if (licenseInfo.getIntValue("status") == 1) {
                        licenseInfo = licenseInfo.getJSONObject("licenseInfo");
                        String jsonStr = JSON.toJSONString(licenseInfo);
                        jsonStr = SecurityHelper.encrypt("<LICENSE_INFO_KEY>", jsonStr);
                        data.put("licenseInfo", jsonStr);
                    } else {
                        logger.info(licenseInfo.getString("message"));
                        data.put("licenseInfoMsg", licenseInfo.getString("message"));
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                logger.info("获取license信息异常！" + e);
                // License errors are recorded in the snapshot as licenseInfoMsg instead of
                // stopping the export.
                data.put("licenseInfoMsg", "获取license信息异常" + e.getMessage());
            }

            /**
             * 文件同步中禁止导出版本信息，避免版本信息不一致
             */
            String syncFlag = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "syncFlag");
            // Objects.equals handles a missing setting, so only an explicit "1" blocks the export.
            if(Objects.equals(syncFlag, "1")){
                return UpHelper.failed("文件同步中，请同步结束后重新导出版本");
            }
            // A null list from a caller without serverIds is passed on, and getServiceInfos treats
            // null and empty the same, meaning all services.
            JSONObject serviceInfosJson = this.getServiceInfos((List<String>)params.get("serverIds"));
            //判断是否成功
            if (serviceInfosJson.getIntValue("status") == 0) {
                return serviceInfosJson;
            }
            // The service list is re-parsed from the JSON text of the data field into an array
            // placed in the snapshot.
            data.put("serviceInfos", JSON.parseArray(serviceInfosJson.getString("data")));


            //LinkedHashMap 按照元素添加顺序存放，保证data在verifyCode之后
            LinkedHashMap<String, Object> finalJson = new LinkedHashMap<>();
            // The hash covers only the JSON text of data as it stands now. The operation field and
            // any mergeServiceMD5Info added below are outside it.
            String verifyCode = new MD5Coder().getMD5ofStr(data.toJSONString());
            finalJson.put("verifyCode", verifyCode);
            finalJson.put("data", data);
            finalJson.put("operation", "buildPackageByProjectName");

            // An absent key gives null, which matches neither "0" nor "2". The MD5 section and its
            // completeness check are then skipped, and writeFile uses the plain .txt suffix.
            String dontScanMergeServiceMD5 = (String) params.get("dontScanMergeServiceMD5");
            if ("0".equals(dontScanMergeServiceMD5)) {
                boolean waitResult = Util.null2String(params.get("waitResult")).equals("1");
                // Install-file scan; a status 0 result aborts the export and is returned as is.
                JSONObject scanResult = ScanInstallFilesUtil.getScanResult(waitResult);
                if (scanResult.getIntValue("status") == 0) {
                    return scanResult;
                }
                finalJson.put("mergeServiceMD5Info", JSON.parseArray(scanResult.getString("data")));
            } else if ("2".equals(dontScanMergeServiceMD5)) {
                // The file handles are made before the scan so the same paths are cleaned after
                // its result is copied into the snapshot.
                File realTimemd5File = new File(realTimemd5Path);
                File signFile = new File(signPath);
                JSONObject scanResult = ScanRealTimeFileUtil.getScanResult();
                if (scanResult.getIntValue("status") == 0) {
                    return scanResult;
                }
                finalJson.put("mergeServiceMD5Info", JSON.parseArray(scanResult.getString("data")));
                // 2找到文件后删除掉realtimemd5已经生成好的文件
                try {
                    //是否清除历史遗留文件夹
                    if ("0".equals(UpSettingEnum.SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY.getPropVal("0"))) {
                        FileUtils.cleanDirectory(realTimemd5File);
                    }
                    // 3删除标识文件文件
                    UpFileUtil.deleteFileWithForce(signFile.getAbsolutePath(), true);
                } catch (IOException e) {
                    logger.error("删除实时MD5文件失败!", e);
                    return UpHelper.failed("删除实时MD5文件失败!");
                }
            }

            /**
             * 校验
             */
            if (finalJson.get("mergeServiceMD5Info") != null) {
                // Every merged service must appear in the MD5 list as a key named after it with a
                // ".json" suffix. For example, merged services A and B with MD5 entries
                // [{"A.json": ...}] leave ["B.json"] as missing.
                Map<String, UpMicroServer> map = UpHelper.getAllMergeService();
                JSONArray jsonArray = (JSONArray) finalJson.get("mergeServiceMD5Info");
                List<String> keysList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    keysList.addAll(jsonObject.keySet());
                }
                List<String> errorServerNames = map.keySet().stream().map(key -> key + ".json").collect(Collectors.toList());
                errorServerNames.removeAll(keysList);
                if (errorServerNames.size() > 0) {
                    // The exemption list is a comma-separated setting wrapped in commas with
                    // whitespace removed. For example, "svcA,svcB" becomes ",svcA,svcB,". A missing
                    // "svcB.json" is lowered and turned into ",svcb,", which is found in it, so it
                    // is dropped from the error list. The match is a case-insensitive whole-name
                    // test.
                    String singleServerWithoutExportMD5 = ("," + UpSettingEnum.SINGLE_SERVER_WITHOUT_EXPORT_MD5.getPropVal("") + ",").replaceAll("\\s", "");
                    for (Iterator<String> iterator = errorServerNames.iterator(); iterator.hasNext(); ) {
                        String serverName = iterator.next();
                        if (singleServerWithoutExportMD5.toLowerCase().contains("," + serverName.toLowerCase().replace(".json", ","))) {
                            iterator.remove();
                        }
                    }
                }
                // Anything still missing after the exemptions fails the export. Before that, the
                // sign file of the scan mode in use is deleted, so the next export does not reuse
                // an incomplete result.
                if (errorServerNames.size() > 0) {
                    logger.info("导出MD5信息不完整！缺少MD5信息的服务：" + errorServerNames + "，清空历史MD5信息");
                    //以防万一再删除
                    if (new File(ScanInstallFilesUtil.signPath).exists()) {
                        if ("0".equals(dontScanMergeServiceMD5))
                            UpFileUtil.deleteFileWithForce(ScanInstallFilesUtil.signPath, false);
                        else if ("2".equals(dontScanMergeServiceMD5))
                            UpFileUtil.deleteFileWithForce(ScanRealTimeFileUtil.SIGN_PATH, false);
                    }
                    return UpHelper.failed("导出MD5信息不完整！缺少MD5信息的服务：" + errorServerNames);
                }
            }
            // consumeSetting is true only when params has no serverIds key, so CF exports never
            // clear the stored scan-mode setting.
            return writeFile(new JSONObject(finalJson), dontScanMergeServiceMD5, !params.containsKey("serverIds"));
        } catch(Exception e) {
            e.printStackTrace();
            return UpHelper.failed("导出版本信息文件异常：" + e);
        }
    }

    /**
     * 生成版本快照文件并压缩
     */
    public JSONObject writeFile(JSONObject jsonObject) {
        // Takes the suffix from the stored scan-mode setting, defaulting to "0", and always
        // consumes that setting after a successful write.
        return writeFile(jsonObject, UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0"), true);
    }

    private JSONObject writeFile(JSONObject jsonObject, String dontScanMergeServiceMD5, boolean consumeSetting) {
        // The file suffix follows the scan mode passed in. A CF export therefore gets its suffix
        // from the requested mode.
        String downloadFileName = "";
        if ("0".equals(dontScanMergeServiceMD5)) {
            downloadFileName = "versionJson_" + TaskManager.envInfo.getCustomerId() + "_" + sdf.format(new Date()) + "_installMd5.txt";
        } else if ("2".equals(dontScanMergeServiceMD5)) {
            downloadFileName = "versionJson_" + TaskManager.envInfo.getCustomerId() + "_" + sdf.format(new Date()) + "_realtimeMd5.txt";
        } else {
            downloadFileName = "versionJson_" + TaskManager.envInfo.getCustomerId() + "_" + sdf.format(new Date()) + ".txt";
        }
        // The snapshot lands in the download folder under the web app root; only the base name is
        // returned as filename.
        String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + downloadFileName;
        File file = new File(fileName);
        // The file is created only if absent; an existing file of the same name is reused and its
        // content is replaced by the write below.
        if (!file.exists()) {
            try {
                UpFileUtil.createNewFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                return helper.failed("创建版本快照文件出现异常！");
            }
        }
        // An empty object leaves the file as it was, possibly empty, but it is still zipped and
        // reported as a success.
        if (jsonObject.size() > 0) {
            try {
                String resultString = JSON.toJSONString(jsonObject, true);
                FileUtils.write(file, resultString, "UTF-8");
            } catch (IOException e) {
                logger.error("", e);
                return helper.failed("获取版本信息成功，生成文件出现异常:" + e.getMessage());
            }
        }
        // For example, versionJson_<customerId>_<time>_installMd5.txt becomes
        // versionJson_<customerId>_<time>_installMd5.zip in the same folder. filename names the
        // zip, while fullpath stays on the .txt.
        downloadFileName = file.getName().replace(".txt", ".zip");
        try {
            Zip4jUtil.zipOneFile(file.getAbsolutePath(), file.getParent() + File.separator + downloadFileName);
        } catch (Exception e) {
            e.printStackTrace();
            return helper.failed("获取版本信息成功，压缩文件出现异常:" + e.getMessage());
        }

        JSONObject resJson = helper.successed("生成版本快照文件成功！");
        resJson.put("filename", downloadFileName);
        resJson.put("fullpath", fileName);
        // A stored setting other than "0" is removed after a successful non-CF write. A "2"
        // request therefore lasts for one export only, and a failure to remove it turns the whole
        // result into a failure.
        if (consumeSetting && !"0".equals(UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0"))) {
            try {
                PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getKey());
                logger.info("删除实时MD5配置成功！");
            } catch(Exception e) {
                logger.info("删除实时MD5配置失败!" + e);
                return UpHelper.failed("删除实时MD5配置失败!" + e);
            }
        }
        return resJson;
    }

    /**
     * Returns a success result whose data is a JSON array of service entries, or the first failure
     * met. Records are walked once to resolve OS info and sort them into front end, merged and
     * single groups. Merged services are then emitted with nested members, then the remaining
     * singles, then each top-level entry is enriched.
     */
    public JSONObject getServiceInfos(List<String> serverIds) throws Exception {
        // Null and empty both mean no filter, so every micro service record is considered.
        if (Util.isEmpty(serverIds)) {
            serverIds = new ArrayList<>();
        }
        // The merge function keeps the first record for a duplicate server name, so duplicates do
        // not make toMap throw.
        Map<String, UpMicroServer> upMicroServerMap =
                umsm.getMicroServerList().stream().collect(Collectors.toMap(UpMicroServer::getServerName, Function.identity(), (o1, o2) -> o1));
        Map<String, UpMicroServerDetail> upMicroServerDetailMap =
                umsm.getMicroServerDetailList().stream().collect(Collectors.toMap(UpMicroServerDetail::getServerName, Function.identity(), (o1, o2) -> o1));
        List<UpServerInfo> list = usim.getAllServerInfos();
        // For a record that includes other services, the key is its parent name, so several such
        // children of one parent collapse to the last one put.
        Map<String, UpServerInfo> singleMap = new HashMap<>(); //包含不合并的服务和合并服务件合并的服务
        Map<String, UpServerInfo> mergeMap = new HashMap<>(); //合并服务
        JSONArray array = new JSONArray();
        //缓存localUpOsInfoMap
        Map<String, UpOsInfo> localUpOsInfoMap = getLocalUpOsInfoMap();
        Map<String, UpOsInfo> curUpOsInfoMap = new HashMap<>();
        // The local machine is resolved first from local environment info. A failure here is only
        // printed, and later records fall back to the other sources.
        try {
            //获取本机的OsInfo
            MachineInfo curMachineInfo = MachineInfoManager.getInstance().getLocalMachine();
            String machineId = curMachineInfo.getId();
            if (Util.isNotBlank(machineId)) {
                UpOsInfo upOsInfo = new UpOsInfo(curMachineInfo.getId(), TaskManager.envInfo.getOsName(), TaskManager.envInfo.getOsArch(), curMachineInfo.getIp());
                curUpOsInfoMap.put(upOsInfo.getMachineId(), upOsInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Makes sure only the first front-end record becomes an entry; later ones are skipped.
        boolean e10FrontExported = false;
        // One middleware type is added to every entry, whatever machine it runs on.
        String middlewareType = Util.null2String(PlatformConfigHelper.ServicesMidType());
        List<JdkServiceVersionVO> jdkServiceVersionVOS = JdkVersionQueryService.getInstance().listAllJdkServiceVersions();
        // Built once so each entry's Java version is a map lookup by machine id.
        Map<String, String> machineJavaVersionMap = buildMachineJavaVersionMap(jdkServiceVersionVOS);
        for (UpServerInfo usi : list) {
            String machineId = usi.getMachineInfo().getId();
            try {
                // OS info is resolved in this order: already known; the master monitor's local
                // environment; the remote agent; the cached file; and last, a copy of the local
                // machine's entry. A copied entry carries the local machine's id and IP, but only
                // its OS name and arch are read later.
                if (!curUpOsInfoMap.containsKey(machineId)) {
                    if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
                        curUpOsInfoMap.put(machineId, new UpOsInfo(machineId, TaskManager.envInfo.getOsName(), TaskManager.envInfo.getOsArch(), usi.getMachineInfo().getIp()));
                    } else {
                        //远程调用代理获取osInfo
                        Map<String, Object> requestParam = new HashMap<>();
                        String resp = HttpClient.doPostSecurity("getUpOsInfo", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 24 * 3600 * 1000);
                        if (Util.isNotBlank(resp)) {
                            JSONObject json = JSON.parseObject(resp);
                            // A reply counts only with status 1 and both osName and osArch
                            // present; anything else drops through to the fallbacks below.
                            if (json.getIntValue("status") == 1 && json.containsKey("osName") && json.containsKey("osArch")) {
                                curUpOsInfoMap.put(machineId, new UpOsInfo(machineId, json.getString("osName"), json.getString("osArch"), usi.getMachineInfo().getIp()));
                            }
                        }
                        if (!curUpOsInfoMap.containsKey(machineId)) {
                            if (localUpOsInfoMap.containsKey(usi.getMachineInfo().getId())) {
                                curUpOsInfoMap.put(usi.getMachineInfo().getId(), localUpOsInfoMap.get(usi.getMachineInfo().getId()));
                            } else if (curUpOsInfoMap.containsKey(MachineInfoManager.getInstance().getLocalMachine().getId())) {
                                curUpOsInfoMap.put(machineId, curUpOsInfoMap.get(MachineInfoManager.getInstance().getLocalMachine().getId()));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The front-end match ignores case and happens before the serverIds filter, so the
                // front-end entry is exported even when specific servers are requested.
                if (usi.getServerName().equalsIgnoreCase("e10-front")) {
                    //导出system.version前端的时候去重
                    if (e10FrontExported) {
                        continue;
                    }
                    logger.info("开始根据服务" + usi.getMainInfoMsg() + "导出前端服务版本信息...");
                    JSONObject mergeJson = new JSONObject();
                    mergeJson.put("serviceName", "e10-front");
                    mergeJson.put("serviceType", "merge");
                    // The front-end entry carries no version of its own; versions live in its
                    // includeService items.
                    mergeJson.put("serviceVersion", "");
                    mergeJson.put("machineId", machineId);
                    //如果当前是本机  直接获取版本信息文件
                    if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
                        //调用内部接口获取e10前端版本信息
                        JSONObject webappJson = getWebappVersionInfo(usi.getInstallPath());
                        // A local read failure aborts the whole service list, with the server's
                        // description added in front of the message.
                        if (webappJson.getIntValue("status") == 0) {
                            webappJson.put("message", usi.getMainInfoMsg() + webappJson.getString("message"));
                            return webappJson;
                        }
                        if (webappJson.getString("versionInfo") != null) {
                            mergeJson.put("includeService", webappJson.get("versionInfo"));
                        }
                    } else {
                        //远程调用代理获取e10前端版本信息
                        Map<String, Object> requestParam = new HashMap<>();
                        requestParam.put("versionType", Util.null2String("webapp"));
                        requestParam.put("upServerInfo", usi.toJSONObject());
                        //校验服务器版本所需服务器Id
                        requestParam.put("serverId", usi.getServerId());
                        //远程调用获取代理上的版本
                        String resp = HttpClient.doPostSecurity("getVersionInfo", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 24 * 3600 * 1000);
                        // A blank reply or a reply without versionInfo aborts the whole service
                        // list instead of skipping this server.
                        if (Util.isBlank(resp)) {
                            return helper.failed("调用代理" + usi.getMainInfoMsg() + "失败,请检查代理后重试!");
                        }
                        JSONObject json = JSON.parseObject(resp);
                        //判断是否失败
                        if (Util.isBlank(json.getString("versionInfo"))) {
                            return helper.failed("调用" + usi.getMainInfoMsg() + "服务失败,无法解析的结果：" + resp);
                        }
                        mergeJson.put("includeService", JSONArray.parseArray(json.getString("versionInfo")));
                    }
                    // system.version导出e10-front服务版本为空的微服务补充版本信息
                    Map<String, String> frontVersionMap = new HashMap<>();
                    try {
                        VersionOverview vov = VersionOverview.getInstance();
                        List<UpServerVer> usvList = vov.getSingleServerVerMap().get(usi.getServerId());
                        if (!Util.isEmpty(usvList)) {
                            for (UpServerVer usv : usvList) {
                                frontVersionMap.put(usv.getServerName(), usv.getVerEmDb());
                            }
                        }
                        mergeJson.getJSONArray("includeService").forEach(item -> {
                            JSONObject json = (JSONObject) item;
                            String serviceName = json.getString("serviceName");
                            String serviceVersion = json.getString("serviceVersion");
                            if (Util.isBlank(serviceVersion)) {
                                if (frontVersionMap.containsKey(serviceName)) {
                                    json.put("serviceVersion", frontVersionMap.get(serviceName));
                                    logger.info("导出前端服务" + serviceName + "版本信息发现缺失版本号文件，尝试补充版本号为：" + frontVersionMap.get(serviceName));
                                } else {
                                    logger.info("导出前端服务" + serviceName + "版本信息发现缺失版本号文件，尝试补充版本号失败！");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.info("加载VersionOverview异常，暂时不做补充动作！异常信息：" + e);
                    }
                    array.add(mergeJson);
                    e10FrontExported = true;
                } else {
                    //只查询指定的微服务
                    if (!Util.isEmpty(serverIds) && !serverIds.contains(usi.getServerId())) {
                        continue;
                    }
                    //只查询微服务
                    if (!usi.getServerType().equalsIgnoreCase("E10_MICRO")) {
                        continue;
                    }
                    // Records that do not include other services are classified by their micro
                    // server record's isMerge flag, so each such server name is expected to exist
                    // in upMicroServerMap. Records that do include them go to the single group
                    // under their parent's name.
                    if (usi.getIncludeEb() != 1) {
                        UpMicroServer ums = upMicroServerMap.get(usi.getServerName());
                        //如果是合并服务,则放到合并map中
                        if (ums.getIsMerge() == 1) {
                            mergeMap.put(usi.getServerName(), usi);
                        } else {
                            singleMap.put(usi.getServerName(), usi);
                        }
                    } else {
                        if (Util.isBlank(usi.getServerNameParent())) {
                            return helper.failed("基础数据错误，服务" + usi.getServerName() + "没有父服务，无法导出版本信息！");
                        }
                        singleMap.put(usi.getServerNameParent(), usi);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("导出服务" + usi.getServerName() + "版本信息出现异常：" + e);
                return helper.failed("获取微服务" + usi.getServerName() + "版本信息出现异常！");
            }
        }
        // 处理合并服务
        for (Iterator<String> iterator = mergeMap.keySet().iterator(); iterator.hasNext(); ) {
            String serverName = iterator.next();
            try {
                UpServerInfo usi = mergeMap.get(serverName);
                UpMicroServer mergeMicroServer = upMicroServerMap.get(serverName);
                JSONObject mergeJson = new JSONObject();
                mergeJson.put("serviceName", serverName);
                mergeJson.put("serviceType", "merge");
                String serviceVersion = ecologyUpListRepository.getMergeMaxVersionByServerName(serverName);
                mergeJson.put("serviceVersion", serviceVersion);
                mergeJson.put("projectName", mergeMicroServer.getProductName());
                mergeJson.put("machineId", usi.getMachineInfo().getId());

                JSONObject incluedServicesJson = getIncluedService(mergeMicroServer);
                //获取包含的服务列表
                if (incluedServicesJson.getIntValue("status") != 0) {
                    JSONArray includeService = (JSONArray) incluedServicesJson.get("data");
                    //将包含的服务从单体的map中删除
                    for (int i = 0; i < includeService.size(); i++) {
                        String tempName = ((JSONObject) includeService.get(i)).getString("serviceName");
                        singleMap.remove(tempName);
                    }
                    mergeJson.put("includeService", includeService);
                } else {
                    return incluedServicesJson;
                }
                array.add(mergeJson);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("处理组合服务" + serverName + "版本信息出现异常:" + e);
                return helper.failed("处理组合服务" + serverName + "版本信息出现异常！");
            }
        }
        try {
            // Runs after the merged loop so singleMap holds only services not nested under any
            // merged service.
            for (Iterator<String> iterator = singleMap.keySet().iterator(); iterator.hasNext(); ) {
                String serverName = iterator.next();
                try {
                    UpServerInfo usi = singleMap.get(serverName);
                    UpMicroServer singleMicroServer = upMicroServerMap.get(serverName);
                    JSONObject singleJson = new JSONObject();
                    singleJson.put("serviceName", serverName);
                    singleJson.put("serviceType", "single");
                    singleJson.put("projectName", singleMicroServer.getProductName());
                    String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(serverName);
                    singleJson.put("serviceVersion", serviceVersion);
                    singleJson.put("machineId", usi.getMachineInfo().getId());

                    array.add(singleJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown with the server name so the outer catch fails the whole list
                    // instead of skipping this entry.
                    throw new Exception("处理微服务" + serverName + "版本信息出现异常：" + e.getMessage());
                }
            }

            // Only top-level entries are enriched; nested includeService items get no OS,
            // middleware or Java fields. An entry's own failure here is logged and the loop goes
            // on.
            for (int i = 0; i < array.size(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    String machineId = json.getString("machineId");
                    // osName and osArch are set only when the machine id was resolved above;
                    // otherwise both are left out.
                    if (Util.isNotBlank(machineId) && curUpOsInfoMap.containsKey(machineId)) {
                        json.put("osName", curUpOsInfoMap.get(machineId).getOsName());
                        json.fluentPut("osArch", curUpOsInfoMap.get(machineId).getOsArch());
                    }
                    json.put("middlewareType", middlewareType);
                    // A machine with no known Java version gets an empty string instead of a
                    // missing field.
                    json.put("javaVersion", Util.null2String(machineJavaVersionMap.get(machineId)));
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                }
            }
            try {
                // Saves everything resolved in this run, fallback copies included, so the next run
                // can use it when an agent does not answer.
                String curUpOsInfoMapJsonStr = JSON.toJSONString(curUpOsInfoMap, true);
                FileUtils.write(new File(UpFileUtil.formatLinuxPath(upOsInfoPath)), curUpOsInfoMapJsonStr, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject resJson = helper.successed("获取微服务版本信息成功！");
            resJson.put("data", array);
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("处理微服务版本信息出现异常！" + e.getMessage());
        }
    }

    /**
     * Keeps the first non-blank Java version seen for each machine id. For example, (m1, ""), (m1,
     * "17"), (m1, "11") gives m1 → "17". Null entries and entries with blank machine ids are
     * skipped.
     */
    private Map<String, String> buildMachineJavaVersionMap(List<JdkServiceVersionVO> jdkServiceVersionVOS) {
        Map<String, String> machineJavaVersionMap = new HashMap<>();
        if (Util.isEmpty(jdkServiceVersionVOS)) {
            return machineJavaVersionMap;
        }
        for (JdkServiceVersionVO vo : jdkServiceVersionVOS) {
            if (vo == null || Util.isBlank(vo.getMachineId())) {
                continue;
            }
            String version = Util.null2String(vo.getJavaVersion());
            if (Util.isBlank(version)) {
                continue;
            }
            machineJavaVersionMap.putIfAbsent(vo.getMachineId(), version);
        }
        return machineJavaVersionMap;
    }

    /**
     * Returns a success result whose data lists one single-service item for each module of the
     * merged service. An empty module list, or a module whose service record cannot be found,
     * gives a failed result instead.
     */
    public JSONObject getIncluedService(UpMicroServer mergeService) {
        JSONArray array = new JSONArray();
        try {
            List<MergeModule> mergeModuleList = mmm.queryByServiceName(mergeService.getServerName());
            if (Util.isEmpty(mergeModuleList)) {
                return helper.failed("获取组合服务" + mergeService.getServerName() + "对应的微服务列表失败！");
            }
            for (MergeModule mm : mergeModuleList) {
                JSONObject singleJson = new JSONObject();
                String singleServiceName = mm.getServiceInclude();
                UpMicroServer serviceInclude;
                try {
                    // An empty lookup result makes get(0) throw. The specific message built below
                    // is logged by the outer catch, which returns a shorter generic failure.
                    serviceInclude = umsm.getMicroServerByServerName(singleServiceName).get(0);
                } catch (Exception e) {
                    logger.error("", e);
                    e.printStackTrace();
                    throw new Exception("获取组合服务[" + mergeService.getServerName() + "]下的子服务[" + singleServiceName + "]基础数据异常！");
                }

                // The version is looked up by the module's included name, while the reported
                // serviceName comes from the matched service record.
                String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(singleServiceName);
                singleJson.put("serviceName", serviceInclude.getServerName());
                singleJson.put("serviceVersion", serviceVersion);
                singleJson.put("projectName", serviceInclude.getProductName());
                singleJson.put("serviceType", "single");
                array.add(singleJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("获取" + mergeService.getServerName() + "包含的服务失败！");
        }

        JSONObject resJson = helper.successed("获取" + mergeService.getServerName() + "包含的服务成功！");
        resJson.put("data", array);
        return resJson;
    }

    /**
     * 获取前端服务的版本信息
     */
    public JSONObject getWebappVersionInfo(String installPath) {
        JSONArray array = new JSONArray();
        try {
            File f = new File(installPath);
            // The path must exist, be a directory and contain "build"; otherwise nothing is
            // scanned and a failed result is returned.
            if (!f.exists() || !f.isDirectory() || !installPath.contains("build")) {
                return helper.failed("获取前端服务目录：" + installPath + "失败!");
            }
            File[] files = f.listFiles();
            for (File file : files) {
                try {
                    String filename = file.getName();
                    // Only subdirectories count as services, and only if the name has no dot, does
                    // not contain META-INF and does not end with bak in any case. For example, app
                    // is kept, while app.v2 and appbak are skipped.
                    if (file.isDirectory() && !filename.contains(".") && !filename.contains("META-INF") && !filename.toLowerCase().endsWith("bak")) {
                        JSONObject singleJson = new JSONObject();
                        singleJson.put("serviceName", file.getName());
                        singleJson.put("projectName", file.getName());
                        singleJson.put("serviceType", "single");
                        // Starts blank; it is replaced only when a version properties file is
                        // found below.
                        singleJson.put("serviceVersion", "");
                        //解析asset-manifest.json文件
                        File assetManifestFile = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "asset-manifest.json"));
                        if (assetManifestFile.exists()) {
                            String jsonStr = "";
                            try {
                                jsonStr = UpFileUtil.readJsonFile(assetManifestFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("", e);
                            }
                            if (!Util.isBlank(jsonStr)) {
                                JSONObject jsonObj = JSONObject.parseObject(jsonStr);
                                JSONObject detail = jsonObj.getJSONObject("files");
                                if (detail != null) {
                                    // Every key of the manifest's files object is copied onto the
                                    // entry, so a key named like serviceName or serviceVersion
                                    // would replace that field.
                                    singleJson.putAll(detail.getInnerMap());
                                }
                            }
                        }
                        //解析version文件夹中的properties文件获取版本号
                        File versionDir = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "version" + File.separator));
                        if (versionDir.exists() && versionDir.isDirectory()) {
                            File[] versionList = versionDir.listFiles();
                            List<String> list = new ArrayList<>();
                            for (File version : versionList) {
                                // Only version_*.properties names are considered, and a name from
                                // which VersionUtil.pickUpVersionStr returns blank is ignored.
                                if (version.getName().startsWith("version_") && version.getName().endsWith(".properties")) {
                                    String v = VersionUtil.pickUpVersionStr(version.getName());
                                    if (!Util.isBlank(v)) {
                                        list.add(v);
                                    }
                                }
                            }
                            if (list.size() > 0) {
                                // VersionUtil decides which of the candidates is highest; with no
                                // candidates the version stays blank.
                                String maxVersion = VersionUtil.getMaxVersion(list);
                                singleJson.put("serviceVersion", maxVersion);
                            }
                        }
                        array.add(singleJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("获取前端版本信息出现异常" + e.getMessage());
        }
        JSONObject resObj = helper.successed("获取前端版本信息成功！");
        //排序
        Collections.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject jsonObject1 = (JSONObject) o1;
                JSONObject jsonObject2 = (JSONObject) o2;
                String serverName1 = jsonObject1.getString("serviceName");
                String serverName2 = jsonObject2.getString("serviceName");
                return serverName1.compareTo(serverName2);
            }
        });
        resObj.put("versionInfo", array);
        return resObj;
    }

    /**
     * 本地缓存的操作系统信息
     */
    public Map<String, UpOsInfo> getLocalUpOsInfoMap() {
        // A missing file, an unreadable file or invalid JSON all give an empty map, so callers
        // fall through to their other OS sources.
        Map<String, UpOsInfo> upOsInfoMap = new HashMap<>();
        try {
            File upOsInfoFile = new File(upOsInfoPath);
            if (upOsInfoFile.exists()) {
                String upOsInfoJsonStr = FileUtils.readFileToString(upOsInfoFile, "UTF-8");
                ObjectMapper objectMapper = new ObjectMapper();
                // Ignoring unknown properties lets the cache still load if the file holds fields
                // UpOsInfo does not declare.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                upOsInfoMap = objectMapper.readValue(upOsInfoJsonStr, new TypeReference<Map<String, UpOsInfo>>() {});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return upOsInfoMap;
    }

    /**
     * 对比系统快照 返回结果
     */
    public JSONObject compareSysVersionSnap(JSONObject ver1, JSONObject ver2)
    {
        JSONObject resJson = new JSONObject();
        String path = GCONSTUClient.unzipVersionTempPath + ""; //对比临时目录

        return resJson;
    }


    public static void main(String[] args) {
        String aaa = new MD5Coder().getMD5ofStr("fdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjklafjklasdjf");
        String bbb = new MD5Coder().getMD5ofStr("fdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjklafjklasdjf");
        System.out.println(aaa);
        System.out.println(bbb);
    }
    public static void test2() {
        List<String> aa = new ArrayList<>();
        aa.add("11.21.9");
        aa.add("9.333333.1.4_888");
        aa.add("1.21.98");
        aa.add("9.3.1");

        aa.add("113.21.9");
        System.out.println(VersionUtil.getMaxVersion(new ArrayList<>()));
    }


    /**
     * The pattern finds runs of digits joined by dots, so this input prints 1.0.4.
     */
    public static void test4() {
        String str = "jfksdjfk_1.0.4.properties";
        Pattern pattern= Pattern.compile("\\d+(\\.\\d+)+");
        Matcher m = pattern.matcher(str);
        while(m.find()){
            System.out.println(m.group());
        }
    }

    public static void test1() {
        String packageName = "jfkldjfkldjfklj.wes";
        System.out.println(packageName.substring(0, packageName.indexOf(".") - 1));

        System.out.println(VersionUtil.compareVersion("11.21.9", "9.333333.1.4_888"));
        System.out.println(VersionUtil.compareVersion("1.0.1", "1.0.2"));
        System.out.println(VersionUtil.compareVersion("1.3.1", "1.0.9"));
        System.out.println(VersionUtil.compareVersion("1.3.1", "1.2.9"));

        System.out.println(VersionUtil.compareVersion("9.3.1", "1.21.9"));
        System.out.println(VersionUtil.compareVersion("9.3.1", "11.21.9"));
    }



    /**
     * Prints a sample in the snapshot's layout: data holding envInfo and serviceInfos, a merged
     * entry with nested includeService items, and the operation field, without verifyCode.
     */
    public static void format1() {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject envInfoJson = new JSONObject();
        envInfoJson.put("envId", "demo-test");
        envInfoJson.put("customerId", "588141");
        envInfoJson.put("customerName", "ecologyX");
        envInfoJson.put("sysVersion", "kb10.0.3.42");
        data.put("envInfo", envInfoJson);
        JSONArray serviceInfos = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("serviceVersion", "1.0.1");
        json.put("serviceName", "eteams-workflow-service");
        json.put("projectName", "eteams-workflow");
        json.put("serviceType", "single");
        serviceInfos.add(json);

        JSONObject json1 = new JSONObject();
        json1.put("serviceVersion", "1.0.1");
        json1.put("serviceName", "eteams-crm-service");
        json1.put("projectName", "eteams-crm");
        json1.put("serviceType", "single");

        JSONObject json2 = new JSONObject();
        json2.put("serviceVersion", "1.0.1");
        json2.put("serviceName", "eteams-odoc-service");
        json2.put("projectName", "eteams-odoc");
        json2.put("serviceType", "signal");

        JSONObject allinone = new JSONObject();
        allinone.put("serviceVersion", "1.0.1");
        allinone.put("serviceName", "eteams-allinone-base");
        allinone.put("projectName", "");
        allinone.put("serviceType", "merge");
        JSONArray array = new JSONArray();
        array.add(json1);
        array.add(json2);
        allinone.put("includeService", array);
        serviceInfos.add(allinone);
        data.put("serviceInfos", serviceInfos);
        result.put("data", data);
        result.put("operation", "buildPackageByProjectName");
        System.out.println(result.toJSONString());
    }
}
