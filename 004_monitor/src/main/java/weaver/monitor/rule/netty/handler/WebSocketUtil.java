/*
 * Sends WSMsgBody progress messages to a websocket page through SendWsProcessor and writes each
 * one to the upgrade log. Every public send path rounds the percent, logs the body, then pushes it
 * unless the body is marked justLog. sendMongodbExecMsg also appends a line to a daily MongoDB log
 * file and always pushes. Public methods are synchronized on the instance, which also guards the
 * shared SimpleDateFormat; the handler creates a new instance for each message.
 */
package weaver.monitor.rule.netty.handler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.SendWsProcessor;

public class WebSocketUtil {
    private UpgradeLogger uplogger = new UpgradeLogger();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

    private final Logger logger = LogManager.getLogger(this.getClass());
    /**
     * targetPage and wsMsgBody hold whatever the last four-argument send received.
     */
    private String targetPage;
    private WSMsgBody wsMsgBody;

    /**
     * Send failures are printed and swallowed, and the response is the same OK text in either
     * case.
     */
    private ResponseEntity<String> send(Object obj, WebsocetRsStatus websocketRsStatus, String targetPage, long sleepTime) {
        try {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, websocketRsStatus, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }

    /**
     * 发送完整的信息给 websocket （所有细节信息）
     * @param wsMsgBody
     * @param targetPage
     * @param sleepTime
     * @param justLog
     */
    public synchronized ResponseEntity<String> send(WSMsgBody wsMsgBody, String targetPage, long sleepTime, boolean justLog) {
        this.targetPage = targetPage;
        //将进度四舍五入保留2位小数
        float percentNew = MathUtil.floatFormat(wsMsgBody.getPercent(),2);
        wsMsgBody.setPercent(percentNew);
        this.wsMsgBody = wsMsgBody;
        uplogger.info(wsMsgBody);
        if (!justLog) {
            return send(wsMsgBody, WebsocetRsStatus.SUCCESS, targetPage, sleepTime);
        }
        // Bodies marked justLog are logged only.
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }

    public synchronized ResponseEntity<String> sendMongodbExecMsg(String message, String targetPage, Object wsMsgBodyObj) {
        WSMsgBody wsMsgBody = (WSMsgBody) wsMsgBodyObj;
        wsMsgBody.setCurrentContent(message);
        // The log line starts with '### ' for justLog bodies and '#$# ' otherwise, followed by the
        // bracketed time stamp, the parent server text and the message.
        String content = (wsMsgBody.getJustLog() ? "### " : "#$# ") + "[" + sdf.format(new Date()) + "]" + Util.null2String(wsMsgBody.getMainInfoMsg()) + message;
        // Writes one file per day under the upgrade log root, named mongodb_main_ plus the current
        // date string.
        UpgradeLogger.info2File(GCONSTUClient.sysupgradeLogRootPath + "mongodb_main_" + TimeUtil.getCurrentDateString() + ".log", content);
        // Passes justLog as false, so this message is pushed even when the body is marked
        // log-only.
        return send(wsMsgBody, targetPage, 0, false);
    }

    /**
     * 发送完整的信息给 websocket （所有细节信息）
     * @param wsMsgBody
     * @param targetPage
     * @param sleepTime
     */
    public synchronized ResponseEntity<String> send(WSMsgBody wsMsgBody, String targetPage, long sleepTime) {
        // Lets the body's own justLog flag choose between log-only and push.
        return send(wsMsgBody, targetPage, sleepTime, wsMsgBody.getJustLog());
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
