package weaver.monitor.rule.common.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: 更新监控配置请求参数
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UpdateTaskReq implements Serializable {

    /**
     * 规则选择的服务器
     */
    private List<String> serverIds;
    /**
     * 任务开启状态：0：开启，1：关闭
     */
    private Integer status;
    /**
     * 日志清理开启状态：0：开启，1：关闭
     */
    private Integer open;
    /**
     * 搜集日志的根源类型：0：按服务器搜集，1：按规则搜集
     */
    private Integer logType;
    /**
     * IO监控间隔时间
     */
    private Integer intervalTime;
}
