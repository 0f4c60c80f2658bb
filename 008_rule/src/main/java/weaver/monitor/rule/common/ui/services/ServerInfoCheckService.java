/*
 * Applies a verdict to one server check record. It loads the record, attaches its server machine
 * and pending server entry, and on approval applies a change chosen by check type. Finally it
 * stores the processing status and modify time. The class is a lazy singleton, and its three
 * mappers are looked up from the Spring context once, when the instance is created.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.Date;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.check.ServerInfoCheckInfo;
import weaver.monitor.rule.common.mapper.ServerInfoCheckInfoMapper;
import weaver.monitor.rule.common.mapper.ServerInfoPendingMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器核查信息处理
 */
public class ServerInfoCheckService {

    private ServerInfoCheckService() {}

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation makes that single creation thread-safe.
     */
    private static class ServerInfoCheckServiceHolder {
        private static final ServerInfoCheckService HOLDER = new ServerInfoCheckService();
    }

    public static ServerInfoCheckService getInstance() {
        return ServerInfoCheckServiceHolder.HOLDER;
    }

    private ServerInfoPendingMapper serverInfoPendingMapper = SpringContextUtil.getBean(ServerInfoPendingMapper.class);
    private ServerInfoCheckInfoMapper serverInfoCheckInfoMapper = SpringContextUtil.getBean(ServerInfoCheckInfoMapper.class);
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);

    /**
     *  处理核查信息（1：通过 2：拒绝）
     * @param id  核查信息id
     * @param processingStatus  处理状态
     * @return 始终为 true
     */
    public boolean processing(String id,int processingStatus) {
        ServerInfoCheckInfo serverInfoCheckInfo = serverInfoCheckInfoMapper.selectById(id);

        serverInfoCheckInfo.setServerMachine(serverMachineMapper.selectById(serverInfoCheckInfo.getInstallServerMachineId()));

        // Only the first pending entry returned for that ID is used.
        serverInfoCheckInfo.setServerInfoPending(serverInfoPendingMapper.getServerInfoPendingsByID(serverInfoCheckInfo.getServerInfoPendingId()).get(0));
        // A status other than 1 or 2 changes no data and no status; only the modify time below is
        // updated.
        if(processingStatus == 1) {
            // 核查通过 需修改相应表的数据
            if(serverInfoCheckInfo.getCheckType()==1) {
                //新增服务器：根据待核查信息反向入库
                ServerInfoManager.getInstance(ActionType.OTHER).reverseTriggerStorage(serverInfoCheckInfo.getServerInfoPending());
            }else if(serverInfoCheckInfo.getCheckType()==2){
                //调整服务器：
                //根据安装微服务对应的服务器ID，更改服务器机器表中相应服务器，删除状态改未删除，启用状态改为启用
                serverMachineMapper.update(null, new LambdaUpdateWrapper<ServerMachine>()
                        .set(ServerMachine::getDeleted,0)
                        .set(ServerMachine::getEnable,1)
                        .set(ServerMachine::getStatus,4)
                        .eq(ServerMachine::getId,serverInfoCheckInfo.getInstallServerMachineId())
                );
            }else if(serverInfoCheckInfo.getCheckType()==3){
                //新增微服务
                //根据机器ID和安装路径，更新服务器机器表中相应记录的微服务名称、安装路径和端口
                serverMachineMapper.update(null, new LambdaUpdateWrapper<ServerMachine>()
                        .set(ServerMachine::getServerName,serverInfoCheckInfo.getServerInfoPending().getServerName())
                        .set(ServerMachine::getInstallPath,serverInfoCheckInfo.getServerInfoPending().getServerDir())
                        .set(ServerMachine::getServerPort,serverInfoCheckInfo.getServerInfoPending().getServerport())
                        .eq(ServerMachine::getEnable,1)
                        .eq(ServerMachine::getDeleted,0)
                        .eq(ServerMachine::getStatus,4)
                        .eq(ServerMachine::getMachineId,serverInfoCheckInfo.getServerInfoPending().getMachineInfo().getId())
                        .eq(ServerMachine::getInstallPath,serverInfoCheckInfo.getServerInfoPending().getServerDir())
                );
            }
            // The record is marked approved after the type-specific update, so a check type
            // outside 1 to 3 is still marked approved without any data change.
            serverInfoCheckInfo.setProcessingStatus(1);
        }else if(processingStatus == 2){
            // 核查拒绝，更新 ServerInfoCheckInfo
            serverInfoCheckInfo.setProcessingStatus(2);

        }
        serverInfoCheckInfo.setModifyTime(new Date());
        // The record is written back whether the verdict was approval, rejection or neither.
        serverInfoCheckInfoMapper.updateById(serverInfoCheckInfo);
        // Failures surface as exceptions rather than a false result.
        return true;
    }
}
