/*
 * Row of table waring_setting with the autoRestart and openStatus switches, runtime, runtimeNum,
 * mixNode and waringTime. The switches are Boolean objects, so an unset value reads as null rather
 * than false.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("waring_setting")
@Data
@NoArgsConstructor
public class WaringSetting {
    private Boolean autoRestart;

    private Integer mixNode;

    private Long runtime;

    private Boolean openStatus;

    private Integer runtimeNum;

    /**
     * MyBatis-Plus generates id at insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer waringTime;
}
