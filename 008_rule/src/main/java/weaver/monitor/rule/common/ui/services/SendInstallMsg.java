/*
 * Keeps the latest progress text per channel in a static synchronized map and pushes install
 * progress to websocket clients through SendWsProcessor. Every method except sendAllMsg pushes
 * under the INSTALLMSG topic; the channel argument only picks the map slot. Messages containing
 * "安装" are also saved as finalMsg through InstallConfigUtil, and sendFinalMsg replays that saved
 * value, while sendAllMsg replays every map entry using its key as the topic.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 将安装过程中的信息推送到客户端的websocket
 *
 */
public class SendInstallMsg {
	
    /**
     * Both constants hold the same text, so either one names the map slot that sendInstallMsg
     * writes.
     */
    public static final String installAndAddInstanceProgress = "installAndAddInstanceProgress";

	public static final String INSTALLMSG = "installAndAddInstanceProgress";
	
	public static final String LOADING_PROGRESS = "installLoadingProgress";

	public static final String setNullToMsg = "SendInstallMsg#setNullToMsg";

	/**
	 * Each put and get is atomic on its own, but iterating needs the map's own lock, which
	 * sendAllMsg takes. The backing HashMap accepts the null values that the "AndEnd" methods
	 * store.
	 */
	private static Map<String, String> tmpMsgMap = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * 往map中存放数据
	 * 
	 * @param channel 消息接受通道
	 * @param msg     消息
	 */
	public static String put(String channel, String msg) {
		// Returns the previous value for the channel, or null if there was none or it had been
		// cleared.
		return tmpMsgMap.put(channel, msg);
	}

	/**
	 * 往map中存放数据,并将消息推送给客户端
	 * 
	 * @param channel 消息接受通道
	 * @param msg     消息
	 */
	public static void sendMsg(String channel, String msg) {
		//存放消息
		tmpMsgMap.put(channel, msg);
		// 给客户端推送消息
		SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, msg);
	}
	
	/**
	 * 清除map中channel的值，并将消息推送给客户端
	 * 
	 * @param channel 消息接受通道
	 * @param msg     消息
	 */
	public static void sendMsgAndEnd(String channel, String msg) {
		//清除消息
		tmpMsgMap.put(channel, null);
		// 给客户端推送消息
		SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, msg);
	}
	/**
	 * map中取出数据,发送给客户端
	 * 
	 * @param channel 消息接受通道
	 * @param msg     消息
	 */
	public static void sendTempMsg(String channel, String msg) {
		// 给客户端推送消息
		SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, tmpMsgMap.get(channel) + " : " + msg);
	}
	/**
	 * map中取出数据,发送给客户端(实时的记录安装过程)
	 * 
	 * @param msg 消息
	 */
	public static void sendInstallTempMsg(String msg) {
		// When the slot is empty or was cleared, get returns null and the pushed text becomes
		// "null : msg".
		SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, tmpMsgMap.get(INSTALLMSG) + " : " + msg);
	}
	/**
	 * 将消息存入map中,发送给客户端(实时的记录安装过程)
	 * 
	 * @param msg 消息
	 */
	public static void sendInstallMsg(String msg) {
		tmpMsgMap.put(INSTALLMSG, msg);
		// 含“安装”的消息记录到安装配置中，作为最终消息
		if(msg.contains("安装")) {
			InstallConfigUtil.updateConfig("","finalMsg", msg);
		}

		SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, msg);
	}
	
	/**
	 * 将map里的value置为null,并将消息发送给客户端(实时的记录安装过程)
	 * 
	 * @param msg 消息
	 */
	public static void sendInstallMsgAndEnd(String msg) {
		// The key is set to null rather than removed, so sendAllMsg still sends this key, with a
		// null value.
		tmpMsgMap.put(INSTALLMSG, null);
		// 含“安装”的消息记录到安装配置中，作为最终消息
		if(msg.contains("安装")) {
			InstallConfigUtil.updateConfig("","finalMsg", msg);
		}

		SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, msg);
	}
	
	/**
	 * 发送暂存的消息
	 */
	public static void sendAllMsg() {
		Map<String, String> snapshot;
		// The copy is taken under the map's lock so that the websocket sends run outside it and do
		// not block writers.
		synchronized (tmpMsgMap) {
			snapshot = new HashMap<String, String>(tmpMsgMap);
		}
		Set<String> keySet = snapshot.keySet();
		for(String key: keySet) {
			SendWsProcessor.getInstance().sendWebsocket(key, snapshot.get(key));
		}
	}
	
	/**
	 * 发送最终安装完成的消息
	 */
	public static void sendFinalMsg() {

		String finalMsg = InstallConfigUtil.getConfig("","finalMsg");
		// A blank or missing finalMsg sends nothing.
		if(StringUtils.isNotBlank(finalMsg)) {
			SendWsProcessor.getInstance().sendWebsocket(INSTALLMSG, finalMsg);
		}
		
	}
}
