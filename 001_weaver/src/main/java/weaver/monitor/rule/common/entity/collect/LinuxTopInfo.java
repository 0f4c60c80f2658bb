/*
 * Maps a row of linux_top_info holding the top output text taken from a machine ip at createTime.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("linux_top_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinuxTopInfo {
    private String ip;

    private Date createTime;

    private String topInfo;
}
