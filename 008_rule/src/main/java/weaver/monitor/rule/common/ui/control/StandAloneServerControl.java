/*
 * Routes installer POST requests by operation name to install, database, machine and progress
 * services and returns their results, usually wrapped in HttpResponse. Before dispatch, each
 * non-null body is trimmed, the base URL the caller used is stored in the task config, and the
 * call is saved as a step record. Most branches build a fresh service object per call. Some touch
 * static state shared by all requests: ProgressUtils.dataType, ProgressUtils.nowPercent and
 * InstallAloneService.machineIdList. The auto-install branch holds the ServerControl.class lock
 * while it uses the current thread's name as an in-progress marker, and it opens a
 * MonitorCheckService mutual event that it closes on every exit.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.request.AlSelectServerReq;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.constant.InstallStepConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallAroundWinService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.InstallMergeService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.SendInstallMsg;
import weaver.monitor.rule.common.ui.services.reinstallServies.InstallStepStatusService;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.rule.common.util.ServerRelationUtil;

public class StandAloneServerControl extends BaseControl{
    /**
     * @Description:该类接受前端传来的数据，扭转给相应的Service做处理，并封装返回数据返回给前端
     */
    public Object doPost(String operation, HttpServletRequest request, Map<String, Object> requestBody) {
        // A null body returns null before any dispatch, so no step record or config write happens.
        // Every operation therefore needs a non-null body, even one that reads no fields from it,
        // such as al_get_disk_info.json.
        if(requestBody == null){
            return null;
        }
        // taskId is read again at the next step after requestTrim runs. That way the value the
        // branches use reflects any change requestTrim makes to the map.
        String taskId = (String) requestBody.get("taskId");
        String remoteIP = this.getRemoteIP(request);
        // protocolAndIp and host are only used by the al_select_server.json branch. Either one is
        // null if the request URL cannot be parsed.
        String protocolAndIp = this.getSchemeAndHost(request);
        String host = this.getHost(request);
        if(requestBody != null){
            // requestTrim is applied to the body map in place, before any branch reads a value
            // from it.
            new ServerControl().requestTrim(requestBody);

            String operationName = "";
            taskId = (String) requestBody.get("taskId");
            String stepName =  (String) requestBody.get("stepName");
            RcBaseService rcBaseService = new RcBaseService();
            remoteIP = this.getRemoteIP(request);
            //记录emonitorUrl
            String emonitorUrl = this.getEmonitorUrl(request);
            if (StringUtils.isNotBlank(emonitorUrl) && StringUtils.isNotBlank(taskId)) {
                InstallConfigUtil.updateConfig(taskId, "emonitorUrl", emonitorUrl);
            }
            // hasText is true only when stepName has a non-whitespace character. In that case the
            // step record is named after the step, otherwise after the operation, and the same
            // flag is passed on to saveStepTask.
            boolean notEmpty = org.springframework.util.StringUtils.hasText(stepName);
            if(notEmpty){
                operationName = stepName;
            }else{
                operationName = operation;
            }
            // Every call with a body is recorded, including plain reads such as getProgress.json.
            // The full trimmed body is stored as JSON together with the caller IP chain from
            // getRemoteIP.
            rcBaseService.saveStepTask(operationName,taskId,JSON.toJSONString(requestBody),
                    "","installServic",remoteIP,notEmpty);
        }

        // The task is saved only after saveAllMicroServers succeeds. The names are then filtered
        // before grouping: ecode-ide is always dropped, weaver-serverless is dropped unless the
        // task is a container task, and names in the special service list are dropped.
        if ("al_micro_server_query_new.json".equals(operation)){
            /**
             * 页面刚进来查询所有微服务
             * */
            boolean success = new InstallMicroService().saveAllMicroServers();
            if(!success){
                return failed("解析服务详情失败！");
            }
            new InstallMicroService().saveInstallTask(taskId);
            List<String> serverNames = MicroServerManager.getInstance().queryAllinoneMicroServerNoNerge();
            serverNames.remove("ecode-ide");
            if(!ServiceUtil.isContainer(taskId)){
                serverNames.remove("weaver-serverless");
            }
            List<String> specialServiceList = ServiceUtil.getSpecialServiceList();
            if(ObjectUtils.isNotEmpty(specialServiceList)){
                serverNames.removeAll(specialServiceList);
            }
            Map<String, List<ServerRelation>> serversWithModule = ServerRelationUtil.transferModualComm(serverNames);

            List<Map<String,Object>> serviceList = new ArrayList<Map<String,Object>>();
            //查询任务中的已选模块
            ServerInstallManager.getInstance().querySelectdModule(taskId);
            // Each module entry becomes a map holding moduleName and serviceList, the server names
            // in that module. The response list keeps the iteration order of the map returned by
            // transferModualComm.
            serversWithModule.forEach((k,v)->{
                Map<String,Object> map = new HashMap<String,Object>();
                if("聊天消息".equals(k)){
                    // 聊天消息模块显示为工作消息
                    map.put("moduleName","工作消息");
                }else{
                    map.put("moduleName",k);
                }
                List<ServerRelation> serverRelationList = v;
                List<String> services = serverRelationList.stream().map(ServerRelation::getServerName).collect(Collectors.toList());
                map.put("serviceList",services);
                serviceList.add(map);
            });
            return HttpResponse.createInstance(serviceList);
        }else if ("al_server_select.json".equals(operation)){
            /**
             * 点击微服务节点查询详情
             * 保存选中的insatllserver
             * */
            List<String> serverList = (List<String>) requestBody.get("serverList");
            // The alone-install update runs only when saving the selected servers reported
            // success. The response carries that boolean either way.
            boolean b = new InstallMicroService().saveInstallServers(serverList,taskId);
            if(b){
                new InstallAloneService().updateAloneInstall(taskId);
            }
            return HttpResponse.createInstance(b);
        }else if ("al_query_install_server.json".equals(operation)){
            /**
             * 查询已经安装的微服务列表
             * */
            return HttpResponse.createInstance(new InstallAloneService().queryAllInstallServer(taskId));
        }else if ("al_update_alone.json".equals(operation)){
            /**
             * 真正点击安装选中内容生效
             * */
            List<String> aloneServerList = (List<String>) requestBody.get("aloneServerList");
            return HttpResponse.createInstance(new InstallAloneService().updateAloneServers(aloneServerList,taskId));
        } else if("al_around_server_query.json".equals(operation)){
            /**
             * 首页查询任务拥有的周边服务 和 已选中的周边服务
             */
            return HttpResponse.createInstance(new InstallAloneService().getAroundServiceList(taskId));
        }else if("al_around_server_select.json".equals(operation)){
            /**
             * 选择周边服务/保存周边服务选择的配置信息
             */
            JsonResponse jsonResponse = new InstallAloneService().checkAroundSelect(requestBody);
            // A non-null result from checkAroundSelect is a validation response and is returned
            // unchanged. Null means the selection is passed on to aroundServerSelect.
            if(jsonResponse != null) return jsonResponse;
            return HttpResponse.createInstance(new InstallAroundService().aroundServerSelect(requestBody));
        }else if("al_query_server_info.json".equals(operation)){
            /**
             * 查询周边服务信息
             */
            return HttpResponse.createInstance(new InstallAloneService().getServerInfo(taskId));
        }
        else if("al_bind_machine_list.json".equals(operation)){
            return HttpResponse.createInstance(new InstallAloneService().getAllBindList(taskId));
        }else if("al_bind_machine.json".equals(operation)){
            // This branch and several below return the service's JsonResponse as it is, without
            // the HttpResponse wrapper.
            return new InstallAloneService().bindMachine(requestBody);
        }
        else if("al_save_server_info.json".equals(operation)){
            return finished(new InstallAloneService().updateInstallPath(requestBody));
        }
        else if("al_query_db_info.json".equals(operation)){
            return HttpResponse.createInstance(new InstallAloneService().getDBInfo(taskId));
        }
        else if("al_save_db_info.json".equals(operation)){
            return new InstallAloneService().saveDBInfo(requestBody);
        }else if("getProgress.json".equals(operation)){
            // targetPage is stored in a static field shared by all requests. The value returned is
            // the current static percent, whichever install last updated it.
            String targetPage = (String) requestBody.get("targetPage");
            ProgressUtils.dataType = targetPage;
            return HttpResponse.createInstance(ProgressUtils.nowPercent);
        }
        else if("al_auto_install.json".equals(operation)){
            //安装前先判断是否有其他任务在创建并安装
            LogUtil.writeLog("进入开始安装的接口");
            // The two-second pause comes before the mutual event is opened. An interrupt here is
            // rethrown as a RuntimeException, and at that point there is nothing yet to close.
            try {
                //等待2秒
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            //根据不同操作系统设置进度条最大值
            if(SystemUtils.IS_OS_WINDOWS){
                ProgressUtils.setPercentMax(7);
            }else if(SystemUtils.IS_OS_LINUX){
                ProgressUtils.setPercentMax(8);
            }
            String msg = "准备安装，检测是否有其他安装任务...";
            SendInstallMsg.sendInstallMsg(msg);
            ProgressUtils.sendProgress("installLoadingProgress", 1, "准备安装，环境准备中...");
            // Every return path below calls closeMutEvent for this operation: the existing-success
            // refusal, the duplicate-thread refusal and normal completion. The RuntimeException
            // handler also closes it before rethrowing.
            MonitorCheckService.openMutEvent(operation);
            // Any install record already counted as successful blocks a new install, whatever the
            // task.
            int count = MicroServerManager.getInstance().selectNormalInstallRecord();
            if(count > 0){
                msg = "已存在安装成功的记录，不允许安装";
                SendInstallMsg.sendInstallMsg(msg);
                MonitorCheckService.closeMutEvent(operation);
                return failed("已存在安装成功的记录，不允许安装");
            }
            // The lock makes the thread scan and the rename one step for all code that locks
            // ServerControl.class. Only threads in the current thread group are scanned. For
            // taskId "t1", a live thread named "install_t1" means that task is already installing.
            synchronized (ServerControl.class){
                String newName = "install_" + taskId;
                ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
                int noThreads = currentGroup.activeCount();
                if(noThreads != 0){
                    Thread[] lstThreads = new Thread[noThreads];
                    // enumerate can return fewer threads than activeCount estimated, so the loop
                    // uses the returned count.
                    noThreads = currentGroup.enumerate(lstThreads);
                    for (int i = 0; i < noThreads; i++)
                    {
                        String threadName = lstThreads[i].getName();
                        if(newName.equals(threadName)){
                            MonitorCheckService.closeMutEvent(operation);
                            SendInstallMsg.sendInstallMsg("正在安装中，请不要重复点击");
                            return new JsonResponse(false, "正在安装中，请不要重复点击");
                        }
                    }
                }
                // This name is the in-progress marker. It is replaced with
                // ServerInstallTaskManager-4 or -5 when the install ends or throws, so a later
                // request for the same task passes the scan.
                Thread.currentThread().setName(newName);
            }
            try {
                // Both flags are cast straight from the body. A missing key gives null, which is
                // passed to autoInstall as is.
                Integer isClearAround = (Integer) requestBody.get("isClearAround");
                Integer isClearE10 = (Integer) requestBody.get("isClearE10");
                // The task's step status moves to INSTALLING before the install starts.
                new InstallStepStatusService().nextOrPreStep(InstallStepConstant.INSTALLING.getName(),taskId);
                JsonResponse jsonResponse = new InstallAloneService().autoInstall(taskId,isClearAround,isClearE10);
                // Result code 0 sets task status 4. Any other code sets status 5.
                if(jsonResponse.getCode() == 0){
                    ServerInstallTaskManager.getInstance().updateTask(taskId, 4);
                    Thread.currentThread().setName("ServerInstallTaskManager-4");
                }else {
                    ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                    Thread.currentThread().setName("ServerInstallTaskManager-5");
                }
                MonitorCheckService.closeMutEvent(operation);
                return HttpResponse.createInstance(jsonResponse);
            } catch (RuntimeException e) {
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                MonitorCheckService.closeMutEvent(operation);
                throw e;
            }

        }
        else if("update_config.json".equals(operation)){

            // This branch, start and front call their service and then fall through to the final
            // return, so they answer null. start logs any exception instead of propagating it.
            new InstallAloneService().updateConfig(taskId);
        }else if("install_allinone.json".equals(operation)){
            //跑allinone安装
            new InstallAloneService().installAllinoneServer(taskId);
            return HttpResponse.createInstance("");
        }
        else if("start".equals(operation)){
            try {
                new InstallAloneService().startE10Server(taskId, "E10");
            }catch (Exception e){
                LogUtil.writeErrorLog("启动异常，原因：", e);
            }
        }else if("front".equals(operation)){
            new InstallAloneService().sendFront(taskId);
        }

        else if("al_around.json".equals(operation)){
            //安装周边服务
            if(InstallBaseService.isWindows()){
                return HttpResponse.createInstance(new InstallAroundWinService().autoInstall(taskId));
            }else{
                try {
                    return HttpResponse.createInstance(new InstallMicroService().installAround(taskId));
                } catch (InterruptedException e) {
                    LogUtil.writeErrorLog("安装周边服务发生异常，原因：", e);
                    return failed("安装周边服务发生异常");
                }
            }
        }else if("al_server.json".equals(operation)){
            String serverName = (String) requestBody.get("serverName");
            // libreoffice and wkhtmltopdf are installed with installNoConfigServer on the master
            // machine, and that result is returned unwrapped. Any other name goes through
            // autoInstall(taskId, serverName).
            if("libreoffice".equals(serverName) || "wkhtmltopdf".equals(serverName)){
                return new InstallAroundWinService().installNoConfigServer(serverName, new InstallBaseService().getMasterMachineId(), taskId);
            }
            return HttpResponse.createInstance(new InstallAroundWinService().autoInstall(taskId,serverName));
        }else if("al_win_around_install.json".equals(operation)){
            //安装周边服务
            //windows
            String serverName = (String) requestBody.get("serverName");
            InstallAroundWinService installAroundWinService = new InstallAroundWinService();
            boolean b = installAroundWinService.startInstall(taskId, serverName);
            return HttpResponse.createInstance(b);
        }
        else if("al_increament_nacos.json".equals(operation)){
            //单机多机增量配置后追加微服务
            InstallAloneService installAloneService = new InstallAloneService();
            // The result of incrementConfig is not checked, so this branch always answers success
            // true. The same holds for getConfigCenter below.
            installAloneService.incrementConfig(taskId);
            return  successed(true);
        }
        else if("al_increamentMicroServer.json".equals(operation)){
            //单机多机增量配置后追加微服务
            InstallAloneService installAloneService = new InstallAloneService();
            JsonResponse jsonResponse = installAloneService.increamentMicroServer(taskId);
            return HttpResponse.createInstance(jsonResponse);
        }
        else if("al_getConfigCenter.json".equals(operation)){
            //切割分支数据
            InstallMergeService installMergeService = new InstallMergeService();
            String path = (String) requestBody.get("path");
            installMergeService.getConfigCenter(taskId,path);
            return  successed(true);
        }
        else if("al_get_install_path.json".equals(operation)){
            return new InstallAloneService().getInstallPath(taskId);
        }
        else if("al_get_disk_info.json".equals(operation)){
            return new InstallAloneService().getDiskInfo();
        }
        else if("al_save_install_path.json".equals(operation)){
            String installPath = (String) requestBody.get("installPath");
            return  new InstallAloneService().setInstallPath(taskId,installPath,"single");
        }else if("al_get_all_server.json".equals(operation)){
            return new InstallAloneService().getAllServerNew(taskId);
        }else if("al_select_server.json".equals(operation)){
            // The body is mapped onto AlSelectServerReq by a JSON round trip. Both branches drop
            // duplicate modules, so ["a","a","b"] becomes ["a","b"], and both store protocolAndIp
            // and host when they are non-blank. Type "single" uses selectServerNew; any other
            // type, including null, uses selectServerNewForDouble.
            AlSelectServerReq alSelectServerReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),AlSelectServerReq.class);
            List<String> modules = alSelectServerReq.getModuleList();
            if("single".equals(alSelectServerReq.getType())){
                modules = modules.stream().distinct().collect(Collectors.toList());
                if(org.apache.commons.lang3.StringUtils.isNotBlank(protocolAndIp)){
                    LogUtil.writeLog("获取到的协议+ip为"+protocolAndIp);
                    InstallConfigUtil.updateConfig(taskId,"protocolAndIp",protocolAndIp);
                }
                if(org.apache.commons.lang3.StringUtils.isNotBlank(host)){
                    LogUtil.writeLog("获取到的ip为"+host);
                    InstallConfigUtil.updateConfig(taskId,"host",host);
                }
                return new InstallAloneService().selectServerNew(modules,taskId);
            }else{
                modules = modules.stream().distinct().collect(Collectors.toList());
                if(org.apache.commons.lang3.StringUtils.isNotBlank(protocolAndIp)){
                    LogUtil.writeLog("获取到的协议+ip为"+protocolAndIp);
                    InstallConfigUtil.updateConfig(taskId,"protocolAndIp",protocolAndIp);
                }
                if(org.apache.commons.lang3.StringUtils.isNotBlank(host)){
                    LogUtil.writeLog("获取到的ip为"+host);
                    InstallConfigUtil.updateConfig(taskId,"host",host);
                }
                return new InstallAloneService().selectServerNewForDouble(modules,taskId);
            }
        }else if("checkMode.json".equals(operation)){
            CheckModelReq alSelectServerReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),CheckModelReq.class);
            LogUtil.writeLog("requestUrl","","返回结果：" + JSONObject.toJSONString(requestBody));
            // The caller's token header is passed through to checkMode with the mapped request.
            return HttpResponse.createInstance(new InstallAloneService().checkMode(alSelectServerReq,request.getHeader("token")));
        }else if("checkNeedPreInstall.json".equals(operation)){
            CheckModelReq alSelectServerReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),CheckModelReq.class);
            // The answer is true only on a Linux host where at least one machine's user is not
            // "root". On other hosts, or with an empty machine list, it is false.
            return HttpResponse.createInstance(alSelectServerReq.getMachineInfos().stream().anyMatch(machineInfoDTO -> SystemUtils.IS_OS_LINUX && !machineInfoDTO.getUser().equals("root")));
        }else if("getPreInstallDesc.json".equals(operation)){
            CheckModelReq alSelectServerReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),CheckModelReq.class);
            return HttpResponse.createInstance(CreateServerService.getPreInstallDesc(alSelectServerReq));
        }else if("checkPreInstall.json".equals(operation)){
            String ip = (String)requestBody.get("ip");
            // restartAndCheckPreInstall receives null as its first argument and the ip taken from
            // the body.
            return HttpResponse.createInstance(CreateServerService.restartAndCheckPreInstall(null,ip));
        }else if("checkIpConn.json".equals(operation)){
            CheckModelReq alSelectServerReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),CheckModelReq.class);
            return HttpResponse.createInstance(new InstallAloneService().checkIpConn(alSelectServerReq));
        }else if("saveMachineInfo.json".equals(operation)){
            List<String> machineList = (List<String>)requestBody.get("machineList");
            // Exactly two machine ids are accepted, so a list of three gets the failure message.
            // The list is kept in a static field shared by all tasks and returned by
            // getSaveMachineList.json.
            if(machineList.size() == 2){
                InstallAloneService.machineIdList = machineList;
                return successed(true);
            }else{
                return failed("单体多机模式目前只支持选择两台服务器,请重新选择。");
            }
        }else if("getSaveMachineList.json".equals(operation)){
            return successed(InstallAloneService.machineIdList);
        }
        else if("al_get_db_mode.json".equals(operation)){
            return new InstallAloneService().getDbMode(taskId);
        }else if("al_checkXC.json".equals(operation)){
            return successed(PlatformConfigHelper.isXC());
        }else if("al_select_db_mode.json".equals(operation)){
            String dbMode = (String) requestBody.get("dbMode");
            return new InstallAloneService().setDbMode(taskId,dbMode);
        }else if("al_get_need_mem.json".equals(operation)){
            return new InstallAloneService().queryNeedMem(requestBody);
        }else if("al_get_install_detail.json".equals(operation)){
            String type = (String) requestBody.get("type");
            return new InstallAloneService().getInstallDetail(taskId,type);
        }else if("al_get_db_info_new.json".equals(operation)){
            String dbType = (String)requestBody.get("dbType");
            return new InstallAloneService().getDbInfoNew(taskId,dbType);
        }else if("al_set_db_info_new.json".equals(operation)){
            return new InstallAloneService().setDbInfoNew(requestBody);
        }else if("al_test_db_conn.json".equals(operation)){
            return new InstallAloneService().testConn(requestBody);
        }else if("al_create_db_script.json".equals(operation)){
            return new InstallAloneService().createDBScript(requestBody);
        }else if("al_check_alert.json".equals(operation)){
            return new InstallAloneService().checkAlert(requestBody);
        }else if("al_update_config.json".equals(operation)){
            return new InstallAloneService().updateE10Config(taskId);
        }else if("al_update_main_db.json".equals(operation)){
            return new InstallAloneService().updateMaindb(taskId);
        }else if("checkNeedAddPhone.json".equals(operation)){
            return new InstallAloneService().checkNeedAddPhone(taskId);
        }else if("savePhone.json".equals(operation)){
            String phone = (String) requestBody.get("phone");
            String ignore = (String) requestBody.get("ignore");
            return new InstallAloneService().savePhone(taskId,phone,ignore);
        }else if("getLocalIPv4List.json".equals(operation)){
            List<String> localIPv4List = new ArrayList<>();
            // If the interfaces cannot be read, the error is logged and an empty list is still
            // returned as a success.
            try {
                localIPv4List = NacosService.getLocalIPv4List();
            }catch (SocketException e){
                LogUtil.writeErrorLog("获取ip异常，原因：", e);
            }
            return successed(localIPv4List);
        }else if("al_config.json".equals(operation)){
            return new InstallAloneService().pushConfig(taskId);
        }
        // An operation matching no branch answers null, the same as a missing body.
        return null;
    }

    /**
     * Looks in E_MONITOR_ROOT_PATH/app/WEB-INF/license and returns true at the first file whose
     * name ends in ".license", otherwise false.
     */
    private boolean hasLicense(){
        String licensePath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "WEB-INF" + File.separator + "license";
        File licenseDir = new File(licensePath);
        File[] files = licenseDir.listFiles();
        int len = files.length;
        for (int i = 0; i < len; i++) {
            if(files[i].getName().endsWith(".license")){
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRemoteIP(HttpServletRequest request){
        String ip = request.getRemoteAddr();
        if(request.getHeader("x-forwarded-for") != null && !"unknown".equalsIgnoreCase(request.getHeader("x-forwarded-for"))){
            ip = ip + "," + request.getHeader("x-forwarded-for");
        }
        return ip;
    }
    public String getSchemeAndHost(HttpServletRequest request) {
        try {
            String fullURL = request.getRequestURL().toString();
            // 使用 URI 解析 URL
            URI uri = new URI(fullURL);
            // 获取协议和主机
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // 拼接协议和主机
            return scheme + "://" + host;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns only the host part of the request URL, or null if the URL cannot be parsed.
     */
    public String getHost(HttpServletRequest request) {
        try {
            String fullURL = request.getRequestURL().toString();
            // 使用 URI 解析 URL
            URI uri = new URI(fullURL);
            // 获取主机
            String host = uri.getHost();
            return host;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
    public String getEmonitorUrl(HttpServletRequest request) {
        try {
            String fullURL = request.getRequestURL().toString();
            // 使用 URI 解析 URL
            URI uri = new URI(fullURL);
            // 获取协议、主机和端口
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            // 拼接协议、主机和端口
            return scheme + "://" + host + (port == -1 ? "" : ":" + port);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

}
