/*
 * Measures the clock gap between this host and a monitored machine. It reads the local time and
 * the time at the machine's IP through SystemTimeCollector. When the remote time is known, it
 * stores the absolute difference in seconds under "WrongTime" in a local map. Every path returns
 * null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.ai.group.SystemTimeCollector;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

/**
 * 检测系统时间是否正常
 *
 */
public class SystemTimeWarning implements WarnData {

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {

        if (ContainerUtil.isNewContainerDeploy()) {
            return null;
        }
        List<WarnRawDataList> warnRawDataLists = new ArrayList<>();
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get("machine_id").toString());
        //跳过该指定机器
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())) {
            return null;
        }
        String ip = machineInfo.getIp();
        Long localTime = new SystemTimeCollector().getLocalSystemTime();
        Map<String, Object> time = new HashMap<>();
        Long serverTime = new SystemTimeCollector().getOtherSystemTime(ip);

        if (serverTime != null) {
            // The difference is in milliseconds, and dividing by 1000.0 gives seconds as a double:
            // 2500 ms becomes 2.5.
            Long wrongTime = Math.abs(serverTime - localTime);
            time.put("WrongTime", wrongTime / 1000.0);
        }

        return null;
    }
}
