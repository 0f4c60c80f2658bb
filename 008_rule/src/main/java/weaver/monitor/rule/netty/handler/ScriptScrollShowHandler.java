/*
 * Relays script output to a websocket page named by targetPage, choosing the send path by
 * dataType. `run` returns true for every dataType.
 */
package weaver.monitor.rule.netty.handler;

import java.util.Map;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 脚本滚屏显示
 */
public class ScriptScrollShowHandler extends RcBaseService implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        Map<String, String> scriptResult = (Map<String, String>) message.getBody();
        String targetPage = scriptResult.get("targetPage");
        String dataType = scriptResult.get("dataType");
        String msg = scriptResult.get("msg");

        // Packets with dataType "e10-front" are dropped without being sent.
        if ("e10-front".equals(dataType)) {
            return true;
        } else if ("msg".equals(dataType)) {
            // For "msg", only the message text is sent, addressed to the target page.
            SendWsProcessor.getInstance().sendWebsocketHavePage(targetPage, msg);
        } else {
            // Any other dataType, including null, is sent together with its dataType and an
            // UNKNOWN status.
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.UNKNOWN, msg);
        }


        return true;
    }

}
