/*
 * Maps a row of large_directory_info: a directory path and a count, with the machine ip and the
 * sample time.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("large_directory_info")
@Data
@NoArgsConstructor
public class LargeDirectoryInfo {
    private String ip;

    private Date infoTime;

    private Long count;

    private String path;

    /**
     * Sets only path and count; ip and infoTime stay null until the caller sets them before
     * saving.
     */
    public LargeDirectoryInfo(String path, long count) {
        this.path = path;
        this.count = count;
    }
}
