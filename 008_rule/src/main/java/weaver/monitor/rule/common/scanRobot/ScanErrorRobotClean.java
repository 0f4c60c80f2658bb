/*
 * On a scheduled run in a docker environment, writes this host's current address into the
 * master-node machine record and the agent manager, then runs the agent status check on the
 * monitor list. The address change is written first, so the status check runs against the updated
 * IP.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ScanErrorRobotClean extends CronScheduleRuleTemplate {
    private MonitorAgentService server=new MonitorAgentService();
    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);

    @Override
    public void process(){
        System.out.println("容器环境定时清理");
        String dockerEnv= SystemSetting.getProperty("dockerEnv");
        if(!StringUtils.isEmpty(dockerEnv)&&"1".equals(dockerEnv)) {
            InetAddress localhost = null;
            try {
                // If the local host name cannot be resolved, the run ends before any record is
                // changed.
                localhost = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return;
            }
            assert localhost != null;
            // The address comes from resolving the local host name, so in a container it is the
            // address that name resolves to at this moment.
            String serverIP = localhost.getHostAddress();
            System.out.println(serverIP);
            MachineInfo machineInfo=new MachineInfo();
            machineInfo.setIp(serverIP);
            QueryWrapper<MachineInfo> query=new QueryWrapper();
            // Every machine row whose machine_name equals the fixed master-node label gets its ip
            // set; MachineInfo fields that were left unset are meant to stay as they are.
            query.eq("machine_name","运维平台主节点");
            machineInfoMapper.update(machineInfo,query);
            MonitorAgentManager.getInstance().updateClientIp(serverIP);
            // Unlike the update robot, which passes null, this call passes the filter "0", and
            // only the returned page is checked.
            PageInfo<MonitorInfo> pageMS=server.getPageMSForNewContainerDeploy("0",1,100);
            server.checkAgentStatusForMonitor(pageMS.getContent(),"");
        }
    }

}
