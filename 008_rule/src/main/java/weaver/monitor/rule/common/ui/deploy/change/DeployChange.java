/*
 * Applies a change of cluster members. Only hosts flagged new get the connection test and the
 * shared disk mount, while the nginx upstream is rebuilt from all hosts passed in. Each step
 * returns at once on failure, so nginx is touched only after the new hosts are connected and
 * mounted.
 */
package weaver.monitor.rule.common.ui.deploy.change;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.ui.deploy.DeployResinNginx;
import weaver.monitor.rule.common.ui.deploy.DeployShareDisk;
import weaver.monitor.rule.common.ui.deploy.DeployTestConn;
import weaver.monitor.rule.common.ui.deploy.vo.DeployHostVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployMsg;
import weaver.monitor.rule.common.ui.deploy.vo.DeployNginxVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployShareDiskVo;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 集群变更：新加入的节点测试连接并挂载共享磁盘，再把集群部署写的nginx配置（ecology_cluster.conf）
 * 的upstream换成当前全部节点并重新加载。
 */
public class DeployChange {

    private DeployChange() {
    }

    public static DeployChange getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final DeployChange INSTANCE = new DeployChange();
    }

    public DeployMsg deploy(DeployNginxVo nginx, DeployShareDiskVo disk, List<DeployHostVo> hosts) {
        List<DeployHostVo> newHosts = new ArrayList<>();
        for (DeployHostVo host : hosts) {
            if (host.isNew()) {
                newHosts.add(host);
            }
        }
        // This runs even with no new host, so the disk and nginx logins are still checked.
        DeployMsg msg = new DeployTestConn(newHosts, disk, nginx).deploy();
        if (!msg.isSuccess()) {
            return msg;
        }
        if (!newHosts.isEmpty()) {
            msg = new DeployShareDisk(newHosts, disk).deploy();
            if (!msg.isSuccess()) {
                return msg;
            }
        }
        String file = DeployResinNginx.confFile(nginx.getPath());
        String bin = DeployResinNginx.nginxBin(nginx.getPath());
        StringBuilder servers = new StringBuilder();
        for (DeployHostVo host : hosts) {
            // The Java "\\n" leaves a backslash-n in the text, which sed turns into a newline
            // inside its replacement; for a:8080 and b:8081, the upstream head is followed by two
            // server lines.
            servers.append("    server ").append(host.getIp()).append(":").append(host.getEport()).append(";\\n");
        }
        List<String> cmds = new ArrayList<>();
        // test -f checks that the config written by the cluster deploy exists on the nginx machine
        // before sed edits it.
        cmds.add("test -f '" + file + "'");
        // drop the old server lines of the upstream and put the current nodes after its head
        cmds.add("sed -i -e '/^\\s*server [0-9a-zA-Z.:\\[\\]-]*:[0-9]*;/d' -e 's/^upstream " + DeployResinNginx.UPSTREAM + " {$/&\\n"
                + servers + "/' '" + file + "'");
        cmds.add(bin + " -t");
        cmds.add(bin + " -s reload");
        if (!XcShellUtils.doLinuxShellBatch_Root(nginx.getIp(), cmds, "clusterDeploy")) {
            return new DeployMsg(false, "nginx" + nginx.getIp() + "集群配置更新失败");
        }
        return new DeployMsg(true, "集群变更成功");
    }
}
