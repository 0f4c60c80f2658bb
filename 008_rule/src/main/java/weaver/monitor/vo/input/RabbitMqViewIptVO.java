/*
 * RabbitMQ view filter holding a time window both as Date bounds and as latelyTime, plus a sort
 * field, a sort direction flag and search text; any of them may be null.
 */
package weaver.monitor.vo.input;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RabbitMQ 监控查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RabbitMqViewIptVO {
    private String ip;
    /** hours back from endTime */
    private Integer latelyTime;
    private Date startTime;
    private Date endTime;
    private String sortName;
    private Boolean sortReverse;
    private String searchValue;
}
