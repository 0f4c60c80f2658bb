/*
 * Builds a plain-text diagnostic report for a warning on one server: the server process's startup
 * command line, a table of JVM memory and GC samples from the five minutes before the warning, and
 * stack content. collect checks the server id, looks up the server, then appends each section in
 * turn to one shared StringBuilder and returns its text. The stack section uses helpers inherited
 * from BaseCollector. A second stack is added only when the first helper returns a time that
 * differs from the warning's own time.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

public class ServerJvmCollector extends BaseCollector implements DataCollector {

    @Override
    public String collect(WarningMessage warningMessage) {
        // 从告警消息中获取服务信息

        if (StringUtils.isBlank(warningMessage.getServerId())) {
            // A blank server id fails at once, before any lookup or report text is built.
            throw new RuntimeException("无法获取到告警的服务id");
        }
        StringBuilder rs = new StringBuilder();
        // Only the first ServerInfo returned for the id is used for every section.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER)
                .getServerInfosByID(warningMessage.getServerId()).get(0);
        Date time = warningMessage.getTime();
        DateField dateField = DateField.MINUTE;
        int offset = -5;
        // The window start is the warning time minus five minutes: a warning at 10:30:00 gives
        // 10:25:00 as the lower bound for the memory query.
        Date beforeThirty = DateTime.of(time).offset(dateField, offset).toJdkDate();
        // 服务进程启动参数
        collectProcessJvmParams(rs, serverInfo);

        // 5分钟内jvm内存指标
        collectJvmData(rs, serverInfo, time, beforeThirty);

        // 堆栈信息


        Date firstTime = collectOneStackContentWithStartWarn(serverInfo,
                rs, CollectionUtil.newArrayList(
                        WarnOptionId.APP_JVM_OOM.getWarnOptionId(),
                        WarnOptionId.APP_JVM_FGC.getWarnOptionId(),
                        WarnOptionId.APP_ACCESS_STATUS.getWarnOptionId(),
                        WarnOptionId.APP_POOL.getWarnOptionId(),
                        WarnOptionId.APP_THREAD_COUNT.getWarnOptionId(),
                        WarnOptionId.APP_HTTP_P90.getWarnOptionId()));

        // If the returned time is null or equals the warning time, no further stack is appended.
        // Otherwise one more stack is collected for the warning time itself, using the same minute
        // field.
        if (firstTime != null && firstTime.compareTo(time) != 0) {
            collectOneStackContent(serverInfo, time, dateField, rs);
        }
        return rs.toString();

    }


    /**
     * Finds processes by the server's directory on its machine, and appends only the first match's
     * command line. A RobotStatusException is rethrown unchecked, so collect fails rather than
     * skipping this section.
     */
    private static void collectProcessJvmParams(StringBuilder rs, ServerInfo serverInfo) {

        List<OSProcessSimple> osProcessSimples;
        try {
            osProcessSimples = OshiScanHelper.getInstance().getProcessByProcessPath(serverInfo.getServerDir(), serverInfo.getMachineInfo(), null);
        } catch (RobotStatusException e) {
            throw new RuntimeException(e);
        }
        // With no matching process, the whole section is left out, including its separator line.
        if (osProcessSimples.isEmpty()) {
            return;
        }
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务").append(serverInfo.getServerName()).append("进程参数：\n");
        rs.append(osProcessSimples.get(0).getCommandLine());
    }

    private static void collectJvmData(StringBuilder rs, ServerInfo serverInfo, Date time, Date beforeThirty) {
        // Fetches the samples for this server id between the window start and the warning time.
        List<MemInfo> memInfo = ServerOperationRule.getInstance().captureAppMemDatas(beforeThirty, time, serverInfo.getId());
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务").append(serverInfo.getServerName()).append("5分钟内的jvm内存指标：\n");
        // The header columns must stay in the same order as the values appended for each row
        // below.
        rs.append("时间").append("\t")
                .append("新生代S区Committed(KB)").append("\t")
                .append("新生代S区Used(KB)").append("\t")
                .append("新生代E区Committed(KB)").append("\t")
                .append("新生代E区Used(KB)").append("\t")
                .append("老年代Committed(KB)").append("\t")
                .append("老年代Used(KB)").append("\t")
                .append("永久代Committed(KB)").append("\t")
                .append("永久代Used(KB)").append("\t")
                .append("YGC").append("\t")
                .append("YGC TIME").append("\t")
                .append("FGC").append("\t")
                .append("FGC TIME").append("\t")
                .append("GC TIME").append("\n");
        // An empty sample list leaves only the header line in this section.
        for (MemInfo info : memInfo) {
            // currentTime is read as epoch milliseconds. The last column adds YGCT and FGCT, so
            // 120 and 80 print a GC TIME of 200.
            rs.append(DateUtil.formatDateTime(new Date(info.getCurrentTime())))
                    .append("\t").append(info.getSCommitted())
                    .append("\t").append(info.getSUsed())
                    .append("\t").append(info.getECommitted())
                    .append("\t").append(info.getEUsed())
                    .append("\t").append(info.getTCommitted())
                    .append("\t").append(info.getTUsed())
                    .append("\t").append(info.getPCommitted())
                    .append("\t").append(info.getPUsed())
                    .append("\t").append(info.getYGC())
                    .append("\t").append(info.getYGCT())
                    .append("\t").append(info.getFGC())
                    .append("\t").append(info.getFGCT())
                    .append("\t").append(info.getYGCT() + info.getFGCT())
                    .append("\n");
        }

    }

}
