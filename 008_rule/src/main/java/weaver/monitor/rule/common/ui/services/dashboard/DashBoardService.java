/*
 * Serves a monitoring dashboard as a lazily created singleton. It manages async-profiler tasks,
 * reading profiler output from the local disk when the target server is on the master node and
 * asking that machine's agent over HTTP otherwise. It stores dashboard templates as model, grid,
 * card and link rows through MyBatis-Plus mappers, and it builds home-page counts, license expiry
 * days and system address tables. It also produces paged and status summaries of agents, servers,
 * warnings and machine load. The static mappers, the cached version string with its refresh
 * timestamp, and the download root are shared by every caller.
 */
package weaver.monitor.rule.common.ui.services.dashboard;

import cn.hutool.core.lang.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DashBoardCardConstant;
import weaver.monitor.rule.common.constant.UserSettingNameConstant;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.AsprofTask;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.entity.dashboard.CardGrid;
import weaver.monitor.rule.common.entity.dashboard.Model;
import weaver.monitor.rule.common.entity.dashboard.ModelGrid;
import weaver.monitor.rule.common.entity.dashboard.ModelGridCard;
import weaver.monitor.rule.common.entity.user.UserSettings;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.mapper.AsprofTaskMapper;
import weaver.monitor.rule.common.mapper.CardGridMapper;
import weaver.monitor.rule.common.mapper.CardMapper;
import weaver.monitor.rule.common.mapper.GridMapper;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.ModelGridCardMapper;
import weaver.monitor.rule.common.mapper.ModelGridMapper;
import weaver.monitor.rule.common.mapper.ModelMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.UserSettingsMapper;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.operationLog.manager.OperationManager;
import weaver.monitor.rule.common.response.HomePageResp;
import weaver.monitor.rule.common.ui.constant.ServerState;
import weaver.monitor.rule.common.ui.dto.LogListDTO;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.MysqlService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.OracleAgentServer;
import weaver.monitor.rule.common.ui.services.WarnCenterService;
import weaver.monitor.rule.common.ui.systemMigration.services.CalcAllServerVersionMd5Service;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.RsUtils;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.WProfilerDoTrace;
import weaver.monitor.rule.common.ui.vo.SysInfoVO;
import weaver.monitor.rule.common.ui.vo.WarnStatistic;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.WaringMessageDTO;
import weaver.monitor.vo.input.AsyncIptVO;
import weaver.monitor.vo.output.SystemOutOptVO;
import weaver.monitor.vo.output.dashboard.GridVO;
import weaver.monitor.vo.output.dashboard.ModelVO;

/**
 * Instances come from getInstance; the mapper beans are static and resolved from the Spring
 * context when the class is first initialized, so the context must be up before any use.
 */
public class DashBoardService {
    private static final Logger LOGGER = Logger.getLogger(DashBoardService.class);
    /**
     * Used for the raw SQL in getServerInfoByIds, getWarnStatistics, getHighWarningList and
     * getServerLoad; the other queries go through the mappers.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static ModelMapper modelMapper = SpringContextUtil.getBean(ModelMapper.class);
    private static CardMapper cardMapper = SpringContextUtil.getBean(CardMapper.class);
    private static GridMapper gridMapper = SpringContextUtil.getBean(GridMapper.class);
    private static CardGridMapper cardGridMapper = SpringContextUtil.getBean(CardGridMapper.class);
    private static ModelGridMapper modelGridMapper = SpringContextUtil.getBean(ModelGridMapper.class);
    private static ModelGridCardMapper modelGridCardMapper = SpringContextUtil.getBean(ModelGridCardMapper.class);
    private static UserSettingsMapper userSettingsMapper = SpringContextUtil.getBean(UserSettingsMapper.class);
    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    private static OperatorService operatorService = OperatorService.getInstance();
    /**
     * Supplies the master node's MonitorInfo for profiler paths and the paged machine list for the
     * home page.
     */
    private MonitorAgentService server =new MonitorAgentService();
    private MysqlService mysqlService=MysqlService.getInstance();
    /**
     * Used only by getHomePage to check the license and read its expiry message.
     */
    LicenseService service=new LicenseService();


    /**
     * Epoch millis of the last ec_version read by getVersion; 0 means never read. It is public,
     * static and shared, and it gates the hourly refresh.
     */
    public static long lastUpdateCacheTime = 0;
	/**
	 * Cached version string, written by getVersion and getE10Version, read back by getE10Version.
	 */
	private static String version=null;
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private AsprofTaskMapper asprofTaskMapper = SpringContextUtil.getBean(AsprofTaskMapper.class);

    /**
     * Returns a fixed link whose time range and query variables are written into the string;
     * nothing is computed per call.
     */
    public String getGrafanaDashboardUrl(){
        return "http://203.0.113.60:3000/d/YjBQpCfVz/e5ba94-e794a8-e79b91-e68ea7?from=2024-11-19T02:23:51.427Z&to=2024-11-19T02:38:51.428Z&var-Service=e10-base&var-Ip=203.0.113.62&refresh=5m";
    }

    /**
     * Returns every task whose status is not "-1". For type "1" tasks it sets showValue to
     * "serverName:port" of the first server whose id equals valueAsprof, so that lookup must
     * return at least one server.
     */
    public Object getAsprofTask (){

        QueryWrapper<AsprofTask> query =new QueryWrapper<>();
        // Status "-1" is the value updateAsprofTask handles as removal, so removed tasks never
        // show in the list.
        query.ne("status","-1");
        List<AsprofTask> asprofTasks =asprofTaskMapper.selectList(query);
        for (AsprofTask asprofTask:asprofTasks){
            if ("1".equals(asprofTask.getType())){
                String value = asprofTask.getValueAsprof();
                List<ServerInfo> serverInfosByID = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(value);
                asprofTask.setShowValue(serverInfosByID.get(0).getServerName()+":"+serverInfosByID.get(0).getServerport());
            }

        }
        return  asprofTasks;
    }
    /**
     * Lists the profiler .log files of one task. Tasks whose type is not "1" get an empty list.
     * For a non-master server the list comes back from the agent on that machine; for the master
     * node the directory is read in place.
     */
    public List<LogListDTO> getAsprofLog(AsyncIptVO asyncIptVO){

        List<LogListDTO> result=new ArrayList<LogListDTO>();
        Map<String,Object> map =new HashMap<>();
        map.put("id",asyncIptVO.getTaskId());
        List<AsprofTask> asprofTasks = asprofTaskMapper.selectByMap(map);
        AsprofTask asprofTask = asprofTasks.get(0);
        if ("1".equals(asprofTask.getType())){

            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(asprofTask.getValueAsprof());
            ServerInfo serverInfo = serverInfos.get(0);
            // Any isMasterNode value other than 1 takes the remote path.
            if(serverInfo.getIsMasterNode()!=1){

                List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
                List<MachineInfo> collect = machineInfos.stream().filter(x -> x.getIp().equals(serverInfo.getMachineInfo().getIp())).collect(Collectors.toList());
                String monitorDir = "";
                // Outside Tomcat the directory comes from MachineInfoManager, mapped through
                // XcUtils.transToDomainsPath. Under Tomcat it is the monitorDir of the enabled
                // machine with the same IP, so such a machine must be enabled or get(0) fails.
                if(!PlatformConfigHelper.isTomcat()){
                    monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()));
                }else{
                    monitorDir=collect.get(0).getMonitorDir();
                }
                Map<String,Object> paramMap = new HashMap<>();
                // The agent expects installPath as a JSON array string; here it holds one path,
                // monitorDir + "/app/async-profiler/" + the task's server id.
                paramMap.put("installPath", JSONObject.toJSONString(Arrays.asList(monitorDir+"/app/async-profiler/"+asprofTask.getValueAsprof())));
                paramMap.put("ip", serverInfo.getMachineInfo().getIp());
                String response = HttpClient.doPostSecurityByIp("GETFILELIST", serverInfo.getMachineInfo().getIp(), paramMap, 6000000, 60000);

                // Only a non-empty reply whose status is 1 is used; its data field is itself a
                // JSON string and is parsed into the returned list. Any other reply falls through
                // to the empty result.
                if (StringUtils.isNotEmpty(response)){
                    JSONObject responseJson = JSON.parseObject(response);
                    Integer status =(Integer) responseJson.get("status");
                    if (status==1){
                        String data = (String)responseJson.get("data");
                        List<LogListDTO> logListDTO =JSONObject.parseObject(data,List.class);
                        return logListDTO;
                    }
                }
            }else{
                // Master branch: the same relative directory is read under the master's monitorDir
                // on the local disk.
                MonitorInfo masterInfo = server.getMasterInfo();
                List<LogListDTO> fileList = new ArrayList<LogListDTO>();
                // A one-element list, so the loop below runs once; the shape matches the array
                // sent to remote agents.
                List<String> installPath = Arrays.asList(masterInfo.getMonitorDir() + "/app/async-profiler/"+asprofTask.getValueAsprof());
                for (String folderPath : installPath) {
                    File folder = new File(folderPath);
                    // A missing path or a plain file yields no entries. listFiles returns null on
                    // an I/O error, which is skipped by the null check.
                    if (folder.isDirectory()) {
                        File[] files = folder.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                long fileSize = file.length();
                                long lastModified = file.lastModified();
                                // The long lastModified is formatted as a Number by
                                // SimpleDateFormat; a file of 2048 bytes is reported as "2048B".
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String lastModifiedStr = sdf.format(lastModified);


                                // Only names ending in ".log" are listed, and fileName carries the
                                // full path, not just the name.
                                if (file.getName().endsWith(".log")) {
                                    fileList.add(LogListDTO.builder()
                                            .fileName(file.getPath())
                                            .ip(masterInfo.getIp())
                                            .fileSize(fileSize+"B")
                                            .lastModifiedStr(lastModifiedStr)
                                            .build());
                                }
                            }
                        }
                    }
                    // Appended once per folder; with the single path above this copies the whole
                    // local list into the result.
                    result.addAll(fileList);

                }

            }

        }
        return result;

    }

    /**
     * Rejects the new task when an active (status not "-1") type "1" task already targets the same
     * server value, whatever type the new task has. It then copies value into valueAsprof, starts
     * logNum at "0" and status at "1", and returns true when one row was inserted.
     */
    public Boolean createAsprofTask(AsprofTask asprofTask){

        QueryWrapper<AsprofTask> query =new QueryWrapper<>();
        query.eq("value_asprof",asprofTask.getValue());
        query.eq("type","1");
        query.ne("status","-1");
        List<AsprofTask> asprofTasks = asprofTaskMapper.selectList(query);
        if (!CollectionUtils.isEmpty(asprofTasks)){
            // Code "500" with a message saying the same task already exists; the exception
            // propagates to the caller instead of returning false.
            throw new BaseException("500","已存在相同任务，请修改后再试");
        }
        asprofTask.setValueAsprof(asprofTask.getValue());
        asprofTask.setLogNum("0");
        asprofTask.setStatus("1");
        int insert = asprofTaskMapper.insert(asprofTask);
        return insert>0;
    }

    /**
     * Status "-1" means removal: the profiler output of the server named by value is cleared,
     * locally for the master node and through the agent's CLEAR_LOG action otherwise. Any other
     * status runs the duplicate check excluding the task itself. Both paths end in updateById.
     */
    public Boolean updateAsprofTask(AsprofTask asprofTask){

        if("-1".equals(asprofTask.getStatus())){
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(asprofTask.getValue());
            ServerInfo serverInfo = serverInfos.get(0);
            if (serverInfo.getIsMasterNode()==1){
                // The master clears <webapp root>/async-profiler/<server id>; only the directory's
                // direct entries are deleted and the directory itself stays.
                File file2 = new File(RuntimeUtil.getWebAppRootPath()+ File.separator+ "async-profiler"+ File.separator+ serverInfo.getId());
                File[] files = file2.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }else{

                // Starts from the configured monitor dir; outside Tomcat it is replaced by the
                // domains-path form, the same mapping getAsprofLog uses.
                String monitorDir = MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp());
                if(!PlatformConfigHelper.isTomcat()){
                    monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()));
                }

                Map<String,Object> req =new HashMap<>();
                req.put("path",monitorDir+ File.separator+"app" +File.separator +"async-profiler"+ File.separator+serverInfo.getId());
                req.put("delete","1");

                // The request carries the directory path and delete "1" so the agent removes the
                // files rather than only listing them.
                String respon = HttpClient.doPostSecurityByIp("CLEAR_LOG", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                try {
                    // The reply is parsed only as a check and any failure is swallowed, so a
                    // cleanup error never blocks the status update below.
                    JsonUtil.toObjectMap(respon);
                }catch (Exception e){}

            }
        }else{
            // Same duplicate rule as createAsprofTask, except that the only match may be the task
            // itself. For example, task 5 keeping value "s1" passes, while task 6 moving to "s1"
            // throws.
            QueryWrapper<AsprofTask> query =new QueryWrapper<>();
            query.eq("value_asprof",asprofTask.getValue());
            query.eq("type","1");
            query.ne("status","-1");
            // valueAsprof follows value on every non-removal update, so the stored server id
            // changes together with the task's target.
            asprofTask.setValueAsprof(asprofTask.getValue());
            List<AsprofTask> asprofTasks = asprofTaskMapper.selectList(query);
            if (!CollectionUtils.isEmpty(asprofTasks)){
                for (AsprofTask task :asprofTasks){
                    if(!asprofTask.getId().equals(task.getId())){
                        throw new BaseException("500","已存在相同任务，请修改后再试");
                    }
                }

            }
        }
        // Reached on both branches, so a removal also writes the new status through this update.
        int i = asprofTaskMapper.updateById(asprofTask);
        return i>0;
    }
    /**
     * Runs the profiler analysis for a task's server. On the master node it is delegated to
     * WProfilerDoTrace with the local directory. Otherwise the agent runs ANALYSEASPROFLOG and the
     * produced file is downloaded, and a "downLog/..." path is returned. Every failure and any
     * non-type-"1" task returns null.
     */
    public Object analyseAsprofLog(AsyncIptVO asyncIptVO){

        List<LogListDTO> result=new ArrayList<LogListDTO>();
        Map<String,Object> map =new HashMap<>();
        map.put("id",asyncIptVO.getTaskId());
        List<AsprofTask> asprofTasks = asprofTaskMapper.selectByMap(map);
        AsprofTask asprofTask = asprofTasks.get(0);
        if ("1".equals(asprofTask.getType())) {

            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(asprofTask.getValueAsprof());
            ServerInfo serverInfo = serverInfos.get(0);
            if(serverInfo.getIsMasterNode()==1){

                MonitorInfo masterInfo = server.getMasterInfo();
                try {

                    // The path and serverName are written into the caller's VO before delegation,
                    // so the analysis sees the resolved directory.
                    asyncIptVO.setPath(masterInfo.getMonitorDir()+"/app/async-profiler/"+asprofTask.getValueAsprof());
                    asyncIptVO.setServerName(serverInfo.getServerName());
                    return WProfilerDoTrace.analyseAsprofLog(asyncIptVO,masterInfo);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else{

                List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
                List<MachineInfo> collect = machineInfos.stream().filter(x -> x.getIp().equals(serverInfo.getMachineInfo().getIp())).collect(Collectors.toList());
                // serverName is set before the VO is serialized below, so the agent receives it.
                asyncIptVO.setServerName(serverInfo.getServerName());


                Map<String,Object> paramMap = new HashMap<>();
                // Unlike getAsprofLog, the enabled machine's monitorDir is used here whatever the
                // platform, so an enabled machine with that IP must exist.
                paramMap.put("installPath", JSONObject.toJSONString(Arrays.asList(collect.get(0).getMonitorDir()+"/app/async-profiler/"+asprofTask.getValueAsprof())));
                paramMap.put("asyncIptVO", JSONObject.toJSONString(asyncIptVO));
                paramMap.put("ip", serverInfo.getMachineInfo().getIp());
                String respon = HttpClient.doPostSecurityByIp("ANALYSEASPROFLOG", serverInfo.getMachineInfo().getIp(), paramMap, 6000000, 60000);

                Map<String, Object> resmap =null;
                try {
                    resmap = JsonUtil.toObjectMap(respon);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only status 1 triggers the download; a parse failure leaves resmap null and the
                // method returns null.
                if (resmap != null && (Integer)resmap.get("status")==1){
                    String downlog = downlog(resmap, null, serverInfo.getMachineInfo().getIp(), " ");
                    return "downLog/"+downlog.split(Pattern.quote("download"+File.separator))[1].replace(File.separator,"/");                }

            }
        }
        return null;
    }
     /**
      * Fetches the file that the remote analysis wrote, using the agent's /robot endpoint with
      * action COLLECTLOAD and the file path from the reply's data map. It is saved under a new
      * folder in monitorappdata, and the local file path is returned.
      */
     private String downlog( Map<String, Object> resmap, Map<String, Object> req,
			String ip, String targetPage) {
		 MonitorAgentService service =new MonitorAgentService();
		 Map<String,Object> data=new HashMap<>();
		 data.put("filePath", ((Map<String,Object>)(resmap.get("data"))).get("filePath")+"");
		 data.put("action","COLLECTLOAD");
		 data.put("pluginId","e-monitor-robot-e10");
		 // The agent's registered port for this IP builds the URL, so the agent must be registered
		 // or the port lookup fails.
		 Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
		 String url="http://"+ip+":"+monitoragent.get("port")+"/robot";
		 // Folder name is the current minute as yyyyMMddHHmm plus Math.round((random+1)*1000), a
		 // number from 1000 to 2000; random 0.4567 gives 1456.7, rounded to 1457.
		 String uuid=	monitorappdata+DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMddHHmm")+""+Math.round((Math.random()+1)*1000)+File.separator;
		 // The local file keeps the name the agent reported in data.fileName.
		 String filepath=uuid+((Map<String,Object>)(resmap.get("data"))).get("fileName")+"";
		 HashMap<String, String> map = new HashMap<String, String>();
		 map.put("targetPage", targetPage);
		 map.put("ip", ip);
		 // Extra values for the download call: the target page, the IP and the file size from the
		 // agent's reply, all as strings.
		 map.put("msg", ((Map<String,Object>)(resmap.get("data"))).get("fileSize")+"");
		 HttpClient.postDownLoadSecurity(url, data, filepath, 1800000, 60000, map);
		 
		return filepath;
	}
	 /**
	  * Download root <webapp root><sep>download<sep>, set once in the static block below; the
	  * "download" segment is what analyseAsprofLog splits on.
	  */
	 private static String monitorappdata=null;
	 static {
		 monitorappdata=String.format("%s%s%s%s", RuntimeUtil.getWebAppRootPath(),File.separator,"download",File.separator);
	}
	/**
	 * Holder idiom: the JVM initializes this nested class only on the first getInstance call, so
	 * the single instance is created lazily and exactly once.
	 */
	private static class DashBoardServiceHolder {
        private final static DashBoardService dashBoardService = new DashBoardService();
    }

    public static DashBoardService getInstance() {
        return DashBoardServiceHolder.dashBoardService;
    }

    public ModelVO getActiveDashBoardLayout(String userName) {
        //有可用的elasticsearch服务时使用模板1，否则使用模板2
        List<ServerInfo> serverInfos = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");

        // A null or empty list of available services both select template "2".
        ModelVO rs;
        if (null == serverInfos || serverInfos.size() == 0){
            rs = modelMapper.getModelVOByMId("2");
        }else {
            rs = modelMapper.getModelVOByMId("1");
        }
        return rs;
    }

    public ModelVO getDashBoardLayoutById(String id) {
        return modelMapper.getModelVOByMId(id);
    }

    /**
     * 获取所有模板
     *
     * @param currentPage
     * @param pageSize
     * @param searchInput
     * @param userName
     * @return
     */
    public Object getDashBoardModels(int currentPage, int pageSize, String searchInput, String userName) {
        // The active template is resolved once and compared with each record of the page below.
        ModelVO modelVO = getActiveDashBoardLayout(userName);
        IPage<Model> page = new Page<>(currentPage, pageSize);
        // Only enabled templates are searched. The and(...) groups the two likes, so the query is
        // enable = 1 AND (show_name LIKE '%x%' OR model_desc LIKE '%x%'), and the OR cannot bypass
        // the enable filter.
        IPage<Model> modelIPage = modelMapper.selectPage(page, new LambdaQueryWrapper<Model>().eq(Model::getEnable, 1)
                .and(modelLambdaQueryWrapper ->
                        modelLambdaQueryWrapper.like(Model::getShowName,
                                searchInput).or()
                                .like(Model::getModelDesc, searchInput))
        );
        // The page is turned into a JSONObject so an extra "active" flag can be added to each
        // record; "records" is the page's record list in that JSON.
        JSONObject rs = (JSONObject) JSONObject.toJSON(modelIPage);
        //标记每个模板是否为当前激活模板
        JSONArray jsonArray = rs.getJSONArray("records");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jso = jsonArray.getJSONObject(i);
            jso.put("active", jso.get("id").equals(modelVO.getId()));
        }
        return rs;
    }

    /**
     * 删除指定模板
     *
     * @param ids
     * @return
     */
    public boolean deleteDashBoardModels(List<String> ids) {
        // User settings that point at any of these ids as the active template are deleted first.
        // Then only non-default (def 0) templates are disabled. Default ones stay enabled, though
        // their settings are still removed. Returns false when no template row changed, for
        // example when every id is a default.
        userSettingsMapper.delete(new LambdaUpdateWrapper<UserSettings>().eq(UserSettings::getSettingName, UserSettingNameConstant.DASHBOARD_ACTIVE_MODEL)
                .in(UserSettings::getSettingValue, ids));
        int update = modelMapper.update(null, new LambdaUpdateWrapper<Model>().set(Model::getEnable, 0)
                .eq(Model::getDef, 0).in(Model::getId, ids));
        return (update > 0);
    }

    /**
     * 激活指定模板
     *
     * @param userName
     * @param modelId
     * @return
     */
    public boolean activateDashBoardModels(String userName, String modelId) {
        // Looks up the user's enabled active-template setting; selectOne expects at most one
        // matching row. With none, a new row is inserted, otherwise the existing row's value is
        // overwritten.
        UserSettings userSetting = userSettingsMapper.selectOne(new LambdaQueryWrapper<UserSettings>()
                .eq(UserSettings::getUserId, userName)
                .eq(UserSettings::getSettingName, UserSettingNameConstant.DASHBOARD_ACTIVE_MODEL)
                .eq(UserSettings::getEnable, 1));
        if (userSetting == null) {
            // New settings get a random UUID id, the same creation and modification time, and
            // enable 1, so the lookup above finds them next time.
            userSetting = UserSettings.builder()
                    .id(UUID.randomUUID().toString())
                    .userId(userName)
                    .settingName(UserSettingNameConstant.DASHBOARD_ACTIVE_MODEL.name())
                    .settingValue(modelId)
                    .createTime(new Date())
                    .modifyTime(new Date())
                    .enable(1)
                    .build();
            int insert = userSettingsMapper.insert(userSetting);
            return (insert > 0);
        }
        userSetting.setSettingValue(modelId);
        int i = userSettingsMapper.updateById(userSetting);
        return  (i > 0);
    }

    /**
     * Counts applications and middleware for the alarm view. Abnormal counts are totals minus
     * normal counts: 10 ecology servers with 7 normal give serverAbnormal 3, and E10_ELK 2 plus
     * around_server 5 with 1 plus 4 normal give aroundNormal 5 and aroundAbnormal 2.
     */
    public HomePageResp alarmView() {
        //应用总数
        ServerInfoManager.getInstance(ActionType.OTHER);
        Map<String,Object> requestBody=new HashMap<String,Object>();
        requestBody.put("currentPage",1);
        // One page of up to 9999 entries is requested so that each list holds every server; counts
        // above that would be capped.
        requestBody.put("pageSize",9999);
        requestBody.put("searchInput","");
        RobotServerAction.getInstance().getServerlist();
        List<ServerInfo> serverInfoList = getServerInfos(requestBody, "ecology");


        //中间件数量
        requestBody.put("searchInput","");
        List<ServerInfo> serverInfoListE10_ELK = getServerInfos(requestBody, "E10_ELK");
        requestBody.put("searchInput","");
        List<ServerInfo> serverInfoListAroundServer = getServerInfos(requestBody, "around_server");

        //应用正常数量
        requestBody.put("searchInput","");
        // serverStatus 6 is added to the shared map only after all the totals were fetched; it
        // stays for the next two calls, so reordering these blocks would filter the totals too.
        requestBody.put("serverStatus",6);
        List<ServerInfo> serverInfoListNormal = getServerInfos(requestBody, "ecology");

        //中间件正常数量
        requestBody.put("searchInput","");
        requestBody.put("serverStatus",6);
        List<ServerInfo> aroundNormalE10_ELK = getServerInfos(requestBody, "E10_ELK");
        requestBody.put("searchInput","");
        requestBody.put("serverStatus",6);
        List<ServerInfo> aroundNormalaround_server = getServerInfos(requestBody, "around_server");



        // Null or empty results become empty lists so the size arithmetic below cannot fail.
        if (CollectionUtils.isEmpty(serverInfoList)){
            serverInfoList=new ArrayList<>();
        }

        if (CollectionUtils.isEmpty(serverInfoListNormal)){
            serverInfoListNormal=new ArrayList<>();
        }

        if (CollectionUtils.isEmpty(aroundNormalE10_ELK)){
            aroundNormalE10_ELK=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(aroundNormalaround_server)){
            aroundNormalaround_server=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(serverInfoListE10_ELK)){
            serverInfoListE10_ELK=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(serverInfoListAroundServer)){
            serverInfoListAroundServer=new ArrayList<>();
        }

        HomePageResp build = HomePageResp.builder()
                .serverNum(serverInfoList.size())
                .serverNormal(serverInfoListNormal.size())
                .serverAbnormal(serverInfoList.size()-serverInfoListNormal.size())
                .aroundNormal(aroundNormalE10_ELK.size()+aroundNormalaround_server.size())
                .aroundAbnormal(serverInfoListE10_ELK.size()+serverInfoListAroundServer.size()-aroundNormalE10_ELK.size()-aroundNormalaround_server.size())
                .build();

        return build;
    }

    //首页系统信息
    public List<SysInfoVO> getSysInfo() {
        // Builds two groups of label-to-address maps for the home page: user access addresses and
        // access-layer addresses. LinkedHashMap keeps the labels in insertion order for display.
        List<SysInfoVO> result=new ArrayList<>();

        //获取系统设置
        SystemOutOptVO systemOut = operatorService.getSystemOut();
        //获取IM
        NacosUtil.getSingleConfigByDataId("weave.properties", "weaver.dataMap[im.domain]");
        serverInfoMapper.queryAll();
        Map<String, String> comServerList = new HashMap<>();

        //获取微服务及其合并的服务
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        for (ServerInfo serverInfo : serverInfos) {
            String mergeService = ServiceUtil.getMergeServiceForkey(serverInfo.getServerName(), "merge_metadata_services");
            if (org.apache.commons.lang3.StringUtils.isEmpty(mergeService)){
                continue;
            }
            String[] split = mergeService.split(",");


            for (String s :split){
                comServerList.put(s,serverInfo.getServerName());
            }
        }
        // The server hosting the message service is found through the merge map; it is null when
        // no server lists it.
        String serverName = comServerList.get("weaver-em-msg-service");
        //消息地址
        String pc_connect_url=null;
        String pc_connect_port=null;
        String app_connect_url=null;
        String app_connect_port=null;
        String  ws_domain=null;

        // When serverName is null, equals(null) matches nothing, so collect is empty and the
        // message settings query below is skipped.
        List<ServerInfo> collect = serverInfos.stream().filter(x -> x.getServerName().equals(serverName)).collect(Collectors.toList());
        //获取im服务
        List<ServerInfo> weaver_im = serverInfos.stream().filter(x -> x.getServerName().equals("weaver-im")).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(collect)){
            String id = collect.get(0).getId();

            long l = System.currentTimeMillis();
            try {
                UpDBUtils dbUtils =new UpDBUtils();
                // The message access settings are read from the database reached through that
                // server's id. The last row wins, and any failure becomes BaseException 21001 that
                // aborts the whole method.
                dbUtils.executeQuery(id,"select * from em_msg_access_setting",new Object[0]);
                while (dbUtils.next()){
                    pc_connect_url= dbUtils.getString("pc_connect_url");
                    pc_connect_port= dbUtils.getString("pc_connect_port");
                    app_connect_url= dbUtils.getString("app_connect_url");
                    app_connect_port= dbUtils.getString("app_connect_port");
                    ws_domain=dbUtils.getString("ws_domain");
                }
            } catch (Exception e) {
                throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        //用户访问地址
        map.put(HttpResponse.gjhStringBuilder("PC访问地址（内网）"), systemOut.getOaPrivateURL());
        map.put(HttpResponse.gjhStringBuilder("PC访问地址（外网）"), systemOut.getOaOnlineURL());
        // The mobile access entry uses the same online URL as the external PC entry.
        map.put(HttpResponse.gjhStringBuilder("移动访问地址"), systemOut.getOaOnlineURL());
        // When the database has a mobile message URL, both message entries are built from the
        // stored values joined with no separator added.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(app_connect_url)) {
            map.put(HttpResponse.gjhStringBuilder("移动消息地址"), app_connect_url + app_connect_port);
            map.put(HttpResponse.gjhStringBuilder("PC消息连接地址"), pc_connect_url + pc_connect_port+ws_domain);
        }else{

            // Fallback: the weaver-im server's sub-services are read and the first
            // weaver-im-connect TCP port list, "a,b", is used. Any failure, such as no weaver-im
            // server, is printed and both message entries are left out.
            try {
                List<ServerInfoIm> imServers = ImServerAction.getInstance().getImServers(weaver_im.get(0).getMachineInfo().getId(),weaver_im.get(0).getServerDir());
                List<ServerInfoIm> collect1 = imServers.stream().filter(x -> x.getServerName().equals("weaver-im-connect")).collect(Collectors.toList());
                ServerInfoIm serverInfoIm = collect1.get(0);
                String serverTcpPort = serverInfoIm.getServerTcpPort();
                String[] split = serverTcpPort.split(",");
                String ip = weaver_im.get(0).getMachineInfo().getIp();
                String port1 =split[0];
                // With one port, split[1] throws, the error is swallowed, and port2 keeps the
                // first port, so both entries use it.
                String port2 =split[0];
                try {
                    port2 =split[1];
                }catch (Exception e){}

                // The port containing "70" goes to the PC entry: "7070,5222" gives PC ip:7070 and
                // mobile ip:5222, and "5222,7070" gives the same pair through the else branch.
                if (port1.contains("70")){
                    map.put(HttpResponse.gjhStringBuilder("PC消息连接地址"),ip+":"+port1);
                    map.put(HttpResponse.gjhStringBuilder("移动消息地址"),ip+":"+port2);

                }else{
                    map.put(HttpResponse.gjhStringBuilder("PC消息连接地址"),ip+":"+port2);
                    map.put(HttpResponse.gjhStringBuilder("移动消息地址"),ip+":"+port1);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        result.add(SysInfoVO.builder().name("用户访问地址").description("用户实际可以通过哪些地址访问我们系统").result(map).build());
        // 接入层信息
        LinkedHashMap<String, String> accessLayerMap = new LinkedHashMap<>();
        accessLayerMap.put(HttpResponse.gjhStringBuilder("WEB服务地址（http）"), systemOut.getOaPrivateURL());
        accessLayerMap.put(HttpResponse.gjhStringBuilder("WEB服务地址（https）"), systemOut.getOaOnlineURL());
        // When an around_server named nginx exists, the message ports come from the listen lines
        // of its two config files; otherwise the IM connect ports are used, as in the first group.
        List<ServerInfo> arround = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        List<ServerInfo> nginxServer = arround.stream().filter(x -> x.getServerName().equals("nginx")).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(nginxServer)){
            ServerInfo serverInfo = nginxServer.get(0);
            String po = "/conf.d/7070.conf";
            String pcWebscoket = getNginxPort(serverInfo,po);
            String tcp="/conf.d/5222.streamconf";
            String tcp1 = getNginxPort(serverInfo, tcp);

            accessLayerMap.put(HttpResponse.gjhStringBuilder("PC消息地址"), pcWebscoket);
            accessLayerMap.put(HttpResponse.gjhStringBuilder("移动消息地址"), tcp1);
        }else{
            try {
                // Same IM lookup as above, but an empty connect list leaves the entries out, and a
                // single-port list throws on split[1] and is logged.
                List<ServerInfoIm> imServers = ImServerAction.getInstance().getImServers(weaver_im.get(0).getMachineInfo().getId(),weaver_im.get(0).getServerDir());

                List<ServerInfoIm> collect1 = imServers.stream().filter(x -> x.getServerName().equals("weaver-im-connect")).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(collect1)){
                    ServerInfoIm serverInfoIm = collect1.get(0);
                    String serverTcpPort = serverInfoIm.getServerTcpPort();
                    String[] split = serverTcpPort.split(",");
                    String ip = weaver_im.get(0).getMachineInfo().getIp();
                    String port1 =split[0];
                    String port2 =split[1];
                    if (port1.contains("70")){
                        accessLayerMap.put(HttpResponse.gjhStringBuilder("移动消息地址"),ip+":"+port2);
                        accessLayerMap.put(HttpResponse.gjhStringBuilder("PC消息连接地址"),ip+":"+port1);

                    }else{
                        accessLayerMap.put(HttpResponse.gjhStringBuilder("移动消息地址"),ip+":"+port1);
                        accessLayerMap.put(HttpResponse.gjhStringBuilder("PC消息连接地址"),ip+":"+port2);
                    }

                }
            }catch (Exception e){
                LOGGER.error(e.getMessage(),e);
            }

        }
        // These three entries are always present with empty values, so the response always shows
        // those labels.
        accessLayerMap.put(HttpResponse.gjhStringBuilder("PC消息地址（webscoket-SSL加密地址"), "");
        accessLayerMap.put(HttpResponse.gjhStringBuilder("移动消息地址（tcp-ssl加密地址）"), "");
        accessLayerMap.put(HttpResponse.gjhStringBuilder("IM配置中访问E10的地址"), "");
        result.add(SysInfoVO.builder().name("接入层信息").result(accessLayerMap).description("让用户知道用户使用我们系统那些地址和端口需要去做映射的").build());
        return result;


    }

    /**
     * Reads a listen port from an nginx config file under the server's installPath. When the
     * server's machine is the master monitor the file is read from the local disk. Every line
     * containing "listen" is scanned for digit runs, and each run overwrites the result as
     * ip:number.
     */
    private String getNginxPort(ServerInfo serverInfo, String po) {
        String pcWebscoket=null;
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            try {

                File catalinaShFile = new File(serverInfo.getInstallPath() + po);
                BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));

                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("listen")) {

                        String regex = "\\d+";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(line);
                        while (matcher.find()) {
                            String number = matcher.group();
                            pcWebscoket=serverInfo.getMachineInfo().getIp()+":"+number;
                        }
                        System.out.println(line);

                    }
                }

                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            Map<String,Object> map =new HashMap<>();
            map.put("catalinaPath",serverInfo.getInstallPath()+po);
            // Other machines are asked for the same file through the agent's GET_NGINX_CONFIG
            // action.
            String response = HttpClient.doPostSecurityByIp("GET_NGINX_CONFIG", "e-monitor-robot-server",serverInfo.getMachineInfo().getIp(), map, 6000000, 5000);
            JSONObject httpJson = JSON.parseObject(response);
            String datamsg = httpJson.getString("data");
            if ("false".equals(datamsg)){

            }
        }
        return pcWebscoket;
    }

    /**
     * 首页信息
     *
     * @return
     */
    public HomePageResp getHomePage() {
        //应用总数
        ServerInfoManager.getInstance(ActionType.OTHER);
        // Same application and middleware counting as alarmView, extended with the machine count,
        // monitored database count, license state and expiry days, the other license's expiry, the
        // standalone flag and the install status.
        Map<String,Object> requestBody=new HashMap<String,Object>();
        requestBody.put("currentPage",1);
        requestBody.put("pageSize",9999);
        requestBody.put("searchInput","");
        RobotServerAction.getInstance().getServerlist();
        List<ServerInfo> serverInfoList = getServerInfos(requestBody, "ecology");


        //获取机器管理数量
        PageInfo<MonitorInfo> pageMS = server.getPageMS(null, 1, 9999);

        OracleAgentServer oa = new OracleAgentServer();
        // "mysql" selects the MySQL monitor list; any other type, including null, selects the
        // Oracle list.
        String dbTypeInfo = oa.getDbTypeInfo();
        List db=null;
        if ("mysql".equals(dbTypeInfo)){
             db = mysqlService.getMysqlMonitor();
        }else {
             db = mysqlService.getOracleMonitor();
        }

        //中间件数量
        requestBody.put("searchInput","");
        List<ServerInfo> serverInfoListE10_ELK = getServerInfos(requestBody, "E10_ELK");
        requestBody.put("searchInput","");
        List<ServerInfo> serverInfoListAroundServer = getServerInfos(requestBody, "around_server");

        //应用正常数量
        requestBody.put("searchInput","");
        requestBody.put("serverStatus",6);
        List<ServerInfo> serverInfoListNormal = getServerInfos(requestBody, "ecology");

        //中间件正常数量
        requestBody.put("searchInput","");
        requestBody.put("serverStatus",6);
        List<ServerInfo> aroundNormalE10_ELK = getServerInfos(requestBody, "E10_ELK");
        requestBody.put("searchInput","");
        requestBody.put("serverStatus",6);
        List<ServerInfo> aroundNormalaround_server = getServerInfos(requestBody, "around_server");

        // security stays true unless checkLicenseInfo reports a status other than "1"; the day
        // counts stay 0 when no expiry can be read.
        Boolean security = true;
        String expireDate=null;
        Long daysDifference =0L;
        //验证license的合法性
        JSONObject object = service.checkLicenseInfo();
        String status = object.getString("status");
        LOGGER.info("checkLicenseInfo: "+ object.toJSONString());
        if("1".equals(status)){
            JSONObject msgObj=service.getLicenseInfoMsg();
            // The expiry is read only when the message object exists and carries no errorMsg.
            if(null != msgObj && null == msgObj.get("errorMsg")){
                expireDate = (String) msgObj.get("expireDate");
                if (!org.apache.commons.lang3.StringUtils.isEmpty(expireDate)){
                    // "9999-99-99" is not a valid ISO date, so it is matched before parsing and
                    // given 99999 days.
                    if ("9999-99-99".equals(expireDate)){
                        daysDifference=99999L;
                        expireDate="9999-99-99";

                    }else{
                        // 当前日期
                        LocalDate currentDate = LocalDate.now();

                        // Days from today to the expiry: 15 days ahead gives 15 and yesterday
                        // gives -1. On a parse failure daysDifference stays 0 while expireDate
                        // keeps the raw text.
                        try {
                            // 输入给定的日期字符串
                            LocalDate givenDate = LocalDate.parse(expireDate, DateTimeFormatter.ISO_DATE);
                            // 计算当前日期与给定日期之间的天数
                            daysDifference = ChronoUnit.DAYS.between(currentDate, givenDate);
                        }catch (Exception e){
                            e.printStackTrace();

                        }

                    }
                }

            }
        }else{
            security=false;
        }

        LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");

        MidLicenseService midLicenseService = new MidLicenseService();
        String xcExpireDate=null;
        Long xcDaysDifference=null;
        // Outside Tomcat only the first LicenseInfo is used, because of the break below; an empty
        // list leaves both values null.
        if(!PlatformConfigHelper.isTomcat()){
            List<LicenseInfo> allLicenseInfo = midLicenseService.getAllLicenseInfo();
            for(LicenseInfo licenseInfo:allLicenseInfo){
                String dateStr = licenseInfo.getExpiryDate();
                xcExpireDate=dateStr;
                // 当前日期

                LocalDate currentDate = LocalDate.now();
                try {
                    // 输入给定的日期字符串
                    LocalDate givenDate = LocalDate.parse(dateStr.trim(), DateTimeFormatter.ISO_DATE);
                    // 计算当前日期与给定日期之间的天数
                    xcDaysDifference = ChronoUnit.DAYS.between(currentDate, givenDate);
                }catch (Exception e){
                    e.printStackTrace();

                }
                break;

            }
        }
        // Null or empty lists become empty lists so every size() in the builder is safe.
        if (CollectionUtils.isEmpty(serverInfoList)){
            serverInfoList=new ArrayList<>();
        }
        List<MonitorInfo> content = pageMS.getContent();
        if (CollectionUtils.isEmpty(content)){
            content=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(db)){
            db=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(serverInfoListNormal)){
            serverInfoListNormal=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(aroundNormalE10_ELK)){
            aroundNormalE10_ELK=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(aroundNormalaround_server)){
            aroundNormalaround_server=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(serverInfoListE10_ELK)){
            serverInfoListE10_ELK=new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(serverInfoListAroundServer)){
            serverInfoListAroundServer=new ArrayList<>();
        }


        boolean standAlone = NacosService.isStandAlone();

        // version is left null here; getE10Version supplies it separately. machineNum reports one
        // more than the paged machine count.
        HomePageResp build = HomePageResp.builder()
                .serverNum(serverInfoList.size())
                .version(null)
                .machineNum(content.size()+1)
                .dBNum(db.size())
                .security(security)
                .serverNormal(serverInfoListNormal.size())
                .serverAbnormal(serverInfoList.size()-serverInfoListNormal.size())
                .aroundNormal(aroundNormalE10_ELK.size()+aroundNormalaround_server.size())
                .aroundAbnormal(serverInfoListE10_ELK.size()+serverInfoListAroundServer.size()-aroundNormalE10_ELK.size()-aroundNormalaround_server.size())
                .expireDate(expireDate)
                .expireDay(daysDifference)
                .xcExpireDay(xcDaysDifference)
                .xcExpireDate(xcExpireDate)
                .isStandAlone(standAlone)
                .installStatus(ServiceUtil.getInstallStatus())
                .build();

        return build;
    }

    /**
     * Returns only the version. It refreshes the cache through getVersion unless the install
     * status is -1, reads ec_version directly if the cache is still empty, and appends "_" plus
     * the combined md5 of all service base packages, so "V" with md5 "abc" becomes "V_abc".
     */
    public HomePageResp getE10Version() {
        if (-1!=ServiceUtil.getInstallStatus()){
            getVersion();
        }


        // Captured after the refresh, so it holds whatever getVersion loaded.
        String versionNow = version;

		//缓存中没有版本时从ec_version表读取
		if(org.springframework.util.StringUtils.isEmpty(version)){

			try {
				UpDBUtils dbUtils = new UpDBUtils();
				dbUtils.executeQuery(getSecurityServer().getId(),"select * from ec_version",new Object[0]);
				while(dbUtils.next()){
					// The last row of ec_version wins.
					version = dbUtils.getString("version");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
			}

			versionNow=version;
		}
		//获取到所有服务基础包的md5字符串
		try{
			// A failure here is only logged and the version is returned without the md5 suffix.
			String versionMd5 = CalcAllServerVersionMd5Service.getAllServerVersionMd5();
	   	    if(null != versionMd5 && versionMd5.length()>0){
	   	    	versionNow = versionNow+"_"+versionMd5;
	   	    }
		   SystemMigrationLogger.info("versionMd5:"+versionMd5);
		 }catch(Exception e){
			e.printStackTrace();
			SystemMigrationLogger.info("首页在版本获取所有服务Md5信息异常"+e.toString());
		 }

         HomePageResp build = HomePageResp.builder()
                .version(versionNow)
                .build();

        return build;
    }

	/**
	 * e10版本
	 * @return
	 */

	public String getVersion(){
		// Reloads the version from ec_version through the security service's database in two
		// cases. The setting lastUpdateCacheTime is "1", which forces a reload and is then reset
		// to "0". Or the cache is older than one hour (3600000 ms) or was never loaded.
		long now = System.currentTimeMillis();
		String lastUpdateCache = SystemSetting.getProperty("lastUpdateCacheTime");
		if("1".equals(lastUpdateCache)){
			try {

				UpDBUtils dbUtils = new UpDBUtils();
				dbUtils.executeQuery(getSecurityServer().getId(),"select * from ec_version",new Object[0]);
				while(dbUtils.next()){
					version = dbUtils.getString("version");
				}

			} catch (Exception e) {
				throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
			}finally {
				// The timestamp is updated in finally, so even a failed read counts as a refresh;
				// the BaseException still reaches the caller.
				lastUpdateCacheTime = now;
			}
			// Reset only after a successful read, because a thrown exception skips this line and
			// the forced reload is tried again next call.
			SystemSetting.setProperty("lastUpdateCacheTime","0");
		}

		// Right after a forced reload lastUpdateCacheTime equals now, so this second read is
		// skipped. For example, loaded at T: a call at T+30 min uses the cache, and one at T+61
		// min reloads.
		if(lastUpdateCacheTime==0 || (now-lastUpdateCacheTime)>3600000){
			try {
				UpDBUtils dbUtils = new UpDBUtils();
				dbUtils.executeQuery(getSecurityServer().getId(), "select * from ec_version", new Object[0]);
				while (dbUtils.next()) {
					version = dbUtils.getString("version");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
			} finally {
				lastUpdateCacheTime = now;
			}
		}
		return version;
	}


    /**
     * OperatorService returns a map whose "data" entry is keyed by server type; the list for the
     * requested type is returned and may be null, which callers replace with an empty list.
     */
    private List<ServerInfo> getServerInfos(Map<String, Object> requestBody, String type) {
        Map<String, Object> serviceRs = (Map<String, Object>) operatorService.getServerList(requestBody, type, false, true);
        Map<String, Object> data = (Map<String, Object>) serviceRs.get("data");
        return (List<ServerInfo>) data.get(type);
    }

    /**
     * 获取所有卡片
     *
     * @return
     */
    public Object getDashBoardCards() {
        // Returns every default grid with its card. Each card's type is replaced by the icon text
        // from DashBoardCardConstant, and each grid gets the same fixed parent width and height
        // values.
        List<GridVO> gridVOS = gridMapper.getAllDefGridVO();
        for (GridVO gridVO : gridVOS) {
            gridVO.getCard().setCardType(DashBoardCardConstant.getIconBase64(gridVO.getCard().getCardType()));
            gridVO.setParentX(1686);
            gridVO.setParentY(936);
        }
        return gridVOS;
    }


	/**
	 * 获取安全服务信息
	 * @param
	 * @return
	 */
	private ServerInfo getSecurityServer() {
		ServerInfo serverInfo = null;
		try {
			// Resolves the actual name of the security framework service, looks up its instances
			// and prefers the first whose serverstatus is 6, falling back to the first instance.
			String real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
			LogUtil.writeLog("getSecurityServer","","real_security_name--->:" + real_security_name);
			List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(real_security_name);
			LogUtil.writeLog("getSecurityServer","","securityInfoList:" + securityInfoList);
			if(null != securityInfoList && securityInfoList.size()>0){
				for(ServerInfo securityInfo : securityInfoList){
					//安全服务的状态正常才行
					if(null != securityInfo.getServerstatus() && 6 == securityInfo.getServerstatus().intValue()){
						serverInfo = securityInfo;
						break;
					}
				}

				//如果实例都不正常，随便返回一个实例
				if(null == serverInfo){
					serverInfo = securityInfoList.get(0);
				}
				return serverInfo;
			}else{
				// Thrown inside the try, so the catch below logs the resolved name and replaces it
				// with a new RuntimeException carrying the same message.
				RuntimeException e = new RuntimeException("错误!,数据库中获取不到安全服务信息");
				throw e;
			}
		}catch (Exception e){
			LogUtil.writeLog("getSecurityServer","","MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER):"
					+ MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service"));
			throw new RuntimeException("错误!,数据库中获取不到安全服务信息");
		}

	}


    /**
     * 保存模板
     *
     * @param modelVO 页面传过来的值
     * @return
     */
    public Object saveDashBoardLayout(ModelVO modelVO) {
        // One timestamp is shared by every row written in this save, so the template, grids and
        // links carry the same create and modify time.
        Date now = new Date();
        List<GridVO> gridVOs = modelVO.getGrids();
        Model model = modelMapper.selectById(modelVO.getId());
        // Default templates (def 1) are never changed; the caller receives a message string
        // instead of true.
        if (model != null && model.getDef() == 1) {
            return "默认模板无法操作";
        }
        //新增或修改模型
        if (StringUtils.isEmpty(modelVO.getId()) || modelMapper.selectById(modelVO.getId()) == null) {
            modelVO.setId(UUID.randomUUID().toString());
            modelVO.setCreateTime(now);
            modelVO.setModifyTime(now);
            modelVO.setDef(0);
            modelVO.setEnable(1);
            if (modelVO.getModelDesc() == null) modelVO.setModelDesc("暂无数据");
            modelMapper.insert(modelVO);
        } else {

            modelVO.setModifyTime(now);
            //如果描述为null,则模板描述为暂无数据
            if (modelVO.getModelDesc() == null) modelVO.setModelDesc("暂无数据");
            // Ids of the submitted grids; only these grids' card links and rows are cleared below.
            List<String> gids = new ArrayList<>();
            gridVOs.forEach(gridVO -> gids.add(gridVO.getId()));
            //修改
            modelMapper.update(null, new LambdaUpdateWrapper<Model>()
                    .set(Model::getModelDesc, modelVO.getModelDesc())
                    .set(Model::getHeight, modelVO.getHeight())
                    .set(Model::getWidth, modelVO.getWidth())
                    .set(Model::getModifyTime, modelVO.getModifyTime())
                    .set(Model::getName, modelVO.getName())
                    .set(Model::getShowName, modelVO.getShowName())
                    .eq(Model::getId, modelVO.getId()));
            //找到模型id下的gridId,并设置对应enable为0
            modelGridMapper.update(null, new LambdaUpdateWrapper<ModelGrid>().set(ModelGrid::getEnable, 0)
                    .eq(ModelGrid::getModelId, modelVO.getId()));
            cardGridMapper.update(null, new LambdaUpdateWrapper<CardGrid>().set(CardGrid::getEnable, 0)
                    .in(CardGrid::getGridId, gids));
            // The submitted grid rows are deleted so the insert below can reuse their ids.
            gridMapper.deleteBatchIds(gridVOs);
        }

        //新增格子，格子页面可配置x,y,height,width，格子内保存card信息.
        //1.槽位GridVO记录格子信息
        //2.GridVO内维护一个card对象，建立格子和指标的关系
        AtomicInteger gridSuccess = new AtomicInteger();
        // Atomic holders are used because the lambda cannot reassign local variables; they carry
        // the success count and the last failure message out of forEach.
        AtomicReference<String> rsMsg = new AtomicReference<>();
        gridVOs.forEach(gridVO -> {
            // Grids without an id are new and get a UUID; others keep their id so they can be
            // recreated after the delete above.
            if (gridVO.getId() == null) {
                gridVO.setId(UUID.randomUUID().toString());
            }
            gridVO.setEnable(1);
            gridVO.setDef(0);
            gridVO.setCreateTime(now);
            gridVO.setModifyTime(now);
            if (gridMapper.insert(gridVO)>0) {

                // Links are written only when the grid's card exists. Otherwise the grid row stays
                // without links and the missing card's name is recorded; later misses overwrite
                // earlier ones.
                if (cardMapper.selectById(gridVO.getCard().getId())!=null){
                    //2.建立槽位和指标之间的一一对应的映射关系
                    CardGrid cardGrid = CardGrid.builder()
                            .id(UUID.randomUUID().toString())
                            .gridId(gridVO.getId())
                            .cardId(gridVO.getCard().getId())
                            .def(0)
                            .createTime(now)
                            .modifyTime(now)
                            .enable(1)
                            .build();
                    cardGridMapper.insert(cardGrid);

                    //3.建立槽位和模型之间的一一对应的映射关系
                    ModelGrid modelGrid = ModelGrid.builder()
                            .id(UUID.randomUUID().toString())
                            .modelId(modelVO.getId())
                            .gridId(gridVO.getId())
                            .createTime(now)
                            .modifyTime(now)
                            .def(0)
                            .enable(1)
                            .build();
                    modelGridMapper.insert(modelGrid);

                    //4.建立模型和监控指标之间的映射关系
                    ModelGridCard modelGridCard = ModelGridCard.builder()
                            .id(UUID.randomUUID().toString())
                            .cardGridId(cardGrid.getId())
                            .modelGridId(modelGrid.getId())
                            .createTime(now)
                            .modifyTime(now)
                            .def(0)
                            .enable(1)
                            .build();
                    modelGridCardMapper.insert(modelGridCard);
                    gridSuccess.getAndIncrement();

                }else{
                    rsMsg.set("找不到" + gridVO.getCard().getShowName() + "卡片");
                }
            }
        });
        // true only when every grid got its links. With 5 grids and 4 cards found, the method
        // returns the message naming the missing card.
        boolean rs = (gridSuccess.get() == gridVOs.size());
        return rs ? true : (rsMsg.get());
    }

    /**
     * Sorts agent ids into total, normal and lostContact under "server". Agent "1" and every agent
     * in a new container deployment count as normal. A blank, null or "0" monitorstatus, or a
     * machine marked 0 in the HTTP loss cache, counts as lost. Any exception is printed and the
     * map may come back without "server".
     */
    public Map<String, Map<String, Object>> getMonitorStatus() {
        Map<String, Map<String, Object>> rs = new HashMap<>();
        try {
            Map<String, Object> server = new HashMap<>();
            List<Map<String, Object>> agents = MonitorAgentManager.getInstance().getAllAgent();
            List<String> total = new ArrayList<>();
            List<String> normal = new ArrayList<>();
            List<String> lostContact = new ArrayList<>();
            for (Map<String, Object> agent : agents) {
                total.add((String)agent.get("ID"));
                if (agent.get("ID").equals("1")) {
                    normal.add((String)agent.get("ID"));
                    continue;
                }
                if(ContainerUtil.isNewContainerDeploy()){
                    normal.add((String)agent.get("ID"));
                    continue;
                }
                //如果状态为空或为0，则视为失联
                if (agent.get("monitorstatus") == null || "".equals(((agent.get("monitorstatus") + "").trim())) || "0".equals(agent.get("monitorstatus") + "")) {
                    lostContact.add((String)agent.get("ID"));
                }
                //http失联缓存中该机器记为0，则视为失联
                else if (agent.get("machine_id") != null && ServerInfo.httpLoseCache.containsKey((String)agent.get("machine_id")) && ((Integer) ServerInfo.httpLoseCache.get((String)agent.get("machine_id"))) == 0) {
                    lostContact.add((String)agent.get("ID"));
                }
                //剩余的，正常
                else {
                    normal.add((String)agent.get("ID"));
                }
            }
            server.put("total", total);
            server.put("normal", normal);
            server.put("lostContact", lostContact);
            rs.put("server", server);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * Returns one page of machine details for the given agent ids. page is 1-based; ids are sorted
     * in place, so the caller's list is reordered. With 25 ids, page 3 and rows 10, the loop
     * starts at index 20 and returns 5 records with size 5.
     */
    public Object getMonitorInfo(Map<String, Object> requestBody) {
        Map<String, Object> rs = new HashMap<>();
        String status = (String) requestBody.get("status");
        List<String> ids = (ArrayList<String>) requestBody.get("ids");
        Integer page = (Integer) requestBody.get("page") - 1;
        Integer rows = (Integer) requestBody.get("rows");
        List<Object> records = new ArrayList<>();
        Collections.sort(ids);
        int total = ids.size();
        int size = 0;
        // A page past the end makes the start index at least total, so the loop does not run and
        // records is empty.
        for (int i = page * rows; i < total; i++) {
            Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentById(ids.get(i));
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById((String)agent.get("machine_id"));
            Map<String, Object> rsMachine = new HashMap<>();
            rsMachine.put("id", machineInfo.getId());
            rsMachine.put("ip", machineInfo.getIp());
            rsMachine.put("machineName", machineInfo.getMachineName());
            rsMachine.put("machineType", machineInfo.getMachineType());
            // The status shown is the agent's own monitorstatus, not the classification used by
            // getMonitorStatus.
            rsMachine.put("status", agent.get("monitorstatus"));
            records.add(rsMachine);
            size++;
            if (size == rows || i == total - 1) {
                break;
            }
        }
        rs.put("records", records);
        // The page count is the division rounded up. For example, total 25 with rows 10 gives 3.
        rs.put("pages", (total + rows - 1) / rows);
        rs.put("size", size);
        rs.put("total", total);
        return rs;
    }

    public List<String> getMonitorList(){
        // Returns the IPs of machines whose enable column is "1", in query order.
        QueryWrapper<MachineInfo> query =new QueryWrapper<>();
        query.eq("enable","1");
        List<MachineInfo> machineInfos = machineInfoMapper.selectList(query);
        List<String> collect = machineInfos.stream().map(MachineInfo::getIp).collect(Collectors.toList());
        return collect;
    }

    /**
     * Classifies every E10_MICRO and ecology server by its current state. Statuses 0 to 4 are left
     * out entirely, even from total. Stopped servers are reported inside "down", and a status
     * matching none of the listed states is left out too. An exception is printed and returns
     * whatever was filled so far.
     */
    public Map<String, Object> getServerStatus() {
        Map<String, Object> rs = new HashMap<>();
        try {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                    .filter(serverInfo -> ("E10_MICRO").equals(serverInfo.getServertype())||
                            ("ecology").equals(serverInfo.getServertype())).collect(Collectors.toList());
            List<Object> total = new ArrayList<>();
            List<Object> normal = new ArrayList<>();
            List<Object> warn = new ArrayList<>();
            List<Object> down = new ArrayList<>();
            List<Object> lost = new ArrayList<>();
            List<Object> stopped = new ArrayList<>();
            for (ServerInfo serverInfo : serverInfos) {
                WaringMessageDTO serverState = ServerInfoManager.getInstance(ActionType.OTHER).getServerState(serverInfo);
                Integer status = serverState.getStatus();
                if (status >= 0 && status <= 4) {
                    continue;
                } else if (status.equals(ServerState.RUNNING_START.getStatus())) {
                    total.add(serverInfo.getId());
                    normal.add(serverInfo.getId());
                } else if (status.equals(ServerState.STATUS_LOST.getStatus())) {
                    total.add(serverInfo.getId());
                    lost.add(serverInfo.getId());
                } else if (status.equals(ServerState.WARNING_WARN.getStatus()) || status.equals(ServerState.WARNING_DANGER.getStatus())) {
                    total.add(serverInfo.getId());
                    warn.add(serverInfo.getId());
                } else if (status.equals(ServerState.WARNING_DOWN.getStatus())) {
                    total.add(serverInfo.getId());
                    down.add(serverInfo.getId());
                } else if (status.equals(ServerState.RUNNING_STOP.getStatus())) {
                    total.add(serverInfo.getId());
                    stopped.add(serverInfo.getId());
                }
            }
            //stop和down都算down
            down.addAll(stopped);
            rs.put("total", total);
            rs.put("normal", normal);
            rs.put("warn", warn);
            rs.put("down", down);
            rs.put("lost", lost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Same paging as getMonitorInfo over server ids, with display name, IP, port and state name.
     * For warning or danger states the state becomes the text of a recent unwhitelisted warning,
     * looked up first by server id and then by the server's IP.
     */
    public Object getServerInfoByIds(Map<String, Object> rq) {
        Map<String, Object> rs = new HashMap<>();
        List<Object> records = new ArrayList<>();
        List<String> ids = (ArrayList<String>) rq.get("ids");
        Collections.sort(ids);
        Integer page = (Integer) rq.get("page") - 1;
        Integer rows = (Integer) rq.get("rows");
        int total = ids.size();
        int size = 0;
        for (int i = page * rows; i < total; i++) {
            // Each id must resolve to at least one server, since element 0 is read.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(ids.get(i)).get(0);
            Integer status = ServerInfoManager.getInstance(ActionType.OTHER).getServerState(serverInfo).getStatus();
            Map<String, Object> rsServer = new HashMap<>();
            rsServer.put("id", serverInfo.getId());
            rsServer.put("serverName", ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName()));
            rsServer.put("ip", serverInfo.getMachineInfo().getIp());
            rsServer.put("port", serverInfo.getServerport());
            rsServer.put("state", ServerState.getName(status));

            if (status.equals(ServerState.WARNING_WARN.getStatus()) || status.equals(ServerState.WARNING_DANGER.getStatus())) {
                Long now = System.currentTimeMillis();
                // 1000 * 60 * 5 = 300000 ms, so the window is the last five minutes.
                Long before5 = System.currentTimeMillis() - 1000 * 60 * 5;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String nowString = sdf.format(now);
                String before5String = sdf.format(before5);
                String state = null;
                String sql = "select concat(warn_name,title) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and server_id=? and wm.in_white_list=0 limit 1";
                try {
                    // queryForObject throws when no row matches; the exception is swallowed, state
                    // stays null and the IP-based query is tried next.
                    state = jdbcTemplate.queryForObject(sql, new Object[]{nowString,before5String,serverInfo.getId()}, String.class);
                } catch (Exception e) {

                }
                if (state != null) {
                    rsServer.put("state", state);
                } else {
                    try {
                        sql="select concat(warn_name,title) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and ip=? and wm.in_white_list=0 limit 1";
                        state = jdbcTemplate.queryForObject(sql, new Object[]{nowString,before5String,serverInfo.getMachineInfo().getIp()}, String.class);
                    } catch (Exception e) {

                    }
                    // When neither query finds a warning, the state name set above is kept.
                    if (state != null) {
                        rsServer.put("state", state);
                    }
                }

            }
            records.add(rsServer);
            size++;
            if (size == rows || i == total - 1) {
                break;
            }
        }
        rs.put("records", records);
        rs.put("pages", (total + rows - 1) / rows);
        rs.put("size", size);
        rs.put("total", total);
        return rs;
    }

    /**
     * Returns the latest count operation logs. A JSON introduce is replaced by readable server
     * descriptions, and any introduce containing "pas" is blanked. Errors in that part skip only
     * that row's rewrite, and both timestamps are reformatted as yyyy-MM-dd HH:mm:ss.
     */
    public List<Map<String, Object>> getOptionLog(Integer count) {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        List<Map<String, Object>> sqlRs = OperationManager.getInstance().getOptionLog(count);
        for (Map<String, Object> opLog : sqlRs) {
            try {
                String introduce = opLog.get("introduce") + "";
                if (introduce.trim().startsWith("{")) {
                    JSONObject jsonObject = JSON.parseObject(introduce);
                    String id = jsonObject.getString("id");
                    String ids = jsonObject.getString("ids");
                    String serverId = jsonObject.getString("serverId");
                    String serverIds = jsonObject.getString("serverIds");
                    String appId = jsonObject.getString("appId");
                    String appIds = jsonObject.getString("appIds");
                    // The first present key wins, in the order id, ids, serverId, serverIds,
                    // appId, appIds; each may hold one id or a comma-separated list.
                    if (id != null) {
                        putIntroduce(opLog, id);
                    } else if (ids != null) {
                        putIntroduce(opLog, ids);
                    } else if (serverId != null) {
                        putIntroduce(opLog, serverId);
                    } else if (serverIds != null) {
                        putIntroduce(opLog, serverIds);
                    } else if (appId != null) {
                        putIntroduce(opLog, appId);
                    } else if (appIds != null) {
                        putIntroduce(opLog, appIds);
                    }
                }
                // Checked after the rewrite, so it also applies to text produced by putIntroduce.
                if (("" + opLog.get("introduce")).contains("pas")) {
                    opLog.put("introduce", "");
                }
            } catch (Exception e) {

            }
            // Outside the try, so a timestamp that cannot be parsed or formatted is not swallowed
            // and reaches the caller.
            opLog.put("operation_time", simpleDateFormat.format(TimeUtil.parseDateTime(opLog.get("operation_time"))));
            opLog.put("log_time", simpleDateFormat.format(TimeUtil.parseDateTime(opLog.get("log_time"))));
        }
        return sqlRs;
    }

    /**
     * Replaces introduce with "name (ip:port)" for each id that resolves to a server, each entry
     * prefixed by a comma: ids "a,b" give ",A (<ip>:<port>),B (<ip>:<port>)". Unknown ids are
     * skipped, and if none resolve the original text stays.
     */
    public void putIntroduce(Map<String, Object> opLog, String ids) {
        boolean isFirst = true;
        for (String id : ids.split(",")) {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            if (serverInfos == null || serverInfos.size() == 0) {
                continue;
            }
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
            if (isFirst) {
                opLog.put("introduce", "");
            }
            opLog.put("introduce", opLog.get("introduce") + "," + String.format("%s (%s:%s)", serverInfo.getServerName(), serverInfo.getMachineInfo().getIp(), serverInfo.getServerport()));
            isFirst = false;
        }
    }

    /**
     * Counts warnings per warn option from a start time to now and lays them out as named
     * categories plus an "other" bucket holding the overflow. A time of one day starts at this
     * week's Monday, one hour at today's morning, and thirty days at the first day of the month;
     * any other value leaves startTime null.
     */
    public Object getWarnStatistics(Long time) {
        List<WarnStatistic> rs = new ArrayList<>();
        List<Map<String, Object>> sqlRs = new ArrayList<>();
        Long now = System.currentTimeMillis();
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        String startTime = null;
        // The Long is unboxed and compared numerically with the int product.
        if (time == 24 * 3600 * 1000) {
            startTime = simpleDateFormat.format(DateUtil.getThisWeekMonday(DateUtil.getTodayMorning()));
        } else if (time == 1 * 3600 * 1000) {
            startTime = simpleDateFormat.format(DateUtil.getTodayMorning());
        } else if (time == 30L * 24 * 3600 * 1000) {
            startTime = simpleDateFormat.format(DateUtil.getThisMonthFirstDay());
        }
        String endTime = simpleDateFormat.format(now);
        try {
            sqlRs = jdbcTemplate.queryForList("SELECT count(wco.id) as count,wco.warn_name FROM warning_message wm,warn_center_option wco where wm.msg_type=wco.id and time > ? and time < ? GROUP BY wco.id;", new Object[]{startTime, endTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
        Long total = 0L;
        List<WarnStatistic> defRs = new ArrayList<>();
        WarnStatistic otherWarn = new WarnStatistic("其他", 0l, null);
        defRs.add(new WarnStatistic("内存溢出", 0l, null));
        defRs.add(new WarnStatistic("应用连接数已使用百分比告警", 0l, null));
        defRs.add(new WarnStatistic("服务器磁盘空间使用率", 0l, null));
        defRs.add(new WarnStatistic("服务器cpu使用率", 0l, null));
        defRs.add(otherWarn);
        // With no rows, rs is the default list itself. The loops below add nothing, and "other"
        // stays at 0 and is not appended, so five zero entries are returned.
        if (sqlRs.size() == 0) {
            rs = defRs;
        }

        // For each default category, the first row whose warn_name is contained in the category
        // name is added with its count. All rows contained in that name are then removed so they
        // are not counted again below.
        for (WarnStatistic s : defRs) {
            for (Map<String, Object> map : sqlRs) {
                if (s.getWarnName().contains((String) map.get("warn_name"))) {
                    rs.add(new WarnStatistic((String) map.get("warn_name"), (Long) map.get("count"), null));
                    total += (Long) map.get("count");
                    break;
                }
            }
            sqlRs.removeIf(map -> s.getWarnName().contains((String) map.get("warn_name")));
        }
        // Example: rows cpu 3, disk 2, X 5, Y 1, Z 4. cpu and disk match defaults, so rs has 2 and
        // num is 2. X and Y are appended, Z becomes a child of "other", and total is 15.
        if (rs.size() == 4) {
            for (Map<String, Object> map : sqlRs) {
                rs.add(new WarnStatistic((String) map.get("warn_name"), (Long) map.get("count"), null));
                total += (Long) map.get("count");
            }
        } else {
            int num = 4 - rs.size();
            for (Map<String, Object> map : sqlRs) {
                if (num > 0) {
                    rs.add(new WarnStatistic((String) map.get("warn_name"), (Long) map.get("count"), null));
                } else {
                    otherWarn.addChildWarn(new WarnStatistic((String) map.get("warn_name"), (Long) map.get("count"), null));
                }
                num--;
                total += (Long) map.get("count");
            }
        }
        // "other" is appended only when its count is positive, so an empty bucket is not shown.
        if (otherWarn.getCount() > 0) {
            rs.add(otherWarn);
        }

        Map<String, Object> rsvo = new HashMap<>();
        rsvo.put("total", total);
        rsvo.put("data", rs);
        return rsvo;
    }

    /**
     * Fetches the newest warnings, up to 10, in four lists: all levels, high, middle and low. Each
     * is mapped by toVO. Only DataAccessException is caught, leaving the map partly filled; other
     * exceptions propagate.
     */
    public Object getWarningList() {
        Map<String, Object> statusCardsMap = new HashMap<>();
        try {
            IPage<WarningMessage> totalWarnMessages = SentMessage.getInstance().getNew10Msg(0, 10, null, "", null, null, 0);
            IPage<WarningMessage> highWarnMessages = SentMessage.getInstance().getNew10Msg(0, 10, EventInfo.HIGH_LEVEL, "", null, null, 0);
            IPage<WarningMessage> middleWarnMessages = SentMessage.getInstance().getNew10Msg(0, 10, EventInfo.MID_LEVEL, "", null, null, 0);
            IPage<WarningMessage> lowWarnMessages = SentMessage.getInstance().getNew10Msg(0, 10, EventInfo.LOW_LEVEL, "", null, null, 0);
            List<Map<String, Object>> totalList = toVO(totalWarnMessages);
            List<Map<String, Object>> highList = toVO(highWarnMessages);
            List<Map<String, Object>> middleList = toVO(middleWarnMessages);
            List<Map<String, Object>> lowList = toVO(lowWarnMessages);
            statusCardsMap.put("totalList", totalList);
            statusCardsMap.put("lowList", lowList);
            statusCardsMap.put("middleList", middleList);
            statusCardsMap.put("highList", highList);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return statusCardsMap;
    }


    /**
     * Maps each WarningMessage to a display map: ID, INFO_TIME as epoch millis, IP, warnLevel,
     * warn_name and EVENT_DESC. A level matching none of the three constants gets no warnLevel
     * key.
     */
    private static List<Map<String, Object>> toVO(IPage<WarningMessage> totalWarnMessages) {
        return totalWarnMessages.getRecords().stream().map(warningMessage -> {
            Map<String, Object> rs = new HashMap<>();
            rs.put("ID", warningMessage.getId());
            rs.put("INFO_TIME", warningMessage.getTime().getTime());
            rs.put("IP", warningMessage.getIp());
            Integer eventLevel = warningMessage.getLevel();
            if (eventLevel.equals(EventInfo.HIGH_LEVEL)) {
                rs.put("warnLevel", "high");
            }else if (eventLevel.equals(EventInfo.MID_LEVEL)) {
                rs.put("warnLevel", "middle");
            }else if (eventLevel.equals(EventInfo.LOW_LEVEL)) {
                rs.put("warnLevel", "low");
            }
            // A warning of no warn option (the health check's alarm) gets no warn_name.
            WarnOption warnOption = WarnCenterService.getInstance().queryWarnOptionById(warningMessage.getMsgType());
            String warnName = warnOption == null ? null : warnOption.getWarnName();
            rs.put("warn_name",warnName);
            rs.put("EVENT_DESC", warningMessage.getTitle());
            return rs;
        }).collect(Collectors.toList());
    }

    /**
     * Replaces each map's IP with the name of the first machine whose IP equals it; maps with no
     * matching machine keep the IP.
     */
    private static void converIp(List<Map<String, Object>> totalList, List<MachineInfo> machineInfos) {
        for (Map<String, Object> map : totalList) {
            List<MachineInfo> finds = machineInfos.stream().filter(machineInfo -> machineInfo.getIp().equals(map.get("IP"))).collect(Collectors.toList());
            if (finds.size() > 0) {
                map.put("IP", finds.get(0).getMachineName());
            }
        }
    }

    /**
     * Returns up to five newest events after the given date that are high level or whose
     * description contains the high-risk marker, each joined with its warn option name.
     */
    public Object getHighWarningList(Date date) {
        List<Map<String, Object>> highList = new ArrayList<>();
        try {
            String highListSql = "select ei.*,wco.warn_name from event_info ei,warn_center_option wco where ei.OPTION_ID=wco.id and (ei.event_desc like '%高危%' or ei.event_level=?) and ei.info_time > ? order by ei.info_time desc limit 5";
            highList = jdbcTemplate.queryForList(highListSql, new Object[]{EventInfo.HIGH_LEVEL, date});
            highList.forEach(stringObjectMap -> {
                // JdbcTemplate rows are case-insensitive maps, so "INFO_TIME" finds the column
                // whatever case the driver returns; the time is parsed before the keys are
                // rewritten.
                stringObjectMap.put("INFO_TIME", TimeUtil.parseDateTime(stringObjectMap.get("INFO_TIME")));
            });
            highList = RsUtils.listMapKeyToUpperCase(highList);
            highList = RsUtils.listMapCosKeyToLowerCase(highList, "WARN_NAME");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return highList;
    }

    /**
     * Ranks machines by their latest load average. For each distinct machine IP the newest
     * LOADAVG_INFO row is taken. Rows are sorted descending on the column "LOADAVG" + num, so num
     * 5 reads LOADAVG5, and the first topNum rows are kept. Loads 2.5, 0.7 and 1.3 with topNum 2
     * give 2.5 and 1.3.
     */
    public Object getServerLoad(Integer num, Integer topNum) {
        List<Map<String, Object>> rs = new ArrayList<>();
        try {
            String machineSql = "select * from MACHINE_INFO ";
            String loadAvgSql = "select * from LOADAVG_INFO where ip =? order by INFO_TIME desc limit 1";
            List<Map<String, Object>> machineInfo = jdbcTemplate.queryForList(machineSql);
            List<Map<String, Object>> loadAvgList = new ArrayList<>();
            List<ServerInfo> serverInfoList = new ArrayList<>();
            // The key "ip" finds the column whatever case the driver uses, because JdbcTemplate
            // rows are case-insensitive maps.
            machineInfo.stream().map(map -> map.get("ip")).distinct().forEach(ip -> {
                List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp((String) ip);
                if(servers!=null&&!servers.isEmpty()){
                    ServerInfo serverInfo = servers.get(0);
                    serverInfoList.add(serverInfo);
                }
                List<Map<String, Object>> list = jdbcTemplate.queryForList(loadAvgSql, new Object[]{ip});
                loadAvgList.addAll(list);
            });
            List<Map<String, Object>> loadAvgSortedList = loadAvgList.stream().sorted((o1, o2) -> {
                // Drivers may return the column as Double or Float; both values are compared as
                // Double when both are Double, otherwise both are cast to Float.
                if (o1.get("LOADAVG" + num) instanceof Double && o2.get("LOADAVG" + num) instanceof Double) {
                    return ((Double) o2.get("LOADAVG" + num)).compareTo((Double) o1.get("LOADAVG" + num));
                } else {
                    return ((Float) o2.get("LOADAVG" + num)).compareTo((Float) o1.get("LOADAVG" + num));
                }
            }).limit(topNum).collect(Collectors.toList());
            rs = RsUtils.listMapKeyToUpperCase(loadAvgSortedList);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return rs;
    }
}
