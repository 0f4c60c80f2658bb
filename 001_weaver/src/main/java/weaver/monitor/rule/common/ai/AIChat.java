package weaver.monitor.rule.common.ai;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.ai.util.AIConnector;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * One conversation with an AI application.
 */
public class AIChat {
    private static final Logger logger = Logger.getLogger(AIChat.class);

    /** How long an answer may stream, in polls of one second. */
    private static final int MAX_POLLS = 600;

    private final String chatId;
    private final AIAppUniqueKey appUniqueKey;

    public AIChat(String chatId, AIAppUniqueKey appUniqueKey) {
        this.chatId = chatId;
        this.appUniqueKey = appUniqueKey;
    }

    public String chatSync(String input) {
        return AIConnector.chatSync(appUniqueKey, chatId, input);
    }

    public String chatSync(String input, Map<String, Object> dynamicContextParams) {
        return AIConnector.chatSync(appUniqueKey, chatId, input, dynamicContextParams);
    }

    /**
     * Asks asynchronously and pushes the answer, as it grows, to the page targetId over the
     * websocket; returns the whole answer once the stream is closed (or the last part read when it
     * does not close in time).
     */
    public AIConnector.StreamResult chatAsyncAndSend(String input, String targetId) {
        String data = AIConnector.chatAsync(appUniqueKey, chatId, input);
        String streamCode = data;
        try {
            JSONObject json = JSONObject.parseObject(data);
            if (json != null && json.getString("chatResultStreamCode") != null) {
                streamCode = json.getString("chatResultStreamCode");
            }
        } catch (Exception e) {
            // the data is the stream code itself
        }
        AIConnector.StreamResult result = null;
        for (int i = 0; i < MAX_POLLS; i++) {
            result = AIConnector.getChatResultStream(streamCode);
            SendWsProcessor.getInstance().sendWebsocket(targetId, result.isClose() ? WebsocetRsStatus.SUCCESS : WebsocetRsStatus.LOADING, result);
            if (result.isClose()) {
                return result;
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        logger.warn("AI answer of chat {} did not close in time", chatId);
        return result;
    }
}
