/*
 * Row of table system_area: an area with areaName, areaType, nodeType and an Integer deleted.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.vo.dto.SystemMachineVO;

@TableName("system_area")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystenArea {
    /**
     * The database assigns id at insert through its auto-increment column.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private String nodeType;

    /**
     * Not a column: MyBatis-Plus skips this list on reads and writes, so it stays null until code
     * sets it.
     */
    @TableField(exist = false)
    private List<SystemMachineVO> systemMachineVOS;

    private String areaName;

    private String areaType;

    private Integer deleted;
}
