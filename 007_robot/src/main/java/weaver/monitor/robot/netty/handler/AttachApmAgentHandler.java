/*
 * Handles a request to attach an APM agent. The JSON body becomes a ServerInfo through
 * ServerInfoManagerSup, and only E10_MICRO servers outside weaver-im are passed to ActionECology
 * for attaching. Every other reply is built by buildResult.
 */
package weaver.monitor.robot.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.base.robot.ServerInfoManagerSup;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.e10.action.ActionECology;

public class AttachApmAgentHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        ServerInfo serverInfo = null;
        try {
            serverInfo = ServerInfoManagerSup.getInstance().receiveServerInfoNoDeCode(data);
        } catch (Exception e) {
            // Conversion errors are printed and answered with code 0 and an error message.
            e.printStackTrace();
            return ServerInfoManagerSup.getInstance().buildResult(0,"AttachApmAgentHandler error",1);
        }
        // For example, an E10_MICRO server named weaver-im-1 is skipped. One named weaver-base
        // gets code 1 if attachAgent returns true, and 0 otherwise.
        if(serverInfo.getServertype().equals("E10_MICRO") && !serverInfo.getServerName().contains("weaver-im")){
            return  ServerInfoManagerSup.getInstance().buildResult(ActionECology.getInstance().attachAgent(serverInfo)?1:0,"","1");
        }

        return  ServerInfoManagerSup.getInstance().buildResult(0,"","1");
    }
}
