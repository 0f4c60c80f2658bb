package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Maps a memory sample row of mem_info: memory and swap usage per machine ip and sample time.
 */
@TableName("mem_info")
@Data
@NoArgsConstructor
public class MemInfo {
    private Date infoTime;

    private String ip;

    /**
     * Column names are all lower case, so both usage fields name them explicitly.
     */
    @TableField("memusage")
    private Double memUsage;

    @TableField("swapusage")
    private Double swapUsage;
}
