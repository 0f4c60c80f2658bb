/*
 * On a scheduled run in a docker environment (dockerEnv is "1"), finds the robot update package by
 * its file name prefix and asks for an agent update on each monitor whose version check returns
 * FALSE. The package name is cached in BaseConfig, so the directory is scanned only while no name
 * has been stored.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ScanDockerUpdateRobot extends CronScheduleRuleTemplate {
    private MonitorAgentService server=new MonitorAgentService();
    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    private ScanUpdateMonitor scanUpdateMonitor=new ScanUpdateMonitor();
    private String prefix="e-monitor-robot-update";
    /**
     * Absolute path of the package directory under the web app root, ending with a separator.
     */
    private String dockerPackage= RuntimeUtil.getWebAppRootPath()+File.separator+"dockerPackage"+File.separator;

    @Override
    public void process(){
        System.out.println("容器自动更新代理");
        String dockerEnv= SystemSetting.getProperty("dockerEnv");
        if(!StringUtils.isEmpty(dockerEnv)&&"1".equals(dockerEnv)) {
            // The name may already be cached from an earlier run; if so, the directory is not
            // scanned again.
            String robotFileName = BaseConfig.getRobotFileName();
            if (StringUtils.isEmpty(robotFileName)) {
                File directory = new File(dockerPackage);
                if (!directory.exists()) {
                    return;
                }
                File[] files = directory.listFiles();
                assert files != null;
                for (File file:files){
                    String fileName=file.getName();
                    // Each file whose name starts with the prefix overwrites the cached name, so
                    // when several files match, the last one returned by listFiles wins, and that
                    // order is not fixed.
                    if (fileName.startsWith(prefix)){
                        BaseConfig.setRobotFileName(fileName);
                    }
                }
                // If no file matches, the run ends before any monitor is contacted.
                if (StringUtils.isEmpty(BaseConfig.getRobotFileName())) {
                    return;
                }
            }
            // Only the content of this one returned page is walked.
            PageInfo<MonitorInfo> pageMS=server.getPageMSForNewContainerDeploy(null,1,100);
            for(MonitorInfo monitorInfo:pageMS.getContent()){
                // A version that cannot be read (null) is left for the next run.
                if(Boolean.FALSE.equals(scanUpdateMonitor.checkMonitorVersion(monitorInfo.getIp()))){
                    Map<String, Object> requestBody = new HashMap<>();
                    requestBody.put("targetPage","scan");
                    requestBody.put("ip",monitorInfo.getIp());
                    // The package file name found above is sent with the request.
                    requestBody.put("fileName",BaseConfig.getRobotFileName());
                    // The update request names the scan page and the target IP.
                    server.updateAgent(requestBody,"1/1:");
                }
            }
        }
    }

}
