/*
 * Keeps alert thresholds and switches in a one-row WEIXINSETING table, grades current server
 * metrics and recent events against those thresholds, and manages the people who receive alerts.
 * Thresholds are stored as a KEYMAP string. getWeiXinInfoMap parses it into arrays of up to three
 * ascending limits, and warnDecide reads those arrays to write levels 0 to 2 into the result map
 * it is given. Receiver methods read and write WarnWayEmployee rows through a MyBatis-Plus mapper,
 * grouped by warn way id. Message, white-list and test calls unpack request maps and pass them to
 * SentMessage or MCHelper, and a single instance is handed out through a lazy holder.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.IOInfo;
import weaver.monitor.rule.common.entity.LoadAvgInfo;
import weaver.monitor.rule.common.entity.MemInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnWayEmployeeMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.common.ui.bean.mc.Employee;
import weaver.monitor.rule.common.ui.services.mc.MCHelper;
import weaver.monitor.rule.common.warn.entity.WarnMessageResult;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

public class WeiXinService {
    String uri = "/cp/hookenUpdateWeiXinInfo.json";
    String uri2 = "/cp/hookenUpdateWeiXinStatus.json";
    private static Logger logger = Logger.getLogger(WeiXinService.class);
    private static final AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * These beans are looked up once, while the class initializes, so the class must not be loaded
     * before SpringContextUtil can supply a JdbcTemplate and both mappers.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static WarnWayEmployeeMapper warnWayEmployeeMapper = SpringContextUtil.getBean(WarnWayEmployeeMapper.class);
    private static WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);

    private static LicenseService service=new LicenseService();

    static {
        // This block runs after the static fields above, because Java initializes statics in
        // textual order, so jdbcTemplate is already set here. Creating an existing table, or
        // inserting a second row with id 1, throws, and the empty catch turns that into a no-op,
        // so only the first run seeds the defaults. Each KEYMAP entry has the form name:limits,
        // with limits separated by @; an entry with nothing after the colon has no limits.
        try {

            jdbcTemplate.execute("CREATE TABLE WEIXINSETING(id INTEGER PRIMARY KEY,IP VARCHAR(1024), KEYMAP VARCHAR(2048), TYPE  VARCHAR(2))");
            jdbcTemplate.update("insert into WEIXINSETING(id,IP,KEYMAP,TYPE) values (1,'','security:,ebridgeAccess:,em6Access:,em7Access:,down:,mem:,db:90@95@100,thread:800@900@1000,times:10@20@30,recordSetMonitor:100@200@300,diskNum:,unifyTime:,accessoryWarning:,mountWarning:,oracleTableWarning:,oracleTargetWarning:,oracleArchive:,sqlServerLogType:,sqlServerBackup:,mysqlBackUp:,mysqlMajor:,mysqlPerFrom:,cpu:70@80@90,sqlserverAccountExpires:,oracleAccountExpires:,serverMem:80@90@100,serverFileHandlers:65535000@65535001@65535002,serverPorts:819200@819201@819202,serverLoadAvg:16@18@20,serverNetRx:102400@102401@102402,serverNetTx:819200@819201@819202,serverDiskWrite:409600@409601@409602,serverDiskRead:819200@819201@819202,serverLoginUsers:10@20@30,diskFree:10@5@2','0')");
        } catch (Exception e) {
            ///do nothing
        }
    }

    /**
     * Parses the stored KEYMAP into a map from each name to its limits, in stored order. For
     * example "cpu:70@80@90,down:" gives cpu to [70, 80, 90] and down to an empty array.
     */
    public Map<String,Long[]> getWeiXinInfoMap() {
        Map<String, Object> wxinfo = getWeiXinInfo();
        // A null KEYMAP turns into the text "null" here, which has no colon and makes the
        // substring below throw.
        String keymap = wxinfo.get("KEYMAP")+"";
        String[] ms = keymap.split(",");
        Map<String, Long[]> map = new HashMap<>();
        for (String s : ms) {
            // Every comma-separated entry must contain a colon; without one indexOf returns -1 and
            // substring(0, -1) throws StringIndexOutOfBoundsException.
            String key = s.substring(0, s.indexOf(":"));
            String valueS = s.substring(s.indexOf(":") + 1);
            // An entry with nothing after the colon keeps this zero-length array, so callers see
            // the key as present but with no limits to index.
            Long[] value = new Long[0];
            if (StringUtils.isNotEmpty(valueS)) {
                String[] vss = valueS.split("@");
                value = new Long[vss.length];
                for (int i = 0; i < vss.length; i++) {
                    // Any part that is not a whole number, including a space, makes parseLong
                    // throw NumberFormatException and aborts the whole parse.
                    value[i] = Long.parseLong(vss[i]);
                }
            }
            // If a name appears twice, the later entry replaces the earlier one.
            map.put(key, value);
        }
        return map;
    }

    /**
     * Grades the first sample of each metric list in result against the stored limits and records
     * the highest level crossed: 2 above index 2, 1 above index 1, 0 above index 0, and no entry
     * when nothing is exceeded. Every list named here must be present and non-null, because
     * isEmpty is called on each one. Any key that is checked needs at least three limits, or the
     * index lookup throws.
     */
    public void warnDecide(Map<String, Object> result){
        Map<String, Long[]> threshold = getWeiXinInfoMap();
        List<LoadAvgInfo> loadAvgInfos = (List<LoadAvgInfo>) result.get("loadAvgNow");
        List<MemInfo> memInfos = (List<MemInfo>) result.get("serverMemNow");
        List<CpuInfo> cpuInfos = (List<CpuInfo>) result.get("cpuNow");
        List<Map<String, Object>> poolInfos = (List<Map<String, Object>>) result.get("poolNow");
        List<IOInfo> ioInfos = (List<IOInfo>) result.get("ioInfos");
        List<Map<String, Object>> accessInfos = (List<Map<String, Object>>) result.get("accessNow");
        List<Map<String, Object>> concurrentInfos = (List<Map<String, Object>>) result.get("concurrentNow");
        Map<String, Integer> warningInfos = new HashMap<>();
        // The map is put into result before it is filled, so the caller reads the levels through
        // result after this method returns.
        result.put("warningInfos",warningInfos);
        //check loadAvg
        if(!loadAvgInfos.isEmpty()) {
            LoadAvgInfo loadAvgInfo = loadAvgInfos.get(0);
            if (threshold.get("serverLoadAvg") != null) {
                // The load check fires if any of the 1, 5 or 15 minute averages crosses a limit.
                // With the default 16@18@20 and averages 19, 12, 10, nothing exceeds 20, but 19
                // exceeds 18, so the level is 1.
                if(loadAvgInfo.getLoadAvg1()>threshold.get("serverLoadAvg")[2] || loadAvgInfo.getLoadAvg5()>threshold.get("serverLoadAvg")[2] || loadAvgInfo.getLoadAvg15()>threshold.get("serverLoadAvg")[2]){
                    warningInfos.put("serverLoadAvg",2);
                }else if(loadAvgInfo.getLoadAvg1()>threshold.get("serverLoadAvg")[1] || loadAvgInfo.getLoadAvg5()>threshold.get("serverLoadAvg")[1] || loadAvgInfo.getLoadAvg15()>threshold.get("serverLoadAvg")[1]){
                    warningInfos.put("serverLoadAvg",1);
                }else if(loadAvgInfo.getLoadAvg1()>threshold.get("serverLoadAvg")[0] || loadAvgInfo.getLoadAvg5()>threshold.get("serverLoadAvg")[0] || loadAvgInfo.getLoadAvg15()>threshold.get("serverLoadAvg")[0]){
                    warningInfos.put("serverLoadAvg",0);
                }
            }
        }
        if(!memInfos.isEmpty()){
            MemInfo memInfo = memInfos.get(0);
            if(threshold.get("serverMem")!=null) {
                // With the default serverMem 80@90@100, a usage of 95 is not above 100 but is
                // above 90, so the level is 1. A usage of exactly 90 gives level 0, because every
                // comparison is strict.
                if(memInfo.getMemUsage()>threshold.get("serverMem")[2]){
                    warningInfos.put("serverMem",2);
                }else if(memInfo.getMemUsage()>threshold.get("serverMem")[1]){
                    warningInfos.put("serverMem",1);
                }else if(memInfo.getMemUsage()>threshold.get("serverMem")[0]){
                    warningInfos.put("serverMem",0);
                }
            }
        }
        if(!cpuInfos.isEmpty()){
            CpuInfo cpuInfo = cpuInfos.get(0);
            if(threshold.get("cpu")!=null) {
                if(cpuInfo.getTotalCpu()>threshold.get("cpu")[2]){
                    // The limits come from the cpu key, but the level is stored under serverCpu.
                    warningInfos.put("serverCpu",2);
                }else if(cpuInfo.getTotalCpu()>threshold.get("cpu")[1]){
                    warningInfos.put("serverCpu",1);
                }else if(cpuInfo.getTotalCpu()>threshold.get("cpu")[0]){
                    warningInfos.put("serverCpu",0);
                }
            }
        }
        if(!ioInfos.isEmpty()){
            IOInfo ioInfo = ioInfos.get(0);
            // Both the read and the write limits must be configured. Read is compared with
            // serverDiskRead and write with serverDiskWrite, and either one crossing a limit sets
            // that level.
            if(threshold.get("serverDiskRead")!=null && threshold.get("serverDiskWrite")!=null) {
                if(ioInfo.getRead()>threshold.get("serverDiskRead")[2] || ioInfo.getWrite()>threshold.get("serverDiskWrite")[2]){
                    warningInfos.put("serverIO",2);
                }else if(ioInfo.getRead()>threshold.get("serverDiskRead")[1] || ioInfo.getWrite()>threshold.get("serverDiskWrite")[1]){
                    warningInfos.put("serverIO",1);
                }else if(ioInfo.getRead()>threshold.get("serverDiskRead")[0] || ioInfo.getWrite()>threshold.get("serverDiskWrite")[0]){
                    warningInfos.put("serverIO",0);
                }
            }
        }
        // ecologyAccess is not part of the seeded KEYMAP, so this check only runs once that key
        // has been added through updatWeiXinInfo.
        if(!accessInfos.isEmpty() && threshold.get("ecologyAccess")!=null){
            // Each entry overwrites the same key, so the stored level is that of the last entry
            // that crossed any limit, not the highest one. Entries below every limit leave the
            // earlier value untouched. The counts value must be an Integer, or the cast throws.
            for(Map<String,Object> accessInfo:accessInfos){
                if((Integer)accessInfo.get("counts")>threshold.get("ecologyAccess")[2]){
                    warningInfos.put("ecologyAccess",2);
                }else if((Integer)accessInfo.get("counts")>threshold.get("ecologyAccess")[1]){
                    warningInfos.put("ecologyAccess",1);
                }else if((Integer)accessInfo.get("counts")>threshold.get("ecologyAccess")[0]){
                    warningInfos.put("ecologyAccess",0);
                }
            }
        }
        if(!concurrentInfos.isEmpty() && threshold.get("thread")!=null){
            for(Map<String,Object> concurrentInfo:concurrentInfos){
                // The thread limits come from the thread key (seeded as 800@900@1000), but the
                // level is stored as threadCount.
                if((Integer)concurrentInfo.get("THREAD_COUNT")>threshold.get("thread")[2]){
                    warningInfos.put("threadCount",2);
                }else if((Integer)concurrentInfo.get("THREAD_COUNT")>threshold.get("thread")[1]){
                    warningInfos.put("threadCount",1);
                }else if((Integer)concurrentInfo.get("THREAD_COUNT")>threshold.get("thread")[0]){
                    warningInfos.put("threadCount",0);
                }
            }
        }
        //check event
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This looks back one minute, formatted as yyyy-MM-dd HH:mm:ss, and passes the result as a
        // bind value. Only events stored after that moment are considered.
        String nowdate = simpleDateFormat.format(System.currentTimeMillis() - 60_000);
        List<EventInfo> eventInfos = jdbcTemplate.query("select * from EVENT_INFO where INFO_TIME>?", (rs, rowNum) -> EventInfo.builder().eventDesc(rs.getString("EVENT_DESC")).build(), nowdate);
        eventInfos.forEach((eventInfo)->{
            String eventDesc = eventInfo.getEventDesc();
            // The two event descriptions are matched exactly. The out-of-memory text sets
            // jvmWarning and the cannot-access text sets crash, both at level 2, and both may be
            // set in the same call.
            if("内存溢出".equals(eventDesc)){
                warningInfos.put("jvmWarning",2);
            }
            if("无法访问".equals(eventDesc)){
                warningInfos.put("crash",2);
            }
        });
    }

    /**
     * Casts each request field to the type SentMessage expects and forwards it; a value of another
     * type, such as a Long page number, throws ClassCastException here.
     */
    public Object getMsgData(Map<String,Object> requestParam){

        Integer currentPage=(Integer) requestParam.get("currentPage");
        Integer pageSize=(Integer)requestParam.get("pageSize");
        Integer level=(Integer)requestParam.get("level");
        Integer inWhiteList=(Integer)requestParam.get("inWhiteList");
        String searchInput=(String)requestParam.get("searchInput");
        List<String> ip=(List<String>) requestParam.get("ip");
        List<String> warnWay=(List<String>) requestParam.get("warnWay");

        return SentMessage.getInstance().getNew10Msg(currentPage,pageSize,level,searchInput,ip,warnWay,inWhiteList);
    }
    public Object getMsgCount(){
        return  SentMessage.getInstance().getMsgCount();
    }
    /**
     * Same unpacking as getMsgData, without the ip, warn way and white-list filters.
     */
    public Object getMsgWhiteListData(Map<String,Object> requestParam){

        Integer currentPage=(Integer) requestParam.get("currentPage");
        Integer pageSize=(Integer)requestParam.get("pageSize");
        Integer level=(Integer)requestParam.get("level");
        String searchInput=(String)requestParam.get("searchInput");

        return SentMessage.getInstance().getMsgWhiteListData(currentPage,pageSize,level,searchInput);
    }
    public boolean addWhiteList(Map<String,Object> requestParam){
        String id=(String)requestParam.get("id");
        return SentMessage.getInstance().addWhiteList(id);
    }

    public boolean delMsgWhiteList(Map<String,Object> requestParam){

        return  SentMessage.getInstance().delWhiteList((String) requestParam.get("id"));
    }
    /**
     * Looks up the stored message by id and checks its ip, title and message type against the
     * white list. An id that is not found is handled only by SentMessage.
     */
    public boolean checkWhiteList(Map<String,Object> requestParam){
        WarningMessage warningMessage = SentMessage.getInstance().getMessageById((String) requestParam.get("id"));
        return SentMessage.getInstance().checkWhiteList(warningMessage.getIp(), warningMessage.getTitle(), warningMessage.getMsgType());
    }

    /**
     * Builds the receiver lists: weiXinCustoms comes from the custom key's postRs.list, and the
     * other three come from enabled WarnWayEmployee rows. If fetching the custom key throws, the
     * error is printed and weiXinCustoms stays an empty list, so the employee lists are still
     * returned. requestBody is not read.
     */
    public Map<String, Object> getAllReciver(Map<String,Object> requestBody){
        Map<String, Object> rs = new HashMap<>();
        Map<String, Object> customKey = null;
        List<Object> list = new ArrayList<>();
        try {
           customKey = SentMessage.getInstance().getCustomKey(true);
            Map<String, Object> postRs = (Map<String, Object>) customKey.get("postRs");
            list = (List<Object>) postRs.get("list");
        } catch (Exception e) {
            e.printStackTrace();
        }

        rs.put("weiXinCustoms",list);
        // Warn way ids "3", "4" and "5" fill smsEmployees, imEmployees and emailEmployees. Only
        // rows with enable = 1 are included, and each row is copied into an Employee with its ids
        // turned into strings.
        List<Employee> smsEmployees = warnWayEmployeeMapper.selectList(new LambdaQueryWrapper<WarnWayEmployee>().eq(WarnWayEmployee::getWarnWayId, "3").eq(WarnWayEmployee::getEnable, 1)).stream().map((warnWayEmployee) -> {
            return Employee.builder().tenantKey(warnWayEmployee.getTenantKey()).id(String.valueOf(warnWayEmployee.getId())).employeeId(String.valueOf(warnWayEmployee.getEmployeeId())).username(warnWayEmployee.getUsername()).mobile(warnWayEmployee.getMobile()).jobNum(warnWayEmployee.getJobNum()).build();
        }).collect(Collectors.toList());
        rs.put("smsEmployees",smsEmployees);
        List<Employee> imEmployees = warnWayEmployeeMapper.selectList(new LambdaQueryWrapper<WarnWayEmployee>().eq(WarnWayEmployee::getWarnWayId, "4").eq(WarnWayEmployee::getEnable, 1)).stream().map((warnWayEmployee) -> {
            return Employee.builder().tenantKey(warnWayEmployee.getTenantKey()).id(String.valueOf(warnWayEmployee.getId())).employeeId(String.valueOf(warnWayEmployee.getEmployeeId())).username(warnWayEmployee.getUsername()).mobile(warnWayEmployee.getMobile()).jobNum(warnWayEmployee.getJobNum()).build();
        }).collect(Collectors.toList());
        rs.put("imEmployees",imEmployees);
        List<Employee> emailEmployees = warnWayEmployeeMapper.selectList(new LambdaQueryWrapper<WarnWayEmployee>().eq(WarnWayEmployee::getWarnWayId, "5").eq(WarnWayEmployee::getEnable, 1)).stream().map((warnWayEmployee) -> {
            return Employee.builder().tenantKey(warnWayEmployee.getTenantKey()).id(String.valueOf(warnWayEmployee.getId())).employeeId(String.valueOf(warnWayEmployee.getEmployeeId())).username(warnWayEmployee.getUsername()).mobile(warnWayEmployee.getMobile()).jobNum(warnWayEmployee.getJobNum()).build();
        }).collect(Collectors.toList());
        rs.put("emailEmployees",emailEmployees);
        return rs;
    }
    /**
     * Adds every receiver to every listed warn way, skipping any pair that already has an enabled
     * row with the same username, tenantKey and warn way id. With two receivers and two way ids
     * there are four checks and up to four inserts.
     */
    public boolean addReciver(Map<String,Object> requestBody){
        List<Map<String, Object>> recivers = (List<Map<String, Object>>) requestBody.get("recivers");
        List<String> wayIds = (List<String>) requestBody.get("wayIds");
        // An empty receiver list is rejected. An empty wayIds list passes this check, inserts
        // nothing and still returns true.
        if(recivers.size()==0){
            throw new BaseException("500", "未填写接收人");
        }
        for(String wayId:wayIds) {
            for (Map<String, Object> reciver : recivers) {
                Long count = warnWayEmployeeMapper.selectCount(new LambdaQueryWrapper<WarnWayEmployee>()
                        .eq(WarnWayEmployee::getUsername,reciver.get("username"))
                        .eq(WarnWayEmployee::getTenantKey,reciver.get("tenantKey"))
                        .eq(WarnWayEmployee::getWarnWayId, wayId)
                        .eq(WarnWayEmployee::getEnable, 1));
                if (count == 0) {
                    // A missing map value becomes the text "null" through String.valueOf, and that
                    // text or a blank value is stored as null. Any other value must parse as a
                    // long, or the insert is abandoned with NumberFormatException.
                    String employeeIdString = String.valueOf(reciver.get("employeeId"));
                    String mobileString = String.valueOf(reciver.get("mobile"));
                    warnWayEmployeeMapper.insert(WarnWayEmployee.builder()
                            .employeeId((StringUtils.isBlank(employeeIdString)||employeeIdString.equals("null")) ? null:Long.parseLong(employeeIdString))
                            .username(String.valueOf(reciver.get("username")))
                            .mobile((StringUtils.isBlank(mobileString)||mobileString.equals("null")) ? null:Long.parseLong(mobileString))
                            .jobNum(String.valueOf(reciver.get("jobNum")))
                            .warnWayId(wayId)
                            .tenantKey(String.valueOf(reciver.get("tenantKey")))
                            .enable(1)
                            .build());

                }
            }
        }
        return true;
    }

    /**
     * Deletes rows one by one by primary key; ids that match no row are passed over by the mapper
     * without any check here.
     */
    public boolean delReciver(Map<String,Object> requestBody){
        List<String> ids = (List<String>) requestBody.get("ids");
        if(ids.size()==0){
            throw new BaseException("500", "未填写接收人");
        }
        for(String id:ids) {
            warnWayEmployeeMapper.deleteById(id);
        }
        return true;
    }

    /**
     * Returns true when the check is switched off (property check.warning.reciver set to 0,
     * default 1), when no server matches the service name, or when the lookup throws. Otherwise it
     * returns true only if at least one receiver list from getAllReciver is non-empty.
     */
    public boolean checkReciver(){
        if(SystemSetting.getRealProperty("check.warning.reciver","1").equals("0")){
            //未开启接收人检查,直接通过
            return true;
        }
        List<ServerInfo> serverInfos = null;
        try {
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-mc-service");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(serverInfos==null || serverInfos.size()==0){
            return true;
        }
        // The list values may be null, for example when postRs has no list entry, so each one is
        // null-checked before its size is read.
        Map<String, Object> recivers = getAllReciver(new HashMap<>());
        for (String key:recivers.keySet()){
            if(recivers.get(key)!=null) {
                List reciver = (List) recivers.get(key);
                if (reciver.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a fixed test message to each selected receiver through its own warn way. Each id must
     * exist and point to an existing warn way, because their fields are read without checks.
     */
    public boolean testSendMessage(Map<String,Object> requestBody){
        List<String> ids = (List<String>) requestBody.get("ids");
        if(ids.size()==0){
            throw new BaseException("500", "未填写接收人");
        }
        SendMsgRs testRs = null;
        for(String id:ids){
            WarnWayEmployee warnWayEmployee = warnWayEmployeeMapper.selectById(id);
            final WarnWayInfo warnWay = warnWayMapper.selectById(warnWayEmployee.getWarnWayId());
            WarningMessage warningMessage = WarningMessage.builder()
                    .ip(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())
                    .title("告警消息测试")
                    .msgType("告警消息测试")
                    .build();
             // testRs is overwritten on each pass, so only the result of the last id decides
             // whether the call throws; earlier failures are not reported.
             testRs = MCHelper.sendMessage(warningMessage, "泛微运维平台告警中心"+ warnWayEmployee.getWarnWayId(), new ArrayList<Integer>(){{add(MCHelper.getWarnWayMapMCParames(warnWay.getId()));}}, new ArrayList<WarnWayEmployee>(){{add(warnWayEmployee);}});
        }
        if(!testRs.getSuccess()){
            throw  new BaseException("500","消息推送失败!"+ testRs.getMsg());
        }
        return true;
    }

    /**
     * The instance is created when this holder class is first initialized, which happens on the
     * first getInstance call, under the JVM's class-initialization lock.
     */
    private static class WeiXinServiceHolder {
        private final static WeiXinService WEI_XIN_SERVICE = new WeiXinService();
    }

    /**
     * This repeats the table creation and seeding of the static block; once the table and row 1
     * exist, both statements throw and are ignored.
     */
    private WeiXinService() {
        try {
            jdbcTemplate.execute("CREATE TABLE WEIXINSETING(id INTEGER PRIMARY KEY,IP VARCHAR(1024), KEYMAP VARCHAR(2048), TYPE  VARCHAR(2))");
            jdbcTemplate.update("insert into WEIXINSETING(id,IP,KEYMAP,TYPE) values (1,'','security:,ebridgeAccess:,em6Access:,em7Access:,down:,mem:,db:90@95@100,thread:800@900@1000,times:10@20@30,recordSetMonitor:100@200@300,diskNum:,unifyTime:,accessoryWarning:,mountWarning:,oracleTableWarning:,oracleTargetWarning:,oracleArchive:,sqlServerLogType:,sqlServerBackup:,mysqlBackUp:,mysqlMajor:,mysqlPerFrom:,cpu:70@80@90,sqlserverAccountExpires:,oracleAccountExpires:,serverMem:80@90@100,serverFileHandlers:65535000@65535001@65535002,serverPorts:819200@819201@819202,serverLoadAvg:16@18@20,serverNetRx:102400@102401@102402,serverNetTx:819200@819201@819202,serverDiskWrite:409600@409601@409602,serverDiskRead:819200@819201@819202,serverLoginUsers:10@20@30,diskFree:10@5@2','0')");
        } catch (Exception e) {
            ///do nothing
        }
    }

    public static WeiXinService getInstance() {
        return WeiXinServiceHolder.WEI_XIN_SERVICE;
    }

    /**
     * queryForMap expects exactly one row; an empty table or a second row makes Spring throw
     * IncorrectResultSizeDataAccessException, which also affects getWeiXinInfoMap and warnDecide.
     */
    public Map<String, Object> getWeiXinInfo() {
        return jdbcTemplate.queryForMap("select * from WEIXINSETING");
    }

    /**
     * Both updates have no WHERE clause and rewrite every row. A missing keyMap or ip is stored as
     * the text "null", which getWeiXinInfoMap cannot parse.
     */
    public Object updatWeiXinInfo(Map<String, Object> requestParam) {
        String keyMap = ""+requestParam.get("keyMap");
        String ip = ""+requestParam.get("ip");
         jdbcTemplate.update("update WEIXINSETING set KEYMAP=?", keyMap);
        jdbcTemplate.update("update WEIXINSETING set IP=?", ip);
        return "1";
    }

    /**
     * A missing or empty type, which string concatenation turns into "null" or "", is stored as
     * "0".
     */
    public String updateWeiXinStatus(Map<String, Object> requestBody) {
        String type = ""+requestBody.get("type");
        if(StringUtils.isEmpty(type) || "null".equals(type)){
            type = "0";
        }
        jdbcTemplate.update("update WEIXINSETING set TYPE=?", type);
        return "1";
    }

    /**
     * 微信服务器通信测试
     */
    public boolean weixinNetWork() {
        // Performs a GET and reports success when the body is anything other than the empty
        // string.
        String url = "http://opsservice.vendor.example/main/base/sysInfo/access";
        HttpClient httpClient = new HttpClient();
        String result = httpClient.doGet(url, (Map<String, Object>) null);
        return !"".equals(result);
    }

    /**
     * 微信获取企业秘钥弹框的二维码
     */
    public Object createWeiXinToken(Map<String, Object> requestBody){
        // Fetches the custom key info and, when crmname is not blank, downloads the page at its
        // url and extracts the QR code link. The result map always carries QRUrl, manager and
        // crmName, each null if it was not reached.
        Map<String, Object> rs = new HashMap<>();
        String count=null;
        String url=null;
        String crmname=null;


        try {
            Map<String, Object> customInfo = SentMessage.getInstance().getCustomKey(false);
            crmname = (String)customInfo.get("crmname");

            if(StringUtils.isNotBlank(crmname)){
                 url=(String) customInfo.get("url");
                logger.info("weixin url--->"+url);
                count = HttpClient.doGet(url,"utf-8");
                // The link runs from the first occurrence of the fixed prefix up to the next
                // double quote. For a page containing x="PREFIXabc" y, this yields PREFIXabc. If
                // the prefix is absent, substring throws, the catch logs it, and count keeps the
                // whole fetched page.
                count = count.substring(count.indexOf("https://mp.weixin.qq.com/"),count.length());
                count = count.substring(0,count.indexOf("\""));
                logger.info("weixin count--->"+count);
            }
        } catch (Exception e) {
            logger.info("createWeiXinToken error!!!"+e.getMessage());
            e.printStackTrace();
        }

        rs.put("QRUrl",count);
        rs.put("manager",url);
        rs.put("crmName",crmname);

        return rs;
    }
    /**
     * 测试消息体
     */
    public Object testMessage(Map<String,Object> requestBody){
        // Sends a test message through the temporary warn way built by weiXinInfoTemp and reads
        // only the first result. A send failure or a reply that is not JSON returns status failed
        // with the raw reply.
        WarningMessage warningMessage = WarningMessage.builder()
                .ip(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())
                .title("预警消息测试")
                .msgType("预警消息测试")
                .build();
        List<WarnMessageResult> warnMessageResults = SentMessage.getInstance().message(warningMessage, "预警消息测试", new WarnWayInfo[]{WarnWayInfo.weiXinInfoTemp()});
        boolean success = warnMessageResults.get(0).getSendMsgRs().getSuccess();
        String msgRs = warnMessageResults.get(0).getSendMsgRs().getMsg();
        if(!success){
            Map<String, Object> rs = new HashMap<>();
            rs.put("msg",msgRs);
            rs.put("status","failed");
            return rs;
        }
        JSONObject jsonObject=null;
        try {
            jsonObject = JSONObject.parseObject(msgRs);
        } catch (Exception e) {
            Map<String, Object> rs = new HashMap<>();
            rs.put("msg",msgRs);
            rs.put("status","failed");
            return rs;
        }
        String status=null;
        String msg=null;
        if(jsonObject!=null){
             status = jsonObject.getString("status");
             msg = jsonObject.getString("msg");
        }
        // Only a reply whose status is success and whose msg is the sending-complete text is
        // returned whole as a map. If that conversion throws IOException, the error is printed and
        // the code falls through to the reduced map below.
        if("success".equals(status) && "发送完成".equals(msg)){
            try {
                return JsonUtil.toMap(jsonObject.toJSONString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reduced map always carries status, which is null when the JSON had no status field,
        // and carries msg only when the reply had one.
        Map<String, Object> rs = new HashMap<>();
        if(msg!=null){
            rs.put("msg",msg);
        }
        rs.put("status",status);
        return rs;
    }

    /**
     * 获取mc版本信息
     */
    public Object getVersion(Map<String, Object> requestBody){
        // Returns a fixed version string; requestBody is not read.
        return "3.00";
    }
    public Object testWeiXinInfo(Map<String, Object> requestBody){
        return 1;
    }
}
