package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.system.event.SystemLogEvent;
import weaver.monitor.rule.common.mapper.SystemLogEventMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * A log line of a robot's host that matched a system event option: a system_log_event row of the
 * machine of the robot's ip (none while the platform knows no machine there).
 */
public class SystemEventPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(message.getIp());
        if (machineId == null) {
            logger.warn("SystemEventPacketHandler: no machine of ip {}", message.getIp());
            return null;
        }
        JSONObject event = JSON.parseObject(JSON.toJSONString(message.getBody()));
        SpringContextUtil.getBean(SystemLogEventMapper.class).insert(
                SystemLogEvent.builder()
                        .optionId(event.getString("optionId"))
                        .machineId(machineId)
                        .logDetail(event.getString("logDetail"))
                        .build()
        );
        return null;
    }
}
