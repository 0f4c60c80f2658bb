/*
 * Handles a dump packet whose body is a map holding a target page key and a nested data map. It
 * logs the data and, when a target page is present, pushes that data to the page over the
 * websocket processor; `run` always returns null.
 */
package weaver.monitor.rule.netty.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.websocket.SendWsProcessor;

public class DumpHandler extends RcBaseService implements BasePacketHandler {
    private final static Logger logger = Logger.getLogger(DumpHandler.class);
    private static ConcurrentHashMap cache = new ConcurrentHashMap<>();

    @Override
    public Object run(DataPacket message) {
        // The body and the nested "data" entry are cast without checks, so a body of another shape
        // fails here with ClassCastException.
        Map<String, Object> body = (Map<String, Object>) message.getBody();

        String targetPage = (String)body.get("targetPage");
        Map<String,Object> data = (Map<String, Object>)body.get("data");

        logger.info("dump message:{}", new Object[]{data});

        // With no target page the data is only logged and goes nowhere else.
        if(targetPage != null) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, data);
        }

        return null;
    }

}
