/*
 * MyBatis-Plus row of monitor_version_logs: a version with its type, monitor type, update time and
 * memo.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_version_logs")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorVersionLogs {
    private String memo;

    private Integer versionType;

    private String version;

    private Date updateTime;

    private String monitorType;

    /**
     * Marked as not a column, so MyBatis-Plus neither reads nor writes it; it stays null unless
     * code sets it.
     */
    @TableField(exist = false)
    private Map<String, Object> memoMap;
}
