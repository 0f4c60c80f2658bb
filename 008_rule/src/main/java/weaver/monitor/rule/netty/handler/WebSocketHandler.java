/*
 * Relays a message carried in a packet to a websocket page, stamped with the current time, and
 * also writes it to the business log as a RESTORE entry.
 */
package weaver.monitor.rule.netty.handler;

import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.Map;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class WebSocketHandler extends RcBaseService implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        // The body must hold "targetPage" and a "data" map containing "msg". A missing "data"
        // makes the next lookups throw, since nothing here catches.
        Map<String, Object> body = (Map<String, Object>) message.getBody();

        String targetPage = (String) body.get("targetPage");
        Map<String, Object> data = (Map<String, Object>) body.get("data");
        String msg = (String) data.get("msg");

        // The sent text is the current time in the form "[yyyy-MM-dd HH:mm:ss] " followed by msg.
        // The business log gets msg without the timestamp.
        SendWsProcessor.getInstance().sendWebsocket(
                targetPage,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + msg
        );

        LoggerUtil.writeBizLog(LogType.RESTORE, msg);

        // Always returns true once the send and the log call come back.
        return true;
    }

}
