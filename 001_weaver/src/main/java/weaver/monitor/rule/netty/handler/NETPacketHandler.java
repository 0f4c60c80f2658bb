/*
 * Stores a robot's network packet: the body is serialized to JSON and parsed as an array of
 * EntityNetInfo, and each interface becomes one NET_INFO row with its received and sent kB under
 * the packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityNetInfo;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's network sample: one NET_INFO row an interface for the robot's ip.
 */
public class NETPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        // An empty array writes nothing; each element's own time goes through infoTime.
        for (EntityNetInfo entityNetInfo : JSON.parseArray(JSON.toJSONString(message.getBody()), EntityNetInfo.class)) {
            HostMetricsDbService.insertNet(HostMetricsDbService.infoTime(entityNetInfo.getTime()), entityNetInfo.getIfFace(), entityNetInfo.getRxkB(), entityNetInfo.getTxkB(), message.getIp());
        }
        return null;
    }
}
