/*
 * Stores a robot's connected port count: the body is serialized to JSON and parsed into one
 * EntityUsePorts, whose count becomes a PORT_INFO row under the packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityUsePorts;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's count of connected ports: one PORT_INFO row for the robot's ip.
 */
public class PortsPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        EntityUsePorts entityUsePorts = JSON.parseObject(JSON.toJSONString(message.getBody()), EntityUsePorts.class);
        // The sample's own time goes through infoTime.
        HostMetricsDbService.insertPorts(HostMetricsDbService.infoTime(entityUsePorts.getTime()), entityUsePorts.getUsePorts(), message.getIp());
        return null;
    }
}
