/*
 * Gathers diagnostic context about a server and appends it to a caller's StringBuilder as sections
 * separated by ChatInputFormat.DIVIDING_LINE. Two save methods capture `top` output and recent
 * /var/log/message content for each IP into database tables. They are throttled per IP through
 * static maps of last capture times. The collect methods later query those tables for the row
 * nearest a warning time, or read thread dump files, and append formatted sections. The four
 * Linux-based methods return at once on other operating systems, while the thread dump methods do
 * not check the OS.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.LocalDateTimeUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.collect.LinuxMessageContent;
import weaver.monitor.rule.common.entity.collect.LinuxTopInfo;
import weaver.monitor.rule.common.mapper.LinuxMessageContentMapper;
import weaver.monitor.rule.common.mapper.LinuxTopInfoMapper;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.util.MessageLogReader;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.rule.common.warn.ai.format.ChatInputFormat;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.JStackBatchParser;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.JStackParser;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadAnalyzePrinter;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadAnalyzeRs;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadAnalyzer;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadDump;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadDumpCompressor;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadDumpSerializer;
import weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadEntry;
import weaver.monitor.util.SpringContextUtil;

public class BaseCollector {


    protected Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    /**
     * Holds the last `top` capture time in epoch milliseconds for each IP. Because it is static,
     * every instance shares it, and it is read and updated only through timeNoCome.
     */
    private static Map<String, Long> lastGetTopInfoTime = new HashMap<>();

    /**
     * Works like the map above but for message log captures, so the two throttles run
     * independently for the same IP.
     */
    private static Map<String, Long> lastGetMessageContentTime = new HashMap<>();
    /**
     * The mappers are fetched from the Spring context when an instance is built, so the context
     * must be ready before any collector is constructed.
     */
    protected LinuxTopInfoMapper linuxTopInfoMapper = SpringContextUtil.getBean(LinuxTopInfoMapper.class);
    protected LinuxMessageContentMapper linuxMessageContentMapper = SpringContextUtil.getBean(LinuxMessageContentMapper.class);
    protected WarningMessageMapper warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);

    /**
     * Captures one batch-mode snapshot of `top` for the machine registered under ip and stores it,
     * at most once per 60 seconds per IP.
     */
    public void saveLinuxTopInfo(String ip){
        if (!SystemUtils.IS_OS_LINUX)return;
        // 距离上次获取小于某个时长时不再获取
        if(timeNoCome(lastGetTopInfoTime, ip,60)){
            return;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // Runs through RemoteShellUtils against the machine id with a 60,000 ms timeout. If the IP
        // lookup above returns null, getId throws a NullPointerException.
        String topInfo = RemoteShellUtils.executeCommand("top -b -n 1", "top -b -n 1", 60 * 1000, machineInfo.getId());
        // Blank output is not stored, so collectLinuxTop simply finds no row for that period.
        if(StringUtils.isNotBlank(topInfo)){
            LinuxTopInfo linuxTopInfo = LinuxTopInfo.builder().ip(ip).topInfo(topInfo).build();
            linuxTopInfoMapper.insert(linuxTopInfo);
        }
    }


    /**
     * Stores the last 10 minutes of the system message log for the machine at ip, at most once per
     * 600 seconds per IP.
     */
    public void saveLinuxMessageLogInfo(String ip) throws Exception {
        if (!SystemUtils.IS_OS_LINUX)return;
        // 距离上次获取小于某个时长时不再获取
        if(timeNoCome(lastGetMessageContentTime, ip, 10*60L)){
            return;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        Date now = new Date();
        // This is 10 minutes before now, the start of the read window.
        Date after10min = DateUtil.offsetMinute(now, -10);
        String messageLog = MessageLogReader.read(after10min, now, machineInfo.getId());
        // Unlike the top capture, the row is inserted even when messageLog is blank. The row's IP
        // comes from the machine record, not from the ip argument.
        linuxMessageContentMapper.insert(LinuxMessageContent.builder().content(messageLog).info_time(now).ip(machineInfo.getIp()).build());
    }

    /**
     * Returns true when the last recorded time for ip is less than `second` seconds ago; otherwise
     * it records now and returns false. Example: last 1,000 ms, now 50,000 ms, second 60 gives
     * 49,000 < 60,000, so it returns true and leaves the map unchanged.
     */
    private static boolean timeNoCome(Map<String, Long> lastGetTime, String ip, long second) {
        long now = System.currentTimeMillis();
        Long lastTime = lastGetTime.get(ip);
        if(lastTime != null){
            if(now - lastTime < second *1000){
                return true;
            }
        }
        // Only a passing check updates the map, so repeated calls inside the window never push the
        // next allowed time further out.
        lastGetTime.put(ip,now);
        return false;
    }

    /**
     * Appends the stored `top` output nearest to time, if any, to rs. Example with MINUTE and time
     * 10:30: beforeThirty is 10:28 and the upper bound is 10:31, so the newest row in (10:28,
     * 10:31] is used.
     */
    public void collectLinuxTop(String ip, Date time, DateField dateField,StringBuilder rs){
        if (!SystemUtils.IS_OS_LINUX)return;
        Date beforeThirty = DateTime.of(time).offset(dateField, -2).toJdkDate();
        // This matches the newest row for ip created after beforeThirty and at most one dateField
        // unit after time, as the row for this warning is saved just after it.
        LinuxTopInfo linuxTopInfo = linuxTopInfoMapper.selectOne(new LambdaQueryWrapper<LinuxTopInfo>().eq(LinuxTopInfo::getIp, ip)
                .gt(LinuxTopInfo::getCreateTime,beforeThirty)
                .le(LinuxTopInfo::getCreateTime,DateTime.of(time).offset(dateField, 1).toJdkDate())
                .orderByDesc(LinuxTopInfo::getCreateTime)
                .last("limit 1"));

        if(linuxTopInfo != null){
            rs.append(ChatInputFormat.DIVIDING_LINE);
            rs.append("服务器Top命令输出结果(数据采集时间：").append(DateUtil.formatDateTime(linuxTopInfo.getCreateTime())).append("):\n");
            rs.append(linuxTopInfo.getTopInfo());
        }
    }

    public void collectLinuxMessageContent(String ip, Date time, DateField dateField,StringBuilder rs){
        if (!SystemUtils.IS_OS_LINUX)return;
        // Looks back 11 units and forward 1. With MINUTE and time 10:30 the window is (10:19,
        // 10:31], wide enough to hold a row from the 10-minute capture cycle.
        Date beforeThirty = DateTime.of(time).offset(dateField, -11).toJdkDate();
        LinuxMessageContent linuxMessageContent = linuxMessageContentMapper.selectOne(new LambdaQueryWrapper<LinuxMessageContent>()
                .eq(LinuxMessageContent::getIp, ip)
                .gt(LinuxMessageContent::getInfo_time,beforeThirty)
                .le(LinuxMessageContent::getInfo_time,DateTime.of(time).offset(dateField, 1).toJdkDate())
                .orderByDesc(LinuxMessageContent::getInfo_time)
                .last("limit 1"));

        if(linuxMessageContent != null){
            rs.append(ChatInputFormat.DIVIDING_LINE);
            // The heading shows info_time, which is the end of the stored 10-minute window.
            rs.append("服务器/var/log/message日志内容(日志时间区间：").append(DateUtil.formatDateTime(linuxMessageContent.getInfo_time())).append("前10分钟内):\n");
            rs.append(linuxMessageContent.getContent());
        }
    }


    public void collectThreadDumpRuntimeTop10(ServerInfo serverInfo, Date time, DateField dateField,StringBuilder rs ){
        // With MINUTE this reaches 30 minutes back, but the heading below always says 30 minutes
        // whatever dateField is.
        Date beforeThirty = DateTime.of(time).offset(dateField, -30).toJdkDate();
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        // Dumps are read from app/data/thread/<serverName>-<port> under the monitor path for the
        // machine id. Unlike the single-dump methods, this path is kept for non-master monitors
        // too.
        String threadPath = Paths.get(weaver.monitor.common.RuntimeUtil.getMonitorPath(), "app/data/thread/", serverInfo.getServerName() + "-" + serverInfo.getServerport()).toString();

        List<ThreadDump> threadDumps = null;
        try {
            threadDumps = JStackBatchParser.parse(threadPath, LocalDateTimeUtil.of(beforeThirty)
                    , LocalDateTimeUtil.of(time)
                    , machineInfo.getId());
        } catch (IOException e) {
            // An IOException while reading dumps is rethrown unchecked, so it propagates to the
            // caller instead of just skipping this section.
            throw new RuntimeException(e);
        }
        // Ranks threads across all the dumps and keeps 10; an empty result adds no section.
        List<ThreadAnalyzeRs> threadAnalyzeRss = ThreadAnalyzer.analyze(threadDumps, 10);
        if(!threadAnalyzeRss.isEmpty()){
            rs.append(ChatInputFormat.DIVIDING_LINE);
            rs.append(String.format("服务%s最近30分钟内运行时间top10线程:",serverInfo.getIpPortServerName()));
            rs.append("\n");
            ThreadAnalyzePrinter.printAnalyzeRs(threadAnalyzeRss,rs);
        }
    }


    /**
     * Appends the single thread dump nearest to time between Thread-recent tags, filtered to
     * weaver threads and compressed.
     */
    public void collectOneStackContent(ServerInfo serverInfo, Date time, DateField dateField, StringBuilder rs) {
        // 找一个最接近时间 裁剪出来
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String threadPath = Paths.get(weaver.monitor.common.RuntimeUtil.getMonitorPath(), "app/data/thread/", serverInfo.getServerName() + "-" + serverInfo.getServerport()).toString();
        // On a non-master monitor the path becomes just <serverName>-<port>, passed with the
        // machine id instead of the local absolute path.
        if(!MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
            threadPath = serverInfo.getServerName()+"-"+serverInfo.getServerport();
        }
        String stack;
        ThreadDump dump;
        try {
            LocalDateTime localDateTime = LocalDateTimeUtil.of(time);
            stack = JStackBatchParser.getOneStackContent(threadPath, localDateTime, machineInfo.getId());
            // If there is no dump content, nothing is appended.
            if (StringUtils.isBlank(stack)) return;
            dump = JStackParser.parse(stack, localDateTime, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (StringUtils.isNotBlank(stack)) {
            rs.append(ChatInputFormat.DIVIDING_LINE);
            rs.append(String.format("服务%s最近(%s)一个线程dump快照(仅weaver线程;以下<Thread-recent></Thread-recent>中包含的内容):", serverInfo.getIpPortServerName(), DateUtil.formatDateTime(time)));
            rs.append("\n");
            // Threads are filtered before serialization, so only weaver threads reach the
            // compressed text.
            dump.setThreads(dump.getThreads().stream().filter(ThreadEntry::isWeaverThread).collect(Collectors.toList()));
            rs.append("<Thread-recent>\n");
            rs.append(ThreadDumpCompressor.compressThreadDump(ThreadDumpSerializer.serialize(dump)));
            rs.append("</Thread-recent>\n");
        }
    }

    // 找出最早的那次告警, 且此次告警在10分钟内最早的告警
    public Date collectOneStackContentWithStartWarn(ServerInfo serverInfo, StringBuilder rs, List<String> msgTypes) {
        // Asks WarningMessageMapper for the start time of warnings of the given types for this
        // server, passing 10, the 10-minute span named in the comment above.
        Date time = warningMessageMapper.queryStartWarnTime(serverInfo.getId(), msgTypes, 10);
        // With no such warning, null is returned and nothing is appended.
        if( Objects.isNull(time)) return time;

        // 找一个最接近时间 裁剪出来
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String threadPath = Paths.get(weaver.monitor.common.RuntimeUtil.getMonitorPath(), "app/data/thread/", serverInfo.getServerName() + "-" + serverInfo.getServerport()).toString();
        if(!MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
            threadPath = serverInfo.getServerName()+"-"+serverInfo.getServerport();
        }
        String stack;
        ThreadDump dump;
        try {
            LocalDateTime localDateTime = LocalDateTimeUtil.of(time);
            stack = JStackBatchParser.getOneStackContent(threadPath, localDateTime, machineInfo.getId());
            // The start time is still returned when no dump exists, so callers can use it even
            // without a Thread-start section.
            if (StringUtils.isBlank(stack)) return time;
            dump = JStackParser.parse(stack, localDateTime, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (StringUtils.isNotBlank(stack)) {
            rs.append(ChatInputFormat.DIVIDING_LINE);
            // Uses the same layout as collectOneStackContent but the Thread-start tag, so the two
            // snapshots can be told apart when both are in rs.
            rs.append(String.format("服务%s开始告警时(%s)一个线程dump快照(仅weaver线程;以下<Thread-start></Thread-start>中包含的内容):", serverInfo.getIpPortServerName(), DateUtil.formatDateTime(time)));
            rs.append("\n");
            dump.setThreads(dump.getThreads().stream().filter(ThreadEntry::isWeaverThread).collect(Collectors.toList()));
            rs.append("<Thread-start>\n");
            rs.append(ThreadDumpCompressor.compressThreadDump(ThreadDumpSerializer.serialize(dump)));
            rs.append("</Thread-start>\n");
        }
        return time;
    }
}
