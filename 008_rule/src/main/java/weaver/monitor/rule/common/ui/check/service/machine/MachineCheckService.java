/*
 * Checks every known machine in parallel, one pool thread per machine. Each task adds that
 * machine's own results to the shared list in a fixed order: a system info snapshot, the output of
 * a set of shell commands, and the output of an inspector jar. The inspector jar is copied from
 * this host's check directory and then run on the target. The caller waits up to ten minutes, then
 * shuts the pool down and interrupts any task still running. Results already added stay in the
 * list.
 */
package weaver.monitor.rule.common.ui.check.service.machine;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.pojo.MachineCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;
import weaver.monitor.rule.common.util.XcUtils;

public class MachineCheckService extends BaseCheckService {

    /**
     * Searches InstallConstant.CHECK_PATH on this host for entries whose name contains
     * "inspector-shell". It returns null if the directory is missing or nothing matches. listFiles
     * has no defined order, so with several matches any one may be chosen.
     */
    public String getToolPath(){
        File file = new File(InstallConstant.CHECK_PATH);
        if(!file.exists()){
            return null;
        }
        File[] files = file.listFiles(f -> f.getName().contains("inspector-shell"));
        if(files == null || !(files.length >= 1)){
            return null;
        }
        return files[0].getAbsolutePath();
    }

    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        int size = allMachinInfo.size();
        // An empty machine list gives size 0, and newFixedThreadPool(0) throws
        // IllegalArgumentException before any check runs.
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        // One count per submitted task. Each task counts down in finally, so a failing machine
        // still releases the wait.
        CountDownLatch latch = new CountDownLatch(size);
        for(MachineInfo machineInfo:allMachinInfo){
            executorService.submit(() -> {
                try {
                    String ip = machineInfo.getIp();
                    // An exception in any step skips that machine's later steps and is logged.
                    // Results the earlier steps added remain.
                    apiCheck(ip,envCheckInfoList);
                    cmdCheck(ip,envCheckInfoList);
                    toolCheck(ip,envCheckInfoList);
                } catch (Exception e) {
                    writeLog(XcUtils.getExceptionString(e));
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // After ten minutes the await simply returns false with no exception. The catch only
            // handles the waiting thread being interrupted.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            writeLog("检查超时：" + XcUtils.getExceptionString(e));
        } finally {
            executorService.shutdownNow();
        }
    }

    /**
     * The snapshot's toString becomes the reason only when it is non-null and its free disk field
     * is non-empty. Otherwise a call-failure message is stored.
     */
    private void apiCheck(String ip, List<EnvCheckInfo> envCheckInfoList) {
        MachineCheckInfo machineCheckInfo = machineCheck(ip);
        envCheckInfoList.add(EnvCheckInfo
                .builder()
                .ip(ip)
                .reason(machineCheckInfo != null && !StringUtils.isEmpty(machineCheckInfo.getFreeDisk()) ? machineCheckInfo.toString() : "接口调用失败")
                .fix("")
                .result(CheckResultEnum.INFO.getResult())
                .type("服务器信息")
                .build());
    }

    private MachineCheckInfo machineCheck(String ip) {
        if(MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)){
            return new EnvCheckService().check();
        }else{
            try {
                // Uses timeouts of 600000 ms and 5000 ms and maps the response's "data" field onto
                // MachineCheckInfo. Any exception prints the stack trace and returns null.
                String env_check = HttpClient.doPostSecurityByIp("ENV_CHECK",  "e-monitor-robot-server", ip, new HashMap(), 10 * 60 * 1000, 5000);
                String data = JSON.parseObject(env_check).getString("data");
                MachineCheckInfo machineCheckInfo = JSONUtil.toBean(data, MachineCheckInfo.class);
                return machineCheckInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The jar path is resolved on this host, and the package path comes from the target machine's
     * monitor directory. If either is missing, only a log line is written and no result is added.
     */
    private void toolCheck(String ip,List<EnvCheckInfo> envCheckInfoList) {
        String packagePath = getpackagePath(ip);
        String toolPath = getToolPath();
        if(StringUtils.isAnyEmpty(toolPath,packagePath)){
            writeLog("未找到巡检jar工具");
            return;
        }
        sendFile(ip,toolPath,packagePath);
        // Runs the jar by its bare file name from inside the package directory, using the java
        // binary under PlatformConfigHelper.jdkPath.
        String script = "cd " + packagePath + ";" + PlatformConfigHelper.jdkPath + "/bin/java -jar " + new File(toolPath).getName();
        String re = doLinuxShell(ip, script);
        envCheckInfoList.add(EnvCheckInfo
                .builder()
                .ip(ip)
                .reason(script + "执行结果" +re)
                .fix("")
                .result(CheckResultEnum.INFO.getResult())
                .type("tool")
                .build());
    }

    private void cmdCheck(String ip,List<EnvCheckInfo> envCheckInfoList) {
        String packagePath = getpackagePath(ip);
        String cpus = "top -bn1 | grep \"Cpu(s)\"";
        String free = "free -g";
        String date = "date";
        String df = "df -h";
        // Writes 64000 blocks of 16 KiB (1,048,576,000 bytes) with oflag=dsync into test.dd in the
        // package directory, which measures synchronous write throughput.
        String dd = "cd " + packagePath + ";dd bs=16k count=64000 if=/dev/zero of=test.dd oflag=dsync";
        String netstat = "netstat -tulpn | wc -l";
        String ip_a = "ip a";
        String firewald = "systemctl status firewalld.service";
        String hosts = "cat /etc/hosts";
        // Results follow this list's order, so date runs before free even though free is declared
        // first.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(cpus);
        arrayList.add(date);
        arrayList.add(free);
        arrayList.add(df);
        arrayList.add(dd);
        arrayList.add(netstat);
        arrayList.add(ip_a);
        arrayList.add(firewald);
        arrayList.add(hosts);
        // Each command goes to doLinuxShell on its own, so the cd at the start of the dd command
        // affects only that command. A failed remote call gives an empty output text.
        for(String cmd:arrayList){
            String re = doLinuxShell(ip, cmd);
            envCheckInfoList.add(EnvCheckInfo
                    .builder()
                    .ip(ip)
                    .reason("命令（" + cmd + "）执行结果：\r\n" + re)
                    .fix("")
                    .result(CheckResultEnum.INFO.getResult())
                    .type("执行命令")
                    .build());
        }
    }
}
