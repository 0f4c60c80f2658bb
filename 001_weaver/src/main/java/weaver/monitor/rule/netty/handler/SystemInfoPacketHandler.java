package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.system.SystemInfo;
import weaver.monitor.rule.common.system.SystemInfoService;

/**
 * A robot's operating system, CPU count and memory: the system_info row of the machine of the
 * robot's ip (none while the platform knows no machine there).
 */
public class SystemInfoPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(message.getIp());
        if (machineId == null) {
            logger.warn("SystemInfoPacketHandler: no machine of ip {}", message.getIp());
            return null;
        }
        SystemInfo systemInfo = JSON.parseObject(JSON.toJSONString(message.getBody()), SystemInfo.class);
        systemInfo.setId(machineId);
        new SystemInfoService().updateSystemInfo(systemInfo);
        return null;
    }
}
