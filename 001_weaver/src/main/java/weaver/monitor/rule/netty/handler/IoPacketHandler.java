/*
 * Stores a robot's disk I/O packet: the body is serialized to JSON and parsed as an array of
 * EntityIOInfo, and each device becomes one IO_INFO row with its read and write values under the
 * packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityIOInfo;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's disk I/O sample: one IO_INFO row a device for the robot's ip.
 */
public class IoPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        // An empty array writes nothing; each element's own time goes through infoTime.
        for (EntityIOInfo entityIOInfo : JSON.parseArray(JSON.toJSONString(message.getBody()), EntityIOInfo.class)) {
            HostMetricsDbService.insertIo(HostMetricsDbService.infoTime(entityIOInfo.getTime()), entityIOInfo.getDevice(), entityIOInfo.getRead(), entityIOInfo.getWrite(), message.getIp());
        }
        return null;
    }
}
