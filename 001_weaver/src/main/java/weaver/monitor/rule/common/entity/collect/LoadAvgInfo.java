/*
 * Maps a load sample row of load_avg_info: 1, 5 and 15 minute loads, held as text, plus active and
 * total counts and the last pid, per machine ip and time.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("load_avg_info")
@Data
@NoArgsConstructor
public class LoadAvgInfo {
    private Date infoTime;

    private String ip;

    private String loadavg1;

    private String loadavg5;

    private String loadavg15;

    private String active;

    private Integer total;

    private String lastPid;
}
