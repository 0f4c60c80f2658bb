/*
 * Stores a robot's memory packet: the body is serialized to JSON and parsed into one EntityMemory,
 * whose memory and swap usage become a MEM_INFO row under the packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityMemory;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's memory sample: one MEM_INFO row for the robot's ip.
 */
public class MemPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        EntityMemory entityMemory = JSON.parseObject(JSON.toJSONString(message.getBody()), EntityMemory.class);
        // Both usages are turned into text by string concatenation before insertMem.
        HostMetricsDbService.insertMem(HostMetricsDbService.infoTime(entityMemory.getTime()), "" + entityMemory.getMemUsage(), "" + entityMemory.getSwapUsage(), message.getIp());
        return null;
    }
}
