package weaver.monitor.rule.common.ui.services;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.doc.EmonitorDocService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

public class InstallAloneService extends InstallBaseService {
    public void saveInstalledInfo(String taskId) {
        try {
            // 生成E10常用信息.txt
            // E10地址
            String webUrl = getE10Addr();
            // This is the template file. It is copied to target first and only the copy is
            // changed, so the template stays as it is.
            String infoPath = InstallConstant.PACKAGE_PATH + "config" + File.separator + "installInfo.txt";
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("e10_url", webUrl);
            propMap.put("e10_user", getSysadminUser());
            propMap.put("e10_password", getSysadminPassword());
            propMap.put("tenant_url", webUrl+"/tenant/login");
            propMap.put("tenant_user", getTenantUser());
            propMap.put("tenant_password", getTenantPassword());
            String dbType = InstallConfigUtil.getConfig(taskId, "dbType");
            propMap.put("db_type", dbType);
            String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
            // 内置数据库
            if ("inner".equals(dbMode)) {
                String mysqlIp = getMysqlIp(taskId);
                propMap.put("db_ip", mysqlIp);
                // A built-in database on Windows uses PortConstant.MYSQL_PORT; other systems use
                // 3308.
                if (isWindows()) {
                    propMap.put("db_port", PortConstant.MYSQL_PORT);
                    propMap.put("db_user", "root");
                    propMap.put("db_password", "<INNER_DB_ROOT_PASSWORD_WINDOWS>");
                }else{
                    propMap.put("db_port", "3308");
                    propMap.put("db_user", "root");
                    propMap.put("db_password", "<INNER_DB_ROOT_PASSWORD>");
                }
                propMap.put("ecology_db_name", "ecology10");
                propMap.put("ecology_db_user", "ecology10");
                propMap.put("ecology_db_password", DBUtil.getPassWordByDB("ecology", taskId));
                propMap.put("eteams_db_name", "eteams");
                propMap.put("eteams_db_user", "eteams");
                propMap.put("eteams_db_password", DBUtil.getPassWordByDB("eteams", taskId));
                // The IM database keys are written only when the task includes IM.
                if (ServiceUtil.haveIm(taskId)) {
                    propMap.put("db_im_db_name", "db_im");
                    propMap.put("db_im_db_user", "imapp");
                    propMap.put("db_im_db_password", DBUtil.getPassWordByDB("db_im", taskId));
                }
            }else{
                propMap.put("db_ip", InstallConfigUtil.getConfig(taskId,"dbIp"));
                propMap.put("db_port", InstallConfigUtil.getConfig(taskId,"dbPort"));

                List<ServerInstallDbInfo> byTid = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
                for (ServerInstallDbInfo serverInstallDbInfo : byTid) {
                    // One key set per record, e.g. dbName "ecology" gives ecology_db_name,
                    // ecology_db_user and ecology_db_password. Records with the same dbName
                    // overwrite one another.
                    propMap.put(serverInstallDbInfo.getDbName()+"_db_name", serverInstallDbInfo.getNewDbName());
                    propMap.put(serverInstallDbInfo.getDbName()+"_db_user", serverInstallDbInfo.getDbUser());
                    propMap.put(serverInstallDbInfo.getDbName()+"_db_password", serverInstallDbInfo.getDbPassword());
                }
            }

            String installPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
            installPath = installPath + "/E10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            // On Windows every "/" becomes "\"; on other systems the separator is "/" and this
            // changes nothing.
            installPath = installPath.replace("/", File.separator);
            // "\\\\" in Java source is two backslashes, so this collapses doubled separators, e.g.
            // "D:\" + "\E10\..." becomes "D:\E10\..." instead of "D:\\E10\...".
            installPath = installPath.replace("\\\\", "\\");
            propMap.put("config_path", installPath);

            String target = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app/preDownload/E10常用信息.txt";
            boolean b = FileUtil.copyFileUsingFileChannels(infoPath, target);
            if (!b) {
                writeLog("复制infoPath=" + infoPath + "失败，target=" + target);
                // If the copy fails, no properties are written and the target file is not created.
                return;
            }
            // 复制完成后本地修改
            PropUtil.putSafeObjectProperties(target, propMap);
        } catch (Exception e) {
            // Errors are only logged, and the caller is not told of them.
            writeErrorLog("保存installInfo异常，原因：", e);
        }
    }

    public Boolean saveInstalledDoc(){
        try {
            new EmonitorDocService().generate();
        } catch (Exception e) {
            writeErrorLog("保存saveInstalledDoc异常，原因：", e);
            // Any exception while generating the documents is reported as false.
            return false;
        }
        return true;
    }
    /**
     * 注册默认用户
     */
    public boolean registerUser(String taskId) {
        writeLog("开始注册默认用户");

        boolean container = isContainer(taskId);
        if (container) {
            writeLog("容器化安装无需注册");
            return true;
        }

        // 检查是否执行过安装
        String config = InstallConfigUtil.getConfig(taskId, "autoInstall");
        // A blank value or "4" means no install ran, and this counts as success so the caller
        // carries on.
        if (StringUtils.isBlank(config) || "4".equals(config)) {
            writeLog("没有查到auto_install，没有安装任务，无需注册默认用户");
            return true;
        }

        // 注册接口请求地址
        String webUrl = ServiceUtil.getInnerE10Addr(taskId);
        String registerUrl = webUrl + "/papi/passport/init/systemAdminInit";
        String startserver = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "startserver");
        // Registration is skipped only when the setting is exactly "0" (any case); a missing
        // setting still registers.
        if (startserver != null && startserver.equalsIgnoreCase("0")) {
            writeLog("不需要请求注册接口"+registerUrl);
            return true;
        }
        writeLog("开始请求注册接口："+registerUrl);
        // 最多循环请求10次
        String register = "";
        // Up to 10 attempts with a 10-minute timeout each and a 60-second pause after each
        // unsuccessful one, so the worst case is about 10 × (10 + 1) = 110 minutes.
        for (int i = 1; i < 11; i++) {
            try {
                writeLog("开始第" + i + "次请求...");
                String s = HttpUtil.get(registerUrl, 10 * 60 * 1000);
                writeLog("请求结果：" + s);
                if (StringUtils.isBlank(s)) {
                    register = "5";
                }else{
                    JSONObject jsonObject = JSON.parseObject(s);
                    // If the response has no "code" field, unboxing fails here and the catch below
                    // records "5".
                    Integer code = (Integer) jsonObject.get("code");
                    if (code == 200) {
                        register = "1";
                        break;
                    } else {
                        register = "5";
                        // An existing sysadmin ends the retries at once but is still stored as
                        // failure "5".
                        if(s.contains("sysadmin is already exists")){
                            writeLog("sysadmin接口返回： sysadmin is already exists，初始化失败");
                            register = "5";
                            break;
                        }
                    }
                }
                writeLog("开始第" + i + "次请求结束，停顿60秒");
                // The pause sits inside the try, so an exception skips it and the next attempt
                // starts at once.
                Thread.sleep(60 * 1000L);
            } catch (Exception e) {
                writeErrorLog("registerUser 请求异常：", e);
                register = "5";
            }
        }
        // Only "1" (a 200 response) or "5" is ever written, and it is written even after all 10
        // attempts fail.
        InstallConfigUtil.updateConfig(taskId, "systemAdminInit", register); // 1初始化成功， 5初始化失败
        if("1".equals(register)){
            return true;
        }else{
            return false;
        }
    }

    public JsonResponse startServerWin(String taskId){
        boolean container = isContainer(taskId);
        if (container) {
            writeLog("容器化安装，跳过启动服务");

            // The container path sets the same status as the normal path below, but starts
            // nothing.
            MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", taskId);
            return null;
        }
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", taskId);
        InstallAloneService installAloneService = new InstallAloneService();

        long startE10 = System.currentTimeMillis();
        // E10 starts alone first; the other services start only after it reports success.
        JsonResponse startE10Result = installAloneService.startE10Server(taskId,"E10");
        writeLog("startE10Result:" + startE10Result.getData());
        String msg = "";
        if (startE10Result.getData().equals(false)) {
            msg = "E10服务启动失败";
            String startErrorMsg = getStartErrorMsg();
            if (StringUtils.isNotBlank(startErrorMsg)) {
                msg = startErrorMsg;
            }
            ProgressUtils.sendProgressMessage("installLoadingProgress", msg, true);
            ProgressUtils.stopProgress();
            return failed("启动失败");
        }
        // Whole minutes, truncated, e.g. 119 seconds gives 1.
        long end = (System.currentTimeMillis() - startE10) / 60000;
        Set<String> serviceSet = new HashSet<>();
        for (Map<String, Object> map : serverMachineList) {
            String serverName = (String) map.get("server_name");
            // 排除E10和IM
            if (!"E10".equals(serverName) && !"weaver-im".equals(serverName) && !"weaver-im-leveldb".equals(serverName)) {
                serviceSet.add(serverName);
            }
        }
        if (ObjectUtils.isEmpty(serviceSet)) {
            msg = "E10已启动完成，耗时：" + end + "分钟";
            writeLog(msg);
            ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);
            // "1" is written only when every service has started; on success the method returns
            // null, and failures return a failed response.
            InstallConfigUtil.updateConfig(taskId, "serverStartAll", "1");
            return null;
        }
        msg = "E10已启动完成，耗时：" + end + "分钟，开始启动其他服务（"+String.join(",", serviceSet)+"）......";
        writeLog(msg);
        ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);

        // 开始启动其他服务
        long otherStart = System.currentTimeMillis();
        // Shared by all start threads; any one failure sets it to false and nothing sets it back
        // to true.
        AtomicBoolean ohterStart = new AtomicBoolean(true);
        // One thread per service, so every service starts at the same time. serviceSet is never
        // empty here because the empty case returned above.
        ExecutorService executorService = Executors.newFixedThreadPool(serviceSet.size());
        for (String s : serviceSet) {
            executorService.submit(() -> {
                JsonResponse startResult = installAloneService.startE10Server(taskId, s);
                if (startResult.getData().equals(false)) {
                    ohterStart.set(false);
                }
                // Logs the shared flag, which reflects every service finished so far, not only
                // this one.
                writeLog(s + "服务的启动结果：" +ohterStart);
            });
        }

        // Shutdown must come before awaitTermination, or the pool would never terminate and the
        // wait would always run the full 60 minutes.
        executorService.shutdown();
        try {
            // 最多等待60分钟
            boolean b = executorService.awaitTermination(60, TimeUnit.MINUTES);
            if (!b) {
                logger.error("检测服务启动的线程60分钟还未检测到服务启动其起来，强制关闭线程池");
                // Running start tasks are interrupted. serverStartAll is not set, so the task does
                // not count as fully started.
                executorService.shutdownNow();
                return failed("服务60分钟还未启动成功，请查看服务日志");
            }
        } catch (Exception e) {
            writeErrorLog("等待启动服务的线程发生异常，原因：", e);
            return failed("服务启动失败");
        }

        long otherEnd = (System.currentTimeMillis() - otherStart) / 60000;
        if (!ohterStart.get()) {
            msg = "其他服务（"+String.join(",", serviceSet)+"）启动失败";
            String startErrorMsg = getStartErrorMsg();
            if (StringUtils.isNotBlank(startErrorMsg)) {
                msg = startErrorMsg;
            }
            writeLog(msg);
            ProgressUtils.sendProgressMessage("installLoadingProgress", msg, true);
            ProgressUtils.stopProgress();
            return failed(false);
        }
        msg = "其他服务（"+String.join(",", serviceSet)+"）启动完成，耗时：" + otherEnd + "分钟，启动服务总耗时："+ (end+otherEnd) + "分钟";
        writeLog(msg);
        ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);
        InstallConfigUtil.updateConfig(taskId, "serverStartAll", "1");
        return null;
    }

    public void updateSecondev(String taskId) {
        writeLog("开始处理secodev的配置文件");
        // 修改secondev配置文件（替换数据库账号密码和数据库配置）
        try {
            List<Map<String, Object>> mapList =
                ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-secondev-service");
            if (ObjectUtils.isEmpty(mapList)) {
                return;
            }
            // The try wraps the whole loop, so a failure on one machine leaves the later machines
            // unchanged.
            for (Map<String, Object> map : mapList) {
                String path = (String)map.get("install_path");
                String targetProp = path
                    + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-secondev-service.properties";
                String sourceProp = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator
                    + "target" + File.separator + "ebuilder-installer-service.properties";
                // When adding to an existing installation, the datasource comes from the task that
                // installed E10, not from this task.
                if (isAllowAddExistServer(taskId)) {
                    String successE10TaskId = ServerMachineManager.getInstance().getTidBySname("E10");
                    sourceProp = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + successE10TaskId + File.separator
                            + "target" + File.separator + "ebuilder-installer-service.properties";
                }
                Map<String, Object> propMap = new HashMap<>();
                propMap.put("spring.datasource.url", PropUtil.getProperties(sourceProp, "spring.datasource.url"));
                propMap.put("spring.datasource.dbType", PropUtil.getProperties(sourceProp, "spring.datasource.dbType"));
                propMap.put("spring.datasource.driver-class-name",
                    PropUtil.getProperties(sourceProp, "spring.datasource.driver-class-name"));
                propMap.put("spring.datasource.username",
                    PropUtil.getProperties(sourceProp, "spring.datasource.username"));
                propMap.put("spring.datasource.password",
                    PropUtil.getProperties(sourceProp, "spring.datasource.password"));

                // 主监控机本地修改，其他机器远程修改
                String machineId = (String)map.get("machine_id");
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                // The main monitor machine edits the file locally; other machines are updated
                // remotely by IP.
                if (masterMonitor) {
                    PropUtil.putSafeObjectProperties(targetProp, propMap);
                } else {
                    RemoteFileUtil.updatePropFileObject(targetProp, propMap, machineInfoById.getIp());
                }
                writeLog("secodev的配置文件处理完成，ip="+machineInfoById.getIp());
            }
        } catch (Exception e) {
            writeErrorLog("修改secondev配置文件异常，原因：", e);
        }
    }

    public JsonResponse checkOtherStep() {
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if(ObjectUtils.isEmpty(successTask)){
            writeLog("checkOtherStep 没有查到安装完成的任务");
            return successed("");
        }else {
            updateSuccessStep("otherStep", successTask.getTaskId());
            SystemSetting.setProperty("lastUpdateCacheTime", "1");
            // Returns the document download path only when a completed task exists; otherwise it
            // returns an empty string.
            return successed("/cd/downloadFile?fileName=E10相关文档.zip");
        }
    }

    // 检查安装模式
    @Override
    public boolean checkInstallMode(String mode){
        // An empty mode or quick single-server mode is always allowed. Other modes need a
        // completed task or openOtherInstallMode=1.
        if(StringUtils.isEmpty(mode) || "singletonServer_quick".equals(mode)){
            return true;
        }
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if(successTask != null){
            return true;
        }else{
            String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openOtherInstallMode");
            if("1".equals(properties)){
                return true;
            }
        }
        return false;
    }

    public JsonResponse checkDBMode(String mode, String url, String taskId) {
        // The warning is shown only for the built-in database on non-Windows systems; every other
        // case returns an empty message.
        if("inner".equals(mode) && !isWindows()){ // linux 系统，提示前端
            String msg = "需要注意:<br>\n" +
                    "1、仅支持mysql数据库，且部署在<span style=\"color: red;\">容器</span>中，安装目录等固定不可修改<br>\n" +
                    "2、<span style=\"color: red;\">仅适用本地Demo，客户环境请勿选择</span>";
            return successed(msg);
        }
        return successed("");
    }

    public JsonResponse checkNeedAddPhone(String taskId) {
        String openAddPhone = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openAddPhone");
        // A failed response here tells the caller not to ask for a phone number. Only the exact
        // value "0" disables asking.
        if ("0".equals(openAddPhone)) {
            writeLog("未开启填写电话号码的配置");
            return failed("已填写过电话号码");
        }
        String phone = InstallConfigUtil.getConfig(taskId, "phone");
        // Any stored value, including the "ignore" written by savePhone, stops the prompt from
        // being shown again.
        if(StringUtils.isNotBlank(phone)){
            writeLog("已填写过电话号码:"+phone);
            return failed("已填写过电话号码");
        }

        // 检查是否可以连接推送服务
        writeLog("pushInstall", "", "开始测试是否可以请求到记录安装的接口，url=https://www.vendor.example/papi/secondev/cm/monitorConnectTest");
        String s = "";
        try {
            s = HttpClient.doGet("https://www.vendor.example/papi/secondev/cm/monitorConnectTest", "utf-8");
        } catch (Exception e) {
            // This text lacks the success marker, so a failed request leads to failed(false)
            // below.
            s = "请求异常";
            writeErrorLog("pushInstall", "请求异常，原因：", e);
        }
        writeLog("pushInstall", "", "结果："+s);
        if (StringUtils.isEmpty(s) || !s.contains("接口返回成功")) {
            return failed(false);
        }

        String msg = "为了确保您在安装过程中和之后都能得到我们的全面支持，我们强烈建议您在下方提供您的电话号码，请放心，您提供的个人信息将被严格保密，仅用于提供相关服务，谢谢您的合作！";
        return successed(msg);
    }

    public JsonResponse savePhone(String taskId, String phone, String ignore){
        if(StringUtils.isBlank(phone)){
            // A blank entry is stored as "ignore" so that checkNeedAddPhone sees a non-blank value
            // and does not ask again.
            phone = "ignore";
        }
        boolean result = InstallConfigUtil.updateConfig(taskId, "phone", phone);
        if(!result){
            return failed("手机号保存失败");
        }
        return successed(true);
    }

}
