/*
 * Makes the shared directory reachable on every app node. The disk machine first exports it over
 * NFS, then each other host mounts it and records it in /etc/fstab, all as root shell batches. A
 * failed export stops before any mount, and failed mounts are collected and reported together by
 * IP.
 */
package weaver.monitor.rule.common.ui.deploy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.rule.common.ui.deploy.vo.DeployHostVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployMsg;
import weaver.monitor.rule.common.ui.deploy.vo.DeployShareDiskVo;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 集群部署：共享磁盘机器把共享目录以nfs导出，各应用节点把它挂载到同一路径（并写入/etc/fstab）。
 */
public class DeployShareDisk {

    static final String LOG_MARK = "clusterDeploy";

    private final List<DeployHostVo> hosts;
    private final DeployShareDiskVo disk;

    public DeployShareDisk(List<DeployHostVo> hosts, DeployShareDiskVo disk) {
        this.hosts = hosts;
        this.disk = disk;
    }

    public DeployMsg deploy() {
        String path = disk.getPath();
        List<String> exportCmds = Arrays.asList(
                "mkdir -p '" + path + "'",
                "grep -q '^" + path + " ' /etc/exports || echo '" + path + " *(rw,sync,no_root_squash)' >> /etc/exports",
                "exportfs -r");
        if (!XcShellUtils.doLinuxShellBatch_Root(disk.getIp(), exportCmds, LOG_MARK)) {
            return new DeployMsg(false, "共享磁盘" + disk.getIp() + "导出目录" + path + "失败");
        }
        List<String> failed = new ArrayList<>();
        for (DeployHostVo host : hosts) {
            if (!mount(host)) {
                failed.add(host.getIp());
            }
        }
        if (!failed.isEmpty()) {
            return new DeployMsg(false, "挂载共享磁盘失败：" + String.join(",", failed));
        }
        return new DeployMsg(true, "共享磁盘挂载成功");
    }

    /** the host mounts the shared directory at the same path; the disk machine itself needs none */
    boolean mount(DeployHostVo host) {
        if (host.getIp().equals(disk.getIp())) {
            return true;
        }
        String path = host.getPath();
        // The host mounts at its own path, which may differ from the disk path; mountpoint -q
        // skips an existing mount, and the fstab line is added once per remote.
        String remote = disk.getIp() + ":" + disk.getPath();
        List<String> cmds = Arrays.asList(
                "mkdir -p '" + path + "'",
                "mountpoint -q '" + path + "' || mount -t nfs '" + remote + "' '" + path + "'",
                "grep -q '^" + remote + " ' /etc/fstab || echo '" + remote + " " + path + " nfs defaults 0 0' >> /etc/fstab");
        return XcShellUtils.doLinuxShellBatch_Root(host.getIp(), cmds, LOG_MARK);
    }
}
