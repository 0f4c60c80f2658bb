package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;

public class InstallAloneService extends InstallBaseService{
    public static CheckModelReq checkModel;
    
    /**
     * 构建serverMachine数据
     */
    public void updateServerMachineFor(String taskId){
        writeLog("开始生成serverMachine数据");
        /**
         * 将所有机器的空闲内存提前算出
         */
        List<String> aroundList = new ArrayList<>();
        aroundList.add("nginx");
        aroundList.add("rabbitmq");
        aroundList.add("redis");
        aroundList.add("mongodb");
        String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
        // Elasticsearch joins the peripheral services only when serverInfo names one of these two
        // services.
        if (serverInfo.contains("工作消息") || serverInfo.contains("微搜服务")) {
            aroundList.add("elasticsearch");
        }
        //安装路径
        String e10InstallPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
        LogUtil.writeLog("install", "", "machineInfos:" + JSONObject.toJSONString(machineInfos));
        // Only IPs of machines with needDB false are kept. If none qualify, no filter is applied
        // and every known machine is used.
        List<String> ipList = machineInfos.stream().filter(x -> !x.getNeedDB()).map(MachineInfoDTO::getIp).collect(Collectors.toList());
        LogUtil.writeLog("install", "", "ipList:" + JSONObject.toJSONString(ipList));
        if (!CollectionUtils.isEmpty(ipList)) {
            allMachinInfo = allMachinInfo.stream()
                    .filter(x -> ipList.contains(x.getIp()) || "运维平台主节点".equals(x.getMachineName()))
                    .collect(Collectors.toList());
        }
        List<MachineInfo> machineFree = new ArrayList<>();
        for(MachineInfo serverIn:allMachinInfo){
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverIn.getId());
            // The master's free memory is read locally. Every other machine is asked over HTTP
            // with an empty request body.
            if(masterMonitor){
                //主机
                Long freemem = getFreeMem();
                serverIn.setFreemem(freemem);
                serverIn.setIsMaster(true);
                machineFree.add(serverIn);
            }else{
                //远程调用
                Map<String, Object> req = new HashMap<>();
                String response = HttpClient.doPostSecurityByIp("GETFREEMEM", serverIn.getIp(), req, 6000000, 60000);
                JSONObject jsonObject = JSON.parseObject(response);
                Long freemem = jsonObject.getLong("data");
                serverIn.setFreemem(freemem);
                serverIn.setIsMaster(false);
                machineFree.add(serverIn);
            }
        }

        List<ServerMachine> serverMachineList=new ArrayList<>();
        // Integer division truncates, so a sum of 5000 gives 4.
        Integer aroundMem = (getMemForFixed("redis")+getMemForFixed("rabbitmq")+getMemForFixed("mongodb")+getMemForFixed("elasticsearch"))/1024;
        writeLog("aroundMem"+aroundMem);
        Integer serverMem= (getMemForFixed("E10主服务")+getMemForFixed("二开服务")+getMemForFixed("e10数据库"))/1024;
        writeLog("serverMem"+serverMem);

        autoAssign(taskId, machineFree,serverMem,aroundMem,serverMachineList,aroundList,e10InstallPath,serverInfo);

        // Old rows for this task are deleted only after autoAssign returns. If assignment throws,
        // the previous data stays.
        ServerMachineManager.getInstance().deleteByTid(taskId);
        MicroServerManager.getInstance().saveServerAndMachineBatch(serverMachineList);
        writeLog("serverMachine数据保存完成");
    }

}
