/*
 * Reports whether the monitored server's process was killed by the system in the last two minutes.
 * getData looks up the server from the "server_id" condition. It then queries system log events on
 * that server's machine with option id 1, updated after the window start, whose log detail
 * contains the server's pid. The result is wrapped as a true or false WarnRawDataList. Under a new
 * container deployment it returns null instead.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.system.event.SystemLogEvent;
import weaver.monitor.rule.common.mapper.SystemLogEventMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/*
 * 服务因为系统原因被kill
*/
public class SystemKillProcessWarning implements WarnData {

    private SystemLogEventMapper systemLogEventMapper = SpringContextUtil.getBean(SystemLogEventMapper.class);
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    private SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return null;
        }
        List<WarnRawDataList> warnRawDataLists = new ArrayList<>();
        // Uses the first server found for the id; an id with no servers leaves an empty list, and
        // get(0) throws.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String)conditions.get("server_id")).get(0);
        // 1000 * 120 is 120,000 ms, two minutes back; gt makes the bound exclusive.
        String startTime = sdf.format(System.currentTimeMillis() - 1000 * 120);
        List<SystemLogEvent> systemLogEvents = systemLogEventMapper.selectList(
                new LambdaQueryWrapper<SystemLogEvent>()
                        .gt(SystemLogEvent::getUpdateTime, startTime)
                        .eq(SystemLogEvent::getMachineId, serverInfo.getMachineInfo().getId())
                        .eq(SystemLogEvent::getOptionId, 1) //1 kill
                        .like(SystemLogEvent::getLogDetail, serverInfo.getPid())
        );
        // One matching event is enough to raise the warning.
        if (systemLogEvents != null && !systemLogEvents.isEmpty()) {
            return WarnRawDataList.newWarnRawDataList(true);
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }
}
