/*
 * Registers the servers sent in a robot install packet. The JSON array body is mapped to a list of
 * ServerInfo, its size is logged, and each entry is handed in order to the ServerInfoManager
 * singleton.
 */
package weaver.monitor.robot.netty.handler;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;

public class RobotInstallServerHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        JSONArray data = (JSONArray)message.getBody();
        List<ServerInfo> serverInfos = data.toJavaList(ServerInfo.class);

        logger.info("RobotInstallServerHandler:serverInfos:{}",serverInfos.size());

        for (ServerInfo serverInfo: serverInfos) {
            ServerInfoManager.getInstance().putServerInfo(serverInfo);

        }

        // Nothing is sent back to the sender.
        return null;
    }
}
