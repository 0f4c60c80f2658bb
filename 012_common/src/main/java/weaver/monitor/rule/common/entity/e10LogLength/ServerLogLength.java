/*
 * Maps server_log_length rows: the directory size and the per-file sizes as a JSON string for one
 * logManagerId at infoTime.
 */
package weaver.monitor.rule.common.entity.e10LogLength;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_log_length")
@Data
@NoArgsConstructor
public class ServerLogLength {
    private String logManagerId;

    private Date infoTime;

    private String logFileLengthJson;

    private Long logDirLength;
}
