/*
 * Supplies a monitoring UI with time series and summary maps for servers and machines. The
 * line-info methods take one id or a list of ids under "data" and a two-string "yyyy-MM-dd
 * HH:mm:ss" window under "date". For each id they query several metric sources over that window
 * through the shared serverOperation and serverHelper singletons, and add one result map per id
 * whose keys name the series. Row-map series go through parseDateTime so INFO_TIME becomes epoch
 * milliseconds, then get synthetic points at the window start (and, in server views, also the end)
 * so charts span the whole range; grouped series are thinned with distinctByField. The overview
 * methods merge lookups, configuration, kubectl output and local or remote disk usage into flat
 * maps, and getInstance hands out one lazily created shared instance.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.ServerMachineDetUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.rule.common.entity.MachineCpuTopData;
import weaver.monitor.rule.common.entity.MachineDfInfo;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.mapper.MachineCpuTopDateMapper;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.common.serverOperation.ServerHelper;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.ui.constant.ServerState;
import weaver.monitor.rule.common.ui.util.RsUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.dto.WaringMessageDTO;

public class LineMonitorService {

    private static AccessInfoServer accessInfoServer = AccessInfoServer.getInstance();
    private String uri = ":9081/cp/hookenLineMonitorService.json";

    /**
     * Resolved once from the Spring context while the class is initialised, so the lookup runs
     * before any method here can use the mapper.
     */
    private static MachineCpuTopDateMapper machineCpuTopDateMapper = SpringContextUtil.getBean(MachineCpuTopDateMapper.class);
    /**
     * Both collaborators are shared by every call: serverOperation returns typed lists keyed
     * mostly by server id, while serverHelper returns ip-keyed machine series as lists of row maps
     * that are read through the upper-case INFO_TIME and IP keys.
     */
    private static final ServerOperationRule serverOperation = ServerOperationRule.getInstance();
    private static final ServerHelper serverHelper = ServerHelper.getInstance();

    private static Logger logger = Logger.getLogger(LineMonitorService.class);

    /**
     * Returns one map per server id, holding "date" (window end in epoch ms), "rangeHour" and, per
     * thread pool name, a "ThreadPoolInfo_<name>" list that keeps only the first row for each
     * createTime.
     */
    public List<Map> queryThreadPoolServerLog(Map<String, Object> requestBody) {
        List<String> ids = new ArrayList<>();
        // "data" may be a single id string or a list of id strings; any other non-String value is
        // cast straight to a list.
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            // Index 0 must be the start and index 1 the end; a parse failure is dropped and leaves
            // the Date null, and the later getTime() calls then throw.
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));

        } catch (Exception e) {
        }
        boolean small;
        String ip = null;
        List<Map> result = new ArrayList<>();
        for (String id : ids) {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            Map ts = new HashMap();
            // Only the first ServerInfo for the id is used, so the lookup must return a non-empty
            // list.
            ServerInfo serverInfo = serverInfos.get(0);
            ip = serverInfo.getMachineInfo().getIp();
            ts.put("date", endDate.getTime());
            // Millisecond span converted to hours as a float: a window from 08:00:00 to 14:30:00
            // is 23,400,000 ms, giving 6.5.
            ts.put("rangeHour", ((float) (endDate.getTime() - startDate.getTime()) / 1000 / 60 / 60));


            // A failure here is only logged; the map still reaches the result with just date and
            // rangeHour.
            try {
                List<ThreadPoolInfo> dbPoolInfo = serverOperation.queryThreadPool(startDate, endDate, id);
                if (!CollectionUtils.isEmpty(dbPoolInfo)) {
                    // Rows are grouped by pool name, and each group gets its own distinctByField
                    // predicate, so duplicates are removed per pool: two rows of pool A with the
                    // same createTime leave one, while pool B keeps its rows untouched.
                    Map<String, List<ThreadPoolInfo>> collect = dbPoolInfo.stream().collect(Collectors.groupingBy(b -> b.getPooname()));
                    collect.forEach((x, y) -> ts.put("ThreadPoolInfo_" + x, y.stream().filter(distinctByField(ThreadPoolInfo::getCreateTime)).collect(Collectors.toList())));
                }
            } catch (Throwable t) {
                logger.error("获取jvm内存使用信息异常", t);
            }
            result.add(ts);
        }
        return result;
    }

    //获取线程池名称列表(默认获取最近2天的信息)
    public List<String> queryThreadPoolNameList(Map<String, Object> requestBody) {
        // Only a String "data" is read; a list leaves ids empty and the method returns an empty
        // list.
        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        }
        //获取当前系统时间
        LocalDateTime now = LocalDateTime.now();
        // 指定格式日期转字符串
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String currentTime = now.format(formatter);
        //默认开始时间为当前时间的2天前
        //获取两天前的日期
        LocalDateTime twoDaysAgo = now.minusDays(2);
        // The window is the two days ending now; formatting to text and parsing back drops
        // sub-second precision from both ends.
        String twoDaysAgoTime = twoDaysAgo.format(formatter);
        // SimpleDateFormat is created per call because instances of it are not meant to be shared
        // across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(twoDaysAgoTime);
            endDate = sdf.parse(currentTime);

        } catch (Exception e) {
        }

        boolean small;
        String ip = null;
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            Map ts = new HashMap();
            ServerInfo serverInfo = serverInfos.get(0);
            ip = serverInfo.getMachineInfo().getIp();
            ts.put("date", endDate.getTime());

            try {
                List<ThreadPoolInfo> dbPoolInfo = serverOperation.queryThreadPool(startDate, endDate, id);
                if (!CollectionUtils.isEmpty(dbPoolInfo)) {
                    Map<String, List<ThreadPoolInfo>> collect = dbPoolInfo.stream().collect(Collectors.groupingBy(b -> b.getPooname()));
                    // Grouping has already merged duplicate rows, so each pool name seen in the
                    // window is added once per id.
                    collect.forEach((x, y) -> result.add(x));
                }
            } catch (Throwable t) {
                logger.error("获取线程池名称列表异常", t);
            }
        }
        return result;
    }

    //查询服务器cpu占用组件，按ip分组
    public Object queryCpuTop(Map<String, Object> requestBody) {
        // Returns the CPU-top rows whose create_time lies in the "date" window, grouped into a map
        // keyed by ip.
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
        }
        QueryWrapper<MachineCpuTopData> query = new QueryWrapper<>();
        // SQL BETWEEN includes both ends, so rows stamped exactly at the start or end time are
        // returned.
        query.between("create_time", startDate, endDate);
        List<MachineCpuTopData> machineCpuTopData = machineCpuTopDateMapper.selectList(query);
        for (MachineCpuTopData machineCpuTopDatum : machineCpuTopData) {
            // serverName is overwritten with the row's path before grouping, so the UI shows the
            // path as the name.
            machineCpuTopDatum.setServerName(machineCpuTopDatum.getPath());
        }
        // groupingBy builds the ip keys from the rows, so an empty query yields an empty map
        // rather than null.
        Map<String, List<MachineCpuTopData>> map = machineCpuTopData.stream().collect(Collectors.groupingBy(score -> score.getIp()));
        return map;
    }


    /**
     * The JVM initialises this holder class only on first access to getInstance, so the instance
     * is created lazily and once.
     */
    private static class LineMonitorServiceHolder {
        private final static LineMonitorService LINE_MONITOR_SERVICE = new LineMonitorService();
    }

    /**
     * Every call returns the same instance held by the holder class.
     */
    public static LineMonitorService getInstance() {
        return LineMonitorServiceHolder.LINE_MONITOR_SERVICE;
    }

    public Object queryDBPoolData(Map<String, Object> requestBody) {
        // The cast unboxes a Long; a "time" value stored as an Integer or another type throws
        // ClassCastException.
        long time = (long) requestBody.get("time");
        String serverID = (String) requestBody.get("id");
        return serverOperation.queryDBPoolData(time, serverID);
    }

    public Map queryEM7LineInfo(Map<String, Object> requestBody) {
        return null;
    }

    /**
     * Builds one map per id with the server, its window and up to a dozen padded series (JVM
     * memory, concurrency, connection pools, CPU, memory, IO, file handles, ports, users, threads,
     * network, load average, server CPU); ids without a ServerInfo are answered from the Redis and
     * MySQL lists instead.
     */
    public List<Map> queryServerLineInfo(Map<String, Object> requestBody) {
        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));

        } catch (Exception e) {
        }
        boolean small = false;
        String ip = null;
        List<Map> result = new ArrayList<>();
        for (String id : ids) {
            List<ServerInfo> serverInfos = null;
            // Container deployments resolve the id from the server history lookup; other
            // deployments use the live server list.
            if (ContainerUtil.isNewContainerDeploy()) {
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerByServerid(id);
            } else {
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            }
            Map ts = new HashMap();

            // A null lookup means the id is not an application server, so the Redis and MySQL
            // helpers append their own entries (zero or more) and this id gets no ts map.
            if (serverInfos == null) {
                getRedisService(dates, endDate, result, id);
                getMysqlService(dates, endDate, result, id);
                continue;
            }
            // An empty, non-null list would fail here, since the first element is read
            // unconditionally.
            ServerInfo serverInfo = serverInfos.get(0);
            ip = serverInfo.getMachineInfo().getIp();
            // The full ServerInfo is returned to the caller under "serverinfo" alongside the
            // series.
            ts.put("serverinfo", serverInfo);
            ts.put("date", endDate.getTime());
            ts.put("rangeHour", ((float) (endDate.getTime() - startDate.getTime()) / 1000 / 60 / 60));
            try {
                List<MemInfo> memInfo = new ArrayList<>();
                memInfo = serverOperation.captureAppMemDatas(startDate, endDate, id);
                // Padding is applied only when data exists: an empty first point at startDate and
                // another at endDate stretch the chart over the full window, so a single reading
                // is not drawn as a lone dot.
                if (!CollectionUtils.isEmpty(memInfo)) {
                    MemInfo memInfo1 = new MemInfo();
                    memInfo1.setCurrentTime(startDate.getTime());
                    memInfo.add(0, memInfo1);
                    MemInfo memInfo2 = new MemInfo();
                    memInfo2.setCurrentTime(endDate.getTime());
                    memInfo.add(memInfo.size(), memInfo2);
                }
                ts.put("mem", memInfo);
            } catch (Throwable t) {
                logger.error("获取jvm内存使用信息异常", t);
            }


            try {
                List<ConcurrentInfo> connInfo = new ArrayList<>();
                connInfo = serverOperation.queryConcurrentInfo(startDate, endDate,id);
                // Same padding as the JVM memory series; the synthetic ConcurrentInfo objects
                // carry only infoTime.
                if (!CollectionUtils.isEmpty(connInfo)) {
                    ConcurrentInfo concurrentInfo1 = new ConcurrentInfo();
                    concurrentInfo1.setInfoTime(startDate);
                    connInfo.add(0, concurrentInfo1);
                    ConcurrentInfo concurrentInfo2 = new ConcurrentInfo();
                    concurrentInfo2.setInfoTime(endDate);
                    connInfo.add(connInfo.size(), concurrentInfo2);
                }
                ts.put("connInfo", connInfo);
                // An empty result is stored unpadded and fails the size check, so connId is
                // absent; a non-empty one holds at least three elements after padding, making
                // size()-2 a valid index.
                if(connInfo!=null && connInfo.size()>0){
                    // After padding, the last element is the synthetic end point added above.
                    // connId is therefore read from the element before it, the last queried row.
                    ts.put("connId", connInfo.get(connInfo.size() - 2).getId());
                }
            } catch (Throwable t) {
                logger.error("获取并发数信息异常", t);
            }

            try {
                List<DBPoolRes> dbPoolInfo = serverOperation.queryDBPool(startDate, endDate, id);
                if (dbPoolInfo != null) {
                    // With no pool rows, a single placeholder row with ID 0 at startDate is stored
                    // under "dbPoolInfo_default" so the UI still gets a pool series; a null result
                    // adds nothing.
                    if (dbPoolInfo.size() == 0) {
                        dbPoolInfo.add(0, DBPoolRes.builder().name("默认").INFO_TIME(startDate.getTime()).ID(0).build());
                        ts.put("dbPoolInfo_" + "default", dbPoolInfo);
                    } else {
                        // One "dbPoolInfo_<name>" key per pool name, each keeping only the first
                        // row for every INFO_TIME value.
                        Map<String, List<DBPoolRes>> collect = dbPoolInfo.stream().collect(Collectors.groupingBy(b -> b.getName()));
                        collect.forEach((x, y) -> ts.put("dbPoolInfo_" + x, y.stream().filter(distinctByField(DBPoolRes::getINFO_TIME)).collect(Collectors.toList())));
                    }

                }
            } catch (Throwable t) {
                logger.error("获取连接数信息异常", t);
            }

            try {
                List<CpuInfo> cpuInfo = new ArrayList<>();
                // This CPU query is keyed by the machine ip, not the server id, and its padding
                // rows take the raw "date" strings rather than epoch milliseconds.
                cpuInfo = serverOperation.queryCPUInfo(startDate, endDate, ip);
                if (!CollectionUtils.isEmpty(cpuInfo)) {
                    CpuInfo cpuInfo1 = new CpuInfo();
                    cpuInfo1.setInfoTime(dates.get(0));
                    cpuInfo.add(0, cpuInfo1);

                    CpuInfo cpuInfo2 = new CpuInfo();
                    cpuInfo2.setInfoTime(dates.get(1));
                    cpuInfo.add(cpuInfo.size(), cpuInfo2);
                    ts.put("cpuInfo", cpuInfo);
                }
            } catch (Throwable t) {
                logger.error("获取Cpu使用信息异常", t);
            }

            try {
                List<Map<String, Object>> memInfo = new ArrayList<>();
                // parseDateTime runs before padding so that queried rows and the two synthetic
                // rows all carry INFO_TIME as epoch milliseconds.
                memInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureMemDatas(startDate, endDate, ip));
                if (!CollectionUtils.isEmpty(memInfo)) {
                    parseDateTime(memInfo);
                    Map<String, Object> map = new HashMap<>();
                    map.put("INFO_TIME", startDate.getTime());
                    map.put("IP", ip);
                    memInfo.add(0, map);
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME", endDate.getTime());
                    map2.put("IP", ip);
                    memInfo.add(memInfo.size(), map2);
                    ts.put("memInfo", memInfo);
                }
            } catch (Throwable t) {
                logger.error("获取Mem使用信息异常", t);
            }

            try {
                List<Map<String, Object>> ioInfo = new ArrayList<>();
                ioInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureIODatas(startDate, endDate, ip));
                // A null result is turned into an empty list; the emptiness check then skips
                // padding and leaves "ioInfo" out of the map.
                if (ioInfo == null) {
                    ioInfo = new ArrayList<>();
                }
                if (!CollectionUtils.isEmpty(ioInfo)) {
                    parseDateTime(ioInfo);
                    Map<String, Object> map = new HashMap<>();
                    map.put("INFO_TIME", startDate.getTime());
                    map.put("IP", ip);
                    ioInfo.add(0, map);
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME", endDate.getTime());
                    map2.put("IP", ip);
                    ioInfo.add(ioInfo.size(), map2);
                    ts.put("ioInfo", ioInfo);
                }
            } catch (Throwable t) {
                logger.error("获取IO使用信息异常", t);
            }

            try {
                // File-handle rows are neither padded nor guarded for emptiness; parseDateTime
                // returns early on null or empty input, so the list is stored as returned.
                List<Map<String, Object>> fileInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureFileDatas(startDate, endDate, ip));
                parseDateTime(fileInfo);
                ts.put("fileInfo", fileInfo);
            } catch (Throwable t) {
                logger.error("获取File handler使用信息异常", t);
            }

            if (!small)
                try {
                    List<Map<String, Object>> portInfoResult = new ArrayList<>();
                    // Port series follow the same convert-then-pad sequence as the memory series,
                    // keyed by ip.
                    portInfoResult = RsUtils.listMapKeyToUpperCase(serverHelper.capturePortDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(portInfoResult)) {
                        parseDateTime(portInfoResult);
                        //解决前端折现图没有数据问题,如果只有一条数据,那就会变成一个点,这时候需要添加一个开始时间的数据和结束时间的数据,解决这个问题
                        Map<String, Object> portInfo = new HashMap<>();
                        portInfo.put("INFO_TIME", startDate.getTime());
                        portInfo.put("IP", ip);
                        portInfoResult.add(0, portInfo);
                        Map<String, Object> portInfo2 = new HashMap<>();
                        portInfo2.put("INFO_TIME", endDate.getTime());
                        portInfo2.put("IP", ip);
                        portInfoResult.add(portInfoResult.size(), portInfo2);
                        ts.put("portInfo", portInfoResult);
                    }
                } catch (Throwable t) {
                    logger.error("获取port使用信息异常", t);
                }

            if (!small) {
                try {
                    List<Map<String, Object>> userInfo = new ArrayList<>();
                    // User, thread and network series below repeat the same pattern: convert
                    // INFO_TIME, add start and end rows carrying ip, store only when non-empty.
                    userInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureUserDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(userInfo)) {
                        parseDateTime(userInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        userInfo.add(0, map);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("INFO_TIME", endDate.getTime());
                        map2.put("IP", ip);
                        userInfo.add(userInfo.size(), map2);
                        ts.put("userInfo", userInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取user使用信息异常", t);
                }
            }

            if (!small) {
                try {
                    List<Map<String, Object>> threadInfo = new ArrayList<>();
                    threadInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureThreadDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(threadInfo)) {
                        parseDateTime(threadInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        threadInfo.add(0, map);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("INFO_TIME", endDate.getTime());
                        map2.put("IP", ip);
                        threadInfo.add(threadInfo.size(), map2);
                        ts.put("threadInfo", threadInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取Thread使用信息异常", t);
                }
            }

            if (!small)
                try {
                    List<Map<String, Object>> netInfo = new ArrayList<>();
                    netInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureNetDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(netInfo)) {
                        parseDateTime(netInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        netInfo.add(0, map);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("INFO_TIME", endDate.getTime());
                        map2.put("IP", ip);
                        netInfo.add(netInfo.size(), map2);
                        ts.put("netInfo", netInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取net使用信息异常", t);
                }


            try {
                List<Map<String, Object>> loadAvgInfo = new ArrayList<>();
                // Load-average rows are padded like the other ip-keyed series and stored under
                // "loadAvgInfo".
                loadAvgInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureLoadAvgDatas(startDate, endDate, ip));
                if (!CollectionUtils.isEmpty(loadAvgInfo)) {
                    parseDateTime(loadAvgInfo);
                    Map<String, Object> map = new HashMap<>();
                    map.put("INFO_TIME", startDate.getTime());
                    map.put("IP", ip);
                    loadAvgInfo.add(0, map);
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME", endDate.getTime());
                    map2.put("IP", ip);
                    loadAvgInfo.add(loadAvgInfo.size(), map2);
                    ts.put("loadAvgInfo", loadAvgInfo);
                }
            } catch (Throwable t) {
                logger.error("获取loadAvg使用信息异常", t);
            }


            try {
                List<ServerCpuData> cpuInfo = new ArrayList<>();
                // Server-level CPU is queried by server id; padding rows carry the id and a
                // createTime of startDate or endDate.
                cpuInfo = serverOperation.queryServerCPUInfo(startDate, endDate, id);
                if (!CollectionUtils.isEmpty(cpuInfo)) {
                    //解决前端折现图没有数据问题,如果只有一条数据,那就会变成一个点,这时候需要添加一个开始时间的数据和结束时间的数据,解决这个问题
                    ServerCpuData serverCpuData1 = new ServerCpuData();
                    serverCpuData1.setCreateTime(startDate);
                    serverCpuData1.setServerId(id);
                    cpuInfo.add(0, serverCpuData1);
                    ServerCpuData serverCpuData2 = ServerCpuData.builder().serverId(id).createTime(endDate).build();
                    cpuInfo.add(cpuInfo.size(), serverCpuData2);
                    ts.put("serverCpuInfo", cpuInfo);
                }
            } catch (Throwable t) {
                logger.error("获取Cpu使用信息异常", t);
            }
            // The map is added even when every section failed, so the caller always gets one entry
            // per id that had a ServerInfo.
            result.add(ts);
        }
        return result;
    }

    /**
     * Rewrites each row's INFO_TIME in place from LocalDateTime to epoch milliseconds; rows
     * holding any other type keep their value.
     */
    private static void parseDateTime(List<Map<String, Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        for (Map<String, Object> so : data) {
            // The exact-class check requires INFO_TIME to be present and non-null in every row, or
            // getClass() throws.
            if (so.get("INFO_TIME").getClass() == LocalDateTime.class) {
                LocalDateTime localDateTime = (LocalDateTime) so.get("INFO_TIME");
                // The LocalDateTime is read as UTC+8 wall time: local 08:00:00 on a given day
                // becomes the epoch milliseconds of 00:00:00 UTC that same day.
                so.put("INFO_TIME", localDateTime.toInstant(ZoneOffset.ofHours(8)).toEpochMilli());
            }
        }
    }

    /**
     * Returns a stateful filter that passes only the first element seen for each extracted key;
     * the seen-set lives in this predicate, so a fresh call starts a fresh set.
     */
    static <T> Predicate<T> distinctByField(Function<? super T, ?> fieldExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        // putIfAbsent returns null only on the first insert of a key, which is what lets that
        // element through; a null key makes ConcurrentHashMap throw NullPointerException.
        return t -> map.putIfAbsent(fieldExtractor.apply(t), Boolean.TRUE) == null;
    }


    /**
     * Machine counterpart of queryServerLineInfo: ids are machine ids, every series is keyed by
     * the machine ip, only a start padding point is added, and disk space plus a machine overview
     * are included.
     */
    public Object queryMachineLineInfo(Map<String, Object> requestBody) {
        List<String> ids = new ArrayList<>();
        if (requestBody.get("data") instanceof String) {
            ids.add((String) requestBody.get("data"));
        } else {
            ids = (List<String>) requestBody.get("data");
        }
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));

        } catch (Exception e) {
        }
        boolean small = false;
        String ip = null;
        List<Map> result = new ArrayList<>();
        for (String id : ids) {
            // The machine must exist; its ip drives every ip-keyed query below.
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(id);
            ip = machineInfo.getIp();
            Map ts = new HashMap();
            ts.put("date", endDate.getTime());
            ts.put("rangeHour", ((float) (endDate.getTime() - startDate.getTime()) / 1000 / 60 / 60));
            try {
                List<CpuInfo> cpuInfo = new ArrayList<>();
                cpuInfo = serverOperation.queryCPUInfo(startDate, endDate, ip);
                // Only a leading point at the window start is inserted here, unlike the server
                // view which also appends an end point.
                if (!CollectionUtils.isEmpty(cpuInfo)) {
                    CpuInfo cpuInfo1 = new CpuInfo();
                    cpuInfo1.setInfoTime(dates.get(0));
                    cpuInfo.add(0, cpuInfo1);

                    ts.put("cpuInfo", cpuInfo);
                }
            } catch (Throwable t) {
                logger.error("获取Cpu使用信息异常", t);
            }

            try {
                List<Map<String, Object>> memInfo = new ArrayList<>();
                memInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureMemDatas(startDate, endDate, ip));
                if (!CollectionUtils.isEmpty(memInfo)) {
                    parseDateTime(memInfo);
                    Map<String, Object> map = new HashMap<>();
                    map.put("INFO_TIME", startDate.getTime());
                    map.put("IP", ip);
                    memInfo.add(0, map);
                    ts.put("memInfo", memInfo);
                }
            } catch (Throwable t) {
                logger.error("获取Mem使用信息异常", t);
            }


            try {
                List<Map<String, Object>> ioInfo = new ArrayList<>();
                ioInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureIODatas(startDate, endDate, ip));
                if (ioInfo == null) {
                    ioInfo = new ArrayList<>();
                }
                if (!CollectionUtils.isEmpty(ioInfo)) {
                    parseDateTime(ioInfo);
                    Map<String, Object> map = new HashMap<>();
                    map.put("INFO_TIME", startDate.getTime());
                    map.put("IP", ip);
                    ioInfo.add(0, map);
                    ts.put("ioInfo", ioInfo);
                }
            } catch (Throwable t) {
                logger.error("获取IO使用信息异常", t);
            }

            try {
                // Unlike the other sections, a file-handle failure here is rethrown as
                // HttpInternalServerErrorException and aborts the whole request.
                List<Map<String, Object>> fileInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureFileDatas(startDate, endDate, ip));
                parseDateTime(fileInfo);
                ts.put("fileInfo", fileInfo);
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取File handler使用信息异常", t);
            }

            if (!small)
                try {
                    List<Map<String, Object>> portInfoResult = new ArrayList<>();
                    portInfoResult = RsUtils.listMapKeyToUpperCase(serverHelper.capturePortDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(portInfoResult)) {
                        // Port rows are converted first, then get a single leading start row
                        // carrying the ip.
                        parseDateTime(portInfoResult);
                        //解决前端折现图没有数据问题,如果只有一条数据,那就会变成一个点,这时候需要添加一个开始时间的数据,解决这个问题
                        Map<String, Object> portInfo = new HashMap<>();
                        portInfo.put("INFO_TIME", startDate.getTime());
                        portInfo.put("IP", ip);
                        portInfoResult.add(0, portInfo);
                        ts.put("portInfo", portInfoResult);
                    }
                } catch (Throwable t) {
                    logger.error("获取port使用信息异常", t);
                }

            if (!small) {
                try {
                    List<Map<String, Object>> userInfo = new ArrayList<>();
                    userInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureUserDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(userInfo)) {
                        parseDateTime(userInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        userInfo.add(0, map);
                        ts.put("userInfo", userInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取user使用信息异常", t);
                }
            }

            if (!small) {
                try {
                    List<Map<String, Object>> threadInfo = new ArrayList<>();
                    threadInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureThreadDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(threadInfo)) {
                        parseDateTime(threadInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        threadInfo.add(0, map);
                        ts.put("threadInfo", threadInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取Thread使用信息异常", t);
                }
            }

            if (!small)
                try {
                    List<Map<String, Object>> netInfo = new ArrayList<>();
                    netInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureNetDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(netInfo)) {
                        parseDateTime(netInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        netInfo.add(0, map);
                        ts.put("netInfo", netInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取net使用信息异常", t);
                }


            try {
                List<Map<String, Object>> loadAvgInfo = new ArrayList<>();
                loadAvgInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureLoadAvgDatas(startDate, endDate, ip));
                if (!CollectionUtils.isEmpty(loadAvgInfo)) {
                    parseDateTime(loadAvgInfo);
                    Map<String, Object> map = new HashMap<>();
                    map.put("INFO_TIME", startDate.getTime());
                    map.put("IP", ip);
                    loadAvgInfo.add(0, map);
                    ts.put("loadAvgInfo", loadAvgInfo);
                }
            } catch (Throwable t) {
                logger.error("获取loadAvg使用信息异常", t);
            }

            try {
                // Disk usage per mount for the machine; a failure only prints the stack trace and
                // leaves "diskSpace" out.
                List<MachineDfInfo> dfh = ServerMachineDetUtil.getDfh(machineInfo);
                ts.put("diskSpace", dfh);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                //  机器总览
                Map<String, Object> machineOverview = new HashMap<>();
                // systemMem and systemCpu are looked up by the machine id, while monitorstatus
                // comes from the agent registered for the machine ip.
                machineOverview.put("systemMem", SystemInfoService.getInstance().getMem(id));
                machineOverview.put("machineName", machineInfo.getMachineName());
                machineOverview.put("ip", machineInfo.getIp());
                // The agent lookup must return a map for this ip; otherwise the whole overview is
                // skipped by the catch below.
                machineOverview.put("monitorstatus", MonitorAgentManager.getInstance().getAgentByIp(machineInfo.getIp()).get("monitorstatus"));
                machineOverview.put("systemCpu", SystemInfoService.getInstance().getCpuLogicalCount(id));
                ts.put("machineOverview", machineOverview);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.add(ts);
        }
        return result;

    }

    /**
     * Appends a MySQL entry for the id by scanning every MySQL server and fetching data for
     * matches over the raw window strings; no match appends nothing.
     */
    private void getMysqlService(List<String> dates, Date endDate, List<Map> result, String id) {
        MysqlService mysqlService = new MysqlService();
        Map<String, Object> req = new HashMap<>();
        req.put("mysql", "1");
        List<ServerInfo> mysqlServerList = mysqlService.getMysqlServerList(req);
        for (ServerInfo serverInfo : mysqlServerList) {
            Map rs = new HashMap();
            // Each match adds a map with "serverinfo", "mysql" data and "date" (window end in ms),
            // so duplicate ids would add several entries.
            if (serverInfo.getId().equals(id)) {
                Map<String, Object> map = new HashMap<>();
                map.put("mysqlName", serverInfo.getServerName());
                map.put("startTime", dates.get(0));
                map.put("endTime", dates.get(1));
                Map<String, Object> mysqlData = (Map<String, Object>) mysqlService.getMysqlData(map);
                rs.put("serverinfo", serverInfo);
                rs.put("mysql", mysqlData);
                rs.put("date", endDate.getTime());
                result.add(rs);
            }

        }
    }

    /**
     * Redis counterpart of getMysqlService; the request key is "redisname" and the data lands
     * under "redis".
     */
    private void getRedisService(List<String> dates, Date endDate, List<Map> result, String id) {
        RedisService redisService = new RedisService();
        Map<String, Object> req = new HashMap<>();
        req.put("redis", "1");
        List<ServerInfo> redisServerList = redisService.getRedisServerList(req);
        for (ServerInfo serverInfo : redisServerList) {
            Map rs = new HashMap();
            // Matching is by exact id equality, so the same id may yield both a Redis and a MySQL
            // entry if both lists contain it.
            if (serverInfo.getId().equals(id)) {
                Map<String, Object> map = new HashMap<>();
                map.put("redisname", serverInfo.getServerName());
                map.put("startTime", dates.get(0));
                map.put("endTime", dates.get(1));
                Map<String, Object> redisData = (Map<String, Object>) redisService.getRedisdata(map);
                rs.put("serverinfo", serverInfo);
                rs.put("redis", redisData);
                rs.put("date", endDate.getTime());
                result.add(rs);
            }

        }
    }

    /**
     * Builds a flat summary for one server id: name, status label and detail, ip:port, description
     * and module, xmx, disk usage, and memory and CPU sizes.
     */
    public Object queryServerOverview(Map<String, Object> requestBody) {
        String serverId = (String) requestBody.get("id");
        Map<String, Object> rs = new HashMap<>();
        // A missing or empty id returns an empty map without any lookup.
        if (StringUtils.isEmpty(serverId)) {
            return rs;
        }

        ServerInfo serverInfo = null;
        // As in queryServerLineInfo, container deployments use history lookup; the first
        // ServerInfo is used, so the list must be non-empty.
        if (ContainerUtil.isNewContainerDeploy()) {
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerByServerid(serverId).get(0);
        } else {
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        }

        MachineInfoManager.getInstance();

        rs.put("serverName", serverInfo.getServerName());
        //  服务状态
        WaringMessageDTO serverState = new WaringMessageDTO();
        try {
            if (ContainerUtil.isNewContainerDeploy()) {
                // The status source depends on deployment mode, and the Chinese label is then
                // derived from the numeric status by putServerState.
                serverState = ServerInfoManager.getInstance(ActionType.OTHER).getServerState(ServerAction.getInstance().getHistStatus(requestBody));

            } else {
                serverState = ServerInfoManager.getInstance(ActionType.OTHER).getServerState(ServerAction.getInstance().getStatus(requestBody));
            }
            serverState.setStatusChinese(putServerState(serverState.getStatus()));
        } catch (Exception e) {
            // Any failure while resolving status falls back to the same label putServerState gives
            // RUNNING_START.
            serverState.setStatusChinese("正常");
        }
        rs.put("serverWaring", serverState);
        rs.put("serverState", serverState.getStatusChinese());
        //  ip_port
        rs.put("ip_port", serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
        //  服务描述 服务模块
        ServerRelation serverRelation = putServerRelation(serverInfo);
        // putServerRelation never returns null, so these getters can be called without a check.
        rs.put("server_desc", serverRelation.getChineseName());
        rs.put("server_module", serverRelation.getModuleName());
        //  jvm参数
        rs.put("xmx", putXmx(serverId));
        //  磁盘使用
        rs.put("diskUsage", putDiskUsage(serverInfo));
        //  机器内存
        if (ContainerUtil.isNewContainerDeploy()) {
            UtilShell instance = UtilShell.getInstance();
            // In containers, memory is the pod's container memory limits read by kubectl jsonpath
            // in the BaseTools namespace, using the machine name as the pod name; the raw shell
            // output is stored.
            String result = instance.doLinuxShellByJava("kubectl get pod " + serverInfo.getMachineInfo().getMachineName() + " -o=jsonpath='{.spec.containers[*].resources.limits.memory}' -n " + BaseTools.getNamespace(), 0, null, null);
            rs.put("systemMem", result);
        } else {
            // Outside containers the machine memory figure gets a "G" suffix.
            rs.put("systemMem", SystemInfoService.getInstance().getMem(serverInfo.getMachineInfo().getId()) + "G");
        }

        //机器CPU
        if (ContainerUtil.isNewContainerDeploy()) {
            try {
                UtilShell instance = UtilShell.getInstance();
                // CPU limits are read the same way as memory, but a failure here yields an empty
                // string instead of propagating.
                String cpuNumber = instance.doLinuxShellByJava("kubectl get pod " + serverInfo.getMachineInfo().getMachineName() + " -o=jsonpath='{.spec.containers[*].resources.limits.cpu}' -n " + BaseTools.getNamespace(), 0, null, null);
                rs.put("systemCpu", cpuNumber);
            } catch (Exception e) {
                rs.put("systemCpu", "");
            }

        } else {
            rs.put("systemCpu", SystemInfoService.getInstance().getCpuLogicalCount(serverInfo.getMachineInfo().getId()));
        }
        return rs;
    }


    /**
     * Master-monitor machines compute disk usage locally; others are asked over HTTP, and any
     * unsuccessful reply yields an empty string.
     */
    public String putDiskUsage(ServerInfo serverInfo) {
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            return getDiskCapacity(serverInfo.getServerDir());
        } else {
            String diskUsage = "";
            Map<String, Object> rq = new HashMap<>();
            rq.put("path", serverInfo.getServerDir());
            // Posts a "DiskCapacity" request with the server directory to the machine's ip.
            String respon = HttpClient.doPostSecurity("DiskCapacity", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), rq);
            if (StringUtils.isNotEmpty(respon)) {
                JSONObject result = JSON.parseObject(respon);
                Integer status = (Integer) result.get("status");
                // Only status 1 counts as success; a missing status or any other value keeps the
                // empty string.
                if (status != null && status.intValue() == 1) {
                    diskUsage = result.getString("data");
                }
            }
            return diskUsage;
        }
    }

    /**
     * Looks up the server name in InstallConstant.SERVER_MAP and substitutes a new empty
     * ServerRelation when it is absent.
     */
    public ServerRelation putServerRelation(ServerInfo serverInfo) {
        ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverInfo.getServerName());
        if (serverRelation == null) {
            serverRelation = new ServerRelation();
        }
        return serverRelation;
    }

    /**
     * Returns the value of the first config entry named exactly "xmx", or an empty string when
     * none exists or the lookup throws.
     */
    public String putXmx(String serverId) {
        String xmx = "";
        try {
            List<Map<String, String>> serverConfig = ConfigManageService.getInstance().getValueByServer(serverId);
            for (Map<String, String> config : serverConfig) {
                if ("xmx".equals(config.get("configName"))) {
                    xmx = config.get("value");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmx;
    }

    /**
     * Maps a numeric status to a Chinese label; WARNING_WARN and WARNING_DANGER share one label,
     * WARNING_DOWN and RUNNING_STOP share another, and unmatched codes give an empty string. The
     * argument must be non-null.
     */
    public String putServerState(Integer integer) {
        String state = "";
        if (integer.equals(ServerState.RUNNING_START.getStatus())) {
            state = "正常";
        } else if (integer.equals(ServerState.STATUS_LOST.getStatus())) {
            state = "失联";
        } else if (integer.equals(ServerState.WARNING_WARN.getStatus()) || integer.equals(ServerState.WARNING_DANGER.getStatus())) {
            state = "告警";
        } else if (integer.equals(ServerState.WARNING_DOWN.getStatus())) {
            state = "宕机";
        } else if (integer.equals(ServerState.RUNNING_STOP.getStatus())) {
            state = "宕机";
        }
        return state;
    }

    /**
     * Writes the single command "df -B 1m" to cmd/diskSpace.sh under the web-app root, replacing
     * any existing file; write errors are ignored.
     */
    private void createShell() {
        String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "diskSpace.sh");
        File shell = new File(filePath);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write("df -B 1m");
            bw.flush();
            // The finally block closes the writer again; closing an already closed BufferedWriter
            // has no effect.
            bw.close();
        } catch (IOException e1) {
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /*
    根据服务路径所在的磁盘根目录获取磁盘使用率
     */
    public String getDiskCapacity(String path) {
        // Returns usage as a percentage string with two decimals, or null when anything in the
        // calculation throws.
        try {
            File[] roots = File.listRoots();
            File file = null;
            for (File root : roots) {
                logger.info(root.getAbsolutePath());

                // Picks the first filesystem root whose path appears, case-insensitively, inside
                // the given path: on Windows "D:\app" matches "D:\", and on Unix the single root
                // "/" matches any absolute path.
                if (path.toLowerCase().contains(root.getAbsolutePath().toLowerCase())) {
                    file = root;
                    break;
                }
            }
            // When no root matched, file is still null here, so this throws and the method returns
            // null through the catch.
            Long totalSpace = file.getTotalSpace();
            //获取空闲空间
            Long freeSpace = file.getFreeSpace();
            // The sizes are converted to double before dividing to GiB, so fractions are kept.
            // For example, 500 GiB total with 120.9 GiB free gives 0.7582 and "75.82%".
            Double total = totalSpace.doubleValue() / 1024 / 1024 / 1024;
            Double free = freeSpace.doubleValue() / 1024 / 1024 / 1024;
            // Used fraction is (total - free) / total; a root reporting zero total space gives
            // NaN, formatted as "NaN%".
            Double used = (total - free) / total;
            //保留两位小数
            return String.format("%.2f", used * 100) + "%";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
