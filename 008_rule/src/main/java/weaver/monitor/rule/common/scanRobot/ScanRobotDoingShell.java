/*
 * In container deployments, where dockerEnv is 1, this cron job makes sure each monitored host
 * returned by MonitorAgentService has app/autojstack.sh under its monitor directory. For each host
 * it lists the file remotely. If the file is present, it only runs the script, and only on Tomcat
 * platforms. Otherwise it transfers the script from the local cmd directory with root ownership
 * and mode 0755, and then runs it on Tomcat. With any other dockerEnv value the job only prints a
 * line.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.XcUtils;

public class ScanRobotDoingShell extends CronScheduleRuleTemplate {

    private MonitorAgentService server;
    private String cmd;

    {
        // cmd is the web app root followed by cmd and a trailing separator, which is the local
        // source directory for the script.
        this.server = new MonitorAgentService();
        this.cmd = RuntimeUtil.getWebAppRootPath() + File.separator + "cmd" + File.separator;
    }

    @Override
    public void process() {

        System.out.println("容器脚本定时执行");
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
            String fileName = "autojstack.sh";
            // Called with "1", 1 and 100; only the content of the single returned page is walked.
            PageInfo<MonitorInfo> pageMS = this.server.getPageMSForNewContainerDeploy("1", 1, 100);
            for (MonitorInfo monitorInfo: pageMS.getContent()) {
                String monitorDir = MachineInfoManager.getInstance().getMonitorDir(monitorInfo.getIp());
                // The monitor directory is converted with XcUtils.transToDomainsPath before any
                // remote path is built from it.
                monitorDir = XcUtils.transToDomainsPath(monitorDir);
                Map<String, Object> map = new CreateServerService().remoteExeShell(monitorInfo.getIp(), "ls " + monitorDir + "/app/autojstack.sh", "ls");
                Object success = map.get("success");
                // A successful remote ls means the script already exists, so no transfer is
                // needed.
                if ((Boolean) success) {
                    // 已存在 不用拷贝
                    if (PlatformConfigHelper.isTomcat()) {
                        String chmodCommond = monitorDir + "/app/autojstack.sh";
                        map = new CreateServerService().remoteExeShellForShell(monitorInfo.getIp(), chmodCommond, "autojstack");
                        boolean resultChmod = (Boolean) map.get("success");
                    }
                } else {
                    String robotSrc = new File(this.cmd, fileName).getAbsolutePath();
                    // The transfer parameters use the form src=... dest=... owner=root group=root
                    // mode=0755.
                    String param = String.format("src=%s dest=%s owner=root group=root mode=0755", robotSrc, monitorDir + "/app/" + fileName);
                    if (!PlatformConfigHelper.isTomcat()) {
                        // 非tomcat：取dest参数所在目录
                        String tmp = param.split("dest=")[1].split("\\s")[0];
                        File file =  new File(tmp);
                        monitorDir = file.getParentFile().getAbsolutePath();
                    }
                    // On Tomcat, monitorDir is still the monitor root here; on other platforms it
                    // is the app directory taken from dest.
                    new CreateServerService().remoteTransFile(monitorInfo.getIp(), "root", robotSrc, param, monitorDir);
                    if (PlatformConfigHelper.isTomcat()) {
                        // The script path alone is run as the command once the copy has been made.
                        String chmodCommond = monitorDir + "/app/autojstack.sh";
                        map = new CreateServerService().remoteExeShellForShell(monitorInfo.getIp(), chmodCommond, "autojstack");
                        boolean resultChmod = (Boolean) map.get("success");
                    }
                }
            }
        }

    }
}
