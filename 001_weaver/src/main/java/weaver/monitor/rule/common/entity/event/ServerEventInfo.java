package weaver.monitor.rule.common.entity.event;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The info (JSON) that a server event carries, per kind of event.
 */
public class ServerEventInfo {

    /**
     * A start or a stop of a server: when it ran, how long it took (ms), how it ended and why.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServerStartStopEventInfo {
        private String operation;
        private Date opStartTime;
        private Date opEndTime;
        private long runTime;
        private String status;
        private String msg;

        public static ServerStartStopEventInfoBuilder getNewStartEventInfoBuilder() {
            return ServerStartStopEventInfo.builder().operation("启动服务");
        }

        public static ServerStartStopEventInfoBuilder getNewStopEventInfoBuilder() {
            return ServerStartStopEventInfo.builder().operation("停止服务");
        }

        public String toHtml() {
            StringBuilder html = new StringBuilder();
            html.append("开始时间：").append(opStartTime == null ? "" : DateUtil.formatDateTime(opStartTime)).append("<br/>");
            html.append("结束时间：").append(opEndTime == null ? "" : DateUtil.formatDateTime(opEndTime)).append("<br/>");
            html.append("耗时：").append(runTime / 1000.0).append("s<br/>");
            html.append("结果：").append(status == null ? "" : status);
            if (msg != null && !msg.isEmpty()) {
                html.append("<br/>原因：").append(msg);
            }
            return html.toString();
        }
    }
}
