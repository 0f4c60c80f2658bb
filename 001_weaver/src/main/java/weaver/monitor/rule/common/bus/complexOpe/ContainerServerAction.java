package weaver.monitor.rule.common.bus.complexOpe;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoContainerMapper;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * Status of the services that run as docker containers (weaver-serverless, ecode-ide): 6 when
 * their container is running on the service's machine, else 1; the status is written back.
 */
public class ContainerServerAction {

    private static final ContainerServerAction INSTANCE = new ContainerServerAction();

    public static ContainerServerAction getInstance() {
        return INSTANCE;
    }

    private ContainerServerAction() {
    }

    /**
     * The container of a service: '-' becomes '_', and weaver-serverless runs as whisk-scheduler.
     */
    static String containerName(String serverName) {
        if ("weaver-serverless".equals(serverName)) {
            return "whisk-scheduler";
        }
        return serverName.replace("-", "_");
    }

    public ServerInfo getStatus(ServerInfo serverInfo, Map<String, Object> requestMap) {
        String ip = serverInfo.getMachineInfo().getIp();
        String running = XcShellUtils.doLinuxShellRemote(ip,
                "docker ps --no-trunc --filter status=running --format '{{.Names}}' | grep -w " + containerName(serverInfo.getServerName()),
                "containerStatus");
        serverInfo.setServerstatus(StringUtils.isNotBlank(running) ? 6 : 1);
        SpringContextUtil.getBean(ServerInfoContainerMapper.class).updateServerStatus(serverInfo);
        return serverInfo;
    }
}
