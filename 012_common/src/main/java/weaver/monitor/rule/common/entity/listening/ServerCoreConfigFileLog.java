/*
 * Maps server_core_config_file_log rows recording a file change by time, type, path and content;
 * the builder makes an entry in one expression.
 */
package weaver.monitor.rule.common.entity.listening;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_core_config_file_log")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerCoreConfigFileLog {
    private Date changeTime;

    private String changeType;

    private String filePath;

    private String changeContents;
}
