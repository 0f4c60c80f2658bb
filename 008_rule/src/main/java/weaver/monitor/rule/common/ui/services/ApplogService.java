/*
 * Reads and writes per-server log collection settings: memory and thread sampling in an
 * applog.conf file, and jstack capture in the ServerInfoLog table. Each operation looks up the
 * server by id. It then uses local file access when this machine is the master monitor for the
 * server's machine, and remote file calls by IP otherwise. A Docker variant first asks the robot
 * agent for its log path. updateTaskSetting checks an interval given in seconds and calls
 * updateSetting once per server. getServerLogList pages the servers, loads each server's settings
 * in parallel on a shared executor and returns them as one list sorted by server name.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoLog;
import weaver.monitor.rule.common.enums.LogTypeEnum;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.mapper.ServerInfoLogMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.request.UpdateApplogSettingReq;
import weaver.monitor.rule.common.request.UpdateTaskReq;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class ApplogService {

    //配置相对路径
    private String filePath = "applog" + File.separator + "config" + File.separator + "applog.conf";
    //ecology配置路径
    private String appStats = "webapps"+ File.separator+"ROOT"+ File.separator+"WEB-INF"+ File.separator+"classes"+File.separator+"weaver-app-stats.properties";


    /**
     * Runs the per-server lookups in getServerLogList; the Spring bean must exist before an
     * instance is created.
     */
    private Executor getServerLogListExecutor = SpringContextUtil.getBean("getServerLogListExecutor",Executor.class);

    private static Logger logger = Logger.getLogger(ApplogService.class);

    /**
     * Static mappers are fetched from the Spring context when the class loads, so the context must
     * be up before this class is first used.
     */
    private static ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    /**
     * Returns a new instance each time; nothing is cached.
     */
    public static ApplogService init(){
        return new ApplogService();
    }

    private static ServerInfoLogMapper serverInfoLogMapper = SpringContextUtil.getBean(ServerInfoLogMapper.class);

    private OperatorService operatorService = new OperatorService();

    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);


    /**
     * Returns the raw settings of one server: a Properties read from disk when local, or a
     * JSONObject from the remote file call; callers must handle both types. Only the first server
     * matching the id is used.
     */
    public Object getSetting(Map<String,Object> requestBody){
        String serverId = (String)requestBody.get("serverId");
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        if(isMonitorMaster){
            // Master monitor: the server's files are on this machine, so applog.conf is read
            // directly.
            Properties properties = PropUtil.getProperties(new File(serverInfo.getServerDir() + File.separator + filePath));
            return properties;
        }
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // Docker only when the setting is exactly "1"; any other value goes to the plain remote
        // path.
        if(!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)){
            //docker 情况下处理
            JSONObject propAllDTO = RemoteFileUtil.getPropAll("e-monitor-robot",serverInfo.getMachineInfo().getIp());
            if(propAllDTO == null){
                throw new BaseException("500","代理systemSetting获取失败");
            }
            String appLogPath=(String) propAllDTO.get("appLogPath");
            logger.info("日志设置获取日志路径："+appLogPath +File.separator+filePath,serverInfo.getMachineInfo().getIp());
            // The remote path is built from the agent's appLogPath rather than from the server
            // directory.
            JSONObject propAll = RemoteFileUtil.getPropAll(appLogPath +File.separator+filePath,serverInfo.getMachineInfo().getIp());
            return propAll;

        }else {
            logger.info("日志设置获取日志路径："+serverInfo.getServerDir() +File.separator+filePath,serverInfo.getMachineInfo().getIp());
            JSONObject propAll = RemoteFileUtil.getPropAll(serverInfo.getServerDir() +File.separator+filePath,serverInfo.getMachineInfo().getIp());
            return propAll;
        }

    }

    /**
     * 重启逻辑日志配置查询
     */
    public Object getSettingForServerStarting(ServerInfo serverInfoParam) {
        String serverId = serverInfoParam.getId();
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        // The container check comes before the master check, so in that mode isMonitorMaster is
        // computed but not used.
        if(ContainerUtil.isNewContainerDeploy()){
            // Reads the stats file inside the pod named after the machine, with a 5000 ms limit
            // passed to the pod command.
            String result = K8s.K8S_COMMON_TOOLS.doCommandInPod("cat /usr/local/tomcat"+ File.separator+"webapps"+ File.separator+"ROOT"+ File.separator+"WEB-INF"+ File.separator+"classes"+File.separator+"weaver-app-stats.properties",serverInfo.getMachineInfo().getMachineName(),5000L);
            return result;
        }
        if(isMonitorMaster){
            Properties properties = PropUtil.getProperties(new File(serverInfo.getServerDir() + File.separator + appStats));
            return properties;
        }else {
            logger.info("平滑切换日志设置获取日志路径："+serverInfo.getServerDir() +File.separator+appStats,serverInfo.getMachineInfo().getIp());
            JSONObject propAll = RemoteFileUtil.getPropAll(serverInfo.getServerDir() +File.separator+appStats,serverInfo.getMachineInfo().getIp());
            return propAll;
        }


    }


    /**
     * Applies one interval and open flag to a log type on many servers. The interval is in
     * seconds: null becomes 5, values under 5 are rejected, and 5 or more digits are rejected.
     * Status 2 targets the given serverIds, and status 1 targets all ecology servers. Always
     * returns an empty map; per-server results from updateSetting are not collected.
     */
    public synchronized Map<Object,String> updateTaskSetting(Map<String,Object> requestBody){

        UpdateTaskReq responseTask = null;
        try {
            // Converts the loose map into the typed request through a JSON round trip, so a
            // malformed interval fails here.
            responseTask = JSONObject.parseObject(JSONObject.toJSONString(requestBody), UpdateTaskReq.class);
            Integer intervalTime = responseTask.getIntervalTime();
            // Math.abs also rejects large negatives, e.g. -100000; 99999 passes this check.
            if (intervalTime != null && Math.abs(intervalTime) >=100000) {
                throw new BaseException("","数据有误，间隔时间最大设置5位");
            }
        }catch (Exception e){
            // Rethrows its own validation error unchanged; any other parse failure is reported
            // with the same interval message.
            if(e instanceof BaseException){
                throw e;
            }
            throw new BaseException("","数据有误，间隔时间最大设置5位");
        }
        Map<String, Object> updateSettingMap= new HashMap<>();
        if(responseTask.getIntervalTime() == null){
            responseTask.setIntervalTime(5);
        }else if(responseTask.getIntervalTime() < 5){
            throw new BaseException(MonitorResponseCode.SAVE_NUMBER_ERROR.getCode(),MonitorResponseCode.SAVE_NUMBER_ERROR.getMessage());
        }

        if(LogTypeEnum.MEMORY.getType().equals(responseTask.getLogType())){
            // Status 2 with an empty or missing serverIds list falls through and changes nothing.
            if(responseTask.getStatus() == 2 && !CollectionUtils.isEmpty(responseTask.getServerIds())){
                for (String serverId : responseTask.getServerIds()) {
                    // The one map is reused for every server; the same keys are overwritten each
                    // time, so nothing carries over from the previous server.
                    updateSettingMap.put("serverId",serverId);
                    // Seconds to milliseconds for the file, e.g. 30 becomes 30000.
                    updateSettingMap.put("memPeriod",responseTask.getIntervalTime() * 1000);
                    updateSettingMap.put("memStatus",responseTask.getOpen()+"");
                    updateSetting(updateSettingMap);
                }
            }else if(responseTask.getStatus() == 1 ){
                String type = "ecology";
                Map<String, Object> requestParm= new HashMap<>();
                // At most 1000 ecology servers are fetched, so any beyond that page are not
                // updated.
                requestParm.put("pageSize",1000);
                List<ServerInfo> result = operatorService.getServerListByParm(requestParm,type);
                if(!CollectionUtils.isEmpty(result)){
                    for(ServerInfo serverInfo : result){
                        updateSettingMap.put("serverId",serverInfo.getId());
                        updateSettingMap.put("memPeriod",responseTask.getIntervalTime() * 1000);
                        updateSettingMap.put("memStatus",responseTask.getOpen()+"");
                        updateSetting(updateSettingMap);
                    }
                }
            }
        }else if(LogTypeEnum.THREAD.getType().equals(responseTask.getLogType())){
            // Same flow as the memory branch but writes the thread keys.
            if(responseTask.getStatus() == 2 && !CollectionUtils.isEmpty(responseTask.getServerIds())){
                for (String serverId : responseTask.getServerIds()) {
                    updateSettingMap.put("serverId",serverId);
                    updateSettingMap.put("threadPeriod",responseTask.getIntervalTime() * 1000);
                    updateSettingMap.put("threadStatus",responseTask.getOpen()+"");
                    updateSetting(updateSettingMap);
                }
            }else if(responseTask.getStatus() == 1){

                String type = "ecology";
                Map<String, Object> requestParm= new HashMap<>();
                requestParm.put("pageSize",1000);
                List<ServerInfo> result = operatorService.getServerListByParm(requestParm,type);
                if(!CollectionUtils.isEmpty(result)){
                    for(ServerInfo serverInfo : result){
                        updateSettingMap.put("serverId",serverInfo.getId());
                        updateSettingMap.put("threadPeriod",responseTask.getIntervalTime() * 1000);
                        updateSettingMap.put("threadStatus",responseTask.getOpen()+"");
                        updateSetting(updateSettingMap);
                    }
                }
            }
        }
        else if(LogTypeEnum.JSTACKLOG.getType().equals(responseTask.getLogType())){

            // jstack capture is refused on Windows before any server is touched.
            if(SystemUtils.IS_OS_WINDOWS){
                throw new BaseException(500,"暂不支持Windows环境");
            }
            Collection<String> jstackServerIds = responseTask.getServerIds();
            // Only status 1 widens an empty id list to all ecology servers; a non-empty list is
            // used as given for either status.
            if(CollectionUtils.isEmpty(jstackServerIds) && responseTask.getStatus() == 1){
                Map<String, Object> requestParm= new HashMap<>();
                requestParm.put("pageSize",1000);
                List<ServerInfo> serverList = operatorService.getServerListByParm(requestParm,"ecology");
                jstackServerIds = serverList == null ? new ArrayList<>() : serverList.stream().map(ServerInfo::getId).collect(Collectors.toList());
            }
            for(String serverId : jstackServerIds){
                List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
                ServerInfo serverInfo = list.get(0);
                String dockerEnv = SystemSetting.getProperty("dockerEnv");
                // Under Docker the jstack setting goes into applog.conf like memory and thread,
                // and the database step is skipped.
                if(!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)){
                    updateSettingMap.put("serverId",serverId);
                    updateSettingMap.put("jstackPeriod",responseTask.getIntervalTime() * 1000);
                    updateSettingMap.put("jstackStatus",responseTask.getOpen()+"");
                    updateSetting(updateSettingMap);
                    continue;
                }
                Integer isMaster = 0;
                // Stored with the row so the row records whether this machine handles the server
                // itself.
                if(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())){
                    isMaster = 1;
                }
                //更新数据库 间隔时间、开关、是否主监控
                synchronized (ApplogService.class) {
                    QueryWrapper<ServerInfoLog> queryWrapper = new QueryWrapper<>();
                    queryWrapper.eq("server_id",serverId);
                    queryWrapper.eq("deleted",0);
                    List<ServerInfoLog> serverInfoLog = serverInfoLogMapper.selectList(queryWrapper);
                    if(CollectionUtils.isEmpty(serverInfoLog)){
                        // The time column keeps seconds, unlike the file periods, which are in
                        // milliseconds.
                        serverInfoLogMapper.insert(ServerInfoLog.builder()
                            .serverId(serverId)
                            .open(responseTask.getOpen())
                            .isMasterMonitor(isMaster)
                            .deleted(0)
                            .time(responseTask.getIntervalTime())
                            .build());
                    }else {
                        // Updates every non-deleted row for the server, with no entity, only the
                        // set clauses.
                        serverInfoLogMapper.update(null,Wrappers.<ServerInfoLog>lambdaUpdate()
                            .set(ServerInfoLog::getTime, responseTask.getIntervalTime())
                            .set(ServerInfoLog::getOpen, responseTask.getOpen())
                            .set(ServerInfoLog::getIsMasterMonitor, isMaster)
                            .eq(ServerInfoLog::getServerId,serverId)
                            .eq(ServerInfoLog::getDeleted,0)

                        );
                    }
                }

                // The database row is always written; the agent is only told when another machine
                // runs the capture.
                if(isMaster != 1){
                    //非主监控 需要通知代理
                    Map<String, Object> req = new HashMap<>();
                    req.put("IntervalTime",responseTask.getIntervalTime());
                    req.put("jstackOpen",responseTask.getOpen());
                    req.put("serverId",serverId);
                    // The two numeric arguments are 6,000,000 ms and 60,000 ms.
                    HttpClient.doPostSecurityByIp("UPDATE_LOG", serverInfo.getMachineInfo().getIp(), req,100 * 60 * 1000, 1000 * 60);
                }

            }

        }
        Map<Object,String> result = new HashMap<>();
        return result;

    }


    /**
     * Builds the log settings grid for E10_MICRO servers. Each server can give up to two rows:
     * type 1 for memory and thread, and type 3 for jstack when dockerEnv is unset. "code" holds
     * the total server count times three, to match the page size that getServerForLogList divides
     * by three.
     */
    public Object getServerLogList(Map<String,Object> requestBody){


        // Vector because the async tasks add to it at the same time.
        Vector<ServerInfo> resultList = new Vector<>();
        IPage<ServerInfo> result = this.getServerForLogList(requestBody,"E10_MICRO");
        List<CompletableFuture<Object>> completableFutureArrayList = new ArrayList<>();
        for (ServerInfo record : result.getRecords()) {

            CompletableFuture<Object> completableFuture = CompletableFuture.supplyAsync(() -> {
                Map<String, Object> requestMap= new HashMap<>();
                requestMap.put("serverId",record.getId());
                // getSetting may go to a remote machine, which is why each server runs as its own
                // task.
                Object resultDTO = getSetting(requestMap);
                if(resultDTO instanceof Properties){
                    Properties setting = (Properties)resultDTO;
                    if (setting != null) {
                        record.setMemPeriod(setting.getProperty("memPeriod"));
                        record.setMemStatus(setting.getProperty("memStatus"));
                        record.setThreadPeriod(setting.getProperty("threadPeriod"));
                        record.setThreadStatus(setting.getProperty("threadStatus"));
                        // Converts the millisecond period to seconds for display, e.g. "30000"
                        // becomes "30" and "1500" becomes "1.5"; a missing memPeriod shows "0".
                        record.setPeriod(setting.getProperty("memPeriod") == null ? "0" : new BigDecimal(setting.getProperty("memPeriod")).divide(new BigDecimal("1000")).toString());
                        record.setType(1);
                        record.setStatus(setting.getProperty("memStatus"));
                        resultList.add(record);
                    }
                }else if(resultDTO instanceof JSONObject){
                    JSONObject setting= (JSONObject) resultDTO;
                    if (setting != null) {
                        record.setMemPeriod(setting.getString("memPeriod"));
                        record.setMemStatus(setting.getString("memStatus"));
                        record.setThreadPeriod(setting.getString("threadPeriod"));
                        record.setThreadStatus(setting.getString("threadStatus"));
                        record.setPeriod(setting.getString("memPeriod") == null ? "0" : new BigDecimal(setting.getString("memPeriod")).divide(new BigDecimal("1000")).toString());
                        record.setType(1);
                        record.setStatus(setting.getString("memStatus"));
                        resultList.add(record);
                    }
                }
                String dockerEnv = SystemSetting.getProperty("dockerEnv");
                // jstack rows are added only when dockerEnv is unset or empty, so a Docker setup,
                // where it is "1", lists memory and thread only.
                if(StringUtils.isEmpty(dockerEnv)){
                    QueryWrapper<ServerInfoLog> queryWrapper =  new QueryWrapper<>();
                    queryWrapper.eq("server_id",record.getId());
                    queryWrapper.eq("deleted",0);
                    ServerInfoLog serverInfoLog = null;
                    try {
                        List<ServerInfoLog> serverInfoLogs = serverInfoLogMapper.selectList(queryWrapper);
                        serverInfoLog = CollectionUtils.isEmpty(serverInfoLogs) ? null : serverInfoLogs.get(0);
                    }catch (Exception e){
                        logger.info("查询服务日志配置失败："+record.getId(), e);
                    }

                    if(serverInfoLog != null){
                        record.setJstackStatus( serverInfoLog.getOpen() +"");
                        record.setJstackPeriod( serverInfoLog.getTime() +"");
                    }

                    ServerInfo serverInfo = new ServerInfo();
                    // A copy is needed because the record was already added as the type 1 row;
                    // changing it in place would change that row too.
                    BeanUtils.copyProperties(record,serverInfo);
                    serverInfo.setPeriod(record.getJstackPeriod() == null ? "0" : record.getJstackPeriod());
                    serverInfo.setType(3);
                    serverInfo.setStatus(record.getJstackStatus());
                    resultList.add(serverInfo);
                }

                return null;
            }, getServerLogListExecutor);

            completableFutureArrayList.add(completableFuture);
        }
        // Used only to wait for all tasks, since each one returns null. join rethrows a task's
        // failure wrapped in a CompletionException.
        completableFutureArrayList.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());

        // Gives every row a fresh random uuid; the sort does not affect which uuid a row gets.
        resultList.stream().sorted(Comparator.comparing(x -> x.getServerName())).forEach(x -> x.setUuid(UUID.randomUUID().toString()));
        Map<String, Object> rs= new HashMap<>();
        rs.put("code",result.getTotal() * 3L);
        // Sorted by server name so that the two rows of one server come out next to each other.
        rs.put("data",resultList.stream().sorted(Comparator.comparing(x -> x.getServerName())).collect(Collectors.toList()));


        return rs;
    }

    /**
     * Returns one page of servers of the given type, filtered by the caller's role. The page size
     * is divided by three because each server fills up to three grid rows. For example, pageSize
     * 30 gives 10 servers. When pageSize is missing it uses 10 servers, and when currentPage is
     * missing it uses page 1.
     */
    public IPage<ServerInfo> getServerForLogList(Map<String,Object> requestParam, String type) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        Integer rows = (Integer)requestParam.get("pageSize");
        if(rows != null){
            rows = rows/3;
        }

        Integer page = (Integer)requestParam.get("currentPage");

        String searchInput = (String)requestParam.get("searchInput");

        List<String> keywords = new ArrayList<>();

        if(rows == null){
            rows= 10;
        }
        if(page == null){
            page = 1;
        }
        if(StringUtils.isNotEmpty(searchInput)){
            // Splits on each single whitespace character, so "a  b" also yields an empty keyword
            // between the two spaces.
            keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
        }

        Authentication authentication = SecurityContextHolder.getContext()
            .getAuthentication();
        // An anonymous principal is given no role filter.
        if("anonymousUser".equals(authentication.getPrincipal())){
            Page<ServerInfo> serverInfoPage = new Page<>(page,rows);
            return serverInfoManager.getByTypeAndKeywordAndStatusForPage(serverInfoPage, type, null, keywords, 0, null, null,null);
        }
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        query.eq("user_id",loginUser.getUser().getId());
        // Looks up the user's role row by user_id and passes its role id as the filter.
        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(query);
        Page<ServerInfo> serverInfoPage = new Page<>(page,rows);
        return serverInfoManager.getByTypeAndKeywordAndStatusForPage(serverInfoPage, type, null, keywords, 0, null, monitorUserRole.getRoleId(),null);
    }


    /**
     * Writes only the fields that are present and non-empty into one server's applog.conf. Fields
     * left out keep whatever the file already has. Returns a map from the server id to "1" on
     * success or "0" when the remote save fails; a local write always reports "1".
     */
    public Map<Object,String> updateSetting(Map<String,Object> requestBody){
        UpdateApplogSettingReq requestDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), UpdateApplogSettingReq.class);
        String serverId = requestDTO.getServerId();
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());

        String filePathDetail = serverInfo.getServerDir() + File.separator + filePath;
        // LinkedHashMap keeps the keys in the fixed order below when they are written.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        if(StringUtils.isNotEmpty(requestDTO.getAgentStatus())){
            map.put("agentStatus", requestDTO.getAgentStatus());
        }
        if(StringUtils.isNotEmpty(requestDTO.getApmStatus())){
            map.put("apmStatus", requestDTO.getApmStatus());
        }
        if(StringUtils.isNotEmpty(requestDTO.getMemStatus())){
            map.put("memStatus", requestDTO.getMemStatus());
        }
        if(StringUtils.isNotEmpty(requestDTO.getThreadStatus())){
            map.put("threadStatus", requestDTO.getThreadStatus());
        }
        if(StringUtils.isNotEmpty(requestDTO.getMemPeriod())){
            map.put("memPeriod", requestDTO.getMemPeriod());
        }
        if(StringUtils.isNotEmpty(requestDTO.getThreadPeriod())){
            map.put("threadPeriod", requestDTO.getThreadPeriod());
        }
        if(StringUtils.isNotEmpty(requestDTO.getJstackStatus())){
            map.put("jstackStatus", requestDTO.getJstackStatus());
        }
        if(StringUtils.isNotEmpty(requestDTO.getJstackPeriod())){
            map.put("jstackPeriod", requestDTO.getJstackPeriod());
        }
        boolean b = true;
        logger.info("日志设置设置路径："+filePathDetail,map,serverInfo.getMachineInfo().getIp());
        if(isMonitorMaster){
            // A local write leaves b true, because there is no result to check.
            PropUtil.writeProperties(filePathDetail, map);
        }else {
            //修改日志路径逻辑
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            if(!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)){
                //docker 情况下处理
                JSONObject propAll = RemoteFileUtil.getPropAll("e-monitor-robot", serverInfo.getMachineInfo().getIp());
                if(propAll ==null){
                    throw new BaseException("500","代理systemSetting获取失败");
                }
                String appLogPath= (String) propAll.get("appLogPath");
                // Under Docker the target path moves from the server directory to the agent's
                // appLogPath, the same as in getSetting.
                filePathDetail=appLogPath +File.separator+ filePath;
            }
            b = RemoteFileUtil.savePropFile(filePathDetail, map,serverInfo.getMachineInfo().getIp());
        }

        Map<Object,String> result = new HashMap<>();
        if(b){
            result.put(serverId,"1");
        }else {
            result.put(serverId,"0");
        }
        return result;
    }

    /**
     * Takes either applogSettings, a JSON array string of setting maps, or the body itself as a
     * single setting. Returns one result map per setting, in the order given.
     */
    public List<Map<Object,String>> updateSettingBatch(Map<String, Object> requestBody) {
        String applogSettings = (String) requestBody.get("applogSettings");
        List<Map<Object,String>> results = new ArrayList<>();
        if(StringUtils.isNotEmpty(applogSettings)){
            //list
            List<Map> list = JSONObject.parseArray(applogSettings, Map.class);
            for (Map map : list) {
                // Each element is handled on its own; an exception stops the rest of the batch.
                Map result = updateSetting(map);
                results.add(result);
            }
        }else {
            Map<Object,String> result = updateSetting(requestBody);
            results.add(result);
        }
        return results;
    }


    /**
     * Turns on two log types for up to 9999 E10_MICRO servers. It reads through the mapper
     * directly, so no user role filter applies. mem and jstack are interval strings in seconds
     * that fastjson turns into integers. Always returns true unless an update throws.
     */
    public Boolean initServerLog(String mem,String jstack){
        Map<String, Object> requestBody= new HashMap<>();
        Page<ServerInfo> serverInfoPage = new Page(1,9999);
        IPage<ServerInfo> e10_micro = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "E10_MICRO", null, new ArrayList<>(), 0, null, null,null);
        List<ServerInfo> records = e10_micro.getRecords();
        for(ServerInfo record : records){
            requestBody= new HashMap<>();
            requestBody.put("intervalTime",mem);
            requestBody.put("logType",1);
            requestBody.put("open",1);
            // With status 1, the memory and thread branches ignore serverIds and cover every
            // ecology server from the list call. The jstack branch uses the single id given here.
            requestBody.put("status",1);
            requestBody.put("serverIds",Arrays.asList(record.getId()));
            // A new instance per call, so the synchronized method lock does not serialize these
            // calls with others.
            new ApplogService().updateTaskSetting(requestBody);

            requestBody= new HashMap<>();
            requestBody.put("intervalTime",jstack);
            requestBody.put("logType",2);
            requestBody.put("open",1);
            requestBody.put("status",1);
            requestBody.put("serverIds",Arrays.asList(record.getId()));
            new ApplogService().updateTaskSetting(requestBody);
        }
        return true;
    }

}
