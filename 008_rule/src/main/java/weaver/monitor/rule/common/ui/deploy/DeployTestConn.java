/*
 * Checks the ssh login of each distinct machine of the cluster by registering it through
 * XcShellUtils.updateConnectionHost, which answers a map with success and msg. Every machine is
 * tried even after a failure, and the failures come back together in one message.
 */
package weaver.monitor.rule.common.ui.deploy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.request.UpdateConnectionReq;
import weaver.monitor.rule.common.ui.deploy.vo.DeployHostVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployMsg;
import weaver.monitor.rule.common.ui.deploy.vo.DeployNginxVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployShareDiskVo;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 集群部署第一步：测试各台机器（应用节点、共享磁盘、nginx）的ssh登录。能登录的机器写入
 * connection_hosts，后面的部署步骤经它在这些机器上执行命令。
 */
public class DeployTestConn {

    private final List<DeployHostVo> hosts;
    private final DeployShareDiskVo disk;
    private final DeployNginxVo nginx;

    public DeployTestConn(List<DeployHostVo> hosts, DeployShareDiskVo disk, DeployNginxVo nginx) {
        this.hosts = hosts;
        this.disk = disk;
        this.nginx = nginx;
    }

    public DeployMsg deploy() {
        // ip -> ssh port, user, password; a machine that plays several roles is tried once
        Map<String, String[]> machines = new LinkedHashMap<>();
        for (DeployHostVo host : hosts) {
            machines.putIfAbsent(host.getIp(), new String[]{host.getPort(), host.getRoot(), host.getPass()});
        }
        // disk and nginx may be null, in which case only the hosts are tried.
        if (disk != null) {
            machines.putIfAbsent(disk.getIp(), new String[]{disk.getPort(), disk.getRoot(), disk.getPass()});
        }
        if (nginx != null) {
            machines.putIfAbsent(nginx.getIp(), new String[]{nginx.getPort(), nginx.getRoot(), nginx.getPass()});
        }
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, String[]> machine : machines.entrySet()) {
            String[] login = machine.getValue();
            // A blank, null or non-numeric port falls back to 22, while "2222" gives 2222.
            Integer port = StringUtils.isNumeric(login[0]) ? Integer.valueOf(login[0]) : 22;
            Map<String, Object> rs = XcShellUtils.updateConnectionHost(new UpdateConnectionReq(machine.getKey(), login[1], login[2], port));
            if (!Boolean.TRUE.equals(rs.get("success"))) {
                // Each failure reads ip：msg, and the failures are joined with a full-width
                // semicolon.
                failed.add(machine.getKey() + "：" + rs.get("msg"));
            }
        }
        if (!failed.isEmpty()) {
            return new DeployMsg(false, "连接失败：" + String.join("；", failed));
        }
        return new DeployMsg(true, "连接测试成功");
    }
}
