package weaver.monitor.websocket;

import com.alibaba.fastjson.JSON;

/**
 * Pushes a body, as it is, to the browser pages open on a targetPage.
 */
public class WebSocketSender {
    private static final WebSocketSender INSTANCE = new WebSocketSender();

    public static WebSocketSender getInstance() {
        return INSTANCE;
    }

    public void send(Object body, String targetPage) {
        String text = body instanceof String ? (String) body : JSON.toJSONString(body);
        WebSocketServer.sendMessage(targetPage, text);
    }
}
