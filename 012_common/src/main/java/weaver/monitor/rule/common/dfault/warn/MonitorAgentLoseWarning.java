/*
 * Decides whether a machine's monitor agent counts as lost, returning a raw data entry whose data
 * is false while the check is suppressed. The suppression checks run in order: new container
 * deployment, one fixed machine id, machines created within the last hour, and the five minutes
 * after the latest version update log. Past those checks, a non-Windows monitor host runs a remote
 * firewall check. If the firewall seems on, an HTML hint is attached to the
 * MonitorAgentStatusHelper result; otherwise that result is returned alone.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class MonitorAgentLoseWarning implements WarnData {
    /**
     * The mapper is fetched from the Spring context once, when the class is loaded.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }
        String machineId = (String) conditions.get("machine_id");
        // This machine id is always reported as not lost.
        if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        // Creation time is stored in epoch milliseconds keyed by IP, and 60 * 60 * 1000 is one
        // hour, so a machine marked at 10:00 is skipped until 11:00.
        Long createTime = CreateServerService.createServerMark.get(machineInfo.getIp());
        if (createTime != null && System.currentTimeMillis() - createTime < 60 * 60 * 1000) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }
        // Only the newest version log row by update time matters; with no row, or no update time,
        // the window check is skipped.
        MonitorVersionLogs lastUpdateLog = monitorVersionLogsMapper.selectOne(new LambdaQueryWrapper<MonitorVersionLogs>()
                .orderByDesc(MonitorVersionLogs::getUpdateTime)
                .last("limit 1"));
        Calendar now = DateUtil.calendar(new Date());
        if (lastUpdateLog != null && lastUpdateLog.getUpdateTime() != null) {
            Date after5Min = DateUtil.offset(lastUpdateLog.getUpdateTime(), DateField.MINUTE, 5);
            // Both bounds are exclusive: for an update at 10:00, a check at 10:03 is suppressed,
            // while a check at exactly 10:05, or a clock before 10:00, is not.
            if (now.before(DateUtil.calendar(after5Min)) && now.after(DateUtil.calendar(lastUpdateLog.getUpdateTime()))) {
                return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
            }
        }
        // The test is on the OS running this code, not on the remote machine.
        if (!SystemUtils.IS_OS_WINDOWS) {
            // Any exception from the remote firewall check is ignored, and the plain agent result
            // below is returned.
            try {
                String firewallCheckCmd = buildFirewallCheckCommand(machineInfo.getMachineType());
                Map<String, Object> firewallResult = CreateServerService.remoteExeShellForWarning(machineInfo.getIp(), firewallCheckCmd, "checkFirewall");
                boolean firewallEnabled = parseFirewallEnabled(firewallResult);
                if (firewallEnabled) {
                    // The login JWT system property is appended to the manual download link in the
                    // detail.
                    String jwt = System.getProperty("loginJwt");
                    return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo))
                            .detail(machineInfo.getIp() + "服务器防火墙已开启,请<a href=/cd/downloadFile?fileName=参考手册.docx&token=" + jwt
                                    + " target=\"_blank\"> <u>参考手册</u></a>关闭! ").
                            build());
                }

            } catch (Exception ignored) {
            }
        }
        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo)).
                build());
    }

    /**
     * Builds one shell line that prints FIREWALL_ON when firewalld or iptables is active, iptables
     * lists REJECT or DROP rules, or ufw reports active, and prints FIREWALL_OFF otherwise;
     * joining a single string returns it unchanged.
     */
    private String buildFirewallCheckCommand(String machineType) {
        return String.join(" ",
                "if (systemctl is-active firewalld >/dev/null 2>&1) || (systemctl is-active iptables >/dev/null 2>&1) || (iptables -L -n 2>/dev/null | grep -q -E \"(REJECT|DROP)\") || (command -v ufw >/dev/null 2>&1 && ufw status 2>/dev/null | grep -q \"Status: active\"); then echo \"FIREWALL_ON\"; else echo \"FIREWALL_OFF\"; fi\n");
    }


    /**
     * A null result counts as enabled. Otherwise the upper-cased msg field decides, with
     * FIREWALL_ON taking priority; a missing, non-string or unrecognized msg counts as disabled.
     */
    private boolean parseFirewallEnabled(Map<String, Object> firewallResult) {
        // 默认为true (假设防火墙已启用)
        if (firewallResult == null) {
            return true;
        }
        Object msg = firewallResult.get("msg");
        if (msg instanceof String) {
            String output = ((String) msg).toUpperCase();
            if (output.contains("FIREWALL_ON")) {
                return true;
            } else if (output.contains("FIREWALL_OFF")) {
                return false;
            }
        }

        return false;
    }
}
