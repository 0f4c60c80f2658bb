/*
 * Row of table eme_info that holds only its id; MyBatis-Plus generates the id at insert when the
 * field is null.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("eme_info")
@Data
@NoArgsConstructor
public class EmeInfo {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
