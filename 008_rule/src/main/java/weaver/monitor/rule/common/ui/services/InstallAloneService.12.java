package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class InstallAloneService extends InstallBaseService{


    /**
     * Shared by all callers. It must be set before autoAssign runs, because its model value ("1",
     * "2" or "3") selects the branch. Any other value assigns nothing.
     */
    public static CheckModelReq checkModel;

    //服务安装信息
    public static LinkedHashMap<String,String> serverInfoMessage = new LinkedHashMap<>();
    /**
     * 按部署模式为环绕服务和微服务分配服务器
     */
    public boolean autoAssign(String taskId, List<MachineInfo> machineFree,Integer serverMem, Integer aroundMem,List<ServerMachine> serverMachineList,List<String> aroundList,String e10InstallPath,String serverInfo) {
        // Clearing first keeps entries from a previous task out of this task's message.
        serverInfoMessage.clear();

        MachineInfo e10 = null;
        MachineInfo around = null;
        // Model 1 puts E10 and all around services on the first free machine. Both roles are
        // assigned whenever any DTO does not need a DB.
        if("1".equals(checkModel.getModel())){
            MachineInfo machineInfo0 = machineFree.get(0);
            List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
            for (MachineInfoDTO machineInfo : machineInfos) {
                if (!machineInfo.getNeedDB()){
                    e10 = machineInfo0;
                    around = machineInfo0;
                }
            }
            // The remote free space is divided by 1024 and reported in the message as "g". For
            // example, 19456 gives 19.00, which just meets the Windows minimum below.
            double serverMemDisk = RemoteFileUtil.getDiskSpaceByIp(e10.getIp(), e10.getMonitorDir()).longValue() / 1024.0;
            // This tests the OS of the process running this code, not the remote machine. The
            // minimum for one machine holding everything is 19 on Windows and 14 elsewhere.
            if(SystemUtils.IS_OS_WINDOWS){
                if(serverMemDisk < 19){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间19g，请扩充后再试！");
                }
            }else{
                if(serverMemDisk < 14){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间14g，请扩充后再试！");
                }
            }
            // After the loop, this holds the base directory of the last around service, which is
            // what the message builder receives. It stays null if aroundList is empty.
            String arroundPath = null;
            //环绕服务器
            for (String s : aroundList) {
                ServerMachine serverMachine = new ServerMachine();
                // This gives a 32-character hex id, a UUID with the dashes removed.
                final String id = UUID.randomUUID().toString().replace("-", "");
                serverMachine.setId(id);
                serverMachine.setServerType("around_server");
                serverMachine.setServerName(s);
                String installPath = null;
                // The master installs under e10InstallPath. Any other machine installs beside its
                // monitor directory. For example, monitorDir /data/monitor with service redis
                // gives /data/redis. monitorDir must therefore have a parent directory.
                if (around.getIsMaster()) {
                    installPath = e10InstallPath +File.separator+s;
                    arroundPath = e10InstallPath;
                } else {
                    File file = new File(around.getMonitorDir());
                    String parentPath = file.getParentFile().getAbsolutePath();
                    installPath= parentPath +File.separator+s;
                    arroundPath = parentPath;
                }
                serverMachine.setInstallPath(installPath);
                if (!isWindows()) {
                    // On non-Windows, e10-front, and nginx when it runs as a container, are moved
                    // to the E10 machine and its path. On Windows only nginx is moved. Everything
                    // else stays on the around machine.
                    if ("e10-front".equals(s) || ("nginx".equals(s) && ServiceUtil.isContainerServer("nginx"))) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                } else {
                    if ("nginx".equals(s)) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    }else{
                        serverMachine.setMachineId(around.getId());
                    }
                }
                // The port is looked up by machine id, so it must be resolved after setMachineId
                // above. Otherwise it would be looked up with whatever id the new ServerMachine
                // starts with.
                serverMachine.setServerPort(getAroundServerPort(s, serverMachine.getMachineId()));
                serverMachine.setTaskId(taskId);
                serverMachineList.add(serverMachine);
            }
            // After the loop, this holds the path of the last processed service. In models 2 and 3
            // that may be the weaver-im subfolder if 工作消息 comes last.
            String installPath = null;
            // The list is split only on the full-width comma "，", not the ASCII comma. For
            // example, "E10主服务，工作消息" yields two entries, while "E10主服务,工作消息" stays one unmatched
            // entry.
            String[] split = serverInfo.split("，");
            for (String service : split) {
                String serverName = "";
                String serverPort = "";
                // 微搜服务 gets no microservice entry here. Any other name that matches none of the
                // four below still reaches setMicroServer, with an empty server name and port.
                if(!service.equals("微搜服务")){
                    if (service.equals("E10主服务")) {
                        serverName = "E10";
                        serverPort = "23000";
                    }
                    if (service.equals("工作消息")) {
                        serverName = "weaver-im";
                        serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                    }
                    if (service.equals("票据服务")) {
                        serverName = "weaver-intunifyauth-backserver";
                        serverPort = "23100";
                    }
                    if (service.equals("二开服务")) {
                        serverName = "weaver-secondev-service";
                        serverPort = "23200";
                    }
                    if (e10.getIsMaster()) {
                        installPath = e10InstallPath ;
                    } else {
                        File file = new File(e10.getMonitorDir());
                        String parentPath = file.getParentFile().getAbsolutePath();
                        installPath= parentPath ;
                    }
                    setMicroServer(taskId,installPath,serverMachineList,serverName,serverPort,e10.getId());
                }
            }
            serverInfoMessageBuilder(aroundList, serverInfo, e10, around, arroundPath, installPath,checkModel,null);
        }
        if("2".equals(checkModel.getModel())){
            MachineInfo machineInfo0 = machineFree.get(0);
            MachineInfo machineInfo1 = machineFree.get(1);
            List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
            for (MachineInfoDTO machineInfo : machineInfos) {
                // e10 is taken as whichever of the first two free machines is master, and around
                // as the other. This only happens when machineFree.get(0) has the IP of a DTO that
                // does not need a DB. If neither is master, both stay unassigned.
                if (!machineInfo.getNeedDB()){
                    if (machineInfo0.getIp().equals(machineInfo.getIp())) {
                        if (machineInfo0.getIsMaster()) {
                            e10 = machineInfo0;
                            around = machineInfo1;
                        } else if(machineInfo1.getIsMaster()){
                            e10 = machineInfo1;
                            around = machineInfo0;
                        }
                    }
                }
            }
            double serverMemDisk = RemoteFileUtil.getDiskSpaceByIp(e10.getIp(), e10.getMonitorDir()).longValue() / 1024.0;
            double aroundMemDisk = RemoteFileUtil.getDiskSpaceByIp(around.getIp(), around.getMonitorDir()).longValue() / 1024.0;

            // With split machines, the E10 machine needs at least 12 on Windows and 8 elsewhere.
            // The around machine needs at least 7 and 6 respectively.
            if(SystemUtils.IS_OS_WINDOWS){
                if(serverMemDisk < 12){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间12g，请扩充后再试！");
                }
                if(aroundMemDisk < 7){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间7g，请扩充后再试！");
                }
            }else {

                if(serverMemDisk < 8){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间8g，请扩充后再试！");
                }
                if(aroundMemDisk < 6){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间6g，请扩充后再试！");
                }
            }
            String arroundPath = null;
            //环绕服务器
            for (String s : aroundList) {
                ServerMachine serverMachine = new ServerMachine();
                final String id = UUID.randomUUID().toString().replace("-", "");
                serverMachine.setId(id);
                serverMachine.setServerType("around_server");
                serverMachine.setServerName(s);
                String installPath = null;
                if (around.getIsMaster()) {
                    installPath = e10InstallPath +File.separator+s;
                    arroundPath = e10InstallPath;
                } else {
                    File file = new File(around.getMonitorDir());
                    String parentPath = file.getParentFile().getAbsolutePath();
                    installPath= parentPath +File.separator+s;
                    arroundPath = parentPath;
                }
                serverMachine.setInstallPath(installPath);
                if (!isWindows()) {
                    if ("e10-front".equals(s) || ("nginx".equals(s) && ServiceUtil.isContainerServer("nginx"))) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                } else {
                    if ("nginx".equals(s)) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                }
                serverMachine.setServerPort(getAroundServerPort(s, serverMachine.getMachineId()));
                serverMachine.setTaskId(taskId);
                serverMachineList.add(serverMachine);
            }
            String installPath = null;
            String[] split = serverInfo.split("，");
            for (String service : split) {
                String serverName = "";
                String serverPort = "";
                if (!service.equals("微搜服务")) {
                    if (service.equals("E10主服务")) {
                        serverName = "E10";
                        serverPort = "23000";
                    }
                    if (service.equals("工作消息")) {
                        serverName = "weaver-im";
                        serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                    }
                    if (service.equals("票据服务")) {
                        serverName = "weaver-intunifyauth-backserver";
                        serverPort = "23100";
                    }
                    if (service.equals("二开服务")) {
                        serverName = "weaver-secondev-service";
                        serverPort = "23200";
                    }
                    if (e10.getIsMaster()) {
                        installPath = e10InstallPath;
                    } else {
                        File file = new File(e10.getMonitorDir());
                        String parentPath = file.getParentFile().getAbsolutePath();
                        installPath = parentPath;
                    }
                    // In models 2 and 3, weaver-im is placed on a separate machine, under its own
                    // subfolder named after the service. The other microservices share the bare
                    // E10 base directory without a subfolder.
                    if (service.equals("工作消息")) {
                        if (around.getIsMaster()) {
                            installPath = e10InstallPath + File.separator + serverName;
                        } else {
                            File file = new File(around.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            installPath = parentPath + File.separator + serverName;
                        }
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, around.getId());
                    } else {
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, e10.getId());
                    }
                }
            }
            serverInfoMessageBuilder(aroundList, serverInfo, e10, around, arroundPath, installPath,checkModel, null);
        }

        // Models are tested with separate ifs rather than else-if. Only one can match, since the
        // model value is a single string.
        if("3".equals(checkModel.getModel())){
            MachineInfo ipEs = null;
            List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
            for (MachineInfoDTO machineInfo : machineInfos) {
                // Roles come from the DTO id: 1 picks the first master in machineFree regardless
                // of IP, 2 picks the around machine by IP, and 3 picks the elasticsearch machine
                // by IP. Appending "" lets the check work whatever type getId returns.
                if ("1".equals(machineInfo.getId() + "")) {
                    for (MachineInfo info : machineFree) {
                        if (info.getIsMaster()) {
                            e10 = info;
                            break;
                        }
                    }
                }
                if ("2".equals(machineInfo.getId() + "")) {
                    for (MachineInfo info : machineFree) {
                        if (info.getIp().equals(machineInfo.getIp())) {
                            around = info;
                            break;
                        }
                    }
                }
                if ("3".equals(machineInfo.getId() + "")) {
                    for (MachineInfo info : machineFree) {
                        if (info.getIp().equals(machineInfo.getIp())){
                            ipEs = info;
                            break;
                        }
                    }
                }
            }

            double serverMemDisk = RemoteFileUtil.getDiskSpaceByIp(e10.getIp(), e10.getMonitorDir()).longValue() / 1024.0;
            double aroundMemDisk = RemoteFileUtil.getDiskSpaceByIp(around.getIp(), around.getMonitorDir()).longValue() / 1024.0;

            if(SystemUtils.IS_OS_WINDOWS){
                if(serverMemDisk < 12){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间12g，请扩充后再试！");
                }
                if(aroundMemDisk < 7){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间7g，请扩充后再试！");
                }
            }else {

                if(serverMemDisk < 8){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间8g，请扩充后再试！");
                }
                if(aroundMemDisk < 6){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间6g，请扩充后再试！");
                }
            }
            String arroundPath = null;
            //环绕服务器
            for (String s : aroundList) {
                ServerMachine serverMachine = new ServerMachine();
                final String id = UUID.randomUUID().toString().replace("-", "");
                serverMachine.setId(id);
                serverMachine.setServerType("around_server");
                serverMachine.setServerName(s);
                String installPath = null;
                if (around.getIsMaster()) {
                    installPath = e10InstallPath +File.separator+s;
                    arroundPath = e10InstallPath;
                } else {
                    File file = new File(around.getMonitorDir());
                    String parentPath = file.getParentFile().getAbsolutePath();
                    installPath= parentPath +File.separator+s;
                    arroundPath = parentPath;
                }
                serverMachine.setInstallPath(installPath);
                if (!isWindows()) {
                    if ("e10-front".equals(s) || ("nginx".equals(s) && ServiceUtil.isContainerServer("nginx"))){
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else if ("elasticsearch".equals(s)) {
                        serverMachine.setMachineId(ipEs.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                } else {
                    if ("nginx".equals(s)) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        if ("elasticsearch".equals(s)) {
                            serverMachine.setMachineId(ipEs.getId());
                        } else {
                            serverMachine.setMachineId(around.getId());
                        }
                    }
                }
                serverMachine.setServerPort(getAroundServerPort(s, serverMachine.getMachineId()));
                serverMachine.setTaskId(taskId);
                serverMachineList.add(serverMachine);
            }
            String installPath = null;
            String[] split = serverInfo.split("，");
            for (String service : split) {
                String serverName = "";
                String serverPort = "";
                if (!service.equals("微搜服务")) {
                    if (service.equals("E10主服务")) {
                        serverName = "E10";
                        serverPort = "23000";
                    }
                    if (service.equals("工作消息")) {
                        serverName = "weaver-im";
                        serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                    }
                    if (service.equals("票据服务")) {
                        serverName = "weaver-intunifyauth-backserver";
                        serverPort = "23100";
                    }
                    if (service.equals("二开服务")) {
                        serverName = "weaver-secondev-service";
                        serverPort = "23200";
                    }
                    if (e10.getIsMaster()) {
                        installPath = e10InstallPath;
                    } else {
                        File file = new File(e10.getMonitorDir());
                        String parentPath = file.getParentFile().getAbsolutePath();
                        installPath = parentPath;
                    }
                    if (service.equals("工作消息")) {
                        if (around.getIsMaster()) {
                            installPath = e10InstallPath + File.separator + serverName;
                        } else {
                            File file = new File(around.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            installPath = parentPath + File.separator + serverName;
                        }
                        // In model 3, weaver-im is registered on the ipEs machine. Its install
                        // path is still built from the around machine's directory.
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, ipEs.getId());
                    } else {
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, e10.getId());
                    }
                }
            }
            // Only model 3 passes the elasticsearch machine. Models 1 and 2 pass null.
            serverInfoMessageBuilder(aroundList, serverInfo, e10, around, arroundPath, installPath,checkModel, ipEs);
        }
        // This always returns true. Too little disk space is reported only by the BaseException
        // with code 17010.
        return true;
    }

}
