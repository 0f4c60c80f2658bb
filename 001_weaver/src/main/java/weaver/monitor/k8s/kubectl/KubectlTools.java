package weaver.monitor.k8s.kubectl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import weaver.monitor.k8s.BaseTools;
import weaver.monitor.rule.common.entity.ServerContainerPort;
import weaver.monitor.rule.common.mapper.ServerContainerPortMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * kubectl 查询：the namespace and the port of a service inside its container.
 */
public class KubectlTools extends BaseTools {

    private KubectlTools() {
    }

    /** true when the services' namespace exists */
    public static boolean existNamespace() {
        List<String> out = kubectl(10000L, "get", "namespace", getNamespace(), "--no-headers");
        return !out.isEmpty() && out.get(0).trim().startsWith(getNamespace());
    }

    /**
     * The port of the service inside its container: the one kept in server_container_port (which
     * the page may change), else the one its workload declares.
     */
    public static String getPort(String serverName) {
        ServerContainerPortMapper mapper = SpringContextUtil.getBean(ServerContainerPortMapper.class);
        List<ServerContainerPort> ports = mapper.selectList(new LambdaQueryWrapper<ServerContainerPort>()
                .eq(ServerContainerPort::getServerName, serverName));
        if (!ports.isEmpty() && ports.get(0).getServerContainerPort() != null
                && StringUtils.isNotBlank(String.valueOf(ports.get(0).getServerContainerPort()))) {
            return String.valueOf(ports.get(0).getServerContainerPort());
        }
        return ContainerInfoMap.getNormalEnvPort(serverName);
    }
}
