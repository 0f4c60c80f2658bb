/*
 * Performance record filter with paging: startTime and endTime are Date values, pageNum and
 * pageSize are Long, and the sort fields and requestTs are strings this class does not check.
 */
package weaver.monitor.vo.input;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 性能记录查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PerformanceSearchEntity {
    private String employeeId;
    private String path;
    private String tenantKey;
    private String wid;
    private String appName;
    private Date startTime;
    private Date endTime;
    private Long pageNum;
    private Long pageSize;
    private String requestTsSort;
    private String responseTimeSort;
    private String requestTs;
}
