/*
 * Backs the monitoring UI's server pages. It forwards start, stop, restart and custom requests to
 * the highest-priority business rule and assembles a summary of the system, database and
 * middleware environment. It also pages server records through the caller's role, enriches them,
 * builds thread-dump downloads and lists library jars, and sends server status maps to an AI chat.
 * getServerList is the main path: it reads paging and filter parameters, resolves the user's role
 * from the Spring Security context and queries ServerInfoManager, then setServerInfoDetails edits
 * that page in place. Shared state lives in static fields: the status lists read by
 * getCurrentState and the per-server timestamps that throttle getServerThread.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.bean.PermissionDTO;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.bus.BusResponse;
import weaver.monitor.rule.common.ai.AIChat;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.vo.JarFileVO;
import weaver.monitor.rule.common.ui.vo.ServerLibraries;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.output.SystemOutOptVO;

/**
 * Description: 服务端 功能使用基础服务类
 **/
public class OperatorService extends InstallBaseService {

    /**
     * The instance fields are filled from the Spring context once, when the holder class builds
     * the singleton, not on each call.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private Executor getServerLogListExecutor = SpringContextUtil.getBean("getServerLogListExecutor", Executor.class);
    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);
    /**
     * Used by getServerDetailById to look up each server's version, update time and cluster data.
     */
    public static ToolUpgradeServices services = new ToolUpgradeServices();
    /**
     * Built directly rather than taken from Spring; every detail task in setServerInfoDetails
     * calls its queryAll.
     */
    private UpMicroServerMapper upMicroServerMapper = new UpMicroServerMapper();
    /**
     * Runs the per-record detail tasks in setServerInfoDetails, so its pool size bounds how many
     * servers are enriched at once.
     */
    private Executor serverExecutor = SpringContextUtil.getBean("serverExecutor",Executor.class);
    /**
     * Produces the local thread-dump file when getServerThread runs for a master-node server.
     */
    private static final ServerOperationRule OPERATION_RULE = ServerOperationRule.getInstance();
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Looked up by bean name; addPermissions uses it to read the menu rows matching the user's
     * maintenance permissions.
     */
    private MonitorMenuMapper monitorMenuMapper = SpringContextUtil.getBean("monitorMenuMapper", MonitorMenuMapper.class);


    /**
     * Request parameters for the emobile robot plugin, one map per action (status, start, stop);
     * the three maps differ only in the action value.
     */
    private final Map<String,String> robotMobileStatusParam = new HashMap<String,String>(){{
        put("action","status");
        put("pluginId","monitor-robot-emobile");
    }};
    private final  Map<String,String> robotMobileStartParam = new HashMap<String,String>(){{
        put("action","start");
        put("pluginId","monitor-robot-emobile");
    }};
    private final  Map<String,String> robotMobileStopParam = new HashMap<String,String>(){{
        put("action","stop");
        put("pluginId","monitor-robot-emobile");
    }};


    /**
     * The same three action maps for the ebridge robot plugin, differing from the emobile ones
     * only in pluginId.
     */
    private final Map<String,String> robotEbridgeStatusParam = new HashMap<String,String>(){{
        put("action","status");
        put("pluginId","monitor-robot-ebridge");
    }};
    private final  Map<String,String> robotEbridgeStartParam = new HashMap<String,String>(){{
        put("action","start");
        put("pluginId","monitor-robot-ebridge");
    }};
    private final  Map<String,String> robotEbridgeStopParam = new HashMap<String,String>(){{
        put("action","stop");
        put("pluginId","monitor-robot-ebridge");
    }};


    /**
     * Public static lists shared by every caller; getCurrentState concatenates them in the order
     * ecology, emobile, Ebridge.
     */
    public static List<BusResponse> ecologyStatus = new ArrayList<>();
    public static List<BusResponse> emobileStatus = new ArrayList<>();
    public static List<BusResponse> EbridgeStatus = new ArrayList<>();

    public static Map<String,Map<String,String>> robotList = new HashMap<>();

    /**
     * Holds the last accepted getServerThread call time in milliseconds for each serverId; this
     * class only adds or overwrites entries and never removes them.
     */
    private static final Map<String, Long> serverThreadLastCallTime = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Minimum gap in milliseconds between accepted thread-dump requests for one serverId.
     */
    private static final long SERVER_THREAD_CALL_INTERVAL = 5000L;

    /**
     * Description:使用静态内存类特性实现单例模式
     *
     */
    private static class EclogyOperatorServiceHolder {
        //静态内部类只有在被使用时加载，建议在需要时采取加载。
        private static final OperatorService all_eclogy_operator_service = new OperatorService();
    }

    /**
     * Description: 获取实例
     *
     */
    public static OperatorService getInstance() {
        // The holder class is initialized on the first call, so the instance is created exactly
        // once under the JVM's class-initialization rules and every later call gets the same
        // object.
        return EclogyOperatorServiceHolder.all_eclogy_operator_service;
    }

    /**
     * 优先级最高的业务规则
     */
    private BusExecutable busRule = RuleUtil
            .getHighPriorityBusRule();

    /**
     * @con：自定义服务器
     */
    public Object customServerRealIp(Map<String, Object> requestParam) throws Exception {
        String ip = requestParam.get("ip") + "";
        String app = requestParam.get("app") + "";
        // The whole request map goes to the business rule unchanged, and its reply is returned as
        // is.
        Object resp = busRule.custom(requestParam);
        return resp;
    }

    public List<BusResponse> getCurrentState(){
        // Returns a new list so callers cannot add to or remove from the static lists through it;
        // the BusResponse elements themselves are shared.
        List<BusResponse> list = new ArrayList<>();
        list.addAll(ecologyStatus);
        list.addAll(emobileStatus);
        list.addAll(EbridgeStatus);
        return list;
    }

    public Object stopResinRealIp(Map<String, Object> requestParam) throws Exception {
        String ip = requestParam.get("ip") + "";
        String app = requestParam.get("app") + "";
        // Same delegation as operatorService's stop branch, with the full request map passed
        // through.
        Object resp = busRule.stopResin(requestParam);
        return resp;
    }

    /**
     * @con：启动/停止/重启
     */
    public Object operatorService(Map<String, Object> requestParam) throws Exception {
        // String concatenation turns a missing operator into the text "null", which matches no
        // branch; any value other than start, stop or restart makes the method return null.
        String operator = requestParam.get("operator") + "";
        if("start".equals(operator)){
            Object resp = busRule.startResin(requestParam);
            return resp;
        }else if("stop".equals(operator)){
            Object resp = busRule.stopResin(requestParam);
            return resp;
        }else if("restart".equals(operator)){
            Object resp = busRule.restartResin(requestParam);
            return resp;
        }
        return null;
    }

    /**
     * @con:获取 systemOut
     */
    public SystemOutOptVO getSystemOut() {
        //查询OA在线地址及OA私有化地址
        String oaOnlineURL = getE10Addr();
        // The private address is read from the Nacos config with data id weaver.properties, under
        // the key weaver.dataMap[primary.domain].
        String oaPrivateURL = NacosUtil.getSingleConfigByDataId
                ("weaver.properties","weaver.dataMap[primary.domain]");
        // Each value below is cast straight from this map, so a value of a different type throws
        // ClassCastException; a missing key leaves null, which is passed to the builder as is.
        Map<String, Object> e10DbInfo = DBUtil.getE10DbInfo();
        //数据库
        String dbType = (String)e10DbInfo.get("dbType");
        String dbMode = (String)e10DbInfo.get("dbMode");
        String deploy = (String)e10DbInfo.get("deploy");
        String monitorDbDeploy = (String)e10DbInfo.get("monitorDbDeploy");
        Boolean isUseMonitorDb = (Boolean)e10DbInfo.get("isUseMonitorDb");
        String mysqlIp = (String)e10DbInfo.get("mysqlIp");
        String mysqlPort = (String)e10DbInfo.get("mysqlPort");
        String mysqlInstallPath = (String)e10DbInfo.get("mysqlInstallPath");
        // The monitor's own database is reported as Mysql when this check holds and as H2
        // otherwise.
        boolean mysql = JdbcTemplateUtil.DataBaseName.isMysql();
        //服务器环境
        boolean tomcat = PlatformConfigHelper.isTomcat();
        String xcSys = null;
        String middleType = null;
        Boolean isXc = false;
        String configPath = null;
        // When the middleware is not Tomcat, the middleware type comes from the platform enum and
        // isXc becomes true; the builder copies the same flag into both isXc and isLinuxXc.
        if (!tomcat){
            String midType = PlatformConfigHelper.ServicesMidTypeEnum.getMidType();
            xcSys = "中间件信创" + midType;
            middleType = midType;
            isXc = true;
        }else {
            middleType = "Tomcat";
            xcSys = "非信创";
        }
        List<Map<String, Object>> e10ServerInfo = ServiceUtil.getE10ServerInfo("E10");
        // Joins one entry per E10 server, separated by <br> so the page shows one per line. Two
        // entries with ips A and B give "ip:A  路径：P1<br> ip:B  路径：P2". The value stays null when
        // the list is empty.
        if (!CollectionUtils.isEmpty(e10ServerInfo)){
            for (Map<String,Object> map : e10ServerInfo){
                String configPath1 = (String) map.get("configPath");
                String ip = (String) map.get("ip");
                if (!StringUtils.isEmpty(configPath)){
                    configPath = configPath + "<br> ip:"+ ip +"  路径："+ configPath1;
                }else {
                    configPath = "ip:" + ip + "  路径：" + configPath1;
                }
            }
        }
        String systemType = null;
        List<String> cmdParam = new ArrayList<>();
        // Reads the OS release file through the shell helper, passing 60000 as its limit; the
        // output is parsed below for the distribution name.
        cmdParam.add("cat");
        cmdParam.add("/etc/os-release");
        String input = UtilShell.getInstance().doLinuxShell(cmdParam, null, "", 60000, "\n");
        // 定义正则表达式模式，用于匹配键值对
        String regex = "(\\w+)=\"([^\"]*)\"";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            // Stops at the first PRETTY_NAME; any later match is ignored.
            if (key.equals("PRETTY_NAME")){
                systemType =  value;
                break;
            }
        }
        cmdParam = new ArrayList<>();
        cmdParam.add("uname");
        cmdParam.add("-a");
        // The full uname -a output is stored verbatim as systemInfo, including the trailing
        // separator the helper adds.
        String systemInfo = UtilShell.getInstance().doLinuxShell(cmdParam, null, "", 60000, "\n");

        boolean standAlone = NacosService.isStandAlone();
        Boolean aroundDocker = false;
        // The around-server container check runs only off Windows; on Windows aroundDocker stays
        // false.
        if (!SystemUtils.IS_OS_WINDOWS){
            aroundDocker = ServiceUtil.isAroundServerContainerEnv();
        }
        return SystemOutOptVO.builder()
                .oaOnlineURL(oaOnlineURL)
                .oaPrivateURL(oaPrivateURL)
                .isStandAlone(standAlone)
                .isDocker(ServiceUtil.isContainer())
                .xcSys(xcSys)
                .aroundDocker(aroundDocker)
                .configPath(configPath)
                .middleType(middleType)
                .isXc(isXc)
                .systemType(systemType)
                .isLinuxXc(isXc)
                .systemInfo(systemInfo)
                .dbType(dbType)
                .dbN("内置数据库".equals(dbMode))
                .dbIsDocker("容器内部署".equals(deploy))
                .monitorDbType(mysql ? "Mysql" : "H2")
                .E10MonitorDBisStandAlone(isUseMonitorDb)
                .E10DBIp(mysqlIp)
                .E10DBPort(mysqlPort)
                .E10DBPath(mysqlInstallPath)
                .monitorIsDocker("容器内部署".equals(monitorDbDeploy))
                .build();
    }

    public HashMap<String, String> serverAIResult() {
        HashMap<String, String> map = new HashMap<>();
        String type = "ecology";
        // Called before the list is read; its return value is not used here.
        RobotServerAction.getInstance().getServerlist();
        Map<String, Object> requestBody = new HashMap<>();
        // Only the first page of 20 ecology servers is sent to the AI, filtered by the caller's
        // role, because dashboard is false.
        requestBody.put("currentPage",1);
        requestBody.put("pageSize",20);
        Map<String,Object> serviceRs = (Map<String, Object>)this.getServerList(requestBody, type, false,false);
        Map<String,Object> data = (Map<String, Object>)serviceRs.get("data");
        List<ServerInfo> ecology = (List<ServerInfo> )data.get("ecology");
        // Builds a name-to-status map, dropping servers with a null status or status 6. When two
        // records share a name, the first is kept: "a" with 1, then "a" with 3, gives {"a":1}.
        Map<String, Integer> collect = ecology.stream()
                .filter(server -> server.getServerstatus() != null && server.getServerstatus() != 6)
                .collect(Collectors.toMap(
                        ServerInfo::getServerName,
                        ServerInfo::getServerstatus,
                        (existing, replacement) -> existing // 保留第一个值
                ));
        // Serialized as JSON such as {"a":1}; this text is both logged and used as the chat
        // prompt.
        String jsonString = JSONObject.toJSONString(collect);
        LogUtil.writeLog("AIResult","","serverAIResult： " + jsonString);
        String result;
        try{
            // supplyAsync with no executor runs on the common ForkJoinPool. On a timeout, get
            // stops waiting but does not cancel the task, so the chat call may still finish later.
            CompletableFuture<String> aiFuture = CompletableFuture.supplyAsync(() -> {
                AIChat aiChatSync = new AIChat("", AIAppUniqueKey.SAAS_APPUNIQUEKEY_ERRUSER);
                return aiChatSync.chatSync(jsonString);
            });
            result = aiFuture.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LogUtil.writeLog("AIResult","","AI调用超时，使用默认处理方案");
            map.put("state","0");
            return map;
        } catch (InterruptedException | ExecutionException e) {
            LogUtil.writeLog("AIResult","","AI调用异常: " + e.getMessage());
            map.put("state","0");
            return map;
        }
        // The chat is called even when the map is empty ({}), but then its answer is dropped and
        // state "0" is returned.
        if(!collect.isEmpty()){
            map.put("state","1");
            map.put("message",result);
        }else {
            map.put("state","0");
        }
        return map;
    }


    /**
     * Same flow as serverAIResult, but for around_server records; the local named ecology holds
     * the around_server list.
     */
    public HashMap<String, String> aroundAIResult() {
        HashMap<String, String> map = new HashMap<>();
        String type = "around_server";
        RobotServerAction.getInstance().getServerlist();
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("currentPage",1);
        requestBody.put("pageSize",20);
        Map<String,Object> serviceRs = (Map<String, Object>)this.getServerList(requestBody, type, false,false);
        Map<String,Object> data = (Map<String, Object>)serviceRs.get("data");
        List<ServerInfo> ecology = (List<ServerInfo> )data.get("around_server");
        Map<String, Integer> collect = ecology.stream()
                .filter(server -> server.getServerstatus() != null && server.getServerstatus() != 6)
                .collect(Collectors.toMap(
                ServerInfo::getServerName,
                ServerInfo::getServerstatus,
                (existing, replacement) -> existing // 保留第一个值
        ));
        String jsonString = JSONObject.toJSONString(collect);
        LogUtil.writeLog("AIResult","","aroundAIResult： " + jsonString);
        String result;
        try{
            CompletableFuture<String> aiFuture = CompletableFuture.supplyAsync(() -> {
                AIChat aiChatSync = new AIChat("", AIAppUniqueKey.SAAS_APPUNIQUEKEY_ERRUSER);
                return aiChatSync.chatSync(jsonString);
            });
            result = aiFuture.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LogUtil.writeLog("AIResult","","AI调用超时，使用默认处理方案");
            map.put("state","0");
            return map;
        } catch (InterruptedException | ExecutionException e) {
            LogUtil.writeLog("AIResult","","AI调用异常: " + e.getMessage());
            map.put("state","0");
            return map;
        }
        if(!collect.isEmpty()){
            map.put("state","1");
            map.put("message",result);
        }else {
            map.put("state","0");
        }
        return map;
    }

    /**
     * Calls the chat synchronously on the caller's thread with no timeout, so the caller blocks
     * until the chat returns.
     */
    public static String upgradeAIResult(String input) {
        AIChat aiChatSync = new AIChat("", AIAppUniqueKey.SAAS_APPUNIQUEKEY_ERRUSER);
        String s = aiChatSync.chatSync(input);
        LogUtil.writeLog("AIResult","","upgradeAIResult： " + s);
        return s;
    }

    /**
     * pageSize, currentPage, serverStatus, cold and attach must be Integer and searchInput and
     * serverId String, or the casts throw. rows defaults to 10, page to 1 and cold to 0, while
     * serverStatus, attach and serverId pass through as null.
     */
    public Object getServerList(Map<String, Object> requestParam, String type, Boolean isServerInfo,Boolean dashboard) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        Integer rows = (Integer)requestParam.get("pageSize");
        Integer page = (Integer)requestParam.get("currentPage");
        Integer serverStatus = (Integer)requestParam.get("serverStatus");
        String searchInput = (String)requestParam.get("searchInput");
        Integer cold = (Integer)requestParam.get("cold");
        Integer attach = (Integer)requestParam.get("attach");
        String serverId = (String)requestParam.get("serverId");
        if (cold == null){
            cold = 0;
        }
        List<String> keywords = new ArrayList<>();
        if(rows==null){
            rows =10;
        }
        if(page==null){
            page=1;
        }
        // Splits on each single whitespace character: "web 01" gives [web, 01], but "a  b" gives
        // [a, "", b], so an empty keyword reaches the query; trailing empty pieces are dropped by
        // split.
        if (StringUtils.isNotEmpty(searchInput)) {
            try{
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // MyBatis-Plus page with current page and size; for example page 2 and rows 10 asks for
        // records 11 to 20.
        Page<ServerInfo> serverInfoPage = new Page<>(page,rows);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Requires an authenticated request whose principal is a LoginUser; the cast fails for any
        // other principal type.
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        // Dashboard calls use the role of user id 1 instead of the caller's, so the dashboard list
        // does not depend on who is logged in.
        if (dashboard){
            query.eq("user_id", 1);
        }else {
            query.eq("user_id", loginUser.getUser().getId());
        }
        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(query);
        // The role id limits which servers the query returns; cold, attach and serverId narrow it
        // further when set.
        IPage<ServerInfo> serverInfoIPage = serverInfoManager.getByTypeAndKeywordAndStatusForPage(serverInfoPage,type,serverStatus,keywords,cold,attach, monitorUserRole.getRoleId(),serverId);
        Map<String,Object> data = new HashMap<>();
        List<ServerInfo> serverInfoList = serverInfoIPage.getRecords();
        //此处获得集群服务
        setServerInfoDetails(type, isServerInfo, dashboard, serverInfoList);
        data.put(type,serverInfoList);
        Map<String,Object> rs = new HashMap<>();
        // code carries the total match count from the paged query, not a status code.
        rs.put("code",serverInfoIPage.getTotal());
        rs.put("serverInfoSize",serverInfoList.size());
        rs.put("data",data);
        return rs;
    }

    private void setServerInfoDetails(String type, Boolean isServerInfo, Boolean dashboard, List<ServerInfo> serverInfoList) {
        // Three paths: detail mode for micro or ecology types fills DB, middleware and config data
        // asynchronously; detail mode for around_server and E10_ELK builds URLs and merges
        // clusters; list mode fills attach and permissions. Filtering, container data and display
        // names then apply to every path.
        if (isServerInfo){
            if (!"around_server".equals(type) && !"E10_ELK".equals(type)) {
                List<CompletableFuture<Object>> completableFutureArrayList = new ArrayList<>();
                // Maps each E10 server ip to its config file path for the standalone password
                // hint; a later entry for the same ip overwrites an earlier one.
                List<Map<String, Object>> e10ServerInfo = ServiceUtil.getE10ServerInfo("E10");
                HashMap<String, String> dbPath = new HashMap<>();
                if (!CollectionUtils.isEmpty(e10ServerInfo)){
                    for (Map<String,Object> map : e10ServerInfo){
                        String configPath1 = (String) map.get("configPath");
                        String ip = (String) map.get("ip");
                        dbPath.put(ip,configPath1);
                    }
                }
                for (ServerInfo record : serverInfoList) {
                    CompletableFuture<Object> completableFuture = CompletableFuture.supplyAsync(() -> {
                        // Reloads the record by id and takes the first result, so the name used
                        // for the lookups below comes from storage rather than from the page
                        // record.
                        ServerInfo serverInfo1 = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(record.getId()).get(0);
                        List<UpMicroServer> upMicroServers = upMicroServerMapper.queryAll();
                        // Indexes every micro-server row by server name, keeping the first row
                        // when names repeat; the dataId found is later cited in the Nacos password
                        // hint.
                        Map<String, UpMicroServer> collect = upMicroServers.stream()
                                .collect(Collectors.toMap(x -> x.getServerName(), account -> account, (existing, duplicate) -> existing));
                        UpMicroServer upMicroServer = collect.get(serverInfo1.getServerName());
                        if (upMicroServer != null) {
                            record.setDataId(upMicroServer.getDataId());
                        }
                        // The checks run in a fixed order and the first match sets midName; if
                        // none match, midName keeps whatever value it already had.
                        if (PlatformConfigHelper.isServicesTomcat()){
                            record.setMidName("Tomcat");
                        }else if (PlatformConfigHelper.isServicesTongWeb()){
                            record.setMidName("东方通");
                        }else if (PlatformConfigHelper.isServicesBes()){
                            record.setMidName("宝兰德");
                        }else if (PlatformConfigHelper.isServicesAasV10()){
                            record.setMidName("金蝶V10");
                        }
                        // Config rows for this server are matched on configName exactly; names
                        // other than xmx, xms, port, dbUrl and dbUser are ignored.
                        List<Map<String, String>> valueByServer = ConfigManageService.getInstance().getValueByServer(record.getId());
                        for (Map<String,String> config : valueByServer){
                            if ("xmx".equals(config.get("configName"))){
                                record.setXmx(config.get("value"));
                            }else if ("xms".equals(config.get("configName"))){
                                record.setXms(config.get("value"));
                            }else if ("port".equals(config.get("configName"))){
                                try{
                                    // The port entry's value is parsed as a MySQL connection to
                                    // get host and port, stored as "host:port". A parse failure is
                                    // swallowed and leaves dbPort unset.
                                    String ip1 = AppDbUtils.getDbIp(config.get("value"), "mysql");
                                    int dbPort = AppDbUtils.getDbPort(config.get("value"), AppDbUtils.getDbIp(config.get("value"), "mysql"));
                                    record.setDbPort(ip1+":"+dbPort);
                                }catch (Exception e){
                                    // 解析失败时忽略该配置项
                                }
                            }else if ("dbUrl".equals(config.get("configName"))){
                                record.setDbUrl(config.get("value"));
                            }else if ("dbUser".equals(config.get("configName"))){
                                record.setDbUser(config.get("value"));
                            }
                        }
                        // Servers missing from SERVER_MAP use their own server name for both the
                        // module name and the description.
                        ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverInfo1.getServerName());
                        if (serverRelation == null){
                            serverRelation = new ServerRelation();
                            serverRelation.setModuleName(serverInfo1.getServerName());
                            serverRelation.setChineseName(serverInfo1.getServerName());
                        }
                        record.setModuleName(serverRelation.getModuleName());
                        record.setServerDesc(serverRelation.getChineseName());
                        // Gateway and backserver records get no password hint.
                        if (!record.getServerName().contains("gateway") && !record.getServerName().contains("backserver")){
                            // Standalone deployments point to the config file found for the
                            // machine's ip, which shows as "null" if the ip was not in dbPath.
                            // Other deployments point to the Nacos config named by dataId.
                            if (NacosService.isStandAlone()){
                                String path = dbPath.get(record.getMachineInfo().getIp());
                                record.setDbPass("1.进入服务器"+record.getMachineInfo().getIp()+"；2.打开文件"+path+"；3.查看配置项spring.datasource.possword的对应值；4.若值为占位符，则查看weaver-env.properties配置文件的env."+ record.getServerName() +".spring.datasource.password配置项的值。");
                            }else {
                                record.setDbPass("1.登录nacos；2.查看"+record.getDataId()+"配置文件的spring.datasource.password配置项的值；3.若值为占位符，则查看weaver-env.properties配置文件的env."+ record.getServerName() +".spring.datasource.password配置项的值。");
                            }
                        }
                        // Each task works only through side effects on its record, so it returns
                        // null.
                        return null;
                    }, serverExecutor);
                    completableFutureArrayList.add(completableFuture);
                }

                // The stream only blocks until every task has finished; the collected list is
                // discarded. An exception inside any task is rethrown here by join as a
                // CompletionException.
                completableFutureArrayList.stream()
                        .map(CompletableFuture::join)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

            }else {
                for (ServerInfo record : serverInfoList) {
                    // nacos gets host:port/nacos, rabbitmq gets the host with fixed port 15672,
                    // and kibana and elasticsearch get host:port; other names keep their URL.
                    if ("nacos".equals(record.getServerName())){
                        record.setServerForUrl(record.getMachineInfo().getIp()+":"+record.getServerport()+"/nacos");
                    }else if ("rabbitmq".equals(record.getServerName())){
                        record.setServerForUrl(record.getMachineInfo().getIp()+":15672");
                    }else if ("kibana".equals(record.getServerName()) || "elasticsearch".equals(record.getServerName())){
                        record.setServerForUrl(record.getMachineInfo().getIp()+":"+record.getServerport());
                    }
                    record.setColony(false);
                }
                // Records are grouped by name; a name with more than one record is replaced by one
                // synthetic entry. For example, two elasticsearch records become one entry with a
                // random UUID id, colony true, both originals in colonyServer and the first one's
                // URL. That entry is appended at the end of the list.
                Map<String, List<ServerInfo>> stringListMap = serverInfoList.parallelStream().collect(Collectors.groupingBy(ServerInfo::getServerName));
                stringListMap.forEach((x, y) ->{
                    if (y.size() > 1){
                        serverInfoList.removeIf(z -> z.getServerName().equals(x));
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.setId(UUID.randomUUID().toString());
                        serverInfo.setServerName(x);
                        serverInfo.setColonyServer(y);
                        serverInfo.setServerForUrl(y.get(0).getServerForUrl());
                        serverInfo.setColony(true);
                        serverInfoList.add(serverInfo);
                    }
                });
            }
        }else {
            for (ServerInfo record : serverInfoList) {
                // List mode only: attach defaults to 0, then permissions are drawn from the
                // "server" menu group, or from "around" for around_server and E10_ELK.
                if (record.getAttach() == null){
                    record.setAttach(0);
                }
            }
            if (!"around_server".equals(type) && !"E10_ELK".equals(type)){
                this.addPermissions(serverInfoList,"server");
            }else {
                this.addPermissions(serverInfoList,"around");
            }
        }
        // e10-front is hidden when it is docker-deployed in an around-server container
        // environment, and always on Windows.
        if (ServiceUtil.isAroundServerContainerEnv()){
            serverInfoList.removeIf(serverInfo1 -> serverInfo1.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(serverInfo1.getServerName()));
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            serverInfoList.removeIf(serverInfo1 -> serverInfo1.getServerName().equals("e10-front"));
        }
        // With hideHadInstall at its default of "1", every server the container check reports is
        // removed, except e10-front.
        if (SystemSetting.getProperty("hideHadInstall","1").equals("1")) {
            serverInfoList.removeIf(serverInfo1 -> isServerHadInstallInContainerDeploy(serverInfo1.getServerName()) && !serverInfo1.getServerName().equals("e10-front"));
        }
        // Every remaining entry gets its merged-module services; weaver-im entries are overwritten
        // below with their IM sub-servers.
        serverInfoList.forEach(serverInfo1 -> serverInfo1.setIncludeServers(MergeModuleManager.getInstance().queryRealServiceIncludeInfoByServerName(serverInfo1.getServerName())));
        try {
            List<String> notContainerDeploys = new ArrayList<>();
            Map<String, String> images = new HashMap<>();
            List<BaseTools.DeploymentInfo> deploymentInfos = new ArrayList<>();
            List<BaseTools.StatefulsetsInfo> statefulsetsInfos = new ArrayList<>();
            if (ContainerUtil.isNewContainerDeploy()) {
                // The pod image, deployment and statefulset lookups each pass 10000 and run only
                // in the new container deployment, so the images map stays empty otherwise.
                images = K8s.K8S_COMMON_TOOLS.getPodImageMap(10000L);
                deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
                statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
            }
            for (ServerInfo serverInfo : serverInfoList) {
                // For Kubernetes-deployed services, the server name replaces the machine ip, the
                // port comes from kubectl and the image is looked up by machine name. A missing
                // image gets a placeholder label, and its id is queued for removal on
                // non-dashboard calls.
                if (ContainerUtil.isNewContainerDeploy() && ServiceUtil.isK8sDeploy(serverInfo.getServerName())) {
                    MachineInfo machineInfo = serverInfo.getMachineInfo();
                    machineInfo.setIp(serverInfo.getServerName());
                    serverInfo.setMachineInfo(machineInfo);
                    serverInfo.setServerport(KubectlTools.getPort(serverInfo.getServerName()));
                    serverInfo.setImage(images.get(machineInfo.getMachineName()) == null ? "未查询到镜像" : images.get(machineInfo.getMachineName()));
                    serverInfo.setContainerStatus("检查中");
                    if (!dashboard){
                        if (!images.containsKey(machineInfo.getMachineName())) {
                            notContainerDeploys.add(serverInfo.getId());
                        }
                    }
                }
                // In the new container deployment, dashboard calls skip the IM and leveldb lookups
                // below.
                if (ContainerUtil.isNewContainerDeploy()) {
                    if (dashboard) {
                        continue;
                    }
                }
                if (serverInfo.getServerName().equals("weaver-im")) {
                    try {
                        // An ImPropException marks the server with status 8 and keeps the error
                        // text as its check message, instead of failing the whole list.
                        List<ServerInfoIm> serverInfoIms = ImServerAction.getInstance().getImServers(serverInfo.getMachineInfo().getId(), serverInfo.getServerDir());
                        serverInfo.setIncludeServers(serverInfoIms.stream().map(serverInfoIm -> IncludeServer.builder().serverName(serverInfoIm.getServerName()).build()).collect(Collectors.toList()));
                    } catch (ImServerAction.ImPropException e) {
                        logger.error(e.getMessage(), e);
                        serverInfo.setServerstatus(8);
                        serverInfo.setCheckMessage(e.getMessage());
                    }
                }else if (serverInfo.getServerName().equals("weaver-im-leveldb")){
                    if (ImLevelDBServerAction.isMasterSalveDeploy()) {
                        // Only for master/slave deployments: the order label has master and slave
                        // replaced, and hasLeveldbNodes is 1 when the server has leveldb nodes, 0
                        // when not.
                        serverInfo.setLeveldbOrder(ImLevelDBServerAction.getInstance().getMachineOrderByServer(serverInfo.getId()).replace("master", "主").replace("slave", "从"));
                        serverInfo.setHasLeveldbNodes(CollectionUtils.isEmpty(ImLevelDBServerAction.getInstance().getLeveldbServersByServerId(serverInfo.getId())) ? 0 : 1);
                    }
                }
            }
            // With ContainerHideNormalServer at its default of "1", records queued above are
            // removed. Any exception in this block stops the loop where it occurred, and the
            // removal is then skipped.
            if (ContainerUtil.isNewContainerDeploy() && SystemSetting.getProperty("ContainerHideNormalServer","1").equals("1")) {
                serverInfoList.removeIf(serverInfo1 -> notContainerDeploys.contains(serverInfo1.getId()));
            }
        } catch (Exception e) {
            logger.error("查询im子服务列表失败", e);
        }
        // Display names are set last because every check above compares raw server names; moving
        // this earlier would stop those names from matching.
        for (ServerInfo serverInfo : serverInfoList) {
            serverInfo.setServerName(ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName()));
        }
    }

    public Object getServerThread(String serverId) {
        long currentTime = System.currentTimeMillis();
        Long lastCallTime = serverThreadLastCallTime.get(serverId);

        // A call within 5000 ms of the last accepted one for the same serverId gets HTTP 429.
        // After an accepted call at 1000, a call at 4000 (gap 3000) is rejected and one at 6500 is
        // accepted. Rejected calls do not update the timestamp.
        if (lastCallTime != null && (currentTime - lastCallTime) < SERVER_THREAD_CALL_INTERVAL) {
            logger.warn("调用频率过高，serverId: " + serverId + "，请等待至少5秒后再试");
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .body("请求过于频繁，请等待至少5秒后再试");
        }

        // The time is recorded before any work, so an attempt that later fails still starts the
        // 5-second wait.
        serverThreadLastCallTime.put(serverId, currentTime);

        List<ServerInfo> serverInfosByID = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        // Only the first record for the id is used.
        ServerInfo serverInfo = serverInfosByID.get(0);
        java.io.File jsFile = null;
        byte[] fileBytes = null;
        String fileName = serverInfo.getServerName() + "_thread.log";

        // 非主节点通过 HttpClient 调用从节点 API 生成线程日志
        if (serverInfo.getIsMasterNode() != 1) {
            // Non-master servers ask the node's agent at the machine ip to create the dump,
            // sending the server name with the CREATE_JSTACK action and the two timeout values
            // shown.
            Map<String, Object> req = new HashMap<String, Object>();
            req.put("serverName", serverInfo.getServerName());
            String responseJson = HttpClient.doPostSecurityByIp(
                "CREATE_JSTACK",
                serverInfo.getMachineInfo().getIp(),
                req,
                6000000,
                60000
            );
            try {
                com.alibaba.fastjson.JSONObject jsonResponse = com.alibaba.fastjson.JSONObject.parseObject(responseJson);
                // A null or unparsable reply, or a succeed flag that is absent or false, returns
                // HTTP 500 with the raw reply in the body.
                if (jsonResponse == null || !(Boolean) jsonResponse.getOrDefault("succeed", false)) {
                    logger.error("生成线程日志失败: " + responseJson);
                    return new org.springframework.http.ResponseEntity<String>(
                        "生成线程日志失败: " + responseJson, 
                        org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR
                    );
                }
                // 优先使用 base64 编码的 content
                if (jsonResponse.containsKey("content")) {
                    String encodedContent = jsonResponse.getString("content");
                    // Base64 content takes priority over filePath; the reply's fileName, when
                    // present, is prefixed with the server name for the download.
                    fileBytes = java.util.Base64.getDecoder().decode(encodedContent);
                    if (jsonResponse.containsKey("fileName")) {
                        fileName = serverInfo.getServerName() + "_" + jsonResponse.getString("fileName");
                    }
                } else if (jsonResponse.containsKey("filePath")) {
                    // 没有 content 时按文件路径读取
                    String filePath = jsonResponse.getString("filePath");
                    // The path from the reply is read from this process's own filesystem, and a
                    // read failure goes to the catch below as a 500.
                    fileBytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(filePath));
                    if (jsonResponse.containsKey("fileName")) {
                        fileName = serverInfo.getServerName() + "_" + jsonResponse.getString("fileName");
                    }
                } else {
                    logger.error("无法获取线程日志内容: " + responseJson);
                    return new org.springframework.http.ResponseEntity<String>(
                        "无法获取线程日志内容", 
                        org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR
                    );
                }
            } catch (Exception e) {
                logger.error("处理线程日志响应失败", e);
                return new org.springframework.http.ResponseEntity<String>(
                    "处理线程日志响应失败: " + e.getMessage(), 
                    org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR
                );
            }
        } else {
            // 本地处理
            jsFile = OPERATION_RULE.generateResinJstack(serverInfo.getPid(), serverInfo.getServerName(), serverInfo.getServerport());
            fileName = serverInfo.getServerName() + "_" + jsFile.getName();
            try {
                fileBytes = java.nio.file.Files.readAllBytes(jsFile.toPath());
            } catch (IOException e) {
                logger.error("读取线程日志文件失败", e);
                return new ResponseEntity<String>("读取线程日志文件失败: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }

        // 统一构建文件下载响应
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // The bytes are sent as an octet-stream attachment. The method returns Object so it
            // can hand back either this byte[] response or the String error responses.
            headers.setContentDispositionFormData("attachment", fileName);

            return new ResponseEntity<byte[]>(fileBytes, headers, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("创建文件下载响应失败", e);
            return new ResponseEntity<String>(
                "创建文件下载响应失败: " + e.getMessage(), 
                HttpStatus.INTERNAL_SERVER_ERROR
            );
        }
    }

    public ServerInfo getServerDetailById(String serverId){
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // Version data is matched by exact server name, using the first match. If assemblageFlag
        // is "1", the cluster list comes from assemblageData; otherwise updateTime is copied.
        JSONObject jsonObject = services.fuzzyServerVersion("1000", "1", "");
        List<JSONObject> data = (List<JSONObject>) jsonObject.get("data");
        //过滤匹配版本和更新时间
        if (data != null && data.size() > 0){
            List<JSONObject> findone = data.stream().filter(jsonObject1 -> jsonObject1.getString("serverName").equals(serverInfo.getServerName())).collect(Collectors.toList());
            if (findone.size() > 0){
                serverInfo.setVersion(findone.get(0).getString("version"));
                serverInfo.setAssemblageFlag(findone.get(0).getString("assemblageFlag"));
                if ("1".equals(serverInfo.getAssemblageFlag())){
                    serverInfo.setColonyServer(findone.get(0).getObject("assemblageData", List.class));
                }else {
                    serverInfo.setUpdateTime(findone.get(0).getString("updateTime"));
                }
            }
        }

        Map<String, String> rq = new HashMap<>();
        rq.put("serverId",serverInfo.getId());
        String url = null;
        String dbUser = null;
        try {
            // The DB url and username come from the server's Nacos config; a failure is logged,
            // and both fall back to empty strings.
            Map<String, String> db = UpDBUtils.getNacosDbConfig(rq);
            url = db.get("url");
            dbUser = db.get("username");
        } catch (Exception e) {
            logger.error("服务数据库url读取异常",e);
        }
        serverInfo.setDbUrl(url == null ? "" : url);
        serverInfo.setDbUser(dbUser == null ? "" : dbUser);
        List<ServerInfo> serverInfos = CollectionUtil.newArrayList(serverInfo);
        //给ecology赋值数据库属性
        setServerInfoDetails(serverInfo.getServertype(),true,false , serverInfos);
        return serverInfos.isEmpty() ? serverInfo : serverInfos.get(0);
    }


    public List<ServerLibraries> getServerLibrariesById(String serverId){
        List<ServerLibraries> rs = new ArrayList<>();
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // Only E10_MICRO services get a library listing; the listed gateway, IM, serverless and
        // IDE services return an empty list.
        if (!serverInfo.getServertype().equals("E10_MICRO") || serverInfo.getServerName().equals("weaver-gateway") || serverInfo.getServerName().equals("weaver-open-gateway") || serverInfo.getServerName().equals("weaver-im-leveldb") || serverInfo.getServerName().equals("weaver-im") || "weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName())){
            return rs;
        }
        if (StringUtils.isBlank(serverInfo.getRootdir())){
            logger.error("未扫描到代码路径");
            return rs;
        }
        try {
            // Libraries are read from the WEB-INF/lib folder under the server's root directory.
            String libPath = new File(serverInfo.getRootdir(),"WEB-INF/lib").getAbsolutePath();
            // On the master monitor machine the folder is listed locally. requireNonNull throws
            // when the path is not a readable directory, which the catch turns into an empty
            // result. Sizes are readable text, such as 2048 bytes as "2 KB".
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                rs.add(
                        ServerLibraries.builder()
                                .libPath(libPath)
                                .libFiles(Arrays.stream(Objects.requireNonNull(new File(libPath).list()))
                                        .map(lib -> {
                                            File libFile = new File(libPath, lib);
                                            return JarFileVO.builder()
                                                    .jarName(lib)
                                                    .fileSize(FileUtils.byteCountToDisplaySize(libFile.length()))
                                                    .lastModifyTime(
                                                            DateUtil.formatDateTime(new Date(libFile.lastModified()))
                                                    )
                                                    .build();
                                        })
                                        .collect(Collectors.toList()))
                                .build()

                );

            }else {
                rs.add(ServerLibraries.builder()
                        .libPath(libPath)
                        .libFiles(RemoteFileUtil.fileDetailList(libPath, serverInfo.getMachineInfo().getId())
                                .stream()
                                .map(lib ->
                                        JarFileVO.builder().jarName(lib.get("fileName"))
                                                .fileSize(FileUtils.byteCountToDisplaySize(Long.parseLong(String.valueOf(lib.get("fileSize")))))
                                                .lastModifyTime(DateUtil.formatDateTime(new Date(Long.parseLong(String.valueOf(lib.get("lastModifyTime"))))))
                                                .build()
                                )
                                .collect(Collectors.toList()))
                        .build())
                ;
            }

        }catch (Exception e){
            logger.error("getServerLibrariesById error",e);
        }

        return rs;

    }



    private void addPermissions(List<ServerInfo> serverInfoList,String permissionType) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();
        // 获取节点权限
        List<String> principal = loginUser.getPermissions();
        // Keeps permissions containing "maintain:" plus the type plus ":"; for type server,
        // "maintain:server:thread" matches and "maintain:around:thread" does not. With no match,
        // the servers keep their current permissions.
        List<String> collect1 = principal.stream().filter(x -> x.contains("maintain:" + permissionType + ":")).collect(Collectors.toList());
        //无该权限则返回
        if (CollectionUtils.isEmpty(collect1)){
            return;
        }
        QueryWrapper<MonitorMenu> query = new QueryWrapper<>();
        query.in("perms",collect1);
        // Every server is checked against the same set of menus, whose perms are among the user's
        // matching permissions.
        List<MonitorMenu> menu = monitorMenuMapper.selectList(query);
        if (CollectionUtils.isEmpty(menu)){
            return;
        }
        for (ServerInfo serverInfo : serverInfoList){
            List<PermissionDTO> result = new ArrayList<>();
            for (MonitorMenu monitorMenu : menu){
                // im、网关类服务及 Windows、容器部署下不提供线程权限
                if ("thread".equals(monitorMenu.getPerms().split(":")[monitorMenu.getPerms().split(":").length - 1]) && (serverInfo.getServerName().contains("weaver-im-leveldb") || serverInfo.getServerName().contains("weaver-gateway") || serverInfo.getServerName().contains("weaver-im") || serverInfo.getServerName().contains("weaver-open-gateway") || SystemUtils.IS_OS_WINDOWS || ContainerUtil.isContainerDeploy())){
                    continue;
                }
                result.add(PermissionDTO.builder().permissionName(monitorMenu.getMenuName()).permission(monitorMenu.getPerms().split(":")[monitorMenu.getPerms().split(":").length - 1]).build());
            }
            // Each server gets a new list, replacing any permissions it had.
            serverInfo.setPermissions(result);
        }
    }

    /**
     * Returns the third colon-separated segment: "a:b:c:d" gives "c", while "a:b" gives an empty
     * string.
     */
    public static String getSubString(String str) {
        String[] splitArr = str.split(":");
        if (splitArr.length >= 3) {
            return splitArr[2];
        } else {
            return "";
        }
    }

    public Object getAllServerList(Map<String, Object> requestParam) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        String includeInstall = (String)requestParam.get("includeInstall");
        // With includeInstall "1", results come from the resource center instead, each
        // server-machine map converted to a ServerInfo and code set to the total size; a null page
        // gives null.
        if (includeInstall != null && "1".equals(includeInstall)){
            PageInfo<Object> pageInfo = (PageInfo<Object>) new ResourceCenterService().moreServer(requestParam);
            if (pageInfo != null){
                List<Object> serverInfos = new ArrayList<>();
                for (Object obj : pageInfo.getContent()){
                    Map<String,Object> serverMachine = (Map<String, Object>) obj;
                    ServerInfo serverInfo = serverInfoManager.makeServerMachineToServerInfo(serverMachine);
                    serverInfos.add(serverInfo);
                }
                Map<String,Object> rs = new HashMap<>();
                rs.put("code",pageInfo.getTotalSize());
                rs.put("data",serverInfos);
                return rs;
            }
            return null;
        }
        Integer rows = (Integer)requestParam.get("pageSize");
        Integer page = (Integer)requestParam.get("currentPage");
        Integer serverStatus = (Integer)requestParam.get("serverStatus");
        String searchInput = (String)requestParam.get("searchInput");
        List<String> keywords = new ArrayList<>();
        if(rows==null){
            rows =10;
        }
        if(page==null){
            page=1;
        }
        if (StringUtils.isNotEmpty(searchInput)) {
            try{
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        Page<ServerInfo> serverInfoPage = new Page<>(page,rows);
        // This path filters only by status and keywords, with no type or role limit;
        // docker-deployed e10-front entries are then dropped.
        IPage<ServerInfo> serverInfoIPage = serverInfoManager.getByKeywordAndStatusForPage(serverInfoPage,serverStatus,keywords);
        List<ServerInfo> serverInfos = serverInfoIPage.getRecords();
        serverInfos.removeIf(server -> server.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(server.getServerName()));
        Map<String,Object> rs = new HashMap<>();
        rs.put("code",serverInfoIPage.getTotal());
        rs.put("data",serverInfos);
        return rs;
    }


    /**
     * Same paging and keyword rules as getServerList, but always uses the caller's role with cold
     * 0 and no attach or serverId filter. It returns the raw records without enrichment.
     */
    public List<ServerInfo> getServerListByParm(Map<String, Object> requestParam,String type){
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        Integer rows = (Integer)requestParam.get("pageSize");
        Integer page = (Integer)requestParam.get("currentPage");
        Integer serverStatus = (Integer)requestParam.get("serverStatus");
        String searchInput = (String)requestParam.get("searchInput");
        List<String> keywords = new ArrayList<>();
        if(rows==null){
            rows =10;
        }
        if(page==null){
            page=1;
        }
        if (StringUtils.isNotEmpty(searchInput)) {
            try{
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        Page<ServerInfo> serverInfoPage = new Page<>(page,rows);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        query.eq("user_id", loginUser.getUser().getId());
        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(query);
        IPage<ServerInfo> serverInfoIPage = serverInfoManager.getByTypeAndKeywordAndStatusForPage(serverInfoPage,type,serverStatus,keywords,0,null,monitorUserRole.getRoleId(),null);
        return serverInfoIPage.getRecords();
    }

    /**
     * The service of that name is already installed in the container deploy (so the install list
     * hides it).
     */
    private boolean isServerHadInstallInContainerDeploy(String serverName) {
        // The container check on the server name decides whether setServerInfoDetails hides the
        // server.
        return ServiceUtil.isContainerServer(serverName);
    }
}
