/*
 * Stores a robot's load average packet: the body is serialized to JSON and parsed into one
 * EntityLoadAvg, whose 1, 5 and 15 minute loads, active and total counts and last pid become a
 * LOADAVG_INFO row under the packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityLoadAvg;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's /proc/loadavg: one LOADAVG_INFO row for the robot's ip.
 */
public class LoadavgPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        EntityLoadAvg entityLoadAvg = JSON.parseObject(JSON.toJSONString(message.getBody()), EntityLoadAvg.class);
        // The time comes from currentTime, not a time field as in the other handlers, and goes
        // through infoTime.
        HostMetricsDbService.insertLoadavg(HostMetricsDbService.infoTime(entityLoadAvg.getCurrentTime()), entityLoadAvg.getLoadAvg1(), entityLoadAvg.getLoadAvg5(), entityLoadAvg.getLoadAvg15(),
                entityLoadAvg.getActive(), entityLoadAvg.getTotal(), entityLoadAvg.getLastPid(), message.getIp());
        return null;
    }
}
