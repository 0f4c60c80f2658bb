/*
 * Maps a row of server_start_failed_info holding only the failure text and an id that MyBatis-Plus
 * generates on insert.
 */
package weaver.monitor.rule.common.entity.serviceOp;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_start_failed_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerStartFailedInfo {
    private String failedInfo;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
