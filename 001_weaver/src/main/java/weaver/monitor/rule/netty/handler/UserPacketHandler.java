/*
 * Stores a robot's logged-in user count: the body is serialized to JSON and parsed into one
 * EntityLoginUsers, whose count becomes a USER_INFO row under the packet's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.server.entity.EntityLoginUsers;
import weaver.monitor.rule.common.db.HostMetricsDbService;

/**
 * A robot's count of logged-in users: one USER_INFO row for the robot's ip.
 */
public class UserPacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        EntityLoginUsers entityLoginUsers = JSON.parseObject(JSON.toJSONString(message.getBody()), EntityLoginUsers.class);
        // The sample's own time goes through infoTime.
        HostMetricsDbService.insertUsers(HostMetricsDbService.infoTime(entityLoginUsers.getTime()), entityLoginUsers.getLoginUsers(), message.getIp());
        return null;
    }
}
