/*
 * Answers an APM agent status request. The packet's JSON body is turned into a ServerInfo by the
 * shared ServerInfoManagerSup singleton, and the status query then goes to ActionECology unless
 * the server type is IM.
 */
package weaver.monitor.robot.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.base.robot.ServerInfoManagerSup;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.e10.action.ActionECology;

public class ApmAgentStatusHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        ServerInfo serverInfo = null;
        try {
            serverInfo = ServerInfoManagerSup.getInstance().receiveServerInfoNoDeCode(data);
        } catch (Exception e) {
            // A body that fails conversion gets a result with code 0 and an error message instead
            // of an exception.
            return ServerInfoManagerSup.getInstance().buildResult(0,"ApmAgentStatusHandler error",1);
        }
        // Servers of type IM get no status result, since the handler returns null.
        if("IM".equals(serverInfo.getServertype())){
            return null;
        }
        return   ActionECology.getInstance().apmAgentStatus(serverInfo);
    }
}
