/*
 * Maps a row of server_info_log keyed by serverId, with open, time, isMasterMonitor and deleted
 * flags.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_info_log")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoLog {
    private Integer open;

    private Integer time;

    private Integer isMasterMonitor;

    private String serverId;

    private Integer deleted;
}
