package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("machine_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MachineInfo {
    private String enable;

    private String ip;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /** not a column: machine_info rows are switched off by enable (the joins with server_machine name deleted alone) */
    @TableField(exist = false)
    private Integer deleted;
}
