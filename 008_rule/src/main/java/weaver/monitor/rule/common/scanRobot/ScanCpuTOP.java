/*
 * Records the processes using the most CPU as MachineCpuTopData rows, but only when the deployment
 * is not the new container kind. For the master it runs ps locally and inserts the top three
 * processes, each tagged with the master's IP. For each agent on the first page of up to 100 nodes
 * it posts a DO_LINUXCPUTOP request, parses the JSON list in the reply's data field and inserts
 * one row per entry with that agent's IP.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineCpuTopData;
import weaver.monitor.rule.common.mapper.MachineCpuTopDateMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

// 代理cpu占用巡检
public class ScanCpuTOP extends CronScheduleRuleTemplate {

    private String masterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster"+File.separator;
    private  ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private static MachineCpuTopDateMapper machineCpuTopDateMapper = SpringContextUtil.getBean(MachineCpuTopDateMapper.class);

    private MonitorAgentService server = new MonitorAgentService();

    public void process() {
        // Only the first page of 100 nodes is fetched for the agent loop below.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);

        serverInfoMapper.queryAll();
        List<MonitorInfo> monitorInfos = pageMS.getContent();
        MonitorInfo masterInfo = server.getMasterInfo();
        if(!ContainerUtil.isNewContainerDeploy()){
            //master
            String cputop = XcShellUtils.doLinuxShellLocal("ps aux --sort=-%cpu | awk '{print $2 \" \" $3 \" \" $11}' | head -n 4\n","cputop");
            // Index 0 is the header line, so indexes 1 to 3 are the three busiest processes.
            String[] split = cputop.split("\\n");

            // Each line splits on single spaces into pid, CPU percent and command path. Example:
            // "1234 85.3 /usr/bin/java" gives pid 1234, cpuPercent 85.3, path /usr/bin/java.
            String[] split1 = split[1].split(" ");
            String[] split2 = split[2].split(" ");
            String[] split3 = split[3].split(" ");
            machineCpuTopDateMapper.insert(MachineCpuTopData.builder().pid(split1[0]).ip(masterInfo.getIp()).cpuPercent(split1[1]).path(split1[2]).build());
            machineCpuTopDateMapper.insert(MachineCpuTopData.builder().pid(split2[0]).ip(masterInfo.getIp()).cpuPercent(split2[1]).path(split2[2]).build());
            machineCpuTopDateMapper.insert(MachineCpuTopData.builder().pid(split3[0]).ip(masterInfo.getIp()).cpuPercent(split3[1]).path(split3[2]).build());
            //agent
            for (MonitorInfo monitorInfo : monitorInfos) {
                Map<String, Object> req = new HashMap<String, Object>();
                String respon = HttpClient.doPostSecurityByIp("DO_LINUXCPUTOP", monitorInfo.getIp(), req, 0x5b8d80, 60000);

                Map<String, Object> resmap = null;
                try {
                    // A parse failure is logged and leaves resmap null, so data is null and the
                    // agent is skipped.
                    resmap = JsonUtil.toObjectMap(respon);
                } catch (Exception e) {
                    logger.error(">>>>解析代理自定义日志下载返回信息异常：" + e.getMessage());
                }
                String data = resmap == null ? null : (String)resmap.get("data");
                if (!StringUtils.isEmpty(data)) {
                    // Parsed as an untyped list; each element is turned back into a string and
                    // parsed again into a MachineCpuTopData.
                    List<MachineCpuTopData> list = (List<MachineCpuTopData>) JSONObject.parseObject(data, List.class);
                    for (int i = 0; i < list.size(); i++) {
                        Object o = list.get(i);
                        MachineCpuTopData machineCpuTopData = JSONObject.parseObject(o.toString(), MachineCpuTopData.class);
                        // The IP always comes from the node list, replacing any IP in the agent's
                        // data.
                        machineCpuTopData.setIp(monitorInfo.getIp());
                        machineCpuTopDateMapper.insert(machineCpuTopData);
                    }
                }
            }
        }
    }
}
