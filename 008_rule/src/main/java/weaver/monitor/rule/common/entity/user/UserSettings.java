/*
 * Row of table user_settings holding one named setting value for one user, with an Integer enable
 * flag and create and modify times.
 */
package weaver.monitor.rule.common.entity.user;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("user_settings")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSettings {
    private String settingName;

    private String settingValue;

    private String userId;

    private Integer enable;

    /**
     * MyBatis-Plus fills a null id with a generated value (ASSIGN_ID) on insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Date createTime;

    private Date modifyTime;
}
