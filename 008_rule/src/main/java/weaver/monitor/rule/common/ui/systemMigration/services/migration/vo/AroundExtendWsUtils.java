/*
 * Sends timestamped migration status messages over WebSocket to the page fixed at construction,
 * packing the text and a numeric type into a map.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration.vo;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 技术栈迁移中的websocket发送工具类
 */
public class AroundExtendWsUtils {

    private String targetPage;

    public AroundExtendWsUtils(String targetPage) {
        this.targetPage = targetPage;
    }

    /**
     * 定制化配置：发送ws消息
     * @param message
     *      消息提示字符串
     * @param type
     *      消息类型
     */
    public void sendWsMessage(String message , int type) {
        Map<String , Object> msgMap = new HashMap<>();
        // The current time string is prefixed with one space, so every message the page receives
        // carries its send time.
        message = TimeUtil.getCurrentTimeString() + " " +message;
        msgMap.put("message" , message);
        msgMap.put("type" , type);
        // 向对应页面传输状态提醒
        new WebSocketSender().send(msgMap, targetPage);
    }
}
