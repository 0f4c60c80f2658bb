/*
 * Drives the re-merge of installed services: it records an install task, posts the user's service
 * selection, merge layout and database settings to other endpoints through OtherHelper, then runs
 * the automatic install. Every step reads the current RemergeServerTaskStep from
 * RemergeServerTaskManager, so that step must be set before any public method here is called.
 * autoInstall runs the work in a fixed order: mark the services enabled and the task installing,
 * rebuild the Nacos configuration files under the task's target folder, merge the war packages,
 * install the micro services, sync server ids, then notify the page over websocket. The
 * configuration rewrite first copies every needed file into target and then edits those copies in
 * place.
 */
package weaver.monitor.rule.common.ui.services.remerge;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.entity.remerge.MergeServerVO;
import weaver.monitor.rule.common.entity.remerge.RemergeServerMap;
import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.InstallMergeService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.remerge.helper.OtherHelper;
import weaver.monitor.rule.common.ui.services.remerge.helper.RemergeServerHelper;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class RemergeServerInstallService extends InstallBaseService {

    /**
     * Shared by every instance and static helper; autoInstall notes that the detailed install
     * output goes to install.log through writeLog instead.
     */
    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);

    private RemergeServerInstallService(){}

    /**
     * Holder idiom: the single instance is created only when getInstance first loads this nested
     * class, and the JVM's class initialisation runs that creation once.
     */
    private static class RemergeServerInstallServiceHolder {
        private final static RemergeServerInstallService HOLDER = new RemergeServerInstallService();
    }

    public static RemergeServerInstallService getInstance() {
        return RemergeServerInstallServiceHolder.HOLDER;
    }

    /**
     * Resolved from the Spring context when this class is initialised, so the context must be up
     * before the class is first used; getMachineIds and setDbInfo both depend on it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Creates or resets the install-task row for the current re-merge task, marked as a REMERGE
     * install of MERGE deployment with status 0.
     */
    public void saveInstallTask(){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        boolean result =true;
        //插入server_install_task数据表
        ServerInstallTask serverInstallTask = new ServerInstallTask();
        serverInstallTask.setTaskId(remergeServerTaskStep.getTaskId());
        serverInstallTask.setInstallType(DeployEnum.REMERGE.getType());
        serverInstallTask.setDeploy(DeployEnum.MERGE.getType());
        serverInstallTask.setStatus(0);
        //是否容器 0非容器 1容器
        String isContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "isContainer");
        // Only the exact text "1" marks a container install; a missing property or any other value
        // gives 0.
        if ("1".equals(isContainer)){
            serverInstallTask.setContainer(1);
        }else {
            serverInstallTask.setContainer(0);
        }
        ServerInstallTask serverInstallTasks = ServerInstallTaskManager.getInstance().queryByTid(remergeServerTaskStep.getTaskId());
        // An existing row for the same task id is updated instead of inserted, so calling this
        // again for one task does not add a second row; the update passes status, deploy and
        // install type but not the container flag.
        if (ObjectUtils.isNotEmpty(serverInstallTasks)){
            result = ServerInstallTaskManager.getInstance().updateTask(remergeServerTaskStep.getTaskId(),0,serverInstallTask.getDeploy(),serverInstallTask.getInstallType());
        }else {
            result = ServerInstallTaskManager.getInstance().saveTask(serverInstallTask);
        }
        if (!result){
            throw new BaseException("500","重组服务错误，保存安装任务失败:"+remergeServerTaskStep.getTaskId());
        }
    }

    /**
     * 重组服务-选择安装服务
     * @param serverVOS
     * @throws Exception
     */
    public void installServerSelect(List<MergeServerVO> serverVOS, HttpServletRequest request,HttpServletResponse response) throws Exception {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        //选择安装
        List<String> serverList = new ArrayList<>();
        for (MergeServerVO mergeServerVO : serverVOS) {
            //属于父服务,截取子服务
            if (mergeServerVO.getChildServer()!=null && mergeServerVO.getChildServer().size()>0){
                for (MergeServerVO childMergerServer : mergeServerVO.getChildServer()) {
                    serverList.add(childMergerServer.getServerName());
                }
                continue;
            }
            serverList.add(mergeServerVO.getServerName());
        }
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("serverList",serverList);
        requestBody.put("taskId",remergeServerTaskStep.getTaskId());
        JSONObject serverSelectObj = OtherHelper.getInstance().invokeOtherPost("server_select.json",request,response,requestBody);
        if (!serverSelectObj.getBoolean("data")){
            throw new BaseException("500","重组服务错误，选择安装服务错误:"+serverSelectObj);
        }
    }

    /**
     * 重组服务-合并类及合并资源
     * @param request
     * @param response
     * @throws Exception
     * @return
     */
    public List<JSONObject> installSaveMergeInfo(HttpServletRequest request, HttpServletResponse response, List<MergeServerVO> mergeServerVOS) throws Exception {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        List<JSONObject> rs = new ArrayList<>();
        for (MergeServerVO mergeServerVO : mergeServerVOS) {
            // 保存安装合并信息
            List<Map<String, Object>> mergeServiceList = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            List<String> child = new ArrayList<>();
            // A service without children is listed as its own single member, so "services" is
            // never empty.
            if (mergeServerVO.getChildServer()!=null && mergeServerVO.getChildServer().size()>0){
                for (MergeServerVO childMergerServer : mergeServerVO.getChildServer()) {
                    child.add(childMergerServer.getServerName());
                }
            }else{
                child.add(mergeServerVO.getServerName());
            }
            map.put("module",mergeServerVO.getServerName());
            map.put("module_name",mergeServerVO.getServerName());
            map.put("server_desc",mergeServerVO.getServerName());
            map.put("services",child);
            mergeServiceList.add(map);

            Map<String, Object> rq = new HashMap<>();
            rq.put("taskId",remergeServerTaskStep.getTaskId());
            rq.put("mergeServiceList",mergeServiceList);
            JSONObject installObj = OtherHelper.getInstance().invokeOtherPost("save_merge_info.json",request,response,rq);
            rs.add(installObj);
        }
        return rs;
    }

    /**
     * 重组服务-设置需要安装数据库信息
     * @param request
     * @param response
     * @throws Exception
     */
    public Object setDbInfo(HttpServletRequest request,HttpServletResponse response,Map<String, Object> requestBody) throws Exception{
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        // 根据选择的需要修改的库id，查询对应的数据库id
        String dbIdSql = "select db_id from server_machine where id=?";
        String upSmDbId = "update server_machine set db_id=?,db_bind=1 where task_id=?";
        // 需要修改的数据库资源
        Integer dbId = jdbcTemplate.queryForObject(dbIdSql, new Object[]{remergeServerTaskStep.getBeforeIds()}, Integer.class);

        //重置数据库绑定关系
        jdbcTemplate.update(upSmDbId,dbId,remergeServerTaskStep.getTaskId());

        Map<String, Object> rq = new HashMap<>();
        rq.put("taskId",remergeServerTaskStep.getTaskId());
        //判断全量sql生成状态
        JSONObject createDbDownload = OtherHelper.getInstance().invokeOtherPost("create_db_download.json",request,response,rq);
        if (!createDbDownload.getBoolean("success")){
            return createDbDownload;
        }
        //获取数据库信息
        JSONObject queryDbInfo = OtherHelper.getInstance().invokeOtherPost("query_db_info.json",request,response,rq);
        if (!queryDbInfo.getBoolean("success")){
            return queryDbInfo;
        }
        JSONArray data = queryDbInfo.getJSONArray("data");
        Object o = ObjectUtils.isNotEmpty(data) ? data.get(0) : null;

        //判断是否需要安装当前库
        JSONObject checkNeedCurrentDb = OtherHelper.getInstance().invokeOtherPost("check_needCurrentDb.json",request,response,rq);
        if (!checkNeedCurrentDb.getBoolean("success")){
            return checkNeedCurrentDb;
        }
        //设置数据库信息(数据库配置)
        requestBody.put("dbInfo",data);
        return JSON.toJSON(OtherHelper.getInstance().invokeOtherPost("set_db_info.json",request,response,requestBody));
    }

    /**
     * Builds the websocket channel names the page listens on: the local machine first, then each
     * machine bound to the task, each prefixed with "parallel_". Example: local machine m1 and
     * task machines m1 and m2 give parallel_m1, parallel_m1, parallel_m2, since the local id is
     * not removed from the task list.
     */
    public List<String> getWsUrl(){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        //websocket ip数据
        List<String> rs = new ArrayList<>();
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        rs.add("parallel_" + machineIdByIp);
        List<String> machineIds = getMachineIds(remergeServerTaskStep.getTaskId());
        if (machineIds != null) {
            for (String machineId : machineIds) {
                rs.add("parallel_" + machineId);
            }
        }
        return rs;
    }

    /**
     * Runs the install for the current re-merge task in the order given in the overview; it
     * returns a failed response at the first failing merge or install step, after setting the task
     * status to failed (5). Exceptions from the earlier steps propagate to the caller.
     */
    public JsonResponse autoInstall() throws Exception {

        logger.info("【重组】【重组安装】开始重组安装新服务，日志输出在安装日志install.log");

        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        /** 修改当前服务的可用状态 */
        MicroServerManager.getInstance().updateEnable(remergeServerTaskStep.getTaskId());

        //修改任务状态为安装中
        ServerInstallTaskManager.getInstance().updateTask(remergeServerTaskStep.getTaskId(), 1);

        // 拆分元数据配置
        splitNacos(remergeServerTaskStep.getTaskId());

        //组合安装 war包合并
        writeLog("【重组组合安装】开始合并war包");
        // Later steps run only once the merged package exists, so the installer below always sees
        // merged wars.
        boolean mergePackageResult = new InstallMergeService().getMergePackage2(remergeServerTaskStep.getTaskId());
        if (!mergePackageResult){
            //修改任务状态为安装失败
            ServerInstallTaskManager.getInstance().updateTask(remergeServerTaskStep.getTaskId(), 5);
            writeLog("【重组组合安装】合并war包失败");
            return failed("合并war包失败");
        }
        writeLog("【重组组合安装】合并war包完成");
        //安装服务
        writeLog("【重组组合安装】开始安装服务");
        boolean installResult = new InstallMicroService().installMicroServer(remergeServerTaskStep.getTaskId());
        if (!installResult){
            //修改任务状态为安装失败
            ServerInstallTaskManager.getInstance().updateTask(remergeServerTaskStep.getTaskId(), 5);
            writeLog("【重组组合安装】安装服务失败");
            return failed("微服务安装失败");
        }
        writeLog("【重组组合安装】安装服务完成");

        //同步serverId给安装的微服务
        syncServerId(remergeServerTaskStep.getTaskId());

        logger.info("【重组】【重组安装】安装新服务完成");

        // 批量修改profiles
        batchProcessingProfiles();

        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        // Pushes the completion message to the local machine's channel before the response reaches
        // the caller.
        SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp,"重组文件准备完成!");
        return successed("重组文件准备完成，请点击\"开始重组\"继续。注意：开始重组后会停掉旧服务和受影响服务！");
    }

    /**
     * 批量处理配置文件
     */
    private void batchProcessingProfiles(){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        File targetConfigDir = new File(InstallConstant.NACOS_FILE_PATH+
                remergeServerTaskStep.getTaskId()+File.separator+"target"+File.separator);
        logger.info("配置文件路径：{}",targetConfigDir.getAbsolutePath());
    }

    /**
     * 拆分元数据配置
     * @param taskId
     * @throws Exception
     */
    public void splitNacos(String taskId) throws Exception{
        // 拆分元数据配置
        writeLog("【重组】开始生成nacos配置...");
        List<String> allprop = RemergeServerHelper.getInstance().getAllPropName();
        //读取管理服务器nacos配置
        //获取旧服务配置文件
        setNacosNeedProp(taskId, allprop);
        // 拼装前后参数缓存到 helper
        RemergeServerHelper.PropModifyMappingRs result = RemergeServerHelper.getInstance().getPropModifyMappingRs();
        // 修改其他服务数据库连接到生成的库
        if(DBUtil.isSplitDB(taskId)){
            enhancedServerNacosConf(result.needModifyServerConfig);
        }

        // 更改weaver的 services 配置，使其指向新服务
        enhancedSplitWeaverNacosConf();

        // 外部配置修改，例如dubbo配置
        enhancedDubboNacosConf();
        
        writeLog("【重组】nacos涉及到的文件：" + String.join(",",result.propFileNames));
        writeLog("【重组】nacos配置生成完成");
    }

    /**
     * Keys are comma-joined data ids that share one mapping of old to new database text; each
     * listed file under target must already exist or a BaseException stops the whole rewrite. For
     * each line, every mapping entry with a non-blank new value whose old text occurs is replaced
     * throughout that line, and a later entry can match text produced by an earlier one. Example:
     * mapping olddb to newdb turns "url=jdbc:x/olddb" into "url=jdbc:x/newdb"; a blank new value
     * leaves the line untouched.
     */
    private static void enhancedServerNacosConf(Map<String, Map<String,String>> needModifyServerConfig ) {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        for (String dataIds : needModifyServerConfig.keySet()) {
            Map<String, String> dbMapping = needModifyServerConfig.get(dataIds);
            String[] ids = dataIds.split(",");
            for (String dataId : ids) {
                File weaverProp = new File(InstallConstant.NACOS_FILE_PATH + remergeServerTaskStep.getTaskId()
                        + File.separator + "target" + File.separator + dataId);
                if(!weaverProp.exists())
                    throw new BaseException("500",dataId + "不存在");
                List<String> srcLines = FileUtil.readLines(weaverProp, "utf-8");
                List<String> targetLines = new ArrayList<>();
                for (String srcLine : srcLines) {
                    for (String oldDB : dbMapping.keySet()) {
                        String newDB = dbMapping.get(oldDB);
                        if (!StringUtils.isBlank(newDB) && srcLine.contains(oldDB)) {
                            srcLine = srcLine.replace(oldDB, newDB);
                            continue;
                        }
                    }
                    targetLines.add(srcLine);
                }
                FileUtil.writeLines(targetLines,weaverProp,"utf-8");
            }
        }
    }

    /**
     * Rewrites the weaver.services entries in the target weaver.properties, reading and writing
     * the whole file once per server map entry, so entries later in the list see the earlier
     * edits.
     */
    private static void enhancedSplitWeaverNacosConf() throws Exception {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        List<RemergeServerMap> remergeServerMaps = RemergeServerHelper.getInstance().getRemergeServerMap();
        File weaverProp = new File(InstallConstant.NACOS_FILE_PATH + remergeServerTaskStep.getTaskId()
                + File.separator + "target" + File.separator + "weaver.properties");
        for (RemergeServerMap server : remergeServerMaps) {
            // A split service is pointed at itself: a line starting with its key becomes
            // "weaver.services[name]=name"; no line is added if none matches.
            if (server.isSplit()) {
                List<String> lines = FileUtil.readLines(weaverProp, "utf-8").stream()
                        .map(line ->{
                            if (line.startsWith("weaver.services[" + server.getServerName()+"]")) {
                                return "weaver.services[" + server.getServerName()+"]="+server.getServerName();
                            }
                            return line;
                        }).collect(Collectors.toList());
                FileUtil.writeLines(lines,weaverProp,"utf-8");
            } else {
                List<String> lines = FileUtil.readLines(weaverProp, "utf-8").stream()
                        .map(line ->{
                            if (line.contains("weaver.services[" + server.getServerName()+"]")) {
                                // Keeps the text before the first "=" and sets the value to the
                                // new parent. Example: "weaver.services[x]=old" with after-parent
                                // P becomes "weaver.services[x]=P".
                                return line.split("=")[0]+"="+server.getAfterParentName();
                            }
                            return line;
                        }).collect(Collectors.toList());
                // Appends the entry when no line starts with the key, so a merged service always
                // ends with a mapping to its new parent.
                if (lines.stream().noneMatch(line->line.startsWith("weaver.services[" + server.getServerName()+"]"))) {
                    lines.add("weaver.services[" + server.getServerName()+"]="+server.getAfterParentName());
                }
                FileUtil.writeLines(lines,weaverProp,"utf-8");
            }
        }
    }

    /**
     * For each server map entry, drops the Dubbo provider lines of its old group, which is the
     * before-parent name or the service's own name when it had no parent, and then those of its
     * new parent when one is set.
     */
    private static void enhancedDubboNacosConf() {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        List<RemergeServerMap> remergeServerMaps = RemergeServerHelper.getInstance().getRemergeServerMap();
        for (RemergeServerMap beforeMergeServerVO : remergeServerMaps) {
            // 删除以key开头的行
            if (beforeMergeServerVO.getBeforeParentName()!=null){
                modifyDunnboConf(remergeServerTaskStep, beforeMergeServerVO.getBeforeParentName());
            }else {
                modifyDunnboConf(remergeServerTaskStep, beforeMergeServerVO.getServerName());
            }
            if(beforeMergeServerVO.getAfterParentName() != null){
                modifyDunnboConf(remergeServerTaskStep, beforeMergeServerVO.getAfterParentName());
            }
        }
    }

    /**
     * Removes every line starting with the key from both the simple and the full Dubbo provider
     * files under target. This is a prefix match, so lines of another name that begins with the
     * same text are removed too.
     */
    private static void modifyDunnboConf(RemergeServerTaskStep remergeServerTaskStep,String key){
        File prop1 = new File(InstallConstant.NACOS_FILE_PATH + remergeServerTaskStep.getTaskId()
                + File.separator + "target" + File.separator + "weaver-metadata-dubbo-provider-simple.properties");
        File prop2 = new File(InstallConstant.NACOS_FILE_PATH + remergeServerTaskStep.getTaskId()
                + File.separator + "target" + File.separator + "weaver-metadata-dubbo-provider-full.properties");
        List<String> lines = FileUtil.readLines(prop1, "utf-8").stream()
                .filter(line -> !line.startsWith(key)).collect(Collectors.toList());
        FileUtil.writeLines(lines, prop1, "utf-8");
        List<String> lines2 = FileUtil.readLines(prop2, "utf-8").stream()
                .filter(line -> !line.startsWith(key)).collect(Collectors.toList());
        FileUtil.writeLines(lines2, prop2, "utf-8");
    }

    /**
     * Copies each named property file into the task's target folder, looking for it first in the
     * task's source folder, then fetching it from Nacos DEFAULT_GROUP into that folder, and last
     * falling back to the service directory under ECOLOGY_SERVICE.
     */
    private static void setNacosNeedProp(String taskId, List<String> allprop) {

        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);

        //全量已经读取申明好的配置文件
        for (String s : allprop) {
            // The progress message carries the name before trimming; every path below uses the
            // trimmed name.
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, "开始检索配置文件:" + s);

            s = s.trim();

            String fileName = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator + s;
            File file = new File(fileName);
            if(!file.exists()){
                // A failed fetch is only printed, so the lookup goes on to the fallback path.
                try {
                    NacosUtil.getProp("DEFAULT_GROUP",s,file.getParentFile().getPath());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // 再次检查
            File file1 = new File(fileName);
            if(!file1.exists()){
                fileName = InstallConstant.ECOLOGY_SERVICE+s;
            }

            File oldFile = new File(fileName);

            // 路径为目录时跳过
            if (oldFile.isDirectory()) {
                continue;
            }

            String newFileName = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + s;
            PropUtil.copy(fileName, newFileName);
        }
    }

    /**
     * 同步服务id
     * @param taskId
     */
    public void syncServerId(String taskId) {
        writeLog("开始同步服务id...");
        String stepStatus = getStepStatus("sync_serverId",taskId);
        if ("1".equals(stepStatus)){
            writeLog("已执行过同步服务id，直接跳过");
            return;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskId(taskId, "E10_MICRO", InstallStatus.INTSALL.getStatus());
        for (Map<String, Object> map : maps) {
            String id = (String)map.get("id");
            String ip = (String)map.get("ip");
            String port = (String)map.get("server_port");
            String serverName = (String)map.get("server_name");
            String installPath = new File((String)map.get("install_path")).getAbsolutePath();
            SyncServerIdService.syncServerId(ip,serverName,port,installPath,id);
        }
        writeLog("服务id同步完成");
        updateStepStatus("sync_serverId",taskId,"1");
    }

    /**
     * Grouping by machine_id returns each machine bound to the task once; the list is empty when
     * the task has no server_machine rows.
     */
    public List<String> getMachineIds(String taskId) {
        return jdbcTemplate.queryForList("select machine_id from server_machine where task_id=? group by machine_id", String.class, taskId);
    }
}
