/*
 * Checks the live status of every known application server and collects one alert row for each
 * server whose agent is lost, whose service cannot be reached, or which is not started. Servers
 * come from the server info manager, are filtered on Windows, and are handed with a callback to
 * the traverse service. The callbacks share the result's warning flag and one row list, and adds
 * to that list are guarded by a lock on it. Repair and rollback return null.
 */
package weaver.monitor.rule.examine.serverStatusCheck;

import com.weaver.common.lndevops.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.ExamineType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.function.TraverseService;
import weaver.monitor.rule.template.ExamineExecutableTemplate;

/**
 * 检查各应用实时访问状态
 */
public class ServerStatusCheckRule extends ExamineExecutableTemplate {

    static final String ResinPath = MonitorConfig.getProperty("oriServerHome") + File.separator;

    @Override
    public String getDesc() {
        return "检查各应用实时访问状态(服务未启动状态忽略)";
    }

    @Override
    public ExamineType getExamineType() {
        return ExamineType.应用服务;
    }

    @Override
    public String getName() {
        return "检查各应用实时访问状态";
    }

    @Override
    public ExamineResult examine(Map<String, Object> data) {

        ExamineResult result = new ExamineResult();
        // Starts false; any alerting server sets it to true, and nothing sets it back.
        result.setWarning(false);
        List<Map<String, String>> rsData = new ArrayList<>();

        List<ServerInfo> serverInfos =
            ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        // Drops only servers whose name is exactly "e10-front", since equals is case-sensitive.
        if (SystemUtils.IS_OS_WINDOWS) {
            //过滤windows上目前可能存在的前台节点
            serverInfos = serverInfos.stream().filter(x -> !x.getServerName().equals("e10-front"))
                .collect(Collectors.toList());
        }

        new TraverseService().traverseAsynSyncEnd("examine-ServerStatusCheckRule", 5000L,
            serverInfos.size(), serverInfos, item -> {
                ServerInfo serverInfo = (ServerInfo) item;
                // Status is fetched fresh for each server, and the returned object replaces the
                // listed item for all later checks.
                serverInfo = ServerAction.getInstance().getStatus(serverInfo);
                Map<String, String> rsMap = new HashMap<>();
                // Branch order matters: a lost agent (monitor status 0) is tested first, so such a
                // server gets only the agent message even if its server status is also 5 or 1.
                if (serverInfo.getMonitorstatus() == 0) {
                    String message = "服务:" + serverInfo.getIpPortServerName()
                        + ",代理状态失联,请在运维代理管理中查看具体情况！";
                    result.setWarning(true);
                    // The quoted dashes and space stay literal, so the stamp reads as
                    // year-month-day followed by hours:minutes:seconds.
                    rsMap.put("time",
                        TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                    rsMap.put("data", message);
                    rsMap.put("ip", serverInfo.getMachineInfo().getIp());
                } else if (serverInfo.getServerstatus() == 5) {
                    String message =
                        "服务:" + serverInfo.getIpPortServerName() + ",服务无法访问！";
                    result.setWarning(true);
                    rsMap.put("time",
                        TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                    rsMap.put("data", message);
                    rsMap.put("ip", serverInfo.getMachineInfo().getIp());
                } else if (serverInfo.getServerstatus() == 1) {
                    String message =
                        "服务:" + serverInfo.getIpPortServerName() + ",未启动，应用无法访问！";
                    result.setWarning(true);
                    rsMap.put("time",
                        TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                    rsMap.put("data", message);
                    rsMap.put("ip", serverInfo.getMachineInfo().getIp());

                }
                // An empty map means the server matched no alert branch, for example a server
                // status other than 1 or 5, so no row is added.
                if (rsMap.size() > 0)
                    synchronized (rsData) { rsData.add(rsMap); }
            });
        // The repair type is set to GENERAL whether or not any warning was found.
        result.setRepairActionType(RepairActionType.GENERAL);
        result.setData(rsData);
        return result;

    }

    @Override
    public RepairResult repair(Map<String, Object> data) {
        // No repair is performed here; callers get null.
        return null;
    }

    @Override
    public RepairResult rollback(Map<String, Object> data) {
        return null;
    }

}
