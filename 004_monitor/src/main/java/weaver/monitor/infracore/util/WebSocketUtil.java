/*
 * Pushes objects to a page over the SendWsProcessor websocket and answers with an HTTP 200
 * response.
 */
package weaver.monitor.infracore.util;

import com.alibaba.fastjson.JSONObject;

import org.springframework.http.ResponseEntity;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.websocket.SendWsProcessor;

public class WebSocketUtil {
    public WebSocketUtil() {
    }

    /**
     * Send errors and an interrupted sleep are only printed, so the reply is always 200 with MSG
     * SEND SUCCESS. A positive sleepTime pauses the caller after sending, in milliseconds.
     */
    public ResponseEntity<String> send(Object obj, WebsocetRsStatus websocketRsStatus, String targetPage, long sleepTime) {
        try {
            SendWsProcessor.getInstance().sendWebsocket(targetPage,websocketRsStatus, obj);
            if (sleepTime > 0L) {
                Thread.sleep(sleepTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ResponseEntity.ok("MSG SEND SUCCESS");
    }

    /**
     * Strings are sent as given here, unlike in the three-argument form.
     */
    public ResponseEntity<String> send(Object obj, String targetPage) {
        return this.send(obj, WebsocetRsStatus.SUCCESS, targetPage, 0L);
    }

    public ResponseEntity<String> send(Object obj, String targetPage, long sleepTime) {
        // A String becomes a JSON object with currentProcess set to it and an empty
        // currentContent.
        if (obj instanceof String) {
            JSONObject json = new JSONObject();
            json.put("currentProcess", obj);
            json.put("currentContent", "");
            return this.send(json, WebsocetRsStatus.SUCCESS, targetPage, sleepTime);
        } else {
            return this.send(obj, WebsocetRsStatus.SUCCESS, targetPage, sleepTime);
        }
    }
}
