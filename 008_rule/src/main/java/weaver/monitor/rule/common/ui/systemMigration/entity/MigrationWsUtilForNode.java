/*
 * Sends migration progress text over WebSocket to one target page.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationWsUtilForNode {

    private String targetPage;

    WebSocketBody body = new WebSocketBody();

    /**
     * Logs the raw text, then adds the current time as a prefix. It reuses this instance's single
     * body, so each call overwrites the previous content before sending.
     */
    public void sendWsMessage(String message) {
        LogUtil.writeLog("xcMigation", "", message);
        message = TimeUtil.getCurrentTimeString() + " " + message;
        body.setContent(message);
        SystemMigrationLogger.ws_info("message:" + message);
        new WebSocketSender().send(body, this.targetPage);
    }

    public MigrationWsUtilForNode(String targetPage) {
        this.targetPage = targetPage;
    }

}
