/*
 * Stores a robot's process count: the body is serialized to JSON and parsed into one
 * EntityThreads, whose count becomes a THREAD_INFO row under the packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityThreads;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's process count: one THREAD_INFO row for the robot's ip.
 */
public class ThreadsPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        EntityThreads entityThreads = JSON.parseObject(JSON.toJSONString(message.getBody()), EntityThreads.class);
        // The sample's own time goes through infoTime.
        HostMetricsDbService.insertThreads(HostMetricsDbService.infoTime(entityThreads.getTime()), entityThreads.getThreads(), message.getIp());
        return null;
    }
}
