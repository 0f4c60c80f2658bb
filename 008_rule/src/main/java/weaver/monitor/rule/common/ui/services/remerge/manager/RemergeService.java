/*
 * Base for the merge-server services: it builds JsonResponse results that carry a success flag, a
 * payload and a code, and it logs a progress message while pushing the same text over WebSocket to
 * a named page.
 */
package weaver.monitor.rule.common.ui.services.remerge.manager;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.websocket.WebSocketSender;

/**
 * @Description: 合服服务
 */
public class RemergeService {

    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);

    /**
     * The message is logged first and then sent to the page named by targetPage through the shared
     * WebSocketSender.
     */
    protected static void logAndSendWs(String targetPage, String msg) {
        logger.info(msg);
        WebSocketSender.getInstance().send(msg, targetPage);
    }

    /**
     * 请求成功
     *
     * @param data
     * @param code
     * @return JsonResponse
     */
    protected JsonResponse successed(Object data, int code) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(true);
        jsonResp.setData(data);
        jsonResp.setCode(code);
        return jsonResp;
    }

    /**
     * 请求失败
     *
     * @param data
     * @return JsonResponse
     */
    protected JsonResponse failed(Object data) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        // A failure without an explicit code always reports -2, while the default success code is
        // 0.
        jsonResp.setCode(-2);
        return jsonResp;
    }

    /**
     * 请求失败,自定义code
     *
     * @param data
     * @param code
     * @return JsonResponse
     */
    protected JsonResponse failed(Object data, int code) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        jsonResp.setCode(code);
        return jsonResp;
    }

    /**
     * 默认请求成功,CODE 0
     *
     * @param data
     * @return JsonResponse
     */
    protected JsonResponse successed(Object data) {
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(true);
        jsonResp.setData(data);
        jsonResp.setCode(0);
        return jsonResp;
    }


}
