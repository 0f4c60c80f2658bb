package weaver.monitor.robot.infracore.websocket;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.logger.UpgradeLogger;

public class WebSocketUtil {
	
	private String targetPage;
	
	private WSMsgBody wsMsgBody;

    public UpgradeLogger uplogger= new UpgradeLogger();
	
	//发送消息给前端显示更新信息
	public synchronized boolean send(WSMsgBody wsMsgBody, String targetPage, long sleepTime){
		// justLog defaults to false.
		return this.send(wsMsgBody, targetPage, sleepTime, false);
	}
	
	//发送消息给前端显示更新信息
	public synchronized boolean send(WSMsgBody wsMsgBody, String targetPage, long sleepTime, boolean justLog){
		
		wsMsgBody.setJustLog(justLog);
		this.targetPage = targetPage;
		this.wsMsgBody = wsMsgBody;
		wsMsgBody.setTargetPage(targetPage);

		uplogger.info(wsMsgBody);
		boolean sendRes = SendMsgProcessor.getInstance().sendDataToServer("ui", "WebSocketMsgHandler", wsMsgBody);

		return sendRes;
	}
	
	public String getTargetPage() {
		return targetPage;
	}

	public void setTargetPage(String targetPage) {
		this.targetPage = targetPage;
	}

	public WSMsgBody getWsMsgBody() {
		return wsMsgBody;
	}

	public void setWsMsgBody(WSMsgBody wsMsgBody) {
		this.wsMsgBody = wsMsgBody;
	}
}
