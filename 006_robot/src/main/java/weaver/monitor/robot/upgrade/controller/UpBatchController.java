/*
 * Serves as the local entry point of an upgrade robot. It takes one request JSON whose fields are
 * encrypted, decodes them with a configured salt, and routes on the action field to handler,
 * executor or tool classes that work on packages, backups, files, nginx configuration and
 * front-end resources. Common fields go into a params map, and each branch adds its own decoded
 * fields before it calls its worker. Server info sent with a request is stored in the shared
 * UpProcessManager map. Unless the action is in the exclusion list, a request that carries both
 * task and server ids must first pass executor.checkAndBuildUpProcess and have a process with an
 * install path. The handler, executor and process manager are static, so every controller instance
 * shares them.
 */
package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.entity.Status;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.frontend.FrontUpgradeUtil;
import weaver.monitor.robot.upgrade.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.robot.upgrade.frontend.biz.MultiPathService;
import weaver.monitor.robot.upgrade.frontend.util.MultiPathLogUtil;
import weaver.monitor.robot.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.upgrade.microup.UpProcessManager;
import weaver.monitor.robot.upgrade.microup.UpgradeExecutor;
import weaver.monitor.robot.upgrade.microup.UpgradeStateHandler;
import weaver.monitor.robot.upgrade.microup.hook.AutoAddNginxConfig;
import weaver.monitor.robot.upgrade.tools.UpMaintenanceTools;
import weaver.monitor.robot.util.Util;

/**
 * Holds no per-request state apart from the salt, so one instance can serve many calls; the
 * upgrade state lives in the static collaborators below.
 */
public class UpBatchController {
    private static final Logger logger = LogManager.getLogger(UpBatchController.class);
    /**
     * Singleton registry of upgrade processes keyed by server id; doMethod reads from it after the
     * pre-check has built or found the process for a server.
     */
    private static final UpProcessManager upProcessManager = UpProcessManager.getInstance();
    /**
     * Public, static and mutable, so all instances and any other class that reassigns it share one
     * handler; the status, package, unzip, backup, overwrite, MD5 and version branches delegate to
     * it.
     */
    public static UpgradeStateHandler handler = new UpgradeStateHandler();
    /**
     * Shared executor behind the pre-check and the file, space, backup and cleanup branches.
     */
    public static UpgradeExecutor executor = new UpgradeExecutor();
    /**
     * Comma-joined action names that skip the pre-check in doMethod. The test is indexOf on this
     * whole string, so any action that occurs inside it matches: "clearUpTask" is found at index 0
     * and skips the check, while "scanMD5" gives -1 and is checked.
     */
    public static String excludeCheckTask = "clearUpTask,getFileList,addNginxConfig,"+
            "compressAndFillVersionInfo4OneServer,";

    /**
     * Read once per instance from the robot properties and used as the key for every field decode,
     * including the direct AESCoder.decrypt calls in the trigger branch.
     */
    String salt = (String)UtilProperties.getInstance().get("weaver.monitor.robot.salt");

    /**
     * 微服务升级本地调用接口
     *
     * @param jsonObject 请求参数
     * @return 处理结果
     */
    public Map<String,Object> doMethod(JSONObject jsonObject){
        //在此处统一对接口入参进行解密操作
        //一些补充的参数，在后面的代码专属流程中再进行单独填充
        String action = UpHelper.getDecoderStr(jsonObject.get("action"),salt);
        // taskId and serverId drive the pre-check, and serverId is also the key for looking up the
        // UpProcess.
        String taskId = UpHelper.getDecoderStr(jsonObject.get("taskId"),salt);
        String serverId = UpHelper.getDecoderStr(jsonObject.get("serverId"),salt);
        String targetPage = UpHelper.getDecoderStr(jsonObject.get("targetPage"),salt);

        // Progress counters arrive as encrypted strings and are turned into numbers below only
        // when they are present.
        String index = UpHelper.getDecoderStr(jsonObject.get("index"),salt);
        String total = UpHelper.getDecoderStr(jsonObject.get("total"),salt);
        String currentBatch = UpHelper.getDecoderStr(jsonObject.get("currentBatch"),salt);
        String totalBatch = UpHelper.getDecoderStr(jsonObject.get("totalBatch"),salt);
        String percent = UpHelper.getDecoderStr(jsonObject.get("percent"),salt);

        // Optional JSON describing the server being upgraded. It is parsed here for registration
        // and again inside the pre-check if the process lacks server info.
        String upServerInfoJsonStr = UpHelper.getDecoderStr(jsonObject.get("upServerInfo"),salt);

        logger.info("EUpgradeController接收到action请求：" + action + "upServerInfo:" + upServerInfoJsonStr);

        // An empty action stops the request before any parsing or lookup. Status 0 is the failure
        // marker that the pre-check result is also tested against.
        if(UtilString.isEmpty(action)){
            Map<String,Object> result = new HashMap<>();
            result.put("status",0);
            result.put("message","Please set the action parameter");
            return result;
        }
        // Base parameter map for every branch. Branches add keys to it, and restoreBakupFile
        // overwrites targetPage with a second decode of the same field.
        Map<String,Object> params = new HashMap<>();
        params.put("taskId",taskId);
        params.put("serverId",serverId);
        params.put("action",action);
        params.put("targetPage",targetPage);

        // Each counter is added only when not blank. Integer.parseInt on a value such as "3"
        // stores 3, but a value like "3.0" throws NumberFormatException here, outside the try
        // block.
        if(!Util.isBlank(index)){
            params.put("index",Integer.parseInt(index));
        }
        if(!Util.isBlank(total)){
            params.put("total",Integer.parseInt(total));
        }
        // Percent is kept fractional, e.g. "37.5" becomes 37.5.
        if(!Util.isBlank(percent)){
            params.put("percent",Double.parseDouble(percent));
        }
        if(!Util.isBlank(currentBatch)){
            params.put("currentBatch",Integer.parseInt(currentBatch));
        }
        if(!Util.isBlank(totalBatch)){
            params.put("totalBatch",Integer.parseInt(totalBatch));
        }
        // A server info with a non-blank server id is stored in the shared static map under that
        // id, for any action. An info without an id is parsed and then dropped.
        if(!Util.isBlank(upServerInfoJsonStr)){
            JSONObject upServerInfoJson = JSONObject.parseObject(upServerInfoJsonStr);
            UpServerInfo upServerInfo = new UpServerInfo().toUpServerInfo(upServerInfoJson);
            if(!Util.isBlank(upServerInfo.getServerId())){
                UpProcessManager.upServerInfoMap.put(upServerInfo.getServerId(),upServerInfo);
            }
        }
        // From here on, any exception from the pre-check or a branch is caught by the outer
        // handler and returned as a failed result that names the action.
        try{

            //进行各种校验，并基于校验结果升级或获取升级进程
            if(excludeCheckTask.indexOf(action)<0 && !Util.isBlank(taskId) && !Util.isBlank(serverId)){
                // Builds or validates the UpProcess for this server. A status 0 result is returned
                // unchanged, without buildResult, so the caller sees the executor's own message.
                JSONObject resObj = executor.checkAndBuildUpProcess(taskId, serverId, action);
                if(resObj.getIntValue("status")==0){
                    return resObj;
                }else{
                    try {
                       // On success the process is fetched again by serverId. The inner catch
                       // turns any failure here, such as a missing process, into a failed result
                       // asking for the upgrade to be restarted.
                       UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
                       UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                       // The request's server info is attached only when the process has none with
                       // a server id, so info already held by the process takes precedence.
                       if((upServerInfo==null || Util.isBlank(upServerInfo.getServerId())) && upServerInfoJsonStr.length()>0){
                           JSONObject upServerInfoJson = JSONObject.parseObject(upServerInfoJsonStr);
                           upProcess.setUpServerInfo(new UpServerInfo().toUpServerInfo(upServerInfoJson));
                       }
                       // Every checked action needs the install path of the target service, so a
                       // process without one stops here with a failure.
                       if(Util.isBlank(upProcess.getUpServerInfo().getInstallPath())){
                            return UpHelper.failed("robot无法获取待升级升级服务的安装路径！");
                       }
                    }catch (Exception e){
                        e.printStackTrace();
                        return UpHelper.failed("robot无法解析到服务,请重新升级！");
                    }
                }
            }

            logger.info("Action  is " + action);
            logger.info("FSSSSS---00000");

            //校验robot状态-----检查能否进入微服务通信升级状态
            if(Status.CHECK_ROBOT_STATUS.getKey().equalsIgnoreCase(action)){
                // Needs no request parameters; it reports on the robot's own state.
                JSONObject res = handler.checkRobotStatus();
                return UpHelper.buildResult(res);

            //检查目标服务的补丁包是否存在
            }else if(Status.CHECK_PG_EXSIT.getKey().equalsIgnoreCase(action)){
                // The package length and name stay strings; interpreting them is left to
                // checkPgExsit.
                String pgLength = UpHelper.getDecoderStr(jsonObject.get("pgLength"),salt);
                String pgName = UpHelper.getDecoderStr(jsonObject.get("pgName"),salt);
                params.put("pgLength",pgLength);
                params.put("pgName",pgName);
                JSONObject res = handler.checkPgExsit(params);
                return UpHelper.buildResult(res);

            //执行校验md5的过程
            }else if("scanMD5".equalsIgnoreCase(action)){
                // scanPaths is passed through undecoded beyond the salt decode; the handler
                // decides how to split and scan it.
                String scanPaths = UpHelper.getDecoderStr(jsonObject.get("scanPaths"),salt);
                params.put("scanPaths", scanPaths);
                JSONObject res = handler.scanMD5(params);
                return UpHelper.buildResult(res);

            //切换nginx的配置文件
            }else if("changeNginxConfig".equalsIgnoreCase(action)){
                String maintenanceEnable = UpHelper.getDecoderStr(jsonObject.get("maintenanceEnable"),salt);
                String configId = UpHelper.getDecoderStr(jsonObject.get("configId"),salt);
                String configContent = UpHelper.getDecoderStr(jsonObject.get("configContent"),salt);
                params.put("maintenanceEnable", maintenanceEnable);
                params.put("configId", configId);
                params.put("configContent", configContent);
                UpMaintenanceTools upMaintenanceTools = new UpMaintenanceTools();
                return upMaintenanceTools.execute(params);

            //获取待升级目录下的文件列表
            }else if("getFileList".equalsIgnoreCase(action)){
                String fileType = UpHelper.getDecoderStr(jsonObject.get("fileType"),salt);
                String fromDir = UpHelper.getDecoderStr(jsonObject.get("fromDir"),salt);
                String justName = UpHelper.getDecoderStr(jsonObject.get("justName"),salt);
                params.put("fileType",fileType);
                params.put("fromDir",fromDir);
                params.put("justName",justName);
                JSONObject res = executor.getFileList(params);
                return UpHelper.buildResult(res);

            //根据路径获取文件的内容
            }else if("readTxtFileContent".equalsIgnoreCase(action)){
                String txtFilePath = UpHelper.getDecoderStr(jsonObject.get("txtFilePath"),salt);
                params.put("txtFilePath",txtFilePath);
                JSONObject res = executor.readTxtFileContent(params);
                return UpHelper.buildResult(res);

            //获取升级所在系统信息
            }else if("getUpOsInfo".equalsIgnoreCase(action)) {
                // System information needs no params, so the handler is called directly.
                return UpHelper.buildResult(handler.getUpOsInfo());

            //升级前端资源
            }else if("refreshFrontVersion".equalsIgnoreCase(action)){
                // The four values go straight to FrontUpgradeUtil as strings, not through params.
                String installPath = UpHelper.getDecoderStr(jsonObject.get("installPath"),salt);
                String moduleKey = UpHelper.getDecoderStr(jsonObject.get("moduleKey"),salt);
                String fileVersionCount = UpHelper.getDecoderStr(jsonObject.get("fileVersionCount"),salt);
                String historyFileRetentionDay = UpHelper.getDecoderStr(jsonObject.get("historyFileRetentionDay"),salt);
                JSONObject resJson;
                // Failures are caught here rather than by the outer catch, so the failed message
                // includes the install path, e.g. "【/opt/app】…" followed by the exception text.
                try {
                    FrontUpgradeUtil.upgrade(installPath,moduleKey,fileVersionCount,historyFileRetentionDay);
                    resJson = UpHelper.successed("【"+installPath+"】前端资源升级完成");
                }catch (Exception e){
                    e.printStackTrace();
                    resJson = UpHelper.failed("【"+installPath+"】前端资源升级出现异常："+e);
                }
                return UpHelper.buildResult(resJson);

              //删除前端特殊文件
            }else if("deleteFrontSpecialFile".equalsIgnoreCase(action)){
                // Only the install path is used; UpHelper handles the deletion and builds the
                // result.
                String installPath = UpHelper.getDecoderStr(jsonObject.get("installPath"),salt);
                JSONObject resJson = UpHelper.deleteFrontSpecialFile(installPath);
                return UpHelper.buildResult(resJson);

            //添加nginx配置
            }else if("addNginxConfig".equalsIgnoreCase(action)){
                // In the exclusion list and uses only the base params; its result map is returned
                // without buildResult.
                AutoAddNginxConfig autoAddNginxConfig = new AutoAddNginxConfig();
                return autoAddNginxConfig.execute(params);

            //对单个服务进行压缩并补全版本信息
            }else if("compressAndFillVersionInfo4OneServer".equalsIgnoreCase(action)){
                String serviceInclude = UpHelper.getDecoderStr(jsonObject.get("serviceInclude"),salt);
                params.put("serviceInclude", serviceInclude);
                UpE10ServerInfosCheck upE10ServerInfosCheck = new UpE10ServerInfosCheck();
                // The work is done by the static method; the version map it returns is added to a
                // success JSON that is returned without buildResult.
                Map<String,String> versionMap = UpE10ServerInfosCheck.compressAndFillVersionInfo4OneServer(params);
                JSONObject resJson = UpHelper.successed("执行成功");
                resJson.put("versionMap",versionMap);
                return resJson;

            //进行补丁包的解压操作
            }else if(Status.UNZIP_PACKAGE.getKey().equalsIgnoreCase(action)){
                // All unzip options, including the flags, are passed to the handler as decoded
                // strings, so an absent flag reaches it as whatever getDecoderStr returns for a
                // missing field.
                String pgCode = UpHelper.getDecoderStr(jsonObject.get("pgCode"),salt);
                String zipPgSize = UpHelper.getDecoderStr(jsonObject.get("zipPgSize"),salt);
                String zipPgName = UpHelper.getDecoderStr(jsonObject.get("zipPgName"),salt);
                String operationType = UpHelper.getDecoderStr(jsonObject.get("operationType"),salt);
                String needUnzipPublic = UpHelper.getDecoderStr(jsonObject.get("needUnzipPublic"),salt);
                String checkNeedRestartServer = UpHelper.getDecoderStr(jsonObject.get("checkNeedRestartServer"),salt);
                String closeUnzipCountCheck = UpHelper.getDecoderStr(jsonObject.get("closeUnzipCountCheck"),salt);
                String currentOperation = UpHelper.getDecoderStr(jsonObject.get("currentOperation"),salt);
                String useThreadTypeUpgrade = UpHelper.getDecoderStr(jsonObject.get("useThreadTypeUpgrade"),salt);
                params.put("pgCode",pgCode);
                params.put("zipPgSize",zipPgSize);
                params.put("zipPgName",zipPgName);
                params.put("operationType",operationType);
                params.put("needUnzipPublic",needUnzipPublic);
                params.put("checkNeedRestartServer",checkNeedRestartServer);
                params.put("currentOperation",currentOperation);
                params.put("closeUnzipCountCheck",closeUnzipCountCheck);
                params.put("useThreadTypeUpgrade",useThreadTypeUpgrade);
                JSONObject res = handler.unzipPackage(params);
                return UpHelper.buildResult(res);

            //跳过补丁包的校验
            }else if(Status.SKIP_PACKAGE_CHECK.getKey().equalsIgnoreCase(action)){
                // The request key is read with exactly this spelling, and the same spelling is
                // used as the params key, so senders must match it.
                String currrentUpgradeInfo = UpHelper.getDecoderStr(jsonObject.get("currrentUpgradeInfo"),salt);
                String currentUpgradeVersion = UpHelper.getDecoderStr(jsonObject.get("currentUpgradeVersion"),salt);
                params.put("currrentUpgradeInfo",currrentUpgradeInfo);
                params.put("currentUpgradeVersion",currentUpgradeVersion);
                JSONObject res = handler.skipPackageCheck(params);
                return UpHelper.buildResult(res);

            //获取version信息
            }else if("getVersionInfo".equalsIgnoreCase(action)){
                // versionType selects which version information the handler returns.
                String versionType = UpHelper.getDecoderStr(jsonObject.get("versionType"),salt);
                params.put("versionType", versionType);
                JSONObject res = handler.getVersionInfo(params);
                return UpHelper.buildResult(res);

          //备份文件
            }else if(Status.BAK_FILES.getKey().equalsIgnoreCase(action)){
                // The backup directory name and the two operation flags go to the handler together
                // with the base ids.
                String bakupDirName = UpHelper.getDecoderStr(jsonObject.get("bakupDirName"),salt);
                String currentOperation = UpHelper.getDecoderStr(jsonObject.get("currentOperation"),salt);
                String useThreadTypeUpgrade = UpHelper.getDecoderStr(jsonObject.get("useThreadTypeUpgrade"),salt);
                params.put("bakupDirName", bakupDirName);
                params.put("currentOperation", currentOperation);
                params.put("useThreadTypeUpgrade", useThreadTypeUpgrade);
                JSONObject res = handler.bakFiles(params);
                return UpHelper.buildResult(res);

            //覆盖文件
            }else if(Status.OVERWRITE_FILE.getKey().equalsIgnoreCase(action)) {
                // Overwrite reads the most options of any branch; all are decoded strings, and the
                // handler interprets operationType, dbtype and the boolean-like flags.
                String operationType = UpHelper.getDecoderStr(jsonObject.get("operationType"),salt);
                String sqlupgradeDir = UpHelper.getDecoderStr(jsonObject.get("sqlupgradeDir"),salt);
                String refreshFrontVersion = UpHelper.getDecoderStr(jsonObject.get("refreshFrontVersion"),salt);
                String autoDeleteDuplicateJar = UpHelper.getDecoderStr(jsonObject.get("autoDeleteDuplicateJar"),salt);
                String dbtype = UpHelper.getDecoderStr(jsonObject.get("dbtype"),salt);
                String currentOperation = UpHelper.getDecoderStr(jsonObject.get("currentOperation"),salt);
                String useThreadTypeUpgrade = UpHelper.getDecoderStr(jsonObject.get("useThreadTypeUpgrade"),salt);
                params.put("currentOperation", currentOperation);
                params.put("useThreadTypeUpgrade", useThreadTypeUpgrade);
                params.put("operationType", operationType);
                params.put("sqlupgradeDir", sqlupgradeDir);
                params.put("refreshFrontVersion", refreshFrontVersion);
                params.put("autoDeleteDuplicateJar", autoDeleteDuplicateJar);
                params.put("dbtype", dbtype);
                JSONObject res = handler.overwriteFile(params);
                return UpHelper.buildResult(res);

            //清理升级任务
            }else if("clearUpTask".equalsIgnoreCase(action)){
                // In the exclusion list and works from the base params only; the executor's map is
                // returned directly.
                return executor.clearUpTask(params);

            //将文件的移动到另一个文件
            }else if("moveFile".equalsIgnoreCase(action)){
                // Only fromFile and toFile are put into params for the move.
                String fromFile = UpHelper.getDecoderStr(jsonObject.get("fromFile"),salt);
                String toFile = UpHelper.getDecoderStr(jsonObject.get("toFile"),salt);
                String ignoreReplace = UpHelper.getDecoderStr(jsonObject.get("sqlupgradeDir"),salt);
                params.put("fromFile",fromFile);
                params.put("toFile",toFile);
                JSONObject res = executor.moveFile(params);
                return UpHelper.buildResult(res);

            //将目录内的文件移动到另一个目录
            }else if("moveDirectoryToDirectory".equalsIgnoreCase(action)){
                // Directory moves need both source and target directories in params.
                String fromDirectory = UpHelper.getDecoderStr(jsonObject.get("fromDirectory"),salt);
                String toDirectory = UpHelper.getDecoderStr(jsonObject.get("toDirectory"),salt);
                params.put("fromDirectory",fromDirectory);
                params.put("toDirectory",toDirectory);
                JSONObject res = executor.moveDirectoryToDirectory(params);
                return UpHelper.buildResult(res);

            //将文件移动到目录中
            }else if("moveFileToDirectory".equalsIgnoreCase(action)){
                // Moves a single file into a target directory using the two decoded paths.
                String filePath = UpHelper.getDecoderStr(jsonObject.get("filePath"),salt);
                String toDirectory = UpHelper.getDecoderStr(jsonObject.get("toDirectory"),salt);
                params.put("filePath",filePath);
                params.put("toDirectory",toDirectory);
                JSONObject res = executor.moveFileToDirectory(params);
                return UpHelper.buildResult(res);

               //删除文件
            }else if("deleteFile".equalsIgnoreCase(action)){
                // The path to delete is the only branch-specific parameter.
                String deleteFilePath = UpHelper.getDecoderStr(jsonObject.get("deleteFilePath"),salt);
                params.put("deleteFilePath",deleteFilePath);
                JSONObject res = executor.deleteFile(params);
                return UpHelper.buildResult(res);

            }else if("getBakRecordFiles".equalsIgnoreCase(action)){
                // Unlike most branches, only the project name is passed, not the params map.
                String projectName = UpHelper.getDecoderStr(jsonObject.get("projectName"),salt);
                return UpHelper.buildResult(executor.getBakRecordFiles(projectName));

              //清除bakRecord
            }else if("clearBakRecordJarsMain".equalsIgnoreCase(action)){
                // Works from the base params, so the task, server and action fields are its only
                // inputs.
                return UpHelper.buildResult(executor.clearBakRecordJarsMain(params));

            //清理升级临时文件
            }else if("cleanUpgradeTempFiles".equalsIgnoreCase(action)){
                // Both temporary locations are passed together so the executor can clear upload
                // and unzip leftovers in one call.
                String uploadDirPath = UpHelper.getDecoderStr(jsonObject.get("uploadDirPath"),salt);
                String unzipTempPath = UpHelper.getDecoderStr(jsonObject.get("unzipTempPath"),salt);
                params.put("uploadDirPath",uploadDirPath);
                params.put("unzipTempPath",unzipTempPath);
                JSONObject res = executor.cleanUpgradeTempFiles(params);
                return UpHelper.buildResult(res);

                //清理备份文件
            }else if("clearBackupFiles".equalsIgnoreCase(action)){
                // Backups are located from the install path given in the request.
                String installPath = UpHelper.getDecoderStr(jsonObject.get("installPath"),salt);
                params.put("installPath",installPath);
                JSONObject res = executor.clearBackupFiles(params);
                return UpHelper.buildResult(res);

            //获取剩余磁盘空间
            }else if("getFreeDiskSpace".equalsIgnoreCase(action)){
                // The free space is measured for the given path; the executor defines the unit.
                String path = UpHelper.getDecoderStr(jsonObject.get("path"),salt);
                params.put("path",path);
                JSONObject res = executor.getFreeDiskSpace(params);
                return UpHelper.buildResult(res);


            //刷新备份记录
            }else if("refreshBakupRecord".equalsIgnoreCase(action)){
                // Refreshes the backup record using only the base params.
                JSONObject res = executor.refreshBakupRecord(params);
                return UpHelper.buildResult(res);

            //导出版本信息
            }else if("versionExport".equalsIgnoreCase(action)){
                // Exports version information for the given install path.
                String installPath = UpHelper.getDecoderStr(jsonObject.get("installPath"),salt);
                params.put("installPath",installPath);
                JSONObject res = executor.versionExport(params);
                return UpHelper.buildResult(res);

            // 子节点还原备份文件
            }else if("restoreBakupFile".equalsIgnoreCase(action)){
                // targetPage is decoded again and put back under the same key, replacing the copy
                // added with the base params.
                String bakPath = UpHelper.getDecoderStr(jsonObject.get("bakPath"),salt);
                String targetPageStr = UpHelper.getDecoderStr(jsonObject.get("targetPage"),salt);
                String serverInstallPath = UpHelper.getDecoderStr(jsonObject.get("serverInstallPath"),salt);
                String projectName = UpHelper.getDecoderStr(jsonObject.get("projectName"),salt);
                String simpleUUID = UpHelper.getDecoderStr(jsonObject.get("simpleUUID"),salt);
                params.put("bakPath",bakPath);
                params.put("serverInstallPath",serverInstallPath);
                params.put("targetPage",targetPageStr);
                params.put("projectName",projectName);
                params.put("simpleUUID",simpleUUID);
                JSONObject res;
                // Restore failures are logged through LoggerUtil and returned as a failed result
                // here, so they do not reach the outer catch.
                try {
                    res = executor.restoreBakupFile(params);
                }catch (Exception e){
                    LoggerUtil.writeErrorLog(e, "restore：子节点还原服务文件失败");
                    return UpHelper.buildResult(UpHelper.failed("子节点还原服务文件失败，"+e));
                }
                return UpHelper.buildResult(res);


               //获取已占用空间
            }else if("getOccupiedSpace".equalsIgnoreCase(action)){
                // Counterpart of getFreeDiskSpace: reports the space used under the given path.
                String path = UpHelper.getDecoderStr(jsonObject.get("path"),salt);
                params.put("path",path);
                JSONObject res = executor.getOccupiedSpace(params);
                return UpHelper.buildResult(res);


            //清理备份空间
            }else if("cleanupBackupSpace".equalsIgnoreCase(action)){
                // The size limit and required space stay strings; converting and comparing them is
                // left to the executor.
                String bakupPath = UpHelper.getDecoderStr(jsonObject.get("bakupPath"),salt);
                String maxOccupiedSpaceKb  = UpHelper.getDecoderStr(jsonObject.get("maxOccupiedSpaceKb"),salt);
                String totalNeedBackupSpace  = UpHelper.getDecoderStr(jsonObject.get("totalNeedBackupSpace"),salt);
                params.put("bakupPath",bakupPath);
                params.put("maxOccupiedSpaceKb",maxOccupiedSpaceKb);
                params.put("totalNeedBackupSpace",totalNeedBackupSpace);
                JSONObject res = executor.cleanupBackupSpace(params);
                return UpHelper.buildResult(res);

            //将文件全部移动到final目录
            }else if("moveFilesToFinalLocation".equalsIgnoreCase(action)){
                // Moves files from a temporary folder into their final location in one executor
                // call.
                String tempFolderPath = UpHelper.getDecoderStr(jsonObject.get("tempFolderPath"),salt);
                String finalPath = UpHelper.getDecoderStr(jsonObject.get("finalPath"),salt);
                params.put("tempFolderPath",tempFolderPath);
                params.put("finalPath",finalPath);
                JSONObject res = executor.moveFilesToFinalLocation(params);
                return UpHelper.buildResult(res);

            // 同步nginx配置文件
            }else if("syncNginxConfig".equalsIgnoreCase(action)){
                // The nginx config path, its new content and the install path are passed together
                // for the sync.
                String ngConfigPath = UpHelper.getDecoderStr(jsonObject.get("ngConfigPath"),salt);
                String nginxConfigContent = UpHelper.getDecoderStr(jsonObject.get("nginxConfigContent"),salt);
                String installPath = UpHelper.getDecoderStr(jsonObject.get("installPath"),salt);
                params.put("ngConfigPath",ngConfigPath);
                params.put("nginxConfigContent",nginxConfigContent);
                params.put("installPath",installPath);
                JSONObject res = executor.syncNginxConfig(params);
                return UpHelper.buildResult(res);

            // 将指定内容替换，替换前先备份
            }else if("patchTextFileWithBackup".equalsIgnoreCase(action)){
                // replacements and skipIfUnchanged are passed undecoded beyond the salt; the
                // executor parses them and backs up the file before patching.
                String filePath = UpHelper.getDecoderStr(jsonObject.get("filePath"),salt);
                String replacements = UpHelper.getDecoderStr(jsonObject.get("replacements"),salt);
                String skipIfUnchanged = UpHelper.getDecoderStr(jsonObject.get("skipIfUnchanged"),salt);
                params.put("filePath",filePath);
                params.put("replacements",replacements);
                params.put("skipIfUnchanged",skipIfUnchanged);
                JSONObject res = executor.patchTextFileWithBackup(params);
                return UpHelper.buildResult(res);
            }else{
                // --------------------------------------------------- 微服务触发器路由
                if(action.startsWith("triggerTask")){
                    //对参数进行统一解密
                    JSONObject configJson = new JSONObject();
                    // These fields are read raw with getString and decrypted below with
                    // AESCoder.decrypt, not through getDecoderStr.
                    String publicUrlstatic = jsonObject.getString("publicUrlstatic");
                    String enableWx = jsonObject.getString("enableWx");
                    String wxScript = jsonObject.getString("wxScript");
                    String wxScriptOld = jsonObject.getString("wxScriptOld");
                    String title = jsonObject.getString("title");
                    String fileTypes = jsonObject.getString("fileTypes");
                    String baseProjectPath = jsonObject.getString("baseProjectPath");
                    String publicUrlapi = jsonObject.getString("publicUrlapi");
                    String publicUrlfileSource = jsonObject.getString("publicUrlfileSource");
                    String moduleKey = jsonObject.getString("moduleKey");
                    String publicDomainstatic = jsonObject.getString("publicDomainstatic");
                    String publicDomainapi = jsonObject.getString("publicDomainapi");
                    String moduleData = jsonObject.getString("moduleData");
                    String installPath = jsonObject.getString("installPath");
                    String publicDomainfileEcode = jsonObject.getString("publicDomainfileEcode");
                    String publicDomainfileLocale = jsonObject.getString("publicDomainfileLocale");
                    String publicDomainfileSource = jsonObject.getString("publicDomainfileSource");

                    // A field that is absent or blank is left out of configJson entirely. Any
                    // single decrypt failure aborts the whole trigger with a failed result.
                    try {
                        if(StringUtils.isNotBlank(publicUrlstatic)){
                            publicUrlstatic = AESCoder.decrypt(publicUrlstatic, salt);
                            //将参数放入json
                            configJson.put("publicUrlstatic", publicUrlstatic);
                        }
                        if(StringUtils.isNotBlank(enableWx)){
                            enableWx = AESCoder.decrypt(enableWx, salt);
                            //将参数放入json
                            configJson.put("enableWx", enableWx);
                        }
                        if(StringUtils.isNotBlank(title)){
                            title = AESCoder.decrypt(title, salt);
                            //将参数放入json
                            configJson.put("title", title);
                        }
                        if(StringUtils.isNotBlank(fileTypes)){
                            fileTypes = AESCoder.decrypt(fileTypes, salt);
                            //将参数放入json
                            configJson.put("fileTypes", fileTypes);
                        }
                        if(StringUtils.isNotBlank(baseProjectPath)){
                            baseProjectPath = AESCoder.decrypt(baseProjectPath, salt);
                            //将参数放入json
                            configJson.put("baseProjectPath", baseProjectPath);
                        }
                        if(StringUtils.isNotBlank(publicUrlapi)){
                            publicUrlapi = AESCoder.decrypt(publicUrlapi, salt);
                            //将参数放入json
                            configJson.put("publicUrlapi", publicUrlapi);
                        }
                        if(StringUtils.isNotBlank(publicUrlfileSource)){
                            publicUrlfileSource = AESCoder.decrypt(publicUrlfileSource, salt);
                            //将参数放入json
                            configJson.put("publicUrlfileSource", publicUrlfileSource);
                        }
                        if(StringUtils.isNotBlank(wxScript)){
                            wxScript = AESCoder.decrypt(wxScript, salt);
                            //将参数放入json
                            configJson.put("wxScript", wxScript);
                        }
                        if(StringUtils.isNotBlank(wxScriptOld)){
                            wxScriptOld = AESCoder.decrypt(wxScriptOld, salt);
                            //将参数放入json
                            configJson.put("wxScriptOld", wxScriptOld);
                        }
                        if(StringUtils.isNotBlank(moduleKey)){
                            moduleKey = AESCoder.decrypt(moduleKey, salt);
                            //将参数放入json
                            configJson.put("moduleKey", moduleKey);
                        }
                        if(StringUtils.isNotBlank(publicDomainstatic)){
                            publicDomainstatic = AESCoder.decrypt(publicDomainstatic, salt);
                            //将参数放入json
                            configJson.put("publicDomainstatic", publicDomainstatic);
                        }
                        if(StringUtils.isNotBlank(publicDomainapi)){
                            publicDomainapi = AESCoder.decrypt(publicDomainapi, salt);
                            //将参数放入json
                            configJson.put("publicDomainapi", publicDomainapi);
                        }
                        if(StringUtils.isNotBlank(publicDomainfileEcode)){
                            publicDomainfileEcode = AESCoder.decrypt(publicDomainfileEcode, salt);
                            //将参数放入json
                            configJson.put("publicDomainfileEcode", publicDomainfileEcode);
                        }
                        if(StringUtils.isNotBlank(publicDomainfileLocale)){
                            publicDomainfileLocale = AESCoder.decrypt(publicDomainfileLocale, salt);
                            //将参数放入json
                            configJson.put("publicDomainfileLocale", publicDomainfileLocale);
                        }
                        if(StringUtils.isNotBlank(publicDomainfileSource)){
                            publicDomainfileSource = AESCoder.decrypt(publicDomainfileSource, salt);
                            //将参数放入json
                            configJson.put("publicDomainfileSource", publicDomainfileSource);
                        }
                        // These two use isNotEmpty rather than isNotBlank, so a whitespace-only
                        // value such as "  " is still passed to decrypt.
                        if(StringUtils.isNotEmpty(moduleData)){
                            moduleData = AESCoder.decrypt(moduleData, salt);
                            //将参数放入json
                            configJson.put("moduleData", moduleData);
                        }
                        if(StringUtils.isNotEmpty(installPath)){
                            installPath = AESCoder.decrypt(installPath, salt);
                            //将参数放入json
                            configJson.put("installPath", installPath);
                        }

                    }catch (Exception e){
                        logger.error("triggerTask method error ", e);
                        return UpHelper.buildResult(UpHelper.failed("触发器参数解密失败，" + e));
                    }

                    // Logs the decrypted configuration to the multi-path log before the sub-action
                    // is chosen.
                    MultiPathLogUtil.getInstance().info("trigger params "+action+" : "+configJson.toJSONString());

                    // Sub-actions are matched exactly and case-sensitively. An action such as
                    // "triggerTaskFoo" matches none of them, leaves the try block and gets the
                    // not-supported result below.
                    if("triggerTask".equals(action)){
                        //触发模块升级
                        return new MultiPathService().triggerTask(configJson);
                    }else if("triggerTaskByModule".equals(action)){
                        //按模块触发资源升级
                        return new MultiPathService().triggerTaskByModule(configJson);
                        //触发模块回滚
                    }else if("triggerTaskrollBack".equals(action)){
                        return new MultiPathService().rollback(configJson);
                    }else if("triggerTaskState".equals(action)){
                        return new MultiPathService().triggerState(configJson);
                    }else if("triggerTaskStateInit".equals(action)){
                        return new MultiPathService().triggerStateInit(configJson);
                    }else if("triggerTaskLibVersion".equals(action)){
                        // Library version handling goes to ModuleLibVersionBiz instead of
                        // MultiPathService, with the same configJson.
                        return new ModuleLibVersionBiz().handleMainFest(configJson);//触发库版本的获取
                    }
                }
            }
        }catch (Exception e){
            // Catches any exception from the pre-check or a branch that did not handle its own,
            // and returns a failure that names the action and the exception.
            logger.info("Action  is -------------------error---- ----------" + e);
            e.printStackTrace();
            return UpHelper.buildResult(UpHelper.failed("The Action : " + action + " 执行异常，" + e));
        }

        // Reached only when no branch returned, i.e. an unknown action or an unmatched triggerTask
        // sub-action. Status 0 matches the empty-action failure format.
        Map<String,Object> result = new HashMap<>();
        result.put("status",0);
        result.put("message","The Action : " + action + " is not supported");
        return result;

    }


}
