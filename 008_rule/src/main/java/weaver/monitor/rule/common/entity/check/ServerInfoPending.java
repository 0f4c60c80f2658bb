package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * A server found by a scan and not yet taken in (table server_info_pending): the columns of server_info.
 */
@TableName("server_info_pending")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ServerInfoPending extends ServerInfo {
}
