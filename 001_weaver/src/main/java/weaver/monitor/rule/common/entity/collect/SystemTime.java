/*
 * Maps a row of system_time holding a time value, with its create and update times as text, per
 * machine ip.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_time")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemTime {
    private String updateTime;

    private String ip;

    private String createTime;

    private Long time;
}
