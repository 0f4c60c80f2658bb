/*
 * Turns a stored ContainerRestartInfo into a flat object for the screen. Every field is passed
 * through unchanged except the last run time, which becomes text.
 */
package weaver.monitor.rule.common.ui.vo.container;

import java.time.format.DateTimeFormatter;

import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.serviceOp.ContainerRestartInfo;

/**
 * A timed container restart as the screen shows it; the last run time is formatted as text.
 */
@Data
@NoArgsConstructor
public class ContainerRestartInfoVO {
    private String id;
    private String serverName;
    private Integer state;
    private String lastTime;
    private String cron;
    private Integer nodeNum;
    private String date;
    private String times;

    public static ContainerRestartInfoVO newContainerRestartInfoVO(ContainerRestartInfo info) {
        ContainerRestartInfoVO vo = new ContainerRestartInfoVO();
        vo.setId(info.getId());
        vo.setServerName(info.getServerName());
        vo.setState(info.getState());
        // A missing last run time becomes "" rather than null. Otherwise the pattern asks for
        // hours, minutes and seconds, so the value must carry a time of day as well as a date.
        vo.setLastTime(info.getLastTime() == null ? "" : info.getLastTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        vo.setCron(info.getCron());
        vo.setNodeNum(info.getNodeNum());
        vo.setDate(info.getDate());
        vo.setTimes(info.getTimes());
        return vo;
    }
}
