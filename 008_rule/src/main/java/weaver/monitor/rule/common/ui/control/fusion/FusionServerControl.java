/*
 * Routes every POST operation whose name starts with "ms_" to the services behind a server merge
 * ("fusion") workflow, and returns null for any other operation. Before dispatching, each call
 * records a task step from the operation name, caller IP and request body. The finally block marks
 * that step successful only if no exception escaped, then saves it. Operations named
 * "ms_install_*" reuse the highest-priority UI rule's customPost and adjust its input or output.
 * The "ms_unzipPackage.json" branch checksums the uploaded archive, unpacks and decrypts the
 * install package, moves the current ecology directory aside with a timestamp, and extracts the
 * new one in its place.
 */
package weaver.monitor.rule.common.ui.control.fusion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateFormatUtils;

import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.conf.fusion.FusionConfigManager;
import weaver.monitor.rule.common.ui.constant.FusionServerConstant;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.fusion.server.FusionServerService;
import weaver.monitor.rule.common.ui.services.fusion.server.FusionServerTaskService;
import weaver.monitor.rule.common.ui.services.tools.ToolsService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.vo.fusion.DbMappingsWithUrlVO;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Stateless apart from the two service singletons, so a single instance can serve many requests.
 */
public class FusionServerControl extends BaseControl {
    private static Logger logger = Logger.getLogger(FusionServerControl.class);

    /**
     * Both services come from getInstance, so every control shares the same service objects.
     */
    private FusionServerService fusionServerService = FusionServerService.getInstance();
    private FusionServerTaskService fusionServerTaskService = FusionServerTaskService.getInstance();

    /**
     * Returns null both for non-"ms_" operations and for "ms_" operations that match no branch. A
     * result is either an HttpResponse wrapper or a raw object that a service or the UI rule has
     * already built.
     */
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        if (!operation.startsWith("ms_")) return null;

        // The saved step can be null. Branches that need the upgrade or task id check for it and
        // throw error code 80013.
        FusionServerTaskStep fusionServerTask = fusionServerTaskService.saveTaskStep(operation, getRemoteIP(request), requestBody);
        // Read only in the finally block, to decide whether the step is flagged successful.
        boolean hasError = false;
        try {
            if ("ms_createTaskId.json".equals(operation)) {
                // The body value must arrive as an Integer or the cast throws. Null, 0 or any
                // value other than 1 selects the non-new path.
                Integer isNew = (Integer) requestBody.get("isNew");
                return HttpResponse.createInstance(fusionServerTaskService.createTaskId(isNew != null && isNew == 1));
            }
            else if ("ms_getAllServer.json".equals(operation)) {
                String input = (String) requestBody.get("input");
                return HttpResponse.createInstance(fusionServerService.getAllServer(input));
            } else if ("ms_perCheck.json".equals(operation)) {
                return fusionServerService.perCheck(requestBody);
            }else if ("ms_exportVersion.json".equals(operation)) {
                return fusionServerService.exportVersion(requestBody);
            }else if (operation.startsWith("ms_upgrade_updatePackage")) {
                // The property defaults to "0" when absent, so this check passes only when the
                // property is set to exactly "1".
                if(FusionConfigManager.getProp("fusion-enable","0").equals("1")){
                    return HttpResponse.createInstance("成功");
                }else{
                    throw new BaseException("500", "合并包校验失败");
                }
            } else if ("ms_isBeta.json".equals(operation)) {
                return HttpResponse.createInstance(fusionServerService.checkSkipUpgrade());
            } else if ("ms_upgrade_verifyPackage.json".equals(operation)) {
                String packageMd5 = (String) requestBody.get("packageMd5");
                String checkCode = (String) requestBody.get("checkCode");
                return HttpResponse.createInstance(fusionServerService.verifyPackage(request, response, packageMd5, checkCode));
            } else if ("ms_upgrade_serverList.json".equals(operation)) {
                if (fusionServerTask == null) throw new BaseException("80013", "未找到合并任务");
                // The upgrade task id comes from the step recorded above, not from the request
                // body.
                return HttpResponse.createInstance(fusionServerService.serverList(request, response, fusionServerTask.getUpgradeTaskId()));
            } else if ("ms_upgrade_chooseServer.json".equals(operation)) {
                if (fusionServerTask == null) throw new BaseException("80013", "未找到合并任务");
                String selectServerIds = (String) requestBody.get("selectServerIds");
                return HttpResponse.createInstance(fusionServerService.chooseServer(request, response, fusionServerTask.getUpgradeTaskId(), selectServerIds));
            } else if ("ms_upgrade_checkDB.json".equals(operation)) {
                if (fusionServerTask == null) throw new BaseException("80013", "未找到合并任务");
                return HttpResponse.createInstance(fusionServerService.checkDB(request, response, fusionServerTask.getUpgradeTaskId(), null));
            } else if ("ms_upgrade_dbBakVerify.json".equals(operation)) {
                if (fusionServerTask == null) throw new BaseException("80013", "未找到合并任务");
                // String concatenation turns a missing verifyType into the text "null" rather than
                // a null reference.
                String verifyType = requestBody.get("verifyType") + "";
                return HttpResponse.createInstance(fusionServerService.dbBakVerify(request, response, fusionServerTask.getUpgradeTaskId(), verifyType));
            } else if ("ms_confirmStartFusion.json".equals(operation)) {
                return HttpResponse.createInstance(Integer.valueOf(1));
            } else if ("ms_upgrade_autoUpgrade.json".equals(operation)) {  // 自动升级
                return HttpResponse.createInstance((fusionServerService.autoUpgrade(request, response, requestBody)));
            } else if ("ms_getServerAndInclude.json".equals(operation)) {
                String input = (String) requestBody.get("input");
                return HttpResponse.createInstance(fusionServerService.getBeforeFusionServerAndInclude(input));
            } else if ("ms_searchServerAndInclude.json".equals(operation)) {
                String input = (String) requestBody.get("input");
                return HttpResponse.createInstance(fusionServerService.searchServerAndInclude(input));
            } else if ("ms_verifyServerName.json".equals(operation)) {
                if (fusionServerTask == null) throw new BaseException("80013", "未找到合并任务");
                try {
                    // The install task is registered for this task id before the name is verified.
                    // Failures are printed and rethrown so the outer catch still flags the step as
                    // failed.
                    new InstallMicroService().saveFusionInstallTask(fusionServerTask.getTaskId());
                    String serverName = (String) requestBody.get("serverName");
                    return fusionServerService.verifyServerName(request, response, serverName);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            } else if ("ms_saveServerAndInclude.json".equals(operation)) {
                try {
                    List<Map<String, Object>> rq = (List<Map<String, Object>>) requestBody.get("servers");
                    // Serialising to a JSON string and parsing it back converts the untyped list
                    // of maps into MergeServerVO objects.
                    List<MergeServerVO> servers = JSONObject.parseArray(JSON.toJSONString(rq), MergeServerVO.class);
                    return HttpResponse.createInstance(fusionServerService.saveServerAndInclude(request, response, servers));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            } else if ("ms_perFusionCheck.json".equals(operation)) {  // 合并整体前置校验
                return fusionServerService.perFusionCheck();
            } else if (operation.equals("ms_getWsUrl.json")) {
                List<String> rs = new ArrayList<>();
                String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                // Builds two channel names from machine ids. For example, local machine id 3 and
                // task machine id 7 give ["parallel_3", "parallel_7"].
                rs.add("parallel_" + machineIdByIp);
                rs.add("parallel_" + fusionServerService.getMachineId(fusionServerTask.getTaskId()));
                return HttpResponse.createInstance(rs);
            // 安装微服务相关接口
            } else if (operation.startsWith("ms_install_")) {
                if (fusionServerTask == null) throw new BaseException("80013", "未找到合并任务");
                // Every install operation first registers the fusion install task, then works
                // through the UI rule picked by priority.
                new InstallMicroService().saveFusionInstallTask(fusionServerTask.getTaskId());
                UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
                // The install task id is set to the fusion task's own id, and the finally block
                // persists it.
                fusionServerTask.setInstallTaskId(fusionServerTask.getTaskId());
                // Strips the prefix, for example "ms_install_query_db_info.json" becomes
                // "query_db_info.json", which is the operation name the UI rule receives.
                String installOption = operation.replace("ms_install_", "");
                if(installOption.equals("auto_install.json")){
                    // auto_install is handled by the fusion service alone and never reaches the UI
                    // rule.
                    return fusionServerService.autoInstall();
                }else if(installOption.equals("query_db_info.json")){
                    JSONObject jsonObject = (JSONObject) JSON.toJSON(uiRule.customPost(installOption, request, response, requestBody));
                    // Only on a "false" success flag is the returned message text rewritten,
                    // swapping one install wording for the merge wording before it goes back to
                    // the client.
                    if(jsonObject.getString("success").equals("false")){
                        jsonObject.put("data", jsonObject.getString("data").replace("补充安装", "合并安装"));
                    }
                    return jsonObject;
                } else if (installOption.equals("set_db_info.json")) {
                    // The list is rewritten by the service and put back into requestBody, so the
                    // customPost call after this chain receives the modified entries.
                    List<Map<String, Object>> dbInfo = (List<Map<String, Object>>) requestBody.get("dbInfo");
                    dbInfo = fusionServerService.setDbInfo(dbInfo);
                    requestBody.put("dbInfo",dbInfo);
                } else if (installOption.equals("save_db_mapping.json")) {
                } return JSON.toJSON(uiRule.customPost(installOption, request, response, requestBody));
            } else if (operation.equals("ms_getDbMapping.json")) {
                return fusionServerService.getDbMappings();
            } else if (operation.equals("ms_saveDbMapping.json")) {
                // Same JSON round trip as for servers, turning raw maps into DbMappingsWithUrlVO
                // objects.
                List<DbMappingsWithUrlVO> dbMappings = JSON.parseArray(JSONObject.toJSONString(requestBody.get("dbMappings")), DbMappingsWithUrlVO.class);
                return fusionServerService.saveDbMappings(dbMappings);
            } else if (operation.equals("ms_getFusionDbScript.json")) {
                return fusionServerService.getFusionDbScript();
            } else if (operation.equals("ms_startFusion.json")) {
                return fusionServerService.startFusion((String) requestBody.get("targetPage"));
            } else if (operation.equals("ms_fusion.json")) {
                return HttpResponse.createInstance(fusionServerService.fusion((String) requestBody.get("targetPage")));
            } else if(operation.equals("ms_test_sync_db.json")){
                return HttpResponse.createInstance(fusionServerService.fusionDatabase());
            } else if(operation.equals("ms_tools_mv_lib.json")) {
                String ip = (String) requestBody.get("ip");
                String libPath = (String) requestBody.get("libPath");
                String targetPath = (String) requestBody.get("targetPath");
                return HttpResponse.createInstance(ToolsService.getInstance().mvLib(ip, libPath, targetPath));
            } else if (operation.equals("ms_syncTable.json")) {
                return HttpResponse.createInstance(fusionServerService.syncBeforeFusionTableDesc());
            } else if(operation.equals("ms_setBeforeDbs.json")){
                return HttpResponse.createInstance(fusionServerService.setBeforeDbs());
            } else if(operation.equals("ms_setNacosConfig.json")){
                // The whole recorded step is passed, not just its id.
                return HttpResponse.createInstance(fusionServerService.batchProcessingProfiles(fusionServerTask));
            } else if (operation.equals("ms_generateScript.json")){
                fusionServerService.generateScriptFile();
                return HttpResponse.createInstance(true);
            } else if (operation.equals("ms_unzipPackage.json")){
                // Each task has its own package directory, holding the fixed-name archive and,
                // after unzipping, the install package folder.
                String packagePath = FusionServerConstant.getPackageECPathForTask(fusionServerTask.getTaskId());
                MD5Coder md5Coder = new MD5Coder();
                File dest = new File(packagePath, "ecology_fangzhen202306022137.zip");
                // The checksum is taken before unzipping and is the value returned to the caller
                // on success.
                String fileMd5 = md5Coder.getMD5ofStr(MD5Coder.fileMD5(dest));
                ZipUtils.unzip(dest, packagePath);
                new EncryUtil();
                // The decrypted output is written as ecology.zip inside the install package
                // folder.
                String targetFilePath = FusionServerConstant.getPackageInstallPackageForTask(fusionServerTask.getTaskId()) + File.separator + "ecology.zip";
                // listFiles returns null if the folder is missing, which leads to the "package not
                // found" error below.
                File[] installFiles = new File(FusionServerConstant.getPackageInstallPackageForTask(fusionServerTask.getTaskId())).listFiles();
                String installPackage = null;
                if (installFiles != null) {
                    // Takes the first entry not named ecology.zip as the encrypted package. An
                    // empty folder, or one holding only ecology.zip, leaves installPackage null.
                    for (File installFile : installFiles) {
                        if (!installFile.getName().equals("ecology.zip")) {
                            installPackage = installFile.getAbsolutePath();
                            break;
                        }
                    }
                }
                if (installPackage == null) throw new BaseException("500", "未找到安装包");
                // Success needs both a true result and the decrypted file actually on disk.
                // Otherwise the "decryption failed" error at the end is thrown.
                boolean decrypted = EncryUtil.decryptPackage(installPackage, targetFilePath);
                File targetFile = new File(targetFilePath);
                if(decrypted && targetFile.exists()){
                    // ecology备份处理
                    try {
                        // The backup name is "ecology" followed by a 14-digit yyyyMMddHHmmss
                        // timestamp.
                        String newPath = "ecology"+DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
                        String targetPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + newPath;
                        // Moves the live ecology directory into the monitor root under the backup
                        // name, so the unzip below does not mix old and new files.
                        Files.move(Paths.get(InstallConstant.ECOLOGY_PATH),Paths.get(targetPath),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        LogUtil.writeErrorLog("移动ecology失败，原因：", e);
                        // A failed move is tolerated only when the ecology path no longer exists.
                        // If it is still there, the error is rethrown and nothing is extracted.
                        if (Files.exists(Paths.get(InstallConstant.ECOLOGY_PATH))) throw e;
                    }
                    // Extracting into the monitor root recreates the ecology directory from the
                    // decrypted archive.
                    ZipUtils.unzip(targetFile, AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator);
                    return HttpResponse.createInstance(fileMd5);
                }
                throw new BaseException("500", "安装包解密失败");
            }
            // An unmatched "ms_" operation still counts as successful for the recorded step.
            return null;
        } catch (Exception e) {
            // Flags the failure and rethrows unchanged, so callers see the original exception
            // while the step is saved without a success mark.
            hasError = true;
            throw e;
        } finally {
            // Runs on every path once a step exists: success is set to 1 only when nothing was
            // thrown, and the step is saved either way.
            if (fusionServerTask != null) {
                if (!hasError) fusionServerTask.setSuccess(1);
                fusionServerTaskService.saveFusionTask(fusionServerTask);
            }
        }
    }
}
