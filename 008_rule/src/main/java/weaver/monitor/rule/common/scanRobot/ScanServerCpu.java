/*
 * Samples the CPU percentage of each server process and stores one ServerCpuData row per sample.
 * In the new container deployment, the top command runs inside the pod named by the machine name.
 * Otherwise it runs in a local shell, and only for master-node records. Records without a pid are
 * skipped in both modes.
 */
package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.collection.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.k8s.K8s;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerCpuDateMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ScanServerCpu extends CronScheduledExecutableTemplate {

    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private static ServerCpuDateMapper serverCpuDateMapper = SpringContextUtil.getBean(ServerCpuDateMapper.class);


    @Override
    public void process() {
        List<ServerInfo> serverInfoList = serverInfoMapper.queryAll();
        for (ServerInfo serverInfo : serverInfoList) {
            // The deployment mode is checked again for each record, and it chooses between running
            // in the pod and running in the local shell.
            if (ContainerUtil.isNewContainerDeploy()){
                if (serverInfo.getPid() == null){
                    continue;
                }
                List<String> cmdParam = new ArrayList<String>();
                cmdParam.add("ps");
                cmdParam.add("-p");
                cmdParam.add(serverInfo.getPid() + "");
                cmdParam.add("-o");
                cmdParam.add("%cpu");
                String result = "";
                if (ContainerUtil.isNewContainerDeploy()){
                    // top runs for a single batch iteration. awk prints the ninth column of the
                    // line whose first column equals the pid, which is the CPU column in top's
                    // default layout. 10000L is passed as the last timing argument.
                    result = K8s.K8S_COMMON_TOOLS.doCommandInPod(" top -b -n 1 -p "+serverInfo.getPid()+" | grep " + serverInfo.getPid() +" | awk '$1==" + serverInfo.getPid() + " {print $9}' ", serverInfo.getMachineInfo().getMachineName(), 10000L);
                    // Newlines are stripped before storing. Empty output is still inserted, as an
                    // empty string.
                    String replace = result.replace("\n", "");
                    serverCpuDateMapper.insert(ServerCpuData.builder().
                            serverId(serverInfo.getId())
                            .cpuPercent(replace).build());
                }
            } else {
                // Only records with isMasterNode equal to 1 are sampled outside the container
                // mode.
                if (serverInfo.getIsMasterNode() == 1){
                    if (serverInfo.getPid() == null){
                        continue;
                    }
                    // Any failure here is swallowed, so the remaining servers are still sampled.
                    try {
                        String result = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", " top -b -n 1 -p " + serverInfo.getPid() + " | grep " + serverInfo.getPid() + " | awk '$1==" + serverInfo.getPid() + " {print $9}' "), new File(RuntimeUtil.getWebAppRootPath()), "\n", 10000L, "kubectl scale");
                        String replace = result.replace("\n", "");
                        serverCpuDateMapper.insert(ServerCpuData.builder().serverId(serverInfo.getId()).cpuPercent(replace).build());
                    }catch (Exception e){

                    }
                }
            }
        }
    }
}
