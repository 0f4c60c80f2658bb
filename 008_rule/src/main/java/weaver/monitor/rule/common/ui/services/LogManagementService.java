/*
 * Manages two kinds of rows: the log-clearing configurations of services, held in
 * server_log_manager, and temporary logger-level overrides, held in logging_level_config. A single
 * lazily created instance looks up its MyBatis-Plus mappers in the Spring context on every call.
 * initServiceMsg seeds the configurations from LogManagerConstant and the known servers.
 * editLogManageInfo fills in their settings and works out nextClearTime, which updateEnable
 * requires before it will enable a configuration. File listings and disk figures come from running
 * ls and df on the configuration's machine. Level overrides write a logging.level key into a
 * service's properties and push them through NacosUtil, keeping the prior value so that a later
 * delete or re-save can put it back.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.ui.constant.LogManagerConstant;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.LoggerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 日志管理：各服务日志的定时清理配置（server_log_manager，由ClearLogRule按配置清理）、
 * 日志文件与磁盘查看，以及nacos日志级别的临时调整记录（logging_level_config，到期由ScanNacosLog清除）。
 */
public class LogManagementService {

    /** how long a logging level change lasts when saved */
    private static final long LOGGING_CONFIG_DURATION = 24L * 60 * 60 * 1000;
    /**
     * Prefix of the property key; for example, logger "com.x" gives the key "logging.level.com.x".
     */
    private static final String LOGGING_LEVEL = "logging.level.";

    private LogManagementService() {
    }

    public static LogManagementService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder is initialised only when getInstance first reads it, and JVM class initialisation
     * guarantees INSTANCE is created once without explicit locking.
     */
    private static class Holder {
        private static final LogManagementService INSTANCE = new LogManagementService();
    }

    /**
     * The mappers are fetched from the Spring context on each call; the singleton holds no
     * reference to them.
     */
    private ServerLogManagerMapper logMapper() {
        return SpringContextUtil.getBean(ServerLogManagerMapper.class);
    }

    private LogginfLevelConfigMapper levelMapper() {
        return SpringContextUtil.getBean(LogginfLevelConfigMapper.class);
    }

    /**
     * Adds, for each service whose logs LogManagerConstant names, a (not yet enabled) clear
     * configuration of each of its log folders that has none.
     */
    public synchronized void initServiceMsg() {
        // Keyed by service type or service name, each value maps a log folder relative to the
        // install path to the file names kept in it.
        Map<String, Map<String, List<String>>> constants = LogManagerConstant.getConstantMap();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // A match on servertype wins over one on the server name; when neither matches, logs
            // is null and the server is skipped.
            Map<String, List<String>> logs = constants.containsKey(serverInfo.getServertype())
                    ? constants.get(serverInfo.getServertype()) : constants.get(serverInfo.getServerName());
            // The machine id and an absolute log path are both needed for the row, so servers
            // lacking either are skipped.
            if (logs == null || serverInfo.getMachineInfo() == null || StringUtils.isBlank(serverInfo.getInstallPath())) {
                continue;
            }
            for (Map.Entry<String, List<String>> log : logs.entrySet()) {
                // For example, install path "/opt/app/" and folder "log" give "/opt/app/log"; the
                // trailing slash is removed so no "//" appears. The existence check is on the pair
                // (server, path), so running this again adds only new folders, and synchronized
                // stops two runs in this JVM from inserting the same pair.
                String logPath = StringUtils.removeEnd(serverInfo.getInstallPath(), "/") + "/" + log.getKey();
                Long count = logMapper().selectCount(new QueryWrapper<ServerLogManager>()
                        .eq("server_id", serverInfo.getId()).eq("log_path", logPath));
                if (count != null && count > 0) {
                    continue;
                }
                ServerLogManager manager = new ServerLogManager();
                manager.setServerId(serverInfo.getId());
                manager.setMachineId(serverInfo.getMachineInfo().getId());
                manager.setLogName(serverInfo.getServerName());
                manager.setLogPath(logPath);
                // The file names are stored as one comma-separated string, for example
                // ["a.log","b.log"] becomes "a.log,b.log".
                manager.setFileName(String.join(",", log.getValue()));
                // The row is inserted without clear time, cycle, range or next clear time, so
                // updateEnable rejects it until editLogManageInfo has filled those in.
                logMapper().insert(manager);
            }
        }
    }

    /** every clear configuration, with the ip of its machine; searchInput filters on name and path */
    public List<Map<String, Object>> getAllLogManagerMsg(Map<String, Object> requestBody) {
        // A null body or a blank searchInput returns every row. The filter runs in memory after
        // all rows are loaded, and a null name or path simply does not match.
        String search = requestBody == null ? null : (String) requestBody.get("searchInput");
        return logMapper().selectList(null).stream()
                .filter(m -> StringUtils.isBlank(search) || StringUtils.contains(m.getLogName(), search)
                        || StringUtils.contains(m.getLogPath(), search))
                .map(this::toMap).collect(Collectors.toList());
    }

    /** the clear configurations of a service (serverId), a machine (machineId) or a name (logName) */
    public List<Map<String, Object>> getLogManagerByCon(Map<String, Object> requestBody) {
        QueryWrapper<ServerLogManager> query = new QueryWrapper<>();
        // Each pair maps a request key to its column. Every non-blank value adds an AND condition,
        // and with none given every row is selected; requestBody itself must not be null.
        for (String[] con : new String[][]{{"serverId", "server_id"}, {"machineId", "machine_id"}, {"logName", "log_name"}, {"id", "id"}}) {
            Object value = requestBody.get(con[0]);
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                query.eq(con[1], value.toString());
            }
        }
        return logMapper().selectList(query).stream().map(this::toMap).collect(Collectors.toList());
    }

    private Map<String, Object> toMap(ServerLogManager manager) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", manager.getId());
        map.put("serverId", manager.getServerId());
        map.put("machineId", manager.getMachineId());
        map.put("logName", manager.getLogName());
        map.put("logPath", manager.getLogPath());
        map.put("fileName", manager.getFileName());
        map.put("clearTime", manager.getClearTime());
        map.put("checkCycle", manager.getCheckCycle());
        map.put("clearTimeRange", manager.getClearTimeRange());
        map.put("nextClearTime", manager.getNextClearTime());
        // The ip is looked up per row and is null when the machine id is not known to
        // MachineInfoManager.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(manager.getMachineId());
        map.put("ip", machineInfo == null ? null : machineInfo.getIp());
        return map;
    }

    /**
     * Saves the clear time (HH:mm), check cycle and clear range (days) of a configuration and
     * works out its next clear time.
     */
    public boolean editLogManageInfo(Map<String, Object> requestBody) {
        // The id must be a String, since it is cast; an unknown id returns false without changing
        // anything.
        ServerLogManager manager = logMapper().selectById((String) requestBody.get("id"));
        if (manager == null) {
            return false;
        }
        // A blank or absent field keeps the stored value, so a request may change only some
        // fields.
        manager.setClearTime(StringUtils.defaultIfBlank((String) requestBody.get("clearTime"), manager.getClearTime()));
        manager.setCheckCycle(StringUtils.defaultIfBlank((String) requestBody.get("checkCycle"), manager.getCheckCycle()));
        manager.setClearTimeRange(StringUtils.defaultIfBlank((String) requestBody.get("clearTimeRange"), manager.getClearTimeRange()));
        manager.setLogPath(StringUtils.defaultIfBlank((String) requestBody.get("logPath"), manager.getLogPath()));
        manager.setFileName(StringUtils.defaultIfBlank((String) requestBody.get("fileName"), manager.getFileName()));
        // nextClearTime is recomputed only for "H:mm" or "HH:mm"; a clear time in any other form
        // leaves the stored next time as it was.
        if (StringUtils.isNotBlank(manager.getClearTime()) && manager.getClearTime().matches("\\d{1,2}:\\d{2}")) {
            String[] hm = manager.getClearTime().split(":");
            // Only the hour and minute are set, so the date, seconds and milliseconds stay those
            // of now. For example, at 14:30 a clearTime of "16:00" gives today 16:00, while
            // "02:00" is already past and is moved on using the check cycle.
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            next.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            if (next.getTimeInMillis() < System.currentTimeMillis() && StringUtils.isNotBlank(manager.getCheckCycle())) {
                // The past time is replaced by what ClearLogHelper.parseTimeDiff derives from the
                // check cycle and today's time; with a blank cycle the past time is stored as it
                // is.
                next.setTimeInMillis(ClearLogHelper.parseTimeDiff(manager.getCheckCycle(), next.getTimeInMillis(), true));
            }
            manager.setNextClearTime(next.getTime());
        }
        return logMapper().updateById(manager) > 0;
    }

    /** switches the timed clearing of a configuration on ("1") or off */
    public boolean updateEnable(Map<String, Object> requestBody) {
        String id = (String) requestBody.get("id");
        // Only a value whose text is "1" enables, so both the String "1" and the Integer 1 count;
        // null, "true" and anything else disable.
        int enable = "1".equals(String.valueOf(requestBody.get("enable"))) ? 1 : 0;
        // Disabling needs no checks and always goes straight to the update.
        if (enable == 1) {
            ServerLogManager manager = logMapper().selectById(id);
            // ClearLogRule needs the settings and the next clear time of every enabled entry
            if (manager == null || manager.getNextClearTime() == null || StringUtils.isAnyBlank(manager.getCheckCycle(),
                    manager.getClearTimeRange(), manager.getLogPath())) {
                return false;
            }
        }
        // A null entity with an UpdateWrapper writes only the enable column; the result is false
        // when no row has that id.
        return logMapper().update(null, new UpdateWrapper<ServerLogManager>().set("enable", enable).eq("id", id)) > 0;
    }

    /** the files of the log folder of a configuration (id), listed on its machine */
    public List<String> getLogFiles(Map<String, Object> requestBody) {
        ServerLogManager manager = logMapper().selectById((String) requestBody.get("id"));
        MachineInfo machineInfo = manager == null ? null : MachineInfoManager.getInstance().getMachineInfoById(manager.getMachineId());
        if (machineInfo == null) {
            return new ArrayList<>();
        }
        // ls -1 prints one name per line, and the path is wrapped in single quotes so a space in
        // it stays part of the argument.
        String out = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "ls -1 '" + manager.getLogPath() + "'");
        // Splitting on "\r?\n" handles both line endings; blank output gives an empty list.
        // Arrays.asList returns a fixed-size list.
        return StringUtils.isBlank(out) ? new ArrayList<>() : Arrays.asList(out.split("\\r?\\n"));
    }

    /**
     * Reads the disk usage of the log folder of a configuration (id) on its machine (df, KiB) and
     * records it in entity_disk; the figures, or null when they can't be read.
     */
    public Map<String, Object> setDiskInfo(Map<String, Object> requestBody) {
        ServerLogManager manager = logMapper().selectById((String) requestBody.get("id"));
        MachineInfo machineInfo = manager == null ? null : MachineInfoManager.getInstance().getMachineInfoById(manager.getMachineId());
        if (machineInfo == null) {
            return null;
        }
        // df -P keeps each filesystem on one line in KiB (-k), and tail -1 drops the header row so
        // only the data row remains.
        String out = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "df -Pk '" + manager.getLogPath() + "' | tail -1");
        // The columns are filesystem, 1024-blocks, used, available, capacity and mount point, so
        // indices 1 to 3 hold the figures.
        String[] cols = StringUtils.defaultString(out).trim().split("\\s+");
        // Fewer than four columns or any non-numeric figure returns null, and nothing is recorded.
        if (cols.length < 4 || !StringUtils.isNumeric(cols[1]) || !StringUtils.isNumeric(cols[2]) || !StringUtils.isNumeric(cols[3])) {
            return null;
        }
        // Dividing by 1024 turns KiB into MiB, truncated. For example, 10485760 total and 5242880
        // used give 10240 and 5120 and a percentage of 50.0. The percentage comes from the
        // truncated MiB values, and the zero guard keeps it from becoming NaN.
        long total = Long.parseLong(cols[1]) / 1024;
        long used = Long.parseLong(cols[2]) / 1024;
        long unused = Long.parseLong(cols[3]) / 1024;
        double percentage = total == 0 ? 0 : used * 100.0 / total;
        // Each call inserts a new row, so entity_disk builds up a history, with create_time stored
        // as formatted text.
        SpringContextUtil.getBean(org.springframework.jdbc.core.JdbcTemplate.class).update(
                "insert into entity_disk(ip, create_time, total, used, unused, percentage, shell_path) values(?,?,?,?,?,?,?)",
                machineInfo.getIp(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                total, used, unused, percentage, manager.getLogPath());
        Map<String, Object> rs = new HashMap<>();
        rs.put("ip", machineInfo.getIp());
        rs.put("total", total);
        rs.put("used", used);
        rs.put("unused", unused);
        rs.put("percentage", percentage);
        return rs;
    }

    /**
     * Sets the level of a logger in the config of a service (logging.level.&lt;logger&gt;) and records
     * the change, which lasts LOGGING_CONFIG_DURATION (ScanNacosLog then deletes it). Saving a
     * record again first puts back what it changed. False when the config can't be pushed.
     */
    public boolean saveLoggingConfig(LoggingConfigVO loggingConfigVO) {
        // The server name, logger name and level are all required; without them nothing is
        // changed.
        if (StringUtils.isAnyBlank(loggingConfigVO.getServerName(), loggingConfigVO.getLoggerName(), loggingConfigVO.getLevel())) {
            return false;
        }
        // A given id that matches no record is treated as new, and the record is then inserted
        // under that id.
        LoggingLevelConfig old = StringUtils.isBlank(loggingConfigVO.getId()) ? null : levelMapper().selectById(loggingConfigVO.getId());
        // The earlier change is undone first by restoring its oldLevel, which removes the key when
        // it had none. If that push fails, the method stops before making any new change.
        if (old != null && StringUtils.isNoneBlank(old.getServerName(), old.getLoggerName())
                && !setLevel(old.getServerName(), old.getLoggerName(), old.getOldLevel(), null)) {
            return false;
        }
        LoggingLevelConfig config = new LoggingLevelConfig();
        config.setId(loggingConfigVO.getId());
        config.setServerName(loggingConfigVO.getServerName());
        config.setLoggerName(loggingConfigVO.getLoggerName());
        config.setLevel(loggingConfigVO.getLevel());
        // The record expires LOGGING_CONFIG_DURATION from now; for example, a change saved at
        // 10:00 expires at 10:00 the next day.
        config.setTime(new Date(System.currentTimeMillis() + LOGGING_CONFIG_DURATION));
        // Passing config makes setLevel store the current value as oldLevel before overwriting it.
        // Because the earlier override was undone first, this captures the original level rather
        // than the previous override, so repeated saves keep the true original.
        if (!setLevel(config.getServerName(), config.getLoggerName(), config.getLevel(), config)) {
            return false;
        }
        if (old != null) {
            return levelMapper().updateById(config) > 0;
        }
        return levelMapper().insert(config) > 0;
    }

    /** Ends a logging level change: the logger's level before it is put back, then the record goes. */
    public boolean deleteLoggingConfig(LoggingConfigVO loggingConfigVO) {
        LoggingLevelConfig config = levelMapper().selectById(loggingConfigVO.getId());
        // When the restore fails the record is kept, so the change can be ended again later; a
        // missing record skips the restore and only the delete is tried.
        if (config != null && StringUtils.isNoneBlank(config.getServerName(), config.getLoggerName())
                && !setLevel(config.getServerName(), config.getLoggerName(), config.getOldLevel(), null)) {
            return false;
        }
        return levelMapper().deleteById(loggingConfigVO.getId()) > 0;
    }

    /**
     * Sets (a blank level: removes) logging.level.&lt;logger&gt; in the config of the service and pushes
     * it; the value it had goes to record's oldLevel when a record is given.
     */
    private static boolean setLevel(String serverName, String loggerName, String level, LoggingLevelConfig record) {
        String key = LOGGING_LEVEL + loggerName;
        try {
            // NacosUtil supplies the path of the service's properties file, and the key is read
            // and written there before the push.
            String path = NacosUtil.getPropPath(serverName);
            // previous is null when the key is absent, and that null is what ends up as oldLevel.
            String previous = PropUtil.getProperties(path, key);
            if (record != null) {
                record.setOldLevel(previous);
            }
            // A blank level means the key should be removed; when it is already absent there is
            // nothing to push, so the call succeeds at once.
            if (StringUtils.isBlank(level)) {
                if (previous == null) {
                    return true;
                }
                PropUtil.remove(path, key);
            } else {
                PropUtil.putSafeProperties(path, key, level);
            }
            return NacosUtil.pushConfig(serverName, path);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "设置" + serverName + "日志级别失败");
            return false;
        }
    }

    /**
     * Returns every level record, with no filtering or paging.
     */
    public List<LoggingLevelConfig> loggingConfigPage() {
        return levelMapper().selectList(null);
    }
}
