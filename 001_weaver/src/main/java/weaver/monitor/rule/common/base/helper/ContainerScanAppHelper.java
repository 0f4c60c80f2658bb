/*
 * Two static setup steps for container deployments. One records a container port for each enabled
 * and installed server machine, taken from its normal environment port, and inserts a row only for
 * server names that have none yet. The other deletes server_info rows whose id matches a
 * server_machine row with status 4 and deleted 1. Each step catches and logs its own errors.
 */
package weaver.monitor.rule.common.base.helper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.k8s.BaseTools;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerContainerPort;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.mapper.ServerContainerPortMapper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 容器扫描辅助类
 *
 */
public class ContainerScanAppHelper {
    private static final Logger logger = Logger.getLogger(ContainerScanAppHelper.class);
    /**
     * Resolved when the class is first initialised, so the Spring context must be ready before
     * either method is called.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static void initContainerServerPort() {
        ServerContainerPortMapper serverContainerPortMapper = SpringContextUtil.getBean(ServerContainerPortMapper.class);
        ServerMachineManager serverMachineManager = ServerMachineManager.getInstance();
        List<ServerMachine> serverMachines = new ArrayList<>(serverMachineManager.getAllEnableAndInstalledData());
        for (ServerMachine serverMachine : serverMachines) {
            try {
                // A port value that is not an integer throws here, which skips this machine before
                // the existence check runs.
                int port = Integer.parseInt(BaseTools.ContainerInfoMap.getNormalEnvPort(serverMachine.getServerName()));
                // Existing rows are left as they are even if the port has changed; only server
                // names without a row get one.
                if (!serverContainerPortMapper.exists(new LambdaQueryWrapper<ServerContainerPort>()
                        .eq(ServerContainerPort::getServerName, serverMachine.getServerName()))) {
                    serverContainerPortMapper.insert(ServerContainerPort
                            .builder()
                            .serverName(serverMachine.getServerName())
                            .serverContainerPort(port)
                            .build());
                }
            } catch (Exception e) {
                logger.error("更新容器内端口异常", e);
            }
        }
    }

    /**
     * 删除server_machine表中status=4且deleted=1的记录对应的server_info数据
     */
    public static void initContainerServerInfo() {
        try {
            String sql = "delete from server_info where id in (select id from server_machine where status=4 and deleted=1)";
            jdbcTemplate.update(sql);
        } catch (Exception e) {
            logger.error("initContainerServerInfo error",e);
        }

    }
}
