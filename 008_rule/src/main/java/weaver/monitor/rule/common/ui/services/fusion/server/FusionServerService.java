/*
 * Drives the multi-step merge of deployed microservices, and of groups merged earlier, into new
 * combined services for the task returned by FusionServerTaskManager.getFusionServerTaskStep().
 * perCheck records the selected machine ids and their source databases. saveServerAndInclude
 * stores the chosen grouping, and preFusionCheck or setBeforeDbs turns both into per-group
 * database schemes. startFusion, fusion and the script, config and copy helpers then act on those
 * schemes. Steps share state only through FusionConfigManager properties keyed by the task id and
 * the before-merge database rows, so each step needs the earlier ones to have stored their keys.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.fusion.FusionServerDatabase;
import weaver.monitor.rule.common.entity.fusion.FusionServerDb;
import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.mapper.FusionBeforeServerDbTempMapper;
import weaver.monitor.rule.common.mapper.FusionServerDatabaseMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.syncData.entity.CompareTableStruInfo;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.entity.TableStruInfo;
import weaver.monitor.rule.common.syncData.service.SyncDataService;
import weaver.monitor.rule.common.syncData.utils.DBUtil;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.conf.fusion.FusionConfigManager;
import weaver.monitor.rule.common.ui.constant.FusionServerConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.fusion.helper.FusionHelper;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.vo.fusion.DbMappingsVO;
import weaver.monitor.rule.common.ui.vo.fusion.DbMappingsWithUrlVO;
import weaver.monitor.rule.common.ui.vo.fusion.FusionPerCheckResultVO;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.vo.dto.ServerMachineModuleDTO;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Lazily created singleton. The holder class is initialised on the first getInstance call, and
 * only then do the field initialisers below fetch Spring beans through SpringContextUtil, so the
 * first call must come after the application context has started.
 */
public class FusionServerService extends FusionService {
    private FusionServerService() {
    }

    private static class FusionServerServiceHolder {
        private final static FusionServerService FUSIONSERVERSERVICE = new FusionServerService();
    }

    public static FusionServerService getInstance() {
        return FusionServerServiceHolder.FUSIONSERVERSERVICE;
    }

    private static Logger logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);
    private ToolUpgradeServices toolUpgradeServices = new ToolUpgradeServices();
    private FusionServerTaskService fusionServerTaskService = FusionServerTaskService.getInstance();

    private SDKUpgradeService sdkUpgradeService = SDKUpgradeService.getInstance();

    private FusionServerDatabaseService fusionServerDatabaseService = FusionServerDatabaseService.getInstance();
    private FusionServerDatabaseMapper fusionServerDatabaseMapper = SpringContextUtil.getBean(FusionServerDatabaseMapper.class);
    private FusionBeforeServerDbTempMapper fusionBeforeServerDbTempMapper = SpringContextUtil.getBean(FusionBeforeServerDbTempMapper.class);


    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Host-keyed cache of table-name lists, static and so shared by every instance.
     * executeFusionSyncTableDesc looks it up with the string from FusionHelper.parseHost and
     * queries the database when the host has no entry.
     */
    private static Map<String, List<String>> tableNamesCache = new ConcurrentHashMap<>();

    /**
     * Groups the machines returned for the search text by module. Products named in
     * fusion.server.blank.list, or in the built-in default, are first mapped to server names, and
     * products with no micro_server record are dropped. A row is skipped when its server is on
     * that list, its module is null, or the same server name is already under that module, so
     * several machines of one service appear once. Example: rows (svcA,m1), (svcA,m1), (svcB,m1)
     * give {m1:[svcA,svcB]}.
     */
    public Object getAllServer(String input) {
        //黑名单中的服务不显示
        List<String> fusionServerBlacklist = new ArrayList<>(Arrays.asList(FusionConfigManager
                .getProp("fusion.server.blank.list", "weaver-im-windows,weaver-im-arm,weaver-im,weaver-cm,weaver-intunifyauth-backserver,weaver-im-proxy,weaver-im-api,weaver-im-connect,weaver-im-async,weaver-im-msgmiddle").split(",")))
                .stream().map(proj -> {
                    Map<String, Object> microServer = MicroServerManager.getInstance().queryMicroByProductName(proj);
                    if (microServer != null) {
                        return (String) microServer.get("server_name");
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList());

        Map<String, List<ServerMachineModuleDTO>> rs = new HashMap<>();
        try {
            List<ServerMachineModuleDTO> serverMachineModuleDTOS = serverMachineMapper.selectAllServerMachineModule(input);
            // Label for the inner duplicate scan; continue l1 moves to the next row once the
            // server name is found under the module.
            l1:
            for (ServerMachineModuleDTO serverMachineModuleDTO : serverMachineModuleDTOS) {
                if (fusionServerBlacklist.contains(serverMachineModuleDTO.getServerName())) {
                    continue;
                }
                String module = serverMachineModuleDTO.getModule();
                if (module == null){
                    continue;
                }
                List<ServerMachineModuleDTO> servers = rs.get(module);
                if (servers == null) {
                    servers = new ArrayList<>();
                }
                for (ServerMachineModuleDTO smmd : servers) {
                    if (smmd.getServerName().equals(serverMachineModuleDTO.getServerName())) {
                        continue l1;
                    }
                }
                // The version is blanked on the one row kept for each server name before it is
                // returned.
                serverMachineModuleDTO.setVersion("");
                servers.add(serverMachineModuleDTO);
                rs.put(module, servers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;

    }

    /**
     * First merge step. It expands the request's ids to servers, resolves their databases from
     * Nacos config through getServerDB and inserts each as a before-merge row for the task; an
     * insert reporting no row aborts with 91002. Each call inserts new rows with fresh UUIDs, and
     * rows from an earlier call for the task are not removed here. It then stores the ids of every
     * machine running a selected service, and the other services sharing those databases, before
     * returning preCheck.
     */
    public Object perCheck(Map<String, Object> requestBody) throws Exception {
        logger.info("【合并】【合并前预检】开始");

        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        // Unchecked cast: the body must carry ids as a JSON array of strings.
        List<String> ids = (ArrayList<String>) requestBody.get("ids");
        List<MergeServerVO> beforeFusionServers = (List<MergeServerVO>) getServerAndInclude(ids, null);
        logger.info("【合并】【合并前预检】合并前服务详细信息:{}", beforeFusionServers);

        List<FusionServerDb> serverDbs = getServerDB(beforeFusionServers);
        logger.info("保存合并前数据库：{}", serverDbs);
        //保存合并前库
        for (FusionServerDb fusionBeforeServerDbTemp : serverDbs) {
            int count = fusionBeforeServerDbTempMapper.insert(fusionBeforeServerDbTemp);
            if (count < 1) {
                throw new BaseException("91002", "insert fusion before db error");
            }
        }
        // Widens the selection from machine ids to all machines of the same services. Example: id
        // 7 runs svcA and svcA also runs on machine 9, so the task property becomes "7,9" in
        // HashSet order. perFusionCheck, startFusion, fusion and getBeforeFusionServerAndInclude
        // read this property.
        Set<String> allServer = new HashSet<>();
        for (String id : ids) {
            String serverName = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0).getServerName();
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName)) {
                allServer.add(serverInfo.getId());
            }

        }
        FusionConfigManager.setProp(fusionServerTask.getTaskId(), String.join(",", allServer));
        logger.info("【合并】【合并前预检】保存合并前数据库信息完成");
        Map<String, List<ServerInfo>> otherNeedUpgradeSDK = new HashMap<>();
        // Databases are handled once per datasource name; a second database with the same name on
        // another host is not examined.
        Set<String> dbNames = new HashSet<>();
        for (FusionServerDb serverDb : serverDbs) {
            if (dbNames.contains(serverDb.getDatasourceName())) {
                continue;
            }
            dbNames.add(serverDb.getDatasourceName());

            // A non-selected service counts as sharing the database when its spring.datasource.url
            // from Nacos contains the host string FusionHelper.parseHost returns for this
            // database; a service without that key is left out.
            String simpUrl = FusionHelper.parseHost(serverDb.getUrl());
            //其他使用到这个库的非待合并的服务
            List<ServerInfo> otherServers = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos())
                    .stream()
                    .filter(serverInfo1 -> beforeFusionServers.stream().noneMatch(bfs -> serverInfo1.getServerName().equals(bfs.getServerName())))
                    .filter(serverInfo1 -> {
                        String nacosDBUrl = NacosUtil.getSingleConfigByServerName(serverInfo1.getServerName(), "spring.datasource.url");
                        return nacosDBUrl != null && nacosDBUrl.contains(simpUrl);
                    }).collect(Collectors.toList());

            if (otherServers.size() > 0) {
                if (otherNeedUpgradeSDK.containsKey(serverDb.getDatasourceName())) {
                    otherServers.addAll(otherNeedUpgradeSDK.get(serverDb.getDatasourceName()));
                }
                otherNeedUpgradeSDK.put(serverDb.getDatasourceName(), otherServers);
            }


        }

        // Stored as datasource name to service list; exportVersion(Map) reads this key to export
        // versions for those services as well.
        FusionConfigManager.setProp("fusion.server.upgrade.sdk.other." + fusionServerTask.getTaskId(), JSON.toJSONString(otherNeedUpgradeSDK));


        return preCheck(ids);

    }

    /**
     * Re-runs the merge precheck on the full machine id list that perCheck stored under the task
     * id; without that property the null default cannot be split, so perCheck must have run first.
     */
    public Object perFusionCheck() throws Exception {
        new Exception("ms_perFusionCheck堆栈").printStackTrace();
        logger.info("【合并】【合并预检】开始");
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        List<String> ids = new ArrayList<>(Arrays.asList(FusionConfigManager.getProp(fusionServerTask.getTaskId(), null).split(",")));
        return preFusionCheck(ids);
    }

    /**
     * Builds the database scheme without the split-database and table checks of preFusionCheck.
     * For each group saved by saveServerAndInclude it collects the before-merge databases of its
     * children and stores them under the single key "null" in the script-scheme property read by
     * batchProcessingProfiles, generateScriptFile, syncBeforeFusionTableDesc and getDbMappings. No
     * export scheme is written, and true is returned once every group is stored.
     */
    public Object setBeforeDbs() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        List<FusionServerDb> beforeFusionDbsGroupByServerName = getBeforeServerDB();
        List<MergeServerVO> afterFusionServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);

        List<String> perCheckSuccessServer = new ArrayList<>();
        for (MergeServerVO afterFusionServer : afterFusionServers) {
            List<FusionServerDb> beforeFusionDbs = new ArrayList<>();
            for (FusionServerDb fusionServerDb : beforeFusionDbsGroupByServerName) {
                // A child that is itself a merged service matches the database of the first
                // service inside it, as resolved by supplementMergeServerVO, and that database's
                // server name is overwritten with the merged service's name. The object sits in
                // the shared list, so later groups in this loop see the new name.
                // supplementMergeServerVO runs one query per database and child pair.
                afterFusionServer.getChildServer().forEach(afs -> {
                    if (ServiceUtil.isMergeService(afs.getServerName())) {
                        MergeServerVO completeMergeServerVO = supplementMergeServerVO(afs);
                        if (completeMergeServerVO.getChildServer().get(0).getServerName().equals(fusionServerDb.getServerName())) {
                            fusionServerDb.setServerName(afs.getServerName());
                            beforeFusionDbs.add(fusionServerDb);
                        }
                    } else {
                        if (afs.getServerName().equals(fusionServerDb.getServerName())) {
                            beforeFusionDbs.add(fusionServerDb);
                        }
                    }
                });

            }


            Map<String, List<FusionServerDb>> scriptFusion = new HashMap<>();


            // The string key "null" stands for no datasource split; consumers iterate the keys
            // without interpreting them.
            scriptFusion.put("null", beforeFusionDbs);

            FusionConfigManager.setProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + afterFusionServer.getServerName(), JSON.toJSONString(scriptFusion));

        }
        return true;
    }


    /**
     * Exports versions for the requested ids plus every service perCheck stored as sharing a
     * database with them. The reduce concatenates all stored lists, and get() cannot fail because
     * the map is non-empty here. Example: {"db1":[s1,s2],"db2":[s3]} appends the ids of s1, s2 and
     * s3 to the request's list, which is changed in place and must be mutable. A service listed
     * under two datasources is appended twice.
     */
    public Object exportVersion(Map<String, Object> requestBody) throws Exception {
        FusionServerTaskStep fusionServerTaskStep = FusionServerTaskManager.getFusionServerTaskStep();
        List<String> ids = (ArrayList<String>) requestBody.get("ids");
        //其他使用了相同数据库的服务也一并导出版本
        Map<String, List<ServerInfo>> upgradeSDKOther = JSONObject.parseObject(FusionConfigManager.getProp("fusion.server.upgrade.sdk.other." + fusionServerTaskStep.getTaskId(), "{}"), new TypeReference<Map<String, List<ServerInfo>>>() {
        });
        if (upgradeSDKOther.size() > 0) {
            ids.addAll(upgradeSDKOther.values().stream().reduce((serverInfos, serverInfos2) -> {
                List<ServerInfo> otherServers = new ArrayList<>();
                otherServers.addAll(serverInfos);
                otherServers.addAll(serverInfos2);
                return otherServers;
            }).get().stream().map(ServerInfo::getId).collect(Collectors.toList()));
        }

        return HttpResponse.createInstance(exportVersion(ids));
    }

    /**
     * Invokes the version exporter by reflection, so the class is resolved only at run time; a
     * missing class or method, or any exception from the call, becomes 80001. The exporter's JSON
     * must be non-null (else 80002), have a status other than 0 (else 80003) and name a file that
     * exists in the app download path (else 80004). The return value is the relative download URL
     * of that file.
     */
    public Object exportVersion(List<String> ids) {
        String classname = "weaver.monitor.upgrade.microup.VersionExprotUtil";
        JSONObject jsonRs = null;
        Class<?> classInstance = null;
        try {
            classInstance = Class.forName(classname);
            Method method = classInstance.getMethod("exprotSysVersionSnapWithCF", List.class, boolean.class);
            Object instance = classInstance.newInstance();

            Object result = method.invoke(instance, ids, true);
            jsonRs = (JSONObject) result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("80001", "导出版本错误");
        }
        if (jsonRs == null) {
            throw new BaseException("80002", "导出版本异常");
        }
        if (jsonRs.getInteger("status") == 0) {
            throw new BaseException("80003", "导出版本失败,msg:" + jsonRs.getString("message"));
        }
        String fileName = jsonRs.getString("filename");

        File exFile = new File(RuntimeUtil.getAppDownLoadPath(), fileName);
        if (!exFile.exists()) {
            throw new BaseException("80004", "导出版本失败");
        }

        logger.info("调用了{}.exprotSysVersionSnapWithCF方法，入参:{},{},返回:{}", classname, ids, true, jsonRs.toJSONString());

        return "/cd/downloadFile?fileName=" + exFile.getName();
    }

    /**
     * Receives the merged-install package, which an upstream handler must have placed in the
     * request attribute file. It stores and unzips the upload under the task's package path,
     * decrypts the first file of the task's install-package folder into a zip, moves the existing
     * install directory aside and unzips the decrypted package under the monitor root. Returns the
     * upload's MD5 string, which verifyPackage later matches, or null when decryption fails or
     * leaves no file.
     */
    public String updatePackage(HttpServletRequest request) {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();

        MultipartFile file = (MultipartFile) request.getAttribute("file");
        String fileName = file.getOriginalFilename();
        //合并服务安装包位置
        String packagePath = FusionServerConstant.getPackageECPathForTask(fusionServerTask.getTaskId());
        // 文件为空
        if (file.isEmpty()) {
            logger.error("上传失败,文件为空.");
            throw new BaseException("80005", "上传失败,文件为空");
        }
        File dest = new File(packagePath, fileName);
        try {
            // Canonical paths resolve .. and links before the prefix test, so the destination must
            // lie strictly inside the package folder. Example: an original name of ../x.zip
            // resolves outside the base and is rejected with 80006; an empty name resolves to the
            // base itself and is rejected too.
            java.nio.file.Path basePath = new File(packagePath).getCanonicalFile().toPath();
            java.nio.file.Path destPath = dest.getCanonicalFile().toPath();
            if (!destPath.startsWith(basePath) || destPath.equals(basePath)) {
                logger.error("上传失败,文件名不合法:{}", fileName);
                throw new BaseException("80006", "上传失败,文件名不合法");
            }
        } catch (IOException e) {
            logger.error("上传失败", e);
            throw new BaseException("80006", "上传失败,msg:" + e.getMessage());
        }
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        try {
            file.transferTo(dest);

        } catch (Exception e) {
            logger.error("上传失败", e);
            throw new BaseException("80006", "上传失败,msg:" + e.getMessage());
        }
        // The MD5 is taken of the file digest string, not of the bytes; verifyPackage uses the
        // same two-step formula, so both must change together.
        MD5Coder md5Coder = new MD5Coder();
        String fileMd5 = md5Coder.getMD5ofStr(MD5Coder.fileMD5(dest));
        ZipUtils.unzip(dest, packagePath);

        EncryUtil encryUtil = new EncryUtil();
        //安装包 加密包zip 文件路径
        String targetFilePath = FusionServerConstant.getPackageInstallPackageForTask(fusionServerTask.getTaskId()) + File.separator + "ecology" + ".zip";
        //安装包 加密文件
        String installPackage = new File(FusionServerConstant.getPackageInstallPackageForTask(fusionServerTask.getTaskId())).listFiles()[0].getAbsolutePath();
        boolean b = EncryUtil.decryptPackage(installPackage, targetFilePath);
        //解压
        File targetFile = new File(targetFilePath);
        if (b && targetFile.exists()) {
            //移走旧的ecology目录
            try {
                // The old directory is renamed with a 14-digit local timestamp suffix. A failed
                // move is only logged, and the new package is still unzipped over the existing
                // location.
                String newPath = "ecology" + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
                String targetPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + newPath;
                Files.move(Paths.get(InstallConstant.ECOLOGY_PATH), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LogUtil.writeErrorLog("移动ecology失败，原因：", e);
            }
            // The decrypted package is extracted into the monitor root, beside the moved-aside
            // directory.
            ZipUtils.unzip(targetFile, AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator);

            return fileMd5;
        }
        return null;
    }

    /**
     * True only when fusion.env is "1"; copyScript copies SQL scripts only in that case.
     */
    public boolean checkBeta() {
        logger.info("【合并】是否Beta环境:{}", FusionConfigManager.getProp("fusion.env", "0").equals("1"));
        return FusionConfigManager.getProp("fusion.env", "0").equals("1");
    }

    /**
     * Returns true unless fusion.upgrade.skip is set to a value other than "1"; with the key
     * absent the result is true, and autoUpgrade then bypasses autoUpgradeApp.
     */
    public boolean checkSkipUpgrade() {
        logger.info("【合并】是否跳过升级:{}", FusionConfigManager.getProp("fusion.upgrade.skip", "0").equals("1"));
        return FusionConfigManager.getProp("fusion.upgrade.skip", "1").equals("1");
    }

    /**
     * Registers the uploaded package with the upgrade flow through four customPost calls in fixed
     * order: create a batch task, start it, submit the package, verify the check code. Each
     * response whose data.status is 0 aborts with its own code, and earlier calls are not undone.
     * The new upgrade task id is set on the task step object, and autoUpgrade later reads it
     * through getUpgradeTaskId.
     */
    public Object verifyPackage(HttpServletRequest request, HttpServletResponse response, String packageMd5, String checkCode) throws Exception {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();

        Map<String, Object> ct = new HashMap<>();
        ct.put("upgradeType", "batch");
        JSONObject ctObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_createTask", request, response, ct));
        if (ctObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80007", "创建升级任务失败:" + ctObj.getJSONObject("data").getString("message"));
        }
        String taskId = ctObj.getJSONObject("data").getString("taskId");
        fusionServerTask.setUpgradeTaskId(taskId);

        Map<String, Object> su = new HashMap<>();
        su.put("taskId", taskId);
        JSONObject suObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_startUpgrade", request, response, su));
        if (suObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80008", "开始升级失败:" + suObj.getJSONObject("data").getString("message"));
        }
        MD5Coder md5Coder = new MD5Coder();
        File fusionPackage = null;
        // Finds the upload by recomputing each file's MD5 in the package folder with
        // updatePackage's formula; the first match wins, and a missing folder makes listFiles()
        // return null.
        for (File file : new File(FusionServerConstant.FUSION_SERVER_PACKAGE_PATH).listFiles()) {
            String fileMd5 = md5Coder.getMD5ofStr(MD5Coder.fileMD5(file));
            if (packageMd5.equals(fileMd5)) {
                fusionPackage = file;
                break;
            }
        }
        if (fusionPackage == null) {
            throw new BaseException("80009", "合并包检查失败,未找到合并包");
        }
        // The package is copied into the upgrade flow's upload folder under the monitor root, and
        // pgCode is the MD5 of that copy rather than of the original.
        String uploadPackage_master = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "versionupgrade" + File.separator + "uploadpackage").getAbsolutePath();
        String upgradePackageName = fusionPackage.getName();
        String upgradePackage = new File(uploadPackage_master, upgradePackageName).getAbsolutePath();

        new File(upgradePackage).getParentFile().mkdirs();

        UtilFile.copyFile(fusionPackage.getAbsolutePath(), upgradePackage);

        String pgCode = md5Coder.getMD5ofStr(MD5Coder.fileMD5(new File(upgradePackage)));
        Map<String, Object> pun = new HashMap<>();
        pun.put("taskId", taskId);
        pun.put("pgCode", pgCode);
        pun.put("packageFrom", "1");
        JSONObject punObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_packageUpNext", request, response, pun));
        if (punObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80010", "补丁包检查失败:" + punObj.getJSONObject("data").getString("message"));
        }
        // checkPackageInfo is sent as a JSON string holding one object, for example
        // [{"pgCode":"<md5>","checkCode":"<code>"}].
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pgCode", pgCode);
        jsonObject.put("checkCode", checkCode);
        jsonArray.add(jsonObject);
        Map<String, Object> vcc = new HashMap<>();
        vcc.put("taskId", taskId);
        vcc.put("upgradeType", "batch");
        vcc.put("checkPackageInfo", JSON.toJSONString(jsonArray));
        JSONObject vccObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_verifyCheckCode", request, response, vcc));
        if (vccObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80011", "补丁包检查失败:" + vccObj.getJSONObject("data").getString("message"));
        }
        return "校验补丁包成功";
    }

    /**
     * Returns the data object of the upgrade flow's server list for the given upgrade task;
     * data.status 0 raises 80012.
     */
    public Object serverList(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId) throws Exception {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> gasbt = new HashMap<>();
        gasbt.put("taskId", upgradeTaskId);
        JSONObject gasbtObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_getAllServerByTaskId", request, response, gasbt));
        if (gasbtObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80012", "获取服务列表失败:" + gasbtObj.getJSONObject("data").getString("message"));
        }
        return gasbtObj.getJSONObject("data");
    }

    /**
     * Selects servers and then transfers the package, in that order. A transfer failure raises
     * 80015 though the selection was already accepted, and the returned data is that of the
     * selection call.
     */
    public Object chooseServer(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String selectServerIds) throws Exception {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> ss = new HashMap<>();
        ss.put("taskId", upgradeTaskId);
        ss.put("selectServerIds", selectServerIds);
        JSONObject ssObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_selectServers", request, response, ss));
        if (ssObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80014", "选择升级服务失败:" + ssObj.getJSONObject("data").getString("message"));
        }
        Map<String, Object> tp = new HashMap<>();
        tp.put("taskId", upgradeTaskId);
        JSONObject tpObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_transferPackage", request, response, tp));
        if (tpObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80015", "选择升级服务失败,传输补丁包失败:" + tpObj.getJSONObject("data").getString("message"));
        }
        return ssObj.getJSONObject("data");
    }

    /**
     * Forwards the upgrade task id and targetPage to the upgrade flow's database check and returns
     * its data; data.status 0 raises 80016.
     */
    public Object checkDB(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String targetPage) throws Exception {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> cd = new HashMap<>();
        cd.put("taskId", upgradeTaskId);
        cd.put("targetPage", targetPage);
        JSONObject cdObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_checkdb", request, response, cd));
        if (cdObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80016", "检查数据库失败:" + cdObj.getJSONObject("data").getString("message"));
        }

        return cdObj.getJSONObject("data");
    }

    /**
     * Forwards the database backup confirmation of the given type; data.status 0 raises 80017.
     */
    public Object dbBakVerify(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String verifyType) throws Exception {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> dbv = new HashMap<>();
        dbv.put("taskId", upgradeTaskId);
        dbv.put("verifyType", verifyType);
        JSONObject dbvObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_dbBakVerify", request, response, dbv));
        if (dbvObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80017", "备份数据库确认失败:" + dbvObj.getJSONObject("data").getString("message"));
        }
        return dbvObj.getJSONObject("data");
    }

    /**
     * Runs the application upgrade, then the SDK upgrade, then reports that the baseline upgrade
     * is finished. autoUpgradeApp already throws on status 0, so the early return below covers any
     * status other than 0 and 1 and skips both the SDK step and the final message. When
     * fusion.sdk.upgrade is not "1" the SDK step is replaced by a skip notice and a success
     * result. That SDK result, or the success result, replaces the application upgrade's data as
     * the return value.
     */
    public Object autoUpgrade(HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        logger.info("【合并】【自动升级】:开始升级");
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        if (fusionServerTask == null) {
            throw new BaseException("80013", "未找到合并任务");
        }
        String targetPage = (String) requestBody.get("targetPage");
        Object rs = null;
        if (!checkSkipUpgrade()) {
            rs = autoUpgradeApp(request, response, fusionServerTask.getUpgradeTaskId(), targetPage);

            JSONObject rsJson = (JSONObject) rs;

            if (rsJson.getInteger("status") != 1) {
                return rs;
            }
        }

        // fusion.sdk.upgrade defaults to "1", so the SDK upgrade runs unless the key is set
        // otherwise.
        String sdkUp = FusionConfigManager.getProp("fusion.sdk.upgrade", "1");
        logger.info("【合并】【SDK升级】:开始SDK升级:{}", sdkUp.equals("1") ? "开" : "关");
        if (sdkUp.equals("1")) {
            rs = sdkUpgradeService.upgradeSDK(targetPage);
        } else {
            WSMsgBodyCopy wsMsgBody = new WSMsgBodyCopy(null)
                    .change("SDK升级", "SDK升级已关闭，跳过", 100f, 1, 1);
            SendWsProcessor.getInstance().sendWebsocket(targetPage, WebsocetRsStatus.SUCCESS, wsMsgBody);
            rs = FusionHelper.success("升级成功!");
        }

        WSMsgBodyCopy wsMsgBody = new WSMsgBodyCopy(null)
                .change("升级", "基线升级已完成，请点击右下角\"下一步\"进行 合并前设置", 100f, 1, 1);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, WebsocetRsStatus.SUCCESS, wsMsgBody);
        return rs;
    }

    /**
     * Starts the upgrade flow's automatic upgrade for the upgrade task created in verifyPackage
     * and returns its data object; data.status 0 raises 80018.
     */
    public Object autoUpgradeApp(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String targetPage) throws Exception {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();

        Map<String, Object> au = new HashMap<>();
        au.put("taskId", upgradeTaskId);
        au.put("targetPage", targetPage);
        JSONObject auObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_autoUpgrade", request, response, au));
        if (auObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80018", "自动升级失败:" + auObj.getJSONObject("data").getString("message"));
        }
        return auObj.getJSONObject("data");
    }


    /**
     * 合并前预检
     *
     * @param ids 服务ids
     */
    public FusionPerCheckResultVO preCheck(List<String> ids) throws Exception {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        FusionPerCheckResultVO rs = new FusionPerCheckResultVO();


        List<MergeServerVO> beforeFusionServers = (List<MergeServerVO>) getServerAndInclude(ids, null);

        rs.setSuccess(true);
        return rs;
    }

    /**
     * 合并预检
     *
     * @param ids 服务ids
     */
    public FusionPerCheckResultVO preFusionCheck(List<String> ids) throws Exception {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        FusionPerCheckResultVO rs = new FusionPerCheckResultVO();
        List<FusionServerDb> beforeFusionDbsGroupByServerName = getBeforeServerDB();
        List<MergeServerVO> afterFusionServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);

        List<String> perCheckSuccessServer = new ArrayList<>();
        for (MergeServerVO afterFusionServer : afterFusionServers) {
            List<FusionServerDb> beforeFusionDbs = new ArrayList<>();
            for (FusionServerDb fusionServerDb : beforeFusionDbsGroupByServerName) {
                afterFusionServer.getChildServer().forEach(afs -> {
                    if (ServiceUtil.isMergeService(afs.getServerName())) {
                        MergeServerVO completeMergeServerVO = supplementMergeServerVO(afs);

                        // Same matching and renaming as in setBeforeDbs: a merged child takes the
                        // database of its first inner service, whose server name is then changed
                        // on the shared object.
                        if (completeMergeServerVO.getChildServer().get(0).getServerName().equals(fusionServerDb.getServerName())) {
                            fusionServerDb.setServerName(afs.getServerName());
                            beforeFusionDbs.add(fusionServerDb);
                        }
                    } else {
                        if (afs.getServerName().equals(fusionServerDb.getServerName())) {
                            beforeFusionDbs.add(fusionServerDb);
                        }
                    }
                });

            }
            logger.info("合并前数据库：{}", beforeFusionDbs);

            /*
             *  分库情况预检
             */
            FusionPerCheckResultVO checkSplitDBrs = checkFusionDB(fusionServerTask, rs, beforeFusionDbs);
            if (checkSplitDBrs != null) {
                return checkSplitDBrs;
            }
            // 分库
            if (FusionConfigManager.getProp("fusion.splitDbCheck." + fusionServerTask.getTaskId(), "1").equals("1")) {

                Map<String, List<FusionServerDb>> beforeServerDBGroupDs = serverDBGroupByDs(beforeFusionDbs);

                for (String dsName : beforeServerDBGroupDs.keySet()) {
                    List<FusionServerDb> beforeServerDBsForDs = beforeServerDBGroupDs.get(dsName);
                    /*
                     *  配置文件调整合并前预检跳过
                     */
                    if (FusionConfigManager.getProp("fusion.precheck.skip", "0").equals("0")) {
                        // rs is reassigned, but the helper returns the same object it receives.
                        rs = getFusionPerCheckResultVO(rs, beforeServerDBsForDs, dsName);
                    }
                }



                /*
                 * 生成分库合并方案
                 * key:dsName
                 */
                Map<String, List<FusionServerDb>> scriptFusion = new HashMap<>();
                Map<String, List<FusionServerDb>> exportFusion = new HashMap<>();
                logger.info("开始生成分库合并方案");
                for (String dsName : beforeServerDBGroupDs.keySet()) {

                    List<FusionServerDb> beforeServerDBsForDs = beforeServerDBGroupDs.get(dsName);


                    /*
                        按照数目最多的ip合并
                     */
                    Map<String, Long> counts = beforeServerDBsForDs.stream()
                            .collect(Collectors.groupingBy(FusionServerDb::getIp, Collectors.counting()));
                    // Within each datasource the host holding the most databases is merged by
                    // script and every other database goes to the export list. Example: ds0 with
                    // two databases on host A and one on host B puts both A databases in the
                    // script list and the B database in the export list. With equal counts the
                    // chosen host depends on the iteration order of the counts map.
                    String maxCountIp = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
                    List<FusionServerDb> scriptList = beforeServerDBsForDs.stream().filter(db -> db.getIp().equals(maxCountIp)).collect(Collectors.toList());
                    scriptFusion.put(dsName, scriptList);
                    for (FusionServerDb scriptDb : scriptList) {
                        logger.info("分库:{},脚本合并:{}", dsName, scriptDb);
                    }


                    // The export list is the complement by id; the ids are the random UUIDs set in
                    // getDetailConnectionDb, so they are unique per database row.
                    Set<String> idSet1 = beforeServerDBsForDs.stream().map(FusionServerDb::getId).collect(Collectors.toSet());
                    Set<String> idSet2 = scriptList.stream().map(FusionServerDb::getId).collect(Collectors.toSet());
                    List<FusionServerDb> exportList = idSet1.stream()
                            .filter(id -> !idSet2.contains(id))
                            .map(id -> beforeServerDBsForDs.stream()
                                    .filter(item -> item.getId().equals(id))
                                    .findFirst()
                                    .get())
                            .collect(Collectors.toList());
                    exportFusion.put(dsName, exportList);
                    for (FusionServerDb scriptDb : scriptList) {
                        logger.info("分库:{},导入导出合并:{}", dsName, scriptDb);
                    }
                }
                // Keys are suffixed with the group's server name, so each group keeps its own
                // script and export scheme for the task.
                FusionConfigManager.setProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + afterFusionServer.getServerName(), JSON.toJSONString(scriptFusion));
                FusionConfigManager.setProp("fusion.splitDbCheck.scheme.export." + fusionServerTask.getTaskId() + "_" + afterFusionServer.getServerName(), JSON.toJSONString(exportFusion));
            } else {
                Map<String, List<FusionServerDb>> scriptFusion = new HashMap<>();


                // Without split databases the whole group is one scheme under the key "null", the
                // same key setBeforeDbs writes.
                scriptFusion.put("null", beforeFusionDbs);

                FusionConfigManager.setProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + afterFusionServer.getServerName(), JSON.toJSONString(scriptFusion));
                if (FusionConfigManager.getProp("fusion.precheck.skip", "0").equals("0")) {
                    rs = getFusionPerCheckResultVO(rs, beforeFusionDbs, null);
                }
            }


            if (rs.isSuccess()) {
                perCheckSuccessServer.add(afterFusionServer.getServerName());
            }

        }
        // Stored as a JSON array of group names, and written only when no early return occurred.
        FusionConfigManager.setProp("fusion.per.check.success." + fusionServerTask.getTaskId(), JSON.toJSONString(perCheckSuccessServer));
        return rs;
    }

    /**
     * Checks one set of databases and adds failures to rs; an empty set throws 19010. After the
     * per-table checks, every pair of servers whose same-named tables differ gives a message keyed
     * by table name, and several pairs for one table are joined with a full-width semicolon.
     * Server names map back to the first database row of each server for the IP and database
     * shown, and a non-null dsName prefixes each message.
     */
    private FusionPerCheckResultVO getFusionPerCheckResultVO(FusionPerCheckResultVO rs, List<FusionServerDb> beforeServerDBsForDs, String dsName) throws Exception {
        for (FusionServerDb serverDb : beforeServerDBsForDs) {
            logger.info("【合并】【合并前预检】合并前服务:{}   数据库:{}", serverDb.getServerName(), serverDb.getUrl());
        }
        if (beforeServerDBsForDs.size() == 0) {
            throw new BaseException("19010", "没找到要合并数据库");
        }


        /*
         *  检查单个表的类型和唯一索引
         */
        rs = fusionPreCheckSingleTable(rs, beforeServerDBsForDs);


        /*
         *   查询同名表，如果数据库结构不一样则提示不支持合并，数据库建表结构不一样
         */
        Map<String, Map<CompareTableStruInfo, CompareTableStruInfo>> sameNameTablePreCheck = fusionPreCheckSameNameTable(beforeServerDBsForDs);

        if (sameNameTablePreCheck.size() > 0) {
            rs.setSuccess(false);
            Map<String, String> failedRs = new HashMap<>();

            // Keys come from fusionPreCheckSameNameTable as server1/server2/table. Example:
            // svcA/svcB/t_user gives table t_user, first server svcA and second server svcB.
            for (String key : sameNameTablePreCheck.keySet()) {
                String tableName = key.split("/")[2];
                String serverName1 = key.split("/")[0];

                String dbName1 = null;
                String ip1 = null;
                for (FusionServerDb fusionServerDb : beforeServerDBsForDs) {
                    if (fusionServerDb.getServerName().equals(serverName1)) {
                        dbName1 = fusionServerDb.getDatasourceName();
                        ip1 = fusionServerDb.getIp();
                        break;
                    }
                }
                String serverName2 = key.split("/")[1];
                String dbName2 = null;
                String ip2 = null;
                for (FusionServerDb fusionServerDb : beforeServerDBsForDs) {
                    if (fusionServerDb.getServerName().equals(serverName2)) {
                        dbName2 = fusionServerDb.getDatasourceName();
                        ip2 = fusionServerDb.getIp();
                        break;
                    }
                }
                if (failedRs.containsKey(tableName)) {
                    failedRs.put(tableName, failedRs.get(tableName) + "；"+(dsName==null?"":"分库:"+dsName+"，") + "服务" + serverName1 + "(ip:" + ip1 + "，库：" + dbName1 + ")和服务" + serverName2 + "(ip:" + ip2 + "，库：" + dbName2 + ")同名表结构不一致，暂不支持合并，请处理后重试");
                } else {
                    failedRs.put(tableName, (dsName==null?"":"分库:"+dsName+"，")+ "服务" + serverName1 + "(ip:" + ip1 + "，库：" + dbName1 + ")和服务" + serverName2 + "(ip:" + ip2 + "，库：" + dbName2 + ")同名表结构不一致，暂不支持合并，请处理后重试");
                }
            }
            rs.setTableCountFailedResult(failedRs);
        }
        return rs;
    }

    /**
     * Returns a failing result to stop preFusionCheck, or null to let it go on. The task's
     * fusion.splitDbCheck property is a small state machine shared across groups and calls: a
     * database without dsName sets "0" unless the value is "2", and a database with one fails the
     * check when the value is "0", setting "2". Example: [no dsName, ds0] gives "0", then "2" and
     * the message. On a later call "2" is neither reset nor rejected, so a retry goes on along the
     * plain path.
     */
    private FusionPerCheckResultVO checkFusionDB(FusionServerTaskStep fusionServerTask, FusionPerCheckResultVO rs, List<FusionServerDb> beforeFusionDbs) {
        /*
         *  检查是否有分库
         */
        for (FusionServerDb fusionServerDb : beforeFusionDbs) {
            if (fusionServerDb.getDsName() == null || fusionServerDb.getDsName().equals("null")) {
                if (!FusionConfigManager.getProp("fusion.splitDbCheck." + fusionServerTask.getTaskId(), "1").equals("2")) {
                    FusionConfigManager.setProp("fusion.splitDbCheck." + fusionServerTask.getTaskId(), "0");
                }
            } else {
                //部分服务开分库
                if (FusionConfigManager.getProp("fusion.splitDbCheck." + fusionServerTask.getTaskId(), "1").equals("0")) {
                    FusionConfigManager.setProp("fusion.splitDbCheck." + fusionServerTask.getTaskId(), "2");//提示后置2
                    Map<String, String> msg = new HashMap<>();
                    msg.put("error", "预检发现部分服务开启了分库，部分服务未开启。合并前请先将分库配置统一");
                    rs.setTableCountFailedResult(msg);
                    rs.setSuccess(false);
                    return rs;
                }

            }
        }
        Map<String, List<FusionServerDb>> beforeServerDBGroupDs = serverDBGroupByDs(beforeFusionDbs);

        /*
         * 分库数量不超过2个才进行预检
         */
        if (beforeServerDBGroupDs.size() > 2) {
            Map<String, String> msg = new HashMap<>();
            msg.put("error", "预检发现部分服务开启了分库，分库数量大于2，暂不支持");
            rs.setTableCountFailedResult(msg);

            rs.setSuccess(false);
            return rs;
        }
        return null;
    }

    /**
     * Checks each distinct database once, keyed by IP plus datasource name, and records every
     * table's row count under datasource/table. A null count fails the table and skips its key
     * check; a table with rows but no primary or unique key also fails, while empty tables skip
     * the key check. Failures are keyed by bare table name and only ever set success to false.
     */
    private static FusionPerCheckResultVO fusionPreCheckSingleTable(FusionPerCheckResultVO fusionPerCheckResultVO, List<FusionServerDb> beforeServerDBsForDs) throws Exception {
        List<String> dbChecked = new ArrayList<>();
        for (FusionServerDb fusionServerDb : beforeServerDBsForDs) {

            if (dbChecked.contains(fusionServerDb.getIp() + fusionServerDb.getDatasourceName())) {
                continue;
            }

            String dbTypeAl = fusionServerDb.getDbType();
            if (dbTypeAl.equalsIgnoreCase("pg")) {
                dbTypeAl = "postgresql";
            } else if (dbTypeAl.equalsIgnoreCase("st")) {
                dbTypeAl = "oscar";
            }
            // Type codes pg and st are first mapped to the DbType names postgresql and oscar; any
            // code is lowercased before DbType.of.
            DbType dbType = DbType.of(dbTypeAl.toLowerCase());


            DataSourceInfo checkDb = new DataSourceInfo(fusionServerDb.getDriver(), fusionServerDb.getUrl(), fusionServerDb.getUsername(), fusionServerDb.getPassword(), fusionServerDb.getDatasourceName());
            DataSource srcDataSource = DBUtil.createdDataSource(checkDb.getDriver(), checkDb.getUrl(), checkDb.getUsername(), checkDb.getPassword(), checkDb.getDatasourceName());
            List<String> allTables = DataBaseParseUtil.getAllTableNames(checkDb.getDatasourceName(), srcDataSource, dbType);

            for (String tableName : allTables) {
                //1.预检表类型是否含有关键字异常情况
                Long tableCount = DataBaseParseUtil.getTableCount(tableName, srcDataSource, dbType);
                fusionPerCheckResultVO.putTableCount(checkDb.getDatasourceName() + "/" + tableName, tableCount);
                if (tableCount == null) {
                    logger.error("【合并】【合并前预检】表:{},存在关键字异常，请确认", checkDb.getDatasourceName() + "/" + tableName);
                    fusionPerCheckResultVO.putTableCountFailedResult(tableName, "库：" + checkDb.getDatasourceName() + "，表：" + tableName + "存在关键字异常，请确认");

                    fusionPerCheckResultVO.setSuccess(false);
                    continue;
                }
                //2.检查是否存在唯一索引,或者主键
                if (tableCount > 0) {
                    if (DataBaseParseUtil.getTableUniqueKey(tableName, checkDb, dbType) == null) {
                        logger.error("【合并】【合并前预检】库：" + checkDb.getDatasourceName() + "，表：" + tableName + "(" + tableCount + ")没有主键或唯一索引。请创建索引");
                        fusionPerCheckResultVO.putTableCountFailedResult(tableName, "库：" + checkDb.getDatasourceName() + "，表：" + tableName + "(" + tableCount + ")没有主键或唯一索引。请创建索引");
                        fusionPerCheckResultVO.setSuccess(false);
                    }
                }
            }
            dbChecked.add(fusionServerDb.getIp() + fusionServerDb.getDatasourceName());
        }
        return fusionPerCheckResultVO;
    }

    /**
     * Collects the structure of every table per server name, reading each distinct IP plus
     * datasource name once, then compares same-named tables across servers, with equality as
     * CompareTableStruInfo.equals defines it. Each unordered server pair is reported at most once
     * per table, under the key of the order met first. Example: svcA and svcB both have t_user
     * with different structures, so only one of svcA/svcB/t_user and svcB/svcA/t_user is added,
     * mapping one structure to the other.
     */
    private Map<String, Map<CompareTableStruInfo, CompareTableStruInfo>> fusionPreCheckSameNameTable(List<FusionServerDb> beforeServerDBsForDs) throws Exception {
        Map<String, List<CompareTableStruInfo>> sameNameTableAndStructure = new HashMap<>();
        List<String> dbChecked = new ArrayList<>();
        for (FusionServerDb fusionServerDb : beforeServerDBsForDs) {

            if (dbChecked.contains(fusionServerDb.getIp() + fusionServerDb.getDatasourceName())) {
                continue;
            }

            String dbTypeAl = fusionServerDb.getDbType();
            if (dbTypeAl.equalsIgnoreCase("pg")) {
                dbTypeAl = "postgresql";
            } else if (dbTypeAl.equalsIgnoreCase("st")) {
                dbTypeAl = "oscar";
            }
            DbType dbType = DbType.of(dbTypeAl.toLowerCase());


            DataSourceInfo checkDb = new DataSourceInfo(fusionServerDb.getDriver(), fusionServerDb.getUrl(), fusionServerDb.getUsername(), fusionServerDb.getPassword(), fusionServerDb.getDatasourceName());
            DataSource srcDataSource = DBUtil.createdDataSource(checkDb.getDriver(), checkDb.getUrl(), checkDb.getUsername(), checkDb.getPassword(), checkDb.getDatasourceName());
            List<String> allTables = DataBaseParseUtil.getAllTableNames(checkDb.getDatasourceName(), srcDataSource, dbType);


            for (String tableName : allTables) {
                // A new SyncDataTask holding the full table list is built for each table; only the
                // database type, source and table list are filled.
                SyncDataTask syncDataTask = new SyncDataTask(null, dbType, checkDb, null, allTables);
                //获取对应的表结构
                List<TableStruInfo> tableStruInfoList = DataBaseParseUtil.getTableStruValue(tableName, srcDataSource, syncDataTask);
                // Entries are grouped by server name, so a server with several split databases
                // holds all their tables in one list, and a second server sharing a database
                // already read gets no entries.
                List<CompareTableStruInfo> compareTableStruInfos = sameNameTableAndStructure.get(fusionServerDb.getServerName());
                if (compareTableStruInfos == null) {
                    compareTableStruInfos = new ArrayList<>();
                }

                CompareTableStruInfo compareTableStruInfo = new CompareTableStruInfo();
                compareTableStruInfo.setTableStruInfoList(tableStruInfoList);
                compareTableStruInfo.setTableName(tableName);
                compareTableStruInfos.add(compareTableStruInfo);
                sameNameTableAndStructure.put(fusionServerDb.getServerName(), compareTableStruInfos);
            }
            dbChecked.add(fusionServerDb.getIp() + fusionServerDb.getDatasourceName());
        }
        //比较结构，不一致的放入结果
        Map<String, Map<CompareTableStruInfo, CompareTableStruInfo>> structureDiffs = new HashMap<>();
        for (String serverName : sameNameTableAndStructure.keySet()) {
            List<CompareTableStruInfo> compareTableStruInfos = sameNameTableAndStructure.get(serverName);
            for (CompareTableStruInfo table : compareTableStruInfos) {
                String tableName = table.getTableName();
                for (String serverName1 : sameNameTableAndStructure.keySet()) {
                    List<CompareTableStruInfo> compareTableStruInfos1 = sameNameTableAndStructure.get(serverName1);
                    CompareTableStruInfo table1 = getCompareTableStruInfo(compareTableStruInfos1, tableName);
                    if (table1 == null) {
                        continue;
                    }
                    String comKey = serverName + "/" + serverName1 + "/" + tableName;
                    String comKeyTemp = serverName1 + "/" + serverName + "/" + tableName;
                    // Skips comparing a server with itself and a pair already reported in either
                    // order.
                    if (serverName.equals(serverName1) || structureDiffs.containsKey(comKey) || structureDiffs.containsKey(comKeyTemp)) {
                        continue;
                    }

                    if (!table.equals(table1)) {
                        Map<CompareTableStruInfo, CompareTableStruInfo> comResult = new HashMap<>();
                        comResult.put(table, table1);
                        structureDiffs.put(comKey, comResult);
                        logger.info("【合并前预检】--------------------------------------------");
                        logger.error("【合并前预检】表结构存在异常:{}", comKey);
                        logger.error("【合并前预检】表结构存在异常:{}表结构:{}", serverName, table);
                        logger.error("【合并前预检】表结构存在异常:{}表结构:{}", serverName1, table1);
                        logger.info("【合并前预检】--------------------------------------------");
                    }
                }
            }

        }
        return structureDiffs;
    }

    /**
     * Returns the first entry with that table name, or null when the server has no such table.
     */
    private CompareTableStruInfo getCompareTableStruInfo(List<CompareTableStruInfo> compareTableStruInfos, String tableName) {
        List<CompareTableStruInfo> temp = compareTableStruInfos.stream().filter(compareTableStruInfo -> compareTableStruInfo.getTableName().equals(tableName)).collect(Collectors.toList());

        return temp.size() > 0 ? temp.get(0) : null;
    }


    /**
     * Machine id of the first server_machine row for the task; Spring's queryForObject throws
     * EmptyResultDataAccessException when no row matches.
     */
    public Object getMachineId(String taskId) {
        return jdbcTemplate.queryForObject("select machine_id from server_machine where task_id=? limit 1", String.class, taskId);
    }

    /**
     * Returns the given list unchanged when it has entries; otherwise a one-element list with the
     * connection info of the first database id recorded for the current task.
     */
    public List<Map<String, Object>> setDbInfo(List<Map<String, Object>> dbInfo) {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();

        if (dbInfo == null || dbInfo.size() == 0) {
            // get(0) requires the task to have at least one recorded database id.
            Map<String, Object> db = ConnectionDbManager.getInstance().getConnInfoById(ServerMachineManager.getInstance().getAllDBId(fusionServerTask.getTaskId()).get(0));
            dbInfo = new ArrayList<>();
            dbInfo.add(db);
        }
        return dbInfo;
    }

    /**
     * Rejects a new database name with 19901 when any non-deleted micro_server row already uses it
     * as main_db.
     */
    public void checkDBName(String dbName) {
        int count = jdbcTemplate.queryForObject("select count(*) from micro_server where main_db=? and deleted=0", Integer.class, dbName);

        if (count > 0) {
            throw new BaseException(19901, "数据库名已存在，请重新填写");
        }
    }

    /**
     * Writes a default name mapping only when no mapping file exists yet for the task, so a saved
     * mapping is never replaced here. Each database name of the task maps to
     * parseKeyWordFromDbName of it.
     */
    public void setDefaultFusionDbMapping() {
        FusionServerTaskStep fusionServerTaskStep = FusionServerTaskManager.getFusionServerTaskStep();
        if (!new File(InstallConstant.DB_MAPPING_PATH + fusionServerTaskStep.getTaskId()).exists()) {
            List<String> dbNames = MicroServerManager.getInstance().queryDBNames(fusionServerTaskStep.getTaskId());
            List<Map<String, String>> dbMapList = new ArrayList<>();
            for (String dbName : dbNames) {
                Map<String, String> dbMapping = new HashMap<>();
                dbMapping.put("dbName", dbName);
                dbMapping.put("dbMapping", parseKeyWordFromDbName(dbName));
                dbMapList.add(dbMapping);
            }
            new InstallMicroService().saveDBMapping(dbMapList, fusionServerTaskStep.getTaskId());
        }

    }

    /**
     * Example: orders becomes ec_allinone_orders.
     */
    private String parseKeyWordFromDbName(String dbName) {
        return "ec_allinone_" + dbName;
    }

    /**
     * Installs the merged services, then rewrites the local Nacos files; an exception from the
     * rewrite propagates after the install has already finished.
     */
    public Object autoInstall() throws Exception {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();

        logger.info("【合并】【合并安装】开始合并安装新服务，日志输出在安装日志install.log");
        JsonResponse rs = new InstallMicroService().fusionInstall(fusionServerTask.getTaskId());
        logger.info("【合并】【合并安装】安装新服务完成");

        batchProcessingProfiles(fusionServerTask);

        return rs;
    }


    /**
     * Rewrites the task's generated Nacos files so that each source datasource name in the script
     * schemes becomes its target database. The target for each group is the main_db of its
     * micro_server row in this task, read with queryForObject, which throws when no row exists.
     * Replacement is a plain substring replace over whole files: with sources {db1} and target
     * merged, .../db1?x becomes .../merged?x, and db10 would become merged0. Files are written
     * back only if changed, and a missing or empty folder raises 10991.
     */
    public boolean batchProcessingProfiles(FusionServerTaskStep fusionServerTask) {
        logger.info("【合并】【合并安装】批量修改本地nacos配置文件");
        Map<String, Set<String>> dbMaping = new HashMap<>();//key:target_db   value:source_db
        List<MergeServerVO> afterFusionServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);
        for (MergeServerVO mergeServerVO : afterFusionServers) {

            String scriptServerDBs = FusionConfigManager.getProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + mergeServerVO.getServerName(), "{}");
            JSONObject jsonObject = JSONObject.parseObject(scriptServerDBs);
            for (String dsName : jsonObject.keySet()) {
                List<FusionServerDb> tmpfusionServerDbs = JSONObject.parseArray(jsonObject.getJSONArray(dsName).toJSONString(), FusionServerDb.class);
                Set<String> fusionServerDbsSet = new HashSet<>();
                for (FusionServerDb fusionServerDb : tmpfusionServerDbs) {
                    fusionServerDbsSet.add(fusionServerDb.getDatasourceName());
                }
                String target_db = jdbcTemplate.queryForObject("select main_db from micro_server where server_name=? and task_id=? limit 1", new Object[]{mergeServerVO.getServerName(), fusionServerTask.getTaskId()}, String.class);
                Set<String> oldDbs = new HashSet<>();
                // Groups that share a target database pool their source names into one set.
                if (dbMaping.containsKey(target_db)) {
                    oldDbs = dbMaping.get(target_db);
                }
                oldDbs.addAll(fusionServerDbsSet);
                dbMaping.put(target_db, oldDbs);
            }
        }
        logger.info("配置文件修改：{}", dbMaping);
        File serverFile = new File(InstallConstant.NACOS_FILE_PATH + fusionServerTask.getTaskId() + File.separator + "target" + File.separator);
        logger.info("配置文件路径：{}", serverFile.getAbsolutePath());
        if (serverFile.exists() && serverFile.listFiles() != null && serverFile.listFiles().length != 0) {
            for (String newDb : dbMaping.keySet()) {
                Set<String> fusionServerDbsSet = dbMaping.get(newDb);
                //服务名下的所有配置文件
                for (File propFile : serverFile.listFiles()) {
                    String propFileContent = FileUtil.read(propFile.getAbsolutePath());
                    String tempFileContent = propFileContent;
                    for (String db : fusionServerDbsSet) {
                        tempFileContent = tempFileContent.replace(db, newDb);
                    }
                    if (!tempFileContent.equals(propFileContent)) {
                        FileUtil.write(propFile.getAbsolutePath(), tempFileContent);
                        logger.info("修改:{},配置文件", propFile.getAbsolutePath());
                    }
                }
            }


        } else {
            throw new BaseException("10991", serverFile.getAbsolutePath() + "(nacos本地文件路径不存在)");
        }

        logger.info("【合并】【合并安装】批量修改本地nacos配置文件完成");
        return true;
    }


    /**
     * Only fusion.db.type "1", the default, has a merge script to download; any other value
     * returns failed(null).
     */
    public Object getFusionDbScript() {
        String fusionType = FusionConfigManager.getProp("fusion.db.type", "1");
        if (fusionType.equals("1")) {
            return successed("/cd/download/合并数据库脚本.sql");
        }
        return failed(null);

    }

    /**
     * Stops the selected machines and the other services whose config mentions a source database
     * host, handles the old service folders and, when fusion.db.type is "1", generates the merge
     * SQL. Each stage is reported through logAndSendWs with targetPage, and the id list is the
     * property perCheck stored. The returned map holds msg and data, where data is the script
     * zip's download path in script mode and null otherwise; a failed folder move returns
     * failed(rs) and stops the remaining backups.
     */
    public Object startFusion(String targetPage) {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        String msg = "【合并】【执行合并】开始停止待合并服务";
        Map<String, Object> rs = new HashMap<>();
        String ids = FusionConfigManager.getProp(fusionServerTask.getTaskId(), null);
        logAndSendWs(targetPage, msg);
        /*
         * 待合并服务
         */
        for (String id : ids.split(",")) {
            Map<String, Object> stopRq = new HashMap<>();
            stopRq.put("id", id);
            msg = String.format("【合并】【合并安装】停止待合并服务:%s", ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0).getIpPortServerName());
            logAndSendWs(targetPage, msg);
            // The stop call runs while this message is formatted, so the previous message is sent
            // before stopping and this one carries stopServer's result.
            msg = String.format("【合并】【合并安装】停止待合并服务:%s，结果：%s", ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0).getIpPortServerName(), ServerAction.getInstance().stopServer(stopRq));
            logAndSendWs(targetPage, msg);

        }
        msg = "【合并】【执行合并】开始停止受影响服务(非待合并服务，但数据库即将被合并)";
        logAndSendWs(targetPage, msg);
        /*
         * 数据库存在关联，受影响服务
         */
        List<FusionServerDb> beforeServerDBs = getBeforeServerDB();

        // The same before-merge rows saved by perCheck decide which other services must stop.
        List<ServerInfo> needChangeDbServers = findNeedChangeDbServer(beforeServerDBs, ids);

        for (ServerInfo serverInfo : needChangeDbServers) {
            msg = String.format("【合并】【执行合并】停止受影响服务:%s", serverInfo.getIpPortServerName());
            logAndSendWs(targetPage, msg);
            msg = String.format("【合并】【执行合并】停止受影响服务:%s，结果：%s", serverInfo.getIpPortServerName(), ServerAction.getInstance().stopServer(serverInfo));
            logAndSendWs(targetPage, msg);
        }

        msg = "【合并】【执行合并】开始处理旧服务文件夹(备份)";
        logAndSendWs(targetPage, msg);
        // fusion.oldServer.processing "1" zips and moves old folders; any other number, default
        // "2", leaves them in place. A non-numeric value makes parseInt throw.
        int oldServerType = Integer.parseInt(FusionConfigManager.getProp("fusion.oldServer.processing", "2"));

        msg = String.format("【合并】【执行合并】处理旧服务文件夹方式:%s", oldServerType == 1 ? "压缩备份" : "保留不动");
        logAndSendWs(targetPage, msg);
        if (oldServerType == 1) {
            for (String id : ids.split(",")) {
                ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
                //压缩备份
                File srcServerDir = new File(serverInfo.getServerDir());
                // On the master monitor machine the folder is zipped locally and then renamed into
                // the task's backup folder; a missing folder is skipped, together with its
                // completion message.
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    File targetFile = new File(FusionServerConstant.getPackageBackupForTask(fusionServerTask.getTaskId()), serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
                    msg = String.format("备份旧服务文件夹:ip:%s,备份文件:%s", serverInfo.getMachineInfo().getIp(), targetFile.getAbsoluteFile());
                    logAndSendWs(targetPage, msg);
                    if(!srcServerDir.exists()){
                        continue;
                    }
                    if (!targetFile.getParentFile().exists()) {
                        targetFile.getParentFile().mkdirs();
                    }
                    ZipUtils.packDir(srcServerDir, targetFile);
                    // renameTo reports failure by returning false rather than throwing, and the
                    // method then returns failure without backing up the remaining services.
                    boolean mv = srcServerDir.renameTo(new File(FusionServerConstant.getPackageBackupForTask(fusionServerTask.getTaskId()), srcServerDir.getName()));
                    if (!mv) {
                        msg = "移动文件失败";
                        logAndSendWs(targetPage, msg);
                        rs.put("msg", msg);
                        rs.put("data", null);
                        return failed(rs);
                    }
                } else {
                    // Other machines back up through the agent's COPY_DIR call, with paths under
                    // the ${monitor.home} placeholder; the agent's reply is only logged, not
                    // checked.
                    Map<String, Object> resultChmodMap = new HashMap<>();
                    resultChmodMap.put("srcPath", srcServerDir.getAbsolutePath());
                    resultChmodMap.put("zipPath", "${monitor.home}/fusionServer/package/backup/" + serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
                    resultChmodMap.put("targetPath", "${monitor.home}/fusionServer/package/backup");
                    //通过代理远程备份目录
                    msg = String.format("【合并】【执行合并】备份旧服务文件夹:ip:%s,备份文件:%s", serverInfo.getMachineInfo().getIp(), "e-monitor-robot/fusionServer/package/backup/" + serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
                    logAndSendWs(targetPage, msg);

                    String respon = HttpClient.doPostSecurity("COPY_DIR", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), resultChmodMap);
                    msg = String.format("代理(%s)备份返回：%s", serverInfo, respon);
                    logAndSendWs(targetPage, msg);

                }
                msg = String.format("服务(%s)备份完成", serverInfo);
                logAndSendWs(targetPage, msg);

            }

        }
        String fusionType = FusionConfigManager.getProp("fusion.db.type", "1");
        if (fusionType.equals("1")) {
            // The zip name in the returned data must match the one generateScriptFile writes to
            // the download path.
            generateScriptFile();
            msg = "停止服务、备份已完成。请点击\"导出脚本\"，用管理员权限在数据库执行合并数据库脚本，完成后请点击下一步继续";
            logAndSendWs(targetPage, msg);
            rs.put("msg", msg);
            rs.put("data", "/cd/downloadFile?fileName=" + "合并数据库脚本_" + fusionServerTask.getTaskId() + ".zip");
            return successed(rs);
        }
        msg = "停止服务、备份已完成，请点击下一步继续";
        logAndSendWs(targetPage, msg);
        rs.put("msg", msg);
        rs.put("data", null);
        return successed(rs);
    }

    public void generateScriptFile() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        List<MergeServerVO> afterFusionServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);

        Map<String, Set<String>> dbMerges = new HashMap<>();//key:target_db   value:source_db
        for (MergeServerVO mergeServerVO : afterFusionServers) {

            String scriptServerDBs = FusionConfigManager.getProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + mergeServerVO.getServerName(), "{}");
            JSONObject jsonObject = JSONObject.parseObject(scriptServerDBs);
            for (String dsName : jsonObject.keySet()) {
                List<FusionServerDb> tmpfusionServerDbs = JSONObject.parseArray(jsonObject.getJSONArray(dsName).toJSONString(), FusionServerDb.class);
                Set<String> fusionServerDbsSet = new HashSet<>();
                for (FusionServerDb fusionServerDb : tmpfusionServerDbs) {
                    fusionServerDbsSet.add(fusionServerDb.getDatasourceName());
                }
                String target_db = jdbcTemplate.queryForObject("select main_db from micro_server where server_name=? and task_id=? limit 1", new Object[]{mergeServerVO.getServerName(), fusionServerTask.getTaskId()}, String.class);
                Set<String> oldDbs = new HashSet<>();
                if (dbMerges.containsKey(target_db)) {
                    oldDbs = dbMerges.get(target_db);
                }
                oldDbs.addAll(fusionServerDbsSet);
                dbMerges.put(target_db, oldDbs);
            }
        }

        for (String newDb : dbMerges.keySet()) {
            Set<String> fusionServerDbsSet = dbMerges.get(newDb);
            // Copying the set to a list fixes one order, used for both the SET lines and the IN
            // list so every @dbN refers to the same name.
            List<String> fusionServerDbs = new ArrayList<>(fusionServerDbsSet);
            StringBuilder scriptSetSql = new StringBuilder();
            for (int i = 0; i < fusionServerDbs.size(); i++) {
                scriptSetSql.append("SET @db").append(i).append(" := '").append(fusionServerDbs.get(i)).append("';");
                scriptSetSql.append("\n");
            }
            StringBuilder whereSql = new StringBuilder("where TABLE_SCHEMA in (");
            for (int i = 0; i < fusionServerDbs.size(); i++) {
                if (i == 0) {
                    whereSql.append("@db");
                } else {
                    whereSql.append(",@db");
                }
                whereSql.append(i);
            }
            whereSql.append(")");
            scriptSetSql.append("SET @target_db := '").append(newDb).append("';");
            generateScriptFile(scriptSetSql.toString(), fusionServerDbs.size(), whereSql.toString(), newDb);

        }
        try {
            // ZipException is checked, so it is rethrown unchecked; the zip name is the one
            // startFusion returns for download.
            ZipUtils.packDirs(new File[]{new File(FusionServerConstant.getScriptPathForTask(FusionServerTaskManager.getFusionServerTaskStep().getTaskId()))}, new File(RuntimeUtil.getAppDownLoadPath(), "合并数据库脚本_" + fusionServerTask.getTaskId() + ".zip"));
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Fills the template fusionScript.sql, read as UTF-8, line by line. Lines that trim to
     * ##scriptSetSql##, ##whereSql## or ##dbNumsSql## are replaced whole; ##target_db## and
     * ##date## are replaced inside a line, the date with its dashes turned into underscores. The
     * result goes to <targetDb>合并脚本.sql in the task's script folder, and an IOException is
     * rethrown unchecked.
     */
    private void generateScriptFile(String scriptSetSql, int dbNums, String whereSql, String targetDb) {
        List<String> src = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(FusionServerConstant.FUSION_SERVER_BASE_PATH, "fusionScript.sql"), "utf-8");
        List<String> rs = new ArrayList<>();
        for (String line : src) {
            if (line.trim().equals("##scriptSetSql##")) {
                line = scriptSetSql;
            }
            if (line.trim().equals("##whereSql##")) {
                line = whereSql;
            }
            if (line.trim().contains("##target_db##")) {
                line = line.replace("##target_db##", targetDb);
            }
            if (line.trim().contains("##date##")) {
                line = line.replace("##date##", TimeUtil.getCurrentDateString().replace("-", "_"));
            }
            if (line.trim().equals("##dbNumsSql##")) {
                StringBuilder lineBuilder = new StringBuilder();
                // Row generator for source indexes 2 to dbNums. Example: dbNums 3 gives UNION /
                // SELECT 2 / UNION / SELECT 3 on separate lines, while one source gives an empty
                // line.
                for (int i = 2; i <= dbNums; i++) {
                    lineBuilder.append("UNION\n").append("SELECT ").append(i).append("\n");
                }
                line = lineBuilder.toString();
            }

            rs.add(line);
        }
        try {
            FileUtil.writeToFile(new File(FusionServerConstant.getScriptPathForTask(FusionServerTaskManager.getFusionServerTaskStep().getTaskId()), targetDb + "合并脚本.sql").getAbsolutePath(), rs);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Final merge step. It calls updateStatusByTidAndType with 4 for the task, copies upgrade
     * scripts, turns on Nacos pushing and pushes the merged config, merges data when
     * fusion.db.type is "0", regenerates the nginx config, starts the merged services and
     * logically deletes the old services' rows. A false result from fusionDatabase returns its
     * message at once without sending it through logAndSendWs. The method needs the id list
     * perCheck stored.
     */
    public Object fusion(String targetPage) throws Exception {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        String ids = FusionConfigManager.getProp(fusionServerTask.getTaskId(), null);
        MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", fusionServerTask.getTaskId());

        String msg = "【合并】【执行合并】开始拷贝数据库脚本";
        logAndSendWs(targetPage, msg);
        copyScript();
        msg = "【合并】【执行合并】开始推送nacos配置";
        logAndSendWs(targetPage, msg);
        //推送nacos配置
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push", "1");
        new InstallMicroService().pushFusionNacos(fusionServerTask.getTaskId());

        String fusionType = FusionConfigManager.getProp("fusion.db.type", "1");
        // "0" copies data through fusionDatabase; with the default "1" no data is copied here and
        // the merge relies on the scripts startFusion generated.
        if (fusionType.equals("0")) {
            //合并数据库
            msg = "【合并】【执行合并】开始合并数据库";
            logAndSendWs(targetPage, msg);
            if (!fusionDatabase()) {
                msg = "【合并】【执行合并】合并数据库失败";
                return msg;
            }
        }


        //修改nginx
        msg = "【合并】【执行合并】开始修改nginx配置";
        logAndSendWs(targetPage, msg);
        boolean newNgnixConfig = false;
        // nginx config failures, including Errors, are logged and the merge continues; the result
        // is only reported.
        try {
            newNgnixConfig = new InstallAroundService().createNewNgnixConfig(fusionServerTask.getTaskId());
        } catch (Throwable e) {
            logger.error("修改nginx配error", e);
            e.printStackTrace();
        }
        msg = String.format("【合并】【执行合并】修改nginx配置:%s", newNgnixConfig);
        logAndSendWs(targetPage, msg);


        try {
            msg = "【合并】【执行合并】开始执行启动服务命令";
            logAndSendWs(targetPage, msg);
            new InstallMicroService().startServer(fusionServerTask.getTaskId());
            msg = "【合并】【执行合并】启动服务命令执行完成";
            logAndSendWs(targetPage, msg);
        } catch (Throwable e) {
            logger.error("【合并】【执行合并】合并服务启动失败", e);
            throw new BaseException("19905", "合并异常退出:" + e.getMessage());
        }


        msg = "【合并】【执行合并】开始逻辑删除旧服务运维平台数据";
        logAndSendWs(targetPage, msg);
        // Old services are found by id from the stored list; ids with no server record are
        // skipped.
        for (String id : ids.split(",")) {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            if (serverInfos != null && serverInfos.size() > 0) {
                ServerInfo serverInfo = serverInfos.get(0);
                //删除对应machine
                int serverMachineChanges = jdbcTemplate.update("update server_machine set deleted = 1 where server_name=? and task_id<>?", serverInfo.getServerName(), fusionServerTask.getTaskId());
                int microServerChanges = jdbcTemplate.update("update micro_server set deleted = 1 where is_merge = 0 and server_name = ? and task_id<>?", serverInfo.getServerName(), fusionServerTask.getTaskId());
                int mergeModuleChanges = jdbcTemplate.update("update merge_module set deleted = 1 where service_name = ? and task_id<>?", serverInfo.getServerName(), fusionServerTask.getTaskId());
                logger.info("逻辑删除旧服务({})数据:server_machine:{},micro_server:{},merge_module:{}", serverInfo.getServerName(), serverMachineChanges, microServerChanges, mergeModuleChanges);
            }
        }
        // The task and its services are set to status 4 again after the start, the same value the
        // first update at the top of the method used.
        ServerInstallTaskManager.getInstance().updateTask(fusionServerTask.getTaskId(), 4);
        MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", fusionServerTask.getTaskId());
        // Cleans merge_module across all tasks: rows whose task is not a non-deleted install task
        // with status 4 are marked deleted.
        jdbcTemplate.update("update merge_module set deleted=1 where task_id not in (select task_id from server_install_task where status=4 and deleted=0) and deleted=0");
        msg = "【合并】【执行合并】已完成!";
        logAndSendWs(targetPage, msg);
        return msg;
    }


    /**
     * 查询需要修改数据库的服务
     *
     * @param beforeServerDbs 关联数据库
     * @param ids             合并待合并服务
     * @return 需要修改数据库的服务
     */
    private List<ServerInfo> findNeedChangeDbServer(List<FusionServerDb> beforeServerDbs, String ids) {

        List<ServerInfo> rs = new ArrayList<>();

        List<ServerInfo> allServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");

        //过滤掉待合并服务，仅列出需要使用新库的服务
        allServers = allServers.stream()
                .filter(serverInfo1 -> !ids.contains(serverInfo1.getId()))
                .collect(Collectors.toList());
        for (ServerInfo serverInfo : allServers) {
            //配置文件中存在需要修改的库即加入
            ConnectionDb connectionDb = null;
            try {
                for (FusionServerDb beforeServerDb : beforeServerDbs) {
                    String simpUrl = FusionHelper.parseHost(beforeServerDb.getUrl());
                    // Matching is by host substring anywhere in the config, and the first hit
                    // stops the scan for this server.
                    if (queryServerConf(serverInfo.getServerName(), simpUrl)) {
                        rs.add(serverInfo);
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("查需要修改数据库服务错误,serverInfo:{},db:{}", serverInfo.getIpPortServerName(), connectionDb, e);
            }
        }
        return rs;
    }


    /**
     * 执行合并数据库
     */
    public boolean fusionDatabase() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        try {
            List<FusionServerDb> beforeServerDBs = getBeforeServerDB();
            List<MergeServerVO> afterFusionServers = (List<MergeServerVO>) getAfterFusionServerAndInclude();
            List<FusionServerDb> afterServerDBs = getServerDB(afterFusionServers);
            for (FusionServerDb fusionServerDb : afterServerDBs) {
                logger.info("合并后数据库:{}", fusionServerDb);
            }
            if (afterServerDBs.size() == 0) {
                throw new BaseException("19907", "合并异常，未查询到合并后服务数据库");
            }
            /*
             * 有分库
             */
            if (FusionConfigManager.getProp("fusion.splitDbCheck." + fusionServerTask.getTaskId(), "1").equals("1")) {
                Map<String, List<FusionServerDb>> beforeServerDBGroupDs = serverDBGroupByDs(beforeServerDBs);
                Map<String, List<FusionServerDb>> afterServerDBGroupDs = serverDBGroupByDs(afterServerDBs);
                for (String dsName : beforeServerDBGroupDs.keySet()) {
                    List<FusionServerDb> beforeServerDB = beforeServerDBGroupDs.get(dsName);
                    List<FusionServerDb> afterServerDB = afterServerDBGroupDs.get(dsName);

                    logger.info("【合并】【合并数据库】开始执行dsName:{}分库合并", dsName == null ? "" : dsName);
                    boolean fusionResult = executeFusionDatabase(fusionServerTask, beforeServerDB, afterServerDB);
                    if (!fusionResult) {
                        return false;
                    }
                }
                logger.info("【合并】【合并数据库】组合服务:{}合并数据库完成!", fusionServerTask.getTaskId());
                return true;
            } else {
                boolean fusionResult = executeFusionDatabase(fusionServerTask, beforeServerDBs, afterServerDBs);
                if (!fusionResult) {
                    return false;
                }
                logger.info("【合并】【合并数据库】组合服务:{}合并数据库完成!", fusionServerTask.getTaskId());
                return true;
            }


        } catch (Exception e) {
            logger.error("合并异常退出！！", e);
            throw new BaseException("19905", "合并异常退出:" + e.getMessage());
        }
    }


    /**
     * Aligns table structures between the source databases of each group before data is merged,
     * after verifyMerge is re-run on the saved grouping. Within each scheme key every ordered pair
     * of databases with different datasource names goes to executeFusionSyncTableDesc, sharing one
     * set of host_host_table keys so each direction is handled once per table. Any failure is
     * rethrown as 19905.
     */
    public boolean syncBeforeFusionTableDesc() {
        /*
         * 同步合并前各数据库同名表的表结构
         */
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        try {
            List<MergeServerVO> afterFusionServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);

            /*
             * 校验组合关系
             */
            verifyMerge(afterFusionServers);
            Set<String> srcDB_targetDB = new HashSet<>();
            for (MergeServerVO mergeServerVO : afterFusionServers) {

                String scriptServerDBs = FusionConfigManager.getProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + mergeServerVO.getServerName(), "{}");
                JSONObject jsonObject = JSONObject.parseObject(scriptServerDBs);
                for (String dsName : jsonObject.keySet()) {
                    List<FusionServerDb> tmpfusionServerDbs = JSONObject.parseArray(jsonObject.getJSONArray(dsName).toJSONString(), FusionServerDb.class);

                    for (FusionServerDb fusionServerDb1 : tmpfusionServerDbs) {
                        for (FusionServerDb fusionServerDb2 : tmpfusionServerDbs) {
                            if (fusionServerDb1.getDatasourceName().equals(fusionServerDb2.getDatasourceName())) {
                                continue;
                            }
                            executeFusionSyncTableDesc(fusionServerDb1, fusionServerDb2, srcDB_targetDB);
                        }

                    }

                }

            }


            return true;
        } catch (Exception e) {
            logger.error("合并异常退出！！", e);
            throw new BaseException("19905", "合并异常退出:" + e.getMessage());
        }

    }

    /**
     * Merges each distinct before database into the after database whose server name matches
     * ignoring case; no match raises 10099. A source and target with the same datasource name
     * return false and stop the merge. The source's table list is read and each table is handed to
     * fusionServerDatabaseService.executeFusionTable for the task. Setting SyncDataService.logger
     * changes a static field, so later SyncDataService logging everywhere goes to the merge
     * logger.
     */
    private boolean executeFusionDatabase(FusionServerTaskStep fusionServerTask, List<FusionServerDb> beforeServerDBs, List<FusionServerDb> afterServerDBs) throws Exception {

        for (FusionServerDb fusionServerDb : beforeServerDBs) {
            logger.info("【合并】【合并数据库】合并前服务:{}   数据库:{}", fusionServerDb.getServerName(), fusionServerDb.getUrl());
        }
        for (FusionServerDb fusionServerDb : afterServerDBs) {
            logger.info("【合并】【合并数据库】合并后服务:{}   数据库:{}", fusionServerDb.getServerName(), fusionServerDb.getUrl());
        }

        SyncDataService.logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);
        //已经合并过的数据库(ip+库名)
        List<String> finishDbs = new ArrayList<>();
        for (FusionServerDb fusionServerDb : beforeServerDBs) {
            // Several services on one database each appear in beforeServerDBs, so the IP plus name
            // key keeps the same database from being merged twice.
            if (finishDbs.contains(fusionServerDb.getIp() + fusionServerDb.getDatasourceName())) {
                continue;
            }
            FusionServerDb afterDb = null;
            for (FusionServerDb afterServerDb : afterServerDBs) {
                // The first after-merge row with that server name is used; in split mode the list
                // passed in is already limited to one dsName.
                if (fusionServerDb.getServerName().equalsIgnoreCase(afterServerDb.getServerName())) {
                    afterDb = afterServerDb;
                    break;
                }
            }

            if (afterDb == null) {
                throw new BaseException("10099", "合并后数据库不存在");
            }
            // pg and st are mapped to the DbType names postgresql and oscar; other codes are
            // lowercased and passed to DbType.of directly.
            String dbTypeAl = fusionServerDb.getDbType();
            if (dbTypeAl.equalsIgnoreCase("pg")) {
                dbTypeAl = "postgresql";
            } else if (dbTypeAl.equalsIgnoreCase("st")) {
                dbTypeAl = "oscar";
            }
            DbType dbType = DbType.of(dbTypeAl.toLowerCase());
            DataSourceInfo sourceDB = new DataSourceInfo(fusionServerDb.getDriver(), fusionServerDb.getUrl(), fusionServerDb.getUsername(), fusionServerDb.getPassword(), fusionServerDb.getDatasourceName());
            DataSourceInfo targetDB = new DataSourceInfo(afterDb.getDriver(), afterDb.getUrl(), afterDb.getUsername(), afterDb.getPassword(), afterDb.getDatasourceName());


            //禁止对同名的数据库合并
            if (sourceDB.getDatasourceName().equals(targetDB.getDatasourceName())) {
                logger.error("【合并】【合并数据库】源数据库{}和目标数据库{}名一样，请检查数据库信息", sourceDB.getDatasourceName(), targetDB.getDatasourceName());
                return false;
            }
            logger.info("dbType:{}", dbType.toString());
            logger.info("合并前数据库:{}", sourceDB);
            logger.info("合并后数据库:{}", targetDB);
            List<String> allTables = DataBaseParseUtil.getAllTableNames(sourceDB.getDatasourceName(), DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(), sourceDB.getDatasourceName()), dbType);
            logger.info("url:{},表数量:{}", fusionServerDb, allTables);


            Set<String> sumNameTables = new HashSet<>();

            for (String table : allTables) {

                FusionServerDatabase fusionServerDatabase = new FusionServerDatabase();
                fusionServerDatabase.setFusionTable(table);
                fusionServerDatabase.setTaskId(fusionServerTask.getTaskId());
                fusionServerDatabase.setDbName(sourceDB.getDatasourceName());
                fusionServerDatabase.setFusionType(1);

                fusionServerDatabaseService.executeFusionTable(fusionServerDatabase, false, sourceDB, targetDB, dbType);
            }


            finishDbs.add(fusionServerDb.getIp() + fusionServerDb.getDatasourceName());
        }
        return true;
    }

    /**
     * Makes same-named tables of two databases structurally compatible, always from the table with
     * more columns to the one with fewer; tables with equal column counts are skipped even if
     * their columns differ. The direction is recorded as sourceHost_targetHost_table in
     * srcDB_targetDB, so the reverse call for the pair does nothing. Example: t with five columns
     * in db1 and three in db2 syncs structure, indexes and triggers from db1 into db2 and records
     * host1_host2_t.
     */
    private boolean executeFusionSyncTableDesc(FusionServerDb serverDb1, FusionServerDb serverDb2, Set<String> srcDB_targetDB) throws Exception {

        logger.info("【合并】【合并数据库】合并服务1:{}   数据库:{}", serverDb1.getServerName(), serverDb1.getUrl());
        logger.info("【合并】【合并数据库】合并服务2:{}   数据库:{}", serverDb2.getServerName(), serverDb2.getUrl());


        SyncDataService.logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);


        String dbTypeAl = serverDb1.getDbType();
        if (dbTypeAl.equalsIgnoreCase("pg")) {
            dbTypeAl = "postgresql";
        } else if (dbTypeAl.equalsIgnoreCase("st")) {
            dbTypeAl = "oscar";
        }
        DbType dbType = DbType.of(dbTypeAl.toLowerCase());
        DataSourceInfo db1 = new DataSourceInfo(serverDb1.getDriver(), serverDb1.getUrl(), serverDb1.getUsername(), serverDb1.getPassword(), serverDb1.getDatasourceName());
        DataSourceInfo db2 = new DataSourceInfo(serverDb2.getDriver(), serverDb2.getUrl(), serverDb2.getUsername(), serverDb2.getPassword(), serverDb2.getDatasourceName());

        //禁止对同名的数据库合并
        if (db1.getDatasourceName().equals(db2.getDatasourceName())) {
            logger.error("【合并】【合并数据库】db1数据库{}和db2数据库{}名一样，请检查数据库信息", db1.getDatasourceName(), db2.getDatasourceName());
            return false;
        }
        String simpUrl1 = FusionHelper.parseHost(db1.getUrl());
        String simpUrl2 = FusionHelper.parseHost(db2.getUrl());

        logger.info("dbType:{}", dbType.toString());
        logger.info("db1数据库:{}", db1);
        logger.info("db2数据库:{}", db2);

        DataSource dbSource1 = DBUtil.createdDataSource(db1.getDriver(), db1.getUrl(), db1.getUsername(), db1.getPassword(), db1.getDatasourceName());
        DataSource dbSource2 = DBUtil.createdDataSource(db2.getDriver(), db2.getUrl(), db2.getUsername(), db2.getPassword(), db2.getDatasourceName());

        List<String> db1AllTables;
        // Table names come from tableNamesCache when it holds the host, otherwise from the
        // database.
        if (tableNamesCache.containsKey(simpUrl1)) {
            db1AllTables = tableNamesCache.get(simpUrl1);
        } else {
            db1AllTables = DataBaseParseUtil.getAllTableNames(db1.getDatasourceName(), dbSource1, dbType);
        }
        List<String> db2AllTables;
        if (tableNamesCache.containsKey(simpUrl2)) {
            db2AllTables = tableNamesCache.get(simpUrl2);
        } else {
            db2AllTables = DataBaseParseUtil.getAllTableNames(db2.getDatasourceName(), dbSource2, dbType);
        }
        logger.info("url:{},db1表数量:{}", serverDb1.getUrl(), db1AllTables.size());
        logger.info("url:{},db2表数量:{}", serverDb2.getUrl(), db2AllTables.size());

        // CollectionUtils.retainAll returns a new collection of db1's names that also occur in
        // db2, leaving both lists unchanged.
        List<String> sumNameTables = new ArrayList<>(CollectionUtils.retainAll(db1AllTables, db2AllTables));
        logger.info("同名表数量:{}", sumNameTables.size());


        for (String tableName : sumNameTables) {
            //表结构列
            List<TableStruInfo> tableStruInfoList1 = DataBaseParseUtil.getTableStruValue(tableName, dbSource1, dbType, db1.getDatasourceName());
            List<TableStruInfo> tableStruInfoList2 = DataBaseParseUtil.getTableStruValue(tableName, dbSource2, dbType, db2.getDatasourceName());

            if (tableStruInfoList1.size() == tableStruInfoList2.size()) {
                continue;
            }
            if (tableStruInfoList1.size() > tableStruInfoList2.size()) {
                String src_target = simpUrl1 + "_" + simpUrl2 + "_" + tableName;
                if (srcDB_targetDB.contains(src_target)) {
                    continue;
                }
                CompareTableStruInfo compareTableStruInfo = new CompareTableStruInfo();
                compareTableStruInfo.setTableStruInfoList(tableStruInfoList1);
                compareTableStruInfo.setTableName(tableName);
                /*
                 *  同步表结构
                 *  增加索引
                 *  增加触发器
                 */
                SyncDataService syncDataService = new SyncDataService();
                syncDataService.syncDescTableStru(compareTableStruInfo, tableStruInfoList2, db2, dbSource2, dbType);
                syncDataService.synchronizeIndexes(compareTableStruInfo.getTableName(), db1, db2, dbSource2, dbType);
                syncDataService.synchronizeTriggers(compareTableStruInfo.getTableName(), db1, dbSource2, dbType);
                srcDB_targetDB.add(src_target);
            } else {
                String src_target = simpUrl2 + "_" + simpUrl1 + "_" + tableName;
                if (srcDB_targetDB.contains(src_target)) {
                    continue;
                }
                CompareTableStruInfo compareTableStruInfo = new CompareTableStruInfo();
                compareTableStruInfo.setTableStruInfoList(tableStruInfoList2);
                compareTableStruInfo.setTableName(tableName);
                SyncDataService syncDataService = new SyncDataService();
                syncDataService.syncDescTableStru(compareTableStruInfo, tableStruInfoList1, db1, dbSource1, dbType);
                syncDataService.synchronizeIndexes(compareTableStruInfo.getTableName(), db2, db1, dbSource1, dbType);
                syncDataService.synchronizeTriggers(compareTableStruInfo.getTableName(), db2, dbSource1, dbType);
                srcDB_targetDB.add(src_target);
            }
        }
        return true;
    }

    /**
     * Repoints a data source at the given IP and a fixed database name, user and password. The
     * host from AppDbUtils.getDbIp is replaced wherever it occurs in the URL, then the database
     * name from AppDbUtils.getDbName; the passed object itself is changed and returned.
     */
    private static DataSourceInfo tempBetaDataSource(DataSourceInfo dataSourceInfo, String ip) {
        String url = dataSourceInfo.getUrl();
        //将url的ip改为指定ip
        String realIp = AppDbUtils.getDbIp(url, "mysql");
        if (!realIp.equals(ip)) {
            url = url.replace(realIp, ip);
        }
        dataSourceInfo.setUrl(url.replace(AppDbUtils.getDbName(url, "mysql"), "ec_allinone_intcenter"));
        dataSourceInfo.setDatasourceName("ec_allinone_intcenter");
        dataSourceInfo.setUsername("ecology");
        dataSourceInfo.setPassword("<DB_PASSWORD>");
        return dataSourceInfo;
    }


    /**
     * 合并前所有服务库
     *
     * @return 当前任务保存的合并前数据库
     */
    public List<FusionServerDb> getBeforeServerDB() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();

        List<FusionServerDb> fusionBeforeServerDbTemps = fusionBeforeServerDbTempMapper.selectList(new LambdaQueryWrapper<FusionServerDb>().eq(FusionServerDb::getTaskId, fusionServerTask.getTaskId()));
        return fusionBeforeServerDbTemps;
    }

    /**
     * 服务所有数据库(合并后or合并前)
     *
     * @param fusionServers 所有服务
     * @return 服务所有数据库  含分库
     */
    public List<FusionServerDb> getServerDB(List<MergeServerVO> fusionServers) {
        List<FusionServerDb> rs = new ArrayList<>();
        logger.info("查服务数据库：服务：{}", fusionServers);
        for (MergeServerVO fusionServerVO : fusionServers) {

            String parentServerName = fusionServerVO.getServerName();
            if (fusionServerVO.getChildServer() != null && fusionServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergeServerVO : fusionServerVO.getChildServer()) {
                    List<FusionServerDb> connByNames = getDetailConnectionDb(parentServerName, childMergeServerVO);
                    rs.addAll(connByNames);
                }
            } else {
                List<FusionServerDb> connByNames = getDetailConnectionDb(parentServerName, fusionServerVO);
                rs.addAll(connByNames);
            }

        }
        return rs;
    }

    /**
     * 服务所有数据库(合并后or合并前)，按服务名分组
     *
     * @param fusionServers 所有服务
     * @return 服务名对应的所有数据库  含分库
     */
    public Map<String, List<FusionServerDb>> getServerDBGroupByServerName(List<MergeServerVO> fusionServers) {
        Map<String, List<FusionServerDb>> rs = new HashMap<>();
        logger.info("查服务数据库：服务：{}", fusionServers);
        for (MergeServerVO fusionServerVO : fusionServers) {
            List<FusionServerDb> fusionServerDbs = new ArrayList<>();
            String parentServerName = fusionServerVO.getServerName();
            if (fusionServerVO.getChildServer() != null && fusionServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergeServerVO : fusionServerVO.getChildServer()) {
                    List<FusionServerDb> connByNames = getDetailConnectionDb(parentServerName, childMergeServerVO);
                    fusionServerDbs.addAll(connByNames);
                }
            } else {
                List<FusionServerDb> connByNames = getDetailConnectionDb(parentServerName, fusionServerVO);
                fusionServerDbs.addAll(connByNames);
            }
            rs.put(fusionServerVO.getServerName(), fusionServerDbs);

        }
        return rs;
    }


    /**
     * 数据库按分库名(dsName)分组
     *
     * @param fusionServers 数据库
     * @return key:dsName  value:对应的数据库
     */
    public Map<String, List<FusionServerDb>> serverDBGroupByDs(List<FusionServerDb> fusionServers) {
        Map<String, List<FusionServerDb>> rs = new HashMap<>();
        for (FusionServerDb fusionServerDb : fusionServers) {
            if (rs.get(fusionServerDb.getDsName()) != null) {
                List<FusionServerDb> fusionServerDbs = rs.get(fusionServerDb.getDsName());
                fusionServerDbs.add(fusionServerDb);
                rs.put(fusionServerDb.getDsName(), fusionServerDbs);
            } else {
                List<FusionServerDb> fusionServerDbs = new ArrayList<>();
                fusionServerDbs.add(fusionServerDb);
                rs.put(fusionServerDb.getDsName(), fusionServerDbs);
            }
        }
        return rs;
    }


    /**
     * 数据库映射   返回的映射库名为新库名
     *
     * @return 按ip分组的新旧库映射
     */
    public Object getDbMappings() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        List<MergeServerVO> afterFusionServers = JSONArray.parseArray(FusionConfigManager.getProp("fusion.server.setting." + fusionServerTask.getTaskId(), null), MergeServerVO.class);

        /*
         * ip:db_name:dbs
         */
        Map<String, Map<String, Set<String>>> dbMerges = new HashMap<>();
        for (MergeServerVO mergeServerVO : afterFusionServers) {

            String scriptServerDBs = FusionConfigManager.getProp("fusion.splitDbCheck.scheme.script." + fusionServerTask.getTaskId() + "_" + mergeServerVO.getServerName(), "{}");
            JSONObject jsonObject = JSONObject.parseObject(scriptServerDBs);
            for (String dsName : jsonObject.keySet()) {
                List<FusionServerDb> tmpfusionServerDbs = JSONObject.parseArray(jsonObject.getJSONArray(dsName).toJSONString(), FusionServerDb.class);
                Map<String, Set<String>> fusionServerDbsMap = new HashMap<>();

                //拆分ip

                for (FusionServerDb fusionServerDb : tmpfusionServerDbs) {
                    Set<String> fusionServerDbsSet = new HashSet<>();
                    // Sources are collected per IP first, so databases on different hosts stay in
                    // separate entries under the same target name.
                    if (fusionServerDbsMap.containsKey(fusionServerDb.getIp())) {
                        fusionServerDbsSet = fusionServerDbsMap.get(fusionServerDb.getIp());
                    }
                    fusionServerDbsSet.add(fusionServerDb.getDatasourceName());
                    fusionServerDbsMap.put(fusionServerDb.getIp(), fusionServerDbsSet);
                }
                /*
                 *  目标库名：合并后服务名称中的减号换成下划线
                 */
                String target_db = mergeServerVO.getServerName().replace("-", "_");


                for (String ip : fusionServerDbsMap.keySet()) {
                    Map<String, Set<String>> dbMerge = new HashMap<>();
                    if (dbMerges.containsKey(ip)) {
                        dbMerge = dbMerges.get(ip);
                    }
                    Set<String> oldDbs = new HashSet<>();
                    if (dbMerge.containsKey(target_db)) {
                        oldDbs = dbMerge.get(target_db);
                    }
                    oldDbs.addAll(fusionServerDbsMap.get(ip));
                    dbMerge.put(target_db, oldDbs);
                    dbMerges.put(ip, dbMerge);

                }

            }
        }
        List<DbMappingsWithUrlVO> rs = new ArrayList<>();
        for (String url : dbMerges.keySet()) {
            List<DbMappingsVO> dbMappingsVOS = new ArrayList<>();
            for (String newDB : dbMerges.get(url).keySet()) {
                dbMappingsVOS.add(DbMappingsVO.builder().newDB(newDB).oldDBs(new ArrayList<>(dbMerges.get(url).get(newDB))).build());
            }
            rs.add(DbMappingsWithUrlVO.builder().url(url).dbMappings(dbMappingsVOS).build());
        }
        return successed(rs);

    }

    /**
     * Saves the user's database mappings and renames main_db in micro_server to match. Every new
     * name is first checked with checkDBName, so a name already used as main_db, including one
     * written by an earlier call, raises 19901 before anything is saved. Example: a first save
     * maps orders to m1, so rows with main_db orders become m1; a later save mapping orders to m2
     * then updates the rows with main_db m1.
     */
    public Object saveDbMappings(List<DbMappingsWithUrlVO> dbMappings) {
        FusionServerTaskStep fusionServerTaskStep = FusionServerTaskManager.getFusionServerTaskStep();

        String historyMappingsString = FusionConfigManager.getProp("fusion.server.db.mappings." + fusionServerTaskStep.getTaskId(), null);
        Map<String, String> historyDbMapping = new HashMap<>();//key:oldDb   value:newDb
        // history is empty on the first save for the task; afterwards each old name points to the
        // new name it was given last time.
        if (historyMappingsString != null) {
            List<DbMappingsWithUrlVO> historyDbMappings = JSON.parseArray(historyMappingsString, DbMappingsWithUrlVO.class);
            historyDbMappings.forEach(dbMappingsWithUrlVO -> {
                dbMappingsWithUrlVO.getDbMappings().forEach(dbMappingsVO1 -> {
                    dbMappingsVO1.getOldDBs().forEach(oldDb -> {
                        historyDbMapping.put(oldDb, dbMappingsVO1.getNewDB());
                    });
                });
            });
        }


        // 判断名字是否已经存在
        dbMappings.forEach(dbMappingsWithUrlVO -> {
            dbMappingsWithUrlVO.getDbMappings().forEach(dbMappingsVO1 -> {
                checkDBName(dbMappingsVO1.getNewDB());
            });
        });
        FusionConfigManager.setProp("fusion.server.db.mappings." + fusionServerTaskStep.getTaskId(), JSON.toJSONString(dbMappings));
        for (DbMappingsWithUrlVO dbMappingsWithUrl : dbMappings) {
            List<DbMappingsVO> dbMappingsVOS = dbMappingsWithUrl.getDbMappings();
            for (DbMappingsVO dbMappingsVO : dbMappingsVOS) {
                dbMappingsVO.getOldDBs().forEach(oldDb -> {
                    // The WHERE value is the old name's last assigned new name when there is one,
                    // else the old name itself.
                    jdbcTemplate.update("update micro_server set main_db=? where main_db=? and deleted=0", dbMappingsVO.getNewDB(), historyDbMapping.get(oldDb) != null ? historyDbMapping.get(oldDb) : oldDb);
                });
            }
        }
        return successed(true);
    }

    /**
     * Reads one service's database connections from its Nacos config; five named services are
     * skipped and give an empty list. When both sharding flags read "true", each entry of the
     * comma-separated datasource names key becomes a row with enableSplitDb 1 and that dsName,
     * read from its own keys. Otherwise the spring.datasource keys give one row with enableSplitDb
     * 0 and no dsName. Every row gets a random UUID id, the current task id and the type of the
     * connection found for the parent name.
     */
    private List<FusionServerDb> getDetailConnectionDb(String parentServerName, MergeServerVO childMergeServerVO) {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        List<FusionServerDb> rs = new ArrayList<>();
        if (!childMergeServerVO.getServerName().equals("weaver-esearch-data-service") && !childMergeServerVO.getServerName().equals("weaver-esearch-search-service") &&
                !childMergeServerVO.getServerName().equals("weaver-framework-configcenter-proxy-service") &&
                !childMergeServerVO.getServerName().equals("weaver-framework-registrycenter-proxy-service") &&
                !childMergeServerVO.getServerName().equals("weaver-data-sync-app")) {
            ConnectionDb connByName = weaver.monitor.rule.common.ui.util.DBUtil.getConnByName(parentServerName, childMergeServerVO.getTaskId());
            String dbPass = "", dbUser = "", dbUrl = "", dbDriver = "";
            //查询拆分配置
            String shardingSpareEnable = null;
            try {
                // Only this first Nacos read is wrapped; its failure becomes 19009 with the cause
                // attached.
                shardingSpareEnable = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.shardingspare.enabled");
            } catch (Exception e) {
                throw new BaseException("19009", childMergeServerVO.getServerName() + "服务查询数据库分库信息错误,", e);
            }
            String enableSpareDS = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.props.enableSpareDS");

            // Both flags must be present and equal "true" after trimming; anything else, including
            // a missing key, takes the non-split branch.
            if (shardingSpareEnable != null && enableSpareDS != null && shardingSpareEnable.trim().equals("true") && enableSpareDS.trim().equals("true")) {
                //分库
                String ds = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.datasource.names");
                List<String> dss = new ArrayList<>(Arrays.asList(ds.split(",")));
                for (String dsc : dss) {
                    dbPass = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.datasource." + dsc + ".password");
                    dbUser = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.datasource." + dsc + ".username");
                    dbUrl = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.datasource." + dsc + ".url");
                    dbDriver = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "weaver.datasource." + dsc + ".driver-class-name");
                    //拆分多数据源

                    FusionServerDb fusionBeforeServerDbTemp = FusionServerDb.builder().id(UUID.randomUUID().toString()).url(dbUrl).username(dbUser).password(dbPass).driver(dbDriver).ip(getIpFromUrl(dbUrl)).serverName(childMergeServerVO.getServerName()).dbType(connByName.getDbType()).taskId(fusionServerTask.getTaskId()).enableSplitDb(1).dsName(dsc).build();
                    fusionBeforeServerDbTemp = buildConnection(fusionBeforeServerDbTemp, dbUrl, dbUser, childMergeServerVO);
                    // A null from buildConnection, meaning no type or no URL, aborts with 19009 in
                    // split mode.
                    if (fusionBeforeServerDbTemp == null) {
                        throw new BaseException("19009", childMergeServerVO.getServerName() + "服务查询数据库信息错误");
                    }
                    rs.add(fusionBeforeServerDbTemp);
                }

            } else {
                //未分库
                dbPass = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.password");
                dbUser = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.username");
                dbUrl = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.url");
                dbDriver = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.driver-class-name");
                if (dbUrl == null) {
                    throw new BaseException("19009", childMergeServerVO.getServerName() + "服务查询数据库信息错误");
                }

                FusionServerDb fusionBeforeServerDbTemp = FusionServerDb.builder().id(UUID.randomUUID().toString()).url(dbUrl).username(dbUser).password(dbPass).driver(dbDriver).ip(getIpFromUrl(dbUrl)).serverName(childMergeServerVO.getServerName()).dbType(connByName.getDbType()).taskId(fusionServerTask.getTaskId()).enableSplitDb(0).build();
                fusionBeforeServerDbTemp = buildConnection(fusionBeforeServerDbTemp, dbUrl, dbUser, childMergeServerVO);
                rs.add(fusionBeforeServerDbTemp);
            }
        } else {
            logger.info(childMergeServerVO.getServerName() + "服务获取数据库信息跳过");
        }
        return rs;
    }

    private static FusionServerDb buildConnection(FusionServerDb fusionBeforeServerDbTemp, String dbUrl, String dbUser, MergeServerVO childMergeServerVO) {

        if (fusionBeforeServerDbTemp.getDbType() == null || dbUrl == null) {
            logger.error("【合并】数据源错误,服务名:{},connByName:{},url:{}", childMergeServerVO, fusionBeforeServerDbTemp, dbUrl);
            return null;
        }
        if (fusionBeforeServerDbTemp.getDbType().equalsIgnoreCase("mysql")) {//ip+port+db_name
            String temp = dbUrl.split("\\?")[0];
            fusionBeforeServerDbTemp.setDatasourceName(temp.substring(temp.lastIndexOf("/") + 1));
            return fusionBeforeServerDbTemp;
        } else {//oracle pg
            DBInfo dbInfo = weaver.monitor.rule.common.ui.util.DBUtil.getDBInfo(childMergeServerVO.getServerName());
            fusionBeforeServerDbTemp.setDatasourceName(dbInfo.getFinalName());//库名+实例名
            if (fusionBeforeServerDbTemp.getDbType().equalsIgnoreCase("pg") || fusionBeforeServerDbTemp.getDbType().equalsIgnoreCase("oracle") || fusionBeforeServerDbTemp.getDbType().equalsIgnoreCase("dm") || fusionBeforeServerDbTemp.getDbType().equalsIgnoreCase("st")) {
                fusionBeforeServerDbTemp.setDatasourceName(dbUser);//库名
            }
            return fusionBeforeServerDbTemp;
        }
    }

    private static String getIpFromUrl(String url) {
        String host1 = "";
        Pattern p = Pattern
                .compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            host1 = matcher.group();
        }
        return host1;
    }

    /**
     * Same rules as buildConnection applied to a ConnectionDb; the Nacos URL, user, password and
     * driver are copied onto the object before the null checks, so they stay set even when null is
     * returned.
     */
    private ConnectionDb getMicroServerDetailConnectionDb(String serverName, String taskId) {
        ConnectionDb connByName = weaver.monitor.rule.common.ui.util.DBUtil.getConnByName(serverName, taskId);
        String dbPass = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.password");
        String dbUser = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.username");
        String dbUrl = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.url");
        String dbDriver = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.driver-class-name");



        connByName.setUrl(dbUrl);
        connByName.setAccount(dbUser);
        connByName.setPassword(dbPass);
        connByName.setDriver(dbDriver);
        if (connByName.getDbType() == null || dbUrl == null) {
            return null;
        }
        if (connByName.getDbType().equalsIgnoreCase("mysql")) {//ip+port+db_name
            String temp = dbUrl.split("\\?")[0];
            connByName.setDbName(temp.substring(temp.lastIndexOf("/") + 1));
            return connByName;
        } else {//oracle pg
            DBInfo dbInfo = weaver.monitor.rule.common.ui.util.DBUtil.getDBInfo(serverName);
            connByName.setDbName(dbInfo.getFinalName());//库名+实例名
            if (connByName.getDbType().equalsIgnoreCase("pg") || connByName.getDbType().equalsIgnoreCase("oracle") || connByName.getDbType().equalsIgnoreCase("dm") || connByName.getDbType().equalsIgnoreCase("st")) {
                connByName.setDbName(dbUser);//库名
            }
            return connByName;
        }
    }

    /**
     * True when any non-null value in the service's Nacos config contains keywords as a substring.
     */
    private boolean queryServerConf(String serverName, String keywords) throws Exception {
        Map<String, Object> serverConfig = NacosUtil.getNacosConfigByServerName(serverName);
        for (Object confValue : serverConfig.values()) {
            if (confValue != null)
                if (confValue.toString().contains(keywords)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Maps account to username and dbName to datasourceName.
     */
    private DataSourceInfo connectionDbToDataSourceInfo(ConnectionDb connectionDb) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo();
        dataSourceInfo.setDriver(connectionDb.getDriver());
        dataSourceInfo.setDatasourceName(connectionDb.getDbName());
        dataSourceInfo.setUsername(connectionDb.getAccount());
        dataSourceInfo.setPassword(connectionDb.getPassword());
        dataSourceInfo.setUrl(connectionDb.getUrl());
        return dataSourceInfo;
    }


    /**
     * Lists the servers picked at perCheck, with ids from the step's saved params. The stored
     * value is JSON array text, so brackets and quotes are stripped: ["7","9"] becomes 7,9 and
     * then the list [7, 9].
     */
    public Object getServerAndInclude(String input) {
        String idss = getFusionServerIds();
        idss = idss.replace("[", "").replace("]", "").replace("\"", "");
        List<String> ids = new ArrayList<>(Arrays.asList(idss.split(",")));
        return getServerAndInclude(ids, input);


    }

    /**
     * Accepts ids separated by commas, with optional single or double quotes; 'a','b' gives [a,
     * b].
     */
    public Object getBeforeFusionServerAndInclude(String ids, String input) {
        String temp = ids.replace("\"", "").replace("'", "");
        logger.info("查合并前 组合服务id:{}", temp);
        List<String> idList = new ArrayList<>(Arrays.asList(temp.split(",")));
        return getServerAndInclude(idList, input);
    }

    /**
     * Uses the machine id list perCheck stored under the task id, which covers every machine of
     * the selected services.
     */
    public Object getBeforeFusionServerAndInclude(String input) {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        String idss = FusionConfigManager.getProp(fusionServerTask.getTaskId(), null);
        return getBeforeFusionServerAndInclude(idss, input);
    }

    /**
     * Lists the servers installed for the current task, from enabled, non-deleted server_machine
     * rows. An id whose server name appears in this task's merge_module is expanded with its
     * included services; any other id becomes a single entry from micro_server, read with
     * queryForMap, which requires exactly one matching row.
     */
    public Object getAfterFusionServerAndInclude() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();

        // GROUP_CONCAT returns all matching ids as one comma-joined string.
        String ids = jdbcTemplate.queryForObject("select GROUP_CONCAT(id) from server_machine where task_id=? and enable=1 and deleted=0", new Object[]{fusionServerTask.getTaskId()}, String.class);

        List<MergeServerVO> rs = new ArrayList<>();
        List<String> fusionIds = new ArrayList<>();
        List<String> microIds = new ArrayList<>();
        for (String id : ids.split(",")) {
            //区分合并服务和微服务
            int count = jdbcTemplate.queryForObject("SELECT count(*) FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name  WHERE mm.task_id =? AND sm.id=?", new Object[]{fusionServerTask.getTaskId(), id}, Integer.class);
            if (count > 0) {
                fusionIds.add(id);
            } else {
                microIds.add(id);
            }
        }
        if (fusionIds.size() > 0) {
            rs.addAll((List<MergeServerVO>) getServerAndInclude(fusionIds, null));
        }
        if (microIds.size() > 0) {
            for (String microId : microIds) {
                Map<String, Object> microServer = jdbcTemplate.queryForMap("select sm.id,sm.server_name,ms.chinese_name from server_machine sm,micro_server ms where sm.server_name=ms.server_name and ms.deleted=0 and sm.id=?", microId);
                MergeServerVO fusionServerVO = new MergeServerVO((String) microServer.get("id"), (String) microServer.get("server_name"), (String) microServer.get("chinese_name"), fusionServerTask.getTaskId(), true, null);
                rs.add(fusionServerVO);
            }

        }

        return rs;
    }


    /**
     * Saves the user's grouping for the task. Groups without children and groups identical to an
     * existing before-merge group are dropped, verifyMerge checks the rest, the flattened service
     * names go to server_select.json, and each group is sent to save_merge_info.json with its
     * flattened services. The filtered list is stored last as fusion.server.setting.<task>, the
     * key every later step reads, and the save_merge_info responses are returned unchecked.
     */
    public Object saveServerAndInclude(HttpServletRequest request, HttpServletResponse response, List<MergeServerVO> servers) throws Exception {

        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        // The before-merge list is the stored machine ids expanded by getServerAndInclude, used
        // here to drop unchanged groups.
        servers = removeExtraItems(servers, (List<MergeServerVO>) getBeforeFusionServerAndInclude(null));

        verifyMerge(servers);
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        List<String> serverList = new ArrayList<>();

        // Flattening example: a group holding svcA and the merged service M, where M contains svcB
        // and svcC, yields svcA, svcB, svcC.
        for (MergeServerVO fusionServerVO : servers) {
            if (fusionServerVO.getChildServer() != null && fusionServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childFusionrServer : fusionServerVO.getChildServer()) {
                    if (ServiceUtil.isMergeService(childFusionrServer.getServerName())) {
                        MergeServerVO completeMergeServerVO = supplementMergeServerVO(childFusionrServer);
                        completeMergeServerVO.getChildServer().forEach(cs -> serverList.add(cs.getServerName()));
                    } else {
                        serverList.add(childFusionrServer.getServerName());
                    }

                }
            } else {
                serverList.add(fusionServerVO.getServerName());
            }

        }

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("serverList", serverList);

        requestBody.put("taskId", fusionServerTask.getTaskId());
        JSONObject serverSelectObj = (JSONObject) JSON.toJSON(uiRule.customPost("server_select.json", request, response, requestBody));


        // Anything but a Boolean true in data, including a missing field, raises 80030 before any
        // group is saved.
        if (!Boolean.TRUE.equals(serverSelectObj.getBoolean("data"))) {
            throw new BaseException("80030", "合并服务错误，选择安装服务错误:" + serverSelectObj.toString());
        }
        List<JSONObject> rs = new ArrayList<>();
        for (MergeServerVO fusionServerVO : servers) {
            List<Map<String, Object>> fusionServiceList = new ArrayList<>();

            Map<String, Object> map = new HashMap<>();
            List<String> child = new ArrayList<>();
            if (fusionServerVO.getChildServer() != null && fusionServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childFusionrServer : fusionServerVO.getChildServer()) {
                    if (ServiceUtil.isMergeService(childFusionrServer.getServerName())) {
                        MergeServerVO completeMergeServerVO = supplementMergeServerVO(childFusionrServer);
                        completeMergeServerVO.getChildServer().forEach(cs -> child.add(cs.getServerName()));
                    } else {
                        child.add(childFusionrServer.getServerName());
                    }

                }
            } else {
                child.add(fusionServerVO.getServerName());
            }
            // module, module_name and server_desc all take the group's name.
            map.put("module", fusionServerVO.getServerName());
            map.put("module_name", fusionServerVO.getServerName());
            map.put("server_desc", fusionServerVO.getServerName());
            map.put("services", child);

            fusionServiceList.add(map);

            // The install task id is set to the merge task id on each pass.
            fusionServerTask.setInstallTaskId(fusionServerTask.getTaskId());

            Map<String, Object> rq = new HashMap<>();
            rq.put("taskId", fusionServerTask.getTaskId());
            rq.put("mergeServiceList", fusionServiceList);
            JSONObject installObj = (JSONObject) JSON.toJSON(uiRule.customPost("save_merge_info.json", request, response, rq));

            rs.add(installObj);
        }
        FusionConfigManager.setProp("fusion.server.setting." + fusionServerTask.getTaskId(), JSON.toJSONString(servers));
        return rs;
    }

    /**
     * 校验合并的合理性
     *
     * @param serverVOS 合并后的组合服务
     */
    public void verifyMerge(List<MergeServerVO> serverVOS) {
        serverVOS.forEach(mergeServerVO -> {
            if (mergeServerVO.getChildServer() == null || mergeServerVO.getChildServer().size() == 0) {
                throw new BaseException("19020", mergeServerVO.getServerName() + "没有组合服务,请调整后重试");
            }
        });

        //eb独立部署的服务不能和其他服务分到一组
        String ebAloneServerPage = FusionConfigManager.getProp("fusion.server.eb.alone", "weaver-edcapp,weaver-edcapp-statistics,weaver-ebuilder-task,weaver-ebuilder-flow,weaver-ebuilder-coms,weaver-ebuilder-designer,weaver-edcreportd,weaver-edcreport,weaver-ebuilder-form,weaver-ebuilder-page,weaver-ebuilder-app,weaver-ebuilder-contract,weaver-ebuilder-component");
        // Product names without a micro_server record are dropped before the check.
        List<String> ebAloneServerNames = new ArrayList<>(Arrays.asList(ebAloneServerPage.split(",")))
                .stream().map(s -> {
                    Map<String, Object> microServer = MicroServerManager.getInstance().queryMicroByProductName(s);
                    if (microServer != null) {
                        return (String) microServer.get("server_name");
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList());
        logger.info("eb独立部署服务:{}", String.join(",", ebAloneServerNames));
        serverVOS.forEach(mergeServerVO -> {
            List<MergeServerVO> filterChildServers = mergeServerVO.getChildServer().stream().filter(child -> !ebAloneServerNames.contains(child.getServerName())).collect(Collectors.toList());
            // A group fails only when some, but not all, of its children are listed.
            if (filterChildServers.size() != mergeServerVO.getChildServer().size()) {
                if (filterChildServers.size() != 0) {
                    throw new BaseException("19021", mergeServerVO.getServerName() + "中组合了eb独立部署的服务:" + mergeServerVO.getChildServer().stream().map(MergeServerVO::getServerName).filter(ebAloneServerNames::contains).collect(Collectors.joining(",")) + "，请将eb独立部署服务单独组合");
                }
            }
        });
        List<FusionServerDb> beforeFusionDbsGroupByServerName = getBeforeServerDB();
        //eteams连接库的服务不能和其他服务分到一组
        for (MergeServerVO afterFusionServer : serverVOS) {
            List<FusionServerDb> beforeFusionDbs = new ArrayList<>();
            for (FusionServerDb fusionServerDb : beforeFusionDbsGroupByServerName) {
                // Merged children are expanded to their inner services before their databases are
                // matched.
                afterFusionServer.getChildServer().forEach(afs -> {
                    if (ServiceUtil.isMergeService(afs.getServerName())) {
                        MergeServerVO completeMergeServerVO = supplementMergeServerVO(afs);
                        completeMergeServerVO.getChildServer().forEach(cs -> {
                            if (cs.getServerName().equals(fusionServerDb.getServerName())) {
                                beforeFusionDbs.add(fusionServerDb);
                            }
                        });

                    } else {
                        if (afs.getServerName().equals(fusionServerDb.getServerName())) {
                            beforeFusionDbs.add(fusionServerDb);
                        }
                    }
                });

            }
            // A group whose services use the datasource name matched here must use only that name;
            // some but not all matching gives 19022. The match trims and ignores case.
            List<FusionServerDb> etServers = beforeFusionDbs.stream().filter(bfd -> bfd.getDatasourceName().trim().equalsIgnoreCase("eteams")).collect(Collectors.toList());
            if (etServers.size() > 0) {
                if (etServers.size() != beforeFusionDbs.size()) {
                    throw new BaseException("19022", afterFusionServer.getServerName() + "中组合了连接eteams库的服务:" + etServers.stream().map(FusionServerDb::getServerName).collect(Collectors.joining(",")) + "，请将连接eteams库服务单独组合");
                }
            }
        }
        //验证组内服务包含的数据库必须为唯一
        //目前不支持一个组合服务的内部服务里有不同库的情况
        for (MergeServerVO afterFusionServer : serverVOS) {

            // Each child, with merged children expanded, must point to one database host, and the
            // one service name given the empty branches is left out. Example: svcB on host A and
            // svcC on host B inside merged child M give two hosts and 19023.
            for (MergeServerVO afs : afterFusionServer.getChildServer()) {
                List<FusionServerDb> childFusionServerDbs = new ArrayList<>();
                for (FusionServerDb fusionServerDb : beforeFusionDbsGroupByServerName) {
                    if (ServiceUtil.isMergeService(afs.getServerName())) {
                        MergeServerVO completeMergeServerVO = supplementMergeServerVO(afs);
                        completeMergeServerVO.getChildServer().forEach(cs -> {
                            if (cs.getServerName().equals("weaver-front-monitor-service")) {

                            } else {
                                if (cs.getServerName().equals(fusionServerDb.getServerName())) {
                                    childFusionServerDbs.add(fusionServerDb);
                                }
                            }
                        });
                    } else {
                        if (afs.getServerName().equals("weaver-front-monitor-service")) {

                        } else {
                            if (afs.getServerName().equals(fusionServerDb.getServerName())) {
                                childFusionServerDbs.add(fusionServerDb);
                            }
                        }
                    }
                }
                // Hosts are compared through FusionHelper.parseHost, so two databases on one host
                // count once.
                Set<String> childDbNames = childFusionServerDbs.stream().map(dbInfo -> FusionHelper.parseHost(dbInfo.getUrl())).collect(Collectors.toSet());
                logger.info("合并前服务：{},数据库配置：{}", afs.getServerName(), childDbNames);
                if (childDbNames.size() > 1) {
                    throw new BaseException("19023", "合并前组合服务:" + afs.getServerName() + "中微服务的配置文件对应数据库信息不一致，请检查确认");
                }
            }
        }
    }

    /**
     * Expands a merged service into its included services from the merge_module rows of the task
     * owning the machine row, taking Chinese names from non-merged micro_server rows. Ids are
     * built from names plus row ids, so repeated calls give the same ids. Example: rows (M, svcB)
     * and (M, svcC) give M with children svcB and svcC. The first parent is returned, or the input
     * itself when no row matches.
     */
    public MergeServerVO supplementMergeServerVO(MergeServerVO childFusionrServer) {
        List<Map<String, Object>> serverAndIncludes = jdbcTemplate.queryForList("SELECT smmm.*,ms.chinese_name FROM" +
                "(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
                "FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name " +
                "WHERE mm.task_id=sm.task_id and sm.server_name in (?)) AS smmm " +
                "LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms " +
                "ON smmm.service_include = ms.server_name " +
                " GROUP BY service_include,chinese_name", childFusionrServer.getServerName());
        List<MergeServerVO> serverAndIncludesMergeServerVO = new ArrayList<>();
        for (Map<String, Object> serverAndInclude : serverAndIncludes) {
            //fusion server
            MergeServerVO parentFusionServerMachine = new MergeServerVO((String) serverAndInclude.get("server_name") + serverAndInclude.get("smId") + serverAndInclude.get("mmId")
                    , (String) serverAndInclude.get("server_name"), (String) serverAndInclude.get("module_name"), (String) serverAndInclude.get("task_id"), false, new ArrayList<>());
            //micro server
            MergeServerVO childFusionServerMachine = new MergeServerVO((String) serverAndInclude.get("service_include") + serverAndInclude.get("smId") + serverAndInclude.get("mmId")
                    , (String) serverAndInclude.get("service_include"), (String) serverAndInclude.get("chinese_name"), (String) serverAndInclude.get("task_id"), true, null);

            boolean hasParent = false;
            // The parent is matched by server name among the entries built so far; a new name
            // starts a new parent.
            for (MergeServerVO MergeServerVO1 : serverAndIncludesMergeServerVO) {
                if (serverAndInclude.get("server_name").equals(MergeServerVO1.getServerName())) {
                    MergeServerVO1.addChildServer(childFusionServerMachine);
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                parentFusionServerMachine.addChildServer(childFusionServerMachine);
                serverAndIncludesMergeServerVO.add(parentFusionServerMachine);
            }
        }
        if (serverAndIncludesMergeServerVO.size() == 0) {
            return childFusionrServer;
        }
        return serverAndIncludesMergeServerVO.get(0);
    }

    /**
     * Removes from the given list, in place, groups with no children and groups equal to any
     * existing group by equalMergeServerVO; the same list is returned.
     */
    private List<MergeServerVO> removeExtraItems(List<MergeServerVO> servers, List<MergeServerVO> serverAndInclude) {
        Iterator<MergeServerVO> iterator = servers.iterator();
        while (iterator.hasNext()) {
            MergeServerVO now = iterator.next();
            if (now.getChildServer() == null || now.getChildServer().size() == 0) {
                iterator.remove();
                continue;
            }
            for (MergeServerVO before : serverAndInclude) {
                if (equalMergeServerVO(before, now)) {
                    iterator.remove();

                }
            }
        }
        return servers;
    }

    /**
     * Equal when names and child counts match and every child of m1 has a same-named child in m2,
     * ignoring order and ids. Example: A[x,y] equals A[y,x]. Duplicates are not paired off, so
     * A[x,x] equals A[x,y].
     */
    private boolean equalMergeServerVO(MergeServerVO m1, MergeServerVO m2) {
        //仅比较serverName，childServer
        if (!m1.getServerName().equals(m2.getServerName())) {
            return false;
        }
        if (m1.getChildServer() == null || m2.getChildServer() == null || m1.getChildServer().size() != m2.getChildServer().size()) {
            return false;
        }
        int eqCount = 0;
        for (MergeServerVO child1 : m1.getChildServer()) {
            for (MergeServerVO child2 : m2.getChildServer()) {
                if (child1.getServerName().equals(child2.getServerName())) {
                    eqCount++;
                    break;
                }
            }
        }
        if (eqCount == m1.getChildServer().size()) {
            return true;
        }
        return false;
    }

    /**
     * Asks the install flow to validate a group name, sent as module, server and description name
     * with a flag field set to 1. Only a null response raises 80019; any other response is
     * returned for the caller to inspect.
     */
    public Object verifyServerName(HttpServletRequest request, HttpServletResponse response, String serverName) throws Exception {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("taskId", fusionServerTask.getTaskId());
        requestBody.put("module_name", serverName);
        requestBody.put("server_name", serverName);
        requestBody.put("server_desc", serverName);
        requestBody.put("isEteams", 1);
        JSONObject verifyObj = (JSONObject) JSON.toJSON(uiRule.customPost("verify_server_name.json", request, response, requestBody));
        if (verifyObj == null) {
            throw new BaseException("80019", "验证服务名错误:" + serverName);
        }
        return verifyObj;
    }


    /**
     * Reads the params saved with the task's per-check step and returns its ids field as a string;
     * for an array this is its JSON text, which getServerAndInclude(String) strips.
     */
    public String getFusionServerIds() {
        FusionServerTaskStep fusionServerTask = FusionServerTaskManager.getFusionServerTaskStep();
        //步骤表里存有入参
        FusionServerTaskStep exportVersionStep = fusionServerTaskService.getPerCheckStep(fusionServerTask);
        String params = exportVersionStep.getParams();
        JSONObject jsonObject = (JSONObject) JSON.parse(params);
        return jsonObject.getString("ids");
    }


    /**
     * Turns machine ids into groups and single services. Ids of merged services are expanded by
     * one query over server_machine and merge_module, limited to enabled, non-deleted rows; with
     * no merged ids the list becomes in ('') and matches nothing. Other ids become single entries
     * with their micro_server Chinese name and their task id. A non-empty input keeps only
     * top-level entries whose server or Chinese name contains it.
     */
    public Object getServerAndInclude(List<String> ids, String input) {
        //服务分两种，一个是待合并服务，一个是微服务
        List<ServerInfo> fusionServer = new ArrayList<>();
        List<String> fusionIds = new ArrayList<>();

        List<ServerInfo> microServer = new ArrayList<>();


        for (String id : ids) {
            // get(0) assumes each id has a server record.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
            if (ServiceUtil.isMergeService(serverInfo.getServerName())) {
                fusionServer.add(serverInfo);
                fusionIds.add(id);
            } else {
                microServer.add(serverInfo);
            }
        }

        //拿出待合并服务
        //status=4限制，排除还未安装的合并服务
        List<Map<String, Object>> serverAndIncludes = jdbcTemplate.queryForList(String.format("SELECT smmm.*,ms.chinese_name FROM" +
                "(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
                "FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name " +
                "WHERE sm.id in (%s) and sm.status=4 and sm.deleted=0 and sm.enable=1 and mm.deleted=0) AS smmm " +
                "LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms " +
                "ON smmm.service_include = ms.server_name " +
                " GROUP BY service_include,chinese_name", "'" + String.join("','", fusionIds) + "'"));
        // Rows are folded into one parent per server_name. Example: rows (M1,a), (M1,b), (M2,c)
        // give [M1{a,b}, M2{c}]. Ids are fresh UUIDs on every call, so callers compare by name, as
        // equalMergeServerVO does.
        List<MergeServerVO> rs = new ArrayList<>();
        for (Map<String, Object> serverAndInclude : serverAndIncludes) {
            //fusion server
            MergeServerVO parentFusionServerMachine = new MergeServerVO(UUID.randomUUID().toString()
                    , (String) serverAndInclude.get("server_name"), (String) serverAndInclude.get("module_name"), (String) serverAndInclude.get("task_id"), false, new ArrayList<>());
            //micro server
            MergeServerVO childFusionServerMachine = new MergeServerVO(UUID.randomUUID().toString()
                    , (String) serverAndInclude.get("service_include"), (String) serverAndInclude.get("chinese_name"), (String) serverAndInclude.get("task_id"), true, null);

            boolean hasParent = false;
            for (MergeServerVO MergeServerVO1 : rs) {
                if (serverAndInclude.get("server_name").equals(MergeServerVO1.getServerName())) {
                    MergeServerVO1.addChildServer(childFusionServerMachine);
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                parentFusionServerMachine.addChildServer(childFusionServerMachine);
                rs.add(parentFusionServerMachine);
            }
        }
        // Plain services are appended after all groups, each with its machine id as id.
        for (ServerInfo serverInfo : microServer) {
            String cName = (String) MicroServerManager.getInstance().queryMicroByServerName(serverInfo.getServerName()).get("chinese_name");
            String taskId = ServerMachineManager.getInstance().getTidById(serverInfo.getId());
            rs.add(new MergeServerVO(serverInfo.getId(), serverInfo.getServerName(), cName, taskId, true, null));
        }
        // The filter sees top-level names only, so a group is kept or dropped by its own name and
        // module name, not its children's.
        if (!StringUtils.isEmpty(input)) {
            rs = rs.stream().filter(mergeServerVO ->
                    (mergeServerVO.getServerName() != null && mergeServerVO.getServerName().contains(input))
                            || (mergeServerVO.getChineseName() != null && mergeServerVO.getChineseName().contains(input))).collect(Collectors.toList());
        }
        return rs;
    }

    /**
     * Same result as getServerAndInclude(List, String), except that group and child ids are built
     * from names plus row ids and stay stable across calls, and each group entry gets true instead
     * of false as its fifth constructor argument.
     */
    public Object getServers(List<String> ids, String input) {
        List<ServerInfo> fusionServer = new ArrayList<>();
        List<String> fusionIds = new ArrayList<>();

        List<ServerInfo> microServer = new ArrayList<>();


        for (String id : ids) {
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
            if (ServiceUtil.isMergeService(serverInfo.getServerName())) {
                fusionServer.add(serverInfo);
                fusionIds.add(id);
            } else {
                microServer.add(serverInfo);
            }
        }

        //拿出待合并服务
        //status=4限制，排除还未安装的合并服务
        List<Map<String, Object>> serverAndIncludes = jdbcTemplate.queryForList(String.format("SELECT smmm.*,ms.chinese_name FROM" +
                "(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
                "FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name " +
                "WHERE sm.id in (%s) and sm.status=4 and sm.deleted=0 and sm.enable=1 and mm.deleted=0) AS smmm " +
                "LEFT JOIN ( SELECT server_name, chinese_name FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms " +
                "ON smmm.service_include = ms.server_name " +
                " GROUP BY service_include,chinese_name", "'" + String.join("','", fusionIds) + "'"));
        List<MergeServerVO> rs = new ArrayList<>();
        for (Map<String, Object> serverAndInclude : serverAndIncludes) {
            //fusion server
            MergeServerVO parentFusionServerMachine = new MergeServerVO((String) serverAndInclude.get("server_name") + serverAndInclude.get("smId") + serverAndInclude.get("mmId")
                    , (String) serverAndInclude.get("server_name"), (String) serverAndInclude.get("module_name"), (String) serverAndInclude.get("task_id"), true, new ArrayList<>());
            //micro server
            MergeServerVO childFusionServerMachine = new MergeServerVO((String) serverAndInclude.get("service_include") + serverAndInclude.get("smId") + serverAndInclude.get("mmId")
                    , (String) serverAndInclude.get("service_include"), (String) serverAndInclude.get("chinese_name"), (String) serverAndInclude.get("task_id"), true, null);

            boolean hasParent = false;
            for (MergeServerVO MergeServerVO1 : rs) {
                if (serverAndInclude.get("server_name").equals(MergeServerVO1.getServerName())) {
                    MergeServerVO1.addChildServer(childFusionServerMachine);
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                parentFusionServerMachine.addChildServer(childFusionServerMachine);
                rs.add(parentFusionServerMachine);
            }
        }
        for (ServerInfo serverInfo : microServer) {
            String cName = (String) MicroServerManager.getInstance().queryMicroByServerName(serverInfo.getServerName()).get("chinese_name");
            String taskId = ServerMachineManager.getInstance().getTidById(serverInfo.getId());
            rs.add(new MergeServerVO(serverInfo.getId(), serverInfo.getServerName(), cName, taskId, true, null));
        }
        if (!StringUtils.isEmpty(input)) {
            rs = rs.stream().filter(mergeServerVO ->
                    (mergeServerVO.getServerName() != null && mergeServerVO.getServerName().contains(input))
                            || (mergeServerVO.getChineseName() != null && mergeServerVO.getChineseName().contains(input))).collect(Collectors.toList());
        }
        return rs;
    }


    /**
     * Returns the ids of before-merge entries matching input; empty or null input returns an empty
     * list rather than all entries. Group ids are new UUIDs on each call, so a group's id differs
     * between calls.
     */
    public Object searchServerAndInclude(String input) {
        List<String> searchIds = new ArrayList<>();
        if (!StringUtils.isEmpty(input)) {
            List<MergeServerVO> rs = (ArrayList<MergeServerVO>) getBeforeFusionServerAndInclude(input);
            for (MergeServerVO mergeServerVO : rs) {
                searchIds.add(mergeServerVO.getId());
            }
        }
        return searchIds;
    }


    /**
     * Copies each before-merge service's data script folder into the folder of the first
     * after-merge server, overwriting existing files, but only when checkBeta is true; otherwise
     * the loop only records names. A missing source folder is skipped and not recorded. Any
     * failure, including an empty after-merge list, becomes 19905.
     */
    public void copyScript() {
        try {
            List<MergeServerVO> beforeFusionServers = (List<MergeServerVO>) getBeforeFusionServerAndInclude(null);
            List<MergeServerVO> afterFusionServers = (List<MergeServerVO>) getAfterFusionServerAndInclude();
            // Every before-merge service's scripts go to the first after-merge server's folder,
            // whichever server that is.
            MergeServerVO afterMergeServerVO = afterFusionServers.get(0);
            List<String> finish = new ArrayList<>();
            for (MergeServerVO beforeFusionServer : beforeFusionServers) {
                String serverName = beforeFusionServer.getServerName();
                if (finish.contains(serverName)) {
                    continue;

                }
                // The beta check is repeated inside the loop for each service.
                if (checkBeta()) {
                    File betaUpgradeScriptPath = new File(RuntimeUtil.getMonitorPath(), "cloudversionupgrade/sqlexecute/ecology");
                    //目标文件夹
                    File afterUpgradeScriptPath = new File(betaUpgradeScriptPath.getAbsolutePath(), afterMergeServerVO.getServerName());
                    if (!afterUpgradeScriptPath.exists()) {
                        afterUpgradeScriptPath.mkdirs();
                    }

                    File beforeUpgradeScriptPath = new File(betaUpgradeScriptPath.getAbsolutePath(), serverName + File.separator + "data");
                    logger.info("【合并】【合并安装】拷贝源文件:{},目标文件:{}", beforeUpgradeScriptPath, afterUpgradeScriptPath);
                    if (beforeUpgradeScriptPath.exists()) {
                        cn.hutool.core.io.FileUtil.copy(beforeUpgradeScriptPath, afterUpgradeScriptPath, true);
                    } else {
                        continue;
                    }
                }
                finish.add(serverName);

            }
        } catch (Exception e) {
            logger.error("【合并】【合并安装】拷贝脚本文件错误", e);
            throw new BaseException("19905", "合并异常退出:" + e.getMessage());
        }

    }


}
