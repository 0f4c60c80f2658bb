/*
 * Base class for the split services: it wraps a result in a JsonResponse with a success flag, data
 * and code, and logs a message while pushing it over WebSocket to a page.
 */
package weaver.monitor.rule.common.ui.services.split.server;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.websocket.WebSocketSender;

public class SplitService {

	private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

	/**
	 * Lets the caller choose the code; the one-argument form below uses 0.
	 */
	protected JsonResponse successed(Object data, int code) {
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(true);
		jsonResp.setData(data);
		jsonResp.setCode(code);
		return jsonResp;
	}

	protected JsonResponse failed(Object data) {
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(false);
		jsonResp.setData(data);
		// Used as the failure code when the caller gives none; callers passing their own code use
		// the two-argument form.
		jsonResp.setCode(-2);
		return jsonResp;
	}

	protected JsonResponse failed(Object data, int code) {
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(false);
		jsonResp.setData(data);
		jsonResp.setCode(code);
		return jsonResp;
	}

	protected JsonResponse successed(Object data) {
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(true);
		jsonResp.setData(data);
		jsonResp.setCode(0);
		return jsonResp;
	}

	/**
	 * 发送一条信息给前端
	 * 
	 * @param targetPage
	 * @param msg
	 */
	protected static void logAndSendWs(String targetPage, String msg) {
		logger.info(msg);
		// The same text that was logged is pushed, so the log mirrors what the targetPage
		// receives.
		WebSocketSender.getInstance().send(msg, targetPage); // 推送消息给前端
	}

}
