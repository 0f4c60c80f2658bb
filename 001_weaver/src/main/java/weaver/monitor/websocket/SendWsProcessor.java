/*
 * Every overload ends in the four-argument sendWebsocket, which builds a fastjson object with keys
 * targetPage, dataType, status and data and passes its JSON text to WebSocketServer.sendMessage
 * for that page. Overloads without a status send SUCCESS, the Fail variant sends FAILURE, and
 * those without a dataType put null, which fastjson's toJSONString omits by default. The HavePage
 * variants behave exactly like the plain ones with the page as target. The single instance holds
 * no state.
 */
package weaver.monitor.websocket;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.WebsocetRsStatus;

/**
 * Pushes a message to the browser pages open on a targetPage, as
 * {"targetPage", "dataType", "status", "data"}.
 */
public class SendWsProcessor {
    private static final SendWsProcessor INSTANCE = new SendWsProcessor();

    public static SendWsProcessor getInstance() {
        return INSTANCE;
    }

    public void sendWebsocket(String targetPage, Object msg) {
        sendWebsocket(targetPage, null, WebsocetRsStatus.SUCCESS, msg);
    }

    public void sendWebsocket(String targetPage, String dataType, Object data) {
        sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, data);
    }

    public void sendWebsocket(String targetPage, WebsocetRsStatus status, Object data) {
        sendWebsocket(targetPage, null, status, data);
    }

    public void sendWebsocket(String targetPage, String dataType, WebsocetRsStatus status, Object data) {
        JSONObject msg = new JSONObject();
        msg.put("targetPage", targetPage);
        msg.put("dataType", dataType);
        msg.put("status", status);
        msg.put("data", data);
        WebSocketServer.sendMessage(targetPage, msg.toJSONString());
    }

    /**
     * Message of a page keyed by its own id (e.g. the machine being installed).
     */
    public void sendWebsocketHavePage(String page, Object msg) {
        sendWebsocket(page, null, WebsocetRsStatus.SUCCESS, msg);
    }

    public void sendWebsocketHavePage(String page, String dataType, WebsocetRsStatus status, Object data) {
        sendWebsocket(page, dataType, status, data);
    }

    public void sendWebsocketHavePageFail(String page, Object msg) {
        sendWebsocket(page, null, WebsocetRsStatus.FAILURE, msg);
    }
}
