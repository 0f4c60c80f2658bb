/*
 * MyBatis-Plus row of server_cpu_data: one CPU sample of a server, with its percent kept as a
 * string and its creation time as a Date.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_cpu_data")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerCpuData {
    private String serverId;

    private Date createTime;

    private String cpuPercent;
}
