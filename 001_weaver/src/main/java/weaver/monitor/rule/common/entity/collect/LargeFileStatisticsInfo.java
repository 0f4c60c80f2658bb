/*
 * Maps a row of large_file_statistic_info holding one statistics text per machine ip and sample
 * time.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("large_file_statistic_info")
@Data
@NoArgsConstructor
public class LargeFileStatisticsInfo {
    private String ip;

    private Date infoTime;

    private String statisticsInfo;

    /**
     * Sets only the text; ip and infoTime stay null until the caller fills them before saving.
     */
    public LargeFileStatisticsInfo(String statisticsInfo) {
        this.statisticsInfo = statisticsInfo;
    }
}
