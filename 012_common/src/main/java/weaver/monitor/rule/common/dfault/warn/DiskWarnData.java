/*
 * Reports disk usage for the machine named in the conditions. The master monitor measures its own
 * local disks, and any other machine is asked over HTTP through the e-monitor-robot-e10 service.
 * getDiskCapacity tries each local server directory in order and falls back to the monitor's own
 * path.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class DiskWarnData implements WarnData {

    private static Logger logger = Logger.getLogger(DiskWarnData.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        logger.debug("diskinfo:DiskWarnData-start");
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get(monitorDataSource.getConditionFields()).toString());
        // On the master, a map with no usage entry, because no path could be measured, passes null
        // into the list.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            Map<String, Object> map = getDiskCapacity();
            logger.debug("diskinfo:{}", map);
            return WarnRawDataList.newWarnRawDataList(map.get("usage"));
        } else {
            // The remote reply must be JSON with status 1 and a data.usage number. A null reply or
            // any other status gives null, while malformed JSON throws.
            String resp = HttpClient.doPostSecurity("DISKINFO", "e-monitor-robot-e10", machineInfo.getIp(), new HashMap<>());
            if (resp != null) {
                resp = resp.trim();
                JSONObject jsonObject = new JSONObject(resp);
                int status = jsonObject.getInt("status");
                if (status == 1) {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    double usage = dataJson.getDouble("usage");
                    return WarnRawDataList.newWarnRawDataList(usage);
                }
            }
            return null;
        }
    }

    /**
     * 获取磁盘使用情况
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getDiskCapacity() {
        Map<String, Object> result = new HashMap();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
        // The first directory with measurable usage wins, so later servers on the same machine are
        // never measured.
        for (ServerInfo serverInfo : serverInfos) {
            logger.debug("diskinfo:serverinfodir:{}", serverInfo.getServerDir());
            Double usage = DiskUtil.getDiskSpaceUsage(serverInfo.getServerDir());
            if (usage != null) {
                result.put("usage", usage);
                return result;
            }
        }
        // Falls back to the monitor install path when no server directory gave a figure. The map
        // stays empty if this also returns null.
        Double usage = DiskUtil.getDiskSpaceUsage(RuntimeUtil.getMonitorPath());
        if (usage != null) {
            result.put("usage", usage);
        }
        return result;
    }

}
