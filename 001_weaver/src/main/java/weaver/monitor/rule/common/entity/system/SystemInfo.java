/*
 * Maps a row of system_info: the OS, total memory, memory and CPU text; it shares its simple name
 * with oshi.SystemInfo, which other classes import.
 */
package weaver.monitor.rule.common.entity.system;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_info")
@Data
@NoArgsConstructor
public class SystemInfo {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String os;

    private Long memTotal;

    private String mem;

    private String cpu;
}
