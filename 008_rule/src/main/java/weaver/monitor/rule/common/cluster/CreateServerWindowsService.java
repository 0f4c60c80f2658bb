package weaver.monitor.rule.common.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Adding Windows machines to the resource center. There is no ssh to a Windows machine: its
 * agent is installed there by hand, the machine is recorded once its agent answers, and it counts
 * as registered once the agent has joined the platform (logged in over netty).
 */
public class CreateServerWindowsService {

    private static final String INSERT_MACHINE = "insert into machine_info (id, machine_name, machine_type, ip, enable, monitor_dir, jdk_home)"
            + " values (?, ?, 'windows', ?, '1', ?, ?)";

    /**
     * Checks the machine (ip, robotPort) and records it with its name, agent directory
     * (monitorDir) and JDK (jdkHome). success, msg and the machine's id.
     */
    public Map<String, Object> rcCreateServer(Map<String, Object> requestBody, String token) {
        requestBody.put("type", "windows");
        Map<String, Object> rs = new CreateMachineCheck().CreateSingleMachineCheck(requestBody, token);
        if (!Boolean.TRUE.equals(rs.get("success"))) {
            return rs;
        }
        String ip = CreateMachineCheck.str(requestBody.get("ip"));
        String id = UUID.randomUUID().toString();
        String name = StringUtils.defaultIfBlank(CreateMachineCheck.str(requestBody.get("machineName")), ip);
        SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_MACHINE, id, name, ip,
                CreateMachineCheck.str(requestBody.get("monitorDir")), CreateMachineCheck.str(requestBody.get("jdkHome")));
        rs.put("id", id);
        return rs;
    }

    /**
     * Whether the agent of the machine ip has joined the platform: ip and registered.
     */
    public Map<String, Object> checkRobotRegistered(Map<String, Object> requestBody) {
        String ip = CreateMachineCheck.str(requestBody.get("ip"));
        Map<String, Object> rs = CreateMachineCheck.result(NettyServer.isConnected(ip), "");
        rs.put("ip", ip);
        rs.put("registered", rs.get("success"));
        if (!Boolean.TRUE.equals(rs.get("success"))) {
            rs.put("msg", "代理尚未注册到运维平台:" + ip);
        }
        return rs;
    }

    /**
     * The state of each machine's agent: ip, success (answers and joined) and msg.
     */
    public List<Map<String, Object>> windowsBatchReportServer(Map<String, Object> requestBody, List<MachineCheckInfo> machineCheckInfos, String token) {
        String robotPort = requestBody == null ? null : CreateMachineCheck.str(requestBody.get("robotPort"));
        List<Map<String, Object>> rs = new ArrayList<>();
        for (MachineCheckInfo machine : machineCheckInfos) {
            Map<String, Object> item = CreateMachineCheck.checkWindowsRobot(machine.getIp(), robotPort);
            if (Boolean.TRUE.equals(item.get("success")) && !NettyServer.isConnected(machine.getIp())) {
                item.put("success", false);
                item.put("msg", "代理尚未注册到运维平台:" + machine.getIp());
            }
            item.put("ip", machine.getIp());
            rs.add(item);
        }
        return rs;
    }
}
