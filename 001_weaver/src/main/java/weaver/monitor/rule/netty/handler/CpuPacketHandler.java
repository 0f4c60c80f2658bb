package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's CPU sample: one CPU_INFO row for the robot's ip.
 */
public class CpuPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        EntityCpu entityCpu = JSON.parseObject(JSON.toJSONString(message.getBody()), EntityCpu.class);
        // Stays 0 when the robot recorded no top process.
        int mxPid = 0;
        try {
            mxPid = Integer.parseInt(entityCpu.getMaxUsePid());
        } catch (Exception e) {
        }
        HostMetricsDbService.insertCpu(HostMetricsDbService.infoTime(entityCpu.getTime()), entityCpu.getCpuUsage(), mxPid, entityCpu.getMaxUseName(), message.getIp());
        return null;
    }
}
