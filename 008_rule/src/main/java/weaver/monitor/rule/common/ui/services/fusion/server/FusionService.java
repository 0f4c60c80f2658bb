/*
 * Base class with helpers that wrap a payload in a JsonResponse carrying a success flag and a
 * numeric code. A static helper writes a progress message to the merge-server log and pushes the
 * same text over WebSocket to a named page.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.websocket.WebSocketSender;

public class FusionService {

    private static Logger logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);

    protected JsonResponse successed(Object data, int code) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(true);
        jsonResp.setData(data);
        jsonResp.setCode(code);
        return jsonResp;
    }

    /**
     * The failure code defaults to -2 here, while the successed overload without a code uses 0.
     */
    protected JsonResponse failed(Object data) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        jsonResp.setCode(-2);
        return jsonResp;
    }

    protected JsonResponse failed(Object data,int code) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        jsonResp.setCode(code);
        return jsonResp;
    }
    protected JsonResponse successed(Object data){
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(true);
        jsonResp.setData(data);
        jsonResp.setCode(0);
        return jsonResp;
    }

    /**
     * The message is logged before it is sent, so it is in the log even if the WebSocket send
     * throws.
     */
    protected static void logAndSendWs(String targetPage,String msg){
        logger.info(msg);
        WebSocketSender.getInstance().send(msg,targetPage);
    }

}
