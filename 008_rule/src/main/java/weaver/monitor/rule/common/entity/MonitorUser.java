/*
 * Row of table monitor_user with userName, passWord, nickName and an Integer status, and with the
 * role held both as roleId and as roleName.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_user")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorUser {
    /**
     * With IdType.AUTO, the database's auto-increment column assigns id at insert instead of
     * MyBatis-Plus.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private String passWord;

    private String userName;

    private Integer status;

    private String nickName;

    private String roleName;

    private Long roleId;
}
