/*
 * Builds the log-collection settings table (memory, thread and jstack sampling periods and on/off
 * flags) for every E10_MICRO server as StaticConfig rows. config() filters the servers and starts
 * one asynchronous task per server on the Spring-provided executor. Each task calls getSetting,
 * which reads applog.conf as local Properties when this machine is the master monitor, or as a
 * JSONObject through RemoteFileUtil otherwise. The tasks append to one shared Vector, and config()
 * joins every task before sorting and returning it. Jstack rows come from the file when dockerEnv
 * is "1", or from the server_info_log table when dockerEnv is empty.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoLog;
import weaver.monitor.rule.common.mapper.ServerInfoLogMapper;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class EmonitorLogConfigImpl implements Config {
    /**
     * Instance field, so the executor is looked up from the Spring context each time this class is
     * constructed; all per-server tasks in config() run on it.
     */
    private Executor getServerLogListExecutor = SpringContextUtil.getBean("getServerLogListExecutor", Executor.class);
    /**
     * Static mapper, used only for the jstack lookup when dockerEnv is empty.
     */
    private static ServerInfoLogMapper serverInfoLogMapper = SpringContextUtil.getBean(ServerInfoLogMapper.class);
    private static Logger logger = Logger.getLogger(EmonitorLogConfigImpl.class);

    /**
     * Relative path with platform separators; getSetting appends it to the server directory, or in
     * docker mode to the remote appLogPath.
     */
    private String filePath = "applog" + File.separator + "config" + File.separator + "applog.conf";

    @Override
    public String groupName() {
        return "巡检运维平台日志采集配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<ServerInfo> result = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Exact, case-sensitive match on the server type; other server types get no rows.
            if (serverInfo.getServertype().equals("E10_MICRO")) {
                result.add(serverInfo);
            }
        }
        // A Vector because several async tasks append at once and its methods are synchronized;
        // order of insertion depends on task timing, hence the sort at the end.
        Vector<StaticConfig> resultList = new Vector<>();

        List<CompletableFuture<Object>> completableFutureArrayList = new ArrayList<>();
        for (ServerInfo record : result) {
            // Each task returns null; its future only signals completion. Any exception thrown
            // here (for example from getSetting) completes the future exceptionally and resurfaces
            // at the join below.
            CompletableFuture<Object> completableFuture = CompletableFuture.supplyAsync(() -> {
                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put("serverId", record.getId());
                Object resultDTO = getSetting(requestMap);
                // instanceof is false for null, so a null setting skips both file branches, but
                // the database branch further down still runs.
                if (resultDTO instanceof Properties) {
                    Properties setting = (Properties) resultDTO;
                    if (setting != null) {
                        // The stored period is divided by 1000 with no rounding, e.g. "60000"
                        // gives "60" and "1500" gives "1.5"; division by 1000 always terminates,
                        // so BigDecimal.divide cannot throw here. A missing key yields "0", while
                        // a non-numeric value throws NumberFormatException.
                        StaticConfig memPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "memPeriod", setting.getProperty("memPeriod") == null ? "0" : new BigDecimal(setting.getProperty("memPeriod")).divide(new BigDecimal("1000")).toString());
                        // Status values are copied unchanged; only a missing key is replaced by
                        // "0".
                        StaticConfig memStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "memStatus", setting.getProperty("memStatus") == null ? "0" : setting.getProperty("memStatus"));
                        resultList.add(memPeriodRow);
                        resultList.add(memStatusRow);
                        StaticConfig threadPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "threadPeriod", setting.getProperty("threadPeriod") == null ? "0" : new BigDecimal(setting.getProperty("threadPeriod")).divide(new BigDecimal("1000")).toString());
                        StaticConfig threadStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "threadStatus", setting.getProperty("threadStatus")  == null ? "0" : setting.getProperty("threadStatus"));
                        resultList.add(threadPeriodRow);
                        resultList.add(threadStatusRow);
                        // 判断是否为docker环境 如果是docker环境需要执行
                        String dockerEnv = SystemSetting.getProperty("dockerEnv");
                        // Jstack rows are read from the file only when dockerEnv is exactly "1".
                        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
                            StaticConfig jstackPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "jstackPeriod", setting.getProperty("jstackPeriod") == null ? "0" : new BigDecimal(setting.getProperty("jstackPeriod")).divide(new BigDecimal("1000")).toString());
                            StaticConfig jstackStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "jstackStatus", setting.getProperty("jstackStatus") == null ? "0" : setting.getProperty("jstackStatus"));
                            resultList.add(jstackPeriodRow);
                            resultList.add(jstackStatusRow);
                        }
                    }
                }else if(resultDTO instanceof JSONObject){
                    JSONObject setting = (JSONObject) resultDTO;
                    if (setting != null) {
                        StaticConfig memPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "memPeriod", setting.getString("memPeriod") == null ? "0" : new BigDecimal(setting.getString("memPeriod")).divide(new BigDecimal("1000")).toString());
                        StaticConfig memStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "memStatus", setting.getString("memStatus") == null ? "0" : setting.getString("memStatus"));
                        resultList.add(memPeriodRow);
                        resultList.add(memStatusRow);
                        StaticConfig threadPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "threadPeriod", setting.getString("threadPeriod") == null ? "0" : new BigDecimal(setting.getString("threadPeriod")).divide(new BigDecimal("1000")).toString());
                        StaticConfig threadStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "threadStatus", setting.getString("threadStatus")  == null ? "0" : setting.getString("threadStatus"));
                        resultList.add(threadPeriodRow);
                        resultList.add(threadStatusRow);
                        // 判断是否为docker环境 如果是docker环境需要执行
                        String dockerEnv = SystemSetting.getProperty("dockerEnv");
                        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
                            StaticConfig jstackPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "jstackPeriod", setting.getString("jstackPeriod") == null ? "0" : new BigDecimal(setting.getString("jstackPeriod")).divide(new BigDecimal("1000")).toString());
                            StaticConfig jstackStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "jstackStatus", setting.getString("jstackStatus") == null ? "0" : setting.getString("jstackStatus"));
                            resultList.add(jstackPeriodRow);
                            resultList.add(jstackStatusRow);
                        }
                    }
                }
                // Read again so the jstack source is chosen independently of the branches above.
                // If dockerEnv is set to anything other than "1", neither path adds jstack rows
                // for this server.
                String dockerEnv = SystemSetting.getProperty("dockerEnv");
                if (StringUtils.isEmpty(dockerEnv)) {
                    // 非docker环境时从数据库查询jstackPeriod与jstackStatus配置
                    QueryWrapper<ServerInfoLog> queryWrapper = new QueryWrapper<>();
                    // Only the server's non-deleted row is matched; MyBatis-Plus selectOne throws
                    // when more than one row matches, which the catch below handles.
                    queryWrapper.eq("server_id", record.getId());
                    queryWrapper.eq("deleted", 0);
                    ServerInfoLog serverInfoLog = null;
                    try {
                        // A query failure is logged and no jstack rows are added for this server.
                        serverInfoLog = serverInfoLogMapper.selectOne(queryWrapper);
                    }catch (Exception e){
                        logger.info("日志设置查询jstack配置失败，serverId：" + record.getId() + "，原因：" + e);
                        // Returning null ends only this server's task; rows already added above
                        // stay in resultList.
                        return null;
                    }
                    if (serverInfoLog != null) {
                        // String concatenation turns a null column into the text "null", not into
                        // a Java null. When no row exists the record keeps whatever jstack values
                        // it already held.
                        record.setJstackStatus(serverInfoLog.getOpen() + "");
                        record.setJstackPeriod(serverInfoLog.getTime() + "");
                    }
                    // Unlike the file-based branch, the database period is not divided by 1000.
                    StaticConfig jstackPeriodRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "jstackPeriod", record.getJstackPeriod() == null ? "0" : record.getJstackPeriod());
                    StaticConfig jstackStatusRow = new StaticConfig(record.getMachineInfo().getIp(), record.getServerName(), record.getMachineInfo().getIp() + "——" + record.getServerName(), "jstackStatus", record.getJstackStatus() == null ? "0" : record.getJstackStatus());
                    resultList.add(jstackPeriodRow);
                    resultList.add(jstackStatusRow);
                }
                return null;
            }, getServerLogListExecutor);
            completableFutureArrayList.add(completableFuture);
        }

        // Joining blocks until every task has finished, which is what guarantees resultList is
        // complete before sorting; the collected list itself is discarded. A failed task rethrows
        // here as CompletionException and aborts config().
        completableFutureArrayList.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());

        // 按照字母顺序进行排序
        resultList.sort(Comparator.comparing(StaticConfig::getFileName, Comparator.nullsFirst(Comparator.naturalOrder())));
        // Returns the shared Vector itself, sorted with null file names first.
        return resultList;
    }

    /**
     * Expects "serverId" to hold a String (the cast fails otherwise) and takes the first server
     * with that id; an unknown id makes get(0) throw IndexOutOfBoundsException. Returns Properties
     * for a local read and JSONObject for a remote one.
     */
    public Object getSetting(Map<String, Object> requestBody) {
        String serverId = (String) requestBody.get("serverId");
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        if (isMonitorMaster) {
            // The master monitor reads the file directly from its own disk under the server
            // directory.
            Properties properties = PropUtil.getProperties(new File(serverInfo.getServerDir() + File.separator + filePath));
            return properties;
        }else{
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            // Docker mode needs two remote calls: the first fetches the robot's settings to learn
            // appLogPath, the second reads applog.conf under that path.
            if (!StringUtils.isEmpty(dockerEnv)&&"1".equals(dockerEnv)) {
                JSONObject propAllDTO = RemoteFileUtil.getPropAll("e-monitor-robot",
                        serverInfo.getMachineInfo().getIp());
                if (propAllDTO == null) {
                    // A failed first call throws instead of returning null, so within config() it
                    // fails the whole collection through the join.
                    throw new BaseException("500", "代理systemSetting获取失败");
                }
                String appLogPath = (String) propAllDTO.get("appLogPath");
                logger.info("日志设置获取日志路径："+appLogPath + File.separator + filePath,serverInfo.getMachineInfo().getIp());
                JSONObject propAll = RemoteFileUtil.getPropAll(appLogPath + File.separator + filePath,
                        serverInfo.getMachineInfo().getIp());
                return propAll;
            }
            // Outside docker mode the remote machine is asked for the same path layout the master
            // would read locally.
            logger.info("日志设置获取日志路径："+serverInfo.getServerDir() + File.separator + filePath,serverInfo.getMachineInfo().getIp());
            JSONObject propAll = RemoteFileUtil.getPropAll(serverInfo.getServerDir() + File.separator + filePath,serverInfo.getMachineInfo().getIp());
            return propAll;
        }
    }
}
