/*
 * Builds a message shaped as {targetPage, data: {msg}} and hands it to SendMsgProcessor for the
 * "ui" side's WebSocketHandler.
 */
package weaver.monitor.netty.handler;

import cn.hutool.core.map.MapUtil;

import java.util.Map;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

public class UpgradeNettyHandler {
    public static void sendMsg(){
    }


    public static void sendMsgToWSHandler(String targetPage, String msg) {
        Map<String, Object> sendMap = MapUtil.of("targetPage", targetPage);
        Map<String, Object> dataMap = MapUtil.of("msg", msg);
        // Adding "data" here only works because the map returned by MapUtil.of is mutable.
        sendMap.put("data",dataMap);
        SendMsgProcessor.getInstance().sendDataToServer("ui","WebSocketHandler",sendMap);

    }
}
