/*
 * Routes POST operations for license handling in the operations console by comparing the operation
 * name against fixed strings, with the first matching branch returning. Branches cover listing
 * machines and services, generating and uploading license codes and files, paging and searching
 * module license data, reloading, confirming and rolling back licenses on the security service,
 * and the special-identifier (zxbs) initialisation flow. Most branches delegate to LicenseService
 * or LicenseUtil, wrapping success in HttpResponse.createInstance and errors in failed(...). The
 * three reload branches share one way of choosing a security service instance from
 * ServerInfoManager, and two of them push license data from a background thread after the reload
 * call returns.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.weaver.common.lndevops.util.LN;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.license.LicneseDataHandlerUtil;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.VersionUtil;

public class LicenseServiceControl extends BaseControl {

    /**
     * One LicenseService per control object, used by most branches; several zxbs and reload
     * branches build a fresh LicenseService or call its static methods instead.
     */
    LicenseService service = new LicenseService();
    private static Logger logger = Logger.getLogger(LicenseServiceControl.class);
    /**
     * Resolved once from the Spring context when the class is initialised, not per request.
     */
    private static LN ln = SpringContextUtil.getBean(LN.class);

    /**
     * Each branch reads its inputs from the parsed JSON body or the raw request and returns a
     * response object. Matching uses equals in some branches and equalsIgnoreCase in others, so
     * only the latter accept names that differ in letter case.
     */
    @Override
    public Object doPost(String opeation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> body) {
        if ("acquireMachineServiceMsg.json".equals(opeation)) {
            // A null or empty list is still passed to failed, so the caller gets the same list
            // back as failure data.
            List<Object> serviceMsg = service.getAllServerIpAndServicesName();
            if (null != serviceMsg && serviceMsg.size() > 0) {
                return HttpResponse.createInstance(serviceMsg);
            } else {
                return super.failed(serviceMsg);
            }
        }
        if ("licenseCodeForSecurity.json".equals(opeation)) {
            // The generated code is returned as is, with no empty check; compare
            // getLicenseCode.json below, which checks it.
            return HttpResponse.createInstance(LicenseUtil.makeLicensecode());
        }
        if ("insertIntoSecurityDB.json".equals(opeation)) {
            return HttpResponse.createInstance(LicneseDataHandlerUtil.insertIntoSecurityDB());
        }
        if ("licenseStarted.json".equals(opeation)) {
            try {
                String filePath = InstallConstant.ECOLOGY_VER;// 获取ecology版本
                // The version is the first line of the file at ECOLOGY_VER. An empty file makes
                // get(0) throw, and the catch below turns that into a failed response carrying the
                // exception message.
                String version = FileUtil.getLineContend(new File(filePath), "utf-8").get(0);
                String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();// 获取安装机器ip
                String url = "http://" + ip + ":9081";
                LicenseUtil license = new LicenseUtil();
                license.endingLicense(version, url);// 发起授权成功消息请求

                // Runs only after endingLicense returns without throwing, so a failed license call
                // never triggers the push.
                OutputMessageService.submitLicneseEndPush();
                return HttpResponse.createInstance(url);

            } catch (Exception e) {
                e.printStackTrace();
                return super.failed(e.getMessage());
            }
        }
        if ("getModulelLicenseMsg.json".equalsIgnoreCase(opeation)) {
            // Checks that the security service is available: only status "1" lets the query run;
            // any other status returns the object's data field as the failure message.
            JSONObject object = service.checkLicenseInfo(); //安全服务是否可用校验
            String status = object.getString("status");
            if (!"1".equals(status)) return super.failed(object.getString("data"));
            String currentPageStr = (String) body.get("currentPage");
            String pageSizeStr = (String) body.get("pageSize");
            String type = (String) body.get("type");
            // Paging values are passed on as strings; parsing and defaults are left to
            // LicenseService.
            return service.getModulelLicenseMsg(currentPageStr, pageSizeStr, type);
        }
        if ("fuzzySearchLicenseModuleForFB.json".equalsIgnoreCase(opeation)) {
            String currentPageStr = (String) body.get("currentPage");
            String pageSizeStr = (String) body.get("pageSize");
            // Both fuzzy searches read searchValue, but this one passes it as a module flag and
            // the next passes it as a module name.
            String moduleFlag = (String) body.get("searchValue");
            return service.fuzzySearchLicenseModuleForFB(currentPageStr, pageSizeStr, moduleFlag);
        }
        if ("fuzzySearchLicenseModuleForNormal.json".equalsIgnoreCase(opeation)) {
            String currentPageStr = (String) body.get("currentPage");
            String pageSizeStr = (String) body.get("pageSize");
            String moduleName = (String) body.get("searchValue");
            return service.fuzzySearchLicenseModuleForNormal(currentPageStr, pageSizeStr, moduleName);
        }
        //云商店按名称模糊匹配接口
        if ("cloudStoreLicenseFuzzy.json".equals(opeation)) {
            String name = (String) body.get("name");
            // A null or zero-length name fails with a prompt to enter a name; a single space is
            // long enough to be searched.
            if (null != name && name.length() >= 1) {
                Object obj = service.cloudStoreLicenseFuzzy(name);
                return HttpResponse.createInstance(obj);
            } else {
                return super.failed("请输入查询名称");
            }
        }

        if ("getLicenseInfoMsg.json".equalsIgnoreCase(opeation)) {
            JSONObject object = service.checkLicenseInfo(); //安全服务是否可用校验
            String status = object.getString("status");
            if (!"1".equals(status)) return super.failed(object.getString("data"));
            JSONObject msgObj = service.getLicenseInfoMsg();
            //若没获取到授权信息，则认为安全服务未正常
            if (null == msgObj) {
                String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                return super.failed("获取授权信息失败,请检查" + real_security_name + "务接口是否正常");
            }
            if (null != msgObj.get("errorMsg")) {

                // In container deployments the service's own errorMsg is returned; otherwise a
                // generic message naming the resolved service replaces it.
                if (ContainerUtil.isContainerDeploy()) {
                    return super.failed(msgObj.get("errorMsg"));
                } else {
                    String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                    return super.failed("获取授权信息失败,请检查安全服务" + real_security_name + "接口是否正常");
                }


            }
            return HttpResponse.createInstance(msgObj);
        }
        if ("getLicenseCode.json".equals(opeation)) {
            logger.info("----获取licenseCode--------------");
            // Called before the code is generated; its return value is not used here.
            LicenseUtil.getDbid();
            String licenseCode = LicenseUtil.makeLicensecode();
            Map<String, String> licenseCodeMap = new HashMap<>();
            // A null or empty code still returns a map, with licenseCode set to "", inside failed,
            // so the caller always finds the key.
            if (null != licenseCode && !"".equals(licenseCode) && licenseCode.length() > 0) {
                licenseCodeMap.put("licenseCode", licenseCode);
                return HttpResponse.createInstance(licenseCodeMap);
            } else {
                licenseCodeMap.put("licenseCode", "");
                return super.failed(licenseCodeMap);
            }
        }

        if ("uploadLicense.json".equals(opeation)) {
            logger.info("---上传license到运维平台目录下保存---uploadLicense----");
            String result = service.uploadLicense(request);
            // Success is only the exact string "Success"; any other string from uploadLicense
            // becomes the failure message.
            if ("Success".equals(result)) {
                return HttpResponse.createInstance(result);
            } else {
                return super.failed(result);
            }
        }

        if ("uploadToLicenseServerPath.json".equals(opeation)) {
            logger.info("---上传license到运维平台目录下保存---uploadLicense----");
            String result = service.uploadLicense(request);
            if ("Success".equals(result)) {
                logger.info("上传lincese到柳炉服务下时，提前保存上一次的");
                // The previous license file is backed up before the new one is pushed; a failed
                // backup is only skipped in the log and does not stop the upload.
                if (LicenseUtil.bakupLicenseFile()) {
                    logger.info("备份上一次的license成功");
                }

                logger.info("---上传license到License服务下保存---uploadLicenseToLicense----");
                LicenseUtil util = new LicenseUtil();
                // The boolean from the push to the license service is returned as the response
                // data in both outcomes.
                boolean flag = util.uploadLicense();
                if (flag) {
                    return HttpResponse.createInstance(flag);
                } else {
                    return super.failed(flag);
                }
            } else {
                return super.failed(result);
            }
        }

        if ("getLicenseCodeByService.json".equals(opeation)) {
            JSONObject object = service.checkLicenseInfo(); //安全服务是否可用校验
            String status = object.getString("status");
            if (!"1".equals(status)) return super.failed(object.getString("data"));
            logger.info("----LicenseServiceControl---getLicenseCode");
            String licenseCode = service.getLicenseCodeByService();
            // Three cases: a non-empty code other than "1" succeeds; exactly "1" means the
            // security service could not be found by name; null or empty is a generic failure.
            if (null != licenseCode && !"".equals(licenseCode) && licenseCode.length() > 0 && !"1".equals(licenseCode)) {
                return HttpResponse.createInstance(licenseCode);
            } else if (null != licenseCode && !"".equals(licenseCode) && licenseCode.length() > 0 && "1".equals(licenseCode)) {
                return super.failed("根据服务名获取不到安全服务weaver-security-framework-service信息");
            } else {
                return super.failed("LicenseCode获取失败");
            }
        }
        if ("reloadLicense.json".equals(opeation)) {//重新获取license刷新信息调用安全的重新加载license接口
            ServerInfo serverInfo = null;
            try {
                // Picks the first instance with status 6, else the first in the list; for statuses
                // [3, 6, 6] the second entry is used. A lookup exception is printed and leaves
                // serverInfo null, which the check below reports as failure.
                List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service"));
                if (null != securityInfoList && securityInfoList.size() > 0) {
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                    //若没有正常状态的安全，则默认取第一个
                    if (null == serverInfo) {
                        serverInfo = securityInfoList.get(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (serverInfo == null) {
                return LicenseUtil.failed("reloadLicenseConfirm失败");
            }
            String port = serverInfo.getServerport();
            String ip = serverInfo.getMachineInfo().getIp();
            logger.info("----LicenseServiceControl---reloadLicense");
            LicenseUtil licenseUtil = new LicenseUtil();
            // The result of reloadLicense is returned directly, with no wrapping.
            return licenseUtil.reloadLicense(ip, port);
        }
        //判断是否启用专项标识，或展示专项标识页面；不需要入参，需要展示时返回1
        if ("handlerZxbs.json".equals(opeation)) {
            // Returns data "1" when a special identifier exists, which the page uses to decide
            // whether to show the theme-initialisation prompt.
            if (LicenseService.checkZxbsExist())
                return LicenseUtil.successed("是否初始化专项皮肤主题数据", "1");
            else
                return LicenseUtil.failed("无需处理专项标识");
        }
        //暂无处理
        if ("initHandlerZxbsStart.json".equals(opeation)) {
        }
        //表示是否需要初始化专项标识模块选择，不需要入参，返回可选模块列表或"false"
        if ("initZxbsChoose.json".equals(opeation)) {
            // In fast special installs, initialisation runs at once and "false" is returned, so no
            // module-choice dialog is shown whatever the init result.
            if (LicenseService.zxFastInstallFlag()) {
                SystemMigrationLogger.info("快速专项安装的情况，直接进行专项标识初始化动作，不做弹出框选择");

                String zxFastInitRes = LicenseService.zxFastInstallInitStart();
                SystemMigrationLogger.info("zxFastInitRes:" + zxFastInitRes);
                return HttpResponse.createInstance("false");
            }

            DashBoardService dashBoardService = new DashBoardService();
            String versionEcNow = dashBoardService.getVersion();
            SystemMigrationLogger.info("initZxbsChoose--->versionEcNow:" + versionEcNow) ;

            // 仅高于10.0.2409.29的版本开放该功能
            if (null == versionEcNow || versionEcNow.length() <= 1 || VersionUtil.compareVersion(versionEcNow, "10.0.2409.29") <= 0) {
                return HttpResponse.createInstance("false");
            }

            // A static flag in LicenseUtil; while it is false, no module list is offered.
            if (!LicenseUtil.submitFlag) {
                return HttpResponse.createInstance("false");
            }
            // Container and regular deployments read their module lists from different methods; a
            // null or empty list gives "false" in both.
            if (ContainerUtil.isContainerDeploy()) {
                JSONArray array = new LicenseService().getZxbsArrayDocker();
                if (null != array && array.size() > 0) {
                    return HttpResponse.createInstance(array);
                }
                return HttpResponse.createInstance("false");
            } else {
                JSONArray array = new LicenseService().getZxbsArray();
                if (null != array && array.size() > 0) {
                    return HttpResponse.createInstance(array);
                } else {
                    return HttpResponse.createInstance("false");
                }
            }
        }
        //专项构建初始化精确到模块，入参smId
        if ("startInitZxbsModule.json".equals(opeation)) {
            String smId = (String) body.get("smId");
            // A missing or empty smId returns the error text inside createInstance rather than
            // failed, so it arrives as a success-shaped response.
            if (null != smId && smId.length() >= 1) {
                if (ContainerUtil.isContainerDeploy()) {
                    return HttpResponse.createInstance(new LicenseService().startInitZxbsModuleDocker(smId));
                } else {
                    return HttpResponse.createInstance(new LicenseService().startInitZxbsModule(smId));
                }
            } else {
                return HttpResponse.createInstance("初始化专项标识失败，未入参正确的专项标识信息");
            }
        }
        //重新加载license
        if ("reloadLicenseChange.json".equals(opeation)) {//重新获取license刷新信息调用安全的重新加载license接口
            // Container deployments delegate the whole reload to uploadLicenseDocker and skip the
            // instance lookup, the timing and the background push.
            if (ContainerUtil.isContainerDeploy()) {
                return LicenseUtil.uploadLicenseDocker();
            }
            ServerInfo serverInfo = null;
            try {
                List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service"));
                if (null != securityInfoList && securityInfoList.size() > 0) {
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                    //若没有正常状态的安全，则默认取第一个
                    if (null == serverInfo) {
                        serverInfo = securityInfoList.get(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (serverInfo == null) {
                return LicenseUtil.failed("reloadLicenseConfirm失败");
            }
            // Uses the same instance selection as reloadLicense.json: status 6 first, otherwise
            // the first entry.
            String port = serverInfo.getServerport();
            String ip = serverInfo.getMachineInfo().getIp();
            //  记录提交license调用安全服务/sapi/bs/license/reloadLicense接口开始时间
            long startTime = System.currentTimeMillis();
            Object obj = LicenseUtil.reloadLicenseChange(ip, port);
            //  记录提交license调用安全服务/sapi/bs/license/reloadLicense接口结束时间
            long endTime = System.currentTimeMillis();
            //  记录提交license调用安全服务/sapi/bs/license/reloadLicense接口耗时
            int spendTime = (int) ((endTime - startTime) / 1000);
            //  打印日志
            ToolUpgradeLogger.info("提交Licnese调用安全服务/sapi/bs/license/reloadLicense接口响应：" + spendTime + "秒");
            logger.info("提交Licnese调用安全服务/sapi/bs/license/reloadLicense接口响应：" + spendTime + "秒");

            //异步线程获取授权信息并推送
            try {
                // The thread first fetches license info and then pushes it, so the push works from
                // fresh data. The response does not wait for either step, and an error starting
                // the thread is only printed.
                Thread thread = new Thread(() -> {
                    new LicenseService().getLicenseInfoMsg();
                    ToolUpgradeLogger.info("处理安全服务推送数据，刷新安全服务接口开始:");
                    OutputMessageService.submitLicneseEndPush();
                    ToolUpgradeLogger.info("安全服务推送数据，刷新安全服务接口完成");
                });
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //  结束时间
            long endTime2 = System.currentTimeMillis();
            //  最终时间
            int spendTime2 = (int) ((endTime2 - startTime) / 1000);
            //  打印日志
            ToolUpgradeLogger.info("异步线程处理+提交licnese：" + spendTime2);


            // The result of reloadLicenseChange is returned whatever the background thread later
            // does.
            return obj;
        }
        if ("reloadLicenseConfirm.json".equals(opeation)) {//重新获取license刷新信息调用安全的重新加载license接口
            if (ContainerUtil.isContainerDeploy()) {
                // Both outcomes return successed with data "0"; only the message text shows
                // whether the container confirmation worked.
                boolean flag = LicenseUtil.reloadLicenseConfirmDocker();
                if (flag) {
                    return LicenseUtil.successed("容器环境reloadLicenseConfirm成功", "0");
                } else {
                    return LicenseUtil.successed("容器环境reloadLicenseConfirm失败", "0");
                }
            }


            ServerInfo serverInfo = null;
            try {
                List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service"));
                if (null != securityInfoList && securityInfoList.size() > 0) {
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                    //若没有正常状态的安全，则默认取第一个
                    if (null == serverInfo) {
                        serverInfo = securityInfoList.get(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (serverInfo == null) {
                return LicenseUtil.failed("reloadLicenseConfirm失败");
            }
            String port = serverInfo.getServerport();
            String ip = serverInfo.getMachineInfo().getIp();
            logger.info("----LicenseServiceControl---reloadLicenseConfirm");
            // On success, license info is fetched synchronously before the reply, and only the
            // push runs in the background thread.
            if (LicenseUtil.reloadLicenseConfirm(ip, port)) {
                new LicenseService().getLicenseInfoMsg();
                //处理安全服务推送数据，刷新安全服务接口
                Thread thread = new Thread(() -> {
                    ToolUpgradeLogger.info("处理安全服务推送数据，刷新安全服务接口开始:");
                    OutputMessageService.submitLicneseEndPush();
                    ToolUpgradeLogger.info("安全服务推送数据，刷新安全服务接口完成");
                });
                thread.start();
                return LicenseUtil.successed("reloadLicenseConfirm成功", "0");
            } else {
                return LicenseUtil.failed("reloadLicenseConfirm失败");
            }
        }

        if ("cancleReloadLicense".equals(opeation)) {//回滚license
            // Values are read from the first row returned for the resolved service name;
            // concatenating with "" turns a missing value into the text "null".
            List<Map<String, Object>> licenseInfo = MicroServerManager.getInstance().queryByServerName(LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service"));
            String port = licenseInfo.get(0).get("server_port") + "";
            String ip = licenseInfo.get(0).get("ip") + "";
            logger.info("---开始回滚操作cancleReloadLicense");
            // The rollback result alone picks the success or failure message from BaseControl.
            if (LicenseUtil.cancleReloadLicense()) {
                return this.successed("回滚成功");
            } else {
                return this.failed("回滚失败");
            }
        }

        // Reached when no branch returned, including unknown operation names.
        return null;
    }
}
