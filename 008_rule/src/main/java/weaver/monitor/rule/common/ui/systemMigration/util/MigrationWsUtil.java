/*
 * Sends migration progress messages over WebSocket to one target page, logging each send. Progress
 * and the packaging flag are static, so every instance shares them; while isPackageing is true,
 * each map message also carries the current progress.
 */
package weaver.monitor.rule.common.ui.systemMigration.util;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * websocket发送工具
 */
public class MigrationWsUtil {

    private String targetPage ;

    private MigrationWsUtil() {
    }

    public MigrationWsUtil(String targetPage) {
        this.targetPage = targetPage;
    }

    /**
     * webSocket特定链接
     */
    public String getTargetPage() {
        return targetPage;
    }

    /**
     * 判断当前是否在打包迁移中，是的话需要多传进度
     */
    public static boolean isPackageing = false;

    /**
     * 当前进度
     */
    public static int process = 0;

    /**
     * 获取当前进度
     * @return
     */
    public static int getProcess() {
        return process;
    }

    /**
     * 设置当前进度
     * @param process  [int]进度
     */
    public static void setProcess(int process) {
        // Progress never moves backward: with process at 40, setProcess(30) is ignored and
        // setProcess(60) stores 60, while an equal value is simply written again.
        if(MigrationWsUtil.process>process) {
            return;
        }
        MigrationWsUtil.process = process;
    }

    /**
     * 发送ws消息
     * @param message
     *      消息提示字符串
     * @param type
     *      消息类型
     */
    public void sendWsMessage(String message, int type) {
        Map<String, Object> msgMap = new HashMap<>();
        message = TimeUtil.getCurrentTimeString() + " " + message;
        msgMap.put("message", message);
        msgMap.put("type", type);
        // Only while packaging does the map gain a process entry, sent as a string such as "40".
        if(isPackageing) {
            // 正在打包中的需要多添加个进度字段
            msgMap.put("process",process+"");
            SystemMigrationLogger.info("process:"+process);
        }
        SystemMigrationLogger.ws_info("message:"+message+"//type:"+type);
        new WebSocketSender().send(msgMap, this.targetPage);
    }

    /**
     * 纯信息发送
     * @param message
     */
    public void sendWsMessage(String message) {
        Map<String, Object> msgMap = new HashMap<>();
        message = TimeUtil.getCurrentTimeString() + " " + message;
        SystemMigrationLogger.ws_info("message:"+message);
        // Unlike the two-argument overload, the timestamped text is sent as a bare string with no
        // type or progress entry.
        new WebSocketSender().send(message, this.targetPage);
    }

}
