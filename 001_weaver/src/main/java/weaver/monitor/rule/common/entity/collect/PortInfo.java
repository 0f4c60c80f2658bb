/*
 * Maps a row of port_info holding the ports text found on a machine ip at infoTime.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("port_info")
@Data
@NoArgsConstructor
public class PortInfo {
    private Date infoTime;

    private String ip;

    private String ports;
}
